/*
 * Seeded value noise for the island: noise gives a smooth value in [-1, 1] on a unit lattice, fbm
 * sums octaves of it at doubling frequency and halving weight (still in [-1, 1]), and unit and
 * hash turn numbers into repeatable values in [0, 1).
 */
package dev.bellevo.features.home;

final class NoiseSource {
    private final long seed;

    NoiseSource(long seed) {
        this.seed = seed;
    }

    float noise(float x, float z) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        float fx = x - x0;
        float fz = z - z0;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        float top = lattice(x0, z0) + (lattice(x0 + 1, z0) - lattice(x0, z0)) * fx;
        float bottom = lattice(x0, z0 + 1) + (lattice(x0 + 1, z0 + 1) - lattice(x0, z0 + 1)) * fx;
        return top + (bottom - top) * fz;
    }

    float fbm(float x, float z, int octaves) {
        float sum = 0;
        float weight = 1;
        float total = 0;
        for (int octave = 0; octave < octaves; octave++) {
            sum += noise(x, z) * weight;
            total += weight;
            weight *= 0.5f;
            // Each octave is shifted so the lattices of the octaves do not line up.
            x = x * 2 + 17.3f;
            z = z * 2 - 9.1f;
        }
        return sum / total;
    }

    private float lattice(int x, int z) {
        return hash(seed, x, 0, z, 0) * 2 - 1;
    }

    static float unit(long value) {
        value = (value ^ value >>> 33) * 0xFF51AFD7ED558CCDL;
        value = (value ^ value >>> 33) * 0xC4CEB9FE1A85EC53L;
        return ((value ^ value >>> 33) >>> 40) / (float) (1 << 24);
    }

    static float hash(long seed, int x, int y, int z, int k) {
        return unit(seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xBF58476D1CE4E5B9L ^ z * 0x94D049BB133111EBL ^ k * 0x2545F4914F6CDD1DL);
    }
}
