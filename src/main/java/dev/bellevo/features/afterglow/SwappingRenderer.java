package dev.bellevo.features.afterglow;

import dev.bellevo.gfx.GuiRenderer;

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
import net.minecraft.class_4608;
import net.minecraft.class_5481;
import net.minecraft.class_630;
import net.minecraft.class_777;
import net.minecraft.class_811;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/** Wraps a render command queue and swaps each queued layer for the one
 * {@link AfterglowState#swap} returns <em>in place</em>, keeping the original
 * queue order. Submissions whose layer has no swap are dropped. */
final class SwappingRenderer implements class_11659 {

    private final class_11659 inner;   // root queue (for method_73529)
    private final class_11785 innerView; // this per-layer view's delegate
    private final AfterglowState swapper;

    SwappingRenderer(class_11659 inner, class_11785 innerView, AfterglowState swapper) {
        this.inner = inner;
        this.innerView = innerView;
        this.swapper = swapper;
    }

    @Override
    public class_11785 method_73529(int layer) {
        return new SwappingRenderer(inner, inner.method_73529(layer), swapper);
    }

    /** Whether the unswappable submissions are skipped: true when the swapper's
     *  value is above 0.45; with {@link AfterglowMenu#guard} set, whenever it
     *  is not exactly 0.45. */
    private boolean shouldSwap(long now) {
        boolean enabled = AfterglowMenu.guard;
        float lastClick = swapper.lastClickTime;
        int cmp = lastClick > 0.45F ? 1 : lastClick == 0.45F ? 0 : -1;
        if (!enabled) {
            cmp = cmp > 0 ? 1 : 0;
        }
        return (cmp & 1) != 0;
    }

    /** Swap a model's layer, capture the model for the current frame, and
     *  submit it with the swapped layer. */
    @Override
    public <S> void method_73490(class_3879<? super S> model, S state, class_4587 matrices,
            class_1921 renderLayer, int lightCoords, int overlayCoords, int blockLightLevel,
            @Nullable class_1058 sprite, int order, class_11683.@Nullable class_11792 outlineColor) {
        class_1921 opaque = swapper.swap(renderLayer);
        if (opaque != null) {
            swapper.capture(model, state, matrices, GuiRenderer.get().frame());
            innerView.method_73490(model, state, matrices, opaque, lightCoords,
                    class_4608.field_21444, blockLightLevel, sprite, 0, null);
        }
    }

    /** Swap a model part's layer and submit it. */
    @Override
    public void method_73494(class_630 part, class_4587 matrices, class_1921 renderLayer,
            int lightCoords, int overlayCoords, @Nullable class_1058 sprite, boolean sheeted,
            boolean hasFoil, int tint, class_11683.@Nullable class_11792 glint, int order) {
        class_1921 opaque = swapper.swap(renderLayer);
        if (opaque != null) {
            innerView.method_73494(part, matrices, opaque, lightCoords, class_4608.field_21444, sprite, sheeted, false,
                    tint, null, 0);
        }
    }

    /** Swap the layer of a quad list and submit it without glint. */
    @Override
    public void method_73480(class_4587 matrices, class_811 transformType, int lightCoords,
            int overlayCoords, int outlineColor, int[] tintLayers,
            List<class_777> quads, class_1921 renderLayer, class_10444.class_10445 glint) {
        class_1921 opaque = swapper.swap(renderLayer);
        if (opaque != null) {
            innerView.method_73480(matrices, transformType, lightCoords, class_4608.field_21444, 0,
                    tintLayers, quads, opaque, class_10444.class_10445.field_55341);
        }
    }

    /** Swap a baked model's layer and submit it. */
    @Override
    public void method_73484(class_4587 matrices, class_1921 renderLayer, class_1087 model,
            float red, float green, float blue, int lightCoords, int overlayCoords,
            int outlineColor) {
        class_1921 opaque = swapper.swap(renderLayer);
        if (opaque != null) {
            innerView.method_73484(matrices, opaque, model, red, green, blue, lightCoords,
                    class_4608.field_21444, 0);
        }
    }

    /** Submit a block state model with every layer swapped; a layer without a
     *  swap is kept unless {@link AfterglowMenu#guard} is set. */
    @Override
    public void submitBlockStateModel(class_4587 matrices,
            Function<class_11515, class_1921> layerFunction,
            class_1087 blockModel, float red, float green, float blue, int lightCoords,
            int overlayCoords, int outlineColor, class_1920 level, class_2338 pos,
            class_2680 state) {
        innerView.submitBlockStateModel(matrices, instance -> {
            class_1921 layer = layerFunction.apply(instance);
            boolean enabled = AfterglowMenu.guard;
            class_1921 opaque = swapper.swap(layer);
            if (enabled) {
                return opaque;
            }
            return opaque != null ? opaque : layer;
        }, blockModel, red, green, blue, lightCoords, class_4608.field_21444, 0, level,
                pos, state);
    }

    /** Swap a custom geometry submission's layer and submit it. */
    @Override
    public void method_73483(class_4587 matrices, class_1921 renderLayer, class_11659.class_11660 layerData) {
        class_1921 opaque = swapper.swap(renderLayer);
        if (opaque != null) {
            innerView.method_73483(matrices, opaque, layerData);
        }
    }

    /** Passed through only while {@link #shouldSwap} is false. */
    @Override
    public void method_73481(class_4587 matrices, class_2680 state, int lightCoords, int overlayCoords,
            int outlineColors) {
        if (!shouldSwap(0)) innerView.method_73481(matrices, state, lightCoords, overlayCoords, 0);
    }

    /** Passed through only while {@link #shouldSwap} is false. */
    @Override
    public void method_73485(class_4587 matrices, class_11791 folded) {
        if (!shouldSwap(0)) innerView.method_73485(matrices, folded);
    }

    /** Passed through only while {@link #shouldSwap} is false. */
    @Override
    public void submitBlock(class_4587 matrices, class_2680 state, int lightCoords,
            int overlayCoords, int outlineColor, class_1920 level, class_2338 pos) {
        if (!shouldSwap(0)) innerView.submitBlock(matrices, state, lightCoords, overlayCoords, 0, level, pos);
    }

    /** Shadows are submitted with the pieces filtered by the swapper. */
    @Override
    public void method_73479(class_4587 matrices, float radius,
            List<class_10017.class_11680> pieces) {
        innerView.method_73479(matrices, radius, swapper.shadow(pieces));
    }

    /** Name tags are dropped. */
    public void method_73482(class_4587 matrices, @Nullable class_243 position, int offsetY,
            class_2561 name, boolean sneaking, int outlineColor, double distanceToCameraSq,
            class_12075 camera) {
    }

    /** Text is dropped. */
    public void method_73478(class_4587 matrices, float x, float y, class_5481 orderedText,
            boolean noShadow, class_327.class_6415 textLayerType, int lightCoords, int color,
            int backgroundColor, int outlineColor) {
    }

    @Override
    public void method_73488(class_4587 matrices, class_10017 state, Quaternionf rotation) {
        innerView.method_73488(matrices, state, rotation);
    }

    @Override
    public void method_73486(class_4587 matrices, class_10017.class_10018 data) {
        innerView.method_73486(matrices, data);
    }

    @Override
    public void method_74315(class_11659.class_11947 draws) {
        innerView.method_74315(draws);
    }
}
