/*
 * Draws a batch of glass quads onto a caller-supplied output texture through a fixed sequence of
 * GPU passes. draw() packs the batch into a 48-byte-per-vertex staging buffer and uploads it,
 * writes one Std140 uniform block, and runs a backdrop pass. It then copies the output into a
 * private color texture, blurs that copy, and draws fill then edge pipelines against a private
 * depth texture. If refraction is enabled it adds a mask, two blur passes and a composite at
 * quarter resolution. Vertex and uniform buffers come in two slots that alternate on each draw.
 * Optional timing pools CPU time, GPU timer results and vertex counts across the two static
 * instances and logs averages periodically.
 */
package dev.bellevo.features.glass;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.GpuQuery;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.blur.BackdropBlur;
import dev.bellevo.blur.VertexLayouts;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;

import net.minecraft.class_12137;
import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Each instance owns its textures, buffers, staging memory and blur helper, and frees them in
 * releaseInstanceResources(); the timer query and timing totals are static and shared.
 */
final class GlassRenderer {
    /**
     * Built in the static initializer, which checks that its size is exactly 48 bytes before the
     * class can be used.
     */
    static final VertexFormat vertexFormat;
    static final int vertexSize;
    private static final int seedValue;
    /**
     * Only these two instances feed the timing totals; draw() compares by identity, so any other
     * instance is drawn but never measured.
     */
    static final GlassRenderer primary;
    static final GlassRenderer secondary;
    /**
     * Set only through setTiming(), which also clears all the totals below.
     */
    private static boolean timingEnabled;
    /**
     * At most one query is outstanding at a time: draw() stores the query it ended, and
     * updateTimerQuery() reads and closes it before a new one may begin.
     */
    private static @Nullable GpuQuery timerQuery;
    /**
     * Running totals in milliseconds, vertex counts and sample count, reset each time an average
     * is logged.
     */
    private static double queryTimeSum;
    private static double cpuTimeSum;
    private static int sampleCount;
    private static int vertexCountSum;
    /**
     * Appended to every GPU object label this instance creates.
     */
    private final String label;
    private final BackdropBlur blur = new BackdropBlur();
    /**
     * Full-resolution copy of the output taken after the backdrop pass; it feeds the blur helper
     * and is sampled by the glass pass.
     */
    private @Nullable GpuTexture colorTexture;
    /**
     * Depth attachment of the glass pass, cleared to 1.0 each draw and later sampled by the
     * refraction mask and composite passes.
     */
    private @Nullable GpuTexture depthTexture;
    /**
     * Quarter-resolution pair used as ping-pong targets by the refraction passes; blurTexture
     * holds the final blurred mask.
     */
    private @Nullable GpuTexture blurTexture;
    private @Nullable GpuTexture blurTextureAlt;
    private @Nullable GpuTextureView colorView;
    private @Nullable GpuTextureView depthView;
    private @Nullable GpuTextureView blurView;
    private @Nullable GpuTextureView blurViewAlt;
    /**
     * Output size the textures were last built for; ensureTextures() compares against these to
     * decide whether to rebuild.
     */
    private int width;
    private int height;
    /**
     * Size-matched copy of an external depth texture, managed only by keepDepth() and kept
     * separate from the per-size textures above.
     */
    private @Nullable GpuTexture depthCopyTexture;
    private @Nullable GpuTextureView depthCopyView;
    /**
     * Two slots per kind, indexed by bufferIndex, so consecutive draws write to different GPU
     * buffers.
     */
    private final @Nullable GpuBuffer[] vertexBuffers = new GpuBuffer[2];
    private final @Nullable GpuBuffer[] uniformBuffers = new GpuBuffer[2];
    /**
     * Aliases of the slot chosen for the current draw; uploadVertices() sets the vertex one and
     * draw() sets the uniform one.
     */
    private @Nullable GpuBuffer vertexBuffer;
    private @Nullable GpuBuffer uniformBuffer;
    /**
     * Toggled between 0 and 1 at the start of every draw that passes the palette check.
     */
    private int bufferIndex;
    /**
     * Native memory from MemoryUtil that must be released with memFree; it only grows, and is
     * shared by both buffer slots.
     */
    private @Nullable ByteBuffer vertexData;
    private @Nullable ByteBuffer uniformData;
    /**
     * Lookup tables filled in the static initializer; each value is computed on first use and
     * cached in the matching array at the same slot.
     */
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    private static final long[] encryptedInts;
    private static final Integer[] intCache;
    private static final long[] encryptedLongs;
    private static final Long[] longCache;
    private static final int[] decryptTable = {
        98, 19, 240, 87, 78, 194, 3, 156, 25, 238,
        178, 165, 221, 239, 108, 146, 170, 24, 181, 43,
        161, 122, 61, 164, 223, 9, 119, 18, 220, 182,
        232, 4, 126, 127, 235, 96, 135, 52, 215, 58,
        195, 51, 219, 60, 173, 110, 39, 140, 106, 248,
        97, 92, 218, 22, 42, 1, 246, 101, 116, 94,
        184, 206, 86, 26, 17, 212, 233, 107, 209, 229,
        237, 234, 185, 180, 56, 11, 90, 252, 21, 193,
        34, 142, 37, 28, 228, 83, 0, 143, 124, 134,
        8, 205, 137, 199, 251, 183, 158, 230, 154, 208,
        10, 131, 85, 103, 138, 244, 123, 91, 67, 217,
        63, 204, 44, 198, 114, 254, 176, 71, 139, 59,
        189, 186, 190, 249, 75, 171, 80, 111, 177, 64,
        227, 166, 47, 136, 74, 41, 247, 2, 160, 104,
        187, 100, 27, 211, 216, 153, 200, 130, 120, 213,
        159, 23, 243, 168, 7, 53, 224, 203, 36, 12,
        62, 148, 31, 196, 54, 155, 49, 30, 6, 169,
        102, 33, 152, 157, 82, 214, 95, 179, 113, 99,
        93, 16, 46, 45, 175, 20, 129, 76, 69, 141,
        109, 29, 105, 145, 50, 172, 150, 236, 14, 66,
        207, 225, 133, 210, 72, 73, 191, 35, 151, 88,
        81, 117, 242, 245, 222, 255, 57, 115, 118, 202,
        84, 128, 13, 5, 174, 162, 70, 40, 250, 253,
        149, 121, 89, 132, 147, 144, 15, 192, 112, 201,
        65, 55, 68, 241, 188, 38, 32, 77, 231, 197,
        167, 79, 226, 48, 125, 163
    };

