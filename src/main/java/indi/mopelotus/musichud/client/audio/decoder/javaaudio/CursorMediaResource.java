/*
 * Serves one remote media resource to many readers at once. The first cursor to initialize starts
 * a single background download that spools at most cap bytes to a temporary file under folder.
 * Cursors read spooled bytes from a shared FileChannel at their own positions. A cursor past the
 * spooled bytes waits for the download or opens its own ranged request. All download state is
 * guarded by this object's monitor, with notifyAll after each change. The spool is deleted once
 * the resource is closed and no completed snapshot is open.
 */
package indi.mopelotus.musichud.client.audio.decoder.javaaudio;

import indi.mopelotus.musichud.client.audio.decoder.transport.MediaTransport;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Optional;

/** One remote resource shared by cursors: one download spooled under folder (up to cap); ranges past it. */
public final class CursorMediaResource implements Closeable {
    /** A cursor this close behind the running download waits for it rather than asking for a range. */
    private static final long WAIT_WINDOW = 512 * 1024;

    /**
     * Makes one request; a null range asks for the whole body.
     */
    public interface Transport {
        MediaTransport.Response open(MediaTransport.ByteRange range, MediaTransport.Cancellation cancellation,
                MediaTransport.ExpectedRepresentation expected) throws IOException;
    }

    public record Identity(URI finalUri, int icyMetaInt, MediaTransport.ExpectedRepresentation representation) {
    }

    /**
     * Binds a MediaTransport to a fixed URI, headers and public-only flag.
     */
    public static Transport transport(MediaTransport transport, URI uri, Map<String, String> headers,
            boolean publicOnly) {
        return (range, cancellation, expected) -> transport.open(uri, headers, publicOnly, range, cancellation, expected);
    }

    private final Transport transport;
    private final Path folder;
    private final long cap;
    /**
     * When true, cursors never pin a length, so they only wait for the download and never open
     * ranges.
     */
    private final boolean uniqueSingleRequest;
    /**
     * Shared by the download and every ranged request, so one cancel from close stops them all.
     */
    private final MediaTransport.Cancellation cancellation = new MediaTransport.Cancellation();
    // The download's state, guarded by this.
    private boolean started, complete, capped, closed;
    /**
     * Set once the download's response arrives; start waits until it is set, fails or the resource
     * closes.
     */
    private Identity identity;
    private IOException failure;
    private Path spool;
    private FileChannel reader;
    /**
     * spooled is the bytes written so far; snapshots counts the open CompletedSnapshots that keep
     * the spool file alive.
     */
    private long spooled;
    private int snapshots;

    public CursorMediaResource(Transport transport, Path folder, long cap, boolean uniqueSingleRequest) {
        this.transport = transport;
        this.folder = folder;
        this.cap = cap;
        this.uniqueSingleRequest = uniqueSingleRequest;
    }

    public Cursor newCursor() {
        return new Cursor(null);
    }

    /** A cursor that refuses a download of any representation but expected. */
    public Cursor newSequentialCursor(MediaTransport.ExpectedRepresentation expected) {
        return new Cursor(expected);
    }

    public synchronized boolean hasCompletedSnapshot() {
        // Turns false once the resource is closed, even if the download finished.
        return complete && !closed;
    }

    /** The whole spooled body once it is complete; it keeps the spool file until closed. */
    public synchronized Optional<CompletedSnapshot> completedSnapshot() throws IOException {
        if (closed) throw new ClosedChannelException();
        if (!complete) return Optional.empty();
        // The count keeps deleteIfUnused from removing the spool while this snapshot is open.
        snapshots++;
        return Optional.of(new CompletedSnapshot());
    }

    public final class CompletedSnapshot implements Closeable {
        /**
         * Fixed when the snapshot is made, which is only after complete is set.
         */
        private final long length = spooled;
        private boolean open = true;

        public long length() {
            return length;
        }

        public SeekableByteChannel openChannel() throws IOException {
            // Each call opens a new read-only channel on the spool, which the caller must close.
            return FileChannel.open(spool, StandardOpenOption.READ);
        }

        @Override
        public void close() throws IOException {
            synchronized (CursorMediaResource.this) {
                // The open flag makes close idempotent, so the count drops only once per snapshot.
                if (open) snapshots--;
                open = false;
            }
            // The last snapshot closed after the resource itself deletes the spool.
            deleteIfUnused();
        }
    }

    private synchronized Identity start() throws IOException {
        if (!started) {
            started = true;
            // started ensures a single download per resource, run on a virtual thread.
            Thread.ofVirtual().name("musichud-media-download").start(this::download);
        }
        while (identity == null && failure == null && !closed) await();
        if (closed) throw new ClosedChannelException();
        // A failure before any response goes to every cursor that starts or is waiting.
        if (identity == null) throw failure;
        return identity;
    }

