/*
 * Renders an animated detail panel for one config and turns clicks on it into Action values for
 * the caller. The constructor starts the open spring and runs study(), which sorts the config's
 * toggleable modules by category and into those it would turn on or off compared with the live
 * set. render() runs each frame: it grows the panel out of the origin rectangle, draws the sky
 * with photo and stars, then left() for author, stats and buttons, then right() for the change
 * summary and a scrolling module list. Button positions, hover state and scroll limits stored
 * during render are read by mouseDown() and scroll(), so input is only meaningful after at least
 * one render.
 */
package dev.bellevo.config;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.i18n.Translator;
import dev.bellevo.module.Category;
import dev.bellevo.module.Module;
import dev.bellevo.module.Modules;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.ui.widget.TextField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

final class ConfigDetailPanel {
    /**
     * Inner padding of the panel, also used as the gap between its two columns.
     */
    private static final float PAD = 26f;
    /**
     * Height of every module chip; row spacing below is CHIP + 6.
     */
    private static final float CHIP = 24f;

    final Config entry;
    private final @Nullable EntryCard card;
    /**
     * Start rectangle as {x, y, w, h}; render lerps the panel and the sky from it using indices 0
     * to 3.
     */
    private final float[] origin;
    private final float originRadius;

    private final Spring open = new Spring(0f, 240f, 28f);
    private final Spring scroll = Spring.smooth(0f);
    private final Spring starHover = Spring.smooth(0f);
    private final Constellations.Look look = new Constellations.Look();

    private final Painter.Button primary = new Painter.Button();
    private final Painter.Button second = new Painter.Button();
    private final Painter.Button export = new Painter.Button();
    private final Painter.Button rename = new Painter.Button();
    private final Painter.Button duplicate = new Painter.Button();
    private final Painter.Button delete = new Painter.Button();
    private final Painter.CircleButton close = new Painter.CircleButton();
    private final Painter.Button photo = new Painter.Button();
    private final Painter.CircleButton unphoto = new Painter.CircleButton();
    private final Painter.Button report = new Painter.Button();
    private final Spring reveal = Spring.smooth(0f);
    private final Spring photoHover = Spring.smooth(0f);
    /**
     * Identity key for ctx.hover on the share code; a plain Object keeps it distinct from every
     * other hover key.
     */
    private final Object codeKey = new Object();
    /**
     * A negative codeX means no copyable code was drawn, so mouseDown skips the COPY_CODE hit
     * test.
     */
    private float codeX = -1, codeY, codeW;
    private boolean reported;
    private final Object skyKey = new Object();
    private final List<ModuleGroup> groups = new ArrayList<>();
    /**
     * Modules in this config that are not live now, so loading it would turn them on; off holds
     * the reverse.
     */
    private final List<Module> on = new ArrayList<>();
    private final List<Module> off = new ArrayList<>();
    private ConfigCodec.ChangeSummary changes = ConfigCodec.ChangeSummary.NONE;
    /**
     * NaN makes the first check in right() pass, because any comparison with NaN is false, which
     * forces a fresh study().
     */
    private float studiedAt = Float.NaN;

    private boolean closing;
    private float scrollTarget, maxScroll;
    /**
     * Panel rectangle at its final size, recomputed every render and used by contains() and
     * rect().
     */
    private float px, py, pw, ph;
    private float skyX, skyY, skyW, skyH;
    private float listTop, listBottom, listX, listW;
    /**
     * Index of the hovered constellation star, or -1 when none.
     */
    private int star = -1;
    private float starX, starY;
    /**
     * Chip under the mouse in the previous frame; right() resets it and chip() sets it, and render
     * reads it before right() runs.
     */
    private @Nullable Module chipHover;

    private @Nullable TextField field;
    private String draft = "";

    /**
     * total counts every toggleable module in the category, so group() can print "3 of 10".
     */
    private record ModuleGroup(Category category, List<Module> modules, int total) {}

    /**
     * study() runs here so the module lists exist before the first render.
     */
    ConfigDetailPanel(Config entry, @Nullable EntryCard card, float[] origin, float originRadius) {
        this.entry = entry;
        this.card = card;
        this.origin = origin;
        this.originRadius = originRadius;
        this.open.target(1f);
        study();
    }

    /**
     * Rebuilds groups, on, off and changes from scratch. For each category, only toggleable
     * modules count; a module in entry.modules but not live goes to on, one live but absent goes
     * to off, and one in both or neither goes to neither. For example, a config holding A and B
     * while A and C are live gives on = [B] and off = [C].
     */
    private void study() {
        groups.clear();
        on.clear();
        off.clear();
        // Compares the stored settings with a fresh capture of the current ones.
        changes = ConfigCodec.changes(entry.settings, ConfigCodec.capture());
        Set<String> live = new HashSet<>(ConfigStore.liveModules());
        for (Category category : Category.values()) {
            List<Module> in = new ArrayList<>();
            int total = 0;
            for (Module module : Modules.of(category)) {
                if (!module.toggleable()) continue;
                total++;
                boolean has = entry.modules.contains(module.id());
                if (has) in.add(module);
                if (has && !live.contains(module.id())) on.add(module);
                else if (!has && live.contains(module.id())) off.add(module);
            }
            // Categories with none of the config's modules get no group, so the list only shows
            // non-empty sections.
            if (!in.isEmpty()) groups.add(new ModuleGroup(category, in, total));
        }
    }

