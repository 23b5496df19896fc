/*
 * Draws the bar that shows which saved config is active and turns clicks on it into an Action for
 * the caller. render must run before mouseDown, thumbRect and saveButton, because it stores the
 * bar rectangle, the hover-over-name flag and the button positions that they read. One spring
 * follows whether ConfigStore reports unsaved changes and crossfades a "saved" message against the
 * Save, Undo and Save-as-new buttons. A second spring crossfades the name when the active entry
 * changes, and saved records the time of the last save for a brief "Saved" wording.
 */
package dev.bellevo.config;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.i18n.Translator;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.l.ui.UiContext;

import org.jspecify.annotations.Nullable;

/** The overlaid “which config” bar. */
final class ConfigBar {
	static final float HEIGHT = 68f;
	private static final float THUMB = 44f;

	enum Action { NONE, SAVE, REVERT, SAVE_AS_NEW, OPEN }

	private final Painter.Button save = new Painter.Button();
	private final Painter.Button revert = new Painter.Button();
	private final Painter.Button saveAsNew = new Painter.Button();
	private final Spring changed = Spring.smooth(0f);
	private final Spring hover = Spring.smooth(0f);
	private final Object key = new Object();

	private float x, barY, barWidth;
	/**
	 * Kept far in the past until saved is called, so render's 2.2-unit "Saved" window stays closed
	 * at start-up for non-negative ui.time.
	 */
	private float savedAt = -100;

	void saved(float time) {
		savedAt = time;
	}

