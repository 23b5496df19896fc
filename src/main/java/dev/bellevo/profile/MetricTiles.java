/*
 * Draws a row of cards, one per MetricType, each with a staggered entrance, a hover lift, a
 * lifetime value that counts up, a trend chip and a 14-day sparkline. render lays out the cards
 * and animates them, tile draws one card's content, and trend and sparkline draw the pieces within
 * it. The springs, hover keys and point buffers belong to the instance and are reused every frame,
 * so one instance should live across frames to keep its hover motion.
 */
package dev.bellevo.profile;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

import java.util.Locale;

final class MetricTiles {
    static final float HEIGHT = 124;
    private static final float GAP = 14;
    /**
     * Enum order is the card order, left to right.
     */
    private static final MetricType[] METRICS = MetricType.values();
    private static final int DAYS = 14;

    // Hover animation and hover key per card
    private final Spring[] hover = new Spring[METRICS.length];
    /**
     * Each card has a stable identity object, so context.hover matches the same card from frame to
     * frame.
     */
    private final Object[] keys = new Object[METRICS.length];
    private final float[] xs = new float[DAYS];
    private final float[] ys = new float[DAYS];
    // 53 = 13 segments * 4 samples + 1, the output size of Curves.smooth
    private final float[] curveX = new float[53];
    private final float[] curveY = new float[53];

    MetricTiles() {
        for (int i = 0; i < METRICS.length; i++) {
            hover[i] = Spring.smooth(0);
            keys[i] = new Object();
        }
    }

    void render(UiContext context, ProfileSnapshot snapshot, float x, float y, float width,
                float enter, boolean interactive) {
        GuiPainter canvas = context.canvas;
        // With width 900 there are 3 gaps of 14 between the 4 cards, so each card is (900 - 42) /
        // 4 = 214.5 wide.
        float cardW = (width - GAP * (METRICS.length - 1)) / METRICS.length;
        float dt = context.dt;
        for (int i = 0; i < METRICS.length; i++) {
            // Card i starts its entrance at enter 0.08 + 0.06 × i and completes 0.55 later, so
            // card 0 runs from 0.08 to 0.63 and card 3 from 0.26 to 0.81.
            float t = Easing.EMPHASIZED.apply(Curves.clamp01((enter - 0.08f - i * 0.06f) / 0.55f));
            // A card that is still invisible is skipped entirely, and its hover spring is not
            // advanced.
            if (t <= 0.005f) {
                continue;
            }
            float cx = x + i * (cardW + GAP);
            // Hover uses the plain arrow cursor
            boolean hovered = interactive && context.hover(keys[i], cx, y, cardW, HEIGHT, UiContext.CursorType.ARROW);
            float hv = hover[i].target(hovered ? 1 : 0).update(MotionPreset.HOVER.dt(dt));

            canvas.push();
            // The card rises from 14 px below as t reaches 1 and lifts another 2 px at full hover.
            // The push and pop pairs must stay matched around tile.
            canvas.translate(0, (1 - t) * 14 - hv * 2);
            canvas.pushAlpha(t);
            // Content progress trails the card's fade by a further 0.02, so the count-up and
            // sparkline start after the card appears.
            tile(canvas, snapshot, METRICS[i], cx, y, cardW, hv, enter - 0.1f - i * 0.06f);
            canvas.popAlpha();
            canvas.pop();
        }
    }

    private void tile(GuiPainter canvas, ProfileSnapshot snapshot, MetricType metric,
                      float x, float y, float width, float hv, float progress) {
        Widgets.card(canvas, x, y, width, HEIGHT, hv);

        // Label row: icon badge + caps label, signed trend chip on the right
        float pad = 16;
        float badge = 26;
        // The badge fill brightens with hover.
        canvas.roundRect(x + pad, y + pad, badge, badge, 8, Colors.lerp(0x12FFFFFF, 0x1CFFFFFF, hv));
        canvas.roundRectOutline(x + pad, y + pad, badge, badge, 8, 1, 0x14FFFFFF);
        canvas.icon(metric.icon, x + pad + badge / 2, y + pad + badge / 2, 13.5f,
                AccentTheme.tint(Curves.LINE_FROM));
        Widgets.label(canvas, metric.label.toUpperCase(Locale.ROOT),
                x + pad + badge + 10, y + pad + badge / 2, Palette.TEXT_3, HorizontalAlign.LEFT);

        trend(canvas, snapshot, metric, x + width - pad, y + pad + badge / 2);

        // The lifetime value counts up as the card enters
        double value = Curves.countUp(metric.of(snapshot.lifetime), (progress - 0.05f) / 0.9f);
        canvas.text(FontWeight.BOLD, metric.format(value), x + pad, y + 54, 23,
                Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.TOP, -0.01f);

        // Combat shows K/D and this week's kills instead.
        String sub = metric.format(metric.of(snapshot.week)) + " this week";
        if (metric == MetricType.COMBAT) {
            int deaths = snapshot.lifetime.deaths;
            // With no deaths the K/D shows the kill count itself. Otherwise it has two decimals,
            // so 37 kills over 12 deaths gives "3.08".
            String kd = deaths == 0
                    ? Format.count(snapshot.lifetime.kills)
                    : String.format(Locale.ROOT, "%.2f", snapshot.lifetime.kills / (double) deaths);
            sub = "K/D " + kd + "  \u00b7  " + Format.count(snapshot.week.allKills()) + " this week";
        }

        canvas.text(FontWeight.REGULAR, sub, x + pad, y + 84, 11, Palette.TEXT_2,
                HorizontalAlign.LEFT, VerticalAlign.TOP);

        // Sparkline along the card's bottom edge, clipped to the card's rounded bounds.
        canvas.pushClip(x, y, width, HEIGHT, 18);
        sparkline(canvas, snapshot, metric, x, y + HEIGHT - 24, width, 20, progress);
        canvas.popClip();
    }

