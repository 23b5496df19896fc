/*
 * Generates the hit-splash texture atlas from fixed seeds. bake() builds each of eight tiles by
 * drawing random primitives into an SdfShape, using makeRoundSplash for the first four tiles and
 * makeLineSplash for the rest. renderSplash then samples that shape's signed distance at every
 * pixel and writes two soft coverage bands, a noise value and opaque alpha into one RGBA byte
 * array, which downsample halves four times to make the level chain. SeededRandom supplies every
 * random draw, so each shape depends only on its seed and the order of calls, and distance()
 * rebuilds a shape from the same seeds to query it outside the bake. Integer and long tuning
 * values come from keyed tables filled in static initializers and cached on first lookup.
 */
package dev.bellevo.features.hitsplash;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Procedurally bakes the hit-splash atlas. Eight splash sprites (four round, four streaked) are each described as a
 * signed distance field of circles and uneven capsules blended with smin(), rasterized into a 4 x 2 grid of 256-pixel
 * tiles and followed by a chain of half-size levels.
 */
final class HitSplashAtlas {
    /** Distance-field pixels per world unit inside a tile. */
    static final float PIXELS_PER_UNIT = 54f;
    /** Feather widths, in pixels, of the near (red) and far (green) coverage bands. */
    static final float SOFTNESS_NEAR = 12f;
    static final float SOFTNESS_FAR = 64f;
    /** Shape parameter of each streaked variant: streak length, drip size and how directional the spray is. */
    private static final float[] LAYER_SCALES = {0.85F, 0.55F, 0.12F, 1.0F};
    private static final float PI = (float) Math.PI;
    /**
     * Keyed table read by constant(); an entry is XORed with the caller's key on its first lookup.
     */
    private static final long[] ENCODED_CONSTANTS;
    /**
     * Caches each looked-up value at the same index as ENCODED_CONSTANTS; null marks an entry not
     * yet computed.
     */
    private static final Integer[] CONSTANT_CACHE;

    static {
        try {
            long key = 29750412543180L;
            long[] constants = new long[13];
            // The second call continues at the index the first one returned, so both reads fill
            // one array back to back.
            int count = decode("", key, constants, 0);
            decode("", key, constants, count);
            ENCODED_CONSTANTS = constants;
            CONSTANT_CACHE = new Integer[13];
        } catch (Throwable thrown) {
            // Rethrows unchanged, checked exceptions included; writing it as a throw lets the
            // final fields count as definitely assigned on every normal path.
            throw sneakyThrow(thrown);
        }
    }

    private HitSplashAtlas() {
    }

    /** Bakes the 1024 x 512 atlas of eight tiles plus four successively halved copies of it. */
    static byte[][] bake() {
        // Both derived keys are XORed again into each constant lookup below, so they must stay in
        // step with the ids used there.
        long key = 81758281148054L;
        long renderKey = key ^ 0x19919302347L;
        long downsampleKey = key ^ 0x43274a601fe3L;
        // 1024 x 512 pixels at four bytes each; every tile writes its own 256-pixel block in
        // place.
        byte[] atlas = new byte[2097152];
        for (int tile = 0; tile < 8; tile++) {
            // Tiles 0-3 are round splashes seeded 11-14; tiles 4-7 are streaked ones seeded
            // 101-104 with LAYER_SCALES[0..3]. Each tile gets its own generator, so changing one
            // tile's draws leaves the others as they are.
            SdfShape shape = tile < 4
                    ? makeRoundSplash(new SeededRandom(11 + tile))
                    : makeLineSplash(new SeededRandom(101 + tile - 4), LAYER_SCALES[tile - 4]);
            // Example: tile 5 gives column 5 % 4 = 1 and row 5 / 4 = 1, so it starts at pixel
            // (256, 256). The blue noise uses a third seed series, 977 + tile.
            renderSplash(shape, new SeededRandom(977 + tile), atlas, renderKey,
                    tile % 4 * 256, tile / 4 * 256);
        }
        // Each further level is a 2x2 box average of the previous one.
        byte[][] mips = new byte[5][];
        mips[0] = atlas;
        for (int level = 1; level < 5; level++)
            mips[level] = downsample(mips[level - 1], downsampleKey, 1024 >> level - 1, 512 >> level - 1);
        return mips;
    }

