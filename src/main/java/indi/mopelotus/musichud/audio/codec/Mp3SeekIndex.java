/*
 * Finds where an MP3's audio begins and indexes every layer III frame, so decoding can start at
 * any PCM frame. start skips an ID3v2 tag and reads a Xing/Info first frame for the frame count
 * and the LAME delay and padding. build then walks every header, recording each frame's byte
 * offset, the main-data bytes before it and its main_data_begin. plan turns a PCM frame into a
 * byte offset, a number of lead frames to decode and discard, and a number of PCM frames to drop,
 * all carried out by Mp3Decoder.
 */
package indi.mopelotus.musichud.audio.codec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** An MP3 stream's layer III frame offsets and its Xing/LAME delay and padding, for decoding from a PCM frame. */
public final class Mp3SeekIndex {
    /** The synthesis filterbank's delay, added to a LAME tag's encoder delay as players do. */
    private static final int DECODER_DELAY = 529;
    /**
     * MPEG-1 sample rates by header index; MPEG-2 and MPEG-2.5 use half and a quarter of them.
     */
    private static final int[] RATES = {44100, 48000, 32000};
    /**
     * Index 0 (free format) and index 15 are rejected by parse before these tables are read.
     */
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final Start start;
    /**
     * offsets holds each frame header's byte position from the stream start, counting any ID3v2
     * tag and Xing frame before it.
     */
    private final long[] offsets;
    /** Main-data bytes in the frames before each frame, and each frame's main_data_begin. */
    private final long[] dataStarts;
    private final int[] dataBegins;
    /**
     * The number of frames indexed; the arrays can be longer.
     */
    private final int count;

    /** From byteOffset, leadFrames frames fill the bit reservoir and are dropped, then drop PCM frames. */
    public record Plan(long frame, long byteOffset, int leadFrames, long drop) {
    }

    /** A layer III frame header. */
    record Frame(int version, int sampleRate, int channels, int length, int samples, int sideStart, int dataStart) {
        static Frame parse(int header) {
            int version = header >>> 19 & 3, bitrate = header >>> 12 & 15, rate = header >>> 10 & 3;
            // Accepts only an 11-bit sync with layer III. It rejects the reserved version,
            // free-format and invalid bitrates, and the reserved rate; null tells callers there is
            // no frame here.
            if (header >>> 21 != 0x7FF || version == 1 || (header >>> 17 & 3) != 1
                    || bitrate == 0 || bitrate == 15 || rate == 3) return null;
            boolean mpeg1 = version == 3;
            // Version 3 is MPEG-1, 2 is MPEG-2 (rate halved) and 0 is MPEG-2.5 (rate quartered);
            // rate index 0 gives 44100, 22050 or 11025 Hz.
            int hz = RATES[rate] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            // Channel mode 3 is mono; every other mode has two channels.
            int channels = (header >>> 6 & 3) == 3 ? 1 : 2;
            // Frame bytes come from bitrate and rate plus the padding bit; MPEG-1 at 128 kbps and
            // 44100 Hz gives 144000 × 128 / 44100 = 417 bytes, or 418 with padding.
            int length = (mpeg1 ? 144000 * MPEG1_KBPS[bitrate] : 72000 * MPEG2_KBPS[bitrate]) / hz
                    + (header >>> 9 & 1);
            // Side info follows the 4-byte header, or begins at byte 6 when the protection bit is
            // 0 and a 16-bit CRC comes first.
            int sideStart = (header >>> 16 & 1) == 0 ? 6 : 4;
            int sideInfo = mpeg1 ? channels == 1 ? 17 : 32 : channels == 1 ? 9 : 17;
            return new Frame(version, hz, channels, length, mpeg1 ? 1152 : 576, sideStart, sideStart + sideInfo);
        }
    }

    /** Past an ID3v2 tag and a Xing/Info frame: frames to skip for the LAME delay; audible is -1 if unknown. */
    record Start(Frame first, long dataStart, long skip, long audible) {
    }

    private Mp3SeekIndex(Start start, long[] offsets, long[] dataStarts, int[] dataBegins, int count) {
        this.start = start;
        this.offsets = offsets;
        this.dataStarts = dataStarts;
        this.dataBegins = dataBegins;
        this.count = count;
    }

