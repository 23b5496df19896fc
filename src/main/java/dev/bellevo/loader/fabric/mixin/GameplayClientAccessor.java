/*
 * Exposes the int field field_1771 of class_310 read-only as bellevo$missTime for callers that cast
 * the client to this interface.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_310.class)
public interface GameplayClientAccessor {
    @Accessor("field_1771")
    int bellevo$missTime();
}
