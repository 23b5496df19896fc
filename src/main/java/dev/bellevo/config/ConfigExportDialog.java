/*
 * Draws a modal with one row for each way of exporting a config and sends clicks on those rows
 * back to the owner through ExportActions. The config is encoded once when the dialog opens. body
 * lays out the code row, the share-code row, the file row and, only while the server is online,
 * the publish row; press then checks each button with hit. Clicks record a time, and later frames
 * compare ctx.time against it to show a "Copied" or "Saved" state for 1.6 seconds. The share code
 * comes from a request whose callback fills shared or problem, and shareRow reads these on every
 * frame.
 */
package dev.bellevo.config;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.i18n.Translator;
import dev.bellevo.profile.Format;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

import org.jspecify.annotations.Nullable;

/** How the open config leaves the mod: copied as code, written to a file, or
 * published to Discover. */
final class ConfigExportDialog extends Modal {
    /** What the dialog hands back to its owner. */
    interface ExportActions {
        /** The code went onto the clipboard. */
        void copied(Config entry);
        /** Save it as a file in the configs folder. */
        void saveFile(Config entry);
        /** Publish or unpublish it; the point is the centre of the clicked button. */
        void publish(Config entry, float centerX, float centerY);
    }

    /** Height of one option row. */
    private static final float ROW = 60.f;
    /** Height of the box that shows the code. */
    private static final float CODE_BOX = 34.f;

    final Config entry;
    private final ExportActions actions;
    /**
     * Encoded once in the constructor, so the length shown and the text in the box stay those of
     * the config as it was when the dialog opened.
     */
    private final String code;

    private final Painter.Button copy = new Painter.Button();
    private final Painter.Button share = new Painter.Button();
    private final Painter.CircleButton copyShare = new Painter.CircleButton();
    private final Painter.Button file = new Painter.Button();
    private final Painter.Button publish = new Painter.Button();
    private final Painter.Button done = new Painter.Button();

    /**
     * These start far in the past so the 1.6 s windows begin closed: with ctx.time at 0, 0 -
     * (-100) = 100, well past 1.6, so the buttons open as Copy and Save.
     */
    private float copiedAt = -100.f;
    private float shareCopiedAt = -100.f;
    private float savedAt = -100.f;

    /** The share code, reused if this config got one before. */
    private ShareCodes.@Nullable ShareCode shared;
    /**
     * True from askCode until the server's callback runs. While it is set, the row shows a spinner
     * instead of a button and a second ask is ignored.
     */
    private boolean asking;
    /** Why the last ask failed, kept so the row can explain it. */
    private @Nullable String problem;
    /**
     * The last frame time seen by body. copyCode and press record times with it because they get
     * no UiContext.
     */
    private float time;

    ConfigExportDialog(float[] origin, Config entry, ExportActions actions) {
        super(origin);
        this.entry = entry;
        this.actions = actions;
        this.code = ConfigStore.encode(entry);
        this.shared = ShareCodes.known(entry);
        // Called with false here, while a press on the share button calls it with true just before
        // asking.
        ConfigServer.checkStatus(false);
    }

    @Override float width() { return 520.f; }
    @Override String title() { return "Export \u201c" + entry.name + "\u201d"; }
    @Override @Nullable String subtitle() {
        return "Anyone with Bellevo can import it. Your keybinds and typed text stay yours.";
    }

    /** Publishing needs the Bellevo server to be online. */
    private boolean discover() {
        return ConfigServer.online();
    }

    /** The open config has changes that are not saved yet. */
    private boolean behind() {
        // Only the active config can be behind, and only when ConfigStore reports changes since
        // its last save. In that case body adds a note 30 units tall.
        return ConfigStore.isActive(entry) && ConfigStore.changedSinceSaved();
    }

    @Override float bodyHeight(GuiPainter ignored, float width) {
        // The fixed rows plus the optional ones. The code row ends 98 below top (54 + 34 + 10),
        // and the share and file rows add 60 each to reach 218. For example, online with unsaved
        // changes gives 224 + 60 + 30 = 314, while offline and saved gives 224.
        return 224.f + (discover() ? ROW : 0) + (behind() ? 30 : 0);
    }

