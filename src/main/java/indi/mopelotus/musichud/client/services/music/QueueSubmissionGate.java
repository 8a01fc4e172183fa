/*
 * Completes each submission before returning rather than asynchronously: the future is already
 * done when submit returns. The current supplier is passed through untouched for the caller to
 * check later.
 */
package indi.mopelotus.musichud.client.services.music;

import indi.mopelotus.musichud.beans.music.MusicDetail;
import indi.mopelotus.musichud.platform.mod.network.ClientDeploymentProbe;
import indi.mopelotus.musichud.platform.mod.network.QueueRequestPayload;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

/** Sends a queue request only over a live connection whose backend the probe confirmed. */
public final class QueueSubmissionGate {
    public enum Result { SUBMITTED, REJECTED, NOT_READY }

    public record Submission(CompletableFuture<Result> result, BooleanSupplier current) {
    }

    private QueueSubmissionGate() {
    }

    static Submission submit(Connection connection, MusicDetail music, BooleanSupplier current) {
        CompletableFuture<Result> result = new CompletableFuture<>();
        // A connection is ready only when it is open and is the very one the probe recorded a
        // present reply for; in every other case nothing is sent.
        if (connection == null || !connection.isConnected() || !ClientDeploymentProbe.isPresent(connection)) {
            result.complete(Result.NOT_READY);
        } else {
            try {
                connection.send(new ServerboundCustomPayloadPacket(new QueueRequestPayload(music)));
                result.complete(Result.SUBMITTED);
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
        }
        return new Submission(result, current);
    }
}
