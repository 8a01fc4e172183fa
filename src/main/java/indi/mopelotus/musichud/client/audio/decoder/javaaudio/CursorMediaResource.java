package indi.mopelotus.musichud.client.audio.decoder.javaaudio;

import indi.mopelotus.musichud.client.audio.decoder.transport.MediaTransport;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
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
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One remote resource shared by cursors: a single download spooled to a file under the given folder
 * (up to the given cap) that every cursor reads. Positions past the spool are read with ranged
 * requests pinned to the representation the server gave, unless the URL may be asked for once only.
 */
public final class CursorMediaResource implements Closeable {
    /** A cursor this close behind the running download waits for it rather than asking for a range. */
    private static final long WAIT_WINDOW = 512 * 1024;

    /** Requests for the resource's one URL. */
    @FunctionalInterface
    public interface Transport {
        MediaTransport.Response open(MediaTransport.ByteRange range, MediaTransport.Cancellation cancellation,
                MediaTransport.ExpectedRepresentation expected) throws IOException;
    }

    /** What the download's answer tells about the resource. */
    public record Identity(URI finalUri, int icyMetaInt, MediaTransport.ExpectedRepresentation representation) {
    }

    public static Transport transport(MediaTransport transport, URI uri, Map<String, String> headers,
            boolean publicOnly) {
        Map<String, String> fixed = Map.copyOf(headers);
        return (range, cancellation, expected) ->
                transport.open(uri, fixed, publicOnly, range, cancellation, expected);
    }

