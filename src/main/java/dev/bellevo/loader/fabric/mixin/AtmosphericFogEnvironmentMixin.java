/*
 * Replaces the fog color returned by method_71654 with a tinted one. The vanilla int first goes
 * through VisualHooks.fogColor with the level. The result then goes through TickVisuals.nature
 * under the key "fog", so the nature tint is applied last.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.TickVisuals;
import dev.bellevo.loader.fabric.visual.VisualHooks;

import net.minecraft.class_11398;
import net.minecraft.class_4184;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_11398.class)
public abstract class AtmosphericFogEnvironmentMixin {
    @Inject(method = "method_71654", at = @At("RETURN"), cancellable = true)
    private void bellevo$skyFog(class_638 level, class_4184 camera, int renderDistance, float partialTick, CallbackInfoReturnable<Integer> cir) {
        // getReturnValueI gives the vanilla result as a primitive int; setReturnValue needs
        // cancellable = true to take effect.
        cir.setReturnValue(TickVisuals.nature(VisualHooks.fogColor(level, cir.getReturnValueI()), "fog"));
    }
}
