/*
 * Gives KnifeContract first say over class_10442's method_65596. It receives the state, stack,
 * context and the possibly null owner, but not the level or the seed. A true result cancels the
 * original, so the state is then left exactly as KnifeContract.update filled it.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.KnifeContract;

import net.minecraft.class_10442;
import net.minecraft.class_10444;
import net.minecraft.class_11566;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_811;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_10442.class)
public abstract class KnifeItemModelMixin {
    @Inject(method = "method_65596", at = @At("HEAD"), cancellable = true)
    private void bellevo$knifeItem(class_10444 state, class_1799 stack, class_811 context, @Nullable class_1937 level, @Nullable class_11566 owner, int seed, CallbackInfo ci) {
        if (KnifeContract.update(state, stack, context, owner))
            ci.cancel();
    }
}
