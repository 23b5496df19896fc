/*
 * Wraps a render submission collector so that model, part, quad and block draws submitted without
 * an outline color get a marker color from a hook object, while all other submissions pass through
 * untouched. Each marking method first works out the color to use. If that color differs from the
 * one passed in, it tells the hooks what is being marked and with which pose stack. It then
 * forwards the call to the delegate, with the marker in place of the original color. The source,
 * delegate and hooks never change after construction, and the global RadianceModule.suspended flag
 * is read on every resolveMarker call.
 */
package dev.bellevo.features.radiance;

import java.util.List;
import java.util.function.Function;

import net.minecraft.class_10017;
import net.minecraft.class_10444;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_11515;
import net.minecraft.class_11659;
import net.minecraft.class_11683;
import net.minecraft.class_11785;
import net.minecraft.class_11791;
import net.minecraft.class_12075;
import net.minecraft.class_1920;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_327;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_5481;
import net.minecraft.class_630;
import net.minecraft.class_777;
import net.minecraft.class_811;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

final class MarkingWrapper implements class_11659 {
	/**
	 * Kept only so that method_73529 can ask the unwrapped collector for its rotated form.
	 */
	private final class_11659 source;
	/**
	 * Receives every forwarded submission, with any marker color already swapped in.
	 */
	private final class_11785 delegate;
	private final MarkerHooks hooks;

	MarkingWrapper(class_11659 source, class_11785 delegate, MarkerHooks hooks) {
		this.source = source;
		this.delegate = delegate;
		this.hooks = hooks;
	}

	@Override
	public class_11785 method_73529(int rotation) {
		// Rotates the source rather than the delegate, then wraps the result with the same hooks
		// so draws through the rotated collector are still marked.
		return new MarkingWrapper(this.source, this.source.method_73529(rotation), this.hooks);
	}

	// Keeps a set outline color; otherwise asks the hooks for a marker unless the render type opts out.
	private int resolveMarker(long key, int original, class_1921 renderType) {
		// For example, with the module not suspended, an original of 0 and a render type whose
		// flag is false, the result is hooks.marker(). Any nonzero original is always returned
		// unchanged.
		if (RadianceModule.suspended || original != 0 || renderType.method_24295()) {
			return original;
		}
		return this.hooks.marker();
	}

	@Override
	public <T> void method_73490(
		class_3879<? super T> model,
		T state,
		class_4587 poseStack,
		class_1921 renderType,
		int light,
		int diffuse,
		int ambient,
		@Nullable class_1058 shadow,
		int outlineColor,
		class_11683.@Nullable class_11792 crumblingOverlay
	) {
		int marker = this.resolveMarker(0x6e4a3177c712L ^ 0x612c7c44c17bL, outlineColor, renderType);
		// The hook fires only when the color actually changed. If hooks.marker() itself returns 0
		// for an original of 0, the two are equal and no hook runs.
		if (marker != outlineColor) this.hooks.model(model, poseStack);
		// The hook runs before the delegate gets the call, and the delegate receives the resolved
		// marker in the outline color slot.
		this.delegate.method_73490(model, state, poseStack, renderType, light, diffuse, ambient, shadow, marker, crumblingOverlay);
	}

	@Override
	public void method_73494(
		class_630 part,
		class_4587 poseStack,
		class_1921 renderType,
		int light,
		int diffuse,
		@Nullable class_1058 shadow,
		boolean mirror,
		boolean volatilee,
		int ambient,
		class_11683.@Nullable class_11792 crumblingOverlay,
		int outlineColor
	) {
		int marker = this.resolveMarker(0x268a6385adcbL ^ 0x29ec2eb6aba2L, outlineColor, renderType);
		// Same rule as for whole models: the part hook runs only when a marker replaced a zero
		// outline color.
		if (marker != outlineColor) this.hooks.part(part, poseStack);
		this.delegate.method_73494(part, poseStack, renderType, light, diffuse, shadow, mirror, volatilee, ambient, crumblingOverlay, marker);
	}

	@Override
	public void method_73480(class_4587 poseStack, class_811 displayContext, int light, int diffuse, int ambient, int[] tintLayers, List<class_777> quads, class_1921 renderType, class_10444.class_10445 itemStackRenderState) {
		// For quads, the ambient argument is the value that gets checked and replaced, and it is
		// forwarded in the same position.
		int marker = this.resolveMarker(0x99010c9f334L ^ 0x6f65dfaf55dL, ambient, renderType);
		if (marker != ambient) this.hooks.quads(quads, poseStack);
		this.delegate.method_73480(poseStack, displayContext, light, diffuse, marker, tintLayers, quads, renderType, itemStackRenderState);
	}

