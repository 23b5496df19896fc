/*
 * Exposes a target entity and a fightAt float from one installed TargetFacts provider, and refuses
 * a second install while one is subscribed.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_1309;

public final class CombatTargets {
   private static final VisualHooks.EventBus<CombatTargets.TargetFacts> rows = VisualHooks.EventBus.create();

   private CombatTargets() {
      super();
   }

   public static AutoCloseable install(CombatTargets.TargetFacts fact) {
      if (rows.subscribers() != 0) {
         throw new IllegalStateException("Target facts already owned");
      } else {
         return rows.subscribe(0, fact);
      }
   }

   public static class_1309 target() {
      return rows.invoke(CombatTargets.TargetFacts::target, null);
   }

   public static float fightAt() {
      // Float.NEGATIVE_INFINITY is the second argument here, which compares below every finite
      // float.
      return rows.invoke(CombatTargets.TargetFacts::fightAt, Float.NEGATIVE_INFINITY);
   }

   public interface TargetFacts {
      class_1309 target();

      float fightAt();
   }
}
