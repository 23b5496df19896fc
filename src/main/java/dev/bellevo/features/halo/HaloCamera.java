package dev.bellevo.features.halo;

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
 * Third-person reveal camera for the halo scene: eases from the player's current view into a framed shot of the
 * player, with collision-aware framing, manual orbit / zoom and a preview turntable.
 *
 * <p>On open the camera picks, from a fixed set of yaw and pitch candidates, an angle whose view of the player is
 * not blocked by nearby blocks, preferring front-facing angles.
 */
public final class HaloCamera {
    /** Transition durations in seconds, scaled by the distance still to travel and the menu speed. */
    private static final float OPEN_DURATION = 1.55F;
    private static final float CLOSE_DURATION = 1.10F;
    static final float DEFAULT_HEIGHT_OFFSET = 46.0F;
    /** Fraction of the vertical view the player's body should fill. */
    private static final float VIEW_RATIO = 0.47F;
    /** Initial yaw offset of the camera around the player. */
    private static final float DEFAULT_PITCH = 27.0F;
    /** Initial camera pitch above the subject. */
    private static final float BASE_OFFSET = 6.0F;
    /** Yaw candidates, in degrees relative to the player's facing. */
    private static final float[] ANGLE_CANDIDATES = {27.0F, -27.0F, 0.0F, 70.0F, -70.0F, 115.0F, -115.0F, 180.0F};
    /** Pitch candidates, in degrees. */
    private static final float[] DISTANCE_CANDIDATES = {6.0F, 24.0F, 42.0F};

    /** Radius, relative to a standard player height, inside which the camera hides the local player. */
    private static final double HIT_RADIUS_FACTOR = 0.9;
    /** Minimum camera distance kept from the subject when shortening for collisions. */
    private static final double MIN_CLEARANCE = 0.7;
    /** Distance kept in front of a hit surface. */
    private static final double SAFE_MARGIN = 0.2;
    private static final float MIN_DISTANCE_SCALE = 0.42F;

    private static final float MOVE_THRESHOLD = 0.5F;
    private static final float MIN_ZOOM = 0.55F;
    private static final float MAX_ZOOM = 1.90F;

    private static final float MIN_PITCH = -28.0F;
    private static final float MAX_PITCH = 62.0F;
    /** Number of segments sampled along the fly-out curve when checking it for blocks. */
    private static final int COLLISION_SAMPLES = 12;
    private static final Easing RISE_EASE = bezierEasing(0.42F, 0.0F, 0.12F, 1.0F);
    private static final Easing FALL_EASE = bezierEasing(0.45F, 0.0F, 0.25F, 1.0F);
    private static float transitionDuration = 1.0F;
    private static float transitionTime;

    private static float frameDelta;
    private static long lastFrameNanos;
    private static boolean active;
    private static float progress;
    private static float progressStart;

    private static @Nullable class_5498 savedPerspective;

    private static float progressGoal;
    /** When {@code >= 0} progress is pinned to this level; {@code -1} lets the transition run. */
    private static float holdLevel = -1.0F;

    private static boolean targetOpen;

    /**
     * True when the reveal started from a third-person view with the camera away from the player: the camera then
     * swings around from that view instead of flying out of the eyes.
     */
    private static boolean shouldOrbit;
    /** The fly-out path is checked for blocks once per open. */
    private static boolean collisionChecked;
    private static boolean collisionDetected;
    /** Camera position relative to the player's position when the reveal started. */
    private static class_243 cameraOffset = class_243.field_1353;
    private static float cameraYaw;
    private static float cameraPitch;
    private static float entityYaw;
    /** False until the first animated frame, so the initial sway snaps to its target. */
    private static boolean fading;
    private static float yawOffset = DEFAULT_PITCH;

    private static float heightOffset = BASE_OFFSET;

    private static float sideSway = -0.3F;
    private static float depthSway = 0.08F;

    private static float sideSwayTarget = -0.3F;
    private static float depthSwayTarget = 0.08F;

    private static float baseFov = 70.0F;
    private static float smoothedYaw;
    private static float smoothedPitch;
    private static float smoothedZoom = 1.0F;
    private static float targetZoom = 1.0F;
    private static float targetYaw;
    private static float targetPitch;
    private static float turnTime = -1.0F;
    /** Preview turntable span. */
    private static float turnDuration = 1.0F;
    private static float zoomScale = 1.0F;

