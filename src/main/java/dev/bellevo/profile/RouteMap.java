/*
 * Draws a profile card with a top-down map of the route from Profiles.journey(), or a placeholder
 * wave when fewer than two points exist. render runs each frame. It draws the card and caption,
 * then calls layout, which projects and thins the route once and caches the pieces, centre, scale
 * and dimension. The drawing steps then read that state through mapX and mapY: grid, dust,
 * ribbons, marks, end markers, scale bar and compass. Hover and footer come last. Because layout
 * writes the state those steps share, it must run before any of them in a frame. The hover fields
 * persist between frames so the highlight can fade out.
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

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;

/**
 * A top-down map of the latest journey, drawn on a profile card.
 *
 * It shows the shape of the ground you covered, with deaths, fights, the start
 * and the end marked, but never prints a coordinate.
 */
final class RouteMap {
    /** Candidate lengths for the scale bar and the grid, in blocks. */
    private static final int[] SCALES = {5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000};

    /** Where the oldest point of the route sits on its 0 to 1 time ramp. */
    private static final float OLD = 0.0f;

    /**
     * Eases the hover highlight's opacity; hover() retargets it to 1 or 0 every frame, so the dot
     * and tooltip fade rather than vanish.
     */
    private final Spring hoverAlpha = Spring.smooth(0);

    /** Hover key for the map area. */
    private final Object mapKey = new Object();

    /** The route as it appears on screen, recomputed when the journey grows. */
    private final List<Piece> pieces = new ArrayList<>();
    /**
     * Layout cache key, compared by identity, so a different Journey instance forces a relayout
     * even with equal contents.
     */
    private @Nullable Journey cached;
    /**
     * Point count at the last layout; -1 never matches a real count.
     */
    private int cachedPoints = -1;
    private float cachedW, cachedH;
    /**
     * Frame time of the last layout; if time later runs backwards past this value, the throttle in
     * layout no longer applies.
     */
    private float laidOutAt = -1;
    /** Seconds between re-layouts of a growing live route. */
    private static final float RELAYOUT = 0.5f;

    /**
     * Middle of the shown samples' bounding box in world x and z, placed at the centre of the map
     * by mapX and mapY.
     */
    private double centerX, centerZ;
    /** Pixels per block. */
    private float scale = 1;
    /**
     * Only segments and marks in this dimension are drawn or hit-tested; while it is null no
     * dimension pill is drawn.
     */
    private @Nullable String dimension;

    /** The route point nearest the cursor, found by the last hover check. */
    private float hoverX, hoverY, hoverTime;
    /**
     * Reset only while the cursor is inside, so after it leaves the last point stays valid for the
     * fade-out.
     */
    private boolean hoverFound;

    /** One simplified run of the route, ready to draw. */
    private static final class Piece {
        /**
         * The arrays hold every projected sample, but only the first count entries are drawn;
         * times lie on the 0 to 1 ramp built in layout.
         */
        final float[] x, y, times;
        final int count;
        Piece(float[] x, float[] y, float[] times, int count) {
            this.x = x; this.y = y; this.times = times; this.count = count;
        }
    }

