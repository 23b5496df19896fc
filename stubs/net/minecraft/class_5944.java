// Stand-in for Minecraft's class_5944 (compiled shader program): members the mod calls, plain defaults.
package net.minecraft;

public class class_5944 implements AutoCloseable {
    public static final class_5944 field_57864 = new class_5944();

    @Override
    public void close() {
    }
}
