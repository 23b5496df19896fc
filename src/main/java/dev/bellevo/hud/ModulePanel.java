/*
 * Draws and drives a floating settings panel that attaches to a HUD element or to any anchor
 * rectangle. It lists a module's settings as animated rows, and when an element is given it adds
 * that element's size, background, opacity and group controls. openAt (or open) records the
 * module, element and anchor, builds the row list and starts the appear spring. render must then
 * run every frame: it recomputes row presence, content height, placement and scroll, and it writes
 * each row's rowY, which mouseDown later hit-tests against. close only starts the exit animation;
 * render calls reset once the spring is nearly at zero.
 */
package dev.bellevo.hud;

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
import dev.bellevo.gui.cards.MenuScreen;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.ui.widget.ToggleSwitch;
import dev.bellevo.i18n.Translator;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.module.Module;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;
import dev.bellevo.module.setting.Setting;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;

/**
 * Anchored side panel showing the settings of the selected HUD element's module, plus the
 * element's own layout rows.
 */
final class ModulePanel {
    /**
     * Fixed width used by placement, hit-testing and the rows; rows get 206 - 2 * PAD = 184 px.
     */
    static final float PANEL_WIDTH = 206f;
    /**
     * Vertical sizes of the header band, the footer band, a normal row and the shorter section
     * row.
     */
    private static final float HEADER = 42f, FOOTER = 32f, ROW = 22f, SECTION = 19f;
    private static final float PAD = 11f, TEXT = 8.5f, RADIUS = 12f, GAP = 10f;
    /**
     * Preset colors offered by every SwatchRow; comparisons against them ignore alpha by forcing
     * the top byte to 0xFF.
     */
    private static final int[] SWATCHES = {0xFFF6F3FF, 0xFFFF8FB8, 0xFF6FE3B5, 0xFF5AC8FF, 0xFFFFD27A};

    /**
     * Element whose name and icon head the panel and whose layout rows were added; null when the
     * panel shows a bare module.
     */
    private @Nullable HudElement element;
    /**
     * Non-null exactly while the panel is shown, including its closing animation; visible() and
     * the early returns in render and mouseDown rely on it.
     */
    private @Nullable Module module;
    /**
     * Element whose live rectangle place() re-reads every frame; when it is null or not laid out,
     * the last anchor values stand.
     */
    private @Nullable HudElement anchorUnit;
    /**
     * Anchor rectangle stored as x, y, width, height.
     */
    private final float[] anchor = new float[4];
    /**
     * 0 means not picked yet, and place() then chooses a side on the next frame.
     */
    private int side; // 1 right, -1 left, 2 below, -2 above
    /**
     * Set by close() while the appear spring falls; active() is false then, so the panel stops
     * taking input although it is still drawn.
     */
    private boolean closing;
    /**
     * Rows in display order: the module's settings first, then the layout block if an element was
     * given.
     */
    private final List<Row> rows = new ArrayList<>();

    /**
     * Open progress from 0 to 1; it drives the alpha directly and, through an easing, the scale
     * and slide of the grow-in.
     */
    private final Spring appear = Spring.smooth(0);
    private final Spring scroll = new Spring(0, 260f, 32f);
    /**
     * Wanted scroll offset; the wheel moves it freely and render clamps it to the overflow before
     * feeding the scroll spring.
     */
    private float scrollTarget;
    /**
     * Layout results of the latest render, read by contains(), mouseDown() and the scroll clamp;
     * they are stale until the first frame after openAt.
     */
    private float x, panelY, panelHeight, viewH, contentH;
    private final UiContext frame = new UiContext();
    private final ToggleSwitch enabled = new ToggleSwitch(false);
    private final Spring enabledHover = Spring.smooth(0);
    private final Spring[] footerHover = {Spring.smooth(0), Spring.smooth(0)};
    /**
     * Hit rectangles of the two footer buttons (0 Centre, 1 All settings), rewritten each frame; a
     * width of 0 disables a button for inside().
     */
    private final float[][] footer = new float[2][4];
    /**
     * Hit rectangle of the header enable switch, padded by 4 px on each side; its width is 0 when
     * the module is not toggleable.
     */
    private final float[] toggle = new float[4];
    /**
     * Row that accepted the current press; it receives drags until mouseUp.
     */
    private @Nullable Row pressed;
    /**
     * Button state handed to frame.begin each frame.
     */
    private boolean pointerDown;

    boolean visible() { return module != null; }

    boolean active() { return module != null && !closing; }

    @Nullable HudElement element() { return element; }

    /**
     * Clamped to 0..1 whatever the spring reports, and 0 once reset has cleared the module.
     */
    float progress() { return module == null ? 0 : Math.max(0, Math.min(1, appear.value())); }

    boolean hand() { return visible() && frame.cursor() == UiContext.CursorType.HAND; }

    /**
     * Uses active(), so a closing panel lets clicks and scrolls fall through to what lies beneath
     * even while it is still fading.
     */
    boolean contains(float mx, float my) {
        return active() && mx >= x && mx <= x + PANEL_WIDTH && my >= panelY && my <= panelY + panelHeight;
    }

    void open(HudElement from) {
        // A grouped element anchors on its whole group's rectangle, but the element's own settings
        // module and layout rows are still used.
        HudElement unit = from.group != null ? from.group : from;
        openAt(from.settingsModule(), from, unit, unit.renderX.value(), unit.renderY.value(),
                unit.renderWidth(), unit.renderHeight());
    }

    /** Panel for a settings module's own settings; {@code element} (maybe null) adds the layout rows. */
    void openAt(Module module, @Nullable HudElement element, @Nullable HudElement anchorUnit,
                float ax, float ay, float aw, float ah) {
        // Captured before the fields change. If another panel was already open and not closing,
        // the appear spring keeps its value, so switching does not replay the grow-in.
        boolean switching = active();
        this.element = element;
        this.module = module;
        this.anchorUnit = anchorUnit;
        this.anchor[0] = ax;
        this.anchor[1] = ay;
        this.anchor[2] = aw;
        this.anchor[3] = ah;
        side = 0; // re-pick against the new anchor
        closing = false;
        // Rows are rebuilt from scratch, so the springs and drag state of the previous module's
        // rows are dropped.
        build(module, element);
        // Scroll starts at the top for every module.
        scroll.snap(0);
        scrollTarget = 0;
        // The header switch starts at the module's current state instead of animating from the
        // previous module's state.
        enabled.snap(ModulePages.enabled(this.module.id()));
        if (!switching) appear.snap(0);
        appear.target(1);
        SoundPlayer.play(UiSound.EXPAND, 1.05f, 0.8f);
    }

