/*
 * Exposes method_16037 of class_761 as bellevo$setBlockDirty, so other code can call it by casting
 * a class_761 instance to this interface.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_2338;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_761.class)
public interface PlaceLevelRendererInvoker {
    @Invoker("method_16037")
    void bellevo$setBlockDirty(class_2338 pos, boolean important);
}
