/*
 * Base for animated dialogs. render drives an open spring that carries the panel from the origin
 * rectangle to its centred place, and a grow spring that follows the measured height of header
 * plus subclass body plus a fixed footer. Subclasses supply the width, title, optional subtitle,
 * body height, body and footer painters, and handle presses inside the panel. mouseDown and
 * keyPressed ignore all input once closing begins and hand what remains to the subclass hooks. The
 * owner keeps calling render after close until finished reports that the spring has run down.
 */
package dev.bellevo.config;

import java.util.List;

import org.jspecify.annotations.Nullable;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;

/**
 * The dialog skeleton: a dimmed backdrop, a glass panel that grows out of the rectangle it was opened
 * from, the header with title, wrapped subtitle and close X, and a body/footer the subclass fills in.
 *
 * <p>The panel's height follows its content: the header and the subclass's body height are measured
 * every frame and the panel springs to fit them.
 */
abstract class Modal {
    static final float PAD = 24F;
    static final float RADIUS = 22F;
    static final float FOOT = 70F;

    private static final float TITLE = 18F;
    private static final float LINE = 17F;

    /**
     * Targets 1 at construction, so the dialog opens on its first render; close retargets it to 0.
     */
    private final Spring open = new Spring(0F, 250F, 27F);
    private final Spring grow = Spring.smooth(0F);
    /**
     * Read as the x, y, width and height of the rectangle the dialog grows out of and shrinks back
     * into.
     */
    private final float[] origin;
    private final Painter.CircleButton close = new Painter.CircleButton();
    private boolean closing, sized;

    /**
     * Panel bounds from the last render, used by contains, point and subclasses.
     */
    float x, panelY, panelWidth, h;

    Modal(float[] origin) {
        this.origin = origin;
        this.open.target(1F);
    }

    abstract float width();

    abstract String title();

    abstract @Nullable String subtitle();

    abstract float bodyHeight(GuiPainter c, float w);

    abstract void body(UiContext ui, GuiPainter c, float x, float y, float w, boolean interactive);

    abstract void footer(UiContext ui, GuiPainter c, float x, float right, float cy, boolean interactive);

    abstract boolean press(float mx, float my);

    void submit() {
    }

    boolean key(int key, boolean control) {
        return false;
    }

    void typed(int codepoint) {
    }

    void mouseDrag(float mx, float my) {
    }

    void mouseUp() {
    }

    void close() {
        if (!closing) {
            closing = true;
            open.target(0F);
            // The closing flag makes this block run once, so closed fires a single time however
            // often close is called.
            closed();
        }
    }

    /** A hook for the subclass, called once when closing starts. */
    void closed() {
    }

    boolean closing() {
        return closing;
    }

    boolean finished() {
        // The small threshold lets the owner drop the dialog before the spring fully settles at
        // zero.
        return closing && open.value() < 0.02F;
    }

    float[] point(float fx, float fy) {
        // Maps fractions of the panel to screen points; for example, (0.5, 0) is the top centre.
        return new float[]{x + panelWidth * fx, panelY + h * fy};
    }

