/*
 * Taps the class_312 button and move handlers for the HUD. On the client's own window, button
 * events release HudManager when button 0 sees action 0, and action 1 is counted through
 * EntityTrail.onClick. Moves are converted to GUI scale and sent to HudManager.drag after the
 * original handler.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.hud.EntityTrail;
import dev.bellevo.hud.HudManager;

import net.minecraft.class_1041;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public abstract class HudMouseMixin {
    @Inject(method = "method_1601", at = @At("HEAD"))
    private void count(long window, class_11910 button, int action, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        // Release does not look at field_1755, so it happens in any client state; only counting
        // requires field_1755 to be null.
        if (window == client.method_22683().method_4490() && button.comp_4801() == 0 && action == 0)
            HudManager.release();
        if (action == 1 && window == client.method_22683().method_4490() && client.field_1755 == null)
            EntityTrail.onClick(button.comp_4801());
    }

    @Inject(method = "method_1600", at = @At("TAIL"))
    private void drag(long window, double x, double y, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        // For example, with method_4486 at 480 and method_4480 at 1920, a window x of 960 becomes
        // 960*480/1920 = 240; y scales the same way with method_4502 and method_4507.
        class_1041 display = client.method_22683();
        if (window != display.method_4490())
            return;
        // Window pixels to GUI-scaled coordinates.
        HudManager.drag(x * display.method_4486() / display.method_4480(),
                y * display.method_4502() / display.method_4507());
    }
}
