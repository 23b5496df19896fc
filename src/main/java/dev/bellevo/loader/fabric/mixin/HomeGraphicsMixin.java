/*
 * Intercepts drawing calls on class_332. VisualContract may take over sprite blits, texture blits
 * and fills, and the vanilla draw is cancelled whenever it reports true. Each takeover is gated on
 * VisualContract.active, so when that is false all three behave as vanilla. The scissor hooks are
 * not gated and never cancel, so VisualContract sees every method_44379 and method_44380 call in
 * either state.
 */
package dev.bellevo.loader.fabric.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.bellevo.loader.fabric.visual.VisualContract;

import net.minecraft.class_2960;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_332.class)
public abstract class HomeGraphicsMixin {
    @Inject(method = "method_52707(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIIII)V", at = @At("HEAD"), cancellable = true)
    private void bellevo$sprite(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height, int color, CallbackInfo ci) {
        // Only the sprite id, position, size and colour reach VisualContract; the pipeline is not
        // passed.
        if (VisualContract.active() && VisualContract.sprite(sprite, x, y, width, height, color)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_25293(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIFFIIIIIII)V", at = @At("HEAD"), cancellable = true)
    private void bellevo$texture(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int color, CallbackInfo ci) {
        // Unlike the sprite hook, this one gets no colour, UV or texture-size values, only the
        // texture id, position and size.
        if (VisualContract.active() && VisualContract.texture(texture, x, y, width, height)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_25294(IIIII)V", at = @At("HEAD"), cancellable = true)
    private void bellevo$fill(int x0, int y0, int x1, int y1, int color, CallbackInfo ci) {
        // fill also receives this class_332 instance. The corners are passed exactly as received,
        // in whatever order they arrive.
        if (VisualContract.active() && VisualContract.fill((class_332) (Object) this, x0, y0, x1, y1, color)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_44379", at = @At("HEAD"))
    private void bellevo$scissor(int x0, int y0, int x1, int y1, CallbackInfo ci) {
        // Reports the four bounds without cancelling, so vanilla's method_44379 still runs after
        // VisualContract.scissor.
        VisualContract.scissor((class_332) (Object) this, x0, y0, x1, y1);
    }

    @Inject(method = "method_44380", at = @At("HEAD"))
    private void bellevo$unscissor(CallbackInfo ci) {
        // Pairs with bellevo$scissor: VisualContract.unscissor is called on every method_44380
        // call, before vanilla's own body runs.
        VisualContract.unscissor();
    }
}
