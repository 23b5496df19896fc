/*
 * Runs a scripted third-person camera that tweens between the player's current view and a framed
 * orbit shot around the torso. open and close start a progress tween. On each rendered frame,
 * place runs tick, which advances that tween and the smoothed orbit, zoom and framing values by
 * real elapsed time. place then computes the camera position and angles into arrays the caller
 * supplies. findBestAngles picks a preset yaw and pitch offset with room around the player once
 * per open, and clearance pulls the camera in wherever blocks cut the line from the pivot. All
 * state is static and shared; reset, or finish at the end of a close, stops the camera and
 * restores the saved perspective.
 */
package dev.bellevo.features.glass;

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
 * The third-person glass camera: eases from the player's own view out to an orbit around the
 * player, with mouse orbit, zoom and a timed turntable spin.
 */
public final class GlassCamera {

    /**
     * Base tween lengths in seconds; startTween scales them by the distance still to travel and
     * divides by the menu speed.
     */
    private static final float OPEN_TIME = 1.55F;
    private static final float CLOSE_TIME = 1.1F;

    static final float ORBIT_RADIUS = 46.0F;
    /**
     * Share of the vertical view that 1.12 times the body height should fill; the orbit distance
     * is derived from it so the body fits the frame.
     */
    private static final float ASPECT_SCALE = 0.47F;
    private static final float YAW_STEP = 27.0F;
    private static final float DEFAULT_PITCH_OFFSET = 6.0F;
    /**
     * Candidate yaw offsets, in degrees from the player's yaw, tried in this order by
     * findBestAngles; the order decides ties, so the front angles of plus and minus 27 win first.
     */
    private static final float[] YAW_OFFSETS = {27.0F, -27.0F, 0.0F, 70.0F, -70.0F, 115.0F, -115.0F, 180.0F};
    /**
     * Candidate pitch offsets, lowest first, so a flatter view is preferred whenever it has room.
     */
    private static final float[] PITCH_OFFSETS = {6.0F, 24.0F, 42.0F};

    /** Fraction of the player's height within which the camera hides the player. */
    private static final double HIDE_RADIUS_FACTOR = 0.90D;

    /** Smallest distance, in blocks, the camera keeps from the pivot when pulled in by blocks. */
    private static final double MIN_CLEARANCE = 0.70D;
    /**
     * Gap in blocks kept in front of a block hit in clearance; aspectRatio also uses it as its
     * lower bound.
     */
    private static final double MIN_NEAR = 0.20D;

    /** Lower bound of the clearance scale used for distance and FOV. */
    private static final float MIN_SCALE = 0.42F;

    /**
     * Looser of the two clearance thresholds tried by findBestAngles.
     */
    private static final float HALF_SCALE = 0.5F;
    /**
     * Rising tweens use EASE_IN and falling ones EASE_OUT; tick picks between them by comparing
     * progressTarget with progressFrom.
     */
    private static final Easing EASE_IN = Easing.bezier(0.42F, 0.0F, 0.12F, 1.0F);
    private static final Easing EASE_OUT = Easing.bezier(0.45F, 0.0F, 0.25F, 1.0F);

    /**
     * Key that decode applies cyclically, one entry per character.
     */
    private static final int[] DESCRIBE_KEY = {34, 42, 17, 62, 83, 46, 3};
    private static final String DESCRIBE_FORMAT = decode("");

    /**
     * engaged is true between open and close; running stays true through the closing tween until
     * finish or reset clears it.
     */
    private static boolean engaged;
    private static boolean running;
    private static @Nullable class_5498 savedPerspective;
    /**
     * progressFrom, progressTarget, elapsed and duration describe the current tween; tick eases
     * progressValue from the first toward the second over duration seconds.
     */
    private static float progressValue;
    private static float progressFrom;
    private static float progressTarget;
    private static float elapsed;
    private static float duration = 1.0F;
    /** When >= 0, progress is pinned at this value; a negative value means "not held". */
    private static float holdTarget = -1.0F;
    // Frame timing is real-time based: the tween and smoothing advance per rendered frame, not per tick.
    private static long lastNanos;
    /**
     * Length of the last frame as measured in tick; place uses it to smooth fovScale.
     */
    private static float frameSeconds;

    /**
     * Chosen in open; when true, place swings around the pivot from the saved camera offset
     * instead of flying out of the eye along a curve.
     */
    private static boolean orbiting;
    /** The opening path from the eye is blocked; fly straight out from the pivot instead. */
    private static boolean obstructed;
    /** Obstruction is checked once per open. */
    private static boolean checkedObstruction;
    /**
     * Camera position minus the player position that place calls eye, captured at open as the
     * orbiting start point.
     */
    private static class_243 pivotOffset = class_243.field_1353;
    private static float savedYaw;
    private static float savedPitch;

