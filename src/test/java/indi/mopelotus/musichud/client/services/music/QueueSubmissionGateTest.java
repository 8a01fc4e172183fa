/*
 * Checks that submitting music to the queue succeeds only while a connection exists and the server
 * side has answered the deployment probe. The test walks one connection through its life (none,
 * connected without a probe, confirmed, disconnected) and submits at each step, also checking that
 * exactly one queue payload reaches the server player.
 */
package indi.mopelotus.musichud.client.services.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import indi.mopelotus.musichud.beans.music.MusicDetail;
import indi.mopelotus.musichud.client.services.music.QueueSubmissionGate.Result;
import indi.mopelotus.musichud.fabric.MusicHudFabric;
import indi.mopelotus.musichud.platform.mod.network.ClientDeploymentProbe;
import indi.mopelotus.musichud.platform.mod.network.DeploymentProbePayload;
import indi.mopelotus.musichud.platform.mod.network.QueueRequestPayload;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class QueueSubmissionGateTest {
    /**
     * The entry submitted at every step of the test.
     */
    private static final MusicDetail MUSIC = new MusicDetail(7, "Song");

    private static Result submit(MusicDetail music) {
        // Blocks on the result, so a failed submission surfaces as a CompletionException from
        // join.
        return MusicService.getInstance().submitMusicToQueue(music, () -> true).result().join();
    }

    @Test
    void submitsOnlyOverALiveConnectionWhoseBackendIsConfirmed() {
        // Initializes the mod first so the client services and network handlers exist.
        new MusicHudFabric().onInitialize();
        Minecraft.getInstance().setConnection(null);
        assertEquals(Result.NOT_READY, submit(MUSIC));
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        ServerPlayer player = new MinecraftServer(true).getPlayerList().placeNewPlayer(connection, UUID.randomUUID());
        Minecraft.getInstance().setConnection(new ClientPacketListener(connection));
        // A live connection alone is not enough while its backend is unconfirmed.
        assertEquals(Result.NOT_READY, submit(MUSIC));

        // Receiving the presence probe marks this connection's backend as confirmed.
        ClientDeploymentProbe.receive(DeploymentProbePayload.presence(), connection);
        assertEquals(Result.SUBMITTED, submit(MUSIC));
        // Only the single successful submission reached the server; the NOT_READY attempts sent
        // nothing.
        assertEquals(List.of(new QueueRequestPayload(MUSIC)), player.connection.getConnection().received);
        // A detail with a null name makes the submission fail rather than return a result.
        assertThrows(CompletionException.class, () -> submit(new MusicDetail(8, null)));
        connection.disconnect();
        // After disconnecting, the confirmation no longer applies.
        assertEquals(Result.NOT_READY, submit(MUSIC));
    }
}
