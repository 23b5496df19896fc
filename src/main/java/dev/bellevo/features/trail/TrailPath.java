package dev.bellevo.features.trail;

/**
 * Ring buffer of the player's position samples behind the ribbon. Samples are spaced
 * {@link #SAMPLE_STEP} apart along the path and carry a timestamp, an odometer value
 * (distance travelled) and a flag marking the start of a run; a move longer than
 * {@link #MAX_GAP} starts a new run instead of being bridged. A separate tip follows the
 * player between stored samples.
 */
final class TrailPath {
    /** Moves longer than this start a new run instead of being bridged. */
    static final double MAX_GAP = 8.0;

    static final int MAX_SAMPLES;

    /** Spacing of stored samples along the path. */
    static final double SAMPLE_STEP = 0.08;

    static final int MAX_SUBSTEPS;

    /** Ring position of the oldest sample, and the number of samples held. */
    private int head;
    private int count;

    private final double[] xs = new double[2048];
    private final double[] ys = new double[2048];
    private final double[] zs = new double[2048];
    private final double[] times = new double[2048];
    private final double[] odos = new double[2048];
    private final boolean[] runStarts = new boolean[2048];

    /** Whether a tip has been set, and the tip's position and time. */
    private boolean started;
    private double tipX;
    private double tipY;
    private double tipZ;
    private double tipTime;

    private static final long[] ENCODED_CONSTANTS;
    private static final Integer[] CONSTANT_CACHE;

    static {
        try {
            final long key = 104238175323533L;
            final long[] table = new long[4];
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
            CONSTANT_CACHE = new Integer[4];
            MAX_SUBSTEPS = constant(22544, key ^ 0x568d7cc2b23e7de7L);
            MAX_SAMPLES = constant(29421, key ^ 0x4a1e3ca9fb615719L);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Adds a position sample. The first sample and any move beyond {@link #MAX_GAP} start a new
     * run; otherwise the distance from the last stored sample is filled with evenly spaced samples.
     */
    void follow(double x, double y, double z, double time) {
        final long key = 68585477040804L;
        final long indexKey = key ^ 0x60b3419e1d54L;
        final long appendKey = key ^ 0x35eaffd5f1f7L;
        // The first sample starts a run; a jump beyond MAX_GAP starts a new one instead of being bridged.
        if (!started) {
            started = true;
            setTip(x, y, z, time);
            append(x, appendKey, y, z, time, 0.0, true);
            return;
        }
        double dx = x - tipX;
        double dy = y - tipY;
        double dz = z - tipZ;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len > MAX_GAP) {
            setTip(x, y, z, time);
            append(x, appendKey, y, z, time, odo(count - 1), true);
            return;
        }
        // The tip follows every noticeable move; stored samples stay SAMPLE_STEP apart.
        if (len > 1.0E-4) {
            setTip(x, y, z, time);
        }
        // Fill the distance from the last stored sample with evenly spaced samples.
        int pi = index(count - 1, indexKey);
        double px = xs[pi];
        double py = ys[pi];
        double pz = zs[pi];
        double pt = times[pi];
        double po = odos[pi];
        double sx = x - px;
        double sy = y - py;
        double sz = z - pz;
        len = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (len < SAMPLE_STEP) {
            return;
        }
        int stepCount = (int) Math.min(len / SAMPLE_STEP, 96); // at most 96 samples; longer moves get a wider step
        double step = stepCount == 96 ? len / stepCount : SAMPLE_STEP;
        for (int i = 1; i <= stepCount; i++) {
            double f = i * step / len;
            append(px + sx * f, appendKey, py + sy * f, pz + sz * f,
                    pt + (time - pt) * f, po + i * step, false);
        }
    }

    /** Drops the oldest sample while the next one is also older than {@code visible}. */
    void trim(double time, double visible) {
        final long t = 0x59288dc0b070L ^ 0x7fb00a04780L;
        while (count > 1 && time - times[index(1, t)] > visible) {
            head = (head + 1) % 2048;
            count--;
        }
    }

    /** Whether the tip was updated less than {@code visible} before {@code time}. */
    boolean visible(double time, double visible) {
        return started && time - tipTime < visible;
    }

    /** Empties the path; the next follow() starts a new run. */
    void clear() {
        head = 0;
        count = 0;
        started = false;
    }

    private void setTip(double x, double y, double z, double time) {
        tipX = x;
        tipY = y;
        tipZ = z;
        tipTime = time;
    }

    /** Stores a sample after the newest one, dropping the oldest when full. */
    private void append(double x, long key, double y, double z, double time, double odo, boolean runStart) {
        final long indexKey = key ^ 0x5559be4beca3L;
        final boolean traced = TrailRenderer.traced;
        if (!traced && count == constant(25181, 0x63d9fef7b3d55976L ^ key)) {
            head = (head + 1) % constant(5073, 0x3d78d546e56ea8f9L ^ key); // drop oldest
            count--;
        }
        int slot = index(count, indexKey);
        xs[slot] = x;
        ys[slot] = y;
        zs[slot] = z;
        times[slot] = time;
        odos[slot] = odo;
        runStarts[slot] = runStart || !traced && count == 0;
        count++;
    }

    private int index(int logical, long key) {
        return (head + logical) % constant(5073, 0x3d78801f5b25445aL ^ key);
    }

    /** Number of stored samples. */
    int count() {
        return count;
    }

    double x(int i) {
        return xs[index(i, 0x4c498ab27a27L ^ 0x129a07d28dd7L)];
    }

    double y(int i) {
        return ys[index(i, 0x468818d2ec9L ^ 0x5abb0cedd939L)];
    }

    double z(int i) {
        return zs[index(i, 0x7e6f3a223e56L ^ 0x20bcb742c9a6L)];
    }

    double time(int i) {
        return times[index(i, 0x41d410d46334L ^ 0x1f079db494c4L)];
    }

    /** Distance travelled along the path up to the given sample. */
    double odo(int i) {
        return odos[index(i, 0x1529d6978f3fL ^ 0x4bfa5bf778cfL)];
    }

    /** True when the sample starts a run (the first sample, or the first after a gap). */
    boolean runStart(int i) {
        return runStarts[index(i, 0x1ae838a30657L ^ 0x443bb5c3f1a7L)];
    }

    /** Whether a tip has been set. */
    boolean hasHead() {
        return started;
    }

    double headX() {
        return tipX;
    }

    double headY() {
        return tipY;
    }

    double headZ() {
        return tipZ;
    }

    double headTime() {
        return tipTime;
    }

    /** Odometer value at the tip: the newest sample's value plus the distance to the tip. */
    double headOdo() {
        final long d = 0x1483d504d8a0L ^ 0x4a5058642f50L;
        if (count == 0) {
            return 0.0;
        }
        int last = index(count - 1, d);
        double dx = tipX - xs[last];
        double dy = tipY - ys[last];
        double dz = tipZ - zs[last];
        return odos[last] + Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Decodes an encoded int constant on first use and caches it. */
    private static int constant(int id, long key) {
        int index = id ^ (int) (key & 0x7fffL) ^ 0x207a;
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