    /** Signed distance of the given splash shape at (x, y), in shape units. */
    static float distance(boolean round, int tile, float x, float y) {
        // Uses the seeds bake() uses: 11 + tile for a round tile and 101 + tile with
        // LAYER_SCALES[tile] for a streaked one, so tile is 0-3 for both kinds, and a streaked
        // tile outside that range throws. The whole shape is rebuilt on every call.
        return (round ? makeRoundSplash(new SeededRandom(11 + tile)) : makeLineSplash(new SeededRandom(101 + tile), LAYER_SCALES[tile])).distance(x, y);
    }

    /** Rasterizes one tile: coverage bands in red and green, value noise in blue, opaque alpha. */
    private static void renderSplash(SdfShape shape, SeededRandom rng, byte[] atlas, long constantKey, int originX, int originY) {
        // The noise is drawn from rng before any pixel is written; its grid size comes from a
        // keyed constant.
        float[] disturbance = smoothNoise(rng, constantKey ^ 0x707bb50fe44fL, constant(31925, 0x22a831590ee9be5fL ^ constantKey));
        int tileSize = constant(11092, 0x41f8d2a6b5f769b6L ^ constantKey);
        int atlasWidth = constant(23526, 0x7e3ef3525947990aL ^ constantKey);
        for (int row = 0; row < tileSize; row++) {
            // Pixel centres, relative to the shape's origin in the middle of the tile.
            float worldY = (row + 0.5F - 128F) / PIXELS_PER_UNIT;
            for (int col = 0; col < tileSize; col++) {
                float worldX = (col + 0.5F - 128F) / PIXELS_PER_UNIT;
                // Scaling by PIXELS_PER_UNIT turns the distance into pixels, so the softness
                // widths are in pixels too.
                float screenPx = shape.distance(worldX, worldY) * PIXELS_PER_UNIT;
                // Row-major offset over the full atlas width, not the tile width, at four bytes
                // per pixel.
                int pixel = ((originY + row) * atlasWidth + originX + col) * 4;
                atlas[pixel] = encodeAlpha(screenPx, SOFTNESS_NEAR);
                atlas[pixel + 1] = encodeAlpha(screenPx, SOFTNESS_FAR);
                // Every noise value lies in [0, 1), because grid values are next() draws and the
                // blend weights stay in [0, 1], so the scaled result fits in a byte.
                atlas[pixel + 2] = (byte) Math.round(disturbance[row * tileSize + col] * 255f);
                atlas[pixel + 3] = (byte) 255;
            }
        }
    }

    /** Coverage for a signed distance in pixels: 1 at -softness or less, 0 at +softness or more. */
    private static byte encodeAlpha(float screenPx, float softness) {
        // A linear ramp: distance 0 gives 0.5, which rounds to 128; with softness 12, -6 px gives
        // 0.75 (191) and +12 px or more gives 0.
        return (byte) Math.round(Math.clamp(0.5F - screenPx / (2F * softness), 0F, 1F) * 255F);
    }

    /** One 2x2 box-blur step over all four channels, rounding half up. */
    private static byte[] downsample(byte[] source, long constantKey, int width, int height) {
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        byte[] target = new byte[halfWidth * halfHeight * 4];
        for (int y = 0; y < halfHeight; y++) {
            for (int x = 0; x < halfWidth; x++) {
                for (int channel = 0; channel < 4; channel++) {
                    int tap0 = source[((2 * y) * width + 2 * x) * 4 + channel] & constant(7477, 0x25045f065408e37aL ^ constantKey);
                    int tap1 = source[((2 * y) * width + 2 * x + 1) * 4 + channel] & constant(22242, 0x3c375754650028a8L ^ constantKey);
                    int tap2 = source[((2 * y + 1) * width + 2 * x) * 4 + channel] & constant(22242, 0x3c375754650028a8L ^ constantKey);
                    int tap3 = source[((2 * y + 1) * width + 2 * x + 1) * 4 + channel] & constant(22242, 0x3c375754650028a8L ^ constantKey);
                    // Adding 2 before the integer division rounds to nearest: taps 10, 11, 11 and
                    // 11 sum to 43, and (43 + 2) / 4 = 11.
                    target[(y * halfWidth + x) * 4 + channel] = (byte) ((tap0 + tap1 + tap2 + tap3 + 2) / 4);
                }
            }
        }
        return target;
    }

    // ------------------------------------------------------------------ noise

