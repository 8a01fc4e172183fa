package indi.mopelotus.musichud.platform.mod.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

/**
 * The client's side of the probe: asks on joining, and remembers the connection whose server
 * replied that the backend is present.
 */
public final class ClientDeploymentProbe {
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
