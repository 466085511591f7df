/*
 * Holds one sprite image together with the source, trim and offset metrics copied from a Scale
 * record, and draws the image shifted back by its offsets. The no-argument constructor leaves
 * every field unset for callers to fill.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class SpriteFrame {
   public Image image;
   public int srcX;
   public int srcY;
   public int srcWidth;
   public int srcHeight;
   public int trimX;
   public int trimY;
   public int trimWidth;
   public int trimHeight;
   public int originalWidth;
   public int offsetX;
   public int offsetY;

   static {
      MultiME.classLoaded("cu");
   }

   /**
    * Only the first entries of the Scale offset arrays are taken.
    */
   public SpriteFrame(Image image, Scale rect) {
      this.image = image;
      this.srcX = rect.srcX;
      this.srcY = rect.srcY;
      this.srcWidth = rect.srcWidth;
      this.srcHeight = rect.srcHeight;
      this.trimX = rect.trimX;
      this.trimY = rect.trimY;
      this.trimWidth = rect.trimWidth;
      this.trimHeight = rect.trimHeight;
      this.originalWidth = rect.originalWidth;
      this.offsetX = rect.offsetsX[0];
      this.offsetY = rect.offsetsY[0];
   }

   public SpriteFrame() {
   }

   public void draw(Graphics g, int x, int y) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so offsetX and offsetY move the image's
      // top-left corner back from (x, y).
      g.drawImage(this.image, x - this.offsetX, y - this.offsetY, 20);
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cu");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
