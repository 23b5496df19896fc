/*
 * Disposes of entries that the visual pipelines placed in the device's program and shader caches,
 * reached through the VisualPipelineAccess mixin accessors, and counts the shaders still cached.
 * Every method first runs the method_18854 check on the client and throws if it fails.
 * releaseShaders and cachedShaders both match shaders through includes.
 */
package dev.bellevo.loader.fabric.visual;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.bellevo.loader.fabric.mixin.VisualPipelineAccess;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_10141;
import net.minecraft.class_10865;
import net.minecraft.class_10867;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5944;

public final class PipelineCleanup {
   private PipelineCleanup() {
      super();
   }

   public static void release(RenderPipeline owner) {
      if (!class_310.method_1551().method_18854()) {
         throw new IllegalStateException("Pipeline disposal requires render owner thread");
      } else {
         GpuDevice device = RenderSystem.getDevice();
         if (!(device instanceof class_10865)) {
            throw new IllegalStateException("Private visual pipeline cleanup requires the supported OpenGL backend");
         } else {
            // The program is removed from the cache before it is closed. The shared
            // class_5944.field_57864 value is excluded from close.
            class_10867 program = ((VisualPipelineAccess)device).bellevo$programs().remove(owner);
            if (program != null && program.comp_3802() != null && program.comp_3802() != class_5944.field_57864) {
               program.comp_3802().close();
            }
         }
      }
   }

   private static boolean includes(Set<class_2960> removed, class_2960 id) {
      // A shader matches when either the .vsh or the .fsh form of its id is in the set. For
      // example, an id with path visual/glow is checked as shaders/visual/glow.vsh and
      // shaders/visual/glow.fsh.
      return removed.contains(id.method_45136("shaders/" + id.method_12832() + ".vsh")) || removed.contains(id.method_45136("shaders/" + id.method_12832() + ".fsh"));
   }

   public static void releaseShaders(Set<class_2960> previous, Set<class_2960> retained) {
      if (!class_310.method_1551().method_18854()) {
         throw new IllegalStateException("Shader disposal owner thread");
      } else {
         Map<?, class_10141> cache = ((VisualPipelineAccess)RenderSystem.getDevice()).bellevo$shaders();
         Iterator<? extends Map.Entry<?, class_10141>> iterator = cache.entrySet().iterator();

         while(iterator.hasNext()) {
            class_10141 shader = iterator.next().getValue();
            // Drops shaders whose source appears in previous but not in retained;
            // class_10141.field_57880 is always kept. iterator.remove runs before close, so the
            // entry is gone from the map even if close throws.
            if (shader != class_10141.field_57880 && includes(previous, shader.method_62881()) && !includes(retained, shader.method_62881())) {
               iterator.remove();
               shader.close();
            }
         }

      }
   }

   public static int cachedShaders(Set<class_2960> owned) {
      if (!class_310.method_1551().method_18854()) {
         throw new IllegalStateException("Shader inspection owner thread");
      } else {
         return (int)((VisualPipelineAccess)RenderSystem.getDevice()).bellevo$shaders().values().stream().filter((shader) -> {
            return shader != class_10141.field_57880 && includes(owned, shader.method_62881());
         }).count();
      }
   }
}
