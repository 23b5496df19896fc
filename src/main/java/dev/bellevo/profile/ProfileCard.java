/*
 * Draws a profile card with a header (brand mark, title and level badge), then a stage, then the
 * name, play style, level progress bar and three fact columns. The stage shows either a turnable
 * avatar figure or a clickable photo portrait. render runs each frame and writes the stage bounds
 * and photo circle into fields that the next frame's hover test and mouseDown read. enter restarts
 * the entrance timeline that staggers every section's fade-in. Input arrives as mouseDown, then
 * mouseDrag, then mouseUp: a drag adds spin and release velocity, which pose uses to let the
 * avatar coast, and a press that never moved triggers a wave.
 */
package dev.bellevo.profile;

import dev.bellevo.anim.Spring;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Easing;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.i18n.Translator;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.module.Modules;
import dev.bellevo.onboarding.WelcomeScreen;
import dev.bellevo.photo.ProfilePhoto;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.texture.ImageTexture;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;

import net.minecraft.class_310;
import net.minecraft.class_8685;

import org.jspecify.annotations.Nullable;

/**
 * All state persists across frames; the stage and photo bounds stay zero until the first render,
 * so input is only meaningful after at least one frame has been drawn.
 */
final class ProfileCard {

    // ---- model -----------------------------------------------------------

    private final ProfileAvatarRenderer.Pose pose = new ProfileAvatarRenderer.Pose();
    /**
     * Eases the head's look-at yaw toward its target; the following springs do the same for pitch,
     * for the 0..1 hover amount and for the level bar's fill fraction.
     */
    private final Spring headYaw = Spring.smooth(0);
    private final Spring headPitch = Spring.smooth(0);
    private final Spring hover = Spring.smooth(0);
    private final Spring levelBar = Spring.smooth(0);

    /** Cursor claim for the avatar stage — drives ramp + hand cursor together. */
    private final Object stageKey = new Object();

    /** Accumulated viewer yaw, radians. */
    private float spin = -0.42f;
    /** Drag-release momentum, rad/s. */
    private float spinVelocity = 0;
    /**
     * True between a press accepted on the avatar stage and its release.
     */
    private boolean dragging;
    /**
     * Set once the pointer strays more than 3px from the press, which separates a drag from a
     * click.
     */
    private boolean dragMoved;
    /**
     * dragX is the press position; dragLastX is the previous sample, used to measure each step of
     * spin.
     */
    private float dragX, dragLastX;
    /**
     * System.nanoTime of the previous drag sample, used to turn a step into a velocity.
     */
    private long dragLastTime;

    /**
     * Starts far in the past, so time - waveAt exceeds the 2.25s wave and the pose begins with
     * wave 0, and the 1.2s click throttle in mouseUp passes at once.
     */
    private float waveAt = -100;
    /**
     * Also starts far in the past, so if enter is never called every entrance fade is already
     * complete.
     */
    private float builtAt = -100;

    /** The stage's bounds from the last frame — the drag surface. */
    private float stageX, stageY, stageW, stageH;

    /** The photo portrait's circle from the last frame — its click surface. */
    private float photoX, photoY, photoD;

    /** Tilt of the orbital ring, radians. */
    private static final float TILT = -0.07f;
    /** The brand mark, loaded once. */
    private static @Nullable ImageTexture mark;

    /**
     * Restarts the staggered entrance from this moment.
     */
    void enter(float time) {
        builtAt = time;
        // Snapping rather than targeting makes the bar refill from empty on every entry.
        levelBar.snap(0);
    }

    // ---- frame -----------------------------------------------------------

