// Stand-in for ModernUI's MuiModApi: screens and the UI thread (runs posted tasks in order).
package icyllis.modernui.mc;

import icyllis.modernui.fragment.Fragment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.screens.Screen;

public class MuiModApi {
    private static final MuiModApi INSTANCE = new MuiModApi();
    /**
     * Its single worker exits after a second idle, unlike ModernUI's one long-lived UI thread.
     */
    private static final ThreadPoolExecutor UI = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), task -> new Thread(task, "UI thread"));

    public static MuiModApi get() {
        return INSTANCE;
    }

    public static void postToUiThread(Runnable task) {
        UI.execute(task);
    }

    public Screen createScreen(Fragment fragment, ScreenCallback callback, Screen previous, CharSequence title) {
        return new MuiScreen(fragment, callback, previous, title);
    }
}
