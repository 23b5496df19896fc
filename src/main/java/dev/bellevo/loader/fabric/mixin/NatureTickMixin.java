/*
 * Hands every finished client tick of class_310 to TickVisuals, so its listener advances once per
 * tick before the nature colours are asked for again.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.TickVisuals;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class NatureTickMixin {
    @Inject(method = "method_1574", at = @At("TAIL"))
    private void bellevo$natureTick(CallbackInfo callback) {
        TickVisuals.tick((class_310) (Object) this);
    }
}
