package dev.bellevo.features.afterglow;

import java.util.List;

/** The Afterglow presets, looked up by name. */
final class AfterglowPreset {

    static final int FIRST = 0, SECOND = 1;

    /** Shared base seed. */
    static final int SEED;

    static final AfterglowPreset PRIMARY;

    static final AfterglowPreset SECONDARY;

    static final AfterglowPreset TERTIARY;

    static final List<AfterglowPreset> PRESETS;

    /** Look-up that is not part of {@link #PRESETS}. */
    static final AfterglowPreset FAINT;

    static {
        long key = 80408462173678L;
        String[] strings = new String[4];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0005';
        int offset = -1;
        // Decodes the preset names: each chunk is XOR-masked by position.
        decode:
        while (true) {
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 43;
                            break;
                        case 1:
                            mask = 102;
                            break;
                        case 2:
                            mask = 103;
                            break;
                        case 3:
                            mask = 116;
                            break;
                        case 4:
                            mask = 80;
                            break;
                        case 5:
                            mask = 31;
                            break;
                        default:
                            mask = 80;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ mask);
                    index++;
                } while (index < chars.length);
                String decoded = new String(chars).intern();
                switch (pass) {
                    case 0:
                        strings[count++] = decoded;
                        if ((offset += chunkLength) < dataLength) {
                            chunkLength = data.charAt(offset);
                            break;
                        }
                        break decode;
                    default:
                        strings[count++] = decoded;
                        if ((offset += chunkLength) < dataLength) {
                            chunkLength = data.charAt(offset);
                            continue decode;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0005';
                        offset = -1;
                        break;
                }
                offset++;
                chunk = data.substring(offset, offset + chunkLength);
                pass = 0;
            }
        }

        SEED = (int) (0x16d63b4f8dd325ecL ^ key);

        PRIMARY =
                new AfterglowPreset(strings[2], 0).setSize(0.018f, 0.036f)
                        .setLife(1.1f, 2.3f)
                        .setSpread(0.12f, 0.32f, 0.30f, 0.70f)
                        .setDrift(0.75f, 1.50f, 0.22f)
                        .setWobble(0.25f, 0.95f, 1.0f);

        SECONDARY =
                new AfterglowPreset(strings[1], 1).setSize(0.016f, 0.028f)
                        .setLife(0.8f, 1.8f)
                        .setSpread(0.30f, 0.75f, 0.15f, 0.45f)
                        .setDrift(0.25f, 2.40f, 0.12f)
                        .setFade(0.40f, 1.60f)
                        .setWobble(0.55f, 1.0f, 1.0f);

        TERTIARY =
                new AfterglowPreset(strings[3], 2).setSize(0.055f, 0.085f)
                        .setLife(1.6f, 2.8f)
                        .setSpread(0.25f, 0.55f, 0.45f, 0.90f)
                        .setDrift(-0.35f, 1.10f, 0.55f)
                        .setFade(2.00f, 5.50f)
                        .setWobble(0.12f, 0.96f, 0.6f);

        PRESETS =
                List.of(PRIMARY, SECONDARY, TERTIARY);

        FAINT =
                new AfterglowPreset(strings[0], 0).setSize(0.05f, 0.085f)
                        .setLife(0.3f, 0.55f)
                        .setSpread(0.00f, 0.05f, 0.05f, 0.20f)
                        .setDrift(0.30f, 3.00f, 0.05f)
                        .setWobble(0.0f, 0.0f, 0.55f);
    }

    final String name;
    final int index;
    float sizeMin, sizeMax;
    float lifeMin, lifeMax;
    float spreadMinX, spreadMinY;
    float spreadMaxX, spreadMaxY;
    float driftMin, driftMax;
    float driftJitter;
    float fadeMin, fadeMax;
    float wobbleX, wobbleY, wobbleZ;

    private AfterglowPreset(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /** Look the preset up by its name, falling back to {@link #PRIMARY}. */
    static AfterglowPreset byName(String name) {
        for (var pr : PRESETS) if (pr.name.equals(name)) return pr;
        return PRIMARY;
    }

    static String[] names() {
        return PRESETS.stream().map(pr -> pr.name).toArray(String[]::new);
    }

    private AfterglowPreset setSize(float min, float max) {
        this.sizeMin = min;
        this.sizeMax = max;
        return this;
    }

    private AfterglowPreset setLife(float min, float max) {
        this.lifeMin = min;
        this.lifeMax = max;
        return this;
    }

    private AfterglowPreset setSpread(float latMin, float vertMin, float latMax, float vertMax) {
        this.spreadMinX = latMin;
        this.spreadMinY = vertMin;
        this.spreadMaxX = latMax;
        this.spreadMaxY = vertMax;
        return this;
    }

    private AfterglowPreset setDrift(float min, float max, float jitter) {
        this.driftMin = min;
        this.driftMax = max;
        this.driftJitter = jitter;
        return this;
    }

    private AfterglowPreset setFade(float min, float max) {
        this.fadeMin = min;
        this.fadeMax = max;
        return this;
    }

    private AfterglowPreset setWobble(float x, float y, float z) {
        this.wobbleX = x;
        this.wobbleY = y;
        this.wobbleZ = z;
        return this;
    }
}
