/*
 * The HUD editor's overview: a panel, opened by a right-click on empty ground, with one tile for
 * every HUD module, on or off. A running element shows a live miniature on its tile, the others
 * their icon. A click on a tile turns that module on or off, a right-click opens its settings panel
 * beside the tile. The overview also owns the HUD fade: while it shows, the HUD itself fades out,
 * and it fades back as the overview closes. render lays the tiles out and stores the geometry the
 * mouse handlers hit-test, so those depend on an earlier render. hold freezes the opening or the
 * closing at a given progress for the editor's dev command.
 */
package dev.bellevo.hud;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.module.Category;
import dev.bellevo.module.Module;
import dev.bellevo.module.Modules;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.Palette;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** The overview of every HUD element inside the HUD editor. */
final class HudOverview {
    private static final float TILE_W = 84f, TILE_H = 62f, GAP = 6f, PAD = 10f, HEADER = 24f;
    private static final int COLUMNS = 4;

    private final Spring appear = Spring.snappy(0);
    private final Spring scroll = Spring.snappy(0);
    private final Map<String, Spring> hover = new HashMap<>();
    /** The HUD modules in catalog order, as of the last render. */
    private final List<Module> tiles = new ArrayList<>();
    private boolean open;
    /** Opening progress after any hold; the HUD fade follows it. */
    private float progress;
    private float holdIn = -1f, holdOut = -1f;
    private float anchorX, anchorY;
    /** Panel rectangle and scroll range from the last render. */
    private float x, y, w, h;
    private float scrollTarget, maxScroll;
    private @Nullable Module hovered, pressed;

    float hudShown() {
        return 1f - Math.clamp(progress, 0f, 1f);
    }

    void reset() {
        open = false;
        appear.snap(0);
        progress = 0;
        holdIn = holdOut = -1f;
        hovered = pressed = null;
    }

    boolean active() {
        return open;
    }

    boolean visible() {
        return open || progress > 0.01f;
    }

    void open(float mx, float my) {
        if (!open) SoundPlayer.play(UiSound.EXPAND, 1.05f, 0.8f);
        open = true;
        anchorX = mx;
        anchorY = my;
        scrollTarget = 0;
        scroll.snap(0);
    }

    void close() {
        if (!open) return;
        open = false;
        pressed = null;
        SoundPlayer.play(UiSound.COLLAPSE, 1.05f, 0.6f);
    }

    /** Pins the opening ({@code in}) or the closing ({@code out}) at a progress; -1 lets it run. */
    void hold(float in, float out) {
        holdIn = in;
        holdOut = out;
    }

    /** A press inside the panel is taken; one outside is not. */
    boolean mouseDown(float mx, float my, int button) {
        if (!open || !inside(mx, my)) return false;
        Module tile = tileAt(mx, my);
        if (tile != null && button == 0) {
            pressed = tile;
        } else if (tile != null && button == 1) {
            int i = tiles.indexOf(tile);
            HudEditor.POPOVER.openAt(tile, element(tile), null, tileX(i), tileY(i), TILE_W, TILE_H);
        }
        return true;
    }

    /** A press released over the tile it started on turns that module on or off. */
    void mouseUp() {
        Module tile = pressed;
        pressed = null;
        if (tile == null || tile != hovered) return;
        boolean on = !ModulePages.enabled(tile.id());
        ModulePages.requestEnabled(tile.id(), on);
        SoundPlayer.play(on ? UiSound.TOGGLE_ON : UiSound.TOGGLE_OFF);
    }

    void scroll(float mx, float my, double amount) {
        if (inside(mx, my)) scrollBy(amount);
    }

    /** Scrolls by whole rows, one per unit; positive amounts move toward the top. */
    void scrollBy(double amount) {
        scrollTarget = Math.clamp(scrollTarget - (float) amount * (TILE_H + GAP), 0f, maxScroll);
    }

    boolean hand() {
        return open && hovered != null;
    }

    String hint(float mx, float my) {
        return tileAt(mx, my) != null ? "Click to turn it on or off  \u00b7  Right-click for its settings"
                : "Scroll for more  \u00b7  Esc or a click outside closes this";
    }

