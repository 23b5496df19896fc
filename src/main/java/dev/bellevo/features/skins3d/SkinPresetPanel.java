/*
 * Draws a skin preset picker: a header line, a large turntable preview of one preset, a strip of
 * equal-width preset cards each drawn with its own model, and a footer describing the previewed
 * preset. render draws the preview through renderPreview first and then the cards. The card under
 * the cursor is stored in hoveredPreset, so the next frame's preview shows the hovered preset, or
 * the selected one when no card is hovered. The mouse methods hit-test against the bounds saved by
 * the last render and change rotation, spinSpeed, recoil and dragging, which renderPreview reads
 * on the next frame. Every decodeString and decodeInt call reads tables that the static
 * initializer fills, so those tables must exist before any of these methods runs.
 */
package dev.bellevo.features.skins3d;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.i18n.Translator;
import dev.bellevo.loader.fabric.UiSoundPolicy;
import dev.bellevo.loader.fabric.visual.SkinContract;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

import java.util.Locale;

import net.minecraft.class_2960;
import net.minecraft.class_8685;

import org.jspecify.annotations.Nullable;

/**
 * Skin preset picker: a large rotating preview of the hovered (or selected) {@link SkinPreset}
 * above a row of preset cards, each with its own small turntable model.
 *
 * <p>Dragging on the preview rotates the model; clicking a card selects its preset.
 */
public final class SkinPresetPanel {
    /**
     * render and mouseDown build the layout from these same constants, so changing one moves the
     * drawing and the click areas together.
     */
    private static final float LIST_TOP = 36;            // header above the preview
    private static final float PREVIEW_HEIGHT = 236;
    private static final float PREVIEW_GAP = 12;
    private static final float CARD_HEIGHT = 156;
    private static final float CARD_GAP = 7;
    /**
     * The footer is drawn at y + PANEL_HEIGHT - 17, which is the vertical middle of this 34 px
     * margin, and PANEL_HEIGHT adds up to 36 + 236 + 12 + 156 + 34 = 474.
     */
    private static final float BOTTOM_MARGIN = 34;       // room for the footer line
    /**
     * The preview's floor line sits this far above the preview's bottom edge, and the same value
     * is passed to DEFAULT_MODEL.draw.
     */
    private static final float PREVIEW_FOOTER_HEIGHT = 30;
    /** Total height of the panel. */
    public static final float PANEL_HEIGHT = LIST_TOP + PREVIEW_HEIGHT + PREVIEW_GAP + CARD_HEIGHT + BOTTOM_MARGIN;

    /**
     * Filled from SkinPreset.values() in the static initializer. Its order sets the card order and
     * the index into MODELS, hoverAnims and pressAnims.
     */
    private static final SkinPreset[] PRESETS;

    /**
     * Rest yaw of the preview in radians. The idle sway in renderPreview swings ±0.34 around it.
     */
    private static final float DEFAULT_ROTATION = 0.38f;

    /**
     * Reference model height in model units. Pixel scales are computed as a height divided by
     * BASE_SCALE + 1, so 174.64 / 33 ≈ 5.29 px per unit in the preview.
     */
    private static final float BASE_SCALE = 32f;
    /**
     * Model used only by the large preview.
     */
    private static final PlayerModel DEFAULT_MODEL;
    /**
     * One model per card, indexed like PRESETS and created in the static initializer.
     */
    private static final PlayerModel[] MODELS;

    /**
     * Supplies the selected preset, the intensity value, the enabled and toggle state, and the
     * setting that a card click writes.
     */
    private final Skins3DModule module;
    /**
     * Has one more slot than there are presets. Indices 0 to length-2 belong to the cards, and the
     * last slot tracks hover over the preview.
     */
    private final Spring[] hoverAnims = new Spring[PRESETS.length + 1];
    /**
     * Eases each card between its fanned-out yaw and a pose facing the viewer while the card is
     * hovered.
     */
    private final Spring[] pressAnims = new Spring[PRESETS.length];
    /**
     * Extra glow for the preview. It is snapped to 1 when a new preset is selected and to 0.6 when
     * the hover moves to a new card, then decays toward 0 in renderPreview.
     */
    private final Spring presetAnim = Spring.smooth(0);
    /**
     * Smooths the preview's size multiplier toward getPresetScale, so switching presets grows or
     * shrinks the model gradually.
     */
    private final Spring scaleAnim = new Spring(1, 120f, 20f);
    /**
     * Smoothed preview part sizes, in the same order as targetSizes in renderPreview: head width,
     * height and depth, body width and depth, leg width and depth. Each starts at 1.
     */
    private final float[] modelSizes = {1, 1, 1, 1, 1, 1, 1};
    /**
     * Pose of the preview model, rewritten every frame in renderPreview.
     */
    private final PlayerModel.PoseState headPose = new PlayerModel.PoseState();
    /**
     * One pose shared by all cards. Each card rewrites every field it uses and rebuilds it right
     * before its own draw.
     */
    private final PlayerModel.PoseState bodyPose = new PlayerModel.PoseState();
    /**
     * Tint of the preview model, scaled by the preview's hover amount.
     */
    private final PlayerModel.TintState headTint = new PlayerModel.TintState();
    /**
     * Tint shared by the card models. Its glow fields are set once in the constructor, and color
     * and amount are rewritten for each card.
     */
    private final PlayerModel.TintState renderState = new PlayerModel.TintState();

    // bounds from the last render, used for hit testing in mouseDown
    private float panelX, panelY, panelWidth;
    /**
     * Animation clock in seconds. It advances by the frame time clamped to 0.1 s.
     */
    private float time;
    /**
     * Recomputed on every render. When it is false, hover checks are skipped and mouseDown ignores
     * every click.
     */
    private boolean interactive;
    /**
     * Set by a press on the preview in mouseDown and cleared only by mouseUp.
     */
    private boolean dragging;
    /**
     * Preview yaw in radians. Dragging, the pending spin and the idle sway all change it, and it
     * is never wrapped itself. Only the differences taken from it are wrapped.
     */
    private float rotation = DEFAULT_ROTATION;
    /**
     * Low-pass-filtered angular speed of the preview in rad/s, which tips the model's pitch while
     * it turns fast.
     */
    private float spinVelocity;
    /**
     * dragStartX holds the last drag x, so each drag event adds only the new movement. recoil is
     * the time in seconds during which the idle sway does not pull the model back.
     */
    private float dragStartX, recoil;
    /**
     * Radians of spin still to play out. A new selection sets it to one full turn, and a press on
     * the preview cancels it.
     */
    private float spinSpeed;
    /**
     * Card found under the cursor in the previous render, or null when the cursor is over no card.
     */
    private @Nullable SkinPreset hoveredPreset;

    /**
     * Keeps the module for preset, intensity and setting access. It gives every spring a start
     * value of 0 and sets the card glow parameters that no later code changes.
     */
    public SkinPresetPanel(Skins3DModule module) {
        this.module = module;
        for (int i = 0; i < hoverAnims.length; i++) hoverAnims[i] = Spring.smooth(0);
        for (int i = 0; i < PRESETS.length; i++) pressAnims[i] = Spring.smooth(0);
        renderState.glowRadius = 18;
        renderState.glowSpread = 9;
        renderState.glowAlpha = 0.42f;
    }

