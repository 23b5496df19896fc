/*
 * Shows a full-screen picker for a ChoiceSetting. The panel grows out of a collapsed widget's
 * slot, passed in as the origin rect, and holds a search field, filter chips, a scrollable tile
 * grid and a colour popup for each choice. The owner calls render every frame and routes mouse,
 * wheel, key and character events here. Events are hit-tested against geometry saved by the
 * previous render, so a render must come before events mean anything. The open spring drives the
 * whole morph, close() sends it back to 0, and finished() tells the owner when the picker can be
 * dropped. The static stack and stackWidth let the collapsed widget draw the same chosen stack
 * without a picker.
 */
package dev.bellevo.gui.cards;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.gfx.ItemPictures;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.ui.widget.TextField;
import dev.bellevo.i18n.Translator;
import dev.bellevo.module.setting.ChoiceSetting;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1799;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The big picker
 *
 */
final class ChoicePicker {

    // Shape

    private static final float MAX_WIDTH = 800;
    /**
     * MAX_WIDTH and MAX_HEIGHT only cap the panel; render uses min(MAX_WIDTH, screenW - 96) and
     * min(MAX_HEIGHT, screenH - 92). A 1280x720 screen therefore gets an 800 by 628 panel.
     */
    private static final float MAX_HEIGHT = 640;
    /**
     * PAD is the inset from the panel edge shared by the header, toolbar, chips, grid, footer and
     * count pill.
     */
    private static final float PAD = 26;
    /**
     * The toolbar divider sits HEADER below the panel top. mouseDown rebuilds the chip row's
     * centre from HEADER, SEARCH_ROW and CHIP_ROW, so changing any of them moves drawing and hit
     * testing together.
     */
    private static final float HEADER = 92;
    private static final float SEARCH_ROW = 46;
    /**
     * The chip row centre is HEADER + SEARCH_ROW + CHIP_ROW / 2 + 2 below the panel top, in both
     * render and mouseDown.
     */
    private static final float CHIP_ROW = 42;
    /**
     * The grid ends FOOTER above the panel bottom, and the footer's divider is drawn on that same
     * line.
     */
    private static final float FOOTER = 56;
    /**
     * TILE_H is shared by tile drawing, the visible-row range, the scrollbar content height and
     * mouseDown's tile hit test.
     */
    private static final float TILE_H = 60;
    /**
     * GAP separates both columns and rows. Because the column formula adds it to the total width,
     * n tiles need n * MIN_TILE_W + (n - 1) * GAP.
     */
    private static final float GAP = 10;
    /** minimum tile width. The column count is derived from the panel rather than hardcoded. */
    private static final float MIN_TILE_W = 214;

    /** filter chips pinned before the groups: everything, and just what is chosen. */
    private static final String ALL = "All";
    /**
     * filter and count check the active chip against ALL and CHOSEN before comparing groups, so
     * these two names take precedence over any group that happens to share them.
     */
    private static final String CHOSEN = "Chosen";

    /** quick presets for the per-pick colour editor. */
    private static final int[] SWATCHES = {
            0xFFB45C, 0xFF6F86, 0xF0915F, 0xF6D873, 0x9BE67A,
            0x7DF0C8, 0x5CF2E6, 0x8FC8FF, 0x8E9BFF, 0xB98CFF,
            0xFF8FD2, 0xF2EEFF
    };

    /**
     * The picker keeps no copy of the chosen state or the colours; it asks the setting every
     * frame, so changes made elsewhere show up on the next render.
     */
    final ChoiceSetting setting;
    /**
     * Captured once at construction. The chip set, the chip counts and filter all walk this list.
     */
    private final List<ChoiceSetting.Choice> choices;

    // state

    /**
     * One tile's animation state.
     *
     * It holds the check's scale, the hover, and the swatch dot's own hover,
     * with a key of its own so the dot takes part in the hit system.
     */
    private static final class Tile {
        /**
         * Eases toward 1 while the pointer is over the tile and the tile is interactive this
         * frame.
         */
        final Spring hover = Spring.smooth(0);
        /**
         * Seeded from the setting when the tile is first created, so an item that is already
         * chosen starts at rest on 1 instead of animating in.
         */
        final Spring chosen;
        /**
         * Drives the swatch dot's halo and its slight growth on hover.
         */
        final Spring dot = Spring.smooth(0);
        /**
         * key is what ui.hover tracks for the whole tile. dotKey is claimed separately only while
         * the pointer is inside the dot's square.
         */
        final Object key = new Object();
        final Object dotKey = new Object();
        /** where the pressed ripple starts, and when. */
        float rippleAt = -10;
        /**
         * rippleX and rippleY are the press point recorded by mouseDown, in the same coordinates
         * as the tile rect; ripple centres its glow there.
         */
        float rippleX;
        float rippleY;

        /**
         * last-drawn cell rect and whether it was actually on screen. Used ONLY to hit-test on
         * mouseDown. Rendering is always a full rebuild, so geometry is never cached for drawing.
         * {@code placed} guards against acting on a tile that scrolled off before the mouse arrived.
         */
        float x;
        float y;
        float w;
        boolean placed;

        /**
         * The initial chosen value seeds a snappy spring, so it begins at rest on either 0 or 1.
         */
        Tile(boolean chosen) {
            this.chosen = Spring.snappy(chosen ? 1 : 0);
        }
    }

    /** one filter chip. Its x and width are measured, then eased so the capsule slides between them. */
    private static final class Chip {
        /**
         * name is the filter key compared against chip, and label is the text that is measured and
         * drawn. The constructor currently passes the same string for both.
         */
        final String name;
        final String label;
        /**
         * x and w are rewritten every frame by chips() from the measured text. mouseDown reuses
         * them to find the clicked chip.
         */
        float x;
        float w;
        final Spring hover = Spring.smooth(0);
        final Object key = new Object();

        Chip(String name, String label) {
            this.name = name;
            this.label = label;
        }
    }

    /**
     * Order is fixed: All, then Chosen, then groups in first-seen order, and group chips appear
     * only when there are at least two groups.
     */
    private final List<Chip> chips = new ArrayList<>();
    /**
     * One class_1799 per choice id, built lazily by the choice's icon supplier on first use and
     * kept for the picker's lifetime.
     */
    private final Map<String, class_1799> icons = new HashMap<>();
    /**
     * Animation state per choice id, created the first time a tile is drawn and never removed, so
     * the springs survive filtering and scrolling.
     */
    private final Map<String, Tile> tiles = new HashMap<>();
    /**
     * The filtered list that grid, actions, chooseShown and mouseDown all iterate. filter replaces
     * it wholesale rather than editing it.
     */
    private List<ChoiceSetting.Choice> shown = List.of();
    private String query = "";
    /**
     * Name of the active chip. Only mouseDown changes it, and it always marks the list stale when
     * it does.
     */
    private String chip = ALL;
    /** the selection capsule's position and width, eased toward the active chip. */
    private final Spring chipX = Spring.snappy(0);
    /**
     * Both capsule springs share the TOGGLE preset, so the position and the width arrive at the
     * same moment.
     */
    private final Spring chipW = Spring.snappy(0);
    /**
     * Lets the first frame snap the capsule onto the active chip instead of sliding it in from x 0
     * with zero width.
     */
    private boolean chipPlaced;
    /** -1 when the shown list must be rebuilt, 0 once it is current. */
    private int filtered = -1;

    // open / close: the open fraction
    private final Spring open = new Spring(0, 230, 28);
    /** the grid's vertical scroll, eased so the wheel glides instead of ticking. */
    private final Spring scroll = Spring.smooth(0);
    /**
     * Where the wheel wants the grid to be. grid clamps it to [0, maxScroll] each frame, and the
     * eased scroll spring chases it.
     */
    private float scrollTarget;
    /**
     * Set by grid from the content height. Wheel input that arrives before the first render clamps
     * against 0.
     */
    private float maxScroll;
    /** hover springs for the close button and the two action links. */
    private final Spring closeHover = Spring.smooth(0);
    private final Spring allHover = Spring.smooth(0);
    private final Spring clearHover = Spring.smooth(0);
    /**
     * These keys are identities for ui.hover only; clicks are resolved separately by mouseDown's
     * own rectangles.
     */
    private final Object closeKey = new Object();
    private final Object allKey = new Object();
    private final Object clearKey = new Object();
    /**
     * Built in the constructor with a model that reads and writes query directly.
     */
    private final TextField search;
    /**
     * One-way flag: once set, controls are never live again, and mouseDown and charTyped ignore
     * input.
     */
    private boolean closing;

