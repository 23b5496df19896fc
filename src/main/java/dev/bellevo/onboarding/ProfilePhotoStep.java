/*
 * Renders an onboarding step that helps the user add a profile photo and frame it by dragging and
 * scrolling. render draws a circular photo area on the left. To its right it draws three numbered
 * checklist lines whose badges fill in as their conditions become true, then a button row and a
 * status line. Each frame render stores the photo circle's centre and diameter in fields, and the
 * mouse and scroll handlers reuse them for hit testing and for turning pixel movement into
 * fractions of the diameter. A drag runs mouseDown, mouseDrag, mouseUp, and the frame is saved on
 * release only if the pointer actually moved.
 */
package dev.bellevo.onboarding;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.i18n.Translator;
import dev.bellevo.module.Modules;
import dev.bellevo.photo.ProfilePhoto;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

/** Wizard step for the profile photo: setup instructions plus a drag/zoom framing view. */
final class ProfilePhotoStep extends OnboardingStep {
    /**
     * Fixed step height, returned from height whatever width is passed in.
     */
    private static final float HEIGHT = 226;
    private static final float DIAMETER = 178;
    private static final float TILT = -0.12f;
    /**
     * Checklist text, indexed in parallel with done and with the steps array built in render.
     */
    private static final String[] HOW = {
        "Open your photo folder",
        "Put a picture of yourself in it",
        "It shows up here: drag to frame it"
    };

    /**
     * True selects the standalone wording: a different title and description, and "Done" as the
     * next label.
     */
    private final boolean alone;

    private final StartButton folder = new StartButton();
    private final StartButton remove = new StartButton();
    private final StartButton reset = new StartButton();

    private final Spring hover = Spring.smooth(0);
    /**
     * One spring per checklist badge; each animates toward 1 while its step is satisfied and back
     * toward 0 otherwise.
     */
    private final Spring[] done = {Spring.snappy(0), Spring.snappy(0), Spring.snappy(0)};

    /**
     * Identity token passed to ctx.claim when the photo area takes the cursor.
     */
    private final Object photoKey = new Object();
    /**
     * Written by render and read by the input handlers; they stay zero until the first render.
     */
    private float pcx, pcy, diameter;
    private boolean dragging;
    /**
     * Tells mouseUp whether the current drag moved at all, which decides whether the frame is
     * saved.
     */
    private boolean dragged;
    private float lastX, lastY;
    /**
     * Set once the folder was opened from this step; it marks checklist step one done even before
     * a photo exists.
     */
    private boolean openedFolder;

    ProfilePhotoStep(WelcomeScreen screen, boolean alone) {
        super(screen, "Profile photo",
                alone ? "Your profile photo" : "Put a face to your profile",
                alone
                        ? "Put a picture in your photo folder and it shows up here. Drag to"
                        + " move it, scroll to zoom."
                        : "Your profile shows this photo instead of your skin. Click the button,"
                        + " put a picture in the folder that opens, and it appears here.");
        this.alone = alone;
    }

    @Override
    String nextLabel() {
        // Outside standalone mode the label follows the photo: "Continue" with one, "Skip for now"
        // without.
        return alone ? "Done" : ProfilePhoto.present() ? "Continue" : "Skip for now";
    }

    @Override
    float height(float w) {
        return HEIGHT;
    }