    /**
     * baseYaw is the player's yaw at open; yawOffset and pitchOffset are the preset angles from
     * findBestAngles, and the final orbit angle adds the smoothed mouse yaw and pitch on top.
     */
    private static float baseYaw;
    private static float yawOffset = YAW_STEP;
    private static float pitchOffset = DEFAULT_PITCH_OFFSET;
    /**
     * Framing shifts, in units of the orbit distance times the view's tangent extent: sideOffset
     * moves the shot sideways and depthOffset vertically, each easing toward its target in tick.
     */
    private static float sideOffset = -0.30F;
    private static float depthOffset = 0.08F;

    private static float sideTarget = sideOffset;
    private static float depthTarget = depthOffset;
    /**
     * Cleared in open so the first tick snaps the framing shifts to their targets instead of
     * easing from stale values.
     */
    private static boolean initialized;
    /**
     * Last game FOV passed to fov; only describe reads it.
     */
    private static float lastFov = 70.0F;

    private static float yawCurrent;
    private static float pitchCurrent;
    private static float yawTarget;
    private static float pitchTarget;
    /**
     * Current values chase their targets each tick by exponential smoothing, while the input
     * methods only touch the targets.
     */
    private static float zoomCurrent = 1.0F;
    private static float zoomTarget = 1.0F;

    /**
     * Seconds elapsed in the turntable spin, or -1 when no spin runs.
     */
    private static float turnTimer = -1.0F;
    private static float turnDuration = 1.0F;

    /**
     * Clearance scale of the orbit distance; below 1 the camera is pulled in, and baseFovDegrees
     * widens the FOV to match.
     */
    private static float fovScale = 1.0F;

    /**
     * Last written camera position and angles, kept for hides, position and describe.
     */
    private static final double[] cameraPos = new double[3];
    private static float outYaw;
    private static float outPitch;
    private static boolean positionValid;

    /**
     * Range of the zoom multiplier, where 1 is the default distance.
     */
    private static final float ZOOM_LOWER = 0.55F;
    private static final float ZOOM_UPPER = 1.90F;
    /** Limits of the orbit pitch. */
    private static final float PITCH_MIN = -28.0F;
    /**
     * The limits apply to the combined pitchOffset plus mouse pitch.
     */
    private static final float PITCH_MAX = 62.0F;

    private GlassCamera() {}

    /**
     * True from open until finish or reset, including while closing.
     */
    public static boolean active() {
        return running;
    }

    /** Eased 0..1 open/close progress. */
    public static float progress() {
        return progressValue;
    }

    /** True once the camera has fully opened (not mid-close). */
    public static boolean settled() {
        // The 0.999 threshold absorbs float error of the eased tween at its end.
        return running && engaged && progressValue >= 0.999F;
    }

    /** Camera world position (valid once a frame has been placed). */
    public static class_243 position() {
        // Holds zeros until place has written a frame.
        return new class_243(cameraPos[0], cameraPos[1], cameraPos[2]);
    }

