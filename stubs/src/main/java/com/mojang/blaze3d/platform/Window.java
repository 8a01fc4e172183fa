// Stand-in for Minecraft's Window (com.mojang.blaze3d.platform.Window): only the GUI scale; no window opens.
package com.mojang.blaze3d.platform;

public class Window {
    private int guiScale = 2;

    public int getGuiScale() {
        return guiScale;
    }
}
