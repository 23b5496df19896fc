/*
 * Keeps one prioritized callback list (a Channel) per game event and fans each event out to the
 * callbacks in that list. Registration methods add a callback to a channel and return an
 * AutoCloseable that removes it again. The event methods run the channel's list inside dispatch,
 * which counts nesting in dispatchDepth so that lists cannot change while any callback is running.
 * Each list is replaced as a whole rather than edited, so a loop already in progress keeps
 * iterating its own snapshot. Registration, removal and dispatch all pass the owner() thread
 * check, because the shared static counters have no other guard.
 */
package dev.bellevo.loader.fabric.modules;

import dev.bellevo.loader.api.HudLayer;
import dev.bellevo.loader.fabric.ModuleHost;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.class_10185;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_636;
import net.minecraft.class_6880;
import net.minecraft.class_746;

public final class GameHooks {
    /**
     * The sequence is a process-wide increasing stamp. It breaks ties between equal priorities so
     * that earlier registrations run first, and it is also the identity that the closer filters
     * on.
     */
    private record Listener<T>(int priority, long sequence, T callback) {}

    /**
     * Counts the dispatch calls currently on the stack; any nonzero value means a callback is
     * running and no channel may be changed.
     */
    private static int dispatchDepth;
    /**
     * Holds the last stamp handed out across all channels; it starts at zero, so the first
     * listener gets 1.
     */
    private static long sequence;
    /**
     * Each Channel constructor appends itself here so that subscribers() can total them. This
     * field must stay declared above the channel fields, or it would still be null when their
     * constructors run.
     */
    private static final List<Channel<?>> channels = new ArrayList<>();

    private static final class Channel<T> {
        /**
         * Always holds an unmodifiable list, which starts empty and is swapped for a new one on
         * every change.
         */
        private List<Listener<T>> listeners = List.of();

        Channel() {
            channels.add(this);
        }

        /**
         * Refuses the call during dispatch or once 128 listeners exist, then builds a copy sorted
         * by ascending priority and then by ascending sequence. Example: with priority 0 at seq 3
         * and priority 5 at seq 1, adding priority 0 gets seq 4 and the order becomes [0/3, 0/4,
         * 5/1]. The returned closer removes by stamp only, so a second call removes nothing and no
         * other listener is ever touched.
         */
        AutoCloseable add(int priority, T callback) {
            owner();
            if (dispatchDepth != 0) throw new IllegalStateException("Hook mutation during dispatch");
            if (listeners.size() >= 128) throw new IllegalStateException("Game hook limit");
            var listener = new Listener<>(priority, ++sequence, Objects.requireNonNull(callback));
            var next = new ArrayList<>(listeners);
            next.add(listener);
            next.sort(Comparator.<Listener<T>>comparingInt(Listener::priority).thenComparingLong(Listener::sequence));
            listeners = List.copyOf(next);
            // The stamp is captured as a plain long so the closer still finds its entry after
            // listeners has been replaced by later additions.
            long identity = listener.sequence();
            return () -> {
                owner();
                if (dispatchDepth != 0) throw new IllegalStateException("Hook mutation during dispatch");
                // Filters whatever list is current when the closer runs, not the list that existed
                // at registration.
                listeners = listeners.stream().filter(row -> row.sequence() != identity).toList();
            };
        }
    }

