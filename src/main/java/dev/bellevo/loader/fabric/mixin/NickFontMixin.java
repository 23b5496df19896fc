/*
 * Routes both text forms through NickContract before class_327 draws them. At the head of
 * method_71795 and method_37296, the class_5481 argument is replaced with
 * NickContract.sequence(text). Inside method_71796, the call to class_5223.method_27479 is swapped
 * for NickContract.iterate while NickContract is active.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bellevo.loader.fabric.visual.NickContract;

import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5224;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/// Applies the nickname mask to sequences and strings before the font prepares them for drawing, and to outlined
/// text.
@Mixin(class_327.class)
public abstract class NickFontMixin {
    /**
     * Unlike the String wrapper below, this hook makes no active() check, so every call passes its
     * sequence through NickContract.sequence.
     */
    @ModifyVariable(
            method = "method_71795(Lnet/minecraft/class_5481;FFIZZI)Lnet/minecraft/class_327$class_11465;",
            at = @At("HEAD"),
            argsOnly = true
    )
    private class_5481 bellevo$hideNames(class_5481 text) {
        return NickContract.sequence(text);
    }

    /**
     * Only the walk of the string into the class_5224 sink is replaced. The boolean from
     * NickContract.iterate stands in for method_27479's result, and the rest of method_71796 runs
     * as usual.
     */
    @WrapOperation(
            method = "method_71796(Ljava/lang/String;FFIZI)Lnet/minecraft/class_327$class_11465;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_5223;method_27479(Ljava/lang/String;Lnet/minecraft/class_2583;Lnet/minecraft/class_5224;)Z"
            )
    )
    private boolean bellevo$hideNames(String text, class_2583 style, class_5224 sink, Operation<Boolean> original) {
        return NickContract.active()
                ? NickContract.iterate(text, style, sink)
                : original.call(text, style, sink);
    }

    @ModifyVariable(method = "method_37296", at = @At("HEAD"), argsOnly = true)
    private class_5481 bellevo$hideOutlined(class_5481 text) {
        return NickContract.sequence(text);
    }
}
