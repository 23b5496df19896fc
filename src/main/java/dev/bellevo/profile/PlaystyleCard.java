/*
 * Draws a card with a badge for the leading archetype and a radar polygon with one spoke per
 * PlayStyle. Each vertex's distance from the centre is animated by a spring toward that style's
 * score over lifetime stats. render runs every frame and advances the value and hover springs. It
 * stores vertex positions in px and py for the later fill, outline and dot passes. It also picks
 * the most-hovered label so that only one tooltip is drawn. All per-style arrays are indexed in
 * the same order as STYLES.
 */
package dev.bellevo.profile;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

/** The archetype label and playstyle radar, with each spoke explained on hover. */
final class PlaystyleCard {

    private static final ActivityStats.PlayStyle[] STYLES = ActivityStats.PlayStyle.values();
    private final Spring[] values = new Spring[STYLES.length];
    private final Spring[] hover = new Spring[STYLES.length];
    /**
     * Each label gets a distinct identity object as its hover key in UiContext.
     */
    private final Object[] keys = new Object[STYLES.length];
    /**
     * px and py are rewritten in the vertex pass each frame, before the fill, outline and dot
     * passes read them.
     */
    private final float[] px = new float[STYLES.length];
    private final float[] py = new float[STYLES.length];

    PlaystyleCard() {
        for (int i = 0; i < STYLES.length; i++) {
            values[i] = new Spring(0, 90, 13);
            hover[i] = Spring.smooth(0);
            keys[i] = new Object();
        }
    }

    void enter() {
        // Only the spoke springs are reset, so the polygon grows from the centre again; hover
        // springs keep their state.
        for (Spring value : values) value.snap(0);
    }

