/*
 * Reports every call of class_1309's method_6043 to VisualHooks.jump before the original runs. The
 * hook fires for any class_1309 object, so any narrowing to particular entities happens inside
 * VisualHooks.jump.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.VisualHooks;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class JumpCirclesJumpMixin {
    @Inject(method = "method_6043", at = @At("HEAD"))
    private void bellevo$jumpCircle(CallbackInfo ci) {
        VisualHooks.jump((class_1309) (Object) this);
    }
}
