/*
 * Connects the FriendBook to the running game. init() loads the saved file into the book and
 * registers tick, disconnect and shutdown hooks. Every tenth tick, tick() starts pending name
 * look-ups, rebuilds the presence map from the connection's player entries and the world's
 * players, runs FriendService and saves when due. Each tick a changed book is handed on to
 * PlayerMetadata. Edits go through the book and then set the dirty
 * flags through changed(), and save() writes the whole list plus the local user. Look-up answers
 * arrive on the future's completion, but each is handed to class_310.method_1551().execute(...)
 * before it touches the book or the static fields.
 */
package dev.bellevo.friends;

import com.mojang.authlib.GameProfile;

import dev.bellevo.hud.Toasts;
import dev.bellevo.loader.fabric.AccountInfo;
import dev.bellevo.loader.fabric.PlayerMetadata;
import dev.bellevo.loader.fabric.visual.NickContract;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.Modules;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_11891;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_742;
import net.minecraft.class_9296;
import net.minecraft.class_9334;

import org.jspecify.annotations.Nullable;

public final class Friends {
    /**
     * OFFLINE is the state given to anyone absent from the current presence map.
     */
    public enum PresenceState { NEARBY, ONLINE, OFFLINE }
    /** Where a friend is seen right now. */
    public record Presence(PresenceState state, float distance, @Nullable class_640 info) {
        /**
         * AWAY is the shared default: offline, zero distance, no class_640 entry.
         */
        static final Presence AWAY = new Presence(PresenceState.OFFLINE, 0, null);
    }
    /** What adding someone said: the entry (new or already there), or the reason it could not be added. */
    public record AddResult(@Nullable Friend friend, @Nullable String problem, boolean existed) {}

    // Everything that can be decided without the game lives in the book; what is left here only talks to the game and keeps what changes.
    private static final FriendBook BOOK = new FriendBook();
    /**
     * SAVE_SOON is how long after the last change a list save waits, in milliseconds.
     */
    private static final long SAVE_SOON = 2_000;
    /**
     * SAVE_SEEN is the minimum gap between saves caused only by new sightings.
     */
    private static final long SAVE_SEEN = 60_000;
    /**
     * RETRY is how long a failed look-up waits before it may be asked again.
     */
    private static final long RETRY = 60_000;

    /**
     * Replaced by the loaded value in init(), and written out together with the list.
     */
    private static FriendStore.LocalUser me = new FriendStore.LocalUser();

    /**
     * Replaced whole each tenth tick and emptied on disconnect. It is built as an IdentityHashMap,
     * so it is keyed by the exact Friend object.
     */
    private static Map<Friend, Presence> presence = Map.of();
    // When a friend's look-up last failed, by friend id; Long.MAX_VALUE while one is out.
    private static final Map<String, Long> failedAt = new HashMap<>();
    // Pretended presence for the dev steps, keyed by name; it wins over what is seen.
    private static final Map<String, Presence> devPresence = new HashMap<>();
    /**
     * Count of look-ups whose answers are still out; ask() increments it and the answer handler
     * decrements it.
     */
    private static int asking;
    /**
     * dirty covers list and local-user changes, and seenDirty covers sightings alone; each has its
     * own save timing.
     */
    private static boolean dirty, seenDirty;
    /**
     * dirtyAt is the time of the latest change, and seenSavedAt the time of the last save of any
     * kind.
     */
    private static long dirtyAt, seenSavedAt;
    private static int ticks;
    /** The book generation PlayerMetadata holds, and the handle of that snapshot. */
    private static int shared = -1;
    private static AutoCloseable snapshot = () -> {};

    private Friends() {}

    public static void init() {
        // Whatever FriendStore.load returns is used as is; its friends() order is the file order.
        FriendStore.FriendsFile saved = FriendStore.load(file());
        // From the bottom up, so the first on the file lands on top again, not reversed by reloading.
        for (int i = saved.friends().size() - 1; i >= 0; i--) BOOK.add(saved.friends().get(i));
        // Set after the friends are added, replacing the default LocalUser.
        me = saved.me();

        ClientTickEvents.END_CLIENT_TICK.register(Friends::tick);
        // Leaving a server means there is no one left to show.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> { presence = Map.of(); save(); }));
        // Written out on the way down, so whatever changed in the last two seconds is not lost.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> save());
        // Logged only when the list is not empty.
        if (!BOOK.isEmpty()) VisualManager.LOGGER.info("Friends: {} on the list", BOOK.size());
    }

