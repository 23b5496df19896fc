/*
 * Lets ModuleHost rewrite the long returned by method_8532 on class_1937, but only for class_638
 * instances; every other subclass always gets the original value.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.ModuleHost;

import net.minecraft.class_1937;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1937.class)
public abstract class WorldTimeMixin {
    @Inject(method = "method_8532", at = @At("RETURN"), cancellable = true)
    private void bellevoLoader$time(CallbackInfoReturnable<Long> result) {
        if ((Object) this instanceof class_638 level) {
            long original = result.getReturnValueJ();
            long adjusted = ModuleHost.worldTime(level, original);
            // Writes back only when the value changed, so an unaltered result is left exactly as
            // the original method produced it.
            if (adjusted != original) {
                result.setReturnValue(adjusted);
            }
        }
    }
}
