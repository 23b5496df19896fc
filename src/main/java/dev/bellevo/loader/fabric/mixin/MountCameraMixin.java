/*
 * Rewrites three values used by the camera setup in class_4184's method_19321, working from the
 * shadowed entity, flag and float fields. The position passed to method_19327 and the second
 * rotation passed to method_19325 are copied into arrays that GameHooks edits in place, then
 * checked and written back. The distance passed to method_19318 is replaced by GameHooks' return
 * value.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.GameHooks;

import net.minecraft.class_1297;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(class_4184.class)
public abstract class MountCameraMixin {
    @Shadow private class_1297 field_18711;
    @Shadow private boolean field_18719;
    @Shadow private float field_47549;

    @ModifyArgs(method =
            "method_19321", at = @At(
            value = "INVOKE", target =
            "Lnet/minecraft/class_4184;method_19327(DDD)V"))
    private void bellevo$mountFocus(Args arguments) {
        // The boxed Double arguments are unboxed into a mutable array because cameraPosition
        // changes the values in place instead of returning them.
        double[] position = new double[]{
                (Double) arguments.get(0),
                (Double) arguments.get(1),
                (Double) arguments.get(2)
        };
        GameHooks.cameraPosition(field_18711, field_18719, field_47549, position);
        for (int index = 0; index < position.length; ++index) {
            // A NaN or infinite component throws instead of placing the camera there. Components
            // before the bad one have already been written into arguments, but the exception
            // aborts the frame's setup anyway.
            if (!Double.isFinite(position[index])) {
                throw new IllegalStateException("Invalid garage camera");
            }
            arguments.set(index, position[index]);
        }
    }

    /**
     * ordinal = 1 targets only the second method_19325 call in method_19321, so the first call
     * keeps its original angles.
     */
    @ModifyArgs(method =
            "method_19321", at = @At(
            value = "INVOKE", target =
            "Lnet/minecraft/class_4184;method_19325(FF)V",
            ordinal = 1))
    private void bellevo$drivingView(Args arguments) {
        float[] rotation = new float[]{
                (Float) arguments.get(0),
                (Float) arguments.get(1)
        };
        GameHooks.cameraRotation(field_18711, field_47549, rotation);
        for (int index = 0; index < rotation.length; ++index) {
            // Rotation gets the same finiteness check as position; both angles are always unboxed,
            // passed through GameHooks and written back in order.
            if (!Float.isFinite(rotation[index])) {
                throw new IllegalStateException("Invalid garage rotation");
            }
            arguments.set(index, rotation[index]);
        }
    }

    /**
     * index = 0 selects the float argument of method_19318. GameHooks receives the original
     * distance, and its result is passed on in its place.
     */
    @ModifyArg(method = "method_19321",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4184;method_19318(F)F"), index = 0)
    private float bellevo$mountDistance(float cameraDistance) {
        return GameHooks.cameraDistance(field_18711, field_18719, field_47549, cameraDistance);
    }
}
