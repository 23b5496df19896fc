/*
 * A modal panel that edits either a ReplacementListSetting, with two fields per row, or a
 * NameListSetting, with one field per row, depending on which constructor ran. Every edit writes
 * the whole list back through save(), so the setting always mirrors the rows, and blank rows stay
 * in it until close() drops them. The owner calls render once per frame and routes mouse, scroll,
 * key and character events to the matching methods. render stores the panel, list and add-button
 * geometry that mouseDown later tests against. closing() and finished() let the owner keep drawing
 * through the dissolve and then drop the screen.
 */
package dev.bellevo.gui.cards;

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
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.ui.widget.TextField;
import dev.bellevo.loader.fabric.OnlinePlayerNames;
import dev.bellevo.module.setting.NameListSetting;
import dev.bellevo.module.setting.ReplacementListSetting;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The screen that fills a card's list: each row shows a player and, for replacements, the name
 * drawn in its place. The same screen serves custom names (a player and an alias) and player
 * lists (a player alone).
 */
final class NameListScreen {

    /**
     * Layout sizes in pixels: panel width cap, header, label strip and footer heights, side
     * padding, row height, empty-state height, and the square sizes of the trash button and arrow
     * column.
     */
    private static final float MAX_WIDTH = 580f;
    private static final float HEADER = 104f;
    private static final float LABELS = 30f;
    private static final float FOOTER = 64f;
    private static final float PAD = 28f;
    private static final float LINE = 50f;
    private static final float EMPTY = 136f;
    private static final float TRASH = 30f;
    private static final float ARROW = 30f;

    /** One line in the list. */
    private final class Row {

        /**
         * The live text of the row. The TextField models read and write these directly, and save()
         * copies from them. In single mode, to stays empty.
         */
        String from;
        String to;
        final TextField fromField;
        final @Nullable TextField toField;
        /** Glides a new line in, so adding one does not jump the list beneath it. */
        final Spring presence = Spring.smooth(0f);
        final Spring trashHover = Spring.smooth(0f);
        final Object trashKey = new Object();
        /**
         * Top of the row as last drawn. render sets it, and mouseDown reads it to place the trash
         * hit box, so it reflects the previous frame's layout.
         */
        float y;

        Row(String from, String to) {
            this.from = from;
            this.to = to;
            // Row is an inner class, so it sees the screen's players field. Both constructors
            // assign players before building any rows, so this check already knows the mode.
            NameListSetting player = players;
            String fromHint = player != null ? player.placeholder() : "Name, like Henk";
            this.fromField = new TextField(model(() -> this.from, value -> this.from = value, fromHint, false))
                    .suggestions(OnlinePlayerNames::knownNames);

            if (player != null) {
                // Enter on the last filled line opens the next one, so a run of names takes no clicking.
                this.toField = null;
                fromField.onSubmit(() -> {
                    // Only the last row adds a line, and only when it holds a name. Enter on an
                    // earlier or blank row does nothing, so repeated Enter cannot stack empty
                    // rows.
                    if (!this.from.isBlank() && lines.getLast() == this) {
                        add();
                    }
                });
            } else {
                TextField shown = new TextField(model(() -> this.to, value -> this.to = value,
                        "Shown as, like Pieter", true));
                this.toField = shown;
                // In replacement mode, Enter in the player field moves focus to the alias field
                // instead.
                fromField.onSubmit(shown::focus);
            }
        }

        void blur() {
            fromField.blur();
            if (toField != null) {
                toField.blur();
            }
        }

        /**
         * A row counts as blank only if both parts are blank. In single mode to is always empty,
         * so this reduces to a blank name. close() removes such rows.
         */
        boolean blank() {
            return from.isBlank() && to.isBlank();
        }
    }

    private final @Nullable ReplacementListSetting setting;
    /** Non-null when this screen edits a {@link NameListSetting} rather than a replacement list. */
    private final @Nullable NameListSetting players;
    private final List<Row> lines = new ArrayList<>();

    /**
     * The panel's open amount targets 1 while open and 0 once closing. render clamps it to 0..1
     * for alpha but uses the raw value for the slide offset.
     */
    private final Spring open = new Spring(0f, 300f, 30f);
    private final Spring scroll = Spring.smooth(0f);
    private final Spring closeHover = Spring.smooth(0f);
    private final Spring addHover = Spring.smooth(0f);

    /**
     * Distinct identity keys passed to UiContext.hover, so each button claims its own target.
     */
    private final Object closeKey = new Object();
    private final Object addKey = new Object();

