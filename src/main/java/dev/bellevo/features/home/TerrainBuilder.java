/*
 * Turns a TerrainMap and a Forest into QuadBuffer meshes: terrain() walks a 128 by 128 grid of
 * columns and emits top faces, exposed side faces, water quads and one plant per column, while
 * forest() emits tree cells and their ground cover. Every texture name is taken from a static
 * string table by decryptString, and numeric constants come from decryptInt and decryptLong, which
 * fill their caches lazily on first use. The static initializer must finish filling those tables
 * before any builder method runs. Long keys are split into short and int parts and then
 * reassembled inside the helpers into the key that decryptString uses.
 */
package dev.bellevo.features.home;

import java.util.SplittableRandom;

/**
 * Turns the pure-data {@link TerrainMap} into batched meshes: the voxel
 * terrain with its plants, its water surface, and the trees with their
 * ground cover.
 */
final class TerrainBuilder {
    /** Height of the water surface. */
    static final float surfaceY = 63.875F;

    /**
     * Assigned once in the static initializer, each from one intKeys entry through decryptInt,
     * which also caches that entry.
     */
    static final int seedA;
    static final int seedH;
    static final int seedC;
    static final int seedB;
    static final int seedX;
    static final int seedL;
    static final int seedU;

    /**
     * Holds the still-encoded entries from the first decoding loop; stringCache holds each
     * decoded, interned result at the same index, and both arrays have 46 slots.
     */
    private static final String[] strings;
    private static final String[] stringCache;
    /**
     * Int and long values stay XOR-encoded here until decryptInt or decryptLong first reads them;
     * the caches have 16 and 2 slots to match.
     */
    private static final long[] intKeys;
    private static final Integer[] intCache;
    private static final long[] longKeys;
    private static final Long[] longCache;

