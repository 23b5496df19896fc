/*
 * Fans chat text, typed commands and click events out to subscribed listeners, and forwards
 * balance, payment and sidebar-line queries to one stats handler. The three intercept paths share
 * one pattern. A one-element boolean array carries the handled flag across the listener calls of a
 * single invoke, so once one listener returns true, the rest are not asked. Only stats limits
 * itself to one subscriber; command, chat and click listeners may be registered repeatedly.
 */
package dev.bellevo.loader.fabric.visual;

import java.util.Locale;

import net.minecraft.class_2558;
import net.minecraft.class_2561;

public final class ChatCommands {
   private static final VisualHooks.EventBus<ChatCommands.CommandListener> commands = VisualHooks.EventBus.create();
   private static final VisualHooks.EventBus<ChatCommands.LocalStatsHandler> stats = VisualHooks.EventBus.create();
   /**
    * Commands and chat share the CommandListener type but use separate channels, so a listener
    * registered with command is never asked about plain chat.
    */
   private static final VisualHooks.EventBus<ChatCommands.CommandListener> chat = VisualHooks.EventBus.create();
   private static final VisualHooks.EventBus<ChatCommands.ClickListener> clicks = VisualHooks.EventBus.create();

   private ChatCommands() {
      super();
   }

   public static AutoCloseable command(ChatCommands.CommandListener handler) {
      return commands.subscribe(0, handler);
   }

   public static AutoCloseable chat(ChatCommands.CommandListener handler) {
      return chat.subscribe(0, handler);
   }

   public static AutoCloseable click(ChatCommands.ClickListener handler) {
      return clicks.subscribe(0, handler);
   }

   public static boolean chat(String message) {
      // Once a listener has handled the message, later listeners are skipped.
      boolean[] handled = new boolean[]{false};
      return chat.invoke((handler) -> {
         return handled[0] || (handled[0] = handler.intercept(message));
      }, Boolean.valueOf(false));
   }

   public static boolean click(class_2558 event) {
      // Same short-circuit as chat. The array is created per call, so the flag starts false for
      // each event.
      boolean[] handled = new boolean[]{false};
      return clicks.invoke((handler) -> {
         return handled[0] || (handled[0] = handler.intercept(event));
      }, Boolean.valueOf(false));
   }

   public static AutoCloseable stats(ChatCommands.LocalStatsHandler fact) {
      // A second stats owner is refused while the channel reports any subscriber.
      if (stats.subscribers() != 0) {
         throw new IllegalStateException("Local stats already owned");
      } else {
         return stats.subscribe(0, fact);
      }
   }

   public static boolean intercept(String message) {
      // A null message, or one longer than 32767 characters, returns false without reaching any
      // listener.
      if (message != null && message.length() <= 32767) {
         boolean[] handled = new boolean[]{false};
         return commands.invoke((handler) -> {
            return handled[0] || (handled[0] = handler.intercept(message));
         }, Boolean.valueOf(false));
      } else {
         return false;
      }
   }

   /**
    * Returns the lower-cased first word with one leading slash removed. Example: "  /Pay Bob 5"
    * strips to "/Pay Bob 5", then becomes "Pay Bob 5", the root is "Pay" and the result is "pay".
    * Only a space separates words, so a tab stays part of the root.
    */
   public static String name(String command) {
      String value = command.strip();
      if (value.startsWith("/")) {
         value = value.substring(1);
      }

      int separator = value.indexOf(32);
      String root = separator < 0 ? value : value.substring(0, separator);
      return root.toLowerCase(Locale.ROOT);
   }

   public static boolean paysFromBalance() {
      return stats.invoke(ChatCommands.LocalStatsHandler::paysFromBalance, Boolean.valueOf(false));
   }

   public static double balance() {
      return stats.invoke(ChatCommands.LocalStatsHandler::balance, Double.valueOf(0.0D));
   }

   public static void pay(double amount) {
      // Rejects NaN, infinities, zero and negative amounts before any handler is called; for
      // example, pay(0) throws.
      if (Double.isFinite(amount) && !(amount <= 0.0D)) {
         stats.invoke((handler) -> {
            handler.pay(amount);
            return null;
         }, null);
      } else {
         throw new IllegalArgumentException("Invalid local payment");
      }
   }

   public static void beginSidebar() {
      stats.invoke((handler) -> {
         handler.beginSidebar();
         return null;
      }, null);
   }

   /**
    * Both line methods pass the unchanged line as invoke's second argument.
    */
   public static class_2561 lineForWidth(class_2561 line) {
      return stats.invoke((handler) -> {
         return handler.lineForWidth(line);
      }, line);
   }

   public static class_2561 lineForDraw(class_2561 line) {
      return stats.invoke((handler) -> {
         return handler.lineForDraw(line);
      }, line);
   }

   @FunctionalInterface
   public interface ClickListener {
      boolean intercept(class_2558 event);
   }

   public interface LocalStatsHandler {
      boolean paysFromBalance();

      double balance();

      void pay(double amount);

      void beginSidebar();

      class_2561 lineForWidth(class_2561 line);

      class_2561 lineForDraw(class_2561 line);
   }

   @FunctionalInterface
   public interface CommandListener {
      boolean intercept(String text);
   }
}
