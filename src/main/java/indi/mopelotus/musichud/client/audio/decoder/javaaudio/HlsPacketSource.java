/*
 * Turns an HLS playback input into a stream of raw AAC frame payloads. frame() pulls segments from
 * the input one after another and wraps each in adts(). That either passes packed audio through
 * after its ID3 tag or unpacks a transport stream through TransportStreamAudio. frame() then cuts
 * the ADTS bytes into payloads, dropping each 7- or 9-byte header. The constructor reads the first
 * frame ahead so track() is known before any packet is asked for, and nextPacket() hands that held
 * frame out first. The input serves every segment and is closed only by close() or by a failed
 * construction.
 */
package indi.mopelotus.musichud.client.audio.decoder.javaaudio;

import indi.mopelotus.musichud.audio.codec.PacketSource;
import indi.mopelotus.musichud.audio.container.input.HlsPlaybackInput;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** AAC packets from the MPEG-TS or packed ADTS segments of an HLS playlist. */
public final class HlsPacketSource implements PacketSource {
    /**
     * MPEG-TS packet size in bytes; it also scales the segment read buffer.
     */
    private static final int TS_PACKET = 188;

    private final HlsPlaybackInput input;
    /**
     * ADTS bytes of the segment being read; null between segments, so frame() then asks the input
     * for the next one.
     */
    private InputStream adts;
    /**
     * Set once from the first frame's header; later frames never change it.
     */
    private Track track;
    /**
     * First frame read by the constructor, returned by the first nextPacket() call.
     */
    private byte[] pending;

    /** Opens the first segment to learn the track; closes the input when that fails. */
    public HlsPacketSource(HlsPlaybackInput input) throws IOException {
        this.input = input;
        try {
            pending = frame();
            if (pending == null) throw new IOException("HLS stream holds no AAC audio");
        } catch (IOException | RuntimeException failure) {
            input.close();
            throw failure;
        }
    }

    @Override
    public Track track() {
        return track;
    }

    @Override
    public byte[] nextPacket() throws IOException {
        byte[] packet = pending;
        pending = null;
        return packet != null ? packet : frame();
    }

    @Override
    public void close() {
        input.close();
    }

    private byte[] frame() throws IOException {
        while (true) {
            if (adts == null) {
                InputStream body = input.nextSegment();
                if (body == null) return null;
                adts = adts(body);
            }
            // A segment that ends exactly at a frame boundary gives zero bytes here, which moves
            // on to the next segment; any other short read is a broken frame.
            byte[] header = adts.readNBytes(7);
            if (header.length == 0) {
                adts = null;
                continue;
            }
            if (header.length < 7 || (header[0] & 0xff) != 0xff || (header[1] & 0xf0) != 0xf0) {
                throw new IOException("HLS segment is not ADTS AAC");
            }
            // Profile plus one gives the object type, bits 2 to 5 of the third byte give the
            // sampling frequency index, and the 3-bit channel configuration spans the third byte's
            // last bit and the fourth byte's top two.
            if (track == null) track = new Track((header[2] >> 6 & 3) + 1, header[2] >> 2 & 0xf, (header[2] & 1) << 2 | (header[3] >> 6 & 3));
            // The 13-bit length counts header and payload: length 371 with protection_absent set
            // leaves a 364-byte payload.
            int length = (header[3] & 3) << 11 | (header[4] & 0xff) << 3 | (header[5] & 0xff) >> 5;
            // Without protection_absent a 16-bit CRC follows the header.
            int headerLength = (header[1] & 1) == 0 ? 9 : 7;
            if (length < headerLength) throw new IOException("Bad ADTS frame length");
            // Skips the CRC when present and nothing otherwise.
            adts.skipNBytes(headerLength - 7);
            byte[] payload = adts.readNBytes(length - headerLength);
            if (payload.length < length - headerLength) throw new EOFException("Truncated ADTS frame");
            return payload;
        }
    }

