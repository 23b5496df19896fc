// Stand-in for Minecraft's class_312 (intermediary name, the mouse handler): members the mod calls, plain defaults.
package net.minecraft;

public class class_312 {
    public double method_1603() {
        return 0.0;
    }

    public double method_1604() {
        return 0.0;
    }

    public boolean method_1613() {
        return false;
    }
}
