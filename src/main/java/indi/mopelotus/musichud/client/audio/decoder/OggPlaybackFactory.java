/*
 * Gives each playback controller an Ogg seek path backed by one stable byte session shared by all
 * of its attempts. An attempt normally publishes the first initialized session as the shared
 * snapshot. It then builds an OggSeekDecoder over channels opened from that snapshot, seeks to the
 * clamped frame, and wraps the result in a StreamMediaDecoder at targetRate. If the stream is an
 * unsupported single link, the factory marks itself declined and replays all links from the
 * snapshot's start. If the transport reports that a range request was not honoured, the attempt
 * closes its seek resources and replays sequentially through a lease. It also records the expected
 * representation, so later attempts go straight to that replay and fast seek is no longer offered.
 * Every resource an attempt opens is recorded under its monitor so that cancel can close it.
 */
package indi.mopelotus.musichud.client.audio.decoder;

import indi.mopelotus.musichud.audio.codec.JavaCodecs;
import indi.mopelotus.musichud.audio.codec.OggLinks;
import indi.mopelotus.musichud.audio.codec.OggSeekDecoder;
import indi.mopelotus.musichud.audio.codec.PcmDecoder;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.PresentedDecoder;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.StreamMediaDecoder;
import indi.mopelotus.musichud.client.audio.decoder.transport.MediaTransport;

import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** Per-controller Ogg seek factory over a shared stable representation snapshot. */
final class OggPlaybackFactory implements PresentedDecoder.Factory {
    final JavaAudioResource resource;
    private final PresentedDecoder.Factory sequential;
    final int targetRate;
    /**
     * Set once through compareAndSet by the first attempt that finishes initializing a session;
     * later attempts reuse it.
     */
    final AtomicReference<JavaAudioResource.StableSession> snapshot = new AtomicReference<>();
    /**
     * Set when OggSeekDecoder rejects the stream; later attempts skip indexing and replay the
     * snapshot from byte 0.
     */
    volatile boolean declined;
    /**
     * Written only after a sequential replay has been published. Once non-null, open() always
     * replays sequentially and supportsFastSeek returns false.
     */
    volatile MediaTransport.ExpectedRepresentation ignoredRange;

    OggPlaybackFactory(JavaAudioResource resource, PresentedDecoder.Factory sequential, int targetRate) {
        this.resource = resource;
        this.sequential = sequential;
        this.targetRate = targetRate;
    }

