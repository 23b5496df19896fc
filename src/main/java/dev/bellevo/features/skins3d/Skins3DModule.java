/*
 * Skins 3D: body presets with motions of their own (see SkinPreset), and the spider the
 * walk-and-hold preset carries, which a key sets down in the world and picks up again. Running,
 * it owns the avatar hooks (Skins3DRenderer), has SkinPoser read each player body as it is
 * extracted, ticks the spider and hands it the key, and shows the preset picker as its preview.
 */
package dev.bellevo.features.skins3d;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.AvatarModelVisuals;
import dev.bellevo.loader.fabric.visual.PaintVisuals;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.KeybindSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import java.util.Arrays;

import org.lwjgl.glfw.GLFW;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

public final class Skins3DModule extends FabricModule {
    final ModeSetting presetSetting = mode("preset", "Preset", null, SkinPreset.BREATHING.title,
            Arrays.stream(SkinPreset.values()).map(preset -> preset.title).toArray(String[]::new));
    final NumberSetting intensity = number("intensity", "Liveliness", "How much the preview figures move", 1, 0, 1, 0.05, PERCENT);
    final BooleanSetting toggle = bool("proportions", "Preset proportions", "Give the body the preset's proportions", true);
    final BooleanSetting presetScale = bool("preset_scale", "Preset size", "Take the preset's size", false);
    final KeybindSetting toggleKey = keybind("spider_key", "Spider key", "Sets the spider down or picks it up");

    public Skins3DModule() {
        super("skins_3d", "Skins 3D", "Bodies that breathe, sway and carry a spider", "person-standing");
    }

    SkinPreset preset() {
        for (SkinPreset preset : SkinPreset.values()) {
            if (preset.title.equals(presetSetting.get())) return preset;
        }
        return SkinPreset.BREATHING;
    }

    @Override
    protected void attach(ModuleContext context) {
        Skins3DRenderer.moduleInstance = this;
        context.own(AvatarModelVisuals.install(new Skins3DRenderer()));
        context.own(PaintVisuals.paint(Skins3DRenderer::paint));
        context.own(PaintVisuals.extract(SkinPoser::extract));
        context.own(GameHooks.onTick(SpiderSkinHandler::tick));
        context.own(GameHooks.interceptKey(0, (key, scancode, action) -> action == GLFW.GLFW_PRESS && SpiderSkinHandler.onKey(key)));
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new Skins3DWidget(this);
    }

    @Override
    protected void onDisable() {
        SpiderSkinHandler.leave();
        SkinPoser.clear();
        SkinPresetPanel.release();
    }
}
