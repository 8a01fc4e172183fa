/*
 * Answers a player's deployment probe on the server by handing BackendDeploymentResponder whether
 * the server is dedicated, the request flag, a liveness check, server::execute as executor, and a
 * sender that replies with a presence payload.
 */
package indi.mopelotus.musichud.platform.mod.network;

import indi.mopelotus.musichud.network.BackendDeploymentResponder;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class DedicatedDeploymentProbe {
    private DedicatedDeploymentProbe() {
    }

    public static void receive(DeploymentProbePayload payload, ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Without a server there is nothing to answer, so the probe is ignored.
        if (server == null) return;
        // Capturing the connection now lets the later check detect a reconnect. It requires the
        // same connection object to still be attached, and the player list to still map this UUID
        // to this player instance.
        ServerGamePacketListenerImpl connection = player.connection;
        BackendDeploymentResponder.respond(server.isDedicatedServer(), payload.request(),
                () -> server.isRunning() && connection.isAcceptingMessages()
                        && player.connection == connection
                        && server.getPlayerList().getPlayer(player.getUUID()) == player,
                server::execute,
                () -> connection.send(new ClientboundCustomPayloadPacket(
                        DeploymentProbePayload.presence())));
    }
}