    private boolean closing;
    /**
     * Set by add() and consumed on the next render, after maxScroll includes the new row, so the
     * view moves to show it.
     */
    private boolean scrollToEnd;
    private float scrollTarget;
    private float maxScroll;

    /**
     * Geometry written by render and read by footer and mouseDown. These stay zero until the first
     * render, so mouseDown relies on a frame having been drawn.
     */
    private float px;
    private float py;
    private float pw;
    private float ph;
    private float listTop;
    private float listBottom;
    private float addX;
    private float addY;
    private float addW;
    private float addH;

    NameListScreen(ReplacementListSetting setting) {
        this.setting = setting;
        this.players = null;
        for (ReplacementListSetting.Replacement saved : setting.get()) {
            Row row = new Row(saved.from(), saved.to());
            // Loaded rows snap their presence to 1, so saved entries appear at once without the
            // grow-in.
            row.presence.snap(1f);
            lines.add(row);
        }
        opened();
    }

    NameListScreen(NameListSetting players) {
        this.setting = null;
        this.players = players;
        for (String name : players.names()) {
            Row row = new Row(name, "");
            row.presence.snap(1f);
            lines.add(row);
        }
        opened();
    }

    private boolean single() {
        return players != null;
    }

    private void opened() {
        open.target(1f);
        // An empty list gets one blank row so there is always a field to type into. Because add()
        // saves, this also stores a blank entry until close() trims it.
        if (lines.isEmpty()) {
            add();
        }
    }

    /**
     * Bridges a TextField to one Row field: each set writes through the setter and then saves the
     * whole list. Text is capped at 16 characters in single mode and 64 otherwise. Color codes are
     * allowed only where colors is true, which only the alias field passes.
     */
    private TextField.TextModel model(Supplier<String> get, Consumer<String> set,
            String placeholder, boolean colors) {
        return new TextField.TextModel() {
            @Override
            public String get() {
                return get.get();
            }

            @Override
            public void set(String value) {
                set.accept(value);
                save();
            }

            @Override
            public int maxLength() {
                return single() ? 16 : 64;
            }

            @Override
            public @Nullable String placeholder() {
                return placeholder;
            }

            @Override
            public boolean colorCodes() {
                return colors;
            }
        };
    }

    /**
     * Rebuilds the full list from the rows in display order, blank rows included, and hands it to
     * the setting. In single mode only from is kept.
     */
    private void save() {
        NameListSetting player = players;
        if (player != null) {
            List<String> names = new ArrayList<>(lines.size());
            for (Row row : lines) {
                names.add(row.from);
            }
            player.set(names);
            return;
        }

        ReplacementListSetting replacements = setting;
        if (replacements == null) {
            return;
        }
        List<ReplacementListSetting.Replacement> entries = new ArrayList<>(lines.size());
        for (Row row : lines) {
            entries.add(new ReplacementListSetting.Replacement(row.from, row.to));
        }
        replacements.set(entries);
    }

    /**
     * Blurs every field first, so only the new row's player field ends up focused. It then asks
     * render to scroll to the end and saves the list with the new blank row.
     */
    private void add() {
        for (Row row : lines) {
            row.blur();
        }
        Row row = new Row("", "");
        lines.add(row);
        row.fromField.focus();
        scrollToEnd = true;
        save();
    }

    /** Whether this screen should leave the scene. */
    boolean closing() {
        return closing;
    }

    /** Whether the dissolve has finished and the screen can be dropped. */
    boolean finished() {
        // Waits until the open spring falls below 0.02, so the fade is visually done before the
        // owner drops the screen.
        return closing && open.value() < 0.02f;
    }

    /** Starts the dissolve and saves the list without its blank lines. */
    void close() {
        // Escape, an outside click and the close button can all call this; only the first call
        // acts, so the sound plays once.
        if (closing) {
            return;
        }
        closing = true;
        open.target(0f);
        for (Row row : lines) {
            row.blur();
        }

        // A line with nothing in it means nothing, so let it go rather than saving a blank
        // replacement.
        lines.removeIf(Row::blank);
        // Saving after the removal writes the trimmed list, so blank rows never persist past
        // closing.
        save();
        SoundPlayer.play(UiSound.COLLAPSE);
    }

