/*
 * Turns a raw string into display text in one pass over the stripped input. Recognised codes are
 * consumed into a running TextPaint, and every other non-control code point is copied along with
 * the paint in force at that moment. Output is capped at MAX_LENGTH code points, whitespace
 * exposed by removing codes is trimmed again, and the paint array is dropped entirely when no code
 * was seen. Callers read styling only through paint and rgb.
 */
package dev.bellevo.text;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/**
 * Text with its <code>&amp;x</code> / <code>§x</code> formatting codes taken out
 * and kept as a paint per code point. Control characters are dropped and
 * whitespace is trimmed from both ends; no other normalization.
 * Lengths come from {@link #length()}, that is, the cleaned Unicode code-point
 * count.
 *
 * <p>Recognised codes are the sixteen legacy colours, the 24-bit
 * <code>&amp;#RRGGBB</code> form, the five styles (obfuscated, bold,
 * strikethrough, underline, italic) and reset. Any other code passes through
 * as ordinary text.</p>
 */
public final class StyledText {
	/** Maximum number of code points kept. */
	static final int MAX_LENGTH = 32;

	/**
	 * Indexed by the hex digit of a colour code, 0 through f, giving the 0xRRGGBB value used for
	 * that code.
	 */
	public static final int[] LEGACY_COLORS = {
		0x000000, 0x0000AA,
		0x00AA00, 0x00AAAA,
		0xAA0000, 0xAA00AA,
		0xFFAA00, 0xAAAAAA,
		0x555555, 0x5555FF,
		0x55FF55, 0x55FFFF,
		0xFF5555, 0xFF55FF,
		0xFFFF55, 0xFFFFFF
	};

	final String raw;
	final String visible;
	final int[] codepoints;
	/** null when the whole string is plain; otherwise parallel to codepoints. */
	final @Nullable TextPaint @Nullable [] paints;
	/**
	 * Set in the constructor when any kept code point is an upper-case letter, or for hasLower a
	 * lower-case one; both stay false for empty text.
	 */
	final boolean hasUpper;
	final boolean hasLower;

	private StyledText(String raw, int[] codepoints, @Nullable TextPaint @Nullable [] paints) {
		this.raw = raw;
		this.codepoints = codepoints;
		this.paints = paints;
		this.visible = new String(codepoints, 0, codepoints.length);
		boolean up = false;
		boolean low = false;
		for (int cp : codepoints) {
			up |= Character.isUpperCase(cp);
			low |= Character.isLowerCase(cp);
		}
		this.hasUpper = up;
		this.hasLower = low;
	}

	/** A string taken as it is, with no styling and no parsing. */
	static StyledText plain(String text) {
		return new StyledText(text, text.codePoints().toArray(), null);
	}

	public static StyledText parse(String raw) {
		String input = raw.strip();
		// Sized by UTF-16 length, which is never below the code-point count, so the array can hold
		// everything up to the cap; the loop also stops once it is full.
		int[] codepoints = new int[Math.min(input.length(), MAX_LENGTH)];
		@Nullable TextPaint[] paints = new @Nullable TextPaint[codepoints.length];
		int out = 0;
		boolean styled = false;
		@Nullable TextPaint current = null;

		int index = 0;
		while (index < input.length() && out < codepoints.length) {
			char marker = input.charAt(index);
			// A marker only counts when another character follows, so a trailing & or § is copied
			// as text.
			if ((marker == '&' || marker == '\u00A7') && index + 1 < input.length()) {
				char code = Character.toLowerCase(input.charAt(index + 1));
				// All six hex digits are required: &#12ab is too short, falls through every case
				// below, and is copied as ordinary characters starting with the &.
				if (code == '#' && index + 8 <= input.length() && isHex(input, index + 2, 6)) {
					current = TextPaint.color(Integer.parseInt(input, index + 2, index + 8, 16));
					styled = true;
					index += 8;
					continue;
				}
				int digit = Character.digit(code, 16);
				int style = switch (code) {
					case 'l' -> TextPaint.BOLD;
					case 'o' -> TextPaint.ITALIC;
					case 'n' -> TextPaint.UNDERLINED;
					case 'm' -> TextPaint.STRIKETHROUGH;
					case 'k' -> TextPaint.OBFUSCATED;
					default -> 0;
				};
				// A colour replaces the paint and so clears every style. A style adds to the
				// current paint, or to a colourless one (rgb -1) when there is none, and r resets
				// to null. Example: &c&l gives color(LEGACY_COLORS[12]).with(BOLD), with on 1 and
				// off 30.
				if (digit >= 0 || style != 0 || code == 'r') {
					current = digit >= 0
						? TextPaint.color(LEGACY_COLORS[digit])
						: style != 0 ? (current == null ? new TextPaint(-1, 0, 0) : current).with(style) : null;
					styled = true;
					index += 2;
					continue;
				}
			}

			int cp = input.codePointAt(index);
			index += Character.charCount(cp);
			// Control characters take no output slot, so they do not count toward the cap.
			if (Character.isISOControl(cp)) continue;
			codepoints[out] = cp;
			paints[out] = current;
			out++;
		}
		while (out > 0 && Character.isWhitespace(codepoints[out - 1])) out--;
		int start = 0;
		while (start < out && Character.isWhitespace(codepoints[start])) start++;

		int[] visibleCodes = Arrays.copyOfRange(codepoints, start, out);
		// styled stays true even when every painted character was trimmed or cut by the cap, or
		// only &r was used, so paints can be an array of nulls rather than null.
		@Nullable TextPaint[] visiblePaints = styled ? Arrays.copyOfRange(paints, start, out) : null;
		return new StyledText(raw, visibleCodes, visiblePaints);
	}

	private static boolean isHex(String s, int from, int count) {
		for (int index = from; index < from + count; index++) {
			if (Character.digit(s.charAt(index), 16) < 0) return false;
		}
		return true;
	}

	public String visible() {
		return this.visible;
	}

	public boolean isEmpty() {
		return this.codepoints.length == 0;
	}

	public int length() {
		return this.codepoints.length;
	}

	@Nullable TextPaint paint(int index) {
		return this.paints == null ? null : this.paints[index];
	}

	public int rgb(int index) {
		TextPaint paint = paint(index);
		return paint == null ? -1 : paint.rgb();
	}
}
