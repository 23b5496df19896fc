/*
 * Mixin accessor that exposes the Int2ObjectMap of GpuTextureView values held in field_64239 of
 * the nested class_7764.class_12298 type.
 */
package dev.bellevo.loader.fabric.mixin;

import com.mojang.blaze3d.textures.GpuTextureView;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_7764.class_12298.class)
public interface SpriteAnimationStateAccessor {
    @Accessor("field_64239")
    Int2ObjectMap<GpuTextureView> bellevo$frames();
}
