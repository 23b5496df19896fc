/*
 * Asks one installed listener two questions about a class_10055 state: whether it counts as
 * wearing, and whether the elytra is hidden. install throws when the channel already has a
 * subscriber. Both queries pass false to invoke as the second argument.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_10055;

public final class ElytraStates {
   private static final VisualHooks.EventBus<ElytraStates.ElytraStateListener> listeners = VisualHooks.EventBus.create();

   public static AutoCloseable install(ElytraStates.ElytraStateListener listener) {
      if (listeners.subscribers() != 0) {
         throw new IllegalStateException("Visual contract already owned");
      } else {
         return listeners.subscribe(0, listener);
      }
   }

   public static boolean wears(class_10055 state) {
      return listeners.invoke((listener) -> {
         return listener.wears(state);
      }, Boolean.valueOf(false));
   }

   public static boolean hidesElytra(class_10055 state) {
      return listeners.invoke((listener) -> {
         return listener.hidesElytra(state);
      }, Boolean.valueOf(false));
   }

   public interface ElytraStateListener {
      boolean wears(class_10055 state);

      boolean hidesElytra(class_10055 state);
   }
}
