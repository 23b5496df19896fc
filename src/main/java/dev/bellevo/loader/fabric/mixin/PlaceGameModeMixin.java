/*
 * Brackets each call of method_2899 on class_636 with BlockContract notifications. The position
 * goes to destroyStarted before the body runs, and the boolean result goes to destroyEnded after
 * it returns, so BlockContract can pair the two calls around one operation.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.BlockContract;

import net.minecraft.class_2338;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_636.class)
public abstract class PlaceGameModeMixin {
    @Inject(method = "method_2899", at = @At("HEAD"))
    private void bellevo$placeDestroyStarted(class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        BlockContract.destroyStarted(pos);
    }

    @Inject(method = "method_2899", at = @At("RETURN"))
    private void bellevo$placeDestroyEnded(class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        // getReturnValueZ reads the boolean result as a primitive, so nothing is boxed. The
        // position is not passed again, so BlockContract must relate this call to the preceding
        // destroyStarted.
        BlockContract.destroyEnded(cir.getReturnValueZ());
    }
}
