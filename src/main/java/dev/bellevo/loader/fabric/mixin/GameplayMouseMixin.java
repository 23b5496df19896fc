/*
 * Feeds mouse events of class_312 into GameHooks. Button presses and scrolls on the client's
 * window can be reported and cancelled, and two field reads in method_1606 are passed through
 * GameHooks.mouse.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.bellevo.loader.fabric.modules.GameHooks;

import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public abstract class GameplayMouseMixin {
    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void bellevo$button(long window, class_11910 raw, int action, CallbackInfo callback) {
        if (window == class_310.method_1551().method_22683().method_4490()) {
            // mouseButton is told first, and interceptMouse then decides whether vanilla handling
            // is cancelled; only comp_4801 and the action are passed on.
            GameHooks.mouseButton(raw.comp_4801(), action);
            if (GameHooks.interceptMouse(raw.comp_4801(), action)) callback.cancel();
        }
    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void bellevo$scroll(long window, double x, double y, CallbackInfo callback) {
        // Scroll uses a single call that both handles the event and decides: a true result from
        // GameHooks.scroll cancels the vanilla scroll.
        if (window == class_310.method_1551().method_22683().method_4490() && GameHooks.scroll(x, y)) callback.cancel();
    }

    @ModifyExpressionValue(method = "method_1606", at = {
            @At(value = "FIELD", target = "Lnet/minecraft/class_312;field_1789:D"),
            @At(value = "FIELD", target = "Lnet/minecraft/class_312;field_1787:D")
    })
    private double bellevo$mouse(double original) {
        // Reads of field_1789 and field_1787 share this handler, so mouse gets no hint which field
        // the value came from and must treat both alike.
        return GameHooks.mouse(original);
    }
}
