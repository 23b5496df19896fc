/*
 * Implements a type-to-search popup over all modules. Each edit made through charTyped or
 * keyPressed calls refresh, which scores every module, keeps the best seven and resets the
 * selection and the row cascade clock. render draws the input field, the animated caret and the
 * result rows, and stores the layout that mouseDown later hit-tests against. Input handlers return
 * a SearchResult telling the caller whether the palette closed and which module's settings to
 * open. show and hide flip active and drive the open spring, which keeps the palette drawn until
 * it fades out.
 */
package dev.bellevo.gui.cards;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.anim.Easing;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.i18n.Translator;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.module.Module;
import dev.bellevo.module.Modules;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.ui.widget.ToggleSwitch;

import java.util.Comparator;

import org.jspecify.annotations.Nullable;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_TAB;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_UP;

final class SearchPalette {

    private static final float WIDTH = 560, INPUT_H = 52, ROW_H = 50;
    private static final int MAX_RESULTS = 7;

    private final Spring open = new Spring(0, 320, 34);
    private final Spring highlight = Spring.snappy(0);
    private final Spring caretMove = Spring.snappy(0);
    private final StringBuilder query = new StringBuilder();
    private final java.util.List<Module> results = new java.util.ArrayList<>();
    /**
     * One ToggleSwitch per module, created the first time the module shows as a toggleable row and
     * kept across refreshes, so its animation state survives retyping.
     */
    private final java.util.Map<Module, ToggleSwitch> switches = new java.util.HashMap<>();
    /**
     * Stable identity objects per row slot, used as hover keys; a slot keeps its key whichever
     * module currently fills it.
     */
    private final Object[] rowKeys = new Object[MAX_RESULTS];
    private boolean active;
    private int selected;
    /**
     * lastType starts at -10 so the caret is already blinking on first open; resultsStart is the
     * time of the last refresh, read by row for the cascade.
     */
    private float lastType = -10, resultsStart;
    /**
     * Written by render and read by mouseDown, so clicks are tested against the layout last drawn;
     * all are 0 before the first render.
     */
    private float x, inputY, listY;

    SearchPalette() {
        for (int i = 0; i < MAX_RESULTS; i++) rowKeys[i] = new Object();
    }

    boolean active() { return active; }
    /**
     * Stays true during the close animation, using the same 0.01 threshold at which render stops
     * drawing.
     */
    boolean visible() { return active || open.value() > 0.01f; }

    void show(float time) {
        if (!active) {
            active = true;
            open.target(1);
            query.setLength(0);
            refresh(time);
            SoundPlayer.play(UiSound.EXPAND);
        }
    }

    void hide() {
        if (active) {
            active = false;
            open.target(0);
            SoundPlayer.play(UiSound.COLLAPSE);
        }
    }

    private void refresh(float time) {
        String q = query.toString().trim().toLowerCase(java.util.Locale.ROOT);
        java.util.List<ScoredModule> scored = new java.util.ArrayList<>();
        for (Module mod : Modules.all()) {
            // An empty query scores every module 0, so the list becomes the first seven modules by
            // name.
            int best = q.isEmpty() ? 0 : score(q, mod);
            if (best < 0) continue;
            scored.add(new ScoredModule(mod, best));
        }
        scored.sort(Comparator.comparingInt((ScoredModule s) -> -s.score).thenComparing(s -> s.module.name()));
        results.clear();
        for (int i = 0; i < scored.size() && i < MAX_RESULTS; i++) results.add(scored.get(i).module);
        // Selection resets because the old index may lie past the end of the new, shorter list.
        selected = 0;
        resultsStart = time;
    }

    private record ScoredModule(Module module, int score) {}

