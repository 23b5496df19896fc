/*
 * Draws the community config page each frame and turns mouse presses into actions for its caller.
 * Every render call rebuilds the visible list from ConfigStore.community() by tag, search and
 * sort. It then lays the grid out under a featured banner and filter row, both of which shrink
 * away while searching, and draws a loading, offline or empty message when nothing matches. The
 * banner cycles through configs flagged featured on a timer, crossfading art and text between the
 * previous and current index. mouseDown reads the button and banner positions stored by the last
 * render, so it must come after at least one render.
 */
package dev.bellevo.config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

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
import dev.bellevo.l.ui.Widgets;

/**
 * Discover: the community config shelf -- an auto-advancing featured banner, tag and sort
 * filters, and the grid of shared configs.
 */
final class DiscoverScreen {

    /**
     * Filter labels for the tag row; "All" is treated specially and skips tag matching in render.
     */
    static final String[] TAGS = {"All", "PvP", "Visuals", "FPS", "SMP", "Creator"};

    /** Banner height at full reveal. */
    private static final float BANNER = 196f;
    /**
     * Auto-advance threshold, compared against elapsed banner time multiplied by the MENU motion
     * speed.
     */
    private static final float AUTO = 7.5f;

    enum Action { NONE, CONSUMED, GET, PREVIEW, LIKE, CARD, RETRY, LIBRARY }

    /**
     * entry is the featured config for GET, PREVIEW and LIKE, and null for every other kind.
     */
    record ClickResult(Action kind, @Nullable Config entry) {
        static final ClickResult NONE = new ClickResult(Action.NONE, null);
        static final ClickResult CONSUMED = new ClickResult(Action.CONSUMED, null);
    }

    final CardGrid grid = new CardGrid();
    private final Segmented tags = new Segmented(TAGS, null, false);
    private final Segmented sort = new Segmented(new String[]{"Popular", "New"},
            new String[]{"flame", "clock"}, true);
    /** Cover drawing settings for the featured banner. */
    private final Constellations.Look look = new Constellations.Look();

    /**
     * Reveal of the banner, 0 to 1; it scales the banner height and the filter row offset.
     */
    private final Spring banner = Spring.smooth(1);
    private final Spring bannerHover = Spring.smooth(0);
    private final Object bannerKey = new Object();
    private final Painter.Button get = new Painter.Button();
    private final Painter.Button preview = new Painter.Button();
    /** Only drawn on the offline / empty states. */
    private final Painter.Button retry = new Painter.Button();
    private final Painter.Button library = new Painter.Button();
    final Painter.CircleButton like = new Painter.CircleButton();
    /**
     * Five hover keys and five x positions cap the dots at five, even when more configs are
     * featured.
     */
    private final Object[] dotKeys = {new Object(), new Object(), new Object(), new Object(), new Object()};
    private final float[] dotX = new float[5];
    /**
     * Rebuilt from scratch on every render, so callers of entries() see the most recent frame's
     * filtered, sorted list.
     */
    private final List<Config> entries = new ArrayList<>();
    /** Crossfade progress from the previous featured config to the current one. */
    private final Spring feature = Spring.smooth(1);
    /**
     * Raw indices into featuredList(); they are wrapped with floorMod at each use because that
     * list can change size between frames.
     */
    private int featured;
    private int previous;
    /** When the current featured config was shown; auto-advance and the progress bar measure
     *  from it. */
    private float since;
    /**
     * Banner rectangle and dot row from the last banner draw; bannerSky and mouseDown read them.
     */
    private float dotsY, bannerX, bannerY, bannerWidth, bannerHeight;
    /** Whether the banner is shown enough this frame to take clicks. */
    private boolean bannerLive;

    List<Config> entries() {
        return entries;
    }

    /** The community configs flagged as featured. */
    private static List<Config> featuredList() {
        // Built fresh on every call, in the order ConfigStore.community() returns, so indices
        // refer to the current set.
        List<Config> list = new ArrayList<>();
        for (Config c : ConfigStore.community()) {
            if (c.featured) {
                list.add(c);
            }
        }
        return list;
    }