    /** Reads what precedes the audio frames; in must support mark and is left at the first audio frame. */
    static Start start(InputStream in) throws IOException {
        // Counts the bytes before the first frame.
        long consumed = 0;
        in.mark(10);
        byte[] id3 = in.readNBytes(10);
        if (id3.length == 10 && id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3') {
            // The ID3v2 size is synchsafe, with seven bits per byte, and excludes the 10-byte
            // header; the footer flag adds 10 more.
            long size = (id3[6] & 0x7f) << 21 | (id3[7] & 0x7f) << 14 | (id3[8] & 0x7f) << 7 | id3[9] & 0x7f;
            size += (id3[5] & 0x10) != 0 ? 10 : 0;
            in.skipNBytes(size);
            consumed = 10 + size;
        } else {
            in.reset();
        }
        // 4096 bytes is more than any layer III frame, so reset can return to the first frame when
        // it holds no Xing/Info tag.
        in.mark(4096);
        byte[] frame = new byte[4096];
        // first is null when no valid header sits here; build then rejects the stream.
        Frame first = in.readNBytes(frame, 0, 4) == 4 ? Frame.parse(integer(frame, 0)) : null;
        if (first != null && in.readNBytes(frame, 4, first.length() - 4) == first.length() - 4) {
            // The tag follows the header and the side info, for example at byte 36 for MPEG-1
            // stereo.
            int tag = first.dataStart() - first.sideStart() + 4;
            if (tag + 8 <= first.length() && (ascii(frame, tag, "Xing") || ascii(frame, tag, "Info"))) {
                int flags = integer(frame, tag + 4), at = tag + 8;
                // Flag bits mark which fields are present (1 frame count, 2 byte count, 4 a
                // 100-byte table, 8 a quality value); at skips the present ones to reach the LAME
                // extension.
                long frames = (flags & 1) != 0 ? integer(frame, at) & 0xffffffffL : -1L;
                at += ((flags & 1) != 0 ? 4 : 0) + ((flags & 2) != 0 ? 4 : 0) + ((flags & 4) != 0 ? 100 : 0)
                        + ((flags & 8) != 0 ? 4 : 0);
                long delay = 0, padding = 0, skip = 0;
                if (at + 24 <= first.length() && (ascii(frame, at, "LAME") || ascii(frame, at, "Lav"))) {
                    // Delay and padding are two 12-bit values packed into three bytes at offset 21
                    // of the LAME extension.
                    delay = (frame[at + 21] & 0xff) << 4 | (frame[at + 22] & 0xff) >>> 4;
                    padding = (frame[at + 22] & 0x0f) << 8 | frame[at + 23] & 0xff;
                    // For example, an encoder delay of 576 gives 576 + 529 = 1105 samples to skip.
                    skip = delay + DECODER_DELAY;
                }
                // For example, 383 frames × 1152 − 576 delay − 1800 padding = 438840 audible
                // frames.
                long audible = frames < 0 ? -1L : Math.max(0, frames * first.samples() - delay - padding);
                // The Xing frame holds no audio, so dataStart lies past it and the stream is left
                // after it, not reset.
                return new Start(first, consumed + first.length(), skip, audible);
            }
        }
        // With no Xing/Info tag the stream is rewound so the first frame decodes as audio, with a
        // skip of 0 and an unknown length.
        in.reset();
        return new Start(first, consumed, 0, -1L);
    }