    /**
     * The label only names GPU objects; all GPU resources are created lazily by the first draw or
     * keepDepth() call.
     */
    GlassRenderer(String label) {
        this.label = label;
    }

    /**
     * Returns true only when all ten pipelines this class uses compile to valid programs; the &&
     * chain stops at the first invalid one.
     */
    static boolean ready() {
        GpuDevice device = RenderSystem.getDevice();
        return device.precompilePipeline(GlassPipelines.BACKDROP_PALETTE).isValid()
            && device.precompilePipeline(GlassPipelines.BACKDROP).isValid()
            && device.precompilePipeline(GlassPipelines.GLASS_FILL_PALETTE).isValid()
            && device.precompilePipeline(GlassPipelines.GLASS_EDGE_PALETTE).isValid()
            && device.precompilePipeline(GlassPipelines.GLASS_FILL).isValid()
            && device.precompilePipeline(GlassPipelines.GLASS_EDGE).isValid()
            && device.precompilePipeline(GlassPipelines.REFRACTION_MASK).isValid()
            && device.precompilePipeline(GlassPipelines.REFRACTION_BLUR_FIRST).isValid()
            && device.precompilePipeline(GlassPipelines.REFRACTION_BLUR_SECOND).isValid()
            && device.precompilePipeline(GlassPipelines.REFRACTION_COMPOSITE).isValid();
    }

    /**
     * Copies a w by h region of source into a private DEPTH32 texture and returns a view of it, so
     * the caller can sample a snapshot while the source changes. The copy is rebuilt only when the
     * requested size changes, for example going from 1920x1080 to 1280x720 closes the old view and
     * texture first. Source must be at least w by h, since the copy reads that region starting at
     * its origin.
     */
    GpuTextureView keepDepth(GpuTexture source, int w, int h) {
        long key = 0xce244648676L ^ 0x308e4ff7efa3L;
        GpuDevice device = RenderSystem.getDevice();
        if (depthCopyTexture == null
            || depthCopyTexture.getWidth(0) != w
            || depthCopyTexture.getHeight(0) != h) {
            if (depthCopyTexture != null) {
                depthCopyView.close();
                depthCopyTexture.close();
            }
            depthCopyTexture = device.createTexture(
                () -> decryptString(-194245740 - -(char) -23049, 194245740 - (char) -22451, (int) key) + label
                    + decryptString(-194245740 - -(char) -23011, 194245740 - (char) -20171, (int) key),
                GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING,
                TextureFormat.DEPTH32,
                w,
                h,
                1,
                1
            );
            depthCopyView = device.createTextureView(depthCopyTexture);
        }
        // The copy is recorded on every call, even when the texture is reused, so the returned
        // view always holds the latest source contents.
        device.createCommandEncoder().copyTextureToTexture(source, depthCopyTexture, 0, 0, 0, 0, 0, w, h);
        return depthCopyView;
    }

