/*
 * Edits a FabricModule's visible settings in a paged column of widgets beside an OverlayPanel,
 * which is opened on first init and closed on removal. rebuildSettings recreates every widget and
 * refresh callback whenever init runs, the page changes, the panel's dock side flips or the set of
 * visible settings changes. Each frame runs the refresh callbacks so labels and sliders follow
 * values changed elsewhere. Pointer input inside the panel goes to the widgets; input outside goes
 * to the studio in converted coordinates. Closing stores the module's values and only returns to
 * the menu if that succeeds.
 */
package dev.bellevo.loader.fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.gui.cards.OverlayPanel;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.KeybindSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;
import dev.bellevo.module.setting.Setting;
import dev.bellevo.module.setting.TextSetting;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** Studio screen that edits one loaded module's settings in place. */
public class SettingsScreen extends class_437 {
    private final FabricModule module;
    private final OverlayPanel studio;
    private final UiContext frame = new UiContext();
    /**
     * Rebuilt with the widgets and run on every render to pull current setting values into labels
     * and sliders.
     */
    private final List<Runnable> refresh = new ArrayList<>();
    /**
     * Snapshot compared each frame against a fresh filter to detect settings that appeared or
     * disappeared.
     */
    private List<Setting<?>> visible = List.of();
    private List<Setting<?>> rows = List.of();
    /**
     * The keybind waiting for its next key press; null when no capture is active.
     */
    private KeybindSetting keyTarget;
    private int page;
    private int left;
    private int panelWidth;
    private int panelBottom;
    private boolean dockRight;
    /**
     * Pairs studio.setOpen(true) and setOpen(false) so repeated init calls open it once and
     * removal closes it once.
     */
    private boolean open;
    /**
     * True while the left button was pressed outside the panel; passed to the studio frame and
     * returned from drags.
     */
    private boolean pressed;

    public SettingsScreen(FabricModule module, OverlayPanel studio) {
        super(class_2561.method_43470(studio.title()));
        this.module = module;
        this.studio = studio;
    }

    @Override
    protected void method_25426() {
        if (!open) {
            studio.setOpen(true);
            open = true;
        }
        rebuildSettings();
    }

    private List<Setting<?>> visibleSettings() {
        return module.settings().stream().filter(Setting::visible).toList();
    }

