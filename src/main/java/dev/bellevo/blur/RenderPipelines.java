/*
 * Builds every render pipeline once, as static finals created during class initialization, so all
 * of them exist before any draw reads them. The private helpers afterglow, radiance, blur and
 * buildSky hold the settings shared within each group, and their arguments select only what
 * differs. The sky pipelines sit in arrays indexed by quality and are reached only through the
 * clamping accessors. Most pipelines turn off depth writes, depth testing and culling. Blending
 * varies: premultiplied alpha for overlays, none for intermediate passes, and plain translucency
 * for afterglow and sky.
 */
package dev.bellevo.blur;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.bellevo.loader.fabric.visual.VisualManager;

import net.minecraft.class_10789;

/** Every {@link RenderPipeline} the mod draws through, in one registry. */
public final class RenderPipelines {

    /**
     * Both UI pipelines use VertexLayouts.UI, whose 104-byte vertices QuadBuffer fills, and they
     * blend with premultiplied alpha without depth or culling.
     */
    public static final RenderPipeline UI = RenderPipeline.builder()
            .withLocation(VisualManager.id("pipeline/ui"))
            .withVertexShader(VisualManager.id("core/ui"))
            .withFragmentShader(VisualManager.id("core/ui"))
            .withUniform("BellevoFrame", class_10789.field_60031)
            .withSampler("Sampler0")
            .withSampler("Sampler1")
            .withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withCull(false)
            .withVertexFormat(VertexLayouts.UI, VertexFormat.class_5596.field_27382)
            .build();

    /**
     * The same shaders and {@link VertexLayouts#UI} vertices as {@link #UI}, compiled with the
     * {@code SHEET} define and given the {@code BellevoSheet} uniform and a {@code DepthSampler}.
     */
    public static final RenderPipeline UI_SHEET = RenderPipeline.builder()
            .withLocation(VisualManager.id("pipeline/ui_sheet"))
            .withVertexShader(VisualManager.id("core/ui"))
            .withFragmentShader(VisualManager.id("core/ui"))
            .withShaderDefine("SHEET")
            .withUniform("BellevoFrame", class_10789.field_60031)
            .withUniform("BellevoSheet", class_10789.field_60031)
            .withSampler("Sampler0")
            .withSampler("Sampler1")
            .withSampler("DepthSampler")
            .withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withCull(false)
            .withVertexFormat(VertexLayouts.UI, VertexFormat.class_5596.field_27382)
            .build();

    /**
     * The downsample and upsample passes differ only in name, which selects the fragment shader
     * core/blur_down or core/blur_up.
     */
    public static final RenderPipeline BLUR_DOWN = blur("blur_down");
    public static final RenderPipeline BLUR_UP = blur("blur_up");

    /** The ambience pass: {@link VertexLayouts#AMBIENCE} vertices reading the world depth buffer. */
    public static final RenderPipeline AMBIENCE = RenderPipeline.builder()
            .withLocation(VisualManager.id("pipeline/ambience"))
            .withVertexShader(VisualManager.id("core/ambience"))
            .withFragmentShader(VisualManager.id("core/ambience"))
            .withUniform("DynamicTransforms", class_10789.field_60031)
            .withUniform("Projection", class_10789.field_60031)
            .withUniform("Fog", class_10789.field_60031)
            .withUniform("BellevoAmbience", class_10789.field_60031)
            .withSampler("DepthSampler")
            .withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withCull(false)
            .withVertexFormat(VertexLayouts.AMBIENCE, VertexFormat.class_5596.field_27382)
            .build();

    /** The outline pass; it reads the world depth buffer through {@code DepthSampler} instead of depth-testing. */
    public static final RenderPipeline OUTLINE = RenderPipeline.builder()
            .withLocation(VisualManager.id("pipeline/outline"))
            .withVertexShader(VisualManager.id("core/outline"))
            .withFragmentShader(VisualManager.id("core/outline"))
            .withUniform("Fog", class_10789.field_60031)
            .withUniform("BellevoOutline", class_10789.field_60031)
            .withSampler("DepthSampler")
            .withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withCull(false)
            .withVertexFormat(net.minecraft.class_290.field_60033, VertexFormat.class_5596.field_27379)
            .build();

    /** The opaque lit afterglow pass. */
    public static final RenderPipeline AFTERGLOW = afterglow("afterglow", false, false);

    /** The translucent lit afterglow pass. */
    public static final RenderPipeline AFTERGLOW_TRANSLUCENT = afterglow("afterglow_translucent", true, false);

    /** The translucent emissive afterglow pass, without lighting and without depth writes. */
    public static final RenderPipeline AFTERGLOW_EMISSIVE = afterglow("afterglow_emissive", true, true);

