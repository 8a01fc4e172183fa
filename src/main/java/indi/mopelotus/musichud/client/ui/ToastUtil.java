/*
 * Posts a toast's show call to the ModernUI UI thread, so callers on any thread can use it.
 */
package indi.mopelotus.musichud.client.ui;

import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.widget.Toast;

public final class ToastUtil {
    private ToastUtil() {
    }

    public static void showOnUiThread(Toast toast) {
        MuiModApi.postToUiThread(toast::show);
    }
}
