/*
 * Keeps a six-face, 32-pixel cube texture with six mip levels, filled with colours found by
 * casting rays from just above the camera through the world's blocks. Each update call traces a
 * slice of the pixels in a fixed shuffled order, so the whole cube is refined a little at a time.
 * At most every 120 ms it copies all pixels to the GPU along with box-filtered mips. The pixels
 * array, texture, sampler and staging buffer are shared state that initTexture creates lazily and
 * close releases. studio fills the same texture with a fixed gradient instead of tracing, and
 * RayTracer shades each hit from the block state's colour, face axis, light and distance.
 */
package dev.bellevo.features.mount;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import dev.bellevo.loader.fabric.visual.VisualManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.OptionalDouble;
import java.util.Random;

import net.minecraft.class_1011;
import net.minecraft.class_12137;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_3620;
import net.minecraft.class_638;

import org.lwjgl.system.MemoryUtil;

public final class TerrainMapRenderer {
    private static final int FACES = 6;
    private static final int MAP_SIZE = 32;
    private static final int MIP_LEVELS = 6;
    private static final int PIXELS_PER_FACE = MAP_SIZE * MAP_SIZE;
    private static final int FULL_SAMPLE_COUNT = FACES * PIXELS_PER_FACE;
    private static final String TEXTURE_LABEL = "";
    /**
     * Fisher-Yates permutation of all 6144 sample indices with a fixed seed, so every run visits
     * pixels in the same order and consecutive samples land scattered over all faces rather than
     * one face at a time.
     */
    private static final int[] sampleOrder = createShuffledOrder(PIXELS_PER_FACE, FACES);
    /**
     * One unit direction per sample index, laid out as face * 1024 + y * 32 + x to match the
     * pixels array.
     */
    private static final float[][] directions = createDirections(MAP_SIZE);

    private static final float MAX_DISTANCE = 42.0f;

    /**
     * Per-face ARGB colours indexed y * 32 + x; 0xFF808080 grey marks pixels not yet traced since
     * the last reset.
     */
    private final int[][] pixels = new int[FACES][PIXELS_PER_FACE];
    private final RayTracer tracer = new RayTracer();
    private GpuTexture texture;
    private GpuTextureView textureView;
    private class_12137 sampler;
    private ByteBuffer buffer;
    /**
     * Counts traces since the last reset and is only compared against FULL_SAMPLE_COUNT to tell
     * whether the first full pass is done, so it may grow past it.
     */
    private int sampleCount;
    private int sampleIndex;
    private long lastUploadTime;
    private boolean dirty;
    private net.minecraft.class_638 world;
    /**
     * NaN makes the next update treat the camera as moved, which selects the larger sample budget.
     */
    private double lastX = Double.NaN;
    private double lastZ;

    public GpuTextureView view() {
        return this.textureView;
    }

    public class_12137 sampler() {
        return this.sampler;
    }

    public void update(net.minecraft.class_638 world, net.minecraft.class_243 camera, float partialTick, boolean moving) {
        initTexture();
        // A different world object, including after studio or close set it to null, discards all
        // traced pixels and restarts the pass from index 0.
        if (world != this.world) {
            this.world = world;
            for (int[] face : pixels) {
                Arrays.fill(face, 0xFF808080);
            }
            sampleCount = 0;
            sampleIndex = 0;
        }
        // Movement is the Manhattan distance in the two coordinates saved as lastX and lastZ; a
        // shift of 0.3 and 0.2 gives 0.5 > 0.4 and counts. The saved coordinates only advance on
        // such a move, so slow drift accumulates until it crosses the threshold.
        boolean movedSignificantly = Double.isNaN(lastX) || Math.abs(camera.field_1352 - lastX) + Math.abs(camera.field_1350 - lastZ) > 0.4;
        if (movedSignificantly) {
            lastX = camera.field_1352;
            lastZ = camera.field_1350;
        }
        // Until 6144 samples have been taken, each call traces 1400, so the cube fills in five
        // calls. After that, a call traces 340 if the camera moved or 60 if not, divided by 4 when
        // moving (85 or 15 with integer division).
        int count = sampleCount < FULL_SAMPLE_COUNT
            ? 1400
            : (movedSignificantly ? 340 : 60) / (moving ? 4 : 1);
        double ox = camera.field_1352;
        // Rays start 1.05 above the camera's field_1351 coordinate.
        double oy = camera.field_1351 + 1.05;
        double oz = camera.field_1350;
        for (int i = 0; i < count; i++) {
            int index = sampleOrder[sampleIndex];
            // The index wraps at 6144, so later passes repeat the same order. For example, index
            // 2500 is face 2, pixel 452, which is row 14, column 4.
            sampleIndex = (sampleIndex + 1) % FULL_SAMPLE_COUNT;
            int face = index / PIXELS_PER_FACE;
            int pixel = index % PIXELS_PER_FACE;
            float[] dir = directions[index];
            pixels[face][pixel] = tracer.trace(world, ox, oy, oz, dir[0], dir[1], dir[2], partialTick, MAX_DISTANCE, 72);
            sampleCount++;
        }
        dirty = true;
        long now = System.nanoTime();
        // Uploads are throttled to one per 120 ms (120,000,000 ns); samples traced in between stay
        // in pixels and go up with the next upload.
        if (dirty && now - lastUploadTime > 120_000_000L) {
            lastUploadTime = now;
            uploadTexture();
            dirty = false;
        }
    }

