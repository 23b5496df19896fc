/*
 * Appends SkyHooks.sky to the end of method_74926 on class_9975, passing it the class_12076
 * argument after the normal method body has finished with it.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.SkyHooks;

import net.minecraft.class_12076;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_9975.class)
public abstract class CyberspaceSkyMixin {
    @Inject(method = "method_74926", at = @At("RETURN"))
    private void bellevo$cyberspaceSky(class_638 level, float partial, class_4184 camera, class_12076 fog, CallbackInfo ci) {
        // Only fog is forwarded; level, partial tick and camera are ignored. Because this runs at
        // RETURN, sky sees the fog object as the method leaves it.
        SkyHooks.sky(fog);
    }
}
