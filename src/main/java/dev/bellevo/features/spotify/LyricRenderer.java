/*
 * Computes animation curves and draws animated lyric text through a GuiPainter. It handles two
 * kinds of content: multi-line lyric slots whose lines fade and slide in one after another and
 * later fade out with a stagger, and single words whose letters rise one at a time and, when
 * leaving, either sink or break apart sideways. Time arrives in seconds on leaveClock, which is
 * compared against slot and word start times, and on activeClockMs, which is compared against
 * per-line timestamps for synced lyrics. reveal and leave turn these times into 0..1 progress for
 * each line. presence and draw both build on those values, so what is drawn matches the visibility
 * that callers compute.
 */
package dev.bellevo.features.spotify;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.i18n.Translator;
import dev.bellevo.theme.AccentTheme;
import org.joml.Matrix3x2f;

/* package-private */ final class LyricRenderer {
    private LyricRenderer() {
    }

    static final int HIGHLIGHT_COLOR;

    /**
     * Mutable per-call settings. scale and alpha multiply the opacity of what is drawn, intensity
     * weakens shadows and strengthens glows, compact shrinks the text shadow, and highlighted
     * turns on instant reveal and the timeline sweep.
     */
    static final class RenderOptions {
        boolean highlighted;
        boolean glowing = true;
        /**
         * Tinted each time an options object is constructed, so it uses whatever accent theme is
         * active at that moment.
         */
        int glowColor = AccentTheme.tint(0xFFB51FF4);
        float scale = 1f;
        float alpha = 1f;
        float offsetX;
        float offsetY;
        float intensity;
        boolean compact;
    }

    static final float TITLE_SIZE = 29.44f;

    static final float LETTER_DURATION = 0.46f;

    static final float LETTER_STAGGER = 0.055f;

    static final float LEAVE_LETTER_STAGGER = 0.045f;

    static final float HIGHLIGHT_SWEEP = 0.62f;

    static final float DIM_LEVEL = 0.72f;

    static final float PUNCH_SCALE = 1.1f;

    /**
     * Rise time of one letter in stand. Each later letter starts STAND_STAGGER seconds after the
     * one before it.
     */
    static final float STAND_DURATION = 0.34f;

    static final float STAND_STAGGER = 0.02f;

    static final float HEIGHT_PADDING = 0.06f;

    static final float LEAVE_DELAY = 0.3f;

    static final float LEAVE_BASE_TIME = 0.6f;

    static final float LEAVE_SHORT = 0.3f;

    static final float LEAVE_SHORT_STAGGER = 0.02f;

    static final float DECAY_RATE = 0.5f;

    static final float BREAK_BASE_TIME = 0.52f;

    static final float BREAK_LETTER_STAGGER = 0.04f;

    static final float BREAK_FACTOR = 0.6f;

    /**
     * Pixels per layout unit; lyric layout values such as height, lineX and ink are multiplied by
     * this.
     */
    private static final float UNIT_SCALE = 64f;

    /* package-private */
    static final int BASE_COLOR;
    static final int GLOW_COLOR;

    /**
     * Holds nine entries that are filled once in the static block and read only through
     * constant().
     */
    private static final long[] CONSTANT_TABLE;
    private static final Integer[] CONSTANT_CACHE;

    // decodes the packed constant table, 8 bytes per entry
    static {
        long seed = 123013995708938L;
        long[] table = new long[9];
        int count = 0;
        try {
            for (String part : new String[]{"", ""}) {
                int pos = 0;
                do {
                    byte[] bytes = part.substring(pos, pos + 8).getBytes("");
                    pos += 8;
                    // Joins eight bytes big-endian into one long, with byte 0 in the highest
                    // position.
                    long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                            | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                            | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                    table[count++] = packed ^ seed;
                } while (pos < part.length());
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, leave the initializer unchanged.
            throw rethrow(thrown);
        }

        CONSTANT_TABLE = table;
        CONSTANT_CACHE = new Integer[9];
        // These colours are resolved once, when the class loads.
        HIGHLIGHT_COLOR = constant(25934, seed ^ 0xf85ed3468bca4f5L);
        GLOW_COLOR = constant(31276, seed ^ 0x18b347ff02eb3b91L);
        BASE_COLOR = constant(15992, seed ^ 0x9c16687c187ffc6L);
    }

    /**
     * Total leave duration for a slot, with the line count floored at 3. For example, a non-brief
     * slot with 2 lines gives 0.6 + 3 * 0.045 = 0.735 s, and a brief one gives 0.3 + 3 * 0.02 =
     * 0.36 s. This always ends after leave() finishes its last line.
     */
    static float leaveTime(LyricTrack.LyricSlot<?> slot) {
        int lines = Math.max(3, slot.data.lines.length);
        return slot.brief ? LEAVE_DELAY + lines * LEAVE_SHORT_STAGGER : LEAVE_BASE_TIME + lines * LEAVE_LETTER_STAGGER;
    }

    /**
     * Time for a word to break apart. A 5-letter word takes 0.52 + 4 * 0.04 = 0.68 s, or 0.408 s
     * if it is dropped. With no letters, max keeps the value at 0.52.
     */
    static float breakTime(LyricLayout.WordBox<?> word) {
        float base = BREAK_BASE_TIME + Math.max(0, word.letters().length - 1) * BREAK_LETTER_STAGGER;
        return base * (word.dropped ? BREAK_FACTOR : 1f);
    }

    /**
     * Returned in layout units, not pixels.
     */
    static float standHeight(LyricLayout.WordBox<?> word) {
        return HEIGHT_PADDING + word.inkBelow() + word.inkAbove();
    }

    /**
     * Combines, over all lines, the largest eased reveal multiplied by the unleft fraction, then
     * scales it by slot strength. A slot with no lines returns 0.
     */
    static float presence(LyricTrack.LyricSlot<?> slot, double activeClockMs, float leaveClock, RenderOptions cfg) {
        LyricTrack.LyricData data = slot.data;
        // A NaN appearTime means no appearance time has been recorded, so fallbackTime is used
        // instead.
        float entryClock = Float.isNaN(slot.appearTime) ? slot.fallbackTime : slot.appearTime;
        // When this is true, per-line timestamps are ignored and only the stagger from entryClock
        // controls the reveal.
        boolean instantReveal = cfg.highlighted || data.mode == LyricTrack.LyricMode.UNSYNCED;
        float visibility = 0f;
        for (int line = 0; line < data.lines.length; line++) {
            float reveal = reveal(slot, line, activeClockMs, leaveClock, entryClock, instantReveal);
            float leave = smooth(leave(slot, line, leaveClock));
            visibility = Math.max(visibility, LyricRenderer.ease(reveal) * (1f - leave));
        }

        return visibility * slot.strength;
    }

    static float presence(LyricLayout.WordBox<?> word, float leaveClock) {
        // The rise window grows with the letter count. For 4 letters it is 0.34 + 4 * 0.02 * 0.5 =
        // 0.38 s. The last factor scales the result from 0.72 up to 1 as word.alpha goes from 0 to
        // 1.
        float life = (leaveClock - word.startClock) / (STAND_DURATION + word.letters().length * STAND_STAGGER * DECAY_RATE);
        float leaveFade = word.leaving() ? smooth((leaveClock - word.leaveTime) / (word.dropped ? breakTime(word) : LEAVE_DELAY)) : 0f;
        return ease(life) * (1f - leaveFade) * (DIM_LEVEL + (1f - DIM_LEVEL) * word.alpha);
    }

    /**
     * The finally block makes sure Translator.resume runs even if drawing throws.
     */
    static void draw(GuiPainter painter, LyricTrack.LyricSlot<?> slot, double activeClockMs, float leaveClock, RenderOptions cfg) {
        Translator.pause();
        try {
            drawLines(painter, slot, activeClockMs, leaveClock, cfg);
        } finally {
            Translator.resume();
        }
    }

    /**
     * Works in three passes. First it draws a shadow, and optionally a glow, behind each visible
     * row. Then it draws each line's text on top. Last, it draws the optional title below the
     * rows.
     */
    private static void drawLines(GuiPainter painter, LyricTrack.LyricSlot<?> slot, double activeClockMs, float leaveClock, RenderOptions cfg) {
        // key of the packed colour constants
        long key = 0x6a7c0b16d27aL ^ 0x146aa342d4c9L;
        LyricTrack.LyricData data = slot.data;
        boolean unsynced = data.mode == LyricTrack.LyricMode.UNSYNCED;
        boolean instantReveal = cfg.highlighted || unsynced;
        float top = -data.height * UNIT_SCALE / 2f;
        float rowHeight = 1.08f * UNIT_SCALE;
        float entryClock = Float.isNaN(slot.appearTime) ? slot.fallbackTime : slot.appearTime;
        // Only a slot in state 0 that is not leaving gets the row glow and the stronger text glow.
        boolean active = slot.state == 0 && !slot.leaving();
        // Float.MAX_VALUE acts as a marker meaning "no timeline position", and letterProgress
        // turns it into full progress. Otherwise the value minus lineStarts is treated as a
        // character count by letterProgress and sweepX.
        float timelineMs = cfg.highlighted
                ? (data.timeline == null
                ? Float.MAX_VALUE
                : TimeResolver.position(data.timeline, data.timeOffset, (long) activeClockMs))
                : Float.MAX_VALUE;

        // Glow offsets and blurs are scaled by the real on-screen size of the text. For example,
        // with an identity transform and pixelScale 2, size is 128 and blur is 12.8.
        float size = textScale(painter);
        float offs = 0.01f * size;
        float blur = 0.1f * size;
        float gOffs = 0.02f * size;
        float gBlur = 0.09f * size;
        // Mixes the glow colour 40% toward -1, which is 0xFFFFFFFF as an int.
        int bright = Colors.lerp(cfg.glowColor, -1, 0.4f);
        // For each row, finds the furthest revealed right edge, the strongest ink, and the
        // strongest ink weighted by sweep progress. These set the shadow width, shadow opacity and
        // glow strength.
        for (int row = 0; row < data.rows.length; row++) {
            float shadowWidth = 0f;
            float span = 0f;
            float maxInk = 0f;
            for (int line = 0; line < data.lines.length; line++) {
                if (data.lineRows[line] != row) {
                    continue;
                }

                float progress = ease(reveal(slot, line, activeClockMs, leaveClock, entryClock, instantReveal));
                float leave = smooth(leave(slot, line, leaveClock));
                float ink = progress * (1f - leave);
                if (ink > 0.002f) {
                    shadowWidth = Math.max(shadowWidth, data.lineX[line] + data.lineWidths[line] * progress);
                    span = Math.max(span, ink);
                    maxInk = Math.max(maxInk, ink * letterProgress(data, line, timelineMs));
                }
            }

            // A row with nothing visible gets no shadow.
            if (span <= 0.002f) {
                continue;
            }

            // Uses the same horizontal offset as the text x below, so the shadow lines up with the
            // text.
            float rowLeft = -data.rowHeights[row] / 2f;
            // For example, with data.height 2, top is -64 and row 0 is centred at -64 + 0.5 *
            // 69.12 = -29.44.
            float rowCenter = top + (row + 0.5f) * rowHeight;
            float alpha = cfg.scale * slot.strength * span;
            int tonal = AccentTheme.tint(constant(7307, 0x5e483a7aa092198bL ^ key));
            // The shadow extends 11.52 px past each side of the row (23.04 in total) and is 64 px
            // tall, centred on the row.
            painter.shadow(rowLeft - 11.52f, rowCenter - 32f, shadowWidth + 23.04f, 64f, 32f, 44.8f, Colors.withAlpha(tonal, 0.2f * cfg.alpha * (1f - 0.6f * cfg.intensity) * alpha));
            if (cfg.glowing && active) {
                painter.glow(rowLeft - 6.4f, rowCenter - 21.76f, shadowWidth + 12.8f, 43.52f, 21.76f, 57.6f, Colors.withAlpha(cfg.glowColor, (0.1f + 0.22f * cfg.intensity) * alpha * maxInk));
            }
        }

        for (int line = 0; line < data.lines.length; line++) {
            float reveal = reveal(slot, line, activeClockMs, leaveClock, entryClock, instantReveal);
            // Lines that have not started yet are skipped before any easing or text drawing.
            if (reveal <= 0f) {
                continue;
            }

            float progress = ease(reveal);
            float leave = smooth(leave(slot, line, leaveClock));
            float ink = cfg.scale * slot.strength * progress * (1f - leave);
            if (ink <= 0.002f) {
                continue;
            }

            int row = data.lineRows[line];
            // The line slides in from 0.32 units to the left and drifts up to 0.16 units right
            // while leaving. For example, at progress 0.5 with no leave it sits 10.24 px left of
            // its final x.
            float x = -data.rowHeights[row] / 2f + data.lineX[line] - (1f - progress) * 0.32f * UNIT_SCALE + leave * 0.16f * UNIT_SCALE;
            // The vertical offset shrinks to zero as progress reaches 1, and leave pushes the line
            // up to 0.06 units further the same way.
            float y = top + (row + 0.5f) * rowHeight - (1f - progress) * 0.1f * UNIT_SCALE - leave * 0.06f * UNIT_SCALE;
            String text = data.lines[line];
            float sweep = letterProgress(data, line, timelineMs);
            // short bright flash right after a line appears
            float flash = instantReveal ? 0f : (float) Math.exp(-(reveal * LETTER_DURATION) / DECAY_RATE * 2.2f) * (1f - leave);
            // This is a drop-shadow copy offset 0.04 units (0.02 when compact). It is weakened by
            // intensity.
            float shadowAlpha = (cfg.compact ? 0.3f : 0.42f) * cfg.alpha * (1f - 0.5f * cfg.intensity) * ink;
            painter.textGlow(LyricTrack.FONT, text, x, y + (cfg.compact ? 0.02f : 0.04f) * UNIT_SCALE, UNIT_SCALE, Colors.withAlpha(AccentTheme.tint(constant(4876, 0x7ce04bccaca0160dL ^ key)), shadowAlpha), HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0f, offs, blur);
            if (cfg.glowing) {
                // Active slots get a base glow plus a flash boost, while inactive ones get a fixed
                // 0.1. Either way the glow is multiplied by the larger of sweep and flash.
                float glowAlpha = (active ? 0.3f + 0.25f * cfg.intensity + 0.55f * flash : 0.1f) * Math.max(sweep, flash);
                if (glowAlpha > 0.01f) {
                    painter.textGlow(LyricTrack.FONT, text, x, y, UNIT_SCALE, Colors.withAlpha(bright, glowAlpha * ink), HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0f, gOffs, gBlur);
                }
            }

            // Blends two themed colours by min(1, 0.25 + strength), so any strength of 0.75 or
            // more gives the second colour fully.
            int color = Colors.lerp(AccentTheme.tint(constant(13981, 0x39de8dbc07d0339bL ^ key)), AccentTheme.tint(constant(2550, 0x6e61129b23e00cf3L ^ key)), Math.min(1f, 0.25f + slot.strength));
            // The sweep is drawn only for a highlighted synced line that has a timeline and is
            // partly sung. Once sweep reaches 1, the line falls back to plain text.
            if (cfg.highlighted && !unsynced && sweep < 1f && data.timeline != null) {
                float sweepX = sweepX(text, timelineMs - data.lineStarts[line], x);
                painter.textSweep(LyricTrack.FONT, text, x, y, UNIT_SCALE, Colors.withAlpha(color, ink), Colors.withAlpha(AccentTheme.tint(constant(4245, 0x4eb8c014de53159dL ^ key)), 0.62f * ink), sweepX, 32f, HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0f);
            } else {
                // Plain text is whitened by up to 60% of the flash.
                painter.text(LyricTrack.FONT, text, x, y, UNIT_SCALE, Colors.withAlpha(Colors.lerp(color, -1, flash * 0.6f), ink), HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0f);
            }
        }

        if (data.title == null) {
            return;
        }

        // The title starts after every line's stagger plus 0.2 s. With 3 lines it starts 0.365 s
        // after entry and is fully revealed at 0.825 s.
        float titleReveal = clamp01((leaveClock - entryClock - (data.lines.length * LETTER_STAGGER + 0.2f)) / LETTER_DURATION);
        // Passing lines.length as the line index makes the title leave one stagger step after the
        // last line.
        float titleAlpha = cfg.scale * slot.strength * ease(titleReveal) * (1f - smooth(leave(slot, data.lines.length, leaveClock)));
        // The negated form also returns when titleAlpha is NaN.
        if (!(titleAlpha > 0.002f)) {
            return;
        }

        // Places the title 21.76 px below the last row, easing into place as titleReveal goes from
        // 0 to 1.
        float titleTop = top + data.rows.length * rowHeight + 21.76f - (1f - ease(titleReveal)) * 0.08f * UNIT_SCALE;
        float titleSlide = -(1f - ease(titleReveal)) * 0.2f * UNIT_SCALE;
        painter.textGlow(FontWeight.MEDIUM, data.title, titleSlide, titleTop + 1.92f, TITLE_SIZE, Colors.withAlpha(AccentTheme.tint(constant(4876, 0x7ce04bccaca0160dL ^ key)), 0.6f * cfg.alpha * titleAlpha), HorizontalAlign.CENTER, VerticalAlign.MIDDLE, 0f, offs * 0.6f, blur * 0.6f);
        painter.text(FontWeight.MEDIUM, data.title, titleSlide, titleTop, TITLE_SIZE, Colors.withAlpha(AccentTheme.tint(constant(16049, 0x933fb78da3f3bb2L ^ key)), titleAlpha), HorizontalAlign.CENTER, VerticalAlign.MIDDLE, 0f);
    }

    /**
     * Draws one word's letter animation. While letters are still rising, or the word is leaving,
     * each letter is drawn with its own transform. Once every letter has stood and the word is not
     * leaving, the whole word is drawn in single calls.
     */
    static void stand(GuiPainter painter, LyricLayout.WordBox<?> word, float leaveClock, RenderOptions cfg) {
        Translator.pause();
        try {
            String[] letters = word.letters();
            int count = letters.length;
            float age = Math.max(0f, leaveClock - word.startClock);
            // A value of -1 marks a word that is not leaving. All later checks test dying < 0.
            float dying = word.leaving() ? leaveClock - word.leaveTime : -1f;
            float left = -word.width() / 2f;
            float baseline = -(HEIGHT_PADDING + word.inkBelow()) * UNIT_SCALE;
            float size = textScale(painter);
            // Decays from 1 at age 0 to about 0.11 at 0.5 s (exp(-4.4 * age)).
            float intensity = (float) Math.exp(-age / DECAY_RATE * 2.2f);
            int bright = Colors.lerp(cfg.glowColor, -1, 0.4f);
            float fade = 0.72f + (1f - 0.72f) * word.alpha;
            float glowStrength = cfg.scale * fade;
            // The weight 0.3 + 0.7 * alpha moves the fill from the dim tone toward a bright tone,
            // and that bright tone is whitened further by the early intensity.
            int fill = Colors.lerp(AccentTheme.tint(0xFFD6CDF3), Colors.lerp(AccentTheme.tint(0xFFFBF9FF), -1, intensity * 0.6f), 0.3f + 0.7f * word.alpha);
            int shadowTone = AccentTheme.tint(0xFF07040F);
            float shadowA = 0.45f * cfg.alpha * (1f - 0.5f * cfg.intensity);
            float glow = cfg.glowing ? (0.3f + 0.25f * cfg.intensity) * (0.45f + 0.55f * word.alpha) + 0.55f * intensity : 0f;
            painter.pushClip(-4096, -4096, 8192, 4096);
            // Uses the per-letter path until the last letter has risen; for 4 letters that is 0.34
            // + 3 * 0.02 = 0.40 s. Once leaving, it uses the per-letter path again.
            if (!(dying < 0f && age >= STAND_DURATION + (count - 1) * STAND_STAGGER)) {
                float halfCap = LyricTrack.FONT.capHeight * UNIT_SCALE / 2f;
                // A leaving word that is not dropped shifts all its letters by up to 70.4 px
                // following cubicOut over LEAVE_SHORT. Dropped words move through passed instead.
                float dimming = !(dying < 0f) && !word.dropped ? 70.4f * cubicOut(dying / LEAVE_SHORT) : 0f;
                // Stretches or shrinks the break stagger and duration by the same BREAK_FACTOR
                // that breakTime uses.
                float elapsed = word.dropped ? BREAK_FACTOR : 1f;
                int tonal = cfg.glowing ? bright : AccentTheme.tint(0xFFFBF9FF);
                for (int index = 0; index < count; index++) {
                    float reveal = clamp01((age - index * STAND_STAGGER) / STAND_DURATION);
                    if (reveal <= 0f) {
                        continue;
                    }

                    // The break order starts at the left end when side is negative and at the
                    // right end otherwise.
                    int slot = word.side < 0 ? index : count - 1 - index;
                    float passed = dying < 0f ? 0f : clamp01((dying - slot * BREAK_LETTER_STAGGER * elapsed) / (BREAK_BASE_TIME * elapsed));
                    // Reaches full strength once a letter's reveal hits 0.4.
                    float borderA = glowStrength * smooth(reveal * 2.5f);
                    float fillA = borderA * (1f - smooth(passed * 1.3f));
                    // A sine hump makes the glow peak near passed 0.43 and vanish again at about
                    // 0.87, while the fill fades out.
                    float glowA = borderA * (float) Math.sin(Math.PI * Math.min(1f, passed * 1.15f)) * (cfg.glowing ? 0.42f : 0.26f);
                    if (fillA <= 0.002f && glowA <= 0.002f) {
                        continue;
                    }

                    String letter = letters[index];
                    float width = LyricTrack.FONT.measure(letter, UNIT_SCALE, 0f);
                    // Derived only from word order and letter index, so each letter tilts the same
                    // way on every frame.
                    float seed = PlacementScorer.hash(word.order * 131L + index);
                    float baseX = left + word.letterX(index) + width / 2f;
                    // The letter drifts toward side by up to 0.5 units, and the drift speeds up as
                    // passed^1.5.
                    float x = baseX + word.side * 0.5f * UNIT_SCALE * (float) Math.pow(passed, 1.5);
                    float y = baseline - halfCap + (1f - springOut(reveal)) * 0.62f * UNIT_SCALE - dimming - 0.35f * passed * passed * UNIT_SCALE;
                    // A seed below 0.25 flips the tilt direction. The angle grows with passed.
                    float rotation = word.side * (seed < 0.25f ? -1f : 1f) * (0.25f + 0.25f * seed) * passed;
                    // After the translate, rotate and scale, the glyph is drawn around the local
                    // origin, and pop undoes all three.
                    painter.push();
                    painter.translate(x, y);
                    painter.rotate(rotation);
                    // Shrinks the letter to 75% of its size when passed reaches 1.
                    painter.scale(1f - 0.25f * passed);
                    float glyphLeft = -width / 2f;
                    if (fillA > 0.002f) {
                        painter.textGlow(LyricTrack.FONT, letter, glyphLeft, halfCap + 0.04f * UNIT_SCALE, UNIT_SCALE, Colors.withAlpha(shadowTone, shadowA * fillA), HorizontalAlign.LEFT, VerticalAlign.BASELINE, 0f, 0.01f * size, 0.1f * size);
                    }

                    if (glowA > 0.002f) {
                        painter.textGlow(LyricTrack.FONT, letter, glyphLeft, halfCap, UNIT_SCALE, Colors.withAlpha(tonal, glowA), HorizontalAlign.LEFT, VerticalAlign.BASELINE, 0f, (0.02f + 0.03f * passed) * size, (0.08f + 0.2f * passed) * size);
                    }

                    if (fillA > 0.002f) {
                        if (glow > 0.01f) {
                            painter.textGlow(LyricTrack.FONT, letter, glyphLeft, halfCap, UNIT_SCALE, Colors.withAlpha(bright, glow * fillA), HorizontalAlign.LEFT, VerticalAlign.BASELINE, 0f, 0.02f * size, 0.09f * size);
                        }

                        painter.text(LyricTrack.FONT, letter, glyphLeft, halfCap, UNIT_SCALE, Colors.withAlpha(fill, fillA), HorizontalAlign.LEFT, VerticalAlign.BASELINE, 0f);
                    }

                    painter.pop();
                }
            } else {
                // Once the word has settled, the same three layers are drawn once for the whole
                // word instead of once per letter.
                String text = word.text();
                painter.textGlow(LyricTrack.FONT, text, left, baseline + 0.04f * UNIT_SCALE, UNIT_SCALE, Colors.withAlpha(shadowTone, shadowA * glowStrength), HorizontalAlign.LEFT, VerticalAlign.BASELINE, 0f, 0.01f * size, 0.1f * size);
                if (glow > 0.01f) {
                    painter.textGlow(LyricTrack.FONT, text, left, baseline, UNIT_SCALE, Colors.withAlpha(bright, glow * glowStrength), HorizontalAlign.LEFT, VerticalAlign.BASELINE, 0f, 0.02f * size, 0.09f * size);
                }

                painter.text(LyricTrack.FONT, text, left, baseline, UNIT_SCALE, Colors.withAlpha(fill, glowStrength), HorizontalAlign.LEFT, VerticalAlign.BASELINE, 0f);
            }

            painter.popClip();
        } finally {
            Translator.resume();
        }
    }

    /**
     * Draws a backdrop behind a centred word of the given width. It is skipped when sharp is 0.002
     * or less.
     */
    static void shadow(GuiPainter painter, float width, float sharp, RenderOptions cfg) {
        if (sharp <= 0.002f) {
            return;
        }

        painter.shadow(-width / 2f - 12.8f, -30.72f, width + 25.6f, 61.44f, 30.72f, 38.4f, Colors.withAlpha(AccentTheme.tint(0xFF07040F), 0.42f * cfg.alpha * (1f - 0.55f * cfg.intensity) * sharp));
        if (cfg.glowing) {
            painter.glow(-width / 2f, -20.48f, width, 40.96f, 20.48f, 51.2f, Colors.withAlpha(cfg.glowColor, (0.05f + 0.25f * cfg.intensity) * sharp));
        }
    }

    static float reveal(LyricTrack.LyricSlot<?> slot, int line, double activeClockMs, float leaveClock, float entryClock, boolean instantReveal) {
        float linear = (leaveClock - entryClock - line * LETTER_STAGGER) / LETTER_DURATION;
        if (instantReveal) {
            return clamp01(linear);
        }
        // Converts milliseconds to seconds, relative to the data's baseTime.
        float timed = (float) (activeClockMs - (slot.data.lineTimes[line] - slot.data.baseTime)) / 1000f;
        return clamp01(Math.min(linear, timed / LETTER_DURATION));
    }

    /**
     * Returns 0 unless the slot is leaving. Otherwise each line starts leaving one spacing later
     * than the line before it.
     */
    static float leave(LyricTrack.LyricSlot<?> slot, int line, float leaveClock) {
        if (!slot.leaving()) {
            return 0f;
        }

        float spacing = slot.brief ? LEAVE_SHORT_STAGGER : LEAVE_LETTER_STAGGER;
        float duration = slot.brief ? LEAVE_SHORT : LEAVE_BASE_TIME;
        return clamp01((leaveClock - slot.leaveStart - line * spacing) / duration);
    }

    private static float letterProgress(LyricTrack.LyricData data, int line, float timelineMs) {
        if (timelineMs == Float.MAX_VALUE) {
            return 1f;
        }

        float phase = timelineMs - data.lineStarts[line];
        // The max(1, ...) avoids dividing by zero on an empty line. For example, a phase of 5 on a
        // 10-character line gives 0.5.
        return clamp01(phase / Math.max(1, data.lines[line].length()));
    }

    /**
     * Maps a fractional character position to an x coordinate. Before the start it returns one
     * unit to the left, and past the end one unit beyond the text, so the soft sweep edge clears
     * the text. For example, 2.5 gives the width of two characters plus half of the third.
     */
    private static float sweepX(String line, float charPos, float x) {
        if (charPos <= 0f) {
            return x - UNIT_SCALE;
        }

        if (charPos >= line.length()) {
            return x + LyricTrack.FONT.measure(line, UNIT_SCALE, 0f) + UNIT_SCALE;
        }

        int index = (int) charPos;
        float prefix = LyricTrack.FONT.measure(line.substring(0, index), UNIT_SCALE, 0f);
        float letter = LyricTrack.FONT.measure(line.substring(index, index + 1), UNIT_SCALE, 0f);
        return x + prefix + letter * (charPos - index);
    }

    private static float textScale(GuiPainter painter) {
        Matrix3x2f xf = painter.transform();
        // The absolute determinant of the linear part, whose square root gives one uniform scale
        // factor. A uniform scale of 2 gives 4, and sqrt gives 2.
        float matrix = Math.abs(xf.m00() * xf.m11() - xf.m01() * xf.m10());
        return UNIT_SCALE * painter.pixelScale() * (float) Math.sqrt(matrix);
    }

    /**
     * Quartic ease-out: 0.5 maps to 0.9375.
     */
    static float ease(float progress) {
        progress = clamp01(progress);
        progress = 1f - progress;
        return 1f - progress * progress * progress * progress;
    }

    /**
     * Cubic ease-out: 0.5 maps to 0.875.
     */
    static float cubicOut(float progress) {
        progress = clamp01(progress);
        progress = 1f - progress;
        return 1f - progress * progress * progress;
    }

    /**
     * Goes 0 at 0, 1 at 0.5, peaks near 1.037 at about 0.67, then settles back to 1, so rising
     * letters briefly overshoot.
     */
    static float springOut(float progress) {
        progress = clamp01(progress) - 1f;
        return 1f + progress * progress * (2f * progress + 1f);
    }

    /**
     * Smoothstep: 0.25 maps to 0.156 and 0.5 maps to 0.5.
     */
    static float smooth(float value) {
        float clamped = clamp01(value);
        return clamped * clamped * (3f - 2f * clamped);
    }


    static float clamp01(float v) {
        // NaN comes back as NaN, because the comparison is false and Math.min passes NaN through.
        return v < 0f ? 0f : Math.min(1f, v);
    }

    // looks up and caches one entry of the packed constant table
    private static int constant(int id, long key) {
        // The index must land in 0..8, or the array access throws. The first value computed for an
        // index is cached and reused.
        int index = id ^ (int) (key & 0x7fffL) ^ 0x3b3;
        if (CONSTANT_CACHE[index] == null) {
            CONSTANT_CACHE[index] = (int) (CONSTANT_TABLE[index] ^ key);
        }
        return CONSTANT_CACHE[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
