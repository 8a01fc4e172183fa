package indi.mopelotus.musichud.audio.container.input;

import indi.mopelotus.musichud.audio.container.hls.HlsManifest;

import java.io.IOException;
import java.net.URI;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Checks the URIs a playlist leads to and picks the audio variant of a master playlist. */
public final class PlaylistResolver {
    private static final List<String> VIDEO_CODECS = List.of("avc", "hvc", "hev", "vp0", "av01", "mp4v");

    private PlaylistResolver() {
    }

    /**
     * Allows http, https and file URIs; a local file neither for a public source nor under a
     * remote parent.
     */
    public static void validate(URI uri, URI parent, boolean publicOnly) throws IOException {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("http") || scheme.equals("https")) {
            if (uri.getHost() == null) throw new IOException("HLS URI without a host: " + uri);
            return;
        }
        if (!scheme.equals("file")) throw new IOException("Unsupported HLS URI: " + uri);
        if (publicOnly) throw new IOException("Public HLS cannot open local file");
        if (parent != null && !"file".equalsIgnoreCase(parent.getScheme())) {
            throw new IOException("Remote HLS playlist cannot open local file");
        }
    }

    /**
     * The URI to play for a master playlist: its default audio rendition, else the best audio-only
     * variant, else the best variant (whose transport stream also carries the audio).
     */
    public static URI resolve(HlsManifest master) throws IOException {
        List<HlsManifest.Variant> variants = master.variants();
        Comparator<HlsManifest.Variant> order = Comparator
                .comparing(HlsManifest.Variant::audioRendition)
                .thenComparing(HlsManifest.Variant::isDefault)
                .thenComparing(PlaylistResolver::audioOnly)
                .thenComparingLong(HlsManifest.Variant::bandwidth);
        return variants.stream().max(order).orElseThrow(() -> new IOException("HLS master without variants")).uri();
    }

    private static boolean audioOnly(HlsManifest.Variant variant) {
        if (variant.codecs() == null) return false;
        String codecs = variant.codecs().toLowerCase(Locale.ROOT);
        return VIDEO_CODECS.stream().noneMatch(codecs::contains);
    }
}
