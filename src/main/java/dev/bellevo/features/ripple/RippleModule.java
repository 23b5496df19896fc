/*
 * Ripple: a hit sends a wave of light over the body it lands on, and can take the place of the
 * vanilla hit particles. Running, it owns the WorldHooks listener (RippleRenderer), lets the studio
 * camera place the view, ticks the studio, and registers the settings page beside the studio.
 */
package dev.bellevo.features.ripple;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.SettingsScreen;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.CameraContract;
import dev.bellevo.loader.fabric.visual.WorldHooks;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.NumberSetting;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

public final class RippleModule extends FabricModule {
    final NumberSetting strength = number("strength", "Strength", "How far the wave lifts the body", 1, 0.25, 2, 0.05, PERCENT);
    final NumberSetting speed = number("speed", "Speed", "How fast the wave runs over the body", 1, 0.5, 2, 0.05, PERCENT);
    final ColorSetting colour = color("colour", "Colour", "The glow along the wave", 0xFF9FD8FF, false);
    final BooleanSetting particles = bool("particles", "Replace hit particles", "No vanilla hit particles where a wave runs", true);
    private boolean studio;

    public RippleModule() {
        super("ripple", "Ripple", "Hits send a wave over the body", "waves");
    }

    @Override
    protected void attach(ModuleContext context) {
        context.own(WorldHooks.install(RippleRenderer.install(this)));
        context.own(CameraContract.install(RippleCamera::active, RippleCamera::fov, RippleCamera::hides, RippleCamera::place, RippleCamera::reset));
        // The studio is ticked and closed once its page has made it; until then there is none.
        context.own(GameHooks.onTick(client -> {
            if (studio) RippleMenu.tick(client);
        }));
        context.own(ModulePages.register(id(), getClass().getClassLoader(), () -> {
            RippleMenu menu = RippleMenu.of(this);
            studio = true;
            return new SettingsScreen(this, menu);
        }));
    }

    @Override
    protected void onDisable() {
        RippleRenderer.uninstall();
        if (studio) RippleMenu.closeOwned();
    }
}
