/*
 * Builds per-frame animation data for player models that use a sculpted skin preset, then applies
 * it to the model parts. extract runs first for each render state: it smooths per-entity motion
 * values held in states and stores an AnimationState for that render state in renders. pose runs
 * later with the same render state; it reads the model parts into a shared PoseBuffer, lets the
 * preset's SkinMotion move them, and writes the result back. All buffers are shared statics, so
 * calls must not overlap. Entity entries not updated for ten seconds are purged.
 */
package dev.bellevo.features.skins3d;

import dev.bellevo.bend.Bendable;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.UnsupportedEncodingException;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_10055;
import net.minecraft.class_11890;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.joml.Vector3f;

// Animates the player model for sculpted skin presets and keeps the per-render animation data.
public final class SkinPoser {

	/**
	 * Smoothing memory carried between frames for one entity, keyed in states by
	 * avatar.method_5628().
	 */
	private static final class AnimState {
		long lastNanos;
		double lastPosY;
		boolean hasLastPos;
		float airTime, airBlend;
		float walkBlend, sneakBlend, armBlend;
		float landImpulse, landAmount;
		float swingDir = 1f;
		float lastBodyYaw;
		boolean hasLastYaw;
		float walkPhase;
		/**
		 * habitDelay starts at 4, so the first idle habit cannot begin sooner than 4 seconds of
		 * stillness.
		 */
		float habitTime, habitDelay = 4f, habitProgress;
		int habitIndex, lastHabitIndex;
	}

	private static final Int2ObjectMap<AnimState> states = new Int2ObjectOpenHashMap<>();
	private static final Map<SkinPreset, SkinMotion> presetMotions = new EnumMap<>(SkinPreset.class);

	/**
	 * Keyed by identity, not equals; bakedPose empties it completely once it grows past a bound.
	 */
	private static final Map<ModelRegistry.ModelInstance, PoseIO.BakedPose> poseCache = new IdentityHashMap<>();
	/**
	 * Shared scratch objects reused on every pose call, so nothing may keep them across calls.
	 */
	private static final PoseBuffer poseState = new PoseBuffer();
	private static final PartTransform readBuffer = new PartTransform();
	private static final PartTransform writeBuffer = new PartTransform();
	private static final ArmPoseSolver.PoseResult attachments = new ArmPoseSolver.PoseResult();
	private static final Vector3f tmpVector = new Vector3f();
	/**
	 * Subtracted from posY of slot 6 when renderState.field_53410 is set.
	 */
	private static final float sneakDrop = 2.1333334f;
	private static long lastPurge;
	private static int devHabitOverride;
	private static final class_630[] partsBuffer = new class_630[7];
	/**
	 * Weak keys let entries vanish once a render state is no longer referenced.
	 */
	private static final Map<class_10055, AnimationState> renders = new WeakHashMap<>();
	static {
		presetMotions.put(SkinPreset.BREATHING, new IdleMotion());
		presetMotions.put(SkinPreset.WALK_HOLD, new WalkHoldAnimation());
		presetMotions.put(SkinPreset.SWING, new SwingSkinAnimation());
		presetMotions.put(SkinPreset.CROUCH, new CrouchSkinMotion());
		presetMotions.put(SkinPreset.STRIDE, new StrideSkinAnimation());
		presetMotions.put(SkinPreset.CALM_BREATH, new CalmBreathAnimation());
	}

	private SkinPoser() {
	}

