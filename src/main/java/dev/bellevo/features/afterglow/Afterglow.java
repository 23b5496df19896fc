/*
 * Animates the camera from its current view out to a framed shot of the player's own body, and
 * back again. open() and close() set a progress target that tick() eases each frame. place() runs
 * for the main camera: it advances that tick, then writes the camera position and rotation into
 * output arrays. fov() blends the field of view by the same progress. All state is static and
 * shared, so menu calls for drag, zoom, turntable and hold set targets that place() smooths
 * toward. When a close reaches zero, the saved perspective comes back and the mode turns inactive.
 */
package dev.bellevo.features.afterglow;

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
 * Only static state and methods; the private constructor stops instances.
 */
public final class Afterglow {
    static final float DISTANCE = 46.0F;
    /**
     * Used in the framing distance bodyHeight * 1.12 / 0.47 / (2 * tan 23°). For a body height of
     * 1.8 this gives 2.016 / 0.47 / 0.849, about 5.05 blocks.
     */
    private static final float SENSOR_SIZE = 0.47F;
    private static final float YAW_STEP = 27.0F;
    private static final float PITCH_OFFSET_BASE = 6.0F;
    /**
     * Candidate yaw offsets that searchClearance tries, in order of preference; only the first
     * five lie within 90 degrees of the front.
     */
    private static final float[] YAW_ANGLES = new float[] {YAW_STEP, -YAW_STEP, 0.0F, 70.0F, -70.0F, 115.0F, -115.0F, 180.0F};
    /**
     * Candidate pitch offsets, lowest first, so lower views win ties in searchClearance.
     */
    private static final float[] PITCH_ANGLES = new float[] {PITCH_OFFSET_BASE, 24.0F, 42.0F};
    private static final double HIDE_RADIUS_SCALE = 0.9D;
    private static final double FRACTION_MIN = 0.7D;
    private static final double MIN_ASPECT = 0.2D;
    private static final float MIN_ZOOM = 0.42F;
    private static final float MOVE_THRESHOLD = 0.5F;
    private static final float ZOOM_MIN = 0.55F;
    private static final float ZOOM_MAX = 1.9F;
    private static final float PITCH_MIN = -28.0F;
    private static final float PITCH_MAX = 62.0F;
    /**
     * Base durations in seconds for opening and closing; setTarget scales them by distance left
     * and menu speed.
     */
    private static final float openTime = 1.55F;
    private static final float closeTime = 1.1F;
    /**
     * tick applies openEase when progress rises toward its target and closeEase when it falls.
     */
    private static final Easing openEase = bezierEase(0.42F, 0.0F, 0.12F, 1.0F);
    private static final Easing closeEase = bezierEase(0.45F, 0.0F, 0.25F, 1.0F);
    /**
     * True from open() until close(); it gates the hand-back in tick and the one-off path
     * obstruction test.
     */
    private static boolean opening;
    private static boolean active;
    /**
     * The perspective captured at open, put back when the close finishes or on reset(); null while
     * inactive.
     */
    private static @Nullable class_5498 savedPerspective;
    /**
     * progress runs from 0 (normal camera) to 1 (full framing) and is eased from progressFrom to
     * progressTarget over duration seconds, with elapsed counting up.
     */
    private static float progress;
    private static float progressFrom;
    private static float progressTarget;
    private static float elapsed;
    private static float duration = 1.0F;
    /**
     * Zero means no frame has been timed yet, so the next tick uses a dt of 0.
     */
    private static long lastNanos;
    /**
     * Last frame's dt, reused by place() to smooth clearance.
     */
    private static float frameDelta;
    /**
     * Negative means no hold; otherwise tick pins progress to this value.
     */
    private static float holdProgress = -1.0F;
    /**
     * Chosen at open; selects the orbit branch of place() over the Bezier path from the eye.
     */
    private static boolean thirdPerson;
    private static boolean collided;
    /**
     * The path obstruction test runs once per open; collided keeps its result.
     */
    private static boolean collisionChecked;
    /**
     * Camera position minus the interpolated player position, captured at open.
     */
    private static class_243 pivot = class_243.field_1353;
    private static float yawStart;
    private static float pitchStart;
    private static float startYaw;
    /**
     * Framing angles chosen by searchClearance, added to startYaw and used as the base pitch.
     */
    private static float yawOffset = 27.0F;
    private static float pitchOffset = 6.0F;
    /**
     * Sideways and vertical framing offsets, as fractions of the view's half-width and half-height
     * at the framing distance. tick eases them toward frameX and frameY.
     */
    private static float sideFactor = -0.3F;
    private static float sideOffset = 0.08F;
    private static float frameX = -0.3F;
    private static float frameY = 0.08F;
    /**
     * False right after open, so the first tick snaps the side offsets instead of easing them.
     */
    private static boolean settledFlag;
    private static float baseFov = 70.0F;
    /**
     * yaw, pitch and zoom are user targets; yawTurn, pitchLag and zoomLag trail them with
     * exponential smoothing.
     */
    private static float yawTurn;
    private static float pitchLag;
    private static float yaw;
    private static float pitch;
    private static float zoomLag = 1.0F;
    private static float zoom = 1.0F;
    /**
     * Seconds into a turntable spin, or -1 when none is running.
     */
    private static float turnProgress = -1.0F;
    private static float turnDuration = 1.0F;
    /**
     * Fraction of the framing distance free of blocks, from 0 to 1; it drops at once and recovers
     * slowly.
     */
    private static float clearance = 1.0F;
    /**
     * Last camera placed by setEye; hasEye stays false until the first placement.
     */
    private static final double[] eyePos = new double[3];
    private static float eyeYaw;
    private static float eyePitch;
    private static boolean hasEye;
    private static final String DESCRIBE_FORMAT;
    /**
     * Upper bound of the sampling loop in isObstructed.
     */
    private static final long PATH_SAMPLES = 0x8d56548e64af0396L ^ 0x3cef64af039aL;

