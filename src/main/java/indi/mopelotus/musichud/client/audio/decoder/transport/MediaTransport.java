/*
 * Declares how remote media is fetched: open takes a URI, request headers, a public-only flag, an
 * optional byte range, a Cancellation and the representation the caller expects, and returns a
 * Response the caller reads and must close. Cancellation lets another thread abort in-flight work
 * by closing whatever was registered with it. The two exceptions report that a resource no longer
 * matches what was pinned, either through an unexpected status or a changed representation.
 */
package indi.mopelotus.musichud.client.audio.decoder.transport;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Opens remote media over HTTP(S). */
public interface MediaTransport {
    Response open(URI uri, Map<String, String> headers, boolean publicOnly, ByteRange range,
            Cancellation cancellation, ExpectedRepresentation expected) throws IOException;

    interface Response extends Closeable {
        int status();

        InputStream body();

        int icyMetaInt();

        URI finalUri();

        /** The representation the server pins for byte ranges, or null. */
        ExpectedRepresentation representation();
    }

    /**
     * Both ends are inclusive, as in an HTTP Range header, so first 0 and lastInclusive 1023 cover
     * 1024 bytes.
     */
    record ByteRange(long first, long lastInclusive) {
    }

    /** The validators and length that pin one version of a resource. */
    record ExpectedRepresentation(String etag, String lastModified, long length) {
    }

    enum ChangeReason { HTTP_STATUS, REPRESENTATION }

    /** Aborts what it was given to. */
    final class Cancellation {
        /**
         * Closeables registered and not yet released, guarded by this object's monitor.
         */
        private final List<Closeable> active = new ArrayList<>();
        private boolean cancelled;

        public void cancel() {
            List<Closeable> aborted;
            synchronized (this) {
                if (cancelled) return;
                cancelled = true;
                // The list is copied under the lock and closed outside it, so a close that blocks
                // or calls release does not hold the monitor; the cancelled flag turns a second
                // cancel into a no-op.
                aborted = List.copyOf(active);
            }
            for (Closeable closeable : aborted) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }

        /** Closes closeable on cancel(), or at once if already cancelled. */
        public void register(Closeable closeable) throws IOException {
            synchronized (this) {
                if (!cancelled) {
                    active.add(closeable);
                    return;
                }
            }
            // A registration after cancel is closed at once outside the lock and then fails, so
            // the caller's request stops instead of running untracked.
            closeable.close();
            throw new InterruptedIOException("Media request cancelled");
        }

        public synchronized void release(Closeable closeable) {
            active.remove(closeable);
        }
    }

    class ResourceChangedException extends IOException {
        private final ChangeReason reason;
        private final int status;

        public ResourceChangedException(ChangeReason reason, int status) {
            super("Media resource changed: " + reason + " " + status);
            this.reason = reason;
            this.status = status;
        }

        public ChangeReason reason() {
            return reason;
        }

        public int status() {
            return status;
        }
    }

    /** A range answered with the whole resource, a plain 200; expected() is the pin or null. */
    class RangeNotHonoredException extends ResourceChangedException {
        private final ExpectedRepresentation expected;

        public RangeNotHonoredException(ExpectedRepresentation expected) {
            // It reports HTTP_STATUS with status 200, so code that handles
            // ResourceChangedException sees it as a status change.
            super(ChangeReason.HTTP_STATUS, 200);
            this.expected = expected;
        }

        public ExpectedRepresentation expected() {
            return expected;
        }
    }
}
