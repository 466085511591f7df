/*
 * Runs a pseudo-3D road scene on a 176-pixel-wide screen: it moves the car along a track, steers
 * it, places roadside objects, and pushes the four rival cars in MainCanvas toward the road.
 * Positions, speeds and offsets are 16.16 fixed-point numbers. loadImages builds pre-scaled road
 * slices, and initTrack parses the level's curve and obstacle tables. Each frame, update(elapsed)
 * changes speed, distance and sideways drift, then calls updateCurve to step the curve and object
 * tables. render then draws the sky, the background and the road one row at a time, places objects
 * with simulate, and renderPlayer draws the car on top. Many results are kept in static fields
 * (trackPos, cameraX, xScroll, xOffset, scrollStep), which update, checkProximity and updateCurve
 * read back on the next frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class RoadRenderer {
    /**
     * Temporary strip, trackWidth * widthScale wide and scrollRows + 1 tall, filled in loadImages;
     * it is set to null once all slices are cut from it.
     */
    public Image trackStrip;
    /**
     * The stripe pattern has scrollRows + 1 image rows. trackPos wraps every scrollRows <<
     * frameShift = 16 distance units, so trackPos >> frameShift >> 16 picks slice row 0 or 1 and
     * the stripe changes every 8 units.
     */
    public byte scrollRows = 2;
    /**
     * Number of screen rows in the road, 80 after static initialisation; the scaleStep initializer
     * divides by it, so it must be nonzero before an instance is created.
     */
    public static int trackDepth;
    /**
     * Each slice image serves 1 << sliceShift = 2 road rows, so 80 rows need only 40 slices.
     */
    public static byte sliceShift;
    public static byte frameShift;
    /**
     * Indexed [row >> sliceShift][stripe row]; every image is rowStep pixels tall and narrower for
     * farther rows.
     */
    public static Image[][] trackSlices;
    public static Image[] objectSprites;
    public static Image[] playerSprites;
    public int trackWidth = 240;
    public byte widthScale = 1;
    public int scaleBits = 15;
    public byte rowStep = 1;
    /**
     * Per-row width change in 16.16, taking the road from full width down to scaleBits pixels over
     * trackDepth rows: (15 - 240) * 65536 / 80 = -184320, about -2.81 pixels per row.
     */
    public int scaleStep = ((this.scaleBits << 16) - (this.trackWidth * this.widthScale << 16)) / trackDepth;
    /**
     * Extra horizontal push in pixels that moves each object sprite outward from the road edge it
     * stands on.
     */
    public int spriteOffset = this.widthScale * 55;
    /**
     * Rows of objectTable. initTrack copies row n of obstacleTable for every n below this value,
     * so it must stay within obstacleTable's 105 rows and within the 120 entries of lastRow and
     * rowPenalty.
     */
    public int maxObjects = 97;
    public int objectFrames = 2;
    /**
     * Total growth of speedAcc over all rows. With a value of 2, speedAcc >> 16 is 0 for near rows
     * and 1 for far rows, matching the two objectSprites images.
     */
    public int depthSpeed = 2;
    /**
     * Wrap period in pixels for scrollX and for tiling the city background.
     */
    public int viewWidth = 176;
    public int scrollX;
    /**
     * One row per curve entry: {track position, signed curvature, signed vertical offset}, parsed
     * by loadTables.
     */
    public int[][] curveTable;
    /**
     * One row per obstacle: {track position, sprite frame, side}. Side 0 draws the sprite on both
     * road edges, 1 on the left edge only, 2 on the right edge only.
     */
    public int[][] obstacleTable;
    /**
     * Live objects, 8 columns: 0 distance in 16.16, 1 width factor (1.0), 2 frame, 3 side, 4
     * sprite index, 5 and 6 right and left screen x, 7 screen row or -1 while not placed.
     */
    public int[][] objectTable;
    /**
     * Set when the car has passed the next obstacle entry and cleared once a free objectTable slot
     * has taken it.
     */
    public boolean spawnPending;
    /**
     * The curve index stops advancing at this position unless MainCanvas.finishDelay is positive.
     */
    private int lastCurveTime;
    private int curveIndex;
    /**
     * curveSlope/curveBase and offsetSlope/offsetBase hold the segment being interpolated from
     * curveStartTime to curveTable[curveIndex][0].
     */
    private int curveSlope;
    private int curveBase;
    private int offsetSlope;
    private int offsetBase;
    private int curveStartTime;
    private int obstacleIndex;
    /**
     * Steering state from -2 (hard left) to 2 (hard right); renderPlayer maps it to a car frame.
     */
    public int lateralDir;
    /**
     * Sideways velocity, kept within ±8192 while steering and decayed toward zero when not.
     */
    public int lateralVel;
    /**
     * Sideways offset of the road, clamped to ±100.0. render subtracts it from the nearest row's x
     * and spreads it across the rows so that the farthest row returns to screen centre.
     */
    public int cameraHeight;
    /**
     * Rate of change of cameraHeight, clamped to ±2.0. render also uses it as the per-row shear
     * (scrollStep).
     */
    public int cameraVelocity;
    public int speed;
    public int moveAmount;
    public int curvature;
    /**
     * Track position in 16.16; distance >> 16 is the integer position compared against the tables.
     */
    public long distance;
    public int accel;
    public int curveOffset;
    
    public int playerFrame;
    /**
     * Within render, the track distance of the row being drawn. It starts at distance and grows by
     * curveSpeed each row.
     */
    private long lastTime;
    
    public int objectIndex;
    public boolean steerLeft;
    public boolean steerRight;
    /**
     * Track position where the finish sequence starts (27000 for every level string).
     */
    private int finishDistance;
    public int steerScale;
    public int boostAccel;
    
    /**
     * Base speed cap, 27262976 = 416.0 in 16.16.
     */
    public static int speedBase;

    /**
     * Growth of finishFrame per update during the finish sequence, which is the position gained
     * divided by 5.
     */
    public int stepDelta;
    public boolean finished;
   
    /**
     * Set by checkProximity when the nearest road row is far off-centre and the car is fast.
     * update then applies the same braking as when over the speed limit.
     */
    public static boolean hideSprites;
    /**
     * lastRow and rowPenalty are indexed by objectIndex: the row an object had in the previous
     * frame, and the rows subtracted from it.
     */
    public int[] lastRow = new int[120];
    public int[] rowPenalty = new int[120];
    public int currentRow = 0;    

    static {
        MultiME.classLoaded("ac");
        trackDepth = 80;
        sliceShift = 1;
        frameShift = 3;
        speedBase = 27262976;
    }

    /**
     * Loads and pre-scales all road slices. Each call rebuilds the strip and slices from scratch,
     * because trackSource is set to null after use. level must be at least 1, since it selects
     * cityBackgrounds[level - 1]. Any exception ends the method silently, leaving later arrays as
     * they were.
     */
    public final void loadImages(byte level) {
        try {
            int srcOffset;
            int scaled;
            int acc;
            int col;
            int x;
            int step;
            Graphics sliceGraphics;
            Graphics graphics;
            // One horizontal offset per rival car; render reads all four entries.
            prevOffsets = new int[4];
            this.offsets = new int[4];
            if (trackSource == null) {
                trackSource = MultiME.createImage("/Track3.i", "ac");
            }
            col = 0;
            srcOffset = 0;
            x = 0;
            if (this.trackStrip == null) {
                // The strip is reused if it already exists; it is set to null at the end of each
                // call.
                this.trackStrip = Image.createImage(this.trackWidth * this.widthScale, this.scrollRows + 1);
            }
            graphics = trackStrip.getGraphics();
            x = 0;
            // Copies one pixel column at a time by clipping to a 1-pixel column. col and srcOffset
            // restart every trackWidth columns, so when widthScale > 1 the source repeats across
            // the strip.
            while (x < this.trackWidth * this.widthScale) {
                if (col == this.trackWidth) {
                    col = 0;
                    srcOffset = 0;
                }
                graphics.setClip(x, 0, 1, this.scrollRows + 1);
                graphics.drawImage(trackSource, x - srcOffset, 0, 0);
                srcOffset++;
                col++;
                x++;
            }
            trackSource = null;
            // A [40][3] table for 80 rows, 2 rows per slice and 3 stripe rows.
            trackSlices = new Image[trackDepth >> sliceShift][this.scrollRows + 1];
            // Only even x are built. Slice x >> 1 serves rows x and x + 1.
            for (x = 0; x < trackDepth; x += 1 << sliceShift) {
                // Slice width: for x = 0 it is 240; for x = 2 it is 240 + (-368640 >> 16) = 234;
                // for x = 78 it is 240 - 220 = 20.
                scaled = this.trackWidth * this.widthScale + (x * this.scaleStep >> 16);
                this.sliceBuffer = Image.createImage(scaled, this.scrollRows + 1);
                sliceGraphics = this.sliceBuffer.getGraphics();
                // Source columns per destination column in 16.16; a 120-pixel slice gives 2.0, so
                // it samples strip columns 0, 2, 4, and so on.
                step = (this.trackWidth * this.widthScale << 16) / scaled;
                acc = 0;
                for (int px = 0; px < scaled; px++) {
                    sliceGraphics.setClip(px, 0, 1, this.scrollRows + 1);
                    // Nearest-neighbour sampling: with the clip at px, drawing the strip shifted
                    // by px - (acc >> 16) leaves strip column acc >> 16 visible at px.
                    sliceGraphics.drawImage(this.trackStrip, px - (acc >> 16), 0, 0);
                    acc += step;
                }
                // Cuts the scaled strip into separate images rowStep pixels tall, one per stripe
                // row.
                for (int row = 0; row < this.scrollRows + 1; row += this.rowStep) { 
                    trackSlices[x >> sliceShift][row] = Image.createImage(scaled, this.rowStep);
                    trackSlices[x >> sliceShift][row].getGraphics().drawImage(this.sliceBuffer, 0, -row, 0);
                }
            }
            this.sliceBuffer = null;
            this.trackStrip = null;
            this.bgHeight = MainCanvas.cityBackgrounds[level - 1].getHeight();
            // Object sprites are loaded once and kept across calls while the static array stays
            // non-null.
            if (objectSprites == null) {
                objectSprites = new Image[2];
            }
            for (x = 0; x < objectSprites.length; x++) {
                if (objectSprites[x] == null) {
                    objectSprites[x] = MultiME.createImage(new StringBuffer().append("/Object").append(x + 1).append(".i").toString(), "ac");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets all motion state for a race on the given level and fills objectTable from the first
     * maxObjects obstacles. The tables must be parsed before the copy loop, and updateCurve runs
     * last to set the starting curvature.
     */
    public final void initTrack(byte level) {
        // A new table, so no object keeps a row or position from a previous race.
        this.objectTable = new int[this.maxObjects][8];
        this.spawnPending = false;
        loadTables(level);
        this.speed = 32768;
        this.curveIndex = 0;
        this.curveIndex = 0;
        this.curveSlope = 0;
        this.curveBase = 0;
        this.offsetSlope = 0;
        this.offsetBase = 0;
        this.curveStartTime = 0;
        this.obstacleIndex = 0;
        this.lateralSpeed = 0;
        this.lateralDir = 0;
        this.lateralVel = 0;
        this.cameraHeight = 0;
        this.cameraVelocity = 0;
        this.speed = 0;
        this.distance = 0;
        this.moveAmount = 0;
        this.curvature = 0;
        this.curveOffset = 0;
        this.accel = 0;
        this.playerFrame = 0;
        // Every slot starts unplaced (column 7 = -1) with width factor 1.0.
        for (int n = 0; n < this.objectTable.length; n++) {
            this.objectTable[n][0] = this.obstacleTable[n][0] << 16;
            this.objectTable[n][2] = this.obstacleTable[n][1];
            this.objectTable[n][3] = this.obstacleTable[n][2];
            this.objectTable[n][7] = -1;
            this.objectTable[n][1] = 65536;
        }
        // Runs with curveIndex 0 and curveStartTime 0, so the first interpolation divides by
        // curveTable[0][0], which is 10.
        updateCurve();
    }

  

    /**
     * Parses the level's curve string and the shared obstacle string into int tables. Entries end
     * with ';' and fields with ','. Each declared count sets the array size, so it must be at
     * least the number of entries in the string.
     */
    private void loadTables(byte level) {
        String[] curveData = new String[2];
        curveData[0] = "29"; // Number of curve entries
        // Curve entries: {position, curvature type, offset type}
        if (level == 1) {
            curveData[1] = "10,+0,+1,;20,+0,+2,;1000,-2,+2,;1800,-3,+2,;2100,-2,+2,;2500,-1,+2,;3000,+0,+2,;3600,+0,+2,;4500,+2,+2,;5100,+2,+2,;5800,+3,+2,;6400,+1,+2,;9500,+0,+2,;13000,+2,+2,;13400,+3,+2,;14400,+3,+2,;15000,+0,+2,;15500,+0,+2,;18000,+0,+2,;19000,-2,+2,;19800,-3,+2,;22500,-2,+2,;23500,-1,+2,;24000,+0,+2,;26000,+2,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";
        } else if (level == 2) {
            curveData[1] = "10,+0,+1,;20,+0,+2,;1000,-1,+2,;1800,-2,+2,;2100,-1,+2,;2500,+0,+2,;3000,+1,+2,;3600,+2,+2,;4500,+2,+2,;5100,+3,+2,;5800,+0,+2,;6400,+0,+2,;9500,+2,+2,;13000,+1,+2,;13400,+2,+2,;14400,+3,+2,;15000,+2,+2,;15500,+0,+2,;18000,-1,+2,;19000,-2,+2,;19800,-3,+2,;22500,-2,+2,;23500,-1,+2,;24000,+0,+2,;26000,+2,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";
        } else if (level == 3) {
            curveData[1] = "10,+0,+1,;20,+0,+2,;1000,+1,+2,;1800,+2,+2,;2100,+3,+2,;2500,+1,+2,;3000,+0,+2,;3600,+0,+2,;4500,-2,+2,;5100,-3,+2,;5800,-1,+2,;6400,+0,+2,;9500,+2,+2,;13000,+0,+2,;13400,+0,+2,;14400,-1,+2,;15000,-3,+2,;15500,-1,+2,;18000,+0,+2,;19000,+2,+2,;19800,+1,+2,;22500,+3,+2,;23500,+1,+2,;24000,+0,+2,;26000,+2,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";
        } else if (level == 4) {
            curveData[1] = "10,+0,+1,;20,+0,+2,;1000,+2,+2,;1800,+2,+2,;2100,+0,+2,;2500,-1,+2,;3000,-2,+2,;3600,-3,+2,;4500,-2,+2,;5100,-1,+2,;5800,+0,+2,;6400,+2,+2,;9500,+0,+2,;13000,+2,+2,;13400,+3,+2,;14400,+1,+2,;15000,+0,+2,;15500,-1,+2,;18000,-2,+2,;19000,-1,+2,;19800,+1,+2,;22500,+3,+2,;23500,+1,+2,;24000,+0,+2,;26000,-2,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";
        } else {
            // Default level
            curveData[1] = "10,+0,+1,;20,+0,+2,;1000,+2,+2,;1800,+1,+2,;2100,+0,+2,;2500,+2,+2,;3000,+3,+2,;3600,+1,+2,;4500,+0,+2,;5100,-2,+2,;5800,-3,+2,;6400,-1,+2,;9500,+1,+2,;13000,+2,+2,;13400,+0,+2,;14400,-2,+2,;15000,-1,+2,;15500,+0,+2,;18000,+1,+2,;19000,+3,+2,;19800,+2,+2,;22500,+0,+2,;23500,-1,+2,;24000,+2,+2,;26000,-3,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";
        }
        this.curveTable = null;
        this.curveTable = new int[Integer.parseInt(curveData[0])][3];
        // A signed digit in the curvature field indexes this table. For example, "-3" gives 2048,
        // negated to -2048.
        int[] curveLookup = {0, 512, 1024, 2048, 768, 1536, 3072, 1280, 2560, 5120, 10240, 1792, 3584, 7168, 14336};
        // The offset digit indexes this table: "+1" gives 512 and "+2" gives 1536.
        int[] offsetLookup = {0, 512, 1536, 2560, 3584};
        int start = 0;
        int end = 0;
        int fieldIndex = 0;
        int n8 = 0;
        // indexOf(59, ...) finds the next ';'. When none is left, end becomes -1 and the outer
        // loop stops.
        while (end != -1) {
            if ((end = curveData[1].indexOf(59, start)) != -1) {
                String entry = curveData[1].substring(start, end).trim();
                start = end + 1;
                int fieldStart = 0;
                int comma = 0;
                while (comma != -1) {
                    // With no comma left, continue goes back to the loop test, which now fails, so
                    // this ends the entry.
                    if ((comma = entry.indexOf(44, fieldStart)) == -1) continue;
                    // fieldIndex counts 1 to 3 and is reset after the third field, so every entry
                    // must have exactly three comma-terminated fields.
                    if (++fieldIndex == 1) {
                        this.curveTable[n8][0] = Integer.parseInt(entry.substring(fieldStart, comma).trim());
                    } else if (fieldIndex == 2) {
                        // The magnitude digit follows the sign character, and a '-' (code 45)
                        // before it negates the value. Level 1's "1000,-2,+2" stores {1000, -1024,
                        // 1536}.
                        this.curveTable[n8][1] = curveLookup[Integer.parseInt(entry.substring(fieldStart + 1, comma).trim())];
                        if (entry.substring(fieldStart, comma - 1).trim().indexOf(45) != -1) {
                            this.curveTable[n8][1] = this.curveTable[n8][1] * -1;
                        }
                    } else if (fieldIndex == 3) {
                        this.curveTable[n8][2] = offsetLookup[Integer.parseInt(entry.substring(fieldStart + 1, comma).trim())];
                        if (entry.substring(fieldStart, comma - 1).trim().indexOf(45) != -1) {
                            this.curveTable[n8][2] = this.curveTable[n8][2] * -1;
                        }
                        fieldIndex = 0;
                    }
                    fieldStart = comma + 1;
                }
            }
            // Also runs once on the final pass where no ';' is found; nothing is written for that
            // index.
            ++n8;
        }
        // Reads fixed positions from the end of the table. For the 29-entry strings, index 26
        // gives 28000 and index 25 gives 27000.
        this.lastCurveTime = this.curveTable[this.curveTable.length - 3][0];
        this.finishDistance = this.curveTable[this.curveTable.length - 4][0];
        String[] obstacleData = new String[2];
        obstacleData[0] = "105"; // Number of obstacle entries
        // Obstacle entries: {distance, sprite frame, side}
        obstacleData[1] = "600,0,1,;900,1,0,;1200,1,2,;1600,0,1,;1900,1,1,;2200,0,0,;2400,1,1,;2600,1,0,;2900,0,1,;3200,1,2,;3500,1,2,;3800,0,0,;4200,1,2,;4500,1,0,;4800,1,0,;5100,1,1,;5400,1,1,;5700,0,2,;6000,1,1,;6400,0,2,;6700,1,2,;7000,1,1,;7200,1,1,;7500,1,1,;7900,0,0,;8300,1,1,;8700,0,0,;9100,0,0,;9400,1,1,;9700,1,2,;10000,0,2,;10600,0,1,;10900,1,0,;11200,1,2,;11600,0,1,;11900,1,1,;12200,0,0,;12400,1,1,;12600,1,0,;12900,0,1,;13200,1,2,;13500,1,2,;13800,0,0,;14200,1,2,;14500,1,0,;14800,1,0,;15000,1,1,;15200,1,1,;15500,0,2,;16000,1,1,;16700,1,2,;17000,1,1,;17500,1,1,;18300,1,1,;19100,0,0,;19700,1,2,;20000,0,2,;20600,0,1,;20900,1,0,;21200,1,2,;21600,0,1,;21900,1,1,;22200,0,0,;22400,1,1,;22600,1,0,;22900,0,1,;23200,1,2,;23500,1,2,;23800,0,0,;24200,1,2,;24500,1,0,;24800,1,0,;25000,1,1,;25200,1,1,;25500,0,2,;25800,0,2,;26000,1,1,;26400,0,2,;26700,1,2,;27000,1,1,;27200,1,1,;27500,1,1,;27900,0,0,;28300,1,1,;28700,0,0,;29100,0,0,;29400,1,1,;29700,1,2,;30000,0,2,;30600,0,1,;30900,1,0,;31200,1,2,;31600,0,1,;31900,1,1,;32200,0,0,;32400,1,1,;32600,1,0,;32900,0,1,;33200,1,2,;33500,1,2,;33800,0,0,;34200,1,2,;34500,1,0,;34800,1,0,;35000,1,1,;";
        this.obstacleTable = null;
        this.obstacleTable = new int[Integer.parseInt(obstacleData[0])][3];
        int obsStart = 0;
        int obsEnd = 0;
        fieldIndex = 0;
        int obsEntry = 0;
        // Same parsing as the curve loop, but every field is a plain unsigned integer.
        while (obsEnd != -1) {
            if ((obsEnd = obstacleData[1].indexOf(59, obsStart)) != -1) {
                String entry = obstacleData[1].substring(obsStart, obsEnd).trim();
                obsStart = obsEnd + 1;
                int fieldStart = 0;
                int comma = 0;
                while (comma != -1) {
                    if ((comma = entry.indexOf(44, fieldStart)) == -1) continue;
                    if (++fieldIndex == 1) {
                        this.obstacleTable[obsEntry][0] = Integer.parseInt(entry.substring(fieldStart, comma).trim());
                    } else if (fieldIndex == 2) {
                        this.obstacleTable[obsEntry][1] = Integer.parseInt(entry.substring(fieldStart, comma).trim());
                    } else if (fieldIndex == 3) {
                        this.obstacleTable[obsEntry][2] = Integer.parseInt(entry.substring(fieldStart, comma).trim());
                        fieldIndex = 0;
                    }
                    fieldStart = comma + 1;
                }
            }
            ++obsEntry;
        }
    }

    // 16.16 fixed-point multiplication
    public static int fixedMul(int value, int factor) {
        // The product is formed in long so that 16.16 values do not overflow before the shift. For
        // example, fixedMul(3 << 16, 1 << 15) = 98304, which is 1.5.
        return (int)((long)value * (long)factor >> 16);
    }

    /**
     * Argument order is (upper, value, lower). Passing value itself as one bound gives a one-sided
     * clamp, which update uses to stop lateralVel from crossing zero.
     */
    private static int clamp(int upper, int value, int lower) {
        if (value < lower) {
            value = lower;
        } else if (upper < value) {
            value = upper;
        }
        return value;
    }

    /**
     * Moves track-dependent state to the current position: curvature and offset, the finish
     * animation, the curve segment, obstacle spawning, and the objectTable shift. update calls it
     * at the end of each step.
     */
    private void updateCurve() {
        int pos;
        // Linear interpolation across the segment. On level 1 at position 1400, with the segment
        // running from 1000 (-1024) to 1800 (-2048): -1024 + (-1024 * 400 / 800) = -1536.
        this.curvature = this.curveBase + this.curveSlope * ((pos = (int)(this.distance >> 16)) - this.curveStartTime) / (this.curveTable[this.curveIndex][0] - this.curveStartTime);
        this.curveOffset = this.offsetBase + this.offsetSlope * (pos - this.curveStartTime) / (this.curveTable[this.curveIndex][0] - this.curveStartTime);
        // The first pass past finishDistance starts finishFrame at 116, unless
        // MainCanvas.raceFinished is already set.
        if (pos >= this.finishDistance) {
            if (!finished && !MainCanvas.raceFinished) {
                finished = true;
                finishFrame = 116;
                lastStepTime = pos;
            }
            // Moving 50 positions since the last call adds 10 to finishFrame.
            stepDelta = (pos - lastStepTime) / 5;
            finishFrame += stepDelta;
            lastStepTime = pos;
            if (finishFrame < 194) {
                // Precedence makes this (79 - (finishFrame - 116)) >> sliceShift. finishFrame 116
                // gives slice 39 and 193 gives slice 1, so the index stays in range while
                // finishFrame < 194.
                spriteWidth = trackSlices[79 - (finishFrame - 116) >> sliceShift][trackPos >> frameShift >> 16].getWidth();
                spriteCenter = cameraX + xScroll + xOffset >> 16;
            }
        }
        if (pos < this.lastCurveTime || MainCanvas.finishDelay > 0) {
            // At most one segment advances per call. The new segment ramps from entry curveIndex
            // to entry curveIndex + 1.
            if (pos >= this.curveTable[this.curveIndex][0]) {
                this.curveBase = this.curveTable[this.curveIndex][1];
                this.curveSlope = this.curveTable[this.curveIndex + 1][1] - this.curveTable[this.curveIndex][1];
                this.offsetBase = this.curveTable[this.curveIndex][2];
                this.offsetSlope = this.curveTable[this.curveIndex + 1][2] - this.curveTable[this.curveIndex][2];
                this.curveStartTime = this.curveTable[this.curveIndex][0];
                ++this.curveIndex;
            }
        }
        // After the last obstacle at 35000, spawning restarts from the first entry.
        if (pos >= this.obstacleTable[this.obstacleTable.length - 1][0]) {
            this.obstacleIndex = 0;
        }
        if (pos >= this.obstacleTable[this.obstacleIndex][0] && !this.spawnPending) {
            this.spawnPending = true;
            ++this.obstacleIndex;
        }
        if (this.spawnPending) {
            for (int k = 0; k < this.objectTable.length; ++k) {
                // Reuses the first slot whose object the car has already passed, and loads the
                // obstacle after the one just reached. spawnPending stays set until such a slot is
                // found.
                if (this.objectTable[k][0] <= this.distance) {
                    this.objectTable[k][0] = this.obstacleTable[this.obstacleIndex][0] << 16;
                    this.objectTable[k][2] = this.obstacleTable[this.obstacleIndex][1];
                    this.objectTable[k][3] = this.obstacleTable[this.obstacleIndex][2];
                    this.objectTable[k][7] = -1;
                    this.objectTable[k][1] = 65536;
                    this.spawnPending = false;
                    break;
                }
            }
        }
        // Once the front object is passed, every row moves down one place. Row 0 is dropped and
        // the last row keeps its own values.
        if (this.objectTable[0][0] < this.distance) {
            for (int n = 1; n < this.maxObjects; ++n) {
                for (int col = 0; col < this.objectTable[n].length; ++col) {
                    this.objectTable[n - 1][col] = this.objectTable[n][col];
                }
            }
        }
    }

    /**
     * One simulation step of length elapsed. It handles steering with rival blocking, rival
     * centring, acceleration, distance, sideways drift, background scroll and rival drift, then
     * calls updateCurve. The rival code reads trackPos, cameraX, xScroll and xOffset from the
     * previous render.
     */
    public final void update(int elapsed) {
    	for(int j = 0; j <= 3; j++)
    		MainCanvas.rivalCars[j].collide(0); 

        // A rival reporting hitLeft stops the turn at -1 with no sideways push. Otherwise the turn
        // deepens.
        if (this.steerLeft) {
            boolean blocked = false;
            for (int k = 0; k <= 3; k++) {
            	MainCanvas.rivalCars[k].collide(0); 
                if (MainCanvas.rivalCars[k].hitLeft) {
                    this.lateralDir = -1;
                    this.lateralSpeed = 0;
                    blocked = true;
                    break;
                }
            }
            if (!blocked) {

                // From 0 the turn becomes -1. From -1 or -2 it becomes -2. From 1 it goes through
                // 0 to -1.
                if (--this.lateralDir < -1)
                    this.lateralDir = -2;
                else
                    this.lateralDir = -1;

                this.lateralSpeed = -1 * steerScale;
            }
        } else if (this.steerRight) {
            boolean blocked = false;
            for (int k = 0; k <= 3; k++) {
            	MainCanvas.rivalCars[k].collide(0);
                if (MainCanvas.rivalCars[k].hitRight) {
                    this.lateralDir = 1;
                    this.lateralSpeed = 0;
                    blocked = true;
                    break;
                }
            }
            if (!blocked) {
                if (++this.lateralDir > 1)
                    this.lateralDir = 2;
                else
                    this.lateralDir = 1;

                this.lateralSpeed = 1 * steerScale;
            }
        } else {
            this.lateralSpeed = this.lateralDir = 0;
        }
        // For each rival, roughly two calls in three (random value modulo 3 is nonzero) after tick
        // 60, a rival between y 115 and 168 is compared with the road row at its height.
        for (int km = 0; km <= 3; km++) {
        	if (Math.abs(MainCanvas.random.nextInt() % 3) > 0){
        		if (MainCanvas.tick > 60){
        			if (MainCanvas.rivalCars[km].posY < 168 && MainCanvas.rivalCars[km].posY > 115){
        				// Rivals higher on screen map to farther road rows: posY 160 gives row 14.
        				rowIndex = 174 - MainCanvas.rivalCars[km].posY;
        	            spriteWidth = trackSlices[rowIndex >> sliceShift][trackPos >> frameShift >> 16].getWidth();
        	            spriteCenter = cameraX + xScroll + xOffset >> 16;
        	            spriteLeft = spriteCenter - spriteWidth / 2;
        	            // If the rival's centre lies in the middle half of the road row, its
        	            // sprite is set back to the straight frame for its group (0 or 5).
        	            if (MainCanvas.rivalCars[km].posX + MainCanvas.rivalCars[km].width / 2 < spriteLeft + (spriteWidth * 3) / 4 && MainCanvas.rivalCars[km].posX + MainCanvas.rivalCars[km].width / 2 > spriteLeft + spriteWidth / 4){
        	            	if (MainCanvas.rivalCars[km].spriteIndex < 5)
        	 	        	   MainCanvas.rivalCars[km].spriteIndex = 0;
        	            	else if (MainCanvas.rivalCars[km].spriteIndex < 10)
        	 	        	   MainCanvas.rivalCars[km].spriteIndex = 5;
        	            }
        	            else if (MainCanvas.rivalCars[km].posX + MainCanvas.rivalCars[km].width / 2 < spriteLeft + spriteWidth / 2) {
        	            	if (MainCanvas.rivalCars[km].spriteIndex < 5)
        		 	        	   MainCanvas.rivalCars[km].spriteIndex = 2;
        	            	else if (MainCanvas.rivalCars[km].spriteIndex < 10)
        		 	        	   MainCanvas.rivalCars[km].spriteIndex = 7;
        		 	        	// This 3.0 nudge toward the centre runs for any sprite index in
        		 	        	// this branch, since only the frame choice depends on the if/else.
        		 	        	MainCanvas.rivalCars[km].startX += 0x30000;
        	            }
        	            else if (MainCanvas.rivalCars[km].posX + MainCanvas.rivalCars[km].width / 2 > spriteLeft + spriteWidth / 2) {
        	            	if (MainCanvas.rivalCars[km].spriteIndex < 5)
        		 	        	   MainCanvas.rivalCars[km].spriteIndex = 4;
        	            	else if (MainCanvas.rivalCars[km].spriteIndex < 10)
        		 	        	   MainCanvas.rivalCars[km].spriteIndex = 9;
        					MainCanvas.rivalCars[km].startX -= 0x30000;
        	            }
        			}
        		}
        	}
        }
        // Nitro raises the cap by 4587520, which is 70.0.
        if (MainCanvas.nitroEnabled){
            speedLimit = speedBase + 4587520;
        }else{
            speedLimit = speedBase;
        }
        // Above the cap, or with hideSprites set, the car brakes at -2048.0. Below it, the
        // priority is: loaded -1024.0, rightHeld -4096.0, nitro 3072.0 plus boostAccel (using up
        // nitroLevel), and otherwise boostAccel alone.
        if (this.speed > speedLimit || hideSprites) {
        	this.accel = -134217728;
        } else {
        	if (MainCanvas.loaded)
            	this.accel = -67108864;
            else if (MainCanvas.rightHeld)
        		this.accel = -268435456;
            else if(MainCanvas.nitroEnabled){
            	this.accel = 201326592 + this.boostAccel;
            	MainCanvas.nitroLevel--;
            	if (MainCanvas.nitroLevel <= 0){
            		MainCanvas.nitroEnabled = false;
            	}
            }else
            	this.accel = this.boostAccel;
        }
        // Speed rises only on ticks that are multiples of 5 but falls on every tick, so braking
        // acts five times as often as accelerating.
        if(MainCanvas.tick % 5 == 0 || this.accel < 0)
        	this.speed += fixedMul(this.accel, elapsed);
        if (this.speed < 0) {
            this.speed = 0;
        }
        // Distance moved this step, scaled by 64 on top of the 16.16 product.
        this.moveAmount = fixedMul(this.speed, elapsed) << 6;
        this.distance += (long)this.moveAmount;
        // With no steering, lateralVel moves toward zero by elapsed << 6 and is clamped so it
        // never crosses zero.
        if (this.lateralSpeed == 0) {
            if (this.lateralVel > 0) {
                this.lateralVel -= elapsed << 6;
                this.lateralVel = clamp(this.lateralVel, this.lateralVel, 0);
            } else if (this.lateralVel < 0) {
                this.lateralVel += elapsed << 6;
                this.lateralVel = clamp(0, this.lateralVel, this.lateralVel);
            }
        } else {
            this.lateralVel += elapsed * this.lateralSpeed << 5;
            this.lateralVel = clamp(8192, this.lateralVel, -8192);
        }
        if (this.speed > 0) {
            // Steering only changes the drift rate while the car is moving.
            this.cameraVelocity += fixedMul(this.lateralVel, elapsed) << 10;
        }
        // The curve pushes the car outward in proportion to curvature times distance moved, even
        // with no steering.
        this.cameraVelocity -= fixedMul(this.curvature, this.moveAmount) >> 2;
        this.cameraVelocity = clamp(131072, this.cameraVelocity, -131072);
        this.cameraHeight += fixedMul(this.moveAmount, this.cameraVelocity) >> 1;
        this.cameraHeight = clamp(6553600, this.cameraHeight, -6553600);
        // The background scrolls against the curve; the two loops wrap scrollX into [0, viewWidth
        // << 16).
        this.scrollX -= fixedMul(this.curvature, this.moveAmount) * trackDepth >> 2;
        while (this.scrollX < 0) {
            this.scrollX += this.viewWidth << 16;
        }
        while (this.scrollX >= this.viewWidth << 16) {
            this.scrollX -= this.viewWidth << 16;
        }
        // Rivals drift with the curve at half the background's rate (>> 3 instead of >> 2).
        for (int k = 0; k <= 3; k++) {
        	MainCanvas.rivalCars[k].startX -= fixedMul(this.curvature, this.moveAmount) * trackDepth >> 3;
        }
        updateCurve();
    }

    /**
     * Runs during render after cameraX, xScroll and xOffset are reset. It sets hideSprites from
     * the nearest road row's position and pushes rivals that stand partly off the road back.
     */
    private void checkProximity() {
        this.spriteWidth = 210;
        // This is the nearest row's centre, 88 - (cameraHeight >> 16). With cameraHeight -90.0 the
        // centre is 178 and spriteLeft is 73, which falls in the flagged range.
        this.spriteCenter = cameraX + xScroll + xOffset >> 16;
        this.spriteLeft = this.spriteCenter - this.spriteWidth / 2;
        // speed >> 17 > 30 requires a speed of at least 62.0.
        if ((this.spriteLeft > 70 && this.spriteLeft < 128 || this.spriteLeft + this.spriteWidth < 95) && speed >> 17 > 30) {
            hideSprites = true;
        } else {
            hideSprites = false;
        }
        for (int i = 0; i <= 3; i++) {
        	if (MainCanvas.rivalCars[i].posY < 147 && MainCanvas.rivalCars[i].posY > 115){
                // posY 130 maps to row 16; the 28-row shift maps the allowed range 116 to 146 onto
                // rows 0 to 30.
                this.rowIndex = 174 - MainCanvas.rivalCars[i].posY - 28;
                this.spriteWidth = trackSlices[this.rowIndex >> sliceShift][trackPos >> frameShift >> 16].getWidth();
                this.spriteCenter = cameraX + xScroll + xOffset >> 16;
                this.spriteLeft = this.spriteCenter - this.spriteWidth / 2;
                if (MainCanvas.rivalCars[i].spriteIndex <= 4){
                	// Only sprite indices 0 to 4 are checked. A rival fully inside the road row is
                	// released; otherwise it is moved 4 pixels right, its startX is synced, and it
                	// is stopped.
                	if (MainCanvas.rivalCars[i].posX >= this.spriteLeft &&
                			MainCanvas.rivalCars[i].posX + MainCanvas.rivalCars[i].width <= this.spriteLeft + this.spriteWidth){
                		MainCanvas.rivalCars[i].stopped = false;
                	}else if (MainCanvas.rivalCars[i].posX >= this.spriteLeft ||
                			MainCanvas.rivalCars[i].posX < this.spriteLeft){
                        MainCanvas.rivalCars[i].posX += 4;
                        MainCanvas.rivalCars[i].startX = MainCanvas.rivalCars[i].posX << 16;
                        // Records the speed before zeroing it, so only a rival that was above 62.0
                        // is marked stopped.
                        final boolean fast = MainCanvas.rivalCars[i].speed >> 17 > 30;
                        MainCanvas.rivalCars[i].speed = 0;
                        if (fast) {
                        	MainCanvas.rivalCars[i].stopped = true;
                        } else {
                        	MainCanvas.rivalCars[i].stopped = false;
                        }
                	}
                }else{
                	MainCanvas.rivalCars[i].stopped = false;
                }
        	}
        }
    }

    /**
     * Draws one frame: sky fill, ground bands, city background, rival x positions, then the road
     * from the nearest row (bottom) to the farthest, placing objects as it goes, and finally the
     * objects themselves.
     */
    public final void render(Graphics graphics) {
        int objectDistance;
        // Sky colour by stage, with a fallback colour for any other stage number.
        if (MainCanvas.stageNumber == 1) {
            graphics.setColor(0, 42, 101);
            graphics.fillRect(0, 0, 176, 204);
        } else if (MainCanvas.stageNumber == 2) {
            graphics.setColor(132, 18, 14);
            graphics.fillRect(0, 0, 176, 204);
        } else if (MainCanvas.stageNumber == 3) {
            graphics.setColor(74, 0, 110);
            graphics.fillRect(0, 0, 176, 204);
        } else if (MainCanvas.stageNumber == 4) {
            graphics.setColor(75, 52, 113);
            graphics.fillRect(0, 0, 176, 204);
        }else{
            graphics.setColor(89, 96, 54);
            graphics.fillRect(0, 0, 176, 204);
        }       

        bandHeight = trackDepth;
        bandSlice = bandHeight / 28;
        bandSum = 0;

        // The rows start at 174 - 80 - 1 = 93, shifted by the yScroll left at the end of the
        // previous frame's road loop.
        bandStartY = 174 - trackDepth - 1 + (this.yScroll >> 16);

        // The bands get 2 pixels taller each time. With bandSlice 2 they sit at y 93, 95, 99, 105,
        // 113 and 123 with heights 2 to 12, and band 6 fills the remaining 80 - 42 = 38 rows down
        // to 172.
        for (int band = 0; band < 7; band++) {

            int color = band * 15;

            graphics.setColor(color, 15 + color, color);

            graphics.fillRect(0, bandStartY + (bandSlice * band),
                        176,
            				 band == 6 ? (bandHeight - bandSum) :(bandSlice * (band + 1)));

            		bandSum += bandSlice * (band + 1);
            		bandStartY += bandSlice * band;
        }       
        
        // Uses scrollStep from the previous render. The loops wrap the result into [0, viewWidth).
        bgOffset = (this.scrollX - scrollStep * trackDepth) >> 16;
        while (bgOffset < 0){
        	bgOffset += this.viewWidth;
        }
        while (bgOffset >= this.viewWidth){
        	bgOffset -= this.viewWidth;
        }
        int baseY = 174 - trackDepth - bgHeight + 1 + (this.yScroll >> 16);
        // Tiles start one viewWidth left of the offset; bgOffset 40 draws at x -136 and 40.
        for (int r = bgOffset - this.viewWidth; r < 176; r += this.viewWidth){
        	graphics.drawImage(MainCanvas.cityBackgrounds[MainCanvas.stageNumber - 1], r, baseY, 20);
        }
        
        // Unbumped rivals take their screen x from startX minus 30 rows of shear. A bumped rival
        // instead writes its posX back into startX, and the flag is cleared.
        for(int j = 0; j <= 3; j++){
        	if (!MainCanvas.rivalCars[j].bumped && MainCanvas.tick > 60){
	        	prevOffsets[j] = offsets[j];
	        	tempOffset = (MainCanvas.rivalCars[j].startX - scrollStep * 30) >> 16;
		        offsets[j] = tempOffset;
		        MainCanvas.rivalCars[j].posX = offsets[j];
        	}else{
        		MainCanvas.rivalCars[j].startX = MainCanvas.rivalCars[j].posX << 16;
        		MainCanvas.rivalCars[j].bumped = false;
        	}
        }
        lastTime = this.distance;
        curveSpeed = 65536;
        // Position modulo 16 in 16.16; it selects the stripe row and is advanced per row below.
        trackPos = ((int)(this.distance >> 16)) % (scrollRows << frameShift) << 16;
        // 5767168 is 88.0, the centre of the 176-pixel screen. Adding cameraHeight / trackDepth
        // for each of the 80 rows brings the farthest row back to centre.
        cameraX = 5767168 - this.cameraHeight;
        cameraXStep = this.cameraHeight / trackDepth;
        xScroll = 0;
        scrollStep = this.cameraVelocity;
        xOffset = 0;
        lateralAccel = 0;
        // Curvature is added twice per row (lateralAccel, then xOffset), so the bend grows roughly
        // with the square of depth. curveOffset does the same for yScroll.
        cameraAccelStep = this.curvature >> 5;
        yScroll = 0;
        yVel = 0;
        yVelStep = this.curveOffset >> 2;
        widthAcc = this.trackWidth * this.widthScale;
        widthStep = this.scaleStep;
        speedAcc = 0;
        // (2 << 16) / 80 = 1638 per row, so speedAcc >> 16 is 0 up to row 40 and 1 from row 41.
        depthStep = (this.depthSpeed << 16) / trackDepth;
        objectIndex = 0;
        currentRow = 0;
        checkProximity();
        // Each row can place at most one object, namely the next one whose distance this row's
        // lastTime has reached.
        for (int r = 0; r < trackDepth; r += this.rowStep) {
        	if (objectIndex < this.maxObjects){
	        	if (lastTime >= (long)this.objectTable[objectIndex][0]){
	        		objectDistance = r;
	        		// Once an object lands on a different row than last frame, it is drawn 3 rows
	        		// nearer the bottom.
	        		if (objectDistance != lastRow[objectIndex])
	        			rowPenalty[objectIndex]=3;
	        		lastRow[objectIndex] = objectDistance;
	        		currentRow = objectDistance - rowPenalty[objectIndex];
	        		// simulate rebuilds the projection at currentRow. It also resets widthAcc,
	        		// widthStep, speedAcc and depthStep, so this loop carries on from the
	        		// simulated row's values.
	        		this.simulate(currentRow);
	        		// Object centre x plus or minus half the current road width, times the width
	        		// factor (1.0 = 65536).
	        		this.objectTable[objectIndex][5] = (this.simY + this.simCamX + this.simLateral >> 16) + (this.objectTable[objectIndex][1] * (widthAcc >> 1) >> 16);
	                this.objectTable[objectIndex][6] = (this.simY + this.simCamX + this.simLateral >> 16) + (-this.objectTable[objectIndex][1] * (widthAcc >> 1) >> 16);
	                this.objectTable[objectIndex][7] = currentRow;
	                this.objectTable[objectIndex][4] = speedAcc >> 16;
	                // In later frames, placement starts 5 objects before the count reached in the
	                // previous frame.
	                if (objectIndex == 0 && visibleCount > 5){
	                	objectIndex = visibleCount - 5;
	                }
	                ++objectIndex;
	            }
        	}
            if (r == trackDepth - 1)
            	visibleCount = objectIndex;

            // Anchor 17 is TOP|HCENTER. Row r is drawn at y = 173 - r plus the accumulated
            // vertical offset.
            graphics.drawImage(trackSlices[r >> sliceShift][trackPos >> frameShift >> 16],  cameraX + xScroll + xOffset >> 16,  174 - r - 1 + (this.yScroll >> 16),  17);

            cameraX += cameraXStep;
            xScroll -= scrollStep;
            lateralAccel -= cameraAccelStep;
            xOffset -= lateralAccel * (curveSpeed >> 16);
            yVel += yVelStep;
            yScroll += yVel;
            // Each farther row covers 0.25 more track than the one before, so rows 1, 2, 3 cover
            // 1.25, 1.5, 1.75.
            curveSpeed += 16384;
            lastTime += curveSpeed;
            trackPos += curveSpeed >> 2;
            speedAcc += depthStep;
            widthAcc += widthStep >> 16;
            
            // Keeps trackPos within the 16-unit stripe period after each row.
            while (trackPos >> 16 >= this.scrollRows << frameShift) {
                trackPos -= this.scrollRows << frameShift << 16;
            }
            // Row 70 and row 52 positions and widths are saved in static fields for other code.
            if (r == 70) {
                nearMarkerX = xScroll + cameraX + xOffset >> 16;
                nearMarkerWidth = trackSlices[r >> sliceShift][trackPos >> frameShift >> 16].getWidth();
            } else if (r == 52) {
                farMarkerX = xScroll + cameraX + xOffset >> 16;
                farMarkerWidth = trackSlices[r >> sliceShift][trackPos >> frameShift >> 16].getWidth();
            }
        }
        // Goes from the last slot toward the first and stops at the first slot whose object has
        // been passed. Only rows placed this frame or earlier (column 7 not -1) are drawn.
        int obj = this.maxObjects - 1;
        while (obj >= 0){
            if (this.objectTable[obj][0] < this.distance)
                break;
            if (this.objectTable[obj][7] != -1) {
                // Each sprite image holds objectFrames frames side by side; the clip shows one
                // frame and the draw shifts by frameW * frame.
                final int frameW = objectSprites[this.objectTable[obj][4]].getWidth() / this.objectFrames;
                final int height = objectSprites[this.objectTable[obj][4]].getHeight();

                if (this.objectTable[obj][3] == 0 || this.objectTable[obj][3] == 1) {

                    // Anchor 36 is BOTTOM|LEFT. The clip stays set after this loop, and
                    // renderPlayer resets it.
                    graphics.setClip(this.objectTable[obj][6] - (frameW >> 1) - this.spriteOffset, 174 - this.objectTable[obj][7] - height + (this.yScroll >> 16), frameW, height);
                    graphics.drawImage(objectSprites[this.objectTable[obj][4]], this.objectTable[obj][6] - (frameW >> 1) - frameW * this.objectTable[obj][2] - this.spriteOffset, 174 - this.objectTable[obj][7] + (this.yScroll >> 16), 36);
                }
                if (this.objectTable[obj][3] == 0 || this.objectTable[obj][3] == 2) {

                    graphics.setClip(this.objectTable[obj][5] - (frameW >> 1) + this.spriteOffset, 174 - this.objectTable[obj][7] - height + (this.yScroll >> 16), frameW, height);
                    graphics.drawImage(objectSprites[this.objectTable[obj][4]], this.objectTable[obj][5] - (frameW >> 1) - frameW * this.objectTable[obj][2] + this.spriteOffset, 174 - this.objectTable[obj][7] + (this.yScroll >> 16), 36);
                }
            }
            --obj;
        }

    }

    // Advances a copy of the road projection by the given number of rows
    private void simulate(int rows) {
        // Same starting state as render's loop, kept in sim* fields: simY follows cameraX, simCamX
        // follows xScroll, and simLateral follows xOffset.
        this.simTime = this.distance;
        this.simStep = 65536;
        this.simX = ((int)(this.distance >> 16)) % (this.scrollRows << frameShift) << 16;
        this.simY = 5767168 - this.cameraHeight;
        this.simYStep = this.cameraHeight / trackDepth;
        this.simCamX = 0;
        this.simCamVel = this.cameraVelocity;
        this.simLateral = 0;
        this.simLatSpeed = 0;
        this.simLatStep = this.curvature >> 5;
        this.simAccum = 0;
        this.simAccStep = 0;
        this.simAccStep2 = this.curveOffset >> 2;
        // These four are shared with render, not copies, so a call here changes render's running
        // values.
        widthAcc = this.trackWidth * this.widthScale;
        widthStep = this.scaleStep;
        speedAcc = 0;
        depthStep = (this.depthSpeed << 16) / trackDepth;
        // For rows of 0 or less, which happens when rowPenalty pushes a row below zero, the loop
        // does nothing and the state stays at row 0.
        for (int r = 0; r < rows; r += this.rowStep) {
            this.simY += this.simYStep;
            this.simCamX -= this.simCamVel;
            this.simLatSpeed -= this.simLatStep;
            this.simLateral -= this.simLatSpeed * (this.simStep >> 16);
            this.simAccStep += this.simAccStep2;
            this.simAccum += this.simAccStep;
            this.simStep += 16384;
            this.simTime += this.simStep;
            this.simX += this.simStep >> 2;
            speedAcc += depthStep;
            widthAcc += widthStep >> 16;
            while (trackPos >> 16 >= this.scrollRows << frameShift) {
                trackPos -= (this.scrollRows << frameShift) << 16;
            }
        }
    }

    /**
     * Picks the car frame from lateralDir and draws it bottom-centred at (88, 168), then adds
     * wheel and booster overlays. Anchor 0 is treated as TOP|LEFT. The clip is reset first so that
     * the object clip left by render does not cut off the car.
     */
    public final void renderPlayer(Graphics graphics) {
        if (this.lateralDir == 0) {
            this.playerFrame = 0;
        } else if (this.lateralDir == -1) {
            this.playerFrame = 3;
        } else if (this.lateralDir == 1) {
            this.playerFrame = 1;
        } else if (this.lateralDir == -2) {
            this.playerFrame = 4;
        } else if (this.lateralDir == 2) {
            this.playerFrame = 2;
        }
        graphics.setClip(0, 0, 176, 204);
        // While MainCanvas.loaded is set, the car is drawn only two ticks out of every four. Anchor 33
        // is BOTTOM|HCENTER.
        if (!MainCanvas.loaded || MainCanvas.tick % 4 < 2) {
        	graphics.drawImage(playerSprites[this.playerFrame], 88, 168, 33);
        	// Wheel overlays appear only on the hard-turn frames 2 and 4, every other pair of
        	// ticks.
        	if (this.playerFrame == 2 && MainCanvas.tick % 4 < 2) {
        		graphics.drawImage(MainCanvas.wheelFrontImage, 113, 148, 0);
        		graphics.drawImage(MainCanvas.wheelBackImage, 96, 155, 0);
        	} else if (this.playerFrame == 4 && MainCanvas.tick % 4 < 2) {
        		graphics.drawImage(MainCanvas.wheelFrontImage, 60, 148, 0);
        		graphics.drawImage(MainCanvas.wheelBackImage, 77, 155, 0);
        	}
        }
        // Boosters are drawn whenever nitro is on, even on ticks when the car itself is not drawn.
        // Each frame has its own offset.
        if (MainCanvas.nitroEnabled){
        	if (this.playerFrame == 0) {
        		graphics.drawImage(MainCanvas.boosterImages[0], 69, 150, 0);
        	} else if (this.playerFrame == 1) {
        		graphics.drawImage(MainCanvas.boosterImages[1], 51, 150, 0);
        	} else if (this.playerFrame == 2) {
        		graphics.drawImage(MainCanvas.boosterImages[1], 48, 150, 0);
        	} else if (this.playerFrame == 3) {
        		graphics.drawImage(MainCanvas.boosterImages[1], 83, 150, 0);
        	} else if (this.playerFrame == 4) {
        		graphics.drawImage(MainCanvas.boosterImages[1], 86, 150, 0);
        	}
        }
    }

    /**
     * Repeats the static initializer's assignments; it must run after staticSuperCleaningRoutine
     * and before a new instance is created, since scaleStep divides by trackDepth.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ac");
        trackDepth = 80;
        sliceShift = 1;
        frameShift = 3;
        speedBase = 27262976;
    }

    /**
     * Resets every static to zero or null. trackDepth and the shifts stay 0 until
     * staticClinitSuperClone runs, and loadImages must run again to rebuild trackSlices.
     */
    public static void staticSuperCleaningRoutine() {
        trackDepth = 0;
        sliceShift = 0;
        frameShift = 0;
        trackSlices = null;
        objectSprites = null;
        playerSprites = null;
        trackPos = 0;
        speedBase = 0;
        cameraX = 0;
        xScroll = 0;
        scrollStep = 0;
        xOffset = 0;
        speedLimit = 0;
        nearMarkerX = 0;
        nearMarkerWidth = 0;
        farMarkerX = 0;
        farMarkerWidth = 0;
        trackSource = null;
        offsets = null;
        prevOffsets = null;
        hideSprites = false;
    }

    /**
     * Finish animation frame, starting at 116. Road slices are looked up for it only while it is
     * below 194.
     */
    public int finishFrame = 0;
    
    /**
     * rowIndex, spriteLeft, spriteWidth and spriteCenter are scratch values reused by updateCurve,
     * update and checkProximity for the road row being tested.
     */
    public int rowIndex;
    public int spriteLeft;
    public int spriteWidth;
    public int spriteCenter;

    /**
     * Filled during render at rows 70 (near) and 52 (far).
     */
    public static int nearMarkerWidth;
    public static int farMarkerX;
    public static int farMarkerWidth;
    public static int xOffset;

	/**
	 * The rivals' current and previous screen x, as computed in render.
	 */
	public static int[] offsets;
	public static int[] prevOffsets;
	
	/**
	 * Source road image; it is non-null only while loadImages is running.
	 */
	public static Image trackSource;

	/**
	 * Road centre x in 16.16 for the row being drawn. After render it holds the value past the
	 * farthest row.
	 */
	public static int cameraX;
	private int cameraXStep;
	
    /**
     * xScroll is the accumulated shear; scrollStep is the per-row shear, equal to cameraVelocity.
     */
    public static int xScroll;
    public static int scrollStep;
    
    /**
     * lateralAccel and cameraAccelStep produce the curve bend in xOffset.
     */
    private int lateralAccel;
    private int cameraAccelStep;
    
    /**
     * yScroll is the vertical offset built from curveOffset. Its final value carries over to the
     * next frame's sky bands and background.
     */
    private int yScroll;
    private int yVel;
    private int yVelStep;
   
    /**
     * Road width in pixels at the current row, starting at 240 and falling by 3 each row, since
     * widthStep >> 16 is -3.
     */
    private int widthAcc;
    private int widthStep;
    
    /**
     * Sprite index accumulator in 16.16; see depthStep.
     */
    private int speedAcc;
    
    private int depthStep;
    
    /**
     * bgOffset is the background tile offset; tempOffset is scratch space for one rival's offset.
     */
    public int bgOffset;
    public int tempOffset;

    /**
     * Band sizes used by the sky gradient in render.
     */
    public int bandSlice;
    public int bandSum;
    public int bandStartY;
    public int bandHeight;
    /**
     * Full scaled strip for one slice in loadImages, before it is cut into rows.
     */
    public Image sliceBuffer;

    /**
     * simulate's copy of render's per-row state. The sim* fields correspond to render's cameraX,
     * xScroll, lateralAccel, xOffset, yVel and yScroll.
     */
    public int simY;
    public int simCamVel;
    public int simLatStep;
    public int simLatSpeed;
    public int simAccStep;
    public int simAccStep2;
    
    /**
     * Steering input to lateralVel: ±steerScale while turning, 0 when not steering or when
     * blocked.
     */
    public int lateralSpeed;
    
	public int simAccum;
	public int simStep;
	public int simYStep;
	public int simCamX;
	public int simLateral;
	public long simTime;
	public int simX;

	/**
	 * Height of this level's city background, used to line up its bottom edge with the road.
	 */
	public int bgHeight;
	
	/**
	 * Position at the previous finish-sequence update.
	 */
	public int lastStepTime;
	/**
	 * Distance modulo 16 in 16.16; it picks the stripe row of a slice.
	 */
	public static int trackPos;
	/**
	 * Speed cap computed in each update.
	 */
	public static int speedLimit;
	/**
	 * How many objects were placed in the previous frame; render uses it to start placement
	 * further on.
	 */
	public int visibleCount;
	/**
	 * Track covered per row in 16.16, starting at 1.0 and growing by 0.25 for each farther row.
	 */
	public int curveSpeed;
	public static int nearMarkerX;
}
