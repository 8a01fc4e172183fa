// Stand-in for ModernUI's View: its context, attach state and attach-state listeners.
package icyllis.modernui.view;

import icyllis.modernui.core.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class View {
    private final Context context;
    private final List<OnAttachStateChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean attached;

    public View(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isAttachedToWindow() {
        return attached;
    }

    /** Host: the view joins (true) or leaves (false) a window. */
    public void dispatchAttachedToWindow(boolean attach) {
        attached = attach;
        for (OnAttachStateChangeListener listener : listeners) {
            if (attach) listener.onViewAttachedToWindow(this);
            else listener.onViewDetachedFromWindow(this);
        }
    }

    public void addOnAttachStateChangeListener(OnAttachStateChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnAttachStateChangeListener(OnAttachStateChangeListener listener) {
        listeners.remove(listener);
    }

    public interface OnAttachStateChangeListener {
        void onViewAttachedToWindow(View view);

        void onViewDetachedFromWindow(View view);
    }
}
