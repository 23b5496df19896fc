/*
 * Exposes the field_64011 string of class_1921 as bellevo$name, a getter Mixin adds to every
 * class_1921 instance cast to this interface.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Reads the render type's name.
 */
@Mixin(class_1921.class)
public interface GlassRenderTypeAccessor {
    @org.spongepowered.asm.mixin.gen.Accessor("field_64011")
    String bellevo$name();
}