    /**
     * Draws the batch onto output, which must match outputWidth by outputHeight because the color
     * copy reads that region. Without a target the palette pipelines are used and both palette
     * arguments are required. Nothing is drawn when the batch has no vertices or runs, or when
     * palette data is required but missing.
     */
    void draw(
        GlassBatch batch,
        GpuTexture output,
        GpuTextureView outputView,
        int outputWidth,
        int outputHeight,
        GlassState state,
        @Nullable GpuTextureView paletteView,
        @Nullable GpuBufferSlice palette
    ) {
        // Every helper gets its own key derived from this one for the encrypted constants
        long key = 102557690267443L;
        long queryKey = key ^ 0x682ed0bb2e4eL;
        long uniformKey = key ^ 0x624e7e348564L;
        long runKey = key ^ 0x708625df5753L;
        long glassLabelKey = key ^ 0x13a0838e277fL;
        long textureKey = key ^ 0x39513714e1edL;
        long compositeKey = key ^ 0x6763128b6e56L;
        long vertexKey = key ^ 0x3cdba051241L;
        long backdropLabelKey = key ^ 0x76808c5fb83aL;
        // With no target, the palette variants of the backdrop and glass pipelines are chosen, and
        // they need both the palette slice and palette texture.
        boolean usesPalette = !state.hasTarget;
        if (usesPalette && (paletteView == null || palette == null)) {
            return;
        }

        // Timing applies only when it is switched on and this is one of the two static instances.
        boolean heavyPass = timingEnabled && (this == primary || this == secondary);
        long cpuStartedAt = System.nanoTime();
        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();
        // This runs first because it allocates the uniform staging memory and buffers that
        // uploadUniforms() writes into, and because it resizes the textures to the current output.
        ensureTextures(device, outputWidth, outputHeight, textureKey);
        // Flipping the slot before the upload makes uploadVertices() and the uniform write target
        // the buffers the previous draw did not use.
        bufferIndex ^= 1;
        uniformBuffer = uniformBuffers[bufferIndex];
        List<GlassBatch.GlassRun> runs = batch.runs();
        int vertexCountApprox = uploadVertices(device, encoder, batch, vertexKey);
        // Leaving here skips both the timer query and the timing totals, so empty batches are
        // never measured.
        if (vertexCountApprox == 0 || runs.isEmpty()) {
            return;
        }
        // The index buffer is shared by every run and restarts at index 0, so it only needs enough
        // indices for the largest run. For runs of 8 and 12 vertices, maxQuads is 3 and 18 indices
        // are requested.
        int maxQuads = 0;
        for (GlassBatch.GlassRun run : runs) {
            maxQuads = Math.max(maxQuads, run.count() / 4);
        }
        uploadUniforms(encoder, state, outputWidth, outputHeight, uniformKey);

        // May return null when the previous GPU result is not ready, in which case this draw runs
        // without a timer query.
        GpuQuery activeTimerQuery = heavyPass ? updateTimerQuery(encoder, queryKey) : null;
        try {
            var sampler = RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
            var blurSampler = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
            var quadIndices = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
            var indexBuffer = quadIndices.method_68274(maxQuads * 6);
            var lightmap = class_310.method_1551().field_1773.method_22974().method_71650();

            // Backdrop pass: draws every run into the output with no clear, before the output is
            // copied for blurring.
            try (var pass = encoder.createRenderPass(
                () -> decryptString(-518906130 - -(char) -14231, 518906130 - (char) -14769, (int) backdropLabelKey) + label
                    + decryptString(-518906130 - -(char) -14204, 518906130 - (char) -26427, (int) backdropLabelKey),
                outputView,
                OptionalInt.empty()
            )) {
                pass.setPipeline(usesPalette ? GlassPipelines.BACKDROP_PALETTE : GlassPipelines.BACKDROP);
                pass.setUniform(decryptString(1833800370 - 13160, -1833800370 - -18084, (int) key), uniformBuffer);
                if (usesPalette) {
                    pass.setUniform(decryptString(1833800370 - 13140, 1833800370 - 6043, (int) key), palette);
                    pass.bindTexture(decryptString(1833800370 - 13130, 1833800370 - 25963, (int) key), paletteView, sampler);
                }
                pass.bindTexture(decryptString(1833800370 - 13164, -1833800370 - -24910, (int) key), lightmap, blurSampler);
                pass.setVertexBuffer(0, vertexBuffer);
                pass.setIndexBuffer(indexBuffer, quadIndices.method_31924());
                drawRuns(pass, runs, runKey);
            }

            // Taken after the backdrop pass, so the copy, and the blur made from it, include what
            // that pass drew.
            encoder.copyTextureToTexture(output, colorTexture, 0, 0, 0, 0, 0, outputWidth, outputHeight);
            float intensity = state.intensity;
            // Intensity picks the blur step count and spread: 0.2 gives 2 steps with spread 1.3,
            // 0.5 gives 3 steps with spread 1.75, and 0.9 gives 4 steps with spread 2.35.
            int blurSteps = intensity < 0.3F ? 2 : intensity < 0.65F ? 3 : 4;
            float blurSpread = 1.0F + intensity * 1.5F;
            // At intensity 0.01 or below the blur is skipped and the unblurred copy is bound in
            // its place.
            GpuTextureView blurresult = intensity > 0.01F
                ? blur.run(colorView, blurSteps, blurSpread)
                : colorView;

            // Glass pass: uses the private depth texture, cleared to 1.0, as its depth attachment,
            // so the refraction passes can read the depth that these fill and edge draws leave
            // behind.
            try (var pass = encoder.createRenderPass(
                () -> decryptString(-289140420 + -(char) -26330, -289140420 + -(char) -1749, (int) glassLabelKey) + label,
                outputView,
                OptionalInt.empty(),
                depthView,
                OptionalDouble.of(1.0D)
            )) {
                pass.setUniform(decryptString(1833800370 - 13160, -1833800370 - -18084, (int) key), uniformBuffer);
                if (usesPalette) {
                    pass.setUniform(decryptString(1833800370 - 13141, -1833800370 - -11077, (int) key), palette);
                    pass.bindTexture(decryptString(1833800370 - 13151, 1833800370 - 28529, (int) key), paletteView, sampler);
                }
                pass.bindTexture(decryptString(1833800370 - 13139, 1833800370 - 17002, (int) key), lightmap, blurSampler);
                pass.bindTexture(decryptString(1833800370 - 13127, 1833800370 - 30868, (int) key), colorView, blurSampler);
                pass.bindTexture(decryptString(1833800370 - 13128, 1833800370 - 24605, (int) key), blurresult, blurSampler);
                pass.setVertexBuffer(0, vertexBuffer);
                pass.setIndexBuffer(indexBuffer, quadIndices.method_31924());

                // The same runs are drawn twice in one pass, fill pipeline first and edge pipeline
                // second, sharing the uniforms, textures and buffers bound above.
                for (int pass1 = 0; pass1 < 2; pass1++) {
                    pass.setPipeline(pass1 == 0
                        ? (usesPalette ? GlassPipelines.GLASS_FILL_PALETTE : GlassPipelines.GLASS_FILL)
                        : (usesPalette ? GlassPipelines.GLASS_EDGE_PALETTE : GlassPipelines.GLASS_EDGE));
                    drawRuns(pass, runs, runKey);
                }
            }

            // Refraction at or below 0.01 skips the four extra passes; they must come after the
            // glass pass because they read its depth.
            if (state.refraction > 0.01F) {
                compositePasses(encoder, outputView, sampler, blurSampler, compositeKey);
            }
        } finally {
            // Runs even if a pass throws, so a query that was begun is always ended and stored for
            // the next updateTimerQuery() to read.
            if (activeTimerQuery != null) {
                encoder.timerQueryEnd(activeTimerQuery);
                timerQuery = activeTimerQuery;
            }
        }

        // CPU time spans the whole draw, including setup and uploads, and is only added when no
        // early return occurred.
        if (heavyPass) {
            cpuTimeSum += (System.nanoTime() - cpuStartedAt) / 1_000_000.0D;
            vertexCountSum += vertexCountApprox;
        }
    }

    /**
     * Issues one indexed draw per run, binding that run's texture and sampler first. Every run
     * starts at index 0 of the shared quad index buffer, and firstIndex, passed as the first
     * argument to drawIndexed, advances by each run's vertex count so the indices reach that run's
     * vertices. For runs of 8 and 12 vertices the second draw starts at 8. The index count is the
     * run's quad count, count / 4, times a table constant; a run whose count is not a multiple of
     * 4 drops its trailing vertices.
     */
    private static void drawRuns(RenderPass pass, List<GlassBatch.GlassRun> runs, long key) {
        int firstIndex = 0;
        for (GlassBatch.GlassRun run : runs) {
            pass.bindTexture(decryptString(1217509230 + 20632, -1217509230 + -(char) -20747, (int) key), run.texture().comp_5226(), run.texture().comp_5227());
            pass.drawIndexed(firstIndex, 0, run.count() / 4 * decryptInt(5657, 0xa54281d7a2f32afL ^ key), 1);
            Metrics.metric(decryptString(1217509230 + 20678, 1217509230 + 25057, (int) key));
            firstIndex += run.count();
        }
    }

