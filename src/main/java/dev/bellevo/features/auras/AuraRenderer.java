/*
 * Computes the geometry for a glowing aura around a target and streams it to a VertexSink as quads
 * and sprites. draw adds an optional halo, then one of four styles selected by AuraState.style.
 * Each style reads the target's height, width and feet offset, places points in shared instance
 * arrays, and passes them to emitQuad or emitSprite. Those two methods fill one reused 16-float
 * vertex buffer and hand it to the sink four times, so the sink must read the values during each
 * call. Colours come from pickColor blending the state's three colours, and per-particle variation
 * comes from the deterministic hashNoise.
 */
package dev.bellevo.features.auras;

final class AuraRenderer {

    static final int ZERO = 0;
    static final int ONE = 1;
    /**
     * Filled by the static block from lookupKey. LOOP_COUNT and RING_SEGMENTS are resolved with
     * the same id and key, so they hold equal values. The same holds for PALETTE_SIZE and
     * SPIRAL_TURNS.
     */
    static final int SAMPLE_COUNT;
    private static final int PALETTE_SIZE;
    private static final int STRIP_COUNT;
    private static final int LOOP_COUNT;
    private static final int RING_SEGMENTS;
    private static final int SPIRAL_TURNS;

    /**
     * keyTable holds the 44 values read by lookupKey. cache has one boxed slot per table entry,
     * and a null slot means that entry has not been resolved yet.
     */
    private static final long keyTable[];
    private static final Integer cache[];