    /**
     * Each channel is walked by the dispatch method of matching purpose further down.
     */
    private static final Channel<KeyListener> keys = new Channel<>();
    private static final Channel<KeyInterceptor> keyInterceptors = new Channel<>();
    private static final Channel<MouseInterceptor> buttonInterceptors = new Channel<>();
    private static final Channel<MouseButtonListener> buttons = new Channel<>();
    private static final Channel<DamageListener> damage = new Channel<>();
    private static final Channel<HudExtractor> extraction = new Channel<>();
    private static final Channel<Consumer<class_310>> ticks = new Channel<>();
    private static final Channel<Consumer<class_310>> clientTickStart = new Channel<>();
    private static final Channel<Consumer<class_310>> inputPhase = new Channel<>();
    private static final Channel<Predicate<class_746>> sustain = new Channel<>();
    private static final Channel<ScrollListener> scroll = new Channel<>();
    private static final Channel<DoubleUnaryOperator> fov = new Channel<>();
    private static final Channel<DoubleUnaryOperator> mouse = new Channel<>();
    private static final Channel<BooleanSupplier> hand = new Channel<>();
    private static final Channel<Consumer<class_310>> attacks = new Channel<>();
    private static final Channel<Consumer<class_310>> disconnect = new Channel<>();
    private static final Channel<IntUnaryOperator> repeat = new Channel<>();
    private static final Channel<UnaryOperator<class_10185>> input = new Channel<>();
    private static final Channel<SprintListener> sprint = new Channel<>();
    private static final Channel<Consumer<class_746>> playerTick = new Channel<>();
    private static final Channel<ContainerClickListener> clicks = new Channel<>();
    private static final Channel<Predicate<class_310>> attackClicks = new Channel<>();
    private static final Channel<Consumer<class_310>> startAttacks = new Channel<>();
    private static final Channel<AttackListener> actualAttacks = new Channel<>();
    private static final Channel<SoundListener> sounds = new Channel<>();
    private static final Channel<Consumer<class_1799>> itemUses = new Channel<>();
    private static final Channel<Runnable> afterWorld = new Channel<>();

    /**
     * Activity is polled through the supplier at query time, not stored as a flag.
     */
    private record Claim(String name, BooleanSupplier active) {}

    private static final Channel<Claim> claims = new Channel<>();

    private GameHooks() {}

    /**
     * Every registration and dispatch path runs this first, except sprint, which returns its
     * vanilla value instead of throwing when the check fails.
     */
    private static void owner() {
        if (!class_310.method_1551().method_18854()) throw new IllegalStateException("Game hooks require owner thread");
    }

    /**
     * The total includes claims, since that list is a channel too.
     */
    public static int subscribers() {
        owner();
        return channels.stream().mapToInt(channel -> channel.listeners.size()).sum();
    }

    /**
     * Channels registered without a priority argument use 0, so their callbacks run purely in
     * registration order.
     */
    public static AutoCloseable onKey(KeyListener callback) {
        return keys.add(0, callback);
    }

    public static AutoCloseable interceptKey(int priority, KeyInterceptor callback) {
        return keyInterceptors.add(priority, callback);
    }

    public static AutoCloseable interceptMouse(int priority, MouseInterceptor callback) {
        return buttonInterceptors.add(priority, callback);
    }

    public static AutoCloseable onMouseButton(MouseButtonListener callback) {
        return buttons.add(0, callback);
    }

    public static AutoCloseable onDamage(DamageListener callback) {
        return damage.add(0, callback);
    }

    public static AutoCloseable onHudExtraction(HudExtractor callback) {
        return extraction.add(0, callback);
    }

    public static AutoCloseable onTick(Consumer<class_310> callback) {
        return ticks.add(0, callback);
    }

    public static AutoCloseable onClientTickStart(int priority, Consumer<class_310> callback) {
        return clientTickStart.add(priority, callback);
    }

    public static AutoCloseable onInputPhase(int priority, Consumer<class_310> callback) {
        return inputPhase.add(priority, callback);
    }

    public static AutoCloseable onSustainUse(Predicate<class_746> callback) {
        return sustain.add(0, callback);
    }

    public static AutoCloseable onScroll(int priority, ScrollListener callback) {
        return scroll.add(priority, callback);
    }

    public static AutoCloseable onFov(int priority, DoubleUnaryOperator callback) {
        return fov.add(priority, callback);
    }

    public static AutoCloseable onMouseScale(int priority, DoubleUnaryOperator callback) {
        return mouse.add(priority, callback);
    }

    public static AutoCloseable onHideHand(BooleanSupplier callback) {
        return hand.add(0, callback);
    }

    public static AutoCloseable beforeAttack(Consumer<class_310> callback) {
        return attacks.add(0, callback);
    }

    public static AutoCloseable onDisconnect(Consumer<class_310> callback) {
        return disconnect.add(0, callback);
    }

