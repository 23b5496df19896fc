/*
 * Halo: a ring floating over your head in one of six designs, swaying with your movement. Running,
 * it measures your head each time your player is drawn, drives the studio camera and menu, and
 * registers the wardrobe page and the wardrobe preview.
 */
package dev.bellevo.features.halo;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.CameraContract;
import dev.bellevo.loader.fabric.visual.LayerRenderer;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.ModeSetting;

public final class HaloModule extends FabricModule {
    /** In HaloDesign order. */
    final ModeSetting design = mode("design", "Design", null, "Core", "Core", "Spokes", "Petals", "Swirl", "Dual Ring", "Triad");
    final ColorSetting colour = color("colour", "Colour", null, 0xFFBF8FF7, false);
    /** Set once the studio has been opened (HaloSettingsPanel); from then on the studio is ticked. */
    boolean studio;

    public HaloModule() {
        super("halo", "Halo", "A ring of light over your head", "circle-dashed");
    }

    @Override
    protected void attach(ModuleContext context) {
        Runtime.module = this;
        context.own(LayerRenderer.install(0, HaloLayer::draw));
        context.own(CameraContract.install(HaloCamera::active, HaloCamera::fov, HaloCamera::hides, HaloCamera::place, HaloCamera::reset));
        context.own(GameHooks.onTick(client -> {
            if (studio) HaloMenu.tick(client);
        }));
        context.own(ModulePages.register("halo", getClass().getClassLoader(), () -> new HaloFeature(this)));
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new HaloPanel(this);
    }

    @Override
    protected void onDisable() {
        Runtime.module = null;
        if (studio) HaloMenu.closeOwned();
    }
}
