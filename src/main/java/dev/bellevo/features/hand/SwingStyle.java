/*
 * The swing animations of hand movement, as poses over swing progress p (0 to 1) and strength. A
 * Pose holds what the vanilla swing turns: the hand's offset, a yaw taken from 45 degrees (so the
 * resting yaw of 45 leaves the hand where vanilla holds it), a roll and a pitch. item poses the held
 * item, arm the bare arm; each style starts and ends at its rest.
 */
package dev.bellevo.features.hand;

import net.minecraft.class_4587;
import net.minecraft.class_7833;

enum SwingStyle {
    /** Vanilla's curve, eased in and out. */
    SMOOTH,
    /** Straight down from above. */
    CHOP,
    /** A wide sweep across, outside in. */
    SLASH,
    /** Straight ahead and back. */
    PUNCH;

    static final class Pose {
        float x;
        float y;
        float z;
        float yaw;
        float roll;
        float pitch;

        void rest(float base) {
            x = y = z = roll = pitch = 0;
            yaw = base;
        }

        void set(Pose other) {
            x = other.x;
            y = other.y;
            z = other.z;
            yaw = other.yaw;
            roll = other.roll;
            pitch = other.pitch;
        }

        /** Moves this pose the fraction t toward other and returns it. */
        Pose lerp(Pose other, float t) {
            x += (other.x - x) * t;
            y += (other.y - y) * t;
            z += (other.z - z) * t;
            yaw += (other.yaw - yaw) * t;
            roll += (other.roll - roll) * t;
            pitch += (other.pitch - pitch) * t;
            return this;
        }

        /** Moves and turns the pose stack for the arm side (1 right, -1 left), in vanilla's order. */
        void apply(class_4587 matrices, int side) {
            matrices.method_46416(side * x, y, z);
            turn(matrices, class_7833.field_40716, side * yaw);
            turn(matrices, class_7833.field_40718, side * roll);
            turn(matrices, class_7833.field_40714, pitch);
        }

        static void turn(class_4587 matrices, class_7833 axis, float degrees) {
            matrices.method_22907(axis.rotation((float) Math.toRadians(degrees)));
        }
    }

    float restBase(boolean large) {
        return 45.0F;
    }

    void item(float p, float strength, Pose out) {
        float wave = (float) Math.sin(p * Math.PI) * strength;
        out.rest(45.0F);
        switch (this) {
            case SMOOTH -> {
                float eased = (float) Math.sin(p * p * (3 - 2 * p) * Math.PI) * strength;
                out.yaw -= 20 * eased;
                out.roll = -20 * eased;
                out.pitch = -80 * eased;
            }
            case CHOP -> {
                // A quick fall and a slower lift.
                float fall = (float) Math.sin(Math.min(1, p * 1.6F) * Math.PI / 2) * (1 - p) * strength;
                out.pitch = -110 * fall;
                out.y = 0.12F * wave;
            }
            case SLASH -> {
                out.yaw += 60 * (float) Math.sin(p * Math.PI * 2) * strength;
                out.roll = -35 * wave;
                out.pitch = -30 * wave;
            }
            case PUNCH -> {
                out.z = -0.45F * wave;
                out.pitch = -10 * wave;
            }
        }
    }

    void arm(float p, float strength, Pose out) {
        item(p, strength * 0.8F, out);
        out.x *= 0.5F;
    }
}
