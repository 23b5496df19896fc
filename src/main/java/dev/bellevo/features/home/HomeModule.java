/*
 * The main menu's diorama: whether the 3D world shows behind the title screen, its intro flight,
 * camera behaviour and zoom, and the stored seed and forest of the island. HomeScene reads these
 * settings. Running, it hands HomeScene the title screen's background and (through TitleSkin)
 * unhandled clicks, and ticks it so the scene's target is freed while no screen draws it; closing
 * disposes the scene.
 */
package dev.bellevo.features.home;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.ScreenContract;
import dev.bellevo.loader.fabric.visual.VisualContract;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;
import dev.bellevo.module.setting.TextSetting;

public final class HomeModule extends FabricModule {
    final BooleanSetting world = bool("world", "3D world", "An island behind the title screen", true);
    final BooleanSetting intro = bool("intro", "Intro flight", "Fly in to the island when the game starts", true);
    final ModeSetting flags = mode("flags", "Camera", null, "Orbit", "Orbit");
    final NumberSetting zoom = number("zoom", "Zoom", null, 1, 0.5, 2, 0.05, NumberSetting.NumberFormat.PERCENT);
    final TextSetting seedText = add(new TextSetting("seed", "Seed", null, "", 16));
    final TextSetting forestName = add(new TextSetting("forest", "Forest", null, "", 64));

    public HomeModule() {
        super("main_menu", "Main Menu", "A living island behind the title screen", "house");
    }

    boolean worldEnabled() {
        return world.enabled();
    }

    @Override
    protected void attach(ModuleContext context) {
        HomeScene.install(this, context);
        context.own(ScreenContract.install(HomeScene.get()));
        context.own(VisualContract.install(new TitleSkin(this)));
        context.own(GameHooks.onTick(client -> HomeScene.get().tick()));
    }

    @Override
    protected void onDisable() {
        HomeScene.uninstall();
    }
}
