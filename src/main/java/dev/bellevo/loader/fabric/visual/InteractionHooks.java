/*
 * Routes interaction events and queries from game code to at most one installed InteractionHandler
 * through a shared static channel. install refuses a second handler while the channel reports any
 * subscriber, and returns the AutoCloseable that subscribe produces. Each static method forwards
 * its arguments to the handler through invoke. Boolean queries pass false as invoke's second
 * argument. Void notifications wrap the call in a lambda that returns null, so they can use the
 * same invoke.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_3414;
import net.minecraft.class_6880;

public final class InteractionHooks {
    private static final VisualHooks.EventBus<InteractionHandler> listeners =
            VisualHooks.EventBus.create();

    public static AutoCloseable install(InteractionHandler handler) {
        // Ownership is exclusive: any existing subscriber makes install fail rather than add a
        // second handler beside it.
        if (listeners.subscribers() != 0) {
            throw new IllegalStateException("Visual contract already owned");
        }
        return listeners.subscribe(0, handler);
    }

    public static boolean replaces(class_1799 stack, class_1268 hand) {
        return listeners.invoke(handler -> handler.replaces(stack, hand), false);
    }

    public static boolean inspect() {
        return listeners.invoke(InteractionHandler::inspect, false);
    }

    public static boolean slash() {
        return listeners.invoke(InteractionHandler::slash, false);
    }

    /**
     * The lambda returns null only to fit invoke's value-returning shape, and the result is
     * discarded.
     */
    public static void onSwing() {
        listeners.invoke(handler -> {
            handler.onSwing();
            return null;
        }, null);
    }

    public static void attackStarts() {
        listeners.invoke(handler -> {
            handler.attackStarts();
            return null;
        }, null);
    }

    public static void attackSwings() {
        listeners.invoke(handler -> {
            handler.attackSwings();
            return null;
        }, null);
    }

    public static void onAttack(class_1657 player, class_1297 target) {
        listeners.invoke(handler -> {
            handler.onAttack(player, target);
            return null;
        }, null);
    }

    public static boolean mutes(class_6880<class_3414> sound, double x, double y, double z) {
        return listeners.invoke(handler -> handler.mutes(sound, x, y, z), false);
    }

    public static boolean inspecting() {
        return listeners.invoke(InteractionHandler::inspecting, false);
    }

    public interface InteractionHandler {
        boolean replaces(class_1799 stack, class_1268 hand);

        boolean inspect();

        boolean slash();

        void onSwing();

        void attackStarts();

        void attackSwings();

        void onAttack(class_1657 player, class_1297 target);

        boolean mutes(class_6880<class_3414> sound, double x, double y, double z);

        boolean inspecting();
    }
}