    static {
        // Decodes the format string used by describe()
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 115;
                    break;
                case 3:
                    mask = 53;
                    break;
                case 4:
                    mask = 92;
                    break;
                case 5:
                    mask = 74;
                    break;
                default:
                    mask = 102;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        DESCRIBE_FORMAT = new String(chars).intern();
    }

    private Afterglow() {
    }

    public static boolean active() {
        return active;
    }

    public static float progress() {
        return progress;
    }

    /**
     * True only while opening and eased to within 0.001 of full progress.
     */
    public static boolean settled() {
        return active && opening && progress >= 0.999F;
    }

    /**
     * Returns a new vector each call; this is all zeros until place() has run once.
     */
    public static class_243 position() {
        return new class_243(eyePos[0], eyePos[1], eyePos[2]);
    }

    static void open() {
        long key = 0x42290df56179L ^ 0x3f46b17f2981L;
        int hi = (int) (key >>> 32);
        int lo = (int) (key << 32 >>> 32);
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // Without a player and a world nothing changes, not even the direction.
        if (player == null || client.field_1687 == null) {
            return;
        }

        // The first open captures state. Calling open again during a close only reverses the
        // direction from the current progress.
        if (!active) {
            savedPerspective = client.field_1690.method_31044();
            class_4184 camera = client.field_1773.method_19418();
            float partialTick = client.method_61966().method_60637(false);
            // The camera offset from the player; the third-person orbit starts from it.
            pivot = camera.method_71156().method_1020(player.method_30950(partialTick));
            yawStart = camera.method_19330();
            pitchStart = camera.method_19329();
            // Treated as third person only when the saved perspective is not first person and the
            // camera sits more than one block from the player horizontally.
            thirdPerson = !savedPerspective.method_31034() && pivot.method_37267() > 1.0D;
            collisionChecked = false;
            // reset() and restoreHand() put the saved perspective back only if it is still this
            // value, so a perspective the user picks mid-effect is kept.
            client.field_1690.method_31043(class_5498.field_26665);
            active = true;
            progress = 0.0F;
            // Pins the player's yaw values to startYaw so the body faces the direction the framing
            // angles are measured from.
            startYaw = player.method_36454();
            player.method_5636(startYaw);
            player.field_6220 = startYaw;
            player.method_5847(startYaw);
            player.field_6259 = startYaw;
            // Runs before the view values below are reset, using the current side offsets for its
            // candidate points.
            searchClearance(client.field_1687, hi, lo, player);
            yaw = 0.0F;
            yawTurn = 0.0F;
            pitch = 0.0F;
            pitchLag = 0.0F;
            zoom = 1.0F;
            zoomLag = 1.0F;
            turnProgress = -1.0F;
            clearance = 1.0F;
            settledFlag = false;
            // Makes the first tick's dt zero, so time spent closed is not counted.
            lastNanos = 0L;
        }

        opening = true;
        setTarget(1.0F, openTime);
    }

    static void close(boolean instant) {
        if (!active) {
            return;
        }

        // Wraps both yaws into [-180, 180) so the return takes the short way round; for example,
        // 700 becomes -20. It also stops any turntable spin.
        if (opening) {
            yawTurn = class_3532.method_15393(yawTurn);
            yaw = class_3532.method_15393(yaw);
            turnProgress = -1.0F;
        }
        opening = false;
        // An instant close uses a 0.55 second base instead of closeTime.
        setTarget(0.0F, instant ? 0.55F : closeTime);
    }

