/*
 * The halo wardrobe: the six designs as cards in two columns, each with a sketch of its ring in the
 * module's colour, turning slowly. The worn design is outlined; clicking a card wears it.
 */
package dev.bellevo.features.halo;

import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.UiSoundPolicy;
import dev.bellevo.theme.Palette;

/**
 * Lays the six designs out in a grid by ordinal, with column ordinal % 2 and row ordinal / 2, and
 * draws each card's ring sketch and mode name. render records the grid's left, top and card width,
 * and mouseDown uses them to turn a click back into a cell, so a click maps correctly only after a
 * render with the same bounds. Selection goes through the design setting by index, so card order
 * must match the mode list order.
 */
final class HaloRingPanel {
    private static final float GAP = 10;
    /**
     * Three rows of cards and two gaps fill 493 units, so each card is (493 - 20) / 3 ≈ 157.7
     * tall.
     */
    private static final float CARD_HEIGHT = (493 - 2 * GAP) / 3;
    private final HaloModule module;
    private float left;
    private float top;
    private float cardWidth;

    HaloRingPanel(HaloModule module) {
        this.module = module;
    }

    void render(UiContext ui, float x, float y, float width, boolean visible) {
        GuiPainter canvas = ui.canvas;
        left = x;
        top = y;
        cardWidth = (width - GAP) / 2;
        // Forces full alpha, so the outline and sketch stay opaque whatever alpha the colour
        // setting holds.
        int color = module.colour.argb() | 0xFF000000;
        for (HaloDesign design : HaloDesign.values()) {
            float cx = x + design.ordinal() % 2 * (cardWidth + GAP);
            float cy = y + design.ordinal() / 2 * (CARD_HEIGHT + GAP);
            boolean worn = module.design.index() == design.ordinal();
            canvas.roundRect(cx, cy, cardWidth, CARD_HEIGHT, 14, ui.inside(cx, cy, cardWidth, CARD_HEIGHT) ? Palette.SURFACE_HI : Palette.SURFACE);
            if (worn) canvas.roundRectOutline(cx, cy, cardWidth, CARD_HEIGHT, 14, 1.5F, color);
            // The sketch sits 10 units above the card centre to leave room for the label, and is
            // faded while the panel is not visible.
            sketch(canvas, design, cx + cardWidth / 2, cy + CARD_HEIGHT / 2 - 10, 30, ui.time * 0.6F, visible ? color : Colors.fade(color, 0.5F));
            canvas.text(FontWeight.MEDIUM, module.design.modes().get(design.ordinal()), cx + cardWidth / 2, cy + CARD_HEIGHT - 14, 11,
                    worn ? Palette.TEXT : Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.BOTTOM);
        }
    }

    private static void sketch(GuiPainter canvas, HaloDesign design, float cx, float cy, float r, float turn, int color) {
        canvas.glowCircle(cx, cy, r, 14, Colors.fade(color, 0.25F));
        canvas.ring(cx, cy, r, design == HaloDesign.CORE ? 4 : 2, color);
        // CORE and DUAL_RING get no ornaments, so the loop below is skipped for them; TRIAD shares
        // the dot branch with default.
        int count = switch (design) {
            case SPOKES -> 8;
            case PETALS -> 6;
            case SWIRL, TRIAD -> 3;
            default -> 0;
        };
        for (int i = 0; i < count; i++) {
            // Ornaments are spaced evenly and rotate with turn; 8 spokes sit 45 degrees apart.
            float angle = turn + i * (float) (Math.PI * 2 / count);
            float ax = (float) Math.cos(angle);
            float ay = (float) Math.sin(angle);
            switch (design) {
                case SPOKES -> canvas.line(cx + ax * (r + 4), cy + ay * (r + 4), cx + ax * (r + 12), cy + ay * (r + 12), 2, color);
                case PETALS -> canvas.circle(cx + ax * r, cy + ay * r, 6, color);
                case SWIRL -> canvas.arc(cx, cy, r + 8, 2, (float) Math.toDegrees(angle), 70, color);
                default -> canvas.circle(cx + ax * (r + 8), cy + ay * (r + 8), 4, color);
            }
        }
        if (design == HaloDesign.DUAL_RING) canvas.ring(cx, cy, r + 8, 2, Colors.fade(color, 0.7F));
    }

    boolean mouseDown(float mouseX, float mouseY, int button) {
        // Floor division gives a point in a gap to the cell before it: with width 300 each card is
        // 145 wide, so x = left + 150 gives 150 / 155 → column 0, and x = left + 160 gives column
        // 1.
        int column = (int) Math.floor((mouseX - left) / (cardWidth + GAP));
        int row = (int) Math.floor((mouseY - top) / (CARD_HEIGHT + GAP));
        if (button != 0 || column < 0 || column > 1 || row < 0 || row > 2) return false;
        // row * 2 + column equals the ordinal, so it indexes the design modes in HaloDesign order.
        module.design.select(row * 2 + column);
        UiSoundPolicy.play("SELECT");
        return true;
    }
}