    /** The radiance mask, drawn depth-tested and pulled toward the camera by a depth bias, without blending. */
    public static final RenderPipeline RADIANCE_MASK = RenderPipeline.builder()
            .withLocation(VisualManager.id("pipeline/radiance_mask"))
            .withVertexShader(VisualManager.id("core/radiance_mask"))
            .withFragmentShader(VisualManager.id("core/radiance_mask"))
            .withUniform("DynamicTransforms", class_10789.field_60031)
            .withUniform("Projection", class_10789.field_60031)
            .withSampler("Sampler0")
            .withoutBlend()
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withDepthBias(-1.0F, -10.0F)
            .withCull(false)
            .withVertexFormat(net.minecraft.class_290.field_1585, VertexFormat.class_5596.field_27382)
            .build();

    /**
     * The seed pass reads only MaskSampler and, like every radiance pass except the final one,
     * writes without blending, so its output replaces the target.
     */
    public static final RenderPipeline RADIANCE_SEED = radiance("radiance_seed", "MaskSampler");

    /**
     * Only the flood pass receives the RadianceStep uniform, which radiance adds by matching this
     * name.
     */
    public static final RenderPipeline RADIANCE_FLOOD = radiance("radiance_flood", "FloodSampler");

    /**
     * The refine pass reads MaskSampler and FloodSampler, declared in that order.
     */
    public static final RenderPipeline RADIANCE_REFINE = radiance("radiance_refine", "MaskSampler", "FloodSampler");

    /** The final radiance pass, the only one of the radiance passes that blends. */
    public static final RenderPipeline RADIANCE = radiance("radiance", "MaskSampler", "FieldSampler");

    /**
     * The fire pass composites over the target with premultiplied alpha while reading PixelSampler
     * and SceneSampler, and it uses the screen-pass vertex format, not the UI layout.
     */
    public static final RenderPipeline FIRE = RenderPipeline.builder()
            .withLocation(VisualManager.id("pipeline/fire"))
            .withVertexShader(VisualManager.id("core/fire"))
            .withFragmentShader(VisualManager.id("core/fire"))
            .withUniform("BellevoFire", class_10789.field_60031)
            .withSampler("PixelSampler")
            .withSampler("SceneSampler")
            .withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
            .withDepthWrite(false)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withCull(false)
            .withVertexFormat(net.minecraft.class_290.field_60033, VertexFormat.class_5596.field_27379)
            .build();

    // the sky pipelines, one variant per quality step
    private static final RenderPipeline[] SKY_SPACE = {buildSky("sky_space", 0), buildSky("sky_space", 1), buildSky("sky_space", 2)};

    /**
     * Each array holds the quality 0, 1 and 2 builds of one shader, so the index equals the
     * QUALITY define it was compiled with.
     */
    private static final RenderPipeline[] SKY = {buildSky("sky", 0), buildSky("sky", 1), buildSky("sky", 2)};

    private static final RenderPipeline[] SKY_BODIES = {buildSky("sky_body", 0), buildSky("sky_body", 1), buildSky("sky_body", 2)};

    private RenderPipelines() {
    }

    /**
     * An out-of-range quality is clamped instead of throwing: sky(5) returns the quality 2
     * pipeline and sky(-1) the quality 0 one.
     */
    public static RenderPipeline sky(int quality) {
        return SKY[Math.clamp(quality, 0, SKY.length - 1)];
    }

    public static RenderPipeline skySpace(int quality) {
        return SKY_SPACE[Math.clamp(quality, 0, SKY_SPACE.length - 1)];
    }

    public static RenderPipeline skyBodies(int quality) {
        return SKY_BODIES[Math.clamp(quality, 0, SKY_BODIES.length - 1)];
    }