    @Nullable Config featured() {
        List<Config> list = featuredList();
        // floorMod wraps a stale index: featured 5 with three featured configs picks index 2.
        return list.isEmpty() ? null : list.get(Math.floorMod(featured, list.size()));
    }

    /** Shows the featured config at the given index (wrapped) and restarts the auto-advance
     *  timer. */
    void feature(int index, float now) {
        List<Config> list = featuredList();
        if (list.isEmpty()) {
            return;
        }
        // Negative steps wrap too: index -1 with four featured configs becomes 3.
        index = Math.floorMod(index, list.size());
        if (index != featured) {
            previous = featured;
            featured = index;
            // Only a real change restarts the crossfade from 0; picking the shown index just
            // resets the timer below.
            feature.snap(0).target(1);
        }
        since = now;
    }

    void enter(float now) {
        grid.enter(now);
        since = now;
        // Entering passes true to refresh, while render calls it with false every frame.
        CommunityConfigs.refresh(true);
    }

    void tag(String kind) {
        // The match ignores case and the loop does not stop early; an unknown kind leaves the
        // selection unchanged.
        for (int i = 0; i < TAGS.length; i++) {
            if (TAGS[i].equalsIgnoreCase(kind)) {
                tags.select(i);
            }
        }
    }

    void sort(int index) {
        sort.select(index);
    }

    float[] getButton() {
        // Centre of the Get button as placed by the last banner draw.
        return new float[]{get.x + get.w / 2, get.y + get.h / 2};
    }

    float[] bannerSky() {
        // Same art area the banner uses for its cover: the right 66% of the banner width.
        return new float[]{bannerX + bannerWidth * 0.34f, bannerY, bannerWidth * 0.66f, bannerHeight};
    }

