/*
 * Builds the last settings step from three rows: a key row bound to MenuKeyBinding, and toggles
 * bound to the profile tracking setting and the nick hider module. Each row writes through its
 * setter as it changes.
 */
package dev.bellevo.onboarding;

import dev.bellevo.module.Modules;
import dev.bellevo.gui.cards.MenuKeyBinding;

/** The few settings truly worth choosing before first use. */
final class EssentialsStep extends RowPanel {

	EssentialsStep(WelcomeScreen screen) {
		super(screen, "The essentials", "A few last things", "Settle these once and you are good to go.");
		rows.add(new KeyRow("keyboard", "Menu key", "Opens Bellevo anywhere, even on the title screen", MenuKeyBinding::key, MenuKeyBinding::setKey));
		rows.add(new ToggleRow("chart-line", "Profile statistics", "Play time, distance and records. They never leave your computer.",
			Modules.PROFILE.track::enabled, Modules.PROFILE.track::set));
		rows.add(new ToggleRow("venetian-mask", "Streamer mode", "Hides your Minecraft name on screen, for streams and videos",
			Modules.NICK_HIDER::switchedOn, Modules.NICK_HIDER::setEnabled));
	}

	/**
	 * Reads the key straight from MenuKeyBinding, so it reflects the latest choice made in the key
	 * row.
	 */
	static int menuKey() {
		return MenuKeyBinding.key();
	}
}
