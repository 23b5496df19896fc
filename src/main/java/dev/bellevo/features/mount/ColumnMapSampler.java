/*
 * Builds a 160 by 112 pixel top-down map around the player from surface map colours, caching one
 * sample per column keyed by its packed block position. update walks cells nearest-first in an
 * order built once at class load and resamples only stale columns, under a per-call budget. It
 * then shades each pixel by the height difference to the column one step north and paints unloaded
 * cells with a striped pattern. zoom, update and clear are synchronized over the shared cache;
 * zoom and a world change both empty it, and a periodic purge drops columns far from the player.
 */
package dev.bellevo.features.mount;

import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_3620;
import net.minecraft.class_638;

/** Samples surface map colours around the player into a small shaded raster. */
final class ColumnMapSampler {
    private static final int slotLimit;

    private static final int pageLimit;

    private static final int radiusLimit;

    /**
     * Raster cell indices in the order update visits them, computed once by buildSortedOffsets.
     */
    private static final int[] sortedOffsets;

    /**
     * The longs packed from the encoded strings; decodeConstant XORs an entry with a key to get an
     * int.
     */
    private static final long[] packedConstants;
    /** Decoded constants, cached per slot. */
    private static final Integer[] decodeCache;

    static {
        // Each 8-character chunk of the encoded strings is packed big-endian into a long and XORed
        // with the seed, filling values in order. The decodeConstant calls below need
        // packedConstants and decodeCache assigned first, since they read both.
        long seed = 951126834789L;
        long[] values = new long[9];
        int count = 0;
        try {
            for (String encoded : new String[]{"", ""}) {
                int position = 0;
                do {
                    byte[] chunk = encoded.substring(position, position + 8).getBytes("");
                    values[count++] = ((chunk[0] & 0xffL) << 56 | (chunk[1] & 0xffL) << 48 | (chunk[2] & 0xffL) << 40
                            | (chunk[3] & 0xffL) << 32 | (chunk[4] & 0xffL) << 24 | (chunk[5] & 0xffL) << 16
                            | (chunk[6] & 0xffL) << 8 | chunk[7] & 0xffL) ^ seed;
                    position += 8;
                } while (position < encoded.length());
            }
        } catch (UnsupportedEncodingException e) {
            throw new ExceptionInInitializerError(e);
        }
        packedConstants = values;
        decodeCache = new Integer[9];
        slotLimit = decodeConstant(7673, seed ^ 0xeafad7c5daaed78L);
        pageLimit = decodeConstant(12360, seed ^ 0x3f135fc01d3fc0caL);
        radiusLimit = decodeConstant(16742, seed ^ 0xabf5c75b1bb31e0L);
        sortedOffsets = buildSortedOffsets(seed ^ 0x26c1cb61fd75L);
    }

    /**
     * Keyed by method_10064 of (x, 0, z), so each column has one entry whatever its height.
     */
    private final Map<Long, ColumnSample> columnCache = new HashMap<>();
    /**
     * One mutable position is reused for every lookup instead of allocating one per column.
     */
    private final class_2338.class_2339 cursorPos = new class_2338.class_2339();
    private class_638 world;
    /**
     * Blocks per pixel; zoom keeps it at 1, 2 or 4.
     */
    private int scale = 2;
    private long nextPurgeTime;
    private int sampleCount;

    /** Halves or doubles the blocks per pixel and drops the cached columns. */
    synchronized void zoom(boolean in) {
        // Example: zooming out from 2 gives 4, and from 4 stays 4, so the cache is kept when
        // nothing changes.
        int next = in ? Math.max(1, scale / 2) : Math.min(4, scale * 2);
        if (next != scale) {
            scale = next;
            columnCache.clear();
        }
    }

