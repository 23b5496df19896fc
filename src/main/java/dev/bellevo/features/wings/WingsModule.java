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
import net.minecraft.class_11890;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_4184;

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
        context.own(CameraContract.install(new CameraContract.Handler() {
            @Override
            public boolean active() {
                return WingsCamera.active();
            }

            @Override
            public float fov(float baseFov) {
                return WingsCamera.fov(baseFov);
            }

            @Override
            public boolean hides(class_1297 entity) {
                return WingsCamera.hides(entity);
            }

            @Override
            public boolean place(class_4184 camera, class_1937 level, class_1297 entity, float partialTick, double[] position, float[] rotation) {
                return WingsCamera.place(camera, level, entity, partialTick, position, rotation);
            }

            @Override
            public void pose(class_11890 avatar, class_10055 cameraState) {
            }

            @Override
            public void reset() {
                WingsCamera.reset();
            }
        }));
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
