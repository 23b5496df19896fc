/*
 * Ambience: fireflies, moths, petals or snow around the camera that shy away from players, gather
 * round one who stands still and follow light, rain and wind. Running, it gives AmbienceRenderer
 * its settings and adds its pass to every frame's particle stage.
 */
package dev.bellevo.features.ambience;

import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.VisualHooks;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

/**
 * Holds only settings; AmbienceRenderer.install receives this module and reads them from there, so
 * each field's choices and ranges are the limits the renderer works within.
 */
public final class AmbienceModule extends FabricModule {
    /**
     * The chosen name goes to ParticleProfile.byName, which falls back to the first profile,
     * Fireflies, for any name it does not list.
     */
    final ModeSetting profile = mode("profile", "Particles", null, "Fireflies", "Fireflies", "Moths", "Petals", "Snow");
    /**
     * GlowColor.resolve turns the name into three colours; "Custom" and any unlisted name derive
     * them from the colour setting below.
     */
    final ModeSetting palette = mode("palette", "Palette", null, "Custom", GlowColor.NAMES);
    /**
     * Used only when the palette resolves to the custom branch, as the primary colour, a
     * hue-shifted secondary and a highlight accent.
     */
    final ColorSetting color = color("color", "Colour", "The custom palette's colour", 0xFFFFD66B, false);
    final NumberSetting amount = number("amount", "Amount", null, 1, 0.1, 2, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting size = number("size", "Size", null, 1, 0.5, 2, 0.05, NumberSetting.NumberFormat.PERCENT);
    /**
     * Whole blocks from 8 to 32, stepping by 1.
     */
    final NumberSetting radius = number("radius", "Radius", "How far around you they fly, in blocks", 16, 8, 32, 1, NumberSetting.NumberFormat.INTEGER);
    final NumberSetting lighting = number("speed", "Speed", null, 1, 0.25, 2, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting haze = number("haze", "Haze", "A soft halo around each particle", 0.3, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting twinkle = number("twinkle", "Twinkle", null, 0.5, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting wind = number("daylight", "In daylight", "How much of them stays visible by day", 0, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);
    final BooleanSetting depthBlend = bool("depth_blend", "Soft edges", "Fade where particles meet blocks", true);
    final BooleanSetting rain = bool("flee", "Shy", "Fly away from players who come close", true);
    final BooleanSetting gather = bool("gather", "Gather", "Gather round you while you stand still", true);

    public AmbienceModule() {
        super("ambience", "Ambience", "Fireflies, moths and petals drifting around you", "sparkles");
    }

    @Override
    protected void attach(ModuleContext context) {
        // The renderer is installed before the pass is subscribed, so it already holds this
        // module's settings when a frame's particle stage first calls addPass.
        AmbienceRenderer.install(this, context);
        // The subscription is handed to the context to own rather than kept in a field.
        context.own(VisualHooks.PARTICLES.subscribe(0, AmbienceRenderer::addPass));
    }

    @Override
    protected void onDisable() {
        // Disabling releases only the renderer's state; the particle subscription stays with the
        // context that owns it.
        AmbienceRenderer.uninstall();
    }
}
