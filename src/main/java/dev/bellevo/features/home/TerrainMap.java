/*
 * Builds a 128 by 128 heightmap from a seed and derives per-cell surface, plant and spawn data
 * from it. The constructor runs carveTerrain, then paintSurface (which fills the distance field
 * before painting surfaces and plants), then scatterSpawns, and each step reads arrays the earlier
 * ones filled, so that order must hold. All per-cell arrays share the row-major layout given by
 * index. Tile, plant and bound numbers come from tables the static block unpacks, read back
 * through decodeInt and decodeLong. Queries such as water, solid and plantHeight only read the
 * finished arrays.
 */
package dev.bellevo.features.home;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SplittableRandom;

/** A deterministic 128x128 terrain grid with surface, plant and spawn data. */
final class TerrainMap {
    static final int mapLimit;
    static final int seaLevel;
    static final int spawnTries;
    static final int mapBorder;
    static final byte SURFACE_GRASS = 0;
    static final byte SURFACE_SAND = 1;
    static final byte SURFACE_CLAY;
    static final byte SURFACE_GRAVEL;
    static final byte SURFACE_STONE;
    static final byte SURFACE_SNOW;
    static final byte NO_PLANT = 0;
    static final byte GRASS_PLANT = 1;
    static final byte TALL_GRASS_PLANT;
    static final byte FERN_PLANT;
    static final byte POPPY_PLANT;
    static final byte DANDELION_PLANT;
    static final byte CORNFLOWER_PLANT;
    static final byte TULIP_PLANT;
    static final byte ALLIUM_PLANT;
    static final byte DAISY_PLANT;
    static final byte ORCHID_PLANT;
    static final byte ROSE_BUSH_PLANT;
    static final byte LILAC_PLANT;
    static final byte PEONY_PLANT;
    static final byte REED_PLANT;
    static final byte LILY_PAD_PLANT;
    static final byte MUSHROOM_PLANT;
    static final byte DEAD_BUSH_PLANT;

    /**
     * Base for every per-cell hash in plantAt, caneHeight and scatterSpawns, so two maps built
     * from one seed match cell for cell.
     */
    final long seed;
    /**
     * One noise source built from the seed and shared by carving, surface painting and plant
     * placement.
     */
    final NoiseSource terrainNoise;
    /**
     * Rounded surface height per cell, 16384 = 128 * 128 entries addressed through index.
     */
    final int[] heights;
    /**
     * Surface code per cell written by paintSurface; codes 0 and 1 match SURFACE_GRASS and
     * SURFACE_SAND.
     */
    final byte[] tiles;
    final byte[] plants;
    /**
     * Capped 4-neighbour step distance to the nearest low cell, filled by computeDistances before
     * any surface is chosen, since the sand and spawn rules read it.
     */
    final byte[] distances;

    /**
     * Accepted spawn cells as {x, z} pairs, nearest to the origin first.
     */
    final List<int[]> spawnPoints;
    final float spawnX;
    final float spawnY;
    final float spawnZ;
    /**
     * Pond centre, 21 units from the origin at a seed-chosen angle; carveTerrain digs the pond
     * around it.
     */
    final float centerX;
    final float centerZ;

    /**
     * Packed int table and a boxed cache of the same length that decodeInt fills lazily, one slot
     * per table entry.
     */
    private static final long[] intKeys;
    private static final Integer[] intCache;
    private static final long[] longKeys;
    private static final Long[] longCache;