    /**
     * age drives the draw-in animation, time drives pulses and twinkles, and interactive gates
     * hit-testing. Map content sits inside pushClip, while hover and footer run after popClip so
     * the tooltip may spill past the map.
     */
    void render(UiContext ui, ProfileSnapshot snapshot, float x, float y, float w, float h, float time, float age, boolean interactive) {
        GuiPainter canvas = ui.canvas;
        Journey journey = Profiles.journey();
        boolean live = Profiles.journeyLive();

        Widgets.card(canvas, x, y, w, h, 0);

        String caption;
        if (journey == null) {
            caption = "Your route, seen from above";
        } else {
            // journey.start is epoch milliseconds, shown as a date in the system zone.
            LocalDateTime start = LocalDateTime.ofInstant(Instant.ofEpochMilli(journey.start), ZoneId.systemDefault());
            caption = (live ? "This session" : "Last session, " + Format.date(start.toLocalDate()))
                    + (journey.place.isEmpty() ? "" : "  ·  " + journey.place);
        }
        Widgets.title(canvas, "Journey", caption, x, y);

        // The map fills the card down to a footer strip.
        float mx = x + 16, my = y + 58, mw = w - 32, mh = h - 58 - 52;
        canvas.roundRect(mx, my, mw, mh, 12, 0x33000000);
        canvas.roundRectOutline(mx, my, mw, mh, 12, 1, 0x0FFFFFFF);

        // One point cannot form a line, so the placeholder is drawn and the footer gets a null
        // journey, which makes it show zero distance, duration and deaths.
        if (journey == null || journey.points() < 2) {
            empty(canvas, mx, my, mw, mh, time);
            footer(canvas, snapshot, null, x, y + h - 30, w, live);
            return;
        }

        // Must precede the pill, which reads the dimension that layout sets.
        layout(journey, mw, mh, time);

        if (dimension != null) {
            pill(canvas, dimensionName(dimension), live, x + w - 20, y + 30, time);
        }

        canvas.pushClip(mx, my, mw, mh, 12);

        grid(canvas, mx, my, mw, mh);
        dust(canvas, mx, my, mw, mh, time);

        // The route draws itself in over about a second and a half, then
        // stays still.
        float draw = Easing.EMPHASIZED.apply(Curves.clamp01((age - 0.2f) / 1.4f));

        // Piece coordinates are local to the map (0 to mw), hence the translate; marks and ends
        // add mx and my themselves instead.
        canvas.push();
        canvas.translate(mx, my);
        for (Piece piece : pieces) {
            // Example: a piece with 200 kept points at draw 0.5 shows 100 of them; the floor of 2
            // keeps a visible stroke, and the min below caps the count if draw exceeds 1.
            int count = Math.max(2, Math.round(piece.count * draw));
            if (piece.count < 2) continue;
            count = Math.min(count, piece.count);
            // Outer glow, quiet, then the fine brighter core.
            Curves.ribbon(canvas, piece.x, piece.y, piece.times, count, 3.0f, 8,
                    Colors.withAlpha(Palette.INDIGO, 0.12f), Colors.withAlpha(Palette.MAGENTA, 0.32f));
            // Same points as the glow pass, narrower and more opaque, so it reads as the bright
            // centre line.
            Curves.ribbon(canvas, piece.x, piece.y, piece.times, count, 2.1f, 1,
                    Colors.withAlpha(AccentTheme.tint(0xFF8F7BD8), 0.6f), AccentTheme.tint(0xFFF08CF7));
        }
        canvas.pop();

        marks(canvas, journey, mx, my, draw);
        ends(canvas, journey, mx, my, live, time, draw);

        scaleBar(canvas, mx + 14, my + mh - 16);
        compass(canvas, mx + mw - 18, my + 18);

        canvas.popClip();

        hover(ui, canvas, journey, mx, my, mw, mh, interactive);
        footer(canvas, snapshot, journey, x, y + h - 30, w, live);
    }

    // -- Layout ------------------------------------------------------------

