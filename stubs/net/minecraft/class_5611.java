// Stand-in for Minecraft's class_5611 (intermediary name): unpacks texture coordinates packed into a long.
package net.minecraft;

public class class_5611 {
    /** U from a packed pair. */
    public static float method_76641(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    /** V from a packed pair. */
    public static float method_76642(long packed) {
        return Float.intBitsToFloat((int) packed);
    }
}
