package dev.bellevo.features.hitsplash;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.loader.fabric.visual.VisualHooks;

import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_4184;
import net.minecraft.class_5498;
import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;

public final class HitSplashCamera {
	private static final float OPEN_DURATION = 1.55f;
	//: Base duration of the close transition in seconds.
	private static final float CLOSE_DURATION = 1.1f;
	//: Vertical FOV of the preview view in degrees.
	static final float FULL_FOV_DEG = 46.0f;
	//: Desired player height ratio.
	private static final float BODY_RATIO = 0.47f;
	//: Initial yaw sample.
	private static final float INITIAL_YAW_OFFSET = 27.0f;
	//: Initial pitch sample.
	private static final float BASE_PITCH = 6.0f;
	private static final float[] YAW_SAMPLES = {27.0f, -27.0f, 0.0f, 70.0f, -70.0f, 115.0f, -115.0f, 180.0f};
	private static final float[] PITCH_SAMPLES = {6.0f, 24.0f, 42.0f};
	private static final double HIDE_RADIUS_FACTOR = 0.9;
	//: Minimum camera distance kept when pulling in against blocks.
	private static final double MIN_RATIO = 0.7;
	private static final double CLEARANCE_MARGIN = 0.2;
	//: Minimum scale factor for occlusion.
	private static final float MIN_ZOOM_SCALE = 0.42f;
	//: Threshold for reporting the view as moved.
	private static final float MOVE_EPSILON = 0.5f;
	//: Zoom limits.
	private static final float MIN_ZOOM = 0.55f;
	private static final float MAX_ZOOM = 1.9f;
	//: Pitch limits.
	private static final float MIN_PITCH = -28.0f;
	private static final float MAX_PITCH = 62.0f;
	//: Easing curves for transitions.
	private static final Easing RISE_EASE = easeCurve(0.42f, 0.0f, 0.12f, 1.0f);
	private static final Easing FALL_EASE = easeCurve(0.45f, 0.0f, 0.25f, 1.0f);

	private HitSplashCamera() {
	}

	private static boolean held;
	private static boolean enabled;
	private static @Nullable class_5498 savedPerspective;
	private static float progress;
	private static float startProgress;
	private static float targetProgress;
	private static float elapsed;
	private static float duration = 1.0f;
	/**
	 * Nanosecond timestamp of the previous frame.
	 */
	private static long lastFrameNanos;
	/**
	 * Delta time derived from the current frame, consumed within the same frame.
	 */
	private static float frameDelta;
	private static float holdLevel = -1.0f;
	private static boolean usePivot;
	private static boolean hitBlocked;
	private static boolean hitChecked;
	private static class_243 pivot = class_243.field_1353;
	private static float startYaw;
	private static float startPitch;
	private static float baseYaw;
	private static float yawSample = INITIAL_YAW_OFFSET;
	private static float pitchSample = BASE_PITCH;
	private static float lateralOffset = -0.30f;
	private static float verticalOffset = 0.08f;
	private static float lateralTarget = -0.30f;
	private static float verticalTarget = 0.08f;
	/**
	 * False until the first frame after open has snapped the framing offsets.
	 */
	private static boolean pivoting;
	private static float baseFov = 70.0f;
	private static float smoothedYaw;
	private static float smoothedPitch;
	private static float yawTarget;
	private static float pitchTarget;
	private static float smoothedZoom = 1.0f;
	private static float zoomTarget = 1.0f;
	/**
	 * Turntable mode: negative means inactive, otherwise seconds into the spin.
	 */
	private static float turnTime = -1.0f;
	private static float turnDuration = 1.0f;
	private static float occlusionScale = 1.0f;
	/**
	 * Preview camera position written by {@link #place} and read by {@link #hides}.
	 */
	private static final double[] eyePos = new double[3];
	private static float cameraYaw;
	private static float cameraPitch;
	private static boolean hasCamera;

	public static boolean active() {
		return enabled;
	}

	public static float progress() {
		return progress;
	}

	public static boolean settled() {
		return enabled && held && progress >= 0.999f;
	}

	/**
	 * Preview camera position written by {@link #place}.
	 */
	public static class_243 position() {
		return new class_243(eyePos[0], eyePos[1], eyePos[2]);
	}

