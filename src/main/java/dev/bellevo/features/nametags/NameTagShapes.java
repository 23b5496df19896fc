/*
 * Supplies a text style, two colours and a camera glyph built from rectangles, all set up once in
 * the static initializer. drawn() tells callers whether code point 0x1F4F9 in a given style
 * belongs to this class, matching either the default font or the font resolved at load. camera()
 * and cameraShadow() then paint the glyph and its shadow through a GuiPainter on a pixel grid
 * scaled by size.
 */
package dev.bellevo.features.nametags;

import net.minecraft.class_11719;
import net.minecraft.class_2583;
import net.minecraft.class_2960;

import dev.bellevo.gfx.GuiPainter;

public final class NameTagShapes {

    public static final class_11719 style;
    public static final int shadowColor;
    public static final int outlineColor;

    public static final float offset = 8.0f;

    private static final class_2960 font;
    /**
     * Each entry is {left column, right column, top row, bottom row} in glyph pixels, both ends
     * inclusive; camera() shifts columns one pixel left.
     */
    private static final int[][] rects;

    static {
        try {
            // Unpacks the encoded strings and the packed integers
            long key = 140320522149152L;
            String[] strings = new String[3];
            int stringCount = 0;
            String encoded = "";
            int encodedLength = "".length();
            // Each segment is XORed character by character with this mask, cycling every 7
            // characters; the character after a segment gives the next segment's length.
            int[] mask = {50, 107, 65, 54, 109, 3, 88};
            int segmentLength = 5;
            int position = -1;
            while (true) {
                position++;
                char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    chars[index] ^= mask[index % 7];
                }
                strings[stringCount++] = new String(chars).intern();
                if ((position += segmentLength) >= encodedLength) {
                    break;
                }
                segmentLength = encoded.charAt(position);
            }
            long[] values = new long[2];
            int valueCount = 0;
            String packed = "";
            int packedLength = "".length();
            int end = 0;
            do {
                int start = end;
                end += 8;
                byte[] bytes = packed.substring(start, end).getBytes("");
                // Eight bytes form one big-endian long, which is then XORed with key; only the low
                // 32 bits of each value are kept as a colour.
                values[valueCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
            } while (end < packedLength);
            outlineColor = (int) values[1];
            shadowColor = (int) values[0];
            style = new class_11719.class_11721(class_2960.method_60655(strings[1], strings[0]));
            font = class_2960.method_60656(strings[2]);
            rects = new int[][]{};
        } catch (Throwable error) {
            // Any failure, checked or not, propagates unchanged, so the class fails to initialize
            // with the original cause.
            throw rethrow(error);
        }
    }

    private NameTagShapes() {
    }

    public static boolean drawn(class_2583 style, int codepoint) {
        // Only this code point is claimed. Elsewhere, or in any other font, the character renders
        // normally.
        if (codepoint != 0x1F4F9) {
            return false;
        }
        class_11719 ownStyle = style.method_27708();
        return ownStyle.equals(class_11719.field_61972)
                || ownStyle instanceof class_11719.class_11721 named && named.comp_4590().equals(font);
    }

    public static void camera(GuiPainter painter, float x, float y, float size, int color) {
        // One glyph pixel is half of size, and the glyph top sits 7*size (14 pixels) above y, so y
        // acts as a baseline; for size 2, pixel is 1 and the top is at y-14.
        float pixel = 0.5f * size;
        float originY = y - 7.0f * size;
        for (int index = 0; index < rects.length; index++) {
            int[] rect = rects[index];
            painter.rect(x + (rect[0] - 1) * pixel, originY + rect[2] * pixel,
                    (rect[1] - rect[0] + 1) * pixel, (rect[3] - rect[2] + 1) * pixel, color);
        }
    }

    public static void cameraShadow(GuiPainter painter, float x, float y, float size, int color) {
        float pixel = 0.5f * size;
        // The shadow box is 12 by 8 glyph pixels and starts 4 pixels below the glyph top, with
        // pixel and 3*pixel passed as the painter's last two size arguments.
        float originY = y - 7.0f * size + 4.0f * pixel;
        painter.shadow(x, originY, 12.0f * pixel, 8.0f * pixel, pixel, 3.0f * pixel, color);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
