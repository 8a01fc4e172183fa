// Stand-in for Minecraft's client instance; no game runs.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options options = new Options();
    public final Gui gui = new Gui();
    private final Window window = new Window();
    private volatile ClientPacketListener connection;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Host: the client joins or (null) leaves a server. */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * The old screen gets no removed() call, and null just clears it, unlike Minecraft's
     * setScreen.
     */
    public void setScreen(Screen screen) {
        gui.setScreen(screen);
        if (screen != null) screen.open();
    }
}
