package indi.mopelotus.musichud.beans.music;

/**
 * The music a queue request names.
 */
public record MusicDetail(long id, String name) {
}
