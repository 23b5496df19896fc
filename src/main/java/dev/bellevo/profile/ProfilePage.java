/*
 * Draws the profile page each frame and routes input to it. render lays out the header, the hero
 * card and a right-hand column that cross-fades between the overview cards and the friends panel.
 * It writes hit boxes and column edges into fields that mouseDown, scroll and the other input
 * methods read later. show and hide stamp the enter and exit times that drive every entrance
 * cascade and the exit fade, and data comes from a ProfileSnapshot retaken at most every 0.25 s. A
 * card save is requested by a click and carried out inside a later render, once the card is fully
 * opaque and at rest.
 */
package dev.bellevo.profile;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.module.Category;
import dev.bellevo.module.Modules;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;

/**
 * The profile page: the player's card on the left and, on the right, either a
 * scrolling column of stat cards or the friends view.
 */
public final class ProfilePage {
    // Geometry: top edge of the card and the column.
    private static final float TOP = 150f;
    /** The gap between cards. */
    static final float GAP = 16f;

    // The column's two views.
    private static final int OVERVIEW = 0, FRIENDS = 1;

    // The chosen view survives closing the page.
    private static int lastView = OVERVIEW;

    /** What a click asks of whatever holds the page. */
    public enum ClickResult { NONE, CONSUMED, SETTINGS }

    /**
     * The page's children; render gives each one its box, its timing and a liveness flag, and the
     * input methods forward events to those that take them.
     */
    private final ProfileCard hero = new ProfileCard();
    private final MetricTiles tiles = new MetricTiles();
    private final ActivityChart activity = new ActivityChart();
    private final RouteMap journey = new RouteMap();
    private final PlaystyleCard playstyle = new PlaystyleCard();
    private final SkyRenderer sky = new SkyRenderer();
    private final RecordsCard records = new RecordsCard();
    private final FriendsPanel friends = new FriendsPanel();
    /**
     * The Overview/Friends switch; its selected index, 0 or 1, matches OVERVIEW and FRIENDS and
     * decides which view input goes to.
     */
    private final Widgets.SegmentedControl views =
            new Widgets.SegmentedControl(new String[]{"Overview", "Friends"},
                    new String[]{"chart-spline", "users-round"});
    /** 0 = overview, 1 = friends. */
    private final Spring view = Spring.smooth(0f);
    // When the friends view last entered.
    private float friendsAt = -100f;
    // One scroll serves the whole column.
    private final Spring scroll = Spring.smooth(0f);
    /**
     * Eases between 0 and 1 toward whether the gear is hovered; it drives the gear's fill,
     * outline, icon tint and rotation.
     */
    private final Spring settingsHover = Spring.smooth(0f);
    /**
     * Identity passed to ui.hover so the gear's hover is tracked apart from the save button's
     * cardKey.
     */
    private final Object settingsKey = new Object();
    // The save card button.
    private final Spring cardHover = Spring.smooth(0f);
    private final Object cardKey = new Object();
    /**
     * Where the wheel wants the column; column() clamps it to 0..maxScroll each frame and the
     * scroll spring eases toward it.
     */
    private float scrollTarget;
    /**
     * Content height minus column height from the last overview layout, never negative; at 0 the
     * wheel is refused.
     */
    private float maxScroll;

    // Page timeline.
    private float enterTime = -100f;
    /**
     * While shown is false, render measures the exit progress from this time.
     */
    private float exitTime = -100f;
    private boolean shown;
    /**
     * Scales and signs the horizontal slide: the entrance starts direction*30 px off, and the exit
     * ends -direction*26 px off.
     */
    private int direction;
    // The data snapshot, refreshed every 0.25 s while open.
    private float snapshotAt = -100f;
    // Column edges from the last {@link #render}, read by input.
    private float columnX, columnY, columnW, columnH;
    // Hit boxes written at draw time, read at click time.
    private float settingsX, settingsY, settingsW;
    /**
     * Save button box, sized from its current label so it widens for the longer result texts.
     */
    private float cardX, cardY, cardW, cardH;
    /**
     * Hero card box from the last render, also returned by settingsOrigin.
     */
    private float heroX, heroY, heroW, heroH;