    /**
     * Only acts during a close that is not held. It restarts the ease from the current progress
     * over 0.3 * max(0.35, progress) seconds, if that is shorter than the time left. At progress
     * 0.5 with 0.8 s left, the rest takes 0.15 s.
     */
    static void hurry() {
        if (!active || opening || holdProgress >= 0.0F) {
            return;
        }

        float remaining = duration - elapsed;
        float fastRemaining = 0.3F * Math.max(0.35F, progress);
        if (remaining > fastRemaining) {
            progressFrom = progress;
            progressTarget = 0.0F;
            elapsed = 0.0F;
            duration = fastRemaining;
        }
    }

    /**
     * Leaves at once, with no close animation and no hand reset.
     */
    static void reset() {
        if (!active) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (savedPerspective != null && client.field_1690.method_31044() == class_5498.field_26665) {
            client.field_1690.method_31043(savedPerspective);
        }

        savedPerspective = null;
        active = false;
        opening = false;
        progress = 0.0F;
        holdProgress = -1.0F;
    }

    /**
     * Starts the ease from the current progress so there is no jump. For example, opening from 0
     * at menu speed 1 lasts 1.55 s; an instant close from 0.2 lasts 0.55 * 0.35 = 0.1925 s,
     * because the 0.35 floor keeps short moves from becoming too abrupt.
     */
    private static void setTarget(float target, float duration) {
        progressFrom = progress;
        progressTarget = target;
        elapsed = 0.0F;
        Afterglow.duration = duration * Math.max(0.35F, Math.abs(target - progress)) / Math.max(0.1F, MotionPreset.MENU.speed());
    }

    private static void tick(long mode) {
        long key = mode ^ 0x7009f991080aL;
        boolean userEditing = AfterglowMenu.guard;
        long nanoTime = System.nanoTime();
        // dt is in seconds and capped at 0.1, so a stall does not skip the animation ahead.
        float dt = lastNanos == 0L ? 0.0F : Math.min(0.1F, (float) (nanoTime - lastNanos) / 1.0E9F);
        // While AfterglowMenu.guard is set, lastNanos and elapsed stay frozen, so time does not
        // advance.
        if (!userEditing) {
            lastNanos = nanoTime;
            frameDelta = dt;
        }

        if (!userEditing && holdProgress >= 0.0F) {
            progress = holdProgress;
        } else {
            if (!userEditing) {
                elapsed = Math.min(duration, elapsed + dt);
            }

            // A non-positive duration counts as finished.
            float easeProgress = duration <= 0.0F ? 1.0F : elapsed / duration;
            progress = progressFrom + (progressTarget - progressFrom) * (progressTarget > progressFrom ? openEase : closeEase).apply(easeProgress);
        }

        // Smoothing that does not depend on frame rate. At 60 fps the factor is 1 - e^(-0.15),
        // about 0.14, so about 14% of the gap closes each frame.
        float factor = 1.0F - (float) Math.exp(-dt * 9.0D);
        yawTurn += (yaw - yawTurn) * factor;
        float sideFactorAlpha;
        if (!userEditing) {
            pitchLag += (pitch - pitchLag) * factor;
            zoomLag += (zoom - zoomLag) * (1.0F - (float) Math.exp(-dt * 7.0D));
            sideFactorAlpha = !settledFlag ? 1.0F : 1.0F - (float) Math.exp(-dt * 6.0D);
        } else {
            sideFactorAlpha = pitchLag - pitch;
        }

        sideFactor += (frameX - sideFactor) * sideFactorAlpha;
        sideOffset += (frameY - sideOffset) * sideFactorAlpha;
        if (userEditing) {
            return;
        }

        settledFlag = true;
        // A turntable spin ends once turnProgress passes turnDuration; place() reads the spin from
        // this value.
        if (turnProgress >= 0.0F) {
            turnProgress += dt;
            if (turnProgress >= turnDuration) {
                turnProgress = -1.0F;
            }
        }

        // Hand the camera back once the close animation has fully finished
        if (opening || !(progress <= 5.0E-4F) || !(elapsed >= duration)) {
            return;
        }

        // While held, the hand-back waits until hold is released.
        if (holdProgress < 0.0F) {
            restoreHand(key);
        }
    }