	public static void extract(class_11890 avatar, class_10055 renderState) {
		SkinPreset preset = renderState.field_53520 == null ? null
				: SkinPreset.sculpted(renderState.field_53520.comp_1626().comp_3627());
		// The old entry is dropped before any early return, so moves() reports false and pose()
		// does nothing unless this call stores fresh data.
		renders.remove(renderState);
		SkinMotion motion = preset == null ? null : presetMotions.get(preset);
		if (motion == null) return;
		AnimState anim = states.get(avatar.method_5628());
		long now = System.nanoTime();
		if (anim == null) {
			anim = new AnimState();
			anim.lastNanos = now;
			states.put(avatar.method_5628(), anim);
		}
		// dt is clamped to 0..0.1 seconds; a first frame gives 0 and a 0.5 second stall gives 0.1,
		// which limits jumps after pauses.
		float dt = Math.min(0.1f, Math.max(0f, (now - anim.lastNanos) / 1e9f));
		anim.lastNanos = now;
		// These states keep the vanilla pose.
		boolean awaitingConfirm = avatar.method_5765() || avatar.method_5681() || renderState.field_53412
				|| avatar.method_6113() || renderState.field_53411 || renderState.field_53459
				|| renderState.field_53542;
		if (awaitingConfirm) return;

		double y = avatar.method_23318();
		// Height change per second scaled by 1/20; rising 0.1 over 0.05 s gives 2 per second, so
		// vy is 0.1. The first frame has no previous height and gives 0.
		float vy = anim.hasLastPos ? (float) (y - anim.lastPosY) / Math.max(dt, 0.001f) / 20f : 0f;
		anim.lastPosY = y;
		anim.hasLastPos = true;

		boolean sneaking = (Object) avatar instanceof class_1657 p && p.method_31549().field_7479;
		boolean airborne = !avatar.method_24828() && !sneaking && !avatar.method_6101();
		if (airborne) {
			// On the first airborne frame, the swing direction is taken from the sign of
			// cos(walkPhase).
			if (anim.airTime == 0f) anim.swingDir = Math.cos(anim.walkPhase) >= 0 ? -1f : 1f;
			anim.airTime += dt;
		} else {
			// Only falls longer than 0.32 s trigger a landing; airTime 0.77 gives landAmount 0.35
			// + 0.45/0.9 = 0.85, capped at 1 from about 0.905 s.
			if (anim.airTime > 0.32f) {
				anim.landImpulse = 1f;
				anim.landAmount = Math.min(1f, 0.35f + (anim.airTime - 0.32f) / 0.9f);
			}
			anim.airTime = 0f;
		}

		// Each blend eases toward 0 or 1 at its own rate, so states fade in and out rather than
		// snap.
		anim.airBlend = approach(anim.airBlend, airborne && anim.airTime > 0.09f ? 1f : 0f, dt, 9f);
		anim.walkBlend = approach(anim.walkBlend, vy > 0.02f ? 1f : 0f, dt, 7f);
		anim.sneakBlend = approach(anim.sneakBlend, avatar.method_5624() ? 1f : 0f, dt, 6f);
		anim.armBlend = approach(anim.armBlend, renderState.field_53410 ? 1f : 0f, dt, 10f);
		// The landing impulse falls linearly from 1 to 0 over 0.38 seconds.
		anim.landImpulse = Math.max(0f, anim.landImpulse - dt / 0.38f);

		float bodyYaw = renderState.field_53450;
		float bodyYawDelta = anim.hasLastYaw ? (bodyYaw - anim.lastBodyYaw) : 0f;
		// Yaw jumps above 4 are dropped so a discontinuity does not spin the walk phase.
		if (Math.abs(bodyYawDelta) > 4f) bodyYawDelta = 0f;
		anim.lastBodyYaw = bodyYaw;
		anim.hasLastYaw = true;
		// The modulo by 1000·2π keeps the phase bounded without shifting its angle.
		anim.walkPhase = (anim.walkPhase + bodyYawDelta * 0.6662f * motion.cadence(anim.sneakBlend))
				% 6283.1855f;

		AnimationState anim2 = new AnimationState();
		anim2.animation = motion;
		// Scaled by 1.25 and capped, so field_53451 of 0.8 or more already gives full weight.
		anim2.strideWeight = Math.min(1f, renderState.field_53451 * 1.25f);
		anim2.reach = anim.sneakBlend;
		anim2.phase = anim.walkPhase;
		anim2.swayWeight = anim.airBlend;
		anim2.crouch = anim.walkBlend;
		anim2.speed = anim.swingDir;
		// lift is 0 when no impulse is left; at impulse 0.89, easeInOut(0.11) = 1 - 0.5³ = 0.875,
		// times landAmount.
		anim2.lift = easeInOut(1f - anim.landImpulse) * anim.landAmount * (anim.landImpulse > 0f ? 1 : 0);
		anim2.blend = anim.armBlend;
		anim2.clock = renderState.field_53328 / 20f;
		updateHabit(anim, anim2, motion, preset, dt,
				avatar == class_310.method_1551().field_1724);
		anim2.pitch = anim.habitTime;
		anim2.stance = anim.habitIndex;
		anim2.cycle = anim.habitProgress;
		anim2.leftEnabled = isArmHidden(renderState, class_1306.field_6183);
		anim2.rightEnabled = isArmHidden(renderState, class_1306.field_6182);
		anim2.mirrored = renderState.field_63604 > 0f;
		// Only the local player's WALK_HOLD skin passes through SpiderSkinHandler.extract.
		if (preset == SkinPreset.WALK_HOLD && avatar == class_310.method_1551().field_1724) {
			SpiderSkinHandler.extract(renderState, anim2);
		}
		renders.put(renderState, anim2);

		// Every 5 seconds, entries untouched for over 10 seconds are removed.
		if (now - lastPurge > 5_000_000_000L) {
			lastPurge = now;
			states.values().removeIf(a -> now - a.lastNanos > 10_000_000_000L);
		}
	}

