/*
 * Draws a category selector as a tilted elliptical orbit of planets around a logo, and morphs that
 * same picture into a centered top tab strip as the view progress goes from 0 to 1. One rotation
 * spring holds a fractional position; render turns each category's wrapped offset from it into an
 * angle on the ellipse, sorts by depth, and paints back planets, the logo core between the two
 * ring halves, front planets, then tabs and info text. render also caches every planet's center,
 * size and depth plus the logo box, and mouseDown, hitPlanet and renderTooltips read that cache,
 * so render must run before presses or tooltips. The drag methods drive the same spring directly:
 * mouseDown starts a drag, mouseDrag snaps the position, and mouseUp flings it to a whole index.
 */
package dev.bellevo.gui.cards;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.config.ConfigsScreen;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.texture.ImageTexture;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.module.Category;
import dev.bellevo.module.Modules;
import dev.bellevo.profile.ProfilePage;
import dev.bellevo.profile.Profiles;
import dev.bellevo.profile.SkinHead;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;

import java.util.Arrays;

/**
 * The category picker: categories around the logo in an orbit.
 * Positions, labels and layout all derive from one rotation spring, and
 * the whole mapping interpolates toward a top tab strip as 'view'
 * (morph progress) rises: the mark and the planets glide to their tab
 * slots while labels grow out of the circle, so the menu and its tabs
 * read as one continuous object.
 *
 * Scrolling or dragging turns the orbit; a click on the settled front
 * planet opens the category. Positions and sizes are cached each frame
 * so mouse presses hit-test the same geometry.
 */
final class OrbitMenu {
    /**
     * Category order is fixed once at class load, and every index in this class refers to this
     * array; an empty list would make each floorMod by N throw.
     */
    private static final Category[] CATS =
            Modules.shownCategories().toArray(Category[]::new);
    private static final int N = CATS.length;

    /**
     * Tab height, which is also the width of an inactive tab; an active tab grows by its label
     * width plus 26.
     */
    private static final float TAB_SIZE = 34f;
    private static final float TAB_GAP = 8f;
    /**
     * Ellipse rotation in radians, used both for planet positions and for the ring drawing so the
     * two stay aligned.
     */
    private static final float TILT = -0.16f;
    private static final float STAGGER = 0.035f;

    /**
     * Rotation in category units: integer targets are category indices, and values outside 0..N-1
     * are allowed because every read goes through floorMod or wrap.
     */
    private final Spring pos;

    private final Spring[] hover = new Spring[N];
    private final Spring[] tabActive = new Spring[N];
    private final Spring homeHover = Spring.smooth(0f);

    /**
     * Identity objects handed to the UI context so hover claims can tell the planets and the logo
     * apart.
     */
    private final Object[] keys = new Object[N];
    private final Object homeKey = new Object();

    private final ImageTexture mark;
    private final ImageTexture wordmark;

    /**
     * Index last seen at the front; the tick sound plays only when this changes.
     */
    private int lastFront;

    private boolean dragging;
    private boolean dragMoved;
    private float dragStartX, dragStartPos, dragLastX;
    private long dragLastTime;
    private float dragVelocity;

    /**
     * Geometry cached by the last render: centers, full width and height, and depth, which is
     * forced to 1 in tab mode.
     */
    private final float[] gx = new float[N];
    private final float[] gy = new float[N];
    private final float[] gw = new float[N];
    private final float[] gh = new float[N];
    private final float[] gDepth = new float[N];
    private float homeX, homeY, homeW, homeH;
    /**
     * Pixels of drag per category step, recomputed every render; 200 only applies if a drag
     * happens before the first frame.
     */
    private float spacing = 200f;
    private float view;
    private Category hitCategory;

