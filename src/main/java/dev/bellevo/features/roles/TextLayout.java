/*
 * Lays out a styled text sequence as horizontally positioned segments and draws it, or its shadow,
 * through a GuiPainter. Each code point is collected, with its style, by GlyphCollector.
 * LayoutBuilder then splits them into symbol segments drawn by RoleBadge, text runs drawn with the
 * given Font objects, and runs the game's own text renderer draws, captured as textured quads by
 * QuadCollector. The resulting immutable layout can be shortened with truncated before drawing.
 * Static tables are filled in the static initializer and read lazily by decodeString and
 * decodeInt, so every method depends on that initializer having finished.
 */
package dev.bellevo.features.roles;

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

public final class TextLayout {
    private static final String LABEL;
    private static final float SMALL_CAPS_SCALE = 0.8F;
    private static final class_2960 FONT_ID;
    private static final Matrix4f MATRIX;
    private static final int BASE_VALUE;
    /**
     * Font size the layout was measured at; draw, drawShadow and truncated scale every segment
     * from it.
     */
    public final float size;
    /**
     * Cap height ratio taken from the regular font, so unitWidth here matches the unit
     * LayoutBuilder used when placing symbols and glyph quads.
     */
    private final float capHeight;
    /**
     * Ordered left to right; each segment's x0 is the previous one's x1, except that a glyph run
     * with no quads adds no segment but still advances x.
     */
    private final List<Segment> segments;
    /**
     * Total advance in the same units as segment x coordinates, equal to the last x reached while
     * building or truncating.
     */
    public final float width;
    /**
     * True when any run sent to the game renderer contained a style whose method_10987 returned
     * true.
     */
    public final boolean hasSpecialStyle;
    public static boolean enabled;
    /**
     * Raw string chunks filled once by the static initializer; decodeString turns an entry into
     * text on first use.
     */
    private static final String[] ENCRYPTED_STRINGS;
    /**
     * Lazily filled cache parallel to ENCRYPTED_STRINGS, so each entry is converted at most once.
     */
    private static final String[] STRINGS;
    /**
     * Raw longs read by the static initializer; decodeInt XORs an entry with its key to get an
     * int.
     */
    private static final long[] ENCRYPTED_VALUES;
    /**
     * Lazy cache parallel to ENCRYPTED_VALUES; a null slot means that value has not been computed
     * yet.
     */
    private static final Integer[] VALUES;

