/*
 * The halo studio's script: buttons that make the local player's ring fade in again, shiver or
 * flourish, and a short take that plays the three in turn. While the halo is off there is nothing
 * to show, so the script gives a note instead.
 */
package dev.bellevo.features.halo;

import dev.bellevo.loader.fabric.modules.FabricModule;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;

final class HaloScript {
    record Action(String label, String icon, Consumer<class_746> action) {}

    record Cue(float at, String label, Consumer<class_746> action) {}

    final List<Action> actions = List.of(
            new Action("Appear", "sunrise", player -> Runtime.physics.appear()),
            new Action("Shiver", "wind", player -> Runtime.physics.shiver()),
            new Action("Flourish", "sparkles", player -> Runtime.physics.flourish()));
    /** The actions one after another, 1.2 s apart. */
    private final List<Cue> timeline = List.of(0, 1, 2).stream().map(i -> new Cue(i * 1.2F, actions.get(i).label(), actions.get(i).action())).toList();
    private final HaloModule module;

    private HaloScript(HaloModule module) {
        this.module = module;
    }

    static @Nullable HaloScript of(FabricModule module) {
        return module instanceof HaloModule halo ? new HaloScript(halo) : null;
    }

    List<Cue> timeline() {
        return timeline;
    }

    float length() {
        return 3.6F;
    }

    @Nullable String note() {
        return module.enabled() ? null : "Turn Halo on to try it";
    }

    /** The actions leave nothing behind to undo. */
    void closed(class_746 player) {
    }
}