    /** Smoothstep-eased bilinear value noise over a wrapping size x size grid of random values. */
    private static float[] smoothNoise(SeededRandom rng, long constantKey, int size) {
        // All size * size next() draws happen before any field value is computed.
        float[] grid = new float[size * size];
        for (int i = 0; i < grid.length; i++) grid[i] = rng.next();
        float[] field = new float[constant(10984, 0x686b873b3a0f8c47L ^ constantKey)];
        int rows = constant(20025, 0x4df5014c224e6899L ^ constantKey);
        int columns = constant(11092, 0x41f8a2dd00f88df9L ^ constantKey);
        for (int y = 0; y < rows; y++) {
            // Example: with size 4, y = 100 gives 400 / 256 = 1.5625, so y0 is 1 and ty =
            // smoothstep(0.5625), about 0.59.
            float gy = y * size / 256F;
            int y0 = (int) gy;
            float ty = smoothstep(gy - y0);
            for (int x = 0; x < columns; x++) {
                float gx = x * size / 256F;
                int x0 = (int) gx;
                float tx = smoothstep(gx - x0);
                float a = grid[y0 % size * size + x0 % size];
                // Indices wrap modulo size, so the last cell blends back toward column or row 0
                // instead of reading past the grid.
                float b = grid[y0 % size * size + (x0 + 1) % size];
                float c = grid[(y0 + 1) % size * size + x0 % size];
                float d = grid[(y0 + 1) % size * size + (x0 + 1) % size];
                field[y * columns + x] = (a + (b - a) * tx) * (1F - ty) + (c + (d - c) * tx) * ty;
            }
        }
        return field;
    }

    /**
     * The cubic 3t^2 - 2t^3 maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends, so
     * cell borders show no crease.
     */
    private static float smoothstep(float fraction) {
        return fraction * fraction * (3F - 2F * fraction);
    }

    /** With the given chance a gaussian angle around 0, clamped to +-2.4 rad; otherwise a uniform angle. */
    private static float randomAngle(SeededRandom rng, float spreadChance, float clusterSpread) {
        // Clustered angles centre on 0, the +x direction; the clamp keeps gaussian tails out of
        // the back of the shape.
        if (rng.next() < spreadChance) {
            return Math.clamp(rng.gauss() * clusterSpread, -2.4F, 2.4F);
        }
        return rng.range(-PI, PI);
    }

    // ---------------------------------------------------------------- shapes

