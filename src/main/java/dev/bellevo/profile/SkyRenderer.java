/*
 * Draws a card that shows recent weeks as a grid of seven weekday rows, one star per past day,
 * sized and coloured by playtime relative to the busiest visible day. render sizes the grid from
 * the card, labels weekdays and months, links the current streak with faint lines, then draws the
 * stars and handles hovering. Stars, streak links and the tooltip all take positions from center,
 * whose per-day jitter is fixed, so they line up frame after frame. Hover state lives on the
 * instance between frames so the tooltip can fade out where it was last shown.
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
import dev.bellevo.l.ui.UiContext.CursorType;

import java.time.LocalDate;

import org.jspecify.annotations.Nullable;

/** The "Your sky" card: each day drawn as a star sized by time played; today pulses. */
final class SkyRenderer {
    /**
     * hoverAlpha fades the tooltip; gridKey names the whole grid as one hover region for ui.hover.
     */
    private final Spring hoverAlpha = Spring.smooth(0);
    private final Object gridKey = new Object();
    /**
     * Last hovered day and its star position, kept after the pointer leaves so the fading tooltip
     * stays in place.
     */
    private @Nullable LocalDate hoverDay;
    private float hoverX;
    private float hoverY;

    void render(UiContext ui, ProfileSnapshot snapshot, float x, float y, float w, float h,
                float time, float age, boolean interactive) {
        GuiPainter painter = ui.canvas;
        Widgets.card(painter, x, y, w, h, 0);
        String caption = snapshot.activeDays == 0 ? "Every star is a day you played"
                : Format.count(snapshot.activeDays) + (snapshot.activeDays == 1 ? " day" : " days")
                + " under the stars  ·  best streak " + snapshot.bestStreak;
        Widgets.title(painter, "Your sky", caption, x, y);
        streakPill(painter, snapshot.streak, x + w - 20, y + 30, time);

        float labels = 30;
        float left = x + 20 + labels;
        float top = y + 76;
        float bottom = y + h - 20;
        // Cells are at most 22 wide, or smaller so seven rows fit; weeks fill the width but never
        // drop below 4. Example: x=0, w=600, cell 22 gives a 530-wide span, so 24 weeks, gridW
        // 528, and left moves from 50 to 52.
        float cell = Math.min(22, (bottom - top) / 7);
        int weeks = Math.max(4, (int) ((x + w - 20 - left) / cell));
        float gridW = weeks * cell;
        left = x + w - 20 - gridW; // right-align so the current week is nearest the edge

        LocalDate today = snapshot.today;
        // getValue runs from 1 for Monday to 7 for Sunday, so row 0 is Monday; firstMonday is
        // weeks-1 weeks before this week's Monday, which makes the last column the current week.
        int todayRow = today.getDayOfWeek().getValue() - 1;
        LocalDate firstMonday = today.minusDays(todayRow).minusWeeks(weeks - 1L);
        // stars scale against the busiest visible day, never below 60
        double max = 60;
        // Scans the same cells the stars use, so the largest star always matches the busiest
        // visible day.
        for (int week = 0; week < weeks; week++) {
            for (int day = 0; day < 7; day++) {
                PlayerStats dayStats = snapshot.data.days.get(firstMonday.plusDays(week * 7L + day));
                if (dayStats != null) {
                    max = Math.max(max, dayStats.play);
                }
            }
        }

        // Only Mon, Wed and Fri are labelled; empty strings mark rows left blank.
        String[] names = {"Mon", "", "Wed", "", "Fri", "", ""};
        for (int day = 0; day < 7; day++) {
            if (!names[day].isEmpty()) {
                painter.text(FontWeight.MEDIUM, names[day], left - 10, top + day * cell + cell / 2, 9.5f,
                        Palette.TEXT_3, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
            }
        }
        float lastLabel = -1000;
        for (int week = 0; week < weeks; week++) {
            LocalDate sunday = firstMonday.plusWeeks(week).plusDays(6);
            // A month label goes on the first column and on each week whose Sunday falls in a new
            // month; a label within three cells of the previous one is skipped so names don't
            // overlap.
            boolean starts = week == 0 || sunday.getMonth() != sunday.minusWeeks(1).getMonth();
            float lx = left + week * cell + 2;
            if (starts && lx - lastLabel >= cell * 3) {
                painter.text(FontWeight.MEDIUM, Format.month(sunday), lx, top - 12, 9.5f, Palette.TEXT_3,
                        HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
                lastLabel = lx;
            }
        }

        // reveal rises from 0 at age 0.2 to 1 at age 1.4; it staggers the stars by column and
        // holds back the streak line.
        float reveal = Curves.clamp01((age - 0.2f) / 1.2f);
        if (snapshot.streak > 1 && reveal > 0.6f) {
            // The streak line appears once reveal passes 0.6 and is full at 1, e.g. reveal 0.8
            // gives 0.5.
            float line = Curves.clamp01((reveal - 0.6f) / 0.4f);
            LocalDate day = today;
            // If today has no activity yet, the streak is taken to end yesterday, so the chain
            // starts there.
            if (!ActivityStats.active(snapshot.data, day)) {
                day = day.minusDays(1);
            }
            // Draws streak-1 links, each from a day to the day before it, between jittered star
            // centres; once the earlier day lands left of the grid, the rest would be off the
            // card, so the loop stops.
            for (int i = 0; i < snapshot.streak - 1; i++) {
                LocalDate before = day.minusDays(1);
                float[] startAt = center(firstMonday, day, left, top, cell);
                float[] endAt = center(firstMonday, before, left, top, cell);
                if (endAt[0] < left) {
                    break;
                }
                painter.line(startAt[0], startAt[1], endAt[0], endAt[1], 0.9f,
                        Colors.withAlpha(AccentTheme.tint(0xFFB9A2FF), 0.26f * line));
                day = before;
            }
        }

        // Hover is tracked over the whole grid with one key; the tooltip fades in and out via hoverAlpha.
        LocalDate hovered = null;
        // Hover is tested once for the grid area; cells are then matched by distance from the
        // unjittered cell centre, so the hit box is the full cell even though the star is offset.
        boolean inside = interactive && ui.hover(gridKey, left, top, gridW, cell * 7, CursorType.ARROW);
        for (int week = 0; week < weeks; week++) {
            for (int day = 0; day < 7; day++) {
                LocalDate date = firstMonday.plusDays(week * 7L + day);
                // Later days in the current week get no star.
                if (date.isAfter(today)) {
                    continue;
                }
                float[] at = center(firstMonday, date, left, top, cell);
                float sx = at[0];
                float sy = at[1];
                // Columns light up from left to right: with 24 weeks at reveal 0.5, column 0 gets
                // 0.7, column 12 gets 0.2, and columns 17 and later stay dark.
                float light = Curves.clamp01(reveal * 1.4f - (float) week / weeks);
                PlayerStats dayStats = snapshot.data.days.get(date);
                double play = dayStats == null ? 0 : dayStats.play;
                // The cell index week*7+day is the seed, giving each star its own twinkle phase
                // and speed.
                star(painter, sx, sy, play, max, date.equals(today), time, week * 7 + day, light);
                float cx = left + week * cell + cell / 2;
                float cy = top + day * cell + cell / 2;
                if (inside && Math.abs(ui.mouseX - cx) <= cell / 2 && Math.abs(ui.mouseY - cy) <= cell / 2) {
                    hovered = date;
                    hoverX = sx;
                    hoverY = sy;
                }
            }
        }
        // hoverDay changes only while something is hovered, so after the pointer leaves, the
        // tooltip keeps its day as alpha falls toward 0.
        if (hovered != null) {
            hoverDay = hovered;
        }
        float alpha = hoverAlpha.target(hovered != null ? 1 : 0).update(MotionPreset.HOVER.dt(ui.dt));
        if (alpha > 0.01f && hoverDay != null) {
            painter.ring(hoverX, hoverY, cell * 0.42f, 1, Colors.withAlpha(0xFFFFFFFF, 0.5f * alpha));
            PlayerStats dayStats = snapshot.data.days.get(hoverDay);
            // Under 60 reads as not played, the same threshold at which star draws only a dim dot.
            String value = dayStats == null || dayStats.play < 60 ? "Not played"
                    : Format.duration(dayStats.play) + " played";
            Widgets.tooltip(painter, hoverX, hoverY - cell * 0.35f,
                    hoverDay.equals(today) ? "Today" : Format.day(hoverDay), value, alpha);
        }
    }

    /** Position a date into the week grid, jittered by a per-day hash. */
    private float[] center(LocalDate firstMonday, LocalDate day, float left, float top, float cell) {
        // floorDiv and floorMod keep days before firstMonday consistent, e.g. index -1 maps to
        // week -1, row 6, which lies left of the grid and ends the streak loop.
        long index = day.toEpochDay() - firstMonday.toEpochDay();
        long wk = Math.floorDiv(index, 7);
        long d = Math.floorMod(index, 7);
        // Jitter is seeded by the epoch day, so a date keeps its offset as the grid shifts over
        // time; each axis has its own hash and moves at most 0.22 of a cell.
        int seed = (int) day.toEpochDay();
        float jx = (hash(seed * 2) - 0.5f) * cell * 0.44f;
        float jy = (hash(seed * 2 + 1) - 0.5f) * cell * 0.44f;
        return new float[]{left + wk * cell + cell / 2 + jx, top + d * cell + cell / 2 + jy};
    }

    private void star(GuiPainter painter, float x, float y, double play, double max, boolean today,
                      float time, int seed, float light) {
        // Stars not yet revealed are skipped entirely.
        if (light <= 0.01f) {
            return;
        }
        // twinkle swings between 0.64 and 1 at a per-star speed set by hash(seed); reduced motion
        // holds it at 1.
        float twinkle = MotionPreset.reduced() ? 1
                : 0.82f + 0.18f * (float) Math.sin(time * (1.1f + hash(seed) * 1.3f) + seed);
        if (play < 60) {
            painter.circle(x, y, today ? 1.8f : 0.9f, Colors.withAlpha(0xFFFFFFFF, (today ? 0.35f : 0.09f) * light));
        } else {
            // Square-root scaling lifts quieter days: a day at a quarter of max gets v 0.5 and
            // radius 2.95, against 4.6 for the busiest day.
            float v = (float) Math.sqrt(play / max);
            float r = 1.3f + 3.3f * v;
            int color = Colors.lerp(AccentTheme.tint(0xFFB9A2FF), Palette.PINK, v * 0.8f);
            painter.glowCircle(x, y, r * 0.8f, r * 3.2f,
                    Colors.withAlpha(Colors.lerp(Palette.VIOLET, Palette.MAGENTA, v), (0.12f + 0.3f * v) * light * twinkle));
            // Only days above 81% of max (v > 0.9) get the cross sparkle. Each arm is drawn twice
            // in opposite directions, each rising from zero alpha (spark with its alpha byte
            // cleared), so the pair looks even from both ends.
            if (v > 0.9f) {
                float len = r * 2.2f * twinkle;
                int spark = Colors.withAlpha(0xFFFFFFFF, 0.3f * light);
                painter.line(x - len, y, x + len, y, 0.8f, spark & 0xFFFFFF, spark);
                painter.line(x + len, y, x - len, y, 0.8f, spark & 0xFFFFFF, spark);
                painter.line(x, y - len, x, y + len, 0.8f, spark & 0xFFFFFF, spark);
                painter.line(x, y + len, x, y - len, 0.8f, spark & 0xFFFFFF, spark);
            }
            painter.circle(x, y, r, Colors.withAlpha(Colors.lerp(color, 0xFFFFFFFF, 0.25f * twinkle), light));
        }
        if (today) {
            // pulse repeats every 1 / 0.6 ≈ 1.67 time units, the ring growing from radius 4 to 11
            // as it fades; reduced motion holds it halfway.
            float pulse = MotionPreset.reduced() ? 0.5f : (time * 0.6f) % 1;
            painter.ring(x, y, 4 + pulse * 7, 1.2f, Colors.withAlpha(Palette.PINK, 0.6f * (1 - pulse) * light));
        }
    }

    /**
     * Right-aligned at right, with a width of text plus 34 to leave room for the flame and
     * padding.
     */
    private void streakPill(GuiPainter painter, int streak, float right, float cy, float time) {
        String text = streak == 0 ? "No streak yet" : streak + "-day streak";
        float tw = painter.textWidth(FontWeight.SEMIBOLD, text, 11);
        float bw = tw + 34;
        float bh = 24;
        float bx = right - bw;
        boolean on = streak > 0;
        painter.roundRect(bx, cy - bh / 2, bw, bh, bh / 2,
                on ? Colors.withAlpha(Palette.MAGENTA, 0.14f) : 0x10FFFFFF);
        painter.roundRectOutline(bx, cy - bh / 2, bw, bh, bh / 2, 1,
                on ? Colors.withAlpha(Palette.MAGENTA, 0.4f) : 0x14FFFFFF);
        // 0.85 plus 0.15 times a product of two sines gives an irregular flicker between 0.7 and
        // 1; it stays at 1 when there is no streak or motion is reduced.
        float flicker = MotionPreset.reduced() || !on ? 1
                : 0.85f + 0.15f * (float) Math.sin(time * 7.3f) * (float) Math.sin(time * 3.1f);
        if (on) {
            painter.glowCircle(bx + 14, cy, 3, 9, Colors.withAlpha(Palette.PINK, 0.4f * flicker));
        }
        // As flicker drops, the flame colour moves from the first tint toward the second.
        painter.icon("flame", bx + 14, cy, 13, on ? Colors.lerp(AccentTheme.tint(0xFFF08CF7), AccentTheme.tint(0xFFFFD1F4), 1 - flicker) : Palette.TEXT_3);
        painter.text(FontWeight.SEMIBOLD, text, bx + 25, cy, 11, on ? Palette.TEXT : Palette.TEXT_2,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
    }

    /**
     * Returns the fractional part of a scaled sine, a value in [0, 1) that is the same for the
     * same n on every frame.
     */
    private static float hash(int n) {
        double s = Math.sin(n * 12.9898 + 78.233) * 43758.5453;
        return (float) (s - Math.floor(s));
    }
}
