/*
 * Offers each mouse turn that method_1606 of class_312 would apply to the player to
 * CameraHooks.turn first. When a camera controller takes the turn, the player keeps its
 * direction.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import dev.bellevo.loader.fabric.visual.CameraHooks;

import net.minecraft.class_312;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_312.class)
public abstract class FreelookTurnMixin {
    @WrapWithCondition(method = "method_1606",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_5872(DD)V"))
    private boolean bellevo$freelookTurn(class_746 player, double yaw, double pitch) {
        return !CameraHooks.turn(yaw, pitch);
    }
}
