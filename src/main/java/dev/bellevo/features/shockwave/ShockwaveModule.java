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

import net.minecraft.class_10055;
import net.minecraft.class_11890;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_4184;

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
      context.own(CameraContract.install(new CameraContract.Handler() {
         @Override
         public boolean active() {
            return ShockwaveEffect.active();
         }

         @Override
         public float fov(float baseFov) {
            return ShockwaveEffect.fov(baseFov);
         }

         @Override
         public boolean hides(class_1297 entity) {
            return ShockwaveEffect.hides(entity);
         }

         @Override
         public boolean place(class_4184 camera, class_1937 level, class_1297 entity, float partialTick, double[] position, float[] rotation) {
            return ShockwaveEffect.place(camera, level, entity, partialTick, position, rotation);
         }

         @Override
         public void pose(class_11890 avatar, class_10055 cameraState) {
         }

         @Override
         public void reset() {
            ShockwaveEffect.reset();
         }
      }));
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
