/*
 * After class_743's method_3129 has computed this tick's input, lets GameHooks rewrite the
 * inherited field_55868 and field_54155 values, using the client instance.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.GameHooks;

import net.minecraft.class_310;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_743.class)
public abstract class MountInputMixin extends class_744 {
    @Inject(method = "method_3129", at = @At("TAIL"))
    private void bellevo$mountThrottle(CallbackInfo callback) {
        // field_55868 is updated first, while field_54155 still holds this tick's original value.
        // Swapping the two lines would pass the rewritten value to moveInput instead.
        field_55868 = GameHooks.moveInput(class_310.method_1551(), field_55868, field_54155);
        field_54155 = GameHooks.keyInput(class_310.method_1551(), field_54155);
    }
}
