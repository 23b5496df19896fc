/*
 * Simulates up to 4096 sparks on the CPU and draws them as one sorted batch of quads. emit appends
 * a spark, update ages, moves and cools the sparks and drops expired ones, and addPass sorts the
 * visible sparks back to front, packs them into native vertex memory and adds a frame-graph pass
 * whose draw uploads and renders them. Sparks live in parallel arrays at indices 0 to
 * activeCount-1, kept compact by swap removal. The native and GPU buffers are created on first use
 * and kept until releaseInstanceResources frees them.
 */
package dev.bellevo.features.afterglow;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.bellevo.blur.RenderPipelines;
import dev.bellevo.blur.VertexLayouts;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_9909;
import net.minecraft.class_9916;
import net.minecraft.class_9925;
import net.minecraft.class_9960;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/** The sparks a burning body gives off: a pool simulated on the CPU and drawn as soft glowing
 *  quads through the ambience particle pipeline, after the world and against its depth. */
final class AfterglowBuffer {

    /**
     * Pool limit; emit ignores new sparks once it is reached, and every buffer is sized for this
     * many, so a full pool always fits.
     */
    private static final int CAPACITY = 4096;
    /**
     * Bytes per spark: a quad of four vertices in the ambience layout, each written identically by
     * writeSpark.
     */
    private static final int STRIDE = VertexLayouts.AMBIENCE_VERTEX_SIZE * 4;

    /**
     * Parallel per-spark arrays; positions are doubles so world coordinates keep their precision
     * until writeSpark subtracts the camera.
     */
    private final double[] x = new double[CAPACITY], y = new double[CAPACITY], z = new double[CAPACITY];
    private final float[] vx = new float[CAPACITY], vy = new float[CAPACITY], vz = new float[CAPACITY];
    private final float[] age = new float[CAPACITY], life = new float[CAPACITY], size = new float[CAPACITY];
    private final float[] heat = new float[CAPACITY], cool = new float[CAPACITY], drift = new float[CAPACITY];
    private final float[] jitter = new float[CAPACITY], sway = new float[CAPACITY], keep = new float[CAPACITY];
    private final float[] bright = new float[CAPACITY], phase = new float[CAPACITY];
    /**
     * Scratch sort keys for addPass, reused every frame.
     */
    private final long[] order = new long[CAPACITY];
    /**
     * Number of live sparks; slots from activeCount up hold stale values that nothing reads.
     */
    int activeCount;

    private ByteBuffer vertices;
    private ByteBuffer uniformData;
    private GpuBuffer vertexBuffer;
    private GpuBuffer uniformBuffer;
    private boolean timing;
    private double timingTotal;
    private int timingSamples;

    void clear() {
        // Drops every spark at once; the arrays keep their old values, which emit overwrites.
        activeCount = 0;
    }

