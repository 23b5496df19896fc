/*
 * Reshapes class_442 while a skin is in use. The draw method method_25394 is changed in three
 * ways: its first two int arguments pass through ScreenHooks.maskPointer, three of its calls are
 * wrapped so they vanish while VisualContract is active, and at its tail ScreenHooks.render draws
 * on top with the current splash text. Clicks in method_25402 go to ScreenHooks.mouseClicked
 * first, and only a click the screen left unhandled is tried with ScreenContract.plant. Two tests
 * are used: skins(this) for input and fade, and active() for drawing.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bellevo.loader.fabric.visual.ScreenContract;
import dev.bellevo.loader.fabric.visual.ScreenHooks;
import dev.bellevo.loader.fabric.visual.VisualContract;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_8020;
import net.minecraft.class_8519;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a skin is active the title screen's own logo, splash and version line are
 * skipped and the skin's chrome is drawn on top instead.
 */
@Mixin(class_442.class)
public abstract class HomeTitleMixin extends class_437 {
    /**
     * Needed only so the class compiles against class_437's constructor; Mixin does not merge
     * mixin constructors into the target, so it never runs.
     */
    protected HomeTitleMixin(class_2561 title) {
        super(title);
    }

    @Shadow
    private boolean field_18222;
    @Shadow
    private @Nullable class_8519 field_2586;

    // Turns off the title screen's own fade-in when it is skinned.
    @Inject(method = "method_25426", at = @At("HEAD"))
    private void bellevo$noFade(CallbackInfo ci) {
        // Injected at the head of method_25426, so the flag is cleared before the rest of that
        // method reads it.
        if (VisualContract.skins(this))
            field_18222 = false;
    }

    // The logo.
    @WrapOperation(
            method = "method_25394",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_8020;method_48209(Lnet/minecraft/class_332;IF)V")
    )
    private void bellevo$logo(class_8020 logo, class_332 g, int width, float alpha, Operation<Void> original) {
        if (!VisualContract.active())
            original.call(logo, g, width, alpha);
    }

    // The yellow splash under the logo.
    @WrapOperation(
            method = "method_25394",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_8519;method_51453(Lnet/minecraft/class_332;ILnet/minecraft/class_327;F)V")
    )
    private void bellevo$splash(class_8519 splash, class_332 g, int width, class_327 font, float alpha, Operation<Void> original) {
        if (!VisualContract.active())
            original.call(splash, g, width, font, alpha);
    }

    // The version line.
    @WrapOperation(
            method = "method_25394",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25303(Lnet/minecraft/class_327;Ljava/lang/String;III)V")
    )
    private void bellevo$version(class_332 g, class_327 font, String text, int x, int y, int color, Operation<Void> original) {
        // A WrapOperation with no ordinal wraps every call to this method_25303 descriptor in
        // method_25394, so any other text drawn that way there is dropped too while active.
        if (!VisualContract.active())
            original.call(g, font, text, x, y, color);
    }

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void bellevo$chrome(class_332 g, int mX, int mY, float td, CallbackInfo ci) {
        if (!VisualContract.active())
            return;
        // Read once into a local because the field may be null; a null splash becomes a null text
        // argument rather than a call through the accessor.
        class_8519 line = field_2586;
        ScreenHooks.render(
                (class_442) (Object) this,
                line == null ? null : ((HomeSplashAccessor) line).bellevo$text()
        );
    }

    /**
     * Ordinal 0 picks the first int parameter, mX, and ordinal 1 below picks mY. Both are replaced
     * before the original body reads them, so all its pointer tests see the masked values.
     */
    @ModifyVariable(method = "method_25394", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int bellevo$maskX(int mouse) {
        return VisualContract.skins(this) ? ScreenHooks.maskPointer(mouse) : mouse;
    }

    @ModifyVariable(method = "method_25394", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int bellevo$maskY(int mouse) {
        return VisualContract.skins(this) ? ScreenHooks.maskPointer(mouse) : mouse;
    }

    /**
     * A left click that nothing on the screen handled is offered to the background.
     */
    @Inject(method = "method_25402", at = @At("RETURN"), cancellable = true)
    private void bellevo$plant(class_11909 event, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        // Runs after the original body. getReturnValueZ reads its boolean result, and plant is
        // asked only when that result is false, the button code is 0 and the screen is skinned,
        // with && stopping at the first failing test.
        if (!cir.getReturnValueZ()
                && event.method_74245() == 0
                && VisualContract.skins(this)
                && ScreenContract.plant(event.comp_4798(), event.comp_4799()))
            cir.setReturnValue(true);
    }

    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void bellevo$click(class_11909 event, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value on a cancellable inject ends the method at once, so a click that
        // ScreenHooks.mouseClicked accepts never reaches the screen's own widgets.
        if (VisualContract.skins(this)
                && ScreenHooks.mouseClicked(event.comp_4798(), event.comp_4799(), event.method_74245()))
            cir.setReturnValue(true);
    }
}