    /**
     * Does nothing without a player and a level. Called again while running, it only retargets the
     * tween to 1, so a close is reversed without taking a new snapshot of the view.
     */
    static void open() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null || client.field_1687 == null) {
            return;
        }
        // Snapshot the view to return to, switch the perspective, and clear all orbit input for a
        // fresh open.
        if (!running) {
            savedPerspective = client.field_1690.method_31044();
            class_4184 camera = client.field_1773.method_19418();
            float tickDelta = client.method_61966().method_60637(false);
            pivotOffset = camera.method_71156().method_1020(player.method_30950(tickDelta));
            savedYaw = camera.method_19330();
            savedPitch = camera.method_19329();
            // Orbit from the saved camera only when the saved perspective fails method_31034 and
            // the saved camera offset is large enough; otherwise the path starts at the eye.
            orbiting = !savedPerspective.method_31034() && pivotOffset.method_37267() > 1.0D;
            checkedObstruction = false;
            client.field_1690.method_31043(class_5498.field_26665);
            running = true;
            progressValue = 0.0F;

            // Align body and head with the view yaw.
            baseYaw = player.method_36454();
            // Matching body and head yaw to baseYaw keeps the model facing the direction the orbit
            // angles are measured from.
            player.method_5636(baseYaw);
            player.field_6220 = baseYaw;
            player.method_5847(baseYaw);
            player.field_6259 = baseYaw;
            // Sets yawOffset and pitchOffset once per open from the blocks around the player.
            findBestAngles(client.field_1687, player);
            yawTarget = 0.0F;
            yawCurrent = 0.0F;
            pitchTarget = 0.0F;
            pitchCurrent = 0.0F;
            zoomTarget = 1.0F;
            zoomCurrent = 1.0F;
            turnTimer = -1.0F;
            fovScale = 1.0F;
            initialized = false;
            // Zero makes the next tick use a zero time step, so the time since the last open does
            // not jump the tween.
            lastNanos = 0L;
        }
        engaged = true;
        // From closed at menu speed 1 the open lasts 1.55 s; reopening from progress 0.6 lasts
        // 1.55 × 0.4 = 0.62 s.
        startTween(1.0F, OPEN_TIME);
    }

    static void close(boolean instant) {
        if (!running) {
            return;
        }
        if (engaged) {
            // Wrapping before the close keeps the yaw from unwinding several full turns as it
            // eases back; the spin is dropped for the same reason.
            yawCurrent = class_3532.method_15393(yawCurrent);
            yawTarget = class_3532.method_15393(yawTarget);
            turnTimer = -1.0F;
        }
        engaged = false;
        // An instant close still animates, but from a 0.55 s base instead of 1.1 s.
        startTween(0.0F, instant ? 0.55F : CLOSE_TIME);
    }

    /** Shortens a running close so the camera settles back sooner. */
    static void hurry() {
        // Applies only while closing and not held.
        if (!running || engaged || holdTarget >= 0.0F) {
            return;
        }
        float remaining = duration - elapsed;
        // At progress 0.5 the close shrinks to 0.15 s, and below progress 0.35 the floor gives
        // 0.105 s. The remaining time is only replaced when it is longer.
        float shorter = 0.30F * Math.max(0.35F, progressValue);
        if (remaining > shorter) {
            progressFrom = progressValue;
            progressTarget = 0.0F;
            elapsed = 0.0F;
            duration = shorter;
        }
    }

    /** Restores the saved perspective and stops the camera immediately. */
    static void reset() {
        if (!running) {
            return;
        }
        class_310 client = class_310.method_1551();
        // Restores only if the perspective is still the one open set, so a perspective changed
        // meanwhile is kept.
        if (savedPerspective != null && client.field_1690.method_31044() == class_5498.field_26665) {
            client.field_1690.method_31043(savedPerspective);
        }
        savedPerspective = null;
        // Unlike finish, this leaves the hands' equip animation alone.
        running = false;
        engaged = false;
        progressValue = 0.0F;
        holdTarget = -1.0F;
    }

    /**
     * Restarts elapsed and starts from the current progress, so a call mid-tween continues
     * smoothly from where the camera is.
     */
    private static void startTween(float progress, float seconds) {
        progressFrom = progressValue;
        progressTarget = progress;
        elapsed = 0.0F;
        // A longer tween for a longer travel: at least 35% of the time even for a tiny remaining distance.
        duration = seconds * Math.max(0.35F, Math.abs(progress - progressValue)) / Math.max(0.1F, MotionPreset.MENU.speed());
    }

    /**
     * Pin the progress at a value in {@code 0..1}, or pass a negative value to stop holding.
     */
    static void hold(float progress) {
        // Values above 1 are capped, and any negative value means released.
        holdTarget = progress < 0.0F ? -1.0F : Math.min(1.0F, progress);
        // Releasing restarts the tween from the current progress.
        if (holdTarget < 0.0F) {
            // On release the tween keeps its old target but restarts from the held value over a
            // fixed 0.4 s.
            progressFrom = progressValue;
            elapsed = 0.0F;
            duration = 0.40F;
        }
    }

    // ---- input ----
    static void frame(float side, float depth) {
        // Only the targets change; tick eases the framing toward them by 1 - e^(-6 dt) of the gap
        // each frame.
        sideTarget = side;
        depthTarget = depth;
    }

    static void drag(float deltaX, float deltaY) {
        // A horizontal drag of 100 turns the target by 32 degrees; a vertical drag of 100 adds 24
        // degrees of pitch.
        yawTarget -= deltaX * 0.32F;
        // The range is shifted by pitchOffset so the final pitch stays within -28..62; with
        // pitchOffset 24, the mouse pitch is limited to -52..38.
        pitchTarget = class_3532.method_15363(pitchTarget + deltaY * 0.24F, PITCH_MIN - pitchOffset, PITCH_MAX - pitchOffset);
        // Any manual drag cancels a running turntable spin.
        turnTimer = -1.0F;
    }

    /** Each notch scales the zoom target by 0.88. */
    static void zoom(double notches) {
        // Two notches give 0.88² ≈ 0.774, and negative notches zoom out; the result is clamped to
        // 0.55..1.90.
        zoomTarget = class_3532.method_15363(zoomTarget * (float) Math.pow(0.88D, notches), ZOOM_LOWER, ZOOM_UPPER);
    }

    static void resetView() {
        // Rounds to the nearest full turn so the view returns without unwinding: a target of 700
        // becomes 720.
        yawTarget = Math.round(yawTarget / 360.0F) * 360.0F;
        pitchTarget = 0.0F;
        zoomTarget = 1.0F;
        turnTimer = -1.0F;
    }

    static boolean moved() {
        // Yaw is compared after wrapping, so whole extra turns do not count as moved.
        return Math.abs(class_3532.method_15393(yawTarget)) > 0.5F
                || Math.abs(pitchTarget) > 0.5F
                || Math.abs(zoomTarget - 1.0F) > 0.01F;
    }

    /** Sets the pitch and zoom targets directly. */
    static void overlook(float pitch, float zoom) {
        // Uses the same shifted pitch range as drag.
        pitchTarget = class_3532.method_15363(pitch, PITCH_MIN - pitchOffset, PITCH_MAX - pitchOffset);
        zoomTarget = class_3532.method_15363(zoom, ZOOM_LOWER, ZOOM_UPPER);
        turnTimer = -1.0F;
    }

    // ---- turntable ----
    /**
     * Start a single 360 degree turn of the orbit yaw over {@code seconds}, scaled by the menu speed.
     */
    static void turntable(float seconds) {
        // Snap the manual yaw to a clean wrap before the turn starts.
        yawTarget = yawCurrent = class_3532.method_15393(yawCurrent);
        // place turns this timer into the spin angle through a sine ease and adds it to the mouse
        // yaw.
        turnTimer = 0.0F;
        // At menu speed 2, a 4-second request spins in 2 seconds.
        turnDuration = seconds / Math.max(0.1F, MotionPreset.MENU.speed());
    }

    /** True while the turn continues. */
    static boolean turning() {
        // tick sets turnTimer back to -1 once turnDuration has passed.
        return turnTimer >= 0.0F;
    }

    /** Blends the game FOV toward the orbit FOV as the camera opens. */
    public static float fov(float previousFov) {
        if (!running) {
            return previousFov;
        }
        lastFov = previousFov;
        // At progress 0 the game FOV comes back unchanged; easedProgress reaches 1 near progress
        // 0.87, after which the orbit FOV applies fully.
        return class_3532.method_16439(easedProgress(progressValue), previousFov, baseFovDegrees());
    }

    private static float baseFovDegrees() {
        // Vertical FOV from a 23° half-angle, widened as the clearance scale shrinks: fovScale 1
        // gives about 46°, 0.5 about 81°, and the 0.42 floor about 91°.
        return (float) Math.toDegrees(2.0D * Math.atan(Math.tan(Math.toRadians(23.0D)) / Math.max(MIN_SCALE, fovScale)));
    }

    /** True when the camera is close enough to the player's eyes that the player should not be drawn. */
    public static boolean hides(class_1297 entity) {
        class_310 client = class_310.method_1551();
        // Applies only to the local player, and only once a camera position has been written.
        if (!running || entity != client.field_1724 || !positionValid) {
            return false;
        }
        class_243 eye = entity.method_5836(client.method_61966().method_60637(false));
        double dx = cameraPos[0] - eye.field_1352;
        double dy = cameraPos[1] - eye.field_1351;
        double dz = cameraPos[2] - eye.field_1350;
        // The radius grows with entity height, so a height of 1.8 gives 0.9 blocks; comparing
        // squared distances avoids a square root.
        double radius = HIDE_RADIUS_FACTOR * Math.max(0.05D, entity.method_17682() / 1.8D);
        return dx * dx + dy * dy + dz * dz < radius * radius;
    }

    public static boolean place(class_4184 camera, class_1937 level, class_1297 focusedEntity, float tickDelta, double[] outPos, float[] outAngles) {
        class_310 client = class_310.method_1551();
        // Ignores any camera other than the main game camera.
        if (!running || camera != client.field_1773.method_19418()) {
            return false;
        }
        if (client.field_1724 == null || focusedEntity != client.field_1724 || level != client.field_1687) {
            // A change of player, focused entity or level ends the camera at once.
            reset();
            return false;
        }
        // tick may call finish at the end of a close, so running is checked again.
        tick();
        if (!running) {
            return false;
        }

        class_746 player = client.field_1724;
        float progress = progressValue;
        class_243 eye = player.method_30950(tickDelta);
        // Orbit the torso, not the head.
        float height = player.method_17682() * VisualHooks.bodyHeight(player);
        class_243 pivot = eye.method_1031(0.0D, height * 0.53D, 0.0D);

        // Orbit input only takes effect over the last part of the opening.
        float orbitProgress = Easing.SMOOTHSTEP.apply(clamp01((progress - 0.72F) / 0.28F));
        float turnYaw = (turnTimer >= 0.0F) ? 360.0F * Easing.SINE_IN_OUT.apply(turnTimer / turnDuration) : 0.0F;
        // Mouse and spin yaw blend in only over the last 28% of progress through orbitProgress; at
        // progress 0.86 that factor is 0.5.
        float yaw = baseYaw + yawOffset + (yawCurrent + turnYaw) * orbitProgress;
        float pitch = pitchOffset + pitchCurrent * orbitProgress;
        // The distance at which 1.12 × height fills 0.47 of a 46° vertical view: for a height of
        // 1.8, 2.016 / 0.47 / 0.849 ≈ 5.05 blocks before zoom.
        float dist = (float) (height * 1.12F / ASPECT_SCALE / (2.0D * Math.tan(Math.toRadians(23.0D)))) * zoomCurrent;

        class_243 forward = class_243.method_1030(pitch, yaw + 180.0F);
        // right and up form a basis with forward, used to shift the shot sideways and vertically
        // by the framing offsets.
        class_243 right = forward.method_1036(new class_243(0.0D, 1.0D, 0.0D)).method_1029();
        class_243 up = right.method_1036(forward);
        double vAspect = Math.tan(Math.toRadians(23.0D));
        double hAspect = vAspect * aspectRatio(client);
        // The target point at full distance, used only to measure how much room that distance has.
        class_243 canonical = pivot
                .method_1020(forward.method_1021(dist))
                .method_1020(right.method_1021(sideOffset * dist * hAspect))
                .method_1020(up.method_1021(depthOffset * dist * vAspect));

        float desired = clearance(level, player, pivot, canonical);
        // The scale drops at once when blocks come closer, but recovers at rate 4 per second
        // (about 63% of the gap in 0.25 s), so the camera does not pop outward.
        if (desired < fovScale) {
            fovScale = desired;
        } else {
            fovScale += (desired - fovScale) * (1.0F - (float) Math.exp(-frameSeconds * 4.0D));
        }
        float effScale = Math.max(MIN_SCALE, fovScale);
        class_243 orbit = pivot
                .method_1020(forward.method_1021(dist * effScale))
                .method_1020(right.method_1021(sideOffset * dist * hAspect))
                .method_1020(up.method_1021(depthOffset * dist * vAspect));
        // When the scale is floored or below full, the shortened orbit is checked again and pulled
        // in further if it is still blocked.
        if (effScale > fovScale + 0.001F || fovScale < 0.999F) {
            float nearestOrbit = clearance(level, player, pivot, orbit);
            if (nearestOrbit < 1.0F) {
                orbit = pivot.method_1019(orbit.method_1020(pivot).method_1021(nearestOrbit));
            }
        }

        // Mouse and turntable yaw, scaled in with the orbit progress.
        float orbitYaw = (yawCurrent + turnYaw) * orbitProgress;

        if (orbiting) {
            // The start point is the saved camera position relative to the pivot.
            class_243 initial = eye.method_1019(pivotOffset).method_1020(pivot);
            class_243 portraitLocal = orbit.method_1020(pivot);
            double initialH = Math.atan2(initial.field_1350, initial.field_1352);
            // The horizontal angle moves from the start angle by the wrapped difference times
            // progress, so the swing takes the shorter way round; the constant converts degrees to
            // radians.
            double eyeH = initialH + class_3532.method_15338(Math.toDegrees(Math.atan2(portraitLocal.field_1350, portraitLocal.field_1352) - initialH))
                    * 0.01745329238474369D * progress;
            // Distance and height are lerped separately, so the path arcs around the pivot instead
            // of cutting through it.
            double eyeDist = class_3532.method_16436(progress, initial.method_37267(), portraitLocal.method_37267());
            class_243 rotatedEye = pivot.method_1031(
                    Math.cos(eyeH) * eyeDist,
                    class_3532.method_16436(progress, initial.field_1351, portraitLocal.field_1351),
                    Math.sin(eyeH) * eyeDist);
            float placementNearest = clearance(level, player, pivot, rotatedEye);
            if (placementNearest < 1.0F) {
                rotatedEye = pivot.method_1019(rotatedEye.method_1020(pivot).method_1021(placementNearest));
            }
            // Wrapped yaw from the saved view to the orbit view, applied scaled by progress.
            float yawFlip = class_3532.method_15393(baseYaw + yawOffset + 180.0F - savedYaw);
            return write(rotatedEye, savedYaw + (yawFlip + orbitYaw) * progress,
                    class_3532.method_16439(progress, savedPitch, pitch), outPos, outAngles);
        }

        class_243 startEye = player.method_5836(tickDelta);
        float startYaw = player.method_5705(tickDelta);
        float startPitch = player.method_5695(tickDelta);
        // Level look direction from the player's yaw, used to push the first control point
        // forward.
        class_243 startLook = class_243.method_1030(0.0F, startYaw);

        double totalDistance = orbit.method_1022(startEye);
        // The first control point lies 42% of the trip ahead of the eye and 6% up, so the camera
        // leaves forward before it curves out.
        class_243 control1 = startEye.method_1019(startLook.method_1021(totalDistance * 0.42D)).method_1031(0.0D, totalDistance * 0.06D, 0.0D);
        class_243 outward = orbit.method_1020(pivot);
        // The second control point sits 15% of the trip back from the orbit toward the pivot, so
        // the camera arrives moving outward; a near-zero outward vector leaves it at the orbit.
        class_243 control2 = orbit.method_1020(outward.method_1027() < 1.0E-6D
                ? class_243.field_1353 : outward.method_1029().method_1021(totalDistance * 0.15D));
        // The curve is tested once per open and only while opening; a close reuses the result.
        if (!checkedObstruction && engaged) {
            checkedObstruction = true;
            obstructed = hasCollision(level, player, startEye, control1, control2, orbit);
        }
        if (obstructed) {
            // A blocked curve is replaced by points on the straight pivot-to-orbit line at 35% and
            // 70%.
            control1 = pivot.method_1019(outward.method_1021(0.35D));
            control2 = pivot.method_1019(outward.method_1021(0.70D));
        }

        // Front-loaded path parameter: at progress 0.5 it is 1 - 0.5^2.2 ≈ 0.78.
        float openProgress = 1.0F - (float) Math.pow(1.0F - progress, 2.2D);
        class_243 position = bezierPoint(startEye, control1, control2, orbit, openProgress);
        float lowest = clearance(level, player, pivot, position);
        if (lowest < 1.0F) {
            position = pivot.method_1019(position.method_1020(pivot).method_1021(lowest));
        }

        // The view rotation starts after progress 0.02 and completes at 0.88.
        float ease = Easing.SINE_IN_OUT.apply(clamp01((progress - 0.02F) / 0.86F));
        // Kept at zero or below so the turn runs in one direction: a wrapped 90 becomes -270.
        float spin = class_3532.method_15393(baseYaw + yawOffset + 180.0F - startYaw);
        if (spin > 0.0F) {
            spin -= 360.0F;
        }
        return write(position, startYaw + (spin + orbitYaw) * ease, class_3532.method_16439(ease, startPitch, pitch), outPos, outAngles);
    }

    /**
     * Advance the camera tween and the mouse orbit toward their targets using real elapsed time, so the
     * camera motion is frame-rate independent. Called only from {@link #place}.
     */
    private static void tick() {
        long now = System.nanoTime();
        // The first frame after open gets zero, and steps are capped at 0.1 s so a stall does not
        // jump the animation.
        float dt = lastNanos == 0L ? 0.0F : Math.min(0.1F, (now - lastNanos) / 1_000_000_000.0F);
        lastNanos = now;
        frameSeconds = dt;
        // A hold overrides the tween without advancing elapsed.
        if (holdTarget >= 0.0F) {
            progressValue = holdTarget;
        } else {
            elapsed = Math.min(duration, elapsed + dt);
            // A zero duration jumps straight to the target.
            float ratio = duration <= 0.0F ? 1.0F : elapsed / duration;
            progressValue = progressFrom + (progressTarget - progressFrom) * (progressTarget > progressFrom ? EASE_IN : EASE_OUT).apply(ratio);
        }
        // At 60 fps (dt ≈ 0.0167 s) this closes about 14% of the remaining gap per frame.
        float blend = 1.0F - (float) Math.exp(-dt * 9.0D);
        yawCurrent += (yawTarget - yawCurrent) * blend;
        pitchCurrent += (pitchTarget - pitchCurrent) * blend;
        zoomCurrent += (zoomTarget - zoomCurrent) * (1.0F - (float) Math.exp(-dt * 7.0D));
        // The first frame after open snaps the framing instead of easing.
        if (!initialized) {
            sideOffset = sideTarget;
            depthOffset = depthTarget;
            initialized = true;
        } else {
            float frame = 1.0F - (float) Math.exp(-dt * 6.0D);
            sideOffset += (sideTarget - sideOffset) * frame;
            depthOffset += (depthTarget - depthOffset) * frame;
        }
        if (turnTimer >= 0.0F) {
            turnTimer += dt;
            if (turnTimer >= turnDuration) {
                turnTimer = -1.0F;
            }
        }
        // Finish once a close has run its full course and nothing holds the progress.
        if (engaged || progressValue > 0.0005F || elapsed < duration || holdTarget >= 0.0F) {
            return;
        }
        // Reached only when engaged is false, progress is near zero, the tween time is used up and
        // no hold is set.
        finish();
    }

    /**
     * Ends the camera after the close animation: restores the saved perspective and, when returning
     * to first person, resets the equip animation of both hands.
     */
    private static void finish() {
        class_310 client = class_310.method_1551();
        // Restores only if the perspective is still the one open set.
        if (savedPerspective != null && client.field_1690.method_31044() == class_5498.field_26665) {
            client.field_1690.method_31043(savedPerspective);
        }
        // The hands are reset only when the saved perspective was field_26664.
        if (savedPerspective == class_5498.field_26664) {
            client.field_1773.field_4012.method_3215(class_1268.field_5808);
            client.field_1773.field_4012.method_3215(class_1268.field_5810);
        }
        savedPerspective = null;
        running = false;
    }

    private static boolean write(class_243 position, float yaw, float pitch, double[] outPos, float[] outAngles) {
        // Copied to cameraPos as well, so hides and position see the last frame.
        cameraPos[0] = position.field_1352;
        cameraPos[1] = position.field_1351;
        cameraPos[2] = position.field_1350;
        outYaw = yaw;
        outPitch = pitch;
        positionValid = true;
        outPos[0] = position.field_1352;
        outPos[1] = position.field_1351;
        outPos[2] = position.field_1350;
        outAngles[0] = yaw;
        outAngles[1] = pitch;
        // Always true, so place can return the result directly.
        return true;
    }

    private static boolean hasCollision(class_1937 level, class_1297 player, class_243 start, class_243 control1, class_243 control2, class_243 end) {
        class_243 previous = start;
        // Sample the eased path in 12 steps and cast a block ray along each segment.
        for (int sample = 1; sample <= 12; sample++) {
            // Uses the same 2.2 power curve as place so the samples follow the drawn path; the
            // first sample lands at t ≈ 0.17.
            float t = 1.0F - (float) Math.pow(1.0F - sample / 12.0F, 2.2D);
            class_243 point = bezierPoint(start, control1, control2, end, t);
            // Any non-miss result along a segment counts as blocked.
            if (level.method_17742(new class_3959(previous, point, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, player)).method_17783() != class_239.class_240.field_1333) {
                return true;
            }
            previous = point;
        }
        return false;
    }

    private static float easedProgress(float value) {
        // Reaches 1 at a value of about 0.87.
        return Easing.SMOOTHSTEP.apply(clamp01(value * 1.15F));
    }

    // ---- clearance: pick the preset yaw/pitch with the most room around the player ----
    private static void findBestAngles(class_1937 level, class_746 player) {
        class_310 client = class_310.method_1551();
        float height = player.method_17682() * VisualHooks.bodyHeight(player);
        // Must stay in lockstep with place()'s orbit pivot (torso), or the clearance is wrong.
        class_243 pivot = player.method_73189().method_1031(0.0D, height * 0.53D, 0.0D);
        // Same distance as place at zoom 1; candidates are tested 10% further out to leave a
        // margin.
        float dist = (float) (height * 1.12F / ASPECT_SCALE / (2.0D * Math.tan(Math.toRadians(23.0D))));
        double hAspect = Math.tan(Math.toRadians(23.0D)) * aspectRatio(client);
        double vAspect = Math.tan(Math.toRadians(23.0D));
        float distance = dist * 1.1F;
        // scores[p][y] holds the clearance fraction for each pitch and yaw candidate.
        float[][] scores = new float[PITCH_OFFSETS.length][YAW_OFFSETS.length];
        for (int pitch = 0; pitch < PITCH_OFFSETS.length; pitch++) {
            for (int yaw = 0; yaw < YAW_OFFSETS.length; yaw++) {
                class_243 position = orbitPoint(pivot, player.method_36454() + YAW_OFFSETS[yaw], PITCH_OFFSETS[pitch], distance, hAspect, vAspect);
                scores[pitch][yaw] = clearance(level, player, pivot, position);
            }
        }

        // Prefer a yaw within 90 degrees of the view that has enough room, stricter threshold first.
        float[] thresholds = {0.92F, HALF_SCALE};
        for (float minDist : thresholds) {
            for (int p = 0; p < PITCH_OFFSETS.length; p++) {
                for (int y = 0; y < YAW_OFFSETS.length; y++) {
                    // This pass skips angles more than 90° from the view.
                    if (Math.abs(YAW_OFFSETS[y]) > 90.0F) {
                        continue;
                    }
                    if (scores[p][y] >= minDist) {
                        // The first match wins, scanning pitches lowest first and then yaws in
                        // array order.
                        yawOffset = YAW_OFFSETS[y];
                        pitchOffset = PITCH_OFFSETS[p];
                        return;
                    }
                }
            }
        }

        // Otherwise take the candidate with clearly the most room.
        int bestYaw = 0;
        int bestPitch = 0;
        // A later candidate must beat the current best by more than 0.05, so with scores of 0.40
        // and then 0.43 the first stays.
        for (int p = 0; p < PITCH_OFFSETS.length; p++) {
            for (int y = 0; y < YAW_OFFSETS.length; y++) {
                float candidate = scores[p][y];
                float best = scores[bestPitch][bestYaw];
                if (candidate > best + 0.05F) {
                    bestPitch = p;
                    bestYaw = y;
                }
            }
        }
        yawOffset = YAW_OFFSETS[bestYaw];
        pitchOffset = PITCH_OFFSETS[bestPitch];
    }

    private static class_243 orbitPoint(class_243 pivot, float yaw, float pitch, float distance, double hAspect, double vAspect) {
        // Same basis as place, using the current sideOffset and depthOffset.
        class_243 forward = class_243.method_1030(pitch, yaw + 180.0F);
        class_243 right = forward.method_1036(new class_243(0.0D, 1.0D, 0.0D)).method_1029();
        class_243 up = right.method_1036(forward);
        return pivot.method_1020(forward.method_1021(distance))
                .method_1020(right.method_1021(sideOffset * distance * hAspect))
                .method_1020(up.method_1021(depthOffset * distance * vAspect));
    }

    /**
     * Fraction of the pivot-to-position distance that is free of blocks, measured with five slightly
     * offset rays; the result keeps at least {@link #MIN_CLEARANCE} blocks where the path is that long.
     */
    private static float clearance(class_1937 level, class_1297 player, class_243 pivot, class_243 position) {
        class_243 orbitVec = position.method_1020(pivot);
        double orbitLength = orbitVec.method_1033();
        // A zero-length path counts as fully clear.
        if (orbitLength < 1.0E-4D) {
            return 1.0F;
        }
        double nearest = orbitLength;
        for (int ray = 0; ray < 5; ray++) {
            // Ray 0 is centred and rays 1 to 4 are shifted by 0.1 block, so a block just beside
            // the centre line is also caught.
            double dx = ray == 1 ? 0.1D : ray == 2 ? -0.1D : 0.0D;
            double dy = ray == 3 ? 0.1D : ray == 4 ? -0.1D : 0.0D;
            double dz = ray == 1 || ray == 2 ? 0.1D : ray == 3 ? -0.1D : 0.0D;
            class_243 from = pivot.method_1031(dx, dy, dz);
            class_243 to = position.method_1031(dx, dy, dz);
            class_239 hit = level.method_17742(new class_3959(from, to, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, player));
            if (hit.method_17783() != class_239.class_240.field_1333) {
                // MIN_NEAR is taken off the hit distance so the camera stops short of the surface.
                nearest = Math.min(nearest, hit.method_17784().method_1022(from) - MIN_NEAR);
            }
        }
        // A 4-block path with a hit at 1.2 gives (1.2 - 0.2) / 4 = 0.25, while a hit at 0.5 gives
        // 0.075, raised to the floor 0.7 / 4 = 0.175. A path shorter than 0.7 blocks returns 1.
        return (float) Math.clamp(nearest / orbitLength, Math.min(1.0D, MIN_CLEARANCE / orbitLength), 1.0D);
    }

    private static double aspectRatio(class_310 client) {
        // The divisor is floored at 1 and the result at MIN_NEAR.
        return Math.max(MIN_NEAR, (double) client.method_22683().method_4489() / Math.max(1, client.method_22683().method_4506()));
    }

    private static class_243 bezierPoint(class_243 start, class_243 control1, class_243 control2, class_243 end, float t) {
        // Cubic Bernstein weights that sum to one: t of 0 gives start and t of 1 gives end.
        float inv = 1.0F - t;
        double w0 = inv * inv * inv;
        double w1 = 3.0F * inv * inv * t;
        double w2 = 3.0F * inv * t * t;
        double w3 = t * t * t;
        return new class_243(
                start.field_1352 * w0 + control1.field_1352 * w1 + control2.field_1352 * w2 + end.field_1352 * w3,
                start.field_1351 * w0 + control1.field_1351 * w1 + control2.field_1351 * w2 + end.field_1351 * w3,
                start.field_1350 * w0 + control1.field_1350 * w1 + control2.field_1350 * w2 + end.field_1350 * w3);
    }

    private static float clamp01(float value) {
        if (value < 0.0F) {
            return 0.0F;
        }
        return Math.min(value, 1.0F);
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Each character is XORed with the key entry at its index modulo the key length.
            chars[index] = (char) (chars[index] ^ DESCRIBE_KEY[index % DESCRIBE_KEY.length]);
        }
        return new String(chars).intern();
    }

    // Debug summary of the camera state.
    static String describe() {
        // Values are passed in this fixed order with Locale.ROOT, so the format's placeholders
        // must match that order.
        return String.format(Locale.ROOT, DESCRIBE_FORMAT, baseYaw, running, engaged, progressValue, yawOffset,
                yawCurrent, pitchCurrent, zoomCurrent, fovScale, cameraPos[0], cameraPos[1], cameraPos[2], outYaw, outPitch,
                sideOffset, depthOffset, lastFov);
    }
}
