/*
 * Runs the friends feature inside one started mod, with the tests in a fixed order sharing the
 * friends list, the client, the world and the profile page, so each test begins from what the
 * earlier ones left. The list is seeded from a friends.json written before start; names are typed
 * and submitted through the page's dev hooks, and presence comes from the tab list the connection
 * returns and the players in the world. After each test the tab list is emptied and the world
 * keeps only your player, but the friends list carries over.
 */
package dev.bellevo.friends;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import dev.bellevo.TestGame;
import dev.bellevo.TestWorld;
import dev.bellevo.friends.Friends.PresenceState;
import dev.bellevo.hud.Toasts;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.profile.ProfilePage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_1041;
import net.minecraft.class_1068;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_8685;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Friends: the list on the Profile page's Friends view, kept in friends.json, settled and seen in game. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FriendsTest {
    /**
     * Static, so the seeded file, the started mod and the page last across every test in the
     * class.
     */
    @TempDir static Path game;
    static final UUID ALEX = UUID.randomUUID();
    /**
     * Returned by the connection for both tab-list queries, so a test changes who is online just
     * by editing it.
     */
    static final List<class_640> tab = new ArrayList<>();
    /**
     * Null except during the sixth test, which sets it and clears it again.
     */
    static class_642 server;
    static class_310 client;
    static final TestWorld world = new TestWorld();
    static final TestWorld.Player me = new TestWorld.Player("Player");
    static ProfilePage page;

    @BeforeAll
    static void start() throws Exception {
        Path file = game.resolve("config/bellevo/friends/friends.json");
        Files.createDirectories(file.getParent());
        // Two entries: the first has an account id and the larger added value, the second has no
        // id; they are read back with the larger added value first, and later additions go in
        // front of both.
        Files.writeString(file, """
                {"version":1,"friends":[{"id":"alex0001","kind":"player","name":"Alex","uuid":"%s","added":2},
                {"id":"notch001","kind":"player","name":"Notch","added":1}],"me":{}}""".formatted(ALEX));
        // Points the mod at the temporary game directory that holds the seeded file.
        System.setProperty("bellevo.gameDir", game.toString());
        class_634 connection = new class_634() {
            @Override public Collection<class_640> method_2880() { return tab; }
            @Override public Collection<class_640> method_45732() { return tab; }
        };
        // The connection and the current server are read from the fields above at each call, so
        // later changes to them show up at once.
        client = new class_310(new class_1041(0L, 854, 480)) {
            @Override public class_634 method_1562() { return connection; }
            @Override public class_642 method_1558() { return server; }
        };
        TestGame.startMod();
        // The page is built only after the profile module is running.
        assertTrue(TestGame.tickUntil(client, () -> ModuleHost.moduleActive("profile")));
        world.players.add(me);
        client.field_1687 = world;
        client.field_1724 = me;
        VisualManager.acquire("test");
        page = new ProfilePage();
        page.dev("view", "friends");
        page.show(-10, 0, 0); // entered long ago: the friends view is in place
        ticks();
    }

    @AfterEach
    void leaveTheOthers() {
        tab.clear();
        world.players.retainAll(List.of(me));
    }

    /** Ten client ticks, one friends round, and a frame of the page. */
    static void ticks() {
        for (int i = 0; i < 10; i++) TestGame.tick(client);
        TestGame.frame(ui -> page.render(ui, 1, 1, false));
    }

    /**
     * Enters the name in the page's input and submits it, as a user would.
     */
    static void type(String name) {
        page.dev("friends", "type;" + name);
        page.dev("friends", "submit");
    }

    static List<String> names() {
        return Friends.list().stream().map(Friend::name).toList();
    }

    static Friend named(String name) {
        return Friends.list().stream().filter(f -> f.name().equals(name)).findFirst().orElseThrow();
    }

    /**
     * A tab-list entry for the profile, its skin derived from that profile.
     */
    static class_640 listed(GameProfile profile) {
        return new class_640() {
            @Override public GameProfile method_2966() { return profile; }
            @Override public class_8685 method_52810() { return class_1068.method_52854(profile); }
        };
    }

    @Test @Order(1)
    void startReadsTheListAndANameTypedOnThePageIsAddedOnceButNotYourOwn() {
        assertEquals(List.of("Alex", "Notch"), names());
        // Surrounding spaces are trimmed; a repeat in another case, your own player's name and a
        // name with a space are all refused.
        type(" Steve ");
        assertEquals(List.of("Steve", "Alex", "Notch"), names());
        type("STEVE");
        type("player");
        type("no one");
        assertEquals(List.of("Steve", "Alex", "Notch"), names());
    }

    @Test @Order(2)
    void aRemovedFriendIsPutBackInPlaceByUndo() {
        Friend alex = named("Alex");
        int at = Friends.list().indexOf(alex);
        page.dev("friends", "remove;alex");
        assertFalse(Friends.list().contains(alex));
        ticks(); // the Undo button is laid out when the notice is drawn
        page.dev("friends", "undo");
        // Undo restores the friend at the index it had, not at the front.
        assertEquals(at, Friends.list().indexOf(alex));
    }

    @Test @Order(3)
    void theListIsSavedOnTheWayDownAndReadBack() {
        type("Jeb_");
        // Firing the client-stopping event writes the file; reading it back gives the same names,
        // ids and order, and the seeded account id survives.
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        List<Friend> saved = FriendStore.load(game.resolve("config/bellevo/friends/friends.json")).friends();
        assertEquals(names(), saved.stream().map(Friend::name).toList());
        assertEquals(Friends.list().stream().map(f -> f.id).toList(), saved.stream().map(f -> f.id).toList());
        assertEquals(ALEX, saved.get(names().indexOf("Alex")).uuid());
    }

    @Test @Order(4)
    void aNameIsSettledByTheOnlineModeProfileWithItInTheTabList() throws InterruptedException {
        type("dinnerbone");
        type("Grumm");
        // The name service (the stand-in server's address) is not running here: the answer is FAILED, asked again later.
        assertTrue(TestGame.tickUntil(client, () -> named("dinnerbone").lookup() == Friend.Lookup.FAILED));
        UUID id = UUID.randomUUID();
        tab.add(listed(new GameProfile(id, "Dinnerbone")));
        // The first name appears under a random id and different capitalisation; the second under
        // the offline-mode id derived from "OfflinePlayer:" and its name, which must not settle
        // it.
        tab.add(listed(new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Grumm".getBytes()), "Grumm")));
        ticks();
        // After the round the friend takes the tab list's spelling and id, and its lookup turns
        // FOUND.
        Friend dinnerbone = named("Dinnerbone");
        assertEquals(id, dinnerbone.uuid());
        assertEquals(Friend.Lookup.FOUND, dinnerbone.lookup());
        // An offline-mode id proves nothing about the name.
        assertNull(named("Grumm").uuid());
    }

    @Test @Order(5)
    void presenceComesFromTheTabListAndTheWorldAndLeavingIsRememberedWithThePlace() {
        // A friend in the tab list is ONLINE, one standing 12 blocks away in the world is NEARBY
        // with that distance, and any other is OFFLINE; here counts the two present.
        tab.add(listed(new GameProfile(ALEX, "Alex")));
        TestWorld.Player steve = new TestWorld.Player("Steve");
        steve.x = 12;
        world.players.add(steve);
        ticks();
        assertEquals(PresenceState.ONLINE, Friends.presence(named("Alex")).state());
        Friends.Presence nearby = Friends.presence(named("Steve"));
        assertEquals(PresenceState.NEARBY, nearby.state());
        assertEquals(12, nearby.distance(), 0.01);
        assertEquals(PresenceState.OFFLINE, Friends.presence(named("Notch")).state());
        assertEquals(2, Friends.here());

        // Once off the tab list the friend goes OFFLINE, but the time and place of the last
        // sighting are kept; with no server set, the place is Minecraft.
        tab.clear();
        ticks();
        Friend alex = named("Alex");
        assertEquals(PresenceState.OFFLINE, Friends.presence(alex).state());
        assertTrue(alex.seen() > System.currentTimeMillis() - 5_000);
        assertEquals("Minecraft", alex.place());
    }

    @Test @Order(6)
    void aSightingIsRenewedAtOnceOnAnotherServerWhichIsNamedByItsAddressWhenUnnamed() {
        tab.add(listed(new GameProfile(ALEX, "Alex")));
        ticks();
        Friend alex = named("Alex");
        long seen = alex.seen();
        ticks();
        assertEquals(seen, alex.seen(), "a sighting within five seconds in the same place is not renewed");
        // A server carrying the default name counts as unnamed, so the place becomes its address;
        // a change of place renews the sighting at once, even within five seconds.
        server = new class_642();
        server.field_3752 = "Minecraft Server";
        server.field_3761 = "play.example.net";
        ticks();
        assertEquals("play.example.net", alex.place());
        // Cleared so the later tests run with no server.
        server = null;
    }

    @Test @Order(7)
    void middleClickOnAPlayerAddsThenRemovesThem() {
        TestWorld.Player jens = new TestWorld.Player("jeb_jens");
        // The crosshair hit is the player entity itself.
        client.field_1765 = new class_3966() {
            @Override public class_1297 method_17782() { return jens; }
        };
        // The first click adds the player at the front with their account id and shows a toast; a
        // second click on the same player removes them.
        assertTrue(Friends.middleClick(client));
        Friend added = Friends.list().getFirst();
        assertEquals("jeb_jens", added.name());
        assertEquals(jens.profile.id(), added.uuid());
        assertEquals("Added jeb_jens", Toasts.toasts().getFirst().message());
        assertTrue(Friends.middleClick(client));
        assertFalse(Friends.list().contains(added));
        // Cleared so the hit does not reach later tests.
        client.field_1765 = null;
    }

    @Test @Order(8)
    void aFriendIsFollowedByAccountThroughARenameAndNotTakenForAnotherAccountWithTheirName() {
        // Another account now holds the friend's old name while the friend's account shows under a
        // new one: the friend follows the account and takes the new name, and the other account is
        // not counted, so here is one.
        tab.add(listed(new GameProfile(UUID.randomUUID(), "Alex")));
        tab.add(listed(new GameProfile(ALEX, "Alex_2")));
        ticks();
        Friend alex = named("Alex_2");
        assertEquals(ALEX, alex.uuid());
        assertEquals(PresenceState.ONLINE, Friends.presence(alex).state());
        assertEquals(1, Friends.here());
    }
}
