/*
 * Turns raw activity values (seconds, blocks, counts, fractions, dates) into display strings. The
 * long forms feed card values and the short forms feed chart axis ticks. All number formatting
 * uses Locale.ROOT, so decimals always use a dot, while weekday and month names come from
 * Translator.locale(). The methods are stateless statics, and count and countShort share trim for
 * their compact suffixes.
 */
package dev.bellevo.profile;

import dev.bellevo.i18n.Translator;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * Human-readable formatting for the activity metrics.
 *
 * <p>Weekday and month names follow {@link Translator#locale()}.</p>
 */
public final class Format {
    private Format() {
    }

    /** A span in minutes below an hour, else hours and minutes ("118h 38m"); only hours from 100h on. */
    public static String duration(double seconds) {
        // Negative input clamps to zero, and rounding to whole minutes happens before any branch,
        // so 3570 s becomes 60 minutes and prints "1h". For 7118.4 s the minutes are 119, giving 1
        // hour with remainder 59, so "1h 59m".
        long minutes = Math.round(Math.max(0, seconds) / 60);
        if (minutes < 60) {
            return minutes + "m";
        }

        long hours = minutes / 60;
        // From 100 hours on, count groups the digits, so 1234 hours prints "1,234h" and 12000
        // hours prints "12k" followed by "h".
        if (hours >= 100) {
            return count(hours) + "h";
        }

        long remainder = minutes % 60;
        return remainder == 0 ? hours + "h" : hours + "h " + remainder + "m";
    }

    /** A compact span: whole minutes below an hour, hours above. */
    public static String durationShort(double seconds) {
        // There is no negative clamp here, and 3599 s rounds to 60 and prints "60m" rather than
        // "1h".
        if (seconds < 3600) {
            return Math.round(seconds / 60) + "m";
        }

        // For example, 5400 s is 1.5 hours and prints "1.5h", and 10800 s is exactly 3 and prints
        // "3h".
        double hours = seconds / 3600;
        // Integral hours print bare ("3h"); fractional ones keep one decimal ("2.5h")
        String value = hours == Math.rint(hours)
                ? Long.toString(Math.round(hours))
                : String.format(Locale.ROOT, "%.1f", hours);
        return value + "h";
    }

    /** Metres under a kilometre, kilometres with one decimal below 100 km, compact counts above. */
    public static String distance(double blocks) {
        // Blocks count as metres, so 1000 blocks make a kilometre. 12345 gives "12.3 km" and
        // 150000 gives 150, which count prints as "150 km".
        if (blocks < 1000) {
            return Math.round(blocks) + " m";
        }

        double kilometres = blocks / 1000;
        String value = kilometres < 100
                ? String.format(Locale.ROOT, "%.1f", kilometres)
                : count(Math.round(kilometres));
        return value + " km";
    }

    public static String distanceShort(double blocks) {
        if (blocks < 1000) {
            // Only the metre suffix switches on Translator.russian(); the kilometre branch always
            // appends the same "km".
            return Math.round(blocks) + (Translator.russian() ? " м" : "m");
        }

        double kilometres = blocks / 1000;
        String value = kilometres == Math.rint(kilometres)
                ? Long.toString(Math.round(kilometres))
                : String.format(Locale.ROOT, "%.1f", kilometres);
        return value + "km";
    }

    /** Counts compact at ten thousand ("72.6k", "1.4M"), exact below it. */
    public static String count(long value) {
        // The "%,d" pattern groups thousands, so 9999 prints "9,999". Every negative value also
        // lands here.
        if (value < 10_000) {
            return String.format(Locale.ROOT, "%,d", value);
        }

        if (value < 1_000_000) {
            // For example, 72600 becomes 72.6 and prints "72.6k", and 1400000 becomes 1.4 and
            // prints "1.4M".
            return trim(value / 1_000.0) + "k";
        }

        return trim(value / 1_000_000.0) + "M";
    }

    public static String countShort(long value) {
        // There is no M tier: 1500 prints "1.5k", 1000 prints "1k" through trim, and 2500000
        // prints "2500k".
        return value < 1_000 ? Long.toString(value) : trim(value / 1_000.0) + "k";
    }

    public static String speed(double blocksPerSecond) {
        // Multiplying by 3.6 converts metres per second to km/h, using the same
        // one-block-per-metre scale as distance. For example, 5.6 becomes 20.16 and prints "20
        // km/h".
        return Math.round(blocksPerSecond * 3.6) + " km/h";
    }

    public static String day(LocalDate date) {
        return weekday(date) + " " + date.getDayOfMonth() + " " + month(date);
    }

    public static String date(LocalDate date) {
        return date.getDayOfMonth() + " " + month(date);
    }

    public static String longDate(LocalDate date) {
        return date.getDayOfMonth() + " " + month(date) + " " + date.getYear();
    }

    public static String weekday(LocalDate date) {
        return date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Translator.locale());
    }

    public static String month(LocalDate date) {
        return date.getMonth().getDisplayName(TextStyle.SHORT, Translator.locale());
    }

    /**
     * A relative change, +9%, \u221240%, signed and rounded; negative values use a true minus sign.
     */
    public static String percent(double fraction) {
        // Rounding comes before the sign is chosen, so 0.004 gives "0%" with no sign, and -0.396
        // gives -40, printed with U+2212.
        long percent = Math.round(fraction * 100);
        String sign = percent > 0 ? "+" : percent < 0 ? "\u2212" : "";
        return sign + Math.abs(percent) + "%";
    }

    // One decimal below 100, none above; a trailing ".0" is dropped
    private static String trim(double value) {
        // For example, 72.6 prints "72.6", 3.0 formats as "3.0" and trims to "3", and 140.4 prints
        // "140".
        String text = String.format(Locale.ROOT, value < 100 ? "%.1f" : "%.0f", value);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }
}