    /**
     * Draws a vertical gradient from each direction's y component: warm grows three times faster
     * for downward directions and cool for upward ones, and blue and red are lifted 18 and 6 above
     * green.
     */
    public void studio() {
        initTexture();
        for (int face = 0; face < FACES; face++) {
            for (int pixel = 0; pixel < PIXELS_PER_FACE; pixel++) {
                float[] dir = directions[face * PIXELS_PER_FACE + pixel];
                float warm = net.minecraft.class_3532.method_15363(-dir[1] * 3.0F, 0.0f, 1.0f);
                float cool = net.minecraft.class_3532.method_15363(dir[1], 0.0f, 1.0f);
                int shade = net.minecraft.class_3532.method_15375(net.minecraft.class_3532.method_16439(warm, 54.0f, 10.0f) + cool * 40.0f);
                pixels[face][pixel] = 0xFF000000 | (shade + 6) << 16 | shade << 8 | (shade + 18);
            }
        }
        // Clearing world makes the next update see a new world, so it resets the pixels to grey
        // before tracing.
        world = null;
        uploadTexture();
    }

    private void initTexture() {
        // Creation happens only once; close nulls texture, so a later call builds everything
        // again.
        if (texture != null) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        // Six layers flagged cubemap-compatible, each 32x32 with six mips: 32, 16, 8, 4, 2 and 1.
        texture = device.createTexture(
            VisualManager.label(() -> TEXTURE_LABEL),
            GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_COPY_SRC | GpuTexture.USAGE_CUBEMAP_COMPATIBLE,
            TextureFormat.RGBA8,
            MAP_SIZE,
            MAP_SIZE,
            FACES,
            MIP_LEVELS
        );
        textureView = device.createTextureView(texture);
        sampler = device.createSampler(
            AddressMode.CLAMP_TO_EDGE,
            AddressMode.CLAMP_TO_EDGE,
            FilterMode.LINEAR,
            FilterMode.LINEAR,
            1,
            OptionalDouble.empty()
        );
        // The 4096-byte staging buffer fits one face's level 0. uploadTexture reuses it for every
        // face and every smaller mip, so it must exist before any upload.
        buffer = MemoryUtil.memAlloc(PIXELS_PER_FACE * Integer.BYTES);
        for (int[] face : pixels) {
            Arrays.fill(face, 0xFF808080);
        }
    }

    private void uploadTexture() {
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        for (int face = 0; face < FACES; face++) {
            int[] source = pixels[face];
            int size = MAP_SIZE;
            int level = 0;
            while (true) {
                // clear resets the position so each level overwrites from the start; flip then
                // limits the write to size * size * 4 bytes.
                ByteBuffer buf = buffer.clear();
                // ARGB pixels are written as RGBA bytes
                for (int i = 0; i < size * size; i++) {
                    int color = source[i];
                    // For example, 0xFF336699 becomes the bytes 0x33, 0x66, 0x99, 0xFF.
                    buf.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
                }
                buf.flip();
                encoder.writeToTexture(texture, buf, class_1011.class_1012.field_4997, level, face, 0, 0, size, size);
                // The loop stops after writing level 5, the 1x1 mip, so all six levels of every
                // face are written.
                if (level + 1 >= MIP_LEVELS) {
                    break;
                }
                // Box-filter the current level down to the next mip level
                int nextSize = size / 2;
                int[] next = new int[nextSize * nextSize];
                for (int y = 0; y < nextSize; y++) {
                    for (int x = 0; x < nextSize; x++) {
                        // a and b are the top pair and c and d the bottom pair of the 2x2 block at
                        // (2x, 2y) in the larger level.
                        int a = source[y * 2 * size + x * 2];
                        int b = source[y * 2 * size + x * 2 + 1];
                        int c = source[(y * 2 + 1) * size + x * 2];
                        int d = source[(y * 2 + 1) * size + x * 2 + 1];
                        int rgb = (blendSubpixels(a, b, c, d, 16) << 16)
                            | (blendSubpixels(a, b, c, d, 8) << 8)
                            | blendSubpixels(a, b, c, d, 0);
                        // Alpha, which RayTracer uses for the fog amount, is averaged like the
                        // colour channels.
                        int alpha = blendSubpixels(a, b, c, d, 24);
                        next[y * nextSize + x] = (alpha << 24) | rgb;
                    }
                }
                source = next;
                size = nextSize;
                level++;
            }
        }
    }

