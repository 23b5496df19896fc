/*
 * Defines four fixed colour palettes whose display names are decoded once, during class
 * initialization, from packed text. Each palette holds five 0xRRGGBB colours. VARIANTS fixes the
 * order used by names() and byName. A lookup that matches no name falls back to DEFAULT. channel
 * turns one packed colour into a 0..1 float component.
 */
package dev.bellevo.features.mist;

import java.util.List;

public final class MistStyle {
    /**
     * decodeName cycles through these entries, so character i of a chunk is combined with entry i
     * % 7.
     */
    private static final int[] NAME_KEY = {21, 30, 107, 126, 123, 26, 14};

    public static final MistStyle DEFAULT;
    public static final MistStyle ALT_ONE;
    public static final MistStyle ALT_TWO;
    public static final MistStyle ALT_THREE;

    static final List<MistStyle> VARIANTS;

    public final String name;
    public final int baseColor;
    public final int glowColor;
    public final int accentColor;
    public final int shadowColor;
    public final int trimColor;
    public static boolean active;

    static {
        // Both unpack calls write into one array, and the second call starts at the count the
        // first returned, so the names fill slots 0..3 in order. The styles below take them in the
        // order 0, 3, 2, 1.
        String[] names = new String[4];
        int count = unpackNames("", 6, names, 0);
        unpackNames("", 5, names, count);
        // Colours are 0xRRGGBB with no alpha byte, which is the layout channel expects.
        DEFAULT = new MistStyle(names[0], 0xd6cfd0, 0xffe8c8, 0xffbc78, 0x0e121c, 0xffb060);
        ALT_ONE = new MistStyle(names[3], 0xc9bde6, 0xfbeeff, 0xffb0d0, 0x120f22, 0xffa6c8);
        ALT_TWO = new MistStyle(names[2], 0xd3dae2, 0xfffdf8, 0xffe0b6, 0x0d131d, 0xffc27a);
        ALT_THREE = new MistStyle(names[1], 0xdcc4cc, 0xffede6, 0xffaa8e, 0x170e18, 0xffa07a);
        VARIANTS = List.of(DEFAULT, ALT_ONE, ALT_TWO, ALT_THREE);
    }

    // The packed string holds encoded chunks; every chunk after the first is preceded by a char holding its length.
    private static int unpackNames(String packed, int firstLength, String[] out, int count) {
        // Returns the next free slot so that a later call can append after it. Each length
        // character is used as its numeric value, and the loop stops once pos reaches the end of
        // the packed text.
        int length = packed.length();
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            out[count++] = decodeName(packed.substring(pos, pos + chunkLength));
            pos += chunkLength;
            if (pos >= length) return count;
            chunkLength = packed.charAt(pos);
            pos++;
        }
    }

    private static String decodeName(String chunk) {
        char[] chars = chunk.toCharArray();
        // XOR with the same key restores each character. intern makes equal names share one String
        // instance.
        for (int i = 0; i < chars.length; i++) chars[i] = (char) (chars[i] ^ NAME_KEY[i % 7]);
        return new String(chars).intern();
    }

    private MistStyle(String name, int baseColor, int glowColor, int accentColor, int shadowColor, int trimColor) {
        this.name = name;
        this.baseColor = baseColor;
        this.glowColor = glowColor;
        this.accentColor = accentColor;
        this.shadowColor = shadowColor;
        this.trimColor = trimColor;
    }

    public static String[] names() {
        // The array follows VARIANTS order: DEFAULT first, then ALT_ONE, ALT_TWO and ALT_THREE.
        return VARIANTS.stream().map(style -> style.name).toArray(String[]::new);
    }

    public static MistStyle byName(String name) {
        // Matching is exact and case-sensitive. A null or unknown name matches nothing, because
        // String.equals(null) is false, so it yields DEFAULT.
        for (MistStyle style : VARIANTS) if (style.name.equals(name)) return style;
        return DEFAULT;
    }

    static float channel(int rgb, int index) {
        // Shift binds looser than arithmetic, so the shift is 16 - 8 * index: 0 gives red, 1
        // green, 2 blue. For example, 0xffb060 with index 1 gives 0xb0 = 176, which is about 0.69.
        return ((rgb >> 16 - 8 * index) & 0xFF) / 255.0f;
    }
}
