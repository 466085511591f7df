/*
 * Draws and measures strings of glyph numbers from one font image, where each text byte is a glyph
 * index and a negative byte ends the text. A font has one of two layouts. In a grid font (layout
 * 0), glyph g sits in equal cells at column g % columns and row g / columns. In a variable font
 * (layout 1), each glyph has its own x, y and width triple. loadFontEx reads the header and glyph
 * table from a resource and builds the font through the two factory methods. drawString counts the
 * visible glyphs, aligns them by anchor and draws each through drawGlyph.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BitmapFont {
   private Image image;
   private int cellWidth;
   /**
    * Also the drawn height of every glyph, in both layouts.
    */
   public int cellHeight;
   public int spacing;
   /**
    * Per-glyph {x, y, width} triples in the image; null for grid fonts.
    */
   private int[][] glyphRects;
   private boolean proportional;
   /**
    * 0 for grid, 1 for variable; nearly every method branches on it.
    */
   private int layout;
   private int columns;


   /**
    * Builds a grid font: the rects stay null and kerning stays off, so only cellWidth and columns
    * place glyphs.
    */
   public static final BitmapFont createGrid(Image image, int cellHeight, int spacing, byte flags, int glyphCount, int cellWidth, int columns) {
      return new BitmapFont(0, image, cellHeight, spacing, flags, glyphCount, cellWidth, columns, (int[][])null, false);
   }

   public static final BitmapFont createVariable(Image image, int cellHeight, int spacing, byte flags, int glyphCount, int[][] glyphRects, boolean proportional) {
      return new BitmapFont(1, image, cellHeight, spacing, flags, glyphCount, -1, -1, glyphRects, proportional);
   }

   private BitmapFont(int layout, Image image, int cellHeight, int spacing, byte flags, int glyphCount, int cellWidth, int columns, int[][] glyphRects, boolean proportional) {
      this.layout = layout;
      this.image = image;
      this.cellHeight = cellHeight;
      this.spacing = spacing;
      // Case 0 has no break and falls into case 1, so a grid font also stores the null rects and
      // false flag that createGrid passes.
      switch(this.layout) {
      case 0:
         this.cellWidth = cellWidth;
         this.columns = columns;
      case 1:
         this.glyphRects = glyphRects;
         this.proportional = proportional;
      default:
      }
   }

   public final void drawString(Graphics graphics, byte[] text, int offset, int length, int x, int y, int anchor) {
      // count stops at a negative byte or the array end, and the same clamped index feeds
      // alignment, so measuring and drawing cover the same glyphs.
      int count = this.countVisible(text, offset, length);
      int index = offset >= 0?offset:0;
      int drawX = this.alignOffset(text, index, count, x, anchor);
      // Anchor bits follow MIDP Graphics: 2 (VCENTER) raises y by half a cell and 32 (BOTTOM) by a
      // full cell, so glyphs are then drawn from their top edge.
      if((anchor & 2) != 0) {
         y -= this.cellHeight >> 1;
      } else if((anchor & 32) != 0) {
         y -= this.cellHeight;
      }

      if(this.layout == 0) {
         // Grid glyphs sit at fixed steps: with cellWidth 8 and spacing 1, the third glyph is at
         // drawX + 18.
         int step = this.cellWidth + this.spacing;

         for(int glyphIndex = 0; glyphIndex < count; ++glyphIndex) {
            this.drawGlyph(graphics, text[index], drawX + glyphIndex * step, y);
            ++index;
         }
      } else {
         int kerning = 0;
         int current = 0;
         int glyphIndex = 0;

         while(glyphIndex < count) {
            current = text[index];
            int previous;
            // Kerning depends on the pair formed with the previous byte, so it is only computed
            // from the second glyph on; with proportional false it stays 0.
            if(glyphIndex > 0) {
               previous = text[index - 1];
               if(this.proportional) {
                  kerning = this.kerningAdjust(previous, current);
               }
            }

            // The pair's kerning both shifts this glyph and is added into the pen advance, the
            // same sum measureText builds, so the aligned width matches the drawn width.
            this.drawGlyph(graphics, current, drawX + kerning, y);
            drawX += this.glyphWidth(current) + kerning + this.spacing;
            ++glyphIndex;
            ++index;
         }
      }

   }

   public final void drawGlyph(Graphics graphics, int glyph, int x, int y) {
      // In variable layout the glyph number indexes glyphRects directly, so it must lie in
      // 0..glyphCount-1.
      int width = this.layout == 0?this.cellWidth:this.glyphRects[glyph][2];
      int column;
      int row;
      if(this.layout == 0) {
         column = glyph % this.columns;
         row = glyph / this.columns;
         // Anchor 20 is TOP|LEFT, so (x, y) is the glyph's top-left corner.
         graphics.drawRegion(this.image, column * this.cellWidth, row * this.cellHeight, width, this.cellHeight, 0, x, y, 20);
      } else {
         graphics.drawRegion(this.image, this.glyphRects[glyph][0], this.glyphRects[glyph][1], width, this.cellHeight, 0, x, y, 20);
      }

   }

   public final int glyphWidth(int glyph) {
      int width = 0;
      // Negative glyphs, and variable-layout glyphs beyond the table, measure 0 wide instead of
      // failing.
      if(glyph >= 0) {
         if(this.layout == 0) {
            width = this.cellWidth;
         } else if(glyph < this.glyphRects.length) {
            width = this.glyphRects[glyph][2];
         }
      }

      return width;
   }

   public final int measureText(byte[] text, int offset, int length) {
      int total;
      if(this.layout == 0) {
         // Grid width is n cells plus n-1 gaps, and the text itself is not read: 3 glyphs with
         // cellWidth 8 and spacing 1 give 3*9-1 = 26, and length 0 yields -spacing.
         total = length * (this.cellWidth + this.spacing) - this.spacing;
      } else {
         total = 0;
         int count = length;
         if(count == 0) {
            return 0;
         }

         int kerning = 0;

         // Stops early at a negative byte, like countVisible, so a terminator inside the range
         // shortens the measured width.
         for(int glyphIndex = 0; glyphIndex < count && text[offset] >= 0; ++offset) {
            int current = text[offset];
            if(glyphIndex > 0) {
               int previous = text[offset - 1];
               if(this.proportional) {
                  kerning = this.kerningAdjust(previous, current);
               }
            }

            total += this.glyphWidth(current) + kerning + this.spacing;
            ++glyphIndex;
         }

         // Removes the gap counted after the last glyph.
         total -= this.spacing;
      }

      return total;
   }

   // Number of drawable glyphs from offset, stopping at a negative byte or the array end.
   public final int countVisible(byte[] text, int offset, int length) {
      int count;
      // Empty body: count ends at the first negative byte, the array end or length, whichever
      // comes first.
      for(count = 0; count < length && offset + count < text.length && text[offset + count] >= 0; ++count) {
         ;
      }

      if(count < length) {
         length = count;
      }

      // Also clamps to the array tail. For text of 5 bytes, offset 2 and length 10, the scan stops
      // at count 3; then 2+3 >= 5 sets length to 5-2 = 3.
      if(offset + length >= text.length) {
         length = text.length - offset;
      }

      return length;
   }

   public final int alignOffset(byte[] text, int offset, int length, int x, int anchor) {
      // Bit 8 (RIGHT) shifts left by the full width and bit 1 (HCENTER) by half, so a 26-pixel
      // string centred on x 100 starts at 87; other anchors leave x as given.
      if((anchor & 8) != 0) {
         x -= this.measureText(text, offset, length);
      } else if((anchor & 1) != 0) {
         x -= this.measureText(text, offset, length) >> 1;
      }

      return x;
   }

   public final int kerningAdjust(int previous, int current) {
      int adjust = 0;
      // Previous codes 81..106 are moved down by 49 onto 32..57, so both ranges share the pair
      // rules below; current is never moved.
      if(previous >= 81 && previous <= 106) {
         previous -= 49;
      }

      // Grid fonts never kern.
      if(this.layout == 0) {
         adjust = 0;
      } else if(previous != 43 && previous != 32) {
         if(previous == 35 || previous == 50) {
            if(current == 51 || current == 53 || current == 56) {
               adjust = -1;
            }
         } else if((previous == 47 || previous == 51 || previous == 56) && (current == 32 || current == 41 || current == 23 || current == 21)) {
            adjust = -2;
         }
      } else if(current != 51 && current != 56) {
         if(current == 34 || current == 38 || current == 53) {
            adjust = -1;
         }
      } else {
         adjust = -2;
      }

      return adjust;
   }

   public static final BitmapFont loadFont(PngImageLoader loader, int resourceId, int spacing) {
      // Same as loadFontEx with zero insets and kerning off.
      return loadFontEx(loader, resourceId, spacing, new int[]{0, 0, 0, 0}, false);
   }

   public static final BitmapFont loadFontEx(PngImageLoader loader, int resourceId, int spacing, int[] insets, boolean proportional) {
      DataInputStream stream = null;
      try {
         // header: image index, layout type, cell height, flags, glyph count
         stream = new DataInputStream(loader.openResource(resourceId));
         short imageIndex = stream.readShort();
         int imageId = ImageIndexTable.imageIds[imageIndex];
         short layoutType = stream.readShort();
         short cellHeight = stream.readShort();
         // The image is loaded before the layout type is checked, so an unknown type still loads
         // it and then returns null.
         Image image = loader.loadImage(imageId);
         if(layoutType != 0 && layoutType != 1) {
            return null;
         } else {
            byte flags = stream.readByte();
            int glyphCount = stream.readShort();
            BitmapFont font;
            switch(layoutType) {
            case 0:
               // Grid fonts follow the header with cellWidth and columns as shorts.
               int cellWidth = stream.readShort();
               int columns = stream.readShort();
               font = createGrid(image, cellHeight, spacing, flags, glyphCount, cellWidth, columns);
               return font;
            case 1:
               // Variable fonts follow with glyphCount triples of shorts in x, y, width order, the
               // order drawGlyph reads them.
               int[][] rects = new int[glyphCount][3];

               for(int glyph = 0; glyph < glyphCount; ++glyph) {
                  for(int part = 0; part < 3; ++part) {
                     short coordinate = stream.readShort();
                     rects[glyph][part] = coordinate;
                  }
               }

               font = createVariable(image, cellHeight, spacing, flags, glyphCount, rects, proportional);
               return font;
            default:
               return null;
            }
         }
      } catch (IOException e) {
         // Any read failure, such as a truncated resource, gives null instead of a font.
         return null;
      } finally {
         // Runs on every exit path, the early null returns included, so the stream is always
         // closed; errors from close are ignored.
         if(stream != null) {
            try {
               stream.close();
            } catch (IOException closeError) {
            }
         }
      }
   }

   static {
      // Reports the tag "bs" to MultiME.classLoaded when the class initializes.
      MultiME.classLoaded("bs");
   }

   /**
    * Makes the same call as the static initializer.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("bs");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
