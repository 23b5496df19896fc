// Stand-in for Minecraft's class_239 (raycast hit): members the mod calls, plain defaults.
package net.minecraft;

public abstract class class_239 {
    public class_240 method_17783() {
        return class_240.field_1333;
    }

    public class_243 method_17784() {
        return class_243.field_1353;
    }

    public enum class_240 {
        field_1333,
        field_1332
    }
}
