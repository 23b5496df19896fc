/*
 * Shows a popup list of actions at an anchor point, opening and closing with a spring, and runs an
 * item's action when it is clicked. The owner calls render each frame, which lays the menu out and
 * stores the rectangle that contains and mouseDown use. close starts the fade-out, and finished
 * tells the owner when the menu has faded enough to be dropped. Hover is tracked per row through
 * per-item keys, and a second spring slides a highlight between hovered rows.
 */
package dev.bellevo.config;

import java.util.List;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.gfx.Colors;

import org.jspecify.annotations.Nullable;

/** A popup menu anchored to a point. */
final class ContextMenu {
	/**
	 * The run action is invoked on click; danger rows are drawn in red, and hint, when set, is
	 * drawn right-aligned. The short constructor gives no hint and no danger.
	 */
	record MenuItem(String icon, String label, @Nullable String hint, boolean danger, Runnable run) {
		MenuItem(String icon, String label, Runnable run) {
			this(icon, label, null, false, run);
		}
	}

	private static final float WIDTH = 206f;
	private static final float ROW = 34f;
	private static final float PAD = 6f;

	private final List<MenuItem> items;
	private final Object[] keys;
	private final Spring open = new Spring(0f, 420f, 32f);
	private final Spring highlight = Spring.snappy(0f);
	private final float born;
	private final float ax, ay;

	private float x, y, h;
	private boolean fromRight, fromBelow, closing;
	private int hovered = -1;

	ContextMenu(float anchorX, float anchorY, List<MenuItem> items, float time) {
		this.ax = anchorX;
		this.ay = anchorY;
		this.items = items;
		this.born = time;
		// Keys are sized once here, so render assumes items keeps this size.
		keys = new Object[items.size()];
		for (int i = 0; i < keys.length; i++) keys[i] = new Object();
		open.target(1f);
		SoundPlayer.play(UiSound.EXPAND, 1.15f);
	}

	/**
	 * Only the first call retargets the spring to 0; later calls do nothing.
	 */
	void close() {
		if (!closing) {
			closing = true;
			open.target(0f);
		}
	}

	boolean closing() {
		return closing;
	}

	boolean finished() {
		// Below 0.02 the menu is nearly invisible, even though the spring may still be settling.
		return closing && open.value() < 0.02f;
	}

	void render(UiContext ui) {
		GuiPainter canvas = ui.canvas;
		float openAmount = Math.max(0f, Math.min(1f, open.update(MotionPreset.PANEL.dt(ui.dt))));
		h = items.size() * ROW + PAD * 2;
		// flip around the anchor so the menu stays on-screen
		fromRight = ax + WIDTH > canvas.width() - 12f;
		fromBelow = ay + h > canvas.height() - 12f;
		// E.g. an anchor at x 900 on a 1000-wide canvas gives 900 + 206 > 988, so the menu sits at
		// 694 and its right edge meets the anchor.
		x = fromRight ? ax - WIDTH : ax;
		y = fromBelow ? ay - h : ay;
		float pivotX = fromRight ? x + WIDTH : x;
		float pivotY = fromBelow ? y + h : y;
		canvas.push();
		// Scales from 90% to full size about the corner nearest the anchor.
		canvas.scaleAround(0.9f + 0.1f * Easing.CUBIC_OUT.apply(openAmount), pivotX, pivotY);
		canvas.pushAlpha(openAmount);
		canvas.shadow(x, y, WIDTH, h, 14f, 26f, 0, 0, 8f, 0x88000000);
		canvas.roundRect(x, y, WIDTH, h, 14f, AccentTheme.tint(0xF5141026));
		canvas.roundRectCorners(x, y, WIDTH, h, 14f, 0x0EFFFFFF, 0x08FFFFFF, 0x00FFFFFF, 0x02FFFFFF);
		canvas.roundRectOutline(x, y, WIDTH, h, 14f, 1f, 0x24FFFFFF);

		int over = -1;
		for (int i = 0; i < items.size(); i++) {
			float ry = y + PAD + i * ROW;
			// Hover is ignored while closing or below 80% open, so rows do not light up
			// mid-animation.
			if (!closing && openAmount > 0.8f && ui.hover(keys[i], x + PAD, ry, WIDTH - PAD * 2, ROW, UiContext.CursorType.HAND)) over = i;
		}
		// When hover starts from no row, the highlight jumps to that row rather than sliding from
		// a stale position; moving between rows keeps the slide.
		if (over != hovered && over >= 0 && hovered < 0) highlight.snap(over * ROW);
		hovered = over;
		if (hovered >= 0) {
			float hy = highlight.target(hovered * ROW).update(MotionPreset.HOVER.dt(ui.dt));
			MenuItem item = items.get(hovered);
			canvas.roundRect(x + PAD, y + PAD + hy, WIDTH - PAD * 2, ROW, 9f, item.danger() ? Colors.withAlpha(0xFFFF8BA7, 0.12f) : 0x14FFFFFF);
		}
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = items.get(i);
			// Rows cascade in: each starts 0.022 later than the one above and takes 0.28 of
			// CASCADE-scaled time to reach full alpha, rising 5 units into place.
			float age = (ui.time - born) * MotionPreset.CASCADE.speed() - i * 0.022f;
			float in = Easing.EMPHASIZED.apply(Math.max(0f, Math.min(1f, age / 0.28f)));
			float cy = y + PAD + i * ROW + ROW / 2f + (1f - in) * 5f;
			boolean lit = i == hovered;
			int color = item.danger() ? 0xFFFF8BA7 : lit ? Palette.TEXT : Palette.TEXT_2;
			canvas.pushAlpha(in);
			canvas.icon(item.icon(), x + PAD + 18f, cy, 14f, item.danger() ? 0xFFFF8BA7 : lit ? Palette.TEXT : Palette.TEXT_3);
			canvas.text(FontWeight.MEDIUM, item.label(), x + PAD + 36f, cy, 12.5f, color, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
			if (item.hint() != null)
				canvas.text(FontWeight.MEDIUM, item.hint(), x + WIDTH - PAD - 12f, cy, 10.5f, Palette.TEXT_3, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
			canvas.popAlpha();
		}
		canvas.popAlpha();
		canvas.pop();
	}

	boolean contains(float mx, float my) {
		return mx >= x && mx <= x + WIDTH && my >= y && my <= y + h;
	}

	void mouseDown(float mx, float my) {
		if (closing) return;
		if (contains(mx, my)) {
			// The cast truncates toward zero, so a click in the top padding counts as row 0, while
			// the bottom padding yields items.size() and is skipped.
			int i = (int) ((my - y - PAD) / ROW);
			if (i >= 0 && i < items.size()) {
				// The menu is set closing before the action runs, so the action sees this menu
				// already closing.
				close();
				items.get(i).run().run();
			}
		} else {
			// Clicking outside closes with a collapse sound; a click inside that matches no row
			// does nothing.
			close();
			SoundPlayer.play(UiSound.COLLAPSE, 1.1f);
		}
	}
}
