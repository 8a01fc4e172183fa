// Stand-in for NeoForge's PayloadRegistrar: registers payload types with their codec and handlers,
// which run on the receiving side's main thread.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        register(PacketFlow.SERVERBOUND, type, codec, handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> clientHandler,
            IPayloadHandler<T> serverHandler) {
        register(PacketFlow.CLIENTBOUND, type, codec, clientHandler);
        register(PacketFlow.SERVERBOUND, type, codec, serverHandler);
        return this;
    }

    private static <T extends CustomPacketPayload> void register(PacketFlow to, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Connection.registerCodec(to, type, codec);
        Connection.registerHandler(to, type, (payload, connection) -> handler.handle(payload,
                new Context(connection.getPacketListener() instanceof ServerGamePacketListenerImpl server ? server.player : null,
                        connection)));
    }

    private record Context(Player player, Connection connection) implements IPayloadContext {
    }
}
