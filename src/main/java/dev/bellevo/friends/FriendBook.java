/*
 * Keeps an ordered list of Friend entries and two look-up maps, one by UUID and one by name key,
 * both rebuilt from that list. Each mutator that alters the list, or an entry's name, id or
 * accounts, ends by calling changed(). changed() replaces both maps whole and increments
 * generation. Code that edits Friend fields directly must call changed() itself, or find() keeps
 * answering from the old maps. find() answers from the maps, while named() and byId() scan the
 * list itself.
 */
package dev.bellevo.friends;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Your friend list and the look-ups built from it, with no game in sight. `Friends` gives this the game it needs and saves what changes. */
public final class FriendBook {
    // Kept with the newest first, so what was just added sits on top. The maps below are rebuilt from it by changed().
    private final List<Friend> friends = new ArrayList<>();
    /**
     * These are only ever reassigned, never edited, so a reader that grabbed the old map keeps a
     * complete one.
     */
    private volatile Map<UUID, Friend> byId = Map.of();
    private volatile Map<String, Friend> byName = Map.of();
    /**
     * Only changed() increments this, so it counts rebuilds and not individual edits.
     */
    private int generation;

    /** Everyone on the list, newest first, read-only. */
    public List<Friend> all() { return Collections.unmodifiableList(this.friends); }

    /**
     * Both read the list, not the maps, so they are current even before a rebuild.
     */
    public int size() { return this.friends.size(); }
    public boolean isEmpty() { return this.friends.isEmpty(); }
    /** Bumps every time the look-ups are rebuilt, so a reader can tell the list changed. */
    public int generation() { return this.generation; }
    /** The ids and name keys the look-ups answer to. */
    public Set<UUID> ids() { return this.byId.keySet(); }
    public Set<String> names() { return this.byName.keySet(); }

    /** The friend with this id, or else the one answering to this name. A name match is refused when a random (version 4) id says it is another account than the one the friend has under that name. */
    public @Nullable Friend find(@Nullable UUID id, @Nullable String name) {
        // An id hit returns at once, even when the name given belongs to a different entry.
        if (id != null) {
            Friend have = this.byId.get(id);
            if (have != null) return have;
        }
        if (name == null || name.isEmpty()) return null;
        // The name goes through the same Friend.key that changed() used to build byName, so the
        // two spellings meet.
        Friend named = this.byName.get(Friend.key(name));
        if (named != null) {
            UUID known = named.accountOf(name);
            // Example: the entry answers to "Alex" with account A, and the caller passes "Alex"
            // with a random id B not equal to A, so the result is null. A null id, or an id of any
            // other version, leaves the name match standing.
            if (known != null && id != null && id.version() == 4 && !known.equals(id)) return null;
        }
        return named;
    }

    public boolean matches(@Nullable UUID id, @Nullable String name) { return find(id, name) != null; }

    /** The first of this kind with this name, ignoring case. */
    public @Nullable Friend named(Friend.Kind kind, String name) {
        // Scans from the top, so the newest entry of that kind wins. The comparison is
        // equalsIgnoreCase on the raw name, not Friend.key.
        for (Friend friend : this.friends) if (friend.kind == kind && friend.name.equalsIgnoreCase(name)) return friend;
        return null;
    }

    /** The one with this id, or nothing. */
    public @Nullable Friend byId(String id) {
        // Compares the entry's own string id, not its account UUID.
        for (Friend friend : this.friends) if (friend.id.equals(id)) return friend;
        return null;
    }

    /** Puts this on top of the list. */
    public void add(Friend friend) { insert(0, friend); }

    /** Puts this at `index`, clamped to the list, unless it is already on it. */
    public void insert(int index, Friend friend) {
        // A duplicate by Friend.equals is ignored without calling changed(), so generation does
        // not move.
        if (this.friends.contains(friend)) return;
        // Example: on a four-entry list, index -3 lands at 0 and index 99 lands at 4, the end.
        this.friends.add(Math.max(0, Math.min(index, this.friends.size())), friend);
        changed();
    }