    private static int blendSubpixels(int a, int b, int c, int d, int shift) {
        // Adding 2 before dividing by 4 rounds to nearest: channel values 1, 2, 2, 2 sum to 7, and
        // (7 + 2) >> 2 = 2, where plain truncation would give 1.
        return ((a >>> shift & 255) + (b >>> shift & 255) + (c >>> shift & 255) + (d >>> shift & 255) + 2) >> 2;
    }

    /**
     * Frees the native staging buffer, which the garbage collector does not reclaim, and resets
     * the pass state so the next update rebuilds the GPU objects and retraces from scratch.
     */
    public void close() {
        if (textureView != null) {
            textureView.close();
        }
        if (texture != null) {
            texture.close();
        }
        if (sampler != null) {
            sampler.close();
        }
        if (buffer != null) {
            MemoryUtil.memFree(buffer);
        }
        textureView = null;
        texture = null;
        sampler = null;
        buffer = null;
        world = null;
        sampleCount = 0;
        sampleIndex = 0;
        lastX = Double.NaN;
    }

    private static int[] createShuffledOrder(int pixelsPerFace, int faces) {
        int sampleCount = pixelsPerFace * faces;
        int[] order = new int[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            order[i] = i;
        }
        Random random = new Random(0x9D2C5680L);
        // Backwards Fisher-Yates shuffle: each position i swaps with a random j in 0..i.
        for (int i = sampleCount - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int temp = order[i];
            order[i] = order[j];
            order[j] = temp;
        }
        return order;
    }

