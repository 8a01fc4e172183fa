/*
 * Feeds AAC packets from a PacketSource into the JAAD decoder and serves the output as 16-bit
 * samples. The constructor builds a decoder configuration from the source's track. It then decodes
 * the first packet so sample rate and channel count come from real output, and keeps that frame
 * for the first read(). Later reads decode a new packet whenever the held frame is used up. The
 * source is closed by close() or when construction fails.
 */
package indi.mopelotus.musichud.client.audio.decoder.javaaudio;

import indi.mopelotus.musichud.audio.codec.PacketSource;
import indi.mopelotus.musichud.audio.codec.PcmDecoder;
import net.sourceforge.jaad.SampleBuffer;
import net.sourceforge.jaad.aac.Decoder;

import java.io.IOException;

/** Decodes a source's AAC packets to PCM; the first packet is decoded at once to learn the format. */
public final class PacketMediaDecoder implements PcmDecoder {
    private final PacketSource source;
    private final PacketSource.Track track;
    private final Decoder decoder;
    private final SampleBuffer decoded = new SampleBuffer();
    private final int sampleRate;
    private final int channels;
    private byte[] pcm = new byte[0];
    private int position;

    /** Closes the source when it cannot start. */
    public PacketMediaDecoder(PacketSource source) throws IOException {
        this.source = source;
        try {
            // For object type 2, frequency index 4 and 2 channels the configuration below is 0x12,
            // 0x10.
            track = source.track();
            // The two-byte AudioSpecificConfig: object type, sampling frequency index, channels.
            decoder = Decoder.create(new byte[]{
                    (byte) (track.objectType() << 3 | track.frequencyIndex() >> 1),
                    (byte) ((track.frequencyIndex() & 1) << 7 | track.channelConfig() << 3)});
            // Samples come out low byte first, as read() reassembles them.
            decoded.setBigEndian(false);
            if (!decodeNext()) throw new IOException("HLS stream holds no audio packets");
        } catch (IOException | RuntimeException failure) {
            source.close();
            throw failure;
        }
        // Taken from the decoded frame, not from the track header.
        sampleRate = decoded.getSampleRate();
        channels = decoded.getChannels();
    }

    public PacketSource.Track track() { return track; }

    @Override public int sampleRate() { return sampleRate; }

    @Override public int channels() { return channels; }

    @Override
    public int read(short[] buffer, int offset, int length) throws IOException {
        // Only whole frames are returned: with 2 channels a length of 7 asks for 6 samples.
        int wanted = length - length % channels;
        if (wanted == 0) return 0;
        while (position == pcm.length) {
            if (!decodeNext()) return -1;
        }
        // Each sample is two bytes of pcm, so count is capped by half the bytes left.
        int count = Math.min(wanted, (pcm.length - position) / 2);
        for (int i = 0; i < count; i++, position += 2) {
            buffer[offset + i] = (short) (pcm[position] & 0xff | pcm[position + 1] << 8);
        }
        return count;
    }

    private boolean decodeNext() throws IOException {
        byte[] packet = source.nextPacket();
        if (packet == null) return false;
        try {
            // Decoder faults surface as IOException, like errors of the source.
            decoder.decodeFrame(packet, decoded);
        } catch (RuntimeException failure) {
            throw new IOException("Bad AAC packet", failure);
        }
        pcm = decoded.getData();
        position = 0;
        return true;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
