/*
 * Applies the same BlockContract hooks to Sodium's ClonedChunkSection when that class is present.
 * After construction, its block data goes to hideIn and its light arrays to lightIn, then
 * sectionCopied is called. All three calls use the coordinates from the shadowed class_4076 pos.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.BlockContract;

import net.minecraft.class_2680;
import net.minecraft.class_2804;
import net.minecraft.class_4076;
import net.minecraft.class_7522;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/world/cloned/ClonedChunkSection", remap = false)
public abstract class PlaceSodiumCloneMixin {
    @Shadow @Final private class_4076 pos;
    @Shadow @Final private class_7522<class_2680> blockData;
    @Shadow @Final private class_2804[] lightDataArrays;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void bellevo$placeHide(CallbackInfo ci) {
        BlockContract.hideIn(blockData, pos.method_18674(), pos.method_18683(), pos.method_18687());
        BlockContract.lightIn(lightDataArrays, pos.method_18674(), pos.method_18683(), pos.method_18687());
        // sectionCopied comes last, after hideIn and lightIn have both received this section's
        // data.
        BlockContract.sectionCopied(pos.method_18674(), pos.method_18683(), pos.method_18687());
    }
}
