/*
 * Low fire: lowers the burning overlay in first person, stops the smoke of fire blocks and, with
 * textures on, redraws the fire sprites as lower flames in the chosen palette. Running, it updates
 * FireTextures every frame (which restores the original sprites when textures are off) and owns
 * the smoke and overlay contracts; with textures on, the burning overlay is replaced by the fire
 * pass (the fire sprite and rising embers over the scene). Closing puts the original sprites back.
 */
package dev.bellevo.features.fire;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import dev.bellevo.blur.RenderPipelines;
import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.ActiveStates;
import dev.bellevo.loader.fabric.visual.OverlayVisuals;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import java.nio.ByteBuffer;
import java.util.OptionalInt;

import net.minecraft.class_10017;
import net.minecraft.class_1058;
import net.minecraft.class_1088;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;

import org.joml.Quaternionf;
import org.lwjgl.system.MemoryUtil;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

/**
 * Each frame, onFrame refreshes FireTextures and records the frame time, and the overlay handler
 * calls overlay. The scene copy, the uniform buffer and its native memory are created together in
 * overlay and freed together in release.
 */
public final class LowFireModule extends FabricModule {
    final BooleanSetting textures = bool("textures", "Fire textures", "Redraw fire as lower flames in the palette", true);
    final ModeSetting palette = mode("palette", "Palette", null, "Sunset", GlowColor.NAMES);
    final ColorSetting colour = color("colour", "Colour", "Used by the Custom palette", 0xFFFF7A2E, false);
    /**
     * The range is 0.2 to 1; vanillaDrop is 1 minus this, so the default of 0.5 lowers the vanilla
     * overlay by 0.5.
     */
    final NumberSetting height = number("height", "Flame height", "How high flames and the burning overlay reach", 0.5, 0.2, 1, 0.05, PERCENT);

    private final FireParticles particles = new FireParticles();
    /**
     * The latest frame time from onFrame. It is only added to time inside overlay, so the flame
     * animation stands still while you are not burning.
     */
    private float delta;
    private float time;
    /** The scene copy the fire pass reads, and its parameters: sizes, the sprite, the palette and the embers. */
    private GpuTexture scene;
    private GpuTextureView sceneView;
    private GpuBuffer uniforms;
    /**
     * Native memory from memAlloc, which release must free with memFree; it is 16 * 197 bytes, 197
     * std140 vec4 slots, the same size as the GPU buffer.
     */
    private ByteBuffer uniformData;

    public LowFireModule() {
        super("low_fire", "Low Fire", "Lower flames and less smoke", "flame");
    }

    @Override
    protected void attach(ModuleContext context) {
        FireEffects.lowFire = this;
        FireEffects.context = context;
        // Runs every frame whether or not textures are on, so FireTextures can restore the
        // original sprites when they are switched off.
        context.onFrame(delta -> {
            FireTextures.update();
            this.delta = (float) delta;
        });
        context.own(ActiveStates.install(this::enabled));
        context.own(OverlayVisuals.install(new OverlayVisuals.Handler() {
            @Override
            public boolean replacesOverlay() {
                return textures.enabled();
            }

            @Override
            public float vanillaDrop() {
                return 1 - height.floatValue();
            }

            @Override
            public void render(boolean sleeping) {
                overlay(sleeping);
            }

            @Override
            public boolean renderEntityFlame(class_4587.class_4665 pose, class_4597 buffers, class_10017 state, Quaternionf rotation) {
                return false;
            }
        }));
    }

    /** While you burn in first person, steps the embers and draws the fire pass over a copy of the scene. */
    private void overlay(boolean sleeping) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // The embers are cleared in each of these cases, so they start over the next time you burn
        // rather than resuming mid-flight.
        if (!textures.enabled() || sleeping || player == null || !player.method_5809() || player.method_7325()) {
            particles.clear();
            return;
        }
        class_276 target = client.method_1522();
        int width = target.field_1482;
        int heightPx = target.field_1481;
        time += delta;
        // The fourth argument is the aspect ratio; for example, 1920 by 1080 gives about 1.78.
        particles.update(delta, 24.0F, width / (float) heightPx, height.floatValue(), 0.0F, 0.0F, 0.0F, 0.0F);
        // If the pipeline is not usable, nothing is drawn, but time and the embers have already
        // moved on.
        if (!RenderSystem.getDevice().precompilePipeline(RenderPipelines.FIRE).isValid()) return;
        // Resources are rebuilt whenever the target size changes. release runs first, so the old
        // texture, view, buffer and memory are freed before new ones replace them.
        if (scene == null || scene.getWidth(0) != width || scene.getHeight(0) != heightPx) {
            release();
            scene = RenderSystem.getDevice().createTexture(() -> "Bellevo fire scene", GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING, TextureFormat.RGBA8, width, heightPx, 1, 1);
            sceneView = RenderSystem.getDevice().createTextureView(scene);
            // The size matches uniformData. Two header vec4s and three colour vec4s are written
            // here, and particles.write fills what follows.
            uniforms = RenderSystem.getDevice().createBuffer(() -> "Bellevo fire", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, 16 * 197);
            uniformData = MemoryUtil.memAlloc(16 * 197);
        }
        class_1058 sprite = client.method_72703().method_73030(class_1088.field_5397);
        float[] colours = FireEffects.colours(GlowColor.resolve(palette.get(), colour.argb()));
        // clear() rewinds the buffer, so each frame writes from offset 0.
        Std140Builder builder = Std140Builder.intoBuffer(uniformData.clear())
                .putVec4(width, heightPx, time, height.floatValue())
                .putVec4(sprite.method_4594(), sprite.method_4593(), sprite.method_4577(), sprite.method_4575());
        // colours holds nine floats; each colour goes into its own vec4, with 1 as the fourth
        // value.
        for (int i = 0; i < 9; i += 3) builder.putVec4(colours[i], colours[i + 1], colours[i + 2], 1.0F);
        particles.write(builder, heightPx, client.method_22683().method_4495());
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Copies the target before the pass, so the shader samples an unchanged scene while it
        // draws onto that same target.
        encoder.copyTextureToTexture(target.method_30277(), scene, 0, 0, 0, 0, 0, width, heightPx);
        encoder.writeToBuffer(uniforms.slice(), builder.get());
        // try-with-resources closes the pass; there is no depth attachment.
        try (RenderPass pass = encoder.createRenderPass(() -> "Bellevo fire", target.method_71639(), OptionalInt.empty())) {
            pass.setPipeline(RenderPipelines.FIRE);
            pass.setUniform("BellevoFire", uniforms);
            // The sprite is sampled with NEAREST and the scene copy with LINEAR.
            pass.bindTexture("PixelSampler", client.method_1531().method_4619(sprite.method_45852()).method_71659(), RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
            pass.bindTexture("SceneSampler", sceneView, RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR));
            // Draws three vertices without binding a vertex buffer in this pass.
            pass.draw(0, 3);
        }
    }

    /**
     * The four resources are created together, so checking scene alone is enough; setting scene to
     * null makes the next overlay rebuild them all.
     */
    private void release() {
        if (scene != null) {
            sceneView.close();
            scene.close();
            uniforms.close();
            MemoryUtil.memFree(uniformData);
            scene = null;
        }
    }

    @Override
    protected void onDisable() {
        release();
        particles.clear();
        // Only the instance FireEffects points to releases the textures and clears the shared
        // statics.
        if (FireEffects.lowFire == this) {
            FireTextures.release();
            FireEffects.lowFire = null;
            FireEffects.context = null;
        }
    }
}
