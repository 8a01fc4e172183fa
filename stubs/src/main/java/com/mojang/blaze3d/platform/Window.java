// Stand-in for Minecraft's Window (com.mojang.blaze3d.platform.Window): only the GUI scale; no window opens.
package com.mojang.blaze3d.platform;

public class Window {
    private double guiScale = 2.0;

    public double getGuiScale() {
        return guiScale;
    }
}
