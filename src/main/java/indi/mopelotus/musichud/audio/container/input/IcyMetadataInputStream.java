/*
 * Removes interleaved ICY metadata from a stream's audio bytes. untilMetadata counts the audio
 * bytes left before the next metadata block, and each read is capped to it so it never crosses
 * into metadata. At zero the block is consumed first: a length byte times 16, then text from which
 * StreamTitle is taken.
 */
package indi.mopelotus.musichud.audio.container.input;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** Strips the ICY metadata block after every metaInt bytes and hands each StreamTitle to the listener if any. */
public final class IcyMetadataInputStream extends InputStream {
    private final InputStream in;
    private final int metaInt;
    private final Consumer<String> listener;
    private int untilMetadata;

    public IcyMetadataInputStream(InputStream in, int metaInt, Consumer<String> listener) {
        this.in = in;
        this.metaInt = metaInt;
        this.listener = listener;
        this.untilMetadata = metaInt;
    }

    @Override
    public int read() throws IOException {
        // Single-byte reads go through the block-aware read below.
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (untilMetadata == 0) {
            // A length byte of 0 is an empty block, which just resets the counter; the end of
            // input there ends the stream.
            int blocks = in.read();
            if (blocks < 0) return -1;
            // Example: a length byte of 3 reads 48 bytes of metadata text.
            String metadata = new String(in.readNBytes(blocks * 16), StandardCharsets.UTF_8);
            int start = metadata.indexOf("StreamTitle='");
            // 13 is the length of "StreamTitle='"; the title runs to the next "';", and without
            // one no title is reported.
            int end = start < 0 ? -1 : metadata.indexOf("';", start + 13);
            if (listener != null && end >= 0) listener.accept(metadata.substring(start + 13, end));
            untilMetadata = metaInt;
        }
        // A read never goes past the bytes left before the next block, so metadata is never
        // returned as audio.
        int read = in.read(buffer, offset, Math.min(length, untilMetadata));
        if (read > 0) untilMetadata -= read;
        return read;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
