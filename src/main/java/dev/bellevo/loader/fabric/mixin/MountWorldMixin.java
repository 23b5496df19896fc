/*
 * Brackets class_761's method_22710 with GameHooks calls. worldStart receives the camera and the
 * view and projection matrices before the method body runs, and worldEnd is called when the method
 * returns. As a result, any state that worldStart sets is closed by a matching worldEnd on each
 * normal return.
 */
package dev.bellevo.loader.fabric.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.loader.fabric.visual.GameHooks;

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
public abstract class MountWorldMixin {
    /**
     * Injected at HEAD, so GameHooks gets the camera and matrices before any of the original
     * rendering uses them.
     */
    @Inject(method =
            "method_22710", at = @At("HEAD"))
    private void bellevo$mountWorldStart(class_9922 resources, class_9779 ticks, boolean outline,
                                        class_4184 camera, Matrix4f view, Matrix4f projection,
                                        Matrix4f projected, GpuBufferSlice fog, Vector4f clearColor,
                                        boolean clearDepth, CallbackInfo callback) {
        GameHooks.worldStart(camera, view, projection);
    }

    /**
     * A RETURN injection fires only on normal returns, so if method_22710 throws, worldEnd is not
     * called for that pass.
     */
    @Inject(method =
            "method_22710", at = @At("RETURN"))
    private void bellevo$mountWorldEnd(CallbackInfo callback) {
        GameHooks.worldEnd();
    }
}