	static void open() {
		long encOpen = 0x24e6e2a231dcL ^ 0x79d38ec0bf49L;
		class_310 client = class_310.method_1551();
		class_746 player = client.field_1724;
		if (player == null || client.field_1687 == null) {
			return;
		}
		if (!enabled) {
			savedPerspective = client.field_1690.method_31044();
			class_4184 camera = client.field_1773.method_19418();
			float partial = client.method_61966().method_60637(false);
			pivot = camera.method_71156().method_1020(player.method_30950(partial));
			startYaw = camera.method_19330();
			startPitch = camera.method_19329();
			usePivot = !savedPerspective.method_31034() && pivot.method_37267() > 1.0;
			hitChecked = false;
			client.field_1690.method_31043(class_5498.field_26665);
			enabled = true;
			progress = 0.0f;
			baseYaw = player.method_36454();
			// Snap all body and head yaw fields to the current yaw.
			player.method_5636(baseYaw);
			player.field_6220 = baseYaw;
			player.method_5847(baseYaw);
			player.field_6259 = baseYaw;
			// Pick the starting yaw/pitch sample with the clearest view.
			chooseAngles(client.field_1687, encOpen, player);
			yawTarget = 0.0f;
			smoothedYaw = 0.0f;
			pitchTarget = 0.0f;
			smoothedPitch = 0.0f;
			zoomTarget = 1.0f;
			smoothedZoom = 1.0f;
			turnTime = -1.0f;
			occlusionScale = 1.0f;
			pivoting = false;
			// Leave delta time unknown so the first frame does not simulate a large delta.
			lastFrameNanos = 0L;
		}
		held = true;
		beginTransition(1.0f, OPEN_DURATION);
	}

	static void close(boolean immediate) {
		if (!enabled) {
			return;
		}
		if (held) {
			// Wrap the orbit angles before the reverse transition.
			smoothedYaw = class_3532.method_15393(smoothedYaw);
			yawTarget = class_3532.method_15393(yawTarget);
			turnTime = -1.0f;
		}
		held = false;
		beginTransition(0.0f, immediate ? 0.55f : CLOSE_DURATION);
	}

	static void hurry() {
		if (!enabled || held || holdLevel >= 0.0f) {
			return;
		}
		float remaining = duration - elapsed;
		float fast = 0.30f * Math.max(0.35f, progress);
		if (remaining > fast) {
			startProgress = progress;
			targetProgress = 0.0f;
			elapsed = 0.0f;
			duration = fast;
		}
	}

	static void reset() {
		if (!enabled) {
			return;
		}
		class_310 client = class_310.method_1551();
		if (savedPerspective != null && client.field_1690.method_31044() == class_5498.field_26665) {
			client.field_1690.method_31043(savedPerspective);
		}
		savedPerspective = null;
		enabled = false;
		held = false;
		progress = 0.0f;
		holdLevel = -1.0f;
	}

	private static void beginTransition(float target, float baseDuration) {
		startProgress = progress;
		targetProgress = target;
		elapsed = 0.0f;
		float distance = Math.max(0.35f, Math.abs(target - progress));
		duration = baseDuration * distance / Math.max(0.10f, MotionPreset.MENU.speed());
	}

	/**
	 * Advance the easing transition and pivot offsets, then restore view on completion.
	 */
	private static void updateCamera(long encUpd) {
		long keyUpd = encUpd ^ 0x311594aa24cdL;
		long now = System.nanoTime();
		float dt = lastFrameNanos == 0L ? 0.0f : Math.min(0.10f, (now - lastFrameNanos) / 1_000_000_000f);
		lastFrameNanos = now;
		frameDelta = dt;
		if (holdLevel >= 0.0f) {
			progress = holdLevel;
		} else {
			elapsed = Math.min(duration, elapsed + dt);
			float t = duration <= 0.0f ? 1.0f : elapsed / duration;
			float eased = targetProgress > startProgress ? RISE_EASE.apply(t) : FALL_EASE.apply(t);
			progress = startProgress + (targetProgress - startProgress) * eased;
		}
		float tau = 1.0f - (float) Math.exp(-dt * 9.0);
		smoothedYaw += (yawTarget - smoothedYaw) * tau;
		smoothedPitch += (pitchTarget - smoothedPitch) * tau;
		//: Derive zoom blend factor for the frame.
		float zoomTau = 1.0f - (float) Math.exp(-dt * 7.0);
		smoothedZoom += (zoomTarget - smoothedZoom) * zoomTau;
		//: The first frame after open snaps the framing offsets; later frames ease them.
		float offsetTau = pivoting ? 1.0f - (float) Math.exp(-dt * 6.0) : 1.0f;
		lateralOffset += (lateralTarget - lateralOffset) * offsetTau;
		verticalOffset += (verticalTarget - verticalOffset) * offsetTau;
		pivoting = true;
		if (turnTime >= 0.0f) {
			turnTime += dt;
			if (turnTime >= turnDuration) {
				turnTime = -1.0f;
			}
		}
		//: Restore the view once the close transition has fully finished.
		if (held || progress > 0.0005f || elapsed < duration) {
			return;
		}
		if (holdLevel < 0.0f) {
			restoreView(keyUpd);
		}
	}

