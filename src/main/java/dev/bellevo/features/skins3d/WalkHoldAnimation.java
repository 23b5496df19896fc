package dev.bellevo.features.skins3d;

import org.joml.Vector3f;

/**
 * Idle, walking, seated, crouched and airborne poses with three idle habits. While
 * seated with a free right hand, the right arm reaches forward in {@link #finish}.
 */
public final class WalkHoldAnimation implements SkinMotion {

    // Stride parameters for walking and running.
    private static final AnimMath.PoseParams walkParams = new AnimMath.PoseParams(
        0.75F, 0.85F, 0.08F, 0.30F, 0.10F, 0.45F, 0.05F, 0.08F, 0.30F, 0.25F, 0.06F,
        0.08F, 0.50F, 1.00F, 0.02F, 0.20F, 0.02F
    );
    private static final AnimMath.PoseParams runParams = new AnimMath.PoseParams(
        1.05F, 1.55F, 0.18F, 0.40F, 0.30F, 1.00F, 0.15F, 0.10F, 1.35F, 0.25F, 0.32F,
        0.16F, 1.00F, 1.30F, 0.02F, 0.10F, 0.02F
    );
    // Leg, bounce, roll and hip dials for the seated pose (see applyWalkLegs).
    private static final AnimMath.PoseParams legParams = new AnimMath.PoseParams(
        0.35F, 0.50F, 0.0F, 0.30F, 0.30F, 0.30F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.04F,
        0.35F, 1.00F, 0.04F, 0.25F, 0.0F
    );

    private final BodyPose walkPose = new BodyPose();
    private final BodyPose legPose = new BodyPose();
    private final BodyPose armPose = new BodyPose();

    @Override
    public int habits() {
        return 3;
    }

    @Override
    public float habitSeconds(int mode) {
        return mode == 1 ? 2.6F : mode == 2 ? 2.4F : 3.0F;
    }

    @Override
    public float cadence(float speedFactor) {
        return AnimMath.mix(1.0F, 1.0F, speedFactor);
    }

    @Override
    public void move(BodyPose target, BodyPose pose, AnimationContext ctx) {
        applyIdlePose(target, ctx);

        // Walking swings the limbs with the current mix of walk and run strides.
        if (ctx.walk > 0.0F) {
            walkPose.set(pose);
            AnimMath.stride(walkPose, ctx, walkParams, runParams);
            target.lerp(walkPose, ctx.walk * (1.0F - ctx.seated));
        }

        // Seated legs, faded out while airborne.
        if (ctx.seated > 0.0F) {
            legPose.set(pose);
            applyWalkLegs(legPose, ctx);
            target.lerp(legPose, ctx.seated * (1.0F - ctx.airborne));
        }

        if (ctx.airborne > 0.0F) {
            armPose.set(target);
            applyArmPose(armPose, ctx);
            target.lerp(armPose, ctx.airborne);
        }

        float sit = ctx.crouch;
        if (sit > 0.0F) {
            // Crouching bends the knees and waist and lowers the free arms.
            target.rightKnee += 1.4F * sit; // ~80 deg bend
            target.leftKnee += 1.2F * sit;
            target.rightLegPitch -= 0.7F * sit;
            target.leftLegPitch -= 0.45F * sit;
            target.rightLegRoll += 0.2F * sit;
            target.leftLegRoll -= 0.2F * sit;
            target.waistBend += 0.45F * sit;
            target.chestPitch -= 0.4F * sit;
            if (ctx.rightArmFree) {
                target.rightArmPitch = AnimMath.mix(target.rightArmPitch, -0.85F, sit);
                target.rightElbow = AnimMath.mix(target.rightElbow, 0.15F, sit);
            }
            if (ctx.leftArmFree) {
                target.leftArmPitch = AnimMath.mix(target.leftArmPitch, 0.5F, sit);
                target.leftArmRoll = AnimMath.mix(target.leftArmRoll, -0.7F, sit);
                target.leftElbow = AnimMath.mix(target.leftElbow, 0.6F, sit);
            }
        }

        FigureLayer.pose(target, ctx);
        AnimMath.busyArms(target, pose, ctx);
    }

    private static void applyIdlePose(BodyPose target, AnimationContext ctx) {
        float breath = AnimMath.breath(ctx, 3.0F);
        float headTurn = (float) Math.sin(ctx.time * 0.9F);

        if (ctx.rightArmFree) {
            target.rightArmPitch = -0.05F;
            target.rightArmYaw = 0.0F;
            target.rightArmRoll = 0.08F + 0.02F * breath;
            target.rightElbow = 0.18F;
        }
        if (ctx.leftArmFree) {
            target.leftArmPitch = -0.05F;
            target.leftArmYaw = 0.0F;
            target.leftArmRoll = -0.08F - 0.02F * breath;
            target.leftElbow = 0.18F;
        }
        target.hipYaw += 0.45F * headTurn;
        target.rightKnee += 0.12F * Math.max(0.0F, -headTurn);
        target.leftKnee += 0.12F * Math.max(0.0F, headTurn);
        target.chestPitch += 0.02F * breath;

        float habitClock = ctx.habitProgress;
        if (ctx.habit == 1) {
            // The right arm lifts, then lowers partway later in the habit.
            if (ctx.rightArmFree) {
                float ease = AnimMath.hold(habitClock, 0.18F, 0.22F);
                float settle = AnimMath.hold((habitClock - 0.55F) / 0.18F, 0.30F, 0.50F);
                target.rightArmPitch = AnimMath.mix(target.rightArmPitch, -1.15F - 0.45F * settle, ease);
                target.rightArmYaw = AnimMath.mix(target.rightArmYaw, -0.55F + 0.30F * settle, ease);
                target.rightArmRoll = AnimMath.mix(target.rightArmRoll, 0.05F, ease);
                target.rightElbow = AnimMath.mix(target.rightElbow, 1.55F - 1.00F * settle, ease);
                target.chestPitch += 0.32F * ease * (1.0F - settle);
                target.headYaw -= 0.30F * ease * (1.0F - settle);
            }
        } else if (ctx.habit == 2) {
            float ease = AnimMath.hold(habitClock, 0.15F, 0.15F);
            float nod = (float) Math.sin(habitClock * Math.PI * 2.0D * 1.5D);
            target.headPitch += 0.32F * nod * ease;
            target.chestPitch += 0.12F * ease * (float) Math.cos(habitClock * Math.PI * 2.0D * 1.5D);
        } else if (ctx.habit == 3) {
            target.headYaw += 0.65F * (float) Math.sin(habitClock * Math.PI * 2.0D) * AnimMath.hold(habitClock, 0.12F, 0.12F);
        }
    }

