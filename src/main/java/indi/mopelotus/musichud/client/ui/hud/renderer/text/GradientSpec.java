/*
 * Samples a multi-stop ARGB gradient: colorAt interpolates each byte channel linearly between the
 * two stops around t, and the public samplers then replace the alpha with a scaled one.
 */
package indi.mopelotus.musichud.client.ui.hud.renderer.text;

/**
 * ARGB colours spread evenly from the left (t = 0) to the right (t = 1) of a text; alpha scales the
 * sampled colour's own alpha.
 */
public record GradientSpec(int... colors) {
    public GradientSpec {
        if (colors.length == 0) {
            throw new IllegalArgumentException("A gradient needs at least one colour");
        }
        // Cloning keeps a caller's later writes to its array from changing the gradient.
        colors = colors.clone();
    }

    public int sample(float t, float alpha) {
        int color = colorAt(t);
        // Example: colour 0x80FF0000 with alpha 0.5 gives round(128 × 0.5) = 64, so the result is
        // 0x40FF0000.
        return scaleAlpha(color, alpha) | color & 0xFFFFFF;
    }

    /** Colour glyphs keep their own colour: white, with the gradient's alpha only. */
    public int sampleColorGlyph(float t, float alpha) {
        return scaleAlpha(colorAt(t), alpha) | 0xFFFFFF;
    }

    private static int scaleAlpha(int color, float alpha) {
        // A NaN alpha rounds to 0.
        return Math.round((color >>> 24) * Math.clamp(alpha, 0.0f, 1.0f)) << 24;
    }

    private int colorAt(float t) {
        int last = colors.length - 1;
        if (last == 0) {
            return colors[0];
        }
        // Out of range and infinite t clamp to the ends; NaN (a zero-width run) reads as the left end.
        float pos = (Float.isNaN(t) ? 0.0f : Math.clamp(t, 0.0f, 1.0f)) * last;
        // Capping i at last − 1 keeps t = 1 in the final segment: with three stops pos is 2.0, so
        // i is 1 and f is 1.0, which reads colors[2].
        int i = Math.min((int) pos, last - 1);
        float f = pos - i;
        int from = colors[i];
        int to = colors[i + 1];
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = from >>> shift & 0xFF;
            int b = to >>> shift & 0xFF;
            result |= Math.round(a + (b - a) * f) << shift;
        }
        return result;
    }
}
