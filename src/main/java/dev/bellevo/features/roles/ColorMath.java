package dev.bellevo.features.roles;

import dev.bellevo.gfx.Colors;

import java.util.Arrays;

/**
 * Math for role badges: tag scaling, color readability and contrast, clustering, and label text.
 */
public final class ColorMath {
	public static final float scaleReference = 1.428_148f;
	public static final float scaleBase = 10f;
	public static final float minScale = 0.6f, maxScale = 1.5f;

	public static final double defaultSpacing = 1.25;

	/** Perceived lightness below which a color counts as dark. */
	public static final float lightnessThreshold = 0.46f;

	private static final String halfHeartSuffix;

	static {
		// The suffix is stored XOR-masked by position
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 124;
					break;
				case 1:
					mask = 1;
					break;
				case 2:
					mask = 110;
					break;
				case 3:
					mask = 38;
					break;
				case 4:
					mask = 14;
					break;
				case 5:
					mask = 124;
					break;
				default:
					mask = 53;
					break;
			}
			chars[i] ^= mask;
		}
		halfHeartSuffix = new String(chars).intern();
	}

	private ColorMath() {}

	/** Scale factor from the two sizes, blended from 1 by {@code strength} and clamped to [minScale, maxScale]. */
	public static float scale(float renderDistance, float cameraDistance, float strength) {
		return Math.max(minScale, Math.min(maxScale, 1f + (cameraDistance / scaleReference * scaleBase / Math.max(0.05f, renderDistance) - 1f) * clamp01(strength)));
	}

	/**
	 * Lightens a dark color (keeping its hue, trimming saturation) until it reads as light, then
	 * tints it slightly toward the backdrop. The original alpha is kept.
	 */
	public static int readable(int color, int backdrop) {
		int opaque = color | 0xFF000000;
		if (lightness(opaque) < lightnessThreshold) {
			float[] hsl = hsl(opaque);
			float s = hsl[1] * 0.9f;
			float lo = hsl[2], hi = 1f;
			for (int i = 0; i < 16; i++) { // bisection on HSL lightness
				float mid = (lo + hi) * 0.5f;
				if (lightness(fromHsl(hsl[0], s, mid)) < lightnessThreshold) lo = mid; else hi = mid;
			}
			opaque = fromHsl(hsl[0], s, hi);
		}
		return (color & 0xFF000000) | (Colors.lerp(opaque, backdrop, 0.12f) & 0xFFFFFF);
	}

	/** {hue, saturation, lightness}, all 0-1. */
	static float[] hsl(int color) {
		float r = Colors.red(color) / 255f, g = Colors.green(color) / 255f, b = Colors.blue(color) / 255f;
		float ma = Math.max(r, Math.max(g, b)), mi = Math.min(r, Math.min(g, b));
		float l = (ma + mi) * 0.5f, h = 0f, s = 0f, d = ma - mi;
		if (d > 1.0e-6f) {
			s = l > 0.5f ? d / (2f - ma - mi) : d / (ma + mi);
			if (ma == r) h = (g - b) / d + (g < b ? 6f : 0f);
			else if (ma == g) h = (b - r) / d + 2f;
			else h = (r - g) / d + 4f;
			h /= 6f;
		}
		return new float[] {h, s, l};
	}

	static int fromHsl(float h, float s, float l) {
		if (s <= 1.0e-6f) return Colors.argb(1f, l, l, l);
		float q = l < 0.5f ? l * (1f + s) : l + s - l * s, p = 2f * l - q;
		return Colors.argb(1f, hueToRgb(p, q, h + 0.33333334f), hueToRgb(p, q, h), hueToRgb(p, q, h - 0.33333334f));
	}

	private static float hueToRgb(float p, float q, float t) {
		if (t < 0f) t += 1f; else if (t > 1f) t -= 1f;
		return t < 1f / 6f ? p + (q - p) * 6f * t : t < 0.5f ? q : t < 2f / 3f ? p + (q - p) * (2f / 3f - t) * 6f : p;
	}

	/** Perceived lightness (0-1) of an argb color. */
	public static float lightness(int color) {
		return (0.299f * Colors.red(color) + 0.587f * Colors.green(color) + 0.114f * Colors.blue(color)) / 255f;
	}

	/** WCAG contrast ratio (1-21) between two colors. */
	public static float contrast(int rgb1, int rgb2) {
		float luminance1 = relativeLuminance(rgb1);
		float luminance2 = relativeLuminance(rgb2);
		return (Math.max(luminance1, luminance2) + 0.05F) / (Math.min(luminance1, luminance2) + 0.05F);
	}

	private static float relativeLuminance(int rgb) {
		return (
				0.2126F * linearize(Colors.red(rgb))
			+ 0.7152F * linearize(Colors.green(rgb))
			+ 0.0722F * linearize(Colors.blue(rgb))
		);
	}

	/** sRGB channel (0-255) to linear light. */
	private static float linearize(int channel) {
		float value = channel / 255f;
		if (value <= 0.04045F) {
			return value / 12.92F;
		}
		return (float) Math.pow((value + 0.055F) / 1.055F, 2.4F);
	}

	/**
	 * Union-find grouping: points within {@code spacing} of each other on x/z and within 1 on y
	 * share a group. Group ids are written into {@code out[0..count)}, the group count is returned.
	 */
	public static int cluster(double[] xs, double[] ys, double[] zs, int count, double spacing, int[] out) {
		int[] parent = new int[count];
		for (int i = 0; i < count; i++) {
			parent[i] = i;
		}

		double spacingSquared = spacing * spacing;
		for (int i = 0; i < count; i++) {
			for (int j = i + 1; j < count; j++) {
				double dx = xs[i] - xs[j];
				double dz = zs[i] - zs[j];
				if (dx * dx + dz * dz <= spacingSquared && Math.abs(ys[i] - ys[j]) <= 1.0) {
					int rootI = findRoot(parent, i);
					int rootJ = findRoot(parent, j);
					if (rootI != rootJ) {
						parent[Math.max(rootI, rootJ)] = Math.min(rootI, rootJ);
					}
				}
			}
		}

		int groups = 0;
		int[] groupOfRoot = new int[count];
		Arrays.fill(groupOfRoot, -1);

		for (int i = 0; i < count; i++) {
			int root = findRoot(parent, i);
			if (groupOfRoot[root] < 0) {
				groupOfRoot[root] = groups++;
			}
			out[i] = groupOfRoot[root];
		}

		return groups;
	}

	/** Root of {@code index}, halving the path on the way up. */
	private static int findRoot(int[] parent, int index) {
		while (parent[index] != index) {
			parent[index] = parent[parent[index]];
			index = parent[index];
		}
		return index;
	}

	/** Tag-safe count: below 1000 exact, below 10000 in thousands with one decimal, above in whole thousands. */
	public static String count(int count) {
		if (count < 1_000) return Integer.toString(count);
		if (count < 10_000) {
			int tenths = Math.round(count / 100f);
			return tenths % 10 == 0 ? tenths / 10 + "" : tenths / 10 + "." + tenths % 10 + "";
		}
		return Math.round(count / 1_000f) + "";
	}

	/** Health as hearts: whole hearts as digits, a remaining half as the half-heart suffix. */
	public static String hearts(float health) {
		int half_heart = Math.max(0, Math.round(health));
		return half_heart % 2 == 0 ? Integer.toString(half_heart / 2) : half_heart / 2 + halfHeartSuffix;
	}

	public static float clamp01(float value) {
		return (value < 0.0F) ? 0.0F : Math.min(value, 1.0F);
	}
}
