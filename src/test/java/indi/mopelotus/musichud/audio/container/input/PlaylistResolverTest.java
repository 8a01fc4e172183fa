/*
 * Checks that validate accepts a file URI beside a file playlist when the flag is false, and a web
 * URI beside a file playlist when the flag is true. It must reject a file URI with no playlist or
 * with a web playlist, and an ftp URI.
 */
package indi.mopelotus.musichud.audio.container.input;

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

}
