// Stand-in for Minecraft's class_1293 (status effect instance): members the mod calls, plain defaults.
package net.minecraft;

public class class_1293 {
    public boolean method_55654(class_6880<?> effect) {
        return false;
    }
}
