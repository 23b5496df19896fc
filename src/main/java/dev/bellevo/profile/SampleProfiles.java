/*
 * Builds a fixed, reproducible Profile from a seeded Random and a constant day, so every run
 * yields the same numbers. create sets a lifetime baseline, then walks 74 days from oldest to
 * newest, skipping some. For each remaining day it derives play time, a distance split and counts,
 * records a session and adds place time. It finishes by generating a journey. live takes that
 * profile's entry for the constant day and rescales its movement so the total distance matches the
 * journey length.
 */
package dev.bellevo.profile;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Random;

/** Deterministic sample profile data. */
final class SampleProfiles {

    /** Whether the sample data includes a live journey. */
    static final boolean LIVE_JOURNEY = true;
    private static final LocalDate TODAY = LocalDate.of(2026, 9, 27);

    private SampleProfiles() {}

    static LocalDate today() {
        return TODAY;
    }

    static Profile create() {
        // Every value below comes from this one seeded sequence, and journey() draws from it last,
        // so adding, removing or reordering any draw changes all later numbers.
        Random random = new Random(1927);
        Profile profile = new Profile();
        profile.name = "Player";
        profile.since = TODAY.minusDays(73);
        profile.imported = true;
        profile.importedWorlds = 4;
        PlayerStats base = profile.baseline;
        base.play = 348_060;
        base.foot = 88_400;
        base.sprint = 61_200;
        base.swim = 4_100;
        base.glide = 38_700;
        base.ride = 9_300;
        base.fly = 12_800;
        base.broken = 41_870;
        base.placed = 29_410;
        base.hits = 6_120;
        base.kills = 43;
        base.mobKills = 1_288;
        base.deaths = 97;
        base.chat = 540;

        // i counts days back from the constant day, 73 down to 0: 74 days, oldest first.
        for (int i = 73; i >= 0; i--) {
            LocalDate day = TODAY.minusDays(i);
            boolean weekend = day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
            // Only days more than nine back may be skipped, with an 8% chance on weekends and 30%
            // on weekdays, so the last ten days, the current one included, always get an entry.
            if (i > 9 && random.nextFloat() < (weekend ? 0.08f : 0.3f)) continue;
            double hours = weekend ? 2.2 + random.nextGaussian() * 1.0 : 1.05 + random.nextGaussian() * 0.55;
            // Play time grows toward the most recent days.
            hours *= 0.75 + 0.5 * (73 - i) / 73.0;
            if (i >= 19 && i <= 23) hours += 1.6; // a stretch of longer sessions
            if (i == 0) hours = 1.4;
            // The 0.2 hour floor stops a low Gaussian draw from giving zero or negative play.
            hours = Math.max(0.2, hours);

            PlayerStats dayStats = profile.day(day);
            dayStats.play = hours * 3_600;
            // Distance is derived from time at a believable pace, then split by style.
            double pace = 1.1 + random.nextFloat() * 1.4; // blocks per second
            // For example, 1.5 hours is 5,400 seconds; at a pace of 2 that gives 10,800 blocks.
            double distance = dayStats.play * pace;
            // The fixed shares add up to 0.77 and glide adds 0.18 to 0.28, so the split totals 95%
            // to 105% of the distance.
            dayStats.foot = distance * 0.34;
            dayStats.sprint = distance * 0.30;
            dayStats.glide = distance * (0.18 + random.nextFloat() * 0.10);
            dayStats.swim = distance * 0.04;
            dayStats.ride = distance * 0.06;
            dayStats.fly = distance * 0.03;
            dayStats.broken = (int) (hours * (170 + random.nextInt(160)));
            dayStats.placed = (int) (hours * (90 + random.nextInt(150)));
            dayStats.hits = (int) (hours * (35 + random.nextInt(70)));
            dayStats.kills = random.nextFloat() < 0.4f ? random.nextInt(4) : 0;
            dayStats.mobKills = (int) (hours * (6 + random.nextInt(14)));
            dayStats.deaths = random.nextFloat() < 0.5f ? 1 + random.nextInt(2) : 0;
            dayStats.chat = (int) (hours * (2 + random.nextInt(7)));

            long start = day.atTime(19, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // The first name is picked 55% of the time; otherwise a second draw picks the middle
            // name with 60% odds, which is 27% overall, leaving 18% for the last.
            String place = random.nextFloat() < 0.55f ? "Hypixel" : random.nextFloat() < 0.6f ? "Ember Vale" : "Aurora";
            profile.addSession(new Profile.Session(start, place, dayStats.copy()));
            // Place time is keyed by the lower-cased name, with the original name kept as the
            // label.
            profile.place(place.toLowerCase(), place).play += dayStats.play;
        }
        // Extra time on Hypixel outside the sampled days.
        profile.place("hypixel", "Hypixel").play += 72_000;
        profile.topSpeed = 31.4;
        profile.journey = journey(random);
        return profile;
    }

    static Profile.Session live(Profile profile) {
        PlayerStats stats = profile.days.get(TODAY).copy();
        // Dividing by at least 1 avoids division by zero; e.g. a journey length of 3,000 against a
        // day distance of 12,000 scales movement by 0.25. create always fills the constant day,
        // since i = 0 is never skipped.
        double scale = profile.journey == null ? 1 : profile.journey.length() / Math.max(1, stats.distance());
        stats.foot *= scale;
        stats.sprint *= scale;
        stats.swim *= scale;
        stats.glide *= scale;
        stats.ride *= scale;
        stats.fly *= scale;
        long start = TODAY.atTime(20, 12).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return new Profile.Session(start, "Ember Vale", stats);
    }

    /** A winding overland route with a death and two kills marked along it. */
    private static Journey journey(Random random) {
        long start = TODAY.atTime(20, 12).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        Journey result = new Journey(start, "Ember Vale");
        String overworld = "minecraft:overworld";
        double x = 214, z = -96, heading = 0.6;
        int time = 0;
        // 520 steps: 260 slow ones of 2.3, then 70 fast ones of 6.5 steering toward the starting
        // point (214, -96), then 190 of 2.1 turning by 0.028 radians each.
        for (int i = 0; i < 520; i++) {
            heading += Math.sin(i * 0.045) * 0.06 + random.nextGaussian() * 0.05;
            // Slow steps, then a fast stretch heading back toward the start, then a slow curve.
            double step = i < 260 ? 2.3 : i < 330 ? 6.5 : 2.1;
            if (i >= 260 && i < 330) heading += (Math.atan2(-96 - z, 214 - x) - heading) * 0.04;
            if (i >= 330) heading += 0.028;
            x += Math.cos(heading) * step;
            z += Math.sin(heading) * step;
            // Time advances by 1 per fast step and by 2 or 3 otherwise.
            time += i >= 260 && i < 330 ? 1 : 2 + random.nextInt(2);
            result.add(overworld, (float) x, (float) z, time, false);
            // Marks are placed after the point is added, so each sits on the step just recorded.
            if (i == 150) result.mark("death", overworld, (float) x, (float) z, time);
            if (i == 90 || i == 420) result.mark("kill", overworld, (float) x, (float) z, time);
        }
        return result;
    }
}