    private void layout(Journey journey, float mw, float mh, float time) {
        // Recompute when the journey or the map size changes; a growing
        // journey re-settles at most every half second.
        boolean same = journey == cached && mw == cachedW && mh == cachedH;
        // Skips work when the journey object and map size are unchanged and either no points were
        // added or fewer than RELAYOUT seconds have passed. Example: laid out at 10.0 with new
        // points, time 10.3 skips, time 10.5 relays out.
        if (same && (journey.points() == cachedPoints || (time - laidOutAt < RELAYOUT && time >= laidOutAt))) return;
        laidOutAt = time;
        cached = journey;
        cachedPoints = journey.points();
        cachedW = mw;
        cachedH = mh;
        // Cleared before the bounds check, so a journey with no samples in the chosen dimension
        // draws no ribbon.
        pieces.clear();

        dimension = journey.mainDimension();
        // -Double.MAX_VALUE is the most negative double; Double.MIN_VALUE would be the smallest
        // positive value.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        int total = 0;
        for (Journey.Segment segment : journey.segments) {
            if (!segment.dimension.equals(dimension)) continue;
            for (int i = 0; i < segment.size(); ++i) {
                minX = Math.min(minX, segment.xs.getFloat(i)); maxX = Math.max(maxX, segment.xs.getFloat(i));
                minZ = Math.min(minZ, segment.zs.getFloat(i)); maxZ = Math.max(maxZ, segment.zs.getFloat(i));
            }
            total = Math.max(total, segment.times.isEmpty() ? 0 : segment.times.getInt(segment.size() - 1));
        }
        // No sample matched the dimension; scale and centre keep their previous values.
        if (minX > maxX) return;

        float pad = 26;
        // One scale for both axes keeps the route's shape, and the 48-block floor stops a tiny
        // route from being blown up. Example: map 400 by 200, span 100 by 30 raised to 48:
        // min(348/100, 148/48) gives about 3.08 pixels per block.
        double spanX = Math.max(48, maxX - minX);
        double spanZ = Math.max(48, maxZ - minZ);
        scale = (float) Math.min((mw - pad * 2) / spanX, (mh - pad * 2) / spanZ);
        centerX = (minX + maxX) / 2;
        centerZ = (minZ + maxZ) / 2;

        // At least 1, so the time ratio below never divides by zero.
        int duration = Math.max(1, journey.duration());
        for (Journey.Segment segment : journey.segments) {
            if (!segment.dimension.equals(dimension) || segment.size() < 2) continue;
            // First project, then thin.
            int size = segment.size();
            float[] px = new float[size], py = new float[size], pt = new float[size];
            // The exponent 1.6 squeezes early samples toward 0; a sample half-way through the
            // session lands at 0.5^1.6, about 0.33.
            for (int i = 0; i < size; ++i) {
                px[i] = mapX(segment.xs.getFloat(i), mw);
                py[i] = mapY(segment.zs.getFloat(i), mh);
                // Time along the journey, skewed toward the end.
                pt[i] = OLD + (1 - OLD) * (float) Math.pow((double) segment.times.getInt(i) / duration, 1.6);
            }
            // Thins points closer than 0.45 pixels of deviation; the returned number becomes the
            // piece's drawn count.
            int kept = Curves.simplify(px, py, pt, size, 0.45f);
            pieces.add(new Piece(px, py, pt, kept));
        }
    }

    /**
     * World units to map-local pixels around the centre; larger z is drawn lower, so smaller z
     * sits at the top, where the compass marks N.
     */
    private float mapX(double x, float mw) { return (float) ((mw / 2f) + (x - centerX) * scale); }
    private float mapY(double z, float mh) { return (float) ((mh / 2f) + (z - centerZ) * scale); }

    private void grid(GuiPainter canvas, float x, float y, float w, float h) {
        // Grid cells about 70 pixels wide, on a round number of blocks.
        float cell = niceScale(70 / scale) * scale;
        // Example: at 3.08 px per block, 70/3.08 is about 22.7, rounded up to 50 blocks, about 154
        // px. At very small scales even 10000 blocks is under 12 px, and the grid is skipped.
        if (cell < 12) return;
        // A grid line falls where a world coordinate is a multiple of the cell; Java's % keeps the
        // dividend's sign, so negative offsets are shifted up by one cell below.
        float ox = (float) ((-centerX * scale + w / 2) % cell);
        float oy = (float) ((-centerZ * scale + h / 2) % cell);
        for (float gx = x + (ox < 0 ? ox + cell : ox); gx < x + w; gx += cell)
            canvas.rect(gx - 0.5f, y, 1, h, 0x08FFFFFF);
        for (float gy = y + (oy < 0 ? oy + cell : oy); gy < y + h; gy += cell)
            canvas.rect(x, gy - 0.5f, w, 1, 0x08FFFFFF);
    }

