/*
 * Lets the active skin draw the text of class_7842 widgets itself. The injection sits on
 * class_8130's method_48579, so it reaches every class_8130 object, and the instanceof check
 * narrows the takeover to class_7842. VisualContract.title gets the widget and its message, and a
 * true result cancels the original.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.VisualContract;

import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_7842;
import net.minecraft.class_8130;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_8130.class)
public abstract class HomeStringWidgetMixin {
    @Inject(method = "method_48579", at = @At("HEAD"), cancellable = true)
    private void bellevo$title(class_332 g, int mX, int mY, float td, CallbackInfo ci) {
        if (VisualContract.active() && (Object) this instanceof class_7842) {
            class_339 self = (class_339) (Object) this;
            if (VisualContract.title(self, self.method_25369()))
                ci.cancel();
        }
    }
}
