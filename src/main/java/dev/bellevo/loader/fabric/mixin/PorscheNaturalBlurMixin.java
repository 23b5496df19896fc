/*
 * Hooks the ShaderManager of a separate motion blur mod when that mod is loaded. Eight of its
 * static entry points are cancelled at HEAD whenever GameHooks.skipSecondaryFrame returns true.
 * Inside setFrameMotionBlur, the arguments of the CameraState.setFrame call are passed to
 * GameHooks.mainFrame, which can replace them before the call runs.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.GameHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Pseudo
@Mixin(targets = "net/natural/motionblur/ShaderManager", remap = false)
public abstract class PorscheNaturalBlurMixin {
    @Inject(method = {
            "captureAllocator",
            "clearFrameAllocator",
            "beginFrame",
            "setFrameMotionBlur",
            "applyPreEntityBlur",
            "applyF5EntityRideBlur",
            "applyPostRenderVelocityOnly",
            "applyDeferredTemporalBlur"
    }, at = @At("HEAD"), cancellable = true, remap = false)
    private static void bellevo$skipMirrorBlur(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method body. The check runs on every call, so the
        // methods run normally whenever skipSecondaryFrame returns false.
        if (GameHooks.skipSecondaryFrame()) {
            ci.cancel();
        }
    }

    @ModifyArgs(method = "setFrameMotionBlur", at = @At(value = "INVOKE", target = "Lnet/natural/motionblur/shader/CameraState;setFrame(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;FFF)V"), remap = false)
    private static void bellevo$realFrameHistory(Args args) {
        // Args holds the four Matrix4f and three float arguments of setFrame in declaration order;
        // whatever mainFrame sets there is what setFrame receives. This only runs when
        // setFrameMotionBlur itself was not cancelled.
        GameHooks.mainFrame(args);
    }
}
