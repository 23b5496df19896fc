/*
 * Builds and draws the expanded settings sheet for one module, morphing from its card into a
 * centred panel and, while the module's studio is open, into a docked sidebar. The constructor
 * turns the module's settings into an ordered list of rows once. Each frame, renderPanel eases row
 * heights, interpolates the frame between card, centred and docked rectangles, and draws the rows
 * inside a scrolled clip, recording each row's top so the later mouse handlers hit-test against
 * the last drawn layout. Input goes first to an open name-list sheet or choice picker, then to the
 * rows, then to the panel's own close, reset and Escape handling. close() only retargets the open
 * spring; the owner can drop the panel once finished() is true.
 */
package dev.bellevo.gui.cards;

import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.texture.ImageTexture;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.UiContext.CursorType;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.ui.widget.ColorPicker;
import dev.bellevo.ui.widget.PalettePicker;
import dev.bellevo.ui.widget.KeybindButton;
import dev.bellevo.ui.widget.ModeSwitch;
import dev.bellevo.ui.widget.SegmentedControl;
import dev.bellevo.ui.widget.SlotGrid;
import dev.bellevo.ui.widget.SliderWidget;
import dev.bellevo.ui.widget.TextField;
import dev.bellevo.ui.widget.ToggleSwitch;
import dev.bellevo.i18n.Translator;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.module.Module;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ChoiceSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.KeybindSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NameListSetting;
import dev.bellevo.module.setting.NumberSetting;
import dev.bellevo.module.setting.ReplacementListSetting;
import dev.bellevo.module.setting.Setting;
import dev.bellevo.module.setting.TextSetting;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import static dev.bellevo.anim.MotionPreset.HOVER;
import static dev.bellevo.anim.MotionPreset.PANEL;
import static dev.bellevo.anim.MotionPreset.reduced;
import static dev.bellevo.gfx.Colors.withAlpha;
import static dev.bellevo.font.FontWeight.MEDIUM;
import static dev.bellevo.font.FontWeight.REGULAR;
import static dev.bellevo.font.FontWeight.SEMIBOLD;
import static dev.bellevo.theme.AccentTheme.accent;
import static dev.bellevo.theme.AccentTheme.logoTint;
import static dev.bellevo.theme.AccentTheme.tint;
import static dev.bellevo.theme.Palette.INDIGO;
import static dev.bellevo.theme.Palette.MAGENTA;
import static dev.bellevo.theme.Palette.PINK;
import static dev.bellevo.theme.Palette.PURPLE;
import static dev.bellevo.theme.Palette.TEXT;
import static dev.bellevo.theme.Palette.TEXT_2;
import static dev.bellevo.theme.Palette.TEXT_3;
import static dev.bellevo.theme.Palette.VIOLET;
import static dev.bellevo.i18n.Translator.tr;

/**
 * The open module panel: a settings sheet that grows out of its card. It animates between its centred card-sized
 * form and a docked sidebar form while its module studio is open.
 */
final class ModulePanel {
    /**
     * Centred-form sizes in pixels: width cap, header and footer heights, side padding, and the
     * default row height that most row hit tests reuse.
     */
    private static final float MAX_WIDTH = 620;
    private static final float HEADER = 108;
    private static final float FOOTER = 52;
    private static final float PAD = 28;
    private static final float ROW = 58;

    /**
     * Docked-form sizes; DOCK_WIDTH_RIGHT applies when the studio docks on the RIGHT side,
     * DOCK_WIDTH otherwise.
     */
    private static final float DOCK_WIDTH = 440;
    private static final float DOCK_HEADER = 84;
    private static final float DOCK_MARGIN = 22;
    private static final float DOCK_WIDTH_RIGHT = 392f;

    final Module module;
    private final ModuleCard origin;

    /**
     * The constructor sets its target to 1. Its raw value drives the card-to-panel morph, while a
     * clamped copy drives alpha and corner radius.
     */
    private final Spring open = new Spring(0, 250, 29f);
    /**
     * Follows scrollTarget, which every frame is clamped to 0..maxScroll before being handed to
     * this spring.
     */
    private final Spring scroll = Spring.smooth(0);
    private final Spring closeHover = Spring.smooth(0);
    private final Spring resetHover = Spring.smooth(0);
    /**
     * Rows in display order; rendering, click routing and key routing all walk this list front to
     * back, so an earlier row that accepts an event wins.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Identity keys for ui.hover, so the close button and the reset label each keep their own
     * hover state.
     */
    private final Object closeKey = new Object();
    private final Object resetKey = new Object();

    /**
     * Set once by close() and never cleared; while set, the studio, sheets and pickers cannot open
     * and every click is swallowed.
     */
    private boolean closing;
    private float scrollTarget;
    /**
     * Derived during rendering; before the first frame it is 0, so scroll() clamps scrollTarget to
     * 0.
     */
    private float maxScroll;
    /**
     * Frame computed by the last render; contains, left, right and mouseDown all read these values
     * rather than the morphing rectangle that is actually drawn.
     */
    private float panelX, panelY, panelWidth, panelHeight;
    /**
     * Viewport bounds of the row area from the last render, used to gate row clicks and the
     * preview check.
     */
    private float rowsTop, rowsBottom;
    /**
     * Stays non-null through its own closing animation and is cleared only in render once it
     * reports finished.
     */
    private @Nullable NameListScreen sheet;
    private @Nullable ChoicePicker picker;

    /** Docking progress with the module studio: 0 centred, 1 at its sidebar frame. */
    private final Spring dock = new Spring(0, 190, 25f);
    /**
     * Whether the studio is shown; dock targets 1 while true, and the LIVE pill and the footer's
     * Esc hint follow it.
     */
    private boolean studioOpen;
    /**
     * Fade value for the LIVE pill beside the title.
     */
    private final Spring live = Spring.smooth(0);

    /**
     * Rows are built in a fixed order: the Enabled toggle for toggleable modules, the editor and
     * preview rows, one row per supported setting with section headers, and finally the module's
     * own keybind row.
     */
    ModulePanel(Module module, ModuleCard origin) {
        this.module = module;
        this.origin = origin;
        // Starting the open animation here means the first render already begins growing out of
        // the card.
        open.target(1);

        // The Enabled row is always visible, since its visibility supplier always returns true.
        if (module.toggleable()) {
            rows.add(new ToggleRow("Enabled", "Turn " + module.name() + " on or off",
                    module::switchedOn, module::setEnabled, () -> true));
        }
        // Rows for a module editor and an embedded preview are added only when the module id is
        // supported.
        if (ModulePages.supportsEditor(module.id())) rows.add(new LivePreviewRow(module));
        if (PreviewHost.supports(module.id())) rows.add(new PreviewRow(module.id()));

        // Holds the most recent header, so each following row is recorded as its member until the
        // next header replaces it.
        SectionRow section = null;
        for (Setting<?> setting : module.settings()) {
            // A non-null title means a new group starts before this setting, and its header row
            // goes in before the setting's own row.
            var before = module.sectionBefore(setting);
            if (before != null) {
                section = new SectionRow(before);
                rows.add(section);
            }

            Row row = null;
            if (setting instanceof BooleanSetting boolSetting) {
                row = new ToggleRow(boolSetting.name(), boolSetting.description(),
                        boolSetting::enabled, boolSetting::set, boolSetting::visible);
            } else if (setting instanceof NumberSetting n) {
                // Number settings with slots get a grid of choices; all others get a slider.
                row = n.slots() != null ? new GridRow(n) : new SliderRow(n);
            } else if (setting instanceof ModeSetting m) {
                // Only the "logo" mode and the "accent" colour of the "interface" module get the
                // branded rows; the same setting types elsewhere use the generic controls.
                row = module.id().equals("interface") && setting.id().equals("logo") ? new BrandRow(m) : new ControlRow(m);
            } else if (setting instanceof ColorSetting c) {
                row = module.id().equals("interface") && setting.id().equals("accent") ? new AccentRow(c) : new ColorRow(c);
            } else if (setting instanceof TextSetting text) {
                row = new TextFieldRow(text);
            } else if (setting instanceof ReplacementListSetting rl) {
                // The button label is a supplier read every frame, so a list of 3 entries shows "3
                // names" without rebuilding the row.
                row = new ButtonRow(rl, () -> openSheet(() -> new NameListScreen(rl)),
                        () -> rl.get().size() + " names");
            } else if (setting instanceof NameListSetting l) {
                row = new ButtonRow(l, () -> openSheet(() -> new NameListScreen(l)),
                        () -> l.names().size() + " players");
            } else if (setting instanceof ChoiceSetting c) {
                // The supplier lets the row see the panel's current picker, so it can hand over
                // its button bounds while that picker is open.
                row = new PickerRow(c, this::openPicker, () -> picker);
            } else if (setting instanceof KeybindSetting k) {
                row = new KeybindRow(k);
            }

            // Setting types with no matching branch get no row. A section whose members all lacked
            // a row stays in the list with no members and is therefore never visible.
            if (row != null) {
                rows.add(row);
                if (section != null) section.members.add(row);
            }
        }
        // The module keybind row always comes last, after every setting row.
        if (module.toggleable()) rows.add(new KeybindRow(module));
    }

