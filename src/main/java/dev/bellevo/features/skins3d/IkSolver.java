/*
 * Solves a two-segment limb so its tip reaches a target, writing the pose into slot i of a
 * PoseBuffer as three Euler angles plus a bend angle kept in weight[i]. reach finds the bend from
 * the triangle of segment lengths and target distance, aims the limb, twists it toward an elbow
 * hint and can blend with the stored pose. palm and forearm read those stored values back to give
 * the tip position and the lower segment's rotation. reach and palm share static scratch objects,
 * so calls must not overlap.
 */
package dev.bellevo.features.skins3d;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class IkSolver {
   public static final float SEGMENT_LENGTH = 4.0F;
   private static final Vector3f targetScratch = new Vector3f();
   private static final Vector3f bendScratch = new Vector3f();
   private static final Vector3f palmScratch = new Vector3f();
   private static final Vector3f axisScratch = new Vector3f();
   private static final Vector3f vecScratchA = new Vector3f();
   private static final Vector3f dirScratch = new Vector3f();
   private static final Vector3f vecScratchB = new Vector3f();
   private static final Quaternionf rotScratch = new Quaternionf();
   private static final Quaternionf axisRotScratch = new Quaternionf();
   private static final Quaternionf poseScratch = new Quaternionf();

   private IkSolver() {
   }

   /**
    * A weight of 0 or less leaves the slot untouched; below 1 the result is blended toward the
    * current pose.
    */
   public static void reach(PoseBuffer s, int i, Vector3f hand, float limb, Vector3f elbow, float w) {
      if (w <= 0.0F) {
         return;
      }

      float upper = SEGMENT_LENGTH;
      // The upper segment is fixed at 4, so the lower one gets the rest of limb.
      float lower = limb - SEGMENT_LENGTH;
      targetScratch.set(hand).sub(s.posX[i], s.posY[i], s.posZ[i]);
      // Distance is clamped just inside the reachable band so the triangle always exists; e.g.
      // limb 8 caps it at 7.98 and floors it at 0.05.
      float d = Math.max(Math.abs(upper - lower) + 0.05F, Math.min(upper + lower - 0.02F, targetScratch.length()));
      // Law of cosines gives the angle between the two segment directions, 0 when straight; e.g.
      // upper = lower = 4 and d = √32 gives cos 0, bend π/2.
      float bend = (float)Math.acos(
         Math.max(-1.0F, Math.min(1.0F, (d * d - upper * upper - lower * lower) / (2.0F * upper * lower)))
      );
      // Tip position in the rest frame, limb along +y and bending toward −z; for the example above
      // that is (0, 4, −4), length √32 = d.
      bendScratch.set(0.0F, upper + lower * (float)Math.cos(bend), -lower * (float)Math.sin(bend));
      // Rotates the rest-frame tip direction onto the target direction.
      rotScratch.rotationTo(vecScratchA.set(bendScratch).normalize(), dirScratch.set(targetScratch).normalize());
      rotScratch.transform(palmScratch.set(0.0F, upper, 0.0F));
      Vector3f dir = dirScratch;
      // Keeps only the part of the rotated upper segment that is off the limb axis.
      palmScratch.sub(vecScratchA.set(dir).mul(palmScratch.dot(dir)));
      axisScratch.set(elbow).sub(vecScratchB.set(dir).mul(elbow.dot(dir)));
      // Twist is skipped when either projection is near zero, where its angle would be undefined.
      if (palmScratch.lengthSquared() > 1.0E-6F && axisScratch.lengthSquared() > 1.0E-6F) {
         palmScratch.normalize();
         axisScratch.normalize();
         // Signed angle from the upper segment's off-axis direction to the elbow hint about dir;
         // rotating by it turns the elbow toward the hint without moving the tip.
         float twist = (float)Math.atan2(vecScratchA.set(palmScratch).cross(axisScratch).dot(dir), palmScratch.dot(axisScratch));
         rotScratch.premul(axisRotScratch.fromAxisAngleRad(dir, twist));
      }

      if (w < 1.0F) {
         poseScratch.rotationZYX(s.angleZ[i], s.angleY[i], s.angleX[i]);
         // Slerps from the stored pose to the solved one and lerps the bend the same amount.
         poseScratch.slerp(rotScratch, w, rotScratch);
         bend = s.weight[i] + (bend - s.weight[i]) * w;
      }

      angles(rotScratch, vecScratchB);
      s.angleX[i] = vecScratchB.x;
      s.angleY[i] = vecScratchB.y;
      s.angleZ[i] = vecScratchB.z;
      s.weight[i] = bend;
   }

   /**
    * Converts q to x, y, z Euler angles matching the rotationZYX(angleZ, angleY, angleX) order
    * that palm and forearm use to rebuild it.
    */
   public static Vector3f angles(Quaternionf q, Vector3f into) {
      float x = q.x;
      float y = q.y;
      float z = q.z;
      float w = q.w;
      float mx20 = 2.0F * (x * z - w * y);
      float mx21 = 2.0F * (y * z + w * x);
      float mx22 = 1.0F - 2.0F * (x * x + y * y);
      float mx01 = 2.0F * (x * y + w * z);
      float mx11 = 1.0F - 2.0F * (y * y + z * z);
      float mx10 = 2.0F * (x * y - w * z);
      float mx00 = 1.0F - 2.0F * (x * x + z * z);
      float clamp = Math.max(-1.0F, Math.min(1.0F, -mx20));
      float pitch = (float)Math.asin(clamp);
      // Near ±90° pitch, x and z cannot be separated, so z is set to 0 and the whole remaining
      // rotation goes into x.
      return Math.abs(clamp) < 0.9999F
         ? into.set((float)Math.atan2(mx21, mx22), pitch, (float)Math.atan2(mx01, mx11))
         : into.set((float)Math.atan2(clamp > 0.0F ? mx10 : -mx10, mx00), pitch, 0.0F);
   }

   public static Vector3f palm(PoseBuffer s, int i, float limb, Vector3f into) {
      float bend = s.weight[i];
      // Same rest-frame tip formula as reach, using the stored bend.
      into.set(0.0F, SEGMENT_LENGTH + (limb - SEGMENT_LENGTH) * (float)Math.cos(bend), -(limb - SEGMENT_LENGTH) * (float)Math.sin(bend));
      rotScratch.rotationZYX(s.angleZ[i], s.angleY[i], s.angleX[i]).transform(into);
      return into.add(s.posX[i], s.posY[i], s.posZ[i]);
   }

   public static Quaternionf forearm(PoseBuffer s, int i, Quaternionf into) {
      // Lower segment rotation: the limb pose followed by −bend about x, which points +y along (0,
      // cos bend, −sin bend) as in palm.
      return into.rotationZYX(s.angleZ[i], s.angleY[i], s.angleX[i]).rotateX(-s.weight[i]);
   }
}