    @Override
    void body(UiContext ctx, GuiPainter p, float x, float top, float width,
              boolean interactive) {
        time = ctx.time;
        float right = x + width;
        // The first row sits 4 higher than half a row, at 26 below top, which leaves room for the
        // code box starting at 54.
        float cy = top + ROW / 2 - 4;

        // ── copy the code ────────────────────────────────────────────────
        iconTile(p, x, cy, 36.f, "braces", Palette.MAGENTA, 0.6f);
        words(p, x + 50.f, cy, "Config code",
            code.length() + " letters  ·  the whole config as text",
            Palette.TEXT_2, width - 50.f - 110.f);

        // Compares this frame's time with the time copyCode recorded. If the code was copied at
        // 10.0, the check and "Copied" show until ctx.time reaches 11.6.
        boolean copied = ctx.time - copiedAt < 1.6f;
        float bw = Painter.Button.width(p, copied ? "check" : "copy", copied ? "Copied" : "Copy", 32.f);
        copy.render(ctx, right - bw, cy, 32.f, copied ? "check" : "copy",
            copied ? "Copied" : "Copy",
            copied ? Painter.ButtonStyle.DONE : Painter.ButtonStyle.PRIMARY, interactive);

        // The code itself, cut to fit the box.
        float boxY = top + ROW - 6;
        p.roundRect(x + 50.f, boxY, width - 50.f, CODE_BOX, 10.f, 0x40000000);
        p.roundRectOutline(x + 50.f, boxY, width - 50.f, CODE_BOX, 10.f, 1.f, 0x12FFFFFF);
        // The code is data rather than a phrase, so it is drawn between pause and resume. resume
        // must follow so that later labels are handled as before.
        Translator.pause();
        p.text(FontWeight.MEDIUM, TextWrapper.ellipsize(FontWeight.MEDIUM, code, 11.f,
                width - 50.f - 24.f, 0.02f), x + 62.f, boxY + CODE_BOX / 2, 11.f,
            Colors.withAlpha(Palette.TEXT_2, 0.80f), HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0.02f);
        Translator.resume();

        // Moves top past the box and a 10-unit gap. Every later row is placed from this value.
        top = boxY + CODE_BOX + 10;
        p.rect(x, top, width, 1, 0x10FFFFFF);

        // ── share code ───────────────────────────────────────────────────
        cy = top + ROW / 2;
        shareRow(ctx, p, x, cy, width, interactive);
        top += ROW;
        p.rect(x, top, width, 1, 0x10FFFFFF);

        // ── save as a file ───────────────────────────────────────────────
        cy = top + ROW / 2;
        boolean saved = ctx.time - savedAt < 1.6f;
        iconTile(p, x, cy, 36.f, "file-down", Palette.MAGENTA, 0.35f);
        words(p, x + 50.f, cy, "Save as a file",
            "A .json in your configs folder, with its photo",
            Palette.TEXT_2, width - 50.f - 110.f);
        bw = Painter.Button.width(p, saved ? "check" : null, saved ? "Saved" : "Save", 32.f);
        file.render(ctx, right - bw, cy, 32.f, saved ? "check" : null, saved ? "Saved" : "Save",
            saved ? Painter.ButtonStyle.DONE : Painter.ButtonStyle.QUIET, interactive);
        top += ROW;

        // ── publish on Discover ──────────────────────────────────────────
        if (discover()) {
            p.rect(x, top, width, 1, 0x10FFFFFF);
            cy = top + ROW / 2;
            boolean published = ConfigStore.isShared(entry);
            iconTile(p, x, cy, 36.f, "globe", Palette.MAGENTA, published ? 0.8f : 0.35f);
            words(p, x + 50.f, cy, "Publish in Discover",
                published ? "Everyone can find it  ·  "
                    + ConfigStore.shared().size() + " of 5 published"
                    : "Everyone can find it, with its photo",
                Palette.TEXT_2, width - 50.f - 120.f);
            String label = published ? "Stop" : "Publish";
            bw = Painter.Button.width(p, null, label, 32.f);
            publish.render(ctx, right - bw, cy, 32.f, null, label, Painter.ButtonStyle.QUIET, interactive);
            top += ROW;
        } else {
            // render is not called for the publish button this frame, so its shown flag is cleared
            // here instead.
            publish.shown = false;
        }

        // A note that the export is the saved version, without the unsaved changes.
        if (behind()) {
            // The note is drawn 16 below the last row, inside the 30 units bodyHeight adds. The
            // count picks "change" or "changes".
            int changes = ConfigStore.unsavedChanges();
            p.circle(x + 4, top + 16, 2.6f, AccentTheme.tint(0xFFE4C9FF));
            p.text(FontWeight.REGULAR, TextWrapper.ellipsize(FontWeight.REGULAR, "This is the config as you saved it: save first to take your "
                + changes + (changes == 1 ? " change" : " changes") + " along", 11.5f, width - 14, 0.f),
                x + 14, top + 16, 11.5f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        }
    }

    /** The share-code row: asks the server for a code, then shows it with a
     * copy button. */
    private void shareRow(UiContext ctx, GuiPainter p, float x, float cy,
                          float width, boolean interactive) {
        float right = x + width;
        boolean available = ConfigServer.shareCodes();
        ShareCodes.ShareCode code = this.shared;

        iconTile(p, x, cy, 36.f, "hash", Palette.MAGENTA, code != null ? 0.8f : 0.35f);
        if (code != null) {
            // The code's characters, drawn one by one with a gap between them.
            String digits = code.code();
            // Total width of the digits at size 22, with a 7-unit gap between neighbours and none
            // after the last. Five digits 12 wide each give 5·12 + 4·7 = 88.
            float dw = 0;
            for (int i = 0; i < digits.length(); i++) {
                dw += p.textWidth(FontWeight.BOLD, String.valueOf(digits.charAt(i)), 22.f)
                    + (i < digits.length() - 1 ? 7 : 0);
            }
            p.text(FontWeight.SEMIBOLD, "Share code", x + 50.f, cy - 9, 13.5f, Palette.TEXT,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            p.text(FontWeight.REGULAR, "Lasts until " + until(code.expiresAt()), x + 50.f, cy + 10,
                11.5f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

            boolean copied = ctx.time - shareCopiedAt < 1.6f;
            float bx = right - 16;
            copyShare.render(ctx, bx, cy, 32.f, copied ? "check" : "copy", copied,
                AccentTheme.tint(0xFFE4C9FF), 1.f, interactive);
            // Right-aligns the digits so they end 30 units left of bx, the copy button's x, which
            // itself sits 16 in from the right edge.
            float dx = bx - 16 - 14 - dw;
            Translator.pause();
            for (int i = 0; i < digits.length(); i++) {
                String digit = String.valueOf(digits.charAt(i));
                // Advances by the width p.text returns plus the same 7-unit gap used when
                // measuring, so the digits end where dw predicted.
                dx += p.text(FontWeight.BOLD, digit, dx, cy, 22.f,
                    AccentTheme.tint(0xFFE4C9FF), HorizontalAlign.LEFT, VerticalAlign.MIDDLE) + 7;
            }
            Translator.resume();
            // With a code in hand, the Get code button is not drawn, so its shown flag is cleared
            // and the method returns before the request states below.
            share.shown = false;
            return;
        }

        // Reached only when there is no code. The round copy button is hidden, and the line
        // explains the state in this order: asking, then a failure, then server availability.
        copyShare.shown = false;
        String line;
        int lineColor = Palette.TEXT_2;
        if (asking) {
            line = "Getting a code from the Bellevo server…";
        } else if (problem != null) {
            // "offline" and "slow_down" share one message, and any other reason string falls to
            // the default.
            line = switch (problem) {
                case "offline", "slow_down" -> "Can't reach the Bellevo server: try again in a moment";
                case "too_large" -> "This config is too large for a share code";
                default -> "The server would not make a code";
            };
            lineColor = 0xFFFF8BA7;
        } else if (!available) {
            line = ConfigServer.unknown()
                ? "Asking the Bellevo server…"
                : "A 5-digit code: comes with the Bellevo server";
        } else {
            line = "A 5-digit code anyone can type into Import";
        }
        words(p, x + 50.f, cy, "Share code", line, lineColor, width - 50.f - 120.f);

        // After a failure the button offers a retry.
        String label = problem != null ? "Try again" : "Get code";
        float bw = Painter.Button.width(p, null, label, 32.f);
        // A running request shows a spinner. A failure or an available server gets a live button.
        // Otherwise the button is drawn disabled through Modal.disabled.
        if (asking) {
            // The phase turns once every 1 / 1.4 ≈ 0.71 s. At time 2.0, 2.8 % 1 = 0.8, so the arc
            // starts at 288°. With reduced motion it stays at 0.5, which is 180°.
            float phase = MotionPreset.reduced() ? 0.5f : time * 1.4f % 1.f;
            p.arc(right - bw / 2, cy, 9, 1.6f, phase * 360.f, 100.f,
                Colors.withAlpha(AccentTheme.tint(0xFFE4C9FF), 0.f),
                AccentTheme.tint(0xFFE4C9FF), true);
            share.shown = false;
        } else if (available || problem != null) {
            share.render(ctx, right - bw, cy, 32.f, null, label, Painter.ButtonStyle.QUIET, interactive);
        } else {
            Modal.disabled(ctx, share, right - bw, cy, 32.f, null, label);
        }
    }

    /** Draws a row's title and its second line, each cut to fit the width. */
    private void words(GuiPainter p, float x, float cy, String title, String line,
                       int lineColor, float width) {
        p.text(FontWeight.SEMIBOLD, TextWrapper.ellipsize(FontWeight.SEMIBOLD, title, 13.5f,
            width, 0.f), x, cy - 9, 13.5f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        p.text(FontWeight.REGULAR, TextWrapper.ellipsize(FontWeight.REGULAR, line, 11.5f,
            width, 0.f), x, cy + 10, 11.5f, lineColor, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
    }

    /**
     * Converts epoch milliseconds to a calendar date in the system zone before formatting, so the
     * same expiry can read as a different day in different zones.
     */
    private static String until(long millis) {
        return Format.date(LocalDate
            .ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }

    @Override void footer(UiContext ctx, GuiPainter p, float left, float right,
                          float cy, boolean interactive) {
        float dw = Painter.Button.width(p, null, "Done", 34.f);
        done.render(ctx, right - dw, cy, 34.f, null, "Done", Painter.ButtonStyle.QUIET, interactive);
    }

    /** The code onto the clipboard. */
    void copyCode() {
        ConfigStore.toClipboard(code);
        // Records the time from the last frame, which opens the 1.6 s "Copied" window in body.
        copiedAt = time;
        actions.copied(entry);
        SoundPlayer.play(UiSound.KEY_SET);
    }

    /** Ask the server for a code for this config. */
    void askCode() {
        // Ignores presses while a request is out, so this dialog never runs a second create before
        // the first one's callback clears asking.
        if (asking) return;
        asking = true;
        // Cleared first so the row shows the asking message instead of the old failure.
        problem = null;
        // The callback's problem parameter shadows the field, hence this.problem below. asking is
        // cleared first so both outcomes put a button back in the row.
        ShareCodes.create(entry, (code, problem) -> {
            asking = false;
            if (code == null) {
                this.problem = problem;
                SoundPlayer.play(UiSound.DENY);
                return;
            }
            this.shared = code;
            SoundPlayer.play(UiSound.SELECT);
        });
    }

    @Override boolean press(float mx, float my) {
        if (copy.hit(mx, my)) { copy.press(); copyCode(); return true; }
        if (share.hit(mx, my)) {
            share.press();
            // Refresh the server status before asking.
            ConfigServer.checkStatus(true);
            askCode();
            return true;
        }
        // Also checks shared, since the code to copy is read from it.
        if (copyShare.hit(mx, my) && shared != null) {
            copyShare.press();
            ConfigStore.toClipboard(shared.code());
            shareCopiedAt = time;
            SoundPlayer.play(UiSound.KEY_SET);
            return true;
        }
        // savedAt is recorded before saveFile is called, so "Saved" shows for 1.6 s whatever
        // saveFile does next.
        if (file.hit(mx, my)) { file.press(); savedAt = time; actions.saveFile(entry); return true; }
        if (publish.hit(mx, my)) {
            publish.press();
            // Passes the centre computed from the x, y, w and h the button holds from its last
            // render.
            actions.publish(entry, publish.x + publish.w / 2, publish.y + publish.h / 2);
            return true;
        }
        // Done and submit close the dialog the same way, with the same sound.
        if (done.hit(mx, my)) { close(); SoundPlayer.play(UiSound.COLLAPSE); return true; }
        return false;
    }

    @Override void submit() { close(); SoundPlayer.play(UiSound.COLLAPSE); }

    @Override boolean key(int key, boolean control) {
        // Ctrl+C copies the code.
        if (control && key == 67) { copyCode(); return true; }
        return false;
    }
}