    private void rebuildSettings() {
        method_37067();
        refresh.clear();
        // A capture never survives a rebuild, so a key press cannot go to a binding whose row may
        // be gone.
        keyTarget = null;
        visible = visibleSettings();
        dockRight = studio.dock().right();
        // A third of the width clamped to [84, 200], e.g. width 480 gives 160, 900 gives 200 and
        // 200 gives 84.
        panelWidth = Math.min(200, Math.max(84, field_22789 / 3));
        // 8 px from the docked edge, e.g. width 480 docked right gives 480 − 160 − 8 = 312.
        left = dockRight ? field_22789 - panelWidth - 8 : 8;
        // Rows are 22 px from top 29, with room for the button row; e.g. height 270 gives (270 −
        // 61) / 22 = 9 rows, always kept within 1..11.
        int perPage = Math.max(1, Math.min(11, (field_22790 - 61) / 22));
        // E.g. 20 settings at 9 per page gives (20 − 1) / 9 = 2, so pages 0–2; an empty list gives
        // 0.
        int lastPage = Math.max(0, (visible.size() - 1) / perPage);
        // Clamps because the setting count or rows per page may have shrunk since the page was
        // chosen, and movePage does not bound it.
        page = Math.clamp(page, 0, lastPage);
        rows = visible.subList(page * perPage, Math.min(visible.size(), (page + 1) * perPage));
        // Editors take the right half, e.g. panel 160 gives width max(38, 74) = 74 starting at
        // left + 81.
        int editorWidth = Math.max(38, panelWidth / 2 - 6);
        int editorLeft = left + panelWidth - editorWidth - 5;
        for (int index = 0; index < rows.size(); index++) {
            Setting<?> setting = rows.get(index);
            int top = 29 + 22 * index;
            // Any setting type without a case here throws, so a new type needs its own editor.
            switch (setting) {
                case NumberSetting number -> {
                    SettingSlider slider = new SettingSlider(editorLeft, top, editorWidth, number);
                    method_37063(slider);
                    refresh.add(slider::refresh);
                }
                case BooleanSetting toggle -> addChoice(editorLeft, top, editorWidth,
                        () -> class_2561.method_43470(toggle.enabled() ? "On" : "Off"), toggle::toggle);
                case ModeSetting mode -> addChoice(editorLeft, top, editorWidth,
                        () -> class_2561.method_43470(field_22793.method_27523(mode.get(), editorWidth - 10)),
                        () -> mode.select(mode.index() + 1));
                case KeybindSetting key -> addChoice(editorLeft, top, editorWidth,
                        () -> keyTarget == key ? class_2561.method_43470("Press key")
                        : key.get() < 0 ? class_2561.method_43470("Unbound")
                        : class_3675.class_307.field_1668.method_1447(key.get()).method_27445(),
                        () -> keyTarget = key);
                case ColorSetting color -> {
                    class_342 editor = new class_342(field_22793, editorLeft, top, editorWidth, 20, class_2561.method_43470(color.name()));
                    // Up to 8 characters; only 6 or 8 valid hex digits are applied, and parsing as
                    // a long then casting lets "FF112233" become a negative int; other input
                    // leaves the colour unchanged.
                    editor.method_1880(8);
                    editor.method_1852(Integer.toHexString(color.get()));
                    editor.method_1863(value -> {
                        try { if (value.length() == 6 || value.length() == 8) color.set((int) Long.parseLong(value, 16)); }
                        catch (NumberFormatException ignored) {}
                    });
                    method_37063(editor);
                }
                case TextSetting text -> {
                    class_342 editor = new class_342(field_22793, editorLeft, top, editorWidth, 20, class_2561.method_43470(text.name()));
                    editor.method_1880(1024);
                    editor.method_1852(text.get());
                    editor.method_1863(text::set);
                    method_37063(editor);
                }
                default -> throw new IllegalStateException("Unsupported studio setting: " + setting.id());
            }
        }
        // The buttons sit right under the last row; e.g. panel 160 gives half = 73, with Next
        // starting at left + 82.
        int buttonsTop = 29 + 22 * rows.size();
        int half = (panelWidth - 14) / 2;
        method_37063(ButtonFactory.builder(class_2561.method_43470("Previous"), button -> movePage(-1))
                .method_46434(left + 5, buttonsTop, half, 20).method_46431()).field_22763 = page > 0;
        method_37063(ButtonFactory.builder(class_2561.method_43470("Next"), button -> movePage(1))
                .method_46434(left + 9 + half, buttonsTop, half, 20).method_46431()).field_22763 = page < lastPage;
        // Used both for the panel background and for the inPanel hit test.
        panelBottom = buttonsTop + 25;
    }

    private void addChoice(int x, int y, int width, Supplier<class_2561> label, Runnable action) {
        class_4185 widget = method_37063(ButtonFactory.builder(label.get(), button -> action.run())
                .method_46434(x, y, width, 20).method_46431());
        // The label is re-read from the supplier on every frame.
        refresh.add(() -> widget.method_25355(label.get()));
    }

    private void movePage(int offset) {
        page += offset;
        rebuildSettings();
    }

    private static final class SettingSlider extends class_357 {
        private final NumberSetting setting;

        SettingSlider(int x, int y, int width, NumberSetting setting) {
            // The slider starts at the setting's normalized value and gets its label right away.
            super(x, y, width, 20, class_2561.method_43473(), setting.normalized());
            this.setting = setting;
            method_25346();
        }

        void refresh() {
            // Copies an outside change to the setting into the slider before relabelling.
            field_22753 = setting.normalized();
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(setting.display()));
        }

