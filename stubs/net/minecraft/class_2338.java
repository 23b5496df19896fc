// Stand-in for Minecraft's class_2338 (block position): members the mod calls, real coordinate arithmetic.
package net.minecraft;

public class class_2338 {
    protected int x;
    protected int y;
    protected int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
    }

    public static class_2338 method_49638(class_243 pos) {
        return method_49637(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    public static long method_10064(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public static int method_10061(long packed) {
        return (int) (packed >> 38);
    }

    public static int method_10083(long packed) {
        return (int) (packed << 26 >> 38);
    }

    public long method_10063() {
        return method_10064(x, y, z);
    }

    public int method_10263() {
        return x;
    }

    public int method_10264() {
        return y;
    }

    public int method_10260() {
        return z;
    }

    public class_2338 method_10093(class_2350 direction) {
        // Every direction except up moves down one; Minecraft's offset instead moves by the
        // direction's own x, y and z steps.
        return new class_2338(x, y + (direction == class_2350.field_11036 ? 1 : -1), z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public class_2339 method_10102(double x, double y, double z) {
            return method_10103(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
        }
    }
}
