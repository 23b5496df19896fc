/*
 * Builds the vertex mesh for one wing from a pose and a design, then writes that mesh to a
 * Minecraft vertex consumer. build() sets a shared transform from the pose and solves a
 * three-segment arm, placing joints by angles blended between folded and spread targets. It then
 * walks a fixed list of feather sections, emitting each one either as a curved strip of three
 * quads or as a 4x4 grid of quads. Every vertex is transformed and appended to a WingMesh, whose
 * emit methods later draw each quad from both sides. All working state lives in static scratch
 * fields, so only one build may run at a time and it must finish before the next starts.
 */
package dev.bellevo.features.wings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class WingGeometry {
   public static final int ROW_UPPER = 0;
   public static final int ROW_LOWER = 1;
   public static final int SPRITE_A;
   public static final int SPRITE_B;
   public static final int TEXTURE_TIP;
   public static final int TEXTURE_ROOT;
   public static final int TEXTURE_EDGE;
   private static final int SPRITE_C;
   private static final float[] SEGMENT_LENGTHS = new float[]{6.8F, 6.4F, 5.2F};
   private static final float[] BASE_ANGLES = new float[]{58.0F, -86.0F, -106.0F};
   private static final float[] REST_ANGLES = new float[]{50.0F, 24.0F, -6.0F};
   private static final float FLAP_SCALE = 2.2F;
   private static final long[] KEYS;
   private static final Integer[] CONSTANT_CACHE;

   static {
      // Decodes the table read by constant(): eight bytes per entry, XORed with the key.
      long key = 128449611419356L;
      long[] keys = new long[25];
      int count = 0;
      try {
         for (String data : new String[]{"", ""}) {
            int length = data.length();
            int offset = 0;
            do {
               byte[] bytes = data.substring(offset, offset + 8).getBytes("");
               offset += 8;
               keys[count++] = ((bytes[0] & 0xFFL) << 56 | (bytes[1] & 0xFFL) << 48 | (bytes[2] & 0xFFL) << 40
                  | (bytes[3] & 0xFFL) << 32 | (bytes[4] & 0xFFL) << 24 | (bytes[5] & 0xFFL) << 16
                  | (bytes[6] & 0xFFL) << 8 | bytes[7] & 0xFFL) ^ key;
            } while (offset < length);
         }
      } catch (UnsupportedEncodingException e) {
         throw new ExceptionInInitializerError(e);
      }

      // KEYS and CONSTANT_CACHE must be assigned before the constant() calls below, because
      // constant() reads both arrays.
      KEYS = keys;
      CONSTANT_CACHE = new Integer[25];
      TEXTURE_TIP = constant(24428, key ^ 0x3ba6e013a27c6989L);
      SPRITE_B = constant(16645, key ^ 0x26efe8d083ed77f1L);
      // Uses the same id and key as SPRITE_B, so it resolves to the same cache slot and the same
      // value.
      SPRITE_C = constant(16645, key ^ 0x26efe8d083ed77f1L);
      TEXTURE_ROOT = constant(4368, key ^ 0x7c9837673d1aa7e7L);
      SPRITE_A = constant(7816, key ^ 0x69bfbd8a9979a87dL);
      TEXTURE_EDGE = constant(24744, key ^ 0x58bedd0a0a335652L);
   }

   /**
    * Static initializers run in text order, so this field must stay after the static block:
    * buildSections calls constant(), which needs KEYS and CONSTANT_CACHE already set.
    */
   static final List<WingGeometry.WingSection> SECTIONS_DEFAULT = buildSections(128449611419356L ^ 0x14ca214a5c8dL);
   /**
    * The alternate design uses just these two row-6 sections in place of the generated default
    * list.
    */
   static final List<WingGeometry.WingSection> SECTIONS_ALT = List.of(
      new WingGeometry.WingSection(6, AnimationContext.Cell.ALT_LARGE, 0.25F, 19.0F, 19.0F, 60.0F, 22.0F, 0.0F, 1.0F, 0.0F, 0.2F, 0.0F),
      new WingGeometry.WingSection(6, AnimationContext.Cell.ALT_SMALL, 0.3F, 13.5F, 13.5F, 18.0F, -28.0F, 0.15F, 0.6F, 0.0F, 0.7F, 0.0F)
   );
   /**
    * Joint positions and segment angles of the arm, written by build() and read by emitSection();
    * index 0 is the shoulder and index 3 the arm tip.
    */
   private static final float[] JOINT_X = new float[4];
   private static final float[] JOINT_Y = new float[4];
   private static final float[] JOINT_ANGLE = new float[3];
   /**
    * Shared scratch transform, normal matrix and vectors reused for every vertex; they are not
    * safe to use from two builds at once.
    */
   private static final Matrix4f TRANSFORM = new Matrix4f();
   private static final Matrix3f NORMAL_MATRIX = new Matrix3f();
   private static final Vector3f SCRATCH_POS = new Vector3f();
   private static final Vector3f SCRATCH_NORMAL = new Vector3f();
   /**
    * Four stations along the current feather's centre curve, written by emitSection() and read by
    * emitRib() for the same section.
    */
   private static final float[] CURVE_X = new float[4];
   private static final float[] CURVE_Y = new float[4];
   private static final float[] CURVE_ANGLE = new float[4];
   private static final int[] FEATHER_IDS = new int[4];
   private static final int[] LIGHT_LEVELS = new int[4];

   private WingGeometry() {
   }

   /**
    * Generates the default feather layout row by row: root coverts, primaries, secondaries,
    * tertiaries, then three covert and marginal layers. Each layer gets positions, lengths and
    * angles from a per-index phase, jittered by hashNoise so neighbours differ slightly. The
    * result is an unmodifiable copy.
    */
   private static List<WingGeometry.WingSection> buildSections(long key) {
      long noiseKey = key ^ 0x7eb3bdb6820fL;
      long curveKey = key ^ 0x60a2769f0373L;
      // Splits curveKey into its high 32 bits, bits 16 to 31, and bits 0 to 15; curveY takes all
      // three.
      int span = (int)(curveKey >>> 32);
      int curl = (int)(curveKey << 32 >>> 48);
      int grip = (int)(curveKey << 48 >>> 48);
      List<WingGeometry.WingSection> out = new ArrayList<>();

      // Four small covert sections near the shoulder, with anchor rising from 0.05 to 0.33 as t
      // goes 0, 1/3, 2/3, 1.
      for (int i = 0; i < 4; i++) {
         float t = i / 3.0F;
         out.add(
            new WingGeometry.WingSection(
               3,
               AnimationContext.Cell.COVERT,
               0.05F + 0.28F * t,
               6.6F - 1.2F * t,
               3.4F,
               -98.0F - 4.0F * t,
               -120.0F + 10.0F * t,
               -0.62F,
               0.02F + 0.06F * t,
               4.0F,
               hashNoise(noiseKey, i, 1),
               0.0F
            )
         );
      }

      float[] mainSpans = new float[constant(20227, 0x4135a1ed9a9e257dL ^ key)];
      mainSpans[0] = 9.9F;
      mainSpans[1] = 10.7F;
      mainSpans[2] = 11.5F;
      mainSpans[3] = 12.3F;
      mainSpans[4] = 13.0F;
      mainSpans[5] = 13.5F;
      mainSpans[constant(2902, 0x20653c7f90016123L ^ key)] = 13.8F;
      mainSpans[constant(12313, 0x957446574adda75L ^ key)] = 13.7F;
      mainSpans[constant(27595, 0x11b92e90b48601bfL ^ key)] = 13.1F;
      mainSpans[constant(32458, 0xabd608612f514b6L ^ key)] = 11.7F;

      for (int index = 0; index < constant(8065, 0x74157fd18af675f0L ^ key); index++) {
         // Primary anchors run 2.0 + 0.98 * phase along the last arm segment, so phase 1 at index
         // 9 gives 2.98, just under the 2.999 cap applied in emitSection.
         float phase = index / 9.0F;
         float ht = hashNoise(noiseKey, index, 2);
         // Spread angle climbs along a 0.8 power curve from -82 toward +6 degrees, plus up to ±1
         // degree of noise; at phase 0.5 the power term is about 0.574, giving about -31.5 degrees
         // before noise.
         float yp = -82.0F + 88.0F * (float)Math.pow(phase, 0.8F) + (ht - 0.5F) * 2.0F;
         out.add(
            new WingGeometry.WingSection(
               0,
               AnimationContext.Cell.PRIMARY,
               2.0F + 0.98F * phase,
               mainSpans[index] * (0.97F + 0.06F * ht),
               3.4F,
               -100.0F - 8.0F * phase,
               yp,
               0.08F + 0.016F * (constant(5356, 0x4cb95b4bdb79fe9cL ^ key) - index),
               0.72F + 0.28F * phase,
               7.0F + 5.0F * phase,
               ht,
               0.0F
            )
         );
      }

      // Secondaries start at the wrist (anchor 2.0) and step back toward the elbow as phase grows,
      // with a spread that falls from -88 degrees.
      for (int index = 0; index < constant(30629, 0x71ed8b3577e91dccL ^ key); index++) {
         float phase = index / 10.0F;
         float ht = hashNoise(noiseKey, index, 3);
         out.add(
            new WingGeometry.WingSection(
               1,
               AnimationContext.Cell.SECONDARY,
               2.0F - 0.95F * phase,
               (9.7F + 0.6F * phase) * (0.97F + 0.06F * ht),
               3.6F,
               -100.0F + 8.0F * phase,
               -88.0F - 9.0F * phase + (ht - 0.5F) * 2.5F,
               0.02F * phase,
               0.68F - 0.33F * phase,
               4.0F,
               ht,
               0.0F
            )
         );
      }

      // Fixed lengths for the four tertiaries, shortening from 9.8 to 6.9 along the index.
      float[] tail = new float[]{9.8F, 9.1F, 8.1F, 6.9F};

      for (int index = 0; index < 4; index++) {
         float phase = index / 3.0F;
         out.add(
            new WingGeometry.WingSection(
               2,
               AnimationContext.Cell.TERTIARY,
               0.95F - 0.6F * phase,
               tail[index],
               3.8F,
               -92.0F + 2.0F * phase,
               -102.0F - 16.0F * phase,
               -0.06F,
               0.33F - 0.2F * phase,
               3.0F,
               hashNoise(noiseKey, index, 4),
               0.0F
            )
         );
      }

      // Covert layers use lead values of 0.25, 0.75 and 1.25, moving each later layer further off
      // the bone line, and negative depths that place them above the flight feathers.
      for (int index = 0; index < constant(20515, 0x2ffc9d605a473a49L ^ key); index++) {
         float phase = index / 10.0F;
         float ht = hashNoise(noiseKey, index, 5);
         out.add(
            new WingGeometry.WingSection(
               3,
               AnimationContext.Cell.COVERT,
               2.0F - 0.95F * phase,
               (4.7F + 0.3F * phase) * (0.94F + 0.12F * ht),
               3.5F,
               -98.0F + 7.0F * phase,
               -84.0F - 9.0F * phase + (ht - 0.5F) * 4.0F,
               -0.24F,
               0.68F - 0.33F * phase,
               3.0F,
               ht,
               0.25F
            )
         );
      }

      for (int index = 0; index < constant(10688, 0x6fc80279f0fcc3b6L ^ key); index++) {
         float phase = index / 7.0F;
         float ht = hashNoise(noiseKey, index, constant(23023, 0x5293647d1b5ab380L ^ key));
         float yp = -80.0F + 76.0F * (float)Math.pow(phase, 0.8F) + (ht - 0.5F) * 4.0F;
         out.add(
            new WingGeometry.WingSection(
               3,
               AnimationContext.Cell.COVERT,
               2.02F + 0.86F * phase,
               (4.6F - 0.9F * phase) * (0.94F + 0.12F * ht),
               3.1F,
               -100.0F - 6.0F * phase,
               yp,
               -0.22F,
               0.72F + 0.22F * phase,
               3.0F,
               ht,
               0.25F
            )
         );
      }

      for (int index = 0; index < constant(999, 0x6e26bb4bed90e98aL ^ key); index++) {
         float phase = index / 13.0F;
         // Spread for this layer follows curveY at the same anchor, shifted by 10 degrees and
         // jittered by up to ±3 degrees.
         float ht = hashNoise(noiseKey, index, constant(1957, 0x7cf5ae81be8e6ddeL ^ key));
         out.add(
            new WingGeometry.WingSection(
               4,
               AnimationContext.Cell.COVERT,
               0.3F + 2.5F * phase,
               (3.9F - 0.9F * phase) * (0.92F + 0.16F * ht),
               3.4F - 0.5F * phase,
               -92.0F - 12.0F * phase,
               curveY(0.3F + 2.5F * phase, span, (short)curl, (short)grip) + 10.0F + (ht - 0.5F) * 6.0F,
               -0.4F,
               taperAlpha(0.3F + 2.5F * phase),
               2.0F,
               ht,
               0.75F
            )
         );
      }

      for (int index = 0; index < constant(21788, 0x454b038b96debf63L ^ key); index++) {
         float phase = index / 19.0F;
         float ht = hashNoise(noiseKey, index, constant(10688, 0x6fc80279f0fcc3b6L ^ key));
         out.add(
            new WingGeometry.WingSection(
               5,
               AnimationContext.Cell.MARGINAL,
               0.02F + 2.9F * phase,
               (3.0F - 0.8F * phase) * (0.9F + 0.2F * ht),
               3.1F - 0.6F * phase,
               -100.0F - 8.0F * phase,
               curveY(0.02F + 2.9F * phase, span, (short)curl, (short)grip) + 32.0F + (ht - 0.5F) * 8.0F,
               -0.56F,
               taperAlpha(0.02F + 2.9F * phase),
               0.0F,
               ht,
               1.25F
            )
         );
      }

      return List.copyOf(out);
   }

   /**
    * Returns a spread angle that depends on position along the arm. Below 1 it gives -102 - 9.6 *
    * (1 - a), so 0.3 yields -108.72. When span is positive, values from 1 to 2 give -88 - 9 * (2 -
    * a), and from 2 onward the primaries' power curve over the next 0.98 is used. Otherwise the
    * input is returned as it stands.
    */
   private static float curveY(float alongLength, int span, short curl, short grip) {
      long combo = (long)span << 32 | (long)curl << 48 >>> 32 | (long)grip << 48 >>> 48;
      if (alongLength < 1.0F) {
         return -102.0F - 16.0F * (1.0F - alongLength) * 0.6F;
      } else {
         if (span > 0) {
            if (alongLength < 2.0F) {
               return -88.0F - 9.0F * (2.0F - alongLength);
            }

            alongLength = -82.0F + 88.0F * (float)Math.pow(Math.min(1.0F, (alongLength - 2.0F) / 0.98F), 0.8F);
         }

         return alongLength;
      }
   }

   /**
    * Opacity factor that rises linearly to 0.9 at a position of 3 or more; for example, 1.5 gives
    * 0.45.
    */
   private static float taperAlpha(float alongLength) {
      return Math.min(1.0F, alongLength / 3.0F) * 0.9F;
   }

   /**
    * Integer hash of the (x, y) pair: a weighted sum, an xor-shift, a multiply and a second
    * xor-shift, then masked and divided by 65535 to give a float. It is deterministic, so the same
    * seed and coordinates always give the same jitter.
    */
   private static float hashNoise(long seed, int x, int y) {
      int hash = x * constant(24970, 0x665b1af9c91909f8L ^ seed) + y * constant(30034, 0x585bf5d67f5c1d36L ^ seed);
      hash ^= hash >>> constant(8068, 0x45474e9f207477e5L ^ seed);
      hash *= constant(15795, 0x250d6098e309d5cfL ^ seed);
      hash ^= hash >>> constant(21568, 0x66cfed8bbe07bc3dL ^ seed);
      return (hash & constant(10292, 0x7b7334d668f4c05cL ^ seed)) / 65535.0F;
   }

   /**
    * Builds the wing into mesh by setting TRANSFORM and the joint arrays and then emitting every
    * section. Those static fields must be set before emitSection runs. The mesh is appended to
    * here and not cleared.
    */
   static void build(
      WingGeometry.WingMesh mesh,
      WingPose pose,
      boolean upper,
      Vector3f shoulder,
      WingDesign design,
      int featherRoll,
      float light,
      float timeSeconds
   ) {
      long key = 102051715568459L;
      long clampKey = key ^ 0x9f165a4a7e1L;
      long smoothKey = key ^ 0xcdb54104930L;
      int smoothKeyHigh = (int)(smoothKey >>> 48);
      int smoothKeyMid = (int)(smoothKey << 16 >>> 32);
      int smoothKeyLow = (int)(smoothKey << 48 >>> 48);
      long sectionKey = key ^ 0x7baf3432c0a1L;
      long sectionKeyHigh = sectionKey >>> 16;
      int sectionKeyLow = (int)(sectionKey << 48 >>> 48);
      float size = pose.scale;
      float pinch = clamp01(clampKey, pose.pitch);
      // The shoulder drops by 2.2 * size when folded: at pinch 0 the smoothstep is 0, so rise =
      // 2.2 * size; at pinch 1 it is 0.
      float rise = 2.2F * (1.0F - smoothstep((short)smoothKeyHigh, smoothKeyMid, pinch, (char)smoothKeyLow)) * size;
      // When upper is false, x is negated in both the translation and the scale, mirroring the
      // wing. Because that mirror flips handedness, emitSection and emitGrid reverse the winding
      // of each quad for that side.
      TRANSFORM.identity()
         .translate(upper ? shoulder.x : -shoulder.x, shoulder.y - rise, shoulder.z)
         .scale(upper ? 1.0F : -1.0F, -1.0F, -1.0F)
         .rotateZ(pose.yaw)
         .rotateY(pose.roll)
         .rotateX(pose.offsetX)
         .scale(size);
      // JOML's normal() stores the inverse transpose of the upper 3x3, so normals stay
      // perpendicular under the non-uniform mirror scales.
      TRANSFORM.normal(NORMAL_MATRIX);

      for (int joint = 0; joint < 3; joint++) {
         // The shoulder joint eases with smoothstep while the outer joints follow pinch linearly.
         // At pinch 0 the angles are 58, -86 and -106 degrees; at pinch 1 they are 50, 24 and -6.
         float targetDegrees = lerp(
            BASE_ANGLES[joint],
            REST_ANGLES[joint],
            joint == 0 ? smoothstep((short)smoothKeyHigh, smoothKeyMid, pinch, (char)smoothKeyLow) : pinch
         );
         JOINT_ANGLE[joint] = (float)Math.toRadians(targetDegrees);
      }

      JOINT_X[0] = 0.0F;
      JOINT_Y[0] = 0.0F;

      for (int joint = 0; joint < 3; joint++) {
         // Forward kinematics: each joint is the previous one plus its segment length along its
         // own absolute angle. For the first segment at 58 degrees that is 6.8 * cos 58 ≈ 3.60
         // across and 6.8 * sin 58 ≈ 5.77 up.
         JOINT_X[joint + 1] = JOINT_X[joint] + SEGMENT_LENGTHS[joint] * (float)Math.cos(JOINT_ANGLE[joint]);
         JOINT_Y[joint + 1] = JOINT_Y[joint] + SEGMENT_LENGTHS[joint] * (float)Math.sin(JOINT_ANGLE[joint]);
      }

      float zRadius = 26.0F;

      // design.alternate chooses between the generated layout and the two-section alternate list.
      for (WingGeometry.WingSection section : design.alternate ? SECTIONS_ALT : SECTIONS_DEFAULT) {
         emitSection(mesh, pose, section, upper, design, featherRoll, light, timeSeconds, sectionKeyHigh, pinch, zRadius, (char)sectionKeyLow);
      }
   }

   /**
    * Places one section. Its anchor picks a point on the arm, its angle is blended between folded
    * and spread by a pinch weight, and the pose adds motion. The section then becomes either a
    * grid or a three-quad strip.
    */
   private static void emitSection(
      WingGeometry.WingMesh mesh,
      WingPose pose,
      WingGeometry.WingSection section,
      boolean upper,
      WingDesign design,
      int featherRoll,
      float light,
      float timeSeconds,
      long keyHigh,
      float pinch,
      float zRadius,
      char keyLow
   ) {
      long sectionKey = keyHigh << 16 | (long)keyLow << 48 >>> 48;
      long gridKey = sectionKey ^ 0x1f923e3e5348L;
      long ribKey = sectionKey ^ 0x5d18dbdb1dc5L;
      int ribKeyHigh = (int)(ribKey >>> 32);
      int ribKeyMid = (int)(ribKey << 32 >>> 48);
      int ribKeyLow = (int)(ribKey << 48 >>> 48);
      long flipKey = sectionKey ^ 0x1e146437567eL;
      boolean bypass = Toggles.bypass;
      // The 2.999 cap keeps segmentIndex at 2 or less, so segmentIndex + 1 stays inside the
      // four-entry joint arrays. Anchor 2.5 gives segmentIndex 2 and u 0.5, midway along the last
      // segment.
      float along = Math.max(0.0F, Math.min(2.999F, section.anchor));
      int segmentIndex = (int)along;
      float u = along - segmentIndex;
      float jx = lerp(JOINT_X[segmentIndex], JOINT_X[segmentIndex + 1], u);
      float jy = lerp(JOINT_Y[segmentIndex], JOINT_Y[segmentIndex + 1], u);
      float angle = JOINT_ANGLE[segmentIndex];
      // (-sin, cos) is the segment's left-hand perpendicular, so lead slides the feather root off
      // the bone line.
      jx += -(float)Math.sin(angle) * section.lead;
      jy += (float)Math.cos(angle) * section.lead;
      float weight;
      // Primaries open late with pinch^1.35; rows 1 and 2 follow pinch linearly; the rest open
      // early with pinch^0.8. At pinch 0.5 these give about 0.39, 0.5 and 0.57.
      if (!bypass && section.row == 0) {
         weight = (float)Math.pow(pinch, 1.35F);
      } else if (!bypass && section.row == 1 || section.row == 2) {
         weight = pinch;
      } else {
         weight = (float)Math.pow(pinch, 0.8F);
      }

      float weightPinch = weight;
      float base = lerp(section.folded, section.spread, weightPinch);
      if (!bypass) {
         if (section.row == 0) {
            // Pose extras spread primaries up to 14 degrees, weighted by their out value, and
            // secondaries a flat 3 degrees, both scaled by how open the wing is.
            base += pose.scaleX * 14.0F * section.out * weightPinch;
         } else if (section.row == 1) {
            base += pose.scaleX * 3.0F * weightPinch;
         }

         // Two sine flutters at 37 and 23 radians per second; section.seed shifts each phase, so
         // neighbouring feathers do not move in step.
         base += pose.alpha * 4.5F * (float)Math.sin(timeSeconds * 37.0F + section.seed * 50.0F) * (0.4F + section.out);
         base += pose.glow * 2.2F * (float)Math.sin(timeSeconds * 23.0F + section.seed * 31.0F) * section.out;
      }

      float length = section.length;
      float ribWidth = section.width;
      if (!bypass && section.row == constant(23023, 0x5293231bcb16b23bL ^ sectionKey)) {
         emitGrid(mesh, pose, section, upper, design, featherRoll, light, timeSeconds, pinch, gridKey, jx, jy, base, zRadius);
      } else {
         // Total bend along the feather, 40% at rest rising to 100% fully open, plus a pose term
         // scaled by out.
         float span = (float)Math.toRadians(section.bend * (0.4F + 0.6F * weightPinch) + pose.scaleY * 6.0F * section.out);
         float curveBlenderBase = (float)Math.toRadians(base);
         CURVE_X[0] = jx;
         CURVE_Y[0] = jy;
         CURVE_ANGLE[0] = curveBlenderBase;

         for (int i = 1; i <= 3; i++) {
            // Each third of the curve uses the angle at its midpoint, so the first piece turns by
            // span/6 and the end angle at i = 3 is base - span. With span 0 the feather is
            // straight.
            float localAngle = curveBlenderBase - span * ((i - 0.5F) / 3.0F);
            CURVE_X[i] = CURVE_X[i - 1] + length / 3.0F * (float)Math.cos(localAngle);
            CURVE_Y[i] = CURVE_Y[i - 1] + length / 3.0F * (float)Math.sin(localAngle);
            CURVE_ANGLE[i] = curveBlenderBase - span * i / 3.0F;
            if (bypass) {
               break;
            }
         }

         int[] feather = FEATHER_IDS;
         int[] ambient = LIGHT_LEVELS;

         // Colour and light are sampled at the four curve stations, with around = 0, 1/3, 2/3 and
         // 1.
         for (int index = 0; index <= 3; index++) {
            float around = index / 3.0F;
            feather[index] = design.feather(section.row, section.out, around, section.seed, timeSeconds, featherRoll);
            ambient[index] = design.light(section.row, section.out, around, section.seed, timeSeconds, featherRoll, light);
            if (bypass) {
               break;
            }
         }

         AnimationContext.Cell tile = section.cell;
         float halfWidth = ribWidth / 2.0F;

         // Each step emits front and back edges at station step, then back and front at step + 1,
         // forming a quad with vertices (0,1,2,3) for the mesh's four-vertex groups.
         for (int step = 0; step < 3; step++) {
            int firstVertex = mesh.vertexCount;
            emitRib(mesh, pose, section, step, ribKeyHigh, (short)ribKeyMid, (char)ribKeyLow, halfWidth, true, tile.u(0.0F), tile.v(step / 3.0F), feather[step], ambient[step], zRadius);
            emitRib(mesh, pose, section, step, ribKeyHigh, (short)ribKeyMid, (char)ribKeyLow, halfWidth, false, tile.u(1.0F), tile.v(step / 3.0F), feather[step], ambient[step], zRadius);
            emitRib(mesh, pose, section, step + 1, ribKeyHigh, (short)ribKeyMid, (char)ribKeyLow, halfWidth, false, tile.u(1.0F), tile.v((step + 1) / 3.0F), feather[step + 1], ambient[step + 1], zRadius);
            if (bypass) {
               break;
            }

            emitRib(mesh, pose, section, step + 1, ribKeyHigh, (short)ribKeyMid, (char)ribKeyLow, halfWidth, true, tile.u(0.0F), tile.v((step + 1) / 3.0F), feather[step + 1], ambient[step + 1], zRadius);
            // The mirrored side swaps vertices 1 and 3 of the quad just written, reversing its
            // winding to match the mirrored transform.
            if (!upper) {
               mesh.rollback(flipKey, firstVertex);
            }
         }
      }
   }

   /**
    * Appends one edge vertex of a strip. It offsets the curve station sideways by halfWidth, adds
    * sag and a bowl-shaped depth, then transforms the position and normal by the shared matrices.
    */
   private static void emitRib(
      WingGeometry.WingMesh mesh,
      WingPose pose,
      WingGeometry.WingSection section,
      int stepIndex,
      int keyHigh,
      short keyMid,
      char keyLow,
      float halfWidth,
      boolean front,
      float tileU,
      float tileV,
      int packedColorR,
      int packedColorG,
      float zRadius
   ) {
      long packed = (long)keyHigh << 32
         | (long)keyMid << 48 >>> 32
         | (long)keyLow << 48 >>> 48;
      long layer = packed ^ 0x77a77814b2ceL;
      float angle = CURVE_ANGLE[stepIndex];
      // Offsetting along (-sin, cos) of the station angle pushes the point perpendicular to the
      // curve, so front and back edges lie halfWidth either side.
      float side = front ? halfWidth : -halfWidth;
      float lx = CURVE_X[stepIndex] - (float)Math.sin(angle) * side;
      float ly = CURVE_Y[stepIndex] + (float)Math.cos(angle) * side;
      // Sag is zero at the ends and largest at the middle stations (sin 60 ≈ 0.866). The bowl term
      // adds offsetY * r²/26², so at a radius of 26 it adds exactly offsetY.
      float lz = section.depth - 0.04F * section.length * (float)Math.sin(Math.PI * (stepIndex / 3.0F))
         + pose.offsetY * ((lx * lx + ly * ly) / (zRadius * zRadius));
      float px = pose.offsetY * 2.0F / (zRadius * zRadius);
      // The normal comes from the bowl's gradient: d/dx of offsetY(x²+y²)/R² is 2·offsetY·x/R², so
      // (-px·x, -px·y, 1) is perpendicular to the bowl surface.
      SCRATCH_NORMAL.set(-px * lx, -px * ly, 1.0F).normalize();
      SCRATCH_POS.set(lx, ly, lz);
      TRANSFORM.transformPosition(SCRATCH_POS);
      NORMAL_MATRIX.transform(SCRATCH_NORMAL).normalize();
      mesh.addVertex(SCRATCH_POS, SCRATCH_NORMAL, layer, tileU, tileV, packedColorR, packedColorG);
   }

   /**
    * Emits a section as a 4x4 grid of separate quads across a square. One corner sits at the root,
    * and the square is turned so its diagonal points along the section angle. Each cell writes its
    * own four vertices, so a full grid appends 64.
    */
   private static void emitGrid(
      WingGeometry.WingMesh mesh,
      WingPose pose,
      WingGeometry.WingSection section,
      boolean upper,
      WingDesign design,
      int featherRoll,
      float light,
      float timeSeconds,
      float pinch,
      long key,
      float rootX,
      float rootY,
      float angleBaseDegrees,
      float zRadius
   ) {
      long clampKey = key ^ 0x6dcc6fa83408L;
      long pointKey = key ^ 0x174c8d43292dL;
      long flipKey = key ^ 0x1865a090536L;
      boolean bypass = Toggles.bypass;
      // Subtracting 45 degrees aims the along axis so the (1,1) diagonal follows the section
      // angle.
      float reach = (float)Math.toRadians(angleBaseDegrees - 45.0F);
      // The square shrinks to 55% of the section length when closed. At pinch 0.25 it is 0.55 +
      // 0.45 * 0.5 = 0.775.
      float length = section.length * (0.55F + 0.45F * (float)Math.sqrt(clamp01(clampKey, pinch)));
      float alongX = (float)Math.cos(reach) * length;
      float alongY = (float)Math.sin(reach) * length;
      // The cross axis is along rotated 90 degrees with the same length, so the grid is square.
      float crossX = -(float)Math.sin(reach) * length;
      float crossY = (float)Math.cos(reach) * length;

      for (int row = 0; row < 4; row++) {
         for (int col = 0; col < 4; col++) {
            int baseVertex = mesh.vertexCount;
            emitPoint(mesh, pose, section, design, featherRoll, light, timeSeconds, rootX, rootY, alongX, alongY, crossX, crossY, col / 4.0F, row / 4.0F, zRadius, pointKey);
            emitPoint(mesh, pose, section, design, featherRoll, light, timeSeconds, rootX, rootY, alongX, alongY, crossX, crossY, (col + 1) / 4.0F, row / 4.0F, zRadius, pointKey);
            emitPoint(mesh, pose, section, design, featherRoll, light, timeSeconds, rootX, rootY, alongX, alongY, crossX, crossY, (col + 1) / 4.0F, (row + 1) / 4.0F, zRadius, pointKey);
            if (bypass) {
               return;
            }

            emitPoint(mesh, pose, section, design, featherRoll, light, timeSeconds, rootX, rootY, alongX, alongY, crossX, crossY, col / 4.0F, (row + 1) / 4.0F, zRadius, pointKey);
            // As in the strip path, the mirrored side swaps vertices 1 and 3 of each cell to
            // reverse winding.
            if (!upper) {
               mesh.rollback(flipKey, baseVertex);
            }
         }
      }
   }

   /**
    * Emits one grid vertex at (u, v) in the square. It computes a bowl-and-dome depth with its
    * matching bowl normal, then picks colour and light by distance from the root corner.
    */
   private static void emitPoint(
      WingGeometry.WingMesh mesh,
      WingPose pose,
      WingGeometry.WingSection section,
      WingDesign design,
      int featherRoll,
      float light,
      float timeSeconds,
      float rootX,
      float rootY,
      float alongX,
      float alongY,
      float crossX,
      float crossY,
      float u,
      float v,
      float zRadius,
      long key
   ) {
      long vertexKey = key ^ 0x226110b2d56eL;
      float px = rootX + alongX * u + crossX * v;
      float py = rootY + alongY * u + crossY * v;
      // Distance from the root corner normalized by √2, so around is 0 at the root, about 0.71 at
      // (1,0) and 1 at the far corner.
      float around = (float)Math.hypot(u, v) / 1.4142F;
      // The bowl is 1.3 times steeper than in emitRib, and the dome term dips to -0.6 at the grid
      // centre and is zero on the edges. The normal below uses the same 1.3 factor and ignores the
      // dome.
      float depth = section.depth + pose.offsetY * ((px * px + py * py) / (zRadius * zRadius)) * 1.3F
         - 0.6F * (float)Math.sin(Math.PI * Math.min(1.0F, u)) * (float)Math.sin(Math.PI * Math.min(1.0F, v));
      float wx = pose.offsetY * 2.0F * 1.3F / (zRadius * zRadius);
      SCRATCH_NORMAL.set(-wx * px, -wx * py, 1.0F).normalize();
      SCRATCH_POS.set(px, py, depth);
      TRANSFORM.transformPosition(SCRATCH_POS);
      NORMAL_MATRIX.transform(SCRATCH_NORMAL).normalize();
      AnimationContext.Cell tile = section.cell;
      // Scaling out by around fades the out-based colour input toward the root corner.
      int featherColor = design.feather(section.row, section.out * around, around, section.seed, timeSeconds, featherRoll);
      int lightColor = design.light(section.row, section.out * around, around, section.seed, timeSeconds, featherRoll, light);
      mesh.addVertex(SCRATCH_POS, SCRATCH_NORMAL, vertexKey, tile.u(u), tile.v(v), featherColor, lightColor);
   }

   /**
    * Caps at 1. Negative input is raised to 0 only when Toggles.bypass is false, and NaN passes
    * through because both comparisons fail.
    */
   private static float clamp01(long key, float value) {
      boolean bypass = Toggles.bypass;
      if (!bypass && value < 0.0F) {
         return 0.0F;
      }

      return Math.min(value, 1.0F);
   }

   /**
    * Cubic smoothstep 3t² - 2t³ on the clamped input: 0.25 gives 0.15625, 0.5 gives 0.5, and the
    * slope is zero at both ends.
    */
   private static float smoothstep(short keyHigh, int keyMid, float x, char keyLow) {
      long combo = (long)keyHigh << 48 | (long)keyMid << 32 >>> 16 | (long)keyLow << 48 >>> 48;
      float t = clamp01(combo ^ 0x52a31b4eed1L, x);
      return t * t * (3.0F - 2.0F * t);
   }

   private static float lerp(float a, float b, float t) {
      return a + (b - a) * t;
   }

   /**
    * Lazily computes and caches a table entry. The slot index must fall within the 25 cache
    * entries, or the array access throws.
    */
   private static int constant(int id, long key) {
      int index = id ^ (int)(key & 0x7FFFL) ^ 0x782E;
      if (CONSTANT_CACHE[index] == null) {
         CONSTANT_CACHE[index] = (int)(KEYS[index] ^ key);
      }

      return CONSTANT_CACHE[index];
   }

   /**
    * Holds one wing's vertices in flat parallel arrays: three floats each for position and normal,
    * two for UV, and one int each for colour and light. Vertices are stored in groups of four per
    * quad.
    */
   public static final class WingMesh {
      private static final int SEGMENT_LIMIT;
      /**
       * The arrays hold up to 3120 vertices (9360 / 3, 6240 / 2); addVertex does no bounds check,
       * so a build must stay within that.
       */
      final float[] POSITIONS = new float[9360];
      final float[] NORMALS = new float[9360];
      final float[] UVS = new float[6240];
      final int[] COLORS = new int[3120];
      final int[] LIGHTS = new int[3120];
      int vertexCount;
      /**
       * Set by addVertex for some light values and reset by clear().
       */
      boolean dirty;
      private float lightX;
      /**
       * Base light direction used by emitVertex, pointing down in y until lightFrom changes it.
       */
      private float lightY = -0.9F;
      private float lightZ;
      private static final long[] MESH_KEYS;
      private static final Integer[] MESH_CONSTANT_CACHE;

      static {
         // Decodes the table read by meshConstant(): eight bytes per entry, XORed with the key.
         long key = 2139912674715L;
         long[] keys = new long[2];
         int count = 0;
         try {
            String data = "";
            int length = "".length();
            int offset = 0;
            do {
               byte[] bytes = data.substring(offset, offset + 8).getBytes("");
               offset += 8;
               keys[count++] = ((bytes[0] & 0xFFL) << 56 | (bytes[1] & 0xFFL) << 48 | (bytes[2] & 0xFFL) << 40
                  | (bytes[3] & 0xFFL) << 32 | (bytes[4] & 0xFFL) << 24 | (bytes[5] & 0xFFL) << 16
                  | (bytes[6] & 0xFFL) << 8 | bytes[7] & 0xFFL) ^ key;
            } while (offset < length);
         } catch (UnsupportedEncodingException e) {
            throw new ExceptionInInitializerError(e);
         }

         MESH_KEYS = keys;
         MESH_CONSTANT_CACHE = new Integer[2];
         SEGMENT_LIMIT = meshConstant(14218, key ^ 0x4b1570fa55fffdecL);
      }

      /**
       * Resets the mesh for reuse without zeroing the arrays; entries past vertexCount are simply
       * ignored.
       */
      void clear() {
         this.vertexCount = 0;
         this.dirty = false;
      }

      /**
       * Writes the vertex at vertexCount and advances the count. Normals, UVs, colour and light
       * are stored only when Toggles.bypass is false.
       */
      private void addVertex(Vector3f position, Vector3f normal, long key, float localU, float localV, int feather, int ambient) {
         boolean bypass = Toggles.bypass;
         int index = this.vertexCount++;
         this.POSITIONS[index * 3] = position.x;
         this.POSITIONS[index * 3 + 1] = position.y;
         this.POSITIONS[index * 3 + 2] = position.z;
         if (!bypass) {
            this.NORMALS[index * 3] = normal.x;
            this.NORMALS[index * 3 + 1] = normal.y;
            this.NORMALS[index * 3 + 2] = normal.z;
            this.UVS[index * 2] = localU;
            this.UVS[index * 2 + 1] = localV;
            this.COLORS[index] = feather;
            this.LIGHTS[index] = ambient;
            if (ambient >>> meshConstant(10915, 0x2e80f59dd9c641beL ^ key) <= 3) {
               return;
            }
         }

         this.dirty = true;
      }

      /**
       * Swaps vertices 1 and 3 of the quad that starts at vertexCount, turning order (0,1,2,3)
       * into (0,3,2,1). Vertices 0 and 2 stay fixed and the winding reverses.
       */
      private void rollback(long key, int vertexCount) {
         this.swapVertices(vertexCount + 1, vertexCount + 3, key ^ 0x57cfb22f0909L);
      }

      private void swapVertices(int firstIndex, int secondIndex, long key) {
         boolean bypass = Toggles.bypass;

         for (int i = 0; i < 3; i++) {
            float f = this.POSITIONS[firstIndex * 3 + i];
            this.POSITIONS[firstIndex * 3 + i] = this.POSITIONS[secondIndex * 3 + i];
            this.POSITIONS[secondIndex * 3 + i] = f;
            float normal = this.NORMALS[firstIndex * 3 + i];
            this.NORMALS[firstIndex * 3 + i] = this.NORMALS[secondIndex * 3 + i];
            if (bypass) {
               // This path stops after the first component and only swaps the light values below.
               this.NORMALS[secondIndex * 2 + i] = f;
               break;
            }

            this.NORMALS[secondIndex * 3 + i] = normal;
         }

         if (!bypass) {
            for (int i = 0; i < 2; i++) {
               float f = this.UVS[firstIndex * 2 + i];
               this.UVS[firstIndex * 2 + i] = this.UVS[secondIndex * 2 + i];
               this.UVS[secondIndex * 2 + i] = f;
            }

            int color = this.COLORS[firstIndex];
            this.COLORS[firstIndex] = this.COLORS[secondIndex];
            this.COLORS[secondIndex] = color;
         }

         int i = this.LIGHTS[firstIndex];
         this.LIGHTS[firstIndex] = this.LIGHTS[secondIndex];
         this.LIGHTS[secondIndex] = i;
      }

      /**
       * Draws each quad twice: forward with cameraSign +1, then in order 0,3,2,1 with cameraSign
       * -1. This gives a back face with reversed winding, and each side's lighting vector is bent
       * by its own sign.
       */
      public void emit(class_4587.class_4665 pose, class_4588 consumer, int light, int overlay) {
         for (int quad = 0; quad < this.vertexCount; quad += 4) {
            for (int i = 0; i < 4; i++) {
               this.emitVertex(pose, consumer, quad + i, 1.0F, light, overlay);
            }

            for (int i = 0; i < 4; i++) {
               // (4 - i) % 4 for i = 0..3 gives 0, 3, 2, 1.
               this.emitVertex(pose, consumer, quad + (4 - i) % 4, -1.0F, light, overlay);
            }
         }
      }

      /**
       * Sends one vertex with its position scaled by 1/16, its feather colour, UV, overlay and
       * light. The normal is replaced by the base light vector plus 0.55 times the stored normal,
       * signed per face and normalized.
       */
      private void emitVertex(class_4587.class_4665 pose, class_4588 consumer, int vertex, float cameraSign, int light, int overlay) {
         float lightScale = 0.55F;
         float lightX = this.lightX + cameraSign * this.NORMALS[vertex * 3] * lightScale;
         float lightY = this.lightY + cameraSign * this.NORMALS[vertex * 3 + 1] * lightScale;
         float lightZ = this.lightZ + cameraSign * this.NORMALS[vertex * 3 + 2] * lightScale;
         // If the stored normal cancels the light vector, this length is zero and the division
         // below yields NaN.
         float lightLength = (float)Math.sqrt(lightX * lightX + lightY * lightY + lightZ * lightZ);
         consumer.method_56824(pose, this.POSITIONS[vertex * 3] / 16.0F, this.POSITIONS[vertex * 3 + 1] / 16.0F, this.POSITIONS[vertex * 3 + 2] / 16.0F)
            .method_39415(this.COLORS[vertex])
            .method_22913(this.UVS[vertex * 2], this.UVS[vertex * 2 + 1])
            .method_22922(overlay)
            .method_60803(light)
            .method_60831(pose, lightX / lightLength, lightY / lightLength, lightZ / lightLength);
      }

      /**
       * Sets the base light vector that emitVertex adds to each normal; it stays in place until
       * called again.
       */
      void lightFrom(float x, float y, float z) {
         this.lightX = x;
         this.lightY = y;
         this.lightZ = z;
      }

      /**
       * Draws only quads with a visible light layer. A quad is skipped when the OR of its four
       * light values' top bytes is at most 2, for example when all are zero. Kept quads are drawn
       * double-sided with the light colour and their stored normals.
       */
      public void emitLight(class_4587.class_4665 pose, class_4588 consumer, int light) {
         for (int quad = 0; quad < this.vertexCount; quad += 4) {
            int colorCheck = this.LIGHTS[quad] | this.LIGHTS[quad + 1] | this.LIGHTS[quad + 2] | this.LIGHTS[quad + 3];
            if (colorCheck >>> 24 > 2) {
               for (int i = 0; i < 8; i++) {
                  // i = 0..3 gives 0..3 and i = 4..7 gives (8 - i) % 4 = 0, 3, 2, 1, matching the
                  // face order used in emit().
                  int vertex = quad + (i < 4 ? i : (8 - i) % 4);
                  consumer.method_56824(
                        pose, this.POSITIONS[vertex * 3] / 16.0F, this.POSITIONS[vertex * 3 + 1] / 16.0F, this.POSITIONS[vertex * 3 + 2] / 16.0F
                     )
                     .method_39415(this.LIGHTS[vertex])
                     .method_22913(this.UVS[vertex * 2], this.UVS[vertex * 2 + 1])
                     .method_22922(0)
                     .method_60803(light)
                     .method_60831(pose, this.NORMALS[vertex * 3], this.NORMALS[vertex * 3 + 1], this.NORMALS[vertex * 3 + 2]);
               }
            }
         }
      }

      /**
       * Same lazy cached lookup as constant(), over the two-entry mesh table.
       */
      private static int meshConstant(int id, long key) {
         int index = id ^ (int)(key & 0x7FFFL) ^ 0x57FC;
         if (MESH_CONSTANT_CACHE[index] == null) {
            MESH_CONSTANT_CACHE[index] = (int)(MESH_KEYS[index] ^ key);
         }

         return MESH_CONSTANT_CACHE[index];
      }
   }

   /**
    * One feather section. row selects the weighting and build rules, and anchor is a position from
    * 0 to 3 along the arm segments. folded and spread are angle targets in degrees, and bend is
    * the total curl. depth, lead and width shape the placement, while out and seed feed spread
    * extras, flutter and colour.
    */
   record WingSection(
      int row,
      AnimationContext.Cell cell,
      float anchor,
      float length,
      float width,
      float folded,
      float spread,
      float depth,
      float out,
      float bend,
      float seed,
      float lead
   ) {
   }
}
