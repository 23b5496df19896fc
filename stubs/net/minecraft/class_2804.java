// Stand-in for Minecraft's class_2804 (light nibble array): members the mod calls, plain defaults.
package net.minecraft;

public class class_2804 {
    public boolean method_51380() {
        return false;
    }

    public int method_12139(int x, int y, int z) {
        return 0;
    }

    public byte[] method_12137() {
        return null;
    }

    public class_2804 method_12144() {
        return null;
    }

    public void method_12145(int x, int y, int z, int value) {
    }
}