	private static void restoreView(long encRes) {
		class_310 client = class_310.method_1551();
		//: Restore the saved perspective only if the preview perspective is still selected.
		class_5498 toRestore = savedPerspective;
		if (toRestore != null && client.field_1690.method_31044() == class_5498.field_26665) {
			client.field_1690.method_31043(toRestore);
		}
		if (toRestore == class_5498.field_26664) {
			client.field_1773.field_4012.method_3215(class_1268.field_5808);
			client.field_1773.field_4012.method_3215(class_1268.field_5810);
		}
		savedPerspective = null;
		enabled = false;
	}

	/**
	 * Store the target framing for {@link #updateCamera} to ease toward.
	 */
	static void frame(float lateral, float vertical) {
		lateralTarget = lateral;
		verticalTarget = vertical;
	}

	/**
	 * Rotate while the mouse is held. The total pitch stays within the pitch limits.
	 */
	static void drag(float dyaw, float dpitch) {
		//: Adjust target yaw based on drag delta.
		yawTarget += -dyaw * 0.32f;
		//: Clamp so the sampled pitch plus the target pitch stays within the limits.
		pitchTarget = class_3532.method_15363(pitchTarget + dpitch * 0.24f, MIN_PITCH - pitchSample, MAX_PITCH - pitchSample);
		//: Dragging cancels any running turntable.
		turnTime = -1.0f;
	}

	/**
	 * Mouse wheel: scale the target framing distance.
	 */
	static void zoom(double notches) {
		zoomTarget = class_3532.method_15363(zoomTarget * (float) Math.pow(0.88, notches), MIN_ZOOM, MAX_ZOOM);
	}

	/**
	 * Ease back to the default view.
	 */
	static void resetView() {
		//: Return yaw to the nearest full turn relative to the current view.
		yawTarget = Math.round(yawTarget / 360.0f) * 360.0f;
		pitchTarget = 0.0f;
		zoomTarget = 1.0f;
		turnTime = -1.0f;
	}

	static boolean moved() {
		return Math.abs(class_3532.method_15393(yawTarget)) > MOVE_EPSILON || Math.abs(pitchTarget) > MOVE_EPSILON
				|| Math.abs(zoomTarget - 1.0f) > 0.01f;
	}

	/**
	 * [overlook] set the pitch and zoom targets directly.
	 */
	static void overlook(float tilt, float frame) {
		pitchTarget = class_3532.method_15363(tilt, MIN_PITCH - pitchSample, MAX_PITCH - pitchSample);
		zoomTarget = class_3532.method_15363(frame, MIN_ZOOM, MAX_ZOOM);
		turnTime = -1.0f;
	}

	/**
	 * [turntable] spin one full turn over the given number of seconds, scaled by the menu speed.
	 */
	static void turntable(float seconds) {
		//: Wrap the orbit yaw first, then spin from there.
		yawTarget = smoothedYaw = class_3532.method_15393(smoothedYaw);
		turnTime = 0.0f;
		turnDuration = seconds / Math.max(0.10f, MotionPreset.MENU.speed());
	}

	static boolean turning() {
		return turnTime >= 0.0f;
	}

	static void hold(float frame) {
		holdLevel = frame < 0.0f ? -1.0f : Math.min(1.0f, frame);
		if (holdLevel < 0.0f) {
			startProgress = progress;
			elapsed = 0.0f;
			duration = 0.40f;
		}
	}

	/**
	 * Blend the vanilla FOV toward the preview FOV as the transition progresses.
	 */
	public static float fov(float vanilla) {
		long encFov = 0x3f820ad5959aL ^ 0x3d3c47bad787L;
		if (!enabled) {
			return vanilla;
		}
		baseFov = vanilla;
		float t = smoothProgress(progress, encFov);
		float vFov = verticalFov();
		return class_3532.method_16439(t, vanilla, vFov);
	}