    /** Samples at most 1400 stale columns per call, nearest first, then renders the raster. */
    synchronized ColumnMapFrame update(class_638 level, double playerX, double playerZ, long now) {
        long skyReference = 94177261105502L ^ 0x47bc0522f9b3L;
        if (world != level) {
            world = level;
            columnCache.clear();
        }

        // Snaps the player to the scale grid so the raster does not shift by sub-pixel amounts;
        // floorDiv rounds toward negative infinity, so with scale 2, playerX -2.5 floors to -3,
        // divides to -2 and anchors at -4.
        int anchorX = Math.floorDiv((int) Math.floor(playerX), scale) * scale;
        int anchorZ = Math.floorDiv((int) Math.floor(playerZ), scale) * scale;
        // The raster is 160 by 112 cells, so the anchor falls at cell (80, 56).
        int blockX = anchorX - 80 * scale;
        int blockZ = anchorZ - 56 * scale;
        int budget = 1400;
        for (int cell : sortedOffsets) {
            // Cell indices are row-major with 160 columns: index 325 is column 5, row 2.
            int worldX = blockX + cell % 160 * scale;
            int worldZ = blockZ + cell / 160 * scale;
            long key = class_2338.method_10064(worldX, 0, worldZ);
            ColumnSample record = columnCache.get(key);
            // A loaded sample stays fresh for 8,000,000,000 units of now and an unloaded
            // placeholder for 2,000,000,000, so unloaded chunks are retried sooner.
            if (record != null && now - record.checked < (record.loaded ? 8_000_000_000L : 2_000_000_000L)) continue;

            cursorPos.method_10103(worldX, 0, worldZ);
            // Unloaded columns get a placeholder without spending budget.
            if (!level.method_22340(cursorPos)) {
                columnCache.put(key, new ColumnSample(0, 0, now, false));
                continue;
            }

            // The post-decrement allows exactly 1400 samples per call; since cells are
            // nearest-first, the farther stale columns wait for later calls.
            if (budget-- <= 0) break;
            int worldY = level.method_8624(class_2902.class_2903.field_13202, worldX, worldZ) - 1;
            cursorPos.method_10103(worldX, worldY, worldZ);
            class_3620 mapColor = level.method_8320(cursorPos).method_26205(level, cursorPos);
            // Steps down at most 12 blocks while the colour is field_16008, stopping at the
            // world's bottom.
            for (int fallback = 0; fallback < 12 && mapColor == class_3620.field_16008 && worldY > level.method_31607();
                 fallback++) {
                cursorPos.method_10103(worldX, --worldY, worldZ);
                mapColor = level.method_8320(cursorPos).method_26205(level, cursorPos);
            }
            // loaded separates a sampled column from the placeholder stored for an unloaded chunk.
            columnCache.put(key, new ColumnSample(mapColor.field_16011, worldY, now, true));
            sampleCount++;
        }

        BufferedImage raster = new BufferedImage(160, 112, BufferedImage.TYPE_INT_RGB);
        for (int rasterY = 0; rasterY < 112; rasterY++) {
            for (int rasterX = 0; rasterX < 160; rasterX++) {
                int worldX = blockX + rasterX * scale;
                int worldZ = blockZ + rasterY * scale;
                ColumnSample record = columnCache.get(class_2338.method_10064(worldX, 0, worldZ));
                if (record == null || !record.loaded) {
                    // Missing or unloaded columns alternate two greys in diagonal bands six cells
                    // wide.
                    raster.setRGB(rasterX, rasterY, (rasterX + rasterY) / 6 % 2 == 0 ? 0x3C4B53 : 0x425159);
                    continue;
                }
                ColumnSample neighbor = columnCache.get(class_2338.method_10064(worldX, 0, worldZ - scale));
                // Example: height 70 against a northern neighbour at 66 gives delta 4 and shading
                // 1.18; a delta of 10 would give 1.45, clamped to 1.22.
                float delta = neighbor != null && neighbor.loaded ? record.height - neighbor.height : 0F;
                float shading = Math.clamp(1F + delta * 0.045F, 0.64F, 1.22F);
                int red = sampleColor(record.color >> 16 & 255, shading, skyReference);
                int green = sampleColor(record.color >> 8 & 255, shading, skyReference);
                int blue = sampleColor(record.color & 255, shading, skyReference);
                raster.setRGB(rasterX, rasterY, red << 16 | green << 8 | blue);
            }
        }

        // The purge runs at most once per 3,000,000,000 units of now and drops columns more than
        // 160 cells from the anchor on either axis, twice the raster's half-width.
        if (now > nextPurgeTime) {
            nextPurgeTime = now + 3_000_000_000L;
            int margin = 160 * scale;
            columnCache.keySet().removeIf(key -> Math.abs(class_2338.method_10061(key) - anchorX) > margin
                    || Math.abs(class_2338.method_10083(key) - anchorZ) > margin);
        }
        // The offsets place the player within the raster in pixels relative to the anchor cell;
        // with scale 2, anchor 4 and playerX 5.0, offsetX is 0.5 + 0.5 = 1.0.
        return new ColumnMapFrame(raster, (playerX - anchorX) / scale + 0.5D, (playerZ - anchorZ) / scale + 0.5D, scale);
    }

