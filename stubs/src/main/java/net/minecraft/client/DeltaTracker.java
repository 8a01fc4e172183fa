// Stand-in for Minecraft's DeltaTracker: the frame's timing (nothing here reads it).
package net.minecraft.client;

public interface DeltaTracker {
}
