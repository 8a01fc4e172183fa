// Stand-in for Minecraft's Screen: a titled screen; nothing is drawn.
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

    protected void init() {
    }

    public void onClose() {
        Minecraft.getInstance().setScreen(null);
    }

    /** Host: opens this screen. */
    public final void open() {
        init();
    }
}
