/*
 * Holds the friend sets and an optional name-rewriting policy that one owner at a time installs
 * and other code queries. friendSnapshot and namePolicy each install their data and return an
 * AutoCloseable that removes it again. A per-kind generation counter lets each handle tell whether
 * it still owns the current data, so closing a handle twice does nothing the second time. Every
 * entry point, including the closers, checks the owner thread.
 */
package dev.bellevo.loader.fabric;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.minecraft.class_310;

/** Friend list and shown-name policy shared with modules; used only on the client thread. */
public final class PlayerMetadata {
    private static Set<UUID> friendIds = Set.of();
    /**
     * Names are stored lowercased with Locale.ROOT, which is what makes friend() match names
     * case-insensitively.
     */
    private static Set<String> friendNames = Set.of();
    private static UnaryOperator<String> names;
    private static long friendsGeneration;
    private static long namesGeneration;
    private static boolean friendsOwned;

    private PlayerMetadata() {}

    /**
     * Returns true if either the id or the lowercased name matches. A null argument only skips its
     * own test.
     */
    public static boolean friend(UUID id, String name) {
        owner();
        return id != null && friendIds.contains(id)
            || name != null && friendNames.contains(name.toLowerCase(Locale.ROOT));
    }

    public static String shown(String value) {
        owner();
        UnaryOperator<String> policy = names;
        // Without a policy the value is returned unchanged. A policy that returns null makes this
        // throw NullPointerException.
        return policy == null ? value : Objects.requireNonNull(policy.apply(value));
    }

    public static AutoCloseable friendSnapshot(Set<UUID> ids, Set<String> players) {
        owner();
        if (friendsOwned) throw new IllegalStateException("Friend metadata already owned");
        // At most 2048 ids and 2048 names, and each name must be non-null and at most 64
        // characters. A violation throws before any state changes.
        if (ids.size() > 2048 || players.size() > 2048
            || players.stream().anyMatch(value -> value == null || value.length() > 64)) {
            throw new IllegalArgumentException("Friend metadata limits");
        }
        friendIds = Set.copyOf(ids);
        friendNames = players.stream().map(value -> value.toLowerCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet());
        friendsOwned = true;
        // The closer captures this generation. Closing bumps the counter again, so a repeated
        // close no longer matches and leaves a later snapshot alone.
        long generation = ++friendsGeneration;
        return () -> {
            owner();
            if (generation == friendsGeneration) {
                friendIds = Set.of();
                friendNames = Set.of();
                friendsOwned = false;
                friendsGeneration++;
            }
        };
    }

    public static AutoCloseable namePolicy(UnaryOperator<String> policy) {
        owner();
        // Only one policy may be installed at a time, and a second install throws until the first
        // handle is closed.
        if (names != null) throw new IllegalStateException("Name policy already owned");
        names = Objects.requireNonNull(policy);
        long generation = ++namesGeneration;
        return () -> {
            owner();
            if (generation == namesGeneration) {
                names = null;
                namesGeneration++;
            }
        };
    }

    private static void owner() {
        if (!class_310.method_1551().method_18854()) {
            throw new IllegalStateException("Player metadata requires owner thread");
        }
    }
}