	/**
	 * Runs the idle habit cycle: count still time, wait out habitDelay, play a random habit until
	 * its progress reaches 1, then pick a new delay.
	 */
	private static void updateHabit(AnimState anim, AnimationState anim2,
									SkinMotion motion,
									SkinPreset preset,
									float dt, boolean local) {
		boolean still = anim2.strideWeight < 0.08f && anim.airBlend < 0.1f && anim.armBlend < 0.5f;
		anim.habitTime = still ? anim.habitTime + dt : 0f;
		if (!still) {
			anim.habitIndex = 0;
			// Moving cancels any habit and ensures at least 2.5 seconds of delay before the next.
			anim.habitDelay = Math.max(anim.habitDelay, 2.5f);
		}
		if (anim.habitIndex != 0) {
			// Progress grows by dt over the habit's length; a 2 second habit at dt 0.05 ends after
			// 40 frames.
			anim.habitProgress += dt / motion.habitSeconds(anim.habitIndex);
			if (anim.habitProgress >= 1f) {
				anim.lastHabitIndex = anim.habitIndex;
				anim.habitIndex = 0;
				// The next habit waits 5 to 11 seconds.
				anim.habitDelay = 5f + ThreadLocalRandom.current().nextFloat() * 6f;
			}
		} else if (still && motion.habits() > 0) {
			anim.habitDelay -= dt;
			if (anim.habitDelay <= 0f && anim.habitTime > 2.5f) {
				int habitCount = motion.habits();
				int pick = 1 + ThreadLocalRandom.current().nextInt(habitCount);
				// Avoids repeating the last habit; with 3 habits, a repeat of 2 becomes 1 + 2 % 3
				// = 3, and 3 wraps to 1.
				if (habitCount >= 2 && pick == anim.lastHabitIndex) pick = 1 + pick % habitCount;
				anim.habitIndex = pick;
				anim.habitProgress = 0f;
			}
		}
		// A pending dev override is only applied to the local player and only when in range.
		if (local && devHabitOverride > 0 && devHabitOverride <= motion.habits()) {
			anim.habitIndex = devHabitOverride;
			anim.habitProgress = 0f;
			devHabitOverride = 0;
		}
		// For the local CALM_BREATH skin, habit 1 is forced while Skins3DRenderer.sincePlayed()
		// lies within its length, overriding the choices above.
		if (preset == SkinPreset.CALM_BREATH && local) {
			float age = Skins3DRenderer.sincePlayed();
			float len = motion.habitSeconds(1);
			if (age >= 0 && age < len) {
				anim.habitIndex = 1;
				anim.habitProgress = age / len;
			}
		}
	}

	/**
	 * True only when the arm's pose is one of two class_573 values, and never for the primary arm
	 * (field_63604 > 0 and field_53408 equal to arm) or when field_53414 is set.
	 */
	private static boolean isArmHidden(class_10055 renderState, class_1306 arm) {
		class_572.class_573 pose = arm == class_1306.field_6183 ? renderState.field_55304 : renderState.field_55306;
		boolean primary = renderState.field_63604 > 0f && renderState.field_53408 == arm;
		if (primary) return false;
		if (renderState.field_53414) return false;
		return pose == class_572.class_573.field_3409 || pose == class_572.class_573.field_3410;
	}

	/**
	 * True only after extract stored animation data for this render state.
	 */
	static boolean moves(class_10055 renderState) {
		return renders.get(renderState) != null;
	}

