/*
 * Drives the NeoForge config-screen path. Constructing MusicHudNeoForge for the client registers
 * an IConfigScreenFactory on the mod container. The screen that factory builds is opened through
 * Minecraft, so the MuiScreen gets to create its fragment view. The tests read that view as a row
 * of entries (child 0) above a title text (child 1). They check which entry is selected, which
 * title is shown, and that closing returns to the parent screen that was passed in.
 */
package indi.mopelotus.musichud.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import icyllis.modernui.mc.MuiScreen;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.TextView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

class ConfigScreenFactoryTest {
    /**
     * An anonymous Screen subclass serves as the parent; the close test uses assertSame, so this
     * exact instance has to come back.
     */
    private final Screen modList = new Screen("Mods") {
    };

    private ViewGroup openConfigScreen() {
        ModContainer container = new ModContainer();
        // Built only for its side effect: the constructor registers the config screen factory on
        // container, which the next line fetches, and orElseThrow fails the test if it was not
        // registered.
        new MusicHudNeoForge(new IEventBus(), container, Dist.CLIENT);
        Screen screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(container, modList);
        // Opening the screen must come before getView, since MuiScreen creates the fragment's view
        // only in init; each call builds a fresh container and mod instance.
        Minecraft.getInstance().setScreen(screen);
        return (ViewGroup) ((MuiScreen) screen).getFragment().getView();
    }

    @Test
    void configButtonOpensTheMainFragmentOnItsFourthEntryAndClosesToTheModList() {
        ViewGroup root = openConfigScreen();
        Screen screen = Minecraft.getInstance().gui.screen();
        assertEquals("MusicHud TuneWeave", screen.getTitle());
        ViewGroup row = (ViewGroup) root.getChildAt(0);
        // Index 3 is the fourth entry of the row; opening from the config button selects it and
        // titles the page Settings.
        assertTrue(row.getChildAt(3).isSelected());
        assertEquals("Settings", ((TextView) root.getChildAt(1)).getText());
        screen.onClose();
        assertSame(modList, Minecraft.getInstance().gui.screen());
    }

    @Test
    void clickingAnEntrySelectsItAndShowsItsTitle() {
        ViewGroup root = openConfigScreen();
        ViewGroup row = (ViewGroup) root.getChildAt(0);
        // Clicking entry 1 must move the selection, not add to it, so entry 3 is also checked to
        // be cleared and the title must switch to Queue.
        row.getChildAt(1).performClick();
        assertTrue(row.getChildAt(1).isSelected());
        assertFalse(row.getChildAt(3).isSelected());
        assertEquals("Queue", ((TextView) root.getChildAt(1)).getText());
    }
}
