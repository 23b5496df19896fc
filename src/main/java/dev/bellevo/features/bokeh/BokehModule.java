/*
 * Bokeh: depth of field that keeps in focus what you look at, or a distance you pin, or a tilted
 * band for a miniature look. Its settings drive the lens maths in BokehFormulas and the focus
 * pursuit in FocusDamper; the preview shows them on a row of lights at different distances.
 */
package dev.bellevo.features.bokeh;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

public final class BokehModule extends FabricModule {
    final ModeSetting focus = mode("focus", "Focus", null, "Auto", "Auto", "Distance", "Tilt");
    final NumberSetting distance = number("distance", "Distance", "The pinned focus distance, in blocks", 8, 0.5, 64, 0.5, NumberSetting.NumberFormat.DECIMAL);
    final NumberSetting strength = number("strength", "Strength", null, 0.5, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting size = number("size", "Blur size", null, 2, 1, 3, 1, NumberSetting.NumberFormat.INTEGER);
    final NumberSetting near = number("near", "Near blur", "How much what is closer than the focus blurs", 0.6, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);
    final NumberSetting speed = number("speed", "Focus speed", null, 1, 0.25, 2, 0.05, NumberSetting.NumberFormat.PERCENT);

    public BokehModule() {
        super("bokeh", "Bokeh", "Depth of field that focuses where you look", "aperture");
        distance.visibleWhen(() -> focus.is("Distance"));
    }

    @Override
    protected void attach(ModuleContext context) {
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new BokehWidget(this);
    }
}
