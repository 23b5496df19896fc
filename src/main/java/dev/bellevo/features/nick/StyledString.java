/*
 * Turns a raw name with '&' or '§' formatting codes into its visible code points plus an optional
 * per-code-point ColorFlags array, capped at limit code points and trimmed of whitespace. parse
 * scans once, carrying the current ColorFlags forward and stamping it on each kept code point; the
 * private constructor then derives visibleText and the case flags from the final code points.
 * paint and rgb read the styles back by index and return null or -1 when the name carried no
 * codes.
 */
package dev.bellevo.features.nick;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

import dev.bellevo.text.StyledText;

public final class StyledString {
    final String raw;
    final String visibleText;
    final int[] codePoints;
    final ColorFlags @Nullable [] styles;
    boolean hasUpperCase;
    boolean hasLowerCase;

    /**
     * Scans every kept code point once, so hasUpperCase and hasLowerCase describe the trimmed
     * visible text, never the formatting codes.
     */
    private StyledString(String raw, int[] codePoints, ColorFlags @Nullable [] styles) {
        this.raw = raw;
        this.codePoints = codePoints;
        this.styles = styles;
        this.visibleText = new String(codePoints, 0, codePoints.length);
        boolean uppercase = false;
        boolean lowercase = false;
        for (var codePoint : codePoints) {
            uppercase |= Character.isUpperCase(codePoint);
            lowercase |= Character.isLowerCase(codePoint);
        }
        this.hasUpperCase = uppercase;
        this.hasLowerCase = lowercase;
    }

    static StyledString plain(String text) {
        return new StyledString(text, text.codePoints().toArray(), null);
    }

    /**
     * Example: "&cBob &lX" gives visible "Bob X"; "Bob " gets digitColors[12], and &l adds style
     * bit 1 to that color for "X". An '&' or '§' not followed by a known code stays as an ordinary
     * character.
     */
    public static StyledString parse(String raw) {
        var source = raw.strip();
        // Sized in chars and capped at limit; the loop stops once that many code points are kept,
        // so longer input is cut without notice.
        var codePoints = new int[Math.min(source.length(), limit)];
        var styles = new ColorFlags[codePoints.length];
        var size = 0;
        var hasStyle = false;
        var current = (ColorFlags) null;
        for (var index = 0; index < source.length() && size < codePoints.length; ) {
            var character = source.charAt(index);
            if ((character == '&' || character == '§') && index + 1 < source.length()) {
                var code = Character.toLowerCase(source.charAt(index + 1));
                // Needs all six hex digits, e.g. "&#00AA55" sets rgb 0x00AA55; a shorter run falls
                // through and the '&' stays in the visible text.
                if (code == '#' && index + 8 <= source.length() && isHexRun(source, index + 2, 6)) {
                    current = ColorFlags.color(Integer.parseInt(source, index + 2, index + 8, 16));
                    hasStyle = true;
                    index += 8;
                    continue;
                }
                var digit = Character.digit(code, 16);
                var style = switch (code) {
                    case 'k' -> 16;
                    case 'l' -> 1;
                    case 'm' -> 8;
                    case 'n' -> 4;
                    case 'o' -> 2;
                    default -> 0;
                };
                // A color digit replaces the current flags outright, dropping earlier style bits;
                // a style letter adds its bit to the current flags or to a colorless (-1) base;
                // 'r' resets to null.
                if (digit >= 0 || style != 0 || code == 'r') {
                    current = digit >= 0 ? ColorFlags.color(digitColors[digit]) : style != 0 ? (current == null ? new ColorFlags(-1, 0, 0) : current).with(style) : null;
                    hasStyle = true;
                    index += 2;
                    continue;
                }
            }
            var codePoint = source.codePointAt(index);
            index += Character.charCount(codePoint);
            // Control characters are dropped without taking a slot.
            if (Character.isISOControl(codePoint)) {
                continue;
            }
            codePoints[size] = codePoint;
            styles[size] = current;
            ++size;
        }
        // Trimming happens after decoding because codes can sit next to spaces; styles is kept
        // only when some code was seen, so uncoded names store null.
        var end = size;
        while (end > 0 && Character.isWhitespace(codePoints[end - 1])) {
            --end;
        }
        var start = 0;
        while (start < end && Character.isWhitespace(codePoints[start])) {
            ++start;
        }
        return new StyledString(raw, Arrays.copyOfRange(codePoints, start, end), hasStyle ? Arrays.copyOfRange(styles, start, end) : null);
    }

    private static boolean isHexRun(String text, int start, int length) {
        for (var index = start; index < start + length; ++index) {
            if (Character.digit(text.charAt(index), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    public String visible() {
        return this.visibleText;
    }

    public boolean isEmpty() {
        return this.codePoints.length == 0;
    }

    public int length() {
        return this.codePoints.length;
    }

    @Nullable ColorFlags paint(int index) {
        return this.styles == null ? null : this.styles[index];
    }

    public int rgb(int index) {
        var paint = this.paint(index);
        return paint == null ? -1 : paint.rgb();
    }

    static final int limit = 32;

    static boolean inverted;

    private static final int[] digitColors = StyledText.LEGACY_COLORS;
}
