/*
 * Opens one media source: either a local path, or an HTTP(S) or ICY URL backed by a
 * CursorMediaResource that spools to a temp directory. Readers get Leases, each holding its own
 * cursor or file channel, and use them as input streams or as read-only seekable channels. Every
 * lease is tracked by identity, so closing the resource first closes all outstanding leases and
 * then the remote resource. Lease initialization records whether the response carried ICY metadata
 * and whether its representation is pinned. Those flags gate the completed snapshot and range
 * stability. StableSession wraps one lease to give a fixed length and repeatable channels.
 */
package indi.mopelotus.musichud.client.audio.decoder;

import indi.mopelotus.musichud.audio.container.input.IcyMetadataInputStream;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.CursorMediaResource;
import indi.mopelotus.musichud.client.audio.decoder.transport.MediaTransport;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Java-audio's opaque open media snapshot and its internally owned positioned leases. */
final class JavaAudioResource implements AutoCloseable {
    private final Path local;
    private final CursorMediaResource remote;
    private final MediaTransport.ExpectedRepresentation requiredWhole;
    /**
     * Compares leases by reference and is guarded by synchronizing on the set itself.
     * Lease.close() removes its own entry.
     */
    private final Set<Lease> leases = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Flips to false once, in close(). Leases, sessions and snapshots all check it before doing
     * I/O.
     */
    private final AtomicBoolean open = new AtomicBoolean(true);
    /**
     * Both flags are only ever raised, by any lease's initialize(). They are never reset.
     */
    private volatile boolean icy;
    private volatile boolean rangeStable;

    JavaAudioResource(
            String source,
            Map<String, String> headers,
            boolean publicOnly,
            boolean uniqueSingleRequest
    ) throws IOException {
        this(source, headers, publicOnly, uniqueSingleRequest, null);
    }

    JavaAudioResource(
            String source,
            Map<String, String> headers,
            boolean publicOnly,
            boolean uniqueSingleRequest,
            MediaTransport.ExpectedRepresentation requiredWholeRepresentation
    ) throws IOException {
        // When non-null, every default lease() becomes a sequential cursor that requires this
        // representation.
        this.requiredWhole = requiredWholeRepresentation;
        if (source.regionMatches(true, 0, "icy://", 0, 6)) {
            source = "http://" + source.substring(6);
        }
        boolean http = source.regionMatches(true, 0, "http://", 0, 7)
                || source.regionMatches(true, 0, "https://", 0, 8);
        // Any source that is not HTTP(S) is treated as a local path. A file: URI is converted
        // through Path.of(URI), and anything else is taken as a raw path string.
        if (!http) {
            if (publicOnly) throw new IOException("Public audio must use HTTP");
            this.local = source.regionMatches(true, 0, "file:", 0, 5)
                    ? Path.of(URI.create(source)) : Path.of(source);
            this.remote = null;
            return;
        }
        this.local = null;
        URI uri;
        try {
            uri = URI.create(source);
        } catch (IllegalArgumentException exception) {
            // A malformed URL surfaces as an IOException, like every other open failure of this
            // constructor.
            throw new IOException("Invalid media URL");
        }
        // The spool directory is tmpdir/musichud-tuneweave/media. The size argument is 4L << 30,
        // which is 4,294,967,296 bytes.
        this.remote = new CursorMediaResource(
                CursorMediaResource.transport(
                        PcmAudioInput.sharedTransport(), uri, headers, publicOnly),
                Path.of(System.getProperty("java.io.tmpdir"),
                        "musichud-tuneweave", "media"),
                4L << 30, uniqueSingleRequest);
    }

    boolean isLocal() { return local != null; }

    /**
     * False once closed, for local files, for ICY (its copy keeps the metadata blocks) and until
     * the remote copy is complete.
     */
    boolean hasCompletedSnapshot() {
        return open.get() && remote != null && !icy && remote.hasCompletedSnapshot();
    }

    /** A scoped handle keeping the shared integral file usable until closed. */
    final class CompletedSnapshot implements AutoCloseable {
        private final CursorMediaResource.CompletedSnapshot snapshot;

        private CompletedSnapshot(CursorMediaResource.CompletedSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        /**
         * Both accessors check the outer resource's open flag. close() releases only this snapshot
         * handle.
         */
        long length() throws IOException {
            if (!open.get()) throw new ClosedChannelException();
            return snapshot.length();
        }

        SeekableByteChannel openChannel() throws IOException {
            if (!open.get()) throw new ClosedChannelException();
            return snapshot.openChannel();
        }

        @Override public void close() throws IOException { snapshot.close(); }
    }

