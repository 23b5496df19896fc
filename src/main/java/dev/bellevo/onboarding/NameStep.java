/*
 * Runs the onboarding step that sets the profile name. A text field reads and writes
 * Modules.PROFILE.name directly, and each render reads that setting back to redraw a preview card
 * showing the photo or initial, the name and the Minecraft name. Mouse and key events go to the
 * field, and typing a visible character focuses it first if needed. Entering the step focuses the
 * field, leaving blurs it and stores the trimmed name, and submitting the field advances the
 * screen. An empty name falls back to the Minecraft name in the preview.
 */
package dev.bellevo.onboarding;

import dev.bellevo.gfx.Colors;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.i18n.Translator;
import dev.bellevo.loader.fabric.visual.NickContract;
import dev.bellevo.module.Modules;
import dev.bellevo.photo.ProfilePhoto;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.ui.widget.TextField;

import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;

/** Sets what Bellevo (and its profile photo) calls you. */
final class NameStep extends OnboardingStep {

	/**
	 * The preview card is never wider than 420; on a narrower step it takes the full width.
	 */
	private static final float CARD_W = 420f;
	private static final float CARD_H = 104f;

	private final TextField field;
	/**
	 * lastName and editedAt drive the brief glow after an edit. editedAt starts far in the past,
	 * so no glow plays on the first frame.
	 */
	private String lastName = "";
	private float editedAt = -100f;

	NameStep(WelcomeScreen screen) {
		super(screen, "Your name", "What should we call you?", "Your profile shows this name and Bellevo greets you with it. Your Minecraft name stays the same.");
		// Every keystroke is stored in the profile setting at once, because the model reads and
		// writes that setting instead of holding its own copy.
		this.field = new TextField(new TextField.TextModel() {
			@Override
			public String get() {
				return Modules.PROFILE.name.get();
			}

			@Override
			public void set(String value) {
				Modules.PROFILE.name.set(value);
			}

			@Override
			public int maxLength() {
				return Modules.PROFILE.name.maxLength();
			}

			@Override
			public @Nullable String placeholder() {
				return "Type your name\u2026";
			}
		}).onSubmit(screen::next);
	}

	static String minecraftName() {
		// The name is passed through NickContract.plain before it is shown.
		return NickContract.plain(class_310.method_1551().method_1548().method_1676());
	}

	@Override
	void enter(float now) {
		super.enter(now);
		field.focus();
	}

	@Override
	void leave() {
		field.blur();
		// Only the stored value is trimmed here. Render trims its own copy every frame, so spaces
		// around the name never show in the preview while typing.
		Modules.PROFILE.name.set(Modules.PROFILE.name.get().trim());
	}

	@Override
	float height(float width) {
		return 192f;
	}

