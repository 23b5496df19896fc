/*
 * Ray traces small images for up to three cockpit mirrors, one mirror at a time on a background
 * job, uploads each result to a GPU texture and draws every ready texture as a quad. update drives
 * the cycle. It first takes a finished frame from pendingFrame and uploads it, then clears every
 * ready flag if the world object has changed. Then, if no job is in flight and the cooldown has
 * passed, it picks the next mirror the camera faces in round-robin order and submits renderMirror
 * with a snapshot of the eye, yaw, colors and nearby entity boxes. render draws only slots that
 * uploadFrame has marked ready, and close releases textures, the native buffer and any pending job
 * and resets the scheduling state.
 */
package dev.bellevo.features.mount;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import dev.bellevo.features.mount.SpecRegistry.MirrorConfig;
import dev.bellevo.loader.fabric.visual.VisualManager;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_1011;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.lwjgl.system.MemoryUtil;

/**
 * Holds only static state shared by update, render and close; the private constructor keeps it
 * from being instantiated.
 */
public final class MirrorRenderer {
   private static final int cooldownTicks;
   private static final int rayLimit;
   private static final int maxMirrors;
   private static final long derivedKey;
   private static final double fovDegrees = 70.0;
   private static final float[] unitUvs;
   /**
    * Per-mirror slots indexed by the mirror's position in the spec list; textureReady is set by
    * uploadFrame and cleared on a world change or by close.
    */
   private static final GpuTexture[] textures;
   private static final GpuTextureView[] textureViews;
   private static final boolean[] textureReady;
   /**
    * Native memory from MemoryUtil, reused across uploads and only grown, so it must be released
    * with memFree in close rather than left to the garbage collector.
    */
   private static ByteBuffer uploadBuffer;
   /**
    * At most one render job exists at a time; update starts a new one only while this is null.
    */
   private static CompletableFuture<MirrorRenderer.RenderedFrame> pendingFrame;
   /**
    * Compared by identity with the client's current world, so any new world object invalidates
    * every uploaded image.
    */
   private static class_638 lastWorld;
   /**
    * System.nanoTime deadline before which no new job starts; zero lets the next update render at
    * once.
    */
   private static long nextRenderNanos;
   /**
    * Start index for the next round-robin search, kept one past the last mirror that was rendered.
    */
   private static int nextMirror;
   /**
    * Only gates starting new jobs in update; textures already uploaded keep being drawn by render.
    */
   private static boolean enabled;
   /**
    * Still-masked chunks split from the embedded blob; stringCache holds the fully decoded string
    * for each index, filled on first use.
    */
   private static final String[] encryptedStrings;
   private static final String[] stringCache;
   /**
    * Embedded longs that decryptInt turns into int constants; intCache memoizes each decoded value
    * by index.
    */
   private static final long[] encryptedInts;
   private static final Integer[] intCache;

