/*
 * Routes body-model, sculpted-skin and profile queries to handlers subscribed on three VisualHooks
 * channels, and resolves the local player's class_8685 skin value. Callers register a handler
 * through sculpted, profile or model and keep the returned AutoCloseable. The static query methods
 * then forward through the channel's invoke, each with a fixed second argument such as null, 0 or
 * 1.0F. BodyLayout carries per-part pivots and head bounds. ownSkin keeps a cached lookup in two
 * static fields keyed by account id.
 */
package dev.bellevo.loader.fabric.visual;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_12137;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_630;
import net.minecraft.class_8685;

import org.joml.Matrix4f;

public final class PlayerModels {
   public static final int HEAD = 0;
   public static final int BODY = 1;
   public static final int RIGHT_ARM = 2;
   public static final int LEFT_ARM = 3;
   public static final int RIGHT_LEG = 4;
   public static final int LEFT_LEG = 5;
   /**
    * Rows are indexed by the part constants above. For example, PIVOT[RIGHT_ARM] is {-5, 2, 0},
    * and the two legs differ only in the sign of x (±1.9).
    */
   public static final float[][] PIVOT = new float[][]{{0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F}, {-5.0F, 2.0F, 0.0F}, {5.0F, 2.0F, 0.0F}, {-1.9F, 12.0F, 0.0F}, {1.9F, 12.0F, 0.0F}};
   private static final VisualHooks.EventBus<PlayerModels.SculptedSkin> sculpted = VisualHooks.EventBus.create();
   private static final VisualHooks.EventBus<Supplier<class_8685>> profile = VisualHooks.EventBus.create();
   private static final VisualHooks.EventBus<PlayerModels.BodyModel> models = VisualHooks.EventBus.create();
   /**
    * lookupFor and lookup are always written together in ownSkin, so lookup always belongs to the
    * id held in lookupFor.
    */
   private static UUID lookupFor;
   private static Supplier<class_8685> lookup;

   private PlayerModels() {
      super();
   }

   public static AutoCloseable sculpted(PlayerModels.SculptedSkin handler) {
      return sculpted.subscribe(0, handler);
   }

   public static AutoCloseable profile(Supplier<class_8685> handler) {
      return profile.subscribe(0, handler);
   }

   public static AutoCloseable model(PlayerModels.BodyModel handler) {
      return models.subscribe(0, handler);
   }

   /**
    * Asks the model channel for a layout of the given skin, with null passed as invoke's second
    * argument; the other queries use the same pattern with 0 or 1.0F.
    */
   public static PlayerModels.BodyLayout layers(class_8685 skin) {
      return models.<PlayerModels.BodyLayout>invoke(handler -> {
         return handler.body(skin);
      }, null);
   }

   /**
    * Hands buffer, the layout and one part index (HEAD through LEFT_LEG) to the handler under pose
    * and returns its int result, with Integer 0 as invoke's second argument.
    */
   public static int triangles(ByteBuffer buffer, PlayerModels.BodyLayout model, int part, Matrix4f pose) {
      return models.invoke(handler -> {
         return handler.triangles(buffer, model, part, pose);
      }, Integer.valueOf(0));
   }

   public static void build(Matrix4f pose, int part) {
      models.invoke(handler -> {
         handler.build(pose, part);
         return null;
      }, null);
   }

   /**
    * yourHeight, bodyWidth and armSpread each pass 1.0F to invoke as the second argument and unbox
    * the result as a Float.
    */
   public static float yourHeight() {
      return models.invoke(PlayerModels.BodyModel::height, 1.0F);
   }

   public static float bodyWidth() {
      return models.invoke(PlayerModels.BodyModel::width, 1.0F);
   }

   public static float armSpread() {
      return models.invoke(PlayerModels.BodyModel::armSpread, 1.0F);
   }

   /**
    * Resolves the local skin through ownSkin first, then passes it through SkinContract.dress.
    */
   public static class_8685 skin() {
      return SkinContract.dress(ownSkin());
   }

