/*
 * Keeps a byte atlas of downsampled light samples for a window of 8 by 4 by 8 sections around the
 * camera. The update method moves the window origin with the camera. It first resamples up to 24
 * slots whose stored section key no longer matches, nearest first, then spends a time-based budget
 * walking a cursor through the same nearest-first order. For each section, updateCell hashes the
 * light data to skip unchanged sections and keep activeCount right, then writes every sample
 * through writeSample. Callers poll takeChanged and copy the bytes out with encode; forget resets
 * all state whenever the source object changes.
 */
package dev.bellevo.features.mist;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.class_1944;
import net.minecraft.class_2804;
import net.minecraft.class_3562;
import net.minecraft.class_4076;
import net.minecraft.class_638;

import org.jspecify.annotations.Nullable;

/**
 * Keeps a downsampled copy of the light data of the 8x4x8 sections around the camera in
 * {@link #cells}, refreshing a limited number of sections per update.
 */
final class MistCellCache {
    static final int ATLAS_WIDTH;
    static final int ATLAS_HEIGHT;
    static final int TILE_SIZE;
    static final int SECTIONS_XZ;
    static final int SECTIONS_Y;
    static final int GRID_XZ;
    static final int GRID_Y;
    private static final int SLOTS_XZ;
    private static final int SLOTS_Y;
    private static final int TILES_X;
    private static final int TILES_Y;
    private static final float BUDGET_RATE = 720.0F;
    private static final int SLOTS_PER_FRAME = 24;

    /**
     * Atlas bytes, with one tile per slot; samples are written at an offset of one so that each
     * tile keeps a border row and column.
     */
    final byte[] cells = new byte[139392];

    /**
     * Section key last sampled into each of the 256 slots (8 by 8 by 4); Long.MIN_VALUE marks a
     * slot that has never been filled.
     */
    private final long[] cellKeys = new long[256];
    /**
     * Content hash per slot; zero means the section had no data or a uniform level of zero, and
     * such slots do not count as active.
     */
    private final long[] cellHashes = new long[256];
    private static final long SEED;
    /**
     * Lowest section coordinates of the current window, recomputed from the camera on every
     * update.
     */
    private int originX;
    private int originY;
    private int originZ;
    /**
     * Number of slots whose hash is non-zero, adjusted by plus or minus one in updateCell.
     */
    private int activeCount;
    /** Set when sampled data changes; cleared by {@link #takeChanged}. */
    private boolean dirty = true;

    /**
     * Round-robin position in sampleOffsets; it is advanced before use, so index 0 is visited
     * after the last index.
     */
    private int cursor;
    /**
     * Fractional number of slot refreshes owed; the remainder carries over between calls and the
     * total is capped at 48.
     */
    private float budget;
    /**
     * Compared by identity; a different object clears the whole cache before sampling.
     */
    private @Nullable Object lastSource;

    /**
     * Window offsets ordered nearest first; update unpacks x from the low byte, y from the second
     * byte and z from the remaining bits.
     */
    private static final int[] sampleOffsets;
    private static final long[] encodedInts;
    private static final Integer[] decodedInts;
    private static final long[] encodedLongs;
    private static final Long[] decodedLongs;

