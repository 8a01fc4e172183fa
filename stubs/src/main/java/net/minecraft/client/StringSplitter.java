// Stand-in for Minecraft's StringSplitter: a fixed advance per code point.
package net.minecraft.client;

import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    private final float advance;

    public StringSplitter(float advance) {
        this.advance = advance;
    }

    public float stringWidth(FormattedCharSequence text) {
        // Every code point has the same width here.
        return text.codePoints().count() * advance;
    }
}