    /** Opens the page; {@code delay} postpones the entrance. */
    public void show(float time, int direction, float delay) {
        // A second show while open is ignored, so the entrance timeline is not restarted.
        if (shown) return;
        shown = true;
        this.direction = direction;
        // With a delay, the cascade age stays negative until enterTime, which clamps every
        // entrance to its starting pose.
        enterTime = time + delay;
        scroll.snap(0);
        scrollTarget = 0;
        // Dropping the snapshot makes render take a fresh one on its first frame instead of
        // reusing data from the last visit.
        snapshot = null;
        hero.enter(enterTime);
        activity.enter(enterTime);
        playstyle.enter();
        views.select(lastView);
        // Snapped rather than eased, so the page opens directly on the remembered view without a
        // cross-slide.
        view.snap(lastView);
        // A remembered friends view enters with the page.
        if (lastView == FRIENDS) { friendsAt = enterTime; friends.enter(enterTime); }
    }

    public void hide(float time, int direction) {
        // A hide while already hidden keeps the first exitTime, so the running fade is not
        // restarted.
        if (!shown) return;
        shown = false;
        this.direction = direction;
        exitTime = time;
        // Only the friends panel is told to leave; the selection itself stays in lastView.
        friends.leave();
    }

    public boolean shown() {
        return shown;
    }

    /** One line for the orbit: level and total play time. */
    public static String orbitLine() {
        // Lifetime totals are recomputed from Profiles.data() on every call.
        PlayerStats life = ActivityStats.lifetime(Profiles.data());
        return "Level " + ActivityStats.level(life.play) + "  ·  "
                + Format.duration(life.play) + " played";
    }

    /** The card's position and width, from the last render. */
    public float[] settingsOrigin() {
        // A new array on each call; all zeros until the first render has laid out the card.
        return new float[]{heroX, heroY, heroW};
    }

