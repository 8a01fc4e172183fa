// Stand-in for Minecraft's MinecraftServer: its thread and players; no world runs.
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;

public class MinecraftServer extends BlockableEventLoop<Runnable> {
    private final boolean dedicated;
    private final PlayerList playerList = new PlayerList(this);
    private volatile boolean running = true;

    public MinecraftServer(boolean dedicated) {
        super("Server thread");
        this.dedicated = dedicated;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Only clears running and ignores waitForShutdown; Minecraft's halt also stops the server
     * thread.
     */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
