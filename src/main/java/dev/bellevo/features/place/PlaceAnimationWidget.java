/*
 * Adapts a PlaceAnimationRenderer built from the module to the preview-host widget contract,
 * reporting a fixed height and passing each render and mouse-down call unchanged to that single
 * renderer.
 */
package dev.bellevo.features.place;

import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.PreviewHost;

final class PlaceAnimationWidget implements PreviewHost.PreviewWidget {
	private final PlaceAnimationRenderer renderer;

	PlaceAnimationWidget(PlaceAnimationModule module) {
		this.renderer = new PlaceAnimationRenderer(module);
	}

	@Override
	public float height() {
		return 214.0F;
	}

	@Override
	public void render(
		UiContext context,
		float originX,
		float originY,
		float alpha,
		boolean selected
	) {
		this.renderer.render(context, originX, originY, alpha, selected);
	}

	@Override
	public boolean mouseDown(float localX, float localY, int button) {
		// The renderer's boolean return value is passed straight back to the host.
		return this.renderer.mouseDown(localX, localY, button);
	}
}
