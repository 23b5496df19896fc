/*
 * Drives a modal for importing a config from one of three sources: pasted clipboard text, a file
 * chosen in a native picker, or a five-digit share code looked up through ShareCodes. Each
 * successful source goes through offer(), which makes the entry the single pending import and
 * fades in a preview card. body() renders the paste box, digit pad and card each frame and records
 * geometry that press() later hit-tests. Key, typed and press handlers change the shared paste,
 * lookup and ready state. submit() closes the modal and hands the entry, with its file when there
 * is one, to the consumer given at construction.
 */
package dev.bellevo.config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.class_310;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.i18n.Translator;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;

import org.jspecify.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * **Import a config** — paste a Bellevo config code, pick a config file, or look one up by a
 * five-digit share code. Once something resolves, a preview card shows what will be added.
 *
 * <p>Paste and share-code lookup run the real logic ({@link ConfigStore#read} / {@link ShareCodes}).
 * A share-code lookup needs a server; when there is none the pad is dimmed and says so.
 */
final class ConfigImportScreen extends Modal {

    /**
     * Handed to the add consumer; file is the picked path for a file import and null for a pasted
     * or share-code import.
     */
    record PendingImport(Config entry, @Nullable Path file) {
    }

    /** What the paste box shows for the clipboard. */
    private enum PasteState {
        /**
         * NONE draws the dashed idle box, OK follows a successful paste, NOT_A_CONFIG follows a
         * failed paste or an unreadable file; a file pick or found share code puts it back to
         * NONE.
         */
        NONE, OK, NOT_A_CONFIG
    }

    /** Where the share-code lookup stands, for the mode label under the pad. */
    private enum LookupState {
        /**
         * IDLE after any edit, LOOKING from lookUp() until the reply, then FOUND, MISSING or
         * OFFLINE depending on the reply.
         */
        IDLE, LOOKING, FOUND, MISSING, OFFLINE
    }

    // ---- controls --------------------------------------------------------------------------

    private final Painter.Button cancel = new Painter.Button();
    private final Painter.Button confirm = new Painter.Button();
    private final Painter.Button fromFile = new Painter.Button();
    /**
     * Only card() renders this button, so it can only be shown while an entry is pending.
     */
    private final Painter.CircleButton clear = new Painter.CircleButton();

    // ---- the paste cell --------------------------------------------------------------------

    private static final float BOX = 56f;
    /**
     * Identity key that ui.hover uses to track hover for the paste box.
     */
    private final Object boxKey = new Object();
    private final Spring boxHover = Spring.smooth(0f);
    /**
     * Its value is the horizontal offset applied to the whole paste box; failures snap it to 0 and
     * kick it with an impulse of -260 so the box jolts sideways and settles.
     */
    private final Spring shake = new Spring(0f, 1400f, 14f);
    private PasteState pasted = PasteState.NONE;
    /**
     * Length of the stripped clipboard text, shown in the OK line of the paste box.
     */
    private int pastedLength;
    /**
     * Recorded by pasteBox every frame so press() can hit-test the box and digits() can measure
     * the room left for its status text.
     */
    private float boxX, boxY, boxW;

    // ---- the code --------------------------------------------------------------------------

    /** One digit cell, and the gap between cells. */
    private static final float DIGIT_W = 44f;
    private static final float DIGIT_H = 50f;
    private static final float DIGIT_GAP = 8f;
    /**
     * Holds the typed digits; typeDigit caps it at five, while paste() replaces it wholesale with
     * whatever ShareCodes.code returned.
     */
    private final StringBuilder digits = new StringBuilder();
    private LookupState lookup = LookupState.IDLE;
    /**
     * Starts far in the past so the caret is already blinking on the first frame rather than held
     * solid.
     */
    private float typedAt = -10f;
    /**
     * Copied from ui.time in body() so key and typing handlers, which get no UiContext, can stamp
     * typedAt.
     */
    private float time;

    // ---- the preview card ------------------------------------------------------------------

    private static final float CARD = 62f;
    private final Constellations.Look look = new Constellations.Look();
    /**
     * Eases between 0 and 1 to fade and slide the preview card; offer() snaps it to 0 so each new
     * entry animates in again.
     */
    private final Spring readyShown = Spring.smooth(0f);

    /** The entry waiting to be added, and where it came from (a file, or the pasted string). */
    private @Nullable Config ready;
    /**
     * Null unless the pending entry came from a file, which backspace() relies on to tell
     * share-code entries apart.
     */
    private @Nullable Path readyFile;
    /**
     * Source label appended to the card's meta line, such as the file name or the share code.
     */
    private String readyFrom = "";

    /** Set while the native file picker is open on its own thread. */
    private boolean picking;

    /**
     * Called at most once, from submit(), after the modal has begun closing.
     */
    private final Consumer<PendingImport> add;

    /**
     * origin is passed straight to Modal.
     */
    ConfigImportScreen(float[] origin, Consumer<PendingImport> add) {
        super(origin);
        this.add = add;
        // Ask early whether share codes can work, so the pad shows it before the user types.
        ConfigServer.checkStatus(false);
    }

    @Override
    float width() {
        return 480f;
    }

    @Override
    String title() {
        return "Import a config";
    }

    @Override
    @Nullable
    String subtitle() {
        return "Paste a config code someone shared with you, or type a 5-digit share code.";
    }

    /**
     * Without a pending entry the body is 152 tall; with one it grows by the 22 gap plus the 62
     * card, giving 236.
     */
    @Override
    float bodyHeight(GuiPainter gui, float width) {
        // Paste box, label, the digit row and some air, then the card if there is one.
        return 152f + (ready != null ? 22f + CARD : 0f);
    }

    @Override
    void body(UiContext ui, GuiPainter gui, float x, float y, float width, boolean interactive) {
        // Stored for the input handlers before anything is drawn, so a keystroke in the same frame
        // stamps the current time.
        time = ui.time;
        pasteBox(ui, gui, x, y, width, interactive);

        // The label sits 26 below the 56-tall paste box, and the digit row starts 14 below the
        // label.
        float labelY = y + BOX + 26f;
        Painter.label(gui, "OR TYPE A SHARE CODE", x, labelY, Palette.TEXT_3, HorizontalAlign.LEFT);
        digits(gui, x, labelY + 14f, ui.time);

        float shown = readyShown.target(ready != null ? 1f : 0f).update(MotionPreset.TOGGLE.dt(ui.dt));
        if (ready != null && shown > 0.01f) {
            float top = labelY + 14f + DIGIT_H + 22f;
            // The card fades in and slides up into place as it appears.
            gui.pushAlpha(shown);
            gui.push();
            gui.translate(0f, (1f - shown) * 8f);
            card(ui, gui, ready, x, top, width, interactive);
            gui.pop();
            gui.popAlpha();
        } else {
            // Without a card the clear button is not rendered, so it is flagged hidden here
            // instead.
            clear.shown = false;
        }
    }

    // ---- parts -----------------------------------------------------------------------------

    /** The big paste cell: a dashed box with an icon disc and two lines of copy. */
    private void pasteBox(UiContext ui, GuiPainter gui, float x, float y, float width, boolean interactive) {
        boxX = x;
        boxY = y;
        boxW = width;

        // Hover only counts while the modal is interactive, so a closing or covered modal never
        // lights the box.
        boolean hovered = interactive
                && ui.hover(boxKey, x, y, width, BOX, UiContext.CursorType.HAND);
        float hover = boxHover.target(hovered ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
        // The shake translate covers icon, text and keycap alike and is undone by the pop at the
        // end.
        float sh = shake.update(MotionPreset.TOGGLE.dt(ui.dt));
        gui.push();
        gui.translate(sh, 0f);

        float radius = 16f;
        float cy = y + BOX / 2f;
        // Error and success states share one tint variable, which feeds the fill, outline and icon
        // disc.
        int tint = pasted == PasteState.NOT_A_CONFIG ? 0xFFFF8BA7 : Palette.MAGENTA;

        if (pasted == PasteState.NONE) {
            // The dashes march while the box is hovered; reduced motion holds them still.
            gui.roundRect(x, y, width, BOX, radius, Colors.withAlpha(0xFFFFFFFF, 0.03f + 0.03f * hover));
            // The march offset is scaled by hover, so with hover at 0 the dashes stand still even
            // while time advances.
            float march = MotionPreset.reduced() ? 0f : ui.time * 8f * hover;
            Painter.dashed(gui, x + 0.5f, y + 0.5f, width - 1f, BOX - 1f, radius, 6f, 5f, 1.2f,
                    Colors.withAlpha(Colors.lerp(0xFFFFFFFF, Palette.PURPLE,
                            hover), 0.22f + 0.22f * hover), march);
        } else {
            gui.roundRect(x, y, width, BOX, radius, Colors.withAlpha(tint, 0.08f + 0.04f * hover));
            gui.roundRectOutline(x, y, width, BOX, radius, 1f,
                    Colors.withAlpha(tint, 0.45f + 0.2f * hover));
        }

        String icon = switch (pasted) {
            case NONE -> "clipboard-paste";
            case OK -> "check";
            case NOT_A_CONFIG -> "circle-alert";
        };
        // 16 of padding plus the 16 radius of the icon disc puts its centre 32 in from the left
        // edge.
        float ix = x + 16f + 16f;
        gui.circle(ix, cy, 16f,
                pasted == PasteState.NONE ? Colors.withAlpha(0xFFFFFFFF, 0.06f + 0.04f * hover)
                        : Colors.withAlpha(tint, 0.18f));
        gui.icon(icon, ix, cy, 15f,
                pasted == PasteState.NONE ? Colors.lerp(Palette.TEXT_2, Palette.TEXT, hover)
                        : pasted == PasteState.OK ? AccentTheme.tint(0xFFE4C9FF) : 0xFFFF8BA7);

        String title = switch (pasted) {
            case NONE -> "Paste a config code";
            case OK -> "Config code pasted";
            case NOT_A_CONFIG -> "That isn't a Bellevo config code";
        };
        String line = switch (pasted) {
            case NONE -> "Click here or press Ctrl+V";
            case OK -> pastedLength + " letters  ·  click to paste another";
            case NOT_A_CONFIG -> "Copy one with Export in Bellevo, then paste it here";
        };

        float tx = ix + 16f + 14f;
        // Text width is what remains after the icon column, 16 of right padding and 64 kept clear
        // for the keycap.
        float tw = width - (tx - x) - 16f - 64f;
        gui.text(FontWeight.MEDIUM, TextWrapper.ellipsize(FontWeight.MEDIUM, title, 13f, tw, 0f),
                tx, cy - 8f, 13f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        gui.text(FontWeight.REGULAR, TextWrapper.ellipsize(FontWeight.REGULAR, line, 11.5f, tw, 0f),
                tx, cy + 10f, 11.5f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

        // A keycap on the right suggests the shortcut.
        float kw = gui.textWidth(FontWeight.SEMIBOLD, "Ctrl V", 10.5f) + 12f;
        // The keycap is at least 20.5 wide; a measured width kw above that pushes it further left
        // so it still ends 16 from the right edge.
        Widgets.keyCap(gui, "Ctrl V", x + width - 16f - Math.max(20.5f, kw), cy, 10.5f,
                Colors.lerp(Palette.TEXT_3, Palette.TEXT_2, hover));
        gui.pop();
    }

    /** The five-digit row and, beside it, what that code is doing. */
    private void digits(GuiPainter gui, float x, float top, float time) {
        // Without a server there is nothing for a digit to do, so the row is dimmed whole.
        boolean available = ConfigServer.shareCodes() || ConfigServer.unknown();
        int n = digits.length();
        float cy = top + DIGIT_H / 2f;

        // The row is dimmed only when share codes are unavailable and nothing has been typed, so a
        // pasted or partly typed code still shows at full strength.
        gui.pushAlpha(available || n > 0 ? 1f : 0.55f);
        for (int i = 0; i < 5; i++) {
            float bx = x + i * (DIGIT_W + DIGIT_GAP);
            // The caret cell is the first empty one; with five digits typed no cell matches, and
            // none is marked while a lookup runs.
            boolean next = i == n && lookup != LookupState.LOOKING;
            boolean filled = i < n;
            // Outline priority: a found or failed lookup colours every cell, otherwise the caret
            // cell is highlighted, then filled cells, then empty ones.
            int line = lookup == LookupState.FOUND ? Colors.withAlpha(AccentTheme.tint(0xFFE4C9FF), 0.6f)
                    : lookup == LookupState.MISSING || lookup == LookupState.OFFLINE
                    ? Colors.withAlpha(0xFFFF8BA7, 0.55f)
                    : next ? Colors.withAlpha(Palette.MAGENTA, 0.6f)
                    : filled ? 0x30FFFFFF : 0x1CFFFFFF;

            gui.roundRect(bx, top, DIGIT_W, DIGIT_H, 12f, filled ? 0x14FFFFFF : 0x0AFFFFFF);
            gui.roundRectOutline(bx, top, DIGIT_W, DIGIT_H, 12f, 1f, line);

            if (filled) {
                gui.text(FontWeight.SEMIBOLD, String.valueOf(digits.charAt(i)), bx + DIGIT_W / 2f, cy, 21f,
                        Palette.TEXT, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            } else if (next) {
                // The caret blinks, held solid for half a second after each keystroke.
                float since = time - typedAt;
                // Solid for 0.5 s after a keystroke, then a cosine starting at full: at since 0.5
                // alpha is 1, near since 1.07 it reaches 0, and the cycle repeats about every 1.14
                // s.
                float blink = since < 0.5f || MotionPreset.reduced() ? 1f
                        : 0.5f + 0.5f * (float) Math.cos((since - 0.5f) * 5.5f);
                gui.roundRect(bx + DIGIT_W / 2f - 0.8f, cy - 10f, 1.6f, 20f, 0.8f,
                        Colors.withAlpha(Palette.MAGENTA, Math.max(0f, blink)));
            }
        }
        gui.popAlpha();

        // What the code is doing, to the right of the row.
        float sx = x + 5 * DIGIT_W + 4 * DIGIT_GAP + 18f;
        int color = Palette.TEXT_3;
        String say;
        switch (lookup) {
            case LOOKING -> {
                // Three dots pulse while the lookup runs.
                for (int i = 0; i < 3; i++) {
                    // Each dot lags the previous by 0.9 rad, so the pulse travels left to right.
                    float phase = MotionPreset.reduced() ? 0.5f
                            : (float) (0.5 + 0.5 * Math.sin(time * 4.2f - i * 0.9f));
                    gui.circle(sx + 4f + i * 11, cy, 2.6f + 0.8f * phase,
                            Colors.withAlpha(AccentTheme.tint(0xFFE4C9FF), 0.25f + 0.6f * phase));
                }
                gui.text(FontWeight.MEDIUM, "Looking it up", sx + 36f, cy, 11.5f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
                // Returns early because the looking-up text is already drawn and the status text
                // below does not apply.
                return;
            }
            case FOUND -> {
                color = AccentTheme.tint(0xFFE4C9FF);
                say = "Found it";
            }
            case MISSING -> {
                color = 0xFFFF8BA7;
                say = "No config has this code";
            }
            case OFFLINE -> {
                // "Can't reach" is not "code is dead", and the two ask different things of the user.
                color = 0xFFFF8BA7;
                say = "Can't reach the Bellevo server";
            }
            // Covers IDLE, whose hint depends on whether the server can serve share codes.
            default -> say = available ? "Made with Export → Share code" : "Comes with the Bellevo server";
        }
        if (lookup == LookupState.FOUND) {
            gui.icon("check", sx + 6f, cy, 13f, color);
            sx += 18f;
        }
        // The status text may run as far as the paste box's right edge, which is recorded from the
        // previous pasteBox call in the same frame.
        float room = boxX + boxW - sx;
        gui.text(FontWeight.MEDIUM, TextWrapper.ellipsize(FontWeight.MEDIUM, say, 11.5f, room, 0f),
                sx, cy, 11.5f, color, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
    }

    /** The card for whatever is waiting to be added. */
    private void card(UiContext ui, GuiPainter gui, Config entry, float x, float y, float width,
                      boolean interactive) {
        gui.rect(x, y - 11f, width, 1f, 0x12FFFFFF); // the divider above the card
        // The card sits 11 below y, mirroring the divider drawn 11 above it.
        float top = y + 11f;
        gui.roundRect(x, top, width, CARD, 16f, Colors.withAlpha(entry.accent(), 0.08f));
        gui.roundRectOutline(x, top, width, CARD, 16f, 1f,
                Colors.withAlpha(Colors.lerp(entry.accent(), 0xFFFFFFFF, 0.25f), 0.4f));

        float size = 46f;
        float tx = x + 8f;
        // The constellation preview is clipped to a 46-unit rounded square inset 8 from the card's
        // top-left.
        gui.pushClip(tx, top + 8f, size, size, 12f);
        look.time = ui.time;
        look.fill = true;
        look.hover = 0.4f;
        look.starScale = 0.7f;
        Constellations.draw(gui, entry, tx, top + 8f, size, size, look);
        gui.popClip();
        gui.roundRectOutline(tx, top + 8f, size, size, 12f, 1f, 0x22FFFFFF);

        float nx = tx + size + 14f;
        float cy = top + CARD / 2f;
        // 46 is reserved at the right for the clear button.
        float nw = width - (nx - x) - 46f;
        Translator.pause();
        gui.text(FontWeight.SEMIBOLD, TextWrapper.ellipsize(FontWeight.SEMIBOLD, entry.name, 14f, nw, 0f),
                nx, cy - 9f, 14f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        Translator.resume();

        // The fixed words pass through tr one by one before being joined with the author and
        // source, and the joined line is drawn inside pause/resume.
        String meta = Translator.tr(Painter.modules(entry.moduleCount())) + "  ·  " + Translator.tr("by") + " "
                + entry.author + "  ·  " + readyFrom;
        Translator.pause();
        gui.text(FontWeight.REGULAR, TextWrapper.ellipsize(FontWeight.REGULAR, meta, 11.5f, nw, 0f),
                nx, cy + 10f, 11.5f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        Translator.resume();

        // Centred 25 in from the card's right edge, level with the card's vertical centre.
        clear.render(ui, x + width - 12f - 13f, cy, 26f, "x", false, 0, 1f, interactive);
    }

    // ---- footer ----------------------------------------------------------------------------

    @Override
    void footer(UiContext ui, GuiPainter gui, float left, float right, float cy, boolean interactive) {
        // "From a file" hangs off the left edge, kept well away from Cancel; the real actions are right.
        fromFile.render(ui, left - 10f, cy, 34f, "file-up", "From a file",
                Painter.ButtonStyle.TEXT, interactive && !picking);

        // Add is measured first so it can sit flush right, with Cancel placed 8 to its left.
        float aw = Painter.Button.width(gui, "plus", "Add to library", 34f);
        if (ready != null) {
            confirm.render(ui, right - aw, cy, 34f, "plus", "Add to library",
                    Painter.ButtonStyle.PRIMARY, interactive);
        } else {
            // Nothing to add yet, so the button is drawn disabled.
            Modal.disabled(ui, confirm, right - aw, cy, 34f, "plus", "Add to library");
        }
        float cw = Painter.Button.width(gui, null, "Cancel", 34f);
        cancel.render(ui, right - aw - 8f - cw, cy, 34f, null, "Cancel",
                Painter.ButtonStyle.TEXT, interactive);
    }

    // ---- input -----------------------------------------------------------------------------

    /** Ctrl+V and clicks on the paste box land here: the clipboard, whatever shape it is in. */
    void paste() {
        // Clipboard handling order: a share code wins, then a config string, otherwise the paste
        // is rejected.
        String text = ConfigStore.clipboard();
        String code = ShareCodes.code(text);
        if (code != null) {
            // It was a share code on the clipboard, so treat it as one.
            digits.setLength(0);
            digits.append(code);
            typedAt = time;
            // A pasted share code starts its lookup at once, without waiting for typed digits.
            lookUp();
            return;
        }
        Config entry = ConfigStore.read(text);
        if (entry == null) {
            pasted = PasteState.NOT_A_CONFIG;
            // snap(0f) resets the spring before the kick, so repeated failures jolt the same way
            // every time.
            shake.snap(0f).impulse(-260f);
            SoundPlayer.play(UiSound.DENY);
            // A bad paste must not throw away a file pick or found share code that was still waiting.
            if (readyFile == null && lookup != LookupState.FOUND) {
                ready = null;
            }
            return;
        }
        pasted = PasteState.OK;
        pastedLength = text.strip().length();
        offer(entry, null, Translator.tr("pasted"));
        // A successful paste clears the digit pad and its status so only one source is on screen.
        digits.setLength(0);
        lookup = LookupState.IDLE;
        SoundPlayer.play(UiSound.SELECT);
    }

    private void offer(Config entry, @Nullable Path file, String from) {
        ready = entry;
        readyFile = file;
        readyFrom = from;
        readyShown.snap(0f);
    }

    private void lookUp() {
        // The code is captured now so the reply can be matched against whatever the pad holds when
        // it arrives.
        String code = digits.toString();
        lookup = LookupState.LOOKING;
        ShareCodes.fetch(code, (entry, problem) -> {
            // A reply arriving after the modal closed, or after the code changed under it, is ignored.
            if (closing() || !code.contentEquals(digits)) {
                return;
            }
            if (entry == null) {
                // Only a problem equal to "offline" counts as unreachable; any other failure reads
                // as an unknown code.
                lookup = "offline".equals(problem) ? LookupState.OFFLINE : LookupState.MISSING;
                SoundPlayer.play(UiSound.DENY);
                return;
            }
            lookup = LookupState.FOUND;
            pasted = PasteState.NONE; // one source is on screen at a time
            offer(entry, null, Translator.tr("share code") + " " + code);
            SoundPlayer.play(UiSound.SELECT);
        });
    }

    /** Types one pad digit; the fifth one starts the lookup. */
    private void typeDigit(char digit) {
        // A sixth digit, or any digit while a lookup is in flight, is refused with the deny sound.
        if (digits.length() >= 5 || lookup == LookupState.LOOKING) {
            SoundPlayer.play(UiSound.DENY);
            return;
        }
        digits.append(digit);
        typedAt = time;
        lookup = LookupState.IDLE; // an edit un-says whatever the last code said
        SoundPlayer.play(UiSound.TYPE);
        // Reaching five digits triggers the lookup automatically, so no separate confirm key
        // exists for the pad.
        if (digits.length() == 5) {
            lookUp();
        }
    }

    private void backspace() {
        if (digits.isEmpty()) {
            return;
        }
        digits.setLength(digits.length() - 1);
        typedAt = time;
        // The pending entry is dropped only when it came from a found share code, meaning no file
        // and no paste; a file or pasted entry survives editing the pad.
        if (lookup == LookupState.FOUND && ready != null && readyFile == null && pasted != PasteState.OK) {
            ready = null; // the code that produced it is being taken back
        }
        lookup = LookupState.IDLE;
        SoundPlayer.play(UiSound.TYPE, 0.9f);
    }

    /** Opens the native picker off the render thread — it blocks until the user answers. */
    private void chooseFile() {
        // Guards against a second picker thread; the footer button is also disabled while this is
        // set.
        if (picking) {
            return;
        }
        picking = true;
        SoundPlayer.play(UiSound.CLICK);
        Thread thread = new Thread(() -> {
            String picked = null;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // Two pattern filters, flipped so the buffer reads from its start.
                PointerBuffer filters = stack.mallocPointer(2);
                filters.put(stack.UTF8("*.json"));
                filters.put(stack.UTF8("*.txt"));
                filters.flip();
                Path folder = ConfigStore.folder();
                // A trailing separator marks the start path as a directory.
                String start = Files.isDirectory(folder) ? folder + File.separator : "";
                picked = TinyFileDialogs.tinyfd_openFileDialog(
                        Translator.tr("Import a config"), start, filters,
                        Translator.tr("Bellevo configs (JSON)"), false);
            } catch (Throwable t) {
                VisualManager.LOGGER.warn("Could not open the file picker", t);
            }
            // Copied into an effectively final local so the lambda can capture it.
            String chosen = picked;
            // The result is handed to class_310.method_1551().execute rather than applied on the
            // picker thread.
            class_310.method_1551().execute(() -> {
                picking = false;
                // A blank path or an already closing modal discards the pick.
                if (chosen != null && !chosen.isBlank() && !closing()) {
                    file(Path.of(chosen));
                }
            });
        }, "Bellevo Config Picker");
        // Daemon so a picker left open does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads a chosen file, falling back to the shake for anything it cannot parse. */
    void file(Path path) {
        try {
            // Files above 8388608 bytes take the same rejection path as an unparsable file.
            if (Files.size(path) > 8388608L) {
                throw new IllegalArgumentException("too large");
            }
            Config entry = ConfigStore.read(Files.readString(path, StandardCharsets.UTF_8));
            if (entry != null) {
                offer(entry, path, path.getFileName().toString());
                // A file entry replaces any paste state.
                pasted = PasteState.NONE;
                SoundPlayer.play(UiSound.SELECT);
                return;
            }
        } catch (Exception e) {
            VisualManager.LOGGER.warn("Could not read config file {}: {}", path, e.toString());
        }
        // Reached both when read() returns null and when anything above throws.
        pasted = PasteState.NOT_A_CONFIG;
        shake.snap(0f).impulse(-260f);
        SoundPlayer.play(UiSound.DENY);
    }

    @Override
    boolean press(float mx, float my) {
        // Clear wipes every source at once: entry, file, paste state, digits and lookup.
        if (clear.hit(mx, my)) {
            clear.press();
            ready = null;
            readyFile = null;
            pasted = PasteState.NONE;
            digits.setLength(0);
            lookup = LookupState.IDLE;
            SoundPlayer.play(UiSound.TOGGLE_OFF);
            return true;
        }
        // Hit-tests the box's recorded rectangle, ignoring any shake offset.
        if (mx >= boxX && mx <= boxX + boxW && my >= boxY && my <= boxY + BOX) {
            paste();
            return true;
        }
        if (fromFile.hit(mx, my)) {
            fromFile.press();
            chooseFile();
            return true;
        }
        if (cancel.hit(mx, my)) {
            close();
            SoundPlayer.play(UiSound.COLLAPSE);
            return true;
        }
        if (confirm.hit(mx, my)) {
            confirm.press();
            submit();
            return true;
        }
        return false;
    }

    @Override
    void submit() {
        Config entry = ready;
        // The closing check keeps a second click or Enter from submitting the same entry twice.
        if (entry == null || closing()) {
            SoundPlayer.play(UiSound.DENY);
            return;
        }
        // The modal starts closing before the consumer runs, so a late share-code reply is ignored
        // by its closing() check.
        close();
        add.accept(new PendingImport(entry, readyFile));
    }

    @Override
    boolean key(int key, boolean control) {
        // Ctrl+V is handled here; a bare V falls through to typed() and is ignored.
        if (control && key == GLFW.GLFW_KEY_V) {
            paste();
            return true;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            backspace();
            return true;
        }
        return false;
    }

    @Override
    void typed(int codepoint) {
        // Only ASCII digits reach the pad; every other codepoint is ignored.
        if (codepoint >= '0' && codepoint <= '9') {
            typeDigit((char) codepoint);
        }
    }

    /** Dev only: feeds a share code in as if typed, or any other text in as if pasted. */
    void dev(String value) {
        // A share code is fed in character by character through typeDigit, so the fifth character
        // starts the lookup as typing would.
        if (ShareCodes.code(value) != null) {
            digits.setLength(0);
            for (char ch : value.strip().toCharArray()) {
                typeDigit(ch);
            }
        } else {
            // The value is given to ConfigStore.dryClipboard before paste(), which reads
            // ConfigStore.clipboard().
            ConfigStore.dryClipboard(value);
            paste();
        }
    }
}