    void render(UiContext ui, ProfileSnapshot snapshot, float x, float y, float w, float h,
                float appear, float time, boolean interactive) {
        GuiPainter paint = ui.canvas;
        // Seconds since enter; each section maps its own window of this to 0..1, e.g. the name
        // fades between 0.35s and 0.95s.
        float demand = time - builtAt;
        Widgets.card(paint, x, y, w, h, 0);

        float pad = 20;

        // header: brand mark, title and level badge
        if (mark == null) {
            // Static and loaded lazily, so every card shares one texture.
            mark = ImageTexture.load("textures/brand/mark.png");
        }
        float headerY = y + 26;
        float markH = 13;
        // Width follows the image's aspect ratio at a fixed 13px height.
        float markW = markH * mark.aspect();
        paint.logo(mark, x + pad, headerY - markH / 2f, markW, markH, Colors.withAlpha(0xFFFFFFFF, 0.85f));
        Widgets.label(paint, "BELLEVO ID", x + pad + markW + 8, headerY, Palette.TEXT_3, HorizontalAlign.LEFT);
        levelBadge(paint, snapshot, x + w - pad, headerY);

        // space reserved below the stage for the name, level and facts
        float footer = 186;
        stageX = x + 8;
        stageY = y + 44;
        stageW = w - 16;
        // The stage takes what the header (44) and footer (186) leave, with a floor of 150: h=500
        // gives 270, while h=350 gives 150 instead of 120.
        stageH = Math.max(150, h - 44 - footer);

        // the viewer — a photo portrait has nothing to turn or wave, so its
        // stage is a single click-to-change target
        boolean stageHovered;
        // In photo mode hover is tested against last frame's circle; photoD > 0 holds only after
        // photoStage has run once.
        if (Modules.PROFILE.photoPortrait()) {
            stageHovered = interactive && photoD > 0
                    && ui.insideCircle(photoX, photoY, photoD / 2);
            if (stageHovered) ui.claim(stageKey, UiContext.CursorType.HAND);
        } else {
            // Avatar mode hovers the whole stage rect, and the cursor switches to MOVE while a
            // drag is in progress.
            stageHovered = interactive
                    && ui.hover(stageKey, stageX, stageY, stageW, stageH,
                    dragging ? UiContext.CursorType.MOVE : UiContext.CursorType.HAND);
        }
        // Stays targeted at 1 while dragging, so the hover effects persist even if the pointer
        // leaves the stage mid-drag.
        float hv = hover.target(stageHovered || dragging ? 1 : 0).update(MotionPreset.HOVER.dt(ui.dt));

        stage(ui, paint, time, demand, hv, interactive);

        float nameY = stageY + stageH + 6;

        String name = Modules.PROFILE.displayName();
        // Paired with resume below; only the display name is drawn between them, and the archetype
        // line comes after resume.
        Translator.pause();
        // Truncated with an ellipsis to the card width minus both paddings, at the 22px size it is
        // drawn at.
        name = TextWrapper.ellipsize(FontWeight.SEMIBOLD, name, 22, w - pad * 2, 0);
        // Fades in from 0.35s to 0.95s while rising 6px; the alpha pushed next also covers the
        // archetype line until popAlpha.
        float nameAppear = Easing.EMPHASIZED.apply(Curves.clamp01((demand - 0.35f) / 0.6f));
        paint.pushAlpha(nameAppear);
        paint.text(FontWeight.SEMIBOLD, name, x + w / 2, nameY + (1 - nameAppear) * 6, 22,
                Palette.TEXT, HorizontalAlign.CENTER, VerticalAlign.TOP, -0.01f);
        Translator.resume();
        archetype(paint, snapshot, x + w / 2, nameY + 40);
        paint.popAlpha();

        float barY = nameY + 66;
        level(ui, paint, snapshot, x + pad, barY, w - pad * 2, demand);

        // The divider sits 42px below the level bar, and the fact columns start 14px below it.
        float metricsY = barY + 42;
        paint.rect(x + pad, metricsY, w - pad * 2, 1, 0x10FFFFFF);
        facts(paint, snapshot, x + pad, metricsY + 14, w - pad * 2, demand);
    }

    // ---- level badge -----------------------------------------------------