    void render(GuiPainter canvas, HudContext ctx, float mx, float my, float dt, float time, boolean popoverVisible) {
        float p = appear.target(open ? 1f : 0f).update(MotionPreset.PANEL.dt(dt));
        progress = holdIn >= 0 ? holdIn : holdOut >= 0 ? 1f - holdOut : p;
        if (progress <= 0.01f) return;

        tiles.clear();
        for (Module module : Modules.all()) {
            if (module.category() == Category.HUD && module.toggleable()) tiles.add(module);
        }
        int columns = Math.max(1, Math.min(COLUMNS, tiles.size()));
        int rows = (tiles.size() + columns - 1) / columns;
        float content = Math.max(0f, rows * (TILE_H + GAP) - GAP);
        float view = Math.min(content, Math.max(TILE_H, ctx.height * 0.7f - HEADER - PAD));
        w = PAD * 2 + columns * TILE_W + (columns - 1) * GAP;
        h = HEADER + view + PAD;
        // Centred on where it was opened, kept 6 units inside the screen.
        x = Math.clamp(anchorX - w / 2f, 6f, Math.max(6f, ctx.width - w - 6f));
        y = Math.clamp(anchorY - h / 2f, 6f, Math.max(6f, ctx.height - h - 6f));
        maxScroll = Math.max(0f, content - view);
        scrollTarget = Math.min(scrollTarget, maxScroll);
        scroll.target(scrollTarget).update(dt);
        hovered = open && !popoverVisible ? tileAt(mx, my) : null;

        float eased = Easing.EMPHASIZED.apply(Math.clamp(progress, 0f, 1f));
        canvas.push();
        canvas.scaleAround(0.94f + 0.06f * eased, x + w / 2f, y + h / 2f);
        canvas.pushAlpha(Math.min(1f, progress * 1.4f));
        Widgets.surface(canvas, x, y, w, h, 12f, 0.7f, 0.35f);
        canvas.text(FontWeight.SEMIBOLD, "HUD elements", x + PAD, y + HEADER / 2f + 1f, 9f, Palette.TEXT,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        canvas.pushClip(x, y + HEADER, w, view);
        for (int i = 0; i < tiles.size(); i++) {
            tile(canvas, ctx, tiles.get(i), tileX(i), tileY(i), dt);
        }
        canvas.popClip();
        canvas.popAlpha();
        canvas.pop();
    }

    private void tile(GuiPainter canvas, HudContext ctx, Module module, float tx, float ty, float dt) {
        float lit = hover.computeIfAbsent(module.id(), id -> Spring.smooth(0))
                .target(module == hovered ? 1f : 0f).update(MotionPreset.HOVER.dt(dt));
        boolean on = ModulePages.enabled(module.id());
        canvas.push();
        canvas.scaleAround(module == pressed && module == hovered ? 0.97f : 1f, tx + TILE_W / 2f, ty + TILE_H / 2f);
        canvas.roundRect(tx, ty, TILE_W, TILE_H, 8f, Colors.lerp(0x0FFFFFFF, 0x1CFFFFFF, lit));
        canvas.roundRectOutline(tx, ty, TILE_W, TILE_H, 8f, 1f,
                on ? Colors.withAlpha(Palette.PURPLE, 0.45f + 0.3f * lit) : Colors.lerp(0x12FFFFFF, 0x26FFFFFF, lit));
        HudElement element = element(module);
        float cx = tx + TILE_W / 2f, cy = ty + (TILE_H - 14f) / 2f;
        if (element != null && element.laidOut) {
            // The miniature is scaled down to fit the tile above the name, never up.
            float s = Math.min(1f, Math.min((TILE_W - 12f) / element.width, (TILE_H - 24f) / element.height));
            canvas.pushClip(tx, ty, TILE_W, TILE_H - 14f, 8f);
            canvas.push();
            canvas.translate(cx - element.width * s / 2f, cy - element.height * s / 2f);
            canvas.scale(s);
            element.renderMiniature(canvas, ctx);
            canvas.pop();
            canvas.popClip();
        } else {
            canvas.icon(module.icon(), cx, cy, 18f, Colors.withAlpha(Palette.TEXT_2, on ? 0.9f : 0.45f));
        }
        canvas.circle(tx + 8f, ty + TILE_H - 8f, 2.2f, on ? Palette.PURPLE : 0x33FFFFFF);
        canvas.textEllipsized(FontWeight.MEDIUM, module.name(), tx + 14f, ty + TILE_H - 8f, 7.5f, TILE_W - 20f,
                Colors.lerp(Palette.TEXT_2, Palette.TEXT, Math.max(lit, on ? 0.6f : 0f)),
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        canvas.pop();
    }

    /** The running element of a HUD module, if it has one installed. */
    private static @Nullable HudElement element(Module module) {
        List<HudElement> parts = Hud.parts(module.id());
        return parts.isEmpty() ? null : parts.get(0);
    }

    private boolean inside(float mx, float my) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private @Nullable Module tileAt(float mx, float my) {
        // Tiles scrolled out of the view cannot be hit.
        if (!inside(mx, my) || my < y + HEADER || my > y + h - PAD) return null;
        for (int i = 0; i < tiles.size(); i++) {
            float tx = tileX(i), ty = tileY(i);
            if (mx >= tx && mx <= tx + TILE_W && my >= ty && my <= ty + TILE_H) return tiles.get(i);
        }
        return null;
    }

    private float tileX(int i) {
        int columns = Math.max(1, Math.min(COLUMNS, tiles.size()));
        return x + PAD + (i % columns) * (TILE_W + GAP);
    }

    private float tileY(int i) {
        int columns = Math.max(1, Math.min(COLUMNS, tiles.size()));
        return y + HEADER + (i / columns) * (TILE_H + GAP) - scroll.value();
    }
}
