package indi.mopelotus.musichud.client.services.music;

/**
 * Client-side music state tied to the signed-in account.
 */
public final class MusicEntityCache {
    // The account layer is not part of this repository, so one account generation lasts the session.
    private static final Object GENERATION = new Object();

    private MusicEntityCache() {
    }

    /** The current account generation; compare tokens by identity. */
    public static Object captureGeneration() {
        return GENERATION;
    }
}