    private static final double[] cameraPosition = new double[3];
    private static float outputYaw;

    private static float outputPitch;
    private static boolean hasCameraPosition;

    private static final String describeFormat;

    static {
        // The format used by describe() is stored XOR-masked.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 38;
                    break;
                case 4:
                    key = 22;
                    break;
                case 5:
                    key = 121;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        describeFormat = new String(chars).intern();
    }

    private HaloCamera() {
    }

    public static boolean active() {
        return active;
    }

    /** Animation completion, including close easing. */
    public static float progress() {
        return progress;
    }

    /**
     * The opening move is complete, not merely "not closing". This includes the final easing frame.
     */
    public static boolean settled() {
        return active && targetOpen && progress >= 0.999F;
    }

    public static class_243 position() {
        return new class_243(cameraPosition[0], cameraPosition[1], cameraPosition[2]);
    }

    /** Starts the reveal, or turns an in-flight close back into an open. */
    static void open() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null || client.field_1687 == null) {
            return;
        }

        if (!active) {
            savedPerspective = client.field_1690.method_31044();
            class_4184 camera = client.field_1773.method_19418();
            float partialTicks = client.method_61966().method_60637(false);
            class_243 cameraPos = camera.method_71156();
            class_243 playerPos = player.method_30950(partialTicks);
            cameraOffset = cameraPos.method_1020(playerPos);
            cameraYaw = camera.method_19330();
            cameraPitch = camera.method_19329();
            shouldOrbit = !savedPerspective.method_31034() && cameraOffset.method_37267() > 1.0;
            collisionChecked = false;
            client.field_1690.method_31043(class_5498.field_26665);
            active = true;
            progress = 0.0F;
            entityYaw = player.method_36454();
            player.method_5636(entityYaw);
            player.field_6220 = entityYaw;
            player.method_5847(entityYaw);
            player.field_6259 = entityYaw;
            chooseCameraAngles(client.field_1687, player);
            targetYaw = 0.0F;
            smoothedYaw = 0.0F;
            targetPitch = 0.0F;
            smoothedPitch = 0.0F;
            targetZoom = 1.0F;
            smoothedZoom = 1.0F;
            turnTime = -1.0F;
            zoomScale = 1.0F;
            fading = false;
            lastFrameNanos = 0L;
        }

        targetOpen = true;
        beginTransition(1.0F, OPEN_DURATION);
    }

    /** Eases back to the saved perspective. {@code immediate} uses a shorter close duration. */
    static void close(boolean immediate) {
        if (!active) {
            return;
        }
        if (targetOpen) {
            smoothedYaw = class_3532.method_15393(smoothedYaw);
            targetYaw = class_3532.method_15393(targetYaw);
            turnTime = -1.0F;
        }
        targetOpen = false;
        beginTransition(0.0F, immediate ? 0.55F : CLOSE_DURATION);
    }

    /** Shortens an in-flight close. */
    static void hurry() {
        if (!active || targetOpen || holdLevel >= 0.0F) {
            return;
        }
        float remaining = transitionDuration - transitionTime;
        float fastDuration = 0.3F * Math.max(0.35F, progress);
        if (remaining > fastDuration) {
            progressStart = progress;
            progressGoal = 0.0F;
            transitionTime = 0.0F;
            transitionDuration = fastDuration;
        }
    }

    /** Immediate restore without easing. */
    static void reset() {
        if (!active) {
            return;
        }
        class_310 client = class_310.method_1551();
        // Only restore a perspective that is still the one this camera forced.
        if (savedPerspective != null && client.field_1690.method_31044() == class_5498.field_26665) {
            client.field_1690.method_31043(savedPerspective);
        }
        savedPerspective = null;
        active = false;
        targetOpen = false;
        progress = 0.0F;
        holdLevel = -1.0F;
    }

    private static void beginTransition(float goal, float duration) {
        progressStart = progress;
        progressGoal = goal;
        transitionTime = 0.0F;
        float distance = Math.max(0.35F, Math.abs(goal - progress));
        transitionDuration = duration * distance / Math.max(0.1F, MotionPreset.MENU.speed());
    }

    /**
     * Advances progress (with hold), the damped view values and the turntable, and restores the perspective once
     * fully closed.
     */
    private static void advanceAnimation() {
        long now = System.nanoTime();
        float dt = lastFrameNanos == 0L ? 0.0F : Math.min(0.1F, (now - lastFrameNanos) / 1.0E9F);
        lastFrameNanos = now;
        frameDelta = dt;
        if (holdLevel >= 0.0F) {
            progress = holdLevel;
        } else {
            transitionTime = Math.min(transitionDuration, transitionTime + dt);
            float linear = transitionDuration > 0.0F ? transitionTime / transitionDuration : 1.0F;
            Easing ease = progressGoal > progressStart ? RISE_EASE : FALL_EASE;
            progress = progressStart + (progressGoal - progressStart) * ease.apply(linear);
        }
        float turnBlend = 1.0F - (float) Math.exp(-dt * 9.0);
        smoothedYaw += (targetYaw - smoothedYaw) * turnBlend;
        smoothedPitch += (targetPitch - smoothedPitch) * turnBlend;
        smoothedZoom += (targetZoom - smoothedZoom) * (1.0F - (float) Math.exp(-dt * 7.0));
        float sideBlend = fading ? 1.0F - (float) Math.exp(-dt * 6.0) : 1.0F;
        sideSway += (sideSwayTarget - sideSway) * sideBlend;
        depthSway += (depthSwayTarget - depthSway) * sideBlend;
        fading = true;
        if (turnTime >= 0.0F) {
            turnTime += dt;
            if (turnTime >= turnDuration) {
                turnTime = -1.0F;
            }
        }
        if (!targetOpen && progress <= 0.0005F && transitionTime >= transitionDuration && holdLevel < 0.0F) {
            restorePerspective();
        }
    }

    /**
     * Restores the real perspective after the close animation.
     */
    private static void restorePerspective() {
        class_310 client = class_310.method_1551();
        if (savedPerspective != null && client.field_1690.method_31044() == class_5498.field_26665) {
            client.field_1690.method_31043(savedPerspective);
        }
        if (savedPerspective == class_5498.field_26664) {
            // Back in first person the held items re-equip from their start pose.
            client.field_1773.field_4012.method_3215(class_1268.field_5808);
            client.field_1773.field_4012.method_3215(class_1268.field_5810);
        }
        savedPerspective = null;
        active = false;
    }

    /**
     * Sets the sway targets; the rendered sway follows through exponential damping.
     */
    static void frame(float side, float depth) {
        sideSwayTarget = side;
        depthSwayTarget = depth;
    }

    /**
     * Accumulates an orbit drag in target space; pitch stays within the allowed range.
     */
    static void drag(float deltaYaw, float deltaPitch) {
        targetYaw -= deltaYaw * 0.32F;
        targetPitch = class_3532.method_15363(targetPitch + deltaPitch * 0.24F, MIN_PITCH - heightOffset,
                MAX_PITCH - heightOffset);
        turnTime = -1.0F;
    }

    /**
     * Accumulates wheel dolly in target space; smoothed zoom rides the normal camera damping.
     */
    static void zoom(double delta) {
        float desired = targetZoom * (float) Math.pow(0.88, delta);
        targetZoom = class_3532.method_15363(desired, 0.55F, 1.90F);
    }

    /**
     * Yaw to the nearest full turn, pitch level, dolly to the default distance.
     */
    static void resetView() {
        targetYaw = Math.round(targetYaw / 360.0F) * 360.0F;
        targetPitch = 0.0F;
        targetZoom = 1.0F;
        turnTime = -1.0F;
    }

    /**
     * True when the user moved the camera away from the reveal angle.
     */
    static boolean moved() {
        return Math.abs(class_3532.method_15393(targetYaw)) > MOVE_THRESHOLD
                || Math.abs(targetPitch) > MOVE_THRESHOLD
                || Math.abs(targetZoom - 1.0F) > 0.01F;
    }

    /**
     * Scripted framing move: pitch and dolly ride the same camera damping as manual drags.
     */
    static void overlook(float pitch, float zoom) {
        targetPitch = class_3532.method_15363(pitch, MIN_PITCH - heightOffset, MAX_PITCH - heightOffset);
        targetZoom = class_3532.method_15363(zoom, MIN_ZOOM, MAX_ZOOM);
        turnTime = -1.0F;
    }

    /**
     * Preview turntable: one full revolution over {@code seconds}, scaled by the menu speed. The current yaw is
     * normalised first so the orbit does not drift.
     */
    static void turntable(float seconds) {
        targetYaw = smoothedYaw = class_3532.method_15393(smoothedYaw);
        turnTime = 0.0F;
        turnDuration = seconds / Math.max(0.1F, MotionPreset.MENU.speed());
    }

    /**
     * True while a turntable spin runs.
     */
    static boolean turning() {
        return turnTime >= 0.0F;
    }

    /**
     * Pins the reveal progress to {@code milestone} (capped at 1). A negative value releases the hold and eases on
     * from the current progress.
     */
    static void hold(float milestone) {
        holdLevel = milestone < 0.0F ? -1.0F : Math.min(1.0F, milestone);
        if (holdLevel < 0.0F) {
            progressStart = progress;
            transitionTime = 0.0F;
            transitionDuration = 0.4F;
        }
    }

    /**
     * Blends towards the reveal field of view, widened as collisions pull the camera in.
     */
    public static float fov(float base) {
        if (!active) {
            return base;
        }
        baseFov = base;
        return class_3532.method_16439(easeFovProgress(progress), base, computeFovDegrees());
    }

    /**
     * Field of view that keeps the framing when the camera distance is scaled down by {@link #zoomScale}.
     */
    private static float computeFovDegrees() {
        double safeScale = Math.max(MIN_DISTANCE_SCALE, zoomScale);
        return (float) Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(23.0)) / safeScale));
    }

    /**
     * The local player is hidden while the reveal camera sits inside its body.
     */
    public static boolean hides(class_1297 entity) {
        class_310 client = class_310.method_1551();
        if (!active || entity != client.field_1724 || !hasCameraPosition) {
            return false;
        }
        class_243 eye = entity.method_5836(
                client.method_61966().method_60637(false));
        double distanceX = cameraPosition[0] - eye.field_1352;
        double distanceY = cameraPosition[1] - eye.field_1351;
        double distanceZ = cameraPosition[2] - eye.field_1350;
        double height = entity.method_17682();
        double radius = HIT_RADIUS_FACTOR * Math.max(0.05, height / 1.8);
        return distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ < radius * radius;
    }

    /**
     * Computes the camera pose for this frame. Returns false when the reveal does not drive the given camera.
     */
    public static boolean place(class_4184 camera, class_1937 level, class_1297 focusedEntity, float partialTicks,
                                double[] outPosition, float[] outRotation) {
        class_310 client = class_310.method_1551();
        if (!active) {
            return false;
        }
        if (camera != client.field_1773.method_19418()) {
            return false;
        }
        if (client.field_1724 == null || focusedEntity != client.field_1724 || level != client.field_1687) {
            reset();
            return false;
        }
        advanceAnimation();
        if (!active) {
            return false;
        }
        class_746 player = client.field_1724;
        float eased = progress;
        class_243 pivot = player.method_30950(partialTicks);
        float bodyHeight = player.method_17682() * VisualHooks.bodyHeight(player);
        class_243 subject = pivot.method_1031(0.0, bodyHeight * 0.53, 0.0);
        float settle = Easing.SMOOTHSTEP
                .apply(clamp01((eased - 0.72F) / 0.28F));
        float spin = turnTime >= 0.0F
                ? 360.0F * Easing.SINE_IN_OUT.apply(turnTime / turnDuration)
                : 0.0F;
        float yaw = entityYaw + yawOffset + (smoothedYaw + spin) * settle;
        float pitch = heightOffset + smoothedPitch * settle;
        float framing = VIEW_RATIO;
        float halfFovDegrees = 23.0F;
        float sizeFactor = 1.12F;
        float distance = (float) (bodyHeight * sizeFactor / framing
                / (2.0 * Math.tan(Math.toRadians(halfFovDegrees))));
        distance *= smoothedZoom;
        class_243 forward = class_243.method_1030(pitch, yaw + 180.0F);
        class_243 right = forward
                .method_1036(new class_243(0.0, 1.0, 0.0))
                .method_1029();
        class_243 up = right.method_1036(forward);
        double tangent = Math.tan(Math.toRadians(23.0));
        double sideScale = tangent * computeAspectRatio(client);
        class_243 desired = subject.method_1020(forward.method_1021(distance))
                .method_1020(right.method_1021(sideSway * distance * sideScale))
                .method_1020(up.method_1021(depthSway * distance * tangent));
        float zoomTarget = sampleClearance(level, player, subject, desired);
        // Pull in at once, ease back out.
        zoomScale = zoomTarget < zoomScale
                ? zoomTarget
                : zoomScale
                + (zoomTarget - zoomScale)
                * (1.0F - (float) Math.exp(-frameDelta * 4.0));
        float fovSafeDistance = Math.max(MIN_DISTANCE_SCALE, zoomScale);
        desired = subject.method_1020(forward.method_1021(distance * fovSafeDistance))
                .method_1020(right.method_1021(sideSway * distance * sideScale))
                .method_1020(up.method_1021(depthSway * distance * tangent));
        if (fovSafeDistance > zoomScale + 0.001F || zoomScale < 0.999F) {
            float nearestSurface = sampleClearance(level, player, subject, desired);
            if (nearestSurface < 1.0F) {
                desired = subject.method_1019(
                        desired.method_1020(subject).method_1021(nearestSurface));
            }
        }
        float intentionalOrbit = (smoothedYaw + spin) * settle;
        if (shouldOrbit) {
            // Swing around the subject from the original third-person camera to the reveal position.
            class_243 initialRelative = pivot.method_1019(cameraOffset).method_1020(subject);
            class_243 finalRelative = desired.method_1020(subject);
            double startYaw = Math.atan2(initialRelative.field_1350, initialRelative.field_1352);
            double endYaw = Math.atan2(finalRelative.field_1350, finalRelative.field_1352);
            double yawDelta = class_3532.method_15338(Math.toDegrees(endYaw - startYaw))
                    * (float) (Math.PI / 180.0);
            double yawPath = startYaw + yawDelta * eased;
            double radius = class_3532.method_16436(eased,
                    initialRelative.method_37267(), finalRelative.method_37267());
            class_243 candidate = subject.method_1031(
                    Math.cos(yawPath) * radius,
                    class_3532.method_16436(eased, initialRelative.field_1351,
                            finalRelative.field_1351),
                    Math.sin(yawPath) * radius);
            float fraction = sampleClearance(level, player, subject, candidate);
            if (fraction < 1.0F) {
                candidate = subject.method_1019(
                        candidate.method_1020(subject).method_1021(fraction));
            }
            float orbitYaw = class_3532.method_15393(entityYaw + yawOffset + 180.0F - cameraYaw);
            float roll = cameraYaw + (orbitYaw + intentionalOrbit) * eased;
            float facePivotPitch = class_3532.method_16439(eased, cameraPitch, pitch);
            return emitCamera(candidate, roll, facePivotPitch, outPosition, outRotation);
        }

        // Fly out of the eyes along a cubic curve that leaves in the view direction.
        class_243 eye = player.method_5836(partialTicks);
        float bodyYaw = player.method_5705(partialTicks);
        float eyePitch = player.method_5695(partialTicks);
        class_243 incoming = class_243.method_1030(0.0F, bodyYaw);
        double travel = desired.method_1022(eye);
        class_243 outgoing = eye.method_1019(
                incoming.method_1021(travel * 0.42))
                .method_1031(0.0, travel * 0.06, 0.0);
        class_243 toSubject = desired.method_1020(subject);
        class_243 approach = desired.method_1020(toSubject.method_1027() < 1.0E-6
                ? class_243.field_1353
                : toSubject.method_1029().method_1021(travel * 0.15));
        if (!collisionChecked && targetOpen) {
            collisionChecked = true;
            collisionDetected = hasBlockingCollision(level, player, eye, outgoing, approach, desired);
        }
        if (collisionDetected) {
            outgoing = subject.method_1019(toSubject.method_1021(0.35));
            approach = subject.method_1019(toSubject.method_1021(0.7));
        }
        float fraction = 1.0F - (float) Math.pow(1.0F - eased, 2.2);
        class_243 candidate = cubicBezier(eye, outgoing, approach, desired, fraction);
        float separation = sampleClearance(level, player, subject, candidate);
        if (separation < 1.0F) {
            candidate = subject.method_1019(
                    candidate.method_1020(subject).method_1021(separation));
        }
        float access = Easing.SINE_IN_OUT.apply(clamp01((eased - 0.02F) / 0.86F));
        float orbitYaw = class_3532.method_15393(entityYaw + yawOffset + 180.0F - bodyYaw);
        if (orbitYaw > 0.0F) {
            orbitYaw -= 360.0F;
        }
        float facePivotPitch = class_3532.method_16439(access, eyePitch, pitch);
        float roll = bodyYaw + (orbitYaw + intentionalOrbit) * access;
        return emitCamera(candidate, roll, facePivotPitch, outPosition, outRotation);
    }

    /**
     * Stores the emitted pose and copies it into the output arrays.
     */
    private static boolean emitCamera(class_243 position, float rotationYaw, float rotationPitch, double[] outPosition,
                                      float[] outRotation) {
        cameraPosition[0] = position.field_1352;
        cameraPosition[1] = position.field_1351;
        cameraPosition[2] = position.field_1350;
        outputYaw = rotationYaw;
        outputPitch = rotationPitch;
        hasCameraPosition = true;
        outPosition[0] = position.field_1352;
        outPosition[1] = position.field_1351;
        outPosition[2] = position.field_1350;
        outRotation[0] = rotationYaw;
        outRotation[1] = rotationPitch;
        return true;
    }

    /** True when any segment of the sampled fly-out curve hits a block. */
    private static boolean hasBlockingCollision(class_1937 level, class_1297 player, class_243 eye,
                                                class_243 ctrl1, class_243 ctrl2, class_243 end) {
        class_243 previous = eye;
        for (int sample = 1; sample <= COLLISION_SAMPLES; sample++) {
            float ease = (float) Math.pow(1.0F - sample / (float) COLLISION_SAMPLES, 2.2);
            class_243 candidate = cubicBezier(eye, ctrl1, ctrl2, end, 1.0F - ease);
            if (level.method_17742(new class_3959(previous, candidate,
                            class_3959.class_3960.field_23142,
                            class_3959.class_242.field_1348,
                            player))
                    .method_17783()
                    != class_239.class_240.field_1333) {
                return true;
            }
            previous = candidate;
        }
        return false;
    }

    private static float easeFovProgress(float value) {
        return Easing.SMOOTHSTEP.apply(clamp01(value * 1.15F));
    }

    /**
     * Samples every yaw / pitch candidate and picks the first front-facing one that is clear enough, relaxing the
     * threshold once; failing that, the clearest candidate overall.
     */
    private static void chooseCameraAngles(class_1937 level, class_746 player) {
        class_310 client = class_310.method_1551();
        float bodyHeight = player.method_17682() * VisualHooks.bodyHeight(player);
        class_243 pivot = player.method_73189().method_1031(0.0, bodyHeight * 0.53, 0.0);
        float distance = (float) (bodyHeight * 1.12F / VIEW_RATIO / (2.0 * Math.tan(Math.toRadians(23.0))));
        double tangent = Math.tan(Math.toRadians(23.0));
        double sideScale = tangent * computeAspectRatio(client);
        float[][] clearance = new float[DISTANCE_CANDIDATES.length][ANGLE_CANDIDATES.length];
        for (int distanceIndex = 0; distanceIndex < DISTANCE_CANDIDATES.length; distanceIndex++) {
            for (int angleIndex = 0; angleIndex < ANGLE_CANDIDATES.length; angleIndex++) {
                float candidateYaw = player.method_36454() + ANGLE_CANDIDATES[angleIndex];
                class_243 position = orbitPoint(pivot, candidateYaw, DISTANCE_CANDIDATES[distanceIndex],
                        distance * 1.1F, sideScale, tangent);
                clearance[distanceIndex][angleIndex] = sampleClearance(level, player, pivot, position);
            }
        }

        for (float minimumClearance : new float[] {0.92F, 0.5F}) {
            for (int distanceIndex = 0; distanceIndex < DISTANCE_CANDIDATES.length; distanceIndex++) {
                for (int angleIndex = 0; angleIndex < ANGLE_CANDIDATES.length; angleIndex++) {
                    if (Math.abs(ANGLE_CANDIDATES[angleIndex]) > 90.0F) {
                        continue;
                    }
                    if (clearance[distanceIndex][angleIndex] >= minimumClearance) {
                        yawOffset = ANGLE_CANDIDATES[angleIndex];
                        heightOffset = DISTANCE_CANDIDATES[distanceIndex];
                        return;
                    }
                }
            }
        }

        int bestDistance = 0;
        int bestAngle = 0;
        for (int distanceIndex = 0; distanceIndex < DISTANCE_CANDIDATES.length; distanceIndex++) {
            for (int angleIndex = 0; angleIndex < ANGLE_CANDIDATES.length; angleIndex++) {
                if (clearance[distanceIndex][angleIndex] > clearance[bestDistance][bestAngle] + 0.05F) {
                    bestDistance = distanceIndex;
                    bestAngle = angleIndex;
                }
            }
        }
        yawOffset = ANGLE_CANDIDATES[bestAngle];
        heightOffset = DISTANCE_CANDIDATES[bestDistance];
    }

    private static class_243 orbitPoint(class_243 pivot, float yaw, float pitch, float distance,
                                        double sideScale, double upScale) {
        class_243 forward = class_243.method_1030(pitch, yaw + 180.0F);
        class_243 right = forward
                .method_1036(new class_243(0.0, 1.0, 0.0))
                .method_1029();
        class_243 up = right.method_1036(forward);
        return pivot.method_1020(forward.method_1021(distance))
                .method_1020(right.method_1021(sideSway * distance * sideScale))
                .method_1020(up.method_1021(depthSway * distance * upScale));
    }

    /**
     * Fraction of the pivot-to-camera segment that is clear of blocks, sampled with five slightly offset rays and
     * never below {@link #MIN_CLEARANCE} blocks.
     */
    private static float sampleClearance(class_1937 level, class_1297 player, class_243 pivot,
                                         class_243 camera) {
        class_243 delta = camera.method_1020(pivot);
        double targetDistance = delta.method_1033();
        if (targetDistance < 1.0E-4) {
            return 1.0F;
        }
        double nearestDistance = targetDistance;
        for (int sampleIndex = 0; sampleIndex < 5; sampleIndex++) {
            double offsetX = sampleIndex == 1 ? 0.1 : sampleIndex == 2 ? -0.1 : 0.0;
            double offsetY = sampleIndex == 3 ? 0.1 : sampleIndex == 4 ? -0.1 : 0.0;
            double offsetZ = sampleIndex == 1 || sampleIndex == 2 ? 0.1 : sampleIndex == 3 ? -0.1 : 0.0;
            class_243 origin = pivot.method_1031(offsetX, offsetY, offsetZ);
            class_243 sampledCamera = camera.method_1031(offsetX, offsetY, offsetZ);
            class_239 hit = level.method_17742(new class_3959(origin, sampledCamera,
                    class_3959.class_3960.field_23142,
                    class_3959.class_242.field_1348,
                    player));
            if (hit.method_17783() != class_239.class_240.field_1333) {
                nearestDistance = Math.min(nearestDistance,
                        hit.method_17784().method_1022(origin) - SAFE_MARGIN);
            }
        }
        return (float) Math.clamp(nearestDistance / targetDistance,
                Math.min(1.0, MIN_CLEARANCE / targetDistance), 1.0);
    }

    private static double computeAspectRatio(class_310 client) {
        double width = client.method_22683().method_4489();
        double height = client.method_22683().method_4506();
        return Math.max(0.20, width / Math.max(1.0, height));
    }

    private static class_243 cubicBezier(class_243 a, class_243 b, class_243 c, class_243 d, float progress) {
        float inverse = 1.0F - progress;
        double a2 = inverse * inverse * inverse;
        double b2 = 3.0F * inverse * inverse * progress;
        double c2 = 3.0F * inverse * progress * progress;
        double d2 = progress * progress * progress;
        return new class_243(
                a.field_1352 * a2 + b.field_1352 * b2 + c.field_1352 * c2
                        + d.field_1352 * d2,
                a.field_1351 * a2 + b.field_1351 * b2 + c.field_1351 * c2
                        + d.field_1351 * d2,
                a.field_1350 * a2 + b.field_1350 * b2 + c.field_1350 * c2
                        + d.field_1350 * d2);
    }

    private static Easing bezierEasing(float x1, float y1, float x2, float y2) {
        return Easing.bezier(x1, y1, x2, y2);
    }

    private static float clamp01(float value) {
        if (value < 0.0F) {
            return 0.0F;
        }
        return Math.min(value, 1.0F);
    }

    static String describe() {
        return String.format(
                Locale.ROOT, describeFormat, entityYaw, active, targetOpen, progress,
                yawOffset, smoothedYaw, smoothedPitch, smoothedZoom, zoomScale,
                cameraPosition[0], cameraPosition[1], cameraPosition[2], outputYaw,
                outputPitch, sideSway, depthSway, baseFov);
    }
}
