/*
 * The shockwave preview: a patch of ground seen from above at a slant, whose blocks dip and shine
 * as ShockwaveMath says for a wave from the middle, sent again each time the last one has ended.
 * A click on the patch sends a wave from the block under the pointer.
 */
package dev.bellevo.features.shockwave;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;

final class ShockwaveScreen {
   private static final float HEIGHT = 214.0F;
   private static final int COLUMNS = 17;
   private static final int ROWS = 9;
   /** Depth of a block's top face against its width, for the slanted view. */
   private static final float SLANT = 0.55F;
   private final ShockwaveModule module;
   private ShockwaveMath.ShockwaveRipple wave;
   private float clock;
   private float left;
   private float top;
   private float tile;

   ShockwaveScreen(ShockwaveModule module) {
      this.module = module;
   }

   void render(UiContext ui, float x, float y, float width, boolean enabled) {
      GuiPainter canvas = ui.canvas;
      this.clock += Math.min(ui.dt, 0.1F);
      if (this.wave == null || !this.wave.alive(this.clock)) {
         this.wave = this.module.ripple(0.0, 0.0, 0.0, this.clock + 0.4F);
      }
      canvas.pushClip(x, y, width, HEIGHT, 14.0F);
      canvas.roundRectGradient(x, y, width, HEIGHT, 14.0F, 90.0F, Palette.SURFACE_HI, Palette.BG_0);
      this.tile = Math.min((width - 24.0F) / COLUMNS, (HEIGHT - 48.0F) / (ROWS * SLANT));
      this.left = x + (width - this.tile * COLUMNS) / 2.0F;
      this.top = y + (HEIGHT - this.tile * ROWS * SLANT) / 2.0F;
      int accent = AccentTheme.accent();
      // Back rows first, so a nearer block's side covers the one behind it.
      for (int row = 0; row < ROWS; row++) {
         for (int column = 0; column < COLUMNS; column++) {
            double blockX = column - COLUMNS / 2 + 0.5;
            double blockZ = row - ROWS / 2 + 0.5;
            float sink = ShockwaveMath.sink(this.wave, blockX, blockZ, 0.0, this.clock);
            float shine = Math.min(1.0F, ShockwaveMath.shine(this.wave, blockX, blockZ, 0.0, this.clock));
            float faceX = this.left + column * this.tile;
            float faceY = this.top + row * this.tile * SLANT + sink * this.tile;
            int ground = (row + column) % 2 == 0 ? Palette.SURFACE : Palette.BG_2;
            canvas.rect(faceX + 0.5F, faceY + this.tile * SLANT - 0.5F, this.tile - 1.0F, this.tile * 0.35F, Colors.lerp(ground, Palette.BG_0, 0.5F));
            canvas.rect(faceX + 0.5F, faceY, this.tile - 1.0F, this.tile * SLANT - 0.5F, Colors.lerp(ground, accent, shine * (enabled ? 1.0F : 0.5F)));
         }
      }
      canvas.popClip();
   }

   boolean mouseDown(float mouseX, float mouseY, int button) {
      int column = (int) Math.floor((mouseX - this.left) / this.tile);
      int row = (int) Math.floor((mouseY - this.top) / (this.tile * SLANT));
      if (button != 0 || this.tile <= 0.0F || column < 0 || column >= COLUMNS || row < 0 || row >= ROWS) {
         return false;
      }
      this.wave = this.module.ripple(column - COLUMNS / 2 + 0.5, row - ROWS / 2 + 0.5, 0.0, this.clock);
      return true;
   }
}
