// Stand-in for Minecraft's class_2680 (block state): members the mod calls, plain defaults.
package net.minecraft;

public class class_2680 {
    public boolean method_26215() {
        return false;
    }

    public boolean method_27852(class_2248 block) {
        return false;
    }

    public boolean method_51366() {
        return false;
    }

    public boolean method_26225() {
        return false;
    }

    public int method_26213() {
        return 0;
    }

    /**
     * Null in this stub, unlike Minecraft, which always returns a fluid state.
     */
    public class_3610 method_26227() {
        return null;
    }

    public class_3620 method_26205(class_1922 world, class_2338 pos) {
        return class_3620.field_16008;
    }

    public class_265 method_26218(class_1922 world, class_2338 pos) {
        return null;
    }

    public class_265 method_26220(class_1922 world, class_2338 pos) {
        return null;
    }
}
