// Stand-in for Minecraft's Gui (net.minecraft.client.gui.Gui): holds the screen that is open.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private volatile Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
