/*
 * Reports two stages of each class_846.class_851 to BlockContract by section coordinates. When
 * method_3674 starts, the packed long from method_62975 is split into three ints by class_4076
 * helpers and passed to sectionCopied. When method_72049 returns with a mesh other than
 * class_11516.field_60935, the same coordinates go to sectionMeshed.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.BlockContract;

import net.minecraft.class_11516;
import net.minecraft.class_11517;
import net.minecraft.class_4076;
import net.minecraft.class_6850;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_846.class_851.class)
public abstract class PlaceSectionMixin {
    @Shadow public abstract long method_62975();

    @Inject(method = "method_3674", at = @At("HEAD"))
    private void bellevo$placeCopied(class_6850 cache, CallbackInfoReturnable<class_846.class_851.class_4577> cir) {
        // method_62975 yields one packed long, and each class_4076 call extracts one coordinate
        // from it. Both injections therefore produce the same triple for the same section.
        long node = method_62975();
        BlockContract.sectionCopied(class_4076.method_18686(node), class_4076.method_18689(node), class_4076.method_18690(node));
    }

    @Inject(method = "method_72049", at = @At("RETURN"))
    private void bellevo$placeMeshed(class_11517 mesh, CallbackInfo ci) {
        // The comparison is by reference, so only the exact class_11516.field_60935 instance is
        // left unreported; any other mesh object triggers sectionMeshed.
        if (mesh != class_11516.field_60935) {
            long node = method_62975();
            BlockContract.sectionMeshed(class_4076.method_18686(node), class_4076.method_18689(node), class_4076.method_18690(node));
        }
    }
}
