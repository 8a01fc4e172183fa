package indi.mopelotus.musichud.client.audio.decoder;

import indi.mopelotus.musichud.audio.codec.JavaCodecs;
import indi.mopelotus.musichud.audio.codec.PcmDecoder;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.PresentedDecoder;
import indi.mopelotus.musichud.client.audio.decoder.transport.HttpMediaTransport;
import indi.mopelotus.musichud.client.audio.decoder.transport.MediaTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Map;

/** Opens audio sources for the player. */
public final class PcmAudioInput {
    private static final MediaTransport TRANSPORT = new HttpMediaTransport();

    private PcmAudioInput() {
    }

    /** The one transport every audio source shares. */
    public static MediaTransport sharedTransport() {
        return TRANSPORT;
    }

    /**
     * Opens a local path, file:, http(s): or icy: source as a seekable decoder; public sources may
     * only use HTTP. targetRate is the rate the player mixes at.
     */
    public static PresentedDecoder open(String source, Map<String, String> headers, boolean publicOnly,
            int targetRate) throws IOException {
        JavaAudioResource resource = new JavaAudioResource(source, headers, publicOnly, false);
        try {
            // Each format's branch may read on from the probe's stream.
            try (JavaAudioResource.Lease probe = resource.lease()) {
                byte[] head = probe.stream().readNBytes(4);
                if (isMp3(head)) {
                    return new PresentedDecoder(new Mp3PlaybackFactory(resource,
                            sequential(resource, JavaCodecs::mp3)), resource::close);
                }
            }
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

    /** An ID3v2 tag or an MPEG audio layer III frame header. */
    private static boolean isMp3(byte[] head) {
        return head.length >= 3 && head[0] == 'I' && head[1] == 'D' && head[2] == '3'
                || head.length >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xe6) == 0xe2;
    }

    /** Makes a decoder from a stream at the start of the source. */
    @FunctionalInterface
    interface Codec {
        PcmDecoder open(InputStream in) throws IOException;
    }

    /** A factory whose attempts decode a new lease of the resource from the start. */
    static PresentedDecoder.Factory sequential(JavaAudioResource resource, Codec codec) {
        return () -> new PresentedDecoder.Attempt() {
            private boolean cancelled;
            private JavaAudioResource.Lease lease;
            private PcmDecoder decoder;

            @Override
            public PcmDecoder open() throws IOException {
                JavaAudioResource.Lease opened = resource.lease();
                PcmDecoder started;
                try {
                    synchronized (this) {
                        if (cancelled) throw new InterruptedIOException("Audio attempt cancelled");
                        lease = opened;
                    }
                    started = codec.open(opened.stream());
                } catch (IOException | RuntimeException failure) {
                    opened.close();
                    throw failure;
                }
                synchronized (this) {
                    if (!cancelled) return decoder = started;
                }
                started.close();
                throw new InterruptedIOException("Audio attempt cancelled");
            }

            @Override
            public void cancel() {
                JavaAudioResource.Lease openedLease;
                PcmDecoder openedDecoder;
                synchronized (this) {
                    if (cancelled) return;
                    cancelled = true;
                    openedLease = lease;
                    openedDecoder = decoder;
                }
                try {
                    if (openedDecoder != null) openedDecoder.close();
                    if (openedLease != null) openedLease.close();
                } catch (IOException ignored) {
                }
            }
        };
    }
}
