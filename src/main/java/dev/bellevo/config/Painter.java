/*
 * Formats counts, likes, downloads and dates, and draws tooltips, a loading sweep, author faces
 * and dashed rounded borders through a GuiPainter the caller passes in. The dashed border splits
 * the work in two: dashed lays dashes out along the perimeter by arc length, and dashPart maps
 * each dash onto the edges and corner arcs it crosses. Button and CircleButton hold their last
 * laid-out bounds and their springs across frames. So render must run each frame before hit is
 * asked about that frame's clicks, and press only restarts the shrink or pop animation that later
 * renders play out.
 */
package dev.bellevo.config;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1044;
import net.minecraft.class_1068;
import net.minecraft.class_12137;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.i18n.Translator;
import dev.bellevo.profile.Format;
import dev.bellevo.profile.SkinHead;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

// Shared drawing helpers: sizes, colors, tooltips and buttons.
final class Painter {
    private Painter() {}

    static final float RADIUS = 18f;

    /**
     * ARGB colors for the DONE and DANGER button styles; DONE always goes through AccentTheme.tint
     * before use.
     */
    static final int DONE = 0xFFE4C9FF;
    static final int DANGER = 0xFFFF8BA7;

    // Small, tracked section label.
    static void label(GuiPainter canvas, String text, float x, float cy, int color, HorizontalAlign align) {
        // Fixed 9.5pt semibold, vertically centered on cy, with 0.12 tracking as the last
        // argument.
        canvas.text(FontWeight.SEMIBOLD, text, x, cy, 9.5f, color, align, VerticalAlign.MIDDLE, 0.12f);
    }

    // Floating tooltip card. below = drop it under the anchor, else pop it above.
    static void tooltip(GuiPainter canvas, float anchorX, float anchorY, String title, @Nullable String body, float alpha) {
        tooltip(canvas, anchorX, anchorY, title, body, alpha, false);
    }

