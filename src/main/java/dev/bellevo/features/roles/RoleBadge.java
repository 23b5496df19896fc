package dev.bellevo.features.roles;

import dev.bellevo.gfx.GuiPainter;

import java.io.UnsupportedEncodingException;

import net.minecraft.class_11719;
import net.minecraft.class_2583;
import net.minecraft.class_2960;

/**
 * The badge glyph in a name tag: deciding whether a style draws it, and painting the camera icon.
 */
public final class RoleBadge {
	public static final class_11719 font;
	private static final class_2960 fontId;

	public static final int seedLow;
	public static final int seedHigh;

	public static final float baseSize = 8f;

	/** Camera silhouette as spans: {first column, last column, first row, last row}, in half-scale pixels. */
	private static final int[][] CAM;

	static {
		try {
			long longKey = 114116447431480L;

			// Strings are stored as length-prefixed chunks, each XOR-masked by position
			String[] strings = new String[3];
			int count = 0;
			String code = "";
			char cadence = 6;
			int i = -1;
			while (true) {
				i++;
				char[] chars = code.substring(i, i + cadence).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int mask;
					switch (j % 7) {
						case 0:
							mask = 105;
							break;
						case 1:
							mask = 15;
							break;
						case 2:
							mask = 14;
							break;
						case 3:
							mask = 29;
							break;
						case 4:
							mask = 87;
							break;
						case 5:
							mask = 122;
							break;
						default:
							mask = 96;
							break;
					}
					chars[j] ^= mask;
				}
				strings[count++] = new String(chars).intern();
				i += cadence;
				if (i >= code.length()) break;
				cadence = code.charAt(i);
			}

			// Longs are stored as big-endian 8-byte groups, XORed with the key
			long[] longs = new long[2];
			int longCount = 0;
			String packed = "";
			int offset = 0;
			do {
				int start = offset;
				offset += 8;
				byte[] bytes = packed.substring(start, offset).getBytes("");
				longs[longCount++] = ((bytes[0] & 0xFFL) << 56 | (bytes[1] & 0xFFL) << 48 | (bytes[2] & 0xFFL) << 40
						| (bytes[3] & 0xFFL) << 32 | (bytes[4] & 0xFFL) << 24 | (bytes[5] & 0xFFL) << 16
						| (bytes[6] & 0xFFL) << 8 | bytes[7] & 0xFFL) ^ longKey;
			} while (offset < packed.length());
			seedLow = (int) longs[0];
			seedHigh = (int) longs[1];

			font = new class_11719.class_11721(class_2960.method_60655(strings[0], strings[2]));
			fontId = class_2960.method_60656(strings[1]);
			CAM = new int[][] {};
		} catch (UnsupportedEncodingException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private RoleBadge() {}

	/** Whether a glyph carrying this style and codepoint is the badge glyph. */
	public static boolean drawn(class_2583 style, int codepoint) {
		if (codepoint != 128249) return false; // U+1F4F9
		class_11719 font = style.method_27708();
		return font.equals(class_11719.field_61972) || font instanceof class_11719.class_11721 named && named.comp_4590().equals(fontId);
	}

	/** Paints the camera silhouette span by span, anchored at (x, y) and scaled by {@code scale}. */
	public static void camera(GuiPainter painter, float x, float y, float scale, int color) {
		float px = 0.5f * scale;
		float bottom = y - 7f * scale;
		for (int[] span : CAM) {
			painter.rect(x + (span[0] - 1) * px, bottom + span[2] * px, (span[1] - span[0] + 1) * px, (span[3] - span[2] + 1) * px, color);
		}
	}

	/** The camera's drop shadow. */
	public static void cameraShadow(GuiPainter painter, float x, float y, float scale, int color) {
		float px = 0.5f * scale;
		painter.shadow(x, y - 7f * scale + 4f * px, 12f * px, 8f * px, px, 3f * px, color);
	}

}
