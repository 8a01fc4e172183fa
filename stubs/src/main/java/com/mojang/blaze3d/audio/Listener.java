// Stand-in for Minecraft's audio Listener; no audio device plays here.
package com.mojang.blaze3d.audio;

public class Listener {
    /**
     * Minecraft's Listener sets the OpenAL listener gain; this body drops it.
     */
    public void setGain(float gain) {
    }
}