    /**
     * The same folder also holds identity.key, which token() reads.
     */
    static Path folder() { return FabricLoader.getInstance().getConfigDir().resolve("bellevo").resolve("friends"); }
    private static Path file() { return folder().resolve("friends.json"); }

    // Reads. What the world needs about your friends, answered from the book with a few game readings to go with them.

    /** Everyone on the list, newest first. */
    public static List<Friend> list() { return BOOK.all(); }
    public static int count() { return BOOK.size(); }
    public static int generation() { return BOOK.generation(); }

    /** Whether this player, or the profile a mannequin wears, is a friend. */
    public static boolean is(class_1297 entity) {
        // Returns early so an empty list costs nothing per entity.
        if (BOOK.isEmpty()) return false;
        if (entity instanceof class_1657 player) {
            // The profile's id and name are both passed, so find()'s id-first and name-fallback
            // rules apply.
            GameProfile profile = player.method_7334();
            return BOOK.matches(profile.id(), profile.name());
        }
        if (entity instanceof class_11891 mannequin) {
            // A mannequin with no profile component, or one without a name, is never a friend.
            GameProfile profile = profile(mannequin);
            return profile != null && BOOK.matches(profile.id(), profile.name());
        }
        return false;
    }

    public static boolean is(@Nullable UUID id, @Nullable String name) { return BOOK.matches(id, name); }

    /** The friend this person is, whatever they call themselves now. */
    public static @Nullable Friend find(@Nullable UUID id, @Nullable String name) { return BOOK.find(id, name); }

    /** How this friend is seen right now. */
    public static Presence presence(Friend friend) {
        // Dev overrides are keyed by Friend.key of the entry's name, so for a Bellevo entry that is
        // its username.
        Presence fake = devPresence.isEmpty() ? null : devPresence.get(Friend.key(friend.name));
        if (fake != null) return fake;
        // The look-up is by object identity, matching how presence(class_310, long) built the map.
        return presence.getOrDefault(friend, Presence.AWAY);
    }

    /** How many friends are online or nearby. */
    public static int here() {
        int n = 0;
        // Goes through presence(friend), so dev overrides count too.
        for (Friend friend : BOOK.all()) if (presence(friend).state() != PresenceState.OFFLINE) n++;
        return n;
    }

    public static FriendStore.LocalUser me() { return me; }

    // The world. The candidates the add screen offers and the few calls that work on the people in it.

    /** Who is in the world or the tab list that is not you and not already a friend, up to `max`. */
    public static List<GameProfile> strangers(int max) {
        class_310 mc = class_310.method_1551();
        class_634 connection = mc.method_1562();
        // Without a connection or field_1724 there is nothing to offer.
        if (connection == null || mc.field_1724 == null) return List.of();
        List<GameProfile> out = new ArrayList<>();
        for (class_742 player : mc.field_1687.method_18456()) {
            // Checked before each add, so the result never exceeds max.
            if (out.size() >= max) break;
            GameProfile profile = player.method_7334();
            // Skips field_1724 itself, names that fail NameRules.minecraft, and anyone the book
            // already matches.
            if (player == mc.field_1724 || !real(profile) || BOOK.matches(profile.id(), profile.name())) continue;
            out.add(profile);
        }
        // The tab list also has people too far away to be loaded in the world.
        for (class_640 info : connection.method_45732()) {
            if (out.size() >= max) break;
            GameProfile profile = info.method_2966();
            // Self is recognised by comparing the profile id with field_1724's method_5667, since
            // there is no player object to compare here.
            if (profile.id().equals(mc.field_1724.method_5667()) || !real(profile) || BOOK.matches(profile.id(), profile.name())) continue;
            // Skips ids already taken from the world loop, so each person appears once.
            if (out.stream().noneMatch(p -> p.id().equals(profile.id()))) out.add(profile);
        }
        return out;
    }

    /** A profile whose name could be a real Minecraft name. */
    private static boolean real(GameProfile profile) { return NameRules.minecraft(profile.name()); }

