// Stand-in for Minecraft's SoundInstance: one sound that plays, with its source and volume.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;

public record SoundInstance(SoundSource getSource, float getVolume) {
}
