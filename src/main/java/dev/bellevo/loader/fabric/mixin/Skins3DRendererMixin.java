/*
 * Ties four class_1007 points to AvatarModelVisuals and PaintVisuals. After construction, the
 * model is tagged through SkinLayers with the slim flag, and the context's method_64071 result
 * goes to PaintVisuals.equipment. After method_62604 fills a class_10055 from a class_11890, size,
 * armor hiding and paint extraction run in that order. method_23205 is hooked twice: once at its
 * head, and again right after the arm's method_41923 call.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.visual.AvatarModelVisuals;
import dev.bellevo.loader.fabric.visual.PaintVisuals;
import dev.bellevo.model.SkinLayers;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_11890;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1007.class)
public abstract class Skins3DRendererMixin {
	/**
	 * The cast requires the model from method_4038 to implement SkinLayers; otherwise it throws
	 * ClassCastException at construction.
	 */
	@Inject(method = "<init>", at = @At("TAIL"))
	private void bellevo$body(class_5617.class_5618 context, boolean slim, CallbackInfo callback) {
		Object model = ((class_1007) (Object) this).method_4038();
		((SkinLayers) model).bellevo$body(slim);
		PaintVisuals.equipment(context.method_64071());
	}

	@Inject(method = "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V",
			at = @At("TAIL"))
	private void bellevo$height(class_11890 avatar, class_10055 state, float partialTick,
			CallbackInfo callback) {
		AvatarModelVisuals.size(avatar, state);
		AvatarModelVisuals.hideArmor(avatar, state);
		PaintVisuals.extract(avatar, state);
	}

	/**
	 * Runs before the original hand method draws anything, giving AvatarModelVisuals the model
	 * cast to class_591, the skin id and the arm.
	 */
	@Inject(method = "method_23205", at = @At("HEAD"))
	private void bellevo$hand(class_4587 poseStack, class_11659 collector, int light,
			class_2960 skin, class_630 arm, boolean sleeve, CallbackInfo callback) {
		AvatarModelVisuals.hand((class_591) (Object) ((class_1007) (Object) this).method_4038(), skin, arm);
	}

	/**
	 * Shift AFTER places this right after method_41923 on the arm. handPose therefore adjusts the
	 * arm after that call and before the rest of the method uses it.
	 */
	@Inject(method = "method_23205", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/class_630;method_41923()V", shift = At.Shift.AFTER))
	private void bellevo$pawPose(class_4587 poseStack, class_11659 collector, int light,
			class_2960 skin, class_630 arm, boolean sleeve, CallbackInfo callback) {
		AvatarModelVisuals.handPose(arm);
	}
}
