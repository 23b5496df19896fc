/*
 * Builds one frame of a skin model's pose from an AnimationState. move writes a rest pose that
 * breathes and eases toward a seated pose by ctx.blend, and may add one idle habit chosen by
 * ctx.stance. It then blends in a stride and an airborne tuck by their weights, adds crouch
 * offsets and passes the result to PoseMath.busyArms. Two scratch transforms on the instance are
 * overwritten on every call. ALT_MODE and EXTRA_MODE are filled once, at class load.
 */
package dev.bellevo.features.skins3d;

import java.io.UnsupportedEncodingException;

/**
 * A calm resting pose with a slow chest breath, seated, crouched and tucked airborne
 * poses, and three idle habits.
 */
public final class CalmBreathAnimation implements SkinMotion {

    // Stride parameters: fromParams is blended toward toParams as the figure sits;
    // swingParams is the second stride set.
    private static final PoseMath.PoseFrame fromParams = new PoseMath.PoseFrame(
        0.55F, 0.75F, 0.06F, 0.30F, 0.08F, 0.35F, 0.05F, 0.17F, 0.30F, 0.20F, 0.00F,
        0.06F, 0.45F, 1.00F, 0.035F, 0.70F, 0.02F
    );
    /**
     * Passed to PoseMath.stride as the second stride set, next to the blended fromParams/toParams
     * frame.
     */
    private static final PoseMath.PoseFrame swingParams = new PoseMath.PoseFrame(
        0.70F, 1.45F, 0.15F, 0.65F, 0.10F, 0.45F, 0.30F, 0.55F, 1.25F, 0.20F, 0.14F,
        0.06F, 0.90F, 1.40F, 0.030F, 0.40F, 0.03F
    );
    /**
     * Reached in full only when ctx.blend is 1.
     */
    private static final PoseMath.PoseFrame toParams = new PoseMath.PoseFrame(
        0.40F, 0.90F, 0.90F, 0.25F, 0.10F, 0.15F, 0.50F, 0.05F, 1.00F, 0.10F, 0.25F,
        0.03F, 0.30F, 1.00F, 0.020F, 0.30F, 0.00F
    );

    public static final int DEFAULT_MODE = 1;
    public static final int ALT_MODE;
    public static final int EXTRA_MODE;

    static {
        // Runs once at class load. EXTRA_MODE takes the first decoded long and ALT_MODE the
        // second, and the int casts keep only the low 32 bits.
        long[] decoded = decodeModes();
        EXTRA_MODE = (int) decoded[0];
        ALT_MODE = (int) decoded[1];
    }

    /**
     * Scratch poses reused on every move call, so each call overwrites what the last one left.
     */
    private final PartTransform stridePose = new PartTransform();
    private final PartTransform holdPose = new PartTransform();

