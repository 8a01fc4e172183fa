/*
 * Checks that MP3 playback lands on the exact samples a plain decode from the start gives,
 * whichever way the seek is served: the seek index for a local file, the fallback when the index
 * builder throws, a remote download's completed snapshot, and an ICY stream. FULL is decoded once
 * from the bundled file and serves as the reference; each test seeks a decoder and compares what
 * remains against a suffix of that reference. The remote tests also count server requests and open
 * spool descriptors, to show a seek reuses the one download and leaves nothing open.
 */
package indi.mopelotus.musichud.client.audio.decoder;

import indi.mopelotus.musichud.audio.codec.JavaCodecs;
import indi.mopelotus.musichud.audio.codec.Mp3SeekIndex;
import indi.mopelotus.musichud.audio.codec.PcmDecoder;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.PresentedDecoder;
import indi.mopelotus.musichud.testing.LocalMediaServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** tone.mp3: 2 s of 32 kHz mono made by ffmpeg, with an ID3v2 tag and a LAME-style Info frame. */
class Mp3PlaybackTest {
    /**
     * Raw bytes of tone.mp3, loaded once for every test.
     */
    private static byte[] MP3;
    /**
     * Reference decode from the first byte. It is mono, so a frame index is also a sample index
     * here.
     */
    private static short[] FULL;
    @TempDir Path folder;
    private Mp3PlaybackFactory factory;

    @BeforeAll
    static void load() throws IOException {
        // Reads the resource from the classpath; a missing resource would give a null stream and
        // fail in the try.
        try (InputStream in = Mp3PlaybackTest.class.getResourceAsStream("/audio/tone.mp3")) {
            MP3 = in.readAllBytes();
        }
        // Decoded after MP3 is set, because every test compares against this array.
        FULL = decodeFromStart(MP3);
    }

    /**
     * Decodes straight through with the codec alone, with no seeking or index, which makes it the
     * baseline the seeks must match.
     */
    private static short[] decodeFromStart(byte[] mp3) throws IOException {
        try (PcmDecoder decoder = JavaCodecs.mp3(new ByteArrayInputStream(mp3))) {
            return readAll(decoder);
        }
    }

    /**
     * Drains a decoder to its end and returns every sample; a read below zero marks the end.
     */
    private static short[] readAll(PcmDecoder decoder) throws IOException {
        short[] all = new short[0], buffer = new short[1000];
        for (int read; (read = decoder.read(buffer, 0, buffer.length)) >= 0; ) {
            // Grows the result by each chunk; for the 64,000-sample tone that is 64 full
            // 1000-sample reads.
            all = Arrays.copyOf(all, all.length + read);
            System.arraycopy(buffer, 0, all, all.length - read, read);
        }
        return all;
    }

    /** What PcmAudioInput.open builds for an MP3, keeping the factory at hand. */
    private PresentedDecoder open(String source) throws IOException {
        // The source is opened with empty headers and the two flags off.
        JavaAudioResource resource = new JavaAudioResource(source, Map.of(), false, false);
        // Kept in a field so tests can ask the factory whether fast seeking became available.
        factory = new Mp3PlaybackFactory(resource, PcmAudioInput.sequential(resource, JavaCodecs::mp3));
        return new PresentedDecoder(factory, resource::close);
    }

    /**
     * Seeks, then reads to the end, so the samples at the target and everything after it must all
     * match, not only the first one.
     */
    private static void assertLandsAt(PresentedDecoder decoder, int frame, short[] full) throws IOException {
        decoder.seek(frame);
        assertArrayEquals(Arrays.copyOfRange(full, frame, full.length), readAll(decoder));
    }

