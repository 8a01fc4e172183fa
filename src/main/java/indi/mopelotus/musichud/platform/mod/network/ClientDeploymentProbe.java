/*
 * Join sends the probe. Receive records the connection of any present reply, and isPresent
 * compares by identity, so only the connection confirmed most recently counts; a new connection
 * has to be confirmed again.
 */
package indi.mopelotus.musichud.platform.mod.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

/** The client's probe: asks on joining; remembers the connection whose server replied present. */
public final class ClientDeploymentProbe {
    /**
     * Volatile, so a reply recorded on one thread is visible to isPresent on another.
     */
    private static volatile Connection confirmed;

    private ClientDeploymentProbe() {
    }

    public static void join(Connection connection) {
        connection.send(new ServerboundCustomPayloadPacket(new DeploymentProbePayload(true, false)));
    }

    public static void receive(DeploymentProbePayload payload, Connection connection) {
        if (payload.present()) confirmed = connection;
    }

    public static boolean isPresent(Connection connection) {
        return connection != null && connection == confirmed;
    }
}
