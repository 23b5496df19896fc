/*
 * Modal with a name field and two start tiles, Blank and Current setup. start holds the choice,
 * and the chosen spring animates the highlight between the tiles. The field opens focused, with
 * the suggested name from ConfigStore.newName() fully selected, and edits flow through a
 * TextModel backed by draft. body() records the tile bounds in tileX, tileY and tileW, and press()
 * hit-tests the next click against them. Submitting, from the Create button or the field, closes
 * the dialog and passes the name and whether Blank was chosen to the callback.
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
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.ui.widget.TextField;

import java.util.function.BiConsumer;

import org.jspecify.annotations.Nullable;

/**
 * New config dialog: a name, and whether to start blank or from the current
 * setup.
 */
final class NewConfigDialog extends Modal {
    private final TextField name;
    /**
     * Backs the text field; set() replaces newlines with spaces, and the model reports a maximum
     * length of 32.
     */
    private String draft;
    /**
     * Receives the name, plus true when Blank was chosen.
     */
    private final BiConsumer<String, Boolean> create;
    private final Painter.Button cancel = new Painter.Button();
    private final Painter.Button make = new Painter.Button();

    /**
     * Start from: 0 = blank, 1 = current setup.
     */
    private int start;

    /**
     * Identity keys for ui.hover, one per tile, so each tile's hover is tracked on its own.
     */
    private final Object[] tileKeys = {new Object(), new Object()};
    private final Spring[] tileHover = {Spring.smooth(0), Spring.smooth(0)};
    /**
     * body() retargets it to start every frame, so it glides from the old tile index to the new
     * one.
     */
    private final Spring chosen;
    private final float[] tileX = new float[2];
    private float tileY, tileW;

    private static final float TILE = 96f;
    private static final String[] ICONS = {"sparkles", "copy"};
    private static final String[] TITLES = {
            "Blank",
            "Current setup"
    };
    private static final String[] LINES = {
            "Bellevo as new, nothing set up",
            "Everything you have on now",
    };

    NewConfigDialog(float[] origin, boolean blank, BiConsumer<String, Boolean> create) {
        super(origin);
        this.create = create;
        this.start = blank ? 0 : 1;
        // The spring starts settled on the initial tile, so opening the dialog shows no slide.
        this.chosen = Spring.snappy(start);
        // Starts with a suggested name, selected so typing replaces it.
        this.draft = ConfigStore.newName();
        this.name = new TextField(new TextField.TextModel() {
            @Override
            public String get() {
                return draft;
            }

            @Override
            public void set(String v) {
                draft = v.replace('\n', ' ');
            }

            @Override
            public int maxLength() {
                return 32;
            }

            @Override
            public String placeholder() {
                return "Config name";
            }
        }).onSubmit(this::submit);
        name.focus();
        name.selectAll();
    }

    @Override
    float width() {
        return 470f;
    }

    @Override
    String title() {
        return "New config";
    }

    @Override
    @Nullable String subtitle() {
        return "A config keeps your whole setup: modules, settings, HUD and keys.";
    }

    @Override
    float bodyHeight(GuiPainter p, float bw) {
        return 198f;
    }