    float progress() { return open.value(); }

    boolean closing() { return closing; }

    /**
     * Compared with a small threshold rather than exact zero so the owner can discard the panel as
     * soon as it has visually collapsed into the card.
     */
    boolean finished() { return closing && open.value() < 0.015f; }

    /**
     * The studio is closed first so the panel undocks while it shrinks. The sheet and picker are
     * only asked to close and stay until render clears them. Repeated calls skip the sound and
     * retargeting.
     */
    void close() {
        closeStudio();
        if (sheet != null) sheet.close();
        if (picker != null) picker.close();
        if (!closing) {
            closing = true;
            open.target(0);
            SoundPlayer.play(UiSound.COLLAPSE);
        }
    }

    /**
     * Returns the studio only while it is open here, so callers get null while the panel is merely
     * centred.
     */
    @Nullable OverlayPanel studio() {
        return studioOpen ? module.studio() : null;
    }

    /** Docking progress clamped to 0..1: 0 is the centred card form, 1 the docked sidebar form. */
    float docked() { return Math.max(0, Math.min(1, dock.value())); }

    /**
     * Inclusive on all edges and based on the last rendered frame, not on the morphing rectangle
     * drawn while opening or closing.
     */
    boolean contains(float mx, float my) {
        return mx >= panelX && mx <= panelX + panelWidth && my >= panelY && my <= panelY + panelHeight;
    }

    float right() { return panelX + panelWidth; }

    float left() { return panelX; }

    /**
     * Does nothing without a studio, when it is already open, or while the panel is closing.
     * Scrolling resets to the top because the docked form changes the viewport height.
     */
    void openStudio() {
        var s = module.studio();
        if (s == null || studioOpen || closing) return;
        studioOpen = true;
        dock.target(1);
        scrollTarget = 0;
        s.setOpen(true);
        SoundPlayer.play(UiSound.EXPAND);
    }

    /**
     * Mirrors openStudio: does nothing unless open, and undocks by retargeting the dock spring to
     * 0.
     */
    void closeStudio() {
        var s = module.studio();
        if (!studioOpen || s == null) return;
        studioOpen = false;
        dock.target(0);
        s.setOpen(false);
        SoundPlayer.play(UiSound.COLLAPSE);
    }

    /**
     * Takes a supplier so the screen is only built once it is known that no sheet is open and the
     * panel is not closing.
     */
    private void openSheet(Supplier<NameListScreen> sheet) {
        if (this.sheet != null || closing) return;
        this.sheet = sheet.get();
        SoundPlayer.play(UiSound.EXPAND);
    }

    /**
     * from holds the picker button's bounds as x, y, width and height. A picker is refused while
     * any sheet exists, including one still animating closed.
     */
    private void openPicker(ChoiceSetting setting, float[] from) {
        if (picker != null || sheet != null || closing) return;
        picker = new ChoicePicker(setting, from[0], from[1], from[2], from[3]);
        SoundPlayer.play(UiSound.EXPAND);
    }

    /**
     * Skips a picker that is animating closed; keys and characters still stop at it, but it no
     * longer receives them.
     */
    private @Nullable ChoicePicker activePicker() {
        return picker != null && !picker.closing() ? picker : null;
    }

    /**
     * Same rule for the sheet: a closing sheet gets no mouse, scroll or key input, but still
     * blocks the panel underneath.
     */
    private @Nullable NameListScreen activeSheet() {
        return sheet != null && !sheet.closing() ? sheet : null;
    }

    /**
     * True while any overlay exists, even one animating closed, or while a row holds the keyboard,
     * for example a focused text field or a keybind button that is listening.
     */
    boolean busy() {
        if (sheet != null || picker != null) return true;
        for (Row row : rows) if (row.capturesKeys()) return true;
        return false;
    }

    /**
     * Only the "creamy_keys" module answers true. The point must be vertically inside the row
     * viewport and inside a PreviewRow's last drawn band; the horizontal position is not checked.
     */
    boolean creamyPreviewAt(float mx, float my) {
        if (closing || !module.id().equals("creamy_keys")) return false;
        if (my < rowsTop || my >= rowsBottom) return false;

        for (Row row : rows) {
            if (row instanceof PreviewRow && my >= row.rowY && my < row.rowY + row.height()) return true;
        }

        return false;
    }

    /**
     * The panel is drawn with masking on while an overlay exists, and the previous mask state is
     * restored so the overlays themselves draw with the caller's setting. Overlays are drawn after
     * the panel so they sit on top.
     */
    void render(UiContext ui) {
        boolean wasMasked = ui.masked();
        if (sheet != null || picker != null) ui.mask(true);

        renderPanel(ui);

        ui.mask(wasMasked);
        if (sheet != null) {
            sheet.render(ui);
            if (sheet.finished()) sheet = null;
        }
        if (picker != null) {
            picker.render(ui);
            if (picker.finished()) picker = null;
        }
    }

