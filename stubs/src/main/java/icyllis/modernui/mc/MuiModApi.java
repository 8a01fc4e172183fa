// Stand-in for ModernUI's MuiModApi: posts tasks to the UI thread, which runs them in order (and
// ends after a second idle).
package icyllis.modernui.mc;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class MuiModApi {
    private static final ThreadPoolExecutor UI = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), task -> new Thread(task, "UI thread"));

    private MuiModApi() {
    }

    public static void postToUiThread(Runnable task) {
        UI.execute(task);
    }
}
