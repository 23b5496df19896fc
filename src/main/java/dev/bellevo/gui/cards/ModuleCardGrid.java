/*
 * Lays out the current category's module cards in a scrolling grid and animates switches between
 * categories. show() saves the old cards and their positions into the outgoing list and rebuilds
 * the current list. Each render() then slides the outgoing cards away, cascades the new ones in
 * and stores every card's rectangle on the card. mouseDown, mouseUp and cardAt hit-test those
 * stored rectangles and the edit button bounds, so input reflects the last frame drawn. A left
 * press only toggles a module if the release lands on that same card.
 */
package dev.bellevo.gui.cards;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.module.Category;
import dev.bellevo.module.Module;
import dev.bellevo.module.Modules;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The module grid: layout, cascade/slide animation, the HUD edit button, the
 * scrollbar and all card interaction.
 */
final class ModuleCardGrid {

    /** Top offset of the module area. */
    static final float TOP = 150f;
    /**
     * MIN_CARD is the narrowest card the column count aims for; GAP spaces both columns and rows.
     */
    private static final float GAP = 16f, MIN_CARD = 240f;
    /** Durations of the per-card enter cascade and the exit slide. */
    private static final float ENTER = 0.42f, EXIT = 0.16f;

    /**
     * One card per module, created on first show and reused whenever that module's category is
     * shown again.
     */
    private final Map<Module, ModuleCard> cards = new HashMap<>();
    private final List<ModuleCard> current = new ArrayList<>();
    private final List<ModuleCard> outgoing = new ArrayList<>();
    /** Pre-exit positions for {@link #outgoing}. */
    private final float[][] outgoingRects = new float[64][2];
    private @Nullable Category category;
    /**
     * exitTime starts far in the past, so before any switch the exit phase already counts as
     * finished and nothing slides out.
     */
    private float enterTime, exitTime = -10f, enterDelay;
    /**
     * Sign of the sideways motion; it scales both the exit slide and the offset passed to entering
     * cards.
     */
    private int direction;

    private final Spring scroll = Spring.smooth(0f);
    private float scrollTarget, maxScroll;
    private float areaX, areaY, areaW, areaH;

    /** Module awaiting its press -> release toggle. */
    private @Nullable ModuleCard pressed;
    /** Card that is laid out but left undrawn. */
    private @Nullable ModuleCard hidden;

    /**
     * Edit pill bounds as x, y, width, height from the last frame; a width of 0 means it was not
     * drawn, and mouseDown then ignores it.
     */
    private final float[] editButton = new float[4];
    private final Spring editHover = Spring.smooth(0f);
    private @Nullable ModuleCard target;

    @Nullable Category category() {
        return category;
    }

    /** Switch to a category with a sideways cascade; no-op when unchanged. */
    void show(Category c, float time, int dir, float delay) {
        // Identity check, so re-selecting the shown category does not restart the cascade or reset
        // scrolling.
        if (c == category)
            return;
        outgoing.clear();
        // At most 64 cards are saved for the exit slide because outgoingRects has a fixed size;
        // any further cards just vanish.
        for (int i = 0; i < current.size() && i < outgoingRects.length; i++) {
            ModuleCard card = current.get(i);
            outgoing.add(card);
            outgoingRects[i][0] = card.x;
            outgoingRects[i][1] = card.y;
        }
        exitTime = time;
        category = c;
        current.clear();
        for (Module module : Modules.of(c))
            current.add(cards.computeIfAbsent(module, ModuleCard::new));
        enterTime = time;
        enterDelay = delay;
        direction = dir;
        // Scroll jumps to the top without easing, so the new category never opens part-way down.
        scroll.snap(0f);
        scrollTarget = 0f;
    }

    /** Leave a card undrawn; {@code null} restores it. */
    void hide(@Nullable ModuleCard card) {
        hidden = card;
    }

    /** Card built for a module, or {@code null} if none has been built yet. */
    @Nullable ModuleCard card(Module module) {
        return cards.get(module);
    }