    /** The ADTS stream of a segment: the AAC elementary stream of a transport stream, or packed audio after its ID3 tag. */
    private static InputStream adts(InputStream body) throws IOException {
        // The buffer holds far more than the 10 marked bytes, so reset() after peeking returns to
        // the segment start.
        InputStream in = new BufferedInputStream(body, TS_PACKET * 16);
        in.mark(10);
        byte[] head = in.readNBytes(10);
        in.reset();
        // 0x47 is the transport stream sync byte.
        if (head.length > 0 && head[0] == 0x47) return new TransportStreamAudio(in);
        if (head.length == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            // The ID3 size is four 7-bit bytes: bytes 0, 0, 2, 1 give 257, so 267 bytes including
            // the 10-byte tag header are skipped.
            in.skipNBytes(10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | head[9] & 0x7f));
        }
        return in;
    }

    /** The payload of the first ADTS AAC stream that the program map of a transport stream lists. */
    private static final class TransportStreamAudio extends InputStream {
        private final InputStream in;
        private final byte[] packet = new byte[TS_PACKET];
        /**
         * -1 until the program association table names the map PID; no real PID matches it
         * meanwhile.
         */
        private int pmtPid = -1;
        /**
         * -1 until the program map lists an AAC stream; packets of that PID then carry the audio.
         */
        private int audioPid = -1;
        /**
         * position up to end is the unread slice of packet.
         */
        private int position;
        private int end;

        TransportStreamAudio(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] data, int offset, int length) throws IOException {
            if (length == 0) return 0;
            while (position == end) {
                if (!nextPayload()) return -1;
            }
            int count = Math.min(length, end - position);
            System.arraycopy(packet, position, data, offset, count);
            position += count;
            return count;
        }

        /**
         * Reads packets until one carries audio payload, parsing tables on the way; false once
         * fewer than 188 bytes remain.
         */
        private boolean nextPayload() throws IOException {
            while (in.readNBytes(packet, 0, TS_PACKET) == TS_PACKET) {
                if (packet[0] != 0x47) throw new IOException("MPEG-TS sync lost");
                int pid = (packet[1] & 0x1f) << 8 | packet[2] & 0xff;
                boolean unitStart = (packet[1] & 0x40) != 0;
                // Adaptation field control: bit 2 puts an adaptation field (length byte plus
                // contents) before the payload, and bit 1 means a payload is present.
                int control = packet[3] >> 4 & 3;
                int at = (control & 2) != 0 ? 5 + (packet[4] & 0xff) : 4;
                if ((control & 1) == 0 || at >= TS_PACKET) continue;
                if (pid == 0 || pid == pmtPid) {
                    // A table starts after a pointer field whose value counts the bytes to skip
                    // before the section.
                    if (unitStart) section(pid, at + 1 + (packet[at] & 0xff));
                } else if (pid == audioPid) {
                    // A PES header opens each unit: 9 fixed bytes and its optional fields.
                    if (unitStart) at = at + 9 > TS_PACKET ? TS_PACKET : at + 9 + (packet[at + 8] & 0xff);
                    // With no adaptation field and a header data length of 5, the payload starts
                    // at 4 + 9 + 5 = 18 and 170 bytes are handed out.
                    if (at < TS_PACKET) {
                        position = at;
                        end = TS_PACKET;
                        return true;
                    }
                }
            }
            return false;
        }

        /** Reads the program association (pid 0) or the program map table starting at at. */
        private void section(int pid, int at) {
            // The program map needs at least its 12 fixed bytes inside this packet.
            if (at + 12 > TS_PACKET) return;
            // section_length counts from the byte after it and includes the 4-byte CRC, which last
            // leaves out; last is also kept inside this packet.
            int last = Math.min(TS_PACKET, at + 3 + ((packet[at + 1] & 0xf) << 8 | packet[at + 2] & 0xff) - 4);
            if (pid == 0) {
                // Entries are 4 bytes: a program number, then a 13-bit PID; program 0 is passed
                // over and the first other program's map is used.
                for (int entry = at + 8; entry + 4 <= last; entry += 4) {
                    if ((packet[entry] | packet[entry + 1]) != 0) {
                        pmtPid = (packet[entry + 2] & 0x1f) << 8 | packet[entry + 3] & 0xff;
                        return;
                    }
                }
                return;
            }
            // Stream entries follow the 12 fixed bytes and the program descriptors, whose length
            // is in bytes 10 and 11.
            int entry = at + 12 + ((packet[at + 10] & 0xf) << 8 | packet[at + 11] & 0xff);
            // Each entry is 5 bytes plus its own descriptor length; the loop stops at the first
            // AAC stream, so audioPid is never replaced.
            for (; entry + 5 <= last && audioPid < 0; entry += 5 + ((packet[entry + 3] & 0xf) << 8 | packet[entry + 4] & 0xff)) {
                // Stream type 0x0F is AAC in ADTS.
                if (packet[entry] == 0x0f) audioPid = (packet[entry + 1] & 0x1f) << 8 | packet[entry + 2] & 0xff;
            }
        }
    }
}
