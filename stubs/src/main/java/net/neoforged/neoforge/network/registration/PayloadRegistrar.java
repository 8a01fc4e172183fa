// Stand-in for NeoForge's PayloadRegistrar: payload codecs and handlers.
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
        Connection.registerCodec(PacketFlow.SERVERBOUND, type, codec);
        Connection.registerHandler(PacketFlow.SERVERBOUND, type, (payload, connection) -> handler.handle(payload,
                new Context(((ServerGamePacketListenerImpl) connection.getPacketListener()).player(), connection)));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> clientHandler,
            IPayloadHandler<T> serverHandler) {
        Connection.registerCodec(PacketFlow.CLIENTBOUND, type, codec);
        Connection.registerHandler(PacketFlow.CLIENTBOUND, type,
                (payload, connection) -> clientHandler.handle(payload, new Context(null, connection)));
        return playToServer(type, codec, serverHandler);
    }

    private record Context(Player player, Connection connection) implements IPayloadContext {
    }
}