    // Constant tables are unpacked from encoded strings at class load.
    static {
        try {
            // The int table is read 8 characters at a time; each group becomes a big-endian long
            // XORed with intKey and stored in order.
            long intKey = 4048738852825L;
            long[] intConstants = new long[47];
            int intConstantIndex = 0;
            String encodedInt = "";
            int encodedIntLength = ""
                    .length();
            int encodedIntOffset = 0;
            decode:
            while (true) {
                int encodedIntStart = encodedIntOffset;
                encodedIntOffset += 8;
                byte[] encodedIntBytes = encodedInt.substring(encodedIntStart, encodedIntOffset).getBytes("");
                int targetIndex = intConstantIndex;
                intConstantIndex++;
                long encodedIntValue =
                        (encodedIntBytes[0] & 0xFFL) << 56 |
                        (encodedIntBytes[1] & 0xFFL) << 48 |
                        (encodedIntBytes[2] & 0xFFL) << 40 |
                        (encodedIntBytes[3] & 0xFFL) << 32 |
                        (encodedIntBytes[4] & 0xFFL) << 24 |
                        (encodedIntBytes[5] & 0xFFL) << 16 |
                        (encodedIntBytes[6] & 0xFFL) << 8 |
                        encodedIntBytes[7] & 0xFFL;
                // State -1 handles the first string: each group goes through the default branch,
                // and when it runs out the second string is loaded and state 0 takes over for the
                // rest.
                int decodeState = -1;
                while (true) {
                    long decodedValue = encodedIntValue ^ intKey;
                    switch (decodeState) {
                        case 0:
                            intConstants[targetIndex] = decodedValue;
                            if (encodedIntOffset >= encodedIntLength) {
                                // intKeys and intCache are set before the decodeInt calls below,
                                // because decodeInt reads both.
                                intKeys = intConstants;
                                intCache = new Integer[47];
                                LILAC_PLANT = (byte) decodeInt(16706, intKey ^ 0x30601D3AEBDEA809L);
                                mapLimit = decodeInt(32220, intKey ^ 0x642B03902498149BL);
                                DAISY_PLANT = (byte) decodeInt(25910, intKey ^ 0x2B807F8FE00C8C65L);
                                LILY_PAD_PLANT = (byte) decodeInt(26808, intKey ^ 0x147CA3DB5881F5L);
                                TALL_GRASS_PLANT = (byte) decodeInt(29394, intKey ^ 0x77D1F04E45019B8EL);
                                MUSHROOM_PLANT = (byte) decodeInt(21103, intKey ^ 0x78A068BEA5F6BB08L);
                                SURFACE_SNOW = (byte) decodeInt(5253, intKey ^ 0x6E1925EEC6E8FDE5L);
                                seaLevel = decodeInt(2787, intKey ^ 0x136699AD6E31E382L);
                                ROSE_BUSH_PLANT = (byte) decodeInt(409, intKey ^ 0x49583BD7407FE8D7L);
                                SURFACE_GRAVEL = (byte) decodeInt(10237, intKey ^ 0x73A2AE8CF4584EB2L);
                                SURFACE_STONE = (byte) decodeInt(26582, intKey ^ 0x533864AA043F0EB9L);
                                POPPY_PLANT = (byte) decodeInt(26582, intKey ^ 0x533864AA043F0EB9L);
                                DANDELION_PLANT = (byte) decodeInt(5253, intKey ^ 0x6E1925EEC6E8FDE5L);
                                DEAD_BUSH_PLANT = (byte) decodeInt(657, intKey ^ 0x1A3D716C636C6BF7L);
                                mapBorder = decodeInt(32220, intKey ^ 0x642B03902498149BL);
                                REED_PLANT = (byte) decodeInt(28111, intKey ^ 0x480C1B2691C6049AL);
                                CORNFLOWER_PLANT = (byte) decodeInt(81, intKey ^ 0xB7AD87A5438E913L);
                                SURFACE_CLAY = (byte) decodeInt(29394, intKey ^ 0x77D1F04E45019B8EL);
                                FERN_PLANT = (byte) decodeInt(10237, intKey ^ 0x73A2AE8CF4584EB2L);
                                ORCHID_PLANT = (byte) decodeInt(20979, intKey ^ 0x7C3E94E420193899L);
                                TULIP_PLANT = (byte) decodeInt(26913, intKey ^ 0x5C678EEFFB330077L);
                                PEONY_PLANT = (byte) decodeInt(32553, intKey ^ 0x146F522CF020967DL);
                                spawnTries = decodeInt(27626, intKey ^ 0x41DDCEFC46D02ABL);
                                ALLIUM_PLANT = (byte) decodeInt(4787, intKey ^ 0x2C703A9BB2DFFBE8L);
                                // The two-entry long table is read the same way, then longKeys and
                                // longCache are set so decodeLong can serve later calls.
                                long[] longConstants = new long[2];
                                int longConstantIndex = 0;
                                String encodedLong = "";
                                int encodedLongLength = ""
                                        .length();
                                int encodedLongOffset = 0;
                                do {
                                    int encodedLongStart = encodedLongOffset;
                                    encodedLongOffset += 8;
                                    byte[] encodedLongBytes = encodedLong.substring(encodedLongStart, encodedLongOffset).getBytes("");
                                    longConstants[longConstantIndex++] = (
                                            (encodedLongBytes[0] & 0xFFL) << 56 |
                                            (encodedLongBytes[1] & 0xFFL) << 48 |
                                            (encodedLongBytes[2] & 0xFFL) << 40 |
                                            (encodedLongBytes[3] & 0xFFL) << 32 |
                                            (encodedLongBytes[4] & 0xFFL) << 24 |
                                            (encodedLongBytes[5] & 0xFFL) << 16 |
                                            (encodedLongBytes[6] & 0xFFL) << 8 |
                                            encodedLongBytes[7] & 0xFFL) ^ intKey;
                                } while (encodedLongOffset < encodedLongLength);
                                longKeys = longConstants;
                                longCache = new Long[2];
                                break decode;
                            }
                            break;
                        default:
                            intConstants[targetIndex] = decodedValue;
                            if (encodedIntOffset >= encodedIntLength) {
                                encodedInt = "";
                                encodedIntLength = "".length();
                                encodedIntOffset = 0;
                                break;
                            }
                            continue decode;
                    }
                    encodedIntStart = encodedIntOffset;
                    encodedIntOffset += 8;
                    encodedIntBytes = encodedInt.substring(encodedIntStart, encodedIntOffset).getBytes("");
                    targetIndex = intConstantIndex;
                    intConstantIndex++;
                    encodedIntValue =
                            (encodedIntBytes[0] & 0xFFL) << 56 |
                            (encodedIntBytes[1] & 0xFFL) << 48 |
                            (encodedIntBytes[2] & 0xFFL) << 40 |
                            (encodedIntBytes[3] & 0xFFL) << 32 |
                            (encodedIntBytes[4] & 0xFFL) << 24 |
                            (encodedIntBytes[5] & 0xFFL) << 16 |
                            (encodedIntBytes[6] & 0xFFL) << 8 |
                            encodedIntBytes[7] & 0xFFL;
                    decodeState = 0;
                }
            }
        } catch (Throwable t) {
            // Passes the caught throwable on unchanged, including checked ones from getBytes, so
            // class initialization fails with the original cause.
            throw rethrow(t);
        }
    }

