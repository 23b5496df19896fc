/*
 * Runs a scripted third-person camera that swings out from the player's view to a framed shot of
 * the character and back. open() and close() start a progress tween, and place() is the per-frame
 * entry point: it calls tick() to advance that tween and the eased orbit, height, zoom and skew
 * values, then builds a rig around a pivot near the middle of the body and returns the camera
 * position and rotation through its output arrays. Ray sweeps from the pivot pull the camera in
 * when blocks are in the way, and the resulting clearance also widens the FOV returned by fov().
 * All state is static and shared, so open() must run before place(), fov() or hides() have any
 * effect, and tick() hands the saved perspective back once the close has finished.
 */
package dev.bellevo.features.wings;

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

public final class WingsCamera {
    /**
     * Seconds for a full 0→1 open or 1→0 close; startTween scales them by the distance left to
     * travel and by the menu speed.
     */
    private static final float OPEN_DURATION = 1.55F;
    private static final float CLOSE_DURATION = 1.1F;
    static final float BASE_DISTANCE = 46.0F;
    // Fraction of the frame height used to size the framing distance.
    private static final float HEAD_SCALE = 0.47F;

    private static final float MAX_YAW = 27.0F;
    private static final float BASE_HEIGHT = 6.0F;
    /**
     * Yaw offsets in degrees that calibrateClearance probes, in preference order; the first five
     * are the front-facing candidates (|angle| ≤ 90), and the rest only count in the fallback.
     */
    private static final float[] ANGLE_SAMPLES = {27.0F, -27.0F, 0.0F, 70.0F, -70.0F, 115.0F, -115.0F, 180.0F};
    /**
     * Pitch offsets in degrees, since they feed the pitch argument of the rig direction; lower
     * entries are tried first and so win ties.
     */
    private static final float[] HEIGHT_SAMPLES = {6.0F, 24.0F, 42.0F};
    // Cubic-bezier easings for opening and closing.
    private static final Easing EASE_IN = Easing.bezier(0.42F, 0.0F, 0.12F, 1.0F);
    private static final Easing EASE_OUT = Easing.bezier(0.45F, 0.0F, 0.25F, 1.0F);

    /**
     * expanded is the requested direction (open or closing), while active stays true until the
     * close finishes and the perspective is handed back.
     */
    private static boolean expanded;
    private static boolean active;
    /**
     * Perspective in use before open(). It is null while inactive, and it is put back only if the
     * options still hold the perspective that open() switched to.
     */
    @Nullable
    private static class_5498 savedPerspective;
    private static float progress;
    private static float progressFrom;
    private static float progressTo;
    private static float elapsed;
    /**
     * Tween state: progress runs from progressFrom to progressTo over duration seconds as elapsed
     * grows. duration starts at 1 so the division in tick() has a valid divisor before any tween
     * starts.
     */
    private static float duration = 1.0F;
    private static long lastNanos;
    private static float frameDelta;
    /**
     * Negative means no hold; otherwise tick() pins progress to this value and the tween clock
     * does not advance.
     */
    private static float holdTarget = -1.0F;
    private static boolean orbitEnabled;
    private static boolean collided;
    private static boolean probed;
    /**
     * Camera position relative to the player's eye at the moment open() ran; the orbit path starts
     * from this offset.
     */
    private static class_243 cameraOffset = class_243.field_1353;
    private static float startYaw;
    private static float startPitch;
    private static float baseYaw;
    /**
     * Framing offsets chosen by calibrateClearance: a yaw added to the body yaw, and a pitch in
     * degrees.
     */
    private static float yawOffset = MAX_YAW;
    private static float heightOffset = BASE_HEIGHT;

    // Framing skew: sideways and vertical offset of the pivot in the view, eased toward the targets.
    private static float sideSkew = -0.3F;
    private static float forwardSkew = 0.08F;
    private static float sideSkewTarget = -0.3F;
    private static float forwardSkewTarget = 0.08F;
    // Set after the first frame of an open; until then the framing skew snaps to its target.
    private static boolean atRest;
    private static float lastFov = 70.0F;

    // User orbit, height and zoom, each eased toward its target every frame.
    private static float yaw;
    private static float height;
    private static float yawTarget;
    private static float heightTarget;
    private static float zoom = 1.0F;
    private static float zoomTarget = 1.0F;
    // Turntable: a full turn swept along an ease-in-out curve; -1 when idle.
    private static float turnElapsed = -1.0F;
    private static float turnDuration = 1.0F;
    // Current framing headroom (<=1): how far in the camera may dolly.
    private static float clearance = 1.0F;
    /**
     * Last placed camera position and rotation, kept for position(), hides() and describe().
     */
    private static final double[] position = new double[3];
    private static float resultYaw;
    private static float resultPitch;
    private static boolean placed;

