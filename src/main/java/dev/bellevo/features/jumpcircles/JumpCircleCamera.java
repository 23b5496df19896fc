/*
 * Runs a scripted camera shot that moves from the player's own view to a framed view of the
 * player's body and back, keeping all state in static fields. open() records the previous
 * perspective and start view, picks a clear orbit angle with computeCameraFit, forces a
 * perspective and starts a transition toward progress 1. close() and hurry() run it back toward 0.
 * place() is called each frame for the game camera: it advances the animation, builds the framed
 * pose, shortens it against blocks and blends it from the start view. fov() and hides() read the
 * same progress and stored position, and the previous perspective returns once a close reaches 0.
 */
package dev.bellevo.features.jumpcircles;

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

public final class JumpCircleCamera {
	private static final float OPEN_SPEED = 1.55F;
	private static final float CLOSE_SPEED = 1.1F;
	static final float MAX_YAW_OFFSET = 46.0F;
	private static final float BODY_WIDTH = 0.47F;
	private static final float YAW_LIMIT = 27.0F;
	private static final float ZOOM_STEP = 6.0F;
	/**
	 * Candidate yaw offsets, tried in this order by computeCameraFit; entries beyond ±90 degrees
	 * are eligible only in its fallback pass.
	 */
	private static final float[] YAW_OFFSETS = new float[]{27.0F, -27.0F, 0.0F, 70.0F, -70.0F, 115.0F, -115.0F, 180.0F};
	/**
	 * Pitch steps in degrees; the fit search tries them in the outer loop, so lower pitches win
	 * when several angles are clear.
	 */
	private static final float[] PITCH_STEPS = new float[]{6.0F, 24.0F, 42.0F};
	private static final double HIDE_RADIUS_SCALE = 0.9;
	private static final double CAMERA_MARGIN = 0.7;
	private static final double CLEARANCE = 0.2;
	private static final float ZOOM_FLOOR = 0.42F;
	private static final float SPIN_THRESHOLD = 0.5F;
	private static final float MIN_ZOOM = 0.55F;
	private static final float MAX_ZOOM = 1.9F;
	private static final float MIN_PITCH = -28.0F;
	private static final float MAX_PITCH = 62.0F;
	private static final Easing OPEN_EASE = bezierEase(0.42F, 0.0F, 0.12F, 1.0F);
	private static final Easing CLOSE_EASE = bezierEase(0.45F, 0.0F, 0.25F, 1.0F);
	/**
	 * True while opening or held open; close() clears it, but active stays true until the closing
	 * animation ends.
	 */
	private static boolean started;
	private static boolean active;
	@Nullable
	private static class_5498 previousPerspective;
	private static float progress;
	private static float fromProgress;
	private static float targetProgress;
	private static float elapsed;
	private static float duration = 1.0F;
	private static long lastFrameNanos;
	private static float frameDelta;
	/**
	 * Negative means no hold; otherwise progress is pinned to this value each frame, and hurry()
	 * and the end-of-close restore are both suppressed.
	 */
	private static float holdProgress = -1.0F;
	/**
	 * Chosen at open; selects the orbit path in place() instead of the bezier path from the eye.
	 */
	private static boolean orbiting;
	private static boolean obstructed;
	/**
	 * The obstruction ray test in place() runs once per opening, and its result is cached in
	 * obstructed.
	 */
	private static boolean checkedObstruction;
	/**
	 * Offset from the player's interpolated position to the game camera, captured at open; place()
	 * shadows it with a local, so the orbit path reads it as JumpCircleCamera.pivot.
	 */
	private static class_243 pivot;
	private static float cameraEyeHeight;
	private static float baseYaw;
	private static float startYaw;
	/**
	 * Base orbit angles chosen by computeCameraFit; user pitch is clamped relative to pitchOffset
	 * so that the total stays within -28..62 degrees.
	 */
	private static float yawOffset;
	private static float pitchOffset;
	/**
	 * Sideways and vertical shifts of the framed point, as fractions of distance times the frustum
	 * tangents; they ease toward the targets set by frame().
	 */
	private static float sideFactor;
	private static float backFactor;
	private static float targetSideFactor;
	private static float targetBackFactor;
	/**
	 * False until the first animation frame after open, so on that frame the framing factors jump
	 * straight to their targets.
	 */
	private static boolean flipped;
	private static float baseFov;
	private static float currentYaw;
	private static float pitch;
	private static float targetYaw;
	private static float targetPitch;
	private static float zoomScale;
	private static float targetZoom;
	/**
	 * Seconds into the turntable spin, or -1 when none is running; drag, overlook, resetView and
	 * close each cancel it.
	 */
	private static float turnProgress;
	private static float turnLength;
	/**
	 * Smoothed fraction of the framing distance that is free of blocks; it drops at once and
	 * recovers gradually in place().
	 */
	private static float clearanceScale;
	/**
	 * Last camera position written by storeResult, read by position() and hides().
	 */
	private static final double[] position;
	private static float outputPitch;
	private static float outputYaw;
	private static boolean hasPosition;
	private static final String DESCRIBE_FORMAT;