    // Cube-map face order: +X, -X, +Y, -Y, +Z, -Z
    private static float[][] createDirections(int size) {
        float[][] directions = new float[6 * size * size][];
        for (int face = 0; face < 6; face++) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Samples sit at pixel centres. For size 32, x = 0 gives a = 0.015625 and sc =
                    // -0.96875, so sc and tc never reach ±1 and no ray runs exactly along a cube
                    // edge.
                    float a = (x + 0.5f) / size;
                    float b = (y + 0.5f) / size;
                    float sc = a * 2.0f - 1.0f;
                    float tc = b * 2.0f - 1.0f;
                    float[] dir = switch (face) {
                        case 0 -> new float[] { 1.0f, -tc, -sc };
                        case 1 -> new float[] { -1.0f, -tc, sc };
                        case 2 -> new float[] { sc, 1.0f, tc };
                        case 3 -> new float[] { sc, -1.0f, -tc };
                        case 4 -> new float[] { sc, -tc, 1.0f };
                        default -> new float[] { -sc, -tc, -1.0f };
                    };
                    // Normalising makes t in the tracer a true distance in blocks.
                    float len = net.minecraft.class_3532.method_15355(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
                    directions[face * size * size + y * size + x] = new float[] { dir[0] / len, dir[1] / len, dir[2] / len };
                }
            }
        }
        return directions;
    }

    /**
     * Walks the block grid cell by cell along a ray and turns the first matching block into an
     * ARGB colour; mutablePos and scratchPos are overwritten on every trace.
     */
    static final class RayTracer {
        private final net.minecraft.class_2338.class_2339 mutablePos = new net.minecraft.class_2338.class_2339();
        // Last empty cell before the hit, used to sample light in front of the hit face
        private final net.minecraft.class_2338.class_2339 scratchPos = new net.minecraft.class_2338.class_2339();
        /**
         * Distance to the last hit, or 1e30 after a miss.
         */
        private double distance;

        double distance() {
            return distance;
        }

        int trace(net.minecraft.class_638 world, double ox, double oy, double oz, double dx, double dy, double dz, float partialTick, double maxDistance, int maxSteps) {
            int x = net.minecraft.class_3532.method_15357(ox);
            int y = net.minecraft.class_3532.method_15357(oy);
            int z = net.minecraft.class_3532.method_15357(oz);
            int stepX = dx > 0.0 ? 1 : -1;
            int stepY = dy > 0.0 ? 1 : -1;
            int stepZ = dz > 0.0 ? 1 : -1;
            // Grid traversal in the Amanatides and Woo style: tDelta is the ray length needed to
            // cross one cell on an axis. A zero component gets 1e30, so that axis never wins.
            double tDeltaX = dx == 0.0 ? 1.0E30 : Math.abs(1.0 / dx);
            double tDeltaY = dy == 0.0 ? 1.0E30 : Math.abs(1.0 / dy);
            double tDeltaZ = dz == 0.0 ? 1.0E30 : Math.abs(1.0 / dz);
            // tMax is the length to the first boundary on each axis; ox = 10.3 with dx = 0.5 gives
            // x = 10, tDeltaX = 2 and tMaxX = 0.7 * 2 = 1.4.
            double tMaxX = dx == 0.0 ? 1.0E30 : ((dx > 0.0 ? x + 1 - ox : ox - x) * tDeltaX);
            double tMaxY = dy == 0.0 ? 1.0E30 : ((dy > 0.0 ? y + 1 - oy : oy - y) * tDeltaY);
            double tMaxZ = dz == 0.0 ? 1.0E30 : ((dz > 0.0 ? z + 1 - oz : oz - z) * tDeltaZ);
            int face = 1;
            double t = 0.0;
            int minY = world.method_31607();
            int maxY = world.method_31600();
            scratchPos.method_10103(x, y, z);
            distance = 1.0E30;
            // Each step moves into the neighbouring cell on the axis whose boundary comes first,
            // with ties going to Y and then Z. The starting cell itself is never tested.
            for (int step = 0; step < maxSteps; step++) {
                if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                    x += stepX;
                    t = tMaxX;
                    tMaxX += tDeltaX;
                    face = 0;
                } else if (tMaxY < tMaxZ) {
                    y += stepY;
                    t = tMaxY;
                    tMaxY += tDeltaY;
                    face = 1;
                } else {
                    z += stepZ;
                    t = tMaxZ;
                    tMaxZ += tDeltaZ;
                    face = 2;
                }
                // Passing maxDistance, or leaving the range from method_31607 inclusive to
                // method_31600 exclusive, ends the trace as a miss.
                if (t > maxDistance || y < minY || y >= maxY) {
                    break;
                }
                mutablePos.method_10103(x, y, z);
                // If method_22340 rejects the cell, the ray stops there and counts as a miss.
                if (!world.method_22340(mutablePos)) {
                    break;
                }
                net.minecraft.class_2680 state = world.method_8320(mutablePos);
                // Cells that fail this test are stepped through and remembered in scratchPos for
                // the lighting lookup.
                if (!state.method_26215() && (state.method_51366() || !state.method_26227().method_15769())) {
                    distance = t;
                    return shade(world, state, face, stepY, t, partialTick, maxDistance);
                }
                scratchPos.method_10103(x, y, z);
            }
            // Misses are black with alpha 255 whatever their distance.
            return 0xFF000000;
        }

        private int shade(net.minecraft.class_638 world, net.minecraft.class_2680 state, int face, int stepY, double distance, float partialTick, double maxDistance) {
            net.minecraft.class_3620 mapColor = state.method_26205(world, mutablePos);
            // The colour becomes 0x24487A for that one map colour, and 0x17344F whenever noFluid
            // is false.
            int color = mapColor == net.minecraft.class_3620.field_16008 ? 0x24487A : mapColor.field_16011;
            boolean noFluid = state.method_26227().method_15769();
            if (!noFluid) {
                color = 0x17344F;
            }
            // face is the axis of the last step. A y-step with negative stepY gets full
            // brightness, a rising y-step 0.55, x-steps 0.78 and z-steps 0.68.
            float side = face == 1 ? (stepY < 0 ? 1.0f : 0.55f) : (face == 0 ? 0.78f : 0.68f);
            // Light is read at scratchPos, the cell the ray passed through just before the hit, or
            // the start cell if the hit came on the first step.
            float skyLight = world.method_8314(net.minecraft.class_1944.field_9284, scratchPos) / 15.0f;
            float blockLight = world.method_8314(net.minecraft.class_1944.field_9282, scratchPos) / 15.0f;
            float emissive = state.method_26213() / 15.0f;
            // Takes the strongest of scaled sky light, 92% of block light and the state's own
            // emission, adds 0.03 and multiplies by the face factor. Sky light is weighted from
            // 0.06 at partialTick 0 up to 1.0 at partialTick 1.
            float brightness = net.minecraft.class_3532.method_15363((Math.max(Math.max(skyLight * (0.06f + partialTick * 0.94f), blockLight * 0.92f), emissive) + 0.03f) * side, 0.0f, 1.0f);
            int r = Math.round((color >> 16 & 0xFF) * brightness);
            int g = Math.round((color >> 8 & 0xFF) * brightness);
            int b = Math.round((color & 0xFF) * brightness);
            // Alpha holds fog, not opacity: the ratio is 0 at 62% of maxDistance and 1 at
            // maxDistance. With 42, a hit at 34 gives (34 - 26.04) / 15.96 ≈ 0.499 and alpha 127.
            float fog = net.minecraft.class_3532.method_15363((float)((distance - maxDistance * 0.62) / (maxDistance * 0.38)), 0.0f, 1.0f);
            int alpha = Math.round(fog * 255.0f);
            return alpha << 24 | r << 16 | g << 8 | b;
        }
    }
}
