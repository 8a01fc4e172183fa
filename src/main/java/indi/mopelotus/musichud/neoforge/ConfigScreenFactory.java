/*
 * Builds the screen NeoForge opens as this mod's config screen: a main fragment preset to index 3,
 * wrapped in a MusicHud screen along with the mod list screen.
 */
package indi.mopelotus.musichud.neoforge;

import indi.mopelotus.musichud.client.ui.screen.MainFragment;
import indi.mopelotus.musichud.client.ui.screen.MusicHudScreen;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.jetbrains.annotations.NotNull;

public class ConfigScreenFactory implements IConfigScreenFactory {
    @Override
    public @NotNull Screen createScreen(@NotNull ModContainer container, @NotNull Screen modListScreen) {
        MainFragment fragment = new MainFragment();
        // Set here so the fragment already has index 3 when it is handed to the screen below.
        fragment.setDefaultSelectedIndex(3);

        // The second argument is left null.
        return MusicHudScreen.createScreen(fragment, null, modListScreen, "MusicHud TuneWeave");
    }
}
