/*
 * Keeps the value that class_7764's method_45818 returns on each instance. Through the
 * SpriteFrameHolder interface it exposes that value together with the shadowed field_40540 image
 * array, so other code can read a sprite's images and its class_12298 result.
 */
package dev.bellevo.loader.fabric.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.loader.fabric.visual.SpriteFrameHolder;

import net.minecraft.class_1011;
import net.minecraft.class_7764;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_7764.class)
public abstract class LowFireSpriteMixin implements SpriteFrameHolder {
    @Shadow class_1011[] field_40540;
    /**
     * This stays null until method_45818 has returned on this instance, and it is also null if
     * that method returns null.
     */
    @Unique private class_7764.@Nullable class_12298 bellevo$animation;

    @Inject(method = "method_45818",
            at = @At("RETURN"))
    private void bellevo$rememberAnimation(GpuBufferSlice imageInfo, int backgroundColor,
                                          CallbackInfoReturnable<class_7764.class_12298> callback) {
        // Injected at RETURN, so each new call overwrites the value stored by the previous one.
        bellevo$animation = callback.getReturnValue();
    }

    @Override
    public class_1011[] bellevo$images() {
        // Returns the shadowed array itself, so changes made through it reach the instance.
        return field_40540;
    }

    @Override
    public class_7764.@Nullable class_12298 bellevo$animation() {
        return bellevo$animation;
    }
}
