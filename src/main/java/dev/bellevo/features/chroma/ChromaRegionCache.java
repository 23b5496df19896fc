package dev.bellevo.features.chroma;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/**
 * Painted cells, kept in regions of 32x32 cells with four bytes per cell: a
 * two-byte expiry tick, a height bucket and an alpha. Regions whose cells have
 * all expired are dropped, and changed regions inside the 16x16-region window
 * around the player are queued for upload.
 *
 * <p>Encodings:
 * <ul>
 *   <li>an expiry is {@code floorMod(worldTick, 65534) + 1}, <b>two</b> bytes
 *       (1..65534; 0 = blank, 65535 = permanent);</li>
 *   <li>a height is a byte: block y in [-64, 318.5] snapped to steps of 1.5.</li>
 * </ul>
 */
public final class ChromaRegionCache {

    /** Width, in blocks, of the soft edge around a paint. */
    public static final float FALLOFF = 4.0f;

    @FunctionalInterface
    public interface RegionWriter {

        void write(int localX, int localZ, byte @Nullable [] cells);
    }

    private final Long2ObjectMap<byte[]> regions = new Long2ObjectOpenHashMap<>();
    private final LongLinkedOpenHashSet dirtyRegions = new LongLinkedOpenHashSet();

    /** Global region of the fixed window's corner; MIN = unset. */
    private int originX = Integer.MIN_VALUE;
    private int originZ = Integer.MIN_VALUE;

    private final LongArrayList sweepOrder = new LongArrayList();
    private int sweepIndex;

    /** Fade-out length, in ticks. */
    private int fadeTicks = 1;

    /** The 16-bit encoding of a tick. Floored, not remainder. */
    public static int expiry(int worldTick) {
        return Math.floorMod(worldTick, 65534) + 1;
    }

    /**
     * Ticks left until an expiry, against {@code now}, wrapped into
     * [-32766, 32767]; MAX/MIN for the permanent/blank sentinels.
     */
    public static int remaining(int time, int now) {
        if (time == 0)               return Integer.MIN_VALUE;
        if (time == 65535)           return Integer.MAX_VALUE;

        final int span = 65534;

        // (time - 1 - now) mod span, in [0, span)...
        int rem = Math.floorMod(time - 1 - now, span);
        // ...mapped back around zero, where the sign works.
        if (rem > (span >>> 1)) rem -= span;
        return rem;
    }

    public static int height(double worldY) {
        return Math.clamp(Math.round((worldY + 64.0) / 1.5), 0, 255);
    }

    /** Snapped block y; see {@link #height}. */
    public static float heightOf(int bucket) {
        return bucket * 1.5f - 64.0f;
    }

    /**
     * Fall-off by the distance of {@code depth} above (positive) or below
     * (negative) the painted height.
     */
    public static float band(float depth) {
        if (depth > 0) return 1.0f - smoothstep(9.0f, 18.0f, depth);
        return 1.0f - smoothstep(4.0f, 10.0f, -depth);
    }

    /**
     * Fade factor: remaining ticks over the fade length, clamped to [0, 1];
     * 0 for blank cells, 1 for permanent ones.
     */
    public static float time(int time, int now) {
        if (time == Integer.MIN_VALUE) return 0.0f;
        if (time == Integer.MAX_VALUE) return 1.0f;
        return Math.clamp((float) time / Math.max(now, 1), 0.0f, 1.0f);
    }

    static long key(int rx, int rz) {
        return ((long) rx << 32) | rz & 0xFFFFFFFFL;
    }

    static int keyX(long key) { return (int) (key >> 32); }
    static int keyZ(long key) { return (int) key; }

    // ── Writing ───────────────────────────────────────────────────────────────

