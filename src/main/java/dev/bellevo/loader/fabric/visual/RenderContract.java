/*
 * Forwards world, entity, item and hand rendering hooks to a single installed Handler over a
 * shared event bus, and install rejects a second subscriber while one is counted. Void hooks wrap
 * the call in a lambda that returns null so it fits invoke. The two collector hooks let the
 * handler return a class_11659 for the caller to draw into. The class keeps no state of its own,
 * so pairs such as enterItem and exitItem are balanced only by callers and the handler.
 */
package dev.bellevo.loader.fabric.visual;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_4184;
import net.minecraft.class_591;

import org.joml.Matrix4fc;

public final class RenderContract {
    private static final VisualHooks.EventBus<Handler> listeners = VisualHooks.EventBus.create();

    public static AutoCloseable install(Handler listener) {
        if (listeners.subscribers() != 0) throw new IllegalStateException("Visual contract already owned");
        return listeners.subscribe(0, listener);
    }

    public static void beginFrame(class_4184 camera, Matrix4fc view, Matrix4fc projection, GpuBufferSlice fog) {
        listeners.invoke(listener -> {
            listener.beginFrame(camera, view, projection, fog);
            return null;
        }, null);
    }

    public static void playerModel(class_591 model) {
        listeners.invoke(listener -> {
            listener.playerModel(model);
            return null;
        }, null);
    }

    public static void extract(class_1297 entity, class_10017 state) {
        listeners.invoke(listener -> {
            listener.extract(entity, state);
            return null;
        }, null);
    }

    public static class_11659 collector(class_10017 state, class_11659 collector) {
        // The incoming collector goes to the handler and is also passed as invoke's fallback, so
        // the handler may hand it back or substitute another.
        return listeners.invoke(listener -> listener.collector(state, collector), collector);
    }

    public static void enterItem() {
        listeners.invoke(listener -> {
            listener.enterItem();
            return null;
        }, null);
    }

    public static void exitItem() {
        listeners.invoke(listener -> {
            listener.exitItem();
            return null;
        }, null);
    }

    /**
     * Width, height and fov are forwarded unchanged; nothing here validates or clamps them.
     */
    public static void hudProjection(int width, int height, float fov) {
        listeners.invoke(listener -> {
            listener.hudProjection(width, height, fov);
            return null;
        }, null);
    }

    public static void beginHands(int light) {
        listeners.invoke(listener -> {
            listener.beginHands(light);
            return null;
        }, null);
    }

    public static class_11659 handCollector(class_11659 collector) {
        // Follows the same fallback rule as collector, but without an entity state.
        return listeners.invoke(listener -> listener.handCollector(collector), collector);
    }

    public static void renderWorld() {
        listeners.invoke(listener -> {
            listener.renderWorld();
            return null;
        }, null);
    }

    public static void renderHand() {
        listeners.invoke(listener -> {
            listener.renderHand();
            return null;
        }, null);
    }

    /**
     * Implemented by the single owner passed to install; each method receives exactly the values
     * its static forwarder was given, such as the camera, view and projection matrices and the fog
     * slice in beginFrame.
     */
    public interface Handler {
        void beginFrame(class_4184 camera, Matrix4fc view, Matrix4fc projection, GpuBufferSlice fog);

        void playerModel(class_591 model);

        void extract(class_1297 entity, class_10017 state);

        class_11659 collector(class_10017 state, class_11659 collector);

        void enterItem();

        void exitItem();

        void hudProjection(int width, int height, float fov);

        void beginHands(int light);

        class_11659 handCollector(class_11659 collector);

        void renderWorld();

        void renderHand();
    }
}
