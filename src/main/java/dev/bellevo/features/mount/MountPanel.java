/*
 * Draws the mount page as three stacked parts: a preview card with the turning model on a
 * pedestal, a three-column grid of style tiles, and a row of color swatches. Mouse presses in
 * those regions become style, color and view-mode changes on the module. render must run before
 * mouseDown, because it stores the panel position, the width and the interactive flag that the hit
 * tests read. Hover state lives in one shared array of springs indexed per element, and the spin
 * state moves in render and in the mouse handlers. Text and colors come from static tables
 * unpacked once at class load and read through decodeString and decodeInt, with keys derived by
 * XOR.
 */
package dev.bellevo.features.mount;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.jspecify.annotations.Nullable;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.texture.ImageTexture;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.loader.fabric.UiSoundPolicy;

/** The Mounts menu page: spec picker grid + color palette + preview card. */
public final class MountPanel {

    /**
     * Vertical offsets in pixels from panelY. The card fills 0 to 272, and the grid starts 12 px
     * below it at 284. Each tile row takes TILE_HEIGHT plus INNER_PAD, so three rows end at 284 +
     * 3 * 80 = 524. The label row follows at 538 and the swatch row at 554, and mouseDown repeats
     * these bands in its hit tests.
     */
    private static final float CARD_HEIGHT   = 272f;
    private static final float GRID_Y        = 284f;
    private static final float TILE_HEIGHT   = 72f;
    private static final float INNER_PAD     = 8f;
    private static final float LABEL_Y       = 538f;
    private static final float SWATCH_Y      = 554f;
    private static final float CORNER_RADIUS = 16f;
    public static final float PANEL_HEIGHT = 616f;

    private final MountModule module;
    /**
     * One spring per hoverable element. Index 0 is the card drag area, 1 is the view toggle pill
     * and 2 + i is style tile i, while swatches use a decoded base plus their index. Every index
     * must stay below 20. The spring object also serves as the hover identity that renderPaintRow
     * compares with ctx.hoverTarget().
     */
    private final Spring[] hoverAnimations = new Spring[20];
    /**
     * Read once at construction. Its order sets each tile's grid position and the number shown in
     * the card header.
     */
    private final List<String> styleNames = SpecRegistry.names();
    // lazily loaded preview thumbnails for the style tiles, released in close()
    private final @Nullable ImageTexture[] previewImages = new ImageTexture[9];
    /**
     * Marks a slot as already attempted, so a thumbnail that failed to load is not retried every
     * frame. A true flag with a null image means the load failed. Both arrays are indexed by tile
     * position, so that index has to stay below nine.
     */
    private final boolean[] imageRequested = new boolean[9];
    private float panelX, panelY, panelWidth;
    /**
     * Model rotation in radians. 0.72 is the start value, and mouseDown restores it when the style
     * changes.
     */
    private float spinAngle = 0.72f;
    /**
     * Seconds left before automatic rotation resumes. mouseDown sets it to 3 after a style change,
     * and each drag step sets it to 6.
     */
    private float spinPause;
    /**
     * Pointer x at the last drag event, so each drag step turns the model only by the movement
     * since then.
     */
    private float dragAnchorX;
    /**
     * Advances only while compactView is on, and is passed to the model draw call.
     */
    private float shimmerPhase;
    private float animTime;
    /**
     * Recomputed in every render call. It is false when the panel is not visible or the context is
     * masked. While it is false, hover tests are skipped and mouseDown ignores every press.
     */
    private boolean interactive;
    private boolean dragging;
    private boolean compactView;
    /**
     * Index of the swatch hovered during the previous render, or -1. render uses it to preview
     * that paint's color on the model before renderPaintRow recomputes it.
     */
    private int selectedPaint = -1;

    // encoded string and value tables read by decodeString / decodeInt
    private static final String[] encodedStrings;
    /**
     * Per-index caches filled on first lookup. A slot stays set for the life of the class, so the
     * first decode of an index is the one that every later call returns.
     */
    private static final String[] stringCache;
    private static final long[] encodedValues;
    private static final Integer[] valueCache;

