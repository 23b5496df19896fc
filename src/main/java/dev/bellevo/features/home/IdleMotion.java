/*
 * The diorama's GPU side. It keeps the uploaded meshes (terrain, water, clouds, particles and the
 * two forest buffers between which a regrow fades) and draws them into the main target over its
 * own depth texture, which overlay drawers read through depth and which releaseTarget frees while
 * the title screen is not shown. A mesh remembers the atlas its UVs came from and is skipped
 * until it is rebuilt against the current one. The view's values reach the shaders in one
 * uniform block; the shaders grow forest cells in by their time and fade the old forest out.
 */
package dev.bellevo.features.home;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import dev.bellevo.blur.VertexLayouts;
import dev.bellevo.gfx.Colors;
import dev.bellevo.loader.fabric.visual.VisualManager;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.class_10725;
import net.minecraft.class_10789;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Holds GPU objects that are created when first needed: the depth texture follows the main
 * target's size, the uniform buffer is made once, and each SurfaceTextures grows its own vertex
 * buffer. After close, the next render makes a new depth target and uniform buffer, and the
 * emptied meshes draw nothing until they are uploaded again.
 */
final class IdleMotion implements AutoCloseable {
    /** QuadBuffer's 40-byte vertex: position, uv, colour with its alpha byte, and the animation centre and time. */
    private static final VertexFormat FORMAT = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("UV0", VertexFormatElement.UV0)
            .add("Color", VertexFormatElement.COLOR)
            .add("Anim", VertexLayouts.PARAMS)
            .build();
    /**
     * TERRAIN and FADING use the same shaders; FADING only adds the FADING define and a location
     * of its own ending in _fading, so they build as two separate pipelines.
     */
    private static final RenderPipeline TERRAIN = pipeline("terrain", false);
    private static final RenderPipeline FADING = pipeline("terrain", true);
    private static final RenderPipeline WATER = pipeline("water", false);
    private static final RenderPipeline CLOUD = pipeline("cloud", false);
    static final List<RenderPipeline> PIPELINES = List.of(TERRAIN, FADING, WATER, CLOUD);
    /**
     * One mat4 (64 bytes) and four vec4 (4 × 16 bytes) under std140 come to exactly the 128 bytes
     * that render writes.
     */
    private static final int UNIFORM_BYTES = 128;
    /**
     * Opaque clear colour; render lerps it toward opaque black by pose.darkness.
     */
    private static final int SKY = 0xFF9CC4F0;

    final SurfaceTextures solidBuffer = new SurfaceTextures();
    final SurfaceTextures waterBuffer = new SurfaceTextures();
    final SurfaceTextures cloudBuffer = new SurfaceTextures();
    /**
     * Drawn with the CLOUD pipeline and a null atlas key, so it appears only when uploaded with a
     * null key.
     */
    final SurfaceTextures meshBuffer = new SurfaceTextures();
    /**
     * Not final, so these two can be replaced; forestBack is drawn with the fading pipeline before
     * forestFront is drawn normally.
     */
    SurfaceTextures forestFront = new SurfaceTextures();
    SurfaceTextures forestBack = new SurfaceTextures();
    /**
     * Direct buffer reused every frame; clear() resets its position before the std140 writes.
     */
    private final ByteBuffer uniformData = ByteBuffer.allocateDirect(UNIFORM_BYTES);
    private @Nullable GpuBuffer uniforms;
    private @Nullable GpuTexture depthTexture;
    private @Nullable GpuTextureView depthView;

