/*
 * Checks that BackendDeploymentResponder.respond sends only when both flags are true. The send
 * happens only inside a task handed to the server-thread executor, so nothing is sent before that
 * queue is drained. The task sends only if the validity supplier still returns true when it runs.
 */
package indi.mopelotus.musichud.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BackendDeploymentResponderTest {
    @Test
    void onlyADedicatedServerAnswersARequestOnItsThreadWhileStillValid() {
        List<Runnable> serverThread = new ArrayList<>();
        List<String> sent = new ArrayList<>();
        BackendDeploymentResponder.respond(false, true, () -> true, serverThread::add, () -> sent.add("integrated"));
        BackendDeploymentResponder.respond(true, false, () -> true, serverThread::add, () -> sent.add("presence"));
        BackendDeploymentResponder.respond(true, true, () -> true, serverThread::add, () -> sent.add("valid"));
        boolean[] valid = {true};
        // valid is flipped after this task is queued, so at run time it finds the request stale
        // and must not send.
        BackendDeploymentResponder.respond(true, true, () -> valid[0], serverThread::add, () -> sent.add("stale"));
        assertEquals(List.of(), sent);
        valid[0] = false;
        serverThread.forEach(Runnable::run);
        assertEquals(List.of("valid"), sent);
    }
}