    /**
     * Builds a readable list of what differs besides modules, or null when nothing does.
     */
    private static @Nullable String detail(ConfigCodec.ChangeSummary changes) {
        List<String> parts = new ArrayList<>();
        if (changes.settings() > 0) parts.add(Translator.tr(changes.settings() + (changes.settings() == 1 ? " setting" : " settings")));
        if (changes.hud()) parts.add(Translator.tr("HUD layout"));
        if (changes.menuSize()) parts.add(Translator.tr("menu size"));
        if (changes.keys()) parts.add(Translator.tr("keybinds"));
        if (parts.isEmpty()) return null;
        String last = parts.removeLast();
        // The last item is joined with "and", the others with commas. For example, 2 settings, HUD
        // and keys give "2 settings, HUD layout and keybinds", while a single item is returned
        // alone.
        return parts.isEmpty() ? last : String.join(", ", parts) + " " + Translator.tr("and") + " " + last;
    }

    /**
     * Starting to close twice is ignored. An open rename is committed rather than cancelled, since
     * endRename gets false.
     */
    void close() {
        if (closing) return;
        closing = true;
        open.target(0f);
        endRename(false);
    }

    boolean closing() { return closing; }

    /**
     * Closing counts as done once the open spring falls below 0.02, not at exactly zero.
     */
    boolean finished() { return closing && open.value() < 0.02f; }

    @Nullable EntryCard card() { return card; }

    /**
     * Returns a new array each call, so callers may keep or change it.
     */
    float[] rect() { return new float[]{px, py, pw, ph}; }

    /**
     * Centre point of the second button, from its last rendered position.
     */
    float[] secondButton() {
        return new float[]{second.x + second.w / 2f, second.y + second.h / 2f};
    }

    float[] primaryButton() {
        return new float[]{primary.x + primary.w / 2f, primary.y + primary.h / 2f};
    }

    float[] exportButton() {
        return new float[]{export.x, export.y, export.w, export.h};
    }

    void reported() { reported = true; }

    @Nullable TextField field() { return field; }

    /**
     * Starts editing from the current name; the model limits it to 32 characters and turns
     * newlines into spaces, so the name stays on one line.
     */
    void startRename() {
        draft = entry.name;
        field = new TextField(new TextField.TextModel() {
            @Override
            public String get() { return draft; }
            @Override
            public void set(String value) { draft = value.replace('\n', ' '); }
            @Override
            public int maxLength() { return 32; }
            @Override
            public String placeholder() { return "Config name"; }
        });
        field.focus();
        field.selectAll();
    }

    /**
     * Does nothing when no rename is open. Unless cancelled, the draft is handed to
     * ConfigStore.rename, then the field is dropped.
     */
    void endRename(boolean cancel) {
        if (field == null) return;
        if (!cancel) ConfigStore.rename(entry, draft);
        field = null;
    }