    /**
     * Returns empty for local files. The open flag is checked again after capturing, because
     * close() may have run concurrently. In that case the captured handle is closed here rather
     * than left behind.
     */
    Optional<CompletedSnapshot> completedSnapshot() throws IOException {
        if (!open.get()) throw new ClosedChannelException();
        if (remote == null) return Optional.empty();
        Optional<CursorMediaResource.CompletedSnapshot> captured =
                remote.completedSnapshot();
        if (!open.get()) {
            if (captured.isPresent()) captured.orElseThrow().close();
            throw new ClosedChannelException();
        }
        return captured.map(CompletedSnapshot::new);
    }

    /**
     * A local file always counts as range-stable. A remote source counts only after some lease has
     * seen a pinned representation.
     */
    boolean rangeStable() { return remote == null || rangeStable; }

    boolean isIcy() { return icy; }

    /**
     * One reader's handle. Its channel or cursor is opened lazily on first use and released by
     * close(), which can be reached through the stream or channel wrappers too.
     */
    final class Lease implements AutoCloseable {
        private final CursorMediaResource.Cursor cursor;
        private final AtomicBoolean live = new AtomicBoolean(true);
        private volatile SeekableByteChannel physical;
        private InputStream stream;
        private SeekableByteChannel channel;

        Lease(CursorMediaResource.Cursor cursor) { this.cursor = cursor; }

        /**
         * Idempotent once physical is set. After opening, the live and open flags are checked
         * again, so a lease or resource closed during the open does not keep the new channel.
         */
        private void initialize() throws IOException {
            if (!live.get() || !open.get()) throw new ClosedChannelException();
            if (physical != null) return;
            SeekableByteChannel opened;
            if (cursor != null) {
                cursor.initialize();
                // The OR-assignments only ever raise the shared flags. One lease seeing ICY marks
                // the whole resource as ICY.
                icy |= cursor.icyMetaInt() > 0;
                rangeStable |= cursor.identity().representation() != null;
                opened = cursor.asChannel();
            } else {
                opened = Files.newByteChannel(local);
            }
            physical = opened;
            if (!live.get() || !open.get()) {
                opened.close();
                throw new ClosedChannelException();
            }
        }

        InputStream stream() throws IOException {
            initialize();
            if (stream == null) {
                // For a remote source the cursor itself is the input stream. A local file is
                // wrapped from its channel. The filter routes close() to the whole lease.
                InputStream raw = cursor == null ? Channels.newInputStream(physical) : cursor;
                stream = new FilterInputStream(raw) {
                    @Override public void close() throws IOException { Lease.this.close(); }
                };
                // Stream readers get the ICY wrapper built from the metadata interval. channel()
                // refuses ICY sources instead.
                if (icyMetaInt() > 0) {
                    stream = new IcyMetadataInputStream(stream, icyMetaInt(), null);
                }
            }
            return stream;
        }

        boolean stronglyPinned() throws IOException {
            initialize();
            // A local file is always strongly pinned. A remote lease is pinned only when its
            // identity carries a representation.
            return cursor == null || cursor.identity().representation() != null;
        }

        long materialize() throws IOException {
            initialize();
            // For a local file the size is already final, so nothing needs to be fetched.
            return cursor == null ? physical.size() : cursor.materialize();
        }

        URI finalUri() throws IOException {
            initialize();
            return cursor == null ? local.toAbsolutePath().toUri() : cursor.finalUri();
        }

        int icyMetaInt() throws IOException {
            initialize();
            return cursor == null ? 0 : cursor.icyMetaInt();
        }

        /**
         * Guard used by every channel read or size query: it opens the lease lazily and rejects
         * ICY streams.
         */
        private void seekable() throws IOException {
            initialize();
            if (icyMetaInt() > 0) {
                throw new IOException("ICY radio has no byte-addressable audio stream");
            }
        }

        SeekableByteChannel channel() throws IOException {
            if (!live.get() || !open.get()) throw new ClosedChannelException();
            // The wrapper is created once and opens nothing itself. Each call goes through
            // seekable(), so the first read or size query does the actual opening.
            if (channel == null) {
                channel = new SeekableByteChannel() {
                    @Override public int read(ByteBuffer target) throws IOException {
                        seekable();
                        return physical.read(target);
                    }

                    @Override public long position() throws IOException {
                        seekable();
                        return physical.position();
                    }

                    @Override public SeekableByteChannel position(long value)
                            throws IOException {
                        seekable();
                        physical.position(value);
                        return this;
                    }

                    @Override public long size() throws IOException {
                        seekable();
                        return physical.size();
                    }

                    @Override public int write(ByteBuffer bytes) {
                        throw new NonWritableChannelException();
                    }

                    @Override public SeekableByteChannel truncate(long value) {
                        throw new NonWritableChannelException();
                    }

                    @Override public boolean isOpen() {
                        // Before the first use, physical is still null, so a live lease reports
                        // open.
                        return live.get() && open.get()
                                && (physical == null || physical.isOpen());
                    }

                    @Override public void close() throws IOException { Lease.this.close(); }
                };
            }
            return channel;
        }