    /** Spawns one spark off a surface point with normal n; boost scales its size and push. */
    void emit(AfterglowPreset preset, double px, double py, double pz, float nx, float ny, float nz, float boost) {
        // A full pool drops the new spark rather than replacing an old one.
        if (activeCount == CAPACITY) {
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int i = activeCount++;
        // Speed along the surface normal, random within the preset's X spread and scaled by boost.
        float push = lerp(preset.spreadMinX, preset.spreadMaxX, random.nextFloat()) * boost;
        x[i] = px;
        y[i] = py;
        z[i] = pz;
        vx[i] = nx * push;
        // Vertical speed also gets a random lift from the preset's Y spread, which boost does not
        // scale.
        vy[i] = ny * push + lerp(preset.spreadMinY, preset.spreadMaxY, random.nextFloat());
        vz[i] = nz * push;
        age[i] = 0.0F;
        life[i] = lerp(preset.lifeMin, preset.lifeMax, random.nextFloat());
        size[i] = lerp(preset.sizeMin, preset.sizeMax, random.nextFloat()) * boost;
        heat[i] = 1.0F;
        cool[i] = lerp(preset.fadeMin, preset.fadeMax, random.nextFloat());
        drift[i] = lerp(preset.driftMin, preset.driftMax, random.nextFloat());
        jitter[i] = preset.driftJitter;
        // The preset's wobbleX, wobbleY and wobbleZ become each spark's sway amplitude, per-tick
        // speed retention and brightness.
        sway[i] = preset.wobbleX;
        keep[i] = preset.wobbleY;
        bright[i] = preset.wobbleZ;
        // A random phase in 0..1, so sparks from the same preset do not sway in step.
        phase[i] = random.nextFloat();
    }

    /** Ages, moves and cools every spark; t is the running clock that drives the sway. */
    void update(float dt, float t) {
        // Walks backwards because removeAt moves the last spark into slot i; that spark sits at a
        // higher index, so it was already updated this frame and is neither skipped nor aged
        // twice.
        for (int i = activeCount - 1; i >= 0; i--) {
            age[i] += dt;
            if (age[i] >= life[i]) {
                removeAt(i);
                continue;
            }
            // keep is the share of speed kept per tick; drift lifts (or, below zero, drops) the spark
            float kept = (float) Math.pow(keep[i], dt * 20.0F);
            float wave = phase[i] * 6.2831855F;
            // Horizontal drift is two waves per axis, a slow one scaled by sway and a fast one
            // scaled by jitter, with other frequencies on z than on x.
            vx[i] = vx[i] * kept + (sway[i] * (float) Math.sin(t * 3.1F + wave) + jitter[i] * (float) Math.sin(t * 7.3F + wave * 5.0F)) * dt;
            vy[i] = vy[i] * kept + drift[i] * dt;
            vz[i] = vz[i] * kept + (sway[i] * (float) Math.cos(t * 2.7F + wave) + jitter[i] * (float) Math.cos(t * 6.1F + wave * 3.0F)) * dt;
            x[i] += vx[i] * dt;
            y[i] += vy[i] * dt;
            z[i] += vz[i] * dt;
            // Heat falls by cool per second and stops at 0; a cool of 0.5 takes a fresh spark from
            // 1 to 0 in two seconds, after which writeSpark gives it the first palette colour.
            heat[i] = Math.max(0.0F, heat[i] - cool[i] * dt);
        }
    }

    /**
     * Swap removal: the last live spark is copied over slot i in constant time; spark order is not
     * kept, which addPass tolerates because it sorts every frame.
     */
    private void removeAt(int i) {
        int last = --activeCount;
        x[i] = x[last]; y[i] = y[last]; z[i] = z[last];
        vx[i] = vx[last]; vy[i] = vy[last]; vz[i] = vz[last];
        age[i] = age[last]; life[i] = life[last]; size[i] = size[last];
        heat[i] = heat[last]; cool[i] = cool[last]; drift[i] = drift[last];
        jitter[i] = jitter[last]; sway[i] = sway[last]; keep[i] = keep[last];
        bright[i] = bright[last]; phase[i] = phase[last];
    }

    /** Adds the spark pass to the frame graph. color holds the palette's three RGB colours, from
     *  the cooled spark (0) to the hottest (6); glow pulls them toward white. */
    void addPass(class_9909 graph, class_9960 targets, GpuBufferSlice fog, float[] color, float glow, float t) {
        // Timing covers only the CPU work of culling, sorting and packing, not the GPU draw that
        // runs later.
        long start = System.nanoTime();
        class_310 client = class_310.method_1551();
        class_243 camera = client.field_1773.method_19418().method_71156();
        Vector3fc look = client.field_1773.method_19418().method_19335();
        int count = 0;
        for (int i = 0; i < activeCount; i++) {
            // Distance along the view direction; sparks behind the camera or within 0.05 of its
            // plane are left out.
            float depth = (float) ((x[i] - camera.field_1352) * look.x() + (y[i] - camera.field_1351) * look.y() + (z[i] - camera.field_1350) * look.z());
            if (depth > 0.05F) {
                // For positive floats the bit patterns sort in the same order as the values, so
                // the depth in the high 32 bits orders the keys while the index rides in the low
                // 32 bits; depth above 0 keeps the sign bit clear.
                order[count++] = (long) Float.floatToIntBits(depth) << 32 | i;
            }
        }
        // Returns before any allocation when nothing is visible or the ambience pipeline is not
        // valid, so no pass is added that frame.
        if (count == 0 || !RenderSystem.getDevice().precompilePipeline(RenderPipelines.AMBIENCE).isValid()) {
            return;
        }
        Arrays.sort(order, 0, count);
        // Native memory is allocated once for a full pool and reused; it lies outside the garbage
        // collector and is freed only by releaseInstanceResources.
        if (vertices == null) {
            vertices = MemoryUtil.memAlloc(CAPACITY * STRIDE);
            uniformData = MemoryUtil.memAlloc(48);
        }
        long base = MemoryUtil.memAddress(vertices);
        for (int rank = 0; rank < count; rank++) {
            // Ranks are filled from the far end of the sorted keys, so the farthest spark is
            // written first and nearer ones blend over it.
            writeSpark(base + (long) rank * STRIDE, (int) order[count - 1 - rank], camera, color, glow);
        }
        // Position 0 and limit at the bytes just written, so the upload copies only this frame's
        // sparks.
        vertices.clear().limit(count * STRIDE);
        if (timing) {
            timingTotal += (System.nanoTime() - start) / 1_000_000.0D;
            // Every 120 frames logs the average CPU time and the last frame's spark count, then
            // restarts the average.
            if (++timingSamples == 120) {
                VisualManager.LOGGER.info("Afterglow sparks: {} ms per frame, {} drawn", String.format(Locale.ROOT, "%.3f", timingTotal / timingSamples), count);
                timingTotal = 0.0D;
                timingSamples = 0;
            }
        }

        class_9916 pass = graph.method_61911("bellevo_afterglow");
        class_9925<class_276> readColor;
        // With the second target present the pass writes it and reads the main target, whose depth
        // the draw samples; otherwise it writes the main target itself. The handles returned by
        // method_61933 are stored back into targets.
        if (targets.field_53094 != null) {
            targets.field_53094 = pass.method_61933(targets.field_53094);
            pass.method_61928(targets.field_53091);
            readColor = targets.field_53094;
        } else {
            targets.field_53091 = pass.method_61933(targets.field_53091);
            readColor = targets.field_53091;
        }
        class_9925<class_276> scene = targets.field_53091;
        // count changes in the loops above, so the lambda needs this final copy.
        int drawn = count;
        // Runs when the graph executes, after this method has returned, which is why the vertex
        // data sits in the long-lived native buffer.
        pass.method_61929(() -> {
            RenderSystem.setShaderFog(fog);
            draw(readColor.get(), scene.get(), drawn);
        });
    }

    private void writeSpark(long at, int i, class_243 camera, float[] color, float glow) {
        // progress runs 0..1 over the spark's life; alpha fades in over the first tenth and out
        // over the last 40 percent, scaled by bright.
        float progress = age[i] / life[i];
        float alpha = AfterglowRenderer.smoothstep(0.0F, 0.1F, progress) * (1.0F - AfterglowRenderer.smoothstep(0.6F, 1.0F, progress)) * bright[i];
        // Hot sparks take the last colour and cool down through the middle one to the first.
        int stop = heat[i] < 0.5F ? 0 : 3;
        float mix = heat[i] < 0.5F ? heat[i] * 2.0F : heat[i] * 2.0F - 1.0F;
        float r = lerp(color[stop], color[stop + 3], mix);
        float g = lerp(color[stop + 1], color[stop + 4], mix);
        float b = lerp(color[stop + 2], color[stop + 5], mix);
        // Camera-relative position, subtracted in double before narrowing to float.
        MemoryUtil.memPutFloat(at, (float) (x[i] - camera.field_1352));
        MemoryUtil.memPutFloat(at + 4, (float) (y[i] - camera.field_1351));
        MemoryUtil.memPutFloat(at + 8, (float) (z[i] - camera.field_1350));
        // These offsets must match the ambience vertex layout that the pipeline reads.
        MemoryUtil.memPutFloat(at + 12, size[i]);
        MemoryUtil.memPutFloat(at + 16, 0.0F);
        MemoryUtil.memPutFloat(at + 20, phase[i] * 6.2831855F);
        MemoryUtil.memPutFloat(at + 24, phase[i]);
        MemoryUtil.memPutFloat(at + 28, glow * heat[i]);
        MemoryUtil.memPutFloat(at + 32, 0.0F);
        MemoryUtil.memPutFloat(at + 36, 0.0F);
        MemoryUtil.memPutFloat(at + 40, 0.0F);
        MemoryUtil.memPutFloat(at + 44, 1.0F);
        // The first colour is pulled toward white by half of glow times heat: r 0.4 with glow 1
        // and heat 1 becomes 0.4 + 0.6 × 0.5 = 0.7; the second keeps the base colour with alpha
        // scaled by glow.
        putColor(at + 48, r + (1.0F - r) * glow * heat[i] * 0.5F, g + (1.0F - g) * glow * heat[i] * 0.5F, b + (1.0F - b) * glow * heat[i] * 0.5F, alpha);
        putColor(at + 52, r, g, b, alpha * glow);
        // The other three corners are byte copies of the first, so all four vertices of the quad
        // carry the same data.
        for (int corner = 1; corner < 4; corner++) {
            MemoryUtil.memCopy(at, at + (long) corner * VertexLayouts.AMBIENCE_VERTEX_SIZE, VertexLayouts.AMBIENCE_VERTEX_SIZE);
        }
    }

    /**
     * Clamps each channel to 0..1 and rounds it to a byte; 0.7 becomes round(178.5) = 179.
     */
    private static void putColor(long at, float r, float g, float b, float a) {
        MemoryUtil.memPutByte(at, (byte) Math.round(Math.clamp(r, 0.0F, 1.0F) * 255.0F));
        MemoryUtil.memPutByte(at + 1, (byte) Math.round(Math.clamp(g, 0.0F, 1.0F) * 255.0F));
        MemoryUtil.memPutByte(at + 2, (byte) Math.round(Math.clamp(b, 0.0F, 1.0F) * 255.0F));
        MemoryUtil.memPutByte(at + 3, (byte) Math.round(Math.clamp(a, 0.0F, 1.0F) * 255.0F));
    }

    private void draw(class_276 target, class_276 scene, int count) {
        GpuTextureView color = target.method_71639();
        GpuTextureView depth = scene.method_71640();
        // Skips the draw when either target lacks the texture view it needs.
        if (color == null || depth == null) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        // GPU buffers are made once at full pool size, so any count up to CAPACITY fits the slice
        // below; both are created and closed together.
        if (vertexBuffer == null) {
            vertexBuffer = device.createBuffer(() -> "Bellevo afterglow sparks", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, (long) CAPACITY * STRIDE);
            // 48 bytes holds the three std140 vec4 rows of 16 bytes each written below.
            uniformBuffer = device.createBuffer(() -> "Bellevo afterglow params", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, 48);
        }
        CommandEncoder encoder = device.createCommandEncoder();
        // Uploads only count sparks from the native buffer whose limit addPass set.
        encoder.writeToBuffer(vertexBuffer.slice(0L, (long) count * STRIDE), vertices);
        // The same three rows the ambience pass reads: depth range, viewport, and full depth blend.
        encoder.writeToBuffer(uniformBuffer.slice(), Std140Builder.intoBuffer(uniformData.clear())
                .putVec4(0.05F, class_310.method_1551().field_1773.method_32796(), 0.3F, 0.0F)
                .putVec4(color.getWidth(0), color.getHeight(0), 0.9F, 0.0F)
                .putVec4(0.0F, 1.0F, 0.0F, 0.0F)
                .get());
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().method_71106(
                RenderSystem.getModelViewMatrix(), new Vector4f(1.0F), new Vector3f(), new Matrix4f());
        // Each spark quad takes six indices from the shared sequential index buffer, hence count *
        // 6 below.
        RenderSystem.class_5590 indices = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
        try (RenderPass pass = encoder.createRenderPass(() -> "Bellevo afterglow", color, OptionalInt.empty())) {
            pass.setPipeline(RenderPipelines.AMBIENCE);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setUniform("BellevoAmbience", uniformBuffer);
            pass.bindTexture("DepthSampler", depth, RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
            pass.setVertexBuffer(0, vertexBuffer);
            pass.setIndexBuffer(indices.method_68274(count * 6), indices.method_31924());
            pass.drawIndexed(0, 0, count * 6, 1);
        }
    }

    /**
     * Resetting the sums keeps an average from mixing samples taken before timing was switched.
     */
    void setTiming(boolean enabled) {
        timing = enabled;
        timingTotal = 0.0D;
        timingSamples = 0;
    }

    /**
     * Frees the GPU buffers and native memory and drops every spark; the null checks make a second
     * call do nothing, and the next addPass and draw recreate what they need.
     */
    void releaseInstanceResources() {
        activeCount = 0;
        if (vertexBuffer != null) {
            vertexBuffer.close();
            uniformBuffer.close();
            vertexBuffer = null;
            uniformBuffer = null;
        }
        if (vertices != null) {
            MemoryUtil.memFree(vertices);
            MemoryUtil.memFree(uniformData);
            vertices = null;
            uniformData = null;
        }
    }

    /**
     * Linear blend: t 0 gives from and 1 gives to; with a random t in 0..1 it picks a value inside
     * a preset range.
     */
    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }
}