    int cachedColumns() { return columnCache.size(); }
    int sampledColumns() { return sampleCount; }

    /** Forgets the world and every cached column; the sampling order is kept. */
    synchronized void clear() {
        world = null;
        columnCache.clear();
        sampleCount = 0;
    }

    /**
     * Scales a channel by the shading, takes 90 percent and adds 19, then clamps from 0 up to a
     * decoded bound; value 200 with shading 1 gives 199 before clamping.
     */
    private static int sampleColor(int value, float shading, long skySeed) {
        long cacheKey = 0x6a4f9788665c4363L ^ skySeed;
        return Math.clamp(Math.round(value * shading * 0.90F + 19F), 0,
                decodeConstant(17767, cacheKey));
    }

    /** Orders the raster cells by distance from the player's cell. */
    private static int[] buildSortedOffsets(long imageSeed) {
        long panelMask = imageSeed ^ 0x2d4ea530614eL;
        // The array length is decoded. Each index is split by a decoded width into column and row,
        // each is offset by a decoded centre, and the squared distance orders them. Arrays.sort on
        // objects is stable, so cells at equal distance keep index order.
        Integer[] hudSamples = new Integer[decodeConstant(737, 0x34cba610cadc0f11L ^ imageSeed)];
        for (int i = 0; i < hudSamples.length; i++) hudSamples[i] = i;
        Arrays.sort(hudSamples, Comparator.comparingInt(item -> {
            int hpX = item % decodeConstant(3248, 0x74420a49a627e00fL ^ panelMask) - decodeConstant(2060,
                    0x62b55a296d0ee4b0L ^ panelMask);
            int hpY = item / decodeConstant(30122, 0x1832df9daa431912L ^ panelMask) - decodeConstant(21186,
                    0x3201335816623e79L ^ panelMask);
            return hpX * hpX + hpY * hpY;
        }));
        return Arrays.stream(hudSamples).mapToInt(Integer::intValue).toArray();
    }

    /** Decodes a packed constant and caches it per slot. */
    private static int decodeConstant(int offset, long cacheKey) {
        // The slot combines the offset, the low 15 bits of the key and a fixed mask; it indexes
        // both nine-element arrays, so it has to land in 0 to 8.
        int slot = offset ^ (int) (cacheKey & 0x7fff) ^ 0x4ee1;
        if (decodeCache[slot] == null) {
            // A null entry means the slot has not been decoded yet; the decoded value is cached so
            // later calls skip the XOR.
            decodeCache[slot] = (int) (packedConstants[slot] ^ cacheKey);
        }
        return decodeCache[slot];
    }

    /**
     * checked holds the now value of the last sample, and loaded separates a real sample from an
     * unloaded placeholder.
     */
    private record ColumnSample(int color, int height, long checked, boolean loaded) {}

    record ColumnMapFrame(BufferedImage image, double offsetX, double offsetZ, int step) {}
}
