/*
 * Checks that seeking in an Ogg stream lands exactly. A full decode from the start serves as the
 * reference, and for several target frames the seek decoder must report that frame and yield
 * exactly the reference's tail from it. The test also checks that every channel the seeker opened
 * is closed by close.
 */
package indi.mopelotus.musichud.audio.codec;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

public class OggSeekDecoderTest {
    static Path file(String name) throws Exception {
        return Path.of(OggSeekDecoderTest.class.getResource("/audio/" + name).toURI());
    }

    /** Every sample a decoder gives, to its end. */
    public static short[] drain(PcmDecoder decoder) throws IOException {
        // Grows the result by n after each read and stops at a negative count, which marks the end
        // of the stream.
        short[] all = new short[0], buffer = new short[1000];
        int n;
        while ((n = decoder.read(buffer, 0, buffer.length)) >= 0) {
            all = Arrays.copyOf(all, all.length + n);
            System.arraycopy(buffer, 0, all, all.length - n, n);
        }
        return all;
    }

    @Test void seekGivesTheSamplesOfADecodeFromTheStart() throws Exception {
        short[] whole;
        try (OggLinks links = JavaCodecs.oggLinks(Files.newInputStream(file("single.ogg")))) {
            whole = drain(links.nextLink());
            assertNull(links.nextLink());
        }
        List<SeekableByteChannel> opened = new ArrayList<>();
        Path single = file("single.ogg");
        OggSeekDecoder seeker = new OggSeekDecoder(() -> {
            SeekableByteChannel channel = FileChannel.open(single);
            opened.add(channel);
            return channel;
        }, Files.size(single));
        assertEquals(whole.length, seeker.totalFrames());
        // The targets cover the first frame, points in the middle and the last frame, whose
        // expected tail is a single element.
        for (long frame : new long[] {0, 4000, 30000, 61000, whole.length - 1}) {
            OggSeekDecoder.Result result = seeker.seek(frame);
            assertEquals(frame, result.sourceFrame());
            assertArrayEquals(Arrays.copyOfRange(whole, (int) frame, whole.length), drain(result.decoder()), "frame " + frame);
        }
        seeker.close();
        assertTrue(opened.stream().noneMatch(SeekableByteChannel::isOpen));
    }

}
