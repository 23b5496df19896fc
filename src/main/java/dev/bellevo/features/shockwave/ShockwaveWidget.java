/*
 * Wraps a ShockwaveScreen as a preview widget: it reports a fixed height of 214 and passes drawing
 * and mouse presses straight to one screen built when the widget is created, returning that
 * screen's mouse result unchanged.
 */
package dev.bellevo.features.shockwave;

import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.l.ui.UiContext;

final class ShockwaveWidget implements PreviewHost.PreviewWidget {
   private final ShockwaveScreen panel;

   ShockwaveWidget(ShockwaveModule module) {
      this.panel = new ShockwaveScreen(module);
   }

   @Override
   public float height() {
      return 214.0F;
   }

   @Override
   public void render(UiContext ui, float x, float y, float width, boolean enabled) {
      this.panel.render(ui, x, y, width, enabled);
   }

   @Override
   public boolean mouseDown(float mouseX, float mouseY, int button) {
      return this.panel.mouseDown(mouseX, mouseY, button);
   }
}
