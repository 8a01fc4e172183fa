// Stand-in for Minecraft's FormattedCharSequence: text in visual order, read as code points.
package net.minecraft.util;

import java.util.stream.IntStream;

public interface FormattedCharSequence {
    IntStream codePoints();
}
