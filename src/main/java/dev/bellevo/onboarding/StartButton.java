/*
 * Draws a pill button each frame and records the rectangle and frame number it was drawn at, so
 * hit tests clicks only against what is on screen now. render sizes itself with the static width
 * method, so callers can measure a button before placing it. Two springs smooth the hover and
 * usable states between frames. The usable spring dims the whole button toward 40%, and the hover
 * spring drives each style's colours and the trailing icon's nudge.
 */
package dev.bellevo.onboarding;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

import org.jspecify.annotations.Nullable;

/**
 * A pill-shaped button with an optional leading and trailing icon, in one of four
 * {@link Style styles}.
 *
 * <p>A hit-tested control rather than a widget: it remembers its rectangle from the frame
 * that drew it.
 */
final class StartButton {

	enum Style {
		/** The filled brand gradient, for the main action. */
		PRIMARY,
		/** An accent-tinted fill with a gradient outline. */
		ACCENT,
		/** A faint glass fill with an outline. */
		GLASS,
		/** No fill until hovered. */
		GHOST
	}

	private static final float SIZE = 13f;

	private final Spring hover = Spring.smooth(0f);
	private final Spring enabled = Spring.smooth(1f);

	private float x;
	private float top;
	private float w;
	private float h;
	private boolean active;
	/**
	 * Frame number of the last render. The value -1 means never drawn, so hit fails before the
	 * first render.
	 */
	private long drawn = -1L;

	/** Full width for a label with an optional leading and trailing icon at the chosen height. */
	static float width(GuiPainter canvas, String label, @Nullable String lead, @Nullable String trail, float height) {
		// An empty label gives a square whose side is the height, sized for a lone icon.
		if (label.isEmpty()) return height;
		float pad = height * 0.5f;
		// Half the height pads each side, plus room for the icons. At height 48 with a 70-wide
		// label and a trailing icon, the width is 24 × 2 + 70 + 20 = 138.
		return pad * 2f + canvas.textWidth(FontWeight.SEMIBOLD, label, SIZE)
			+ (lead != null ? 22 : 0) + (trail != null ? 20 : 0);
	}

	/** Renders with its left edge at {@code x}, centred on {@code cy}. Returns the width it used. */
	float render(UiContext ctx, float x, float cy, float height, String label, @Nullable String lead,
		@Nullable String trail, Style style, boolean usable, boolean interactive) {
		var canvas = ctx.canvas;
		this.w = width(canvas, label, lead, trail, height);
		this.h = height;
		this.x = x;
		this.top = cy - height / 2f;
		// A button that is not usable is never hovered or hit, even when the screen is
		// interactive.
		this.active = interactive && usable;
		drawn = GuiRenderer.get().frame();

		boolean over = active && ctx.hover(this, this.x, this.top, this.w, this.h, UiContext.CursorType.HAND);
		float hv = hover.target(over ? 1f : 0f).update(MotionPreset.HOVER.dt(ctx.dt));
		float en = enabled.target(usable ? 1f : 0f).update(MotionPreset.TOGGLE.dt(ctx.dt));
		float r = height / 2f;
		// A disabled button fades to 40% opacity. Both return paths below pop this alpha to keep
		// the stack balanced.
		canvas.pushAlpha(0.40f + 0.60f * en);

		switch (style) {
			case PRIMARY -> {
				// A violet glow under the brand gradient, shifting toward magenta on hover.
				canvas.glow(x, top, w, h, r, 18f + 6f * hv, Colors.withAlpha(Palette.VIOLET, (0.26f + 0.22f * hv) * en));
				canvas.roundRectGradient(x, top, w, h, r, 0f,
					Colors.lerp(Palette.INDIGO, AccentTheme.tint(0xFF7A2BF5), hv),
					Colors.lerp(Palette.PURPLE, Palette.MAGENTA, hv * 0.7f));
				canvas.roundRectCorners(x, top, w, h, r, 0x33FF_FFFF, 0x26FF_FFFF, 0x00FF_FFFF, 0x00FF_FFFF);
				canvas.roundRectOutline(x, top, w, h, r, 1f, 0x38FFFFFF);
			}
			case ACCENT -> {
				// An accent-tinted fill that brightens on hover.
				if (hv > 0.01f) canvas.glow(x, top, w, h, r, 16f, Colors.withAlpha(Palette.VIOLET, 0.22f * hv));
				canvas.roundRectGradient(x, top, w, h, r, 0f,
					Colors.lerp(AccentTheme.tint(0x2A2B1B52), AccentTheme.tint(0x4034206A), hv),
					Colors.lerp(AccentTheme.tint(0x221A1030), AccentTheme.tint(0x34261750), hv));
				canvas.roundRectOutlineGradient(x, top, w, h, r, 1f, 0f,
					Colors.withAlpha(Palette.PURPLE, 0.55f + 0.35f * hv),
					Colors.withAlpha(Palette.MAGENTA, 0.35f + 0.45f * hv));
			}
			case GLASS -> {
				canvas.roundRect(x, top, w, h, r, Colors.lerp(0x10FFFFFF, 0x1CFFFFFF, hv));
				canvas.roundRectOutline(x, top, w, h, r, 1f, Colors.lerp(0x1CFFFFFF, 0x36FFFFFF, hv));
			}
			case GHOST -> {
				if (hv > 0.01f) canvas.roundRect(x, top, w, h, r, Colors.withAlpha(0xFFFFFFFF, 0.07f * hv));
			}
		}

		int color = style == Style.GHOST ? Colors.lerp(Palette.TEXT_2, Palette.TEXT, hv) : Palette.TEXT;
		float inset = height * 0.5f;
		float ix = x + inset;
		// An icon-only button centres its lead icon and draws no label or trailing icon.
		if (label.isEmpty() && lead != null) {
			canvas.icon(lead, x + w / 2f, cy, 15f, color);
			canvas.popAlpha();
			return w;
		}
		if (lead != null) {
			canvas.icon(lead, ix + 7f, cy, 14f, color);
			// This 22 matches the lead allowance in width, which keeps the label inside the
			// measured pill.
			ix += 22f;
		}
		canvas.text(FontWeight.SEMIBOLD, label, ix, cy, SIZE, color, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
		if (trail != null) {
			// On hover the trailing icon slides up to 2.5 pixels. It moves left for names starting
			// with arrow-left or chevron-left and right for all others.
			float nudge = trail.startsWith("arrow-left") || trail.startsWith("chevron-left") ? -2.5f * hv : 2.5f * hv;
			canvas.icon(trail, x + w - inset - 7f + nudge, cy, 14f, color);
		}
		canvas.popAlpha();
		return w;
	}

	/** The current hover progress, 0 to 1. */
	float hover() {
		return hover.value();
	}

	/** The width the last {@link #render} used. */
	float width() {
		return w;
	}

	/** Only a button drawn this frame can be hit. */
	boolean hit(float mx, float my) {
		// The frame check stops a button that was not drawn this frame from catching clicks at its
		// old position.
		return active && drawn == GuiRenderer.get().frame()
			&& mx >= x && mx <= x + w && my >= top && my <= top + h;
	}
}