    /**
     * Puts back the saved perspective only if the current one is still the forced value. It calls
     * method_3215 for both hands when the saved perspective is field_26664, then clears active so
     * place() stops taking the camera.
     */
    private static void restoreHand(long mode) {
        boolean userEditing = AfterglowMenu.guard;
        class_310 client = class_310.method_1551();
        class_5498 perspective = savedPerspective;
        if (!userEditing && perspective != null) {
            perspective = client.field_1690.method_31044();
            if (!userEditing) {
                if (perspective == class_5498.field_26665) {
                    client.field_1690.method_31043(savedPerspective);
                }

                perspective = savedPerspective;
            }
        }

        if (perspective == class_5498.field_26664) {
            client.field_1773.field_4012.method_3215(class_1268.field_5808);
            client.field_1773.field_4012.method_3215(class_1268.field_5810);
        }

        savedPerspective = null;
        active = false;
    }

    /**
     * Sets targets only; tick eases sideFactor and sideOffset toward them.
     */
    static void frame(float fx, float fy) {
        frameX = fx;
        frameY = fy;
    }

    /**
     * Applies 0.32 degrees of yaw and 0.24 degrees of pitch per input unit. Pitch is clamped so
     * pitchOffset + pitch stays within [-28, 62]; with a pitchOffset of 24, pitch is limited to
     * [-52, 38]. Yaw is not wrapped here.
     */
    static void drag(float deltaYaw, float deltaPitch) {
        yaw -= deltaYaw * 0.32F;
        pitch = class_3532.method_15363(pitch + deltaPitch * 0.24F, -28.0F - pitchOffset, 62.0F - pitchOffset);
        turnProgress = -1.0F;
    }

    /**
     * Each unit multiplies zoom by 0.88, and zoom scales the camera distance, so positive amounts
     * move closer. An amount of 2 gives 0.7744, clamped to [0.55, 1.9].
     */
    static void zoom(double amount) {
        zoom = class_3532.method_15363(zoom * (float) Math.pow(0.88D, amount), 0.55F, 1.9F);
    }

    static void resetView() {
        // Rounds to the nearest full turn so the smoothed yaw does not unwind through turns
        // already made; for example, 400 becomes 360.
        yaw = Math.round(yaw / 360.0F) * 360.0F;
        pitch = 0.0F;
        zoom = 1.0F;
        turnProgress = -1.0F;
    }

    static boolean moved() {
        // Yaw is wrapped before the test, so whole turns do not count as moved.
        return Math.abs(class_3532.method_15393(yaw)) > 0.5F || Math.abs(pitch) > 0.5F || Math.abs(zoom - 1.0F) > 0.01F;
    }

    /**
     * Uses the same limits as drag() and zoom(), and cancels any turntable spin.
     */
    static void overlook(float targetPitch, float targetZoom) {
        pitch = class_3532.method_15363(targetPitch, -28.0F - pitchOffset, 62.0F - pitchOffset);
        zoom = class_3532.method_15363(targetZoom, 0.55F, 1.9F);
        turnProgress = -1.0F;
    }

    static void turntable(float seconds) {
        // Sets yaw and yawTurn to the same wrapped value, so the spin starts from the current
        // facing without a jump from smoothing.
        yaw = yawTurn = class_3532.method_15393(yawTurn);
        turnProgress = 0.0F;
        turnDuration = seconds / Math.max(0.1F, MotionPreset.MENU.speed());
    }

    static boolean turning() {
        return turnProgress >= 0.0F;
    }

    static void hold(float value) {
        // A negative value releases the hold; other values are capped at 1. On release the ease
        // restarts from the held progress toward the existing target over 0.4 s.
        holdProgress = value < 0.0F ? -1.0F : Math.min(1.0F, value);
        if (holdProgress < 0.0F) {
            progressFrom = progress;
            elapsed = 0.0F;
            duration = 0.4F;
        }
    }

    public static float fov(float baseFov) {
        long key = 0x2a7f752dee3eL ^ 0x4c9e8c1ecb59L;
        if (!active) {
            return baseFov;
        }

        // Stores the base value for describe(). smoothProgress reaches 1 at about progress 0.87,
        // so the FOV settles before the motion ends.
        Afterglow.baseFov = baseFov;
        return class_3532.method_16439(smoothProgress(progress, key), baseFov, computeFov());
    }

    private static float computeFov() {
        // Widens the view as clearance pulls the camera in, keeping the body framed. Clearance 1
        // gives 46 degrees; clearance 0.5 gives 2 * atan(0.4245 / 0.5), about 80.7 degrees; below
        // 0.42 it stops widening.
        return (float) Math.toDegrees(2.0F * Math.atan(Math.tan(Math.toRadians(23.0F)) / Math.max(0.42F, clearance)));
    }

