/*
 * Draws the activity chart card. Each frame, render reads the selected metric and range, gets the
 * target series from ActivityStats, eases a persistent copy toward it and scales it against an
 * eased y-axis ceiling. The plot points go through Curves.smooth once, and that output is shared
 * by the filled area, the ribbons, the reveal dot and curveAt. The grid, labels, average, today
 * and hover helpers each paint one layer. Because shown, axisMax, lastRange, drawnAt, the springs
 * and the stored bounds carry over between frames, render must run every frame. mouseDown
 * hit-tests against the bounds that render saved.
 */
package dev.bellevo.profile;

import dev.bellevo.anim.Easing;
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

import java.time.LocalDate;

/** The chart card at the top of the page: a soft area-and-line graph of one metric over a chosen range, drawn in left-to-right, with a
 * guide that tracks the cursor across the timeline. */
final class ActivityChart {

  /**
   * Fixed card height. GRID_TOP and FOOT are taken from it, so the plot is 292 - 80 - 40 = 172
   * pixels tall.
   */
  static final float HEIGHT = 292f;

  /** The selectable ranges, shown as 7D / 30D / 90D. */
  private static final int[] RANGES = {7, 30, 90};

  // Height bands of the chart, as offsets from the card's top.
  private static final float GRID_TOP = 80f;    // below the header, where the plot begins
  private static final float FOOT = 40f;        // room for the date labels under the baseline

  /** Curve samples per day for the shorter ranges. */
  private static final int SAMPLES = 6;

  /**
   * Tabs follow the order of MetricType.values(), so render uses selected() directly as an index
   * into that array.
   */
  private final Widgets.SegmentedControl metrics;
  /**
   * The labels line up by index with RANGES, and render uses selected() directly as an index into
   * it.
   */
  private final Widgets.SegmentedControl ranges =
      new Widgets.SegmentedControl(new String[] {"7D", "30D", "90D"}, null);

  /**
   * Card bounds saved by the last render; mouseDown limits clicks to the header strip inside them.
   */
  private float x, y, w;

  /** The series currently drawn, eased toward the target each frame so changing a metric or a range morphs instead of popping. Sized to the
   * widest range. */
  private final double[] shown = new double[90];
  /**
   * Pixel position of each day's point, rebuilt every frame before today and hover read it.
   * Indexes past the current range keep values from earlier frames.
   */
  private final float[] xs = new float[90];
  private final float[] ys = new float[90];
  /** Pixel scratch for the smoothed curve (worst case SAMPLES * range span, plus one). */
  private final float[] curveX = new float[(90 - 1) * SAMPLES + 1];
  private final float[] curveY = new float[(90 - 1) * SAMPLES + 1];

  /**
   * Eased position of the guide, measured as a fractional sample index rather than in pixels;
   * hover converts it to x each frame.
   */
  private final Spring guide = Spring.smooth(0f);
  /**
   * Fade of the whole hover layer, from 0 to 1.
   */
  private final Spring guideAlpha = Spring.smooth(0f);

  /**
   * Used only as an identity key for ui.hover over the plot area.
   */
  private final Object plotKey = new Object();

  /** The y-axis maximum currently on screen, eased like the series so it rescales smoothly. */
  private double axisMax = -1;
  /**
   * -1 means no range has been seen yet. The next render then copies the target straight into
   * shown, and does not restart the reveal a second time.
   */
  private int lastRange = -1;
  /** When the current reveal began; reset by {@link #enter} so it draws in on first paint. */
  private float drawnAt = -100f;

  /**
   * The last sample under the cursor. It is kept after the cursor leaves so the guide and tooltip
   * fade out where they were. It stays -1 until the first hover.
   */
  private int hoverIndex = -1;

  ActivityChart() {
    // The metric picker is data-driven: a new MetricType becomes a new tab.
    MetricType[] all = MetricType.values();
    // Parallel arrays: tab i shows the label and icon of MetricType i.
    String[] labels = new String[all.length];
    String[] icons = new String[all.length];
    for (int i = 0; i < all.length; i++) {
      labels[i] = all[i].label;
      icons[i] = all[i].icon;
    }
    this.metrics = new Widgets.SegmentedControl(labels, icons);
  }