    /** Scans every frame header of in; fails on a stream it cannot index. */
    public static Mp3SeekIndex build(InputStream source, BooleanSupplier cancelled) throws IOException {
        // The buffer gives start the mark and reset it needs.
        InputStream in = new BufferedInputStream(source, 64 * 1024);
        Start start = start(in);
        Frame first = start.first();
        if (first == null) throw new IOException("Not an MP3 stream");
        long[] offsets = new long[1024], dataStarts = new long[1024];
        int[] dataBegins = new int[1024];
        byte[] frame = new byte[4096];
        long position = start.dataStart(), data = 0;
        int count = 0;
        while (true) {
            // Cancellation is checked every 256 frames.
            if (count % 256 == 0 && cancelled.getAsBoolean()) throw new InterruptedIOException("MP3 index cancelled");
            // The end, or an ID3v1, APE or Lyrics3 tag after the last frame.
            if (in.readNBytes(frame, 0, 4) < 4
                    || ascii(frame, 0, "TAG") || ascii(frame, 0, "APE") || ascii(frame, 0, "LYR")) {
                break;
            }
            Frame next = Frame.parse(integer(frame, 0));
            // Every frame must match the first in version, rate and channels; any other header in
            // the middle fails the whole index instead of resyncing.
            if (next == null || next.version() != first.version() || next.sampleRate() != first.sampleRate()
                    || next.channels() != first.channels()) {
                throw new IOException("MP3 stream cannot be indexed at byte " + position);
            }
            // A truncated last frame ends the index without being counted.
            if (in.readNBytes(frame, 4, next.length() - 4) < next.length() - 4) break;
            if (count == offsets.length) {
                offsets = Arrays.copyOf(offsets, count * 2);
                dataStarts = Arrays.copyOf(dataStarts, count * 2);
                dataBegins = Arrays.copyOf(dataBegins, count * 2);
            }
            int at = next.sideStart();
            offsets[count] = position;
            dataStarts[count] = data;
            // main_data_begin is the first 9 bits of MPEG-1 side info and the first 8 bits in
            // MPEG-2/2.5: how many bytes back into earlier frames' main data this frame's data
            // starts.
            dataBegins[count] = first.version() == 3
                    ? (frame[at] & 0xff) << 1 | (frame[at + 1] & 0xff) >>> 7 : frame[at] & 0xff;
            count++;
            position += next.length();
            // data grows by the frame's main-data bytes (length minus header, CRC and side info),
            // so dataStarts[i] − dataBegins[i] is where frame i's data begins in this running
            // count.
            data += next.length() - next.dataStart();
        }
        return new Mp3SeekIndex(start, offsets, dataStarts, dataBegins, count);
    }

    public long audibleFrames() {
        // Without a tag count, every indexed frame counts in full, with no delay or padding
        // removed.
        return start.audible() >= 0 ? start.audible() : (long) count * start.first().samples();
    }

    public Plan plan(long frame) {
        // The start skip is added and negative frames count as 0; for example, frame 10000 with a
        // skip of 1105 is sample 11105.
        long sample = Math.max(0, frame) + start.skip();
        // With no frames indexed, decoding starts at the audio start and everything up to the
        // sample is dropped.
        if (count == 0) return new Plan(frame, start.dataStart(), 0, sample);
        int samples = start.first().samples();
        // The MP3 frame holding that sample, capped at the last one; 11105 / 1152 gives frame 9.
        int target = (int) Math.min(sample / samples, count - 1);
        // The two frames before the target must decode whole to settle the filterbanks, so decoding
        // starts at the frame holding the earliest main data of those three (the bit reservoir).
        long begin = Long.MAX_VALUE;
        for (int frameAt = Math.max(0, target - 2); frameAt <= target; frameAt++) {
            begin = Math.min(begin, dataStarts[frameAt] - dataBegins[frameAt]);
        }
        // Steps further back until frame from's data starts at or before begin, so its own main
        // data covers the earliest reservoir byte needed.
        int from = Math.max(0, target - 2);
        while (from > 0 && dataStarts[from] > begin) from--;
        // Frames from up to target are discarded as lead frames, and drop is the offset inside
        // target; for example, 11105 − 9 × 1152 = 737.
        return new Plan(frame, offsets[from], target - from, sample - (long) target * samples);
    }

    private static int integer(byte[] bytes, int at) {
        // Reads a big-endian 32-bit value.
        return (bytes[at] & 0xff) << 24 | (bytes[at + 1] & 0xff) << 16 | (bytes[at + 2] & 0xff) << 8 | bytes[at + 3] & 0xff;
    }

    private static boolean ascii(byte[] bytes, int at, String text) {
        for (int index = 0; index < text.length(); index++) {
            // Each byte is compared with the char's value; callers keep at + text length inside
            // the array.
            if (bytes[at + index] != text.charAt(index)) return false;
        }
        return true;
    }
}