    /**
     * Builds the refraction effect in four full-screen passes of three vertices each. The mask
     * pass reads the glass depth into blurView, cleared to 0. The first blur reads blurView into
     * blurViewAlt, the second reads blurViewAlt back into blurView, and the composite writes onto
     * the output using the depth and the final blurView. Reordering these breaks the ping-pong,
     * because each pass reads the target the previous pass wrote.
     */
    private void compositePasses(
        CommandEncoder encoder,
        GpuTextureView outputView,
        class_12137 sampler,
        class_12137 blurSampler,
        long key
    ) {
        long compositeLabelKey = key ^ 0x5008cc77b5a6L;
        long maskLabelKey = key ^ 0x19dcf07341c8L;
        long firstBlurLabelKey = key ^ 0x4a5d0e8fe2cbL;
        long secondBlurLabelKey = key ^ 0x49b57d370d45L;

        // Clearing to 0 matters because this pass writes only where the mask pipeline produces
        // fragments, so the rest of the quarter-resolution target would otherwise keep last
        // frame's data.
        try (var pass = encoder.createRenderPass(
            () -> decryptString(-1883869110 + -(char) -169, 1883869110 + (char) -591, (int) maskLabelKey) + label
                + decryptString(-1883869110 + -(char) -128, 1884000180 - (char) -19378, (int) maskLabelKey),
            blurView,
            OptionalInt.of(0)
        )) {
            pass.setPipeline(GlassPipelines.REFRACTION_MASK);
            pass.setUniform(decryptString(2143649850 + (char) -20232, -2143649850 + -(char) -21873, (int) key), uniformBuffer);
            pass.bindTexture(decryptString(2143649850 + (char) -20278, -2143649850 + -(char) -21446, (int) key), depthView, sampler);
            pass.draw(0, 3);
            Metrics.metric(decryptString(2143649850 + (char) -20260, -2143649850 + -(char) -11214, (int) key));
        }

        try (var pass = encoder.createRenderPass(
            () -> decryptString(1900646070 + 17722, -1900646070 - 17126, (int) firstBlurLabelKey) + label
                + decryptString(1900646070 + 17692, 1900646070 + 3106, (int) firstBlurLabelKey),
            blurViewAlt,
            OptionalInt.empty()
        )) {
            pass.setPipeline(GlassPipelines.REFRACTION_BLUR_FIRST);
            pass.bindTexture(decryptString(2143649850 + (char) -20276, -2143649850 + -(char) -19672, (int) key), blurView, blurSampler);
            pass.draw(0, 3);
            Metrics.metric(decryptString(2143649850 + (char) -20260, -2143649850 + -(char) -11214, (int) key));
        }

        try (var pass = encoder.createRenderPass(
            () -> decryptString(49413390 - (char) -16240, -49413390 - -(char) -16648, (int) secondBlurLabelKey) + label
                + decryptString(49413390 - (char) -16189, -49413390 - -(char) -26203, (int) secondBlurLabelKey),
            blurView,
            OptionalInt.empty()
        )) {
            pass.setPipeline(GlassPipelines.REFRACTION_BLUR_SECOND);
            pass.bindTexture(decryptString(2143649850 + (char) -20231, -2143649850 + -(char) -12903, (int) key), blurViewAlt, blurSampler);
            pass.draw(0, 3);
            Metrics.metric(decryptString(2143649850 + (char) -20260, -2143649850 + -(char) -11214, (int) key));
        }

        try (var pass = encoder.createRenderPass(
            () -> decryptString(-1280160690 + -(char) -14415, 1280160690 + (char) -15017, (int) compositeLabelKey) + label
                + decryptString(-1280160690 + -(char) -14429, -1280160690 + -(char) -22354, (int) compositeLabelKey),
            outputView,
            OptionalInt.empty()
        )) {
            pass.setPipeline(GlassPipelines.REFRACTION_COMPOSITE);
            pass.setUniform(decryptString(2143649850 + (char) -20254, -2143649850 + -(char) -24030, (int) key), uniformBuffer);
            pass.bindTexture(decryptString(2143649850 + (char) -20255, 2143649850 + (char) -25183, (int) key), depthView, sampler);
            pass.bindTexture(decryptString(2143649850 + (char) -20231, -2143649850 + -(char) -12903, (int) key), blurView, blurSampler);
            pass.draw(0, 3);
            Metrics.metric(decryptString(2143649850 + (char) -20260, -2143649850 + -(char) -11214, (int) key));
        }
    }

