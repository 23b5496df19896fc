/*
 * Invoker that exposes the int result of class_1309's method_6028 as bellevo$swingDuration.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_1309.class)
public interface HandSwingAccessor {
    @org.spongepowered.asm.mixin.gen.Invoker("method_6028")
    int bellevo$swingDuration();
}