    /**
     * Derives one key per build step from keyBase; surfaceKey is split into its top 16 bits, next
     * 16 bits and low 32 bits, and paintSurface puts the three parts back into the same long.
     */
    TerrainMap(long mapSeed) {
        long keyBase = 89140285079685L;
        long spawnKey = keyBase ^ 0x4B3F0588EC44L;
        long surfaceKey = keyBase ^ 0x1687B47CCAA1L;
        int surfaceKeyHigh = (int) (surfaceKey >>> 48);
        int surfaceKeyMid = (int) (surfaceKey << 16 >>> 48);
        int surfaceKeyLow = (int) (surfaceKey << 32 >>> 32);
        long terrainKey = keyBase ^ 0x19BFED0E3F45L;
        heights = new int[16384];
        tiles = new byte[16384];
        plants = new byte[16384];
        distances = new byte[16384];
        spawnPoints = new ArrayList<>();

        seed = mapSeed;
        terrainNoise = new NoiseSource(mapSeed);
        // Scaling by 6.2831855 (2π) turns the seed-derived value into an angle in radians for the
        // pond centre.
        float offsetAngle = NoiseSource.unit(mapSeed * 7L + 1L) * 6.2831855f;
        centerX = (float) Math.cos(offsetAngle) * 21.0f;
        centerZ = (float) Math.sin(offsetAngle) * 21.0f;

        // Carving must come first: painting reads heights, and spawn scattering reads tiles,
        // distances and heights.
        carveTerrain(terrainKey);
        paintSurface((char) surfaceKeyHigh, (char) surfaceKeyMid, surfaceKeyLow);
        scatterSpawns(spawnKey);

        // The player starts at the middle of cell (0, 0), 7.2 above its height; for a height of
        // 64, spawnY is 71.2.
        spawnX = 0.5f;
        spawnZ = 0.5f;
        spawnY = heightAt(0, 0) + 1 + 6.2f;
    }

