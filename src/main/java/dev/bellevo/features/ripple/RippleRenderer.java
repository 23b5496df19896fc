/*
 * The ripple itself. Each attack (and the studio's demo hit) starts a wave at the point the hit
 * landed, held per entity in one of SLOTS body slots. While a wave runs, the entity's render states
 * are marked as they are extracted, and its submit collector is wrapped in a RippleQueue, so its
 * model parts and held items are copied into one RippleMeshBuilder each frame. After the world, that
 * copy is drawn once more over the main target: the shader pushes it out along its normals where
 * the wave front passes and tints it with the module's colour, fading over the wave's life. While
 * the setting asks for it, vanilla hit particles on a rippling entity are vetoed.
 */
package dev.bellevo.features.ripple;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.bellevo.gfx.Colors;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.loader.fabric.visual.WorldHooks;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.class_10017;
import net.minecraft.class_10789;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

final class RippleRenderer implements WorldHooks.WorldListener {
    /** Seconds a wave takes to cross the body and fade, at speed 1. */
    private static final float LIFE = 0.9F;
    private static final int SLOTS = 16;
    private static final int STRIDE = class_290.field_1577.getVertexSize();
    /** Triangle vertices uploaded per frame; a larger copy is cut off. */
    private static final int MAX_VERTICES = 96 * 1024;
    /** A matrix, one header vector and one vector per slot. */
    private static final int SIZE = 64 + 16 + SLOTS * 16;
    /** The two triangles of each copied quad. */
    private static final int[] QUAD = {0, 1, 2, 0, 2, 3};
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(VisualManager.id("pipeline/ripple"))
            .withVertexShader(VisualManager.id("core/ripple"))
            .withFragmentShader(VisualManager.id("core/ripple"))
            .withUniform("BellevoRipple", class_10789.field_60031)
            .withUniform("Fog", class_10789.field_60031)
            .withSampler("Sampler0")
            .withBlend(BlendFunction.TRANSLUCENT)
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withDepthWrite(false)
            .withCull(false)
            .withVertexFormat(class_290.field_1577, VertexFormat.class_5596.field_27379)
            .build();

    /** One wave: its body slot, where the hit landed and when. */
    private record Ripple(int slot, double x, double y, double z, double start) {
    }

    private static @Nullable RippleModule module;
    private static final Map<Integer, Ripple> ripples = new HashMap<>();
    private static final Map<class_10017, Ripple> states = new IdentityHashMap<>();
    /** Created on the first capture, so a running module does not need it before a hit. */
    private static @Nullable RippleMeshBuilder mesh;
    private static final Matrix4f viewProjection = new Matrix4f();
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;
    private static @Nullable GpuBufferSlice fog;
    private static @Nullable GpuBuffer vertexBuffer;
    private static @Nullable GpuBuffer uniforms;
    private static @Nullable ByteBuffer vertices;
    private static @Nullable ByteBuffer data;

    private RippleRenderer() {
    }

    static RippleRenderer install(RippleModule owner) {
        module = owner;
        return new RippleRenderer();
    }

    static void uninstall() {
        module = null;
        ripples.clear();
        states.clear();
    }

    /** Seconds a wave lives at the current speed. */
    static float life() {
        return module == null ? LIFE : LIFE / module.speed.floatValue();
    }

    private static double now() {
        return System.nanoTime() / 1.0E9;
    }

    /** Starts a wave on the entity from the given point, reusing its slot if it already ripples. */
    static void start(class_1297 entity, class_243 hit) {
        ripples.values().removeIf(ripple -> now() - ripple.start > life());
        Ripple old = ripples.get(entity.method_5628());
        int slot = old != null ? old.slot : -1;
        for (int candidate = 0; slot < 0 && candidate < SLOTS; candidate++) {
            int taken = candidate;
            if (ripples.values().stream().noneMatch(ripple -> ripple.slot == taken)) slot = candidate;
        }
        if (slot >= 0) ripples.put(entity.method_5628(), new Ripple(slot, hit.field_1352, hit.field_1351, hit.field_1350, now()));
    }

    /** The studio's demo hit: the player is struck on the side facing the studio camera. */
    static void preview(class_746 player) {
        class_243 center = player.method_5829().method_1005();
        start(player, center.method_1019(RippleCamera.position().method_1020(center).method_1029().method_1021(0.35)));
    }

    static void stop(class_746 player) {
        ripples.remove(player.method_5628());
    }

    @Override
    public void onAttack(class_1297 target) {
        // Where the crosshair meets the target, or else the middle of its box.
        start(target, class_310.method_1551().field_1765 instanceof class_3966 aim && aim.method_17782() == target ? aim.method_17784() : target.method_5829().method_1005());
    }

    @Override
    public void onDamage(class_1297 victim, int cause, int attacker, Optional<class_243> location) {
    }

    @Override
    public void onAnimate(class_1297 entity, int kind) {
    }

