// Stand-in for Minecraft's PacketListener.
package net.minecraft.network;

public interface PacketListener {
}