    public static boolean hides(class_1297 entity) {
        class_310 client = class_310.method_1551();
        // Applies only to the local player, and only after a camera has been placed.
        if (!active || entity != client.field_1724 || !hasEye) {
            return false;
        }

        class_243 eye = entity.method_5836(client.method_61966().method_60637(false));
        double dx = eyePos[0] - eye.field_1352;
        double dy = eyePos[1] - eye.field_1351;
        double dz = eyePos[2] - eye.field_1350;
        // The radius scales with height; a height of 1.8 gives 0.9 blocks.
        double radius = 0.9D * Math.max(0.05D, entity.method_17682() / 1.8D);
        return dx * dx + dy * dy + dz * dz < radius * radius;
    }

    /**
     * Returns false to leave the camera alone, or true after writing position into posOut and yaw
     * and pitch into rotOut.
     */
    public static boolean place(class_4184 camera, class_1937 world, class_1297 entity, float partialTick, double[] posOut, float[] rotOut) {
        long tickMode = 117111196835921L;
        long pathKey = tickMode ^ 0x276d4f2bf95aL;
        int pathHi = (int) (pathKey >>> 32);
        int pathMid = (int) (pathKey << 32 >>> 48);
        int pathLo = (int) (pathKey << 48 >>> 48);
        long smoothKey = tickMode ^ 0x168142eafdf3L;
        long label = tickMode ^ 0x1413bf3456fdL;
        long tickKey = tickMode ^ 0x1dcf59e4153eL;
        class_310 client = class_310.method_1551();
        if (!active) {
            return false;
        }

        if (camera != client.field_1773.method_19418()) {
            return false;
        }

        // A changed player or world ends the effect at once.
        if (client.field_1724 == null || entity != client.field_1724 || world != client.field_1687) {
            reset();
            return false;
        }

        // tick may finish a close and clear active, so active is checked again.
        tick(tickKey);
        if (!active) {
            return false;
        }

        class_746 player = client.field_1724;
        float p = progress;
        class_243 base = player.method_30950(partialTick);
        float bodyHeight = player.method_17682() * VisualHooks.bodyHeight(player);
        // The shot aims at 53% of body height.
        class_243 focus = base.method_1031(0.0D, bodyHeight * 0.53D, 0.0D);
        // Zero until progress 0.72, rising to 1 at full, so user yaw, pitch and turns only show
        // late in the open. At progress 0.86 the input is 0.5, and smoothstep also gives 0.5.
        float hand = Easing.SMOOTHSTEP.apply(clamp01(smoothKey, (p - 0.72F) / 0.28F));
        float turn = turnProgress >= 0.0F ? 360.0F * Easing.SINE_IN_OUT.apply(turnProgress / turnDuration) : 0.0F;
        float phase = startYaw + yawOffset + (yawTurn + turn) * hand;
        float pitch = pitchOffset + pitchLag * hand;
        float bodyDistance = (float) (bodyHeight * 1.12F / SENSOR_SIZE / (2.0D * Math.tan(Math.toRadians(23.0D))));
        float distance = bodyDistance * zoomLag;
        // Adding 180 turns the camera to face back at the player's front; the camera sits distance
        // units back along forward.
        class_243 forward = class_243.method_1030(pitch, phase + 180.0F);
        class_243 right = forward.method_1036(new class_243(0.0D, 1.0D, 0.0D)).method_1029();
        class_243 up = right.method_1036(forward);
        double verticalScale = Math.tan(Math.toRadians(23.0F));
        double horizontalScale = verticalScale * aspectRatio(client);
        // The side offsets are fractions of the view's half-extent at this distance, so they shift
        // the framing on screen, not by a fixed number of blocks.
        class_243 desired = focus.method_1020(forward.method_1021(distance)).method_1020(right.method_1021(sideFactor * distance * horizontalScale)).method_1020(up.method_1021(sideOffset * distance * verticalScale));
        float desiredScale = raycastScale(world, label, player, focus, desired);
        // A blocked view cuts clearance at once; recovery eases at rate 4 per second.
        clearance = desiredScale < clearance ? desiredScale : clearance + (desiredScale - clearance) * (1.0F - (float) Math.exp(-frameDelta * 4.0D));
        float usableScale = Math.max(0.42F, clearance);
        // Only the forward distance shrinks; the side offsets still use the full distance.
        class_243 target = focus.method_1020(forward.method_1021(distance * usableScale)).method_1020(right.method_1021(sideFactor * distance * horizontalScale)).method_1020(up.method_1021(sideOffset * distance * verticalScale));
        // When the 0.42 floor kicks in or clearance is reduced, the shortened point is checked
        // again and pulled toward focus if still blocked.
        if (usableScale > clearance + 0.001F || clearance < 0.999F) {
            float targetScale = raycastScale(world, label, player, focus, target);
            if (targetScale < 1.0F) {
                target = focus.method_1019(target.method_1020(focus).method_1021(targetScale));
            }
        }

        float turnYaw = (yawTurn + turn) * hand;
        float targetYaw;
        float targetPitch;
        if (thirdPerson) {
            class_243 eye = base.method_1019(pivot).method_1020(focus);
            class_243 targetVector = target.method_1020(focus);
            // Interpolates the horizontal angle the short way, plus radius and height, from the
            // starting camera offset to the target with progress, so the camera orbits instead of
            // cutting through the player.
            double startAngle = Math.atan2(eye.field_1350, eye.field_1352);
            double endAngle = Math.atan2(targetVector.field_1350, targetVector.field_1352);
            // The constant converts degrees to radians.
            double orbitAngle = startAngle + class_3532.method_15338(Math.toDegrees(endAngle - startAngle)) * 0.01745329238474369D * p;
            double radius = class_3532.method_16436(p, eye.method_37267(), targetVector.method_37267());
            class_243 orbit = focus.method_1031(Math.cos(orbitAngle) * radius, class_3532.method_16436(p, eye.field_1351, targetVector.field_1351), Math.sin(orbitAngle) * radius);
            float orbitScale = raycastScale(world, label, player, focus, orbit);
            if (orbitScale < 1.0F) {
                orbit = focus.method_1019(orbit.method_1020(focus).method_1021(orbitScale));
            }

            // Turns from the starting camera yaw to the framing yaw by the wrapped difference,
            // scaled by progress.
            targetYaw = yawStart + (class_3532.method_15393(startYaw + yawOffset + 180.0F - yawStart) + turnYaw) * p;
            targetPitch = class_3532.method_16439(p, pitchStart, pitch);
            return setEye(orbit, targetYaw, targetPitch, posOut, rotOut);
        } else {
            class_243 eye = player.method_5836(partialTick);
            targetYaw = player.method_5705(partialTick);
            targetPitch = player.method_5695(partialTick);
            class_243 backDirection = class_243.method_1030(0.0F, targetYaw);
            double pathLength = target.method_1022(eye);
            // A cubic Bezier leaves the eye backward along the look direction, at 0.42 of the path
            // length and raised by 0.06 of it. It arrives from the focus side, at 0.15 of the
            // length.
            class_243 eyeControl = eye.method_1019(backDirection.method_1021(pathLength * 0.42D)).method_1031(0.0D, pathLength * 0.06D, 0.0D);
            class_243 targetVector = target.method_1020(focus);
            class_243 targetDirection = targetVector.method_1027() < 1.0E-6D ? class_243.field_1353 : targetVector.method_1029().method_1021(pathLength * 0.15D);
            class_243 targetControl = target.method_1020(targetDirection);
            if (!collisionChecked && opening) {
                collisionChecked = true;
                // Tested only on the first frame of an open, so the path does not change
                // mid-flight.
                collided = isObstructed(world, pathHi, player, eye, eyeControl, targetControl, (char) pathMid, target, (short) pathLo);
            }

            // When the curve is blocked, both controls move onto the straight line from focus to
            // target.
            if (collided) {
                eyeControl = focus.method_1019(targetVector.method_1021(0.35D));
                targetControl = focus.method_1019(targetVector.method_1021(0.7D));
            }

            // The curve parameter eases out: progress 0.5 gives 1 - 0.5^2.2, about 0.78.
            class_243 eyePosition = bezierPoint(eye, eyeControl, targetControl, target, 1.0F - (float) Math.pow(1.0F - p, 2.2D));
            float pathScale = raycastScale(world, label, player, focus, eyePosition);
            if (pathScale < 1.0F) {
                eyePosition = focus.method_1019(eyePosition.method_1020(focus).method_1021(pathScale));
            }

            // The look turns between progress 0.02 and 0.88.
            float rotationWeight = Easing.SINE_IN_OUT.apply(clamp01(smoothKey, (p - 0.02F) / 0.86F));
            float baseDelta = class_3532.method_15393(startYaw + yawOffset + 180.0F - targetYaw);
            // Forces the turn into (-360, 0], so the camera always swings the same way round; a
            // delta of 90 becomes -270.
            if (baseDelta > 0.0F) {
                baseDelta -= 360.0F;
            }

            targetYaw = targetYaw + (baseDelta + turnYaw) * rotationWeight;
            targetPitch = class_3532.method_16439(rotationWeight, targetPitch, pitch);
            return setEye(eyePosition, targetYaw, targetPitch, posOut, rotOut);
        }
    }

