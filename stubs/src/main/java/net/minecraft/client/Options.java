// Stand-in for Minecraft's Options: the sound source volumes.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    private final Map<SoundSource, OptionInstance<Double>> soundSources = new EnumMap<>(SoundSource.class);

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        // Always 1.0 here, unlike Minecraft's player-set volume.
        return soundSources.computeIfAbsent(source, s -> new OptionInstance<>(1.0));
    }
}