    /**
     * @param view    visibility 0..1; nothing renders at or below 0.01
     * @param open    extra alpha factor; input needs it above 0.95
     * @param leaving picks the fade curve used while leaving
     */
    public void render(UiContext ui, float view, float open, boolean leaving) {
        float t = ui.time;
        // Exit progress, reaching 1 when the exit is over.
        float exit = shown ? 0f : (t - exitTime) * MotionPreset.MENU.speed() / 0.18f;
        // Parsed as (hidden and exit finished) or view nearly zero; while shown, exit is forced to
        // 0, so this cannot end the frame.
        if (!shown && exit >= 1f || view <= 0.01f) return;
        GuiPainter g = ui.canvas;
        // Leaving fades over view 0.45..0.85; entering fades over view 0.1875..0.8125, where
        // view*1.6-0.3 crosses 0 and 1.
        float a = leaving ? smooth((view - 0.45f) / 0.4f) : smooth(view * 1.6f - 0.3f);
        a = a * open * (shown ? 1f : 1f - Easing.CUBIC_OUT.apply(Curves.clamp01(exit)));
        if (a <= 0.005f) return;
        // Seconds since the entrance, scaled by the CASCADE speed; negative during a show delay.
        float age = (t - enterTime) * MotionPreset.CASCADE.speed();

        // Throttles the data read to once per 0.25 s, or to the first frame after show cleared it.
        if (t - snapshotAt > 0.25f || snapshot == null) {
            snapshot = ProfileSnapshot.take();
            snapshotAt = t;
        }
        ProfileSnapshot snap = snapshot;

        // Input only when the page is still shown, not masked and fully faded in; every child gets
        // this flag, narrowed further per card.
        boolean live = shown && !ui.masked() && view > 0.95f && open > 0.95f;
        float sw = g.width(), sh = g.height();
        // The side margin is 4.5% of the width, held to 32..72; a 1280 px screen gives 57.6.
        float side = Math.max(32f, Math.min(72f, sw * 0.045f));
        // The column leaves TOP above and 46 px below for the hint line at sh - 24.
        float cw = sw - side * 2f, ch = sh - TOP - 46f;

        // Entering slides in from the direction; exiting slides out the other way.
        float shift = shown ? direction * 30f * (1f - Easing.EMPHASIZED.apply(Curves.clamp01(age / 0.5f)))
                : -direction * 26f * exit;
        g.pushAlpha(a);
        g.push();
        g.translate(shift, 0f);

        float headerIn = smooth((view - 0.5f) / 0.5f);
        header(ui, g, snap, side, sw, headerIn, t, live);

        // The card is 28% of the content width, held to 270..350; at 1280 px the content is 1164.8
        // wide and the card 326.1.
        heroW = Math.max(270f, Math.min(350f, cw * 0.28f));
        heroX = side;
        heroY = TOP;
        heroH = ch;
        float heroIn = Easing.EMPHASIZED.apply(Curves.clamp01(age / 0.55f));
        g.push();
        g.translate(0f, (1f - heroIn) * 18f);
        g.pushAlpha(heroIn);
        // While a capture is pending the hero gets no input, so nothing changes under it before
        // the capture runs.
        hero.render(ui, snap, heroX, heroY, heroW, heroH, heroIn, t, live && !capture);
        // The capture waits until the card is fully in place and opaque.
        if (capture && heroIn > 0.999f && shift == 0f && a > 0.999f) {
            // Captures the card's box with its 18 px radius at the painter's pixel scale; clearing
            // capture limits it to once per click.
            CardCapture.capture(heroX, heroY, heroW, heroH, 18f, g.pixelScale());
            capture = false;
            // Because the flash below needs t > flashAt, it stays at 0 on this frame and starts on
            // the next.
            flashAt = t;
        }
        // Shutter flash over the card after a capture.
        float flash = t > flashAt ? 1f - Curves.clamp01((t - flashAt) / 0.5f) : 0f;
        // Alpha falls with the square of flash: 0.35 at the start, about 0.0875 a quarter second
        // later, and 0 at 0.5 s.
        if (flash > 0f)
            g.roundRect(heroX, heroY, heroW, heroH, 18f, Colors.withAlpha(0xFFFFFFFF, 0.35f * flash * flash));
        g.popAlpha();
        g.pop();

        // The column starts GAP + 2 px right of the card and runs to the right margin; at 1280 px
        // wide that is x 401.7, width 820.7.
        columnX = side + heroW + GAP + 2f;
        columnW = sw - side - columnX;
        columnY = TOP;
        columnH = ch;
        // Switching views slides the overview out left and the friends view in from the right.
        float v = this.view.target(views.selected()).update(MotionPreset.MENU.dt(ui.dt));
        if (v < 0.999f) {
            g.pushAlpha(1f - v);
            g.push();
            g.translate(-v * 40f, 0f);
            // The overview takes input only when almost fully in (v under 0.05).
            column(ui, g, snap, t, age, live && v < 0.05f);
            g.pop();
            g.popAlpha();
        }
        if (v > 0.001f) {
            g.pushAlpha(v);
            g.push();
            g.translate((1f - v) * 40f, 0f);
            // The friends cascade restarts from friendsAt when switched to, but never runs ahead
            // of the page's own entrance.
            float fAge = Math.min(age, (t - friendsAt) * MotionPreset.CASCADE.speed());
            friends.render(ui, columnX, columnY, columnW, columnH, fAge, live && v > 0.95f);
            g.pop();
            g.popAlpha();
        }
        g.pop();

        // Scroll bar for the overview column.
        if (maxScroll > 1f && v < 0.5f) {
            // Shown only while the overview is over half in; its alpha 0.18*(1-2v) reaches 0 at
            // that same point.
            float p = scroll.value();
            float barH = ch - 20f;
            // The thumb is the visible share of the content, at least 36 px; ch 600 with maxScroll
            // 300 gives barH 580 and thumb 386.7, and at halfway scroll ty = TOP + 10 + 96.7.
            float thumb = Math.max(36f, barH * ch / (ch + maxScroll));
            float ty = TOP + 10f + (barH - thumb) * (p / maxScroll);
            // The bar sits in the right margin, at most 20 px past the column.
            float bx = columnX + columnW + Math.min(20f, side * 0.4f);
            g.roundRect(bx - 1.5f, ty, 3f, thumb, 1.5f, Colors.withAlpha(0xFFFFFFFF, 0.18f * (1f - v * 2)));
        }

        // The hint follows the selected view and, for the overview, whether the portrait is a
        // photo or a model.
        String hint = views.selected() == FRIENDS
                ? "Type a name and press Enter  ·  Middle-click a player in game to add them  ·  Esc for the orbit"
                : (Modules.PROFILE.photoPortrait()
                        ? "Click your photo to change it  ·  Scroll for more  ·  Esc for the orbit"
                        : "Drag your model to turn it  ·  Scroll for more  ·  Esc for the orbit");
        // Uses the same fade curve as the header.
        g.text(FontWeight.MEDIUM, hint, sw / 2f, sh - 24f, 10.5f,
                Colors.withAlpha(Palette.TEXT_3, smooth((view - 0.5f) / 0.5f)),
                HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        // Balances the page-wide pushAlpha(a); the early returns above all happen before it is
        // pushed.
        g.popAlpha();
    }

    /** The overview column: tiles, activity, then two rows of paired cards that stack below 700 px. */
    private void column(UiContext ui, GuiPainter g, ProfileSnapshot snap, float t, float age, boolean live) {
        float colX = columnX, w = columnW;
        // Below 700 px the paired cards stack at full width; at 820.7 px the left card gets 58% of
        // the width minus the gap (466.7) and the right card the rest (338).
        boolean stack = w < 700f;
        float leftW = stack ? w : (w - GAP) * 0.58f;
        float rightW = stack ? w : w - GAP - leftW;
        float unit = 286f, row2 = 244f;
        // 448 = tiles, activity and their gaps.
        float contentH = 448f
                + (stack ? unit * 2f + GAP : unit) + GAP
                + (stack ? row2 * 2f + GAP : row2) + 6f;
        // Side by side, contentH is 448 + 286 + 16 + 244 + 6 = 1000, and stacked it is 1562; a 600
        // px column then scrolls 400 or 962.
        maxScroll = Math.max(0f, contentH - columnH);
        // Clamping here also absorbs a shrink of maxScroll after a resize or a stack switch, and a
        // raw value set through dev.
        scrollTarget = Math.max(0f, Math.min(maxScroll, scrollTarget));
        float sc = scroll.target(scrollTarget).update(MotionPreset.MENU.dt(ui.dt));

        float colTop = columnY, colBot = columnY + columnH;
        // The clip is 30 px wider on each side and 14 px taller at each end than the column,
        // matching the 14 px slack in visible().
        g.pushClip(colX - 30f, colTop - 14f, w + 60f, columnH + 28f);

        // y walks down the content in layout order, offset by the eased scroll.
        float y = colTop - sc;
        // The tiles skip begin: they get no slide or delay here, only the edge fade, and receive
        // age directly.
        if (visible(y, 124f, colTop, colBot)) {
            g.pushAlpha(fade(y, 124f, colTop, colBot));
            tiles.render(ui, snap, colX, y, w, age, live && inside(ui, y, 124f, colTop, colBot));
            g.popAlpha();
        }
        // 124 px of tiles plus GAP.
        y += 140f;

        if (begin(g, y, 292f, colTop, colBot, age, 0.16f)) {
            activity.render(ui, snap, colX, y, w, t, live && inside(ui, y, 292f, colTop, colBot));
            end(g);
        }
        // 292 px of activity plus GAP; with the 140 above this makes the 448 in contentH.
        y += 308f;

        float leftX = colX, leftY = y;
        // When stacked, the right card drops below the left one.
        float rightX = stack ? colX : colX + leftW + GAP, rightY = stack ? y + unit + GAP : y;
        if (begin(g, leftY, unit, colTop, colBot, age, 0.24f)) {
            // Each card gets age minus its own delay, so its inner timing starts with its slot in
            // the cascade.
            journey.render(ui, snap, leftX, leftY, leftW, unit, t, age - 0.24f,
                    live && inside(ui, leftY, unit, colTop, colBot));
            end(g);
        }
        if (begin(g, rightY, unit, colTop, colBot, age, 0.30f)) {
            playstyle.render(ui, snap, rightX, rightY, rightW, unit, t, age - 0.30f,
                    live && inside(ui, rightY, unit, colTop, colBot));
            end(g);
        }
        // The next row starts below the lower card of this row.
        y = (stack ? rightY : leftY) + unit + GAP;
        leftX = colX;
        leftY = y;
        rightX = stack ? colX : colX + leftW + GAP;
        rightY = stack ? y + row2 + GAP : y;
        if (begin(g, leftY, row2, colTop, colBot, age, 0.36f)) {
            sky.render(ui, snap, leftX, leftY, leftW, row2, t, age - 0.36f,
                    live && inside(ui, leftY, row2, colTop, colBot));
            end(g);
        }
        if (begin(g, rightY, row2, colTop, colBot, age, 0.42f)) {
            records.render(ui, snap, rightX, rightY, rightW, row2, age - 0.42f,
                    live && inside(ui, rightY, row2, colTop, colBot));
            end(g);
        }

        g.popClip();
    }

    /** Start a card's slice of the cascade: translate to its rest position,
     * ride its fade. False = off-column or not yet in, skip drawing. */
    private boolean begin(GuiPainter g, float y, float h, float colTop, float colBot, float age, float delay) {
        // Returning false pushes nothing, so end must follow only a true return.
        if (!visible(y, h, colTop, colBot)) return false;
        // A card rises 18 px and fades in over 0.55 s of cascade age after its delay; with delay
        // 0.24 at age 0.515 the raw progress is 0.5.
        float k = Easing.EMPHASIZED.apply(Curves.clamp01((age - delay) / 0.55f));
        if (k <= 0.005f) return false;
        g.push();
        g.translate(0f, (1f - k) * 18f);
        // The entrance fade is multiplied by the edge fade, so cards near the column edges stay
        // dimmed.
        g.pushAlpha(k * fade(y, h, colTop, colBot));
        return true;
    }

    /**
     * Pops exactly what a true begin pushed, alpha first and then the transform.
     */
    private void end(GuiPainter g) {
        g.popAlpha();
        g.pop();
    }

    /** Whether a card's span overlaps the column at all. */
    private boolean visible(float y, float h, float colTop, float colBot) {
        // Uses the same 14 px slack as the clip in column().
        return y + h > colTop - 14f && y < colBot + 14f;
    }

    /** 0..1 presence near the column edges. */
    private float fade(float y, float h, float colTop, float colBot) {
        // Measures from the card's bottom at the top edge (plus 14 px) and from its top at the
        // bottom edge, smoothed over 90 px; a card whose top is 45 px above colBot gets 0.5.
        float margin = Math.min(y + h - colTop + 14f, colBot - y);
        return smooth(margin / 90f);
    }

    /** Whether the cursor is vertically over a card's visible span. */
    private boolean inside(UiContext ui, float y, float h, float colTop, float colBot) {
        // The cursor must be over the part of the card inside the column (with 6 px slack), so a
        // card scrolled partly out takes no hover through its hidden part.
        return ui.mouseY >= Math.max(y, colTop - 6f) && ui.mouseY <= Math.min(y + h, colBot + 6f);
    }

    // Card capture state.
    private boolean capture;
    /**
     * Time of the last save result; the button shows the result for 2.4 s.
     */
    private float savedAt = -100f;
    /**
     * Set when the capture runs; starts the shutter flash.
     */
    private float flashAt = -100f;
    /**
     * Picks the failure label and icon over the saved ones.
     */
    private boolean saveFailed;

    /**
     * Null before the first render after show; render then refills it at once.
     */
    private @Nullable ProfileSnapshot snapshot;

    private void header(UiContext ui, GuiPainter g, ProfileSnapshot snap, float side, float sw, float headerIn, float t,
            boolean live) {
        // Skips the whole header while it is nearly invisible, which leaves the previous frame's
        // hit boxes in place.
        if (headerIn <= 0.01f) return;
        // The header rises 10 px into place as headerIn reaches 1.
        float rise = (1f - headerIn) * 10f;
        g.pushAlpha(headerIn);
        g.text(FontWeight.BOLD, Category.PROFILE.displayName, side, 82f + rise, 28f,
                Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.TOP, -0.01f);
        g.text(FontWeight.REGULAR, Category.PROFILE.tagline, side, 118f + rise, 13f, Palette.TEXT_2);

        // Settings gear.
        float gs = 30f, gx = sw - side - gs, gy = 104f + rise - gs / 2f;
        // Gear hit box for mouseDown, rewritten each frame; the 30 px gear is centred on the
        // header row at y 104 + rise.
        settingsX = gx;
        settingsY = gy;
        settingsW = gs;
        boolean hovered = live && ui.hover(settingsKey, gx, gy, gs, gs, UiContext.CursorType.HAND);
        float hv = settingsHover.target(hovered ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
        g.circle(gx + gs / 2f, 104f + rise, gs / 2f, Colors.withAlpha(0xFFFFFFFF, 0.05f + 0.08f * hv));
        g.roundRectOutline(gx, gy, gs, gs, gs / 2f, 1f, Colors.lerp(0x14FFFFFF, 0x30FFFFFF, hv));
        g.push();
        // The icon turns further around its centre as hover grows, up to 0.6 at full hover.
        g.rotateAround(hv * 0.6f, gx + gs / 2f, 104f + rise);
        g.icon("settings", gx + gs / 2f, 104f + rise, 14f, Colors.lerp(Palette.TEXT_2, Palette.TEXT, hv));
        g.pop();

        // Save card button, left of the gear; shows the last save result for 2.4 s.
        if (CardCapture.takeSaved() != null) {
            // A saved result or a failure stamps savedAt; failure is checked second, so if both
            // arrive in one frame the failure label wins.
            savedAt = t;
            saveFailed = false;
        }
        if (CardCapture.takeFailed()) {
            savedAt = t;
            saveFailed = true;
        }
        // savedAt starts at -100, so the idle label shows until a first result arrives.
        boolean confirmed = t - savedAt < 2.4f;
        String clabel = confirmed ? (saveFailed ? "Could not save" : "Saved to screenshots") : "Save card";
        String cicon = confirmed ? (saveFailed ? "circle-alert" : "check") : "image-down";
        // The width fits the current label: icon centre at 18 px, text at 32 px, and 12 px of
        // padding after it.
        float cw2 = g.textWidth(FontWeight.MEDIUM, clabel, 11.5f) + 44f, ch2 = 30f;
        // The button sits 10 px left of the gear, vertically centred on the header row.
        float cx2 = gx - 10f - cw2, cy2 = 104f + rise - ch2 / 2f;
        cardX = cx2;
        cardY = cy2;
        cardW = cw2;
        cardH = ch2;
        boolean ch = live && ui.hover(cardKey, cx2, cy2, cw2, ch2, UiContext.CursorType.HAND);
        float hcard = cardHover.target(ch ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
        // The glow holds at full strength while a result shows; otherwise it follows hover.
        if (hcard > 0.01f || confirmed)
            g.glow(cx2, cy2, cw2, ch2, ch2 / 2f, 14f, Colors.withAlpha(Palette.VIOLET, 0.30f * Math.max(hcard, confirmed ? 1f : 0f)));
        g.roundRectGradient(cx2, cy2, cw2, ch2, ch2 / 2f, 0f,
                Colors.withAlpha(Palette.INDIGO, 0.7f + 0.3f * hcard),
                Colors.withAlpha(Palette.PURPLE, 0.7f + 0.3f * hcard));
        g.roundRectOutline(cx2, cy2, cw2, ch2, ch2 / 2f, 1f, 0x33FFFFFF);
        g.icon(cicon, cx2 + 18f, 104f + rise, 13f, Palette.TEXT);
        g.text(FontWeight.MEDIUM, clabel, cx2 + 32f, 104f + rise, 11.5f, Palette.TEXT,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

        // Status pill: the live session, or when the player last played.
        float right = cx2 - 10f;
        Profile.Session liveSess = snap.live;
        boolean lv = liveSess != null;
        String text4;
        if (lv)
            text4 = TextWrapper.ellipsize(FontWeight.MEDIUM, liveSess.place, 11.5f, 200f, 0f)
                    + "  ·  " + Format.duration(liveSess.totals.play);
        else {
            long last = 0;
            // Latest last-played time across all places; 0 means none is recorded and picks the
            // not-played text.
            for (Profile.Place p : snap.data.places.values()) last = Math.max(last, p.last);
            text4 = last == 0 ? "Not played with Bellevo yet"
                    : "Last played " + Format.date(LocalDate.ofInstant(Instant.ofEpochMilli(last), ZoneId.systemDefault()));
        }
        float tw2 = g.textWidth(FontWeight.MEDIUM, text4, 11.5f);
        // The live pill adds 34 px, room for the pulsing dot at px + 15 plus padding; the plain
        // pill adds 22.
        float pw2 = tw2 + (lv ? 34 : 22), ph = 30f;
        float px = right - pw2;

        // The pill only shows when it and the view switch fit right of the title.
        boolean hasStatus = px - 12f - views.width() >= side
                + Math.max(g.textWidth(FontWeight.BOLD, Category.PROFILE.displayName, 28f),
                g.textWidth(FontWeight.REGULAR, Category.PROFILE.tagline, 13f)) + 28f;

        // The switch sits left of the pill when the pill shows, and otherwise takes the pill's
        // place at right; the fit test reserves views.width() plus 12 px left of px.
        views.render(ui, hasStatus ? px - 12f : right, 104f + rise, live);

        // This early return must still pop the header's alpha.
        if (!hasStatus) {
            g.popAlpha();
            return;
        }
        g.roundRect(px, 104f + rise - ph / 2f, pw2, ph, ph / 2f, 0x10FFFFFF);
        g.roundRectOutline(px, 104f + rise - ph / 2f, pw2, ph, ph / 2f, 1f, 0x14FFFFFF);
        if (lv) {
            // Reduced motion holds the dot at 0.8; otherwise it swings between 0.1 and 1 with
            // sin(3.2t).
            float pulse = MotionPreset.reduced() ? 0.8f : 0.55f + 0.45f * (float) Math.sin(t * 3.2f);
            g.glowCircle(px + 15f, 104f + rise, 2.8f, 7f, Colors.withAlpha(Palette.PINK, 0.50f * pulse));
            g.circle(px + 15f, 104f + rise, 2.8f, Colors.lerp(Palette.MAGENTA, Palette.PINK, pulse));
        }
        // Right-aligned 11 px inside the pill, so the dot on the left never overlaps the text.
        g.text(FontWeight.MEDIUM, text4, right - 11f, 104f + rise, 11.5f, Palette.TEXT_2,
                HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
        g.popAlpha();
    }

    /** Route a press (screen-space pixels) at the page. */
    public ClickResult mouseDown(float mx, float my, int button, float time) {
        // A hidden page passes every press on.
        if (!shown) return ClickResult.NONE;
        // Hit boxes come from the last render, and the checks run in priority order: gear, save
        // button, switch, friends, hero, column.
        if (mx >= settingsX && mx <= settingsX + settingsW && my >= settingsY && my <= settingsY + settingsW)
            return ClickResult.SETTINGS;
        if (mx >= cardX && mx <= cardX + cardW && my >= cardY && my <= cardY + cardH) {
            // The capture itself runs during the next render.
            capture = true;
            SoundPlayer.play(UiSound.CLICK);
            return ClickResult.CONSUMED;
        }
        if (views.mouseDown(mx, my)) {
            // Records the new selection and starts or stops the friends entrance.
            switchView(time);
            return ClickResult.CONSUMED;
        }
        boolean ft = views.selected() == FRIENDS;
        // The friends panel sees presses only while its view is selected.
        if (ft && friends.mouseDown(mx, my, button))
            return ClickResult.CONSUMED;
        // Only the left button reaches the hero.
        if (button == 0 && hero.mouseDown(mx, my, time)) return ClickResult.CONSUMED;
        if (mx >= columnX && mx <= columnX + columnW && my >= columnY && my <= columnY + columnH) {
            // Inside the column, a friends-view click is always consumed without asking activity;
            // an overview click is consumed only if the activity chart takes it.
            return !ft && !activity.mouseDown(mx, my) ? ClickResult.NONE : ClickResult.CONSUMED;
        }
        return ClickResult.NONE;
    }

    private void switchView(float time) {
        // Must run after the switch's selection changes: the static lastView makes the next show
        // reopen on this view.
        lastView = views.selected();
        if (lastView == FRIENDS) {
            // Restarts the friends cascade from this time; render takes the smaller of this age
            // and the page's age.
            friendsAt = time;
            friends.enter(time);
        }
        else friends.leave();
    }

    /** Forward a drag (screen-space position) to the hero and the friends view. */
    public void mouseDrag(float mx, float my) {
        // Sent to both regardless of the selected view or whether the page is shown.
        hero.mouseDrag(mx);
        friends.mouseDrag(mx, my);
    }

    /** Forward a button release to the hero and the friends view. */
    public void mouseUp(float mx, float my, float time) {
        // Both are told of every release, whichever view is selected.
        hero.mouseUp(time);
        friends.mouseUp();
    }

    /** Route key presses to the friends view; returns whether the key was taken. */
    public boolean keyPressed(int key, boolean ctrl, boolean shift, float time) {
        // False while hidden or on the overview, so the holder can handle the key itself.
        return shown && views.selected() == FRIENDS && friends.keyPressed(key, ctrl);
    }

    /** Route typed characters to the friends view; returns whether they were taken. */
    public boolean charTyped(int codepoint, float time) {
        return shown && views.selected() == FRIENDS && friends.charTyped(codepoint);
    }

    /** Wheel over the page. Returns whether it was consumed. */
    public boolean scroll(double delta) {
        // In the friends view the panel owns the wheel, and its answer is returned.
        if (shown && views.selected() == FRIENDS) return friends.scroll(delta);
        if (!shown || maxScroll <= 0) return false;
        // Each wheel unit moves 64 px, with positive deltas toward the top; a target of 100 with
        // delta 1 becomes 36, and the result is clamped at 0.
        scrollTarget = (float) Math.max(0, Math.min(maxScroll, scrollTarget - delta * 64));
        return true;
    }

    /** Debug commands: scroll, view, friends, metric, range, dump and stats. */
    public void dev(String command, String arg) {
        switch (command) {
            case "scroll" -> {
                // Stored raw and clamped by column() on the next overview render, while the spring
                // snaps straight to the clamped value.
                scrollTarget = Float.parseFloat(arg);
                scroll.snap(Math.max(0, Math.min(maxScroll, scrollTarget)));
            }
            case "view" -> {
                // Any argument other than "friends" selects the overview, and switchView then
                // applies it.
                views.select(arg.equals("friends") ? 1 : 0);
                switchView(GuiRenderer.get().time());
            }
            case "friends" -> {
                // Splits at the first ';' only: the panel gets a command and the rest, or an empty
                // string.
                String[] parts = arg.split(";", 2);
                friends.dev(parts[0], parts.length > 1 ? parts[1] : "");
            }
            // Passes -1 for the range and changes only the metric.
            case "metric" -> activity.select(Integer.parseInt(arg), -1);
            // Passes -1 for the metric and changes only the range.
            case "range" -> activity.select(-1, Integer.parseInt(arg));
            case "dump" -> {
                Profile d = Profiles.data();
                // Today's entry, or a fresh PlayerStats when today has none yet.
                PlayerStats tt = d.days.getOrDefault(Profiles.today(), new PlayerStats());
                Journey route = Profiles.journey();
                // topSpeed is rounded to one decimal (12.345 logs as 12.3), and a null route logs
                // zeros.
                VisualManager.LOGGER.info("Profile today: play {}s, distance {} (foot {}, sprint {}, fly {}), broken {}, placed {}, hits {}, kills {}+{}, deaths {}, chat {}; sessions {}, places {}, top speed {}, route {} points / {} blocks / {} marks, imported {} ({} worlds)",
                        Math.round(tt.play), Math.round(tt.distance()),
                        Math.round(tt.foot), Math.round(tt.sprint), Math.round(tt.fly),
                        tt.broken, tt.placed, tt.hits, tt.kills, tt.mobKills, tt.deaths, tt.chat,
                        d.sessions.size(), d.places.size(), Math.round(d.topSpeed * 10.0) / 10.0,
                        route == null ? 0 : route.points(), route == null ? 0L : Math.round(route.length()),
                        route == null ? 0 : route.marks.size(),
                        d.imported, d.importedWorlds);
                class_746 self = class_310.method_1551().field_1724;
                // The position line is logged only when field_1724 is non-null.
                if (self != null)
                    VisualManager.LOGGER.info("Profile: you are at {} (flying {}, on ground {})",
                            self.method_73189(), self.method_31549().field_7479, self.method_24828());
            }
            case "stats" -> {
                GuiRenderer.FrameStats s = GuiRenderer.get().stats();
                // Locale.ROOT keeps the decimal point a '.' whatever the system locale.
                VisualManager.LOGGER.info("Profile page: {} quads, {} batches, {} passes, {} ms on the CPU",
                        s.quads, s.batches, s.passes, String.format(Locale.ROOT, "%.2f", s.cpuMillis));
            }
            default -> {
            }
        }
    }

    /** Smoothstep over 0..1, clamped. */
    private static float smooth(float t) {
        // Clamps to 0..1, then returns 3t² - 2t³; 0.25 gives 0.15625 and 0.5 gives 0.5.
        t = t < 0f ? 0f : Math.min(t, 1f);
        return t * t * (3f - 2f * t);
    }

}
