/*
 * Wraps ModernUI's screen factory so the rest of the mod can host a fragment as a Minecraft
 * screen, with an optional callback and previous screen, without calling MuiModApi itself.
 */
package indi.mopelotus.musichud.client.ui.screen;

import icyllis.modernui.fragment.Fragment;
import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.mc.ScreenCallback;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/** Opens the mod's fragments as Minecraft screens through ModernUI. */
public final class MusicHudScreen {
    private MusicHudScreen() {
    }

    /** A screen titled title that hosts fragment and goes back to previous when closed. */
    public static Screen createScreen(Fragment fragment, @Nullable ScreenCallback callback, @Nullable Screen previous,
            CharSequence title) {
        return MuiModApi.get().createScreen(fragment, callback, previous, title);
    }
}
