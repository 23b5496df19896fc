/*
 * After method_3129 of class_743 fills in its input record, GameHooks.input may replace it. When
 * it does, the movement vector is recomputed from the new record.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.modules.GameHooks;

import net.minecraft.class_10185;
import net.minecraft.class_241;
import net.minecraft.class_743;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_743.class)
public abstract class GameplayInputMixin extends class_744 {
    @Inject(method = "method_3129", at = @At("RETURN"))
    private void bellevo$input(CallbackInfo callback) {
        class_10185 input = GameHooks.input(field_54155);
        // Identity comparison: only a different instance counts as a change, so returning the same
        // object leaves both fields as method_3129 set them.
        if (input != field_54155) {
            field_54155 = input;
            // Each axis is one boolean minus its opposite, giving −1, 0 or 1, before method_35581
            // is applied. For example, comp_3161 and comp_3159 true with their opposites false
            // give (1, 1).
            field_55868 = new class_241((input.comp_3161() ? 1 : 0) - (input.comp_3162() ? 1 : 0),
                    (input.comp_3159() ? 1 : 0) - (input.comp_3160() ? 1 : 0)).method_35581();
        }
    }
}
