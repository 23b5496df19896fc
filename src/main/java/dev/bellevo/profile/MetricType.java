/*
 * Each constant supplies a label, an icon name, how to read its value from a PlayerStats window,
 * and formats for card values and axis ticks. step and minimum size a chart axis: the peak is
 * lifted to at least the metric's minimum, then divided into about the requested number of ticks
 * with a rounded step. Values travel in the units that of returns, seconds or blocks or counts,
 * through every method.
 */
package dev.bellevo.profile;

/**
 * The four metric cards: label, icon, value lookup, formatting and axis steps.
 */
public enum MetricType {
    PLAYTIME("Playtime", "clock"),
    DISTANCE("Distance", "footprints"),
    BLOCKS("Blocks", "pickaxe"),
    COMBAT("Combat", "swords");

    public final String label;
    public final String icon;

    MetricType(String label, String icon) {
        this.label = label;
        this.icon = icon;
    }

    /** The raw value for a window: seconds for time, blocks for distance, counts otherwise. */
    public double of(PlayerStats bucket) {
        return switch (this) {
            case PLAYTIME -> bucket.play;
            case DISTANCE -> bucket.distance();
            case BLOCKS -> bucket.blocks();
            case COMBAT -> bucket.allKills();
        };
    }

    public String format(double value) {
        return switch (this) {
            case PLAYTIME -> Format.duration(value);
            case DISTANCE -> Format.distance(value);
            // Counts are rounded before formatting, so 12.6 prints "13".
            case BLOCKS, COMBAT -> Format.count(Math.round(value));
        };
    }

    /** Tick label for a chart axis; as short as it can be while staying unambiguous. */
    public String axis(double value) {
        return switch (this) {
            case PLAYTIME -> Format.durationShort(value);
            case DISTANCE -> Format.distanceShort(value);
            case BLOCKS, COMBAT -> Format.countShort(Math.round(value));
        };
    }

    /** A "nice" per-tick step so that about {@code ticks} ticks cover {@code max(peak, minimum())}. */
    public double step(double peak, int ticks) {
        // A tick count below 1 is treated as 1. For PLAYTIME with a peak of 5000 s and 4 ticks,
        // raw is 1250, and the first step at least that large is 1800 s.
        double raw = Math.max(peak, minimum()) / Math.max(1, ticks);
        if (this == PLAYTIME) {
            // Clock steps, not decimal ones: 1m, 5m, 10m, 15m, 30m, then whole hours.
            double[] steps = {
                    60, 300, 600, 900, 1800,
                    3600, 7200, 10800, 14400,
                    21600, 28800, 43200
            };
            for (double step : steps) {
                if (step >= raw) {
                    return step;
                }
            }
            // Beyond 12 hours, steps round up to multiples of 12 hours, so a raw value of 50000
            // gives 86400.
            return Math.ceil(raw / 43200.0) * 43200.0;
        }

        // Steps take the form 1, 2, 2.5, 5 or 10 times a power of ten. For DISTANCE with a peak of
        // 3000 and 4 ticks, raw is 750 and the magnitude is 100, so the step is 1000.
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        for (double factor : new double[]{1, 2, 2.5, 5, 10}) {
            if (factor * magnitude >= raw) {
                // Integer metrics never step below 1. For COMBAT with a peak of 0 and 10 ticks,
                // raw is 0.5 and the step would be 0.5, so it becomes 1.
                return Math.max(this == BLOCKS || this == COMBAT ? 1 : 0, factor * magnitude);
            }
        }
        return 10 * magnitude;
    }

    /** Smallest axis range per metric, so near-empty series are not scaled up. */
    public double minimum() {
        // These are in the units of: 1800 seconds, 500 blocks, 50 blocks and 5 kills.
        return switch (this) {
            case PLAYTIME -> 30 * 60;
            case DISTANCE -> 500;
            case BLOCKS -> 50;
            case COMBAT -> 5;
        };
    }
}
