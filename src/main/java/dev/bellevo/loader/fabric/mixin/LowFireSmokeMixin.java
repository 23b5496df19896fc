/*
 * Suppresses the particle calls inside class_4770's method_9496 while ActiveStates reports an
 * active state, and leaves the rest of that method running.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import dev.bellevo.loader.fabric.visual.ActiveStates;

import net.minecraft.class_1937;
import net.minecraft.class_2394;
import net.minecraft.class_4770;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_4770.class)
public abstract class LowFireSmokeMixin {
    private static final String ADD_PARTICLE =
            "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V";

    /**
     * WrapWithCondition runs the wrapped method_8406 call only when this method returns true; it
     * must declare the same parameters as that call, even though none of them are read.
     */
    @WrapWithCondition(method = "method_9496",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1937;method_8406(Lnet/minecraft/class_2394;DDDDDD)V"))
    private boolean bellevo$noSmoke(class_1937 level, class_2394 particle,
                                   double x, double y, double z, double dx, double dy, double dz) {
        // While ActiveStates.active() is true, every matching particle call in method_9496 is
        // skipped, and no particle is added in its place.
        return !ActiveStates.active();
    }
}
