/*
 * Lays out a lower-cased string as a row of bitmap glyphs in one of three styles and draws it by
 * clipping a window over a shared glyph sheet for each character. setText maps each character to
 * an index in a letter sheet or a symbol sheet, loading all six sheets on first use, and sums the
 * glyph widths into width. draw then uses those indexes, the style and width to place and clip
 * each glyph. Each sheet is paired with an offset table in which glyph n spans from entry n to
 * entry n+1. charWidth repeats the width lookup for a single character without needing an
 * instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Bitmap font.
 */
public final class BitmapFont2
{
    static
    {
        MultiME.classLoaded("ec");
    }

    /** Supported fonts. */
    public static final int SMALL=0,MEDIUM=1,BIG=2;

    /** Current style. */
    public int style;  //PUBLIC !

    /** Letter glyph images per style (variable width). */
    private static Image cyrillicSheet2,cyrillicSheet0,cyrillicSheet1;

    /** Symbol glyph images per style. */
    private static Image symbolSheet2,symbolSheet0,symbolSheet1;

    /** Glyph offsets in the letter images per style. */
    private static int[] cyrillicWidths1={0,8,15,22,28,37,43,54,60,67,74,81,89,97,104,112,119,126,132,139,146,155,
                                          162,170,177,188,200,209,219,226,232,243,251,258,264,271,276,281,287,
                                          294,302,310,316,323,330,341,348,353,362};
    /**
     * Entry n is the x offset of glyph n in its sheet and entry n+1 is where it ends, so each
     * table has one more entry than its sheet has glyphs; in SMALL the first letter is 11-0=11
     * pixels wide.
     */
    private static int[] cyrillicWidths0={0,11,22,33,41,52,63,75,86,97,108,116,126,139,149,160,171,182,192,
                                          202,213,223,233,244,254,268,282,293,307,319,329,343,354,363};
    private static int[] cyrillicWidths2={0,6,12,18,24,31,37,46,51,57,63,69,   76,83,89,95,101,107,113,120,
                                          126,133,138,145,151, 160,  169,176,184,190,196,204,210,216,222,
                                          228,234,237,242,247,253,259,265,270,276,282,289,294,300,309};

    /** Glyph offsets in the symbol images per style. */
    private static int[] symbolWidths1={-1,3,6,9,15,18,21,26,32,37,43,49,56,62,68,74,80,86,95,107,110,115,119};
    /**
     * Symbol tables work like the letter tables; for SMALL the symbol at index 7 ('0') spans 37 to
     * 48, so it is 11 pixels wide.
     */
    private static int[] symbolWidths0={0,3,7,12,22,26,30,37,48,53,63,73,83,93,103,113,123,133,145,163,167,178,187};
    private static int[] symbolWidths2={-1,3,6,9,14,17,20,25,31,35,41,47,53,59,65,71,77,83,91,105,108,113,118};

    /**
     * One entry per character of text: either a letter-sheet index, or a symbol-sheet index with
     * the top bit set.
     */
    private int glyphs[];

    /**
     * Lower-cased copy of the last string passed to setText; null means there is nothing to draw.
     */
    private String text;

    /**
     * Total layout width computed by setText, which draw uses for HCENTER and RIGHT anchoring.
     */
    private int width;

    /**
     * Leaves text null, so draw does nothing until setText is called.
     */
    public BitmapFont2(){}

    public BitmapFont2(final String string,final int fontstyle){setText(string,fontstyle);}

    public BitmapFont2(final String string){this(string,MEDIUM);}

    /**
     * Returns the font height for a given style.
     *
     * @param fontstyle font style
     * @return height in pixels
     */
    public static final int heightForStyle(final int fontstyle)
    {
        // SMALL and MEDIUM are 12 pixels high, and any other value, including BIG, gives 10; draw
        // uses the same heights for BOTTOM anchoring.
        switch (fontstyle)
        {
        case SMALL:
            return 12;

        case MEDIUM:
            return 12;

        default:
            return 10;
        }
    }

    /**
     * Returns the font height for the current style.
     *
     * @return height in pixels
     */
    public final int getHeight()
    {
        return heightForStyle(style);
    }

    /**
     * Returns the total width of the text laid out with this font.
     *
     * @return width in pixels
     */
    public final int getWidth()
    {
        return width;
    }
    public final String toString(){return text;}  

