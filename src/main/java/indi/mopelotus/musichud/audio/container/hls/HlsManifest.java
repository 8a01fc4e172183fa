/*
 * Parses HLS playlist text into variant URIs or segments. parse checks the #EXTM3U header, then
 * walks the non-empty stripped lines. Tag lines set pending state, a variant flag, a title or a
 * byte range, which the next URI line consumes and resets, so each tag applies only to the URI
 * after it. URIs are resolved against base.
 */
package indi.mopelotus.musichud.audio.container.hls;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** A parsed HLS playlist: a master (variant URIs) or a media playlist (segments). */
public record HlsManifest(List<URI> variants, List<Segment> segments) {
    /** A byte range of a segment's resource. */
    public record Range(long offset, long length) {
    }

    public record Segment(URI uri, Range range, String title) {
    }

    public boolean isMaster() {
        return !variants.isEmpty();
    }

    /** Parses a playlist, resolving its URIs against base. */
    public static HlsManifest parse(URI base, String text) throws IOException {
        // Blank lines are dropped, so they neither split a tag from its URI nor count as URIs.
        String[] lines = text.lines().map(String::strip).filter(line -> !line.isEmpty()).toArray(String[]::new);
        if (lines.length == 0 || !lines[0].startsWith("#EXTM3U")) throw new IOException("Not an HLS playlist");
        List<URI> variants = new ArrayList<>();
        List<Segment> segments = new ArrayList<>();
        boolean variant = false;
        String title = null;
        Range range = null;
        // The end of the latest byte range, which a range without an offset starts from; URI lines
        // do not reset it.
        long rangeEnd = 0;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                variant = true;
            } else if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // The title is whatever follows the first comma; with no comma it is empty, which
                // HlsPlaybackInput treats as no title.
                title = comma < 0 ? "" : line.substring(comma + 1).strip();
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                // 17 is the length of "#EXT-X-BYTERANGE:". Example: "1000@0" gives offset 0 and
                // length 1000, and a following "500" gives offset 1000 and length 500.
                String[] parts = line.substring(17).split("@", 2);
                try {
                    // Without an offset, the range follows the previous one of the same resource.
                    long length = Long.parseLong(parts[0].strip());
                    range = new Range(parts.length > 1 ? Long.parseLong(parts[1].strip()) : rangeEnd, length);
                } catch (NumberFormatException failure) {
                    throw new IOException("Bad HLS byte range: " + line, failure);
                }
                rangeEnd = range.offset() + range.length();
            } else if (!line.startsWith("#")) {
                URI uri;
                try {
                    // resolve throws IllegalArgumentException on malformed URI syntax, which
                    // becomes an IOException here.
                    uri = base.resolve(line);
                } catch (IllegalArgumentException failure) {
                    throw new IOException("Bad HLS URI: " + line, failure);
                }
                // A URI after a stream-info tag is a variant; text with both kinds gives both
                // lists, and isMaster is then true.
                if (variant) variants.add(uri);
                else segments.add(new Segment(uri, range, title));
                variant = false;
                title = null;
                range = null;
            }
        }
        // Immutable copies, so callers cannot change the parsed lists.
        return new HlsManifest(List.copyOf(variants), List.copyOf(segments));
    }
}
