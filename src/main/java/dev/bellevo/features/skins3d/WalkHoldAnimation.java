/*
 * Builds one frame of a skin model's pose. move layers an idle pose with optional habits and a
 * walk/run stride that fades as ctx.blend rises. It adds seated legs that fade with
 * ctx.swayWeight, an airborne arm pose, crouch offsets, then ArmPoseSolver and PoseMath.busyArms.
 * finish runs on the PoseBuffer afterwards and, while seated with the right-hand flag set, pulls
 * the right arm toward a reach target through IkSolver. Three scratch transforms belong to each
 * instance, but the reach vectors are static and shared by every instance.
 */
package dev.bellevo.features.skins3d;

import org.joml.Vector3f;

/**
 * Idle, walking, seated, crouched and airborne poses with three idle habits. While
 * seated with a free right hand, the right arm reaches forward in {@link #finish}.
 */
public final class WalkHoldAnimation implements SkinMotion {

    // Stride parameters for walking and running.
    private static final PoseMath.PoseFrame walkParams = new PoseMath.PoseFrame(
        0.75F, 0.85F, 0.08F, 0.30F, 0.10F, 0.45F, 0.05F, 0.08F, 0.30F, 0.25F, 0.06F,
        0.08F, 0.50F, 1.00F, 0.02F, 0.20F, 0.02F
    );
    /**
     * Passed to PoseMath.stride as the second stride set beside walkParams.
     */
    private static final PoseMath.PoseFrame runParams = new PoseMath.PoseFrame(
        1.05F, 1.55F, 0.18F, 0.40F, 0.30F, 1.00F, 0.15F, 0.10F, 1.35F, 0.25F, 0.32F,
        0.16F, 1.00F, 1.30F, 0.02F, 0.10F, 0.02F
    );
    // Leg, bounce, roll and hip dials for the seated pose (see applyWalkLegs).
    private static final PoseMath.PoseFrame legParams = new PoseMath.PoseFrame(
        0.35F, 0.50F, 0.0F, 0.30F, 0.30F, 0.30F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.04F,
        0.35F, 1.00F, 0.04F, 0.25F, 0.0F
    );

    /**
     * Scratch poses overwritten on every move call.
     */
    private final PartTransform walkPose = new PartTransform();
    private final PartTransform legPose = new PartTransform();
    private final PartTransform armPose = new PartTransform();

    @Override
    public int habits() {
        return 3;
    }

    @Override
    public float habitSeconds(int mode) {
        // Mode 1 gives 2.6 s and mode 2 gives 2.4 s; any other value gives 3.0 s.
        return mode == 1 ? 2.6F : mode == 2 ? 2.4F : 3.0F;
    }

    @Override
    public float cadence(float speedFactor) {
        return PoseMath.mix(1.0F, 1.0F, speedFactor);
    }

    @Override
    public void move(PartTransform target, PartTransform pose, AnimationState ctx) {
        applyIdlePose(target, ctx);

        // Walking swings the limbs with the current mix of walk and run strides.
        if (ctx.strideWeight > 0.0F) {
            walkPose.set(pose);
            PoseMath.stride(walkPose, ctx, walkParams, runParams);
            // For example, strideWeight 0.8 and blend 0.25 give a weight of 0.6; fully seated, the
            // stride drops out.
            target.lerp(walkPose, ctx.strideWeight * (1.0F - ctx.blend));
        }

        // Seated legs, faded out while airborne.
        if (ctx.blend > 0.0F) {
            legPose.set(pose);
            applyWalkLegs(legPose, ctx);
            // Airborne, with swayWeight 1, the seated legs are not applied at all.
            target.lerp(legPose, ctx.blend * (1.0F - ctx.swayWeight));
        }

        if (ctx.swayWeight > 0.0F) {
            // Copied from target so the arm pose overrides only the fields it writes.
            armPose.set(target);
            applyArmPose(armPose, ctx);
            target.lerp(armPose, ctx.swayWeight);
        }

        float sit = ctx.crouch;
        // Applied after all blends, so these offsets are not scaled by any layer weight.
        if (sit > 0.0F) {
            // Crouching bends the knees and waist and lowers the free arms.
            target.rightArmY += 1.4F * sit; // ~80 deg bend
            target.leftArmY += 1.2F * sit;
            target.rightLegPitch -= 0.7F * sit;
            target.leftLegPitch -= 0.45F * sit;
            target.rightLegRoll += 0.2F * sit;
            target.leftLegRoll -= 0.2F * sit;
            target.bodyX += 0.45F * sit;
            target.bodyPitch -= 0.4F * sit;
            if (ctx.leftEnabled) {
                // Each free arm is pulled toward its crouch target by sit; at sit 1 the target
                // replaces the current value.
                target.rightArmPitch = PoseMath.mix(target.rightArmPitch, -0.85F, sit);
                target.rightArmX = PoseMath.mix(target.rightArmX, 0.15F, sit);
            }
            if (ctx.rightEnabled) {
                target.leftArmPitch = PoseMath.mix(target.leftArmPitch, 0.5F, sit);
                target.leftArmRoll = PoseMath.mix(target.leftArmRoll, -0.7F, sit);
                target.leftArmX = PoseMath.mix(target.leftArmX, 0.6F, sit);
            }
        }

        // ArmPoseSolver runs before busyArms, so busyArms sees the solved arms.
        ArmPoseSolver.pose(target, ctx);
        PoseMath.busyArms(target, pose, ctx);
    }

