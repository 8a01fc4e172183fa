/*
 * Builds PcmDecoder instances that return interleaved 16-bit samples: JLayer for MP3, and OggLinks
 * for chained Ogg streams. mp3 decodes from the stream's start and uses Mp3SeekIndex.start only to
 * pass the tags and learn the LAME delay and the audible length. mp3Indexed expects a stream
 * already placed at a Plan's byte offset. Mp3Decoder decodes one MP3 frame at a time, discards the
 * Plan's lead frames whole and the first drop PCM frames, and stops at the audible frame count so
 * end padding is never returned.
 */
package indi.mopelotus.musichud.audio.codec;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Decoders on the Java codec libraries. */
public final class JavaCodecs {
    private JavaCodecs() {
    }

    /** The Ogg Vorbis links of in, read in order; closing them closes in. */
    public static OggLinks oggLinks(InputStream in) { return new OggLinks(in); }

    /** An MP3 decoder (JLayer) from the start of in, without the delay and padding its LAME tag gives. */
    public static PcmDecoder mp3(InputStream in) throws IOException {
        InputStream buffered = new BufferedInputStream(in);
        Mp3SeekIndex.Start start = Mp3SeekIndex.start(buffered);
        // Starting at frame 0 there are no lead frames. drop is the tag's delay plus the decoder
        // delay, and remaining is the audible length, or -1 when no tag gave one, meaning decode
        // to the end.
        return new Mp3Decoder(buffered, 0, start.skip(), start.audible(), 0);
    }

    /** An MP3 decoder from in positioned at the plan's byte offset, starting at the plan's frame. */
    public static PcmDecoder mp3Indexed(InputStream in, Mp3SeekIndex index, Mp3SeekIndex.Plan plan)
            throws IOException {
        // remaining is what stays audible from the plan's frame on; for example, 441000 audible
        // frames with a plan at frame 100000 leave 341000. A plan past the end gives 0, so read
        // returns -1 at once.
        return new Mp3Decoder(in, plan.leadFrames(), plan.drop(),
                Math.max(0, index.audibleFrames() - plan.frame()), plan.frame());
    }

    private static final class Mp3Decoder implements PcmDecoder {
        private final Bitstream bitstream;
        private final Decoder decoder = new Decoder();
        /**
         * The PCM frame that the first returned sample belongs to.
         */
        private final long startFrame;
        private int leadFrames;
        private long drop;
        /** PCM frames still to give, or -1 for all there are. */
        private long remaining;
        /**
         * These come from the latest decoded frame and are valid from construction on, because the
         * constructor decodes one frame.
         */
        private int sampleRate, channels;
        /**
         * pending[pendingAt, pendingEnd) holds the current frame's interleaved samples not yet
         * returned.
         */
        private short[] pending;
        private int pendingAt, pendingEnd;

        Mp3Decoder(InputStream in, int leadFrames, long drop, long remaining, long startFrame) throws IOException {
            this.bitstream = new Bitstream(in);
            this.leadFrames = leadFrames;
            this.drop = drop;
            this.remaining = remaining;
            this.startFrame = startFrame;
            // The first frame gives the rate and channels.
            if (!decodeFrame()) throw new IOException("No MP3 frames");
        }

        /**
         * Decodes the next MP3 frame and returns false only at the end of the stream.
         */
        private boolean decodeFrame() throws IOException {
            try {
                Header header = bitstream.readFrame();
                if (header == null) return false;
                SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                bitstream.closeFrame();
                sampleRate = output.getSampleFrequency();
                channels = output.getChannelCount();
                // Cleared first, so a lead frame leaves nothing pending and read moves on to the
                // next frame.
                pendingAt = pendingEnd = 0;
                // Lead frames are decoded in full, which fills the bit reservoir and settles the
                // filterbanks, and their output is thrown away.
                if (leadFrames > 0) {
                    leadFrames--;
                    return true;
                }
                // The decoder reuses this buffer for the next frame, which is decoded only once it is read.
                pending = output.getBuffer();
                pendingEnd = output.getBufferLength();
                // drop counts PCM frames and can span several MP3 frames. For example, with 1105
                // to drop and a stereo buffer of 2304 samples (1152 frames), 1105 frames go,
                // pendingAt becomes 2210, 47 frames remain to return, and drop reaches 0.
                int dropped = (int) Math.min(drop, pendingEnd / channels);
                drop -= dropped;
                pendingAt = dropped * channels;
                return true;
            } catch (JavaLayerException | RuntimeException failure) {
                throw new IOException("MP3 decoding failed", failure);
            }
        }

        @Override public int sampleRate() { return sampleRate; }

        @Override public int channels() { return channels; }

        @Override public long startFrame() { return startFrame; }

        @Override
        public int read(short[] buffer, int offset, int length) throws IOException {
            // When remaining reaches 0 the stream ends even if frames are left, which cuts off the
            // encoder padding; a remaining of -1 never counts down.
            if (remaining == 0) return -1;
            // This loops because a decoded frame can leave nothing pending, as with a lead frame
            // or one dropped entirely.
            while (pendingAt >= pendingEnd) {
                if (!decodeFrame()) return -1;
            }
            // Only whole PCM frames are copied: length is rounded down to a multiple of channels
            // (4097 becomes 4096 in stereo), then capped by what is pending and by remaining.
            int count = Math.min(length - length % channels, pendingEnd - pendingAt);
            if (remaining > 0) count = (int) Math.min(count, remaining * channels);
            System.arraycopy(pending, pendingAt, buffer, offset, count);
            pendingAt += count;
            if (remaining > 0) remaining -= count / channels;
            return count;
        }

        @Override
        public void close() throws IOException {
            try {
                bitstream.close();
            } catch (JavaLayerException failure) {
                throw new IOException(failure);
            }
        }
    }
}
