/*
 * Lays out and paints a right-anchored grid of slot cells for a NumberSetting, and turns clicks
 * back into setting values. render must run before mouseDown, because it fills cellX, cellY, cellW
 * and the cell size that mouseDown hit-tests against. Before the first paint every width is 0, so
 * no click can hit. Index 0 of the geometry and hover arrays is the Auto cell and index v is slot
 * v. The three pill springs chase the selected index's cell each frame, and the selected index is
 * always re-read from the setting rather than stored.
 */
package dev.bellevo.ui.widget;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.module.setting.NumberSetting;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

import net.minecraft.class_3532;

/**
 * The animated slot grid used by value settings: a hotbar row (1-9) plus an
 * optional detached {@code Auto} cell when the range allows "auto" (min &lt; 1),
 * and three inventory rows above it for inventory-slot ranges. One violet value pill
 * <em>morphs</em> between cells and back to {@code Auto} — springs drive its
 * position and width, so it stretches toward the target instead of translating.
 *
 * <p>The selected value is the setting's value: 0 for {@code Auto}, otherwise the
 * slot number.
 */
public final class SlotGrid {
	/** Hotbar cell size at full width — below this the cells shrink to fit. */
	public static final float CELL = 22f;
	/**
	 * Lower bound that fit passes along with CELL when squeezing columns.
	 */
	private static final float MIN_CELL = 14f;
	/**
	 * Spacing between columns, and between the three inventory rows.
	 */
	private static final float GAP = 4f;
	/**
	 * Extra vertical space separating the inventory island from the hotbar row below it.
	 */
	private static final float HOTBAR_GAP = 7f;
	/**
	 * Width of the Auto cell; it and AUTO_GAP are counted by fit and width only when auto is true.
	 */
	private static final float AUTO_W = 44f;
	private static final float AUTO_GAP = 8f;
	private static final float RADIUS = 6f;
	/** Dot color for marked slots. */
	private static final int GOLD = 0xFFFFD27A;

	private final NumberSetting setting;
	/**
	 * True when the setting's minimum is below 1; every loop then starts at index 0, so the Auto
	 * cell is painted and clickable.
	 */
	private final boolean auto;
	private final boolean inventory;
	/**
	 * Highest slot value: 36 for inventory ranges, otherwise 9.
	 */
	private final int count;

	/**
	 * Pill geometry springs; they are retargeted every render and snapped once on the first paint.
	 */
	private final Spring highlightX = Spring.snappy(0f);
	private final Spring highlightY = Spring.snappy(0f);
	private final Spring highlightW = Spring.snappy(0f);
	/**
	 * One hover spring per index 0..count, including index 0 even when Auto is absent.
	 */
	private final Spring[] hover;
	private final float[] cellX, cellY, cellW;
	/** Cell size from the last render — {@link #mouseDown} hit-tests against it. */
	private float cell = CELL;
	/**
	 * Makes the first render snap the pill instead of sliding it in from 0.
	 */
	private boolean first = true;

	/**
	 * All per-index arrays are sized count + 1, so index 0 stays reserved for Auto whether or not
	 * it is shown.
	 */
	public SlotGrid(final NumberSetting setting) {
		this.setting = setting;
		this.auto = setting.min() < 1;
		this.inventory = setting.slots() == NumberSetting.Slots.INVENTORY;
		this.count = this.inventory ? 36 : 9;
		this.hover = new Spring[this.count + 1];
		for (int i = 0; i < this.hover.length; i++) this.hover[i] = Spring.smooth(0f);
		this.cellX = new float[this.count + 1];
		this.cellY = new float[this.count + 1];
		this.cellW = new float[this.count + 1];
	}

	/** Cell width that squeezes the 9-column grid to fit {@code room} (capped at {@link #CELL}). */
	public float fit(final float room) {
		// Fixed width that does not scale with the cell: the Auto cell plus its gap, and the eight
		// column gaps. With auto, fixed = 44 + 8 + 32 = 84, so a room of 300 gives (300 - 84) / 9
		// = 24 before the MIN_CELL and CELL bounds are applied.
		final float fixed = (this.auto ? AUTO_W + AUTO_GAP : 0f) + 8f * GAP;
		return class_3532.method_15363((room - fixed) / 9f, MIN_CELL, CELL);
	}

	/** Total width at the given cell width, including the Auto cell when present. */
	public float width(final float cell) {
		// Mirrors fit. With auto and cell 22: 52 + 198 + 32 = 282. render's cols leaves out the
		// Auto part, because Auto is placed to the left of gridX.
		return (this.auto ? AUTO_W + AUTO_GAP : 0f) + 9f * cell + 8f * GAP;
	}

	/** Total height: value cells plus (inventory only) the 3-row island and its gap. */
	public float height(final float cell) {
		// Inventory layout is three island rows plus a hotbar row, two row gaps and the hotbar
		// gap; at cell 22 that is 88 + 8 + 7 = 103.
		return this.inventory ? cell * 4f + 2f * GAP + HOTBAR_GAP : cell;
	}