        @Override public void close() throws IOException {
            // The compare-and-set makes close() run once. Removing the lease from the set keeps
            // the resource's close() from closing it again.
            if (!live.compareAndSet(true, false)) return;
            synchronized (leases) { leases.remove(this); }
            if (cursor != null) cursor.close();
            else if (physical != null) physical.close();
        }
    }

    /** Single-use identity snapshot with a replayable, non-consuming stable branch. */
    final class StableSession implements AutoCloseable {
        private final Lease anchor;
        private final Object io = new Object();
        private final AtomicBoolean live = new AtomicBoolean(true);
        private SeekableByteChannel snapshot;
        private boolean ranged;
        /**
         * -1 marks a session that has not been initialized yet.
         */
        private long length = -1L;

        StableSession(Lease anchor) { this.anchor = anchor; }

        /**
         * A strongly pinned lease takes its length from the channel size. Otherwise materialize()
         * provides the length. The live flag is checked again afterwards, so a session closed
         * mid-measurement fails.
         */
        void initialize() throws IOException {
            if (!live.get()) throw new ClosedChannelException();
            if (length >= 0L) return;
            SeekableByteChannel channel = anchor.channel();
            boolean strongRange = anchor.stronglyPinned();
            long measured = strongRange ? channel.size() : anchor.materialize();
            if (!live.get()) throw new ClosedChannelException();
            snapshot = channel;
            ranged = strongRange;
            length = measured;
        }

        long length() throws IOException {
            initialize();
            return length;
        }

        SeekableByteChannel openChannel() throws IOException {
            initialize();
            // Ranged sessions give each caller a new lease with its own cursor and position.
            // Otherwise all views share the anchor channel and each view tracks its own position.
            if (ranged) return lease().channel();
            return new SeekableByteChannel() {
                private boolean closed;
                private long position;

                private void check() throws IOException {
                    if (closed || !live.get() || !open.get()) {
                        throw new ClosedChannelException();
                    }
                }

                @Override public int read(ByteBuffer target) throws IOException {
                    synchronized (io) {
                        check();
                        // Other views move the shared channel, so each read seeks to this view's
                        // position first. The io lock keeps the seek and the read together.
                        snapshot.position(position);
                        int read = snapshot.read(target);
                        // A read of 0 or -1 leaves the position where it is.
                        if (read > 0) position += read;
                        return read;
                    }
                }

                @Override public long position() throws IOException {
                    check();
                    return position;
                }

                @Override public SeekableByteChannel position(long value) throws IOException {
                    check();
                    // A position past the length is accepted and only affects later reads.
                    if (value < 0) throw new IllegalArgumentException("Negative position");
                    position = value;
                    return this;
                }

                @Override public long size() throws IOException {
                    check();
                    return length;
                }

                @Override public boolean isOpen() {
                    return !closed && live.get() && open.get();
                }

                @Override public int write(ByteBuffer bytes) {
                    throw new NonWritableChannelException();
                }

                @Override public SeekableByteChannel truncate(long value) {
                    throw new NonWritableChannelException();
                }

                // Closing a view leaves the anchor lease and the other views usable.
                @Override public void close() { closed = true; }
            };
        }

        @Override public void close() throws IOException {
            // The anchor lease is closed once, by the first close() call.
            if (live.compareAndSet(true, false)) anchor.close();
        }
    }

    Lease lease() throws IOException {
        return lease(requiredWhole);
    }

    Lease sequentialLease(MediaTransport.ExpectedRepresentation expected) throws IOException {
        return lease(Objects.requireNonNull(expected));
    }

    /**
     * The open flag is checked under the same lock that close() takes to copy the set. So either
     * this call fails, or the new lease is in close()'s copy and gets closed.
     */
    private Lease lease(MediaTransport.ExpectedRepresentation required) throws IOException {
        synchronized (leases) {
            if (!open.get()) throw new ClosedChannelException();
            Lease lease = new Lease(remote == null ? null
                    : required == null ? remote.newCursor()
                    : remote.newSequentialCursor(required));
            leases.add(lease);
            return lease;
        }
    }

    StableSession newStableSession() throws IOException {
        return new StableSession(lease());
    }

    @Override public void close() throws IOException {
        // Closing runs once. The set is copied first, because each Lease.close() removes itself
        // from it. The first failure is thrown and later ones are suppressed into it, so the
        // remote resource is still closed even after a lease fails.
        if (!open.compareAndSet(true, false)) return;
        List<Lease> owned;
        synchronized (leases) { owned = new ArrayList<>(leases); }
        IOException first = null;
        for (Lease lease : owned) {
            try {
                lease.close();
            } catch (IOException failure) {
                if (first == null) first = failure;
                else first.addSuppressed(failure);
            }
        }
        if (remote != null) {
            try {
                remote.close();
            } catch (IOException failure) {
                if (first == null) first = failure;
                else first.addSuppressed(failure);
            }
        }
        if (first != null) throw first;
    }
}
