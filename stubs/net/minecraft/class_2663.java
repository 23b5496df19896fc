// Stand-in for Minecraft's class_2663 (the entity status packet): members the mod calls, plain defaults.
package net.minecraft;

public class class_2663 {
    public class_1297 method_11469(class_1937 world) {
        return null;
    }

    public byte method_11470() {
        return 0;
    }
}