	public void render(final UiContext ctx, final float right, final float top, final float cell, final boolean interactive) {
		final GuiPainter g = ctx.canvas;
		this.cell = cell;
		// Width of the 9-column flow only; the Auto cell extends further left, so the full span
		// still equals width(cell).
		final float cols = cell * 9f + 8f * GAP;
		// Anchored to the right edge.
		final float gridX = right - cols;
		// The hotbar row sits under the island; for hotbar-only ranges it is the top line.
		final float hotY = this.inventory ? top + cell * 3f + 2f * GAP + HOTBAR_GAP : top;

		// Value cells: the detached Auto cell sits left of the grid, everything else in the 9-col flow.
		this.cellX[0] = gridX - AUTO_GAP - AUTO_W;
		this.cellY[0] = hotY;
		this.cellW[0] = AUTO_W;
		for (int v = 1; v <= this.count; v++) {
			// Values 1-9 fill the hotbar columns. Values 10-36 wrap into three rows of nine from
			// the top. Example: v = 20 gives column (20 - 10) % 9 = 1 and row (20 - 10) / 9 = 1,
			// so y = top + cell + GAP.
			final int hb = v <= 9 ? v - 1 : (v - 10) % 9;
			this.cellX[v] = gridX + hb * (cell + GAP);
			this.cellY[v] = v <= 9 ? hotY : top + ((v - 10) / 9) * (cell + GAP);
			this.cellW[v] = cell;
		}

		// The morphing pill — springs to the target cell (0 = Auto), snapping on first paint.
		final int selected = this.selected();
		// Snapping on the first paint lets a freshly built grid show the current value without
		// animating.
		if (this.first) {
			this.highlightX.snap(this.cellX[selected]);
			this.highlightY.snap(this.cellY[selected]);
			this.highlightW.snap(this.cellW[selected]);
			this.first = false;
		}
		// The targets are reset every frame, so a value changed elsewhere also moves the pill.
		final float hx = this.highlightX.target(this.cellX[selected]).update(MotionPreset.TOGGLE.dt(ctx.dt));
		final float hy = this.highlightY.target(this.cellY[selected]).update(MotionPreset.TOGGLE.dt(ctx.dt));
		final float hw = this.highlightW.target(this.cellW[selected]).update(MotionPreset.TOGGLE.dt(ctx.dt));

		// Cells + hover.
		final float[] hv = new float[this.count + 1];
		// Starting at 1 without Auto means index 0 is never hovered, painted or labelled.
		for (int v = this.auto ? 0 : 1; v <= this.count; v++) {
			final float x = this.cellX[v], y = this.cellY[v], w = this.cellW[v];
			final boolean over = interactive && ctx.hover(this.hover[v], x, y, w, cell, UiContext.CursorType.HAND);
			// Hover only eases toward 1 off the selected cell, so the cell under the pill never
			// brightens.
			final float h = this.hover[v].target(over && v != selected ? 1f : 0f).update(MotionPreset.HOVER.dt(ctx.dt));
			hv[v] = h;
			final float r = v == 0 ? cell / 2f : RADIUS;   // Auto is a pill
			g.roundRect(x, y, w, cell, r, Colors.lerp(0x12FFFFFF, 0x24FFFFFF, h));
			g.roundRectOutline(x, y, w, cell, r, 1f, Colors.lerp(0x14FFFFFF, Colors.withAlpha(Palette.PURPLE, 0.55f), h));
		}

		// The pill, on top of the cells it covers.
		final float pr = selected == 0 ? cell / 2f : RADIUS;
		g.glow(hx, hy, hw, cell, pr, 12f, Colors.withAlpha(Palette.VIOLET, 0.3f));
		g.roundRectGradient(hx, hy, hw, cell, pr, 0f, Palette.INDIGO, Palette.PURPLE);
		g.roundRectCorners(hx, hy, hw, cell, pr, 0x2AFFFFFF, 0x2AFFFFFF, 0xFFFFFF, 0xFFFFFF);

		// Labels and marks on top of the pill; numbers only on the hotbar row.
		for (int v = this.auto ? 0 : 1; v <= this.count; v++) {
			final float x = this.cellX[v], y = this.cellY[v], w = this.cellW[v];
			if (v == 0) {
				// The Auto label stays at full text color while selected; otherwise it brightens
				// with hover.
				final int color = selected == 0 ? Palette.TEXT : Colors.lerp(Palette.TEXT_2, Palette.TEXT, hv[0]);
				g.text(FontWeight.MEDIUM, "Auto", x + w / 2f, y + cell / 2f, 11.5f, color, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
				continue;
			}
			// Inventory rows carry no numbers, only the optional gold dot.
			if (v <= 9) {
				final int color = v == selected ? Palette.TEXT : Colors.lerp(Palette.TEXT_3, Palette.TEXT_2, hv[v]);
				g.text(FontWeight.MEDIUM, Integer.toString(v), x + w / 2f, y + cell / 2f, Math.min(10.5f, cell * 0.5f), color, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
			}
			// Gold dot on marked slots.
			if (this.setting.marked(v - 1)) {
				// The setting's marks are zero-based, hence v - 1. The dot shrinks with the cell:
				// radius 2.2 at cell 22, 1.4 at MIN_CELL.
				g.circle(x + w - 4.5f, y + 4.5f, Math.min(2.2f, cell * 0.1f), GOLD);
			}
		}
	}

	/** @return true when the click landed on the grid (selection may have changed). */
	public boolean mouseDown(final float mx, final float my) {
		// Uses the geometry stored by the last render, so it hit-tests exactly what was drawn.
		for (int v = this.auto ? 0 : 1; v <= this.count; v++) {
			if (mx >= this.cellX[v] && mx < this.cellX[v] + this.cellW[v] && my >= this.cellY[v] && my < this.cellY[v] + this.cell) {
				// Clicking the already selected cell still consumes the click, but writes nothing
				// and plays no sound.
				if (v != this.selected()) {
					// Auto writes 0; any other cell writes its slot number.
					this.setting.set((double) v);
					SoundPlayer.play(UiSound.TAB);
				}
				return true;
			}
		}
		return false;
	}

	private int selected() {
		// Passes the setting's integer value with the range ends (0 with Auto, otherwise 1) and
		// count, giving an index that is used directly into the cell arrays.
		return class_3532.method_15340(this.setting.intValue(), this.auto ? 0 : 1, this.count);
	}
}
