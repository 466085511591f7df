/*
 * Wraps a SpriteSheet for drawing and measuring frames, and draws single glyphs from three font
 * strip images that all instances share. The fonts are loaded on the first construction while the
 * static font field is still null. The no-argument constructor leaves the sheet null, so only
 * instances built with a sheet can use the frame methods.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

final class TextRenderer extends Module {
   private byte[] frameIndices = null;
   byte style = 0;
   SpriteSheet sheet;
   private static Image font;
   private static Image bigFont;
   private static Image yellowFont;

   static {
      MultiME.classLoaded("dt");
   }

   TextRenderer() {
      if(font == null) {
         // Only the first font is checked. If it failed to load, the next construction tries all
         // three again.
         loadFonts();
      }

   }

   TextRenderer(SpriteSheet sheet) {
      setSheet(sheet);
      if(font == null) {
         loadFonts();
      }

   }

   private static void loadFonts() {
      try {
         font = MultiME.createImage("/01_font.png", "dt");
         bigFont = MultiME.createImage("/02_bigfont.png", "dt");
         yellowFont = MultiME.createImage("/03_fontyellow.png", "dt");
      } catch (Exception e) {
         // A failed load leaves this font and every one after it null; drawGlyph then draws
         // nothing for them.
         MultiME.out.println("!! error loading font !!");
         e.printStackTrace();
      }

   }

   /**
    * Binding a sheet clears frameIndices, so getFrameCount falls back to the sheet's own count,
    * and sets style 1. A null sheet is rejected at once.
    */
   private void setSheet(SpriteSheet sheet) {
      if(sheet == null) {
         throw new NullPointerException();
      } else {
         this.sheet = sheet;
         this.frameIndices = null;
         this.style = 1;
      }
   }

   final void setStyle(int style) {
      this.style = (byte)style;
   }

   /**
    * Each font is one vertical strip of lineHeight-tall glyph rows. For example, glyph 4 with
    * lineHeight 12 copies the full-width row starting at y 48. Anchor 20 places it top-left at x,
    * y. Types 0, 1 and 2 pick font, yellowFont and bigFont. Other types draw nothing, and any
    * exception, such as one from a font that never loaded, is swallowed.
    */
   static void drawGlyph(Graphics g, int x, int y, int fontType, int lineHeight, int glyph) {
      try {
         switch(fontType) {
         case 0:
            g.drawRegion(font, 0, glyph * lineHeight, font.getWidth(), lineHeight, 0, x, y, 20);
            break;
         case 1:
            g.drawRegion(yellowFont, 0, glyph * lineHeight, yellowFont.getWidth(), lineHeight, 0, x, y, 20);
            break;
         case 2:
            g.drawRegion(bigFont, 0, glyph * lineHeight, bigFont.getWidth(), lineHeight, 0, x, y, 20);
         }

      } catch (Exception e) {
      }
   }

   final void draw(Graphics g, int x, int y, int frame, boolean flipped) {
      this.sheet.drawFrame(g, x, y, frame, flipped);
   }

   /**
    * Uses the same 1-based frame lookup as drawing, including the bounds fallback.
    */
   final int getFrameHeight(int frame) {
      short[] rect;
      return (rect = this.sheet.getFrameRect(frame))[3];
   }

   final int getWidth() {
      return this.sheet.bounds[2];
   }

   final int getHeight() {
      return this.sheet.bounds[3];
   }

   final int getFrameCount() {
      return this.frameIndices == null?this.sheet.count:this.frameIndices.length;
   }

   public final String toString() {
      return super.toString() + "\n" + this.sheet;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("dt");
   }

   /**
    * Drops the shared fonts. The next constructor sees font as null and loads them again.
    */
   public static void staticSuperCleaningRoutine() {
      font = null;
      bigFont = null;
      yellowFont = null;
   }
}
