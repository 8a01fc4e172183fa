package indi.mopelotus.musichud.audio.container.input;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Strips the ICY metadata blocks (a length byte counting 16-byte units, then the text) that follow
 * every metaInt audio bytes, and hands each StreamTitle to the listener when there is one.
 */
public final class IcyMetadataInputStream extends FilterInputStream {
    private final int metaInt;
    private final Consumer<String> listener;
    private int untilMetadata;

    public IcyMetadataInputStream(InputStream in, int metaInt, Consumer<String> listener) {
        super(in);
        this.metaInt = metaInt;
        this.listener = listener;
        this.untilMetadata = metaInt;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (untilMetadata == 0) {
            int blocks = in.read();
            if (blocks < 0) return -1;
            byte[] metadata = in.readNBytes(blocks * 16);
            if (metadata.length < blocks * 16) throw new EOFException("Truncated ICY metadata");
            title(new String(metadata, StandardCharsets.UTF_8));
            untilMetadata = metaInt;
        }
        int read = in.read(buffer, offset, Math.min(length, untilMetadata));
        if (read > 0) untilMetadata -= read;
        return read;
    }

    private void title(String metadata) {
        int start = metadata.indexOf("StreamTitle='");
        int end = start < 0 ? -1 : metadata.indexOf("';", start + 13);
        if (listener != null && end >= 0) listener.accept(metadata.substring(start + 13, end));
    }

    @Override
    public long skip(long count) throws IOException {
        byte[] scratch = new byte[8192];
        long skipped = 0;
        while (skipped < count) {
            int read = read(scratch, 0, (int) Math.min(scratch.length, count - skipped));
            if (read < 0) break;
            skipped += read;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return Math.min(in.available(), untilMetadata);
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
