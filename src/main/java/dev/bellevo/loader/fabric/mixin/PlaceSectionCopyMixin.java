/*
 * After class_6849 is constructed from a class_2818 chunk and a section index, its block container
 * field_60947 is handed to BlockContract.hideIn together with three coordinates of that section.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.BlockContract;

import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2841;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net/minecraft/class_6849")
public abstract class PlaceSectionCopyMixin {
    @Shadow @Final private class_2841<class_2680> field_60947;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void bellevo$placeHide(class_2818 chunk, int sectionIndex, CallbackInfo ci) {
        // The middle coordinate comes from method_31604 applied to sectionIndex, and the outer two
        // come from the chunk's method_12004 value. As a result, every section of one chunk shares
        // those two outer values.
        BlockContract.hideIn(field_60947, chunk.method_12004().field_9181, chunk.method_31604(sectionIndex), chunk.method_12004().field_9180);
    }
}