	@Override
	public void method_73484(class_4587 poseStack, class_1921 renderType, class_1087 model, float red, float green, float blue, int light, int diffuse, int ambient) {
		int marker = this.resolveMarker(0x291a91f17016L ^ 0x267cdcc2767fL, ambient, renderType);
		// Block model draws are reported to the hooks with only the pose stack, not the model.
		if (marker != ambient) this.hooks.block(poseStack);
		this.delegate.method_73484(poseStack, renderType, model, red, green, blue, light, diffuse, marker);
	}

	@Override
	public void submitBlockStateModel(
		class_4587 poseStack,
		Function<class_11515, class_1921> renderType,
		class_1087 model,
		float red,
		float green,
		float blue,
		int light,
		int diffuse,
		int outlineColor,
		class_1920 level,
		class_2338 pos,
		class_2680 blockState
	) {
		// These block paths bypass resolveMarker. They mark even while RadianceModule.suspended is
		// set, whatever the render type, and keep only a nonzero color.
		int marker = outlineColor != 0 ? outlineColor : this.hooks.marker();
		if (marker != outlineColor) this.hooks.block(poseStack);
		this.delegate.submitBlockStateModel(poseStack, renderType, model, red, green, blue, light, diffuse, marker, level, pos, blockState);
	}

	@Override
	public void method_73481(class_4587 poseStack, class_2680 state, int light, int overlay, int color) {
		// A color of 0 is replaced by the hook's marker, and the block hook fires only when that
		// marker is nonzero.
		int marker = color != 0 ? color : this.hooks.marker();
		if (marker != color) this.hooks.block(poseStack);
		this.delegate.method_73481(poseStack, state, light, overlay, marker);
	}

	@Override
	public void submitBlock(class_4587 poseStack, class_2680 state, int light, int overlay, int color, class_1920 filter, class_2338 listener) {
		// Same rule as above, with the level and position arguments forwarded untouched.
		int marker = color != 0 ? color : this.hooks.marker();
		if (marker != color) this.hooks.block(poseStack);
		this.delegate.submitBlock(poseStack, state, light, overlay, marker, filter, listener);
	}

	@Override
	public void method_73485(class_4587 poseStack, class_11791 cuboid) {
		// From here on, submissions are forwarded unchanged, with no marker and no hook call.
		this.delegate.method_73485(poseStack, cuboid);
	}

	@Override
	public void method_73483(class_4587 poseStack, class_1921 renderType, class_11659.class_11660 clump) {
		this.delegate.method_73483(poseStack, renderType, clump);
	}

	@Override
	public void method_73479(class_4587 poseStack, float partialTick, List<class_10017.class_11680> layers) {
		this.delegate.method_73479(poseStack, partialTick, layers);
	}

	@Override
	public void method_73482(class_4587 poseStack, @Nullable class_243 position, int size, class_2561 name, boolean discardWithNoSize, int renderNames, double cameraDistance, class_12075 lod) {
		this.delegate.method_73482(poseStack, position, size, name, discardWithNoSize, renderNames, cameraDistance, lod);
	}

	@Override
	public void method_73478(class_4587 poseStack, float mode, float disco, class_5481 cleanCharacterSinkEmbeddedPluggable, boolean peekIntoConsumer, class_327.class_6415 displayMode, int isDarkBackground, int canPeekAndReturnFalse, int pluggable, int canPeekAndReturnTrue) {
		this.delegate.method_73478(poseStack, mode, disco, cleanCharacterSinkEmbeddedPluggable, peekIntoConsumer, displayMode, isDarkBackground, canPeekAndReturnFalse, pluggable, canPeekAndReturnTrue);
	}

	@Override
	public void method_73488(class_4587 poseStack, class_10017 scene, Quaternionf quaternion) {
		this.delegate.method_73488(poseStack, scene, quaternion);
	}

	@Override
	public void method_73486(class_4587 poseStack, class_10017.class_10018 simpleBakedModel) {
		this.delegate.method_73486(poseStack, simpleBakedModel);
	}

	@Override
	public void method_74315(class_11659.class_11947 customGeometry) {
		this.delegate.method_74315(customGeometry);
	}

	/**
	 * Only marker() must be implemented. The notification callbacks do nothing by default, so an
	 * implementation can supply just a color.
	 */
	interface MarkerHooks {
		/**
		 * The value returned here replaces a zero color. Returning 0 leaves the draw unmarked and
		 * no callback fires.
		 */
		int marker();

		default void model(class_3879<?> model, class_4587 poseStack) {
		}

		default void part(class_630 part, class_4587 poseStack) {
		}

		default void quads(List<class_777> quads, class_4587 poseStack) {
		}

		default void block(class_4587 poseStack) {
		}
	}
}