    void render(UiContext ui) {
        GuiPainter canvas = ui.canvas;
        // Springs advance only inside render, so all motion depends on the screen being drawn each
        // frame.
        float opening = open.update(MotionPreset.PANEL.dt(ui.dt));
        float openAmount = Math.max(0f, Math.min(1f, opening));
        float sw = canvas.width();
        float sh = canvas.height();

        float listHeight = 0f;
        for (Row row : lines) {
            // Each row adds LINE times its presence, so a new row grows from 0 to 50 pixels. The
            // target is set to 1 every frame because new rows start at 0, while loaded rows were
            // snapped to 1.
            listHeight += LINE * row.presence.target(1f).update(MotionPreset.PANEL.dt(ui.dt));
        }
        if (lines.isEmpty()) {
            listHeight = EMPTY;
        }

        float top = 76f;
        float bottom = sh - 34f;
        pw = Math.min(MAX_WIDTH, sw - 120f);
        // The panel fits its content but never exceeds the space from 76 pixels down to 34 above
        // the bottom. For example, three full rows need 104 + 30 + 150 + 64 + 8 = 356.
        ph = Math.min(bottom - top, HEADER + LABELS + listHeight + FOOTER + 8f);
        px = sw / 2f - pw / 2f;
        // The panel is centred vertically and clamped within those bounds. It is pushed up to 18
        // pixels down while closed, so it slides up as it opens.
        py = Math.max(top, Math.min(sh / 2f - ph / 2f, bottom - ph)) + (1f - opening) * 18f;

        canvas.rect(0f, 0f, sw, sh, Colors.withAlpha(AccentTheme.tint(0xFF04030A), 0.34f * openAmount));
        canvas.captureBackdrop();
        canvas.pushAlpha(openAmount);
        Widgets.surface(canvas, px, py, pw, ph, 24f, 1f, 0.30f);

        // Hover and field input in render are enabled only when the panel is more than 90% open
        // and not closing. This keeps a half-faded panel from reacting to the cursor.
        boolean interactive = !closing && openAmount > 0.9f;
        boolean single = single();

        // Header.
        String title = players != null ? players.name() : "Custom names";
        String subtitle = players != null ? players.description() : "Show chosen players under a name you pick";
        Widgets.iconTile(canvas, px + PAD, py + PAD, 48f, 14f, single ? "users-round" : "user-round-pen", 1f, 0f);
        canvas.text(FontWeight.SEMIBOLD, title, px + PAD + 64f, py + PAD + 2f, 21f, Palette.TEXT);
        if (subtitle != null) {
            canvas.text(FontWeight.REGULAR, subtitle, px + PAD + 64f, py + PAD + 31f, 12.5f, Palette.TEXT_2);
        }
        closeButton(ui, canvas, interactive);

        // Column labels.
        float gap = 8f;
        float inner = pw - PAD * 2f;
        // In single mode the field takes the inner width less one 30-pixel column and the gap.
        // With two fields, the inner width less the gap and two such columns is split evenly. For
        // pw 580, inner is 524, so a single field is 486 wide and each paired field is 228.
        float width = single ? inner - ARROW - gap : (inner - ARROW - gap - ARROW) / 2f;
        float contentX = px + PAD;
        // The alias column starts after the first field plus the arrow column.
        float namesX = contentX + width + ARROW;

        float labelY = py + HEADER + LABELS / 2f - 2f;
        canvas.rect(px + PAD, py + HEADER - 0.5f, inner, 1f, 0x12FFFFFF);
        label(canvas, "Player", contentX + 2f, labelY);
        if (!single) {
            label(canvas, "Shown as", namesX + 2f, labelY);
        }

        listTop = py + HEADER + LABELS;
        listBottom = py + ph - FOOTER;
        float viewport = listBottom - listTop;
        // The scroll range counts full row heights rather than presence-scaled ones, so a row
        // still growing in already counts. For example, 8 rows are 400 tall, so with a 300
        // viewport maxScroll is 100.
        maxScroll = Math.max(0f, (lines.isEmpty() ? EMPTY : lines.size() * LINE) - viewport);
        if (scrollToEnd) {
            scrollTarget = maxScroll;
            scrollToEnd = false;
        }
        // Clamping here again covers the viewport growing or rows being removed since the last
        // scroll event.
        scrollTarget = Math.max(0f, Math.min(maxScroll, scrollTarget));
        float offset = scroll.target(scrollTarget).update(MotionPreset.PANEL.dt(ui.dt));

        canvas.pushClip(px, listTop, pw, viewport);
        if (lines.isEmpty()) {
            // Only appears after every row has been deleted, since opening always adds a row to an
            // empty list.
            empty(canvas, listTop + viewport / 2f);
        }
        float y = listTop - offset;
        for (Row row : lines) {
            float rowHeight = LINE * row.presence.value();
            row.y = y;
            // Rows wholly outside the list, with 4 pixels of slack, are not drawn but still
            // advance y, so the rows below stay in place.
            if (y + rowHeight > listTop - 4f && y < listBottom + 4f) {
                float present = row.presence.value();
                canvas.pushAlpha(present);
                // A new row starts 6 pixels low and rises into place as its presence reaches 1.
                float cy = y + LINE / 2f + (1f - present) * 6f;
                // A row whose centre lies outside the list takes no input.
                boolean live = interactive && cy > listTop && cy < listBottom;

                row.fromField.render(ui, contentX, cy, width, live);

                if (row.toField != null) {
                    // Points from the player to the name, which is the direction it reads.
                    canvas.icon("arrow-right", contentX + width + ARROW / 2f, cy, 14f, Colors.withAlpha(
                            row.from.isBlank() || row.to.isBlank() ? Palette.TEXT_3 : Palette.PURPLE, 0.9f));
                    row.toField.render(ui, namesX, cy, width, live);
                }

                // The trash button sits at the right edge, centred on the row; mouseDown
                // recomputes the same centre to delete the row.
                trash(ui, canvas, row, px + pw - PAD - TRASH / 2f, cy, live);
                canvas.popAlpha();
            }
            y += rowHeight;
        }
        canvas.popClip();

        footer(ui, canvas, interactive);
        canvas.popAlpha();
    }