    public static AutoCloseable repeatUse(IntUnaryOperator callback) {
        return repeat.add(0, callback);
    }

    public static AutoCloseable onInput(int priority, UnaryOperator<class_10185> callback) {
        return input.add(priority, callback);
    }

    public static AutoCloseable onSprint(SprintListener callback) {
        return sprint.add(0, callback);
    }

    public static AutoCloseable beforePlayerTick(Consumer<class_746> callback) {
        return playerTick.add(0, callback);
    }

    public static AutoCloseable onContainerClick(ContainerClickListener callback) {
        return clicks.add(0, callback);
    }

    public static AutoCloseable onAttackClick(int priority, Predicate<class_310> callback) {
        return attackClicks.add(priority, callback); }

    public static AutoCloseable onStartAttack(Consumer<class_310> callback) {
        return startAttacks.add(0, callback); }

    public static AutoCloseable onActualAttack(AttackListener callback) {
        return actualAttacks.add(0, callback); }

    public static AutoCloseable onSound(SoundListener callback) {
        return sounds.add(0, callback); }

    public static AutoCloseable onItemUse(Consumer<class_1799> callback) {
        return itemUses.add(0, callback); }

    public static AutoCloseable onAfterWorld(Runnable callback) {
        return afterWorld.add(0, callback); }

    /**
     * The name must start with a lowercase letter and be 1 to 64 characters of lowercase letters,
     * digits, underscore or hyphen; for example "hud_main" passes and "Hud" throws. Duplicate
     * names are accepted as separate entries.
     */
    public static AutoCloseable claim(String name, BooleanSupplier active) {
        if (name == null || !name.matches("[a-z][a-z0-9_-]{0,63}")) throw new IllegalArgumentException("Invalid input claim");
        return claims.add(0, new Claim(name, Objects.requireNonNull(active)));
    }

    /**
     * Returns true if any claim with this name is currently active; all duplicates are checked
     * until one reports active. A null name matches nothing. This runs outside dispatch, so
     * dispatchDepth is not raised while the suppliers run.
     */
    public static boolean claimed(String name) {
        owner();
        for (var row : claims.listeners) {
            if (row.callback().name().equals(name) && row.callback().active().getAsBoolean()) return true;
        }
        return false;
    }

    // Only the outermost dispatch reports a failing callback; nested failures propagate up to it.
    private static <T> T dispatch(Supplier<T> work, T fallback) {
        // Only exceptions, linkage errors and assertion errors are caught; other errors propagate,
        // and finally still restores the depth. The depth is lowered around
        // ModuleHost.callbackFailed so that the report runs at depth 0, where hook mutation is
        // allowed. It is then raised again because finally lowers it once more. Trace for a
        // top-level failure: depth goes 1, then 0 for the report, then 1, and finally back to 0.
        owner();
        dispatchDepth++;
        try {
            return work.get();
        } catch (Exception | LinkageError | AssertionError failure) {
            if (dispatchDepth > 1) throw failure;
            dispatchDepth--;
            ModuleHost.callbackFailed(failure);
            dispatchDepth++;
            return fallback;
        } finally {
            dispatchDepth--;
        }
    }

    /**
     * A throwing listener ends the loop, so later listeners miss that event.
     */
    public static void key(int key, int scancode, int action) {
        dispatch(() -> {
            for (var row : keys.listeners) row.callback().key(key, scancode, action);
            return null;
        }, null);
    }

    /**
     * The first interceptor to return true wins and later ones are skipped; a failure counts as
     * not intercepted.
     */
    public static boolean interceptKey(int key, int scancode, int action) {
        return dispatch(() -> {
            for (var row : keyInterceptors.listeners) if (row.callback().key(key, scancode, action)) return true;
            return false;
        }, false);
    }

    public static boolean interceptMouse(int button, int action) {
        return dispatch(() -> {
            for (var row : buttonInterceptors.listeners) if (row.callback().button(button, action)) return true;
            return false;
        }, false);
    }

    public static void mouseButton(int button, int action) {
        dispatch(() -> {
            for (var row : buttons.listeners) row.callback().button(button, action);
            return null;
        }, null);
    }

