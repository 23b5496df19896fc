package dev.bellevo.text;

/**
 * Holds a colour and two style bit sets built from the constants below: on marks styles switched
 * on, off marks styles explicitly cleared, and rgb -1 is used for a paint with no colour.
 */
record TextPaint(int rgb, int on, int off) {
	static final int BOLD = 1;
	static final int ITALIC = 2;
	static final int UNDERLINED = 4;
	static final int STRIKETHROUGH = 8;
	static final int OBFUSCATED = 16;
	static final int ALL = BOLD | ITALIC | UNDERLINED | STRIKETHROUGH | OBFUSCATED;

	static TextPaint color(int rgb) {
		return new TextPaint(rgb, 0, ALL);
	}

	TextPaint with(int mask) {
		return new TextPaint(rgb, on | mask, off & ~mask);
	}

	boolean has(int style) {
		return (on & style) != 0;
	}

	boolean clears(int style) {
		return (off & style) != 0;
	}
}