    /** Adds whoever this name is, and asks who that is. Only a valid Minecraft name is taken. */
    public static AddResult addPlayer(String typed) {
        // Spaces are stripped but a leading '@' is kept, so "@Steve" then fails the name check.
        String name = NameRules.clean(typed, false);
        // Said before anything is sent: it can never belong to an account, so asking for it is only ever a failure.
        String problem = NameRules.minecraftProblem(name);
        if (problem != null) return new AddResult(null, problem, false);
        // Compared case-insensitively with the logged-in name from method_1548().method_1676().
        if (self(name)) return new AddResult(null, "That is you", false);
        Friend existing = BOOK.named(Friend.Kind.PLAYER, name);
        // The fallback also finds Bellevo entries through any account with this name, and either
        // match reports existed = true.
        if (existing == null) existing = BOOK.find(null, name);
        if (existing != null) return new AddResult(existing, null, true);

        // The entry is stamped with a new id and the current time, put on top, and its look-up
        // starts at once instead of waiting for the tick.
        Friend friend = new Friend(FriendStore.newId(), Friend.Kind.PLAYER, name, System.currentTimeMillis());
        BOOK.add(friend);
        changed();
        ask(friend);
        return new AddResult(friend, null, false);
    }

    /** Adds someone from a profile the game shows, seen here and now. */
    public static AddResult addPlayer(GameProfile profile) {
        // Matching by id and name means a known account under a new name counts as existing.
        Friend existing = BOOK.find(profile.id(), profile.name());
        if (existing != null) return new AddResult(existing, null, true);

        Friend friend = new Friend(FriendStore.newId(), Friend.Kind.PLAYER, profile.name(),
                System.currentTimeMillis());
        BOOK.add(friend);
        // Only a random id proves a name is not someone else's; anything else is looked up like a name typed in by hand.
        if (profile.id().version() == 4) BOOK.found(friend, profile.name(), profile.id());
        else ask(friend);
        // The person is in view, so the sighting and place are recorded straight away.
        friend.seen = System.currentTimeMillis();
        friend.place = place(class_310.method_1551());
        // Marked dirty after found() or ask(), so the new entry is saved even if the look-up is
        // still out.
        changed();
        return new AddResult(friend, null, false);
    }

    /** Adds a Bellevo user with these accounts, or updates the accounts of the one already there. */
    public static AddResult addBellevo(String username, List<Friend.Account> accounts) {
        // Matched case-insensitively on the username among Bellevo entries only.
        Friend existing = BOOK.named(Friend.Kind.BELLEVO, username);
        if (existing != null) {
            BOOK.accounts(existing, accounts);
            changed();
            return new AddResult(existing, null, true);
        }
        Friend friend = new Friend(FriendStore.newId(), Friend.Kind.BELLEVO, username, System.currentTimeMillis());
        BOOK.add(friend);
        // Accounts are set after the entry is on the list, so the rebuild in accounts() indexes
        // them.
        BOOK.accounts(friend, accounts);
        changed();
        return new AddResult(friend, null, false);
    }

    /** Takes this person off the list, wherever they are. Returns where they were so taking them away can be undone. */
    public static int remove(Friend friend) {
        // Nothing is marked dirty when the friend was not on the list.
        int index = BOOK.remove(friend);
        if (index >= 0) changed();
        return index;
    }

    /** Puts this back where it stood, if it is not already back. */
    public static void restore(Friend friend, int index) {
        // Checked by string id, so restoring twice, or after the entry came back some other way,
        // does nothing.
        if (BOOK.byId(friend.id) != null) return;
        // insert() clamps the index, so if the list shrank meanwhile the entry goes to the end.
        BOOK.insert(index, friend);
        changed();
    }

    /** Whether this is the name you are logged in with. */
    public static boolean self(String name) { return class_310.method_1551().method_1548().method_1676().equalsIgnoreCase(name); }

    /**
     * Package-level route for account updates, keeping the book rebuild and the dirty flag
     * together.
     */
    static void accounts(Friend friend, List<Friend.Account> accounts) {
        BOOK.accounts(friend, accounts);
        changed();
    }

    /** Marks a Bellevo friend as gone, keeping them on the list. */
    static void gone(Friend friend) {
        // No change and no save when the entry is already marked.
        if (friend.gone) return;
        friend.gone = true;
        changed();
    }

    /** Your own details changed and need saving. */
    static void meChanged() { changed(); }

    /**
     * Resetting dirtyAt on each call delays the save. Example: changes at 0 ms and 1,500 ms make
     * the first save due at the first tenth tick after 3,500 ms.
     */
    private static void changed() { dirty = true; dirtyAt = System.currentTimeMillis(); }

    /** Writes the list out if anything changed; the tick calls this soon after a change, and once a minute for new sightings alone. */
    public static void save() {
        // Returns at once when neither list changes nor sightings are pending.
        if (!dirty && !seenDirty) return;
        dirty = false;
        seenDirty = false;
        // Both flags are cleared before writing. A failed write is logged, and the next change or
        // sighting sets them again.
        seenSavedAt = System.currentTimeMillis();
        try {
            FriendStore.save(file(), FriendStore.write(BOOK.all(), me));
        } catch (IOException e) {
            VisualManager.LOGGER.error("Could not save the friends list", e);
        }
    }

