/*
 * Draws one saved-config card each frame and turns clicks on it into actions. `render` first
 * records the card's bounds, then advances its springs and paints shadow, glass, cover, rim,
 * corner buttons, stats, title and meta, or the rename field in their place; `cover` paints the
 * top band. `hit` and `contains` read the bounds stored by the latest `render`, so they answer for
 * the last painted frame. Rename state lives in `field` and `draft`: `startRename` creates the
 * field, `render` draws it over the title, and `endRename` commits through `ConfigStore.rename`
 * unless cancelled.
 */
package dev.bellevo.config;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.i18n.Translator;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.ui.widget.TextField;
import org.jspecify.annotations.Nullable;

/** One card per saved config: a cover area over two lines of meta, a quiet
 * hover-revealed actions row, and in-place rename. */
final class EntryCard {

    /** What a click at a point on the card means. */
    enum HitArea { NONE, OPEN, LOAD, GET, EXPORT, LIKE, MORE, FIELD }

    /**
     * HEIGHT is 128 + 66 = 194, used for hover, shadow, hit bounds and the centre the card scales
     * around.
     */
    static final float COVER = 128f, BODY = 66f, HEIGHT = COVER + BODY;
    static final float RADIUS = 18f;
    private static final float PAD = 16f;
    private static final float ROUND = 28f;

    final Config entry;
    final Spring liftX = Spring.smooth(0f);
    final Spring liftY = Spring.smooth(0f);
    boolean placed;
    /** Identity used for hover tracking. */
    private final Object key = new Object();
    private final Spring hover = Spring.smooth(0f);
    /** Press amount: the card shrinks slightly while the mouse is held over it and
     * rebounds on release. */
    private final Spring press = Spring.snappy(0f);
    /** Reveal of the top-right buttons while the card is hovered. */
    private final Spring actions = Spring.smooth(0f);
    /** Eased "this is the active config" flag, so the rim fades instead of snapping. */
    private final Spring use;
    /** Eased swap between the title lines and the rename field. */
    private final Spring renameShown = Spring.smooth(0f);
    /** Settings for the motif painted into the cover, refreshed every frame. */
    private final Constellations.Look look = new Constellations.Look();
    /**
     * The button under the cover whose label `render` picks each frame; `pressMain` forwards a
     * press to it.
     */
    private final Painter.Button main = new Painter.Button();
    /** Eased reveal of the "Load" button, following hover over the whole card. */
    private final Spring loadShown = Spring.smooth(0f);
    final Painter.CircleButton export = new Painter.CircleButton();
    final Painter.CircleButton like = new Painter.CircleButton();
    final Painter.CircleButton more = new Painter.CircleButton();
    /**
     * Bounds written by `render`; until the first `render` they are zero and `shown` is false, so
     * `hit` answers NONE.
     */
    float x;
    float cardTop;
    float cardWidth;
    /**
     * Set when `appear` exceeds 0.5; both `hit` and `contains` refuse points while it is false.
     */
    boolean shown;
    /** True from press until release, so the dip is eased by the spring. */
    boolean pressed;
    /** Creation time; drives the arrival animation. */
    float bornAt = -100f;
    /** Upper bound on how far the cover motif is drawn. */
    float entered = 1f;
    /** Time this config was last loaded; drives the cover sheen. -100 = never. */
    float loadedAt = -100f;

    /** Live rename field, present only while renaming. */
    private @Nullable TextField field;
    /**
     * Text being edited; it seeds from the current name and the field's model writes back to it.
     */
    private String draft = "";

    EntryCard(Config entry) {
        this.entry = entry;
        // Starting the spring at the current state means a card built for the active config shows
        // its rim at once instead of fading it in.
        this.use = Spring.snappy(ConfigStore.isActive(entry) ? 1f : 0f);
    }

    /** Bounds of the cover area: x, y, width, height. */
    float[] cover() {
        return new float[] {x, cardTop, cardWidth, COVER};
    }

    boolean renaming() {
        return field != null;
    }