	private static float verticalFov() {
		double halfAngle = Math.toRadians(FULL_FOV_DEG / 2.0);
		//: Widen the FOV as the occlusion scale pulls the camera in.
		return (float) Math.toDegrees(2.0 * Math.atan(Math.tan(halfAngle) / Math.max(MIN_ZOOM_SCALE, occlusionScale)));
	}

	/**
	 * Hide the player while the preview camera nearly overlaps the body.
	 */
	public static boolean hides(class_1297 entity) {
		class_310 client = class_310.method_1551();
		if (!enabled || entity != client.field_1724 || !hasCamera) {
			return false;
		}
		float partial = client.method_61966().method_60637(false);
		class_243 eye = entity.method_5836(partial);
		double dx = eyePos[0] - eye.field_1352;
		double dy = eyePos[1] - eye.field_1351;
		double dz = eyePos[2] - eye.field_1350;
		double factor = HIDE_RADIUS_FACTOR * Math.max(0.05, entity.method_17682() / 1.8);
		return dx * dx + dy * dy + dz * dz < factor * factor;
	}

	/**
	 * Compute world camera placement and publish {@link #eyePos}/{@link #cameraYaw}/{@link #cameraPitch} for the render layer.
	 */
	public static boolean place(class_4184 camera, class_1937 world, class_1297 focused, float partial, double[] out, float[] rot) {
		long encPlace = 33808197815072L;
		long keyTrace = encPlace ^ 0x3abfa935097L;
		long keyClear = encPlace ^ 0x6803addbcac7L;
		long token = encPlace ^ 0x2f1276d19058L;
		int height = (int) (token >>> 32);
		int width = (int) (token << 32 >>> 48);
		int offset = (int) (token << 48 >>> 48);
		long keyView = encPlace ^ 0x4e246d66c96L;
		class_310 client = class_310.method_1551();
		if (!enabled || camera != client.field_1773.method_19418()) {
			return false;
		}
		if (client.field_1724 == null || focused != client.field_1724 || world != client.field_1687) {
			reset();
			return false;
		}
		updateCamera(keyTrace);
		if (!enabled) {
			return false;
		}

		class_746 player = client.field_1724;
		float p = progress;
		class_243 feetPos = player.method_30950(partial);
		//: Aim at a point 53% up the scaled body height.
		float playerHeight = player.method_17682() * VisualHooks.bodyHeight(player);
		class_243 torso = feetPos.method_1031(0.0, playerHeight * 0.53, 0.0);
		//: The orbit offsets fade in over the last part of the transition.
		float headPhase = (p - 0.72f) / 0.28f;
		float headT = Easing.SMOOTHSTEP.apply(clamp01(keyView, headPhase));
		float turn = turnTime >= 0.0f ? 360.0f * Easing.SINE_IN_OUT.apply(turnTime / turnDuration) : 0.0f;
		float swing = (smoothedYaw + turn) * headT;
		float yaw = baseYaw + yawSample + swing;
		float pitch = pitchSample + smoothedPitch * headT;
		double halfY = Math.tan(Math.toRadians(FULL_FOV_DEG / 2.0));
		//: Scale the distance so the model occupies the desired body ratio in frame.
		float distance = (float) (playerHeight * 1.12f / BODY_RATIO / (2.0 * halfY)) * smoothedZoom;
		//: The camera looks along (pitch, yaw + 180); its right vector is horizontal and up completes the basis.
		class_243 forward = class_243.method_1030(pitch, yaw + 180.0f);
		class_243 right = forward.method_1036(new class_243(0.0, 1.0, 0.0)).method_1029();
		class_243 up = right.method_1036(forward);
		double halfX = halfY * aspectRatio(client);

		float clearance = clearanceFactor(keyClear, world, player, torso, torso.method_1020(forward.method_1021(distance)).method_1020(right.method_1021(lateralOffset * distance * halfX)).method_1020(up.method_1021(verticalOffset * distance * halfY)));
		//: Pull in at once when blocked; ease back out when clear.
		occlusionScale = clearance < occlusionScale ? clearance : occlusionScale + (clearance - occlusionScale) * (1.0f - (float) Math.exp(-frameDelta * 4.0));
		float rigScale = Math.max(MIN_ZOOM_SCALE, occlusionScale);
		class_243 target = torso.method_1020(forward.method_1021(distance * rigScale))
				.method_1020(right.method_1021(lateralOffset * distance * halfX))
				.method_1020(up.method_1021(verticalOffset * distance * halfY));
		//: Re-check clearance when the scale was floored or the camera is pulled in.
		if (rigScale > occlusionScale + 0.001f || occlusionScale < 0.999f) {
			float clearance2 = clearanceFactor(keyClear, world, player, torso, target);
			if (clearance2 < 1.0f) {
				target = torso.method_1019(target.method_1020(torso).method_1021(clearance2));
			}
		}
		swing = (smoothedYaw + turn) * headT;

		if (usePivot) {
			//: Started from a detached camera: swing around the torso from its offset.
			class_243 targetWorld = feetPos.method_1019(pivot).method_1020(torso);
			class_243 fromRig = target.method_1020(torso);
			double baseYaw2 = Math.atan2(targetWorld.field_1350, targetWorld.field_1352);
			double delta = class_3532.method_15338(Math.toDegrees(Math.atan2(fromRig.field_1350, fromRig.field_1352) - baseYaw2));
			double sweep = baseYaw2 + delta * 0.01745329238474369 * p;
			//: Blend horizontal distance and height from the start offset to the rig offset.
			double span = class_3532.method_16436(p, targetWorld.method_37267(), fromRig.method_37267());
			class_243 orbit = torso.method_1031(Math.cos(sweep) * span, class_3532.method_16436(p, targetWorld.field_1351, fromRig.field_1351), Math.sin(sweep) * span);
			float rigFix = clearanceFactor(keyClear, world, player, torso, orbit);
			if (rigFix < 1.0f) {
				orbit = torso.method_1019(orbit.method_1020(torso).method_1021(rigFix));
			}
			eyePos[0] = orbit.field_1352;
			eyePos[1] = orbit.field_1351;
			eyePos[2] = orbit.field_1350;
			cameraYaw = startYaw + (class_3532.method_15393(baseYaw + yawSample + 180.0f - startYaw) + swing) * p;
			cameraPitch = class_3532.method_16439(p, startPitch, pitch);
			hasCamera = true;
			out[0] = eyePos[0];
			out[1] = eyePos[1];
			out[2] = eyePos[2];
			rot[0] = cameraYaw;
			rot[1] = cameraPitch;
			return true;
		}
		class_243 fromEye = player.method_5836(partial);
		float vanillaYaw = player.method_5705(partial);
		float vanillaPitch = player.method_5695(partial);
		class_243 fwd = class_243.method_1030(0.0f, vanillaYaw);
		double contentDistance = target.method_1022(fromEye);
		class_243 mid = fromEye.method_1019(fwd.method_1021(contentDistance * 0.42)).method_1031(0.0, contentDistance * 0.06, 0.0);
		//: The second control point sits slightly back from the target toward the torso.
		class_243 toCenter = target.method_1020(torso);
		class_243 control2 = target.method_1020(toCenter.method_1027() < 0.000001 ? class_243.field_1353 : toCenter.method_1029().method_1021(contentDistance * 0.15));
		if (!hitChecked && held) {
			hitChecked = true;
			hitBlocked = sweepHit(world, player, fromEye, height, mid, (short) width, control2, target, (short) offset);
		}
		//: When the arc is blocked, keep the control points on the line from the torso to the target.
		if (hitBlocked) {
			mid = torso.method_1019(toCenter.method_1021(0.35));
			control2 = torso.method_1019(toCenter.method_1021(0.7));
		}
		float lift = 1.0f - (float) Math.pow(1.0f - p, 2.2);
		class_243 out2 = bezierPoint(fromEye, mid, control2, target, lift);
		//: Clamp the arc point against world geometry too.
		float strength = clearanceFactor(keyClear, world, player, torso, out2);
		if (strength < 1.0f) {
			out2 = torso.method_1019(out2.method_1020(torso).method_1021(strength));
		}

		//: Always turn the same way round.
		float settle = Easing.SINE_IN_OUT.apply(clamp01(keyView, (p - 0.02f) / 0.86f));
		float settleSwing = class_3532.method_15393(baseYaw + yawSample + 180.0f - vanillaYaw);
		if (settleSwing > 0.0f) {
			settleSwing -= 360.0f;
		}
		eyePos[0] = out2.field_1352;
		eyePos[1] = out2.field_1351;
		eyePos[2] = out2.field_1350;
		cameraYaw = vanillaYaw + (settleSwing + swing) * settle;
		cameraPitch = class_3532.method_16439(settle, vanillaPitch, pitch);
		hasCamera = true;
		out[0] = eyePos[0];
		out[1] = eyePos[1];
		out[2] = eyePos[2];
		rot[0] = cameraYaw;
		rot[1] = cameraPitch;
		return true;
	}