    private void await() throws InterruptedIOException {
        try {
            // Callers hold the monitor; wait releases it until a notifyAll.
            wait();
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before turning it into an IOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for media");
        }
    }

    private void download() {
        try (MediaTransport.Response response = transport.open(null, cancellation, null)) {
            // Only a full 200 response is spooled; any other status becomes the shared failure.
            if (response.status() != 200) throw new IOException("Media HTTP status " + response.status());
            Files.createDirectories(folder);
            Path file = Files.createTempFile(folder, "media-", ".part");
            // A fallback that removes the file at JVM exit if nothing deletes it first.
            file.toFile().deleteOnExit();
            synchronized (this) {
                // spool is stored before the closed check so that deleteIfUnused in the finally
                // removes a file made after close.
                spool = file;
                if (closed) return;
                // The shared read channel and the identity are published together, waking every
                // cursor waiting in start.
                reader = FileChannel.open(file, StandardOpenOption.READ);
                identity = new Identity(response.finalUri(), response.icyMetaInt(), response.representation());
                notifyAll();
            }
            try (OutputStream writer = Files.newOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                long written = 0;
                for (int read; (read = response.body().read(buffer)) >= 0; ) {
                    // Keeps only what fits under cap. Example: with 1000 bytes of room left and a
                    // read of 65536, 1000 are kept, capped turns true and the download stops.
                    int kept = (int) Math.min(read, cap - written);
                    writer.write(buffer, 0, kept);
                    written += kept;
                    synchronized (this) {
                        spooled = written;
                        capped = kept < read;
                        // A pinned length is complete with its last byte, before the body reports its end,
                        // so a cursor that has read it all finds the snapshot.
                        MediaTransport.ExpectedRepresentation whole = identity.representation();
                        complete = whole != null && written == whole.length();
                        notifyAll();
                        // Returning here skips the completion below, so a capped body stays
                        // incomplete unless its pinned length was just reached.
                        if (closed || capped) return;
                    }
                }
            }
            synchronized (this) {
                // The body ended normally, so everything spooled is the whole resource.
                complete = true;
                notifyAll();
            }
        } catch (IOException | RuntimeException failed) {
            synchronized (this) {
                // Runtime failures are wrapped so cursors always get an IOException; notifyAll
                // wakes them to throw it.
                failure = failed instanceof IOException io ? io : new IOException(failed);
                notifyAll();
            }
        } finally {
            try {
                // Runs on every exit, so a close that came during the download still removes the
                // spool.
                deleteIfUnused();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized void deleteIfUnused() throws IOException {
        if (closed && snapshots == 0 && spool != null) Files.deleteIfExists(spool);
    }

    /** Stops the download and every range; the spool goes once no snapshot holds it. */
    @Override
    public void close() throws IOException {
        FileChannel spoolReader;
        synchronized (this) {
            // A second close returns at once.
            if (closed) return;
            closed = true;
            spoolReader = reader;
            notifyAll();
        }
        // Cancelling and closing happen outside the lock so a blocked download or range request
        // cannot hold it up.
        cancellation.cancel();
        // Closing the shared reader makes spool reads in progress fail.
        if (spoolReader != null) spoolReader.close();
        deleteIfUnused();
    }

    /** A reader of the resource with its own position: an InputStream, or a channel by asChannel(). */
    public final class Cursor extends InputStream {
        /**
         * Null for newCursor, which accepts any representation.
         */
        private final MediaTransport.ExpectedRepresentation expected;
        /**
         * Volatile because close and asChannel.isOpen may run on other threads than the reader.
         */
        private volatile boolean closed;
        private volatile Identity id;
        private volatile MediaTransport.Response ranged;
        /**
         * position is the next byte this cursor reads; rangedAt is where the open ranged response
         * stands, so a mismatch means the cursor moved.
         */
        private long position;
        private long rangedAt;

        private Cursor(MediaTransport.ExpectedRepresentation expected) {
            this.expected = expected;
        }

        /** Starts the shared download if no cursor has, and waits for its answer. */
        public void initialize() throws IOException {
            if (id != null) return;
            Identity answered = start();
            // On a mismatch id stays null, so every later call checks again and fails the same
            // way.
            if (expected != null && !expected.equals(answered.representation())) {
                throw new MediaTransport.ResourceChangedException(MediaTransport.ChangeReason.REPRESENTATION, 200);
            }
            id = answered;
        }

        public Identity identity() throws IOException {
            initialize();
            return id;
        }

        public int icyMetaInt() throws IOException {
            return identity().icyMetaInt();
        }

        public URI finalUri() throws IOException {
            return identity().finalUri();
        }

        /** Waits for the whole body to be spooled; returns its length. */
        public long materialize() throws IOException {
            initialize();
            synchronized (CursorMediaResource.this) {
                while (!complete) awaitDownload();
                return spooled;
            }
        }

        /** Waits for more of the download; fails once either is closed or the download stopped short. */
        private void awaitDownload() throws IOException {
            // Close is reported before a download failure, and both before the cap.
            if (closed || CursorMediaResource.this.closed) throw new ClosedChannelException();
            if (failure != null) throw failure;
            if (capped) throw new IOException("Media larger than the spool cap");
            await();
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // A zero-length read returns at once without starting the download.
            if (length == 0) return 0;
            initialize();
            // A null pin, with uniqueSingleRequest or an unknown length, means this cursor can
            // only wait for the download.
            MediaTransport.ExpectedRepresentation pinned = uniqueSingleRequest ? null : id.representation();
            long available;
            FileChannel spoolReader;
            synchronized (CursorMediaResource.this) {
                if (closed || CursorMediaResource.this.closed) throw new ClosedChannelException();
                while (position >= spooled && !complete) {
                    // At or past the pinned length there is nothing more to read.
                    if (pinned != null && position >= pinned.length()) return -1;
                    // Leaves to a ranged read when the download failed, was capped, or is far
                    // behind. Example: spooled 1,000,000 and position 1,600,000 is 600,000 ahead,
                    // past the 524,288 window; position 1,200,000 waits.
                    if (pinned != null && (failure != null || capped || position - spooled > WAIT_WINDOW)) break;
                    awaitDownload();
                }
                available = spooled;
                spoolReader = reader;
                // Past the end of a complete spool is the end of the stream.
                if (complete && position >= available) return -1;
            }
            // Only the break above leaves position past the spool, and it needs a pin, so
            // readRange always has a length.
            if (position >= available) return readRange(buffer, offset, length, pinned);
            // A positional read leaves the shared channel's position alone, so cursors do not
            // disturb each other.
            int read = spoolReader.read(ByteBuffer.wrap(buffer, offset, (int) Math.min(length, available - position)), position);
            if (read > 0) position += read;
            return read;
        }

        private int readRange(byte[] buffer, int offset, int length, MediaTransport.ExpectedRepresentation pinned)
                throws IOException {
            MediaTransport.Response response = ranged;
            // The open range is reused only if this cursor has not moved since its last ranged
            // read; otherwise a new one runs from position to the last byte.
            if (response == null || rangedAt != position) {
                dropRange();
                response = transport.open(new MediaTransport.ByteRange(position, pinned.length() - 1), cancellation, pinned);
                // Any status but 206 means the server did not serve the range.
                if (response.status() != 206) {
                    response.close();
                    throw new MediaTransport.ResourceChangedException(
                            MediaTransport.ChangeReason.HTTP_STATUS, response.status());
                }
                ranged = response;
            }
            int read = response.body().read(buffer, offset, length);
            // The range covers up to the pinned length, so ending early is an error, not the end
            // of the media.
            if (read < 0) throw new EOFException("Media range ended early");
            position += read;
            rangedAt = position;
            return read;
        }

        private void dropRange() throws IOException {
            // Cleared before closing so the field never points at a closed response.
            MediaTransport.Response response = ranged;
            ranged = null;
            if (response != null) response.close();
        }

        /** A seekable view sharing this cursor's position; closing it closes the cursor. */
        public SeekableByteChannel asChannel() {
            return new SeekableByteChannel() {
                @Override public int read(ByteBuffer target) throws IOException {
                    // Copies through a temporary array sized to the buffer's remaining space.
                    byte[] bytes = new byte[target.remaining()];
                    int read = Cursor.this.read(bytes, 0, bytes.length);
                    if (read > 0) target.put(bytes, 0, read);
                    return read;
                }

                @Override public long position() {
                    return position;
                }

                @Override public SeekableByteChannel position(long value) {
                    // Only the position changes; readRange notices the move through rangedAt and
                    // reopens its range.
                    position = value;
                    return this;
                }

                @Override public long size() throws IOException {
                    MediaTransport.ExpectedRepresentation representation = identity().representation();
                    // Without a known length, the size is only known once the whole body is
                    // spooled, so this waits for it.
                    return representation != null ? representation.length() : materialize();
                }

                @Override public int write(ByteBuffer bytes) {
                    throw new NonWritableChannelException();
                }

                @Override public SeekableByteChannel truncate(long value) {
                    throw new NonWritableChannelException();
                }

                @Override public boolean isOpen() {
                    // Reflects only this cursor's flag, not whether the resource is closed.
                    return !closed;
                }

                @Override public void close() throws IOException {
                    Cursor.this.close();
                }
            };
        }

        @Override
        public void close() throws IOException {
            // The flag is set before the notify, so a reader waiting in awaitDownload wakes and
            // throws ClosedChannelException.
            closed = true;
            synchronized (CursorMediaResource.this) {
                CursorMediaResource.this.notifyAll();
            }
            dropRange();
        }
    }
}