    /**
     * Packs every vertex of the batch into native staging memory at the fixed layout of
     * vertexFormat and uploads the used bytes to the current slot's GPU buffer, returning the
     * vertex count, or 0 for an empty batch. Field offsets, strides and masks come from the
     * constant tables, and each value is read from batch.data(), batch.lights() or batch.meta() at
     * index i or i times a stride.
     */
    private int uploadVertices(GpuDevice device, CommandEncoder encoder, GlassBatch batch, long key) {
        long normalKey = key ^ 0x654d75d1fd2cL;
        long labelKey = key ^ 0x388acf1d53e6L;
        int n = batch.vertices();
        if (n == 0) {
            return 0;
        }
        // Computed as a long so a very large vertex count cannot overflow int before the capacity
        // check; 100 vertices at 48 bytes each need 4800 bytes.
        long needed = (long)n * vertexSize;
        if (vertexData == null || vertexData.capacity() < needed) {
            // Capacity starts at a table constant and doubles until it covers the need. memRealloc
            // keeps the same handle when growing, and the staging memory is never shrunk.
            int cap = decryptInt(30996, 0x60bffd8130f218b4L ^ key);
            while (cap < needed) {
                cap <<= 1;
            }
            vertexData = vertexData == null ? MemoryUtil.memAlloc(cap) : MemoryUtil.memRealloc(vertexData, cap);
        }
        GpuBuffer buffer = vertexBuffers[bufferIndex];
        // A GPU buffer is replaced only when it is too small, and the new one is sized to the
        // staging capacity, not to the exact need, so later frames with slightly more vertices
        // reuse it.
        if (buffer == null || buffer.size() < needed) {
            if (buffer != null) {
                buffer.close();
            }
            buffer = device.createBuffer(
                VisualManager.label(
                    () -> decryptString(408283050 - (char) -14112, -408283050 - -(char) -13560, (int) labelKey) + label
                        + decryptString(408283050 - (char) -14138, -408283050 - -(char) -20004, (int) labelKey)
                ),
                decryptInt(17171, 0x7d68dd90203e22a2L ^ key),
                (long)vertexData.capacity()
            );
            vertexBuffers[bufferIndex] = buffer;
        }
        vertexBuffer = buffer;

        float[] vertices = batch.data();
        int[] lights = batch.lights();
        int[] meta = batch.meta();
        long base = MemoryUtil.memAddress(vertexData);
        for (int i = 0; i < n; i++) {
            long ptr = base + (long)i * vertexSize;
            int o = i * decryptInt(30548, 0x4b5e7aca1a5c96f8L ^ key);
            MemoryUtil.memPutFloat(ptr, vertices[o]);
            MemoryUtil.memPutFloat(ptr + decryptLong(26517, 0x1222f69600cff882L ^ key), vertices[o + 1]);
            MemoryUtil.memPutFloat(ptr + decryptLong(4632, 0xab672ec1e838d07L ^ key), vertices[o + 2]);
            MemoryUtil.memPutFloat(ptr + decryptLong(26357, 0x14da2c2f835bf9e1L ^ key), vertices[o + 3]);
            MemoryUtil.memPutFloat(ptr + decryptLong(25877, 0x4107d31d24e3fa14L ^ key), vertices[o + 4]);
            int light = lights[i];
            // The packed light value is split in two: the masked low part goes into the first
            // short and the shifted high part into the second.
            MemoryUtil.memPutShort(ptr + decryptLong(10316, 0x1fe702ba54a43750L ^ key), (short)(light & decryptInt(13703, 0x35cabdff2c65422L ^ key)));
            MemoryUtil.memPutShort(
                ptr + decryptLong(25767, 0x679567a5affcfbb9L ^ key),
                (short)((light >>> decryptInt(27313, 0x7e38e261e8b90b1aL ^ key)) & decryptInt(16769, 0x313a5123f516a022L ^ key))
            );
            // The three normal components are packed as signed bytes and followed by a zero pad
            // byte, matching the one-byte padding in vertexFormat.
            MemoryUtil.memPutByte(ptr + decryptLong(29445, 0x33c98e2f20976c15L ^ key), packSnorm(vertices[o + 5], normalKey));
            MemoryUtil.memPutByte(ptr + decryptLong(1708, 0x23090456b78919b1L ^ key), packSnorm(vertices[o + decryptInt(22508, 0x72ed0f44a6073644L ^ key)], normalKey));
            MemoryUtil.memPutByte(ptr + decryptLong(19275, 0x4d8240198f73545eL ^ key), packSnorm(vertices[o + decryptInt(10486, 0x7b05fae741edc950L ^ key)], normalKey));
            MemoryUtil.memPutByte(ptr + decryptLong(16408, 0xdff1e45095df0bL ^ key), (byte)0);
            MemoryUtil.memPutFloat(ptr + decryptLong(32110, 0x922d684f0596275L ^ key), vertices[o + decryptInt(31608, 0x1e86c97620431acbL ^ key)]);
            MemoryUtil.memPutFloat(ptr + decryptLong(2606, 0x1b74525634209538L ^ key), vertices[o + decryptInt(11876, 0x572fe727ab78cfc5L ^ key)]);
            MemoryUtil.memPutFloat(ptr + decryptLong(7909, 0x1c39907464c481e5L ^ key), vertices[o + decryptInt(20819, 0x5f1005dbd05930fdL ^ key)]);
            MemoryUtil.memPutFloat(ptr + decryptLong(3098, 0x5a7d2fd609951302L ^ key), vertices[o + decryptInt(869, 0x7e62f5c23aa962d1L ^ key)]);
            int lightId = meta[i];
            // The meta value is also split across two bytes by mask and shift, and the last two
            // bytes of the vertex are always 0 and -1.
            MemoryUtil.memPutByte(ptr + decryptLong(23870, 0x63917b81a89c22fL ^ key), (byte)(lightId & decryptInt(14415, 0x5ab2dde411f9d9e2L ^ key)));
            MemoryUtil.memPutByte(
                ptr + decryptLong(10538, 0x5b9338cc6f7bb638L ^ key),
                (byte)((lightId >> decryptInt(6994, 0x6320e13d3b87af8L ^ key)) & decryptInt(819, 0x726820a0726e29cL ^ key))
            );
            MemoryUtil.memPutByte(ptr + decryptLong(29299, 0x7da1d3b0e4abed69L ^ key), (byte)0);
            MemoryUtil.memPutByte(ptr + decryptLong(19709, 0x1e0c00fb582ed3e4L ^ key), (byte)-1);
        }
        // clear() resets the position to 0, and limit(needed) makes the write cover only this
        // batch's bytes, not the full staging capacity.
        encoder.writeToBuffer(vertexBuffer.slice(0L, needed), vertexData.clear().limit((int)needed));
        return n;
    }

    /**
     * Clamps the value to [-1, 1], scales it by 127 and truncates toward zero, then masks the
     * result with a table constant before narrowing to a byte. For example 0.5 becomes 63, and
     * both -1 and -3 become -127.
     */
    private static byte packSnorm(float value, long key) {
        return (byte)((int)(Math.clamp(value, -1.0F, 1.0F) * 127.0F)
            & decryptInt(819, 0x726e74772f71fb0L ^ key));
    }

    /**
     * Writes the whole uniform block into the staging memory in a fixed field order and uploads it
     * to the current uniform buffer. ensureTextures() must already have allocated uniformData, and
     * cornerRadii must hold at least three entries.
     */
    private void uploadUniforms(CommandEncoder encoder, GlassState state, int outputWidth, int outputHeight, long key) {
        // The 0.05 floor keeps the division below finite: radii 2, 4 and 1 normalise to 0.5, 1 and
        // 0.25, while all-zero radii give zeros and not NaN.
        float maxRadius = Math.max(
            0.05F,
            Math.max(state.cornerRadii[0], Math.max(state.cornerRadii[1], state.cornerRadii[2]))
        );
        float luma = state.intensity;
        // The fourth value of the first vec4 is the height over 1080, floored at 0.75: a 2160 high
        // output gives 2.0, and a 720 high output gives 0.75 instead of about 0.67. The third
        // value of the later vec4 rises with intensity, so 0.5 gives 0.06 + 0.11 = 0.17.
        Std140Builder builder = Std140Builder.intoBuffer(uniformData.clear())
            .putMat4f(state.viewMatrix)
            .putMat4f(state.projectionMatrix)
            .putMat4f(state.combinedMatrix)
            .putVec4(
                (float)outputWidth,
                (float)outputHeight,
                state.blurRadius,
                Math.max(0.75F, (float)outputHeight / 1080.0F)
            )
            .putVec4(state.cornerRadii[0], state.cornerRadii[1], state.cornerRadii[2], 0.85F)
            .putVec4(
                state.cornerRadii[0] / maxRadius,
                state.cornerRadii[1] / maxRadius,
                state.cornerRadii[2] / maxRadius,
                state.refraction
            )
            .putVec4(
                luma,
                state.opacity,
                0.06F + 0.22F * luma,
                state.farPlane
            )
            .putVec4(state.rightAxis.x, state.rightAxis.y, state.rightAxis.z, state.nearPlane)
            .putVec4(state.forwardAxis.x, state.forwardAxis.y, state.forwardAxis.z, state.hasTarget ? 1.0F : 0.0F)
            .putVec4(state.eyePosition.x, state.eyePosition.y, state.eyePosition.z, 1.0F)
            .putVec4(state.lookTarget.x, state.lookTarget.y, state.lookTarget.z, 0.6F)
            .putVec4(state.worldUp.x, state.worldUp.y, state.worldUp.z, state.fovScale)
            .putVec4(state.baseColor[0], state.baseColor[1], state.baseColor[2], state.depthOffset)
            .putVec4(state.lightDirection[0], state.lightDirection[1], state.lightDirection[2], 0.0F)
            .putVec4(state.cameraOffset[0], state.cameraOffset[1], state.cameraOffset[2], state.scale);

        // Palette entries are read from cornerRadii as groups of four floats, so slot i uses
        // entries 4i to 4i+3.
        float[] palette = state.cornerRadii;
        // The slot count comes from a table constant and stays the same whatever the mode, so the
        // block always has the same size. With mode 1, only slots 0 and 1 may be filled, and then
        // only if cornerRadii has at least 8 entries.
        for (int i = 0; i < decryptInt(29011, 0x4b91de4c80be07c3L ^ key); i++) {
            int start = i * 4;
            // Unused or incomplete palette slots are zero-filled
            if (i < state.mode * 2 && start + 3 < palette.length) {
                builder.putVec4(palette[start], palette[start + 1], palette[start + 2], palette[start + 3]);
            } else {
                builder.putVec4(0.0F, 0.0F, 0.0F, 0.0F);
            }
        }
        encoder.writeToBuffer(uniformBuffer.slice(), builder.get());
    }

