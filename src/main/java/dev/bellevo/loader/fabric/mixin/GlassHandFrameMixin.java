/*
 * Inserts a call to RenderContract.renderHand inside method_3188 of class_757, just before each
 * call there to method_23067 on class_4603. In method_3172 the hands are drawn after
 * RenderContract.beginHands has the light and into the collector RenderContract.handCollector
 * returns. Its priority of 1100 is above the default of 1000.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bellevo.loader.fabric.visual.RenderContract;

import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_759;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_757.class, priority = 1100)
public abstract class GlassHandFrameMixin {
    private static final String SCREEN_EFFECTS =
        "Lnet/minecraft/client/renderer/ScreenEffectRenderer;renderScreenEffect(ZFLnet/minecraft/client/renderer/SubmitNodeCollector;)V";

    /**
     * Renders the hand right before the screen effects are drawn.
     */
    @Inject(method = "method_3188", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4603;method_23067(ZFLnet/minecraft/class_11659;)V"))
    private void bellevo$glassHand(class_9779 deltaTracker, CallbackInfo ci) {
        // The injection does not cancel, so the method_23067 call still follows. No frame
        // arguments are passed, so RenderContract must already hold whatever renderHand needs.
        RenderContract.renderHand();
    }

    @WrapOperation(method = "method_3172", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_759;method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_746;I)V"))
    private void bellevo$glassHands(class_759 hands, float partialTick, class_4587 poseStack,
                                   class_11659 collector, class_746 player, int light, Operation<Void> original) {
        RenderContract.beginHands(light);
        original.call(hands, partialTick, poseStack, RenderContract.handCollector(collector), player, light);
    }
}
