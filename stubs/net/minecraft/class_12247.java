// Stand-in for Minecraft's class_12247 (intermediary name, a render layer's setup): members the mod calls, plain defaults.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Map;

public class class_12247 {
    /** A setup builder for a pipeline. */
    public static Builder method_75927(RenderPipeline pipeline) {
        return new Builder();
    }

    /** Textures by sampler name. */
    public Map<String, class_12337> method_75926() {
        return Map.of();
    }

    /** Builds a setup (its intermediary class is not named by the mod). */
    public static final class Builder {
        public class_12247 method_75938() {
            return new class_12247();
        }
    }

    /** A bound texture and its sampler. */
    public record class_12337(GpuTextureView comp_5226, class_12137 comp_5227) {
    }
}