    /**
     * Draws the whole panel at (x, y) with the given width and PANEL_HEIGHT tall. active together
     * with ctx.masked() decides whether hover and clicks respond. The bounds are saved for
     * mouseDown.
     */
    public void render(UiContext ctx, float x, float y, float width, boolean active) {
        // Fixed key that goes into every decodeString call in this method. XORed with constants,
        // it also gives the keys passed to drawStand and renderPreview.
        long key = 111610256569617L;
        long standKey = key ^ 0x7d5112c394b8L;
        long previewKey = key ^ 0x13b95f505fc7L;
        this.panelX = x;
        this.panelY = y;
        this.panelWidth = width;
        // A masked context disables interaction even when the caller passes active.
        this.interactive = active && !ctx.masked();
        // Clamping the frame time means a long stall, for example a 0.5 s hitch, advances the
        // animations by at most 0.1 s.
        float frame = Math.min(ctx.dt, 0.1f);
        time += frame;
        GuiPainter g = ctx.canvas;
        SkinPreset active2 = module.preset();
        // hoveredPreset comes from the previous frame's card loop, so the preview follows the
        // cursor with a one-frame delay.
        SkinPreset previewPreset = hoveredPreset != null ? hoveredPreset : active2;
        // May be null. Each use below checks it before reading from it.
        class_8685 own = Skins3DRenderer.own();

        // Header line: a title on the left and, right-aligned, the preset count followed by a
        // decoded suffix.
        g.text(
            FontWeight.MEDIUM,
            decodeString(1236383310 + (char) -30099, 1236383310 + 30733, (int) key),
            x,
            y + 10,
            13.5f,
            Palette.TEXT
        );
        g.text(
            FontWeight.REGULAR,
            PRESETS.length + decodeString(1236383310 + (char) -30102, 1236383310 + 20767, (int) key),
            x + width,
            y + 12,
            10.5f,
            Palette.TEXT_3,
            HorizontalAlign.RIGHT,
            VerticalAlign.TOP
        );

        float previewX = x;
        float previewY = y + LIST_TOP;
        float previewW = width;
        // The preview is drawn before the cards, so it uses the hover state from the last frame
        // and not the cards' state for this frame.
        renderPreview(ctx, g, previewX, previewKey, previewY, previewW, previewPreset, own, frame);

        // Splits the width into equal cards with CARD_GAP between them. For example, width 400
        // with 5 presets gives (400 - 4 × 7) / 5 = 74.4. mouseDown repeats this formula and must
        // stay in step with it.
        float cardWidth = (width - CARD_GAP * (PRESETS.length - 1)) / PRESETS.length;
        float cardY = previewY + PREVIEW_HEIGHT + PREVIEW_GAP;
        // Gathers this frame's hovered card, which is committed to hoveredPreset only after the
        // loop.
        SkinPreset nextHover = null;
        float intensity = module.intensity.floatValue();
        for (int i = 0; i < PRESETS.length; i++) {
            SkinPreset preset = PRESETS[i];
            float cardX = x + i * (cardWidth + CARD_GAP);
            // Hover is tested only while interactive, so a masked or inactive panel shows no hover
            // and no hand cursor.
            boolean under = interactive && ctx.hover(hoverAnims[i], cardX, cardY, cardWidth, CARD_HEIGHT, UiContext.CursorType.HAND);
            // Eased hover value from 0 to 1, which drives the tint, the glow, the arm lift and the
            // title color below.
            float hoverAmount = hoverAnims[i].target(under ? 1 : 0).update(MotionPreset.HOVER.dt(ctx.dt));
            if (under) nextHover = preset;

            // card background
            boolean selected = preset == active2;
            // Lerp factor between the two card colors. It is 0.10 when selected and 0.025
            // otherwise, plus up to 0.04 on hover, so a fully hovered unselected card uses 0.065.
            float tint = (selected ? 0.10f : 0.025f) + hoverAmount * 0.04f;
            g.roundRect(
                cardX,
                cardY,
                cardWidth,
                CARD_HEIGHT,
                10f,
                Colors.lerp(AccentTheme.tint(-15725031), AccentTheme.tint(-4222985), tint)
            );
            // The top 126 px hold the model image, and the bottom 30 px are left for the title.
            float imageH = CARD_HEIGHT - 30f;
            // Clips the gradient, glow and model to the rounded image area. The matching popClip
            // follows the model draw.
            g.pushClip(cardX + 2f, cardY + 2f, cardWidth - 4f, imageH - 2f, 8f);
            g.roundRectGradient(
                cardX + 2f,
                cardY + 2f,
                cardWidth - 4f,
                imageH - 2f,
                8f,
                90f,
                AccentTheme.tint(-15068112),
                AccentTheme.tint(-15988202)
            );
            float floorY = cardY + imageH - 12f;
            float modelCenterX = cardX + cardWidth * 0.5f;
            // Vertical squash that flattens the round shadow into a floor ellipse.
            float modelSquash = 0.26f;
            g.glowCircle(
                cardX + cardWidth * 0.5f,
                floorY - imageH * 0.34f,
                cardWidth * 0.22f,
                cardWidth * 0.62f,
                Colors.withAlpha(preset.accent, 0.08f + 0.12f * hoverAmount + (selected ? 0.06f : 0f))
            );
            // Translating and scaling inside push/pop turns the soft circle into an ellipse
            // centred on the floor without changing later drawing.
            g.push();
            g.translate(modelCenterX, floorY);
            g.scale(1f, modelSquash);
            g.softCircle(0f, 0f, cardWidth * 0.26f, cardWidth * 0.16f, -1610414840);
            g.pop();
            // the own-skin card shows the player's current skin texture
            class_2960 texture;
            // The own-skin card uses the player's texture. It becomes null when no own skin is
            // available, and then the card shows no model at all.
            if (preset == SkinPreset.OWN) {
                texture = own == null ? null : own.comp_1626().comp_3627();
            } else {
                texture = preset.texture();
            }
            // A card without a texture skips both the model and the stand and keeps only its
            // background, glow and shadow.
            if (texture != null) {
                // hovering turns the model toward the viewer and lifts its arms
                float depthFade = pressAnims[i].target(under ? 1 : 0).update(MotionPreset.HOVER.dt(ctx.dt));
                // Fans the cards from +0.55 rad toward -0.55 rad across the strip. With 5 presets,
                // the integer half is 2, so card 0 gets 0.55 × 2 / 2.5 = 0.44 and card 4 gets
                // -0.44. The integer division in the numerator and the float division in the
                // denominator are both part of that result.
                float localYaw = 0.55f * ((float) (PRESETS.length / 2) - i) / (PRESETS.length / 2f);
                // As depthFade rises, the fanned yaw gives way to a small sine wobble around
                // facing the viewer.
                bodyPose.yaw = localYaw * (1 - depthFade) + 0.08f * (float) Math.sin(time * 0.9f + i) * depthFade;
                // Offsetting the phase by card index keeps the cards from animating in lockstep.
                bodyPose.phase = time + i * 0.7f;
                bodyPose.sway = 0.12f * (float) Math.sin(time * 0.5f + i * 1.3f) * (1 - depthFade);
                bodyPose.bob = 0.04f;
                bodyPose.armLift = hoverAmount * 1.2f;
                bodyPose.tilt = 0f;
                // With the module toggle off, every card builds with the default proportions.
                bodyPose.build(getDimensions(preset));
                renderState.color = preset.accent;
                renderState.amount = hoverAmount;
                // Fits the model to 80% of the image height: 126 × 0.8 / 33 ≈ 3.05 px per unit.
                float localScale = imageH * 0.8f / (BASE_SCALE + 1f);
                // draw reports whether a model was drawn. When it returns false, a flat two-block
                // stand marks the spot.
                boolean drawn = MODELS[i].draw(
                    g,
                    texture,
                    shouldShowCape(preset, own),
                    null,
                    false,
                    bodyPose,
                    renderState,
                    intensity,
                    cardX + 2f,
                    cardY + 2f,
                    cardWidth - 4f,
                    imageH - 2f,
                    localScale * getDimensions(preset).scale(getPresetScale(preset)),
                    12f
                );
                if (!drawn) {
                    drawStand(g, cardX + cardWidth * 0.5f, floorY, localScale, standKey);
                }
            }
            // Ends the image-area clip opened above, and it must stay balanced with it.
            g.popClip();

            // card frame, title and selection mark
            g.roundRectOutline(
                cardX,
                cardY,
                cardWidth,
                CARD_HEIGHT,
                10f,
                selected ? 1.3f : 1f,
                Colors.withAlpha(AccentTheme.tint(-4222985), selected ? 0.72f : 0.12f + hoverAmount * 0.20f)
            );
            // The title is measured before it is drawn so that an oversized title can shrink first
            // and only then be cut off.
            String title = preset.title;
            float titleWidth = g.textWidth(FontWeight.SEMIBOLD, title, 10.5f);
            float contentWidth = cardWidth - 10f;
            // Shrinks an overlong title toward the content width, but not below 8.6. For example,
            // contentWidth 64 and titleWidth 80 give 10.5 × 64 / 80 = 8.4, which is clamped to
            // 8.6, and the ellipsis trims the rest.
            float titleSize = titleWidth > contentWidth ? Math.max(8.6f, 10.5f * contentWidth / titleWidth) : 10.5f;
            g.textEllipsized(
                FontWeight.SEMIBOLD,
                title,
                cardX + cardWidth / 2f,
                cardY + CARD_HEIGHT - 15f - 1f,
                titleSize,
                cardWidth - 8f,
                selected ? Palette.TEXT : Colors.lerp(Palette.TEXT_2, Palette.TEXT, hoverAmount),
                HorizontalAlign.CENTER,
                VerticalAlign.MIDDLE
            );
            // The selected card gets a filled accent dot with an icon in its top-right corner.
            if (selected) {
                g.circle(cardX + cardWidth - 12f, cardY + 12f, 5.5f, AccentTheme.tint(-4222985));
                g.icon(
                    decodeString(1236383310 + (char) -30110, -1236383310 - 31823, (int) key),
                    cardX + cardWidth - 12f,
                    cardY + 12f,
                    8f,
                    Palette.BG_1
                );
            }
        }
        // The glow is bumped only when the hover moves onto a different card. Moving off every
        // card leaves it to decay.
        if (nextHover != hoveredPreset && nextHover != null) presetAnim.snap(0.6f);
        // Stored for the next frame's preview. It is null when no card is hovered.
        hoveredPreset = nextHover;

        // footer: description of the previewed preset
        float footerY = y + PANEL_HEIGHT - 17f;
        // Footer: an accent dot and the previewed preset's description, cut off with an ellipsis
        // to the panel width.
        g.circle(x + 3f, footerY, 2.5f, previewPreset.accent);
        g.textEllipsized(
            FontWeight.REGULAR,
            previewPreset.description,
            x + 14f,
            footerY,
            10.5f,
            width - 14f,
            Palette.TEXT_2,
            HorizontalAlign.LEFT,
            VerticalAlign.MIDDLE
        );
    }