   static {
      // The try is there because getBytes with a charset name declares
      // UnsupportedEncodingException, which is rethrown as ExceptionInInitializerError.
      try {
         // each chunk is prefixed by its length and XOR-masked with a 7-byte pattern
         String[] strings = new String[2];
         int count = 0;
         String blob = "";
         int blobLength = "".length();
         // Length of the first chunk; the length of each later chunk is read from the character
         // that follows the previous chunk.
         char chunkLength = '\r';
         int pos = -1;
         while (true) {
            // pos starts at -1 so the first chunk begins at 0; after that the increment steps over
            // the length character that pos points at.
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
               // The mask index restarts at zero for each chunk because j counts from the start of
               // the chunk, not the blob.
               int mask = switch (j % 7) {
                  case 0 -> 39;
                  case 1 -> 123;
                  case 2 -> 124;
                  case 3 -> 1;
                  case 4 -> 46;
                  case 5 -> 58;
                  default -> 4;
               };
               chars[j] = (char) (chars[j] ^ mask);
            }
            strings[count++] = new String(chars).intern();
            pos += chunkLength;
            // Stops once no length character remains after the chunk just read.
            if (pos >= blobLength) {
               break;
            }
            chunkLength = blob.charAt(pos);
         }

         encryptedStrings = strings;
         stringCache = new String[2];

         // two data blocks of big-endian longs, each XORed with the int key
         long intKey = 70882717959276L;
         // Sized for both data blocks together; index keeps counting across the block switch, and
         // intCache has the same size so indexes line up.
         long[] values = new long[27];
         int index = 0;
         String data = "";
         int dataLength = "".length();
         int offset = 0;
         boolean secondBlock = false;
         while (true) {
            int start = offset;
            offset += 8;
            byte[] bytes = data.substring(start, offset).getBytes("");
            // Big-endian assembly: bytes[0] becomes the most significant byte; masking with 0xff
            // stops sign extension of negative bytes.
            long value = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
               | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
               | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
            values[index++] = value ^ intKey;
            // When the first block is used up, the loop restarts on the second block and appends
            // to the same array; the second exhaustion ends the loop.
            if (offset >= dataLength) {
               if (secondBlock) {
                  break;
               }

               data = "";
               dataLength = "".length();
               offset = 0;
               secondBlock = true;
            }
         }

         encryptedInts = values;
         intCache = new Integer[27];
         rayLimit = decryptInt(414, intKey ^ 0x396dba26c47c5a83L);
         maxMirrors = decryptInt(2746, intKey ^ 0x3381c0373bf051aaL);
         cooldownTicks = decryptInt(26770, intKey ^ 0x23dde2eb8fd339cL);
         derivedKey = 0x4077a997212cL ^ intKey;
         // Texture coordinates for the four quad corners in vertex order; the first vertex (the
         // top-left corner, or the +x top corner of the fallback rectangle) gets u = 1, so the
         // image is reversed left to right.
         unitUvs = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
         // Three slots, matching the limit of three mirrors used in update and render and the loop
         // in close.
         textures = new GpuTexture[3];
         textureViews = new GpuTextureView[3];
         textureReady = new boolean[3];
         enabled = true;
      } catch (UnsupportedEncodingException exception) {
         throw new ExceptionInInitializerError(exception);
      }
   }

   private MirrorRenderer() {
   }

   public static boolean capturing() {
      return false;
   }

   public static void devEnabled(boolean enabled) {
      MirrorRenderer.enabled = enabled;
   }

   /**
    * Order matters here: a finished frame is uploaded before the world check, so a frame traced in
    * the old world is uploaded and then its ready flag cleared in the same call.
    */
   static void update(float tickDelta, StyleCatalog.CameraInput input) {
      // Each helper gets its own key derived from this local value by XOR and derives further keys
      // from it the same way.
      long key = 3850668671397L;
      long facingKey = key ^ 0x4c9d118981d0L;
      long colorKey = key ^ 0x73ee9ba145c7L;
      long entityKey = key ^ 0x56953bc66d8aL;
      long frameSeed = key ^ 0x6d1288b52d4bL;
      long uploadKey = key ^ 0x671444200bedL;
      class_310 client = class_310.method_1551();
      // Checking isDone first means join cannot block this thread.
      if (pendingFrame != null && pendingFrame.isDone()) {
         MirrorRenderer.RenderedFrame frame = null;

         // A job that failed or was cancelled makes join throw; the exception is dropped, frame
         // stays null and the slot is still freed below so a new job can start.
         try {
            frame = pendingFrame.join();
         } catch (RuntimeException ignored) {
         }

         pendingFrame = null;
         if (frame != null) {
            uploadFrame(uploadKey, frame);
         }
      }

      // Only the ready flags are cleared; the textures stay and are reused by uploadFrame when the
      // size matches.
      if (client.field_1687 != lastWorld) {
         lastWorld = client.field_1687;
         Arrays.fill(textureReady, false);
      }

      long now = System.nanoTime();
      // A new job needs no job in flight, the cooldown passed, a world and field_1724 present,
      // rendering enabled and the feature flag check returning false.
      if (pendingFrame == null && now >= nextRenderNanos && client.field_1687 != null && client.field_1724 != null && enabled
         && !FeatureFlags.MOUNT.mirrors.is(decryptString(1917029820 - (char) -27047, -1916898750 + -(char) -134, (int) key))) {
         List mirrors = MountController.spec().mirrors();
         // Capped at three to fit the texture slots; if the list has shrunk, taking the index
         // modulo count keeps candidates in range.
         int count = Math.min(mirrors.size(), 3);
         int selected = -1;

         // round-robin over the mirrors, starting after the last rendered one
         for (int step = 0; step < count && selected < 0; step++) {
            // Example: with count 3 and nextMirror 1, candidates are tried in the order 1, 2, 0,
            // and the first one the camera faces wins.
            int candidate = (nextMirror + step) % count;
            if (isFacingMirror(facingKey, (MirrorConfig) mirrors.get(candidate), tickDelta)) {
               selected = candidate;
            }
         }

         // Nothing faced: return without touching the cooldown, so the next update searches again.
         if (selected < 0) {
            return;
         }

         nextMirror = (selected + 1) % count;
         // Forty-five milliseconds (45,000,000 ns) between job starts, whether or not the job
         // finishes sooner.
         nextRenderNanos = now + 45000000L;
         MirrorConfig mirror = (MirrorConfig) mirrors.get(selected);
         Vector3f center = mirror.center();
         class_243 eye = CockpitState.worldPoint(center.x, center.y, center.z, tickDelta);
         float yaw = MountController.yaw(tickDelta) + mirror.yaw();
         float fov = mirror.fov();
         // Aspect is clamped to [1.5, 4.2], so the width is between 72 and 202 pixels; for
         // example, a 2 by 0.5 mirror gives aspect 4 and a width of 192.
         float aspect = Math.clamp(mirror.width() / mirror.height(), 1.5F, 4.2F);
         int mirrorIndex = selected;
         int width = Math.round(48.0F * aspect);
         // Brightness, sky colors, entity boxes and the world are captured here, so the background
         // job never reads input or entity state later.
         float brightness = Math.clamp(input.brightness, 0.0F, 1.0F);
         int zenithColor = packVector(colorKey, input.zenithColor);
         int horizonColor = packVector(colorKey, input.horizonColor);
         List<MirrorRenderer.EntityBox> boxes = collectEntityBoxes(client, entityKey, eye);
         class_638 world = client.field_1687;
         // renderKey is passed as its top 16 bits in a short and its low 48 bits; renderMirror
         // shifts the short back up by 48, which drops any sign extension, and rebuilds the same
         // long.
         pendingFrame = AsyncTaskRunner.submit(() -> {
            long renderKey = frameSeed ^ 0x458882489e4fL;
            return renderMirror(
               world, (short) (int) (renderKey >>> 48), mirrorIndex, width, decryptInt(31926, 0x156b4934461a0f32L ^ frameSeed), eye,
               yaw, fov, aspect, brightness, zenithColor, renderKey << 16 >>> 16, horizonColor, boxes
            );
         });
      }
   }

   /**
    * Normalizes the vector from the camera position to the mirror's world-space center and dots it
    * with the camera's look vector; above 0.3 means less than about 72.5 degrees off axis, for
    * example 1 when straight ahead and 0 when exactly to the side.
    */
   private static boolean isFacingMirror(long key, MirrorConfig mirror, float tickDelta) {
      class_4184 camera = class_310.method_1551().field_1773.method_19418();
      Vector3f center = mirror.center();
      class_243 toMirror = CockpitState.worldPoint(center.x, center.y, center.z, tickDelta).method_1020(camera.method_71156()).method_1029();
      Vector3fc look = camera.method_19335();
      double dot = toMirror.field_1352 * look.x() + toMirror.field_1351 * look.y() + toMirror.field_1350 * look.z();
      return dot > 0.3;
   }

   /**
    * Skips field_1724, anything not a class_1309, entities for which method_5767 returns true, and
    * those for which method_5707(eye) exceeds 4900; each box gets one of two decoded colors
    * depending on class_1657.
    */
   private static List<MirrorRenderer.EntityBox> collectEntityBoxes(class_310 client, long key, class_243 eye) {
      List<MirrorRenderer.EntityBox> boxes = new ArrayList<>();

      for (class_1297 entity : client.field_1687.method_18112()) {
         if (entity == client.field_1724 || !(entity instanceof class_1309) || entity.method_5767() || entity.method_5707(eye) > 4900.0) {
            continue;
         }

         boxes.add(
            new MirrorRenderer.EntityBox(
               entity.method_5829(),
               entity instanceof class_1657 ? decryptInt(21603, 0x133fcff1a395e73cL ^ key) : decryptInt(20833, 0x1727d1400b14e23dL ^ key)
            )
         );
         // The size limit is checked after each add, so the list never grows past the decoded cap.
         if (boxes.size() >= decryptInt(5961, 0x513e43f19d1da418L ^ key)) {
            return boxes;
         }
      }

      return boxes;
   }

   /**
    * Converts each component with gammaChannel and packs x and y into higher bit positions by
    * decoded shifts, with z in the low bits.
    */
   private static int packVector(long key, Vector3f color) {
      long channelKey = key ^ 0xe637462314bL;
      return gammaChannel(channelKey, color.x) << decryptInt(28702, 0x8a3fcfc4583eb0aL ^ key)
         | gammaChannel(channelKey, color.y) << decryptInt(1582, 0x3c8e75ac02509d27L ^ key)
         | gammaChannel(channelKey, color.z);
   }

   /**
    * Negative input becomes 0, then it is raised to 1/2.2 and scaled by 255; for example 0.5
    * becomes 0.7297, so 186. Inputs above 1 exceed 255 before the final clamp to the decoded upper
    * bound.
    */
   private static int gammaChannel(long key, float value) {
      return Math.clamp(
         Math.round((float) Math.pow(Math.max(0.0F, value), 0.45454545454545453) * 255.0F), 0, decryptInt(19463, 0x6889edaddbee665cL ^ key)
      );
   }

   /**
    * Runs on the background job and uses only its arguments, the world and a fresh tracer. For
    * each pixel it builds a ray from eye through the image plane and traces it; the nearest entity
    * box closer than the traced hit wins, and otherwise the traced color is mixed with the sky
    * gradient.
    */
   private static MirrorRenderer.RenderedFrame renderMirror(
      class_638 world,
      short keyHigh,
      int mirror,
      int width,
      int height,
      class_243 eye,
      float yaw,
      float fov,
      float aspect,
      float brightness,
      int zenithColor,
      long keyLow,
      int horizonColor,
      List<MirrorRenderer.EntityBox> boxes
   ) {
      long key = (long) keyHigh << 48 | keyLow << 16 >>> 16;
      long boxKey = key ^ 0x55e20a649597L;
      long blendKey = key ^ 0x7da267389999L;
      // blendKey is split into its top 8 bits and low 56 bits for packPixel, which rebuilds the
      // long by shifting the byte back up by 56.
      int blendKeyHigh = (int) (blendKey >>> 56);
      long blendKeyLow = blendKey << 8 >>> 8;
      long skyKey = key ^ 0x12f975799666L;
      // One tracer is reused for every pixel; distance() is read right after each trace because it
      // reflects the latest call.
      TerrainMapRenderer.RayTracer tracer = new TerrainMapRenderer.RayTracer();
      double yawRadians = Math.toRadians(yaw);
      double pitchRadians = Math.toRadians(4.0);
      double sinYaw = Math.sin(yawRadians);
      double cosYaw = Math.cos(yawRadians);
      double sinPitch = Math.sin(pitchRadians);
      double cosPitch = Math.cos(pitchRadians);
      // view basis looking along the yaw, tilted 4 degrees downwards
      double forwardX = -sinYaw * cosPitch;
      // At yaw 0 forward is (0, -sin 4°, cos 4°), mostly +Z and slightly down, and right is (-1,
      // 0, 0); up is perpendicular to forward because -sin·cos + cos·sin = 0.
      double forwardY = -sinPitch;
      double forwardZ = cosYaw * cosPitch;
      double rightX = -cosYaw;
      double rightZ = -sinYaw;
      double upX = -sinYaw * sinPitch;
      double upY = cosPitch;
      double upZ = cosYaw * sinPitch;
      // Half extents of the image plane at distance 1; for example fov 60 gives tan 30° = 0.577
      // and, at aspect 2, a half width of 1.155.
      double halfHeight = Math.tan(Math.toRadians(fov) / 2.0);
      double halfWidth = halfHeight * aspect;
      // Row-major, with row 0 at the top of the image.
      int[] pixels = new int[width * height];

      for (int row = 0; row < height; row++) {
         // Samples at pixel centers; with a height of 4 the rows map to 0.75, 0.25, -0.25 and
         // -0.75 times halfHeight, top to bottom.
         double vertical = (1.0 - 2.0 * (row + 0.5) / height) * halfHeight;

         for (int column = 0; column < width; column++) {
            double horizontal = (2.0 * (column + 0.5) / width - 1.0) * halfWidth;
            double rayX = forwardX + rightX * horizontal + upX * vertical;
            double rayY = forwardY + upY * vertical;
            double rayZ = forwardZ + rightZ * horizontal + upZ * vertical;
            // Normalized so the slab test's t parameter is a distance along the ray, comparable
            // with the traced distance it is checked against.
            double length = Math.sqrt(rayX * rayX + rayY * rayY + rayZ * rayZ);
            double dirX = rayX / length;
            double dirY = rayY / length;
            double dirZ = rayZ / length;
            int traced = tracer.trace(
               world, eye.field_1352, eye.field_1351, eye.field_1350, dirX, dirY, dirZ, brightness, 70.0, decryptInt(6456, 0x6acfee8c683174f4L ^ key)
            );
            double distance = tracer.distance();
            // -1 marks no entity hit; a decoded entity color would count only if it is
            // non-negative.
            int entityColor = -1;

            // entities closer than the traced block cover it
            for (MirrorRenderer.EntityBox box : boxes) {
               // Passing the current distance as the limit rejects boxes behind the block or
               // behind a nearer box; on a tie the box found earlier stays.
               double hit = rayBoxIntersect(box.box, eye.field_1352, eye.field_1351, eye.field_1350, dirX, boxKey, dirY, dirZ, distance);
               if (hit >= 0.0 && hit < distance) {
                  distance = hit;
                  entityColor = box.color;
               }
            }

            // An entity color is written as is, with no sky mixed in.
            pixels[row * width + column] = entityColor >= 0
               ? entityColor
               : packPixel(traced, sampleBlend(skyKey, dirY, zenithColor, horizonColor), (byte) blendKeyHigh, blendKeyLow);
         }
      }

      return new MirrorRenderer.RenderedFrame(mirror, width, height, pixels);
   }

   // slab test; returns the entry distance or -1 when the ray misses within maxDistance
   private static double rayBoxIntersect(
      class_238 box, double originX, double originY, double originZ, double dirX, long key, double dirY, double dirZ, double maxDistance
   ) {
      // near starts at 0, so a ray starting inside the box returns 0. Example: origin x 0, dirX 1,
      // box x from 2 to 3 gives t1 2 and t2 3, so near becomes 2.
      double near = 0.0;
      double far = maxDistance;
      // A ray parallel to an axis can only hit if the origin already lies between that axis's
      // bounds (field_1323 and field_1320 for x).
      if (Math.abs(dirX) < 1.0E-9) {
         if (originX < box.field_1323 || originX > box.field_1320) {
            return -1.0;
         }
      } else {
         double t1 = (box.field_1323 - originX) / dirX;
         double t2 = (box.field_1320 - originX) / dirX;
         near = Math.max(near, Math.min(t1, t2));
         far = Math.min(far, Math.max(t1, t2));
         if (near > far) {
            return -1.0;
         }
      }

      if (Math.abs(dirY) < 1.0E-9) {
         if (originY < box.field_1322 || originY > box.field_1325) {
            return -1.0;
         }
      } else {
         double t1 = (box.field_1322 - originY) / dirY;
         double t2 = (box.field_1325 - originY) / dirY;
         near = Math.max(near, Math.min(t1, t2));
         far = Math.min(far, Math.max(t1, t2));
         if (near > far) {
            return -1.0;
         }
      }

      if (Math.abs(dirZ) < 1.0E-9) {
         if (originZ < box.field_1321 || originZ > box.field_1324) {
            return -1.0;
         }

         return near;
      } else {
         double t1 = (box.field_1321 - originZ) / dirZ;
         double t2 = (box.field_1324 - originZ) / dirZ;
         near = Math.max(near, Math.min(t1, t2));
         // The last axis compares near against its far bound directly instead of storing far.
         if (near > Math.min(far, Math.max(t1, t2))) {
            return -1.0;
         }

         return near;
      }
   }

   // sky gradient: horizon color below, fading to the zenith color as the ray points up
   private static int sampleBlend(long key, double dirY, int zenithColor, int horizonColor) {
      // Rays at or below the horizon get a factor of 0; above it the factor is pow(min(1,
      // 1.15·dirY), 0.58), for example dirY 0.5 gives about 0.725, and it reaches 1 at dirY of
      // about 0.87.
      float factor;
      if (dirY <= 0.0) {
         factor = 0.0F;
      } else {
         factor = (float) Math.pow(Math.min(1.0, dirY * 1.15), 0.58);
      }

      // Each channel is pulled out with a decoded shift and mask, interpolated on its own and
      // shifted back into place.
      return lerpChannel(
            horizonColor >> decryptInt(28702, 0x8a3b571a1a68bafL ^ key) & decryptInt(21037, 0x1b4a507e6b412986L ^ key),
            zenithColor >> decryptInt(28702, 0x8a3b571a1a68bafL ^ key) & decryptInt(19463, 0x6889aa434ba937b2L ^ key),
            factor
         )
         << decryptInt(28702, 0x8a3b571a1a68bafL ^ key)
         | lerpChannel(
            horizonColor >> decryptInt(1582, 0x3c8e3c21e675fd82L ^ key) & decryptInt(19463, 0x6889aa434ba937b2L ^ key),
            zenithColor >> decryptInt(1582, 0x3c8e3c21e675fd82L ^ key) & decryptInt(19463, 0x6889aa434ba937b2L ^ key),
            factor
         )
         << decryptInt(1582, 0x3c8e3c21e675fd82L ^ key)
         | lerpChannel(
            horizonColor & decryptInt(19463, 0x6889aa434ba937b2L ^ key), zenithColor & decryptInt(19463, 0x6889aa434ba937b2L ^ key), factor
         );
   }

   private static int lerpChannel(int from, int to, float factor) {
      // factor 0 gives from and factor 1 gives to; for example 100 to 200 at 0.725 rounds 172.5 up
      // to 173.
      return Math.round(from + (to - from) * factor);
   }

   // adds the sky color to the traced color, weighted by the traced color's top byte
   private static int packPixel(int traced, int sky, byte keyHigh, long keyLow) {
      // Rebuilds the 64-bit key from the byte and the low 56 bits; the shift by 56 discards the
      // byte's sign extension.
      long key = (long) keyHigh << 56 | keyLow << 8 >>> 8;
      // The unsigned shift keeps the weight non-negative even when the traced value's sign bit is
      // set.
      int skyWeight = traced >>> decryptInt(22768, 0x4c6eb1b76f97aca9L ^ key);
      // Each channel adds sky times weight divided by the decoded divisor, with integer division
      // after the multiply, and the sum is capped at the decoded maximum so one channel cannot
      // overflow into the next.
      return Math.min(
            decryptInt(19463, 0x6889c51859e8384dL ^ key),
            (traced >> decryptInt(28702, 0x8a3da2ab3e78450L ^ key) & decryptInt(19463, 0x6889c51859e8384dL ^ key))
               + (sky >> decryptInt(28702, 0x8a3da2ab3e78450L ^ key) & decryptInt(19463, 0x6889c51859e8384dL ^ key)) * skyWeight
                  / decryptInt(19463, 0x6889c51859e8384dL ^ key)
         )
         << decryptInt(28702, 0x8a3da2ab3e78450L ^ key)
         | Math.min(
            decryptInt(19463, 0x6889c51859e8384dL ^ key),
            (traced >> decryptInt(1582, 0x3c8e537af434f27dL ^ key) & decryptInt(19463, 0x6889c51859e8384dL ^ key))
               + (sky >> decryptInt(1582, 0x3c8e537af434f27dL ^ key) & decryptInt(19463, 0x6889c51859e8384dL ^ key)) * skyWeight
                  / decryptInt(19463, 0x6889c51859e8384dL ^ key)
         )
         << decryptInt(1582, 0x3c8e537af434f27dL ^ key)
         | Math.min(
            decryptInt(19463, 0x6889c51859e8384dL ^ key),
            (traced & decryptInt(19463, 0x6889c51859e8384dL ^ key))
               + (sky & decryptInt(19463, 0x6889c51859e8384dL ^ key)) * skyWeight / decryptInt(19463, 0x6889c51859e8384dL ^ key)
         );
   }

   /**
    * Must see the frame's mirror slot valid for the three-slot arrays. The texture is recreated
    * only when it is missing or the frame size has changed, with the view closed before the
    * texture it wraps.
    */
   private static void uploadFrame(long key, MirrorRenderer.RenderedFrame frame) {
      long labelKey = key ^ 0x66df6e6df29eL;
      int labelSeed = (int) (labelKey << 32 >>> 32);
      int mirror = frame.mirror;
      GpuDevice device = RenderSystem.getDevice();
      if (textures[mirror] == null || textures[mirror].getWidth(0) != frame.width || textures[mirror].getHeight(0) != frame.height) {
         if (textureViews[mirror] != null) {
            textureViews[mirror].close();
         }

         if (textures[mirror] != null) {
            textures[mirror].close();
         }

         // The label is passed as a supplier, so the string is decoded only if VisualManager asks
         // for it.
         textures[mirror] = device.createTexture(
            VisualManager.label(() -> decryptString(1477421040 - (char) -26145, -1477421040 - -(char) -23895, labelSeed)),
            5,
            TextureFormat.RGBA8,
            frame.width,
            frame.height,
            1,
            1
         );
         textureViews[mirror] = device.createTextureView(textures[mirror]);
      }

      // Four bytes per pixel to match the RGBA8 texture format.
      int size = frame.width * frame.height * 4;
      // The buffer only grows; a smaller frame reuses the larger allocation.
      if (uploadBuffer == null || uploadBuffer.capacity() < size) {
         if (uploadBuffer != null) {
            MemoryUtil.memFree(uploadBuffer);
         }

         uploadBuffer = MemoryUtil.memAlloc(size);
      }

      // Resets position and limit so stale bytes from a larger earlier frame do not affect the new
      // write.
      uploadBuffer.clear();

      for (int pixel : frame.pixels) {
         // Three color bytes come from decoded shifts and the low byte, and the fourth byte is -1
         // (0xFF), which makes every pixel opaque.
         uploadBuffer.put((byte) (pixel >> decryptInt(31854, 0x7f49b02bf23f2953L ^ key)))
            .put((byte) (pixel >> decryptInt(1582, 0x3c8e6156ddd1d30dL ^ key)))
            .put((byte) pixel)
            .put((byte) -1);
      }

      // flip sets the limit to the bytes just written, exactly width·height·4.
      uploadBuffer.flip();
      device.createCommandEncoder()
         .writeToTexture(textures[mirror], uploadBuffer, class_1011.class_1012.field_4997, 0, 0, 0, 0, frame.width, frame.height);
      // A slot is marked ready only after its write command is recorded, so render never draws an
      // unfilled texture.
      textureReady[mirror] = true;
   }

   /**
    * Draws nothing unless the cockpit is active. List index and texture slot are the same because
    * update renders by list index; if the list changes, a slot keeps its old image at the new
    * position until it is traced again.
    */
   public static void render(WorldRenderContext context, Matrix4f matrix) {
      long key = 0x3ab92f9c741cL ^ 0x68151af966adL;
      if (!CockpitState.cockpitActive()) {
         return;
      }

      List mirrors = MountController.spec().mirrors();

      for (int i = 0; i < Math.min(3, mirrors.size()); i++) {
         if (textureReady[i] && textureViews[i] != null) {
            MirrorConfig mirror = (MirrorConfig) mirrors.get(i);
            MirrorDrawer.draw(
               context,
               textureViews[i],
               RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR),
               matrix,
               mirrorQuadVertices(key, mirror),
               unitUvs,
               0.1F,
               0.9F,
               mirror.inner() ? 0.1F : 0.22F
            );
         }
      }
   }

   /**
    * Closing each view before its texture and nulling every slot means a second call does nothing
    * more.
    */
   public static void close() {
      for (int i = 0; i < 3; i++) {
         if (textureViews[i] != null) {
            textureViews[i].close();
         }

         if (textures[i] != null) {
            textures[i].close();
         }

         textureViews[i] = null;
         textures[i] = null;
         textureReady[i] = false;
      }

      if (uploadBuffer != null) {
         MemoryUtil.memFree(uploadBuffer);
      }

      uploadBuffer = null;
      // cancel(false) does not interrupt a job that is running; its result is dropped because
      // pendingFrame is set to null.
      if (pendingFrame != null) {
         pendingFrame.cancel(false);
      }

      pendingFrame = null;
      lastWorld = null;
      // Clearing the deadline and the round-robin index makes the next update start fresh from
      // mirror 0.
      nextRenderNanos = 0L;
      nextMirror = 0;
   }

   /**
    * Without tl, a rectangle around the center is used; with tl, tr and bl are read unchecked and
    * must be non-null.
    */
   private static float[] mirrorQuadVertices(long key, MirrorConfig mirror) {
      long rectKey = key ^ 0x61d8d9f1e1b8L;
      Vector3f topLeft = mirror.tl();
      if (topLeft == null) {
         // no explicit corners: axis-aligned rectangle around the center
         Vector3f center = mirror.center();
         // The fallback rectangle lies in the plane of constant z through the center and ignores
         // the mirror's yaw.
         return rectVertices(center.x, mirror.center().y, rectKey, mirror.center().z, mirror.width(), mirror.height());
      }

      topLeft = mirror.tl();
      Vector3f topRight = mirror.tr();
      Vector3f bottomLeft = mirror.bl();
      float[] vertices = new float[decryptInt(6026, 0x6ca6f8f8118dda42L ^ key)];
      vertices[0] = topLeft.x;
      vertices[1] = topLeft.y;
      vertices[2] = topLeft.z;
      vertices[3] = topRight.x;
      vertices[4] = topRight.y;
      vertices[5] = topRight.z;
      // The fourth corner completes the parallelogram as tr + bl - tl; for example tl (0,1,0), tr
      // (2,1,0) and bl (0,0,0) give (2,0,0). Corner order is tl, tr, that corner, bl.
      vertices[decryptInt(19142, 0x68b249036c96870cL ^ key)] = topRight.x + bottomLeft.x - topLeft.x;
      vertices[decryptInt(2815, 0x750f772430f1c73aL ^ key)] = topRight.y + bottomLeft.y - topLeft.y;
      vertices[decryptInt(20274, 0x67cc2c97335102e0L ^ key)] = topRight.z + bottomLeft.z - topLeft.z;
      vertices[decryptInt(9377, 0x8d31ff1fb7e6968L ^ key)] = bottomLeft.x;
      vertices[decryptInt(13309, 0x1d00a2be9dfcfe33L ^ key)] = bottomLeft.y;
      vertices[decryptInt(2074, 0x549edddde5d9c5d1L ^ key)] = bottomLeft.z;
      return vertices;
   }

   /**
    * Corners in order (+x,+y), (-x,+y), (-x,-y), (+x,-y) around the center at z; for example
    * center (0,0,1), width 2 and height 1 give (1,0.5,1), (-1,0.5,1), (-1,-0.5,1) and (1,-0.5,1).
    */
   private static float[] rectVertices(float x, float y, long key, float z, float width, float height) {
      float[] vertices = new float[decryptInt(10525, 0x15597b26ec078563L ^ key)];
      vertices[0] = x + width / 2.0F;
      vertices[1] = y + height / 2.0F;
      vertices[2] = z;
      vertices[3] = x - width / 2.0F;
      vertices[4] = y + height / 2.0F;
      vertices[5] = z;
      vertices[decryptInt(829, 0x7092cddd26002f5cL ^ key)] = x - width / 2.0F;
      vertices[decryptInt(12855, 0x5c4aadf1a45c1e43L ^ key)] = y - height / 2.0F;
      vertices[decryptInt(1582, 0x3c8e36b6f8d82a4cL ^ key)] = z;
      vertices[decryptInt(733, 0x775c9dd17ff0aebaL ^ key)] = x + width / 2.0F;
      vertices[decryptInt(18948, 0x4d6952e260e6e662L ^ key)] = y - height / 2.0F;
      vertices[decryptInt(15899, 0x47204104a7af927bL ^ key)] = z;
      return vertices;
   }

   // decodes and caches an embedded string; the first char selects the table key
   private static String decryptString(int id, int salt, int key) {
      // Only the low 16 bits form the index, and the first call for an index fixes the cached
      // string for later calls.
      int index = (id ^ key ^ 0xfffff6c7) & 0xffff;
      if (stringCache[index] == null) {
         char[] chars = encryptedStrings[index].toCharArray();
         int tableKey = switch (chars[0] & 0xff) {
            case 0 -> 75; case 1 -> 116; case 2 -> 43; case 3 -> 38; case 4 -> 139; case 5 -> 29; case 6 -> 207; case 7 -> 147;
            case 8 -> 127; case 9 -> 190; case 10 -> 30; case 11 -> 32; case 12 -> 47; case 13 -> 79; case 14 -> 90; case 15 -> 231;
            case 16 -> 18; case 17 -> 92; case 18 -> 247; case 19 -> 229; case 20 -> 74; case 21 -> 251; case 22 -> 83; case 23 -> 181;
            case 24 -> 191; case 25 -> 182; case 26 -> 167; case 27 -> 48; case 28 -> 102; case 29 -> 152; case 30 -> 170; case 31 -> 114;
            case 32 -> 151; case 33 -> 156; case 34 -> 98; case 35 -> 195; case 36 -> 216; case 37 -> 34; case 38 -> 148; case 39 -> 137;
            case 40 -> 124; case 41 -> 215; case 42 -> 117; case 43 -> 165; case 44 -> 208; case 45 -> 6; case 46 -> 222; case 47 -> 136;
            case 48 -> 112; case 49 -> 158; case 50 -> 178; case 51 -> 135; case 52 -> 194; case 53 -> 113; case 54 -> 55; case 55 -> 63;
            case 56 -> 210; case 57 -> 235; case 58 -> 134; case 59 -> 3; case 60 -> 133; case 61 -> 214; case 62 -> 4; case 63 -> 143;
            case 64 -> 199; case 65 -> 234; case 66 -> 96; case 67 -> 192; case 68 -> 237; case 69 -> 198; case 70 -> 228; case 71 -> 138;
            case 72 -> 99; case 73 -> 51; case 74 -> 2; case 75 -> 239; case 76 -> 95; case 77 -> 236; case 78 -> 149; case 79 -> 78;
            case 80 -> 126; case 81 -> 37; case 82 -> 196; case 83 -> 212; case 84 -> 87; case 85 -> 173; case 86 -> 84; case 87 -> 49;
            case 88 -> 67; case 89 -> 185; case 90 -> 24; case 91 -> 85; case 92 -> 103; case 93 -> 157; case 94 -> 238; case 95 -> 121;
            case 96 -> 230; case 97 -> 244; case 98 -> 35; case 99 -> 8; case 100 -> 205; case 101 -> 200; case 102 -> 211; case 103 -> 71;
            case 104 -> 88; case 105 -> 132; case 106 -> 97; case 107 -> 22; case 108 -> 140; case 109 -> 65; case 110 -> 246; case 111 -> 177;
            case 112 -> 217; case 113 -> 36; case 114 -> 218; case 115 -> 123; case 116 -> 171; case 117 -> 145; case 118 -> 125; case 119 -> 31;
            case 120 -> 245; case 121 -> 26; case 122 -> 206; case 123 -> 130; case 124 -> 115; case 125 -> 168; case 126 -> 9; case 127 -> 45;
            case 128 -> 42; case 129 -> 209; case 130 -> 169; case 131 -> 104; case 132 -> 242; case 133 -> 142; case 134 -> 66; case 135 -> 81;
            case 136 -> 62; case 137 -> 39; case 138 -> 204; case 139 -> 175; case 140 -> 166; case 141 -> 250; case 142 -> 57; case 143 -> 144;
            case 144 -> 12; case 145 -> 19; case 146 -> 201; case 147 -> 203; case 148 -> 13; case 149 -> 220; case 150 -> 7; case 151 -> 27;
            case 152 -> 69; case 153 -> 77; case 154 -> 100; case 155 -> 72; case 156 -> 68; case 157 -> 122; case 158 -> 189; case 159 -> 162;
            case 160 -> 60; case 161 -> 255; case 162 -> 129; case 163 -> 227; case 164 -> 225; case 165 -> 141; case 166 -> 163; case 167 -> 91;
            case 168 -> 44; case 169 -> 61; case 170 -> 226; case 171 -> 221; case 172 -> 107; case 173 -> 52; case 174 -> 56; case 175 -> 86;
            case 176 -> 94; case 177 -> 93; case 178 -> 105; case 179 -> 160; case 180 -> 159; case 181 -> 187; case 182 -> 153; case 183 -> 180;
            case 184 -> 28; case 185 -> 33; case 186 -> 172; case 187 -> 252; case 188 -> 164; case 189 -> 248; case 190 -> 111; case 191 -> 53;
            case 192 -> 254; case 193 -> 241; case 194 -> 119; case 195 -> 70; case 196 -> 23; case 197 -> 243; case 198 -> 54; case 199 -> 25;
            case 200 -> 80; case 201 -> 179; case 202 -> 202; case 203 -> 64; case 204 -> 155; case 205 -> 224; case 206 -> 106; case 207 -> 186;
            case 208 -> 21; case 209 -> 183; case 210 -> 249; case 211 -> 197; case 212 -> 233; case 213 -> 128; case 214 -> 219; case 215 -> 20;
            case 216 -> 150; case 217 -> 161; case 218 -> 50; case 219 -> 184; case 220 -> 40; case 221 -> 46; case 222 -> 17; case 223 -> 82;
            case 224 -> 16; case 225 -> 188; case 226 -> 101; case 227 -> 213; case 228 -> 120; case 229 -> 1; case 230 -> 15; case 231 -> 109;
            case 232 -> 73; case 233 -> 131; case 234 -> 223; case 235 -> 11; case 236 -> 240; case 237 -> 41; case 238 -> 146; case 239 -> 10;
            case 240 -> 176; case 241 -> 0; case 242 -> 5; case 243 -> 232; case 244 -> 89; case 245 -> 76; case 246 -> 14; case 247 -> 174;
            case 248 -> 108; case 249 -> 193; case 250 -> 253; case 251 -> 118; case 252 -> 154; case 253 -> 110; case 254 -> 59;
            default -> 58;
         };
         int seed = salt ^ key;
         // The even and odd position keys come from the low and second bytes of salt^key, minus
         // tableKey modulo 256, wrapped by adding 256 when negative.
         int evenKey = (seed & 0xff) - tableKey;
         if (evenKey < 0) {
            evenKey += 256;
         }

         int oddKey = ((seed & 0xffff) >>> 8) - tableKey;
         if (oddKey < 0) {
            oddKey += 256;
         }

         for (int j = 0; j < chars.length; j++) {
            if (j % 2 == 0) {
               chars[j] = (char) (chars[j] ^ evenKey);
               // The key rotates right by 3 within 8 bits and mixes in the character just decoded,
               // so every later character depends on all earlier ones.
               evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[j]) & 0xff;
            } else {
               chars[j] = (char) (chars[j] ^ oddKey);
               oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[j]) & 0xff;
            }
         }

         stringCache[index] = new String(chars).intern();
      }

      return stringCache[index];
   }

   // decodes and caches an embedded int constant
   private static int decryptInt(int id, long key) {
      // The index uses id and the low 15 bits of key; the value is the low 32 bits of the stored
      // long XOR key, cached on first use.
      int index = id ^ (int) (key & 0x7fffL) ^ 0x5f7b;
      if (intCache[index] == null) {
         intCache[index] = (int) (encryptedInts[index] ^ key);
      }

      return intCache[index];
   }

   /**
    * An entity's bounds and packed color, captured on the calling thread for the background job.
    */
   private record EntityBox(class_238 box, int color) {
   }

   /**
    * Result of one job: the texture slot, the image size and row-major pixels of width·height
    * entries.
    */
   private record RenderedFrame(int mirror, int width, int height, int[] pixels) {
   }
}