    /**
     * Creates both uniform buffers and the uniform staging memory once, guarded by uniformData
     * being null. It then rebuilds all four per-size textures and their views whenever the output
     * size differs from the last build.
     */
    private void ensureTextures(GpuDevice device, int outputWidth, int outputHeight, long key) {
        long uniformLabelKey = key ^ 0x450d140ba386L;
        long blurLabelKey = key ^ 0x6dc26f256d40L;
        long blurAltLabelKey = key ^ 0x53d01ad6d00bL;
        long colorLabelKey = key ^ 0x6517a4e92ea7L;
        long depthLabelKey = key ^ 0x7c218724ab5L;
        if (uniformData == null) {
            for (int i = 0; i < 2; i++) {
                uniformBuffers[i] = device.createBuffer(
                    VisualManager.label(
                        () -> decryptString(1313976750 + 27480, -1313976750 - 28096, (int) uniformLabelKey) + label
                            + decryptString(1313976750 + 27481, 1313976750 + (char) -30699, (int) uniformLabelKey)
                    ),
                    decryptInt(20885, 0x4e6b4bf5d90c4389L ^ key),
                    decryptLong(26947, 0x6d30d10f994e85ecL ^ key)
                );
            }
            uniformData = MemoryUtil.memAlloc(
                decryptInt(7969, 0x348da8ff6eb38d2fL ^ key)
            );
        }
        // Same size and textures already built means nothing to do; any size change releases and
        // recreates all four textures together.
        if (colorTexture != null
            && width == outputWidth
            && height == outputHeight) {
            return;
        }
        releaseTextures();
        colorTexture = device.createTexture(
            () -> decryptString(-22019760 - -(char) -28969, 22019760 - (char) -28419, (int) colorLabelKey) + label
                + decryptString(-22019760 - -(char) -28981, -22019760 - -(char) -440, (int) colorLabelKey),
            GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING,
            TextureFormat.RGBA8,
            outputWidth,
            outputHeight,
            1,
            1
        );
        colorView = device.createTextureView(colorTexture);
        depthTexture = device.createTexture(
            () -> decryptString(1110162900 + 13921, -1110162900 - 14475, (int) depthLabelKey) + label
                + decryptString(1110162900 + 13893, 1110162900 - 341, (int) depthLabelKey),
            decryptInt(27202, 0x467ebe4d361f785cL ^ key),
            TextureFormat.DEPTH32,
            outputWidth,
            outputHeight,
            1,
            1
        );
        depthView = device.createTextureView(depthTexture);
        // The refraction targets are a quarter of the output size, with a minimum of 1: 1920x1080
        // gives 480x270, and 3x2 gives 1x1.
        int quarterWidth = Math.max(1, outputWidth / 4);
        int quarterHeight = Math.max(1, outputHeight / 4);
        blurTexture = device.createTexture(
            () -> decryptString(897436290 - (char) -2366, -897436290 - -(char) -1834, (int) blurLabelKey) + label
                + decryptString(897436290 - (char) -2413, -897436290 - -(char) -6193, (int) blurLabelKey),
            decryptInt(27202, 0x467ebe4d361f785cL ^ key),
            TextureFormat.RGBA8,
            quarterWidth,
            quarterHeight,
            1,
            1
        );
        blurView = device.createTextureView(blurTexture);
        blurTextureAlt = device.createTexture(
            () -> decryptString(1083162480 - 20709, -1083162480 - -21135, (int) blurAltLabelKey) + label
                + decryptString(1083162480 - 20678, 1083162480 - (char) -31056, (int) blurAltLabelKey),
            decryptInt(27202, 0x467ebe4d361f785cL ^ key),
            TextureFormat.RGBA8,
            quarterWidth,
            quarterHeight,
            1,
            1
        );
        blurViewAlt = device.createTextureView(blurTextureAlt);
        width = outputWidth;
        height = outputHeight;
    }

    /**
     * Checks only colorView because ensureTextures() creates all eight objects together, so one
     * null reference stands for the whole set. The depth copy from keepDepth() is not touched
     * here.
     */
    private void releaseTextures() {
        if (colorView != null) {
            colorView.close();
            colorTexture.close();
            depthView.close();
            depthTexture.close();
            blurView.close();
            blurTexture.close();
            blurViewAlt.close();
            blurTextureAlt.close();
            colorView = depthView = blurView = blurViewAlt = null;
            colorTexture = depthTexture = blurTexture = blurTextureAlt = null;
        }
    }

    /**
     * Turning timing on or off always restarts the averages, so logged figures never mix samples
     * from before the change.
     */
    static void setTiming(boolean enabled) {
        timingEnabled = enabled;
        sampleCount = vertexCountSum = 0;
        queryTimeSum = cpuTimeSum = 0.0D;
    }

