package indi.mopelotus.musichud.example;

import indi.mopelotus.musichud.client.audio.decoder.PcmAudioInput;
import indi.mopelotus.musichud.client.audio.decoder.javaaudio.PresentedDecoder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

/**
 * The host's part: boots the mod through its entry points in the stand-in host and lets a user
 * drive each job from the command line.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        String step = args.length == 0 ? "" : args[0];
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        switch (step) {
            case "audio" -> audio(rest);
            default -> System.out.println("usage: Example <step> [args...]");
        }
    }

    /** audio SOURCE [FRAME] [OUT.wav]: opens a path or URL, seeks to FRAME, decodes to the end. */
    private static void audio(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: audio SOURCE [FRAME] [OUT.wav]");
            return;
        }
        long seek = args.length > 1 ? Long.parseLong(args[1]) : 0;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        long frames = 0;
        try (PresentedDecoder decoder = PcmAudioInput.open(args[0], Map.of(), false, 48000)) {
            if (args.length > 1) decoder.seek(seek);
            short[] buffer = new short[4096 * decoder.channels()];
            ByteBuffer bytes = ByteBuffer.allocate(buffer.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int read; (read = decoder.read(buffer, 0, buffer.length)) >= 0; ) {
                frames += read / decoder.channels();
                bytes.clear();
                bytes.asShortBuffer().put(buffer, 0, read);
                pcm.write(bytes.array(), 0, read * 2);
            }
            System.out.printf("rate %d Hz, channels %d, from frame %d: %d frames (%.3f s)%n", decoder.sampleRate(),
                    decoder.channels(), seek, frames, frames / (double) decoder.sampleRate());
            if (args.length > 2) {
                ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                header.put("RIFF".getBytes()).putInt(36 + pcm.size()).put("WAVEfmt ".getBytes()).putInt(16)
                        .putShort((short) 1).putShort((short) decoder.channels()).putInt(decoder.sampleRate())
                        .putInt(decoder.sampleRate() * decoder.channels() * 2)
                        .putShort((short) (decoder.channels() * 2)).putShort((short) 16)
                        .put("data".getBytes()).putInt(pcm.size());
                Files.write(Path.of(args[2]), header.array());
                Files.write(Path.of(args[2]), pcm.toByteArray(), java.nio.file.StandardOpenOption.APPEND);
                System.out.println("wrote " + args[2]);
            }
        }
    }
}