    private static RenderPipeline pipeline(String shader, boolean fading) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(VisualManager.id("pipeline/home_" + shader + (fading ? "_fading" : "")))
                .withVertexShader(VisualManager.id("core/home"))
                .withFragmentShader(VisualManager.id("core/home_" + shader))
                .withUniform("HomeScene", class_10789.field_60031)
                .withSampler("Sampler0");
        if (fading) builder.withShaderDefine("FADING");
        // Terrain and forest are cut out and write depth; water, clouds and particles blend over them.
        if (shader.equals("terrain")) builder.withoutBlend();
        else builder.withBlend(BlendFunction.TRANSLUCENT).withDepthWrite(false);
        return builder.withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
                .withCull(false)
                .withVertexFormat(FORMAT, VertexFormat.class_5596.field_27382)
                .build();
    }

    void render(View view) {
        class_310 client = class_310.method_1551();
        class_276 target = client.method_1522();
        GpuDevice device = RenderSystem.getDevice();
        // Remade when missing or when the target's size changes: after a resize to 1280×720 the
        // old texture and view are freed and a 1280×720 DEPTH32 texture is made.
        if (depthTexture == null || depthTexture.getWidth(0) != target.field_1482 || depthTexture.getHeight(0) != target.field_1481) {
            releaseTarget();
            // Render-attachment use serves this pass; texture-binding use lets depth() callers
            // sample the same texture.
            depthTexture = device.createTexture(() -> "Bellevo home depth", GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING,
                    TextureFormat.DEPTH32, target.field_1482, target.field_1481, 1, 1);
            depthView = device.createTextureView(depthTexture);
        }
        // Made once and not freed by releaseTarget; only close releases it.
        if (uniforms == null) {
            uniforms = device.createBuffer(() -> "Bellevo home scene", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UNIFORM_BYTES);
        }
        // view.pose must be set before render: its zoom and darkness feed the uniforms and the
        // clear colour.
        PoseIO.Pose pose = view.pose;
        CommandEncoder encoder = device.createCommandEncoder();
        // The write order must match the shader's HomeScene block; the last vec4 is padded with
        // two zeros to fill 128 bytes.
        encoder.writeToBuffer(uniforms.slice(), Std140Builder.intoBuffer(uniformData.clear())
                .putMat4f(view.viewProj)
                .putVec4(view.eyeX, view.eyeY, view.eyeZ, view.time)
                .putVec4(view.clock, view.detailScale, view.menuBlend, view.introBlend)
                .putVec4(view.fadeBlend, view.dolly * pose.zoom, pose.darkness, view.sinceGrowth)
                .putVec4(view.forestAge, view.forestDuration, 0, 0)
                .get());
        // Without sprites the key is null, so only meshes uploaded with a null key draw this
        // frame.
        Object atlasKey = view.sprites == null ? null : view.sprites.keyValue;
        // The current atlas texture is bound every frame; meshes built against an older atlas are
        // filtered out by their key in draw.
        GpuTextureView atlas = client.method_72703().method_73025(class_10725.field_56382).method_71659();
        RenderSystem.class_5590 indices = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
        // Clears colour to the sky lerped toward black by darkness (1 gives black) and depth to 1,
        // so the LEQUAL test lets the first surface through.
        try (RenderPass pass = encoder.createRenderPass(() -> "Bellevo home", target.method_71639(),
                OptionalInt.of(Colors.lerp(SKY, 0xFF000000, pose.darkness)), depthView, OptionalDouble.of(1))) {
            pass.setUniform("HomeScene", uniforms);
            pass.bindTexture("Sampler0", atlas, RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
            // Opaque meshes that write depth come first, so the translucent clouds, particles and
            // water that follow blend over them and are hidden behind them.
            draw(pass, indices, TERRAIN, solidBuffer, atlasKey);
            draw(pass, indices, FADING, forestBack, atlasKey);
            draw(pass, indices, TERRAIN, forestFront, atlasKey);
            draw(pass, indices, CLOUD, meshBuffer, null);
            draw(pass, indices, CLOUD, cloudBuffer, null);
            draw(pass, indices, WATER, waterBuffer, atlasKey);
        }
    }

    private static void draw(RenderPass pass, RenderSystem.class_5590 indices, RenderPipeline pipeline, SurfaceTextures mesh,
                             @Nullable Object atlasKey) {
        // The key is compared by identity: a mesh built against an earlier atlas is skipped until
        // it is uploaded again with the current key.
        if (mesh.quadCount == 0 || mesh.key != atlasKey) return;
        pass.setPipeline(pipeline);
        pass.setVertexBuffer(0, mesh.buffer);
        // Six indices per quad, from the shared sequential buffer: 100 quads draw 600 indices.
        pass.setIndexBuffer(indices.method_68274(mesh.quadCount * 6), indices.method_31924());
        pass.drawIndexed(0, 0, mesh.quadCount * 6, 1);
    }

    /**
     * Null until the first render and after releaseTarget, so callers must handle null.
     */
    @Nullable GpuTextureView depth() {
        return depthView;
    }

    /**
     * Frees only the target-sized depth; meshes and uniforms stay, so returning to the title
     * screen only remakes the depth texture.
     */
    void releaseTarget() {
        if (depthView != null) depthView.close();
        if (depthTexture != null) depthTexture.close();
        depthView = null;
        depthTexture = null;
    }

    @Override
    public void close() {
        // Closing sets each mesh's count to 0, so a later render draws nothing until new uploads
        // arrive.
        for (SurfaceTextures mesh : List.of(solidBuffer, waterBuffer, cloudBuffer, meshBuffer, forestFront, forestBack)) mesh.close();
        releaseTarget();
        if (uniforms != null) uniforms.close();
        uniforms = null;
    }

    /** One mesh on the GPU: its quads and the atlas key its UVs were built against. */
    static final class SurfaceTextures implements AutoCloseable {
        int quadCount;
        private @Nullable Object key;
        private @Nullable GpuBuffer buffer;

        /**
         * Reuses the buffer when it is large enough: a 4000-byte buffer takes a 3200-byte upload
         * with only its first 3200 bytes written, while a 4800-byte upload replaces it with a new
         * buffer. With zero quads the buffer is left alone but the count and key are still set.
         */
        void upload(ByteBuffer data, int quads, @Nullable Object key) {
            int bytes = data.remaining();
            if (quads > 0 && (buffer == null || buffer.size() < bytes)) {
                // close also zeroes quadCount, which is set again a few lines below.
                close();
                buffer = RenderSystem.getDevice().createBuffer(() -> "Bellevo home mesh", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, bytes);
            }
            if (quads > 0) RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(0, bytes), data);
            quadCount = quads;
            this.key = key;
        }

        /**
         * Unlike close, keeps the buffer so the next upload can reuse it.
         */
        void clear() {
            quadCount = 0;
        }

        @Override
        public void close() {
            if (buffer != null) buffer.close();
            buffer = null;
            quadCount = 0;
        }
    }

    /** What HomeScene hands the renderer each frame: the camera, its blends and the forest's clocks. */
    static final class View {
        final Matrix4f viewProj = new Matrix4f();
        final Matrix4f invViewProj = new Matrix4f();
        final Matrix4f projection = new Matrix4f();
        /**
         * Read by render for zoom and darkness; render needs it to be non-null.
         */
        PoseIO.@Nullable Pose pose;
        /**
         * Its keyValue is the atlas key that draw compares each mesh against.
         */
        @Nullable Widgets sprites;
        float time;
        float clock;
        float detailScale;
        float menuBlend;
        float introBlend;
        float fadeBlend;
        float dolly;
        float sinceGrowth;
        float forestAge;
        float forestDuration;
        float eyeX;
        float eyeY;
        float eyeZ;
        float forwardX;
        float forwardY;
        float forwardZ;
        float rightX;
        float rightY;
        float rightZ;
        float upX;
        float upY;
        float upZ;
    }
}
