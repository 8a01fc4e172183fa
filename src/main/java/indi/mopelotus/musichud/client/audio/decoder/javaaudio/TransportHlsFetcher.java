/*
 * Turns HLS resource requests into readable resources, read either from a local file or over the
 * media transport. request checks the URI and any byte range up front, then returns a Request
 * whose open does the actual read and whose close cancels it. File requests keep the open stream
 * under a lock so that close can shut it; HTTP requests share one Cancellation across every open.
 * Byte ranges are enforced by Limited, and openHttp falls back to a full fetch that open then
 * skips through.
 */
package indi.mopelotus.musichud.client.audio.decoder.javaaudio;

import indi.mopelotus.musichud.audio.container.hls.HlsManifest;
import indi.mopelotus.musichud.audio.container.input.HlsPlaybackInput;
import indi.mopelotus.musichud.audio.container.input.PlaylistResolver;
import indi.mopelotus.musichud.client.audio.decoder.transport.MediaTransport;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

/** Adapts validated HLS resource requests onto the media transport. */
public final class TransportHlsFetcher implements HlsPlaybackInput.Fetcher {
    @FunctionalInterface
    public interface Headers {
        /** Returns the request headers to send for the given resource. */
        Map<String, String> forUri(URI uri) throws IOException;
    }

    private final MediaTransport transport;
    private final Headers headers;

    public TransportHlsFetcher(MediaTransport transport, Headers headers) {
        this.transport = Objects.requireNonNull(transport);
        this.headers = Objects.requireNonNull(headers);
    }

    @Override
    public HlsPlaybackInput.Request request(URI uri, HlsManifest.Range range, boolean publicOnly) throws IOException {
        PlaylistResolver.validate(uri, null, publicOnly);
        // A null range means the whole resource; otherwise the offset must be non-negative and the
        // length between 1 and 16 * 1024 * 1024 = 16,777,216 bytes.
        if (range != null && (range.offset() < 0 || range.length() < 1 || range.length() > 16 * 1024 * 1024)) throw new IOException("Invalid HLS range");
        // Local files skip the transport and the header callback entirely, and are refused for
        // public-only requests.
        if (uri.getScheme().equalsIgnoreCase("file")) {
            if (publicOnly) throw new IOException("Public HLS cannot open local file");
            return new HlsPlaybackInput.Request() {
                private InputStream active;
                private boolean closed;

                @Override public HlsPlaybackInput.Resource open() throws IOException {
                    InputStream file = Files.newInputStream(Path.of(uri));
                    // The lock orders open against close: if close ran first, the new stream is
                    // closed and open fails; otherwise the stream is recorded so a later close can
                    // shut it mid-read.
                    synchronized (this) {
                        if (closed) { file.close(); throw new IOException("HLS cancelled"); }
                        active = file;
                    }
                    try {
                        // skipNBytes fails if the file is shorter than the offset, and the catch
                        // below then closes the file.
                        if (range != null) file.skipNBytes(range.offset());
                        InputStream data = range == null ? file : new Limited(file, range.length());
                        return new HlsPlaybackInput.Resource() {
                            @Override public URI finalUri() { return uri; }
                            @Override public InputStream body() { return data; }
                            @Override public void close() throws IOException { data.close(); }
                        };
                    } catch (IOException | RuntimeException failure) {
                        file.close();
                        throw failure;
                    }
                }

                @Override public void close() {
                    InputStream file;
                    // The flag is set once, so repeated close calls return early; the stream
                    // itself is closed outside the lock.
                    synchronized (this) { if (closed) return; closed = true; file = active; active = null; }
                    if (file != null) try { file.close(); } catch (IOException ignored) {}
                }
            };
        }
        // Headers are looked up and copied once per request, so every open of this Request sends
        // the same set.
        Map<String, String> selected = Map.copyOf(headers.forUri(uri));
        MediaTransport.Cancellation cancellation = new MediaTransport.Cancellation();
        return new HlsPlaybackInput.Request() {
            @Override public HlsPlaybackInput.Resource open() throws IOException {
                MediaTransport.ByteRange transportRange = null;
                if (range != null) try {
                    // The transport range end is inclusive: offset 100 with length 50 gives bytes
                    // 100 to 149, and an end past Long.MAX_VALUE becomes an IOException.
                    transportRange = new MediaTransport.ByteRange(range.offset(), Math.addExact(range.offset(), range.length() - 1));
                } catch (ArithmeticException failure) { throw new IOException("HLS range overflow", failure); }
                MediaTransport.Response response = openHttp(uri, selected, publicOnly, transportRange, cancellation);
                try {
                    if (response.status() != 200 && response.status() != 206) throw new IOException("HLS HTTP status " + response.status());
                    InputStream data = response.body();
                    if (range != null) {
                        // Ranged reads are rejected when the response reports a positive ICY
                        // metadata interval.
                        if (response.icyMetaInt() > 0) throw new IOException("ICY radio cannot serve HLS byte ranges");
                        // A 200 carries the full body, so the offset bytes are skipped here; a 206
                        // already starts at the offset.
                        if (response.status() == 200) data.skipNBytes(range.offset());
                        data = new Limited(data, range.length());
                    }
                    InputStream segmentBody = data;
                    return new HlsPlaybackInput.Resource() {
                        @Override public URI finalUri() { return response.finalUri(); }
                        @Override public InputStream body() { return segmentBody; }
                        // Closing the resource closes the whole response, not just the limited
                        // body stream.
                        @Override public void close() throws IOException { response.close(); }
                    };
                } catch (IOException | RuntimeException failure) {
                    // Any failure after the response opened closes it before rethrowing, so it is
                    // not left open.
                    response.close();
                    throw failure;
                }
            }
            @Override public void close() { cancellation.cancel(); }
        };
    }

