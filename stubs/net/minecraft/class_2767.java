// Stand-in for Minecraft's class_2767 (the sound packet): members the mod calls, plain defaults.
package net.minecraft;

public class class_2767 {
    public class_6880<class_3414> method_11894() {
        return null;
    }

    public double method_11890() {
        return 0.0;
    }

    public double method_11889() {
        return 0.0;
    }

    public double method_11893() {
        return 0.0;
    }
}