    static void tooltip(GuiPainter canvas, float anchorX, float anchorY, String title, @Nullable String body, float alpha, boolean below) {
        // Nearly invisible tooltips are skipped whole, so no translation pause or alpha push
        // happens for them.
        if (alpha <= 0.01f) return;
        // Translation is paused while the title is measured and drawn.
        Translator.pause();
        float width = canvas.textWidth(FontWeight.SEMIBOLD, title, 12f);
        Translator.resume();
        // Card width is the wider of title and body plus 11px padding each side; e.g. a 100px
        // title and a 130px body give a 152px card.
        if (body != null) width = Math.max(width, canvas.textWidth(FontWeight.MEDIUM, body, 10.5f));
        width += 22f;
        // One line gives a 28px card and two lines a 44px card, with the title centered at y+14
        // and the body at y+30.
        float height = body == null ? 28f : 44f;
        // Centered on anchorX but clamped 8px from both screen edges; if the card is wider than
        // the screen minus 16, the outer max wins and it pins to x=8.
        float x = Math.max(8f, Math.min(canvas.width() - width - 8f, anchorX - width / 2f));
        // The card starts 4px closer to the anchor at alpha 0 and slides to 8px below or 10px
        // above it as alpha reaches 1.
        float y = below ? anchorY + 8f - (1f - alpha) * 4f : anchorY - height - 10f + (1f - alpha) * 4f;
        // Balanced by the popAlpha at the end, which every path past the early return reaches.
        canvas.pushAlpha(alpha);
        canvas.shadow(x, y, width, height, 10f, 18f, 0f, 0f, 5f, 0x77000000);
        canvas.roundRect(x, y, width, height, 10f, AccentTheme.tint(0xF2161229));
        canvas.roundRectOutline(x, y, width, height, 10f, 1f, 0x24FFFFFF);
        Translator.pause();
        canvas.text(FontWeight.SEMIBOLD, title, x + 11f, y + 14f, 12f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        Translator.resume();
        if (body != null)
            canvas.text(FontWeight.MEDIUM, body, x + 11f, y + 30f, 10.5f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        canvas.popAlpha();
    }

    static String count(int n) {
        // Below 1000 the exact number is shown; from 1000 up, Format.countShort formats it.
        return n < 1000 ? Integer.toString(n) : Format.countShort(n);
    }

    static String modules(int count) {
        return count + (count == 1 ? " module" : " modules");
    }

    // One short line of likes and downloads.
    static String reach(Config entry) {
        // The formatted numbers are translated apart from the unit words, which Translator.plural
        // picks from the raw counts, so 1 gives "like" and 1500 gives "likes".
        return Translator.tr(count(entry.likes)) + " " + Translator.plural(entry.likes, "like", "likes")
                + "  ·  " + Translator.tr(count(entry.downloads)) + " " + Translator.plural(entry.downloads, "download", "downloads");
    }

    // "today", "yesterday", "N days ago", or a formatted date.
    static String ago(long millis) {
        // The time becomes a calendar day in the system zone, so days counts midnights crossed,
        // not 24-hour spans: 23:59 seen at 00:01 the next day is already "yesterday".
        LocalDate day = LocalDate.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        long days = ChronoUnit.DAYS.between(day, LocalDate.now());
        // A timestamp in the future gives a negative count and also reads as "today".
        if (days <= 0) return "today";
        if (days == 1) return "yesterday";
        // From 2 to 13 days the text is relative; 14 or more falls back to Format.date.
        if (days < 14) return days + " days ago";
        return Format.date(day);
    }

    // Loading sweep across a placeholder row.
    static void reading(GuiPainter canvas, float x, float y, float w, float h, float time) {
        canvas.rect(x, y, w, h, 0x30000000);
        // t cycles from 0 to 1 every 1.25 units of time; reduced motion freezes the band at the
        // middle.
        float t = MotionPreset.reduced() ? 0.5f : (time * 0.8f) % 1f;
        // The band is 30% of the row width but at least 60px; e.g. w=300 gives 90.
        float band = Math.max(60f, w * 0.3f);
        // sx runs from one band width before the row to one band width past it, so the band enters
        // and leaves fully outside; with x=0, w=300 and band=90, t=0.5 gives sx=-90+480*0.5=150.
        float sx = x - band + (w + band * 2f) * t;
        canvas.push();
        // The band is tilted around its own center; drawing it 3h tall from y-h keeps the tilted
        // band covering the row.
        canvas.rotateAround(0.32f, sx, y + h / 2f);
        int light = 0x2EFFFFFF;
        // Two half-band gradients meet at sx, one fading in and one fading out, so the brightest
        // line sits at sx.
        canvas.roundRectGradient(sx - band / 2f, y - h, band / 2f, h * 3f, 0f, 0f, Colors.withAlpha(light, 0f), light);
        canvas.roundRectGradient(sx, y - h, band / 2f, h * 3f, 0f, 0f, light, Colors.withAlpha(light, 0f));
        canvas.pop();
    }

    static void face(GuiPainter canvas, String author, float x, float y, float size) {
        // Corners are 30% of the size; e.g. a 24px face gets a 7.2px radius.
        float radius = size * 0.3f;
        // Your own face comes from your own skin when it loads; otherwise the
        // default skin for the name's offline-mode UUID is used.
        if (author.equals(ConfigStore.you()) && SkinHead.face(canvas, x, y, size, radius, 0xFFFFFFFF)) return;
        // The identifier is cached per author name, so the name-based UUID is built and looked up
        // once per name, and the same name always gives the same UUID.
        class_2960 skin = FACES.computeIfAbsent(author,
                name -> class_1068.method_4648(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))).comp_1626().comp_3627());
        class_1044 texture;
        GpuTextureView view;
        // A texture that can't be read throws IllegalStateException, which is handled like a
        // missing view.
        try {
            texture = class_310.method_1551().method_1531().method_4619(skin);
            view = texture.method_71659();
        } catch (IllegalStateException notReadable) {
            view = null;
        }
        if (view == null) {
            // Placeholder: a faint rounded square the size of the face.
            canvas.roundRect(x, y, size, size, radius, 0x22FFFFFF);
            return;
        }
        // Nearest filtering keeps the few skin pixels sharp when scaled up to the face size.
        class_12137 sampler = RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
        // UVs are fractions of the skin texture: the base face region first, then the overlay
        // region beside it drawn on top, as in the standard skin layout.
        canvas.image(view, sampler, false, x, y, size, size, 0.125f, 0.125f, 0.25f, 0.25f, radius, 0xFFFFFFFF);
        canvas.image(view, sampler, false, x, y, size, size, 0.625f, 0.125f, 0.75f, 0.25f, radius, 0xFFFFFFFF);
        canvas.roundRectOutline(x, y, size, size, radius, 1f, 0x1FFFFFFF);
    }

