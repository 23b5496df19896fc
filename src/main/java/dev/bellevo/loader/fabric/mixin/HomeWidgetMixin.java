/*
 * Surrounds each class_339 widget's call to method_48579 inside method_25394 with
 * VisualContract.widgetBegin and widgetEnd. It also cancels method_25354 when
 * VisualContract.click() is true. Neither hook checks active(), so those VisualContract methods
 * decide for themselves whether a skin applies.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.VisualContract;

import net.minecraft.class_1144;
import net.minecraft.class_332;
import net.minecraft.class_339;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets every widget's own drawing with widgetBegin and widgetEnd, and lets the
 * active skin suppress the click sound.
 */
@Mixin(class_339.class)
public abstract class HomeWidgetMixin {
    private static final String RENDER_WIDGET = "Lnet/minecraft/client/gui/components/AbstractWidget;renderWidget(Lnet/minecraft/client/gui/GuiGraphics;IIF)V";

    @Inject(method = "method_25394", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_339;method_48579(Lnet/minecraft/class_332;IIF)V"))
    private void bellevo$begin(class_332 g, int mX, int mY, float td, CallbackInfo ci) {
        VisualContract.widgetBegin((class_339) (Object) this, g);
    }

    /**
     * shift AFTER places this just past the same call that begin precedes, so the pair brackets
     * that call alone; if the call throws, widgetEnd is not reached.
     */
    @Inject(method = "method_25394", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_339;method_48579(Lnet/minecraft/class_332;IIF)V", shift = At.Shift.AFTER))
    private void bellevo$end(class_332 g, int mX, int mY, float td, CallbackInfo ci) {
        VisualContract.widgetEnd((class_339) (Object) this, g);
    }

    @Inject(method = "method_25354", at = @At("HEAD"), cancellable = true)
    private void bellevo$click(class_1144 sounds, CallbackInfo ci) {
        if (VisualContract.click())
            ci.cancel();
    }
}
