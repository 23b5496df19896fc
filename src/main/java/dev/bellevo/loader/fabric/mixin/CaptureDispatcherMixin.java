/*
 * Lets the glass, ripple and radiance contracts see each entity the dispatcher handles. Once
 * method_72977 has built an entity's render state, RenderContract, WorldHooks and WorldVisuals
 * receive the entity and that state. When method_72976 submits the state to its renderer, the
 * collector is passed through WorldVisuals, then WorldHooks, then RenderContract, and the renderer
 * draws into whatever comes out.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bellevo.loader.fabric.visual.RenderContract;
import dev.bellevo.loader.fabric.visual.WorldHooks;
import dev.bellevo.loader.fabric.visual.WorldVisuals;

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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_898.class)
public abstract class CaptureDispatcherMixin {
    @Inject(method = "method_72977", at = @At("RETURN"))
    private void bellevo$capture(class_1297 entity, float tickProgress, CallbackInfoReturnable<class_10017> cir) {
        RenderContract.extract(entity, cir.getReturnValue());
        WorldHooks.extract(entity, cir.getReturnValue());
        WorldVisuals.extract(entity, cir.getReturnValue());
    }

    @WrapOperation(method = "method_72976", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_897;method_3936(Lnet/minecraft/class_10017;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V"))
    private void bellevo$collector(class_897<?, ?> renderer, class_10017 renderState, class_4587 poseStack, class_11659 nodeCollector, class_12075 cameraState, Operation<Void> original) {
        class_11659 collector = WorldHooks.collector(renderState, WorldVisuals.collector(renderState, nodeCollector));
        original.call(renderer, renderState, poseStack, RenderContract.collector(renderState, collector), cameraState);
    }
}
