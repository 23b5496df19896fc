// Stand-in for Minecraft's class_2841 (paletted block container).
package net.minecraft;

public class class_2841<T> implements class_7522<T> {
    public void method_35321(int x, int y, int z, T value) {
    }
}