    /** Round splat: overlapping blobs with a fringe of flecks, tendrils and drifting droplets. */
    private static SdfShape makeRoundSplash(SeededRandom rng) {
        SdfShape shape = new SdfShape();
        // Each count truncates a float draw in [min, max). The first blob's weight never acts as a
        // blend width, because SdfShape.distance takes the first primitive's distance as it is.
        int blobs = (int) rng.range(6F, 9F);
        for (int i = 0; i < blobs; i++) {
            float angle = rng.range(-PI, PI);
            float r = rng.range(0F, 0.32F);
            // Blob centres lie up to 0.32 units from (0.05, 0) and blend with width 0.30 into one
            // soft mass.
            shape.circle(0.05F + r * cos(angle), r * sin(angle), rng.range(0.26F, 0.42F), i == 0 ? -1F : 0.30F);
        }
        int flecks = (int) rng.range(10F, 16F);
        for (int i = 0; i < flecks; i++) {
            float angle = rng.range(-PI, PI);
            // Flecks sit on a ring 0.38-0.50 out and blend narrowly (0.10), so they read as bumps
            // on the rim.
            float r = rng.range(0.38F, 0.50F);
            shape.circle(0.05F + r * cos(angle), r * sin(angle), rng.range(0.05F, 0.11F), 0.10F);
        }
        int tendrils = (int) rng.range(9F, 14F);
        for (int i = 0; i < tendrils; i++) {
            float baseAngle = randomAngle(rng, 0.70F, 0.80F);
            float c = cos(baseAngle);
            float s = sin(baseAngle);
            // Tendrils reach further forward: angle 0 gives 1.22 and angle pi gives 0.78.
            float reach = 1F + 0.22F * c;
            float roll = rng.next();
            // The roll picks the kind: below 0.40 a long thin tendril with a bead at its tip,
            // below 0.75 a short thick lobe, otherwise a medium thin streak.
            if (roll < 0.40F) {
                float h = rng.range(0.95F, 1.40F) * reach;
                boolean rounded = rng.next() < 0.40F;
                // A rounded tendril stops 0.10-0.18 short of h while the bead centre lies past h,
                // leaving a gap; it joins with a hard minimum (weight 0), the others with a 0.05
                // blend.
                float end = h - (rounded ? rng.range(0.10F, 0.18F) : 0F);
                shape.capsule(0.28F * c, 0.28F * s, end * c, end * s, rng.range(0.10F, 0.14F), rng.range(0.022F, 0.035F), 0.18F);
                float bead = rng.range(0.05F, 0.085F);
                shape.circle((h + bead * 0.5F) * c, (h + bead * 0.5F) * s, bead, rounded ? 0F : 0.05F);
            } else if (roll < 0.75F) {
                float h = rng.range(0.58F, 0.82F) * reach;
                shape.capsule(0.3F * c, 0.3F * s, h * c, h * s, rng.range(0.13F, 0.18F), rng.range(0.07F, 0.10F), 0.18F);
            } else {
                float h = rng.range(0.80F, 1.15F) * reach;
                shape.capsule(0.3F * c, 0.3F * s, h * c, h * s, rng.range(0.05F, 0.075F), rng.range(0.012F, 0.02F), 0.14F);
            }
        }
        int droplets = (int) rng.range(14F, 24F);
        for (int i = 0; i < droplets; i++) {
            float angle = randomAngle(rng, 0.65F, 0.75F);
            // Droplets lie 1 to 1.85 units out, up to 10 percent further toward +x; about 15
            // percent are drawn 1.6 times larger.
            float dist = rng.range(1F, 1.85F) * (1F + 0.1F * cos(angle));
            float size = rng.range(0.016F, 0.05F) * (rng.next() < 0.15F ? 1.6F : 1F);
            float c = cos(angle);
            float s = sin(angle);
            if (rng.next() < 0.40F) {
                float off = rng.range(0.05F, 0.14F);
                // The capsule is 0.45 * size at its inner end and size at its outer end, giving a
                // teardrop that points back at the splash.
                shape.capsule((dist - off) * c, (dist - off) * s, dist * c, dist * s, size * 0.45F, size, 0F);
            } else {
                shape.circle(dist * c, dist * s, size, 0F);
            }
        }
        return shape;
    }

