/*
 * Draws a top-down map of the painted ground around the player and turns a click on it into a test
 * blast at the matching world spot. render samples module.cache once per cell at the player's
 * height, using the module's own tick, and stores the map bounds. mouseDown then reads those
 * bounds, so clicks only land after a render that found a player.
 */
package dev.bellevo.features.chroma;

import dev.bellevo.features.afterglow.GlowColor;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.theme.Palette;

import net.minecraft.class_310;
import net.minecraft.class_746;

/** A map of the paint around the player, seen from above; clicking it drops a test blast there. */
final class ChromaWidget {

    private static final float HEIGHT = 214.0F;
    /** Blocks shown across the map, and blocks per drawn cell. */
    private static final int SPAN = 64, STEP = 2;

    private final ChromaModule module;
    private float mapX, mapY, mapSize;

    ChromaWidget(ChromaModule module) {
        this.module = module;
    }

    void render(UiContext ui, float x, float y, float width, boolean hovering) {
        GuiPainter canvas = ui.canvas;
        canvas.roundRect(x, y, width, HEIGHT, 14.0F, Palette.BG_1);
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            canvas.text(FontWeight.MEDIUM, "Join a world to see the paint", x + width / 2.0F, y + HEIGHT / 2.0F, 8.5F,
                    Palette.TEXT_3, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            return;
        }
        mapSize = HEIGHT - 24.0F;
        mapX = x + (width - mapSize) / 2.0F;
        mapY = y + 12.0F;
        // The map is 214 - 24 = 190 units square, split into 64 / 2 = 32 cells per side, so each
        // cell is about 5.94 units.
        float cell = mapSize / (SPAN / STEP);
        GlowColor colors = GlowColor.resolve(module.palette.get(), module.color.argb());
        // A player at x = 100.7 gives 100 - 32 = 68, so the map covers blocks 68 to 131. Each cell
        // samples only the block at its own corner.
        int originX = (int) Math.floor(player.method_23317()) - SPAN / 2;
        int originZ = (int) Math.floor(player.method_23321()) - SPAN / 2;
        canvas.roundRect(mapX, mapY, mapSize, mapSize, 8.0F, Palette.SURFACE);
        for (int row = 0; row < SPAN / STEP; row++) {
            for (int column = 0; column < SPAN / STEP; column++) {
                float paint = module.cache.colour(originX + column * STEP, originZ + row * STEP, player.method_23318(), module.tick());
                if (paint > 0.01F) {
                    // Below 0.5 the colour blends from primary to secondary, and above it from
                    // secondary to accent. For example, paint 0.75 lands halfway between secondary
                    // and accent, and the same value is also used as the alpha.
                    int color = paint < 0.5F ? Colors.lerp(colors.primary, colors.secondary, paint * 2.0F)
                            : Colors.lerp(colors.secondary, colors.accent, paint * 2.0F - 1.0F);
                    canvas.rect(mapX + column * cell, mapY + row * cell, cell, cell, Colors.withAlpha(color, paint));
                }
            }
        }
        canvas.circle(mapX + mapSize / 2.0F, mapY + mapSize / 2.0F, 3.0F, Palette.TEXT);
    }

    /** Paints a blast of radius 4 where the map was clicked, at the player's height. */
    boolean mouseDown(float x, float y, int button) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null || x < mapX || y < mapY || x > mapX + mapSize || y > mapY + mapSize) {
            return false;
        }
        // The click's offset from the centre is scaled to the 64-block span: a click three
        // quarters of the way across lands (0.75 - 0.5) * 64 = 16 blocks east of the player.
        module.paint(player.method_23317() + ((x - mapX) / mapSize - 0.5F) * SPAN, player.method_23318(),
                player.method_23321() + ((y - mapY) / mapSize - 0.5F) * SPAN, 4.0F);
        return true;
    }
}
