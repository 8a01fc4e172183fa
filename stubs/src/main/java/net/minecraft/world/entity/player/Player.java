// Stand-in for Minecraft's Player: the common type of client and server players.
package net.minecraft.world.entity.player;

public abstract class Player {
}
