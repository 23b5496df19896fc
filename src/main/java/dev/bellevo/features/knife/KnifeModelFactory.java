/*
 * Builds and caches 3D knife meshes, one for each knife type and colour variant, and gives each
 * type a fixed pair of points in bladeCoords. get turns a variant string into an index from 0 to
 * 3. On the first request for a pair, buildModel picks a palette and passes control to one of
 * three shape routines, which emit boxes, quads and triangles into a KnifeMesh.MeshBuilder. The
 * shape routines share helpers for cylinders, cone caps, woven wraps and swept blade strips, and
 * they colour everything from the Palette record, KnifeMesh.tint and blendColor. Many counts,
 * colours, shifts and strings are read from two lookup tables that the static initializer fills,
 * and decodeString and decodeInt unmask those entries on demand and cache them.
 */
package dev.bellevo.features.knife;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public final class KnifeModelFactory {
    /**
     * The three entries are decoded at class load. index() searches only this array, and its
     * length sets the number of rows in models, so it bounds the knife type that get accepts.
     */
    public static final String[] names;
    /**
     * Three strings decoded the same way as names at class load.
     */
    public static final String[] variants;
    /**
     * Three more strings decoded like names.
     */
    public static final String[] aliases;
    /**
     * One row per knife type with six values: the x, y and z of a start point, then the x, y and z
     * of an end point. blade() copies them out, and bladeFrom and bladeTo return indices 1 and 4.
     */
    static final float[][] bladeCoords;
    /**
     * Two values per knife type, in the same type order as bladeCoords.
     */
    static final float[][] bladeSizes;
    /**
     * Cache filled lazily by get. Rows are knife types, and the four columns are the variant
     * indices 0 to 3 that palette() tells apart.
     */
    private static final KnifeModels.Model[][] models;
    /**
     * Masked string entries. decodeString unmasks one slot on first use and stores the result in
     * decodedStrings, where null means the slot is not decoded yet.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    /**
     * Masked 64-bit entries. decodeInt xors one entry with the caller's seed and boxes the low 32
     * bits into decodedInts, where null means the slot is not decoded yet.
     */
    private static final long[] encodedInts;
    private static final Integer[] decodedInts;

    static {
        try {
            // Its low 32 bits, taken through the (int) casts below, are the mask argument for
            // every decodeString call made during initialisation.
            long key = 10505962142309L;
            // String table: length-prefixed chunks, each unmasked with a repeating 7-value key.
            String[] strings = new String[12];
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
            // The first chunk has this fixed length. Every later chunk's length is read from the
            // single character that follows the previous chunk.
            int chunkLength = 8;
            int pos = -1;
            boolean lastPart = false;
            while (true) {
                // pos starts at -1, so this increment lands on index 0 for the first chunk and on
                // the character just past the length prefix for every later chunk.
                pos++;
                char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
                int c = 0;
                do {
                    // The mask depends on the position inside the chunk, not in the whole packed
                    // string, so each chunk starts again at the first mask value.
                    int mask = switch (c % 7) {
                        case 0 -> 95;
                        case 1 -> 83;
                        case 2 -> 22;
                        case 3 -> 110;
                        case 4 -> 89;
                        case 5 -> 70;
                        default -> 113;
                    };
                    chars[c] = (char) (chars[c] ^ mask);
                    c++;
                } while (c < chars.length);
                // Entries are interned and stored in the order the chunks appear, across both
                // packed segments, and the table has room for twelve.
                strings[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos < packedLength) {
                    // pos now points at the length character. The continue skips it through the
                    // pos++ at the top of the loop.
                    chunkLength = packed.charAt(pos);
                    continue;
                }
                // When the first segment is used up, the loop switches once to a second segment
                // whose first chunk has length 4. lastPart ends the loop after that second
                // segment.
                if (lastPart) {
                    break;
                }
                lastPart = true;
                packed = "";
                packedLength = packed.length();
                chunkLength = 4;
                pos = -1;
            }
            encodedStrings = strings;
            decodedStrings = new String[12];

            // Int table: big-endian 8-byte blocks, each xored with the key.
            long[] longs = new long[24];
            int longCount = 0;
            String packedLongs = "";
            int packedLongsLength = packedLongs.length();
            int offset = 0;
            boolean lastLongs = false;
            while (true) {
                byte[] bytes = packedLongs.substring(offset, offset + 8).getBytes("");
                offset += 8;
                // Masking each byte with 0xff stops sign extension, so a byte of -1 adds 0xff in
                // its own position instead of filling the higher bits with ones.
                long value = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                longs[longCount++] = value ^ key;
                if (offset < packedLongsLength) {
                    continue;
                }
                // As in the string loop, one second packed segment is read before the loop ends.
                if (lastLongs) {
                    break;
                }
                lastLongs = true;
                packedLongs = "";
                packedLongsLength = packedLongs.length();
                offset = 0;
            }
            encodedInts = longs;
            decodedInts = new Integer[24];

            // Each call passes a slot selector and a second argument, both written as sums around
            // a shared constant, with the low 32 bits of key as the mask. decodeString works out
            // which slot is actually read.
            names = new String[]{decodeString(472114140 + 26009, 472114140 + 25300, (int) key),
                    decodeString(472114140 + 26015, 472114140 + 19773, (int) key),
                    decodeString(472114140 + 26011, -472114140 - 38361, (int) key)};
            variants = new String[]{decodeString(472114140 + 26017, 472114140 + 15886, (int) key),
                    decodeString(472114140 + 26010, 472114140 + 18215, (int) key),
                    decodeString(472114140 + 26014, 472114140 + 25545, (int) key)};
            aliases = new String[]{decodeString(472114140 + 26012, 472114140 + 23054, (int) key),
                    decodeString(472114140 + 26016, -472114140 - 36036, (int) key),
                    decodeString(472114140 + 26019, -472114140 - 12686, (int) key)};
            // The end point of row 2, (-0.83, 0.15), has the same x and y as the last control
            // point of the curve in drawCurvedFuller.
            bladeCoords = new float[][]{{0.0F, 0.05F, 0.0F, 0.0F, 0.745F, 0.0F}, {0.0F, 0.06F, 0.0F, 0.0F, 0.86F, 0.0F}, {-0.03F, 0.37F, 0.0F, -0.83F, 0.15F, 0.0F}};
            bladeSizes = new float[][]{{0.065F, 0.215F}, {0.07F, 0.235F}, {0.07F, 0.36F}};
            // Sized from names, so every type index that index() can return has a row, with one
            // column for each variant index 0 to 3.
            models = new KnifeModels.Model[names.length][4];
        } catch (Throwable thrown) {
            // rethrow is declared to return an exception only so that this line can be written as
            // a throw. In fact it throws thrown itself, unwrapped, even when it is a checked
            // exception.
            throw rethrow(thrown);
        }
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private KnifeModelFactory() {
    }

    /**
     * Linear, case-sensitive search with equals. It returns -1 when nothing matches, including a
     * null argument, because equals on a non-null entry is false for null.
     */
    public static int index(String string) {
        for (int i = 0; i < names.length; i++) if (names[i].equals(string)) return i;
        return -1;
    }

    // Return cached model for a given type and variant
    public static KnifeModels.Model get(int type, String variant) {
        // This seed is not random input. After the xor it becomes modelSeed, and the drawing code
        // only xors more constants into it and uses the results as lookup keys for decodeInt and
        // decodeString.
        long seed = 36650729957768L;
        long modelSeed = seed ^ 0x354d42837131L;
        // Variant names are matched by hash first, then by their decoded text.
        int vi = 0;
        // A null variant throws here from hashCode. A string that matches none of the cases, or
        // shares a hash but differs in text, leaves vi at 0, which is the default column and the
        // default palette.
        switch (variant.hashCode()) {
            case -789545394:
                if (variant.equals(decodeString(1774032450 - 31662, -1774032450 + 15866, (int) seed))) vi = 2;
                break;
            case 2225280:
                if (variant.equals(decodeString(1774032450 - 31657, 1774032450 - 30353, (int) seed))) vi = 3;
                break;
            case 416515707:
                if (variant.equals(decodeString(1774032450 - 31663, 1774032450 - 21162, (int) seed))) vi = 1;
                break;
            default:
                break;
        }
        // A mesh is built only once per type and variant. A type outside 0 to names.length - 1
        // throws ArrayIndexOutOfBoundsException here, before anything is built.
        if (models[type][vi] == null)
            models[type][vi] = new KnifeModels.Model(buildModel(type, modelSeed, vi), null, null);
        return models[type][vi];
    }

    /**
     * Each variant has seven colour ints, given in the record's field order: steel, edge, temper,
     * fitting, wrap, under, accent. Any value other than 1, 2 or 3, including 0, gets the default
     * palette, which matches get's vi of 0.
     */
    static Palette palette(int variant) {
        return switch (variant) {
            case 1 ->
                    new Palette(-13946820, -6641476, -3549980, -12959924, -15395300, -12894390, -7365712);
            case 2 ->
                    new Palette(-9152316, -2768641, -989441, -10795104, -14016696, -3558158, -4222985);
            case 3 ->
                    new Palette(-3562929, -3902, -1820, -1919138, -14870766, -1453414, -798852);
            default ->
                    new Palette(-6773066, -1642762, -262657, -9608878, -15263714, -1449262, -3892646);
        };
    }

    /**
     * Each branch xors its own constant into seed, so each shape routine gets a different key base
     * for its table lookups. Type 0 goes to drawSword, 1 to drawHilt, and every other value,
     * negatives included, to drawBladeAndGuard.
     */
    private static KnifeMesh buildModel(int knifeType, long seed, int variant) {
        Palette palette = palette(variant);
        KnifeMesh.MeshBuilder out = new KnifeMesh.MeshBuilder();
        switch (knifeType) {
            case 0 -> drawSword(seed ^ 0x73220d8bb5caL, out, palette);
            case 1 -> drawHilt(out, seed ^ 0x6188c6335422L, palette);
            default -> drawBladeAndGuard(out, palette, seed ^ 0x617af2dab0deL);
        }
        return out.build();
    }

    private static void drawSword(long seed, KnifeMesh.MeshBuilder out, Palette palette) {
        long tipSeed = seed ^ 0xa254cb86d14L;
        // tipSeed is split into its top 8 bits, the next 32 bits and the low 24 bits, and drawTip
        // puts them back together. For example, 0x0102030405060708 splits into 0x01, 0x02030405
        // and 0x060708.
        int tipSeedHigh = (int) (tipSeed >>> 56);
        int tipSeedMiddle = (int) (tipSeed << 8 >>> 32);
        int tipSeedLow = (int) (tipSeed << 40 >>> 40);
        long guardSeed = seed ^ 0x2dc736f1b826L;
        long surfaceSeed = seed ^ 0x4ae16a4e43c1L;
        long scalesSeed = seed ^ 0x2ec91ccb507dL;
        float axial = 0.012F;
        // The spine runs from axial to axial + width, that is, from 0.012 to 0.747.
        float width = 0.735F;
        // The path gets segments + 1 points, and the count comes from the int table.
        int segments = decodeInt(28176, 0x429c513d756c7c39L ^ seed);
        List<float[]> spinePath = new ArrayList<>();
        for (int i = 0; i <= segments; i++) {
            float t = (float) i / segments;
            float position = axial + width * t;
            // The curve sags downward as t^1.7 and reaches -0.04 at the end. Thickness tapers from
            // 0.0315 to 0.024, and top and bottom split it 52 to 48 around the curve.
            float curve = -0.04F * (float) Math.pow(t, 1.7);
            float thickness = 0.0315F - 0.0075F * t;
            float top = curve + thickness * 0.52F;
            float bottom = curve - thickness * 0.48F;
            float tipLength = 0.072F;
            // tipU is negative before the last 0.072 of the spine, 0 where that stretch starts and
            // 1 at the end.
            float tipU = (position - (axial + width - tipLength)) / tipLength;
            // The last stretch narrows into a rounded point.
            if (tipU > 0.0F) {
                float round = (float) Math.sqrt(Math.max(0.0F, 1.0F - tipU * tipU));
                // At tipU 0.5, round squared is 0.75, so the height is scaled by (0.08 + 0.69) ×
                // 0.925, about 0.71. At tipU 1 the factor would be 0.08 × 0.85 = 0.068.
                top = bottom + (top - bottom) * (0.08F + 0.92F * round * round) * (1.0F - tipU * 0.15F);
                // The final point is forced to a 0.0006 sliver, so the blade ends almost closed
                // instead of at the 6.8% height the formula leaves.
                if (i == segments) top = bottom + 0.0006F;
            }
            // Each entry is {position, bottom, top}, and drawBladeSurface reads the entries in
            // that order.
            spinePath.add(new float[]{position, bottom, top});
        }
        drawBladeSurface(surfaceSeed, out, spinePath, palette);
        out.material(0.75F);
        out.box(-0.003F, 0.026F, 0.0F, 0.036F, 0.028F, 0.0135F, palette.accent);
        out.box(-0.003F, 0.026F, 0.0F, 0.032F, 0.03F, 0.0105F, KnifeMesh.tint(palette.accent, 1.08F));
        out.material(0.55F);
        out.box(0.0F, 0.0105F, 0.0F, 0.05F, 0.003F, 0.034F, palette.fitting);
        drawHandleScales(out, 0.0045F, 0.0075F, scalesSeed, palette);
        out.box(0.0F, -0.0015F, 0.0F, 0.048F, 0.003F, 0.032F, palette.fitting);
        out.material(0.6F);
        // This cylinder covers -0.014 to -0.003, and the wrap below it runs from -0.288 up to
        // exactly -0.014. The lower cylinder and the tip continue from -0.288 down past -0.302, so
        // the handle parts meet end to end.
        drawCylinder(out, -0.014F, -0.003F, 0.0205F, 0.0158F, palette.fitting, decodeInt(20762, 0x22762e2c2c8cc33fL ^ seed));
        drawRoundedGuard(out, -0.288F, -0.014F, guardSeed, 0.0185F, 0.0145F, palette);
        out.material(0.6F);
        // Uses the same table lookup as the upper cylinder, so both cylinders have the same
        // segment count.
        drawCylinder(out, -0.302F, -0.288F, 0.019F, 0.015F, palette.fitting, decodeInt(20762, 0x22762e2c2c8cc33fL ^ seed));
        // The tip's rim radii, 0.019 and 0.015, equal the lower cylinder's, which closes that end,
        // and its apex sits 0.004 below -0.302.
        drawTip(out, -0.302F, 0.019F, (byte) tipSeedHigh, tipSeedMiddle, 0.015F, palette.fitting, tipSeedLow);
    }

    // Blade body: a six-point cross-section per path point, mirrored on both faces.
    private static void drawBladeSurface(long seed, KnifeMesh.MeshBuilder out, List<float[]> spinePath, Palette palette) {
        // Needs at least two path points: the taper divides by size - 1, and side quads are made
        // only between consecutive rows.
        int size = spinePath.size();
        Vector3f[][] upperRows = new Vector3f[size][];
        Vector3f[][] lowerRows = new Vector3f[size][];
        int[][] rowColors = new int[size][];
        for (int r = 0; r < size; r++) {
            float[] point = spinePath.get(r);
            float position = point[0], bottom = point[1], top = point[2], height = top - bottom;
            // Half-thickness tapers from 0.0042 at the first row to 0.0042 × 0.45, about 0.0019,
            // at the last row.
            float thickness = 0.0042F * (1.0F - 0.55F * ((float) r / (size - 1)));
            float floorY = bottom + height * 0.3F;
            // The belly line sits 36% of the height below top. Two sines of position move it up or
            // down by up to 10.5%, so the line is uneven along the blade.
            float bellyY = top - height * (0.36F + 0.07F * (float) Math.sin(position * 52.0F)
                    + 0.035F * (float) Math.sin(position * 131.0F + 1.3F));
            float bellyTopY = bellyY + height * 0.035F;
            // The array length comes from the int table. Indices 0 to 5 are written below, and the
            // quad loops read only those six.
            float[] ringY = new float[decodeInt(18403, 0xa9aae605659616L ^ seed)];
            ringY[0] = bottom;
            ringY[1] = bottom + height * 0.06F;
            ringY[2] = floorY;
            ringY[3] = bellyY;
            ringY[4] = bellyTopY;
            ringY[5] = top;
            float[] ringZ = new float[decodeInt(18403, 0xa9aae605659616L ^ seed)];
            ringZ[0] = 0.0F;
            ringZ[1] = thickness * 0.78F;
            ringZ[2] = thickness;
            ringZ[3] = thickness * 0.62F;
            ringZ[4] = thickness * 0.55F;
            ringZ[5] = 0.0F;
            // The path's height values become x and its position becomes y, so the blade extends
            // along y. Upper rows take negative z and lower rows positive z, and the two meet at
            // both edges, where ringZ is 0.
            upperRows[r] = new Vector3f[ringY.length];
            lowerRows[r] = new Vector3f[ringY.length];
            for (int p = 0; p < ringY.length; p++) {
                upperRows[r][p] = new Vector3f(ringY[p], position, -ringZ[p]);
                lowerRows[r][p] = new Vector3f(ringY[p], position, ringZ[p]);
            }
            int[] palColors = new int[decodeInt(18403, 0xa9aae605659616L ^ seed)];
            palColors[0] = KnifeMesh.tint(palette.steel, 0.72F);
            palColors[1] = KnifeMesh.tint(palette.steel, 0.82F);
            palColors[2] = palette.steel;
            palColors[3] = KnifeMesh.tint(palette.steel, 1.06F);
            palColors[4] = palette.temper;
            palColors[5] = palette.edge;
            // Every row gets the same six colours: darker steel at the bottom edge, rising through
            // plain steel to temper and then edge at the top.
            rowColors[r] = palColors;
        }
        for (int i = 0; i < size - 1; i++) {
            for (int s = 0; s < 5; s++) {
                // Material depends on the strip: 0.7 for strip 0 at the bottom, 0.92 for strips 1
                // and 2, and 0.62 for strips 3 and 4 toward the top.
                out.material(s >= 3 ? 0.62F : s == 0 ? 0.7F : 0.92F);
                // Strip s takes the colour of its upper point, s + 1, except strip 0, which takes
                // colour 0.
                int color = rowColors[i][s + 1];
                // The two faces list their corners in opposite order, so their windings are
                // mirrored just as their z values are.
                out.quad(lowerRows[i][s], lowerRows[i][s + 1], lowerRows[i + 1][s + 1], lowerRows[i + 1][s], s == 0 ? rowColors[i][0] : color);
                out.quad(upperRows[i][s + 1], upperRows[i][s], upperRows[i + 1][s], upperRows[i + 1][s + 1], s == 0 ? rowColors[i][0] : color);
            }
        }
        out.material(0.8F);
        // Cap the first cross-section.
        for (int s = 0; s < 5; s++) {
            // Only row 0 is capped here, and the last row gets no cap.
            out.quad(upperRows[0][s], upperRows[0][s + 1], lowerRows[0][s + 1], lowerRows[0][s], palette.steel);
        }
    }

    // Grip of stacked ring segments; segments cut by the grooves are left out and their open sides closed.
    private static void drawHandleScales(KnifeMesh.MeshBuilder out, float baseY, float height, long seed, Palette palette) {
        // layers divides the full turn into angular sectors, and columns divides the radius from
        // 0.0185 to 0.046 into rings. Both counts come from the int table.
        int layers = decodeInt(29662, 0x460d1b2d415fb189L ^ seed);
        int columns = decodeInt(5667, 0x4166cbbace815473L ^ seed);
        float scaleMinWidth = 0.0185F, scaleMaxWidth = 0.046F, halfHeight = height / 2.0F;
        boolean[][] visible = new boolean[layers][columns];
        for (int row = 0; row < layers; row++) {
            // The groove test samples each cell at its centre angle and centre radius, while the
            // drawing loop below uses the cell's edges.
            float phase = (row + 0.5F) / layers * (float) Math.PI * 2.0F;
            for (int i = 0; i < columns; i++) {
                float radius = scaleMinWidth + (scaleMaxWidth - scaleMinWidth) * (i + 0.5F) / columns;
                // cos(4φ + π/4) gives four groove lobes per turn. A cell is cut when wave is above
                // 0.55 and its radius lies near 56% of the span, at 0.0339. The band's half-width
                // grows with wave, from about 0.0011 at wave 0.55 to 0.00605 at wave 1.
                float wave = (float) Math.cos(4.0F * phase + Math.PI / 4.0);
                float grooveCenter = scaleMinWidth + (scaleMaxWidth - scaleMinWidth) * 0.56F;
                boolean groove = wave > 0.55F
                        && Math.abs(radius - grooveCenter) < (scaleMaxWidth - scaleMinWidth) * 0.22F * (wave - 0.45F) / 0.55F;
                visible[row][i] = !groove;
            }
        }
        for (int row = 0; row < layers; row++) {
            float phase = (float) row / layers * (float) Math.PI * 2.0F;
            float nextPhase = (float) (row + 1) / layers * (float) Math.PI * 2.0F;
            for (int i = 0; i < columns; i++) {
                if (!visible[row][i]) continue;
                float inner = scaleMinWidth + (scaleMaxWidth - scaleMinWidth) * i / columns;
                float outer = scaleMinWidth + (scaleMaxWidth - scaleMinWidth) * (i + 1) / columns;
                // Each visible cell is a sector-shaped block between baseY - height/2 and baseY +
                // height/2. For drawSword's 0.0045 and 0.0075 that is 0.00075 to 0.00825.
                Vector3f[] top = {ringPoint(phase, inner, baseY + halfHeight), ringPoint(nextPhase, inner, baseY + halfHeight), ringPoint(nextPhase, outer, baseY + halfHeight), ringPoint(phase, outer, baseY + halfHeight)};
                Vector3f[] bottom = {ringPoint(phase, inner, baseY - halfHeight), ringPoint(nextPhase, inner, baseY - halfHeight), ringPoint(nextPhase, outer, baseY - halfHeight), ringPoint(phase, outer, baseY - halfHeight)};
                // Top faces alternate two shades in a checker pattern set by row + column, and
                // bottom faces all use one darker shade.
                out.quad(top[0], top[1], top[2], top[3], (i + row) % 2 == 0 ? palette.fitting : KnifeMesh.tint(palette.fitting, 0.94F));
                out.quad(bottom[0], bottom[3], bottom[2], bottom[1], KnifeMesh.tint(palette.fitting, 0.8F));
                // Side walls are added only where the neighbour is missing, so walls between two
                // visible cells are never drawn. The outermost column always gets an outer wall in
                // the accent colour. The i == columns - 1 test comes first, so visible[row][i + 1]
                // is never read past the end.
                if (i == columns - 1 || !visible[row][i + 1]) {
                    out.quad(top[3], top[2], bottom[2], bottom[3], i == columns - 1 ? palette.accent : KnifeMesh.tint(palette.fitting, 0.7F));
                }
                if (i == 0 || !visible[row][i - 1]) {
                    out.quad(top[0], bottom[0], bottom[1], top[1], KnifeMesh.tint(palette.fitting, 0.7F));
                }
                // Neighbours around the turn wrap with modulo, so the last layer checks layer 0
                // and layer 0 checks the last layer.
                if (!visible[(row + 1) % layers][i]) {
                    out.quad(top[1], bottom[1], bottom[2], top[2], KnifeMesh.tint(palette.fitting, 0.7F));
                }
                if (!visible[(row + layers - 1) % layers][i]) {
                    out.quad(top[0], top[3], bottom[3], bottom[0], KnifeMesh.tint(palette.fitting, 0.7F));
                }
            }
        }
    }

    /**
     * Returns the point at the given angle on an ellipse in the xz plane, stretched by 1.06 on x
     * and squashed by 0.86 on z, at height y.
     */
    private static Vector3f ringPoint(float angle, float radius, float y) {
        return new Vector3f((float) Math.cos(angle) * radius * 1.06F, y, (float) Math.sin(angle) * radius * 0.86F);
    }

    // Side wall of an elliptic cylinder between two heights, in alternating shades.
    private static void drawCylinder(KnifeMesh.MeshBuilder out, float fromY, float toY, float radiusX, float radiusZ, int color, int segments) {
        // Draws no end caps; callers close the ends with drawTip, with a triangle fan, or by
        // placing another part against them. A segments value of 0 or less draws nothing, and the
        // last quad ends at 2π, where the first one starts.
        for (int i = 0; i < segments; i++) {
            float azimuth = (float) i / segments * (float) Math.PI * 2.0F;
            float endAzimuth = (float) (i + 1) / segments * (float) Math.PI * 2.0F;
            Vector3f bottom = new Vector3f((float) Math.cos(azimuth) * radiusX, fromY, (float) Math.sin(azimuth) * radiusZ);
            Vector3f bottomNext = new Vector3f((float) Math.cos(endAzimuth) * radiusX, fromY, (float) Math.sin(endAzimuth) * radiusZ);
            Vector3f top = new Vector3f(bottom.x, toY, bottom.z);
            Vector3f topNext = new Vector3f(bottomNext.x, toY, bottomNext.z);
            out.quad(bottom, top, topNext, bottomNext, i % 2 == 0 ? color : KnifeMesh.tint(color, 0.96F));
        }
    }

    // Shallow cone closing the end of a cylinder; the seed parts are put back together for the segment count.
    private static void drawTip(KnifeMesh.MeshBuilder out, float axial, float radiusX, byte seedHigh, int seedMiddle, float radiusZ, int color, int seedLow) {
        // Puts the caller's split long back together. The byte goes into the top 8 bits, and sign
        // extension of a negative byte is shifted out. The int's sign-extended upper half is
        // dropped by << 32, then >>> 8 places it in bits 24 to 55. << 40 >>> 40 keeps the low 24
        // bits. So 0x01, 0x02030405 and 0x060708 give back 0x0102030405060708.
        long seed = (long) seedHigh << 56 | (long) seedMiddle << 32 >>> 8 | (long) seedLow << 40 >>> 40;
        int n = decodeInt(20762, 0x227624096034ae2bL ^ seed);
        // The apex lies 0.004 below the rim plane at axial, so the cone is shallow and points
        // toward negative y.
        Vector3f center = new Vector3f(0.0F, axial - 0.004F, 0.0F);
        for (int i = 0; i < n; i++) {
            float azimuth = (float) i / n * (float) Math.PI * 2.0F;
            float endAzimuth = (float) (i + 1) / n * (float) Math.PI * 2.0F;
            out.triangle(center, new Vector3f((float) Math.cos(azimuth) * radiusX, axial, (float) Math.sin(azimuth) * radiusZ), new Vector3f((float) Math.cos(endAzimuth) * radiusX, axial, (float) Math.sin(endAzimuth) * radiusZ), KnifeMesh.tint(color, 0.9F));
        }
    }

    // Woven wrap: a slightly waisted tube whose crossing bands bulge and blend toward the wrap colour.
    private static void drawRoundedGuard(KnifeMesh.MeshBuilder out, float from, float to, long seed, float radiusX, float radiusZ, Palette palette) {
        long blendSeed = seed ^ 0x57a4074d9173L;
        // arc is the number of steps around the tube and layers the number of steps along the
        // span. Both come from the int table.
        int arc = decodeInt(18155, 0x6bfe7232f10e6cfeL ^ seed), layers = decodeInt(29662, 0x460d18236b6559d2L ^ seed);
        float span = to - from;
        // The grid has one more point than steps in each direction. Column arc repeats the angle
        // of column 0 after a full turn, so the tube closes.
        Vector3f[][] points = new Vector3f[layers + 1][arc + 1];
        int[][] colors = new int[layers + 1][arc + 1];
        for (int layer = 0; layer <= layers; layer++) {
            float t = (float) layer / layers;
            float y = from + span * t;
            // lip narrows the tube toward its middle: it is 1 at both ends and 0.93 at t = 0.5.
            float lip = 1.0F - 0.07F * (float) Math.sin(Math.PI * t);
            for (int i = 0; i <= arc; i++) {
                float azimuth = (float) i / arc * (float) Math.PI * 2.0F;
                // As t grows, u and v shift in opposite directions through seven periods over the
                // span, and each has two periods around the turn. This gives two sets of crossing
                // helical bands, and fract keeps both values in the unit range.
                float u = fract((float) i / arc * 2.0F + t * 7.0F);
                float v = fract((float) i / arc * 2.0F - t * 7.0F);
                // weave is 1 where a band coordinate lies within 0.27 of the band's midpoint and 0
                // beyond 0.36. Halfway, at 0.315, it is 0.5, and where the two sets cross the
                // larger value wins.
                float weave = Math.max(smoothstep(0.36F, 0.27F, Math.abs(u - 0.5F)), smoothstep(0.36F, 0.27F, Math.abs(v - 0.5F)));
                // Bands bulge the radius by up to 6%, on top of the narrowing from lip.
                float pad = lip * (1.0F + 0.06F * weave);
                points[layer][i] = new Vector3f((float) Math.cos(azimuth) * radiusX * pad, y, (float) Math.sin(azimuth) * radiusZ * pad);
                // A weave of 0 gives palette.under and 1 gives palette.wrap, with linear blends in
                // between.
                colors[layer][i] = blendColor(palette.under, palette.wrap, blendSeed, weave);
            }
        }
        out.material(0.08F);
        for (int layer = 0; layer < layers; layer++) {
            for (int i = 0; i < arc; i++) {
                // Each quad takes the average of its four corner colours: first each row's pair is
                // blended at 0.5, then those two results are blended at 0.5.
                int weave = blendColor(blendColor(colors[layer][i], colors[layer][i + 1], blendSeed, 0.5F), blendColor(colors[layer + 1][i], colors[layer + 1][i + 1], blendSeed, 0.5F), blendSeed, 0.5F);
                out.quad(points[layer][i], points[layer + 1][i], points[layer + 1][i + 1], points[layer][i + 1], weave);
            }
        }
    }

    private static void drawHilt(KnifeMesh.MeshBuilder out, long seed, Palette palette) {
        long seedH = seed ^ 0x3f6dfd4959ceL;
        // The profile count comes from the int table. It needs at least two entries, because t
        // divides by length - 1.
        float[][] profile = new float[decodeInt(13763, 0xf8ddcd10442461bL ^ seed)][];
        for (int i = 0; i < profile.length; i++) {
            // Positions run from 0.02 to 0.86, and half-width tapers from 0.032 to 0.024 before
            // the point.
            float t = (float) i / (profile.length - 1), position = 0.02F + 0.84F * t;
            float halfWidth = 0.032F - 0.008F * t;
            // Narrow quickly over the last tenth to form the point.
            if (t > 0.9F) halfWidth = halfWidth * Math.max(0.03F, (1.0F - t) / 0.1F);
            // Each entry is {position, lower edge, upper edge}, symmetric about zero, and the
            // whole profile is passed to out.blade.
            profile[i] = new float[]{position, -halfWidth, halfWidth};
        }
        out.material(0.9F);
        out.blade(profile, 0.0055F, palette.steel, palette.edge);
        // Runs once for each face, placing a thin strip at z = ±0.0057, just beyond the 0.0055
        // passed to out.blade.
        for (int face : new int[]{-1, 1}) {
            out.material(0.95F);
            out.box(0.0F, 0.3F, face * 0.0057F, 0.01F, 0.52F, 0.0006F, KnifeMesh.tint(palette.steel, 0.62F));
        }
        out.material(0.6F);
        out.box(0.0F, 0.035F, 0.0F, 0.05F, 0.03F, 0.012F, palette.fitting);
        out.material(0.7F);
        out.box(0.0F, 0.0F, 0.0F, 0.3F, 0.022F, 0.024F, palette.fitting);
        for (int face : new int[]{-1, 1}) {
            // Two accent pieces mirrored at x = ±0.155.
            out.box(face * 0.155F, 0.008F, 0.0F, 0.022F, 0.038F, 0.028F, palette.accent);
        }
        out.box(0.0F, 0.0F, 0.0F, 0.06F, 0.034F, 0.034F, palette.accent);
        out.material(0.1F);
        // Passes a copy of the palette whose under colour is a brightened wrap, so the wrap blends
        // between wrap and its brighter tint instead of the variant's own under colour.
        // drawRoundedGuard sets its own material of 0.08, which replaces the 0.1 set just above.
        drawRoundedGuard(out, -0.27F, -0.011F, seedH, 0.0175F, 0.0155F, new Palette(palette.steel, palette.edge, palette.temper, palette.fitting, palette.wrap, KnifeMesh.tint(palette.wrap, 1.8F), palette.accent));
        out.material(0.75F);
        // The two boxes centred at y = -0.292 sit just below the wrap's lower end at -0.27.
        out.box(0.0F, -0.292F, 0.0F, 0.042F, 0.042F, 0.042F, palette.accent);
        out.box(0.0F, -0.292F, 0.0F, 0.034F, 0.05F, 0.034F, palette.fitting);
    }

    // Ringed handle with a pointed end, a knob with a cone cap, a rivet and a curved blade.
    private static void drawBladeAndGuard(KnifeMesh.MeshBuilder out, Palette palette, long seed) {
        // Split in the same way as in drawSword, and drawTip puts the parts back together.
        long tipSeed = seed ^ 0x187db3e96800L;
        int tipSeedHigh = (int) (tipSeed >>> 56);
        int tipSeedMiddle = (int) (tipSeed << 8 >>> 32);
        int tipSeedLow = (int) (tipSeed << 40 >>> 40);
        long fullerSeed = seed ^ 0xf05ad8cb96cL;
        // The ring colours come from the int table, not from the palette, so they are the same for
        // every variant.
        int evenColor = decodeInt(32093, 0x52d9c6c4cda56a7cL ^ seed);
        int oddColor = decodeInt(16232, 0x5be5f454d4d7a858L ^ seed);
        int bandColor = decodeInt(11321, 0x3e34bed9bec53b06L ^ seed);
        out.material(0.1F);
        // Rings stack upward from -0.95 in steps of 0.05. The count is a table lookup that runs on
        // every iteration but is served from cache after the first call.
        for (int i = 0; i < decodeInt(18284, 0x44e63a20cc51d04aL ^ seed); i++) {
            float y = -0.95F + i * 0.05F;
            float nextY = y + 0.05F;
            // The radius shrinks by 0.0026 over 25 rings, from 0.0178 at ring 0 to 0.0152 at ring
            // 25.
            float radius = 0.0178F - 0.0026F * (i / 25.0F);
            // Two raised bands are drawn thicker and in their own colour.
            boolean band = y >= -0.16F && nextY <= 0.02F || y >= -0.46F && nextY <= -0.26F;
            int color = band
                    ? (i % 2 == 0 ? bandColor : KnifeMesh.tint(bandColor, 1.3F))
                    : (i % 2 == 0 ? evenColor : oddColor);
            // Band rings are drawn with 13% more radius.
            drawCylinder(out, y, nextY, band ? radius * 1.13F : radius, band ? radius * 1.13F : radius, color,
                    decodeInt(6265, 0x678c284464528f4aL ^ seed));
        }
        out.material(0.6F);
        float tipOuter = 0.0178F;
        // The tip closes the bottom of ring 0 with the same 0.0178 radius.
        drawTip(out, -0.95F, tipOuter, (byte) tipSeedHigh, tipSeedMiddle, tipOuter, palette.fitting, tipSeedLow);
        // A collar slightly wider than the rings covers ring 0, from -0.95 to -0.9.
        drawCylinder(out, -0.95F, -0.9F, 0.0195F, 0.0195F, palette.fitting, decodeInt(23286, 0x1b7cc6a0e535cdcdL ^ seed));
        drawCylinder(out, 0.3F, 0.41F, 0.0235F, 0.0235F, palette.fitting, decodeInt(27931, 0x5067fb27dcb3fa3eL ^ seed));
        // A wider accent ring sits around the middle of the knob cylinder, which runs from 0.3 to
        // 0.41.
        drawCylinder(out, 0.335F, 0.365F, 0.029F, 0.029F, palette.accent, decodeInt(31925, 0x6a51f7f976426b82L ^ seed));
        Vector3f knobCenter = new Vector3f(0.0F, 0.425F, 0.0F);
        // The fan's angles step by eighteenths of a turn, while its count uses the same lookup as
        // the accent ring's segment count. The apex at 0.425 sits 0.015 above the knob top, and
        // the vertices are listed in the opposite order to drawTip's fan.
        for (int section = 0; section < decodeInt(31925, 0x6a51f7f976426b82L ^ seed); section++) {
            float azimuth = section / 18.0F * (float) Math.PI * 2.0F;
            float knobEdge = (section + 1) / 18.0F * (float) Math.PI * 2.0F;
            out.triangle(knobCenter, new Vector3f((float) Math.cos(knobEdge) * 0.0235F, 0.41F, (float) Math.sin(knobEdge) * 0.0235F), new Vector3f((float) Math.cos(azimuth) * 0.0235F, 0.41F, (float) Math.sin(azimuth) * 0.0235F), palette.fitting);
        }
        // A spike runs from a diamond at x = 0.018, at the accent ring's height, out to an apex at
        // x = 0.16.
        drawRivet(out, new Vector3f(0.018F, 0.355F, 0.0F), new Vector3f(0.16F, 0.37F, 0.0F), 0.016F, palette);
        drawCurvedFuller(fullerSeed, out, palette);
    }

    // Four-sided pyramid from a diamond around the centre to the apex.
    private static void drawRivet(KnifeMesh.MeshBuilder out, Vector3f center, Vector3f apex, float size, Palette palette) {
        // The diamond's corners lie at ±size along y and z around center, so the base is in the yz
        // plane. No base face is drawn, and the four sides alternate two shades.
        Vector3f[] top = {new Vector3f(center).add(0.0F, size, 0.0F), new Vector3f(center).add(0.0F, 0.0F, size),
                new Vector3f(center).add(0.0F, -size, 0.0F), new Vector3f(center).add(0.0F, 0.0F, -size)};
        out.material(0.85F);
        for (int i = 0; i < 4; i++) {
            Vector3f a = top[i], b = top[(i + 1) % 4];
            out.triangle(apex, a, b, i % 2 == 0 ? palette.steel : KnifeMesh.tint(palette.steel, 0.8F));
        }
    }

    // Curved blade swept along a cubic Bezier spine, widening toward its base.
    private static void drawCurvedFuller(long seed, KnifeMesh.MeshBuilder out, Palette palette) {
        // Control points are (x, y) pairs for the centreline in the z = 0 plane; z is used only
        // for thickness.
        final float[][] controlPts = {{-0.012F, 0.36F}, {-0.3F, 0.475F}, {-0.62F, 0.405F}, {-0.83F, 0.15F}};

        // steps samples along the curve, giving steps + 1 cross-sections.
        int steps = decodeInt(7316, 0x54813c3872a4b2c4L ^ seed);

        // edgePoints are fractions of the groove width, stepping away from the centreline.
        // widthProfile gives the relative thickness at each one and is zero at both ends, so the
        // two faces meet there. Both lengths come from the int table, and indices 0 to 5 are
        // filled.
        float[] edgePoints = new float[decodeInt(32465, 0x528acc97f7ef509fL ^ seed)];
        edgePoints[0] = 0.0F;
        edgePoints[1] = 0.07F;
        edgePoints[2] = 0.34F;
        edgePoints[3] = 0.7F;
        edgePoints[4] = 0.78F;
        edgePoints[5] = 1.0F;
        float[] widthProfile = new float[decodeInt(18403, 0xa9fd5a3df669afL ^ seed)];

        widthProfile[0] = 0.0F;
        widthProfile[1] = 0.85F;
        widthProfile[2] = 1.0F;
        widthProfile[3] = 0.6F;
        widthProfile[4] = 0.45F;
        widthProfile[5] = 0.0F;

        Vector3f[][] topVerts = new Vector3f[steps + 1][edgePoints.length];
        Vector3f[][] botVerts = new Vector3f[steps + 1][edgePoints.length];

        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;

            float u = 1.0F - t;
            // Bernstein form of the cubic Bezier, with weights u³, 3u²t, 3ut² and t³.
            float cx = u * u * u * controlPts[0][0] + 3.0F * u * u * t * controlPts[1][0] +
                    3.0F * u * t * t * controlPts[2][0] + t * t * t * controlPts[3][0];
            float cy = u * u * u * controlPts[0][1] + 3.0F * u * u * t * controlPts[1][1] +
                    3.0F * u * t * t * controlPts[2][1] + t * t * t * controlPts[3][1];

            // The derivative of the same curve gives the tangent, and a quarter turn of it gives
            // the unit normal (dy, -dx)/len. dx is 3u²(-0.288) + 6ut(-0.32) + 3t²(-0.21), which is
            // negative for every t in [0, 1], so len never reaches zero.
            float dx = 3.0F * u * u * (controlPts[1][0] - controlPts[0][0]) + 6.0F * u * t * (controlPts[2][0] - controlPts[1][0]) + 3.0F * t * t * (controlPts[3][0] - controlPts[2][0]);
            float dy = 3.0F * u * u * (controlPts[1][1] - controlPts[0][1]) + 6.0F * u * t * (controlPts[2][1] - controlPts[1][1]) + 3.0F * t * t * (controlPts[3][1] - controlPts[2][1]);
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            float nx = dy / len, ny = -dx / len;

            // Width falls from 0.108 at t = 0 to 0.003 at t = 1, and at t = 0.5 it is about 0.105
            // × 0.65 + 0.003 ≈ 0.071. Depth tapers from 0.0072 to 0.00288.
            float groove = 0.105F * (float) Math.pow(1.0F - t, 0.62) + 0.003F;
            float depthLevel = 0.0072F * (1.0F - 0.6F * t);

            for (int k = 0; k < edgePoints.length; k++) {
                // Each point steps away from the centreline, against the normal, by groove ×
                // edgePoints[k].
                float gx = cx - nx * groove * edgePoints[k];
                float gy = cy - ny * groove * edgePoints[k];

                // Top and bottom vertices mirror each other in z.
                topVerts[i][k] = new Vector3f(gx, gy, depthLevel * widthProfile[k]);
                botVerts[i][k] = new Vector3f(gx, gy, -depthLevel * widthProfile[k]);
            }
        }

        int[] shades = new int[decodeInt(18403, 0xa9fd5a3df669afL ^ seed)];
        shades[0] = KnifeMesh.tint(palette.steel, 0.62F);
        shades[1] = KnifeMesh.tint(palette.steel, 0.82F);
        shades[2] = palette.steel;
        shades[3] = KnifeMesh.tint(palette.steel, 1.05F);
        shades[4] = palette.temper;
        shades[5] = palette.edge;

        for (int i = 0; i < steps; i++) {
            for (int k = 0; k < edgePoints.length - 1; k++) {
                // Uses the same material rule as drawBladeSurface, and strip k takes shade k + 1.
                out.material(k >= 3 ? 0.62F : k == 0 ? 0.7F : 0.92F);
                int baseC = shades[k + 1];
                out.quad(topVerts[i][k], topVerts[i + 1][k], topVerts[i + 1][k + 1], topVerts[i][k + 1], baseC);
                // Bottom quads list their corners in reverse order, so they face the opposite way
                // to the top quads.
                out.quad(botVerts[i][k], botVerts[i][k + 1], botVerts[i + 1][k + 1], botVerts[i + 1][k], baseC);
            }
        }
        out.material(0.7F);
        // Cap the first cross-section.
        for (int k = 0; k < edgePoints.length - 1; k++) {
            // Only the t = 0 end, where the blade is widest, is capped. At t = 1 the width is down
            // to 0.003.
            out.quad(topVerts[0][k], topVerts[0][k + 1], botVerts[0][k + 1], botVerts[0][k], palette.steel);
        }
    }

    /**
     * Returns the fractional part measured from the floor, so negative input wraps upward:
     * fract(2.3) is about 0.3 and fract(-0.25) is 0.75. This matters for v, whose argument goes
     * negative.
     */
    private static float fract(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * Works with edge0 greater than edge1: t is 0 at x = edge0 and 1 at x = edge1, clamped outside
     * that range, then eased by 3t² − 2t³. With (0.36, 0.27), x = 0.315 gives t = 0.5 and a result
     * of 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Math.clamp((edge0 - x) / (edge0 - edge1), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    // Per-channel linear blend of two colours; shifts, masks and alpha come from the int table.
    private static int blendColor(int a, int b, long seed, float alpha) {
        // The two colours are unpacked with separate shift and mask lookups, and the result is
        // packed again with the shifts used for b.
        int ar = a >> decodeInt(18472, 0x6be72325fbef735cL ^ seed) & decodeInt(28276, 0x7949ac3df56bd50fL ^ seed);
        int ag = a >> decodeInt(25695, 0xa966df96e645f3dL ^ seed) & decodeInt(22230, 0x7ca07731958e6dafL ^ seed);
        int ab = a & decodeInt(22230, 0x7ca07731958e6dafL ^ seed);
        int br = b >> decodeInt(30176, 0x5605244f9be7ce97L ^ seed) & decodeInt(22230, 0x7ca07731958e6dafL ^ seed);
        int bg = b >> decodeInt(9688, 0x26dd52fa2f4d9eabL ^ seed) & decodeInt(22230, 0x7ca07731958e6dafL ^ seed);
        int bb = b & decodeInt(22230, 0x7ca07731958e6dafL ^ seed);
        // Each channel is Math.round(a + (b − a) × alpha), so alpha 0 returns a's channel and
        // alpha 1 returns b's. A channel going from 40 to 200 at alpha 0.25 gives 80. A table
        // constant is or-ed in on top of the three channels.
        return decodeInt(11715, 0x4d34a460d21d16b6L ^ seed) | Math.round(ar + (br - ar) * alpha) << decodeInt(30176, 0x5605244f9be7ce97L ^ seed)
                | Math.round(ag + (bg - ag) * alpha) << decodeInt(9688, 0x26dd52fa2f4d9eabL ^ seed) | Math.round(ab + (bb - ab) * alpha);
    }

    /**
     * Writes into the caller's vectors instead of allocating new ones. A type outside the three
     * rows of bladeCoords throws.
     */
    public static void blade(int knifeType, Vector3f from, Vector3f to) {
        float[] coords = bladeCoords[knifeType];
        from.set(coords[0], coords[1], coords[2]);
        to.set(coords[3], coords[4], coords[5]);
    }

    /**
     * Returns the y of the type's start point.
     */
    public static float bladeFrom(int knifeType) {
        return bladeCoords[knifeType][1];
    }

    /**
     * Returns the y of the type's end point.
     */
    public static float bladeTo(int knifeType) {
        return bladeCoords[knifeType][4];
    }

    /**
     * The slot is the low 16 bits of encrypted ^ mask ^ a constant and must land inside the
     * 12-entry tables. Once a slot is decoded it comes back from cache, so later calls ignore
     * length.
     */
    private static String decodeString(int encrypted, int length, int mask) {
        int slot = (encrypted ^ mask ^ 0x731b) & 0xFFFF;
        if (decodedStrings[slot] != null) return decodedStrings[slot];
        char[] buf = encodedStrings[slot].toCharArray();
        // The first character's low byte picks the starting key through a fixed 256-entry
        // substitution.
        int key = switch (buf[0] & 0xFF) {
            case 0 -> 111;
            case 1 -> 235;
            case 2 -> 31;
            case 3 -> 217;
            case 4 -> 152;
            case 5 -> 45;
            case 6 -> 198;
            case 7 -> 199;
            case 8 -> 126;
            case 9 -> 184;
            case 10 -> 140;
            case 11 -> 168;
            case 12 -> 242;
            case 13 -> 60;
            case 14 -> 122;
            case 15 -> 153;
            case 16 -> 240;
            case 17 -> 33;
            case 18 -> 182;
            case 19 -> 201;
            case 20 -> 166;
            case 21 -> 24;
            case 22 -> 162;
            case 23 -> 14;
            case 24 -> 251;
            case 25 -> 137;
            case 26 -> 220;
            case 27 -> 21;
            case 28 -> 102;
            case 29 -> 53;
            case 30 -> 139;
            case 31 -> 20;
            case 32 -> 63;
            case 33 -> 216;
            case 34 -> 165;
            case 35 -> 90;
            case 36 -> 236;
            case 37 -> 156;
            case 38 -> 85;
            case 39 -> 161;
            case 40 -> 71;
            case 41 -> 130;
            case 42 -> 233;
            case 43 -> 34;
            case 44 -> 146;
            case 45 -> 212;
            case 46 -> 145;
            case 47 -> 232;
            case 48 -> 241;
            case 49 -> 9;
            case 50 -> 66;
            case 51 -> 255;
            case 52 -> 15;
            case 53 -> 160;
            case 54 -> 40;
            case 55 -> 163;
            case 56 -> 3;
            case 57 -> 197;
            case 58 -> 191;
            case 59 -> 54;
            case 60 -> 86;
            case 61 -> 121;
            case 62 -> 81;
            case 63 -> 243;
            case 64 -> 89;
            case 65 -> 219;
            case 66 -> 77;
            case 67 -> 246;
            case 68 -> 171;
            case 69 -> 193;
            case 70 -> 129;
            case 71 -> 202;
            case 72 -> 26;
            case 73 -> 244;
            case 74 -> 0;
            case 75 -> 135;
            case 76 -> 227;
            case 77 -> 59;
            case 78 -> 51;
            case 79 -> 56;
            case 80 -> 39;
            case 81 -> 94;
            case 82 -> 19;
            case 83 -> 189;
            case 84 -> 74;
            case 85 -> 252;
            case 86 -> 210;
            case 87 -> 149;
            case 88 -> 118;
            case 89 -> 99;
            case 90 -> 76;
            case 91 -> 78;
            case 92 -> 253;
            case 93 -> 208;
            case 94 -> 112;
            case 95 -> 55;
            case 96 -> 158;
            case 97 -> 48;
            case 98 -> 154;
            case 99 -> 68;
            case 100 -> 109;
            case 101 -> 28;
            case 102 -> 113;
            case 103 -> 108;
            case 104 -> 37;
            case 105 -> 97;
            case 106 -> 204;
            case 107 -> 183;
            case 108 -> 95;
            case 109 -> 32;
            case 110 -> 12;
            case 111 -> 1;
            case 112 -> 87;
            case 113 -> 151;
            case 114 -> 106;
            case 115 -> 138;
            case 116 -> 224;
            case 117 -> 72;
            case 118 -> 234;
            case 119 -> 214;
            case 120 -> 4;
            case 121 -> 203;
            case 122 -> 192;
            case 123 -> 11;
            case 124 -> 50;
            case 125 -> 190;
            case 126 -> 84;
            case 127 -> 169;
            case 128 -> 188;
            case 129 -> 91;
            case 130 -> 57;
            case 131 -> 174;
            case 132 -> 185;
            case 133 -> 13;
            case 134 -> 218;
            case 135 -> 186;
            case 136 -> 16;
            case 137 -> 127;
            case 138 -> 98;
            case 139 -> 254;
            case 140 -> 250;
            case 141 -> 107;
            case 142 -> 30;
            case 143 -> 195;
            case 144 -> 180;
            case 145 -> 132;
            case 146 -> 46;
            case 147 -> 58;
            case 148 -> 25;
            case 149 -> 73;
            case 150 -> 196;
            case 151 -> 164;
            case 152 -> 136;
            case 153 -> 245;
            case 154 -> 157;
            case 155 -> 177;
            case 156 -> 179;
            case 157 -> 96;
            case 158 -> 230;
            case 159 -> 41;
            case 160 -> 248;
            case 161 -> 22;
            case 162 -> 239;
            case 163 -> 147;
            case 164 -> 222;
            case 165 -> 155;
            case 166 -> 65;
            case 167 -> 134;
            case 168 -> 75;
            case 169 -> 47;
            case 170 -> 178;
            case 171 -> 200;
            case 172 -> 187;
            case 173 -> 7;
            case 174 -> 88;
            case 175 -> 82;
            case 176 -> 5;
            case 177 -> 67;
            case 178 -> 150;
            case 179 -> 148;
            case 180 -> 6;
            case 181 -> 170;
            case 182 -> 27;
            case 183 -> 43;
            case 184 -> 237;
            case 185 -> 2;
            case 186 -> 119;
            case 187 -> 117;
            case 188 -> 69;
            case 189 -> 209;
            case 190 -> 105;
            case 191 -> 120;
            case 192 -> 93;
            case 193 -> 42;
            case 194 -> 249;
            case 195 -> 80;
            case 196 -> 8;
            case 197 -> 62;
            case 198 -> 133;
            case 199 -> 228;
            case 200 -> 49;
            case 201 -> 103;
            case 202 -> 205;
            case 203 -> 64;
            case 204 -> 61;
            case 205 -> 83;
            case 206 -> 175;
            case 207 -> 223;
            case 208 -> 167;
            case 209 -> 221;
            case 210 -> 125;
            case 211 -> 207;
            case 212 -> 176;
            case 213 -> 211;
            case 214 -> 247;
            case 215 -> 173;
            case 216 -> 104;
            case 217 -> 143;
            case 218 -> 70;
            case 219 -> 231;
            case 220 -> 131;
            case 221 -> 226;
            case 222 -> 116;
            case 223 -> 206;
            case 224 -> 123;
            case 225 -> 23;
            case 226 -> 159;
            case 227 -> 38;
            case 228 -> 36;
            case 229 -> 229;
            case 230 -> 29;
            case 231 -> 114;
            case 232 -> 128;
            case 233 -> 144;
            case 234 -> 18;
            case 235 -> 181;
            case 236 -> 44;
            case 237 -> 110;
            case 238 -> 172;
            case 239 -> 225;
            case 240 -> 213;
            case 241 -> 17;
            case 242 -> 35;
            case 243 -> 92;
            case 244 -> 101;
            case 245 -> 10;
            case 246 -> 215;
            case 247 -> 52;
            case 248 -> 238;
            case 249 -> 115;
            case 250 -> 124;
            case 251 -> 141;
            case 252 -> 100;
            case 253 -> 142;
            case 254 -> 79;
            default -> 194;
        };
        int sB;
        int vF;
        // Two running keys start from the low and high bytes of length ^ mask, each minus key and
        // wrapped into 0 to 255: a low byte of 10 with a key of 30 gives 236.
        if (((sB = ((vF = length ^ mask) & 0xFF) - key) < 0)) sB += 256;
        int sW;
        if (((sW = (((vF & 0xFFFF) >>> 8) - key)) < 0)) sW += 256;
        // Even positions use one running key and odd positions the other. After a character is
        // unmasked, its key is rotated right by 3 within 8 bits and xored with that character, so
        // 0x01 rotates to 0x20 before the xor. Each character therefore depends on the earlier
        // ones of the same parity, and character 0 is unmasked too, after it has chosen the key.
        for (int pos = 0; pos < buf.length; pos++) {
            if ((pos % 2) == 0) {
                buf[pos] ^= sB;
                sB = ((sB >>> 3) | (sB << 5)) ^ buf[pos];
                sB &= 0xFF;
            } else {
                buf[pos] ^= sW;
                sW = ((sW >>> 3) | (sW << 5)) ^ buf[pos];
                sW &= 0xFF;
            }
        }
        // The cache keeps the interned result for this slot.
        decodedStrings[slot] = new String(buf).intern();
        return decodedStrings[slot];
    }

    private static int decodeInt(int encrypted, long seed) {
        // The slot is encrypted ^ the low 15 bits of seed ^ a constant, and it must fall in 0 to
        // 23. The first call for a slot fixes the cached value using that call's full seed, and
        // later calls that reach the same slot get that value whatever their upper seed bits are.
        // Only the low 32 bits of the xor are kept.
        int key = encrypted ^ (int) (seed & 0x7FFF) ^ 0x3F56;
        if (decodedInts[key] == null) decodedInts[key] = (int) (encodedInts[key] ^ seed);
        return decodedInts[key];
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave without being declared. T is inferred
     * as RuntimeException at the call site, and the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Seven colour ints, in the order palette() and drawHilt pass them.
     */
    record Palette(int steel, int edge, int temper, int fitting, int wrap, int under, int accent) {
    }

}