    /**
     * Reads the stored query's result and, only when it is available, starts a new query. If the
     * result is still pending it returns null without beginning one, so only one query is ever
     * outstanding. A ready result is converted from nanoseconds to milliseconds and counted as a
     * sample. When the sample count reaches a table constant, the averages of CPU time, GPU time
     * and vertex count are logged and all totals reset.
     */
    private static @Nullable GpuQuery updateTimerQuery(CommandEncoder encoder, long key) {
        if (timerQuery != null) {
            OptionalLong value = timerQuery.getValue();
            if (value.isEmpty()) {
                return null;
            }
            timerQuery.close();
            timerQuery = null;
            queryTimeSum += value.getAsLong() / 1_000_000.0D;
            sampleCount++;
            if (sampleCount == decryptInt(19858, 0x79bf597251371034L ^ key)) {
                VisualManager.LOGGER
                    .info(
                        decryptString(-1107934710 - -12046, 1107934710 + 10589, (int) key),
                        String.format(
                            Locale.ROOT,
                            decryptString(-1107934710 - -12033, -1107934710 - -9702, (int) key),
                            cpuTimeSum / sampleCount
                        ),
                        String.format(
                            Locale.ROOT,
                            decryptString(-1107934710 - -12062, 1107934710 + 12961, (int) key),
                            queryTimeSum / sampleCount
                        ),
                        vertexCountSum / sampleCount
                    );
                vertexCountSum = sampleCount = 0;
                cpuTimeSum = queryTimeSum = 0.0D;
            }
        }
        // Reached either when no query was pending or after the previous one was consumed.
        return encoder.timerQueryBegin();
    }

    /**
     * Closes every GPU object and frees the native memory this instance owns. Each release sits in
     * its own try, with the field nulled in finally, so one failure does not stop the rest and no
     * field is left pointing at a closed object. If any release threw, an IllegalStateException is
     * raised after all have been attempted. The blur helper is closed first, outside this error
     * handling.
     */
    public void releaseInstanceResources() {
        long key = 10993702995085L;
        boolean released = false;
        blur.close();
        try {
            if (colorView != null) {
                colorView.close();
            }
        } catch (Exception e) {
            released = true;
        } finally {
            colorView = null;
        }
        try {
            if (depthView != null) {
                depthView.close();
            }
        } catch (Exception e) {
            released = true;
        } finally {
            depthView = null;
        }
        try {
            if (blurView != null) {
                blurView.close();
            }
        } catch (Exception e) {
            released = true;
        } finally {
            blurView = null;
        }
        try {
            if (blurViewAlt != null) {
                blurViewAlt.close();
            }
        } catch (Exception e) {
            released = true;
        } finally {
            blurViewAlt = null;
        }
        try {
            if (depthCopyView != null) {
                depthCopyView.close();
            }
        } catch (Exception e) {
            released = true;
        } finally {
            depthCopyView = null;
        }
        for (int i = 0; i < vertexBuffers.length; i++) {
            try {
                if (vertexBuffers[i] != null) {
                    vertexBuffers[i].close();
                }
            } catch (Exception e) {
                released = true;
            } finally {
                vertexBuffers[i] = null;
            }
        }
        for (int ix = 0; ix < uniformBuffers.length; ix++) {
            try {
                if (uniformBuffers[ix] != null) {
                    uniformBuffers[ix].close();
                }
            } catch (Exception e) {
                released = true;
            } finally {
                uniformBuffers[ix] = null;
            }
        }
        try {
            if (vertexBuffer != null) {
                vertexBuffer.close();
            }
        } catch (Exception e) {
            released = true;
        } finally {
            vertexBuffer = null;
        }
        try {
            if (uniformBuffer != null) {
                uniformBuffer.close();
            }
        } catch (Exception e) {
            released = true;
        } finally {
            uniformBuffer = null;
        }
        try {
            if (colorTexture != null) {
                colorTexture.close();
            }
        } catch (Exception e) {
            released = true;
        } finally {
            colorTexture = null;
        }
        try {
            if (depthTexture != null) {
                depthTexture.close();
            }
        } catch (Exception e) {
            released = true;
        } finally {
            depthTexture = null;
        }
        try {
            if (blurTexture != null) {
                blurTexture.close();
            }
        } catch (Exception e) {
            released = true;
        } finally {
            blurTexture = null;
        }
        try {
            if (blurTextureAlt != null) {
                blurTextureAlt.close();
            }
        } catch (Exception e) {
            released = true;
        } finally {
            blurTextureAlt = null;
        }
        try {
            if (depthCopyTexture != null) {
                depthCopyTexture.close();
            }
        } catch (Exception e) {
            released = true;
        } finally {
            depthCopyTexture = null;
        }
        try {
            if (vertexData != null) {
                MemoryUtil.memFree(vertexData);
            }
        } catch (Exception e) {
            released = true;
        } finally {
            vertexData = null;
        }
        try {
            if (uniformData != null) {
                MemoryUtil.memFree(uniformData);
            }
        } catch (Exception e) {
            released = true;
        } finally {
            uniformData = null;
        }
        if (released) {
            throw new IllegalStateException(
                decryptString(1413327810 - (char) -12600, -1413327810 - -(char) -5261, (int) key)
            );
        }
    }

    /**
     * Closes the shared timer query and clears it even if closing throws, then raises an
     * IllegalStateException when closing failed.
     */
    public static void releaseResources() {
        long key = 126013717699205L;
        boolean released = false;
        try {
            if (timerQuery != null) {
                timerQuery.close();
            }
        } catch (Exception e) {
            released = true;
        } finally {
            timerQuery = null;
        }
        if (released) {
            throw new IllegalStateException(
                decryptString(622713570 + (char) -22499, -622844640 - -(char) -422, (int) key)
            );
        }
    }