    // Decodes the constant table read by lookupKey, then resolves the table-backed constants.
    static {
        long seed = 99891678411066L;
        // Each entry is packed from eight characters of input, so the table holds exactly as many
        // entries as there are 8-character chunks across both parts of the input.
        long table[] = new long[44];
        try {
            int count = 0;
            String data = "";
            int length = "".length();
            int offset = 0;
            boolean secondPart = false;
            // Walks the current input in 8-character steps. When the offset reaches the end, it
            // either switches to the second input or stops once the second input has also been
            // consumed.
            while (true) {
                int start = offset;
                offset += 8;
                byte[] bytes = data.substring(start, offset).getBytes("");
                // Packs the eight bytes big-endian, with byte 0 as the most significant. Each byte
                // is masked with 0xff so that negative bytes do not sign-extend and overwrite the
                // higher bits.
                long piece = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                table[count++] = piece ^ seed;
                if (offset >= length) {
                    if (secondPart)
                        break;
                    data = "";
                    length = "".length();
                    offset = 0;
                    secondPart = true;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchecked, because a static initializer cannot declare checked
            // exceptions such as the one getBytes with a charset name can throw.
            throw sneakyThrow(thrown);
        }
        // The tables are only published once the loop has finished. The constant lookups below
        // must stay after these two assignments, because lookupKey reads both arrays and would
        // fail if they were still null.
        keyTable = table;
        cache = new Integer[44];
        SAMPLE_COUNT = lookupKey(6224, seed ^ 0x70d295cfde3b8a92L);
        PALETTE_SIZE = lookupKey(7713, seed ^ 0xac7582499630cf6L);
        STRIP_COUNT = lookupKey(30891, seed ^ 0x1234e99481e3ea4fL);
        LOOP_COUNT = lookupKey(29220, seed ^ 0x2bf40fba620d60f6L);
        RING_SEGMENTS = lookupKey(29220, seed ^ 0x2bf40fba620d60f6L);
        SPIRAL_TURNS = lookupKey(7713, seed ^ 0xac7582499630cf6L);
    }

    private static final float TWO_PI = (float)Math.PI * 2.0F;
    private static final float GLOW_SCALE = 0.34F;
    private static final float FAR_SCALE = 0.45F;
    private static final float WIDTH_SCALE = 0.76F;
    private static final float RING_SPACING = 2.3F;
    private static final float ARC_SWEEP = 2.5F;
    private static final float INNER_RADIUS = 0.064F;
    private static final float OUTER_RADIUS = 0.52F;
    private static final float SPARK_SIZE = 0.046F;
    private static final float TRAIL_SIZE = 0.36F;
    private static final float DOT_SIZE = 0.21F;
    private static final float SPIRAL_SPAN = 2.6F;
    private static final float TILT_SCALE = 1.7F;
    private static final float RADIAL_LIMIT = 0.46F;
    private static final float BAND_WIDTH = 0.64F;
    private static final float LINE_WIDTH = 0.32F;
    private static final float ARC_WIDTH = 0.86F;
    private static final float ORBIT_SCALE = 0.28F;
    private static final float SHEEN_SIZE = 0.033F;
    private static final float FADE_RATE = 0.3F;
    private static final float SEGMENT_GAP = 0.075F;
    private static final float THIN_WIDTH = 0.0105F;
    private static final float CORE_SIZE = 0.13F;
    private static final float CHEST_HEIGHT = 0.55F;
    private static final float EDGE_INSET = 0.04F;
    private static final float PARTICLE_SIZE = 0.027F;
    /**
     * One row per skeleton point, read by drawSkeleton. Column 0 is an azimuth in degrees and
     * column 1 a height as a fraction of target height. Column 2 multiplies the radial reach and
     * column 3 sets the sprite size. Rows with size above 1.2 (rows 0 and 9) get their colour
     * position shifted by 0.5.
     */
    private static final float[][] ORBIT_TABLE = { { 0.0F, 0.80F, 1.00F, 1.25F }, { 19.0F, 0.88F, 0.95F, 0.85F }, { 39.0F, 0.84F, 1.00F, 1.00F }, { 54.0F, 0.71F, 0.97F, 1.10F }, { 140.0F, 0.40F, 1.00F, 1.15F }, { 161.0F, 0.53F, 0.96F, 0.90F }, { 178.0F, 0.36F, 1.02F, 1.00F }, { 200.0F, 0.22F, 0.98F, 0.85F }, { 255.0F, 0.62F, 1.00F, 1.00F }, { 276.0F, 0.55F, 0.95F, 1.30F }, { 297.0F, 0.66F, 1.00F, 0.90F }, { 95.0F, 0.56F, 1.06F, 0.70F }, { 226.0F, 0.86F, 1.00F, 0.65F }, { 322.0F, 0.30F, 1.05F, 0.75F }, { 62.0F, 0.24F, 1.00F, 0.60F }};
    /**
     * Index pairs into the ring arrays that drawSkeleton joins with line quads. Only points 0 to
     * 10 appear here, so rows 11 to 14 of ORBIT_TABLE are drawn only as sprites.
     */
    private static final int[][] EDGE_PAIRS = { { 0, 1 }, { 1, 2 }, { 2, 3 }, { 4, 5 }, { 5, 6 }, { 6, 4 }, { 6, 7 }, { 8, 9 }, { 9, 10 }};

    /**
     * Scratch buffer written by emitQuad and emitSprite and passed to the sink. Slot 3 holds 0 for
     * a quad and 1 for a sprite.
     */
    private final float vertex[] = new float[16];
    /**
     * Output buffer for AuraTarget.feet, overwritten on every call. Each position must therefore
     * be read out before the next feet call.
     */
    private final float offset[] = new float[3];
    /**
     * Per-strand point buffers shared by drawOrbit and drawRibbon. In drawOrbit, steps is at most
     * round(28 * 0.46 / 0.46) = 28, so indices 0 to 28 are used.
     */
    private final float pointX[] = new float[32];
    private final float pointY[] = new float[32];
    private final float pointZ[] = new float[32];
    /**
     * Filled for every skeleton row by drawSkeleton's first loop, before its alpha check. Points
     * that are too faint to draw as sprites still give valid endpoints to the edge loop.
     */
    private final float ringX[] = new float[ORBIT_TABLE.length];
    private final float ringY[] = new float[ORBIT_TABLE.length];
    private final float ringZ[] = new float[ORBIT_TABLE.length];
    private final float ringScale[] = new float[ORBIT_TABLE.length];
    private final int ringColor[] = new int[ORBIT_TABLE.length];

    /**
     * feet writes three coordinates into the supplied array rather than returning them. Callers
     * pass a different first argument for each point and read offset[0..2] immediately afterwards.
     */
    interface AuraTarget {
        void feet(float swing, float[] offset);
        float height();
        float width();
    }

    interface VertexSink {
        /**
         * Called four times per primitive with the same array and colours. The array contents are
         * replaced by the next emit.
         */
        void vertex(float vertex[], int startColor, int endColor);
    }

    /**
     * Returns how many primitives were emitted, counting the halo planes plus those of the
     * selected style. Nothing is drawn while progress is at or below 0.002, and the halo is
     * skipped when strength is not positive. Each branch gets its own derived key, which it passes
     * on to the lookups and helpers it calls.
     */
    int draw(AuraTarget target, AuraState state, VertexSink sink) {
        long key = 31162300070460L;
        if (state.progress <= 0.002F)
            return 0;
        int halo = state.strength > 0.0F ? drawHalo(target, state, sink, key ^ 0x3b1d19e82bbaL) : 0;
        return halo + switch (state.style) {
            case RIBBON -> drawRibbon(target, state, sink, key ^ 0x267b53ce7470L);
            case SPARKLES -> drawSparkles(target, state, sink, key ^ 0x465f8aaf8d21L);
            case ORBIT -> drawOrbit(target, state, sink, key ^ 0x5629a3539f89L);
            case SKELETON -> drawSkeleton(target, state, sink, key ^ 0x5da0515d6427L);
        };
    }

    private int drawHalo(AuraTarget target, AuraState state, VertexSink sink, long key) {
        long spriteKey = key ^ 0x1018ffc3f2beL;
        long colorKey = key ^ 0x4be52964e5fdL;
        // Worked example: with strength 1, progress 1 and intensity 0, alpha = 0.34 * 1 * 1 * 1 =
        // 0.34. Intensity 1 raises this to 0.34 * 1.6 = 0.544.
        float alpha = GLOW_SCALE * state.strength * smooth(state.progress) * (1.0F + 0.6F * state.intensity);
        if (alpha < 0.004F)
            return 0;
        target.feet(0.06F, offset);
        float height = target.height();
        float width = target.width() * state.scale;
        float cx = offset[0];
        float cy = offset[1] + height * CHEST_HEIGHT;
        float cz = offset[2];
        // Distance of the chest point from the coordinate origin. When the chest lies within 0.6
        // of the origin, the halo is not drawn.
        float length = (float)Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (length < 0.6F)
            return 0;
        // Pushes the planes further out along the offset direction, by a fraction of the width.
        float far = FAR_SCALE * width / length;

        // Three planes stacked at -0.27, 0 and +0.27 of the height. The middle plane is brighter
        // (1.0 against 0.8) and wider (1.05 against 0.85). Each plane's size oscillates by up to
        // 8% over time. For example, width 0.6 at distance 2 gives far = 0.45 * 0.6 / 2 = 0.135,
        // which pushes each plane out to 1.135 times the chest offset.
        int planes = 3;
        for (int plane = 0; plane < planes; plane++) {
            float span = 1.0F + 0.08F * (float)Math.sin(state.time * 0.8 + plane * 2.1);
            float blobAlpha = alpha * (plane == 1 ? 1.0F : 0.8F);
            float x = cx * (1.0F + far);
            float y = cy * (1.0F + far) + height * (0.27F * plane - 0.27F);
            float z = cz * (1.0F + far);
            emitSprite(x, y, z, 0.0F, (plane == 1 ? 1.05F : 0.85F) * width * span, 0.0F, 0.0F, blobAlpha, 0.0F, pickColor(state, 0.15F + 0.3F * plane, colorKey), spriteKey, sink);
        }
        return planes;
    }

    private int drawOrbit(AuraTarget target, AuraState state, VertexSink sink, long key) {
        long spriteKey = key ^ 0x7d2c4578468dL;
        long quadKey = key ^ 0x6a888e7617c7L;
        long colorKey = key ^ 0x26d193df51ceL;
        float progress = smooth(state.progress);
        // easeOut is 2.5 at progress 0 and 1 at progress 1, so the spiral starts wide and
        // contracts to its resting radius as it appears.
        float eased = easeOut(progress) * (1.0F + 0.16F * state.intensity);
        float growth = (float)Math.pow(progress, 1.2) * (1.0F + 0.45F * state.intensity);
        float height = target.height();
        float width = target.width() * state.scale;
        float radius = Math.max(state.range, 0.05F);
        // Extra rotation that fades quadratically to zero as progress reaches 1. This makes the
        // strands swing into place. drawSparkles, drawRibbon and drawSkeleton use the same
        // pattern.
        float spin = (1.0F - progress) * (1.0F - progress) * 2.6F;
        int emitted = 0;
        int rings = 3;
        for (int ring = 0; ring < rings; ring++) {
            // Each of the three strands runs its own cycle, offset by a third of a period.
            // fraction is the position within the current cycle, in [0, 1). Every new cycle
            // rotates the strand's start angle by another 2.3999631 radians.
            double phase = state.time / SPIRAL_SPAN + (double)ring / rings;
            int cycle = (int)Math.floor(phase);
            float fraction = (float)(phase - cycle);
            float spread = cycle * 2.3999631F + ring * TWO_PI / rings + spin;
            // The trail covers at most 0.46 of the cycle, and fewer steps are used while it is
            // still short. For example, fraction 0.23 gives limit 0.23 and steps = round(28 * 0.5)
            // = 14, while fraction 0.9 gives limit 0.46 and 28 steps.
            float limit = Math.min(RADIAL_LIMIT, fraction);
            int steps = Math.max(2, Math.round(28.0F * limit / RADIAL_LIMIT));
            for (int step = 0; step <= steps; step++) {
                // Index 0 is the head of the strand (age = fraction), and higher indices trail
                // back toward age = fraction - limit. Points higher up the strand sit further from
                // the head.
                float age = fraction - limit * step / steps;
                target.feet((fraction - age) * SPIRAL_SPAN / radius * CHEST_HEIGHT, offset);
                float angle = spread + 10.681416F * age;
                float reach = BAND_WIDTH * (1.0F - 0.32F * age) * width * eased;
                pointX[step] = offset[0] + reach * (float)Math.cos(angle);
                pointY[step] = offset[1] + height * (-0.04F + 1.16F * age);
                pointZ[step] = offset[2] + reach * (float)Math.sin(angle);
            }

            // The strand fades in over the first 0.12 of its cycle and out over the last 0.3. When
            // the result is too faint, the strand is skipped after its points have already been
            // computed.
            float fade = smoothRange(0.0F, 0.12F, fraction) * (1.0F - smoothRange(0.7F, 1.0F, fraction)) * growth;
            if (fade < 0.004F)
                continue;
            for (int step = 0; step < steps; step++) {
                // near and far run from 0 at the head toward 1 at a full-length tail. Alpha, width
                // and edge therefore all shrink toward the tail.
                float near = limit * step / steps / RADIAL_LIMIT;
                float far = limit * (step + 1) / steps / RADIAL_LIMIT;
                float ageA = fraction - limit * step / steps;
                float ageB = fraction - limit * (step + 1) / steps;
                float alphaA = fadeCurve(near) * fade;
                float alphaB = fadeCurve(far) * fade;
                float widthA = EDGE_INSET * state.scale * (float)Math.pow(1.0F - near, 1.2F) * (1.0F - 0.3F * ageA);
                float widthB = EDGE_INSET * state.scale * (float)Math.pow(1.0F - far, 1.2F) * (1.0F - 0.3F * ageB);
                float edgeA = LINE_WIDTH * state.scale * (0.3F + 0.7F * (1.0F - near));
                float edgeB = LINE_WIDTH * state.scale * (0.3F + 0.7F * (1.0F - far));
                int colorA = pickColor(state, 0.08F + 0.75F * ageA + ring * 0.12F, colorKey);
                int colorB = pickColor(state, 0.08F + 0.75F * ageB + ring * 0.12F, colorKey);
                emitQuad(pointX[step], pointY[step], pointZ[step], quadKey, pointX[step + 1], pointY[step + 1], pointZ[step + 1], widthA, widthB, edgeA, edgeB, alphaA, alphaB, LINE_WIDTH * (1.0F - near), LINE_WIDTH * (1.0F - far), colorA, colorB, sink);
                emitted++;
            }
            // Head sprite placed at point 0. Its inner size shrinks by up to 25% as the cycle
            // advances.
            emitSprite(pointX[0], pointY[0], pointZ[0], 0.058F * state.scale * state.alpha * (1.0F - 0.25F * fraction), RADIAL_LIMIT * state.scale * state.alpha, LINE_WIDTH, LINE_WIDTH, fade, 0.38F + 0.3F * state.intensity, pickColor(state, 0.08F + 0.75F * fraction + ring * 0.12F, colorKey), spriteKey, sink);
            emitted++;
        }
        return emitted;
    }

    private int drawSparkles(AuraTarget target, AuraState state, VertexSink sink, long key) {
        long spriteKey = key ^ 0x6d5a6c845425L;
        long colorKey = key ^ 0x36a7ba234366L;
        long noiseKey = key ^ 0x1bb0d03a4d61L;
        float growth = smooth(state.progress);
        float eased = easeOut(growth) * (1.0F + 0.14F * state.intensity);
        float spread = (float)Math.pow(growth, 1.2) * (1.0F + 0.5F * state.intensity);
        float height = target.height();
        float width = target.width() * state.scale;
        int emitted = 0;
        // slots is the number of sparkle particles. Each slot cycles independently, with a period
        // between 3.4 and 3.4 + 2.4 times its noise value, and a noise-based phase offset.
        int slots = lookupKey(31996, 0x4143406a92bd600aL ^ key);
        for (int slot = 0; slot < slots; slot++) {
            float period = 3.4F + 2.4F * hashNoise(slot, 1, noiseKey);
            double time = state.time / period + hashNoise(slot, 2, noiseKey);
            int cycle = (int)Math.floor(time);
            float progress = (float)(time - cycle);
            // Mixing the cycle number into the seed gives a slot a new angle, distance, height and
            // drift each time its cycle wraps. The per-slot values (period, pulse, twinkle, size,
            // hue) stay fixed for that slot.
            int seed = slot * lookupKey(25202, 0x8834d3239a0fe88L ^ key) + cycle * lookupKey(21225, 0x7e48b607213dce10L ^ key);
            float angle = TWO_PI * hashNoise(seed, 3, noiseKey);
            float distance = (0.44F + 0.5F * hashNoise(seed, 4, noiseKey)) * width * eased;
            float feet = height * (0.02F + 0.9F * hashNoise(seed, 5, noiseKey));
            int direction = hashNoise(seed, lookupKey(26776, 0x3765369a782ff473L ^ key), noiseKey) < 0.5F ? -1 : 1;
            float wander = direction * (0.2F + 0.24F * hashNoise(seed, lookupKey(15850, 0x6c5abf9d7482a116L ^ key), noiseKey));
            float wobble = 0.05F + 0.1F * hashNoise(seed, lookupKey(6158, 0x3414298339a004cbL ^ key), noiseKey);
            float jump = progress * period;
            float spin = angle + wander * jump + (1.0F - growth) * (1.0F - growth) * 2.4F;
            float reach = distance * (1.0F + 0.08F * (float)Math.sin(jump * 0.9F + angle));
            float drift = reach * (float)Math.cos(spin) + 0.035F * (float)Math.sin(jump * 1.9F + hashNoise(seed, lookupKey(28546, 0x67b73c47e197373L ^ key), noiseKey) * TWO_PI);
            float fall = reach * (float)Math.sin(spin) + 0.035F * (float)Math.cos(jump * 1.6F + hashNoise(seed, lookupKey(23496, 0x65cc1f74934ac70eL ^ key), noiseKey) * TWO_PI);
            float rise = feet + wobble * jump + 0.03F * (float)Math.sin(jump * 2.3F + hashNoise(seed, lookupKey(6436, 0x7e1f5822b90585c7L ^ key), noiseKey) * TWO_PI);
            target.feet(0.04F + 0.26F * hashNoise(slot, lookupKey(20965, 0x6b1648288f804d09L ^ key), noiseKey), offset);
            // The particle fades in over the first 0.2 of its cycle and out from 0.58 to the end.
            float life = smoothRange(0.0F, 0.2F, progress) * (1.0F - smoothRange(0.58F, 1.0F, progress));
            float pulse = 0.5F + 0.5F * (float)Math.sin(state.time * (1.7 + 2.6 * hashNoise(slot, lookupKey(7287, 0x409c42ec216500b3L ^ key), noiseKey)) + hashNoise(slot, lookupKey(32576, 0x65594075b353e3beL ^ key), noiseKey) * TWO_PI);
            // Raising the clamped sine to the 28th power keeps the twinkle near zero most of the
            // time, with brief sharp peaks that enlarge and brighten the sprite.
            float twinkle = (float)Math.pow(Math.max(0.0, Math.sin(state.time * (0.42 + 0.3 * hashNoise(slot, lookupKey(11871, 0x154cec3cd728b2a4L ^ key), noiseKey)) + hashNoise(slot, lookupKey(11186, 0x792077b0caf73752L ^ key), noiseKey) * TWO_PI)), 28);
            float alpha = life * spread * (0.66F + 0.34F * pulse + 0.55F * twinkle);
            if (alpha < 0.004F)
                continue;
            float dot = (0.75F + 0.6F * hashNoise(slot, lookupKey(26126, 0x5f2cbb4d635efaccL ^ key), noiseKey)) * state.scale * state.alpha;
            float shift = hashNoise(slot, lookupKey(19492, 0x58be7fbc42bc50caL ^ key), noiseKey);
            // Most particles take hue positions below 0.546 (shift * 0.7). Those with shift at or
            // above 0.78 instead get a position between 0.82 and 1.0. For example, shift 0.5 gives
            // hue 0.35.
            float hue = shift < 0.78F ? shift * 0.7F : 0.82F + 0.18F * hashNoise(slot, lookupKey(1259, 0x26f9d60681ed181cL ^ key), noiseKey);
            int color = pickColor(state, hue, colorKey);
            emitSprite(offset[0] + drift, offset[1] + rise, offset[2] + fall, PARTICLE_SIZE * dot, DOT_SIZE * dot * (1.0F + 0.35F * twinkle), 0.7F * twinkle, 0.2F, alpha, 0.16F + 0.5F * twinkle, color, spriteKey, sink);
            emitted++;
        }
        return emitted;
    }

    /**
     * Draws three tilted circular ropes, each with a trail of quads ending in a head sprite. Each
     * rope's tilt is a base angle plus a per-rope step. The middle rope sways the opposite way
     * (-0.19) to the other two (0.23).
     */
    private int drawRibbon(AuraTarget target, AuraState state, VertexSink sink, long key) {
        long spriteKey = key ^ 0xd7eb5e5ad74L;
        long quadKey = key ^ 0x1ada7eebfc3eL;
        long colorKey = key ^ 0x56836342ba37L;
        float growth = smooth(state.progress);
        float eased = easeOut(growth) * (1.0F + 0.18F * state.intensity);
        // This value only scales the alpha of the quads and the head sprite, never their geometry.
        float width = (float)Math.pow(growth, 1.2) * (1.0F + 0.45F * state.intensity);
        float pull = (1.0F - growth) * (1.0F - growth) * 3.2F;
        float height = target.height();
        float scale = target.width() * state.scale;
        float reach = Math.max(state.range, 0.05F);
        int emitted = 0;
        for (int rope = 0; rope < 3; rope++) {
            int degrees = lookupKey(14942, 0x153fa17fe60adfc4L ^ key) + lookupKey(2340, 0x773a53b8791c6cbdL ^ key) * rope;
            float tilt = (float)Math.toRadians(degrees);
            float sway = rope == 1 ? -0.19F : 0.23F;
            float reachRadius = WIDTH_SCALE * (0.97F + 0.05F * rope) * scale * eased;
            float lift = height * (0.5F + 0.065F * (rope - 1));
            double spin = RING_SPACING * state.time + rope * TWO_PI / 3.0F + pull;
            double twist = rope * TWO_PI / 3.0F + sway * state.time;
            float hue = rope * 0.16F;
            int steps = lookupKey(5969, 0x3a6c7e3f002872eaL ^ key);
            for (int step = 0; step <= steps; step++) {
                float along = ARC_SWEEP * step / steps;
                // Progress along the arc, divided by range, drives both the feet argument and the
                // pitch sway. A larger range therefore stretches these changes over more of the
                // arc.
                float direction = along / (RING_SPACING * reach);
                target.feet(direction * CHEST_HEIGHT, offset);
                int index = step;
                // setPoint produces a position relative to the target, and the feet offset plus
                // the rope's lift is added afterwards.
                setPoint(spin - along, twist - sway * direction * reach, tilt, reachRadius, index);
                pointX[index] += offset[0];
                pointY[index] += offset[1] + lift;
                pointZ[index] += offset[2];
            }

            for (int step = 0; step < steps; step++) {
                float near = (float)step / steps;
                float far = (float)(step + 1) / steps;
                float alphaA = width * fadeCurve(near);
                float alphaB = width * fadeCurve(far);
                // fadeCurve falls as near grows, so every later step would be dimmer too. break
                // drops the rest of the tail rather than testing each remaining step.
                if (alphaA < 0.004F)
                    break;
                float widthA = SPARK_SIZE * state.scale * (float)Math.pow(1.0F - near, 1.25);
                float widthB = SPARK_SIZE * state.scale * (float)Math.pow(1.0F - far, 1.25);
                float edgeA = TRAIL_SIZE * state.scale * (0.25F + 0.75F * (1.0F - near));
                float edgeB = TRAIL_SIZE * state.scale * (0.25F + 0.75F * (1.0F - far));
                int colorA = pickColor(state, hue + 0.55F * near, colorKey);
                int colorB = pickColor(state, hue + 0.55F * far, colorKey);
                emitQuad(pointX[step], pointY[step], pointZ[step], quadKey, pointX[step + 1], pointY[step + 1], pointZ[step + 1], widthA, widthB, edgeA, edgeB, alphaA, alphaB, 0.35F * (1.0F - near), 0.35F * (1.0F - far), colorA, colorB, sink);
                emitted++;
            }

            // Capped at 1.6 because the alpha factor grows with intensity without any upper bound.
            float visible = Math.min(width, 1.6F);
            emitSprite(pointX[0], pointY[0], pointZ[0], INNER_RADIUS * state.scale * state.alpha, OUTER_RADIUS * state.scale * state.alpha, 0.5F, 0.32F, visible, 0.38F + 0.3F * state.intensity, pickColor(state, hue, colorKey), spriteKey, sink);
            emitted++;
        }
        return emitted;
    }

    /**
     * Rotates the horizontal unit vector at angle yaw about the horizontal axis at angle pitch by
     * tilt (Rodrigues' rotation), scales it by length, and stores it at slot. With tilt 0 this
     * gives (cos yaw, 0, sin yaw) * length, a flat circle. A yaw equal to pitch lies on the axis
     * and is left unchanged.
     */
    private void setPoint(double yaw, double pitch, float tilt, float length, int slot) {
        float yawX = (float)Math.cos(yaw);
        float yawZ = (float)Math.sin(yaw);
        float pitchX = (float)Math.cos(pitch);
        float pitchZ = (float)Math.sin(pitch);
        float tiltX = (float)Math.cos(tilt);
        float tiltZ = (float)Math.sin(tilt);
        float axis = yawX * pitchX + yawZ * pitchZ;
        float side = pitchZ * yawX - pitchX * yawZ;
        pointX[slot] = (yawX * tiltX + pitchX * axis * (1.0F - tiltX)) * length;
        pointY[slot] = side * tiltZ * length;
        pointZ[slot] = (yawZ * tiltX + pitchZ * axis * (1.0F - tiltX)) * length;
    }

    /**
     * Equals 1 at the head and 0 at the tail end. For example, near 0.5 gives 0.5^1.6 ≈ 0.33.
     */
    private static float fadeCurve(float near) {
        return (float)Math.pow(1.0F - near, 1.6F);
    }

    private int drawSkeleton(AuraTarget target, AuraState state, VertexSink sink, long key) {
        long spriteKey = key ^ 0x76a5b776bd23L;
        long quadKey = key ^ 0x61017c78ec69L;
        long colorKey = key ^ 0x2d5861d1aa60L;
        long noiseKey = key ^ 0x4f0bc8a467L;
        float growth = smooth(state.progress);
        float width = easeOut(growth) * (1.0F + 0.12F * state.intensity);
        float scale = (float)Math.pow(growth, 1.2) * (1.0F + 0.5F * state.intensity);
        float height = target.height();
        float sphere = target.width() * state.scale;
        // Rotates the whole point set slowly over time, plus an extra swing that fades out as
        // growth reaches 1.
        double angle = ORBIT_SCALE * state.time + (1.0F - growth) * (1.0F - growth) * 2.2F;
        int points = 0;

        for (int i = 0; i < ORBIT_TABLE.length; i++) {
            float[] data = ORBIT_TABLE[i];
            float level = data[1];
            target.feet(0.05F + 0.12F * level, offset);
            double azimuth = Math.toRadians(data[0]) + angle;
            float reach = ARC_WIDTH * data[2] * sphere * width;
            float sway = 0.035F * (float)Math.sin(state.time * 0.9 + i * 1.7);
            ringX[i] = offset[0] + reach * (float)Math.cos(azimuth);
            ringY[i] = offset[1] + height * level + sway;
            ringZ[i] = offset[2] + reach * (float)Math.sin(azimuth);
            float pulse = 0.72F + 0.28F * (float)Math.sin(state.time * (1.2 + 1.6 * hashNoise(i, lookupKey(11894, 0x6f9fd5665d7edb82L ^ key), noiseKey)) + i * 2.1);
            // Rows appear in five staggered waves by i % 5. Row 0 ramps in over growth 0 to 0.6,
            // and row 4 over 0.32 to 0.92.
            float life = smoothRange(0.08F * (i % 5), 0.6F + 0.08F * (i % 5), growth);
            ringScale[i] = life * scale;
            // A base colour position between 0.05 and 0.4, with 0.5 added for the largest rows.
            float band = 0.05F + 0.35F * hashNoise(i, lookupKey(10817, 0x49af4ebd89c5dfa0L ^ key), noiseKey) + (data[3] > 1.2F ? 0.5F : 0.0F);
            ringColor[i] = pickColor(state, band, colorKey);
            float alpha = ringScale[i] * pulse;
            if (alpha < 0.004F)
                continue;
            float size = data[3] * state.scale * state.alpha;
            float hash = (hashNoise(i, lookupKey(1960, 0x391519207d89f264L ^ key), noiseKey) - 0.5F) * 0.5F;
            emitSprite(ringX[i], ringY[i], ringZ[i], SHEEN_SIZE * size, FADE_RATE * size, data[3] >= 0.85F ? 0.95F : 0.6F, hash, alpha, 0.5F + 0.25F * state.intensity, ringColor[i], spriteKey, sink);
            points++;
        }

        for (int i = 0; i < EDGE_PAIRS.length; i++) {
            int a = EDGE_PAIRS[i][0];
            int b = EDGE_PAIRS[i][1];
            float dx = ringX[b] - ringX[a];
            float dy = ringY[b] - ringY[a];
            float dz = ringZ[b] - ringZ[a];
            float length = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
            float gap = SEGMENT_GAP * state.scale;
            // Edges shorter than both end gaps plus 0.02 are skipped, so trimming never inverts a
            // segment.
            if (length < gap * 2.0F + 0.02F)
                continue;
            // Each later edge starts revealing 0.05 of growth later. An edge grows from its start
            // point toward its end point.
            float reveal = smoothRange(0.35F + 0.05F * i, 0.95F, growth);
            if (reveal <= 0.0F)
                continue;
            // Trims a gap from each end of the edge. For example, with a gap of 0.075 and a length
            // of 0.75, startT is 0.1, and reveal 0.5 gives endT = 0.1 + 0.8 * 0.5 = 0.5.
            float startT = gap / length;
            float endT = startT + (1.0F - 2.0F * startT) * reveal;
            // Using the dimmer endpoint keeps an edge from showing before both of its points have
            // faded in.
            float alpha = 0.75F * Math.min(ringScale[a], ringScale[b]) * (0.85F + 0.15F * (float)Math.sin(state.time * 0.7 + i));
            if (alpha < 0.004F)
                continue;
            float width0 = THIN_WIDTH * state.scale * state.alpha;
            float width1 = THIN_WIDTH * state.scale * state.alpha;
            float size0 = CORE_SIZE * state.scale;
            float size1 = CORE_SIZE * state.scale;
            emitQuad(ringX[a] + dx * startT, ringY[a] + dy * startT, ringZ[a] + dz * startT, quadKey, ringX[a] + dx * endT, ringY[a] + dy * endT, ringZ[a] + dz * endT, width0, width1, size0, size1, alpha, alpha, 0.22F, 0.22F, ringColor[a], ringColor[b], sink);
            points++;
        }
        return points;
    }

    /**
     * Writes a line quad into the vertex buffer: the start point in slots 0 to 2, the quad marker
     * 0 in slot 3, and the end point starting at slot 4. The remaining values go to table-resolved
     * slots.
     */
    private void emitQuad(float sx, float sy, float sz, long key, float lx, float ly, float lz, float ux, float vx, float uy, float vy, float ur, float vr, float ug, float vg, int startColor, int endColor, VertexSink sink) {
        vertex[0] = sx;
        vertex[1] = sy;
        vertex[2] = sz;
        vertex[3] = 0.0F;
        vertex[4] = lx;
        vertex[5] = ly;
        vertex[lookupKey(4701, 0x304fad7145590bd4L ^ key)] = lz;
        vertex[lookupKey(5467, 0x598113a45df78cc0L ^ key)] = 0.0F;
        vertex[lookupKey(6158, 0x3414537d9e2a01a4L ^ key)] = ux;
        vertex[lookupKey(2340, 0x773a496207f79083L ^ key)] = vx;
        // Each edge value is stored as at least its matching width.
        vertex[lookupKey(31505, 0x9e14435228fe2b7L ^ key)] = Math.max(uy, ux);
        vertex[lookupKey(933, 0x7912c39471469a37L ^ key)] = Math.max(vy, vx);
        vertex[lookupKey(20965, 0x6b1632d6280a4866L ^ key)] = ur;
        vertex[lookupKey(26967, 0x49a83f0fd9e370cbL ^ key)] = vr;
        vertex[lookupKey(24194, 0x22e4d2787da84712L ^ key)] = ug;
        vertex[lookupKey(11871, 0x154c96c270a2b7cbL ^ key)] = vg;
        // One call per quad corner.
        for (int i = 0; i < 4; i++)
            sink.vertex(vertex, startColor, endColor);
    }

    /**
     * Writes a sprite centred at (cx, cy, cz) with the sprite marker 1 in slot 3. Slot 5 holds the
     * outer size, raised to at least the inner size wx. The remaining values go to table-resolved
     * slots, and several of them are set to zero.
     */
    private void emitSprite(float cx, float cy, float cz, float wx, float wz, float wu, float wv, float sx, float sz, int color, long key, VertexSink sink) {
        vertex[0] = cx;
        vertex[1] = cy;
        vertex[2] = cz;
        vertex[3] = 1.0F;
        vertex[4] = wx;
        vertex[5] = Math.max(wz, wx);
        vertex[lookupKey(4701, 0x304fbad58e575a9eL ^ key)] = wu;
        vertex[lookupKey(5467, 0x5981040096f9dd8aL ^ key)] = wv;
        vertex[lookupKey(6158, 0x341444d9552450eeL ^ key)] = 0.0F;
        vertex[lookupKey(2340, 0x773a5ec6ccf9c1c9L ^ key)] = 0.0F;
        vertex[lookupKey(31505, 0x9e15391e981b3fdL ^ key)] = 0.0F;
        vertex[lookupKey(933, 0x7912d430ba48cb7dL ^ key)] = 0.0F;
        vertex[lookupKey(20965, 0x6b162572e304192cL ^ key)] = sx;
        vertex[lookupKey(26967, 0x49a828ab12ed2181L ^ key)] = sz;
        vertex[lookupKey(24194, 0x22e4c5dcb6a61658L ^ key)] = 0.0F;
        vertex[lookupKey(11871, 0x154c8166bbace681L ^ key)] = 0.0F;
        // One call per quad corner.
        for (int i = 0; i < 4; i++)
            sink.vertex(vertex, color, color);
    }

    /**
     * Folds position into [0, 1] with a period-2 triangle wave. For example, 1.3 becomes 0.7 and
     * -0.4 becomes 1.6 and then 0.4. The result blends colors[0] toward colors[1] over t 0 to
     * 0.55, then toward colors[2] over t 0.5 to 1. t 0 gives colors[0] and t 1 gives colors[2].
     */
    private int pickColor(AuraState state, float position, long key) {
        long blendKey = key ^ 0x776b04776b89L;
        float t = position % 2.0F;
        if (t < 0.0F)
            t += 2.0F;
        if (t > 1.0F)
            t = 2.0F - t;
        int low = blendColor(state.colors[0], state.colors[1], blendKey, smoothRange(0.0F, 0.55F, t));
        return blendColor(low, state.colors[2], blendKey, smoothRange(0.5F, 1.0F, t));
    }

    /**
     * Separates both colours into three channels by shifting and masking. Each channel is
     * interpolated linearly by amount, rounded, and shifted back into place. The lowest channel
     * needs no shift.
     */
    private static int blendColor(int from, int to, long key, float amount) {
        int r = Math.round((from >> lookupKey(11842, 0x432f5c5b63589a44L ^ key) & lookupKey(18743, 0x6c3f58f4ef08fd35L ^ key)) + ((to >> lookupKey(11186, 0x7920367c74a31fbdL ^ key) & lookupKey(576, 0x5835c81ed00f364dL ^ key)) - (from >> lookupKey(11186, 0x7920367c74a31fbdL ^ key) & lookupKey(576, 0x5835c81ed00f364dL ^ key))) * amount);
        int g = Math.round((from >> lookupKey(13592, 0x585972285a3a8137L ^ key) & lookupKey(576, 0x5835c81ed00f364dL ^ key)) + ((to >> lookupKey(6158, 0x3414684f87f42c24L ^ key) & lookupKey(576, 0x5835c81ed00f364dL ^ key)) - (from >> lookupKey(6158, 0x3414684f87f42c24L ^ key) & lookupKey(576, 0x5835c81ed00f364dL ^ key))) * amount);
        int b = Math.round((from & lookupKey(576, 0x5835c81ed00f364dL ^ key)) + ((to & lookupKey(576, 0x5835c81ed00f364dL ^ key)) - (from & lookupKey(576, 0x5835c81ed00f364dL ^ key))) * amount);
        return r << lookupKey(11186, 0x7920367c74a31fbdL ^ key) | g << lookupKey(6158, 0x3414684f87f42c24L ^ key) | b;
    }

    /**
     * Returns 1 + 1.5 * (1 - p)^2, which is 2.5 at p 0, 1.375 at p 0.5 and 1 at p 1. It scales
     * radii down to their resting size.
     */
    private static float easeOut(float progress) {
        float inverse = 1.0F - progress;
        return 1.0F + 1.5F * inverse * inverse;
    }

    /**
     * Smoothstep after clamping to [0, 1]. For example, 0.25 gives 0.15625 and 0.5 gives 0.5.
     * Inputs outside the range give exactly 0 or 1.
     */
    static float smooth(float progress) {
        float clamped = Math.clamp(progress, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Maps progress from [start, end] onto [0, 1] and smooths it. start and end must differ, or
     * the division produces an infinite or NaN value.
     */
    private static float smoothRange(float start, float end, float progress) {
        return smooth((progress - start) / (end - start));
    }

    /**
     * Per-draw settings read by every style. colors holds the three packed colours blended by
     * pickColor. A non-positive strength disables the halo, and progress at or below 0.002
     * disables drawing entirely.
     */
    static final class AuraState {
        AuraStyle style = AuraStyle.RIBBON;
        float scale = 1.0F;
        float range = 1.0F;
        double time;
        float progress = 1.0F;
        float intensity;
        final int[] colors = new int[3];
        float alpha = 1.0F;
        float strength = 1.0F;
    }

    /**
     * Deterministic integer hash of seed and axis, relying on int multiplication wrapping on
     * overflow. The final value is divided by 2^24. The same inputs always give the same result,
     * so particles keep their layout from frame to frame.
     */
    private static float hashNoise(int seed, int axis, long key) {
        int value = seed * lookupKey(24131, 0x635f00504f738fc3L ^ key) + axis * lookupKey(22834, 0x3adeab2f0ba08bcL ^ key) + lookupKey(26789, 0x7a16bb777e80b903L ^ key);
        value = (value ^ value >>> lookupKey(10333, 0x905e3469ed9f9d8L ^ key)) * lookupKey(25951, 0xdbdd4019c0b4ffL ^ key);
        value = (value ^ value >>> lookupKey(2275, 0x2371a437293b597aL ^ key)) * lookupKey(18273, 0x7cd09b0252e316e8L ^ key);
        return ((value ^ value >>> lookupKey(11871, 0x154cf78c0712ffc5L ^ key)) >>> lookupKey(6158, 0x34143233e99a49aaL ^ key)) / 1.6777216E07F;
    }

    // Resolves an encoded constant from the key table, caching the result.
    private static int lookupKey(int id, long key) {
        // The id and key must map to an index below 44, or the array access throws. The cached
        // value is the low 32 bits of the table entry XORed with the key.
        int index = id ^ (int)(key & 0x7fffL) ^ 0x6bff;
        if (cache[index] == null)
            cache[index] = (int)(keyTable[index] ^ key);
        return cache[index];
    }

    /**
     * The unchecked cast is erased at runtime, so the original Throwable propagates without being
     * declared. The RuntimeException return type lets callers write throw sneakyThrow(x), although
     * the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
