/*
 * Calls class_922's method_4046 through a generated invoker, so code outside the renderer can add
 * a layer. It returns whatever boolean method_4046 returns.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_3887;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_922.class)
public interface CosmeticLayerInvoker {
    @Invoker("method_4046")
    boolean bellevo$addLayer(class_3887<?, ?> layer);
}
