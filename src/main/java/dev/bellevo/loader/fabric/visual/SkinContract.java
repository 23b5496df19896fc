/*
 * Passes skin resolution, the chest item and the choice of texture sampler to a single installed
 * Handler over a shared event bus, and install throws while another handler is subscribed. dress
 * and wear pass the incoming skin as invoke's fallback, while wears falls back to false.
 */
package dev.bellevo.loader.fabric.visual;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import net.minecraft.class_12137;
import net.minecraft.class_1799;
import net.minecraft.class_8685;

public final class SkinContract {
    private static final VisualHooks.EventBus<Handler> listeners = VisualHooks.EventBus.create();

    public static AutoCloseable install(Handler handler) {
        if (listeners.subscribers() != 0) throw new IllegalStateException("Visual contract already owned");
        return listeners.subscribe(0, handler);
    }

    public static class_8685 dress(class_8685 skin) {
        return listeners.invoke(handler -> handler.dress(skin), skin);
    }

    public static class_8685 wear(class_8685 resolved) {
        return listeners.invoke(handler -> handler.wear(resolved), resolved);
    }

    public static boolean wears(class_8685 skin) {
        return listeners.invoke(handler -> handler.wears(skin), false);
    }

    public static void chest(class_1799 stack) {
        listeners.invoke(handler -> {
            handler.chest(stack);
            return null;
        }, null);
    }

    public static class_12137 sampler() {
        // The linear sampler fallback is fetched from the RenderSystem sampler cache on every
        // call, even when a handler answers, because Java evaluates the argument before invoke
        // runs.
        return listeners.invoke(Handler::sampler, RenderSystem.getSamplerCache()
            .method_76520(FilterMode.LINEAR, true));
    }

    public interface Handler {
        class_8685 dress(class_8685 skin);

        class_8685 wear(class_8685 resolved);

        boolean wears(class_8685 skin);

        void chest(class_1799 stack);

        class_12137 sampler();
    }
}
