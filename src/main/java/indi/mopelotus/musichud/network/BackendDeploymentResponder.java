/*
 * The checks on dedicated and request run on the caller's thread, while stillValid is checked only
 * when the task runs on the server thread. If that condition stops holding before the task runs,
 * nothing is sent.
 */
package indi.mopelotus.musichud.network;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/** Only a dedicated server answers, only a request, on the server thread, only if stillValid holds there. */
public final class BackendDeploymentResponder {
    private BackendDeploymentResponder() {
    }

    public static void respond(boolean dedicated, boolean request, BooleanSupplier stillValid, Executor serverThread,
            Runnable send) {
        if (!dedicated || !request) return;
        serverThread.execute(() -> {
            if (stillValid.getAsBoolean()) send.run();
        });
    }
}