    void render(UiContext ui) {
        var c = ui.canvas;
        float o = open.update(MotionPreset.PANEL.dt(ui.dt));
        // o can overshoot past 1 as the spring settles; k is the clamped copy used for alpha,
        // radius and interactivity.
        float k = Math.max(0F, Math.min(1F, o));

        float sw = c.width(), sh = c.height();
        // Leaves at least 24 px of margin on each side of narrow screens; w is the content width
        // inside PAD.
        float dw = Math.min(width(), sw - 48F);
        float w = dw - PAD * 2;

        List<String> lines = lines(c, w);
        // With a two-line subtitle: 24 + 18 + 12 + 2*17 + 16 = 104. Without one: 24 + 18 + 14 =
        // 56.
        float head = PAD + TITLE + (lines.isEmpty() ? 14F : 12F + lines.size() * LINE + 16F);
        float measures = head + bodyHeight(c, w) + FOOT;

        // It sizes itself to what's actually in it.
        if (!sized) {
            // The first frame snaps to the measured height so the panel doesn't grow up from zero.
            grow.snap(measures);
            sized = true;
        }
        float dh = grow.target(measures).update(MotionPreset.PANEL.dt(ui.dt));
        panelWidth = dw;
        h = dh;

        x = sw / 2F - panelWidth / 2F;
        // Centred and nudged up 12 px, but never closer than 56 px to the top.
        panelY = Math.max(56F, sh / 2F - h / 2F - 12F);

        c.rect(0, 0, sw, sh, Colors.withAlpha(AccentTheme.tint(0xFF04030A), 0.45F * k));
        // The glass samples whatever has been drawn so far, the dimmed backdrop included.
        c.captureBackdrop();

        // Grows out of the source: position, size and corner radius interpolate from it to the panel.
        float rx = lerp(origin[0], x, o);
        // Position and size use the unclamped o, so an overshooting spring briefly carries the
        // card past its resting bounds.
        float y = lerp(origin[1], panelY, o);
        float aw = lerp(origin[2], panelWidth, o);
        float ah = lerp(origin[3], h, o);
        float radius = lerp(Math.min(origin[3], origin[2]) / 2F, RADIUS, k);

        // The glass surface is drawn throughout and only grows.
        Widgets.surface(c, rx, y, aw, ah, radius, lerp(0.4F, 1F, k), 0.12F);

        // Only the text waits for the grow.
        float detail = smooth((o - 0.5F) / 0.5F);
        // detail stays 0 until o reaches 0.5, then smoothsteps to 1; for example, o = 0.75 gives
        // 0.5. This return comes before any push, so the clip and alpha stacks stay balanced.
        if (detail <= 0.01F) return;
        // Input stays off while closing and until the open spring passes 90%.
        boolean interactive = !closing && k > 0.9F;

        // Everything drawn while the card is still forming is kept inside it.
        c.pushClip(rx, y, aw, ah, radius);
        c.pushAlpha(detail);
        c.push();
        c.translate(0, (1F - detail) * 8F);

        float x0 = x + PAD, y0 = panelY + PAD;

        float tcy = y0 + TITLE / 2F;
        c.text(FontWeight.BOLD, TextWrapper.ellipsize(FontWeight.BOLD, title(), TITLE, w - 40F, -0.01F), x0, tcy, TITLE,
                Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE, -0.01F);
        for (int i = 0; i < lines.size(); i++) {
            // The first subtitle line's centre sits 29.5 px below the title's centre, and each
            // later line one LINE further down.
            c.text(FontWeight.REGULAR, lines.get(i), x0, tcy + 9F + 12F + 8.5F + i * LINE, 12F, Palette.TEXT_2,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        }

        // The close button sits at the header's right end.
        close.render(ui, x + panelWidth - PAD + 4F - 14F, tcy, 28F, "x", false, 0, 1F, interactive);

        // The body starts right after the measured header, matching the height the panel was sized
        // to.
        float by = panelY + head;
        body(ui, c, x0, by, w, interactive);
        // Footer content is centred 41 px above the panel's bottom edge, inside the FOOT band.
        footer(ui, c, x0, x + panelWidth - PAD, panelY + h - PAD - 17F, interactive);
        // Pops in the reverse order of the pushes above.
        c.pop();
        c.popAlpha();
        c.popClip();
    }

    private List<String> lines(GuiPainter c, float w) {
        String subtitle = subtitle();
        return subtitle == null ? List.of() : TextWrapper.wrap(FontWeight.REGULAR, subtitle, 12F, w, 0F);
    }

    boolean contains(float mx, float my) {
        // Tests the resting panel bounds, not the animated rectangle.
        return mx >= x && mx <= x + panelWidth && my >= panelY && my <= panelY + h;
    }

    void mouseDown(float mx, float my) {
        if (closing) return;
        // A click on the X or outside the panel closes it; anything else inside goes to the subclass.
        if (close.hit(mx, my) || !contains(mx, my)) {
            close();
            SoundPlayer.play(UiSound.COLLAPSE);
            return;
        }

        press(mx, my);
    }

    void keyPressed(int key, boolean control) {
        if (closing) return;
        // The subclass key handler runs first and can consume any key, including 256.
        if (key(key, control)) return;
        if (key == 256) {
            close();
            SoundPlayer.play(UiSound.COLLAPSE);
        } else if (key == 257 || key == 335) {
            submit();
        }
    }

    /** A rounded square with an icon, lit towards the given colour by {@code lit}. */
    static void iconTile(GuiPainter c, float x, float cy, float size, String icon, int color, float lit) {
        // Corner radius is 30% of the side; fill, outline and icon all blend from neutral toward
        // color as lit goes from 0 to 1.
        c.roundRect(x, cy - size / 2F, size, size, size * 0.3F, Colors.lerp(0x0FFFFFFF, Colors.withAlpha(color, 0.2F), lit));
        c.roundRectOutline(x, cy - size / 2F, size, size, size * 0.3F, 1F,
                Colors.lerp(0x16FFFFFF, Colors.withAlpha(color, 0.45F), lit));
        c.icon(icon, x + size / 2F, cy, size * 0.46F,
                Colors.lerp(Palette.TEXT_2, Colors.lerp(color, 0xFFFFFFFF, 0.55F), lit));
    }

    /** Paints a button greyed out and inert. */
    static float disabled(UiContext ui, Painter.Button button, float x, float cy, float h,
                                 @Nullable String icon, String label) {
        ui.canvas.pushAlpha(0.42F);
        // Drawn non-interactive at 42% alpha; returns the width so callers can place whatever
        // comes next.
        float w = button.render(ui, x, cy, h, icon, label, Painter.ButtonStyle.QUIET, false);
        ui.canvas.popAlpha();
        return w;
    }

    static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    static float smooth(float t) {
        // Clamps to 0..1 and applies the smoothstep curve 3t² - 2t³; for example, 0.5 stays 0.5
        // and 0.25 gives about 0.156.
        t = t < 0F ? 0F : Math.min(t, 1F);
        return t * t * (3F - 2F * t);
    }
}
