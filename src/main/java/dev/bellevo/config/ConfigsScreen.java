/*
 * Runs the configs page. It draws a header toolbar, then a library grid and a discover view, and
 * cross-fades between the two with a spring. On top it layers a detail sheet, a context menu, a
 * dialog, particle effects and toasts. The host must call render each frame and then
 * renderOverlay, so that overlays paint over the page, and must route mouse, key, character,
 * scroll and file-drop events into the matching methods. Each event goes first to whichever
 * overlay is open, and reaches the grids only when the last rendered frame marked the page
 * interactive. Actions call ConfigStore, start card animations and show a toast, often with an
 * Undo callback that reverses the change.
 */
package dev.bellevo.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.Category;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.Palette;
import dev.bellevo.ui.widget.TextField;

import net.minecraft.class_156;

import org.jspecify.annotations.Nullable;

/**
 * 配置页的排布与交互。
 *
 * <p>顶部是标题、搜索框、视图 tabs 与「新建 / 导入」按钮；下方是库与发现两个视图。空库给出首次引导。
 *
 * <p>点击卡片打开详情侧栏，右键打开菜单。
 *
 * <p>覆盖层打开时（{@link #modal()}），页面本身不响应交互。
 */
public final class ConfigsScreen {
    /**
     * Y where the library bar and the discover view start. The header text sits above it at y 82
     * to 118, and the library grid begins 88 below it.
     */
    private static final float TOP = 150.0F;
    /**
     * Subtracted from the library grid height so the grid stops short of the bottom hint line.
     */
    private static final float GAP = 20.0F;
    /**
     * Height of the header toolbar buttons. It is also passed to Painter.Button.width, so the
     * right-to-left layout measures each button at the size it is drawn.
     */
    private static final float BUTTON = 36.0F;

    /**
     * Strip at the top of the library view. libraryDown dispatches on its mouseDown result, and
     * its saveButton and thumbRect serve as dialog origins and as a photo drop zone.
     */
    private final ConfigBar bar = new ConfigBar();
    private final CardGrid library = new CardGrid();
    private final DiscoverScreen discover = new DiscoverScreen();
    /**
     * Index 0 is the library and index 1 is discover. selected() decides which grid gets input and
     * actions, while the view spring below only animates toward it.
     */
    private final Segmented views = new Segmented(new String[]{"Library", "Discover"}, new String[]{"library", "compass"}, true);
    /** 当前显示哪页的平滑值：0 库、1 发现，用来过渡两个视图。 */
    private final Spring view = Spring.smooth(0.0F);
    /** 视图切换 tab 自身显隐的平滑值。 */
    private final Spring tabsShown = Spring.smooth(0.0F);
    /**
     * Animates the search field's width and alpha toward 1 while the field is focused, holds a
     * query, or the discover view is selected.
     */
    private final Spring searchShown = Spring.smooth(0.0F);
    /**
     * The header toolbar buttons and the empty-state buttons are separate objects, so each pair
     * keeps its own position for hit tests and its own press feedback.
     */
    private final Painter.Button importButton = new Painter.Button();
    private final Painter.Button newButton = new Painter.Button();
    private final Painter.Button emptyNew = new Painter.Button();
    private final Painter.Button emptyImport = new Painter.Button();
    /**
     * Orbs, dust and rings. renderOverlay keeps drawing while effects.busy() is true, even after
     * the page has faded out.
     */
    private final ParticleEffects effects = new ParticleEffects();
    private final Toast toasts = new Toast();
    /**
     * Built in the constructor because its text model reads and writes the query field of this
     * instance.
     */
    private final TextField search;

    /**
     * Search text shared by library filtering and the discover view. Text set through the search
     * field never contains newlines.
     */
    private String query = "";
    /**
     * Each overlay slot holds at most one instance, and any non-null slot makes modal() true. The
     * sheet slot is cleared by renderOverlay once the sheet has finished closing, or at once on
     * delete.
     */
    private @Nullable ConfigDetailPanel sheet;
    private @Nullable ContextMenu menu;
    private @Nullable Modal dialog;
    /**
     * Card whose name field is being edited. finishRename ends the edit and clears this slot.
     */
    private @Nullable EntryCard renaming;

    /**
     * Set by show and cleared by hide. Both methods return early on a repeated call, so the
     * timestamps are not reset mid-animation.
     */
    private boolean shown;
    /** 进出场的水平方向。 */
    private int direction;
    /** 进入时间戳，卡片错峰淡入从此起算。 */
    private float enterTime = -100.0F;
    /**
     * Time of the last hide. render derives the exit progress from it.
     */
    private float exitTime = -100.0F;
    /**
     * Last time seen by render or by an input handler. Callbacks that run later, such as toast
     * Undo, orb arrival and server replies, read it as their timestamp.
     */
    private float time;
    /**
     * Page opacity computed by render. renderOverlay reuses it to fade toasts and to skip work
     * once the page is gone.
     */
    private float alpha;
    /**
     * Recomputed at every render. Input handlers therefore act on the previous frame's value.
     */
    private boolean interactive;
    /** 上次检查通知的时间，页面开着时每秒补查一次。 */
    private float noticedAt = -10.0F;
    /** 上一帧视图 tabs 的左边界，没有视图 tab 时记 -1，点击分发靠它。 */
    private float tabsX = -1.0F;

    public ConfigsScreen() {
        search = new TextField(new TextField.TextModel() {
            @Override
            public String get() {
                return query;
            }

            @Override
            public void set(String value) {
                // Newlines become spaces so the query stays on one line. Only a real change resets
                // both grids to the top, so a new filter result starts from its first card.
                String clean = value.replace('\n', ' ');
                if (!clean.equals(query)) {
                    query = clean;
                    library.scrollTo(0.0F);
                    discover.grid.scrollTo(0.0F);
                }
            }

            @Override
            public int maxLength() {
                return 32;
            }

            @Override
            public String placeholder() {
                return "Search configs";
            }
        }).icon("search");
    }

    /**
     * Starts the entry animation after delay seconds. The library grid always re-enters, the
     * discover grid only when it is the selected view, and a non-forced server status check
     * starts.
     */
    public void show(float time, int direction, float delay) {
        if (shown) {
            return;
        }
        shown = true;
        this.direction = direction;
        enterTime = time + delay;
        library.enter(enterTime);
        if (views.selected() == 1) {
            discover.enter(enterTime);
        }
        ConfigServer.checkStatus(false);
    }

    /**
     * Records the exit time and direction for the slide-out. The page then gives up the search
     * focus, cancels nothing but commits any rename, and closes every overlay.
     */
    public void hide(float time, int direction) {
        if (!shown) {
            return;
        }
        shown = false;
        this.direction = direction;
        exitTime = time;
        // 离开时交出搜索、重命名与所有浮层。
        search.blur();
        finishRename(false);
        if (menu != null) {
            menu.close();
        }
        if (sheet != null) {
            sheet.close();
        }
        if (dialog != null) {
            dialog.close();
        }
    }

    /**
     * True while any overlay slot is filled, including overlays that are still animating closed.
     */
    public boolean modal() {
        return sheet != null || menu != null || dialog != null;
    }

    /** 轨道页卡片上显示的一句话概要。 */
    public static String orbitLine() {
        int configs = ConfigStore.mine().size();
        String count = configs + (configs == 1 ? " config" : " configs");
        Config active = ConfigStore.active();
        if (active == null) {
            return count;
        }
        return count + "  ·  " + (ConfigStore.changedSinceSaved() ? "unsaved changes" : active.name + " in use");
    }

    /**
     * Yields 1 when a config is active and 0 otherwise.
     */
    public static int inUse() {
        return ConfigStore.active() != null ? 1 : 0;
    }

    /** 服务器在线或已在发现页时才给出视图切换。 */
    private boolean discoverable() {
        // Keeps the tabs visible while discover is selected, even if the server drops offline, so
        // the user can still switch back to the library.
        return ConfigServer.online() || views.selected() == 1;
    }

