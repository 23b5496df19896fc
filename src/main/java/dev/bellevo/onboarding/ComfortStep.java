/*
 * Builds the comfort step: one size choice and three toggles, each bound directly to a module
 * setting. The size choice is an index shared by SIZES and SCALES, so the two arrays must keep the
 * same length and order. The constructor snaps the current interface scale to the nearest option,
 * and render writes a newly picked option's scale to the interface module.
 */
package dev.bellevo.onboarding;

import dev.bellevo.module.Modules;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.l.ui.UiContext;

import java.util.List;

/** How big, how noisy and how lively the interface should feel. */
final class ComfortStep extends RowPanel {

	private static final List<String> SIZES = List.of("Small", "Default", "Large");
	/** The actual interface scale behind each option. */
	private static final double[] SCALES = { 0.90, 1.00, 1.15 };

	private final ModeSetting size = new ModeSetting("size", "Interface size", null, "Default", SIZES);
	/**
	 * The index last written to the interface scale. It starts at the snapped index, so opening
	 * the step never overwrites a scale such as 1.05 that matches no option.
	 */
	private int applied;

	ComfortStep(WelcomeScreen screen) {
		super(screen, "Comfort", "How should Bellevo feel?", "Pick what suits you. Everything here lives in Client later on, too.");

		// Start from whatever the chosen size currently is, snapped to the nearest option.
		double scale = Modules.INTERFACE.scale.get().doubleValue();
		int closest = 1;
		for (int i = 0; i < SCALES.length; i++) {
			// Strict comparison keeps the earlier pick on an exact tie. A scale of 1.05 has
			// distances 0.15, 0.05 and 0.10, so it snaps to Default.
			if (Math.abs(SCALES[i] - scale) < Math.abs(SCALES[closest] - scale)) closest = i;
		}
		size.select(closest);
		applied = closest;

		rows.add(new SettingRow("scaling", "Interface size", "How big the menu and its panels are", size));
		rows.add(new ToggleRow("volume-2", "Interface sounds", "Soft sounds when you click, type and switch", Modules.SOUND.enabled::enabled, Modules.SOUND.enabled::set));
		rows.add(new ToggleRow("waves", "Reduce motion", "Calmer: no parallax, floating or cascades", Modules.MOTION.reduce::enabled, Modules.MOTION.reduce::set));
		rows.add(new ToggleRow("blend", "Background blur", "Frosted glass behind the menu; off is lighter on slow computers",
			Modules.INTERFACE.blur::enabled, Modules.INTERFACE.blur::set));
	}

	@Override
	void render(UiContext ctx, float x, float y, float width, boolean interactive) {
		// A newly picked size goes straight into the real interface scale.
		if (size.index() != applied) {
			applied = size.index();
			Modules.INTERFACE.scale.set(SCALES[applied]);
		}
		super.render(ctx, x, y, width, interactive);
	}
}
