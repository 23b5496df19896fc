/*
 * Sets class_8242's field_43305 to null at the head of method_49868 whenever
 * NickContract.generation() has moved since the last call on this instance. The method then runs
 * with that array null.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.NickContract;

import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_5481;
import net.minecraft.class_8242;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Drops the sign's cached rendered lines when the nickname generation changes.
@Mixin(class_8242.class)
public abstract class NickSignTextMixin {
    @Shadow
    private class_5481 @Nullable [] field_43305;
    /**
     * Starts at 0 like any int field, so a first call that sees generation 0 leaves field_43305 in
     * place.
     */
    @Unique
    private int bellevo$nickGeneration;

    @Inject(method = "method_49868", at = @At("HEAD"))
    private void bellevo$refresh(boolean filtered, Function<class_2561, class_5481> split, CallbackInfoReturnable<class_5481[]> callback) {
        int generation = NickContract.generation();
        // Any difference counts, not only an increase. The stored value is updated at once, so
        // each change clears this instance's array only once.
        if (generation != this.bellevo$nickGeneration) {
            this.bellevo$nickGeneration = generation;
            this.field_43305 = null;
        }
    }
}