    static {
        // Any failure while building the tables is rethrown unchanged; because it happens during
        // class initialization, the JVM reports a non-Error throwable as
        // ExceptionInInitializerError, and the class is then unusable.
        try {
            // Encoded string table: two blocks of length-prefixed entries.
            String[] decoded = new String[46];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            // Entries are length-prefixed. The first entry's length is fixed at 15. Position
            // starts at -1 and is incremented to 0, so chars 0 to 14 are read. Position then
            // advances to 15, the char there gives the next length, and the next pass starts
            // reading at 16.
            int chunkLength = 15;
            int position = -1;
            boolean secondBlock = false;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                int index = 0;
                do {
                    // Each character is XORed with one of seven masks chosen by its index mod 7,
                    // so the same index in every entry uses the same mask.
                    int mask = switch (index % 7) {
                        case 0 -> 40;
                        case 1 -> 125;
                        case 2 -> 117;
                        case 3 -> 4;
                        case 4 -> 34;
                        case 5 -> 9;
                        default -> 58;
                    };
                    chars[index] = (char) (chars[index] ^ mask);
                    index++;
                } while (index < chars.length);
                // Entries are stored in reading order across both blocks, so the second block's
                // indices continue after the first block's.
                decoded[count++] = new String(chars).intern();
                if ((position += chunkLength) < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                // When the first block runs out, the loop restarts on the second block with a
                // starting length of 11, and it stops after that block is used up.
                if (secondBlock) {
                    break;
                }
                secondBlock = true;
                data = "";
                dataLength = "".length();
                chunkLength = 11;
                position = -1;
            }
            strings = decoded;
            stringCache = new String[46];

            // Encoded int keys: two blocks of big-endian 8-byte values.
            long key = 61805664416991L;
            long[] intValues = new long[16];
            int valueCount = 0;
            String numbers = "";
            int numbersLength = "".length();
            int offset = 0;
            boolean secondNumbers = false;
            while (true) {
                int start = offset;
                offset += 8;
                byte[] bytes = numbers.substring(start, offset).getBytes("");
                // Bytes are assembled big-endian: bytes[0] fills the top 8 bits and bytes[7] the
                // lowest, so bytes 00 00 00 00 00 00 00 01 give 1 before the XOR.
                intValues[valueCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
                // Same two-block pattern as the string table: keep reading 8-byte values until
                // this block is used up, then switch to the second block once.
                if (offset < numbersLength) {
                    continue;
                }
                if (secondNumbers) {
                    break;
                }
                secondNumbers = true;
                numbers = "";
                numbersLength = "".length();
                offset = 0;
            }
            intKeys = intValues;
            intCache = new Integer[16];
            // Must run after intKeys and intCache are assigned, because decryptInt reads both;
            // each index it computes must fall in 0 to 15.
            seedH = decryptInt(23739, key ^ 0x525c52f08f556fa5L);
            seedC = decryptInt(29291, key ^ 0x7dd8dea4330c172L);
            seedB = decryptInt(23771, key ^ 0x6929e31be7c0efc8L);
            seedA = decryptInt(13809, key ^ 0x76b9f2b8169986eeL);
            seedU = decryptInt(4367, key ^ 0x14b5caebdde9a215L);
            seedX = decryptInt(16314, key ^ 0x3d50991605268cabL);
            seedL = decryptInt(25767, key ^ 0x5a48fb71237157b2L);

            // Encoded long keys.
            long[] longValues = new long[2];
            int longCount = 0;
            String longData = "";
            int longLength = "".length();
            int longOffset = 0;
            // A do-while, so at least one 8-byte value is read before the length check.
            do {
                int start = longOffset;
                longOffset += 8;
                byte[] bytes = longData.substring(start, longOffset).getBytes("");
                longValues[longCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
            } while (longOffset < longLength);
            longKeys = longValues;
            longCache = new Long[2];
        } catch (Throwable thrown) {
            // sneakyThrow never returns, and writing it as a throw lets the compiler treat every
            // final field as definitely assigned on this path.
            throw sneakyThrow(thrown);
        }
    }

    /** Build the voxel mesh with its plants, and the water mesh. */
    static QuadBuffer[] terrain(TerrainMap map, Widgets widgets) {
        // Three derived keys are cut into 16- and 32-bit parts for faceUvs, selectUvs and
        // addDecorations, which rebuild the same long values from those parts.
        long key = 119116916997986L;
        long decorKey = key ^ 0x79d04c590cfL;
        int decorKeyHigh = (int) (decorKey >>> 48);
        int decorKeyMid = (int) (decorKey << 16 >>> 48);
        int decorKeyLow = (int) (decorKey << 32 >>> 32);
        long topKey = key ^ 0x103f10836648L;
        int topKeyHigh = (int) (topKey >>> 48);
        int topKeyMid = (int) (topKey << 16 >>> 32);
        int topKeyLow = (int) (topKey << 48 >>> 48);
        long sideKey = key ^ 0x3dd791d7b142L;
        long sideKeyHigh = sideKey >>> 32;
        int sideKeyLow = (int) (sideKey << 32 >>> 32);

        QuadBuffer mesh = new QuadBuffer(48000);
        QuadBuffer surface = new QuadBuffer(2000);
        // Every face call in this method receives the map's own solidity test, so the buffer can
        // inspect neighbouring cells.
        QuadBuffer.SolidCheck solid = map::solid;
        int radius = 64;

        // x and z each run from -64 to 63 inclusive, covering 16384 columns; TerrainMap.index
        // turns each pair into the flat index used by heights, tiles and plants.
        for (int z = -radius; z < radius; z++) for (int x = -radius; x < radius; x++) {
            int column = TerrainMap.index(x, z);
            int top = map.heights[column];
            byte food = map.tiles[column];
            // Direction 1 is the upward face. Tile 0 gets the 0x91BD59 tint and every other tile
            // is drawn untinted, with faceUvs choosing the texture by tile value.
            mesh.face(x, top, z, 1, faceUvs((short) topKeyHigh, topKeyMid, widgets, (short) topKeyLow, food), food == 0 ? 0x91BD59 : 0xFFFFFF, false, solid, 0xFF, 0F, 0F, 0F, 0F);

            // Directions 2 and 3 step z by -1 and +1, and 4 and 5 step x by -1 and +1, matching
            // the face numbering used by isFaceHidden.
            for (int direction = 2; direction <= 5; direction++) {
                int nx = x + (direction == 4 ? -1 : direction == 5 ? 1 : 0);
                int ny = z + (direction == 2 ? -1 : direction == 3 ? 1 : 0);
                // One face is emitted for each level above the neighbour's height up to this
                // column's top; a neighbour at the same height or higher yields none. For example,
                // top 70 with a neighbour at 66 gives levels 67 to 70.
                if (TerrainMap.inside(nx, ny)) for (int level = map.heights[TerrainMap.index(nx, ny)] + 1; level <= top; level++) {
                    int depth = top - level;
                    // For the upper block of a tile-0 column, two faces are drawn at the same
                    // spot: an untinted base and a 0x91BD59-tinted overlay.
                    if (depth == 0 && food == 0) {
                        mesh.face(x, level, z, direction, widgets.block(decryptString(293990010 + 12990, 293990010 + (char) -32694, (int) key)), 0xFFFFFF, false, solid, 0xFF, 0F, 0F, 0F, 0F);
                        mesh.face(x, level, z, direction, widgets.block(decryptString(293990010 + 12966, -293990010 - 4967, (int) key)), 0x91BD59, false, solid, 0xFF, 0F, 0F, 0F, 0F);
                    } else mesh.face(x, level, z, direction, depth == 0 ? selectUvs(sideKeyHigh, widgets, food, sideKeyLow) : depth < 4 ? widgets.block(food == 1 ? decryptString(293990010 + 12989, -293990010 + -(char) -29619, (int) key) : decryptString(293990010 + 12944, -293990010 - 18451, (int) key)) : widgets.block(decryptString(293990010 + 12936, -293990010 - 18226, (int) key)), 0xFFFFFF, false, solid, 0xFF, 0F, 0F, 0F, 0F);
                }
            }

            // The quad lies flat at surfaceY and spans the unit square from (x, z) to (x+1, z+1);
            // uvs holds the texture corners as u0, v0, u1, v1.
            if (top < 63) { // water surface over columns below sea level
                float[] uvs = widgets.block(decryptString(293990010 + 12981, 293990010 + 25335, (int) key));
                surface.vertex(x, surfaceY, z, uvs[0], uvs[1], 0x3F76E4, 0xFF, 0F, 0F, 0F, 0F);
                surface.vertex(x, surfaceY, z + 1, uvs[0], uvs[3], 0x3F76E4, 0xFF, 0F, 0F, 0F, 0F);
                surface.vertex(x + 1, surfaceY, z + 1, uvs[2], uvs[3], 0x3F76E4, 0xFF, 0F, 0F, 0F, 0F);
                surface.vertex(x + 1, surfaceY, z, uvs[2], uvs[1], 0x3F76E4, 0xFF, 0F, 0F, 0F, 0F);
            }

            // Decorations use the column's top height, so each plant stands on the block that was
            // just meshed.
            addDecorations((short) decorKeyHigh, mesh, (short) decorKeyMid, map, widgets, x, z, column, top, decorKeyLow);
        }

        // Callers receive the solid terrain at index 0 and the water surface at index 1.
        return new QuadBuffer[]{mesh, surface};
    }

    private static void addDecorations(short seedParam, QuadBuffer mesh, short seedParam2, TerrainMap map, Widgets uvAtlas, int gridX, int gridZ, int columnIndex, int groundY, int margin) {
        // Rebuilds the long key: seedParam fills bits 48 to 63, seedParam2 fills bits 32 to 47,
        // and margin is zero-extended into the low 32 bits.
        long decorationSeed = (long) seedParam << 48 | (long) seedParam2 << 48 >>> 16 | (long) margin << 32 >>> 32;
        long nameSeed = decorationSeed ^ 0x1422715ad6b9L;
        int nameKeyHigh = (int) (nameSeed >>> 48);
        long nameKeyLow = nameSeed << 16 >>> 16;
        long colourSeed = decorationSeed ^ 0x280f4ff8382dL;

        byte kind = map.plants[columnIndex];
        // Tile 0 in plants means no plant, and returning here avoids creating a random generator
        // for that column.
        if (kind == 0) return;
        // The seed mixes the map seed with the column coordinates scaled by two decoded
        // multipliers, so rebuilding the same map places every plant at the same offset.
        SplittableRandom noise = new SplittableRandom(map.seed
                ^ gridX * decryptLong(24363, 0x64dbc06dc21be523L ^ decorationSeed) + gridZ * decryptLong(14262, 0x4aae9256cbe78dbfL ^ decorationSeed));
        // nextFloat is in [0, 1), so each offset lies within ±0.2 of the grid coordinate; for
        // example, a draw of 0.75 gives +0.1.
        float px = gridX + (noise.nextFloat() - 0.5F) * 0.4F;
        float pz = gridZ + (noise.nextFloat() - 0.5F) * 0.4F;
        // Plants start one block above the ground block.
        float py = groundY + 1;

        // Both jitter draws are already consumed, so nextInt in case 15 is always the third draw
        // from this generator.
        switch (kind) {
            case 1:
                mesh.cross(px, py, pz, 1F, uvAtlas.block(decryptString(356772540 - 14581, -356772540 - -22972, (int) decorationSeed)), decryptInt(6393, 0x462faa13c78eb09bL ^ decorationSeed), decryptInt(7463, 0x6a9884ae8a4a354eL ^ decorationSeed), 0F);
                return;
            case 2:
                // Kinds 2, 11, 12 and 13 are two blocks tall, using separate textures for the
                // lower and upper halves.
                addCrossQuad(mesh, px, py, pz, colourSeed, uvAtlas.block(decryptString(356772540 - 14536, -356772540 - -16939, (int) decorationSeed)), uvAtlas.block(decryptString(356772540 - 14549, -356772540 - -25775, (int) decorationSeed)), decryptInt(24300, 0x880f4d86bde7689L ^ decorationSeed));
                return;
            case 3:
                mesh.cross(px, py, pz, 1F, uvAtlas.block(decryptString(356772540 - 14547, 356772540 - 5374, (int) decorationSeed)), decryptInt(24300, 0x880f4d86bde7689L ^ decorationSeed), decryptInt(7488, 0x524cc2911e59b52aL ^ decorationSeed), 0F);
                return;
            case 11:
                addCrossQuad(mesh, px, py, pz, colourSeed, uvAtlas.block(decryptString(356772540 - 14584, 356772540 - 26953, (int) decorationSeed)), uvAtlas.block(decryptString(356772540 - 14580, 356772540 - 9529, (int) decorationSeed)), decryptInt(22823, 0x1fcb301f9582f148L ^ decorationSeed));
                return;
            case 12:
                addCrossQuad(mesh, px, py, pz, colourSeed, uvAtlas.block(decryptString(356772540 - 14576, 356772540 - 26039, (int) decorationSeed)), uvAtlas.block(decryptString(356772540 - 14550, 356772540 - 1262, (int) decorationSeed)), decryptInt(16268, 0x1e750a41568f17e2L ^ decorationSeed));
                return;
            case 13:
                addCrossQuad(mesh, px, py, pz, colourSeed, uvAtlas.block(decryptString(356772540 - 14552, 356772540 - 22306, (int) decorationSeed)), uvAtlas.block(decryptString(356772540 - 14529, 356772540 - 19889, (int) decorationSeed)), decryptInt(16268, 0x1e750a41568f17e2L ^ decorationSeed));
                return;
            case 14: {
                // Stacked cross quads are placed at the unjittered grid position, one per block of
                // height, and each passes py as its base; a height of zero or less emits nothing.
                int height = map.caneHeight(gridX, gridZ);
                for (int part = 0; part < height; part++)
                    mesh.cross(gridX, py + part, gridZ, 1F, uvAtlas.block(decryptString(356772540 - 14525, -356772540 - -19424, (int) decorationSeed)), decryptInt(24300, 0x880f4d86bde7689L ^ decorationSeed), decryptInt(7488, 0x524cc2911e59b52aL ^ decorationSeed), 0F, py);
                return;
            }
            case 15:
                // The flat quad sits 0.012 above surfaceY, and nextInt(4) gives a rotation from 0
                // to 3.
                mesh.flat(gridX, 63.887F, gridZ, uvAtlas.block(decryptString(356772540 - 14537, -356772540 - -23707, (int) decorationSeed)), decryptInt(17718, 0x5100a577bcbf6d52L ^ decorationSeed), noise.nextInt(4), decryptInt(16728, 0x40a47999fb63e93eL ^ decorationSeed), 0F);
                return;
            case 16:
                // Two crosses at the same unjittered spot share a tint and differ in texture and
                // in the third argument.
                mesh.cross(gridX, py, gridZ, 1F, uvAtlas.block(decryptString(356772540 - 14585, -356772540 - -18514, (int) decorationSeed)), decryptInt(16268, 0x1e750a41568f17e2L ^ decorationSeed), decryptInt(7488, 0x524cc2911e59b52aL ^ decorationSeed), 0F);
                mesh.cross(gridX, py, gridZ, 1F, uvAtlas.block(decryptString(356772540 - 14555, -356772540 - -13, (int) decorationSeed)), decryptInt(16268, 0x1e750a41568f17e2L ^ decorationSeed), decryptInt(9030, 0x16c8514a13760b26L ^ decorationSeed), 0F);
                return;
            case 17:
                mesh.cross(px, py, pz, 1F, uvAtlas.block(decryptString(356772540 - 14554, -356772540 - -16041, (int) decorationSeed)), decryptInt(24300, 0x880f4d86bde7689L ^ decorationSeed), decryptInt(7488, 0x524cc2911e59b52aL ^ decorationSeed), 0F);
                return;
            default:
                // Any kind not listed above, including 4 to 10, takes its texture name from
                // pickName.
                mesh.cross(px, py, pz, 1F, uvAtlas.block(pickName((char) nameKeyHigh, nameKeyLow, kind)), decryptInt(16268, 0x1e750a41568f17e2L ^ decorationSeed), decryptInt(7488, 0x524cc2911e59b52aL ^ decorationSeed), 0F);
        }
    }

    /** Two stacked cross quads, one block apart. */
    private static void addCrossQuad(QuadBuffer quads,
                                     float px,
                                     float py,
                                     float pz,
                                     long key,
                                     float[] firstUv,
                                     float[] secondUv,
                                     int color) {
        // Both quads share the tint and the decoded value; the upper one is one block higher but
        // still passes the lower base py.
        quads.cross(px, py, pz, 1F, firstUv, color, decryptInt(7488, 0x524cea9e51a18d07L ^ key), 0F, py);
        quads.cross(px, py + 1F, pz, 1F, secondUv, color, decryptInt(7488, 0x524cea9e51a18d07L ^ key), 0F, py);
    }

    /**
     * Rebuilds the key from a 16-bit high part and the low 48 bits of step; kinds 4 to 10 each get
     * a texture name, and any other value gets the fallback.
     */
    private static String pickName(char listener, long step, byte gain) {
        long name = (long) listener << 48 | step << 16 >>> 16;

        return switch (gain) {
            case 4 -> decryptString(1679399910 - 13460, 1679399910 - 11180, (int) name);
            case 5 -> decryptString(1679399910 - 13463, -1679399910 - -27124, (int) name);
            case 6 -> decryptString(1679399910 - 13461, -1679399910 - -14871, (int) name);
            case 7 -> decryptString(1679399910 - 13419, 1679399910 - 8218, (int) name);
            case 8 -> decryptString(1679399910 - 13458, -1679399910 - -7506, (int) name);
            case 9 -> decryptString(1679399910 - 13471, -1679399910 - -30008, (int) name);
            case 10 -> decryptString(1679399910 - 13467, -1679399910 - -(char) -30478, (int) name);
            default -> decryptString(1679399910 - 13474, 1679399910 - 9044, (int) name);
        };
    }

    /**
     * Rebuilds the key with listener in bits 48 to 63, the low 32 bits of step in bits 16 to 47,
     * and top in the low 16 bits; tiles 0 to 4 each map to a texture, and any other value uses the
     * default.
     */
    private static float[] faceUvs(short listener, int step, Widgets uvAtlas, short top, byte gain) {
        long name = (long) listener << 48 | (long) step << 32 >>> 16 | (long) top << 48 >>> 48;

        return switch (gain) {
            case 0 -> uvAtlas.block(decryptString(17170170 - (char) -18543, -17170170 - -(char) -30212, (int) name));
            case 1 -> uvAtlas.block(decryptString(17170170 - (char) -18564, 17170170 - (char) -17495, (int) name));
            case 2 -> uvAtlas.block(decryptString(17170170 - (char) -18556, 17170170 - (char) -4125, (int) name));
            case 3 -> uvAtlas.block(decryptString(17170170 - (char) -18514, 17170170 - (char) -9625, (int) name));
            case 4 -> uvAtlas.block(decryptString(17170170 - (char) -18503, -17170170 - -(char) -19235, (int) name));
            default -> uvAtlas.block(decryptString(17170170 - (char) -18515, -17170170 - -(char) -6564, (int) name));
        };
    }

    /**
     * Rebuilds a key from the high part and step's low 32 bits. Tile 0 gets its own upper-side
     * texture; every other tile re-derives the three parts faceUvs expects and so reuses that
     * tile's top texture.
     */
    private static float[] selectUvs(long seed, Widgets uvAtlas, byte gain, int step) {
        long name = seed << 32 | (long) step << 32 >>> 32;
        long operation = name ^ 0x2de88154d70aL;
        if (gain == 0) return uvAtlas.block(decryptString(-2142077010 + -(char) -4249, 2142077010 + (char) -20458, (int) name));
        return faceUvs((short) (operation >>> 48), (int) (operation << 16 >>> 32), uvAtlas, (short) (operation << 48 >>> 48), gain);
    }

    /** Build the trees and their ground cover, joined by {@link TerrainMap#solid}. */
    static QuadBuffer forest(TerrainMap map, Forest forest, Widgets atlas) {
        // The derived key is cut into three parts that isFaceHidden accepts alongside each cell.
        long forestKey = 9079541421970L;
        long forestKeyA = forestKey ^ 0x6c1ca0a28eb6L;
        int radius = (int) (forestKeyA >>> 32);
        int botMixed = (int) (forestKeyA << 32 >>> 48);
        int colorMixed = (int) (forestKeyA << 48 >>> 48);

        QuadBuffer mesh = new QuadBuffer(40000);

        // Terrain, logs and leaf cells all hide the faces next to them.
        QuadBuffer.SolidCheck collides = (x, y, z) -> {
            if (map.solid(x, y, z)) return true;
            // Cells are looked up by packed coordinates. Log cells and kind 3 cells block
            // neighbouring faces, while empty positions and any other kind do not.
            Forest.Cell occupant = forest.cells.get(Forest.pack(x, y, z));
            if (occupant == null) return false;
            if (occupant.log()) return true;
            return occupant.kind == 3;
        };

        for (Forest.Region tree : forest.regions) {
            // Each texture name is this wood prefix plus a suffix, so the log side, log end and
            // leaf textures all follow the tree type.
            String wood = wood(tree.type);
            // BIRCH and BIRCH_VARIANT share one leaf tint, UNTINTED uses plain white (16777215 is
            // 0xFFFFFF), and all other types share a default.
            int tint = switch (tree.type) {
                case BIRCH, BIRCH_VARIANT -> 8431445;
                case SPRUCE -> 6396257;
                case UNTINTED -> 16777215;
                default -> 7842607;
            };
            float[] sides = atlas.block(wood + decryptString(-19398360 + -(char) -18633, 19398360 + (char) -26661, (int) forestKey));
            float[] top = atlas.block(wood + decryptString(-19398360 + -(char) -18638, 19398360 + (char) -23863, (int) forestKey));
            float[] leaves = atlas.block(wood + decryptString(-19398360 + -(char) -18605, -19398360 + -(char) -22457, (int) forestKey));

            for (Forest.Cell cell : tree.cells) {
                // Kind 3 cells are drawn as six tinted faces around the cell centre, skipping any
                // face whose neighbour is solid terrain; the face call separately checks forest
                // cells through collides.
                if (cell.kind == 3) {
                    for (int i = 0; i < 6; i++)
                        if (!isFaceHidden(map, radius, (short) botMixed, cell, (short) colorMixed, i))
                            mesh.face(cell.x, cell.y, cell.z, i, leaves, tint, false, collides, 0xFD, cell.x + 0.5F, cell.y + 0.5F, cell.z + 0.5F, cell.light);
                } else if (cell.kind == 4) {
                    // Kind 4 cells are drawn as a single untinted cross quad.
                    mesh.cross(cell.x, cell.y, cell.z, 1F, atlas.block(wood + decryptString(-19398360 + -(char) -18632, 19398360 + (char) -23317, (int) forestKey)), 0xFFFFFF, 0xFC, cell.light);
                } else {
                    // Kind 0 cells pass their own y as the vertical centre value, while kinds 1
                    // and 2 pass y plus 0.5.
                    float faceY = cell.kind == 0 ? cell.y : cell.y + 0.5F;
                    for (int i = 0; i < 6; i++)
                        if (!isFaceHidden(map, radius, (short) botMixed, cell, (short) colorMixed, i)) {
                            // Faces across the log's axis show the end grain.
                            int mask = cell.kind == 0 && i <= 1 || cell.kind == 1 && i >= 4 || cell.kind == 2 && (i == 2 || i == 3) ? 1 : 0;
                            // Only side-grain faces of kinds 1 and 2 are flipped; for example,
                            // kind 1 on face 2 has mask 0 and is flipped, while kind 0 is never
                            // flipped.
                            boolean flip = mask == 0 && (cell.kind == 1 && i <= 3 || cell.kind == 2 && i >= 4);
                            mesh.face(cell.x, cell.y, cell.z, i, mask != 0 ? top : sides, 0xFFFFFF, flip, collides, 0xFE, cell.x + 0.5F, faceY, cell.z + 0.5F, cell.light);
                        }
                }
            }
        }

        for (Forest.Cell cell : forest.decorations) {
            // Seeding from the forest seed and the cell's x and z gives each decoration the same
            // rotation on every rebuild.
            SplittableRandom noise = new SplittableRandom(forest.seed ^ cell.x * 73428767L + cell.z * 912931L);
            // Kind 5 is a flat untinted quad and kind 6 a flat quad tinted 0xB37A47, each raised
            // 0.02 above the cell; every other kind is a cross quad with the 0x91BD59 tint also
            // used for grass in terrain().
            if (cell.kind == 5) mesh.flat(cell.x, cell.y + 0.02F, cell.z, atlas.block(decryptString(-19398360 + -(char) -18603, 19398360 + (char) -2240, (int) forestKey)), 0xFFFFFF, noise.nextInt(4), 0xFA, cell.light);
            else if (cell.kind == 6) mesh.flat(cell.x, cell.y + 0.02F, cell.z, atlas.block(decryptString(-19398360 + -(char) -18599, 19398360 + (char) -2542, (int) forestKey)), 0xB37A47, noise.nextInt(4), 0xFA, cell.light);
            else mesh.cross(cell.x, cell.y, cell.z, 1F, atlas.block(decryptString(-19398360 + -(char) -18610, 19398360 + (char) -4458, (int) forestKey)), 0x91BD59, 0xF9, cell.light);
        }

        return mesh;
    }

    /**
     * Steps one cell in the face's direction, using the same numbering as the log-axis rule: 0 and
     * 1 on y, 2 and 3 on z, 4 and 5 on x.
     */
    private static boolean isFaceHidden(TerrainMap map, int radius, short botMixed, Forest.Cell cell, short colorMixed, int face) {
        long hidden = (long) radius << 32 | (long) botMixed << 48 >>> 32 | (long) colorMixed << 48 >>> 48;

        int x = cell.x + (face == 4 ? -1 : face == 5 ? 1 : 0);
        int y = cell.y + (face == 0 ? -1 : face == 1 ? 1 : 0);
        int z = cell.z + (face == 2 ? -1 : face == 3 ? 1 : 0);
        // Only terrain solidity is tested here; forest cells are checked later by the collides
        // test inside the face call.
        return map.solid(x, y, z);
    }

    /**
     * Returns the texture-name prefix for a tree type, with BIRCH and BIRCH_VARIANT sharing one
     * prefix.
     */
    static String wood(Forest.TreeType kind) {
        long keyForHidden = 88175932751989L;

        return switch (kind) {
            case BIRCH, BIRCH_VARIANT -> decryptString(254144730 + 27987, 254144730 + 15190, (int) keyForHidden);
            case SPRUCE -> decryptString(254144730 + 28001, 254144730 + 4142, (int) keyForHidden);
            case UNTINTED -> decryptString(254144730 + 27976, 254144730 + 31784, (int) keyForHidden);
            default -> decryptString(254144730 + 27978, -254144730 - 8615, (int) keyForHidden);
        };
    }

    private static String decryptString(int Encrypted, int seed, int key) {
        // The low 16 bits of Encrypted XOR key XOR 0x1e43 select the entry, and they must fall
        // between 0 and 45.
        int index = (Encrypted ^ key ^ 0x1e43) & 0xffff;
        if (stringCache[index] == null) {
            // Decoding happens once per entry, and later calls return the cached interned string.
            char[] decryptedChars = strings[index].toCharArray();
            // The first character picks the starting offset.
            int offset = switch (decryptedChars[0] & 0xff) {
                case 0 -> 219; case 1 -> 208; case 2 -> 204; case 3 -> 228; case 4 -> 112; case 5 -> 199; case 6 -> 184; case 7 -> 74;
                case 8 -> 143; case 9 -> 218; case 10 -> 225; case 11 -> 215; case 12 -> 40; case 13 -> 44; case 14 -> 94; case 15 -> 124;
                case 16 -> 229; case 17 -> 65; case 18 -> 13; case 19 -> 162; case 20 -> 223; case 21 -> 101; case 22 -> 178; case 23 -> 140;
                case 24 -> 155; case 25 -> 170; case 26 -> 183; case 27 -> 116; case 28 -> 249; case 29 -> 245; case 30 -> 207; case 31 -> 78;
                case 32 -> 190; case 33 -> 166; case 34 -> 158; case 35 -> 136; case 36 -> 85; case 37 -> 188; case 38 -> 29; case 39 -> 10;
                case 40 -> 252; case 41 -> 93; case 42 -> 34; case 43 -> 163; case 44 -> 7; case 45 -> 73; case 46 -> 146; case 47 -> 193;
                case 48 -> 209; case 49 -> 211; case 50 -> 3; case 51 -> 152; case 52 -> 45; case 53 -> 172; case 54 -> 212; case 55 -> 123;
                case 56 -> 18; case 57 -> 255; case 58 -> 122; case 59 -> 22; case 60 -> 149; case 61 -> 102; case 62 -> 189; case 63 -> 175;
                case 64 -> 69; case 65 -> 251; case 66 -> 53; case 67 -> 30; case 68 -> 0; case 69 -> 71; case 70 -> 127; case 71 -> 54;
                case 72 -> 52; case 73 -> 82; case 74 -> 243; case 75 -> 84; case 76 -> 32; case 77 -> 202; case 78 -> 90; case 79 -> 2;
                case 80 -> 20; case 81 -> 41; case 82 -> 58; case 83 -> 197; case 84 -> 88; case 85 -> 247; case 86 -> 117; case 87 -> 134;
                case 88 -> 195; case 89 -> 68; case 90 -> 51; case 91 -> 77; case 92 -> 164; case 93 -> 238; case 94 -> 133; case 95 -> 64;
                case 96 -> 60; case 97 -> 110; case 98 -> 156; case 99 -> 99; case 100 -> 43; case 101 -> 233; case 102 -> 222; case 103 -> 79;
                case 104 -> 8; case 105 -> 191; case 106 -> 75; case 107 -> 129; case 108 -> 126; case 109 -> 235; case 110 -> 194; case 111 -> 103;
                case 112 -> 6; case 113 -> 167; case 114 -> 206; case 115 -> 128; case 116 -> 181; case 117 -> 196; case 118 -> 87; case 119 -> 151;
                case 120 -> 253; case 121 -> 97; case 122 -> 61; case 123 -> 98; case 124 -> 148; case 125 -> 36; case 126 -> 33; case 127 -> 214;
                case 128 -> 169; case 129 -> 70; case 130 -> 108; case 131 -> 231; case 132 -> 141; case 133 -> 28; case 134 -> 131; case 135 -> 147;
                case 136 -> 132; case 137 -> 226; case 138 -> 47; case 139 -> 157; case 140 -> 50; case 141 -> 139; case 142 -> 120; case 143 -> 38;
                case 144 -> 182; case 145 -> 187; case 146 -> 23; case 147 -> 111; case 148 -> 236; case 149 -> 198; case 150 -> 240; case 151 -> 106;
                case 152 -> 144; case 153 -> 76; case 154 -> 250; case 155 -> 57; case 156 -> 66; case 157 -> 4; case 158 -> 180; case 159 -> 27;
                case 160 -> 46; case 161 -> 59; case 162 -> 248; case 163 -> 21; case 164 -> 24; case 165 -> 121; case 166 -> 42; case 167 -> 39;
                case 168 -> 173; case 169 -> 114; case 170 -> 115; case 171 -> 239; case 172 -> 105; case 173 -> 55; case 174 -> 200; case 175 -> 95;
                case 176 -> 1; case 177 -> 213; case 178 -> 83; case 179 -> 150; case 180 -> 217; case 181 -> 81; case 182 -> 107; case 183 -> 109;
                case 184 -> 220; case 185 -> 242; case 186 -> 192; case 187 -> 118; case 188 -> 62; case 189 -> 227; case 190 -> 165; case 191 -> 135;
                case 192 -> 159; case 193 -> 254; case 194 -> 80; case 195 -> 104; case 196 -> 205; case 197 -> 63; case 198 -> 92; case 199 -> 171;
                case 200 -> 203; case 201 -> 100; case 202 -> 11; case 203 -> 237; case 204 -> 56; case 205 -> 25; case 206 -> 19; case 207 -> 224;
                case 208 -> 186; case 209 -> 15; case 210 -> 161; case 211 -> 91; case 212 -> 176; case 213 -> 49; case 214 -> 153; case 215 -> 201;
                case 216 -> 31; case 217 -> 241; case 218 -> 137; case 219 -> 179; case 220 -> 12; case 221 -> 177; case 222 -> 72; case 223 -> 160;
                case 224 -> 5; case 225 -> 17; case 226 -> 232; case 227 -> 216; case 228 -> 26; case 229 -> 168; case 230 -> 48; case 231 -> 14;
                case 232 -> 125; case 233 -> 9; case 234 -> 145; case 235 -> 244; case 236 -> 86; case 237 -> 130; case 238 -> 138; case 239 -> 96;
                case 240 -> 230; case 241 -> 35; case 242 -> 89; case 243 -> 142; case 244 -> 67; case 245 -> 174; case 246 -> 234; case 247 -> 221;
                case 248 -> 210; case 249 -> 37; case 250 -> 119; case 251 -> 16; case 252 -> 154; case 253 -> 185; case 254 -> 246;
                default -> 113;
            };
            int mixed = seed ^ key;
            // Each starting key is a byte of seed XOR key minus the offset, wrapped into 0 to 255.
            // For example, a low byte of 10 with an offset of 30 gives -20, which becomes 236.
            int evenKey = (mixed & 0xff) - offset;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((mixed & 0xffff) >>> 8) - offset;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd characters each run their own rolling key.
            for (int i = 0; i < decryptedChars.length; i++) {
                if (i % 2 == 0) {
                    decryptedChars[i] = (char) (decryptedChars[i] ^ evenKey);
                    // After each character is decoded, its key is rotated right by 3 within 8 bits
                    // and XORed with the decoded character, so each character depends on all
                    // earlier ones of the same parity.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ decryptedChars[i]) & 0xff;
                } else {
                    decryptedChars[i] = (char) (decryptedChars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ decryptedChars[i]) & 0xff;
                }
            }
            stringCache[index] = new String(decryptedChars).intern();
        }
        return stringCache[index];
    }

    private static int decryptInt(int Encrypted, long key) {
        // The index comes from the low 15 bits of the key and must fall between 0 and 15; the
        // cached Integer is unboxed on return.
        int index = Encrypted ^ (int) (key & 0x7fffL) ^ 0x7cf;
        if (intCache[index] == null) intCache[index] = (int) (intKeys[index] ^ key);
        return intCache[index];
    }

    private static long decryptLong(int Encrypted, long key) {
        // Same scheme as decryptInt but masked after the XOR; the index must be 0 or 1.
        int index = (Encrypted ^ (int) key ^ 0x15a4) & 0x7fff;
        if (longCache[index] == null) longCache[index] = longKeys[index] ^ key;
        return longCache[index];
    }

    /** Rethrows any throwable unchanged, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the checked throwable is rethrown without a wrapper;
        // the RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Only static builders are used, so the class is never instantiated.
     */
    private TerrainBuilder() {
    }
}
