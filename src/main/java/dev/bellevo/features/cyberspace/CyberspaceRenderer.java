package dev.bellevo.features.cyberspace;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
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

import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.loader.fabric.visual.PipelineCleanup;
import dev.bellevo.loader.fabric.visual.VisualHooks;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.OptionalLong;

import net.minecraft.class_10789;
import net.minecraft.class_12137;
import net.minecraft.class_276;
import net.minecraft.class_290;
import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

final class CyberspaceRenderer {
    private static final int blendSlot;
    private static final RenderPipeline cyberspacePipeline;
    private static final RenderPipeline cyberspaceHandMaskPipeline;
    private static final RenderPipeline trailPipeline;
    private static final RenderPipeline trailHandMaskPipeline;
    private static final int depthSlot;
    private static final int textureSlot;
    private static final int stepSlot;
    private static @Nullable GpuBuffer uniformBuffer;
    private static @Nullable ByteBuffer uniformData;
    private static @Nullable GpuBuffer trailBuffer;
    private static @Nullable ByteBuffer trailData;
    private static final double[] trailPositions;
    private static @Nullable GpuTexture colorTexture;
    private static @Nullable GpuTextureView colorTextureView;
    private static int textureWidth;
    private static int textureHeight;
    private static float[] currentColors;
    private static final float[] targetColors;
    private static boolean colorsInitialized;
    private static boolean timingEnabled;
    private static @Nullable GpuQuery timerQuery;
    private static double accumulatedTime;
    private static int frameCount;
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    private static final long[] encodedKeys;
    private static final Integer[] intCache;
    private static final long[] encodedValues;
    private static final Long[] longCache;

