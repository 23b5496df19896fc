/*
 * Moves a pose between the seven-part PoseBuffer SkinPoser reads off the player model and the
 * PartTransform the motions work on. read takes the vanilla angles and bends as the rest pose.
 * write puts a finished transform back: the angles of each part, the elbow bends (rightArmX,
 * leftArmX) and knee bends (rightArmY, leftArmY), the waist bend (bodyX) tipping the body forward
 * about the hips and carrying head and arms along, the hip turn (bodyZ) turning the legs, and the
 * bob (scale) and hip shift (bodyOffsetY) lifting the whole body. Standing (weight 1), bent knees
 * lower the body by what they take off the legs' length, which BakedPose measures once per model.
 */
package dev.bellevo.features.skins3d;

import dev.bellevo.loader.fabric.mixin.ModelPartAccessor;

import net.minecraft.class_591;
import net.minecraft.class_630;

final class PoseIO {
    private PoseIO() {
    }

    static PartTransform read(PoseBuffer pose, PartTransform into) {
        into.zero();
        into.headPitch = pose.angleX[0];
        into.headYaw = pose.angleY[0];
        into.headRoll = pose.angleZ[0];
        into.bodyPitch = pose.angleX[1];
        into.bodyYaw = pose.angleY[1];
        into.bodyRoll = pose.angleZ[1];
        into.rightArmPitch = pose.angleX[2];
        into.rightArmYaw = pose.angleY[2];
        into.rightArmRoll = pose.angleZ[2];
        into.leftArmPitch = pose.angleX[3];
        into.leftArmYaw = pose.angleY[3];
        into.leftArmRoll = pose.angleZ[3];
        into.rightLegPitch = pose.angleX[4];
        into.rightLegYaw = pose.angleY[4];
        into.rightLegRoll = pose.angleZ[4];
        into.leftLegPitch = pose.angleX[5];
        into.leftLegYaw = pose.angleY[5];
        into.leftLegRoll = pose.angleZ[5];
        into.rightArmX = pose.weight[2];
        into.leftArmX = pose.weight[3];
        into.rightArmY = pose.weight[4];
        into.leftArmY = pose.weight[5];
        return into;
    }

    static void write(PoseBuffer pose, PartTransform t, BakedPose baked, float weight) {
        float[][] angles = {
            {t.headPitch, t.headYaw, t.headRoll}, {t.bodyPitch, t.bodyYaw, t.bodyRoll},
            {t.rightArmPitch, t.rightArmYaw, t.rightArmRoll}, {t.leftArmPitch, t.leftArmYaw, t.leftArmRoll},
            {t.rightLegPitch, t.rightLegYaw + t.bodyZ, t.rightLegRoll}, {t.leftLegPitch, t.leftLegYaw + t.bodyZ, t.leftLegRoll}
        };
        float cos = (float) Math.cos(t.bodyX);
        float sin = (float) Math.sin(t.bodyX);
        for (int part = 0; part < 6; part++) {
            pose.angleX[part] = angles[part][0];
            pose.angleY[part] = angles[part][1];
            pose.angleZ[part] = angles[part][2];
            if (part < 4) {
                // The upper body turns about the hips, which sit at the legs' pivot height.
                float y = pose.posY[part] - baked.hip;
                float z = pose.posZ[part];
                pose.posY[part] = baked.hip + y * cos - z * sin;
                pose.posZ[part] = y * sin + z * cos;
            }
        }
        pose.angleX[1] += t.bodyX;
        pose.posX[4] += t.rightLegX;
        pose.posX[5] += t.leftLegX;
        pose.posZ[0] += t.headZ;
        pose.weight[2] = t.rightArmX;
        pose.weight[3] = t.leftArmX;
        pose.weight[4] = t.rightArmY;
        pose.weight[5] = t.leftArmY;
        float knees = (float) (baked.leg / 2.0F * (1.0 - Math.cos(Math.min(t.rightArmY, t.leftArmY))));
        pose.posY[6] += weight * knees - t.scale - t.bodyOffsetY;
    }

    /** A model's leg length and hip height in model units. */
    static final class BakedPose {
        final float leg;
        final float hip;

        private BakedPose(float leg, float hip) {
            this.leg = leg;
            this.hip = hip;
        }

        static BakedPose of(class_591 model, class_630 leg, float scale) {
            float top = Float.MAX_VALUE;
            float bottom = -Float.MAX_VALUE;
            for (class_630.class_628 box : ((ModelPartAccessor) leg).bellevo$cubes()) {
                top = Math.min(top, box.field_3644);
                bottom = Math.max(bottom, box.field_3647);
            }
            return new BakedPose(bottom > top ? (bottom - top) * scale : 12.0F * scale, leg.field_3656 * scale);
        }
    }
}
