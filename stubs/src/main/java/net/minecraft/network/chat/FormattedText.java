// Stand-in for Minecraft's FormattedText: plain text (styles are not modelled).
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
