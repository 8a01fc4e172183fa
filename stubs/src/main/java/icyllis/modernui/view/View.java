// Stand-in for ModernUI's View: context, selection, click and attach state; nothing is drawn.
package icyllis.modernui.view;

import icyllis.modernui.core.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class View {
    private final Context context;
    private boolean selected;
    private OnClickListener onClick;
    private final List<OnAttachStateChangeListener> attachListeners = new CopyOnWriteArrayList<>();
    private volatile boolean attached;

    public View(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Only the flag is stored here, while the real View also refreshes its drawable state and
     * redraws.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.onClick = listener;
    }

    public boolean performClick() {
        if (onClick == null) return false;
        onClick.onClick(this);
        return true;
    }

    public boolean isAttachedToWindow() {
        return attached;
    }

    /** Host: the view joins (true) or leaves a window. */
    public void dispatchAttachedToWindow(boolean attach) {
        attached = attach;
        attachListeners.forEach(l -> {
            if (attach) l.onViewAttachedToWindow(this);
            else l.onViewDetachedFromWindow(this);
        });
    }

    public void addOnAttachStateChangeListener(OnAttachStateChangeListener listener) {
        attachListeners.add(listener);
    }

    public void removeOnAttachStateChangeListener(OnAttachStateChangeListener listener) {
        attachListeners.remove(listener);
    }

    public interface OnClickListener {
        void onClick(View view);
    }

    public interface OnAttachStateChangeListener {
        void onViewAttachedToWindow(View view);

        void onViewDetachedFromWindow(View view);
    }
}
