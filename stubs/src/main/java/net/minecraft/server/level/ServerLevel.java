// Stand-in for Minecraft's ServerLevel: a level and the server it belongs to.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;

public record ServerLevel(MinecraftServer getServer) {
}
