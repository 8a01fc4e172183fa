// Stand-in for Minecraft's Screen (net.minecraft.client.gui.screens.Screen): a GUI screen; nothing is drawn.
package net.minecraft.client.gui.screens;

public abstract class Screen {
}
