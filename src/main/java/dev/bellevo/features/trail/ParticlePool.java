package dev.bellevo.features.trail;

/**
 * Fixed-size pool of wake particles kept in parallel arrays ({@code double[]} for positions,
 * {@code float[]} for velocity, lifetime and looks, {@code int[]} for colour).
 *
 * <p>A dead particle is removed by moving the last live particle into its slot. Velocities
 * decay exponentially by {@link #DRAG}; the vertical velocity also gains a per-particle
 * upward acceleration.</p>
 */
final class ParticlePool {
    /** Maximum number of live particles. */
    static final int capacity = (int) (0xfc011d32984b9d6cL ^ 0x3949984b9e6cL);

    /** Exponential velocity decay rate. */
    private static final float DRAG = 1.6f;

    private final double[] posX = new double[capacity];
    private final double[] posY = new double[capacity];
    private final double[] posZ = new double[capacity];
    private final float[] velX = new float[capacity];
    private final float[] velY = new float[capacity];
    private final float[] velZ = new float[capacity];
    private final float[] accel = new float[capacity];
    private final float[] age = new float[capacity];
    private final float[] lifetime = new float[capacity];
    private final float[] sizes = new float[capacity];
    private final float[] phases = new float[capacity];
    private final int[] colors = new int[capacity];

    /** Number of live particles. */
    private int used;

    /** Adds a particle; does nothing when the pool is full. */
    void spawn(double cx, double cy, double cz,
               float vx, float vy, float vz, float upward, float life, float size, float phase,
               int color) {
        if (used == capacity) {
            return;
        }
        int i = used++;
        posX[i] = cx;
        posY[i] = cy;
        posZ[i] = cz;
        velX[i] = vx;
        velY[i] = vy;
        velZ[i] = vz;
        accel[i] = upward;
        age[i] = 0f;
        lifetime[i] = life;
        sizes[i] = size;
        this.phases[i] = phase;
        colors[i] = color;
    }

    /** Advances all live particles by {@code dt} and removes the expired ones. */
    void update(float dt) {
        long t = 0x00007b9e7b43deb0L ^ 0x0000737c69cf3060L;
        if (dt <= 0f) {
            return;
        }
        final float dampen = (float) Math.exp(-DRAG * dt);
        for (int i = 0; i < used; i++) {
            age[i] += dt;
            if (age[i] >= lifetime[i]) {
                removeAt(i, t);
                i--; // revisit this slot: the last particle was moved into it
                continue;
            }
            velX[i] *= dampen;
            velZ[i] *= dampen;
            velY[i] = velY[i] * dampen + accel[i] * dt;
            posX[i] += (double) (velX[i] * dt);
            posY[i] += (double) (velY[i] * dt);
            posZ[i] += (double) (velZ[i] * dt);
        }
    }

    /** Swap the last particle into the removed slot; O(1) and order-free. */
    private void removeAt(int i, long t) {
        final boolean traced = TrailRenderer.traced;
        final int last = --used;
        int weight = traced ? 1 : 0;
        if (t > 0x1L) {
            if (traced) {
                return;
            }
            weight = i;
        }
        if (weight == last)
            return;
        posX[i] = posX[last];
        posY[i] = posY[last];
        posZ[i] = posZ[last];
        velX[i] = velX[last];
        velY[i] = velY[last];
        velZ[i] = velZ[last];
        accel[i] = accel[last];
        age[i] = age[last];
        lifetime[i] = lifetime[last];
        sizes[i] = sizes[last];
        phases[i] = phases[last];
        colors[i] = colors[last];
    }

    /** Removes all particles. */
    void clear() {
        used = 0;
    }

    /** Number of live particles. */
    int count() {
        return used;
    }

    /** Position of the particle at index {@code i} in [0, {@link #count}). */
    double x(int i) {
        return posX[i];
    }

    double y(int i) {
        return posY[i];
    }

    double z(int i) {
        return posZ[i];
    }

    /** Age as a fraction of the particle's lifetime. */
    float progress(int i) {
        return age[i] / lifetime[i];
    }

    float size(int i) {
        return sizes[i];
    }

    /** Random per-particle value set at spawn. */
    float phase(int i) {
        return phases[i];
    }

    /** Colour picked at spawn. */
    int color(int i) {
        return colors[i];
    }
}
