/*
 * Splits a byte stream into Ogg pages with JOgg's SyncState, tracking each page's byte offsets,
 * and lets the last page be pushed back so the next read returns it again. A Link reads the same
 * pages as one logical stream: it skips other serials, ends at its end-of-stream page, and on a
 * beginning-of-stream page pushes it back and ends, leaving that page for the next link.
 */
package indi.mopelotus.musichud.audio.codec;

import com.jcraft.jogg.Page;
import com.jcraft.jogg.SyncState;

import java.io.IOException;
import java.io.InputStream;

/** Ogg pages read in order from a stream, with each page's byte offset. A page is valid until the next read. */
final class OggPages {
    private static final int CHUNK = 8192;
    private final InputStream in;
    private final SyncState sync = new SyncState();
    private final Page page = new Page();
    private boolean pushed;
    /** The byte offsets of the page last given and of the byte after it. */
    long offset, end;

    OggPages(InputStream in, long start) {
        this.in = in;
        end = start;
    }

    /** The next page, or null at the end of the stream. */
    Page next() throws IOException {
        // A pushed page is returned again without moving offset or end.
        if (pushed) {
            pushed = false;
            return page;
        }
        while (true) {
            int n = sync.pageseek(page);
            if (n > 0) {
                offset = end;
                end += n;
                return page;
            }
            // A negative result counts bytes skipped while searching for a page; -12 moves end
            // forward 12 so the offsets stay true.
            if (n < 0) end -= n;
            else {
                // 0 means more data is needed: up to 8192 bytes are read into SyncState's buffer,
                // and the end of the stream gives null.
                int at = sync.buffer(CHUNK);
                int read = in.read(sync.data, at, CHUNK);
                if (read < 0) return null;
                sync.wrote(read);
            }
        }
    }

    /** Gives the page last given once more. */
    void push() { pushed = true; }

    Link link(int serial) { return new Link(serial); }

    /** The pages of one logical stream, up to its end-of-stream page or the next link's first page. */
    final class Link {
        private final int serial;
        private boolean done;

        private Link(int serial) { this.serial = serial; }

        Page next() throws IOException {
            while (!done) {
                Page next = OggPages.this.next();
                if (next == null) done = true;
                else if (next.bos() != 0) {
                    push();
                    done = true;
                } else if (next.serialno() == serial) {
                    done = next.eos() != 0;
                    return next;
                }
            }
            return null;
        }
    }
}