    /** Twinkling background dots and a vignette. */
    private void dust(GuiPainter canvas, float x, float y, float w, float h, float time) {
        // Dot positions, sizes and speeds come from hash of the index, so they stay put across
        // frames; only brightness changes with time.
        for (int i = 0; i < 46; ++i) {
            float sx = x + 6 + hash(i * 3) * (w - 12);
            float sy = y + 6 + hash(i * 3 + 1) * (h - 12);
            float twinkle = MotionPreset.reduced() ? 0.6f : 0.5f + 0.5f * (float) Math.sin(time * (0.6f + hash(i * 3 + 2)) + i);
            canvas.circle(sx, sy, 0.5f + hash(i * 5) * 0.7f, Colors.withAlpha(0xFFFFFFFF, 0.04f + 0.12f * twinkle));
        }
        // A vignette.
        canvas.roundRectRadial(x, y, w, h, 12, 0x00000000, 0x30000000);
    }

    /**
     * Fractional part of a scaled sine, giving a repeatable value in [0, 1) for each integer.
     */
    private static float hash(int n) {
        double s = Math.sin(n * 12.9898 + 78.233) * 43758.5453;
        return (float) (s - Math.floor(s));
    }

    private void marks(GuiPainter canvas, Journey journey, float mx, float my, float draw) {
        // Marks appear only once the route is at least 95% drawn.
        if (draw < 0.95f) return;
        for (Journey.Mark mark : journey.marks) {
            if (!mark.dimension().equals(dimension)) continue;
            // cachedW and cachedH are the sizes layout used, so marks line up with the ribbon.
            float px = mx + mapX(mark.x(), cachedW), py = my + mapY(mark.z(), cachedH);
            // Any type other than "death" gets the swords icon.
            if ("death".equals(mark.type())) {
                canvas.softCircle(px, py, 7, 6, 0x99000000);
                canvas.icon("skull", px, py, 12, Palette.PINK);
            } else {
                canvas.icon("swords", px, py, 10, Colors.withAlpha(AccentTheme.tint(0xFFB9A2FF), 0.75f));
            }
        }
    }

    private void ends(GuiPainter canvas, Journey journey, float mx, float my, boolean live, float time, float draw) {
        // The first and last segments in the shown dimension.
        Journey.Segment first = null, last = null;
        for (Journey.Segment segment : journey.segments) {
            // Empty segments are skipped so the getFloat(0) and size()-1 reads below always find a
            // sample.
            if (!segment.dimension.equals(dimension) || segment.size() <= 0) continue;
            if (first == null) first = segment;
            last = segment;
        }
        if (first == null) return;

        // The start marker shows during the draw-in; the end marker waits until draw reaches
        // 0.999.
        float sx = mx + mapX(first.xs.getFloat(0), cachedW), sy = my + mapY(first.zs.getFloat(0), cachedH);
        canvas.circle(sx, sy, 4.5f, AccentTheme.tint(0xCC0B0915));
        canvas.ring(sx, sy, 3.8f, 1.6f, Palette.TEXT_2);

        if (draw < 0.999f) return;
        // The end marker: the last sample, or the player itself on a live journey.
        int li = last.size() - 1;
        float ex = mx + mapX(last.xs.getFloat(li), cachedW), ey = my + mapY(last.zs.getFloat(li), cachedH);
        class_310 mc = class_310.method_1551();
        // When live, with field_1724 present and demo off, its method_23317 and method_23321
        // values replace the last sample.
        if (live && mc.field_1724 != null && !Profiles.demo()) {
            ex = mx + mapX(mc.field_1724.method_23317(), cachedW);
            ey = my + mapY(mc.field_1724.method_23321(), cachedH);
        }
        // A sawtooth that climbs from 0 to 1 about every 1.43 seconds; reduced motion holds it at
        // 0.5.
        float pulse = MotionPreset.reduced() ? 0.5f : (time * 0.7f) % 1f;
        if (live) {
            // A narrow cone showing where the player is looking. The yaw comes
            // from the player rather than from the sampled route.
            float yaw = mc.field_1724 != null && !Profiles.demo() ? mc.field_1724.method_36454() : 135;
            // Yaw in degrees, plus 90, converted to radians for the cos and sin below; 135 is used
            // when there is no field_1724 or in demo mode.
            double angle = Math.toRadians(yaw + 90);
            float half = 0.5f, reach = 30;
            int near = Colors.withAlpha(Palette.PINK, 0.42f);
            int far = Colors.withAlpha(Palette.MAGENTA, 0.0f);
            // Four wedges of 0.25 radians each, from angle-0.5 to angle+0.5, so the cone spans one
            // radian and reaches 30 pixels.
            for (int k = 0; k < 4; ++k) {
                double a1 = angle - half + half * k / 2;
                double a2 = angle - half + half * (k + 1) / 2;
                // Triangles fanning from the marker; the far end is transparent,
                // so the cone fades out instead of ending in a flat colour.
                canvas.triangle(ex, ey,
                        ex + (float) Math.cos(a1) * reach, ey + (float) Math.sin(a1) * reach,
                        ex + (float) Math.cos(a2) * reach, ey + (float) Math.sin(a2) * reach,
                        near, far, far);
            }
            // The ring grows from 6 to 18 pixels as pulse rises, fading to nothing at the largest
            // size.
            canvas.ring(ex, ey, 6 + pulse * 12, 1.4f, Colors.withAlpha(Palette.PINK, 0.6f * (1 - pulse)));
        }
        canvas.glowCircle(ex, ey, 4, 14, Colors.withAlpha(Palette.MAGENTA, 0.55f));
        canvas.circle(ex, ey, 5, 0xFFFFFFFF);
        canvas.circle(ex, ey, 3.2f, live ? Palette.MAGENTA : AccentTheme.tint(0xFFF08CF7));
    }