    private void levelBadge(GuiPainter c, ProfileSnapshot snapshot, float right, float cy) {
        // The pill sizes itself to the text: its width is the text width plus 18px, and it grows
        // leftward from the right edge.
        String text = "LV " + snapshot.level;
        float textW = c.textWidth(FontWeight.BOLD, text, 10, 0.06f);
        float bw = textW + 18, bh = 20;
        float left = right - bw;

        c.glow(left, cy - bh / 2, bw, bh, bh / 2, 10, Colors.withAlpha(Palette.MAGENTA, 0.28f));
        c.roundRectGradient(left, cy - bh / 2, bw, bh, bh / 2, 0, Palette.INDIGO, Palette.MAGENTA);
        // A faint highlight on the top corners only, fading to nothing at the bottom.
        c.roundRectCorners(left, cy - bh / 2, bw, bh, bh / 2,
                0x33FFFFFF, 0x22FFFFFF, 0x00FFFFFF, 0x00FFFFFF);
        c.text(FontWeight.BOLD, text, left + bw / 2, cy, 10, Palette.TEXT, HorizontalAlign.CENTER,
                VerticalAlign.MIDDLE, 0.06f);
    }

    // ---- stage: depth for the render, manual backdrop for the fallback ---

    private void stage(UiContext ui, GuiPainter paint, float time, float demand, float hv, boolean interactive) {
        if (Modules.PROFILE.photoPortrait()) {
            photoStage(paint, time, demand, hv);
            return;
        }

        boolean still = MotionPreset.reduced();
        float cx = stageX + stageW / 2;
        // The figure height is capped at both 80% of the stage and 270px; scale maps the 32.5-unit
        // figure to pixels, e.g. stageH 300 gives 240px and a scale of about 7.38.
        float height = Math.min(stageH * 0.8f, 270);
        float scale = height / 32.5f;
        // Reserves at least 24px below the feet; the ring radius is limited by both stage width
        // and figure height and is flattened to 20% in y.
        float floor = Math.max(24, stageH * 0.13f);
        float footY = stageY + stageH - floor;
        float ellipseX = Math.min(stageW * 0.36f, height * 0.46f);
        float ellipseY = ellipseX * 0.2f;
        // The backdrop and rings fade in over the first 0.7s.
        float appear = Easing.EMPHASIZED.apply(Curves.clamp01(demand / 0.7f));

        // Clip to the stage with 4px of slack above and below and 14px rounded corners.
        paint.pushClip(stageX, stageY - 4, stageW, stageH + 8, 14);

        // Back-to-front order: sky, back ring half, shadow, back sparks, figure, front ring half,
        // front sparks, so the ring appears to circle the figure.
        sky(paint, time, cx, footY - height * 0.55f, height, appear);
        ringHalf(paint, cx, footY, ellipseX, ellipseY, appear, false);
        // stage contact shadow, squashed flat under the feet
        paint.push();
        paint.translate(cx, footY);
        // Squashing y to 22% turns the round glow and shadow into a flat ellipse on the floor.
        paint.scale(1, 0.22f);
        paint.glowCircle(0, 0, ellipseX * 0.8f, ellipseX * 0.9f,
                Colors.withAlpha(Palette.PURPLE, (0.16f + 0.10f * hv) * appear));
        paint.softCircle(0, 0, ellipseX * 0.34f, ellipseX * 0.5f, Colors.withAlpha(0xFF000000, 0.55f * appear));
        paint.pop();
        sparks(paint, cx, footY, ellipseX, ellipseY, time, appear, false);

        // the pose is built once, then drawn by the avatar renderer; without
        // a skin a plain placeholder figure is drawn instead
        pose(ui, time, cx, footY - height * 0.86f, interactive);
        class_8685 skin = SkinHead.skin();
        // A null skin short-circuits to the placeholder; draw's false result does the same. The
        // figure's own fade runs from 0.15s to 1.4s.
        boolean drewRender = skin != null && ProfileAvatarRenderer.draw(paint, skin, pose,
                stageX, stageY, stageW, stageH, scale, floor,
                Curves.clamp01((demand - 0.15f) / 1.25f), hv, time);
        // The placeholder is an 8-by-8-unit head above an 8-by-24-unit body, 32 units tall, at
        // half the stage alpha.
        if (!drewRender) {
            paint.pushAlpha(appear * 0.5f);
            paint.roundRect(cx - 4 * scale, footY - 32 * scale, 8 * scale, 8 * scale, 3, 0x22FFFFFF);
            paint.roundRect(cx - 4 * scale, footY - 24 * scale, 8 * scale, 24 * scale, 3, 0x16FFFFFF);
            paint.popAlpha();
        }

        ringHalf(paint, cx, footY, ellipseX, ellipseY, appear, true);
        sparks(paint, cx, footY, ellipseX, ellipseY, time, appear, true);

        paint.popClip();

        // The hint follows hover but is hidden while dragging.
        float hint = hv * (dragging ? 0 : 1) * appear;
        if (hint > 0.01f) {
            paint.text(FontWeight.MEDIUM, "Drag to turn  ·  Click to wave", cx,
                    stageY + stageH - 8, 10, Colors.withAlpha(Palette.TEXT_3, hint),
                    HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }
    }

    /** The standing violet glow and a few twinkling stars behind the figure. */
    private void sky(GuiPainter paint, float time, float cx, float cy, float height, float appear) {
        boolean still = MotionPreset.reduced();
        // Oscillates between 0.7 and 1.0; reduced motion holds it at 0.9.
        float breathe = still ? 0.9f : 0.85f + 0.15f * (float) Math.sin(time * 0.9f);
        paint.glowCircle(cx, cy, height * 0.22f, height * 0.62f,
                Colors.withAlpha(Palette.VIOLET, 0.20f * appear * breathe));
        paint.glowCircle(cx + height * 0.12f, cy + height * 0.35f, height * 0.14f, height * 0.4f,
                Colors.withAlpha(Palette.MAGENTA, 0.11f * appear));

        // Each star takes hash(i*3), hash(i*3+1) and hash(i*3+2) for x, y and twinkle rate, so
        // positions are fixed from frame to frame without stored state.
        for (int i = 0; i < 18; i++) {
            float sx = stageX + 14 + hash(i * 3) * (stageW - 28);
            float sy = stageY + 6 + hash(i * 3 + 1) * (stageH * 0.8f);
            // Each star twinkles at its own rate between 0.7 and 1.7 with phase i, and holds at
            // 0.6 under reduced motion.
            float tw = still ? 0.6f : 0.5f + 0.5f * (float) Math.sin(time * (0.7f + hash(i * 3 + 2)) + i);
            paint.circle(sx, sy, 0.6f + hash(i * 7) * 0.8f, Colors.withAlpha(0xFFFFFFFF, (0.08f + 0.30f * tw) * appear));
        }
    }

    // ---- photo portrait --------------------------------------------------

    /** The chosen photo (or the name's initial) on a gentle float, with the
     *  orbital rings around it and a dark wash plus an upload icon on hover. */
    private void photoStage(GuiPainter paint, float time, float demand, float hv) {
        boolean still = MotionPreset.reduced();
        float cx = stageX + stageW / 2;
        // Diameter is the smallest of 62% of the width, 72% of the height and 224px.
        float diameter = Math.min(Math.min(stageW * 0.62f, stageH * 0.72f), 224f);
        // a slow bob, off under reduced motion
        float motion = still ? 0 : (float) Math.sin(time * 1.05f) * 2.5f;
        float cy = stageY + stageH * 0.48f + motion;
        float appear = Easing.EMPHASIZED.apply(Curves.clamp01(demand / 0.7f));
        // grows in on appear, and bumps slightly on hover
        float pop = 0.9f + 0.1f * appear;
        float lift = 1 + 0.02f * hv;
        float d = diameter * pop * lift;

        // the rings sit flat, a little below the circle's center
        float ellipseX = diameter * 0.76f;
        // The rings use the undisplaced diameter, so they do not pulse with hover; footY places
        // them 10% of the diameter below centre.
        float ellipseY = ellipseX * 0.22f;
        float footY = cy + diameter * 0.10f;

        paint.pushClip(stageX, stageY - 4, stageW, stageH + 8, 14);

        // The glow is sized as if for a figure 1.25 times the photo's diameter, centred on the
        // photo.
        sky(paint, time, cx, cy, diameter * 1.25f, appear);

        // the back half of the rings behind the frame, the front half over it below
        ringHalf(paint, cx, footY, ellipseX, ellipseY, appear, false);
        sparks(paint, cx, footY, ellipseX, ellipseY, time, appear, false);

        // a drop shadow on the stage
        paint.softCircle(cx, cy + d * 0.14f, d * 0.44f, 30, Colors.withAlpha(0xFF000000, 0.4f * appear));

        // a violet corona off the frame, then the photo itself
        paint.glowCircle(cx, cy, d / 2, 26 + 10 * hv,
                Colors.withAlpha(Palette.VIOLET, (0.26f + 0.14f * hv) * appear));
        // This alpha covers the photo, glare, wash, icon and outline ring, until the popAlpha
        // after the arc.
        paint.pushAlpha(appear);
        ProfilePhoto.drawOrInitial(paint, cx, cy, d, Modules.PROFILE.displayName());

        // the circle's mask also holds on the hover wash and the glare
        paint.pushClip(cx - d / 2, cy - d / 2, d, d, d / 2);
        // Glare offset to the upper left, kept inside the circle by the round clip pushed above.
        paint.circleRadial(cx - d * 0.2f, cy - d * 0.26f, d * 0.55f, 0x1AFFFFFF, 0x00FFFFFF);
        // The darkening wash appears only once hover is visible, scaling up to 38% alpha.
        if (hv > 0.01f) {
            paint.rect(cx - d / 2, cy - d / 2, d, d,
                    Colors.withAlpha(AccentTheme.tint(0xFF0A0716), 0.38f * hv));
        }
        paint.popClip();
        if (hv > 0.01f) {
            // The icon depends on whether a photo is already set.
            paint.icon(ProfilePhoto.present() ? "image-up" : "image-plus", cx, cy, 24,
                    Colors.withAlpha(Palette.TEXT, hv));
        }

        // a thin ring around the photo
        paint.arc(cx, cy, d / 2 + 0.5f, 1.6f, -90, 360,
                Colors.withAlpha(Palette.PURPLE, 0.85f + 0.15f * hv),
                Colors.withAlpha(Palette.MAGENTA, 0.5f), false);
        paint.popAlpha();

        // front arcs and the travelling stars, one last time in front
        ringHalf(paint, cx, footY, ellipseX, ellipseY, appear, true);
        sparks(paint, cx, footY, ellipseX, ellipseY, time, appear, true);
        paint.popClip();

        // Stored after drawing, including the hover lift, so next frame's hover test and mouseDown
        // hit exactly this circle.
        photoX = cx;
        photoY = cy;
        photoD = d;

        if (hv > 0.01f) {
            String hint = ProfilePhoto.present() ? "Click to change your photo" : "Click to add a photo";
            paint.text(FontWeight.MEDIUM, hint, cx, stageY + stageH - 8, 10,
                    Colors.withAlpha(Palette.TEXT_3, hv * appear),
                    HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }
    }

    /** One half of the tilted orbital ring: the back half is drawn behind the
     *  figure, the front half over it. */
    private void ringHalf(GuiPainter paint, float cx, float cy, float rx, float ry, float alpha, boolean front) {
        // Skips the transform work when the ring is effectively invisible.
        if (alpha <= 0.01f) {
            return;
        }

        paint.push();
        paint.translate(cx, cy);
        paint.rotate(TILT);
        // After translating and tilting, scaling y by ry/rx makes each circular arc of radius rx
        // an ellipse of rx by ry.
        paint.scale(1, ry / rx);

        int brightMain = Colors.withAlpha(Palette.PURPLE, (front ? 0.85f : 0.30f) * alpha);
        int dimMain = Colors.withAlpha(Palette.INDIGO, (front ? 0.50f : 0.16f) * alpha);
        if (front) {
            // The front half uses a thicker, brighter stroke plus a wide, faint magenta band over
            // 130 degrees; the back half is thinner with its gradient reversed.
            paint.arc(0, 0, rx, 2.4f, 0, 180, brightMain, dimMain, false);
            paint.arc(0, 0, rx, 10, 25, 130,
                    Colors.withAlpha(Palette.MAGENTA, 0.08f * alpha), Colors.withAlpha(Palette.VIOLET, 0), false);
        } else {
            paint.arc(0, 0, rx, 2, 180, 180, dimMain, brightMain, false);
        }
        paint.pop();
    }

    /** Stars travelling along the ring's tilted ellipse. */
    private void sparks(GuiPainter paint, float cx, float cy, float rx, float ry, float time, float alpha, boolean front) {
        // Applies the same TILT rotation by hand, so the stars track the tilted ellipse.
        float tiltCos = (float) Math.cos(TILT);
        float tiltSin = (float) Math.sin(TILT);
        for (int k = 0; k < 3; k++) {
            // three stars, a third of a turn apart
            double theta = (MotionPreset.reduced() ? 0.6 : time * 0.42) + k * 2.0944;
            float lx = (float) Math.cos(theta) * rx;
            float ly = (float) Math.sin(theta) * ry;

            // pick the half: +ly is below the center (front), -ly behind it
            boolean isFront = Math.sin(theta) > 0;
            if (isFront != front) {
                continue;
            }

            // A standard 2D rotation of (lx, ly) by TILT, then offset to the centre.
            float px = cx + lx * tiltCos - ly * tiltSin;
            float py = cy + lx * tiltSin + ly * tiltCos;

            // brighter and larger at the nearer screen bottom
            float depth = (float) (Math.sin(theta) + 1) / 2;
            float size = k == 0 ? 3.2f : 2.2f;
            size *= 0.7f + 0.3f * depth;
            float a = alpha * (0.35f + 0.65f * depth);

            paint.glowCircle(px, py, size, size * 4,
                    Colors.withAlpha(k == 0 ? Palette.MAGENTA : Palette.VIOLET, 0.45f * a));
            paint.circle(px, py, size, Colors.withAlpha(Colors.lerp(0xFFFFFFFF, Palette.PINK, k == 0 ? 0.35f : 0.10f), a));
        }
    }

    // ---- interaction -----------------------------------------------------

    /** Builds this frame's pose: viewer yaw, the head look-at, the wave, and
     *  the ambient sway and lift. */
    private void pose(UiContext ui, float time, float headAnchorX, float headAnchorY, boolean interactive) {
        // Capped at 0.1s, so a long frame stall cannot make the coasting spin jump.
        float dt = Math.min(ui.dt, 0.1f);

        if (!dragging) {
            // Momentum coasts only while not dragging, decaying by e^(-3.2·dt): after one second
            // about 4% remains.
            spin += spinVelocity * dt;
            spinVelocity *= (float) Math.exp(-3.2f * dt);
        }

        // The sway adds ±0.16 rad on top of the user spin; under reduced motion sway, time and
        // lift are all zeroed.
        float sway = MotionPreset.reduced() ? 0 : 0.16f * (float) Math.sin(time * 0.33f);
        pose.yaw = spin + sway;
        pose.time = MotionPreset.reduced() ? 0 : time;
        pose.lift = MotionPreset.reduced() ? 0 : 0.35f + 0.35f * (float) Math.sin(time * 1.3f);

        float targetYaw = 0;
        float targetPitch = 0;
        // When not interactive or masked, the targets stay 0, so the head eases back to neutral.
        if (interactive && !ui.masked()) {
            float dx = ui.mouseX - headAnchorX;
            float dy = ui.mouseY - headAnchorY;
            // absolute world look direction, then minus the body yaw = the
            // head-local "toward the mouse" the renderer's yaw field expects
            float worldYaw = (float) Math.atan2(dx, 260.0);
            // Treats the mouse as 260px in front of the head: a pointer 260px to the right gives a
            // worldYaw of π/4. The result is relative to the body yaw and clamped to ±1 rad.
            targetYaw = clamp(pose.yaw - worldYaw, -1.0f, 1.0f);   // ~±57°
            // Pitch uses a 320px depth and an asymmetric clamp.
            targetPitch = clamp((float) Math.atan2(dy, 320.0), -0.45f, 0.50f); // ~-26°/+29°
        }
        // Moves at 60% of the hover rate, so the head trails the pointer.
        pose.headYaw = headYaw.target(targetYaw).update(MotionPreset.HOVER.dt(ui.dt) * 0.6f);
        pose.headPitch = headPitch.target(targetPitch).update(MotionPreset.HOVER.dt(ui.dt) * 0.6f);

        // wave: raise over 0.25s, hold until 1.65s, lower over 0.35s
        float w = time - waveAt;
        // Examples: w=0.1 gives 0.4, w=1.0 gives 1, w=1.8 gives about 0.57, and w≥2.0 gives 0.
        pose.wave = w < 0 ? 0
                : w < 0.25f ? w / 0.25f
                : w < 1.65f ? 1
                : Math.max(0, 1 - (w - 1.65f) / 0.35f);
    }

    // ---- stats -----------------------------------------------------------

    private void archetype(GuiPainter paint, ProfileSnapshot snapshot, float cx, float cy) {
        ActivityStats.PlayStyle style = snapshot.archetype;
        // A null archetype falls back to a fixed label and icon.
        String text = style == null ? "Stargazer" : "The " + style.label;
        String icon = style == null ? "sparkles" : style.icon;

        float size = 12.5f;
        float textW = paint.textWidth(FontWeight.MEDIUM, text, size);
        // The 13px icon plus a 7px gap, 20px in all, is centred together with the text, and the
        // icon is centred at start+7.
        float start = cx - (textW + 20) / 2;

        paint.icon(icon, start + 7, cy, 13, AccentTheme.tint(0xFFB9A2FF));
        paint.textGradient(FontWeight.MEDIUM, text, start + 20, cy, size, AccentTheme.tint(0xFFB9A2FF), AccentTheme.tint(0xFFF08CF7),
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0);
    }

    private void level(UiContext ui, GuiPainter paint, ProfileSnapshot snapshot, float x, float y, float w, float demand) {
        // The row fades in from 0.45s to 0.95s.
        float rowAppear = Curves.clamp01((demand - 0.45f) / 0.5f);
        paint.pushAlpha(rowAppear);

        paint.text(FontWeight.SEMIBOLD, "Level " + snapshot.level, x, y, 11.5f, Palette.TEXT,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        // The remaining time is floored at 60 before formatting.
        String sub = Format.duration(Math.max(60.0, snapshot.toNextLevel)) + " to level " + (snapshot.level + 1);
        paint.text(FontWeight.MEDIUM, sub, x + w, y, 10.5f, Palette.TEXT_3,
                HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);

        float trackY = y + 13;
        float trackH = 5;
        paint.roundRect(x, trackY, w, trackH, trackH / 2, 0x14FFFFFF);

        // The target holds at 0 until 0.55s, so the fill starts after the row is visible and eases
        // at 55% of the menu rate.
        float filled = levelBar.target(demand > 0.55f ? (float) snapshot.levelProgress : 0).update(MotionPreset.MENU.dt(ui.dt) * 0.55f);
        // Never narrower than the track height, so zero progress still shows a round stub; e.g.
        // w=300 at 40% gives 120px.
        float fillW = Math.max(trackH, w * Curves.clamp01(filled));

        paint.glow(x, trackY, fillW, trackH, trackH / 2, 10, Colors.withAlpha(Palette.MAGENTA, 0.4f));
        paint.roundRectGradient(x, trackY, fillW, trackH, trackH / 2, 0, AccentTheme.tint(0xFFB9A2FF), AccentTheme.tint(0xFFF08CF7));
        // a white knob at the leading edge
        paint.circle(x + fillW - trackH / 2, trackY + trackH / 2, trackH * 0.8f, 0xFFFFFFFF);

        paint.popAlpha();
    }

    private void facts(GuiPainter paint, ProfileSnapshot snapshot, float x, float y, float w, float demand) {
        String[] labels = {"DAYS PLAYED", "BEST STREAK", "SINCE"};
        // "day" is singular only for a streak of 1; a missing start date reads "Today".
        String[] values = {
                Format.count(snapshot.activeDays),
                snapshot.bestStreak + (snapshot.bestStreak == 1 ? " day" : " days"),
                snapshot.data.since == null ? "Today" : Format.date(snapshot.data.since)
        };

        float colW = w / 3;
        for (int i = 0; i < 3; i++) {
            // the columns fade in one after another
            float columnAppear = Easing.EMPHASIZED.apply(Curves.clamp01((demand - 0.55f - i * 0.07f) / 0.5f));
            float cx = x + colW * i + colW / 2;

            paint.pushAlpha(columnAppear);
            paint.text(FontWeight.SEMIBOLD, values[i], cx, y + 8 + (1 - columnAppear) * 5, 15, Palette.TEXT,
                    HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            Widgets.label(paint, labels[i], cx, y + 30, Palette.TEXT_3, HorizontalAlign.CENTER);
            paint.popAlpha();

            // Dividers only go between columns, never before the first.
            if (i > 0) {
                paint.rect(x + colW * i, y, 1, 36, 0x10FFFFFF);
            }
        }
    }

    // ---- input -----------------------------------------------------------

    /** Returns whether the press was taken by the stage. */
    boolean mouseDown(float mx, float my, float time) {
        // Tested against the stage rect from the last render.
        if (mx < stageX || mx > stageX + stageW || my < stageY || my > stageY + stageH) {
            return false;
        }
        if (Modules.PROFILE.photoPortrait()) {
            float dx = mx - photoX;
            float dy = my - photoY;
            // Compares squared distance with the squared radius, d²/4, so no square root is
            // needed.
            if (dx * dx + dy * dy > photoD * photoD / 4) {
                return false;
            }
            SoundPlayer.play(UiSound.EXPAND);
            class_310 mc = class_310.method_1551();
            // Opens the screen returned by WelcomeScreen.photo and returns true, so the press is
            // consumed and no drag starts.
            mc.method_1507(WelcomeScreen.photo(mc.field_1755));
            return true;
        }
        dragging = true;
        dragMoved = false;
        dragX = dragLastX = mx;
        dragLastTime = System.nanoTime();
        // Grabbing stops any coasting at once.
        spinVelocity = 0;
        return true;
    }

    void mouseDrag(float mx) {
        if (!dragging) {
            return;
        }
        // Measured from the press point; once set, it stays set until the next press.
        if (Math.abs(mx - dragX) > 3) {
            dragMoved = true;
        }
        long now = System.nanoTime();
        // Floored at 1ms, so two events with almost equal timestamps cannot divide by near zero.
        float dt = Math.max(0.001f, (now - dragLastTime) / 1.0e9f);
        // 0.012 rad per pixel: a 100px drag turns the figure about 1.2 rad.
        float dYaw = (mx - dragLastX) * 0.012f;
        spin += dYaw;
        // smoothed release velocity, so a flick carries and a pause cancels
        spinVelocity = spinVelocity * 0.5f + (dYaw / dt) * 0.5f;
        dragLastX = mx;
        dragLastTime = now;
    }

    void mouseUp(float time) {
        if (!dragging) {
            return;
        }
        dragging = false;
        // Limits a flick to 14 rad/s before pose lets it decay.
        spinVelocity = clamp(spinVelocity, -14, 14);
        // A press that never moved counts as a click, dropping momentum; the wave restarts at most
        // once per 1.2s, which can be before the 2.25s animation ends.
        if (!dragMoved) {
            spinVelocity = 0;
            if (time - waveAt > 1.2f) {
                waveAt = time;
                SoundPlayer.play(UiSound.CLICK);
            }
        }
    }

    boolean dragging() {
        return dragging;
    }

    private static float clamp(float v, float min, float max) {
        // Returns min below the range and caps at max otherwise.
        return v < min ? min : Math.min(v, max);
    }

    private static float hash(int n) {
        // A deterministic value in [0,1), taken as the fractional part of a scaled sine, so the
        // same n always gives the same result.
        double s = Math.sin(n * 12.9898 + 78.233) * 43758.5453;
        return (float) (s - Math.floor(s));
    }
}
