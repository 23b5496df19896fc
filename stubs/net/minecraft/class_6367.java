// Stand-in for Minecraft's class_6367 (intermediary name, a sized render target): made at its size.
package net.minecraft;

public class class_6367 extends class_276 {
    public class_6367(String label, int width, int height, boolean useDepth) {
        super(label, useDepth);
        method_1234(width, height);
    }
}
