// Stand-in for Fabric API's ServerPlayNetworking: server payload receivers.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayNetworking {
    /**
     * Returns nothing here, while Fabric's returns false when the type already has a global
     * receiver.
     */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        Connection.registerHandler(PacketFlow.SERVERBOUND, type, (payload, connection) -> {
            ServerPlayer player = ((ServerGamePacketListenerImpl) connection.getPacketListener()).player();
            handler.receive(payload, () -> player);
        });
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        ServerPlayer player();
    }
}
