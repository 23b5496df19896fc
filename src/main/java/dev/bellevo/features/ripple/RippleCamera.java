/*
 * Runs a scripted camera move around the local player. open() saves the current perspective,
 * switches it to field_26665, tests nearby blocks to pick a framing slot, and starts a progress
 * animation towards 1; close() and hurry() animate it back towards 0. place() is the per-frame
 * entry point. It advances timers through tick(), builds a framed target around a pivot at body
 * mid-height, pulls it in where blocks intervene, and moves the camera there along an orbit or a
 * cubic Bezier path, writing position and rotation to the caller's arrays. drag, zoom, overlook,
 * turntable and resetView only set targets that tick() eases towards. All state is static and
 * shared between these calls.
 */
package dev.bellevo.features.ripple;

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

public final class RippleCamera {
    /**
     * Last camera point written by output(); position(), hides() and describe() read it, and
     * hides() ignores it until hasPosition is set.
     */
    private static final double[] position = new double[3];
    private static final String formatPattern;
    // number of segments checked along the approach curve
    private static final int sampleCount = 12;
    /**
     * tick() uses this curve while progress rises (opening) and ZOOM_IN_EASE while it falls.
     */
    private static final Easing ZOOM_OUT_EASE;
    private static final Easing ZOOM_IN_EASE;
    /**
     * Candidate yaw offsets from the player's facing that sampleArc tests; entries beyond ±90 are
     * only reachable through its fallback pass.
     */
    private static final float[] YAW_OFFSETS = new float[]{27.0F, -27.0F, 0.0F, 70.0F, -70.0F, 115.0F, -115.0F, 180.0F};
    /**
     * These values act as pitch: sampleArc passes them as orbitPoint's pitch argument and stores
     * the chosen one in pitchBase.
     */
    private static final float[] DISTANCE_STEPS = new float[]{6.0F, 24.0F, 42.0F};
    private static boolean ready;
    private static boolean opened;
    /**
     * Eased progress in 0..1, where 0 is the normal view and 1 is fully framed; place() and fov()
     * blend by it.
     */
    private static float animProgress;
    /**
     * Elapsed and total seconds of the current progress segment, from startProgress to
     * targetProgress.
     */
    private static float segmentTime;
    private static float segmentDuration = 1.0F;
    /**
     * A negative value means no hold; a value in 0..1 pins animProgress there (see hold()).
     */
    private static float holdAmount = -1.0F;
    /**
     * Camera position minus the player's feet, captured at open; it is the starting point of the
     * orbit path.
     */
    private static class_243 cameraOffset = class_243.field_1353;
    private static float yawOffset = 27.0F;
    private static float pitchBase = 6.0F;
    /**
     * Current eased user yaw, pitch and zoom; tick() moves them towards yawTarget,
     * pitchOffsetTarget and zoomTarget.
     */
    private static float yawCurrent;
    private static float pitchOffset;
    private static float zoomScale = 1.0F;
    /**
     * Seconds into a turntable spin, or -1 when no spin is running; most user input resets it to
     * -1.
     */
    private static float turnTimer = -1.0F;
    private static float turnDuration = 1.0F;
    private static float baseYaw;
    /**
     * Share of the framing distance that blocks currently allow; it shrinks instantly and recovers
     * slowly, and baseFov() widens as it drops.
     */
    private static float clearanceScale = 1.0F;
    private static @Nullable class_5498 savedPerspective;
    private static float startProgress;
    private static float targetProgress;
    /**
     * Zero makes the next tick() use a delta of 0, so a stale timestamp cannot cause a jump.
     */
    private static long lastFrameTime;
    private static float frameDelta;
    private static boolean useOrbitPath;
    /**
     * Result of isBlocked() for the Bezier path, computed once per open through checkedBlock.
     */
    private static boolean blocked;
    private static boolean checkedBlock;
    private static float startYaw;
    private static float startPitch;
    private static float yawTarget;
    /**
     * Horizontal and vertical framing shifts, set through frame(): place() multiplies them by
     * distance times the half-frame tangent, so they shift the target along right and up.
     */
    private static float pitchSmooth = -0.3F;
    private static float distanceCurrent = 0.08F;
    private static float pitchTarget = -0.3F;
    private static float distanceTarget = 0.08F;
    /**
     * False until the first tick() after open, which makes that tick snap the framing shifts
     * instead of easing them.
     */
    private static boolean flipped;
    /**
     * Last fov passed to fov(); only describe() reports it.
     */
    private static float fovTarget = 70.0F;
    private static float pitchOffsetTarget;
    private static float zoomTarget = 1.0F;
    private static float cameraYaw;
    private static float cameraPitch;
    private static boolean hasPosition;
    static final float MAX_DISTANCE = 46.0F;

