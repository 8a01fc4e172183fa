// Stand-in for ModernUI's View: keeps its context, selection and click listener; nothing is drawn.
package icyllis.modernui.view;

import icyllis.modernui.core.Context;

public class View {
    private final Context context;
    private boolean selected;
    private OnClickListener onClick;

    public View(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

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

    public interface OnClickListener {
        void onClick(View view);
    }
}
