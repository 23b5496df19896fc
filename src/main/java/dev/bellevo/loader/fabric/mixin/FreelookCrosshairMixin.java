/*
 * Widens the method_31034 test inside method_1736 of class_329, so the branch taken when it is
 * true also runs while CameraHooks.inHead returns true.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.bellevo.loader.fabric.visual.CameraHooks;

import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_329.class)
public abstract class FreelookCrosshairMixin {
    @ModifyExpressionValue(method = "method_1736", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_5498;method_31034()Z"))
    private boolean bellevo$freelookCrosshair(boolean firstPerson) {
        // Short-circuits: inHead is consulted only when method_31034 already returned false.
        return firstPerson || CameraHooks.inHead();
    }
}
