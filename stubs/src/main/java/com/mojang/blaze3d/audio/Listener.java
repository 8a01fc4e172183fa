// Stand-in for Minecraft's audio Listener: the listener's master gain.
package com.mojang.blaze3d.audio;

public class Listener {
    private float gain = 1.0F;

    public void setGain(float gain) {
        this.gain = gain;
    }
}