    OrbitMenu(Category initial, ImageTexture mark, ImageTexture wordmark) {
        this.mark = mark;
        this.wordmark = wordmark;
        int idx = index(initial);
        // The spring starts 0.8 behind the initial index and targets it, so the orbit swings into
        // place on open; for index 2 it starts at 1.2.
        this.pos = new Spring(idx - 0.8f, 150f, 21f);
        pos.target(idx);
        this.lastFront = idx;
        for (int i = 0; i < N; i++) {
            hover[i] = Spring.smooth(0f);
            tabActive[i] = Spring.snappy(0f);
            keys[i] = new Object();
        }
    }

    /**
     * Reads the target rather than the current value, so this is where rotation will settle; a
     * target of -1 with N=6 gives index 5.
     */
    Category front() {
        return CATS[Math.floorMod(Math.round(pos.target()), N)];
    }

    /**
     * A category missing from the shown list maps to index 0.
     */
    private static int index(Category c) {
        for (int i = 0; i < N; i++) if (CATS[i] == c) return i;
        return 0;
    }

    static Category next(Category c, int delta) {
        return CATS[Math.floorMod(index(c) + delta, N)];
    }

    /**
     * Rounding the target first keeps repeated steps on whole indices even after a fling has left
     * a fractional target.
     */
    void rotate(int steps) {
        pos.target(Math.round(pos.target()) + steps);
    }

    /**
     * Takes the shortest way round the circle. With N=6, cur=7 (index 1) and idx=5, delta is 4,
     * which is over 3, so it becomes -2 and the target is 5. An exact half turn stays positive.
     */
    void focus(Category c) {
        int cur = Math.round(pos.target());
        int idx = index(c);
        int delta = Math.floorMod(idx - Math.floorMod(cur, N), N);
        if (delta > N / 2) delta -= N;
        pos.target(cur + delta);
    }

    boolean dragging() { return dragging; }

    /**
     * Jumps with no animation and updates lastFront as well, so no tick sound plays for the jump.
     */
    void snapTo(Category c) {
        pos.snap(index(c));
        lastFront = index(c);
    }

    boolean settled() {
        return !dragging && Math.abs(pos.value() - pos.target()) < 0.12f;
    }

