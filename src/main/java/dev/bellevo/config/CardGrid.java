/*
 * Lays out one persistent card per entry in a grid of one to five columns, inside a clipped area
 * that scrolls vertically. render must run before cell, cardAt, reveal or scroll give useful
 * results, because it records the area, column count, card width and maximum scroll that those
 * methods read. Each card eases toward its cell through its own springs, while the grid drives one
 * scroll spring whose target is clamped into range. press and release work as a pair, and hide
 * takes one card out of drawing and hit testing.
 */
package dev.bellevo.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import org.jspecify.annotations.Nullable;

/**
 * The scrolling card grid: keeps one {@link EntryCard} per entry, owns the
 * spring-driven scroll, and draws the cards with a staggered entrance,
 * clipping and edge fades.
 */

final class CardGrid {
    static final float GAP = 16;
    private static final float CARD_H = 194;
    private static final float MIN_CARD = 280;
    private static final float ROW_H = CARD_H + GAP;
    /**
     * Entrance length in cascade-scaled time; cards start 0.03 apart, so the tenth card starts
     * 0.27 after the first.
     */
    private static final float ENTER = 0.42F;
    private final Map<Config, EntryCard> cards = new HashMap<>();
    private final List<EntryCard> current = new ArrayList<>();
    private final Spring scroll = Spring.smooth(0);
    /**
     * enterTime starts far in the past, so cards drawn before enter is ever called already appear
     * fully entered.
     */
    private float scrollTarget, maxScroll, enterTime = -100;
    private float x, y, w, h, cardW;
    /** Screen-space centre of the cell at the given index. */
    float[] cell(int index) {
        // Uses the layout from the last render: with 3 columns, index 6 is column 0, row 2, and
        // the scroll's current value is subtracted, not its target.
        return new float[] { x + index % columns * (cardW + GAP) + cardW / 2.0F, y + lead + index / columns * ROW_H + CARD_H / 2.0F - scroll.value() };
    }
    private int columns = 1;
    /** The card kept out of the grid while it is drawn elsewhere. */
    private @Nullable EntryCard hidden;
    private float lead;
    private @Nullable EntryCard pressed;

    EntryCard card(Config entry) {
        return cards.computeIfAbsent(entry, EntryCard::new);
    }

    @Nullable EntryCard existing(Config entry) { return cards.get(entry); }

    List<EntryCard> shown() { return current; }

    void enter(float now) { enterTime = now; scroll.snap(0); scrollTarget = 0; }

    /** Keeps a card out of the grid's drawing while it is drawn elsewhere. */
    void hide(@Nullable EntryCard card) { hidden = card; }

    /** The current scroll offset. */
    float offset() { return scroll.value(); }