    static {
        try {
            long key = 76107225146628L;

            // Each packed blob holds length-prefixed chunks; the first chunk's length is given here.
            String[] strings = new String[32];
            int stringCount = 0;
            String[] packedStrings = {"", ""};
            int[] firstLengths = {'\u0005', '/'};
            for (int blob = 0; blob < packedStrings.length; blob++) {
                String packed = packedStrings[blob];
                int length = firstLengths[blob];
                int position = 0;
                while (true) {
                    char[] chars = packed.substring(position, position + length).toCharArray();
                    for (int index = 0; index < chars.length; index++) {
                        int mask = switch (index % 7) {
                            case 0 -> 15;
                            case 1 -> 12;
                            case 2 -> 64;
                            case 3 -> 38;
                            case 4 -> 58;
                            case 5 -> 63;
                            default -> 111;
                        };
                        chars[index] = (char) (chars[index] ^ mask);
                    }
                    strings[stringCount++] = new String(chars).intern();
                    position += length;
                    if (position >= packed.length()) {
                        break;
                    }
                    length = packed.charAt(position);
                    position++;
                }
            }
            encodedStrings = strings;
            decodedStrings = new String[32];

            long[] keys = new long[21];
            int keyCount = 0;
            for (String packed : new String[] {"", ""}) {
                int offset = 0;
                do {
                    byte[] bytes = packed.substring(offset, offset + 8).getBytes("");
                    long value = 0L;
                    for (int index = 0; index < 8; index++) {
                        value = value << 8 | bytes[index] & 0xFFL;
                    }
                    keys[keyCount++] = value ^ key;
                    offset += 8;
                } while (offset < packed.length());
            }
            encodedKeys = keys;
            intCache = new Integer[21];

            blendSlot = decodeInt(24742, key ^ 0x7720d81d8fe498c5L);
            textureSlot = decodeInt(16797, key ^ 0x3f90765ac772b9edL);
            depthSlot = decodeInt(18201, key ^ 0x686a42a09e043f75L);
            stepSlot = decodeInt(21144, key ^ 0x4aa9ee8c642caaf7L);

            long[] values = new long[2];
            int valueCount = 0;
            String packedValues = "";
            int valueOffset = 0;
            do {
                byte[] bytes = packedValues.substring(valueOffset, valueOffset + 8).getBytes("");
                long value = 0L;
                for (int index = 0; index < 8; index++) {
                    value = value << 8 | bytes[index] & 0xFFL;
                }
                values[valueCount++] = value ^ key;
                valueOffset += 8;
            } while (valueOffset < packedValues.length());
            encodedValues = values;
            longCache = new Long[2];

            cyberspacePipeline = buildCyberspacePipeline(false);
            cyberspaceHandMaskPipeline = buildCyberspacePipeline(true);
            trailPipeline = buildTrailPipeline(false);
            trailHandMaskPipeline = buildTrailPipeline(true);
            trailPositions = new double[9];
            currentColors = new float[9];
            targetColors = new float[9];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private CyberspaceRenderer() {
    }

    private static RenderPipeline buildCyberspacePipeline(boolean useHandMask) {
        int key = (int) (76107225146628L ^ 0x5c8df049e72bL);
        RenderPipeline.Builder builder = RenderPipeline.builder(new RenderPipeline.Snippet[0])
                .withLocation(VisualManager.id(useHandMask
                        ? decodeString(-396879960 + -(char) -14498, 396879960 + (char) -9339, key)
                        : decodeString(-396879960 + -(char) -14517, 396879960 + (char) -8716, key)))
                .withVertexShader(VisualManager.id(decodeString(-396879960 + -(char) -14506, -397011030 - -(char) -2909, key)))
                .withFragmentShader(VisualManager.id(decodeString(-396879960 + -(char) -14495, -396879960 + -(char) -5922, key)))
                .withUniform(decodeString(-396879960 + -(char) -14512, -396879960 + -(char) -15561, key), class_10789.field_60031)
                .withUniform(decodeString(-396879960 + -(char) -14514, -396879960 + -(char) -22040, key), class_10789.field_60031)
                .withSampler(decodeString(-396879960 + -(char) -14501, -396879960 + -(char) -24149, key))
                .withSampler(decodeString(-396879960 + -(char) -14494, -396879960 + -(char) -5553, key))
                .withoutBlend()
                .withDepthWrite(false)
                .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                .withCull(false)
                .withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379);

        if (useHandMask) {
            builder.withShaderDefine(decodeString(-396879960 + -(char) -14488, 396879960 + (char) -13143, key))
                    .withSampler(decodeString(-396879960 + -(char) -14519, 396879960 + (char) -17713, key));
        }

        return builder.build();
    }

    private static RenderPipeline buildTrailPipeline(boolean useHandMask) {
        int key = (int) (76107225146628L ^ 0x256bb5461790L);
        RenderPipeline.Builder builder = RenderPipeline.builder(new RenderPipeline.Snippet[0])
                .withLocation(VisualManager.id(useHandMask
                        ? decodeString(-1386720600 - -20024, 1386720600 - (char) -30206, key)
                        : decodeString(-1386720600 - -20034, 1386720600 - 13835, key)))
                .withVertexShader(VisualManager.id(decodeString(-1386720600 - -20047, 1386720600 - 18313, key)))
                .withFragmentShader(VisualManager.id(decodeString(-1386720600 - -20035, -1386720600 - -(char) -21210, key)))
                .withUniform(decodeString(-1386720600 - -20048, -1386720600 - -30468, key), class_10789.field_60031)
                .withUniform(decodeString(-1386720600 - -20037, 1386720600 - (char) -25159, key), class_10789.field_60031)
                .withSampler(decodeString(-1386720600 - -20044, -1386720600 - -(char) -27647, key))
                .withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
                .withDepthWrite(false)
                .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                .withCull(false)
                .withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379);

        if (useHandMask) {
            builder.withShaderDefine(decodeString(-1386720600 - -20036, -1386720600 - -(char) -21722, key))
                    .withSampler(decodeString(-1386720600 - -20032, 1386720600 - 17734, key));
        }

        return builder.build();
    }

    static void setTiming(boolean enabled) {
        timingEnabled = enabled;
        accumulatedTime = 0.0;
        frameCount = 0;
    }

    static void draw(class_310 client) {
        int key = (int) 132514408913544L;
        int passKey = (int) (132514408913544L ^ 0x7377efcd60abL);
        class_276 framebuffer = client.method_1522();
        GpuTexture colorAttachment = framebuffer.method_30277();
        GpuTextureView colorView = framebuffer.method_71639();
        GpuTextureView depthView = framebuffer.method_71640();
        if (colorAttachment == null || colorView == null || depthView == null || IdleMotion.sceneUniforms == null) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        GpuTextureView handMaskTexture = IdleMotion.maskHands ? VisualHooks.handMask() : null;
        RenderPipeline pipeline = handMaskTexture != null ? cyberspaceHandMaskPipeline : cyberspacePipeline;
        if (!device.precompilePipeline(pipeline).isValid()) {
            return;
        }
        int width = framebuffer.field_1482;
        int height = framebuffer.field_1481;
        ensureColorTexture(device, width, height);
        CommandEncoder encoder = device.createCommandEncoder();
        encoder.copyTextureToTexture(colorAttachment, colorTexture, 0, 0, 0, 0, 0, width, height);
        encoder.writeToBuffer(uniformBuffer.slice(), fillUniformBuffer(width, height, handMaskTexture != null));
        GpuQuery query = timingEnabled ? beginTimerQuery(encoder) : null;
        class_12137 sampler = RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);