    /**
     * view 0 is the orbit and 1 is the tab strip; open scales the fade-in.
     */
    void render(UiContext ui, float open, float view, Category selected) {
        this.view = view;
        GuiPainter g = ui.canvas;
        float w = g.width(), h = g.height();
        float time = ui.time;
        boolean reduced = MotionPreset.reduced();

        // While dragging, the spring is not stepped, because mouseDrag snaps it directly.
        float p = dragging ? pos.value() : pos.update(MotionPreset.ORBIT.dt(ui.dt));
        int front = Math.floorMod(Math.round(p), N);
        if (front != lastFront) {
            lastFront = front;
            if (view < 0.5f && open > 0.9f) SoundPlayer.play(UiSound.ORBIT_TICK);
        }

        float cx = w * 0.5f;
        float cy = h * 0.44f;
        // The radius is capped by both width and height so the ellipse fits, and the ellipse is
        // flattened to 30% height. While opening it starts at 84% size.
        float rx = Math.min(w * 0.31f, h * 0.62f);
        float ry = rx * 0.3f;
        float opening = (0.84f + 0.16f * open);
        // With rx=300 and N=6, spacing is 300·0.866 ≈ 260 px of drag per category.
        spacing = rx * (float) Math.sin(2 * Math.PI / N);

        float ct = (float) Math.cos(TILT), st = (float) Math.sin(TILT);
        float tabY = 40f;
        float[] tw = new float[N];
        // Strip width is all the gaps plus each tab's current width, so the strip re-centers as
        // the active tab's label grows.
        float stripW = TAB_GAP * (N - 1);
        for (int i = 0; i < N; i++) {
            float a = tabActive[i].target(CATS[i] == selected && view > 0.5f ? 1 : 0)
                          .update(MotionPreset.TOGGLE.dt(ui.dt));
            float name = FontWeight.SEMIBOLD.width(CATS[i].displayName, 13);
            tw[i] = TAB_SIZE + (name + 26) * a;
            stripW += tw[i];
        }
        // tx starts at the strip's left edge and is advanced tab by tab in the next loop.
        float tx = w / 2f - stripW / 2f;
        int activeIdx = index(selected);

        Integer[] order = new Integer[N];
        float[] depth = new float[N];
        float[] focus = new float[N];
        float[] alpha = new float[N];
        float[] ox = new float[N], oy = new float[N], osize = new float[N];
        float[] tabxc = new float[N];
        for (int i = 0; i < N; i++) {
            order[i] = i;
            // rel is the signed offset from the front. Angle π/2 puts rel 0 where sin is 1, giving
            // depth 1, the nearest point. With N=6 and rel 3 the angle is 3π/2 and the depth is 0,
            // the farthest back.
            float rel = wrap(i - p);
            double theta = Math.PI / 2 + rel * 2f * Math.PI / N;
            float lx = (float) Math.cos(theta) * rx * opening;
            float ly = (float) Math.sin(theta) * ry * opening;
            // Rotates the ellipse point by TILT around the center.
            ox[i] = cx + lx * ct - ly * st;
            oy[i] = cy + lx * st + ly * ct;
            depth[i] = (float) (Math.sin(theta) + 1) / 2f;
            // focus is 1 at the front and falls to 0 at an offset of 0.55.
            focus[i] = Math.max(0f, 1f - Math.abs(rel) / 0.55f);
            // Radius runs from 31·0.56 at the back to 31 at the front, plus up to 3 for focus and
            // 2.5 for hover.
            osize[i] = 31f * (0.56f + 0.44f * depth[i]) + focus[i] * 3f + hover[i].value() * 2.5f;

            tabxc[i] = tx + tw[i] / 2f;
            tx += tw[i] + TAB_GAP;

            // Staggered fade-in: a planet farther from the front appears slightly later, and the
            // front planet is fully shown by open 0.8.
            float prev = smooth(open * 1.25f - Math.abs(rel) * 0.06f);
            alpha[i] = (0.3f + 0.7f * depth[i] * depth[i]) * prev;

            // The cache switches to tab geometry as soon as view passes one half, even though
            // drawing is still morphing.
            boolean tabs = view > 0.5f;
            gx[i] = tabs ? tabxc[i] : ox[i];
            gy[i] = tabs ? tabY : oy[i];
            gw[i] = tabs ? tw[i] : osize[i] * 2f;
            gh[i] = tabs ? TAB_SIZE : osize[i] * 2f;
            gDepth[i] = tabs ? 1f : depth[i];
        }

        // Sorted from back to front for painter's order; hover testing walks this order in
        // reverse.
        Arrays.sort(order, (a, b) -> Float.compare(depth[a], depth[b]));

        int hovered = -1;
        // Hover is tested only near either end of the morph, where the cached geometry matches
        // what is drawn. Faint orbit planets, with alpha up to 0.2, are skipped.
        if (view < 0.05f || view > 0.95f) {
            for (int k = N - 1; k >= 0; k--) {
                int i = order[k];
                if ((view > 0.5f || alpha[i] > 0.2f) && hitPlanet(i, ui.mouseX, ui.mouseY) && !ui.masked()) {
                    hovered = i;
                    break;
                }
            }
        }
        if (hovered >= 0 && !dragging) ui.claim(keys[hovered], UiContext.CursorType.HAND);
        for (int i = 0; i < N; i++) hover[i].target(i == hovered && !dragging ? 1 : 0)
                                             .update(MotionPreset.HOVER.dt(ui.dt));

        // Labels and orbit fade complete at view 0.55, ahead of the main ease.
        float vEase = smooth(view);
        float labelEase = smooth(view / 0.55f);

        // The ring fades quadratically as the morph proceeds.
        float edge = (1f - vEase) * (1f - vEase) * open;
        // The back half of the ring is drawn before the core and the front half after it, so the
        // logo sits inside the orbit.
        ring(g, cx, cy, rx * opening, ry * opening, edge, false);

        for (int k = 0; k < N; k++) {
            int i = order[k];
            if (depth[i] >= 0.5f) continue;
            // Once the morph starts, the active category is skipped here because it is drawn as
            // the travelling planet below.
            if (i == activeIdx && view > 0.001f) continue;
            orbitPlanet(g, i, ox[i], oy[i], osize[i], focus[i], alpha[i] * (1f - labelEase), labelEase, cx, cy, depth[i]);
        }

        core(ui, g, cx, cy, vEase, open, time, reduced, tabY);
        ring(g, cx, cy, rx * opening, ry * opening, edge, true);

        for (int k = 0; k < N; k++) {
            int i = order[k];
            if (depth[i] < 0.5f) continue;
            if (i == activeIdx && view > 0.001f) continue;
            orbitPlanet(g, i, ox[i], oy[i], osize[i], focus[i], alpha[i] * (1f - labelEase), labelEase, cx, cy, depth[i]);
        }

        // Tabs appear staggered by distance from the active one. For d=2 a tab starts at view
        // 0.39, finishes at 0.84, and slides down from 8 px above its slot.
        if (view > 0.001f) {
            for (int i = 0; i < N; i++) {
                if (i == activeIdx) continue;
                float d = Math.abs(i - activeIdx);
                float e = smooth((view - 0.3f - d * 0.045f) / 0.45f);
                if (e <= 0.005f) continue;
                float diam = 0.6f + 0.4f * e;
                planet(g, i, tabxc[i], tabY - (1f - e) * 8f, tw[i] * diam, TAB_SIZE * diam, 0f, open * e, 1f);
            }
            // Only the active planet travels continuously from its orbit spot to its tab slot.
            float fx = lerp(ox[activeIdx], tabxc[activeIdx], vEase);
            float fy = lerp(oy[activeIdx], tabY, vEase);
            float fw = lerp(osize[activeIdx] * 2f, tw[activeIdx], vEase);
            float fh = lerp(osize[activeIdx] * 2f, TAB_SIZE, vEase);
            planet(g, activeIdx, fx, fy, fw, fh, lerp(focus[activeIdx], 0f, vEase),
                   lerp(alpha[activeIdx], open, vEase), vEase);
        }

        // The info text and the hint line are gone by view 0.4.
        float infoEase = (1f - smooth(view / 0.4f)) * open;
        if (infoEase > 0.01f) {
            info(g, cx, cy + ry * opening + 64f, p, infoEase);
            g.text(FontWeight.MEDIUM, "Scroll or drag to turn  ·  Enter to open  ·  Type to search", cx, h - 26f, 10.5f,
                    Colors.withAlpha(Palette.TEXT_3, infoEase),
                    HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }
    }

    /**
     * Shows only once tabs are almost fully shown, using the cached tab centers. The selected tab
     * is skipped since its label is already visible.
     */
    void renderTooltips(UiContext ui, float open, Category selected) {
        if (view < 0.9f) return;
        GuiPainter g = ui.canvas;
        for (int i = 0; i < N; i++) {
            float a = hover[i].value();
            if (CATS[i] == selected || a < 0.02f) continue;
            String name = CATS[i].displayName;
            float name_w = FontWeight.MEDIUM.width(name, 11.5f);
            float w = name_w + 20, bh = 24;
            // The bubble sits below the tab and rises 4 px into place as hover grows.
            float lx = gx[i] - w / 2f, ly = gy[i] + TAB_SIZE / 2f + 9f - (1f - a) * 4f;
            g.pushAlpha(Math.min(1f, a) * open);
            g.shadow(lx, ly, w, bh, 8f, 14f, 0f, 0f, 4f, 0x66000000);
            g.roundRect(lx, ly, w, bh, 8f, AccentTheme.tint(0xF2161229));
            g.roundRectOutline(lx, ly, w, bh, 8f, 1f, 0x1FFFFFFF);
            g.text(FontWeight.MEDIUM, name, gx[i], ly + bh / 2f, 11.5f,
                    Palette.TEXT, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            g.popAlpha();
        }
    }

    /**
     * Draws one half of the ellipse: the canvas is rotated by TILT and squashed by ry/rx, so a
     * circular arc of radius rx becomes the tilted ellipse. The front half is brighter and gets an
     * extra wide faint arc.
     */
    private void ring(GuiPainter g, float cx, float cy, float rx, float ry, float edge, boolean front) {
        if (edge <= 0.01f) return;
        g.push();
        g.translate(cx, cy);
        g.rotate(TILT);
        g.scale(1f, ry / rx);
        int from = Colors.withAlpha(Palette.PURPLE, (front ? 0.75f : 0.22f) * edge);
        int to = Colors.withAlpha(Palette.INDIGO, (front ? 0.45f : 0.14f) * edge);
        if (front) {
            g.arc(0, 0, rx, 2.2f, 0f, 180f, from, to, false);
            g.arc(0, 0, rx, 9f, 20f, 140f, Colors.withAlpha(Palette.MAGENTA, 0.07f * edge),
                    Colors.withAlpha(Palette.VIOLET, 0f), false);
        } else {
            g.arc(0, 0, rx, 2f, 180f, 180f, to, from, false);
        }
        g.pop();
    }

    /**
     * lean pulls the planet 18% toward the center x and 12% toward y=40, and shrinks it by 30%.
     * size is a radius, so it is doubled for planet.
     */
    private void orbitPlanet(GuiPainter g, int i, float x, float y, float size, float focus, float alpha,
                             float lean, float cx, float cy, float depth) {
        if (alpha <= 0.01f) return;
        float px = x + (cx - x) * 0.18f * lean;
        float py = y + (40f - y) * 0.12f * lean;
        float pshrink = 1f - 0.3f * lean;
        planet(g, i, px, py, size * 2f * pshrink, size * 2f * pshrink, focus, alpha, 0f);
        // Names appear only on the near half of the orbit (depth above 0.5), fade out at the
        // focused planet, and vanish as lean grows.
        float name = (1f - focus) * Math.max(0f, depth * 2f - 1f) * (1f - lean);
        if (name > 0.01f) {
            g.text(FontWeight.SEMIBOLD, CATS[i].displayName, px, py + size * pshrink + 14f, 11f,
                    Colors.withAlpha(Palette.TEXT_2, alpha * name * (0.55f + 0.45f * hover[i].value())),
                    HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }
    }

    /**
     * e blends the orbit look (0, a circle) into the tab look (1, a pill). The highlight fill
     * mixes focus with tab activity, and the circle and pill layers cross-fade by e.
     */
    private void planet(GuiPainter g, int i, float x, float y, float w, float h, float focus, float alpha, float e) {
        if (alpha <= 0.01f) return;
        Category cat = CATS[i];
        float r = h / 2f;
        float hover = this.hover[i].value();
        float active = tabActive[i].value();
        float fill = lerp(focus, active, e);

        g.pushAlpha(alpha);
        if (fill > 0.01f) {
            g.glow(x - w / 2f, y - h / 2f, w, h, r, lerp(34f, 16f, e), Colors.withAlpha(Palette.MAGENTA, 0.38f * fill));
        }
        if (e < 0.999f) {
            g.pushAlpha(1f - e);
            // The circle is left-aligned in the box; in orbit mode w equals h, so it is centered.
            g.circleRadial(x - w / 2f + r, y, r, AccentTheme.tint(0xFF2C2350), AccentTheme.tint(0xFF120E26));
            g.popAlpha();
        }
        if (e > 0.001f) {
            g.pushAlpha(e);
            g.roundRect(x - w / 2f, y - h / 2f, w, h, r, Colors.lerp(0x12FFFFFF, 0x1EFFFFFF, hover));
            g.popAlpha();
        }
        if (fill > 0.01f) {
            g.pushAlpha(fill);
            g.roundRectGradient(x - w / 2f, y - h / 2f, w, h, r, 135f, Palette.INDIGO, Palette.MAGENTA);
            g.popAlpha();
        }
        g.roundRectCorners(x - w / 2f, y - h / 2f, w, h, r,
                0x24FFFFFF, 0x10FFFFFF, 0x00FFFFFF, 0x04FFFFFF);
        g.roundRectOutline(x - w / 2f, y - h / 2f, w, h, r, 1f,
                Colors.lerp(0x1CFFFFFF, 0x4DFFFFFF, Math.max(hover, fill * 0.6f)));

        float isize = lerp(h * 0.4f, 16f, e);
        // For an active tab at e=1 the icon sits 17 px from the pill's left edge, which leaves
        // room for the label starting at left plus 32.
        float iaimX = x + (-w / 2f + 17f) * active * e;
        int icol = Colors.lerp(Colors.lerp(Palette.TEXT_2, Palette.TEXT, hover), Palette.TEXT, fill);
        float hsize = lerp(h * 0.7f, 20f, e);
        // The profile planet shows the player's face when one is available, else the category icon.
        if (cat == Category.PROFILE
                && SkinHead.face(g, iaimX - hsize / 2f, y - hsize / 2f, hsize, hsize / 2f, 0xFFFFFFFF)) {
            g.ring(iaimX, y, hsize / 2f, 1.2f, Colors.withAlpha(0xFFFFFFFF, 0.2f + 0.3f * Math.max(hover, fill)));
        } else {
            g.icon(cat.icon, iaimX, y, isize, icol);
        }

        float lab = active * e;
        if (lab > 0.01f) {
            g.pushClip(x - w / 2f, y - h / 2f, w, h, r);
            g.text(FontWeight.SEMIBOLD, cat.displayName, x - w / 2f + 34f - 2f, y, 13f,
                    Colors.withAlpha(Palette.TEXT, lab),
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            g.popClip();
        }
        g.popAlpha();
    }

    /**
     * e is the eased view. The logo shrinks from about 150 to 30 tall and moves to the top left,
     * and its box is cached for mouseDown. Hover counts only when e is above 0.9.
     */
    private void core(UiContext ui, GuiPainter g, float cx, float cy, float e, float open, float time, boolean reduced, float tabY) {
        float bob = reduced ? 0f : (float) Math.sin(time * 1.15) * 4f * (1f - e);
        float orbitH = 150f * (0.9f + 0.1f * open);
        float sizeOut = lerp(orbitH, 30f, e);
        float mw = sizeOut * mark.aspect(), mh = sizeOut;
        // The end x is the left edge 36 plus half the width of a 30-tall logo.
        float mx = lerp(cx, 36f + 30f * mark.aspect() / 2f, e);
        float my = lerp(cy - 8f + bob, tabY, e);
        homeX = mx - mw / 2f;
        homeY = my - mh / 2f;
        homeW = mw;
        homeH = mh;

        boolean hot = e > 0.9f && ui.hover(homeKey, homeX - 6f, homeY - 6f, mw + 12f, mh + 12f, UiContext.CursorType.HAND);
        float hov = homeHover.target(hot ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
        float breathe = reduced ? 0.85f : 0.78f + 0.22f * (float) Math.sin(time * 1.8);

        g.pushAlpha(open);
        g.glowCircle(mx, my + mh * 0.05f, mh * 0.36f, mh * 1.05f,
                Colors.withAlpha(AccentTheme.logoTint(0xFFD129F5), (0.2f + 0.12f * hov) * breathe));
        g.glowCircle(mx, my, mh * 0.2f, mh * 0.6f, Colors.withAlpha(AccentTheme.logoTint(0xFF880FF9), 0.16f * breathe));

        g.push();
        g.scaleAround(1f + hov * 0.06f, mx, my);
        g.logo(mark, mx - mw / 2f, my - mh / 2f, mw, mh, 0xFFFFFFFF);
        g.pop();

        // The large centered wordmark fades out by e=0.35. The small one beside the logo fades in
        // from e=0.6 to 1, sliding 8 px from the left.
        float sub = (1f - smooth(e / 0.35f)) * open;
        if (sub > 0.01f) {
            float sh = 13f, sw = sh * wordmark.aspect();
            g.image(wordmark, cx - sw / 2f, 30f, sw, sh, 0f, Colors.withAlpha(0xFFFFFFFF, 0.92f * sub));
        }
        float stomName = smooth((e - 0.6f) / 0.4f);
        if (stomName > 0.01f) {
            float nh = 10.5f, nw = nh * wordmark.aspect();
            g.image(wordmark, homeX + mw + 12f - (1f - stomName) * 8f, tabY - nh / 2f, nw, nh, 0f,
                    Colors.withAlpha(0xFFFFFFFF, 0.9f * stomName));
        }
        g.popAlpha();
    }

    private void info(GuiPainter g, float cx, float y, float p, float a) {
        int idx = Math.round(p);
        // At p=2.2, nearness is 1−0.44=0.56, the alpha factor is 0.31, and the text sits 2.6 px
        // lower; the text is fully faded by about 0.45 from a whole index.
        float nearness = 1f - Math.min(1f, Math.abs(p - idx) * 2.2f);
        Category cat = CATS[Math.floorMod(idx, N)];
        float aEase = a * nearness * nearness;
        if (aEase <= 0.01f) return;
        float slide = (1f - nearness) * 6f;
        g.text(FontWeight.BOLD, cat.displayName, cx, y + slide, 32f,
                Colors.withAlpha(Palette.TEXT, aEase), HorizontalAlign.CENTER, VerticalAlign.TOP, -0.01f);
        g.text(FontWeight.REGULAR, cat.tagline, cx, y + 44f + slide, 13.5f,
                Colors.withAlpha(Palette.TEXT_2, aEase), HorizontalAlign.CENTER, VerticalAlign.TOP);
        // Only profile and configs get a status pill, whose dot is lit when a profile is live or a
        // config is in use.
        if (cat == Category.PROFILE || cat == Category.CONFIGS) {
            boolean prof = cat == Category.PROFILE;
            boolean active = prof ? Profiles.live() != null : ConfigsScreen.inUse() > 0;
            String name = prof ? ProfilePage.orbitLine() : ConfigsScreen.orbitLine();
            float nw = g.textWidth(FontWeight.MEDIUM, name, 11.5f);
            float pillW = nw + 30f, pillH = 26f;
            float py = y + 74f + slide;
            g.pushAlpha(aEase);
            g.roundRect(cx - pillW / 2f, py, pillW, pillH, pillH / 2f, 0x14FFFFFF);
            g.roundRectOutline(cx - pillW / 2f, py, pillW, pillH, pillH / 2f, 1f, 0x1CFFFFFF);
            g.circle(cx - pillW / 2f + 13f, py + pillH / 2f, 2.6f, active ? Palette.MAGENTA : Palette.TEXT_3);
            g.text(FontWeight.MEDIUM, name, cx + 5f, py + pillH / 2f, 11.5f,
                    Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            g.popAlpha();
        }
    }

    enum Press { NONE, OPEN_FRONT, FOCUS, TAB, HOME, DRAG }

    Category hitCategory() { return hitCategory; }

    /**
     * Checks in priority order: the logo box in tab mode, then the deepest hit planet, then a drag
     * start in orbit mode, all against the geometry cached by the last render. OPEN_FRONT needs
     * the hit to be the target front with the spring within 0.35 of it. Otherwise the result is
     * FOCUS.
     */
    Press mouseDown(float mx, float my) {
        if (view > 0.5f && mx >= homeX - 6 && mx <= homeX + homeW + 6 && my >= homeY - 6 && my <= homeY + homeH + 6) {
            return Press.HOME;
        }
        int best = -1;
        float bestDepth = -1f;
        for (int i = 0; i < N; i++) {
            if (hitPlanet(i, mx, my) && gDepth[i] > bestDepth) {
                bestDepth = gDepth[i];
                best = i;
            }
        }
        if (best >= 0) {
            hitCategory = CATS[best];
            if (view > 0.5f) return Press.TAB;
            return CATS[best] == front() && Math.abs(pos.value() - pos.target()) < 0.35f
                    ? Press.OPEN_FRONT : Press.FOCUS;
        }
        // In tab mode a press on empty space returns NONE and starts no drag.
        if (view < 0.5f) {
            dragging = true;
            dragMoved = false;
            dragStartX = dragLastX = mx;
            dragStartPos = pos.value();
            dragLastTime = System.nanoTime();
            dragVelocity = 0f;
            return Press.DRAG;
        }
        return Press.NONE;
    }

    void mouseDrag(float mx) {
        if (!dragging) return;
        if (Math.abs(mx - dragStartX) > 4f) dragMoved = true;
        // The position follows the pointer, so moving left by spacing pixels advances one
        // category; with spacing 260, moving 26 px left adds 0.1.
        float p = dragStartPos - (mx - dragStartX) / spacing;
        long now = System.nanoTime();
        // The 1 ms floor avoids dividing by zero when two events share a timestamp. Velocity is in
        // categories per second, smoothed 60/40 with the previous value.
        float dt = Math.max(0.001f, (now - dragLastTime) / 1e9f);
        float vel = -(mx - dragLastX) / spacing / dt;
        dragVelocity = dragVelocity * 0.6f + vel * 0.4f;
        dragLastX = mx;
        dragLastTime = now;
        pos.snap(p);
    }

    boolean mouseUp() {
        if (!dragging) return false;
        dragging = false;
        float p = pos.value();
        // The fling adds 0.18 s of velocity, clamped to ±2.5 categories, and the spring targets
        // the rounded result. At p=1.3 with velocity 10 the kick is 1.8, so the target is
        // round(3.1)=3. The return value tells the caller whether the pointer moved more than 4
        // px.
        float kick = Math.max(-2.5f, Math.min(2.5f, dragVelocity * 0.18f));
        pos.snap(p).impulse(dragVelocity * 0.5f).target(Math.round(p + kick));
        return dragMoved;
    }

    /**
     * In orbit mode the hit area is a circle with 5 px of slack; in tab mode it is the exact pill
     * rectangle.
     */
    private boolean hitPlanet(int i, float mx, float my) {
        float w = gw[i], h = gh[i];
        if (view < 0.5f) {
            float r = h / 2f + 5f;
            float dx = mx - gx[i], dy = my - gy[i];
            return dx * dx + dy * dy <= r * r;
        }
        return mx >= gx[i] - w / 2f && mx <= gx[i] + w / 2f && my >= gy[i] - h / 2f && my <= gy[i] + h / 2f;
    }

    /**
     * Java's % keeps the sign of the dividend, so the result is folded into roughly ±N/2. With
     * N=6, -4.5 becomes 1.5.
     */
    private static float wrap(float d) {
        float r = d % N;
        if (r > N / 2f) r -= N;
        else if (r < -N / 2f) r += N;
        return r;
    }

    /**
     * smooth clamps t to 0..1 and applies smoothstep; lerp does not clamp.
     */
    private static float smooth(float t) { t = t < 0 ? 0 : Math.min(t, 1); return t * t * (3 - 2 * t); }
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