    private static void applyWalkLegs(BodyPose target, AnimationContext ctx) {
        float amp = ctx.walk;
        float swing = ctx.stridePhase;
        float front = (float) Math.cos(swing);
        float strikeRight = Math.max(0.0F, (float) Math.sin(swing + 0.3F));
        float strikeLeft = Math.max(0.0F, -(float) Math.sin(swing + 0.3F));

        // Seated: the waist bends and the legs swing from the seat by the leg dials.
        target.waistBend = 0.78F;
        target.hipShift = 0.14F;
        target.chestPitch = target.chestPitch - 0.78F - 0.18F;
        target.headYaw -= 0.14F;
        target.rightLegPitch = -1.30F + legParams.legSwing() * front * amp - legParams.lift() * strikeRight * amp;
        target.leftLegPitch = -1.00F - legParams.legSwing() * front * amp - legParams.lift() * strikeLeft * amp;
        target.rightLegRoll = 0.70F;
        target.leftLegRoll = -0.70F;
        target.rightLegYaw = 0.30F;
        target.leftLegYaw = -0.30F;
        target.rightKnee = 2.25F + legParams.knee() * strikeRight * amp;
        target.leftKnee = 2.00F + legParams.knee() * strikeLeft * amp;

        if (ctx.rightArmFree) {
            target.rightArmPitch = -1.10F;
            target.rightArmYaw = 0.15F;
            target.rightArmRoll = -0.05F;
            target.rightElbow = 0.20F;
        }
        if (ctx.leftArmFree) {
            target.leftArmPitch = 0.75F - 0.25F * front * amp;
            target.leftArmYaw = -0.20F;
            target.leftArmRoll = -1.05F;
            target.leftElbow = 0.95F;
        }

        target.bounce = legParams.bounce() * Math.abs((float) Math.sin(swing)) * amp;
        target.bodyRoll = legParams.roll() * (float) Math.sin(swing) * amp;
        target.hipYaw = legParams.hips() * (float) Math.sin(swing) * amp;
    }

    // Reach target, range and axis for the right arm while seated; reused every frame.
    private static final float reachRange = 9.4F;
    private static final Vector3f reachOffset = new Vector3f();
    private static final Vector3f reachAxis = new Vector3f(-1.00F, 0.20F, 0.15F);

    @Override
    public void finish(ModelState state, AnimationContext ctx) {
        float steer = ctx.seated * (1.0F - ctx.airborne)
            * (ctx.rightArmFree && ctx.rightHandUse == 0 ? 1.0F : 0.0F);
        if (steer <= 0.0F) {
            return;
        }
        // The target moves with the stride.
        float load = (float) Math.sin(ctx.stridePhase) * ctx.walk;
        reachOffset.set(-1.6F, 24.0F - state.pivots[6] - 0.35F, -5.2F - 1.6F * load);
        EntityTrail.reach(state, 2, reachOffset, reachRange, reachAxis, steer);
    }

    private static void applyArmPose(BodyPose target, AnimationContext ctx) {
        float standing = 1.0F - ctx.tuck;
        boolean forward = ctx.verticalSpeed > 0.0F;

        if (ctx.rightArmFree) {
            target.rightArmPitch = AnimMath.mix(-1.45F, -0.90F, standing);
            target.rightArmYaw = 0.0F;
            target.rightArmRoll = AnimMath.mix(1.05F, 1.25F, standing);
            target.rightElbow = 0.30F;
        }
        if (ctx.leftArmFree) {
            target.leftArmPitch = AnimMath.mix(-1.45F, -0.90F, standing);
            target.leftArmYaw = 0.0F;
            target.leftArmRoll = -AnimMath.mix(1.05F, 1.25F, standing);
            target.leftElbow = 0.30F;
        }

        float legRest = AnimMath.mix(-1.20F, -0.50F, standing);
        float legLift = AnimMath.mix(1.60F, 0.90F, standing);
        float raisedLift = AnimMath.mix(0.45F, 0.15F, standing);
        float raisedBack = AnimMath.mix(0.45F, 0.60F, standing);

        // Rising swaps which leg leads.
        target.rightLegPitch = forward ? legRest : raisedLift;
        target.rightKnee = forward ? legLift : raisedBack;
        target.leftLegPitch = forward ? raisedLift : legRest;
        target.leftKnee = forward ? raisedBack : legLift;

        target.waistBend = 0.12F;
        target.chestPitch -= 0.12F;
    }
}
