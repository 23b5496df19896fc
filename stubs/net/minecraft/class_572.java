// Stand-in for Minecraft's class_572 (intermediary name, the humanoid model): members the mod calls, plain defaults.
package net.minecraft;

public class class_572<S extends class_10034> extends class_583<S> {
    public class_630 field_3398;
    public class_630 field_3394;
    public class_630 field_3391;
    public class_630 field_3401;
    public class_630 field_27433;
    public class_630 field_3392;
    public class_630 field_3397;

    /** Poses the humanoid from its state. */
    public void method_17087(S state) {
    }

    /** The arm on a side. */
    public class_630 method_2808(class_1306 arm) {
        return null;
    }

    /** Arm pose. */
    public enum class_573 {
        field_3409,
        field_3410
    }
}
