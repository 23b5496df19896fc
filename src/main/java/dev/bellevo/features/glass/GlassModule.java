/*
 * Glass: your player, hands and held items drawn as frosted, refracting glass in a tint of your
 * choice. Running, it owns the render contract: each frame it takes the camera, captures the local
 * player through GlassCapture (and the first-person hands through a second batch), and once the
 * world, then the hands, are drawn, draws each batch as glass over the main target. It also drives
 * the studio camera, registers the studio page and shows the preview card in the menu; the
 * renderer reports its metrics through the module's context.
 */
package dev.bellevo.features.glass;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.CameraContract;
import dev.bellevo.loader.fabric.visual.RenderContract;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.NumberSetting;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_591;

import org.joml.Matrix4fc;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

public final class GlassModule extends FabricModule {
    final ColorSetting tint = color("tint", "Tint", null, 0xFFD8E8FF, false);
    final NumberSetting frost = number("frost", "Frost", "How much the glass blurs what is behind it", 0.5, 0, 1, 0.05, PERCENT);
    final NumberSetting refraction = number("refraction", "Refraction", "How much the glass bends what is behind it", 0.5, 0, 1, 0.05, PERCENT);
    final NumberSetting opacity = number("opacity", "Opacity", null, 0.85, 0.2, 1, 0.05, PERCENT);

    public GlassModule() {
        super("glass", "Glass", "Become frosted glass", "gem");
    }

    @Override
    protected void attach(ModuleContext context) {
        Metrics.context = context;
        context.own(RenderContract.install(new Frames()));
        context.own(CameraContract.install(GlassCamera::active, GlassCamera::fov, GlassCamera::hides, GlassCamera::place, GlassCamera::reset));
        context.own(ModulePages.register("glass", getClass().getClassLoader(), () -> new GlassOverlay(this)));
    }

    private void look(GlassState state) {
        int argb = tint.argb();
        state.look(new float[]{(argb >> 16 & 0xFF) / 255.0F, (argb >> 8 & 0xFF) / 255.0F, (argb & 0xFF) / 255.0F},
                frost.floatValue(), refraction.floatValue(), opacity.floatValue());
        state.hasTarget = true;
    }

    private static void draw(GlassRenderer renderer, GlassBatch batch, GlassState state) {
        if (batch == null || batch.isEmpty()) return;
        class_276 target = class_310.method_1551().method_1522();
        renderer.draw(batch, target.method_30277(), target.method_71639(), target.field_1482, target.field_1481, state, null, null);
    }

    /** One frame of glass: the world batch of the local player, then the hand batch. */
    private final class Frames implements RenderContract.Handler {
        /** Both batches are made on the first frame that needs them. */
        private GlassBatch world;
        private GlassBatch hands;
        private final GlassState worldState = new GlassState();
        private final GlassState handState = new GlassState();
        private class_10017 target;
        private int items;

        @Override
        public void beginFrame(class_4184 camera, Matrix4fc view, Matrix4fc projection, GpuBufferSlice fog) {
            if (world == null) world = new GlassBatch();
            world.reset();
            target = null;
            look(worldState);
            worldState.viewMatrix.set(view);
            worldState.projectionMatrix.set(projection);
            worldState.projectionMatrix.mul(view, worldState.combinedMatrix);
            class_243 eye = camera.method_71156();
            worldState.eyePosition.set((float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350);
        }

        @Override
        public void playerModel(class_591 model) {
            // GlassCapture tells the body by its model type.
        }

        @Override
        public void extract(class_1297 entity, class_10017 state) {
            if (entity == class_310.method_1551().field_1724) target = state;
        }

        @Override
        public class_11659 collector(class_10017 state, class_11659 collector) {
            return state == target ? new GlassCapture(collector, collector, world, () -> items > 0 ? 4 : 0) : collector;
        }

        @Override
        public void enterItem() {
            items++;
        }

        @Override
        public void exitItem() {
            items--;
        }

        /** The hands are drawn in view space, with the projection of the hand pass. */
        @Override
        public void hudProjection(int width, int height, float fov) {
            handState.projectionMatrix.setPerspective((float) Math.toRadians(fov), (float) width / height, 0.05F, 100.0F);
            handState.combinedMatrix.set(handState.projectionMatrix);
        }

        @Override
        public void beginHands(int light) {
            if (hands == null) hands = new GlassBatch();
            hands.reset();
            look(handState);
        }

        @Override
        public class_11659 handCollector(class_11659 collector) {
            return new GlassCapture(collector, collector, hands, () -> items > 0 ? 4 : 0);
        }

        @Override
        public void renderWorld() {
            draw(GlassRenderer.primary, world, worldState);
        }

        @Override
        public void renderHand() {
            draw(GlassRenderer.secondary, hands, handState);
        }
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new GlassPanel(this);
    }

    @Override
    protected void onDisable() {
        GlassCamera.reset();
        Metrics.context = null;
        GlassRenderer.primary.releaseInstanceResources();
        GlassRenderer.secondary.releaseInstanceResources();
        GlassRenderer.releaseResources();
    }
}
