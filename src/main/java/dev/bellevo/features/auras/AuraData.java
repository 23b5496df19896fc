package dev.bellevo.features.auras;

import dev.bellevo.loader.fabric.modules.FabricModule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;

/** The studio's showcase: one button per aura style, and a timeline that shows them in turn. */
final class AuraData {

    /** A button beside the studio's controls. */
    record AuraItem(String label, String icon, Consumer<class_746> action) {
    }

    /** A moment on the timeline, in seconds from the start. */
    record AuraMarker(float at, String label, Consumer<class_746> action) {
    }

    private static final String[] LABELS = {"Ribbon", "Sparkles", "Orbit", "Skeleton"};
    private static final String[] ICONS = {"ribbon", "sparkles", "orbit", "bone"};
    /** Seconds each style is shown. */
    private static final float STEP = 1.6F;

    private final AuraModule module;
    final List<AuraItem> items = new ArrayList<>();
    private final List<AuraMarker> timeline = new ArrayList<>();

    private AuraData(AuraModule module) {
        this.module = module;
        for (AuraStyle style : AuraStyle.values()) {
            Consumer<class_746> show = player -> module.shown = style;
            items.add(new AuraItem(LABELS[style.ordinal()], ICONS[style.ordinal()], show));
            timeline.add(new AuraMarker(0.2F + STEP * style.ordinal(), LABELS[style.ordinal()], show));
        }
    }

    static @Nullable AuraData of(FabricModule module) {
        return module instanceof AuraModule aura ? new AuraData(aura) : null;
    }

    List<AuraMarker> timeline() {
        return timeline;
    }

    float length() {
        return 0.2F + STEP * timeline.size();
    }

    /** Why nothing can play now, or null. */
    @Nullable String note() {
        return module.enabled() ? null : "Turn Aura on to see it";
    }

    void closed(class_746 player) {
        module.shown = null;
    }
}
