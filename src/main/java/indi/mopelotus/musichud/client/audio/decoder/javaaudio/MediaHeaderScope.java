/*
 * Limits the caller's headers to URIs sharing the playlist's scheme, host and port, comparing each
 * URI's normalized origin with the playlist's.
 */
package indi.mopelotus.musichud.client.audio.decoder.javaaudio;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** The caller's request headers, sent only to URIs of the playlist's own origin. */
public final class MediaHeaderScope {
    private final String origin;
    private final Map<String, String> headers;

    public MediaHeaderScope(URI playlist, Map<String, String> headers) {
        this.origin = origin(playlist);
        // A fixed copy, so later changes to the caller's map have no effect here.
        this.headers = Map.copyOf(headers);
    }

    public Map<String, String> forUri(URI uri) {
        return origin(uri).equals(origin) ? headers : Map.of();
    }

    /** Scheme, host and port, with the scheme's default port filled in. */
    private static String origin(URI uri) {
        String scheme = Objects.requireNonNullElse(uri.getScheme(), "").toLowerCase(Locale.ROOT);
        // An https URI without a port and one with port 443 on the same host, in any letter case,
        // give the same origin; a URI without scheme gets port -1.
        int port = uri.getPort() >= 0 ? uri.getPort() : scheme.equals("https") ? 443 : scheme.equals("http") ? 80 : -1;
        return scheme + "://" + Objects.toString(uri.getHost(), "").toLowerCase(Locale.ROOT) + ":" + port;
    }
}