    /** Opens the resource, retrying without a range when a ranged request is answered with a plain 200. */
    final MediaTransport.Response openHttp(URI uri, Map<String, String> selected, boolean publicOnly,
                                     MediaTransport.ByteRange range, MediaTransport.Cancellation cancellation) throws IOException {
        try {
            return transport.open(uri, selected, publicOnly, range, cancellation, null);
        } catch (MediaTransport.ResourceChangedException changed) {
            // The whole resource is fetched instead; the caller skips to the range offset itself.
            if (range != null && changed.reason() == MediaTransport.ChangeReason.HTTP_STATUS && changed.status() == 200) {
                return transport.open(uri, selected, publicOnly, null, cancellation, null);
            }
            throw changed;
        }
    }

    /**
     * Exposes at most remaining bytes of the wrapped stream, then reports end of stream.
     */
    static final class Limited extends FilterInputStream {
        private long remaining;
        Limited(InputStream stream, long remaining) { super(stream); this.remaining = remaining; }
        /**
         * Delegates to the array read and masks the byte to 0..255 so it cannot be mistaken for
         * -1.
         */
        @Override public int read() throws IOException { byte[] one = new byte[1]; return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff; }
        @Override public int read(byte[] data, int offset, int length) throws IOException {
            Objects.checkFromIndexSize(offset, length, data.length);
            if (length == 0) return 0;
            if (remaining == 0) return -1;
            int read = in.read(data, offset, (int) Math.min(remaining, length));
            // An end of stream before remaining reaches zero means the range was cut short, so it
            // is an error rather than a normal end.
            if (read < 0) throw new EOFException("Truncated HLS byte range");
            // The requested length is at least 1 here, so a zero-byte read is treated as a stall.
            if (read == 0) throw new IOException("Non-progressing HLS byte range");
            remaining -= read;
            return read;
        }
        @Override public long skip(long requested) throws IOException {
            if (requested <= 0) return 0;
            // Skipping is capped at the bytes left in the range, and only positive skip counts
            // reduce remaining.
            long skipped = in.skip(Math.min(remaining, requested));
            if (skipped > 0) remaining -= skipped;
            return skipped;
        }
        @Override public int available() throws IOException { return (int) Math.min(remaining, in.available()); }
    }
}
