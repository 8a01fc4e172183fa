/*
 * Builds PCM decoders for one HLS playlist. The manifest bytes passed to the constructor answer
 * the first unranged request for the playlist URI. Every other fetch goes through a transport
 * fetcher that adds the per-URI headers from the header scope. prime() opens one decoder eagerly,
 * records its track and parks its attempt, so that the next attempt() hands that same attempt out.
 * Later attempts build a fresh input and are rejected if their track differs from the primed one.
 * Any attempt can be cancelled, which closes whatever input or decoder it has opened so far.
 */
package indi.mopelotus.musichud.client.audio.decoder;

import indi.mopelotus.musichud.audio.codec.PacketSource;
import indi.mopelotus.musichud.audio.codec.PcmDecoder;
import indi.mopelotus.musichud.audio.container.input.HlsPlaybackInput;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.HlsPacketSource;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.MediaHeaderScope;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.PacketMediaDecoder;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.PresentedDecoder;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.TransportHlsFetcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

final class HlsPlaybackFactory implements PresentedDecoder.Factory {
    private final URI uri;
    private final boolean publicOnly;
    private final HlsPlaybackInput.Fetcher fetcher;
    /**
     * Holds at most the one attempt opened by prime(). getAndSet in attempt() hands it out only
     * once.
     */
    private final AtomicReference<PresentedDecoder.Attempt> primed = new AtomicReference<>();
    /**
     * Null until prime() succeeds. While it is null, fresh attempts skip the track comparison.
     */
    private PacketSource.Track track;

    HlsPlaybackFactory(
            URI uri, boolean publicOnly, MediaHeaderScope headers, byte[] manifest
    ) throws IOException {
        this.uri = uri;
        this.publicOnly = publicOnly;
        TransportHlsFetcher transport =
                new TransportHlsFetcher(
                        PcmAudioInput.sharedTransport(), headers::forUri);
        // The clone keeps later edits to the caller's array out of playback. The reference makes
        // the bytes single-use: the first matching request swaps in null, so any reload of the
        // playlist goes to the network.
        AtomicReference<byte[]> initial = new AtomicReference<>(manifest.clone());
        this.fetcher = (target, range, manifestPolicy) -> {
            // Only an exact match of the playlist URI with no byte range takes the supplied bytes.
            // A segment URI or a ranged request falls through to the transport.
            byte[] supplied = target.equals(uri) && range == null
                    ? initial.getAndSet(null) : null;
            if (supplied == null) return transport.request(target, range, manifestPolicy);
            return new HlsPlaybackInput.Request() {
                // Guarded by this request's monitor. A close() that runs before open() makes
                // open() fail instead of serving the bytes.
                private boolean cancelled;

                @Override public synchronized HlsPlaybackInput.Resource open() throws IOException {
                    if (cancelled) throw new IOException("HLS manifest cancelled");
                    return new HlsPlaybackInput.Resource() {
                        private final InputStream body = new ByteArrayInputStream(supplied);
                        // No network hop happened, so the playlist URI itself is reported as the
                        // final URI.
                        @Override public URI finalUri() { return uri; }
                        @Override public InputStream body() { return body; }
                        @Override public void close() throws IOException { body.close(); }
                    };
                }

                @Override public synchronized void close() { cancelled = true; }
            };
        };
    }

    /**
     * Opens a decoder now, so its track becomes the reference that all later fresh attempts must
     * match. The attempt is kept for the next attempt() call rather than reopened.
     */
    PacketMediaDecoder prime() throws IOException {
        PresentedDecoder.Attempt attempt = freshAttempt();
        try {
            PacketMediaDecoder decoder = (PacketMediaDecoder) attempt.open();
            track = decoder.track();
            primed.set(attempt);
            return decoder;
        } catch (Throwable failure) {
            attempt.cancel();
            throw failure;
        }
    }

    @Override public PresentedDecoder.Attempt attempt() {
        PresentedDecoder.Attempt attempt = primed.getAndSet(null);
        // The primed attempt is used first. After it is taken, every call builds a new one.
        return attempt == null ? freshAttempt() : attempt;
    }

    private PresentedDecoder.Attempt freshAttempt() {
        return new PresentedDecoder.Attempt() {
            private HlsPlaybackInput input;
            private PacketMediaDecoder decoder;
            private boolean cancelled;

            // Opening is lazy and idempotent. Once it succeeds, repeated calls return the same
            // decoder.
            @Override public PcmDecoder open() throws IOException {
                synchronized (this) {
                    if (cancelled) throw new IOException("HLS replay cancelled");
                    if (decoder != null) return decoder;
                    input = new HlsPlaybackInput(uri, publicOnly, null, fetcher);
                }
                // Building the source and decoder runs outside the lock, so cancel() can still
                // take the lock and close the input while this slow step is in progress.
                HlsPacketSource source = new HlsPacketSource(input);
                if (track != null && !track.equals(source.track())) {
                    source.close();
                    throw new IOException("HLS replay editing changed");
                }
                PacketMediaDecoder opened = new PacketMediaDecoder(source);
                // Re-checks cancellation after the build. If cancel() ran in the meantime, the new
                // decoder is closed here rather than left open.
                synchronized (this) {
                    if (!cancelled) {
                        return decoder = opened;
                    }
                }
                opened.close();
                throw new IOException("Late HLS replay");
            }

            @Override public void cancel() {
                HlsPlaybackInput playbackInput;
                PacketMediaDecoder openedDecoder;
                // Reads the state under the lock, then closes outside it. A second cancel()
                // returns at once.
                synchronized (this) {
                    if (cancelled) return;
                    cancelled = true;
                    playbackInput = input;
                    openedDecoder = decoder;
                }
                if (playbackInput != null) playbackInput.close();
                if (openedDecoder != null) {
                    try {
                        openedDecoder.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        };
    }
}