    private static void applyIdlePose(PartTransform target, AnimationState ctx) {
        float breath = PoseMath.breath(ctx, 3.0F);
        // Drives the body shift. Its negative half lifts the right arm Y and its positive half the
        // left, so the two never rise together.
        float headTurn = (float) Math.sin(ctx.clock * 0.9F);

        if (ctx.leftEnabled) {
            target.rightArmPitch = -0.05F;
            target.rightArmYaw = 0.0F;
            target.rightArmRoll = 0.08F + 0.02F * breath;
            target.rightArmX = 0.18F;
        }
        if (ctx.rightEnabled) {
            target.leftArmPitch = -0.05F;
            target.leftArmYaw = 0.0F;
            target.leftArmRoll = -0.08F - 0.02F * breath;
            target.leftArmX = 0.18F;
        }
        target.bodyZ += 0.45F * headTurn;
        target.rightArmY += 0.12F * Math.max(0.0F, -headTurn);
        target.leftArmY += 0.12F * Math.max(0.0F, headTurn);
        target.bodyPitch += 0.02F * breath;

        float habitClock = ctx.cycle;
        if (ctx.stance == 1) {
            // The right arm lifts, then lowers partway later in the habit.
            if (ctx.leftEnabled) {
                float ease = PoseMath.hold(habitClock, 0.18F, 0.22F);
                // Rescaled so the settle phase starts at cycle 0.55: cycle 0.55 maps to 0 and 0.73
                // maps to 1.
                float settle = PoseMath.hold((habitClock - 0.55F) / 0.18F, 0.30F, 0.50F);
                target.rightArmPitch = PoseMath.mix(target.rightArmPitch, -1.15F - 0.45F * settle, ease);
                target.rightArmYaw = PoseMath.mix(target.rightArmYaw, -0.55F + 0.30F * settle, ease);
                target.rightArmRoll = PoseMath.mix(target.rightArmRoll, 0.05F, ease);
                target.rightArmX = PoseMath.mix(target.rightArmX, 1.55F - 1.00F * settle, ease);
                // The lean and head turn fade as settle rises, leaving the arm partly lowered.
                target.bodyPitch += 0.32F * ease * (1.0F - settle);
                target.headYaw -= 0.30F * ease * (1.0F - settle);
            }
        } else if (ctx.stance == 2) {
            float ease = PoseMath.hold(habitClock, 0.15F, 0.15F);
            float nod = (float) Math.sin(habitClock * Math.PI * 2.0D * 1.5D);
            target.headPitch += 0.32F * nod * ease;
            // The body term uses cosine at the same 1.5 periods, a quarter period off the head
            // nod.
            target.bodyPitch += 0.12F * ease * (float) Math.cos(habitClock * Math.PI * 2.0D * 1.5D);
        } else if (ctx.stance == 3) {
            // One full head-shake period per unit of cycle.
            target.headYaw += 0.65F * (float) Math.sin(habitClock * Math.PI * 2.0D) * PoseMath.hold(habitClock, 0.12F, 0.12F);
        }
    }

