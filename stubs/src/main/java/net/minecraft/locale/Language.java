// Stand-in for Minecraft's Language: left-to-right visual order only.
package net.minecraft.locale;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static final Language INSTANCE = new Language();

    public static Language getInstance() {
        return INSTANCE;
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return () -> text.getString().codePoints();
    }
}
