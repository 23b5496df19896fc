/*
 * Adjusts hand rendering in method_3172 of class_757 for CameraHooks. The method_31034 check there
 * is also treated as true while inHead holds. Each call to class_759.method_22976 is wrapped: with
 * CameraHooks inactive or handsDown at zero or below it runs unchanged, and at one or above it is
 * skipped. In between, the pose stack is pushed, shifted down and popped around the call.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bellevo.loader.fabric.visual.CameraHooks;

import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_759;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class FreelookRenderMixin {
    /** How far the hands sink while freelooking. */
    @Unique
    private static final float bellevo$handDrop = 0.85f;

    @Inject(method = "method_3192", at = @At("HEAD"))
    private void bellevo$freelookFrame(class_9779 partialTick, boolean renderLevel, CallbackInfo callback) {
    }

    @ModifyExpressionValue(method = "method_3172", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_5498;method_31034()Z"))
    private boolean bellevo$freelookHands(boolean firstPerson) {
        return firstPerson || CameraHooks.inHead();
    }

    @WrapOperation(method = "method_3172", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_759;method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_746;I)V"))
    private void bellevo$sinkHands(class_759 renderer, float swing, class_4587 pose, class_11659 collector,
                                  class_746 player, int light, Operation<Void> render) {
        float factor = CameraHooks.handsDown();
        // Either an inactive hook or a non-positive factor leaves the call untouched, so the hands
        // never move when active is false.
        if (!CameraHooks.active() || factor <= 0f) {
            render.call(renderer, swing, pose, collector, player, light);
            return;
        }
        // A factor of 1 or more skips the call entirely, so the hands are not drawn at all.
        if (factor >= 1f) return;
        // Push and pop bracket the translation so it affects only this call and nothing drawn
        // after it.
        pose.method_22903();
        // The drop grows with the square of the factor. At 0.5 it is 0.85 × 0.25 = 0.2125 units
        // down, and at 0.9 about 0.69.
        pose.method_46416(0f, -bellevo$handDrop * factor * factor, 0f);
        render.call(renderer, swing, pose, collector, player, light);
        pose.method_22909();
    }
}
