// Stand-in for Minecraft's class_1041 (intermediary name, the game window): members the mod calls, plain defaults.
// Host behaviour: built by the host as new class_1041(handle, width, height) around a real GLFW window;
// method_4490 returns that handle. Every size getter returns width/height (scale factor 1).
package net.minecraft;

public class class_1041 {
    private final long handle;
    private final int width;
    private final int height;

    public class_1041(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
    }

    public long method_4490() {
        return handle;
    }

    public int method_4480() {
        return width;
    }

    public int method_4507() {
        return height;
    }

    public int method_4489() {
        return width;
    }

    public int method_4506() {
        return height;
    }

    public int method_4486() {
        return width;
    }

    public int method_4502() {
        return height;
    }

    public int method_4495() {
        return 1;
    }
}
