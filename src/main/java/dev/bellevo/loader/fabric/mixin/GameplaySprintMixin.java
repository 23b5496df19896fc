/*
 * Rewrites the first boolean argument of method_5728 on class_1309 before its body runs, so the
 * method works with whatever GameHooks.sprint returns for this entity and the requested value.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.modules.GameHooks;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1309.class)
public abstract class GameplaySprintMixin {
    @ModifyVariable(method = "method_5728", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private boolean bellevo$sprint(boolean sprinting) {
        return GameHooks.sprint((class_1309) (Object) this, sprinting);
    }
}
