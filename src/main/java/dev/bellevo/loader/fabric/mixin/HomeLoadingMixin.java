/*
 * Replaces class_425's method_25394 entirely whenever OverlayContract.takesOver() is true. Before
 * handing off, it keeps the bookkeeping that the skipped original would have kept: it stamps
 * field_18220 once and advances the smoothed value field_17770. OverlayContract.render then draws
 * with those values, and a true result calls method_18502(null) on field_18217.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.OverlayContract;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4011;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_425.class)
public abstract class HomeLoadingMixin {
    @Shadow
    @Final
    private class_310 field_18217;
    @Shadow
    @Final
    private class_4011 field_17767;
    @Shadow
    @Final
    private boolean field_18219;
    @Shadow
    private float field_17770;
    @Shadow
    private long field_17771;
    @Shadow
    private long field_18220;

    @Inject(method = "method_25394", at = @At("HEAD"), cancellable = true)
    private void bellevo$render(class_332 g, int mX, int mY, float td, CallbackInfo ci) {
        if (!OverlayContract.takesOver())
            return;
        // -1L marks field_18220 as unset, so the time stamp is taken only on the first frame that
        // has field_18219 true.
        if (field_18219 && field_18220 == -1L)
            field_18220 = class_156.method_658();
        // Moves field_17770 about a twentieth of the way toward method_18229(). For example, from
        // 0.5 with a reading of 1.0 it becomes 0.5*0.95 + 1.0*0.05 = 0.525, and the result is held
        // between 0 and 1.
        field_17770 = class_3532.method_15363(field_17770 * 0.95F + field_17767.method_18229() * 0.050000012F, 0.0F, 1.0F);
        if (OverlayContract.render((class_425) (Object) this, g, mX, mY, td, field_18219, field_17771, field_17770))
            field_18217.method_18502(null);
        // Always cancels once taken over, so the original drawing never runs on these frames.
        ci.cancel();
    }
}
