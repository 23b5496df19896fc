/*
 * Mixin accessors onto class_10865 that return its two internal maps: one from RenderPipeline to
 * class_10867, and one with class_10141 values whose key type is left as a wildcard.
 */
package dev.bellevo.loader.fabric.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;

import net.minecraft.class_10141;
import net.minecraft.class_10865;
import net.minecraft.class_10867;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_10865.class)
public interface VisualPipelineAccess {
    @Accessor("field_57860")
    Map<RenderPipeline, class_10867> bellevo$programs();

    @Accessor("field_57861")
    Map<?, class_10141> bellevo$shaders();
}
