/*
 * Each render lays out the row from the given width and stores the tile positions and size in
 * fields, which at() then reads for hit-testing; the mouse handlers therefore only find tiles
 * after a render has run. mouseDown arms pressed, mouseDrag moves it to whichever tile the pointer
 * crosses, and mouseUp writes it into the module's design setting. While pressed is set, both the
 * highlight and the hover preview follow it instead of the saved design.
 */
package dev.bellevo.features.cape;

import com.mojang.blaze3d.textures.GpuTextureView;

import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.theme.Palette;

/** The cape wardrobe: one tile per design, drawn from the renderer's swatch atlas. Hovering a
 *  tile shows that design on the cape for a moment; pressing picks it, and a press dragged across
 *  the row picks the tile it is released on. */
final class CapeWidget {

    static final float HEIGHT = 132.0F;
    private static final float GAP = 8.0F;

    private final CapeModule module;
    /**
     * Indexed by CapeDesign ordinal and filled during render.
     */
    private final float[] tileX = new float[CapeDesign.values().length];
    private float tileY, tileWidth, tileHeight;
    private CapeDesign pressed;

    CapeWidget(CapeModule module) {
        this.module = module;
    }

    void render(UiContext ui, float x, float y, float width, boolean interactive) {
        GuiPainter canvas = ui.canvas;
        CapeDesign[] designs = CapeDesign.values();
        // A tile is at most 64 wide. For a width of 600 and six designs, (600 - 8 * 7) / 6 is
        // about 90.7, so the cap applies: tiles are 64 wide and 102.4 tall.
        tileWidth = Math.min(64.0F, (width - GAP * (designs.length + 1)) / designs.length);
        tileHeight = tileWidth * 1.6F;
        tileY = y + 10.0F;
        // Centres the row, whose width is n * (tileWidth + GAP) - GAP. With six 64-wide tiles that
        // is 424, so at a width of 600 the row starts at x + 88.
        float left = x + (width - designs.length * (tileWidth + GAP) + GAP) / 2.0F;
        CapeDesign hovered = interactive ? at(ui.mouseX, ui.mouseY) : null;
        if (hovered != null) {
            CapeDesignRenderer.preview(pressed != null ? pressed : hovered);
        }
        GpuTextureView swatches = CapeDesignRenderer.swatches();
        CapeDesign chosen = pressed != null ? pressed : module.selected();
        for (CapeDesign design : designs) {
            int i = design.ordinal();
            tileX[i] = left + i * (tileWidth + GAP);
            boolean picked = design == chosen;
            canvas.roundRect(tileX[i] - 2.0F, tileY - 2.0F, tileWidth + 4.0F, tileHeight + 4.0F, 10.0F,
                    picked ? Colors.withAlpha(Palette.PURPLE, 0.8F) : design == hovered ? Palette.STROKE_HI : Palette.STROKE);
            if (swatches != null) {
                // Tile i shows the horizontal slice from i/n to (i+1)/n of the atlas, so the
                // designs must sit side by side in ordinal order; for i = 2 of 6 that is 0.333 to
                // 0.5.
                canvas.image(swatches, CapeDesignRenderer.swatchSampler(), true, tileX[i], tileY, tileWidth, tileHeight,
                        (float) i / designs.length, 0.0F, (i + 1.0F) / designs.length, 1.0F, 8.0F, -1);
            } else {
                canvas.roundRect(tileX[i], tileY, tileWidth, tileHeight, 8.0F, Palette.SURFACE);
            }
            canvas.text(FontWeight.MEDIUM, design.label, tileX[i] + tileWidth / 2.0F, tileY + tileHeight + 12.0F, 8.0F,
                    picked ? Palette.TEXT : Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }
    }

    private CapeDesign at(float x, float y) {
        // The gaps between tiles, and anything above or below the row, return null.
        if (y < tileY || y > tileY + tileHeight) {
            return null;
        }
        for (CapeDesign design : CapeDesign.values()) {
            if (x >= tileX[design.ordinal()] && x <= tileX[design.ordinal()] + tileWidth) {
                return design;
            }
        }
        return null;
    }

    boolean mouseDown(float x, float y, int button) {
        // Only button 0 arms a press; any other button clears one.
        pressed = button == 0 ? at(x, y) : null;
        return pressed != null;
    }

    void mouseDrag(float x, float y) {
        CapeDesign over = at(x, y);
        // Dragging onto a gap keeps the last tile, and a drag with nothing pressed changes
        // nothing.
        if (pressed != null && over != null) {
            pressed = over;
        }
    }

    void mouseUp() {
        if (pressed != null) {
            module.design.set(pressed.label);
            pressed = null;
        }
    }
}
