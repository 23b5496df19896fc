/*
 * Mixin invoker that lets callers run the int-returning method_23789 on any class_638 instance.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_638.class)
public interface VisualClientLevelAccessor {
    @Invoker("method_23789")
    int bellevo$skyFlashTime();
}
