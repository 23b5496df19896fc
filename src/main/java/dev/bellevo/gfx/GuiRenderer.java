/*
 * Keeps one shared renderer that hands out painters for the HUD, UI, menu, world and sheet layers,
 * collects their quads during a frame and submits each layer to the main target as GPU render
 * passes. Each layer is opened by a begin call, which resets its quads and sets its scale, and is
 * submitted once by the matching flush, which clears its open flag. Batches that ask for a capture
 * blur what is already on the target, and later draws sample that blur as a backdrop. GPU
 * resources are created lazily, the first time a layer opens or submits.
 */
package dev.bellevo.gfx;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.bellevo.blur.BackdropBlur;
import dev.bellevo.blur.QuadBuffer;
import dev.bellevo.blur.RenderPipelines;
import dev.bellevo.font.FontWeight;
import dev.bellevo.i18n.Translator;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.theme.AccentTheme;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.class_1011;
import net.minecraft.class_1041;
import net.minecraft.class_12137;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_318;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Owns the shared frame state every layer draws through: timing, the per-layer projection and
 * frame uniforms, the {@link BackdropBlur}, and the final submission of whatever the painters
 * queued. {@link #beginFrame()} starts the HUD, UI and menu layers;
 * {@code flushMenu / flushHud / flushWorld / flushSheet} each submit their own layer, and
 * {@link #endFrame()} submits the UI layer and serves pending screenshot requests.
 *
 * <p>Coordinates are scaled units: {@link #mouseX()}/{@link #mouseY()} live in the same space
 * the canvas draws in. {@link #setDesignHeight} sets how many units span the screen height.
 */
public final class GuiRenderer {

    private static final GuiRenderer INSTANCE = new GuiRenderer();

    /**
     * Frame uniform layout: a 4x4 projection at bytes 0 to 63, framebuffer width and height, pixel
     * scale and time at 64 to 79, and the logo data from 80 up to this 112-byte limit, which gives
     * it 32 bytes.
     */
    private static final int FRAME_UBO_SIZE = 112;
    /**
     * Sheet uniform layout: twelve floats at bytes 0 to 47, then a 4x4 world matrix at 48 to 111.
     */
    private static final int SHEET_UBO_SIZE = 112;
    /**
     * Blur iteration cap for the world and sheet layers; with blurIterations at 4 they run 2.
     */
    private static final int WORLD_BLUR_ITERATIONS = 2;
    private static final float SHEET_FADE = 0.2f; // edge fade written to the sheet uniforms

    private static final Matrix4fc IDENTITY = new Matrix4f();

    private final RenderLayer hud = new RenderLayer("Bellevo HUD");
    private final RenderLayer ui = new RenderLayer("Bellevo UI");
    private final RenderLayer world = new RenderLayer("Bellevo World");
    private final RenderLayer menu = new RenderLayer("Bellevo Menu");
    private final RenderLayer sheet = new RenderLayer("Bellevo Sheet");
    private final BackdropBlur blur = new BackdropBlur();
    /**
     * Queued until endFrame, so a request made mid-frame is served after the UI layer has been
     * drawn.
     */
    private final List<Consumer<class_1011>> screenshotRequests = new ArrayList<>();

    private GpuTexture whiteTexture;
    private GpuTextureView whiteView;
    /**
     * False until initGpu has created the white texture; each begin method checks it, so init runs
     * on whichever one comes first.
     */
    private boolean gpuReady;
    private GpuBuffer sheetUniforms;
    private ByteBuffer sheetStaging;
    private @Nullable
    GpuTextureView sheetDepth;

    // projection entries, the behind factor, and the sheet's optional sky / standing data
    private float sheetM22 = -1f, sheetM32 = -0.1f, sheetBehind = 1f;
    private @Nullable
    SheetSky sheetSky;
    private @Nullable
    SheetStanding sheetStanding;

    /** A sheet's sky: its world matrix, camera and cloud heights, and fog range. */
    public record SheetSky(Matrix4fc world, float cameraY, float cloudY, float fogStart, float fogEnd) {}

    /** A sheet's standing side: its world matrix and the top of its low part. */
    public record SheetStanding(Matrix4fc world, float lowTop) {}

    /**
     * Time is measured from when the singleton was built, not from the first frame.
     */
    private final long startNanos = System.nanoTime();
    private long lastNanos = startNanos;
    private long frame;
    private double time;
    private float delta;

    /**
     * Kept at least 1, so the divisions in mouse and the projection never see a zero size.
     */
    private int framebufferWidth = 1;
    private int framebufferHeight = 1;

    /**
     * Units spanning the screen height: at 1440 pixels high and userScale 1, pixelScale is 1440 /
     * 720 = 2, so a 2560x1440 target becomes a 1280x720 canvas.
     */
    private float designHeight = 720f;
    private int blurIterations = 4;
    /**
     * Last logged error key, so an error that repeats every frame is logged once.
     */
    private String lastError;

    private GuiRenderer() {
    }

    public static GuiRenderer get() {
        return INSTANCE;
    }

    /** The canvas UI is built with — it shares its unit space with {@link #mouseX()}. */
    public GuiPainter canvas() {
        return ui.canvas;
    }

    /** The HUD painter. */
    public GuiPainter hudCanvas() {
        return hud.canvas;
    }

    /** The menu painter, scaled by the window's GUI scale. */
    public GuiPainter menuCanvas() {
        return menu.canvas;
    }

    /** The world overlay painter. */
    public GuiPainter worldCanvas() {
        return world.canvas;
    }

    /** Seconds since the renderer started, advanced by {@link #beginFrame()}. */
    public float time() {
        return (float) time;
    }

    public float delta() {
        return delta;
    }

    public long frame() {
        return frame;
    }

    public FrameStats stats() {
        return ui.stats;
    }

    public FrameStats hudStats() {
        return hud.stats;
    }

    public FrameStats worldStats() {
        return world.stats;
    }

    public void setDesignHeight(float units) {
        // Floors at 240 units; larger values make every unit fewer pixels.
        this.designHeight = Math.max(240f, units);
    }

    public void setUserScale(float scale) {
        // Clamped to 0.25 to 4 and applied on the next beginFrame, not to the frame already open.
        this.ui.userScale = clampScale(scale);
    }

    public void setHudScale(float scale) {
        this.hud.userScale = clampScale(scale);
    }

    public void setBlurIterations(int iterations) {
        this.blurIterations = Math.max(1, Math.min(5, iterations));
    }

    public float mouseX() {
        return mouse(true, ui);
    }

    public float mouseY() {
        return mouse(false, ui);
    }

    /** Mouse position in the HUD canvas's units. */
    public float hudMouseX() {
        return mouse(true, hud);
    }

    public float hudMouseY() {
        return mouse(false, hud);
    }

    /** Converts an event coordinate (GUI units from a screen) into the UI canvas's units. */
    public float fromGui(double guiCoordinate) {
        // Multiplies by the method_4495 factor to get framebuffer pixels, then divides by the UI
        // pixel scale; with a factor of 2 and pixelScale 1.5, a GUI coordinate of 300 becomes 400
        // units.
        return (float) (guiCoordinate
                * class_310.method_1551().method_22683().method_4495()
                / ui.pixelScale);
    }

    /** Converts an event coordinate (GUI units from a screen) into the HUD canvas's units. */
    public float hudFromGui(double guiCoordinate) {
        return (float) (guiCoordinate
                * class_310.method_1551().method_22683().method_4495()
                / hud.pixelScale);
    }

    /** GUI units per HUD canvas unit. */
    public float hudToGui() {
        // The inverse of hudFromGui: pixelScale 3 with a factor of 2 gives 1.5 GUI units per HUD
        // unit.
        return hud.pixelScale / class_310.method_1551().method_22683().method_4495();
    }

    public void requestScreenshot(Consumer<class_1011> consumer) {
        // Not served at once: endFrame passes each consumer to class_318.method_1663 with the main
        // target, after the UI layer is flushed.
        screenshotRequests.add(consumer);
    }

    public void beginFrame() {
        long now = System.nanoTime();
        // Clamped to 0.1 seconds, so a 0.5 second stall still advances animations by only 0.1.
        delta = Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;
        // Stored as a double so the running total keeps its precision; it is cut to float only
        // when read.
        time = (now - startNanos) / 1_000_000_000d;
        frame++;

        Translator.frame();

        AccentTheme.frame(delta);

        // Read again every frame so a resized target changes the canvas size on the next begin.
        class_276 main = class_310.method_1551().method_1522();
        framebufferWidth = Math.max(1, main.field_1482);
        framebufferHeight = Math.max(1, main.field_1481);

        begin(hud);
        begin(ui);
        beginMenu();
        // Runs after the layers open but before the font atlas flush, so the white texture exists
        // before any upload or submit.
        if (!gpuReady) initGpu();
        FontWeight.ATLAS.flushUploads();
    }

    private void begin(RenderLayer layer) {
        // Derived from the target height over the design height, floored at 0.5, then multiplied
        // by the user scale; at 540 pixels high, 540 / 720 = 0.75.
        layer.pixelScale = Math.max(0.5f, framebufferHeight / designHeight) * layer.userScale;
        // Drops the previous frame's quads; without this the layer would draw them again.
        layer.quads.reset();
        layer.canvas.begin(
                framebufferWidth / layer.pixelScale,
                framebufferHeight / layer.pixelScale,
                layer.pixelScale);
        // Lets exactly one flush submit this layer; a second flush before the next begin does
        // nothing.
        layer.open = true;
    }

    private void beginMenu() {
        RenderLayer layer = menu;
        // The menu ignores designHeight and userScale: its scale is the method_4495 factor,
        // floored at 0.5.
        layer.pixelScale = (float) Math.max(0.5, class_310.method_1551().method_22683().method_4495());
        layer.quads.reset();
        layer.canvas.begin(
                framebufferWidth / layer.pixelScale,
                framebufferHeight / layer.pixelScale,
                layer.pixelScale);
        layer.open = true;
    }

    public void flushMenu() {
        flush(menu);
    }

    public void flushHud() {
        flush(hud);
    }

    /** Opens the world overlay layer. */
    public void beginWorld() {
        // The world layer is not opened by beginFrame; without this call flushWorld returns early
        // and its painter's quads are never submitted.
        class_276 main = class_310.method_1551().method_1522();
        framebufferWidth = Math.max(1, main.field_1482);
        framebufferHeight = Math.max(1, main.field_1481);
        if (!gpuReady) initGpu();
        begin(world);
        FontWeight.ATLAS.flushUploads();
    }

    public void flushWorld() {
        flush(world);
    }

    /**
     * Opens the sheet layer: shapes in sheet coordinates, projected by {@code clipFromSheet} and
     * tested against the scene depth ({@code scene}, or the main target's depth when absent).
     */
    public GuiPainter beginSheet(Matrix4fc clipFromSheet, float width, float height, float pixelScale,
                                 Matrix4fc projection, float behind) {
        return beginSheet(clipFromSheet, width, height, pixelScale, projection, behind, null);
    }

    public GuiPainter beginSheet(Matrix4fc clipFromSheet, float width, float height, float pixelScale,
                                 Matrix4fc projection, float behind, @Nullable SheetSky sky) {
        return beginSheet(clipFromSheet, width, height, pixelScale, projection, behind, sky, null);
    }

    public GuiPainter beginSheet(Matrix4fc clipFromSheet, float width, float height, float pixelScale,
                                 Matrix4fc projection, float behind, @Nullable SheetSky sky,
                                 @Nullable SheetStanding standing) {
        return beginSheet(clipFromSheet, width, height, pixelScale, projection, behind, sky, standing, null);
    }

    public GuiPainter beginSheet(Matrix4fc clipFromSheet, float width, float height, float pixelScale,
                                 Matrix4fc projection, float behind, @Nullable SheetSky sky,
                                 @Nullable SheetStanding standing, @Nullable GpuTextureView scene) {
        class_276 main = class_310.method_1551().method_1522();
        framebufferWidth = Math.max(1, main.field_1482);
        framebufferHeight = Math.max(1, main.field_1481);
        if (!gpuReady) initGpu();
        RenderLayer layer = sheet;
        // Floored at 0.001 so it stays positive.
        layer.pixelScale = Math.max(0.001f, pixelScale);
        // The sheet keeps this caller matrix; writeFrameUniforms overwrites every other layer's
        // projection with an orthographic one.
        layer.projection.set(clipFromSheet);
        layer.quads.reset();
        layer.canvas.begin(width, height, layer.pixelScale);
        layer.open = true;
        // Depth is sampled from the given scene view, or else from the main target's method_71640
        // view.
        sheetDepth = scene != null ? scene : main.method_71640();
        // Only the m22 and m32 entries of the projection go to the sheet uniforms.
        sheetM22 = projection.m22();
        sheetM32 = projection.m32();
        // Clamped to 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0.
        sheetBehind = Math.max(0f, Math.min(1f, behind));
        sheetSky = sky;
        // A sky takes precedence: when one is given, any standing data is dropped.
        sheetStanding = sky == null ? standing : null;
        FontWeight.ATLAS.flushUploads();
        return layer.canvas;
    }

    public void flushSheet() {
        flush(sheet);
    }

    /** Submits the UI layer, then serves any pending screenshot requests. */
    public void endFrame() {
        // Flushed before the screenshot requests so their captures include the UI.
        flush(ui);

        if (!screenshotRequests.isEmpty()) {
            class_276 main = class_310.method_1551().method_1522();
            for (Consumer<class_1011> request : screenshotRequests) {
                class_318.method_1663(main, request);
            }
            // Cleared so each request is served only once.
            screenshotRequests.clear();
        }
    }

    private void flush(RenderLayer layer) {
        // Clearing the flag first means the layer stays closed even when submission throws.
        if (!layer.open) return;
        layer.open = false;
        long begin = System.nanoTime();

        String unbalanced = layer.canvas.unbalanced();
        // Goes through reportError, so the same unbalanced state each frame is logged once.
        if (unbalanced != null)
            reportError(layer.label + ": unbalanced canvas state at end of frame: " + unbalanced, null);

        // Quad and batch counts are set here; passes and captures are reset and then counted by
        // submit.
        layer.stats.quads = layer.quads.quadCount();
        layer.stats.batches = layer.quads.batchCount();
        layer.stats.passes = 0;
        layer.stats.captures = 0;

        // An empty layer makes no GPU calls, but its stats and timing are still updated.
        if (layer.quads.quadCount() > 0) {
            try {
                submit(layer);
            } catch (Throwable failure) {
                reportError(layer.label + " submission failed", failure);
            }
        }
        // Includes the submission, so it measures the whole flush.
        layer.stats.cpuMillis = (System.nanoTime() - begin) / 1_000_000f;
    }

    private void submit(RenderLayer layer) {
        class_276 main = class_310.method_1551().method_1522();
        GpuTextureView target = main.method_71639();
        // Returns before any pass, so stats show zero passes for this flush.
        if (target == null) return; // main target has no colour yet, nothing to paint onto

        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();

        QuadBuffer quads = layer.quads;
        ByteBuffer vertices = quads.data();
        // Grows the vertex buffer before the write, which is sized to the bytes queued this frame.
        ensureBuffers(layer, vertices.remaining());
        encoder.writeToBuffer(layer.vertexBuffer.slice(0, vertices.remaining()), vertices);
        writeFrameUniforms(encoder, layer);
        boolean sheet = layer == this.sheet;
        if (sheet) writeSheetUniforms(encoder);

        RenderSystem.class_5590 indices = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
        // Six indices per quad; 100 quads need 600 indices from the shared sequential buffer.
        GpuBuffer indexBuffer = indices.method_68274(quads.quadCount() * 6);
        VertexFormat.class_5595 indexType = indices.method_31924();

        class_12137 linear = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);

        // A batch that captures blurs the current target and starts a new pass with that
        // backdrop bound as Sampler1; the following non-capturing batches share the pass.
        // Until the first capture the backdrop is the white texture.
        GpuTextureView backdrop = whiteView;
        int batch = 0;
        int count = quads.batchCount();
        while (batch < count) {
            if (quads.batchCaptures(batch)) {
                float strength = quads.batchCaptureStrength(batch);
                // World and sheet layers cap the blur iterations.
                int iterations = layer == world || sheet
                        ? Math.min(WORLD_BLUR_ITERATIONS, blurIterations)
                        : blurIterations;
                // Blur strength runs from 0.6 to 3.0: a capture strength of 0.5 gives 0.6 + 1.2 =
                // 1.8.
                backdrop = blur.run(target, iterations, 0.6f + 2.4f * strength);
                layer.stats.captures++;
            }
            // One pass per run of batches; a capturing batch always starts a new run.
            try (RenderPass pass = encoder.createRenderPass(() -> layer.label, target, OptionalInt.empty())) {
                pass.setPipeline(sheet ? RenderPipelines.UI_SHEET : RenderPipelines.UI);
                pass.setUniform("BellevoFrame", layer.frameUniforms);
                if (sheet) {
                    pass.setUniform("BellevoSheet", sheetUniforms);
                    // Depth is read with nearest filtering; the white view stands in when no depth
                    // view is set.
                    pass.bindTexture("DepthSampler", sheetDepth != null ? sheetDepth : whiteView,
                            RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
                }
                pass.setVertexBuffer(0, layer.vertexBuffer);
                pass.setIndexBuffer(indexBuffer, indexType);

                pass.bindTexture("Sampler1", backdrop, linear);

                // The first batch of a run is always drawn, even though it may be the capture; the
                // loop stops before the next capturing batch, which the outer loop handles.
                do {
                    GpuTextureView view = quads.batchView(batch);
                    // Batches without a texture sample the white texture.
                    if (view != null) pass.bindTexture("Sampler0", view, quads.batchSampler(batch));
                    else pass.bindTexture("Sampler0", whiteView, linear);
                    // Offsets and counts are in indices: a batch starting at quad 10 with 4 quads
                    // draws indices 60 to 83.
                    pass.drawIndexed(0, quads.batchFirst(batch) * 6, quads.batchQuads(batch) * 6, 1);
                } while (++batch < count && !quads.batchCaptures(batch));
            }
            layer.stats.passes++;
        }
    }

    private void writeFrameUniforms(CommandEncoder encoder, RenderLayer layer) {
        if (layer != sheet) {
            // Maps canvas units to clip space with y pointing down: for a 1280x720 canvas, (0,0)
            // is the top-left and (1280,720) the bottom-right.
            layer.projection.setOrtho(0f, layer.canvas.width(), layer.canvas.height(), 0f, -1f, 1f);
        }
        ByteBuffer buffer = layer.frameStaging;
        buffer.clear();
        layer.projection.get(0, buffer);
        buffer.putFloat(64, framebufferWidth);
        buffer.putFloat(68, framebufferHeight);
        buffer.putFloat(72, layer.pixelScale);
        // Kept between 0 and 3600 seconds, so the shader's time restarts every hour and stays
        // precise as a float.
        buffer.putFloat(76, (float) (time % 3600d));
        AccentTheme.writeLogo(buffer, 80);
        // Limits the write to exactly the uniform block size, since the absolute puts leave the
        // position at zero.
        buffer.position(0).limit(FRAME_UBO_SIZE);
        encoder.writeToBuffer(layer.frameUniforms.slice(), buffer);
    }

    private void writeSheetUniforms(CommandEncoder encoder) {
        if (sheetUniforms == null) {
            // Created on the first sheet submission, not in initGpu.
            sheetUniforms = RenderSystem.getDevice().createBuffer(() -> "Bellevo sheet", 136, SHEET_UBO_SIZE);
            sheetStaging = MemoryUtil.memAlloc(SHEET_UBO_SIZE);
        }
        ByteBuffer buffer = sheetStaging;
        buffer.clear();
        buffer.putFloat(0, sheetM22);
        buffer.putFloat(4, sheetM32);
        buffer.putFloat(8, sheetBehind);
        buffer.putFloat(12, SHEET_FADE);
        SheetSky sky = sheetSky;
        // Presence flags: 1 when sky or standing data is set, else 0, with zeroed values in the
        // other fields.
        buffer.putFloat(16, sky != null ? 1f : 0f);
        buffer.putFloat(20, sky != null ? sky.cameraY() : 0f);
        buffer.putFloat(24, sky != null ? sky.cloudY() : 0f);
        buffer.putFloat(28, sky != null ? sky.fogStart() : 0f);
        buffer.putFloat(32, sky != null ? sky.fogEnd() : 1f);
        SheetStanding standing = sheetStanding;
        buffer.putFloat(36, standing != null ? 1f : 0f);
        buffer.putFloat(40, standing != null ? standing.lowTop() : 0f);
        buffer.putFloat(44, 0f);
        // The world matrix comes from the sky, else from the standing data, else identity.
        Matrix4fc world = sky != null ? sky.world()
                : standing != null ? standing.world() : IDENTITY;
        world.get(48, buffer);
        buffer.position(0).limit(SHEET_UBO_SIZE);
        encoder.writeToBuffer(sheetUniforms.slice(), buffer);
    }

    private void ensureBuffers(RenderLayer layer, int bytes) {
        GpuDevice device = RenderSystem.getDevice();
        if (layer.frameUniforms == null) {
            layer.frameUniforms = device.createBuffer(() -> layer.label + " frame uniforms", 136, FRAME_UBO_SIZE);
            layer.frameStaging = MemoryUtil.memAlloc(FRAME_UBO_SIZE);
        }
        // Frame uniforms are created once per layer; the vertex buffer is kept while it is large
        // enough.
        if (layer.vertexBuffer != null && layer.vertexBuffer.size() >= bytes) return;

        // Starts at 1 MiB and doubles until it fits: 3,000,000 bytes gives 4 MiB (4,194,304).
        long size = 1024 * 1024;
        while (size < bytes) size <<= 1;
        // The old buffer is closed, not copied, since every submission rewrites the vertices.
        if (layer.vertexBuffer != null) layer.vertexBuffer.close();
        layer.vertexBuffer = device.createBuffer(() -> layer.label + " vertices", 40, size);
    }

    private void initGpu() {
        GpuDevice device = RenderSystem.getDevice();

        // A 1x1 texture that stands in wherever no texture or backdrop is bound.
        whiteTexture = device.createTexture(() -> "Bellevo white", 5, TextureFormat.RGBA8, 1, 1, 1, 1);
        try (class_1011 white = new class_1011(1, 1, false)) {
            white.method_61941(0, 0, 0xFFFFFFFF);
            device.createCommandEncoder().writeToTexture(whiteTexture, white);
        }
        whiteView = device.createTextureView(whiteTexture);

        // Set only after the texture and view exist, so this runs once.
        gpuReady = true;
        VisualManager.LOGGER.info("Bellevo renderer ready ({} {}, {})",
                device.getBackendName(), device.getVersion(), device.getRenderer());
    }

    private float mouse(boolean horizontal, RenderLayer layer) {
        class_310 mc = class_310.method_1551();
        class_1041 window = mc.method_22683();
        if (horizontal)
            return (float) (mc.field_1729.method_1603() * framebufferWidth / Math.max(1, window.method_4480()) / layer.pixelScale);
        return (float) (mc.field_1729.method_1604() * framebufferHeight / Math.max(1, window.method_4507()) / layer.pixelScale);
    }

    private static float clampScale(float scale) {
        // Keeps user scales between 0.25 and 4.
        return Math.max(0.25f, Math.min(4f, scale));
    }

    private void reportError(String message, Throwable cause) {
        // The key includes the cause's text, so the same failure with a different cause is logged
        // again; after a different error, a repeat of the earlier one is logged again too.
        String key = message + (cause == null ? "" : cause.toString());
        if (key.equals(lastError)) return;
        lastError = key;
        VisualManager.LOGGER.error(message, cause);
    }

    /**
     * Written on every flush, so readers see the values of the layer's latest flush.
     */
    public static final class FrameStats {
        public int quads;
        public int batches;
        public int passes;
        public int captures;
        public float cpuMillis;
    }
}
