/*
 * Passes the results of class_1163's static color methods through TickVisuals.nature, with one key
 * per kind: "grass", "leaves" and "water". The handlers take only the CallbackInfoReturnable and
 * ignore the methods' own parameters. Each returned int is read at RETURN and replaced.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.TickVisuals;

import net.minecraft.class_1163;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1163.class)
public abstract class CuteBiomeColorsMixin {
    @Inject(method = "method_4962", at = @At("RETURN"), cancellable = true)
    private static void bellevo$grass(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(TickVisuals.nature(cir.getReturnValueI(), "grass"));
    }

    /**
     * One handler is bound to both method_4966 and method_68163, so both get the same "leaves"
     * tint.
     */
    @Inject(method = {"method_4966", "method_68163"}, at = @At("RETURN"), cancellable = true)
    private static void bellevo$leaves(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(TickVisuals.nature(cir.getReturnValueI(), "leaves"));
    }

    @Inject(method = "method_4961", at = @At("RETURN"), cancellable = true)
    private static void bellevo$water(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(TickVisuals.nature(cir.getReturnValueI(), "water"));
    }
}
