/*
 * A single-line text editor over a string owned by a TextModel, with selection, scrolling,
 * completion and color-code display. The owner calls render every frame and forwards mouseDown,
 * mouseDrag, mouseUp, keyPressed and charTyped. render records the time and geometry that hit
 * testing and indexAt rely on, so input handling assumes at least one prior paint. caret and
 * anchor are UTF-16 indices into the model string, and equal values mean no selection. Every
 * change goes through edit, which writes the model and reads it back so the caret follows whatever
 * value the model kept.
 */
package dev.bellevo.ui.widget;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.i18n.Translator;
import dev.bellevo.module.setting.TextSetting;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.text.StyledText;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

import java.util.Collection;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * An animated text input: magenta-rim focus glow, an auto-resizing selection and a
 * spring caret, horizontal scrolling, double-click select-all,
 * shift/ctrl/word navigation, and shell-style tab completion.
 */
public final class TextField {
	/** Owner read/write seam. */
	public interface TextModel {
		/**
		 * Read on every frame and every event; the field keeps no copy of the text.
		 */
		String get();
		void set(String value);
		/**
		 * Measured in UTF-16 chars by edit, not in code points.
		 */
		int maxLength();
		default @Nullable String placeholder() { return null; }
		/** Render as dots while unfocused (passwords). */
		default boolean masked() { return false; }
		/** Render color codes as their colors while unfocused. */
		default boolean colorCodes() { return false; }
	}

	public static final float HEIGHT = 32f;
	private static final float PAD = 12f;
	/**
	 * Width of the trailing icon hot zone; the leading icon reserves ICON - 2.
	 */
	private static final float ICON = 22f;
	private static final float SIZE = 12.5f;
	private static final String DOT = "•";

	private final TextModel model;

	private final Spring hover = Spring.smooth(0f);
	private final Spring focus = Spring.smooth(0f);
	/**
	 * Glides to the caret position while focused and is snapped while unfocused.
	 */
	private final Spring caretX = Spring.snappy(0f);
	/**
	 * render reads back its previous target to decide whether scrolling is needed; indexAt uses
	 * its current animated value.
	 */
	private final Spring scroll = Spring.snappy(0f);
	private final Spring iconHover = Spring.smooth(0f);
	/**
	 * Separate hover key for the clear icon, since the field itself is the key for the body hover.
	 */
	private final Object iconKey = new Object();

	private @Nullable Runnable onSubmit;
	private @Nullable Supplier<? extends Collection<String>> suggestions;

	private boolean focused;
	/**
	 * Leading icon name; when set it shifts the content right and suppresses the unfocused
	 * trailing icon.
	 */
	private @Nullable String lead;
	/**
	 * Set by a press that is not a double-click; cleared by mouseUp and blur.
	 */
	private boolean dragging;

	private int caret;   // caret index into the model string
	private int anchor;  // selection anchor ( == caret → no selection)

	/**
	 * Compared against ctx.time; focus, clicks, moves and edits reset it, so the caret holds solid
	 * for half a second.
	 */
	private float lastEdit = -10f; // for the blink phase
	/**
	 * Wall-clock millis of the last press on the field, used for double-click detection.
	 */
	private long lastClick;

	/** Time and geometry from the last render — hit testing without re-deriving the layout. */
	private float time, x, top, w;

	/**
	 * Adapter that forwards every call live to the setting.
	 */
	public TextField(final TextSetting setting) {
		this(new TextModel() {
			@Override public String get() { return setting.get(); }
			@Override public void set(final String value) { setting.set(value); }
			@Override public int maxLength() { return setting.maxLength(); }
			@Override
			public @Nullable String placeholder() { return setting.placeholder(); }
			@Override
			public boolean masked() { return setting.isMasked(); }
			@Override
			public boolean colorCodes() { return setting.hasColorCodes(); }
		});
	}

	public TextField(final TextModel model) {
		this.model = model;
	}

	/**
	 * Runs after Enter, Tab or keypad Enter submit; it is called after blur.
	 */
	public TextField onSubmit(final Runnable action) {
		this.onSubmit = action;
		return this;
	}