    void close() {
        // Ignored when nothing is open or the panel is already closing, so the collapse sound
        // plays only once.
        if (!active()) return;
        closing = true;
        appear.target(0);
        // Ends any slider drag in progress, so no row keeps its dragging flag after the panel
        // goes.
        mouseUp();
        SoundPlayer.play(UiSound.COLLAPSE, 1.05f, 0.6f);
    }

    /** Drop the panel outright. */
    void reset() {
        // Called by render when the close animation is nearly done; it leaves the panel invisible
        // with no rows, so a later openAt starts fresh.
        this.element = null;
        this.module = null;
        closing = false;
        pressed = null;
        appear.snap(0);
        rows.clear();
        anchorUnit = null;
    }

    /**
     * First adds the module's own settings in order, inserting a SectionRow wherever the module
     * reports a section title. If an element is given, it then adds a Layout or Merged group
     * section holding size, background and opacity controls, plus direction and a leave button for
     * groups.
     */
    private void build(Module module, @Nullable HudElement element) {
        rows.clear();
        // The layout values the element exposes itself are not duplicated by the module's own
        // rows (they already have the editor below) — everything else comes from the setting tree.
        Set<Setting<?>> layout = Collections.newSetFromMap(new IdentityHashMap<>());
        // Collects the layout settings of every HUD element that shares this module, not only the
        // given element; the identity set compares by reference.
        for (HudElement part : Hud.elements()) if (part.settingsModule() == module)
            Collections.addAll(layout, part.size, part.background, part.opacity, part.posX, part.posY, part.placed);
        SectionRow section = null;
        for (Setting<?> setting : module.settings()) {
            if (layout.contains(setting)) continue;
            String title = module.sectionBefore(setting);
            // Each new section owns the rows that follow it until the next title; rows before the
            // first title belong to no section.
            if (title != null) rows.add(section = new SectionRow(title));
            Row row = row(setting);
            if (row != null) {
                rows.add(row);
                if (section != null) section.members.add(row);
            }
        }
        // A bare module panel has no layout block.
        if (element == null) { snapRows(); return; }
        HudGroup group = element.group;
        HudElement unit = group != null ? group : element;
        SectionRow look = new SectionRow(group != null ? "Merged group" : "Layout");
        rows.add(look);
        // Size is always shown and opacity only while the background is on; the background row
        // reads and writes the unit's background setting directly.
        for (Row row : new Row[]{
                new SliderRow(unit.size, () -> true, unit.size.name()),
                new ToggleRow(unit.background.name(), unit.background::enabled, unit.background::set, () -> true),
                new SliderRow(unit.opacity, unit.background::enabled, "Opacity")}) {
            rows.add(row);
            look.members.add(row);
        }
        if (group != null) {
            Row axis = new OptionRow(group.axis, () -> true, "Direction");
            Row leave = new ButtonRow("Remove from group", "unlink",
                    () -> { HudEditor.detach(element); close(); });
            rows.add(axis);
            rows.add(leave);
            look.members.add(axis);
            look.members.add(leave);
        }
        snapRows();
    }

    private void snapRows() {
        // Starts every row at its final presence, so opening does not fade rows in or out.
        for (Row row : rows) row.presence.snap(row.visible() ? 1 : 0);
    }

    private @Nullable Row row(Setting<?> setting) {
        // Maps setting types to row kinds; any other setting type becomes a SubmenuRow pointing at
        // the full menu.
        if (setting instanceof BooleanSetting s) return new ToggleRow(s.name(), s::enabled, s::set, s::visible);
        if (setting instanceof NumberSetting s) return new SliderRow(s, s::visible, s.name());
        if (setting instanceof ModeSetting s) return new OptionRow(s, s::visible, s.name());
        if (setting instanceof ColorSetting s) return new SwatchRow(s);
        return new SubmenuRow(setting);
    }

    // Rendering ----------------------------------------------------------------

