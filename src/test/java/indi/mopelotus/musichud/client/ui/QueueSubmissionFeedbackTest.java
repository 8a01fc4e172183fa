/*
 * Checks QueueSubmissionFeedback.observe: an outcome is shown only while its submission is still
 * current and the feedback is visible, and the settled callback runs every time. Runnable::run
 * executes the callbacks at once on the test thread, so the recorded list can be checked right
 * after observe returns.
 */
package indi.mopelotus.musichud.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import indi.mopelotus.musichud.client.services.music.QueueSubmissionGate.Result;
import indi.mopelotus.musichud.client.services.music.QueueSubmissionGate.Submission;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class QueueSubmissionFeedbackTest {
    /**
     * Records both the outcomes shown and the settled call in one list, so their order is checked
     * too.
     */
    private static List<Object> observe(CompletableFuture<Result> result, boolean current, boolean visible, boolean throwing) {
        List<Object> seen = new ArrayList<>();
        // The current flag and visibility are fixed per call; the outcome callback can be made to
        // throw.
        QueueSubmissionFeedback.observe(new Submission(result, () -> current), Runnable::run, () -> visible, outcome -> {
            seen.add(outcome);
            if (throwing) throw new IllegalStateException();
        }, () -> seen.add("settled"));
        return seen;
    }

    private static CompletableFuture<Result> done(Result result) {
        return CompletableFuture.completedFuture(result);
    }

    @Test
    void showsOnlyVisibleCurrentOutcomesAndAlwaysSettles() {
        assertEquals(List.of("settled"), observe(done(Result.SUBMITTED), true, false, false));
        // A submission that is no longer current is settled but shows nothing.
        assertEquals(List.of("settled"), observe(done(Result.SUBMITTED), false, true, false));
        assertEquals(List.of(Result.REJECTED, "settled"),
                observe(CompletableFuture.failedFuture(new IllegalStateException()), true, true, false));
        // A throwing outcome callback still lets settled run afterwards.
        assertEquals(List.of(Result.SUBMITTED, "settled"), observe(done(Result.SUBMITTED), true, true, true));
    }
}
