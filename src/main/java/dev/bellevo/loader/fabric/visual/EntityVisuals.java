/*
 * Lets one listener take part in entity rendering. It sees each entity during extraction, can
 * claim a state's transform capture, decides whether the own living entity is shown, and fills a
 * bounds array. install throws while the channel already has a subscriber. Each boolean query
 * passes false as invoke's second argument.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_4587;

public final class EntityVisuals {
   private static final VisualHooks.EventBus<EntityVisuals.EntityVisualListener> listeners = VisualHooks.EventBus.create();

   public static AutoCloseable install(EntityVisuals.EntityVisualListener listener) {
      if (listeners.subscribers() != 0) {
         throw new IllegalStateException("Visual contract already owned");
      } else {
         return listeners.subscribe(0, listener);
      }
   }

   public static void extract(class_1297 entity, class_10017 state) {
      listeners.invoke((listener) -> {
         listener.extract(entity, state);
         return null;
      }, null);
   }

   public static boolean capture(class_10017 state, class_4587 transform) {
      return listeners.invoke((listener) -> {
         return listener.capture(state, transform);
      }, Boolean.valueOf(false));
   }

   public static boolean showOwn(class_1309 living) {
      return listeners.invoke((listener) -> {
         return listener.showOwn(living);
      }, Boolean.valueOf(false));
   }

   /**
    * The caller's array is passed through unchanged and becomes the listener's out parameter.
    */
   public static boolean bounds(class_1297 entity, float[] bounds) {
      return listeners.invoke((listener) -> {
         return listener.bounds(entity, bounds);
      }, Boolean.valueOf(false));
   }

   public interface EntityVisualListener {
      void extract(class_1297 entity, class_10017 state);

      boolean capture(class_10017 state, class_4587 pose);

      boolean showOwn(class_1309 entity);

      boolean bounds(class_1297 entity, float[] out);
   }
}