    @Override
    void render(UiContext ctx, float x, float y, float w, boolean interactive) {
        GuiPainter g = ctx.canvas;
        float time = ctx.time;
        boolean has = ProfilePhoto.present();
        // fade drives both the alpha and a 14-pixel downward offset, so the photo block slides up
        // into place as fade goes from 0 to 1.
        float fade = in(time, 3);

        // Recomputed every frame so hit tests follow the latest layout; with x=0 and y=0 the
        // centre is (109, 113), since 20 + 178/2 = 109.
        diameter = DIAMETER;
        pcx = x + 20 + DIAMETER / 2;
        pcy = y + 113;

        g.push();
        g.translate(0, (1 - fade) * 14);
        g.pushAlpha(fade);
        // The photo accepts input only once it has mostly faded in (fade above 0.8).
        photo(ctx, g, has, interactive && fade > 0.8f);
        g.popAlpha();
        g.pop();

        // The checklist column starts 60 pixels past the photo's right edge and takes the rest of
        // the width.
        float rx = pcx + DIAMETER / 2 + 60;
        float rw = x + w - rx;

        // Steps two and three complete only when a photo is present; step one also completes once
        // the folder has been opened.
        boolean[] steps = {openedFolder || has, has, has};
        for (int i = 0; i < 3; i++) {
            float enter = in(time, 4 + i);
            // Rows sit 40 pixels apart starting 26 below the top, and each slides up 8 pixels as
            // it enters; the indexes 4+i stagger their entry.
            float top = y + 26 + i * 40 + (1 - enter) * 8;
            float t = done[i].target(steps[i] ? 1 : 0).update(MotionPreset.TOGGLE.dt(ctx.dt));
            g.pushAlpha(enter);
            badge(g, i, rx + 11, top, t);
            g.text(FontWeight.MEDIUM, TextWrapper.ellipsize(FontWeight.MEDIUM, HOW[i], 13.5f, rw - 34, 0),
                    rx + 34, top, 13.5f, Colors.lerp(Palette.TEXT_2, Palette.TEXT, t),
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            g.popAlpha();
        }

        float cardFade = in(time, 7);
        g.pushAlpha(cardFade);
        // The button row sits 20 pixels below where a fourth row would begin: y + 26 + 120 + 20 =
        // y + 166 once faded in.
        float by = y + 26 + 3 * 40 + 20 + (1 - cardFade) * 8;
        float bx = rx;
        // The value folder.render returns, plus an 8-pixel gap, places the next button.
        bx += folder.render(ctx, bx, by, 40, "Open photo folder", "folder-open",
                null, StartButton.Style.ACCENT, true, interactive && cardFade > 0.8f) + 8;
        // Remove is drawn only with a photo, and reset only when the framing was changed by hand;
        // mouseDown checks framedByHand again before acting on reset.
        if (has) {
            remove.render(ctx, bx, by, 40, "", "trash-2",
                    null, StartButton.Style.GLASS, true, interactive && cardFade > 0.8f);
            tooltip(g, "Remove photo", bx + 20, by - 30, remove.hover());
            // Remove is a 40-pixel button, so 46 leaves a 6-pixel gap before reset.
            bx += 46;
            if (ProfilePhoto.framedByHand()) {
                reset.render(ctx, bx, by, 40, "", "rotate-ccw",
                        null, StartButton.Style.GLASS, true, interactive && cardFade > 0.8f);
                tooltip(g, "Reset framing", bx + 20, by - 30, reset.hover());
            }
        }

        // A reported problem replaces the hint text and is drawn in pink.
        String problem = ProfilePhoto.problem();
        String line = problem != null ? problem
                : has ? "Drag the photo to move it  ·  Scroll to zoom"
                : "PNG or JPG  ·  or drop a picture on this window";
        g.text(FontWeight.REGULAR, TextWrapper.ellipsize(FontWeight.REGULAR, line, 11.5f, rw, 0),
                rx, by + 38, 11.5f, problem != null ? Palette.PINK : Palette.TEXT_3,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        g.popAlpha();
    }

    /** Draws the photo (or its empty state) inside the orbit ring, with the profile name below. */
    private void photo(UiContext ctx, GuiPainter g, boolean has, boolean interactive) {
        float time = ctx.time;
        float diameter = this.diameter;
        float radius = diameter / 2;
        float cx = pcx;
        float cy = pcy;
        // While dragging, the cursor claim holds even if the pointer leaves the circle.
        boolean hot = interactive && ctx.insideCircle(cx, cy, radius);
        if (hot || dragging) {
            // Move cursor when there is a photo to pan, hand cursor when a click will open the
            // folder.
            ctx.claim(photoKey, has ? UiContext.CursorType.MOVE : UiContext.CursorType.HAND);
        }
        float hover = this.hover.target(hot || dragging ? 1 : 0)
                .update(MotionPreset.HOVER.dt(ctx.dt));
        // Seconds since the photo last changed; pop eases from 0 to 1 over the first 0.6 seconds.
        float arrival = time - ProfilePhoto.changedAt();
        float pop = Easing.EMPHASIZED.apply(Painter.clamp01(arrival / 0.6f));

        // The orbit ellipse is 1.42 radii wide and 24 percent as tall, centred below the photo;
        // with radius 89, rx is about 126.4 and ry about 30.3.
        float rx = radius * 1.42f, ry = rx * 0.24f;
        float ringY = cy + radius * 0.16f;

        g.softCircle(cx, cy + radius * 0.16f, radius * 0.92f, 34, 0x5A000000);
        g.glowCircle(cx, cy, radius, 30 + 10 * hover, Colors.withAlpha(Palette.VIOLET, 0.24f + 0.12f * hover));

        // Ring and moons are drawn here with false and again after the photo with true, so the
        // photo sits between the two passes.
        Painter.ring(g, cx, ringY, rx, ry, TILT, 0.85f, false, 1);
        Painter.moons(g, cx, ringY, rx, ry, TILT, time, 0.85f, false, 3);

        if (has) {
            // The photo grows from 90% to full size as pop rises, plus 1.5% on hover; with pop 1
            // and hover 1, d = 178 × 1.015 ≈ 180.7.
            float d = diameter * ((0.9f + 0.1f * pop) * (1 + 0.015f * hover));
            ProfilePhoto.draw(g, cx - d / 2, cy - d / 2, d, d / 2, Colors.withAlpha(-1, pop));
            g.pushClip(cx - d / 2, cy - d / 2, d, d, d / 2);
            g.circleRadial(cx - d * 0.2f, cy - d * 0.26f, d * 0.55f, 0x1A_FF_FF_FF, 0xFF_FF_FF);
            g.popClip();
            g.arc(cx, cy, d / 2 + 0.5f, 1.6f, -90, 360,
                    Colors.withAlpha(Palette.PURPLE, 0.8f + 0.2f * hover),
                    Colors.withAlpha(Palette.MAGENTA, 0.55f), false);
            // For 0.9 seconds after a change, a ring expands 34 pixels outward from radius + 4
            // while its width and alpha fall to zero.
            if (arrival < 0.9f) {
                float t = arrival / 0.9f;
                g.ring(cx, cy, radius + 4 + t * 34, 2 * (1 - t), Colors.withAlpha(Palette.PINK,
                        0.5f * (1 - t)));
            }
        } else {
            g.circle(cx, cy, radius, AccentTheme.tint(0xFF120E24));
            g.circle(cx, cy, radius, Colors.lerp(0x0DFFFFFF, 0x16FFFFFF, hover));
            g.circleRadial(cx, cy - radius * 0.2f, radius, AccentTheme.tint(0x14B51FF4), 0);

            // Dashes rotate 12 degrees per second unless reduced motion is on; 18 dashes of 11
            // degrees spaced every 20 leave 9-degree gaps.
            float phase = MotionPreset.reduced() ? 0 : time * 12;
            int dash = Colors.withAlpha(Palette.TEXT_2, 0.35f + 0.35f * hover);
            for (int i = 0; i < 18; i++)
                g.arc(cx, cy, radius - 1, 1.4f, phase + i * 20, 11, dash);

            g.icon("image-plus", cx, cy - 10, 30, Colors.lerp(Palette.TEXT_2, Palette.TEXT, hover));
            g.text(FontWeight.MEDIUM, "No photo yet", cx, cy + 22, 11.5f, Palette.TEXT_3,
                    HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }

        // While busy, a 100-degree arc spins at 5 radians per second just outside the photo.
        if (ProfilePhoto.busy()) {
            float ang = time * 5;
            g.arc(cx, cy, radius + 7, 2.2f, (float) Math.toDegrees(ang), 100,
                    Colors.withAlpha(Palette.MAGENTA, 0), Palette.MAGENTA, true);
        }

        Painter.ring(g, cx, ringY, rx, ry, TILT, 0.85f, true, 1);
        Painter.moons(g, cx, ringY, rx, ry, TILT, time, 0.85f, true, 3);

        String name = Modules.PROFILE.displayName();
        // Only the profile name is drawn between Translator.pause and Translator.resume.
        Translator.pause();
        g.text(FontWeight.SEMIBOLD, TextWrapper.ellipsize(FontWeight.SEMIBOLD, name, 13, diameter + 40, 0),
                cx, cy + radius + 30, 13, Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        Translator.resume();
    }

    /**
     * Skipped below alpha 0.01; as alpha rises the tooltip fades in and slides up 3 pixels. Its
     * width is the text width plus 18 pixels.
     */
    private static void tooltip(GuiPainter g, String text, float cx, float cy, float alpha) {
        if (alpha <= 0.01f) return;
        float tw = g.textWidth(FontWeight.MEDIUM, text, 11);
        float w = tw + 18, h = 24;
        g.pushAlpha(alpha);
        g.shadow(cx - w / 2, cy - h / 2 + 3 * (1 - alpha), w, h, 8, 14, 0, 0, 4, 0x66_00_00_00);
        g.roundRect(cx - w / 2, cy - h / 2 + 3 * (1 - alpha), w, h, 8,
                AccentTheme.tint(0xF2161229));
        g.roundRectOutline(cx - w / 2, cy - h / 2 + 3 * (1 - alpha), w, h, 8, 1, 0x24FFFFFF);
        g.text(FontWeight.MEDIUM, text, cx, cy + 3 * (1 - alpha), 11, Palette.TEXT,
                HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        g.popAlpha();
    }

    /**
     * As done goes from 0 to 1, the number fades out and the gradient check disc scales from 55%
     * to full size; both show mid-transition.
     */
    private void badge(GuiPainter g, int i, float cx, float cy, float done) {
        g.ring(cx, cy, 11, 1.4f, Colors.lerp(0x33FFFFFF, 0xFF_FF_FF, done));
        if (done < 0.999f)
            g.text(FontWeight.SEMIBOLD, String.valueOf(i + 1), cx, cy + 0.5f, 11,
                    Colors.withAlpha(Palette.TEXT_2, 1 - done), HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        if (done > 0.01f) {
            float scale = 0.55f + 0.45f * done;
            g.pushAlpha(done);
            g.glowCircle(cx, cy, 11 * scale, 14, Colors.withAlpha(Palette.MAGENTA, 0.3f));
            g.roundRectGradient(cx - 11 * scale, cy - 11 * scale, 22 * scale, 22 * scale, 11 * scale,
                    135, Palette.INDIGO, Palette.MAGENTA);
            g.icon("check", cx, cy + 0.5f, 12 * scale, Palette.TEXT);
            g.popAlpha();
        }
    }

    /**
     * Compares squared distance with the squared radius (diameter²/4), so no square root is
     * needed.
     */
    private boolean onPhoto(float mx, float my) {
        float dx = mx - pcx, dy = my - pcy;
        return dx * dx + dy * dy <= diameter * diameter / 4;
    }

    /**
     * Also reached by clicking an empty photo circle; the flag it sets completes checklist step
     * one.
     */
    void openFolder() {
        ProfilePhoto.openFolder();
        openedFolder = true;
        SoundPlayer.play(UiSound.EXPAND);
    }

    @Override
    boolean mouseDown(float mx, float my, int button) {
        // Buttons are tested before the photo circle, so a click on a button never starts a drag.
        if (folder.hit(mx, my)) {
            openFolder();
            return true;
        }
        if (remove.hit(mx, my)) {
            ProfilePhoto.remove();
            SoundPlayer.play(UiSound.TOGGLE_OFF);
            return true;
        }
        if (reset.hit(mx, my) && ProfilePhoto.framedByHand()) {
            ProfilePhoto.resetFrame();
            ProfilePhoto.saveFrame();
            SoundPlayer.play(UiSound.CLICK);
            return true;
        }
        // Only button 0 starts a drag; with no photo, a click anywhere on the circle opens the
        // folder instead.
        if (button == 0 && onPhoto(mx, my)) {
            if (ProfilePhoto.present()) {
                dragging = true;
                dragged = false;
                lastX = mx;
                lastY = my;
            } else {
                openFolder();
            }
            return true;
        }
        return false;
    }

    @Override
    void mouseDrag(float mx, float my) {
        if (!dragging) return;
        // Pixel movement becomes a fraction of the diameter, so moving 89 pixels across the
        // 178-pixel circle passes 0.5.
        ProfilePhoto.pan((mx - lastX) / diameter, (my - lastY) / diameter);
        // Once any single move exceeds half a pixel in summed x and y distance, dragged stays true
        // until the next press.
        dragged |= Math.abs(mx - lastX) + Math.abs(my - lastY) > 0.5f;
        lastX = mx;
        lastY = my;
    }

    @Override
    void mouseUp(float mx, float my) {
        if (dragging) {
            dragging = false;
            // A press without movement leaves the saved frame untouched.
            if (dragged) ProfilePhoto.saveFrame();
        }
    }

    @Override
    boolean scroll(float mx, float my, double amount) {
        // Returns false with no photo or outside the circle, leaving the event unhandled.
        if (!ProfilePhoto.present() || !onPhoto(mx, my)) return false;
        // Each scroll unit multiplies zoom by 1.12, so an amount of -1 gives about 0.893. The
        // anchor is the pointer's offset from the centre as a fraction of the diameter.
        ProfilePhoto.zoom((float) Math.pow(1.12, amount),
                (mx - pcx) / diameter, (my - pcy) / diameter);
        ProfilePhoto.saveFrame();
        // Tick pitch rises with zoom: 0.9 plus 0.1 × zoomLevel / 4, so zoom 2 gives 0.95.
        SoundPlayer.play(UiSound.SLIDER_TICK, 0.9f + 0.1f * ProfilePhoto.zoomLevel() / 4);
        return true;
    }

    @Override
    void leave() {
        // Clears the drag without calling saveFrame, so the framing reached by an interrupted drag
        // is not saved here.
        dragging = false;
    }
}