	public TextField suggestions(final Supplier<? extends Collection<String>> suggestions) {
		this.suggestions = suggestions;
		return this;
	}

	public boolean focused() {
		return this.focused;
	}

	public TextField icon(final String icon) {
		this.lead = icon;
		return this;
	}

	/**
	 * Changes only the selection; it does not focus the field.
	 */
	public void selectAll() {
		this.anchor = 0;
		this.caret = this.model.get().length();
	}

	/**
	 * Puts the caret at the end with nothing selected and restarts the solid caret phase.
	 */
	public void focus() {
		this.focused = true;
		this.caret = this.anchor = this.model.get().length();
		this.lastEdit = this.time;
	}

	/**
	 * Uses geometry from the last render.
	 */
	public boolean contains(final float mx, final float my) {
		return mx >= this.x && mx <= this.x + this.w && my >= this.top && my <= this.top + HEIGHT;
	}

	/**
	 * Collapses any selection onto the caret, so regaining focus by a click starts fresh.
	 */
	public void blur() {
		this.focused = false;
		this.dragging = false;
		this.anchor = this.caret;
	}

	/** Renders at ({@code x}, {@code cy}) with width {@code w}; {@code cy} is the center line. */
	public void render(final UiContext ctx, final float x, final float cy, final float w, final boolean interactive) {
		// Translation is paused for the field's whole paint.
		Translator.pause();
		// try/finally keeps pause and resume paired even if painting throws; the placeholder is
		// translated explicitly through Translator.tr.
		try {
			this.renderField(ctx, x, cy, w, interactive);
		} finally {
			Translator.resume();
		}
	}

