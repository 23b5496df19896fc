/*
 * The jump circles studio's demo: a round of rings dropped at and beside the player, as a jump
 * would, and buttons that drop one at once. While the module is off the studio shows a note
 * instead of playing, because the renderer draws nothing then.
 */
package dev.bellevo.features.jumpcircles;

import dev.bellevo.loader.fabric.modules.FabricModule;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;

final class ModelState {
    final List<Hit> hits = List.of(
            new Hit("Jump", "circle-dot", ModelState::jump),
            new Hit("Others", "users", ModelState::others));
    private final List<Step> timeline = List.of(new Step(0.2f, "Jump", ModelState::jump), new Step(1.0f, "Others", ModelState::others),
            new Step(1.8f, "Jump", ModelState::jump));

    private final JumpCirclesModule module;

    private ModelState(JumpCirclesModule module) {
        this.module = module;
    }

    static @Nullable ModelState of(FabricModule module) {
        return module instanceof JumpCirclesModule circles ? new ModelState(circles) : null;
    }

    List<Step> timeline() {
        return timeline;
    }

    @Nullable String note() {
        return module.enabled() ? null : "Turn Jump Circles on to see the rings";
    }

    /** The last step plus the time its ring takes to fade. */
    float length() {
        return 1.8f + module.duration.floatValue();
    }

    void closed(class_746 player) {
        JumpCircleRenderer.clear();
    }

    private static void jump(class_746 player) {
        JumpCircleRenderer.preview(player, 0, 0);
    }

    /** Two rings a little apart beside the player, as other players jumping next to them. */
    private static void others(class_746 player) {
        JumpCircleRenderer.preview(player, -2.2, 1.4);
        JumpCircles.later(0.25f, p -> JumpCircleRenderer.preview(p, 2.2, 1.4));
    }

    record Hit(String label, String icon, Consumer<class_746> action) {
    }

    record Step(float at, String label, Consumer<class_746> action) {
    }
}
