/*
 * Jump circles: a ring spreads on the ground where you jump, and optionally where other players
 * jump. Running, it feeds JumpCircleRenderer the jumps and each world frame, lets the studio camera
 * place the view, ticks the studio every client tick and registers the settings page beside it.
 */
package dev.bellevo.features.jumpcircles;

import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.CameraContract;
import dev.bellevo.loader.fabric.visual.VisualHooks;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.DECIMAL;
import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

/**
 * Declares the module's settings and, on attach, hands JumpCircleRenderer this module and the
 * context, subscribes its jump, view and after-world callbacks, installs JumpCircleCamera's five
 * callbacks, ticks JumpCircles every client tick and registers the settings page. Each handle
 * these calls return is passed to context.own. On disable, JumpCircles' owned items are closed
 * before the renderer is uninstalled.
 */
public final class JumpCirclesModule extends FabricModule {
    /**
     * Defaults to Custom; the other choices come from GlowColor.NAMES.
     */
    final ModeSetting mode = mode("palette", "Palette", null, "Custom", GlowColor.NAMES);
    final ColorSetting color = color("color", "Colour", "The custom palette's colour", 0xFFB48CFF, false);
    /**
     * Default 1.2 blocks, limited to 0.6 through 2.4 in steps of 0.1.
     */
    final NumberSetting size = number("size", "Size", "How wide a ring spreads, in blocks", 1.2, 0.6, 2.4, 0.1, DECIMAL);
    /**
     * A fraction from 0 to 1, shown as a percentage, so the default reads 50%.
     */
    final NumberSetting thickness = number("thickness", "Thickness", null, 0.5, 0, 1, 0.05, PERCENT);
    /**
     * ModelState.length adds this to its last step at 1.8 s, so with the default the demo runs 3.0
     * s.
     */
    final NumberSetting duration = number("duration", "Duration", "Seconds a ring takes to fade", 1.2, 0.5, 3, 0.1, DECIMAL);
    final BooleanSetting others = bool("others", "Other players", "Rings where other players jump too", false);

    public JumpCirclesModule() {
        super("jump_circles", "Jump Circles", "Rings on the ground where you jump", "circle-dot");
    }

    @Override
    protected void attach(ModuleContext context) {
        // Installed before the subscriptions below, so the renderer already holds this module and
        // context when any hook first calls it.
        JumpCircleRenderer.install(this, context);
        context.own(VisualHooks.JUMP.subscribe(0, JumpCircleRenderer::onJump));
        context.own(VisualHooks.VIEW.subscribe(0, JumpCircleRenderer::beginFrame));
        context.own(VisualHooks.AFTER_WORLD.subscribe(0, JumpCircleRenderer::render));
        context.own(CameraContract.install(JumpCircleCamera::active, JumpCircleCamera::fov, JumpCircleCamera::hides, JumpCircleCamera::place, JumpCircleCamera::reset));
        context.own(GameHooks.onTick(JumpCircles::tick));
        context.own(ModulePages.register(id(), getClass().getClassLoader(), () -> new JumpCirclesSettings(this)));
    }

    @Override
    protected void onDisable() {
        JumpCircles.closeOwned();
        JumpCircleRenderer.uninstall();
    }
}
