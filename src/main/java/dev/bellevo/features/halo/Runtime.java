/*
 * The halo on the local player: whether a player's render state wears it (the module runs and the
 * state is the local player's), and the head frame measured from the posed model each time that
 * player is drawn, which the ring's physics follows; the ring HaloRenderer builds there goes to the
 * player's submit queue, one quad per stroke segment or flare for the halo pass to spread.
 */
package dev.bellevo.features.halo;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.bellevo.loader.fabric.visual.VisualManager;

import net.minecraft.class_10055;
import net.minecraft.class_10789;
import net.minecraft.class_11659;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_591;
import net.minecraft.class_746;

final class Runtime {
    static HaloModule module;
    /** Made on the first measure, with the renderer and its batch. */
    static HaloPose pose;
    private static HaloRenderer renderer;
    private static HaloGeometry batch;
    static final HaloPhysics physics = new HaloPhysics();
    private static final HaloRenderer.Basis basis = new HaloRenderer.Basis();
    private static final HaloRenderer.Style style = new HaloRenderer.Style();
    private static long lastFrame;
    private static final class_1921 LAYER = class_1921.method_75940("bellevo_halo", class_12247.method_75927(RenderPipeline.builder()
            .withLocation(VisualManager.id("pipeline/halo"))
            .withVertexShader(VisualManager.id("core/halo"))
            .withFragmentShader(VisualManager.id("core/halo"))
            .withUniform("DynamicTransforms", class_10789.field_60031)
            .withUniform("Projection", class_10789.field_60031)
            .withBlend(BlendFunction.TRANSLUCENT)
            .withDepthWrite(false)
            .withCull(false)
            .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
            .build()).method_75938());

    private Runtime() {
    }

    static boolean wears(class_10055 state) {
        class_746 player = class_310.method_1551().field_1724;
        return module != null && module.enabled() && player != null && state.field_53528 == player.method_5628();
    }

    static void measure(class_10055 state, class_4587 poseStack, class_591 model, class_11659 sink) {
        if (pose == null) {
            pose = new HaloPose();
            renderer = new HaloRenderer();
            batch = new HaloGeometry();
        }
        pose.measure(poseStack, model, state);
        long now = System.nanoTime();
        physics.update(lastFrame == 0L ? 0.0F : (now - lastFrame) / 1.0E9F, true, pose, state.field_53325, state.field_53326, state.field_53327, 1.0F, true);
        lastFrame = now;
        HaloDesign design = HaloDesign.values()[module.design.index()];
        style.argb = module.colour.argb();
        float opacity = physics.place(pose, design, 1.0F, 1.0F, true, basis, style);
        renderer.build(batch, design, basis, style);
        // The batch is already in the space the pose stack maps to.
        sink.method_73483(new class_4587(), LAYER, (entry, consumer) -> {
            for (int slice = 0; slice < batch.sliceCount; slice++) {
                int first = batch.vertexStart[slice];
                int count = batch.vertexCount[slice];
                if (batch.kinds[slice] == HaloGeometry.KIND_HEAD) {
                    for (int i = 0; i < 4; i++) vertex(consumer, first, opacity);
                    continue;
                }
                // A flipped stroke is a closed ring: its last point joins the first.
                for (int i = 0; i < (batch.flipped[slice] ? count : count - 1); i++) {
                    int a = first + i;
                    int b = first + (i + 1) % count;
                    vertex(consumer, a, opacity);
                    vertex(consumer, a, opacity);
                    vertex(consumer, b, opacity);
                    vertex(consumer, b, opacity);
                }
            }
        });
    }

    /** One batch point: its colour channels, size and length as UV, its two colours as overlay and light, the ring's axis as normal. */
    private static void vertex(class_4588 consumer, int i, float opacity) {
        int color = Math.round(Math.clamp(batch.alpha[i] * opacity, 0.0F, 1.0F) * 255.0F) << 24
                | Math.round(Math.clamp(batch.red[i], 0.0F, 1.0F) * 255.0F) << 16
                | Math.round(Math.clamp(batch.green[i], 0.0F, 1.0F) * 255.0F) << 8
                | Math.round(Math.clamp(batch.blue[i], 0.0F, 1.0F) * 255.0F);
        consumer.method_23919(batch.xs[i], batch.ys[i], batch.zs[i], color, batch.us[i], batch.vs[i], batch.lightSky[i], batch.lightBlock[i],
                basis.yAxisX, basis.yAxisY, basis.yAxisZ);
    }
}
