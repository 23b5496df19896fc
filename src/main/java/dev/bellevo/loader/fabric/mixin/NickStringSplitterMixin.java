/*
 * Makes class_5225 measure, cut and wrap using NickContract. While NickContract is active, the two
 * width methods are cancelled at their head with NickContract.width(text, field_24216). The
 * sequence width, cut and wrap methods have their argument replaced with NickContract.sequence or
 * NickContract.text before running.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.NickContract;

import net.minecraft.class_5225;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Measures, cuts and wraps text with the nickname mask applied.
@Mixin(class_5225.class)
public abstract class NickStringSplitterMixin {
    /**
     * The class_5225.class_5231 held by this instance, passed on to NickContract.width so each
     * replaced width is computed with it.
     */
    @Shadow
    @Final
    class_5225.class_5231 field_24216;

    @Inject(method = "method_27482(Ljava/lang/String;)F", at = @At("HEAD"), cancellable = true)
    private void bellevo$widthOfString(@Nullable String text, CallbackInfoReturnable<Float> callback) {
        // A null string is left to the original method, as is every string while NickContract is
        // inactive.
        if (text != null && NickContract.active()) {
            callback.setReturnValue(NickContract.width(text, this.field_24216));
        }
    }

    @Inject(method = "method_27488(Lnet/minecraft/class_5348;)F", at = @At("HEAD"), cancellable = true)
    private void bellevo$widthOfText(class_5348 text, CallbackInfoReturnable<Float> callback) {
        // Text that is a NickContract.NickMarker is left to the original measure, as is all text
        // while NickContract is inactive.
        if (!(text instanceof NickContract.NickMarker) && NickContract.active()) {
            callback.setReturnValue(NickContract.width(text, this.field_24216));
        }
    }

    /**
     * Unlike the two width hooks, this one makes no active() check; every sequence passes through
     * NickContract.sequence.
     */
    @ModifyVariable(method = "method_30875(Lnet/minecraft/class_5481;)F", at = @At("HEAD"), argsOnly = true)
    private class_5481 bellevo$widthOfSequence(class_5481 text) {
        return NickContract.sequence(text);
    }

    /**
     * Both method_27490 and method_29971 (below) receive NickContract.text(text) instead of their
     * argument. The cut points and line breaks they compute therefore follow the returned text.
     */
    @ModifyVariable(
            method = "method_27490",
            at = @At("HEAD"),
            argsOnly = true
    )
    private class_5348 bellevo$cut(class_5348 text) {
        return NickContract.text(text);
    }

    @ModifyVariable(
            method = "method_29971(Lnet/minecraft/class_5348;ILnet/minecraft/class_2583;Ljava/util/function/BiConsumer;)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private class_5348 bellevo$wrap(class_5348 text) {
        return NickContract.text(text);
    }
}
