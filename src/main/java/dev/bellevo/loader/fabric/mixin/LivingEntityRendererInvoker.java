/*
 * Lets callers run the method_3919 method of class_922 and get its float result through a
 * generated invoker.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_922.class)
public interface LivingEntityRendererInvoker {
    @Invoker("method_3919")
    float bellevo$flipDegrees();
}