	/**
	 * Order matters: read the base pose, copy it, move the copy, blend in the baked pose weighted
	 * by 1 - swayWeight, finish, optionally solve arms, then apply the sneak drop.
	 */
	static void pose(class_591 model, class_10055 renderState,
					 ModelRegistry.ModelInstance modelInstance) {
		long key = 24993557561374L;
		long readKey = key ^ 0x24de3c0aa82eL;
		AnimationState anim = renders.get(renderState);
		if (anim == null || anim.animation == null) return;
		PoseBuffer pose = readPose(model, poseState, (short) (readKey >>> 48), readKey << 16 >>> 16);
		PartTransform base = PoseIO.read(pose, readBuffer);
		PartTransform output = writeBuffer.set(base);
		anim.animation.move(output, base, anim);
		PoseIO.write(pose, output, bakedPose(modelInstance, key ^ 0x47d3cae81c26L), 1f - anim.swayWeight);
		anim.animation.finish(pose, anim);
		boolean spiderAdaptive = anim.variant != 0;
		if (spiderAdaptive) ArmPoseSolver.figure(pose, anim, attachments, tmpVector);
		if (renderState.field_53410) {
			pose.posY[6] -= sneakDrop;
		}
		// A non-finite value aborts before the model is touched, leaving its current pose.
		if (!pose.finite()) return;
		writePose(model, key ^ 0x4349601351a5L, pose);
		if (spiderAdaptive) {
			SpiderSkinHandler.attach(model, renderState, attachments, pose, tmpVector);
		}
	}

	/**
	 * Subtracts fixed rotations and offsets, so applying it twice doubles the shift.
	 */
	static void uncrouch(class_591 model) {
		model.field_3391.field_3654 -= 0.5f;
		model.field_3401.field_3654 -= 0.4f;
		model.field_27433.field_3654 -= 0.4f;
		model.field_3392.field_3655 -= 4.0f;
		model.field_3397.field_3655 -= 4.0f;
		model.field_3398.field_3656 -= 4.2f;
		model.field_3391.field_3656 -= 3.2f;
		model.field_3401.field_3656 -= 3.2f;
		model.field_27433.field_3656 -= 3.2f;
	}

	/**
	 * Builds the baked pose lazily once per model instance and caches it.
	 */
	private static PoseIO.BakedPose bakedPose(ModelRegistry.ModelInstance instance, long j) {
		PoseIO.BakedPose pose = poseCache.get(instance);
		if (pose == null) {
			if (poseCache.size() > cachedInt(12835, 0x7b68dea2f020bbfeL ^ j)) poseCache.clear();
			pose = PoseIO.BakedPose.of(instance.model, instance.parts[4], instance.scale);
			poseCache.put(instance, pose);
		}
		return pose;
	}

	/**
	 * Fills the shared partsBuffer and returns it, so the next call overwrites the result; one
	 * slot index comes from cachedInt.
	 */
	private static class_630[] collectParts(char c,
											int i,
											int j, class_591 model) {
		long seed = ((long) c << 48) | ((long) i << 32) >>> 16 | ((long) j << 48) >>> 48;
		partsBuffer[0] = model.field_3398;
		partsBuffer[1] = model.field_3391;
		partsBuffer[2] = model.field_3401;
		partsBuffer[3] = model.field_27433;
		partsBuffer[4] = model.field_3392;
		partsBuffer[5] = model.field_3397;
		partsBuffer[cachedInt(21760, 0x264039db666668f3L ^ seed)] = model.method_63512();
		return partsBuffer;
	}

	/**
	 * Copies each part's position, rotation, scale and bend weight into the parallel arrays of dst
	 * at the part's slot, for a slot count from cachedInt.
	 */
	private static PoseBuffer readPose(class_591 model, PoseBuffer dst, short j, long k) {
		long p = ((long) j << 48) | (k << 16) >>> 16;
		long partsKey = p ^ 0x79ce8f700024L;
		class_630[] parts = collectParts((char) (partsKey >>> 48),
				(int) (partsKey << 16 >>> 32), (int) (partsKey << 48 >>> 48), model);
		for (int i = 0; i < cachedInt(2930, 0x1498226b497836a6L ^ p); i++) {
			class_630 part = parts[i];
			dst.posX[i] = part.field_3657;
			dst.posY[i] = part.field_3656;
			dst.posZ[i] = part.field_3655;
			dst.angleX[i] = part.field_3654;
			dst.angleY[i] = part.field_3675;
			dst.angleZ[i] = part.field_3674;
			dst.scaleX[i] = part.field_37938;
			dst.scaleY[i] = part.field_37939;
			dst.scaleZ[i] = part.field_37940;
			dst.weight[i] = ((Bendable) part).bellevo$bend();
		}
		return dst;
	}

