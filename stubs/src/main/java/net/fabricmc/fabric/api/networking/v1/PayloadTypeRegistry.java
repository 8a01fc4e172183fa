// Stand-in for Fabric API's PayloadTypeRegistry: payload codecs per direction.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PayloadTypeRegistry(PacketFlow flow) {
    public static PayloadTypeRegistry playC2S() {
        return new PayloadTypeRegistry(PacketFlow.SERVERBOUND);
    }

    public static PayloadTypeRegistry playS2C() {
        return new PayloadTypeRegistry(PacketFlow.CLIENTBOUND);
    }

    /**
     * Returns nothing here, while Fabric's register returns the registered type and codec pair.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        Connection.registerCodec(flow, type, codec);
    }
}
