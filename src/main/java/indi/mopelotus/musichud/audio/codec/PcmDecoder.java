/*
 * Common contract of the decoders: rate and channel count describe the samples read gives, and
 * startFrame places the first of them in the stream, zero unless a decoder overrides it.
 */
package indi.mopelotus.musichud.audio.codec;

import java.io.Closeable;
import java.io.IOException;

/** A source of interleaved 16-bit PCM. */
public interface PcmDecoder extends Closeable {
    int sampleRate();

    int channels();

    /**
     * Reads whole frames of interleaved samples into buffer; returns the number of samples read,
     * or -1 at the end.
     */
    int read(short[] buffer, int offset, int length) throws IOException;

    /** The frame of the stream that the first sample this decoder gives belongs to. */
    default long startFrame() {
        return 0L;
    }
}
