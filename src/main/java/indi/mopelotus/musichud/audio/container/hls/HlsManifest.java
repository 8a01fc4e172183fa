package indi.mopelotus.musichud.audio.container.hls;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A parsed HLS playlist: a master (variants and audio renditions) or a media playlist (segments). */
public record HlsManifest(List<Variant> variants, List<Segment> segments) {
    /** A byte range of a segment's resource. */
    public record Range(long offset, long length) {
    }

    /** A variant stream or an audio rendition of a master playlist. */
    public record Variant(URI uri, long bandwidth, String codecs, boolean audioRendition, boolean isDefault) {
    }

    public record Segment(URI uri, Range range, String title) {
    }

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    public boolean isMaster() {
        return !variants.isEmpty();
    }

    /** Parses a playlist, resolving its URIs against base. */
    public static HlsManifest parse(URI base, String text) throws IOException {
        String[] lines = text.lines().map(String::strip).filter(line -> !line.isEmpty()).toArray(String[]::new);
        if (lines.length == 0 || !lines[0].startsWith("#EXTM3U")) throw new IOException("Not an HLS playlist");
        List<Variant> variants = new ArrayList<>();
        List<Segment> segments = new ArrayList<>();
        Map<String, String> stream = null;
        String title = null;
        Range range = null;
        URI rangeUri = null;
        long rangeEnd = 0;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                stream = attributes(line);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> media = attributes(line);
                if ("AUDIO".equals(media.get("TYPE")) && media.containsKey("URI")) {
                    variants.add(new Variant(resolve(base, media.get("URI")), 0, null, true, "YES".equals(media.get("DEFAULT"))));
                }
            } else if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                title = comma < 0 ? "" : line.substring(comma + 1).strip();
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String[] parts = line.substring(17).split("@", 2);
                try {
                    long length = Long.parseLong(parts[0].strip());
                    range = new Range(parts.length > 1 ? Long.parseLong(parts[1].strip()) : -1, length);
                } catch (NumberFormatException failure) {
                    throw new IOException("Bad HLS byte range: " + line, failure);
                }
            } else if (line.startsWith("#EXT-X-KEY:")) {
                if (!"NONE".equals(attributes(line).get("METHOD"))) throw new IOException("Encrypted HLS is not supported");
            } else if (line.startsWith("#EXT-X-MAP:")) {
                throw new IOException("Fragmented MP4 HLS is not supported");
            } else if (!line.startsWith("#")) {
                URI uri = resolve(base, line);
                if (stream != null) {
                    String bandwidth = stream.getOrDefault("BANDWIDTH", "0");
                    variants.add(new Variant(uri, bandwidth.matches("\\d+") ? Long.parseLong(bandwidth) : 0, stream.get("CODECS"), false, false));
                    stream = null;
                    continue;
                }
                if (range != null && range.offset() < 0) {
                    // Without an offset, the range follows the previous one of the same resource.
                    if (!uri.equals(rangeUri)) throw new IOException("HLS byte range without an offset");
                    range = new Range(rangeEnd, range.length());
                }
                if (range != null) {
                    rangeUri = uri;
                    rangeEnd = range.offset() + range.length();
                }
                segments.add(new Segment(uri, range, title));
                title = null;
                range = null;
            }
        }
        if (variants.isEmpty() && segments.isEmpty()) throw new IOException("Empty HLS playlist");
        return new HlsManifest(List.copyOf(variants), List.copyOf(segments));
    }

    private static URI resolve(URI base, String reference) throws IOException {
        try {
            return base.resolve(reference);
        } catch (IllegalArgumentException failure) {
            throw new IOException("Bad HLS URI: " + reference, failure);
        }
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> values = new java.util.HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            values.put(matcher.group(1), value.startsWith("\"") ? value.substring(1, value.length() - 1) : value);
        }
        return values;
    }
}
