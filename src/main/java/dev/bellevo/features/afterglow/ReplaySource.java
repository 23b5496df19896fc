package dev.bellevo.features.afterglow;

import dev.bellevo.loader.fabric.modules.FabricModule;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;

/** The studio's showcase: the player's own body burns away and comes back, on a timeline the
 *  studio plays, pins and scrubs. */
final class ReplaySource {

    /** A button beside the studio's controls. */
    record Shortcut(String label, String icon, Consumer<class_746> action) {
    }

    /** A moment on the timeline, in seconds from the start. */
    record Cue(double at, String label, Consumer<class_746> action) {
    }

    private static final float LEAD = 0.2F;

    private final AfterglowModule module;
    final List<Shortcut> shortcuts;

    private ReplaySource(AfterglowModule module) {
        this.module = module;
        this.shortcuts = List.of(new Shortcut("Burn", "flame", AfterglowRenderer::preview));
    }

    static @Nullable ReplaySource of(FabricModule module) {
        return module instanceof AfterglowModule afterglow ? new ReplaySource(afterglow) : null;
    }

    List<Cue> timeline() {
        return List.of(new Cue(LEAD, "Burn", AfterglowRenderer::preview),
                new Cue(LEAD + AfterglowRenderer.previewGone(), "Return", player -> {
                }));
    }

    float length() {
        return LEAD + AfterglowRenderer.previewLength();
    }

    /** Why nothing can play now, or null. */
    @Nullable String note() {
        if (!module.enabled()) {
            return "Turn Afterglow on to see it";
        }
        return AfterglowRenderer.previewReady() ? null : "Not available with shader packs";
    }

    void closed(class_746 player) {
        AfterglowRenderer.previewEnd(player);
    }
}
