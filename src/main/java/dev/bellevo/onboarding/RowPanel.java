/*
 * Lays out a vertical stack of option rows inside one surface and keeps input in step with what
 * was drawn. Each frame render writes every row's x, y and w, and mouseDown hit-tests against
 * those stored bounds, so clicks always use the last rendered layout. Subclasses fill the rows
 * list, and each Row subtype supplies its control's reserved width, painting, click and key
 * handling, and whether it is capturing keys, which the panel reports upward through capturesKeys.
 */
package dev.bellevo.onboarding;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.module.setting.ModeSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/**
 * Shared mechanics for onboarding pages that stack option rows: each row
 * reveals on a short stagger, and every row routes clicks and keys to its
 * typed {@link Row}'s control.
 */
abstract class RowPanel extends OnboardingStep {

    /**
     * Shared with Painter.option, so the drawn row height and the hit box used by mouseDown always
     * agree.
     */
    private static final float ROW = Painter.ROW;
    private static final float PAD = 6f;

    final List<Row> rows = new ArrayList<>();

    RowPanel(WelcomeScreen screen, String eyebrow, String title, String subtitle) {
        super(screen, eyebrow, title, subtitle);
    }

    /** One row height per row plus padding above and below. */
    @Override
    float height(float w) {
        // For three rows: 3*62+2*6 = 198.
        return rows.size() * ROW + PAD * 2;
    }

