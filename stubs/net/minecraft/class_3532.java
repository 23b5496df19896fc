// Stand-in for Minecraft's class_3532 (math helper): members the mod calls, real arithmetic.
package net.minecraft;

/**
 * Sine and cosine here call Math.sin and Math.cos exactly, unlike Minecraft, which reads a lookup
 * table, so results may differ slightly.
 */
public class class_3532 {
    public static float method_15374(double value) {
        return (float) Math.sin(value);
    }

    public static float method_15362(double value) {
        return (float) Math.cos(value);
    }

    public static float method_15355(float value) {
        return (float) Math.sqrt(value);
    }

    public static int method_15375(float value) {
        return (int) Math.floor(value);
    }

    public static int method_15357(double value) {
        return (int) Math.floor(value);
    }

    public static int method_15340(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float method_15393(float degrees) {
        float f = degrees % 360.0F;
        return f >= 180.0F ? f - 360.0F : f < -180.0F ? f + 360.0F : f;
    }

    public static double method_15338(double degrees) {
        double d = degrees % 360.0;
        return d >= 180.0 ? d - 360.0 : d < -180.0 ? d + 360.0 : d;
    }

    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double method_16436(double delta, double start, double end) {
        return start + delta * (end - start);
    }
}