    /**
     * Keeps a copy for hides(), position() and describe() and always returns true, so place() can
     * return its result directly.
     */
    private static boolean setEye(class_243 position, float yaw, float pitch, double[] posOut, float[] rotOut) {
        eyePos[0] = position.field_1352;
        eyePos[1] = position.field_1351;
        eyePos[2] = position.field_1350;
        eyeYaw = yaw;
        eyePitch = pitch;
        hasEye = true;
        posOut[0] = position.field_1352;
        posOut[1] = position.field_1351;
        posOut[2] = position.field_1350;
        rotOut[0] = yaw;
        rotOut[1] = pitch;
        return true;
    }

    /**
     * Raycasts between samples on the eased curve, with i / 12 as the raw parameter. The first
     * sample that hits reports an obstruction.
     */
    private static boolean isObstructed(class_1937 world, int hi, class_1297 player, class_243 start, class_243 control1, class_243 control2, char mid, class_243 end, short lo) {
        long key = (long) hi << 32 | (long) mid << 48 >>> 32 | (long) lo << 48 >>> 48;
        boolean userEditing = AfterglowMenu.guard;
        class_243 previous = start;
        for (int i = 1; i <= (int) PATH_SAMPLES; i++) {
            class_243 next = bezierPoint(start, control1, control2, end, 1.0F - (float) Math.pow(1.0F - (float) i / 12.0F, 2.2D));
            if (userEditing) {
                break;
            }

            class_239 hit = world.method_17742(new class_3959(previous, next, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, player));
            if (hit.method_17783() != class_239.class_240.field_1333) {
                return true;
            }

            previous = next;
        }

        return false;
    }

