/*
 * Drives a scripted camera around the local player and hands each frame's pose to the renderer.
 * open() saves the vanilla perspective and camera pose, switches to third person, picks a resting
 * angle with findBestPitch and starts an eased transition; close(), hurry(), hold() and reset()
 * steer or end it. Every frame place() first advances timing and smoothing in updateCamera(), then
 * computes a framed destination that is pulled in by clearanceRatio ray tests. The camera reaches
 * that destination either by a Bézier flight from the eyes or by a swing from a saved distant
 * third-person orbit. fov() and hides() read the same static state, so only one effect can run at
 * a time. The input methods only set targets, which updateCamera eases toward.
 */
package dev.bellevo.features.shockwave;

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

/**
 * Shockwave camera: a short camera move around the player, with free-look, a turntable and a close
 * back to the player's own view.
 *
 * <p>Rendering asks this class for the camera position and rotation of each frame.
 */
public final class ShockwaveEffect {
    /**
     * Base durations in seconds. startTransition scales them by the share of the 0..1 range left
     * to cover (at least 0.35) and by the menu speed; closing from progress 0.4 at speed 1 takes
     * 1.10 × 0.4 = 0.44 s.
     */
    private static final float OPEN_TIME = 1.55f;
    private static final float CLOSE_TIME = 1.10f;

    /** Vertical field of view of the effect camera, in degrees. */
    static final float FULL_FOV = 46.0f;
    /**
     * Share of the frame that the scaled body (times 1.12) should fill; with height 1.8 this gives
     * 2.016 / 0.47 / (2 · tan 23°) ≈ 5.05 blocks of camera distance at zoom 1.
     */
    private static final float SENSOR_HEIGHT = 0.47f;
    /**
     * Initial yaw offset and pitch; findBestPitch overwrites yawOffset and pitchBase on every
     * fresh open.
     */
    private static final float BASE_YAW = 27.0f;
    private static final float BASE_HEIGHT = 6.0f;

    /**
     * Candidate yaw offsets from the player's yaw, in the order findBestPitch tries them; entries
     * beyond 90 degrees can only win in its fallback pass.
     */
    private static final float[] ANGLE_STEPS = {27.0f, -27.0f, 0.0f, 70.0f, -70.0f, 115.0f, -115.0f, 180.0f};
    /**
     * Candidate resting pitches; lower ones are tried first for each threshold.
     */
    private static final float[] PITCH_STEPS = {6.0f, 24.0f, 42.0f};

    /**
     * hides() uses 0.90 times height/1.8, so a 1.8-tall player gets a 0.9-block radius.
     */
    private static final double HIDE_RADIUS_FACTOR = 0.90;

    /**
     * Minimum distance in blocks that clearanceRatio keeps, whatever the rays hit.
     */
    private static final double SIDE_MARGIN = 0.70;
    private static final double MIN_ASPECT = 0.20;
    /**
     * Floor on how far the camera distance may contract; it also caps the FOV widening in
     * computeFov at about 90.6 degrees (2 · atan(tan 23° / 0.42)).
     */
    private static final float MIN_DISTANCE_SCALE = 0.42f;

    private static final float HALF_WEIGHT = 0.50f;

    /**
     * Bounds on the zoom multiplier applied to the camera distance.
     */
    private static final float MIN_CAMERA_ZOOM = 0.55f;
    private static final float MAX_CAMERA_ZOOM = 1.90f;
    /**
     * Absolute pitch limits; drag and overlook clamp the offset pitch to these minus pitchBase, so
     * with pitchBase 24 the offset stays in [-52, 38].
     */
    private static final float MIN_PITCH = -28.0f;
    private static final float MAX_PITCH = 62.0f;
    /**
     * RISE_EASE is used when progress moves up (opening), FALL_EASE when it moves down (closing).
     */
    private static final Easing RISE_EASE = bezierCurve(0.42f, 0.00f, 0.12f, 1.00f);
    private static final Easing FALL_EASE = bezierCurve(0.45f, 0.00f, 0.25f, 1.00f);

    /**
     * True from open() until close() is called, while active stays true until the close has run
     * out, so the two together tell opening or open from closing.
     */
    private static boolean opened;

    private static boolean active;
    /** The player's perspective before the effect, restored when it closes. */
    private static @Nullable class_5498 savedPerspective;

    /**
     * progress is eased from progressFrom to progressTarget; holdTime is the seconds elapsed in
     * that transition and duration is its length.
     */
    private static float progress;
    private static float progressFrom;
    private static float progressTarget;
    private static float holdTime;
    private static float duration = 1.0f;
    /**
     * Zero marks that no frame has been timed yet, so the next update uses dt = 0.
     */
    private static long lastNanos;
    /**
     * Last clamped dt, kept for the distance recovery in place().
     */
    private static float frameDelta;
    /**
     * Negative when not held; otherwise the fixed progress hold() pinned.
     */
    private static float holdAmount = -1.0f;

