/*
 * Lets one installed ModelHandler take part in model rendering. active asks the handler whether it
 * wants to act, with false given to invoke. submit passes the model, state, poses, collector and
 * the two ints light and outline straight through.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_572;

public final class ModelHooks {
    private static final VisualHooks.EventBus<ModelHandler> listeners =
            VisualHooks.EventBus.create();

    /**
     * Only one handler may be installed; a second install while any subscriber exists throws
     * IllegalStateException.
     */
    public static AutoCloseable install(ModelHandler handler) {
        if (listeners.subscribers() != 0) {
            throw new IllegalStateException("Visual contract already owned");
        }
        return listeners.subscribe(0, handler);
    }

    public static boolean active() {
        return listeners.invoke(ModelHandler::active, false);
    }

    public static void submit(class_572<class_10055> model, class_10055 state,
                              class_4587 poses, class_11659 collector, int light,
                              int outline) {
        listeners.invoke(handler -> {
            handler.submit(model, state, poses, collector, light, outline);
            return null;
        }, null);
    }

    public interface ModelHandler {
        boolean active();

        void submit(class_572<class_10055> model, class_10055 state, class_4587 poses,
                    class_11659 collector, int light, int outline);
    }
}
