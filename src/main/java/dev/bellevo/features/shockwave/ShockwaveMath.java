/*
 * Computes how far a ground ripple moves and lights a point at a given time. sink gives the
 * displacement and shine the brightness. Both take the horizontal distance to the ripple origin,
 * scale the ripple's radial amplitude by level of the vertical gap, then apply either a time
 * envelope over the whole area (mode 1) or a damped oscillation that starts once the expanding
 * front reaches the point (any other mode). ShockwaveRipple holds one ripple's fixed origin, spawn
 * time and shape, and its front and arrival methods trace the same expansion curve in opposite
 * directions.
 */
package dev.bellevo.features.shockwave;

public final class ShockwaveMath {
   public static final int MODE_SWING = 0;
   public static final int MODE_PRESS = 1;
   public static final int MODE_COUNT = 2;
   public static final float LEVEL_START_UNUSED = 0.25F;
   public static final float PRESS_SCALE = 0.45F;
   /**
    * The methods below write these values as inline literals, so editing a field alone does not
    * change their results.
    */
   static final float ARC_DIVISOR = 12.0F;
   static final float SWING_PERIOD = 0.4F;
   static final float SWING_DECAY = 0.17F;
   static final float RISE_START = 0.35F;
   static final float RISE_END = 1.45F;
   static final float PRESS_FRONT = 1.25F;
   static final float PRESS_ATTACK = 0.045F;
   static final float PRESS_DECAY = 0.26F;
   static final float LEVEL_START = 0.6F;
   static final float LEVEL_END = 2.1F;
   static final float SHINE_DECAY = 0.4F;
   private static final float TWO_PI = 6.2831855F;
   /**
    * Filled by a call that uses only its own literals, so it does not depend on the order of the
    * static fields above.
    */
   private static final float PRESS_NORMALIZER = pressNormalizer();

   private ShockwaveMath() {
   }

   /**
    * Full weight within 0.6 blocks above or below the origin, zero beyond 2.1; e.g. altitude 1.35
    * gives t = 0.5, smoothstep 0.5, level 0.5.
    */
   static float level(double altitude) {
      float rise = (float)Math.abs(altitude);
      return 1.0F - smoothstep(0.6F, 2.1F, rise);
   }

   /**
    * Returns 0 before the spawn time, outside the amplitude's reach, and for oscillating ripples
    * until the front has arrived at the point.
    */
   public static float sink(ShockwaveRipple wave, double px, double pz, double py, double headTime) {
      float age = (float)(headTime - wave.spawnTime);
      if (age <= 0.0F) {
         return 0.0F;
      } else {
         float dist = distance(wave, px, pz);
         float amp = wave.amplitude(dist);
         if (amp <= 0.0F) {
            return 0.0F;
         } else {
            float strength = amp * level(py - wave.originY);
            // Only mode 1 takes this branch; every other mode value behaves as the oscillating
            // ripple.
            if (wave.mode == 1) {
               return strength * press(age);
            } else {
               // Time since the front passed this distance; arrival is infinite at or beyond the
               // radius, so since stays negative there.
               float since = age - wave.arrival(dist);
               return since <= 0.0F ? 0.0F : strength * swing(since);
            }
         }
      }
   }

   public static float shine(ShockwaveRipple wave, double px, double pz, double py, double headTime) {
      float age = (float)(headTime - wave.spawnTime);
      if (age <= 0.0F) {
         return 0.0F;
      } else {
         float dist = distance(wave, px, pz);
         float amp = wave.amplitude(dist);
         if (amp <= 0.0F) {
            return 0.0F;
         } else {
            // Amplitude is rescaled so anything at 0.12 or above lights fully, making brightness
            // independent of overall strength above that level.
            float strength = Math.min(amp / 0.12F, 1.0F) * level(py - wave.originY);
            if (wave.mode == 1) {
               return strength * 0.5F * press(age);
            } else {
               float since = age - wave.arrival(dist);
               // Fades in over the first 0.035 time units after arrival and then decays with time
               // constant 0.4, with no oscillation.
               return since <= 0.0F ? 0.0F : strength * smoothstep(0.0F, 0.035F, since) * (float)Math.exp(-since / 0.4F);
            }
         }
      }
   }

   /**
    * Sine with period 0.4 under an exponential decay of 0.17; e.g. age 0.1 gives sin(π/2) = 1
    * times exp(-0.588) ≈ 0.555.
    */
   static float swing(float age) {
      return (float)(Math.sin(TWO_PI * age / 0.4F) * Math.exp(-age / 0.17F));
   }

   /**
    * Fast rise (0.045) times slow decay (0.26), divided by the curve's own peak so the result tops
    * out at 1.
    */
   static float press(float age) {
      return (float)((1.0 - Math.exp(-age / 0.045F)) * Math.exp(-age / 0.26F)) / PRESS_NORMALIZER;
   }