    // Decodes the encoded mode constants, eight bytes per value.
    private static long[] decodeModes() {
        try {
            long key = 75320504920670L;
            long[] decoded = new long[2];
            int index = 0;
            String encoded = "";
            int length = "".length();
            int end = 0;
            while (true) {
                int start = end;
                end += 8;
                byte[] bytes = encoded.substring(start, end).getBytes("");
                // The eight bytes are packed most significant first. Masking with 0xff stops a
                // negative byte from sign-extending into the higher bits, and the packed value is
                // then XORed with key.
                decoded[index++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
                if (end >= length) {
                    return decoded;
                }
            }
        } catch (UnsupportedEncodingException ex) {
            // A static initializer cannot throw a checked exception, so it is wrapped and the
            // class fails to load.
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public int habits() {
        return 3;
    }

    @Override
    public float habitSeconds(int mode) {
        // Mode 1 gives 1.8 s and mode 2 gives 3.0 s; any other value, 3 included, gives 3.2 s.
        return mode == 1 ? 1.8F : mode == 2 ? 3.0F : 3.2F;
    }

    @Override
    public float cadence(float speedFactor) {
        return PoseMath.mix(1.10F, 1.30F, speedFactor);
    }

    @Override
    public void move(PartTransform target, PartTransform pose, AnimationState ctx) {
        // The rest pose goes first, so every later step lerps from or adds to it.
        applyRestPose(target, ctx);

        // Walking swings the limbs; the stride eases toward toParams as the figure sits.
        if (ctx.strideWeight > 0.0F) {
            // The stride starts from a copy of the incoming pose, not from the rest pose already
            // in target.
            stridePose.set(pose);
            PoseMath.stride(stridePose, ctx, PoseMath.PoseFrame.mix(fromParams, toParams, ctx.blend), swingParams);
            // A small leg spread and head nod, left out while aiming or seated.
            float nod = (float) Math.sin(ctx.phase);
            // Zero once reach or blend is 1. For example, reach 0 and blend 0.5 give 0.5, which
            // spreads each leg roll by 0.03.
            float body = (1.0F - ctx.reach) * (1.0F - ctx.blend);
            stridePose.rightLegRoll -= 0.06F * body;
            stridePose.leftLegRoll += 0.06F * body;
            stridePose.headPitch += 0.05F * nod * body;
            target.lerp(stridePose, ctx.strideWeight);
        }

        if (ctx.swayWeight > 0.0F) {
            // Copied from target, so fields the tuck leaves alone keep the rest and stride values.
            holdPose.set(target);
            applyTuckPose(holdPose, ctx);
            target.lerp(holdPose, ctx.swayWeight);
        }

        // Crouching bends the knees and pulls the legs in.
        float sit = ctx.crouch;
        // Added after both blends, so crouch offsets are not scaled by strideWeight or swayWeight.
        if (sit > 0.0F) {
            target.rightArmY += 0.80F * sit;
            target.leftArmY += 0.80F * sit;
            target.rightLegPitch -= 0.35F * sit;
            target.leftLegPitch -= 0.35F * sit;
            target.rightLegRoll -= 0.10F * sit;
            target.leftLegRoll += 0.10F * sit;
        }

        // Called last so it acts on the finished pose.
        PoseMath.busyArms(target, pose, ctx);
    }

    private static void applyRestPose(PartTransform target, AnimationState ctx) {
        float breath = PoseMath.breath(ctx, 3.2F);
        float among = ctx.blend;

        // Each arm's fields are written only when its flag is set; otherwise they keep the values
        // target came in with.
        if (ctx.leftEnabled) {
            target.rightArmPitch = PoseMath.mix(-0.38F, -0.85F, among);
            target.rightArmYaw = -0.32F;
            target.rightArmRoll = -0.08F;
            target.rightArmX = PoseMath.mix(0.85F, 1.10F, among);
        }
        if (ctx.rightEnabled) {
            target.leftArmPitch = PoseMath.mix(-0.38F, -0.85F, among);
            target.leftArmYaw = 0.32F;
            target.leftArmRoll = 0.08F;
            target.leftArmX = PoseMath.mix(0.85F, 1.10F, among);
        }

        // Terms scaled by (1 - among) vanish when the figure is fully seated, at blend 1.
        target.bodyZ += 0.55F * (1.0F - among);
        target.leftArmY += 0.28F * (1.0F - among);
        target.leftLegRoll -= 0.04F * (1.0F - among);
        // A head tilt that fades out as the figure sits.
        target.headPitch += 0.06F * (1.0F - among) + 0.02F * breath;
        target.bodyPitch += 0.02F * breath;

        // Seated: knees and waist bend, legs come forward.
        target.rightArmY += 1.30F * among;
        target.leftArmY += 1.30F * among;
        target.rightLegPitch -= 0.60F * among;
        target.leftLegPitch -= 0.60F * among;
        target.rightLegRoll -= 0.14F * among;
        target.leftLegRoll += 0.14F * among;
        target.bodyX += 0.25F * among;
        target.bodyPitch -= 0.25F * among;

        // Stance 0, or any value other than 1 to 3, adds no habit.
        float habitClock = ctx.cycle;
        if (ctx.stance == 1) {
            // The free arms rise overhead.
            float ease = PoseMath.hold(habitClock, 0.20F, 0.25F);
            // Two sine periods per unit of cycle.
            float sway = (float) Math.sin(habitClock * Math.PI * 2.0D * 2.0D);
            if (ctx.leftEnabled) {
                target.rightArmPitch = PoseMath.mix(target.rightArmPitch, -2.25F, ease);
                target.rightArmYaw = PoseMath.mix(target.rightArmYaw, -0.60F, ease);
                target.rightArmRoll = PoseMath.mix(target.rightArmRoll, -0.12F, ease);
                target.rightArmX = PoseMath.mix(target.rightArmX, 2.15F, ease);
            }
            if (ctx.rightEnabled) {
                target.leftArmPitch = PoseMath.mix(target.leftArmPitch, -2.25F, ease);
                target.leftArmYaw = PoseMath.mix(target.leftArmYaw, 0.60F, ease);
                target.leftArmRoll = PoseMath.mix(target.leftArmRoll, 0.12F, ease);
                target.leftArmX = PoseMath.mix(target.leftArmX, 2.15F, ease);
            }
            target.headPitch += (0.22F + 0.06F * sway) * ease;
            target.bodyPitch += 0.06F * ease;
        } else if (ctx.stance == 2) {
            // The right arm rises across the face and pats.
            if (ctx.leftEnabled && ctx.stance == 2) {
                float ease = PoseMath.hold(habitClock, 0.20F, 0.20F);
                // Three pat periods per unit of cycle, applied to pitch by sine and to roll by
                // cosine.
                float pat = (float)(habitClock * Math.PI * 2.0D * 3.0D);
                target.rightArmPitch = PoseMath.mix(target.rightArmPitch, -2.15F + 0.08F * (float)Math.sin(pat), ease);
                target.rightArmYaw = PoseMath.mix(target.rightArmYaw, 0.10F, ease);
                target.rightArmRoll = PoseMath.mix(target.rightArmRoll, 0.42F + 0.06F * (float)Math.cos(pat), ease);
                target.rightArmX = PoseMath.mix(target.rightArmX, 1.95F, ease);
                target.headPitch -= 0.15F * ease;
            }
        } else if (ctx.stance == 3) {
            float ease = PoseMath.hold(habitClock, 0.15F, 0.15F);
            // One and a half periods per unit of cycle, which sways the body side to side and
            // tilts head and roll against it.
            float shift = (float) Math.sin(habitClock * Math.PI * 2.0D * 1.5D);
            target.bodyZ += 0.60F * shift * ease;
            target.headPitch -= 0.12F * shift * ease;
            target.bodyRoll += 0.04F * shift * ease;
        }
    }

    private static void applyTuckPose(PartTransform target, AnimationState ctx) {
        // Airborne tuck: arms forward, knees drawn up with the tuck amount.
        float tuck = ctx.crouch;

        if (ctx.leftEnabled) {
            target.rightArmPitch = -1.80F;
            target.rightArmYaw = 0.0F;
            target.rightArmRoll = 0.35F;
            target.rightArmX = 0.85F;
        }
        if (ctx.rightEnabled) {
            target.leftArmPitch = -1.80F;
            target.leftArmYaw = 0.0F;
            target.leftArmRoll = -0.35F;
            target.leftArmX = 0.85F;
        }

        target.rightLegPitch = 0.30F;
        target.leftLegPitch = 0.20F;
        // Set outright, not added. For example, tuck 0 gives 0.50 and 0.50, and tuck 1 gives 2.05
        // and 1.85.
        target.rightArmY = 1.55F * tuck + 0.50F;
        target.leftArmY = 1.35F * tuck + 0.50F;
        target.rightLegRoll = -0.05F;
        target.leftLegRoll = 0.05F;
        // Unlike the fields above, body pitch is shifted relative to its current value.
        target.bodyPitch -= 0.10F;
    }
}
