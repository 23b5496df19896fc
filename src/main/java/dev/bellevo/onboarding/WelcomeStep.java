/*
 * Draws the full-screen welcome stage, sized from the canvas rather than the given rectangle. It
 * shows the brand mark with blooms, a tilted ring and moons, a greeting that alternates between
 * two languages, the title, the subtitle and a start button. Each part's timing is measured from
 * enteredAt, and the bob, breathing and flare are switched off when reduced motion is set. A left
 * click on the button, or key code 32, advances the screen.
 */
package dev.bellevo.onboarding;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.gfx.Colors;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.texture.ImageTexture;
import dev.bellevo.i18n.Translator;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

import org.jspecify.annotations.Nullable;

/**
 * The welcome stage: the brand mark with its ring and moons, a cycling greeting, and the
 * button to begin.
 */
final class WelcomeStep extends OnboardingStep {

	private static final String[] GREETINGS = { "Welcome", "Добро пожаловать" };
	private static final float TILT = -0.10f;

	/**
	 * Loaded on the first render, then shared by every instance.
	 */
	private static @Nullable ImageTexture mark;
	private final StartButton start = new StartButton();

	WelcomeStep(WelcomeScreen screen) {
		super(screen, "", "Welcome to Bellevo", "A few quick questions and Bellevo is all yours. It takes about a minute.");
	}

	@Override
	boolean full() {
		return true;
	}

	@Override
	void render(UiContext ctx, float x, float y, float width, boolean interactive) {
		var canvas = ctx.canvas;
		if (mark == null) mark = ImageTexture.load("textures/brand/mark.png");

		float w = canvas.width();
		float h = canvas.height();
		float t = ctx.time;
		boolean calm = MotionPreset.reduced();
		float cx = w / 2f;

		// The mark is 15% of the canvas height, kept between 80 and 120. At a height of 600 it is
		// 90, which gives a ring radius of 139.5 and a vertical radius of about 30.7.
		float size = Math.max(80f, Math.min(120f, h * 0.15f));
		float markW = size * mark.aspect();
		float rx = size * 1.55f;
		float ay = rx * 0.22f;
		// The greeting position later subtracts this bob, so only the mark, blooms and ring move.
		float bob = calm ? 0f : (float) Math.sin(t * 1.1f) * 3.5f;
		float cy = h * 0.335f + bob;

		float a = in(t, 0);
		// The ring and moons grow in shortly after the step is entered.
		float pop = Easing.CUBIC_OUT.apply(Painter.clamp01((t - enteredAt - 0.15f) / 1.1f));

		// Soft blooms behind the mark: a slow breath, plus a single flare on entry.
		float breathe = calm ? 0.9f : 0.84f + 0.16f * (float) Math.sin(t * 1.3f);
		// A triangle pulse that is zero at entry, peaks 0.45 s later and is gone by 0.9 s. It
		// widens and brightens the outer bloom.
		float flare = calm ? 0f : Math.max(0f, 1f - Math.abs((t - enteredAt - 0.45f) / 0.45f));
		canvas.glowCircle(cx, cy, size * 0.5f, size * (1.4f + 0.6f * flare), Colors.withAlpha(AccentTheme.logoTint(0xFFD129F5), (0.22f * breathe + 0.20f * flare) * a));
		canvas.glowCircle(cx, cy, size * 0.28f, size * 0.80f, Colors.withAlpha(AccentTheme.logoTint(0xFF880FF9), 0.20f * a));
		float ringY = cy + size * 0.12f;
		// Ring and moons are drawn in two passes, before and after the mark.
		Painter.ring(canvas, cx, ringY, rx, ay, TILT, a, false, pop);
		Painter.moons(canvas, cx, ringY, rx, ay, TILT, t, a * pop, false, 3);
		// The mark grows from 84% to full size as its alpha rises.
		float markScale = 0.84f + 0.16f * a;
		canvas.push();
		canvas.scaleAround(markScale, cx, cy);
		canvas.logo(mark, cx - markW / 2f, cy - size / 2f, markW, size, Colors.withAlpha(0xFFFFFFFF, a));
		canvas.pop();
		Painter.ring(canvas, cx, ringY, rx, ay, TILT, a, true, pop);
		Painter.moons(canvas, cx, ringY, rx, ay, TILT, t, a * pop, true, 3);

		// The greeting cycles through GREETINGS, fading out and back in at each swap.
		float greetY = cy - bob + size / 2f + ay + 44f;
		float cycle = 3.4f;
		// The greeting clock starts 1.4 s after entry, offset by 0.5 s, so the first greeting
		// appears already at full strength. With reduced motion the clock is frozen at that point,
		// so only the first greeting shows.
		float secs = calm ? 0.5f / cycle : (Math.max(0f, t - enteredAt - 1.4f) + 0.5f) / cycle;
		int which = (int) Math.floor(secs) % GREETINGS.length;
		float along = (secs - (float) Math.floor(secs)) * cycle;
		// Each 3.4 s cycle fades in over its first 0.45 s and out over its last 0.45 s. At 4.4 s
		// after entry, secs is 3.5 / 3.4 ≈ 1.03, so the second greeting is 0.1 s in and sw ≈ 0.22.
		float sw = along > cycle - 0.45f ? 1f - (along - (cycle - 0.45f)) / 0.45f : Math.min(1f, along / 0.45f);
		// Greetings are shown as written, untranslated.
		Translator.pause();
		Painter.eyebrow(canvas, GREETINGS[which], cx, greetY + (1f - in(t, 1)) * 8f, in(t, 1) * Easing.SMOOTHSTEP.apply(sw));
		Translator.resume();

		float ta = in(t, 2);
		canvas.pushAlpha(ta);
		canvas.text(FontWeight.BOLD, title, cx, greetY + 40f + (1f - ta) * 12f, 40f, Palette.TEXT, HorizontalAlign.CENTER, VerticalAlign.MIDDLE, -0.015f);
		canvas.popAlpha();
		float sa = in(t, 3);
		canvas.pushAlpha(sa);
		// The subtitle wraps at 520 or at the canvas width less 64, whichever is smaller.
		float tw = Math.min(520f, w - 64f);
		canvas.paragraph(FontWeight.REGULAR, subtitle, cx - tw / 2f, greetY + 72f + (1f - sa) * 10f, 14.5f, tw, 1.45f, Palette.TEXT_2, HorizontalAlign.CENTER);
		canvas.popAlpha();

		// The button to begin.
		float ba = in(t, 4);
		float bh = 48f;
		String bl = "Get started";
		float bw = StartButton.width(canvas, bl, null, "arrow-right", bh);
		// bb is the button's vertical centre, because StartButton.render takes a centre line.
		float bb = greetY + 150f + (1f - ba) * 12f;
		canvas.pushAlpha(ba);
		start.render(ctx, cx - bw / 2f, bb, bh, bl, null, "arrow-right",
			StartButton.Style.PRIMARY, true, interactive && ba > 0.6f);
		canvas.text(FontWeight.MEDIUM, "or press Enter", cx, bb + bh / 2f + 22f, 11.5f, Palette.TEXT_3, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
		canvas.popAlpha();
	}

	@Override
	boolean mouseDown(float mx, float my, int button) {
		// Only the left button counts, and hit succeeds only on the frame the button was drawn.
		if (button == 0 && start.hit(mx, my)) {
			screen.next();
			return true;
		}
		return false;
	}

	@Override
	boolean keyPressed(int key) {
		// screen.next() is called only for key code 32, and its result becomes the handled flag.
		return key == 32 && screen.next();
	}
}