    static {
        try {
            String[] strings = new String[22];
            int stringCount = readStrings(strings, 0, "", 6);
            readStrings(strings, stringCount, "", 7);
            encodedStrings = strings;
            stringCache = new String[22];
            // XORed into every value as it is read. decodeInt later XORs each entry again with the
            // caller's key.
            long tableKey = 43499815017988L;
            long[] values = new long[24];
            int valueCount = readValues(values, 0, "", tableKey);
            readValues(values, valueCount, "", tableKey);
            encodedValues = values;
            valueCache = new Integer[24];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Every spring starts at rest at 0. updateHoverProgress and ctx.hover can then use any index
     * without a null check.
     */
    public MountPanel(MountModule module) {
        this.module = module;
        for (int i = 0; i < hoverAnimations.length; i++) {
            hoverAnimations[i] = Spring.smooth(0f);
        }
    }

    /** Renders the whole panel at (x, y) with the given width. */
    public void render(UiContext ctx, float x, float y, float width, boolean visible) {
        // base key from which each pass derives the key for its encoded strings and colors
        long key = 90833475675751L;
        // Stored for mouseDown and the drag handlers, which receive only pointer coordinates and
        // test them against this panel rectangle.
        this.panelX = x;
        this.panelY = y;
        this.panelWidth = width;
        this.interactive = visible && !ctx.masked();

        // A frame delta above 0.1 s is clamped so a stall does not make the animations jump. The
        // pause countdown below uses the raw ctx.dt, so a long stall still ends the pause.
        float dt = Math.min(ctx.dt, 0.1f);
        animTime += dt;
        if (compactView) shimmerPhase += dt * 7f;

        spinPause = Math.max(0f, spinPause - ctx.dt);
        // The model turns at 0.14 rad/s only when no drag is active and the pause has run out. For
        // example, after a style click it stays still for 3 s.
        if (!dragging && spinPause == 0f) spinAngle += dt * 0.14f;

        GuiPainter canvas = ctx.canvas;
        SpecRegistry.RenderSettings style = SpecRegistry.get(module.style.get());
        int argb = module.colorSetting.argb();
        List<SpecRegistry.Paint> paints = style.paints();
        // selectedPaint was found against the paint list of the last rendered style, so the bounds
        // check keeps a stale index from reading past a shorter list. A valid index replaces the
        // configured color for the model preview only.
        if (selectedPaint >= 0 && selectedPaint < paints.size()) argb = paints.get(selectedPaint).color();

        // The order matters. renderPaintRow runs last and rewrites selectedPaint, which the next
        // frame's render call reads above. Each pass gets the base key XORed with its own
        // constant.
        renderCard(key ^ 0x5461f0cfd9a0L, ctx, canvas, style, argb);
        renderStyleGrid(ctx, key ^ 0x7d7241cc3ad6L, canvas, style);
        renderPaintRow(key ^ 0x56edef2b7431L, ctx, canvas, style);
    }

    // --- preview card ---

    private void renderCard(long key, UiContext ctx, GuiPainter painter, SpecRegistry.RenderSettings style, int accent) {
        float cardY = panelY, cardW = panelWidth, cardH = CARD_HEIGHT;
        float cx = panelX + cardW / 2f;

        // Card surface gradient.
        painter.roundRectGradient(panelX, cardY, cardW, cardH, CORNER_RADIUS, 90f,
                AccentTheme.tint(decodeInt(22230, 0xb4ce6a09d750b17L ^ key)),
                AccentTheme.tint(decodeInt(7701, 0x6803298f9521c3c0L ^ key)));
        // The clip is inset 1 px with a radius 1 smaller, so the beams and fades stay inside the
        // outline drawn after popClip.
        painter.pushClip(panelX + 1f, cardY + 1f, cardW - 2f, cardH - 2f, CORNER_RADIUS - 1f);

        // Ambient light beams from the top center (clipped to the card).
        float beamY = cardY + cardH * 0.79f;
        int beamTransparent = Colors.withAlpha(AccentTheme.tint(decodeInt(24745, 0x6d0a5df267eb3d6dL ^ key)), 0f);
        // Four stacked beams, each wider than the last. Beam i starts from a top edge of
        // half-width cardW * (0.035 + 0.012i) and fans out to cx ± cardW * (0.24 + 0.045i) at
        // beamY. The two triangles together form that trapezoid, with the core color at the top
        // fading to transparent at the bottom. Each beam is only 1.6% opaque, so the overlap
        // builds the brightest core in the center.
        for (int i = 0; i < 4; i++) {
            int beamCore = Colors.withAlpha(AccentTheme.tint(decodeInt(5980, 0x76eb087a4ef9ca9eL ^ key)), 0.016f);
            float width = cardW * (0.035f + 0.012f * i);
            float spread = cardW * (0.24f + 0.045f * i);
            painter.triangle(cx - width, cardY, cx + width, cardY, cx + spread, beamY,
                    beamCore, beamCore, beamTransparent);
            painter.triangle(cx - width, cardY, cx + spread, beamY, cx - spread, beamY,
                    beamCore, beamTransparent, beamTransparent);
        }

        // Faint highlight at the top edge.
        painter.glowCircle(cx, cardY - 6f, cardW * 0.05f, 50f, Colors.withAlpha(0xFFFFFFFF, 0.07f));

        // Bloom behind the model.
        painter.glowCircle(cx, cardY + cardH * 0.44f, cardW * 0.2f, 170f,
                Colors.withAlpha(AccentTheme.tint(decodeInt(13962, 0x5e5ac6f3a1bfeb47L ^ key)), 0.09f));

        // Bottom fade over the pedestal area.
        painter.roundRectGradient(panelX, beamY - 34f, cardW,
                cardH - (beamY - 34f - cardY), 0f, 90f,
                0x00000000, decodeInt(13195, 0x55fb8814e6f96e5dL ^ key));

        // --- header ---
        int styleIdx = styleNames.indexOf(style.name());
        // The header joins a decoded prefix, the 1-based style position, a decoded separator and
        // the total style count.
        painter.text(FontWeight.MEDIUM,
                decodeString(-566353470 + -(char) -14393, 566484540 - (char) -7524, (int) key) + (styleIdx + 1)
                        + decodeString(-566353470 + -(char) -14392, 566484540 - (char) -988, (int) key)
                        + styleNames.size(), panelX + 20, cardY + 22, 8.4f, Palette.TEXT_3,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0.1f);
        painter.text(FontWeight.SEMIBOLD,
                style.name(), panelX + 19, cardY + 48, 24f, Palette.TEXT,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        painter.text(FontWeight.REGULAR,
                style.line(), panelX + 20, cardY + 72, 11.5f, Palette.TEXT_2,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

        // --- pedestal + model ---
        float pedestalRadius = Math.min(cardW * 0.36f, 196f);
        drawPedestal(painter, cx, beamY, pedestalRadius, key ^ 0x2902ded6f40eL);

        // The scale fits the model's z extent into 72% of the card width and its height into 62%
        // of the card height, taking the smaller of the two. hi.y is floored at 1.2, so a low
        // model is not scaled up without limit. For example, a 500 px card with a z span of 2
        // gives 180, and hi.y = 1 gives 168.64 / 1.2 ≈ 140.5, so 140.5 is used.
        float drawScale = Math.min(cardW * 0.72f / (style.hi().z - style.lo().z),
                cardH * 0.62f / Math.max(style.hi().y, 1.2f));
        float modelY = style.hi().y * 0.4f;
        // The model's center is raised above the pedestal line by 97% of its scaled mid-height,
        // which is 40% of hi.y.
        float modelCenterY = beamY - modelY * 0.97f * drawScale;
        // Until the model is ready, a 110-degree arc turns at 5 rad/s of animTime in its place.
        if (AnimMath.ready(style)) {
            AnimMath.draw(painter, style, accent, cx, modelCenterY, drawScale, spinAngle, modelY,
                    cardW - INNER_PAD, cardH - INNER_PAD, shimmerPhase, 0f);
        } else {
            // loading spinner until the model is ready
            painter.arc(cx, beamY - 56f, 15f, 2.4f,
                    (float) Math.toDegrees(animTime * 5f), 110f,
                    Colors.withAlpha(AccentTheme.tint(decodeInt(13962, 0x5e5ac6f3a1bfeb47L ^ key)), 0.9f));
        }

        // --- drag hint in the footer ---
        boolean hoveringHeader = interactive && ctx.hover(hoverAnimations[0],
                panelX + 5, cardY + 92, cardW - 10, cardH - 130, UiContext.CursorType.HAND);
        float footerIconAlpha = (hoveringHeader || dragging) ? 1f : 0.75f;
        painter.icon(decodeString(-566353470 + -(char) -14384, 566353470 + (char) -8012, (int) key),
                panelX + 26, cardY + cardH - 20, 11f, Colors.withAlpha(Palette.TEXT_3, footerIconAlpha));
        String hintLabel = dragging
                ? decodeString(-566353470 + -(char) -14383, -566484540 - -(char) -1959, (int) key)
                : decodeString(-566353470 + -(char) -14382, -566353470 + -(char) -11188, (int) key);
        painter.text(FontWeight.MEDIUM,
                hintLabel, panelX + 38, cardY + cardH - 20, 9.5f,
                Colors.withAlpha(hoveringHeader || dragging ? Palette.TEXT_2 : Palette.TEXT_3, 1f),
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

        // --- credit, key hints and card outline ---
        if (!style.credit().isEmpty()) {
            painter.textEllipsized(FontWeight.REGULAR,
                    decodeString(-566353470 + -(char) -14367, 566353470 + (char) -5712, (int) key) + style.credit(),
                    panelX + 20, cardY + cardH - 40f, 7.6f, cardW - 40f, Palette.TEXT_3, HorizontalAlign.LEFT,
                    VerticalAlign.MIDDLE);
        }
        // Draws from the right edge of the card leftwards, still inside the clip.
        drawKeybindHints(painter, panelX + cardW - 18f, key ^ 0x7ad7e6129330L, cardY + cardH - 20f);
        // The clip is removed before the outline, so the outline's 1 px stroke on the card edge is
        // not cut off.
        painter.popClip();
        painter.roundRectOutlineGradient(panelX, cardY, cardW, cardH, CORNER_RADIUS, 1f, 90f,
                Colors.withAlpha(AccentTheme.tint(decodeInt(13962, 0x5e5ac6f3a1bfeb47L ^ key)), 0.3f),
                Colors.withAlpha(AccentTheme.tint(decodeInt(13962, 0x5e5ac6f3a1bfeb47L ^ key)), 0.07f));
        // The pill is 80 by 26 px, at 14 px from the top and 94 px in from the right edge.
        // mouseDown tests the same rectangle, 14 to 40 in y and panelWidth - 94 to panelWidth - 14
        // in x, to toggle compactView.
        float labelY = cardY + 14f;

        // toggle pill in the top-right corner
        float labelX = panelX + panelWidth - 94f;
        float pillWidth = 80f;
        float pillHeight = 26f;
        float pillHover = updateHoverProgress(ctx, 1, labelX, labelY, pillWidth, pillHeight);
        drawSelectableBox(painter, labelX, labelY, pillWidth, pillHeight, key ^ 0x2232aca0d5cdL, compactView,
                pillHover);
        // The icon and label both switch with compactView. The icon uses the accent tint only when
        // compact view is off.
        painter.icon(compactView
                        ? decodeString(-566353470 + -(char) -14387, -566353470 + -(char) -10815, (int) key)
                        : decodeString(-566353470 + -(char) -14368, 566353470 + (char) -8705, (int) key),
                labelX + 15f, labelY + 13f, 10f,
                compactView ? Palette.TEXT : AccentTheme.tint(decodeInt(13962, 0x5e5ac6f3a1bfeb47L ^ key)));
        painter.text(FontWeight.MEDIUM, compactView
                        ? decodeString(-566353470 + -(char) -14391, -566353470 + -(char) -4423, (int) key)
                        : decodeString(-566353470 + -(char) -14373, 566484540 - (char) -7807, (int) key),
                labelX + 27f, labelY + 13f, 9.5f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
    }

    /**
     * Each push and pop pair brackets a translate and a y scale of 0.2. Circles drawn inside are
     * squashed into 5:1 ellipses, giving the floor perspective. The shadow is drawn 7 px lower and
     * 12% wider than the disc. The final glow runs after pop, so it is unsquashed.
     */
    private void drawPedestal(GuiPainter painter, float cx, float cy, float r, long key) {
        // Ground shadow under the pedestal.
        painter.push();
        painter.translate(cx, cy + 7f);
        painter.scale(1f, 0.2f);
        painter.softCircle(0f, 0f, r * 1.12f, 46f, decodeInt(1177, 0x4c82206f79bad58L ^ key));
        painter.circle(0f, 0f, r, AccentTheme.tint(decodeInt(11524, 0x4bc0ae54c43004c3L ^ key)));
        painter.pop();

        // Flattened disc + rings (perspective squash) + rotating spinner arc.
        painter.push();
        painter.translate(cx, cy);
        painter.scale(1f, 0.2f);
        painter.circleRadial(0f, 0f, r, AccentTheme.tint(decodeInt(5661, 0x4a12c4b59a72bfd5L ^ key)),
                AccentTheme.tint(decodeInt(22598, 0xab08ab15fbb7199L ^ key)));
        painter.ring(0f, 0f, r - 1f, 1.6f, Colors.withAlpha(0xFFFFFFFF, 0.07f));
        painter.ring(0f, 0f, r * 0.72f, 1f,
                Colors.withAlpha(AccentTheme.tint(decodeInt(17371, 0x51bfeba01e8aea06L ^ key)), 0.08f));
        painter.softCircle(0f, 0f, r * 0.55f, 34f, decodeInt(15004, 0xf9988d2645b9340L ^ key));
        float spinGapDegrees = 23f;
        // The arc's start angle is 23 degrees minus spinAngle in degrees, which keeps the arc in
        // step with the model's rotation. Java's % keeps the sign, so the added 360 and second %
        // bring the result into 0 to 360. For example, 0.72 rad is about 41.25 degrees: 23 - 41.25
        // = -18.25, and that becomes 341.75.
        painter.arc(0f, 0f, r - 1f, 2.2f,
                ((spinGapDegrees - (float) Math.toDegrees(spinAngle)) % 360f + 360f) % 360f, 64f,
                Colors.withAlpha(AccentTheme.tint(decodeInt(13962, 0x5e5aeff17f691f49L ^ key)), 0.7f));
        painter.pop();

        // Center bloom on the floor.
        painter.glowCircle(cx, cy, r * 0.5f, 60f,
                Colors.withAlpha(AccentTheme.tint(decodeInt(13962, 0x5e5aeff17f691f49L ^ key)), 0.05f));
    }

    /**
     * Walks x leftwards from rightX, taking away each next item's measured width plus a gap. The
     * items are a label, the board key cap, a second label and finally the open key cap. The gap
     * is 6 px between a cap and the text to its right, and 16 px before the second label.
     */
    private void drawKeybindHints(GuiPainter painter, float rightX, long key, float y) {
        String board = MountController.boardKeyName();
        String open = MountController.keyName();
        float x = rightX - painter.textWidth(FontWeight.MEDIUM,
                decodeString(942655440 + 758, 942655440 - 13679, (int) key), 9.5f);
        painter.text(FontWeight.MEDIUM,
                decodeString(942655440 + 760, -942655440 - 7992, (int) key), x, y, 9.5f, Palette.TEXT_3,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        float caps = 6f;
        x -= keyCapWidth(painter, board) + caps;
        Widgets.keyCap(painter, board, x, y, 8.5f, Palette.TEXT_2);
        x = x - 16f - painter.textWidth(FontWeight.MEDIUM,
                decodeString(942655440 + 765, 942655440 + 8245, (int) key), 9.5f);
        painter.text(FontWeight.MEDIUM,
                decodeString(942655440 + 759, 942655440 - 413, (int) key), x, y, 9.5f, Palette.TEXT_3,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        Widgets.keyCap(painter, open, x - (keyCapWidth(painter, open) + caps), y, 8.5f, Palette.TEXT_2);
    }

    /**
     * A cap gets 12 px of padding around its text, with an 18.5 px minimum so short key names keep
     * a fixed size. For example, text 4 px wide gives 16, so 18.5 is used.
     */
    private static float keyCapWidth(GuiPainter painter, String text) {
        return Math.max(18.5f, painter.textWidth(FontWeight.SEMIBOLD, text, 8.5f) + 12f);
    }

    // --- style picker grid ---

    private void renderStyleGrid(UiContext ctx, long key, GuiPainter painter, SpecRegistry.RenderSettings current) {
        // Separate sub-keys for the frame, the thumbnail and the badge. The same key therefore
        // goes to every tile.
        long frameKey = key ^ 0x787e77146fffL;
        long imageKey = key ^ 0x557402841067L;
        long badgeKey = key ^ 0xa5cd906189dL;
        float tileGap = INNER_PAD;
        // Three columns share the width less two gaps. A 500 px panel gives (500 - 16) / 3 ≈
        // 161.33 px per tile and a pitch of about 169.33 px, which mouseDown uses again. The tile
        // corner radius is 8 + 3 = 11.
        float tileWidth = (panelWidth - tileGap * 2) / 3;
        float tileRadius = tileGap + 3f;

        // Tiles fill row by row. For example, i = 4 is column 1, row 1, at panelX + 169.33 and
        // panelY + 284 + 80 with the 500 px panel.
        for (int i = 0; i < styleNames.size(); i++) {
            int col = i % 3;
            int row = i / 3;
            float tileX = panelX + col * (tileWidth + tileGap);
            float tileY = panelY + GRID_Y + row * (TILE_HEIGHT + tileGap);
            SpecRegistry.RenderSettings spec = SpecRegistry.get(styleNames.get(i));
            // A tile is active only when the registry returns the very same object for its name as
            // the one being rendered.
            boolean active = spec == current;

            // Tile i uses spring 2 + i, after the card area's spring 0 and the pill's spring 1.
            float hover = updateHoverProgress(ctx, 2 + i, tileX, tileY, tileWidth, TILE_HEIGHT);
            drawCardFrame(painter, tileX, tileY, tileWidth, TILE_HEIGHT, tileRadius, frameKey, active, hover);

            // Preview thumbnail clipped to the tile, lifting on hover.
            painter.pushClip(tileX + 1, tileY + 1, tileWidth - 2, TILE_HEIGHT - 2, tileRadius - 1f);
            painter.glowCircle(tileX + tileWidth / 2f, tileY + 26f, tileWidth * 0.22f, 34f,
                    Colors.withAlpha(AccentTheme.tint(decodeInt(13962, 0x5e5aefe010bc0831L ^ key)),
                            active ? 0.1f : 0.04f + hover * 0.04f));
            ImageTexture image = loadPreviewImage(i, imageKey, spec);
            if (image != null) {
                // The thumbnail is 46 px tall with its width taken from the aspect ratio. If that
                // is wider than the tile less 8 px, the width is clamped and the height
                // recomputed. For example, aspect 4 gives 184 px, which is clamped to 153.33 ×
                // 38.3 for a 161.33 px tile. The image rises by the hover value, up to 1 px.
                float imgH = TILE_HEIGHT - 26f;
                float imgW = imgH * image.aspect();
                if (imgW > tileWidth - INNER_PAD) {
                    imgW = tileWidth - INNER_PAD;
                    imgH = imgW / image.aspect();
                }
                painter.image(image, tileX + (tileWidth - imgW) / 2f, tileY + 3f - hover, imgW, imgH);
            }
            painter.popClip();

            // The name fades from the secondary to the main text color as hover grows. An active
            // tile uses the main color throughout.
            painter.textEllipsized(FontWeight.SEMIBOLD, spec.name(), tileX + 10, tileY + TILE_HEIGHT - 13f, 10.5f,
                    tileWidth - 20, active ? Palette.TEXT : Colors.lerp(Palette.TEXT_2, Palette.TEXT, hover),
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

            if (active) {
                drawCheckBadge(painter, tileX + tileWidth - 13f, badgeKey, tileY + 13f);
            }
        }
    }

    /**
     * Tries each slot once. A thrown exception leaves the slot null, and the tile is then drawn
     * without a thumbnail. The path is a decoded prefix, the spec id and a decoded suffix. Loaded
     * textures stay in the slot until close releases them.
     */
    private @Nullable ImageTexture loadPreviewImage(int index, long key, SpecRegistry.RenderSettings spec) {
        if (!imageRequested[index]) {
            imageRequested[index] = true;
            try {
                previewImages[index] = ImageTexture.load(
                        decodeString(1841009220 - (char) -6314, -1841009220 - -(char) -14721, (int) key) + spec.id()
                                + decodeString(1841009220 - (char) -6305, -1841009220 - -(char) -18413, (int) key));
            } catch (Exception e) {
                previewImages[index] = null;
            }
        }
        return previewImages[index];
    }

    // --- color palette row ---

    private void renderPaintRow(long key, UiContext ctx, GuiPainter painter, SpecRegistry.RenderSettings style) {
        // The loop keeps overwriting, so when several paints share the configured color, the
        // highest index wins. matchingPaint stays -1 when none matches.
        long swatchKey = key ^ 0x71f56730536bL;
        List<SpecRegistry.Paint> paints = style.paints();
        int currentColor = module.colorSetting.argb();

        // last paint whose color equals the configured color
        int matchingPaint = -1;
        for (int i = 0; i < paints.size(); i++) {
            if (currentColor == paints.get(i).color()) {
                matchingPaint = i;
            }
        }
        // A swatch hovered in the previous frame takes priority over the configured color, for
        // both the name shown and the preview.
        int activePaint = selectedPaint >= 0 && selectedPaint < paints.size() ? selectedPaint : matchingPaint;

        painter.text(FontWeight.MEDIUM,
                decodeString(-1042661850 - 18871, 1042661850 + 17153, (int) key), panelX, panelY + LABEL_Y, 10.5f,
                Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        // The name is accent-tinted when the shown paint is the configured one. When nothing is
        // hovered and no paint matches, both indices are -1, so the fallback text is also drawn in
        // the accent tint.
        String activeName = activePaint >= 0 ? paints.get(activePaint).name()
                : decodeString(-1042661850 - 18873, -1042661850 + -(char) -18745, (int) key);
        int nameColor = activePaint == matchingPaint
                ? AccentTheme.tint(decodeInt(13962, 0x5e5ac47fbe5b46d6L ^ key)) : Palette.TEXT;
        painter.text(FontWeight.MEDIUM, activeName, panelX + panelWidth, panelY + LABEL_Y, 10.5f, nameColor,
                HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);

        // Math.max keeps an empty paint list from dividing by zero. For example, a 500 px width
        // with 5 paints gives 100 px cells, with swatch centers at 50, 150 and so on, all at
        // panelY + 570.
        float cellWidth = panelWidth / Math.max(1, paints.size());
        int hoveredPaint = -1;
        for (int i = 0; i < paints.size(); i++) {
            SpecRegistry.Paint paint = paints.get(i);
            float swatchX = panelX + cellWidth * (i + 0.5f);
            float swatchY = panelY + SWATCH_Y + 16f;

            // The hover box is the cell less 2 px on each side, from 20 px above the swatch center
            // to 36 px below it. That is 550 to 606 from panelY, close to the 550 to 608 band in
            // mouseDown.
            float hover = updateHoverProgress(ctx, decodeInt(20685, 0x6842d8bc5655a09bL ^ key) + i,
                    swatchX - cellWidth / 2f + 2, swatchY - 16 - 4, cellWidth - 4, 56f);
            // A swatch counts as hovered only when the context reports the matching spring from
            // the array as its current hover target.
            if (interactive && ctx.hoverTarget() == hoverAnimations[decodeInt(3149, 0x73890a161622fc1cL ^ key) + i]) {
                hoveredPaint = i;
            }

            // The swatch grows up to 6% at full hover: 16 px becomes 16.96 px.
            float radius = 16 * (1f + 0.06f * hover);
            drawPaintSwatch(painter, swatchX, swatchY, swatchKey, radius, paint.color(), i == matchingPaint, hover);

            painter.textEllipsized(FontWeight.MEDIUM,
                    paint.name(), swatchX, swatchY + 16f + 15f, 9.0f, cellWidth - 6,
                    i == matchingPaint ? Palette.TEXT : Colors.lerp(Palette.TEXT_3, Palette.TEXT_2, hover),
                    HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }

        // Set again on every frame, so moving off the swatches sets -1 and the preview goes back
        // to the configured color.
        selectedPaint = hoveredPaint;
    }

    /**
     * The ring is skipped below a hover value of 0.01, where it would be invisible. An active
     * swatch shows a thicker ring at 90% alpha, while a hovered one fades in up to 45%.
     */
    private static void drawPaintSwatch(GuiPainter painter, float cx, float cy, long key, float radius, int color,
            boolean active, float hover) {
        // Selection ring, fading in with the hover spring.
        if (active || hover > 0.01f) {
            float ringRadius = radius + 4.5f;
            float ringWidth = active ? 1.6f : 1.2f;
            painter.ring(cx, cy, ringRadius, ringWidth,
                    Colors.withAlpha(AccentTheme.tint(decodeInt(13962, 0x5e5ab58ad96b15bdL ^ key)),
                            active ? 0.9f : 0.45f * hover));
        }

        // Drop shadow.
        painter.shadow(cx - radius, cy - radius, radius * 2f, radius * 2f, radius,
                10f, 0f, 0f, 3f, decodeInt(9493, 0x29330d0b770b862aL ^ key));

        // Body: gradient from the color lifted toward white to the color blended with a second tone.
        painter.roundRectGradient(cx - radius, cy - radius, radius * 2f, radius * 2f, radius,
                120f, Colors.lerp(color, 0xFFFFFFFF, 0.28f),
                Colors.lerp(color, decodeInt(9834, 0x328002682efc855eL ^ key), 0.38f));

        // Specular highlight in the upper-left quadrant.
        painter.softCircle(cx - radius * 0.32f, cy - radius * 0.42f, radius * 0.28f,
                radius * 0.5f, Colors.withAlpha(0xFFFFFFFF, 0.32f));
        // Subtle white rim.
        painter.ring(cx, cy, radius - 0.5f, 1.0f, Colors.withAlpha(0xFFFFFFFF, 0.12f));
    }

    // --- shared helpers ---

    private float updateHoverProgress(UiContext ctx, int index, float x, float y, float width, float height) {
        boolean hovered = interactive
                && ctx.hover(hoverAnimations[index], x, y, width, height, UiContext.CursorType.HAND);
        return hoverAnimations[index].target(hovered ? 1f : 0f).update(MotionPreset.HOVER.dt(ctx.dt));
    }

    /**
     * The idle fill leans 2% toward the accent at the top and 1% at the bottom. An active tile
     * leans 10% and 6%, and hover adds up to 4% and 2% more. The outline is 70% opaque when
     * active, and otherwise 12% rising to 32% with hover.
     */
    private static void drawCardFrame(GuiPainter painter, float x, float y, float width, float height,
                                      float radius, long key, boolean active, float hover) {
        painter.roundRectGradient(x, y, width, height, radius, 90f,
                Colors.lerp(AccentTheme.tint(decodeInt(13679, 0x67a906d208386431L ^ key)),
                        AccentTheme.tint(decodeInt(13962, 0x5e5a979e67a867ceL ^ key)),
                        (active ? 0.1f : 0.02f) + hover * 0.04f),
                Colors.lerp(AccentTheme.tint(decodeInt(22911, 0x35c1594fdbee083dL ^ key)),
                        AccentTheme.tint(decodeInt(13962, 0x5e5a979e67a867ceL ^ key)),
                        (active ? 0.06f : 0.01f) + hover * 0.02f));
        painter.roundRectOutline(x, y, width, height, radius, active ? 1.3f : 1f,
                Colors.withAlpha(AccentTheme.tint(decodeInt(13962, 0x5e5a979e67a867ceL ^ key)),
                        active ? 0.7f : 0.12f + hover * 0.2f));
    }

    /**
     * Drawn 13 px in from the tile's top-right corner: a 6 px accent circle with an icon in the
     * background color.
     */
    private static void drawCheckBadge(GuiPainter painter, float x, long key, float y) {
        painter.circle(x, y, 6f, AccentTheme.tint(decodeInt(13962, 0x5e5ae5bcc9ba10acL ^ key)));
        painter.icon(decodeString(-1237825080 - -22592, 1237825080 - (char) -28236, (int) key), x, y, 8.5f,
                Palette.BG_1);
    }

    /**
     * An active box uses fixed violet and magenta tones, with only the outline alpha following
     * hover. An inactive box blends between two table colors by the hover value.
     */
    private static void drawSelectableBox(GuiPainter painter, float x, float y, float width, float height,
                                          long key, boolean active, float hover) {
        int fill = active ? Colors.withAlpha(Palette.VIOLET, 0.26f)
                : Colors.lerp(decodeInt(31462, 0x7242130f498572fbL ^ key),
                        decodeInt(23710, 0xcf35dbd3036d499L ^ key), hover);
        painter.roundRect(x, y, width, height, 8f, fill);
        int outline = active ? Colors.withAlpha(Palette.MAGENTA, 0.45f + 0.15f * hover)
                : Colors.lerp(decodeInt(17108, 0x57e6a34d80f5cad5L ^ key),
                        decodeInt(27999, 0x3349d0ea7dfe655aL ^ key), hover);
        painter.roundRectOutline(x, y, width, height, 8f, 1f, outline);
    }

    // --- interaction ---

    /** Handles a mouse press; returns {@code true} when it hit the panel. */
    public boolean mouseDown(float x, float y, int button) {
        // Only left-button presses count, only while the last render left the panel interactive,
        // and only inside the panel's x range. There is no upper y limit. The regions are tested
        // in order: grid, swatches, pill, then card drag.
        long key = 39740452338691L;
        if (!interactive || button != 0 || x < panelX || x >= panelX + panelWidth) return false;
        float rx = x - panelX, ry = y - panelY;
        float tileWidth = (panelWidth - INNER_PAD * 2) / 3;
        // The grid band is 284 to 524 px from panelY, which is three rows at an 80 px pitch.
        if (ry >= GRID_Y && ry < GRID_Y + 3 * (TILE_HEIGHT + INNER_PAD)) {
            int col = (int) (rx / (tileWidth + INNER_PAD));
            int row = (int) ((ry - GRID_Y) / (TILE_HEIGHT + INNER_PAD));
            int index = row * 3 + col;
            // The remainder tests reject presses that land in the gaps. For example, with a 500 px
            // panel rx = 165 gives column 0, but 165 is past the 161.33 px tile width, so the
            // press falls through. The size check ignores empty slots in the last row.
            if (index >= 0 && index < styleNames.size() && rx - col * (tileWidth + INNER_PAD) < tileWidth
                    && ry - GRID_Y - row * (TILE_HEIGHT + INNER_PAD) < TILE_HEIGHT) {
                String name = styleNames.get(index);
                // Picking a different style resets the spin to its start angle and holds automatic
                // rotation for 3 s. The click sound plays even when the style is already selected.
                if (!module.style.is(name)) {
                    module.selectStyle(name);
                    spinAngle = 0.72f;
                    spinPause = 3f;
                }
                UiSoundPolicy.play(decodeString(880135050 - (char) -3757, -880135050 - -(char) -10353, (int) key));
                return true;
            }
        }
        // Columns here use equal cells, as in renderPaintRow. With no paints the cell width is
        // infinite and col becomes 0, which fails col < 0 size, so no hit. A hit writes the
        // setting directly and does not touch selectedPaint.
        if (ry >= 550f && ry < 608f) {
            List<SpecRegistry.Paint> paints = SpecRegistry.get(module.style.get()).paints();
            int col = (int) (rx / (panelWidth / paints.size()));
            if (col >= 0 && col < paints.size()) {
                module.colorSetting.set(paints.get(col).color());
                UiSoundPolicy.play(decodeString(880135050 - (char) -3738, -880003980 + -(char) -9939, (int) key));
                return true;
            }
        }
        // The same 80 × 26 rectangle that renderCard draws for the pill.
        if (ry >= 14 && ry < 40 && rx >= panelWidth - 94 && rx < panelWidth - 14) {
            compactView = !compactView;
            UiSoundPolicy.play(decodeString(880135050 - (char) -3736, 880003980 + (char) -17946, (int) key));
            return true;
        }
        // drag on the card spins the model
        if (ry >= 44 && ry < CARD_HEIGHT - 6) {
            // Starts a drag anywhere in the card from 44 px down to 6 px above its bottom. The
            // anchor is the absolute x, matching what mouseDrag receives.
            dragging = true;
            dragAnchorX = x;
            return true;
        }
        return false;
    }

    /**
     * Turns the model 0.012 rad per pixel, so 100 px gives 1.2 rad, about 69 degrees. The anchor
     * moves each call so steps do not add up twice. Each move restarts a 6 s hold on automatic
     * rotation. The y value is ignored.
     */
    public void mouseDrag(float x, float y) {
        if (!dragging) return;
        spinAngle += (x - dragAnchorX) * 0.012f;
        dragAnchorX = x;
        spinPause = 6f;
    }

    /**
     * Ends the drag. Automatic rotation resumes once spinPause, set by the last drag step, counts
     * down in render.
     */
    public void mouseUp() {
        dragging = false;
    }

    /** Releases cached preview textures. */
    public void close() {
        // Clears any drag in progress before the thumbnail slots are released and set to null.
        mouseUp();
        for (int i = 0; i < previewImages.length; i++) {
            if (previewImages[i] != null) previewImages[i].close();
            previewImages[i] = null;
        }
    }

    // --- encoded tables ---

    // Splits a length-prefixed chunk into segments and unmasks each one.
    private static int readStrings(String[] out, int count, String data, int firstLength) {
        int length = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 98;
                        break;
                    case 1:
                        mask = 12;
                        break;
                    case 2:
                        mask = 66;
                        break;
                    case 3:
                        mask = 47;
                        break;
                    case 4:
                        mask = 78;
                        break;
                    case 5:
                        mask = 127;
                        break;
                    default:
                        mask = 11;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            out[count++] = new String(chars).intern();
            pos += length;
            // Reading stops when the end of a segment reaches the end of the data, so the last
            // segment has no length char after it.
            if (pos >= data.length()) {
                return count;
            }
            length = data.charAt(pos);
        }
    }

    // Reads big-endian 8-byte blocks from a chunk, each xored with the table key.
    private static int readValues(long[] out, int count, String data, long key) throws UnsupportedEncodingException {
        int pos = 0;
        do {
            byte[] bytes = data.substring(pos, pos + 8).getBytes("");
            pos += 8;
            long value = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                    | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                    | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                    | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
            out[count++] = value ^ key;
        } while (pos < data.length());
        return count;
    }

    // Decodes (and caches) an entry of the encoded string table.
    private static String decodeString(int id, int seed, int key) {
        int index = (id ^ key ^ 0xffffa634) & 0xffff;
        if (stringCache[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            // The first encoded char's low byte picks a shift from charShift. The seed XOR key
            // then supplies two starting bytes, one for even and one for odd positions, each
            // lowered by that shift modulo 256.
            int shift = charShift(chars[0] & 0xff);
            int mixed = seed ^ key;
            int even = (mixed & 0xff) - shift;
            if (even < 0) {
                even += 256;
            }
            int odd = ((mixed & 0xffff) >>> 8) - shift;
            if (odd < 0) {
                odd += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ even);
                    // After each char is decoded, its stream's state byte is rotated right by 3
                    // within 8 bits and XORed with the decoded char. Each char therefore depends
                    // on every earlier char at the same parity. For example, a state of 0x01
                    // rotates to 0x20 before the XOR.
                    even = ((even >>> 3 | even << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ odd);
                    odd = ((odd >>> 3 | odd << 5) ^ chars[i]) & 0xff;
                }
            }
            stringCache[index] = new String(chars).intern();
        }
        return stringCache[index];
    }

    /**
     * A byte-to-byte lookup. The caller masks its input to 0 to 255, and only 255 reaches the
     * default.
     */
    private static int charShift(int value) {
        switch (value) {
            case 0: return 30;
            case 1: return 193;
            case 2: return 122;
            case 3: return 242;
            case 4: return 65;
            case 5: return 78;
            case 6: return 19;
            case 7: return 130;
            case 8: return 168;
            case 9: return 221;
            case 10: return 11;
            case 11: return 38;
            case 12: return 231;
            case 13: return 104;
            case 14: return 145;
            case 15: return 119;
            case 16: return 243;
            case 17: return 121;
            case 18: return 176;
            case 19: return 90;
            case 20: return 53;
            case 21: return 244;
            case 22: return 172;
            case 23: return 224;
            case 24: return 155;
            case 25: return 27;
            case 26: return 207;
            case 27: return 163;
            case 28: return 88;
            case 29: return 123;
            case 30: return 252;
            case 31: return 47;
            case 32: return 31;
            case 33: return 177;
            case 34: return 157;
            case 35: return 237;
            case 36: return 158;
            case 37: return 24;
            case 38: return 114;
            case 39: return 117;
            case 40: return 195;
            case 41: return 100;
            case 42: return 89;
            case 43: return 70;
            case 44: return 2;
            case 45: return 16;
            case 46: return 233;
            case 47: return 64;
            case 48: return 6;
            case 49: return 226;
            case 50: return 213;
            case 51: return 144;
            case 52: return 181;
            case 53: return 150;
            case 54: return 28;
            case 55: return 241;
            case 56: return 201;
            case 57: return 154;
            case 58: return 239;
            case 59: return 200;
            case 60: return 49;
            case 61: return 182;
            case 62: return 124;
            case 63: return 13;
            case 64: return 192;
            case 65: return 5;
            case 66: return 113;
            case 67: return 80;
            case 68: return 194;
            case 69: return 92;
            case 70: return 67;
            case 71: return 189;
            case 72: return 52;
            case 73: return 185;
            case 74: return 204;
            case 75: return 151;
            case 76: return 37;
            case 77: return 112;
            case 78: return 60;
            case 79: return 142;
            case 80: return 50;
            case 81: return 148;
            case 82: return 39;
            case 83: return 0;
            case 84: return 156;
            case 85: return 98;
            case 86: return 69;
            case 87: return 254;
            case 88: return 245;
            case 89: return 94;
            case 90: return 147;
            case 91: return 208;
            case 92: return 126;
            case 93: return 137;
            case 94: return 48;
            case 95: return 36;
            case 96: return 127;
            case 97: return 46;
            case 98: return 209;
            case 99: return 103;
            case 100: return 205;
            case 101: return 81;
            case 102: return 128;
            case 103: return 40;
            case 104: return 183;
            case 105: return 83;
            case 106: return 222;
            case 107: return 236;
            case 108: return 108;
            case 109: return 135;
            case 110: return 1;
            case 111: return 56;
            case 112: return 125;
            case 113: return 99;
            case 114: return 95;
            case 115: return 238;
            case 116: return 101;
            case 117: return 248;
            case 118: return 106;
            case 119: return 219;
            case 120: return 202;
            case 121: return 45;
            case 122: return 180;
            case 123: return 178;
            case 124: return 131;
            case 125: return 169;
            case 126: return 230;
            case 127: return 211;
            case 128: return 214;
            case 129: return 34;
            case 130: return 72;
            case 131: return 235;
            case 132: return 82;
            case 133: return 25;
            case 134: return 29;
            case 135: return 35;
            case 136: return 59;
            case 137: return 203;
            case 138: return 9;
            case 139: return 51;
            case 140: return 249;
            case 141: return 105;
            case 142: return 44;
            case 143: return 218;
            case 144: return 58;
            case 145: return 91;
            case 146: return 184;
            case 147: return 115;
            case 148: return 43;
            case 149: return 174;
            case 150: return 191;
            case 151: return 110;
            case 152: return 170;
            case 153: return 165;
            case 154: return 22;
            case 155: return 225;
            case 156: return 210;
            case 157: return 215;
            case 158: return 143;
            case 159: return 179;
            case 160: return 62;
            case 161: return 141;
            case 162: return 118;
            case 163: return 21;
            case 164: return 228;
            case 165: return 54;
            case 166: return 255;
            case 167: return 246;
            case 168: return 111;
            case 169: return 161;
            case 170: return 26;
            case 171: return 187;
            case 172: return 86;
            case 173: return 15;
            case 174: return 173;
            case 175: return 102;
            case 176: return 166;
            case 177: return 149;
            case 178: return 190;
            case 179: return 76;
            case 180: return 160;
            case 181: return 251;
            case 182: return 73;
            case 183: return 116;
            case 184: return 250;
            case 185: return 199;
            case 186: return 107;
            case 187: return 140;
            case 188: return 206;
            case 189: return 227;
            case 190: return 87;
            case 191: return 23;
            case 192: return 41;
            case 193: return 167;
            case 194: return 68;
            case 195: return 164;
            case 196: return 162;
            case 197: return 96;
            case 198: return 66;
            case 199: return 55;
            case 200: return 61;
            case 201: return 216;
            case 202: return 134;
            case 203: return 57;
            case 204: return 220;
            case 205: return 196;
            case 206: return 109;
            case 207: return 42;
            case 208: return 234;
            case 209: return 188;
            case 210: return 4;
            case 211: return 152;
            case 212: return 7;
            case 213: return 240;
            case 214: return 212;
            case 215: return 75;
            case 216: return 120;
            case 217: return 229;
            case 218: return 197;
            case 219: return 79;
            case 220: return 32;
            case 221: return 74;
            case 222: return 175;
            case 223: return 12;
            case 224: return 8;
            case 225: return 247;
            case 226: return 223;
            case 227: return 20;
            case 228: return 136;
            case 229: return 159;
            case 230: return 146;
            case 231: return 232;
            case 232: return 63;
            case 233: return 17;
            case 234: return 77;
            case 235: return 71;
            case 236: return 14;
            case 237: return 3;
            case 238: return 10;
            case 239: return 93;
            case 240: return 132;
            case 241: return 171;
            case 242: return 186;
            case 243: return 133;
            case 244: return 198;
            case 245: return 18;
            case 246: return 85;
            case 247: return 253;
            case 248: return 153;
            case 249: return 138;
            case 250: return 129;
            case 251: return 217;
            case 252: return 139;
            case 253: return 97;
            case 254: return 84;
            default: return 33;
        }
    }

    // Decodes (and caches) an entry of the encoded value table.
    private static int decodeInt(int id, long key) {
        int index = id ^ (int) (key & 0x7fffL) ^ 0x2203;
        if (valueCache[index] == null) {
            valueCache[index] = (int) (encodedValues[index] ^ key);
        }
        return valueCache[index];
    }

    /**
     * The unchecked cast to T is erased at run time, so the original throwable passes on unchanged
     * without being declared. The RuntimeException return type lets the static block write throw
     * sneakyThrow(...), which satisfies definite assignment of the final fields.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
