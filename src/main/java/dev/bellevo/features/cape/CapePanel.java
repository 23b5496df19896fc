/*
 * Builds a module settings screen whose wardrobe view owns one CapeWidget and passes height,
 * drawing and mouse events straight to it.
 */
package dev.bellevo.features.cape;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.ModuleSettingsScreen;

/**
 * Settings screen that hosts a {@link CapeWidget}.
 */
final class CapePanel extends ModuleSettingsScreen {

	CapePanel(CapeModule module) {
		super(module, new ModuleSettingsScreen.WardrobeView() {
			private final CapeWidget widget = new CapeWidget(module);

			@Override
			public float height() {
				return CapeWidget.HEIGHT;
			}

			@Override
			public void render(UiContext ui, float top) {
				// Both horizontal bounds are passed as zero and animation is always on; only top
				// comes from the caller.
				widget.render(ui, 0f, 0f, top, true);
			}

			@Override
			public boolean mouseDown(float mouseX, float mouseY, int button) {
				return widget.mouseDown(mouseX, mouseY, button);
			}

			@Override
			public void mouseDrag(float mouseX, float mouseY) {
				widget.mouseDrag(mouseX, mouseY);
			}

			@Override
			public void mouseUp() {
				widget.mouseUp();
			}
		}, null);
	}
}