    /**
     * The 1.15 factor makes the result reach 1 at about progress 0.87.
     */
    private static float smoothProgress(float value, long key) {
        return Easing.SMOOTHSTEP.apply(clamp01(key ^ 0x1ae3a890b8c5L, value * 1.15F));
    }

    /**
     * Casts rays to 24 candidates, 3 pitches by 8 yaws, each at 1.1 times the framing distance. It
     * then takes the first front candidate that reaches 0.92 of its distance free, and if none
     * does, the first that reaches 0.5.
     */
    private static void searchClearance(class_1937 world, int hi, int lo, class_746 player) {
        long tick = ((long) hi << 32 | (long) lo << 32 >>> 32) ^ 0x3ff10f77e54L;
        boolean userEditing = AfterglowMenu.guard;
        class_310 client = class_310.method_1551();
        float bodyHeight = player.method_17682() * VisualHooks.bodyHeight(player);
        class_243 focus = player.method_73189().method_1031(0.0D, bodyHeight * 0.53D, 0.0D);
        float bodyDistance = (float) (bodyHeight * 1.12F / SENSOR_SIZE / (2.0D * Math.tan(Math.toRadians(23.0D))));
        double verticalScale = Math.tan(Math.toRadians(23.0F));
        double horizontalScale = verticalScale * aspectRatio(client);
        float[][] scale = new float[PITCH_ANGLES.length][YAW_ANGLES.length];

        for (int pitchIndex = 0; pitchIndex < PITCH_ANGLES.length; pitchIndex++) {
            if (userEditing) {
                break;
            }

            for (int yawIndex = 0; yawIndex < YAW_ANGLES.length; yawIndex++) {
                class_243 candidate = orbitPoint(focus, player.method_36454() + YAW_ANGLES[yawIndex], PITCH_ANGLES[pitchIndex], bodyDistance * 1.1F, horizontalScale, verticalScale);
                scale[pitchIndex][yawIndex] = raycastScale(world, tick, player, focus, candidate);
            }
        }

        float[] previewLimit = new float[userEditing ? 0 : 2];
        previewLimit[0] = 0.92F;
        previewLimit[1] = 0.5F;

        // Prefer the first view no more than 90 degrees off the front that is clear enough
        for (int previewIndex = 0; previewIndex < previewLimit.length; previewIndex++) {
            float previewScale = previewLimit[previewIndex];

            for (int pitchIndex = 0; pitchIndex < PITCH_ANGLES.length; pitchIndex++) {
                for (int yawIndex = 0; yawIndex < YAW_ANGLES.length; yawIndex++) {
                    if (Math.abs(YAW_ANGLES[yawIndex]) > 90.0F) {
                        continue;
                    }

                    if (scale[pitchIndex][yawIndex] >= previewScale) {
                        yawOffset = YAW_ANGLES[yawIndex];
                        pitchOffset = PITCH_ANGLES[pitchIndex];
                        return;
                    }
                }
            }
        }

        // Fallback over all candidates. A later one must beat the best by 0.05 to replace it, so
        // earlier, preferred angles win near-ties.
        int bestPitch = 0;
        int bestYaw = 0;

        for (int pitchIndex = 0; pitchIndex < PITCH_ANGLES.length; pitchIndex++) {
            for (int yawIndex = 0; yawIndex < YAW_ANGLES.length; yawIndex++) {
                if (scale[pitchIndex][yawIndex] > scale[bestPitch][bestYaw] + 0.05F) {
                    bestPitch = pitchIndex;
                    bestYaw = yawIndex;
                }
            }
        }

        yawOffset = YAW_ANGLES[bestYaw];
        pitchOffset = PITCH_ANGLES[bestPitch];
    }