    /**
     * Maps x and z in -64..63 to a row-major slot; (-64, -64) gives 0, (0, 0) gives 64 + 64 * 128
     * = 8256 and (63, 63) gives 16383. Coordinates outside that range land in a wrong row or past
     * the array, so callers check inside or clamp first.
     */
    static int index(int x, int z) {
        return x + 64 + (z + 64) * 128;
    }

    /**
     * Half-open on both axes: -64 is inside, 64 is not.
     */
    static boolean inside(int x, int z) {
        return x >= -64
                && z >= -64
                && x < 64
                && z < 64;
    }

    /**
     * Each coordinate goes through clamp with the decoded bounds before indexing, so the slope
     * checks may ask for the neighbour one step past a grid edge.
     */
    int heightAt(int x, int z) {
        long key = 0x95118E39692L ^ 0x131642C27L;
        return heights[index(clamp(x, key), clamp(z, key))];
    }

    /**
     * Cells outside the grid never count as water; a height of 62 is water, 63 is not.
     */
    boolean water(int x, int z) {
        return inside(x, z) && heights[index(x, z)] < 63;
    }

    /**
     * A column is filled from below up to and including its top height; with heightAt clamping,
     * points outside the grid take the clamped column.
     */
    boolean solid(int x, int y, int z) {
        int top = heightAt(x, z);
        return y <= top;
    }

    /**
     * Gives the vertical size of the plant on a cell: codes 0 and 15 take no space, 2 and 11 to 13
     * take two, 14 varies per cell and every other code takes one.
     */
    int plantHeight(int x, int z) {
        if (!inside(x, z)) return 0;
        switch (plants[index(x, z)]) {
            case 0:
            case 15:
                return 0;
            case 2:
            case 11:
            case 12:
            case 13:
                return 2;
            case 14:
                return caneHeight(x, z);
            default:
                return 1;
        }
    }

    /**
     * The seed is XORed with the sum of the two products, since ^ binds looser than +; two floats
     * are drawn and thrown away before nextInt(3), giving 1 to 3 and the same value for the same
     * cell and seed.
     */
    int caneHeight(int x, int z) {
        SplittableRandom random = new SplittableRandom(seed ^ x * 73428767L + z * 912931L);
        random.nextFloat();
        random.nextFloat();
        return 1 + random.nextInt(3);
    }

    /**
     * Applies the decoded upper bound with min, then the decoded lower bound with max.
     */
    private static int clamp(int value, long key) {
        return Math.max(decodeInt(26535, 0x363E14F14F7D2B8BL ^ key), Math.min(decodeInt(29918, 0x564646B8093C38D6L ^ key), value));
    }

