/*
 * Lets the active skin draw a class_7077 button's text itself. At the head of method_75752,
 * VisualContract.link gets the widget and its method_25369() message, and a true result cancels
 * the original drawing.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.VisualContract;

import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_7077;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_7077.class)
public abstract class HomePlainTextButtonMixin {
    @Inject(method = "method_75752", at = @At("HEAD"), cancellable = true)
    private void bellevo$link(class_332 g, int mX, int mY, float td, CallbackInfo ci) {
        class_339 self = (class_339) (Object) this;
        if (VisualContract.active() && VisualContract.link(self, self.method_25369()))
            ci.cancel();
    }
}
