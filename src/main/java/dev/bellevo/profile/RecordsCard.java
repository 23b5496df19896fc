/*
 * Builds five personal-best rows from a ProfileSnapshot every frame. Parallel arrays of icons,
 * labels, values and details are filled first, with a placeholder dash and an empty detail where a
 * record is missing. Each row is then laid out. Rows fade and slide in on staggered delays driven
 * by age. Each row keeps a hover spring and an identity key across frames by index, so ROWS must
 * match the length of the literal arrays.
 */
package dev.bellevo.profile;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/** The "Records" card: the player's personal bests, one row each. */
final class RecordsCard {

  /**
   * Sizes the spring and key arrays and the row loop; the five literal arrays in render must have
   * this many entries.
   */
  private static final int ROWS = 5;

  /** Per-row hover springs (0..1). */
  private final Spring[] hover = new Spring[ROWS];
  private final Object[] keys = new Object[ROWS];

  RecordsCard() {
    for (int i = 0; i < ROWS; i++) {
      this.hover[i] = Spring.smooth(0f);
      this.keys[i] = new Object();
    }
  }

  void render(
      UiContext ui,
      ProfileSnapshot snap,
      float x,
      float y,
      float w,
      float h,
      float age,
      boolean interactive) {
    GuiPainter canvas = ui.canvas;
    Widgets.card(canvas, x, y, w, h, 0f);
    Widgets.title(canvas, "Records", "Your personal bests", x, y);

    String[] icons = {"hourglass", "calendar-days", "flame", "zap", "map-pin"};
    String[] labels = {"Longest session", "Busiest day", "Best streak", "Top speed", "Favourite place"};
    String[] values = new String[ROWS];
    String[] detail = new String[ROWS];

    Profile.Session longest = snap.longest;
    values[0] = longest == null ? "\u2014" : Format.duration(longest.totals.play);
    detail[0] = longest == null
        ? ""
        : Format.date(LocalDate.ofInstant(Instant.ofEpochMilli(longest.start), ZoneId.systemDefault()));

    var busiest = snap.busiest;
    values[1] = busiest == null ? "\u2014" : Format.duration(busiest.getValue().play);
    detail[1] = busiest == null ? "" : Format.day(busiest.getKey());

    values[2] = snap.bestStreak == 0 ? "\u2014" : snap.bestStreak + (snap.bestStreak == 1 ? " day" : " days");
    // The detail appears only while a current streak is running and equals the best.
    detail[2] = snap.streak > 0 && snap.streak == snap.bestStreak ? "Going on now" : "";

    values[3] = snap.data.topSpeed <= 0 ? "\u2014" : Format.speed(snap.data.topSpeed);
    detail[3] =
        snap.data.topSpeed <= 0 ? "" : Format.distance(snap.data.topSpeed) + " a second";

    Profile.Place fav = snap.favourite;
    values[4] = fav == null ? "\u2014" : fav.name;
    detail[4] = fav == null ? "" : Format.duration(fav.play);

    float rowTop = y + 60;
    // Row height is capped at 36 px. For example, h = 250 gives (250 - 70) / 5 = 36, and h = 200
    // gives 26.
    float rowHeight = Math.min(36f, (h - 70) / ROWS);
    for (int i = 0; i < ROWS; i++) {
      // Row i begins at 0.15 + 0.06 * i seconds and finishes 0.5 s later, so the last row runs
      // from 0.39 s to 0.89 s.
      float intro = Easing.EMPHASIZED.apply(Curves.clamp01((age - 0.15f - i * 0.06f) / 0.5f));
      float ry = rowTop + i * rowHeight;

      boolean over =
          interactive
              && ui.hover(this.keys[i], x + 10, ry, w - 20, rowHeight, UiContext.CursorType.ARROW);
      // The spring updates even while the row is still invisible, so hover state stays current
      // during the intro.
      float hov = this.hover[i].target(over ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));

      canvas.pushAlpha(intro);
      if (hov > 0.01f) {
        canvas.roundRect(x + 10, ry + 1, w - 20, rowHeight - 2, 10, Colors.withAlpha(0xFFFFFFFF, 0.04f * hov));
      }

      // Rows slide up 6 px as they fade in.
      float cy = ry + rowHeight / 2f + (1 - intro) * 6f;
      // A small tinted tile carries the icon, so the column reads as a set of records rather than bare text.
      float tile = 24f;
      canvas.roundRect(x + 20, cy - tile / 2f, tile, tile, 7f, 0x12FFFFFF);
      // Icon tints blend evenly from the first row's colour to the last row's.
      canvas.icon(icons[i], x + 20 + tile / 2f, cy, 12f,
          Colors.lerp(AccentTheme.tint(0xFFB9A2FF), AccentTheme.tint(0xFFF08CF7), i / (float) (ROWS - 1)));

      canvas.text(FontWeight.MEDIUM, labels[i], x + 20 + tile + 10, cy, 11.5f, Palette.TEXT_2,
          HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

      float right = x + w - 20;
      float detailWidth = detail[i].isEmpty() ? 0 : canvas.textWidth(FontWeight.REGULAR, detail[i], 10) + 10;
      // The space left for the value after the tile, label, padding and detail.
      float valueRoom =
          w - 40 - tile - 10 - canvas.textWidth(FontWeight.MEDIUM, labels[i], 11.5f) - 16 - detailWidth;
      String value =
          TextWrapper.ellipsize(
              FontWeight.SEMIBOLD, values[i], 12.5f, Math.max(30, valueRoom), 0);
      // The value is right-aligned against the detail's left edge, or against the card edge when
      // there is no detail.
      canvas.text(FontWeight.SEMIBOLD, value, right - detailWidth, cy, 12.5f, Palette.TEXT,
          HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
      if (!detail[i].isEmpty()) {
        canvas.text(FontWeight.REGULAR, detail[i], right, cy, 10, Palette.TEXT_3,
            HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
      }
      canvas.popAlpha();
    }
  }
}
