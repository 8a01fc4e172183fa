/*
 * Builds a vertical layout with a row of localized entry labels above a text view. Creating the
 * view and clicking an entry both run select, which marks only that entry as selected and copies
 * its label into the text view below.
 */
package indi.mopelotus.musichud.client.ui.screen;

import icyllis.modernui.core.Context;
import icyllis.modernui.fragment.Fragment;
import icyllis.modernui.util.DataSet;
import icyllis.modernui.view.LayoutInflater;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.TextView;

import net.minecraft.client.resources.language.I18n;

/**
 * The mod's main screen: a row of its entries, the selected one marked and its title shown below.
 */
public class MainFragment extends Fragment {
    private static final String[] ENTRIES = {"home", "queue", "search", "settings"};
    /**
     * Read only in onCreateView, so setting it afterwards does not change a view already built; it
     * must be a valid entry index, 0 to 3.
     */
    private int defaultSelectedIndex;

    /** The entry selected when the view is created. */
    public void setDefaultSelectedIndex(int index) {
        this.defaultSelectedIndex = index;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, DataSet savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(context);
        TextView content = new TextView(context);
        for (int i = 0; i < ENTRIES.length; i++) {
            TextView entry = new TextView(context);
            entry.setText(I18n.get("musichud_tuneweave.gui.entry." + ENTRIES[i]));
            // A copy of i fixed for this iteration, because the lambda needs an effectively final
            // value.
            int index = i;
            entry.setOnClickListener(clicked -> select(row, content, index));
            row.addView(entry);
        }
        root.addView(row);
        root.addView(content);
        select(row, content, defaultSelectedIndex);
        return root;
    }

    private static void select(LinearLayout row, TextView content, int index) {
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setSelected(i == index);
        }
        // The label is read from the view rather than from ENTRIES, so the content shows the
        // translated text.
        content.setText(((TextView) row.getChildAt(index)).getText());
    }
}
