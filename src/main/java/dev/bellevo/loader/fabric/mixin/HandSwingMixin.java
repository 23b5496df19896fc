/*
 * Watches method_23667 on class_1309 at the point where field_6279 is written. For the client's
 * own player only, it reports the swing to HandVisuals with the hand and the duration from
 * method_6028, then notifies InteractionHooks. The hook fires before each such write in the
 * method.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.HandVisuals;
import dev.bellevo.loader.fabric.visual.InteractionHooks;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_310;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class HandSwingMixin {
    /**
     * Reports the local player's swing start, where the swing progress field is written.
     */
    @Inject(method = "method_23667(Lnet/minecraft/class_1268;Z)V", at = @At(value = "FIELD", target = "Lnet/minecraft/class_1309;field_6279:I", opcode = Opcodes.PUTFIELD))
    private void bellevo$swingStarts(class_1268 hand, boolean updateSelf, CallbackInfo ci) {
        // An identity comparison against class_310's field_1724 filters out every other entity.
        // When field_1724 is null, nothing matches and nothing is reported.
        if ((Object) this == class_310.method_1551().field_1724) {
            HandVisuals.onSwing(hand, ((HandSwingAccessor) this).bellevo$swingDuration());
            InteractionHooks.onSwing();
        }
    }
}