    // Identity.

    /** The token made from the identity key file. */
    static String token() throws IOException { return FriendStore.token(folder().resolve("identity.key")); }

    /** The account token from the loader. */
    public static String secret() throws IOException { return AccountInfo.token(); }

    /** Remembers your account's username, and forgets what was reported under the old one. */
    public static void accountUsername(String username) {
        // Setting the same username again leaves reported as it was and saves nothing.
        if (username.equals(me.username)) return;
        me.username = username;
        me.reported = null;
        changed();
    }

    // Driving.

    /** Middle-clicking a player adds them as a friend, or removes them if they already are one. True if that happened. */
    public static boolean middleClick(class_310 mc) {
        // Requires the module's middle-click setting, a field_1724, and field_1765 being a
        // class_3966.
        if (!Modules.PROFILE.middleClick.enabled() || mc.field_1724 == null || !(mc.field_1765 instanceof class_3966 hit)) return false;
        class_1297 looked = hit.method_17782();
        // Only a class_1657 other than field_1724 yields a profile; any other entity leaves it
        // null.
        GameProfile profile = looked instanceof class_1657 player && player != mc.field_1724 ? player.method_7334() : null;
        if (profile == null || !NameRules.minecraft(profile.name())) return false;
        Friend friend = BOOK.find(profile.id(), profile.name());
        // Toggles: a match is removed and reported with its label, otherwise the profile is added
        // through addPlayer(GameProfile).
        if (friend != null) { remove(friend); Toasts.push("Friends", "Removed " + NickContract.plain(friend.label()), "user-minus", false); }
        else { addPlayer(profile); Toasts.push("Friends", "Added " + NickContract.plain(profile.name()), "user-plus", true); }
        return true;
    }

    // Upkeep, every tenth tick.

    private static void tick(class_310 mc) {
        if (shared != BOOK.generation()) share();
        // Only every tenth call does work.
        if (++ticks % 10 != 0) return;
        long now = System.currentTimeMillis();
        lookups(now);
        presence = presence(mc, now);
        FriendService.tick(mc, now);
        // && binds before ||. Example: a change at 10,000 ms is saved by the first such tick after
        // 12,000 ms, and sightings alone only once 60,000 ms have passed since the last save.
        if (dirty && now - dirtyAt > SAVE_SOON || seenDirty && now - seenSavedAt > SAVE_SEEN) save();
    }