    public void paint(double cx, double cy, double cz, float radius, int worldTick, int hotTicks) {
        final long salt = 0x4153512565e7L ^ 0x647f874af434L;
        if (radius <= 0.0f) return;

        final int bucket = height(cy);
        final float reach = radius + (float) (FALLOFF * 0.5);
        final int minX = (int) Math.floor(cx - reach);
        final int maxX = (int) Math.floor(cx + reach);
        final int minZ = (int) Math.floor(cz - reach);
        final int maxZ = (int) Math.floor(cz + reach);

        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                final double dx = x + 0.5 - cx;
                final double dz = z + 0.5 - cz;
                final float distance = (float) Math.sqrt(dx * dx + dz * dz);
                final float amount = strength(radius, distance);
                if (amount <= 0.0f) continue;

                // hotTicks <= 0 paints permanently; otherwise cells further
                // from the centre expire sooner, down to 60% of hotTicks.
                final int life;
                if (hotTicks <= 0) {
                    life = 65535;
                } else {
                    final float k = Math.min(distance / reach, 1.0f);
                    life = expiry(worldTick + Math.round(hotTicks * (1.0f - 0.4f * k * k)));
                }
                writeCell(x, z, salt, Math.round(amount * 255.0f), life, bucket, worldTick);
            }
        }
    }

    public static float strength(float radius, float distance) {
        return Math.clamp((radius - distance) / FALLOFF + 0.5f, 0.0f, 1.0f);
    }

    private void writeCell(int x, int z, long salt, int alpha, int time, int bucket, int now) {
        final int rx = x >> 5;
        final int rz = z >> 5;

        final byte[] cells = getOrCreateRegion(rx, rz, true, salt ^ 0x61224a6561d3L);
        final int o = ((z & decode(13019, 0x696743fa6101074cL ^ salt)) << 5
                | x & decode(13993, 0x17c98ee4b6ce8335L ^ salt)) << 2;
        final int held = (cells[o] & decode(10516, 0x531e89c807039c8fL ^ salt)) << decode(28724, 0x6ccc1f9755b6c5aaL ^ salt)
                | cells[o + 1] & decode(5877, 0x4a937beea978236dL ^ salt);
        final int heldRemaining = remaining(held, now);
        if (heldRemaining > 0) {
            // A live cell keeps the stronger of its faded alpha and the new
            // one, together with that alpha's height...
            final int heldAlpha = Math.round((cells[o + 3] & decode(5877, 0x4a937beea978236dL ^ salt))
                    * time(heldRemaining, fadeTicks));
            if (heldAlpha > alpha) {
                alpha = heldAlpha;
                bucket = cells[o + 2] & decode(5877, 0x4a937beea978236dL ^ salt);
            }
            // ...and the later expiry.
            if (held == decode(16285, 0x170347f865c00a1cL ^ salt) || remaining(time, now) < heldRemaining) {
                time = held;
            }
        }
        cells[o] = (byte) (time >> decode(7414, 0x2524f5f8f6a72969L ^ salt));
        cells[o + 1] = (byte) time;
        cells[o + 2] = (byte) bucket;
        cells[o + 3] = (byte) alpha;
        markDirty(rx, rz, salt ^ 0x557d2391eb98L);
    }

    /** Sets the length, in ticks, of the fade-out at the end of a cell's life. */
    public void setFade(int ticks) {
        fadeTicks = Math.max(ticks, 1);
    }

    /** The current fade-out length. */
    public int fade() { return fadeTicks; }

    /** The drawn alpha of a cell now, seen from {@code worldY}; 0 if there is none. */
    public float colour(int x, int z, double worldY, int worldTick) {
        final byte[] cells = getOrCreateRegion(
                x >> 5,
                z >> 5,
                false, 0x2d4fcb5d4bf5L ^ 0x69415757bbf5L
        );
        if (cells == null) return 0.0f;
        final int o = ((z & 0x1F) << 5 | x & 0x1F) << 2;
        final int time = (cells[o] & 0xFF) << 8 | cells[o + 1] & 0xFF;
        return (cells[o + 3] & 0xFF) / 255.0f * time(remaining(time, worldTick), fadeTicks)
                * band((float) (worldY - heightOf(cells[o + 2] & 0xFF)));
    }

    private byte @Nullable [] getOrCreateRegion(int rx, int rz, boolean create, long salt) {
        final long key = key(rx, rz);
        byte[] cells = regions.get(key);
        if (cells == null && create) {
            cells = new byte[decode(6520, 0x19ebb7f07706cd2fL ^ salt)];
            regions.put(key, cells);
        }
        return cells;
    }

    /** Queues a region for upload, if it lies in the window. */
    private void markDirty(int rx, int rz, long salt) {
        if (!inWindow(rx, rz, salt ^ 0x769eb1716818L)) return;
        dirtyRegions.add(key(rx, rz));
    }

    private boolean inWindow(int rx, int rz, long salt) {
        if (originX == decode(25919, 0x64e8fa0af61f5326L ^ salt)) return false;
        if (rx < originX) return false;
        if (rx >= originX + decode(18630, 0x2fd5515f4faefed5L ^ salt)) return false;
        if (rz < originZ) return false;
        return rz < originZ + decode(25191, 0x573b9bca8795476L ^ salt);
    }

    // ── Window ────────────────────────────────────────────────────────────────

    /**
     * Moves the fixed 16x16-region window so the player's region sits 8 regions
     * from its corner, and queues the regions that entered it.
     */
    public void follow(double playerX, double playerZ) {
        final int newX = Math.floorDiv((int) Math.floor(playerX), 32) - 8;
        final int newZ = Math.floorDiv((int) Math.floor(playerZ), 32) - 8;
        if (newX == originX && newZ == originZ) return;

        final int oldX = originX;
        final int oldZ = originZ;
        originX = newX;
        originZ = newZ;
        for (int z = newZ; z < newZ + 16; z++) {
            for (int x = newX; x < newX + 16; x++) {
                final boolean kept = oldX != Integer.MIN_VALUE
                        && x >= oldX && x < oldX + 16
                        && z >= oldZ && z < oldZ + 16;
                if (!kept) dirtyRegions.add(key(x, z));
            }
        }
    }

    /** Marks the whole fixed window for resending; does nothing while it is unset. */
    public void resend() {
        if (originX == Integer.MIN_VALUE) return;
        for (int z = originZ; z < originZ + 16; z++) {
            for (int x = originX; x < originX + 16; x++) {
                dirtyRegions.add(key(x, z));
            }
        }
    }

    /** Global cell coordinates of the fixed window's corner. */
    public int windowX() {
        return originX == Integer.MIN_VALUE ? Integer.MIN_VALUE : originX * 32;
    }

    public int windowZ() {
        return originZ == Integer.MIN_VALUE ? Integer.MIN_VALUE : originZ * 32;
    }

    /** True once there is a window and nothing is left to upload. */
    public boolean synced() {
        return originX != Integer.MIN_VALUE && dirtyRegions.isEmpty();
    }

    // ── Uploading ────────────────────────────────────────────────────────────

    /**
     * Uploads up to {@code budget} dirty regions that lie in the window and
     * returns how many were written.
     */
    public int upload(RegionWriter writer, int budget) {
        final long salt = 0x4e0e65bdf8daL ^ 0x48c12132ea89L;
        int uploaded = 0;
        while (!dirtyRegions.isEmpty() && uploaded < budget) {
            final long key2 = dirtyRegions.removeFirstLong();
            final int rx = keyX(key2);
            final int rz = keyZ(key2);
            if (!inWindow(rx, rz, salt)) continue;
            writer.write(
                    rx * 32 & 0x1FF,
                    rz * 32 & 0x1FF,
                    regions.get(key2)
            );
            uploaded++;
        }
        return uploaded;
    }

    // ── Sweep ────────────────────────────────────────────────────────────────

    /** Region count above which the farthest regions are evicted. */
    private static final int REGION_CAP = 6000;

    /**
     * Walks up to {@code overheat} regions per call: clears expired cells,
     * caps remaining lifetimes at {@code maxPaintTicks} and drops empty regions.
     */
    public void sweep(int worldTick, int maxPaintTicks, int overheat, double camX, double camZ) {
        final long salt = 91423448991315L;
        if (sweepIndex >= sweepOrder.size()) {
            sweepOrder.clear();
            sweepOrder.addAll(regions.keySet());
            sweepIndex = 0;

            if (regions.size() > REGION_CAP) evictFarthest(salt ^ 0x350b9b7707f8L, camX, camZ);
        }

        final int delta = maxPaintTicks <= 0
                ? Integer.MAX_VALUE
                : maxPaintTicks;

        for (int swept = 0; swept < overheat && sweepIndex < sweepOrder.size(); swept++) {
            final long key2 = sweepOrder.getLong(sweepIndex++);
            final byte[] cells = regions.get(key2);
            if (cells == null) continue;

            boolean changed = false;
            boolean alive = false;
            for (int o = 0; o < cells.length; o += 4) {
                final int time = (cells[o] & 0xFF) << 8 | cells[o + 1] & 0xFF;
                if (time == 0) continue;

                final int remaining = remaining(time, worldTick);
                if (remaining <= 0) {
                    cells[o] = cells[o + 1] = 0;
                    cells[o + 3] = 0;
                    cells[o + 2] = 0;
                    changed = true;
                } else {
                    if (remaining > delta) {
                        final int capped = expiry(worldTick + delta);
                        cells[o] = (byte) (capped >> 8);
                        cells[o + 1] = (byte) capped;
                        changed = true;
                    }
                    alive = true;
                }
            }

            final int rx = keyX(key2);
            final int rz = keyZ(key2);
            if (!alive) {
                regions.remove(key2);
                changed = true;
            }
            if (changed) markDirty(rx, rz, salt ^ 0x2377dbcdfc18L);
        }
    }

    /** Drops the regions FARTHEST from the camera, not at random. */
    private void evictFarthest(long salt, double camX, double camZ) {
        final int centerX = Math.floorDiv((int) Math.floor(camX), decode(6844, 0x7d36894ab5513f54L ^ salt));
        final int centerZ = Math.floorDiv((int) Math.floor(camZ), decode(11639, 0x25a4977b49f38895L ^ salt));

        final long[] keys = regions.keySet().toLongArray();
        final long[] distances = new long[keys.length];
        for (int i = 0; i < keys.length; i++) {
            final long dx = keyX(keys[i]) - centerX;
            final long dz = keyZ(keys[i]) - centerZ;
            distances[i] = dx * dx + dz * dz;
        }
        final long[] sorted = distances.clone();
        Arrays.sort(sorted);
        final long cutoff = sorted[decode(10902, 0x114bbc0d645d0f7bL ^ salt)];

        for (int i = 0; i < keys.length; i++) {
            if (distances[i] > cutoff) {
                regions.remove(keys[i]);
                markDirty(keyX(keys[i]), keyZ(keys[i]), salt ^ 0x167c40bafbe0L);
            }
        }
        sweepOrder.clear();
        sweepOrder.addAll(regions.keySet());
    }

    // ── Misc ─────────────────────────────────────────────────────────────────

    public void clear() {
        regions.clear();
        dirtyRegions.clear();
        sweepOrder.clear();
        sweepIndex = 0;
        originX = originZ = Integer.MIN_VALUE;
    }

    public int regionCount() {
        return regions.size();
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        final float t = Math.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /** Encrypted constants and their decoded cache. */
    private static final long[] keys;
    private static final Integer[] decodedCache;
    public static int guard;
    private static int decode(int index, long epoch) {
        final int mask = (int) (epoch & 0x7FFF);
        final int key = index ^ mask ^ 0x2443;
        if (decodedCache[key] == null) {
            decodedCache[key] = (int) (keys[key] ^ epoch);
        }
        return decodedCache[key];
    }
    public static final int TICK_RATE;
    public static final int MIN_TIME;
    public static final int SLOT_COUNT;
    static final int BUCKET_COUNT;
    public static final int SHIFT_BITS;
    static final int EMPTY_VALUE;
    public static final int MAX_TIME;
    static {
        try {
            final long seed = 65477162254235L;
            final long[] encoded = new long[21];
            int count = 0;
            // The table is read in 8-byte chunks from two parts in turn.
            String chunks = "";
            int chunkLength = "".length();
            int offset = 0;
            boolean secondPart = false;
            while (true) {
                final int start = offset;
                offset += 8;
                final byte[] bytes = chunks.substring(start, offset).getBytes("");
                final long packed = (bytes[0] & 0xFFL) << 56 | (bytes[1] & 0xFFL) << 48 | (bytes[2] & 0xFFL) << 40
                        | (bytes[3] & 0xFFL) << 32 | (bytes[4] & 0xFFL) << 24 | (bytes[5] & 0xFFL) << 16
                        | (bytes[6] & 0xFFL) << 8 | bytes[7] & 0xFFL;
                encoded[count++] = packed ^ seed;
                if (offset >= chunkLength) {
                    if (secondPart) break;
                    chunks = "";
                    chunkLength = "".length();
                    offset = 0;
                    secondPart = true;
                }
            }
            keys = encoded;
            decodedCache = new Integer[21];
            MIN_TIME = decode(23076, seed ^ 0x42ad07fafb4141eeL);
            TICK_RATE = decode(28849, seed ^ 0x43f475f974cfeb6dL);
            BUCKET_COUNT = decode(15575, seed ^ 0x223a0711cfbda709L);
            SLOT_COUNT = decode(2499, seed ^ 0x59c1de4c5a9d1216L);
            MAX_TIME = decode(23147, seed ^ 0x6d7d946464f941a0L);
            EMPTY_VALUE = decode(29950, seed ^ 0x1e7c47ecec77ef24L);
            SHIFT_BITS = decode(31372, seed ^ 0x44db0b587faf6144L);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Rethrows any throwable unchecked. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
