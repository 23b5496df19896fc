/*
 * The "active_modules" HUD element: the names of the modules that are on (ModuleLabels.names,
 * translated, HUD and client modules left out), one a row, aligned to the screen edge the element
 * is nearer to.
 */
package dev.bellevo.hud;

import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.loader.fabric.ModuleLabels;
import dev.bellevo.theme.Palette;

import java.util.List;

public final class ActiveModulesElement extends HudElement {
    private static final float ROW = 13f, PAD = 6f, SIZE = 8.5f;

    /** Read by hasContent or measure and drawn by render. */
    private List<String> names = List.of();

    public ActiveModulesElement() {
        super("active_modules", "Active modules", "The modules you have turned on", "list", 1, 0);
    }

    @Override
    protected boolean hasContent(HudContext ctx) {
        names = ModuleLabels.names(false);
        return !names.isEmpty();
    }

    @Override
    protected void measure(HudContext ctx, float[] out) {
        // Hud asks hasContent, which reads the names, only for a shown element outside the editor.
        if (ctx.editing || !shown()) names = ModuleLabels.names(false);
        float widest = 40f;
        for (String name : names) widest = Math.max(widest, FontWeight.MEDIUM.width(name, SIZE));
        out[0] = widest + PAD * 2 + 4f;
        out[1] = Math.max(1, names.size()) * ROW + PAD;
    }

    @Override
    protected void render(GuiPainter p, HudContext ctx) {
        float w = contentWidth();
        panel(p, w, contentHeight());
        boolean right = rightSide(ctx);
        float y = PAD / 2f;
        for (String name : names) {
            // A short accent bar marks the outer edge of each row.
            p.roundRect(right ? w - 3f : 1f, y + 3f, 2f, ROW - 6f, 1f, accent());
            text(p, FontWeight.MEDIUM, name, right ? w - PAD - 2f : PAD + 2f, y + ROW / 2f, SIZE, Palette.TEXT,
                    right ? HorizontalAlign.RIGHT : HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            y += ROW;
        }
    }
}
