package indi.mopelotus.musichud.audio.container.input;

import indi.mopelotus.musichud.audio.container.hls.HlsManifest;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.URI;

import static org.junit.jupiter.api.Assertions.*;

class PlaylistResolverTest {
    private static final URI FILE = URI.create("file:///tmp/a.ts");
    private static final URI WEB = URI.create("https://example.org/a.m3u8");

    @Test
    void localFilesOnlyForPrivateLocalPlaylists() throws IOException {
        PlaylistResolver.validate(FILE, URI.create("file:///tmp/a.m3u8"), false);
        PlaylistResolver.validate(WEB, FILE, true);
        assertThrows(IOException.class, () -> PlaylistResolver.validate(FILE, null, true));
        assertThrows(IOException.class, () -> PlaylistResolver.validate(FILE, WEB, false));
        assertThrows(IOException.class, () -> PlaylistResolver.validate(URI.create("ftp://example.org/a.ts"), null, false));
    }

    @Test
    void masterResolvesToAudio() throws IOException {
        String variants = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=90000,CODECS=\"avc1.4d401e,mp4a.40.2\"\nv.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\"\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.2\"\nhigh.m3u8\n";
        assertEquals(WEB.resolve("high.m3u8"), PlaylistResolver.resolve(HlsManifest.parse(WEB, variants)));
        String rendition = variants + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"en\",URI=\"audio/en.m3u8\"\n";
        assertEquals(WEB.resolve("audio/en.m3u8"), PlaylistResolver.resolve(HlsManifest.parse(WEB, rendition)));
    }
}