    /**
     * Draws the large preview: background, dust specks, floor shadow with a rotation arc, the size
     * gauge, the model or a stand, the name and tag pill, and a status line. It also advances the
     * turntable state. key is the preview key derived in render.
     */
    private void renderPreview(
        UiContext ctx,
        GuiPainter g,
        float x,
        long key,
        float y,
        float width,
        @Nullable SkinPreset preset,
        class_8685 own,
        float frameTime
    ) {
        // The noise key is split into its top byte and its low 56 bits and passed separately.
        // noise() joins them back together.
        long noiseKey = key ^ 0x2753ddad39b9L;
        byte noiseHigh = (byte) (noiseKey >>> 56);
        // Shifting left and then right by 8 clears the top byte and keeps the low 56 bits.
        long noiseLow = noiseKey << 8 >>> 8;
        long sliderKey = key ^ 0x2d786273a383L;
        long standKey = key ^ 0x6ee84d93cb7fL;
        // Rounded vertical gradient background with decoded theme colors, followed by a matching
        // outline.
        g.roundRectGradient(
            x,
            y,
            width,
            PREVIEW_HEIGHT,
            12f,
            90f,
            AccentTheme.tint(decodeInt(6483, 0x212c04d46bf37772L ^ key)),
            AccentTheme.tint(decodeInt(29715, 0x6a1860bb08801a36L ^ key))
        );
        g.roundRectOutline(x, y, width, PREVIEW_HEIGHT, 12f, 1f, AccentTheme.tint(decodeInt(16145, 0x6f2eca151efdd137L ^ key)));
        // Clips 1 px inside the outline with a radius of 11, so nothing inside covers the border.
        // It is closed by the popClip at the end of this method.
        g.pushClip(x + 1f, y + 1f, width - 2f, PREVIEW_HEIGHT - 2f, 11f);
        float focusX = x + width * 0.5f;
        // Target model height in pixels, which gives scale = 174.64 / 33 ≈ 5.29 px per unit.
        float hight = 174.64f;
        float scale = hight / (BASE_SCALE + 1f);
        // The floor sits PREVIEW_FOOTER_HEIGHT above the bottom, which leaves room for the status
        // line.
        float floorY = y + PREVIEW_HEIGHT - PREVIEW_FOOTER_HEIGHT;
        float squash = 0.24f;

        // Slow breathing factor between 0.7 and 1.0 for the glow alpha.
        float pulse = 0.85f + 0.15f * (float) Math.sin(time * 0.9f);
        // Decays the selection and hover bump toward 0 and boosts the glow and the shadow ring
        // while it lasts.
        float glowAmount = presetAnim.target(0f).update(MotionPreset.HOVER.dt(ctx.dt));
        g.glowCircle(
            focusX,
            floorY - hight * 0.5f,
            hight * 0.24f,
            hight * 0.62f,
            Colors.withAlpha(preset.accent, (0.15f + 0.12f * glowAmount) * pulse)
        );

        // twinkling dust specks at fixed pseudo-random positions
        for (int i = 0; i < decodeInt(6247, 0x633f7027d56f64cL ^ key); i++) {
            // With noise in [0, 1], the specks fill from x + 14 to x + width - 14.
            float dx = x + 14f + noise(noiseHigh, i * 3, noiseLow) * (width - 28f);
            // Vertically the specks stay between y + 8 and y + 185, above the floor and status
            // area.
            float dy = y + 8f + noise(noiseHigh, i * 3 + 1, noiseLow) * (PREVIEW_HEIGHT - 59f);
            // Each speck twinkles at its own rate between 0.7 and 1.7 and with a phase offset of
            // i, so they do not flash together.
            float pulseA = 0.5f + 0.5f * (float) Math.sin(time * (0.7f + noise(noiseHigh, i * 3 + 2, noiseLow)) + i);
            // Speck radius between 0.6 and 1.3 px.
            float r = 0.6f + noise(noiseHigh, i * decodeInt(9484, 0x5e4c4275496cb26L ^ key), noiseLow) * 0.7f;
            g.circle(dx, dy, r, Colors.withAlpha(0xFFFFFFFF, 0.08f + 0.25f * pulseA));
        }

        // Shadow radius is limited by both width and height. The height limit is 174.64 × 0.42 ≈
        // 73.3 px, so a 200 px wide preview uses 60.
        float shadowRadius = Math.min(width * 0.3f, hight * 0.42f);
        g.push();
        g.translate(focusX, floorY);
        g.scale(1f, squash);
        g.softCircle(0f, 0f, shadowRadius * 0.55f, shadowRadius * 0.5f, decodeInt(9339, 0x27b96062778c4a54L ^ key));
        g.ring(
            0f,
            0f,
            shadowRadius,
            0.8f,
            Colors.withAlpha(AccentTheme.tint(decodeInt(14270, 0x640ed72ab9a5d993L ^ key)), 0.22f + 0.20f * glowAmount)
        );
        // Turns -rotation into a start angle in [0, 360). Java's % keeps the sign, hence the
        // second modulo. For example, rotation 0.38 gives -21.8°, which becomes 338.2°.
        float sweepStart = ((float) Math.toDegrees(-rotation) % 360f + 360f) % 360f;
        // A 60° accent arc on the floor ring that turns with the model and shows its current
        // facing.
        g.arc(0f, 0f, shadowRadius, 1.3f, sweepStart, 60f, Colors.withAlpha(preset.accent, 0.7f));
        g.pop();

        // Counts the post-drag hold down by the clamped frame time and stops at 0.
        recoil = Math.max(0f, recoil - frameTime);
        float previousRotation = rotation;
        // While the user is dragging, only the drag changes rotation.
        if (!dragging) {
            if (spinSpeed > 0) {
                // a pending spin is played out before the idle sway resumes
                float step = Math.min(spinSpeed, frameTime * (2.5f + spinSpeed * 2.2f));
                rotation += step;
                spinSpeed -= step;
            } else {
                // Clears any leftover value before the idle sway takes over.
                spinSpeed = 0;
                // Idle target sways ±0.34 rad around DEFAULT_ROTATION, with a period of 2π / 0.32
                // ≈ 19.6 s.
                float base = DEFAULT_ROTATION + 0.34f * (float) Math.sin(time * 0.32f);
                // right after a drag the model keeps the angle it was left at
                float blend = recoil > 0 ? 0 : 1 - (float) Math.exp(-frameTime * 1.6f);
                // Easing along the wrapped difference takes the short way back, so turns piled up
                // by spins or drags are not unwound. At 60 fps the blend is about 0.026 per frame.
                rotation += wrapAngle(base - rotation) * blend;
            }
        }
        // Angular speed of this frame in rad/s. The guard avoids dividing by a zero frame time.
        float swingVelocity = frameTime > 0 ? (rotation - previousRotation) / frameTime : 0;
        // Moves the stored speed toward this frame's speed at about 6 per second, which smooths
        // out jerky drags.
        spinVelocity +=
            (swingVelocity - spinVelocity) *
            Math.min(1f, frameTime * 6f);
        headPose.yaw = rotation;
        headPose.phase = time;
        headPose.sway = 0.18f * (float) Math.sin(time * 0.45f);
        headPose.bob = 0.05f;
        float headTilt = 3.5f * (float) Math.sin(time * 1.15f) + 1.5f * (float) Math.sin(time * 2.6f + 1f);
        // Pitch is a base of 9 plus a wobble of up to ±5, plus up to 28 from turning speed. For
        // example, 2 rad/s adds 18.
        headPose.pitch = 9f + headTilt + Math.min(28f, Math.abs(spinVelocity) * 9f);
        // Smoothed size multiplier for the preview, which goes back to 1 when the module toggle is
        // off.
        float contentScale = scaleAnim.target(getPresetScale(preset)).update(MotionPreset.HOVER.dt(ctx.dt));

        // Part proportions of the preset, or the default proportions when the toggle is off.
        SkinPreset.Dimensions target = getDimensions(preset);
        // Its entries line up by index with modelSizes, and the easing loop walks
        // modelSizes.length of them.
        float[] targetSizes = new float[decodeInt(24044, 0x7fcde5056206b3c5L ^ key)];
        targetSizes[0] = target.headWidth();
        targetSizes[1] = target.headHeight();
        targetSizes[2] = target.headDepth();
        targetSizes[3] = target.bodyWidth();
        targetSizes[4] = target.bodyDepth();
        targetSizes[5] = target.legWidth();
        targetSizes[decodeInt(12235, 0x496dcd658bf4c1e3L ^ key)] = target.legDepth();
        // Frame-rate-independent easing factor: at 60 fps it is 1 - e^-0.15 ≈ 0.14, so the
        // proportions settle within a few tenths of a second.
        float sizeAmount = 1f - (float) Math.exp(-frameTime * 9f);
        for (int i = 0; i < modelSizes.length; i++) modelSizes[i] += (targetSizes[i] - modelSizes[i]) * sizeAmount;
        // Copies the smoothed sizes into the preview pose in the same index order.
        headPose.headWidth = modelSizes[0];
        headPose.headHeight = modelSizes[1];
        headPose.headDepth = modelSizes[2];
        headPose.bodyWidth = modelSizes[3];
        headPose.bodyDepth = modelSizes[4];
        headPose.legWidth = modelSizes[5];
        headPose.legDepth = modelSizes[decodeInt(8407, 0x6327785478ddcef4L ^ key)];
        // The gauge is drawn before the model, so the model is painted over it.
        drawSlider(g, x, width, floorY, scale, contentScale, preset, sliderKey);

        // The skin actually shown, derived from the player's own skin by the preset. With no own
        // skin it stays null and the stand is drawn.
        class_8685 shown = own == null ? null : preset.dress(own);
        // Evaluates as (interactive && hovering) || dragging, so the highlight stays on during a
        // drag even when the cursor leaves the preview or the panel is masked.
        boolean peaking =
            interactive &&
                ctx.hover(hoverAnims[hoverAnims.length - 1], x, y, width, PREVIEW_HEIGHT, UiContext.CursorType.HAND) ||
            dragging;
        // Eased highlight of the preview, which drives the model tint and the status text color.
        float peak = hoverAnims[hoverAnims.length - 1].target(peaking ? 1 : 0).update(MotionPreset.HOVER.dt(ctx.dt));
        // The tint color is halfway between a decoded theme color and the preset accent. Up to 60%
        // of it is applied.
        headTint.color = Colors.lerp(AccentTheme.tint(decodeInt(21809, 0x34acac74b530bb1dL ^ key)), preset.accent, 0.5f);
        headTint.amount = peak * 0.6f;
        // Short-circuits so that nothing is drawn from a null skin. The pixel scale divides by 24
        // + 8 × head height, so with head height 1 and contentScale 1 it stays at about 5.29, and
        // a taller head makes the whole model smaller.
        boolean drewMesh = shown != null && DEFAULT_MODEL.draw(
            g,
            shown.comp_1626().comp_3627(),
            shouldShowCape(preset, own),
            shown.comp_1627() != null ? shown.comp_1627().comp_3627() : null,
            SkinContract.wears(shown),
            headPose,
            headTint,
            module.intensity.floatValue(),
            x,
            y,
            width,
            PREVIEW_HEIGHT,
            scale * contentScale * BASE_SCALE / (24f + 8f * modelSizes[1]),
            PREVIEW_FOOTER_HEIGHT
        );
        // Falls back to a flat stand when there is no skin or the model did not draw.
        if (!drewMesh) {
            drawStand(g, focusX, floorY, scale, standKey);
        }

        // 1-based number of the preset, taken from its enum position.
        int number = preset.ordinal() + 1;
        // Builds the label from a decoded format, the number and the upper-cased translated title.
        String presetLabel = String.format(
            Locale.ROOT,
            decodeString(383904030 + 13915, -383904030 - 26413, (int) key),
            number,
            Translator.tr(preset.title).toUpperCase(Locale.ROOT)
        );
        // text returns the drawn width, which places the tag pill 8 px to the right of the name.
        float nameWidth = g.text(
            FontWeight.MEDIUM,
            presetLabel,
            x + 14f,
            y + 17f,
            8.6f,
            Palette.TEXT_2,
            HorizontalAlign.LEFT,
            VerticalAlign.TOP,
            0.06f
        );
        // Tag pill sized to the upper-cased translated tag plus 14 px padding, centred in a 15 px
        // tall rounded box.
        String tag = Translator.tr(preset.tagKey).toUpperCase(Locale.ROOT);
        float tagWidth = g.textWidth(FontWeight.SEMIBOLD, tag, 7.4f, 0.08f) + 14f;
        float tagX = x + 14f + nameWidth + 8f;
        float tagY = y + 14f;
        g.roundRect(tagX, tagY, tagWidth, 15f, 7.5f, Colors.withAlpha(preset.accent, 0.16f));
        g.roundRectOutline(tagX, tagY, tagWidth, 15f, 7.5f, 1f, Colors.withAlpha(preset.accent, 0.40f));
        g.text(
            FontWeight.SEMIBOLD,
            tag,
            tagX + tagWidth / 2f,
            tagY + 7.5f,
            7.4f,
            Colors.lerp(preset.accent, 0xFFFFFFFF, 0.55f),
            HorizontalAlign.CENTER,
            VerticalAlign.MIDDLE,
            0.08f
        );

        // Status line choice, checked in this order: module disabled, then dragging, then the idle
        // text.
        String meta;
        if (!module.enabled()) {
            meta = decodeString(383904030 + 13910, 383904030 + 5874, (int) key);
        } else if (dragging) {
            meta = decodeString(383904030 + 13916, -383904030 - 20091, (int) key);
        } else {
            meta = decodeString(383904030 + 13917, 383904030 + 29589, (int) key);
        }
        // The status text brightens once the preview highlight passes halfway.
        g.text(
            FontWeight.REGULAR,
            meta,
            focusX,
            y + PREVIEW_HEIGHT - 9f,
            9f,
            peak > 0.5f ? Palette.TEXT_2 : Palette.TEXT_3,
            HorizontalAlign.CENTER,
            VerticalAlign.MIDDLE
        );
        // Closes the clip opened for the preview area.
        g.popClip();
    }