    public static void damage(class_1297 victim, int cause) {
        dispatch(() -> {
            for (var row : damage.listeners) row.callback().damage(victim, cause);
            return null;
        }, null);
    }

    /**
     * Unlike the interceptors, every extractor runs; the result is true if any of them returned
     * true, and false after a failure.
     */
    public static boolean extractHud(HudLayer layer) {
        return dispatch(() -> {
            boolean hidden = false;
            for (var row : extraction.listeners) hidden |= row.callback().extracted(layer);
            return hidden;
        }, false);
    }

    public static void tick(class_310 client) {
        dispatch(() -> {
            for (var row : ticks.listeners) row.callback().accept(client);
            return null;
        }, null);
    }

    public static void clientTickStart(class_310 client) {
        dispatch(() -> {
            for (var row : clientTickStart.listeners) row.callback().accept(client);
            return null;
        }, null);
    }

    public static void inputPhase(class_310 client) {
        dispatch(() -> {
            for (var row : inputPhase.listeners) row.callback().accept(client);
            return null;
        }, null);
    }

    /**
     * Stops at the first predicate that returns true.
     */
    public static boolean sustainUse(class_746 player) {
        return dispatch(() -> {
            for (var row : sustain.listeners) if (row.callback().test(player)) return true;
            return false;
        }, false);
    }

    /**
     * Non-finite deltas are rejected before any listener sees them and are reported as not
     * consumed.
     */
    public static boolean scroll(double x, double y) {
        if (!Double.isFinite(x) || !Double.isFinite(y)) return false;
        return dispatch(() -> {
            for (var row : scroll.listeners) if (row.callback().scroll(x, y)) return true;
            return false;
        }, false);
    }

    /**
     * Each operator receives the previous operator's output, in priority order. The final value
     * must be finite and within [0, 180). For example, vanilla 70 pushed to 190 throws inside
     * dispatch, which reports the failure and returns 70.
     */
    public static double fov(double vanilla) {
        return dispatch(() -> {
            double result = vanilla;
            for (var row : fov.listeners) result = row.callback().applyAsDouble(result);
            // A zero FOV is only accepted when vanilla already asked for it.
            if (!Double.isFinite(result) || result < 0 || result == 0 && vanilla != 0 || result >= 180) {
                throw new IllegalStateException("Invalid FOV");
            }
            return result;
        }, vanilla);
    }

    /**
     * Only finiteness is checked, so a chain may return zero or a negative scale.
     */
    public static double mouse(double vanilla) {
        return dispatch(() -> {
            double result = vanilla;
            for (var row : mouse.listeners) result = row.callback().applyAsDouble(result);
            if (!Double.isFinite(result)) throw new IllegalStateException("Invalid mouse output");
            return result;
        }, vanilla);
    }

    /**
     * A true vanilla value short-circuits without asking any supplier; otherwise any supplier
     * returning true gives true.
     */
    public static boolean hideHand(boolean vanilla) {
        return dispatch(() -> {
            if (vanilla) return true;
            for (var row : hand.listeners) if (row.callback().getAsBoolean()) return true;
            return false;
        }, vanilla);
    }

    public static void beforeAttack(class_310 client) {
        dispatch(() -> {
            for (var row : attacks.listeners) row.callback().accept(client);
            return null;
        }, null);
    }

    /**
     * The two resets below run after the listeners and outside dispatch, so they still happen when
     * a listener fails. An error that dispatch does not catch skips them.
     */
    public static void disconnected(class_310 client) {
        dispatch(() -> {
            for (var row : disconnect.listeners) row.callback().accept(client);
            return null;
        }, null);
        ItemUseGuard.disconnected();
        IdleMotion.disconnected();
    }

    /**
     * Each operator may only keep or shrink the interval, and never below 1. From vanilla 4,
     * outputs 3 then 3 pass, but an output of 5 or 0 throws and the whole chain falls back to 4.
     */
    public static int repeatUse(int vanilla) {
        return dispatch(() -> {
            int value = vanilla;
            for (var row : repeat.listeners) {
                int next = row.callback().applyAsInt(value);
                if (next < 1 || next > value) throw new IllegalStateException("Invalid use interval");
                value = next;
            }
            return value;
        }, vanilla);
    }