    void startRename() {
        draft = entry.name;
        // The model keeps `draft` as the only copy of the text: newlines become spaces and input
        // is capped at 32 characters.
        field = new TextField(new TextField.TextModel() {
            @Override
            public String get() {
                return draft;
            }

            @Override
            public void set(String value) {
                draft = value.replace('\n', ' ');
            }

            @Override
            public int maxLength() {
                return 32;
            }

            @Override
            public String placeholder() {
                return "Config name";
            }
        });
        // Focusing and selecting all means the first keystroke replaces the old name outright.
        field.focus();
        field.selectAll();
    }

    void endRename(boolean cancel) {
        if (field == null) return;
        // Only a non-cancelled end renames; clearing `field` makes `renaming()` false, so the next
        // renders fade the title back in.
        if (!cancel) ConfigStore.rename(entry, draft);
        field = null;
    }

    @Nullable TextField field() {
        return field;
    }

    /**
     * Paint the card with its top at {@code top}. {@code inViewport} gates hover
     * and the clickable controls.
     */
    void render(UiContext ui, float x, float top, float width, float appear, boolean inViewport) {
        // Bounds and `shown` are stored before the early return below, so `hit` stays current even
        // for a card too faint to paint.
        this.x = x;
        this.cardTop = top;
        this.cardWidth = width;
        this.shown = appear > 0.5f;

        GuiPainter gfx = ui.canvas;
        float now = ui.time;
        // The branches below key off this local, which is the negation of `entry.mine()`.
        boolean mine = !entry.mine();
        // Hover is only registered inside the viewport, keyed by this card's own identity object.
        boolean hh = inViewport && ui.hover(key, x, top, width, HEIGHT, UiContext.CursorType.HAND);
        float h = hover.target(hh ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
        // The dip targets 1 only while pressed and still hovered, so dragging off the card lets it
        // rebound before release.
        float lift = pressed && hh ? 1f : 0f;
        float sink = press.target(lift).update(MotionPreset.TOGGLE.dt(ui.dt));
        // The corner actions stay hidden while renaming, even under the cursor.
        float hv = actions.target(hh && !renaming() ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
        float inUse = use.target(ConfigStore.isActive(entry) ? 1f : 0f).update(MotionPreset.TOGGLE.dt(ui.dt));
        float rn = renameShown.target(renaming() ? 1f : 0f).update(MotionPreset.TOGGLE.dt(ui.dt));
        // Age since bornAt on the cascade clock; the arrival eases in over its first part.
        float age = Math.max(0f, (now - bornAt) * MotionPreset.CASCADE.speed());
        // The arrival eases over the first 0.55 of age: age 0.275 feeds 0.5 into the easing; from
        // 1.6 on it is a flat 1.
        float born = age < 1.6f ? Easing.EMPHASIZED.apply(Math.min(1f, age / 0.55f)) : 1f;
        float fn = appear * born;
        // Nearly invisible cards skip all painting.
        if (fn <= 0.005f) return;

        gfx.push();
        // Slides up as it arrives and lifts on hover: fn 0.5 with full hover gives 9 - 3 = 6 px
        // down; fully arrived and hovered gives 3 px up.
        gfx.translate(0f, (1f - fn) * 18f - h * 3f);
        // Grows in on arrival and shrinks slightly while pressed, around the card centre.
        float press = 0.96f + 0.04f * fn;
        // Fully arrived and fully pressed gives 1 × (1 − 0.016) = 0.984 scale.
        gfx.scaleAround(press * (1f - sink * 0.016f), x + width / 2f, top + HEIGHT / 2f);
        gfx.pushAlpha(fn);

        // The shadow deepens with hover; the accent glow follows hover or the active state.
        float depth = 0.25f + h * 0.6f;
        // The active state alone lights to 0.85; hover alone reaches at most 0.3.
        float lit = Math.max(inUse * 0.85f, h * 0.3f);
        gfx.shadow(x, top, width, HEIGHT, RADIUS, 22f + depth * 22f, 0f, 0f, 6f + depth * 10f,
                Colors.withAlpha(0xFF000000, 0.3f + depth * 0.14f));
        if (lit > 0.005f) {
            gfx.glow(x, top, width, HEIGHT, RADIUS, 28f,
                    Colors.withAlpha(Colors.lerp(Palette.VIOLET, entry.accent(), 0.5f), 0.2f * lit));
        }
        gfx.glass(x, top, width, HEIGHT, RADIUS, Palette.GLASS_TINT);
        // A card that arrived recently flashes its accent, fading out as it settles.
        if (age < 1.6f) {
            // The flash fades quadratically while it spreads: at age 0.8, p1 is 0.5, so alpha is
            // 0.55 × 0.25 ≈ 0.14 with a 37 px spread.
            float p1 = age / 1.6f;
            gfx.glow(x, top, width, HEIGHT, RADIUS, 22f + 30f * p1,
                    Colors.withAlpha(entry.accent(), 0.55f * (1f - p1) * (1f - p1)));
        }
        cover(ui, gfx, x, top, width, h, now, age);
        // Active cards keep an accent rim; it also brightens on hover.
        gfx.roundRectOutlineGradient(x, top, width, HEIGHT, RADIUS, 1f, 90f,
                Colors.lerp(0x2AFFFFFF,
                        Colors.withAlpha(Colors.lerp(Palette.PURPLE, entry.accent(), 0.4f), 0.9f), lit),
                Colors.lerp(0x08FFFFFF, Colors.withAlpha(Palette.INDIGO, 0.4f), lit));

        // Top-right actions, revealed one after another on hover.
        boolean revealed = inViewport && hv > 0.5f;
        // A 12 px margin plus 14, half of the 28 px button size, from the top-right corner.
        float bx = x + width - 12f - 14f;
        float by = top + 12f + 14f;
        // Index 0 reveals first; each button rises 4 px into place as its fade completes.
        more.render(ui, bx, by - (1f - stagger(hv, 0)) * 4f, 28f, "ellipsis", false, 0, stagger(hv, 0), revealed);
        // The second button sits 34 px left: 28 plus a 6 px gap.
        bx -= 34f;
        if (mine) {
            export.shown = false;
            // A liked card keeps its heart; one's own upload shows none.
            float likeShown = entry.own ? 0f : Math.max(stagger(hv, 1), entry.liked ? 1f : 0f);
            // A liked heart stays at 1 and so stays clickable without hover; for one's own upload
            // it never becomes clickable.
            like.render(ui, bx, by - (1f - likeShown) * 4f, 28f, "heart", entry.liked,
                    Palette.PINK, likeShown, inViewport && likeShown > 0.5f);
        } else {
            like.shown = false;
            boolean out = ConfigStore.isShared(entry);
            export.render(ui, bx, by - (1f - stagger(hv, 1)) * 4f, 28f, "share", false, 0, stagger(hv, 1), revealed);
            if (out) {
                // Sync badge: a spinning arc while sending, a crossed cloud while
                // waiting or refused, a globe otherwise.
                float cx = x + 12f + 11f, cy = top + 12f + 11f;
                CommunityConfigs.SyncState link = CommunityConfigs.status(entry);
                gfx.circle(cx, cy, 11f, AccentTheme.tint(0xB0120E22));
                gfx.roundRectOutline(cx - 11f, cy - 11f, 22f, 22f, 11f, 1f, 0x26FFFFFF);
                if (link == CommunityConfigs.SyncState.SENDING) {
                    // Reduced motion freezes the arc at angle 0; otherwise it turns 300 per unit
                    // of `ui.time`.
                    float turn = MotionPreset.reduced() ? 0f : now * 300f;
                    // The arc runs from transparent to 0.9 alpha, giving a tail behind the
                    // spinning head.
                    gfx.arc(cx, cy, 9.5f, 1.4f, turn, 110f, Colors.withAlpha(AccentTheme.tint(0xFFE4C9FF), 0f),
                            Colors.withAlpha(AccentTheme.tint(0xFFE4C9FF), 0.9f), true);
                }
                boolean quiet = link == CommunityConfigs.SyncState.WAITING || link == CommunityConfigs.SyncState.REFUSED;
                gfx.icon(quiet ? "cloud-off" : "globe", cx, cy, 11.5f,
                        quiet ? Palette.TEXT_3 : Colors.lerp(Palette.TEXT_2, AccentTheme.tint(0xFFE4C9FF), 0.4f));
            }
        }
        if (mine) {
            float mfy = top + COVER - 15f;        // stats sit on the cover, vertically centred
            float cx = x + PAD;
            gfx.icon("heart", cx + 5f, mfy, 11f, entry.liked ? Palette.PINK : Palette.TEXT_2);
            // `cx` advances by the drawn width of the likes count plus 13, so the download icon
            // follows a count of any length.
            cx += 13f + gfx.text(FontWeight.MEDIUM, Painter.count(entry.likes), cx + 13f, mfy, 10.5f, Palette.TEXT_2,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            gfx.icon("download", cx + 14f, mfy, 11f, Palette.TEXT_2);
            gfx.text(FontWeight.MEDIUM, Painter.count(entry.downloads), cx + 22f, mfy, 10.5f, Palette.TEXT_2,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        }

        // Tooltips only appear once the corner actions are revealed and clickable.
        if (revealed) {
            if (mine) tip(gfx, like, entry.liked ? "Unlike" : "Like");
            else tip(gfx, export, "Export");
            tip(gfx, more, "More");
        }

        float midY = top + COVER + BODY / 2f;
        float restW = 1f;
        // Only reachable when the local `mine` is false; those cards read "In use" while active.
        boolean loaded = !mine && ConfigStore.isActive(entry);
        String mainIcon;
        String mainLabel;
        Painter.ButtonStyle mainStyle;
        // Label order: own upload "Yours", then "Added"/"Get", then "In use", else "Load", which
        // alone has no icon.
        if (mine && entry.own) {
            mainLabel = "Yours";
            mainIcon = "globe";
            mainStyle = Painter.ButtonStyle.DONE;
        } else if (mine) {
            boolean got = entry.added;
            mainLabel = got ? "Added" : "Get";
            mainIcon = got ? "check" : "download";
            mainStyle = got ? Painter.ButtonStyle.DONE : Painter.ButtonStyle.QUIET;
        } else if (loaded) {
            mainLabel = "In use";
            mainIcon = "check";
            mainStyle = Painter.ButtonStyle.DONE;
        } else {
            mainLabel = "Load";
            mainIcon = null;
            mainStyle = Painter.ButtonStyle.PRIMARY;
            // Only "Load" eases with hover; every other label keeps `restW` at 1 and stays
            // visible.
            restW = loadShown.target(inViewport && hh && !renaming() ? 1f : 0f)
                    .update(MotionPreset.HOVER.dt(ui.dt));
        }
        float restOff = PAD + 16f;
        float btnW = Painter.Button.width(gfx, mainIcon, mainLabel, 28f);
        // Title width left beside the button: a 300 px card with an 80 px button leaves 300 − 32 −
        // 80 − 10 = 178.
        float labelW = width - restOff - btnW - 10f;

        // Title, meta and main button fade out as the rename field fades in.
        float restA = 1f - rn;
        // Once the rename field is almost fully shown, the title block is not painted at all.
        if (rn < 0.99f) {
            gfx.pushAlpha(restA);
            // The "Load" button slides in on hover; the others stay put.
            if (restW > 0.01f) {
                gfx.pushAlpha(restW);
                gfx.push();
                gfx.translate((1f - restW) * 6f, 0f);
                main.render(ui, x + width - PAD - btnW, midY, 28f, mainIcon, mainLabel,
                        mainStyle, inViewport && !renaming() && restW > 0.5f);
                gfx.pop();
                gfx.popAlpha();
            } else {
                // With "Load" tucked away the button is marked hidden rather than drawn at zero
                // alpha.
                main.shown = false;
            }
            // Names are shown as typed, not translated.
            Translator.pause();
            gfx.text(FontWeight.SEMIBOLD, TextWrapper.ellipsize(FontWeight.SEMIBOLD, entry.name, 14.5f, labelW, 0f),
                    x + PAD, midY - 10f, 14.5f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            // Every pause is matched by a resume so later text is translated again.
            Translator.resume();
            if (mine) {
                Painter.face(gfx, entry.author, x + PAD, midY + 4f, 15f);
                Translator.pause();
                gfx.text(FontWeight.MEDIUM, TextWrapper.ellipsize(FontWeight.MEDIUM, entry.author, 11.5f, labelW - 21f, 0f),
                        x + PAD + 21f, midY + 11.5f, 11.5f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
                Translator.resume();
            } else {
                String meta = Painter.modules(entry.moduleCount()) + "  \u00B7  saved " + Painter.ago(entry.edited);
                // When the full meta would overflow, the "saved …" part is dropped first; the
                // remainder is still ellipsized.
                if (gfx.textWidth(FontWeight.REGULAR, meta, 11.5f) > labelW) meta = Painter.modules(entry.moduleCount());
                gfx.text(FontWeight.REGULAR, TextWrapper.ellipsize(FontWeight.REGULAR, meta, 11.5f, labelW, 0f),
                        x + PAD, midY + 11f, 11.5f,
                        Colors.lerp(Palette.TEXT_2, AccentTheme.tint(0xFFCFC8EA), h * 0.5f),
                        HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            }
            gfx.popAlpha();
        }

        if (field != null) {
            gfx.pushAlpha(rn);
            float fy = midY;
            // Inset by the field's own padding so its text lands on the
            // label it replaces.
            field.render(ui, x + PAD - 6f, fy, width - PAD * 2f + 12f, inViewport);
            gfx.popAlpha();
        }
        // Balances the alpha and transform pushed at the start of painting.
        gfx.popAlpha();
        gfx.pop();
    }

    /** Paint the cover: the config's motif, its photo fading over it when one
     * exists, "reading" while an import is in flight, and a sheen just after the
     * config was loaded. {@code bornAge} is the card's age on the cascade clock. */
    private void cover(UiContext ui, GuiPainter gfx, float x, float top, float width, float h, float now, float bornAge) {
        Constellations.Look s = this.look;
        s.time = now;
        s.hover = h;
        s.fadeBottom = 0.3f;
        s.zoom = 1.16f;
        // The motif draws in over `bornAge` 0 to 1.25, so 0.625 draws half, never beyond
        // `entered`.
        s.drawn = Math.min(entered, bornAge < 3.0f ? Math.min(1f, bornAge / 1.25f) : 1f);
        // One intensity for the card: hovering or just loaded.
        float load = (now - loadedAt) * MotionPreset.TOGGLE.speed();
        if (load >= 0 && load < 1f) s.hover = Math.max(h, 1f - load);
        // Cursor offset from the cover centre, clamped to −1..1: at the right edge it is 1; with
        // no hover both axes rest at 0.
        s.pointerX = h > 0.01f ? Math.max(-1f, Math.min(1f, (ui.mouseX - (x + width / 2f)) / (width / 2f))) : 0f;
        s.pointerY = h > 0.01f ? Math.max(-1f, Math.min(1f, (ui.mouseY - (top + COVER / 2f)) / (COVER / 2f))) : 0f;
        // Everything on the cover is clipped to its rounded top band.
        gfx.pushClip(x, top, width, COVER, RADIUS);
        Config e = entry;
        float photo = Photo.appear(e, false);
        // The motif stays underneath until the photo has fully faded in.
        if (photo < 1f) {
            Constellations.draw(gfx, e, x, top, width, COVER, s);
        }
        if (photo > 0f) {
            // The photo zooms from 1.03 to 1.07 with hover and shifts by 0.6 of the pointer
            // offset.
            float ph = 1.03f + 0.04f * h;
            Photo.draw(gfx, e, x, top, width, COVER, RADIUS, ph, s.pointerX * 0.6f, s.pointerY * 0.6f,
                    false, Photo.FadeSide.BOTTOM, 0.4f);
        }
        boolean importing = Photo.importing(e);
        if (importing) Painter.reading(gfx, x, top, width, COVER, now);
        // A tilted sheen sweeps across the cover just after loading.
        if (load >= 0 && load < 1f) {
            float sweep = Easing.CUBIC_IN_OUT.apply(load);
            float bw = 70f;
            // At sweep 0 the band centre is 140 px left of the card; at 1 it is x + width + 70,
            // clear of the right edge.
            float sx = x - bw * 2f + (width + bw * 3f) * sweep;
            gfx.push();
            gfx.rotateAround(0.32f, sx + bw / 2f, top + COVER / 2f);
            int g = Colors.withAlpha(0xFFFFFFFF, 0.16f * (1f - load));
            // The two halves meet at `sx`, brightest there and transparent at the outer edges,
            // forming one soft band.
            gfx.roundRectGradient(sx - bw / 2f, top - 60f, bw / 2f, 248f, 0, 0, Colors.withAlpha(g, 0.0f), g);
            gfx.roundRectGradient(sx, top - 60f, bw / 2f, 248f, 0, 0, g, Colors.withAlpha(g, 0.0f));
            gfx.pop();
        }
        gfx.popClip();
    }

    /** Tooltip for a revealed action. */
    private void tip(GuiPainter gfx, Painter.CircleButton b, String text) {
        // Tooltips wait for the button's hover past 0.55: hover 0.775 gives 0.5 opacity, full at
        // 1.
        float a = (b.hover.value() - 0.55f) / 0.45f;
        if (a > 0.01f) {
            Painter.tooltip(gfx, b.x + b.d / 2f, b.y + b.d, Translator.shown(text), null, Math.min(1f, a), true);
        }
    }

    /** Remap a 0..1 parent value into a staggered 0..1 child fade. */
    private static float stagger(float v, int i) {
        // Later children start later and finish sooner: with v 0.5, child 0 gets 0.65 and child 1
        // gets 0.5; v 1 clamps both to 1.
        return Math.max(0f, Math.min(1f, v * 1.3f - i * 0.15f));
    }

    /**
     * Checks run from the most specific control to the whole card, so a button click never also
     * counts as OPEN.
     */
    HitArea hit(float px, float py) {
        if (!shown) return HitArea.NONE;
        // The rename field wins first, keeping clicks inside it from opening the card.
        if (field != null && field.contains(px, py)) return HitArea.FIELD;
        if (more.hit(px, py)) return HitArea.MORE;
        // Tests only the button that shown code paints for this card's kind: export when
        // `entry.mine()` is true, like otherwise.
        if (entry.mine() ? export.hit(px, py) : like.hit(px, py)) {
            return entry.mine() ? HitArea.EXPORT : HitArea.LIKE;
        }
        if (main.hit(px, py)) {
            // `entry.mine()` maps to LOAD; otherwise an own upload opens and anything else is a
            // GET.
            return entry.mine() ? HitArea.LOAD : (entry.own ? HitArea.OPEN : HitArea.GET);
        }
        // Everything else on the card opens it.
        if (px >= x && px <= x + cardWidth && py >= cardTop && py <= cardTop + HEIGHT) {
            return HitArea.OPEN;
        }
        return HitArea.NONE;
    }

    /** True if the card is shown and the point is anywhere on it. */
    boolean contains(float px, float py) {
        // The same rectangle test as the OPEN fallback in `hit`, without the per-control checks.
        return shown && px >= x && px <= x + cardWidth
                && py >= cardTop && py <= cardTop + HEIGHT;
    }

    void pressMain() {
        main.press();
    }
}
