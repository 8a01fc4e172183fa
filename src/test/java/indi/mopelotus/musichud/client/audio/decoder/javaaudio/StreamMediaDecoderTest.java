/*
 * Checks that StreamMediaDecoder joins the links of a chained Ogg file into one stream at a fixed
 * output rate. The links are first decoded on their own to get reference samples, then a fresh
 * OggLinks is fed through the decoder's Input and the joined output is compared against them.
 */
package indi.mopelotus.musichud.client.audio.decoder.javaaudio;

import indi.mopelotus.musichud.audio.codec.JavaCodecs;
import indi.mopelotus.musichud.audio.codec.OggLinks;
import indi.mopelotus.musichud.audio.codec.PcmDecoder;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static indi.mopelotus.musichud.audio.codec.OggSeekDecoderTest.drain;
import static org.junit.jupiter.api.Assertions.*;

class StreamMediaDecoderTest {
    private static OggLinks links() throws Exception {
        // A new stream each call, because one OggLinks is consumed by reading its links.
        return JavaCodecs.oggLinks(Files.newInputStream(Path.of(StreamMediaDecoderTest.class.getResource("/audio/chained.ogg").toURI())));
    }

    private static StreamMediaDecoder joined(OggLinks links) throws IOException {
        // Adapts OggLinks to the decoder's Input: links come in order, and closing the input
        // closes the links.
        return new StreamMediaDecoder(new StreamMediaDecoder.Input() {
            @Override public PcmDecoder nextLink() throws IOException { return links.nextLink(); }
            @Override public void close() throws IOException { links.close(); }
        }, 44100, 0, 0);
    }

    @Test void chainedLinksComeOutAtTargetRate() throws Exception {
        short[] first, second;
        try (OggLinks links = links()) {
            first = drain(links.nextLink());
            PcmDecoder other = links.nextLink();
            assertEquals(22050, other.sampleRate());
            second = drain(other);
            // Two links, then null marks the end of the chain.
            assertNull(links.nextLink());
        }
        try (StreamMediaDecoder joined = joined(links())) {
            assertEquals(44100, joined.sampleRate());
            short[] all = drain(joined);
            // The 22050 Hz link is raised to 44100, doubling its length, while the first link
            // comes through sample for sample.
            assertEquals(first.length + 2 * second.length, all.length);
            assertArrayEquals(first, Arrays.copyOf(all, first.length));
            // The second link's own samples appear at every other position, with the inserted
            // samples in between.
            for (int k = 0; k < second.length; k++) assertEquals(second[k], all[first.length + 2 * k]);
        }
    }
}
