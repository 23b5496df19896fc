/*
 * Draws the final page across the whole screen and routes its exit clicks back to the screen. From
 * top to bottom, render lays out the personalised heading, the subtitle, the ID card, a burst of
 * sparks, the menu key hint and the exit buttons. Each of these is gated by its own cascade order
 * from in(). The card and the sparks share the avatar's centre through matching constants. The two
 * StartButton fields are drawn in render and hit-tested in mouseDown. Which buttons exist, and
 * what finish receives, depends on fromMenu, which is fixed at construction.
 */
package dev.bellevo.onboarding;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.photo.ProfilePhoto;
import dev.bellevo.module.Modules;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.texture.ImageTexture;
import dev.bellevo.i18n.Translator;
import dev.bellevo.profile.ProfilePage;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;

import org.jspecify.annotations.Nullable;

/** The closing step: a summary card holding the player's Bellevo ID and the settings they chose, followed by the
 * exits. From the first-launch flow it offers {@link #play} and {@link #open}; opened from the menu it offers only a
 * way back to Bellevo. */
final class CompletionStep extends OnboardingStep {
    /** Size of the ID card. */
    private static final float CARD_W = 420F, CARD_H = 168F;

    /** Number of motes in the burst around the avatar. */
    private static final int SPARKS = 30;

    /** Tilt of the orbital ring around the avatar. */
    private static final float TILT = -0.12F;

    /**
     * Brand image shared by all instances, loaded on the first render and reused after that;
     * card() reads it.
     */
    private static @Nullable ImageTexture mark;

    private final StartButton play = new StartButton();
    private final StartButton open = new StartButton();
    /** {@code true} when the guide was opened from the menu rather than the first-launch flow; only one exit is
     * shown then. */
    private final boolean fromMenu;

    CompletionStep(WelcomeScreen screen, boolean fromMenu) {
        // The eyebrow is empty, and render draws title() rather than the stored title, so the
        // heading carries the profile name.
        super(screen, "", "You're all set", "Everything is saved. You can change all of it later in Client and Profile.");
        this.fromMenu = fromMenu;
    }

    @Override
    boolean full() {
        return true;
    }

    @Override
    String title() {
        return "You're all set, " + Modules.PROFILE.displayName() + "!";
    }