    private static void applyWalkLegs(PartTransform target, AnimationState ctx) {
        // strideWeight scales every swing term, so at 0 the legs rest at their fixed seated
        // values.
        float amp = ctx.strideWeight;
        float swing = ctx.phase;
        float front = (float) Math.cos(swing);
        // Both come from the same sine shifted by 0.3 and clipped at zero, so at most one is
        // nonzero at any time.
        float strikeRight = Math.max(0.0F, (float) Math.sin(swing + 0.3F));
        float strikeLeft = Math.max(0.0F, -(float) Math.sin(swing + 0.3F));

        // Seated: the waist bends and the legs swing from the seat by the leg dials.
        target.bodyX = 0.78F;
        target.bodyOffsetY = 0.14F;
        // Lowers the current pitch by 0.96 rather than setting it.
        target.bodyPitch = target.bodyPitch - 0.78F - 0.18F;
        target.headYaw -= 0.14F;
        // At amp 0 the right leg pitch is -1.30 and the left -1.00; swing moves them in opposite
        // directions by front.
        target.rightLegPitch = -1.30F + legParams.legSwing() * front * amp - legParams.lift() * strikeRight * amp;
        target.leftLegPitch = -1.00F - legParams.legSwing() * front * amp - legParams.lift() * strikeLeft * amp;
        target.rightLegRoll = 0.70F;
        target.leftLegRoll = -0.70F;
        target.rightLegYaw = 0.30F;
        target.leftLegYaw = -0.30F;
        target.rightArmY = 2.25F + legParams.knee() * strikeRight * amp;
        target.leftArmY = 2.00F + legParams.knee() * strikeLeft * amp;

        if (ctx.leftEnabled) {
            target.rightArmPitch = -1.10F;
            target.rightArmYaw = 0.15F;
            target.rightArmRoll = -0.05F;
            target.rightArmX = 0.20F;
        }
        if (ctx.rightEnabled) {
            target.leftArmPitch = 0.75F - 0.25F * front * amp;
            target.leftArmYaw = -0.20F;
            target.leftArmRoll = -1.05F;
            target.leftArmX = 0.95F;
        }

        // Scale is overwritten with the bounce term, which uses the absolute sine and so peaks
        // twice per stride.
        target.scale = legParams.bounce() * Math.abs((float) Math.sin(swing)) * amp;
        target.bodyRoll = legParams.roll() * (float) Math.sin(swing) * amp;
        target.bodyZ = legParams.hips() * (float) Math.sin(swing) * amp;
    }

    // Reach target, range and axis for the right arm while seated; reused every frame.
    private static final float reachRange = 9.4F;
    private static final Vector3f reachOffset = new Vector3f();
    private static final Vector3f reachAxis = new Vector3f(-1.00F, 0.20F, 0.15F);

    @Override
    public void finish(PoseBuffer state, AnimationState ctx) {
        // Nonzero only when blend > 0, swayWeight < 1, leftEnabled is set and variant is 0. For
        // example, blend 1 and swayWeight 0.25 give 0.75.
        float steer = ctx.blend * (1.0F - ctx.swayWeight)
            * (ctx.leftEnabled && ctx.variant == 0 ? 1.0F : 0.0F);
        if (steer <= 0.0F) {
            return;
        }
        // The target moves with the stride.
        float load = (float) Math.sin(ctx.phase) * ctx.strideWeight;
        // The height term follows state.posY[6], and z swings between -6.8 and -3.6 when
        // strideWeight is 1.
        reachOffset.set(-1.6F, 24.0F - state.posY[6] - 0.35F, -5.2F - 1.6F * load);
        IkSolver.reach(state, 2, reachOffset, reachRange, reachAxis, steer);
    }

    private static void applyArmPose(PartTransform target, AnimationState ctx) {
        float standing = 1.0F - ctx.crouch;
        // Zero or negative speed counts as not forward and swaps which leg is raised.
        boolean forward = ctx.speed > 0.0F;

        if (ctx.leftEnabled) {
            // At crouch 0 this gives -0.90, and at crouch 1 it gives -1.45.
            target.rightArmPitch = PoseMath.mix(-1.45F, -0.90F, standing);
            target.rightArmYaw = 0.0F;
            target.rightArmRoll = PoseMath.mix(1.05F, 1.25F, standing);
            target.rightArmX = 0.30F;
        }
        if (ctx.rightEnabled) {
            target.leftArmPitch = PoseMath.mix(-1.45F, -0.90F, standing);
            target.leftArmYaw = 0.0F;
            target.leftArmRoll = -PoseMath.mix(1.05F, 1.25F, standing);
            target.leftArmX = 0.30F;
        }

        float legRest = PoseMath.mix(-1.20F, -0.50F, standing);
        float legLift = PoseMath.mix(1.60F, 0.90F, standing);
        float raisedLift = PoseMath.mix(0.45F, 0.15F, standing);
        float raisedBack = PoseMath.mix(0.45F, 0.60F, standing);

        // Rising swaps which leg leads.
        target.rightLegPitch = forward ? legRest : raisedLift;
        target.rightArmY = forward ? legLift : raisedBack;
        target.leftLegPitch = forward ? raisedLift : legRest;
        target.leftArmY = forward ? raisedBack : legLift;

        // bodyX is set outright, while bodyPitch is lowered relative to its current value.
        target.bodyX = 0.12F;
        target.bodyPitch -= 0.12F;
    }
}