    /**
     * Example: buildSky("sky_body", 1) gets location pipeline/sky_body_1, vertex and fragment
     * shader core/sky_body and QUALITY 1; sky and sky_space both use the core/sky vertex shader.
     */
    private static RenderPipeline buildSky(String shader, int quality) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(VisualManager.id("pipeline/" + shader + "_" + quality))
                .withVertexShader(VisualManager.id(shader.equals("sky_body") ? "core/sky_body" : "core/sky"))
                .withFragmentShader(VisualManager.id("core/" + shader))
                .withShaderDefine("QUALITY", quality)
                .withUniform("BellevoSky", class_10789.field_60031)
                .withSampler("NoiseSampler");
        // Any name other than sky_space and sky falls to the default branch, which is how sky_body
        // gets premultiplied blending.
        switch (shader) {
            // The space layer draws with no blending, so it replaces the target's contents.
            case "sky_space" -> builder.withoutBlend();
            // Only the sky layer takes fog and reads SpaceSampler, and it blends with plain
            // translucency, not premultiplied.
            case "sky" -> builder.withUniform("Fog", class_10789.field_60031)
                    .withSampler("SpaceSampler")
                    .withBlend(BlendFunction.TRANSLUCENT);
            default -> builder.withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA);
        }
        // This tail is shared by every sky variant and is applied after the blend choice, so it
        // holds whichever branch ran.
        return builder
                .withDepthWrite(false)
                .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                .withCull(false)
                .withVertexFormat(net.minecraft.class_290.field_60033, VertexFormat.class_5596.field_27379)
                .build();
    }

    /** Lit variants take the lighting uniform and {@code Sampler2}; the emissive one skips them and writes no depth. */
    private static RenderPipeline afterglow(String name, boolean translucent, boolean emissive) {
        // Unlike the other helpers, this base sets no blend and no depth test function, and only
        // the emissive branch sets depth writes, so AFTERGLOW keeps the builder's defaults for all
        // three.
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(VisualManager.id("pipeline/" + name))
                .withVertexShader(VisualManager.id("core/afterglow"))
                .withFragmentShader(VisualManager.id("core/afterglow"))
                .withUniform("DynamicTransforms", class_10789.field_60031)
                .withUniform("Projection", class_10789.field_60031)
                .withUniform("Fog", class_10789.field_60031)
                .withSampler("Sampler0")
                .withCull(false)
                .withVertexFormat(net.minecraft.class_290.field_1580,
                        VertexFormat.class_5596.field_27382);
        // Example: AFTERGLOW_EMISSIVE (true, true) gets the EMISSIVE define, no depth writes and
        // TRANSLUCENT blending, but no Lighting uniform and no Sampler2.
        if (emissive) {
            builder.withShaderDefine("EMISSIVE").withDepthWrite(false);
        } else {
            // The lit variants, AFTERGLOW and AFTERGLOW_TRANSLUCENT, read Sampler2 alongside
            // Sampler0.
            builder.withUniform("Lighting", class_10789.field_60031)
                    .withSampler("Sampler2");
        }
        // Blending uses plain translucency here; the opaque variant skips this step.
        if (translucent) {
            builder.withBlend(BlendFunction.TRANSLUCENT);
        }
        return builder.build();
    }

    /** The radiance passes share the {@code core/radiance_rect} vertex shader and the {@code BellevoRadiance} uniforms. */
    private static RenderPipeline radiance(String name, String... samplers) {
        // Example: radiance("radiance_refine", "MaskSampler", "FloodSampler") builds location
        // pipeline/radiance_refine with fragment shader core/radiance_refine and those two
        // samplers.
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(VisualManager.id("pipeline/" + name))
                .withVertexShader(VisualManager.id("core/radiance_rect"))
                .withFragmentShader(VisualManager.id("core/" + name))
                .withUniform("BellevoRadiance", class_10789.field_60031)
                .withUniform("BellevoRadianceSlots", class_10789.field_60031);
        // Samplers are declared in argument order.
        for (String sampler : samplers) {
            builder.withSampler(sampler);
        }
        // The special cases are keyed on the exact name string, so renaming a radiance pass
        // silently drops its RadianceStep uniform or its blending.
        if (name.equals("radiance_flood")) {
            builder.withUniform("RadianceStep", class_10789.field_60031);
        }
        if (name.equals("radiance")) {
            builder.withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA);
        } else {
            builder.withoutBlend();
        }
        // Radiance passes neither write nor test depth, and they use the same vertex format and
        // mode as the blur and sky passes.
        return builder.withDepthWrite(false)
                .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                .withCull(false)
                .withVertexFormat(net.minecraft.class_290.field_60033,
                        VertexFormat.class_5596.field_27379)
                .build();
    }

    private static RenderPipeline blur(String name) {
        // The vertex shader is named by a bare string, while the fragment shader goes through
        // VisualManager.id; every blur pass reads InSampler and writes without blending.
        return RenderPipeline.builder()
                .withLocation(VisualManager.id("pipeline/" + name))
                .withVertexShader("core/screenquad")
                .withFragmentShader(VisualManager.id("core/" + name))
                .withSampler("InSampler")
                .withUniform("BlurInfo", class_10789.field_60031)
                .withoutBlend()
                .withDepthWrite(false)
                .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                .withCull(false)
                .withVertexFormat(net.minecraft.class_290.field_60033, VertexFormat.class_5596.field_27379)
                .build();
    }
}
