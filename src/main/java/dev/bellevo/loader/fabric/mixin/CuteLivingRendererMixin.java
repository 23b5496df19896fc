/*
 * Wraps the class_2960 returned by method_3885 inside method_24302 of class_922. The original
 * identifier, the method's class_10042 argument and the renderer's model field go to
 * ModelTextureHooks.texture, and whatever it returns replaces the original.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.bellevo.loader.fabric.visual.ModelTextureHooks;

import net.minecraft.class_10042;
import net.minecraft.class_2960;
import net.minecraft.class_583;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_922.class)
public abstract class CuteLivingRendererMixin {
    /**
     * Shadowed so the hook can pass the renderer's own model instance along with the state.
     */
    @Shadow protected class_583<?> field_4737;

    @ModifyExpressionValue(
            method = "method_24302",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_922;method_3885(Lnet/minecraft/class_10042;)Lnet/minecraft/class_2960;")
    )
    private class_2960 bellevo$cute(class_2960 original, @Local(argsOnly = true) class_10042 state) {
        // argsOnly restricts the captured local to method_24302's parameters, so state is the one
        // the caller supplied rather than some other local of that type.
        return ModelTextureHooks.texture(original, state, field_4737);
    }
}
