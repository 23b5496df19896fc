/*
 * Exposes class_4608's field_21013 class_1043 through a getter reached by casting a class_4608
 * instance to this interface.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_1043;
import net.minecraft.class_4608;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_4608.class)
public interface OverlayTextureAccessor {
    @Accessor("field_21013")
    class_1043 bellevo$texture();
}
