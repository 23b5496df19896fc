// Stand-in for Minecraft's class_10141 (intermediary name, a compiled shader): members the mod calls, plain defaults.
package net.minecraft;

public class class_10141 implements AutoCloseable {
    /** The invalid shader. */
    public static final class_10141 field_57880 = new class_10141();

    /** Shader id. */
    public class_2960 method_62881() {
        return null;
    }

    @Override
    public void close() {
    }
}
