/*
 * Renders a set of animated cape designs into GPU render targets with one shader pipeline, and
 * hands them to the game as two registered layered textures plus a swatch atlas holding one cell
 * per design. Callers route each class_8685 outfit through dress or wear, which point it at
 * DEFAULT_CAPE. The first call that needs resources runs ensureReady, which builds the sampler,
 * source image, fallback texture, uniform buffer and both CapeTexture targets, and sets loadFailed
 * if anything fails. frame() advances a shared orbit angle on each call. While recent activity or
 * a preview keeps the cape animating, it calls updateUniforms, which writes one std140 block per
 * layer and draws one pass into each layer view. All state is static, so install must run before
 * the public entry points and uninstall afterwards releases the GPU objects.
 */
package dev.bellevo.features.cape;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.GpuQuery;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.visual.PipelineCleanup;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;

import net.minecraft.class_1011;
import net.minecraft.class_1044;
import net.minecraft.class_10789;
import net.minecraft.class_12079;
import net.minecraft.class_12137;
import net.minecraft.class_1799;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_8685;
import net.minecraft.class_9334;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * 披风渲染器，并负责预览状态。
 */
public final class CapeDesignRenderer {
    /**
     * These constants get their values in the static initializer from decodeInt and decodeLong
     * lookups, so their numbers cannot be read from the declarations.
     */
    static final int SWATCH_SIZE;
    private static final int ROW_COUNT;
    private static final int CAPE_LAYERS;
    private static final int TILE_SIZE;
    private static final int ATLAS_SIZE;
    private static final long RESOURCE_KEY;
    static final int FRAME_COUNT;
    static final int COLUMN_COUNT;
    /**
     * Length of the window, in seconds, after the last wear or preview call during which frame()
     * keeps refreshing layers, and after the last chest event during which chestRecent stays true.
     * For example, activity 1.2 s ago still animates, while activity 1.6 s ago stops refreshing.
     */
    private static final float FADE_SECONDS = 1.5f;
    /**
     * orbitAngle is reduced modulo this value so the accumulated phase stays bounded. For example,
     * 4095.9 plus a 0.2 step wraps to 0.1.
     */
    private static final double ORBIT_WRAP = 4096.0;
    /**
     * Identifier under which primaryTexture is registered with the texture manager; DEFAULT_CAPE
     * also carries it as its texture.
     */
    public static final class_2960 CAPE_TEXTURE_ID;
    /**
     * Identifier under which secondaryTexture is registered.
     */
    public static final class_2960 CAPE_SWATCH_ID;
    /**
     * Marker placed in the second slot of every dressed outfit. wears() compares by reference, so
     * only this exact instance counts as "ours".
     */
    private static final class_12079.class_12081 DEFAULT_CAPE;
    /**
     * Placeholder for the third outfit slot when the incoming outfit has nothing usable there.
     */
    private static final class_12079.class_12081 NO_CAPE;
    /**
     * Resource id that createFallbackTexture tries to read before it falls back to a generated
     * image.
     */
    private static final class_2960 NO_CAPE_TEXTURE;
    /**
     * Single pipeline shared by the per-layer passes and the swatch pass. It has no blending, no
     * depth test or depth write and no culling, and declares one uniform block and two samplers
     * that bindTextures fills.
     */
    private static final RenderPipeline CAPE_PIPELINE;
    private static final int TEXTURE_WIDTH;
    private static final int TEXTURE_HEIGHT;
    private static final int BINDING_BASE;

    /**
     * Also acts as the readiness flag: ensureReady returns true as soon as this is non-null, and
     * release() nulls it to force a rebuild.
     */
    private static @Nullable CapeTexture primaryTexture;
    /**
     * Built next to primaryTexture at scale 2 with 4 layers, against the primary's scale 1 and 5
     * layers. It is always set and cleared together with primaryTexture.
     */
    private static @Nullable CapeTexture secondaryTexture;
    /**
     * Created lazily by renderSwatches. Its width is the per-design cell width times the number of
     * CapeDesign values.
     */
    private static @Nullable GpuTexture swatchAtlas;
    /**
     * Source image loaded once from the module's resources and bound as the first sampler in every
     * pass. release() keeps it, and only uninstall closes it.
     */
    private static @Nullable GpuTexture capeImage;
    /**
     * Image bound as the second sampler. It is built once by createFallbackTexture, either from
     * the NO_CAPE_TEXTURE resource or from a generated substitute.
     */
    private static @Nullable GpuTexture fallbackTexture;
    private static @Nullable GpuTextureView swatchView;
    private static @Nullable GpuTextureView capeView;
    private static @Nullable GpuTextureView fallbackView;
    /**
     * Clamp-to-edge linear sampler with clamped anisotropy. It is built once and shared by both
     * CapeTexture instances.
     */
    private static @Nullable class_12137 sampler;
    /**
     * GPU buffer split into slices of uniformSliceSize bytes. Slot n uses the range starting at n
     * * uniformSliceSize.
     */
    private static @Nullable GpuBuffer uniformBuffer;
    /**
     * CPU staging memory taken from MemoryUtil.memAlloc. It is not garbage collected, and
     * uninstall returns it with memFree.
     */
    private static @Nullable ByteBuffer uniformBytes;
    /**
     * Size of one uniform block rounded up to the device's uniform offset alignment, so that every
     * slot * uniformSliceSize offset is a legal binding offset.
     */
    private static int uniformSliceSize;
    /**
     * Once set, ensureReady and frame() return immediately. Nothing in this class sets it back to
     * false.
     */
    private static boolean loadFailed;
    /**
     * Text of the most recently logged error, used by logError to skip repeats. A successful
     * updateUniforms clears it so the same error can be logged again later.
     */
    private static @Nullable String lastError;

    /**
     * Animation phase advanced by frame() at module.speed units per second. Passes use it unless
     * fixedOrbit is non-negative.
     */
    private static double orbitAngle;
    /**
     * A value of 0 means there was no previous frame, so the next dt is 0. uninstall resets it for
     * that reason.
     */
    private static long lastFrameNanos;
    /**
     * Refreshed by wear and preview. frame() measures idleness against it.
     */
    private static long lastActivityNanos;
    /**
     * Refreshed by chest(). updateUniforms compares it with FADE_SECONDS to set chestRecent.
     */
    private static long lastChestNanos;
    /**
     * Time of the last layer refresh, used by frame() to throttle refreshes.
     */
    private static long lastRefreshNanos;
    /**
     * Value of frameCounter at the last layer refresh. -1 never equals a counter value, so it
     * forces the next updateUniforms to draw.
     */
    private static long lastDesignFrame = -1;
    /**
     * Value of frameCounter at the last swatch render, which limits swatches() to one render per
     * frame.
     */
    private static long lastSwatchFrame = -1;
    /**
     * Design drawn by the last refresh. preview() compares it with showing() to decide whether to
     * redraw immediately.
     */
    private static @Nullable CapeDesign renderedDesign;
    /**
     * Incremented only by frame(). Together with the two *Frame fields it allows at most one layer
     * refresh and one swatch render per value.
     */
    private static long frameCounter;

    /**
     * Design shown instead of the selected one while previewUntilNanos lies in the future. It is
     * not cleared on expiry; showing() ignores it once the deadline has passed.
     */
    private static @Nullable CapeDesign previewDesign;
    private static long previewUntilNanos;
    /** 固定轨道角度；负值表示使用 orbitAngle。 */
    private static double fixedOrbit = -1.0;
    private static float devOrbitSpeed;

