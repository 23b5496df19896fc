// Stand-in for Minecraft's class_265 (voxel shape): members the mod calls, plain defaults.
package net.minecraft;

public class class_265 {
    public boolean method_1110() {
        return true;
    }

    public double method_1091(class_2350.class_2351 axis) {
        return 0.0;
    }

    public double method_1105(class_2350.class_2351 axis) {
        return 0.0;
    }

    public class_265 method_20538(class_2350 side) {
        return this;
    }

    public class_238 method_1107() {
        return null;
    }

    public void method_1089(class_259.class_251 action) {
    }

    public void method_1104(class_259.class_251 action) {
    }
}
