/*
 * Wraps the call to method_75799 inside class_357's method_48579 so the active skin can draw the
 * slider's label instead. The original call runs unless VisualContract is active and sliderLabel
 * returns true. Because of the short circuit, sliderLabel is never asked while the skin is
 * inactive.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bellevo.loader.fabric.visual.VisualContract;

import net.minecraft.class_12225;
import net.minecraft.class_2561;
import net.minecraft.class_357;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_357.class)
public abstract class HomeSliderMixin {
    @WrapOperation(
            method = "method_48579",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_357;method_75799(Lnet/minecraft/class_12225;Lnet/minecraft/class_2561;I)V")
    )
    private void bellevo$label(class_357 self, class_12225 collector, class_2561 message, int padding, Operation<Void> original) {
        if (!VisualContract.active() || !VisualContract.sliderLabel(self, message))
            original.call(self, collector, message, padding);
    }
}