    static {
        // Fills the constant tables when the class loads; any failure is rethrown unchecked
        // through rethrow.
        try {
            long seed = 75981696059204L;
            // The high and low halves of this key become the two arguments of sortedOffsets.
            long orderKey = seed ^ 0x612f08a0a6b0L;
            int orderHigh = (int) (orderKey >>> 32);
            long orderLow = orderKey << 32 >>> 32;

            // Encoded int constants, read as big-endian 8-byte blocks from two strings.
            long[] ints = new long[24];
            int count = 0;
            String data = "";
            int length = "".length();
            int pos = 0;
            boolean lastPart = false;
            while (true) {
                byte[] bytes = data.substring(pos, pos + 8).getBytes("");
                pos += 8;
                ints[count++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ seed;
                // At the end of the first string, reading switches once to the second string and
                // then stops.
                if (pos >= length) {
                    if (lastPart) {
                        break;
                    }
                    lastPart = true;
                    data = "";
                    length = "".length();
                    pos = 0;
                }
            }
            encodedInts = ints;
            decodedInts = new Integer[24];
            // Fields are assigned through table lookups, so the tables must be filled before these
            // lines run.
            ATLAS_HEIGHT = intConstant(28083, seed ^ 0x4201901449da425dL);
            TILES_X = intConstant(22561, seed ^ 0x36f654a5ee83f7d1L);
            SECTIONS_Y = intConstant(14850, seed ^ 0x5ac1ec7d729b15f8L);
            GRID_Y = intConstant(5977, seed ^ 0x4011da71720e38a5L);
            TILES_Y = intConstant(23943, seed ^ 0x2068662d95f7f275L);
            SLOTS_XZ = intConstant(26037, seed ^ 0x59b60fab8cd34a44L);
            GRID_XZ = intConstant(1631, seed ^ 0x9923ff1878029a0L);
            SECTIONS_XZ = intConstant(26037, seed ^ 0x59b60fab8cd34a44L);
            SLOTS_Y = intConstant(14850, seed ^ 0x5ac1ec7d729b15f8L);
            TILE_SIZE = intConstant(7538, seed ^ 0x38d1093fef6db28fL);
            ATLAS_WIDTH = intConstant(3070, seed ^ 0x70de971e6002a406L);

            // Encoded long constants, same layout.
            long[] longs = new long[5];
            count = 0;
            data = "";
            length = "".length();
            pos = 0;
            lastPart = false;
            while (true) {
                byte[] bytes = data.substring(pos, pos + 8).getBytes("");
                pos += 8;
                longs[count++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ seed;
                if (pos >= length) {
                    if (lastPart) {
                        break;
                    }
                    lastPart = true;
                    data = "";
                    length = "".length();
                    pos = 0;
                }
            }
            encodedLongs = longs;
            decodedLongs = new Long[5];
            SEED = longConstant(13713, seed ^ 0x521101045544f9aL);
            sampleOffsets = sortedOffsets(orderHigh, orderLow);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Marks every slot as empty, so the first update treats all of them as stale.
     */
    MistCellCache() {
        Arrays.fill(cellKeys, Long.MIN_VALUE);
    }

    /**
     * Clears keys, samples and the count, and sets dirty so consumers pick up the zeroed atlas.
     */
    void forget() {
        lastSource = null;
        Arrays.fill(cellKeys, Long.MIN_VALUE);
        Arrays.fill(cells, (byte) 0);
        activeCount = 0;
        dirty = true;
    }

    /**
     * Read-and-clear: a change is reported once, and reported again only after the next write.
     */
    boolean takeChanged() {
        boolean result = dirty;
        dirty = false;
        return result;
    }

    boolean any() {
        return activeCount > 0;
    }

    /**
     * Window origin scaled by 8 per section.
     */
    int cellX() {
        return originX * 8;
    }

    int cellY() {
        return originY * 8;
    }

    int cellZ() {
        return originZ * 8;
    }

    /**
     * Fetches the light storage of one light type from the world and uses the world itself as the
     * source identity.
     */
    void update(class_638 world, double cameraX, double cameraY, double cameraZ, float deltaTicks) {
        update(world, world.method_22336().method_15562(class_1944.field_9282), cameraX, cameraY, cameraZ, deltaTicks);
    }

    /**
     * With a fixed delta of 1/60, the budget grows by 720 / 60 = 12 slots per call.
     */
    void update(Object source, class_3562 storage, double cameraX, double cameraY, double cameraZ) {
        update(source, storage, cameraX, cameraY, cameraZ, 1f / 60f);
    }

    void update(Object source, class_3562 storage, double cameraX, double cameraY, double cameraZ, float deltaTicks) {
        long s = 0xb6301eb57ceL ^ 0x5d224b5e71e0L;
        if (source != lastSource) {
            forget();
            lastSource = source;
        }
        // X and Z centre a span of 8 sections and Y a span of 4. In origin, a block whose low four
        // bits are 8 or more shifts the window by one, so block 104 (104 & 15 = 8) adds 1, while
        // block 100 (low bits 4) does not.
        originX = origin(cameraX, 8);
        originY = origin(cameraY, 4);
        originZ = origin(cameraZ, 8);

        // Sections that no longer match their slot are resampled first, at most SLOTS_PER_FRAME per call;
        // the round-robin below revisits the rest over successive calls.
        int forced = 0;
        // Runs in nearest-first order, so after a camera move the closest stale sections are
        // refilled first.
        for (int i = 0; i < sampleOffsets.length && forced < SLOTS_PER_FRAME; i++) {
            int cx = originX + (sampleOffsets[i] & 255);
            int cy = originY + (sampleOffsets[i] >> 8 & 255);
            int cz = originZ + (sampleOffsets[i] >> 16);
            int slot = slot(cx, cy, cz);
            long key = class_4076.method_18685(cx, cy, cz);
            // A mismatch means the slot still holds a section from an earlier window position, or
            // nothing at all.
            if (cellKeys[slot] != key) {
                forced++;
                updateCell(s, storage, cx, cy, cz, slot, key, true);
            }
        }

        // For example, a delta of 1/60 adds 12 to the budget, and long frames cannot queue more
        // than 48 refreshes.
        budget = Math.min(budget + deltaTicks * BUDGET_RATE, SLOTS_PER_FRAME * 2.0F);
        while (budget >= 1.0F) {
            cursor = (cursor + 1) % sampleOffsets.length;
            int cx = originX + (sampleOffsets[cursor] & 255);
            int cy = originY + (sampleOffsets[cursor] >> 8 & 255);
            int cz = originZ + (sampleOffsets[cursor] >> 16);
            int slot = slot(cx, cy, cz);
            long key = class_4076.method_18685(cx, cy, cz);
            // This passes true only when the slot moved; otherwise updateCell may return early if
            // the content hash is unchanged.
            updateCell(s, storage, cx, cy, cz, slot, key, cellKeys[slot] != key);
            budget -= 1.0F;
        }
    }

    /**
     * Samples one section into its slot's tile. It hashes the data first, so unchanged or
     * still-empty sections cost no writes.
     */
    private void updateCell(long s, class_3562 storage, int x, int y, int z, int slot, long key, boolean sampleCell) {
        long salt = s ^ 0x4b9815443e55L;
        int ppCx = (int) (salt >>> 48);
        int newOffX = (int) (salt << 16 >>> 32);
        int newOffY = (int) (salt << 48 >>> 48);
        long salt1 = s ^ 0x298bf37dca27L;

        // A missing array is treated like a uniform level of zero, so the section is inactive.
        class_2804 biome = storage.method_15544(class_4076.method_18676(x, y, z));
        int uniformLevel = -1;
        byte[] composition = null;
        long hash;
        if (biome == null) {
            hash = 0L;
            uniformLevel = 0;
        } else if (biome.method_51380()) {
            // Uniform section: one level stands for all of it.
            uniformLevel = biome.method_12139(0, 0, 0);
            // Multiplying by level + 1 gives each non-zero uniform level its own hash, while level
            // zero stays inactive.
            hash = uniformLevel == 0 ? 0L : longConstant(24372, 0x46b969a34f704457L ^ s) * (uniformLevel + 1);
        } else {
            // Non-uniform sections are hashed over their raw bytes, and hashBytes never returns
            // zero, so they always count as active.
            composition = biome.method_12137();
            hash = hashBytes(composition, salt1);
        }

        long oldKey = cellKeys[slot];
        // Reproduces the condition under which the old slot contents were counted in activeCount.
        boolean wasActive = oldKey != longConstant(1922, 0x1f1da5feb3c21ce0L ^ s) && cellHashes[slot] != 0L;
        // Skipped only on a round-robin visit where the same section still has the same hash.
        if (!sampleCell && oldKey == key && cellHashes[slot] == hash) {
            return;
        }
        cellKeys[slot] = key;
        cellHashes[slot] = hash;

        boolean active = hash != 0L;
        // Adds 1, subtracts 1 or leaves the count unchanged, depending on whether the slot became
        // active, stopped being active or stayed the same.
        activeCount += (active ? 1 : 0) - (wasActive ? 1 : 0);
        // An inactive section writes only zero samples, so if both the old and new contents are
        // inactive the tile already holds zeros.
        if (!active && !wasActive) {
            return;
        }

        // Each output sample sums the 2x2x2 source values it covers.
        for (int cellIndex = 0; cellIndex < intConstant(19677, 0x580999dafa050242L ^ s); cellIndex++) {
            // floorMod wraps the section's vertical position into the atlas, so negative y values
            // still land on a valid tile row.
            int columnCellIndex = Math.floorMod(y * intConstant(19677, 0x580999dafa050242L ^ s) + cellIndex,
                    intConstant(3518, 0x2ddb07f03ee9c323L ^ s));
            int ox = columnCellIndex % intConstant(19677, 0x580999dafa050242L ^ s)
                    * intConstant(18803, 0x40796f4c03b987edL ^ s);
            int oy = columnCellIndex / intConstant(19677, 0x580999dafa050242L ^ s)
                    * intConstant(1253, 0x6b76a747a6b6ca74L ^ s);
            for (int dz = 0; dz < intConstant(19677, 0x580999dafa050242L ^ s); dz++) {
                // floorMod also wraps x and z into the tile, so negative section coordinates map
                // correctly.
                int wrappedZ = Math.floorMod(z * intConstant(19677, 0x580999dafa050242L ^ s) + dz,
                        intConstant(8610, 0x25d0465be6956f23L ^ s));
                for (int dx = 0; dx < intConstant(19677, 0x580999dafa050242L ^ s); dx++) {
                    int wrappedX = Math.floorMod(x * intConstant(19677, 0x580999dafa050242L ^ s) + dx,
                            intConstant(8610, 0x25d0465be6956f23L ^ s));
                    int base;
                    if (composition == null) {
                        // The uniform path scales the level by the same factor that the summed
                        // path would reach.
                        base = uniformLevel * intConstant(19677, 0x580999dafa050242L ^ s);
                    } else {
                        base = 0;
                        for (int i = 0; i < 2; i++) {
                            for (int j = 0; j < 2; j++) {
                                int p = (cellIndex * 2 + i) << intConstant(19677, 0x580999dafa050242L ^ s)
                                        | (dz * 2 + j) << 4 | dx * 2;
                                // Two values share each byte, so p >> 1 picks the byte, and the
                                // line below adds both halves.
                                int channel = composition[p >> 1] & intConstant(10168, 0x158b208db731e924L ^ s);
                                base += (channel & intConstant(13988, 0x60dec6d56c0a7827L ^ s)) + (channel >> 4);
                            }
                        }
                    }
                    // Scaled by 2.125 and clamped before the cast; for example, a base of 8
                    // becomes round(17.0) = 17.
                    int density = (byte) Math.min(intConstant(10168, 0x158b208db731e924L ^ s), Math.round(base * 2.125F));
                    writeSample(ox, oy, (short) ppCx, wrappedX, wrappedZ, newOffX, newOffY, (byte) density);
                }
            }
        }
        // Any write that reaches this line marks the atlas for re-upload.
        dirty = true;
    }

    /** Writes one sample and copies it into the wrap-around border of its tile when it lies on the first row or column. */
    private void writeSample(int ox, int oy, short packedPalette, int outerOffset, int xx, int newOffX, int newOffY, byte densityOrChannel) {
        long salt = (long) packedPalette << 48 | (long) newOffX << 32 >>> 16 | (long) newOffY << 48 >>> 48;
        cells[(oy + 1 + xx) * intConstant(1273, 0xd7f712db3827438L ^ salt) + ox + 1 + outerOffset] = densityOrChannel;
        // A sample in the first column is also written to a second column of the same row.
        if (outerOffset == 0) {
            cells[(oy + 1 + xx) * intConstant(11075, 0x260d66e21774db93L ^ salt)
                    + ox + 1 + intConstant(16191, 0x75f5c784fc2b4fedL ^ salt)] = densityOrChannel;
        }
        // Only samples in the first row are copied into another row as well.
        if (xx != 0) {
            return;
        }
        cells[(oy + 1 + intConstant(8610, 0x25d00dc3f3d15176L ^ salt)) * intConstant(11075, 0x260d66e21774db93L ^ salt)
                + ox + 1 + outerOffset] = densityOrChannel;
        // The first-row, first-column sample also fills the corner cell.
        if (outerOffset != 0) {
            return;
        }
        cells[(oy + 1 + intConstant(8610, 0x25d00dc3f3d15176L ^ salt)) * intConstant(11075, 0x260d66e21774db93L ^ salt)
                + ox + 1 + intConstant(8610, 0x25d00dc3f3d15176L ^ salt)] = densityOrChannel;
    }

    /**
     * Copies the whole atlas at the buffer's position; with fewer remaining bytes, ByteBuffer
     * throws BufferOverflowException.
     */
    void encode(ByteBuffer output) {
        output.put(cells);
    }

    static int origin(double cameraCoord, int cell) {
        int block = (int) Math.floor(cameraCoord);
        return class_4076.method_18675(block) - cell / 2 + ((block & 15) >= 8 ? 1 : 0);
    }

    /** Toroidal slot index: 8 x 8 sections horizontally, 4 vertically. */
    static int slot(int cx, int cy, int cz) {
        return Math.floorMod(cx, 8)
                + Math.floorMod(cz, 8) * 8
                + Math.floorMod(cy, 4) * 8 * 8;
    }

    /**
     * Folds the bytes in groups of eight into a multiply-xor hash that starts from a fixed seed
     * constant.
     */
    private static long hashBytes(byte[] bytes, long s) {
        long h = longConstant(11339, 0x22884f1f09ef7d0cL ^ s);
        for (int i = 0; i < bytes.length; i += 8) {
            long v = 0L;
            for (int j = 0; j < intConstant(29377, 0x63dbad5aeb35f660L ^ s); j++) {
                v = v << intConstant(19677, 0x5809b0510978c865L ^ s) | bytes[i + j] & intConstant(24364, 0x60642647f185db89L ^ s);
            }
            h = (h ^ v) * longConstant(6971, 0xd77d5b931554a7aL ^ s);
        }
        // Zero marks an empty section, so a real hash never takes that value.
        return h == 0L ? 1L : h;
    }

    /**
     * Packs every offset of the window and then sorts them by weighted distance from the centre
     * (3.5, 1.5, 3.5). Offset (3, 1, 3) scores 0.25 + 1 + 0.25 = 1.5, and the corner (0, 0, 0)
     * scores 12.25 + 9 + 12.25 = 33.5. Arrays.sort on objects is stable, so ties keep their
     * generation order.
     */
    private static int[] sortedOffsets(int radius, long s) {
        long salt = (long) radius << 32 | s << 32 >>> 32;
        long salt1 = salt ^ 0x727b0085f01L;
        Integer[] boxed = new Integer[intConstant(17129, 0x685ae07351194baaL ^ salt)];
        int index = 0;
        for (int dy = 0; dy < 4; dy++) {
            for (int dz = 0; dz < intConstant(19677, 0x5809ebae66104598L ^ salt); dz++) {
                for (int dx = 0; dx < intConstant(19677, 0x5809ebae66104598L ^ salt); dx++) {
                    boxed[index++] = dx | dy << intConstant(19677, 0x5809ebae66104598L ^ salt)
                            | dz << intConstant(1434, 0x6ed43322ee280cd3L ^ salt);
                }
            }
        }
        // Nearest to the centre first; vertical distance counts double.
        Arrays.sort(boxed, Comparator.comparingDouble(offset -> {
            double dx = (offset & intConstant(10168, 0x158b55de9b2cf1ffL ^ salt1)) - 3.5;
            double dy = (offset >> intConstant(19677, 0x5809ec89d6181a99L ^ salt1)
                    & intConstant(10168, 0x158b55de9b2cf1ffL ^ salt1)) - 1.5;
            double dz = (offset >> intConstant(4733, 0x475e2aaee5e7c426L ^ salt1)) - 3.5;
            return dx * dx + dy * dy * 4.0 + dz * dz;
        }));
        int[] result = new int[boxed.length];
        for (int i = 0; i < boxed.length; i++) {
            result[i] = boxed[i];
        }
        return result;
    }

    /**
     * Derives the table index from the id and the low 15 bits of the key, decodes the entry on
     * first use and returns the cached value after that.
     */
    private static int intConstant(int id, long key) {
        int index = id ^ (int) (key & 0x7fffL) ^ 0x68be;
        if (decodedInts[index] == null) {
            decodedInts[index] = (int) (encodedInts[index] ^ key);
        }
        return decodedInts[index];
    }

    /**
     * Same lazy decode-and-cache scheme as intConstant, but over the table of longs.
     */
    private static long longConstant(int id, long key) {
        int index = (id ^ (int) key ^ 0x3d4c) & 0x7fff;
        if (decodedLongs[index] == null) {
            decodedLongs[index] = encodedLongs[index] ^ key;
        }
        return decodedLongs[index];
    }

    /**
     * The unchecked cast lets any throwable escape without wrapping; the return type only lets
     * callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
