// Stand-in for ModernUI's LinearLayout: nothing is laid out here.
package icyllis.modernui.widget;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.ViewGroup;

public class LinearLayout extends ViewGroup {
    public static final int VERTICAL = 1;

    public LinearLayout(Context context) {
        super(context);
    }

    /**
     * Ignored here; the real LinearLayout stores the orientation and requests a layout.
     */
    public void setOrientation(int orientation) {
    }
}