    // last frame's geometry, for hit tests the next event needs before a render

    private float ox, oy, ow, oh;
    /**
     * The panel rect, recomputed from the screen size at the start of every render.
     */
    private float px, py, pw, ph;
    /**
     * The grid band; mouseDown rejects tile clicks outside it.
     */
    private float gridTop, gridBottom;
    /**
     * Saved by actions() each frame. render uses allX to size the search field, and mouseDown uses
     * all of them to hit the two links.
     */
    private float allX, allW, clearX, clearW, actionY, actionH;
    /**
     * Non-null while the colour popup is open or still closing. render clears it once the popup's
     * close animation has finished.
     */
    private @Nullable SwatchPopup swatches;

    /**
     * The origin rect is the widget slot the panel grows from. Opening starts at once, because
     * open is targeted to 1 here.
     */
    ChoicePicker(ChoiceSetting setting, float ox, float oy, float ow, float oh) {
        this.setting = setting;
        this.choices = setting.choices();
        origin(ox, oy, ow, oh);
        open.target(1);

        // The bar. Counted up front so a one-group setting does not grow a row
        // of chips that do nothing.
        Map<String, Integer> counts = new LinkedHashMap<>();
        // LinkedHashMap keeps groups in first-appearance order. Choices grouped A, B, A give the
        // chips All, Chosen, A, B.
        for (ChoiceSetting.Choice choice : choices) {
            counts.merge(choice.group(), 1, Integer::sum);
        }
        chips.add(new Chip(ALL, ALL));
        chips.add(new Chip(CHOSEN, CHOSEN));
        // With a single group, its chip would match exactly what All does, so only All and Chosen
        // are built.
        if (counts.size() > 1) {
            for (String group : counts.keySet()) {
                chips.add(new Chip(group, group));
            }
        }

        // Every edit marks the list stale and resets the scroll target to the top, so new results
        // are never shown scrolled past.
        this.search = new TextField(new TextField.TextModel() {
            @Override
            public String get() {
                return query;
            }

            @Override
            public void set(String value) {
                query = value;
                filtered = -1;
                scrollTarget = 0;
            }

            @Override
            public int maxLength() {
                // The query is capped at 48 characters.
                return 48;
            }

            @Override
            public @Nullable String placeholder() {
                // The placeholder is built and passed through Translator.tr each time the field
                // asks for it.
                return Translator.tr("Search " + setting.plural());
            }
        }).icon("search");
    }

    /**
     * Can be called again to move the slot the panel collapses back into. render reads these
     * fields every frame, so the morph retargets without restarting.
     */
    void origin(float ox, float oy, float ow, float oh) {
        this.ox = ox;
        this.oy = oy;
        this.ow = ow;
        this.oh = oh;
    }

    /**
     * Clamped because the spring value can overshoot past 1 or dip below 0.
     */
    float progress() {
        return Math.max(0, Math.min(1, open.value()));
    }

    boolean closing() {
        return closing;
    }

    /**
     * True only after close(). The small threshold lets the owner drop the picker once the panel
     * is visually gone.
     */
    boolean finished() {
        return closing && open.value() < 0.015f;
    }

    /**
     * Safe to call repeatedly. It also blurs the search and starts closing the popup, so neither
     * keeps focus during the collapse.
     */
    void close() {
        if (closing) {
            return;
        }
        closing = true;
        open.target(0);
        search.blur();
        if (swatches != null) {
            swatches.close();
        }
        SoundPlayer.play(UiSound.COLLAPSE);
    }

    // data

    class_1799 icon(ChoiceSetting.Choice choice) {
        // Shared by the tiles and by stack when stack is given this picker, so each icon is built
        // once per picker.
        return icons.computeIfAbsent(choice.id(), id -> choice.icon().get());
    }

    /**
     * Rebuild what is shown from the chip and the query, only when the list
     * has been marked stale.
     */
    private void filter() {
        // filtered stays 0 after a rebuild, so later frames skip the work until a query edit or a
        // chip click sets it back to -1.
        if (filtered == 0) {
            return;
        }
        filtered = 0;
        // The query is trimmed and lowercased with Locale.ROOT once; matches lowercases each
        // candidate the same way, so matching does not depend on locale.
        String q = query.trim().toLowerCase(java.util.Locale.ROOT);
        List<ChoiceSetting.Choice> out = new ArrayList<>();

        for (ChoiceSetting.Choice choice : choices) {
            // Chosen filters by the setting's state at rebuild time, so an item unchosen while
            // viewing Chosen stays listed until the query or the chip changes.
            if (chip.equals(CHOSEN)) {
                if (!setting.has(choice.id())) {
                    continue;
                }
            } else if (!chip.equals(ALL) && !choice.group().equals(chip)) {
                continue;
            }
            // An empty or all-space query matches everything the chip allows.
            if (!q.isEmpty() && !matches(choice, q)) {
                continue;
            }
            out.add(choice);
        }

        shown = out;
    }

    private boolean matches(ChoiceSetting.Choice choice, String q) {
        // Tests the display name (translated unless literal), the raw name and the id, each as a
        // lowercase substring. The query "ston" therefore matches a choice whose id contains
        // "stone" even when its translated name does not.
        String name = choice.literal() ? choice.name() : Translator.tr(choice.name());
        return name.toLowerCase(java.util.Locale.ROOT).contains(q) || choice.name().toLowerCase(java.util.Locale.ROOT).contains(q) || choice.id()
                .toLowerCase(java.util.Locale.ROOT)
                .contains(q);
    }

    /**
     * Badge number for a chip: the total for All, the setting's own count for Chosen, and a scan
     * of the choices for a group.
     */
    private int count(String chip) {
        if (chip.equals(ALL)) {
            return choices.size();
        }
        if (chip.equals(CHOSEN)) {
            return setting.count();
        }
        int n = 0;
        for (ChoiceSetting.Choice choice : choices) {
            if (choice.group().equals(chip)) {
                n++;
            }
        }
        return n;
    }

    private Tile tile(ChoiceSetting.Choice choice) {
        // Tiles are created with the current chosen state, so their check starts at rest.
        return tiles.computeIfAbsent(choice.id(), id -> new Tile(setting.has(id)));
    }

    // One spring drives the open fraction; every property of the morph reads it,
    // so they all move on one clock and land together.