    /** Streaked splash along +x; a larger variant value stretches the streak and aims the spray forward. */
    private static SdfShape makeLineSplash(SeededRandom rng, float variant) {
        SdfShape shape = new SdfShape();
        // The streak's half-length grows with variant: 0.12 gives 0.096 and 1.0 gives 0.36.
        float streakLength = 0.06F + 0.30F * variant;
        float streakRadius = rng.range(0.29F, 0.33F);
        float streakHalf = streakRadius * (0.86F - 0.14F * variant);
        // The front end is narrower than the back; with variant 1.0 its radius is 0.72 of
        // streakRadius. The small random y at the front tilts the streak slightly.
        shape.capsule(-streakLength, 0F, streakLength, rng.range(-0.03F, 0.03F), streakRadius, streakHalf, -1F);
        // streakLen and streakHalfW are the semi-axes of an ellipse around the body, which
        // radiusAt uses to place mist, spikes and ring droplets against its edge. Example: variant
        // 1.0 and radius 0.31 give 0.6545 and 0.2945.
        float streakLen = streakLength + streakRadius * 0.95F;
        float streakHalfW = streakRadius * 0.95F;
        int mist = (int) rng.range(8F, 13F);
        for (int i = 0; i < mist; i++) {
            float angle = rng.range(-PI, PI);
            // Mist sits 8 percent inside the ellipse, so it softens the outline.
            float r = radiusAt(streakLen, streakHalfW, angle) * 0.92F;
            shape.circle(r * cos(angle), r * sin(angle), rng.range(0.04F, 0.075F), 0.06F);
        }
        int spikes = (int) rng.range(5F, 9F);
        for (int i = 0; i < spikes; i++) {
            // Variants above 0.40 (0.55, 0.85 and 1.0 in LAYER_SCALES) aim spikes forward; 0.12
            // spreads them all round.
            float angle = variant > 0.40F ? randomAngle(rng, 0.75F, 0.95F) : rng.range(-PI, PI);
            float c = cos(angle);
            float s = sin(angle);
            float base = radiusAt(streakLen, streakHalfW, angle);
            // Forward spikes grow longer: at c = 1 with variant 1.0 the extra length is scaled by
            // 1.8, while spikes with c <= 0 keep the plain 0.05-0.18.
            float tip = base + rng.range(0.05F, 0.18F) * (1F + 0.8F * variant * Math.max(c, 0F));
            // Starting at 0.75 of the edge radius buries the spike's root in the body, where the
            // 0.1 blend joins them.
            shape.capsule(base * 0.75F * c, base * 0.75F * s, tip * c, tip * s,
                    rng.range(0.055F, 0.08F), rng.range(0.014F, 0.022F), 0.1F);
            if (rng.next() < 0.35F) {
                float bead = rng.range(0.02F, 0.034F);
                float beadDist = tip + bead * 0.5F;
                shape.circle(beadDist * c, beadDist * s, bead, 0.025F);
            }
        }
        int ring = (int) rng.range(3F, 7F);
        for (int i = 0; i < ring; i++) {
            float angle = variant > 0.40F ? randomAngle(rng, 0.7F, 0.9F) : rng.range(-PI, PI);
            // Ring droplets float 0.1-0.32 units beyond the body edge and use a hard minimum, so
            // they stay separate.
            float r = radiusAt(streakLen, streakHalfW, angle) + rng.range(0.1F, 0.32F);
            shape.circle(r * cos(angle), r * sin(angle), rng.range(0.016F, 0.034F), 0F);
        }
        // Chain of shrinking drips trailing off the front of the streak.
        if (variant > 0.30F) {
            float start = streakLen + rng.range(0.1F, 0.18F);
            float join = rng.range(-0.04F, 0.04F);
            // Drip radius scales with variant, and each later drip is 0.6-0.78 times the one
            // before it.
            float radius = rng.range(0.07F, 0.10F) * variant;
            float drift = rng.range(-0.14F, 0.14F);
            int sprouts = (int) rng.range(1F, 4F);
            for (int s = 0; s < sprouts; s++) {
                // Only the first drip may be joined, half the time, by a thin capsule whose far
                // radius is 60 percent of the drip's radius.
                if (s == 0 && rng.next() < 0.5F) {
                    shape.capsule(streakLen - 0.05F, 0F, start, join, 0.035F, radius * 0.6F, 0.04F);
                }
                shape.circle(start, join, radius, 0F);
                float step = rng.range(0.18F, 0.30F);
                start += step;
                // Each drip moves forward by step and sideways by step * drift plus jitter, so the
                // chain bends gently.
                join += step * drift + rng.range(-0.03F, 0.03F);
                radius *= rng.range(0.6F, 0.78F);
            }
        }
        int straggle = (int) rng.range(3F, 8F);
        for (int i = 0; i < straggle; i++) {
            float angle = variant > 0.40F ? rng.range(-1.5F, 1.5F) : rng.range(-PI, PI);
            float r = rng.range(0.7F, 1.35F);
            shape.circle(r * cos(angle), r * sin(angle), rng.range(0.012F, 0.028F), 0F);
        }
        return shape;
    }

