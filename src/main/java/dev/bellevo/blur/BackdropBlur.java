/*
 * Blurs a GPU texture by rendering it down through up to five successively halved render targets
 * and back up again, returning the largest level as the result. run first makes sure the level
 * textures and the shared parameter buffer exist for the source size. It then fills a CPU staging
 * buffer with one parameter block per pass and uploads it in one write. Only after that does it
 * record the passes, each binding its own stride-aligned slice. The levels are rebuilt whenever
 * the source size changes, and close frees them together with both buffers.
 */
package dev.bellevo.blur;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.util.OptionalInt;

import net.minecraft.class_12137;

import org.lwjgl.system.MemoryUtil;

/**
 * Dual-filter blur of a backdrop: the source is averaged down through a chain of half-resolution
 * levels and then back up, each pass drawing a fullscreen triangle.
 *
 * Per-pass parameters are packed into one long-lived uniform buffer written with a single upload,
 * so every pass binds a region of it (each region must start on the device's uniform-offset
 * alignment, which is why the slot stride is padded rather than left as the block's own 16 bytes).
 */
public final class BackdropBlur implements AutoCloseable {

    /** Number of half-resolution levels kept. */
    public static final int MAX_ITERATIONS = 5;

    /**
     * Each level is drawn into by one pass and sampled by the next, so it needs both attachment
     * and binding usage; copy-source usage also allows it to be copied from.
     */
    private static final int USAGE = GpuTexture.USAGE_RENDER_ATTACHMENT
            | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_SRC;

    // One texture per level, all allocated at once for the worst case.
    private final GpuTexture[] textures = new GpuTexture[MAX_ITERATIONS];
    private final GpuTextureView[] views = new GpuTextureView[MAX_ITERATIONS];

    /**
     * -1 means no level textures exist yet, so the first run always allocates them; close resets
     * to the same value.
     */
    private int sourceWidth = -1;
    private int sourceHeight = -1;

    /**
     * Created on the first run and kept until close. It is sized for MAX_ITERATIONS*2 slots, which
     * covers the most passes one run records: 5 down plus 4 up is 9 of the 10 slots.
     */
    private GpuBuffer uniforms;
    /**
     * Byte distance between consecutive parameter blocks, set once when the uniform buffer is
     * created.
     */
    private int uniformStride;
    /**
     * Native memory laid out exactly like the uniform buffer; it is not garbage collected and must
     * be released with MemoryUtil.memFree in close.
     */
    private ByteBuffer staging;

    /**
     * Blurs {@code source} and returns the finished texture view, which stays valid until the
     * source size changes or this object is closed. {@code iterations} is clamped to
     * 1..{@link #MAX_ITERATIONS}.
     */
    public GpuTextureView run(GpuTextureView source, int iterations, float offset) {
        int w = source.getWidth(0);
        int h = source.getHeight(0);
        // Must come before anything touches textures or staging, because it allocates both on
        // first use and reallocates the levels when w or h changed.
        ensureResources(w, h);
        // For example, 0 becomes 1 and 9 becomes 5.
        iterations = Math.max(1, Math.min(MAX_ITERATIONS, iterations));

        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();
        class_12137 sampler = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);

        // clear resets position and limit; putParams writes at absolute indices, so only the limit
        // set after the loops decides what is uploaded.
        staging.clear();
        int slot = 0;
        // Down pass i reads the source when i is 0 and level i-1 afterwards, so its texel size
        // comes from that input. A 1920x1080 source with 3 iterations fills slots 0 to 2 from
        // 1920x1080, 960x540 and 480x270.
        for (int i = 0; i < iterations; i++) {
            int sw = i == 0 ? w : textures[i - 1].getWidth(0);
            int sh = i == 0 ? h : textures[i - 1].getHeight(0);
            putParams(slot++, sw, sh, offset);
        }
        // Up passes read level i and continue the slot count; in the same example, slots 3 and 4
        // get the sizes of levels 2 and 1, 240x135 and 480x270.
        for (int i = iterations - 1; i > 0; i--) {
            putParams(slot++, textures[i].getWidth(0), textures[i].getHeight(0), offset);
        }
        // Uploads only the 2*iterations-1 blocks filled this run; with 3 iterations that is 5
        // strides.
        staging.position(0).limit(slot * uniformStride);
        encoder.writeToBuffer(uniforms.slice(0, (long) slot * uniformStride), staging);