	/**
	 * Sweep a Bezier arc for block hits and return true if any sampled segment collides.
	 */
	private static boolean sweepHit(class_1937 world, class_1297 player, class_243 p0, int vStart, class_243 p1, short packedPair, class_243 p2, class_243 p3, short flags) {
		long enc = (long) vStart << 32 | (long) packedPair << 48 >>> 32 | (long) flags << 48 >>> 48;
		class_243 prev = p0;
		int steps = 1;
		while (steps <= (int) MAX_STEPS) {
			float phase = 1.0f - (float) Math.pow(1.0f - steps / 12.0f, 2.2);
			class_243 point = bezierPoint(p0, p1, p2, p3, phase);
			class_3959 contextHit = new class_3959(prev, point, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, player);
			if (world.method_17742(contextHit).method_17783() != class_239.class_240.field_1333) {
				return true;
			}
			prev = point;
			steps++;
		}
		return false;
	}

	private static final long MAX_STEPS = 0x6807d137c470c815L ^ 0x783dc470c819L;

	private static float smoothProgress(float raw, long encSmooth) {
		long keySmooth = encSmooth ^ 0x18e39e2625abL;
		float boosted = raw * 1.15f;
		return Easing.SMOOTHSTEP.apply(clamp01(keySmooth, boosted));
	}

