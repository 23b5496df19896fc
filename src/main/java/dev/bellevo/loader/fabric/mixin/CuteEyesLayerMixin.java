/*
 * Injects at the head of method_4199 on class_4606 and cancels the call whenever
 * ModelTextureHooks.applies accepts the state, so nothing in that method runs for those states.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.ModelTextureHooks;

import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_4606;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4606.class)
public abstract class CuteEyesLayerMixin {
    @Inject(method = "method_4199", at = @At("HEAD"), cancellable = true)
    private void bellevo$cuteEyes(class_4587 pose, class_11659 collector, int light,
                                 class_10017 state, float yaw, float pitch, CallbackInfo ci) {
        // The Object cast lets the pattern test compile against the declared class_10017
        // parameter. States that are not class_10042, or that applies rejects, fall through to the
        // normal method.
        if ((Object) state instanceof class_10042 living && ModelTextureHooks.applies(living)) ci.cancel();
    }
}
