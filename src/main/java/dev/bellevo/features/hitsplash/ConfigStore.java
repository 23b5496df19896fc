/*
 * The hit splash draw, run after the world. The splat atlas is baked and uploaded once, with its
 * four halved copies as mips. Each frame one uniform block carries the camera (view-projection,
 * its inverse for reading depth back into the world, the projection scale for droplet size), the
 * colours and clock, every splat (position from the camera, size, turn, atlas frame, heat, life
 * and flare) and every droplet (position, velocity, size, glow, age). One pass over the main
 * target then draws six vertices per splat and per droplet, which the shader turns into a quad
 * laid on the depth below the splat, or facing the camera for a droplet.
 */
package dev.bellevo.features.hitsplash;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.bellevo.loader.fabric.visual.VisualManager;

import java.nio.ByteBuffer;
import java.util.OptionalInt;

import net.minecraft.class_1011;
import net.minecraft.class_10789;
import net.minecraft.class_276;
import net.minecraft.class_290;
import net.minecraft.class_310;

import org.lwjgl.system.MemoryUtil;

/**
 * Draws the splats and droplets that HitSplashRenderer keeps in static state, reading its lists,
 * camera, matrices and colours directly. The first draw that finds both targets and the fog slice
 * creates the atlas texture, the uniform buffer and a native byte buffer together, and later
 * frames reuse all three. Each frame rewrites the whole block from the start, caps splats and
 * droplets at SLOTS each, pads unused slots with zeros so the layout never changes, uploads it and
 * issues a single draw whose vertex count comes from the two capped counts.
 */
final class ConfigStore {
    /**
     * Splats and droplets beyond the first 128 of each list are not drawn.
     */
    private static final int SLOTS = 128;
    /** Two matrices, four header vectors, three vectors per splat and two per droplet. */
    private static final int SIZE = 2 * 64 + 4 * 16 + SLOTS * 3 * 16 + SLOTS * 2 * 16;
    /**
     * Blending is translucent with no depth test or depth write and no culling; depth is instead
     * read through DepthSampler.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(VisualManager.id("pipeline/hit_splash"))
            .withVertexShader(VisualManager.id("core/hit_splash"))
            .withFragmentShader(VisualManager.id("core/hit_splash"))
            .withUniform("BellevoSplash", class_10789.field_60031)
            .withUniform("Fog", class_10789.field_60031)
            .withSampler("AtlasSampler")
            .withSampler("DepthSampler")
            .withBlend(BlendFunction.TRANSLUCENT)
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withCull(false)
            .withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379)
            .build();
    /**
     * The three statics are set together on the first complete draw, so atlas being null means
     * none of them exist yet.
     */
    private static GpuTextureView atlas;
    private static GpuBuffer uniforms;
    private static ByteBuffer data;

    private ConfigStore() {
    }

