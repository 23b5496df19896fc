/*
 * Holds at most one ProfileSnapshotSource and hands its snapshot string to callers on the client
 * thread. install takes ownership and bumps generation. The returned handle clears the source only
 * while generation still equals the value it recorded, so a second close does nothing.
 */
package dev.bellevo.loader.fabric.visual;

import java.util.Objects;

import net.minecraft.class_310;

public final class LocalProfile {
   private static ProfileSnapshotSource source;
   /**
    * Incremented on every install and on every effective close, so revision() changes whenever
    * ownership changes.
    */
   private static long generation;

   private LocalProfile() {
      super();
   }

   public static boolean available() {
      return source != null;
   }

   public static long revision() {
      return generation;
   }

   public static AutoCloseable install(ProfileSnapshotSource owned) {
      if (source != null) {
         throw new IllegalStateException("Profile already owned");
      } else {
         source = Objects.requireNonNull(owned);
         final long owner = ++generation;
         return new AutoCloseable() {
            public void close() {
               // Only the install that is still current may release the source.
               if (owner == LocalProfile.generation) {
                  LocalProfile.source = null;
                  ++LocalProfile.generation;
               }

            }
         };
      }
   }

   public static String snapshot() {
      if (!class_310.method_1551().method_18854()) {
         throw new IllegalStateException("Profile snapshot thread");
      } else {
         // With no source installed, the snapshot is the two-character string {}.
         return source == null ? "{}" : source.snapshot();
      }
   }

   public interface ProfileSnapshotSource {
      String snapshot();
   }
}