        // The passes must use slots in the order they were written, so the counter restarts and
        // advances through the same two loop shapes.
        slot = 0;
        GpuTextureView src = source;
        for (int i = 0; i < iterations; i++) {
            // Each down pass renders into the next smaller level, and that output becomes the
            // following pass's input.
            pass(encoder, RenderPipelines.BLUR_DOWN, src, views[i], sampler, slot++);
            src = views[i];
        }
        for (int i = iterations - 1; i > 0; i--) {
            // Each up pass samples the smaller level and renders into the next larger one, ending
            // at level 0. With one iteration this loop does not run, and level 0 holds just the
            // single down pass.
            pass(encoder, RenderPipelines.BLUR_UP, views[i], views[i - 1], sampler, slot++);
        }
        // The first level holds the finished result.
        return views[0];
    }

    /**
     * A block is four floats: half a texel of the pass's input in x and y, the caller's offset,
     * and a zero that fills the 16 bytes. An input width of 1920 gives 0.5/1920, about 0.00026.
     */
    private void putParams(int slot, int srcW, int srcH, float offset) {
        int base = slot * uniformStride;
        staging.putFloat(base, 0.5f / srcW);
        staging.putFloat(base + 4, 0.5f / srcH);
        staging.putFloat(base + 8, offset);
        staging.putFloat(base + 12, 0f);
    }

    /**
     * The try block closes each render pass before the next one is created on the same encoder.
     */
    private void pass(CommandEncoder encoder, RenderPipeline pipeline, GpuTextureView src,
            GpuTextureView dst, class_12137 sampler, int slot) {
        try (RenderPass pass = encoder.createRenderPass(() -> "Bellevo backdrop blur", dst, OptionalInt.empty())) {
            pass.setPipeline(pipeline);
            // Binds only this pass's 16-byte block, at its aligned offset within the shared
            // buffer.
            pass.setUniform("BlurInfo", uniforms.slice((long) slot * uniformStride, 16));
            pass.bindTexture("InSampler", src, sampler);
            // Three vertices and no vertex buffer; the fullscreen triangle comes from the pipeline
            // bound above.
            pass.draw(0, 3);
        }
    }

    private void ensureResources(int w, int h) {
        GpuDevice device = RenderSystem.getDevice();
        if (uniforms == null) {
            // Rounds 16 up to the alignment: an alignment of 256 gives a stride of 256, and an
            // alignment of 16 leaves it at 16.
            int align = Math.max(16, device.getUniformOffsetAlignment());
            uniformStride = (16 + align - 1) / align * align;
            int slots = MAX_ITERATIONS * 2;
            uniforms = device.createBuffer(() -> "Bellevo blur params", GpuBuffer.USAGE_UNIFORM
                    | GpuBuffer.USAGE_COPY_DST, (long) uniformStride * slots);
            staging = MemoryUtil.memAlloc(uniformStride * slots);
        }
        // A matching size reuses the existing levels; the uniform buffer is never rebuilt after
        // its creation.
        if (w == sourceWidth && h == sourceHeight) return;
        releaseTextures();
        sourceWidth = w;
        sourceHeight = h;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            // Level i is the source shifted right by i+1 and floored at 1. A 100x3 source gives
            // 50x1, 25x1, 12x1, 6x1 and 3x1.
            int lw = Math.max(1, w >> (i + 1));
            int lh = Math.max(1, h >> (i + 1));
            // An effectively final copy of i, so the label lambda can capture it.
            int level = i;
            textures[i] = device.createTexture(() -> "Bellevo blur level " + level, USAGE, TextureFormat.RGBA8, lw, lh, 1, 1);
            views[i] = device.createTextureView(textures[i]);
        }
    }

    private void releaseTextures() {
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            if (views[i] != null) {
                views[i].close();
                views[i] = null;
            }
            if (textures[i] != null) {
                textures[i].close();
                textures[i] = null;
            }
        }
    }

    @Override
    public void close() {
        releaseTextures();
        if (uniforms != null) {
            uniforms.close();
            uniforms = null;
        }
        if (staging != null) {
            MemoryUtil.memFree(staging);
            staging = null;
        }
        // After the size is reset and the buffers are nulled, a later run reallocates everything,
        // so the object can be used again after close.
        sourceWidth = sourceHeight = -1;
    }
}
