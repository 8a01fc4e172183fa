/*
 * Plays HLS fixtures from local test servers through the full decoder path and checks what reaches
 * the network. A master playlist must resolve to its variant while custom headers reach only the
 * playlist's own origin, and a public playlist must not point at a local file. Byte-range segments
 * must be requested with exactly their ranges. A seek must fetch the playlist again, and a segment
 * whose content changed must be rejected on replay.
 */
package indi.mopelotus.musichud.client.audio.decoder;

import indi.mopelotus.musichud.audio.codec.PcmDecoder;
import indi.mopelotus.musichud.audio.container.input.HlsPlaybackInput;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.HlsPacketSource;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.PacketMediaDecoder;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.PresentedDecoder;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.TransportHlsFetcher;
import indi.mopelotus.musichud.testing.LocalMediaServer;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static indi.mopelotus.musichud.audio.codec.OggSeekDecoderTest.drain;
import static org.junit.jupiter.api.Assertions.*;

class HlsPlaybackTest {
    /** 45 AAC frames of 1024 samples, mono (the decoder presents mono as two equal channels). */
    private static final int FRAMES = 45 * 1024;

    private static byte[] data(String name) throws IOException {
        try (var in = HlsPlaybackTest.class.getResourceAsStream("/hls/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Stores every named fixture on the server under its own name and returns the URI of the first
     * name, which is the playlist.
     */
    private static URI serve(LocalMediaServer server, String... names) throws IOException {
        for (String name : names) server.put("/" + name, data(name));
        return server.uri("/" + names[0]);
    }

    @Test
    void masterPlaysItsVariantAndHeadersReachThePlaylistOriginOnly() throws Exception {
        try (LocalMediaServer site = new LocalMediaServer(); LocalMediaServer cdn = new LocalMediaServer()) {
            URI media = serve(cdn, "media.m3u8", "seg0.ts", "seg1.ts", "seg2.ts");
            // The master names the variant by its full URI on the other server, so any header sent
            // to the segment host would show up in cdn's request log.
            URI master = site.put("/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n" + media + "\n").getBytes());
            try (PresentedDecoder decoder = PcmAudioInput.open(master.toString(), Map.of("X-Key", "k"), true)) {
                assertEquals(22050, decoder.sampleRate());
                assertEquals(FRAMES, drain(decoder).length / decoder.channels());
            }
            // Only the first request to the site is checked for the header, while the cdn must see
            // it in none of its requests.
            assertEquals("k", site.requests.getFirst().headers().getFirst("X-Key"));
            assertTrue(cdn.requests.stream().noneMatch(request -> request.headers().containsKey("X-Key")));
            String local = HlsPlaybackTest.class.getResource("/hls/seg0.ts").toString();
            URI file = site.put("/file.m3u8", ("#EXTM3U\n#EXTINF:1,\n" + local + "\n").getBytes());
            // The open is public, so a playlist entry pointing at a local file must fail with
            // exactly this message.
            assertEquals("Public HLS cannot open local file", assertThrows(IOException.class,
                    () -> PcmAudioInput.open(file.toString(), Map.of(), true)).getMessage());
        }
    }

    @Test
    void byteRangeSegmentsAreAskedForTheirRanges() throws Exception {
        try (LocalMediaServer server = new LocalMediaServer()) {
            URI uri = serve(server, "ranges.m3u8", "a.aac");
            List<String> titles = new ArrayList<>();
            // The header function gives no headers for any target, and titles collects each
            // segment title the input reports.
            TransportHlsFetcher fetcher = new TransportHlsFetcher(PcmAudioInput.sharedTransport(), target -> Map.of());
            try (PcmDecoder decoder = new PacketMediaDecoder(new HlsPacketSource(new HlsPlaybackInput(uri, true, titles::add, fetcher)))) {
                short[] pcm = drain(decoder);
                int block = 1024 * decoder.channels();
                assertEquals(FRAMES, pcm.length / decoder.channels());
                // a.aac's frames use perceptual noise substitution: not one of them may decode to silence.
                for (int at = 0; at < pcm.length; at += block) {
                    // Each block spans 1024 frames across all channels and is compared with an
                    // all-zero block of the same size.
                    assertFalse(Arrays.equals(pcm, at, at + block, new short[block], 0, block), "silent block at " + at);
                }
            }
            assertEquals(List.of("One", "Two"), titles);
            // The two Range values show that the segments split a.aac at byte 3048 and are
            // requested in playlist order.
            assertEquals(List.of("bytes=0-3047", "bytes=3048-6513"), server.requests.stream()
                    .filter(request -> request.path().equals("/a.aac")).map(request -> request.headers().getFirst("Range")).toList());
        }
    }

    @Test
    void playlistInHandServesTheFirstOpenAndAReplayOfAnotherTrackIsRejected() throws Exception {
        try (LocalMediaServer server = new LocalMediaServer()) {
            URI uri = serve(server, "media.m3u8", "seg0.ts", "seg1.ts", "seg2.ts");
            try (PresentedDecoder decoder = PcmAudioInput.open(uri.toString(), Map.of(), true)) {
                // The first open reads the playlist once, and a seek to 0 reads it again, so the
                // count goes from 1 to 2.
                assertEquals(1, server.count("/media.m3u8"));
                decoder.seek(0);
                assertEquals(2, server.count("/media.m3u8"));
                assertEquals(FRAMES, drain(decoder).length / decoder.channels());
                // Replacing seg0.ts with other content makes the next replay differ, and seek must
                // reject it with this message.
                server.put("/seg0.ts", data("b.aac"));
                assertEquals("HLS replay editing changed", assertThrows(IOException.class, () -> decoder.seek(0)).getMessage());
            }
        }
    }
}
