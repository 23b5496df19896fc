// Stand-in for Minecraft's class_4076 (chunk section position): members the mod calls, real coordinate packing.
package net.minecraft;

/**
 * Unlike Minecraft's, which extends Vec3i, this compares by identity, so two positions with equal
 * coordinates are not equal.
 */
public class class_4076 {
    private final int x;
    private final int y;
    private final int z;

    private class_4076(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static class_4076 method_18676(int x, int y, int z) {
        return new class_4076(x, y, z);
    }

    public static int method_18675(int coord) {
        return coord >> 4;
    }

    public static long method_18685(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int method_18686(long packed) {
        return (int) (packed >> 42);
    }

    public static int method_18689(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int method_18690(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public int method_18674() {
        return x;
    }

    public int method_18683() {
        return y;
    }

    public int method_18687() {
        return z;
    }
}
