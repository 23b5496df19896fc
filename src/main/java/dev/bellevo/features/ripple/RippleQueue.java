/*
 * Wraps a submit queue so each submission is forwarded unchanged to subQueue, while model, part
 * and item-quad submissions are also copied into a shared RippleMeshBuilder under bodyIndex. Those
 * three calls set the builder's body, capture first, and then forward with the same arguments.
 * Block, text, name tag, shadow and the other submissions only forward. Ordered sub-queues
 * obtained through method_73529 are wrapped again, so nested submissions are captured too.
 */
package dev.bellevo.features.ripple;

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

final class RippleQueue implements class_11659 {
    /**
     * Outer queue, used only to obtain ordered sub-queues.
     */
    private final class_11659 queue;
    /**
     * Receives every forwarded call.
     */
    private final class_11785 subQueue;
    /**
     * Builder shared with other wrappers; each capture sets its own body on it first.
     */
    private final RippleMeshBuilder buffer;
    /**
     * Stamped on every vertex this wrapper captures.
     */
    private final int bodyIndex;

    RippleQueue(class_11659 queue, class_11785 subQueue, RippleMeshBuilder buffer, int bodyIndex) {
        this.queue = queue;
        this.subQueue = subQueue;
        this.buffer = buffer;
        this.bodyIndex = bodyIndex;
    }

    @Override
    public class_11785 method_73529(int order) {
        // The sub-queue comes from the outer queue rather than subQueue, and it is wrapped with
        // the same builder and body so its submissions are still recorded.
        return new RippleQueue(this.queue, this.queue.method_73529(order), this.buffer, this.bodyIndex);
    }

    @Override
    public <T> void method_73490(class_3879<? super T> poser, T state, class_4587 poseStack, class_1921 renderType, int light, int overlayTexture, int color, @Nullable class_1058 sprite, int outlineColor, class_11683.@Nullable class_11792 crumbling) {
        // poser.method_2819(state) runs before its part is read, so the capture sees whatever that
        // call sets on the part.
        poser.method_2819(state);
        // The body is set on every call because the builder holds a single current body that
        // another wrapper may have changed.
        this.buffer.body(this.bodyIndex);
        this.buffer.part(poser.method_63512(), poseStack, renderType, sprite);
        // Forwarding comes after capture and uses the same poseStack, so the regular submission
        // still goes through.
        this.subQueue.method_73490(poser, state, poseStack, renderType, light, overlayTexture, color, sprite, outlineColor, crumbling);
    }

    @Override
    public void method_73494(class_630 model, class_4587 poseStack, class_1921 renderType, int light, int overlayTexture, @Nullable class_1058 sprite, boolean hasGlint, boolean recursive, int color, class_11683.@Nullable class_11792 crumbling, int outlineColor) {
        this.buffer.body(this.bodyIndex);
        this.buffer.part(model, poseStack, renderType, sprite);
        this.subQueue.method_73494(model, poseStack, renderType, light, overlayTexture, sprite, hasGlint, recursive, color, crumbling, outlineColor);
    }

    @Override
    public void method_73480(class_4587 poseStack, class_811 itemDisplayContext, int light, int overlayTexture, int outlineColor, int[] tintLayers, List<class_777> quads, class_1921 renderType, class_10444.class_10445 glintType) {
        this.buffer.body(this.bodyIndex);
        // Quads are captured with the pose entry on top of the stack at submit time.
        this.buffer.quads(poseStack.method_23760(), quads, renderType);
        this.subQueue.method_73480(poseStack, itemDisplayContext, light, overlayTexture, outlineColor, tintLayers, quads, renderType, glintType);
    }

    @Override
    public void method_73484(class_4587 poseStack, class_1921 layer, class_1087 stateModel, float r, float g, float b, int lightCoords, int overlayCoords, int outlineColor) {
        // Block state models are only forwarded, so they never reach the builder.
        this.subQueue.method_73484(poseStack, layer, stateModel, r, g, b, lightCoords, overlayCoords, outlineColor);
    }

    @Override
    public void submitBlockStateModel(class_4587 poseStack, Function<class_11515, class_1921> layerFunction, class_1087 stateModel, float r, float g, float b, int lightCoords, int overlayCoords, int outlineColor, class_1920 level, class_2338 pos, class_2680 state) {
        this.subQueue.submitBlockStateModel(poseStack, layerFunction, stateModel, r, g, b, lightCoords, overlayCoords, outlineColor, level, pos, state);
    }

    @Override
    public void method_73481(class_4587 poseStack, class_2680 state, int outlineColor, int crumblingOverlay, int tintColor) {
        this.subQueue.method_73481(poseStack, state, outlineColor, crumblingOverlay, tintColor);
    }

    @Override
    public void submitBlock(class_4587 poseStack, class_2680 state, int lightCoords, int overlayCoords, int outlineColor, class_1920 level, class_2338 pos) {
        this.subQueue.submitBlock(poseStack, state, lightCoords, overlayCoords, outlineColor, level, pos);
    }

    @Override
    public void method_73485(class_4587 poseStack, class_11791 entityRenderState) {
        // Render-state submissions are not captured.
        this.subQueue.method_73485(poseStack, entityRenderState);
    }

    @Override
    public void method_73483(class_4587 poseStack, class_1921 layer, class_11659.class_11660 modelSubmit) {
        this.subQueue.method_73483(poseStack, layer, modelSubmit);
    }

    @Override
    public void method_73479(class_4587 poseStack, float shadowStrength, List<class_10017.class_11680> shadowPieces) {
        // Shadows are only forwarded.
        this.subQueue.method_73479(poseStack, shadowStrength, shadowPieces);
    }

    @Override
    public void method_73482(class_4587 poseStack, @Nullable class_243 nameTagAttachment, int yOffset, class_2561 name, boolean seeThrough, int lightCoords, double distanceToCameraSq, class_12075 cameraRenderState) {
        // Name tags are only forwarded.
        this.subQueue.method_73482(poseStack, nameTagAttachment, yOffset, name, seeThrough, lightCoords, distanceToCameraSq, cameraRenderState);
    }

    @Override
    public void method_73478(class_4587 poseStack, float x, float y, class_5481 text, boolean dropShadow, class_327.class_6415 displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        this.subQueue.method_73478(poseStack, x, y, text, dropShadow, displayMode, lightCoords, color, backgroundColor, outlineColor);
    }

    @Override
    public void method_73488(class_4587 poseStack, class_10017 modelState, Quaternionf sharedUp) {
        this.subQueue.method_73488(poseStack, modelState, sharedUp);
    }

    @Override
    public void method_73486(class_4587 poseStack, class_10017.class_10018 p) {
        this.subQueue.method_73486(poseStack, p);
    }

    @Override
    public void method_74315(class_11659.class_11947 data) {
        // Passed through unchanged, like every submission other than the three captured kinds.
        this.subQueue.method_74315(data);
    }
}
