/*
 * The feather atlas the wings are drawn with and its glow twin. The art is not in the tree, so both
 * are blank placeholders (eight cells of 32 by 128 in a row, one per AnimationContext.Cell), made
 * the first time they are wanted and registered with the texture manager under TEXTURE and
 * GLOW_TEXTURE, which the entity render types in WingsLayer name; the wardrobe draws straight from
 * their views.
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
    private static @Nullable Blank main;
    private static @Nullable Blank glow;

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

    /** Makes and registers both textures once; later calls do nothing. */
    static void prepare() {
        if (glow != null) return;
        main = new Blank("Bellevo wing feathers");
        glow = new Blank("Bellevo wing glow");
        class_310.method_1551().method_1531().method_4616(TEXTURE, main);
        class_310.method_1551().method_1531().method_4616(GLOW_TEXTURE, glow);
    }

    /** Whether both textures are registered, preparing them first if need be. */
    static boolean ready() {
        prepare();
        return glow != null;
    }

    /** One blank (transparent) atlas, uploaded on creation. */
    private static final class Blank extends class_1044 {
        Blank(String name) {
            int width = CELL * 8;
            try (class_1011 image = new class_1011(width, HEIGHT, true)) {
                GpuDevice device = RenderSystem.getDevice();
                field_56974 = device.createTexture(() -> name, 5, TextureFormat.RGBA8, width, HEIGHT, 1, 1);
                device.createCommandEncoder().writeToTexture(field_56974, image);
                field_60597 = device.createTextureView(field_56974);
                field_63613 = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
            }
        }
    }
}
