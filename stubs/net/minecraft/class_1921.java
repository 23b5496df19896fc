// Stand-in for Minecraft's class_1921 (intermediary name, a render layer): members the mod calls, plain defaults.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

public class class_1921 {
    /** A named layer with a setup. */
    public static class_1921 method_75940(String name, class_12247 setup) {
        return new class_1921();
    }

    /** Draw mode. */
    public VertexFormat.class_5596 method_23033() {
        return null;
    }

    /** Whether it is translucent. */
    public boolean method_24295() {
        return false;
    }
}