    /**
     * Returns the table string for a slot taken from key1 XOR key3 XOR a constant, keeping the low
     * 16 bits, and caches it, so later calls for the same slot return the cached value whatever
     * key2 is. Otherwise it starts two byte keys from the low and high bytes of key2 XOR key3,
     * each minus a decryptTable entry chosen by the first character and wrapped into 0 to 255. It
     * then XORs even-indexed and odd-indexed characters with their own key, rotating that key
     * right by 3 within a byte and mixing in the character just produced.
     */
    private static String decryptString(int key1, int key2, int key3) {
        int slot = (key1 ^ key3 ^ 0xffffd87f) & 0xffff;
        if (decryptedStrings[slot] != null) {
            return decryptedStrings[slot];
        }
        char[] data = encryptedStrings[slot].toCharArray();
        int base = decryptTable[data[0] & 0xff];
        int pairKey = key2 ^ key3;
        int low = (pairKey & 0xff) - base;
        if (low < 0) {
            low += 256;
        }
        int second = ((pairKey & 0xffff) >>> 8) - base;
        if (second < 0) {
            second += 256;
        }
        for (int i = 0; i < data.length; i++) {
            if (i % 2 == 0) {
                data[i] = (char)(data[i] ^ low);
                low = ((low >>> 3 | low << 5) ^ data[i]) & 0xff;
            } else {
                data[i] = (char)(data[i] ^ second);
                second = ((second >>> 3 | second << 5) ^ data[i]) & 0xff;
            }
        }
        decryptedStrings[slot] = new String(data).intern();
        return decryptedStrings[slot];
    }

    /**
     * The slot is key1 XOR the low 15 bits of key2 XOR a constant; the value is the low 32 bits of
     * the table entry XOR key2, cached on first use.
     */
    private static int decryptInt(int key1, long key2) {
        int slot = key1 ^ (int)(key2 & 32767L) ^ 29906;
        if (intCache[slot] != null) {
            return intCache[slot];
        }
        intCache[slot] = (int)(encryptedInts[slot] ^ key2);
        return intCache[slot];
    }

    /**
     * Like decryptInt(), but the slot is masked to 15 bits after the XOR and the full 64-bit XOR
     * result is cached.
     */
    private static long decryptLong(int key1, long key2) {
        int slot = (key1 ^ (int)key2 ^ 2659) & 32767;
        if (longCache[slot] == null) {
            longCache[slot] = encryptedLongs[slot] ^ key2;
        }
        return longCache[slot];
    }

    /**
     * Type erasure makes the cast to T unchecked, so any Throwable, checked or not, is rethrown
     * unchanged while the signature declares only an unchecked type. The RuntimeException return
     * type lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Builds the string, int and long tables, then the vertex format and the two shared
        // instances. That order is required because every later lookup reads these tables. Any
        // failure is rethrown unchanged through sneakyThrow(), which leaves the class unusable.
        try {
            long key = 17273193816521L;

            // String table: length-prefixed chunks, masked per character
            int[] mixKeys = new int[]{ 6, 71, 44, 99, 13, 19, 88 };
            String[] strings = new String[45];
            int stringCount = 0;
            String stringInput = "";
            int stringInputLength = "".length();
            int chunkLength = '\n';
            int stringPos = -1;
            boolean lastStringInput = false;
            while (true) {
                stringPos++;
                // Each chunk is read at the length given by the character before it, and each
                // character is XORed with mixKeys cycled by position modulo 7.
                char[] chars = stringInput.substring(stringPos, stringPos + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    chars[i] ^= mixKeys[i % 7];
                }
                strings[stringCount++] = new String(chars).intern();
                stringPos += chunkLength;
                if (stringPos < stringInputLength) {
                    chunkLength = stringInput.charAt(stringPos);
                } else if (!lastStringInput) {
                    stringInput = "";
                    stringInputLength = "".length();
                    chunkLength = 5;
                    stringPos = -1;
                    lastStringInput = true;
                } else {
                    break;
                }
            }
            encryptedStrings = strings;
            decryptedStrings = new String[45];

            // Int table: big-endian 8-byte blocks
            long[] ints = new long[22];
            int intCount = 0;
            String intInput = "";
            int intInputLength = "".length();
            int intPos = 0;
            boolean lastIntInput = false;
            while (true) {
                byte[] bytes = intInput.substring(intPos, intPos + 8).getBytes("");
                intPos += 8;
                // Eight bytes are combined big-endian into one long and XORed with the block key
                // before they are stored.
                ints[intCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                    | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                    | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                    | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
                if (intPos < intInputLength) {
                    continue;
                }
                if (lastIntInput) {
                    break;
                }
                intInput = "";
                intInputLength = "".length();
                intPos = 0;
                lastIntInput = true;
            }
            encryptedInts = ints;
            intCache = new Integer[22];
            seedValue = decryptInt(10810, key ^ 0x5e9e1192807abf26L);

            // Long table: same block layout as the int table
            long[] longs = new long[19];
            int longCount = 0;
            String longInput = "";
            int longInputLength = "".length();
            int longPos = 0;
            boolean lastLongInput = false;
            while (true) {
                byte[] bytes = longInput.substring(longPos, longPos + 8).getBytes("");
                longPos += 8;
                longs[longCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                    | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                    | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                    | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
                if (longPos < longInputLength) {
                    continue;
                }
                if (lastLongInput) {
                    break;
                }
                longInput = "";
                longInputLength = "".length();
                longPos = 0;
                lastLongInput = true;
            }
            encryptedLongs = longs;
            longCache = new Long[19];

            // The layout is position, UV0, UV2, normal, one padding byte, the local position
            // element and color, and uploadVertices() writes exactly this layout by byte offset.
            vertexFormat = VertexFormat.builder()
                .add(decryptString(1164688020 - (char) -32512, 1164688020 - (char) -20140, (int) key), VertexFormatElement.POSITION)
                .add(decryptString(1164688020 - (char) -32518, -1164688020 - -29581, (int) key), VertexFormatElement.UV0)
                .add(decryptString(1164688020 - (char) -32544, -1164688020 - -27595, (int) key), VertexFormatElement.UV2)
                .add(decryptString(1164688020 - (char) -32513, 1164688020 - 25812, (int) key), VertexFormatElement.NORMAL)
                .padding(1)
                .add(decryptString(1164688020 - (char) -32524, -1164688020 - -18418, (int) key), VertexLayouts.POS_LOCAL)
                .add(decryptString(1164688020 - (char) -32553, -1164688020 - -(char) -29782, (int) key), VertexFormatElement.COLOR)
                .build();
            vertexSize = vertexFormat.getVertexSize();
            primary = new GlassRenderer(decryptString(1164688020 - (char) -32530, -1164688020 - -(char) -23337, (int) key));
            secondary = new GlassRenderer(decryptString(1164688020 - (char) -32527, 1164688020 - (char) -27515, (int) key));
            // Rejects any layout that is not 48 bytes, since the vertex packing depends on these
            // offsets; the message ends with the actual size.
            if (vertexSize != 48) {
                throw new IllegalStateException(
                    decryptString(1164688020 - (char) -32541, -1164688020 - -(char) -20118, (int) key) + vertexSize
                );
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
}
