/*
 * Subclass of class_3887 built from a class_3883 parent. Each method_4199 call forwards the model
 * from method_17165, together with pose, sink, light, state and both rotation angles, to the
 * LayerDrawer handlers on one static channel shared by every instance.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_591;

public final class LayerRenderer extends class_3887<class_10055, class_591> {
   private static final VisualHooks.EventBus<LayerRenderer.LayerDrawer> layers = VisualHooks.EventBus.create();

   /**
    * Unlike the single-owner installs, any number of drawers may subscribe, and order is passed to
    * subscribe as given.
    */
   public static AutoCloseable install(int order, LayerRenderer.LayerDrawer layer) {
      return layers.subscribe(order, layer);
   }

   public LayerRenderer(class_3883<class_10055, class_591> parent) {
      super(parent);
   }

   @Override
   public void method_4199(class_4587 pose, class_11659 sink, int gameLight, class_10055 state, float yRot, float xRot) {
      layers.invoke((drawer) -> {
         drawer.draw(this.method_17165(), pose, sink, gameLight, state, yRot, xRot);
         return null;
      }, null);
   }

   @FunctionalInterface
   public interface LayerDrawer {
      void draw(class_591 model, class_4587 pose, class_11659 sink, int light, class_10055 state, float yaw, float pitch);
   }
}
