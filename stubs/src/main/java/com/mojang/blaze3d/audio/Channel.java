// Stand-in for Minecraft's audio Channel: one playing source's gain.
package com.mojang.blaze3d.audio;

public class Channel {
    private float volume = 1.0F;

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
