// Stand-in for Minecraft's class_3610 (fluid state): members the mod calls, plain defaults.
package net.minecraft;

public class class_3610 {
    public boolean method_15769() {
        return false;
    }

    public float method_15763(class_1922 world, class_2338 pos) {
        return 0.0F;
    }
}
