/*
 * Generated getters for three private fields of class_12247: a texture map keyed by string, a
 * class_12245 value, and the sortOnUpload flag. The map is the field itself, so edits to it reach
 * the setup object.
 */
package dev.bellevo.loader.fabric.mixin;

import java.util.Map;

import net.minecraft.class_12245;
import net.minecraft.class_12247;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_12247.class)
public interface RenderSetupAccessor {
	@Accessor("field_63987")
	Map<String, Object> bellevo$textures();

	@Accessor("field_63996")
	class_12245 bellevo$layeringTransform();

	@Accessor("field_63994")
	boolean bellevo$sortOnUpload();
}
