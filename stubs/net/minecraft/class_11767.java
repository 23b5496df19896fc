// Stand-in for Minecraft's class_11767 (intermediary name, a drawable glyph): members the mod calls, plain defaults.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Matrix4f;

public interface class_11767 {
    /** The glyph texture. */
    GpuTextureView comp_4629();

    /** Emits the glyph quad. */
    void method_73403(Matrix4f matrix, class_4588 consumer, int light, boolean seeThrough);

    /** A glyph piece of a text run. */
    interface class_12238 extends class_11767 {
    }
}