    /** The descriptors this process holds on spooled media files, deleted ones too. */
    private static long spoolHandles() throws IOException {
        // Lists this process's open descriptors through Linux's /proc, so the count only works
        // where that exists.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                // A descriptor can close between the listing and this read; it then counts as gone
                // rather than failing the test.
                try { return Files.readSymbolicLink(fd).toString().contains("musichud-tuneweave/media"); }
                catch (IOException gone) { return false; }
            }).count();
        }
    }

    @Test
    void indexedSeeksGiveTheSamplesOfADecodeFromTheStart() throws IOException {
        // The LAME tag's delay and padding leave exactly the 2 s that went in.
        assertEquals(64_000, FULL.length);
        // 2 s at 32 kHz mono gives 64,000 samples, and the index built from the bytes alone must
        // agree with the decoder.
        assertEquals(64_000, Mp3SeekIndex.build(new ByteArrayInputStream(MP3), () -> false).audibleFrames());
        Path file = Files.write(folder.resolve("tone.mp3"), MP3);
        try (PresentedDecoder decoder = PcmAudioInput.open(file.toString(), Map.of(), false)) {
            assertEquals(32000, decoder.sampleRate());
            assertEquals(1, decoder.channels());
            // A local file seeks through the index; the bit reservoir matters at the frame edges.
            for (int frame : new int[] {31_000, 0, 1, 1151, 63_999}) assertLandsAt(decoder, frame, FULL);
        }
    }

    @Test
    void aStreamTheIndexDeclinesStillLandsOnTheFrame() throws IOException {
        // Arrays.copyOf pads the copy with 600 zero bytes after the last frame.
        byte[] trailing = Arrays.copyOf(MP3, MP3.length + 600);
        assertThrows(IOException.class, () -> Mp3SeekIndex.build(new ByteArrayInputStream(trailing), () -> false));
        Path file = Files.write(folder.resolve("junk.mp3"), trailing);
        try (PresentedDecoder decoder = open(file.toString())) {
            // JLayer drops the last frame before the junk, as it does from the start.
            short[] full = decodeFromStart(trailing);
            assertLandsAt(decoder, 40_000, full);
            // With the index refused, the factory reports no fast seek, yet the seek above still
            // matched.
            assertFalse(factory.supportsFastSeek());
        }
    }

    @Test
    void aRemoteSourceSeeksThroughItsCompletedSnapshot() throws IOException {
        try (LocalMediaServer server = new LocalMediaServer()) {
            String uri = server.put("/tone.mp3", MP3).toString();
            // Taken before the decoder opens, so the final check sees only descriptors this test
            // leaves behind.
            long handles = spoolHandles();
            try (PresentedDecoder decoder = open(uri)) {
                assertArrayEquals(FULL, readAll(decoder));
                // Reading the whole stream completed the download, which is what makes the fast
                // seek available here.
                assertTrue(factory.supportsFastSeek());
                assertLandsAt(decoder, 12_345, FULL);
            }
            // One request in total: the seek was served from the spooled copy, not from a new
            // fetch.
            assertEquals(1, server.count("/tone.mp3"));
            // The index scan's channel is closed too, so no spooled file stays open.
            assertEquals(handles, spoolHandles());
        }
    }

    @Test
    void anIcyStreamSeeksPastItsMetadataAsAPlainOneDoes() throws IOException {
        try (LocalMediaServer server = new LocalMediaServer()) {
            // The server interleaves a metadata block after every 1000 bytes of audio.
            server.icyMetaInt = 1000;
            // The icy: scheme asks for the metadata, which must be stripped before the MP3 decoder
            // sees the bytes.
            String uri = server.put("/tone.mp3", MP3).toString().replace("http:", "icy:");
            try (PresentedDecoder decoder = PcmAudioInput.open(uri, Map.of(), false)) {
                // Read to the end, the download is complete with its metadata blocks spooled;
                // FULL is also what a plain server's seek gives (aRemoteSourceSeeksThroughItsCompletedSnapshot).
                assertArrayEquals(FULL, readAll(decoder));
                // A seek to the start and one to 40,000 both have to skip the spooled metadata
                // blocks.
                for (int frame : new int[] {0, 40_000}) assertLandsAt(decoder, frame, FULL);
            }
        }
    }

    @Test
    void nonMp3StreamsAreDeclined() throws IOException {
        byte[] text = "#EXTM3U\nnot audio at all\n".getBytes();
        // A playlist text has no MP3 frames, so the index builder throws.
        assertThrows(IOException.class, () -> Mp3SeekIndex.build(new ByteArrayInputStream(text), () -> false));
        Path file = Files.write(folder.resolve("notes.txt"), text);
        // Opening it as playback throws as well, instead of yielding a decoder that plays nothing.
        assertThrows(IOException.class, () -> PcmAudioInput.open(file.toString(), Map.of(), false));
    }
}
