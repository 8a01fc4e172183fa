// Stand-in for Minecraft's audio Channel; no audio device plays here.
package com.mojang.blaze3d.audio;

public class Channel {
    /**
     * Minecraft's Channel sets the OpenAL source gain here; this body drops it.
     */
    public void setVolume(float volume) {
    }
}
