/*
 * Lets CameraContract take over the class_4184 camera after method_19321 has positioned it.
 * CameraContract.place receives the camera, level, entity and partial tick plus two scratch
 * arrays. When it returns true, the arrays hold a yaw and pitch and an x, y and z, which are
 * applied through the shadowed method_19325 and method_19327.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.CameraContract;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 1100 is above the Mixin default of 1000, which sets where this mixin is applied
 * relative to others targeting class_4184.
 */
@Mixin(value = class_4184.class, priority = 1100)
public abstract class PreviewCameraMixin {
    /**
     * These arrays are static, so all camera instances share them. They are only read right after
     * place returns true. Index 0 is passed to method_19325 as yaw and index 1 as pitch.
     */
    @Unique
    private static final float[] bellevo$previewRotation = new float[2];
    @Unique
    private static final double[] bellevo$previewPosition = new double[3];

    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    @Shadow
    protected abstract void method_19327(double x, double y, double z);

    // The preview fills the shared arrays and, when it takes over, the camera is moved to them.
    @Inject(method = "method_19321", at = @At("TAIL"))
    private void bellevo$previewCamera(class_1937 level, class_1297 entity, boolean detached, boolean mirrored,
                                      float partialTick, CallbackInfo ci) {
        if (CameraContract.place((class_4184) (Object) this, level, entity, partialTick,
                bellevo$previewPosition, bellevo$previewRotation)) {
            method_19325(bellevo$previewRotation[0], bellevo$previewRotation[1]);
            method_19327(bellevo$previewPosition[0], bellevo$previewPosition[1], bellevo$previewPosition[2]);
        }
    }
}
