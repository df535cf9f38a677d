/*
 * Static pass-throughs to Graphics.drawRegion and Graphics.drawRGB that keep every argument and
 * its order, plus a shared fontIndex for text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GraphicsUtil {
   // the row of SpriteSheet.charMap that text uses
   static int fontIndex;

   static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
   }

   static void drawRGB(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean alpha) {
      graphics.drawRGB(pixels, offset, scanLength, x, y, width, height, alpha);
   }
}
