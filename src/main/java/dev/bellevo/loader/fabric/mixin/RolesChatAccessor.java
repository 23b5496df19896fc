/*
 * Getters for two lists inside class_338: field_2061, holding class_303 entries, and field_2064,
 * holding class_303.class_7590 entries. The lists themselves are returned, so edits reach the chat
 * object directly.
 */
package dev.bellevo.loader.fabric.mixin;

import java.util.List;

import net.minecraft.class_303;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_338.class)
public interface RolesChatAccessor {
	@Accessor("field_2061")
	List<class_303> bellevo$allMessages();

	@Accessor("field_2064")
	List<class_303.class_7590> bellevo$trimmedMessages();
}
