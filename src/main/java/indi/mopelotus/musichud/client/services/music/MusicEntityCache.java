/*
 * Hands out a single shared token: every captureGeneration call returns the same instance, so any
 * two captures compare equal.
 */
package indi.mopelotus.musichud.client.services.music;

/** Music state tied to the signed-in account; the account layer is not in this repository, so one generation lasts the session. */
public final class MusicEntityCache {
    private static final Object GENERATION = new Object();

    private MusicEntityCache() {
    }

    public static Object captureGeneration() {
        return GENERATION;
    }
}
