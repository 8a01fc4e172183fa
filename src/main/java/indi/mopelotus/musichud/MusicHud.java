/*
 * Holds the mod id used across the mod and hands out SLF4J loggers named after the asking class.
 */
package indi.mopelotus.musichud;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's common class: its id and its loggers. */
public final class MusicHud {
    public static final String MOD_ID = "musichud_tuneweave";

    private MusicHud() {
    }

    public static Logger getLogger(Class<?> owner) {
        return LoggerFactory.getLogger(owner);
    }
}