        try (RenderPass pass = encoder.createRenderPass(() -> decodeString(-2054653320 - 21041, 2054653320 - 640, passKey), colorView, OptionalInt.empty())) {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform(decodeString(1782945210 - 19655, 1782945210 - 14316, key), IdleMotion.sceneUniforms);
            pass.setUniform(decodeString(1782945210 - 19670, 1782945210 - 29706, key), uniformBuffer);
            pass.bindTexture(decodeString(1782945210 - 19672, 1782945210 - 23133, key), colorTextureView, sampler);
            pass.bindTexture(decodeString(1782945210 - 19666, 1782945210 - (char) -30971, key), depthView, sampler);
            if (handMaskTexture != null) {
                pass.bindTexture(decodeString(1782945210 - 19654, -1782945210 - -5576, key), handMaskTexture, sampler);
            }

            pass.draw(0, 3);
            IdleMotion.metric(decodeString(1782945210 - 19665, 1782945210 - 30207, key));
        }

        try {
            drawTrails(device, encoder, colorView, depthView, handMaskTexture, sampler);
        } finally {
            if (query != null) {
                encoder.timerQueryEnd(query);
                timerQuery = query;
            }
        }
    }

    private static void drawTrails(
            GpuDevice device,
            CommandEncoder encoder,
            GpuTextureView colorView,
            GpuTextureView depthView,
            @Nullable GpuTextureView handMaskView,
            class_12137 sampler
    ) {
        long key = 132514408913544L ^ 0x637b2a325bdeL;
        int bufferLabelKey = (int) (key ^ 0x3b048b6d9d7eL);
        int passKey = (int) (key ^ 0x37919f5f5e44L);
        if (IdleMotion.trailAlpha <= 0.001F) {
            return;
        }
        if (CyberspaceParticles.particles.isEmpty() && CyberspaceParticles.shards.isEmpty()) {
            return;
        }
        RenderPipeline pipeline = handMaskView != null ? trailHandMaskPipeline : trailPipeline;
        if (!device.precompilePipeline(pipeline).isValid()) {
            return;
        }
        if (trailBuffer == null) {
            trailBuffer = device.createBuffer(
                    VisualManager.label(() -> decodeString(-887474970 - -22892, 887474970 - 26532, bufferLabelKey)),
                    decodeInt(4117, 0x54e5908228bd4c2aL ^ key),
                    decodeLong(6382, 0x492e5135458c6e7L ^ key)
            );
            trailData = MemoryUtil.memCalloc(decodeInt(11280, 0x48ad2c9915407020L ^ key));
        }
        Std140Builder builder = Std140Builder.intoBuffer(trailData.clear())
                .putMat4f(IdleMotion.trailMatrix)
                .putVec4(IdleMotion.trailRight.x, IdleMotion.trailRight.y, IdleMotion.trailRight.z, 0.0F)
                .putVec4(IdleMotion.trailUp.x, IdleMotion.trailUp.y, IdleMotion.trailUp.z, 0.0F);
        int trailCount = 0;
        for (CyberspaceParticles.Particle particle : CyberspaceParticles.particles) {
            if (trailCount >= decodeInt(32646, 0xb8821ee9970a3bcL ^ key)) {
                break;
            }
            float intensity = intensityAt(particle.posX, particle.posY, particle.posZ) * IdleMotion.trailAlpha * smoothstep(0.0F, 0.25F, particle.age);
            if (intensity <= 0.001F) {
                continue;
            }
            CyberspaceParticles.trail(particle, trailPositions);
            float scale = particle.delay >= 0.0F ? 1.0F - smoothstep(0.0F, 0.15F, particle.delay) : 1.0F;
            builder.putVec4(toLocalX(trailPositions[0]), toLocalY(trailPositions[1]), toLocalZ(trailPositions[2]), particle.glowing)
                    .putVec4(toLocalX(trailPositions[3]), toLocalY(trailPositions[4]), toLocalZ(trailPositions[5]), intensity)
                    .putVec4(toLocalX(trailPositions[decodeInt(21805, 0x5dd35d8fb1500919L ^ key)]),
                            toLocalY(trailPositions[decodeInt(26078, 0x7c6f38c000eb39e9L ^ key)]),
                            toLocalZ(trailPositions[decodeInt(21234, 0x3382b7a14490ec4L ^ key)]), 1.0F)
                    .putVec4(particle.dirX, 0.0F, 0.0F, scale);
            trailCount++;
        }

        for (CyberspaceParticles.Shard shard : CyberspaceParticles.shards) {
            if (trailCount >= decodeInt(12228, 0x7c3ab57b567573f8L ^ key)) {
                break;
            }
            float intensity = intensityAt(shard.posX, shard.posY, shard.posZ) * IdleMotion.trailAlpha;
            float fade = smoothstep(shard.maxAge - 0.9F, shard.maxAge, shard.age);
            float grow = smoothstep(0.0F, 0.4F, shard.age) * (1.0F - fade);
            if (intensity * grow <= 0.001F) {
                continue;
            }
            float localX = toLocalX(shard.posX);
            float localY = toLocalY(shard.posY);
            float localZ = toLocalZ(shard.posZ);
            float size = shard.wobble * (0.4F + 0.6F * grow);
            builder.putVec4(localX, localY, localZ, size)
                    .putVec4(localX, localY, localZ, intensity)
                    .putVec4(localX, localY, localZ, 0.0F)
                    .putVec4(shard.glowing, 1.0F, shard.angle, grow);
            trailCount++;
        }

        if (trailCount == 0) {
            return;
        }

        ByteBuffer uniformBuffer = builder.get();
        encoder.writeToBuffer(CyberspaceRenderer.trailBuffer.slice(0L, uniformBuffer.remaining()), uniformBuffer);
        try (RenderPass pass = encoder.createRenderPass(() -> decodeString(-551018280 - -11421, 551018280 + 3939, passKey), colorView, OptionalInt.empty())) {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform(decodeString(1081589640 - (char) -21426, 1081589640 - 17690, (int) key), CyberspaceRenderer.uniformBuffer);
            pass.setUniform(decodeString(1081589640 - (char) -21416, -1081589640 - -17777, (int) key), CyberspaceRenderer.trailBuffer);
            pass.bindTexture(decodeString(1081589640 - (char) -21422, 1081589640 - 27165, (int) key), depthView, sampler);
            if (handMaskView != null) {
                pass.bindTexture(decodeString(1081589640 - (char) -21410, -1081589640 - -(char) -25768, (int) key), handMaskView, sampler);
            }

            pass.draw(0, trailCount * decodeInt(15887, 0x5a970dc088ebe234L ^ key));
            IdleMotion.metric(decodeString(1081589640 - (char) -21405, -1081589640 - -(char) -30094, (int) key));
        }
    }

    private static float intensityAt(double x, double y, double z) {
        double dx = x - IdleMotion.centerX;
        double dy = y - IdleMotion.centerY;
        double dz = z - IdleMotion.centerZ;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float innerFog = IdleMotion.outerRadius >= IdleMotion.maxRadius
                ? 1.0F
                : 1.0F - smoothstep(IdleMotion.outerRadius - 0.6F, IdleMotion.outerRadius + 0.6F, distance);
        float depth = IdleMotion.innerRadius <= 0.0F
                ? 1.0F
                : smoothstep(IdleMotion.innerRadius - 0.6F, IdleMotion.innerRadius + 0.6F, distance);
        return innerFog * depth;
    }

    private static float toLocalX(double x) {
        return (float) (x - IdleMotion.cameraX);
    }

    private static float toLocalY(double y) {
        return (float) (y - IdleMotion.cameraY);
    }

    private static float toLocalZ(double z) {
        return (float) (z - IdleMotion.cameraZ);
    }

    private static ByteBuffer fillUniformBuffer(int width, int height, boolean useHandMask) {
        long key = 132514408913544L ^ 0x5bc0eee986bL;
        CyberspaceModule module = IdleMotion.module;
        GlowColor colors = GlowColor.resolve(module.palette.get(), module.color.argb());
        updateColors(colors);
        int originX = (int) Math.floor(IdleMotion.cameraX);
        int originY = (int) Math.floor(IdleMotion.cameraY);
        int originZ = (int) Math.floor(IdleMotion.cameraZ);
        float viewDistance = IdleMotion.maxRadius;
        float fogEnd = IdleMotion.outerRadius >= viewDistance ? 1.0E9F : IdleMotion.outerRadius;
        float fogStart = IdleMotion.innerRadius <= 0.0F ? -100.0F : IdleMotion.innerRadius;
        float horizonStart = 0.55F * viewDistance;
        float horizonHeight = smoothstep(horizonStart, viewDistance, IdleMotion.outerRadius >= viewDistance ? viewDistance : IdleMotion.outerRadius)
                * (1.0F - smoothstep(0.55F * viewDistance, viewDistance, Math.max(IdleMotion.innerRadius, 0.0F)));
        float camYaw = IdleMotion.yaw;
        float camPitch = IdleMotion.pitch;
        double driftTime = IdleMotion.time;

        Std140Builder uniformData = Std140Builder.intoBuffer(CyberspaceRenderer.uniformData.clear()).putMat4f(IdleMotion.viewMatrix)
                .putIVec4(originX, originY, originZ, useHandMask ? 1 : 0)
                .putVec4((float) (IdleMotion.cameraX - originX), (float) (IdleMotion.cameraY - originY), (float) (IdleMotion.cameraZ - originZ), (float) (driftTime % 3600.0))
                .putVec4(width, height, IdleMotion.gridScale, IdleMotion.gridWidth)
                .putVec4(currentColors[0], currentColors[1], currentColors[2], IdleMotion.primaryAlpha)
                .putVec4(currentColors[3], currentColors[4], currentColors[5], IdleMotion.secondaryAlpha)
                .putVec4(currentColors[decodeInt(29680, 0x211153a98e42ec77L ^ key)],
                        currentColors[decodeInt(961, 0x3273ff4e8d299c4dL ^ key)],
                        currentColors[decodeInt(4091, 0x66b8dcb9ec63106bL ^ key)], IdleMotion.accentAlpha)
                .putVec4(IdleMotion.glitch, 0.0F, IdleMotion.noise, (float) Math.floor(IdleMotion.time * 18.0) % 997.0F)
                .putVec4(-(float) Math.sin(camYaw), (float) Math.cos(camYaw), 0.0F, IdleMotion.inverted ? 1.0F : 0.0F)
                .putVec4(-(float) Math.sin(camPitch), (float) Math.cos(camPitch), 0.0F, 0.0F)
                .putVec4((float) (IdleMotion.centerX - IdleMotion.cameraX), (float) (IdleMotion.centerY - IdleMotion.cameraY), (float) (IdleMotion.centerZ - IdleMotion.cameraZ), fogEnd)
                .putVec4(fogStart, horizonHeight, viewDistance, 0.0F)
                .putIVec4(IdleMotion.style, IdleMotion.detail, IdleMotion.layers, IdleMotion.outlined ? 1 : 0)
                .putVec4(IdleMotion.brightness, IdleMotion.contrast, IdleMotion.maskHands ? 1.0F : 0.0F, 0.0F);
        for (int index = 0; index < 4; index++) {
            double alpha = IdleMotion.pulses[index * 4 + 3];
            uniformData.putVec4((float) (IdleMotion.pulses[index * 4] - IdleMotion.cameraX),
                    (float) (IdleMotion.pulses[index * 4 + 1] - IdleMotion.cameraY),
                    (float) (IdleMotion.pulses[index * 4 + 2] - IdleMotion.cameraZ),
                    (float) alpha);
        }

        return uniformData.get();
    }

    private static void updateColors(GlowColor colors) {
        long key = 132514408913544L ^ 0x5bc0eee986bL ^ 0x7b70de3baf17L;
        setColorFromArgb(0, colors.primary);
        setColorFromArgb(3, colors.secondary);
        setColorFromArgb(decodeInt(29680, 0x211128d950794360L ^ key), colors.accent);
        // The first update snaps to the target; later ones ease toward it.
        float lerp = colorsInitialized ? 0.12F : 1.0F;
        colorsInitialized = true;

        for (int index = 0; index < currentColors.length; index++) {
            currentColors[index] += (targetColors[index] - currentColors[index]) * lerp;
        }
    }

    private static void setColorFromArgb(int offset, int argb) {
        long key = 132514408913544L ^ 0x5bc0eee986bL ^ 0x7b70de3baf17L ^ 0x696f8dd4fc0dL;
        targetColors[offset] = (argb >>> decodeInt(18767, 0x5bc252283005d8L ^ key) & decodeInt(28858, 0xa90e9b9b0303c33L ^ key)) / 255.0F;
        targetColors[offset + 1] = (argb >>> decodeInt(4091, 0x66b8cea6bf8c4371L ^ key) & decodeInt(30635, 0x42e9e5f7ea773b23L ^ key)) / 255.0F;
        targetColors[offset + 2] = (argb & decodeInt(30635, 0x42e9e5f7ea773b23L ^ key)) / 255.0F;
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        float normalizedT = Math.max(0.0F, Math.min((value - edge0) / (edge1 - edge0), 1.0F));
        return normalizedT * normalizedT * (3.0F - 2.0F * normalizedT);
    }

    private static void ensureColorTexture(GpuDevice device, int width, int height) {
        long key = 132514408913544L ^ 0x2d6d5f36907aL;
        int bufferLabelKey = (int) (key ^ 0x99fd9239eecL);
        int textureLabelKey = (int) (key ^ 0x6222c9e9ca23L);
        if (uniformBuffer == null) {
            uniformBuffer = device.createBuffer(
                    VisualManager.label(() -> decodeString(-330296400 - -12984, 330296400 - 17293, bufferLabelKey)),
                    decodeInt(13361, 0x28384281beb623a6L ^ key),
                    decodeLong(11842, 0x4527016b7393beeL ^ key)
            );
            uniformData = MemoryUtil.memAlloc(decodeInt(30599, 0x2e53dc0b8c05e016L ^ key));
        }

        if (colorTexture == null || textureWidth != width || textureHeight != height) {
            if (colorTexture != null) {
                colorTextureView.close();
                colorTexture.close();
            }

            colorTexture = device.createTexture(() -> decodeString(-57015450 - -3898, -57015450 - -13604, textureLabelKey), 5, TextureFormat.RGBA8, width, height, 1, 1);
            colorTextureView = device.createTextureView(colorTexture);
            textureWidth = width;
            textureHeight = height;
        }
    }

    private static @Nullable GpuQuery beginTimerQuery(CommandEncoder encoder) {
        long key = 132514408913544L ^ 0x1b5d32207e65L;
        if (timerQuery != null) {
            OptionalLong elapsed = timerQuery.getValue();
            if (elapsed.isEmpty()) {
                return null;
            }

            timerQuery.close();
            timerQuery = null;
            accumulatedTime += elapsed.getAsLong() / 1.0E6;
            frameCount++;
            if (frameCount == decodeInt(26819, 0x5f9cb1957d6f115cL ^ key)) {
                VisualManager.LOGGER.info(decodeString(1483057050 - 28954, 1483057050 - 27664, (int) key),
                        String.format(Locale.ROOT, decodeString(1483057050 - 28948, 1483057050 - 22985, (int) key), accumulatedTime / frameCount),
                        textureWidth, textureHeight);
                accumulatedTime = 0.0;
                frameCount = 0;
            }
        }

        return encoder.timerQueryBegin();
    }

    public static void releaseResources() {
        int key = (int) 105160418701408L;
        int failures = 0;

        try {
            if (cyberspacePipeline != null) {
                PipelineCleanup.release(cyberspacePipeline);
            }
        } catch (Exception exception) {
            failures++;
        }

        try {
            if (cyberspaceHandMaskPipeline != null) {
                PipelineCleanup.release(cyberspaceHandMaskPipeline);
            }
        } catch (Exception exception) {
            failures++;
        }

        try {
            if (trailPipeline != null) {
                PipelineCleanup.release(trailPipeline);
            }
        } catch (Exception exception) {
            failures++;
        }

        try {
            if (trailHandMaskPipeline != null) {
                PipelineCleanup.release(trailHandMaskPipeline);
            }
        } catch (Exception exception) {
            failures++;
        }

        try {
            if (colorTextureView != null) {
                colorTextureView.close();
            }
        } catch (Exception exception) {
            failures++;
        } finally {
            colorTextureView = null;
        }

        try {
            if (timerQuery != null) {
                timerQuery.close();
            }
        } catch (Exception exception) {
            failures++;
        } finally {
            timerQuery = null;
        }

        try {
            if (uniformBuffer != null) {
                uniformBuffer.close();
            }
        } catch (Exception exception) {
            failures++;
        } finally {
            uniformBuffer = null;
        }

        try {
            if (trailBuffer != null) {
                trailBuffer.close();
            }
        } catch (Exception exception) {
            failures++;
        } finally {
            trailBuffer = null;
        }

        try {
            if (colorTexture != null) {
                colorTexture.close();
            }
        } catch (Exception exception) {
            failures++;
        } finally {
            colorTexture = null;
        }

        try {
            if (uniformData != null) {
                MemoryUtil.memFree(uniformData);
            }
        } catch (Exception exception) {
            failures++;
        } finally {
            uniformData = null;
        }

        try {
            if (trailData != null) {
                MemoryUtil.memFree(trailData);
            }
        } catch (Exception exception) {
            failures++;
        } finally {
            trailData = null;
        }

        if (failures != 0) {
            throw new IllegalStateException(decodeString(-1855557990 - -13172, 1855557990 - 24902, key));
        }
    }

    private static String decodeString(int index, int salt, int key) {
        int slot = (index ^ key ^ 0x1273) & 0xFFFF;
        if (decodedStrings[slot] == null) {
            char[] chars = encodedStrings[slot].toCharArray();
            int base = switch (chars[0] & 0xFF) {
                case 0 -> 30; case 1 -> 64; case 2 -> 43; case 3 -> 74; case 4 -> 10; case 5 -> 247; case 6 -> 215; case 7 -> 26;
                case 8 -> 63; case 9 -> 234; case 10 -> 155; case 11 -> 240; case 12 -> 99; case 13 -> 221; case 14 -> 78; case 15 -> 193;
                case 16 -> 232; case 17 -> 52; case 18 -> 32; case 19 -> 157; case 20 -> 106; case 21 -> 243; case 22 -> 67; case 23 -> 239;
                case 24 -> 16; case 25 -> 250; case 26 -> 142; case 27 -> 113; case 28 -> 109; case 29 -> 87; case 30 -> 207; case 31 -> 190;
                case 32 -> 19; case 33 -> 71; case 34 -> 226; case 35 -> 252; case 36 -> 105; case 37 -> 124; case 38 -> 154; case 39 -> 197;
                case 40 -> 172; case 41 -> 146; case 42 -> 152; case 43 -> 31; case 44 -> 77; case 45 -> 104; case 46 -> 108; case 47 -> 245;
                case 48 -> 141; case 49 -> 212; case 50 -> 103; case 51 -> 195; case 52 -> 176; case 53 -> 85; case 54 -> 49; case 55 -> 174;
                case 56 -> 40; case 57 -> 88; case 58 -> 112; case 59 -> 130; case 60 -> 233; case 61 -> 125; case 62 -> 123; case 63 -> 117;
                case 64 -> 38; case 65 -> 235; case 66 -> 253; case 67 -> 218; case 68 -> 127; case 69 -> 158; case 70 -> 129; case 71 -> 84;
                case 72 -> 219; case 73 -> 51; case 74 -> 102; case 75 -> 227; case 76 -> 118; case 77 -> 136; case 78 -> 44; case 79 -> 25;
                case 80 -> 110; case 81 -> 209; case 82 -> 14; case 83 -> 114; case 84 -> 9; case 85 -> 60; case 86 -> 185; case 87 -> 107;
                case 88 -> 194; case 89 -> 148; case 90 -> 35; case 91 -> 69; case 92 -> 23; case 93 -> 0; case 94 -> 54; case 95 -> 34;
                case 96 -> 70; case 97 -> 143; case 98 -> 17; case 99 -> 213; case 100 -> 92; case 101 -> 163; case 102 -> 156; case 103 -> 76;
                case 104 -> 167; case 105 -> 47; case 106 -> 56; case 107 -> 162; case 108 -> 73; case 109 -> 150; case 110 -> 244; case 111 -> 100;
                case 112 -> 79; case 113 -> 178; case 114 -> 139; case 115 -> 171; case 116 -> 133; case 117 -> 11; case 118 -> 248; case 119 -> 62;
                case 120 -> 115; case 121 -> 128; case 122 -> 181; case 123 -> 202; case 124 -> 182; case 125 -> 236; case 126 -> 95; case 127 -> 57;
                case 128 -> 94; case 129 -> 66; case 130 -> 6; case 131 -> 222; case 132 -> 254; case 133 -> 198; case 134 -> 24; case 135 -> 196;
                case 136 -> 170; case 137 -> 96; case 138 -> 189; case 139 -> 192; case 140 -> 210; case 141 -> 126; case 142 -> 205; case 143 -> 159;
                case 144 -> 238; case 145 -> 179; case 146 -> 173; case 147 -> 81; case 148 -> 140; case 149 -> 175; case 150 -> 65; case 151 -> 3;
                case 152 -> 116; case 153 -> 80; case 154 -> 97; case 155 -> 83; case 156 -> 89; case 157 -> 55; case 158 -> 246; case 159 -> 37;
                case 160 -> 61; case 161 -> 134; case 162 -> 82; case 163 -> 217; case 164 -> 28; case 165 -> 75; case 166 -> 224; case 167 -> 214;
                case 168 -> 151; case 169 -> 228; case 170 -> 186; case 171 -> 7; case 172 -> 21; case 173 -> 13; case 174 -> 183; case 175 -> 242;
                case 176 -> 208; case 177 -> 29; case 178 -> 147; case 179 -> 241; case 180 -> 131; case 181 -> 161; case 182 -> 48; case 183 -> 8;
                case 184 -> 93; case 185 -> 229; case 186 -> 249; case 187 -> 1; case 188 -> 144; case 189 -> 12; case 190 -> 225; case 191 -> 138;
                case 192 -> 160; case 193 -> 180; case 194 -> 18; case 195 -> 121; case 196 -> 220; case 197 -> 2; case 198 -> 111; case 199 -> 137;
                case 200 -> 203; case 201 -> 36; case 202 -> 122; case 203 -> 27; case 204 -> 90; case 205 -> 4; case 206 -> 46; case 207 -> 168;
                case 208 -> 42; case 209 -> 251; case 210 -> 184; case 211 -> 22; case 212 -> 223; case 213 -> 135; case 214 -> 20; case 215 -> 166;
                case 216 -> 86; case 217 -> 188; case 218 -> 211; case 219 -> 58; case 220 -> 169; case 221 -> 68; case 222 -> 230; case 223 -> 149;
                case 224 -> 164; case 225 -> 187; case 226 -> 145; case 227 -> 119; case 228 -> 98; case 229 -> 200; case 230 -> 101; case 231 -> 132;
                case 232 -> 72; case 233 -> 120; case 234 -> 153; case 235 -> 199; case 236 -> 91; case 237 -> 53; case 238 -> 50; case 239 -> 59;
                case 240 -> 5; case 241 -> 33; case 242 -> 237; case 243 -> 231; case 244 -> 216; case 245 -> 201; case 246 -> 39; case 247 -> 45;
                case 248 -> 191; case 249 -> 165; case 250 -> 177; case 251 -> 41; case 252 -> 255; case 253 -> 204; case 254 -> 15;
                default -> 206;
            };
            int mixed = salt ^ key;
            int keyLo = (mixed & 0xFF) - base;
            if (keyLo < 0) {
                keyLo += 256;
            }
            int keyHi = ((mixed & 0xFFFF) >>> 8) - base;
            if (keyHi < 0) {
                keyHi += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ keyLo);
                    keyLo = ((keyLo >>> 3 | keyLo << 5) ^ chars[i]) & 0xFF;
                } else {
                    chars[i] = (char) (chars[i] ^ keyHi);
                    keyHi = ((keyHi >>> 3 | keyHi << 5) ^ chars[i]) & 0xFF;
                }
            }
            decodedStrings[slot] = new String(chars).intern();
        }
        return decodedStrings[slot];
    }

    private static int decodeInt(int index, long seed) {
        int slot = index ^ (int) (seed & 0x7FFFL) ^ 0x5D60;
        if (intCache[slot] == null) {
            intCache[slot] = (int) (encodedKeys[slot] ^ seed);
        }
        return intCache[slot];
    }

    private static long decodeLong(int index, long seed) {
        int slot = (index ^ (int) seed ^ 0x5F5F) & 0x7FFF;
        if (longCache[slot] == null) {
            longCache[slot] = encodedValues[slot] ^ seed;
        }
        return longCache[slot];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