    void render(UiContext ctx, float view, float open, boolean leaving) {
        if (category == null || view <= 0.01f)
            return;
        // Example: while leaving, presence rises from 0 at view 0.45 to 1 at 0.85; otherwise it
        // rises from 0 at view 0.1875 to 1 at 0.8125.
        float presence = leaving ? smooth((view - 0.45f) / 0.4f) : smooth(view * 1.6f - 0.3f);
        GuiPainter painter = ctx.canvas;
        float w = painter.width(), h = painter.height();
        // The side margin is 4.5% of the width, clamped to 32..72; a width of 1000 gives 45.
        float side = Math.max(32f, Math.min(72f, w * 0.045f));
        areaX = side;
        areaW = w - side * 2f;
        areaY = TOP;
        // The bottom 46 px stay free for the hint line drawn at h - 24.
        areaH = h - TOP - 46f;

        float headerA = smooth((view - 0.5f) / 0.5f) * open;
        // Cleared every frame, so a frame without the edit button leaves no stale click area.
        editButton[2] = 0f;
        if (headerA > 0.01f && category != Category.PROFILE && category != Category.CONFIGS) {
            header(ctx, painter, side, w, headerA);
            String hint = category == Category.CLIENT
                    ? "Click a page to open  ·  Right-click a module for settings  ·  Esc for the orbit"
                    : "Click to toggle  ·  Right-click for settings  ·  Esc for the orbit";
            painter.text(FontWeight.MEDIUM, hint, w / 2f, h - 24f, 10.5f,
                    Colors.withAlpha(Palette.TEXT_3, headerA), HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }

        // Example: areaW 1000 gives (1016) / 256 = 3.97, so 3 columns. The 2..5 clamp can push
        // cards below MIN_CARD on narrow areas.
        int cols = Math.max(2, Math.min(5, (int) ((areaW + GAP) / (MIN_CARD + GAP))));
        float cardW = (areaW - GAP * (cols - 1)) / cols;
        // Ceiling division, so a partly filled last row still counts.
        int rows = (current.size() + cols - 1) / cols;
        // Fixed card height; rows are spaced by it plus the gap.
        float cardH = 112f;
        // Example: 7 cards in 3 columns make 3 rows, so 3 * 128 - 16 + 12 = 380. The trailing gap
        // is removed and 12 px of padding is added.
        float contentH = rows * (cardH + GAP) - GAP + 12f;
        maxScroll = Math.max(0f, contentH - areaH);
        // Clamped again every frame because maxScroll shrinks when the window or card count
        // changes.
        scrollTarget = Math.max(0f, Math.min(maxScroll, scrollTarget));
        float scrollNow = scroll.target(scrollTarget).update(MotionPreset.MENU.dt(ctx.dt));

        painter.pushClip(0, areaY - 14f, w, areaH + 30f);
        // Exit progress reaches 1 after EXIT seconds, scaled by the menu speed.
        float exitT = (ctx.time - exitTime) * MotionPreset.MENU.speed() / EXIT;
        if (exitT < 1f) {
            // e eases from 1 to 0 and drives both the fade and the slide.
            float e = 1f - Easing.CUBIC_OUT.apply(exitT);
            for (int i = 0; i < outgoing.size(); i++) {
                ModuleCard card = outgoing.get(i);
                // Cards shared with the new category are drawn by the entering loop instead, so
                // they are not drawn twice.
                if (current.contains(card))
                    continue;
                painter.push();
                // Outgoing cards move up to 26 px against the direction as they fade.
                painter.translate(-direction * 26 * (1f - e), 0);
                card.render(ctx, outgoingRects[i][0], outgoingRects[i][1], card.width, e * open, 0f, false);
                painter.pop();
            }
        } else {
            outgoing.clear();
        }

        // Entering time runs at cascade speed and starts only after enterDelay.
        float enter = (ctx.time - enterTime) * MotionPreset.CASCADE.speed() - enterDelay;
        for (int i = 0; i < current.size(); i++) {
            ModuleCard card = current.get(i);
            float x = areaX + (i % cols) * (cardW + GAP);
            float y = areaY + (i / cols) * (cardH + GAP) - scrollNow;
            // Each card starts 0.028 later than the one before it; card 10 starts 0.28 late.
            // Reduced motion removes the stagger.
            float delay = MotionPreset.reduced() ? 0f : i * 0.028f;
            float t = Easing.EMPHASIZED.apply(Math.max(0f, Math.min(1f, (enter - delay) / ENTER)));
            float grow = t * open * presence;
            // How far the card reaches inside the clipped band at whichever edge is nearer. Within
            // 60 px of the top or bottom, carouselFade dims it.
            float visible = Math.min(y + cardH - areaY + 14f, areaY + areaH - y);
            float carouselFade = smooth(visible / 60f);
            // The hidden card still gets its position and width, so hit tests and anything placing
            // it from these fields stay current.
            if (card == hidden) {
                card.x = x;
                card.y = y;
                card.width = cardW;
                continue;
            }
            // Cards too faint to see are not drawn but still get their rectangle updated.
            if (grow * carouselFade <= 0.005f) {
                card.x = x;
                card.y = y;
                card.width = cardW;
                continue;
            }
            painter.pushAlpha(carouselFade);
            // The last flag is true only when the context is not masked, the card is mostly in
            // view and the menu is nearly fully open.
            card.render(ctx, x, y, cardW, grow, direction * 30f, !ctx.masked() && carouselFade > 0.6f && view > 0.95f);
            painter.popAlpha();
        }
        painter.popClip();

        // Drawn only when content overflows by more than 1 px, which also keeps scrollbar from
        // dividing by a zero maxScroll.
        if (maxScroll > 1f)
            scrollbar(painter, scrollNow, contentH, open * view);
    }

    private void header(UiContext ctx, GuiPainter painter, float side, float w, float a) {
        Category c = category;
        // The header text sits up to 10 px lower while faded and settles as alpha reaches 1.
        float dy = (1f - a) * 10f;
        painter.pushAlpha(a);
        painter.text(FontWeight.BOLD, c.displayName, side, 82f + dy, 28f, Palette.TEXT,
                HorizontalAlign.LEFT, VerticalAlign.TOP, -0.01f);
        painter.text(FontWeight.REGULAR, c.tagline, side, 118f + dy, 13f, Palette.TEXT_2);
        if (c == Category.HUD)
            editButton(ctx, painter, w - side, 104f + dy);
        painter.popAlpha();
    }

    /** Gradient "move" pill that requests HUD layout editing. */
    private void editButton(UiContext ctx, GuiPainter painter, float right, float cy) {
        String label = "Edit layout";
        float textW = painter.textWidth(FontWeight.MEDIUM, label, 12f);
        // Width is 14 px padding, a 20 px icon slot, the label and 14 px padding; height is fixed
        // at 30.
        float bw = 14f + 20f + textW + 14f, bh = 30f, bx = right - bw, by = cy - bh / 2f;
        editButton[0] = bx;
        editButton[1] = by;
        editButton[2] = bw;
        editButton[3] = bh;
        boolean hover = ctx.hover(editButton, bx, by, bw, bh, UiContext.CursorType.HAND);
        float hv = editHover.target(hover ? 1f : 0f).update(MotionPreset.HOVER.dt(ctx.dt));
        if (hv > 0.01f)
            painter.glow(bx, by, bw, bh, bh / 2f, 16f, Colors.withAlpha(Palette.VIOLET, 0.35f * hv));
        painter.roundRectGradient(bx, by, bw, bh, bh / 2f, 0f,
                Colors.withAlpha(Palette.INDIGO, 0.75f + 0.25f * hv),
                Colors.withAlpha(Palette.PURPLE, 0.75f + 0.25f * hv));
        painter.roundRectOutline(bx, by, bw, bh, bh / 2f, 1f, 0x33FFFFFF);
        // The 13 px icon is centred 6.5 px into its slot.
        painter.icon("move", bx + 14f + 6.5f, cy, 13f, Palette.TEXT);
        painter.text(FontWeight.MEDIUM, label, bx + 14f + 13f + 7f, cy, 12f, Palette.TEXT,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
    }

    private void scrollbar(GuiPainter painter, float scrollNow, float contentH, float a) {
        float trackH = areaH - 20f;
        // Thumb length is the visible fraction of the track, at least 36. Example: areaH 500,
        // contentH 1000 and trackH 480 give a 240 px thumb.
        float thumbH = Math.max(36f, trackH * areaH / contentH);
        // The thumb moves along the track in proportion to scrollNow / maxScroll.
        float thumbY = areaY + 10f + (trackH - thumbH) * (scrollNow / maxScroll);
        // Sits to the right of the grid by 20 px, or by 40% of the margin when that is smaller.
        float x = areaX + areaW + Math.min(20f, areaX * 0.4f);
        painter.roundRect(x - 1.5f, thumbY, 3f, thumbH, 1.5f, Colors.withAlpha(0xFFFFFFFF, 0.18f * a));
    }

    /**
     * Tells the caller what a press asked for. CONSUMED means a toggle is pending until mouseUp.
     */
    enum ClickResult {
        NONE,
        OPEN_PANEL,
        EDIT_HUD,
        CONSUMED
    }

    /** Card under the cursor from the last {@link #mouseDown}, or {@code null}. */
    @Nullable ModuleCard target() {
        return target;
    }

    /** Hit test against the current cards' last laid-out rectangles. */
    private @Nullable ModuleCard cardAt(float mx, float my) {
        // Rejects points outside the scroll band first; the band extends 6 px above the area.
        if (my < areaY - 6f || my > areaY + areaH)
            return null;
        for (ModuleCard card : current) {
            // Uses each card's own h with the stored x, y and width. Because current is in grid
            // order, the first match wins.
            if (mx >= card.x && mx <= card.x + card.width && my >= card.y && my <= card.y + card.h)
                return card;
        }
        return null;
    }

    /**
     * The edit button is checked before the cards. A right-click, a module that cannot be toggled,
     * or a press on the settings button opens the panel. Any other press is held until release.
     */
    ClickResult mouseDown(float mx, float my, int button) {
        float[] b = editButton;
        if (b[2] > 0f && mx >= b[0] && mx <= b[0] + b[2] && my >= b[1] && my <= b[1] + b[3])
            return ClickResult.EDIT_HUD;
        // target is overwritten on every press that misses the edit button, including with null.
        ModuleCard card = target = cardAt(mx, my);
        if (card == null)
            return ClickResult.NONE;
        if (button == 1 || !card.module.toggleable() || card.overSettingsButton(mx, my))
            return ClickResult.OPEN_PANEL;
        pressed = card;
        card.pressed = true;
        return ClickResult.CONSUMED;
    }

    void mouseUp(float mx, float my, float time) {
        ModuleCard card = pressed;
        pressed = null;
        if (card == null)
            return;
        card.pressed = false;
        // Tested against the card's rectangle at release time, so scrolling during the press can
        // move it away and cancel the toggle.
        if (mx >= card.x && mx <= card.x + card.width && my >= card.y && my <= card.y + card.h) {
            card.module.toggle();
            card.ripple(time, mx, my);
            // The sound is chosen from the state after the toggle.
            SoundPlayer.play(card.module.switchedOn() ? UiSound.TOGGLE_ON : UiSound.TOGGLE_OFF);
        }
    }

    boolean scroll(double amount) {
        if (maxScroll <= 0f)
            return false;
        // Each unit of amount moves 64 px, and a positive amount scrolls toward the top. Returning
        // false when nothing can scroll lets the caller handle the event elsewhere.
        scrollTarget = (float) Math.max(0, Math.min(maxScroll, scrollTarget - amount * 64));
        return true;
    }

    private static float smooth(float t) {
        // Smoothstep: the input is clamped to 0..1 and eased with zero slope at both ends.
        t = t < 0 ? 0 : (Math.min(t, 1f));
        return t * t * (3f - 2f * t);
    }
}
