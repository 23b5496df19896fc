package dev.bellevo.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The page's figures: streaks over active days, the level curve and the playstyle call. */
class ActivityStatsTest {
    static final LocalDate TODAY = LocalDate.of(2024, 3, 1);

    @Test
    void aStreakRunsThroughActiveDaysUpToTodayOrYesterdayAndAGapEndsIt() {
        Profile profile = new Profile();
        // Active (a minute or more): Feb 29, then Feb 25-27; Feb 28 is one breath short.
        for (int back : new int[] {1, 3, 4, 5}) profile.day(TODAY.minusDays(back)).play = 60;
        profile.day(TODAY.minusDays(2)).play = 59.9;
        profile.day(TODAY).play = 10; // today not played enough yet: the run ends yesterday
        assertEquals(List.of(1, 3, 4), List.of(ActivityStats.streak(profile, TODAY), ActivityStats.bestStreak(profile),
                ActivityStats.activeDays(profile)));
        profile.day(TODAY).play = 60;
        assertEquals(2, ActivityStats.streak(profile, TODAY));
    }

    @Test
    void eachLevelStartsWhereTheCurveSaysAndProgressRunsBetween() {
        for (int level = 1; level <= 100; level++) {
            assertEquals(level, ActivityStats.level(ActivityStats.levelStart(level)));
            assertEquals(Math.max(1, level - 1), ActivityStats.level(ActivityStats.levelStart(level) - 0.5));
        }
        assertEquals(List.of(1, 2, 3), List.of(ActivityStats.level(-5), ActivityStats.level(900), ActivityStats.level(3600)));
        assertEquals(0.5, ActivityStats.levelProgress(5850), 1e-9);
    }

    @Test
    void aPlaystyleIsCalledAfterTenMinutesWhenOneStandsOut() {
        PlayerStats stats = new PlayerStats();
        stats.play = 599;
        stats.broken = 1000;
        assertNull(ActivityStats.archetype(stats));
        stats.play = 3600;
        assertEquals(ActivityStats.PlayStyle.MINER, ActivityStats.archetype(stats));
        stats.broken = 30; // 30 an hour: under the 0.12 margin
        assertNull(ActivityStats.archetype(stats));
        stats.hits = 60;
        stats.kills = 5; // (60 + 6 × 5) an hour
        assertEquals(ActivityStats.PlayStyle.FIGHTER, ActivityStats.archetype(stats));
    }
}