    /** Radius of the ellipse with semi-axes ax and ay in the direction of the given angle. */
    private static float radiusAt(float ax, float ay, float angle) {
        float dx = cos(angle) / ax;
        float dy = sin(angle) / ay;
        // Polar radius of an ellipse: with semi-axes 2 and 1, angle 0 gives 2 and angle pi/2 gives
        // 1.
        return 1F / (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float cos(float angle) {
        return (float) Math.cos(angle);
    }

    private static float sin(float angle) {
        return (float) Math.sin(angle);
    }

    /** Quadratic smooth minimum with blend width k; k <= 0 gives the plain minimum. */
    static float smin(float a, float b, float k) {
        // A blend width of zero or less, as the hard-joined circles use, falls back to the exact
        // minimum.
        if (k <= 0F) return Math.min(a, b);
        float h = Math.max(k - Math.abs(a - b), 0F) / k;
        // The result is never above min(a, b) and dips at most k/4 below it, when a equals b.
        // Example: a = 0.1, b = 0.2, k = 0.3 gives h = 2/3 and 0.1 - 0.0333 = 0.0667; when |a - b|
        // >= k, h is 0.
        return Math.min(a, b) - h * h * k * (1F / 4F);
    }

    /** Signed distance from (x, y) to a capsule running from (ax, ay) with radius ra to (bx, by) with radius rb. */
    static float unevenCapsule(float x, float y, float ax, float ay, float bx, float by, float ra, float rb) {
        float pax = x - ax;
        float pay = y - ay;
        float bax = bx - ax;
        float bay = by - ay;
        // h is the squared length of a-b, so u is the fraction along it (0 at a, 1 at b) and side
        // is the unsigned perpendicular offset in the same scale. The endpoints must differ, or
        // these divisions are by zero.
        float h = bax * bax + bay * bay;
        float side = Math.abs((pax * bay - pay * bax) / h);
        float u = (pax * bax + pay * bay) / h;
        float dr = ra - rb;
        // The 1e-9 floor keeps the root real when the radius difference reaches the segment
        // length.
        float nearest = (float) Math.sqrt(Math.max(h - dr * dr, 1e-9F));
        float edgeX = nearest * u - dr * side;
        float edgeY = nearest * side + dr * u;
        float cx = side * side + u * u;
        // Before the cap at a: sqrt(h * (side^2 + u^2)) is the plain distance to a, less ra.
        if (edgeX < 0F) return (float) Math.sqrt(h * cx) - ra;
        // Past the cap at b: h * ((u - 1)^2 + side^2) is the squared distance to b, so this
        // returns that distance less rb.
        if (edgeX > nearest) return (float) Math.sqrt(Math.max(h * (cx + 1F - 2F * u), 0F)) - rb;
        return edgeY - ra;
    }

    /** Looks up an encoded integer constant and caches it. */
    private static int constant(int id, long key) {
        // The index comes from id and the low 15 bits of key; it must fall in 0-12, or the array
        // access throws.
        int index = id ^ (int) (key & 0x7fffL) ^ 0x4738;
        if (CONSTANT_CACHE[index] == null) {
            // The stored value is XORed with the full key and narrowed to int; caching the boxed
            // result means later calls skip this step.
            CONSTANT_CACHE[index] = (int) (ENCODED_CONSTANTS[index] ^ key);
        }
        return CONSTANT_CACHE[index];
    }

    /** Reads consecutive 8-byte big-endian values of data, XORed with key, into target from start; returns the next index. */
    private static int decode(String data, long key, long[] target, int start) throws UnsupportedEncodingException {
        int offset = 0;
        do {
            byte[] bytes = data.substring(offset, offset + 8).getBytes("");
            offset += 8;
            long value = 0L;
            for (int i = 0; i < 8; i++) {
                // Packs big-endian, and & 0xFF stops sign extension, so the bytes 0x01 then 0xFF
                // give 0x01FF rather than a negative value.
                value = value << 8 | bytes[i] & 0xFFL;
            }
            // The post-increment leaves start at the next free slot, which is returned so a later
            // call can append after it.
            target[start++] = value ^ key;
        } while (offset < data.length());
        return start;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable, checked or not, leave a method that declares only
        // T, which callers infer as RuntimeException.
        throw (T) thrown;
    }

    /** Counter-based generator: each step adds a fixed odd increment to the state and mixes it. */
    static final class SeededRandom {
        /** Lookup key of the mixing constants. */
        private static final long MIX_KEY = 0x1779b12140fdL;
        private static final long[] ENCODED_INTS;
        private static final Integer[] INT_CACHE;
        private static final long[] ENCODED_LONGS;
        private static final Long[] LONG_CACHE;

        static {
            try {
                long key = 13738676243034L;
                long[] ints = new long[3];
                decode("", key, ints, 0);
                ENCODED_INTS = ints;
                INT_CACHE = new Integer[3];
                long[] longs = new long[2];
                decode("", key, longs, 0);
                ENCODED_LONGS = longs;
                LONG_CACHE = new Long[2];
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        private long state;

        SeededRandom(long seed) {
            // The seed is XORed with a fixed offset and mixed, so nearby seeds such as 11 and 12
            // are not used as raw states.
            this.state = mix(seed ^ 0x632be59bd9b4e019L);
        }

        float next() {
            // Each value depends only on the seed and the number of earlier draws, so shape code
            // must keep its draw order to reproduce a tile.
            this.state += -7046029254386353131L;
            // The top 24 bits fit a float mantissa exactly, so bits / 2^24 lies in [0, 1): 2^23
            // gives 0.5, and the largest value is 1 - 2^-24.
            long bits = mix(this.state) >>> 40;
            return bits / (float) (1L << 24);
        }

        float range(float min, float max) {
            return min + (max - min) * next();
        }

        float gauss() {
            // Box-Muller transform using two draws per call; flooring u at 1e-7 keeps log away
            // from 0 and caps |gauss()| near 5.68.
            float u = Math.max(next(), 1e-7F);
            float v = next();
            return (float) (Math.sqrt(-2D * Math.log(u)) * Math.cos(2D * Math.PI * v));
        }

        private static long mix(long value) {
            value = (value ^ value >>> intConstant(15402, 0x7a79923d7e867237L ^ MIX_KEY)) * longConstant(30657, 0x3674eeaf95c37144L ^ MIX_KEY);
            value = (value ^ value >>> intConstant(7820, 0x43539c2ea2145093L ^ MIX_KEY)) * longConstant(20617, 0x42f25ef0b77cd60dL ^ MIX_KEY);
            return value ^ value >>> intConstant(18962, 0xeb3752cc98e840eL ^ MIX_KEY);
        }

        private static int intConstant(int id, long key) {
            int index = id ^ (int) (key & 0x7fffL) ^ 0xee0;
            if (INT_CACHE[index] == null) {
                INT_CACHE[index] = (int) (ENCODED_INTS[index] ^ key);
            }
            return INT_CACHE[index];
        }

        private static long longConstant(int id, long key) {
            int index = (id ^ (int) key ^ 0x4679) & 0x7fff;
            if (LONG_CACHE[index] == null) {
                LONG_CACHE[index] = ENCODED_LONGS[index] ^ key;
            }
            return LONG_CACHE[index];
        }
    }

    /**
     * Circles and uneven capsules whose distances are smooth-min blended. Each entry also carries a bounding circle so
     * primitives that cannot affect the result are skipped.
     */
    private static final class SdfShape {
        /**
         * One float[] per primitive, starting with its kind flag: a circle is [0, cx, cy, r,
         * weight, bound cx, bound cy, bound r] and a capsule is [1, ax, ay, bx, by, ra, rb,
         * weight, mid x, mid y, bound r]. List order is blend order.
         */
        private final List<float[]> shapeParams = new ArrayList<>();

        void circle(float cx, float cy, float r, float weight) {
            this.shapeParams.add(new float[]{0F, cx, cy, r, weight, cx, cy, r});
        }

        void capsule(float ax, float ay, float bx, float by, float ra, float rb, float weight) {
            float cx = (ax + bx) * 0.5F;
            float cy = (ay + by) * 0.5F;
            // Half the segment length plus the larger end radius encloses the whole capsule around
            // the segment's midpoint.
            float boundRadius = (float) Math.hypot(bx - ax, by - ay) * 0.5F + Math.max(ra, rb);
            this.shapeParams.add(new float[]{1F, ax, ay, bx, by, ra, rb, weight, cx, cy, boundRadius});
        }

        float distance(float x, float y) {
            // Float.MAX_VALUE marks that no primitive has been taken yet; an empty shape returns
            // it unchanged.
            float fudge = Float.MAX_VALUE;
            for (float[] shapeParam : this.shapeParams) {
                float weight = shapeParam[0] == 0F ? shapeParam[4] : shapeParam[7];
                float boundCx = shapeParam[0] == 0F ? shapeParam[5] : shapeParam[8];
                float boundCy = shapeParam[0] == 0F ? shapeParam[6] : shapeParam[9];
                float boundRadius = shapeParam[0] == 0F ? shapeParam[7] : shapeParam[10];
                float dst = (float) Math.hypot(x - boundCx, y - boundCy) - boundRadius;
                // Outside its bound a primitive's true distance is at least dst, and smin changes
                // nothing once the gap reaches the blend width, so skipping here leaves the result
                // exact. Negative weights count as 0.
                if (fudge != Float.MAX_VALUE && dst >= fudge + Math.max(weight, 0F)) continue;
                float shapeDst;
                if (shapeParam[0] == 0F) {
                    shapeDst = (float) Math.hypot(x - shapeParam[1], y - shapeParam[2]) - shapeParam[3];
                } else {
                    shapeDst = unevenCapsule(x, y, shapeParam[1], shapeParam[2], shapeParam[3], shapeParam[4], shapeParam[5], shapeParam[6]);
                }
                // The first primitive seeds the running distance without a blend; later ones fold
                // in with their own weight, so reordering primitives changes the field.
                fudge = fudge == Float.MAX_VALUE ? shapeDst : smin(fudge, shapeDst, weight);
            }
            return fudge;
        }
    }
}
