/*
 * Checks that Ogg playback seeks land on the samples of a straight decode when the fast path is
 * not available: a chained file whose index is declined, and a server that answers range requests
 * with the whole body. Each test decodes the source once from the start through
 * PcmAudioInput.open, then seeks a second decoder and compares what is left against the matching
 * suffix.
 */
package indi.mopelotus.musichud.client.audio.decoder;

import indi.mopelotus.musichud.client.audio.decoder.javaaudio.PresentedDecoder;
import indi.mopelotus.musichud.testing.LocalMediaServer;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static indi.mopelotus.musichud.audio.codec.OggSeekDecoderTest.drain;
import static org.junit.jupiter.api.Assertions.*;

class OggPlaybackFactoryTest {
    private static String file(String name) throws Exception {
        // Goes through a URI so the classpath resource becomes a plain filesystem path, the form
        // PcmAudioInput.open treats as a local file.
        return Path.of(OggPlaybackFactoryTest.class.getResource("/audio/" + name).toURI()).toString();
    }

    private static short[] whole(String source) throws Exception {
        // Built through the same open path as the seeking decoder, so both get the same links and
        // rates.
        try (PresentedDecoder decoder = PcmAudioInput.open(source, Map.of(), false)) {
            return drain(decoder);
        }
    }

    @Test void chainedFileTakesTheDeclinedReplayAndLands() throws Exception {
        short[] whole = whole(file("chained.ogg"));
        try (PresentedDecoder decoder = PcmAudioInput.open(file("chained.ogg"), Map.of(), false)) {
            // The second link (22050 Hz) first, then the first link once the index is declined.
            for (int frame : new int[] {100000, 50000}) {
                decoder.seek(frame);
                assertArrayEquals(Arrays.copyOfRange(whole, frame, whole.length), drain(decoder));
            }
        }
    }

    @Test void serverIgnoringRangesTakesTheSequentialReplayAndLands() throws Exception {
        short[] whole = whole(file("single.ogg"));
        byte[] single = Files.readAllBytes(Path.of(file("single.ogg")));
        try (LocalMediaServer server = new LocalMediaServer()) {
            // Bytes that are no Ogg page lengthen the file, so the seek's reads near its end ask for
            // ranges while the download is held.
            String uri = server.put("/long.ogg", Arrays.copyOf(single, single.length + 700_000)).toString();
            server.hold = new CountDownLatch(1);
            // The server pauses the body after 4096 bytes until the latch is released, so the seek
            // cannot wait for the download to finish.
            server.holdAfter = 4096;
            try (PresentedDecoder decoder = PcmAudioInput.open(uri, Map.of(), false)) {
                // Set only after open, so the first request is served normally and only the seek's
                // later range requests get whole answers.
                server.ignoreRanges = true;
                decoder.seek(60000);
                // Released after the seek returns, so the sequential replay can read the rest of
                // the stream.
                server.hold.countDown();
                assertArrayEquals(Arrays.copyOfRange(whole, 60000, whole.length), drain(decoder));
            }
            // Shows a ranged read was attempted before the decoder replayed sequentially.
            assertTrue(server.requests.stream().anyMatch(r -> r.headers().containsKey("Range")));
        }
    }
}
