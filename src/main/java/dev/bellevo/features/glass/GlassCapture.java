/*
 * The collector the local player is drawn through while glass runs: the player body model,
 * lone model parts (the first-person arm) and the quads of held items go into a GlassBatch instead
 * of being drawn, under the pose they were submitted with. Everything else (armour, cape, name tag,
 * shadow, flames, text, blocks) reaches the real collector unchanged. Collectors taken by order
 * capture into the same batch; while an item is being submitted, captured parts are marked as item
 * geometry like its quads.
 */
package dev.bellevo.features.glass;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntSupplier;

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
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_777;
import net.minecraft.class_811;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Wraps a collector: root is the top-level collector used to look up ordered sub-collectors, and
 * queue is where everything that is not captured gets forwarded.
 */
final class GlassCapture implements class_11659 {
    private final class_11659 root;
    private final class_11785 queue;
    private final GlassBatch batch;
    /** The flags for captured parts: 4 while an item is being submitted, else 0. */
    private final IntSupplier flags;

    GlassCapture(class_11659 root, class_11785 queue, GlassBatch batch, IntSupplier flags) {
        this.root = root;
        this.queue = queue;
        this.batch = batch;
        this.flags = flags;
    }

    @Override
    public class_11785 method_73529(int order) {
        // The child wraps root's collector for that order while sharing the same batch and flags,
        // and it keeps the same root, so nested orders also capture.
        return new GlassCapture(root, root.method_73529(order), batch, flags);
    }

    @Override
    public <S> void method_73490(class_3879<? super S> model, S state, class_4587 pose, class_1921 layer, int light, int overlay, int color, @Nullable class_1058 sprite, int outlineColor, class_11683.@Nullable class_11792 crumbling) {
        // Armour and the other layers use other models and are drawn as usual.
        if (!(model instanceof class_591)) {
            queue.method_73490(model, state, pose, layer, light, overlay, color, sprite, outlineColor, crumbling);
            return;
        }
        // The model is fed its render state before its part is captured.
        model.method_2819(state);
        // Passes an empty set to the batch.
        batch.part(model.method_63512(), pose, layer, sprite, light, overlay, flags.getAsInt(), Set.of());
    }

    @Override
    public void method_73494(class_630 part, class_4587 pose, class_1921 layer, int light, int overlay, @Nullable class_1058 sprite, boolean sheeted, boolean foil, int color, class_11683.@Nullable class_11792 crumbling, int outlineColor) {
        // Every lone part is captured, whatever its layer, colour or foil.
        batch.part(part, pose, layer, sprite, light, overlay, flags.getAsInt(), Set.of());
    }

    @Override
    public void method_73480(class_4587 pose, class_811 context, int light, int overlay, int outlineColor, int[] tints, List<class_777> quads, class_1921 layer, class_10444.class_10445 glint) {
        // Uses the top of the pose stack. Tints, glint and outline colour are not passed to the
        // batch, and the flag is always 0.
        batch.quads(pose.method_23760(), quads, layer, light, overlay, 0);
    }

    @Override
    public void method_73483(class_4587 pose, class_1921 layer, class_11659.class_11660 geometry) {
        // From here on, each submission goes to queue with the same arguments, so it is drawn as
        // it would be without glass.
        queue.method_73483(pose, layer, geometry);
    }

    @Override
    public void method_73484(class_4587 pose, class_1921 layer, class_1087 model, float red, float green, float blue, int light, int overlay, int outlineColor) {
        queue.method_73484(pose, layer, model, red, green, blue, light, overlay, outlineColor);
    }

    @Override
    public void submitBlockStateModel(class_4587 pose, Function<class_11515, class_1921> layers, class_1087 model, float red, float green, float blue, int light, int overlay, int outlineColor, class_1920 level, class_2338 pos, class_2680 state) {
        // Block-state models keep their layer function, level and position unchanged.
        queue.submitBlockStateModel(pose, layers, model, red, green, blue, light, overlay, outlineColor, level, pos, state);
    }

    @Override
    public void method_73481(class_4587 pose, class_2680 state, int light, int overlay, int outlineColor) {
        queue.method_73481(pose, state, light, overlay, outlineColor);
    }

    @Override
    public void submitBlock(class_4587 pose, class_2680 state, int light, int overlay, int outlineColor, class_1920 level, class_2338 pos) {
        queue.submitBlock(pose, state, light, overlay, outlineColor, level, pos);
    }

    @Override
    public void method_73485(class_4587 pose, class_11791 block) {
        queue.method_73485(pose, block);
    }

    @Override
    public void method_73479(class_4587 pose, float radius, List<class_10017.class_11680> pieces) {
        queue.method_73479(pose, radius, pieces);
    }

    @Override
    public void method_73482(class_4587 pose, @Nullable class_243 position, int offsetY, class_2561 text, boolean seeThrough, int light, double distanceSq, class_12075 camera) {
        queue.method_73482(pose, position, offsetY, text, seeThrough, light, distanceSq, camera);
    }

    @Override
    public void method_73478(class_4587 pose, float x, float y, class_5481 text, boolean shadow, class_327.class_6415 layer, int light, int color, int background, int outlineColor) {
        queue.method_73478(pose, x, y, text, shadow, layer, light, color, background, outlineColor);
    }

    @Override
    public void method_73488(class_4587 pose, class_10017 state, Quaternionf rotation) {
        queue.method_73488(pose, state, rotation);
    }

    @Override
    public void method_73486(class_4587 pose, class_10017.class_10018 leash) {
        queue.method_73486(pose, leash);
    }

    /**
     * Like the other pass-through methods, this one forwards the draw as given.
     */
    @Override
    public void method_74315(class_11659.class_11947 draw) {
        queue.method_74315(draw);
    }
}
