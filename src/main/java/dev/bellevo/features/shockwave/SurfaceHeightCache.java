/*
 * Memoizes a surface height for each block column near a given foot height, keyed by block x,
 * block z and an integer taken from the foot y. A miss runs findSurfaceHeight against the world
 * and stores its result, NaN included, so a column with no usable surface is not rescanned. tick
 * empties the map once more than 400,000,000 units of nowNanos have passed since the last
 * emptying, which bounds how stale an entry can be; clear empties it at once.
 */
package dev.bellevo.features.shockwave;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3532;

final class SurfaceHeightCache {
   private static final float NO_HEIGHT = (0.0F / 0.0F);
   private final Long2FloatOpenHashMap heightCache = new Long2FloatOpenHashMap();
   /**
    * One mutable position reused for every world lookup, so an instance must not be used from two
    * threads at once.
    */
   private final class_2338.class_2339 cursor = new class_2338.class_2339();
   private long lastClearTime;

   SurfaceHeightCache() {
      // -Float.MAX_VALUE marks an absent key; no scan result can equal it, so it cannot be
      // confused with a stored height or NaN.
      this.heightCache.defaultReturnValue(-3.4028235E38F);
   }

   void clear() {
      this.heightCache.clear();
   }

   void tick(long nowNanos) {
      if (nowNanos - this.lastClearTime > 400000000L) {
         this.lastClearTime = nowNanos;
         this.heightCache.clear();
      }
   }

   float top(class_1922 world, int bx, int bz, double feetY) {
      int fy = class_3532.method_15357(feetY);
      // Packs 22 bits of bx (bits 42–63), 22 bits of bz (bits 20–41) and 20 bits of fy (bits
      // 0–19); keys are distinct only within those ranges.
      long key = (long)(bx & 4194303) << 42 | ((long)(bz & 4194303) << 20) | (long)(fy & 1048575);
      float cached = this.heightCache.get(key);
      // A stored NaN fails this equality test as any non-sentinel value does, so cached misses are
      // returned too.
      if (cached != -3.4028235E38F) {
         return cached;
      } else {
         float height = this.findSurfaceHeight(world, bx, bz, fy);
         this.heightCache.put(key, height);
         return height;
      }
   }

   // Walks down from two blocks above the feet to three below; the first solid block with a
   // full top face gives the height, but only when a passable block was seen above it.
   private float findSurfaceHeight(class_1922 world, int bx, int bz, int fy) {
      boolean openAbove = false;

      // Six blocks, from two above to three below the foot block, inclusive.
      for (int y = fy + 2; y >= fy - 3; y--) {
         class_2680 state = world.method_8320(this.cursor.method_10103(bx, y, bz));
         if (state.method_26215()) {
            openAbove = true;
            continue;
         }

         if (!state.method_26227().method_15769()) {
            return NO_HEIGHT;
         }

         class_265 shape = state.method_26218(world, this.cursor);
         if (!shape.method_1110()
            && state.method_26225()
            && class_2248.method_9501(shape.method_20538(class_2350.field_11036), class_2350.field_11036)) {
            if (!openAbove) {
               return NO_HEIGHT;
            }

            return (float)(y + shape.method_1105(class_2350.class_2351.field_11052));
         }

         if (!state.method_26220(world, this.cursor).method_1110()) {
            return NO_HEIGHT;
         }

         openAbove = true;
      }

      return NO_HEIGHT;
   }
}
