/*
 * Derives all-time totals, date-range sums, per-day series, activity streaks, record days, levels
 * and a play-style guess from a Profile's per-day PlayerStats map, its baseline, places and
 * sessions. Every method is a static read of the arguments it is given. The day map is navigated
 * with inclusive subMap bounds and iterated in ascending date order, which the streak logic
 * depends on. A day counts as active once its play reaches ACTIVE_DAY seconds; streak, bestStreak,
 * activeDays and busiest all test that same threshold.
 */
package dev.bellevo.profile;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Pure analysis of {@link Profile} data. No rendering, no widgets, no state I/O.
 *
 * <p>Everything here is a static function of the data it is handed.
 */
public final class ActivityStats {

    /** Seconds of play that make a calendar day count as "active". */
    public static final double ACTIVE_DAY = 60;

    /** Minutes of play per unit of the quadratic level curve. See {@link #levelStart}. */
    private static final double LEVEL_MINUTES = 15;

    private ActivityStats() {
    }

    /** The baseline plus every day, summed into one snapshot: the all-time figures. */
    public static PlayerStats lifetime(Profile data) {
        PlayerStats sum = data.baseline.copy();
        for (PlayerStats day : data.days.values()) {
            sum.add(day);
        }
        return sum;
    }

    /** Sum the {@code days} days ending at {@code last} inclusive. */
    public static PlayerStats range(Profile data, LocalDate last, int days) {
        PlayerStats total = new PlayerStats();
        // Both bounds are inclusive, so days = 7 with last on the 10th gives first = the 4th,
        // which spans exactly seven dates. Dates with no entry contribute nothing.
        LocalDate first = last.minusDays(days - 1L);
        for (PlayerStats day : data.days.subMap(first, true, last, true).values()) {
            total.add(day);
        }
        return total;
    }

    /**
     * One value per calendar day for the last {@code days} days, oldest first, zero where a day
     * has no value.
     */
    public static double[] series(Profile data, MetricType metric, LocalDate last, int days) {
        double[] values = new double[days];
        LocalDate first = last.minusDays(days - 1L);
        for (Map.Entry<LocalDate, PlayerStats> day : data.days.subMap(first, true, last, true).entrySet()) {
            // The slot is the distance in epoch days from first. With first on Mar 1, an entry for
            // Mar 3 lands at index 2. Dates absent from the map keep the array's default of 0.0.
            values[(int) (day.getKey().toEpochDay() - first.toEpochDay())] = metric.of(day.getValue());
        }
        return values;
    }

    /**
     * The current run of consecutive {@linkplain #active active} days. Ends at {@code today} if
     * today counts, otherwise at yesterday, so a day not yet played does not break the run.
     */
    public static int streak(Profile data, LocalDate today) {
        // Example: today has 30 s of play, and yesterday and the day before are both active, so
        // counting starts from yesterday and the result is 2.
        LocalDate day = active(data, today) ? today : today.minusDays(1);
        int run = 0;
        // The walk stops at the first date that has no entry or falls below the threshold, so a
        // gap of one day ends the run.
        while (active(data, day)) {
            run++;
            day = day.minusDays(1);
        }
        return run;
    }

    /** The longest run of consecutive active days ever recorded. */
    public static int bestStreak(Profile data) {
        int best = 0;
        int run = 0;
        LocalDate previous = null;
        for (Map.Entry<LocalDate, PlayerStats> day : data.days.entrySet()) {
            // Inactive days are skipped without updating previous. The next active date is
            // therefore compared to the last active one, and the date gap alone resets the run.
            if (day.getValue().play < ACTIVE_DAY) {
                continue;
            }
            // This is correct only because the NavigableMap yields keys in ascending order, so an
            // adjacent date is always the very next active entry.
            run = previous != null && day.getKey().equals(previous.plusDays(1)) ? run + 1 : 1;
            best = Math.max(best, run);
            previous = day.getKey();
        }
        return best;
    }

    /** Whether {@code day} crossed {@linkplain #ACTIVE_DAY the active threshold}. */
    public static boolean active(Profile data, LocalDate day) {
        PlayerStats stats = data.days.get(day);
        // A date with no recorded stats counts as inactive.
        return stats != null && stats.play >= ACTIVE_DAY;
    }

    /** How many recorded days crossed {@linkplain #ACTIVE_DAY the active threshold}. */
    public static int activeDays(Profile data) {
        int count = 0;
        for (PlayerStats day : data.days.values()) {
            if (day.play >= ACTIVE_DAY) {
                count++;
            }
        }
        return count;
    }

    /**
     * The single busiest day for {@code metric}. Null when there is no qualifying day yet.
     *
     * <p>For {@linkplain MetricType#PLAYTIME playtime} the maximum must still be an active day: a
     * two-second accidental join is not a "busiest day".
     */
    public static Map.@Nullable Entry<LocalDate, PlayerStats> busiest(Profile data, MetricType metric) {
        Map.Entry<LocalDate, PlayerStats> best = null;
        for (Map.Entry<LocalDate, PlayerStats> day : data.days.entrySet()) {
            // The negated comparison also skips zero, negative and NaN values, so a day only
            // qualifies with a strictly positive metric.
            if (!(metric.of(day.getValue()) > 0)) {
                continue;
            }
            // The strict comparison keeps the earliest date when several days tie for the maximum.
            if (best == null || metric.of(day.getValue()) > metric.of(best.getValue())) {
                best = day;
            }
        }
        // Because best is the maximum, a playtime maximum below the threshold means no day was
        // active. The result is then null instead of a near-empty day.
        return best != null && metric == MetricType.PLAYTIME && best.getValue().play < ACTIVE_DAY ? null : best;
    }

