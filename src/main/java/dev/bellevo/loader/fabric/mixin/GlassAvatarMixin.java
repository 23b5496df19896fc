/*
 * After every class_1007 constructor finishes, the model returned by method_4038 is cast to
 * class_591 and given to RenderContract.playerModel. This happens for each renderer built,
 * whatever the slim flag was.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.RenderContract;

import net.minecraft.class_1007;
import net.minecraft.class_5617;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1007.class)
public abstract class GlassAvatarMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void bellevo$glassBody(class_5617.class_5618 context, boolean slim, CallbackInfo ci) {
        RenderContract.playerModel((class_591) ((class_1007<?>) (Object) this).method_4038());
    }
}
