/*
 * Feeds block changes in class_638 into BlockContract. Every call of method_8413 reports the
 * position with its old and new state before the method body runs. method_41928 is bracketed:
 * serverUpdateStarted runs before its body and serverUpdateEnded at each return, both keyed by the
 * same position.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.BlockContract;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_638.class)
public abstract class PlaceLevelMixin {
    @Inject(method = "method_8413", at = @At("HEAD"))
    private void bellevo$placeBlockChanged(class_2338 pos, class_2680 oldState, class_2680 newState, int flags, CallbackInfo ci) {
        // This runs at HEAD, so BlockContract sees the change before the method body; the flags
        // argument is not passed on.
        BlockContract.blockChanged(pos, oldState, newState);
    }

    @Inject(method = "method_41928", at = @At("HEAD"))
    private void bellevo$placeServerStarted(class_2338 pos, class_2680 state, int flags, CallbackInfo ci) {
        BlockContract.serverUpdateStarted(pos);
    }

    @Inject(method = "method_41928", at = @At("RETURN"))
    private void bellevo$placeServerEnded(class_2338 pos, class_2680 state, int flags, CallbackInfo ci) {
        BlockContract.serverUpdateEnded(pos);
    }
}
