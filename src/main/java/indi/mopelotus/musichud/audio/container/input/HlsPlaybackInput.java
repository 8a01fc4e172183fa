/*
 * Plays an HLS source as a series of segment streams. The first nextSegment loads the playlist,
 * follows a master to its first variant and validates every URI against the playlist's final URI,
 * then keeps the segment list. Each later call releases the previous body and opens the next. Only
 * one request and one resource are live at a time, held under this object's lock, so a close from
 * another thread can abort the running fetch and make later opens fail.
 */
package indi.mopelotus.musichud.audio.container.input;

import indi.mopelotus.musichud.audio.container.hls.HlsManifest;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

/**
 * Reads an HLS playlist through a fetcher, resolving a master playlist to its audio variant, and
 * hands out the segments in order. Closing it aborts the request in flight.
 */
public final class HlsPlaybackInput implements Closeable {
    /** Fetches one playlist or segment, whole when range is null. */
    @FunctionalInterface
    public interface Fetcher {
        Request request(URI uri, HlsManifest.Range range, boolean publicOnly) throws IOException;
    }

    public interface Request extends Closeable {
        Resource open() throws IOException;

        /** Cancels the request, also an open() running on another thread. */
        @Override
        void close();
    }

    public interface Resource extends Closeable {
        URI finalUri();

        InputStream body();
    }

    private final URI uri;
    private final boolean publicOnly;
    private final Consumer<String> listener;
    private final Fetcher fetcher;
    /**
     * Null until the first nextSegment; next indexes the segment to open.
     */
    private List<HlsManifest.Segment> segments;
    private int next;
    /**
     * The fetch in flight and its opened resource, guarded by this; release takes both and clears
     * them.
     */
    private Request request;
    private Resource resource;
    private boolean closed;

    public HlsPlaybackInput(URI uri, boolean publicOnly, Consumer<String> listener, Fetcher fetcher) {
        this.uri = uri;
        this.publicOnly = publicOnly;
        this.listener = listener;
        this.fetcher = fetcher;
    }

    /** Opens the next segment's body, closing the previous one; null after the last segment. */
    public InputStream nextSegment() throws IOException {
        if (segments == null) {
            Loaded playlist = load(uri);
            if (playlist.manifest().isMaster()) {
                URI variant = PlaylistResolver.resolve(playlist.manifest());
                // The variant is checked against the master's final URI, so a remote master cannot
                // lead to a local file.
                PlaylistResolver.validate(variant, playlist.finalUri(), publicOnly);
                playlist = load(variant);
            }
            for (HlsManifest.Segment segment : playlist.manifest().segments()) {
                // Every segment is checked before any plays, so one refused URI fails the whole
                // playlist up front.
                PlaylistResolver.validate(segment.uri(), playlist.finalUri(), publicOnly);
            }
            segments = playlist.manifest().segments();
        }
        // Closes the previous segment's body, which the caller may still hold, before the next
        // request starts.
        release();
        if (next == segments.size()) return null;
        HlsManifest.Segment segment = segments.get(next++);
        InputStream body = open(segment.uri(), segment.range()).body();
        // The title is reported only after the body opened, so a failed open reports nothing.
        if (listener != null && segment.title() != null && !segment.title().isEmpty()) listener.accept(segment.title());
        return body;
    }

    private record Loaded(HlsManifest manifest, URI finalUri) {
    }

    private Loaded load(URI target) throws IOException {
        Resource opened = open(target, null);
        // Capped like the opener's first read of a playlist.
        byte[] text = opened.body().readNBytes(4 << 20);
        // Relative URIs resolve against the URI the resource reports, or against target when it
        // reports none.
        URI finalUri = opened.finalUri() == null ? target : opened.finalUri();
        // The playlist connection is freed before parsing, so a parse failure leaves no request
        // open.
        release();
        return new Loaded(HlsManifest.parse(finalUri, new String(text, StandardCharsets.UTF_8)), finalUri);
    }

    private Resource open(URI target, HlsManifest.Range range) throws IOException {
        // The request is made outside the lock; if close won the race, it is closed here instead
        // of being stored.
        Request opening = fetcher.request(target, range, publicOnly);
        synchronized (this) {
            if (closed) {
                opening.close();
                throw new IOException("HLS input closed");
            }
            request = opening;
        }
        // open runs outside the lock so that close can reach request and cancel it; a resource
        // that arrives after close is closed at once.
        Resource opened = opening.open();
        synchronized (this) {
            if (!closed) return resource = opened;
        }
        opened.close();
        throw new IOException("HLS input closed");
    }

    private void release() throws IOException {
        Request done;
        Resource body;
        synchronized (this) {
            done = request;
            body = resource;
            request = null;
            resource = null;
        }
        try {
            // The body is closed before its request, and the request is closed even if closing the
            // body throws.
            if (body != null) body.close();
        } finally {
            if (done != null) done.close();
        }
    }

    /** Idempotent; may run on another thread than the reader. */
    @Override
    public void close() {
        synchronized (this) {
            // After the flag is set, every later open throws, so a reader on another thread stops
            // at its next segment.
            if (closed) return;
            closed = true;
        }
        try {
            release();
        } catch (IOException ignored) {
        }
    }
}
