// Stand-in for Minecraft's Packet: what a Connection sends.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
