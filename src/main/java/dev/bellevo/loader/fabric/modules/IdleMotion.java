/*
 * Records the latest attack, click and shield break in single static slots, each stamped with the
 * player's field_6012 value, and answers timing queries by comparing that value. observe drops
 * records that belong to a player other than client.field_1724 or that have aged out, and input
 * calls it before tracking client.field_1690.field_1886 and what field_1765 held when that press
 * started. disconnected clears everything; GameHooks.disconnected calls it after its own
 * listeners. Every access passes the owner-thread check, because the state is plain statics.
 */
package dev.bellevo.loader.fabric.modules;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_746;

public final class IdleMotion {
    private static class_1657 attackedPlayer;
    private static class_746 clickedPlayer;
    private static class_746 holdingPlayer;
    private static int attackTick;
    private static int clickTick;
    private static class_1297 attackedTarget;
    private static class_1297 brokenShield;
    private static class_1657 brokenPlayer;
    private static int brokenUntil;
    private static boolean down;
    private static boolean beganOnBlock;

    private IdleMotion() {
    }

    private static void owner() {
        if (!class_310.method_1551().method_18854()) {
            throw new IllegalStateException("Gameplay history requires the owner thread");
        }
    }

    public static void attacked(class_1657 player) {
        attacked(player, null);
    }

    /**
     * Overwrites the single slot, so recording for another player replaces the earlier record. The
     * one-argument overload stores a null target.
     */
    public static void attacked(class_1657 player, class_1297 target) {
        owner();
        attackedPlayer = player;
        attackedTarget = target;
        attackTick = player.field_6012;
    }

    public static boolean attackedThisTick(class_1657 player) {
        owner();
        return attackedPlayer == player && attackTick == player.field_6012;
    }

    /**
     * Returns Integer.MAX_VALUE when the record belongs to another player, so window checks fail.
     * The result is negative if field_6012 has fallen below the stamp.
     */
    public static int ticksSinceAttack(class_1657 player) {
        owner();
        return attackedPlayer == player ? player.field_6012 - attackTick : Integer.MAX_VALUE;
    }

    /**
     * Targets are compared by identity. Example: an attack stamped at 100 with window 3 gives
     * since 3 at 103 and true; at 104 it gives false. The since >= 0 guard rejects a stamp that
     * lies ahead of the counter.
     */
    public static boolean recentlyHit(class_1657 player, class_1297 target, int window) {
        owner();
        int since = ticksSinceAttack(player);
        return attackedTarget == target && since >= 0 && since <= window;
    }

    /**
     * A ticks value of 0 clears the record, although brokenUntil is still set. The range cap of
     * 1200 keeps the sum from being far ahead.
     */
    public static void shieldBroken(class_1657 player, class_1297 target, int ticks) {
        owner();
        if (ticks < 0 || ticks > 1200) throw new IllegalArgumentException("Shield history window");
        brokenPlayer = ticks == 0 ? null : player;
        brokenShield = ticks == 0 ? null : target;
        brokenUntil = player.field_6012 + ticks;
    }

    /**
     * The subtraction form stays correct even if brokenUntil wrapped around. Example: broken at 50
     * with ticks 10 sets 60; at 59 this returns true, and at 60 it returns false.
     */
    public static boolean shieldStillDown(class_1657 player, class_1297 target) {
        owner();
        return brokenPlayer == player && brokenShield == target
                && brokenUntil - player.field_6012 > 0;
    }

    public static void clicked(class_746 player) {
        owner();
        clickedPlayer = player;
        clickTick = player.field_6012;
    }

    public static boolean clickedThisTick(class_746 player) {
        owner();
        return clickedPlayer == player && clickTick == player.field_6012;
    }

    // Drops history that belongs to another player or has gone stale.
    public static void observe(class_310 client) {
        // Attack records more than 4 counter steps old are dropped. If field_1724 is null, a
        // non-null record fails the first test before the second one dereferences it.
        owner();
        if (attackedPlayer != client.field_1724
                || attackedPlayer != null && client.field_1724.field_6012 - attackTick > 4) {
            attackedPlayer = null;
            attackedTarget = null;
        }
        // Click records are dropped only on a change of player, since clickedThisTick already
        // requires an exact stamp match.
        if (clickedPlayer != client.field_1724) clickedPlayer = null;
        if (brokenPlayer != client.field_1724
                || brokenPlayer != null && brokenUntil - client.field_1724.field_6012 <= 0) {
            brokenPlayer = null;
            brokenShield = null;
        }
        // A new player object, or none, restarts press tracking so that a hold cannot carry across
        // players.
        if (client.field_1724 != holdingPlayer) {
            holdingPlayer = client.field_1724;
            down = false;
            beganOnBlock = false;
        }
    }

    public static void input(class_310 client) {
        observe(client);
        // When there is no player, when field_1755 is set, when method_18506 is non-null, or when
        // method_1493 is true, tracking resets and nothing is sampled.
        if (client.field_1724 == null || client.field_1755 != null || client.method_18506() != null || client.method_1493()) {
            down = false;
            beganOnBlock = false;
            return;
        }
        boolean pressed = client.field_1690.field_1886.method_1434();
        // field_1765 is sampled only on the press edge, so beganOnBlock keeps its value from that
        // moment for the whole hold.
        if (pressed && !down) {
            beganOnBlock = client.field_1765 instanceof class_3965 hit
                    && hit.method_17783() == class_239.class_240.field_1332;
        }
        if (!pressed) beganOnBlock = false;
        down = pressed;
    }

    /**
     * Returns true only while the press is still held and began on a class_3965 whose method_17783
     * is field_1332.
     */
    public static boolean attackBeganOnBlock() {
        owner();
        return down && beganOnBlock;
    }

    public static void disconnected() {
        owner();
        attackedPlayer = null;
        attackedTarget = null;
        clickedPlayer = null;
        holdingPlayer = null;
        brokenPlayer = null;
        brokenShield = null;
        down = false;
        beganOnBlock = false;
    }
}