	/**
	 * Pick the yaw/pitch sample with the clearest view of the player.
	 */
	private static void chooseAngles(class_1937 world, long encAng, class_746 player) {
		long outerKey = encAng ^ 0x2b8954264f72L;
		class_310 client = class_310.method_1551();

		float playerHeight = player.method_17682() * VisualHooks.bodyHeight(player);
		class_243 torso = player.method_73189().method_1031(0.0, playerHeight * 0.53, 0.0);
		double halfY = Math.tan(Math.toRadians(FULL_FOV_DEG / 2.0));
		float distance = (float) (playerHeight * 1.12f / BODY_RATIO / (2.0 * halfY));
		double halfX = halfY * aspectRatio(client);
		//: Score each candidate camera position by how much of the way to it is clear.
		float[][] scores = new float[PITCH_SAMPLES.length][YAW_SAMPLES.length];
		for (int pi = 0; pi < PITCH_SAMPLES.length; pi++) {
			for (int yi = 0; yi < YAW_SAMPLES.length; yi++) {
				class_243 camera = orbitPoint(torso, player.method_36454() + YAW_SAMPLES[yi], PITCH_SAMPLES[pi], distance * 1.10f, halfX, halfY);
				scores[pi][yi] = clearanceFactor(outerKey, world, player, torso, camera);
			}
		}
		//: Take the first sample within 90 degrees of the player's yaw that reaches the cap, stricter cap first.
		float[] caps = {0.92f, 0.5f};
		for (float cap : caps) {
			for (int pi = 0; pi < PITCH_SAMPLES.length; pi++) {
				for (int yi = 0; yi < YAW_SAMPLES.length; yi++) {
					if (Math.abs(YAW_SAMPLES[yi]) > 90.0f) {
						continue;
					}
					if (scores[pi][yi] >= cap) {
						yawSample = YAW_SAMPLES[yi];
						pitchSample = PITCH_SAMPLES[pi];
						return;
					}
				}
			}
		}
		//: Fallback: the clearest sample, switching only when it beats the current best by a margin.
		int bestPitch = 0;
		int bestYaw = 0;
		for (int pi = 0; pi < PITCH_SAMPLES.length; pi++) {
			for (int yi = 0; yi < YAW_SAMPLES.length; yi++) {
				if (scores[pi][yi] > scores[bestPitch][bestYaw] + 0.05f) {
					bestPitch = pi;
					bestYaw = yi;
				}
			}
		}
		yawSample = YAW_SAMPLES[bestYaw];
		pitchSample = PITCH_SAMPLES[bestPitch];
	}

