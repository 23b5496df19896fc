/*
 * Lets callers invoke two class_897 methods directly: method_3921 returns a boolean for an entity
 * and a distance, and method_62426 returns a class_2561 for an entity, or null.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_897;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_897.class)
public interface NameTagNameInvoker {
    @Invoker("method_3921")
    boolean bellevo$shouldShowName(class_1297 entity, double distance);

    @Invoker("method_62426")
    @Nullable
    class_2561 bellevo$nameTag(class_1297 entity);
}