    void render(UiContext context, ProfileSnapshot snapshot, float x, float y, float w, float h, float time, float age, boolean interactive) {
        GuiPainter canvas = context.canvas;
        Widgets.card(canvas, x, y, w, h, 0);
        ActivityStats.PlayStyle lead = snapshot.archetype;
        Widgets.title(canvas, "Playstyle", lead == null ? "Play a little and your shape appears" : "Measured per hour you play", x, y);
        if (lead != null) {
            String name = "The " + lead.label;
            float tw = canvas.textWidth(FontWeight.SEMIBOLD, name, 12);
            float bw = tw + 34;
            float bh = 24;
            // The badge is right-aligned 20 px inside the card and centred on y + 30; its width
            // adds 34 to the text width to fit the icon and padding.
            float bx = x + w - 20 - bw;
            float by = y + 30 - bh / 2;
            canvas.roundRect(bx, by, bw, bh, bh / 2, Colors.withAlpha(Palette.MAGENTA, 0.14f));
            canvas.roundRectOutline(bx, by, bw, bh, bh / 2, 1, Colors.withAlpha(Palette.MAGENTA, 0.40f));
            canvas.icon(lead.icon, bx + 13, by + bh / 2, 12, AccentTheme.tint(0xFFF08CF7));
            canvas.textGradient(FontWeight.SEMIBOLD, name, bx + 24, by + bh / 2, 12, AccentTheme.tint(0xFFB9A2FF), AccentTheme.tint(0xFFF08CF7), HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0);
        }

        float cx = x + w / 2;
        // The centre sits in the middle of the area below the 60 px header, shifted down by 2.
        float cy = y + 60 + (h - 60) / 2 + 2;
        // The radius is the smaller of 30% of the width and half the remaining height minus 26,
        // which leaves room for the labels outside.
        float r = Math.min(w * 0.30f, (h - 60) / 2 - 26);
        // Targets stay at 0 until age passes 0.3, so the polygon only starts growing after that
        // point.
        boolean started = age > 0.3f;
        for (int i = 0; i < STYLES.length; i++) {
            double score = STYLES[i].score(snapshot.lifetime);
            // A score of 0 maps to 0.08, 0.5 to 0.54 and 1 to 1.0, so a style with a zero score
            // still shows a short stub.
            float target = started ? (float) (0.08 + 0.92 * score) : 0;
            values[i].target(target).update(MotionPreset.MENU.dt(context.dt) * 0.8f);
        }

        for (int ring = 1; ring <= 3; ring++) {
            // Three concentric rings sit at 1/3, 2/3 and the full radius, with the outer one
            // brighter.
            polygon(canvas, cx, cy, r * ring / 3, ring == 3 ? 0x1CFFFFFF : 0x0DFFFFFF);
        }
        for (int i = 0; i < STYLES.length; i++) {
            double a = angle(i);
            canvas.line(cx, cy, cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r, 1, 0x0DFFFFFF);
        }
        for (int i = 0; i < STYLES.length; i++) {
            double a = angle(i);
            // Negative spring values are clamped, so a vertex never crosses to the far side of the
            // centre.
            float level = Math.max(0, values[i].value());
            px[i] = cx + (float) Math.cos(a) * r * level;
            py[i] = cy + (float) Math.sin(a) * r * level;
        }
        int core = Colors.withAlpha(Palette.PURPLE, 0.10f);
        int edge = Colors.withAlpha(Palette.MAGENTA, 0.34f);
        for (int i = 0; i < STYLES.length; i++) {
            // The modulo wraps the last vertex back to the first, which closes the shape.
            int next = (i + 1) % STYLES.length;
            canvas.triangle(cx, cy, px[i], py[i], px[next], py[next], core, edge, edge);
        }
        for (int i = 0; i < STYLES.length; i++) {
            int next = (i + 1) % STYLES.length;
            canvas.line(px[i], py[i], px[next], py[next], 1.8f, AccentTheme.tint(0xFFB9A2FF), AccentTheme.tint(0xFFF08CF7));
        }

        int shown = -1;
        for (int i = 0; i < STYLES.length; i++) {
            float hoverValue = hover[i].value();
            float level = Math.max(0, values[i].value());
            // The glow brightens with hover and fades out for levels below 1/3.
            canvas.glowCircle(px[i], py[i], 2, 8 + hoverValue * 6, Colors.withAlpha(Palette.MAGENTA, (0.45f + 0.30f * hoverValue) * Math.min(1, level * 3)));
            canvas.circle(px[i], py[i], 1.2f + 2 * Math.min(1, level * 2.5f) + hoverValue, 0xFFFFFFFF);
        }

        for (int i = 0; i < STYLES.length; i++) {
            double a = angle(i);
            float lx = cx + (float) Math.cos(a) * (r + 22);
            // Labels sit 22 px beyond the radius horizontally but only 16 px vertically.
            float ly = cy + (float) Math.sin(a) * (r + 16);
            ActivityStats.PlayStyle style = STYLES[i];
            float tw = canvas.textWidth(FontWeight.MEDIUM, style.label, 10.5f);
            // The hit box is the label width plus 18 px on each side and 22 px tall; when not
            // interactive it is never hovered, so the hover springs ease back to 0.
            boolean hovered = interactive && context.hover(keys[i], lx - tw / 2 - 18, ly - 11, tw + 36, 22, UiContext.CursorType.ARROW);
            float hoverValue = hover[i].target(hovered ? 1 : 0).update(MotionPreset.HOVER.dt(context.dt));
            int color = style == lead ? Palette.TEXT : Colors.lerp(Palette.TEXT_2, Palette.TEXT, hoverValue);
            canvas.icon(style.icon, lx - tw / 2 - 8, ly, 11, style == lead ? AccentTheme.tint(0xFFF08CF7) : Colors.lerp(Palette.TEXT_3, AccentTheme.tint(0xFFB9A2FF), hoverValue));
            canvas.text(FontWeight.MEDIUM, style.label, lx + 6, ly, 10.5f, color, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            // The loop keeps the index with the largest hover value, so while one label fades out
            // and another fades in, only the stronger tooltip is shown.
            if (hoverValue > 0.01f && (shown < 0 || hoverValue > hover[shown].value())) shown = i;
        }
        if (shown >= 0) {
            ActivityStats.PlayStyle style = STYLES[shown];
            double a = angle(shown);
            float lx = cx + (float) Math.cos(a) * (r + 22);
            float ly = cy + (float) Math.sin(a) * (r + 16);
            // The hourly rate is rounded to a whole number before formatting.
            String rate = Format.count(Math.round(style.rate(snapshot.lifetime))) + " " + style.unit + " an hour";
            Widgets.tooltip(canvas, lx, ly - 10, style.label, rate, hover[shown].value());
        }
    }

    private void polygon(GuiPainter painter, float cx, float cy, float r, int color) {
        for (int i = 0; i < STYLES.length; i++) {
            double a = angle(i);
            // For the last spoke, angle(i + 1) is the first angle plus 2π, which closes the ring.
            double b = angle(i + 1);
            painter.line(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r, cx + (float) Math.cos(b) * r, cy + (float) Math.sin(b) * r, 1, color);
        }
    }

    private static double angle(int i) {
        // Spoke 0 points straight up, and later spokes step by 2π divided by the style count, e.g.
        // 72° apart for five styles.
        return -Math.PI / 2 + i * 2 * Math.PI / STYLES.length;
    }
}