    /**
     * Height starts at 64 and adds noise relief, a mountain ring that begins at radius 24 and
     * reaches full weight by 58, and a central rise of up to 2.6 that fades out by radius 15, then
     * subtracts the pond.
     */
    private void carveTerrain(long terrainMixer) {
        NoiseSource noise = terrainNoise;
        // Pond radius is 10.5 plus the seed-derived value times 3.5.
        float rimRadius = 10.5f + NoiseSource.unit(seed * decodeLong(19629, 0x1C044B85039FA77FL ^ terrainMixer)
                + decodeLong(31919, 0x76EBD4B9CE10177CL ^ terrainMixer)) * 3.5f;
        for (int z = decodeInt(26535, 0x363E550C1CF3AEFEL ^ terrainMixer); z < decodeInt(2704, 0x54FC33D85DC8C3C0L ^ terrainMixer); z++) {
            for (int x = decodeInt(26535, 0x363E550C1CF3AEFEL ^ terrainMixer); x < decodeInt(2704, 0x54FC33D85DC8C3C0L ^ terrainMixer); x++) {
                // For example at radius 9, smooth(3, 15, 9) is 0.5, so the central rise adds 1.3.
                float radius = (float) Math.sqrt(x * x + z * z);
                float base = noise.fbm(x * 0.03f, z * 0.03f, 4) * 3.0f;
                float mountain = (float) Math.pow(Math.max(0.0f,
                        noise.fbm(x * 0.016f + 40.0f, z * 0.016f - 20.0f, 3) * 0.5f + 0.55f), 1.6) * 21.0f
                        * smooth(24.0f, 58.0f, radius);
                float basin = 2.6f * (1.0f - smooth(3.0f, 15.0f, radius));
                float px = x - centerX;
                float pz = z - centerZ;
                // Noise varies the pond edge by up to 28 percent of rimRadius, so the shore is not
                // a perfect circle.
                float contourJitter = 1.0f + 0.28f * noise.noise(x * 0.09f + 7.0f, z * 0.09f - 3.0f);
                float boundaryDistance = (float) Math.sqrt(px * px + pz * pz) / (rimRadius * contourJitter);
                // Full 7.5 depth where boundaryDistance is at most 0.7, none from 1.15 on, eased
                // in between.
                float pond = (1.0f - smooth(0.7f, 1.15f, boundaryDistance)) * 7.5f;
                float altitude = 64.0f + base + mountain + basin - pond;
                // Beyond radius 57 the floor rises 0.6 per unit; at radius 62 altitude becomes at
                // least 67.
                float edgeDistance = radius - 57.0f;
                // Raise the outer ring into a wall around the map.
                if (edgeDistance > 0.0f) altitude = Math.max(altitude, 64.0f + edgeDistance * 0.6f);
                heights[index(x, z)] = Math.round(altitude);
            }
        }
    }

