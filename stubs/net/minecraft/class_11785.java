// Stand-in for Minecraft's class_11785 (intermediary name, a render submit queue): the submit calls, implemented by the mod's queue wrappers.
package net.minecraft;

import java.util.List;
import java.util.function.Function;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

public interface class_11785 {
    /** Shadow pieces. */
    void method_73479(class_4587 pose, float radius, List<class_10017.class_11680> pieces);

    /** Name label. */
    void method_73482(class_4587 pose, @Nullable class_243 position, int offsetY, class_2561 text, boolean seeThrough,
                      int light, double distanceSq, class_12075 camera);

    /** Text. */
    void method_73478(class_4587 pose, float x, float y, class_5481 text, boolean shadow, class_327.class_6415 layer,
                      int light, int color, int background, int outlineColor);

    /** Entity flame. */
    void method_73488(class_4587 pose, class_10017 state, Quaternionf rotation);

    /** Leash. */
    void method_73486(class_4587 pose, class_10017.class_10018 leash);

    /** Model. */
    <S> void method_73490(class_3879<? super S> model, S state, class_4587 pose, class_1921 layer, int light,
                          int overlay, int color, @Nullable class_1058 sprite, int outlineColor,
                          class_11683.@Nullable class_11792 crumbling);

    /** Model with colour -1 and no sprite. */
    default <S> void method_73489(class_3879<? super S> model, S state, class_4587 pose, class_1921 layer, int light,
                                  int overlay, int outlineColor, class_11683.@Nullable class_11792 crumbling) {
        method_73490(model, state, pose, layer, light, overlay, -1, null, outlineColor, crumbling);
    }

    /** Model part. */
    void method_73494(class_630 part, class_4587 pose, class_1921 layer, int light, int overlay,
                      @Nullable class_1058 sprite, boolean sheeted, boolean foil, int color,
                      class_11683.@Nullable class_11792 crumbling, int outlineColor);

    /** Block state. */
    void method_73481(class_4587 pose, class_2680 state, int light, int overlay, int outlineColor);

    /** Moving block. */
    void method_73485(class_4587 pose, class_11791 block);

    /** Block state model with per-layer render layers (added to the queue by Fabric API). */
    default void submitBlockStateModel(class_4587 pose, Function<class_11515, class_1921> layers, class_1087 model,
                                       float red, float green, float blue, int light, int overlay, int outlineColor,
                                       class_1920 level, class_2338 pos, class_2680 state) {
    }

    /** Block in a level (added to the queue by Fabric API). */
    default void submitBlock(class_4587 pose, class_2680 state, int light, int overlay, int outlineColor,
                             class_1920 level, class_2338 pos) {
    }

    /** Block state model. */
    void method_73484(class_4587 pose, class_1921 layer, class_1087 model, float red, float green, float blue,
                      int light, int overlay, int outlineColor);

    /** Item quads. */
    void method_73480(class_4587 pose, class_811 context, int light, int overlay, int outlineColor, int[] tints,
                      List<class_777> quads, class_1921 layer, class_10444.class_10445 glint);

    /** Custom geometry. */
    void method_73483(class_4587 pose, class_1921 layer, class_11659.class_11660 geometry);

    /** Custom draw. */
    void method_74315(class_11659.class_11947 draw);
}
