/*
 * Drives the profile module tick by tick in a started game. walk() places a test player in a test
 * world and moves it along x. leave() removes both, which ends the session and writes
 * profile.json. All four tests share one game folder, client and player and run in the set order,
 * so each starts from the totals, sessions and position the one before left behind.
 */
package dev.bellevo.profile;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.TestGame;
import dev.bellevo.TestWorld;
import dev.bellevo.loader.fabric.MenuViews;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.visual.GameEvents;
import dev.bellevo.loader.fabric.visual.LocalProfile;
import dev.bellevo.module.Modules;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Profile: the profile module started with the game counts a session from the game's hooks for the page. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProfileModuleTest {
    /**
     * The folder is static so the seeded profile.json and every later session carry over between
     * the ordered tests.
     */
    @TempDir static Path game;
    static final LocalDate TODAY = LocalDate.now();
    static class_310 client;
    static final TestWorld world = new TestWorld();
    static final TestWorld.Player me = new TestWorld.Player("Player");

    @BeforeAll
    static void start() throws Exception {
        // Just short of level 3 (an hour), yesterday active, today 10 s short of it, and 400 blocks
        // walked: not quite an explorer yet.
        Path file = game.resolve("config/bellevo/profile.json");
        Files.createDirectories(file.getParent());
        // The seed gives yesterday 3540 s and 400 blocks on foot and today 50 s. A done baseline
        // keeps the vanilla import out of these figures.
        Files.writeString(file, """
                {"version":1,"baseline":{"done":true},"days":{"%s":{"play":3540,"foot":400},"%s":{"play":50}}}"""
                .formatted(TODAY.minusDays(1), TODAY));
        client = TestGame.client(game);
        TestGame.startMod();
        assertTrue(TestGame.tickUntil(client, () -> ModuleHost.moduleActive("profile")));
    }

    /** Walks along x for so many ticks. */
    static void walk(int ticks) {
        client.field_1687 = world;
        client.field_1724 = me;
        for (int i = 0; i < ticks; i++) {
            me.x += 0.45;
            // At 220 ticks for 11 s, one tick is 1/20 s, so 0.45 a tick is 9 blocks a second.
            TestGame.tick(client);
        }
    }

    static void leave() {
        client.field_1724 = null;
        client.field_1687 = null;
        TestGame.tick(client);
    }

    static Profile snapshot() {
        return Profile.load(JsonParser.parseString(LocalProfile.snapshot()).getAsJsonObject());
    }

    @Test @Order(1)
    void aTrackedSessionIsInTheSnapshotAndLiftsThePagesLevelStreakAndPlaystyle() throws Exception {
        ProfileSnapshot before = ProfileSnapshot.take();
        // 3540 + 50 = 3590 s is still level 2, and only yesterday reaches a minute, so the streak
        // is 1.
        assertEquals(List.of(2, 1), List.of(before.level, before.streak));
        assertNull(before.archetype);

        walk(220); // 11 s, the first tick of it standing
        GameEvents.onBlockBroken();
        GameEvents.onBlockPlaced();
        Thread.sleep(300); // the page re-reads the snapshot at most every 250 ms
        Profile.Session live = Profiles.live();
        assertEquals("Minecraft", live.place);
        assertEquals(11, live.totals.play, 0.05);
        // 219 × 0.45 = 98.55 blocks, because the standing first tick adds no distance.
        assertEquals(219 * 0.45, live.totals.foot, 0.05);
        assertEquals(List.of(1, 1), List.of(live.totals.broken, live.totals.placed));
        ProfileSnapshot now = ProfileSnapshot.take();
        // Today now has 61 s, which makes it an active day and the streak 2, and 3601 s passes the
        // hour at which level 3 starts.
        assertEquals(List.of(3, 2), List.of(now.level, now.streak));
        assertEquals(ActivityStats.PlayStyle.EXPLORER, now.archetype);

        leave();
        JsonObject saved = JsonParser.parseString(Files.readString(game.resolve("config/bellevo/profile.json"))).getAsJsonObject();
        assertEquals(1, saved.getAsJsonArray("sessions").size());
        // This is the 50 s seed plus the 11 s walked.
        assertEquals(61, saved.getAsJsonObject("days").getAsJsonObject(TODAY.toString()).get("play").getAsDouble(), 0.05);
    }

    @Test @Order(2)
    void aTeleportOrAnotherDimensionStartsANewJourneySegmentAndIsNoDistance() {
        walk(60);
        me.x += 1000;
        walk(40);
        world.dimension = "minecraft:the_nether";
        me.x /= 8;
        walk(40);
        Journey journey = snapshot().journey;
        assertEquals(List.of("minecraft:overworld", "minecraft:overworld", "minecraft:the_nether"),
                journey.segments.stream().map(s -> s.dimension).toList());
        assertTrue(journey.segments.stream().allMatch(s -> s.size() >= 2));
        // The limit is 140 × 0.45 = 63 blocks, so neither the 1000-block jump nor the move to x /
        // 8 can have been drawn.
        assertTrue(journey.length() < 140 * 0.45, "a jump is not drawn as a line");
        // Only the teleport and the change of dimension were no walk.
        assertEquals(138 * 0.45, snapshot().days.get(TODAY).foot - 219 * 0.45, 0.1);
        // Restored so the later tests walk in the overworld.
        world.dimension = "minecraft:overworld";
        leave();
    }

    @Test @Order(3)
    void yourHitFollowedByADeathIsYourKillAndYourDeathIsMarked() {
        // A single tick puts the player and world in place before the events arrive.
        walk(1);
        TestWorld.Player foe = new TestWorld.Player("Foe");
        class_1297 zombie = new class_1297() {
            @Override public int method_5628() { return 7; }
        };
        // Damage passed the player's own method_5628() value counts as the player's hit, and event
        // 3 right after it makes the foe a kill.
        GameEvents.onDamage(foe, me.method_5628());
        GameEvents.onEntityEvent(foe, (byte) 3);
        // The value 42 isn't the player's, so the event 3 that follows scores nothing. After the
        // player's own hit, event 2 doesn't end the chain and the later event 3 counts.
        GameEvents.onDamage(zombie, 42); // someone else's hit
        GameEvents.onEntityEvent(zombie, (byte) 3);
        GameEvents.onDamage(zombie, me.method_5628());
        GameEvents.onEntityEvent(zombie, (byte) 2); // hurt, not dead
        GameEvents.onEntityEvent(zombie, (byte) 3);
        GameEvents.onDeath();
        Profile profile = snapshot();
        PlayerStats live = PlayerStats.load(JsonParser.parseString(LocalProfile.snapshot()).getAsJsonObject().getAsJsonObject("live"));
        // The foe counts as a kill and the zombie as a mob kill, and the marks list both kills
        // before the death, in order.
        assertEquals(List.of(2, 1, 1, 1), List.of(live.hits, live.kills, live.mobKills, live.deaths));
        assertEquals(List.of("kill", "kill", "death"), profile.journey.marks.stream().map(Journey.Mark::type).toList());
        leave();
    }

    @Test @Order(4)
    void aSettingChangedMidSessionRestartsTheModuleButLeavesOneSession() throws Exception {
        // Earlier tests already left sessions, so the count is relative.
        int before = snapshot().sessions.size();
        walk(40);
        // The wait below takes a rise of more than one over this revision as the sign that the
        // module restarted.
        long owner = LocalProfile.revision();
        Modules.PROFILE.middleClick.set(false); // as the settings panel edits it; the menu's tick flushes it
        MenuViews.flush();
        assertTrue(TestGame.tickUntil(client, () -> LocalProfile.revision() > owner + 1), "the module restarted");
        walk(40);
        leave();
        List<Profile.Session> sessions = snapshot().sessions;
        assertEquals(before + 1, sessions.size());
        // Each walk of 40 ticks is 2 s, so at least 4 s means one session holds both halves.
        assertTrue(sessions.getLast().totals.play >= 4, "both halves of the visit are one session");
    }
}
