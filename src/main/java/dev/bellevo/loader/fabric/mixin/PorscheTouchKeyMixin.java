/*
 * Passes each class_304 state change made through method_23481 to GameHooks.keyState, along with
 * the down flag. The injection is at TAIL, so GameHooks sees the key after the method body has
 * finished.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.GameHooks;

import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_304.class)
public abstract class PorscheTouchKeyMixin {
    @Inject(method = "method_23481", at = @At("TAIL"))
    private void bellevo$touchPress(boolean down, CallbackInfo ci) {
        // The cast through Object is needed because, at compile time, the mixin class is not a
        // class_304.
        GameHooks.keyState((class_304) (Object) this, down);
    }
}
