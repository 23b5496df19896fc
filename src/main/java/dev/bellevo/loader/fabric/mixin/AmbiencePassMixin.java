/*
 * Adds the particles pass from VisualHooks at the end of the level renderer's frame-graph method.
 * It passes the same frame, the renderer's shadowed field_53081 and the fog buffer that the method
 * received.
 */
package dev.bellevo.loader.fabric.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.loader.fabric.visual.VisualHooks;

import net.minecraft.class_761;
import net.minecraft.class_9909;
import net.minecraft.class_9960;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class AmbiencePassMixin {
    @Shadow
    @Final
    private class_9960 field_53081;

    /**
     * TAIL, so the pass is added after every pass the vanilla method added to the frame.
     */
    @Inject(method = "method_62201", at = @At("TAIL"))
    private void bellevo$ambience(class_9909 frame, GpuBufferSlice fogBuffer, CallbackInfo ci) {
        VisualHooks.particles(frame, field_53081, fogBuffer);
    }
}