    private void renderPanel(UiContext ui) {
        var canvas = ui.canvas;
        // openValue is used unclamped for the geometric morph; o is its 0..1 clamp for alpha and
        // radius.
        float openValue = open.update(PANEL.dt(ui.dt));
        float o = Math.max(0, Math.min(1, openValue));
        float screenW = canvas.width(), screenH = canvas.height();

        // Measure the content so the panel can size itself to it.
        float contentHeight = 0;
        // Each row's presence eases toward 1 or 0 from its current visibility, and contentHeight
        // sums the eased heights, so the panel grows and shrinks smoothly as rows appear or
        // vanish.
        for (Row row : rows) {
            row.presence.target(row.visible() ? 1f : 0f).update(PANEL.dt(ui.dt));
            contentHeight += row.height();
        }

        // As with open, the raw id drives the frame interpolation, and its clamp m drives the
        // header height and styling.
        float id = dock.update(PANEL.dt(ui.dt));
        float m = Math.max(0, Math.min(1, id));
        float header = lerp(HEADER, DOCK_HEADER, m);

        // Centred frame, kept between the top and bottom limits of the display.
        float topLimit = 76, bottomLimit = screenH - 34;
        // On a 1280x720 canvas: width = min(620, 1184) = 620, and the limits 76..686 cap the
        // height at 610. With 400 px of rows the height is 108 + 400 + 52 + 8 = 568.
        float centreWidth = Math.min(MAX_WIDTH, screenW - 96);
        float centreHeight = Math.min(bottomLimit - topLimit, HEADER + contentHeight + FOOTER + 8);

        // Sidebar frame beside the studio, sized to its content.
        var docking = module.studio();
        var dockSide = docking != null ? docking.dock() : OverlayPanel.DockSide.TOP_LEFT;
        boolean firstScreen = dockSide == OverlayPanel.DockSide.RIGHT;
        // Docking on the RIGHT gives min(392, 34% of width); any other side gives min(440, 42%).
        // On a 1280 px screen these are 392 and 440.
        float dockWidth = firstScreen ? Math.min(DOCK_WIDTH_RIGHT, screenW * 0.34f) : Math.min(DOCK_WIDTH, screenW * 0.42f);
        // Docked height is capped 44 px short of the screen and uses the smaller docked header.
        float dockedHeight = Math.min(screenH - 44, DOCK_HEADER + contentHeight + FOOTER + 8);

        panelWidth = lerp(centreWidth, dockWidth, id);
        panelHeight = lerp(centreHeight, dockedHeight, id);
        float centredX = screenW / 2f - centreWidth / 2f;
        // Right-hand docking sides keep DOCK_MARGIN from the right edge; the others sit
        // DOCK_MARGIN from the left.
        float dockedX = dockSide.right() ? screenW - DOCK_MARGIN - dockWidth : DOCK_MARGIN;
        panelX = lerp(centredX, dockedX, id);
        // Centred vertically, then clamped to stay between the limits. For 720 px and a height of
        // 568: 360 - 284 = 76, min(76, 686 - 568 = 118) = 76, and max(76, 76) = 76.
        float centredY = Math.max(topLimit, Math.min(screenH / 2f - centreHeight / 2f, bottomLimit - centreHeight));
        // Right-side docking centres the sidebar vertically, never above the margin; other sides
        // pin it to the top margin.
        float dockedY = firstScreen ? Math.max(DOCK_MARGIN, screenH / 2f - dockedHeight / 2f) : DOCK_MARGIN;
        panelY = lerp(centredY, dockedY, id);

        // The dim layer grows with opening and fades out as the panel docks, scaled by 1 - m, so
        // the scene stays visible beside the studio.
        canvas.rect(0, 0, screenW, screenH, withAlpha(tint(0xFF04030A), 0.38f * o * (1f - m)));
        canvas.captureBackdrop();

        var origin = this.origin;
        // The drawn surface interpolates from the card rectangle, with the card height fixed at
        // 112, to the panel frame. It follows the raw open value, so closing shrinks it back into
        // the card.
        float x = lerp(origin.x, panelX, openValue);
        float y = lerp(origin.y, panelY, openValue);
        float width = lerp(origin.width, panelWidth, openValue);
        float height = lerp(112, panelHeight, openValue);
        float radius = lerp(18, 24, o);

        // The surface's last argument is brighter while the module is switched on.
        Widgets.surface(canvas, x, y, width, height, radius, lerp(0.3f, 1, o), module.switchedOn() ? 0.35f : 0.12f);
        // A dark wash is added only once the panel is noticeably docked, with strength
        // proportional to m.
        if (m > 0.01f) canvas.roundRect(x, y, width, height, radius, withAlpha(tint(0xFF0A0814), 0.5f * m));

        // Header content travels with the frame.
        float pad = lerp(PAD, DOCK_MARGIN, m);
        // The icon tile is 40 px on the card and grows to 52 centred or 42 docked; the nested lerp
        // picks the panel size from m.
        float tileSize = lerp(40, lerp(52, 42, m), openValue);
        float tileX = lerp(origin.x + 18, panelX + pad, openValue);
        float tileY = lerp(origin.y + 18, panelY + pad, openValue);
        Widgets.iconTile(canvas, tileX, tileY, tileSize, lerp(12, lerp(15, 13, m), openValue),
                module.icon(), module.switchedOn() ? 1 : 0, 0);

        float titleSize = lerp(14.5f, lerp(22, 18, m), openValue);
        // Left edge of the title and description column, 70 px past the padding when centred and
        // 56 px when docked, leaving room for the tile.
        float titleBaseX = panelX + pad + lerp(70, 56, m);
        float titleX = lerp(origin.x + 18, titleBaseX, openValue);
        float titleY = lerp(origin.y + 66, panelY + lerp(29, 23, m), openValue);
        canvas.text(SEMIBOLD, module.name(), titleX, titleY, titleSize, TEXT);
        float descSize = lerp(11.5f, lerp(12.5f, 11.5f, m), openValue);
        // On the card the description spans the card width minus 36. On the panel it spans the
        // panel width minus both paddings, the text offset, and 48 px kept free for the close
        // button.
        float descWidth = lerp(origin.width - 36,
                panelWidth - pad * 2 - lerp(70, 56, m) - 48, openValue);
        canvas.text(REGULAR,
                TextWrapper.ellipsize(REGULAR, module.description(), descSize, descWidth, 0),
                lerp(origin.x + 18, titleBaseX, openValue),
                lerp(origin.y + 86, panelY + lerp(61, 49, m), openValue),
                descSize, TEXT_2);

        // Placed 10 px after the title, measured at the current animated title size, so it tracks
        // the title as it grows.
        livePill(ui, canvas, titleBaseX + canvas.textWidth(SEMIBOLD, module.name(), titleSize) + 10,
                titleY + titleSize * 0.5f);

        // Content stays hidden until openValue reaches 0.45, then smoothsteps to full at 1. For
        // example, 0.725 gives 0.275 / 0.55 = 0.5, which smooth maps to 0.5. Below 0.01 nothing
        // after this is drawn, so rowsTop and the row positions keep their previous values.
        float contentAlpha = smooth((openValue - 0.45f) / 0.55f);
        if (contentAlpha <= 0.01f) return;
        canvas.pushAlpha(contentAlpha);

        closeButton(ui, canvas);

        // Stored for the mouse handlers and creamyPreviewAt, which run between frames.
        rowsTop = panelY + header;
        rowsBottom = panelY + panelHeight - FOOTER;
        canvas.rect(panelX + PAD, rowsTop - 0.5f, panelWidth - PAD * 2, 1, 0x12ffffff);

        float viewportHeight = rowsBottom - rowsTop;
        // With 700 px of content in a 450 px viewport, maxScroll is 250. Re-clamping the target
        // each frame pulls the list back when rows disappear.
        maxScroll = Math.max(0, contentHeight - viewportHeight);
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget));
        float scrollY = scroll.target(scrollTarget).update(PANEL.dt(ui.dt));

        canvas.pushClip(panelX, rowsTop, panelWidth, viewportHeight);
        // The first row starts above the viewport by the eased scroll amount.
        float rowY = rowsTop - scrollY;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            float rowHeight = row.height();
            // Rows collapsed under half a pixel, or entirely outside the viewport plus a 4 px
            // margin, are not drawn, but their rowY is still updated below.
            if (rowHeight > 0.5f && rowY + rowHeight > rowsTop - 4 && rowY < rowsBottom + 4) {
                // Rows slide in as the panel opens, staggered by index.
                float slide = (1 - contentAlpha) * (8 + i * 4);
                canvas.pushAlpha(row.presence.value());
                // interactive is 0 while closing, so rows stop reacting to hover during the exit
                // animation.
                row.render(ui, panelX + PAD, rowY + slide, panelWidth - PAD * 2, closing ? 0 : 1);
                canvas.popAlpha();

                boolean lastVisible = true;
                for (int j = i + 1; j < rows.size(); j++) {
                    if (rows.get(j).height() > 0.5f) { lastVisible = false; break; }
                }
                // Divider lines are skipped under section headers and fade with the row's
                // presence.
                if (!lastVisible && rowHeight > 1 && !(row instanceof SectionRow)) {
                    canvas.rect(panelX + PAD, rowY + rowHeight - 0.5f, panelWidth - PAD * 2, 1,
                            Colors.fade(0x0fffffff, row.presence.value()));
                }
            }
            // Updated for every row, drawn or not, so hit tests always use this frame's positions.
            row.rowY = rowY;
            rowY += rowHeight;
        }
        canvas.popClip();

        footer(ui, canvas);
        canvas.popAlpha();
    }

    private void livePill(UiContext ui, GuiPainter canvas, float x, float centreY) {
        // The pill fades in with the HOVER timing while the studio is open and is skipped entirely
        // once almost transparent.
        float alpha = live.target(studioOpen ? 1 : 0).update(HOVER.dt(ui.dt));
        if (alpha <= 0.01f) return;
        canvas.pushAlpha(alpha);
        float textWidth = canvas.textWidth(SEMIBOLD, "LIVE", 9f);
        float width = textWidth + 24;
        float height = 18;
        canvas.roundRect(x, centreY - height / 2, width, height, height / 2, withAlpha(MAGENTA, 0.16f));
        canvas.roundRectOutline(x, centreY - height / 2, width, height, height / 2, 1, withAlpha(MAGENTA, 0.5f));
        // The dot's pulse oscillates between 0.1 and 1.0, driving both the glow strength and the
        // magenta-to-pink colour.
        float pulse = 0.55f + 0.45f * (float) Math.sin(ui.time * 3.2f);
        canvas.glowCircle(x + 9, centreY, 2.5f, 6, withAlpha(PINK, 0.5f * pulse));
        canvas.circle(x + 9, centreY, 2.5f, Colors.lerp(MAGENTA, PINK, pulse));
        canvas.text(SEMIBOLD, "LIVE", x + 16, centreY, 9f, TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0.08f);
        canvas.popAlpha();
    }

    /**
     * A 30 px button inset 20 px from the top-right corner; mouseDown repeats these numbers for
     * its hit test, so both places must change together.
     */
    private void closeButton(UiContext ui, GuiPainter canvas) {
        float buttonSize = 30;
        float x = panelX + panelWidth - 20 - buttonSize;
        float y = panelY + 20;
        boolean hot = ui.hover(closeKey, x, y, buttonSize, buttonSize, CursorType.HAND);
        float hover = closeHover.target(hot ? 1 : 0).update(HOVER.dt(ui.dt));
        canvas.circle(x + buttonSize / 2, y + buttonSize / 2, buttonSize / 2, withAlpha(0xffffffff, 0.05f + 0.08f * hover));
        canvas.icon("x", x + buttonSize / 2, y + buttonSize / 2, 15, Colors.lerp(TEXT_2, TEXT, hover));
    }

    /**
     * Drawn at the bottom of the last frame, above the panel's lower edge by FOOTER.
     */
    private void footer(UiContext ui, GuiPainter canvas) {
        float footerY = panelY + panelHeight - FOOTER;
        canvas.rect(panelX + PAD, footerY, panelWidth - PAD * 2, 1, 0x12ffffff);
        float centreY = footerY + FOOTER / 2;

        // The reset label is active only when at least one setting differs from its default;
        // otherwise it is drawn dimmed and does not register hover.
        boolean setChanged = false;
        for (Setting<?> setting : module.settings()) setChanged |= !setting.isDefault();

        String label = "Reset to defaults";
        float labelWidth = canvas.textWidth(MEDIUM, label, 12);
        // The hover box starts 6 px left of the padding and spans the label plus 32 px, 28 px tall
        // around the footer centre.
        boolean hot = setChanged && ui.hover(resetKey, panelX + PAD - 6, centreY - 14, labelWidth + 32, 28, CursorType.HAND);
        float hover = resetHover.target(hot ? 1 : 0).update(HOVER.dt(ui.dt));
        int color = setChanged ? Colors.lerp(TEXT_2, TEXT, hover) : withAlpha(TEXT_3, 0.6f);
        canvas.icon("rotate-ccw", panelX + PAD + 7, centreY, 13, color);
        canvas.text(MEDIUM, label, panelX + PAD + 20, centreY, 12, color, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

        // The hint text is right-aligned to the padding, and the Esc key cap is placed to its
        // left, 8 px plus 32 px back from the hint.
        float keyEnd = panelX + panelWidth - PAD;
        // The wording follows Escape in keyPressed, which closes the studio first when it is open.
        String closeHint = studioOpen ? "to go back" : "to close";
        float hintWidth = canvas.textWidth(MEDIUM, closeHint, 11);
        canvas.text(MEDIUM, closeHint, keyEnd, centreY, 11, TEXT_3, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
        Widgets.keyCap(canvas, "Esc", keyEnd - hintWidth - 8 - 32, centreY, 9.5f, TEXT_2);
    }

    /**
     * Always returns true, so every click is consumed while the panel exists, including clicks
     * during closing and clicks outside the frame.
     */
    boolean mouseDown(float mx, float my, int button) {
        if (closing) return true;

        // Only a sheet that is not closing takes the click; any picker, even one closing, takes it
        // next. Either way the rows underneath never see it.
        var liveSheet = activeSheet();
        if (liveSheet != null) { liveSheet.mouseDown(mx, my, button); return true; }
        if (sheet != null) return true;
        if (picker != null) { picker.mouseDown(mx, my, button); return true; }

        // Any text field not under the pointer loses focus before anything else happens, even if
        // the click then closes the panel.
        for (Row row : rows) if (row instanceof TextFieldRow t && !t.field.contains(mx, my)) t.field.blur();
        // A click outside the frame closes the panel only when the studio is closed; in the docked
        // form it is swallowed, so clicks in the studio area do not close the sheet.
        if (mx < panelX || mx > panelX + panelWidth || my < panelY || my > panelY + panelHeight) {
            if (!studioOpen) close();
            return true;
        }

        float buttonSize = 30;
        float closeX = panelX + panelWidth - 20 - buttonSize;
        float closeY = panelY + 20;
        // Same geometry as closeButton: the button backs out of the studio first, then closes the
        // panel on a later click.
        if (mx >= closeX && mx <= closeX + buttonSize && my >= closeY && my <= closeY + buttonSize) {
            if (studioOpen) closeStudio(); else close();
            return true;
        }

        // The reset target is a 28 px band around the footer centre and within 150 px of the
        // panel's left edge. Every setting is reset, but the click sound plays only if one
        // actually changed.
        float footerCenter = panelY + panelHeight - FOOTER / 2;
        if (my > footerCenter - 14 && my < footerCenter + 14 && mx < panelX + PAD + 150) {
            boolean changed = false;
            for (Setting<?> setting : module.settings()) {
                changed |= !setting.isDefault();
                setting.reset();
            }
            if (changed) SoundPlayer.play(UiSound.CLICK);
            return true;
        }

        // Rows get clicks only inside the viewport, and rows fading out (presence 0.5 or less) are
        // skipped. The first row that accepts stops the loop.
        if (my >= rowsTop && my <= rowsBottom) {
            for (Row row : rows) if (row.presence.value() > 0.5f && row.mouseDown(mx, my, button)) return true;
        }
        // Reached by clicks in the header, in the footer outside the reset target, or in the
        // viewport where no row accepted; rows then drop captured input.
        for (Row row : rows) row.clickedElsewhere();
        return true;
    }

    /**
     * Drag and release go to every widget unconditionally; each widget decides from its own state
     * whether it was dragging.
     */
    void mouseDrag(float mx, float my) {
        if (sheet != null) sheet.mouseDrag(mx, my);
        if (picker != null) picker.mouseDrag(mx, my);
        for (Row row : rows) row.mouseDrag(mx, my);
    }

    void mouseUp() {
        if (sheet != null) sheet.mouseUp();
        if (picker != null) picker.mouseUp();
        for (Row row : rows) row.mouseUp();
    }

    /**
     * Each scroll unit moves 48 px, and a positive amount scrolls toward the top. For example, +2
     * from a target of 200 gives 104.
     */
    void scroll(double amount) {
        var liveScreen = activeSheet();
        if (liveScreen != null) {
            liveScreen.scroll(amount);
            return;
        }
        if (picker != null) {
            picker.scroll(amount);
            return;
        }
        // Clamped against the maxScroll from the last frame.
        scrollTarget = (float) Math.max(0, Math.min(maxScroll, scrollTarget - amount * 48));
    }

    /**
     * Routing order: a live sheet, then any picker (keys are swallowed even while it is closing),
     * then the rows, then Escape. Only an unhandled key returns false.
     */
    boolean keyPressed(int key) {
        var liveScreen = activeSheet();
        if (liveScreen != null) {
            liveScreen.keyPressed(key);
            return true;
        }
        if (picker != null) {
            var livePicker = activePicker();
            if (livePicker != null) livePicker.keyPressed(key);
            return true;
        }
        for (Row row : rows) if (row.keyPressed(key)) return true;
        // 256 is the Escape key code.
        if (key == 256) {
            if (studioOpen) closeStudio(); else close();
            return true;
        }
        return false;
    }

    /**
     * Same routing as keyPressed without the Escape step; a character no row wants returns false.
     */
    boolean charTyped(int codepoint) {
        var liveScreen = activeSheet();
        if (liveScreen != null) {
            liveScreen.charTyped(codepoint);
            return true;
        }
        if (picker != null) {
            var livePicker = activePicker();
            if (livePicker != null) livePicker.charTyped(codepoint);
            return true;
        }
        for (Row row : rows) if (row.charTyped(codepoint)) return true;
        return false;
    }

    /** One row of the panel: label, description, and whatever control it holds. */
    private static abstract class Row {
        /**
         * Starts at 1, so rows present at construction appear at full height without easing in.
         */
        final Spring presence = Spring.smooth(1);
        final String label, description;
        /**
         * Top of the row as last drawn, scroll and slide excluded. The mouse handlers compare
         * against it, so clicks use the previous frame's layout.
         */
        float rowY;

        Row(String label, String description) {
            this.label = label;
            this.description = description;
        }

        float baseHeight() { return ROW; }

        /**
         * Scales the base height by clamped presence. A 58 px row at presence 0.5 takes 29 px.
         */
        final float height() { return baseHeight() * Math.max(0, Math.min(1, presence.value())); }

        boolean visible() { return true; }

        /** Width the control claims on the right of the row. */
        float reserve(float width) { return width * 0.5f - 16; }

        /**
         * The label is centred 29 px below the top, half the default row height.
         */
        void render(UiContext ui, float x, float y, float width, float interactive) {
            var canvas = ui.canvas;
            float centreY = y + 29;
            float reserved = reserve(width);
            // For example, a 564 px row with a toggle's 46 px reserve gives min(282, 502) = 282 px
            // of label room.
            float labelRoom = Math.min(width * 0.5f, width - reserved - 16);

            // The description goes under the label only when there is room for it.
            if (description != null && !description.isEmpty() && labelRoom >= 90) {
                canvas.text(MEDIUM, label, x, centreY - 9, 13.5f, TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
                canvas.text(REGULAR, TextWrapper.ellipsize(REGULAR, description, 11.5f, labelRoom, 0),
                        x, centreY + 10, 11.5f, TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            } else {
                canvas.text(MEDIUM, label, x, centreY, 13.5f, TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            }
        }

        /**
         * Defaults say "not handled", so the panel's routing moves on to the next row.
         */
        boolean mouseDown(float x, float y, int button) { return false; }

        void mouseDrag(float x, float y) {}

        void mouseUp() {}

        boolean keyPressed(int key) { return false; }

        boolean charTyped(int codepoint) { return false; }

        boolean capturesKeys() { return false; }

        /** A click in the panel was taken by no row; rows that captured input should release it. */
        void clickedElsewhere() {}
    }

    /** A small labelled break between groups of rows. */
    private static final class SectionRow extends Row {
        /**
         * Shorter than a normal row, with the title drawn 13 px above its bottom so it sits close
         * to the rows it heads.
         */
        private static final float HEIGHT = 40;

        /**
         * Filled by the ModulePanel constructor with the rows that follow this header.
         */
        final List<Row> members = new ArrayList<>();

        SectionRow(String title) {
            super(title, null);
        }

        @Override
        float baseHeight() { return HEIGHT; }

        @Override
        boolean visible() {
            // Hidden once none of its members is visible, so a header never stands over an empty
            // group.
            for (Row row : members) if (row.visible()) return true;
            return false;
        }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            var canvas = ui.canvas;
            float centreY = y + HEIGHT - 13;
            canvas.circle(x + 2.5f, centreY, 2.5f, Colors.withAlpha(PURPLE, 0.9f));
            canvas.text(SEMIBOLD, label.toUpperCase(Locale.ROOT), x + 12, centreY, 10.5f, TEXT_3,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0.14f);
        }
    }

    /**
     * The whole row width is clickable. x and w are saved from render because mouseDown receives
     * no layout.
     */
    private static final class ToggleRow extends Row {
        private final BooleanSupplier value;
        private final Consumer<Boolean> setter;
        private final BooleanSupplier visible;
        private final ToggleSwitch toggle;
        private final Object key = new Object();
        private float x, w;

        ToggleRow(String label, String description, BooleanSupplier value, Consumer<Boolean> setter, BooleanSupplier visible) {
            super(label, description);
            this.value = value;
            this.setter = setter;
            this.visible = visible;
            // The switch starts from the current value; render passes the live value every frame,
            // so outside changes show up too.
            toggle = new ToggleSwitch(value.getAsBoolean());
        }

        @Override
        float reserve(float width) { return 46; }

        @Override
        boolean visible() { return visible.getAsBoolean(); }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            this.x = x;
            this.w = width;
            super.render(ui, x, y, width, interactive);

            // Hover covers the full row and only counts while interactive, not during the closing
            // animation.
            boolean hot = interactive > 0
                    && ui.hover(key, x, y, width, ROW, CursorType.HAND);
            // A 46x26 switch right-aligned in the row and centred on the label line.
            toggle.render(ui, x + width - 46, y + 29 - 13, 46, 26, value.getAsBoolean(), hot, false);
        }

        @Override
        boolean mouseDown(float mx, float my, int button) {
            // Tests against ROW rather than height(), so a row that is still easing in responds
            // over the full 58 px.
            if (my >= rowY && my <= rowY + ROW && mx >= x && mx <= x + w) {
                // The new state is the negation of the current value, and the sound follows that
                // new state.
                boolean on = !value.getAsBoolean();
                setter.accept(on);
                SoundPlayer.play(on ? UiSound.TOGGLE_ON : UiSound.TOGGLE_OFF);
                return true;
            }
            return false;
        }
    }

    private static final class SliderRow extends Row {
        /**
         * The upper bound for the slider track width; VALUE_W is the minimum width of the value
         * column to its right.
         */
        private static final float TRACK = 200;
        private static final float VALUE_W = 72, VALUE_GAP = 14, VALUE_SIZE = 12.5f;

        private final NumberSetting setting;
        private final SliderWidget slider;
        private float valueW = VALUE_W;

        SliderRow(NumberSetting setting) {
            super(setting.name(), setting.description());
            this.setting = setting;
            slider = new SliderWidget(setting);
        }

        @Override
        boolean visible() { return setting.visible(); }

        /** Track width for a row of the given width, kept between 120 and TRACK. */
        private static float track(float width) { return Math.min(TRACK, Math.max(120, width * 0.36f)); }

        /**
         * For a 564 px row with the minimum value column: 200 + 14 + 72 + 8 = 294 px.
         */
        @Override
        float reserve(float width) { return track(width) + VALUE_GAP + valueW + 8; }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            // Measured before super.render so the reserve used for label room matches this frame's
            // value column.
            valueW = valueWidth(ui.canvas);
            super.render(ui, x, y, width, interactive);
            float centreY = y + 29;
            float right = x + width;
            float track = track(width);
            // The track ends VALUE_GAP left of the value column, and the current value is centred
            // in that column.
            float sliderRight = right - valueW - VALUE_GAP;
            slider.render(ui, sliderRight - track, centreY, track);
            ui.canvas.text(SEMIBOLD, setting.display(), right - valueW / 2f, centreY, VALUE_SIZE, TEXT,
                    HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }

        /** Wide enough for the minimum, maximum and default values, and never narrower than VALUE_W. */
        private float valueWidth(GuiPainter canvas) {
            NumberSetting s = setting;
            float widest = 0;
            // Measuring min, max and default keeps the column from changing width as the value
            // moves. Text goes through Translator.display exactly as it is displayed.
            for (double v : new double[]{s.min(), s.max(), s.defaultValue().doubleValue()}) {
                widest = Math.max(widest, canvas.textWidth(SEMIBOLD, Translator.display(s.display(v)), VALUE_SIZE));
            }
            return Math.max(VALUE_W, widest + 4);
        }

        @Override
        boolean mouseDown(float mx, float my, int button) { return slider.mouseDown(mx, my); }

        @Override
        void mouseDrag(float mx, float my) { slider.mouseDrag(mx); }

        @Override
        void mouseUp() { slider.mouseUp(); }
    }

    private static final class GridRow extends Row {
        private final NumberSetting setting;
        private final SlotGrid picker;
        /**
         * Cell size from the last render; it starts at 22 until the first frame fits the grid.
         */
        private float cell = 22;

        GridRow(NumberSetting setting) {
            super(setting.name(), setting.description());
            this.setting = setting;
            picker = new SlotGrid(setting);
        }

        @Override
        boolean visible() { return setting.visible(); }

        /**
         * The row grows to fit the grid plus 24 px of margin and never drops below a normal row.
         */
        @Override
        float baseHeight() { return Math.max(ROW, picker.height(cell) + 24); }

        /**
         * Reserves the grid's width when fitted to 60% of the row.
         */
        @Override
        float reserve(float width) { return picker.width(picker.fit(width * 0.6f)) + 8; }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            // Refitted each frame before measuring, so the label offset and grid position match
            // the current width.
            cell = picker.fit(width * 0.6f);
            float height = baseHeight();
            // The label block is centred vertically in a taller row by shifting it down half the
            // extra height.
            super.render(ui, x, y + (height - ROW) / 2, width, interactive);
            picker.render(ui, x + width,
                    y + (height - picker.height(cell)) / 2, cell, interactive > 0);
        }

        @Override
        boolean mouseDown(float mx, float my, int button) {
            // The vertical band covers the full row height, so the grid can be clicked above or
            // below the label line.
            return my >= rowY && my < rowY + baseHeight() && picker.mouseDown(mx, my);
        }
    }

    /** A card that opens the module's studio, drawn as a highlighted editor row. */
    private static final class StudioCardRow extends Row {
        private static final float HEIGHT = 86;

        private final OverlayPanel studio;
        private final Runnable open;
        private final BooleanSupplier visible;
        private final Spring hover = Spring.smooth(0);
        private final Object key = new Object();
        private float x, cardWidth;

        StudioCardRow(OverlayPanel studio, Runnable open, BooleanSupplier visible) {
            super(studio.title(), studio.subtitle());
            this.studio = studio;
            this.open = open;
            this.visible = visible;
        }

        @Override
        float baseHeight() { return HEIGHT; }

        @Override
        boolean visible() { return visible.getAsBoolean() && studio.available(); }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            this.x = x;
            this.cardWidth = width;
            var canvas = ui.canvas;
            float centreY = y + 12 + 31;
            float cardHeight = HEIGHT - 24;
            float top = centreY - cardHeight / 2f;
            boolean hot = interactive > 0
                    && ui.hover(key, x, top, width, cardHeight, CursorType.HAND);
            float value = hover.target(hot ? 1 : 0).update(HOVER.dt(ui.dt));

            if (value > 0.01f) {
                canvas.glow(x, top, width, cardHeight, 16, 18, withAlpha(VIOLET, 0.22f * value));
            }
            canvas.roundRectGradient(x, top, width, cardHeight, 16, 0,
                    Colors.lerp(tint(0x2A2B1B52), tint(0x3A34206A), value),
                    Colors.lerp(tint(0x1A1A1030), tint(0x26221548), value));
            canvas.roundRectOutlineGradient(x, top, width, cardHeight, 16, 1, 0,
                    Colors.lerp(withAlpha(PURPLE, 0.4f), withAlpha(MAGENTA, 0.8f), value), 0x14ffffff);

            float bob = reduced() ? 0 : (float) Math.sin(ui.time * 2.1f) * 1.6f;
            float tile = 38;
            Widgets.iconTile(canvas, x + 12, centreY - tile / 2 + bob, tile, 12,
                    studio.icon(), 1, value);

            float textX = x + 12 + tile + 14;
            String action = studio.action();
            float buttonHeight = 30;
            float buttonWidth = canvas.textWidth(SEMIBOLD, action, 11.5f) + 40;
            float buttonX = x + width - 14 - buttonWidth;

            canvas.text(SEMIBOLD, label, textX, centreY - 9, 13.5f, TEXT,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            canvas.text(REGULAR,
                    TextWrapper.ellipsize(REGULAR, description, 11.5f, buttonX - textX - 12, 0),
                    textX, centreY + 10, 11.5f, TEXT_2,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

            canvas.glow(buttonX, centreY - buttonHeight / 2, buttonWidth, buttonHeight,
                    buttonHeight / 2, 12, withAlpha(VIOLET, 0.2f + 0.25f * value));
            canvas.roundRectGradient(buttonX, centreY - buttonHeight / 2, buttonWidth, buttonHeight,
                    buttonHeight / 2, 0,
                    withAlpha(INDIGO, 0.8f + 0.2f * value), withAlpha(PURPLE, 0.8f + 0.2f * value));
            canvas.roundRectOutline(buttonX, centreY - buttonHeight / 2, buttonWidth, buttonHeight,
                    buttonHeight / 2, 1, 0x33ffffff);
            canvas.text(SEMIBOLD, action, buttonX + 14, centreY, 11.5f, TEXT,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            canvas.icon("chevron-right", buttonX + buttonWidth - 15 + 2 * value, centreY, 12, TEXT);
        }

        @Override
        boolean mouseDown(float mx, float my, int button) {
            float cardHeight = HEIGHT - 24;
            if (visible() && my >= rowY + 12 && my <= rowY + 12 + cardHeight && mx >= x && mx <= x + cardWidth) {
                open.run();
                return true;
            }
            return false;
        }
    }

    /**
     * Shows a segmented control, or a compact stepper when the segments do not fit.
     */
    private static final class ControlRow extends Row {
        private final ModeSetting setting;
        private final SegmentedControl control;
        private final ModeSwitch stepper;
        private boolean compact;
        private float right;

        ControlRow(ModeSetting setting) {
            super(setting.name(), setting.description());
            this.setting = setting;
            control = new SegmentedControl(setting);
            stepper = new ModeSwitch(setting);
        }

        @Override
        boolean visible() { return setting.visible(); }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            super.render(ui, x, y, width, interactive);
            right = x + width;
            // Fall back to the stepper when the segmented control would take more than 52% of the row.
            compact = control.width() > width * 0.52f;

            // mouseDown uses the same compact flag, so clicks go to whichever control was drawn
            // last frame.
            if (compact) stepper.render(ui, right, y + 29);
            else control.render(ui, right, y + 29);
        }

        @Override
        boolean mouseDown(float mx, float my, int button) {
            return my >= rowY && my <= rowY + ROW && (compact ? stepper.mouseDown(mx, my) : control.mouseDown(mx, my));
        }
    }

    /** The interface settings' logo choice, drawn with the brand mark beside its label. */
    private static final class BrandRow extends Row {
        private static final float TILE = 40;
        /**
         * Loaded on the first render of any BrandRow and then shared by all of them, since the
         * field is static.
         */
        private static @Nullable ImageTexture mark;

        private final SegmentedControl control;

        BrandRow(ModeSetting setting) {
            super(setting.name(), setting.description());
            control = new SegmentedControl(setting);
        }

        /**
         * The control's full width is reserved, so the label room shrinks to what remains.
         */
        @Override
        float reserve(float width) { return control.width(); }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            if (mark == null) mark = ImageTexture.load("textures/brand/mark.png");

            var canvas = ui.canvas;
            float centreY = y + 29;
            canvas.roundRect(x, centreY - TILE / 2, TILE, TILE, 11, Colors.withAlpha(tint(0xFF0A0814), 0.55f));
            canvas.roundRectOutline(x, centreY - TILE / 2, TILE, TILE, 11, 1, 0x1affffff);
            canvas.glowCircle(x + TILE / 2, centreY, 8, 22, Colors.withAlpha(logoTint(0xFFD129F5), 0.3f));

            // The mark is drawn 29.6 px tall with its width taken from the texture's aspect ratio,
            // centred in the tile.
            float height = 29.6f, width2 = height * mark.aspect();
            canvas.logo(mark, x + TILE / 2 - width2 / 2, centreY - height / 2, width2, height, 0xFFffffff);

            // The label is shifted past the tile and a 14 px gap, with the row width reduced to
            // match.
            super.render(ui, x + TILE + 14, y, width - TILE - 14, interactive);
            control.render(ui, x + width, centreY);
        }

        @Override
        boolean mouseDown(float mx, float my, int button) {
            return my >= rowY && my <= rowY + ROW && control.mouseDown(mx, my);
        }
    }

    /** The interface settings' accent: its name and swatch, with a picker below. */
    private static final class AccentRow extends Row {
        private final PalettePicker picker;

        AccentRow(ColorSetting setting) {
            super(setting.name(), setting.description());
            picker = new PalettePicker(setting);
        }

        /**
         * The first 58 px line holds the label and swatch, and the picker fills the rest plus any
         * extra height it reports.
         */
        @Override
        float baseHeight() { return 132 + picker.extraHeight(); }

        @Override
        float reserve(float width) { return 130; }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            super.render(ui, x, y, width, interactive);
            var canvas = ui.canvas;
            float centreY = y + 29;

            String value = picker.label();
            // The colour dot is centred 13 px left of where the right-aligned value text begins.
            float valueX = x + width - canvas.textWidth(MEDIUM, value, 12) - 13;
            canvas.text(MEDIUM, value, x + width, centreY, 12, TEXT_2, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
            canvas.glowCircle(valueX, centreY, 4, 9, Colors.withAlpha(accent(), 0.55f));
            canvas.circle(valueX, centreY, 4, accent());

            // The picker starts 4 px above the end of the first row line.
            picker.render(ui, x, y + ROW - 4, width);
        }

        @Override
        boolean mouseDown(float mx, float my, int button) {
            // Clicks anywhere over the full row height go to the picker.
            return my >= rowY && my <= rowY + baseHeight() && picker.mouseDown(mx, my);
        }

        @Override
        void mouseDrag(float mx, float my) { picker.mouseDrag(mx, my); }

        @Override
        void mouseUp() { picker.mouseUp(); }
    }

    private static final class ColorRow extends Row {
        private final ColorSetting setting;
        private final ColorPicker picker;

        ColorRow(ColorSetting setting) {
            super(setting.name(), setting.description());
            this.setting = setting;
            picker = new ColorPicker(setting);
        }

        @Override
        boolean visible() { return setting.visible(); }

        /**
         * The height grows by whatever extra the picker reports beyond the swatch line.
         */
        @Override
        float baseHeight() { return ROW + picker.extraHeight(); }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            super.render(ui, x, y, width, interactive);
            // The swatch sits at the right end of the label line, and the picker area starts below
            // it at y + ROW.
            picker.renderSwatch(ui, x + width, y + 29);
            picker.renderPicker(ui, x, y + ROW, width);
        }

        @Override
        boolean mouseDown(float mx, float my, int button) {
            // Anything outside the full row height is rejected before the picker sees it.
            if (my < rowY || my > rowY + baseHeight()) return false;
            return picker.mouseDown(mx, my);
        }

        @Override
        void mouseDrag(float mx, float my) { picker.mouseDrag(mx, my); }

        @Override
        void mouseUp() { picker.mouseUp(); }
    }

    private static final class ButtonRow extends Row {
        private final Setting<?> setting;
        private final Runnable open;
        private final Supplier<String> label;
        private final Spring hover = Spring.smooth(0);
        private final Object key = new Object();
        private float x, w;

        ButtonRow(Setting<?> setting, Runnable open, Supplier<String> label) {
            super(setting.name(), setting.description());
            this.setting = setting;
            this.open = open;
            this.label = label;
        }

        @Override
        boolean visible() { return setting.visible(); }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            this.x = x;
            this.w = width;
            super.render(ui, x, y, width, interactive);
            var canvas = ui.canvas;

            boolean hot = interactive > 0
                    && ui.hover(key, x, y, width, ROW, CursorType.HAND);
            float value = hover.target(hot ? 1 : 0).update(HOVER.dt(ui.dt));
            String text = label.get();
            // Labels starting with "Add " are drawn in the secondary text colour.
            boolean empty = text.startsWith("Add ");

            float centreY = y + 29;
            float buttonHeight = 30;
            // The button fits the label plus 44 px of padding and chevron room, and is
            // right-aligned in the row.
            float buttonWidth = canvas.textWidth(SEMIBOLD, text, 12) + 44;
            float buttonX = x + width - buttonWidth;
            float buttonY = centreY - buttonHeight / 2;
            canvas.roundRect(buttonX, buttonY, buttonWidth, buttonHeight, 10, Colors.lerp(0x12ffffff, 0x1cffffff, value));
            canvas.roundRectOutline(buttonX, buttonY, buttonWidth, buttonHeight, 10, 1,
                    Colors.lerp(0x1cffffff, withAlpha(PURPLE, 0.65f), value));
            canvas.text(SEMIBOLD, text, buttonX + 14, centreY, 12, empty ? TEXT_2 : TEXT,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            canvas.icon("chevron-right", buttonX + buttonWidth - 16, centreY, 13, Colors.lerp(TEXT_3, TEXT, value));
        }

        @Override
        boolean mouseDown(float mx, float my, int button) {
            // The whole row is clickable, not just the button; the bounds come from the last
            // render.
            if (my >= rowY && my <= rowY + ROW && mx >= x && mx <= x + w) {
                open.run();
                return true;
            }
            return false;
        }
    }

    /** Opens the full {@link ChoicePicker} drawer. The row itself shows the selection as overlapping icons. */
    private static final class PickerRow extends Row {
        private static final float STACK = 20;

        private final ChoiceSetting setting;
        private final BiConsumer<ChoiceSetting, float[]> open;
        private final Supplier<@Nullable ChoicePicker> picker;
        private final Spring hover = Spring.smooth(0);
        private final Object key = new Object();

        private float x, w, bx, by, bw, bh;

        PickerRow(ChoiceSetting setting, BiConsumer<ChoiceSetting, float[]> open, Supplier<@Nullable ChoicePicker> picker) {
            super(setting.name(), setting.description());
            this.setting = setting;
            this.open = open;
            this.picker = picker;
        }

        @Override
        boolean visible() { return setting.visible(); }

        /**
         * Uses the button width measured in the last render; before any render it reserves 150 px.
         */
        @Override
        float reserve(float width) { return bw > 0 ? bw : 150; }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            this.x = x;
            this.w = width;
            super.render(ui, x, y, width, interactive);
            var canvas = ui.canvas;

            float centreY = y + 29;
            int count = setting.count();
            // Labels are translated here, which is why translation is paused while they are
            // measured and drawn.
            String label = count == 0 ? tr("Choose") : count + " " + tr("chosen");
            float stacked = ChoicePicker.stackWidth(setting, STACK, 3);
            float textWidth;
            // Translation is paused while the already translated label is measured and drawn.
            Translator.pause();
            textWidth = canvas.textWidth(SEMIBOLD, label, 12);
            Translator.resume();

            bh = 32;
            // Left pad 12, icon stack, gap 8, text, gap 10, chevron 14, right pad 10. With a 40 px
            // stack and 50 px text the button is 144 px wide.
            bw = 12 + stacked + 8 + textWidth + 10 + 14 + 10;
            bx = x + width - bw;
            by = centreY - bh / 2;

            // While its picker is open, the button only reports its bounds to it and is not drawn.
            ChoicePicker active = picker.get();
            if (active != null && active.setting == setting) {
                // Reporting the bounds each frame lets the open picker stay anchored to the button
                // as the panel moves or scrolls.
                active.origin(bx, by, bw, bh);
                return;
            }

            boolean hot = interactive > 0
                    && ui.hover(key, x, y, width, ROW, CursorType.HAND);
            float value = hover.target(hot ? 1 : 0).update(HOVER.dt(ui.dt));
            if (value > 0.01f) canvas.glow(bx, by, bw, bh, bh / 2, 14, withAlpha(VIOLET, 0.18f * value));
            canvas.roundRect(bx, by, bw, bh, bh / 2, Colors.lerp(0x12ffffff, 0x1cffffff, value));
            canvas.roundRectOutline(bx, by, bw, bh, bh / 2, 1, Colors.lerp(0x1cffffff, withAlpha(PURPLE, 0.65f), value));

            ChoicePicker.stack(canvas, null, setting, bx + 12, centreY, STACK, 3);
            Translator.pause();
            canvas.text(SEMIBOLD, label, bx + 12 + stacked + 8, centreY, 12, count == 0 ? TEXT_2 : TEXT,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            Translator.resume();
            // The chevron slides 2 px right at full hover.
            canvas.icon("chevron-right", bx + bw - 16 + 2 * value, centreY, 13, Colors.lerp(TEXT_3, TEXT, value));
        }

        @Override
        boolean mouseDown(float mx, float my, int button) {
            // Hidden rows ignore clicks. A fresh array with the last drawn button bounds is passed
            // so the picker can open from the button.
            if (visible() && my >= rowY && my <= rowY + ROW && mx >= x && mx <= x + w) {
                open.accept(setting, new float[]{bx, by, bw, bh});
                return true;
            }
            return false;
        }
    }

    private static final class TextFieldRow extends Row {
        private final TextSetting setting;
        final TextField field;

        TextFieldRow(TextSetting setting) {
            super(setting.name(), setting.description());
            this.setting = setting;
            field = new TextField(setting);
        }

        @Override
        boolean visible() { return setting.visible(); }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            super.render(ui, x, y, width, interactive);
            // The field takes at most 250 px or 46% of the row, right-aligned and centred on the
            // label line.
            float fieldWidth = Math.min(250, width * 0.46f);
            field.render(ui, x + width - fieldWidth, y + 29, fieldWidth, interactive > 0);
        }

        @Override
        boolean mouseDown(float mx, float my, int button) {
            return my >= rowY && my <= rowY + ROW && field.mouseDown(mx, my);
        }

        @Override
        void mouseDrag(float mx, float my) { field.mouseDrag(mx, my); }

        @Override
        void mouseUp() { field.mouseUp(); }

        /**
         * Keys and characters are taken only while the field is being edited, so other keys fall
         * through to Escape handling.
         */
        @Override
        boolean keyPressed(int key) { return editing() && field.keyPressed(key); }

        @Override
        boolean charTyped(int codepoint) { return editing() && field.charTyped(codepoint); }

        @Override
        boolean capturesKeys() { return editing(); }

        @Override
        void clickedElsewhere() { field.blur(); }

        /**
         * A field whose row has become hidden is blurred here, so it stops holding the keyboard
         * and busy() turns false.
         */
        private boolean editing() {
            if (field.focused() && !visible()) field.blur();
            return field.focused();
        }
    }

    private static final class KeybindRow extends Row {
        private final KeybindButton button;
        /**
         * The module's own keybind row is always visible; only the setting form replaces this
         * supplier.
         */
        private BooleanSupplier visible = () -> true;

        KeybindRow(Module module) {
            // Modules whose key toggles them call it a keybind; others an action key.
            super(module.keybindToggles() ? "Keybind" : "Action key", "Choose a key for " + module.name());
            button = new KeybindButton(module);
        }

        KeybindRow(KeybindSetting setting) {
            super(setting.name(), setting.description());
            // For a KeybindSetting the button reads and writes through the setting's key and set
            // methods.
            button = new KeybindButton(setting::key, setting::set);
            visible = setting::visible;
        }

        @Override
        boolean visible() { return visible.getAsBoolean(); }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            super.render(ui, x, y, width, interactive);
            button.render(ui, x + width, y + 29);
        }

        @Override
        boolean mouseDown(float mx, float my, int button) {
            // The vertical band uses ROW; the button decides the horizontal hit itself.
            return my >= rowY && my <= rowY + ROW && this.button.mouseDown(mx, my);
        }

        /**
         * Forwarded unconditionally; the return value tells whether the button used the key, for
         * example while listening.
         */
        @Override
        boolean keyPressed(int key) { return button.keyPressed(key); }

        @Override
        boolean capturesKeys() { return button.listening(); }

        /**
         * Only a listening button is touched: it is handed a click at NaN coordinates, which
         * compare false against any bounds.
         */
        @Override
        void clickedElsewhere() { if (button.listening()) button.mouseDown(Float.NaN, Float.NaN); }
    }

    /**
     * Unclamped, so t outside 0..1 extrapolates past either end.
     */
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Smoothstep after clamping to 0..1: 0.25 gives 0.15625, 0.5 gives 0.5, and 0.75 gives
     * 0.84375.
     */
    private static float smooth(float value) {
        value = Math.max(0, Math.min(value, 1));
        return value * value * (3 - 2 * value);
    }

    /** Opens the module's own editor screen. */
    private static final class LivePreviewRow extends Row {
        final Module module;

        LivePreviewRow(Module module) {
            super("Live preview", "Try your changes in the game");
            this.module = module;
        }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            super.render(ui, x, y, width, interactive);
            // The right side reads "Open" when the page is already available, otherwise "Enable &
            // open".
            ui.canvas.text(MEDIUM, ModulePages.available(module.id()) ? "Open" : "Enable & open",
                    x + width, y + 29, 12, TEXT, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
        }

        @Override
        boolean mouseDown(float mx, float my, int button) {
            // Only button 0 over the row's 58 px band opens the page; other buttons fall through
            // to the remaining rows.
            if (button != 0 || my < rowY || my > rowY + ROW) return false;
            ModulePages.open(module.id());
            return true;
        }
    }

    /** A module's own preview, drawn and handled by {@link PreviewHost}. */
    private static final class PreviewRow extends Row {
        final String id;

        PreviewRow(String id) {
            super("Preview", null);
            this.id = id;
        }

        /**
         * Visible only while the host reports a preview for this id, and the row height also comes
         * from the host.
         */
        @Override
        boolean visible() { return PreviewHost.available(id); }

        @Override
        float baseHeight() { return PreviewHost.height(id); }

        @Override
        void render(UiContext ui, float x, float y, float width, float interactive) {
            // The preview is interactive only while the panel's interactive flag is above 0.5, so
            // not during closing.
            PreviewHost.render(id, ui, x, y, width, interactive > 0.5f);
        }

        @Override
        boolean mouseDown(float mx, float my, int button) {
            // Uses the eased height(), so a preview that is fading out accepts clicks only over
            // its shrinking band.
            return my >= rowY && my < rowY + height() && PreviewHost.mouseDown(id, mx, my, button);
        }

        @Override
        void mouseDrag(float mx, float my) { PreviewHost.mouseDrag(id, mx, my); }

        @Override
        void mouseUp() { PreviewHost.mouseUp(id); }
    }
}
