// Stand-in for ModernUI's Fragment: gets a context from its host and keeps its view.
package icyllis.modernui.fragment;

import icyllis.modernui.core.Context;
import icyllis.modernui.util.DataSet;
import icyllis.modernui.view.LayoutInflater;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;

public class Fragment {
    private Context context;
    private View view;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, DataSet savedInstanceState) {
        return null;
    }

    public Context requireContext() {
        if (context == null) throw new IllegalStateException("Fragment not attached to a context");
        return context;
    }

    public View getView() {
        return view;
    }

    /** Host: attaches the fragment and creates its view. */
    public void performCreateView(Context context) {
        this.context = context;
        this.view = onCreateView(new LayoutInflater(), null, null);
    }
}
