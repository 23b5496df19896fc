/*
 * The feather atlas the wings are drawn with and its glow twin, painted here the first time they
 * are wanted: eight cells of 32 by 128 in a row, one per AnimationContext.Cell, each a white
 * feather with a darker shaft and faint barbs (a veined, rounded panel for the two membrane
 * cells) that the mesh tints per vertex; the glow texture holds the same shapes as soft light.
 * Both are registered with the texture manager under TEXTURE and GLOW_TEXTURE, which the entity
 * render types in WingsLayer name, and the wardrobe draws straight from their views.
 */
package dev.bellevo.features.wings;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import dev.bellevo.loader.fabric.visual.VisualManager;

import net.minecraft.class_1011;
import net.minecraft.class_1044;
import net.minecraft.class_12137;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;

final class WingTextures {
    static final class_2960 TEXTURE = VisualManager.id("textures/wings/feathers");
    static final class_2960 GLOW_TEXTURE = VisualManager.id("textures/wings/feathers_glow");
    private static final int CELL = 32;
    private static final int HEIGHT = 128;
    private static @Nullable Painted main;
    private static @Nullable Painted glow;

    private WingTextures() {
    }

    static @Nullable GpuTextureView view() {
        return main == null ? null : main.method_71659();
    }

    static @Nullable GpuTextureView glowView() {
        return glow == null ? null : glow.method_71659();
    }

    static @Nullable class_12137 sampler() {
        return main == null ? null : RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
    }

    /** Paints and registers both textures once; later calls do nothing. */
    static void prepare() {
        if (glow != null) return;
        main = new Painted("Bellevo wing feathers", false);
        glow = new Painted("Bellevo wing glow", true);
        class_310.method_1551().method_1531().method_4616(TEXTURE, main);
        class_310.method_1551().method_1531().method_4616(GLOW_TEXTURE, glow);
    }

    /** Whether both textures are registered, preparing them first if need be. */
    static boolean ready() {
        prepare();
        return glow != null;
    }

    /** How much of a cell's texel at (u, v), both 0 to 1, the shape covers; soft widens its edge. */
    private static float cover(AnimationContext.Cell cell, float u, float v, boolean soft) {
        float edge = soft ? 0.22F : 0.04F;
        float across = Math.abs(u - 0.5F) * 2;
        if (cell.compareTo(AnimationContext.Cell.ALT_LARGE) >= 0) {
            // A panel narrowing a little toward the tip, its ends as soft as its sides.
            float half = 0.92F - 0.2F * v;
            return Math.clamp(Math.min(half - across, Math.min(v, 1 - v) * 2) / edge, 0F, 1F);
        }
        // A feather: rounded at the root, widest a third of the way out, pointed at the tip.
        float half = (float) Math.sin(Math.PI * Math.pow(v, 0.7)) * (1 - 0.25F * v);
        return Math.clamp((half - across) / edge, 0F, 1F);
    }

    private static int shade(AnimationContext.Cell cell, float u, float v) {
        float across = Math.abs(u - 0.5F);
        float shade = cell.compareTo(AnimationContext.Cell.ALT_LARGE) >= 0
                ? 0.9F + 0.1F * (float) Math.cos((u * 3 + v * 2) * Math.PI * 2)
                : 1 - 0.3F * (float) Math.exp(-across * across / 0.0012F) - 0.06F * (0.5F + 0.5F * (float) Math.sin(v * 90 + across * 40));
        int level = Math.round(255 * Math.clamp(shade, 0F, 1F));
        return level << 16 | level << 8 | level;
    }

    /** One painted atlas, uploaded on creation. */
    private static final class Painted extends class_1044 {
        Painted(String name, boolean soft) {
            int width = CELL * 8;
            try (class_1011 image = new class_1011(width, HEIGHT, false)) {
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < HEIGHT; y++) {
                        int cell = x / CELL;
                        float u = (x % CELL + 0.5F) / CELL;
                        float v = (y + 0.5F) / HEIGHT;
                        float alpha = cell < 7 ? cover(AnimationContext.Cell.values()[cell], u, v, soft) : 0;
                        int rgb = soft || cell == 7 ? 0xFFFFFF : shade(AnimationContext.Cell.values()[cell], u, v);
                        image.method_61941(x, y, Math.round(alpha * 255) << 24 | rgb);
                    }
                }
                GpuDevice device = RenderSystem.getDevice();
                field_56974 = device.createTexture(() -> name, 5, TextureFormat.RGBA8, width, HEIGHT, 1, 1);
                device.createCommandEncoder().writeToTexture(field_56974, image);
                field_60597 = device.createTextureView(field_56974);
                field_63613 = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
            }
        }
    }
}