    void render(UiContext ctx) {
        GuiPainter canvas = ctx.canvas;
        float time = ctx.time;
        // t is the raw open progress and drives the geometry lerps; a is t clamped to [0, 1] for
        // alpha and the corner radius.
        float t = open.update(MotionPreset.PANEL.dt(ctx.dt));
        float a = Math.max(0f, Math.min(1f, t));
        float screenW = canvas.width();
        float screenH = canvas.height();
        Config entry = this.entry;

        // Side margin is 4.5% of the width clamped to [40, 72], and the width is capped at 920. At
        // 1280x720 the margin is 57.6, so pw = 920; ph = min(586, 624) = 586; px = 180; py =
        // max(64, 360 - 293 + 12) = 79.
        pw = Math.min(920f, screenW - 2 * Math.max(40f, Math.min(72f, screenW * 0.045f)));
        ph = Math.min(586f, screenH - 96f);
        px = screenW / 2f - pw / 2f;
        py = Math.max(64f, screenH / 2f - ph / 2f + 12f);

        // Dim the whole screen in step with a before capturing the backdrop for the panel surface.
        canvas.rect(0, 0, screenW, screenH, Colors.withAlpha(AccentTheme.tint(0xFF04030A), 0.42f * a));
        canvas.captureBackdrop();

        // At t = 0 the panel covers the origin rectangle exactly and at t = 1 its final rectangle.
        float bx = lerp(origin[0], px, t);
        float by = lerp(origin[1], py, t);
        float bw = lerp(origin[2], pw, t);
        float bh = lerp(origin[3], ph, t);
        float radius = lerp(originRadius, 24f, a);
        Widgets.surface(canvas, bx, by, bw, bh, radius, lerp(0.4f, 1f, a), ConfigStore.isActive(entry) ? 0.4f : 0.15f);

        float gap = PAD;
        float left = pw * 0.43f;
        skyX = px + gap;
        skyY = py + gap;
        skyW = left - gap;
        // Sky height follows a 0.72 aspect but never takes more than half the panel.
        skyH = Math.min(skyW * 0.72f, ph * 0.5f);
        float sx = lerp(origin[0], skyX, t);
        float sy = lerp(origin[1], skyY, t);
        float sw = lerp(origin[2], skyW, t);
        float sh = lerp(origin[3], skyH, t);
        boolean content = t > 0.45f;
        // Input is only accepted once the panel is nearly fully open, not closing and not masked
        // by something else.
        boolean enabled = !closing && a > 0.9f && !ctx.masked();

        boolean hoverSky = enabled && ctx.hover(skyKey, sx, sy, sw, sh, UiContext.CursorType.ARROW);

        look.time = time;
        // Unlit stars fade in from t = 0.3 to 1; at t = 0.65 the input is 0.5, smooth gives 0.5,
        // so unlit is 0.15.
        look.unlit = 0.3f * smooth((t - 0.3f) / 0.7f);
        look.hover = hoverSky ? 0.6f : 0.25f;
        // Pointer offset from the sky centre, scaled to [-1, 1] per axis and zero when the sky is
        // not hovered.
        look.pointerX = hoverSky ? Math.max(-1, Math.min(1, (ctx.mouseX - (sx + sw / 2f)) / (sw / 2f))) : 0;
        look.pointerY = hoverSky ? Math.max(-1, Math.min(1, (ctx.mouseY - (sy + sh / 2f)) / (sh / 2f))) : 0;
        look.highlight = chipHover != null ? Constellations.indexOf(chipHover.id()) : -1;
        star = hoverSky ? Constellations.starAt(entry, sx, sy, sw, sh, look, ctx.mouseX, ctx.mouseY, 9) : -1;
        // A hovered chip takes priority for the highlight; the hovered star is used only when no
        // chip is.
        if (star >= 0 && look.highlight < 0) look.highlight = star;

        canvas.pushClip(sx, sy, sw, sh, lerp(originRadius, 16f, a));
        float appear = Photo.appear(entry, true);
        // The plain constellation is drawn only while the photo is not fully shown.
        if (appear < 1f) Constellations.draw(canvas, entry, sx, sy, sw, sh, look);
        // reveal rises while the sky or a chip is hovered and drives both the photo zoom and the
        // star overlay on top of the photo.
        float s = reveal.target((hoverSky || chipHover != null) ? 1f : 0f).update(MotionPreset.HOVER.dt(ctx.dt));
        if (appear > 0f) {
            Photo.draw(canvas, entry, sx, sy, sw, sh, 0, 1.02f + 0.025f * s,
                    look.pointerX * 0.4f, look.pointerY * 0.4f, true, Photo.FadeSide.NONE, 0f);
            if (s > 0.01f) {
                // Darken the photo with the config's night colour, then draw the stars over it
                // with look.night off, restoring it afterwards for the next draw.
                canvas.rect(sx, sy, sw, sh, Colors.withAlpha(entry.night(), 0.62f * s * appear));
                canvas.pushAlpha(s * appear);
                look.night = false;
                Constellations.draw(canvas, entry, sx, sy, sw, sh, look);
                look.night = true;
                canvas.popAlpha();
            }
        }
        if (Photo.importing(entry)) Painter.reading(canvas, sx, sy, sw, sh, time);
        canvas.popClip();
        canvas.roundRectOutline(sx, sy, sw, sh, lerp(originRadius, 16f, a), 1f,
                Colors.withAlpha(0xFFFFFFFF, 0.10f * a));

        // Only the user's own configs get photo buttons; otherwise both are hidden so their hit
        // tests fail.
        if (entry.mine() && content) photoButtons(ctx, canvas, entry, sx, sy, sw, sh, smooth((t - 0.62f) / 0.38f), enabled, hoverSky);
        else {
            photo.shown = false;
            unphoto.shown = false;
        }

        // With a card, the name starts from a point derived from the card origin and slides to its
        // place under the sky; without one it stays put.
        float nameY = lerp(card != null ? origin[1] + 128f + 33f - 10f : skyY + skyH + 34f, skyY + skyH + 34f, t);
        float nameSize = lerp(14.5f, 22f, t);
        float nameX = lerp(origin[0] + 16f, skyX, t);
        // While renaming, the text field is drawn later in place of this label.
        if (field == null) {
            Translator.pause();
            canvas.text(FontWeight.BOLD,
                    TextWrapper.ellipsize(FontWeight.BOLD, entry.name, nameSize, skyW, 0f), nameX, nameY, nameSize,
                    Colors.withAlpha(Palette.TEXT, card != null ? 1f : a),
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE, -0.01f);
            Translator.resume();
        }

        float fade = smooth((t - 0.62f) / 0.38f);
        // Nothing below is drawn until fade is above 0.01, which needs t above about 0.63; star
        // hover is then not updated either.
        if (!content || fade <= 0.01f) return;
        canvas.pushClip(bx, by, bw, bh, radius);
        canvas.pushAlpha(fade);

        if (field != null) field.render(ctx, skyX - 4f, nameY, skyW + 8f, enabled);
        left(ctx, canvas, entry, nameY, time, enabled);
        canvas.popAlpha();

        // The right column starts later, at t = 0.74, and slides in from 14 px to the right as it
        // fades in.
        float f = smooth((t - 0.74f) / 0.26f);
        canvas.push();
        canvas.translate((1f - f) * 14f, 0f);
        canvas.pushAlpha(f);
        right(ctx, canvas, entry, time, enabled);
        canvas.popAlpha();
        canvas.pop();

        canvas.pushAlpha(fade);
        close.render(ctx, px + pw - 20f - 15f, py + 20f + 15f, 30f, "x", false,
                0, 1f, enabled);
        canvas.popAlpha();
        canvas.popClip();

        // No star tooltip when no star is hovered, or when a photo is showing and the star overlay
        // is not revealed past 0.6; starHover eases back to zero instead.
        if (star < 0 || (Photo.appear(entry, true) > 0f && reveal.value() <= 0.6f)) {
            starHover.target(0f).update(MotionPreset.HOVER.dt(ctx.dt));
            return;
        }
        float sHover = starHover.target(1f).update(MotionPreset.HOVER.dt(ctx.dt));
        Module module = Constellations.stars()[star].module;
        // The local array shadows the field, so this.star is used for the index below.
        float[] star = Constellations.position(this.star, sx, sy, sw, sh, look);
        starX = star[0];
        starY = star[1];
        boolean lit = entry.figure().lit[this.star];
        Painter.tooltip(canvas, starX, starY - 6f, Translator.shown(module.name()),
                lit ? "On in this config" : "Off in this config", sHover);
    }

