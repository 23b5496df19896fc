/*
 * Hooks every class_437 screen so the visual layer can take over its background and bracket part
 * of its drawing. ScreenContract.drawBackground may replace method_57728. method_57734 and
 * method_57735 are skipped whenever ScreenContract.drawnThisFrame() reports true.
 * VisualContract.begin and end wrap method_47413 at its head and at its return.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.ScreenContract;
import dev.bellevo.loader.fabric.visual.VisualContract;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
public abstract class HomeScreenMixin {
    @Inject(method = "method_57728", at = @At("HEAD"), cancellable = true)
    private void bellevo$world(class_332 g, float ps, CallbackInfo ci) {
        if (ScreenContract.drawBackground((class_437) (Object) this))
            ci.cancel();
    }

    @Inject(method = "method_57734", at = @At("HEAD"), cancellable = true)
    private void bellevo$noBlur(class_332 g, CallbackInfo ci) {
        if (ScreenContract.drawnThisFrame())
            ci.cancel();
    }

    /**
     * The descriptor picks the overload of method_57735 that takes only a class_332.
     */
    @Inject(method = "method_57735(Lnet/minecraft/class_332;)V", at = @At("HEAD"), cancellable = true)
    private void bellevo$noBackdrop(class_332 g, CallbackInfo ci) {
        if (ScreenContract.drawnThisFrame())
            ci.cancel();
    }

    @Inject(method = "method_47413", at = @At("HEAD"))
    private void bellevo$skinBegin(class_332 g, int mX, int mY, float td, CallbackInfo ci) {
        VisualContract.begin((class_437) (Object) this, g, mX, mY);
    }

    /**
     * RETURN matches every return in method_47413, so end follows begin on each normal exit; an
     * exception skips it.
     */
    @Inject(method = "method_47413", at = @At("RETURN"))
    private void bellevo$skinEnd(class_332 g, int mX, int mY, float td, CallbackInfo ci) {
        VisualContract.end((class_437) (Object) this);
    }
}