  /** Restart the reveal so the chart draws in. */
  void enter(float time) {
    // The reveal starts a quarter second after entering. Clearing lastRange makes the next render
    // reseed shown from the target.
    this.drawnAt = time + 0.25f;
    this.lastRange = -1;
  }

  void render(UiContext ui, ProfileSnapshot snap, float x, float y, float w, float time,
      boolean interactive) {
    this.x = x;
    this.y = y;
    this.w = w;
    GuiPainter canvas = ui.canvas;

    MetricType metric = MetricType.values()[this.metrics.selected()];
    int days = RANGES[this.ranges.selected()];
    // The loops below read target from index 0 to days - 1, so the series must hold at least days
    // values.
    double[] target = ActivityStats.series(snap.data, metric, snap.today, days);

    double total = 0;
    double peak = 0;
    for (double value : target) {
      total += value;
      peak = Math.max(peak, value);
    }

    Widgets.card(canvas, x, y, w, HEIGHT, 0f);
    // The title's width budget is the card width minus both pickers, the 10 px gap between them
    // and the padding, so the subtitle stops before the controls.
    Widgets.title(canvas, "Activity",
        metric.format(total) + " in " + days + " days  \u00b7  avg "
            + metric.format(total / days) + " a day",
        x, y,
        w - 20 - this.ranges.width() - 10 - this.metrics.width() - 20 - 14);

    // Controls, right-aligned: the range picker, then the metric picker to its left.
    this.ranges.render(ui, x + w - 20, y + 30, interactive);
    // This is placed using ranges.width(), so it sits 10 px to the left of the range picker.
    this.metrics.render(ui, x + w - 20 - this.ranges.width() - 10, y + 30, interactive);

    // After a range change, or on the first frame, shown is seeded directly because its indexes
    // now refer to different days. Only a change from a known range restarts the reveal. Setting
    // axisMax to -1 makes the ceiling jump to its new value instead of easing.
    if (days != this.lastRange) {
      if (this.lastRange != -1) {
        // Switching the range rebuilds the series wholesale, so it draws in again.
        this.drawnAt = time;
      }
      System.arraycopy(target, 0, this.shown, 0, days);
      this.axisMax = -1;
    }
    this.lastRange = days;

    // Frame-rate-independent smoothing, with dt capped at 0.1 s so a stall cannot overshoot. If
    // speed() is 1, a 60 fps frame gives 1 - e^(-0.15), about 0.14 of the remaining gap.
    float ease = 1f - (float) Math.exp(-Math.min(ui.dt, 0.1f) * 9f * MotionPreset.MENU.speed());
    for (int i = 0; i < days; i++) {
      this.shown[i] += (target[i] - this.shown[i]) * ease;
    }

    // A tidy ceiling for the y-axis: the smallest "nice" multiple of the grid step that clears the peak, so the top of the plot is always one
    // of the gridlines rather than a number nobody can read.
    double step = metric.step(peak, 4);
    // Example: with step 5 and peak 17, ceil(17 / 5) * 5 = 20. The outer max keeps the ceiling at
    // least one step, so an all-zero series never divides by zero.
    double rawMax = Math.max(step, Math.ceil(Math.max(peak, metric.minimum()) / step) * step);
    // A negative axisMax means it was just reset, so the new ceiling is taken as is.
    this.axisMax = this.axisMax < 0 ? rawMax : this.axisMax + (rawMax - this.axisMax) * ease;

    // The 58 px left margin leaves room for the axis labels, which are right-aligned at left - 12.
    float left = x + 58;
    float right = x + w - 24;
    float top = y + GRID_TOP;
    float bottom = y + HEIGHT - FOOT;
    float floor = bottom - top;

    double average = total / days;
    // NaN when nothing was recorded. grid and average both treat NaN as "no average line".
    float averageY = peak > 0 ? bottom - (float) (average / this.axisMax) * floor : Float.NaN;

    grid(canvas, metric, step, left, right, top, bottom, averageY);
    labels(canvas, snap.today, days, left, right, bottom);

    // The points the line passes through, and the eased curve drawn through them, computed once and shared by every pass below.
    for (int i = 0; i < days; i++) {
      // The one-day case avoids dividing by days - 1 = 0. For 7 days over 600 px, the points are
      // 100 px apart.
      this.xs[i] = days == 1 ? left : left + (right - left) * i / (days - 1);
      this.ys[i] = bottom - (float) (this.shown[i] / this.axisMax) * floor;
    }
    // Ranges over 40 days, here the 90-day one, use 3 samples per day, which keeps the curve
    // inside the scratch arrays.
    int n = Curves.smooth(this.xs, this.ys, days, days > 40 ? 3 : SAMPLES, this.curveX, this.curveY);

    // The chart draws in left to right: a clip widens with the eased reveal progress.
    float t = Easing.EMPHASIZED.apply(Curves.clamp01((time - this.drawnAt) / 1.1f));
    // Returning here also skips the today marker, the hover layer and its spring updates until the
    // reveal begins.
    if (t <= 0.001f) {
      return;
    }
    // The clip edge moves from left - 6 at t = 0 to right + 24 at t = 1. The extra width uncovers
    // the line's glow past the last point. The clip also starts 54 px down, below the header.
    float coverX = left - 6 + (right - left + 30) * t;
    canvas.pushClip(x, y + 54, coverX - x, HEIGHT - 54, 0f);

    // A peak of zero or less means every day is empty, so the message is drawn instead of a flat
    // line.
    if (peak <= 0) {
      emptyState(canvas, left, right, top, bottom);
    } else {
      // The filled area under the curve, then a soft glow ribbon and the crisp line on top.
      Curves.area(canvas, this.curveX, this.curveY, n, top, bottom,
          Colors.withAlpha(Palette.PURPLE, 0.30f), Colors.withAlpha(Palette.PURPLE, 0.0f));
      Curves.ribbon(canvas, this.curveX, this.curveY, n, 2.0f, 7.0f,
          Colors.withAlpha(AccentTheme.tint(0xFFB51FF4), 0.16f), Colors.withAlpha(Palette.MAGENTA, 0.2f),
          left, right);
      Curves.ribbon(canvas, this.curveX, this.curveY, n, 2.2f, 1.1f, AccentTheme.tint(0xFFB9A2FF),
          AccentTheme.tint(0xFFF08CF7), left, right);
      average(canvas, averageY, left, right);
    }
    canvas.popClip();

    // These layers draw outside the clip and gate themselves on t.
    if (peak > 0) {
      today(canvas, time, days, t);
      hover(ui, canvas, snap, metric, days, left, right, top, bottom, t, interactive);
    }

    // The glowing dot riding the leading edge of the sweep, so the draw-in reads as motion rather than the chart fading in.
    if (t < 0.999f && peak > 0) {
      // The dot trails the clip edge by 12 px, stops at the last point, and fades as t reaches 1.
      float dotX = Math.min(coverX - 12, right);
      float dotY = curveAt(dotX, n);
      canvas.glowCircle(dotX, dotY, 3.0f, 14.0f, Colors.withAlpha(Palette.PINK, 0.6f * (1 - t)));
      canvas.circle(dotX, dotY, 2.4f, Colors.withAlpha(0xFFFFFFFF, 1 - t));
    }
  }

