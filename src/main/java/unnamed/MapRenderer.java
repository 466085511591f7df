/*
 * Loads binary tables through a PngImageLoader (palette, image regions, and per-animation frame
 * records with their opcode and operand streams) and interprets each frame as a list of opcodes.
 * The opcodes draw image regions, set clips, draw rectangles, arcs and lines, and change the
 * palette color. Every frame walk works the same way: frameIndex[anim * 2] gives the animation's
 * first frame record, each record is four shorts in frameData, and indexStep/offsetStep move the
 * opcode and operand cursors forward after each opcode. loadFrameData and loadRegions must succeed
 * before any drawing or measuring, and a region's image is drawn only while loadImage holds a
 * reference to it. Sixteen MenuCursor slots record which animation each plays and its current
 * frame, which drawSlot uses.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class MapRenderer {

    static {
        // Registers the class with MultiME under the tag "bn"; staticClinitSuperClone repeats this
        // call.
        MultiME.classLoaded("bn");
    }

    /**
     * Creates the 16 animation slots and an empty image table. 223 matches the length scanned in
     * LookupTables.lookupValues.
     */
    public MapRenderer() {
        // Init Slots
        int i;

        // Renderable Slots
        slots = new MenuCursor[16];
        // Each slot is bound to this renderer through newSlot.
        for (i = 0; i < slots.length; i++) {
            slots[i] = newSlot();
        }

        // Image Slots
        images = new Image[223];
        // Parallel to images: a position holds an Image exactly while its count is nonzero,
        // because loadImage loads only at count 0 and releaseImage clears the image when the count
        // returns to 0.
        refCounts = new short[223];
        for (i = 0; i < images.length; i++) {
            images[i] = null;
            refCounts[i] = 0;
        }
    }

    // Instance Slots
    private MenuCursor[] slots;

    /*
     * Palette
     */
    private byte[] palette;

    /*
     * Frame metadata
     */
    private short[] frameIndex;
    /**
     * Four shorts per frame record: opcode count, the value returned by getFrameOffsetX, start
     * index into opcodes, start index into operands.
     */
    private short[] frameData;
    /**
     * One byte per opcode, except opcode 10, whose next byte is a palette index, and opcode 9,
     * which spans three bytes (see indexStep).
     */
    private byte[] opcodes;
    /**
     * Shared operand stream; each opcode consumes the number of shorts given by offsetStep.
     */
    private short[] operands;

    /*
     * Regions
     */
    private short[][] regions;

    /*
     * Instances Images
     */
    private Image[] images;
    private short[] refCounts;

    /**
     * Reads resource 2, sized by PngImageLoader.getFrameCode(2), as packed RGB triples. Read
     * errors are swallowed and true is always returned, so bytes after a failed read stay 0.
     */
    public final boolean loadPalette(PngImageLoader loader) {
        DataInputStream stream = new DataInputStream(loader.openResource(2));
        int size = PngImageLoader.getFrameCode(2);
        this.palette = new byte[size];

        try {
            stream.readFully(this.palette);
        } catch (Throwable ignored) {
        } finally {
            try {
                stream.close();
            } catch (Throwable ignored) {
            }
        }

        return true;
    }

    /**
     * Entry index starts at byte index * 3, and & 255 turns the signed bytes into 0..255. For
     * example, index 2 reads bytes 6, 7 and 8, and a stored byte of -1 becomes 255.
     */
    public final void setPaletteColor(Graphics g, int index) {
        g.setColor(this.palette[index * 3] & 255,
                this.palette[index * 3 + 1] & 255,
                this.palette[index * 3 + 2] & 255);
    }

    /*
     * Region Initializer
     */
    public final boolean loadRegions(PngImageLoader loader) {

        // Resource 4 holds 335 records of 5 fields: an unsigned image slot byte, then the x, y,
        // width and height that drawFrame passes to drawRegion.
        int count = 335;
        int fields = 5;

        DataInputStream stream = null;
        try {
            short[][] loaded = new short[count][fields];
            stream = new DataInputStream(loader.openResource(4));

            for (int i = 0; i < count; ++i) {
                loaded[i][0] = (short) stream.readUnsignedByte();
                loaded[i][1] = stream.readShort();
                loaded[i][2] = stream.readShort();
                loaded[i][3] = stream.readShort();
                loaded[i][4] = stream.readShort();
            }

            // Assigned only after every record is read, so a failed read leaves regions null
            // rather than half filled.
            this.regions = loaded;
            return true;

        } catch (IOException e) {
            this.regions = null;
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /*
     * Metadata Initializer
     */
    public final boolean loadFrameData(PngImageLoader loader) {
        DataInputStream reader = null;
        try {
            // Fixed sizes, read from resource 0 in this order: 520 index shorts (two per
            // animation, so 260 animations), 2808 frame shorts (702 four-short records), 1984
            // opcode bytes and 5312 operand shorts.
            short[] indexSrc = new short[520];
            short[] frameSrc = new short[2808];
            byte[] opcodeSrc = new byte[1984];
            short[] payloadSrc = new short[5312];

            reader = new DataInputStream(loader.openResource(0));

            for (int i = 0; i < indexSrc.length; i++) {
                indexSrc[i] = reader.readShort();
            }

            for (int i = 0; i < frameSrc.length; i++) {
                frameSrc[i] = reader.readShort();
            }

            for (int i = 0; i < opcodeSrc.length; i++) {
                opcodeSrc[i] = reader.readByte();
            }

            for (int i = 0; i < payloadSrc.length; i++) {
                payloadSrc[i] = reader.readShort();
            }

            // The fields are replaced only after all four arrays are read; on any Throwable false
            // is returned and the previous arrays stay in place.
            frameIndex = indexSrc;
            frameData = frameSrc;
            opcodes = opcodeSrc;
            operands = payloadSrc;
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /*
     * Step calculators
     */
    private static final int indexStep(byte opcode) {
        // Bytes an opcode occupies in opcodes: 2 for opcode 10 (opcode plus palette index), 3 for
        // opcode 9, 1 for the rest.
        return opcode == 10 ? 2 : (opcode == 9 ? 3 : 1);
    }

    private static final int offsetStep(byte opcode) {
        // Operand shorts consumed: 3 for opcodes 0, 11 and 9 (for 0/11: region index, x, y), 2 for
        // anchor opcode 7 (x, y), 0 for color opcode 10, and 4 for the rest (x, y, width, height
        // or two line endpoints).
        return (opcode == 0 || opcode == 11 || opcode == 9) ? 3 : (opcode == 7 ? 2 : (opcode == 10 ? 0 : 4));
    }

    /**
     * Each spriteIdsN group lists the seven ids that loadImage builds by scaling base image N.
     */
    private static short[] spriteIds41 = new short[] { 42, 43, 44, 45, 46, 47, 48 };
    private static short[] spriteIds54 = new short[] { 55, 56, 57, 58, 59, 60, 61 };
    private static short[] spriteIds67 = new short[] { 68, 69, 70, 71, 72, 73, 74 };
    private static short[] spriteIds107 = new short[] { 108, 109, 110, 111, 112, 113, 114 };
    private static short[] spriteIds81 = new short[] { 82, 83, 84, 85, 86, 87, 88 };
    private static short[] spriteIds94 = new short[] { 95, 96, 97, 98, 99, 100, 101 };
    private static short[] spriteIds174 = new short[] { 175, 176, 177, 178, 179, 180, 181 };
    private static short[] spriteIds182 = new short[] { 183, 184, 185, 186, 187, 188, 189 };
    private static short[] spriteIds190 = new short[] { 191, 192, 193, 194, 195, 196, 197 };
    private static short[] spriteIds198 = new short[] { 199, 200, 201, 202, 203, 204, 205 };
    private static short[] spriteIds206 = new short[] { 207, 208, 209, 210, 211, 212, 213 };
    private static short[] spriteIds214 = new short[] { 215, 216, 217, 218, 219, 220, 221 };
    private static short[] spriteIds222 = new short[] { 223, 224, 225, 226, 227, 228, 229 };
    private static short[] spriteIds230 = new short[] { 231, 232, 233, 234, 235, 236, 237 };

    /**
     * Each scaleIdsN list holds ids drawn at N / 65536 of full size, taking the same position from
     * every sprite group. For example, 57344 is 0.875 and applies to each group's first id, and
     * 8192 is 0.125 and applies to each group's seventh.
     */
    private static short[] scaleIds57344 = new short[] { 42, 55, 68, 108, 82, 95, 175, 183, 191, 199, 207, 215, 223, 231 };
    private static short[] scaleIds49152 = new short[] { 43, 56, 69, 109, 83, 96, 176, 184, 192, 200, 208, 216, 224, 232 };
    private static short[] scaleIds40960 = new short[] { 44, 57, 70, 110, 84, 97, 177, 185, 193, 201, 209, 217, 225, 233 };
    private static short[] scaleIds32768 = new short[] { 45, 58, 71, 111, 85, 98, 178, 186, 194, 202, 210, 218, 226, 234 };
    private static short[] scaleIds24576 = new short[] { 46, 59, 72, 112, 86, 99, 179, 187, 195, 203, 211, 219, 227, 235 };
    private static short[] scaleIds16384 = new short[] { 47, 60, 73, 113, 87, 100, 180, 188, 196, 204, 212, 220, 228, 236 };
    private static short[] scaleIds8192 = new short[] { 48, 61, 74, 114, 88, 101, 181, 189, 197, 205, 213, 221, 229, 237 };

    /**
     * Linear scan from the end; true as soon as any element equals id.
     */
    private static boolean containsId(int id, short[] ids) {
        for (int i = ids.length - 1; i >= 0; --i) {
            if (id == ids[i]) {
                return true;
            }
        }

        return false;
    }

    /*
     * Image Loader
     */
    public final boolean loadImage(PngImageLoader loader, int id) {
        // Slot is the position of id in LookupTables.lookupValues. images and refCounts are indexed by
        // that position, not by the id itself.
        int slot = 0;

        // The position of id in LookupTables.lookupValues becomes the slot. If id is not listed,
        // slot ends at 223 and the call fails.
        for (; 223 > slot; ++slot) {
            if (id == LookupTables.lookupValues[slot]) {
                break;
            }
        }

        /* Image not found in lookup table */
        if (223 == slot) {
            return false;
        }

        /* Load image if not already loaded */
        if (this.refCounts[slot] == 0) {

            // -1 means id belongs to no sprite group and is loaded directly. For example, id 45
            // maps to base 41 and scale 32768, so image 41 is loaded at half size in both axes.
            int baseId = -1;
            if (containsId(id, spriteIds41))
                baseId = 41;
            else if (containsId(id, spriteIds54))
                baseId = 54;
            else if (containsId(id, spriteIds67))
                baseId = 67;
            else if (containsId(id, spriteIds107))
                baseId = 107;
            else if (containsId(id, spriteIds81))
                baseId = 81;
            else if (containsId(id, spriteIds94))
                baseId = 94;
            else if (containsId(id, spriteIds174))
                baseId = 174;
            else if (containsId(id, spriteIds182))
                baseId = 182;
            else if (containsId(id, spriteIds190))
                baseId = 190;
            else if (containsId(id, spriteIds198))
                baseId = 198;
            else if (containsId(id, spriteIds206))
                baseId = 206;
            else if (containsId(id, spriteIds214))
                baseId = 214;
            else if (containsId(id, spriteIds222))
                baseId = 222;
            else if (containsId(id, spriteIds230))
                baseId = 230;

            if (baseId != -1) {
                int scale = 65536;

                // An id in no scale list keeps 65536, which is full size.
                if (containsId(id, scaleIds57344))
                    scale = 57344;
                else if (containsId(id, scaleIds49152))
                    scale = 49152;
                else if (containsId(id, scaleIds40960))
                    scale = 40960;
                else if (containsId(id, scaleIds32768))
                    scale = 32768;
                else if (containsId(id, scaleIds24576))
                    scale = 24576;
                else if (containsId(id, scaleIds16384))
                    scale = 16384;
                else if (containsId(id, scaleIds8192))
                    scale = 8192;

                /* Load & Scale Image */
                this.images[slot] = loader.loadScaledImage(baseId, scale, scale);
            } else {
                /* Load Image */
                this.images[slot] = loader.loadImage(id);
            }

            // A failed load leaves the count at 0, so a later call tries again.
            if (this.images[slot] == null) {
                return false;
            }

            // After a new load it runs the garbage collector, sleeps 25 ms and yields before
            // counting the reference; an interrupted sleep is ignored.
            System.gc();
            try {
                Thread.sleep(25L);
            } catch (Exception ignored) {
            }
            Thread.yield();
        }

        // Every successful call adds one reference, even when the image was already loaded, so
        // each call should be matched by one releaseImage.
        ++this.refCounts[slot];
        return true;
    }

    /**
     * Returns false only for an id not listed in LookupTables.lookupValues; a listed id whose
     * count is already 0 still returns true and changes nothing.
     */
    public final boolean releaseImage(PngImageLoader loader, int id) {
        int slot = 0;

        for (; 223 > slot; ++slot) {
            if (id == LookupTables.lookupValues[slot]) {
                break;
            }
        }

        if (223 == slot) {
            return false;
        } else {
            if (this.refCounts[slot] > 0) {
                --this.refCounts[slot];
                if (0 == this.refCounts[slot]) {
                    this.images[slot] = null;
                }
            }

            return true;
        }
    }

    public final MenuCursor newSlot() {
        return new MenuCursor(this);
    }

    /*
     * Draw Frame
     */
    public final void drawFrame(Graphics g, int anim, int frame, int x, int y) {
        // A negative animation index draws nothing.
        if (anim < 0) {
            return;
        }

        // Set clip directives
        boolean clipped = false;
        // The clip is saved first so that clipRect calls from opcode 1 can be undone at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Access the frame metadata for the given instance and frame
        int offset = (this.frameIndex[anim * 2] + frame) * 4;
        // Both start indexes are masked to unsigned, so stored values above 32767 reach indexes up
        // to 65535.
        short count = this.frameData[offset];
        int opIndex = this.frameData[offset + 2] & 65535;
        int operandIndex = this.frameData[offset + 3] & 65535;

        // Cache references to operand & image banks
        short[] operands = this.operands;
        short[][] regions = this.regions;
        Image[] images = this.images;

        // Iterate through all opcodes in the frame
        for (int n = 0; n != count; ++n) {
            // Opcodes 0 and 11 draw image regions. Opcodes 2 and 7 draw nothing here; 7 is the
            // anchor point read by getAnchorX/getAnchorY. Every other opcode goes to
            // drawPrimitive, and opcode 1 also marks the clip as changed.
            byte opcode = this.opcodes[opIndex];
            if (opcode != 0 && opcode != 11) {
                if (opcode != 2 && opcode != 7) {
                    this.drawPrimitive(g, x, y, opIndex, operandIndex);
                    if (opcode == 1) {
                        clipped = true;
                    }
                }
            } else {
                // Operands are the region index and x/y offsets from the frame origin. region[0]
                // selects the image slot, and an unloaded image is skipped without error.
                int regionIndex = operands[operandIndex] & '\uffff';
                int drawX = x + operands[operandIndex + 1];
                int drawY = y + operands[operandIndex + 2];
                short[] region = regions[regionIndex];
                Image image = images[region[0] & '\uffff'];
                if (image != null) {
                    // Opcode 11 draws the region mirrored
                    int transform = opcode == 0 ? 0 : 2;
                    // Transform 2 is Sprite.TRANS_MIRROR, and anchor 20 is Graphics.TOP |
                    // Graphics.LEFT.
                    g.drawRegion(image, region[1], region[2], region[3], region[4], transform, drawX, drawY, 20);
                }
            }

            // Both cursors advance for every opcode, including ones that draw nothing; skipping a
            // step would make every later opcode read the wrong bytes and operands.
            int indexDelta = indexStep(opcode);
            int operandDelta = offsetStep(opcode);
            opIndex += indexDelta;
            operandIndex += operandDelta;
        }

        // Reset clip directives
        if (clipped) {
            // The saved clip is restored only when a clip opcode ran.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /*
     * Primitives Drawer
     */
    private final void drawPrimitive(Graphics g, int x, int y, int opIndex, int operandIndex) {
        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        switch (this.opcodes[opIndex]) {
            case 1:
                g.clipRect(x + this.operands[operandIndex], y + this.operands[operandIndex + 1],
                        this.operands[operandIndex + 2], this.operands[operandIndex + 3]);
                break;
            case 2:
            case 7:
            default:
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                left = x + this.operands[operandIndex];
                top = y + this.operands[operandIndex + 1];
                width = this.operands[operandIndex + 2];
                height = this.operands[operandIndex + 3];
                switch (this.opcodes[opIndex]) {
                    case 3:
                        // MIDP outlines cover width + 1 pixels, so passing width - 1 makes
                        // drawRect and drawArc cover the same area as fillRect and fillArc.
                        g.drawRect(left, top, width - 1, height - 1);
                        break;
                    case 4:
                        g.fillRect(left, top, width, height);
                        break;
                    case 5:
                        g.drawArc(left, top, width - 1, height - 1, 0, 360);
                        break;
                    case 6:
                        g.fillArc(left, top, width, height, 0, 360);
                }
                break;
            case 8:
                g.drawLine(x + this.operands[operandIndex], y + this.operands[operandIndex + 1],
                        x + this.operands[operandIndex + 2], y + this.operands[operandIndex + 3]);
                break;
            case 9:
                if (this.operands[operandIndex + 2] != -1) {
                    ;
                }
                break;
            case 10:
                // The palette index comes from the byte after the opcode, which is why indexStep
                // gives opcode 10 two bytes.
                this.setPaletteColor(g, this.opcodes[opIndex + 1]);
                break;
        }
    }

    /*
     * Methods to get information about frames & measures
     *
     * getFrameLength
     * getFrameOffsetX
     * measureWidth
     * measureHeight
     * getAnchorX
     * getAnchorY
     */

    public final int getFrameLength(int anim) {
        // Returns the second short of the animation's pair in frameIndex.
        return this.frameIndex[anim * 2 + 1];
    }

    public final short getFrameOffsetX(int anim, int frame) {
        // The frame record starts at (first frame + frame) * 4. For example, a first frame of 10
        // and frame 2 give offset 48, and the method returns frameData[49].
        int offset = (this.frameIndex[anim * 2] + frame) * 4;
        return this.frameData[offset + 1];
    }

    /**
     * Left edge of one opcode's box in frame coordinates: the x after the region index for 0/11,
     * the first operand for shapes, clips and anchors, the smaller endpoint x for lines, and 0 for
     * anything else, such as color opcode 10.
     */
    private int getMinX(int opIndex, int operandIndex) {
        int opcode;
        switch (opcode = this.opcodes[opIndex]) {
            case 0:
            case 11:
                return this.operands[operandIndex + 1];

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
                return this.operands[operandIndex];

            case 8:
                int first;
                if ((first = this.operands[operandIndex]) < (opcode = this.operands[operandIndex + 2])) {
                    return first;
                } else {
                    return opcode;
                }

            default:
                return 0;
        }
    }

    /**
     * Same as getMinX but for the top edge: one operand further for regions and shapes, and the
     * smaller endpoint y for lines.
     */
    private int getMinY(int opIndex, int operandIndex) {
        int opcode;
        switch (opcode = this.opcodes[opIndex]) {
            case 0:
            case 11:
                return this.operands[operandIndex + 2];

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
                return this.operands[operandIndex + 1];

            case 8:
                int first;
                if ((first = this.operands[operandIndex + 1]) < (opcode = this.operands[operandIndex + 3])) {
                    return first;
                } else {
                    return opcode;
                }

            default:
                return 0;
        }
    }

    /**
     * Width of one opcode's box: the region's stored width for 0/11, the third operand for opcodes
     * 1 to 6, the absolute endpoint difference for lines, and 0 otherwise, so anchors and opcode 9
     * count as points.
     */
    private int getSpanX(int opIndex, int operandIndex) {
        switch (this.opcodes[opIndex]) {
            case 0:
            case 11:
                return this.regions[this.operands[operandIndex + 0] & '\uffff'][3];

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return this.operands[operandIndex + 2];

            case 8:
                int span;
                // For example, a line from x 10 to x 4 gives -6, which becomes 6; with getMinX
                // returning 4, the box spans 4..10.
                if ((span = this.operands[operandIndex + 2] - this.operands[operandIndex]) < 0) {
                    span = -span;
                }

                return span;

            case 9:
                return 0;

            default:
                return 0;
        }
    }

    /**
     * Height counterpart of getSpanX, using region field 4, the fourth operand, or the endpoint y
     * difference.
     */
    private int getSpanY(int opIndex, int operandIndex) {
        switch (this.opcodes[opIndex]) {
            case 0:
            case 11:
                return this.regions[this.operands[operandIndex + 0] & '\uffff'][4];

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return this.operands[operandIndex + 3];

            case 8:
                int span;
                if ((span = this.operands[operandIndex + 3] - this.operands[operandIndex + 1]) < 0) {
                    span = -span;
                }

                return span;

            case 9:
                return 0;

            default:
                return 0;
        }
    }

    /**
     * Takes the union of all opcode boxes except color changes and returns its width cast to
     * short. For example, a rectangle at x -5 with width 20 and a line from x 0 to x 30 give min
     * -5 and max 30, so the result is 35.
     */
    public final int measureWidth(int anim, int frame) {
        int min = 99999999;
        int max = -99999999;
        int offset = (this.frameIndex[anim * 2] + frame) * 4;
        short count = this.frameData[offset];
        short opIndex = this.frameData[offset + 2];
        short operandIndex = this.frameData[offset + 3];

        for (int n = 0; n < count; ++n) {
            byte opcode = this.opcodes[opIndex];
            switch (opcode) {
                case 10:
                    break;
                default:
                    int start = this.getMinX(opIndex, operandIndex);
                    int end = start + this.getSpanX(opIndex, operandIndex);
                    if (start < min) {
                        min = start;
                    }

                    if (end > max) {
                        max = end;
                    }
            }

            opIndex += indexStep(opcode);
            operandIndex += offsetStep(opcode);
        }

        return (short) (max - min);
    }

    /**
     * Vertical counterpart of measureWidth, built from getMinY and getSpanY.
     */
    public final int measureHeight(int anim, int frame) {
        int min = 99999999;
        int max = -99999999;
        int offset = (this.frameIndex[anim * 2] + frame) * 4;
        short count = this.frameData[offset];
        short opIndex = this.frameData[offset + 2];
        short operandIndex = this.frameData[offset + 3];

        for (int n = 0; n < count; ++n) {
            byte opcode = this.opcodes[opIndex];
            switch (opcode) {
                case 10:
                    break;
                default:
                    int start = this.getMinY(opIndex, operandIndex);
                    int end = start + this.getSpanY(opIndex, operandIndex);
                    if (start < min) {
                        min = start;
                    }

                    if (end > max) {
                        max = end;
                    }
            }

            opIndex += indexStep(opcode);
            operandIndex += offsetStep(opcode);
        }

        return (short) (max - min);
    }

    /**
     * Counts anchor opcodes (7) in frame order and returns the x of the zero-based anchor-th one.
     * If the frame has fewer anchors it returns 0, which is indistinguishable from an anchor at x
     * 0.
     */
    public final int getAnchorX(int anim, int frame, int anchor) {
        short[] frameData = this.frameData;
        byte[] opcodes = this.opcodes;
        int offset = (this.frameIndex[anim * 2] + frame) * 4;
        short count = frameData[offset];
        int opIndex = frameData[offset + 2];
        int operandIndex = frameData[offset + 3];
        int found = 0;

        for (int n = 0; n < count; ++n) {
            byte opcode = opcodes[opIndex];
            if (opcode == 7) {
                if (found == anchor) {
                    return this.getMinX(opIndex, operandIndex);
                }

                ++found;
            }

            opIndex += indexStep(opcode);
            operandIndex += offsetStep(opcode);
        }

        return 0;
    }

    /**
     * Returns the y of the same anchor that getAnchorX locates.
     */
    public final int getAnchorY(int anim, int frame, int anchor) {
        short[] frameData = this.frameData;
        byte[] opcodes = this.opcodes;
        int offset = (this.frameIndex[anim * 2] + frame) * 4;
        short count = frameData[offset];
        int opIndex = frameData[offset + 2];
        int operandIndex = frameData[offset + 3];
        int found = 0;

        for (int n = 0; n < count; ++n) {
            byte opcode = opcodes[opIndex];
            if (opcode == 7) {
                if (found == anchor) {
                    return this.getMinY(opIndex, operandIndex);
                }

                ++found;
            }

            opIndex += indexStep(opcode);
            operandIndex += offsetStep(opcode);
        }

        return 0;
    }

    /**
     * Scans from slot 0. An active slot already playing anim returns true without restarting it,
     * the first inactive slot is started on anim, and false is returned when all 16 slots are
     * active.
     */
    public final boolean activateSlot(int anim, boolean firstFlag, boolean secondFlag) {
        int index = 0;

        MenuCursor slot;
        // Reuse the slot already playing this animation, or stop at the first free one
        while ((slot = this.slots[index++]).active) {
            if (slot.selectedIndex == anim)
                return true;
            if (index >= this.slots.length)
                break;
        }

        if (slot.active)
            return false;

        slot.selectItem(anim, firstFlag, secondFlag);
        // Cleared after selectItem, so a newly started slot always begins with reversed false.
        slot.reversed = false;
        return true;
    }

    /**
     * Calls tick(elapsed) on every slot, from the last to the first.
     */
    public final void stopSlots(int elapsed) {
        int index = this.slots.length;

        do
            this.slots[--index].tick(elapsed);
        while (index != 0);
    }

    /**
     * Searches from the last slot and draws the current frame of the first slot whose
     * selectedIndex equals anim, without checking whether it is active.
     */
    public final boolean drawSlot(Graphics g, int anim, int x, int y) {
        int index = this.slots.length;

        do {
            --index;
            MenuCursor slot = this.slots[index];
            if (slot.selectedIndex == anim) {
                this.drawFrame(g, anim, slot.frameIndex, x, y);
                return true;
            }
        } while (index != 0);

        return false;
    }

    /**
     * Packs the palette entry as 0xAARRGGBB with alpha 255 (-16777216 is 0xFF000000). For example,
     * RGB (255, 128, 0) gives 0xFFFF8000.
     */
    public final int getPaletteColor(int index) {
        return -16777216 | (this.palette[index * 3] & 255) << 16 | (this.palette[index * 3 + 1] & 255) << 8
                | this.palette[index * 3 + 2] & 255;
    }

    /**
     * Draws only the vector opcodes of a frame, scaled by 16.16 fixed-point factors and optionally
     * mirrored around the origin (x, y). Opcodes 0, 11, 1, 2, 7 and 9 fall to the default case and
     * draw nothing.
     */
    public final void drawShape(Graphics g, int anim, int frame, int x, int y, int scaleX, int scaleY,
            boolean flipX, boolean flipY) {
        int offset = (this.frameIndex[anim * 2] + frame) * 4;
        short count = this.frameData[offset];
        int opIndex = this.frameData[offset + 2];
        int operandIndex = this.frameData[offset + 3];
        short[] operands = this.operands;

        for (int n = 0; n < count; ++n) {
            // For lines, width and height hold the end point
            int left = (FixedMath.multiply(operands[operandIndex] << 16, scaleX) + '\uffff') >> 16;
            int top = (FixedMath.multiply(operands[operandIndex + 1] << 16, scaleY) + '\uffff') >> 16;
            int width = (FixedMath.multiply(operands[operandIndex + 2] << 16, scaleX) + '\uffff') >> 16;
            int height = (FixedMath.multiply(operands[operandIndex + 3] << 16, scaleY) + '\uffff') >> 16;
            byte opcode = this.opcodes[opIndex];
            // A line mirrors by negating both endpoints. A box mirrors to -left - width so it
            // keeps a positive size: left 2 with width 5 spans 2..7 and becomes -7..-2.
            if (flipX) {
                if (opcode == 8) {
                    left = -left;
                    width = -width;
                } else {
                    left = -left - width;
                }
            }

            if (flipY) {
                if (opcode == 8) {
                    top = -top;
                    height = -height;
                } else {
                    top = -top - height;
                }
            }

            switch (opcode) {
                case 3:
                    g.drawRect(x + left, y + top, width, height);
                    break;
                case 4:
                    g.fillRect(x + left, y + top, width, height);
                    break;
                case 5:
                    g.drawArc(x + left, y + top, width, height, 0, 360);
                    break;
                case 6:
                    g.fillArc(x + left, y + top, width, height, 0, 360);
                    break;
                case 8:
                    g.drawLine(x + left, y + top, x + width, y + height);
                    break;
                case 10:
                    // Sets the color from the packed palette value, using the palette index in the
                    // byte after the opcode.
                    g.setColor(this.getPaletteColor(this.opcodes[opIndex + 1]));
                    break;
                default:
                    break;
            }

            int indexDelta = indexStep(opcode);
            int operandDelta = offsetStep(opcode);
            opIndex += indexDelta;
            operandIndex += operandDelta;
        }

    }

    /**
     * Returns whether the image with the given id is loaded into memory.
     */
    public final boolean isLoaded(int id) {
        // True only when id is listed in LookupTables.lookupValues and its reference count is
        // nonzero.
        int slot;
        for (slot = 0; 223 > slot; ++slot) {
            if (id == LookupTables.lookupValues[slot]) {
                break;
            }
        }

        if (223 == slot) {
            return false;
        } else if (this.refCounts[slot] != 0) {
            return true;
        }

        return false;
    }

    /**
     * Rebuilds every sprite and scale table with the same values as their initializers and repeats
     * the MultiME load notification.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bn");
        spriteIds41 = new short[] { 42, 43, 44, 45, 46, 47, 48 };
        spriteIds54 = new short[] { 55, 56, 57, 58, 59, 60, 61 };
        spriteIds67 = new short[] { 68, 69, 70, 71, 72, 73, 74 };
        spriteIds107 = new short[] { 108, 109, 110, 111, 112, 113, 114 };
        spriteIds81 = new short[] { 82, 83, 84, 85, 86, 87, 88 };
        spriteIds94 = new short[] { 95, 96, 97, 98, 99, 100, 101 };
        spriteIds174 = new short[] { 175, 176, 177, 178, 179, 180, 181 };
        spriteIds182 = new short[] { 183, 184, 185, 186, 187, 188, 189 };
        spriteIds190 = new short[] { 191, 192, 193, 194, 195, 196, 197 };
        spriteIds198 = new short[] { 199, 200, 201, 202, 203, 204, 205 };
        spriteIds206 = new short[] { 207, 208, 209, 210, 211, 212, 213 };
        spriteIds214 = new short[] { 215, 216, 217, 218, 219, 220, 221 };
        spriteIds222 = new short[] { 223, 224, 225, 226, 227, 228, 229 };
        spriteIds230 = new short[] { 231, 232, 233, 234, 235, 236, 237 };
        scaleIds57344 = new short[] { 42, 55, 68, 108, 82, 95, 175, 183, 191, 199, 207, 215, 223, 231 };
        scaleIds49152 = new short[] { 43, 56, 69, 109, 83, 96, 176, 184, 192, 200, 208, 216, 224, 232 };
        scaleIds40960 = new short[] { 44, 57, 70, 110, 84, 97, 177, 185, 193, 201, 209, 217, 225, 233 };
        scaleIds32768 = new short[] { 45, 58, 71, 111, 85, 98, 178, 186, 194, 202, 210, 218, 226, 234 };
        scaleIds24576 = new short[] { 46, 59, 72, 112, 86, 99, 179, 187, 195, 203, 211, 219, 227, 235 };
        scaleIds16384 = new short[] { 47, 60, 73, 113, 87, 100, 180, 188, 196, 204, 212, 220, 228, 236 };
        scaleIds8192 = new short[] { 48, 61, 74, 114, 88, 101, 181, 189, 197, 205, 213, 221, 229, 237 };
    }

    public static void staticSuperCleaningRoutine() {
    }
}
