/*
 * Supplies one track's compressed packets in order, along with the AAC settings a decoder needs
 * before reading the first packet.
 */
package indi.mopelotus.musichud.audio.codec;

import java.io.Closeable;
import java.io.IOException;

/** Compressed audio packets of one track. */
public interface PacketSource extends Closeable {
    /** An AAC track as its AudioSpecificConfig describes it. */
    record Track(int objectType, int frequencyIndex, int channelConfig) {
    }

    Track track();

    /** The next raw packet, or null at the end. */
    byte[] nextPacket() throws IOException;
}
