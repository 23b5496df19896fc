/*
 * Gives read access to two fields of class_630: field_3663 as a list of class_630.class_628 and
 * field_3661 as a map from String to class_630.
 */
package dev.bellevo.loader.fabric.mixin;

import java.util.List;
import java.util.Map;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_630.class)
public interface ModelPartAccessor {
    @Accessor("field_3663") List<class_630.class_628> bellevo$cubes();
    @Accessor("field_3661") Map<String, class_630> bellevo$children();
}
