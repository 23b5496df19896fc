/*
 * Gives DissolveVisuals a say at each step of submitting one entity in the dispatcher. When a
 * render state is extracted, the finished state is handed over. At the head of submit,
 * DissolveVisuals can cancel the whole submit. If it does not, the renderer's submit call gets
 * whatever collector DissolveVisuals returns for that state, and the shadow list passed to
 * submitShadow is replaced. For one entity the calls run in that order: extract, beginSubmit, then
 * collector and shadow inside the same submit.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.bellevo.loader.fabric.visual.DissolveVisuals;

import java.util.List;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_898.class)
public abstract class AfterglowDispatcherMixin {
    private static final String RENDERER_SUBMIT = "Lnet/minecraft/client/renderer/entity/EntityRenderer;submit(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/CameraRenderState;)V";
    private static final String SUBMIT_SHADOW = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitShadow(Lcom/mojang/blaze3d/vertex/PoseStack;FLjava/util/List;)V";

    /**
     * Runs at RETURN so DissolveVisuals sees the state the method built, not a half-filled one.
     */
    @Inject(method = "method_72977", at = @At("RETURN"))
    private void bellevo$extract(class_1297 entity, float tickProgress, CallbackInfoReturnable<class_10017> cir) {
        DissolveVisuals.extract(entity, cir.getReturnValue());
    }

    @Inject(method = "method_72976", at = @At("HEAD"), cancellable = true)
    private void bellevo$beginSubmit(class_10017 renderState, class_12075 cameraState, double cameraX, double cameraY, double cameraZ, class_4587 poseStack, class_11659 nodeCollector, CallbackInfo ci) {
        // A true result cancels the submit, so neither wrap below runs for that entity on this
        // call.
        if (DissolveVisuals.beginSubmit(renderState, cameraX, cameraY, cameraZ)) ci.cancel();
    }

    @WrapOperation(method = "method_72976", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_897;method_3936(Lnet/minecraft/class_10017;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V"))
    private void bellevo$dissolve(class_897<?, ?> renderer, class_10017 renderState, class_4587 poseStack, class_11659 nodeCollector, class_12075 cameraState, Operation<Void> original) {
        // Only the collector argument is swapped; renderer, state, pose stack and camera state
        // pass through unchanged.
        original.call(renderer, renderState, poseStack, DissolveVisuals.collector(renderState, nodeCollector), cameraState);
    }

    @WrapOperation(method = "method_72976", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11659;method_73479(Lnet/minecraft/class_4587;FLjava/util/List;)V"))
    private void bellevo$shadow(class_11659 nodeCollector, class_4587 poseStack, float radius, List<class_10017.class_11680> shadows, Operation<Void> original, @Local(argsOnly = true) class_10017 renderState) {
        original.call(nodeCollector, poseStack, radius, DissolveVisuals.shadow(renderState, shadows));
    }
}
