// Stand-in for Minecraft's Screen (net.minecraft.client.gui.screens.Screen): a GUI screen with its
// title; nothing is drawn.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;

public abstract class Screen {
    private final String title;

    protected Screen(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Called when the screen is opened. */
    protected void init() {
    }

    public void onClose() {
        Minecraft.getInstance().setScreen(null);
    }

    /** The host's part: opens this screen. */
    public final void open() {
        init();
    }
}