    /**
     * Selects the orbit-swing path in place(); clipped and occlusionChecked cache one flight-path
     * block test per open.
     */
    private static boolean distantThirdPerson;
    private static boolean clipped;
    private static boolean occlusionChecked;

    /** Where vanilla placed the camera relative to the player when the effect opened. */
    private static class_243 cameraOffset = class_243.field_1353;
    /**
     * Vanilla camera rotation at open, the start of the distant-path rotation blend.
     */
    private static float savedYaw;
    private static float savedPitch;

    /** Player yaw at open time. */
    private static float baseYaw;
    /**
     * Resting offsets chosen by findBestPitch: yaw relative to baseYaw, and absolute pitch.
     */
    private static float yawOffset = BASE_YAW;
    private static float pitchBase = BASE_HEIGHT;

    /**
     * Framing shifts as fractions of the visible half-width (tilt) and half-height (lean) at the
     * camera distance; they ease toward the targets set by frame().
     */
    private static float tilt = -0.30f;
    private static float lean = 0.08f;
    private static float targetTilt = -0.30f;
    private static float targetLean = 0.08f;
    private static boolean settling;

    /**
     * Last vanilla FOV passed to fov(); only describe() reads it.
     */
    private static float baseFov = 70.0f;

    /**
     * turnYaw and pitchShift are smoothed followers of targetYaw and pitch, which input sets
     * directly.
     */
    private static float turnYaw;
    private static float pitchShift;
    private static float targetYaw;
    private static float pitch;

    private static float zoomCurrent = 1.0f;
    private static float targetZoom = 1.0f;

    /** Time into the current turntable turn, -1 when no turn is running. */
    private static float turnTime = -1.0f;
    private static float turnDuration = 1.0f;
    /**
     * Share of the full distance that is clear of blocks; it drops at once and recovers smoothly
     * in place().
     */
    private static float distanceScale = 1.0f;

    /**
     * Last pose written by emit(); hasPosition keeps hides() false until the first emit.
     */
    private static final double[] cameraPos = new double[3];
    private static float outYaw;
    private static float outPitch;
    private static boolean hasPosition;

    /**
     * Decoded once at class initialisation; describe() uses it as its format string.
     */
    private static final String DESCRIBE_FORMAT = decode("");

    private ShockwaveEffect() {}

    public static boolean active() {
        return active;
    }

    public static float progress() {
        return progress;
    }

    /** Fully open and no longer mid-transition. */
    public static boolean settled() {
        // Also false during a close even while progress is still near 1, because close() clears
        // opened.
        return active && opened && progress >= 0.999f;
    }

    /** Current camera position. */
    public static class_243 position() {
        // Builds a new value from the cached array each call, so callers can't alter the stored
        // pose.
        return new class_243(cameraPos[0], cameraPos[1], cameraPos[2]);
    }

    static void open() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // Without a player or a world there is nothing to frame, so open is a no-op.
        if (player == null || client.field_1687 == null) {
            return;
        }
        // Reopening mid-close resumes from the current progress; the perspective and camera pose
        // saved at the first open are kept.
        if (active) {
            opened = true;
            startTransition(1.0f, OPEN_TIME);
            return;
        }

        // Must be read before the switch to third person below, or the restore would give back
        // third person.
        savedPerspective = client.field_1690.method_31044();

        /* Remember where vanilla put the camera relative to the player, so the move can start there. */
        class_4184 camera = client.field_1773.method_19418();
        // The offset is taken relative to the same interpolated point place() uses later, so the
        // distant swing starts where the camera was.
        float tickDelta = client.method_61966().method_60637(false);
        cameraOffset = camera.method_71156().method_1020(player.method_30950(tickDelta));
        savedYaw = camera.method_19330();
        savedPitch = camera.method_19329();
        // A distant start needs a saved perspective that fails method_31034 and a saved offset
        // whose method_37267 exceeds 1.0.
        distantThirdPerson = !savedPerspective.method_31034()
                && cameraOffset.method_37267() > 1.0;
        // Cleared so the flight path is tested for blocks on the first opened frame.
        occlusionChecked = false;

        /* Switch to third person so the player model is rendered. */
        client.field_1690.method_31043(class_5498.field_26665);
        active = true;
        progress = 0.0f;
        // All of the player's yaw fields are set to baseYaw, so the model faces the direction the
        // candidate angles are measured from.
        baseYaw = player.method_36454();
        player.method_5636(baseYaw);
        player.field_6220 = baseYaw;
        player.method_5847(baseYaw);
        player.field_6259 = baseYaw;

        // Runs while tilt and lean still hold their previous values, which offsetPoint reads.
        findBestPitch(client.field_1687, player);

        // Clears free-look, zoom, turntable and distance state left over from an earlier session;
        // lastNanos = 0 gives the first update a zero dt.
        turnYaw = 0.0f;
        targetYaw = 0.0f;
        pitch = 0.0f;
        pitchShift = 0.0f;
        targetZoom = 1.0f;
        zoomCurrent = 1.0f;
        turnTime = -1.0f;
        distanceScale = 1.0f;
        settling = false;
        lastNanos = 0L;