    private WingsCamera() {
    }

    public static boolean active() {
        return active;
    }

    public static float progress() {
        return progress;
    }

    public static boolean settled() {
        // True only while opening or open, with progress within 0.001 of 1.
        return active && expanded && progress >= 0.999F;
    }

    /**
     * Builds a new vector from the last stored position on each call; it is all zeros until the
     * first placement.
     */
    public static class_243 position() {
        return new class_243(position[0], position[1], position[2]);
    }

    static void open() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null || client.field_1687 == null) {
            return;
        }

        // A reopen during a close skips this setup and only retargets the tween, so the saved
        // perspective and the rig are kept.
        if (!active) {
            savedPerspective = client.field_1690.method_31044();
            class_4184 camera = client.field_1773.method_19418();
            float tickDelta = client.method_61966().method_60637(false);
            // Offset of the current camera from the interpolated eye; the orbit path uses it as
            // its starting point.
            cameraOffset = camera.method_71156().method_1020(player.method_30950(tickDelta));
            startYaw = camera.method_19330();
            startPitch = camera.method_19329();
            // The orbit path is used when method_31034 is false for the saved perspective and the
            // offset's method_37267 length exceeds 1 block; otherwise place() flies out along a
            // curve from the eye.
            orbitEnabled = !savedPerspective.method_31034() && cameraOffset.method_37267() > 1.0;
            probed = false;
            // reset() and restorePerspective() restore the saved perspective only if this one is
            // still selected.
            client.field_1690.method_31043(class_5498.field_26665);
            active = true;
            progress = 0.0F;
            baseYaw = player.method_36454();
            // Align the body and head with the current yaw so the rig starts from a neutral pose.
            player.method_5636(baseYaw);
            player.field_6220 = baseYaw;
            player.method_5847(baseYaw);
            player.field_6259 = baseYaw;
            // Pick the starting yaw/height offset once per open from the sampled headroom.
            calibrateClearance(client.field_1687, player);
            yawTarget = 0.0F;
            yaw = 0.0F;
            heightTarget = 0.0F;
            height = 0.0F;
            zoomTarget = 1.0F;
            zoom = 1.0F;
            turnElapsed = -1.0F;
            clearance = 1.0F;
            atRest = false;
            // Zero makes the first tick() measure a delta of 0, so the tween does not jump by the
            // time that passed since the last session.
            lastNanos = 0L;
        }

        expanded = true;
        startTween(1.0F, OPEN_DURATION);
    }

    static void close(boolean smooth) {
        if (!active) {
            return;
        }

        if (expanded) {
            // Wrap the yaw so the close turns the short way back to zero.
            yaw = net.minecraft.class_3532.method_15393(yaw);
            yawTarget = net.minecraft.class_3532.method_15393(yawTarget);
            turnElapsed = -1.0F;
        }
        expanded = false;
        // A smooth close uses 0.55 s instead of 1.1 s as its base. From full open at menu speed 1,
        // that is 0.55 s versus 1.1 s.
        startTween(0.0F, smooth ? 0.55F : CLOSE_DURATION);
    }

    static void hurry() {
        // Only shortens a close that is running and not held. Example: at progress 0.8, fast = 0.3
        // × 0.8 = 0.24 s, so if more than that remains, the tween restarts from 0.8 toward 0 over
        // 0.24 s. Below progress 0.35, the floor makes it 0.105 s.
        if (!active || expanded || holdTarget >= 0.0F) {
            return;
        }

        float remaining = duration - elapsed;
        float fast = 0.3F * Math.max(0.35F, progress);
        if (remaining > fast) {
            progressFrom = progress;
            progressTo = 0.0F;
            elapsed = 0.0F;
            duration = fast;
        }
    }

    static void reset() {
        if (!active) {
            return;
        }

        class_310 client = class_310.method_1551();
        // Immediate teardown with no tween. Unlike restorePerspective, it also clears expanded,
        // progress and any hold.
        if (savedPerspective != null && client.field_1690.method_31044() == class_5498.field_26665) {
            client.field_1690.method_31043(savedPerspective);
        }

        savedPerspective = null;
        active = false;
        expanded = false;
        progress = 0.0F;
        holdTarget = -1.0F;
    }

    private static void startTween(float targetProgress, float baseClipDuration) {
        progressFrom = progress;
        progressTo = targetProgress;
        elapsed = 0.0F;
        // The 0.35 floor keeps short hops from becoming near-instant, and speeds below 0.1 count
        // as 0.1. At speed 1, opening from 0 takes 1.55 × 1 = 1.55 s, and closing from 0.2 takes
        // 1.1 × 0.35 = 0.385 s.
        float distance = Math.max(0.35F, Math.abs(targetProgress - progress));
        duration = baseClipDuration * distance / Math.max(0.1F, MotionPreset.MENU.speed());
    }

    // Advances the open/close tween and the eased view state once per rendered frame.
    private static void tick() {
        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.1 so a stall does not skip the animation; the first
        // frame after open() yields 0.
        float delta = lastNanos == 0L ? 0.0F : Math.min(0.1F, (float) (now - lastNanos) / 1.0E9F);
        lastNanos = now;
        frameDelta = delta;

        if (!(holdTarget >= 0.0F)) {
            // elapsed is clamped to duration so raw ends at exactly 1 and progress lands on its
            // target.
            elapsed = Math.min(duration, elapsed + delta);
            float raw = duration <= 0.0F ? 1.0F : elapsed / duration;
            // Opening uses EASE_IN and closing uses EASE_OUT; a zero duration counts as finished.
            Easing e = progressTo > progressFrom ? EASE_IN : EASE_OUT;
            progress = progressFrom + (progressTo - progressFrom) * e.apply(raw);
        } else {
            progress = holdTarget;
        }

        // Frame-rate-independent easing of the user's orbit, height and zoom.
        float follow = 1.0F - (float) Math.exp(-delta * 9.0);
        // At 60 fps, delta ≈ 0.0167, so follow = 1 − e^(−0.15) ≈ 0.139. Each frame closes about
        // 14% of the remaining gap, which gives the same rate per second at any frame rate.
        yaw += (yawTarget - yaw) * follow;
        height += (heightTarget - height) * follow;
        zoom += (zoomTarget - zoom) * (1.0F - (float) Math.exp(-delta * 7.0));
        // On the first frame after open() atRest is false, so dwell is 1 and the skew snaps to its
        // target; after that it eases at rate 6.
        float dwell = atRest ? 1.0F - (float) Math.exp(-delta * 6.0) : 1.0F;

        sideSkew += (sideSkewTarget - sideSkew) * dwell;
        forwardSkew += (forwardSkewTarget - forwardSkew) * dwell;
        atRest = true;

        // Advance the turntable and stop it once it has run its length.
        if (turnElapsed >= 0.0F) {
            turnElapsed += delta;
            if (turnElapsed >= turnDuration) {
                turnElapsed = -1.0F;
            }
        }

        // Once fully closed and the tween has run out, hand the view back.
        if (expanded || !(progress <= 0.0005F)) {
            return;
        }

        // The perspective is handed back only when fully closed, when the tween clock has run out
        // and when nothing holds progress. This clears active, which place() checks right after
        // tick().
        if (elapsed >= duration && holdTarget < 0.0F) {
            restorePerspective();
        }
    }

    // Restores the saved perspective and resets the held-item equip animation when returning to first person.
    private static void restorePerspective() {
        class_310 client = class_310.method_1551();
        if (savedPerspective != null && client.field_1690.method_31044() == class_5498.field_26665) {
            client.field_1690.method_31043(savedPerspective);
        }

        if (savedPerspective == class_5498.field_26664) {
            client.field_1773.field_4012.method_3215(class_1268.field_5808);
            client.field_1773.field_4012.method_3215(class_1268.field_5810);
        }

        savedPerspective = null;
        active = false;
    }

    // Set the framing skew the camera eases toward.
    static void frame(float side, float forward) {
        sideSkewTarget = side;
        forwardSkewTarget = forward;
    }

    // Dragging orbits the camera; the height offset keeps the total pitch within -28..62 degrees.
    static void drag(float dx, float dy) {
        yawTarget -= dx * 0.32F;
        // Example: with heightOffset 6, heightTarget stays within −34..56, so the total pitch
        // heightOffset + height stays within −28..62. Dragging also cancels a turntable.
        heightTarget = net.minecraft.class_3532.method_15363(heightTarget + dy * 0.24F, -28.0F - heightOffset, 62.0F - heightOffset);
        turnElapsed = -1.0F;
    }

    static void zoom(double scroll) {
        // Each scroll step multiplies the target by 0.88, and distance is proportional to zoom, so
        // positive scroll moves the camera closer. One step from 1 gives 0.88; the result is
        // clamped to 0.55..1.9.
        zoomTarget = net.minecraft.class_3532.method_15363(zoomTarget * (float) Math.pow(0.88, scroll), 0.55F, 1.9F);
    }

    static void resetView() {
        // Snaps to the nearest whole turn so the eased yaw returns the short way instead of
        // unwinding. For example, 400 becomes 360, and −190 becomes −360.
        yawTarget = Math.round(yawTarget / 360.0F) * 360.0F;
        heightTarget = 0.0F;
        zoomTarget = 1.0F;
        turnElapsed = -1.0F;
    }

    static boolean moved() {
        // Yaw is wrapped first, so whole extra turns such as 360 do not count as moved.
        return Math.abs(net.minecraft.class_3532.method_15393(yawTarget)) > 0.5F || Math.abs(heightTarget) > 0.5F
                || Math.abs(zoomTarget - 1.0F) > 0.01F;
    }

    // Set the desired height and zoom targets directly and stop any turntable.
    static void overlook(float height, float zoom) {
        heightTarget = net.minecraft.class_3532.method_15363(height, -28.0F - heightOffset, 62.0F - heightOffset);
        zoomTarget = net.minecraft.class_3532.method_15363(zoom, 0.55F, 1.9F);
        turnElapsed = -1.0F;
    }

    // Start a full turn around the character; the argument sets its length before menu speed scaling.
    static void turntable(float degrees) {
        // Wrapping yaw and its target together leaves no pending orbit motion, so the eased yaw
        // stays put while the sweep runs.
        yawTarget = yaw = net.minecraft.class_3532.method_15393(yaw);
        turnElapsed = 0.0F;
        turnDuration = degrees / Math.max(0.1F, MotionPreset.MENU.speed());
    }

    static boolean turning() {
        return turnElapsed >= 0.0F;
    }

    // Pin the progress to a fixed value (>= 0) until released (< 0).
    static void hold(float value) {
        // Values above 1 are pinned to 1, and any negative value releases the hold.
        holdTarget = value < 0.0F ? -1.0F : Math.min(1.0F, value);
        if (holdTarget < 0.0F) {
            // Release: ease from the current progress toward the tween target again.
            progressFrom = progress;
            elapsed = 0.0F;
            // progressTo is left unchanged, so after release the tween resumes toward the last
            // open or close target over 0.4 s.
            duration = 0.4F;
        }
    }

    /**
     * Returns the original FOV while inactive. Otherwise it blends from that FOV toward
     * baseFovDegrees by the eased progress, and records the input for describe().
     */
    public static float fov(float originalFov) {
        if (!active) {
            return originalFov;
        }

        lastFov = originalFov;
        float t = easedProgress(progress);
        float closed = baseFovDegrees();
        return net.minecraft.class_3532.method_16439(t, originalFov, closed);
    }

    // FOV that keeps the framing when the camera can't dolly all the way in: less clearance widens it.
    private static float baseFovDegrees() {
        // tan 23° ≈ 0.4245. Clearance 1 gives about 46°, and clearance 0.5 gives 2·atan(0.849) ≈
        // 80.7°. At or below the 0.42 margin, widening stops at about 90.6°.
        double frame = 2.0 * Math.atan(Math.tan(Math.toRadians(23.0)) / Math.max(EDGE_MARGIN, clearance));
        return (float) Math.toDegrees(frame);
    }

    private static final float EDGE_MARGIN = 0.42F;

    public static boolean hides(class_1297 entity) {
        class_310 client = class_310.method_1551();
        // Only the local player can be hidden, and only while active.
        if (!active || entity != client.field_1724) {
            return false;
        }

        // Only once a camera position has been placed.
        if (!placed) {
            return false;
        }

        class_243 eye = entity.method_5836(client.method_61966().method_60637(false));
        double dx = position[0] - eye.field_1352;
        double dy = position[1] - eye.field_1351;
        double dz = position[2] - eye.field_1350;
        // Hide the player while the camera is within this radius of the eye, scaled by the entity's height.
        double radius = 0.9 * Math.max(0.05, entity.method_17682() / 1.8);
        // A player 1.8 blocks tall gives a 0.9-block radius; the test compares squared distances,
        // so no square root is taken.
        return dx * dx + dy * dy + dz * dz < radius * radius;
    }

    // Drives the camera while active: fills outPos/outRot and returns true, or returns false to
    // leave the vanilla camera alone.
    public static boolean place(class_4184 camera, class_1937 area, class_1297 player, float partialTick, double[] outPos, float[] outRot) {
        class_310 client = class_310.method_1551();
        if (!active) {
            return false;
        }

        // Any camera other than the game renderer's own is left to vanilla.
        if (camera != client.field_1773.method_19418()) {
            return false;
        }

        // A change of player or world tears the state down at once.
        if (client.field_1724 == null || player != client.field_1724 || area != client.field_1687) {
            reset();
            return false;
        }

        tick();
        // tick() may have just finished a close and handed the perspective back.
        if (!active) {
            return false;
        }

        class_746 local = client.field_1724;
        float p = progress;
        class_243 eye = local.method_30950(partialTick);
        // Pivot at just over half the scaled body height.
        float body = local.method_17682() * VisualHooks.bodyHeight(local);
        class_243 pivot = eye.method_1031(0.0D, body * 0.53D, 0.0D);
        // The user's orbit only takes effect near the end of the open.
        float banked = Easing.SMOOTHSTEP.apply(clampUnit((p - 0.72F) / 0.28F));
        // Turntable sweep, if one is running.
        float spinTurn = turnElapsed >= 0.0F ? 360.0F * Easing.SINE_IN_OUT.apply(turnElapsed / turnDuration) : 0.0F;
        // banked is 0 until p = 0.72 and reaches 1 at p = 1. At p = 0.86 its input is 0.5, and
        // smoothstep gives 0.5, so half of the user's orbit and height applies.
        float rigYaw = baseYaw + yawOffset + (yaw + spinTurn) * banked;
        float heightNow = heightOffset + height * banked;
        // Distance that fits 1.12 × the scaled body into HEAD_SCALE of a 46° frame. For a scaled
        // body of 1.8 blocks: 2.016 / 0.47 / 0.849 ≈ 5.05 blocks.
        float heightFactor = (float) (body * 1.12F / HEAD_SCALE / (2.0 * Math.tan(Math.toRadians(23.0))));
        float distance = heightFactor * zoom;
        // heightNow is used as a pitch in degrees. The camera is placed back from the pivot along
        // this direction and is later given the yaw baseYaw + yawOffset + 180.
        class_243 forward = class_243.method_1030(heightNow, rigYaw + 180.0F);
        class_243 right = forward.method_1036(new class_243(0.0, 1.0, 0.0)).method_1029();
        class_243 up = right.method_1036(forward);
        // Half-height of the view at unit distance times the aspect ratio, which is the
        // half-width. sideSkew and forwardSkew are fractions of these half-extents.
        double ratio = Math.tan(Math.toRadians(23.0)) * aspectRatio(client);
        // Framing point at the full zoomed distance, used only to measure how much room the
        // framing has.
        class_243 urs_minor = pivot.method_1020(forward.method_1021(distance)).method_1020(right.method_1021(sideSkew * distance * ratio))
                .method_1020(up.method_1021(forwardSkew * distance * Math.tan(Math.toRadians(23.0))));
        float target = sweepFraction(area, local, pivot, urs_minor);
        // Clearance drops at once when the space shrinks, but recovers at rate 4 per second, so
        // the camera snaps in on an obstruction and eases back out.
        clearance = target < clearance ? target : clearance + (target - clearance) * (1.0F - (float) Math.exp(-frameDelta * 4.0));
        // The dolly never comes closer than 42% of the distance; baseFovDegrees stops widening at
        // the same margin.
        float pull = Math.max(EDGE_MARGIN, clearance);
        class_243 capella = pivot.method_1020(forward.method_1021(distance * pull)).method_1020(right.method_1021(sideSkew * distance * ratio))
                .method_1020(up.method_1021(forwardSkew * distance * Math.tan(Math.toRadians(23.0))));
        // When the margin overrode clearance, or room is short, the pulled-in point is swept again
        // and shortened toward the pivot if blocked.
        if (pull > clearance + 0.001F || clearance < 0.999F) {
            float back = sweepFraction(area, local, pivot, capella);
            if (back < 1.0F) {
                capella = pivot.method_1019(capella.method_1020(pivot).method_1021(back));
            }
        }
        float extra = (yaw + spinTurn) * banked;
        // The camera swings around the pivot from its starting offset. Angle (wrapped, so it takes
        // the short way), horizontal radius and height are each lerped by p.
        if (orbitEnabled) {
            class_243 fromView = eye.method_1019(cameraOffset).method_1020(pivot);
            class_243 toView = capella.method_1020(pivot);
            double phase = Math.atan2(fromView.field_1350, fromView.field_1352);
            double sweep = Math.atan2(toView.field_1350, toView.field_1352) - phase;
            // 0.01745329… is π/180, which turns the wrapped degrees back into radians.
            phase += net.minecraft.class_3532.method_15338(Math.toDegrees(sweep)) * 0.01745329238474369 * p;
            double radius = class_3532.method_16436(p, fromView.method_37267(), toView.method_37267());
            class_243 dolly = pivot.method_1031(Math.cos(phase) * radius, class_3532.method_16436(p, fromView.field_1351, toView.field_1351), Math.sin(phase) * radius);
            float sightline = sweepFraction(area, local, pivot, dolly);
            if (sightline < 1.0F) {
                dolly = pivot.method_1019(dolly.method_1020(pivot).method_1021(sightline));
            }
            // Yaw turns from startYaw by the wrapped difference to the rig's facing plus the user
            // orbit, all scaled by p; pitch lerps from startPitch to heightNow.
            return storeResult(dolly, startYaw + (class_3532.method_15393(baseYaw + yawOffset + 180.0F - startYaw) + extra) * p, class_3532.method_16439(p, startPitch, heightNow), outPos, outRot);
        }

        class_243 headEye = local.method_5836(partialTick);
        float viewYaw = local.method_5705(partialTick);
        float viewPitch = local.method_5695(partialTick);
        class_243 heading = class_243.method_1030(0.0F, viewYaw);
        double travel = capella.method_1022(headEye);
        // Cubic path from the eye, past a point ahead along the look direction, into the final framing.
        class_243 peel = headEye.method_1019(heading.method_1021(travel * 0.42)).method_1031(0.0, travel * 0.06, 0.0);
        class_243 aim = capella.method_1020(pivot);
        // steady sits back from the end toward the pivot by 15% of the travel; a near-zero aim
        // leaves it on the end point.
        class_243 steady = capella.method_1020(aim.method_1027() < 1.0E-6 ? class_243.field_1353 : aim.method_1029().method_1021(travel * 0.15));
        // The path is raycast only once, on the first frame after open() sets up a new session;
        // the result is kept for that whole session, close included.
        if (!probed && expanded) {
            probed = true;
            collided = collides(area, local, headEye, peel, steady, capella);
        }

        if (collided) {
            // The path is blocked: pull its control points in toward the pivot.
            peel = pivot.method_1019(aim.method_1021(0.35));
            steady = pivot.method_1019(aim.method_1021(0.7));
        }

        // Progress is reshaped as 1 − (1 − p)^2.2, which front-loads the motion: p = 0.5 already
        // gives about 0.78 of the curve.
        class_243 position = cubicBezier(headEye, peel, steady, capella, 1.0F - (float) Math.pow(1.0F - p, 2.2));
        // Even on a clear path, the point on the curve is pulled in toward the pivot if the sweep
        // from the pivot finds it blocked.
        float shielded = sweepFraction(area, local, pivot, position);
        if (shielded < 1.0F) {
            position = pivot.method_1019(position.method_1020(pivot).method_1021(shielded));
        }

        // Rotation eases as p goes from 0.02 to 0.88, so it finishes before the position does.
        float smooth = Easing.SINE_IN_OUT.apply(clampUnit((p - 0.02F) / 0.86F));
        float toBehind = class_3532.method_15393(baseYaw + yawOffset + 180.0F - viewYaw);
        // A wrapped difference of 90 becomes −270, so the swing to behind turns the negative way.
        if (toBehind > 0.0F) {
            toBehind -= 360.0F;
        }

        return storeResult(position, viewYaw + (toBehind + extra) * smooth, class_3532.method_16439(smooth, viewPitch, heightNow), outPos, outRot);
    }

    private static boolean storeResult(class_243 position, float yaw, float pitch, double[] outPos, float[] outRot) {
        // Keeps a copy for position(), hides() and describe() and marks a placement before filling
        // the caller's arrays. It returns true so place() can return its result directly.
        WingsCamera.position[0] = position.field_1352;
        WingsCamera.position[1] = position.field_1351;
        WingsCamera.position[2] = position.field_1350;
        resultYaw = yaw;
        resultPitch = pitch;
        placed = true;
        outPos[0] = position.field_1352;
        outPos[1] = position.field_1351;
        outPos[2] = position.field_1350;
        outRot[0] = yaw;
        outRot[1] = pitch;
        return true;
    }

    // Whether the opening path from the eye hits anything along its length.
    private static boolean collides(class_1937 area, class_1297 player, class_243 eye, class_243 camera, class_243 control, class_243 end) {
        // Walks the curve in SAMPLES steps on the same 2.2-power schedule place() uses, raycasting
        // each chord from the previous sample; any result other than field_1333 counts as a
        // collision.
        class_243 previous = eye;
        for (int i = 1; i <= SAMPLES; i++) {
            float t = 1.0F - (float) Math.pow(1.0F - i / (float) SAMPLES, 2.2);
            class_243 sample = cubicBezier(eye, camera, control, end, t);
            class_239 hit = area.method_17742(new class_3959(
                    previous,
                    sample,
                    class_3959.class_3960.field_23142,
                    class_3959.class_242.field_1348,
                    player
            ));
            if (hit.method_17783() != class_239.class_240.field_1333) {
                return true;
            }

            previous = sample;
        }

        return false;
    }

    private static float easedProgress(float progress) {
        // Stretched by 1.15 so the FOV blend completes at progress ≈ 0.87 rather than at 1.
        float pre = clampUnit(progress * 1.15F);
        return Easing.SMOOTHSTEP.apply(pre);
    }

    // Sample the free space around the player at several yaw and height offsets and pick the
    // starting framing offset once per open.
    private static void calibrateClearance(class_1937 area, class_746 player) {
        class_310 client = class_310.method_1551();
        // Uses the same distance formula as place(), probes 10% farther, and applies the current
        // skew values through offsetPoint.
        float body = player.method_17682() * VisualHooks.bodyHeight(player);
        class_243 pivot = player.method_73189().method_1031(0.0D, body * 0.53D, 0.0D);
        float distance = (float) (body * 1.12F / HEAD_SCALE / (2.0 * Math.tan(Math.toRadians(23.0))));
        double ratio = Math.tan(Math.toRadians(23.0)) * aspectRatio(client);
        // grid[h][a] holds the clear fraction for HEIGHT_SAMPLES[h] and ANGLE_SAMPLES[a]: 3 × 8 =
        // 24 sweeps of five rays each.
        float[][] grid = new float[HEIGHT_SAMPLES.length][ANGLE_SAMPLES.length];
        for (int hi = 0; hi < HEIGHT_SAMPLES.length; hi++) {
            for (int ai = 0; ai < ANGLE_SAMPLES.length; ai++) {
                class_243 probe = offsetPoint(pivot, player.method_36454() + ANGLE_SAMPLES[ai], HEIGHT_SAMPLES[hi], distance * 1.1F, ratio, Math.tan(Math.toRadians(23.0)));
                grid[hi][ai] = sweepFraction(area, player, pivot, probe);
            }
        }

        // Take the first front-facing sample with enough room, trying the stricter threshold first.
        float[] preference = {0.92F, 0.5F};
        // Loop order prefers the lower pitch first and then the listed angle order. For example,
        // 27° at pitch 6° with 0.95 clear wins outright.
        for (float shrink : preference) {
            for (int hy = 0; hy < HEIGHT_SAMPLES.length; hy++) {
                for (int yaw = 0; yaw < ANGLE_SAMPLES.length; yaw++) {
                    if (Math.abs(ANGLE_SAMPLES[yaw]) <= 90.0F && grid[hy][yaw] >= shrink) {
                        yawOffset = ANGLE_SAMPLES[yaw];
                        heightOffset = HEIGHT_SAMPLES[hy];
                        return;
                    }
                }
            }
        }

        // Otherwise fall back to the sample with clearly the most room.
        int bestH = 0;
        int bestA = 0;
        for (int hy = 0; hy < HEIGHT_SAMPLES.length; hy++) {
            for (int yaw = 0; yaw < ANGLE_SAMPLES.length; yaw++) {
                if (grid[hy][yaw] > grid[bestH][bestA] + 0.05F) {
                    bestH = hy;
                    bestA = yaw;
                }
            }
        }

        yawOffset = ANGLE_SAMPLES[bestA];
        heightOffset = HEIGHT_SAMPLES[bestH];
    }

    // Camera point at the given yaw and pitch around the pivot, offset by the framing skew.
    private static class_243 offsetPoint(class_243 pivot, float yawDeg, float pitchDeg, float distance, double ratio, double tan30) {
        // Same construction as the rig in place(): back from the pivot along the yaw + 180
        // direction, then shifted by the skew fractions of the half-width and half-height.
        class_243 forward = class_243.method_1030(pitchDeg, yawDeg + 180.0F);
        class_243 right = forward.method_1036(new class_243(0.0, 1.0, 0.0)).method_1029();
        class_243 up = right.method_1036(forward);
        return pivot.method_1020(forward.method_1021(distance))
                .method_1020(right.method_1021(sideSkew * distance * ratio))
                .method_1020(up.method_1021(forwardSkew * distance * tan30));
    }

    // Fraction (0..1) of the pivot-to-camera segment that stays clear: five slightly offset rays,
    // stopping 0.2 short of the nearest hit, never closer than 0.7 blocks.
    private static float sweepFraction(class_1937 area, class_1297 player, class_243 pivot, class_243 camera) {
        class_243 segment = camera.method_1020(pivot);
        double length = segment.method_1033();
        // Below 0.0001 blocks there is nothing to sweep, so the whole segment counts as clear.
        if (length < 0.0001) {
            return 1.0F;
        }

        double best = length;
        for (int i = 0; i < 5; i++) {
            // Ray 0 is centred. Rays 1 to 4 shift both ends by (0.1, 0, 0.1), (−0.1, 0, 0.1), (0,
            // 0.1, −0.1) and (0, −0.1, 0).
            double dx = i == 1 ? 0.1 : (i == 2 ? -0.1 : 0.0);
            double dy = i == 3 ? 0.1 : (i == 4 ? -0.1 : 0.0);
            double dz = i == 1 || i == 2 ? 0.1 : (i == 3 ? -0.1 : 0.0);
            class_243 from = pivot.method_1031(dx, dy, dz);
            class_243 to = camera.method_1031(dx, dy, dz);
            class_239 hit = area.method_17742(new class_3959(from, to, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, player));
            if (hit.method_17783() != class_239.class_240.field_1333) {
                // Backs off 0.2 from the hit; a hit nearer than 0.2 makes this negative, and the
                // floor below takes over.
                best = Math.min(best, hit.method_17784().method_1022(from) - 0.2);
            }
        }

        // Example: a length of 5 with a hit 3 blocks out gives 2.8 / 5 = 0.56, with a floor of 0.7
        // / 5 = 0.14. For segments of 0.7 or shorter the floor is 1, so the result is 1.
        return (float) Math.clamp(best / length, Math.min(1.0, 0.7 / length), 1.0);
    }

    private static double aspectRatio(class_310 client) {
        // Ratio of the two window dimensions; the divisor is at least 1 and the result at least
        // 0.2.
        return Math.max(0.2, (double) client.method_22683().method_4489() / Math.max(1, client.method_22683().method_4506()));
    }

    /**
     * Number of chords that collides() raycasts along the opening path.
     */
    private static final int SAMPLES = 12;

    /**
     * Cubic Bernstein blend: t = 0 returns a and t = 1 returns d, while b and c bend the curve
     * without lying on it.
     */
    private static class_243 cubicBezier(class_243 a, class_243 b, class_243 c, class_243 d, float t) {
        float inv = 1.0F - t;
        double ta = inv * inv * inv;
        double tb = 3.0F * inv * inv * t;
        double tc = 3.0F * inv * t * t;
        double td = t * t * t;
        return new class_243(
                a.field_1352 * ta + b.field_1352 * tb + c.field_1352 * tc + d.field_1352 * td,
                a.field_1351 * ta + b.field_1351 * tb + c.field_1351 * tc + d.field_1351 * td,
                a.field_1350 * ta + b.field_1350 * tb + c.field_1350 * tc + d.field_1350 * td
        );
    }

    private static float clampUnit(float wert) {
        float clamped = wert;
        if (clamped < 0.0F) {
            clamped = 0.0F;
        }

        return Math.min(clamped, 1.0F);
    }

    static String describe() {
        // Locale.ROOT keeps the decimal separator fixed; the argument order must match the
        // conversions in DEBUG.
        return String.format(
                Locale.ROOT,
                DEBUG,
                baseYaw,
                active,
                expanded,
                progress,
                yawOffset,
                yaw,
                height,
                zoom,
                clearance,
                position[0],
                position[1],
                position[2],
                resultYaw,
                resultPitch,
                sideSkew,
                forwardSkew,
                lastFov
        );
    }

    // Format string for describe(), stored encoded.
    private static final String DEBUG = decode("");

    /**
     * XORs each char with one of seven keys chosen by its index modulo 7, then interns the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 24;
                    break;
                case 4:
                    key = 110;
                    break;
                case 5:
                    key = 76;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