    void render(UiContext ui) {
        GuiPainter painter = ui.canvas;
        // p is the raw spring value and can overshoot. Positions, sizes and the stack use p so
        // they can bounce, while the radius and alpha-like values use the clamped q.
        float p = open.update(MotionPreset.PANEL.dt(ui.dt));
        float q = Math.max(0, Math.min(1, p));

        float screenW = painter.width();
        float screenH = painter.height();

        // The panel's rectangle, sized from the screen. Everything below is placed inside it by position alone.
        pw = Math.min(MAX_WIDTH, screenW - 96);
        // With a 720-high screen this gives 628, since 720 - 92 is below MAX_HEIGHT.
        ph = Math.min(MAX_HEIGHT, screenH - 92);
        px = screenW / 2 - pw / 2;
        // Centred vertically, nudged 8 down, and never closer than 60 to the top of the screen.
        py = Math.max(60, screenH / 2 - ph / 2 + 8);

        // Runs before anything in this frame reads shown.
        filter();

        // Scrim: one flat darkening.
        painter.rect(0, 0, screenW, screenH, Colors.withAlpha(AccentTheme.tint(0xFF04030A), 0.36f * q));

        // Captured after the scrim has been drawn, so the captured backdrop already includes the
        // darkening.
        painter.captureBackdrop();

        // MORPH -------------------------------------------------------------
        // The surface grows from the widget's slot to the panel's rectangle,
        // eased on the panel clock.
        float r = lerp(oh / 2, 24, q);
        // At p = 0 the surface equals the origin rect with radius oh / 2, a capsule; at p = 1 it
        // is the panel with radius 24. With oh = 32 and q = 0.5 the radius is 20.
        float rx = lerp(ox, px, p);
        float ry = lerp(oy, py, p);
        float rw = lerp(ow, pw, p);
        float rh = lerp(oh, ph, p);

        // The surface's alpha argument grows from 0.25 to 1 with q.
        Widgets.surface(painter, rx, ry, rw, rh, r, lerp(0.25f, 1, q), 0.32f);

        // The chosen stack flies from the widget's slot to its place in the panel, growing as the
        // panel does. It is drawn once, so there is ONE stack in flight.
        float fromX = ox + 12;
        float fromY = oy + oh / 2;
        float toX = px + PAD;
        float toY = py + PAD + 21;
        float fromSize = 20;
        float toSize = 42;
        float gx = lerp(fromX, toX, p);
        float gy = lerp(fromY, toY, p);
        float gs = lerp(fromSize, toSize, p);
        // The stack is drawn with a cap of 3 here. stackWidth uses the same cap, so the label and
        // the header start just past its real right edge.
        stack(painter, this, setting, gx, gy, gs, 3);
        float gw = stackWidth(setting, gs, 3);

        // The contents only appear past 42% of the opening, and drift up into
        // place as they fade in.
        float reveal = smooth((p - 0.42f) / 0.58f);

        // The collapsed widget's label fades out beside the stack, and the
        // count pill fades in.
        count(painter, p, reveal, gx + gw + 8, gy);

        // reveal is 0 until p passes 0.42; at p = 0.71 it is smooth(0.5) = 0.5. Below 0.01 only
        // the scrim, surface, stack and label are drawn.
        if (reveal <= 0.01f) {
            return;
        }

        // The contents are laid out at the panel's size and scaled with the
        // growing surface, clipped to it.
        painter.pushAlpha(reveal);
        // The clip follows the morphing surface and its current corner radius.
        painter.pushClip(rx, ry, rw, rh, r);
        // Clamped so the scale never reaches 0.
        float back = Math.max(0.01f, rw / pw);
        // Contents are laid out in panel coordinates. Translating by -px, -py, scaling by rw / pw
        // and translating to rx, ry maps the panel's top-left corner onto the surface's, and one
        // scale factor serves both axes.
        painter.push();
        painter.translate(rx, ry);
        painter.scale(back);
        painter.translate(-px, -py);

        // Controls answer hover only when the picker is not closing, is nearly open, and no open
        // popup owns input; a popup that is already closing no longer blocks.
        boolean live = !closing && q > 0.92f && (swatches == null || swatches.closing);
        // Content starts up to 8 px low and drifts up as it fades in. The toolbar and chips
        // multiply this by 1.4 and 1.8 so they land slightly after the header.
        float lift = (1 - reveal) * 8;

        // HEADER ------------------------------------------------------------

        float headX = toX + gw + 14;
        // The title starts 14 past the stack's final width, so it never overlaps the chosen dots.
        painter.text(FontWeight.SEMIBOLD, setting.name(), headX, py + PAD + 4 + lift, 20, Palette.TEXT);

        String desc = setting.description() == null ? "" : setting.description();
        // 150 px on the right are left for the count pill and the close button.
        painter.text(FontWeight.REGULAR,
                TextWrapper.ellipsize(FontWeight.REGULAR, desc, 12.5f, pw - (headX - px) - PAD - 150, 0),
                headX,
                py + PAD + 30 + lift,
                12.5f,
                Palette.TEXT_2);

        closeButton(ui, painter, live);

        // TOOLBAR: divider, then a search field filling the width beside the action links ------
        float toolY = py + HEADER;
        painter.rect(px + PAD, toolY - 0.5f, pw - PAD * 2, 1, 0x12FFFFFF);
        // The toolbar row's centre sits 28 below the divider, plus the drift offset.
        float toolCy = toolY + 12 + 16 + lift * 1.4f;

        // Must run before search.render because it computes allX. With the field starting at x 266
        // and allX at 800, the field is 800 - 10 - 266 = 524 wide.
        actions(ui, painter, toolCy, live);
        search.render(ui, px + PAD, toolCy, (allX - 10) - (px + PAD), live);

        // Without the drift offset this equals the chipCY that mouseDown computes; the offset only
        // matters before controls are live.
        float chipCy = toolY + SEARCH_ROW + CHIP_ROW / 2 + 2;
        chips(ui, painter, chipCy + lift * 1.8f, live);

        // GRID --------------------------------------------------------------

        gridTop = toolY + SEARCH_ROW + CHIP_ROW + 8;
        // Together with gridTop this bounds the scroll viewport, the tile placement and
        // mouseDown's grid band.
        gridBottom = py + ph - FOOTER;
        grid(ui, painter, reveal, live);

        // FOOTER ------------------------------------------------------------

        footer(painter);

        // Popped in reverse order of the pushes above.
        painter.pop();
        painter.popClip();
        painter.popAlpha();

        // Drawn after the contents are popped, so the popup is outside the panel clip, reveal
        // alpha and scale, and sits over everything.
        if (swatches != null) {
            swatches.render(ui, painter);
            // Dropping it here makes live true again and returns input to the picker.
            if (swatches.finished()) {
                swatches = null;
            }
        }
    }

    /**
     * The collapsed widget's label, fading out over the first part of the
     * opening, and the count pill beside the title, fading in with the contents.
     */
    private void count(GuiPainter painter, float p, float reveal, float textX, float cy) {
        int n = setting.count();
        // The pieces are translated here and drawn while translation is paused, so the assembled
        // string is drawn as it is.
        String text = n == 0 ? Translator.tr("Choose") : n + " " + Translator.tr("chosen");

        // The label fades out over the first 40% of the opening.
        float fade = 1 - smooth(p / 0.4f);
        // The label fades over the first 40% of opening; at p = 0.2 fade is 1 - smooth(0.5) = 0.5.
        if (fade > 0.01f) {
            painter.pushAlpha(fade);
            Translator.pause();
            painter.text(FontWeight.SEMIBOLD,
                    text,
                    textX,
                    cy,
                    12,
                    n == 0 ? Palette.TEXT_2 : Palette.TEXT,
                    HorizontalAlign.LEFT,
                    VerticalAlign.MIDDLE);
            Translator.resume();
            painter.popAlpha();
        }

        if (reveal <= 0.01f) {
            return;
        }
        // The count pill, left of the close button.
        String pill = n + " / " + choices.size();
        // Named pw2 so it does not hide the panel width field pw used on the next lines.
        float pw2 = painter.textWidth(FontWeight.SEMIBOLD, pill, 11) + 20;
        float pillH = 22;
        // The pill's right edge sits PAD + 30 + 12 from the panel's right edge, leaving room for
        // the 30-wide close button.
        float pillX = px + pw - PAD - 30 - 12 - pw2;
        float pillY = py + PAD + 15 - pillH / 2;

        painter.pushAlpha(reveal);
        painter.roundRect(pillX, pillY, pw2, pillH, pillH / 2, Colors.withAlpha(Palette.VIOLET, 0.16f));
        painter.roundRectOutline(pillX, pillY, pw2, pillH, pillH / 2, 1, Colors.withAlpha(Palette.PURPLE, 0.5f));
        painter.text(FontWeight.SEMIBOLD,
                pill,
                pillX + pw2 / 2,
                pillY + pillH / 2,
                11,
                Palette.TEXT,
                HorizontalAlign.CENTER,
                VerticalAlign.MIDDLE);
        painter.popAlpha();
    }

    // CONTROLS

