/*
 * Forwards key events on the client's own window from method_1466 of class_309 to GameHooks, and
 * cancels the vanilla handling when interceptKey asks for it.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.modules.GameHooks;

import net.minecraft.class_11908;
import net.minecraft.class_309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public abstract class GameplayKeyboardMixin {
    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void bellevo$key(long window, int action, class_11908 raw, CallbackInfo callback) {
        if (window == class_310.method_1551().method_22683().method_4490()) {
            // key is always told first, then interceptKey is asked with the same values. Events
            // from any other window handle reach neither hook and run normally.
            GameHooks.key(raw.comp_4795(), raw.comp_4796(), action);
            if (GameHooks.interceptKey(raw.comp_4795(), raw.comp_4796(), action)) callback.cancel();
        }
    }
}