	/**
	 * Camera position for the given pitch/yaw at the nominal framing distance. Mirrors the orbit maths in {@link #place}.
	 */
	private static class_243 orbitPoint(class_243 eye, float yaw, float pitch, float dist, double halfX, double halfY) {
		class_243 forward = class_243.method_1030(pitch, yaw + 180.0f);
		class_243 right = forward.method_1036(new class_243(0.0, 1.0, 0.0)).method_1029();
		class_243 up = right.method_1036(forward);
		return eye.method_1020(forward.method_1021(dist))
				.method_1020(right.method_1021(lateralOffset * dist * halfX))
				.method_1020(up.method_1021(verticalOffset * dist * halfY));
	}

	/**
	 * Fraction of the way from {@code from} to {@code towards} that is clear of blocks, tested along the centre ray
	 * plus four offset rays, keeping a margin before the first hit and never going below the minimum distance.
	 */
	private static float clearanceFactor(long keyClr, class_1937 world, class_1297 player, class_243 from, class_243 towards) {
		class_243 forward = towards.method_1020(from);
		double total = forward.method_1033();
		if (total < 0.0001) {
			return 1.0f;
		}
		double clear = total;
		for (int i = 0; i < 5; i++) {
			double dx = i == 1 ? 0.10 : i == 2 ? -0.10 : 0.0;
			double dy = i == 3 ? 0.10 : i == 4 ? -0.10 : 0.0;
			double dz = i == 1 || i == 2 ? 0.10 : i == 3 ? -0.10 : 0.0;
			class_243 start = from.method_1031(dx, dy, dz);
			class_243 end = towards.method_1031(dx, dy, dz);
			class_3959 context = new class_3959(start, end,
					class_3959.class_3960.field_23142, class_3959.class_242.field_1348, player);
			class_239 hit = world.method_17742(context);
			if (hit.method_17783() != class_239.class_240.field_1333) {
				clear = Math.min(clear, hit.method_17784().method_1022(start) - CLEARANCE_MARGIN);
			}
		}
		return (float) Math.clamp(clear / total, Math.min(1.0, MIN_RATIO / total), 1.0);
	}

	private static double aspectRatio(class_310 client) {
		return Math.max(0.2, (double) client.method_22683().method_4489() / Math.max(1, client.method_22683().method_4506()));
	}

	static String describe() {
		long encDbg = 137440310186849L;
		return String.format(Locale.ROOT, DESCRIBE_FORMAT, baseYaw, enabled, held, progress, yawSample, smoothedYaw, smoothedPitch, smoothedZoom, occlusionScale, eyePos[0], eyePos[1], eyePos[2], cameraYaw, cameraPitch, lateralOffset, verticalOffset, baseFov);
	}

	private static final String DESCRIBE_FORMAT;

	static {
		char[] encChars = ""
				.toCharArray();
		// Each character is XOR-masked with a repeating seven-value key.
		for (int i = 0; i < encChars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 33;
					break;
				case 1:
					mask = 32;
					break;
				case 2:
					mask = 48;
					break;
				case 3:
					mask = 78;
					break;
				case 4:
					mask = 75;
					break;
				case 5:
					mask = 126;
					break;
				default:
					mask = 30;
					break;
			}
			encChars[i] ^= mask;
		}
		DESCRIBE_FORMAT = new String(encChars).intern();
	}

	private static class_243 bezierPoint(class_243 a, class_243 b, class_243 c, class_243 d, float lift) {
		float carry = 1.0f - lift;
		double aW = carry * carry * carry;
		double bW = 3.0f * carry * carry * lift;
		double cW = 3.0f * carry * lift * lift;
		double dW = lift * lift * lift;
		return new class_243(
				a.field_1352 * aW + b.field_1352 * bW + c.field_1352 * cW + d.field_1352 * dW,
				a.field_1351 * aW + b.field_1351 * bW + c.field_1351 * cW + d.field_1351 * dW,
				a.field_1350 * aW + b.field_1350 * bW + c.field_1350 * cW + d.field_1350 * dW);
	}

	private static Easing easeCurve(float x1, float y1, float x2, float y2) {
		return Easing.bezier(x1, y1, x2, y2);
	}

	private static float clamp01(long keyClamp, float in) {
		if (in < 0.0f) {
			return 0.0f;
		}
		return Math.min(in, 1.0f);
	}
}
