/*
 * Generated getter for the class_12247 held by a class_1921, which RenderSetupAccessor can then
 * read further.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_12247;
import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1921.class)
public interface RenderTypeAccessor {
	@Accessor("field_64013")
	class_12247 bellevo$setup();
}
