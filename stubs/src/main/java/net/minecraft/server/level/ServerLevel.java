// Stand-in for Minecraft's ServerLevel.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;

public record ServerLevel(MinecraftServer getServer) {
}
