/*
 * After class_572's method_17087 has posed the model from a class_10034 state, passes the model
 * itself and that state to GameHooks.humanoid so it can pose the parts further.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.GameHooks;

import net.minecraft.class_10034;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_572.class)
public abstract class MountHumanoidMixin {
    @Shadow @Final public class_630 field_3401;
    @Shadow @Final public class_630 field_27433;
    @Shadow @Final public class_630 field_3392;
    @Shadow @Final public class_630 field_3397;

    @Inject(method =
            "method_17087(Lnet/minecraft/class_10034;)V",
            at = @At("TAIL"))
    private void bellevo$mountPose(class_10034 state, CallbackInfo callback) {
        // The cast through Object is needed because the compiler types this as the mixin class,
        // not class_572; at run time it is the model instance.
        GameHooks.humanoid((class_572<?>) (Object) this, state);
    }
}
