package dev.bellevo.features.roles;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.bellevo.gfx.GuiPainter;

import net.minecraft.class_12137;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Draws the front of a player skin as a flat figure: the base layer and then the overlay layer
 * of each body part. Old 64x32 skins have no left limbs and no limb or body overlays, so the
 * right limbs are mirrored for the left ones.
 */
public final class SkinFigureRenderer {

    private static final float SCALE = 2.0F;

    public static void figure(GuiPainter painter, class_2960 skin, float x, float y) {
        GpuTextureView texture;
        try {
            texture = class_310.method_1551().method_1531().method_4619(skin).method_71659();
        } catch (IllegalStateException notAvailable) {
            return;
        }
        boolean legacyFormat = texture.getHeight(0) * 2 == texture.getWidth(0);
        float scale = SCALE;
        class_12137 sampler = RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
        // (x, y) is the feet center; the 16-wide figure sits 8*scale to the left, head 32*scale up.
        float figX = x - 8F * scale;
        float figY = y - 32F * scale;
        painter.shadow(x - 7F * scale, y - 1F, 14F * scale, 3F, 1.5F, 4F, 0x66000000);
        drawPart(painter, texture, sampler, legacyFormat, figX + 4F * scale, figY + 20F * scale, 4, 12, 4, 20, 4, 36, scale);  // right leg
        drawPart(painter, texture, sampler, legacyFormat, figX + 8F * scale, figY + 20F * scale, 4, 12, 20, 52, 4, 52, scale); // left leg
        drawPart(painter, texture, sampler, legacyFormat, figX + 4F * scale, figY + 8F * scale, 8, 12, 20, 20, 20, 36, scale); // body
        drawPart(painter, texture, sampler, legacyFormat, figX, figY + 8F * scale, 4, 12, 44, 20, 44, 36, scale);              // right arm
        drawPart(painter, texture, sampler, legacyFormat, figX + 12F * scale, figY + 8F * scale, 4, 12, 36, 52, 52, 52, scale); // left arm
        drawPart(painter, texture, sampler, legacyFormat, figX + 4F * scale, figY, 8, 8, 8, 8, 40, 8, scale);                   // head
    }

    /** Draws one body part: the base layer at (u, v), then the overlay layer at (overlayU, overlayV). */
    private static void drawPart(GuiPainter painter, GpuTextureView texture, class_12137 sampler, boolean legacyFormat,
                                 float x, float y, int w, int h, int u, int v, int overlayU, int overlayV, float scale) {
        float texHeight = legacyFormat ? 32F : 64F;
        if (legacyFormat && v >= 32) {
            // missing left limb: mirror the matching right limb
            int mirrorU = u == 20 ? 4 : 44;
            int mirrorV = 20;
            painter.image(texture, sampler, false, x, y, w * scale, h * scale, (mirrorU + w) / 64F, mirrorV / texHeight,
                    mirrorU / 64F, (mirrorV + h) / texHeight, 0F, -1);
            return;
        }
        painter.image(texture, sampler, false, x, y, w * scale, h * scale, u / 64F, v / texHeight, (u + w) / 64F,
                (v + h) / texHeight, 0F, -1);
        if (legacyFormat && overlayV >= 32) {
            return;
        }
        painter.image(texture, sampler, false, x, y, w * scale, h * scale, overlayU / 64F, overlayV / texHeight,
                (overlayU + w) / 64F, (overlayV + h) / texHeight, 0F, -1);
    }
}
