/*
 * Draws the target card: the target's flat figure (players only), its name, its health in hearts
 * with a bar that drains smoothly and flashes white on a hit, its armour and absorption, and the
 * fight style PvpScoring has guessed. In the module menu it shows the card for yourself, your
 * health rising and falling, or for a stand-in when no world is loaded.
 */
package dev.bellevo.features.targethud;

import dev.bellevo.features.roles.ColorMath;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.theme.Palette;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;

/**
 * render draws the menu preview; card is static and draws only from its arguments, so the two
 * share no state.
 */
final class HudRenderer {
    static final float WIDTH = 176;
    static final float HEIGHT = 76;
    private static final float PANEL = 222;
    private final TargetHud hud;

    HudRenderer(TargetHud hud) {
        this.hud = hud;
    }

    void render(UiContext ui, float x, float y, float width, boolean interactive) {
        GuiPainter canvas = ui.canvas;
        canvas.roundRect(x, y, width, PANEL, 14, Palette.SURFACE);
        // The card is centred in the panel. Example: a panel width of 300 gives left x+62, and top
        // is always y+73.
        float left = x + (width - WIDTH) / 2;
        float top = y + (PANEL - HEIGHT) / 2;
        canvas.roundRect(left, top, WIDTH, HEIGHT, 10, Palette.BG_1);
        class_746 player = class_310.method_1551().field_1724;
        // The preview health swings between 5 and 19 with ui.time, whatever the real health is.
        float health = 12 + 7 * (float) Math.sin(ui.time * 0.8F);
        if (player == null) {
            // With no player, a placeholder name, a max of 20, an armour of 12 and no skin are
            // used, so the card draws the user-icon circle.
            card(canvas, left, top, "Steve", null, health, 20, 12, 0, 0, PvpScoring.mode());
        } else {
            // The player's own name and skin are used, with the next three calls filling
            // maxHealth, armor and absorption in parameter order; health stays the animated value.
            card(canvas, left, top, player.method_5477().getString(), TargetHud.skin(player), health, player.method_6063(),
                    player.method_6096(), player.method_6067(), 0, PvpScoring.mode());
        }
    }

    /**
     * The preview takes no clicks.
     */
    boolean mouseDown(float mx, float my, int button) {
        return false;
    }

    /** flash is 1 right after a hit and fades to 0. */
    static void card(GuiPainter canvas, float x, float y, String name, @Nullable class_2960 skin, float health, float maxHealth,
            int armor, float absorption, float flash, PvpMode mode) {
        // The figure's base is anchored 6 pixels above the card's bottom edge.
        if (skin != null) {
            dev.bellevo.features.roles.SkinFigureRenderer.figure(canvas, skin, x + 26, y + HEIGHT - 6);
        } else {
            canvas.circle(x + 26, y + HEIGHT / 2, 16, Palette.SURFACE_HI);
            canvas.icon("user", x + 26, y + HEIGHT / 2, 14, Palette.TEXT_2);
        }
        float left = x + 52;
        float right = x + WIDTH - 10;
        // The name is cut 30 pixels short of the right edge to leave room for the hearts text.
        canvas.textEllipsized(FontWeight.SEMIBOLD, name, left, y + 17, 11, right - left - 30, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        canvas.text(FontWeight.MEDIUM, ColorMath.hearts(health), right, y + 17, 10, Palette.TEXT_2, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
        // A non-positive maxHealth gives an empty bar rather than a division by zero.
        float share = maxHealth > 0 ? ColorMath.clamp01(health / maxHealth) : 0;
        canvas.roundRect(left, y + 30, right - left, 6, 3, Palette.SURFACE_HI);
        // The bar runs from red at an empty share to green at a full one, then is blended toward
        // white by flash. Example: share 0.5 with flash 0 gives the red-green midpoint, and flash
        // 1 gives pure white.
        int bar = Colors.lerp(Colors.lerp(0xFFFF5A5A, 0xFF5AE38C, share), 0xFFFFFFFF, flash);
        canvas.roundRect(left, y + 30, (right - left) * share, 6, 3, bar);
        canvas.icon("shield", left + 5, y + 53, 10, Palette.TEXT_2);
        canvas.text(FontWeight.MEDIUM, Integer.toString(armor), left + 13, y + 53, 10, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        // The absorption row only appears when absorption is positive.
        if (absorption > 0) {
            canvas.icon("heart", left + 45, y + 53, 10, 0xFFFFC84A);
            canvas.text(FontWeight.MEDIUM, ColorMath.hearts(absorption), left + 53, y + 53, 10, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        }
        // The pill is the title's width at size 9 plus 12 pixels, right-aligned to the name's
        // right edge; NONE draws no pill.
        if (mode != PvpMode.NONE) {
            float pill = FontWeight.MEDIUM.width(mode.title, 9) + 12;
            canvas.roundRect(right - pill, y + 46, pill, 14, 7, Colors.withAlpha(Palette.PURPLE, 0.3F));
            canvas.text(FontWeight.MEDIUM, mode.title, right - pill / 2, y + 53, 9, ColorMath.readable(Palette.PURPLE, Palette.TEXT),
                    HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }
    }
}
