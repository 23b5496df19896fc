// Stand-in for Minecraft's class_2616 (the entity animation packet): members the mod calls, plain defaults.
package net.minecraft;

public class class_2616 {
    public int method_11269() {
        return 0;
    }

    public int method_11267() {
        return 0;
    }
}