  /** The horizontal gridlines and their numeric labels, one per {@code step} up to the current axis maximum. */
  private void grid(GuiPainter canvas, MetricType metric, double step, float left, float right,
      float top, float bottom, float averageY) {
    // Draws one line per step until the value passes axisMax. The 1% tolerance absorbs rounding,
    // so with axisMax 20 and step 5 there are lines at 0, 5, 10, 15 and 20. While axisMax is
    // easing, the top line can fall short of the plot's top.
    for (int i = 0; ; i++) {
      double value = i * step;
      if (value > this.axisMax + step * 0.01) {
        break;
      }
      float lineY = bottom - (float) (value / this.axisMax) * (bottom - top);
      // The zero line is a touch stronger than the rest so the eye can anchor on it.
      canvas.rect(left, lineY - 0.5f, right - left, 1f, i == 0 ? 0x1AFFFFFF : 0x0BFFFFFF);
      // Skip a label that would crowd the "avg" label at that height.
      if (!Float.isNaN(averageY) && Math.abs(lineY - averageY) <= 11) {
        continue;
      }
      canvas.text(FontWeight.MEDIUM, metric.axis(value), left - 12, lineY, 10, Palette.TEXT_3,
          HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
    }
  }

  /** Date labels along the foot. The stride widens with the range so labels never overlap; a 7-day chart names every day. */
  private void labels(GuiPainter canvas, LocalDate today, int days, float left, float right,
      float bottom) {
    // Example: 30 days with a stride of 5 labels indexes 29, 24, …, 4, six labels in all. Counting
    // back from the newest day means "Today" is always labelled, while the oldest day may not be.
    int every = days <= 7 ? 1 : days <= 30 ? 5 : 15;
    for (int i = days - 1; i >= 0; i -= every) {
      LocalDate day = today.minusDays((long) (days - 1 - i));
      float labelX = days == 1 ? left : left + (right - left) * i / (days - 1);
      String text = i == days - 1 ? "Today" : days <= 7 ? Format.weekday(day) : Format.date(day);
      canvas.text(FontWeight.MEDIUM, text, labelX, bottom + 18, 10,
          i == days - 1 ? Palette.TEXT_2 : Palette.TEXT_3, HorizontalAlign.CENTER,
          VerticalAlign.MIDDLE);
    }
  }

  /** The dashed average line, with a small "avg" label on the left edge. */
  private void average(GuiPainter canvas, float averageY, float left, float right) {
    if (Float.isNaN(averageY)) {
      return;
    }
    float dash = 7f;
    // Draws a 3.5 px dash every 7 px. The last dash can run up to 3.5 px past right.
    for (float sx = left; sx < right; sx += dash) {
      canvas.rect(sx, averageY - 0.5f, dash * 0.5f, 1f, 0x30FFFFFF);
    }
    canvas.text(FontWeight.SEMIBOLD, "avg", left - 12, averageY, 10, AccentTheme.tint(0xFFF08CF7),
        HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
  }

  /** The live "today" marker: the series' leading point, with a softly pulsing ring and a low glow. */
  private void today(GuiPainter canvas, float time, int days, float t) {
    // Waits until the reveal is nearly done, and shows no marker when today's eased value is zero.
    if (t < 0.98f || this.shown[days - 1] <= 0) {
      return;
    }
    float sx = this.xs[days - 1];
    float sy = this.ys[days - 1];
    // The ring expands and fades once every 1.25 s. Reduced motion holds it at the half-way frame.
    float pulse = MotionPreset.reduced() ? 0.5f : (time * 0.8f) % 1f;
    canvas.ring(sx, sy, 4 + pulse * 10, 1.5f, Colors.withAlpha(Palette.PINK, 0.55f * (1 - pulse)));
    canvas.glowCircle(sx, sy, 3f, 10f, Colors.withAlpha(Palette.MAGENTA, 0.5f));
    canvas.circle(sx, sy, 3.6f, 0xFFFFFFFF);
    canvas.circle(sx, sy, 2.1f, AccentTheme.tint(0xFFF08CF7));
  }

  /** The hover guide and its tooltip. The guide is a vertical rule that travels to the nearest sample rather than snapping to it; quick cursor
   * motion otherwise makes it jitter between points. */
  private void hover(UiContext ui, GuiPainter canvas, ProfileSnapshot snap, MetricType metric,
      int days, float left, float right, float top, float bottom, float t, boolean interactive) {
    // Hover responds only once the reveal is mostly done. The hit box is padded beyond the plot on
    // every side so points at the edges are easy to reach.
    boolean over =
        interactive && t > 0.95f
            && ui.hover(this.plotKey, left - 16, top - 12, right - left + 32, bottom - top + 34,
                UiContext.CursorType.ARROW);
    if (over) {
      float fraction = (ui.mouseX - left) / (right - left);
      // Rounds to the nearest day and clamps to the range. For 7 days, a fraction of 0.55 gives
      // round(3.3) = 3.
      this.hoverIndex = Math.max(0, Math.min(days - 1, Math.round(fraction * (days - 1))));
    }
    float alpha = this.guideAlpha.target(over ? 1 : 0).update(MotionPreset.HOVER.dt(ui.dt));
    // hoverIndex can lie outside the range after switching to a shorter range.
    if (this.hoverIndex < 0 || this.hoverIndex >= days || alpha <= 0.01f) {
      if (alpha <= 0.01f) {
        // Once the layer has faded out, the guide jumps to the index so its next appearance starts
        // there instead of sliding from an old spot.
        this.guide.snap(this.hoverIndex);
      }
      return;
    }
    // The guide eases 1.4 times faster than the fade. Only the rule uses this eased position; the
    // dot and tooltip sit on the exact sample.
    float guideIndex = this.guide.target(this.hoverIndex).update(MotionPreset.HOVER.dt(ui.dt) * 1.4f);
    float gx = days == 1 ? left : left + (right - left) * guideIndex / (days - 1);
    int i = this.hoverIndex;
    float sx = this.xs[i];
    float sy = this.ys[i];

    canvas.pushAlpha(alpha);
    canvas.rect(gx - 0.5f, top - 6, 1f, bottom - top + 6, 0x26FFFFFF);
    canvas.glowCircle(sx, sy, 4f, 14f, Colors.withAlpha(Palette.MAGENTA, 0.55f));
    canvas.circle(sx, sy, 5f, 0xFFFFFFFF);
    canvas.circle(sx, sy, 3f, AccentTheme.tint(0xFFF08CF7));
    canvas.popAlpha();

    LocalDate day = snap.today.minusDays((long) (days - 1 - i));
    // The tooltip value is looked up fresh for that single day, not read from shown, which may
    // still be easing.
    double value = ActivityStats.series(snap.data, metric, day, 1)[0];
    Widgets.tooltipBeside(canvas, sx, sy, i == days - 1 ? "Today" : Format.day(day),
        metric.format(value), alpha, right + 20, top - 10, bottom + 8);
  }

  private void emptyState(GuiPainter canvas, float left, float right, float top, float bottom) {
    float cx = (left + right) / 2f;
    float cy = (top + bottom) / 2f;
    canvas.icon("sparkles", cx, cy - 18, 20, Colors.withAlpha(AccentTheme.tint(0xFFB9A2FF), 0.8f));
    canvas.text(FontWeight.MEDIUM, "Nothing here yet", cx, cy + 6, 12.5f, Palette.TEXT_2,
        HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
    canvas.text(FontWeight.REGULAR, "Your line grows with every day you play", cx, cy + 24, 11,
        Palette.TEXT_3, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
  }

  /** The curve's height at a given pixel x (for the reveal dot), found by walking the smoothed points. The points are densely sampled, so
   * the nearest pair pins it well enough for a moving dot. */
  private float curveAt(float px, int n) {
    // Linear scan for the first point at or past px. The 0.001 floor avoids dividing by zero when
    // two points share an x.
    for (int i = 1; i < n; i++) {
      if (this.curveX[i] >= px) {
        float fraction = (px - this.curveX[i - 1]) / Math.max(0.001f, this.curveX[i] - this.curveX[i - 1]);
        return Curves.lerp(this.curveY[i - 1], this.curveY[i], Curves.clamp01(fraction));
      }
    }
    // Past the curve's end the last height is used, and 0 when the curve is empty.
    return n > 0 ? this.curveY[n - 1] : 0f;
  }

  boolean mouseDown(float mx, float my) {
    // Only the top 56 px of the card, where the pickers sit, accepts clicks.
    if (my < this.y || my > this.y + 56 || mx < this.x || mx > this.x + this.w) {
      return false;
    }
    // The range picker gets the click first. Because of short-circuit evaluation, the metric
    // picker is not asked once the range picker takes it.
    return this.ranges.mouseDown(mx, my) || this.metrics.mouseDown(mx, my);
  }

  void select(int metricIndex, int rangeIndex) {
    // A negative index leaves that picker's current choice unchanged.
    if (metricIndex >= 0) {
      this.metrics.select(metricIndex);
    }
    if (rangeIndex >= 0) {
      this.ranges.select(rangeIndex);
    }
  }
}
