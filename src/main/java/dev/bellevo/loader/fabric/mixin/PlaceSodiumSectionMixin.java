/*
 * Tells BlockContract that a Sodium RenderSection has been meshed, using the section's own chunkX,
 * chunkY and chunkZ fields, at every return of setInfo.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.BlockContract;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/RenderSection", remap = false)
public abstract class PlaceSodiumSectionMixin {
    @Shadow @Final private int chunkX;
    @Shadow @Final private int chunkY;
    @Shadow @Final private int chunkZ;

    /**
     * Unlike the vanilla path in PlaceSectionMixin, the result is not checked, so every return
     * reports the section whatever boolean setInfo gives. require = 0 keeps loading working when
     * Sodium is absent.
     */
    @Inject(method = "setInfo", at = @At("RETURN"), require = 0)
    private void bellevo$placeMeshed(CallbackInfoReturnable<Boolean> cir) {
        BlockContract.sectionMeshed(chunkX, chunkY, chunkZ);
    }
}