        @Override
        protected void method_25344() {
            // Writes slider movement back through setNormalized.
            setting.setNormalized(field_22753);
        }
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Rebuilds when the studio changes side or a setting's visibility changes, e.g. one
        // setting hiding others depending on its value.
        if (dockRight != studio.dock().right() || !visible.equals(visibleSettings())) rebuildSettings();
        refresh.forEach(Runnable::run);
        GuiRenderer renderer = GuiRenderer.get();
        GuiPainter canvas = renderer.menuCanvas();
        boolean inPanel = inPanel(mouseX, mouseY);
        // The studio sees no pointer while it hovers the settings panel.
        frame.begin(canvas, renderer.time(), renderer.delta(), renderer.fromGui(inPanel ? -100.0 : mouseX),
                renderer.fromGui(inPanel ? -100.0 : mouseY), pressed);
        // The studio gets the panel edge that faces it, converted with fromGui.
        studio.render(frame, 1f, renderer.fromGui(dockRight ? left : left + panelWidth));
        graphics.method_25294(left, 8, left + panelWidth, panelBottom, 0xE0181423);
        graphics.method_25303(field_22793, module.name(), left + 5, 16, 0xFFEADCFF);
        for (int index = 0; index < rows.size(); index++) {
            graphics.method_25303(field_22793, field_22793.method_27523(rows.get(index).name(), panelWidth / 2 - 8),
                    left + 5, 35 + 22 * index, 0xFFE1D7EE);
        }
        super.method_25394(graphics, mouseX, mouseY, delta);
        // A close request from the studio goes through method_25419, so the settings are stored
        // first.
        if (studio.consumeCloseRequest()) method_25419();
    }

    private boolean inPanel(double x, double y) {
        return x >= left && x < left + panelWidth && y >= 8 && y < panelBottom;
    }

    private float coordinate(double position) {
        return GuiRenderer.get().fromGui(position);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Clicks inside the panel are always consumed, so the studio never sees them.
        if (inPanel(event.comp_4798(), event.comp_4799())) return super.method_25402(event, doubleClick) || true;
        // Only button 0 outside the panel sets pressed.
        pressed = event.method_74245() == 0;
        return studio.mouseDown(coordinate(event.comp_4798()), coordinate(event.comp_4799()), event.method_74245())
                || super.method_25402(event, doubleClick);
    }

    @Override
    public boolean method_25403(class_11909 event, double dx, double dy) {
        // Widgets get the drag first; otherwise the studio follows the pointer, and the event
        // counts as handled only while pressed.
        if (super.method_25403(event, dx, dy)) return true;
        studio.mouseDrag(coordinate(event.comp_4798()), coordinate(event.comp_4799()));
        return pressed;
    }

    @Override
    public boolean method_25406(class_11909 event) {
        super.method_25406(event);
        // The release always reaches the studio and clears pressed, even over the panel, so a drag
        // ending there still ends.
        studio.mouseUp(coordinate(event.comp_4798()), coordinate(event.comp_4799()), event.method_74245());
        pressed = false;
        return true;
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // Scrolling over the panel is consumed without effect; elsewhere it goes to the studio.
        return inPanel(x, y) || studio.scroll(coordinate(x), coordinate(y), vertical);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (keyTarget != null) {
            // Delete or Backspace unbinds (−1); keys from Space up to Menu, except Escape, bind;
            // any other key just cancels, and the capture ends and consumes the key in every case.
            if (event.comp_4795() == GLFW.GLFW_KEY_DELETE || event.comp_4795() == GLFW.GLFW_KEY_BACKSPACE) keyTarget.set(-1);
            else if (event.comp_4795() >= GLFW.GLFW_KEY_SPACE && event.comp_4795() <= GLFW.GLFW_KEY_MENU
                    && event.comp_4795() != GLFW.GLFW_KEY_ESCAPE) {
                keyTarget.set(event.comp_4795());
            }
            keyTarget = null;
            return true;
        }
        // A focused text field gets every key except Escape.
        if (method_25399() instanceof class_342 && event.comp_4795() != GLFW.GLFW_KEY_ESCAPE)
            return super.method_25404(event);
        return studio.keyPressed(event.comp_4795()) || super.method_25404(event);
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // On failure the screen stays open and, when method_7353 has a player to call, a chat line
        // reports it.
        try { ModulePages.storeSettings(module.id(), module.values()); }
        catch (IOException | IllegalArgumentException failure) {
            if (field_22787.field_1724 != null) field_22787.field_1724.method_7353(
                    class_2561.method_43470("Studio settings could not be saved."), false);
            return;
        }
        field_22787.method_1507(ModulePages.menu());
    }

    @Override
    public void method_25432() {
        // Releases the studio only once, together with the pressed state.
        if (open) {
            open = false;
            pressed = false;
            studio.setOpen(false);
        }
    }
}
