/*
 * Hands a class_8209 tab button's label to the active skin, and removes its method_49610 drawing
 * while any skin is active. The label call passes the widget, its message and method_49611(), and
 * a true result from tabLabel skips the original.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.VisualContract;

import net.minecraft.class_12225;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_8209;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_8209.class)
public abstract class HomeTabButtonMixin {
    @Shadow
    public abstract boolean method_49611();

    @Inject(method = "method_49608", at = @At("HEAD"), cancellable = true)
    private void bellevo$label(class_12225 collector, CallbackInfo ci) {
        class_339 self = (class_339) (Object) this;
        if (VisualContract.active() && VisualContract.tabLabel(self, self.method_25369(), method_49611()))
            ci.cancel();
    }

    @Inject(method = "method_49610", at = @At("HEAD"), cancellable = true)
    private void bellevo$underline(class_332 g, class_327 font, int color, CallbackInfo ci) {
        // There is no per-widget check: every tab button skips method_49610 whenever
        // VisualContract.active() is true.
        if (VisualContract.active())
            ci.cancel();
    }
}
