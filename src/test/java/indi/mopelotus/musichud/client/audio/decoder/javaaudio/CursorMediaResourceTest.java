/*
 * Exercises the HTTP side of media input: a cursor resource that shares one download among its
 * readers and spools it under a size cap, ranged reads past that cap, ICY metadata stripping, and
 * the refusal of local paths for public sources. A local test server supplies the bytes and
 * records every request, so the tests can count fetches and inspect the Range and If-Match headers
 * sent.
 */
package indi.mopelotus.musichud.client.audio.decoder.javaaudio;

import indi.mopelotus.musichud.audio.container.input.IcyMetadataInputStream;
import indi.mopelotus.musichud.client.audio.decoder.PcmAudioInput;
import indi.mopelotus.musichud.client.audio.decoder.transport.MediaTransport;
import indi.mopelotus.musichud.testing.LocalMediaServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class CursorMediaResourceTest {
    /**
     * 100,000 random bytes from a fixed seed, so every run serves the same content.
     */
    private static final byte[] BODY = new byte[100_000];
    @TempDir Path spool;

    static {
        new Random(7).nextBytes(BODY);
    }

    /**
     * Builds a resource over the shared transport, spooling into the test's temporary folder with
     * the given cap.
     */
    private CursorMediaResource resource(URI uri, long cap) {
        return new CursorMediaResource(CursorMediaResource.transport(
                PcmAudioInput.sharedTransport(), uri, Map.of(), false), spool, cap, false);
    }

    @Test
    void cursorsShareOneDownloadAndTheSnapshotOutlivesTheResource() throws IOException {
        try (LocalMediaServer server = new LocalMediaServer()) {
            // The 1 MiB cap is larger than the 100,000-byte body, so the whole download fits in
            // the spool.
            CursorMediaResource media = resource(server.put("/a", BODY), 1 << 20);
            CursorMediaResource.Cursor first = media.newCursor(), second = media.newCursor();
            assertArrayEquals(BODY, first.readAllBytes());
            assertArrayEquals(BODY, second.readAllBytes());
            // Both cursors read the whole body from a single request.
            assertEquals(1, server.count("/a"));
            assertNotNull(first.identity().representation());
            // Taken before the resource closes; the snapshot keeps the spooled bytes readable
            // after that.
            CursorMediaResource.CompletedSnapshot snapshot = media.completedSnapshot().orElseThrow();
            media.close();
            try (InputStream in = Channels.newInputStream(snapshot.openChannel())) {
                assertArrayEquals(BODY, in.readAllBytes());
            }
            // The spool folder is empty afterwards, so closing the snapshot also removed its
            // spooled file.
            snapshot.close();
            try (var left = Files.list(spool)) {
                assertEquals(0, left.count());
            }
        }
    }

    @Test
    void pastTheSpoolChannelsReadPinnedRangesAndRefuseAWholeAnswer() throws IOException {
        try (LocalMediaServer server = new LocalMediaServer();
             CursorMediaResource media = resource(server.put("/b", BODY), 1000)) {
            SeekableByteChannel channel = media.newCursor().asChannel();
            // The size is known from the response even though most bytes were never spooled.
            assertEquals(BODY.length, channel.size());
            ByteBuffer bytes = ByteBuffer.allocate(500);
            channel.position(50_000).read(bytes);
            assertArrayEquals(Arrays.copyOfRange(BODY, 50_000, 50_000 + bytes.position()),
                    Arrays.copyOf(bytes.array(), bytes.position()));
            LocalMediaServer.Request ranged = server.requests.getLast();
            // The range runs from the position to the last byte, 50,000 to 99,999, and If-Match
            // pins it to the representation first seen.
            assertEquals("bytes=50000-99999", ranged.headers().getFirst("Range"));
            assertEquals("\"v100000\"", ranged.headers().getFirst("If-Match"));
            server.ignoreRanges = true;
            // A whole 200 answer is refused rather than read from offset 0, which would return the
            // wrong bytes.
            var refused = assertThrows(MediaTransport.RangeNotHonoredException.class,
                    () -> channel.position(80_000).read(ByteBuffer.allocate(10)));
            assertEquals(BODY.length, refused.expected().length());
            // No snapshot exists, since the spool never held the whole body.
            assertFalse(media.hasCompletedSnapshot());
        }
    }

    @Test
    void icyMetadataIsStrippedAndItsTitleHandedOn() throws IOException {
        try (LocalMediaServer server = new LocalMediaServer()) {
            server.icyMetaInt = 4096;
            URI uri = server.put("/radio", BODY);
            List<String> titles = new ArrayList<>();
            // Opened through the transport directly, with the ICY flag on and no range.
            try (MediaTransport.Response response = PcmAudioInput.sharedTransport().open(
                    uri, Map.of(), true, null, new MediaTransport.Cancellation(), null)) {
                assertEquals(4096, response.icyMetaInt());
                assertNull(response.representation());
                assertArrayEquals(BODY, new IcyMetadataInputStream(response.body(), 4096, titles::add).readAllBytes());
            }
            // 100,000 bytes at 4096 per block gives 24 full blocks (98,304 bytes), each followed
            // by one metadata block, so 24 titles.
            assertEquals(24, titles.size());
            assertEquals("Test Title", titles.getFirst());
        }
    }

    @Test
    void publicSourcesRefuseLocalFiles() throws IOException {
        Path local = Files.write(spool.resolve("a.mp3"), BODY);
        IOException refused = assertThrows(IOException.class,
                () -> PcmAudioInput.open(local.toString(), Map.of(), true));
        // The refusal names HTTP, so a caller can tell that only network sources are accepted.
        assertTrue(refused.getMessage().contains("HTTP"));
    }
}
