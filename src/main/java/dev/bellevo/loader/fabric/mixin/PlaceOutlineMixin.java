/*
 * Lets BlockContract shift the outline drawn by method_22712 of class_761. At HEAD a fresh pose is
 * pushed and handed to BlockContract.follow, along with the camera position and the state's
 * comp_4932 value. At RETURN the pose is popped, and the bellevo$placeFollows flag links the two
 * injections on the same renderer instance.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.BlockContract;

import net.minecraft.class_12074;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class PlaceOutlineMixin {
    /**
     * Set at HEAD and cleared at RETURN, so each push gets exactly one pop. The flag is held per
     * renderer instance, not per call.
     */
    @Unique
    private boolean bellevo$placeFollows;

    // Pushes a pose so the outline can be moved, and pops it again once the outline is drawn.
    @Inject(method = "method_22712", at = @At("HEAD"))
    private void bellevo$placeOutline(class_4587 poseStack, class_4588 consumer, double cameraX, double cameraY, double cameraZ, class_12074 state, int color, float width, CallbackInfo ci) {
        poseStack.method_22903();
        bellevo$placeFollows = true;
        // follow runs after the push, so any transform it applies to poseStack stays local to this
        // outline and is dropped by the matching pop.
        BlockContract.follow(state.comp_4932(), poseStack, cameraX, cameraY, cameraZ);
    }

    @Inject(method = "method_22712", at = @At("RETURN"))
    private void bellevo$placeOutlineEnd(class_4587 poseStack, class_4588 consumer, double cameraX, double cameraY, double cameraZ, class_12074 state, int color, float width, CallbackInfo ci) {
        if (bellevo$placeFollows) {
            bellevo$placeFollows = false;
            poseStack.method_22909();
        }
    }
}
