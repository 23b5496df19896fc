/*
 * Adapts a CapeWidget to the preview host's widget interface, creating one widget per wrapper and
 * passing height, rendering and mouse events through unchanged, so each wrapper keeps its own
 * widget.
 */
package dev.bellevo.features.cape;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost;

/**
 * Thin adapter that forwards to a {@link CapeWidget}.
 */
final class CapeWrapper implements PreviewHost.PreviewWidget {

	private final CapeWidget widget;

	CapeWrapper(CapeModule mod) {
		this.widget = new CapeWidget(mod);
	}

	@Override
	public float height() { return CapeWidget.HEIGHT; }

	@Override
	public void render(UiContext ui, float left, float right, float top, boolean animate) {
		// Unlike CapePanel, the caller's left, right and animate values reach the widget as given.
		widget.render(ui, left, right, top, animate);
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
}
