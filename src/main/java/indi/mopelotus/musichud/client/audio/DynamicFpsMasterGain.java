package indi.mopelotus.musichud.client.audio;

/**
 * Preserves configured MASTER separately from Dynamic FPS's temporary ducking.
 */
public final class DynamicFpsMasterGain {
	private volatile float multiplier = 1.0F;

	/**
	 * Stores the listener ducking ratio and returns the configured base master.
	 */
	public float listenerGain(float configuredMaster, float duckedMaster) {
		float configured = unit(configuredMaster);
		// Ratio example: configured 0.8, ducked 0.4 gives 0.5. A zero base leaves sources unducked
		// at 1.
		multiplier = configured > 0.0F ? unit(duckedMaster / configured) : 1.0F;
		return configured;
	}

	/**
	 * Applies the stored ducking ratio to a source gain.
	 */
	public float vanillaSourceGain(float gain) {
		return gain * multiplier;
	}

	private static float unit(float value) {
		// NaN and infinities become 0, not 1.
		return Float.isFinite(value) ? Math.clamp(value, 0.0F, 1.0F) : 0.0F;
	}
}
