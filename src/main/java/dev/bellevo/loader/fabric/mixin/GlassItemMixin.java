/*
 * Brackets each method_65604 call on class_10444 with RenderContract.enterItem at its head and
 * RenderContract.exitItem at its returns. This lets RenderContract tell draws submitted while an
 * item is being processed from those outside it.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.RenderContract;

import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_10444.class)
public abstract class GlassItemMixin {
    /**
     * Marks the whole item submission, from its start to its return.
     */
    @Inject(method = "method_65604", at = @At("HEAD"))
    private void bellevo$glassItemStart(class_4587 poseStack, class_11659 submitNodeCollector, int light,
            int overlay, int outline, CallbackInfo ci) {
        RenderContract.enterItem();
    }

    /**
     * A RETURN injection matches every return in method_65604. A method with several exits
     * therefore still gives one exitItem per normal completion.
     */
    @Inject(method = "method_65604", at = @At("RETURN"))
    private void bellevo$glassItemEnd(class_4587 poseStack, class_11659 submitNodeCollector, int light,
            int overlay, int outline, CallbackInfo ci) {
        RenderContract.exitItem();
    }
}
