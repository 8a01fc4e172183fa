// Stand-in for Minecraft's Window: only the GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * Always 2 here; Minecraft sets its Window's scale from the options and window size.
     */
    private int guiScale = 2;

    public int getGuiScale() {
        return guiScale;
    }
}