    private final Transport transport;
    private final Path folder;
    private final long cap;
    private final boolean uniqueSingleRequest;
    private final MediaTransport.Cancellation cancellation = new MediaTransport.Cancellation();
    // The download's state, guarded by this.
    private boolean started, complete, capped, closed;
    private Identity identity;
    private IOException failure;
    private Path spool;
    private FileChannel reader;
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
        return new Cursor(Objects.requireNonNull(expected));
    }

    public synchronized boolean hasCompletedSnapshot() {
        return complete && !closed;
    }

    /** The whole spooled body once it is complete; it keeps the spool file until closed. */
    public synchronized Optional<CompletedSnapshot> completedSnapshot() throws IOException {
        if (closed) throw new ClosedChannelException();
        if (!complete) return Optional.empty();
        snapshots++;
        return Optional.of(new CompletedSnapshot());
    }

    public final class CompletedSnapshot implements Closeable {
        private final AtomicBoolean open = new AtomicBoolean(true);

        public long length() {
            synchronized (CursorMediaResource.this) {
                return spooled;
            }
        }

        public SeekableByteChannel openChannel() throws IOException {
            if (!open.get()) throw new ClosedChannelException();
            return FileChannel.open(spool, StandardOpenOption.READ);
        }

        @Override
        public void close() throws IOException {
            if (!open.compareAndSet(true, false)) return;
            synchronized (CursorMediaResource.this) {
                snapshots--;
            }
            deleteIfUnused();
        }
    }

    private synchronized Identity start() throws IOException {
        if (!started) {
            started = true;
            Thread.ofVirtual().name("musichud-media-download").start(this::download);
        }
        while (identity == null && failure == null && !closed) await();
        if (closed) throw new ClosedChannelException();
        if (identity == null) throw failure;
        return identity;
    }

    private void await() throws InterruptedIOException {
        try {
            wait();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for media");
        }
    }

    private void download() {
        FileChannel writer = null;
        try (MediaTransport.Response response = transport.open(null, cancellation, null)) {
            if (response.status() != 200) throw new IOException("Media HTTP status " + response.status());
            Files.createDirectories(folder);
            Path file = Files.createTempFile(folder, "media-", ".part");
            // A snapshot kept open past the end of the program still leaves no file behind.
            file.toFile().deleteOnExit();
            synchronized (this) {
                spool = file;
                if (closed) return;
                reader = FileChannel.open(file, StandardOpenOption.READ);
                identity = new Identity(response.finalUri(), response.icyMetaInt(), response.representation());
                notifyAll();
            }
            writer = FileChannel.open(file, StandardOpenOption.WRITE);
            InputStream body = response.body();
            byte[] buffer = new byte[64 * 1024];
            long written = 0;
            for (int read; (read = body.read(buffer)) >= 0; ) {
                int kept = (int) Math.min(read, cap - written);
                ByteBuffer bytes = ByteBuffer.wrap(buffer, 0, kept);
                while (bytes.hasRemaining()) writer.write(bytes);
                written += kept;
                synchronized (this) {
                    spooled = written;
                    capped = kept < read;
                    notifyAll();
                    if (closed || capped) return;
                }
            }
            synchronized (this) {
                complete = true;
                notifyAll();
            }
        } catch (IOException | RuntimeException failed) {
            synchronized (this) {
                failure = failed instanceof IOException io ? io : new IOException(failed);
                notifyAll();
            }
        } finally {
            try {
                if (writer != null) writer.close();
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
            if (closed) return;
            closed = true;
            spoolReader = reader;
            notifyAll();
        }
        cancellation.cancel();
        if (spoolReader != null) spoolReader.close();
        deleteIfUnused();
    }

    /** A reader of the resource with its own position: an InputStream, or a channel by asChannel(). */
    public final class Cursor extends InputStream {
        private final MediaTransport.ExpectedRepresentation expected;
        private volatile boolean closed;
        private volatile Identity id;
        private volatile MediaTransport.Response ranged;
        private long position;
        private long rangedAt;

        private Cursor(MediaTransport.ExpectedRepresentation expected) {
            this.expected = expected;
        }

        /** Starts the shared download if no cursor has, and waits for its answer. */
        public void initialize() throws IOException {
            if (closed) throw new ClosedChannelException();
            if (id != null) return;
            Identity answered = start();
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
                while (!complete) {
                    if (closed || CursorMediaResource.this.closed) throw new ClosedChannelException();
                    if (failure != null) throw failure;
                    if (capped) throw new IOException("Media larger than the spool cap");
                    await();
                }
                return spooled;
            }
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            Objects.checkFromIndexSize(offset, length, buffer.length);
            return length == 0 ? 0 : read(ByteBuffer.wrap(buffer, offset, length));
        }

        private int read(ByteBuffer target) throws IOException {
            initialize();
            MediaTransport.ExpectedRepresentation pinned = uniqueSingleRequest ? null : id.representation();
            long available;
            FileChannel spoolReader;
            synchronized (CursorMediaResource.this) {
                while (true) {
                    if (closed || CursorMediaResource.this.closed) throw new ClosedChannelException();
                    if (position < spooled || complete) break;
                    if (pinned != null && position >= pinned.length()) return -1;
                    boolean downloading = failure == null && !capped;
                    if (pinned != null && (!downloading || position - spooled > WAIT_WINDOW)) break;
                    if (!downloading) throw failure != null ? failure : new IOException("Media larger than the spool cap");
                    await();
                }
                available = spooled;
                spoolReader = reader;
                if (complete && position >= available) return -1;
            }
            if (position >= available) return readRange(target, pinned);
            int limit = target.limit();
            target.limit(target.position() + (int) Math.min(target.remaining(), available - position));
            try {
                int read = spoolReader.read(target, position);
                if (read > 0) position += read;
                return read;
            } finally {
                target.limit(limit);
            }
        }

        private int readRange(ByteBuffer target, MediaTransport.ExpectedRepresentation pinned) throws IOException {
            MediaTransport.Response response = ranged;
            if (response == null || rangedAt != position) {
                dropRange();
                try {
                    response = transport.open(new MediaTransport.ByteRange(position, pinned.length() - 1),
                            cancellation, pinned);
                } catch (MediaTransport.ResourceChangedException changed) {
                    if (changed.reason() == MediaTransport.ChangeReason.HTTP_STATUS && changed.status() == 200) {
                        throw new MediaTransport.RangeNotHonoredException(pinned);
                    }
                    throw changed;
                }
                if (response.status() != 206) {
                    response.close();
                    throw new MediaTransport.ResourceChangedException(
                            MediaTransport.ChangeReason.HTTP_STATUS, response.status());
                }
                ranged = response;
                rangedAt = position;
            }
            byte[] chunk = new byte[Math.min(target.remaining(), 64 * 1024)];
            int read = response.body().read(chunk);
            if (read < 0) throw new EOFException("Media range ended early");
            target.put(chunk, 0, read);
            position += read;
            rangedAt = position;
            return read;
        }

        private void dropRange() throws IOException {
            MediaTransport.Response response = ranged;
            ranged = null;
            if (response != null) response.close();
        }

        /** A seekable view sharing this cursor's position; closing it closes the cursor. */
        public SeekableByteChannel asChannel() {
            return new SeekableByteChannel() {
                @Override public int read(ByteBuffer target) throws IOException {
                    return target.hasRemaining() ? Cursor.this.read(target) : 0;
                }

                @Override public long position() {
                    return position;
                }

                @Override public SeekableByteChannel position(long value) {
                    if (value < 0) throw new IllegalArgumentException("Negative position");
                    position = value;
                    return this;
                }

                @Override public long size() throws IOException {
                    MediaTransport.ExpectedRepresentation representation = identity().representation();
                    return representation != null ? representation.length() : materialize();
                }

                @Override public int write(ByteBuffer bytes) {
                    throw new NonWritableChannelException();
                }

                @Override public SeekableByteChannel truncate(long value) {
                    throw new NonWritableChannelException();
                }

                @Override public boolean isOpen() {
                    return !closed;
                }

                @Override public void close() throws IOException {
                    Cursor.this.close();
                }
            };
        }

        @Override
        public void close() throws IOException {
            closed = true;
            synchronized (CursorMediaResource.this) {
                CursorMediaResource.this.notifyAll();
            }
            dropRange();
        }
    }
}
