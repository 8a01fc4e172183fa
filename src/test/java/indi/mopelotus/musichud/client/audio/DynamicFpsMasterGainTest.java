/*
 * Checks that listenerGain returns the configured base and sets a ratio that vanillaSourceGain
 * then applies.
 */
package indi.mopelotus.musichud.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DynamicFpsMasterGainTest {
    @Test
    void listenerKeepsTheConfiguredBaseAndSourcesTakeTheRatio() {
        DynamicFpsMasterGain gain = new DynamicFpsMasterGain();
        assertEquals(0.6F, gain.vanillaSourceGain(0.6F));
        assertEquals(0.8F, gain.listenerGain(0.8F, 0.4F));
        // With base 0.8 and 0.4 the ratio is 0.5, so a source gain of 0.5 becomes 0.25.
        assertEquals(0.25F, gain.vanillaSourceGain(0.5F), 1e-6);
    }

    @Test
    void zeroOrNonFiniteBaseLeavesSourcesUnducked() {
        DynamicFpsMasterGain gain = new DynamicFpsMasterGain();
        assertEquals(0.0F, gain.listenerGain(0.0F, 0.4F));
        // After a zero or NaN base, sources pass through unchanged at 0.5.
        assertEquals(0.5F, gain.vanillaSourceGain(0.5F));
        assertEquals(0.0F, gain.listenerGain(Float.NaN, 0.4F));
        assertEquals(0.5F, gain.vanillaSourceGain(0.5F));
        assertEquals(0.0F, gain.listenerGain(Float.POSITIVE_INFINITY, 0.4F));
        assertEquals(0.8F, gain.listenerGain(0.8F, Float.NaN));
        // A NaN second argument with a valid base drives source gain to zero rather than leaving
        // it unducked.
        assertEquals(0.0F, gain.vanillaSourceGain(0.5F));
    }
}
