package indi.mopelotus.musichud.client.audio.decoder.javaaudio;

import indi.mopelotus.musichud.audio.codec.PcmDecoder;

import java.io.IOException;

/** The decoder presented to the player: opens attempts from its factory and seeks by replacing them. */
public final class PresentedDecoder {
    /** Opens decoders for one source. */
    public interface Factory {
        /** An attempt that decodes from the start. */
        Attempt attempt();

        /** An attempt whose decoder starts at or before frame; by default one from the start. */
        default Attempt attemptAtFrame(long frame) {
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
