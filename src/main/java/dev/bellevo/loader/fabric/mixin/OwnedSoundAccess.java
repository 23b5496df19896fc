/*
 * Exposes class_1144's field_5588 and field_40576 maps, both keyed by class_2960, through getters
 * reached by casting a class_1144 to this interface. As Mixin accessors, they return the field
 * objects themselves, so writes go into class_1144's own state.
 */
package dev.bellevo.loader.fabric.mixin;

import java.util.Map;

import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_2960;
import net.minecraft.class_3298;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1144.class)
public interface OwnedSoundAccess {
    @Accessor("field_5588")
    Map<class_2960, class_1146> bellevo$events();

    @Accessor("field_40576")
    Map<class_2960, class_3298> bellevo$files();
}