   /**
    * The curve's derivative is zero at attack·ln((attack+decay)/attack); with these values that is
    * ≈ 0.086, where the curve is ≈ 0.853 × 0.718 ≈ 0.612.
    */
   private static float pressNormalizer() {
      double attack = 0.04500000178813934;
      double decay = 0.25999999046325684;
      double peak = attack * Math.log((attack + decay) / attack);
      return (float)((1.0 - Math.exp(-peak / attack)) * Math.exp(-peak / decay));
   }

   /**
    * atan2 over 2π gives a fraction of a turn in (-0.5, 0.5]; adding phase and keeping the
    * fractional part maps it to [0, 1), e.g. 0.25 + 0.9 → 0.15.
    */
   public static float turn(ShockwaveRipple wave, double x, double z) {
      double revolutions = Math.atan2(z - wave.originZ, x - wave.originX) / (float)(Math.PI * 2) + wave.phase;
      return (float)(revolutions - Math.floor(revolutions));
   }

   /**
    * Horizontal distance only; height is handled separately by level.
    */
   static float distance(ShockwaveRipple wave, double x, double z) {
      double dx = x - wave.originX;
      double dz = z - wave.originZ;
      return (float)Math.sqrt(dx * dx + dz * dz);
   }

   /**
    * Hermite easing of value between the edges, clamped to 0 below edge0 and 1 above edge1.
    */
   static float smoothstep(float edge0, float edge1, float value) {
      float t = Math.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
      return t * t * (3.0F - 2.0F * t);
   }

   /**
    * Immutable parameters of one ripple; all time values are measured against spawnTime on the
    * same clock passed to sink and shine.
    */
   public static final class ShockwaveRipple {
      public final double originX;
      public final double originZ;
      public final double originY;
      public final double spawnTime;
      public final float radius;
      public final float strength;
      public final float phase;
      public final int mode;
      final float rise;

      public ShockwaveRipple(double originX, double originZ, double originY, double spawnTime, float radius, float strength, float phase, int mode) {
         this.originX = originX;
         this.originZ = originZ;
         this.originY = originY;
         this.spawnTime = spawnTime;
         // Radius is floored at 0.5 so rise and the dist/radius ratios never use a zero radius.
         this.radius = Math.max(radius, 0.5F);
         this.strength = strength;
         this.phase = phase;
         this.mode = mode;
         // Expansion time is radius / 6, e.g. radius 6 gives rise 1.0.
         this.rise = 2.0F * this.radius / 12.0F;
      }

      /**
       * Press ripples last a fixed 1.3; oscillating ones last until the front reaches the rim plus
       * 1.02 for the ringing to decay.
       */
      public float life() {
         return this.mode == 1 ? 1.3F : this.rise + 1.02F;
      }

      public boolean alive(double headTime) {
         return headTime - this.spawnTime < this.life();
      }

      /**
       * Outer reach of any effect: press amplitude is zero from 1.25 on, so 1.75 covers it;
       * oscillating amplitude is zero at the radius.
       */
      public float extent() {
         return this.mode == 1 ? 1.75F : this.radius;
      }

      /**
       * Quadratic ease-out from 0 to radius over rise; e.g. radius 6, rise 1, age 0.5 gives 6 × (1
       * − 0.25) = 4.5.
       */
      public float front(float age) {
         if (this.mode == 1) {
            return 1.25F;
         } else {
            float t = Math.clamp(age / this.rise, 0.0F, 1.0F);
            return this.radius * (1.0F - (1.0F - t) * (1.0F - t));
         }
      }

      /**
       * Inverse of front: solving dist = r(1 − (1 − t)²) for t; with radius 6, rise 1, dist 4.5 it
       * gives 1 − √0.25 = 0.5, matching front(0.5).
       */
      float arrival(float dist) {
         return dist >= this.radius ? Float.POSITIVE_INFINITY : this.rise * (1.0F - (float)Math.sqrt(1.0F - dist / this.radius));
      }

      /**
       * Press ripples fade from full at 0.3 to none at 1.25; oscillating ones are quiet near the
       * centre, ramp up between 0.35 and 1.45, and taper to zero at the rim.
       */
      float amplitude(float dist) {
         if (this.mode == 1) {
            return this.strength * (1.0F - ShockwaveMath.smoothstep(0.3F, 1.25F, dist));
         } else if (dist >= this.radius) {
            return 0.0F;
         } else {
            float u = dist / this.radius;
            return this.strength * ShockwaveMath.smoothstep(0.35F, 1.45F, dist) * (float)Math.pow(1.0F - u * u, 1.2000000476837158);
         }
      }
   }
}
