/*
 * Controls vanilla cloud rendering in two ways. At HEAD it can cancel the cloud render when
 * VisualHooks or CloudContract asks to hide clouds. When "mirror-capture" is claimed in GameHooks,
 * that cancel is never done. Separately, the first int argument is tinted, first by
 * VisualHooks.cloudColor and then by TickVisuals.nature under the key "cloud".
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.CloudContract;
import dev.bellevo.loader.fabric.visual.TickVisuals;
import dev.bellevo.loader.fabric.visual.VisualHooks;

import net.minecraft.class_9955;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_9955.class)
public abstract class CloudRendererMixin {
    @Inject(method = "method_62168", at = @At("HEAD"), cancellable = true)
    private void bellevo$cleanSky(CallbackInfo ci) {
        // While "mirror-capture" is claimed, clouds are never cancelled here, whatever the hide
        // flags say.
        if (GameHooks.claimed("mirror-capture")) return;
        if (VisualHooks.hideClouds() || CloudContract.hideVanillaClouds()) ci.cancel();
    }

    /**
     * ordinal 0 with argsOnly picks the first int parameter, and it is replaced at HEAD before the
     * body reads it.
     */
    @ModifyVariable(method = "method_62168", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int bellevo$tint(int color) {
        return TickVisuals.nature(VisualHooks.cloudColor(color), "cloud");
    }
}
