/*
 * Builds one frame of a skin pose in move by layering steps in a fixed order. First comes a base
 * arm pose with optional habit overrides. Then a gait is blended in by strideWeight, starting from
 * the previous pose. A raised-arm stance is blended in by swayWeight, followed by a lift offset
 * and finally PoseMath.busyArms. finish then squashes and raises segment 0 of the buffer according
 * to the gait phase, lift and crouch. stepPose and swayPose are scratch poses reused by every move
 * call.
 */
package dev.bellevo.features.skins3d;

/** Skin motion with a gentle arm sway, two arm habits and a lift pose. */
public final class StrideSkinAnimation implements SkinMotion {
    private static final int SEED = (int) (0xAA1A9A94CC468A90L ^ 0x5EDBCC468A92L);
    private static final int SLOT_ONE = PoseBuffer.MODE_ONE;

    /**
     * Turns the vertical squash computed in finish into a Y offset for segment 0.
     */
    private static final float LIFT_GAIN = 7.1f;

    /**
     * slowGait and idleGait are mixed by state.blend into the first frame given to
     * PoseMath.stride, and fastGait is its second frame.
     */
    private static final PoseMath.PoseFrame slowGait = new PoseMath.PoseFrame(
            0.60f,
            1.00f,
            0.08f,
            0.35f,
            0.35f,
            0.50f,
            0.12f,
            0.22f,
            0.50f,
            0.45f,
            0.00f,
            0.05f,
            1.30f,
            1.60f,
            0.07f,
            0.00f,
            0.00f
    );
    private static final PoseMath.PoseFrame fastGait = new PoseMath.PoseFrame(
            0.95f,
            1.60f,
            0.15f,
            0.40f,
            0.45f,
            0.95f,
            0.20f,
            0.35f,
            0.90f,
            0.40f,
            0.22f,
            0.08f,
            1.80f,
            2.00f,
            0.06f,
            0.00f,
            0.00f
    );
    private static final PoseMath.PoseFrame idleGait = new PoseMath.PoseFrame(
            0.60f,
            1.35f,
            0.40f,
            0.20f,
            0.60f,
            0.10f,
            0.95f,
            0.12f,
            0.95f,
            0.10f,
            0.22f,
            0.02f,
            0.90f,
            0.80f,
            0.04f,
            0.00f,
            0.00f
    );

    private final PartTransform stepPose = new PartTransform();
    private final PartTransform swayPose = new PartTransform();

    @Override
    public float cadence(float blend) {
        // Blend 0 gives 1.00, blend 1 gives 1.20, and blend 0.5 gives 1.10.
        return PoseMath.mix(1.00f, 1.20f, blend);
    }

    @Override
    public int habits() {
        return 2;
    }

    @Override
    public float habitSeconds(int slot) {
        // Slot one lasts 2.40 seconds; every other slot lasts 2.00.
        return slot == SLOT_ONE ? 2.40f : 2.00f;
    }

    @Override
    public void move(PartTransform pose, PartTransform prev, AnimationState state) {
        long seed = 96194965299618L;
        long amount = seed ^ 0x4D6B75FF9324L;
        long swayAmount = seed ^ 0x5AB469000A7BL;
        // applyBaseLimbs branches on the sign of amount.
        applyBaseLimbs(pose, state, amount);
        if (state.strideWeight > 0.0f) {
            // Starting from prev lets the gait continue from the last frame; the result is then
            // weighted in by strideWeight.
            stepPose.set(prev);
            PoseMath.stride(stepPose, state, PoseMath.PoseFrame.mix(slowGait, idleGait, state.blend), fastGait);
            pose.lerp(stepPose, state.strideWeight);
        }
        if (state.swayWeight > 0.0f) {
            // Copying the current pose keeps every channel that applyStance does not set, so the
            // blend only moves the arm and leg channels it writes.
            swayPose.set(pose);
            applyStance(swayPose, swayAmount, state);
            pose.lerp(swayPose, state.swayWeight);
        }
        float lift = state.lift;
        if (lift > 0.0f) {
            pose.rightArmY += 0.90f * lift;
            pose.leftArmY += 0.90f * lift;
            pose.rightLegPitch -= 0.40f * lift;
            pose.leftLegPitch -= 0.40f * lift;
        }
        // busyArms runs last so it sees the fully layered pose.
        PoseMath.busyArms(pose, prev, state);
    }