    /**
     * Sets the given text to lay out with this font.
     *
     * @param string    text to lay out
     * @param fontstyle font style
     */
    public final void setText(final String string,final int fontstyle)
    {
        // Clearing first means a null string leaves the object empty (draw returns at once and
        // toString gives null), while style and width keep their earlier values.
        clear();
        if (string==null)
            return;
        style=fontstyle;
        // Lower-casing is needed because the lookup strings below hold only lower-case characters;
        // an upper-case letter would otherwise fall back to the last symbol.
        text=string.toLowerCase();
        // The first time any instance gets text, all six sheets are loaded together, keyed on
        // cyrillicSheet1 alone; staticSuperCleaningRoutine nulls them, so the next setText loads
        // them again.
        if (cyrillicSheet1==null)
        {
            cyrillicSheet1=CarRacingCanvas.loadImage(23882,431,1);
            cyrillicSheet2=CarRacingCanvas.loadImage(24313,468,1);
            cyrillicSheet0=CarRacingCanvas.loadImage(24781,478,1);
            symbolSheet1=CarRacingCanvas.loadImage(25259,243,1);
            symbolSheet2=CarRacingCanvas.loadImage(25502,270,1);
            symbolSheet0=CarRacingCanvas.loadImage(25772,332,1);
        }
        glyphs=new int[text.length()];
        // Width starts at 1 and, for SMALL and BIG, loses 1 per glyph, matching the
        // one-pixel-shorter advance in draw. For "0" in SMALL this gives 1-1+(48-37)=11, and in
        // MEDIUM 1+(32-26)=7.
        width=1;
        int matrix[]=null;
        int glyphWidths[]=null;
        switch (style)
        {
        case SMALL:
            matrix=symbolWidths0;
            glyphWidths=cyrillicWidths0;
            break;

        case MEDIUM:
            matrix=symbolWidths1;
            glyphWidths=cyrillicWidths1;
            break;

        case BIG:
            matrix=symbolWidths2;
            glyphWidths=cyrillicWidths2;
            break;
        }
        final int dx=style!=MEDIUM?1:0;
        for (int i=0; i<glyphs.length; ++i)
        {
            width-=dx;
            final char ch=text.charAt(i);
            // Letters are tried first; a character found here indexes the letter sheet of the
            // current style.
            glyphs[i]="абвгдежзийклмнопрстуфхцчшщъыьэюяdfgijlnqrsuvwyz".indexOf(ch);
            if (glyphs[i]<0)
            {
                // symbol glyph: unknown characters fall back to the last symbol, flagged by the top bit
                glyphs[i]=".,!?:;-0123456789@©'+ ".indexOf(ch);
                // A character found in neither string uses the last symbol, so it takes that
                // symbol's width and is drawn with it.
                if (glyphs[i]<0)
                    glyphs[i]=".,!?:;-0123456789@©'+ ".length()-1;
                width+=matrix[glyphs[i]+1]-matrix[glyphs[i]];
                // The top bit marks a symbol index so that draw can choose the symbol sheet. It is
                // set only after the width lookup, because the flagged value is negative and
                // cannot be used as an array index.
                glyphs[i]|=0x80000000;
            }
            else
                width+=glyphWidths[glyphs[i]+1]-glyphWidths[glyphs[i]];
        }
    }

    /** Releases resources related to the current object. */
    public final void clear()
    {
        text=null;
        glyphs=null;
    }

    /**
     * Renders the object to the given <code>Graphics</code> context.
     *
     * @param g   rendering context
     * @param x   anchor x
     * @param y   anchor y
     * @param anchor alignment
     */
    public final void draw(final Graphics g,int x,int y,final int anchor)
{
     // Nothing is drawn for an object that was cleared or never given text.
     if (text==null)
         return;
     // The clip is first narrowed to the 176 by 204 rectangle at the origin and then saved. Each
     // glyph starts from this saved clip, and this narrowed clip is also what remains set when
     // draw returns.
     g.clipRect(0,0,176,204);
     final int clipx=g.getClipX(),cliy=g.getClipY();
     final int clipw=g.getClipWidth(),cliph=g.getClipHeight();
     int inX=x;
     int inY=y;
     Image img=null;
     int glyphWidth=0,glyphHeight=0;
     int h=0;
     switch (style)
     {
     case SMALL:
         h=12;
         break;

     case MEDIUM:
         h=12;
         break;

     case BIG:
         h=10;
         break;
     }
     // Only BOTTOM, HCENTER and RIGHT shift the start point; any other anchor treats x,y as the
     // top-left corner.
     if ((anchor&Graphics.BOTTOM)!=0)
         inY-=h;
     if ((anchor&Graphics.HCENTER)!=0)
     {
         // Centering subtracts half the width from setText; for example, a width of 11 moves the
         // text 5 pixels left.
         inX-=width>>1;
     }
     else if ((anchor&Graphics.RIGHT)!=0)
         inX-=width;
     int matrix[]=null;
     int glyphWidths[]=null;
     switch (style)
     {
     case SMALL:
         matrix=symbolWidths0;
         glyphWidths=cyrillicWidths0;
         break;

     case MEDIUM:
         matrix=symbolWidths1;
         glyphWidths=cyrillicWidths1;
         break;

     case BIG:
         matrix=symbolWidths2;
         glyphWidths=cyrillicWidths2;
         break;
     }
     for (int i=0; i<glyphs.length; ++i)
     {
         if ((glyphs[i]&0x80000000)!=0)
         {
             switch (style)
             {
             case SMALL:
                 img=symbolSheet0;
                 break;

             case MEDIUM:
                 img=symbolSheet1;
                 break;

             case BIG:
                 img=symbolSheet2;
                 break;
             }
             // Here glyphWidth holds the glyph's x offset in its sheet and glyphHeight holds its
             // width, both read from the offset table after the symbol flag is masked off.
             glyphWidth=matrix[glyphs[i]&0x7fffffff];
             glyphHeight=matrix[(glyphs[i]&0x7fffffff)+1]-glyphWidth;
         }
         else
         {
             switch (style)
             {
             case SMALL:
                 img=cyrillicSheet0;
                 break;

             case MEDIUM:
                 img=cyrillicSheet1;
                 break;

             case BIG:
                 img=cyrillicSheet2;
                 break;
             }
             glyphWidth=glyphWidths[glyphs[i]];
             glyphHeight=glyphWidths[glyphs[i]+1]-glyphWidth;
         }
         // Restoring the saved clip before each glyph stops one glyph's clip from shrinking the
         // next; the clip is then cut to a single glyph cell, h pixels high.
         g.setClip(clipx,cliy,clipw,cliph);
         g.clipRect(inX,inY,glyphHeight,h);
         g.clipRect(0,0,176,204);
         // The whole sheet is drawn shifted left by the glyph's offset, so only that glyph shows
         // through the clip at inX.
         g.drawImage(img,inX-glyphWidth,inY,Graphics.TOP|Graphics.LEFT);
         // The pen advances by the glyph width, one pixel less for SMALL and BIG, which is the
         // same amount setText counted in width.
         inX+=glyphHeight-(style!=MEDIUM?1:0);
     }
g.setClip(clipx,cliy,clipw,cliph);
}

