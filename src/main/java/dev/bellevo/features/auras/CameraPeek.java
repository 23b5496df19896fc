/*
 * Drives a temporary third-person camera that eases from the player's current view out to a framed
 * shot of the player and back. open() captures the current perspective and rotation, forces third
 * person, picks a yaw and pitch offset with ray-cast samples, and starts a rising transition.
 * close(), hurry() and hold() steer the same progress value. Each frame place() calls advance() to
 * step progress and the smoothed inputs from wall-clock time, then builds a camera position,
 * pulled in where blocks intervene, and writes it to the caller's arrays. When a closing
 * transition reaches zero, the saved perspective is put back and the camera disengages; all state
 * is static, so only one peek runs at a time.
 */
package dev.bellevo.features.auras;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Easing;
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

// Eased third-person camera that swings from the current view to a framed
// shot of the player and back again.
public final class CameraPeek {
    /**
     * Base seconds for a full open or close; startTransition scales them by the distance crossed
     * and divides by the menu motion speed.
     */
    private static final float openDuration = 1.55F, closeDuration = 1.10F;
    static final float baseDistance = 46.0F;
    /**
     * Share of the frame height the body should fill: a 1.8-block body gives 1.8*1.12/0.47 ≈ 4.29
     * blocks of frame height, or about 5.05 blocks of distance at the fixed 23 degree half-angle.
     */
    private static final float sensorRatio = 0.47F;
    private static final float yawOffsetDefault = 27, pitchOffsetDefault = 6;
    /**
     * Candidate yaw offsets in preference order; entries beyond 90 degrees can only win the
     * clearest-sample fallback in solveSamples.
     */
    private static final float[] yawSteps = {yawOffsetDefault, -yawOffsetDefault, 0, 70, -70, 115, -115, 180};
    private static final float[] pitchSteps = {pitchOffsetDefault, 24, 42};
    /**
     * hitRadiusScale sizes the sphere in hides(), minClearance is the shortest distance
     * sweepClearance will ever report, and clearanceMargin is kept back from every hit.
     */
    private static final double hitRadiusScale = .9, minClearance = .7, clearanceMargin = .2;
    /**
     * Floor for fovScale; at 0.42 the framed vertical FOV widens from 46 to about 90.6 degrees.
     */
    private static final float minFovScale = .42F;
    private static final float minRotationSpeed = .5F, minZoom = .55F, maxZoom = 1.9F;
    /**
     * Bounds on the total pitch; user pitch is clamped against these minus pitchOffset, so offset
     * plus input stays inside them.
     */
    private static final float minPitch = -28, maxPitch = 62;
    private static final Easing riseEase = curve(.42F, 0, .12F, 1), fallEase = curve(.45F, 0, .25F, 1);

    /**
     * engaged stays true for the whole closing transition; ready is true only while the transition
     * heads toward the open state.
     */
    private static boolean ready, engaged;
    private static @Nullable class_5498 savedPerspective;
    /**
     * animProgress runs from 0 (player's own view) to 1 (framed shot); startProgress,
     * targetProgress, elapsed and duration describe the transition in flight.
     */
    private static float animProgress, startProgress, targetProgress, elapsed, duration = 1, frameDelta;
    private static long lastNanos;
    /**
     * Negative means no hold; otherwise advance() pins animProgress to this value.
     */
    private static float holdValue = -1;
    private static boolean orbitMode, blocked, probed;
    /**
     * Camera position minus player position, captured at open and used as the start point in orbit
     * mode.
     */
    private static class_243 eyeOffset = class_243.field_1353;
    private static float savedYaw, savedPitch, baseYaw, yawOffset = yawOffsetDefault, pitchOffset = pitchOffsetDefault;
    /**
     * Framing shifts as fractions of the frame width and height, eased toward targetSide and
     * targetBack.
     */
    private static float sideOffset = -.3F, backOffset = .08F;
    private static float targetSide = sideOffset, targetBack = backOffset, baseFov = 70, yawSmooth, pitchSmooth;
    private static float yawTarget, pitchTarget;
    private static boolean settling;
    private static float zoomSmooth = 1, zoomTarget = 1;
    /**
     * A turnTimer of -1 means no turntable spin is running.
     */
    private static float turnTimer = -1, turnDuration = 1, fovScale = 1;
    /**
     * Last camera position written by place(); position() and hides() read it.
     */
    private static final double[] cameraPos = new double[3];
    private static float outYaw, outPitch;
    private static boolean hasPosition;