    /** the round "x" close button. */
    private void closeButton(UiContext ui, GuiPainter painter, boolean live) {
        // The 30 px size and the 20 px inset are repeated in mouseDown; both must change together.
        float s = 30;
        float x = px + pw - 20 - s;
        float y = py + 20;
        // Hover is tracked only while controls are live.
        boolean over = live && ui.hover(closeKey, x, y, s, s, UiContext.CursorType.HAND);
        float v = closeHover.target(over ? 1 : 0).update(MotionPreset.HOVER.dt(ui.dt));

        // Fill alpha runs from 0.05 to 0.13 with hover.
        painter.circle(x + s / 2, y + s / 2, s / 2, Colors.withAlpha(0xFFFFFFFF, 0.05f + 0.08f * v));
        painter.icon("x",
                x + s / 2,
                y + s / 2,
                15,
                Colors.lerp(Palette.TEXT_2, Palette.TEXT, v));
    }

    /**
     * “Choose all” and “Clear”, each live only while the shown choices give it
     * something to do, and reading more filled the harder they are hovered.
     */
    private void actions(UiContext ui, GuiPainter painter, float cy, boolean live) {
        float h = 30;
        float rx = px + pw - PAD;

        String clear = "Clear";
        String all = "Choose all";
        // Each link is its text width plus 40, which covers the icon at 17 px and the side
        // padding.
        clearW = painter.textWidth(FontWeight.SEMIBOLD, clear, 11.5f) + 40;
        allW = painter.textWidth(FontWeight.SEMIBOLD, all, 11.5f) + 40;
        // Clear is right-aligned to the panel padding, and Choose all sits 8 to its left.
        clearX = rx - clearW;
        allX = clearX - 8 - allW;
        actionY = cy - h / 2;
        actionH = h;

        // hasShown becomes true if any shown item is unchosen, giving Choose all something to do;
        // hasChosen if any is chosen. With nothing shown both stay false and both links draw
        // disabled.
        boolean hasShown = false;
        boolean hasChosen = false;
        for (ChoiceSetting.Choice choice : shown) {
            boolean chosen = setting.has(choice.id());
            hasShown |= !chosen;
            hasChosen |= chosen;
        }

        action(ui, painter, allKey, allHover, allX, allW, cy, "check-check", all, hasShown && live);
        action(ui, painter, clearKey, clearHover, clearX, clearW, cy, "eraser", clear, hasChosen && live);
    }

    private void action(UiContext ui,
                        GuiPainter painter,
                        Object key,
                        Spring hover,
                        float x,
                        float w,
                        float cy,
                        String icon,
                        String label,
                        boolean enabled) {
        // Uses the height saved by actions() this frame.
        float h = actionH;
        boolean over = enabled && ui.hover(key, x, cy - h / 2, w, h, UiContext.CursorType.HAND);
        float v = hover.target(over ? 1 : 0).update(MotionPreset.HOVER.dt(ui.dt));
        // Disabled links get a faint fixed ink; enabled ones blend toward full text colour with
        // hover.
        int ink = enabled ? Colors.lerp(Palette.TEXT_2, Palette.TEXT, v) : Colors.withAlpha(Palette.TEXT_3, 0.7f);

        painter.roundRect(x, cy - h / 2, w, h, h / 2, Colors.lerp(0x0CFFFFFF, 0x18FFFFFF, v));
        painter.roundRectOutline(x,
                cy - h / 2,
                w,
                h,
                h / 2,
                1,
                Colors.lerp(0x18FFFFFF, Colors.withAlpha(Palette.PURPLE, 0.6f), v));
        painter.icon(icon, x + 17, cy, 13, ink);
        painter.text(FontWeight.SEMIBOLD,
                label,
                x + 17 + 12,
                cy,
                11.5f,
                ink,
                HorizontalAlign.LEFT,
                VerticalAlign.MIDDLE);
    }

    /**
     * The filter chips.
     *
     * One capsule sits behind exactly one chip, and the selection is that
     * capsule SLIDING along the row until it finds the chip you chose.
     */
    private void chips(UiContext ui, GuiPainter painter, float cy, boolean live) {
        float x = px + PAD;
        // The 28 px height matches the ±14 band mouseDown uses for the chip row.
        float h = 28;

        // Measured first, so the capsule knows where every stop is.
        Chip target = null;
        // Each chip is label width plus count width plus 34, and chips are laid out left to right
        // 6 px apart.
        for (Chip c : chips) {
            String n = Integer.toString(count(c.name));
            c.w = painter.textWidth(FontWeight.SEMIBOLD, c.label, 11.5f) +
                            painter.textWidth(FontWeight.MEDIUM, n, 10.5f) + 34;
            c.x = x;
            x += c.w + 6;
            if (c.name.equals(chip)) {
                target = c;
            }
        }

        // ONE capsule, sliding. Both position and width spring toward the
        // selected chip, so it stretches across the gap between them on the way.
        if (target != null) {
            // On the first frame with a target the capsule jumps into place instead of sliding.
            if (!chipPlaced) {
                chipX.snap(target.x);
                chipW.snap(target.w);
                chipPlaced = true;
            }

            // Moving from a narrow chip to a wide one eases x and width together, so the capsule
            // stretches across the gap as it travels.
            float cxv = chipX.target(target.x).update(MotionPreset.TOGGLE.dt(ui.dt));
            float cwv = chipW.target(target.w).update(MotionPreset.TOGGLE.dt(ui.dt));

            painter.glow(cxv, cy - h / 2, cwv, h, h / 2, 14, Colors.withAlpha(Palette.MAGENTA, 0.22f));
            painter.roundRectGradient(cxv,
                    cy - h / 2,
                    cwv,
                    h,
                    h / 2,
                    0,
                    Colors.withAlpha(Palette.INDIGO, 0.85f),
                    Colors.withAlpha(Palette.MAGENTA, 0.85f));
            painter.roundRectCorners(cxv,
                    cy - h / 2,
                    cwv,
                    h,
                    h / 2,
                    0x30FFFFFF,
                    0x14FFFFFF,
                    0x00FFFFFF,
                    0x00FFFFFF);
        }

        // Backgrounds for the unselected chips only, the capsule stands behind
        // the selected one; labels and counts for all.
        for (Chip c : chips) {
            boolean selected = c == target;
            // The selected chip does not react to hover, since the capsule already marks it.
            boolean over = live && !selected && ui.hover(c.key, c.x, cy - h / 2, c.w, h, UiContext.CursorType.HAND);
            float v = c.hover.target(over ? 1 : 0).update(MotionPreset.HOVER.dt(ui.dt));

            if (!selected) {
                painter.roundRect(c.x, cy - h / 2, c.w, h, h / 2, Colors.lerp(0x0AFFFFFF, 0x16FFFFFF, v));
                painter.roundRectOutline(c.x,
                        cy - h / 2,
                        c.w,
                        h,
                        h / 2,
                        1,
                        Colors.lerp(0x16FFFFFF, 0x2CFFFFFF, v));
            }

            // The selected chip's label is always full text colour; the others brighten with
            // hover.
            int ink = selected ? Palette.TEXT : Colors.lerp(Palette.TEXT_2, Palette.TEXT, v);
            float lw = painter.textWidth(FontWeight.SEMIBOLD, c.label, 11.5f);
            painter.text(FontWeight.SEMIBOLD,
                    c.label,
                    c.x + 14,
                    cy,
                    11.5f,
                    ink,
                    HorizontalAlign.LEFT,
                    VerticalAlign.MIDDLE);
            // The count is computed again here, so group chips scan the choices twice per frame.
            painter.text(FontWeight.MEDIUM,
                    Integer.toString(count(c.name)),
                    c.x + 14 + lw + 6,
                    cy,
                    10.5f,
                    selected ? Colors.withAlpha(Palette.TEXT, 0.75f) : Palette.TEXT_3,
                    HorizontalAlign.LEFT,
                    VerticalAlign.MIDDLE);
        }
    }

