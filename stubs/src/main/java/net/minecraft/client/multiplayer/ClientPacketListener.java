// Stand-in for Minecraft's ClientPacketListener.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public record ClientPacketListener(Connection getConnection) {
}
