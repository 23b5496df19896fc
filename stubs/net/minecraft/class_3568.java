// Stand-in for Minecraft's class_3568 (lighting provider): members the mod calls, plain defaults.
package net.minecraft;

public class class_3568 {
    public class_3562 method_15562(class_1944 layer) {
        return null;
    }
}
