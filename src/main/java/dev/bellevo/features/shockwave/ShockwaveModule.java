/*
 * Shockwave: the ground around you dips and shines in a wave, a ring running outward (Swing) or a
 * dent where you stand (Press). Running, it lets the studio camera place the view, registers the
 * settings page beside the studio and shows the wave in its preview. No pass that moves the world's
 * blocks is in this tree, so nothing in the world is drawn.
 */
package dev.bellevo.features.shockwave;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.CameraContract;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.DECIMAL;
import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

public final class ShockwaveModule extends FabricModule {
   final ModeSetting mode = mode("mode", "Wave", null, "Swing", "Swing", "Press");
   final NumberSetting radius = number("radius", "Radius", "Blocks the ring runs out", 6, 3, 12, 0.5, DECIMAL);
   final NumberSetting strength = number("strength", "Strength", "How deep the ground dips", 1, 0.25, 2, 0.05, PERCENT);

   public ShockwaveModule() {
      super("shockwave", "Shockwave", "The ground ripples around you", "radio");
   }

   /** A wave from the given ground point, shaped by the settings. */
   ShockwaveMath.ShockwaveRipple ripple(double x, double z, double y, double time) {
      return new ShockwaveMath.ShockwaveRipple(x, z, y, time, this.radius.floatValue(), 0.5F * this.strength.floatValue(), 0.0F, this.mode.index());
   }

   @Override
   protected void attach(ModuleContext context) {
      context.own(CameraContract.install(ShockwaveEffect::active, ShockwaveEffect::fov, ShockwaveEffect::hides, ShockwaveEffect::place, ShockwaveEffect::reset));
      context.own(ModulePages.register(id(), getClass().getClassLoader(), () -> new ShockwavePanel(this)));
   }

   @Override
   protected PreviewHost.PreviewWidget createPreview() {
      return new ShockwaveWidget(this);
   }

   @Override
   protected void onDisable() {
      ShockwaveEffect.reset();
   }
}
