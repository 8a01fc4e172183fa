/*
 * Lets MP3 playback jump to a frame instead of always decoding from the start. prepareSeek
 * captures one byte source that every later seek attempt shares: a stable session for a local
 * resource, or a completed snapshot for a remote one. If no source has been captured,
 * attemptAtFrame hands the request to the sequential factory. Otherwise the first attempt scans
 * the whole stream to build an Mp3SeekIndex, which later attempts reuse. If that scan fails, the
 * factory stops offering fast seek and decodes from byte 0. Each attempt tracks its latest channel
 * and its decoder so that cancel can close them.
 */
package indi.mopelotus.musichud.client.audio.decoder;

import indi.mopelotus.musichud.audio.codec.JavaCodecs;
import indi.mopelotus.musichud.audio.codec.Mp3SeekIndex;
import indi.mopelotus.musichud.audio.codec.PcmDecoder;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.PresentedDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/** MP3 replay factory: one qualified index, local precedent or a single shared completed range snapshot. */
final class Mp3PlaybackFactory implements PresentedDecoder.Factory {
    private final JavaAudioResource resource;
    private final PresentedDecoder.Factory sequential;
    /**
     * Holds at most one source, set through compareAndSet in prepareSeek; a caller that loses the
     * race closes the source it captured.
     */
    private final AtomicReference<Source> source = new AtomicReference<>();
    /**
     * Holds the first index that any attempt stores; later attempts plan their seeks from it
     * without scanning again.
     */
    private final AtomicReference<Mp3SeekIndex> index = new AtomicReference<>();
    /**
     * Set when building the index fails for a reason other than cancellation. After that
     * supportsFastSeek is false and open() decodes from the start.
     */
    private volatile boolean declined;

    Mp3PlaybackFactory(JavaAudioResource resource, PresentedDecoder.Factory sequential) {
        this.resource = resource;
        this.sequential = sequential;
    }

    @Override public boolean supportsFastSeek() {
        return !declined && (resource.isLocal() || source.get() != null || resource.hasCompletedSnapshot());
    }
    @Override public void prepareSeek() throws IOException {
        if (source.get() != null) return;
        Source captured;
        if (resource.isLocal()) captured = new Source(resource.newStableSession(), null);
        else {
            Optional<JavaAudioResource.CompletedSnapshot> completed = resource.completedSnapshot();
            // A remote resource without a completed snapshot captures nothing, so attemptAtFrame
            // stays sequential until a later call finds one.
            if (completed.isEmpty()) return;
            captured = new Source(null, completed.get());
        }
        // Only one source may be shared, so a concurrent loser releases its own session or
        // snapshot rather than leaking it.
        if (!source.compareAndSet(null, captured)) captured.close();
    }

    /**
     * prepareSeek fills exactly one of the two components; open() and close() dispatch on whether
     * local is null. Each open() call yields a fresh channel.
     */
    private record Source(JavaAudioResource.StableSession local,
                          JavaAudioResource.CompletedSnapshot completed)
            implements AutoCloseable {
        SeekableByteChannel open() throws IOException {
            return local == null ? completed.openChannel() : local.openChannel();
        }
        @Override public void close() throws IOException {
            if (local == null) completed.close();
            else local.close();
        }
    }

    @Override public PresentedDecoder.Attempt attempt() { return sequential.attempt(); }

    @Override public PresentedDecoder.Attempt attemptAtFrame(long requested) {
        Source captured = source.get();
        if (captured == null) return sequential.attemptAtFrame(requested);
        return new PresentedDecoder.Attempt() {
            private volatile boolean cancelled;
            private SeekableByteChannel channel;
            private PcmDecoder decoder;
            // Turns a cancellation into an InterruptedIOException at each stage boundary.
            private synchronized void check() throws IOException {
                if (cancelled) throw new InterruptedIOException("MP3 seek cancelled");
            }
            // The channel is recorded under the lock before it is positioned, so cancel can close
            // it. If cancel ran while the channel was opening, the channel is closed here instead
            // of being kept.
            private InputStream open(long offset) throws IOException {
                check();
                SeekableByteChannel opened = captured.open();
                synchronized (this) {
                    if (cancelled) {
                        opened.close();
                        throw new InterruptedIOException("Late MP3 source");
                    }
                    channel = opened;
                }
                opened.position(offset);
                return Channels.newInputStream(opened);
            }
            @Override public PcmDecoder open() throws IOException {
                Mp3SeekIndex qualified = index.get();
                if (!declined && qualified == null) {
                    // The scan's own channel is closed once the index is built or refused.
                    try (InputStream scan = open(0)) {
                        // The cancelled supplier lets a long scan stop once cancel is called.
                        Mp3SeekIndex built = Mp3SeekIndex.build(scan, () -> cancelled);
                        synchronized (this) {
                            check();
                            // compareAndSet keeps an index stored earlier by another attempt, and
                            // qualified then reads whichever index won.
                            index.compareAndSet(null, built);
                            qualified = index.get();
                        }
                    } catch (IOException unavailable) {
                        // A failure caused by cancellation escapes as InterruptedIOException here
                        // and does not mark the factory declined.
                        check();
                        declined = true;
                    }
                }
                PcmDecoder opened;
                if (declined) {
                    opened = JavaCodecs.mp3(open(0));
                } else {
                    // Clamps the target to the last audible frame. For example, with 1000 audible
                    // frames, a request for 5000 plans frame 999. With 0 audible frames the upper
                    // bound becomes 0.
                    Mp3SeekIndex.Plan plan = qualified.plan(Math.min(requested, Math.max(0, qualified.audibleFrames() - 1)));
                    opened = JavaCodecs.mp3Indexed(open(plan.byteOffset()), qualified, plan);
                }
                // The decoder is published only if the attempt is still live; otherwise it is
                // closed and the caller gets an exception.
                synchronized (this) {
                    if (!cancelled) {
                        decoder = opened;
                        return opened;
                    }
                }
                opened.close();
                throw new InterruptedIOException("Late MP3 decoder");
            }
            // Idempotent. The references are taken under the lock and closed after leaving it, and
            // close failures are ignored.
            @Override public void cancel() {
                SeekableByteChannel active;
                PcmDecoder output;
                synchronized (this) {
                    if (cancelled) return;
                    cancelled = true;
                    active = channel;
                    output = decoder;
                }
                if (active != null) try { active.close(); } catch (IOException ignored) {}
                if (output != null) try { output.close(); } catch (IOException ignored) {}
            }
        };
    }
}
