// Stand-in for Fabric API's ClientPlayNetworking: client payload receivers.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    /**
     * Returns nothing here, while Fabric's returns false when the type already has a global
     * receiver.
     */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        Connection.registerHandler(PacketFlow.CLIENTBOUND, type,
                (payload, connection) -> handler.receive(payload, Minecraft::getInstance));
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