    /**
     * @param view 页面到位进度
     * @param open 整体开场进度
     * @param leaving 是否正在切往别页，决定页内过渡方向
     */
    public void render(UiContext ui, float view, float open, boolean leaving) {
        // Stored so that input events and delayed callbacks between frames share the frame clock.
        float time = ui.time;
        this.time = time;
        Photo.tick(time);

        // While shown, this polls about once per second. It turns a pending community notice into
        // a toast and re-checks the server status without forcing it.
        if (shown && time - noticedAt > 1.0F) {
            noticedAt = time;
            String[] notice = CommunityConfigs.notice();
            if (notice != null) {
                toasts.show(notice[0], notice[1], time);
            }
            ConfigServer.checkStatus(false);
        }

        // Exit progress is 0 while shown. After hide it grows as (time − exitTime) · MENU.speed /
        // 0.18, so at a speed of 1 the page has fully left 0.18 s after hide.
        float exit = shown ? 0.0F : (time - exitTime) * MotionPreset.MENU.speed() / 0.18F;
        // Both values are reset before the early returns, so a page that is not drawn reports
        // alpha 0 and refuses input.
        interactive = false;
        alpha = 0.0F;
        if ((!shown && exit >= 1.0F) || view <= 0.01F) {
            return;
        }

        GuiPainter canvas = ui.canvas;
        // 页面过渡：进入时早现，离开时早隐。
        float presence = leaving ? smooth((view - 0.45F) / 0.40F) : smooth(view * 1.6F - 0.3F);
        float alpha = presence * open * (shown ? 1.0F : 1.0F - Easing.CUBIC_OUT.apply(clamp01(exit)));
        this.alpha = alpha;
        if (alpha <= 0.005F) {
            return;
        }
        // Seconds since entry, scaled by the CASCADE speed. The value is negative during the show
        // delay, and clamp01 holds the staggered animations at their start until then.
        float age = (time - enterTime) * MotionPreset.CASCADE.speed();
        // Input is allowed only when the page is shown, the host has not masked it, both the view
        // and the open progress are above 0.95, and no overlay is open.
        interactive = shown && !ui.masked() && view > 0.95F && open > 0.95F && !modal();
        boolean live = interactive;

        float width = canvas.width();
        float height = canvas.height();
        // The margin is 4.5% of the width, clamped to 32..72. A width of 1280 gives 57.6, and a
        // width of 2000 gives 72.
        float margin = Math.max(32.0F, Math.min(72.0F, width * 0.045F));
        float areaW = width - margin * 2.0F;
        float areaH = height - TOP - 46.0F;
        // Entering, the page slides from direction·30 px to 0 over an age of 0.5 using EMPHASIZED
        // easing. Leaving, it slides the other way by up to 26 px as exit reaches 1.
        float shift = shown
                ? direction * 30 * (1.0F - Easing.EMPHASIZED.apply(clamp01(age / 0.50F)))
                : -direction * 26 * exit;

        canvas.pushAlpha(alpha);
        canvas.push();
        canvas.translate(shift, 0.0F);
        // The header fades in over the second half of the view progress. At view 0.75 the input is
        // 0.5, which smoothstep maps to 0.5.
        float header = smooth((view - 0.5F) / 0.5F);
        header(ui, canvas, margin, width, header, live);

        // 视图切换用平移过渡，不做生硬开关。
        float blend = this.view.target(views.selected()).update(MotionPreset.MENU.dt(ui.dt));
        // The library slides left by up to 40 px as it fades. It takes input only while blend <
        // 0.05, so clicks never land in a view that is mid-transition.
        if (blend < 0.999F) {
            canvas.pushAlpha(1.0F - blend);
            canvas.push();
            canvas.translate(-blend * 40.0F, 0.0F);
            library(ui, canvas, margin, areaW, areaH, age, live && blend < 0.05F);
            canvas.pop();
            canvas.popAlpha();
        }
        // Discover slides in from 40 px to the right and takes input only above 0.95.
        if (blend > 0.001F) {
            canvas.pushAlpha(blend);
            canvas.push();
            canvas.translate((1.0F - blend) * 40.0F, 0.0F);
            discover.render(ui, margin, TOP, areaW, areaH, query, 1.0F, age, live && blend > 0.95F);
            canvas.pop();
            canvas.popAlpha();
        }

        canvas.pop();

        // The hint text flips at blend 0.5, the moment the blend crosses from the library side to
        // the discover side.
        String hint = blend < 0.5F
                ? "Click a config to look inside  ·  Right-click for more  ·  Ctrl+V to import  ·  Esc for the orbit"
                : "Click a config to look inside  ·  Type to search  ·  Esc for the orbit";
        // swap is 1 at either end and 0 at blend 0.5, so the hint fades out and back in around the
        // text change. For example, blend 0.25 gives 0.5.
        float swap = Math.abs(blend - 0.5F) * 2.0F;
        canvas.text(FontWeight.MEDIUM, hint, width / 2.0F, height - 24.0F, 10.5F, Colors.withAlpha(Palette.TEXT_3, header * swap), HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        // Matches the pushAlpha made before the page transform. Pushes and pops must stay balanced
        // across both view branches.
        canvas.popAlpha();
    }

    private void header(UiContext ui, GuiPainter canvas, float margin, float width, float alpha, boolean live) {
        if (alpha <= 0.01F) {
            return;
        }
        // At header alpha 0 the text sits 10 px lower and rises into place as alpha reaches 1.
        float lift = (1.0F - alpha) * 10.0F;
        canvas.pushAlpha(alpha);
        canvas.text(FontWeight.BOLD, Category.CONFIGS.displayName, margin, 82.0F + lift, 28.0F, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.TOP, -0.010F);
        canvas.text(FontWeight.REGULAR, Category.CONFIGS.tagline, margin, 118.0F + lift, 13.0F, Palette.TEXT_2);

        // Shared y for every toolbar control, so the search field and the tabs line up with the
        // buttons.
        float cy = 104.0F + lift;
        float right = width - margin;
        boolean library = views.selected() == 0;

        // 工具栏从右边按实际宽度排，动作只在库里出现。
        float nw = Painter.Button.width(canvas, "plus", "New config", BUTTON);
        float iw = Painter.Button.width(canvas, "import", "Import", BUTTON);
        float x = right;
        if (library) {
            // New sits flush right. Import sits 8 px to its left, and a 14 px gap is left before
            // the search field.
            x -= nw;
            newButton.render(ui, x, cy, BUTTON, "plus", "New config", Painter.ButtonStyle.PRIMARY, live);
            x -= 8.0F + iw;
            importButton.render(ui, x, cy, BUTTON, "import", "Import", Painter.ButtonStyle.QUIET, live);
            x -= 14.0F;
        } else {
            // Cleared when the buttons are not drawn, so they keep no visible state on the
            // discover view.
            newButton.shown = false;
            importButton.shown = false;
        }

        boolean searching = search.focused() || !query.isEmpty() || !library;
        float searchAmount = searchShown.target(searching ? 1.0F : 0.0F).update(MotionPreset.TOGGLE.dt(ui.dt));
        if (searchAmount > 0.01F) {
            // The field grows from 138 px at amount 0 to 230 px at amount 1. The cursor moves left
            // by (sw + 12)·amount, so the tabs slide smoothly as the field appears.
            float sw = 230.0F * (0.6F + 0.4F * searchAmount);
            canvas.pushAlpha(searchAmount);
            search.render(ui, x - sw, cy, sw, live && searchAmount > 0.5F);
            canvas.popAlpha();
            x -= (sw + 12.0F) * searchAmount;
        }

        // 视图切换：库与发现。
        float tabAmount = tabsShown.target(discoverable() ? 1.0F : 0.0F).update(MotionPreset.TOGGLE.dt(ui.dt));
        // Reset on every drawn header. It stays at -1 when the tabs are hidden, which makes
        // mouseDown skip the tab hit test.
        tabsX = -1.0F;
        if (tabAmount > 0.01F) {
            float tw = views.width(canvas);
            canvas.pushAlpha(tabAmount);
            views.render(ui, x - tw, cy, live && tabAmount > 0.5F);
            canvas.popAlpha();
            tabsX = x - tw;
        }
        canvas.popAlpha();
    }

    private void library(UiContext ui, GuiPainter canvas, float margin, float areaW, float areaH, float age, boolean live) {
        // Library entry progress over an age of 0.55, eased. The bar rises 14 px and fades in with
        // it.
        float in = Easing.EMPHASIZED.apply(clamp01(age / 0.55F));
        canvas.push();
        canvas.translate(0.0F, (1.0F - in) * 14.0F);
        canvas.pushAlpha(in);
        bar.render(ui, margin, TOP, areaW, in, live);
        canvas.popAlpha();
        canvas.pop();

        // The grid starts 88 px below TOP, under the bar. Its height leaves room for the bar and
        // the GAP.
        float gy = TOP + 88.0F;
        float gh = areaH - 68.0F - GAP;
        // A fresh filtered list is built every frame from ConfigStore.matches, so a change to
        // the query or to the library shows at once.
        List<Config> entries = new ArrayList<>();
        for (Config entry : ConfigStore.mine()) {
            if (ConfigStore.matches(entry, query)) {
                entries.add(entry);
            }
        }
        library.render(ui, entries, margin, gy, areaW, gh, 0.0F, 1.0F, live);

        // Both are cleared every frame and only empty() draws them, so they exist on screen only
        // while the library is empty.
        emptyNew.shown = false;
        emptyImport.shown = false;
        // A truly empty library gets the first-run prompt. A non-empty library whose entries are
        // all filtered out gets a no-match message instead.
        if (ConfigStore.mine().isEmpty()) {
            // The prompt sits at 36% of the grid height, capped at 170 px below the grid top.
            empty(ui, canvas, margin + areaW / 2.0F, gy + Math.min(gh * 0.36F, 170.0F), in, live);
        } else if (entries.isEmpty()) {
            float cy = gy + 80.0F;
            canvas.text(FontWeight.SEMIBOLD, "No configs match", margin + areaW / 2.0F, cy, 14.0F, Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            canvas.text(FontWeight.REGULAR, "Fewer words find more", margin + areaW / 2.0F, cy + 20.0F, 11.5F, Palette.TEXT_3, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }
    }

    private void empty(UiContext ui, GuiPainter canvas, float cx, float cy, float in, boolean live) {
        canvas.pushAlpha(in);
        canvas.glowCircle(cx, cy, 26.0F, 40.0F, Colors.withAlpha(Palette.VIOLET, 0.16F));
        canvas.circle(cx, cy, 30.0F, 0x0FFFFFFF);
        canvas.ring(cx, cy, 30.0F, 1.0F, 0x1FFFFFFF);
        canvas.icon("layers", cx, cy, 24.0F, Palette.TEXT_2);
        canvas.text(FontWeight.SEMIBOLD, "No configs yet", cx, cy + 52.0F, 16.0F, Palette.TEXT, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        canvas.text(FontWeight.REGULAR, "A config keeps your whole setup, so you can switch between setups in a click.", cx, cy + 75.0F, 12.0F, Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);

        float nw = Painter.Button.width(canvas, "plus", "New config", 34.0F);
        float iw = Painter.Button.width(canvas, "import", "Import", 34.0F);
        // Centers the pair of buttons: bx = cx − (nw + 8 + iw)/2, so the 8 px gap falls at the
        // center only when both widths are equal.
        float bx = cx - (nw + 8.0F + iw) / 2.0F;
        emptyNew.render(ui, bx, cy + 114.0F, 34.0F, "plus", "New config", Painter.ButtonStyle.PRIMARY, live);
        emptyImport.render(ui, bx + nw + 8.0F, cy + 114.0F, 34.0F, "import", "Import", Painter.ButtonStyle.QUIET, live);
        canvas.popAlpha();
    }

    /** 浮层最后画，才能盖过页面内容；遮罩状态按 blocked 设置，画完再恢复。 */
    public void renderOverlay(UiContext ui, float open, boolean blocked) {
        GuiPainter canvas = ui.canvas;
        // Skips all work when no overlay is open, no effect is running, and the page is hidden or
        // faded.
        if (sheet == null && menu == null && dialog == null && !effects.busy() && (!shown || alpha <= 0.005F)) {
            return;
        }
        // The host's mask is saved and then restored after drawing, so the blocked flag applies
        // only to the overlays.
        boolean masked = ui.masked();
        ui.mask(blocked);
        canvas.pushAlpha(open);
        // The drawing order sets the stacking: sheet, then dialog, then menu, then effects, then
        // toasts, each painting over the ones before it.
        if (sheet != null) {
            sheet.render(ui);
            if (sheet.finished()) {
                // 侧栏关完后让网格里被藏起的卡回来。
                library.hide(null);
                discover.grid.hide(null);
                sheet = null;
            }
        }
        if (dialog != null) {
            dialog.render(ui);
            if (dialog.finished()) {
                dialog = null;
            }
        }
        if (menu != null) {
            menu.render(ui);
            if (menu.finished()) {
                menu = null;
            }
        }
        effects.render(canvas, ui.time, ui.dt);
        // 通知按页面本身的出场进度淡出。
        canvas.pushAlpha(alpha);
        // Toasts take input only when the host is not blocking and the page is shown.
        toasts.render(ui, canvas.width() / 2.0F, canvas.height() - 44.0F, !blocked && shown);
        canvas.popAlpha();
        canvas.popAlpha();
        ui.mask(masked);
    }

    /** 当前视图的网格。 */
    private CardGrid grid() {
        // Follows the selected tab, not the animated blend, so actions target the view being
        // switched to.
        return views.selected() == 0 ? library : discover.grid;
    }

    /** 切换视图：结束重命名，并让新视图的卡片重新进场。 */
    private void switchView(int index) {
        // Selects the tab, commits any rename, and restarts the entry cascade of the newly
        // selected grid at the current time.
        views.select(index);
        finishRename(false);
        if (index == 1) {
            discover.enter(time);
        } else {
            library.enter(time);
        }
    }

    /**
     * Packs a button's bounds as {x, y, w, h}, the origin form the dialogs take.
     */
    private static float[] rect(Painter.Button button) {
        return new float[] {button.x, button.y, button.w, button.h};
    }

    /**
     * 新建对话框，从 origin 处弹开。
     *
     * @param blank true 建空配置，false 把当前设置另存一份
     */
    private void openNew(float[] origin, boolean blank) {
        // Only one dialog at a time: while any dialog is open the request is ignored.
        if (dialog != null) {
            return;
        }
        finishRename(false);
        search.blur();
        // The dialog calls create with the chosen name and the blank flag when it submits.
        dialog = new NewConfigDialog(origin, blank, this::create);
        SoundPlayer.play(UiSound.EXPAND);
    }

    private void create(String name, boolean blank) {
        ConfigStore.Created created = ConfigStore.create(name, blank);
        Config entry = created.entry();
        // Switches to the library and scrolls it to the top so the new card can be seen.
        if (views.selected() != 0) {
            switchView(0);
        }
        library.scrollTo(0.0F);
        EntryCard card = library.card(entry);
        // 新卡片稍晚一点进场。
        card.bornAt = time + 0.2F;
        bar.saved(time);
        String said = blank
                ? "“" + entry.name + "” is in use: set up your modules, then press Save"
                : "Saved your setup as “" + entry.name + "”";
        // The Undo action hands the Created record back to ConfigStore.uncreate.
        toasts.show(blank ? "sparkles" : "save", said, "Undo", () -> {
            ConfigStore.uncreate(created);
            SoundPlayer.play(UiSound.TOGGLE_OFF);
        }, false, time);
        SoundPlayer.play(UiSound.SELECT);
    }

    /**
     * 保存按钮 / Ctrl+S：把当前模块状态写回活动配置。没有活动配置时改开「另存为新配置」对话框。
     */
    private void save(float time) {
        Config entry = ConfigStore.active();
        if (entry == null) {
            openNew(bar.saveButton(), false);
            return;
        }
        // With no unsaved changes, save does nothing: no write, no toast and no sound.
        if (!ConfigStore.changedSinceSaved()) {
            return;
        }
        ConfigStore.update(entry);
        // Uses existing rather than card, so no card is created just to stamp loadedAt.
        EntryCard card = library.existing(entry);
        if (card != null) {
            card.loadedAt = time;
        }
        bar.saved(time);
        toasts.show("save", "Saved your changes to “" + entry.name + "”", time);
        SoundPlayer.play(UiSound.SELECT);
    }

    /**
     * 撤销未保存改动：重新载入活动配置，并给一条 Undo 通知，避免误点时无路可退。
     * 没有活动配置或没有改动时什么也不做。
     */
    private void revert(float time) {
        Config entry = ConfigStore.active();
        if (entry == null || !ConfigStore.changedSinceSaved()) {
            return;
        }
        // revert may return null, and the Undo action checks for it before calling
        // ConfigStore.undo.
        ConfigStore.Undo undo = ConfigStore.revert();
        EntryCard card = library.existing(entry);
        if (card != null) {
            card.loadedAt = time;
        }
        // 撤销的是一次撤销：点一下就把刚丢掉的改动接回来。
        toasts.show("rotate-ccw", "“" + entry.name + "” is back as you saved it", "Undo", () -> {
            if (undo != null) {
                ConfigStore.undo(undo);
            }
            SoundPlayer.play(UiSound.TOGGLE_OFF);
        }, false, time);
        SoundPlayer.play(UiSound.TOGGLE_ON);
    }

    /**
     * 载入 = 把模块状态还原成该配置，并记为在用。再载入在用的配置就是撤销未保存改动。
     */
    private void load(Config entry, float time) {
        // Loading the config that is already active goes through revert, so it discards unsaved
        // changes instead of applying the config again.
        boolean again = ConfigStore.isActive(entry);
        if (again) {
            revert(time);
            return;
        }
        // apply returns the record that the toast's Undo passes to ConfigStore.undo.
        ConfigStore.Undo undo = ConfigStore.apply(entry);
        EntryCard card = library.existing(entry);
        if (card != null) {
            card.loadedAt = time;
        }
        toasts.show("check", "“" + entry.name + "” is now in use", "Undo", () -> {
            ConfigStore.undo(undo);
            SoundPlayer.play(UiSound.TOGGLE_OFF);
        }, false, time);
        SoundPlayer.play(UiSound.TOGGLE_ON);
    }

    /**
     * 打开导入对话框。
     *
     * @return 对话框；已经开着且未在关闭就把它交出去
     */
    private ConfigImportScreen openImport(float[] origin) {
        // An open import dialog that is not closing is returned as it is. Otherwise a new one is
        // stored, and unlike openNew it replaces whatever dialog is in the slot.
        if (this.dialog instanceof ConfigImportScreen open && !open.closing()) {
            return open;
        }
        finishRename(false);
        search.blur();
        ConfigImportScreen dialog = new ConfigImportScreen(origin, this::imported);
        this.dialog = dialog;
        SoundPlayer.play(UiSound.EXPAND);
        return dialog;
    }

    private void imported(ConfigImportScreen.PendingImport ready) {
        List<Config> added;
        // A pending file goes through importFiles. A parsed entry is added directly and wrapped in
        // a one-element list.
        if (ready.file() != null) {
            added = ConfigStore.importFiles(List.of(ready.file()));
        } else {
            added = List.of(ConfigStore.add(ready.entry()));
        }
        if (added.isEmpty()) {
            toasts.warn("That config could not be added", time);
            SoundPlayer.play(UiSound.DENY);
            return;
        }
        // The orbs start from a point inside the dialog at 50% of its width and 75% of its height,
        // or from the mouse position when no dialog is open.
        float[] from = dialog != null ? dialog.point(0.5F, 0.75F) : new float[] {GuiRenderer.get().mouseX(), GuiRenderer.get().mouseY()};
        arrive(added, from[0], from[1], time);
        // Only the first added config is offered for loading.
        offerLoad(added.getFirst(), "Added “" + added.getFirst().name + "” to your library");
    }

    private void offerLoad(Config entry, String said) {
        // The Load action reads the time field when it is clicked, not the time at which the toast
        // was shown.
        toasts.show("download", said, "Load", () -> load(entry, time), false, time);
    }

    /**
     * 粘贴热键：剪贴板里是整套配置就直接导入，并从 (x, y) 飞向它的落位；
     * 否则（包括分享代码）打开导入对话框并让它读剪贴板。
     */
    private void quickPaste(float x, float y, float time) {
        String text = ConfigStore.clipboard();
        // A share code yields no entry here, so it falls through to the import dialog. Any other
        // text is parsed as a full config.
        Config entry = ShareCodes.code(text) == null ? ConfigStore.read(text) : null;
        if (entry != null) {
            ConfigStore.add(entry);
            arrive(List.of(entry), x, y, time);
            offerLoad(entry, "Imported “" + entry.name + "” from your clipboard");
            return;
        }
        // The dialog grows from a 40×40 box centered on the pointer and is told to read the
        // clipboard.
        openImport(new float[] {x - 20.0F, y - 20.0F, 40.0F, 40.0F}).paste();
    }

    /** 入库动画：回到库，每张新卡先藏着，光球从 (x, y) 飞到它的格子后再出生。 */
    private void arrive(List<Config> entries, float x, float y, float time) {
        if (views.selected() != 0) {
            switchView(0);
        }
        library.scrollTo(0.0F);
        for (int i = 0; i < entries.size(); i++) {
            Config entry = entries.get(i);
            EntryCard card = library.card(entry);
            // Float.MAX_VALUE keeps the card unborn until its orb lands. The orb callback then
            // sets bornAt to the time of arrival.
            card.bornAt = Float.MAX_VALUE;
            // Each orb targets grid cell i, where i is the entry's position in the list.
            float[] to = library.cell(i);
            effects.orb(x, y, to[0], to[1], entry.accent(), time, () -> {
                card.bornAt = this.time;
                SoundPlayer.play(UiSound.SELECT);
            });
        }
    }

    private void openExport(Config entry, float[] origin) {
        // Ignored while a dialog is open or when the config is not the user's own.
        if (dialog != null || !entry.mine()) {
            return;
        }
        finishRename(false);
        // The dialog's buttons route back here: copy stamps the card, save-to-file runs export,
        // and publish runs toggleShare at the button's point.
        dialog = new ConfigExportDialog(origin, entry, new ConfigExportDialog.ExportActions() {
            @Override
            public void copied(Config e) {
                EntryCard card = library.existing(e);
                if (card != null) {
                    card.loadedAt = time;
                }
            }

            @Override
            public void saveFile(Config e) {
                export(e, time);
            }

            @Override
            public void publish(Config e, float x, float y) {
                toggleShare(e, x, y, time);
            }
        });
        SoundPlayer.play(UiSound.EXPAND);
    }

    /** 把配置代码复制到剪贴板，别人可以直接导入。 */
    private void copy(Config entry, float time) {
        ConfigStore.copy(entry);
        toasts.show("copy", "Copied the config code of “" + entry.name + "”: anyone can import it", time);
        SoundPlayer.play(UiSound.KEY_SET);
    }

    private void duplicate(Config entry, float time) {
        Config copy = ConfigStore.duplicate(entry);
        // The duplicate's card is born 0.15 s later.
        library.card(copy).bornAt = time + 0.15F;
        toasts.show("copy-plus", "Duplicated as “" + copy.name + "”", time);
        SoundPlayer.play(UiSound.SELECT);
    }

    private void delete(Config entry, float time) {
        // 卡片化成粒子碎掉，通知里可以撤销。
        EntryCard card = library.existing(entry);
        // Only a visible card turns to dust, and the dust covers the card's bounds.
        if (card != null && card.shown) {
            effects.dust(card.x, card.cardTop, card.cardWidth, 194.0F, entry.accent(), time, 90);
        }
        // A card being renamed has its edit cancelled first, so the rename slot does not outlive
        // the config.
        if (card == renaming) {
            finishRename(true);
        }
        // The Removed record lets the toast's Undo restore the entry.
        ConfigStore.Removed removed = ConfigStore.delete(entry);
        toasts.show("trash-2", "Deleted “" + entry.name + "”", "Undo", () -> restore(removed), false, time);
        SoundPlayer.play(UiSound.COLLAPSE);
    }

    private void restore(ConfigStore.Removed removed) {
        ConfigStore.restore(removed);
        EntryCard card = library.card(removed.entry());
        // Resets placed and bornAt so the restored card enters again as if new.
        card.placed = false;
        card.bornAt = time;
        SoundPlayer.play(UiSound.SELECT);
    }

    /**
     * 上 / 下架到 Discover。位置满了就给出提示；服务器不可达时说明会在能连上后再进 Discover。
     */
    private void toggleShare(Config entry, float x, float y, float time) {
        // Removing the share shows a small ring from 8 to 30 px. A successful share shows a larger
        // ring, up to 46 px.
        if (ConfigStore.isShared(entry)) {
            ConfigStore.unshare(entry);
            effects.ring(x, y, entry.accent(), time, 8.0F, 30.0F);
            toasts.show("cloud-off", "“" + entry.name + "” is no longer in Discover", time);
            SoundPlayer.play(UiSound.COLLAPSE);
            return;
        }
        // A false result from share is reported as every Discover place being in use.
        if (!ConfigStore.share(entry)) {
            toasts.warn("All 5 places in Discover are in use: take one out first", time);
            SoundPlayer.play(UiSound.DENY);
            return;
        }
        effects.ring(x, y, entry.accent(), time, 8.0F, 46.0F);
        // The wording depends on whether CommunityConfigs can currently reach the server.
        toasts.show("globe", CommunityConfigs.unreachable()
                ? "“" + entry.name + "” goes into Discover once the server can be reached"
                : "Published “" + entry.name + "”: anyone can find it in Discover", time);
        SoundPlayer.play(UiSound.EXPAND);
    }

    /** 从 Discover 取一份配置进库：光球飞向库的 tab，失败时撤回「已添加」标记。 */
    private void get(Config entry, float x, float y, float time) {
        // Returns at once for the user's own configs, configs already added, their own Discover
        // entries, and entries without a code.
        if (entry.mine() || entry.added || entry.own || entry.code == null) {
            return;
        }
        // Marked added at once so the menu stops offering Get and repeated clicks return early.
        // The mark is cleared if the fetch fails.
        entry.added = true;
        // The orb flies to the library tab's center, and the tab is bumped when it lands.
        float[] to = views.center(0);
        effects.orb(x, y, to[0], to[1], entry.accent(), time, () -> {
            views.bump(0);
            SoundPlayer.play(UiSound.SELECT);
        });
        // The reply arrives later, so it reads this.time. A problem of "offline" selects the
        // server message, and any other failure names the config.
        CommunityConfigs.get(entry.code, Config.ConfigSource.ADDED, (copy, problem) -> {
            if (copy == null) {
                entry.added = false;
                toasts.warn("offline".equals(problem)
                        ? "Can't reach the Bellevo server: try again in a moment"
                        : "Could not add “" + entry.name + "”", this.time);
                SoundPlayer.play(UiSound.DENY);
                return;
            }
            // The fetched copy's card is born 0.3 s after the reply.
            library.card(copy).bornAt = this.time + 0.30F;
            offerLoad(copy, "Added “" + entry.name + "” to your library");
        });
    }

    /** 点赞：立即给出反馈；服务器要求关联账号时给出提示。 */
    private void like(Config entry, float x, float y, float time) {
        // The user's own Discover entries cannot be liked.
        if (entry.own) {
            return;
        }
        CommunityConfigs.like(entry, problem -> {
            if ("link_required".equals(problem)) {
                toasts.warn("Link your Bellevo account to like configs", this.time);
            }
        });
        // entry.liked is read after the like call. A true value gets a burst and the on sound, and
        // a false value gets the off sound.
        if (entry.liked) {
            effects.burst(x, y, Palette.PINK, time, 10, 80.0F);
            SoundPlayer.play(UiSound.TOGGLE_ON);
        } else {
            SoundPlayer.play(UiSound.TOGGLE_OFF);
        }
    }

    /** 给此配置选照片，取消无副作用。 */
    private void choosePhoto(Config entry) {
        SoundPlayer.play(UiSound.CLICK);
        Photo.choose(path -> {
            // A null path means the chooser was cancelled, and nothing is changed.
            if (path != null) {
                setPhoto(entry, path);
            }
        });
    }

    /**
     * 换照片：读取完成后回调，成功就记到配置上。只有自己的配置能换。
     */
    private void setPhoto(Config entry, Path picture) {
        // Configs that are not the user's own keep their photo.
        if (!entry.mine()) {
            return;
        }
        Photo.importPicture(entry, picture, (file, problem) -> {
            // A null file is a failure. The problem text is shown when present, otherwise a
            // generic message.
            if (file == null) {
                toasts.warn(problem == null
                        ? "That picture could not be read. Try another PNG or JPG." : problem, time);
                SoundPlayer.play(UiSound.DENY);
                return;
            }
            ConfigStore.photo(entry, file);
            toasts.show("image", "“" + entry.name + "” has a new photo", time);
            SoundPlayer.play(UiSound.SELECT);
        });
    }

    private void removePhoto(Config entry, float time) {
        // The old photo is kept so the toast's Undo can put it back.
        String old = entry.photo;
        if (old == null) {
            return;
        }
        ConfigStore.photo(entry, null);
        toasts.show("image-off", "Took the photo off “" + entry.name + "”", "Undo", () -> ConfigStore.photo(entry, old), false, time);
        SoundPlayer.play(UiSound.COLLAPSE);
    }

    /** 把配置的分享代码放进剪贴板。 */
    private void copyCode(Config entry, float time) {
        // Entries without a share code are ignored.
        if (entry.code == null) {
            return;
        }
        ConfigStore.toClipboard(entry.code);
        toasts.show("copy", "Copied " + entry.code + ": anyone can paste it into Bellevo", time);
        SoundPlayer.play(UiSound.KEY_SET);
    }

    /** 举报：按服务器给的结果提示。 */
    private void report(Config entry, float time) {
        // The callback has three outcomes: success thanks the user, "link_required" asks to link
        // the account, and any other failure reports the server as unreachable.
        CommunityConfigs.report(entry, (ok, problem) -> {
            if (ok) {
                toasts.show("flag", "Reported “" + entry.name + "”: thank you, we will look at it", this.time);
            } else if ("link_required".equals(problem)) {
                toasts.warn("Link your Bellevo account to report configs", this.time);
            } else {
                toasts.warn("Can't reach the Bellevo server: try again in a moment", this.time);
            }
        });
        SoundPlayer.play(UiSound.CLICK);
    }

    private void export(Config entry, float time) {
        // A null path means the export failed, and no toast offers Show.
        Path file = ConfigStore.export(entry);
        if (file == null) {
            toasts.warn("Could not export “" + entry.name + "”", time);
            SoundPlayer.play(UiSound.DENY);
            return;
        }
        toasts.show("file-down", "Saved “" + entry.name + "” as a file in your configs folder", "Show", this::openFolder, false, time);
        SoundPlayer.play(UiSound.KEY_SET);
    }

    /** 用系统文件管理器打开配置文件夹。 */
    private void openFolder() {
        try {
            // The folder is created first so the open call has a target. Any exception is logged
            // and answered with the deny sound.
            Files.createDirectories(ConfigStore.folder());
            class_156.method_668().method_60932(ConfigStore.folder());
            SoundPlayer.play(UiSound.CLICK);
        } catch (Exception e) {
            VisualManager.LOGGER.warn("Could not open the configs folder", e);
            SoundPlayer.play(UiSound.DENY);
        }
    }

    private void openSheet(Config entry, @Nullable EntryCard card, float[] origin, float radius) {
        // Only one sheet at a time. The card is hidden in the current grid while the sheet is
        // open, and hide(null) restores it once the sheet finishes.
        if (sheet != null) {
            return;
        }
        finishRename(false);
        sheet = new ConfigDetailPanel(entry, card, origin, radius);
        grid().hide(card);
        SoundPlayer.play(UiSound.EXPAND);
    }

    private void openSheet(EntryCard card) {
        openSheet(card.entry, card, card.cover(), 18.0F);
    }

    /** 卡片右键菜单：动作按该配置是自己的还是 Discover 上的给出。 */
    private void openMenu(EntryCard card, float x, float y, float time) {
        Config entry = card.entry;
        List<ContextMenu.MenuItem> items = new ArrayList<>();
        // The user's own configs get Save and Undo when active with changes, Load when inactive,
        // and neither when active and unchanged. Export, rename, duplicate, photo and delete
        // always follow.
        if (entry.mine()) {
            boolean active = ConfigStore.isActive(entry);
            if (active && ConfigStore.changedSinceSaved()) {
                items.add(new ContextMenu.MenuItem("save", "Save changes", "Ctrl+S", false, () -> save(this.time)));
                items.add(new ContextMenu.MenuItem("rotate-ccw", "Undo changes", () -> revert(this.time)));
            } else if (!active) {
                items.add(new ContextMenu.MenuItem("check", "Load", () -> load(entry, this.time)));
            }
            items.add(new ContextMenu.MenuItem("share", "Export", () -> openExport(entry, new float[] {x - 20.0F, y - 20.0F, 40.0F, 40.0F})));
            items.add(new ContextMenu.MenuItem("pen-line", "Rename", () -> startRename(card)));
            items.add(new ContextMenu.MenuItem("copy-plus", "Duplicate", () -> duplicate(entry, this.time)));
            items.add(new ContextMenu.MenuItem(entry.photo == null ? "image-plus" : "image",
                    entry.photo == null ? "Add photo" : "Change photo", () -> choosePhoto(entry)));
            if (entry.photo != null) {
                items.add(new ContextMenu.MenuItem("image-off", "Remove photo", () -> removePhoto(entry, this.time)));
            }
            items.add(new ContextMenu.MenuItem("trash-2", "Delete", null, true, () -> delete(entry, this.time)));
        } else {
            // Discover entries owned by the user offer only removal and Look inside. Other entries
            // add Get until added, plus Like or Unlike and Report.
            if (entry.own) {
                items.add(new ContextMenu.MenuItem("trash-2", "Delete from Discover", null, true, () -> CommunityConfigs.deleteOwn(entry, (removed, error) -> {
                    if (removed) {
                        toasts.show("trash-2", "Removed from Discover", null, null, false, this.time);
                    } else {
                        toasts.warn("Could not delete: " + error, this.time);
                    }
                })));
            }
            if (!entry.added && !entry.own) {
                items.add(new ContextMenu.MenuItem("download", "Get", () -> get(entry, x, y, this.time)));
            }
            if (!entry.own) {
                items.add(new ContextMenu.MenuItem("heart", entry.liked ? "Unlike" : "Like", () -> like(entry, x, y, this.time)));
            }
            items.add(new ContextMenu.MenuItem("eye", "Look inside", () -> openSheet(card)));
            if (!entry.own) {
                items.add(new ContextMenu.MenuItem("flag", "Report", null, true, () -> report(entry, this.time)));
            }
        }
        // Replaces the menu slot. Items read this.time when chosen, not the time the menu opened.
        menu = new ContextMenu(x, y, items, time);
    }

    private void startRename(EntryCard card) {
        // Commits any earlier rename, moves to the library, and drops the search focus before the
        // card's field takes over.
        finishRename(false);
        if (views.selected() != 0) {
            switchView(0);
        }
        search.blur();
        card.startRename();
        renaming = card;
        // Asks the library grid to reveal the card whose name is being edited.
        library.reveal(card);
        SoundPlayer.play(UiSound.CLICK);
    }

    private void finishRename(boolean cancel) {
        if (renaming != null) {
            // The cancel flag goes through to the card: true discards the typed name, false keeps
            // it.
            renaming.endRename(cancel);
            renaming = null;
        }
    }

    private void sheetAction(ConfigDetailPanel sheet, ConfigDetailPanel.Action action, float time) {
        Config entry = sheet.entry;
        switch (action) {
            case CLOSE -> {
                sheet.close();
                SoundPlayer.play(UiSound.COLLAPSE);
            }
            case LOAD -> load(entry, time);
            case SAVE -> save(time);
            case REVERT -> revert(time);
            // Get and Like start their effects from the sheet's own button positions.
            case GET -> {
                float[] at = sheet.primaryButton();
                get(entry, at[0], at[1], time);
            }
            case EXPORT -> {
                // The export button's bounds are read before the sheet closes, then used as the
                // export dialog's origin.
                float[] at = sheet.exportButton();
                sheet.close();
                openExport(entry, at);
            }
            case LIKE -> {
                float[] at = sheet.secondButton();
                like(entry, at[0], at[1], time);
            }
            case RENAME -> {
                sheet.startRename();
                SoundPlayer.play(UiSound.CLICK);
            }
            case DUPLICATE -> {
                sheet.close();
                // The duplicate is born 0.25 s later than usual, after the sheet has closed.
                duplicate(entry, time + 0.25F);
            }
            case PHOTO -> choosePhoto(entry);
            case UNPHOTO -> removePhoto(entry, time);
            case COPY_CODE -> copyCode(entry, time);
            case REPORT -> {
                report(entry, time);
                sheet.reported();
            }
            // The sheet is dropped at once instead of closing, so renderOverlay never sees it
            // finish. Both grids are therefore unhidden here before the delete.
            case DELETE -> {
                float[] rect = sheet.rect();
                effects.dust(rect[0], rect[1], rect[2], rect[3], entry.accent(), time, 160);
                this.sheet = null;
                library.hide(null);
                discover.grid.hide(null);
                delete(entry, time);
            }
            default -> {
            }
        }
    }

    /**
     * Clicks go to the first open overlay, in the order menu, dialog, sheet, and that overlay
     * swallows them. Clicks on a menu that is closing are ignored.
     */
    public void mouseDown(float mx, float my, int button, float time) {
        this.time = time;
        if (menu != null) {
            if (!menu.closing()) {
                menu.mouseDown(mx, my);
            }
            return;
        }
        if (dialog != null) {
            dialog.mouseDown(mx, my);
            return;
        }
        if (sheet != null) {
            if (!sheet.closing()) {
                sheetAction(sheet, sheet.mouseDown(mx, my), time);
            }
            return;
        }
        // A click on a toast stops here.
        if (toasts.mouseDown(mx, my, time)) {
            return;
        }
        // The search field always sees the click, even when the page is not interactive, so
        // clicking outside it can drop the focus.
        boolean onSearch = search.mouseDown(mx, my);
        // A click inside the rename field stays there. A click anywhere else commits the rename.
        if (renaming != null) {
            TextField field = renaming.field();
            if (field != null && field.mouseDown(mx, my)) {
                return;
            }
            finishRename(false);
        }
        if (onSearch || !interactive) {
            return;
        }
        // tabsX comes from the last drawn header. Comparing with the spring's target makes a click
        // on the current tab do nothing.
        if (tabsX >= 0.0F) {
            int tab = views.mouseDown(mx, my);
            if (tab >= 0) {
                if (tab != Math.round(view.target())) {
                    switchView(tab);
                }
                return;
            }
        }
        if (newButton.hit(mx, my)) {
            newButton.press();
            openNew(rect(newButton), true);
            return;
        }
        if (importButton.hit(mx, my)) {
            importButton.press();
            openImport(rect(importButton));
            return;
        }
        // Everything else goes to the handler of the selected view.
        if (views.selected() == 0) {
            libraryDown(mx, my, button, time);
        } else {
            discoverDown(mx, my, button, time);
        }
    }

    private void libraryDown(float mx, float my, int button, float time) {
        // The bar's result picks the action. A miss falls through to the empty-state buttons and
        // then to the card under the pointer.
        switch (bar.mouseDown(mx, my)) {
            case SAVE -> save(time);
            case REVERT -> revert(time);
            case SAVE_AS_NEW -> openNew(bar.saveButton(), false);
            case OPEN -> {
                Config active = ConfigStore.active();
                if (active != null) {
                    // Opens the active config in a sheet that grows from the bar thumbnail, with
                    // no grid card hidden.
                    openSheet(active, null, bar.thumbRect(), 13.0F);
                }
            }
            default -> {
                if (emptyNew.hit(mx, my)) {
                    emptyNew.press();
                    openNew(rect(emptyNew), true);
                    return;
                }
                if (emptyImport.hit(mx, my)) {
                    emptyImport.press();
                    openImport(rect(emptyImport));
                    return;
                }
                EntryCard card = library.cardAt(mx, my);
                if (card != null) {
                    cardDown(card, library, mx, my, button, time);
                }
            }
        }
    }

    private void discoverDown(float mx, float my, int button, float time) {
        // The discover view resolves its own hit. GET starts from its get button, PREVIEW grows a
        // sheet from the banner, and RETRY forces a refresh.
        DiscoverScreen.ClickResult result = discover.mouseDown(mx, my, time);
        switch (result.kind()) {
            case GET -> {
                float[] at = discover.getButton();
                get(result.entry(), at[0], at[1], time);
            }
            case PREVIEW -> {
                float[] sky = discover.bannerSky();
                openSheet(result.entry(), null, sky, 22.0F);
            }
            case LIKE -> like(result.entry(), mx, my, time);
            case CONSUMED -> {
            }
            case RETRY -> {
                CommunityConfigs.refresh(true);
                SoundPlayer.play(UiSound.CLICK);
            }
            case LIBRARY -> {
                views.select(0);
                switchView(0);
                SoundPlayer.play(UiSound.TAB);
            }
            default -> {
                EntryCard card = discover.grid.cardAt(mx, my);
                if (card != null) {
                    cardDown(card, discover.grid, mx, my, button, time);
                }
            }
        }
    }

    private void cardDown(EntryCard card, CardGrid grid, float mx, float my, int button, float time) {
        // 1 是右键
        if (button == 1) {
            openMenu(card, mx, my, time);
            return;
        }
        // A left click acts according to the part of the card it hits. MORE opens the menu just
        // below and to the right of the button.
        switch (card.hit(mx, my)) {
            case MORE -> {
                card.more.press();
                openMenu(card, card.more.x + card.more.d, card.more.y + card.more.d + 6.0F, time);
            }
            case EXPORT -> {
                card.export.press();
                openExport(card.entry, new float[] {card.export.x, card.export.y, card.export.d, card.export.d});
            }
            case LIKE -> {
                card.like.press();
                like(card.entry, card.like.x + card.like.d / 2.0F, card.like.y + card.like.d / 2.0F, time);
            }
            case LOAD -> {
                card.pressMain();
                load(card.entry, time);
            }
            case GET -> {
                card.pressMain();
                get(card.entry, mx, my, time);
            }
            // OPEN only records the press. The sheet opens in mouseUp when the same card is
            // released.
            case OPEN -> grid.press(card);
            default -> {
            }
        }
    }

    public void mouseUp(float mx, float my, float time) {
        this.time = time;
        // Every field and overlay gets the release, so drags inside them end cleanly.
        search.mouseUp();
        if (renaming != null && renaming.field() != null) {
            renaming.field().mouseUp();
        }
        if (sheet != null) {
            sheet.mouseUp();
        }
        if (dialog != null) {
            dialog.mouseUp();
        }
        // 在卡片上按下又松开即视为点击，打开那张卡的详情。
        EntryCard clicked = library.release(mx, my);
        // A release over a discover card takes precedence over one from the library grid.
        EntryCard found = discover.grid.release(mx, my);
        if (found != null) {
            clicked = found;
        }
        // Opens the sheet only when no overlay is open and the page was interactive on the last
        // frame.
        if (clicked != null && sheet == null && menu == null && dialog == null && interactive) {
            openSheet(clicked);
        }
    }

    public void mouseDrag(float mx, float my) {
        search.mouseDrag(mx, my);
        if (renaming != null && renaming.field() != null) {
            renaming.field().mouseDrag(mx, my);
        }
        if (sheet != null) {
            sheet.mouseDrag(mx, my);
        }
        if (dialog != null) {
            dialog.mouseDrag(mx, my);
        }
    }

    public boolean scroll(float mx, float my, double amount) {
        // Always reports the scroll as handled. The menu and the dialog swallow it, an open sheet
        // scrolls itself, and otherwise the selected grid scrolls.
        if (menu != null || dialog != null) {
            return true;
        }
        if (sheet != null) {
            sheet.scroll(amount);
            return true;
        }
        grid().scroll(amount);
        return true;
    }

    private @Nullable TextField focusedField() {
        // Lookup order: the sheet's rename field, then a card's rename field, then the search
        // field.
        if (sheet != null && sheet.field() != null && sheet.field().focused()) {
            return sheet.field();
        }
        if (renaming != null && renaming.field() != null && renaming.field().focused()) {
            return renaming.field();
        }
        return search.focused() ? search : null;
    }

    // 键码为 GLFW 值：256 Esc，86 V，67 C，83 S，78 N，70 F。
    public boolean keyPressed(int key, boolean control, boolean shift, float time) {
        // An open dialog takes every key.
        this.time = time;
        if (dialog != null) {
            dialog.keyPressed(key, control);
            return true;
        }
        TextField field = focusedField();
        if (field != null) {
            // Any focused field other than search is a rename. Esc cancels it with the typed name
            // discarded.
            boolean rename = field != search;
            if (key == 256 && rename) {
                if (sheet != null && sheet.field() == field) {
                    sheet.endRename(true);
                } else {
                    finishRename(true);
                }
                SoundPlayer.play(UiSound.CLICK);
                return true;
            }
            field.keyPressed(key);
            // If the key took focus away from a rename field, the rename is committed with its new
            // name.
            if (rename && !field.focused()) {
                if (sheet != null && sheet.field() == field) {
                    sheet.endRename(false);
                } else {
                    finishRename(false);
                }
            }
            return true;
        }
        // An open menu or sheet swallows every key, and only Esc closes it.
        if (menu != null) {
            if (key == 256) {
                menu.close();
                SoundPlayer.play(UiSound.COLLAPSE);
            }
            return true;
        }
        if (sheet != null) {
            if (key == 256) {
                sheet.close();
                SoundPlayer.play(UiSound.COLLAPSE);
            }
            return true;
        }
        // Returning false lets the host handle the key itself, for example Esc when no query is
        // set.
        if (!interactive) {
            return false;
        }
        // The pointer position serves as the paste origin, the new-dialog origin, and the lookup
        // point for Ctrl+C.
        float mx = GuiRenderer.get().mouseX();
        float my = GuiRenderer.get().mouseY();
        if (control && key == 86) {
            quickPaste(mx, my, time);
            return true;
        }
        if (control && key == 67) {
            // 复制光标下的卡，否则复制当前配置。
            EntryCard card = grid().cardAt(mx, my);
            Config entry = card != null ? card.entry : ConfigStore.active();
            if (entry != null) {
                copy(entry, time);
            }
            return true;
        }
        if (control && key == 83) {
            save(time);
            return true;
        }
        if (control && key == 78) {
            openNew(new float[] {mx - 20.0F, my - 20.0F, 40.0F, 40.0F}, true);
            return true;
        }
        if (control && key == 70) {
            search.focus();
            return true;
        }
        // Esc 清空搜索词
        if (key == 256 && !query.isEmpty()) {
            query = "";
            search.blur();
            SoundPlayer.play(UiSound.CLICK);
            return true;
        }
        return false;
    }

    public boolean charTyped(int codepoint, float time) {
        this.time = time;
        // An open dialog takes every typed character.
        if (dialog != null) {
            dialog.typed(codepoint);
            return true;
        }
        // 可见字符不能穿过浮层打到别处去。
        TextField field = focusedField();
        if (field != null) {
            field.charTyped(codepoint);
            return true;
        }
        // Characters are swallowed while any overlay is open, even one without a text field.
        if (modal()) {
            return true;
        }
        // '/', whitespace and control characters pass through to the host. Any other character
        // focuses search and starts a query, which is type-to-search.
        if (!interactive || codepoint == '/' || Character.isWhitespace(codepoint) || Character.isISOControl(codepoint)) {
            return false;
        }
        search.focus();
        search.charTyped(codepoint);
        return true;
    }

    /**
     * 文件拖进来：图片落在自己的某个配置上就是换它的照片，其余文件整批交给
     * {@link ConfigStore#importFiles} 导入。
     */
    public void drop(java.util.List<Path> paths, float mx, float my, float time) {
        this.time = time;
        java.util.List<Path> pictures = new java.util.ArrayList<>();
        java.util.List<Path> files = new java.util.ArrayList<>();
        // Each path is sorted by Photo.picture into pictures and other files.
        for (Path path : paths) {
            (Photo.picture(path) ? pictures : files).add(path);
        }
        if (!pictures.isEmpty()) {
            // Only the first picture is used. A drop that hits no valid target gets a warning.
            Config target = photoTarget(mx, my);
            if (target == null) {
                toasts.warn("Drop a picture on one of your configs to give it a photo", time);
                SoundPlayer.play(UiSound.DENY);
            } else {
                effects.ring(mx, my, target.accent(), time, 6.0F, 120.0F);
                setPhoto(target, pictures.getFirst());
            }
            // A drop made only of pictures ends here. Mixed drops go on to import the remaining
            // files.
            if (files.isEmpty()) {
                return;
            }
        }
        // 导入前先收掉所有浮层。
        if (menu != null) {
            menu.close();
        }
        if (sheet != null) {
            sheet.close();
        }
        if (dialog != null) {
            dialog.close();
        }
        effects.ring(mx, my, Palette.PURPLE, time, 6.0F, 150.0F);
        java.util.List<Config> added = ConfigStore.importFiles(files);
        if (added.isEmpty()) {
            // The failure message is singular for one file and plural for several.
            toasts.warn(files.size() == 1
                    ? "That file is not a Bellevo config" : "None of those files is a Bellevo config", time);
            SoundPlayer.play(UiSound.DENY);
            return;
        }
        arrive(added, mx, my, time);
        // A single import offers Load in the toast, and several imports only report the count.
        if (added.size() == 1) {
            offerLoad(added.getFirst(), "Added “" + added.getFirst().name + "” from a file");
        } else {
            toasts.show("file-plus-2", "Added " + added.size() + " configs from files", time);
        }
    }

    /** 拖进来的图片落点上对应的配置：详情侧栏 ＞ 库卡片 ＞ 当前配置栏；发现页不换照片。 */
    private @Nullable Config photoTarget(float mx, float my) {
        // An open sheet wins, but only for the user's own config. A sheet showing someone else's
        // entry blocks the drop entirely.
        if (sheet != null && !sheet.closing()) {
            return sheet.entry.mine() ? sheet.entry : null;
        }
        if (views.selected() == 0) {
            EntryCard card = library.cardAt(mx, my);
            if (card != null) {
                return card.entry;
            }
            // The bar zone pads the thumbnail by 12 px and reaches 300 px right of it. A thumbnail
            // at (60, 160, 40, 40) accepts x 48..360 and y 148..212.
            float[] thumb = bar.thumbRect();
            if (mx >= thumb[0] - 12.0F && mx <= thumb[0] + 300.0F
                    && my >= thumb[1] - 12.0F && my <= thumb[1] + thumb[3] + 12.0F) {
                return ConfigStore.active();
            }
        }
        return null;
    }

    // ── 开发命令 ──────────────────────────────────────────────────

    /**
     * 开发命令：value 以「;」分段，第一段若是数字就取当前视图第 N 张卡作为对象。
     * 先把 {@link ConfigStore} 切到 dry 模式。
     */
    public void dev(String what, String value) {
        // ConfigStore.dry is set before any action, and nothing here ever clears it.
        ConfigStore.dry = true;
        float now = time;
        String[] parts = value.split(";");
        List<EntryCard> cards = grid().shown();
        EntryCard card = null;
        try {
            // An empty value gives -1. Otherwise the first ";" part picks a card from the current
            // grid's shown list, so "2;Name" picks the third card. Non-numeric text leaves card
            // null.
            int index = value.isEmpty() ? -1 : Integer.parseInt(parts[0]);
            card = index >= 0 && index < cards.size() ? cards.get(index) : null;
        } catch (NumberFormatException ignored) {
        }
        switch (what) {
            case "view" -> switchView(value.startsWith("d") ? 1 : 0);
            case "new" -> {
                openNew(rect(newButton), !value.startsWith("c"));
                // A value starting with "c" opens the dialog with blank=false. Any second part is
                // handed to the dialog's dev hook.
                if (this.dialog instanceof NewConfigDialog dialog && parts.length > 1) {
                    dialog.dev(value.startsWith("c") ? 1 : 0, parts[1]);
                }
            }
            case "create", "importadd" -> {
                if (dialog != null) {
                    dialog.submit();
                }
            }
            // Creates directly, without the dialog, using an empty name when no second part is
            // given.
            case "make" -> create(parts.length > 1 ? parts[1] : "", !value.startsWith("c"));
            case "save", "update" -> save(now);
            case "revert" -> revert(now);
            case "saveasnew" -> openNew(bar.saveButton(), false);
            case "open" -> {
                if (card != null) {
                    openSheet(card);
                }
            }
            case "close" -> {
                if (sheet != null) {
                    sheet.close();
                }
                if (menu != null) {
                    menu.close();
                }
                if (dialog != null) {
                    dialog.close();
                }
            }
            case "menu" -> {
                if (card != null) {
                    openMenu(card, card.x + card.cardWidth - 12.0F, card.cardTop + 46.0F, now);
                }
            }
            case "load" -> {
                if (card != null) {
                    load(card.entry, now);
                }
            }
            case "copy" -> {
                if (card != null) {
                    copy(card.entry, now);
                }
            }
            case "export" -> {
                if (card != null) {
                    openExport(card.entry, new float[] {card.x + card.cardWidth - 60.0F, card.cardTop + 12.0F, 28.0F, 28.0F});
                }
            }
            case "exportcopy" -> {
                if (this.dialog instanceof ConfigExportDialog dialog) {
                    dialog.copyCode();
                }
            }
            case "sharecode" -> {
                if (this.dialog instanceof ConfigExportDialog dialog) {
                    dialog.askCode();
                }
            }
            case "file" -> {
                if (card != null) {
                    export(card.entry, now);
                }
            }
            case "publish" -> {
                if (card != null) {
                    toggleShare(card.entry, card.x + card.cardWidth - 60.0F, card.cardTop + 26.0F, now);
                }
            }
            case "import" -> openImport(rect(importButton));
            case "importtext", "importcode" -> openImport(rect(importButton)).dev(value);
            case "importpaste" -> openImport(rect(importButton)).paste();
            case "importfile" -> openImport(rect(importButton)).file(Path.of(value));
            // "none" empties the dry clipboard, a selected card puts its encoded config there, and
            // otherwise the raw value is used. A quick paste then runs from a fixed point.
            case "paste" -> {
                if (value.equals("none")) {
                    ConfigStore.dryClipboard("");
                } else if (card != null) {
                    ConfigStore.dryClipboard(ConfigStore.encode(card.entry));
                } else {
                    ConfigStore.dryClipboard(value);
                }
                quickPaste(760.0F, 300.0F, now);
            }
            case "delete" -> {
                if (card != null) {
                    delete(card.entry, now);
                }
            }
            case "undo" -> toasts.act(now);
            case "rename" -> {
                if (card != null) {
                    startRename(card);
                }
            }
            case "duplicate" -> {
                if (card != null) {
                    duplicate(card.entry, now);
                }
            }
            case "get" -> {
                if (card != null) {
                    get(card.entry, card.x + card.cardWidth - 40.0F, card.cardTop + 194.0F - 30.0F, now);
                }
            }
            case "like" -> {
                if (card != null) {
                    like(card.entry, card.x + card.cardWidth - 80.0F, card.cardTop + 26.0F, now);
                }
            }
            case "report" -> {
                if (card != null) {
                    report(card.entry, now);
                }
            }
            case "photo" -> {
                if (card != null && parts.length > 1) {
                    // The path is everything after the first ';'.
                    setPhoto(card.entry, Path.of(value.substring(value.indexOf(';') + 1)));
                }
            }
            case "sheetphoto" -> {
                if (sheet != null) {
                    setPhoto(sheet.entry, Path.of(value));
                }
            }
            case "choose" -> {
                if (card != null) {
                    choosePhoto(card.entry);
                }
            }
            case "unphoto" -> {
                if (card != null) {
                    removePhoto(card.entry, now);
                }
            }
            case "refresh" -> CommunityConfigs.refresh(true);
            case "feature" -> discover.feature(Integer.parseInt(value), now);
            case "tag" -> discover.tag(value);
            case "sort" -> discover.sort(Integer.parseInt(value));
            case "search" -> {
                // Sets the query directly, bypassing the field model's newline cleanup, and resets
                // both grids to the top.
                query = value;
                library.scrollTo(0.0F);
                discover.grid.scrollTo(0.0F);
            }
            case "scroll" -> grid().scrollTo(Float.parseFloat(value));
            case "sheetscroll" -> {
                if (sheet != null) {
                    sheet.scrollTo(Float.parseFloat(value));
                }
            }
            case "drop" -> {
                // 「x;y;路径」带落点，否则整串是路径，落在默认位置。
                if (parts.length >= 3 && parts[0].matches("[0-9.]+") && parts[1].matches("[0-9.]+")) {
                    drop(List.of(Path.of(value.substring(parts[0].length() + parts[1].length() + 2))),
                            Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), now);
                } else {
                    drop(List.of(Path.of(value)), 760.0F, 420.0F, now);
                }
            }
            case "empty" -> ConfigStore.clear();
            case "status" -> {
                ConfigServer.checkStatus(true);
                Config active = ConfigStore.active();
                VisualManager.LOGGER.info("Configs: {} configs, in use {}, {} unsaved changes, server online {} (share codes {})",
                        ConfigStore.mine().size(), active == null ? "none" : active.name,
                        ConfigStore.unsavedChanges(), ConfigServer.online(), ConfigServer.shareCodes());
            }
            case "roundtrip" -> throw new IllegalArgumentException("Use the external configuration acceptance suite");
            // Logs the renderer's frame statistics, with the CPU time formatted under the root
            // locale.
            case "stats" -> {
                GuiRenderer.FrameStats stats = GuiRenderer.get().stats();
                VisualManager.LOGGER.info("Configs page: {} quads, {} batches, {} passes, {} ms on the CPU",
                        stats.quads, stats.batches, stats.passes, String.format(Locale.ROOT, "%.2f", stats.cpuMillis));
            }
            default -> VisualManager.LOGGER.warn("Unknown configs dev action {}", what);
        }
    }

    /**
     * Clamps v to the range 0..1.
     */
    private static float clamp01(float v) {
        return v < 0.0F ? 0.0F : Math.min(v, 1.0F);
    }

    /**
     * Smoothstep 3t² − 2t³ on the clamped input, flat at both ends. For example, 0.25 gives
     * 0.15625.
     */
    private static float smooth(float t) {
        t = clamp01(t);
        return t * t * (3.0F - 2.0F * t);
    }
}
