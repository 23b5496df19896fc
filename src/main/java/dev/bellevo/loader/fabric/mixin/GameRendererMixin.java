/*
 * Connects class_757 to ModuleHost, VisualManager and GameHooks. Every call to method_3192 starts
 * with ModuleHost.frame and VisualManager.beginFrame; the mod's HUD and menu layers are flushed
 * just before class_11228 draws the vanilla GUI, and every return of method_3192 ends the
 * VisualManager frame, so the UI layer lands on top. The float returned by method_3196 is
 * rewritten when its world flag is true. The field_1842 flag read in method_3172 is replaced by
 * GameHooks.hideHand.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.VisualManager;

import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
public abstract class GameRendererMixin {
    @Inject(method = "method_3192", at = @At("HEAD"))
    private void bellevo$frame(class_9779 tracker, boolean renderLevel, CallbackInfo callback) {
        ModuleHost.frame();
        VisualManager.beginFrame();
    }

    @Inject(method = "method_3192", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11228;method_70890(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;)V"))
    private void bellevo$flushHud(class_9779 tracker, boolean renderLevel, CallbackInfo callback) {
        VisualManager.flushHud();
    }

    @Inject(method = "method_3192", at = @At("RETURN"))
    private void bellevo$endFrame(class_9779 tracker, boolean renderLevel, CallbackInfo callback) {
        VisualManager.endFrame();
    }

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void bellevo$fov(class_4184 camera, float partialTick, boolean world, CallbackInfoReturnable<Float> callback) {
        // The value passes ModuleHost.fov first and GameHooks.fov second, so GameHooks sees
        // ModuleHost's change; the result is narrowed back to float. Calls with world false keep
        // the original.
        if (world) callback.setReturnValue((float) GameHooks.fov(ModuleHost.fov(callback.getReturnValueF())));
    }

    @ModifyExpressionValue(method = "method_3172", at = @At(value = "FIELD", target = "Lnet/minecraft/class_315;field_1842:Z"))
    private boolean bellevo$hideHand(boolean vanilla) {
        // GameHooks receives the vanilla flag, and its return value is used wherever method_3172
        // reads field_1842.
        return GameHooks.hideHand(vanilla);
    }
}
