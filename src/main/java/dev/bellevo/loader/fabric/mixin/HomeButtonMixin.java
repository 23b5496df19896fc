/*
 * At the head of method_75793 on class_4264, lets VisualContract draw the widget's label from
 * method_25369 itself. When it does, vanilla's drawing is cancelled.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.VisualContract;

import net.minecraft.class_12225;
import net.minecraft.class_339;
import net.minecraft.class_4264;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4264.class)
public abstract class HomeButtonMixin {
    @Inject(method = "method_75793", at = @At("HEAD"), cancellable = true)
    private void bellevo$label(class_12225 collector, CallbackInfo ci) {
        class_339 self = (class_339) (Object) this;
        // Because of &&, label is called only while VisualContract.active is true. Vanilla runs
        // whenever either call returns false.
        if (VisualContract.active() && VisualContract.label(self, self.method_25369(), 2)) {
            ci.cancel();
        }
    }
}
