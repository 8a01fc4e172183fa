// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final ServerLevel level;
    private final UUID uuid;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public ServerLevel level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }
}