    /**
     * Holds one entry per distinct author name passed to face.
     */
    private static final Map<String, class_2960> FACES = new HashMap<>();

    // Dashes along a rounded rectangle perimeter. `phase` in px shifts the pattern
    // along the perimeter.
    static void dashed(GuiPainter canvas, float x, float y, float w, float h, float radius,
            float dash, float gap, float thickness, int color, float phase) {
        // Radius is clamped to half the shorter side so the straight lengths below never go
        // negative.
        radius = Math.min(radius, Math.min(w, h) / 2f);
        float w1 = w - 2 * radius, h1 = h - 2 * radius;
        float corner = (float) (Math.PI * radius / 2.0);
        // Eight arc-length pieces, clockwise from the top edge: top, top-right corner, right,
        // bottom-right, bottom, bottom-left, left, top-left.
        float[] len = {w1, corner, h1, corner, w1, corner, h1, corner};
        float total = 0;
        for (float l : len) total += l;
        float period = dash + gap;
        // At least four dashes; e.g. a 100x40 box with radius 10 has total 160+40+4*15.71≈262.8,
        // and dash 6 with gap 4 gives round(26.28)=26.
        int count = Math.max(4, Math.round(total / period));
        float scale = total / (count * period);        // stretch so a whole number of dashes fits the perimeter
        // Continuing the example, scale≈1.011, so each dash is ≈6.07px and each step ≈10.11px.
        float d = dash * scale;
        float step = period * scale;
        // The double modulo keeps offset in [0, step) even for negative phase, because Java's %
        // keeps the sign of the dividend.
        float offset = ((phase % step) + step) % step;
        for (int i = 0; i < count; i++) {
            float s = offset + i * step, e = s + d;
            dashPart(canvas, x, y, w, h, radius, len, s, Math.min(total, e), thickness, color);
            // A dash running past the end of the perimeter wraps, and its overflow is drawn again
            // from arc length 0.
            if (e > total) dashPart(canvas, x, y, w, h, radius, len, 0, e - total, thickness, color);
        }
    }

    // Arc-length sub-range [a, b) of the perimeter, drawn as the edges it crosses.
    private static void dashPart(GuiPainter canvas, float x, float y, float w, float h, float radius, float[] len,
            float a, float b, float thickness, int color) {
        // at is the arc length where the current segment starts; the loop only clips [a, b)
        // against each one.
        float at = 0;
        for (int seg = 0; seg < 8; seg++) {
            float l = len[seg];
            float s = Math.max(a, at), e = Math.min(b, at + l);
            // l > 0 skips empty straight edges, as on a fully rounded pill, and keeps the
            // divisions below off zero.
            if (e > s && l > 0) {
                float t0 = (s - at) / l, t1 = (e - at) / l;
                switch (seg) {
                    // Edges are inset by half the thickness so the stroke stays inside the box.
                    case 0 -> canvas.line(x + radius + t0 * l, y + thickness / 2, x + radius + t1 * l, y + thickness / 2, thickness, color);
                    case 2 -> canvas.line(x + w - thickness / 2, y + radius + t0 * l, x + w - thickness / 2, y + radius + t1 * l, thickness, color);
                    // Bottom and left edges are walked backwards to keep the clockwise order.
                    case 4 -> canvas.line(x + w - radius - t0 * l, y + h - thickness / 2, x + w - radius - t1 * l, y + h - thickness / 2, thickness, color);
                    case 6 -> canvas.line(x + thickness / 2, y + h - radius - t0 * l, x + thickness / 2, y + h - radius - t1 * l, thickness, color);
                    default -> {    // corner arcs, seg 1,3,5,7 -> top-right, bottom-right, bottom-left, top-left
                        float cx = (seg == 1 || seg == 3) ? x + w - radius : x + radius;
                        float cy = (seg == 1 || seg == 7) ? y + radius : y + h - radius;
                        // Each corner starts 90 degrees after the last and sweeps its covered
                        // fraction of 90 degrees; its radius is inset by half the thickness like
                        // the edges.
                        float base = switch (seg) { case 1 -> -90; case 3 -> 0; case 5 -> 90; default -> 180; };
                        canvas.arc(cx, cy, radius - thickness / 2, thickness, base + t0 * 90, (t1 - t0) * 90, color);
                    }
                }
            }
            at += l;
        }
    }

