/*
 * Forwards world and entity events from static entry points to at most one WorldListener, which is
 * kept in a private channel. Each entry point wraps the listener call in a lambda for invoke.
 * Events with no result return null from the lambda and pass null as invoke's second argument. The
 * two queries pass false or the caller's original collector there instead. A listener receives
 * nothing until it has been registered through install.
 */
package dev.bellevo.loader.fabric.visual;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.util.Optional;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.joml.Matrix4fc;

public final class WorldHooks {
    /**
     * Shared by every static entry point below; install is the only place that adds a subscriber.
     */
    private static final VisualHooks.EventBus<WorldListener> listeners = VisualHooks.EventBus.create();

    /**
     * Ownership is exclusive: a second install while subscribers() is non-zero throws instead of
     * stacking handlers. The AutoCloseable from subscribe is returned to the caller as is.
     */
    public static AutoCloseable install(WorldListener handler) {
        if (listeners.subscribers() != 0) {
            throw new IllegalStateException("Visual contract already owned");
        }
        return listeners.subscribe(0, handler);
    }

    public interface WorldListener {
        void onAttack(class_1297 target);

        void onDamage(class_1297 victim, int cause, int attacker, Optional<class_243> location);

        void onAnimate(class_1297 entity, int kind);

        void onEntityEvent(class_1297 entity, byte event);

        boolean replacesParticles(class_1297 entity, class_2394 options);

        void moduleChanged();

        void clear();

        void beginFrame(class_4184 camera, Matrix4fc view, Matrix4fc projection, GpuBufferSlice levelFog);

        void extract(class_1297 entity, class_10017 state);

        class_11659 collector(class_10017 state, class_11659 original);

        void render();
    }

    public static void onAttack(class_1297 target) {
        listeners.invoke(handler -> {
            handler.onAttack(target);
            return null;
        }, null);
    }

    public static void onDamage(class_1297 victim, int cause, int attacker, Optional<class_243> location) {
        listeners.invoke(handler -> {
            handler.onDamage(victim, cause, attacker, location);
            return null;
        }, null);
    }

    public static void onAnimate(class_1297 entity, int kind) {
        listeners.invoke(handler -> {
            handler.onAnimate(entity, kind);
            return null;
        }, null);
    }

    public static void onEntityEvent(class_1297 entity, byte event) {
        listeners.invoke(handler -> {
            handler.onEntityEvent(entity, event);
            return null;
        }, null);
    }

    /**
     * The answer comes from the listener; false is what invoke receives as its second argument for
     * this query.
     */
    public static boolean replacesParticles(class_1297 entity, class_2394 options) {
        return listeners.invoke(handler -> handler.replacesParticles(entity, options), false);
    }

    public static void moduleChanged() {
        listeners.invoke(handler -> {
            handler.moduleChanged();
            return null;
        }, null);
    }

    public static void clear() {
        listeners.invoke(handler -> {
            handler.clear();
            return null;
        }, null);
    }

    /**
     * The camera, both matrices and the fog slice are passed straight through with no copy made
     * here, so the listener sees the caller's own objects.
     */
    public static void beginFrame(class_4184 camera, Matrix4fc view, Matrix4fc projection, GpuBufferSlice levelFog) {
        listeners.invoke(handler -> {
            handler.beginFrame(camera, view, projection, levelFog);
            return null;
        }, null);
    }

    public static void extract(class_1297 entity, class_10017 state) {
        listeners.invoke(handler -> {
            handler.extract(entity, state);
            return null;
        }, null);
    }

    /**
     * The caller's collector goes both to the listener and to invoke as its second argument, so a
     * listener that has nothing to change can simply return original.
     */
    public static class_11659 collector(class_10017 state, class_11659 original) {
        return listeners.invoke(handler -> handler.collector(state, original), original);
    }

    public static void render() {
        listeners.invoke(handler -> {
            handler.render();
            return null;
        }, null);
    }
}
