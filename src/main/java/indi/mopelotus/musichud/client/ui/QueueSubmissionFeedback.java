/*
 * Submits a track to the play queue and, once the request settles, shows a short localized toast
 * on the UI thread, but only if the context the request came from still holds. submit records the
 * account generation, the open screen and the network connection, and registers a detach listener
 * on the view. observe then waits for the submission's future and switches to the UI executor.
 * There it checks that context, turns a failed future into REJECTED and passes the outcome to the
 * feedback consumer. The listener is removed in a finally block, so it is dropped whether or not a
 * toast appears.
 */
package indi.mopelotus.musichud.client.ui;

import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.view.View;
import icyllis.modernui.widget.Toast;

import indi.mopelotus.musichud.beans.music.MusicDetail;
import indi.mopelotus.musichud.client.services.music.MusicEntityCache;
import indi.mopelotus.musichud.client.services.music.MusicService;
import indi.mopelotus.musichud.client.services.music.QueueSubmissionGate;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.Connection;

/**
 * Explains why a queue request was, or could not be, accepted.
 *
 * <p>The request remains bound to the account and remote transport at activation. A disconnect
 * proves that the response cannot be delivered, so it suppresses the toast.</p>
 */
public final class QueueSubmissionFeedback {

    private QueueSubmissionFeedback() {
    }

    public static void submit(View view, MusicDetail music) {
        // A detached view gets no submission and no listener at all.
        if (!view.isAttachedToWindow()) {
            return;
        }

        // Later checks compare this token by identity, so any newer generation object marks the
        // result as stale.
        Object account = MusicEntityCache.captureGeneration();
        Object screen = Minecraft.getInstance().gui.screen();
        ClientPacketListener origin = Minecraft.getInstance().getConnection();
        Connection transport = origin == null ? null : origin.getConnection();
        // The flag stays false after a detach even if the view is attached again, which
        // isAttachedToWindow alone would miss.
        AtomicBoolean attached = new AtomicBoolean(true);
        View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View changed) {
            }

            @Override
            public void onViewDetachedFromWindow(View changed) {
                attached.set(false);
            }
        };
        view.addOnAttachStateChangeListener(listener);

        // The gate gets a staleness check built on the same generation identity, which observe
        // later reads through request.current().
        QueueSubmissionGate.Submission request = MusicService.getInstance()
                .submitMusicToQueue(music, () -> account == MusicEntityCache.captureGeneration());
        observe(
                request,
                MuiModApi::postToUiThread,
                () -> attached.get()
                        && view.isAttachedToWindow()
                        && account == MusicEntityCache.captureGeneration()
                        && screen == Minecraft.getInstance().gui.screen()
                        && (transport == null || transport.isConnected()),
                result -> {
                    // Every outcome other than SUBMITTED, including REJECTED produced from an
                    // exception, shows the connection-not-ready text.
                    String key = result == QueueSubmissionGate.Result.SUBMITTED
                            ? ".text.queueRequestSubmitted"
                            : ".text.queueConnectionNotReady";
                    ToastUtil.showOnUiThread(Toast.makeText(view.getContext(),
                            I18n.get("musichud_tuneweave" + key), Toast.LENGTH_SHORT));
                },
                () -> view.removeOnAttachStateChangeListener(listener));
    }

    /**
     * Both normal and exceptional completion are sent to ui. settled runs on every path: the early
     * returns, the normal return, and a feedback consumer that throws.
     */
    static void observe(QueueSubmissionGate.Submission request, Executor ui, BooleanSupplier visible,
            Consumer<QueueSubmissionGate.Result> feedback, Runnable settled) {
        request.result().whenComplete((result, error) -> ui.execute(() -> {
            try {
                if (!visible.getAsBoolean()) {
                    return;
                }
                // When the future failed, its result is ignored and REJECTED is used instead.
                QueueSubmissionGate.Result outcome = error == null ? result : QueueSubmissionGate.Result.REJECTED;
                // Only a SUBMITTED outcome is checked against current(), so other outcomes are
                // still reported after the request goes stale.
                if (outcome == QueueSubmissionGate.Result.SUBMITTED && !request.current().getAsBoolean()) {
                    return;
                }
                feedback.accept(outcome);
            } finally {
                settled.run();
            }
        }));
    }
}
