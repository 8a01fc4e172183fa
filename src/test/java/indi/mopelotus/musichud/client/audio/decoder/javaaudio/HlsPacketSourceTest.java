package indi.mopelotus.musichud.client.audio.decoder.javaaudio;

import indi.mopelotus.musichud.audio.codec.PcmDecoder;
import indi.mopelotus.musichud.audio.container.input.HlsPlaybackInput;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class HlsPacketSourceTest {
    /** Decodes to the end; returns the number of samples. */
    static long decode(PcmDecoder decoder) throws IOException {
        try (decoder) {
            short[] buffer = new short[4096];
            long total = 0;
            for (int read; (read = decoder.read(buffer, 0, buffer.length)) >= 0; ) total += read;
            return total;
        }
    }

    private static PacketMediaDecoder open(String playlist, List<String> titles) throws Exception {
        URI uri = HlsPacketSourceTest.class.getResource("/hls/" + playlist).toURI();
        TransportHlsFetcher fetcher = new TransportHlsFetcher((u, h, p, r, c, e) -> null, u -> Map.of());
        return new PacketMediaDecoder(new HlsPacketSource(new HlsPlaybackInput(uri, false, titles::add, fetcher)));
    }

    @Test
    void transportStreamSegmentsDecodeInOrderWithTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        PacketMediaDecoder decoder = open("media.m3u8", titles);
        assertEquals(22050, decoder.sampleRate());
        assertEquals(1, decoder.channels());
        // 45 AAC frames of 1024 samples over the three segments.
        assertEquals(45 * 1024, decode(decoder));
        assertEquals(List.of("One", "Two"), titles);
    }

    @Test
    void packedAudioByteRangesFollowEachOther() throws Exception {
        assertEquals(45 * 1024, decode(open("ranges.m3u8", new ArrayList<>())));
    }
}