    /** Hands the book's ids and names to PlayerMetadata, where the combat modules look friends up to leave them alone. */
    private static void share() {
        try {
            snapshot.close();
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
        snapshot = PlayerMetadata.friendSnapshot(BOOK.ids(), BOOK.names());
        shared = BOOK.generation();
    }

    // At most two look-ups are out at a time.
    private static void lookups(long now) {
        // Nothing starts while two answers are out.
        if (asking >= 2) return;
        for (Friend friend : BOOK.all()) {
            // Non-players, settled FOUND entries and UNKNOWN entries are never asked here; every
            // other look-up state is.
            if (friend.kind != Friend.Kind.PLAYER || friend.lookup == Friend.Lookup.FOUND || friend.lookup == Friend.Lookup.UNKNOWN) continue;
            // A miss waits a minute before it is asked again.
            Long failed = failedAt.get(friend.id);
            // Example: a failure at 100,000 ms skips ticks until after 160,000 ms. Long.MAX_VALUE
            // makes now - failed negative, so an entry with an answer out is skipped. An entry
            // marked FAILED with nothing in failedAt is also skipped here.
            if (failed != null && now - failed < RETRY || failed == null && friend.lookup == Friend.Lookup.FAILED) continue;
            ask(friend);
            // Stops as soon as the second slot fills.
            if (asking >= 2) return;
        }
    }

    private static void ask(Friend friend) {
        // The name asked for is kept so a late answer can be checked against the entry's current
        // name.
        String asked = friend.name;
        asking++;
        // Held the whole time the answer is out, so the tick does not ask again in the meantime and stack a second answer on the first.
        failedAt.put(friend.id, Long.MAX_VALUE);
        // The answer handler is passed through execute on class_310.method_1551() before it reads
        // or writes anything here.
        UuidUtil.ask(asked).whenComplete((answer, error) -> class_310.method_1551().execute(() -> {
            // Decremented first on every path, including stale answers, so a slot always frees.
            asking--;
            // Gone, or renamed, while the answer was on its way: it was about a name that is no longer on the list.
            if (BOOK.byId(friend.id) == null || !friend.name.equals(asked)) { failedAt.remove(friend.id); return; }
            if (error == null && answer != null && answer.lookup() != Friend.Lookup.FAILED) {
                failedAt.remove(friend.id);
                // Only a FOUND answer carrying both a UUID and a name settles the entry. Any other
                // non-failed answer marks it UNKNOWN, which lookups() then leaves alone.
                if (answer.lookup() == Friend.Lookup.FOUND && answer.uuid() != null && answer.name() != null) {
                    BOOK.found(friend, answer.name(), answer.uuid());
                    // Settling may reveal another entry for the same UUID, and merge() keeps
                    // whichever was added first.
                    Friend dropped = BOOK.merge(friend);
                    if (dropped != null) VisualManager.LOGGER.info("Friends: {} and {} are the same account, kept one", asked, dropped.name);
                } else friend.lookup = Friend.Lookup.UNKNOWN;
                changed();
            // The look-up failed, which says nothing about this name: try again later instead of believing it now.
            } else {
                friend.lookup = Friend.Lookup.FAILED;
                // The current time replaces Long.MAX_VALUE, starting the RETRY wait.
                failedAt.put(friend.id, System.currentTimeMillis());
            }
        }));
    }

    private static Map<Friend, Presence> presence(class_310 mc, long now) {
        class_634 connection = mc.method_1562();
        // An empty map shows every friend as away.
        if (BOOK.isEmpty() || mc.field_1687 == null || mc.field_1724 == null || connection == null) return Map.of();
        // Keyed by object identity, matching presence(Friend).
        Map<Friend, Presence> next = new IdentityHashMap<>();
        String place = place(mc);
        UUID self = mc.field_1724.method_5667();
        for (class_640 info : connection.method_2880()) {
            class_640 entry = info;
            GameProfile profile = entry.method_2966();
            // Your own entry is never matched against the list.
            if (profile.id().equals(self)) continue;
            Friend friend = BOOK.find(profile.id(), profile.name());
            if (friend == null) continue;
            // Learning comes before the entry is recorded, so a rename or settled id applies this
            // same tick.
            learn(friend, profile);
            // Listed but not in the world: ONLINE, with no distance.
            next.put(friend, new Presence(PresenceState.ONLINE, 0, entry));
            seen(friend, now, place);
        }
        // Being in the world outranks being in the tab list.
        for (class_742 player : mc.field_1687.method_18456()) {
            if (player == mc.field_1724) continue;
            GameProfile profile = player.method_7334();
            Friend friend = BOOK.find(profile.id(), profile.name());
            if (friend == null) continue;
            // A NEARBY entry keeps the class_640 from the first loop, or else asks the
            // connection's method_2871 for it by id.
            Presence listed = next.get(friend);
            next.put(friend, new Presence(PresenceState.NEARBY, mc.field_1724.method_5739(player),
                    listed != null ? listed.info() : connection.method_2871(profile.id())));
            // Sightings are recorded for both loops, throttled by seen().
            seen(friend, now, place);
        }
        return next;
    }

    // A profile with a random id settles a player not looked up yet, and follows renames.
    private static void learn(Friend friend, GameProfile profile) {
        // Non-random ids are ignored, so they can neither settle nor rename an entry.
        if (profile.id().version() != 4) return;
        // A player with no id yet is settled by the profile that has their name.
        if (friend.kind == Friend.Kind.PLAYER && friend.uuid == null && friend.name.equalsIgnoreCase(profile.name())) {
            // failedAt is cleared as well, so no retry timer outlives the entry being settled.
            BOOK.found(friend, profile.name(), profile.id());
            failedAt.remove(friend.id);
            changed();
        } else if (BOOK.renamed(friend, profile.id(), profile.name())) {
            VisualManager.LOGGER.info("Friends: {} renamed to {}", friend.id, profile.name());
            changed();
        }
    }

    // Marked again only after five seconds, or when the place changed.
    private static void seen(Friend friend, long now, String place) {
        // Example: seen at 10,000 ms in the same place is skipped at 14,000 ms and updated at
        // 15,001 ms. A change of place updates at once.
        if (now - friend.seen <= 5_000 && place.equals(friend.place)) return;
        friend.seen = now;
        friend.place = place;
        // Only seenDirty is set, so sightings alone are saved at most once a minute.
        seenDirty = true;
    }

    /** Where you would say you are to someone else: the world's name, or the server, or that you have not got as far as either. */
    public static String place(class_310 mc) {
        class_1132 server = mc.method_1576();
        class_642 remote = mc.method_1558();
        // A non-null method_1576 wins, and its method_27728().method_150() is used.
        if (server != null) return server.method_27728().method_150();
        if (remote != null) {
            // field_3752 is used unless it is null, blank or exactly "Minecraft Server", in which
            // case field_3761 is used.
            boolean named = remote.field_3752 != null && !remote.field_3752.isBlank() && !remote.field_3752.equals("Minecraft Server");
            return named ? remote.field_3752 : remote.field_3761;
        }
        // Returned when neither source is present.
        return "Minecraft";
    }

    private static @Nullable GameProfile profile(class_11891 mannequin) {
        // A mannequin without the field_49617 component gives null.
        class_9296 profile = mannequin.method_58694(class_9334.field_49617);
        if (profile == null) return null;
        Optional<String> name = profile.method_73317();
        // A profile with no name gives null rather than a nameless GameProfile.
        return name.map(n -> new GameProfile(profile.method_73313().id(), n)).orElse(null);
    }

    /** Developer steps, written as `step;argument;...`. */
    public static void dev(String step) {
        // Split on ';'. A step with too few parts throws ArrayIndexOutOfBoundsException, and any
        // unknown first part is logged.
        String[] parts = step.split(";");
        switch (parts[0]) {
            // Logs the AddResult, including any problem message.
            case "add" -> VisualManager.LOGGER.info("Friends: add {} -> {}", parts[1], addPlayer(parts[1]));
            case "remove" -> {
                Friend friend = BOOK.named(Friend.Kind.PLAYER, parts[1]);
                // Falls back to a Bellevo entry, with any leading '@' removed from the argument.
                if (friend == null) friend = BOOK.named(Friend.Kind.BELLEVO, NameRules.clean(parts[1], true));
                if (friend != null) remove(friend);
            }
            // Empties the book and marks the change for saving.
            case "clear" -> { BOOK.clear(); changed(); }
            case "list" -> {
                for (Friend friend : BOOK.all())
                    VisualManager.LOGGER.info("Friends: {} {} lookup {} accounts {} seen {} at {} -> {}",
                            friend.kind, friend.label(), friend.lookup, friend.accounts, friend.seen, friend.place, presence(friend).state());
                VisualManager.LOGGER.info("Friends: {} in all, me {}", BOOK.size(), me.username);
            }
            // Sets a friend as last seen so many minutes ago, and where.
            case "seen" -> {
                Friend friend = BOOK.named(Friend.Kind.PLAYER, parts[1]);
                // Example: "seen;Alex;2.5;Lobby" sets seen to now minus 150,000 ms and place to
                // "Lobby". Without a fourth part, place becomes null. A non-number minute count
                // throws NumberFormatException.
                if (friend != null) { friend.seen = System.currentTimeMillis() - (long) (Double.parseDouble(parts[2]) * 60_000.0); friend.place = parts.length > 3 ? parts[3] : null; changed(); }
            }
            // Pretends a presence for a name on the list.
            case "presence" -> {
                // Here, break leaves the switch, so "presence;clear" needs no state part.
                if (parts[1].equals("clear")) { devPresence.clear(); break; }
                // An unknown state name throws IllegalArgumentException from valueOf.
                PresenceState state = PresenceState.valueOf(parts[2].toUpperCase(Locale.ROOT));
                devPresence.put(Friend.key(parts[1]), new Presence(state, parts.length > 3 ? Float.parseFloat(parts[3]) : 0, null));
            }
            // Writes only if something is pending, like any other save.
            case "save" -> save();
            case "middle" -> {
                try {
                    // getDeclaredMethod searches class_310 itself for its pick action, method_1511,
                    // with no parameters; if lookup or call fails, the failure is logged as a
                    // warning.
                    Method pick = class_310.class.getDeclaredMethod("method_1511");
                    pick.setAccessible(true);
                    pick.invoke(class_310.method_1551());
                } catch (ReflectiveOperationException e) { VisualManager.LOGGER.warn("Friends: no pick to make: {}", e.toString()); }
            }
            // Unknown steps are logged and otherwise ignored.
            default -> VisualManager.LOGGER.warn("Unknown friends step {}", step);
        }
    }
}
