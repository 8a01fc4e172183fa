package indi.mopelotus.musichud.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import indi.mopelotus.musichud.client.audio.DynamicFpsMasterGain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.audio.Listener;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reapplies per-source volume after Dynamic FPS changes the listener volume.
 * The integration remains optional via {@code require = 0}.
 */
@Mixin(value = SoundEngine.class, priority = 1100)
public abstract class SoundEngineDynamicFpsCompatMixin {
	@Shadow @Final private Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel;

	@Shadow
	private float calculateVolume(SoundInstance sound) {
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
					target = "Lcom/mojang/blaze3d/audio/Listener;setGain(F)V",
					remap = true))
	private void musichud_tuneweave$isolateMasterDucking(Listener listener, float duckedGain,
			Operation<Void> original) {
		// The option holds a Double, which is narrowed to float for the listener.
		float configured = Minecraft.getInstance().options
				.getSoundSourceOptionInstance(SoundSource.MASTER).get().floatValue();
		// The listener always gets the configured base, not the ducked value. Ducking lives only
		// in the stored ratio.
		original.call(listener, musichud_tuneweave$dynamicFpsGain.listenerGain(configured, duckedGain));

		// Snapshot keys to avoid concurrent modification while iterating.
		List<SoundInstance> sounds = new ArrayList<>(this.instanceToChannel.keySet());
		// The ratio has just changed, so each playing source's gain is recomputed and pushed to
		// its channel.
		for (SoundInstance sound : sounds) {
			ChannelAccess.ChannelHandle handle = this.instanceToChannel.get(sound);
			// A sound removed after the snapshot yields null and is skipped.
			if (handle != null) {
				float gain = this.calculateVolume(sound);
				handle.execute(channel -> channel.setVolume(gain));
			}
		}
	}

	/** Applies the stored ducking ratio to source gains computed by the engine. */
	@ModifyReturnValue(method = "calculateVolume(FLnet/minecraft/sounds/SoundSource;)F", at = @At("RETURN"))
	private float musichud_tuneweave$duckVanillaSources(float gain) {
		// Until the first Dynamic FPS update the ratio is 1, which leaves gains unchanged.
		return musichud_tuneweave$dynamicFpsGain.vanillaSourceGain(gain);
	}
}
