/*
 * Picks a decoder factory by sniffing the first four bytes of a source: an HLS playlist, MP3 (ID3
 * tag or frame sync), or Ogg. One JavaAudioResource backs the whole playback. A probe lease is
 * read for the sniff, and for HLS and Ogg for more bytes, then closed; each returned
 * PresentedDecoder closes the resource itself. Any failure, an unknown format included, closes the
 * resource before rethrowing. sequential builds factories whose attempts each take a fresh lease,
 * decode from the start and can be cancelled.
 */
package indi.mopelotus.musichud.client.audio.decoder;

import indi.mopelotus.musichud.audio.codec.JavaCodecs;
import indi.mopelotus.musichud.audio.codec.OggLinks;
import indi.mopelotus.musichud.audio.codec.PcmDecoder;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.MediaHeaderScope;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.PresentedDecoder;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.StreamMediaDecoder;
import indi.mopelotus.musichud.client.audio.decoder.transport.HttpMediaTransport;
import indi.mopelotus.musichud.client.audio.decoder.transport.MediaTransport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;

/** Opens audio sources for the player. */
public final class PcmAudioInput {
    /**
     * One HTTP transport serves every source and is handed out by sharedTransport.
     */
    private static final MediaTransport TRANSPORT = new HttpMediaTransport();

    private PcmAudioInput() {
    }

    /** The one transport every audio source shares. */
    public static MediaTransport sharedTransport() {
        return TRANSPORT;
    }

    /**
     * Opens a local path, file:, http(s): or icy: source as a seekable decoder at the source's own
     * rate; public sources may only use HTTP.
     */
    public static PresentedDecoder open(String source, Map<String, String> headers, boolean publicOnly)
            throws IOException {
        JavaAudioResource resource = new JavaAudioResource(source, headers, publicOnly, false);
        try {
            // Each format's branch may read on from the probe's stream.
            try (JavaAudioResource.Lease probe = resource.lease()) {
                // A source shorter than four bytes gives a shorter array, which matches no format
                // here except possibly MP3.
                byte[] head = probe.stream().readNBytes(4);
                if (isHls(head)) {
                    // The playlist bytes read here are replayed to the HLS input.
                    URI playlist = probe.finalUri();
                    // The SequenceInputStream puts the four sniffed bytes back in front, so the
                    // manifest is whole; it is capped at 4 MiB.
                    byte[] manifest = new SequenceInputStream(new ByteArrayInputStream(head), probe.stream()).readNBytes(4 << 20);
                    HlsPlaybackFactory hls = new HlsPlaybackFactory(playlist, publicOnly, new MediaHeaderScope(playlist, headers), manifest);
                    hls.prime();
                    return new PresentedDecoder(hls, resource::close);
                }
                if (isMp3(head)) {
                    return new PresentedDecoder(new Mp3PlaybackFactory(resource,
                            sequential(resource, JavaCodecs::mp3)), resource::close);
                }
                if (Arrays.equals(head, new byte[] {'O', 'g', 'g', 'S'})) {
                    // The factory seeks a single link in its own frames, so the stream keeps the
                    // first link's rate and later links are converted to it.
                    int rate;
                    // The links are opened only to learn the first link's rate, then closed
                    // together with the probe.
                    try (OggLinks links = JavaCodecs.oggLinks(new SequenceInputStream(
                            new ByteArrayInputStream(head), probe.stream()))) {
                        PcmDecoder first = links.nextLink();
                        if (first == null) throw new IOException("No Vorbis stream: " + source);
                        rate = first.sampleRate();
                    }
                    return new PresentedDecoder(new OggPlaybackFactory(resource, sequential(resource, in -> {
                        OggLinks links = JavaCodecs.oggLinks(in);
                        return new StreamMediaDecoder(new StreamMediaDecoder.Input() {
                            @Override public PcmDecoder nextLink() throws IOException { return links.nextLink(); }
                            @Override public void close() throws IOException { links.close(); }
                        }, rate, 0, 0);
                    }), rate), resource::close);
                }
            }
            // Reached only when no format matched; the probe lease is already closed by then.
            throw new IOException("Unsupported audio format: " + source);
        } catch (IOException | RuntimeException failure) {
            try {
                resource.close();
            } catch (IOException closing) {
                failure.addSuppressed(closing);
            }
            throw failure;
        }
    }

    /** The "#EXTM3U" that opens an HLS playlist. */
    private static boolean isHls(byte[] head) {
        // Only four bytes are compared, so any text starting with #EXT goes to the HLS path, where
        // the parser requires the full #EXTM3U.
        return Arrays.equals(head, "#EXT".getBytes());
    }

    /** An ID3v2 tag or an MPEG audio layer III frame header. */
    private static boolean isMp3(byte[] head) {
        // The frame test needs 0xFF, then a second byte with the top three sync bits set and layer
        // bits 01. Example: 0xFF 0xFB gives 0xFB & 0xE6 = 0xE2.
        return head.length >= 3 && head[0] == 'I' && head[1] == 'D' && head[2] == '3'
                || head.length >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xe6) == 0xe2;
    }

    /** Makes a decoder from a stream at the start of the source. */
    interface Codec {
        PcmDecoder open(InputStream in) throws IOException;
    }

    /** A factory whose attempts decode a new lease of the resource from the start. */
    static PresentedDecoder.Factory sequential(JavaAudioResource resource, Codec codec) {
        return () -> new PresentedDecoder.Attempt() {
            private boolean cancelled;
            private JavaAudioResource.Lease lease;

            // Closing the lease ends whatever decoder reads from it; a failed open is cancelled too.
            @Override
            public PcmDecoder open() throws IOException {
                // cancel may run before lease is set; checking cancelled after storing it closes a
                // lease taken too late.
                JavaAudioResource.Lease opened = resource.lease();
                synchronized (this) {
                    lease = opened;
                    if (cancelled) opened.close();
                }
                return codec.open(opened.stream());
            }

            @Override
            public synchronized void cancel() {
                cancelled = true;
                try {
                    if (lease != null) lease.close();
                } catch (IOException ignored) {
                }
            }
        };
    }
}
