// Stand-in for ModernUI's MuiModApi: the entry into ModernUI from Minecraft code.
package icyllis.modernui.mc;

import icyllis.modernui.fragment.Fragment;

import net.minecraft.client.gui.screens.Screen;

public class MuiModApi {
    private static final MuiModApi INSTANCE = new MuiModApi();

    public static MuiModApi get() {
        return INSTANCE;
    }

    public Screen createScreen(Fragment fragment, ScreenCallback callback, Screen previous, CharSequence title) {
        return new MuiScreen(fragment, callback, previous, title);
    }
}
