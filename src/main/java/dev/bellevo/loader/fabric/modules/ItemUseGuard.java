/*
 * Gives module item actions a single lease at a time and queues up to eight deferred item-use
 * releases, all confined to the owner thread. acquire hands out a Lease whose identity is a fresh
 * sequence number. Closing that lease clears the active slot only if it still holds it. drain
 * performs each queued release only when the client still shows the same player and level and a
 * matching use in progress. disconnected resets both the lease and the queue.
 */
package dev.bellevo.loader.fabric.modules;

import java.util.ArrayDeque;

import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Owner-thread lease for module item actions, plus a bounded queue of item-use
 * releases performed when drained.
 */
public final class ItemUseGuard {
    private static long sequence;
    /**
     * Zero means free. Identities start at 1, so an issued lease never equals the free value.
     */
    private static long active;
    private static final ArrayDeque<PendingRelease> releases = new ArrayDeque<>();

    private ItemUseGuard() {
    }

    private static void owner() {
        if (!class_310.method_1551().method_18854()) {
            throw new IllegalStateException("Item actions require the owner thread");
        }
    }

    public static final class Lease implements AutoCloseable {
        private final long identity;

        private Lease(long identity) {
            this.identity = identity;
        }

        public boolean current() {
            owner();
            return active == identity;
        }

        @Override
        public void close() {
            owner();
            // An old lease closed after disconnected and a newer acquire leaves the newer lease in
            // place.
            if (active == identity) active = 0;
        }
    }

    public static Lease acquire() {
        owner();
        // Returns null at once, without waiting, while another lease is held.
        if (active != 0) return null;
        active = ++sequence;
        return new Lease(active);
    }

    public static boolean busy() {
        owner();
        return active != 0;
    }

    public static int pending() {
        owner();
        return releases.size();
    }

    public static void releaseNextTick(class_746 player, class_638 level, class_1268 hand, class_1792 item) {
        owner();
        if (releases.size() >= 8) {
            throw new IllegalStateException("Pending input cleanup limit");
        }
        releases.addLast(new PendingRelease(player, level, hand, item));
    }

    public static void drain(class_310 client) {
        owner();
        // Every entry is removed whether or not it still matches, so stale requests are dropped
        // rather than kept for the next drain.
        while (!releases.isEmpty()) {
            var previous = releases.removeFirst();
            if (client.field_1724 == previous.player
                    && client.field_1687 == previous.level
                    && client.field_1761 != null
                    && previous.player.method_6115()
                    && previous.player.method_6058() == previous.hand
                    && previous.player.method_6030().method_31574(previous.item)) {
                client.field_1761.method_2897(previous.player);
            }
        }
    }

    public static void disconnected() {
        owner();
        active = 0;
        releases.clear();
    }

    private record PendingRelease(
            class_746 player, class_638 level, class_1268 hand, class_1792 item) {
    }
}
