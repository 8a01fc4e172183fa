/*
 * Opens a single-link Ogg Vorbis resource and hands out decoders that start at a requested frame.
 * The constructor reads the first pages through a probe channel to get the Vorbis identification
 * and headers. It records where the audio pages begin and scans the tail for the last granule,
 * which becomes the frame count. A multiplexed, chained or non-Vorbis shape throws
 * UnsupportedSingleLinkException. seek bisects pages over the probe, then builds a VorbisDecoder
 * on a newly opened channel. Every channel goes into channels, so close also ends the decoders
 * seek returned.
 */
package indi.mopelotus.musichud.audio.codec;

import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jorbis.Info;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.util.ArrayList;
import java.util.List;

/** Seeks a single-link Ogg Vorbis file by bisecting its pages on granule positions. */
public final class OggSeekDecoder implements Closeable {
    /** The file is not one Vorbis link: chained, multiplexed or another codec. */
    public static final class UnsupportedSingleLinkException extends IOException {
        UnsupportedSingleLinkException(String message) { super(message); }
    }

    /**
     * Called once for the probe and once per decoder; each call must give an independent channel
     * on the same bytes.
     */
    public interface ChannelOpener {
        SeekableByteChannel open() throws IOException;
    }

    /** A decoder whose first frame is sourceFrame. */
    public record Result(PcmDecoder decoder, long sourceFrame) { }

    /** The largest Vorbis block: a page this far before the frame leaves room for the packets that only prime. */
    private static final long PREROLL = 8192;
    private final ChannelOpener opener;
    /**
     * Every channel opened, the probe included; the lock lets close copy the list while another
     * call adds to it.
     */
    private final List<SeekableByteChannel> channels = new ArrayList<>();
    private final SeekableByteChannel probe;
    /**
     * length is the byte size the caller gives; dataStart is the offset just past the header
     * pages; totalFrames is the last granule found.
     */
    private final long length, dataStart, totalFrames;
    private final int serial;
    private final Info info;

    public OggSeekDecoder(ChannelOpener opener, long length) throws IOException {
        this.opener = opener;
        this.length = length;
        // Opened through open() so that the close in the catch below also releases the probe when
        // construction fails.
        probe = open();
        try {
            OggPages pages = pages(probe, 0);
            Page bos = pages.next();
            StreamState stream = new StreamState();
            // Only a page flagged as beginning-of-stream is tried as a Vorbis identification;
            // anything else leaves info null.
            info = bos == null || bos.bos() == 0 ? null : VorbisDecoder.identify(stream, bos);
            if (info == null) throw new UnsupportedSingleLinkException("Not Ogg Vorbis");
            serial = bos.serialno();
            Page next = pages.next();
            // A second beginning-of-stream page means another logical stream is interleaved with
            // this one.
            if (next != null && next.bos() != 0) throw new UnsupportedSingleLinkException("Multiplexed Ogg");
            // The peeked page is handed back so the header read below starts from it.
            if (next != null) pages.push();
            VorbisDecoder.headers(info, stream, pages.link(serial));
            // Audio pages begin right after the last page the header read consumed.
            dataStart = pages.end;
            totalFrames = lastGranule();
        } catch (IOException | RuntimeException failure) {
            // No object is returned to the caller on failure, so the probe must be closed here.
            try { close(); } catch (IOException e) { failure.addSuppressed(e); }
            throw failure;
        }
    }

    public long totalFrames() { return totalFrames; }

    /** The granule of the file's last page; a page of another stream there means a chain. */
    private long lastGranule() throws IOException {
        // Reads a window at the tail, doubling it until a granule shows up. Example: with length
        // 1,000,000 the first window starts at 934,464, the next at 868,928, and so on down to
        // dataStart.
        for (long span = 65536; ; span *= 2) {
            long start = Math.max(dataStart, length - span), granule = -1;
            OggPages pages = pages(probe, start);
            for (Page page = pages.next(); page != null; page = pages.next()) {
                // Any page of another serial number, or a second beginning-of-stream page, near
                // the end means more than one link.
                if (page.serialno() != serial || page.bos() != 0) throw new UnsupportedSingleLinkException("Chained Ogg");
                if (page.granulepos() != -1) granule = page.granulepos();
            }
            // Stops once a granule is seen or the window already covers all audio; a file with no
            // granule at all gives 0.
            if (granule != -1 || start == dataStart) return Math.max(0, granule);
        }
    }

    public Result seek(long frame) throws IOException {
        // Finds the last page whose granule is at most goal; decoding starts on the page after it.
        long goal = frame - PREROLL, start = dataStart, low = dataStart, high = length;
        while (goal >= 0 && low < high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows.
            long middle = (low + high) >>> 1;
            OggPages pages = pages(probe, middle);
            Page page = pages.next();
            while (page != null && pages.offset < high && page.granulepos() == -1) page = pages.next();
            // A granule page at or past high falls outside the range, so the range shrinks to the
            // lower half; otherwise the page is early enough and low moves past it, which always
            // makes progress.
            if (page == null || pages.offset >= high || page.granulepos() > goal) high = middle;
            else start = low = pages.end;
        }
        // start is the end of the last early-enough page, or dataStart when none was found.
        VorbisDecoder decoder = decoder(start, frame);
        // A packet spanning several pages can leave the first decoded frame past the request.
        if (start != dataStart && decoder.first() > frame) decoder = decoder(dataStart, frame);
        // sourceFrame is the request itself because the decoder drops every frame before it.
        return new Result(decoder, frame);
    }

    private VorbisDecoder decoder(long start, long frame) throws IOException {
        StreamState stream = new StreamState();
        stream.init(serial);
        // Each decoder gets its own StreamState and channel, so decoders from different seeks
        // share no read position or Ogg state.
        return new VorbisDecoder(info, stream, pages(open(), start).link(serial), frame);
    }

    private SeekableByteChannel open() throws IOException {
        SeekableByteChannel channel = opener.open();
        synchronized (channels) { channels.add(channel); }
        return channel;
    }

    /**
     * start is passed on so that the offsets OggPages reports are absolute file offsets,
     * comparable with low and high.
     */
    private static OggPages pages(SeekableByteChannel channel, long start) throws IOException {
        channel.position(start);
        return new OggPages(Channels.newInputStream(channel), start);
    }

    /** Closes every channel this decoder opened. */
    @Override public void close() throws IOException {
        List<SeekableByteChannel> opened;
        // The copy lets the channels be closed outside the lock; they stay in the list afterwards.
        synchronized (channels) { opened = new ArrayList<>(channels); }
        IOException failure = null;
        // Every channel is tried even after a failure; only the last failure is thrown.
        for (SeekableByteChannel channel : opened) try { channel.close(); } catch (IOException e) { failure = e; }
        if (failure != null) throw failure;
    }
}