	void render(UiContext ui, float x, float y, float w, float appear, boolean interactive) {
		this.x = x;
		this.barY = y;
		this.barWidth = w;
		GuiPainter canvas = ui.canvas;
		Config active = ConfigStore.active();
		int unsaved = active == null ? 0 : ConfigStore.unsavedChanges();
		// While the bar is less than half faded in, the change spring jumps straight to its
		// target, so the bar never appears stuck between the saved and unsaved layouts.
		if (appear < 0.5f) changed.snap(unsaved > 0 ? 1f : 0f);
		float ch = changed.target(unsaved > 0 ? 1f : 0f).update(MotionPreset.TOGGLE.dt(ui.dt));
		// restart the crossfade whenever the active config changes
		if (to != active) {
			from = to;
			to = active;
			morph.snap(0f).target(1f);
		}
		float mix = morph.update(MotionPreset.PANEL.dt(ui.dt));

		// The last argument grows from 0.12 with nothing unsaved to 0.50 once ch reaches 1.
		Widgets.surface(canvas, x, y, w, HEIGHT, 20f, 0.25f, 0.12f + 0.38f * ch);

		float cy = y + HEIGHT / 2f;
		float tx = x + 12f;
		// The name hot zone is the left half of the bar, capped at 420 wide; mouseDown reads this
		// flag to return OPEN, so it is only set when interactive and a config is active.
		overName = interactive && active != null
				&& ui.hover(key, x, y, Math.min(w * 0.5f, 420f), HEIGHT, UiContext.CursorType.HAND);
		float hv = hover.target(overName ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
		if (active != null) thumb(ui, canvas, active, tx, cy - THUMB / 2f, hv);
		else {
			canvas.roundRect(tx, cy - THUMB / 2f, THUMB, THUMB, 13f, 0x10FFFFFF);
			canvas.roundRectOutline(tx, cy - THUMB / 2f, THUMB, THUMB, 13f, 1f, 0x1CFFFFFF);
			canvas.icon("layers", tx + THUMB / 2f, cy, 19f, Palette.TEXT_2);
		}

		float nx = tx + THUMB + 14f;
		float nameW = Math.min(w * 0.42f, 380f);

		// name + status crossfade
		float nm = Math.min(1f, mix * 1.4f);
		// nm reaches 1 when mix is about 0.71, so the name swap finishes before the spring
		// settles; e.g. mix 0.5 gives nm 0.7, drawing the old name 4.2 above rest at alpha 0.3 and
		// the new one 1.8 below rest at alpha 0.7.
		if (from != to && nm < 1f) name(canvas, from, nx, cy - 9f - nm * 6f, nameW, 1f - nm);
		name(canvas, active, nx, cy - 9f + (1f - nm) * 6f, nameW, nm);

		String status;
		if (active == null) status = "Not saved as a config yet";
		else if (unsaved > 0) status = Translator.tr("In use") + "  ·  " + Translator.tr(unsaved + (unsaved == 1 ? " change not saved" : " changes not saved"));
		else status = Translator.tr("In use") + "  ·  " + Translator.tr(Painter.modules(active.moduleCount()));
		float sy = cy + 11f;
		// The accent dot appears only with unsaved changes, and the status text slides right by up
		// to 12 as ch grows to make room for it.
		if (active != null && unsaved > 0) {
			canvas.circle(nx + 3f, sy, 2.8f, Colors.withAlpha(AccentTheme.tint(0xFFE4C9FF), ch));
			nx += 12f * ch;
		}
		canvas.text(FontWeight.REGULAR, TextWrapper.ellipsize(FontWeight.REGULAR, status, 11.5f, nameW, 0),
				nx, sy, 11.5f,
				Colors.lerp(Palette.TEXT_2, Colors.lerp(Palette.TEXT_2, AccentTheme.tint(0xFFE4C9FF), 0.7f), ch),
				HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

		// right side
		float right = x + w - 14f;
		// With no active config only one primary button is drawn and the other two are marked not
		// shown; mouseDown maps a click on it to SAVE_AS_NEW.
		if (active == null) {
			revert.shown = saveAsNew.shown = false;
			float bw = Painter.Button.width(canvas, "save", "Save as config", 36f);
			save.render(ui, right - bw, cy, 36f, "save", "Save as config", Painter.ButtonStyle.PRIMARY, interactive);
			return;
		}
		// "saved" flash
		if (ch < 0.99f) {
			canvas.pushAlpha(1f - ch);
			// "Saved" is used for 2.2 time units after the last call to saved, then "Everything
			// saved" in a less saturated colour.
			boolean just = ui.time - savedAt < 2.2f;
			String word = just ? "Saved" : "Everything saved";
			float ww = canvas.textWidth(FontWeight.MEDIUM, word, 12f);
			canvas.icon("circle-check", right - ww - 12f, cy, 14f, Colors.withAlpha(AccentTheme.tint(0xFFE4C9FF), 0.9f));
			canvas.text(FontWeight.MEDIUM, word, right, cy, 12f,
					Colors.lerp(Palette.TEXT_2, AccentTheme.tint(0xFFE4C9FF), just ? 1f : 0.55f), HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
			canvas.popAlpha();
		}
		// changed-state buttons (fly in from the right)
		if (ch > 0.01f) {
			canvas.pushAlpha(ch);
			canvas.push();
			canvas.translate((1f - ch) * 10f, 0f);
			// The buttons take input only once they are more than 60% faded in.
			boolean live = interactive && ch > 0.6f;
			float bw = Painter.Button.width(canvas, "save", "Save", 36f);
			float bx = right - bw;
			save.render(ui, bx, cy, 36f, "save", "Save", Painter.ButtonStyle.PRIMARY, live);
			float rw = Painter.Button.width(canvas, "rotate-ccw", "Undo changes", 36f);
			// Buttons are laid out right to left: Save at the edge, Undo 8 to its left,
			// Save-as-new another 4 further.
			bx -= 8f + rw;
			revert.render(ui, bx, cy, 36f, "rotate-ccw", "Undo changes", Painter.ButtonStyle.QUIET, live);
			float nw = Painter.Button.width(canvas, "copy-plus", "Save as new", 36f);
			bx -= 4f + nw;
			// Save-as-new is dropped when it would start left of the thumb plus 60% of the name
			// width, so a narrow bar keeps room for the name.
			if (bx > x + 14f + THUMB + 14f + nameW * 0.6f) saveAsNew.render(ui, bx, cy, 36f, "copy-plus", "Save as new", Painter.ButtonStyle.TEXT, live);
			else saveAsNew.shown = false;
			canvas.pop();
			canvas.popAlpha();
		} else save.shown = revert.shown = saveAsNew.shown = false;
	}

	/**
	 * Draws one layer of the name crossfade; a null entry shows a fixed placeholder label, and
	 * layers at 1% alpha or less are skipped.
	 */
	private void name(GuiPainter canvas, @Nullable Config entry, float x, float cy, float w, float alpha) {
		if (alpha <= 0.01f) return;
		int color = Colors.withAlpha(Palette.TEXT, alpha);
		if (entry == null) {
			canvas.text(FontWeight.SEMIBOLD, "Your setup", x, cy, 15f, color, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
			return;
		}
		// The config name is drawn between Translator.pause and resume, unlike the fixed labels,
		// which go through Translator.tr.
		Translator.pause();
		canvas.text(FontWeight.SEMIBOLD, TextWrapper.ellipsize(FontWeight.SEMIBOLD, entry.name, 15f, w, 0),
				x, cy, 15f, color, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
		Translator.resume();
	}

	/**
	 * Draws the 44-square rounded thumbnail: glow and outline tinted by the entry accent and
	 * strengthened by hover, and inside the clip a generated cover crossfaded with the entry photo
	 * as Photo.appear rises from 0 to 1, each layer skipped when fully hidden.
	 */
	private void thumb(UiContext ui, GuiPainter canvas, Config entry, float x, float y, float hv) {
		float r = 13f;
		canvas.glow(x, y, THUMB, THUMB, r, 10f + 8f * hv, Colors.withAlpha(entry.accent(), 0.18f + 0.18f * hv));
		canvas.pushClip(x, y, THUMB, THUMB, r);
		float photo = Photo.appear(entry, false);
		if (photo < 1f) {
			look.time = ui.time;
			look.fill = true;
			look.hover = 0.3f + 0.4f * hv;
			look.starScale = 0.62f;
			Constellations.draw(canvas, entry, x, y, THUMB, THUMB, look);
		}
		if (photo > 0f) Photo.draw(canvas, entry, x, y, THUMB, THUMB, r, 1.04f + 0.04f * hv, 0, 0, false, Photo.FadeSide.NONE, 0);
		canvas.popClip();
		canvas.roundRectOutline(x, y, THUMB, THUMB, r, 1f, Colors.withAlpha(Colors.lerp(entry.accent(), 0xFFFFFFFF, 0.35f), 0.35f + 0.3f * hv));
	}
	/**
	 * Shared across calls; thumb overwrites its time, fill, hover and starScale fields before each
	 * draw.
	 */
	private final Constellations.Look look = new Constellations.Look();
	/**
	 * Starts settled at 1, so nothing animates until the active entry differs from to.
	 */
	private final Spring morph = Spring.smooth(1f);
	private @Nullable Config from, to;
	private boolean overName;

	/** thumb rect. */
	float[] thumbRect() {
		// Rebuilt from the position stored by the last render, as x, y, width, height.
		return new float[] { x + 12f, barY + HEIGHT / 2f - THUMB / 2f, THUMB, THUMB };
	}

	float[] saveButton() {
		return new float[] { save.x, save.y, save.w, save.h };
	}

	/**
	 * Clicks outside the last rendered bar return NONE; buttons are tested before the name so a
	 * button overlapping the name zone wins, and Save maps to SAVE_AS_NEW when no config is
	 * active, matching its "Save as config" label.
	 */
	Action mouseDown(float mx, float my) {
		if (mx < x || mx > x + barWidth || my < barY || my > barY + HEIGHT) return Action.NONE;
		if (save.hit(mx, my)) {
			save.press();
			return ConfigStore.active() == null ? Action.SAVE_AS_NEW : Action.SAVE;
		}
		if (revert.hit(mx, my)) {
			revert.press();
			return Action.REVERT;
		}
		if (saveAsNew.hit(mx, my)) {
			saveAsNew.press();
			return Action.SAVE_AS_NEW;
		}
		if (overName) return Action.OPEN;
		return Action.NONE;
	}
}