    // Name matches rank above category matches, which rank above description matches.
    static int score(String q, Module m) {
        // Raw and translated forms are both tried and the better kept. A name match is lifted by
        // 1000, a category match maps to 300 plus half its fuzzy score, and a description hit is a
        // flat 200 that wins only when nothing scored higher.
        int best = Math.max(fuzzy(q, m.name().toLowerCase(java.util.Locale.ROOT)), fuzzy(q, Translator.tr(m.name()).toLowerCase(java.util.Locale.ROOT)));
        if (best >= 0) best += 1000;
        int cat = Math.max(fuzzy(q, m.category().displayName.toLowerCase(java.util.Locale.ROOT)), fuzzy(q, Translator.tr(m.category().displayName).toLowerCase(java.util.Locale.ROOT)));
        if (cat >= 0) best = Math.max(best, 300 + cat / 2);
        int desc = (m.description().toLowerCase(java.util.Locale.ROOT).contains(q) || Translator.tr(m.description()).toLowerCase(java.util.Locale.ROOT).contains(q)) ? 200 : -1;
        return Math.max(best, desc);
    }

    // Prefix and substring matches score highest; otherwise a subsequence match
    // that rewards word starts and consecutive characters, or -1 if none.
    private static int fuzzy(String q, String text) {
        // Shorter texts rank higher among prefix matches: "fl" scores 897 in "fly" but 894 in
        // "flight".
        if (text.startsWith(q)) return 900 - text.length();
        int i = text.indexOf(q);
        // i is at least 1 here, since i == 0 was already a prefix match, so charAt(i - 1) stays in
        // range. After a space or hyphen the base is 800: "aura" in "kill aura" scores 800 - 5 =
        // 795.
        if (i >= 0) return (text.charAt(i - 1) == ' ' || text.charAt(i - 1) == '-' ? 800 : 600) - i;
        int score = 0, ti = 0, streak = 0;
        for (int qi = 0; qi < q.length(); qi++) {
            char c = q.charAt(qi);
            int found = text.indexOf(c, ti);
            if (found < 0) return -1;
            boolean boundary = found == 0 || text.charAt(found - 1) == ' ';
            streak = found == ti ? streak + 1 : 0;
            // Worked example: "ka" in "kill aura" takes k at 0 (word start, streak 1) for 1 + 12 +
            // 6 = 19, then a at 5 (after a space, streak reset) for 1 + 12 = 13, total 32.
            score += 1 + (boundary ? 12 : 0) + streak * 6;
            // The search resumes after the last hit, so query characters must appear in order.
            ti = found + 1;
        }
        return score;
    }

