/*
 * Reads the field_1655 key of a class_304 as a class_3675.class_306 through a generated accessor.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_304.class)
public interface MovementKeyAccessor {
    @Accessor("field_1655")
    class_3675.class_306 bellevo$movementKey();
}
