// Stand-in for Minecraft's class_4184 (intermediary name, the camera): members the mod calls, plain defaults.
package net.minecraft;

import org.joml.Vector3f;

public class class_4184 {
    private final Environment environment = new Environment();

    /** Yaw. */
    public float method_19330() {
        return 0.0F;
    }

    /** Pitch. */
    public float method_19329() {
        return 0.0F;
    }

    /** Whether the camera is set up. */
    public boolean method_19332() {
        return false;
    }

    /** Submersion type. */
    public class_5636 method_19334() {
        return null;
    }

    /** Horizontal plane vector. */
    public Vector3f method_19335() {
        return null;
    }

    /** Left vector. */
    public Vector3f method_35689() {
        return null;
    }

    /** Partial tick of the last update. */
    public float method_55437() {
        return 0.0F;
    }

    /** Position. */
    public class_243 method_71156() {
        return class_243.field_1353;
    }

    /** Environment values seen from the camera. */
    public Environment method_75756() {
        return environment;
    }

    /** Environment values at the camera (its intermediary class is not named by the mod). */
    public static final class Environment {
        public <T> T method_75689(class_12206<T> key, float partialTick) {
            return null;
        }

        public void method_75686() {
        }

        public void method_75690(class_638 level, class_243 position) {
        }
    }
}