    @Override
    void body(UiContext ui, GuiPainter p, float x, float y, float w, boolean on) {
        name.render(ui, x, y + 16f, w, on);

        float hy = y + 32f;
        Painter.label(p, "START FROM", x, hy + 26f, Palette.TEXT_3, HorizontalAlign.LEFT);

        tileY = hy + 26f + 14f;
        // Two tiles share the width with a 12-unit gap: w 400 gives tileW 194.
        tileW = (w - 12f) / 2f;
        float on01 = chosen.target(start).update(MotionPreset.TOGGLE.dt(ui.dt));
        for (int i = 0; i < 2; i++) {
            tileX[i] = x + i * (tileW + 12f);
            // Triangular weight: 1 when on01 sits on i, falling to 0 one index away. Midway
            // through a slide, at on01 0.3, tile 0 gets 0.7 and tile 1 gets 0.3.
            float selected = Math.max(0f, 1f - Math.abs(on01 - i));
            tile(ui, p, i, tileX[i], tileY, tileW, selected, on);
        }

        // What the chosen start means for the current setup.
        String hintText = start == 0
                ? "Your keybinds and menu settings stay as they are."
                : "It is in use right away: change things, then press Save.";
        p.text(FontWeight.REGULAR, TextWrapper.ellipsize(FontWeight.REGULAR, hintText, 11.5f, w, 0), x,
                tileY + TILE + 20f, 11.5f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
    }

    /**
     * One start option: icon, title, line and a selection dot.
     */
    private void tile(UiContext ui, GuiPainter p, int i, float x, float y,
                      float w, float selected, boolean on) {
        // A tile reacts to hover only while the dialog is active (on).
        boolean hot = on && ui.hover(tileKeys[i], x, y, w, TILE, UiContext.CursorType.HAND);
        float h = tileHover[i].target(hot ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
        float r = 16f;
        if (selected > 0.01f) {
            p.glow(x, y, w, TILE, r, 20f, Colors.withAlpha(Palette.VIOLET, 0.16f * selected));
        }
        // Fill and outline first blend by hover, then toward the selected tint by selected, so a
        // fully selected tile looks the same whether hovered or not.
        p.roundRect(x, y, w, TILE, r,
                Colors.lerp(Colors.lerp(0x0AFFFFFF, 0x12FFFFFF, h),
                        Colors.withAlpha(Palette.VIOLET, 0.11f), selected));
        p.roundRectOutline(x, y, w, TILE, r, 1f,
                Colors.lerp(Colors.lerp(0x16FFFFFF, 0x2AFFFFFF, h),
                        Colors.withAlpha(Palette.MAGENTA, 0.60f), selected));

        iconTile(p, x + 14f, y + 14f + 16f, 32f, ICONS[i], Palette.MAGENTA, selected);

        // Selection dot in the corner.
        float cx = x + w - 14f - 8f, cy = y + 14f + 8f;
        p.roundRectOutline(cx - 8f, cy - 8f, 16f, 16f, 8f, 1.2f,
                Colors.lerp(0x40FFFFFF, Colors.withAlpha(AccentTheme.tint(0xFFE4C9FF), 0.90f), selected));
        if (selected > 0.01f) {
            p.circle(cx, cy, 4.5f * selected, Colors.withAlpha(AccentTheme.tint(0xFFE4C9FF), selected));
        }

        p.text(FontWeight.SEMIBOLD, TITLES[i], x + 14f, y + TILE - 34f, 13.5f,
                Colors.lerp(Palette.TEXT_2, Palette.TEXT, Math.max(selected, h)),
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        p.text(FontWeight.REGULAR, TextWrapper.ellipsize(FontWeight.REGULAR, LINES[i], 11.5f, w - 28f, 0), x + 14f,
                y + TILE - 16f, 11.5f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
    }


    @Override
    void footer(UiContext ui, GuiPainter p, float left, float right, float cy, boolean on) {
        // Laid out right to left: Create sits flush with the right edge, and Cancel sits 8 units
        // to its left.
        float w = Painter.Button.width(p, "plus", "Create config", 34f);
        make.render(ui, right - w, cy, 34f, "plus", "Create config",
                Painter.ButtonStyle.PRIMARY, on);
        float cw = Painter.Button.width(p, null, "Cancel", 34f);
        cancel.render(ui, right - w - 8f - cw, cy, 34f, null, "Cancel",
                Painter.ButtonStyle.TEXT, on);
    }

    @Override
    boolean press(float mx, float my) {
        // The field gets the first claim on a click, then the tiles, then the buttons. The tile
        // rectangles come from the last body() frame.
        if (name.mouseDown(mx, my)) {
            return true;
        }
        for (int i = 0; i < 2; i++) {
            if (mx >= tileX[i] && mx <= tileX[i] + tileW && my >= tileY && my <= tileY + TILE) {
                // Clicking the tile that is already chosen still consumes the click, but plays no
                // sound.
                if (start != i) {
                    start = i;
                    SoundPlayer.play(UiSound.TOGGLE_ON);
                }
                return true;
            }
        }
        if (cancel.hit(mx, my)) {
            cancel.press();
            close();
            SoundPlayer.play(UiSound.COLLAPSE);
            return true;
        }
        if (make.hit(mx, my)) {
            make.press();
            submit();
            return true;
        }
        return false;
    }

    @Override
    void submit() {
        // Returns at once while closing() reports true, so a second submit during the close
        // doesn't call the callback again.
        if (closing()) {
            return;
        }
        close();
        // Passes draft exactly as typed; an empty name isn't rejected here.
        create.accept(draft, start == 0);
    }

    @Override
    boolean key(int key, boolean control) {
        // Escape is left to the modal itself.
        if (key == 256) {
            return false;
        }
        // A focused field takes every key except Escape, so the tile keys below work only when
        // focus is elsewhere.
        if (name.focused()) {
            name.keyPressed(key);
            return true;
        }
        // 263 selects the first tile and 262 the second; the toggle sound plays even when start
        // doesn't change.
        if (key == 263 || key == 262) {
            start = key == 263 ? 0 : 1;
            SoundPlayer.play(UiSound.TOGGLE_ON);
            return true;
        }
        return false;
    }

    @Override
    void typed(int codepoint) {
        // Typing pulls focus back to the field, so every character lands in the name.
        if (!name.focused()) {
            name.focus();
        }
        name.charTyped(codepoint);
    }

    @Override
    void mouseDrag(float mx, float my) {
        name.mouseDrag(mx, my);
    }

    @Override
    void mouseUp() {
        name.mouseUp();
    }

    /**
     * Sets the start option and, when given, the name.
     */
    void dev(int start, @Nullable String name) {
        // Sets state without playing a sound; a null name keeps the current draft, and the chosen
        // spring catches up on the next body() frame.
        this.start = start;
        if (name != null) {
            this.draft = name;
        }
    }
}
