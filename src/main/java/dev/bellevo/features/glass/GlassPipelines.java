/*
 * The glass render pipelines. The mesh passes draw GlassRenderer's 48-byte vertices as quads: the
 * backdrop pass lays the captured body down without depth, then the fill and edge passes shade it
 * as glass against the copied and blurred scene, writing depth; each has a variant that reads a
 * palette instead of the target's look. The refraction passes work on full-screen triangles: the
 * mask is taken from the glass depth, blurred in two directions at quarter size and composited
 * over the frame.
 */
package dev.bellevo.features.glass;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.bellevo.loader.fabric.visual.VisualManager;

import net.minecraft.class_10789;
import net.minecraft.class_290;

final class GlassPipelines {
    static final RenderPipeline BACKDROP = mesh("glass_backdrop", false, false);
    static final RenderPipeline BACKDROP_PALETTE = mesh("glass_backdrop", false, true);
    static final RenderPipeline GLASS_FILL = mesh("glass_fill", true, false);
    static final RenderPipeline GLASS_FILL_PALETTE = mesh("glass_fill", true, true);
    static final RenderPipeline GLASS_EDGE = mesh("glass_edge", true, false);
    static final RenderPipeline GLASS_EDGE_PALETTE = mesh("glass_edge", true, true);
    static final RenderPipeline REFRACTION_MASK = screen("glass_refraction_mask", null, "DepthSampler");
    static final RenderPipeline REFRACTION_BLUR_FIRST = screen("glass_refraction_blur", "FIRST", "MaskSampler");
    static final RenderPipeline REFRACTION_BLUR_SECOND = screen("glass_refraction_blur", "SECOND", "MaskSampler");
    static final RenderPipeline REFRACTION_COMPOSITE = screen("glass_refraction", null, "DepthSampler", "MaskSampler");

    private GlassPipelines() {
    }

    private static RenderPipeline mesh(String name, boolean glass, boolean palette) {
        var builder = RenderPipeline.builder()
                .withLocation(VisualManager.id("pipeline/" + name + (palette ? "_palette" : "")))
                .withVertexShader(VisualManager.id("core/glass"))
                .withFragmentShader(VisualManager.id("core/" + name))
                .withUniform("BellevoGlass", class_10789.field_60031)
                .withSampler("Sampler0")
                .withSampler("Sampler2");
        if (palette) {
            builder.withShaderDefine("PALETTE").withUniform("BellevoPalette", class_10789.field_60031).withSampler("PaletteSampler");
        }
        if (glass) {
            builder.withSampler("SceneSampler").withSampler("BlurSampler")
                    .withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
                    .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST);
        } else {
            builder.withoutBlend().withDepthWrite(false).withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST);
        }
        return builder.withCull(false).withVertexFormat(GlassRenderer.vertexFormat, VertexFormat.class_5596.field_27382).build();
    }

    private static RenderPipeline screen(String name, String define, String... samplers) {
        var builder = RenderPipeline.builder()
                .withLocation(VisualManager.id("pipeline/" + name + (define == null ? "" : "_" + define.toLowerCase())))
                .withVertexShader(VisualManager.id("core/screen_triangle"))
                .withFragmentShader(VisualManager.id("core/" + name))
                .withUniform("BellevoGlass", class_10789.field_60031);
        if (define != null) builder.withShaderDefine(define);
        for (String sampler : samplers) builder.withSampler(sampler);
        // Only the composite blends over the frame; the mask and blur passes overwrite their target.
        if (samplers.length > 1) builder.withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA);
        else builder.withoutBlend();
        return builder.withDepthWrite(false)
                .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                .withCull(false)
                .withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379)
                .build();
    }
}
