/*
 * Turns the class_408 screen into a HUD editing surface. After its draw method runs, HudEditor
 * draws an overlay over it. Key presses, mouse presses and scrolls are offered to HudEditor or
 * HudManager at the head of each handler, and a true answer returns true at once, so the screen never
 * handles that event. Closing through method_25432 calls HudManager.release.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.hud.HudEditor;
import dev.bellevo.hud.HudManager;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_408.class)
public abstract class HudChatEditorMixin {
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void overlay(class_332 g, int x, int y, float partialTick, CallbackInfo callback) {
        HudEditor.renderOverlay(g, (class_408) (Object) this);
    }

    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
    private void key(class_11908 event, CallbackInfoReturnable<Boolean> callback) {
        if (HudEditor.keyPressed(event.comp_4795()))
            callback.setReturnValue(true);
    }

    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void press(class_11909 event, boolean repeated, CallbackInfoReturnable<Boolean> callback) {
        if (HudManager.press(event.comp_4798(), event.comp_4799(), event.method_74245()))
            callback.setReturnValue(true);
    }

    @Inject(method = "method_25401", at = @At("HEAD"), cancellable = true)
    private void scroll(double x, double y, double horizontal, double vertical, CallbackInfoReturnable<Boolean> callback) {
        // Only the vertical scroll amount is passed on; the horizontal one is ignored.
        if (HudManager.scroll(x, y, vertical))
            callback.setReturnValue(true);
    }

    @Inject(method = "method_25432", at = @At("HEAD"))
    private void close(CallbackInfo callback) {
        // Not cancellable: release runs, and the screen's own method_25432 still proceeds.
        HudManager.release();
    }
}