	@Override
	void render(UiContext ctx, float x, float y, float width, boolean interactive) {
		var canvas = ctx.canvas;
		float time = ctx.time;
		float cw = Math.min(width, CARD_W);
		// Centres the card: with a width of 600, cw is 420 and cx is x + 90.
		float cx = x + (width - cw) / 2f;

		String typed = Modules.PROFILE.name.get().trim();
		// Records when the trimmed name last changed, which restarts the glow below.
		if (!typed.equals(lastName)) {
			lastName = typed;
			editedAt = time;
		}
		String shown = typed.isEmpty() ? minecraftName() : typed;

		// A live preview of the profile photo: your initial appears as you type.
		float introA = in(time, 3);
		canvas.push();
		canvas.translate(0f, (1f - introA) * 14f);
		canvas.pushAlpha(introA);
		Widgets.surface(canvas, cx, y, cw, CARD_H, 22f, 0.35f, 0.35f);

		float a2 = 64f;
		// The photo is 64 across, centred 54 from the card's left edge and halfway down its 104
		// height.
		float ax = cx + 22f + a2 / 2f;
		float ay = y + CARD_H / 2f;
		canvas.glowCircle(ax, ay, a2 / 2f, 22f, Colors.withAlpha(Palette.VIOLET, 0.28f));
		ProfilePhoto.drawOrInitial(canvas, ax, ay, a2, shown);
		canvas.arc(ax, ay, a2 / 2f + 3.5f, 1.4f, -90f, 360f, Colors.withAlpha(Palette.PURPLE, 0.9f), Colors.withAlpha(Palette.MAGENTA, 0.5f), false);

		float tx = ax + a2 / 2f + 20f;
		// The text room runs from 20 past the photo's right side to a 22 margin. For a 420-wide
		// card that is 420 - 128 = 292.
		float room = cx + cw - 22f - tx;
		canvas.text(FontWeight.SEMIBOLD, "BELLEVO ID", tx, y + 28f, 9.5f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0.12f);
		// Names are drawn as they are, untranslated.
		Translator.pause();
		String name = TextWrapper.ellipsize(FontWeight.SEMIBOLD, shown, 22f, room, 0f);
		// The glow fades out linearly over half a second. At 0.2 s after an edit, bump is 0.6, so
		// the glow alpha is 0.45 × 0.6 = 0.27. The fallback name never glows.
		float bump = Math.max(0f, 1f - (time - editedAt) / 0.5f);
		if (bump > 0.01f && !typed.isEmpty()) {
			canvas.textGlow(FontWeight.SEMIBOLD, name, tx, y + 53f, 22f, Colors.withAlpha(Palette.MAGENTA, 0.45f * bump), HorizontalAlign.LEFT, VerticalAlign.MIDDLE, -0.01f, 2f, 6f);
		}
		// The fallback Minecraft name uses the dimmer TEXT_2, so it reads as a default rather than
		// typed text.
		canvas.text(FontWeight.SEMIBOLD, name, tx, y + 53f, 22f, typed.isEmpty() ? Palette.TEXT_2 : Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE, -0.01f);
		Translator.resume();
		// The label's width is kept so the untranslated name can follow right after it, ellipsized
		// to the room left but never to less than 20.
		float w1 = canvas.text(FontWeight.MEDIUM, "Minecraft", tx, y + 79f, 11.5f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
		Translator.pause();
		canvas.text(FontWeight.MEDIUM, "  \u00b7  " + TextWrapper.ellipsize(FontWeight.MEDIUM, minecraftName(), 11.5f, Math.max(20f, room - w1 - 20f), 0f), tx + w1, y + 79f, 11.5f, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
		Translator.resume();
		canvas.popAlpha();
		canvas.pop();

		float fa = in(time, 4);
		canvas.pushAlpha(fa);
		float fy = y + CARD_H + 22f + 16f + (1f - fa) * 10f;
		// The field takes input only after its fade passes 0.8, so clicks during the intro are
		// ignored.
		field.render(ctx, cx, fy, cw, interactive && fa > 0.8f);
		canvas.text(FontWeight.REGULAR, "Leave it empty to use your Minecraft name.", x + width / 2f, fy + 16f + 18f, 11.5f, Palette.TEXT_3, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
		canvas.popAlpha();
	}

	@Override
	boolean mouseDown(float mx, float my, int button) {
		// The button number is not passed on, so any mouse button reaches the field.
		return field.mouseDown(mx, my);
	}

	@Override
	void mouseDrag(float mx, float my) {
		field.mouseDrag(mx, my);
	}

	@Override
	void mouseUp(float mx, float my) {
		field.mouseUp();
	}

	@Override
	boolean keyPressed(int key) {
		return field.keyPressed(key);
	}

	@Override
	boolean charTyped(int codepoint) {
		// A printable key focuses the field and goes into it, so the user can simply start typing.
		// Whitespace and control characters never take focus this way.
		if (!field.focused() && !Character.isISOControl(codepoint) && !Character.isWhitespace(codepoint)) field.focus();
		return field.charTyped(codepoint);
	}

	@Override
	boolean capturesKeys() {
		return field.focused();
	}
}
