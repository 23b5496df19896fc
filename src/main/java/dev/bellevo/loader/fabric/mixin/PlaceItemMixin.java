/*
 * Wraps method_7712 of class_1747 so BlockContract sees each call from both ends. placeStarted
 * gets the class_1750 context before the body runs. placeEnded gets the same context together with
 * the class_1269 result once the method returns.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.BlockContract;

import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1750;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1747.class)
public abstract class PlaceItemMixin {
    @Inject(method = "method_7712", at = @At("HEAD"))
    private void bellevo$placeStarted(class_1750 context, CallbackInfoReturnable<class_1269> cir) {
        BlockContract.placeStarted(context);
    }

    @Inject(method = "method_7712", at = @At("RETURN"))
    private void bellevo$placeEnded(class_1750 context, CallbackInfoReturnable<class_1269> cir) {
        // The same context object reaches both calls, which lets BlockContract match this end to
        // its start.
        BlockContract.placeEnded(context, cir.getReturnValue());
    }
}
