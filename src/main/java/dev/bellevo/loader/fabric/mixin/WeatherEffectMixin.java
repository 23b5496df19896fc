/*
 * Suppresses precipitation and its ambient sound on class_9976 while the "weather" module is
 * active, by cancelling both methods at their head. The precipitation hook empties its result
 * object before cancelling and steps aside entirely while the "mirror-capture" hook is claimed.
 * The sound hook has no such exception.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.modules.GameHooks;

import net.minecraft.class_12077;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_4066;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_9976;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_9976.class)
public abstract class WeatherEffectMixin {
    @Inject(method = "method_62315", at = @At("HEAD"), cancellable = true)
    private void bellevo$precipitation(class_1937 level, int ticks, float tick, class_243 cameraPos,
                                      class_12077 result, CallbackInfo callback) {
        // Either condition lets the original method run unchanged and fill result itself.
        if (!ModuleHost.moduleActive("weather") || GameHooks.claimed("mirror-capture")) {
            return;
        }
        // Zeroes the float and clears both collections so the cancelled call leaves result empty
        // rather than holding whatever it held before.
        result.field_63103 = 0.0f;
        result.field_63101.clear();
        result.field_63102.clear();
        callback.cancel();
    }

    @Inject(method = "method_62319", at = @At("HEAD"), cancellable = true)
    private void bellevo$rainSound(class_638 level, class_4184 camera, int ticks, class_4066 renderState,
                                  int radius, CallbackInfo callback) {
        // Checks only the module flag, so rain sound stays muted even during a mirror capture.
        if (ModuleHost.moduleActive("weather")) {
            callback.cancel();
        }
    }
}