    void render(UiContext ctx) {
        float v = open.update(MotionPreset.MENU.dt(ctx.dt));
        if (v <= 0.01f && !active) return;
        GuiPainter g = ctx.canvas;
        float sw = g.width(), sh = g.height();
        float ap = Math.max(0, Math.min(1, v));
        g.rect(0, 0, sw, sh, Colors.withAlpha(AccentTheme.tint(0xFF04030A), 0.35f * ap));
        g.captureBackdrop();
        x = sw / 2f - WIDTH / 2f;
        // The field slides into place: 54 px from the top when closed, 70 px when fully open.
        inputY = 70f - (1 - ap) * 16f;
        g.pushAlpha(ap);

        Widgets.surface(g, x, inputY, WIDTH, INPUT_H, 26f, 1f, 0.45f);
        g.icon("search", x + 28, inputY + INPUT_H / 2f, 18f, Palette.PURPLE);
        float tx = x + 52, ty = inputY + INPUT_H / 2f;
        String qs = query.toString();
        // The caret sits at the measured width of the query in the drawn font and size; caretMove
        // eases it so it glides after each keystroke.
        float caret = FontWeight.MEDIUM.measure(qs, 16f, 0);
        if (qs.isEmpty())
            g.text(FontWeight.MEDIUM, "Search modules…", tx, ty, 16f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        else {
            Translator.pause();
            g.text(FontWeight.MEDIUM, qs, tx, ty, 16f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            Translator.resume();
        }
        float caretX = caretMove.target(caret).update(MotionPreset.TOGGLE.dt(ctx.dt));
        // Solid for 0.5 s after the last keystroke, then a cosine starting at 1; negatives are
        // clamped to 0 below, so the caret is hidden for part of each cycle.
        float blink = ctx.time - lastType < 0.5f ? 1f : 0.5f + 0.5f * (float) Math.cos((ctx.time - lastType - 0.5f) * 5.5f);
        g.roundRect(tx + caretX + 1.5f, ty - 10f, 2f, 20f, 1f, Colors.withAlpha(Palette.MAGENTA, Math.max(0f, blink)));
        Widgets.keyCap(g, "Esc", x + WIDTH - 22 - 30f, ty, 9.5f, Palette.TEXT_2);

        listY = inputY + INPUT_H + 12;
        if (results.isEmpty()) {
            float h = 64f;
            Widgets.surface(g, x, listY, WIDTH, h, 20f, 1f, 0f);
            // The message is translated before the query is inserted, so the user's text never
            // passes through Translator.tr.
            String none = Translator.tr("No modules match “%s”").replace("%s", qs);
            Translator.pause();
            g.text(FontWeight.MEDIUM, none, x + WIDTH / 2, listY + h / 2, 13f, Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            Translator.resume();
        } else {
            // Six pixels of padding above and below the rows: three results give 3 × 50 + 12 = 162
            // px.
            float h = results.size() * ROW_H + 12;
            Widgets.surface(g, x, listY, WIDTH, h, 20f, 1f, 0f);
            float hy = listY + 6 + highlight.target(selected * ROW_H).update(MotionPreset.HOVER.dt(ctx.dt));
            g.roundRect(x + 6, hy, WIDTH - 12, ROW_H, 14f, 0x14FFFFFF);
            g.roundRectOutline(x + 6, hy, WIDTH - 12, ROW_H, 14f, 1f, 0x14FFFFFF);
            for (int i = 0; i < results.size(); i++) row(ctx, g, i, listY + 6 + i * ROW_H);
        }
        g.popAlpha();
    }

    private void row(UiContext ctx, GuiPainter g, int i, float y) {
        Module mod = results.get(i);
        // Rows fade in one after another: row i starts 0.02 later in CASCADE-scaled time and takes
        // 0.30, so row 3 is fully shown at 0.36.
        float re = Easing.EMPHASIZED.apply(Math.max(0, Math.min(1, ((ctx.time - resultsStart) * MotionPreset.CASCADE.speed() - i * 0.02f) / 0.30f)));
        // Hovering a row moves the keyboard selection onto it, so mouse and arrow keys share one
        // index.
        if (ctx.hover(rowKeys[i], x + 6, y, WIDTH - 12, ROW_H, UiContext.CursorType.HAND) && selected != i) selected = i;
        g.pushAlpha(re);
        float lift = (1 - re) * 6f;
        boolean sel = i == selected;

        Widgets.iconTile(g, x + 18, y + 9 + lift, 32, 10, mod.icon(), mod.switchedOn() ? 1f : 0f, sel ? 1f : 0f);
        g.text(FontWeight.SEMIBOLD, mod.name(), x + 62, y + ROW_H / 2 - 7 + lift, 14f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        g.text(FontWeight.REGULAR, Translator.tr(mod.category().displayName) + "  ·  " + Translator.tr(mod.description()), x + 62, y + ROW_H / 2 + 10 + lift, 11f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

        float right = x + WIDTH - 22;
        if (mod.toggleable()) {
            ToggleSwitch sw = switches.computeIfAbsent(mod, m -> new ToggleSwitch(m.switchedOn()));
            sw.render(ctx, right - 38, y + ROW_H / 2 - 11 + lift, 38, 22, mod.switchedOn(), sel, false);
        } else g.icon("chevron-right", right - 8, y + ROW_H / 2 + lift, 16f, sel ? Palette.TEXT : Palette.TEXT_3);
        g.popAlpha();
    }

    /**
     * close is true exactly on the paths that call hide; openSettings names the module whose
     * settings the caller should open, or is null.
     */
    record SearchResult(@Nullable Module openSettings, boolean close) {
        static final SearchResult NONE = new SearchResult(null, false);
    }

    SearchResult charTyped(int c, float time) {
        if (!active || Character.isISOControl(c)) return SearchResult.NONE;
        // The 40 limit counts UTF-16 units, so a character outside the Basic Multilingual Plane
        // uses two; once full, further typing is ignored without sound.
        if (query.length() < 40) {
            query.appendCodePoint(c);
            lastType = time;
            refresh(time);
            SoundPlayer.play(UiSound.TYPE);
        }
        return SearchResult.NONE;
    }

    SearchResult keyPressed(int key, boolean shift, boolean ctrl, float time) {
        if (!active) return SearchResult.NONE;
        switch (key) {
            case GLFW_KEY_ESCAPE -> {
                hide();
                return new SearchResult(null, true);
            }
            case GLFW_KEY_ENTER, GLFW_KEY_KP_ENTER -> {
                return activate(shift);
            }
            // Tab moves down and Shift+Tab up; Shift has no effect on the arrow keys.
            case GLFW_KEY_DOWN, GLFW_KEY_TAB -> move(shift && key == GLFW_KEY_TAB ? -1 : 1);
            case GLFW_KEY_UP -> move(-1);
            // Right arrow always opens the selected module's settings, even for toggleable ones;
            // with no results it does nothing.
            case GLFW_KEY_RIGHT -> {
                if (!results.isEmpty()) {
                    Module mod = results.get(selected);
                    hide();
                    return new SearchResult(mod, true);
                }
            }
            case GLFW_KEY_BACKSPACE -> {
                // Backspace on an empty query closes the palette.
                if (query.isEmpty()) {
                    hide();
                    return new SearchResult(null, true);
                }
                if (ctrl) query.setLength(0);
                else query.setLength(query.offsetByCodePoints(query.length(), -1));
                lastType = time;
                refresh(time);
                SoundPlayer.play(UiSound.TYPE, 0.9f);
            }
            default -> {
            }
        }
        return SearchResult.NONE;
    }

    private void move(int d) {
        if (results.isEmpty()) return;
        // Clamped at both ends without wrapping; the sound plays only when the index actually
        // changes.
        int n = Math.max(0, Math.min(results.size() - 1, selected + d));
        if (n != selected) {
            selected = n;
            SoundPlayer.play(UiSound.HOVER);
        }
    }

    private SearchResult activate(boolean secondary) {
        if (results.isEmpty()) {
            SoundPlayer.play(UiSound.DENY);
            return SearchResult.NONE;
        }
        Module mod = results.get(selected);
        // A plain activation toggles in place and leaves the palette open; the secondary form, or
        // a non-toggleable module, closes it and asks for the settings.
        if (!secondary && mod.toggleable()) {
            mod.toggle();
            SoundPlayer.play(mod.switchedOn() ? UiSound.TOGGLE_ON : UiSound.TOGGLE_OFF);
            return SearchResult.NONE;
        }
        hide();
        return new SearchResult(mod, true);
    }

    SearchResult mouseDown(float mx, float my, int button) {
        if (!active) return SearchResult.NONE;
        if (mx >= x && mx <= x + WIDTH && my >= listY && my <= listY + results.size() * ROW_H + 12) {
            // Subtracting the top padding maps y to a row; with three rows a click 160 px below
            // listY gives 154 / 50 = 3 and is rejected below.
            int i = (int) ((my - listY - 6) / ROW_H);
            if (i < 0 || i >= results.size()) return SearchResult.NONE;
            selected = i;
            // GLFW button 1 is the right mouse button, so right-click opens settings instead of
            // toggling.
            return activate(button == 1);
        }
        // Clicks on the input field keep the palette open; any other click outside the list closes
        // it.
        if (mx >= x && mx <= x + WIDTH && my >= inputY && my <= inputY + INPUT_H) return SearchResult.NONE;
        hide();
        return new SearchResult(null, true);
    }
}
