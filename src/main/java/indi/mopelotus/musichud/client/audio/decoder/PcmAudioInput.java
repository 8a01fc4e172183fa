package indi.mopelotus.musichud.client.audio.decoder;

import indi.mopelotus.musichud.client.audio.decoder.transport.HttpMediaTransport;
import indi.mopelotus.musichud.client.audio.decoder.transport.MediaTransport;

/** Opens audio sources for the player. */
public final class PcmAudioInput {
    private static final MediaTransport TRANSPORT = new HttpMediaTransport();

    private PcmAudioInput() {
    }

    /** The one transport every audio source shares. */
    public static MediaTransport sharedTransport() {
        return TRANSPORT;
    }
}
