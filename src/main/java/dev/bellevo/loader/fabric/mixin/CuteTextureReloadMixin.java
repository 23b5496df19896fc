/*
 * Calls ModelTextureHooks.clear after each texture reload in class_1060 by chaining onto the
 * CompletableFuture that method_25931 returns.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.ModelTextureHooks;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1060;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1060.class)
public abstract class CuteTextureReloadMixin {
    @Inject(method = "method_25931", at = @At("RETURN"))
    private void bellevo$reload(CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        // thenRun fires only once the reload future completes normally, so a reload that completes
        // exceptionally skips clear. The clear itself is scheduled onto the client through
        // method_1551().execute instead of running wherever the future completes.
        cir.getReturnValue().thenRun(() -> class_310.method_1551().execute(ModelTextureHooks::clear));
    }
}
