/*
 * After method_62604 of class_1007 fills a class_10055 from a class_11890, CameraContract.pose
 * may pose that state for the preview camera.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.CameraContract;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1007.class)
public abstract class PreviewAvatarMixin {
    @Inject(method = "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V", at = @At("TAIL"))
    private void bellevo$previewPose(class_11890 avatar, class_10055 state, float partialTick, CallbackInfo callback) {
        CameraContract.pose(avatar, state);
    }
}
