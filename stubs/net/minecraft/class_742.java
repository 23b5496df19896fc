// Stand-in for Minecraft's class_742 (client-side player): members the mod calls, plain defaults.
package net.minecraft;

public class class_742 extends class_1657 {
    public class_8685 method_52814() {
        return null;
    }
}