    /**
     * Draws a vertical gauge near the preview's right edge. A reference mark sits at the model
     * height for scale 1, and an accent marker with a value label sits at the current
     * contentScale.
     */
    private void drawSlider(
        GuiPainter g,
        float x,
        float width,
        float floorY,
        float scale,
        float contentScale,
        SkinPreset preset,
        long key
    ) {
        long labelKey = key ^ 0x2350f85bf8adL;
        // The gauge axis sits 26 px from the right edge.
        float axisX = x + width - 26f;
        // Height of the reference mark: 32 units × 5.29 ≈ 169 px above the floor with the preview
        // scale.
        float handleY = floorY - BASE_SCALE * scale;
        float sliderY = floorY - BASE_SCALE * scale * contentScale;
        int accent = Colors.withAlpha(AccentTheme.tint(decodeInt(21809, 0x34ac810cd743189eL ^ key)), 0.16f);
        // The axis runs from the floor to 4 px above whichever mark is higher. Screen y grows
        // downward, hence the min.
        g.line(axisX, floorY, axisX, Math.min(handleY, sliderY) - 4f, 1f, accent);
        g.line(axisX - 4f, floorY, axisX + 4f, floorY, 1f, accent);

        // The reference mark and its label show only when the scale differs from 1 by more than
        // 0.015.
        boolean enlarged = Math.abs(contentScale - 1f) > 0.015f;
        if (enlarged) {
            g.line(
                axisX - 4f,
                handleY,
                axisX + 4f,
                handleY,
                1f,
                Colors.withAlpha(AccentTheme.tint(decodeInt(21809, 0x34ac810cd743189eL ^ key)), 0.30f)
            );
            g.text(FontWeight.MEDIUM, formatScale(labelKey, 1f), axisX - 9f, handleY, 8.4f, Palette.TEXT_3, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
        }
        // The marker color is the accent mixed 35% toward white.
        int scaleMarker = Colors.lerp(preset.accent, 0xFFFFFFFF, 0.35f);
        g.line(axisX - 6f, sliderY, axisX + 6f, sliderY, 1.4f, Colors.withAlpha(scaleMarker, 0.9f));
        g.circle(axisX, sliderY, 2.2f, scaleMarker);
        // keep the value label clear of the reference label
        float labelY = sliderY;
        // When both labels would overlap, meaning they are less than 12 px apart, the value label
        // is pushed 12 px past the reference on its own side. For example, handleY 100 and sliderY
        // 95 give labelY 88.
        if (enlarged && Math.abs(sliderY - handleY) < 12f) {
            labelY = sliderY > handleY ? handleY + 12f : handleY - 12f;
        }
        g.text(
            FontWeight.SEMIBOLD,
            formatScale(labelKey, contentScale),
            axisX - 9f,
            labelY,
            8.8f,
            scaleMarker,
            HorizontalAlign.RIGHT,
            VerticalAlign.MIDDLE
        );
    }

    /**
     * Formats 1.8 × scale with a decoded pattern in the root locale, so scale 1.25 formats the
     * value 2.25.
     */
    private static String formatScale(long key, float scale) {
        return String.format(
            Locale.ROOT,
            decodeString(-1932889290 - 12000, 1932889290 + 28593, (int) key),
            1.8f * scale
        );
    }

    /**
     * With the module toggle off, every preset previews with the default proportions.
     */
    private SkinPreset.Dimensions getDimensions(@Nullable SkinPreset preset) {
        return module.toggle.enabled() ? preset.dimensions : SkinPreset.Dimensions.DEFAULT;
    }

    /**
     * With the module toggle off, every preset previews at scale 1.
     */
    private float getPresetScale(@Nullable SkinPreset preset) {
        return module.toggle.enabled() ? preset.modelScale : 1f;
    }

    /**
     * Placeholder stand of two rounded blocks: an 8 × 8 unit block from 32 to 24 units above the
     * floor, and an 8 × 24 unit block from 24 units down to the floor, all times scale.
     */
    private static void drawStand(GuiPainter g, float cx, float floorY, float scale, long key) {
        g.roundRect(
            cx - 4f * scale,
            floorY - 32f * scale,
            8f * scale,
            8f * scale,
            3f,
            decodeInt(25943, 0x703c786179cf4010L ^ key)
        );
        g.roundRect(
            cx - 4f * scale,
            floorY - 24f * scale,
            8f * scale,
            24f * scale,
            3f,
            decodeInt(24826, 0x37866e7f9aac45bcL ^ key)
        );
    }

    /**
     * The own-skin preset shows a cape only when an own skin exists and its comp_1627() is
     * non-null. Every other preset uses its allowsCape flag.
     */
    private static boolean shouldShowCape(@Nullable SkinPreset preset, class_8685 own) {
        if (preset == SkinPreset.OWN) {
            return (
                own != null &&
                own.comp_1627() != null
            );
        }
        return preset.allowsCape;
    }

    /**
     * Coordinates are in the same space as render's x and y. Only button 0 counts. Returns true
     * when the press is consumed: a press on the preview starts a drag, and a press on a card
     * selects it.
     */
    public boolean mouseDown(float localX, float localY, int button) {
        // Key used only for the click sound's decodeString call.
        long key = 84558255976768L;
        // Uses the bounds from the last render. Before the first render they are all 0, so every x
        // fails the range test.
        if (
            !interactive ||
            button != 0 ||
            localX < panelX ||
            localX >= panelX + panelWidth
        ) return false;
        // Vertical offset from the panel's top edge, compared against the layout constants.
        float localPreviewY = localY - panelY;
        if (
            localPreviewY >= LIST_TOP &&
            localPreviewY < LIST_TOP + PREVIEW_HEIGHT
        ) {
            // A press on the preview starts a drag and cancels any pending selection spin.
            dragging = true;
            dragStartX = localX;
            spinSpeed = 0;
            return true;
        }
        // Presses in the gap above the cards or below the card strip are not consumed.
        if (
            localPreviewY < LIST_TOP + PREVIEW_HEIGHT + PREVIEW_GAP ||
            localPreviewY >= LIST_TOP + PREVIEW_HEIGHT + PREVIEW_GAP + CARD_HEIGHT
        ) return false;
        float cardWidth =
            (panelWidth - CARD_GAP * (PRESETS.length - 1)) /
                PRESETS.length;
        // Finds the card from the card pitch. For example, with cardWidth 74.4 the pitch is 81.4.
        // An offset of 160 gives hit 1 and local 78.6, which is more than 74.4, so it is a gap and
        // returns false.
        int hit = (int)((localX - panelX) / (cardWidth + CARD_GAP));
        if (hit < 0 || hit >= PRESETS.length) return false;
        float local = localX - panelX - hit * (cardWidth + CARD_GAP);
        if (local > cardWidth) return false; // clicks in the gap between cards hit nothing
        SkinPreset preset = PRESETS[hit];
        // Only a change of preset writes the setting, by title, and starts a full-turn spin and
        // the glow bump. Clicking the selected card still plays the sound and consumes the press.
        if (module.preset() != preset) {
            module.presetSetting.set(preset.title);
            spinSpeed = (float) Math.PI * 2f;
            presetAnim.snap(1f);
        }
        UiSoundPolicy.play(decodeString(-1060225230 - -(char) -14927, -1060094160 + -(char) -8953, (int) key));
        return true;
    }

    /**
     * Adds 0.012 rad per pixel moved since the last event, so 100 px turns the model 1.2 rad.
     */
    public void mouseDrag(float localX, float localY) {
        if (!dragging) return;
        rotation += (localX - dragStartX) * 0.012f;
        dragStartX = localX;
        // Holds the new angle for 4 s after the last drag movement before the idle sway eases
        // back.
        recoil = 4f;
    }

    /**
     * Ends a drag. recoil keeps counting down from the last drag movement.
     */
    public void mouseUp() {
        dragging = false;
    }

    /**
     * Brings an angle into [-π, π] so that easing takes the short way. For example, 7 becomes
     * 0.717 and 4 becomes -2.283.
     */
    private static float wrapAngle(float angle) {
        angle %= (float) Math.PI * 2f;
        if (angle > Math.PI) return angle - (float) Math.PI * 2f;
        if (angle < -Math.PI) return angle + (float) Math.PI * 2f;
        return angle;
    }

    /** Deterministic hash noise in [0, 1] for the dust specks. */
    private static float noise(byte keyHigh, int i, long keyLow) {
        // Joins the split key back together: the top byte plus the low 56 bits.
        long seed = (long) keyHigh << 56 | keyLow << 8 >>> 8;
        // Multiply-xorshift integer mixing of the index. The shift, multiplier and mask come from
        // decodeInt with this seed, and the final division scales the masked hash.
        int hash = i * decodeInt(20459, 0x69e717ea83b81870L ^ seed);
        hash = (hash ^ hash >>> decodeInt(23762, 0x7f76876b64560b50L ^ seed)) * decodeInt(678, 0x30156b9bf362d53bL ^ seed);
        hash = (hash ^ hash >>> decodeInt(13347, 0x763ea4f7e4d0e3baL ^ seed)) & decodeInt(388, 0x4a4d75be8311d61aL ^ seed);
        return hash / 65535f;
    }

    /** Releases the preview and card models and the shared meshes. */
    static void release() {
        // Releases the preview model and every card model, then releases the shared meshes last.
        DEFAULT_MODEL.release();
        for (PlayerModel m : MODELS) m.release();
        PlayerModel.releaseMeshes();
    }

    // Encrypted string and number tables, filled once by the static initializer below.
    private static final String[] encodedStrings;
    /**
     * Cache parallel to encodedStrings, filled lazily by decodeString.
     */
    private static final String[] decodedStrings;
    /**
     * Longs that decodeInt XORs with its seed, built in the static initializer.
     */
    private static final long[] keyTable;
    /**
     * Boxed results of decodeInt, computed once per index.
     */
    private static final Integer[] intCache;
    private static final int flags;

    static {
        // Any failure while building the tables or models is rethrown unchecked, so class
        // initialization fails.
        try {
            long seed = 57227516716445L;
            String[] strings = new String[11];
            int count = 0;
            String blob = "";
            int blobLength = "".length();
            // Each segment's length comes from the character just before it. The first pass starts
            // with length 8, and the second pass uses segments of 29.
            int segmentLength = 8;
            int pos = -1;
            boolean lastBlob = false;
            while (true) {
                // Steps over the length character, which is why pos starts at -1.
                pos++;
                char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    // Each character is XORed with a mask chosen by its position modulo 7.
                    switch (index % 7) {
                        case 0:
                            mask = 79;
                            break;
                        case 1:
                            mask = 14;
                            break;
                        case 2:
                            mask = 125;
                            break;
                        case 3:
                            mask = 1;
                            break;
                        case 4:
                            mask = 126;
                            break;
                        case 5:
                            mask = 106;
                            break;
                        default:
                            mask = 112;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ mask);
                    index++;
                } while (index < chars.length);
                // Stores the segment, interned, in the next slot.
                strings[count++] = new String(chars).intern();
                // Reads the next segment length, or moves to the second source once the first is
                // used up, and stops after the second.
                if ((pos += segmentLength) < blobLength) {
                    segmentLength = blob.charAt(pos);
                } else if (!lastBlob) {
                    blob = "";
                    blobLength = "".length();
                    segmentLength = 29;
                    pos = -1;
                    lastBlob = true;
                } else {
                    break;
                }
            }

            encodedStrings = strings;
            decodedStrings = new String[11];
            // Each key is 8 characters turned into bytes, packed big-endian into a long and XORed
            // with seed.
            long[] keys = new long[19];
            int keyCount = 0;
            String keyBlob = "";
            int keyBlobLength = "".length();
            int keyPos = 0;
            boolean lastKeyBlob = false;
            while (true) {
                int start = keyPos;
                keyPos += 8;
                byte[] bytes = keyBlob.substring(start, keyPos).getBytes("");
                int slot = keyCount;
                keyCount++;
                // Big-endian packing: bytes[0] becomes the top byte of the long.
                long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                keys[slot] = packed ^ seed;
                // Moves to the second source after the first is used up, and stops after the
                // second.
                if (keyPos >= keyBlobLength) {
                    if (lastKeyBlob) {
                        break;
                    }
                    keyBlob = "";
                    keyBlobLength = "".length();
                    keyPos = 0;
                    lastKeyBlob = true;
                }
            }

            keyTable = keys;
            intCache = new Integer[19];
            flags = decodeInt(14802, seed ^ 0x22af30233ef118b7L);
            // Assigned after the tables because the model ids below come from decodeString, which
            // needs encodedStrings and decodedStrings to be set.
            PRESETS = SkinPreset.values();
            DEFAULT_MODEL = new PlayerModel(
                decodeString(1372433970 + (char) -24060, 1372433970 + (char) -28430, (int) seed));
            MODELS = new PlayerModel[PRESETS.length];
            for (int i = 0; i < PRESETS.length; i++) {
                // Each card model's id is a decoded prefix followed by the preset's modelId.
                MODELS[i] = new PlayerModel(
                    decodeString(1372433970 + (char) -24061, -1372433970 - 27509, (int) seed) + PRESETS[i].modelId);
            }
        } catch (Throwable thrown) {
            // The throw keeps the compiler satisfied that the block ends here, since rethrow
            // itself always throws.
            throw rethrow(thrown);
        }
    }