    /**
     * Returns the width of a character in the specified font style.
     *
     * @param symbol character
     * @param fontstyle  font style
     * @return width in pixels
     */
    public static final int charWidth(final char symbol,final int fontstyle)
    {
        // Does the same lookup as setText for one character but does not lower-case it or subtract
        // the one-pixel overlap, so for SMALL and BIG the result is one more than that character's
        // share of width.
        int matrix[]=null;
        int glyphWidths[]=null;
        switch (fontstyle)
        {
        case SMALL:
            matrix=symbolWidths0;
            glyphWidths=cyrillicWidths0;
            break;

        case MEDIUM:
            matrix=symbolWidths1;
            glyphWidths=cyrillicWidths1;
            break;

        case BIG:
            matrix=symbolWidths2;
            glyphWidths=cyrillicWidths2;
            break;
        }
        int index=-1;
        if ((index="абвгдежзийклмнопрстуфхцчшщъыьэюяdfgijlnqrsuvwyz".indexOf(symbol))<0)
        {
            final String alphabet=".,!?:;-0123456789@©'+ ";
            if ((index=alphabet.indexOf(symbol))<0)
                index=alphabet.length()-1;
            return matrix[index+1]-matrix[index];
        }
        return glyphWidths[index+1]-glyphWidths[index];
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ec");
        // Rebuilds the width tables with the same values as the static initializers.
        cyrillicWidths1=new int[]{0,8,15,22,28,37,43,54,60,67,74,81,89,97,104,112,119,126,132,139,146,155,
                                  162,170,177,188,200,209,219,226,232,243,251,258,264,271,276,281,287,
                                  294,302,310,316,323,330,341,348,353,362};
        cyrillicWidths0=new int[]{0,11,22,33,41,52,63,75,86,97,108,116,126,139,149,160,171,182,192,
                                  202,213,223,233,244,254,268,282,293,307,319,329,343,354,363};
        cyrillicWidths2=new int[]{0,6,12,18,24,31,37,46,51,57,63,69,76,83,89,95,101,107,113,120,
                                  126,133,138,145,151,160,169,176,184,190,196,204,210,216,222,
                                  228,234,237,242,247,253,259,265,270,276,282,289,294,300,309};
        symbolWidths1=new int[]{-1,3,6,9,15,18,21,26,32,37,43,49,56,62,68,74,80,86,95,107,110,115,119};
        symbolWidths0=new int[]{0,3,7,12,22,26,30,37,48,53,63,73,83,93,103,113,123,133,145,163,167,178,187};
        symbolWidths2=new int[]{-1,3,6,9,14,17,20,25,31,35,41,47,53,59,65,71,77,83,91,105,108,113,118};
    }

    public static void staticSuperCleaningRoutine()
    {
        // Only the sheets are released; existing instances keep their glyph indexes and width, and
        // the next setText reloads the sheets.
        cyrillicSheet2=null;
        cyrillicSheet0=null;
        cyrillicSheet1=null;
        symbolSheet2=null;
        symbolSheet0=null;
        symbolSheet1=null;
    }
}