    @Override
    void render(UiContext ctx, float x, float top, float w, boolean live) {
        GuiPainter g = ctx.canvas;
        float t = ctx.time;
        // The panel uses stagger slot 3 and row i uses slot 4+i, so each row's reveal follows the
        // panel and the row above it.
        float appear = in(t, 3);
        g.push();
        // Slides the panel up from 14 below into place as appear rises; the pushed transform and
        // alpha are popped at the end in reverse order.
        g.translate(0, (1f - appear) * 14f);
        g.pushAlpha(appear);
        Widgets.surface(g, x, top, w, height(w), 22f, 0.30f, 0.12f);

        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            float pop = in(t, 4 + i);
            // The stored layout y has no reveal offset; the 6-unit slide is applied only when
            // drawing, so hit bounds stay fixed during the animation.
            float y = top + PAD + i * ROW;
            row.x = x;
            row.w = w;
            row.y = y;

            g.pushAlpha(pop);
            // Input opens only after both the panel and this row are over 0.8 revealed, and only
            // while the caller passes live.
            boolean inputLive = live && appear > 0.8f && pop > 0.8f;
            // Only whole-row rows claim hover and the hand cursor; for the others hover stays 0,
            // so the row highlight never appears.
            boolean hovered = inputLive && row.wholeRow()
                    && ctx.hover(row, x, y, w, ROW, UiContext.CursorType.HAND);
            // The spring eases toward 1 or 0 and drives both the row highlight and the icon tile;
            // it is stepped once per frame per row.
            float hover = row.hover.target(hovered ? 1f : 0f).update(MotionPreset.HOVER.dt(ctx.dt));

            Painter.option(g, x, y + (1f - pop) * 6f, w, row.icon, row.label, row.description,
                    row.reserve(), hover);
            // The control's right edge sits 18 inside the row and moves with the same reveal slide
            // as the row text.
            row.control(ctx, x + w - 18f, y + ROW * 0.5f + (1f - pop) * 6f, hovered, inputLive);
            // Drawn at the top edge of every row but the first, so n rows get n-1 separators.
            if (i > 0) Painter.divider(g, x, y, w);
            g.popAlpha();
        }
        g.popAlpha();
        g.pop();
    }

    @Override
    boolean mouseDown(float mx, float my, int button) {
        boolean consumed = false;
        // Uses |= so every row's press runs even after one has consumed the click; rows receive
        // the inside flag rather than being skipped when outside.
        for (Row row : rows) {
            boolean inside = mx >= row.x && mx <= row.x + row.w
                    && my >= row.y && my <= row.y + ROW;
            consumed |= row.press(mx, my, inside);
        }
        return consumed;
    }

    @Override
    boolean keyPressed(int key) {
        // Keys go to rows in list order and stop at the first row that handles one.
        for (Row row : rows) if (row.key(key)) return true;
        return false;
    }

    @Override
    boolean capturesKeys() {
        // True while any row wants raw key input, such as a keybind button that is listening.
        for (Row row : rows) if (row.captures()) return true;
        return false;
    }

    /** One option's icon + copy; subclasses add their typed control. */
    abstract static class Row {
        final String icon, label, description;
        final Spring hover = Spring.smooth(0f);
        /**
         * Written by RowPanel.render every frame and read by mouseDown; all zero until the first
         * render.
         */
        float x, y, w;

        Row(String icon, String label, String description) {
            this.icon = icon;
            this.label = label;
            this.description = description;
        }

        /** Width to reserve on the right for the control. */
        abstract float reserve();

        /** Paints the control, right edge at {@code right}, center at {@code cy}. */
        abstract void control(UiContext ctx, float right, float cy, boolean hovered, boolean live);

        /** True for rows that toggle with a click anywhere on the row. */
        boolean wholeRow() {
            return false;
        }

        /**
         * Default rows ignore clicks; returning true marks the click as consumed.
         */
        boolean press(float mx, float my, boolean inside) {
            return false;
        }

        boolean key(int keyCode) {
            return false;
        }

        boolean captures() {
            return false;
        }
    }

    static final class ToggleRow extends Row {
        private final BooleanSupplier value;
        private final Consumer<Boolean> set;
        private final dev.bellevo.ui.widget.ToggleSwitch toggle;

        ToggleRow(String icon, String label, String description,
                  BooleanSupplier value, Consumer<Boolean> set) {
            super(icon, label, description);
            this.value = value;
            this.set = set;
            // The switch starts from the current value, but control passes the live value every
            // frame, so outside changes still show.
            this.toggle = new dev.bellevo.ui.widget.ToggleSwitch(value.getAsBoolean());
        }

        @Override
        float reserve() {
            return 46f;
        }

        @Override
        boolean wholeRow() {
            return true;
        }

        @Override
        void control(UiContext ctx, float right, float cy, boolean hovered, boolean live) {
            // A 46×26 switch, right-aligned at right and vertically centred on cy.
            toggle.render(ctx, right - 46f, cy - 13f, 46f, 26f, value.getAsBoolean(), hovered, false);
        }

        @Override
        boolean press(float mx, float my, boolean inside) {
            // Flips only for clicks inside the row: reads the current value, writes its negation
            // through set, then plays the on or off sound to match.
            if (!inside) return false;
            boolean next = !value.getAsBoolean();
            set.accept(next);
            dev.bellevo.sound.SoundPlayer.play(next ? dev.bellevo.sound.UiSound.TOGGLE_ON
                    : dev.bellevo.sound.UiSound.TOGGLE_OFF);
            return true;
        }
    }

    static final class SettingRow extends Row {
        private final ModeSetting setting;
        private final dev.bellevo.ui.widget.SegmentedControl control;

        SettingRow(String icon, String label, String description, ModeSetting setting) {
            super(icon, label, description);
            this.setting = setting;
            this.control = new dev.bellevo.ui.widget.SegmentedControl(setting);
        }

        @Override
        float reserve() {
            // Reserves the segmented control's own width, so the description ellipsizes against
            // its real size.
            return control.width();
        }

        @Override
        void control(UiContext ctx, float right, float cy, boolean hovered, boolean live) {
            // Mask the control while the row isn't live, then restore the
            // previous mask state.
            boolean wasMasked = ctx.masked();
            ctx.mask(!live || wasMasked);
            control.render(ctx, right, cy);
            ctx.mask(wasMasked);
        }

        @Override
        boolean press(float mx, float my, boolean inside) {
            // The && short-circuit means the control sees a click only when it lands inside the
            // row.
            return inside && control.mouseDown(mx, my);
        }

        ModeSetting setting() {
            return setting;
        }
    }

    static final class KeyRow extends Row {
        private final dev.bellevo.ui.widget.KeybindButton button;

        KeyRow(String icon, String label, String description,
               IntSupplier key, IntConsumer set) {
            super(icon, label, description);
            this.button = new dev.bellevo.ui.widget.KeybindButton(key, set);
        }

        @Override
        float reserve() {
            return 110f;
        }

        @Override
        void control(UiContext ctx, float right, float cy, boolean hovered, boolean live) {
            button.render(ctx, right, cy);
        }

        @Override
        boolean press(float mx, float my, boolean inside) {
            // Ignores inside and hands every click to the button, which does its own hit test.
            return button.mouseDown(mx, my);
        }

        @Override
        boolean key(int keyCode) {
            return button.keyPressed(keyCode);
        }

        @Override
        boolean captures() {
            return button.listening();
        }
    }
}