        opened = true;
        // From progress 0 this gives 1.55 × 1 / speed, so 1.55 s at speed 1.
        startTransition(1.0f, OPEN_TIME);
    }

    /**
     * @param instant use the shorter close time
     */
    static void close(boolean instant) {
        // Closing an inactive effect does nothing.
        if (!active) {
            return;
        }
        // Only the first close wraps the angles to [-180, 180], so the camera does not unwind
        // several whole turns on the way back; a running turntable is dropped.
        if (opened) {
            /* Carry the current rotation into the close. */
            turnYaw = class_3532.method_15393(turnYaw);
            targetYaw = class_3532.method_15393(targetYaw);
            turnTime = -1.0f;
        }
        opened = false;
        // From progress 1 at speed 1 an instant close takes 0.55 s, a normal one 1.10 s.
        startTransition(0.0f, instant ? 0.55f : CLOSE_TIME);
    }

    /** Shortens a close that is already running, scaled by how far open the view still is. */
    static void hurry() {
        // Applies only while a close is running and progress is not held.
        if (!active || opened || holdAmount >= 0.0f) {
            return;
        }
        // Caps the remaining close time at 0.3 s × max(0.35, progress): at progress 0.8 the cap is
        // 0.24 s, so a close with more time left restarts from the current progress and reaches 0
        // in 0.24 s.
        float remaining = duration - holdTime;
        float cap = 0.3f * Math.max(0.35f, progress);
        if (remaining > cap) {
            progressFrom = progress;
            progressTarget = 0.0f;
            holdTime = 0.0f;
            duration = cap;
        }
    }

    /** Close immediately and restore the saved perspective. */
    static void reset() {
        // Immediate end with no transition. The perspective is restored only if it is still third
        // person, so a perspective the user picked meanwhile stands. Unlike restoreState, this
        // does not reset the held-item renderer.
        if (!active) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (savedPerspective != null && client.field_1690.method_31044() == class_5498.field_26665) {
            client.field_1690.method_31043(savedPerspective);
        }
        savedPerspective = null;
        active = false;
        opened = false;
        progress = 0.0f;
        holdAmount = -1.0f;
    }

    private static void startTransition(float target, float time) {
        progressFrom = progress;
        progressTarget = target;
        holdTime = 0.0f;
        // The duration scales with the distance to cover, floored at 0.35 of the base time, and
        // divides by the menu speed floored at 0.1. Opening from 0.6 takes 1.55 × 0.4 = 0.62 s,
        // and from 0.9 it takes 1.55 × 0.35 ≈ 0.54 s.
        duration = time * Math.max(0.35f, Math.abs(target - progress))
                / Math.max(0.1f, MotionPreset.MENU.speed());
    }

    private static void updateCamera() {
        long now = System.nanoTime();
        // dt is capped at 0.1 s, so a stalled frame cannot skip most of a transition.
        float dt = lastNanos == 0L ? 0.0f : Math.min(0.10f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;
        frameDelta = dt;

        // A hold overrides the transition clock, which stays paused.
        if (holdAmount >= 0.0f) {
            progress = holdAmount;
        } else {
            // holdTime saturates at duration, so linear ends at exactly 1; a zero duration jumps
            // straight to the target.
            holdTime = Math.min(duration, holdTime + dt);
            float linear = duration <= 0.0f ? 1.0f : holdTime / duration;
            Easing easing = progressTarget > progressFrom ? RISE_EASE : FALL_EASE;
            progress = progressFrom + (progressTarget - progressFrom) * easing.apply(linear);
        }

        // Frame-rate independent smoothing: at 60 fps dt ≈ 0.0167 gives blend ≈ 0.139 per frame,
        // and dt = 0 leaves everything in place.
        float blend = 1.0f - (float) Math.exp(-dt * 9.0);
        turnYaw += (targetYaw - turnYaw) * blend;
        pitchShift += (pitch - pitchShift) * blend;
        zoomCurrent += (targetZoom - zoomCurrent) * (1.0f - (float) Math.exp(-dt * 7.0));
        /* The framing jumps to its target on the first update and eases afterwards. */
        blend = !settling ? 1.0f : 1.0f - (float) Math.exp(-dt * 6.0);
        tilt += (targetTilt - tilt) * blend;
        lean += (targetLean - lean) * blend;
        settling = true;
        // Ending the turn drops the spin term in place() from its final value back to 0 while
        // targetYaw is unchanged.
        if (turnTime >= 0.0f) {
            turnTime += dt;
            if (turnTime >= turnDuration) {
                turnTime = -1.0f;
            }
        }
        /* Fully closed and not held: give the view back. */
        if (!opened && progress <= 0.0005f && holdTime >= duration && holdAmount < 0.0f) {
            restoreState();
        }
    }

    /** Revert the camera to the saved perspective and release state. */
    private static void restoreState() {
        class_310 client = class_310.method_1551();
        if (savedPerspective != null && client.field_1690.method_31044() == class_5498.field_26665) {
            client.field_1690.method_31043(savedPerspective);
        }
        // The comparison uses the saved value before it is cleared below.
        if (savedPerspective == class_5498.field_26664) {
            /* Back in first person: reset the held-item renderer for both hands. */
            client.field_1773.field_4012.method_3215(class_1268.field_5808);
            client.field_1773.field_4012.method_3215(class_1268.field_5810);
        }
        savedPerspective = null;
        active = false;
    }

    /**
     * Sets the framing targets that {@code tilt} and {@code lean} ease toward.
     */
    static void frame(float tiltTarget, float leanTarget) {
        // Right after open, the first updateCamera snaps tilt and lean to these targets; later
        // changes ease in.
        targetTilt = tiltTarget;
        targetLean = leanTarget;
    }

    /**
     * Manual free-look: turns the camera around the player and tilts it within the pitch limits.
     */
    static void drag(float dx, float dy) {
        // One unit of dx turns 0.32 degrees and one of dy tilts 0.24 degrees; with pitchBase 42
        // the pitch offset stays in [-70, 20]. Dragging stops any turntable.
        targetYaw -= dx * 0.32f;
        pitch = class_3532.method_15363(pitch + dy * 0.24f,
                MIN_PITCH - pitchBase, MAX_PITCH - pitchBase);
        turnTime = -1.0f;
    }

    /**
     * @param ticks scroll-wheel notches; each scales the distance geometrically, within the zoom limits.
     */
    static void zoom(double ticks) {
        // Each notch multiplies by 0.88, and negative notches divide by it; five notches from 1.0
        // give 0.88^5 ≈ 0.528, clamped to 0.55.
        targetZoom = class_3532.method_15363(targetZoom * (float) Math.pow(0.88, ticks),
                MIN_CAMERA_ZOOM, MAX_CAMERA_ZOOM);
    }

    /** Recenter: level the camera, reset the zoom and settle to the nearest multiple of 360 degrees. */
    static void resetView() {
        // Rounding to a whole turn lets turnYaw settle without spinning back: targetYaw 500
        // becomes 360, which looks the same as 0.
        targetYaw = Math.round(targetYaw / 360.0f) * 360.0f;
        pitch = 0.0f;
        targetZoom = 1.0f;
        turnTime = -1.0f;
    }

    static boolean moved() {
        // Wrapping the yaw means whole extra turns count as unmoved; changes under 0.5 degrees or
        // 0.01 zoom are ignored.
        return Math.abs(class_3532.method_15393(targetYaw)) > 0.5f
                || Math.abs(pitch) > 0.5f
                || Math.abs(targetZoom - 1.0f) > 0.01f;
    }

    /** Sets the target pitch and zoom, clamped to their limits. */
    static void overlook(float pitchTarget, float zoomTarget) {
        // pitchTarget is an offset from pitchBase, clamped the same way as in drag().
        pitch = class_3532.method_15363(pitchTarget, MIN_PITCH - pitchBase, MAX_PITCH - pitchBase);
        targetZoom = class_3532.method_15363(zoomTarget, MIN_CAMERA_ZOOM, MAX_CAMERA_ZOOM);
        turnTime = -1.0f;
    }

    /**
     * Starts one full turn around the player. The current rotation is first wrapped onto [-180, 180].
     */
    static void turntable(float seconds) {
        // Both angles snap to the wrapped value, so smoothing does not chase whole turns during
        // the spin; the length divides by the menu speed floored at 0.1.
        targetYaw = turnYaw = class_3532.method_15393(turnYaw);
        turnTime = 0.0f;
        turnDuration = seconds / Math.max(0.1f, MotionPreset.MENU.speed());
    }

    static boolean turning() {
        return turnTime >= 0.0f;
    }

    /** Freeze the effect at a constant amount in [0,1]; a negative amount releases it. */
    static void hold(float amount) {
        // Values at or above zero are pinned, capped at 1; releasing restarts a 0.4 s transition
        // from the held value toward the unchanged progressTarget.
        holdAmount = amount < 0.0f ? -1.0f : Math.min(1.0f, amount);
        if (holdAmount < 0.0f) {
            progressFrom = progress;
            holdTime = 0.0f;
            duration = 0.4f;
        }
    }

    /* ---- Camera integration ---- */

    /**
     * The FOV this frame wants, given the value vanilla would use.
     * Blended from {@code normal} by the eased progress so the transition stays continuous.
     */
    public static float fov(float normal) {
        // Inactive: vanilla's value passes through untouched.
        if (!active) {
            return normal;
        }
        baseFov = normal;
        // easedProgress saturates at raw progress 1/1.15 ≈ 0.87, so the FOV settles before the
        // camera arrives.
        float amount = easedProgress(progress);
        return class_3532.method_16439(amount, normal, computeFov());
    }

    private static float computeFov() {
        // A contracted distance widens the FOV to keep the same framing: distanceScale 1 gives 46
        // degrees, and 0.5 gives 2 · atan(0.4245 / 0.5) ≈ 80.7 degrees.
        return (float) Math.toDegrees(2.0 * Math.atan(
                Math.tan(Math.toRadians(FULL_FOV / 2.0)) / Math.max(MIN_DISTANCE_SCALE, distanceScale)));
    }

    /**
     * Whether the player's own entity should be skipped this frame because the camera is inside it.
     * The hide radius scales with the entity's height.
     */
    public static boolean hides(class_1297 entity) {
        class_310 client = class_310.method_1551();
        // Only the local player can be hidden, and only after a pose has been emitted.
        if (!active || entity != client.field_1724 || !hasPosition) {
            return false;
        }
        class_243 eye = entity.method_5836(client.method_61966().method_60637(false));
        double ex = cameraPos[0] - eye.field_1352;
        double ey = cameraPos[1] - eye.field_1351;
        double ez = cameraPos[2] - eye.field_1350;
        // The height ratio is floored at 0.05, and squared distances are compared, so no square
        // root is needed.
        double radius = HIDE_RADIUS_FACTOR * Math.max(0.05, entity.method_17682() / 1.8);
        return ex * ex + ey * ey + ez * ez < radius * radius;
    }

    /* ---- Camera placement ---- */

    /**
     * Computes this frame's camera position and rotation into the output arrays.
     * Returns false when the effect does not drive this camera.
     */
    public static boolean place(
            class_4184 sourceCamera,
            class_1937 world,
            class_1297 focus,
            float partialTick,
            double[] outPosition,
            float[] outRotation
    ) {
        class_310 client = class_310.method_1551();
        if (!active) {
            return false;
        }
        // Cameras other than the game renderer's main camera are left to vanilla.
        if (sourceCamera != client.field_1773.method_19418()) {
            return false;
        }
        // A changed focus entity or world ends the effect at once instead of framing the wrong
        // target.
        if (client.field_1724 == null || focus != client.field_1724 || world != client.field_1687) {
            reset();
            return false;
        }

        // Advancing time may finish the close and deactivate the effect, hence the second check.
        updateCamera();
        if (!active) {
            return false;
        }

        class_746 player = client.field_1724;
        float amount = progress;

        class_243 eye = player.method_30950(partialTick);
        // The aim point, actor, sits 0.53 of the scaled body height above the interpolated point
        // from method_30950.
        float height = player.method_17682() * VisualHooks.bodyHeight(player);
        class_243 actor = eye.method_1031(0.0, height * 0.53, 0.0);

        // Free-look and turntable rotation show only late in the open: the factor is 0 up to
        // progress 0.72 and 1 at 1.0, and amount 0.86 gives smoothstep(0.5).
        float delayedOpen = Easing.SMOOTHSTEP.apply(clamp01((amount - 0.72f) / 0.28f));
        float spin = turnTime >= 0.0f
                ? 360.0f * Easing.SINE_IN_OUT.apply(turnTime / turnDuration)
                : 0.0f;
        float opening = baseYaw + yawOffset + (turnYaw + spin) * delayedOpen;
        float activePitch = pitchBase + pitchShift * delayedOpen;

        // Distance that fits the scaled body into the frame, about 5.05 blocks for height 1.8 at
        // zoom 1, multiplied by the current zoom.
        float verticalDistance = (float) (height * 1.12f / SENSOR_HEIGHT
                / (2.0 * Math.tan(Math.toRadians(FULL_FOV / 2.0))))
                * zoomCurrent;

        // Camera basis from the yaw and pitch. Pitch stays within [-28, 62], so forward never
        // lines up with world up and the cross product cannot vanish.
        class_243 forward = class_243.method_1030(activePitch, opening + 180.0f);
        class_243 right = forward.method_1036(new class_243(0.0, 1.0, 0.0)).method_1029();
        class_243 up = right.method_1036(forward);
        double fitTan = Math.tan(Math.toRadians(FULL_FOV / 2.0));
        double fitLateral = fitTan * aspectRatio(client);

        // Full-distance candidate, shifted sideways and upward by tilt and lean times the visible
        // half-extent at that distance; it measures how much room there is.
        class_243 candidate = actor.method_1020(forward.method_1021(verticalDistance))
                .method_1020(right.method_1021(tilt * verticalDistance * fitLateral))
                .method_1020(up.method_1021(lean * verticalDistance * fitTan));
        float fitted = clearanceRatio(world, player, actor, candidate);
        /* Pull in at once when something is in the way, ease back out otherwise. */
        distanceScale = fitted < distanceScale
                ? fitted
                : distanceScale + (fitted - distanceScale)
                * (1.0f - (float) Math.exp(-frameDelta * 4.0));

        // The 0.42 floor can put the destination back inside blocks, so it is tested again below.
        float contraction = Math.max(MIN_DISTANCE_SCALE, distanceScale);
        class_243 destination = actor.method_1020(forward.method_1021(verticalDistance * contraction))
                .method_1020(right.method_1021(tilt * verticalDistance * fitLateral))
                .method_1020(up.method_1021(lean * verticalDistance * fitTan));
        // The extra ray test runs only when the distance was contracted or floored.
        if (contraction > distanceScale + 0.001f || distanceScale < 0.999f) {
            float destinationScale = clearanceRatio(world, player, actor, destination);
            if (destinationScale < 1.0f) {
                destination = actor.method_1019(destination.method_1020(actor)
                        .method_1021(destinationScale));
            }
        }
        float relativeYawOffset = (turnYaw + spin) * delayedOpen;
        // Polar interpolation in the horizontal plane around actor, with height interpolated on
        // its own. A saved camera at 0 degrees and a destination at 90 degrees meet 45 degrees at
        // amount 0.5, halfway in range. The 0.01745… factor converts degrees to radians.
        if (distantThirdPerson) {
            class_243 saved = eye.method_1019(cameraOffset).method_1020(actor);
            class_243 sliding = destination.method_1020(actor);

            /* Swing from the saved third-person orbit around the player to the destination. */
            double fromAngle = Math.atan2(saved.field_1350, saved.field_1352);
            double toAngle = Math.atan2(sliding.field_1350, sliding.field_1352);
            double sweep = class_3532.method_15338(Math.toDegrees(toAngle - fromAngle));
            double angle = fromAngle + sweep * 0.01745329238474369 * amount;

            double fromRange = saved.method_37267();
            double toRange = sliding.method_37267();
            double range = class_3532.method_16436(amount, fromRange, toRange);
            class_243 intermediate = actor.method_1031(
                    Math.cos(angle) * range,
                    class_3532.method_16436(amount, saved.field_1351, sliding.field_1351),
                    Math.sin(angle) * range
            );
            float sliding2 = clearanceRatio(world, player, actor, intermediate);
            if (sliding2 < 1.0f) {
                intermediate = actor.method_1019(intermediate.method_1020(actor)
                        .method_1021(sliding2));
            }
            // The yaw starts at savedYaw and moves by the wrapped difference to the resting
            // direction plus the free-look offset, scaled by amount; the pitch is blended
            // linearly.
            return emit(
                    intermediate,
                    savedYaw + (class_3532.method_15393(baseYaw + yawOffset + 180.0f - savedYaw)
                            + relativeYawOffset) * amount,
                    class_3532.method_16439(amount, savedPitch, activePitch),
                    outPosition,
                    outRotation
            );
        }

        class_243 sourceEye = player.method_5836(partialTick);
        float sourceYaw = player.method_5705(partialTick);
        float sourcePitch = player.method_5695(partialTick);

        /* Bezier flight from the player's eyes out to the destination. */
        class_243 startForward = class_243.method_1030(0.0f, sourceYaw);
        double startDistance = destination.method_1022(sourceEye);
        class_243 control1 = sourceEye
                .method_1019(startForward.method_1021(startDistance * 0.42))
                .method_1031(0.0, startDistance * 0.06, 0.0);

        class_243 endRadius = destination.method_1020(actor);
        class_243 control2 = destination.method_1020(endRadius.method_1027() < 1.0e-6
                ? class_243.field_1353
                : endRadius.method_1029().method_1021(startDistance * 0.15));

        // Tested once per fresh open, on the first opened frame; a close reuses the result, so
        // closing follows the same path choice.
        if (!occlusionChecked && opened) {
            occlusionChecked = true;
            clipped = isBlocked(world, player, sourceEye, control1, control2, destination);
        }
        // When blocked, both control points lie on the segment from actor to the destination, at
        // 35% and 70%, so the flight hugs that line.
        if (clipped) {
            control1 = actor.method_1019(endRadius.method_1021(0.35));
            control2 = actor.method_1019(endRadius.method_1021(0.70));
        }

        // The time warp front-loads the motion: amount 0.5 maps to 1 − 0.5^2.2 ≈ 0.78 along the
        // curve.
        class_243 position = cubicBezier(sourceEye, control1, control2, destination,
                1.0f - (float) Math.pow(1.0f - amount, 2.2));

        /* Keep the point on the curve itself out of walls as well. */
        float splineScale = clearanceRatio(world, player, actor, position);
        if (splineScale < 1.0f) {
            position = actor.method_1019(position.method_1020(actor).method_1021(splineScale));
        }

        // The rotation starts at progress 0.02 and completes at 0.88, before the camera arrives.
        float directionProgress = Easing.SINE_IN_OUT.apply(clamp01((amount - 0.02f) / 0.86f));
        // The turn is forced into (-360, 0], so it always runs one way: a wrapped +30 becomes
        // -330.
        float shortestDelta = class_3532.method_15393(baseYaw + yawOffset + 180.0f - sourceYaw);
        if (shortestDelta > 0.0f) {
            shortestDelta -= 360.0f;
        }
        float activeYaw = sourceYaw + (shortestDelta + relativeYawOffset) * directionProgress;
        float activePitch2 = class_3532.method_16439(directionProgress, sourcePitch, activePitch);

        return emit(position, activeYaw, activePitch2, outPosition, outRotation);
    }

    /**
     * Stores the pose for position(), hides() and describe(), copies it to the caller's arrays,
     * and always returns true as place()'s result.
     */
    private static boolean emit(
            class_243 position,
            float yaw,
            float pitch,
            double[] outPosition,
            float[] outRotation
    ) {
        cameraPos[0] = position.field_1352;
        cameraPos[1] = position.field_1351;
        cameraPos[2] = position.field_1350;
        outYaw = yaw;
        outPitch = pitch;
        hasPosition = true;
        outPosition[0] = position.field_1352;
        outPosition[1] = position.field_1351;
        outPosition[2] = position.field_1350;
        outRotation[0] = yaw;
        outRotation[1] = pitch;
        return true;
    }

    /**
     * True when the flight curve from the player's eyes to the destination crosses solid blocks,
     * checked in 12 segments.
     */
    private static boolean isBlocked(
            class_1937 world,
            class_1297 player,
            class_243 sourceEye,
            class_243 control1,
            class_243 control2,
            class_243 destination
    ) {
        // Samples use the same time warp as place(), so the twelve chords follow the path the
        // camera actually travels; the first hit of any type other than field_1333 ends the test.
        class_243 segmentStart = sourceEye;
        int sample = 1;
        while (sample <= 12) {
            float t = 1.0f - (float) Math.pow(1.0f - sample / 12.0f, 2.2);
            class_243 segmentEnd = cubicBezier(sourceEye, control1, control2, destination, t);
            class_239 hit = world.method_17742(new class_3959(segmentStart, segmentEnd,
                    class_3959.class_3960.field_23142, class_3959.class_242.field_1348, player));
            if (hit.method_17783() != class_239.class_240.field_1333) {
                return true;
            }
            segmentStart = segmentEnd;
            sample++;
        }
        return false;
    }

    /** The eased amount of the transition used for the FOV blend. */
    private static float easedProgress(float raw) {
        // Raw 0.5 becomes 0.575 before smoothstep; at raw 0.87 and above the result is 1.
        return Easing.SMOOTHSTEP.apply(clamp01(raw * 1.15f));
    }

    /**
     * Choose the resting yaw offset and pitch: score every angle/pitch pair by its clearance, take the
     * first pair within 90 degrees that clears 0.92, then 0.5; otherwise the clearest pair.
     */
    private static void findBestPitch(class_1937 world, class_746 player) {
        // Applies the distance formula from place() without zoom and tests candidates 10% farther
        // for margin. The search runs by threshold, then pitch, then angle, so a lower pitch beats
        // a preferred angle. The fallback keeps an earlier pair unless a later one beats it by
        // more than 0.05, and it may return an angle beyond 90 degrees.
        class_310 client = class_310.method_1551();
        float height = player.method_17682() * VisualHooks.bodyHeight(player);
        class_243 actor = player.method_73189().method_1031(0.0, height * 0.53, 0.0);
        float radius = (float) (height * 1.12f / SENSOR_HEIGHT
                / (2.0 * Math.tan(Math.toRadians(FULL_FOV / 2.0))));
        double fitTan = Math.tan(Math.toRadians(FULL_FOV / 2.0));
        double fitLateral = fitTan * aspectRatio(client);
        float[][] fits = new float[PITCH_STEPS.length][ANGLE_STEPS.length];
        for (int pu = 0; pu < PITCH_STEPS.length; pu++) {
            for (int ay = 0; ay < ANGLE_STEPS.length; ay++) {
                class_243 camera = offsetPoint(actor, player.method_36454() + ANGLE_STEPS[ay], PITCH_STEPS[pu], radius * 1.1f, fitLateral, fitTan);
                fits[pu][ay] = clearanceRatio(world, player, actor, camera);
            }
        }
        float[] thresholds = new float[]{0.92f, 0.5f};
        for (float threshold : thresholds) {
            for (int pu = 0; pu < PITCH_STEPS.length; pu++) {
                for (int ay = 0; ay < ANGLE_STEPS.length; ay++) {
                    if (Math.abs(ANGLE_STEPS[ay]) > 90.0f) {
                        continue;
                    }
                    if (fits[pu][ay] >= threshold) {
                        yawOffset = ANGLE_STEPS[ay];
                        pitchBase = PITCH_STEPS[pu];
                        return;
                    }
                }
            }
        }
        int bestAngle = 0, bestPitch = 0;
        float best = fits[0][0];
        for (int pu = 0; pu < PITCH_STEPS.length; pu++) {
            for (int ay = 0; ay < ANGLE_STEPS.length; ay++) {
                if (fits[pu][ay] > best + 0.05f) {
                    best = fits[pu][ay];
                    bestPitch = pu;
                    bestAngle = ay;
                }
            }
        }
        yawOffset = ANGLE_STEPS[bestAngle];
        pitchBase = PITCH_STEPS[bestPitch];
    }

    /**
     * A candidate camera position at a given yaw/pitch around the given center.
     */
    private static class_243 offsetPoint(class_243 center,
                                         float yaw, float pitch, float distance, double fitLateral, double fitTan) {
        // Same basis and tilt/lean shift as place(), using the current tilt and lean.
        class_243 forward = class_243.method_1030(pitch, yaw + 180.0f);
        class_243 right = forward.method_1036(new class_243(0.0, 1.0, 0.0)).method_1029();
        class_243 up = right.method_1036(forward);
        return center.method_1020(forward.method_1021(distance))
                .method_1020(right.method_1021(tilt * distance * fitLateral))
                .method_1020(up.method_1021(lean * distance * fitTan));
    }

    /**
     * Fraction of {@code from->to} that stays 0.2 blocks short of any block hit by five slightly offset
     * rays; at least 0.7 blocks of distance (or the whole length when shorter) is always kept.
     */
    private static float clearanceRatio(
            class_1937 world,
            class_1297 focus,
            class_243 from,
            class_243 to
    ) {
        // Below 1e-4 blocks there is nothing to test, so the full length counts as clear.
        class_243 destination = to.method_1020(from);
        double length = destination.method_1033();
        if (length < 1.0e-4) {
            return 1.0f;
        }

        double clearLength = length;
        // A centre ray plus four rays nudged by 0.1 blocks on combined axes catch thin gaps; each
        // hit distance is measured from that ray's own nudged start.
        for (int sample = 0; sample < 5; sample++) {
            double px = sample == 1 ? 0.1 : (sample == 2 ? -0.1 : 0.0);
            double py = sample == 3 ? 0.1 : (sample == 4 ? -0.1 : 0.0);
            double pz = sample == 1 || sample == 2 ? 0.1 : (sample == 3 ? -0.1 : 0.0);
            class_243 start = from.method_1031(px, py, pz);
            class_243 end = to.method_1031(px, py, pz);
            class_239 hit = world.method_17742(new class_3959(
                    start, end, class_3959.class_3960.field_23142,
                    class_3959.class_242.field_1348, focus));
            if (hit.method_17783() != class_239.class_240.field_1333) {
                clearLength = Math.min(clearLength, hit.method_17784().method_1022(start) - 0.2);
            }
        }
        // The result is clamped below by min(1, 0.7/length). For a length of 5, a hit at 2.2 gives
        // 2.0/5 = 0.4, while a hit at 0.5 gives 0.06, which is raised to 0.14.
        return (float) Math.clamp(clearLength / length,
                Math.min(1.0, SIDE_MARGIN / length), 1.0);
    }

    private static double aspectRatio(class_310 client) {
        // The divisor is floored at 1 so a zero value cannot divide by zero, and the ratio itself
        // is floored at 0.20.
        return Math.max(0.20,
                (double) client.method_22683().method_4489() / Math.max(1, client.method_22683().method_4506()));
    }

    private static class_243 cubicBezier(
            class_243 p0, class_243 p1, class_243 p2, class_243 p3, float t
    ) {
        // Bernstein weights that sum to 1: t = 0 returns p0 and t = 1 returns p3. They are
        // computed in float precision before being widened to double.
        float u = 1.0f - t;
        double a = u * u * u, b = 3.0f * u * u * t, c = 3.0f * u * t * t, d = t * t * t;
        return new class_243(
                p0.field_1352 * a + p1.field_1352 * b + p2.field_1352 * c + p3.field_1352 * d,
                p0.field_1351 * a + p1.field_1351 * b + p2.field_1351 * c + p3.field_1351 * d,
                p0.field_1350 * a + p1.field_1350 * b + p2.field_1350 * c + p3.field_1350 * d
        );
    }

    private static Easing bezierCurve(float x1, float y1, float x2, float y2) {
        return Easing.bezier(x1, y1, x2, y2);
    }

    private static float clamp01(float value) {
        return value < 0.0f ? 0.0f : Math.min(value, 1.0f);
    }

    /** Reverses the character-wise XOR applied to the stored text. */
    private static String decode(String encoded) {
        // XOR is its own inverse, so one routine both encodes and decodes; each char uses the key
        // from a seven-step cycle chosen by index % 7, and the result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 85;
                    break;
                case 4:
                    key = 100;
                    break;
                case 5:
                    key = 22;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static String describe() {
        // Locale.ROOT keeps number formatting independent of the default locale; the argument
        // order must match the format's specifiers.
        return String.format(Locale.ROOT, DESCRIBE_FORMAT,
                baseYaw, active, opened, progress, yawOffset, turnYaw, pitchShift, zoomCurrent, distanceScale,
                cameraPos[0], cameraPos[1], cameraPos[2], outYaw, outPitch, tilt, lean, baseFov
        );
    }
}