    @Override
    public void onEntityEvent(class_1297 entity, byte event) {
    }

    @Override
    public boolean replacesParticles(class_1297 entity, class_2394 options) {
        return module != null && module.particles.enabled() && ripples.containsKey(entity.method_5628());
    }

    @Override
    public void moduleChanged() {
    }

    @Override
    public void clear() {
        ripples.clear();
        states.clear();
    }

    @Override
    public void beginFrame(class_4184 camera, Matrix4fc view, Matrix4fc projection, GpuBufferSlice levelFog) {
        ripples.values().removeIf(ripple -> now() - ripple.start > life());
        states.clear();
        if (mesh != null) mesh.reset();
        viewProjection.set(projection).mul(view);
        class_243 position = camera.method_71156();
        cameraX = position.field_1352;
        cameraY = position.field_1351;
        cameraZ = position.field_1350;
        fog = levelFog;
    }

    @Override
    public void extract(class_1297 entity, class_10017 state) {
        Ripple ripple = ripples.get(entity.method_5628());
        if (ripple != null) states.put(state, ripple);
    }

    @Override
    public class_11659 collector(class_10017 state, class_11659 original) {
        Ripple ripple = states.get(state);
        if (ripple == null) return original;
        if (mesh == null) mesh = new RippleMeshBuilder();
        return new RippleQueue(original, original, mesh, ripple.slot);
    }

    @Override
    public void render() {
        class_276 target = class_310.method_1551().method_1522();
        if (module == null || mesh == null || mesh.vertices() < 4 || fog == null || target.method_71639() == null) return;
        GpuDevice device = RenderSystem.getDevice();
        if (vertices == null) {
            vertices = MemoryUtil.memAlloc(MAX_VERTICES * STRIDE);
            vertexBuffer = device.createBuffer(() -> "Bellevo ripple mesh", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, MAX_VERTICES * STRIDE);
            data = MemoryUtil.memAlloc(SIZE);
            uniforms = device.createBuffer(() -> "Bellevo ripple", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, SIZE);
        }
        var runs = mesh.runs();
        float[] source = mesh.data();
        int[] slots = mesh.slots();
        // Eight floats per copied vertex (position, uv, normal), four vertices per quad.
        int quads = Math.min(mesh.vertices(), MAX_VERTICES / QUAD.length * 4) / 4;
        ByteBuffer out = vertices.clear();
        for (int quad = 0; quad < quads; quad++) {
            for (int corner : QUAD) {
                int index = quad * 4 + corner;
                int at = index * 8;
                out.putFloat(source[at]).putFloat(source[at + 1]).putFloat(source[at + 2]);
                out.putFloat(source[at + 3]).putFloat(source[at + 4]);
                // The body slot rides in the red channel for the shader to find its wave.
                out.put((byte) slots[index]).put((byte) -1).put((byte) -1).put((byte) -1);
                out.put((byte) Math.round(source[at + 5] * 127)).put((byte) Math.round(source[at + 6] * 127))
                        .put((byte) Math.round(source[at + 7] * 127)).put((byte) 0);
            }
        }
        out.flip();
        int colour = module.colour.get();
        float life = life();
        Std140Builder block = Std140Builder.intoBuffer(data.clear())
                .putMat4f(viewProjection)
                .putVec4(Colors.red(colour) / 255.0F, Colors.green(colour) / 255.0F, Colors.blue(colour) / 255.0F, module.strength.floatValue());
        Ripple[] bySlot = new Ripple[SLOTS];
        for (Ripple ripple : ripples.values()) bySlot[ripple.slot] = ripple;
        for (Ripple ripple : bySlot) {
            if (ripple == null) block.putVec4(0, 0, 0, -1);
            else block.putVec4((float) (ripple.x - cameraX), (float) (ripple.y - cameraY), (float) (ripple.z - cameraZ), (float) ((now() - ripple.start) / life));
        }
        CommandEncoder encoder = device.createCommandEncoder();
        encoder.writeToBuffer(vertexBuffer.slice(0, out.remaining()), out);
        encoder.writeToBuffer(uniforms.slice(), block.get());
        try (RenderPass pass = encoder.createRenderPass(() -> "Bellevo ripple", target.method_71639(), OptionalInt.empty(), target.method_71640(), OptionalDouble.empty())) {
            pass.setPipeline(PIPELINE);
            pass.setUniform("BellevoRipple", uniforms);
            pass.setUniform("Fog", fog);
            pass.setVertexBuffer(0, vertexBuffer);
            for (RippleMeshBuilder.TextureRun run : runs) {
                int first = run.first() / 4 * QUAD.length;
                int count = Math.min(run.count() / 4 * QUAD.length, quads * QUAD.length - first);
                if (count <= 0) break;
                pass.bindTexture("Sampler0", run.texture().comp_5226(), run.texture().comp_5227());
                pass.draw(first, count);
            }
        }
    }
}