    /**
     * Maps id, seed and a constant to a table slot from their low 16 bits. The slot is decoded on
     * first use and the interned result is cached.
     */
    private static String decodeString(int id, int salt, int seed) {
        int index = (id ^ seed ^ 0x75ab) & 0xffff;
        if (decodedStrings[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            int offset;
            // The low byte of the first character selects an offset from a fixed 256-entry table.
            switch (chars[0] & 0xff) {
                case 0:
                    offset = 160;
                    break;
                case 1:
                    offset = 181;
                    break;
                case 2:
                    offset = 159;
                    break;
                case 3:
                    offset = 180;
                    break;
                case 4:
                    offset = 29;
                    break;
                case 5:
                    offset = 118;
                    break;
                case 6:
                    offset = 170;
                    break;
                case 7:
                    offset = 17;
                    break;
                case 8:
                    offset = 113;
                    break;
                case 9:
                    offset = 96;
                    break;
                case 10:
                    offset = 13;
                    break;
                case 11:
                    offset = 68;
                    break;
                case 12:
                    offset = 12;
                    break;
                case 13:
                    offset = 138;
                    break;
                case 14:
                    offset = 201;
                    break;
                case 15:
                    offset = 242;
                    break;
                case 16:
                    offset = 229;
                    break;
                case 17:
                    offset = 216;
                    break;
                case 18:
                    offset = 5;
                    break;
                case 19:
                    offset = 65;
                    break;
                case 20:
                    offset = 50;
                    break;
                case 21:
                    offset = 97;
                    break;
                case 22:
                    offset = 98;
                    break;
                case 23:
                    offset = 221;
                    break;
                case 24:
                    offset = 88;
                    break;
                case 25:
                    offset = 49;
                    break;
                case 26:
                    offset = 187;
                    break;
                case 27:
                    offset = 51;
                    break;
                case 28:
                    offset = 140;
                    break;
                case 29:
                    offset = 213;
                    break;
                case 30:
                    offset = 173;
                    break;
                case 31:
                    offset = 81;
                    break;
                case 32:
                    offset = 212;
                    break;
                case 33:
                    offset = 33;
                    break;
                case 34:
                    offset = 182;
                    break;
                case 35:
                    offset = 161;
                    break;
                case 36:
                    offset = 14;
                    break;
                case 37:
                    offset = 112;
                    break;
                case 38:
                    offset = 3;
                    break;
                case 39:
                    offset = 72;
                    break;
                case 40:
                    offset = 235;
                    break;
                case 41:
                    offset = 10;
                    break;
                case 42:
                    offset = 114;
                    break;
                case 43:
                    offset = 22;
                    break;
                case 44:
                    offset = 243;
                    break;
                case 45:
                    offset = 9;
                    break;
                case 46:
                    offset = 191;
                    break;
                case 47:
                    offset = 211;
                    break;
                case 48:
                    offset = 202;
                    break;
                case 49:
                    offset = 185;
                    break;
                case 50:
                    offset = 101;
                    break;
                case 51:
                    offset = 84;
                    break;
                case 52:
                    offset = 36;
                    break;
                case 53:
                    offset = 225;
                    break;
                case 54:
                    offset = 46;
                    break;
                case 55:
                    offset = 236;
                    break;
                case 56:
                    offset = 255;
                    break;
                case 57:
                    offset = 27;
                    break;
                case 58:
                    offset = 129;
                    break;
                case 59:
                    offset = 26;
                    break;
                case 60:
                    offset = 55;
                    break;
                case 61:
                    offset = 107;
                    break;
                case 62:
                    offset = 94;
                    break;
                case 63:
                    offset = 119;
                    break;
                case 64:
                    offset = 79;
                    break;
                case 65:
                    offset = 135;
                    break;
                case 66:
                    offset = 190;
                    break;
                case 67:
                    offset = 250;
                    break;
                case 68:
                    offset = 24;
                    break;
                case 69:
                    offset = 146;
                    break;
                case 70:
                    offset = 162;
                    break;
                case 71:
                    offset = 95;
                    break;
                case 72:
                    offset = 126;
                    break;
                case 73:
                    offset = 247;
                    break;
                case 74:
                    offset = 76;
                    break;
                case 75:
                    offset = 158;
                    break;
                case 76:
                    offset = 1;
                    break;
                case 77:
                    offset = 237;
                    break;
                case 78:
                    offset = 61;
                    break;
                case 79:
                    offset = 169;
                    break;
                case 80:
                    offset = 195;
                    break;
                case 81:
                    offset = 80;
                    break;
                case 82:
                    offset = 208;
                    break;
                case 83:
                    offset = 136;
                    break;
                case 84:
                    offset = 30;
                    break;
                case 85:
                    offset = 16;
                    break;
                case 86:
                    offset = 232;
                    break;
                case 87:
                    offset = 105;
                    break;
                case 88:
                    offset = 199;
                    break;
                case 89:
                    offset = 193;
                    break;
                case 90:
                    offset = 219;
                    break;
                case 91:
                    offset = 231;
                    break;
                case 92:
                    offset = 43;
                    break;
                case 93:
                    offset = 200;
                    break;
                case 94:
                    offset = 220;
                    break;
                case 95:
                    offset = 40;
                    break;
                case 96:
                    offset = 130;
                    break;
                case 97:
                    offset = 7;
                    break;
                case 98:
                    offset = 35;
                    break;
                case 99:
                    offset = 62;
                    break;
                case 100:
                    offset = 222;
                    break;
                case 101:
                    offset = 217;
                    break;
                case 102:
                    offset = 152;
                    break;
                case 103:
                    offset = 153;
                    break;
                case 104:
                    offset = 249;
                    break;
                case 105:
                    offset = 54;
                    break;
                case 106:
                    offset = 184;
                    break;
                case 107:
                    offset = 139;
                    break;
                case 108:
                    offset = 53;
                    break;
                case 109:
                    offset = 34;
                    break;
                case 110:
                    offset = 194;
                    break;
                case 111:
                    offset = 226;
                    break;
                case 112:
                    offset = 163;
                    break;
                case 113:
                    offset = 89;
                    break;
                case 114:
                    offset = 8;
                    break;
                case 115:
                    offset = 233;
                    break;
                case 116:
                    offset = 58;
                    break;
                case 117:
                    offset = 134;
                    break;
                case 118:
                    offset = 99;
                    break;
                case 119:
                    offset = 177;
                    break;
                case 120:
                    offset = 251;
                    break;
                case 121:
                    offset = 203;
                    break;
                case 122:
                    offset = 151;
                    break;
                case 123:
                    offset = 77;
                    break;
                case 124:
                    offset = 166;
                    break;
                case 125:
                    offset = 37;
                    break;
                case 126:
                    offset = 75;
                    break;
                case 127:
                    offset = 39;
                    break;
                case 128:
                    offset = 45;
                    break;
                case 129:
                    offset = 31;
                    break;
                case 130:
                    offset = 172;
                    break;
                case 131:
                    offset = 234;
                    break;
                case 132:
                    offset = 183;
                    break;
                case 133:
                    offset = 44;
                    break;
                case 134:
                    offset = 19;
                    break;
                case 135:
                    offset = 67;
                    break;
                case 136:
                    offset = 131;
                    break;
                case 137:
                    offset = 149;
                    break;
                case 138:
                    offset = 91;
                    break;
                case 139:
                    offset = 93;
                    break;
                case 140:
                    offset = 83;
                    break;
                case 141:
                    offset = 120;
                    break;
                case 142:
                    offset = 165;
                    break;
                case 143:
                    offset = 157;
                    break;
                case 144:
                    offset = 254;
                    break;
                case 145:
                    offset = 109;
                    break;
                case 146:
                    offset = 245;
                    break;
                case 147:
                    offset = 124;
                    break;
                case 148:
                    offset = 210;
                    break;
                case 149:
                    offset = 227;
                    break;
                case 150:
                    offset = 148;
                    break;
                case 151:
                    offset = 125;
                    break;
                case 152:
                    offset = 196;
                    break;
                case 153:
                    offset = 132;
                    break;
                case 154:
                    offset = 60;
                    break;
                case 155:
                    offset = 52;
                    break;
                case 156:
                    offset = 86;
                    break;
                case 157:
                    offset = 133;
                    break;
                case 158:
                    offset = 218;
                    break;
                case 159:
                    offset = 239;
                    break;
                case 160:
                    offset = 90;
                    break;
                case 161:
                    offset = 74;
                    break;
                case 162:
                    offset = 21;
                    break;
                case 163:
                    offset = 92;
                    break;
                case 164:
                    offset = 174;
                    break;
                case 165:
                    offset = 20;
                    break;
                case 166:
                    offset = 110;
                    break;
                case 167:
                    offset = 11;
                    break;
                case 168:
                    offset = 189;
                    break;
                case 169:
                    offset = 111;
                    break;
                case 170:
                    offset = 69;
                    break;
                case 171:
                    offset = 102;
                    break;
                case 172:
                    offset = 100;
                    break;
                case 173:
                    offset = 156;
                    break;
                case 174:
                    offset = 64;
                    break;
                case 175:
                    offset = 207;
                    break;
                case 176:
                    offset = 192;
                    break;
                case 177:
                    offset = 28;
                    break;
                case 178:
                    offset = 0;
                    break;
                case 179:
                    offset = 178;
                    break;
                case 180:
                    offset = 73;
                    break;
                case 181:
                    offset = 142;
                    break;
                case 182:
                    offset = 78;
                    break;
                case 183:
                    offset = 70;
                    break;
                case 184:
                    offset = 209;
                    break;
                case 185:
                    offset = 42;
                    break;
                case 186:
                    offset = 175;
                    break;
                case 187:
                    offset = 122;
                    break;
                case 188:
                    offset = 48;
                    break;
                case 189:
                    offset = 223;
                    break;
                case 190:
                    offset = 141;
                    break;
                case 191:
                    offset = 82;
                    break;
                case 192:
                    offset = 2;
                    break;
                case 193:
                    offset = 32;
                    break;
                case 194:
                    offset = 121;
                    break;
                case 195:
                    offset = 106;
                    break;
                case 196:
                    offset = 252;
                    break;
                case 197:
                    offset = 115;
                    break;
                case 198:
                    offset = 18;
                    break;
                case 199:
                    offset = 15;
                    break;
                case 200:
                    offset = 59;
                    break;
                case 201:
                    offset = 205;
                    break;
                case 202:
                    offset = 171;
                    break;
                case 203:
                    offset = 56;
                    break;
                case 204:
                    offset = 71;
                    break;
                case 205:
                    offset = 253;
                    break;
                case 206:
                    offset = 167;
                    break;
                case 207:
                    offset = 23;
                    break;
                case 208:
                    offset = 215;
                    break;
                case 209:
                    offset = 47;
                    break;
                case 210:
                    offset = 108;
                    break;
                case 211:
                    offset = 57;
                    break;
                case 212:
                    offset = 230;
                    break;
                case 213:
                    offset = 224;
                    break;
                case 214:
                    offset = 238;
                    break;
                case 215:
                    offset = 176;
                    break;
                case 216:
                    offset = 188;
                    break;
                case 217:
                    offset = 38;
                    break;
                case 218:
                    offset = 186;
                    break;
                case 219:
                    offset = 85;
                    break;
                case 220:
                    offset = 147;
                    break;
                case 221:
                    offset = 25;
                    break;
                case 222:
                    offset = 143;
                    break;
                case 223:
                    offset = 128;
                    break;
                case 224:
                    offset = 145;
                    break;
                case 225:
                    offset = 179;
                    break;
                case 226:
                    offset = 241;
                    break;
                case 227:
                    offset = 123;
                    break;
                case 228:
                    offset = 155;
                    break;
                case 229:
                    offset = 154;
                    break;
                case 230:
                    offset = 137;
                    break;
                case 231:
                    offset = 228;
                    break;
                case 232:
                    offset = 150;
                    break;
                case 233:
                    offset = 41;
                    break;
                case 234:
                    offset = 87;
                    break;
                case 235:
                    offset = 214;
                    break;
                case 236:
                    offset = 63;
                    break;
                case 237:
                    offset = 103;
                    break;
                case 238:
                    offset = 246;
                    break;
                case 239:
                    offset = 144;
                    break;
                case 240:
                    offset = 6;
                    break;
                case 241:
                    offset = 248;
                    break;
                case 242:
                    offset = 117;
                    break;
                case 243:
                    offset = 198;
                    break;
                case 244:
                    offset = 104;
                    break;
                case 245:
                    offset = 204;
                    break;
                case 246:
                    offset = 168;
                    break;
                case 247:
                    offset = 116;
                    break;
                case 248:
                    offset = 206;
                    break;
                case 249:
                    offset = 66;
                    break;
                case 250:
                    offset = 197;
                    break;
                case 251:
                    offset = 164;
                    break;
                case 252:
                    offset = 244;
                    break;
                case 253:
                    offset = 127;
                    break;
                case 254:
                    offset = 4;
                    break;
                default:
                    offset = 240;
                    break;
            }

            // The low byte of salt ^ seed minus the offset, taken mod 256, starts the key for even
            // positions.
            int mix = salt ^ seed;
            int evenKey = (mix & 0xff) - offset;
            if (evenKey < 0) {
                evenKey += 256;
            }

            // The second byte minus the offset, taken mod 256, starts the key for odd positions.
            int oddKey = ((mix & 0xffff) >>> 8) - offset;
            if (oddKey < 0) {
                oddKey += 256;
            }

            // Even and odd positions are XORed with their own running key. After each character,
            // that key is rotated right by 3 within 8 bits and XORed with the decoded character.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }

            // Interning and caching make every later call with the same slot return the same
            // instance.
            decodedStrings[index] = new String(chars).intern();
        }

        return decodedStrings[index];
    }

    /**
     * The table slot comes from id, the low 15 bits of seed and a constant. The result is the low
     * 32 bits of keyTable[slot] ^ seed, cached as a boxed value.
     */
    private static int decodeInt(int id, long seed) {
        int index = id ^ (int) (seed & 0x7fffL) ^ 0x4ff;
        if (intCache[index] == null) {
            intCache[index] = (int) (keyTable[index] ^ seed);
        }

        return intCache[index];
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked throwables pass through
     * without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
