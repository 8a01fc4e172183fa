package indi.mopelotus.musichud.audio.codec;

import java.io.InputStream;

/** Decoders on the Java codec libraries. */
public final class JavaCodecs {
    private JavaCodecs() { }

    /** The Ogg Vorbis links of in, read in order; closing them closes in. */
    public static OggLinks oggLinks(InputStream in) { return new OggLinks(in); }
}