    /**
     * Lays out the left column under the name: author line, up to three description lines, stats
     * and share code, tags, then the action buttons anchored to the panel bottom.
     */
    private void left(UiContext ctx, GuiPainter canvas, Config entry, float nameY, float time, boolean enabled) {
        float x = skyX, w = skyW, y = nameY + 26f;
        Painter.face(canvas, entry.author, x, y - 9f, 18f);
        // Own configs that are saved or authored by the current user read "Made by you" instead of
        // the author name.
        String author = entry.mine() && (entry.source == Config.ConfigSource.SAVED || entry.author.equals(ConfigStore.you()))
                ? Translator.shown("Made by you") : entry.author;
        Translator.pause();
        float aw = canvas.text(FontWeight.MEDIUM, author, x + 26f, y, 12f, Palette.TEXT,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        aw += canvas.text(FontWeight.MEDIUM, "  ·  ", x + 26f + aw, y, 12f, Palette.TEXT_3,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        Translator.resume();
        String date = (entry.mine() ? "edited " + Painter.ago(entry.edited) : "shared " + Painter.ago(entry.created));
        canvas.text(FontWeight.MEDIUM, date, x + 26f + aw, y, 12f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        y += 24f;

        if (!entry.description.isBlank()) {
            Translator.pause();
            List<String> lines = TextWrapper.wrap(FontWeight.REGULAR, entry.description, 12.5f, w, 0f);
            // Description is cut to three wrapped lines; y advances 18 per shown line plus 6.
            for (int i = 0; i < Math.min(3, lines.size()); i++)
                canvas.text(FontWeight.REGULAR, lines.get(i), x, y + i * 18, 12.5f, Palette.TEXT_2,
                        HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            Translator.resume();
            y += (float) (Math.min(3, lines.size()) * 18 + 6);
        }

        boolean shared = ConfigStore.isShared(entry);
        // Stats show for other people's configs and for own configs that are shared.
        if (!entry.mine() || shared) {
            float tx = x;
            canvas.icon("heart", tx + 6f, y, 12f, entry.liked ? Palette.PINK : Palette.TEXT_3);
            Translator.pause();
            tx += 16f + canvas.text(FontWeight.MEDIUM,
                    Translator.tr(Painter.count(entry.likes)) + " " + Translator.plural(entry.likes, "like", "likes"),
                    tx + 16f, y, 11.5f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            canvas.icon("download", tx + 20f, y, 12f, Palette.TEXT_3);
            tx += 30f + canvas.text(FontWeight.MEDIUM,
                    Translator.tr(Painter.count(entry.downloads)) + " "
                            + Translator.plural(entry.downloads, "download", "downloads"),
                    tx + 30f, y, 11.5f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            Translator.resume();
            // Cleared every frame in this branch so a code that stops showing can no longer be
            // clicked.
            codeX = -1f;
            if (shared) {
                CommunityConfigs.SyncState status = CommunityConfigs.status(entry);
                float sep = canvas.text(FontWeight.MEDIUM, "  ·  ", tx, y, 11.5f, Palette.TEXT_3,
                        HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
                // The code is only shown and clickable when the config is online; other states
                // show a note instead.
                if (entry.code != null && status == CommunityConfigs.SyncState.ONLINE) {
                    Translator.pause();
                    float cw = canvas.textWidth(FontWeight.MEDIUM, entry.code, 11.5f);
                    boolean hot = enabled && ctx.hover(codeKey, tx + sep - 4, y - 10, cw + 26, 20,
                            UiContext.CursorType.HAND);
                    canvas.text(FontWeight.MEDIUM, entry.code, tx + sep, y, 11.5f,
                            hot ? AccentTheme.tint(0xFFE4C9FF) : Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
                    Translator.resume();
                    canvas.icon("copy", tx + sep + cw + 9f, y, 10.5f, hot ? AccentTheme.tint(0xFFE4C9FF) : Palette.TEXT_3);
                    // Stores the hit box used by mouseDown: it starts 4 px before the code and is
                    // 26 px wider than it to include the copy icon.
                    codeX = tx + sep - 4;
                    codeY = y;
                    codeW = cw + 26f;
                } else {
                    String note = switch (status) {
                        case WAITING -> "waiting for the server";
                        case REFUSED -> "not online";
                        default -> "going online…";
                    };
                    canvas.text(FontWeight.MEDIUM, note, tx + sep, y, 11.5f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
                }
            }
            y += 22f;
        }

        if (entry.tags.length > 0) {
            StringBuilder tags = new StringBuilder();
            // Tags are joined with a dot separator, skipping it before the first one.
            for (String t : entry.tags) tags.append(tags.isEmpty() ? "" : "  ·  ").append(Translator.tr(t));
            Translator.pause();
            canvas.text(FontWeight.MEDIUM, tags, x, y, 11.5f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            Translator.resume();
        }

        // Main buttons sit on a row 17 px above the bottom padding; a second row of text buttons
        // sits 40 px higher.
        float btnY = py + ph - PAD - 17f;
        float bx = x;
        if (entry.mine()) {
            boolean active = ConfigStore.isActive(entry);
            // Unsaved changes only matter when this config is the active one; then the buttons
            // become Save and Undo.
            boolean dirty = active && ConfigStore.changedSinceSaved();
            if (dirty) {
                bx += primary.render(ctx, bx, btnY, 34f, "save", "Save changes", Painter.ButtonStyle.PRIMARY, enabled) + 8f;
                bx += second.render(ctx, bx, btnY, 34f, "rotate-ccw", "Undo changes", Painter.ButtonStyle.QUIET, enabled) + 8f;
            } else {
                bx += primary.render(ctx, bx, btnY, 34f, active ? "check" : null,
                        active ? "In use" : "Load config",
                        active ? Painter.ButtonStyle.DONE : Painter.ButtonStyle.PRIMARY, enabled) + 8f;
                // Hiding the second button keeps mouseDown from returning REVERT when it is not
                // drawn.
                second.shown = false;
            }
            export.render(ctx, bx, btnY, 34f, "share", "Export", Painter.ButtonStyle.QUIET, enabled);
            float rowY = btnY - 40f;
            float rx = x - 8f;
            rx += rename.render(ctx, rx, rowY, 26f, "pen-line", "Rename", Painter.ButtonStyle.TEXT, enabled);
            rx += duplicate.render(ctx, rx, rowY, 26f, "copy-plus", "Duplicate", Painter.ButtonStyle.TEXT, enabled);
            delete.render(ctx, rx, rowY, 26f, "trash-2", "Delete", Painter.ButtonStyle.DANGER, enabled);
        } else {
            if (entry.own)
                bx += primary.render(ctx, bx, btnY, 34f, "globe", "Yours", Painter.ButtonStyle.DONE, enabled) + 8f;
            else
                bx += primary.render(ctx, bx, btnY, 34f, entry.added ? "check" : "download",
                        entry.added ? "Added" : "Get config",
                        entry.added ? Painter.ButtonStyle.DONE : Painter.ButtonStyle.PRIMARY, enabled) + 8f;
            second.render(ctx, bx, btnY, 34f, "heart", entry.liked ? "Liked" : "Like",
                    entry.liked ? Painter.ButtonStyle.DONE : Painter.ButtonStyle.QUIET, enabled);
            // Overrides the visibility set by render, so Like cannot be clicked on the user's own
            // shared config or before input is enabled.
            second.shown = enabled && !entry.own;
            export.shown = false;
            if (!entry.own)
                report.render(ctx, x - 8f, btnY - 40f, 26f, "flag", reported ? "Reported" : "Report",
                        reported ? Painter.ButtonStyle.DONE : Painter.ButtonStyle.TEXT, enabled && !reported);
            else report.shown = false;
        }
    }

    /**
     * showing fades the photo buttons in; they also brighten while the sky or either button is
     * hovered.
     */
    private void photoButtons(UiContext ctx, GuiPainter canvas, Config entry, float sx, float sy, float sw, float sh,
                              float showing, boolean enabled, boolean hoverSky) {
        if (showing <= 0.01f) {
            photo.shown = false;
            unphoto.shown = false;
            return;
        }
        float near = photoHover.target(hoverSky || photo.hover.value() > 0.5f || unphoto.hover.value() > 0.5f ? 1f : 0f)
                .update(MotionPreset.HOVER.dt(ctx.dt));
        boolean has = entry.photo != null;
        String label = has ? "Change photo" : "Add photo";
        String icon = has ? "image" : "image-plus";
        float h = 30f;
        float w = Painter.Button.width(canvas, icon, label, h);
        float y = sy + sh - 12f - h / 2f;
        // The pill is right-aligned in the sky; when a photo exists it moves left by one button
        // height plus 6 to leave room for the round remove button.
        float bx = sx + sw - 12f - w - (has ? h + 6f : 0f);

        canvas.pushAlpha(showing * (0.78f + 0.22f * near));
        canvas.shadow(bx, y - h / 2f, w, h, h / 2f, 12f, 0f, 0f, 3f, 0x55000000);
        canvas.roundRect(bx, y - h / 2f, w, h, h / 2f, AccentTheme.tint(0xC0120E22));
        // The photo button is disabled while an import for this config is still running.
        photo.render(ctx, bx, y, h, icon, label, Painter.ButtonStyle.QUIET, enabled && !Photo.importing(entry));
        if (has) {
            unphoto.render(ctx, sx + sw - 12f - h / 2f, y, h, "trash-2", false, 0, 1f, enabled);
            // The remove tooltip fades in over the upper part of the hover range, from 0.55 to 1.
            if (unphoto.hover.value() > 0.55f)
                Painter.tooltip(canvas, sx + sw - 12f - h / 2f, y - h / 2f, Translator.shown("Remove photo"), null,
                        (unphoto.hover.value() - 0.55f) / 0.45f);
        } else unphoto.shown = false;
        canvas.popAlpha();
    }

    /**
     * Lays out the right column: a heading on what loading would do, the module chips that would
     * change, then a scrolling, clipped list of all module groups with a scrollbar.
     */
    private void right(UiContext ctx, GuiPainter canvas, Config entry, float time, boolean enabled) {
        // Starts just right of the 43% split used for the sky column and runs to the right
        // padding.
        float x = px + pw * 0.43f + PAD - 4f, w = px + pw - PAD - x;
        float y = py + PAD + 8f;

        // study() is rerun at most once per time unit, so the comparison follows changes to the
        // live modules and settings.
        if (!(time - studiedAt < 1f)) {
            studiedAt = time;
            study();
        }

        // live means the config is active and unchanged, so there is nothing to compare.
        boolean live = ConfigStore.isActive(entry) && !ConfigStore.changedSinceSaved();
        Painter.label(canvas, live ? "IN USE" : (ConfigStore.isActive(entry) ? "IN USE  ·  IF YOU UNDO YOUR CHANGES" : "IF YOU LOAD IT"), x, y, Palette.TEXT_3, HorizontalAlign.LEFT);
        y += 22f;

        boolean none = on.isEmpty() && off.isEmpty();
        // With no module changes, the line depends on whether settings differ; otherwise it counts
        // modules on and off, for example "Turns on 2 and off 1 of your modules".
        String line = live ? "This is the config you are using"
                : none ? (changes.any() ? "The same modules, set differently" : "Exactly what you have now")
                : "Turns on " + on.size() + " and off " + off.size() + " of your modules";
        canvas.text(FontWeight.MEDIUM, line, x, y, 13.5f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        y += 22f;

        String tuned = live ? null : detail(changes);
        if (tuned != null) {
            // The "+ " prefix marks the settings detail as extra to a module change line above it.
            canvas.text(FontWeight.MEDIUM, (none ? "" : "+ ") + tuned, x, y - 4f, 11.5f, Palette.TEXT_2,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            y += 16f;
        }

        // Draws on-chips first, then off-chips, wrapping to at most two rows; the rest is
        // summarised. If 9 chips differ and 6 fit, "+3 more" follows the last chip.
        if (!live && !none) {
            float cx = x, cy = y;
            int rows = 1;
            int drawn = 0;
            List<Module> diff = new ArrayList<>(on);
            diff.addAll(off);
            for (Module module : diff) {
                boolean turning = on.contains(module);
                String name = Translator.shown(module.name());
                float cw = chipWidth(canvas, name);
                // The break happens while on the second row, so at most two rows of chips are
                // drawn.
                if (cx + cw > x + w) {
                    if (rows == 2) break;
                    rows++;
                    cx = x;
                    cy += CHIP + 6f;
                }
                chip(ctx, canvas, module, name, cx, cy, cw, turning ? 1 : -1, false);
                cx += cw + 6f;
                drawn++;
            }
            int extra = diff.size() - drawn;
            if (extra > 0)
                canvas.text(FontWeight.MEDIUM, "+" + extra + " more", cx + 2f, cy + CHIP / 2f, 11f, Palette.TEXT_3,
                        HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            y = cy + CHIP + 14f;
        }

        canvas.rect(x, y, w, 1f, 0x12FFFFFF);
        y += 22f;
        Painter.label(canvas, "WHAT'S INSIDE", x, y, Palette.TEXT_3, HorizontalAlign.LEFT);
        int total = entry.moduleCount();
        int groupCount = groups.size();
        canvas.text(FontWeight.MEDIUM, Painter.modules(total) + " in " + groupCount
                        + (groupCount == 1 ? " category" : " categories"), x + w, y, 11.5f, Palette.TEXT_2,
                HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
        y += 18f;

        listX = x;
        listW = w;
        listTop = y;
        listBottom = py + ph - PAD;
        float content = 0f;
        for (ModuleGroup section : groups) content += groupHeight(canvas, section, w);
        // Scroll range is the total height of all groups less the visible list height, never
        // negative.
        maxScroll = Math.max(0f, content - (listBottom - listTop));
        // Clamps a target set earlier, for example by scrollTo, to the current range.
        scrollTarget = Math.max(0f, Math.min(maxScroll, scrollTarget));
        float amount = scroll.target(scrollTarget).update(MotionPreset.PANEL.dt(ctx.dt));
        chipHover = null;

        canvas.pushClip(x - 8, listTop, w + 16, listBottom - listTop);
        // Groups are stacked from listTop shifted up by the animated scroll amount.
        float gy = listTop - amount;
        for (ModuleGroup section : groups) {
            float h = groupHeight(canvas, section, w);
            // Only groups overlapping the visible list, with 4 px slack, are drawn.
            if (gy + h > listTop - 4f && gy < listBottom + 4f) {
                // Distance to the nearer list edge; groups fade over 40 px. A group whose bottom
                // is 10 px above listTop gets 0 alpha, one 30 px inside gets smooth(1) = 1.
                float fade = Math.min(gy + h - listTop + 10f, listBottom - gy);
                canvas.pushAlpha(smooth(fade / 40f));
                // Chips only react while the mouse is inside the visible list, so clipped chips
                // cannot be hovered.
                group(ctx, canvas, section, x, gy, w, enabled && ctx.mouseY >= listTop && ctx.mouseY <= listBottom);
                canvas.popAlpha();
            }
            gy += h;
        }
        canvas.popClip();

        if (maxScroll > 1f) {
            float track = listBottom - listTop - 8f;
            // Thumb length is the visible share of the track, at least 30 px; with a 400 px list
            // and 800 px of content the track is 392 and the thumb 196.
            float thumb = Math.max(30f, track * (listBottom - listTop) / content);
            float thumbY = listTop + 4f + (track - thumb) * (amount / maxScroll);
            canvas.roundRect(x + w + 10f, thumbY, 3f, thumb, 1.5f, Colors.withAlpha(0xFFFFFFFF, 0.16f));
        }
    }

    /**
     * Must wrap chips exactly as group() does, since its height drives scrolling, culling and the
     * scrollbar.
     */
    private float groupHeight(GuiPainter canvas, ModuleGroup section, float w) {
        float cw = 0f;
        int rows = 1;
        for (Module module : section.modules()) {
            float width = chipWidth(canvas, Translator.shown(module.name()));
            // The cw > 0 check keeps a chip wider than the column on its own row instead of adding
            // an empty one.
            if (cw + width > w && cw > 0f) {
                rows++;
                cw = 0f;
            }
            cw += width + 6f;
        }
        // 26 px header, one chip row plus gap per row, and 10 px below; two rows give 26 + 60 + 10
        // = 96.
        return 26f + rows * (CHIP + 6f) + 10f;
    }

    /**
     * Draws one category header with its icon, name and count, then its chips wrapped across the
     * column width.
     */
    private void group(UiContext ctx, GuiPainter canvas, ModuleGroup section, float x, float y, float w, boolean enabled) {
        float head = y + 11f;
        canvas.icon(section.category().icon, x + 7f, head, 13f, Palette.TEXT_2);
        canvas.text(FontWeight.SEMIBOLD, section.category().displayName, x + 20f, head, 12.5f, Palette.TEXT,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        canvas.text(FontWeight.MEDIUM, section.modules().size() + " of " + section.total(), x + w, head, 11f,
                Palette.TEXT_3, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
        float cx = x, cy = y + 26f;
        for (Module module : section.modules()) {
            String name = Translator.shown(module.name());
            float cw = chipWidth(canvas, name);
            if (cx + cw > x + w && cx > x) {
                cx = x;
                cy += CHIP + 6f;
            }
            chip(ctx, canvas, module, name, cx, cy, cw, 0, enabled);
            cx += cw + 6f;
        }
    }

    /**
     * Text width plus 34 px covers the icon, its gap and the end padding.
     */
    private static float chipWidth(GuiPainter canvas, String name) {
        Translator.pause();
        float w = canvas.textWidth(FontWeight.MEDIUM, name, 11f) + 34f;
        Translator.resume();
        return w;
    }

    /**
     * mode is 1 for a module being turned on, -1 for one being turned off, and 0 for a plain list
     * entry; it picks the fill, edge, icon and text colour.
     */
    private void chip(UiContext ctx, GuiPainter canvas, Module module, String name, float x, float y, float w, int mode, boolean enabled) {
        boolean hover = enabled && ctx.hover(module, x, y, w, CHIP, UiContext.CursorType.ARROW);
        // A chip is also lit when the hovered star belongs to its module, linking the sky and the
        // list.
        boolean bright = hover || star >= 0 && Constellations.stars()[star].module == module;
        if (hover) chipHover = module;
        int accent = entry.accent();
        int fill = mode > 0 ? Colors.withAlpha(accent, bright ? 0.30f : 0.17f)
                : mode < 0 ? (bright ? 0x16FFFFFF : 0x0AFFFFFF)
                : (bright ? 0x1EFFFFFF : 0x0DFFFFFF);
        int edge = mode > 0 ? Colors.withAlpha(accent, 0.5f)
                : bright ? Colors.withAlpha(accent, 0.7f) : 0x16FFFFFF;
        canvas.roundRect(x, y, w, CHIP, CHIP / 2f, fill);
        canvas.roundRectOutline(x, y, w, CHIP, CHIP / 2f, 1f, edge);
        if (bright) canvas.glow(x, y, w, CHIP, CHIP / 2f, 10f, Colors.withAlpha(accent, 0.25f));

        int text = mode < 0 ? Palette.TEXT_3 : mode > 0 ? Palette.TEXT
                : Colors.lerp(Palette.TEXT_2, Palette.TEXT, bright ? 1f : 0f);
        canvas.icon(mode > 0 ? "plus" : mode < 0 ? "minus" : module.icon(), x + 13f, y + CHIP / 2f, 11.5f,
                mode > 0 ? AccentTheme.tint(0xFFE4C9FF) : text);
        Translator.pause();
        float tw = canvas.text(FontWeight.MEDIUM, name, x + 24f, y + CHIP / 2f, 11f, text,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        Translator.resume();
        // A line through the name marks a module that would be turned off.
        if (mode < 0) canvas.rect(x + 23f, y + CHIP / 2f, tw + 2f, 1f, Colors.withAlpha(Palette.TEXT_3, 0.9f));
    }

    /**
     * Inclusive test against the panel rectangle from the last render.
     */
    boolean contains(float mx, float my) {
        return mx >= px && mx <= px + pw && my >= py && my <= py + ph;
    }

    /**
     * Hit tests run in priority order against positions from the last render, and the first match
     * wins. A click while closing is swallowed. An open rename gets the click first; a click
     * outside the field commits the rename and is then handled normally. Clicks outside the panel
     * close it, and clicks inside on nothing return CONSUMED.
     */
    Action mouseDown(float mx, float my) {
        if (closing) return Action.CONSUMED;
        if (field != null) {
            if (field.mouseDown(mx, my)) return Action.CONSUMED;
            endRename(false);
        }
        if (!contains(mx, my) || close.hit(mx, my)) return Action.CLOSE;

        if (photo.hit(mx, my)) {
            photo.press();
            return Action.PHOTO;
        }
        if (unphoto.hit(mx, my)) {
            unphoto.press();
            return Action.UNPHOTO;
        }
        if (codeX >= 0 && mx >= codeX && mx <= codeX + codeW && Math.abs(my - codeY) <= 10) return Action.COPY_CODE;
        if (!entry.mine() && report.hit(mx, my)) {
            report.press();
            return Action.REPORT;
        }

        if (primary.hit(mx, my)) {
            primary.press();
            if (!entry.mine()) return Action.GET;
            // Matches the primary button shown by left(): Save when the active config has unsaved
            // changes, otherwise Load.
            return ConfigStore.isActive(entry) && ConfigStore.changedSinceSaved() ? Action.SAVE : Action.LOAD;
        }
        if (second.hit(mx, my)) {
            second.press();
            // The second button is Undo on own configs and Like on others.
            return entry.mine() ? Action.REVERT : Action.LIKE;
        }
        if (export.hit(mx, my)) {
            export.press();
            return Action.EXPORT;
        }
        if (entry.mine()) {
            if (rename.hit(mx, my)) return Action.RENAME;
            if (duplicate.hit(mx, my)) {
                duplicate.press();
                return Action.DUPLICATE;
            }
            if (delete.hit(mx, my)) return Action.DELETE;
        }
        return Action.CONSUMED;
    }

    void mouseDrag(float mx, float my) {
        if (field != null) field.mouseDrag(mx, my);
    }

    void mouseUp() {
        if (field != null) field.mouseUp();
    }

    void scroll(double amount) {
        // Each unit of wheel movement scrolls 48 px, with positive amounts moving up, clamped to
        // the range from the last frame.
        scrollTarget = (float) Math.max(0, Math.min(maxScroll, scrollTarget - amount * 48));
    }

    void scrollTo(float value) {
        // Not clamped here; right() clamps it on the next frame.
        scrollTarget = value;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Smoothstep on t clamped to [0, 1]: smooth(0.25) = 0.15625 and smooth(0.5) = 0.5.
     */
    private static float smooth(float t) {
        t = t < 0 ? 0 : Math.min(t, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Result of a click, telling the caller what to do with this config.
     */
    enum Action {NONE, CONSUMED, CLOSE, LOAD, SAVE, REVERT, GET, EXPORT, LIKE, RENAME, DUPLICATE, DELETE, PHOTO, UNPHOTO, COPY_CODE, REPORT}
}