    enum ButtonStyle { PRIMARY, QUIET, DONE, TEXT, DANGER }

    // A pill button with hover spring and a brief press-shrink. Reusable record:
    // lay out, then render() returns the drawn width.
    static final class Button {
        float x, y, w, h;
        /**
         * False when the last render was off or DONE; hit then never matches.
         */
        boolean shown;
        final Spring hover = Spring.smooth(0f);
        private final Spring bump = Spring.snappy(0f);

        // Drawn width for this label and icon at height h, rounded to whole pixels.
        static float width(GuiPainter gfx, @Nullable String icon, String label, float h) {
            float textPt = textSize(h);
            float textW = label.isEmpty() ? 0f : gfx.textWidth(FontWeight.MEDIUM, label, textPt);
            float iconW = icon == null ? 0f : (label.isEmpty() ? 0f : textPt + 6f);
            // An empty label gives a square h-by-h button; otherwise text plus an optional icon
            // slot of textPt+6 plus 0.45h padding on each side, rounded. An icon adds no width
            // when the label is empty.
            return label.isEmpty() ? h : Math.round(textW + iconW + h * 0.9f);
        }

        private static float textSize(float h) {
            // Text size steps with height: 34 and up gives 12.5, 30 to under 34 gives 12, anything
            // smaller 11.5.
            return h >= 34f ? 12.5f : h >= 30f ? 12f : 11.5f;
        }

        float render(UiContext ui, float x, float cy, float h, @Nullable String icon, String label, ButtonStyle style, boolean on) {
            GuiPainter gfx = ui.canvas;
            // Sizes the button from its content, then uses the fixed-width overload below.
            float w=width(gfx,icon,label,h);
            return render(ui,x,cy,w,h,icon,label,style,on);
        }
        float render(UiContext ui, float x, float cy, float w, float h, @Nullable String icon, String label, ButtonStyle style, boolean on) {
            GuiPainter gfx = ui.canvas;
            this.x = x;
            this.y = cy - h / 2f;
            this.w = w;
            this.h = h;

            // DONE buttons are drawn but never hoverable or clickable.
            this.shown = on && style != ButtonStyle.DONE;
            // ui.hover is only consulted for shown buttons, so a hidden one never takes the hand
            // cursor.
            boolean hovered = shown && ui.hover(this, x, y, w, h, UiContext.CursorType.HAND);

            float targetHover = hovered ? 1f : 0f;
            // Both springs advance every frame, even while hidden, so they settle back to rest.
            float hv = hover.target(targetHover).update(MotionPreset.HOVER.dt(ui.dt));
            // press snaps bump to 1 and it decays to 0 here; at full press the button scales to
            // 94%.
            float press = bump.update(MotionPreset.TOGGLE.dt(ui.dt));
            float radius = h / 2f;
            // Press shrinks the button around its center.
            gfx.push();
            gfx.scaleAround(1f - 0.06f * press, x + w / 2f, cy);

            int textColor;
            switch (style) {
                case PRIMARY -> {
                    if (hv > 0.01f)
                        gfx.glow(x, y, w, h, radius, 16f, Colors.withAlpha(Palette.VIOLET, 0.36f * hv));
                    // Gradient fill, more opaque on hover.
                    gfx.roundRectGradient(x, y, w, h, radius, 0f,
                            Colors.withAlpha(Palette.INDIGO, 0.78f + 0.22f * hv),
                            Colors.withAlpha(Palette.PURPLE, 0.78f + 0.22f * hv));
                    // Faint white sheen over the fill.
                    gfx.roundRectCorners(x,y,w,h,radius, 0x26FFFFFF, 0x26FFFFFF, 0x00FFFFFF, 0x00FFFFFF);
                    gfx.roundRectOutline(x, y, w, h, radius, 1f, 0x33FFFFFF);
                    textColor = Palette.TEXT;
                }
                case QUIET -> {
                    gfx.roundRect(x, y, w, h, radius, Colors.lerp(0x10FFFFFF, 0x1EFFFFFF, hv));
                    gfx.roundRectOutline(x, y, w, h, radius, 1f, Colors.lerp(0x18FFFFFF, 0x36FFFFFF, hv));
                    textColor = Colors.lerp(Palette.TEXT_2, Palette.TEXT, Math.max(hv, 0.35f));
                }
                case DONE -> {
                    gfx.roundRectOutline(x, y, w, h, radius, 1f, Colors.withAlpha(AccentTheme.tint(DONE), 0.22f));
                    textColor = AccentTheme.tint(DONE);
                }
                case DANGER -> {
                    textColor = Colors.lerp(Colors.withAlpha(DANGER, 0.8f), DANGER, hv);
                }
                default -> textColor = Colors.lerp(Palette.TEXT_2, Palette.TEXT, hv);
            }
            // TEXT and DANGER have no fill of their own, so hover shows as a white wash of up to
            // 6% alpha.
            if ((style == ButtonStyle.TEXT || style == ButtonStyle.DANGER) && hv > 0.01f)
                gfx.roundRect(x, y, w, h, radius, Colors.withAlpha(0xFFFFFFFF, 0.06f * hv));

            float textPt = textSize(h);
            if (label.isEmpty()) {
                if (icon != null) gfx.icon(icon, x + w / 2f, cy, h * 0.44f, textColor);
            } else {
                float tw = gfx.textWidth(FontWeight.MEDIUM, label, textPt);
                float iconW = icon == null ? 0f : textPt + 6f;
                // Icon and text are centered as one group by shifting left half their combined
                // width.
                float start = x + w / 2f - (tw + iconW) / 2f;
                if (icon != null) gfx.icon(icon, start + textPt / 2f, cy, textPt + 1f, textColor);
                gfx.text(FontWeight.MEDIUM, label, start + iconW, cy, textPt, textColor, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            }
            // Balances the push made before scaling.
            gfx.pop();
            return w;
        }

        boolean hit(float mx, float my) {
            // Edges are inclusive and use the bounds from the last render.
            return shown && mx >= x && mx <= x + w && my >= y && my <= y + h;
        }

        void press() {
            // Jumps the shrink to full and lets it spring back; the next render shows it.
            bump.snap(1f).target(0f);
        }
    }

