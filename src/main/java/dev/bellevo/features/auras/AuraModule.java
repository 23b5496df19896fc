/*
 * Aura: a glow with a ribbon, sparkles, an orbit or a skeleton around your player, trailing the
 * path you walked. Running, it follows the player every frame into the trail and the drawing
 * state AuraRenderer reads, draws them after the world through the aura pipeline, lets the studio
 * camera place the view, and registers the settings page beside the studio.
 */
package dev.bellevo.features.auras;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import dev.bellevo.blur.VertexLayouts;
import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.gfx.Colors;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.CameraContract;
import dev.bellevo.loader.fabric.visual.VisualHooks;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.class_10789;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Splits work between two per-frame callbacks: frame() copies settings and the player's movement
 * into the shared trail and state, and world() later has AuraRenderer turn them into quads,
 * uploads them and draws one indexed pass.
 */
public final class AuraModule extends FabricModule {
    /** A corner as AuraRenderer emits it: its sixteen floats, then the start and end colours. */
    private static final VertexFormat FORMAT = VertexFormat.builder().add("Start", VertexLayouts.POS_LOCAL).add("End", VertexLayouts.UV_SIZE)
            .add("Width", VertexLayouts.RADII).add("Fade", VertexLayouts.PARAMS).add("Color", VertexFormatElement.COLOR).add("Color2", VertexLayouts.COLOR2).build();
    /**
     * Translucent blending with a depth test but no depth writes lets blocks in front hide the
     * aura while the aura never hides anything drawn after it; culling is off so quads show from
     * both sides.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(VisualManager.id("pipeline/aura"))
            .withVertexShader(VisualManager.id("core/aura"))
            .withFragmentShader(VisualManager.id("core/aura"))
            .withUniform("DynamicTransforms", class_10789.field_60031)
            .withUniform("Projection", class_10789.field_60031)
            .withBlend(BlendFunction.TRANSLUCENT)
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withCull(false)
            .withVertexFormat(FORMAT, VertexFormat.class_5596.field_27382)
            .build();

    /**
     * The option order matches AuraStyle, since frame() maps style.index() straight into
     * AuraStyle.values().
     */
    final ModeSetting style = mode("style", "Style", null, "Ribbon", "Ribbon", "Sparkles", "Orbit", "Skeleton");
    final ModeSetting palette = mode("palette", "Palette", null, "Custom", GlowColor.NAMES);
    final ColorSetting color = color("color", "Colour", "The custom palette's colour", 0xFFB48CFF, false);
    final NumberSetting size = number("size", "Size", null, 1, 0.5, 2, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting range = number("range", "Reach", "How far the orbit swings out", 1, 0.25, 2, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting intensity = number("intensity", "Intensity", null, 0.5, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting glow = number("glow", "Glow", "The soft light around you", 1, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);

    /**
     * Fed every frame in frame() and read by AuraRenderer.draw in world().
     */
    final AuraTrail trail = new AuraTrail();
    /**
     * Rewritten by frame() each frame and only read when drawing.
     */
    final AuraRenderer.AuraState state = new AuraRenderer.AuraState();
    /** The style the studio shows in place of the chosen one, or null. */
    @Nullable AuraStyle shown;
    /** Set once the studio page has been opened; from then on the studio is ticked. */
    private boolean studio;
    /** Made on the first world frame with a player, since AuraRenderer only loads once its tables do. */
    private AuraRenderer renderer;
    /**
     * Copied from the VIEW hook so world() can pass it to the dynamic transforms.
     */
    private final Matrix4f view = new Matrix4f();
    /**
     * Null until the first VIEW event; world() draws nothing until then.
     */
    private class_243 camera;
    /**
     * Native memory from MemoryUtil, reused across frames and freed only in onDisable.
     */
    private ByteBuffer vertices;
    /**
     * Sized to the vertex buffer's capacity, not to what a frame writes, so it is only recreated
     * after that buffer has grown.
     */
    private GpuBuffer buffer;
    /**
     * Writes one corner: the floats, then both colours forced opaque and converted to ABGR, e.g. a
     * start colour 0x00B48CFF is written as 0xFFB48CFF converted.
     */
    private final AuraRenderer.VertexSink sink = (vertex, startColor, endColor) -> {
        // Doubles the buffer when less than one full vertex fits; because the lambda reassigns the
        // field, world() afterwards flips and uploads the reallocated buffer.
        if (vertices.remaining() < FORMAT.getVertexSize()) vertices = MemoryUtil.memRealloc(vertices, vertices.capacity() * 2);
        for (float value : vertex) vertices.putFloat(value);
        vertices.putInt(Colors.toAbgr(0xFF000000 | startColor)).putInt(Colors.toAbgr(0xFF000000 | endColor));
    };

    public AuraModule() {
        super("aura", "Aura", "A glow that trails your steps", "sparkle");
    }

    @Override
    protected void attach(ModuleContext context) {
        // The five CameraPeek callbacks are installed as one contract whose handle the context
        // owns.
        context.own(CameraContract.install(CameraPeek::active, CameraPeek::fov, CameraPeek::hides, CameraPeek::place, CameraPeek::reset));
        context.onFrame(this::frame);
        // Records the camera's position and view matrix each frame for world() to use.
        context.own(VisualHooks.VIEW.subscribe(0, (frameCamera, frameView, projection, fog) -> {
            camera = frameCamera.method_71156();
            view.set(frameView);
        }));
        context.own(VisualHooks.AFTER_WORLD.subscribe(0, this::world));
        // The page factory runs when the settings page opens; setting the flag there starts the
        // studio ticking in frame().
        context.own(ModulePages.register(id(), getClass().getClassLoader(), () -> {
            studio = true;
            return new AuraOption(this);
        }));
    }

    private void frame(double dt) {
        class_310 client = class_310.method_1551();
        // Ticked before the player check, so the studio keeps running without a player.
        if (studio) {
            AuraMenu.tick(client);
        }
        class_746 player = client.field_1724;
        // Without a player the trail is forgotten and the clock and drawing state are left as they
        // were.
        if (player == null) {
            trail.forget();
            return;
        }
        // The aura's clock only advances while a player exists.
        state.time += dt;
        trail.follow(state.time, player.method_23317(), player.method_23318(), player.method_23321(), player.method_17682(), player.method_17681(), (float) dt);
        trail.from(player.method_23317(), player.method_23318(), player.method_23321());
        trail.come(!player.method_5767(), (float) dt);
        // Resolved every frame, so palette or colour changes show on the next frame.
        GlowColor colors = GlowColor.resolve(palette.get(), color.argb());
        // A style the studio sets through AuraData wins over the setting until AuraData clears it
        // on close.
        state.style = shown != null ? shown : AuraStyle.values()[style.index()];
        state.scale = size.floatValue();
        state.range = range.floatValue();
        state.intensity = intensity.floatValue();
        state.strength = glow.floatValue();
        // Copied after the trail has been updated this frame.
        state.progress = trail.progress;
        state.colors[0] = colors.primary;
        state.colors[1] = colors.secondary;
        state.colors[2] = colors.accent;
    }

    /** Draws the trail around the player after the world, in the player's frame moved to the camera. */
    private void world() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // Both must exist, since the transform offset below is the player's position minus the
        // camera's.
        if (player == null || camera == null) return;
        if (renderer == null) renderer = new AuraRenderer();
        // Starts with room for 1024 vertices; the sink grows it as needed.
        if (vertices == null) vertices = MemoryUtil.memAlloc(FORMAT.getVertexSize() * 1024);
        // Resets position to zero and limit to capacity, so each frame rewrites from the start.
        vertices.clear();
        renderer.draw(trail, state, sink);
        // Flip limits the buffer to the written bytes; four corners make a quad, so 8 written
        // vertices give 2 quads, and any leftover corners are dropped by the integer division.
        int quads = vertices.flip().remaining() / FORMAT.getVertexSize() / 4;
        // Nothing is drawn when no quad was emitted or the aura pipeline does not compile.
        if (quads == 0 || !RenderSystem.getDevice().precompilePipeline(PIPELINE).isValid()) return;
        // A buffer smaller than the vertex buffer's capacity is closed and replaced by one of that
        // capacity.
        if (buffer == null || buffer.size() < vertices.capacity()) {
            if (buffer != null) buffer.close();
            buffer = RenderSystem.getDevice().createBuffer(() -> "Bellevo aura", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, vertices.capacity());
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Uploads only the bytes written this frame, from offset zero.
        encoder.writeToBuffer(buffer.slice(0L, vertices.remaining()), vertices);
        // Besides the view matrix, an all-ones vector and an identity matrix, the player's offset
        // from the camera is passed so that coordinates relative to the player are drawn relative
        // to the camera.
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().method_71106(view, new Vector4f(1.0F), new Vector3f((float) (player.method_23317() - camera.field_1352),
                (float) (player.method_23318() - camera.field_1351), (float) (player.method_23321() - camera.field_1350)), new Matrix4f());
        // The sequential index buffer supplies six indices per four-corner quad, hence the quads *
        // 6 below.
        RenderSystem.class_5590 indices = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
        class_276 target = client.method_1522();
        // The empty optionals mean neither the colour nor the depth attachment is cleared, so the
        // aura is drawn over the finished world; the try block closes the pass.
        try (RenderPass pass = encoder.createRenderPass(() -> "Bellevo aura", target.method_71639(), OptionalInt.empty(), target.method_71640(), OptionalDouble.empty())) {
            pass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setVertexBuffer(0, buffer);
            pass.setIndexBuffer(indices.method_68274(quads * 6), indices.method_31924());
            pass.drawIndexed(0, 0, quads * 6, 1);
        }
    }

    @Override
    protected void onDisable() {
        // Frees the native vertex memory and the GPU buffer and clears both fields, so world()
        // allocates fresh ones if the module runs again; the renderer and trail are kept.
        if (vertices != null) MemoryUtil.memFree(vertices);
        if (buffer != null) buffer.close();
        vertices = null;
        buffer = null;
    }
}