    /**
     * When true, updateUniforms brackets its passes with a GPU timer query.
     */
    private static boolean queryEnabled;
    /**
     * Timer query started by an earlier refresh whose result has not been collected yet.
     * beginQuery reads it before it starts a new one.
     */
    private static @Nullable GpuQuery activeQuery;
    /**
     * Sum of collected query times in milliseconds, divided by queryCount when the average is
     * logged.
     */
    private static double queryTotalMs;
    private static int queryCount;

    /**
     * Counts updateUniforms calls that got past both guards.
     */
    private static long drawCounter;
    private static long uploadCounter;
    private static long idleCounter;

    /**
     * Set by install and nulled by uninstall. Most public methods dereference it without a null
     * check, so they may only run between those two calls.
     */
    static CapeModule capeModule;
    private static ModuleContext moduleContext;
    /**
     * Separate counters passed as values to moduleContext.metric. One metric name uses the first
     * counter and every other name shares the second.
     */
    private static int capeMetricCount;
    private static int devMetricCount;
    public static boolean forceReload;

    /**
     * Encoded strings filled by the static initializer. stringCache holds the decoded text at the
     * same index once decodeString has produced it.
     */
    private static final String[] STRING_TABLE;
    private static final String[] stringCache;
    /**
     * Masked longs read by decodeInt. intCache memoizes each decoded int at the same index.
     */
    private static final long[] LONG_TABLE;
    private static final Integer[] intCache;
    /**
     * Masked longs read by decodeLong, memoized in longCache at the same index.
     */
    private static final long[] longTable;
    private static final Long[] longCache;

