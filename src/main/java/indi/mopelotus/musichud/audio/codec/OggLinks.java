/*
 * Walks a chained Ogg stream link by link over one OggPages reader and returns a VorbisDecoder for
 * each link that holds a Vorbis stream. A link starts with a run of beginning-of-stream pages; the
 * Vorbis one's serial picks the Link view the decoder reads. Each call first drains what the
 * previous decoder left unread, so links are taken strictly in order on the shared reader.
 */
package indi.mopelotus.musichud.audio.codec;

import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jorbis.Info;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/** The chained links of an Ogg stream, read in order: a decoder for each Vorbis link. */
public final class OggLinks implements Closeable {
    private final InputStream in;
    private final OggPages pages;
    private OggPages.Link current;

    OggLinks(InputStream in) {
        this.in = in;
        pages = new OggPages(in, 0);
    }

    /** The next Vorbis link's decoder, or null after the last; what is left of the previous link is skipped. */
    public PcmDecoder nextLink() throws IOException {
        if (current != null) while (current.next() != null) { }
        Page page;
        while ((page = pages.next()) != null) {
            if (page.bos() == 0) continue;
            // A link opens with the first pages of all its logical streams; the first Vorbis one is decoded.
            StreamState stream = new StreamState();
            Info info = null;
            int serial = 0;
            do {
                if (info == null && (info = VorbisDecoder.identify(stream, page)) != null) serial = page.serialno();
            } while ((page = pages.next()) != null && page.bos() != 0);
            // The first page after the run is pushed back, so the new Link, or the next search,
            // reads it again.
            if (page != null) pages.push();
            if (info != null) {
                current = pages.link(serial);
                VorbisDecoder.headers(info, stream, current);
                return new VorbisDecoder(info, stream, current, 0);
            }
        }
        return null;
    }

    @Override public void close() throws IOException { in.close(); }
}
