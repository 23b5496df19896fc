/*
 * The wings wardrobe, shown in the module menu and on the wardrobe page: the designs as cards in
 * two columns, each with its wings turning slowly, drawn by WingRenderer from the same geometry as
 * in the world. The worn design is outlined; clicking a card wears it.
 */
package dev.bellevo.features.wings;

import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.UiSoundPolicy;
import dev.bellevo.theme.Palette;

final class Widgets implements PreviewHost.PreviewWidget {
    private static final float GAP = 10;
    private static final float CARD_HEIGHT = (406 - GAP) / 2;
    private final WingsModule module;
    private final WingPose pose = new WingPose();
    /** Made on the first render, since WingRenderer only loads once its tables do. */
    private WingRenderer renderer;
    private float left;
    private float top;
    private float cardWidth;

    Widgets(WingsModule module) {
        this.module = module;
    }

    @Override
    public float height() {
        return 406;
    }

    @Override
    public void render(UiContext ui, float x, float y, float width, boolean interactive) {
        GuiPainter canvas = ui.canvas;
        if (renderer == null) renderer = new WingRenderer();
        left = x;
        top = y;
        cardWidth = (width - GAP) / 2;
        pose.pitch = module.spread.floatValue();
        for (WingDesign design : WingDesign.values()) {
            float cx = x + design.ordinal() % 2 * (cardWidth + GAP);
            float cy = y + design.ordinal() / 2 * (CARD_HEIGHT + GAP);
            boolean worn = module.design.index() == design.ordinal();
            canvas.roundRect(cx, cy, cardWidth, CARD_HEIGHT, 14, ui.inside(cx, cy, cardWidth, CARD_HEIGHT) ? Palette.SURFACE_HI : Palette.SURFACE);
            if (worn) canvas.roundRectOutline(cx, cy, cardWidth, CARD_HEIGHT, 14, 1.5F, Palette.PURPLE);
            renderer.draw(canvas, design, 0, 1F, ui.time, pose, cx + cardWidth / 2, cy + CARD_HEIGHT / 2 - 8, 2.4F,
                    0.4F * (float) Math.sin(ui.time * 0.5F + design.ordinal()), 0.2F);
            canvas.text(FontWeight.MEDIUM, module.design.modes().get(design.ordinal()), cx + cardWidth / 2, cy + CARD_HEIGHT - 14, 11,
                    worn ? Palette.TEXT : Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.BOTTOM);
        }
    }

    @Override
    public boolean mouseDown(float mouseX, float mouseY, int button) {
        int column = (int) Math.floor((mouseX - left) / (cardWidth + GAP));
        int row = (int) Math.floor((mouseY - top) / (CARD_HEIGHT + GAP));
        if (button != 0 || column < 0 || column > 1 || row < 0 || row > 1) return false;
        module.design.select(row * 2 + column);
        UiSoundPolicy.play("SELECT");
        return true;
    }
}
