/*
 * Trail: a ribbon or wake particles following you, in a palette of your choice. Running, it feeds
 * your position to a TrailEmitter every frame, which spaces the ribbon's samples along your path
 * and spawns and ages the particles, and shows the preview card. No pass that would draw them in
 * the world exists in this tree.
 */
package dev.bellevo.features.trail;

import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import net.minecraft.class_310;
import net.minecraft.class_746;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.DECIMAL;
import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

public final class TrailModule extends FabricModule {
    /** In TrailStyle order. */
    final ModeSetting style = mode("style", "Style", null, "Ribbon", "Ribbon", "Particles");
    final ModeSetting palette = mode("palette", "Palette", null, "Custom", GlowColor.NAMES);
    final ColorSetting color = color("color", "Colour", "The custom palette's colour", 0xFF8C7BFF, false);
    final NumberSetting width = number("width", "Width", null, 1, 0.5, 2, 0.05, PERCENT);
    final NumberSetting length = number("length", "Length", "Seconds the trail stays behind you", 1.5, 0.5, 4, 0.1, DECIMAL);
    /** Made on the first frame with a player, since TrailEmitter only loads once its tables do. */
    private TrailEmitter emitter;

    public TrailModule() {
        super("trail", "Trail", "A ribbon of light that follows you", "spline");
    }

    @Override
    protected void attach(ModuleContext context) {
        context.onFrame(delta -> {
            class_746 player = class_310.method_1551().field_1724;
            if (player == null) {
                if (emitter != null) emitter.clear();
                return;
            }
            if (emitter == null) emitter = new TrailEmitter(player.method_5628());
            emitter.follow(player.method_23317(), player.method_23318(), player.method_23321(), System.nanoTime() / 1.0E9,
                    (float) delta, TrailStyle.values()[style.index()], palette(), width.floatValue(), length.floatValue());
        });
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new TrailHudPanel(this);
    }

    @Override
    protected void onDisable() {
        emitter = null;
    }

    /** The palette's three colours, from dark to light. */
    int[] palette() {
        GlowColor colors = GlowColor.resolve(palette.get(), color.argb());
        return new int[]{colors.primary, colors.secondary, colors.accent};
    }
}
