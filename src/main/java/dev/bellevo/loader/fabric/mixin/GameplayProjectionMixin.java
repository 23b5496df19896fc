/*
 * At the head of every method_22710 call on class_761, hands the camera, model-view matrix and
 * basic projection matrix to Projector and then to VisualHooks, so both hold this frame's view
 * before that method's body runs. VisualHooks also gets the projection on its own and, as the
 * steady pair, the culling projection with the model-view matrix. Once the method returns, the
 * world is drawn and the after-world hooks of VisualHooks and GameHooks run.
 */
package dev.bellevo.loader.fabric.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.hud.Projector;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.VisualHooks;

import net.minecraft.class_4184;
import net.minecraft.class_761;
import net.minecraft.class_9779;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class GameplayProjectionMixin {
    @Inject(method = "method_22710", at = @At("HEAD"))
    private void bellevo$projection(class_9922 allocator, class_9779 delta, boolean outline, class_4184 camera, Matrix4f modelviewMatrix, Matrix4f basicProjectionMatrix, Matrix4f culling, GpuBufferSlice fog, Vector4f fogColor, boolean sky, CallbackInfo ci) {
        // Projector is fed before VisualHooks, and only VisualHooks also gets the fog slice. The
        // fog colour, outline and sky flags are received but never forwarded.
        Projector.beginFrame(camera, modelviewMatrix, basicProjectionMatrix);
        VisualHooks.view(camera, modelviewMatrix, basicProjectionMatrix, fog);
        VisualHooks.projection(basicProjectionMatrix);
        VisualHooks.steady(culling, modelviewMatrix);
    }

    @Inject(method = "method_22710", at = @At("RETURN"))
    private void bellevo$afterWorld(CallbackInfo ci) {
        VisualHooks.afterWorld();
        GameHooks.afterWorld();
    }
}
