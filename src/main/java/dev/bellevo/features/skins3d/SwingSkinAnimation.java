/*
 * Builds a skin pose in move by layering several steps. applyLift sets a breathing idle arm pose
 * and plays habits. The gait from PoseMath.stride is offset by arm reactions tied to the step
 * phase and blended in by strideWeight. applyHandPose supplies a one-arm-raised pose chosen by the
 * sign of state.speed, blended in by swayWeight. Lift and PoseMath.busyArms come last. stepPose
 * and swayPose are scratch poses reused on each call.
 */
package dev.bellevo.features.skins3d;

/** Skin motion with a breathing idle pose, two habits and arm raises that follow the walking direction. */
public final class SwingSkinAnimation implements SkinMotion {
    private static final int SEED = (int) (0x2B6E9BDF928E7E57L ^ 0x1854928E7E55L);
    private static final int SLOT_ONE = PoseBuffer.MODE_ONE;

    private static final PoseMath.PoseFrame slowGait = new PoseMath.PoseFrame(
            0.65f,
            0.90f,
            0.10f,
            0.30f,
            0.15f,
            0.55f,
            0.10f,
            0.12f,
            0.45f,
            0.40f,
            0.05f,
            0.08f,
            0.55f,
            1.00f,
            0.03f,
            0.20f,
            0.02f
    );
    private static final PoseMath.PoseFrame fastGait = new PoseMath.PoseFrame(
            1.00f,
            1.50f,
            0.20f,
            0.55f,
            0.30f,
            1.20f,
            0.15f,
            0.32f,
            1.30f,
            0.35f,
            0.22f,
            0.17f,
            1.20f,
            1.30f,
            0.03f,
            0.15f,
            0.03f
    );
    private static final PoseMath.PoseFrame idleGait = new PoseMath.PoseFrame(
            0.50f,
            1.10f,
            1.00f,
            0.20f,
            0.20f,
            0.25f,
            0.40f,
            0.20f,
            0.80f,
            0.10f,
            0.30f,
            0.05f,
            0.40f,
            1.00f,
            0.02f,
            0.10f,
            0.00f
    );

    private final PartTransform stepPose = new PartTransform();
    private final PartTransform swayPose = new PartTransform();

    @Override
    public float cadence(float blend) {
        // Falls from 1.10 at blend 0 to 1.00 at blend 1; blend 0.5 gives 1.05.
        return PoseMath.mix(1.10f, 1.00f, blend);
    }

    @Override
    public int habits() {
        return 2;
    }

    @Override
    public float habitSeconds(int slot) {
        // Slot one lasts 3.20 seconds; every other slot lasts 1.60.
        return slot == SLOT_ONE ? 3.20f : 1.60f;
    }

    @Override
    public void move(PartTransform pose, PartTransform prev, AnimationState state) {
        long seed = 96194965299618L;
        long amount = seed ^ 0x3BC4B22812F1L;
        // amount is cut into three fields for applyLift: its top 8 bits, the next 32 bits, and its
        // low 24 bits.
        int variant = (int) (amount >>> 56);
        int idx = (int) (amount << 8 >>> 32);
        int cycle = (int) (amount << 40 >>> 40);
        long swayAmount = seed ^ 0x3E0600E452CDL;
        applyLift((byte) variant, idx, pose, cycle, state);
        if (state.strideWeight > 0.0f) {
            stepPose.set(prev);
            PoseMath.stride(stepPose, state, PoseMath.PoseFrame.mix(slowGait, idleGait, state.blend), fastGait);
            // The reactions follow the sign of cos(phase) and fade as blend grows. Reach 1, blend
            // 0 and phase 0 give torso 0.38 and twist 0.25 while lean and lift stay 0, so only the
            // right arm's yaw and the left arm's roll move. They are added before the strideWeight
            // blend, so they scale with it.
            float phase = (float) Math.cos(state.phase);
            float reactionWeight = state.reach * (1.0f - state.blend);
            float torso = 0.38f * reactionWeight * Math.max(0.0f, phase);
            float lean = 0.38f * reactionWeight * Math.max(0.0f, -phase);
            float lift = 0.25f * reactionWeight * Math.max(0.0f, -phase);
            float twist = 0.25f * reactionWeight * Math.max(0.0f, phase);
            if (state.leftEnabled) {
                stepPose.rightArmYaw -= torso;
                stepPose.rightArmRoll += lift;
            }
            if (state.rightEnabled) {
                stepPose.leftArmYaw += lean;
                stepPose.leftArmRoll -= twist;
            }
            pose.lerp(stepPose, state.strideWeight);
        }
        if (state.swayWeight > 0.0f) {
            // Copying pose first keeps whatever channels applyHandPose leaves alone.
            swayPose.set(pose);
            applyHandPose(swayAmount, swayPose, state);
            pose.lerp(swayPose, state.swayWeight);
        }
        // For example, lift 0.5 adds 0.5 to each arm height, takes 0.225 from each leg pitch, adds
        // 0.125 to bodyX and takes 0.10 from bodyPitch.
        float lift = state.lift;
        if (lift > 0.0f) {
            pose.rightArmY += 1.00f * lift;
            pose.leftArmY += 1.00f * lift;
            pose.rightLegPitch -= 0.45f * lift;
            pose.leftLegPitch -= 0.45f * lift;
            pose.bodyX += 0.25f * lift;
            pose.bodyPitch -= 0.20f * lift;
        }
        PoseMath.busyArms(pose, prev, state);
    }

