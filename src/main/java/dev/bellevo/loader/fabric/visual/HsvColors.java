/*
 * Converts between packed 0xRRGGBB integers and hue, saturation and value triples, each component
 * in the 0 to 1 range. The packed result is built through Colors.argb with full alpha.
 */
package dev.bellevo.loader.fabric.visual;

import dev.bellevo.gfx.Colors;

public final class HsvColors {
   private HsvColors() {
      super();
   }

   /**
    * The top byte is ignored. Example: 0xFF8000 gives r=1, g≈0.502 and b=0, so chroma is 1, hue is
    * 0.502/6≈0.084, saturation is 1 and value is 1.
    */
   public static float[] rgbToHsv(int rgb) {
      float r = (float)(rgb >>> 16 & 255) / 255.0F;
      float g = (float)(rgb >>> 8 & 255) / 255.0F;
      float b = (float)(rgb & 255) / 255.0F;
      float max = Math.max(r, Math.max(g, b));
      float min = Math.min(r, Math.min(g, b));
      float chroma = max - min;
      float hue = 0.0F;
      // Grey inputs, where chroma is near zero, keep hue 0, which avoids dividing by chroma.
      if (chroma > 1.0E-6F) {
         if (max == r) {
            hue = ((g - b) / chroma) % 6.0F;
         } else if (max == g) {
            hue = (b - r) / chroma + 2.0F;
         } else {
            hue = (r - g) / chroma + 4.0F;
         }

         hue /= 6.0F;
         // A red-dominant colour with blue above green gives a negative hue, which is wrapped into
         // the 0 to 1 range here.
         if (hue < 0.0F) {
            ++hue;
         }
      }

      float saturation = max <= 0.0F ? 0.0F : chroma / max;
      return new float[]{hue, saturation, max};
   }

   /**
    * Splits hue*6 into a sector and a fraction. Example: hue 0.5, saturation 1, value 1 gives
    * sector 3 and fraction 0, so red=p=0, green=q=1 and blue=1.
    */
   public static int hsvToRgb(float hue, float saturation, float value) {
      float h = hue % 1.0F * 6.0F;
      int sector = (int)Math.floor((double)h);
      float fraction = h - (float)sector;
      float p = value * (1.0F - saturation);
      float q = value * (1.0F - saturation * fraction);
      float t = value * (1.0F - saturation * (1.0F - fraction));
      float red;
      float green;
      float blue;
      switch (sector % 6) {
         case 0:
            red = value;
            green = t;
            blue = p;
            break;
         case 1:
            red = q;
            green = value;
            blue = p;
            break;
         case 2:
            red = p;
            green = value;
            blue = t;
            break;
         case 3:
            red = p;
            green = q;
            blue = value;
            break;
         case 4:
            red = t;
            green = p;
            blue = value;
            break;
         default:
            red = value;
            green = p;
            blue = q;
      }

      return Colors.argb(1.0F, red, green, blue);
   }
}