    /**
     * The same camera basis and side offsets that place() uses, so candidates match real
     * placements.
     */
    private static class_243 orbitPoint(class_243 origin, float yaw, float pitch, float distance, double horizontalScale, double verticalScale) {
        class_243 forward = class_243.method_1030(pitch, yaw + 180.0F);
        class_243 right = forward.method_1036(new class_243(0.0D, 1.0D, 0.0D)).method_1029();
        class_243 up = right.method_1036(forward);
        return origin.method_1020(forward.method_1021(distance)).method_1020(right.method_1021(sideFactor * distance * horizontalScale)).method_1020(up.method_1021(sideOffset * distance * verticalScale));
    }

    /**
     * Returns the free part of start to end as a fraction. The nearest hit among five rays, minus
     * 0.2, is divided by the length and clamped to [min(1, 0.7 / length), 1]. Length 5 with a hit
     * at 2.2 gives 2.0 / 5 = 0.4.
     */
    private static float raycastScale(class_1937 world, long label, class_1297 player, class_243 start, class_243 end) {
        boolean userEditing = AfterglowMenu.guard;
        double length = end.method_1020(start).method_1033();
        if (!userEditing && length < 1.0E-4D) {
            return 1.0F;
        }

        double scale = length;
        // The centre ray plus four slightly shifted ones
        for (int i = 0; i < 5; i++) {
            double xOffset = i == 1 ? 0.1D : i == 2 ? -0.1D : 0.0D;
            double yOffset = i == 3 ? 0.1D : i == 4 ? -0.1D : 0.0D;
            double zOffset = i == 1 || i == 2 ? 0.1D : i == 3 ? -0.1D : 0.0D;
            class_243 from = start.method_1031(xOffset, yOffset, zOffset);
            class_243 to = end.method_1031(xOffset, yOffset, zOffset);
            class_239 hit = world.method_17742(new class_3959(from, to, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, player));
            if (userEditing) {
                break;
            }

            if (hit.method_17783() != class_239.class_240.field_1333) {
                scale = Math.min(scale, hit.method_17784().method_1022(from) - 0.2D);
            }
        }

        double minimumScale = Math.min(1.0D, 0.7D / length);
        return (float) Math.clamp(scale / length, minimumScale, 1.0D);
    }

    private static double aspectRatio(class_310 client) {
        // Width over height of method_22683(); a height below 1 counts as 1, and the result is
        // never under 0.2.
        return Math.max(0.2D, (double) client.method_22683().method_4489() / Math.max(1, client.method_22683().method_4506()));
    }

    /**
     * Cubic Bernstein blend of four points; progress 0 gives start and 1 gives end.
     */
    private static class_243 bezierPoint(class_243 start, class_243 control1, class_243 control2, class_243 end, float progress) {
        float inverse = 1.0F - progress;
        double one = inverse * inverse * inverse;
        double two = 3.0F * inverse * inverse * progress;
        double three = 3.0F * inverse * progress * progress;
        double four = progress * progress * progress;
        return new class_243(
            start.field_1352 * one + control1.field_1352 * two + control2.field_1352 * three + end.field_1352 * four,
            start.field_1351 * one + control1.field_1351 * two + control2.field_1351 * three + end.field_1351 * four,
            start.field_1350 * one + control1.field_1350 * two + control2.field_1350 * three + end.field_1350 * four
        );
    }

    private static Easing bezierEase(float x1, float y1, float x2, float y2) {
        return Easing.bezier(x1, y1, x2, y2);
    }

    /**
     * Limits the value to the range 0 to 1.
     */
    private static float clamp01(long key, float value) {
        boolean userEditing = AfterglowMenu.guard;
        if (!userEditing && value < 0.0F) {
            return 0.0F;
        }

        return Math.min(value, 1.0F);
    }

    static String describe() {
        long key = 74326791693279L;
        // Locale.ROOT keeps decimal separators the same in every locale.
        return String.format(
            Locale.ROOT,
            DESCRIBE_FORMAT,
            startYaw,
            active,
            opening,
            progress,
            yawOffset,
            yawTurn,
            pitchLag,
            zoomLag,
            clearance,
            eyePos[0],
            eyePos[1],
            eyePos[2],
            eyeYaw,
            eyePitch,
            sideFactor,
            sideOffset,
            baseFov
        );
    }
}