    private RippleCamera() {
    }

    public static boolean active() {
        return opened;
    }

    public static float progress() {
        return animProgress;
    }

    /**
     * The 0.999 threshold tolerates easing output that lands just short of 1.
     */
    public static boolean settled() {
        return opened && ready && animProgress >= 0.999F;
    }

    /**
     * Builds a new object from the stored array on every call, so callers cannot change the stored
     * point.
     */
    public static class_243 position() {
        return new class_243(position[0], position[1], position[2]);
    }

    /**
     * Needs both a player and a world. If a session is already open (for example while it is
     * closing), only ready and the progress target are reset, and the chosen framing and user
     * offsets are kept.
     */
    static void open() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player != null && client.field_1687 != null) {
            if (!opened) {
                // The saved perspective must be captured before the switch below so that stop()
                // and reset() can restore it.
                savedPerspective = client.field_1690.method_31044();
                class_4184 camera = client.field_1773.method_19418();
                float tickDelta = client.method_61966().method_60637(false);
                cameraOffset = camera.method_71156().method_1020(player.method_30950(tickDelta));
                startYaw = camera.method_19330();
                startPitch = camera.method_19329();
                // The orbit path is used only when the saved perspective's method_31034() is false
                // and the camera sat more than 1.0 (by method_37267) from the feet.
                useOrbitPath = !savedPerspective.method_31034() && cameraOffset.method_37267() > 1.0;
                checkedBlock = false;
                client.field_1690.method_31043(class_5498.field_26665);
                opened = true;
                animProgress = 0.0F;
                // Copies the player's current yaw into baseYaw and into the player's yaw fields,
                // so the whole framing is built from one fixed heading.
                baseYaw = player.method_36454();
                player.method_5636(baseYaw);
                player.field_6220 = baseYaw;
                player.method_5847(baseYaw);
                player.field_6259 = baseYaw;
                // sampleArc must run before the resets below; through orbitPoint it still reads
                // the previous session's pitchSmooth and distanceCurrent.
                sampleArc(client.field_1687, player);
                yawTarget = 0.0F;
                yawCurrent = 0.0F;
                pitchOffsetTarget = 0.0F;
                pitchOffset = 0.0F;
                zoomTarget = 1.0F;
                zoomScale = 1.0F;
                turnTimer = -1.0F;
                clearanceScale = 1.0F;
                flipped = false;
                lastFrameTime = 0L;
            }

            ready = true;
            // Example: from progress 0 with MENU speed 1, setTarget gives 1.55 × max(0.35, 1) / 1
            // = 1.55 s.
            setTarget(1.0F, 1.55F);
        }
    }

    static void close(boolean quick) {
        if (opened) {
            if (ready) {
                // Wraps the accumulated yaw so the closing ease does not unwind several full drag
                // turns.
                yawCurrent = class_3532.method_15393(yawCurrent);
                yawTarget = class_3532.method_15393(yawTarget);
                turnTimer = -1.0F;
            }

            ready = false;
            // Example: a quick close from progress 0.2 at speed 1 lasts 0.55 × max(0.35, 0.2) =
            // 0.1925 s.
            setTarget(0.0F, quick ? 0.55F : 1.1F);
        }
    }

    /**
     * Acts only while closing and not held. It restarts the segment towards 0 with a duration of
     * 0.3 × max(0.35, progress), and only if that is shorter than what remains. Example: at
     * progress 0.5 it takes 0.15 s; at progress 0.2 it takes 0.105 s.
     */
    static void hurry() {
        if (opened && !ready && !(holdAmount >= 0.0F)) {
            float remaining = segmentDuration - segmentTime;
            float shortened = 0.3F * Math.max(0.35F, animProgress);
            if (remaining > shortened) {
                startProgress = animProgress;
                targetProgress = 0.0F;
                segmentTime = 0.0F;
                segmentDuration = shortened;
            }
        }
    }

    /**
     * Tears down at once, with no closing animation and without touching the hands the way stop()
     * does.
     */
    static void reset() {
        if (opened) {
            class_310 client = class_310.method_1551();
            // Restores only if the perspective is still the one open() set, so a change the user
            // made during the session is kept.
            if (savedPerspective != null && client.field_1690.method_31044() == class_5498.field_26665) {
                client.field_1690.method_31043(savedPerspective);
            }

            savedPerspective = null;
            opened = false;
            ready = false;
            animProgress = 0.0F;
            holdAmount = -1.0F;
        }
    }

    private static void setTarget(float target, float duration) {
        startProgress = animProgress;
        targetProgress = target;
        segmentTime = 0.0F;
        // The duration scales with the distance to travel but not below 35% of it, and MENU speed
        // is floored at 0.1 to avoid division by zero or near zero.
        segmentDuration = duration * Math.max(0.35F, Math.abs(target - animProgress)) / Math.max(0.1F, MotionPreset.MENU.speed());
    }

    private static void tick() {
        long now = System.nanoTime();
        // The delta is capped at 0.1 s so that a stalled frame advances animations by at most that
        // much.
        float delta = lastFrameTime == 0L ? 0.0F : Math.min(0.1F, (now - lastFrameTime) / 1E09F);
        lastFrameTime = now;
        frameDelta = delta;

        if (holdAmount >= 0.0F) {
            animProgress = holdAmount;
        } else {
            segmentTime = Math.min(segmentDuration, segmentTime + delta);
            // A zero-length segment counts as finished, which avoids dividing by zero.
            float t = segmentDuration <= 0.0F ? 1.0F : segmentTime / segmentDuration;
            animProgress = startProgress + (targetProgress - startProgress) * (targetProgress > startProgress ? ZOOM_OUT_EASE : ZOOM_IN_EASE).apply(t);
        }

        // Exponential smoothing that does not depend on frame rate. At 60 fps (delta ≈ 0.0167)
        // follow = 1 − e^(−0.15) ≈ 0.139 per frame.
        float follow = 1.0F - (float)Math.exp(-delta * 9.0);
        yawCurrent += (yawTarget - yawCurrent) * follow;
        pitchOffset += (pitchOffsetTarget - pitchOffset) * follow;
        zoomScale += (zoomTarget - zoomScale) * (1.0F - (float)Math.exp(-delta * 7.0));

        // the first frame after opening snaps to the framing target, later frames ease towards it
        float frameBlend = flipped ? 1.0F - (float)Math.exp(-delta * 6.0) : 1.0F;
        pitchSmooth += (pitchTarget - pitchSmooth) * frameBlend;
        distanceCurrent += (distanceTarget - distanceCurrent) * frameBlend;
        flipped = true;

        if (turnTimer >= 0.0F) {
            turnTimer += delta;
            if (turnTimer >= turnDuration) {
                turnTimer = -1.0F;
            }
        }

        // Teardown waits until the session is closing, progress is near 0, the segment has
        // finished and no hold is active.
        if (ready) {
            return;
        }

        if (animProgress > 5.0E-4F) {
            return;
        }

        if (!(segmentTime >= segmentDuration)) {
            return;
        }

        if (holdAmount < 0.0F) {
            stop();
        }
    }

    /**
     * Finishes a close: restores the saved perspective under the same rule as reset(), and when
     * the saved perspective was field_26664 it also calls method_3215 for both class_1268 values.
     */
    private static void stop() {
        class_310 client = class_310.method_1551();
        if (savedPerspective != null && client.field_1690.method_31044() == class_5498.field_26665) {
            client.field_1690.method_31043(savedPerspective);
        }

        if (savedPerspective == class_5498.field_26664) {
            client.field_1773.field_4012.method_3215(class_1268.field_5808);
            client.field_1773.field_4012.method_3215(class_1268.field_5810);
        }

        savedPerspective = null;
        opened = false;
    }

    /**
     * Only sets targets; tick() eases towards them, except on the first frame after open, when it
     * snaps.
     */
    static void frame(float pitch, float distance) {
        pitchTarget = pitch;
        distanceTarget = distance;
    }

    /**
     * Drag moves the yaw target in the opposite direction at 0.32 per unit. The pitch offset is
     * clamped so that pitchBase + offset stays within −28..62; with pitchBase 6 the offset is kept
     * in −34..56. Dragging cancels any turntable spin.
     */
    static void drag(float deltaYaw, float deltaPitch) {
        yawTarget -= deltaYaw * 0.32F;
        pitchOffsetTarget = class_3532.method_15363(pitchOffsetTarget + deltaPitch * 0.24F, -28.0F - pitchBase, 62.0F - pitchBase);
        turnTimer = -1.0F;
    }

    static void zoom(double amount) {
        // Each unit multiplies by 0.88 (amount 2 gives ×0.7744). Because zoomScale multiplies the
        // framing distance, positive amounts bring the camera closer, within 0.55..1.9.
        zoomTarget = class_3532.method_15363(zoomTarget * (float)Math.pow(0.88, amount), 0.55F, 1.9F);
    }

    static void resetView() {
        // Snaps to the nearest whole turn so the view returns to the front without spinning back;
        // for example 710 becomes 720.
        yawTarget = Math.round(yawTarget / 360.0F) * 360.0F;
        pitchOffsetTarget = 0.0F;
        zoomTarget = 1.0F;
        turnTimer = -1.0F;
    }

    static boolean moved() {
        return Math.abs(class_3532.method_15393(yawTarget)) > 0.5F || Math.abs(pitchOffsetTarget) > 0.5F || Math.abs(zoomTarget - 1.0F) > 0.01F;
    }

    static void overlook(float pitch, float zoom) {
        // Sets absolute targets under the same clamps as drag() and zoom().
        pitchOffsetTarget = class_3532.method_15363(pitch, -28.0F - pitchBase, 62.0F - pitchBase);
        zoomTarget = class_3532.method_15363(zoom, 0.55F, 1.9F);
        turnTimer = -1.0F;
    }

    static void turntable(float duration) {
        // Wrapping and matching the target to the current yaw drops any pending drag motion, so
        // place() adds only the 0..360 spin on top.
        yawTarget = yawCurrent = class_3532.method_15393(yawCurrent);
        turnTimer = 0.0F;
        turnDuration = duration / Math.max(0.1F, MotionPreset.MENU.speed());
    }

    static boolean turning() {
        return turnTimer >= 0.0F;
    }

    static void hold(float amount) {
        // A negative amount releases the hold, and then progress resumes from its held value
        // towards targetProgress over 0.4 s.
        holdAmount = amount < 0.0F ? -1.0F : Math.min(1.0F, amount);
        if (holdAmount < 0.0F) {
            startProgress = animProgress;
            segmentTime = 0.0F;
            segmentDuration = 0.4F;
        }
    }

    public static float fov(float fov) {
        if (!opened) {
            return fov;
        } else {
            fovTarget = fov;
            // Leaves the incoming fov unchanged at progress 0 and blends it towards baseFov() as
            // smoothed progress rises.
            return class_3532.method_16439(smoothed(animProgress), fov, baseFov());
        }
    }

    private static float baseFov() {
        // At clearanceScale 1 this gives 46°. At 0.5, tan 23° / 0.5 ≈ 0.849 gives about 80.7°, so
        // the fov widens as the camera is pulled in. The 0.42 floor matches the distance floor in
        // place().
        return (float)Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(23.0)) / Math.max(0.42F, clearanceScale)));
    }

    public static boolean hides(class_1297 entity) {
        class_310 client = class_310.method_1551();
        if (opened && entity == client.field_1724 && hasPosition) {
            class_243 eye = entity.method_5836(client.method_61966().method_60637(false));
            double dx = position[0] - eye.field_1352;
            double dy = position[1] - eye.field_1351;
            double dz = position[2] - eye.field_1350;
            // The player is hidden when the camera is inside a sphere around the eye that scales
            // with height; height 1.8 gives radius 0.9, and the 0.05 floor gives at least 0.045.
            double radius = 0.9 * Math.max(0.05, entity.method_17682() / 1.8);
            return dx * dx + dy * dy + dz * dz < radius * radius;
        } else {
            return false;
        }
    }

    /**
     * Returns false for any camera other than the client's main one. For an entity or world that
     * is not the local player's, it ends the session through reset(). Otherwise it advances the
     * animation once and writes the pose.
     */
    public static boolean place(class_4184 camera, class_1937 world, class_1297 entity, float tickDelta, double[] outPosition, float[] outRotation) {
        class_310 client = class_310.method_1551();
        if (!opened) {
            return false;
        } else if (camera != client.field_1773.method_19418()) {
            return false;
        } else if (client.field_1724 != null && entity == client.field_1724 && world == client.field_1687) {
            tick();
            // tick() may have called stop() on the final closing frame.
            if (!opened) {
                return false;
            } else {
                class_746 player = client.field_1724;
                float progress = animProgress;
                class_243 feet = player.method_30950(tickDelta);
                float height = player.method_17682() * VisualHooks.bodyHeight(player);
                // The pivot sits at 53% of the scaled body height; both the framing target and the
                // clearance checks are measured from it.
                class_243 pivot = feet.method_1031(0.0, height * 0.53, 0.0);
                // Stays 0 until progress 0.72 and reaches 1 at 1, so user offsets and spin fade in
                // only near the end; at progress 0.86 it is smoothstep(0.5) = 0.5.
                float settle = Easing.SMOOTHSTEP.apply(clamp01((progress - 0.72F) / 0.28F));
                float spin = turnTimer >= 0.0F ? 360.0F * Easing.SINE_IN_OUT.apply(turnTimer / turnDuration) : 0.0F;
                float yaw = baseYaw + yawOffset + (yawCurrent + spin) * settle;
                float pitch = pitchBase + pitchOffset * settle;
                // distance at which the body fills the intended share of the frame
                float distance = (float)(height * 1.12F / 0.47F / (2.0 * Math.tan(Math.toRadians(23.0)))) * zoomScale;
                // Subtracting forward × distance puts the camera on the side the player faces, and
                // the final yaw of baseYaw + yawOffset + 180 turns it back towards the player.
                class_243 forward = class_243.method_1030(pitch, yaw + 180.0F);
                class_243 right = forward.method_1036(new class_243(0.0, 1.0, 0.0)).method_1029();
                class_243 up = right.method_1036(forward);
                double tan = Math.tan(Math.toRadians(23.0));
                double tanHorizontal = tan * aspectRatio(client);
                // Clearance is measured at the full, unscaled distance, so clearanceScale can grow
                // again when space frees up.
                float clear = clearance(world, player, pivot, pivot.method_1020(forward.method_1021(distance)).method_1020(right.method_1021(pitchSmooth * distance * tanHorizontal)).method_1020(up.method_1021(distanceCurrent * distance * tan)));
                // pull in immediately when blocked, ease back out when space frees up
                clearanceScale = clear < clearanceScale ? clear : clearanceScale + (clear - clearanceScale) * (1.0F - (float)Math.exp(-frameDelta * 4.0));
                float scale = Math.max(0.42F, clearanceScale);
                class_243 target = pivot.method_1020(forward.method_1021(distance * scale)).method_1020(right.method_1021(pitchSmooth * distance * tanHorizontal)).method_1020(up.method_1021(distanceCurrent * distance * tan));
                // When the 0.42 floor overrides clearanceScale, or the camera is pulled in at all,
                // the actual target is tested again and moved along the pivot line.
                if (scale > clearanceScale + 0.001F || clearanceScale < 0.999F) {
                    float targetClear = clearance(world, player, pivot, target);
                    if (targetClear < 1.0F) {
                        target = pivot.method_1019(target.method_1020(pivot).method_1021(targetClear));
                    }
                }

                float spinYaw = (yawCurrent + spin) * settle;
                if (useOrbitPath) {
                    class_243 from = feet.method_1019(cameraOffset).method_1020(pivot);
                    class_243 to = target.method_1020(pivot);
                    double startAngle = Math.atan2(from.field_1350, from.field_1352);
                    // The angle moves from the start offset to the target by the wrapped
                    // (shortest) difference, converted to radians, in proportion to progress.
                    // Radius and height are interpolated linearly between the two offsets.
                    double angle = startAngle + class_3532.method_15338(Math.toDegrees(Math.atan2(to.field_1350, to.field_1352) - startAngle)) * 0.01745329238474369 * progress;
                    double radius = class_3532.method_16436(progress, from.method_37267(), to.method_37267());
                    class_243 orbit = pivot.method_1031(Math.cos(angle) * radius, class_3532.method_16436(progress, from.field_1351, to.field_1351), Math.sin(angle) * radius);
                    float orbitClear = clearance(world, player, pivot, orbit);
                    if (orbitClear < 1.0F) {
                        orbit = pivot.method_1019(orbit.method_1020(pivot).method_1021(orbitClear));
                    }

                    // Yaw turns from startYaw by the wrapped difference to the framing yaw, and
                    // pitch is interpolated from startPitch.
                    return output(orbit, startYaw + (class_3532.method_15393(baseYaw + yawOffset + 180.0F - startYaw) + spinYaw) * progress, class_3532.method_16439(progress, startPitch, pitch), outPosition, outRotation);
                }

                class_243 eye = player.method_5836(tickDelta);
                float playerYaw = player.method_5705(tickDelta);
                float playerPitch = player.method_5695(tickDelta);
                class_243 look = class_243.method_1030(0.0F, playerYaw);
                double span = target.method_1022(eye);
                // The first control point lies 42% of the span ahead along the player's look and
                // is raised by 6%. The second pulls back from the target towards the pivot by 15%
                // of the span, or sits on the target when the offset is near zero.
                class_243 control1 = eye.method_1019(look.method_1021(span * 0.42)).method_1031(0.0, span * 0.06, 0.0);
                class_243 offset = target.method_1020(pivot);
                class_243 control2 = target.method_1020(offset.method_1027() < 1.0E-6 ? class_243.field_1353 : offset.method_1029().method_1021(span * 0.15));
                // Tested once per open, on an opening frame, so a later close reuses the same
                // result.
                if (!checkedBlock && ready) {
                    checkedBlock = true;
                    blocked = isBlocked(world, player, eye, control1, control2, target);
                }

                if (blocked) {
                    // fall back to a straight pull-out from the body when the curve hits blocks
                    control1 = pivot.method_1019(offset.method_1021(0.35));
                    control2 = pivot.method_1019(offset.method_1021(0.7));
                }

                // The remap front-loads movement: progress 0.5 gives 1 − 0.5^2.2 ≈ 0.78.
                class_243 point = bezier(eye, control1, control2, target, 1.0F - (float)Math.pow(1.0F - progress, 2.2));
                float pointClear = clearance(world, player, pivot, point);
                if (pointClear < 1.0F) {
                    point = pivot.method_1019(point.method_1020(pivot).method_1021(pointClear));
                }

                // The turn starts at progress 0.02 and completes at 0.88.
                float turn = Easing.SINE_IN_OUT.apply(clamp01((progress - 0.02F) / 0.86F));
                float yawDelta = class_3532.method_15393(baseYaw + yawOffset + 180.0F - playerYaw);
                // Keeping yawDelta in (−360, 0] makes the turn always run the same direction; a
                // wrapped +90 becomes −270.
                if (yawDelta > 0.0F) {
                    yawDelta -= 360.0F;
                }

                return output(point, playerYaw + (yawDelta + spinYaw) * turn, class_3532.method_16439(turn, playerPitch, pitch), outPosition, outRotation);
            }
        } else {
            reset();
            return false;
        }
    }

    /**
     * Stores the pose for position(), hides() and describe(), and fills the caller's arrays, which
     * need at least three and two slots. It always returns true, which place() passes on.
     */
    private static boolean output(class_243 point, float yaw, float pitch, double[] outPosition, float[] outRotation) {
        position[0] = point.field_1352;
        position[1] = point.field_1351;
        position[2] = point.field_1350;
        cameraYaw = yaw;
        cameraPitch = pitch;
        hasPosition = true;
        outPosition[0] = point.field_1352;
        outPosition[1] = point.field_1351;
        outPosition[2] = point.field_1350;
        outRotation[0] = yaw;
        outRotation[1] = pitch;
        return true;
    }

    private static boolean isBlocked(class_1937 world, class_1297 entity, class_243 start, class_243 control1, class_243 control2, class_243 end) {
        class_243 previous = start;
        for (int step = 1; step <= sampleCount; step++) {
            // Samples the same 2.2-power remap that place() uses for the camera, in twelve steps,
            // and tests each segment from the previous point; the first hit ends the check.
            class_243 point = bezier(start, control1, control2, end, 1.0F - (float)Math.pow(1.0F - step / 12.0F, 2.2));
            if (world.method_17742(new class_3959(previous, point, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, entity)).method_17783() != class_239.class_240.field_1333) {
                return true;
            }

            previous = point;
        }

        return false;
    }

    private static float smoothed(float progress) {
        // The 1.15 factor makes the blend reach 1 at progress ≈ 0.87.
        return Easing.SMOOTHSTEP.apply(clamp01(progress * 1.15F));
    }

    /**
     * Tests a grid of three pitches by eight yaws around the player at 1.1× the framing distance,
     * then picks yawOffset and pitchBase from it.
     */
    private static void sampleArc(class_1937 world, class_746 player) {
        class_310 client = class_310.method_1551();
        float height = player.method_17682() * VisualHooks.bodyHeight(player);
        class_243 pivot = player.method_73189().method_1031(0.0, height * 0.53, 0.0);
        float distance = (float)(height * 1.12F / 0.47F / (2.0 * Math.tan(Math.toRadians(23.0))));
        double tan = Math.tan(Math.toRadians(23.0));
        double tanHorizontal = tan * aspectRatio(client);
        float[][] clearances = new float[DISTANCE_STEPS.length][YAW_OFFSETS.length];

        for (int row = 0; row < DISTANCE_STEPS.length; ++row) {
            for (int column = 0; column < YAW_OFFSETS.length; ++column) {
                class_243 point = orbitPoint(pivot, player.method_36454() + YAW_OFFSETS[column], DISTANCE_STEPS[row], distance * 1.1F, tanHorizontal, tan);
                clearances[row][column] = clearance(world, player, pivot, point);
            }
        }

        // take the first front-facing slot that is clear enough, trying the strict threshold first
        for (float threshold : new float[]{0.92F, 0.5F}) {
            for (int row = 0; row < DISTANCE_STEPS.length; ++row) {
                for (int column = 0; column < YAW_OFFSETS.length; ++column) {
                    // Slots at 115, −115 and 180 are skipped here, so they can only win through
                    // the fallback below.
                    if (Math.abs(YAW_OFFSETS[column]) > 90.0F) {
                        continue;
                    }

                    if (clearances[row][column] >= threshold) {
                        yawOffset = YAW_OFFSETS[column];
                        pitchBase = DISTANCE_STEPS[row];
                        return;
                    }
                }
            }
        }

        // otherwise use the clearest slot, keeping an earlier one unless another is clearly better
        int bestRow = 0;
        int bestColumn = 0;
        for (int row = 0; row < DISTANCE_STEPS.length; ++row) {
            for (int column = 0; column < YAW_OFFSETS.length; ++column) {
                // The 0.05 margin keeps an earlier slot unless a later one is clearly clearer; if
                // every slot ties, the first slot (27°, pitch 6) is used.
                if (clearances[row][column] > clearances[bestRow][bestColumn] + 0.05F) {
                    bestRow = row;
                    bestColumn = column;
                }
            }
        }

        yawOffset = YAW_OFFSETS[bestColumn];
        pitchBase = DISTANCE_STEPS[bestRow];
    }

    /**
     * Uses the same geometry as the target in place(), including the current framing shifts.
     */
    private static class_243 orbitPoint(class_243 origin, float yaw, float pitch, float distance, double tanHorizontal, double tanVertical) {
        class_243 forward = class_243.method_1030(pitch, yaw + 180.0F);
        class_243 right = forward.method_1036(new class_243(0.0, 1.0, 0.0)).method_1029();
        class_243 up = right.method_1036(forward);
        return origin.method_1020(forward.method_1021(distance)).method_1020(right.method_1021(pitchSmooth * distance * tanHorizontal)).method_1020(up.method_1021(distanceCurrent * distance * tanVertical));
    }

    // fraction of the way from 'from' to 'to' that stays clear of blocks, checked with several slightly offset rays
    private static float clearance(class_1937 world, class_1297 entity, class_243 from, class_243 to) {
        class_243 delta = to.method_1020(from);
        double length = delta.method_1033();
        // A near-zero length counts as fully clear, which also avoids dividing by zero below.
        if (length < 1.0E-4) {
            return 1.0F;
        }

        double reach = length;
        // Ray 0 is centred; rays 1 and 2 shift ±0.1 in x with +0.1 in z; ray 3 shifts +0.1 in y
        // and −0.1 in z; ray 4 shifts −0.1 in y. The shortest reach wins.
        for (int ray = 0; ray < 5; ++ray) {
            double offsetX = ray == 1 ? 0.1 : (ray == 2 ? -0.1 : 0.0);
            double offsetY = ray == 3 ? 0.1 : (ray == 4 ? -0.1 : 0.0);
            double offsetZ = ray == 1 || ray == 2 ? 0.1 : (ray == 3 ? -0.1 : 0.0);
            class_243 start = from.method_1031(offsetX, offsetY, offsetZ);
            class_243 end = to.method_1031(offsetX, offsetY, offsetZ);
            class_239 hit = world.method_17742(new class_3959(start, end, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, entity));
            if (hit.method_17783() != class_239.class_240.field_1333) {
                // Stops 0.2 short of the hit point to keep a margin from the surface.
                reach = Math.min(reach, hit.method_17784().method_1022(start) - 0.2);
            }
        }

        // The lower bound keeps at least 0.7 of absolute reach: length 5 floors at 0.14, and
        // length 0.5 floors at 1, so short spans are never shortened.
        return (float)Math.clamp(reach / length, Math.min(1.0, 0.7 / length), 1.0);
    }

    private static class_243 bezier(class_243 start, class_243 control1, class_243 control2, class_243 end, float t) {
        float inverse = 1.0F - t;
        // Cubic Bernstein weights; they sum to 1, and t = 0 and t = 1 return the start and end
        // points.
        double weightStart = inverse * inverse * inverse;
        double weightControl1 = 3.0F * inverse * inverse * t;
        double weightControl2 = 3.0F * inverse * t * t;
        double weightEnd = t * t * t;
        return new class_243(start.field_1352 * weightStart + control1.field_1352 * weightControl1 + control2.field_1352 * weightControl2 + end.field_1352 * weightEnd, start.field_1351 * weightStart + control1.field_1351 * weightControl1 + control2.field_1351 * weightControl2 + end.field_1351 * weightEnd, start.field_1350 * weightStart + control1.field_1350 * weightControl1 + control2.field_1350 * weightControl2 + end.field_1350 * weightEnd);
    }

    private static Easing bezierCurve(float x1, float y1, float x2, float y2) {
        return Easing.bezier(x1, y1, x2, y2);
    }

    private static float clamp01(float value) {
        if (value < 0.0F) {
            return 0.0F;
        }

        return Math.min(value, 1.0F);
    }

    private static double aspectRatio(class_310 client) {
        // Used as the horizontal tangent multiplier. The second value is floored at 1 to avoid
        // dividing by zero, and the ratio is floored at 0.2.
        return Math.max(0.2, (double)client.method_22683().method_4489() / Math.max(1, client.method_22683().method_4506()));
    }

    static {
        // formatPattern is built by XORing each character with a key chosen by its index modulo 7.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; ++index) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 112;
                    break;
                case 4:
                    key = 59;
                    break;
                case 5:
                    key = 18;
                    break;
                default:
                    key = 75;
            }

            chars[index] = (char)(chars[index] ^ key);
        }

        formatPattern = new String(chars).intern();
        ZOOM_OUT_EASE = bezierCurve(0.42F, 0.0F, 0.12F, 1.0F);
        ZOOM_IN_EASE = bezierCurve(0.45F, 0.0F, 0.25F, 1.0F);
    }

    static String describe() {
        // Passes seventeen values in a fixed order, so formatPattern's specifiers must match that
        // order and these types.
        return String.format(Locale.ROOT, formatPattern, Float.valueOf(baseYaw), Boolean.valueOf(opened), Boolean.valueOf(ready),
                Float.valueOf(animProgress), Float.valueOf(yawOffset), Float.valueOf(yawCurrent), Float.valueOf(pitchOffset), Float.valueOf(zoomScale),
                Float.valueOf(clearanceScale), Double.valueOf(position[0]), Double.valueOf(position[1]), Double.valueOf(position[2]), Float.valueOf(cameraYaw),
                Float.valueOf(cameraPitch), Float.valueOf(pitchSmooth), Float.valueOf(distanceCurrent), Float.valueOf(fovTarget));
    }
}