    @Override
    void render(UiContext ui, float x, float y, float width, boolean interactive) {
        GuiPainter canvas = ui.canvas;
        if (mark == null) mark = ImageTexture.load("textures/brand/mark.png");

        float w = canvas.width(), h = canvas.height();
        float time = ui.time;
        float cx = w / 2F;
        // Centres the content block vertically but never lets it start above 70 px: at height 800,
        // top is 150; at 400, the centre rule gives −50 and 70 wins.
        float top = Math.max(70F, h * 0.5F - 250F);

        // Heading, subtitle and then the card, each a step later in the cascade.
        float head = in(time, 0);
        canvas.pushAlpha(head);
        String name = Modules.PROFILE.displayName();
        // Ellipsized to the screen width less 40 px per side, so a long display name cannot
        // overflow.
        canvas.text(FontWeight.BOLD, TextWrapper.ellipsize(FontWeight.BOLD, title(), 36F, w - 80F, 0F),
                cx, top + (1F - head) * 12F, 36F, Palette.TEXT, HorizontalAlign.CENTER, VerticalAlign.MIDDLE, -0.015F);
        canvas.popAlpha();

        float sub = in(time, 1);
        canvas.pushAlpha(sub);
        float paragraphW = Math.min(520F, w - 64F);
        canvas.paragraph(FontWeight.REGULAR, subtitle, cx - paragraphW / 2F, top + 30F + (1F - sub) * 10F, 14F,
                paragraphW, 1.45F, Palette.TEXT_2, HorizontalAlign.CENTER);
        canvas.popAlpha();

        float cardIn = in(time, 2);
        // The card slides up 16 px as it fades in; the key hint and the buttons are positioned
        // from cardY, so they follow that slide too.
        float cardY = top + 92F + (1F - cardIn) * 16F;
        canvas.pushAlpha(cardIn);
        float cardX = cx - CARD_W / 2F;
        // card() places the avatar centre at x + 30 + 46 and y + 96; the sparks call below repeats
        // those offsets, so both must change together.
        card(canvas, time, cardX, cardY, name);
        canvas.popAlpha();

        // The burst starts from the avatar's centre.
        sparks(canvas, time, cardX + 30F + 46F, cardY + 84F + 12F);

        float keyIn = in(time, 3);
        canvas.pushAlpha(keyIn);
        float keyY = cardY + CARD_H + 42F + (1F - keyIn) * 8F;

        String key = Widgets.keyName(EssentialsStep.menuKey());
        // Both halves are fetched through Translator.shown before the pause, so the measuring and
        // drawing below use exactly these strings.
        String before = Translator.shown("Press");
        String after = Translator.shown("to open Bellevo any time");
        Translator.pause();
        // A translation that starts with a comma sits closer to the key.
        float mid = after.startsWith(",") ? 2F : 10F;
        float beforeW = canvas.textWidth(FontWeight.MEDIUM, before, 13F);
        float afterW = canvas.textWidth(FontWeight.MEDIUM, after, 13F);
        // The keycap is at least 21 px wide; otherwise it is the key text plus 12 px of padding.
        float keyW = Math.max(21F, canvas.textWidth(FontWeight.SEMIBOLD, key, 11F) + 12F);
        // The whole line is centred as one run: the before text, a 10 px gap, the keycap, the
        // comma-aware gap, then the after text.
        float totalW = beforeW + 10F + keyW + mid + afterW;
        float kx = cx - totalW / 2F;
        canvas.text(FontWeight.MEDIUM, before, kx, keyY, 13F, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        canvas.glow(kx + beforeW + 10F, keyY - 10.5F, keyW, 21F, 6F, 12F, Colors.withAlpha(Palette.VIOLET, 0.30F));
        Widgets.keyCap(canvas, key, kx + beforeW + 10F, keyY, 11F, Palette.TEXT);
        canvas.text(FontWeight.MEDIUM, after, kx + beforeW + 10F + keyW + mid, keyY, 13F, Palette.TEXT_2,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        Translator.resume();
        canvas.popAlpha();

        float btnIn = in(time, 4);
        canvas.pushAlpha(btnIn);
        float btnY = keyY + 62F + (1F - btnIn) * 10F;
        float bh = 46F;
        // Buttons take input only once they are over 70% revealed.
        boolean hot = interactive && btnIn > 0.7F;

        if (fromMenu) {
            // Opened from the menu: a single button back to it.
            float openW = StartButton.width(canvas, "Back to Bellevo", null, "arrow-right", bh);
            open.render(ui, cx - openW / 2F, btnY, bh, "Back to Bellevo", null, "arrow-right", StartButton.Style.PRIMARY, true, hot);
        } else {
            float playW = StartButton.width(canvas, "Start playing", "play", null, bh);
            float openW = StartButton.width(canvas, "Open Bellevo", null, "arrow-right", bh);
            // Both buttons are centred together, with a 12 px gap between them.
            float total = playW + 12F + openW;
            float bx = cx - total / 2F;

            play.render(ui, bx, btnY, bh, "Start playing", "play", null, StartButton.Style.GLASS, true, hot);
            open.render(ui, bx + playW + 12F, btnY, bh, "Open Bellevo", null, "arrow-right", StartButton.Style.PRIMARY, true, hot);
        }
        canvas.popAlpha();
    }

    /** The ID card: a surface holding the Bellevo mark, the player's avatar inside the orbital ring, their name on a
     * gradient, and the chosen settings as chips. */
    private void card(GuiPainter canvas, float time, float x, float y, String name) {
        Widgets.surface(canvas, x, y, CARD_W, CARD_H, 22F, 0.45F, 0.5F);
        canvas.glowCircle(x + CARD_W / 4F, y + 100.8F, 40F, 120F, Colors.withAlpha(Palette.VIOLET, 0.14F));

        // Brand lockup.
        float markH = 15F;
        // The width follows the texture's aspect ratio at a fixed 15 px height.
        float markW = markH * mark.aspect();
        canvas.logo(mark, x + 24F, y + 26F - markH / 2F, markW, markH, Colors.withAlpha(0xFFFFFFFF, 0.85F));
        canvas.text(FontWeight.SEMIBOLD, "BELLEVO ID", x + 24F + markW + 8F, y + 26F, 9.5F, Palette.TEXT_3,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0.12F);

        // Identity: the avatar under the orbit.
        float avatar = 92F;
        float acx = x + 30F + avatar / 2F, acy = y + 84F + 12F;
        // For the 92 px avatar the ellipse radii are about 68 and 16.3 px, and its centre sits
        // 7.36 px below the avatar's.
        float ringRx = avatar * 0.74F, ringRy = ringRx * 0.24F, cy0 = acy + avatar * 0.08F;
        canvas.glowCircle(acx, acy, avatar / 2F, 26F, Colors.withAlpha(Palette.VIOLET, 0.30F));
        // The ring and moons are drawn twice, with the flag false and then true, around the photo:
        // the first pass lies beneath the avatar and the second over it.
        Painter.ring(canvas, acx, cy0, ringRx, ringRy, TILT, 0.9F, false, 1F);
        Painter.moons(canvas, acx, cy0, ringRx, ringRy, TILT, time, 0.9F, false, 2);
        ProfilePhoto.drawOrInitial(canvas, acx, acy, avatar, name);
        canvas.arc(acx, acy, avatar / 2F + 0.5F, 1.5F, -90F, 360F, Colors.withAlpha(Palette.PURPLE, 0.9F),
                Colors.withAlpha(Palette.MAGENTA, 0.5F), false);
        Painter.ring(canvas, acx, cy0, ringRx, ringRy, TILT, 0.9F, true, 1F);
        Painter.moons(canvas, acx, cy0, ringRx, ringRy, TILT, time, 0.9F, true, 2);

        // Name on its gradient, drawn untranslated since it is a proper noun.
        float tx = acx + avatar / 2F + 34F;
        // Text room runs from tx to 24 px inside the card's right edge; the name and orbit line
        // are ellipsized to it.
        float maxW = x + CARD_W - 24F - tx;
        Translator.pause();
        canvas.textGradient(FontWeight.SEMIBOLD, TextWrapper.ellipsize(FontWeight.SEMIBOLD, name, 24F, maxW, 0F),
                tx, acy - 14F, 24F, Palette.TEXT, AccentTheme.tint(0xFFE4D4FF), HorizontalAlign.LEFT, VerticalAlign.MIDDLE, -0.01F);
        Translator.resume();
        canvas.text(FontWeight.MEDIUM, TextWrapper.ellipsize(FontWeight.MEDIUM, ProfilePage.orbitLine(), 12F, maxW, 0F),
                tx, acy + 16F, 12F, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

        // Chosen settings as chips; a chip without a label is left out, and chips stop once the card is full.
        double scale = Modules.INTERFACE.scale.get().doubleValue();
        String[][] chips = {
                {"globe", Translator.russian() ? "Русский" : "English"},
                {"scaling", scale < 0.95 ? "Small" : scale > 1.1 ? "Large" : "Default"},
                {"venetian-mask", Modules.NICK_HIDER.enabled() ? "Streamer mode" : null}
        };
        float chipX = tx, chipY = acy + 46F;
        for (String[] chip : chips) {
            // A null label drops the chip, so Streamer mode appears only while that module is
            // enabled.
            if (chip[1] == null) continue;
            // The language chip shows its native name untranslated.
            boolean held = chip[0].equals("globe");
            if (held) Translator.pause();
            float cw = canvas.textWidth(FontWeight.MEDIUM, chip[1], 11F) + 36F;
            // A chip that would cross 20 px inside the card edge ends the row; the pause is
            // released before breaking so it stays paired.
            if (chipX + cw > x + CARD_W - 20F) {
                if (held) Translator.resume();
                break;
            }
            canvas.roundRect(chipX, chipY - 12F, cw, 24F, 12F, 0x10FFFFFF);
            canvas.roundRectOutline(chipX, chipY - 12F, cw, 24F, 12F, 1F, 0x1CFFFFFF);
            canvas.icon(chip[0], chipX + 14F, chipY, 11.5F, AccentTheme.tint(0xFFC9A6FF));
            canvas.text(FontWeight.MEDIUM, chip[1], chipX + 25F, chipY, 11F, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            if (held) Translator.resume();
            // The next chip starts 6 px after this one.
            chipX += cw + 6F;
        }
    }

    /** A burst from the avatar once the card lands: a soft ring that expands and fades, and a scatter of small glowing
     * motes with a little gravity. Positions come from a fixed hash, so the burst is the same every time; nothing is
     * drawn when motion is reduced. */
    private void sparks(GuiPainter canvas, float time, float ax, float ay) {
        float t = time - enteredAt - 0.25F; // let the card settle before the burst
        // The burst covers only 1.8 s of t, from 0.25 to 2.05 s after entry; outside that window
        // nothing is drawn.
        if (t <= 0F || t > 1.8F || MotionPreset.reduced()) return;
        float p = t / 1.8F;

        // The ring grows from 48 to 108 px over its first 0.9 s, while its stroke width and alpha
        // shrink linearly with p.
        float ringR = 48F + Easing.CUBIC_OUT.apply(Math.min(1F, t / 0.9F)) * 60F;
        canvas.ring(ax, ay, ringR, 2.2F * (1F - p), Colors.withAlpha(Palette.PINK, 0.55F * (1F - p)));

        for (int i = 0; i < SPARKS; i++) {
            // Each mote takes three consecutive hash seeds, i*3+101 to i*3+103, for angle, speed
            // and size, so the three values differ per mote yet repeat on every frame.
            float ang = Painter.hash(i * 3 + 101) * (6.2831855F);
            float speed = 70F + 150F * Painter.hash(i * 3 + 102);
            float dist = Easing.CUBIC_OUT.apply(Math.min(1F, t / 1.3F)) * speed;
            float sx = ax + (float) Math.cos(ang) * dist;
            // Vertical travel is flattened to 80%, and the gravity term adds t² × 14, about 45 px
            // at t = 1.8.
            float sy = ay + (float) Math.sin(ang) * dist * 0.8F + t * t * 14F; // gravity
            float size = 1.2F + 1.6F * Painter.hash(i * 3 + 103);
            // A quadratic fade: at p = 0.5 the alpha is 0.25.
            float a = (1F - p) * (1F - p);
            // Colours cycle pink, tinted lilac and white by index.
            int col = i % 3 == 0 ? Palette.PINK : i % 3 == 1 ? AccentTheme.tint(0xFFC9A6FF) : 0xFFFFFFFF;
            canvas.glowCircle(sx, sy, size, size * 5F, Colors.withAlpha(col, 0.40F * a));
            canvas.circle(sx, sy, size, Colors.withAlpha(col, a));
        }
    }

    @Override
    boolean mouseDown(float mx, float my, int button) {
        // The open button serves both Back to Bellevo and Open Bellevo; it passes true only in the
        // first-launch flow, while Start playing always passes false.
        if (open.hit(mx, my)) {
            screen.finish(!fromMenu);
            return true;
        }
        // Start playing is only shown outside the menu flow.
        if (!fromMenu && play.hit(mx, my)) {
            screen.finish(false);
            return true;
        }
        return false;
    }

}
