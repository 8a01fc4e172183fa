/*
 * A singleton that forwards a chosen piece of music to the queue gate over the client's current
 * server connection.
 */
package indi.mopelotus.musichud.client.services.music;

import indi.mopelotus.musichud.beans.music.MusicDetail;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class MusicService {
    private static final MusicService INSTANCE = new MusicService();

    private MusicService() {
    }

    public static MusicService getInstance() {
        return INSTANCE;
    }

    public QueueSubmissionGate.Submission submitMusicToQueue(MusicDetail music, BooleanSupplier current) {
        // With no play connection the gate receives null, and the submission completes with
        // NOT_READY.
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        return QueueSubmissionGate.submit(listener == null ? null : listener.getConnection(), music, current);
    }
}