    // Circular icon toggle; `on` recolors the icon.
    static final class CircleButton {
        float x, y, d;
        boolean shown;
        final Spring hover = Spring.smooth(0f);
        private final Spring bump = Spring.snappy(0f);

        void render(UiContext ui, float cx, float cy, float d, String icon, boolean on, int onColor, float alpha, boolean active) {
            GuiPainter gfx = ui.canvas;
            this.x = cx - d / 2f;
            this.y = cy - d / 2f;
            this.d = d;
            // Counts as shown only when active and more than half faded in.
            this.shown = active && alpha > 0.5f;
            boolean hovered = shown && ui.hover(this, x, y, d,d, UiContext.CursorType.HAND);

            float targetHover = hovered ? 1f : 0f;
            float hv = hover.target(targetHover).update(MotionPreset.HOVER.dt(ui.dt));
            float press = bump.update(MotionPreset.TOGGLE.dt(ui.dt));
            // Springs were already advanced above, so they keep settling while fully faded out.
            if (alpha <= 0.01f) return;

            gfx.pushAlpha(alpha);
            gfx.push();
            // Press grows the circle up to 22% and hover adds up to 6%, where Button shrinks
            // instead.
            gfx.scaleAround(1f + 0.22f * press+0.06f*hv, cx, cy);
            gfx.shadow(x, y, d, d, d / 2f, 10f, 0f, 0f, 2f, 0x55000000);
            gfx.circle(cx, cy, d / 2f, Colors.lerp(AccentTheme.tint(0xB8120E22), AccentTheme.tint(0xD81E1836), hv));
            gfx.roundRectOutline(x, y, d, d, d / 2f, 1f, Colors.lerp(0x24FFFFFF, 0x44FFFFFF, hv));
            int iconColor = on ? onColor : Colors.lerp(Palette.TEXT_2, Palette.TEXT, hv);
            // The heart icon is nudged down half a pixel.
            gfx.icon(icon, cx, cy + (icon.equals("heart") ? 0.5f : 0f), d * 0.46f, iconColor);
            gfx.pop();
            gfx.popAlpha();
        }

        boolean hit(float mx, float my) {
            float r = d / 2f, dx = mx - (x + r), dy = my - (y + r);
            // Circular hit test against the last rendered circle, with squared distances to avoid
            // a square root.
            return shown && dx * dx + dy * dy <= r * r;
        }

        void press() {
            bump.snap(1f).target(0f);
        }
    }
}
