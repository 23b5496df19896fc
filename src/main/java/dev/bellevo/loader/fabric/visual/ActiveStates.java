/*
 * Reports one active flag from a single installed ActiveListener. install throws while a listener
 * is subscribed, and active() passes false to invoke as its second argument.
 */
package dev.bellevo.loader.fabric.visual;

public final class ActiveStates {
   private static final VisualHooks.EventBus<ActiveStates.ActiveListener> listeners = VisualHooks.EventBus.create();

   public static AutoCloseable install(ActiveStates.ActiveListener listener) {
      if (listeners.subscribers() != 0) {
         throw new IllegalStateException("Visual contract already owned");
      } else {
         return listeners.subscribe(0, listener);
      }
   }

   public static boolean active() {
      return listeners.invoke((listener) -> {
         return listener.active();
      }, Boolean.valueOf(false));
   }

   public interface ActiveListener {
      boolean active();
   }
}
