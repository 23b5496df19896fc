/*
 * Exposes class_636's field_3715 float and field_3714 class_2338 through getters reached by
 * casting a class_636 instance to this interface.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_2338;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_636.class)
public interface OutlineMiningAccess {
	@Accessor("field_3715")
	float bellevo$destroyProgress();

	@Accessor("field_3714")
	class_2338 bellevo$destroyBlockPos();
}
