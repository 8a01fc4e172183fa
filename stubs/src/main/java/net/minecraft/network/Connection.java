// Stand-in for Minecraft's network Connection: one client-server link in memory.
package net.minecraft.network;

public class Connection {
    private volatile boolean connected = true;

    public boolean isConnected() {
        return connected;
    }
}
