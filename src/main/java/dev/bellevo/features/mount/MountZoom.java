/*
 * Smooths two field-of-view effects for a mounted player. While mounted, a field of view wider
 * than 84 degrees is eased toward 84 degrees. While the player keeps aiming at a cockpit screen,
 * the view zooms toward 74 degrees. frame must run each frame to advance MountController and both
 * springs. fov then applies them and stores the zoom ratio that mouseScale reads.
 */
package dev.bellevo.features.mount;

import dev.bellevo.anim.Spring;
import net.minecraft.class_310;

public final class MountZoom {
	private MountZoom() {}

	static final float baseFov = 74.0F;
	private static final float focusThreshold = 0.20F;
	private static final float releaseDelay = 0.35F;
	private static final float maxFov = 84.0F;

	private static final Spring focusSmooth = Spring.smooth(0.0F);
	private static final Spring mountedSmooth = Spring.smooth(0.0F);
	private static float aimTime;
	private static float unaimTime;
	private static long lastNanos;
	private static double fovScale = 1.0;

	public static void frame() {
		final long now = System.nanoTime();
		// The first frame counts as zero time. Later frames are capped at 0.1 s, so a stall cannot
		// make the springs jump.
		final float dt = lastNanos == 0L ? 0.0F : Math.min(0.1F, (now - lastNanos) / 1.0E9F);
		lastNanos = now;
		MountController.frame(dt);
		mountedSmooth.target(MountController.mounted() && !class_310.method_1551().field_1690.method_31044().method_31034() ? 1.0F : 0.0F).update(dt);

		final boolean active = FeatureFlags.MOUNT.enabled() && FeatureFlags.MOUNT.screenFocus.enabled() && CockpitState.cockpitActive();
		if (!active) {
			unaimTime = 0.0F;
			aimTime = 0.0F;
			focusSmooth.snap(0.0F);
			fovScale = 1.0;
			return;
		}

		if (CockpitScreenInput.aimedAtScreen()) {
			aimTime += dt;
			unaimTime = 0.0F;
		} else if ((unaimTime += dt) > releaseDelay) {
			aimTime = 0.0F;
		}
		focusSmooth.target(aimTime >= focusThreshold ? 1.0F : 0.0F).update(dt);
	}

	public static float fov(float baseFov) {
		final float boost = Math.clamp(mountedSmooth.value(), 0.0F, 1.0F);
		if (boost > 0.001F && baseFov > maxFov) {
			final double halfTan = Math.tan(Math.toRadians(baseFov) / 2.0);
			// Interpolates the half-angle tangent, not the angle. For base 100 degrees and boost
			// 0.5, 1.1918 moves halfway to 0.9004, giving 1.0461, which is about 92.6 degrees.
			final double boostedTan = halfTan + (Math.tan(Math.toRadians(maxFov) / 2.0) - halfTan) * boost;
			baseFov = (float) Math.toDegrees(2.0 * Math.atan(boostedTan));
		}

		final float t = Math.clamp(focusSmooth.value(), 0.0F, 1.0F);
		if (t <= 0.001F || baseFov <= MountZoom.baseFov) {
			fovScale = 1.0;
			return baseFov;
		}
		final double baseTan = Math.tan(Math.toRadians(baseFov) / 2.0);
		final float lo = MountZoom.baseFov;
		final double hiTan = baseTan + (Math.tan(Math.toRadians(lo) / 2.0) - baseTan) * t;
		// At 84 degrees with full focus, the ratio is tan 42 / tan 37 ≈ 1.195. mouseScale then
		// returns about 0.915. mouseScale only reflects this after fov has run.
		fovScale = baseTan / hiTan;
		return (float) Math.toDegrees(2.0 * Math.atan(hiTan));
	}

	public static double mouseScale() {
		if (fovScale <= 1.0) {
			return 1.0;
		}
		return 1.0 / Math.sqrt(fovScale);
	}

	public static float focus() {
		return focusSmooth.value();
	}
}
