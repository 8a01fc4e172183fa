// Stand-in for Minecraft's SoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;

public record SoundInstance(SoundSource getSource, float getVolume) {
}
