/*
 * The shockwave studio beside the module's settings: opening it flies the ShockwaveEffect camera
 * from the player's view to a framed shot of the player and the ground around them. Dragging
 * orbits, scrolling zooms, a double click or R puts the view back, and a hint says so until the
 * view is first moved. Closing flies the camera back, quickly when the game is left.
 */
package dev.bellevo.features.shockwave;

import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gui.cards.OverlayPanel;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.theme.Palette;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

final class ButtonBuilder implements OverlayPanel {
   private static ButtonBuilder studio;
   private float lastX;
   private float lastY;
   private long lastClick;

   private ButtonBuilder() {
   }

   static ButtonBuilder of(ShockwaveModule module) {
      return studio != null ? studio : (studio = new ButtonBuilder());
   }

   @Override
   public String title() {
      return "Shockwave";
   }

   @Override
   public String subtitle() {
      return "See the ground around you";
   }

   @Override
   public String icon() {
      return "radio";
   }

   @Override
   public boolean available() {
      class_310 client = class_310.method_1551();
      return client.field_1687 != null && client.field_1724 != null;
   }

   @Override
   public DockSide dock() {
      return DockSide.RIGHT;
   }

   @Override
   public boolean keepsWorldRunning() {
      return true;
   }

   @Override
   public void setOpen(boolean value) {
      if (value) {
         ShockwaveEffect.open();
      } else {
         ShockwaveEffect.close(ModulePages.currentOwner() == null);
      }
   }

   @Override
   public void render(UiContext ctx, float x, float width) {
      if (ShockwaveEffect.settled() && !ShockwaveEffect.moved()) {
         ctx.canvas.text(FontWeight.MEDIUM, "Drag to turn, scroll to zoom", width / 2.0F, ctx.canvas.height() - 24.0F, 12.0F,
               Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.BOTTOM);
      }
   }

   @Override
   public boolean mouseDown(float mx, float my, int button) {
      long now = System.currentTimeMillis();
      if (now - this.lastClick < 320L) {
         ShockwaveEffect.resetView();
      }
      this.lastClick = now;
      this.lastX = mx;
      this.lastY = my;
      return button == 0;
   }

   @Override
   public void mouseDrag(float mx, float my) {
      ShockwaveEffect.drag(mx - this.lastX, my - this.lastY);
      this.lastX = mx;
      this.lastY = my;
   }

   @Override
   public void mouseUp(float mx, float my, int button) {
   }

   @Override
   public boolean scroll(float mx, float my, double delta) {
      ShockwaveEffect.zoom(delta);
      return true;
   }

   @Override
   public boolean keyPressed(int key) {
      if (key == GLFW.GLFW_KEY_R) {
         ShockwaveEffect.resetView();
      }
      return key == GLFW.GLFW_KEY_R;
   }

   @Override
   public boolean consumeCloseRequest() {
      return false;
   }
}
