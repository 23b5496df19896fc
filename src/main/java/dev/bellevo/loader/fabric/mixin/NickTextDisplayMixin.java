/*
 * Sets field_42442 to null at the head of class_8113.class_8123.method_48905 whenever
 * NickContract.generation() differs from the value this instance last saw. The method then runs
 * with nothing held in that field.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.NickContract;

import net.minecraft.class_8113;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Drops the text display's cached lines when the nickname generation changes.
@Mixin(class_8113.class_8123.class)
public abstract class NickTextDisplayMixin {
    @Shadow
    private class_8113.class_8123.@Nullable class_8125 field_42442;
    /**
     * Starts at 0, so a first call that sees generation 0 leaves field_42442 as it is.
     */
    @Unique
    private int bellevo$nickGeneration;

    @Inject(method = "method_48905", at = @At("HEAD"))
    private void bellevo$refresh(
            class_8113.class_8123.class_8127 splitter,
            CallbackInfoReturnable<class_8113.class_8123.class_8125> callback
    ) {
        int generation = NickContract.generation();
        // Tracked per instance, so each text display clears its own field once after a generation
        // change.
        if (generation != this.bellevo$nickGeneration) {
            this.bellevo$nickGeneration = generation;
            this.field_42442 = null;
        }
    }
}
