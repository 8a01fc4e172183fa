/*
 * Presents one decoder to the player while seeks swap the decoder underneath. The factory makes
 * attempts, each opening one decoder and able to be cancelled. The constructor and seek() open an
 * attempt, keep it as the running one and read from its decoder. When the new decoder starts
 * before the sought frame, skip counts the frames read() consumes and discards before returning
 * audio. close() cancels the running attempt and then closes the owner.
 */
package indi.mopelotus.musichud.client.audio.decoder.javaaudio;

import indi.mopelotus.musichud.audio.codec.PcmDecoder;

import java.io.Closeable;
import java.io.IOException;

/** The decoder presented to the player: opens attempts from its factory and seeks by replacing them. */
public final class PresentedDecoder implements PcmDecoder {
    private final Factory factory;
    private final Closeable owner;
    /**
     * Volatile, so another thread sees the latest attempt and decoder.
     */
    private volatile Attempt attempt;
    private volatile PcmDecoder decoder;
    /** Frames still to drop where the decoder starts before the frame sought. */
    private long skip;

    /** Opens the factory's first attempt; closing this decoder closes owner too. */
    public PresentedDecoder(Factory factory, Closeable owner) throws IOException {
        this.factory = factory;
        this.owner = owner;
        Attempt first = factory.attempt();
        // The attempt is recorded only after open succeeds; a failed open is cancelled inside
        // open() and leaves nothing to cancel later.
        decoder = open(first);
        attempt = first;
    }

    private static PcmDecoder open(Attempt attempt) throws IOException {
        try {
            return attempt.open();
        } catch (IOException | RuntimeException failure) {
            attempt.cancel();
            throw failure;
        }
    }

    private void cancelAttempt() {
        Attempt running = attempt;
        // Cleared before cancelling, so a later call such as close() after seek() does not cancel
        // the same attempt again.
        attempt = null;
        if (running != null) running.cancel();
    }

    @Override
    public int sampleRate() {
        return decoder.sampleRate();
    }

    @Override
    public int channels() {
        return decoder.channels();
    }

    @Override
    public int read(short[] buffer, int offset, int length) throws IOException {
        // The field is read once so one call uses a single decoder throughout.
        PcmDecoder current = decoder;
        // The frames to drop are read into the caller's buffer and written over.
        while (skip > 0) {
            // With skip 100, 2 channels and length 4096, at most 200 samples are read, then the
            // frames read are subtracted.
            int read = current.read(buffer, offset, (int) Math.min(length, skip * current.channels()));
            if (read < 0) return -1;
            skip -= read / current.channels();
        }
        return current.read(buffer, offset, length);
    }

    /** Replaces the running attempt by one at frame; a decoder that starts earlier is read up to frame. */
    public void seek(long frame) throws IOException {
        cancelAttempt();
        // Fast-seek factories get prepareSeek() before the new attempt is made.
        if (factory.supportsFastSeek()) factory.prepareSeek();
        Attempt next = factory.attemptAtFrame(frame);
        decoder = open(next);
        attempt = next;
        // Seeking to 48000 with a decoder starting at 44100 leaves 3900 frames to drop; a decoder
        // starting at or after the frame drops none.
        skip = Math.max(0, frame - decoder.startFrame());
    }

    @Override
    public void close() throws IOException {
        cancelAttempt();
        owner.close();
    }

    /** Opens decoders for one source. */
    public interface Factory {
        /** An attempt that decodes from the start. */
        Attempt attempt();

        /** An attempt whose decoder starts at or before frame; by default one from the start. */
        default Attempt attemptAtFrame(long frame) {
            // With this default, seek() reads past every frame before the target.
            return attempt();
        }

        default boolean supportsFastSeek() {
            return false;
        }

        default void prepareSeek() throws IOException {
        }
    }

    /** One cancellable open of a decoder. */
    public interface Attempt {
        PcmDecoder open() throws IOException;

        void cancel();
    }
}