    @Override public boolean supportsFastSeek() {
        return !declined && ignoredRange == null && (resource.rangeStable() || snapshot.get() != null);
    }
    @Override public PresentedDecoder.Attempt attempt() { return sequential.attempt(); }
    @Override public PresentedDecoder.Attempt attemptAtFrame(long frame) {
        return new PresentedDecoder.Attempt() {
            // shared becomes true once source is the factory-wide snapshot, which tells cancel not
            // to close it.
            private boolean cancelled, shared;
            private JavaAudioResource.StableSession source;
            private OggSeekDecoder controller;
            private PcmDecoder presentation;
            private OggLinks fallback;
            private JavaAudioResource.Lease sequentialLease;
            // Identity-based, so every opened channel is tracked separately even if channels
            // compare equal.
            private final Set<SeekableByteChannel> channels =
                    Collections.newSetFromMap(new IdentityHashMap<>());

            @Override public PcmDecoder open() throws IOException {
                MediaTransport.ExpectedRepresentation expected = ignoredRange;
                if (expected != null) return sequentialReplay(expected);
                try {
                    return indexed();
                } catch (MediaTransport.RangeNotHonoredException ignored) {
                    List<SeekableByteChannel> previous;
                    OggSeekDecoder index;
                    synchronized (this) {
                        check();
                        previous = new ArrayList<>(channels);
                        index = controller;
                    }
                    IOException failure = null;
                    if (index != null) {
                        try { index.close(); } catch (IOException e) { failure = e; }
                    }
                    for (SeekableByteChannel channel : previous) {
                        try { channel.close(); } catch (IOException e) {
                            if (failure == null) failure = e;
                            else failure.addSuppressed(e);
                        }
                    }
                    if (failure != null) throw failure;
                    synchronized (this) {
                        check();
                        channels.removeAll(previous);
                        if (controller == index) controller = null;
                    }
                    return sequentialReplay(ignored.expected());
                }
            }

            private PcmDecoder indexed() throws IOException {
                synchronized (this) {
                    check();
                    // Reuses the published snapshot when one exists; otherwise the attempt opens a
                    // private session that cancel must close until it is shared.
                    source = snapshot.get();
                    shared = source != null;
                    if (source == null) source = resource.newStableSession();
                }
                // Initialization runs outside the lock, so cancel is rechecked afterwards.
                source.initialize();
                synchronized (this) {
                    check();
                    if (!shared) {
                        // For example, if two attempts both initialize private sessions, the first
                        // compareAndSet wins. The second closes its own session and adopts the
                        // winner, so the factory keeps one snapshot.
                        if (snapshot.compareAndSet(null, source)) shared = true;
                        else {
                            source.close();
                            source = snapshot.get();
                            shared = true;
                        }
                    }
                }
                if (declined) return replay();
                OggSeekDecoder opened;
                try {
                    // Each channel the controller asks for is registered so that cancel can close
                    // it; a channel opened after cancellation is closed immediately.
                    opened = new OggSeekDecoder(() -> {
                        SeekableByteChannel channel = source.openChannel();
                        synchronized (this) {
                            if (cancelled) {
                                channel.close();
                                throw new IOException("Ogg seek cancelled");
                            }
                            channels.add(channel);
                        }
                        return channel;
                    }, source.length());
                } catch (OggSeekDecoder.UnsupportedSingleLinkException unsupported) {
                    declined = true;
                    return replay();
                }
                // The controller is published only while the attempt is live, so cancel either
                // sees it and closes it, or this branch closes it.
                synchronized (this) {
                    if (cancelled) {
                        opened.close();
                        throw new IOException("Late Ogg seek controller");
                    }
                    controller = opened;
                }
                // Clamps to the last frame. For example, totalFrames 500 and frame 800 seek to
                // 499, and totalFrames 0 seeks to min(frame, 0).
                OggSeekDecoder.Result result = opened.seek(
                        Math.min(frame, Math.max(0, opened.totalFrames() - 1)));
                synchronized (this) { check(); }
                // The input offers exactly one link, the seek result's decoder, and returns null
                // afterwards. Closing the input closes the controller that owns the channels. Both
                // frame arguments carry the seek result's source frame.
                PcmDecoder normalized =
                        new StreamMediaDecoder(
                        new StreamMediaDecoder.Input() {
                    private boolean taken;
                    @Override public PcmDecoder nextLink() {
                        if (taken) return null;
                        taken = true;
                        return result.decoder();
                    }
                    @Override public void close() throws IOException { opened.close(); }
                }, targetRate, result.sourceFrame(), result.sourceFrame());
                synchronized (this) {
                    if (!cancelled) {
                        presentation = normalized;
                        return normalized;
                    }
                }
                normalized.close();
                throw new IOException("Late Ogg PCM presentation");
            }

            private PcmDecoder sequentialReplay(MediaTransport.ExpectedRepresentation expected)
                    throws IOException {
                // The lease and the link reader are each recorded only if the attempt is still
                // live; a stage created after cancellation is closed at once.
                JavaAudioResource.Lease lease = resource.sequentialLease(expected);
                synchronized (this) {
                    if (cancelled) {
                        lease.close();
                        throw new IOException("Ogg replay cancelled");
                    }
                    sequentialLease = lease;
                }
                OggLinks links = JavaCodecs.oggLinks(lease.stream());
                synchronized (this) {
                    if (cancelled) {
                        links.close();
                        throw new IOException("Ogg replay cancelled");
                    }
                    fallback = links;
                }
                PcmDecoder normalized =
                        new StreamMediaDecoder(
                        new StreamMediaDecoder.Input() {
                            @Override public PcmDecoder nextLink() throws IOException { return links.nextLink(); }
                            @Override public void close() throws IOException { links.close(); }
                        }, targetRate, 0, 0);
                synchronized (this) {
                    if (!cancelled) {
                        // Set only on success, so a cancelled replay does not switch the whole
                        // factory to sequential playback.
                        ignoredRange = expected;
                        presentation = normalized;
                        return normalized;
                    }
                }
                normalized.close();
                throw new IOException("Late Ogg replay presentation");
            }

            // Reads every Ogg link from a fresh channel starting at byte 0 of the snapshot, so the
            // presentation starts at frame 0 rather than the requested frame.
            private PcmDecoder replay() throws IOException {
                SeekableByteChannel channel = source.openChannel();
                OggLinks links = JavaCodecs.oggLinks(Channels.newInputStream(channel));
                synchronized (this) {
                    if (cancelled) {
                        links.close();
                        throw new IOException("Ogg replay cancelled");
                    }
                    channels.add(channel);
                    fallback = links;
                }
                PcmDecoder normalized =
                        new StreamMediaDecoder(
                        new StreamMediaDecoder.Input() {
                    @Override public PcmDecoder nextLink() throws IOException { return links.nextLink(); }
                    @Override public void close() throws IOException { links.close(); }
                }, targetRate, 0, 0);
                synchronized (this) {
                    if (!cancelled) {
                        presentation = normalized;
                        return normalized;
                    }
                }
                normalized.close();
                throw new IOException("Late Ogg replay presentation");
            }
            private void check() throws IOException {
                if (cancelled) throw new IOException("Ogg seek attempt cancelled");
            }
            // Idempotent. Everything is collected and the channel set cleared under the lock, then
            // closed outside it with failures ignored. The shared snapshot is left open for other
            // attempts; only a private, unpublished session is closed.
            @Override public void cancel() {
                List<SeekableByteChannel> active;
                JavaAudioResource.StableSession unfinished;
                OggSeekDecoder decoder;
                PcmDecoder output;
                OggLinks replay;
                JavaAudioResource.Lease sequential;
                synchronized (this) {
                    if (cancelled) return;
                    cancelled = true;
                    active = new ArrayList<>(channels);
                    channels.clear();
                    unfinished = shared ? null : source;
                    decoder = controller;
                    output = presentation;
                    replay = fallback;
                    sequential = sequentialLease;
                }
                for (SeekableByteChannel channel : active) try { channel.close(); } catch (IOException ignored) {}
                if (unfinished != null) try { unfinished.close(); } catch (IOException ignored) {}
                if (sequential != null) try { sequential.close(); } catch (IOException ignored) {}
                if (replay != null) try { replay.close(); } catch (IOException ignored) {}
                if (decoder != null) try { decoder.close(); } catch (IOException ignored) {}
                if (output != null) try { output.close(); } catch (IOException ignored) {}
            }
        };
    }
}
