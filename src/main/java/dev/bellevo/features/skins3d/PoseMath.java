/*
 * Gait and easing math for posing a character model. stride drives one step cycle from an
 * AnimationState's phase, blending every gait parameter between two PoseFrames by reach and
 * writing legs, arms, body and head into a PartTransform. busyArms copies arm fields from another
 * PartTransform for the arms stride skips. The remaining helpers map a 0..1 progress value to
 * eased, held or springing curves.
 */
package dev.bellevo.features.skins3d;

public final class PoseMath {
   private PoseMath() {
   }

   public static void stride(PartTransform p, AnimationState c, PoseFrame a, PoseFrame b) {
      float lerp = c.reach;
      float theta = c.phase;
      float cos = (float)Math.cos(theta);
      float sin = (float)Math.sin(theta);
      float lead = mix(a.kneeLead(), b.kneeLead(), lerp);
      // Positive halves of one sine, so the right side peaks in one half of the cycle and the left
      // in the other; lead shifts the knee timing against the leg swing.
      float right = Math.max(0.0F, (float)Math.sin(theta + lead));
      float left = Math.max(0.0F, -((float)Math.sin(theta + lead)));
      float leg = mix(a.legSwing(), b.legSwing(), lerp);
      float lift = mix(a.lift(), b.lift(), lerp);
      // Legs swing in opposite phase through cos, and each is raised extra by lift while its
      // side's half-sine is positive.
      p.rightLegPitch = leg * cos - lift * right * right;
      p.leftLegPitch = -leg * cos - lift * left * left;
      float bend = mix(a.knee(), b.knee(), lerp);
      float rest = mix(a.kneeRest(), b.kneeRest(), lerp);
      p.rightArmY = rest + bend * right;
      p.leftArmY = rest + bend * left;
      float arm = mix(a.armSwing(), b.armSwing(), lerp);
      float fwd = mix(a.armForward(), b.armForward(), lerp);
      float out = mix(a.armOut(), b.armOut(), lerp);
      float el = mix(a.elbow(), b.elbow(), lerp);
      float pump = mix(a.pump(), b.pump(), lerp);
      // Arm fields are written only when the flag is set; busyArms fills the others.
      if (c.rightEnabled) {
         p.leftArmPitch = -fwd - arm * cos;
         p.leftArmYaw = 0.0F;
         p.leftArmRoll = out;
         // Pump adds only on the half of the cycle where cos has the matching sign.
         p.leftArmX = el + pump * Math.max(0.0F, cos);
      }

      if (c.leftEnabled) {
         p.rightArmPitch = -fwd + arm * cos;
         p.rightArmYaw = 0.0F;
         p.rightArmRoll = -out;
         p.rightArmX = el + pump * Math.max(0.0F, -cos);
      }

      float lean = mix(a.lean(), b.lean(), lerp);
      float twist = -mix(a.twist(), b.twist(), lerp) * cos;
      // Body and head fields are added to rather than set, so they build on whatever the
      // PartTransform already holds.
      p.bodyPitch += lean;
      p.bodyYaw += twist;
      float snap = mix(a.snap(), b.snap(), lerp);
      // Bounce follows |sin| raised to 1/snap, with snap floored at 0.2 so the exponent stays at
      // most 5; e.g. snap 0.5 gives sin², which narrows the peaks.
      p.scale += mix(a.bounce(), b.bounce(), lerp) * (float)Math.pow(Math.abs(sin), 1.0F / Math.max(0.2F, snap));
      p.bodyRoll += mix(a.roll(), b.roll(), lerp) * sin;
      p.bodyZ += mix(a.hips(), b.hips(), lerp) * sin;
      // The head takes back the body's lean and twist so it keeps its facing.
      p.headPitch -= lean;
      p.headYaw -= twist;
      // cos(2θ) nods twice per step cycle.
      p.headPitch += mix(a.nod(), b.nod(), lerp) * (float)Math.cos(2.0F * theta);
   }

