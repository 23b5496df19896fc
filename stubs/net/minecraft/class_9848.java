// Stand-in for Minecraft's class_9848 (colour helper): members the mod calls, real arithmetic.
package net.minecraft;

public class class_9848 {
    /** White with the given alpha, as ARGB. */
    public static int method_61317(float alpha) {
        return class_3532.method_15375(alpha * 255.0F) << 24 | 0xFFFFFF;
    }
}
