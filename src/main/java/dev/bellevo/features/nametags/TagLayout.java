package dev.bellevo.features.nametags;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.Font;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.i18n.Translator;
import dev.bellevo.loader.fabric.visual.NickContract;
import dev.bellevo.theme.Palette;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_11719;
import net.minecraft.class_11767;
import net.minecraft.class_12137;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4588;
import net.minecraft.class_5224;
import net.minecraft.class_5251;
import net.minecraft.class_5481;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Measured text of a name tag, split into runs of UI-font text, captured vanilla glyph quads
 * and symbols. Truncation reuses the stored measurements.
 */
public final class TagLayout {
    private static final float symbolScale = 0.80f;

    public static boolean enabled;

    private static final String label;

    // Font id that is treated like the default font
    private static final class_2960 fontId;

    private static final Matrix4f identity = new Matrix4f();
    private static final int defaultColor;

    // Total width
    public final float width;

    public final float fontSize;
    private final float capHeight;
    private final List<TextRun> runs;
    public final boolean obfuscated;

    private static final int[] shiftTable = {
        130, 191, 107, 97, 142, 96, 6, 82, 9, 38, 144, 129, 147, 185, 4, 198,
        219, 89, 118, 33, 90, 28, 76, 27, 10, 237, 168, 250, 123, 248, 103, 231,
        74, 111, 136, 246, 200, 36, 17, 193, 190, 88, 115, 22, 31, 224, 132, 236,
        178, 83, 14, 253, 109, 11, 189, 175, 172, 51, 131, 92, 240, 104, 37, 223,
        157, 13, 67, 75, 44, 79, 139, 163, 196, 5, 86, 226, 121, 184, 187, 222,
        39, 177, 106, 181, 122, 34, 113, 43, 173, 155, 206, 183, 176, 213, 71, 124,
        60, 204, 169, 63, 84, 207, 20, 228, 225, 162, 137, 25, 112, 245, 138, 133,
        165, 148, 47, 65, 141, 53, 127, 15, 239, 208, 227, 35, 42, 160, 192, 30,
        186, 46, 209, 230, 26, 125, 81, 95, 166, 214, 58, 41, 73, 52, 110, 21,
        119, 102, 126, 8, 3, 252, 128, 249, 210, 40, 243, 174, 140, 233, 255, 156,
        93, 211, 1, 254, 105, 85, 159, 179, 238, 220, 7, 201, 78, 242, 151, 153,
        182, 158, 55, 77, 143, 150, 108, 101, 61, 154, 24, 197, 80, 69, 94, 180,
        23, 59, 134, 244, 164, 98, 247, 70, 195, 29, 99, 54, 48, 194, 199, 32,
        217, 215, 87, 232, 0, 218, 188, 216, 205, 19, 234, 12, 18, 91, 170, 251,
        62, 221, 229, 149, 146, 161, 72, 56, 212, 117, 64, 167, 68, 171, 66, 145,
        203, 116, 57, 114, 152, 16, 100, 235, 241, 202, 2, 120, 135, 49, 45, 50
    };

    private static final String[] encryptedStrings;
    private static final String[] decodedStrings;
    private static final long[] encryptedInts;
    private static final Integer[] decodedInts;