	private void renderField(final UiContext ctx, final float x, final float cy, final float w, final boolean interactive) {
		final GuiPainter g = ctx.canvas;
		this.time = ctx.time;
		this.x = x;
		this.top = cy - HEIGHT / 2f;
		this.w = w;

		final String text = this.model.get();
		// The model may have been shortened elsewhere since the last event, so the indices are
		// clamped before substring calls use them.
		this.caret = Math.min(this.caret, text.length());
		this.anchor = Math.min(this.anchor, text.length());

		final boolean hovered = interactive && ctx.hover(this, x, this.top, w, HEIGHT, UiContext.CursorType.TEXT);
		final float h = this.hover.target(hovered ? 1f : 0f).update(MotionPreset.HOVER.dt(ctx.dt));
		final float f = this.focus.target(this.focused ? 1f : 0f).update(MotionPreset.TOGGLE.dt(ctx.dt));

		// Body: glass, brightening on hover; a violet wash + magenta rim when focused.
		if (f > 0.01f) g.glow(x, this.top, w, HEIGHT, 10f, 16f, Colors.withAlpha(Palette.MAGENTA, 0.20f * f));
		// The body color blends twice: idle to hover first, then toward the violet wash by focus.
		g.roundRect(x, this.top, w, HEIGHT, 10f, Colors.lerp(Colors.lerp(0x0DFFFFFF, 0x16FFFFFF, h), Colors.withAlpha(Palette.VIOLET, 0.17f), f));
		g.roundRectOutline(x, this.top, w, HEIGHT, 10f, 1f, Colors.lerp(Colors.lerp(0x1CFFFFFF, 0x30FFFFFF, h), Colors.withAlpha(Palette.MAGENTA, 0.7f), f));

		// Content region between the leading slot and the trailing clear icon.
		final float contentX = x + PAD + this.leadWidth();
		// Example: w = 200 with no leading icon gives 200 - 12 - 22 - 4 = 162 px of text room.
		final float contentW = w - PAD - ICON - 4f - this.leadWidth();

		final float caretPx = this.width(text.substring(0, this.caret));
		// Completion is offered only with the caret at the end and nothing selected.
		final String ghost = this.focused && this.caret == text.length() && this.anchor == this.caret
			? this.completion(text) : null;

		// Horizontal scroll to keep the caret in view — the spring retargets,
		// so movement glides instead of jumping by a step.
		float targetScroll = 0f;
		if (this.focused) {
			// Starting from the previous target means scroll only changes once the caret leaves
			// the view. Example: contentW 162, target 0 and caretPx 200 gives 200 - 162 + 2 = 40.
			// The final clamp pins short text at 0, because its upper bound is negative.
			targetScroll = this.scroll.target();
			if (caretPx - targetScroll > contentW - 2f) targetScroll = caretPx - contentW + 2f;
			else if (caretPx < targetScroll) targetScroll = caretPx;
			targetScroll = Math.max(0f, Math.min(targetScroll, this.width(text) - contentW + 2f));
		}
		// When unfocused the target is 0, so the text glides back to its start.
		final float scroll = this.scroll.target(targetScroll).update(MotionPreset.TOGGLE.dt(ctx.dt));

		g.pushClip(x + 4f + this.leadWidth(), this.top + 2f, contentW + PAD - 4f, HEIGHT - 4f);
		if (text.isEmpty()) {
			final String placeholder = this.model.placeholder();
			if (placeholder != null) {
				g.text(FontWeight.MEDIUM, Translator.tr(placeholder), contentX, cy, SIZE, Colors.withAlpha(Palette.TEXT_3, 0.9f - 0.3f * f), HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
			}
		} else if (!this.focused && this.model.masked()) {
			// Counts code points, so a surrogate pair shows as one dot; at most 28 dots are drawn.
			final int dots = Math.min(text.codePointCount(0, text.length()), 28);
			g.text(FontWeight.MEDIUM, DOT.repeat(dots), contentX, cy, SIZE, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0.12f);
		} else if (!this.focused && this.model.colorCodes()) {
			this.colored(g, text, contentX, cy);
		} else {
			// The selection is painted before the text so the glyphs stay on top of it.
			if (this.focused && this.anchor != this.caret) {
				final float a = this.width(text.substring(0, Math.min(this.anchor, this.caret)));
				final float b = this.width(text.substring(0, Math.max(this.anchor, this.caret)));
				g.roundRect(contentX - scroll + a - 1f, cy - 9f, b - a + 2f, 18f, 4f, Colors.withAlpha(Palette.PURPLE, 0.38f));
			}
			// The returned advance places the ghost completion right after the real text.
			final float advance = g.text(FontWeight.MEDIUM, text, contentX - scroll, cy, SIZE, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
			if (ghost != null) {
				g.text(FontWeight.MEDIUM, ghost, contentX - scroll + advance, cy, SIZE, Colors.withAlpha(Palette.TEXT_3, 0.85f), HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
			}
		}

		// Spring caret — holds solid ~half a second after an edit, then blinks calmly.
		if (this.focused) {
			final float cx = this.caretX.target(caretPx).update(MotionPreset.TOGGLE.dt(ctx.dt));
			final float since = ctx.time - this.lastEdit;
			// Solid for 0.5 s, then a cosine starting at full opacity and reaching 0 about 0.57 s
			// later, since cos(π) = -1 at (since - 0.5) × 5.5 = π.
			final float blink = since < 0.5f ? 1f : 0.5f + 0.5f * (float) Math.cos((since - 0.5f) * 5.5f);
			g.roundRect(contentX - scroll + cx - 0.75f, cy - 8f, 1.6f, 16f, 0.8f, Colors.withAlpha(Palette.MAGENTA, Math.max(0f, blink) * f));
		} else {
			// Keeps the caret from gliding in from a stale spot when focus returns.
			this.caretX.snap(caretPx);
		}
		g.popClip();

		if (this.lead != null) {
			g.icon(this.lead, x + PAD + 6f, cy, 13f, Colors.lerp(Palette.TEXT_3, Palette.TEXT_2, Math.max(h, f)));
		}

		// Trailing icon: clear × while focused and non-empty, otherwise eye-off for masked values or the pencil.
		final float ix = x + w - ICON / 2f - 6f;
		// The clear icon shows only while focused with text; mouseDown uses the same condition and
		// zone.
		final boolean clear = this.focused && !text.isEmpty();
		final boolean iconHovered = clear && interactive && ctx.hover(this.iconKey, ix - ICON / 2f, this.top, ICON, HEIGHT, UiContext.CursorType.HAND);
		final float ih = this.iconHover.target(iconHovered ? 1f : 0f).update(MotionPreset.HOVER.dt(ctx.dt));
		// Unfocused icons: eye-off for non-empty masked values, otherwise the pencil.
		final String icon = clear ? "x" : this.model.masked() && !text.isEmpty() ? "eye-off" : "pen-line";
		final int iconColor = clear
			? Colors.lerp(Palette.TEXT_3, Palette.TEXT, ih)
			: Colors.withAlpha(Palette.TEXT_3, 0.55f + 0.45f * h);
		if (clear && ih > 0.01f) g.circle(ix, cy, 9f, Colors.withAlpha(0xFFFFFFFF, 0.08f * ih));
		// With a leading icon set, only the clear icon is drawn on the right.
		if (clear || this.lead == null) g.icon(icon, ix, cy, clear ? 12f : 12.5f, iconColor);
	}

	/** Paints the value in the colors its color codes give. */
	private void colored(final GuiPainter g, final String text, float x, final float cy) {
		// With nothing parsed, the raw string is drawn dimmed so an empty styled result still
		// shows something.
		final StyledText styled = StyledText.parse(text);
		if (styled.isEmpty()) {
			g.text(FontWeight.MEDIUM, text, x, cy, SIZE, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
			return;
		}
		final String visible = styled.visible();
		int consumed = 0;
		// Groups consecutive positions that share a color into one draw. consumed counts code
		// points already drawn and is turned back into char offsets within visible. A negative rgb
		// falls back to the theme text color; any other value is forced opaque.
		for (int i = 0; i < styled.length(); ) {
			final int color = styled.rgb(i);
			int j = i + 1;
			while (j < styled.length() && styled.rgb(j) == color) j++;
			final int start = visible.offsetByCodePoints(0, consumed);
			consumed += j - i;
			final int argb = color < 0 ? Palette.TEXT : 0xFF000000 | color;
			x += g.text(FontWeight.MEDIUM, visible.substring(start, visible.offsetByCodePoints(0, consumed)), x, cy, SIZE, argb, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
			i = j;
		}
	}

	/**
	 * Returns the first suggestion, in collection order, that is longer than the text and starts
	 * with it ignoring case. Only the tail is returned, so the typed part keeps its casing: "mi"
	 * against "Minecraft" gives "necraft".
	 */
	private @Nullable String completion(final String text) {
		if (this.suggestions == null || text.isBlank()) return null;
		final String lower = text.toLowerCase(Locale.ROOT);
		for (final String s : this.suggestions.get()) {
			if (s.length() > text.length() && s.toLowerCase(Locale.ROOT).startsWith(lower)) {
				return s.substring(text.length());
			}
		}
		return null;
	}

	private float leadWidth() {
		return this.lead == null ? 0f : ICON - 2f;
	}

	private float width(final String s) {
		return FontWeight.MEDIUM.measure(s, SIZE, 0f);
	}

	/** Nearest caret index for screen x, via the measured prefix widths. */
	private int indexAt(final float mx) {
		// Converts screen x into a position relative to the content start at the current scroll.
		// It steps one code point at a time, so it never lands inside a surrogate pair; ties keep
		// the earlier index because the comparison is strict.
		final String text = this.model.get();
		final float local = mx - (this.x + PAD + this.leadWidth() - this.scroll.value());
		int best = 0;
		float bestDelta = Math.abs(local);
		for (int i = 0; i < text.length(); ) {
			i += Character.charCount(text.codePointAt(i));
			final float d = Math.abs(local - this.width(text.substring(0, i)));
			if (d < bestDelta) {
				bestDelta = d;
				best = i;
			}
		}
		return best;
	}

	/**
	 * A press outside the field blurs it and reports the event as unhandled.
	 */
	public boolean mouseDown(final float mx, final float my) {
		if (!this.contains(mx, my)) {
			this.blur();
			return false;
		}
		final String text = this.model.get();
		// Clear icon hot zone.
		final float ix = this.x + this.w - ICON / 2f - 6f;
		// Everything right of the clear icon's left edge clears the whole value instead of placing
		// the caret.
		if (this.focused && !text.isEmpty() && mx >= ix - ICON / 2f) {
			this.edit("", 0, text.length());
			SoundPlayer.play(UiSound.TOGGLE_OFF);
			return true;
		}
		final long now = System.currentTimeMillis();
		final boolean was = this.focused;
		this.focused = true;
		if (!was) SoundPlayer.play(UiSound.CLICK);
		// Only a second press within 320 ms on an already focused field selects everything; the
		// first press only focuses it.
		if (was && now - this.lastClick < 320L) {
			// Double-click: select all.
			this.anchor = 0;
			this.caret = text.length();
		} else {
			this.caret = this.indexAt(mx);
			// This is the same query keyPressed uses as its shift flag. Shift-clicking extends
			// from the existing anchor, but only if the field was already focused.
			if (!class_310.method_1551().method_74187() || !was) this.anchor = this.caret;
			this.dragging = true;
		}
		this.lastClick = now;
		this.lastEdit = this.time;
		return true;
	}

	public void mouseDrag(final float mx, final float my) {
		// Only the caret follows the drag; the anchor stays where the press put it.
		if (this.dragging && this.focused) this.caret = this.indexAt(mx);
	}

	public void mouseUp() {
		this.dragging = false;
	}

	/**
	 * Returns true for every key while focused, so keys it does not handle are still consumed.
	 */
	public boolean keyPressed(final int key) {
		if (!this.focused) return false;
		final class_310 mc = class_310.method_1551();
		final boolean ctrl = mc.method_74188();
		final boolean shift = mc.method_74187();
		final String text = this.model.get();
		final int lo = Math.min(this.anchor, this.caret);
		final int hi = Math.max(this.anchor, this.caret);
		// Computed before the switch, so Right and Tab accept exactly what was displayed.
		final String ghost = this.caret == text.length() && lo == hi ? this.completion(text) : null;
		switch (key) {
			case GLFW.GLFW_KEY_A -> {
				if (ctrl) {
					this.anchor = 0;
					this.caret = text.length();
				}
			}
			case GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_X -> {
				if (ctrl && lo != hi) {
					// Copies the selection through field_1774; X then removes it as well.
					mc.field_1774.method_1455(text.substring(lo, hi));
					if (key == GLFW.GLFW_KEY_X) this.edit("", lo, hi);
				}
			}
			case GLFW.GLFW_KEY_V -> {
				// The pasted string replaces the selection and is cut by edit to fit maxLength.
				if (ctrl) this.edit(mc.field_1774.method_1460(), lo, hi);
			}
			case GLFW.GLFW_KEY_BACKSPACE -> {
				// Without a selection, Backspace removes the previous code point, or back to
				// wordStart with Ctrl.
				if (lo != hi) this.edit("", lo, hi);
				else if (this.caret > 0) this.edit("", ctrl ? wordStart(text, this.caret) : text.offsetByCodePoints(this.caret, -1), this.caret);
			}
			case GLFW.GLFW_KEY_DELETE -> {
				if (lo != hi) this.edit("", lo, hi);
				else if (this.caret < text.length()) this.edit("", this.caret, ctrl ? wordEnd(text, this.caret) : text.offsetByCodePoints(this.caret, 1));
			}
			// Without Shift, an existing selection collapses to its left end; otherwise the caret
			// moves by a word or a code point.
			case GLFW.GLFW_KEY_LEFT -> this.move(lo != hi && !shift ? lo : ctrl ? wordStart(text, this.caret) : this.caret > 0 ? text.offsetByCodePoints(this.caret, -1) : 0, shift);
			case GLFW.GLFW_KEY_RIGHT -> {
				// A pending completion takes priority over caret movement.
				if (ghost != null) this.edit(ghost, text.length(), text.length());
				else this.move(lo != hi && !shift ? hi : ctrl ? wordEnd(text, this.caret) : this.caret < text.length() ? text.offsetByCodePoints(this.caret, 1) : text.length(), shift);
			}
			// Single-line field, so Up and Down act as Home and End.
			case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_HOME -> this.move(0, shift);
			case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_END -> this.move(text.length(), shift);
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_KP_ENTER -> {
				// Tab accepts a pending completion; otherwise all three submit.
				if (ghost != null && key == GLFW.GLFW_KEY_TAB) this.edit(ghost, text.length(), text.length());
				else {
					// Blurring comes before onSubmit, so the callback sees an unfocused field.
					this.blur();
					SoundPlayer.play(UiSound.CLICK);
					if (this.onSubmit != null) this.onSubmit.run();
				}
			}
			case GLFW.GLFW_KEY_ESCAPE -> {
				this.blur();
				SoundPlayer.play(UiSound.CLICK);
			}
			default -> {
			}
		}
		// Escape, submit and ignored keys all return true once the field is focused.
		return true;
	}

	public boolean charTyped(final int codepoint) {
		if (!this.focused) return false;
		// Control code points are swallowed without editing; anything else replaces the current
		// selection.
		if (!Character.isISOControl(codepoint)) this.edit(Character.toString(codepoint), Math.min(this.anchor, this.caret), Math.max(this.anchor, this.caret));
		return true;
	}

	/**
	 * Any caret motion restarts the solid caret phase.
	 */
	private void move(final int to, final boolean select) {
		this.caret = to;
		if (!select) this.anchor = to;
		this.lastEdit = this.time;
	}

	/** Replaces {@code [lo, hi)} with {@code inserted}, honoring the model's max length. */
	private void edit(String inserted, final int lo, final int hi) {
		final String text = this.model.get();
		// Space left once [lo, hi) is removed. Example: max 10, text 8, selection 2 gives room 4.
		final int room = this.model.maxLength() - (text.length() - (hi - lo));
		// Truncating to room chars drops one more when the cut would leave a lone high surrogate,
		// so a pair is never split.
		if (inserted.length() > room) inserted = room <= 0 ? "" : inserted.substring(0, Character.isHighSurrogate(inserted.charAt(room - 1)) ? room - 1 : room);
		// Nothing to insert and nothing to remove, such as typing into a full field, plays the
		// deny sound.
		if (inserted.isEmpty() && lo == hi) {
			SoundPlayer.play(UiSound.DENY);
			return;
		}
		final String next = text.substring(0, lo) + inserted + text.substring(hi);
		this.model.set(next);
		final String set = this.model.get();
		// If the model stored a shorter value than offered, the caret is pulled back by the
		// difference and clamped. Example: next has 12 chars, the model keeps 10, and lo +
		// inserted = 12 gives caret 10.
		this.caret = Math.max(0, Math.min(set.length(), lo + inserted.length() - (next.length() - set.length())));
		this.anchor = this.caret;
		this.lastEdit = this.time;
		// Deletions play the type sound at a slightly lower 0.9 pitch.
		SoundPlayer.play(UiSound.TYPE, inserted.isEmpty() ? 0.9f : 1f);
	}

	/** Ctrl+Left: skip separators, then the run before them. */
	private static int wordStart(final String s, int i) {
		while (i > 0 && !Character.isLetterOrDigit(s.charAt(i - 1))) i--;
		while (i > 0 && Character.isLetterOrDigit(s.charAt(i - 1))) i--;
		// Works per char, not per code point. Example: "foo bar" from index 7 skips the letters
		// back to 4; from 4 it skips the space, then "foo", to 0.
		return i;
	}

	private static int wordEnd(final String s, int i) {
		while (i < s.length() && !Character.isLetterOrDigit(s.charAt(i))) i++;
		while (i < s.length() && Character.isLetterOrDigit(s.charAt(i))) i++;
		// Mirror of wordStart: skips separators, then letters and digits, ending just after the
		// word.
		return i;
	}
}