    static {
        // Fills the string and long tables first, because every constant below is read from them
        // through decodeString, decodeInt or decodeLong. If the charset lookup throws, the class
        // fails to initialize.
        try {
            // Base mask XORed into every table long and combined into the lookup keys used below.
            long key = 130127694222603L;
            String[] table = new String[29];
            int count = 0;
            String data = "";
            int end = data.length();
            char step = '(';
            int start = -1;
            boolean secondPart = false;
            // 两段数据，每段由长度前缀分隔的 XOR 加密字符串组成
            while (true) {
                // Reads one record. The pre-increment skips the length character, so a record
                // occupies the step characters after it; the first step is '(' (40), so the first
                // record is 40 characters long.
                char[] chars = data.substring(++start, start + step).toCharArray();
                int pos = 0;
                do {
                    int mask;
                    // XOR mask that cycles with period 7 over character positions. For example,
                    // positions 0 and 7 both use 104 and position 1 uses 107.
                    switch (pos % 7) {
                        case 0:
                            mask = 104;
                            break;
                        case 1:
                            mask = 107;
                            break;
                        case 2:
                            mask = 45;
                            break;
                        case 3:
                            mask = 95;
                            break;
                        case 4:
                            mask = 96;
                            break;
                        case 5:
                            mask = 34;
                            break;
                        default:
                            mask = 64;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ mask);
                    pos++;
                } while (pos < chars.length);
                // Interning makes equal decoded strings share one instance.
                table[count++] = new String(chars).intern();
                // start now points at the character after the record. While data remains, that
                // character supplies the next record's length.
                if ((start += step) < end) {
                    step = data.charAt(start);
                    continue;
                }
                // The loop runs over two data blocks. After the first is exhausted it switches to
                // the second, with a starting length of '\n' (10).
                if (secondPart) {
                    break;
                }
                data = "";
                end = data.length();
                step = '\n';
                start = -1;
                secondPart = true;
            }
            STRING_TABLE = table;
            stringCache = new String[29];

            // Each long is built from 8 consecutive bytes in big-endian order and then XORed with
            // key.
            long[] longs = new long[31];
            count = 0;
            data = "";
            end = data.length();
            start = 0;
            secondPart = false;
            while (true) {
                byte[] bytes = data.substring(start, start += 8).getBytes("");
                longs[count++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
                if (start < end) {
                    continue;
                }
                if (secondPart) {
                    break;
                }
                data = "";
                end = data.length();
                start = 0;
                secondPart = true;
            }
            LONG_TABLE = longs;
            intCache = new Integer[31];

            // Each constant is a table entry chosen by the slot number and the low bits of the
            // derived key, then unmasked with the full key.
            SWATCH_SIZE = decodeInt(22775, key ^ 0x3ec6afdc21053c46L);
            CAPE_LAYERS = decodeInt(24650, key ^ 0x32a95b5ea59884f8L);
            COLUMN_COUNT = decodeInt(28078, key ^ 0x38de7ba68a67891dL);
            ROW_COUNT = decodeInt(28160, key ^ 0x4006cc8854d18aa9L);
            FRAME_COUNT = decodeInt(31470, key ^ 0x2edd3a0b7899e40L);
            TEXTURE_WIDTH = decodeInt(20233, key ^ 0x36779c3407072bb0L);
            ATLAS_SIZE = decodeInt(30818, key ^ 0x5a51ee01c5259cd5L);
            TILE_SIZE = decodeInt(10326, key ^ 0x946177d2fe0cceaL);
            TEXTURE_HEIGHT = decodeInt(23560, key ^ 0x2f580044c4dab8a9L);
            BINDING_BASE = decodeInt(29430, key ^ 0x83c73f1d1a31654L);

            // Same 8-byte big-endian assembly as above, for the three entries that decodeLong
            // reads. This loop covers a single data block.
            long[] wide = new long[3];
            count = 0;
            data = "";
            end = data.length();
            start = 0;
            do {
                byte[] bytes = data.substring(start, start += 8).getBytes("");
                wide[count++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
            } while (start < end);
            longTable = wide;
            longCache = new Long[3];

            RESOURCE_KEY = decodeLong(925, key ^ 0x10c7be8772e0545aL);
            // Both texture identifiers are built before DEFAULT_CAPE, because DEFAULT_CAPE embeds
            // CAPE_TEXTURE_ID.
            CAPE_TEXTURE_ID = VisualManager.id(decodeString(1224849150 + (char) -13606, 1224980220 - (char) -9751, (int) key));
            CAPE_SWATCH_ID = VisualManager.id(decodeString(1224849150 + (char) -13627, 1224849150 + (char) -8647, (int) key));
            DEFAULT_CAPE = new class_12079.class_10726(VisualManager.id(decodeString(1224849150 + (char) -13605, -1224849150 + -(char) -5847, (int) key)), CAPE_TEXTURE_ID);
            NO_CAPE = new class_12079.class_10726(class_2960.method_60656(decodeString(1224849150 + (char) -13628, 1224980220 - (char) -11, (int) key)));
            // Taken from NO_CAPE through comp_3627, so the fallback image is read from the id held
            // by the NO_CAPE instance.
            NO_CAPE_TEXTURE = NO_CAPE.comp_3627();
            // The uniform and the two sampler names declared here must match the names used by
            // setUniform and bindTextures in the passes.
            CAPE_PIPELINE = RenderPipeline.builder()
                .withLocation(VisualManager.id(decodeString(1224849150 + (char) -13614, -1224980220 - -(char) -10774, (int) key)))
                .withVertexShader(VisualManager.id(decodeString(1224849150 + (char) -13623, -1224849150 + -(char) -5860, (int) key)))
                .withFragmentShader(VisualManager.id(decodeString(1224849150 + (char) -13626, 1224849150 + (char) -4936, (int) key)))
                .withUniform(decodeString(1224849150 + (char) -13620, -1224849150 + -(char) -13968, (int) key), class_10789.field_60031)
                .withSampler(decodeString(1224849150 + (char) -13608, 1224849150 + (char) -3934, (int) key))
                .withSampler(decodeString(1224849150 + (char) -13610, 1224849150 + (char) -4464, (int) key))
                .withoutBlend()
                .withDepthWrite(false)
                .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                .withCull(false)
                .withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379)
                .build();
        } catch (UnsupportedEncodingException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private CapeDesignRenderer() {
    }

    /**
     * Returns the outfit untouched while the module is disabled.
     */
    public static class_8685 dress(class_8685 outfit) {
        return capeModule.enabled() ? wear(outfit) : outfit;
    }

    /**
     * 返回一份披风槽设为 {@link #DEFAULT_CAPE} 的皮肤；资源未就绪时原样返回。
     */
    public static class_8685 wear(class_8685 outfit) {
        // If resources cannot be built, or failed to build earlier, the outfit is returned as
        // given and activity is not recorded.
        if (!ensureReady(0x4ebed0b53553L ^ 0x5298a16a8a45L)) {
            return outfit;
        }
        // Each dressed outfit counts as activity and keeps frame() refreshing for FADE_SECONDS.
        lastActivityNanos = System.nanoTime();
        class_12079.class_12081 cape;
        // With the elytra option on, the third slot is left null. Otherwise comp_1628 wins, then
        // comp_1627 unless it is already DEFAULT_CAPE, then NO_CAPE. The DEFAULT_CAPE check keeps
        // a second wear() on an already dressed outfit from copying the marker into the third
        // slot.
        if (capeModule.elytra.enabled()) {
            cape = null;
        } else {
            cape = outfit.comp_1628() != null
                ? outfit.comp_1628()
                : outfit.comp_1627() != null && outfit.comp_1627() != DEFAULT_CAPE
                ? outfit.comp_1627()
                : NO_CAPE;
        }
        // Builds a new instance rather than changing the argument; the first, fourth and fifth
        // components are passed through unchanged.
        return new class_8685(
            outfit.comp_1626(),
            DEFAULT_CAPE,
            cape,
            outfit.comp_1629(),
            outfit.comp_1630()
        );
    }

    /**
     * {@code true} 表示该皮肤使用本渲染器的披风。
     */
    public static boolean wears(@Nullable class_8685 outfit) {
        // Reference comparison with the DEFAULT_CAPE instance; a null outfit gives false.
        return outfit != null && outfit.comp_1627() == DEFAULT_CAPE;
    }

    /**
     * 物品带 {@code field_54197} 组件且启用鞘翅选项时记录时间。
     */
    public static void chest(class_1799 stack) {
        // An empty stack, a stack without the component, or a disabled elytra option leaves
        // lastChestNanos unchanged.
        if (!stack.method_7960()
            && stack.method_57826(class_9334.field_54197)
            && capeModule.elytra.enabled()) {
            lastChestNanos = System.nanoTime();
        }
    }

    /**
     * 逐帧推进轨道角度，并在活动或预览期间按约 60Hz 刷新每层 UBO。
     */
    public static void frame() {
        long seed = 0x310bf48fbc06L ^ 0x4c200b6bb01cL;
        frameCounter++;
        long now = System.nanoTime();
        // The first call gives dt 0, and long gaps are capped at 0.1 s. For example, a 16.6 ms
        // frame gives 0.0166, while a 2 s stall advances the angle as if 0.1 s had passed.
        float dt = lastFrameNanos == 0L ? 0f : Math.min((now - lastFrameNanos) / 1e9f, 0.1f);
        // Updated before the early return, so after the module is re-enabled dt measures the time
        // since the previous call rather than since it was disabled.
        lastFrameNanos = now;

        CapeModule module = capeModule;
        boolean preview = now < previewUntilNanos;
        // An active preview keeps the animation running even when the module is disabled; a failed
        // load stops it entirely.
        if (loadFailed || (!module.enabled() && !preview)) {
            return;
        }

        // For example, speed 2 with dt 0.0166 advances the angle by about 0.033 per call.
        orbitAngle = (orbitAngle + (double) (dt * module.speed.floatValue())) % ORBIT_WRAP;

        float inputIdle = (now - lastActivityNanos) / 1e9f;
        // Idle time is measured from the last wear or preview call. After FADE_SECONDS without
        // one, layers stop refreshing and keep their last image.
        boolean animating = inputIdle < FADE_SECONDS || preview;

        if (animating) {
            // Refreshes are spaced at least 15,666,666 ns (about 15.7 ms) apart, which caps them
            // at roughly 64 per second. updateUniforms also allows at most one per frame.
            if (primaryTexture != null && now - lastRefreshNanos >= 15666666L) {
                updateUniforms(seed);
            }
        }
    }

    /**
     * 设置预览设计，约 250ms 内有效，并在需要时立即刷新。
     */
    public static void preview(@Nullable CapeDesign design) {
        // The keys passed to ensureReady and updateUniforms are derived from this seed by XOR.
        long seed = 74674835944227L;
        long uniformKey = seed ^ 0x3ec168f5ff39L;
        long readyKey = seed ^ 0x5fcce6ce4c35L;
        previewDesign = design;
        // Each call renews a 250 ms window, so calling this every frame keeps the preview alive.
        // Within 250 ms after the calls stop, showing() reverts to the selected design.
        previewUntilNanos = System.nanoTime() + 250_000_000L;
        lastActivityNanos = System.nanoTime();
        // Redraws at once only when resources are ready and either no refresh happened this frame
        // or the drawn design differs. Resetting lastDesignFrame bypasses updateUniforms'
        // once-per-frame guard; for example, NEBULA drawn in frame 10 followed by preview(EMBER)
        // in frame 10 still redraws.
        if (ensureReady(readyKey) && (lastDesignFrame != frameCounter || showing() != renderedDesign)) {
            lastDesignFrame = -1;
            updateUniforms(uniformKey);
        }
    }

    /**
     * 返回实际显示的设计：优先使用预览，否则使用已选设计。
     */
    public static CapeDesign showing() {
        // Both conditions are needed because previewDesign stays set after its window expires.
        return previewDesign != null && System.nanoTime() < previewUntilNanos ? previewDesign : capeModule.selected();
    }

    /**
     * 返回 {@link CapeDesign#values()} 每个条目一格的缩略图纹理。
     */
    public static @Nullable GpuTextureView swatches() {
        long seed = 114667820948617L;
        long errorKey = seed ^ 0x1c97699114c5L;
        long swatchKey = seed ^ 0x105943307a47L;
        // Swatches share the ready state with the capes, so a failed load makes this return null.
        if (!ensureReady(seed ^ 0x746c5f63a39fL)) {
            return null;
        }
        // The frame marker is set before rendering, so a render that throws is not retried within
        // the same frame.
        if (lastSwatchFrame != frameCounter) {
            lastSwatchFrame = frameCounter;
            try {
                // The key is split into its high 48 bits and low 16 bits, and renderSwatches
                // reassembles it as seed << 16 | low. This round trip yields the original
                // swatchKey.
                renderSwatches(swatchKey >>> 16, (char) (swatchKey << 48 >>> 48));
            } catch (RuntimeException ex) {
                // The key is passed as 16, 32 and 16 bit pieces, which logError rejoins into the
                // original errorKey.
                logError(ex, (short) (errorKey >>> 48), (int) (errorKey << 16 >>> 32), (int) (errorKey << 48 >>> 48));
                return null;
            }
        }
        return swatchView;
    }

    /**
     * 缩略图使用的线性采样器。
     */
    public static class_12137 swatchSampler() {
        return RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
    }

    public static class_12137 sampler() {
        // Until ensureReady has built the anisotropic sampler, a linear sampler from the shared
        // cache is returned instead.
        return sampler != null ? sampler : RenderSystem.getSamplerCache().method_76520(FilterMode.LINEAR, true);
    }

    /**
     * 移除两张运行时材质和缩略图纹理，下次 {@link #ensureReady} 调用会重建。
     */
    public static void release() {
        // Unregisters both texture ids only if at least one CapeTexture exists. Nulling them makes
        // the next ensureReady rebuild and re-register both. capeImage, sampler and uniformBuffer
        // are kept for reuse.
        class_310 client = class_310.method_1551();
        if (primaryTexture != null || secondaryTexture != null) {
            client.method_1531().method_4615(CAPE_TEXTURE_ID);
            client.method_1531().method_4615(CAPE_SWATCH_ID);
            primaryTexture = null;
            secondaryTexture = null;
        }
        // Each view is closed before the texture it was created from.
        if (swatchView != null) {
            swatchView.close();
            swatchAtlas.close();
            swatchView = null;
            swatchAtlas = null;
        }
        if (fallbackView != null) {
            fallbackView.close();
            fallbackTexture.close();
            fallbackView = null;
            fallbackTexture = null;
        }
        // Forces the next updateUniforms to draw, even if it runs in the frame that was already
        // refreshed.
        lastDesignFrame = -1;
    }

    /**
     * Order matters: the pipeline check comes first, then the shared objects (sampler, source
     * image, fallback, uniform buffer), each built only while null so a release() and rebuild
     * cycle reuses them. After those come the two render targets, their registration and a first
     * draw. Any exception is logged and sets loadFailed.
     */
    private static boolean ensureReady(long seed) {
        long errorKey = seed ^ 0x68fb36f2b75aL;
        long strideKey = seed ^ 0x7ac656540b9bL;
        long uniformKey = seed ^ 0x610d8e3bb30cL;
        long fallbackKey = seed ^ 0x2b42f844e877L;
        long labelKey = seed ^ 0x7e907d580a72L;
        long imageKey = seed ^ 0x5c8b8d993969L;
        if (loadFailed) {
            return false;
        }
        if (primaryTexture != null) {
            return true;
        }
        try {
            GpuDevice device = RenderSystem.getDevice();
            // An invalid pipeline is treated as a permanent failure without throwing.
            if (!device.precompilePipeline(CAPE_PIPELINE).isValid()) {
                loadFailed = true;
                VisualManager.LOGGER.error(decodeString(-1910476320 - 1547, 1910476320 + 13818, (int) seed));
                return false;
            }
            if (sampler == null) {
                // Requested anisotropy is clamped to the range [1, device maximum]. For example, a
                // request of 16 on a device whose maximum is 8 gives 8, and a device reporting 0
                // still gets 1.
                int anisotropy = Math.max(1, Math.min(decodeInt(32610, 0x5afed254583df1c5L ^ seed), device.getMaxSupportedAnisotropy()));
                sampler = device.createSampler(
                    AddressMode.CLAMP_TO_EDGE,
                    AddressMode.CLAMP_TO_EDGE,
                    FilterMode.LINEAR,
                    FilterMode.LINEAR,
                    anisotropy,
                    OptionalDouble.empty()
                );
            }

            if (capeImage == null) {
                // try-with-resources closes the stream and the CPU image once the upload has been
                // issued.
                try (InputStream stream = resource(decodeString(-1910476320 - 1556, -1910476320 - 28982, (int) seed));
                     class_1011 image = class_1011.method_4309(stream)) {
                    capeImage = device.createTexture(
                        () -> decodeString(62520390 - (char) -22124, -62520390 - -(char) -24080, (int) imageKey),
                        5,
                        TextureFormat.RGBA8,
                        image.method_4307(),
                        image.method_4323(),
                        1,
                        1
                    );
                    device.createCommandEncoder().writeToTexture(capeImage, image);
                    capeView = device.createTextureView(capeImage);
                }
            }

            if (fallbackTexture == null) {
                createFallbackTexture(fallbackKey >>> 16, (char) (fallbackKey << 48 >>> 48), device);
            }

            if (uniformBuffer == null) {
                // The block size is rounded up by computeStride. For example, a 48-byte block with
                // 256-byte alignment gives 256-byte slices.
                uniformSliceSize = Math.max(decodeInt(9702, 0x630643eb6e552b4dL ^ seed),
                    computeStride(strideKey, decodeInt(9702, 0x630643eb6e552b4dL ^ seed), device.getUniformOffsetAlignment()));
                uniformBuffer = device.createBuffer(
                    VisualManager.label(() -> decodeString(-210236280 - -21786, 210236280 - 28990, (int) labelKey)),
                    decodeInt(29343, 0x5f1b702c38df7c25L ^ seed),
                    uniformSliceSize * decodeInt(27669, 0xea9df303081e2aeL ^ seed)
                );
                // Staging memory spans the same slot range as the GPU buffer, so any slice can be
                // written at slot * uniformSliceSize.
                uniformBytes = MemoryUtil.memAlloc(uniformSliceSize * decodeInt(24760, 0x1523a1e500436e00L ^ seed));
            }

            class_310 client = class_310.method_1551();
            // The primary target is full size with 5 layers, and the secondary is half size (scale
            // 2) with 4 layers. updateUniforms maps slots 0 to 4 to the primary and 5 onward to
            // the secondary.
            primaryTexture = new CapeTexture(decodeString(-1910476320 - 1544, 1910476320 + 8943, (int) seed), 1, 5, sampler);
            secondaryTexture = new CapeTexture(decodeString(-1910476320 - 1562, 1910476320 + 634, (int) seed), 2, 4, sampler);
            client.method_1531().method_4616(CAPE_TEXTURE_ID, primaryTexture);
            client.method_1531().method_4616(CAPE_SWATCH_ID, secondaryTexture);
            // Attempts an initial draw so the newly registered textures receive content right
            // away.
            updateUniforms(uniformKey);
            return true;
        } catch (Exception ex) {
            logError(ex, (short) (errorKey >>> 48), (int) (errorKey << 16 >>> 32), (int) (errorKey << 48 >>> 48));
            loadFailed = true;
            return false;
        }
    }

    private static void createFallbackTexture(long seed, char seedLow, GpuDevice device) {
        // Rejoins the 48-bit high part and 16-bit low part into the key the caller split.
        long key = seed << 16 | (long) seedLow << 48 >>> 48;
        long labelKey = key ^ 0x321508584f98L;
        class_1011 fallbackImage = null;
        try {
            // A missing resource and a read error both leave fallbackImage null; a read error is
            // also logged as a warning.
            Optional<class_3298> fallbackResource = class_310.method_1551().method_1478().method_14486(NO_CAPE_TEXTURE);
            if (fallbackResource.isPresent()) {
                try (InputStream stream = fallbackResource.get().method_14482()) {
                    fallbackImage = class_1011.method_4309(stream);
                }
            }
        } catch (Exception fallbackReadEx) {
            VisualManager.LOGGER.warn(decodeString(1986234780 + (char) -1507, 1986365850 - (char) -5272, (int) key), fallbackReadEx);
        }

        // 模板缺失或比例不符时改用填充了一块白色区域的空白图
        if (fallbackImage == null
            || fallbackImage.method_4307() * decodeInt(27916, 0x70dbbe90ec3b0bc6L ^ key)
                != fallbackImage.method_4323() * decodeInt(631, 0x6b222118bac364b9L ^ key)) {
            // An image with the wrong ratio is closed before it is replaced, so its native memory
            // is released.
            if (fallbackImage != null) {
                fallbackImage.close();
            }
            fallbackImage = new class_1011(decodeInt(24836, 0x22d4cc02f4ad07c3L ^ key), decodeInt(3954, 0x2bf9cafe2e97e9b0L ^ key), true);
            fallbackImage.method_4326(
                decodeInt(13204, 0x7ce7d003c76d54aL ^ key),
                0,
                decodeInt(24220, 0x61d534dbb104b84dL ^ key),
                decodeInt(30265, 0x535aa157d4f90f8L ^ key),
                -1
            );
        } else if (fallbackImage.method_4307() != decodeInt(24836, 0x22d4cc02f4ad07c3L ^ key)) {
            // 按块中心点采样缩小
            class_1011 resized = new class_1011(decodeInt(24836, 0x22d4cc02f4ad07c3L ^ key), decodeInt(3954, 0x2bf9cafe2e97e9b0L ^ key), true);
            // Integer ratio of source width to target width. Each output pixel copies the source
            // pixel at the centre of its scale by scale block; with scale 4, output x reads source
            // x*4+2.
            int scale = fallbackImage.method_4307() / decodeInt(24836, 0x22d4cc02f4ad07c3L ^ key);
            int y = 0;
            while (y < decodeInt(3954, 0x2bf9cafe2e97e9b0L ^ key)) {
                for (int x = 0; x < decodeInt(24836, 0x22d4cc02f4ad07c3L ^ key); x++) {
                    resized.method_61941(
                        x,
                        y,
                        fallbackImage.method_61940(
                            x * scale + scale / 2,
                            y * scale + scale / 2
                        )
                    );
                }

                y++;
            }

            // The full-size source is closed once its samples have been copied.
            fallbackImage.close();
            fallbackImage = resized;
        }

        // Whichever branch produced the image, try-with-resources closes it after the upload.
        try (class_1011 image = fallbackImage) {
            fallbackTexture = device.createTexture(
                () -> decodeString(2117960130 - (char) -19051, 2117960130 - (char) -24160, (int) labelKey),
                5,
                TextureFormat.RGBA8,
                decodeInt(24836, 0x22d4cc02f4ad07c3L ^ key),
                decodeInt(3954, 0x2bf9cafe2e97e9b0L ^ key),
                1,
                1
            );
            device.createCommandEncoder().writeToTexture(fallbackTexture, image);
            fallbackView = device.createTextureView(fallbackTexture);
        }
    }

    private static void updateUniforms(long seed) {
        // Keys for the query, pass label, error log and binding calls are derived from the seed by
        // XOR.
        long queryKey = seed ^ 0x26faa437abb2L;
        long passKey = seed ^ 0x1f815384a972L;
        long errorKey = seed ^ 0x9f6b8c90456L;
        long bindKey = seed ^ 0x56a7c49fc1b2L;

        // Quiet no-op until ensureReady has built both targets.
        if (primaryTexture == null || secondaryTexture == null) {
            return;
        }
        if (lastDesignFrame == frameCounter) {
            return;
        }
        // The marker is set before the try, so a refresh that throws still counts for this frame
        // and is not retried until the next one.
        lastDesignFrame = frameCounter;
        lastRefreshNanos = System.nanoTime();
        drawCounter++;

        try {
            CapeModule module = capeModule;
            CapeDesign design = showing();
            renderedDesign = design;
            // A non-negative fixedOrbit replaces the animated angle.
            float angle = (float) (fixedOrbit >= 0.0 ? fixedOrbit : orbitAngle);
            boolean chestRecent = module.elytra.enabled()
                && (System.nanoTime() - lastChestNanos) / 1e9f < FADE_SECONDS;
            float intensity = module.intensity.floatValue();

            // clear() resets position and limit; each block is then placed by an explicit
            // position() call.
            Std140Builder builder = Std140Builder.intoBuffer(uniformBytes.clear());
            int i = 0;
            while (i < decodeInt(13259, 0x6f80bb83ed430e76L ^ seed)) {
                int slot = i;
                // Slots 0 to 4 go to primaryTexture layers 0 to 4, and later slots to
                // secondaryTexture from layer 0. For example, slot 6 is secondary layer 1.
                boolean secondary = slot >= 5;
                CapeTexture target = secondary ? secondaryTexture : primaryTexture;
                int layer = secondary ? slot - 5 : slot;
                // Each block starts at its slot's aligned offset. Bytes between the end of the
                // three vec4s and the next slice are not written.
                uniformBytes.position(slot * uniformSliceSize);
                // The first vec4 holds angle, design ordinal, the secondary flag and texel(layer).
                // For example, secondary layer 1 gives (2 << 1) / 16 = 0.25. The second vec4 has z
                // = 0 while a chest event is recent, else 1, and the third carries intensity.
                builder.putVec4(angle, design.ordinal(), secondary ? 1.0f : 0.0f, target.texel(layer))
                    .putVec4(0.0f, 0.0f, chestRecent ? 0.0f : 1.0f, 0.0f)
                    .putVec4(intensity, 0.0f, 0.0f, 0.0f);
                i++;
            }

            // Limits the upload to the bytes covering every slot.
            uniformBytes.position(0).limit(decodeInt(13259, 0x6f80bb83ed430e76L ^ seed) * uniformSliceSize);

            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            encoder.writeToBuffer(uniformBuffer.slice(0L, decodeInt(13259, 0x6f80bb83ed430e76L ^ seed) * uniformSliceSize), uniformBytes);
            // Restores the full limit so later writers see the whole staging range.
            uniformBytes.limit(uniformBytes.capacity());

            // beginQuery returns null while an earlier result is still pending; this refresh then
            // goes untimed.
            GpuQuery query = queryEnabled
                ? beginQuery((char) (queryKey >>> 48), (short) (queryKey << 16 >>> 48), (int) (queryKey << 32 >>> 32), encoder)
                : null;
            try {
                i = 0;
                while (i < decodeInt(13259, 0x6f80bb83ed430e76L ^ seed)) {
                    int slot = i;
                    boolean secondary = slot >= 5;
                    CapeTexture target = secondary ? secondaryTexture : primaryTexture;
                    int layer = secondary ? slot - 5 : slot;

                    // One render pass per layer, targeting that layer's single-layer view with
                    // clear colour value 0.
                    try (RenderPass pass = encoder.createRenderPass(
                        () -> decodeString(1402973280 - 15026, -1402973280 - -16022, (int) passKey),
                        target.layerViews[layer],
                        OptionalInt.of(0))) {
                        pass.setPipeline(CAPE_PIPELINE);
                        pass.setUniform(
                            decodeString(1834980 - 9993, -1834980 - -9831, (int) seed),
                            uniformBuffer.slice(slot * uniformSliceSize, decodeLong(21558, 0x779a507244ed5ae2L ^ seed))
                        );
                        bindTextures(bindKey, pass);
                        pass.draw(0, decodeInt(435, 0x3bc98f30ff4a3c17L ^ seed));
                        // One metric per layer draw.
                        metric(decodeString(1834980 - 10009, 1834980 - 23983, (int) seed));
                    }

                    i++;
                }
            } finally {
                if (query != null) {
                    encoder.timerQueryEnd(query);
                    activeQuery = query;
                }
            }
            // Success clears the dedupe text, so a later recurrence of an earlier error is logged
            // again.
            lastError = null;
        } catch (RuntimeException ex) {
            // Errors are logged once per distinct message. The frame marker has already advanced,
            // so the next frame retries.
            logError(ex, (short) (errorKey >>> 48), (int) (errorKey << 16 >>> 32), (int) (errorKey << 48 >>> 48));
        }
    }

    private static void renderSwatches(long seed, char seedLow) {
        // Rejoins the split key exactly as createFallbackTexture does.
        long key = seed << 16 | (long) seedLow << 48 >>> 48;
        long passKey = key ^ 0x2bc6e522de40L;
        long bindKey = key ^ 0x539f56f7ab66L;
        long labelKey = key ^ 0x1fbb66fadce3L;
        GpuDevice device = RenderSystem.getDevice();
        // The atlas gets one cell per design and a single draw covers all of them, so any
        // CapeDesign value is rendered.
        int shottedCount = CapeDesign.values().length;
        // The atlas is built once. It and its view stay until release() or uninstall closes them.
        if (swatchAtlas == null) {
            swatchAtlas = device.createTexture(
                () -> decodeString(-192279690 + -(char) -25467, -192279690 + -(char) -27806, (int) labelKey),
                decodeInt(28661, 0x5d4f0804255cb88eL ^ key),
                TextureFormat.RGBA8,
                decodeInt(24859, 0x20cc8684eda3b661L ^ key) * shottedCount,
                decodeInt(7469, 0xd11b50245244a4bL ^ key),
                1,
                1
            );
            swatchView = device.createTextureView(swatchAtlas);
        }
        float angle = (float) (fixedOrbit >= 0.0 ? fixedOrbit : orbitAngle);
        int slice = decodeInt(15503, 0x3a08f3ba2794ebf2L ^ key);
        // clear() rewinds the shared staging memory that updateUniforms also uses.
        Std140Builder builder = Std140Builder.intoBuffer(uniformBytes.clear());
        uniformBytes.position(slice * uniformSliceSize);
        // The second vec4 passes the design count twice, with z = 1, where layer blocks carry
        // orbit and chest data. x is the angle and the intensity sits in the third vec4, as in
        // layer blocks.
        builder.putVec4(angle, 0.0f, 0.0f, 0.078125f)
            .putVec4(shottedCount, shottedCount, 1.0f, 0.0f)
            .putVec4(capeModule.intensity.floatValue(), 0.0f, 0.0f, 0.0f);
        // The limit covers this one slot's block, so only that slice is uploaded.
        uniformBytes.position(slice * uniformSliceSize)
            .limit(slice * uniformSliceSize + decodeInt(31891, 0x2eedc39487c12bfcL ^ key));
        CommandEncoder encoder = device.createCommandEncoder();
        encoder.writeToBuffer(uniformBuffer.slice(slice * uniformSliceSize, decodeLong(25651, 0x41df0e1499190032L ^ key)), uniformBytes);
        // Leaves the staging buffer with full position and limit for the next writer.
        uniformBytes.clear();

        try (RenderPass pass = encoder.createRenderPass(
            () -> decodeString(2001832110 - 7251, 2001832110 - 15728, (int) passKey),
            swatchView,
            OptionalInt.of(0))) {
            pass.setPipeline(CAPE_PIPELINE);
            pass.setUniform(
                decodeString(-1837863540 + -(char) -17548, 1837863540 + (char) -6904, (int) key),
                uniformBuffer.slice(slice * uniformSliceSize, decodeLong(21558, 0x779a554ad6853036L ^ key))
            );
            bindTextures(bindKey, pass);
            // Vertex count is the number of designs times the per-design count, matching one cell
            // per design.
            pass.draw(0, shottedCount * decodeInt(30887, 0x70d04230d2d2afdfL ^ key));
            metric(decodeString(-1837863540 + -(char) -17547, 1837863540 + (char) -21908, (int) key));
        }
    }

    private static void bindTextures(long seed, RenderPass pass) {
        // The source image is sampled with linear filtering and the fallback with nearest
        // filtering. Both are taken from the shared sampler cache, not from the anisotropic
        // sampler field.
        pass.bindTexture(decodeString(-997966980 - 8724, -997966980 - -14393, (int) seed), capeView, RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR));
        pass.bindTexture(decodeString(-997966980 - 8701, 997966980 + 6942, (int) seed), fallbackView, RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
    }

    /**
     * 把 size 向上取整到 alignment 的倍数。
     */
    private static int computeStride(long seed, int size, int alignment) {
        // Alignment 0 or 1 leaves the size unchanged. Otherwise it rounds up: 48 with 256 gives
        // 256, and 300 with 256 gives 512.
        if (alignment <= 1) {
            return size;
        }
        return (size + alignment - 1) / alignment * alignment;
    }

    private static void logError(Exception ex, short seedHigh, int seedMid, int seedLow) {
        // Rejoins the 16, 32 and 16 bit pieces into the 64-bit key the caller split.
        long key = (long) seedHigh << 48 | (long) seedMid << 32 >>> 16 | (long) seedLow << 48 >>> 48;
        String message = ex.toString();
        // 同一错误只记录一次
        if (message.equals(lastError)) {
            return;
        }
        lastError = message;
        VisualManager.LOGGER.error(decodeString(-1194178770 - -(char) -27292, -1194178770 - -25371, (int) key), ex);
    }

    private static @Nullable GpuQuery beginQuery(char seedHigh, short seedMid, int seedLow, CommandEncoder encoder) {
        long key = (long) seedHigh << 48 | (long) seedMid << 48 >>> 16 | (long) seedLow << 32 >>> 32;
        // A pending query that has no value yet leaves activeQuery in place and skips timing for
        // this refresh.
        if (activeQuery != null) {
            OptionalLong value = activeQuery.getValue();
            if (value.isEmpty()) {
                return null;
            }
            activeQuery.close();
            activeQuery = null;
            // GPU time arrives in nanoseconds and is added in milliseconds. For example, a value
            // of 2,500,000 adds 2.5 ms.
            queryTotalMs += value.getAsLong() / 1e6;
            queryCount++;
            // When the decoded sample count is reached, logs the mean and the design being shown
            // and restarts the sum. For example, 2, 3 and 4 ms average to 3 ms.
            if (queryCount == decodeInt(12831, 0x570b409c8a602413L ^ key)) {
                VisualManager.LOGGER.info(
                    decodeString(-1540596780 - -6030, 1540596780 + 16505, (int) key),
                    String.format(Locale.ROOT, decodeString(-1540596780 - -6038, -1540596780 - 22562, (int) key), Double.valueOf(queryTotalMs / queryCount)),
                    showing().label
                );
                queryTotalMs = 0.0;
                queryCount = 0;
            }
        }

        return encoder.timerQueryBegin();
    }

    public static float devOrbit() {
        return devOrbitSpeed;
    }

    /**
     * Requires install() first, because it reads moduleContext.
     */
    static InputStream resource(String name) throws IOException {
        return moduleContext.resource(name);
    }

    /**
     * Must run before any other public method, since they read capeModule and moduleContext.
     */
    public static void install(CapeModule module, ModuleContext ctx) {
        capeModule = module;
        moduleContext = ctx;
    }

    public static void metric(String name) {
        long seed = 2248911103153L;
        if (moduleContext != null) {
            // Without an installed context this is a no-op. The pre-increment makes the first
            // value reported for each counter 1.
            moduleContext.metric(name, name.equals(decodeString(1651744140 + 21204, 1651744140 - 4846, (int) seed)) ? (double) ++capeMetricCount : ++devMetricCount);
        }
    }

    public static void uninstall() {
        long seed = 62474840807812L;
        // Each object is closed in its own try, and the finally blocks null every field even when
        // its close throws, so one failure does not stop the rest. Failures are counted and
        // reported as a single exception at the end.
        int failures = 0;
        try {
            if (CAPE_PIPELINE != null) {
                PipelineCleanup.release(CAPE_PIPELINE);
            }
        } catch (Exception ignored) {
            failures++;
        }

        if (swatchView != null) {
            try {
                swatchView.close();
            } catch (Exception ignored) {
                failures++;
            } finally {
                swatchView = null;
            }
        }

        if (capeView != null) {
            try {
                capeView.close();
            } catch (Exception ignored) {
                failures++;
            } finally {
                capeView = null;
            }
        }

        if (fallbackView != null) {
            try {
                fallbackView.close();
            } catch (Exception ignored) {
                failures++;
            } finally {
                fallbackView = null;
            }
        }

        if (activeQuery != null) {
            try {
                activeQuery.close();
            } catch (Exception ignored) {
                failures++;
            } finally {
                activeQuery = null;
            }
        }

        if (uniformBuffer != null) {
            try {
                uniformBuffer.close();
            } catch (Exception ignored) {
                failures++;
            } finally {
                uniformBuffer = null;
            }
        }

        if (swatchAtlas != null) {
            try {
                swatchAtlas.close();
            } catch (Exception ignored) {
                failures++;
            } finally {
                swatchAtlas = null;
            }
        }

        if (capeImage != null) {
            try {
                capeImage.close();
            } catch (Exception ignored) {
                failures++;
            } finally {
                capeImage = null;
            }
        }

        if (fallbackTexture != null) {
            try {
                fallbackTexture.close();
            } catch (Exception ignored) {
                failures++;
            } finally {
                fallbackTexture = null;
            }
        }

        if (uniformBytes != null) {
            try {
                MemoryUtil.memFree(uniformBytes);
            } catch (Exception ignored) {
                failures++;
            } finally {
                uniformBytes = null;
            }
        }

        // release() unregisters both targets while class_310 is still reachable; the sampler is
        // closed after that.
        release();
        if (sampler != null) {
            sampler.close();
            sampler = null;
        }

        // Clears the preview and module wiring and resets the frame clock, so a later install
        // starts with dt 0.
        previewDesign = null;
        capeModule = null;
        moduleContext = null;
        lastFrameNanos = 0L;
        // Throws only after all cleanup has been attempted.
        if (failures != 0) {
            throw new IllegalStateException(decodeString(-246542670 - -16029, -246542670 - -8050, (int) seed));
        }
    }

    private static String decodeString(int slot, int salt, int key) {
        // The table index comes from the slot, the key and a constant, masked to 16 bits. Each
        // string is decoded on first use and then served from stringCache.
        int index = (slot ^ key ^ 0xffffd4da) & 0xffff;
        if (stringCache[index] == null) {
            char[] chars = STRING_TABLE[index].toCharArray();
            int shift;
            // The starting offset is chosen from the still-encoded first character through a fixed
            // 256-entry table; values of 255 and above use the default.
            switch (chars[0] & 0xff) {
                case 0: shift = 1; break;
                case 1: shift = 4; break;
                case 2: shift = 92; break;
                case 3: shift = 62; break;
                case 4: shift = 237; break;
                case 5: shift = 168; break;
                case 6: shift = 244; break;
                case 7: shift = 249; break;
                case 8: shift = 103; break;
                case 9: shift = 191; break;
                case 10: shift = 100; break;
                case 11: shift = 178; break;
                case 12: shift = 189; break;
                case 13: shift = 16; break;
                case 14: shift = 184; break;
                case 15: shift = 90; break;
                case 16: shift = 80; break;
                case 17: shift = 25; break;
                case 18: shift = 66; break;
                case 19: shift = 137; break;
                case 20: shift = 164; break;
                case 21: shift = 195; break;
                case 22: shift = 212; break;
                case 23: shift = 170; break;
                case 24: shift = 187; break;
                case 25: shift = 231; break;
                case 26: shift = 255; break;
                case 27: shift = 67; break;
                case 28: shift = 163; break;
                case 29: shift = 21; break;
                case 30: shift = 180; break;
                case 31: shift = 140; break;
                case 32: shift = 58; break;
                case 33: shift = 33; break;
                case 34: shift = 125; break;
                case 35: shift = 123; break;
                case 36: shift = 60; break;
                case 37: shift = 132; break;
                case 38: shift = 234; break;
                case 39: shift = 141; break;
                case 40: shift = 134; break;
                case 41: shift = 24; break;
                case 42: shift = 227; break;
                case 43: shift = 175; break;
                case 44: shift = 222; break;
                case 45: shift = 194; break;
                case 46: shift = 177; break;
                case 47: shift = 36; break;
                case 48: shift = 57; break;
                case 49: shift = 230; break;
                case 50: shift = 37; break;
                case 51: shift = 232; break;
                case 52: shift = 221; break;
                case 53: shift = 143; break;
                case 54: shift = 26; break;
                case 55: shift = 131; break;
                case 56: shift = 181; break;
                case 57: shift = 53; break;
                case 58: shift = 88; break;
                case 59: shift = 251; break;
                case 60: shift = 51; break;
                case 61: shift = 96; break;
                case 62: shift = 98; break;
                case 63: shift = 202; break;
                case 64: shift = 245; break;
                case 65: shift = 233; break;
                case 66: shift = 0; break;
                case 67: shift = 28; break;
                case 68: shift = 229; break;
                case 69: shift = 157; break;
                case 70: shift = 174; break;
                case 71: shift = 214; break;
                case 72: shift = 38; break;
                case 73: shift = 210; break;
                case 74: shift = 74; break;
                case 75: shift = 107; break;
                case 76: shift = 142; break;
                case 77: shift = 226; break;
                case 78: shift = 94; break;
                case 79: shift = 59; break;
                case 80: shift = 248; break;
                case 81: shift = 241; break;
                case 82: shift = 201; break;
                case 83: shift = 82; break;
                case 84: shift = 46; break;
                case 85: shift = 5; break;
                case 86: shift = 147; break;
                case 87: shift = 17; break;
                case 88: shift = 207; break;
                case 89: shift = 151; break;
                case 90: shift = 22; break;
                case 91: shift = 173; break;
                case 92: shift = 179; break;
                case 93: shift = 43; break;
                case 94: shift = 158; break;
                case 95: shift = 238; break;
                case 96: shift = 64; break;
                case 97: shift = 196; break;
                case 98: shift = 188; break;
                case 99: shift = 61; break;
                case 100: shift = 78; break;
                case 101: shift = 215; break;
                case 102: shift = 9; break;
                case 103: shift = 122; break;
                case 104: shift = 101; break;
                case 105: shift = 73; break;
                case 106: shift = 108; break;
                case 107: shift = 7; break;
                case 108: shift = 197; break;
                case 109: shift = 115; break;
                case 110: shift = 252; break;
                case 111: shift = 10; break;
                case 112: shift = 220; break;
                case 113: shift = 68; break;
                case 114: shift = 148; break;
                case 115: shift = 3; break;
                case 116: shift = 127; break;
                case 117: shift = 235; break;
                case 118: shift = 156; break;
                case 119: shift = 149; break;
                case 120: shift = 228; break;
                case 121: shift = 172; break;
                case 122: shift = 111; break;
                case 123: shift = 204; break;
                case 124: shift = 76; break;
                case 125: shift = 133; break;
                case 126: shift = 11; break;
                case 127: shift = 81; break;
                case 128: shift = 219; break;
                case 129: shift = 29; break;
                case 130: shift = 193; break;
                case 131: shift = 139; break;
                case 132: shift = 121; break;
                case 133: shift = 183; break;
                case 134: shift = 155; break;
                case 135: shift = 18; break;
                case 136: shift = 128; break;
                case 137: shift = 250; break;
                case 138: shift = 70; break;
                case 139: shift = 209; break;
                case 140: shift = 6; break;
                case 141: shift = 113; break;
                case 142: shift = 239; break;
                case 143: shift = 161; break;
                case 144: shift = 129; break;
                case 145: shift = 89; break;
                case 146: shift = 15; break;
                case 147: shift = 211; break;
                case 148: shift = 14; break;
                case 149: shift = 65; break;
                case 150: shift = 253; break;
                case 151: shift = 104; break;
                case 152: shift = 213; break;
                case 153: shift = 200; break;
                case 154: shift = 86; break;
                case 155: shift = 114; break;
                case 156: shift = 2; break;
                case 157: shift = 30; break;
                case 158: shift = 116; break;
                case 159: shift = 165; break;
                case 160: shift = 192; break;
                case 161: shift = 186; break;
                case 162: shift = 19; break;
                case 163: shift = 146; break;
                case 164: shift = 69; break;
                case 165: shift = 185; break;
                case 166: shift = 236; break;
                case 167: shift = 27; break;
                case 168: shift = 199; break;
                case 169: shift = 159; break;
                case 170: shift = 32; break;
                case 171: shift = 198; break;
                case 172: shift = 225; break;
                case 173: shift = 203; break;
                case 174: shift = 34; break;
                case 175: shift = 166; break;
                case 176: shift = 240; break;
                case 177: shift = 171; break;
                case 178: shift = 75; break;
                case 179: shift = 167; break;
                case 180: shift = 162; break;
                case 181: shift = 83; break;
                case 182: shift = 71; break;
                case 183: shift = 218; break;
                case 184: shift = 242; break;
                case 185: shift = 39; break;
                case 186: shift = 91; break;
                case 187: shift = 49; break;
                case 188: shift = 243; break;
                case 189: shift = 42; break;
                case 190: shift = 216; break;
                case 191: shift = 48; break;
                case 192: shift = 20; break;
                case 193: shift = 138; break;
                case 194: shift = 176; break;
                case 195: shift = 152; break;
                case 196: shift = 136; break;
                case 197: shift = 112; break;
                case 198: shift = 93; break;
                case 199: shift = 153; break;
                case 200: shift = 150; break;
                case 201: shift = 117; break;
                case 202: shift = 135; break;
                case 203: shift = 87; break;
                case 204: shift = 118; break;
                case 205: shift = 35; break;
                case 206: shift = 55; break;
                case 207: shift = 63; break;
                case 208: shift = 47; break;
                case 209: shift = 31; break;
                case 210: shift = 106; break;
                case 211: shift = 54; break;
                case 212: shift = 217; break;
                case 213: shift = 120; break;
                case 214: shift = 99; break;
                case 215: shift = 72; break;
                case 216: shift = 40; break;
                case 217: shift = 169; break;
                case 218: shift = 109; break;
                case 219: shift = 8; break;
                case 220: shift = 52; break;
                case 221: shift = 119; break;
                case 222: shift = 154; break;
                case 223: shift = 102; break;
                case 224: shift = 105; break;
                case 225: shift = 13; break;
                case 226: shift = 130; break;
                case 227: shift = 160; break;
                case 228: shift = 206; break;
                case 229: shift = 44; break;
                case 230: shift = 56; break;
                case 231: shift = 97; break;
                case 232: shift = 23; break;
                case 233: shift = 205; break;
                case 234: shift = 145; break;
                case 235: shift = 79; break;
                case 236: shift = 41; break;
                case 237: shift = 95; break;
                case 238: shift = 77; break;
                case 239: shift = 84; break;
                case 240: shift = 126; break;
                case 241: shift = 110; break;
                case 242: shift = 247; break;
                case 243: shift = 50; break;
                case 244: shift = 124; break;
                case 245: shift = 246; break;
                case 246: shift = 224; break;
                case 247: shift = 182; break;
                case 248: shift = 85; break;
                case 249: shift = 208; break;
                case 250: shift = 12; break;
                case 251: shift = 223; break;
                case 252: shift = 144; break;
                case 253: shift = 254; break;
                case 254: shift = 190; break;
                default: shift = 45; break;
            }

            // salt ^ key supplies two starting keys: its low byte for even positions and its
            // second byte for odd positions, each reduced by shift modulo 256. For example, a low
            // byte of 10 with shift 20 gives 246.
            int mix = salt ^ key;
            int even = (mix & 0xff) - shift;
            if (even < 0) {
                even += 256;
            }
            int odd = ((mix & 0xffff) >>> 8) - shift;
            if (odd < 0) {
                odd += 256;
            }

            // 偶数位与奇数位各用一个滚动密钥
            for (int i = 0; i < chars.length; i++) {
                // After each character is decoded, its key is rotated right by 3 within 8 bits and
                // XORed with that decoded character. For example, key 0x01 rotates to 0x20.
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ even);
                    even = ((even >>> 3 | even << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ odd);
                    odd = ((odd >>> 3 | odd << 5) ^ chars[i]) & 0xff;
                }
            }
            stringCache[index] = new String(chars).intern();
        }
        return stringCache[index];
    }

    private static int decodeInt(int slot, long key) {
        // The index comes from the slot, the low 15 bits of the key and 0x31a4. The value is the
        // low 32 bits of the table entry XORed with the full key, memoized on first use.
        int index = slot ^ (int) (key & 0x7fffL) ^ 0x31a4;
        if (intCache[index] == null) {
            intCache[index] = (int) (LONG_TABLE[index] ^ key);
        }
        return intCache[index];
    }

    private static long decodeLong(int slot, long key) {
        // Same scheme as decodeInt, with 0x2ce and a 15-bit mask, returning the full 64-bit XOR
        // result.
        int index = (slot ^ (int) key ^ 0x2ce) & 0x7fff;
        if (longCache[index] == null) {
            longCache[index] = longTable[index] ^ key;
        }
        return longCache[index];
    }

    /**
     * Layered render target handed to the texture manager. It holds a view over all layers for
     * sampling, and a single-layer view per layer that updateUniforms renders into.
     */
    private static final class CapeTexture extends class_1044 {
        final GpuTextureView[] layerViews;
        private final int scale;

        CapeTexture(String name, int scale, int layers, class_12137 sampler) {
            this.scale = scale;
            layerViews = new GpuTextureView[layers];
            GpuDevice device = RenderSystem.getDevice();
            // Size is 1024/scale by 512/scale with one array layer per requested layer. For
            // example, scale 2 gives 512 by 256.
            field_56974 = device.createTexture(() -> name, 13, TextureFormat.RGBA8, 1024 / scale, 512 / scale, 1, layers);
            field_60597 = device.createTextureView(field_56974);
            this.field_63613 = sampler;

            int index = 0;
            while (index < layers) {
                int layerIndex = index++;
                // Each view spans exactly one layer, so each render pass writes to one layer only.
                layerViews[layerIndex] = device.createTextureView(field_56974, layerIndex, 1);
            }
        }

        float texel(int index) {
            // Doubles with each layer and scales with the target. For example, scale 1 layer 0
            // gives 1/16, and scale 2 layer 3 gives 16/16 = 1.0.
            return (scale << index) / 16.0F;
        }

        @Override
        public void close() {
            // The per-layer views are closed before super.close() runs.
            GpuTextureView[] views = layerViews;
            int i = 0;
            while (i < views.length) {
                GpuTextureView view = views[i++];
                if (view != null) {
                    view.close();
                }
            }
            super.close();
        }
    }
}