    /** Another player entry with the same id as this one is folded together with it. Returns the entry dropped, or null if there was none. */
    public @Nullable Friend merge(Friend fresh) {
        // Only a player entry whose UUID is already settled can be folded.
        if (fresh.kind != Friend.Kind.PLAYER || fresh.uuid == null) return null;
        for (Friend other : this.friends) {
            if (other == fresh || other.kind != Friend.Kind.PLAYER || !fresh.uuid.equals(other.uuid)) continue;
            // The entry added first is the one kept.
            Friend kept = other.added <= fresh.added ? other : fresh;
            // The entry whose added time is later is the one dropped, whichever of the two is
            // fresh.
            Friend dropped = kept == other ? fresh : other;
            // It takes the fresh name, the settled look-up and the later of the two sightings.
            kept.name = fresh.name;
            kept.lookup = Friend.Lookup.FOUND;
            kept.seen = Math.max(kept.seen, dropped.seen);
            // The dropped entry's place is used only when the kept one has none.
            if (kept.place == null) kept.place = dropped.place;
            // remove() rebuilds the maps, so they pick up the kept entry's new name. Returning
            // here folds at most one duplicate per call.
            remove(dropped);
            return dropped;
        }
        return null;
    }

    /** Takes this person off the list, wherever they are. Returns where they were so taking them away can be undone, or -1 if they were not there. */
    public int remove(Friend friend) {
        // Uses Friend.equals, so an equal but distinct object is also found.
        int index = this.friends.indexOf(friend);
        if (index >= 0) {
            this.friends.remove(index);
            changed();
        }
        return index;
    }

    /** Forgets everyone. */
    public void clear() { this.friends.clear(); changed(); }

    /** The list changed, so the look-ups come again. Built fresh and put in in one go, so whatever reads it while it is being rebuilt sees either one whole or the other, never half. */
    public void changed() {
        // New maps each time, so no reader ever sees one half-filled.
        Map<UUID, Friend> ids = new HashMap<>();
        Map<String, Friend> names = new HashMap<>();
        // Walked from the bottom up, so a name or id held twice goes to the entry nearest the top.
        for (int i = this.friends.size() - 1; i >= 0; i--) {
            Friend friend = this.friends.get(i);
            // A player entry answers to its one name and, once known, its id; a Bellevo one to each of its accounts.
            if (friend.kind == Friend.Kind.PLAYER) {
                names.put(Friend.key(friend.name), friend);
                if (friend.uuid != null) ids.put(friend.uuid, friend);
            } else for (Friend.Account account : friend.accounts) {
                names.put(Friend.key(account.name()), friend);
                // A UUID shared between a player entry and a Bellevo account goes to whichever sits
                // higher on the list.
                ids.put(account.uuid(), friend);
            }
        }
        // Map.copyOf gives unmodifiable maps, which are then published through the volatile
        // fields.
        this.byId = Map.copyOf(ids);
        this.byName = Map.copyOf(names);
        this.generation++;
    }

    /** Records the name and id a look-up found for this friend. */
    public void found(Friend friend, String name, UUID uuid) {
        // Overwrites whatever name was there with the one the look-up returned, so the rebuild
        // keys the entry under the new name and the new id.
        friend.name = name;
        friend.uuid = uuid;
        friend.lookup = Friend.Lookup.FOUND;
        changed();
    }

    /** Follows a rename: the entry or account with this id takes the new name. True if anything changed. */
    public boolean renamed(Friend friend, UUID uuid, String name) {
        if (friend.kind == Friend.Kind.PLAYER) {
            // A player entry whose UUID is still null never matches, so it cannot be renamed here.
            if (!uuid.equals(friend.uuid) || friend.name.equals(name)) return false;
            friend.name = name;
            changed();
            return true;
        }
        for (int i = 0; i < friend.accounts.size(); i++) {
            Friend.Account account = friend.accounts.get(i);
            // Only the first account with this UUID and a different name is replaced; the Account
            // value is swapped, not edited.
            if (!account.uuid().equals(uuid) || account.name().equals(name)) continue;
            friend.accounts.set(i, new Friend.Account(uuid, name));
            changed();
            return true;
        }
        return false;
    }

    /**
     * Replaces the account list's contents, clears gone, and rebuilds so every new account name
     * and UUID finds this friend.
     */
    public void accounts(Friend friend, List<Friend.Account> accounts) {
        friend.accounts.clear();
        friend.accounts.addAll(accounts);
        friend.gone = false;
        changed();
    }
}
