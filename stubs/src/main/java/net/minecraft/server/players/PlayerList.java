// Stand-in for Minecraft's PlayerList: the players by id.
package net.minecraft.server.players;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    /** Host: a client's connection end joins; the server's end is handled on the server thread. */
    public ServerPlayer placeNewPlayer(Connection client, UUID id) {
        ServerPlayer player = new ServerPlayer(new ServerLevel(server), id);
        Connection end = new Connection(PacketFlow.SERVERBOUND);
        player.connection = new ServerGamePacketListenerImpl(end, player);
        end.connect(client, server, player.connection);
        players.put(id, player);
        return player;
    }

    public void remove(ServerPlayer player) {
        players.remove(player.getUUID(), player);
    }
}
