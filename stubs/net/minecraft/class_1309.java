// Stand-in for Minecraft's class_1309 (living entity): members the mod calls, plain defaults.
package net.minecraft;

/**
 * Every getter returns a fixed value instead of the entity's state, unlike Minecraft: item lookups
 * give the empty stack, numbers give zero and flags give false.
 */
public class class_1309 extends class_1297 {
    public int field_6235;
    public float field_6283;
    public float field_6220;
    public float field_6259;

    public boolean method_29504() {
        return false;
    }

    public class_1799 method_6047() {
        return class_1799.field_8037;
    }

    public class_1799 method_6079() {
        return class_1799.field_8037;
    }

    public class_1799 method_5998(class_1268 hand) {
        return class_1799.field_8037;
    }

    public class_1799 method_6118(class_1304 slot) {
        return class_1799.field_8037;
    }

    public class_1799 method_6030() {
        return class_1799.field_8037;
    }

    public class_1268 method_6058() {
        return null;
    }

    public boolean method_6115() {
        return false;
    }

    public class_1306 method_6068() {
        return class_1306.field_6183;
    }

    public boolean method_6128() {
        return false;
    }

    public boolean method_6101() {
        return false;
    }

    public boolean method_6113() {
        return false;
    }

    public float method_6032() {
        return 0.0F;
    }

    public float method_6063() {
        return 0.0F;
    }

    public int method_6096() {
        return 0;
    }

    public float method_6067() {
        return 0.0F;
    }
}