    // -- Chrome ------------------------------------------------------------

    private void scaleBar(GuiPainter canvas, float x, float y) {
        // Aims for a bar of about 90 pixels rounded up to a step; at 3.08 px per block that is 50
        // blocks, 154 pixels. Every step of 1000 or more is a whole multiple of 1000, so the
        // integer km label is exact.
        int blocks = niceScale(90 / scale);
        float length = blocks * scale;
        canvas.rect(x, y - 0.5f, length, 1.2f, 0x66FFFFFF);
        canvas.rect(x, y - 3.5f, 1.2f, 7, 0x66FFFFFF);
        canvas.rect(x + length - 1.2f, y - 3.5f, 1.2f, 7, 0x66FFFFFF);
        String text = blocks >= 1000 ? (blocks / 1000) + " km" : blocks + " m";
        canvas.text(FontWeight.MEDIUM, text, x + length + 8, y, 9.5f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
    }

    private void compass(GuiPainter canvas, float cx, float cy) {
        canvas.circle(cx, cy, 10, 0x55000000);
        canvas.ring(cx, cy, 10, 1, 0x1AFFFFFF);
        // The triangle points to smaller z, which mapY draws at the top.
        canvas.triangle(cx, cy - 7, cx - 3f, cy + 1, cx + 3f, cy + 1, AccentTheme.tint(0xFFF08CF7));
        canvas.text(FontWeight.BOLD, "N", cx, cy + 5, 6.5f, Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
    }

    /**
     * Right-aligned at right; the width adds 20 pixels of padding plus 10 for the live dot.
     */
    private void pill(GuiPainter canvas, String text, boolean live, float right, float cy, float time) {
        float tw = canvas.textWidth(FontWeight.MEDIUM, text, 10.5f);
        float dot = live ? 10 : 0;
        float w = tw + 20 + dot, h = 22, x = right - w;
        canvas.roundRect(x, cy - h / 2, w, h, h / 2, 0x12FFFFFF);
        canvas.roundRectOutline(x, cy - h / 2, w, h, h / 2, 1, 0x14FFFFFF);
        if (live) {
            // The dot breathes between 0.1 and 1.0 at 3.2 radians per second.
            float pulse = MotionPreset.reduced() ? 0.8f : 0.55f + 0.45f * (float) Math.sin(time * 3.2f);
            canvas.glowCircle(x + 12, cy, 2.5f, 6, Colors.withAlpha(Palette.PINK, 0.5f * pulse));
            canvas.circle(x + 12, cy, 2.5f, Colors.lerp(Palette.MAGENTA, Palette.PINK, pulse));
        }
        canvas.text(FontWeight.MEDIUM, text, right - 10, cy, 10.5f, Palette.TEXT_2, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
    }

    // -- Footer ------------------------------------------------------------

    private void footer(GuiPainter canvas, ProfileSnapshot snapshot, @Nullable Journey journey, float x, float cy, float w1, boolean live) {
        // Prefers live snapshot totals, otherwise the session whose start equals the journey's; if
        // none matches, the journey's own length and duration are shown.
        PlayerStats totals = null;
        if (journey != null) {
            if (live && snapshot.live != null) totals = snapshot.live.totals;
            else for (Profile.Session session : snapshot.data.sessions)
                if (session.start == journey.start) totals = session.totals;
        }

        float fx = x + 20;
        double length = journey == null ? 0 : journey.length();
        // stat returns the next x, so the three stats chain left to right.
        fx = stat(canvas, "route", Format.distance(totals != null ? totals.distance() : length), fx, cy);
        fx = stat(canvas, "clock", Format.duration(totals != null ? totals.play : (journey == null ? 0.0 : journey.duration())), fx, cy);

        int deaths = 0;
        if (journey != null) for (Journey.Mark mark : journey.marks) if ("death".equals(mark.type())) ++deaths;
        stat(canvas, "skull", Integer.toString(deaths), fx, cy);

        // A distance above 1 also keeps the divisor in modes away from zero.
        if (totals != null && totals.distance() > 1) {
            // The bar is 40% of the card, capped at 210 pixels, right-aligned 20 pixels in from
            // the edge.
            modes(canvas, totals, x + w1 - 20 - Math.min(210, w1 * 0.4f), cy, Math.min(210, w1 * 0.4f));
        }
    }

    private float stat(GuiPainter canvas, String icon, String text, float x, float cy) {
        canvas.icon(icon, x + 6, cy, 12.5f, Palette.TEXT_3);
        canvas.text(FontWeight.SEMIBOLD, text, x + 17, cy, 12, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        // Icon offset 17, plus the text width, plus an 18-pixel gap.
        return x + 17 + canvas.textWidth(FontWeight.SEMIBOLD, text, 12) + 18;
    }

    /**
     * Indices match the parts array in modes.
     */
    private static final String[] MODE_NAMES = {"On foot", "Sprinting", "Elytra", "Riding", "Swimming", "Flying"};
    private static final int[] MODE_COLORS = {0xFFB9A2FF, 0xFF9B7BFF, 0xFFE58CFF, 0xFFFF7AC8, 0xFF7CC9FF, 0xFF6D5BFF};

    private void modes(GuiPainter canvas, PlayerStats totals, float x, float cy, float w) {
        double[] parts = {totals.foot, totals.sprint, totals.glide, totals.ride, totals.swim, totals.fly};
        double sum = totals.distance();
        int lead = 0;
        // Ties keep the earlier mode.
        for (int i = 1; i < parts.length; ++i) if (parts[i] > parts[lead]) lead = i;
        // Example: 300 of 1000 blocks on foot gives "On foot  30%".
        String text = MODE_NAMES[lead] + "  " + Math.round(parts[lead] / sum * 100) + "%";
        canvas.text(FontWeight.MEDIUM, text, x + w, cy - 7, 10, Palette.TEXT_2, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
        float bx = x, by = cy + 4, bh = 5;
        canvas.roundRect(bx, by, w, bh, bh / 2, 0x12FFFFFF);
        canvas.pushClip(bx, by, w, bh, bh / 2);
        float px = bx;
        for (int i = 0; i < parts.length; ++i) {
            // Slivers under 0.3 px are skipped; the extra 0.5 px overlaps neighbours to hide
            // seams, and the clip rounds the bar's ends.
            float pw = (float) (parts[i] / sum) * w;
            if (pw > 0.3f) { canvas.rect(px, by, pw + 0.5f, bh, AccentTheme.tint(MODE_COLORS[i])); px += pw; }
        }
        canvas.popClip();
    }

    // -- Interaction -------------------------------------------------------

    private void hover(UiContext ui, GuiPainter canvas, Journey journey, float mx, float my, float mw, float mh, boolean interactive) {
        // No hit-testing unless interactive, so a non-interactive card always fades the highlight
        // out.
        boolean inside = interactive && ui.hover(mapKey, mx, my, mw, mh, UiContext.CursorType.ARROW);
        if (inside) {
            // The best distance is squared: only samples within 14 pixels of the cursor count, and
            // the nearest one wins.
            float best = 14 * 14;
            hoverFound = false;
            for (Journey.Segment segment : journey.segments) {
                if (!segment.dimension.equals(dimension)) continue;
                for (int i = 0; i < segment.size(); ++i) {
                    float px = mx + mapX(segment.xs.getFloat(i), mw), py = my + mapY(segment.zs.getFloat(i), mh);
                    float d = (px - ui.mouseX) * (px - ui.mouseX) + (py - ui.mouseY) * (py - ui.mouseY);
                    // The sample's time is kept raw; the tooltip treats it as seconds after
                    // journey.start.
                    if (d < best) { best = d; hoverX = px; hoverY = py; hoverTime = segment.times.getInt(i); hoverFound = true; }
                }
            }
        }
        float alpha = hoverAlpha.target(inside && hoverFound ? 1 : 0).update(MotionPreset.HOVER.dt(ui.dt));
        // Near-invisible highlights are not drawn at all.
        if (alpha <= 0.01f) return;

        canvas.pushAlpha(alpha);
        canvas.glowCircle(hoverX, hoverY, 3, 10, Colors.withAlpha(Palette.MAGENTA, 0.6f));
        canvas.circle(hoverX, hoverY, 3.5f, 0xFFFFFFFF);
        canvas.popAlpha();

        // The tooltip gives the time of day at that point, not its coordinates.
        LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(journey.start + (long) hoverTime * 1000L), ZoneId.systemDefault());
        // Locale.ROOT keeps the digits ASCII; 9:05 becomes "09:05".
        String clock = String.format(Locale.ROOT, "%02d:%02d", at.getHour(), at.getMinute());
        Widgets.tooltip(canvas, hoverX, hoverY - 4, "You were here at " + clock, Format.duration(hoverTime) + " into the session", alpha);
    }

    private void empty(GuiPainter canvas, float x, float y, float w, float h, float time) {
        // A placeholder wave of dots while there is no route to draw.
        float cx = x + w / 2, cy = y + h / 2;
        // Reduced motion stops the brightness wave from travelling.
        float drift = MotionPreset.reduced() ? 0 : time * 18;
        for (int i = 0; i < 14; ++i) {
            float fraction = i / 13f;
            float px = cx - 90 + fraction * 180;
            float py = cy - 22 + (float) Math.sin(fraction * 5.2f) * 10;
            // A sine bump of brightness moves along the 180-pixel wave as drift grows; negative
            // lobes are clamped to the 0.12 floor.
            float alpha = 0.12f + 0.3f * (float) Math.max(0, Math.sin((fraction * 180 - drift) * 0.035f));
            canvas.circle(px, py, 1.6f, Colors.withAlpha(AccentTheme.tint(0xFFB9A2FF), alpha));
        }
        canvas.text(FontWeight.MEDIUM, "Your route draws itself as you move", cx, cy + 10, 12, Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        canvas.text(FontWeight.REGULAR, "Only its shape is kept, never a coordinate on screen", cx, cy + 28, 10.5f, Palette.TEXT_3, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
    }

    // -- Maths -------------------------------------------------------------

    /** The smallest step that is at least {@code blocks}, or the largest step there is. */
    private static int niceScale(float blocks) {
        // Example: 22.7 returns 50; anything above 10000 gets 10000.
        for (int candidate : SCALES) if (candidate >= blocks) return candidate;
        return SCALES[SCALES.length - 1];
    }

    static String dimensionName(String id) {
        return switch (id) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "The Nether";
            case "minecraft:the_end" -> "The End";
            default -> {
                // Drops the namespace and turns underscores into spaces, so "mymod:deep_caves"
                // becomes "Deep caves"; an id without a colon keeps its whole text, and an empty
                // path returns the id unchanged.
                String path = id.substring(id.indexOf(':') + 1).replace('_', ' ');
                yield path.isEmpty() ? id : Character.toUpperCase(path.charAt(0)) + path.substring(1);
            }
        };
    }
}
