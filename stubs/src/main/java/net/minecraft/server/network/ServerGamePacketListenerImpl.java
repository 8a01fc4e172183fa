// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's side of one player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements PacketListener {
    private final Connection connection;
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }
}
