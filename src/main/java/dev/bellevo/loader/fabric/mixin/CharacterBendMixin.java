/*
 * Lets every model part carry a bend amount and direction through the Bendable interface. Callers
 * set both with bellevo$bend(amount, direction). method_41923 clears the amount and keeps the
 * direction. While the amount is non-zero, a render of the part is wrapped by ArmBend.begin at
 * HEAD and ArmBend.end at RETURN, with the part's class_628 list. An amount of 0 means no bend and
 * leaves rendering untouched.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.bend.ArmBend;
import dev.bellevo.bend.Bendable;

import java.util.List;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_630.class)
public abstract class CharacterBendMixin implements Bendable {
    @Shadow
    @Final
    private List<class_630.class_628> field_3663;
    /**
     * Starts at 0 for every part, so unbent parts skip ArmBend.
     */
    @Unique
    private float bellevo$bend;
    @Unique
    private float bellevo$bendDirection;

    @Override
    public float bellevo$bend() {
        return bellevo$bend;
    }

    @Override
    public float bellevo$bendDirection() {
        return bellevo$bendDirection;
    }

    @Override
    public void bellevo$bend(float amount, float direction) {
        bellevo$bend = amount;
        bellevo$bendDirection = direction;
    }

    @Inject(method = "method_41923", at = @At("TAIL"))
    private void bellevo$straighten(CallbackInfo ci) {
        // Only the amount is cleared; the direction stays but is ignored while the amount is 0.
        bellevo$bend = 0;
    }

    @Inject(method = "method_22699(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V", at = @At("HEAD"))
    private void bellevo$bendBegin(class_4587 poseStack, class_4588 consumer, int packedLight, int packedOverlay, int color, CallbackInfo ci) {
        // The != 0 test is exact, so -0.0f also counts as no bend.
        if (bellevo$bend != 0) ArmBend.begin(this, field_3663, bellevo$bend, bellevo$bendDirection);
    }

    @Inject(method = "method_22699(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V", at = @At("RETURN"))
    private void bellevo$bendEnd(class_4587 poseStack, class_4588 consumer, int packedLight, int packedOverlay, int color, CallbackInfo ci) {
        // Uses the same test as the HEAD hook, so end is called only for a render where begin was
        // called, provided the amount did not change during the render.
        if (bellevo$bend != 0) ArmBend.end(this);
    }
}
