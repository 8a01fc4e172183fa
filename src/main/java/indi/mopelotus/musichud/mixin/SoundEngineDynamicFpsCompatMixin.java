package indi.mopelotus.musichud.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import indi.mopelotus.musichud.client.audio.DynamicFpsMasterGain;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_4227;
import net.minecraft.class_4235;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reapplies per-source volume after Dynamic FPS changes the listener volume.
 * The integration remains optional via {@code require = 0}.
 */
@Mixin(value = class_1140.class, priority = 1100)
public abstract class SoundEngineDynamicFpsCompatMixin {
	@Shadow @Final private Map<class_1113, class_4235.class_4236> field_18950;

	@Shadow
	private float method_4853(class_1113 sound) {
		throw new AssertionError();
	}

	@Unique
	private final DynamicFpsMasterGain musichud_tuneweave$dynamicFpsGain = new DynamicFpsMasterGain();

	/**
	 * Keeps the listener at the configured MASTER volume, stores Dynamic FPS's
	 * ducking as a ratio and reapplies the gain of every playing sound.
	 */
	@WrapOperation(method = "dynamic_fps$updateVolume",
			remap = false,
			require = 0,
			expect = 0,
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/class_4227;method_72232(F)V",
					remap = true))
	private void musichud_tuneweave$isolateMasterDucking(class_4227 listener, float duckedGain,
			Operation<Void> original) {
		// The option holds a Double, which is narrowed to float for the listener.
		float configured = ((Double) class_310.method_1551().field_1690
				.method_45578(class_3419.field_15250).method_41753()).floatValue();
		// The listener always gets the configured base, not the ducked value. Ducking lives only
		// in the stored ratio.
		original.call(listener, musichud_tuneweave$dynamicFpsGain.listenerGain(configured, duckedGain));

		// Snapshot keys to avoid concurrent modification while iterating.
		java.util.List<class_1113> sounds = new ArrayList<>(this.field_18950.keySet());
		// The ratio has just changed, so each playing source's gain is recomputed and pushed to
		// its channel.
		for (class_1113 sound : sounds) {
			class_4235.class_4236 handle = this.field_18950.get(sound);
			// A sound removed after the snapshot yields null and is skipped.
			if (handle != null) {
				float gain = this.method_4853(sound);
				handle.method_19735(channel -> channel.method_19647(gain));
			}
		}
	}

	/** Applies the stored ducking ratio to source gains computed by the engine. */
	@ModifyReturnValue(method = "method_43222(FLnet/minecraft/class_3419;)F", at = @At("RETURN"))
	private float musichud_tuneweave$duckVanillaSources(float gain) {
		// Until the first Dynamic FPS update the ratio is 1, which leaves gains unchanged.
		return musichud_tuneweave$dynamicFpsGain.vanillaSourceGain(gain);
	}
}