    void render(GuiPainter g, HudContext hud, float mx, float my, float dt, float tick) {
        HudElement from = element;
        Module module = this.module;
        if (module == null) return;
        // The appear spring only advances here, so the panel animates only while render is being
        // called.
        float p = appear.update(MotionPreset.PANEL.dt(dt));
        // Below 0.02 the panel is effectively invisible, so the close finishes by clearing state
        // without waiting for the spring to settle fully.
        if (closing && p < 0.02f) {
            reset();
            return;
        }

        frame.begin(g, tick, dt, mx, my, pointerDown);
        frame.mask(closing);

        // Content height sums each row's height scaled by its presence, so fading rows grow and
        // shrink the panel smoothly; for example, two full rows and a half-faded section give 22 +
        // 22 + 9.5 = 53.5, then 4 px of padding is added.
        float content = 0;
        for (Row row : rows) {
            row.presence.target(row.visible() ? 1 : 0).update(MotionPreset.PANEL.dt(dt));
            content += row.height() * row.amount();
        }
        contentH = content + 4;
        // The view cap is the smaller of 72% of the HUD height and the height less 24, minus
        // header and footer, but never under 80; a HUD height of 400 gives min(288, 376) - 74 =
        // 214.
        float maxView = Math.max(80f, Math.min(hud.height * 0.72f, hud.height - 24f) - HEADER - FOOTER);
        viewH = Math.min(contentH, maxView);
        // place() runs only after panelHeight is known, because vertical placement clamps by it.
        panelHeight = HEADER + viewH + FOOTER;
        place(hud);

        float overflow = Math.max(0, contentH - viewH);
        // Clamping here rather than in scroll() keeps the target valid when rows disappear and
        // content shrinks; content of 300 in a view of 214 allows at most 86.
        scrollTarget = Math.max(0, Math.min(overflow, scrollTarget));
        float scrolled = scroll.target(scrollTarget).update(dt);

        // The easing gets a clamped progress, while alpha uses the raw p and so reaches full
        // opacity at about p = 0.71.
        float eased = Easing.EMPHASIZED.apply(Math.max(0, Math.min(1, p)));
        // The panel grows out of its anchor: scale up around it and shift the last few pixels so
        // it appears to emerge from the element, not just materialise.
        float originX = side == 1 ? x : side == -1 ? x + PANEL_WIDTH : x + PANEL_WIDTH / 2f;
        // The scale origin sits on the panel edge facing the anchor; for side panels it sits at
        // mid-height, capped 40 px below the top, so tall panels still grow from near the element.
        float originY = side == 2 ? panelY : side == -2 ? panelY + panelHeight : panelY + Math.min(panelHeight / 2f, 40f);
        // Remaining slide distance, 8 px when closed and 0 when fully open, applied toward the
        // anchor side.
        float trim = (1f - eased) * 8f;
        g.push();
        g.translate(side == 1 ? -trim : side == -1 ? trim : 0, side == 2 ? -trim : side == -2 ? trim : 0);
        // Scales from 94% when closed to 100% when open.
        g.scaleAround(0.94f + 0.06f * eased, originX, originY);
        g.pushAlpha(Math.min(1f, p * 1.4f));

        Widgets.surface(g, x, panelY, PANEL_WIDTH, panelHeight, RADIUS, 0.7f, 0.35f);
        header(g, from, module, dt);
        float top = panelY + HEADER;
        g.rect(x + PAD, top - 0.5f, PANEL_WIDTH - PAD * 2, 1, 0x12FFFFFF);

        // Rows are drawn inside a clip of the viewport and offset by the smoothed scroll; the 2 px
        // top inset pairs with the 4 px added to contentH.
        g.pushClip(x, top, PANEL_WIDTH, viewH);
        float yy = top + 2 - scrolled;
        for (Row row : rows) {
            float amt = row.amount();
            if (amt <= 0.01f) {
                row.rowY = Float.NaN; // not laid out: stays hidden and out of hit-testing
                continue;
            }
            // rowY is also recorded for rows culled below, so mouseDown can hit-test any row that
            // is laid out.
            row.rowY = yy;
            // Skips drawing rows that lie entirely outside the viewport, with a 2 px margin.
            if (yy + row.height() > top - 2 && yy < top + viewH + 2) {
                g.pushAlpha(amt);
                row.render(g, x + PAD, yy, PANEL_WIDTH - PAD * 2, frame, dt);
                g.popAlpha();
            }
            // Advances by the scaled height, so the rows below slide up as a row fades out.
            yy += row.height() * amt;
        }
        g.popClip();

        // The bar appears only when content overflows by more than half a pixel. The thumb length
        // is proportional to the visible share with a 14 px minimum: a view of 214 and content of
        // 300 give a 206 px track and a thumb of about 147, and half scrolled puts the thumb 29.5
        // px down the track.
        if (overflow > 0.5f) {
            float track = viewH - 8;
            float thumb = Math.max(14f, track * viewH / contentH);
            float ty = top + 4 + (track - thumb) * (scrolled / overflow);
            g.roundRect(x + PANEL_WIDTH - 4.5f, ty, 2f, thumb, 1f, 0x33FFFFFF);
        }
        footer(g, from, dt);

        g.popAlpha();
        g.pop();
    }

    private void place(HudContext hud) {
        // The anchor is the live rect of whatever the panel is attached to — re-read every frame,
        // so the panel never stays behind when the element moves.
        HudElement unit = anchorUnit;
        // Without a laid-out unit, the anchor keeps the values from openAt or from the last frame.
        if (unit != null && unit.laidOut) {
            anchor[0] = unit.renderX.value();
            anchor[1] = unit.renderY.value();
            anchor[2] = unit.renderWidth();
            anchor[3] = unit.renderHeight();
        }
        float ax = anchor[0], ay = anchor[1], aw = anchor[2], ah = anchor[3];
        // Each side needs room for the panel plus the 10 px gap inside a 6 px screen margin. With
        // a HUD width of 800 and an anchor at x 100 and width 50, right fits (366 ≤ 794) but left
        // does not (-116 < 6), so side becomes 1 and x = 160.
        boolean fitRight = ax + aw + GAP + PANEL_WIDTH <= hud.width - 6;
        boolean fitLeft = ax - GAP - PANEL_WIDTH >= 6;
        // Re-pick only when the panel switches module or its side no longer fits: within one
        // panel life the side is stable, so it never flickers.
        if (side == 0 || (side == 1 && !fitRight) || (side == -1 && !fitLeft)) {
            // An anchor left of the screen centre opens right when both sides fit. When neither
            // side fits, the panel goes below if the anchor's centre is in the top half, otherwise
            // above.
            boolean preferRight = ax + aw / 2 < hud.width / 2f;
            side = fitRight && (preferRight || !fitLeft) ? 1
                    : fitLeft ? -1 : (ay + ah / 2 < hud.height / 2f ? 2 : -2);
        }
        // Below or above, the panel is centred on the anchor horizontally and clamped into the
        // screen.
        switch (side) {
            case -1 -> x = ax - GAP - PANEL_WIDTH;
            case 1 -> x = ax + aw + GAP;
            default -> x = clamp(ax + aw / 2f - PANEL_WIDTH / 2f, 6, hud.width - 6 - PANEL_WIDTH);
        }
        if (Math.abs(side) == 1) {
            // Side panels put their top 4 px above the anchor's top, clamped to the screen;
            // clamp() gives the midpoint when the panel is taller than the room.
            panelY = clamp(ay - 4, 6, hud.height - 6 - panelHeight);
        } else {
            // These only clamp one edge: a panel below may be pushed up over the anchor, and a
            // panel above is kept 6 px from the top.
            panelY = side == 2
                    ? Math.min(ay + ah + GAP, hud.height - 6 - panelHeight)
                    : Math.max(6, ay - GAP - panelHeight);
        }
    }