   /**
    * Returns null both for a null texture and when the texture lookup throws
    * IllegalStateException, so callers must treat null as "no view".
    */
   public static GpuTextureView view(class_2960 texture) {
      if (texture == null) {
         return null;
      } else {
         try {
            return class_310.method_1551().method_1531().method_4619(texture).method_71659();
         } catch (IllegalStateException unavailable) {
            return null;
         }
      }
   }

   /**
    * Nearest-filtering sampler from the render system's sampler cache; capeSampler falls back to
    * it whenever SkinContract.wears is false.
    */
   public static class_12137 pixels() {
      return RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
   }

   public static class_12137 capeSampler(class_8685 skin) {
      return SkinContract.wears(skin) ? SkinContract.sampler() : pixels();
   }

   /**
    * Forwards part to the sculpted-skin handler; this method does not copy the returned array.
    */
   public static float[] bounds(class_630 part) {
      return sculpted.invoke(handler -> {
         return handler.bounds(part);
      }, null);
   }

   public static int accent() {
      return sculpted.invoke(PlayerModels.SculptedSkin::accent, 0);
   }

   /**
    * Calls get on the subscribed profile supplier each time; unlike ownSkin, nothing is cached
    * here.
    */
   public static class_8685 profile() {
      return profile.invoke(Supplier::get, null);
   }

   /**
    * Prefers the skin of the live player held in field_1724, and uses the cached per-account
    * lookup only when that field is null.
    */
   public static class_8685 ownSkin() {
      class_310 client = class_310.method_1551();
      if (client.field_1724 != null) {
         return client.field_1724.method_52814();
      } else {
         // Without a player entity, the skin lookup is cached per account id.
         UUID id = client.method_1548().method_44717();
         // The lookup is built on the first call and rebuilt whenever the account id changes. On
         // the first call lookupFor is null, and equals(null) is false.
         if (lookup == null || !id.equals(lookupFor)) {
            // The supplier itself is cached, and get is called on it on every ownSkin call that
            // reaches this branch.
            lookup = client.method_1582().method_73544(client.method_53462(), false);
            lookupFor = id;
         }

         return lookup.get();
      }
   }

   /**
    * Handler contract for the model channel; part arguments are the index constants HEAD through
    * LEFT_LEG.
    */
   public interface BodyModel {
      PlayerModels.BodyLayout body(class_8685 skin);

      int triangles(ByteBuffer out, PlayerModels.BodyLayout body, int part, Matrix4f pose);

      void build(Matrix4f pose, int part);

      float height();

      float width();

      float armSpread();
   }

   /**
    * Immutable body layout. The canonical constructor and both accessors copy the arrays, so
    * neither the caller nor a reader can alter the stored pivots or headBounds.
    */
   public static record BodyLayout(class_8685 skin, boolean fullModel, boolean rigidHead, float[][] pivots, float[] headBounds) {
      public BodyLayout {
         // pivots must not be null, since Arrays.stream rejects null; headBounds may be null and
         // stays null.
         pivots = copy(pivots);
         headBounds = headBounds == null ? null : headBounds.clone();
      }

      public float[][] pivots() {
         return copy(this.pivots);
      }

      public float[] headBounds() {
         return this.headBounds == null ? null : this.headBounds.clone();
      }

      /**
       * Two-level copy. For example, {{1,2},{3}} becomes a new outer array of length 2 holding
       * clones of both rows; a null row would throw on clone.
       */
      private static float[][] copy(float[][] value) {
         return Arrays.stream(value).map((row) -> {
            return row.clone();
         }).toArray((size) -> {
            return new float[size][];
         });
      }
   }

   /**
    * Supplies bounds for a class_630 part and an int accent value. accent() is read with 0 as
    * invoke's second argument.
    */
   public interface SculptedSkin {
      float[] bounds(class_630 part);

      int accent();
   }
}