    // Decodes the string table and the numeric constants of this class.
    static {
        // Any failure here, checked or not, is passed through rethrow unchanged, so class
        // initialisation fails with the original throwable.
        try {
            long key = 48817978223287L;
            // Three slots, matching STRINGS, because decodeString uses one index into both arrays.
            String[] strings = new String[3];
            int count = 0;
            String blob = "";
            int blobLength = "".length();
            // The first chunk has a fixed length of 26 characters; each later chunk's length is
            // the character stored just before it.
            char chunk = '\u001a';
            int offset = -1;
            while (true) {
                offset++;
                // After the increment, offset points past the length character, so the chunk
                // starts at the first payload character.
                char[] chars = blob.substring(offset, offset + chunk).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // Each character is XORed with one of seven masks, chosen by its position
                    // modulo 7 within the chunk.
                    int mask = switch (i % 7) {
                        case 0 -> 126;
                        case 1 -> 39;
                        case 2 -> 56;
                        case 3 -> 52;
                        case 4 -> 116;
                        case 5 -> 93;
                        default -> 71;
                    };
                    chars[i] = (char) (chars[i] ^ mask);
                }
                strings[count++] = new String(chars).intern();
                // Moves past the chunk; if data remains, the next character is read as the
                // following chunk's length and skipped by the increment at the top.
                offset += chunk;
                if (offset >= blobLength) {
                    break;
                }
                chunk = blob.charAt(offset);
            }
            ENCRYPTED_STRINGS = strings;
            STRINGS = new String[3];
            LABEL = decodeString(-1379941908, 1379953704, (int) key);

            long[] values = new long[4];
            int valueCount = 0;
            String data = "";
            int dataLength = "".length();
            int position = 0;
            boolean secondBlock = false;
            // Reads two blocks of 8-character records into one array; secondBlock makes the loop
            // reset once to the second source and stop after it.
            while (true) {
                int start = position;
                position += 8;
                byte[] bytes = data.substring(start, position).getBytes("");
                // The eight bytes are packed big-endian into a long, first byte highest, and XORed
                // with the class key.
                values[valueCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
                if (position >= dataLength) {
                    if (secondBlock) {
                        break;
                    }
                    data = "";
                    dataLength = "".length();
                    position = 0;
                    secondBlock = true;
                }
            }
            ENCRYPTED_VALUES = values;
            VALUES = new Integer[4];
            // BASE_VALUE is set through decodeInt, so it is filled in only after ENCRYPTED_VALUES
            // and VALUES exist.
            BASE_VALUE = decodeInt(8542, key ^ 0x3780ac8d31c72ed9L);
            // FONT_ID is built from a string out of the table and is compared against style fonts
            // in isFontMatch.
            FONT_ID = class_2960.method_60656(decodeString(-1379941905, 1379944099, (int) key));
            // A fresh JOML Matrix4f is the identity; this single instance is passed to every
            // QuadCollector.take call.
            MATRIX = new Matrix4f();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Only of, through LayoutBuilder, and truncated create instances; segments are never changed
     * afterwards.
     */
    private TextLayout(float size, float capHeight, List<Segment> segments, float width, boolean hasSpecialStyle) {
        this.size = size;
        this.capHeight = capHeight;
        this.segments = segments;
        this.width = width;
        this.hasSpecialStyle = hasSpecialStyle;
    }

    /**
     * Converts the text with method_30937 and uses the other overload, so both paths produce the
     * same layout.
     */
    public static TextLayout of(class_2561 text, float size, Font regular, Font bold, int baseColor, boolean coloredSymbols, boolean noSymbols) {
        return of(text.method_30937(), size, regular, bold, baseColor, coloredSymbols, noSymbols);
    }

    /**
     * Collection must finish before building: LayoutBuilder reads the filled arrays and count of
     * the collector.
     */
    public static TextLayout of(class_5481 visitable, float size, Font regular, Font bold, int baseColor, boolean coloredSymbols, boolean noSymbols) {
        GlyphCollector collector = new GlyphCollector(0x7c2855bbcf93L ^ 0x3a60eff2346cL);
        NickContract.sequence(visitable).accept(collector);
        return new LayoutBuilder(collector, size, regular, bold, baseColor, coloredSymbols, noSymbols).build();
    }

    /**
     * Returns the same instance when the text already fits; otherwise builds a new layout that
     * ends in the ellipsis segment.
     */
    public TextLayout truncated(float maxWidth, Font regular) {
        if (this.width <= maxWidth) {
            return this;
        }
        String ellipsis = "";
        // Reserves room for the ellipsis; clamping at zero keeps limit from going negative when
        // maxWidth is smaller than the ellipsis.
        float limit = Math.max(0.0f, maxWidth - regular.measure(ellipsis, this.size, 0.0f));
        ArrayList<Segment> kept = new ArrayList<Segment>();
        float width = 0.0f;
        int color = -1;
        // Example with limit 44: a segment spanning 0 to 30 is kept whole and sets width 30, and
        // the next one spanning 30 to 60 is the only one shortened; the loop then stops.
        for (Segment segment : this.segments) {
            int i;
            if (segment.x1 <= limit) {
                kept.add(segment);
                width = segment.x1;
                color = segment.color;
                continue;
            }
            // Text segment: it is shortened to the longest prefix that ends within limit, measured
            // at the segment's own scale so small caps stay correct.
            if (segment.font != null) {
                float measured;
                float segmentSize = this.size * segment.scale;
                for (i = segment.text.length(); i > 0 && segment.x0 + segment.font.measure(segment.text.substring(0, i), segmentSize, 0.0f) > limit; i = segment.text.offsetByCodePoints(i, -1)) {
                }
                // Trailing whitespace is dropped before measuring, so the ellipsis follows the
                // last visible character.
                String prefix = segment.text.substring(0, i).stripTrailing();
                if (!prefix.isEmpty()) {
                    measured = segment.font.measure(prefix, segmentSize, 0.0f);
                    width = segment.x0 + measured;
                    kept.add(Segment.inter(segment.font, prefix, segment.x0, width, segment.scale, segment.color, segment.underlined, segment.strikethrough));
                }
                // The ellipsis takes the cut segment's color even when nothing of that segment
                // remains.
                color = segment.color;
            } else if (segment.glyphs != null) {
                ArrayList<GlyphQuad> glyphs = new ArrayList<GlyphQuad>();
                for (GlyphQuad glyph : segment.glyphs) {
                    if (!(glyph.x1 <= limit)) continue;
                    glyphs.add(glyph);
                    width = Math.max(width, glyph.x1);
                }
                if (!glyphs.isEmpty()) {
                    kept.add(Segment.glyphs(glyphs, segment.x0, width));
                }
            }
            // Only the first overflowing segment is partly kept; every later one is discarded.
            break;
        }
        // If no segment fit, width is still 0, so the ellipsis starts at the origin and color is
        // -1.
        float ellipsisStart = width + regular.measure(ellipsis, this.size, 0.0f);
        // Drawn at scale 1 in the regular font, with no underline or strikethrough, regardless of
        // the cut segment's style.
        kept.add(Segment.inter(regular, ellipsis, width, ellipsisStart, 1.0f, color, false, false));
        return new TextLayout(this.size, this.capHeight, kept, ellipsisStart, this.hasSpecialStyle);
    }

    /**
     * Same formula as LayoutBuilder.unit. Example: size 10 and capHeight 0.7 give 10 * 0.7 / 7 =
     * 1.
     */
    private float unitWidth() {
        return this.size * this.capHeight / 7.0f;
    }

    /**
     * True once any glyph quad refers to a closed texture view. The draw methods silently skip
     * such quads.
     */
    public boolean stale() {
        for (Segment segment : this.segments) {
            if (segment.glyphs == null) continue;
            for (GlyphQuad glyph : segment.glyphs) {
                if (!glyph.texture.isClosed()) continue;
                return true;
            }
        }
        return false;
    }

    public void draw(GuiPainter painter, float x, float y) {
        // resume runs in finally, so the pause is always undone even if drawing throws.
        Translator.pause();
        try {
            this.drawSegments(painter, x, y);
        } finally {
            Translator.resume();
        }
    }

    private void drawSegments(GuiPainter painter, float x, float y) {
        class_12137 styledGlyphSampler = null;
        // Segments are placed relative to this baseline. Example: size 10 and capHeight 0.7 put it
        // 3.5 below y.
        float baseline = y + this.capHeight * this.size * 0.5f;
        for (Segment segment : this.segments) {
            float cap;
            // Checked first: a non-zero codePoint marks a symbol segment, which has neither a font
            // nor glyphs.
            if (segment.codePoint != 0) {
                RoleBadge.camera(painter, x + segment.x0, baseline, this.unitWidth(), segment.color);
                continue;
            }
            if (segment.font != null) {
                cap = this.size * segment.scale;
                painter.text(segment.font, segment.text, x + segment.x0, baseline, cap, segment.color, HorizontalAlign.LEFT, VerticalAlign.BASELINE);
                float width = segment.x1 - segment.x0;
                // Line thickness grows with size but never drops below 0.6; at size 10 it is 0.75.
                float stroke = Math.max(0.6f, this.size * 0.075f);
                if (segment.underlined) {
                    // The underline sits 0.13 * size below the baseline, 1.3 at size 10.
                    painter.rect(x + segment.x0, baseline + this.size * 0.13f, width, stroke, segment.color);
                }
                if (segment.strikethrough) {
                    // Centres the line at 45% of the cap height above the baseline: at size 10 and
                    // capHeight 0.7 the top is 3.15 + 0.375 = 3.525 above it.
                    float y2 = baseline - this.capHeight * this.size * 0.45f - stroke / 2.0f;
                    painter.rect(x + segment.x0, y2, width, stroke, segment.color);
                }
                continue;
            }
            // The nearest-filter sampler is fetched once per call, and only if a glyph segment is
            // present.
            if (styledGlyphSampler == null) {
                styledGlyphSampler = RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
            }
            // Quad positions are relative to x and the baseline, because QuadCollector stored y
            // offsets from the line.
            for (GlyphQuad glyph : segment.glyphs) {
                if (glyph.texture.isClosed()) continue;
                painter.image(glyph.texture, styledGlyphSampler, false, x + glyph.x0, baseline + glyph.y0, glyph.x1 - glyph.x0, glyph.y1 - glyph.y0, glyph.u0, glyph.v0, glyph.u1, glyph.v1, 0.0f, glyph.color);
            }
        }
    }

    /**
     * A fixed seed is split into two ints and passed on; drawShadowSegments joins them back into
     * the same long.
     */
    public void drawShadow(GuiPainter painter, float x, float y, float alpha) {
        long seed = 0x6b1c499cd5f8L ^ 0x633c0789ed1dL;
        Translator.pause();
        try {
            this.drawShadowSegments((int)(seed >>> 32), painter, x, (int)seed, y, alpha);
        } finally {
            Translator.resume();
        }
    }

    private void drawShadowSegments(int highSeed, GuiPainter painter, float x, int lowSeed, float y, float alpha) {
        // The high half is shifted up, and the low half is zero-extended by the shift pair so its
        // sign bits cannot overwrite the high half.
        long seed = (long) highSeed << 32 | (long) lowSeed << 32 >>> 32;
        float baseline = y + this.capHeight * this.size * 0.5f;
        // Text shadow color from the value table, at 75% of the requested alpha.
        int shadow = Colors.withAlpha(decodeInt(10790, 0x4c663f5db4c637f2L ^ seed), 0.75f * alpha);
        class_12137 styledGlyphSampler = null;
        for (Segment segment : this.segments) {
            float shadowOffset;
            // Symbol and glyph shadows are offset 0.08 * size right and down, 0.8 at size 10, and
            // use 60% of alpha.
            if (segment.codePoint != 0) {
                shadowOffset = this.size * 0.08f;
                RoleBadge.cameraShadow(painter, x + segment.x0 + shadowOffset, baseline + shadowOffset, this.unitWidth(), Colors.withAlpha(decodeInt(15441, 0x93a4151b4022187L ^ seed), 0.6f * alpha));
                continue;
            }
            if (segment.font != null) {
                // Text segments get a soft glow shifted 0.07 * size down instead of a hard offset
                // copy.
                painter.textGlow(segment.font, segment.text, x + segment.x0, baseline + this.size * 0.07f, this.size * segment.scale, shadow, HorizontalAlign.LEFT, VerticalAlign.BASELINE, 0.0f, 0.6f, 1.6f);
                continue;
            }
            if (styledGlyphSampler == null) {
                styledGlyphSampler = RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
            }
            shadowOffset = this.size * 0.08f;
            for (GlyphQuad glyph : segment.glyphs) {
                if (glyph.texture.isClosed()) continue;
                // The shadow also fades with the glyph's own alpha. Example: alpha 1 and glyph
                // alpha 128 give 0.6 * 128 / 255 ≈ 0.30.
                int shadowColor = Colors.withAlpha(decodeInt(15441, 0x93a4151b4022187L ^ seed), 0.6f * alpha * (float)Colors.alpha(glyph.color) / 255.0f);
                painter.image(glyph.texture, styledGlyphSampler, false, x + glyph.x0 + shadowOffset, baseline + glyph.y0 + shadowOffset, glyph.x1 - glyph.x0, glyph.y1 - glyph.y0, glyph.u0, glyph.v0, glyph.u1, glyph.v1, 0.0f, shadowColor);
            }
        }
    }

    /**
     * Matches either the style value equal to class_11719.field_61972, or a class_11721 whose
     * comp_4590 equals FONT_ID. Any other font sends the character to the game renderer.
     */
    private static boolean isFontMatch(class_11719 style) {
        if (style.equals(class_11719.field_61972)) {
            return true;
        }
        if (!(style instanceof class_11719.class_11721)) return false;
        class_11719.class_11721 font = (class_11719.class_11721)style;
        return font.comp_4590().equals(FONT_ID);
    }

    /**
     * Values below a threshold from the table fail fast; otherwise the code point is looked up in
     * a string chosen by alphabetSeed.
     */
    private static boolean containsCodePoint(long alphabetSeed, int codePoint) {
        if (codePoint < decodeInt(11740, 6987155935484936993L ^ alphabetSeed)) {
            return false;
        }
        return decodeString(-433430379, -433429366, (int) alphabetSeed).indexOf(codePoint) >= 0;
    }

    /**
     * Decides whether two adjacent code points can share one text run: the Font choice, the
     * underline and strikethrough flags, and the color must all agree.
     */
    private static boolean stylesMatch(class_2583 a, class_2583 b) {
        if (a.method_10984() != b.method_10984()) {
            return false;
        }
        if (a.method_10965() != b.method_10965()) {
            return false;
        }
        if (a.method_10986() != b.method_10986()) {
            return false;
        }
        return Objects.equals(a.method_10973(), b.method_10973());
    }

    /**
     * The index is the low 16 bits of selector ^ key ^ constant, and the result is cached in
     * STRINGS after the first call.
     */
    private static String decodeString(int selector, int mix, int key) {
        int index = (selector ^ key ^ 0xffffeb5a) & 0xffff;
        if (STRINGS[index] == null) {
            char[] chars = ENCRYPTED_STRINGS[index].toCharArray();
            // The low byte of the first raw character picks a shift from a 256-entry table.
            int shift = switch (chars[0] & 0xff) {
                case 0 -> 144; case 1 -> 37; case 2 -> 138; case 3 -> 93; case 4 -> 147; case 5 -> 13; case 6 -> 27; case 7 -> 33;
                case 8 -> 175; case 9 -> 46; case 10 -> 89; case 11 -> 248; case 12 -> 62; case 13 -> 28; case 14 -> 83; case 15 -> 69;
                case 16 -> 43; case 17 -> 199; case 18 -> 118; case 19 -> 254; case 20 -> 232; case 21 -> 59; case 22 -> 85; case 23 -> 73;
                case 24 -> 81; case 25 -> 64; case 26 -> 214; case 27 -> 96; case 28 -> 165; case 29 -> 0; case 30 -> 26; case 31 -> 203;
                case 32 -> 243; case 33 -> 218; case 34 -> 228; case 35 -> 122; case 36 -> 236; case 37 -> 4; case 38 -> 71; case 39 -> 183;
                case 40 -> 167; case 41 -> 239; case 42 -> 154; case 43 -> 123; case 44 -> 72; case 45 -> 141; case 46 -> 50; case 47 -> 209;
                case 48 -> 98; case 49 -> 184; case 50 -> 77; case 51 -> 94; case 52 -> 100; case 53 -> 178; case 54 -> 252; case 55 -> 7;
                case 56 -> 99; case 57 -> 188; case 58 -> 60; case 59 -> 10; case 60 -> 177; case 61 -> 20; case 62 -> 95; case 63 -> 242;
                case 64 -> 23; case 65 -> 174; case 66 -> 255; case 67 -> 150; case 68 -> 9; case 69 -> 22; case 70 -> 112; case 71 -> 38;
                case 72 -> 241; case 73 -> 74; case 74 -> 163; case 75 -> 153; case 76 -> 176; case 77 -> 235; case 78 -> 145; case 79 -> 42;
                case 80 -> 227; case 81 -> 143; case 82 -> 137; case 83 -> 45; case 84 -> 220; case 85 -> 31; case 86 -> 205; case 87 -> 55;
                case 88 -> 63; case 89 -> 210; case 90 -> 192; case 91 -> 132; case 92 -> 126; case 93 -> 187; case 94 -> 185; case 95 -> 29;
                case 96 -> 155; case 97 -> 191; case 98 -> 233; case 99 -> 226; case 100 -> 130; case 101 -> 127; case 102 -> 202; case 103 -> 30;
                case 104 -> 18; case 105 -> 222; case 106 -> 129; case 107 -> 231; case 108 -> 108; case 109 -> 216; case 110 -> 208; case 111 -> 49;
                case 112 -> 47; case 113 -> 249; case 114 -> 105; case 115 -> 244; case 116 -> 109; case 117 -> 162; case 118 -> 90; case 119 -> 24;
                case 120 -> 114; case 121 -> 79; case 122 -> 181; case 123 -> 221; case 124 -> 52; case 125 -> 198; case 126 -> 253; case 127 -> 65;
                case 128 -> 53; case 129 -> 36; case 130 -> 117; case 131 -> 224; case 132 -> 166; case 133 -> 78; case 134 -> 1; case 135 -> 54;
                case 136 -> 158; case 137 -> 230; case 138 -> 11; case 139 -> 15; case 140 -> 97; case 141 -> 6; case 142 -> 133; case 143 -> 207;
                case 144 -> 67; case 145 -> 169; case 146 -> 17; case 147 -> 58; case 148 -> 51; case 149 -> 57; case 150 -> 190; case 151 -> 12;
                case 152 -> 200; case 153 -> 152; case 154 -> 179; case 155 -> 101; case 156 -> 217; case 157 -> 194; case 158 -> 75; case 159 -> 2;
                case 160 -> 32; case 161 -> 168; case 162 -> 215; case 163 -> 251; case 164 -> 136; case 165 -> 170; case 166 -> 5; case 167 -> 66;
                case 168 -> 149; case 169 -> 229; case 170 -> 16; case 171 -> 157; case 172 -> 193; case 173 -> 250; case 174 -> 35; case 175 -> 91;
                case 176 -> 19; case 177 -> 103; case 178 -> 164; case 179 -> 146; case 180 -> 212; case 181 -> 48; case 182 -> 197; case 183 -> 240;
                case 184 -> 106; case 185 -> 204; case 186 -> 41; case 187 -> 120; case 188 -> 86; case 189 -> 173; case 190 -> 148; case 191 -> 134;
                case 192 -> 21; case 193 -> 76; case 194 -> 140; case 195 -> 84; case 196 -> 195; case 197 -> 125; case 198 -> 131; case 199 -> 206;
                case 200 -> 211; case 201 -> 61; case 202 -> 213; case 203 -> 238; case 204 -> 82; case 205 -> 247; case 206 -> 121; case 207 -> 196;
                case 208 -> 110; case 209 -> 189; case 210 -> 142; case 211 -> 40; case 212 -> 102; case 213 -> 135; case 214 -> 156; case 215 -> 34;
                case 216 -> 201; case 217 -> 56; case 218 -> 234; case 219 -> 128; case 220 -> 161; case 221 -> 223; case 222 -> 171; case 223 -> 8;
                case 224 -> 39; case 225 -> 113; case 226 -> 182; case 227 -> 104; case 228 -> 3; case 229 -> 14; case 230 -> 115; case 231 -> 70;
                case 232 -> 151; case 233 -> 87; case 234 -> 25; case 235 -> 80; case 236 -> 111; case 237 -> 107; case 238 -> 160; case 239 -> 237;
                case 240 -> 44; case 241 -> 186; case 242 -> 159; case 243 -> 225; case 244 -> 68; case 245 -> 116; case 246 -> 119; case 247 -> 92;
                case 248 -> 172; case 249 -> 245; case 250 -> 88; case 251 -> 124; case 252 -> 246; case 253 -> 219; case 254 -> 139;
                default -> 180;
            };
            // Two starting bytes come from seed: low from bits 0 to 7 and high from bits 8 to 15,
            // each reduced by shift modulo 256.
            int seed = mix ^ key;
            int low = (seed & 0xff) - shift;
            if (low < 0) {
                low += 256;
            }
            int high = ((seed & 0xffff) >>> 8) - shift;
            if (high < 0) {
                high += 256;
            }
            // Even positions use the low byte and odd positions the high byte. After each
            // character, its byte is rotated right by 3 within 8 bits and XORed with the decoded
            // character, so every output depends on the ones before it.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ low);
                    low = ((low >>> 3 | low << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ high);
                    high = ((high >>> 3 | high << 5) ^ chars[i]) & 0xff;
                }
            }
            // Interned and cached, so repeated calls with the same arguments return the same
            // String instance.
            STRINGS[index] = new String(chars).intern();
        }
        return STRINGS[index];
    }

    private static int decodeInt(int selector, long key) {
        // The key's low 15 bits and a constant pick the slot, and the key XORed with the raw long
        // gives the value, cached after the first call.
        int index = selector ^ (int) (key & 0x7fffL) ^ 0x2532;
        if (VALUES[index] == null) {
            VALUES[index] = (int) (ENCRYPTED_VALUES[index] ^ key);
        }
        return VALUES[index];
    }

    /**
     * The unchecked cast to a type variable lets a checked throwable escape without being
     * declared. It never returns normally, so callers write throw rethrow(t) to satisfy flow
     * analysis.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Single-use builder: build appends into its own segments list and hands that list to the new
     * layout, so build must be called only once per instance.
     */
    private static final class LayoutBuilder {
        private static final String ALPHABET;
        private static final long colorMask;
        private final GlyphCollector source;
        private final float size;
        private final Font font;
        private final Font fallbackFont;
        private final int baseColor;
        private final boolean colored;
        private final boolean noSymbols;
        private final float unit;
        private final List<Segment> segments = new ArrayList<Segment>();
        /**
         * Set by appendGlyphs and copied into TextLayout.hasSpecialStyle.
         */
        private boolean specialStyleSeen;

        static {
            // ALPHABET is made by XORing each character with one of seven masks by position; build
            // maps small-caps code points through its indexOf.
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask = switch (i % 7) {
                    case 0 -> 16;
                    case 1 -> 40;
                    case 2 -> 49;
                    case 3 -> 109;
                    case 4 -> 46;
                    case 5 -> 6;
                    default -> 37;
                };
                chars[i] = (char) (chars[i] ^ mask);
            }
            ALPHABET = new String(chars).intern();
            colorMask = 0xf152d82608956fafL ^ 0x7923f7956fafL;
        }

        LayoutBuilder(GlyphCollector source, float size, Font font, Font fallbackFont, int baseColor, boolean colored, boolean noSymbols) {
            this.source = source;
            this.size = size;
            this.font = font;
            this.fallbackFont = fallbackFont;
            this.baseColor = baseColor;
            this.colored = colored;
            this.noSymbols = noSymbols;
            // One unit of horizontal layout; size 10 with capHeight 0.7 gives 1.0, so a symbol is
            // 8 wide.
            this.unit = size * font.capHeight / 7.0f;
        }

        /**
         * Walks the collected code points once, emitting one symbol segment, one game-rendered
         * run, or one text run per step and advancing x by its width.
         */
        TextLayout build() {
            long seed = 30966098103461L;
            // The derived seeds select different table entries in containsCodePoint and
            // needsFallback.
            long alphabetSeed = seed ^ 0x7b4dc292876aL;
            long fallbackSeed = seed ^ 0x77263627f364L;
            float x = 0.0f;
            int index = 0;
            while (index < this.source.count) {
                // Symbols win over every other case and always take one code point each.
                if (this.isDrawnSymbol(index)) {
                    float width = 8.0f * this.unit;
                    this.segments.add(Segment.symbol(this.source.codePoints[index], x, x + width, this.colorOf(this.source.styles[index])));
                    x += width;
                    ++index;
                    continue;
                }
                // A game-rendered run continues while characters still need that path and are not
                // symbols, so a symbol splits it.
                if (this.needsFallback(index, fallbackSeed)) {
                    int start = index++;
                    while (index < this.source.count && this.needsFallback(index, fallbackSeed) && !this.isDrawnSymbol(index)) {
                        ++index;
                    }
                    x = this.appendGlyphs(start, index, x);
                    continue;
                }
                class_2583 style = this.source.styles[index];
                // Small-caps membership is fixed by the first character; a later character that
                // differs ends the run.
                boolean smallCaps = TextLayout.containsCodePoint(alphabetSeed, this.source.codePoints[index]);
                // Styles whose method_10984 is true use the second font, which of takes as bold.
                Font target = style.method_10984() ? this.fallbackFont : this.font;
                int color = this.colorOf(style);
                StringBuilder builder = new StringBuilder();
                int end = index;
                while (end < this.source.count) {
                    if (end == index) {
                        // Small-caps characters are replaced by 65 ('A') plus their position in
                        // ALPHABET, then drawn at 0.8 scale.
                        builder.appendCodePoint(smallCaps ? 65 + ALPHABET.indexOf(this.source.codePoints[end]) : this.source.codePoints[end]);
                    } else {
                        // The first character is added unconditionally because the checks above
                        // already ruled out fallback and symbol for it, so each pass consumes at
                        // least one code point.
                        if (this.needsFallback(end, fallbackSeed)) break;
                        if (TextLayout.containsCodePoint(alphabetSeed, this.source.codePoints[end]) != smallCaps) break;
                        if (!TextLayout.stylesMatch(style, this.source.styles[end])) break;
                        builder.appendCodePoint(smallCaps ? 65 + ALPHABET.indexOf(this.source.codePoints[end]) : this.source.codePoints[end]);
                    }
                    ++end;
                }
                float scale = smallCaps ? 0.8f : 1.0f;
                String run = builder.toString();
                float width = target.measure(run, this.size * scale, 0.0f);
                this.segments.add(Segment.inter(target, run, x, x + width, scale, color, style.method_10965(), style.method_10986()));
                x += width;
                index = end;
            }
            // Width is the final x, so an empty sequence yields an empty layout of width 0.
            return new TextLayout(this.size, this.font.capHeight, this.segments, x, this.specialStyleSeen);
        }

        /**
         * With noSymbols set, nothing is a symbol, so RoleBadge characters go down the fallback
         * path instead.
         */
        private boolean isDrawnSymbol(int index) {
            if (this.noSymbols) {
                return false;
            }
            return RoleBadge.drawn(this.source.styles[index], this.source.codePoints[index]);
        }

        /**
         * True sends a code point to the game renderer instead of a Font.
         */
        private boolean needsFallback(int index, long seed) {
            long fontInfoSeed = seed ^ 0xc6bf4b5740eL;
            class_2583 style = this.source.styles[index];
            int codePoint = this.source.codePoints[index];
            // With noSymbols, every character needs fallback, so the whole text becomes a single
            // game-rendered run.
            if (this.noSymbols) {
                return true;
            }
            // Styles with method_10987 true always take the game renderer, which is also what
            // marks hasSpecialStyle.
            if (style.method_10987()) {
                return true;
            }
            if (!TextLayout.isFontMatch(style.method_27708())) {
                return true;
            }
            // Whitespace stays in text runs, even if the font lacks a glyph for it.
            if (Character.isWhitespace(codePoint)) {
                return false;
            }
            if (TextLayout.containsCodePoint(fontInfoSeed, codePoint)) {
                return false;
            }
            // The glyph check uses the same font choice as build, so a character missing only from
            // the second font falls back only when that font would be used.
            return !(style.method_10984() ? this.fallbackFont : this.font).hasGlyph(codePoint);
        }

        /**
         * Plain baseColor is used unless coloured mode is on and the style carries a color.
         */
        private int colorOf(class_2583 style) {
            class_5251 color = style.method_10973();
            if (!this.colored || color == null) {
                return this.baseColor;
            }
            // The style's color is combined with the int value of colorMask and adjusted by
            // ColorMath.readable against baseColor.
            return ColorMath.readable((int) LayoutBuilder.colorMask | color.method_27716(), this.baseColor);
        }

        /**
         * Renders the range start to end through the game's text renderer at the origin, captures
         * its quads, and shifts them by x. It returns the advanced x even when no quads came out,
         * for example for spaces.
         */
        private float appendGlyphs(int start, int end, float x) {
            GlyphCollector slice = this.source;
            this.specialStyleSeen |= hasSpecialStyle(slice, start, end);
            // Indexes are rebased to 0 for the renderer, while reading the shared collector arrays
            // in place.
            GlyphSequence sequence = new GlyphSequence(slice, start, end);
            class_327 renderer = class_310.method_1551().field_1772;
            class_327.class_11465 prepared = renderer.method_71795((class_5481)sequence, 0.0f, 0.0f, -1, false, false, 0);
            // A color of -1 tells QuadCollector to keep vertex colors; any other value tints every
            // quad with it.
            QuadCollector quads = new QuadCollector(this.unit, this.colored ? -1 : this.baseColor);
            prepared.method_71801(new class_327.class_11464() {
                public void method_71797(class_11767.class_12238 draw) {
                    quads.take(draw);
                }

                public void method_71798(class_11767 draw) {
                    quads.take(draw);
                }
            });
            // The renderer's width is converted into layout units with the same unit the quads
            // were scaled by.
            float width = renderer.method_27527().method_30875((class_5481)sequence) * this.unit;
            // The segment holds the same quad objects that the loop below moves, so the shift is
            // seen in it.
            if (!quads.quads.isEmpty()) {
                this.segments.add(Segment.glyphs(quads.quads, x, x + width));
            }
            for (GlyphQuad glyph : quads.quads) {
                glyph.x0 += x;
                glyph.x1 += x;
            }
            // Adding the full measured width keeps the next segment after the run's advance, not
            // after its last quad.
            return x + width;
        }

        /**
         * Scans only the run's own range, so styles outside it do not count.
         */
        private static boolean hasSpecialStyle(GlyphCollector slice, int start, int end) {
            for (int i = start; i < end; ++i) {
                if (slice.styles[i].method_10987()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Visitor that records accepted code points and their styles in two parallel arrays, in visit
     * order.
     */
    private static final class GlyphCollector
    implements class_5224 {
        /**
         * Number of filled slots; entries at or beyond it are unused.
         */
        int count;
        private static final long[] keys;
        private static final Integer[] cache;
        int[] codePoints;
        class_2583[] styles;

        // Decodes the initial buffer capacities.
        static {
            try {
                long key = 34074147306368L;
                long[] values = new long[2];
                int valueCount = 0;
                String data = "";
                int dataLength = "".length();
                int position = 0;
                while (true) {
                    int start = position;
                    position += 8;
                    byte[] bytes = data.substring(start, position).getBytes("");
                    values[valueCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                            | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                            | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
                    if (position >= dataLength) {
                        break;
                    }
                }
                keys = values;
                cache = new Integer[2];
            } catch (Throwable thrown) {
                throw TextLayout.rethrow(thrown);
            }
        }

        /**
         * The initial capacities of both arrays come from decodeCapacity with keys derived from
         * fontSeed.
         */
        private GlyphCollector(long fontSeed) {
            this.codePoints = new int[decodeCapacity(24865, 0x343fe9e2f5d84c52L ^ fontSeed)];
            this.styles = new class_2583[decodeCapacity(19616, 0x6aa5adf44d73e1d2L ^ fontSeed)];
        }

        @Override
        public boolean accept(int index, class_2583 style, int codePoint) {
            // ISO control characters and Character.FORMAT characters (type 16) are dropped, so
            // they never reach layout.
            if (Character.isISOControl(codePoint)) {
                return true;
            }
            if (Character.getType(codePoint) == 16) {
                return true;
            }
            // Both arrays double together, for example 16 to 32 slots, keeping codePoints and
            // styles aligned.
            if (this.count == this.codePoints.length) {
                this.codePoints = Arrays.copyOf(this.codePoints, this.count * 2);
                this.styles = Arrays.copyOf(this.styles, this.count * 2);
            }
            this.codePoints[this.count] = codePoint;
            this.styles[this.count++] = style;
            // Always returns true, so the visited sequence is read to its end.
            return true;
        }

        private static int decodeCapacity(int selector, long key) {
            // Same scheme as decodeInt but with its own constant and the two-entry keys and cache
            // arrays.
            int index = selector ^ (int) (key & 0x7fffL) ^ 0x568c;
            if (cache[index] == null) {
                cache[index] = (int) (keys[index] ^ key);
            }
            return cache[index];
        }
    }

    /**
     * Read-only view of a collector range, handed to the game renderer as a class_5481.
     */
    private record GlyphSequence(GlyphCollector letters, int from, int to) implements class_5481, NickContract.NickMarker {
        @Override
        public boolean accept(class_5224 visitor) {
            // Stops as soon as the visitor returns false and reports false, passing on an early
            // stop.
            for (int i = this.from; i < this.to; ++i) {
                if (!visitor.accept(i - this.from, this.letters.styles[i], this.letters.codePoints[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Vertex sink that records four vertices at a time and turns them into GlyphQuad objects.
     */
    private static final class QuadCollector
    implements class_4588 {
        private final float scale;
        private final int color;
        /**
         * Per-vertex buffers for the quad being built; vertexIndex counts filled entries, from 0
         * to 4.
         */
        private final float[] xs = new float[4];
        private final float[] ys = new float[4];
        private final float[] us = new float[4];
        private final float[] vs = new float[4];
        private final int[] colors = new int[4];
        /**
         * Read by appendGlyphs once drawing is done.
         */
        final List<GlyphQuad> quads = new ArrayList<GlyphQuad>();
        private int vertexIndex;
        /**
         * Non-null only during take; emitQuad discards vertices while it is null.
         */
        private @Nullable GpuTextureView texture;

        QuadCollector(float scale, int color) {
            this.scale = scale;
            this.color = color;
        }

        /**
         * Sets the texture, replays the draw into this sink, and flushes the last quad; clearing
         * texture afterwards stops later vertices from producing quads.
         */
        void take(class_11767 draw) {
            this.texture = draw.comp_4629();
            this.vertexIndex = 0;
            // The same shared MATRIX is used for every draw.
            draw.method_73403(MATRIX, (class_4588)this, 0xF000F0, false);
            this.emitQuad();
            this.texture = null;
        }

        // Turns the four collected vertices into one screen-space quad.
        private void emitQuad() {
            // Incomplete quads, with fewer than four vertices, are discarded.
            if (this.vertexIndex == 4 && this.texture != null) {
                int topLeft = 0;
                int bottomRight = 0;
                // The vertex with the smallest x + y gives the starting UV and color, and the one
                // with the largest gives the ending UV.
                for (int i = 1; i < 4; ++i) {
                    if (this.xs[i] + this.ys[i] < this.xs[topLeft] + this.ys[topLeft]) {
                        topLeft = i;
                    }
                    if (this.xs[i] + this.ys[i] > this.xs[bottomRight] + this.ys[bottomRight]) {
                        bottomRight = i;
                    }
                }
                // The position is the axis-aligned bounding box of the four vertices.
                float left = Math.min(Math.min(this.xs[0], this.xs[1]), Math.min(this.xs[2], this.xs[3]));
                float right = Math.max(Math.max(this.xs[0], this.xs[1]), Math.max(this.xs[2], this.xs[3]));
                float topV = Math.min(Math.min(this.ys[0], this.ys[1]), Math.min(this.ys[2], this.ys[3]));
                float bottomV = Math.max(Math.max(this.ys[0], this.ys[1]), Math.max(this.ys[2], this.ys[3]));
                int baseColor = this.colors[topLeft];
                // A tint keeps the vertex alpha. Note that a baseColor of -1 means the same as
                // coloured mode, so vertex colors are kept and passed through ColorMath.readable
                // against Palette.TEXT.
                int color = this.color != -1 ? Colors.withAlpha(this.color, (float)Colors.alpha(baseColor) / 255.0f) : ColorMath.readable(baseColor, Palette.TEXT);
                // y is shifted by 7 before scaling, giving offsets from the baseline. Example:
                // scale 1.5, ys 0 and 9 become -10.5 and 3.
                this.quads.add(new GlyphQuad(this.texture, left * this.scale, (topV - 7.0f) * this.scale, right * this.scale, (bottomV - 7.0f) * this.scale, this.us[topLeft], this.vs[topLeft], this.us[bottomRight], this.vs[bottomRight], color));
            }
            this.vertexIndex = 0;
        }

        /**
         * Each position starts a new vertex, after flushing a full quad first, so consecutive
         * quads in one draw are each captured.
         */
        public class_4588 method_22912(float x, float y, float z) {
            if (this.vertexIndex == 4) {
                this.emitQuad();
            }
            this.xs[this.vertexIndex] = x;
            this.ys[this.vertexIndex] = y;
            // Resets the color so a vertex without a color call gets -1.
            this.colors[this.vertexIndex] = -1;
            ++this.vertexIndex;
            return this;
        }

        /**
         * UV and color calls apply to the last started vertex and are ignored before any position.
         */
        public class_4588 method_22913(float u, float v) {
            if (this.vertexIndex > 0) {
                this.us[this.vertexIndex - 1] = u;
                this.vs[this.vertexIndex - 1] = v;
            }
            return this;
        }

        public class_4588 method_22914(float r, float g, float b) {
            return this;
        }

        public class_4588 method_39415(int color) {
            if (this.vertexIndex > 0) {
                this.colors[this.vertexIndex - 1] = color;
            }
            return this;
        }

        /**
         * Packs the four channels into one ARGB int and stores it like method_39415.
         */
        public class_4588 method_1336(int r, int g, int b, int a) {
            return this.method_39415(Colors.argb(a, r, g, b));
        }

        /**
         * Other attributes are not needed for quads and are accepted without effect.
         */
        public class_4588 method_75298(float u) {
            return this;
        }

        public class_4588 method_60796(int u, int v) {
            return this;
        }

        public class_4588 method_22921(int u, int v) {
            return this;
        }
    }

    /**
     * One textured rectangle, placed relative to the layout origin and baseline.
     */
    private static final class GlyphQuad {
        final GpuTextureView texture;
        final float u0;
        final float v0;
        final float u1;
        final float v1;
        final int color;
        /**
         * x0 and x1 are mutable only so that appendGlyphs can shift quads by the run's start.
         */
        float x0;
        final float y0;
        float x1;
        final float y1;

        GlyphQuad(GpuTextureView texture, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int color) {
            this.texture = texture;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
            this.color = color;
        }
    }

    /**
     * The kind of segment is set by which field is used: codePoint non-zero means a symbol, a
     * non-null font means text, and otherwise the glyphs are drawn.
     */
    private static final class Segment {
        final @Nullable Font font;
        final String text;
        final float x0;
        final float x1;
        final float scale;
        final int color;
        final boolean underlined;
        final boolean strikethrough;
        final @Nullable List<GlyphQuad> glyphs;
        final int codePoint;

        private Segment(@Nullable Font font, String text, float x0, float x1, float scale, int color, boolean underlined, boolean strikethrough, @Nullable List<GlyphQuad> glyphs, int codePoint) {
            this.font = font;
            this.text = text;
            this.x0 = x0;
            this.x1 = x1;
            this.scale = scale;
            this.color = color;
            this.underlined = underlined;
            this.strikethrough = strikethrough;
            this.glyphs = glyphs;
            this.codePoint = codePoint;
        }

        /**
         * Text segment; codePoint 0 and null glyphs keep it out of the symbol and glyph branches.
         */
        static Segment inter(Font font, String text, float x0, float x1, float scale, int color, boolean underlined, boolean strikethrough) {
            return new Segment(font, text, x0, x1, scale, color, underlined, strikethrough, null, 0);
        }

        /**
         * The color comes from the first quad, or -1 for an empty list, and is used only by
         * truncated.
         */
        static Segment glyphs(List<GlyphQuad> glyphs, float x0, float x1) {
            return new Segment(null, "", x0, x1, 1.0f, glyphs.isEmpty() ? -1 : glyphs.getFirst().color, false, false, glyphs, 0);
        }

        /**
         * Symbol segment with no font or glyphs; drawing uses only its codePoint, color and x0.
         */
        static Segment symbol(int codePoint, float x0, float x1, int color) {
            return new Segment(null, "", x0, x1, 1.0f, color, false, false, null, codePoint);
        }
    }
}