    /**
     * The longest single session, closed plus the one running now. Null below a minute.
     */
    public static Profile.@Nullable Session longest(List<Profile.Session> sessions, Profile.@Nullable Session live) {
        // A live session is considered only once it has positive play. Because it is seeded first,
        // a closed session must strictly exceed it to replace it.
        Profile.Session best = live != null && live.totals.play > 0 ? live : null;
        for (Profile.Session session : sessions) {
            if (best == null || session.totals.play > best.totals.play) {
                best = session;
            }
        }
        // Sessions under 60 seconds of play are reported as none.
        return best != null && best.totals.play >= 60 ? best : null;
    }

    /** The place you spend the most time, by accrued playtime, or null when there are none. */
    public static Profile.@Nullable Place favourite(Profile data) {
        Profile.Place best = null;
        for (Profile.Place place : data.places.values()) {
            if (best == null || place.play > best.play) {
                best = place;
            }
        }
        // If every place has zero play, the first place is still chosen by the loop, but it is
        // rejected here.
        return best != null && best.play > 0 ? best : null;
    }

    /*
     * Levels: the play time at which a level begins grows with the square of the level above 1.
     */

    /** The level a given amount of play time reaches. Starts at 1. */
    public static int level(double play) {
        double minutes = Math.max(0, play) / 60.0;
        // Example: 3600 s is 60 minutes, and 60 / 15 = 4, whose square root is 2, so the level is
        // floor(2) + 1 = 3. Negative play is clamped to level 1.
        return (int) Math.floor(Math.sqrt(minutes / LEVEL_MINUTES)) + 1;
    }

    /** The play time (seconds) at which {@code level} begins. */
    public static double levelStart(int level) {
        double n = level - 1;
        // This is the inverse of level. Level 3 starts at 2² × 15 × 60 = 3600 s and level 4 at
        // 8100 s.
        return n * n * LEVEL_MINUTES * 60.0;
    }

    /** 0..1 progress toward the next level. */
    public static double levelProgress(double play) {
        int level = level(play);
        double from = levelStart(level);
        double to = levelStart(level + 1);
        // Example: 5850 s is level 3, which runs from 3600 to 8100, so progress is 2250 / 4500 =
        // 0.5.
        return (play - from) / (to - from);
    }

    /**
     * How you play, judged by actions per hour played.
     */
    public enum PlayStyle {
        FIGHTER("Fighter", "swords", "hits and takedowns"),
        MINER("Miner", "pickaxe", "blocks mined"),
        BUILDER("Builder", "hammer", "blocks placed"),
        EXPLORER("Explorer", "compass", "blocks travelled"),
        SOCIAL("Socialite", "message-circle", "messages sent");

        public final String label;
        public final String icon;
        /** Shown after the per-hour figure. */
        public final String unit;

        PlayStyle(String label, String icon, String unit) {
            this.label = label;
            this.icon = icon;
            this.unit = unit;
        }

        /** Actions of this style per hour played. */
        public double rate(PlayerStats stats) {
            // Play time is floored at a quarter hour, so a few minutes of play cannot inflate the
            // per-hour rates.
            double hours = Math.max(stats.play / 3600.0, 0.25);
            return switch (this) {
                // Each kill is weighted as six hits.
                case FIGHTER -> (stats.hits + 6.0 * stats.allKills()) / hours;
                case MINER -> stats.broken / hours;
                case BUILDER -> stats.placed / hours;
                case EXPLORER -> stats.distance() / hours;
                case SOCIAL -> stats.chat / hours;
            };
        }

        /** The rate that saturates this style's score at ~63%. */
        double reference() {
            // At a rate equal to the reference, score gives 1 − e⁻¹ ≈ 0.63. Twice the reference
            // gives about 0.86.
            return switch (this) {
                case FIGHTER -> 90;
                case MINER -> 260;
                case BUILDER -> 200;
                case EXPLORER -> 3200;
                case SOCIAL -> 12;
            };
        }

        /** 0..1; an exponential saturation. */
        public double score(PlayerStats stats) {
            // Example: a miner at 130 blocks per hour scores 1 − e^(−0.5) ≈ 0.39.
            return 1.0 - Math.exp(-rate(stats) / reference());
        }
    }

    /** The dominant style, or null when nothing is far enough above baseline to call. */
    public static @Nullable PlayStyle archetype(PlayerStats stats) {
        PlayStyle winner = null;
        // margin is both the minimum score to qualify and the best score seen so far.
        double margin = 0.12;
        for (PlayStyle style : PlayStyle.values()) {
            double score = style.score(stats);
            // A strict comparison means that on a tie the style declared earlier in the enum wins.
            if (score > margin) {
                margin = score;
                winner = style;
            }
        }
        // Needs ten minutes of play before a style means anything.
        return stats.play < 600 ? null : winner;
    }
}
