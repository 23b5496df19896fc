/*
 * Lets a hand buffer capture geometry that is also being drawn normally. It wraps a class_11659
 * and forwards every submission to a collector. Before forwarding, model submissions, single
 * model-part submissions, item quad submissions and shape submits that implement ReloadHook are
 * also handed to a HandRenderBuffer, under the same pose. All other submission kinds pass through
 * untouched. Every collector returned by method_73529 is another wrapper with the same buffer, so
 * capture continues through derived collectors.
 */
package dev.bellevo.features.hand;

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

import dev.bellevo.hook.ReloadHook;
import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

// Forwards every submission to the wrapped collector; model parts, item quads and hook shapes are mirrored into the hand buffer first.
final class HandRenderWrapper implements class_11659 {
    /**
     * Root collector. It is only used to derive new collectors in method_73529, while every
     * submission goes to delegateCollector.
     */
    private final class_11659 delegate;
    private final class_11785 delegateCollector;
    /**
     * One buffer is shared by this wrapper and every wrapper derived from it, so all captured
     * geometry collects in one place.
     */
    private final HandRenderBuffer partHook;

    HandRenderWrapper(class_11659 delegate, class_11785 delegateCollector, HandRenderBuffer partHook) {
        this.delegate = delegate;
        this.delegateCollector = delegateCollector;
        this.partHook = partHook;
    }

    @Override
    public class_11785 method_73529(int count) {
        // The delegate is asked for the collector, not delegateCollector, and the result is
        // wrapped again with the same buffer. A caller who asks for a collector by count therefore
        // still gets mirroring.
        return new HandRenderWrapper(this.delegate, this.delegate.method_73529(count), this.partHook);
    }

    @Override
    public <S> void method_73490(class_3879<? super S> model, S state, class_4587 poseStack, class_1921 renderType, int light, int overlay, int color, @Nullable class_1058 sprite, int outlineColor, class_11683.@Nullable class_11792 crumbling) {
        // This call is applied before method_63512 is read, so both the buffer and the delegate
        // see the model after method_2819(state) has run.
        model.method_2819(state);
        // The buffer gets only the root part, pose, render type, sprite and color. Light, overlay,
        // outline color and crumbling reach the delegate alone.
        this.partHook.part(model.method_63512(), poseStack, renderType, sprite, color);
        this.delegateCollector.method_73490(model, state, poseStack, renderType, light, overlay, color, sprite, outlineColor, crumbling);
    }

    @Override
    public void method_73494(class_630 modelPart, class_4587 poseStack, class_1921 renderType, int light, int overlay, @Nullable class_1058 sprite, boolean sheeted, boolean hasFoil, int color, class_11683.@Nullable class_11792 crumbling, int outlineColor) {
        // This is the same buffer call as for whole models, so a lone part and a model root are
        // captured through one path.
        this.partHook.part(modelPart, poseStack, renderType, sprite, color);
        this.delegateCollector.method_73494(modelPart, poseStack, renderType, light, overlay, sprite, sheeted, hasFoil, color, crumbling, outlineColor);
    }

    @Override
    public void method_73480(class_4587 poseStack, class_811 itemDisplayContext, int light, int overlay, int color, int[] tints, List<class_777> quads, class_1921 renderType, class_10444.class_10445 properties) {
        // The buffer receives the current pose entry from method_23760, not the stack itself, plus
        // the quads, tints and render type. The display context, light, overlay, color and
        // properties are not mirrored.
        this.partHook.quads(poseStack.method_23760(), quads, tints, renderType);
        this.delegateCollector.method_73480(poseStack, itemDisplayContext, light, overlay, color, tints, quads, renderType, properties);
    }

    @Override
    public void method_73483(class_4587 poseStack, class_1921 renderType, class_11659.class_11660 submit) {
        // Only submits that are ReloadHook instances are mirrored. Any other submit is forwarded
        // without reaching the buffer.
        if (submit instanceof ReloadHook) {
            this.partHook.shape(poseStack.method_23760(), renderType, submit);
        }
        this.delegateCollector.method_73483(poseStack, renderType, submit);
    }

    /**
     * From here down, each method forwards its arguments unchanged to delegateCollector, so block
     * models, blocks, particles, text, shadows and method_74315 states never enter the hand
     * buffer.
     */
    @Override
    public void method_73484(class_4587 poseStack, class_1921 renderType, class_1087 model, float red, float green, float blue, int light, int overlay, int color) {
        this.delegateCollector.method_73484(poseStack, renderType, model, red, green, blue, light, overlay, color);
    }

    @Override
    public void submitBlockStateModel(class_4587 poseStack, Function<class_11515, class_1921> layerFunction, class_1087 model, float red, float green, float blue, int light, int overlay, int color, class_1920 renderState, class_2338 pos, class_2680 state) {
        this.delegateCollector.submitBlockStateModel(poseStack, layerFunction, model, red, green, blue, light, overlay, color, renderState, pos, state);
    }

    @Override
    public void method_73481(class_4587 poseStack, class_2680 state, int light, int overlay, int color) {
        this.delegateCollector.method_73481(poseStack, state, light, overlay, color);
    }

    @Override
    public void submitBlock(class_4587 poseStack, class_2680 state, int light, int overlay, int color, class_1920 renderState, class_2338 pos) {
        this.delegateCollector.submitBlock(poseStack, state, light, overlay, color, renderState, pos);
    }

    @Override
    public void method_73485(class_4587 poseStack, class_11791 billboardParticle) {
        this.delegateCollector.method_73485(poseStack, billboardParticle);
    }

    @Override
    public void method_73479(class_4587 poseStack, float partialTick, List<class_10017.class_11680> parts) {
        this.delegateCollector.method_73479(poseStack, partialTick, parts);
    }

    @Override
    public void method_73482(class_4587 poseStack, @Nullable class_243 worldPos, int yOffset, class_2561 text, boolean depthTest, int color, double distanceToCameraSq, class_12075 crumblingOverlay) {
        this.delegateCollector.method_73482(poseStack, worldPos, yOffset, text, depthTest, color, distanceToCameraSq, crumblingOverlay);
    }

    @Override
    public void method_73478(class_4587 poseStack, float shadowOffset, float x, class_5481 string, boolean drawShadow, class_327.class_6415 layer, int lightCoords, int color, int backgroundColor, int outlineColor) {
        this.delegateCollector.method_73478(poseStack, shadowOffset, x, string, drawShadow, layer, lightCoords, color, backgroundColor, outlineColor);
    }

    @Override
    public void method_73488(class_4587 poseStack, class_10017 model, Quaternionf baseRotation) {
        this.delegateCollector.method_73488(poseStack, model, baseRotation);
    }

    @Override
    public void method_73486(class_4587 poseStack, class_10017.class_10018 shadowPiece) {
        this.delegateCollector.method_73486(poseStack, shadowPiece);
    }

    @Override
    public void method_74315(class_11659.class_11947 state) {
        this.delegateCollector.method_74315(state);
    }
}