    /** Lays out and draws the cards for the given entries. */
    void render(UiContext ui, List<Config> entries, float x, float y, float w, float h, float lead, float alpha, boolean interactive) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.lead = lead;
        GuiPainter p = ui.canvas; float now = ui.time;
        current.clear();
        for (Config entry : entries) current.add(card(entry));
        // w of 900 gives 916 / 296, which is 3 columns, and cardW then stretches to (900 - 32) /
        // 3, about 289.3.
        columns = Math.max(1, Math.min(5, (int) ((w + GAP) / (MIN_CARD + GAP))));
        cardW = (w - GAP * (columns - 1)) / columns;
        int rows = (current.size() + columns - 1) / columns;
        // Zero entries give a content height of lead - 2, since the trailing gap is removed and 14
        // of padding added.
        float contentH = lead + rows * ROW_H - GAP + 14;
        maxScroll = Math.max(0, contentH - h);
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget));
        float scrollY = scroll.target(scrollTarget).update(MotionPreset.MENU.dt(ui.dt));
        float factor = (now - enterTime) * MotionPreset.CASCADE.speed();
        p.pushClip(x - 30, y - 14, w + 60, h + 14);
        for (int i = 0; i < current.size(); i++) {
            EntryCard card = current.get(i);
            int col = i % columns, row = i / columns;
            float targetX = col * (cardW + GAP),
                targetY = lead + row * ROW_H;
            // A card snaps into place on its first placement, or when the column width changes by
            // more than half a unit, instead of sliding from stale coordinates.
            if (!card.placed || (Math.abs(card.cardWidth - cardW) > 0.5F && card.cardWidth > 0)) {
                card.liftX.snap(targetX); card.liftY.snap(targetY); card.placed = true;
            }
            // Cards ease toward their cell instead of jumping when the layout changes.
            float cardX = x + card.liftX.target(targetX).update(MotionPreset.MENU.dt(ui.dt));
            float cardY = y + card.liftY.target(targetY).update(MotionPreset.MENU.dt(ui.dt)) - scrollY;
            float stage = MotionPreset.reduced() ? 0 : i * 0.03F;
            // Reduced motion sets the stagger to zero, so all cards enter together.
            float entrance = Easing.EMPHASIZED.apply(Math.max(0, Math.min(1, (factor - stage) / ENTER))) * alpha;
            float edge = fade(cardY);
            // Hidden and off-screen cards still record their position and width, so later width
            // checks and hit tests see current values.
            if (card == hidden) {
                card.x = cardX; card.cardTop = cardY; card.cardWidth = cardW; card.shown = false; continue;
            }
            if (entrance * edge <= 0.005F || cardY > y + h + 20 || cardY + CARD_H < y - 20) {
                card.x = cardX; card.cardTop = cardY; card.cardWidth = cardW; card.shown = false; continue;
            }
            // Progress of the card's own content, starting slightly after the card appears.
            card.entered = MotionPreset.reduced() ? 1 : Math.max(0, Math.min(1, (factor - stage - 0.12F) / 1.1F));
            p.pushAlpha(edge);
            card.render(ui, cardX, cardY, cardW, entrance, interactive && edge > 0.6F && !ui.masked());
            p.popAlpha();
        }
        p.popClip();
        if (maxScroll > 1) { // quiet scrollbar, only when there is somewhere to go
            float trackH = h - 20, thumbH = Math.max(36, trackH * h / contentH);
            // The thumb follows the animated scroll value, and its height is the visible fraction
            // of the track, never below 36.
            float thumbY = y + 10 + (trackH - thumbH) * (scrollY / maxScroll);
            float barX = x + w + 14;
            p.roundRect(barX - 1.5F, thumbY, 3, thumbH, 1.5F, Colors.withAlpha(0xFFFFFFFF, 0.18F * alpha));
        }
    }

    /** Edge fade weight for a card at the given top; the bottom edge ramps over a longer distance. */
    private float fade(float top) {
        float above = top + CARD_H - this.y + 14, below = this.y + this.h - top;
        // The top ramp spans 70 units and the bottom ramp starts 30 above the bottom edge and
        // spans 164; the smaller weight wins.
        return smooth(Math.min(above / 70, (below - 30) / 164));
    }

    /** Whether the point lies within the grid area, with a small margin. */
    boolean inside(float mx, float my) { return mx >= x - 6 && mx <= x + w + 6 && my >= y - 6 && my <= y + h + 6; }
    @Nullable EntryCard cardAt(float mx, float my) {
        if (!inside(mx, my)) return null;
        for (EntryCard card : current) if (card != hidden && card.contains(mx, my)) return card;
        return null;
    }
    void press(EntryCard card) { pressed = card; card.pressed = true; }
    /** Returns and clears the card still under the cursor, or null if the press was abandoned. */
    @Nullable EntryCard release(float mx, float my) {
        // pressed is cleared first, so a second release without a new press returns null.
        EntryCard card = pressed; pressed = null;
        if (card == null) return null; card.pressed = false;
        return card.contains(mx, my) ? card : null;
    }
    boolean scroll(double amount) {
        if (maxScroll <= 0) return false;
        scrollTarget = (float) Math.max(0, Math.min(maxScroll, scrollTarget - amount * 64));
        return true;
    }

    /** Scrolls so that the card's target cell is fully visible. */
    void reveal(EntryCard card) {
        // Uses the card's target row so that a card still moving is judged by where it will
        // settle, leaving an 8-unit margin.
        float liftedTop = card.liftY.target(), maxScroll = this.maxScroll;
        if (liftedTop - scrollTarget < 0) scrollTarget = Math.max(0, liftedTop - 8);
        else if (liftedTop + CARD_H - scrollTarget > h) scrollTarget = Math.min(maxScroll, liftedTop + CARD_H - h + 8);
    }

    /**
     * Only the snapped value is clamped here; the stored target is clamped on the next render.
     */
    void scrollTo(float units) { scrollTarget = units; scroll.snap(Math.max(0, Math.min(maxScroll, units))); }

    /** Drops cards for entries not in the given list. */
    void prune(List<Config> keep) {
        cards.keySet().retainAll(keep);
    }

    /**
     * Smoothstep after clamping to the range 0 to 1: an input of 0.25 gives 0.156.
     */
    private static float smooth(float t) { t = t < 0 ? 0 : Math.min(t, 1); return t * t * (3 - 2 * t); }
}
