package dev.bellevo.features.ripple;

import dev.bellevo.loader.fabric.modules.FabricModule;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;

/** The studio's script: the player is struck from the camera's side and the wave runs over the
 *  body, on a timeline the studio plays and loops. */
final class RippleSource {

    /** A button beside the studio's controls. */
    record Item(String label, String icon, Consumer<class_746> action) {
    }

    /** A moment on the timeline, in seconds from the start. */
    record Marker(double at, String label, Consumer<class_746> action) {
    }

    private static final float LEAD = 0.2F;

    private final RippleModule module;
    final List<Item> items;

    private RippleSource(RippleModule module) {
        this.module = module;
        this.items = List.of(new Item("Hit", "zap", RippleRenderer::preview));
    }

    static @Nullable RippleSource of(FabricModule module) {
        return module instanceof RippleModule ripple ? new RippleSource(ripple) : null;
    }

    List<Marker> timeline() {
        return List.of(new Marker(LEAD, "Hit", RippleRenderer::preview),
                new Marker(LEAD + RippleRenderer.life(), "Still", player -> {
                }));
    }

    float length() {
        return LEAD + RippleRenderer.life();
    }

    /** Why nothing can play now, or null. */
    @Nullable String note() {
        return module.enabled() ? null : "Turn Ripple on to see it";
    }

    void closed(class_746 player) {
        RippleRenderer.stop(player);
    }
}
