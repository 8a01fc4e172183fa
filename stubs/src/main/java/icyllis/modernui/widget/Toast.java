// Stand-in for ModernUI's Toast: show() prints its text.
package icyllis.modernui.widget;

import icyllis.modernui.core.Context;

public class Toast {
    public static final int LENGTH_SHORT = 0;
    private final CharSequence text;

    private Toast(CharSequence text) {
        this.text = text;
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        // Context and duration are ignored here; the real Toast keeps both for display.
        return new Toast(text);
    }

    public void show() {
        System.out.println("toast: " + text);
    }
}
