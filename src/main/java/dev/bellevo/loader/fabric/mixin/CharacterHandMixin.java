/*
 * After the humanoid model sets up the pose stack for one hand, passes the arm part for that side
 * to ArmBend.hand. The call also gets the arm's cube list, read through ModelPartAccessor, and the
 * same pose stack.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.bend.ArmBend;

import net.minecraft.class_10055;
import net.minecraft.class_1306;
import net.minecraft.class_4587;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_591.class)
public abstract class CharacterHandMixin {
    @Inject(method = "method_72859(Lnet/minecraft/class_10055;Lnet/minecraft/class_1306;Lnet/minecraft/class_4587;)V", at = @At("TAIL"))
    private void bellevo$forearm(class_10055 state, class_1306 side, class_4587 poseStack, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a class_591 at compile
        // time; method_2808 picks the arm for the given side.
        class_630 arm = ((class_591) (Object) this).method_2808(side);
        ArmBend.hand(arm, ((ModelPartAccessor) arm).bellevo$cubes(), poseStack);
    }
}
