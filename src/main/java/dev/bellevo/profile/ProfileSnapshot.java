/*
 * Derives every ActivityStats figure once in the constructor, from Profiles' data, today's
 * date and the live session, so a screen can read consistent fields without recomputing. take is
 * the only way to build one.
 */
package dev.bellevo.profile;

import java.time.LocalDate;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Aggregates derived once from the loaded {@link Profile}.
 */
final class ProfileSnapshot {

    final Profile data;
    final LocalDate today;

    final PlayerStats lifetime;
    final PlayerStats week;
    final PlayerStats lastWeek;

    final Profile.@Nullable Session live;
    final int streak;
    final int bestStreak;
    final int activeDays;
    final int level;
    final double levelProgress;
    /** Play still needed for the next level. */
    final double toNextLevel;
    final ActivityStats.@Nullable PlayStyle archetype;
    final Profile.@Nullable Session longest;
    final Map.@Nullable Entry<LocalDate, PlayerStats> busiest;
    final Profile.@Nullable Place favourite;

    private ProfileSnapshot(Profile data, LocalDate today, Profile.@Nullable Session live) {
        this.data = data;
        this.today = today;
        this.live = live;
        lifetime = ActivityStats.lifetime(data);
        week = ActivityStats.range(data, today, 7);
        // The same seven-day window shifted back a week, so trend compares like periods.
        lastWeek = ActivityStats.range(data, today.minusDays(7), 7);
        streak = ActivityStats.streak(data, today);
        // A stored best below the running streak is lifted to it: current 5 with stored best 3
        // gives 5.
        bestStreak = Math.max(streak, ActivityStats.bestStreak(data));
        activeDays = ActivityStats.activeDays(data);
        level = ActivityStats.level(lifetime.play);
        levelProgress = ActivityStats.levelProgress(lifetime.play);
        // For example, levelStart(level + 1) of 100 with lifetime play of 80 gives 20.
        toNextLevel = ActivityStats.levelStart(level + 1) - lifetime.play;
        archetype = ActivityStats.archetype(lifetime);
        // The live session is included, so an ongoing session can count as the longest.
        longest = ActivityStats.longest(data.sessions, live);
        busiest = ActivityStats.busiest(data, MetricType.PLAYTIME);
        favourite = ActivityStats.favourite(data);
    }

    /** Takes a snapshot of the current data. */
    static ProfileSnapshot take() {
        return new ProfileSnapshot(
            Profiles.data(),
            Profiles.today(),
            Profiles.live()
        );
    }

    /** Week-on-week change in a metric, or NaN when last week's value is not positive. */
    double trend(MetricType metric) {
        double now = metric.of(week);
        double before = metric.of(lastWeek);
        // Last week 10 and this week 15 give 0.5 (+50%); last week 0 gives NaN instead of dividing
        // by zero.
        return before <= 0 ? Double.NaN : (now - before) / before;
    }
}
