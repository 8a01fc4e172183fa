// Stand-in for Minecraft's ServerGamePacketListenerImpl.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public record ServerGamePacketListenerImpl(Connection getConnection, ServerPlayer player) implements PacketListener {
    public boolean isAcceptingMessages() {
        return getConnection.isConnected();
    }

    public void send(Packet<?> packet) {
        getConnection.send(packet);
    }
}
