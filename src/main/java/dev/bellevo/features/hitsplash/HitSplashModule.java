/*
 * Hit splash: blood splats on the ground behind what you hit, droplets that fly and leave splats
 * where they land, and a spray on a kill; crits splash harder. Optionally hits by other players
 * nearby splash too. Running, it feeds HitSplashRenderer your attacks, every damage and entity
 * event and each world frame, drives the studio camera, and registers the studio page.
 */
package dev.bellevo.features.hitsplash;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.CameraContract;
import dev.bellevo.loader.fabric.visual.VisualHooks;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.NumberSetting;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.INTEGER;
import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

public final class HitSplashModule extends FabricModule {
    final BooleanSetting otherPlayers = bool("other_players", "Other players' hits", "Also splash hits by players within 48 blocks", false);
    final NumberSetting size = number("size", "Size", null, 1, 0.5, 2, 0.05, PERCENT);
    final NumberSetting lifetime = number("lifetime", "Lifetime", "Seconds a splat stays on the ground", 12, 3, 60, 1, INTEGER);

    public HitSplashModule() {
        super("hit_splash", "Hit Splash", "Blood where your hits land", "droplets");
    }

    @Override
    protected void attach(ModuleContext context) {
        HitSplashRenderer.install(this, context);
        context.own(GameHooks.onActualAttack(HitSplashRenderer::onAttack));
        context.own(VisualHooks.DAMAGE.subscribe(0, HitSplashRenderer::onDamage));
        context.own(VisualHooks.ENTITY_EVENT.subscribe(0, HitSplashRenderer::onEntityEvent));
        context.own(VisualHooks.VIEW.subscribe(0, HitSplashRenderer::beginFrame));
        context.own(VisualHooks.AFTER_WORLD.subscribe(0, HitSplashRenderer::render));
        context.own(CameraContract.install(HitSplashCamera::active, HitSplashCamera::fov, HitSplashCamera::hides, HitSplashCamera::place, HitSplashCamera::reset));
        context.own(ModulePages.register("hit_splash", getClass().getClassLoader(), () -> new HitSplashPanel(this)));
    }

    @Override
    protected void onDisable() {
        HitSplashCamera.reset();
        HitSplashRenderer.uninstall();
    }
}