    private void trend(GuiPainter canvas, ProfileSnapshot snapshot, MetricType metric, float right, float cy) {
        double trend = snapshot.trend(metric);
        // No chip when there is no trend or it rounds to zero
        if (Double.isNaN(trend) || Math.abs(trend) < 0.005) {
            return;
        }

        boolean up = trend > 0;
        // Clamped to \u00b1999%
        String text = Format.percent(Math.max(-9.99, Math.min(9.99, trend)));
        float textW = canvas.textWidth(FontWeight.SEMIBOLD, text, 10);
        float h = 18;
        // The extra 26 px holds the icon, centred 11 px from the left edge, and the 7 px right
        // inset of the text.
        float w = textW + 26;
        // A rise uses the accent tint on a magenta wash, and a fall uses neutral grey on a faint
        // white wash.
        int tone = up ? AccentTheme.tint(Curves.LINE_TO) : Palette.TEXT_3;
        canvas.roundRect(right - w, cy - h / 2, w, h, h / 2,
                Colors.withAlpha(up ? Palette.MAGENTA : 0xFFFFFFFF, up ? 0.14f : 0.06f));
        canvas.icon(up ? "trending-up" : "trending-down", right - w + 11, cy, 11, tone);
        canvas.text(FontWeight.SEMIBOLD, text, right - 7, cy, 10, tone,
                HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
    }

    private void sparkline(GuiPainter canvas, ProfileSnapshot snapshot, MetricType metric,
                           float x, float y, float width, float height, float enter) {
        // There is one value per day for DAYS days, and the last entry is the most recent day.
        double[] values = ActivityStats.series(snapshot.data, metric, snapshot.today, DAYS);
        double peak = 0;
        for (double value : values) {
            peak = Math.max(peak, value);
        }

        int active = 0;
        for (double value : values) {
            active += value > 0 ? 1 : 0;
        }
        // Reaching the curve path needs at least two positive values, which also guarantees peak >
        // 0 for the division below.
        if (active < 2) {
            // Fewer than two active days: a flat rule, plus a dot near the right end when the
            // last day has activity.
            canvas.rect(x, y + height - 1, width, 1, 0x14FFFFFF);
            if (values[DAYS - 1] > 0) {
                // The dot sits 20 px in from the right edge, on the baseline rule.
                float dx = x + width - 20;
                float dy = y + height - 0.5f;
                canvas.glowCircle(dx, dy, 2, 8, Colors.withAlpha(Palette.MAGENTA, 0.5f));
                canvas.circle(dx, dy, 2.2f, AccentTheme.tint(Curves.LINE_TO));
            }
            return;
        }

        // While sweep is 0 every point lies on the baseline, and the curve grows upward as sweep
        // reaches 1.
        float sweep = Easing.STANDARD.apply(Curves.clamp01((enter - 0.2f) / 0.8f));
        for (int i = 0; i < DAYS; i++) {
            // The days are evenly spaced, from x for the first to x + width for the last.
            xs[i] = x + width * i / (float) (DAYS - 1);
            // y grows downward, so the peak day reaches the top at y and zero days stay on y +
            // height.
            ys[i] = y + height - (float) (values[i] / peak) * height * sweep;
        }
        // With DAYS = 14 and 4 samples this returns 53 points, exactly filling curveX and curveY.
        int n = Curves.smooth(xs, ys, DAYS, 4, curveX, curveY);
        // Gradient fill under the curve, then the stroke on top
        Curves.area(canvas, curveX, curveY, n, y, y + height + 4,
                Colors.withAlpha(Palette.PURPLE, 0.22f),
                Colors.withAlpha(Palette.PURPLE, 0));

        // The stroke colour is spread across the card width from x to x + width.
        Curves.ribbon(canvas, curveX, curveY, n, 1.4f, 0.9f,
                Colors.withAlpha(AccentTheme.tint(Curves.LINE_FROM), 0.8f),
                Colors.withAlpha(AccentTheme.tint(Curves.LINE_TO), 0.95f), x, x + width);
    }
}