	/**
	 * Reverse of readPose; posX and the bends of three limbs are written only when j is positive,
	 * while slot 2's bend is always applied with -1.
	 */
	private static void writePose(class_591 model, long j, PoseBuffer srcXyz) {
		long partsKey = j ^ 0x1e59d369f9afL;
		class_630[] parts = collectParts((char) (partsKey >>> 48),
				(int) (partsKey << 16 >>> 32), (int) (partsKey << 48 >>> 48), model);
		for (int i = 0; i < cachedInt(27472, 0x53a9776fb56caf0dL ^ j); i++) {
			class_630 part = parts[i];
			if (j > 0) part.field_3657 = srcXyz.posX[i];
			part.field_3656 = srcXyz.posY[i];
			part.field_3655 = srcXyz.posZ[i];
			part.field_3654 = srcXyz.angleX[i];
			part.field_3675 = srcXyz.angleY[i];
			part.field_3674 = srcXyz.angleZ[i];
			part.field_37938 = srcXyz.scaleX[i];
			part.field_37939 = srcXyz.scaleY[i];
			part.field_37940 = srcXyz.scaleZ[i];
		}
		((Bendable) model.field_3401).bellevo$bend(srcXyz.weight[2], -1);
		if (j > 0) {
			((Bendable) model.field_27433).bellevo$bend(srcXyz.weight[3], -1);
			((Bendable) model.field_3392).bellevo$bend(srcXyz.weight[4], 1);
			((Bendable) model.field_3397).bellevo$bend(srcXyz.weight[5], 1);
		}
	}

	/**
	 * The id is consumed by the local player's next updateHabit if it is in range.
	 */
	static void devHabit(int id) {
		devHabitOverride = id;
	}

	/**
	 * Drops all render data and per-entity state.
	 */
	public static void clear() {
		renders.clear();
		states.clear();
	}

	/**
	 * Closes a frame-rate independent share of the gap; lambda 9 at dt 0.05 closes 1 - e^-0.45 ≈
	 * 36%.
	 */
	private static float approach(float cur, float target, float dt, float lambda) {
		return cur + (target - cur) * (1f - (float) Math.exp(-dt * lambda));
	}

	// Quick cubic rise over the first 22%, then an inverted cubic ease-in-out.
	private static float easeInOut(float t) {
		// The result is 0 at t = 0, reaches 1 at t = 0.22, is 0.5 at t = 0.61 and returns to 0 at
		// t = 1.
		t = Math.max(0f, Math.min(1f, t));
		if (t < 0.22f) return 1f - (1f - t / 0.22f) * (1f - t / 0.22f) * (1f - t / 0.22f);
		t = (t - 0.22f) / 0.78f;
		return 1f - (t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f);
	}

	/**
	 * The index mixes obf with the low 15 bits of miniKey; the first decode for an index is
	 * cached, so later keys for that index get the same value.
	 */
	private static int cachedInt(int obf, long miniKey) {
		int idx = obf ^ (int) (miniKey & 0x7FFFL) ^ 0x55E5;
		if (decodeCache[idx] == null) {
			int plain = (int) (keyTable[idx] ^ miniKey);
			decodeCache[idx] = plain;
		}
		return decodeCache[idx];
	}

	private static final long[] keyTable = new long[4];
	private static final Integer[] decodeCache = new Integer[4];

	static {
		// Each 8-byte chunk of the packed strings, xored with the key, is one table entry.
		long key = 15332660840923L;
		String packed = "";
		int length = packed.length();
		int offset = 0;
		int count = 0;
		boolean lastString = false;
		try {
			while (true) {
				byte[] chunk = packed.substring(offset, offset + 8).getBytes("");
				offset += 8;
				long value = (chunk[0] & 0xFFL) << 56 | (chunk[1] & 0xFFL) << 48 | (chunk[2] & 0xFFL) << 40
						| (chunk[3] & 0xFFL) << 32 | (chunk[4] & 0xFFL) << 24 | (chunk[5] & 0xFFL) << 16
						| (chunk[6] & 0xFFL) << 8 | chunk[7] & 0xFFL;
				keyTable[count++] = value ^ key;
				if (offset >= length) {
					if (lastString) break;
					packed = "";
					length = packed.length();
					offset = 0;
					lastString = true;
				}
			}
		} catch (UnsupportedEncodingException e) {
			// An encoding failure makes class initialisation fail instead of leaving the table
			// partly filled.
			throw new ExceptionInInitializerError(e);
		}
	}

}