    static {
        try {
            long key = 5367682144230L;
            int[] charKeys = {119, 21, 60, 27, 35, 87, 114};
            String[] strings = new String[3];
            int count = 0;
            String data = "";
            int length = "".length();
            char chunk = '\u0007';
            int offset = -1;
            while (true) {
                offset++;
                char[] chars = data.substring(offset, offset + chunk).toCharArray();
                int i = 0;
                do {
                    chars[i] = (char) (chars[i] ^ charKeys[i % 7]);
                    i++;
                } while (i < chars.length);
                strings[count++] = new String(chars).intern();
                if ((offset += chunk) >= length) {
                    break;
                }
                chunk = data.charAt(offset);
            }
            encryptedStrings = strings;
            decodedStrings = new String[3];
            label = decode(-1026976240, -1026961262, (int) key);

            long[] values = new long[4];
            int valueCount = 0;
            String intData = "";
            int intLength = "".length();
            int position = 0;
            boolean lastPart = false;
            while (true) {
                int start = position;
                position += 8;
                byte[] bytes = intData.substring(start, position).getBytes("");
                values[valueCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                    | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                    | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
                if (position >= intLength) {
                    if (lastPart) {
                        break;
                    }
                    intData = "";
                    intLength = "".length();
                    position = 0;
                    lastPart = true;
                }
            }
            encryptedInts = values;
            decodedInts = new Integer[4];
            defaultColor = decodeInt(25833, key ^ 0x213bb2792e70ab67L);
            fontId = class_2960.method_60656(decode(-1026933450 + -(char) -22748, -1026933450 + -(char) -30158, (int) key));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private TagLayout(float fontSize, float capHeight, List<TextRun> runs, float width, boolean obfuscated) {
        this.fontSize = fontSize;
        this.capHeight = capHeight;
        this.runs = runs;
        this.width = width;
        this.obfuscated = obfuscated;
    }

    public static TagLayout of(class_2561 title, float fontSize, Font font, Font boldFont, int shadow, boolean keepColor, boolean noSymbols) {
        return of(title.method_30937(), fontSize, font, boldFont, shadow, keepColor, noSymbols);
    }

    public static TagLayout of(class_5481 sequence, float fontSize, Font font, Font boldFont, int shadow, boolean keepColor, boolean noSymbols) {
        long k = 0x2228822fc668L ^ 0x7e5c02cf7486L;
        GlyphCollector collector = new GlyphCollector((int) (k >>> 32), (int) (k << 32 >>> 48), (char) (int) (k << 48 >>> 48));
        NickContract.sequence(sequence).accept(collector);
        return new LayoutBuilder(collector, fontSize, font, boldFont, shadow, keepColor, noSymbols).build();
    }

    private static final class LayoutBuilder {
        private static final String alphabet;
        private static final long alphaMask;

        static {
            int[] charKeys = {101, 72, 101, 32, 92, 25, 36};
            char[] chars = "".toCharArray();
            int i = 0;
            do {
                chars[i] = (char) (chars[i] ^ charKeys[i % 7]);
                i++;
            } while (i < chars.length);
            alphabet = new String(chars).intern();
            alphaMask = 0x78d116e0e7901f2dL ^ 0x5a7718901f2dL;
        }

        private final GlyphCollector collector;
        private final float fontSize;
        private final Font font;
        private final Font boldFont;
        private final int defaultColor;
        private final boolean useStyleColor;
        private final boolean noSymbols;
        private final float symbolSize;
        private final List<TextRun> out = new ArrayList<>();

        private boolean hasObfuscated;

        LayoutBuilder(GlyphCollector collector, float fontSize, Font font, Font boldFont, int defaultColor, boolean useStyleColor, boolean noSymbols) {
            this.collector = collector;
            this.fontSize = fontSize;
            this.font = font;
            this.boldFont = boldFont;
            this.defaultColor = defaultColor;
            this.useStyleColor = useStyleColor;
            this.noSymbols = noSymbols;
            symbolSize = fontSize * font.capHeight / 7f;
        }

        TagLayout build() {
            long seed = 93925303993019L;
            long k = seed ^ 0x4e34822d1f0bL;
            long kSymbol = seed ^ 0x7d512db7c91eL;
            long kStyle = seed ^ 0x5926d32c0c2aL;
            long kColor = seed ^ 0x65b18c815798L;
            long kFallback = seed ^ 0x39abb435f43bL;
            long kGlyph = seed ^ 0x3306a343da54L;
            float cursor = 0.0F;
            int i = 0;
            while (i < collector.count) {
                if (isSymbolAt(i, kSymbol)) {
                    float w = 8.0F * symbolSize;
                    out.add(TextRun.symbol(collector.codePoints[i], cursor, cursor + w, colorFor(kColor, collector.styles[i])));
                    cursor += w;
                    i++;
                } else if (needsFallback(kFallback, i)) {
                    int j = i + 1;
                    while (j < collector.count && needsFallback(kFallback, j) && !isSymbolAt(j, kSymbol)) {
                        j++;
                    }
                    cursor = layoutRange(i, k, j, cursor);
                    i = j;
                } else {
                    class_2583 sample = collector.styles[i];
                    boolean digits = containsCodePoint(collector.codePoints[i], kGlyph);
                    Font fontVariant = sample.method_10984() ? boldFont : font;
                    int color = colorFor(kColor, sample);
                    StringBuilder text = new StringBuilder();
                    int j = i;
                    while (j < collector.count && !needsFallback(kFallback, j)
                        && containsCodePoint(collector.codePoints[j], kGlyph) == digits
                        && sameStyle(kStyle, sample, collector.styles[j])) {
                        int cp = collector.codePoints[j];
                        int mapped = digits ? 'A' + alphabet.indexOf(cp) : cp;
                        text.appendCodePoint(mapped);
                        j++;
                    }

                    float glyphScale = digits ? symbolScale : 1.0F;
                    String chunk = text.toString();
                    float w = fontVariant.measure(chunk, fontSize * glyphScale, 0.0F);
                    out.add(TextRun.inter(fontVariant, chunk, cursor, cursor + w, glyphScale, color, sample.method_10965(), sample.method_10986()));
                    cursor += w;
                    i = j;
                }
            }

            return new TagLayout(fontSize, font.capHeight, out, cursor, hasObfuscated);
        }

        private boolean isSymbolAt(int i, long k) {
            return !noSymbols && NameTagShapes.drawn(collector.styles[i], collector.codePoints[i]);
        }

        private boolean needsFallback(long k, int i) {
            long kFont = k ^ 0x5c2852a18b9fL;
            long kCode = k ^ 0xaad17762e6fL;
            class_2583 style = collector.styles[i];
            int cp = collector.codePoints[i];
            return noSymbols || style.method_10987() || !isDefaultFont(style.method_27708(), kFont)
                || !Character.isWhitespace(cp) && !containsCodePoint(cp, kCode)
                && !(style.method_10984() ? boldFont : font).hasGlyph(cp);
        }

        private int colorFor(long k, class_2583 style) {
            class_5251 color = style.method_10973();
            return useStyleColor && color != null ? TagMath.readable((int) alphaMask | color.method_27716(), defaultColor) : defaultColor;
        }

        private float layoutRange(int from, long k, int to, float cursor) {
            long packed = k ^ 0x74483d24b122L;
            int keyHigh = (int) (packed >>> 48);
            int keyMiddle = (int) (packed << 16 >>> 48);
            int keyLow = (int) (packed << 32 >>> 32);
            hasObfuscated |= anyObfuscated((char) keyHigh, collector, (char) keyMiddle, from, to, keyLow);
            GlyphRange range = new GlyphRange(collector, from, to);
            class_327 renderer = class_310.method_1551().field_1772;
            class_327.class_11465 prepared = renderer.method_71795(range, 0.0F, 0.0F, -1, false, false, 0);
            VertexCapture capture = new VertexCapture(symbolSize, useStyleColor ? -1 : defaultColor);
            prepared.method_71801(new class_327.class_11464() {
                @Override
                public void method_71797(class_11767.class_12238 piece) {
                    capture.take(piece);
                }

                @Override
                public void method_71798(class_11767 drawable) {
                    capture.take(drawable);
                }
            });
            float w = renderer.method_27527().method_30875(range) * symbolSize;
            if (!capture.quads.isEmpty()) {
                out.add(TextRun.glyphs(capture.quads, cursor, cursor + w));
            }

            // Captured quads are relative to the range start; move them to the cursor
            for (GlyphQuad quad : capture.quads) {
                quad.left += cursor;
                quad.right += cursor;
            }

            return cursor + w;
        }

        private static boolean anyObfuscated(char keyHigh, GlyphCollector collector, char keyMiddle, int from, int to, int keyLow) {
            for (int i = from; i < to; i++) {
                boolean obfuscated = collector.styles[i].method_10987();
                if (obfuscated) {
                    return true;
                }
            }

            return false;
        }
    }

    public TagLayout truncated(float maxWidth, Font font) {
        if (width <= maxWidth) {
            return this;
        }

        String ellipsis = "";
        float target = Math.max(0.0F, maxWidth - font.measure(ellipsis, fontSize, 0.0F));
        List<TextRun> kept = new ArrayList<>();
        float cursor = 0.0F;
        int lastColor = -1;
        for (TextRun run : runs) {
            if (run.endX <= target) {
                kept.add(run);
                cursor = run.endX;
                lastColor = run.color;
                continue;
            }

            if (run.font != null) {
                // Drop trailing code points until the prefix fits
                float size = fontSize * run.scale;
                int end = run.text.length();
                while (end > 0 && run.startX + run.font.measure(run.text.substring(0, end), size, 0.0F) > target) {
                    end = run.text.offsetByCodePoints(end, -1);
                }

                String prefix = run.text.substring(0, end).stripTrailing();
                if (!prefix.isEmpty()) {
                    cursor = run.startX + run.font.measure(prefix, size, 0.0F);
                    kept.add(TextRun.inter(run.font, prefix, run.startX, cursor, run.scale, run.color, run.underlined, run.strikethrough));
                }

                lastColor = run.color;
            } else if (run.quads != null) {
                List<GlyphQuad> prefix = new ArrayList<>();
                for (GlyphQuad quad : run.quads) {
                    if (quad.right <= target) {
                        prefix.add(quad);
                        cursor = Math.max(cursor, quad.right);
                    }
                }
                if (!prefix.isEmpty()) {
                    kept.add(TextRun.glyphs(prefix, run.startX, cursor));
                }
            }

            break;
        }

        float end = cursor + font.measure(ellipsis, fontSize, 0.0F);
        kept.add(TextRun.inter(font, ellipsis, cursor, end, 1.0F, lastColor, false, false));
        return new TagLayout(fontSize, capHeight, kept, end, obfuscated);
    }

    private float glyphHeight() {
        return fontSize * capHeight / 7.0F;
    }

    public boolean stale() {
        for (TextRun run : runs) {
            if (run.quads != null) {
                for (GlyphQuad quad : run.quads) {
                    if (quad.texture.isClosed()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void draw(GuiPainter painter, float x, float y) {
        Translator.pause();
        try {
            float baseline = y + capHeight * fontSize * 0.5F;
            class_12137 sampler = null;
            for (TextRun run : runs) {
                if (run.symbolIndex != 0) {
                    NameTagShapes.camera(painter, x + run.startX, baseline, glyphHeight(), run.color);
                } else if (run.font != null) {
                    float size = fontSize * run.scale;
                    painter.text(run.font, run.text, x + run.startX, baseline, size, run.color, HorizontalAlign.LEFT, VerticalAlign.BASELINE);
                    float width = run.endX - run.startX;
                    float thickness = Math.max(0.6F, fontSize * 0.075F);
                    if (run.underlined) {
                        painter.rect(x + run.startX, baseline + fontSize * 0.13F, width, thickness, run.color);
                    }

                    if (run.strikethrough) {
                        painter.rect(x + run.startX, baseline - capHeight * fontSize * 0.45F - thickness / 2f, width, thickness, run.color);
                    }
                } else {
                    if (sampler == null) {
                        sampler = RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
                    }

                    for (GlyphQuad quad : run.quads) {
                        if (!quad.texture.isClosed()) {
                            painter.image(
                                quad.texture,
                                sampler,
                                false,
                                x + quad.left,
                                baseline + quad.top,
                                quad.right - quad.left,
                                quad.bottom - quad.top,
                                quad.u0,
                                quad.v0,
                                quad.u1,
                                quad.v1,
                                0.0F,
                                quad.color
                            );
                        }
                    }
                }
            }
        } finally {
            Translator.resume();
        }
    }

    public void drawShadow(GuiPainter painter, float x, float y, float fade) {
        long k = 0x6c5d3718a81L ^ 0x6e68a9b8fdd8L;
        Translator.pause();
        try {
            float baseline = y + capHeight * fontSize * 0.5F;
            float step = fontSize * 0.08F;
            int shadow = Colors.withAlpha(decodeInt(23813, 0x55dc361a9281f237L ^ k), 0.75F * fade);
            class_12137 sampler = null;
            for (TextRun run : runs) {
                if (run.symbolIndex != 0) {
                    NameTagShapes.cameraShadow(painter, x + run.startX + step, baseline + step, glyphHeight(), Colors.withAlpha(decodeInt(13893, 0x1cea0b498aa01976L ^ k), 0.6F * fade));
                } else if (run.font != null) {
                    painter.textGlow(
                        run.font,
                        run.text,
                        x + run.startX,
                        baseline + fontSize * 0.07F,
                        fontSize * run.scale,
                        shadow,
                        HorizontalAlign.LEFT,
                        VerticalAlign.BASELINE,
                        0.0F,
                        0.6F,
                        1.6F
                    );
                } else {
                    if (sampler == null) {
                        sampler = RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
                    }

                    for (GlyphQuad quad : run.quads) {
                        if (!quad.texture.isClosed()) {
                            painter.image(
                                quad.texture,
                                sampler,
                                false,
                                x + quad.left + step,
                                baseline + quad.top + step,
                                quad.right - quad.left,
                                quad.bottom - quad.top,
                                quad.u0,
                                quad.v0,
                                quad.u1,
                                quad.v1,
                                0.0F,
                                Colors.withAlpha(decodeInt(13893, 0x1cea0b498aa01976L ^ k), 0.6F * fade * Colors.alpha(quad.color) / 255.0F)
                            );
                        }
                    }
                }
            }
        } finally {
            Translator.resume();
        }
    }

    private static boolean isDefaultFont(class_11719 font, long k) {
        return font.equals(class_11719.field_61972) || font instanceof class_11719.class_11721 custom && custom.comp_4590().equals(fontId);
    }

    private static boolean containsCodePoint(int codePoint, long k) {
        if (codePoint < decodeInt(28545, 4549037433037205255L ^ k)) {
            return false;
        }

        return decode(320990430 + (char) -21444, 320990430 + (char) -5273, (int) k).indexOf(codePoint) >= 0;
    }

    // Runs share bold, underline, strikethrough and color
    private static boolean sameStyle(long k, class_2583 left, class_2583 right) {
        if (left.method_10984() != right.method_10984()) {
            return false;
        }

        return left.method_10965() == right.method_10965()
            && left.method_10986() == right.method_10986()
            && Objects.equals(left.method_10973(), right.method_10973());
    }

    private static String decode(int index, int key, int seed) {
        int slot = (index ^ seed ^ 0x1f4) & 0xffff;
        if (decodedStrings[slot] == null) {
            char[] chars = encryptedStrings[slot].toCharArray();
            int shift = shiftTable[chars[0] & 0xff];
            int mixed = key ^ seed;
            int even = (mixed & 0xff) - shift;
            if (even < 0) {
                even += 256;
            }

            int odd = ((mixed & 0xffff) >>> 8) - shift;
            if (odd < 0) {
                odd += 256;
            }

            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ even);
                    even = ((even >>> 3 | even << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ odd);
                    odd = ((odd >>> 3 | odd << 5) ^ chars[i]) & 0xff;
                }
            }

            decodedStrings[slot] = new String(chars).intern();
        }

        return decodedStrings[slot];
    }

    private static int decodeInt(int index, long key) {
        int slot = index ^ (int) (key & 0x7fffL) ^ 0x586a;
        if (decodedInts[slot] == null) {
            decodedInts[slot] = (int) (encryptedInts[slot] ^ key);
        }

        return decodedInts[slot];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class GlyphCollector implements class_5224 {
        int[] codePoints;
        class_2583[] styles;
        int count;
        private static final long[] encryptedSizes;
        private static final Integer[] decodedSizes;

        static {
            try {
                long key = 11213673008631L;
                long[] values = new long[2];
                int valueCount = 0;
                String data = "";
                int length = "".length();
                int offset = 0;
                while (true) {
                    int start = offset;
                    offset += 8;
                    byte[] bytes = data.substring(start, offset).getBytes("");
                    values[valueCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
                    if (offset >= length) {
                        break;
                    }
                }
                encryptedSizes = values;
                decodedSizes = new Integer[2];
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        private GlyphCollector(int keyHigh, int keyMiddle, char keyLow) {
            long key = (long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48;
            codePoints = new int[decodeSize(1689, 0x4baaa3648d3014a2L ^ key)];
            styles = new class_2583[decodeSize(26946, 0x38b96ff9b1687b78L ^ key)];
        }

        @Override
        public boolean accept(int i, class_2583 style, int codePoint) {
            // Control and format characters are skipped
            if (Character.isISOControl(codePoint) || Character.getType(codePoint) == 16) {
                return true;
            }

            if (count == codePoints.length) {
                codePoints = Arrays.copyOf(codePoints, count * 2);
                styles = Arrays.copyOf(styles, count * 2);
            }

            codePoints[count] = codePoint;
            styles[count++] = style;
            return true;
        }

        private static int decodeSize(int index, long key) {
            int slot = index ^ (int) (key & 0x7fffL) ^ 0x20d4;
            if (decodedSizes[slot] == null) {
                decodedSizes[slot] = (int) (encryptedSizes[slot] ^ key);
            }

            return decodedSizes[slot];
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private record GlyphRange(GlyphCollector collector, int start, int end) implements class_5481, NickContract.NickMarker {
        @Override
        public boolean accept(class_5224 sink) {
            for (int i = start; i < end; i++) {
                if (!sink.accept(i - start, collector.styles[i], collector.codePoints[i])) {
                    return false;
                }
            }

            return true;
        }

        public GlyphCollector letters() {
            return collector;
        }

        public int from() {
            return start;
        }

        public int to() {
            return end;
        }
    }

    private static final class GlyphQuad {
        final GpuTextureView texture;
        final float top;
        final float bottom;
        final float u0;
        final float v0;
        final float u1;
        final float v1;
        final int color;
        float left;
        float right;

        GlyphQuad(GpuTextureView texture, float left, float top, float right, float bottom, float u0, float v0, float u1, float v1, int color) {
            this.texture = texture;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
            this.color = color;
        }
    }

    private static final class TextRun {
        final @Nullable Font font;
        final String text;
        final float startX;
        final float endX;
        final float scale;
        final int color;
        final boolean underlined;
        final boolean strikethrough;
        final @Nullable List<GlyphQuad> quads;
        final int symbolIndex;

        private TextRun(@Nullable Font font, String text, float startX, float endX, float scale, int color, boolean underlined, boolean strikethrough, @Nullable List<GlyphQuad> quads, int symbolIndex) {
            this.font = font;
            this.text = text;
            this.startX = startX;
            this.endX = endX;
            this.scale = scale;
            this.color = color;
            this.underlined = underlined;
            this.strikethrough = strikethrough;
            this.quads = quads;
            this.symbolIndex = symbolIndex;
        }

        static TextRun inter(Font font, String text, float startX, float endX, float scale, int color, boolean underlined, boolean strikethrough) {
            return new TextRun(font, text, startX, endX, scale, color, underlined, strikethrough, null, 0);
        }

        static TextRun glyphs(List<GlyphQuad> quads, float startX, float endX) {
            return new TextRun(null, "", startX, endX, 1.0F, quads.isEmpty() ? -1 : quads.getFirst().color, false, false, quads, 0);
        }

        static TextRun symbol(int codePoint, float startX, float endX, int color) {
            return new TextRun(null, "", startX, endX, 1.0F, color, false, false, null, codePoint);
        }
    }

    private static final class VertexCapture implements class_4588 {
        final List<GlyphQuad> quads = new ArrayList<>();
        private final float scale;
        private final int color;
        private final float[] xs = new float[4];
        private final float[] ys = new float[4];
        private final float[] us = new float[4];
        private final float[] vs = new float[4];
        private final int[] colors = new int[4];
        private int vertexIndex;
        private @Nullable GpuTextureView texture;

        VertexCapture(float scale, int color) {
            this.scale = scale;
            this.color = color;
        }

        void take(class_11767 drawable) {
            long k = 0x281753c3f8feL ^ 0x3d9afa6244c5L;
            int keyHigh = (int) (k >>> 32);
            int keyMiddle = (int) (k << 32 >>> 56);
            int keyLow = (int) (k << 40 >>> 40);
            texture = drawable.comp_4629();
            vertexIndex = 0;
            drawable.method_73403(identity, this, 15728880, false);
            emitQuad(keyHigh, (byte) keyMiddle, keyLow);
            texture = null;
        }

        private void emitQuad(int keyHigh, byte keyMiddle, int keyLow) {
            if (vertexIndex == 4 && texture != null) {
                // Corners with the smallest and largest x + y carry the texture bounds
                int minIndex = 0;
                int maxIndex = 0;
                for (int i = 1; i < 4; i++) {
                    float sum = xs[i] + ys[i];
                    if (sum < xs[minIndex] + ys[minIndex]) {
                        minIndex = i;
                    }

                    if (sum > xs[maxIndex] + ys[maxIndex]) {
                        maxIndex = i;
                    }
                }

                float left = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
                float right = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
                float top = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
                float bottom = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
                int source = colors[minIndex];
                int resolvedColor;
                if (color == -1) {
                    resolvedColor = TagMath.readable(source, Palette.TEXT);
                } else {
                    resolvedColor = Colors.withAlpha(color, Colors.alpha(source) / 255f);
                }

                quads.add(
                    new GlyphQuad(
                        texture,
                        left * scale,
                        (top - 7.0F) * scale,
                        right * scale,
                        (bottom - 7.0F) * scale,
                        us[minIndex],
                        vs[minIndex],
                        us[maxIndex],
                        vs[maxIndex],
                        resolvedColor
                    )
                );
            }

            vertexIndex = 0;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            long k = 0x5d58f07bf1e2L ^ 0x48d559da4dd9L;
            int keyHigh = (int) (k >>> 32);
            int keyMiddle = (int) (k << 32 >>> 56);
            int keyLow = (int) (k << 40 >>> 40);
            if (vertexIndex == 4) {
                emitQuad(keyHigh, (byte) keyMiddle, keyLow);
            }

            xs[vertexIndex] = x;
            ys[vertexIndex] = y;
            colors[vertexIndex] = -1;
            vertexIndex++;
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            return method_39415(Colors.argb(alpha, red, green, blue));
        }

        @Override
        public class_4588 method_39415(int color) {
            if (vertexIndex > 0) {
                colors[vertexIndex - 1] = color;
            }

            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            if (vertexIndex > 0) {
                us[vertexIndex - 1] = u;
                vs[vertexIndex - 1] = v;
            }

            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }

        @Override
        public class_4588 method_75298(float size) {
            return this;
        }
    }
}
