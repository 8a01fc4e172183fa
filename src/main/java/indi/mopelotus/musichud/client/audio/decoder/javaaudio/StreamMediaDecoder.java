/*
 * Joins the PCM links an input hands out into one stream at a fixed rate and channel count. read()
 * asks produce() for frames of the current link. produce() resamples by linear interpolation, with
 * fill() buffering the link's frames and sample() mapping their channels onto the stream's. When a
 * link yields nothing the next is opened and every per-link counter restarts, so each link is
 * resampled from its own first frame. Once the input has no more links read() returns -1.
 */
package indi.mopelotus.musichud.client.audio.decoder.javaaudio;

import indi.mopelotus.musichud.audio.codec.PcmDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

/**
 * One PCM stream at targetRate over the links an input gives in turn, with the first link's channel
 * count. The input begins at presentFrame (every caller passes it as startFrame too).
 */
public final class StreamMediaDecoder implements PcmDecoder {
    /** The links to join, in order. */
    public interface Input extends Closeable {
        /** The next link, or null after the last. */
        PcmDecoder nextLink() throws IOException;
    }

    private final Input input;
    private final int rate, channels;
    private final long presentFrame;
    private PcmDecoder link;
    /**
     * raw takes the link's interleaved samples as read; frames holds them after channel mapping.
     */
    private short[] raw = new short[0], frames = new short[0];
    /** count frames are buffered, mapped to this stream's channels; the first is the link's frame base. */
    private int count;
    /**
     * produced counts output frames made from the current link.
     */
    private long base, produced;

    public StreamMediaDecoder(Input input, int targetRate, long startFrame, long presentFrame) throws IOException {
        this.input = input;
        rate = targetRate;
        this.presentFrame = presentFrame;
        try {
            link = input.nextLink();
            if (link == null) throw new IOException("No audio link");
        } catch (IOException failure) {
            // A close failure is kept as suppressed so the open failure stays the one thrown.
            try { input.close(); } catch (IOException e) { failure.addSuppressed(e); }
            throw failure;
        }
        // Later links with other channel counts are mapped to this count by sample().
        channels = link.channels();
    }

    @Override public int sampleRate() { return rate; }
    @Override public int channels() { return channels; }
    @Override public long startFrame() { return presentFrame; }

    @Override public int read(short[] buffer, int offset, int length) throws IOException {
        while (link != null) {
            int n = produce(buffer, offset, length / channels);
            // n is 0 only at a link's end, except when length is under one frame, which returns 0
            // without switching links.
            if (n > 0 || length < channels) return n * channels;
            link.close();
            link = input.nextLink();
            count = 0;
            base = produced = 0;
        }
        return -1;
    }

    /** Up to max frames of the current link at the target rate, linearly interpolated; 0 at its end. */
    private int produce(short[] out, int offset, int max) throws IOException {
        int source = link.sampleRate(), n = 0;
        for (; n < max; n++, produced++) {
            // Output frame produced maps to source position produced * source / rate: from 44100
            // to 48000, frame 10 gives index 9 and fraction 9000, so the sample is frame 9 plus
            // 0.1875 of the step to frame 10.
            long at = produced * source, index = at / rate;
            int fraction = (int) (at % rate);
            // Interpolating needs the following frame too.
            if (!fill(index, fraction > 0 ? index + 1 : index)) {
                // At the link's end the last buffered frame is used alone; past it the link is
                // finished.
                if (index >= base + count) break;
                fraction = 0;
            }
            int from = (int) (index - base) * channels, to = offset + n * channels;
            for (int c = 0; c < channels; c++) {
                int sample = frames[from + c];
                if (fraction > 0) sample += (int) ((long) (frames[from + channels + c] - sample) * fraction / rate);
                out[to + c] = (short) sample;
            }
        }
        return n;
    }

    /** Buffers the link's frames up to need, dropping those before keep; false if the link ends first. */
    private boolean fill(long keep, long need) throws IOException {
        while (need >= base + count) {
            // Frames before keep are never needed again, since source positions only grow.
            int gone = (int) Math.min(count, keep - base), linkChannels = link.channels();
            System.arraycopy(frames, gone * channels, frames, 0, (count - gone) * channels);
            count -= gone;
            base += gone;
            // Reads up to 1024 link frames at a time.
            if (raw.length < 1024 * linkChannels) raw = new short[1024 * linkChannels];
            int read = link.read(raw, 0, raw.length);
            if (read < 0) return false;
            int got = read / linkChannels;
            // frames only grows, keeping room for the kept frames plus the new ones.
            if (frames.length < (count + got) * channels) frames = Arrays.copyOf(frames, (count + got) * channels);
            for (int f = 0; f < got; f++) {
                for (int c = 0; c < channels; c++) frames[(count + f) * channels + c] = sample(f * linkChannels, linkChannels, c);
            }
            count += got;
        }
        return true;
    }

    /** Channel c of the raw frame at at: mono takes the mean, more channels repeat the link's last. */
    private short sample(int at, int linkChannels, int c) {
        if (linkChannels == channels) return raw[at + c];
        // A stereo link in a mono stream gives the mean of both channels; a mono link in a stereo
        // stream repeats its one channel; a six-channel link in a stereo stream keeps its first
        // two.
        if (channels > 1) return raw[at + Math.min(c, linkChannels - 1)];
        int sum = 0;
        for (int k = 0; k < linkChannels; k++) sum += raw[at + k];
        return (short) (sum / linkChannels);
    }

    @Override public void close() throws IOException {
        PcmDecoder current = link;
        // Nulled first, so read() after close returns -1; finally closes the input even when the
        // link's close fails.
        link = null;
        try {
            if (current != null) current.close();
        } finally {
            input.close();
        }
    }
}
