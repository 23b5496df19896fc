package dev.bellevo.features.trail;

import dev.bellevo.anim.Easing;

/**
 * Drives one trail: the ribbon path and the wake particles behind the player, plus a
 * smoothed movement speed and a tracked ground level.
 */
final class TrailEmitter {
    /** Position samples of the ribbon. */
    final TrailPath path = new TrailPath();
    /** Wake particles. */
    final ParticlePool particles = new ParticlePool();

    /** Movement speed, eased toward the rate measured each frame. */
    private float speed;

    /** The last position seen, for the per-frame displacement. */
    private double lastX;
    private double lastY;
    private double lastZ;
    private boolean hasLast;

    /**
     * Fractional remainder of the particle spawn amount, carried into the next frame
     * so that frequent updates still produce a steady number of particles.
     */
    private float emitCarry;

    /** State of the xorshift generator used for particle scatter and colours. */
    private int rngState;

    boolean visible;

    /** Lowest foot height since the last reset; NaN until {@link #ground} sets it. */
    private double groundLevel = Double.NaN;

    private static final long[] ENCODED_CONSTANTS;
    private static final Integer[] CONSTANT_CACHE;

    static {
        try {
            final long key = 12363110063594L;
            final long[] table = new long[9];
            int slot = 0;
            // Two encoded blocks, read as big-endian 8-byte words
            for (String block : new String[] {"", ""}) {
                int offset = 0;
                do {
                    final byte[] bytes = block.substring(offset, offset + 8).getBytes("");
                    offset += 8;
                    long word = 0L;
                    for (int b = 0; b < 8; b++) {
                        word = word << 8 | bytes[b] & 0xffL;
                    }
                    table[slot++] = word ^ key;
                } while (offset < block.length());
            }
            ENCODED_CONSTANTS = table;
            CONSTANT_CACHE = new Integer[9];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    TrailEmitter(int seed) {
        // Any seed works; setting the low bit keeps the xorshift state non-zero.
        rngState = seed * 0x2545_F491 | 1;
    }

    /**
     * Feeds this frame's player position: updates the smoothed speed, extends and trims the
     * ribbon, advances the particles and, for the particle style, emits new ones along the
     * distance moved.
     */
    void follow(double playerX, double playerY, double playerZ,
                    double time, float frameDt, TrailStyle style, int[] palette,
                    float radius, float fade) {
        // Keys for the encoded constants used while emitting
        long key = 0x4c0abea7fe88L ^ 0x79a156da6c9bL;
        int keyHigh = (int) (key >>> 32);
        int keyMid = (int) (key << 32 >>> 48);
        int keyLow = (int) (key << 48 >>> 48);
        // Speed from this frame's displacement.
        if (hasLast && frameDt > 0f) {
            float distance = (float) Math.sqrt(
                    (playerX - lastX) * (playerX - lastX)
                            + (playerY - lastY) * (playerY - lastY)
                            + (playerZ - lastZ) * (playerZ - lastZ));
            // A jump of more than 8 blocks in one frame is a teleport, not movement.
            float rate = distance > 8f ? 0f : distance / frameDt;
            speed += (rate - speed) * (1f - (float) Math.exp(-frameDt * 10f));
        }

        double prevX = hasLast ? lastX : playerX;
        double prevY = hasLast ? lastY : playerY;
        double prevZ = hasLast ? lastZ : playerZ;

        hasLast = true;
        lastX = playerX;
        lastY = playerY;
        lastZ = playerZ;

        // Extend the ribbon and drop samples older than the fade window.
        path.follow(playerX, playerY, playerZ, time);
        path.trim(time, fade);

        particles.update(frameDt);

        if (frameDt > 0f && style == TrailStyle.PARTICLES) {
            emitParticles(keyHigh, prevX, prevY, prevZ, playerX, playerY, playerZ,
                    keyMid, (short) keyLow, frameDt, palette, radius, fade);
        }
    }

    /**
     * Tracks the ground under the player: the level is set to {@code reset} on {@code restart}
     * (or to {@code shoeY} while unset) and otherwise only moves down. Returns the ground level
     * while the feet are less than 1.3 above it, the feet height once they are more than 2.6
     * above it, and a smoothstep blend in between.
     */
    double ground(boolean restart, double reset, double shoeY) {
        if (restart || Double.isNaN(groundLevel)) {
            groundLevel = restart ? reset : shoeY;
        } else if (shoeY < groundLevel) {
            groundLevel = shoeY;
        }
        final float h = (float) (shoeY - groundLevel);
        final float t = Easing.smoothstep(1.3f, 2.6f, h);
        return groundLevel + (shoeY - groundLevel) * t;
    }

    /**
     * Ages the ribbon and particles without adding a sample, and forgets the last position
     * so that the next sample is not counted as movement.
     */
    void idle(double time, float dt, float trailFade) {
        path.trim(time, trailFade);
        particles.update(dt);
        hasLast = false;
        speed = 0f;
    }

    /** Whether the ribbon and the wake particles have both faded out. */
    boolean finished(double time, float trailFade) {
        return !path.visible(time, trailFade) && particles.count() == 0;
    }

    /** Resets all state. */
    void clear() {
        path.clear();
        particles.clear();
        hasLast = false;
        speed = 0f;
        emitCarry = 0f;
        groundLevel = Double.NaN;
    }

    /** The current smoothed speed. */
    float speed() {
        return speed;
    }

    /**
     * Spawns particles spread along the segment moved this frame, at a rate that follows the
     * clamped smoothed speed; the fractional remainder carries over to the next frame.
     */
    private void emitParticles(int keyHigh, double prevX, double prevY, double prevZ,
                                   double x, double y, double z, int keyMid, short keyLow, float dt,
                                   int[] palette, float radius, float fade) {
        long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
        long rngKey = key ^ 0x4fb303d6aadfL;
        long colorKey = key ^ 0x65980721080bL;
        // In traced mode the clamped speed alone gives the count and at most one particle spawns.
        final boolean traced = TrailRenderer.traced;
        final float clampedSpeed = Math.min(speed, 12f);
        float bunStir = clampedSpeed;
        if (!traced) {
            if (bunStir < 0.4f) {
                return;
            }
            emitCarry += clampedSpeed * 6.5f * dt;
            bunStir = emitCarry;
        }
        final int count = Math.min((int) bunStir, constant(20346, 0x6e5960856a98195L ^ key));
        emitCarry -= (float) (int) emitCarry;
        for (int i = 0; i < count; i++) {
            final float u = next(rngKey);
            double px = prevX + (x - prevX) * u;
            final double py = prevY + (y - prevY) * u + 0.05;
            double pz = prevZ + (z - prevZ) * u;
            final float angle = next(rngKey) * 6.2831855f;
            // The square root of the radial draw spreads points evenly over the disc.
            final float side = (float) Math.sqrt(next(rngKey)) * 0.3f * radius;
            final float lift = next(rngKey);
            final float rise = lift * lift * 1.05f * radius;
            final float size = (0.09f + 0.07f * next(rngKey) * next(rngKey)) * radius;
            // Random sideways drift, upward velocity and upward acceleration; lifetime scaled by fade.
            particles.spawn(
                    px + Math.cos(angle) * side, py + rise, pz + Math.sin(angle) * side,
                    (next(rngKey) - 0.5f) * 0.22f,
                    0.12f + 0.22f * next(rngKey),
                    (next(rngKey) - 0.5f) * 0.22f,
                    0.04f + 0.08f * next(rngKey),
                    (0.6f + 0.5f * next(rngKey)) * fade, size, next(rngKey), pickColor(palette, colorKey));
            if (traced) {
                break; // only one particle in traced mode
            }
        }
    }

    /**
     * Picks a palette colour (the first for 42% of draws, the second for 38%, the third for the
     * rest) and moves each channel a random fraction of up to 0.4 toward a fixed channel value.
     */
    private int pickColor(int[] palette, long key) {
        final long rngKey = key ^ 0x2a2b04f7a2d4L;
        final boolean traced = TrailRenderer.traced;
        final float pick = next(rngKey);
        int base;
        if (!traced) {
            final int order = pick < 0.42f ? -1 : pick == 0.42f ? 0 : 1;
            if (key < 1L) {
                base = order;
            } else if (order < 0) {
                base = palette[0];
            } else {
                base = pick < 0.8f ? palette[1] : palette[2];
            }
        } else {
            // Traced draws skip the palette and use the comparison result as the colour.
            base = pick < 0.8f ? -1 : pick == 0.8f ? 0 : 1;
        }
        final float blend = next(rngKey) * next(rngKey) * 0.4f;
        final int r = base >> constant(25371, 0x8d63b4e1a90a5f1L ^ key) & constant(17622, 0x71a5d89058548233L ^ key);
        final int g = base >> constant(26020, 0x683a5e588eae2343L ^ key) & constant(28914, 0x33b39e2592133610L ^ key);
        final int b = base & constant(28914, 0x33b39e2592133610L ^ key);
        final int mixedR = r + (int) ((constant(28914, 0x33b39e2592133610L ^ key) - r) * blend);
        final int mixedG = g + (int) ((constant(28914, 0x33b39e2592133610L ^ key) - g) * blend);
        final int mixedB = b + (int) ((constant(28914, 0x33b39e2592133610L ^ key) - b) * blend);
        return mixedR << constant(32154, 0x56de301f2e583b7cL ^ key)
                | mixedG << constant(26020, 0x683a5e588eae2343L ^ key)
                | mixedB;
    }

    /** Next xorshift value, scaled into [0, 1). */
    private float next(long key) {
        int n = rngState;
        n ^= n << constant(16456, 0x58a8577708bd247cL ^ key);
        n ^= n >>> constant(25686, 0x1acdf8a04dc18063L ^ key);
        n ^= n << 5;
        rngState = n;
        return (n >>> constant(4821, 0x39f7d18cef53f6e2L ^ key)) / 16_777_216f; // 2^24
    }

    /** Decodes an encoded int constant on first use and caches it. */
    private static int constant(int id, long key) {
        int index = id ^ (int) (key & 0x7fffL) ^ 0x5cfa;
        if (CONSTANT_CACHE[index] == null) {
            CONSTANT_CACHE[index] = (int) (ENCODED_CONSTANTS[index] ^ key);
        }
        return CONSTANT_CACHE[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
