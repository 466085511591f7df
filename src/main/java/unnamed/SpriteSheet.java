/*
 * Builds a sprite set from a packed binary stream: a header with the frame count and full frame
 * size, tagged sheet-wide chunks, and then per-frame chunks each followed by compressed image
 * data. Each frame's image is rebuilt into a complete PNG by adding the shared header, trailer and
 * optional palette around the stored bytes. In tiled mode a single sheet image is cut into
 * per-frame images afterwards. Frame numbers passed to getFrameRect and drawFrame are 1-based, and
 * 0 means no frame.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

final class SpriteSheet {
   // stored images lack the PNG signature and IEND chunk; they are added back on load
   private static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   private static byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   Image[] images = null;
   /**
    * Holds {0, 0, width, height} of the full frame. It is used as the fallback rect and as the
    * mirror width in drawFrame.
    */
   short[] bounds = null;
   /**
    * Per-frame {x, y, width, height}. An entry stays null when the frame's image is exactly
    * bounds-sized and drawn at 0,0.
    */
   short[][] frameRects = (short[][])null;
   short[][] frameAnchors = (short[][])null;
   byte[][] frameData = (byte[][])null;
   byte[] frameTags = null;
   short[][] pairList = (short[][])null;
   short[][][] framePairs = (short[][][])null;
   int count = 0;
   short[] tileSize = null;

   static {
      MultiME.classLoaded("du");
   }

   SpriteSheet(InputStream in) throws IOException {
      this.count = SpriteLoader.readUnsignedByte(in);
      // Java evaluates the two reads left to right, so width is read before height.
      this.bounds = new short[]{0, 0, (short)SpriteLoader.readUnsignedShort(in), (short)SpriteLoader.readUnsignedShort(in)};
      short chunkCount = SpriteLoader.readUnsignedByte(in);
      short[] defaultAnchor = null;
      byte[] paletteChunk = null;
      int tiled = 0;

      for(int n = 0; n < chunkCount; ++n) {
         byte tag;
         int length;
         // A negative tag byte means the chunk length takes two bytes; otherwise it takes one.
         // Only the palette, pair and skipped chunks use this length. The other handled tags read
         // a fixed number of bytes, so their contents must match that size exactly.
         if((tag = (byte)in.read()) < 0) {
            length = SpriteLoader.readUnsignedShort(in);
         } else {
            length = SpriteLoader.readUnsignedByte(in);
         }

         switch(tag) {
         case -2:
            paletteChunk = new byte[length];
            SpriteLoader.readFully(in, paletteChunk, 0, paletteChunk.length);
            break;
         case -1:
            short tagCount = SpriteLoader.readUnsignedByte(in);
            this.frameTags = new byte[tagCount];
            this.frameData = new byte[tagCount][];

            for(int t = 0; t < tagCount; ++t) {
               this.frameTags[t] = (byte)SpriteLoader.readUnsignedByte(in);
               short dataLength;
               if((dataLength = SpriteLoader.readUnsignedByte(in)) > 0) {
                  this.frameData[t] = new byte[dataLength];
                  SpriteLoader.readFully(in, this.frameData[t], 0, this.frameData[t].length);
               } else {
                  this.frameData[t] = null;
               }
            }
            break;
         case 1:
            defaultAnchor = new short[]{SpriteLoader.readUnsignedByte(in), SpriteLoader.readUnsignedByte(in), SpriteLoader.readUnsignedByte(in), SpriteLoader.readUnsignedByte(in)};
            break;
         case 2:
            // Each pair is two bytes, so a length of 10 yields 5 pairs.
            this.pairList = new short[length / 2][2];

            for(int p = 0; p < this.pairList.length; ++p) {
               this.pairList[p][0] = SpriteLoader.readUnsignedByte(in);
               this.pairList[p][1] = SpriteLoader.readUnsignedByte(in);
            }
            break;
         case 3:
            this.tileSize = new short[2];
            this.tileSize[0] = SpriteLoader.readUnsignedByte(in);
            this.tileSize[1] = SpriteLoader.readUnsignedByte(in);
            break;
         case 5:
            tiled = 1;
            break;
         default:
            SpriteLoader.skipFully(in, length);
         }
      }

      // A tile size without the tiled flag keeps just one image slot. Otherwise there is one image
      // per frame.
      this.images = new Image[this.tileSize != null && tiled == 0?1:this.count];
      Object unused = null;
      this.frameRects = new short[this.count][];

      for(int n = 0; n < this.frameRects.length; ++n) {
         this.frameRects[n] = null;
      }

      for(int frame = 0; frame < this.count; ++frame) {
         short offsetX = SpriteLoader.readUnsignedByte(in);
         short offsetY = SpriteLoader.readUnsignedByte(in);
         // A nonzero offset creates a rect with zero size. A later size chunk or the decoded image
         // fills in the size.
         if((offsetX | offsetY) != 0) {
            this.frameRects[frame] = new short[]{offsetX, offsetY, 0, 0};
         }

         short[] anchor = null;
         short frameChunks = SpriteLoader.readUnsignedByte(in);

         for(int n = 0; n < frameChunks; ++n) {
            byte tag;
            int length;
            if((tag = (byte)in.read()) < 0) {
               length = SpriteLoader.readUnsignedShort(in);
            } else {
               length = SpriteLoader.readUnsignedByte(in);
            }

            switch(tag) {
            case 1:
               anchor = new short[]{SpriteLoader.readUnsignedByte(in), SpriteLoader.readUnsignedByte(in), SpriteLoader.readUnsignedByte(in), SpriteLoader.readUnsignedByte(in)};
               break;
            case 2:
               short[][] pairs = new short[length / 2][2];

               for(int p = 0; p < pairs.length; ++p) {
                  pairs[p][0] = SpriteLoader.readUnsignedByte(in);
                  pairs[p][1] = SpriteLoader.readUnsignedByte(in);
               }

               if(this.framePairs == null) {
                  this.framePairs = new short[this.count][][];

                  for(int p = 0; p < this.framePairs.length; ++p) {
                     this.framePairs[frame] = (short[][])null;
                  }
               }

               this.framePairs[frame] = pairs;
               break;
            // An explicit size writes into the existing rect, keeping any offset read above.
            case 4:
               short width = SpriteLoader.readUnsignedByte(in);
               short height = SpriteLoader.readUnsignedByte(in);
               if(this.frameRects[frame] == null) {
                  this.frameRects[frame] = new short[]{0, 0, width, height};
               } else {
                  this.frameRects[frame][2] = width;
                  this.frameRects[frame][3] = height;
               }
               break;
            default:
               SpriteLoader.skipFully(in, length);
            }
         }

         if(anchor != null || defaultAnchor != null) {
            if(this.frameAnchors == null) {
               this.frameAnchors = new short[this.count][];

               for(int a = 0; a < this.count; ++a) {
                  this.frameAnchors[a] = null;
               }
            }

            // A frame's own anchor chunk overrides the sheet-wide default. The anchors array is
            // created only once some frame has an anchor.
            this.frameAnchors[frame] = anchor != null?anchor:defaultAnchor;
         }

         // In tile mode only frame 0 carries image data; the other frames reuse that sheet.
         if(this.tileSize == null || frame == 0) {
            int dataLength;
            // Layout: header, the first 25 data bytes, the palette, the remaining dataLength − 25
            // bytes, then the trailer. With dataLength 300 and a 40-byte palette, the array is 360
            // bytes: the rest of the data starts at 73 and the trailer at 348.
            byte[] png = new byte[(dataLength = SpriteLoader.readInt(in)) + pngHeader.length + pngTrailer.length + (paletteChunk != null?paletteChunk.length:0)];
            System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);
            int offset = 0 + pngHeader.length;
            // the 25-byte IHDR chunk comes first; the shared palette follows it
            SpriteLoader.readFully(in, png, offset, 25);
            offset += 25;
            if(paletteChunk != null) {
               System.arraycopy(paletteChunk, 0, png, offset, paletteChunk.length);
               offset += paletteChunk.length;
            }

            SpriteLoader.readFully(in, png, offset, dataLength - 25);
            System.arraycopy(pngTrailer, 0, png, offset + (dataLength - 25), pngTrailer.length);
            this.images[frame] = Image.createImage(png, 0, png.length);
            // Outside tile mode, a frame with an offset, or whose image differs from bounds, gets
            // its rect size set from the decoded image. Frames with neither keep a null rect.
            if(this.tileSize == null && (this.frameRects[frame] != null || this.images[frame].getWidth() != this.bounds[2] || this.images[frame].getHeight() != this.bounds[3])) {
               if(this.frameRects[frame] == null) {
                  this.frameRects[frame] = new short[]{0, 0, (short)this.images[frame].getWidth(), (short)this.images[frame].getHeight()};
               } else {
                  this.frameRects[frame][2] = (short)this.images[frame].getWidth();
                  this.frameRects[frame][3] = (short)this.images[frame].getHeight();
               }
            }
         }
      }

      if(this.tileSize != null && tiled != 0) {
         Image sheetImage = this.images[0];

         for(int frame = 0; frame < this.count; ++frame) {
            // Frames fill the sheet row by row. With a sheet 64 wide and 16-pixel tiles there are
            // 4 columns, so frame 5 is cut from left 16, top 16. Each cut uses the frame's own
            // rect size, so every frame needs a rect here.
            int columns = sheetImage.getWidth() / this.tileSize[0];
            int left = frame % columns * this.tileSize[0];
            int top = frame / columns * this.tileSize[1];
            this.images[frame] = Image.createImage(sheetImage, left, top, this.frameRects[frame][2], this.frameRects[frame][3], 0);
         }

         // Clearing tileSize makes drawFrame use the per-frame images from now on.
         this.tileSize = null;
      }

   }

   /**
    * Frame 0 returns the shared level sizes from GameScreen2. A negative frame uses the same rect
    * as its positive value, so -3 and 3 both read index 2. A missing rect falls back to bounds.
    */
   final short[] getFrameRect(int frame) {
      if(frame == 0) {
         return GameScreen2.levelSizes;
      } else {
         if(frame < 0) {
            frame = -frame;
         }

         --frame;
         short[] rect;
         return this.frameRects != null && (rect = this.frameRects[frame]) != null?rect:this.bounds;
      }
   }

   final void drawFrame(Graphics g, int x, int y, int frame, boolean flipped) {
      if(frame != 0) {
         short[] rect = this.getFrameRect(frame);
         frame--;
         if(this.tileSize == null) {
            if(flipped) {
               // Transform 2 is the MIDP horizontal mirror. The x position is mirrored within the
               // full bounds: with bounds width 40, rect x 5 and width 20, the image is drawn at x
               // + 15.
               g.drawRegion(this.images[frame], 0, 0, rect[2], rect[3], 2, x + (this.bounds[2] - (rect[0] + rect[2])), y + rect[1], 0);
            } else {
               // Anchor 0 is treated as top-left, so the rect offset places the image inside the
               // frame.
               g.drawImage(this.images[frame], x + rect[0], y + rect[1], 0);
            }
         } else {
            this.images[0].getWidth();
            MultiME.out.println("TEGNER MED DEN FORKERTE METODE!!!");
         }
      }

   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("du");
      pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
      pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   }

   public static void staticSuperCleaningRoutine() {
   }
}