    private void grid(UiContext ui, GuiPainter painter, float reveal, boolean live) {
        float gx = px + PAD;
        float gw = pw - PAD * 2;
        float viewH = gridBottom - gridTop;

        // The column count falls OUT of the panel rather than being chosen. A
        // wider card fits more tiles, a narrow one fewer and larger, so there
        // is no breakpoint to fall off and the gaps never change.
        int cols = Math.max(1, (int) ((gw + GAP) / (MIN_TILE_W + GAP)));
        // With an 800 panel, gw = 748 and (748 + 10) / (214 + 10) truncates to 3 columns, so cellW
        // = (748 - 20) / 3 ≈ 242.7.
        float cellW = (gw - GAP * (cols - 1)) / cols;
        // Ceiling division: 10 shown items in 3 columns make 4 rows.
        int rows = (shown.size() + cols - 1) / cols;
        // Four rows give 4 * 70 - 10 = 270; the trailing gap is dropped.
        float contentH = rows == 0 ? 0 : rows * (TILE_H + GAP) - GAP;
        // Includes 6 px of slack. With a 640 panel viewH is 396, so 8 rows (550 tall) give
        // maxScroll 160, and 4 rows give 0.
        maxScroll = Math.max(0, contentH - viewH + 6);
        // Clamped again every frame because shown can shrink below the old scroll position.
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget));
        // The eased value, not the target, positions rows and the scrollbar.
        float scrolled = scroll.target(scrollTarget).update(MotionPreset.PANEL.dt(ui.dt));

        // The scissor only clips drawing. An off-screen tile must not capture
        // a click, so every tile starts unplaced each frame.
        for (Tile t : tiles.values()) {
            // Only tiles reached in the loop below become placed again this frame.
            t.placed = false;
        }

        // The empty state draws no clip or tiles, so every tile stays unplaced and ignores clicks.
        if (shown.isEmpty()) {
            empty(painter, gridTop + viewH / 2);
            return;
        }

        // The clip extends 4 px above and below the band so tile glows are not cut flat.
        painter.pushClip(px, gridTop - 4, pw, viewH + 8);

        // Only the rows in view are drawn and placed.
        int firstRow = Math.max(0, (int) ((scrolled - 8) / (TILE_H + GAP)));
        // Rows overlapping the view with an 8 px margin. With scrolled at 100 and viewH at 396,
        // rows 1 through 7 are drawn.
        int lastRow = Math.min(rows - 1, (int) ((scrolled + viewH + 8) / (TILE_H + GAP)));

        for (int row = firstRow; row <= lastRow; row++) {
            // Row top, 4 px below gridTop, moved up by the eased scroll.
            float ry = gridTop + 4 + row * (TILE_H + GAP) - scrolled;

            // The rows RISE IN, in sequence, instead of the grid dropping in at once. Each row is a little
            // later than the last, so the motion sweeps down the list.
            float rowReveal = smooth((reveal * 1.25f - (row - firstRow) * 0.07f) / 0.50f);
            // The delay counts from the first visible row, so the cascade starts at the top of the
            // view whatever the scroll. At reveal 0.4 the first row is at 1 and the fourth at
            // smooth(0.58) ≈ 0.62.
            if (rowReveal <= 0.01f) {
                continue;
            }

            // Fade near the edges of the viewport so a half-cut row dissolves
            // rather than ending on a hard line.
            float edge = Math.min(smooth((ry + 51 - gridTop) / 60f), smooth((gridBottom - ry - 9) / 60f));

            for (int col = 0; col < cols; col++) {
                // Row-major index; the last row breaks early when it is not full.
                int i = row * cols + col;
                if (i >= shown.size()) {
                    break;
                }

                ChoiceSetting.Choice choice = shown.get(i);
                Tile tile = tile(choice);
                float cx = gx + col * (cellW + GAP);
                // A row that is still rising is starting BELOW where it belongs
                // and catching up, which reads as the list filling in.
                float tx = cx;
                // A rising row sits up to 12 px below its slot.
                float ty = ry + (1 - rowReveal) * 12;

                // A tile can be clicked only when controls are live, its row has almost finished
                // rising, and its centre lies inside the grid band; tiles cut off at the edges
                // ignore clicks.
                boolean placeable = live && rowReveal > 0.95f
                        && ry + TILE_H / 2 > gridTop && ry + TILE_H / 2 < gridBottom;
                renderTile(ui, painter, choice, tile, tx, ty, cellW, rowReveal * edge, placeable);
                // The rect is saved even when the tile is not placeable; placed decides whether
                // mouseDown may use it.
                tile.x = tx;
                tile.y = ty;
                tile.w = cellW;
                tile.placed = placeable;
            }
        }

        painter.popClip();

        // A thin scrollbar, drawn only; it has no hit target of its own.
        if (maxScroll > 1) {
            // With contentH 550 and viewH 396, barH is 380 and the thumb is 380 * 396 / 556 ≈ 271.
            float barH = viewH - 16;
            float thumb = Math.max(28, barH * viewH / (contentH + 6));
            // Uses the eased scroll, so the thumb glides with the content.
            float frac = scrolled / maxScroll;
            float thumbY = gridTop + 8 + (barH - thumb) * frac;
            // The track sits 11 px in from the panel's right edge, inside the padding.
            float bx = px + pw - 11;

            painter.roundRect(bx, gridTop + 8, 3, barH, 1.5f, 0x0CFFFFFF);
            painter.roundRect(bx, thumbY, 3, thumb, 1.5f, Colors.withAlpha(Palette.PURPLE, 0.55f));
        }
    }

    /**
     * One tile: the item, its name and note, the swatch dot, and the check.
     */
    private void renderTile(UiContext ui,
                            GuiPainter painter,
                            ChoiceSetting.Choice choice,
                            Tile v,
                            float x,
                            float y,
                            float w,
                            float reveal,
                            boolean interactive) {
        boolean on = setting.has(choice.id());
        // rawChosen may overshoot. The clamped value drives colours, and the raw value drives the
        // check's scale so it can pop.
        float rawChosen = v.chosen.target(on ? 1 : 0).update(MotionPreset.TOGGLE.dt(ui.dt));
        float chosen = Math.max(0, Math.min(1, rawChosen));

        float cy = y + TILE_H / 2;
        // The check is centred 25 px in from the right, and the dot 27 px left of it. mouseDown
        // computes the same dotX as v.x + v.w - 14 - 11 - 11 - 16.
        float checkX = x + w - 14 - 11;
        float dotX = checkX - 11 - 16;

        boolean over = interactive && ui.hover(v.key, x, y, w, TILE_H, UiContext.CursorType.HAND);
        // A 22 by 22 square around the dot, tested only when the pointer is already over the tile.
        boolean onDot = over && Math.abs(ui.mouseX - dotX) <= 11 && Math.abs(ui.mouseY - cy) <= 11;
        if (onDot) {
            ui.claim(v.dotKey, UiContext.CursorType.HAND);
        }

        float hover = v.hover.target(over ? 1 : 0).update(MotionPreset.HOVER.dt(ui.dt));
        float dotHover = v.dot.target(onDot ? 1 : 0).update(MotionPreset.HOVER.dt(ui.dt));

        // The hand-picked colour when one is set, otherwise the choice's own colour passed as the
        // fallback.
        int accent = setting.colorOf(choice.id(), choice.color());
        painter.pushAlpha(reveal);

        // The accent glow fades in as the tile is chosen.
        if (chosen > 0.01f) {
            painter.glow(x, y, w, TILE_H, 14, 18, Colors.withAlpha(accent, 0.16f * chosen));
        }

        // The fill blends from a hover-driven neutral tint to a faint accent as chosen goes from 0
        // to 1; the outline does the same.
        painter.roundRect(x, y, w, TILE_H, 14,
                Colors.lerp(Colors.lerp(0x0AFFFFFF, 0x15FFFFFF, hover),
                        Colors.withAlpha(accent, 0.11f + 0.04f * hover),
                        chosen));
        painter.roundRectOutline(x, y, w, TILE_H, 14, 1,
                Colors.lerp(Colors.lerp(0x14FFFFFF, 0x26FFFFFF, hover),
                        Colors.withAlpha(accent, 0.6f),
                        chosen));

        // Drawn before the icon and text, so the ripple passes under them.
        ripple(painter, v, ui.time, x, y, w, accent);

        // The item's well, tinted by the accent as it is chosen; a small dot
        // stands in when the icon cannot be drawn.
        float tile = 40;
        float itx = x + 10;
        float ity = cy - tile / 2;
        painter.roundRect(itx, ity, tile, tile, 11, Colors.lerp(0x0EFFFFFF, Colors.withAlpha(accent,
                0.16f),
                chosen));
        // When drawing returns false, a faint dot fills the well instead.
        if (!ItemPictures.draw(painter, icon(choice), itx + 5, ity + 5, tile - 10)) {
            painter.circle(itx + tile / 2, ity + tile / 2, 6, 0x14FFFFFF);
        }

        float tx = itx + tile + 12;
        // Text may run up to 14 px before the dot; both name and note are ellipsized to this
        // width.
        float room = dotX - 14 - tx;

        // Literal names are shown as they are, with translation paused.
        if (choice.literal()) {
            // Each pause must be matched by a resume after its draw, or translation stays off for
            // later text.
            Translator.pause();
        }
        // The name moves up 8 when there is a note beneath it.
        painter.text(FontWeight.SEMIBOLD,
                TextWrapper.ellipsize(FontWeight.SEMIBOLD, choice.name(), 12.5f, room, 0),
                tx,
                cy - (choice.note() == null ? 0 : 8),
                12.5f,
                Palette.TEXT,
                HorizontalAlign.LEFT,
                VerticalAlign.MIDDLE);
        if (choice.literal()) {
            Translator.resume();
        }

        if (choice.note() != null) {
            if (choice.literal()) {
                Translator.pause();
            }
            painter.text(FontWeight.REGULAR,
                    TextWrapper.ellipsize(FontWeight.REGULAR, choice.note(), 10.5f, room, 0),
                    tx,
                    cy + 9,
                    10.5f,
                    Palette.TEXT_3,
                    HorizontalAlign.LEFT,
                    VerticalAlign.MIDDLE);
            if (choice.literal()) {
                Translator.resume();
            }
        }

        // The swatch dot, far enough from the check to act on its own, and with
        // a real hit area rather than a sliver of circle.
        boolean custom = setting.customColor(choice.id()) != -1;
        // A soft halo appears only while the pointer is on the dot.
        if (dotHover > 0.01f) {
            painter.circle(dotX, cy, 10, Colors.withAlpha(0xFFFFFFFF, 0.08f * dotHover));
        }
        painter.glowCircle(dotX, cy, 4.5f, 8, Colors.withAlpha(accent, 0.35f + 0.25f * chosen));
        // OR-ing in full alpha makes the accent opaque whatever alpha bits it carries.
        painter.circle(dotX, cy, 4.5f + 0.8f * dotHover, 0xFF000000 | accent);
        // customColor returns -1 when no colour was picked by hand, so only hand-picked colours
        // get the ring.
        if (custom) {
            // Ringed when the colour was picked by hand.
            painter.ring(dotX, cy, 7.5f, 1, Colors.withAlpha(accent, 0.7f));
        }

        // The check, which grows in when the tile is chosen.
        int circle = Colors.lerp(Colors.lerp(0x08FFFFFF, 0x12FFFFFF, hover), 0x00FFFFFF, chosen);
        painter.circle(checkX, cy, 11, circle);
        // The empty check's ring fades out as the tile becomes chosen.
        painter.ring(checkX, cy, 10.5f, 1, Colors.withAlpha(0xFFFFFFFF, (0.22f + 0.10f * hover) * (1 - chosen)));
        if (chosen > 0.01f) {
            painter.push();
            // Scales from 0.55 to 1 around the check's centre; using rawChosen lets an overshoot
            // show as a brief pop.
            painter.scaleAround(0.55f + 0.45f * rawChosen, checkX, cy);
            painter.pushAlpha(chosen);
            painter.glowCircle(checkX, cy, 11, 10, Colors.withAlpha(Palette.MAGENTA, 0.35f));
            painter.roundRectGradient(checkX - 11,
                    cy - 11,
                    22,
                    22,
                    11,
                    135,
                    Palette.INDIGO,
                    Palette.MAGENTA);
            painter.roundRectCorners(checkX - 11,
                    cy - 11,
                    22,
                    22,
                    11,
                    0x38FFFFFF,
                    0x14FFFFFF,
                    0x00FFFFFF,
                    0x00FFFFFF);
            painter.icon("check", checkX, cy + 0.5f, 13, Palette.TEXT);
            painter.popAlpha();
            painter.pop();
        }

        painter.popAlpha();
    }

    private void ripple(GuiPainter painter, Tile v, float time, float x, float y, float w, int accent) {
        // Age is the time since the press, scaled by the TOGGLE speed; the ripple shows only while
        // it is between 0 and 0.6.
        float age = (time - v.rippleAt) * MotionPreset.TOGGLE.speed();
        if (age < 0 || age > 0.6f) {
            return;
        }
        float t = age / 0.6f;
        // Ease-out cubic: at t = 0.5 eased is 0.875. On a 242-wide tile the radius grows from 16
        // toward 258.
        float eased = 1 - (1 - t) * (1 - t) * (1 - t);
        float radius = 16 + eased * w;

        // Clipped to the tile's rounded rect, so the glow never spills onto neighbours.
        painter.pushClip(x, y, w, TILE_H, 14);
        painter.glowCircle(v.rippleX,
                v.rippleY,
                radius * 0.5f,
                radius,
                Colors.withAlpha(accent, 0.26f * (1 - t) * (1 - t)));
        painter.popClip();
    }

    private void empty(GuiPainter painter, float cy) {
        float cx = px + pw / 2;
        painter.circle(cx, cy - 26, 22, 0x10FFFFFF);
        // Only Chosen with a blank query gets the nothing-chosen message; any other empty result
        // reads as no match.
        painter.icon(chip.equals(CHOSEN) && query.isBlank() ? "list-checks" : "search-x",
                cx,
                cy - 26,
                20,
                Palette.TEXT_2);
        String title = chip.equals(CHOSEN) && query.isBlank() ? "Nothing chosen yet" : "Nothing found";
        String body = chip.equals(CHOSEN) && query.isBlank() ? "Choose something from All" : "Try another word, or another chip";
        painter.text(FontWeight.SEMIBOLD,
                title,
                cx,
                cy + 10,
                14,
                Palette.TEXT,
                HorizontalAlign.CENTER,
                VerticalAlign.MIDDLE);
        painter.text(FontWeight.REGULAR,
                body,
                cx,
                cy + 31,
                12,
                Palette.TEXT_3,
                HorizontalAlign.CENTER,
                VerticalAlign.MIDDLE);
    }

    private void footer(GuiPainter painter) {
        float fy = py + ph - FOOTER;
        painter.rect(px + PAD, fy, pw - PAD * 2, 1, 0x12FFFFFF);

        float cy = fy + FOOTER / 2;
        int n = setting.count();
        // Translated pieces are assembled here and drawn with translation paused, so the joined
        // string is not translated again.
        String count = n + " " + Translator.plural(n, setting.singular(), setting.plural()) + " " + Translator.tr("chosen");
        Translator.pause();
        painter.text(FontWeight.MEDIUM,
                count,
                px + PAD,
                cy,
                12,
                Palette.TEXT_2,
                HorizontalAlign.LEFT,
                VerticalAlign.MIDDLE);
        Translator.resume();

        float rx = px + pw - PAD;
        float back = painter.textWidth(FontWeight.MEDIUM, "to go back", 11);
        painter.text(FontWeight.MEDIUM, "to go back", rx, cy, 11, Palette.TEXT_3, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
        // The key cap is placed 8 px plus 32 px left of where the right-aligned text begins.
        Widgets.keyCap(painter, "Esc", rx - back - 8 - 32, cy, 9.5f, Palette.TEXT_2);
    }

    // the overlapping colour stack in a box, so the collapsed bar and the grown card are
    // the same marks at two sizes and the handoff is a resize of one element rather than two elements fading.

    /** how wide the stack is at this size, so the bar can reserve space for it. */
    static float stackWidth(ChoiceSetting setting, float size, int cap) {
        // n is clamped to [1, cap], so with nothing chosen the width equals size, matching the
        // single icon tile. At size 42 with 3 chosen the width is 42 + 2 * 26.04 = 94.08.
        int n = Math.max(1, Math.min(cap, setting.count()));
        return size + (n - 1) * size * 0.62f;
    }

    static void stack(GuiPainter painter,
                      @Nullable ChoicePicker self,
                      ChoiceSetting setting,
                      float x,
                      float cy,
                      float size,
                      int cap) {
        // This local list holds up to cap chosen items, in the order of the setting's choices.
        List<ChoiceSetting.Choice> shown = new ArrayList<>(cap);
        if (setting.count() > 0) {
            for (ChoiceSetting.Choice choice : setting.choices()) {
                if (setting.has(choice.id())) {
                    shown.add(choice);
                    if (shown.size() >= cap) {
                        break;
                    }
                }
            }
        }

        // Nothing chosen: the setting's own icon tile, so the collapsed widget
        // still reads as something before the first pick.
        if (shown.isEmpty()) {
            // The icon tile takes the full size, so stackWidth's value for zero chosen still fits
            // it.
            Widgets.iconTile(painter, x, cy - size / 2, size, size * 0.3f, setting.icon(), 0, 0);
            return;
        }

        // Back of the stack first, so the left-most dot sits on top.
        for (int i = shown.size() - 1; i >= 0; i--) {
            ChoiceSetting.Choice choice = shown.get(i);
            // Dot centres step by 0.62 of the size, so neighbours overlap by 38%.
            float dx = x + size / 2 + i * size * 0.62f;
            int accent = setting.colorOf(choice.id(), choice.color());

            // A darker disc 1.5 px larger sits under each dot to separate it from the one behind.
            painter.circle(dx, cy, size / 2 + 1.5f, AccentTheme.tint(0xFF120E22));
            painter.circle(dx, cy, size / 2, Colors.lerp(AccentTheme.tint(0xFF1D1735),
                    0xFF000000 | accent,
                    0.18f));
            painter.ring(dx, cy, size / 2 - 0.5f, 1, Colors.withAlpha(accent, 0.55f));

            // The picker's own icons when there is one, else the shared cache.
            class_1799 stack = self != null ? self.icon(choice) : IconCache.of(choice);
            // The item picture takes 66% of the dot's diameter.
            float s = size * 0.66f;
            ItemPictures.draw(painter, stack, dx - s / 2, cy - s / 2, s);
        }
    }

    /**
     * Icons for stacks drawn without a picker, cached by choice id so they are
     * not remade every frame.
     */
    static final class IconCache {
        /**
         * Static and shared by every caller, keyed by id only, and never cleared.
         */
        private static final Map<String, class_1799> CACHE = new HashMap<>();

        private IconCache() {
        }

        static class_1799 of(ChoiceSetting.Choice choice) {
            return CACHE.computeIfAbsent(choice.id(), id -> choice.icon().get());
        }
    }

    // Input

    void mouseDown(float mx, float my, int button) {
        // Once closing, clicks do nothing while the panel collapses.
        if (closing) {
            return;
        }

        // The popup is its own little world, so while it is up it owns the input
        if (swatches != null && !swatches.closing) {
            // An open popup takes every click; a popup that is already closing passes clicks back
            // to the picker.
            swatches.mouseDown(mx, my);
            return;
        }

        // Blurring first means any click away from the field, even one that then closes the
        // picker, drops its focus.
        if (!search.contains(mx, my)) {
            search.blur();
        }

        // Uses the panel rect from the last render; any click outside it closes the picker.
        if (mx < px || mx > px + pw || my < py || my > py + ph) {
            close();
            return;
        }

        // The same geometry as closeButton.
        float s = 30;
        float x = px + pw - 20 - s;
        float y = py + 20;
        if (mx >= x && mx <= x + s && my >= y && my <= y + s) {
            close();
            return;
        }

        // The search field gets the click before the links, chips and tiles.
        if (search.mouseDown(mx, my)) {
            return;
        }

        // Uses the link rectangles that actions() saved on the last frame.
        if (my >= actionY && my <= actionY + actionH) {
            if (mx >= allX && mx <= allX + allW) {
                chooseShown(true);
                return;
            }
            if (mx >= clearX && mx <= clearX + clearW) {
                chooseShown(false);
                return;
            }
        }

        // Recomputed from the constants; it matches render's chipCy without the drift offset.
        float chipCY = py + HEADER + SEARCH_ROW + CHIP_ROW / 2 + 2;
        if (Math.abs(my - chipCY) <= 14) {
            for (Chip c : chips) {
                if (mx >= c.x && mx <= c.x + c.w) {
                    // Clicking the active chip changes nothing but still consumes the click.
                    if (!c.name.equals(chip)) {
                        chip = c.name;
                        filtered = -1;
                        scrollTarget = 0;
                        SoundPlayer.play(UiSound.TAB);
                    }
                    return;
                }
            }
        }

        if (my < gridTop || my > gridBottom) {
            return;
        }

        // The first placed tile under the pointer wins; unplaced tiles, including ones off screen
        // or still rising, are skipped.
        for (ChoiceSetting.Choice choice : shown) {
            Tile v = tiles.get(choice.id());
            if (v == null || !v.placed) {
                continue;
            }
            if (mx < v.x || mx > v.x + v.w || my < v.y || my > v.y + TILE_H) {
                continue;
            }

            float cy = v.y + TILE_H / 2;
            float dotX = v.x + v.w - 14 - 11 - 11 - 16;
            if (Math.abs(mx - dotX) <= 11 && Math.abs(my - cy) <= 11) {
                // The popup is anchored at the dot's centre and takes input from the next event
                // on.
                swatches = new SwatchPopup(choice, dotX, cy);
                SoundPlayer.play(UiSound.EXPAND);
                return;
            }

            boolean next = !setting.has(choice.id());
            setting.choose(choice.id(), next);
            // ripple compares this against ui.time, so both times must come from the same clock.
            v.rippleAt = GuiRenderer.get().time();
            v.rippleX = mx;
            v.rippleY = my;
            SoundPlayer.play(next ? UiSound.TOGGLE_ON : UiSound.TOGGLE_OFF);
            return;
        }
    }

    private void chooseShown(boolean on) {
        // Applies to every shown id at once, chosen or not, through a single chooseAll call.
        List<String> ids = new ArrayList<>(shown.size());
        for (ChoiceSetting.Choice choice : shown) {
            ids.add(choice.id());
        }
        setting.chooseAll(ids, on);
        SoundPlayer.play(on ? UiSound.TOGGLE_ON : UiSound.TOGGLE_OFF);
    }

    void mouseDrag(float mx, float my) {
        search.mouseDrag(mx, my);
    }

    void mouseUp() {
        search.mouseUp();
    }

    void scroll(double amount) {
        // 52 px per wheel unit, and a positive amount moves toward the top: amount 1 from 100
        // gives 48. The clamp uses the last frame's maxScroll.
        scrollTarget = (float) Math.max(0, Math.min(maxScroll, scrollTarget - amount * 52));
    }

    void keyPressed(int key) {
        // While the popup is open, Escape closes only the popup and every other key is swallowed.
        if (swatches != null && !swatches.closing) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                swatches.close();
            }
            return;
        }

        // Otherwise Escape closes the picker, even while the search field has focus.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            close();
            return;
        }

        if (search.focused()) {
            search.keyPressed(key);
        }
    }

    void charTyped(int codepoint) {
        if (closing) {
            return;
        }
        if (swatches != null && !swatches.closing) {
            return;
        }
        // A printable character focuses the search and starts the query. Whitespace and control
        // characters are ignored while it is unfocused, so a stray space does not begin a search.
        if (!search.focused()) {
            if (Character.isWhitespace(codepoint) || Character.isISOControl(codepoint)) {
                return;
            }
            search.focus();
        }
        search.charTyped(codepoint);
    }

    // colour popup

    /**
     * The colour popup raised on the item's SWATCH DOT: 12 presets and Auto.
     *
     * It rises FROM the dot; it is drawn last so
     * it sits over the grid; and it owns the mouse while it is up, so a click
     * on it cannot reach the tile underneath and toggle the very item being
     * coloured.
     */
    private final class SwatchPopup {
        private static final float SIZE = 22;
        private static final float GAP_S = 8;
        private static final float PAD_S = 12;
        private static final float HEAD = 30;

        final ChoiceSetting.Choice choice;
        /**
         * The dot's centre when the popup opened. It is fixed afterwards, so the popup does not
         * follow the grid if it scrolls.
         */
        final float ax;
        final float ay;
        /**
         * The popup's own spring, independent of the picker's open spring.
         */
        final Spring open = new Spring(0, 320, 27);
        boolean closing;

        /**
         * Rewritten on every render and used by mouseDown, so clicks test last frame's placement.
         */
        float x;
        float y;
        float w;
        float h;
        final Spring autoHover = Spring.smooth(0);
        final Spring[] hover = new Spring[SWATCHES.length];
        final Object autoKey = new Object();
        final Object[] keys = new Object[SWATCHES.length];

        SwatchPopup(ChoiceSetting.Choice choice, float ax, float ay) {
            this.choice = choice;
            this.ax = ax;
            this.ay = ay;
            open.target(1);
            for (int i = 0; i < SWATCHES.length; i++) {
                hover[i] = Spring.smooth(0);
                keys[i] = new Object();
            }
        }

        void close() {
            if (!closing) {
                closing = true;
                open.target(0);
            }
        }

        boolean finished() {
            return closing && open.value() < 0.02f;
        }

        void render(UiContext ui, GuiPainter painter) {
            float p = open.update(MotionPreset.PANEL.dt(ui.dt));
            float q = Math.max(0, Math.min(1, p));

            int cols = 6;
            // With 6 columns: 24 + 132 + 40 = 196 wide.
            w = PAD_S * 2 + cols * SIZE + (cols - 1) * GAP_S;
            // Two rows of swatches: 12 + 30 + 60 - 8 + 12 = 106 tall.
            h = PAD_S + HEAD + (SWATCHES.length / cols) * (SIZE + GAP_S) - GAP_S + PAD_S;

            // The popup's right edge sits 30 px right of the dot, clamped to stay 8 px inside the
            // panel on both sides.
            x = Math.max(px + 8, Math.min(ax - w + 30, px + pw - 8 - w));
            float below = ay + 16;
            float above = ay - 16 - h;
            // Opens below the dot when it fits above the panel's bottom margin, otherwise above
            // it.
            y = below + h < py + ph - 8 ? below : above;

            // It grows from the dot rather than appearing whole.
            painter.push();
            // Grows from 0.82 to full size around the dot, using the raw spring so it can
            // overshoot.
            painter.scaleAround(0.82f + 0.18f * p, ax, ay);
            painter.pushAlpha(q);

            painter.captureBackdrop();
            Widgets.surface(painter, x, y, w, h, 16, 1, 0.4f);
            painter.roundRect(x, y, w, h, 16, AccentTheme.tint(0xC80A0814));

            // Swatches react to hover only once the popup is nearly open and not closing.
            boolean live = !closing && q > 0.9f;

            float rowY = y + PAD_S + 11;
            // -1 means no hand-picked colour, which is what highlights the Auto pill.
            int accent = setting.customColor(choice.id());

            painter.text(FontWeight.SEMIBOLD,
                    "COLOUR",
                    x + PAD_S,
                    rowY,
                    10,
                    Palette.TEXT_3,
                    HorizontalAlign.LEFT,
                    VerticalAlign.MIDDLE,
                    0.12f);

            // Auto: back to the choice's own colour, shown as a small dot.
            String auto = "Auto";
            float autoW = painter.textWidth(FontWeight.SEMIBOLD, auto, 10.5f) + 26;
            float autoH = 20;
            float autoX = x + w - PAD_S - autoW;
            boolean overAuto = live && ui.hover(autoKey, autoX, rowY - autoH / 2, autoW, autoH, UiContext.CursorType.HAND);
            float av = autoHover.target(overAuto ? 1 : 0).update(MotionPreset.HOVER.dt(ui.dt));
            painter.roundRect(autoX,
                    rowY - autoH / 2,
                    autoW,
                    autoH,
                    autoH / 2,
                    accent == -1 ? Colors.withAlpha(Palette.VIOLET, 0.25f) : Colors.lerp(0x0CFFFFFF,
                            0x18FFFFFF,
                            av));
            // The Auto dot shows the choice's own default colour.
            painter.circle(autoX + 10, rowY, 3.5f, 0xFF000000 | choice.color());
            painter.text(FontWeight.SEMIBOLD,
                    auto,
                    autoX + 10 + 7,
                    rowY,
                    10.5f,
                    Palette.TEXT,
                    HorizontalAlign.LEFT,
                    VerticalAlign.MIDDLE);

            float gx = x + PAD_S;
            float gy = y + PAD_S + HEAD;
            for (int i = 0; i < SWATCHES.length; i++) {
                float sx = gx + (i % cols) * (SIZE + GAP_S) + SIZE / 2;
                float sy = gy + (i / cols) * (SIZE + GAP_S) + SIZE / 2;

                boolean over = live && ui.hover(keys[i], sx - SIZE / 2, sy - SIZE / 2, SIZE, SIZE, UiContext.CursorType.HAND);
                float v = hover[i].target(over ? 1 : 0).update(MotionPreset.HOVER.dt(ui.dt));
                int colour = 0xFF000000 | SWATCHES[i];

                painter.glowCircle(sx, sy, SIZE / 2 - 2, SIZE / 2 - 1, Colors.withAlpha(colour, 0.25f + 0.30f * v));
                painter.circle(sx, sy, SIZE / 2 - 2 + 1.5f * v, colour);

                // Compares only the low 24 bits of the custom colour with each preset.
                boolean selected = accent != -1 && (accent & 0xFFFFFF) == SWATCHES[i];
                if (selected) {
                    painter.ring(sx, sy, SIZE / 2 + 1.5f, 1.5f, Palette.TEXT);
                }
            }

            painter.popAlpha();
            painter.pop();
        }

        void mouseDown(float mx, float my) {
            // A click outside closes the popup. A click inside that hits nothing is still
            // consumed, and the popup stays open.
            if (mx < x || mx > x + w || my < y || my > y + h) {
                close();
                return;
            }

            // The Auto hit area is the whole right half of the header row, ±10 px around rowY,
            // which is wider than the drawn pill.
            float rowY = y + PAD_S + 11;

            // Auto sits on the right half of the header row.
            if (Math.abs(my - rowY) <= 10 && mx >= x + w / 2) {
                // Passing -1 removes the hand-picked colour, which makes colorOf fall back to the
                // choice's own colour.
                setting.color(choice.id(), -1);
                SoundPlayer.play(UiSound.CLICK);
                close();
                return;
            }

            int cols = 6;
            float gx = x + PAD_S;
            float gy = y + PAD_S + HEAD;
            for (int i = 0; i < SWATCHES.length; i++) {
                float sx = gx + (i % cols) * (SIZE + GAP_S) + SIZE / 2;
                float sy = gy + (i / cols) * (SIZE + GAP_S) + SIZE / 2;
                // Each swatch's hit square reaches 2 px beyond the drawn circle on every side.
                if (Math.abs(mx - sx) <= SIZE / 2 + 2 && Math.abs(my - sy) <= SIZE / 2 + 2) {
                    setting.color(choice.id(), SWATCHES[i]);
                    SoundPlayer.play(UiSound.CLICK);
                    close();
                    return;
                }
            }
        }
    }

    // helpers

    private static float lerp(float a, float b, float t) {
        // Not clamped: values of t above 1 extrapolate, which is what lets the morph overshoot
        // with the spring.
        return a + (b - a) * t;
    }

    private static float smooth(float t) {
        // Smoothstep on a clamped input: smooth(0.25) = 0.15625, smooth(0.5) = 0.5, and anything
        // at or beyond 0 or 1 stays there.
        t = t < 0 ? 0 : Math.min(t, 1);
        return t * t * (3 - 2 * t);
    }

}
