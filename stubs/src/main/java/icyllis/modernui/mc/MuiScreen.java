// Stand-in for ModernUI's fragment screen: makes the view when opened, goes back when closed.
package icyllis.modernui.mc;

import icyllis.modernui.core.Context;
import icyllis.modernui.fragment.Fragment;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class MuiScreen extends Screen {
    private final Fragment fragment;
    private final Screen previous;

    MuiScreen(Fragment fragment, ScreenCallback callback, Screen previous, CharSequence title) {
        super(title.toString());
        this.fragment = fragment;
        this.previous = previous;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public Screen getPreviousScreen() {
        return previous;
    }

    @Override
    protected void init() {
        if (fragment.getView() == null) fragment.performCreateView(new Context());
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(previous);
    }
}