    /** A small uppercase column label. */
    private static void label(GuiPainter canvas, String text, float x, float cy) {
        canvas.text(FontWeight.SEMIBOLD, text.toUpperCase(Locale.ROOT), x, cy,
                10.5f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0.14f);
    }

    private void empty(GuiPainter canvas, float cy) {
        float cx = px + pw / 2f;
        canvas.circle(cx, cy - 30f, 22f, 0x10FFFFFF);
        canvas.icon("users-round", cx, cy - 30f, 20f, Palette.TEXT_2);
        boolean single = single();
        canvas.text(FontWeight.SEMIBOLD, single ? "No players yet" : "No custom names yet", cx, cy + 8f, 14f,
                Palette.TEXT, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        canvas.text(FontWeight.REGULAR, single ? "Add as many players as you like."
                        : "Add a player and the name you want to see instead.",
                cx, cy + 30f, 12f, Palette.TEXT_3, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
    }

    private void trash(UiContext ui, GuiPainter canvas, Row row, float cx, float cy, boolean live) {
        // Hovers the same 30-pixel square around the centre that mouseDown tests before deleting
        // the row.
        boolean hovered = live && ui.hover(row.trashKey, cx - TRASH / 2f, cy - TRASH / 2f,
                TRASH, TRASH, UiContext.CursorType.HAND);
        float amount = row.trashHover.target(hovered ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
        if (amount > 0.01f) {
            canvas.circle(cx, cy, TRASH / 2f, Colors.withAlpha(Palette.PINK, 0.14f * amount));
        }
        canvas.icon("trash-2", cx, cy, 14f, Colors.lerp(Palette.TEXT_3, Palette.PINK, amount));
    }

    private void closeButton(UiContext ui, GuiPainter canvas, boolean interactive) {
        float size = 30f;
        // This rectangle must match the one recomputed in mouseDown, which has no other link to
        // this drawing.
        float bx = px + pw - 20f - size;
        float by = py + 20f;
        boolean hovered = interactive && ui.hover(closeKey, bx, by, size, size, UiContext.CursorType.HAND);
        float hv = closeHover.target(hovered ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
        canvas.circle(bx + size / 2f, by + size / 2f, size / 2f, Colors.withAlpha(0xFFFFFFFF, 0.05f + 0.08f * hv));
        canvas.icon("x", bx + size / 2f, by + size / 2f, 15f, Colors.lerp(Palette.TEXT_2, Palette.TEXT, hv));
    }

    private void footer(UiContext ui, GuiPainter canvas, boolean interactive) {
        float fy = py + ph - FOOTER;
        canvas.rect(px + PAD, fy, pw - PAD * 2f, 1f, 0x12FFFFFF);
        float cy = fy + FOOTER / 2f;

        String add = "Add player";
        float addLabel = 12.5f;
        addH = 34f;
        // Sized to the label.
        addW = canvas.textWidth(FontWeight.SEMIBOLD, add, addLabel) + 48f;
        addX = px + PAD;
        addY = cy - addH / 2f;
        boolean hovered = interactive && ui.hover(addKey, addX, addY, addW, addH, UiContext.CursorType.HAND);
        float hv = addHover.target(hovered ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
        canvas.glow(addX, addY, addW, addH, addH / 2f, 18f, Colors.withAlpha(Palette.MAGENTA, 0.18f + 0.22f * hv));
        canvas.roundRectGradient(addX, addY, addW, addH, addH / 2f, 135f, Palette.INDIGO, Palette.MAGENTA);
        canvas.roundRectCorners(addX, addY, addW, addH, addH / 2f,
                0x33FFFFFF, 0x14FFFFFF, 0x00FFFFFF, 0x00FFFFFF);
        canvas.icon("plus", addX + 20f, cy, 14f, Palette.TEXT);
        canvas.text(FontWeight.SEMIBOLD, add, addX + 34f, cy, addLabel,
                Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

        float right = px + pw - PAD;
        String hint = "to go back";
        float hintSize = 11f;
        float hintWidth = canvas.textWidth(FontWeight.MEDIUM, hint, hintSize);
        canvas.text(FontWeight.MEDIUM, hint, right, cy, hintSize,
                Palette.TEXT_3, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
        // The cap's left edge is placed 32 plus 8 pixels left of the hint text, rather than from
        // keyCap's returned width.
        Widgets.keyCap(canvas, "Esc", right - hintWidth - 8f - 32f, cy, 9.5f, Palette.TEXT_2);
    }

    /**
     * Handles a press: fields not under the cursor lose focus, a press outside the panel closes
     * it, and a press inside goes to the close button, the add button or the list.
     */
    void mouseDown(float mx, float my, int button) {
        if (closing) {
            return;
        }

        // Blurring runs before anything else, so even a press that closes the panel or hits a
        // button unfocuses every field not under the cursor.
        for (Row row : lines) {
            if (!row.fromField.contains(mx, my)) {
                row.fromField.blur();
            }
            if (row.toField != null && !row.toField.contains(mx, my)) {
                row.toField.blur();
            }
        }
        // Any press outside the panel rectangle, edges inclusive, dismisses it.
        if (mx < px || mx > px + pw || my < py || my > py + ph) {
            close();
            return;
        }

        float size = 30f;
        float bx = px + pw - 20f - size;
        float by = py + 20f;
        if (mx >= bx && mx <= bx + size && my >= by && my <= by + size) {
            close();
            return;
        }
        if (mx >= addX && mx <= addX + addW && my >= addY && my <= addY + addH) {
            add();
            SoundPlayer.play(UiSound.CLICK);
            return;
        }
        // Presses in the header or footer that miss both buttons stop here, so a row scrolled
        // under either band cannot take the press.
        if (my < listTop || my > listBottom) {
            return;
        }

        // The first hit wins, and a field that takes the press ends the search. Deleting a row
        // returns at once, which also keeps the loop from continuing over the changed list.
        for (Row row : lines) {
            if (row.fromField.mouseDown(mx, my)) {
                return;
            }
            if (row.toField != null && row.toField.mouseDown(mx, my)) {
                return;
            }
            float cx = px + pw - PAD - TRASH / 2f;
            // Uses row.y from the last render, so the trash hit box follows the scrolled position.
            float cy = row.y + LINE / 2f;
            if (Math.abs(mx - cx) <= TRASH / 2f && Math.abs(my - cy) <= TRASH / 2f) {
                lines.remove(row);
                save();
                SoundPlayer.play(UiSound.TOGGLE_OFF);
                return;
            }
        }
    }

    void mouseDrag(float mx, float my) {
        for (Row row : lines) {
            row.fromField.mouseDrag(mx, my);
            if (row.toField != null) {
                row.toField.mouseDrag(mx, my);
            }
        }
    }

    void mouseUp() {
        for (Row row : lines) {
            row.fromField.mouseUp();
            if (row.toField != null) {
                row.toField.mouseUp();
            }
        }
    }

    void scroll(double amount) {
        // Each scroll unit moves the target 40 pixels, with positive amounts moving toward the
        // top. The spring then eases the view toward the clamped target.
        scrollTarget = (float) Math.max(0, Math.min(maxScroll, scrollTarget - amount * 40f));
    }

    void keyPressed(int key) {
        for (Row row : lines) {
            // A focused field receives every key, including Escape and Enter. Those keys only
            // close the panel or add a row when no field is focused.
            if (row.fromField.focused()) {
                row.fromField.keyPressed(key);
                return;
            }
            if (row.toField != null && row.toField.focused()) {
                row.toField.keyPressed(key);
                return;
            }
        }
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> close();
            // A return with no field focused opens the next line.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                add();
                SoundPlayer.play(UiSound.CLICK);
            }
            default -> {
            }
        }
    }

    void charTyped(int codepoint) {
        for (Row row : lines) {
            // Offers the character to each field in turn and stops at the first one that reports
            // consuming it.
            if (row.fromField.charTyped(codepoint)) {
                return;
            }
            if (row.toField != null && row.toField.charTyped(codepoint)) {
                return;
            }
        }
    }
}
