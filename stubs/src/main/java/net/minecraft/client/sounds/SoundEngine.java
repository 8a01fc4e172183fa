// Stand-in for Minecraft's SoundEngine: channels and volumes; no audio device.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

public class SoundEngine {
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();

    private float calculateVolume(SoundInstance sound) {
        return calculateVolume(sound.getVolume(), sound.getSource());
    }

    private float calculateVolume(float volume, SoundSource source) {
        // Only this source's option counts; Minecraft also scales by the master volume.
        double option = Minecraft.getInstance().options.getSoundSourceOptionInstance(source).get();
        return Math.clamp(volume * (float) option, 0.0F, 1.0F);
    }
}