   /**
    * For each flag that is off, copies that arm's angles from s and zeroes its X offset, covering
    * exactly the arms stride left alone.
    */
   public static void busyArms(PartTransform p, PartTransform s, AnimationState c) {
      if (!c.rightEnabled) {
         p.leftArmPitch = s.leftArmPitch;
         p.leftArmYaw = s.leftArmYaw;
         p.leftArmRoll = s.leftArmRoll;
         p.leftArmX = 0.0F;
      }

      if (!c.leftEnabled) {
         p.rightArmPitch = s.rightArmPitch;
         p.rightArmYaw = s.rightArmYaw;
         p.rightArmRoll = s.rightArmRoll;
         p.rightArmX = 0.0F;
      }
   }

   /**
    * One full sine cycle per period units of clock.
    */
   public static float breath(AnimationState c, float period) {
      return (float)Math.sin(c.clock * 2.0F * Math.PI / period);
   }

   public static float mix(float a, float b, float t) {
      return a + (b - a) * t;
   }

   public static float clamp01(float t) {
      return Math.max(0.0F, Math.min(1.0F, t));
   }

   public static float smooth(float t) {
      t = clamp01(t);
      return t * t * (3.0F - 2.0F * t);
   }

   public static float easeOut(float t) {
      t = clamp01(t);
      return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
   }

   public static float easeIn(float t) {
      t = clamp01(t);
      return t * t * t;
   }

   public static float easeInOut(float t) {
      t = clamp01(t);
      // Cubic ease on both halves; both branches give 0.5 at t = 0.5.
      return t < 0.5F ? 4.0F * t * t * t : 1.0F - (float)Math.pow(-2.0F * t + 2.0F, 3.0) / 2.0F;
   }

   /**
    * 0 outside (0, 1); eases up over the first in, holds 1, eases down over the last out; e.g. in
    * 0.2, out 0.3: t 0.1 gives 0.5 and t 0.85 gives 0.5.
    */
   public static float hold(float t, float in, float out) {
      if (!(t <= 0.0F) && !(t >= 1.0F)) {
         if (t < in) {
            return easeInOut(t / in);
         } else {
            return t > 1.0F - out ? easeInOut((1.0F - t) / out) : 1.0F;
         }
      } else {
         return 0.0F;
      }
   }

   /**
    * Starts at 0, overshoots and settles at 1; t 0.4 gives 1 − cos(π)·e^−2 ≈ 1.135, and t 1 gives
    * exactly 1 since cos(2.5π) is 0.
    */
   public static float spring(float t) {
      t = clamp01(t);
      return 1.0F - (float)(Math.cos(t * Math.PI * 2.5) * Math.exp(-5.0F * t));
   }

   public record PoseFrame(
      float legSwing,
      float knee,
      float kneeRest,
      float kneeLead,
      float lift,
      float armSwing,
      float armForward,
      float armOut,
      float elbow,
      float pump,
      float lean,
      float twist,
      float bounce,
      float snap,
      float roll,
      float hips,
      float nod
   ) {
      /**
       * Returns a or b itself when t is at or past an end, and a new record otherwise.
       */
      public static PoseFrame mix(PoseFrame a, PoseFrame b, float t) {
         if (t <= 0.0F) {
            return a;
         } else {
            return t >= 1.0F
               ? b
               : new PoseFrame(
                  PoseMath.mix(a.legSwing, b.legSwing, t),
                  PoseMath.mix(a.knee, b.knee, t),
                  PoseMath.mix(a.kneeRest, b.kneeRest, t),
                  PoseMath.mix(a.kneeLead, b.kneeLead, t),
                  PoseMath.mix(a.lift, b.lift, t),
                  PoseMath.mix(a.armSwing, b.armSwing, t),
                  PoseMath.mix(a.armForward, b.armForward, t),
                  PoseMath.mix(a.armOut, b.armOut, t),
                  PoseMath.mix(a.elbow, b.elbow, t),
                  PoseMath.mix(a.pump, b.pump, t),
                  PoseMath.mix(a.lean, b.lean, t),
                  PoseMath.mix(a.twist, b.twist, t),
                  PoseMath.mix(a.bounce, b.bounce, t),
                  PoseMath.mix(a.snap, b.snap, t),
                  PoseMath.mix(a.roll, b.roll, t),
                  PoseMath.mix(a.hips, b.hips, t),
                  PoseMath.mix(a.nod, b.nod, t)
               );
         }
      }
   }
}