    private static void applyBaseLimbs(PartTransform pose, AnimationState state, long seed) {
        // The idle arm pose applies only when SkinPreset.S is 0. Right-arm channels follow
        // leftEnabled and left-arm channels follow rightEnabled.
        int style = SkinPreset.S;
        float blend = state.blend;
        boolean swing = style == 0;
        // wave runs between 0 and 1 at 1.30 cycles per clock unit, and it is 0.5 when clock is 0.
        float wave = 0.5f + 0.5f * (float) Math.sin(state.clock * 2.0f * Math.PI * 1.30);
        if (swing) {
            if (seed >= 0L && state.leftEnabled) {
                pose.rightArmPitch = PoseMath.mix(-0.05f, -0.95f, blend);
                pose.rightArmYaw = 0.00f;
                pose.rightArmRoll = PoseMath.mix(0.20f + 0.04f * wave, 0.12f, blend);
                pose.rightArmX = PoseMath.mix(0.15f, 1.00f, blend);
            }
            if (state.rightEnabled) {
                pose.leftArmPitch = PoseMath.mix(-0.05f, -0.95f, blend);
                pose.leftArmYaw = 0.00f;
                pose.leftArmRoll = -PoseMath.mix(0.20f + 0.04f * wave, 0.12f, blend);
                pose.leftArmX = PoseMath.mix(0.15f, 1.00f, blend);
            }
            pose.rightArmY += PoseMath.mix(0.08f + 0.16f * wave, 0.70f, blend);
            pose.leftArmY += PoseMath.mix(0.08f + 0.16f * wave, 0.70f, blend);
            pose.rightLegPitch -= 0.35f * blend;
            pose.leftLegPitch -= 0.35f * blend;
            pose.bodyX += 0.22f * blend;
        }

        float cycle;
        float weight;
        float phase;
        // the stance that plays the second habit
        int mask = style;
        // With a positive seed, stance 1 plays the first habit and returns before the second;
        // otherwise mask becomes 2, so stance 2 plays the second habit. With a non-positive seed,
        // mask stays at the style value.
        if (seed > 0L) {
            if (swing && state.stance == 1 && state.leftEnabled) {
                cycle = state.cycle;
                weight = PoseMath.hold(cycle, 0.18f, 0.20f);
                phase = (float) Math.sin(cycle * Math.PI * 2.0 * 5.0);
                pose.rightArmPitch = PoseMath.mix(pose.rightArmPitch, -2.55f, weight);
                pose.rightArmRoll = PoseMath.mix(pose.rightArmRoll, 0.55f + 0.32f * phase, weight);
                pose.rightArmX = PoseMath.mix(pose.rightArmX, 0.35f + 0.15f * phase, weight);
                return;
            }
            mask = 2;
        }

        if (state.stance != mask) {
            return;
        }

        cycle = state.cycle;
        weight = PoseMath.hold(cycle, 0.15f, 0.20f);
        // phase swings four times per habit cycle, and weight from PoseMath.hold sets how strongly
        // the habit overrides the pose.
        phase = (float) Math.sin(cycle * Math.PI * 2.0 * 4.0);
        if (swing && state.leftEnabled) {
            pose.rightArmPitch = PoseMath.mix(pose.rightArmPitch, -0.55f - 0.35f * phase, weight);
            pose.rightArmRoll = PoseMath.mix(pose.rightArmRoll, 0.35f, weight);
            pose.rightArmX = PoseMath.mix(pose.rightArmX, 1.70f, weight);
        }
        if (state.rightEnabled) {
            pose.leftArmPitch = PoseMath.mix(pose.leftArmPitch, -0.55f + 0.35f * phase, weight);
            pose.leftArmRoll = PoseMath.mix(pose.leftArmRoll, -0.35f, weight);
            pose.leftArmX = PoseMath.mix(pose.leftArmX, 1.70f, weight);
        }
        // The scale bump reaches 0.80 when weight is 1 and phase is at plus or minus 1.
        pose.scale += 0.80f * weight * Math.abs(phase);
    }

    @Override
    public void finish(PoseBuffer buf, AnimationState state) {
        // Worked case: phase 0 and ground() 1 with no lift or sway give toe 1 and dip 0.04. scaleY
        // then becomes 0.96, the other two scales 1.024, and posY rises by 7.1*0.04=0.284. The
        // scales multiply into whatever values are already there.
        float phase = state.phase;
        float toe = (float) Math.pow(Math.abs(Math.cos(phase)), 4.0) * state.ground();
        float dip = 0.04f * toe
                - 0.02f * (1.0f - toe) * state.ground()
                + 0.12f * state.lift
                - 0.04f * state.swayWeight * state.crouch;
        float scaleY = 1.0f - dip;
        float scaleOther = 1.0f + dip * 0.60f;
        buf.scaleY[0] *= scaleY;
        buf.scaleX[0] *= scaleOther;
        buf.scaleZ[0] *= scaleOther;
        buf.posY[0] += LIFT_GAIN * (1.0f - scaleY);
    }

    private static void applyStance(PartTransform pose, long seed, AnimationState state) {
        // Right-arm overrides need SkinPreset.S to be 0, while the left-arm block checks only
        // rightEnabled. With crouch 1, the right arm height is 1.50 and the left is 1.30.
        float crouch = state.crouch;
        int style = SkinPreset.S;
        boolean side = style == 0;
        if (side) {
            if (state.leftEnabled) {
                pose.rightArmPitch = -2.70f;
                pose.rightArmYaw = 0.00f;
                pose.rightArmRoll = 0.60f;
                pose.rightArmX = 0.20f;
            }
        }
        if (state.rightEnabled) {
            pose.leftArmPitch = -2.70f;
            pose.leftArmYaw = 0.00f;
            pose.leftArmRoll = -0.60f;
            pose.leftArmX = 0.20f;
        }
        pose.rightLegPitch = -0.35f * crouch;
        pose.leftLegPitch = -0.35f * crouch;
        pose.rightArmY = 0.20f + 1.30f * crouch;
        pose.leftArmY = 0.20f + 1.10f * crouch;
        pose.rightLegRoll = 0.08f;
        pose.leftLegRoll = -0.08f;
    }
}