    /**
     * A null from any operator throws inside dispatch, so the caller receives vanilla unchanged.
     */
    public static class_10185 input(class_10185 vanilla) {
        return dispatch(() -> {
            class_10185 value = vanilla;
            for (var row : input.listeners) value = Objects.requireNonNull(row.callback().apply(value));
            return value;
        }, vanilla);
    }

    /**
     * Off the owner thread, listeners are skipped entirely. On it, each listener sees the previous
     * listener's result, starting from vanilla.
     */
    public static boolean sprint(class_1309 entity, boolean vanilla) {
        if (!class_310.method_1551().method_18854()) return vanilla;
        return dispatch(() -> {
            boolean value = vanilla;
            for (var row : sprint.listeners) value = row.callback().sprint(entity, value);
            return value;
        }, vanilla);
    }

    public static void playerTick(class_746 player) {
        dispatch(() -> {
            for (var row : playerTick.listeners) row.callback().accept(player);
            return null;
        }, null);
    }

    /**
     * Stops at the first listener that returns true.
     */
    public static boolean click(class_636 mode, int menu, int slot, int button, class_1713 type, class_1657 player) {
        return dispatch(() -> {
            for (var row : clicks.listeners) if (row.callback().click(mode, menu, slot, button, type, player)) return true;
            return false;
        }, false);
    }

    /**
     * Works as a veto: the first false denies and stops the loop, while an empty channel or a
     * failure allows the click.
     */
    public static boolean allowAttackClick(class_310 client) {
        return dispatch(() -> {
            for (var row : attackClicks.listeners) if (!row.callback().test(client)) return false;
            return true;
        }, true);
    }

    public static void startAttack(class_310 client) {
        dispatch(() -> {
            for (var row : startAttacks.listeners) row.callback().accept(client);
            return null;
        }, null);
    }

    /**
     * Listeners receive the player and target exactly as passed in, with no filtering.
     */
    public static void actualAttack(class_1657 player, class_1297 target) {
        dispatch(() -> {
            for (var row : actualAttacks.listeners) row.callback().attack(player, target);
            return null;
        }, null);
    }

    public static void sound(class_6880<class_3414> sound, double x, double y, double z) {
        dispatch(() -> {
            for (var row : sounds.listeners) row.callback().sound(sound, x, y, z);
            return null;
        }, null);
    }

    /**
     * The stack the local player uses, as it is before the use.
     */
    public static void itemUse(class_1799 stack) {
        dispatch(() -> {
            for (var row : itemUses.listeners) row.callback().accept(stack);
            return null;
        }, null);
    }

    public static void afterWorld() {
        dispatch(() -> {
            for (var row : afterWorld.listeners) row.callback().run();
            return null;
        }, null);
    }

    /**
     * These are the callback shapes for the channels above; how each boolean result is read is
     * decided by the matching dispatch method.
     */
    @FunctionalInterface public interface KeyListener { void key(int key, int scancode, int action); }
    @FunctionalInterface
    public interface KeyInterceptor { boolean key(int key, int scancode, int action); }
    @FunctionalInterface
    public interface MouseInterceptor { boolean button(int button, int action); }
    @FunctionalInterface public interface MouseButtonListener { void button(int button, int action); }
    @FunctionalInterface public interface DamageListener { void damage(class_1297 victim, int cause); }
    @FunctionalInterface public interface HudExtractor { boolean extracted(HudLayer layer); }
    @FunctionalInterface public interface ScrollListener { boolean scroll(double x, double y); }
    @FunctionalInterface public interface SprintListener { boolean sprint(class_1309 entity, boolean vanilla); }
    @FunctionalInterface public interface ContainerClickListener {
        boolean click(class_636 mode, int menu, int slot, int button, class_1713 type, class_1657 player); }
    @FunctionalInterface public interface AttackListener { void attack(class_1657 player, class_1297 target); }
    @FunctionalInterface public interface SoundListener { void sound(class_6880<class_3414> sound, double x, double y, double z); }
}
