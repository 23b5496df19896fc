/*
 * Lets ChatCommands' stats handler rewrite the scoreboard sidebar that method_1757 of class_329
 * draws. beginSidebar is told at its head; each entry's name then goes through lineForWidth where
 * the sidebar's width is measured and through lineForDraw where it is drawn. Ordinal 0 of both
 * calls is the objective's title, which is left alone, and the scores are measured elsewhere.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.ChatCommands;

import net.minecraft.class_2561;
import net.minecraft.class_329;
import net.minecraft.class_5348;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class FakeStatsSidebarMixin {
    @Inject(method = "method_1757", at = @At("HEAD"))
    private void bellevo$beginSidebar(CallbackInfo callback) {
        ChatCommands.beginSidebar();
    }

    @ModifyArg(method = "method_1757", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_327;method_27525(Lnet/minecraft/class_5348;)I", ordinal = 1))
    private class_5348 bellevo$lineWidth(class_5348 line) {
        return ChatCommands.lineForWidth((class_2561) line);
    }

    @ModifyArg(method = "method_1757", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_51439(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;IIIZ)V", ordinal = 1), index = 1)
    private class_2561 bellevo$lineDraw(class_2561 line) {
        return ChatCommands.lineForDraw(line);
    }
}