    private static void applyLift(byte seed, int idx, PartTransform pose, int flag, AnimationState state) {
        long mask = ((long) seed << 56 | (long) idx << 32 >>> 8 | (long) flag << 40 >>> 40);
        int style = SkinPreset.S;
        float blend = state.blend;
        boolean side = style == 0;
        // amount drives both the arm-roll wobble and the scale change below.
        float amount = PoseMath.breath(state, 2.80f);
        if (side && state.leftEnabled) {
            pose.rightArmPitch = PoseMath.mix(-0.06f, -0.75f, blend);
            pose.rightArmYaw = 0.00f;
            pose.rightArmRoll = PoseMath.mix(0.10f + 0.02f * amount, 0.25f, blend);
            pose.rightArmX = PoseMath.mix(0.20f, 0.60f, blend);
        }
        // This block needs style 0 as well as a non-negative flag. The arm heights, leg pitches,
        // leg rolls and body offsets inside it scale with blend regardless of the enable flags.
        if (flag >= 0 && side) {
            if (state.rightEnabled) {
                pose.leftArmPitch = PoseMath.mix(-0.06f, -0.75f, blend);
                pose.leftArmYaw = 0.00f;
                pose.leftArmRoll = -PoseMath.mix(0.10f + 0.02f * amount, 0.25f, blend);
                pose.leftArmX = PoseMath.mix(0.20f, 0.60f, blend);
            }
            pose.rightArmY += PoseMath.mix(0.06f, 1.90f, blend);
            pose.leftArmY += PoseMath.mix(0.06f, 1.90f, blend);
            pose.rightLegPitch -= 0.95f * blend;
            pose.leftLegPitch -= 0.95f * blend;
            pose.rightLegRoll += 0.12f * blend;
            pose.leftLegRoll -= 0.12f * blend;
            pose.bodyX += 0.35f * blend;
            pose.bodyPitch -= 0.35f * blend;
            pose.scale += 0.15f * amount;
        }
        // With a positive flag and style 0, stance 1 turns the body by one sine period per habit
        // cycle, weighted by PoseMath.hold, and then returns.
        if (flag > 0) {
            if (side && state.stance == 1) {
                float cycle = state.cycle;
                float phase = (float) Math.sin(cycle * Math.PI * 2.0) * PoseMath.hold(cycle, 0.12f, 0.12f);
                pose.bodyYaw += 0.60f * phase;
                return;
            }
        }
        // For style 0 with a non-negative idx, only stance 2 reaches the raised-arm habit below.
        if (idx >= 0 && side && state.stance != 2) {
            return;
        }
        if (side && !state.leftEnabled) {
            return;
        }
        float cycle = state.cycle;
        // weight pulls the right arm towards pitch -2.95 and roll 0.15.
        float weight = PoseMath.hold(cycle, 0.22f, 0.35f);
        pose.rightArmPitch = PoseMath.mix(pose.rightArmPitch, -2.95f, weight);
        pose.rightArmRoll = PoseMath.mix(pose.rightArmRoll, 0.15f, weight);
        float value = pose.rightArmX;
        if (flag > 0) {
            if (side) {
                pose.rightArmX = PoseMath.mix(value, 0.15f, weight);
                if (state.rightEnabled) {
                    pose.leftArmRoll = PoseMath.mix(pose.leftArmRoll, -0.35f, weight);
                }
                // The scale bump is zero up to cycle 0.15 and peaks at 1.20 at cycle 0.35, since
                // (0.35-0.15)/0.40 is 0.5. It is back to zero from cycle 0.55 on.
                pose.scale += 1.20f * (float) Math.sin(Math.PI * PoseMath.clamp01((cycle - 0.15f) / 0.40f));
                value = pose.bodyPitch;
            }
            value -= 0.15f * weight;
        }
        pose.bodyPitch = value;
    }

