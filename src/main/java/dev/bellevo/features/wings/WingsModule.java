/*
 * Wings: feathered wings on your player, in one of four designs, optionally worn in place of the
 * elytra. Running, it adds the wings layer to every player drawn (WingsLayer draws it on yours),
 * hides your elytra through ElytraStates when asked to, lets the studio camera place the view for
 * the live preview, and registers the wardrobe page and the wardrobe preview.
 */
package dev.bellevo.features.wings;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.CameraContract;
import dev.bellevo.loader.fabric.visual.ElytraStates;
import dev.bellevo.loader.fabric.visual.LayerRenderer;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import net.minecraft.class_10055;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

public final class WingsModule extends FabricModule {
    /** In WingDesign order. */
    final ModeSetting design = mode("design", "Design", null, "Angel", "Angel", "Raven", "Phoenix", "Fairy");
    final NumberSetting spread = number("spread", "Spread", "How far the wings stand open", 0.35, 0, 1, 0.05, PERCENT);
    final BooleanSetting hideElytra = bool("hide_elytra", "Hide elytra", "Wear the wings in place of your elytra", true);

    public WingsModule() {
        super("wings", "Wings", "Feathered wings on your back", "feather");
    }

    @Override
    protected void attach(ModuleContext context) {
        Toggles.module = this;
        Toggles.context = context;
        context.own(LayerRenderer.install(0, WingsLayer::draw));
        context.own(ElytraStates.install(new ElytraStates.ElytraStateListener() {
            @Override
            public boolean wears(class_10055 state) {
                return Toggles.wears(state);
            }

            @Override
            public boolean hidesElytra(class_10055 state) {
                return hideElytra.enabled() && Toggles.wears(state);
            }
        }));
        context.own(CameraContract.install(WingsCamera::active, WingsCamera::fov, WingsCamera::hides, WingsCamera::place, WingsCamera::reset));
        context.own(ModulePages.register("wings", getClass().getClassLoader(), () -> new WingsFeature(this)));
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new Widgets(this);
    }

    @Override
    protected void onDisable() {
        WingsCamera.reset();
        Toggles.module = null;
        Toggles.context = null;
    }
}
