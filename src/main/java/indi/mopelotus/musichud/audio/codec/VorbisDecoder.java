/*
 * Turns the pages of one Vorbis link into 16-bit PCM and drops the frames before from. decode
 * pulls one packet, synthesizes it with jorbis and converts the output into pending. On the first
 * granule it fixes position, the stream frame of pending[head], and trim then skips ahead to from.
 * read hands out pending only after it is placed, or places it at from when the link ends without
 * a granule. identify and headers run beforehand to fill the Info the constructor takes.
 */
package indi.mopelotus.musichud.audio.codec;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.util.Arrays;

/**
 * One Vorbis link decoded from its pages. Granule positions place the frames in the stream: frames
 * before {@code from} are dropped, and the end-of-stream granule trims the last page.
 */
final class VorbisDecoder implements PcmDecoder {
    /**
     * Long.MIN_VALUE marks that no granule has placed the samples yet; read and trim do no
     * position arithmetic while it holds.
     */
    private static final long UNPLACED = Long.MIN_VALUE;
    private final Info info;
    private final StreamState stream;
    private final OggPages.Link pages;
    private final DspState dsp = new DspState();
    private final Block block;
    private final Packet packet = new Packet();
    /**
     * jorbis fills pcm[0] with one float array per channel, and index holds each channel's start
     * offset in it.
     */
    private final float[][][] pcm = new float[1][][];
    private final int[] index;
    private final long from;
    /**
     * Interleaved samples not yet read lie between head and tail; append grows the array as
     * needed.
     */
    private short[] pending = new short[8192];
    private int head, tail;
    /** The stream frame of pending[head], and of the first frame decoded, once a granule placed them. */
    private long position = UNPLACED, first = UNPLACED;

    VorbisDecoder(Info info, StreamState stream, OggPages.Link pages, long from) {
        this.info = info;
        this.stream = stream;
        this.pages = pages;
        this.from = from;
        index = new int[info.channels];
        // The Block is built on the DSP state, so synthesis_init must come first.
        dsp.synthesis_init(info);
        block = new Block(dsp);
    }

    /** Starts stream on a first page; its Vorbis identification, or null for another codec. */
    static Info identify(StreamState stream, Page bos) {
        stream.init(bos.serialno());
        Packet packet = new Packet();
        Info info = new Info();
        info.init();
        // Null when the page does not start the stream, yields no packet, or that packet is not a
        // Vorbis identification.
        return stream.pagein(bos) == 0 && stream.packetout(packet) == 1
                && info.synthesis_headerin(new Comment(), packet) >= 0 ? info : null;
    }

    /** Reads the comment and setup headers that follow the identification. */
    static void headers(Info info, StreamState stream, OggPages.Link pages) throws IOException {
        Packet packet = new Packet();
        Comment comment = new Comment();
        // Counts the comment and setup packets; a packetout of 0 means the next page is needed
        // first.
        for (int read = 0; read < 2; ) {
            int result = stream.packetout(packet);
            if (result == 0) {
                Page page = pages.next();
                if (page == null) throw new IOException("Truncated Vorbis headers");
                stream.pagein(page);
            } else if (result < 0 || info.synthesis_headerin(comment, packet) < 0) {
                throw new IOException("Bad Vorbis header");
            } else read++;
        }
    }

    @Override public int sampleRate() { return info.rate; }
    @Override public int channels() { return info.channels; }

    @Override public int read(short[] buffer, int offset, int length) throws IOException {
        // Samples are held back until placed, because trim needs their position before it can drop
        // frames.
        while (head == tail || position == UNPLACED) {
            if (decode()) continue;
            // No granule ever placed these frames: they are given as they are.
            if (position == UNPLACED) place(from);
            if (head == tail) return -1;
        }
        // Rounds down to whole frames: with 2 channels a length of 7 reads 6 samples, and a length
        // below the channel count reads 0.
        int n = Math.min(length / info.channels * info.channels, tail - head);
        System.arraycopy(pending, head, buffer, offset, n);
        head += n;
        // position counts frames, so the samples read are divided by the channel count.
        position += n / info.channels;
        return n;
    }

    /** The stream frame of the first frame decoded, decoding until a granule places it; UNPLACED if none does. */
    long first() throws IOException {
        // The packets decoded here stay in pending, so read still gives them afterwards.
        while (first == UNPLACED && decode()) { }
        return first;
    }

    /** Decodes one packet; false at the end of the link. */
    private boolean decode() throws IOException {
        int result;
        // A negative packetout, a gap, is skipped and the loop tries again; 0 feeds one more page,
        // and running out of pages ends the link.
        while ((result = stream.packetout(packet)) <= 0) {
            if (result == 0) {
                Page page = pages.next();
                if (page == null) return false;
                stream.pagein(page);
            }
        }
        // A packet that fails synthesis adds no samples, but its granule below still places the
        // buffer.
        if (block.synthesis(packet) == 0) dsp.synthesis_blockin(block);
        int n;
        // Drains everything the DSP has ready; synthesis_read marks those frames as consumed.
        while ((n = dsp.synthesis_pcmout(pcm, index)) > 0) {
            append(n);
            dsp.synthesis_read(n);
        }
        if (packet.granulepos != -1) {
            long end = packet.granulepos;
            if (position == UNPLACED) {
                // The granule is the stream frame just after the last buffered sample. Example:
                // granule 44100 with 1024 frames buffered places the first one at 43076.
                long frames = (tail - head) / info.channels;
                // A single page ending the stream is trimmed at its end, not at its start.
                place(packet.e_o_s != 0 ? Math.max(0, end - frames) : end - frames);
            }
            // Frames past the end granule are padding and are cut from the tail.
            if (packet.e_o_s != 0 && position + (tail - head) / info.channels > end) {
                tail = head + (int) Math.max(0, end - position) * info.channels;
            }
        }
        // Trimming after every placed packet keeps frames before from from building up in pending.
        if (position != UNPLACED) trim();
        return true;
    }

    private void append(int frames) {
        int channels = info.channels, samples = frames * channels;
        // Compacts the unread samples to index 0 before growing the array; growth at least doubles
        // it.
        if (head > 0) {
            System.arraycopy(pending, head, pending, 0, tail - head);
            tail -= head;
            head = 0;
        }
        if (tail + samples > pending.length) pending = Arrays.copyOf(pending, Math.max(tail + samples, pending.length * 2));
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                // Scales the float range -1..1 to 16-bit; the clamp holds values that go past full
                // scale.
                int value = (int) (pcm[0][c][index[c] + f] * 32767f);
                pending[tail++] = (short) Math.clamp(value, -32768, 32767);
            }
        }
    }

    private void place(long frame) {
        first = position = frame;
        trim();
    }

    private void trim() {
        // Drops up to from - position frames, capped at those buffered. Example: from 100000,
        // position 91000 and 4096 frames buffered give a drop of 4096 and position 95096. A
        // position already past from gives a negative drop, and nothing is dropped.
        long drop = Math.min(from - position, (tail - head) / info.channels);
        if (drop > 0) {
            head += (int) drop * info.channels;
            position += drop;
        }
    }

    /**
     * The channel under pages is not closed here; for decoders from seek, OggSeekDecoder closes
     * it.
     */
    @Override public void close() { }
}
