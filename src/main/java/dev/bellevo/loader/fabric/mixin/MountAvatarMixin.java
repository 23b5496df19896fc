/*
 * Routes three class_1007 methods through GameHooks. After method_62604 fills a class_10055 state
 * from a class_11890, GameHooks may adjust that state. The class_243 returned by method_23206 is
 * replaced with the value GameHooks.avatarOffset derives from it. After method_4212, GameHooks may
 * apply further transforms to the pose stack.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.GameHooks;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;
import net.minecraft.class_243;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1007.class)
public abstract class MountAvatarMixin {
    @Inject(method =
            "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V",
            at = @At("TAIL"))
    private void bellevo$mountState(class_11890 avatar, class_10055 state, float frame,
                                   CallbackInfo callback) {
        // Runs at TAIL, so GameHooks sees the state after the original code has filled it in.
        GameHooks.avatarState(avatar, state, frame);
    }

    @Inject(method =
            "method_23206(Lnet/minecraft/class_10055;)Lnet/minecraft/class_243;",
            at = @At("RETURN"), cancellable = true)
    private void bellevo$mountSeat(class_10055 state, CallbackInfoReturnable<class_243> callback) {
        // The original offset is passed in and the GameHooks result always replaces it, so
        // avatarOffset has to return the unchanged value when it has nothing to add.
        callback.setReturnValue(GameHooks.avatarOffset(state, callback.getReturnValue()));
    }

    @Inject(method =
            "method_4212(Lnet/minecraft/class_10055;Lnet/minecraft/class_4587;FF)V",
            at = @At("TAIL"))
    private void bellevo$mountAttitude(class_10055 state, class_4587 poses, float yaw, float scale,
                                      CallbackInfo callback) {
        // Runs after the original transforms, so whatever GameHooks pushes onto poses is applied
        // on top of them.
        GameHooks.avatarAttitude(state, poses);
    }
}