	static {
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; ++index) {
			int key;
			switch (index % 7) {
				case 0:
					key = 27;
					break;
				case 1:
					key = 23;
					break;
				case 2:
					key = 23;
					break;
				case 3:
					key = 30;
					break;
				case 4:
					key = 19;
					break;
				case 5:
					key = 54;
					break;
				default:
					key = 65;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		DESCRIBE_FORMAT = new String(chars).intern();
		// Defaults used until open() and frame() set real values.
		pivot = class_243.field_1353;
		yawOffset = 27.0F;
		pitchOffset = 6.0F;
		sideFactor = -0.3F;
		backFactor = 0.08F;
		targetSideFactor = -0.3F;
		targetBackFactor = 0.08F;
		baseFov = 70.0F;
		zoomScale = 1.0F;
		targetZoom = 1.0F;
		turnProgress = -1.0F;
		turnLength = 1.0F;
		clearanceScale = 1.0F;
		position = new double[3];
	}

	private JumpCircleCamera() {
	}

	public static boolean active() {
		return active;
	}

	public static float progress() {
		return progress;
	}

	public static boolean settled() {
		// Uses 0.999 rather than 1 because the eased float progress may stop just short of exactly
		// 1.
		return active && started && progress >= 0.999F;
	}

	public static class_243 position() {
		// Returns a new vector on each call; before the first placement the array holds zeros.
		return new class_243(position[0], position[1], position[2]);
	}

	/**
	 * Needs both a player and a level. If already active, only the opening transition restarts
	 * from the current progress, so reopening during a close reverses smoothly without capturing
	 * the start view again.
	 */
	static void open() {
		class_310 client = class_310.method_1551();
		class_746 player = client.field_1724;
		if (player != null && client.field_1687 != null) {
			if (!active) {
				previousPerspective = client.field_1690.method_31044();
				class_4184 camera = client.field_1773.method_19418();
				float frameTime = client.method_61966().method_60637(false);
				// The start offset is measured at the current frame's partial tick, so it matches
				// what is on screen when the shot begins.
				pivot = camera.method_71156().method_1020(player.method_30950(frameTime));
				cameraEyeHeight = camera.method_19330();
				baseYaw = camera.method_19329();
				orbiting = !previousPerspective.method_31034() && pivot.method_37267() > 1.0;
				checkedObstruction = false;
				client.field_1690.method_31043(class_5498.field_26665);
				active = true;
				progress = 0.0F;
				startYaw = player.method_36454();
				// Writes startYaw into several of the player's yaw fields so they all agree as the
				// shot starts.
				player.method_5636(startYaw);
				player.field_6220 = startYaw;
				player.method_5847(startYaw);
				player.field_6259 = startYaw;
				// Must run while the framing factors still hold their earlier values, because
				// orbitPoint reads sideFactor and backFactor.
				computeCameraFit(client.field_1687, player);
				targetYaw = 0.0F;
				currentYaw = 0.0F;
				targetPitch = 0.0F;
				pitch = 0.0F;
				targetZoom = 1.0F;
				zoomScale = 1.0F;
				turnProgress = -1.0F;
				clearanceScale = 1.0F;
				flipped = false;
				// A zero timestamp makes the first updateAnimation use dt 0.
				lastFrameNanos = 0L;
			}

			started = true;
			// From progress 0, the distance is 1, so the open lasts 1.55 seconds divided by the
			// menu motion speed.
			startTransition(1.0F, 1.55F);
		}
	}

	static void close(boolean quick) {
		if (active) {
			if (started) {
				currentYaw = class_3532.method_15393(currentYaw);
				targetYaw = class_3532.method_15393(targetYaw);
				turnProgress = -1.0F;
			}

			started = false;
			// A quick close uses 0.55 seconds per unit of progress instead of 1.1.
			startTransition(0.0F, quick ? 0.55F : 1.1F);
		}
	}

	/**
	 * Only shortens a close in progress with no hold, capping the time left at 0.3 × max(0.35,
	 * progress) seconds. At progress 0.8 with 1.0 s left, the rest plays in 0.24 s; at progress
	 * 0.2 the cap is 0.105 s.
	 */
	static void hurry() {
		if (active && !started && !(holdProgress >= 0.0F)) {
			float remaining = duration - elapsed;
			float maxDuration = 0.3F * Math.max(0.35F, progress);
			if (remaining > maxDuration) {
				fromProgress = progress;
				targetProgress = 0.0F;
				elapsed = 0.0F;
				duration = maxDuration;
			}
		}
	}

	/**
	 * Tears down at once without animation, restoring the perspective only if it is still the one
	 * open() forced, so a perspective the user picked meanwhile is kept.
	 */
	static void reset() {
		if (active) {
			class_310 client = class_310.method_1551();
			if (previousPerspective != null && client.field_1690.method_31044() == class_5498.field_26665) {
				client.field_1690.method_31043(previousPerspective);
			}

			previousPerspective = null;
			active = false;
			started = false;
			progress = 0.0F;
			holdProgress = -1.0F;
		}
	}

	/**
	 * Duration scales with the progress still to travel, floored at 0.35 so short hops stay
	 * visible, then divides by the menu speed floored at 0.1. Closing from 0.2 at speed 1.1 with
	 * menu speed 1 gives 1.1 × 0.35 = 0.385 s.
	 */
	private static void startTransition(float target, float speed) {
		fromProgress = progress;
		targetProgress = target;
		elapsed = 0.0F;
		float distance = Math.max(0.35F, Math.abs(target - progress));
		duration = speed * distance / Math.max(0.1F, MotionPreset.MENU.speed());
	}

	private static void updateAnimation() {
		long now = System.nanoTime();
		// dt is capped at 0.1 s so a stalled frame cannot jump the animation.
		float dt = lastFrameNanos == 0L ? 0.0F : Math.min(0.1F, (float) (now - lastFrameNanos) / 1.0E9F);
		lastFrameNanos = now;
		frameDelta = dt;
		if (holdProgress >= 0.0F) {
			progress = holdProgress;
		} else {
			elapsed = Math.min(duration, elapsed + dt);
			float eased = duration <= 0.0F ? 1.0F : elapsed / duration;
			// The open easing is used whenever the target lies above the start, and the close
			// easing otherwise.
			Easing ease = targetProgress > fromProgress ? OPEN_EASE : CLOSE_EASE;
			progress = fromProgress + (targetProgress - fromProgress) * ease.apply(eased);
		}

		// Frame-rate independent smoothing: at 60 fps dt ≈ 0.0167, so ratio ≈ 0.14 and each frame
		// closes about 14% of the gap.
		float ratio = 1.0F - (float) Math.exp((double) (-dt) * 9.0);
		currentYaw += (targetYaw - currentYaw) * ratio;
		pitch += (targetPitch - pitch) * ratio;
		zoomScale += (targetZoom - zoomScale) * (1.0F - (float) Math.exp((double) (-dt) * 7.0));
		// The framing snaps into place on the first frame and eases afterwards.
		float frameRatio = flipped ? 1.0F - (float) Math.exp((double) (-dt) * 6.0) : 1.0F;
		sideFactor += (targetSideFactor - sideFactor) * frameRatio;
		backFactor += (targetBackFactor - backFactor) * frameRatio;
		flipped = true;
		if (turnProgress >= 0.0F) {
			turnProgress += dt;
			if (turnProgress >= turnLength) {
				turnProgress = -1.0F;
			}
		}

		// Ends the session only when closing, with progress near 0, the timer done and no hold;
		// restorePerspective clears active, and place() checks for that right after this call.
		if (!started && progress <= 5.0E-4F && elapsed >= duration && holdProgress < 0.0F) {
			restorePerspective();
		}
	}

	private static void restorePerspective() {
		class_310 client = class_310.method_1551();
		if (previousPerspective != null && client.field_1690.method_31044() == class_5498.field_26665) {
			client.field_1690.method_31043(previousPerspective);
		}

		if (previousPerspective == class_5498.field_26664) {
			client.field_1773.field_4012.method_3215(class_1268.field_5808);
			client.field_1773.field_4012.method_3215(class_1268.field_5810);
		}

		previousPerspective = null;
		active = false;
	}

	/**
	 * Sets only the targets; updateAnimation eases toward them after the first frame.
	 */
	static void frame(float side, float back) {
		targetSideFactor = side;
		targetBackFactor = back;
	}

	static void drag(float deltaYaw, float deltaPitch) {
		// Yaw is unbounded, while pitch is clamped so that pitchOffset plus pitch stays within
		// -28..62; with pitchOffset 24 the target lies within -52..38.
		targetYaw -= deltaYaw * 0.32F;
		targetPitch = class_3532.method_15363(targetPitch + deltaPitch * 0.24F, -28.0F - pitchOffset, 62.0F - pitchOffset);
		turnProgress = -1.0F;
	}

	static void zoom(double steps) {
		// Each step multiplies the zoom by 0.88, so two steps from 1.0 give 0.7744; the result is
		// clamped to 0.55..1.9.
		targetZoom = class_3532.method_15363(targetZoom * (float) Math.pow(0.88, steps), 0.55F, 1.9F);
	}

	static void resetView() {
		// Rounds yaw to the nearest whole turn so the view eases back without spinning round; a
		// target of 400 becomes 360.
		targetYaw = (float) Math.round(targetYaw / 360.0F) * 360.0F;
		targetPitch = 0.0F;
		targetZoom = 1.0F;
		turnProgress = -1.0F;
	}

	static boolean moved() {
		// Tolerances are 0.5 degrees for the angles and 0.01 for the zoom.
		return Math.abs(class_3532.method_15393(targetYaw)) > 0.5F || Math.abs(targetPitch) > 0.5F || Math.abs(targetZoom - 1.0F) > 0.01F;
	}

	static void overlook(float pitch, float zoom) {
		targetPitch = class_3532.method_15363(pitch, -28.0F - pitchOffset, 62.0F - pitchOffset);
		targetZoom = class_3532.method_15363(zoom, 0.55F, 1.9F);
		turnProgress = -1.0F;
	}

	static void turntable(float seconds) {
		// Current and target yaw are made equal so that easing adds no motion, and place() then
		// adds 360 degrees over turnLength.
		float yaw = class_3532.method_15393(currentYaw);
		currentYaw = yaw;
		targetYaw = yaw;
		turnProgress = 0.0F;
		turnLength = seconds / Math.max(0.1F, MotionPreset.MENU.speed());
	}

	static boolean turning() {
		return turnProgress >= 0.0F;
	}

	static void hold(float target) {
		// A negative target releases the hold, restarting a 0.4 s ease from the current progress
		// toward the existing targetProgress; values above 1 are clamped to 1.
		holdProgress = target < 0.0F ? -1.0F : Math.min(1.0F, target);
		if (holdProgress < 0.0F) {
			fromProgress = progress;
			elapsed = 0.0F;
			duration = 0.4F;
		}
	}

	/**
	 * Records the game's field of view and blends it toward computeZoomFov by fovEase(progress);
	 * while inactive, the input passes through.
	 */
	public static float fov(float fov) {
		if (!active) {
			return fov;
		} else {
			baseFov = fov;
			return class_3532.method_16439(fovEase(progress), fov, computeZoomFov());
		}
	}

	/**
	 * Starts from a 46 degree view and widens it as clearance shrinks: a scale of 0.5 gives
	 * 2·atan(0.4245/0.5) ≈ 80.7 degrees. The 0.42 floor bounds the widening.
	 */
	private static float computeZoomFov() {
		float scale = Math.max(0.42F, clearanceScale);
		double numerator = Math.toRadians(23.0F);
		double tangent = Math.tan(numerator) / scale;
		double result = 2.0 * Math.atan(tangent);
		return (float) Math.toDegrees(result);
	}

	/**
	 * Only for the local player once a position is stored; the hide radius is 0.9 × height/1.8, so
	 * for a height of 1.8 the player is hidden when the camera comes within 0.9 of the eye.
	 */
	public static boolean hides(class_1297 entity) {
		class_310 client = class_310.method_1551();
		if (active && entity == client.field_1724 && hasPosition) {
			class_243 eyePos = entity.method_5836(client.method_61966().method_60637(false));
			double dx = position[0] - eyePos.field_1352;
			double dy = position[1] - eyePos.field_1351;
			double dz = position[2] - eyePos.field_1350;
			double heightRatio = Math.max(0.05, entity.method_17682() / 1.8);
			double hideDistance = 0.9 * heightRatio;
			return dx * dx + dy * dy + dz * dz < hideDistance * hideDistance;
		} else {
			return false;
		}
	}

	/**
	 * Returns false and leaves the output arrays untouched unless active and called for the game
	 * camera with the local player in the current level; any other entity or level triggers
	 * reset().
	 */
	public static boolean place(class_4184 game, class_1937 level, class_1297 entity, float partialTick, double[] outPosition, float[] outAngles) {
		class_310 client = class_310.method_1551();
		if (!active) {
			return false;
		} else if (game != client.field_1773.method_19418()) {
			return false;
		} else if (client.field_1724 != null && entity == client.field_1724 && level == client.field_1687) {
			updateAnimation();
			if (!active) {
				return false;
			} else {
				class_746 player = client.field_1724;
				float progress = JumpCircleCamera.progress;
				class_243 bodyPos = player.method_30950(partialTick);
				float avatarWidth = player.method_17682() * VisualHooks.bodyHeight(player);
				class_243 pivot = bodyPos.method_1031(0.0, avatarWidth * 0.53, 0.0);
				// User yaw, pitch and the turntable fade in only over the last 28% of progress;
				// progress 0.86 gives 0.5 before smoothstep.
				float zoomCenter = Easing.SMOOTHSTEP.apply(clamp01((progress - 0.72F) / 0.28F));
				float chest = turnProgress >= 0.0F ? 360.0F * Easing.SINE_IN_OUT.apply(turnProgress / turnLength) : 0.0F;
				float orbitYaw = startYaw + yawOffset + (currentYaw + chest) * zoomCenter;
				float orbitPitch = pitchOffset + pitch * zoomCenter;
				double fovTangent = Math.tan(Math.toRadians(23.0F));
				// Distance at which a span of 1.12 × avatarWidth / 0.47 fits a 46 degree view;
				// avatarWidth 1.8 gives 4.289 / 0.849 ≈ 5.05.
				double baseDistance = (double) (1.12F * avatarWidth / BODY_WIDTH) / (2.0 * fovTangent);
				float distance = (float) baseDistance * zoomScale;
				class_243 forward = class_243.method_1030(orbitPitch, orbitYaw + 180.0F);
				class_243 right = forward.method_1036(new class_243(0.0, 1.0, 0.0)).method_1029();
				class_243 up = right.method_1036(forward);
				double ratio = tangentHalf(client);
				// Backs off along forward by the distance, then shifts along right by sideFactor
				// scaled with the aspect tangent and along up by backFactor.
				class_243 desired = pivot.method_1020(forward.method_1021(distance)).method_1020(right.method_1021(sideFactor * distance * ratio)).method_1020(up.method_1021(backFactor * distance * fovTangent));
				float clear = cameraClearance(level, player, pivot, desired);
				// Clearance drops instantly so the camera never enters blocks, but rises back at a
				// rate of 4 per second to avoid popping.
				clearanceScale = clear < clearanceScale ? clear : clearanceScale + (clear - clearanceScale) * (1.0F - (float) Math.exp((double) (-frameDelta) * 4.0));
				float fitScale = Math.max(0.42F, clearanceScale);
				class_243 camera = pivot.method_1020(forward.method_1021(distance * fitScale)).method_1020(right.method_1021(sideFactor * distance * ratio)).method_1020(up.method_1021(backFactor * distance * fovTangent));
				// Re-checks the shortened spot, because the side and up offsets move it off the
				// ray that was first tested.
				if (fitScale > clearanceScale + 0.001F || clearanceScale < 0.999F) {
					float sweep = cameraClearance(level, player, pivot, camera);
					if (sweep < 1.0F) {
						camera = pivot.method_1019(camera.method_1020(pivot).method_1021(sweep));
					}
				}

				float spin = (currentYaw + chest) * zoomCenter;
				// Sweeps the angle round the pivot from the start offset to the framed one by
				// progress, lerping radius and height; 0.01745 converts degrees to radians.
				if (orbiting) {
					class_243 startVec = bodyPos.method_1019(JumpCircleCamera.pivot).method_1020(pivot);
					class_243 currentVec = camera.method_1020(pivot);
					double startAngle = Math.atan2(startVec.field_1350, startVec.field_1352);
					double delta = class_3532.method_15338(Math.toDegrees(Math.atan2(currentVec.field_1350, currentVec.field_1352) - startAngle));
					double sweptAngle = startAngle + delta * 0.01745329238474369 * progress;
					double radius = class_3532.method_16436(progress, startVec.method_37267(), currentVec.method_37267());
					camera = pivot.method_1031(Math.cos(sweptAngle) * radius, class_3532.method_16436(progress, startVec.field_1351, currentVec.field_1351), Math.sin(sweptAngle) * radius);
					float hullscan = cameraClearance(level, player, pivot, camera);
					if (hullscan < 1.0F) {
						camera = pivot.method_1019(camera.method_1020(pivot).method_1021(hullscan));
					}

					float bodyYaw = startYaw + yawOffset + 180.0F;
					bodyYaw = class_3532.method_15393(bodyYaw - cameraEyeHeight);
					return storeResult(camera, cameraEyeHeight + (bodyYaw + spin) * progress, class_3532.method_16439(progress, baseYaw, orbitPitch), outPosition, outAngles);
				} else {
					// Follows a cubic bezier from the eye through control points ahead of the look
					// direction to the framed spot; t is eased as 1 - (1 - p)^2.2, so p 0.5 gives
					// 0.78.
					class_243 eye = player.method_5836(partialTick);
					float firstYaw = player.method_5705(partialTick);
					float firstPitch = player.method_5695(partialTick);
					class_243 look = class_243.method_1030(0.0F, firstYaw);
					double cameraDistance = camera.method_1022(eye);
					class_243 control = eye.method_1019(look.method_1021(cameraDistance * 0.42)).method_1031(0.0, cameraDistance * 0.06, 0.0);
					class_243 approach = camera.method_1020(pivot);
					class_243 approachDir = camera.method_1020(approach.method_1027() < 1.0E-6 ? class_243.field_1353 : approach.method_1029().method_1021(cameraDistance * 0.15));

					if (!checkedObstruction && started) {
						checkedObstruction = true;
						obstructed = hasObstruction(level, player, eye, control, approachDir, camera);
					}

					// When the path is blocked, both control points lie on the pivot-to-camera
					// line, so the path runs nearly straight toward the pivot side.
					if (obstructed) {
						control = pivot.method_1019(approach.method_1021(0.35));
						approachDir = pivot.method_1019(approach.method_1021(0.7));
					}

					class_243 finalPos = cubicBezier(eye, control, approachDir, camera, 1.0F - (float) Math.pow(1.0F - progress, 2.2));
					float firstScan = cameraClearance(level, player, pivot, finalPos);
					if (firstScan < 1.0F) {
						finalPos = pivot.method_1019(finalPos.method_1020(pivot).method_1021(firstScan));
					}

					// The turn of the view ramps in between progress 0.02 and 0.88.
					float yawBlend = Easing.SINE_IN_OUT.apply(clamp01((progress - 0.02F) / 0.86F));
					float startBodyYaw = startYaw + yawOffset + 180.0F;
					float yawDelta = class_3532.method_15393(startBodyYaw - firstYaw);
					// A positive delta has 360 subtracted, so the turn always runs the same way;
					// for example 30 becomes -330.
					if (yawDelta > 0.0F) {
						yawDelta -= 360.0F;
					}

					return storeResult(finalPos, firstYaw + (yawDelta + spin) * yawBlend, class_3532.method_16439(yawBlend, firstPitch, orbitPitch), outPosition, outAngles);
				}
			}
		} else {
			reset();
			return false;
		}
	}

	/**
	 * Copies the result into the static state, for position() and hides(), and into the caller's
	 * arrays, and sets hasPosition.
	 */
	private static boolean storeResult(class_243 position, float pitch, float yaw, double[] outPosition, float[] outAngles) {
		JumpCircleCamera.position[0] = position.field_1352;
		JumpCircleCamera.position[1] = position.field_1351;
		JumpCircleCamera.position[2] = position.field_1350;
		outputPitch = pitch;
		outputYaw = yaw;
		hasPosition = true;
		outPosition[0] = position.field_1352;
		outPosition[1] = position.field_1351;
		outPosition[2] = position.field_1350;
		outAngles[0] = pitch;
		outAngles[1] = yaw;
		return true;
	}

	/**
	 * Samples 12 points along the same eased bezier used in place() and ray-casts each segment;
	 * the first hit returns true.
	 */
	private static boolean hasObstruction(class_1937 level, class_1297 entity, class_243 eye, class_243 first, class_243 second, class_243 destination) {
		class_243 previous = eye;

		for (int step = 1; step <= 12; ++step) {
			float query = (float) step / 12.0F;
			class_243 next = cubicBezier(eye, first, second, destination, 1.0F - (float) Math.pow(1.0F - query, 2.2));
			if (level.method_17742(new class_3959(previous, next, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, entity)).method_17783() != class_239.class_240.field_1333) {
				return true;
			}

			previous = next;
		}

		return false;
	}

	/**
	 * Reaches 1 at progress 1/1.15 ≈ 0.87, so the field of view settles before the movement ends.
	 */
	private static float fovEase(float t) {
		return Easing.SMOOTHSTEP.apply(clamp01(t * 1.15F));
	}

	/**
	 * Tests 3 × 8 orbit samples at 1.1 times the needed distance, then takes the first frontal
	 * sample clear by 0.92, then by 0.5, else the most open one.
	 */
	private static void computeCameraFit(class_1937 level, class_746 player) {
		class_310 client = class_310.method_1551();
		float avatarWidth = player.method_17682() * VisualHooks.bodyHeight(player);
		class_243 pivot = player.method_73189().method_1031(0.0, avatarWidth * 0.53, 0.0);
		float requiredDistance = (float) ((double) (1.12F * avatarWidth / BODY_WIDTH) / (2.0 * Math.tan(Math.toRadians(23.0F))));
		double ratio = tangentHalf(client);
		float[][] clearances = new float[PITCH_STEPS.length][YAW_OFFSETS.length];

		for (int pitchIndex = 0; pitchIndex < PITCH_STEPS.length; ++pitchIndex) {
			for (int yawIndex = 0; yawIndex < YAW_OFFSETS.length; ++yawIndex) {
				class_243 sample = orbitPoint(pivot, player.method_36454() + YAW_OFFSETS[yawIndex], PITCH_STEPS[pitchIndex], requiredDistance * 1.1F, ratio, 23.0F);
				clearances[pitchIndex][yawIndex] = cameraClearance(level, player, pivot, sample);
			}
		}

		float[] thresholds = new float[]{0.92F, 0.5F};

		// Prefer a frontal angle that is clear enough, relaxing the threshold once.
		for (float threshold : thresholds) {
			for (int pitchIndex = 0; pitchIndex < PITCH_STEPS.length; ++pitchIndex) {
				for (int yawIndex = 0; yawIndex < YAW_OFFSETS.length; ++yawIndex) {
					// Rear offsets beyond 90 degrees are skipped in the threshold passes.
					if (Math.abs(YAW_OFFSETS[yawIndex]) > 90.0F) {
						continue;
					}

					if (clearances[pitchIndex][yawIndex] >= threshold) {
						yawOffset = YAW_OFFSETS[yawIndex];
						pitchOffset = PITCH_STEPS[pitchIndex];
						return;
					}
				}
			}
		}

		// Otherwise take the most open sample.
		int bestPitch = 0;
		int bestYaw = 0;

		for (int pitchIndicator = 0; pitchIndicator < PITCH_STEPS.length; ++pitchIndicator) {
			for (int yawIndicator = 0; yawIndicator < YAW_OFFSETS.length; ++yawIndicator) {
				float candidate = clearances[pitchIndicator][yawIndicator];
				// A sample must beat the best one by more than 0.05, so earlier entries win near
				// ties.
				float current = clearances[bestPitch][bestYaw] + 0.05F;
				if (candidate > current) {
					bestPitch = pitchIndicator;
					bestYaw = yawIndicator;
				}
			}
		}

		yawOffset = YAW_OFFSETS[bestYaw];
		pitchOffset = PITCH_STEPS[bestPitch];
	}

	private static class_243 orbitPoint(class_243 pivot, float yaw, float angle, float distance, double ratio, float fovDegrees) {
		class_243 forward = class_243.method_1030(angle, yaw + 180.0F);
		class_243 right = forward.method_1036(new class_243(0.0, 1.0, 0.0)).method_1029();
		class_243 up = right.method_1036(forward);
		double tangent = Math.tan(Math.toRadians(fovDegrees));
		return pivot.method_1020(forward.method_1021(distance)).method_1020(right.method_1021(sideFactor * distance * ratio)).method_1020(up.method_1021(backFactor * distance * tangent));
	}

	/**
	 * Returns the usable fraction of the pivot-to-desired distance: the nearest hit minus 0.2,
	 * floored so the camera keeps at least 0.7 from the pivot, or the full distance if that is
	 * shorter. At distance 5 with a hit at 2.2, the result is 0.4.
	 */
	private static float cameraClearance(class_1937 level, class_1297 entity, class_243 pivot, class_243 desired) {
		class_243 forward = desired.method_1020(pivot);
		double originalDistance = forward.method_1033();
		if (originalDistance < 1.0E-4) {
			return 1.0F;
		}

		double best = originalDistance;

		// Casts the centre ray and four slightly shifted rays, keeping the nearest hit.
		for (int pitchIndex = 0; pitchIndex < 5; ++pitchIndex) {
			double radius = pitchIndex == 1 ? 0.1 : pitchIndex == 2 ? -0.1 : 0.0;
			double height = pitchIndex == 3 ? 0.1 : pitchIndex == 4 ? -0.1 : 0.0;
			double depth = pitchIndex == 1 ? 0.1 : pitchIndex == 2 ? 0.1 : pitchIndex == 3 ? -0.1 : 0.0;
			class_243 from = pivot.method_1031(radius, height, depth);
			class_243 to = desired.method_1031(radius, height, depth);

			class_239 hit = level.method_17742(new class_3959(from, to, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, entity));
			if (hit.method_17783() != class_239.class_240.field_1333) {
				best = Math.min(best, hit.method_17784().method_1022(from) - 0.2);
			}
		}

		return (float) Math.clamp(best / originalDistance, Math.min(1.0, 0.7 / originalDistance), 1.0);
	}

	/**
	 * Horizontal half-frustum tangent: tan 23° times the aspect, with the aspect floored at 0.2
	 * and the height at 1; 1920×1080 gives about 0.755.
	 */
	private static double tangentHalf(class_310 client) {
		int screenWidth = client.method_22683().method_4489();
		int screenHeight = client.method_22683().method_4506();
		double aspect = Math.max(0.2, (double) screenWidth / Math.max(1, screenHeight));
		double halfFov = Math.tan(Math.toRadians(23.0F));
		return halfFov * aspect;
	}

	/**
	 * Bernstein weights of a cubic bezier: t 0 returns start and t 1 returns end.
	 */
	private static class_243 cubicBezier(class_243 start, class_243 control1, class_243 control2, class_243 end, float t) {
		float inverse = 1.0F - t;
		double c0 = inverse * inverse * inverse;
		double c1 = 3.0F * inverse * inverse * t;
		double c2 = 3.0F * inverse * t * t;
		double c3 = t * t * t;
		return new class_243(start.field_1352 * c0 + control1.field_1352 * c1 + control2.field_1352 * c2 + end.field_1352 * c3, start.field_1351 * c0 + control1.field_1351 * c1 + control2.field_1351 * c2 + end.field_1351 * c3, start.field_1350 * c0 + control1.field_1350 * c1 + control2.field_1350 * c2 + end.field_1350 * c3);
	}

	private static Easing bezierEase(float x1, float y1, float x2, float y2) {
		return Easing.bezier(x1, y1, x2, y2);
	}

	private static float clamp01(float value) {
		if (value < 0.0F) {
			return 0.0F;
		}

		return Math.min(value, 1.0F);
	}

	static String describe() {
		// Locale.ROOT keeps the decimal separator independent of the user's locale.
		return String.format(Locale.ROOT, DESCRIBE_FORMAT, startYaw, active, started, progress, yawOffset, currentYaw, pitch, zoomScale, clearanceScale, position[0], position[1], position[2], outputPitch, outputYaw, sideFactor, backFactor, baseFov);
	}
}
