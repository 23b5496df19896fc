/*
 * Forwards each client tick, and int queries keyed by a surface string, to a single installed
 * listener. install refuses a second listener while one is subscribed.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_310;

public final class TickVisuals {
   private static final VisualHooks.EventBus<TickVisuals.TickVisualListener> listeners = VisualHooks.EventBus.create();

   public static AutoCloseable install(TickVisuals.TickVisualListener listener) {
      if (listeners.subscribers() != 0) {
         throw new IllegalStateException("Visual contract already owned");
      } else {
         return listeners.subscribe(0, listener);
      }
   }

   public static void tick(class_310 client) {
      listeners.invoke((listener) -> {
         listener.tick(client);
         return null;
      }, null);
   }

   /**
    * Unlike the other calls, this one uses invokeReadOnly and passes base itself as the second
    * argument.
    */
   public static int nature(int base, String surface) {
      return listeners.invokeReadOnly((listener) -> {
         return listener.nature(base, surface);
      }, base);
   }

   public interface TickVisualListener {
      void tick(class_310 client);

      int nature(int original, String kind);
   }
}