    static void draw(class_310 client) {
        class_276 target = client.method_1522();
        GpuTextureView color = target.method_71639();
        GpuTextureView depth = target.method_71640();
        // Returns before any GPU work, including the one-time setup, when either target view or
        // the fog slice is missing.
        if (color == null || depth == null || HitSplashRenderer.bufferSlice == null) return;
        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();
        if (atlas == null) {
            byte[][] levels = HitSplashAtlas.bake();
            GpuTexture texture = device.createTexture(() -> "Bellevo hit splash atlas",
                    GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING, TextureFormat.RGBA8, 1024, 512, 1, levels.length);
            for (int level = 0; level < levels.length; level++) {
                // The bytes are copied to native memory for the upload and freed in finally even
                // if the write throws; level n is 1024 >> n by 512 >> n, so level 2 is 256 by 128.
                ByteBuffer pixels = MemoryUtil.memAlloc(levels[level].length).put(levels[level]).flip();
                try {
                    encoder.writeToTexture(texture, pixels, class_1011.class_1012.field_4997, level, 0, 0, 0, 1024 >> level, 512 >> level);
                } finally {
                    MemoryUtil.memFree(pixels);
                }
            }
            atlas = device.createTextureView(texture);
            // SIZE is 128 + 64 + 6144 + 4096 = 10432 bytes, and data matches it so one builder
            // pass fills the whole buffer.
            uniforms = device.createBuffer(() -> "Bellevo hit splash", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, SIZE);
            data = MemoryUtil.memAlloc(SIZE);
        }
        double time = HitSplashRenderer.time;
        float lifetime = HitSplashRenderer.module.lifetime.floatValue();
        int splats = Math.min(SLOTS, HitSplashRenderer.splats.size());
        int droplets = Math.min(SLOTS, HitSplashRenderer.particles.size());
        // clear() puts the position back at zero so each frame overwrites from the start. The
        // header's fourth vector carries the frame clock scaled by tickRate, and the last holds
        // the two counts as floats.
        Std140Builder builder = Std140Builder.intoBuffer(data.clear())
                .putMat4f(HitSplashRenderer.viewProj)
                .putMat4f(HitSplashRenderer.invViewProj)
                .putVec4(target.field_1482, target.field_1481, HitSplashRenderer.projScale, HitSplashRenderer.spread)
                .putVec4(unpack(HitSplashRenderer.splashColor, 16), unpack(HitSplashRenderer.splashColor, 8), unpack(HitSplashRenderer.splashColor, 0), (float) (time * HitSplashRenderer.tickRate))
                .putVec4(unpack(HitSplashRenderer.flareColor, 16), unpack(HitSplashRenderer.flareColor, 8), unpack(HitSplashRenderer.flareColor, 0), lifetime)
                .putVec4(splats, droplets, 0, 0);
        // All SLOTS entries are written, zeros past the count, so the block always reaches its
        // full size and droplets always start at the same offset.
        for (int i = 0; i < SLOTS; i++) {
            if (i >= splats) {
                builder.putVec4(0, 0, 0, 0).putVec4(0, 0, 0, 0).putVec4(0, 0, 0, 0);
                continue;
            }
            HitSplashRenderer.Splat splat = HitSplashRenderer.splats.get(i);
            // Positions are made relative to the camera while still in double and only then cast
            // to float.
            builder.putVec4((float) (splat.x - HitSplashRenderer.cameraX), (float) (splat.y - HitSplashRenderer.cameraY), (float) (splat.z - HitSplashRenderer.cameraZ), splat.size)
                    .putVec4(splat.cosAngle, splat.sinAngle, splat.frameIndex, splat.heat(time, lifetime))
                    .putVec4(splat.life(time, lifetime), splat.flare(time), splat.big ? 1 : 0, 0);
        }
        for (int i = 0; i < SLOTS; i++) {
            if (i >= droplets) {
                builder.putVec4(0, 0, 0, 0).putVec4(0, 0, 0, 0);
                continue;
            }
            HitSplashRenderer.Particle droplet = HitSplashRenderer.particles.get(i);
            // Droplet age in seconds on the renderer's clock.
            float age = (float) (time - droplet.spawnTime);
            builder.putVec4((float) (droplet.x - HitSplashRenderer.cameraX), (float) (droplet.y - HitSplashRenderer.cameraY), (float) (droplet.z - HitSplashRenderer.cameraZ), droplet.size)
                    .putVec4(droplet.glow, droplet.crit ? age / HitSplashRenderer.Particle.critDelay : -1, age, 0);
        }
        // The upload is issued before the pass that reads it.
        encoder.writeToBuffer(uniforms.slice(), builder.get());
        // The pass draws onto the colour target without clearing it and with no depth attachment.
        try (RenderPass pass = encoder.createRenderPass(() -> "Bellevo hit splash", color, OptionalInt.empty())) {
            pass.setPipeline(PIPELINE);
            pass.setUniform("BellevoSplash", uniforms);
            pass.setUniform("Fog", HitSplashRenderer.bufferSlice);
            // The atlas is filtered linearly, while depth uses nearest so neighbouring depth
            // texels are never blended.
            pass.bindTexture("AtlasSampler", atlas, RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR));
            pass.bindTexture("DepthSampler", depth, RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
            // Six vertices for each splat, then six for each droplet.
            pass.draw(0, (splats + droplets) * 6);
        }
    }

    /**
     * Takes one 8-bit channel as 0 to 1: 0xFF8000 with shift 8 gives 0x80 = 128, about 0.502.
     */
    private static float unpack(int rgb, int shift) {
        return (rgb >> shift & 0xFF) / 255.0F;
    }
}
