/*
 * Holds static rules for HLS URIs. validate always admits http and https. It admits file only for
 * a non-public source whose parent is absent or itself a file, and refuses any other scheme.
 * resolve picks the first variant.
 */
package indi.mopelotus.musichud.audio.container.input;

import indi.mopelotus.musichud.audio.container.hls.HlsManifest;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

/** Checks the URIs a playlist leads to and picks the variant of a master playlist. */
public final class PlaylistResolver {
    private PlaylistResolver() {
    }

    /** Allows http, https and file URIs; a local file neither for a public source nor under a remote parent. */
    public static void validate(URI uri, URI parent, boolean publicOnly) throws IOException {
        // A scheme-less URI gives an empty scheme, which the checks below refuse; scheme case is
        // ignored.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("http") || scheme.equals("https")) return;
        if (!scheme.equals("file")) throw new IOException("Unsupported HLS URI: " + uri);
        if (publicOnly) throw new IOException("Public HLS cannot open local file");
        // A null parent counts as local, so a file URI is allowed.
        if (parent != null && !"file".equalsIgnoreCase(parent.getScheme())) {
            throw new IOException("Remote HLS playlist cannot open local file");
        }
    }

    /** The variant a master playlist plays: its first, the one HLS clients start with. */
    public static URI resolve(HlsManifest master) {
        // getFirst throws on an empty list, so this is only for a playlist whose isMaster is true.
        return master.variants().getFirst();
    }
}
