// Stand-in for Minecraft's FormattedCharSequence.
package net.minecraft.util;

import java.util.stream.IntStream;

public interface FormattedCharSequence {
    IntStream codePoints();
}