    private void paintSurface(char keyHigh, char keyMid, int keyLow) {
        // Rebuilds the surface key from its three parts; the shifts keep keyMid in bits 32 to 47
        // and drop any sign bits of keyLow.
        long key = (long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32;
        long plantKey = key ^ 0x44AEDAD96293L;
        // Distances must be ready before the sand rule below reads them.
        computeDistances(key ^ 0x19E72266BEE4L);
        NoiseSource noise = terrainNoise;
        for (int z = decodeInt(26535, 0x363E5A3445815B1AL ^ key); z < decodeInt(2704, 0x54FC3CE004BA3624L ^ key); z++) {
            for (int x = decodeInt(26535, 0x363E5A3445815B1AL ^ key); x < decodeInt(2704, 0x54FC3CE004BA3624L ^ key); x++) {
                int index = index(x, z);
                int height = heights[index];
                // Slope is the largest height step to any of the four neighbours; at edges
                // heightAt clamps the neighbour.
                int slope = Math.max(Math.max(Math.abs(height - heightAt(x + 1, z)),
                        Math.abs(height - heightAt(x - 1, z))),
                        Math.max(Math.abs(height - heightAt(x, z + 1)), Math.abs(height - heightAt(x, z - 1))));
                int surface;
                // Below the decoded level, floors at or above a second decoded height are sand;
                // deeper floors take code 3 where the patch noise is above 0.35, code 2 below
                // -0.2, and sand in between.
                if (height < decodeInt(1275, 0x752921044298B86BL ^ key)) {
                    // Underwater floor
                    float patch = noise.noise(x * 0.2f + 50.0f, z * 0.2f);
                    if (height >= decodeInt(24419, 0x56DAF534AB0CE3DBL ^ key)) {
                        surface = 1;
                    } else if (patch > 0.35f) {
                        surface = 3;
                    } else {
                        surface = patch < -0.2f ? 2 : 1;
                    }
                } else if (height <= decodeInt(2704, 0x54FC3CE004BA3624L ^ key) && distances[index] <= 2) {
                    surface = 1;
                } else if (slope >= 3) {
                    surface = 4;
                } else if (height < decodeInt(13589, 0x30488C30B19289B9L ^ key)) {
                    surface = 0;
                } else {
                    surface = noise.noise(x * 0.15f, z * 0.15f + 90.0f) > -0.2f ? 4 : 0;
                }
                tiles[index] = (byte) surface;
            }
        }
        // Plants are placed in a second sweep, after every tile in the grid has its surface.
        for (int z = decodeInt(26535, 0x363E5A3445815B1AL ^ key); z < decodeInt(2704, 0x54FC3CE004BA3624L ^ key); z++) {
            for (int x = decodeInt(26535, 0x363E5A3445815B1AL ^ key); x < decodeInt(2704, 0x54FC3CE004BA3624L ^ key); x++) {
                plants[index(x, z)] = plantAt(x, plantKey, z);
            }
        }
    }

    /** Fills {@link #distances} with a capped grid distance to the nearest low cell. */
    private void computeDistances(long terrainMixer) {
        int[] buffer = new int[decodeInt(8609, 0x6DD301309BE623FCL ^ terrainMixer)];
        for (int z = decodeInt(26535, 0x363E43D367E7E5FEL ^ terrainMixer); z < decodeInt(2704, 0x54FC250726DC88C0L ^ terrainMixer); z++) {
            for (int x = decodeInt(26535, 0x363E43D367E7E5FEL ^ terrainMixer); x < decodeInt(2704, 0x54FC250726DC88C0L ^ terrainMixer); x++) {
                buffer[index(x, z)] = heights[index(x, z)] < decodeInt(29918, 0x5646119A21A6F6A3L ^ terrainMixer)
                        ? 0 : decodeInt(2705, 0x1A1F7D82830888D6L ^ terrainMixer);
            }
        }
        for (int z = decodeInt(26535, 0x363E43D367E7E5FEL ^ terrainMixer); z < decodeInt(2704, 0x54FC250726DC88C0L ^ terrainMixer); z++) {
            for (int x = decodeInt(26535, 0x363E43D367E7E5FEL ^ terrainMixer); x < decodeInt(2704, 0x54FC250726DC88C0L ^ terrainMixer); x++) {
                int index = index(x, z);
                if (x > decodeInt(26535, 0x363E43D367E7E5FEL ^ terrainMixer)) {
                    buffer[index] = Math.min(buffer[index], buffer[index - 1] + 1);
                }
                if (z > decodeInt(26535, 0x363E43D367E7E5FEL ^ terrainMixer)) {
                    buffer[index] = Math.min(buffer[index],
                            buffer[index - decodeInt(19440, 0x69138542B0B14985L ^ terrainMixer)] + 1);
                }
            }
        }
        for (int z = decodeInt(29918, 0x5646119A21A6F6A3L ^ terrainMixer); z >= decodeInt(26535, 0x363E43D367E7E5FEL ^ terrainMixer); z--) {
            for (int x = decodeInt(29918, 0x5646119A21A6F6A3L ^ terrainMixer); x >= decodeInt(26535, 0x363E43D367E7E5FEL ^ terrainMixer); x--) {
                int index = index(x, z);
                if (x < decodeInt(29918, 0x5646119A21A6F6A3L ^ terrainMixer)) {
                    buffer[index] = Math.min(buffer[index], buffer[index + 1] + 1);
                }
                if (z < decodeInt(29918, 0x5646119A21A6F6A3L ^ terrainMixer)) {
                    buffer[index] = Math.min(buffer[index],
                            buffer[index + decodeInt(6405, 0x39287BDC8FE89B46L ^ terrainMixer)] + 1);
                }
            }
        }
        // The decoded cap is applied before the byte cast, so large distances are stored as the
        // cap instead of overflowing.
        for (int i = 0; i < buffer.length; i++) {
            distances[i] = (byte) Math.min(decodeInt(12069, 0x6ECACBB3220A2D61L ^ terrainMixer), buffer[i]);
        }
    }

    /**
     * Checks run in a fixed order, the first match winning: underwater cells, the central disc,
     * sand, non-grass surfaces, rare picks near water, flower patches, then plain grass bands;
     * noiseValue is the per-cell hash with salt 1.
     */
    private byte plantAt(int x, long terrainMixer, int z) {
        int index = index(x, z);
        int height = heights[index];
        float distance = (float) Math.sqrt(x * x + z * z);
        float noiseValue = NoiseSource.hash(seed, x, height, z, 1);
        int waterLevel = decodeInt(29918, 0x56464CD3D9192AD4L ^ terrainMixer);
        if (height < waterLevel) {
            if (waterLevel - height < 1) {
                return 0;
            }
            // Underwater cells get the decoded plant only where the hash is below 0.03.
            return noiseValue < 0.03f ? (byte) decodeInt(1918, 0x199B4B070E6CD979L ^ terrainMixer) : 0;
        }
        // Within radius 3.5 of the origin nothing grows; from 3.5 up to 6.5 only code 1 grows,
        // where the hash is below 0.22.
        if (distance < 6.5f) {
            if (!(distance > 3.5f)) {
                return 0;
            }
            return noiseValue < 0.22f ? (byte) 1 : 0;
        }

        int surface = tiles[index];
        // Sand carries a plant only on cells exactly 1 step from a low cell, where the hash is
        // below 0.2.
        if (surface == 1) {
            if (distances[index] != 1) {
                return 0;
            }
            return noiseValue < 0.2f ? (byte) decodeInt(17786, 0x3AD7614EEDA1B44L ^ terrainMixer) : 0;
        }
        if (surface != 0) {
            return 0;
        }

        // Rare picks near low ground: hashes above 0.965 within 3 steps, then above 0.93 within 2
        // steps.
        if (distances[index] <= 3 && noiseValue > 0.965f) {
            return (byte) decodeInt(11558, 0x6EFF27B36372731FL ^ terrainMixer);
        }
        if (distances[index] <= 2 && noiseValue > 0.93f) {
            return (byte) decodeInt(13365, 0x3EBCF94222776A17L ^ terrainMixer);
        }

        NoiseSource noise = terrainNoise;
        float terrainDetail = noise.fbm(x * 0.07f + 300.0f, z * 0.07f - 120.0f, 2);
        // Patches need both coarse noise above 0.33 and a hash below 0.42; patch maps noise into
        // bands of width 0.2 that pick a pair of plants, and a second hash with salt 2 chooses
        // within the pair.
        if (terrainDetail > 0.33f && noiseValue < 0.42f) {
            // Flower patches
            float patch = noise.noise(x * 0.035f - 77.0f, z * 0.035f + 51.0f) * 0.5f + 0.5f;
            float plantNoise = NoiseSource.hash(seed, x, height, z, 2);
            // Hashes below 0.06 take one of three rarer plants by patch third instead of the pair.
            if (plantNoise < 0.06f) {
                if (patch < 0.33f) {
                    return (byte) decodeInt(18352, 0x1654BD9CB0E099BDL ^ terrainMixer);
                }
                return (byte) (patch < 0.66f
                        ? decodeInt(4372, 0x43D94CB1BE53CF25L ^ terrainMixer)
                        : decodeInt(12069, 0x6ECA96FADAB5F116L ^ terrainMixer));
            }
            byte[] plants;
            if (patch < 0.2f) {
                plants = new byte[]{4, (byte) decodeInt(7019, 0x79F0B0D3B77A4543L ^ terrainMixer)};
            } else if (patch < 0.4f) {
                plants = new byte[]{5, (byte) decodeInt(19760, 0x28EFF35A65BD130CL ^ terrainMixer)};
            } else if (patch < 0.6f) {
                plants = new byte[]{(byte) decodeInt(25598, 0x6BA7887A27D6BDDAL ^ terrainMixer),
                        (byte) decodeInt(22007, 0x5DDBB0FF1B6B0BF2L ^ terrainMixer)};
            } else if (patch < 0.8f) {
                plants = new byte[]{(byte) decodeInt(25885, 0x47FCFAC84357BB1DL ^ terrainMixer),
                        (byte) decodeInt(11113, 0x42449F2ED5D6755FL ^ terrainMixer)};
            } else {
                plants = new byte[]{4, 5};
            }
            // For example patch 0.3 and plantNoise 0.7 pick the pair {5, decoded}, and 0.7 is not
            // below 0.55, so the second entry is returned.
            return plants[plantNoise < 0.55f ? 0 : 1];
        }

        // Plain grass bands: hash below 0.3 gives 1, up to 0.335 gives 2, up to 0.35 a decoded
        // plant, and up to 0.37 gives 3 where low-frequency noise exceeds 0.1.
        if (noiseValue < 0.3f) {
            return 1;
        }
        if (noiseValue < 0.335f) {
            return 2;
        }
        if (noiseValue < 0.35f) {
            return (byte) decodeInt(9916, 0x66A7E36DE35478B0L ^ terrainMixer);
        }
        if (noiseValue < 0.37f && noise.noise(x * 0.05f, z * 0.05f) > 0.1f) {
            return 3;
        }
        return 0;
    }

    /**
     * Jittered lattice with spacing 5: each lattice point moves by hash times 5 on each axis,
     * truncated, so (10, -20) with a hash of 0.5 moves to x = 10 + (int) 2.5 = 12.
     */
    private void scatterSpawns(long treeMixer) {
        int spacing = 5;
        List<int[]> spawnPoints = new ArrayList<>();
        for (int z = decodeInt(5187, 0x492B582356878E3EL ^ treeMixer); z < decodeInt(844, 0x52DC2AC892E9990DL ^ treeMixer); z += spacing) {
            for (int x = decodeInt(26535, 0x363E078CF4757DFFL ^ treeMixer); x < decodeInt(2704, 0x54FC6158B54E10C1L ^ treeMixer); x += spacing) {
                int fx = x + (int) (NoiseSource.hash(seed, x, 0, z, decodeInt(7405, 0x45F158C5FD2986BDL ^ treeMixer)) * spacing);
                int fz = z + (int) (NoiseSource.hash(seed, x, 0, z, decodeInt(21564, 0x13D857331AE34E67L ^ treeMixer)) * spacing);
                if (!inside(fx, fz)) {
                    continue;
                }
                float spawnDistance = (float) Math.sqrt(fx * fx + fz * fz);
                int spawnIndex = index(fx, fz);
                // A candidate is kept only if it lies between radius 7.5 and 58, is grass, is at
                // least 3 steps from low cells and has no step above 1 to any neighbour.
                if (spawnDistance < 7.5f || spawnDistance > 58.0f) {
                    continue;
                }
                if (tiles[spawnIndex] != 0) {
                    continue;
                }
                if (distances[spawnIndex] < 3) {
                    continue;
                }
                int currentHeight = heights[spawnIndex];
                int maxSlope = Math.max(Math.max(Math.abs(currentHeight - heightAt(fx + 1, fz)),
                        Math.abs(currentHeight - heightAt(fx - 1, fz))),
                        Math.max(Math.abs(currentHeight - heightAt(fx, fz + 1)),
                                Math.abs(currentHeight - heightAt(fx, fz - 1))));
                if (maxSlope <= 1) {
                    spawnPoints.add(new int[]{fx, fz});
                }
            }
        }

        // The local list shadows the field and is sorted first, so the field receives points
        // nearest the origin first; List.sort is stable, so ties keep scan order.
        spawnPoints.sort(Comparator.comparingInt(point -> point[0] * point[0] + point[1] * point[1]));
        for (int[] point : spawnPoints) {
            // Each spawn cell loses its plant so the spot is clear.
            plants[index(point[0], point[1])] = 0;
            this.spawnPoints.add(point);
        }
    }

    /**
     * Smoothstep: value is clamped to 0..1 between the edges and eased; smooth(24, 58, 41) gives
     * progress 0.5 and returns 0.5.
     */
    static float smooth(float edge0, float edge1, float value) {
        float progress = Math.max(0.0f, Math.min(1.0f, (value - edge0) / (edge1 - edge0)));
        return progress * progress * (3.0f - 2.0f * progress);
    }

    /**
     * The cache slot comes from index and only the low 15 bits of key, while the stored value is
     * the table entry XORed with the whole key; the slot must fall inside the 47-entry table.
     */
    private static int decodeInt(int index, long key) {
        int cacheIndex = index ^ (int) (key & 0x7FFFL) ^ 0x769E;
        if (intCache[cacheIndex] == null) {
            intCache[cacheIndex] = (int) (intKeys[cacheIndex] ^ key);
        }
        return intCache[cacheIndex];
    }

    /**
     * Works like decodeInt over the two-entry long table, with the slot masked to 15 bits.
     */
    private static long decodeLong(int index, long key) {
        int cacheIndex = (index ^ (int) key ^ 0x5412) & 0x7FFF;
        if (longCache[cacheIndex] == null) {
            longCache[cacheIndex] = longKeys[cacheIndex] ^ key;
        }
        return longCache[cacheIndex];
    }

    /**
     * T is inferred as an unchecked type at the call site, so any throwable passes without a
     * throws clause; the return type lets callers write throw rethrow(t), though the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