    private static void applyHandPose(long seed, PartTransform pose, AnimationState state) {
        int style = SkinPreset.S;
        float crouch = state.crouch;
        boolean side = style == 0;
        float open = 1.0f - crouch;
        float speed = state.speed;
        // dir is the sign of speed; for style 0 it collapses to 1 or 0, so a negative speed counts
        // as zero. Example: style 0 with speed -1 gives dir 0 and the else branch, while another
        // style with speed -1 gives dir -1 and the backward branch.
        int dir = speed > 0.0f ? 1 : speed == 0.0f ? 0 : -1;
        if (side) {
            dir = dir > 0 ? 1 : 0;
        }
        // open is 1 - crouch, so crouch 0 gives legX -1.50 and legY 0.90, and crouch 1 gives -3.00
        // and 0.12.
        float legX = PoseMath.mix(-3.00f, -1.50f, open);
        float legY = PoseMath.mix(0.12f, 0.90f, open);
        float armX = PoseMath.mix(0.12f, 0.40f, open);
        float reactY = PoseMath.mix(0.35f, -0.60f, open);
        float reactX = PoseMath.mix(0.35f, 0.90f, open);

        boolean backward = dir != 0;
        if (side) {
            if (backward) {
                if (state.leftEnabled) {
                    pose.rightArmPitch = legX;
                    pose.rightArmYaw = 0.00f;
                    pose.rightArmRoll = legY;
                    pose.rightArmX = armX;
                }
                if (state.rightEnabled) {
                    pose.leftArmPitch = reactY;
                    pose.leftArmYaw = 0.00f;
                    pose.leftArmRoll = -reactX;
                    pose.leftArmX = 0.30f;
                }
            } else {
                if (state.rightEnabled) {
                    pose.leftArmPitch = legX;
                    pose.leftArmYaw = 0.00f;
                    pose.leftArmRoll = -legY;
                    pose.leftArmX = armX;
                }
                if (state.leftEnabled) {
                    pose.rightArmPitch = reactY;
                    pose.rightArmYaw = 0.00f;
                    pose.rightArmRoll = reactX;
                    pose.rightArmX = 0.30f;
                }
            }
        } else {
            // For styles other than 0 the enable flags are not checked, and the right arm is set
            // on every call.
            if (backward) {
                pose.leftArmPitch = reactY;
                pose.leftArmYaw = 0.00f;
                pose.leftArmRoll = -reactX;
                pose.leftArmX = 0.30f;
            }
            pose.rightArmPitch = reactY;
            pose.rightArmYaw = 0.00f;
            pose.rightArmRoll = reactX;
            pose.rightArmX = 0.30f;
        }
        float pitch = PoseMath.mix(-1.10f, -0.20f, open);
        float spreadX = PoseMath.mix(1.45f, 0.35f, open);
        float lateralX = PoseMath.mix(0.25f, 0.05f, open);
        float lateralY = PoseMath.mix(0.25f, 0.30f, open);
        // When backward is true the right side gets pitch and spreadX and the left side gets the
        // lateral values; otherwise the sides swap.
        pose.rightLegPitch = backward ? pitch : lateralX;
        pose.rightArmY = backward ? spreadX : lateralY;
        pose.leftLegPitch = backward ? lateralX : pitch;
        pose.leftArmY = backward ? lateralY : spreadX;
        // bodyX is set outright, while bodyPitch is reduced from its current value.
        pose.bodyX = 0.05f * crouch;
        pose.bodyPitch -= 0.10f * crouch;
    }
}
