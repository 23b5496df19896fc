/*
 * Routes attack and use timing in class_310 through GameHooks. Inside method_1508, the call to
 * method_1536 is gated by allowAttackClick, and beforeAttack runs just before the first
 * method_6115 call there. method_1536 itself reports to startAttack on entry. The constant 4 in
 * method_1583 is replaced by repeatUse.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bellevo.loader.fabric.modules.GameHooks;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public abstract class GameplayInteractionMixin {
    @WrapOperation(method = "method_1508", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_310;method_1536()Z"))
    private boolean bellevo$attackClick(class_310 client, Operation<Boolean> attack) {
        // Evaluation order matters: when allowAttackClick returns false, method_1536 is never
        // called and the expression is false, so startAttack is not reached through this path
        // either.
        return GameHooks.allowAttackClick(client) && attack.call(client);
    }

    @Inject(method = "method_1536", at = @At("HEAD"))
    private void bellevo$startAttack(CallbackInfoReturnable<Boolean> callback) {
        GameHooks.startAttack((class_310) (Object) this);
    }

    @Inject(method = "method_1508", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_6115()Z", ordinal = 0))
    private void bellevo$attack(CallbackInfo callback) {
        // ordinal = 0 targets only the first method_6115 call in method_1508.
        GameHooks.beforeAttack((class_310) (Object) this);
    }

    /**
     * require = 1 and allow = 1 make the injection fail unless exactly one int constant 4 exists
     * in method_1583. A change in that method is therefore caught at load instead of silently
     * altering another 4.
     */
    @ModifyConstant(method = "method_1583", constant = @Constant(intValue = 4), require = 1, allow = 1)
    private int bellevo$repeat(int vanilla) {
        // repeatUse receives 4, and its return value is used in its place.
        return GameHooks.repeatUse(vanilla);
    }
}
