// Stand-in for Minecraft's PacketListener: the object that handles what one end of a Connection receives.
package net.minecraft.network;

public interface PacketListener {
}
