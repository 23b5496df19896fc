// Stand-in for Minecraft's class_1937 (world): members the mod calls, plain defaults.
package net.minecraft;

/**
 * Every query here gives null, false or zero and every void method does nothing, whereas
 * Minecraft's world answers from its loaded state.
 */
public class class_1937 implements class_1920 {
    public class_2874 method_8597() {
        return null;
    }

    public class_5321<class_1937> method_27983() {
        return null;
    }

    /** The world's environment attributes (this type's intermediary name is not used by the mod). */
    public Attributes method_75728() {
        return null;
    }

    public class_1297 method_8469(int id) {
        return null;
    }

    public class_6880<class_1959> method_23753(class_2338 pos) {
        return null;
    }

    public boolean method_22340(class_2338 pos) {
        return false;
    }

    public boolean method_8477(class_2338 pos) {
        return false;
    }

    public int method_31607() {
        return 0;
    }

    public int method_31600() {
        return 0;
    }

    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        return 0;
    }

    public float method_8430(float tickDelta) {
        return 0.0F;
    }

    public boolean method_8587(class_1297 entity, class_238 box) {
        return false;
    }

    public void method_8533() {
    }

    public void method_8406(class_2394 particle, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
    }

    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance) {
    }

    public static class Attributes {
        public void method_76405() {
        }
    }
}