    void render(UiContext ctx, float x, float y, float w, float h, String search, float reveal,
                float now, boolean live) {
        GuiPainter g = ctx.canvas;
        float t = ctx.time;
        CommunityConfigs.refresh(false);

        /* The banner shows only while not searching and when something is featured. */
        boolean browsing = search.isBlank() && !featuredList().isEmpty();
        float heroT = banner.target(browsing ? 1 : 0).update(MotionPreset.MENU.dt(ctx.dt));
        entries.clear();
        String kind = tags.label();
        for (Config config : ConfigStore.community()) {
            // The tag test uses exact equals on config.tags, unlike the case-insensitive match in
            // tag().
            if (!kind.equals("All") && !List.of(config.tags).contains(kind)) {
                continue;
            }
            if (!ConfigStore.matches(config, search)) {
                continue;
            }
            entries.add(config);
        }
        if (sort.selected() == 0) {
            // Popular ranks by likes*4 + downloads, negated for a descending order: 10 likes and 5
            // downloads score 45, so a config with 2 likes and 50 downloads (58) comes first.
            entries.sort(Comparator.comparingInt(c -> -(c.likes * 4 + c.downloads)));
        } else {
            entries.sort(Comparator.comparingLong(c -> -c.created));
        }
        float banH = BANNER * heroT;
        // Filter row offset shrinks with the banner: at heroT 1 it is 214 and listLead 262, at
        // heroT 0.5 it is (98+18)*0.5 = 58 and listLead 106.
        float filtersY = (banH + 18) * heroT;
        float listLead = filtersY + 30 + 18;
        float before = grid.offset();
        grid.render(ctx, entries, x, y, w, h, listLead, reveal, live);
        // The banner, filters and empty state use the offset as it stood before the grid rendered,
        // so everything above the grid moves with the same value.
        float scroll = before;

        /* Banner and filter row clip to the page body, with a small margin. */
        g.pushClip(x - 30, y - 14, w + 60, h + 28);
        // Clicks on the banner are accepted once it is more than half revealed; its buttons need
        // 0.9 to be live.
        bannerLive = heroT > 0.5f;
        // The banner is skipped once its bottom edge has scrolled above the clip top at y - 14.
        if (heroT > 0.01f && y - scroll + banH > y - 14) {
            g.pushAlpha(heroT * reveal);
            banner(ctx, g, x, y - scroll, w, banH, t, now, live && heroT > 0.9f);
            g.popAlpha();
        }

        /* Tag and sort filters with the result count, fading out as they scroll off the top. */
        float uFilter = y + filtersY - scroll + 15;
        if (uFilter > y - 20) {
            // Fade over the 30 units above the clip edge: with uFilter at y + 5 the input is
            // 25/30, and smoothstep gives about 0.93, enough for the filters to take input.
            float about = smooth((uFilter - y + 20) / 30);
            g.pushAlpha(reveal * about);
            tags.render(ctx, x, uFilter, live && about > 0.9f);
            float sortW = sort.width(g);
            sort.render(ctx, x + w - sortW, uFilter, live && about > 0.9f);
            // Count sits right-aligned just left of the sort control, singular only for exactly
            // one config.
            String count = entries.size() + (entries.size() == 1 ? " config" : " configs");
            g.text(FontWeight.MEDIUM, count, x + w - sortW - 14, uFilter, 11.5f, Palette.TEXT_3,
                    HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
            g.popAlpha();
        }
        g.popClip();

        // Both buttons are marked unshown each frame and only the matching empty state below
        // renders one again.
        retry.shown = false;
        library.shown = false;
        if (entries.isEmpty()) {
            float cy = y + listLead + 70 - scroll;
            g.pushAlpha(reveal);
            CommunityConfigs.LoadState state = CommunityConfigs.state();
            // IDLE is handled like LOADING, so no empty or offline message shows before the first
            // load finishes.
            if (state == CommunityConfigs.LoadState.LOADING || state == CommunityConfigs.LoadState.IDLE) {
                /* Still loading: pulsing dots instead of an empty state. */
                for (int i = 0; i < 3; i++) {
                    float wave = MotionPreset.reduced() ? 0.5f
                            : (float) (0.5 + 0.5 * Math.sin(t * 4.2f - i * 0.9f));
                    // Dots sit 16 apart around the centre; each one's phase lags by 0.9, so the
                    // pulse travels left to right.
                    g.circle(x + w / 2 + (i - 1) * 16, cy, 3.6f + 1.2f * wave,
                            Colors.withAlpha(AccentTheme.tint(0xFFE4C9FF), 0.25f + 0.6f * wave));
                }
                g.text(FontWeight.MEDIUM, "Looking for shared configs", x + w / 2, cy + 30,
                        12.5f, Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            } else if (state == CommunityConfigs.LoadState.OFFLINE
                    && ConfigStore.community().isEmpty()) {
                g.icon("cloud-off", x + w / 2, cy, 26, Palette.TEXT_3);
                g.text(FontWeight.SEMIBOLD, "Can't reach the Bellevo server", x + w / 2, cy + 32,
                        14, Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
                g.text(FontWeight.REGULAR, "Discover comes back by itself once it can be reached",
                        x + w / 2, cy + 52, 11.5f, Palette.TEXT_3, HorizontalAlign.CENTER,
                        VerticalAlign.MIDDLE);
                // The button is measured first so it can be centred under the message.
                float rw = Painter.Button.width(g, "refresh-cw", "Try again", 30);
                retry.render(ctx, x + w / 2 - rw / 2, cy + 88, 30, "refresh-cw", "Try again",
                        Painter.ButtonStyle.QUIET, live);
            } else if (ConfigStore.community().isEmpty()) {
                /* Nothing published at all: point to the library. */
                g.icon("telescope", x + w / 2, cy, 26, Palette.TEXT_3);
                g.text(FontWeight.SEMIBOLD, "Nothing shared yet", x + w / 2, cy + 32, 14,
                        Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
                g.text(FontWeight.REGULAR,
                        "Publish one of yours with Export: it shows up here for everyone",
                        x + w / 2, cy + 52, 11.5f, Palette.TEXT_3, HorizontalAlign.CENTER,
                        VerticalAlign.MIDDLE);
                float bw = Painter.Button.width(g, "library", "Go to your library", 30);
                library.render(ctx, x + w / 2 - bw / 2, cy + 88, 30, "library",
                        "Go to your library", Painter.ButtonStyle.QUIET, live);
            } else {
                g.icon("telescope", x + w / 2, cy, 26, Palette.TEXT_3);
                g.text(FontWeight.SEMIBOLD, "Nothing here yet", x + w / 2, cy + 32, 14,
                        Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
                g.text(FontWeight.REGULAR, "Try another kind, or fewer words", x + w / 2, cy + 52,
                        11.5f, Palette.TEXT_3, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            }
            g.popAlpha();
        }
    }

    /** The featured banner: one config at a time over its cover, with auto-advance dots. */
    private void banner(UiContext ctx, GuiPainter g, float x, float y, float w, float h,
                        float t, float now, boolean live) {
        List<Config> list = featuredList();
        if (list.isEmpty()) {
            return;
        }
        bannerX = x;
        bannerY = y;
        bannerWidth = w;
        bannerHeight = h;
        // Hover is tested only when live, so a fading or hidden banner never pauses the timer.
        boolean wanted = live && ctx.hover(bannerKey, x, y, w, h, UiContext.CursorType.ARROW);
        float hover = bannerHover.target(wanted ? 1 : 0).update(MotionPreset.HOVER.dt(ctx.dt));

        /* Hovering pauses auto-advance. */
        if (wanted) {
            // Moving the start time forward by each frame's dt keeps the elapsed time fixed,
            // pausing both auto-advance and the progress fill.
            since += ctx.dt;
        } else if ((t - since) * MotionPreset.MENU.speed() > AUTO) {
            feature(featured + 1, t);
        }
        // The crossfade runs at half the PANEL motion rate.
        float arrival = feature.update(MotionPreset.PANEL.dt(ctx.dt) * 0.5f);
        // Both indices are wrapped again because the featured list may have shrunk since they were
        // set.
        Config now2 = list.get(Math.floorMod(featured, list.size()));
        Config prev = list.get(Math.floorMod(previous, list.size()));

        float radius = 22;
        Widgets.surface(g, x, y, w, h, radius, 0.35f + hover * 0.2f, 0.12f + hover * 0.18f);
        g.pushClip(x, y, w, h, radius);
        look.time = t;
        look.fill = true;
        look.fadeLeft = w * 0.20f;
        // 4*a*(1-a) is 0 at arrival 0 and 1 and peaks at 1 halfway, so the cover gets a pulse
        // during each change even without hover.
        look.hover = Math.max(hover * 0.7f, 4 * arrival * (1 - arrival));
        float artX = x + w * 0.34f;
        float artW = w * 0.66f;
        /* Pointer offset from the artwork's centre, in -1..1, only while hovered. */
        look.pointerX = hover > 0.01f
                ? Math.max(-1, Math.min(1, (ctx.mouseX - (artX + artW / 2)) / (artW / 2))) : 0;
        look.pointerY = hover > 0.01f
                ? Math.max(-1, Math.min(1, (ctx.mouseY - (y + h / 2)) / (h / 2))) : 0;
        // Cover reveal from the render's now: 0 until 0.1, then a linear ramp reaching 1 at 1.2.
        look.drawn = Math.min(1, Math.max(0, now - 0.1f) / 1.1f);
        /* The drawn cover shows through while the photos are not fully visible. */
        float nowReady = Photo.appear(now2, true);
        // The previous config's photos are only sampled during a change; otherwise prevReady is 0
        // and their draw is skipped.
        float prevReady = prev != now2 && arrival < 1
                ? Photo.appear(prev, true) : 0;
        // The drawn cover is painted whenever the blended photo visibility falls short of full, so
        // there is no gap while photos load.
        if (nowReady * arrival + prevReady * (1 - arrival) < 0.999f) {
            Constellations.draw(g, prev, now2, arrival, artX, y, artW, h, look);
        }
        float scale = 1.02f + 0.03f * hover;
        /* Photos crossfade from the previous config to the current one. */
        if (prevReady > 0) {
            g.pushAlpha(1 - arrival);
            Photo.draw(g, prev, artX, y, artW, h, 0, scale,
                    look.pointerX * 0.4f, look.pointerY * 0.4f,
                    true, Photo.FadeSide.LEFT, 0.42f);
            g.popAlpha();
        }
        if (nowReady > 0) {
            // Without a change the current photos draw fully opaque rather than at the arrival
            // value.
            g.pushAlpha(prev != now2 ? arrival : 1);
            Photo.draw(g, now2, artX, y, artW, h, 0, scale,
                    look.pointerX * 0.4f, look.pointerY * 0.4f,
                    true, Photo.FadeSide.LEFT, 0.42f);
            g.popAlpha();
        }
        g.popClip();
        g.roundRectOutline(x, y, w, h, radius, 1, Colors.withAlpha(0xFFFFFFFF, 0.10f + 0.06f * hover));

        /* The text slides and fades over to the new config. */
        float turn = Easing.CUBIC_OUT.apply(Math.min(1, arrival * 1.4f));
        if (turn < 1 && prev != now2) {
            g.pushAlpha(1 - turn);
            g.push();
            g.translate(-18 * turn, 0);
            words(ctx, g, prev, x, y, w, h, false);
            g.pop();
            g.popAlpha();
        }
        g.pushAlpha(turn);
        g.push();
        g.translate(18 * (1 - turn), 0);
        // The outgoing text is never live, and the incoming text only once nearly settled, so
        // buttons respond to one config at a time.
        words(ctx, g, now2, x, y, w, h, live && turn > 0.9f);
        g.pop();
        g.popAlpha();

        /* Page dots at the bottom right; the current one fills as the auto-advance timer runs. */
        int slots = Math.min(list.size(), dotX.length);
        float dot = 6, wide = 22, gap = 7;
        // The current dot is wide and the rest narrow: three slots span 22 + 2*(6+7) = 48, ending
        // 28 from the banner's right edge.
        float span = wide + (slots - 1) * (dot + gap);
        float dotX0 = x + w - 28 - span;
        dotsY = y + h - 26;
        // Progress of the auto-advance timer, the same ratio that triggers feature() above, capped
        // at 1.
        float fill = Math.min(1, (t - since) * MotionPreset.MENU.speed() / AUTO);
        for (int i = 0; i < slots; i++) {
            boolean current = i == Math.floorMod(featured, list.size());
            float wide0 = current ? wide : dot;
            dotX[i] = dotX0;
            boolean on = live && ctx.hover(dotKeys[i], dotX0 - 3, dotsY - 8, wide0 + 6, 16,
                    UiContext.CursorType.HAND);
            g.roundRect(dotX0, dotsY - 3, wide0, 6, 3, Colors.withAlpha(0xFFFFFFFF, current ? 0.22f : (on ? 0.5f : 0.28f)));
            if (current) {
                // The fill never drops below the 6-unit dot size, so a fresh timer still shows a
                // filled cap.
                g.roundRect(dotX0, dotsY - 3, Math.max(6, wide0 * fill), 6, 3, Colors.withAlpha(0xFFFFFFFF, 0.85f));
            }
            dotX0 += wide0 + gap;
        }
    }

    private void words(UiContext ctx, GuiPainter g, Config config, float x, float y, float w, float h,
                       boolean live) {
        float left = x + 30;
        // Text column takes 42% of the banner, capped at 440, keeping it clear of the art on the
        // right.
        float width = Math.min(w * 0.42f, 440);
        Painter.label(g, "FEATURED", left, y + 32, AccentTheme.tint(0xFFE4C9FF), HorizontalAlign.LEFT);

        /* User-written text is drawn with translation paused. */
        Translator.pause();
        g.text(FontWeight.BOLD, TextWrapper.ellipsize(FontWeight.BOLD, config.name, 28, width, -0.01f),
                left, y + 62, 28, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE, -0.01f);
        Translator.resume();
        Painter.face(g, config.author, left, y + 85, 18);
        Translator.pause();
        float by = y + 94;
        float bx = left + 26;
        // Each text call returns its width, which advances bx so author, separator and reach run
        // on one line.
        bx += g.text(FontWeight.MEDIUM, config.author, bx, by, 12, Palette.TEXT,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        bx += g.text(FontWeight.MEDIUM, "  \u00b7  ", bx, by, 12, Palette.TEXT_3,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        g.text(FontWeight.MEDIUM, Painter.reach(config), bx, by, 12, Palette.TEXT_2,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        Translator.resume();
        Translator.pause();

        /* Description: at most two lines, the second ellipsized when more follow. */
        List<String> lines = TextWrapper.wrap(FontWeight.REGULAR, config.description, 12.5f, width, 0);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            // When a third line exists, lines two and three are joined and ellipsized to one
            // width, so the cut shows as an ellipsis.
            String line = i == 1 && lines.size() > 2
                    ? TextWrapper.ellipsize(FontWeight.REGULAR, lines.get(1) + " " + lines.get(2), 12.5f, width, 0)
                    : lines.get(i);
            g.text(FontWeight.REGULAR, line, left, y + 118 + i * 18, 12.5f, Palette.TEXT_2,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        }
        Translator.resume();

        /* Get (or its owned / added state), Preview and Like. */
        float ay = y + h - 34;
        float ax = left;
        // Own configs take priority over added ones; render returns the button width, and 8 is the
        // gap to the next button.
        if (config.own) {
            ax += get.render(ctx, ax, ay, 34, "globe", "Yours", Painter.ButtonStyle.DONE, live) + 8;
        } else if (config.added) {
            ax += get.render(ctx, ax, ay, 34, "check", "Added", Painter.ButtonStyle.DONE, live) + 8;
        } else {
            ax += get.render(ctx, ax, ay, 34, "download", "Get config", Painter.ButtonStyle.PRIMARY, live) + 8;
        }
        ax += preview.render(ctx, ax, ay, 34, "eye", "Preview", Painter.ButtonStyle.QUIET, live) + 8;
        // The like button is placed at ax + 17, half of its 34 size past the Preview button.
        like.render(ctx, ax + 17, ay, 34, "heart", config.liked, Palette.PINK, 1, live);
    }

    ClickResult mouseDown(float mx, float my, float now) {
        // Retry and library are checked first; they belong to the empty states and come before
        // banner and filter hits.
        if (retry.hit(mx, my)) {
            retry.press();
            return new ClickResult(Action.RETRY, null);
        }
        if (library.hit(mx, my)) {
            library.press();
            return new ClickResult(Action.LIBRARY, null);
        }
        Config heroFocus = featured();
        // Banner hits need a sufficiently revealed banner and a featured config, using positions
        // from the last draw.
        if (bannerLive && heroFocus != null) {
            if (get.hit(mx, my)) {
                get.press();
                return new ClickResult(Action.GET, heroFocus);
            }
            if (preview.hit(mx, my)) {
                preview.press();
                return new ClickResult(Action.PREVIEW, heroFocus);
            }
            if (like.hit(mx, my)) {
                like.press();
                return new ClickResult(Action.LIKE, heroFocus);
            }
            List<Config> list = featuredList();
            for (int i = 0; i < Math.min(list.size(), dotX.length); i++) {
                // Dot hits span each dot's drawn width plus 3 on either side, and 9 above or below
                // the row.
                float wide0 = i == Math.floorMod(featured, list.size()) ? 22 : 6;
                if (mx >= dotX[i] - 3 && mx <= dotX[i] + wide0 + 3 && Math.abs(my - dotsY) <= 9) {
                    feature(i, now);
                    return ClickResult.CONSUMED;
                }
            }
            /* A click anywhere else on the banner opens the preview. */
            if (mx >= bannerX && mx <= bannerX + bannerWidth && my >= bannerY && my <= bannerY + bannerHeight) {
                return new ClickResult(Action.PREVIEW, heroFocus);
            }
        }
        // The || skips the sort test once a tag is hit; either change scrolls the grid back to the
        // top.
        if (tags.mouseDown(mx, my) >= 0 || sort.mouseDown(mx, my) >= 0) {
            grid.scrollTo(0);
            return ClickResult.CONSUMED;
        }
        return ClickResult.NONE;
    }

    /**
     * Smoothstep over a clamped input: 0.5 gives 0.5, 0.25 gives 0.15625, and values outside 0 to
     * 1 give 0 or 1.
     */
    private static float smooth(float value) {
        value = value < 0 ? 0 : Math.min(value, 1);
        return value * value * (3 - 2 * value);
    }
}
