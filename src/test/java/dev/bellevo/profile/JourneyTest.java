/*
 * Feeds points through Journey.add and reads back segments, point count and length, covering where
 * segments split, which points are dropped, the caps on size and the save and load round trip.
 */
package dev.bellevo.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The route format the journey map draws: segments, their limits and the saved form. */
class JourneyTest {
    @Test
    void aLonePointBeforeAJumpIsDroppedAndTheGapIsNoDistance() {
        Journey journey = new Journey(0, "World");
        journey.add("minecraft:overworld", 0, 0, 0, false);
        // The true flag opens a new segment and adds no distance, leaving (0,0) alone in the old
        // segment, which is dropped.
        journey.add("minecraft:overworld", 500, 0, 1, true);
        // Going from (500,0) to (503,4) is 5 blocks, and the nether pair adds 10, which gives the
        // length of 15.
        journey.add("minecraft:overworld", 503, 4, 2, false);
        journey.add("minecraft:the_nether", 62, 0, 3, false);
        journey.add("minecraft:the_nether", 62, 10, 4, false);
        assertEquals(List.of(2, 2), journey.segments.stream().map(Journey.Segment::size).toList());
        assertEquals(4, journey.points());
        assertEquals(15, journey.length(), 1e-6);

        Journey loaded = Journey.load(journey.save());
        assertEquals(List.of("minecraft:overworld", "minecraft:the_nether"), loaded.segments.stream().map(s -> s.dimension).toList());
        // Both segments hold two points, and the nether one, 10 blocks long against 5, is the one
        // named as main.
        assertEquals(List.of(4, 15.0, "minecraft:the_nether"), List.of(loaded.points(), loaded.length(), loaded.mainDimension()));
    }

    @Test
    void aLongRouteIsHalvedKeepingItsEndsAndOnlyTheNewestSegmentsAreKept() {
        Journey journey = new Journey(0, "World");
        // MAX_POINTS + 1 points in a line overflow the cap. The 3001 that remain still run from x
        // 0 to 6000, so the length stays 6000.
        for (int i = 0; i <= Journey.MAX_POINTS; i++) journey.add("minecraft:overworld", i, 0, i, false);
        Journey.Segment route = journey.segments.getFirst();
        assertEquals(List.of(3001, 0f, 6000f), List.of(journey.points(), route.xs.getFloat(0), route.xs.getFloat(route.size() - 1)));
        assertEquals(6000, journey.length(), 1e-6);

        for (int i = 0; i < Journey.MAX_SEGMENTS; i++) {
            // Each pair opens a two-point segment, so MAX_SEGMENTS pairs push the long route out
            // first.
            journey.add("minecraft:overworld", i, 100, i, true);
            journey.add("minecraft:overworld", i, 101, i, false);
        }
        assertEquals(List.of(Journey.MAX_SEGMENTS, 2 * Journey.MAX_SEGMENTS), List.of(journey.segments.size(), journey.points()));
        assertEquals(100f, journey.segments.getFirst().zs.getFloat(0)); // the long route went first
    }
}
