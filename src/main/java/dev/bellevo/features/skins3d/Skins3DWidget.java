/*
 * Builds one SkinPresetPanel from the module when constructed and passes every render and mouse
 * call to it unchanged; the widget itself keeps no other state and reports a fixed height of 474.
 */
package dev.bellevo.features.skins3d;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost;

/**
 * The live preview widget; drawing and input are handed to {@link SkinPresetPanel}.
 */
final class Skins3DWidget implements PreviewHost.PreviewWidget {

	private final SkinPresetPanel renderer;

	Skins3DWidget(Skins3DModule module) {
		this.renderer = new SkinPresetPanel(module);
	}

	@Override
	public float height() {
		return 474.0F;
	}

	@Override
	public void render(UiContext ui, float x, float y, float partialTick, boolean hovered) {
		renderer.render(ui, x, y, partialTick, hovered);
	}

	@Override
	public boolean mouseDown(float x, float y, int button) {
		// The panel's return value is passed straight back, so the panel alone decides whether a
		// press counts as handled.
		return renderer.mouseDown(x, y, button);
	}

	@Override
	public void mouseDrag(float dx, float dy) {
		renderer.mouseDrag(dx, dy);
	}

	@Override
	public void mouseUp() {
		renderer.mouseUp();
	}

}
