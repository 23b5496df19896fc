// Stand-in for Minecraft's class_12137 (intermediary name, a GPU sampler): a plain object.
package net.minecraft;

public class class_12137 implements AutoCloseable {
    @Override
    public void close() {
    }
}
