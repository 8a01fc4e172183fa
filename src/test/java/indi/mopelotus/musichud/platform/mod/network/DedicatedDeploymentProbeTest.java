/*
 * Checks that a dedicated server answers the client's deployment probe with a presence payload
 * only for players still on its list, and only while it runs. Each join places a server player and
 * fires the client JOIN event on the same connection. It then waits on the server so a queued
 * reply is delivered before the test looks at what the connection received. A probe repeated after
 * the player is removed, or after the server halts, must add nothing.
 */
package indi.mopelotus.musichud.platform.mod.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import indi.mopelotus.musichud.fabric.MusicHudFabric;
import indi.mopelotus.musichud.fabric.MusicHudFabricClient;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class DedicatedDeploymentProbeTest {
    static {
        // Run once when the class loads, so the networking handlers the test relies on are
        // registered before any join.
        new MusicHudFabric().onInitialize();
        new MusicHudFabricClient().onInitializeClient();
    }

    private static ServerPlayer join(MinecraftServer server, Connection connection) {
        ServerPlayer player = server.getPlayerList().placeNewPlayer(connection, UUID.randomUUID());
        ClientPacketListener listener = new ClientPacketListener(connection);
        Minecraft.getInstance().setConnection(listener);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, null, Minecraft.getInstance());
        // Blocks until the server has run this empty task, so the reply queued by the probe above
        // has been sent by the time join returns.
        server.executeBlocking(() -> { });
        return player;
    }

    @Test
    void aDedicatedServerConfirmsTheBackendToCurrentPlayersWhileRunning() {
        MinecraftServer server = new MinecraftServer(true);
        Connection gone = new Connection(PacketFlow.CLIENTBOUND);
        Connection other = new Connection(PacketFlow.CLIENTBOUND);
        server.getPlayerList().remove(join(server, gone));
        ClientDeploymentProbe.join(gone);
        join(server, other);
        // Exactly one presence payload, from the first probe; the repeat after the player left the
        // list got no answer.
        assertEquals(List.of(DeploymentProbePayload.presence()), gone.received);
        assertTrue(ClientDeploymentProbe.isPresent(other));
        // After halt, the repeated probe on other stays unanswered, so its count is still the
        // single reply from joining.
        server.halt(false);
        ClientDeploymentProbe.join(other);
        server.executeBlocking(() -> { });
        assertEquals(1, other.received.size());
    }
}
