/*
 * Aura: a glow with a ribbon, sparkles, an orbit or a skeleton around your player, trailing the
 * path you walked. Running, it follows the player every frame into the trail and the drawing
 * state AuraRenderer reads, lets the studio camera place the view, and registers the settings
 * page beside the studio.
 */
package dev.bellevo.features.auras;

import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.CameraContract;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import net.minecraft.class_310;
import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;

public final class AuraModule extends FabricModule {
    final ModeSetting style = mode("style", "Style", null, "Ribbon", "Ribbon", "Sparkles", "Orbit", "Skeleton");
    final ModeSetting palette = mode("palette", "Palette", null, "Custom", GlowColor.NAMES);
    final ColorSetting color = color("color", "Colour", "The custom palette's colour", 0xFFB48CFF, false);
    final NumberSetting size = number("size", "Size", null, 1, 0.5, 2, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting range = number("range", "Reach", "How far the orbit swings out", 1, 0.25, 2, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting intensity = number("intensity", "Intensity", null, 0.5, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting glow = number("glow", "Glow", "The soft light around you", 1, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);

    final AuraTrail trail = new AuraTrail();
    final AuraRenderer.AuraState state = new AuraRenderer.AuraState();
    /** The style the studio shows in place of the chosen one, or null. */
    @Nullable AuraStyle shown;
    /** Set once the studio page has been opened; from then on the studio is ticked. */
    private boolean studio;

    public AuraModule() {
        super("aura", "Aura", "A glow that trails your steps", "sparkle");
    }

    @Override
    protected void attach(ModuleContext context) {
        context.own(CameraContract.install(CameraPeek::active, CameraPeek::fov, CameraPeek::hides, CameraPeek::place, CameraPeek::reset));
        context.onFrame(this::frame);
        context.own(ModulePages.register(id(), getClass().getClassLoader(), () -> {
            studio = true;
            return new AuraOption(this);
        }));
    }

    private void frame(double dt) {
        class_310 client = class_310.method_1551();
        if (studio) {
            AuraMenu.tick(client);
        }
        class_746 player = client.field_1724;
        if (player == null) {
            trail.forget();
            return;
        }
        state.time += dt;
        trail.follow(state.time, player.method_23317(), player.method_23318(), player.method_23321(), player.method_17682(), player.method_17681(), (float) dt);
        trail.from(player.method_23317(), player.method_23318(), player.method_23321());
        trail.come(!player.method_5767(), (float) dt);
        GlowColor colors = GlowColor.resolve(palette.get(), color.argb());
        state.style = shown != null ? shown : AuraStyle.values()[style.index()];
        state.scale = size.floatValue();
        state.range = range.floatValue();
        state.intensity = intensity.floatValue();
        state.strength = glow.floatValue();
        state.progress = trail.progress;
        state.colors[0] = colors.primary;
        state.colors[1] = colors.secondary;
        state.colors[2] = colors.accent;
    }
}
