/*
 * Post-processes the colour int returned by method_1697 on class_324. For two specific block
 * constants it passes the already computed value through TickVisuals.nature with the "leaves" key
 * and returns that result instead, so every other block's colour is left as computed.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.TickVisuals;

import net.minecraft.class_1920;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_324.class)
public abstract class CuteFixedFoliageMixin {
    @Inject(method = "method_1697(Lnet/minecraft/class_2680;Lnet/minecraft/class_1920;Lnet/minecraft/class_2338;I)I",
            at = @At("RETURN"), cancellable = true)
    private void bellevo$leaves(class_2680 state, class_1920 level, class_2338 pos, int tint,
                               CallbackInfoReturnable<Integer> cir) {
        // Injecting at RETURN means the base colour is computed first and only rewritten here, and
        // getReturnValueI reads it unboxed. Any other block state keeps the unmodified value.
        if (state.method_27852(class_2246.field_10539) || state.method_27852(class_2246.field_9988)) {
            cir.setReturnValue(TickVisuals.nature(cir.getReturnValueI(), "leaves"));
        }
    }
}