    /**
     * Draws the icon, title and subtitle and, for toggleable modules, the enable switch; it
     * records the switch hit rectangle read by mouseDown.
     */
    private void header(GuiPainter g, @Nullable HudElement from, Module module, float dt) {
        float hx = x + PAD, cy = panelY + HEADER / 2;
        // Non-toggleable modules always show their icon lit.
        boolean on = ModulePages.enabled(module.id()) || !module.toggleable();
        Widgets.iconTile(g, hx, cy - 11, 22, 7, from != null ? from.icon() : module.icon(), on ? 1 : 0, 0);
        float tx = hx + 22 + 9;
        // Text room after the icon, less 30 px when there is a switch; for a toggleable module
        // this is 206 - 11 - 42 - 30 = 123 px.
        float room = PANEL_WIDTH - PAD - (tx - x) - (module.toggleable() ? 30 : 0);
        HudGroup group = from != null ? from.group : null;
        // A grouped element's subtitle lists its group mates instead of the module description.
        String sub = group != null ? merged(group, from) : module.description();
        String title = from != null ? from.name() : module.name();
        g.text(FontWeight.SEMIBOLD, TextWrapper.ellipsize(FontWeight.SEMIBOLD, title, 10, room, 0),
                tx, cy - 5.5f, 10, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        g.text(FontWeight.REGULAR, TextWrapper.ellipsize(FontWeight.REGULAR, sub, 7.5f, room, 0),
                tx, cy + 6.5f, 7.5f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        if (module.toggleable()) {
            float tw = 24, th = 13, tx0 = x + PANEL_WIDTH - PAD - tw, ty0 = cy - th / 2;
            toggle[0] = tx0 - 4;
            toggle[1] = ty0 - 4;
            toggle[2] = tw + 8;
            toggle[3] = th + 8;
            // The padded rectangle is stored for mouseDown and also passed to frame.hover with the
            // hand cursor for this frame.
            boolean th2 = frame.hover(toggle, tx0 - 4, ty0 - 4, tw + 8, th + 8, UiContext.CursorType.HAND);
            enabledHover.target(th2 ? 1 : 0).update(MotionPreset.HOVER.dt(dt));
            enabled.render(frame, tx0, ty0, tw, th, ModulePages.enabled(module.id()), th2, false);
        } else {
            // A zero width makes inside() reject the switch area, so mouseDown never treats a
            // header click as a switch click.
            toggle[2] = 0;
        }
    }

    /**
     * Joins the translated names of every other group member with commas after the translated
     * prefix; a three-member group gives the prefix followed by two names.
     */
    private static String merged(HudGroup group, HudElement from) {
        StringBuilder others = new StringBuilder();
        for (HudElement member : group.list)
            if (member != from) {
                if (!others.isEmpty()) others.append(", ");
                others.append(Translator.tr(member.name()));
            }
        return Translator.tr("Merged with") + " " + others;
    }

    /**
     * Draws the buttons right to left: All settings is always present at the right edge, and
     * Centre is drawn at the left only when the element, or its group, reports arranged.
     */
    private void footer(GuiPainter g, @Nullable HudElement from, float dt) {
        float fy = panelY + panelHeight - FOOTER;
        g.rect(x + PAD, fy, PANEL_WIDTH - PAD * 2, 1, 0x12FFFFFF);
        float bh = 18, by = fy + FOOTER / 2;
        String[] labels = {"Centre", "All settings"}, icons = {"align-center-horizontal", "sliders-horizontal"};
        float rightEdge = x + PANEL_WIDTH - PAD;
        boolean arranged = from != null && (from.group != null ? from.group.arranged() : from.arranged());
        // Cleared each frame, so a Centre rectangle from an earlier frame cannot be clicked after
        // the element stops being arranged.
        footer[0][2] = 0;
        for (int i = 1; i >= (arranged ? 0 : 1); i--) {
            // Width is 25 px for the icon and padding, plus the label width, plus 10 px.
            float bw = 25 + g.textWidth(FontWeight.MEDIUM, labels[i], 8) + 10;
            float bx = i == 1 ? rightEdge - bw : x + PAD;
            footer[i][0] = bx;
            footer[i][1] = by - bh / 2;
            footer[i][2] = bw;
            footer[i][3] = bh;
            boolean bh2 = frame.hover(footer[i], bx, by - bh / 2, bw, bh, UiContext.CursorType.HAND);
            float h = footerHover[i].target(bh2 ? 1 : 0).update(MotionPreset.HOVER.dt(dt));
            if (i == 1) {
                g.roundRectGradient(bx, by - bh / 2, bw, bh, bh / 2, 0,
                        Colors.withAlpha(Palette.INDIGO, 0.55f + 0.35f * h),
                        Colors.withAlpha(Palette.PURPLE, 0.55f + 0.35f * h));
            } else {
                g.roundRect(bx, by - bh / 2, bw, bh, bh / 2, Colors.lerp(0x12FFFFFF, 0x22FFFFFF, h));
            }
            g.roundRectOutline(bx, by - bh / 2, bw, bh, bh / 2, 1, Colors.lerp(0x14FFFFFF, 0x33FFFFFF, h));
            int fg = i == 1 ? Palette.TEXT : Colors.lerp(Palette.TEXT_2, Palette.TEXT, h);
            g.icon(icons[i], bx + 10 + 5, by, 10, fg);
            g.text(FontWeight.MEDIUM, labels[i], bx + 10 + 10 + 5, by, 8, fg, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        }
    }

    // Input -------------------------------------------------------------------

    boolean mouseDown(float mx, float my, int button) {
        // Click priority is the header switch, then Centre, then All settings, then the rows. Any
        // click inside an active panel is consumed even when nothing reacts, so it never reaches
        // the HUD below.
        HudElement from = element;
        Module module = this.module;
        if (!contains(mx, my) || module == null) return false;
        // Buttons other than the primary are swallowed without effect.
        if (button != 0) return true;
        pointerDown = true;
        if (inside(toggle, mx, my)) {
            // This only requests the new state; the sound then reads the state back, so it matches
            // whatever ModulePages reports after the request.
            ModulePages.requestEnabled(module.id(), !ModulePages.enabled(module.id()));
            SoundPlayer.play(ModulePages.enabled(module.id()) ? UiSound.TOGGLE_ON : UiSound.TOGGLE_OFF);
            return true;
        }
        // Centre needs an element; for a bare module panel footer[0] is zero-width as well.
        if (from != null && inside(footer[0], mx, my)) {
            SoundPlayer.play(UiSound.SELECT, 1f, 0.7f);
            HudEditor.centre(from.group != null ? from.group : from);
            return true;
        }
        if (inside(footer[1], mx, my)) {
            SoundPlayer.play(UiSound.EXPAND);
            // Opens a MenuScreen for this module by passing it to class_310's method_1507, with
            // field_1755 given to the screen.
            class_310 mc = class_310.method_1551();
            mc.method_1507(new MenuScreen(mc.field_1755, module));
            return true;
        }
        float top = panelY + HEADER;
        // Clicks outside the viewport band must not reach rows that are clipped out of sight but
        // still carry a rowY.
        if (my < top || my > top + viewH) return true;
        // A row is hit only if it was laid out last frame and is more than half present. Rows
        // whose mouseDown returns false have already acted and the search goes on; the first row
        // that returns true becomes pressed.
        for (Row row : rows)
            if (!Float.isNaN(row.rowY) && row.amount() > 0.5f && my >= row.rowY && my < row.rowY + row.height())
                if (row.mouseDown(mx, my)) {
                    pressed = row;
                    return true;
                }
        return true;
    }

    void mouseDrag(float mx, float my) {
        // Forwards only to the pressed row; among these rows only SliderRow ever claims a press.
        if (pressed != null) pressed.mouseDrag(mx, my);
    }

    void mouseUp() {
        // Always clears the pointer flag, even when no row is pressed.
        pointerDown = false;
        if (pressed != null) {
            pressed.mouseUp();
            pressed = null;
        }
    }

    boolean dragging() { return pressed != null; }

    boolean scroll(float mx, float my, double deltaY) {
        if (!contains(mx, my)) return false;
        // One notch moves 1.5 rows, or 33 px, and a positive deltaY scrolls up; the next render
        // clamps the result.
        scrollTarget -= (float) deltaY * ROW * 1.5f;
        return true;
    }

    // Rows --------------------------------------------------------------------

    private abstract static class Row {
        /**
         * Visibility fades through presence, which render targets at 1 or 0 each frame from
         * visible(); amount() clamps it for layout.
         */
        final Spring presence = Spring.smooth(1);
        final Spring hover = Spring.smooth(0);
        float rowY = Float.NaN; // this frame's position, written during render; NaN = not laid out
        float height() { return ROW; }
        float amount() { return Math.max(0, Math.min(1, presence.value())); }
        boolean visible() { return true; }
        abstract void render(GuiPainter g, float x, float y, float w, UiContext ui, float dt);
        /**
         * Returning true marks the row as pressed, so it receives mouseDrag and mouseUp.
         */
        boolean mouseDown(float mx, float my) { return false; }
        void mouseDrag(float mx, float my) { }
        void mouseUp() { }

        /**
         * Shared hover backdrop: a rounded rect 5 px wider on each side and inset 1 px vertically,
         * whose alpha follows the hover spring; the returned 0..1 value tints the labels.
         */
        final float highlight(GuiPainter g, UiContext ui, float x, float y, float w, float dt) {
            boolean h = ui.inside(x - 5, y + 1, w + 10, height() - 2);
            float v = hover.target(h ? 1 : 0).update(MotionPreset.HOVER.dt(dt));
            if (v > 0.01f) g.roundRect(x - 5, y + 1, w + 10, height() - 2, 7, Colors.withAlpha(-1, 0.045f * v));
            return v;
        }

        /**
         * Text is ellipsized to w, so long names never run into the control on the right.
         */
        static void label(GuiPainter g, String text, float x, float cy, float w, int color) {
            g.text(FontWeight.MEDIUM, TextWrapper.ellipsize(FontWeight.MEDIUM, text, TEXT, w, 0),
                    x, cy, TEXT, color, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        }
    }

    /** Uppercase separator grouping the rows that follow it. One level, no collapsing. */
    private static final class SectionRow extends Row {
        final String title;
        /**
         * Rows added after this section in build(); they are used only to decide visibility.
         */
        final List<Row> members = new ArrayList<>();

        SectionRow(String title) {
            this.title = title;
        }

        @Override
        float height() { return SECTION; }

        @Override
        boolean visible() {
            // A section hides when all its rows are hidden, so no orphan heading remains; an empty
            // section stays visible.
            for (Row row : members) if (row.visible()) return true;
            return members.isEmpty();
        }

        @Override
        void render(GuiPainter g, float x, float y, float w, UiContext ui, float dt) {
            // The title is translated and then upper-cased with the root locale, so the result
            // does not depend on the user's locale; it is drawn near the row bottom, close to the
            // rows it heads.
            g.text(FontWeight.SEMIBOLD, Translator.tr(title).toUpperCase(Locale.ROOT),
                    x, y + SECTION - 6, 6.5f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0.08f);
        }
    }

    /**
     * A boolean row backed by a getter and setter pair, so it serves both BooleanSettings and the
     * element's background switch.
     */
    private final class ToggleRow extends Row {
        private final String name;
        private final BooleanSupplier value;
        private final Consumer<Boolean> setter;
        private final BooleanSupplier shown;
        private final ToggleSwitch toggle;
        /**
         * Horizontal bounds from the last draw, used by mouseDown for its x test.
         */
        private float x, width;

        ToggleRow(String name, BooleanSupplier value, Consumer<Boolean> setter, BooleanSupplier visible) {
            this.name = name;
            this.value = value;
            this.setter = setter;
            this.shown = visible;
            // The switch starts at the current value, so it does not animate on the first draw.
            this.toggle = new ToggleSwitch(value.getAsBoolean());
        }

        @Override
        boolean visible() { return shown.getAsBoolean(); }

        @Override
        void render(GuiPainter g, float x, float y, float w, UiContext ui, float dt) {
            this.x = x;
            this.width = w;
            float h = highlight(g, ui, x, y, w, dt);
            if (ui.inside(x - 5, y + 1, w + 10, ROW - 2)) ui.claim(this, UiContext.CursorType.HAND);
            float cy = y + ROW / 2;
            label(g, name, x, cy, w - 34, Colors.lerp(Palette.TEXT, -1, h));
            // The switch highlight turns on once the row hover passes the midpoint.
            toggle.render(ui, x + w - 22, cy - 6, 22, 12, value.getAsBoolean(), h > 0.5f, false);
        }

        @Override
        boolean mouseDown(float mx, float my) {
            // The caller has already checked the vertical bounds; outside the padded row width the
            // click does nothing.
            if (mx < x - 5 || mx > x + width + 5) return false;
            boolean next = !value.getAsBoolean();
            setter.accept(next);
            SoundPlayer.play(next ? UiSound.TOGGLE_ON : UiSound.TOGGLE_OFF);
            // Returns false because a toggle acts once on press and needs no drag.
            return false;
        }
    }

    /**
     * Horizontal slider for a NumberSetting, with the value text to the left of a 74 px track at
     * the right of the row.
     */
    private static final class SliderRow extends Row {
        private static final float TRACK = 74;
        private final NumberSetting setting;
        private final BooleanSupplier shown;
        private final String name;
        private final Spring knob;
        private final Spring active = Spring.snappy(0);
        private boolean dragging;
        /**
         * Left edge of the track from the last render, shared by the hit test and apply().
         */
        private float trackX;

        SliderRow(NumberSetting setting, BooleanSupplier visible, String name) {
            this.setting = setting;
            this.shown = visible;
            this.name = name;
            // The knob starts at the current normalized value.
            this.knob = Spring.snappy((float) setting.normalized());
        }

        @Override
        boolean visible() { return shown.getAsBoolean(); }

        @Override
        void render(GuiPainter g, float x, float y, float w, UiContext ui, float dt) {
            float h = highlight(g, ui, x, y, w, dt);
            float cy = y + ROW / 2;
            float n = (float) setting.normalized();
            // During a drag the knob tracks the pointer 1:1; a transition would leave it trailing
            // the cursor.
            if (dragging) knob.snap(n);
            else knob.target(n).update(MotionPreset.TOGGLE.dt(dt));
            // active grows the knob and adds a glow while dragging.
            float act = active.target(dragging ? 1 : 0).update(MotionPreset.TOGGLE.dt(dt));
            // With a row width of 184, the track spans x + 107 to x + 181.
            trackX = x + w - TRACK - 3;
            String value = setting.display();
            float vw = g.textWidth(FontWeight.MEDIUM, value, 7.5f);
            label(g, name, x, cy, w - TRACK - vw - 18, Colors.lerp(Palette.TEXT, -1, h));
            // The value text is right-aligned 7 px before the track and baseline-aligned, so its
            // cap height centres on the row.
            g.text(FontWeight.MEDIUM, value, trackX - 7, cy + FontWeight.MEDIUM.capHeight * 8.5f * 0.5f,
                    7.5f, Colors.lerp(Palette.TEXT_2, Palette.TEXT, Math.max(h, act)),
                    HorizontalAlign.RIGHT, VerticalAlign.BASELINE);
            if (ui.inside(trackX - 6, y, TRACK + 12, ROW)) ui.claim(this, UiContext.CursorType.HAND);
            float th = 3;
            float kp = Math.max(0, Math.min(1, knob.value()));
            float kx = trackX + TRACK * kp;
            g.roundRect(trackX, cy - th / 2, TRACK, th, th / 2, Colors.lerp(0x1FFFFFFF, 0x2BFFFFFF, h));
            g.roundRectGradient(trackX, cy - th / 2, Math.max(th, kx - trackX), th, th / 2, 0,
                    Palette.INDIGO, Palette.MAGENTA);
            // Knob radius is 4.3, plus up to 0.7 on hover and up to 0.8 while dragging.
            float r = 4.3f + 0.7f * h + 0.8f * act;
            if (act > 0.01f) g.glowCircle(kx, cy, r, 10, Colors.withAlpha(Palette.MAGENTA, 0.4f * act));
            g.shadow(kx - r, cy - r, r * 2, r * 2, r, 5, 0, 0, 1, 0x66000000);
            g.circle(kx, cy, r, -1);
        }

        @Override
        boolean mouseDown(float mx, float my) {
            // Accepts presses within 6 px of either track end; the press sets the value at once
            // and starts a drag.
            if (mx < trackX - 6 || mx > trackX + TRACK + 6) return false;
            dragging = true;
            apply(mx);
            return true;
        }

        @Override
        void mouseDrag(float mx, float my) {
            if (dragging) apply(mx);
        }

        @Override
        void mouseUp() {
            dragging = false;
        }

        private void apply(float mx) {
            double before = setting.get().doubleValue();
            // Maps the pointer linearly, so 37 px past trackX gives 0.5; what values outside 0..1
            // do is left to setNormalized.
            setting.setNormalized((mx - trackX) / TRACK);
            // The tick plays only when the stored value changes, with pitch rising from 0.85 to
            // 1.3 as the value goes up.
            if (setting.get().doubleValue() != before)
                SoundPlayer.play(UiSound.SLIDER_TICK, 0.85f + 0.45f * (float) setting.normalized(), 0.8f);
        }
    }

    /**
     * Mode picker: a segmented control when the modes fit, otherwise a single box stepped with
     * chevrons.
     */
    private static final class OptionRow extends Row {
        private static final float H = 15;
        private final ModeSetting setting;
        private final BooleanSupplier shown;
        private final String name;
        private final Spring highlightX = Spring.snappy(0);
        private final Spring highlightW = Spring.snappy(0);
        /**
         * Left edge and width of each mode from the last segmented render.
         */
        private final float[] optionX, optionW;
        /**
         * True until the first segmented render, which snaps the highlight into place instead of
         * sliding it from 0.
         */
        private boolean first = true;
        private float left, right, boxW;

        OptionRow(ModeSetting setting, BooleanSupplier visible, String name) {
            this.setting = setting;
            this.shown = visible;
            this.name = name;
            this.optionX = new float[setting.modes().size()];
            this.optionW = new float[setting.modes().size()];
        }

        @Override
        boolean visible() { return shown.getAsBoolean(); }

        /**
         * Segmented only for up to three modes whose widths plus 12 px each, plus 4 px padding,
         * total at most 112 px; three 20 px labels give 4 + 96 = 100, which fits.
         */
        private boolean segmented() {
            if (setting.modes().size() > 3) return false;
            float total = 4;
            for (String m : setting.modes()) total += FontWeight.MEDIUM.width(m, 7.5f) + 12;
            return total <= 112;
        }

        @Override
        void render(GuiPainter g, float x, float y, float w, UiContext ui, float dt) {
            float hv = highlight(g, ui, x, y, w, dt);
            float cy = y + ROW / 2, by = cy - H / 2;
            List<String> modes = setting.modes();
            int index = setting.index();
            right = x + w;
            if (segmented()) {
                float total = 4;
                for (int i = 0; i < modes.size(); i++) {
                    optionW[i] = FontWeight.MEDIUM.width(modes.get(i), 7.5f) + 12;
                    total += optionW[i];
                }
                boxW = total;
                // Right-aligned box whose 4 px of padding splits into 2 px on each side of the
                // options.
                left = x + w - total;
                label(g, name, x, cy, w - total - 8, Colors.lerp(Palette.TEXT, -1, hv));
                g.roundRect(left, by, total, H, H / 2, 0x14FFFFFF);
                float cursor = left + 2;
                for (int i = 0; i < modes.size(); i++) {
                    optionX[i] = cursor;
                    cursor += optionW[i];
                }
                if (first) {
                    highlightX.snap(optionX[index] - left);
                    highlightW.snap(optionW[index]);
                    first = false;
                }
                // The highlight position is kept relative to left, so it stays put when the panel
                // itself moves.
                float hx = left + highlightX.target(optionX[index] - left).update(MotionPreset.TOGGLE.dt(dt));
                float hw = highlightW.target(optionW[index]).update(MotionPreset.TOGGLE.dt(dt));
                g.roundRectGradient(hx, by + 2, hw, H - 4, (H - 4) / 2, 0, Palette.INDIGO, Palette.PURPLE);
                for (int i = 0; i < modes.size(); i++) {
                    boolean h = ui.inside(optionX[i], by, optionW[i], H);
                    if (h) ui.claim(optionX, UiContext.CursorType.HAND);
                    int tc = i == index ? Palette.TEXT : (h ? Colors.lerp(Palette.TEXT_2, Palette.TEXT, 0.7f) : Palette.TEXT_2);
                    g.text(FontWeight.MEDIUM, modes.get(i), optionX[i] + optionW[i] / 2, cy, 7.5f, tc,
                            HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
                }
            } else {
                float widest = 0;
                for (String m : modes) widest = Math.max(widest, FontWeight.MEDIUM.width(m, 7.5f));
                // The box is the widest mode plus 34 px for the chevrons, capped at 62% of the
                // row; with w = 184 the cap is about 114 px.
                float bw = Math.min(widest + 34, w * 0.62f);
                boxW = bw;
                left = x + w - bw;
                label(g, name, x, cy, w - bw - 8, Colors.lerp(Palette.TEXT, -1, hv));
                g.roundRect(left, by, bw, H, H / 2, 0x14FFFFFF);
                boolean h = ui.inside(left, by, bw, H);
                if (h) ui.claim(optionX, UiContext.CursorType.HAND);
                // The left 14 px act as the previous button and the rest of the box as next,
                // matching mouseDown.
                boolean prev = h && ui.mouseX < left + 14;
                boolean next = h && !prev;
                g.icon("chevron-left", left + 8, cy, 8, prev ? Palette.TEXT : Palette.TEXT_3);
                g.icon("chevron-right", left + bw - 8, cy, 8, next ? Palette.TEXT : Palette.TEXT_3);
                g.text(FontWeight.MEDIUM, TextWrapper.ellipsize(FontWeight.MEDIUM, modes.get(index), 7.5f, bw - 30, 0),
                        left + bw / 2, cy, 7.5f, Palette.TEXT, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            }
        }

        @Override
        boolean mouseDown(float mx, float my) {
            // Clicks on the label side do nothing; right is the row's right edge from the last
            // render.
            if (mx < left || mx > right) return false;
            if (segmented()) {
                // Clicking the current option plays no sound, and clicks in the 2 px box padding
                // miss every option.
                for (int i = 0; i < optionX.length; i++)
                    if (mx >= optionX[i] && mx < optionX[i] + optionW[i] && i != setting.index()) {
                        setting.select(i);
                        SoundPlayer.play(UiSound.TAB);
                    }
            } else {
                // Steps the index by one; what happens past either end is left to
                // ModeSetting.select.
                setting.select(setting.index() + (mx < left + 14 ? -1 : 1));
                SoundPlayer.play(UiSound.TAB);
            }
            // Acts on press only, so the row never captures a drag.
            return false;
        }
    }

    /**
     * Color row made of an optional accent swatch, the fixed presets, and a trailing swatch
     * showing the current color when it matches no preset.
     */
    private static final class SwatchRow extends Row {
        private static final float SPACING = 12.5f;
        private final ColorSetting setting;
        private float left;
        private int count;

        SwatchRow(ColorSetting setting) {
            this.setting = setting;
        }

        @Override
        boolean visible() { return setting.visible(); }

        private int first() { return setting.themed() ? 1 : 0; } // themed colors lead with the accent swatch

        /**
         * Alpha is ignored in the comparison, and a following color is never custom because the
         * accent swatch already shows it.
         */
        private boolean custom() {
            if (setting.following()) return false;
            for (int swatch : SWATCHES)
                if ((swatch | 0xFF000000) == (setting.argb() | 0xFF000000)) return false;
            return true;
        }

        @Override
        void render(GuiPainter g, float x, float y, float w, UiContext ui, float dt) {
            float hv = highlight(g, ui, x, y, w, dt);
            float cy = y + ROW / 2;
            boolean custom = custom();
            int first = first();
            count = first + SWATCHES.length + (custom ? 1 : 0);
            // Swatches are right-aligned, each 12.5 px wide and shifted 1.5 px right; six swatches
            // take 75 px.
            left = x + w - count * SPACING + 1.5f;
            label(g, setting.name(), x, cy, w - count * SPACING - 8, Colors.lerp(Palette.TEXT, -1, hv));
            for (int i = 0; i < count; i++) {
                boolean preset = i < first;
                int j = i - first;
                // The accent swatch shows AccentTheme.follow of the default color, drawn opaque.
                int color = preset ? AccentTheme.follow(setting.defaultValue().intValue()) | 0xFF000000
                        : j < SWATCHES.length ? SWATCHES[j] : setting.argb() | 0xFF000000;
                float sx = left + i * SPACING + SPACING / 2 - 1.5f;
                // The accent swatch is ringed while following; otherwise any swatch whose opaque
                // color equals the setting's is ringed.
                boolean selected = preset ? setting.following()
                        : !setting.following() && (color | 0xFF000000) == (setting.argb() | 0xFF000000);
                boolean h = ui.inside(sx - SPACING / 2, y, SPACING, ROW);
                if (h) ui.claim(this, UiContext.CursorType.HAND);
                float r = 3.8f + (h ? 0.6f : 0);
                if (selected) g.ring(sx, cy, r + 2.2f, 1.2f, 0xE6FFFFFF);
                if (preset) {
                    g.arc(sx, cy, r, 1.4f, -90, 360, Palette.INDIGO, Palette.PINK, false);
                    g.circle(sx, cy, r - 1.4f, color);
                } else {
                    g.circle(sx, cy, r, color);
                }
            }
        }

        @Override
        boolean mouseDown(float mx, float my) {
            // The index matches the cells drawn in render: cell i spans from left - 1.5 + 12.5i to
            // 12.5 px further, so mx = left + 10 gives floor(11.5 / 12.5) = 0.
            int i = (int) Math.floor((mx - left + 1.5f) / SPACING);
            int first = first();
            // The trailing custom swatch only shows the current color; clicking it does nothing.
            if (i < 0 || i >= count || i >= first + SWATCHES.length) return false;
            if (i < first) setting.follow();
            else {
                int color = SWATCHES[i - first];
                // When alpha is allowed, the existing alpha byte is kept and only the preset's RGB
                // is taken.
                setting.set(setting.allowsAlpha()
                        ? (setting.argb() & 0xFF000000) | (color & 0xFFFFFF) : color);
            }
            SoundPlayer.play(UiSound.TAB);
            return false;
        }
    }

    /** A setting without an inline control: one row that opens the module's full menu screen. */
    private final class SubmenuRow extends Row {
        private final Setting<?> setting;

        SubmenuRow(Setting<?> setting) {
            this.setting = setting;
        }

        @Override
        boolean visible() { return setting.visible(); }

        @Override
        void render(GuiPainter g, float x, float y, float w, UiContext ui, float dt) {
            float h = highlight(g, ui, x, y, w, dt);
            if (ui.inside(x - 5, y + 1, w + 10, ROW - 2)) ui.claim(this, UiContext.CursorType.HAND);
            float cy = y + ROW / 2;
            String summary = "In menu";
            float sw = g.textWidth(FontWeight.MEDIUM, summary, 7.5f);
            label(g, setting.name(), x, cy, w - sw - 22, Colors.lerp(Palette.TEXT, -1, h));
            int color = Colors.lerp(Palette.PURPLE, Palette.MAGENTA, h);
            g.text(FontWeight.MEDIUM, summary, x + w - 10, cy, 7.5f, color,
                    HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
            g.icon("chevron-right", x + w - 4, cy, 8, color);
        }

        @Override
        boolean mouseDown(float mx, float my) {
            // Reads the panel's current module, so the menu opens for whichever module is shown at
            // click time.
            Module module = ModulePanel.this.module;
            if (module != null) {
                SoundPlayer.play(UiSound.EXPAND);
                class_310 mc = class_310.method_1551();
                mc.method_1507(new MenuScreen(mc.field_1755, module));
            }
            return false;
        }
    }

    /** A full-width action button. */
    private static final class ButtonRow extends Row {
        private final String label, icon;
        private final Runnable action;

        ButtonRow(String label, String icon, Runnable action) {
            this.label = label;
            this.icon = icon;
            this.action = action;
        }

        @Override
        void render(GuiPainter g, float x, float y, float w, UiContext ui, float dt) {
            // The button is 17 px tall and centred in the row, with its icon and label centred
            // together as a pair.
            float bh = 17, by = y + ROW / 2 - bh / 2;
            boolean h = ui.inside(x, by, w, bh);
            if (h) ui.claim(this, UiContext.CursorType.HAND);
            float hv = hover.target(h ? 1 : 0).update(MotionPreset.HOVER.dt(dt));
            g.roundRect(x, by, w, bh, bh / 2, Colors.lerp(0x0FFFFFFF, Colors.withAlpha(Palette.PINK, 0.16f), hv));
            g.roundRectOutline(x, by, w, bh, bh / 2, 1, Colors.lerp(0x14FFFFFF, Colors.withAlpha(Palette.PINK, 0.5f), hv));
            int fg = Colors.lerp(Palette.TEXT_2, Palette.TEXT, hv);
            float tw = g.textWidth(FontWeight.MEDIUM, label, 8);
            float cx = x + w / 2 - (tw + 14) / 2;
            g.icon(icon, cx + 5, by + bh / 2, 9, fg);
            g.text(FontWeight.MEDIUM, label, cx + 14, by + bh / 2, 8, fg, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        }

        @Override
        boolean mouseDown(float mx, float my) {
            // Runs on any press the panel routes to this row, with no x test, since the button
            // spans the full row width.
            SoundPlayer.play(UiSound.CLICK);
            action.run();
            return false;
        }
    }

    // Hit-testing ---------------------------------------------------------------

    private static boolean inside(float[] r, float x, float y) {
        // A zero width marks a rectangle as absent, so cleared switch and footer entries never
        // match.
        return r[2] > 0 && x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3];
    }

    private static float clamp(float v, float min, float max) {
        // When the range is empty, for example a panel taller than the screen, this returns the
        // midpoint of the bounds rather than favouring either edge; min 6 and max -26 give -10.
        return max < min ? (min + max) / 2 : Math.max(min, Math.min(max, v));
    }
}
