/*
 * Decides how the cape layer submits its model for each avatar state. A state in a closed cabin
 * gets no cape at all. A state whose skin SkinContract.wears either goes fully to ModelHooks, or
 * gets the vanilla cape plus a second glow submit. Every other state gets the unchanged vanilla
 * call.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bellevo.loader.fabric.visual.CabinHooks;
import dev.bellevo.loader.fabric.visual.ModelHooks;
import dev.bellevo.loader.fabric.visual.SkinContract;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_11683;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_972;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_972.class)
public abstract class CapeLayerMixin {
    /**
     * The layer's own model, used for the custom paths instead of the model argument, which is
     * typed only as class_3879.
     */
    @Shadow
    @Final
    private class_572<class_10055> field_53206;

    @WrapOperation(method = "method_4177(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10055;FF)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11659;method_73489(Lnet/minecraft/class_3879;Ljava/lang/Object;Lnet/minecraft/class_4587;Lnet/minecraft/class_1921;IIILnet/minecraft/class_11683$class_11792;)V"))
    private void bellevo$cape(class_11659 collector, class_3879<?> model, Object state, class_4587 poses, class_1921 type, int light, int overlay, int outline, class_11683.@Nullable class_11792 crumbling, Operation<Void> original) {
        // Returning without calling original drops the cape for this state entirely.
        if (state instanceof class_10055 closed && CabinHooks.inClosedCabin(closed)) return;
        // state arrives as Object, so the pattern match both checks and casts it before reading
        // the skin field.
        if (state instanceof class_10055 avatar && SkinContract.wears(avatar.field_53520)) {
            // When ModelHooks is active it replaces both the vanilla cape and the glow submit.
            if (ModelHooks.active()) {
                ModelHooks.submit(field_53206, avatar, poses, collector, light, outline);
                return;
            }
            original.call(collector, model, state, poses, type, light, overlay, outline, crumbling);
            // A second submit with the same poses and light, using the render type built for
            // bellevo:cape/glow, overlay class_4608.field_21444, outline 0 and no crumbling.
            collector.method_73489(field_53206, avatar, poses, class_12249.method_76014(class_2960.method_60655("bellevo", "cape/glow")), light, class_4608.field_21444, 0, null);
            return;
        }
        // Every state not matched above gets the exact vanilla call.
        original.call(collector, model, state, poses, type, light, overlay, outline, crumbling);
    }
}