    private CameraPeek() {
    }

    public static boolean active() {
        return engaged;
    }

    public static float progress() {
        return animProgress;
    }

    /**
     * True only while opening and within 0.001 of the framed shot.
     */
    public static boolean settled() {
        return engaged && ready && animProgress >= .999F;
    }

    /**
     * Returns the last placed position; before the first place() call the array still holds zeros.
     */
    public static class_243 position() {
        return new class_243(cameraPos[0], cameraPos[1], cameraPos[2]);
    }

    /**
     * When already engaged, for example mid-close, nothing is recaptured; only the transition is
     * turned back toward 1 from the current progress.
     */
    static void open() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null || client.field_1687 == null) return;
        if (!engaged) {
            savedPerspective = client.field_1690.method_31044();
            class_4184 cam = client.field_1773.method_19418();
            float pt = client.method_61966().method_60637(false);
            eyeOffset = cam.method_71156().method_1020(player.method_30950(pt));
            savedYaw = cam.method_19330();
            savedPitch = cam.method_19329();
            // Orbit mode is chosen only when the saved perspective fails method_31034 and
            // eyeOffset's method_37267 value exceeds 1.
            orbitMode = !savedPerspective.method_31034() && eyeOffset.method_37267() > 1;
            probed = false;
            client.field_1690.method_31043(class_5498.field_26665);
            engaged = true;
            animProgress = 0;
            baseYaw = player.method_36454();
            // Setting every body and head yaw field to baseYaw lines the model up with the
            // reference direction the framing math uses.
            player.method_5636(baseYaw);
            player.field_6220 = baseYaw;
            player.method_5847(baseYaw);
            player.field_6259 = baseYaw;
            // Runs before the user inputs are cleared; it sets yawOffset and pitchOffset, which
            // every later placement builds on.
            solveSamples(client.field_1687, player);
            yawTarget = 0; yawSmooth = 0; pitchTarget = 0; pitchSmooth = 0;
            zoomTarget = 1; zoomSmooth = 1;
            turnTimer = -1; fovScale = 1;
            // lastNanos of 0 makes the first advance() use a zero time step, and settling false
            // lets the framing offsets jump once.
            settling = false; lastNanos = 0;
        }
        ready = true;
        startTransition(1, openDuration);
    }

    /**
     * Wrapping yaw into one turn first stops the close from unwinding extra spins; a quick close
     * halves the duration.
     */
    static void close(boolean quick) {
        if (!engaged) return;
        if (ready) {
            yawSmooth = class_3532.method_15393(yawSmooth);
            yawTarget = class_3532.method_15393(yawTarget);
            turnTimer = -1;
        }
        ready = false;
        startTransition(0, quick ? closeDuration * .5F : closeDuration);
    }

    /**
     * Only shortens a running close that isn't held: the rest is redone from the current progress
     * in 0.3*max(0.35, progress) seconds, so at progress 0.8 it takes 0.24 s, and nothing changes
     * if less time remains already.
     */
    static void hurry() {
        if (!engaged || ready || holdValue >= 0) return;
        float remaining = duration - elapsed;
        float quick = .3F * Math.max(.35F, animProgress);
        if (remaining <= quick) return;
        startProgress = animProgress; targetProgress = 0; elapsed = 0; duration = quick;
    }

    /**
     * Disengages at once with no animation; the saved perspective is restored only if the view is
     * still the third-person mode open() set.
     */
    static void reset() {
        if (!engaged) return;
        class_310 client = class_310.method_1551();
        if (savedPerspective != null && client.field_1690.method_31044() == class_5498.field_26665)
            client.field_1690.method_31043(savedPerspective);
        savedPerspective = null;
        engaged = false;
        ready = false; animProgress = 0; holdValue = -1;
    }

    /**
     * Opening from 0 at menu speed 1 takes 1.55 s; reopening from 0.9 crosses max(0.35, 0.1) =
     * 0.35 and takes about 0.54 s.
     */
    private static void startTransition(float target, float baseDuration) {
        startProgress = animProgress;
        targetProgress = target;
        elapsed = 0;
        // Time is normalized by the actual distance being crossed.
        float distance = Math.max(.35F, Math.abs(target - animProgress));
        duration = baseDuration * distance / Math.max(.1F, MotionPreset.MENU.speed());
    }

    private static void advance() {
        long now = System.nanoTime();
        // Steps are capped at 0.1 s so a stall doesn't jump the animation.
        float dt = lastNanos == 0 ? 0 : Math.min(.1F, (now - lastNanos) / 1.0E9F);
        lastNanos = now;
        frameDelta = dt;
        if (holdValue >= 0) animProgress = holdValue;
        else {
            elapsed = Math.min(duration, elapsed + dt);
            float t = duration <= 0 ? 1 : elapsed / duration;
            t = targetProgress > startProgress ? riseEase.apply(t) : fallEase.apply(t);
            animProgress = startProgress + (targetProgress - startProgress) * t;
        }
        // Exponential smoothing keeps the follow rate frame-rate independent: at 60 fps, dt ≈
        // 0.0167 gives a follow factor of about 0.14.
        float follow = 1 - (float) Math.exp(-dt * 9.0);
        yawSmooth += (yawTarget - yawSmooth) * follow;
        pitchSmooth += (pitchTarget - pitchSmooth) * follow;
        zoomSmooth += (zoomTarget - zoomSmooth) * (1 - (float) Math.exp(-dt * 7.0));
        float release = settling ? 1 - (float) Math.exp(-dt * 6.0) : 1;
        // Framing offsets jump on the first frame after opening and ease afterwards.
        sideOffset += (targetSide - sideOffset) * release;
        backOffset += (targetBack - backOffset) * release;
        settling = true;
        if (turnTimer >= 0) {
            turnTimer += dt;
            if (turnTimer >= turnDuration) turnTimer = -1;
        }
        // The saved perspective comes back only when closing, progress is essentially zero, no
        // hold is active and the transition time has run out.
        if (ready) return;
        if (!(animProgress <= 0.0005F)) return;
        if (holdValue < 0 && elapsed >= duration) restorePerspective();
    }

    /**
     * After restoring, a saved field_26664 perspective also gets method_3215 called on field_4012
     * for both hands.
     */
    private static void restorePerspective() {
        class_310 client = class_310.method_1551();
        if (savedPerspective != null && client.field_1690.method_31044() == class_5498.field_26665)
            client.field_1690.method_31043(savedPerspective);
        class_5498 restore = savedPerspective;
        if (restore == class_5498.field_26664) {
            client.field_1773.field_4012.method_3215(class_1268.field_5808);
            client.field_1773.field_4012.method_3215(class_1268.field_5810);
        }
        savedPerspective = null;
        engaged = false;
    }

    /**
     * Sets targets only; advance() eases the live offsets toward them.
     */
    static void frame(float side, float back) { targetSide = side; targetBack = back; }

    /**
     * Yaw input is inverted and scaled by 0.32, pitch by 0.24, and any turntable spin is
     * cancelled.
     */
    static void drag(float yaw, float pitch) {
        yawTarget -= yaw * .32F;
        pitchTarget = class_3532.method_15363(pitchTarget + pitch * .24F, minPitch - pitchOffset, maxPitch - pitchOffset);
        turnTimer = -1;
    }

    /**
     * Each scroll step multiplies the distance factor by 0.88, so two steps give 0.7744; the
     * result stays within 0.55 to 1.9.
     */
    static void zoom(double scroll) {
        zoomTarget = class_3532.method_15363(zoomTarget * (float) Math.pow(.88, scroll), minZoom, maxZoom);
    }

    /**
     * Snapping yaw to the nearest whole turn lets smoothing settle without spinning back: a target
     * of 400 becomes 360.
     */
    static void resetView() {
        yawTarget = Math.round(yawTarget / 360) * 360;
        pitchTarget = 0; zoomTarget = 1; turnTimer = -1;
    }

    /**
     * True when any input has drifted from the neutral view by more than half a degree or 1% zoom.
     */
    static boolean moved() {
        return Math.abs(class_3532.method_15393(yawTarget)) > .5F || Math.abs(pitchTarget) > .5F || Math.abs(zoomTarget - 1) > .01F;
    }

    static void overlook(float pitch, float zoom) {
        pitchTarget = class_3532.method_15363(pitch, minPitch - pitchOffset, maxPitch - pitchOffset);
        zoomTarget = class_3532.method_15363(zoom, minZoom, maxZoom);
        turnTimer = -1;
    }

    /**
     * Starts one full 360 degree spin lasting velocity divided by menu speed seconds; yaw is
     * wrapped first so the spin starts from the current view.
     */
    static void turntable(float velocity) {
        yawSmooth = class_3532.method_15393(yawSmooth); yawTarget = yawSmooth;
        turnTimer = 0; turnDuration = velocity / Math.max(.1F, MotionPreset.MENU.speed());
    }

    static boolean turning() { return turnTimer >= 0; }

    /**
     * Releasing a hold resumes toward the previous target from wherever progress is, over a fixed
     * 0.4 s; values above 1 are capped.
     */
    static void hold(float v) {
        holdValue = v < 0 ? -1 : Math.min(1, v);
        if (holdValue < 0) { startProgress = animProgress; elapsed = 0; duration = .4F; }
    }

    /**
     * easedProgress reaches 1 at progress about 0.87, so the framed FOV is fully in place before
     * the camera settles.
     */
    public static float fov(float base) {
        if (!engaged) return base;
        baseFov = base;
        float t = easedProgress(animProgress);
        return class_3532.method_16439(t, base, baseFovDegrees());
    }

    /**
     * Keeps the 23 degree vertical half-angle tangent and divides it by fovScale, widening the
     * view when the camera had to move closer.
     */
    private static float baseFovDegrees() {
        double vertical = Math.tan(Math.toRadians(23));
        return (float) Math.toDegrees(2 * Math.atan(vertical / Math.max(minFovScale, fovScale)));
    }

    /**
     * True when the camera sits inside a sphere around the player's method_5836 point; a 1.8-block
     * player gives a 0.9-block radius.
     */
    public static boolean hides(class_1297 entity) {
        class_310 client = class_310.method_1551();
        if (!engaged || entity != client.field_1724 || !hasPosition) return false;
        class_243 anchor = entity.method_5836(client.method_61966().method_60637(false));
        double dx = cameraPos[0] - anchor.field_1352, dy = cameraPos[1] - anchor.field_1351, dz = cameraPos[2] - anchor.field_1350;
        double pad = hitRadiusScale * Math.max(.05, entity.method_17682() / 1.8);
        return dx * dx + dy * dy + dz * dz < pad * pad;
    }

    /**
     * Returning false leaves the normal camera alone; a changed player or level resets the peek
     * instead of placing it.
     */
    public static boolean place(class_4184 cam, class_1937 level, class_1297 player, float partial, double[] outPos, float[] outRot) {
        class_310 client = class_310.method_1551();
        if (!engaged) return false;
        if (cam != client.field_1773.method_19418()) return false;
        if (client.field_1724 == null || player != client.field_1724 || level != client.field_1687) {
            reset();
            return false;
        }
        advance();
        // advance() may have just finished a close and disengaged.
        if (!engaged) return false;
        class_746 target = client.field_1724;
        float t = animProgress;
        class_243 pivot = target.method_30950(partial);
        float bodyHeight = target.method_17682() * VisualHooks.bodyHeight(target);
        // The aim point sits at 53% of the scaled body height above the player position.
        class_243 anchor = pivot.method_1031(0, bodyHeight * .53, 0);
        // User yaw, pitch and turntable spin only blend in over the last part of the transition.
        float shoulderT = Easing.SMOOTHSTEP.apply(clampUnit((t - .72F) / .28F));
        float turn = turnTimer >= 0 ? 360 * Easing.SINE_IN_OUT.apply(turnTimer / turnDuration) : 0;
        float yaw = baseYaw + yawOffset + (yawSmooth + turn) * shoulderT;
        float pitch = pitchOffset + pitchSmooth * shoulderT;
        double fovTan = Math.tan(Math.toRadians(23));
        // The same framing distance as solveSamples, now multiplied by the smoothed zoom.
        float sizedDistance = bodyHeight * 1.12F / sensorRatio;
        float distance = (float) (sizedDistance / (2 * fovTan)) * zoomSmooth;
        // Yaw plus 180 reverses the look direction, so subtracting forward puts the camera in
        // front of the yawed direction, facing back at the anchor.
        class_243 forward = class_243.method_1030(pitch, yaw + 180);
        class_243 right = forward.method_1036(new class_243(0, 1, 0)).method_1029();
        class_243 up = right.method_1036(forward);
        // Horizontal half-width tangent, so side offsets scale with the window shape.
        double aspect = fovTan * aspectRatio(client);
        // Probes the full-distance spot; the resulting fraction drives fovScale.
        float target_scale = sweepClearance(level, target, anchor, anchor.method_1020(forward.method_1021(distance)).method_1020(right.method_1021(sideOffset * distance * aspect)).method_1020(up.method_1021(backOffset * distance * fovTan)));
        // A tighter clearance applies at once; a wider one eases back in.
        fovScale = target_scale < fovScale ? target_scale : fovScale + (target_scale - fovScale) * (1 - (float) Math.exp(-frameDelta * 4));
        float scale = Math.max(minFovScale, fovScale);
        // Only the distance along forward shrinks with scale; the side and up shifts keep their
        // full size.
        class_243 offset = anchor.method_1020(forward.method_1021(distance * scale)).method_1020(right.method_1021(sideOffset * distance * aspect)).method_1020(up.method_1021(backOffset * distance * fovTan));
        // A second sweep runs when the floor clamped scale or the view is still pulled in,
        // catching blocks the shrunken path still hits.
        if (scale > fovScale + .001F || fovScale < .999F) {
            float visualScale = sweepClearance(level, target, anchor, offset);
            if (visualScale < 1) offset = anchor.method_1019(offset.method_1020(anchor).method_1021(visualScale));
        }
        float rotation = (yawSmooth + turn) * shoulderT;
        class_243 camera;
        float outYaw, outPitch;
        if (orbitMode) {
            // Swing around the anchor from the captured camera offset instead of
            // moving along a straight line between the two positions.
            class_243 fromNear = pivot.method_1019(eyeOffset).method_1020(anchor);
            class_243 toNear = offset.method_1020(anchor);
            double fromAngle = Math.atan2(fromNear.field_1350, fromNear.field_1352);
            double shortTurn = class_3532.method_15338(Math.toDegrees(Math.atan2(toNear.field_1350, toNear.field_1352) - fromAngle));
            // Interpolates the angle by t along the shorter way round; the constant converts
            // degrees to radians.
            double angle = fromAngle + shortTurn * 0.01745329238474369 * t;
            double near = class_3532.method_16436(t, fromNear.method_37267(), toNear.method_37267());
            camera = anchor.method_1031(Math.cos(angle) * near, class_3532.method_16436(t, fromNear.field_1351, toNear.field_1351), Math.sin(angle) * near);
            float clearance = sweepClearance(level, target, anchor, camera);
            if (clearance < 1) camera = anchor.method_1019(camera.method_1020(anchor).method_1021(clearance));
            // Yaw turns from the saved yaw by the wrapped difference to the framing yaw, plus user
            // rotation, in step with t.
            outYaw = savedYaw + (class_3532.method_15393(baseYaw + yawOffset + 180 - savedYaw) + rotation) * t;
            outPitch = class_3532.method_16439(t, savedPitch, pitch);
        } else {
            // Leave the player's view along a curve; the yaw always turns in the same direction.
            class_243 underSpawn = target.method_5836(partial);
            float headYaw = target.method_5705(partial);
            float headPitch = target.method_5695(partial);
            double reach = offset.method_1022(underSpawn);
            // First control point lies ahead along the head yaw at 42% of the reach and 6% of it
            // higher, so the camera swings out forward.
            class_243 shoulder = underSpawn.method_1019(class_243.method_1030(0, headYaw).method_1021(reach * .42)).method_1031(0, reach * .06, 0);
            class_243 into = offset.method_1020(anchor);
            // Second control point lies 15% of the reach back from the end toward the anchor; a
            // zero-length direction falls back to the end point itself.
            class_243 trailer = offset.method_1020(into.method_1027() < 1.0E-6 ? class_243.field_1353 : into.method_1029().method_1021(reach * .15));
            // The curve is checked for blocks once per open, and only while opening.
            if (!probed && ready) { probed = true; blocked = hasObstruction(level, target, underSpawn, shoulder, trailer, offset); }
            // A blocked curve is replaced by control points on the straight anchor-to-end line.
            if (blocked) { shoulder = anchor.method_1019(into.method_1021(.35)); trailer = anchor.method_1019(into.method_1021(.7)); }
            // The 2.2 power makes the camera leave quickly and slow into the end.
            class_243 straight = bezierPoint(underSpawn, shoulder, trailer, offset, 1 - (float) Math.pow(1 - t, 2.2));
            float clearance = sweepClearance(level, target, anchor, straight);
            camera = clearance < 1 ? anchor.method_1019(straight.method_1020(anchor).method_1021(clearance)) : straight;
            // Rotation starts at progress 0.02 and finishes at 0.88.
            float valueT = Easing.SINE_IN_OUT.apply(clampUnit((t - .02F) / .86F));
            float turnedDelta = class_3532.method_15393(baseYaw + yawOffset + 180 - headYaw);
            // Forcing a negative delta keeps the turn direction fixed: a +30 degree difference
            // becomes -330.
            if (turnedDelta > 0) turnedDelta -= 360;
            outYaw = headYaw + (turnedDelta + rotation) * valueT;
            outPitch = class_3532.method_16439(valueT, headPitch, pitch);
        }
        cameraPos[0] = camera.field_1352; cameraPos[1] = camera.field_1351; cameraPos[2] = camera.field_1350;
        CameraPeek.outYaw = outYaw; CameraPeek.outPitch = outPitch; hasPosition = true;
        outPos[0] = camera.field_1352; outPos[1] = camera.field_1351; outPos[2] = camera.field_1350;
        outRot[0] = outYaw; outRot[1] = outPitch;
        return true;
    }

    /**
     * Casts 12 ray segments along the curve at the same eased parameter as the camera path; any
     * hit other than a miss counts.
     */
    private static boolean hasObstruction(class_1937 level, class_1297 player, class_243 start, class_243 c1, class_243 c2, class_243 end) {
        class_243 previous = start;
        for (int i = 1; i <= 12; i++) {
            class_243 point = bezierPoint(start, c1, c2, end, 1 - (float) Math.pow(1 - i / 12F, 2.2));
            if (level.method_17742(new class_3959(previous, point, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, player)).method_17783() != class_239.class_240.field_1333) return true;
            previous = point;
        }
        return false;
    }

    /**
     * Multiplying by 1.15 makes the eased value reach 1 at progress about 0.87.
     */
    private static float easedProgress(float t) {
        return Easing.SMOOTHSTEP.apply(clampUnit(t * 1.15F));
    }

    /**
     * Scores a 3 by 8 grid of pitch and yaw candidates, first against 0.92 clearance and then 0.5,
     * scanning pitch-major so earlier pitches win.
     */
    private static void solveSamples(class_1937 level, class_746 player) {
        class_310 client = class_310.method_1551();
        float apexY = player.method_17682() * VisualHooks.bodyHeight(player);
        class_243 anchor = player.method_73189().method_1031(0, apexY * .53, 0);
        float reference = apexY * 1.12F / sensorRatio;
        float fovSize = (float) (reference / (2 * Math.tan(Math.toRadians(23))));
        double fovTan = Math.tan(Math.toRadians(23));
        double aspect = fovTan * aspectRatio(client);
        float[][] scores = new float[pitchSteps.length][yawSteps.length];
        for (int p = 0; p < pitchSteps.length; p++)
            for (int y = 0; y < yawSteps.length; y++)
                // Probe a little beyond the framing distance.
                scores[p][y] = sweepClearance(level, player, anchor, cameraPointAt(anchor, player.method_36454() + yawSteps[y], pitchSteps[p], fovSize * 1.1F, aspect, fovTan));
        // A candidate must reach these clearance fractions, tried strictest first.
        float[] required = {.92F, .5F};
        // Take the first sample within 90 degrees of yaw that is clear enough.
        for (float limit : required) for (int p = 0; p < pitchSteps.length; p++) for (int y = 0; y < yawSteps.length; y++) {
            if (Math.abs(yawSteps[y]) > 90 || !(scores[p][y] >= limit)) continue;
            yawOffset = yawSteps[y];
            pitchOffset = pitchSteps[p];
            return;
        }
        // Otherwise the clearest sample wins; earlier ones keep near-ties.
        int bestP = 0, bestY = 0; float best = scores[0][0];
        for (int p = 0; p < pitchSteps.length; p++) for (int y = 0; y < yawSteps.length; y++)
            if (scores[p][y] > best + .05F) { best = scores[p][y]; bestP = p; bestY = y; }
        yawOffset = yawSteps[bestY];
        pitchOffset = pitchSteps[bestP];
    }

    /**
     * Same construction as place() with zoom and clearance scale at 1, so the probe matches the
     * real framing.
     */
    private static class_243 cameraPointAt(class_243 anchor, float yaw, float pitch, float distance, double aspect, double fovTan) {
        class_243 camera = class_243.method_1030(pitch, yaw + 180);
        class_243 brush = camera.method_1036(new class_243(0, 1, 0)).method_1029();
        class_243 correction = brush.method_1036(camera);
        return anchor.method_1020(camera.method_1021(distance)).method_1020(brush.method_1021(sideOffset * distance * aspect)).method_1020(correction.method_1021(backOffset * distance * fovTan));
    }

    // Fraction of the segment that stays clear, from five slightly shifted ray casts.
    private static float sweepClearance(class_1937 level, class_1297 player, class_243 start, class_243 target) {
        class_243 line = target.method_1020(start);
        double length = line.method_1033();
        double safeLength = length;
        // Near-zero segments report fully clear, which also avoids dividing by zero.
        if (safeLength < 1.0E-4) return 1;
        double result = safeLength;
        for (int r = 0; r < 5; r++) {
            double dx = r == 1 ? .1 : r == 2 ? -.1 : 0;
            double dy = r == 3 ? .1 : r == 4 ? -.1 : 0;
            double dz = r == 1 || r == 2 ? .1 : r == 3 ? -.1 : 0;
            class_243 ss = start.method_1031(dx, dy, dz);
            class_243 ee = target.method_1031(dx, dy, dz);
            class_239 hit = level.method_17742(new class_3959(ss, ee, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, player));
            if (hit.method_17783() != class_239.class_240.field_1333)
                result = Math.min(result, hit.method_17784().method_1022(ss) - clearanceMargin);
        }
        // Segments of 0.7 blocks or less always return 1 because the lower bound reaches 1.
        return (float) Math.clamp(result / length, Math.min(1, minClearance / length), 1);
    }

    /**
     * Width over height with the height kept at least 1 and the ratio at least 0.2.
     */
    private static double aspectRatio(class_310 client) {
        return Math.max(.2, (double) client.method_22683().method_4489() / Math.max(1, client.method_22683().method_4506()));
    }

    /**
     * Cubic Bezier from the four Bernstein weights; t of 0 gives p0 and t of 1 gives p3.
     */
    private static class_243 bezierPoint(class_243 p0, class_243 p1, class_243 p2, class_243 p3, float t) {
        float r = 1 - t;
        double a = r * r * r, b = 3 * r * r * t, c = 3 * r * t * t, d = t * t * t;
        return new class_243(p0.field_1352 * a + p1.field_1352 * b + p2.field_1352 * c + p3.field_1352 * d,
                p0.field_1351 * a + p1.field_1351 * b + p2.field_1351 * c + p3.field_1351 * d,
                p0.field_1350 * a + p1.field_1350 * b + p2.field_1350 * c + p3.field_1350 * d);
    }

    private static Easing curve(float x1, float y1, float x2, float y2) { return Easing.bezier(x1, y1, x2, y2); }
    private static float clampUnit(float value) { return Math.min(Math.max(value, 0), 1); }

    /**
     * Formats the live state for inspection through debugFormat with the root locale.
     */
    static String describe() {
        return String.format(Locale.ROOT, debugFormat, baseYaw, engaged, ready, animProgress, yawOffset,
                yawSmooth, pitchSmooth, zoomSmooth, fovScale, cameraPos[0], cameraPos[1], cameraPos[2], outYaw, outPitch,
                sideOffset, backOffset, baseFov);
    }

    // Undoes the per-character XOR applied to the stored text.
    private static String reveal(String text) {
        // Each character is XORed with one of seven keys picked by its index modulo 7, and the
        // result is interned.
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
                case 0: key = 96; break;
                case 1: key = 106; break;
                case 2: key = 104; break;
                case 3: key = 15; break;
                case 4: key = 119; break;
                case 5: key = 30; break;
                default: key = 71; break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String debugFormat = reveal("");
}
