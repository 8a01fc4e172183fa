/*
 * Checks how TransportHlsFetcher serves a byte range of an HLS segment. When the transport refuses
 * a ranged request because the answer was a whole 200, the fetcher asks again without a range and
 * skips ahead in the body itself; when a file is shorter than the range asks, reading the body
 * fails instead of coming back short. A lambda transport records the ranges asked for, so the test
 * can check the order of requests.
 */
package indi.mopelotus.musichud.client.audio.decoder.javaaudio;

import indi.mopelotus.musichud.audio.container.hls.HlsManifest;
import indi.mopelotus.musichud.client.audio.decoder.transport.MediaTransport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class TransportHlsFetcherTest {
    private static final byte[] DATA = new byte[100];

    static {
        // Each byte equals its index, so any slice shows where it was cut.
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) i;
    }

    @Test
    void rangeAnsweredWholeIsRetriedWithoutRangeAndSkipped() throws Exception {
        List<MediaTransport.ByteRange> asked = new ArrayList<>();
        MediaTransport transport = (uri, headers, publicOnly, range, cancellation, expected) -> {
            asked.add(range);
            // A ranged request fails as though the server answered 200 with the whole body; only
            // the unranged request gets a response.
            if (range != null) throw new MediaTransport.ResourceChangedException(MediaTransport.ChangeReason.HTTP_STATUS, 200);
            return new MediaTransport.Response() {
                final InputStream body = new ByteArrayInputStream(DATA);
                public int status() { return 200; }
                public InputStream body() { return body; }
                public int icyMetaInt() { return 0; }
                public URI finalUri() { return uri; }
                public MediaTransport.ExpectedRepresentation representation() { return null; }
                public void close() {}
            };
        };
        TransportHlsFetcher fetcher = new TransportHlsFetcher(transport, uri -> Map.of());
        // The manifest range is offset 10 with length 5, that is bytes 10 to 14.
        var resource = fetcher.request(URI.create("http://127.0.0.1/a.aac"), new HlsManifest.Range(10, 5), false).open();
        assertArrayEquals(Arrays.copyOfRange(DATA, 10, 15), resource.body().readAllBytes());
        // The first request asks for the inclusive range 10 to 14; the retry asks for no range and
        // skips 10 bytes of the full body.
        assertEquals(Arrays.asList(new MediaTransport.ByteRange(10, 14), null), asked);
    }

    @Test
    void rangePastTheEndIsTruncation(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("a.aac"), DATA);
        TransportHlsFetcher fetcher = new TransportHlsFetcher((u, h, p, r, c, e) -> null, uri -> Map.of());
        // Bytes 90 to 109 are asked of a 100-byte file, and only 10 of them exist.
        var resource = fetcher.request(file.toUri(), new HlsManifest.Range(90, 20), false).open();
        // The missing bytes end in EOFException rather than a 10-byte result.
        assertThrows(EOFException.class, () -> resource.body().readAllBytes());
    }
}
