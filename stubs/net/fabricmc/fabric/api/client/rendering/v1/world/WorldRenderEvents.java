// Stand-in for Fabric API's WorldRenderEvents: fired by world rendering (no world is rendered here).
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

/**
 * Only two of Fabric API's world render events are here; the real class has more.
 */
public final class WorldRenderEvents {
    public static final Event<BeforeEntities> BEFORE_ENTITIES = new Event<>(listeners -> context -> {
        for (BeforeEntities listener : listeners) listener.beforeEntities(context);
    });
    public static final Event<BeforeTranslucent> BEFORE_TRANSLUCENT = new Event<>(listeners -> context -> {
        for (BeforeTranslucent listener : listeners) listener.beforeTranslucent(context);
    });

    @FunctionalInterface
    public interface BeforeEntities {
        void beforeEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeTranslucent {
        void beforeTranslucent(WorldRenderContext context);
    }
}
