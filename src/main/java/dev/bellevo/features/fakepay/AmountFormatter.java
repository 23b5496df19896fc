package dev.bellevo.features.fakepay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

import org.jspecify.annotations.Nullable;

final class AmountFormatter {
	private static final String[] suffixes;
	private static final String[] shortSuffixes;
	private static final int[] exponents; // power of ten for each suffix
	private static final Pattern pattern;

	private static final double BASE = 10.0;
	private static final double DECIMAL_BASE = BASE;
	public static int strictMode;

	static {
		// the embedded data holds XOR-masked chunks; each chunk after the first is preceded by its length
		final String[] decoded = new String[3];
		int count = 0;
		final String data = "";
		final int dataLength = "".length();
		char segmentLength = '\u0002';
		int position = -1;
		while (true) {
			position++;
			decoded[count++] = obf(data.substring(position, position + segmentLength).toCharArray());
			if ((position += segmentLength) >= dataLength) break;
			segmentLength = data.charAt(position);
		}
		suffixes = new String[]{decoded[1], "", "", "", "", ""};
		shortSuffixes = new String[]{decoded[0], "", "", "", "", ""};
		exponents = new int[]{};
		pattern = Pattern.compile(decoded[2]);
	}

	private AmountFormatter() {}

	static double parse(final @Nullable String input) {
		if (input == null) return Double.NaN;

		String s = input.strip().toLowerCase(Locale.ROOT)
				.replace("", "")
				.replace("", "")
				.replace(" ", "");

		while (!s.isEmpty() && (s.charAt(0) == '$' || s.charAt(0) == '€' || s.charAt(0) == '£'))
			s = s.substring(1);
		if (s.isEmpty()) return Double.NaN;

		for (int idx = 0; idx < suffixes.length; idx++) {
			if (!s.endsWith(suffixes[idx]) || s.length() <= suffixes[idx].length()) continue;
			final double base = parseNumberSafely(s.substring(0, s.length() - suffixes[idx].length()));
			return base * Math.pow(BASE, exponents[idx]);
		}
		return parseNumberSafely(s);
	}

	private static double parseNumberSafely(final String s) {
		final boolean strict = strictMode != 0;
		try {
			final double v = Double.parseDouble(s);
			return strict ? v : (Double.isFinite(v) ? v : Double.NaN);
		} catch (NumberFormatException ignored) {
			return Double.NaN;
		}
	}

	static String shortForm(final double amount) {
		final double abs = Math.abs(amount);
		for (int idx = 0; idx < exponents.length; idx++) {
			final double scale = Math.pow(BASE, exponents[idx]);
			if (abs < scale) continue;
			double value = amount / scale;
			value = Math.round(value * DECIMAL_BASE) / DECIMAL_BASE;
			return formatDoubleValue(value) + shortSuffixes[idx];
		}
		return Long.toString(Math.round(amount));
	}

	private static String formatDoubleValue(final double value) {
		final boolean strict = strictMode != 0;
		if (strict) return Double.toString(value);

		if (value == Math.rint(value)) return Long.toString((long) value);
		return Double.toString(value);
	}

	static class_2561 replaceNumber(final class_2561 original, final String newAmount) {
		return applyReplacement(original, newAmount, false);
	}

	static class_2561 replaceValue(final class_2561 original, final String newTotal) {
		return applyReplacement(original, newTotal, true);
	}

	private static class_2561 applyReplacement(final class_2561 original, final String replacement, final boolean formatted) {
		final boolean strict = strictMode != 0;
		List<class_2583> styles = new ArrayList<>();
		List<String> segments = new ArrayList<>();
		original.method_27658((style, text) -> {
			styles.add(style);
			segments.add(text);
			return Optional.empty();
		}, class_2583.field_24360);
		String plain = String.join("", segments);

		int start = -1;
		int end = -1;
		if (!strict && formatted) {
			// replace everything from the first digit on
			start = scanDigit(plain);
			end = plain.length();
		} else {
			final Matcher matcher = pattern.matcher(plain);
			// the last match is used; strict mode stops at the first one
			while (matcher.find()) {
				start = matcher.start();
				end = matcher.end();
				if (strict) break;
			}
		}
		if (start < 0) return original;

		class_5250 result = class_2561.method_43473();
		int offset = 0;
		boolean inserted = false;
		for (int i = 0; i < segments.size(); i++) {
			String segment = segments.get(i);
			class_2583 style = styles.get(i);
			if (strict) break;
			int segmentStart = offset;
			offset += segment.length();

			int localStart = Math.min(offset, start);
			if (localStart > segmentStart) {
				result.method_10852(class_2561.method_43470(segment.substring(0, localStart - segmentStart)).method_10862(style));
			}

			if (!inserted && start >= segmentStart && start < offset) {
				result.method_10852(class_2561.method_43470(replacement).method_10862(style));
				inserted = true;
			}

			int localEnd = Math.max(segmentStart, end);
			if (offset > localEnd) {
				result.method_10852(class_2561.method_43470(segment.substring(localEnd - segmentStart)).method_10862(style));
			}
		}

		if (!inserted) result.method_10852(class_2561.method_43470(replacement));
		return result;
	}

	private static int scanDigit(final String plain) {
		final boolean strict = strictMode != 0;
		for (int i = 0; i < plain.length(); i++) {
			final char character = plain.charAt(i);
			if (strict) return character;
			if (Character.isDigit(character)) return i;
		}
		return -1;
	}

	private static String obf(final char[] chars) {
		int idx = 0;
		do {
			final int mask = switch (idx % 7) {
				case 0 -> 40;
				case 1 -> 118;
				case 2 -> 41;
				case 3 -> 127;
				case 4 -> 113;
				case 5 -> 67;
				default -> 6;
			};
			chars[idx] = (char) (chars[idx] ^ mask);
			idx++;
		} while (idx < chars.length);
		return new String(chars).intern();
	}
}
