/*
 * Draws a pseudo-3D road race view and runs the collision and opponent logic for each frame.
 * buildLanes projects ten track segments ahead of the camera into screen trapezoids stored in
 * laneData, and projects scenery objects and opponent riders with the same formula. drawLanes then
 * paints the rows from far to near and adds markings, fences, obstacles, riders, effect particles
 * and the HUD. updateCamera and updateRiderPositions read the same TrackData tables to find
 * crashes, hold the player inside walls and move the four opponents. triggerEvent starts a timed
 * crash sequence, and drawEventEffects counts it down while it draws. The constructor ends with
 * reset(), which allocates the rider and particle arrays that the later calls index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Holds the projection state for one race: screen geometry for each row, the current barrier
 * window, the crash countdown and up to four opponents. The static screenWidth and screenHeight
 * must be set before construction, because initView and every projection formula centre on them.
 */
public class RoadRenderer2 {
    public TrackData trackData;
    /**
     * Frame widths for sprite strips, packed left to right from nearest (index 0) to farthest.
     * Rows 0 to 2 are picked by themeIndex - 1 for roadside objects, row 3 is used for the post
     * and obstacle sprites and row 4 for the hazard sprite.
     */
    public final int stepWidths[][] = {{22, 17, 13, 8}, {29, 23, 17, 11}, {25, 19, 13, 8}, {16, 13, 9, 5}, {10, 8, 6, 4}};
    public Graphics graphics;
    public int level;
    private TiledBackground skyRenderer;
    private Image[] bgImages;
    private Image postTimeImage, postNumImage, arrowImage1, arrowImage2, frontImage, bikesImage, obstacleImage, hazardImage, hudImage;
    /**
     * On-screen icons, each an int[5] of state, x << 8, y << 8, icon index and the row that
     * spawned it; drawFloatingItems adds, moves and removes them.
     */
    private Vector floatingItems;
    private Image hudBarImage;
    public static int screenWidth;
    public static int screenHeight;
    //Per lane: 0 = left x, 1 = top y, 2 = right x, 17 = track shape, 18 = hazard type, 19 = hazard top y
    private int laneData[][];
    /**
     * For each projected row, the TrackData object list for that segment; entries are int[] whose
     * slots 2 and 3 are overwritten with screen x and y on every buildLanes call.
     */
    private Vector laneObjects[];
    /**
     * Thirteen ARGB colours rebuilt for each row in drawLanes so that farther rows come out
     * darker; lane flags and trackData.paletteIndex select from it.
     */
    private int palette[];
    /**
     * hasBarrier is set when any visible row has event flags. levelDone makes render skip the sky,
     * hills and ground fill.
     */
    private boolean hasBarrier, levelDone;
    /**
     * Barrier window for the current frame: barrierRow is the row where the event region begins,
     * barrier*X/Y are that row's edges, leftRow/rightRow are the rows with the narrowest edges,
     * and groundY is the wall top at the region's far end. All are reset to -1 at the start of
     * buildLanes.
     */
    private int barrierRow, barrierLeftX, barrierRightX, barrierTopY, barrierBottomY, leftRow, rightRow, groundY;
    private int barrierLeftMax, barrierRightMin, maxLeftOffset, minRightOffset, minTopOffset;
    /**
     * First visible row whose curve value marks a gap, or -1; that row gets the checkered wall.
     */
    private int gapRow = -1;
    /**
     * horizonY is the smallest row top found by buildLanes. groundMode holds bit 0 for a left sand
     * side and bit 1 for a right sand side. particles holds up to 12 entries of x, y << 8 and
     * remaining lifetime.
     */
    private int maxLeftEdge, minRightEdge, horizonY, scrollOffset, groundMode, particles[][];
    /**
     * eventTimer counts down the crash or start sequence in frameTime units. savedScroll is the
     * cameraX at the moment of the event and savedOffset is the lateral position the camera eases
     * back to.
     */
    private int eventTimer = 0, savedOffset, savedScroll;
    private boolean hasRiders;
    private Image riderImages[];
    /**
     * riderData[k] holds lateral x, track position in 16.16 segments, screen x, screen y, speed,
     * lateral target, lateral rate (-1 after a hazard crash) and a random value from respawnRider.
     */
    private int riderData[][], frameTime;
    /**
     * Riders found in each projected row this frame, or null when the row has none; sorted by
     * track position when a row holds more than one.
     */
    private Vector riderLanes[];

    static {
        // Registers the class with MultiME under the same key that staticClinitSuperClone uses,
        // and leaves the screen size at -1 until other code assigns it.
        MultiME.classLoaded("bj");
        screenWidth = -1;
        screenHeight = -1;
    }

    /**
     * Loads the track for level lv and every image the renderer draws, calling game.refresh()
     * between loading steps. vs turns on the four opponent riders and loads their seven size
     * frames. It finishes with reset(), because buildLanes and drawHud index riderData, riderLanes
     * and particles, which reset allocates.
     */
    public RoadRenderer2(RaceScreen game, Graphics g, int lv, boolean vs) {
        game.refresh();

        level = lv;
        trackData = new TrackData(MultiME.getResourceAsStream(this.getClass(), "/d.b", "bj"), lv);
        laneData = new int[10][20];
        laneObjects = new Vector[10];
        palette = new int[13];

        game.refresh();

        // trackData.startOffset is passed as the theme argument, which picks the tiled sky built
        // in initView.
        initView(g, trackData.startOffset);

        game.refresh();

        // Two hill layers. Index 0 is drawn after index 1 and scrolls twice as fast, so it is the
        // nearer layer.
        bgImages = new Image[2];
        bgImages[0] = MenuScreen.loadImage("bg" + trackData.themeIndex);
        bgImages[1] = MenuScreen.loadImage("bg" + trackData.themeIndex + "2");

        game.refresh();

        postTimeImage = MenuScreen.loadImage("info-postime");
        postNumImage = MenuScreen.loadImage("info-posnum");
        arrowImage1 = MenuScreen.loadImage("info-arrow1");
        arrowImage2 = MenuScreen.loadImage("info-arrow2");

        game.refresh();

        obstacleImage = MenuScreen.loadImage("z");
        hazardImage = MenuScreen.loadImage("zz");

        game.refresh();

        bikesImage = MenuScreen.loadImage("smog");

        game.refresh();

        frontImage = MenuScreen.loadImage("o" + trackData.themeIndex);

        game.refresh();

        hasRiders = vs;
        if (vs) {
            // Frame 0 is the largest rider sprite and frame 6 the smallest; getFrameIndex type 2
            // picks between them from the rider's distance.
            riderImages = new Image[7];
            for (int i = 0; i < 7; i++) {
                game.refresh();
                riderImages[i] = MenuScreen.loadImage("e" + i);
            }
        }

        game.refresh();

        hudImage = MenuScreen.loadImage("hud2");

        game.refresh();

        // This local image is separate from the hudImage field, which keeps the hud2 strip that
        // drawFloatingItems cuts its icons from.
        Image hudImage = MenuScreen.loadImage("hud");

        // Builds a 62x8 bar by drawing hud at the origin and then pasting hud's 7x7 cell at
        // (48,11) at x 54, over the pixels drawn there.
        hudBarImage = Image.createImage(62, 8);
        hudBarImage.getGraphics().drawImage(hudImage, 0, 0, 0x14);
        drawImageClipped(hudImage, 48, 11, 7, 7, hudBarImage.getGraphics(), 54, 0);

        reset();
    }

    /**
     * Rebinds the Graphics target and creates a new sky for the given theme at the current static
     * screen size; the old sky is not released here.
     */
    public void initView(Graphics g, int theme) {
        graphics = g;
        skyRenderer = new TiledBackground(theme, screenWidth, screenHeight);
    }

    /**
     * Replaces the two images that render(null) draws from and starts the eventTimer countdown at
     * time. In render(null), eventTimer * 32 selects the vertical frame of bikesImage.
     */
    public void startRace(int time) {
        bikesImage = MenuScreen.loadImage("bikes");
        eventTimer = time;
        hudBarImage = MenuScreen.loadImage("posse");
    }

    /**
     * Every rate in this class is multiplied by frameTime and shifted right by 8, so a frameTime
     * of 256 applies one full step of each rate.
     */
    public void setFrameTime(int time) {
        frameTime = time;
    }

    /**
     * Returns the race to its start: clears the icons, puts the opponents back on the grid, zeroes
     * the timers and scroll, resets the track tables and clears the particles. riderLanes is
     * allocated only here, so buildLanes needs reset to have run while hasRiders is true.
     */
    public void reset() {
        int i;

        floatingItems = new Vector();
        if (hasRiders) {
            riderData = new int[4][8];
            riderLanes = new Vector[10];
            for (i = 0; i < 4; i++) {
                // Even-numbered riders start at lateral -1536 and odd-numbered ones at +1536,
                // which gives two columns.
                riderData[i][0] = (i & 1) == 0 ? -1536 : 1536;
                // Start positions are fractions of segment 0 in 16.16 form. For example, rider 0
                // gets (20 << 16) / 40 = 32768, half a segment, and rider 3 gets (35 << 16) / 40 =
                // 57344.
                riderData[i][1] = ((20 + i * 5) << 16) / 40;
                // The lateral steering rate starts at a random 32 to 63.
                riderData[i][6] = 32 + (RaceScreen.nextRandom() & 31);
            }
        }

        eventTimer = 0;
        cumulativeShift = 0;
        ridersLeft = 4;
        scrollOffset = 0;
        trackData.reset();
        particles = new int[12][3];
    }

    /**
     * Drops the large resources. trackData and laneData become null, so render, updateCamera and
     * updateRiders must not run afterwards.
     */
    public void dispose() {
        skyRenderer.release();
        skyRenderer = null;
        bgImages = null;

        obstacleImage = null;
        hazardImage = null;
        bikesImage = null;
        frontImage = null;

        trackData.laneTable = null;
        trackData = null;
        laneData = null;
    }

    /**
     * Does nothing in races without opponents, where riderData was never allocated.
     */
    public void updateRiders(RaceState s) {
        if (hasRiders) {
            updateRiderPositions(s);
        }
    }

    /**
     * With a race state, projects the lanes from the camera and draws the whole race frame. With
     * null, it draws a fixed scene of the sky and hills, a ground ellipse, a bike frame and
     * level-dependent HUD cut-outs, with the horizon at mid-screen.
     */
    public void render(RaceState s) {
        int ox, oy;

        if (s != null) {
            ox = s.cameraX;
            // buildLanes must run first: it sets horizonY, scrollOffset, groundMode and levelDone,
            // which the sky and hill code below reads.
            buildLanes(ox, s.trackPos, s.boost);
        } else {
            ox = 0;
            oy = (RaceScreen.distance >> 3);
            horizonY = screenHeight >> 1;
            groundMode = 1;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        if (!levelDone) {
            // The sky moves at a quarter of the camera's lateral speed plus the curve scroll,
            // reduced by 12 bits to pixels.
            skyRenderer.draw(graphics, ((ox >> 2) + scrollOffset) >> 12, horizonY);
        }

        if (!levelDone) {
            // Hill scroll wraps by the image width. The remainder can be negative, so the second
            // copy goes one width to the left, or one width to the right when bx < 0. For example,
            // width 200 and bx -50 give bx2 = -250 + 400 = 150.
            int bx = ((((ox >> 1) + scrollOffset) >> 8) % bgImages[1].getWidth()), bx2;
            bx2 = bx - bgImages[1].getWidth();
            if (bx < 0) {
                bx2 += bgImages[1].getWidth() << 1;
            }
            graphics.drawImage(bgImages[1], bx, horizonY - bgImages[1].getHeight(), 0x14);
            graphics.drawImage(bgImages[1], bx2, horizonY - bgImages[1].getHeight(), 0x14);

            // The near layer uses a shift of 7 instead of 8 on the same position, so it moves
            // twice as many pixels.
            bx = ((((ox >> 1) + scrollOffset) >> 7) % bgImages[0].getWidth());
            bx2 = bx - bgImages[0].getWidth();
            if (bx < 0) {
                bx2 += bgImages[0].getWidth() << 1;
            }
            graphics.drawImage(bgImages[0], bx, horizonY - bgImages[0].getHeight(), 0x14);
            graphics.drawImage(bgImages[0], bx2, horizonY - bgImages[0].getHeight(), 0x14);
        }

        // Any sand side seen while projecting fills everything below the horizon with one flat
        // colour before the road rows are drawn over it.
        if (groundMode != 0 && !levelDone) {
            graphics.setColor(-14522642);
            graphics.fillRect(0, horizonY, screenWidth, screenHeight - horizonY);
        }

        if (s != null) {
            drawLanes(s);
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(-8401089);
            graphics.fillArc(-109 + ox, screenHeight - 24, 218, 48, 0, 360);
            graphics.setColor(-12028357);
            graphics.fillArc(11 + ox, screenHeight - 11, 35, 4, 0, 360);

            // Each vertical 32-pixel band of bikesImage is one frame, and eventTimer picks which
            // band is shown.
            drawImageClipped(bikesImage, 0, eventTimer * 32, 48, 32, graphics, 3 + ox, screenHeight - 37);

            drawImageClipped(hudBarImage, 15, 0, 21, 46, graphics, 60, screenHeight - 51);
            drawImageClipped(hudBarImage, 0, 0, 15, 46, graphics, 70, screenHeight - 51);
            // Higher levels add more copies of the same 15x46 cut-out at fixed x positions: one
            // more above level 2 and two more above level 4.
            if (level > 2) {
                drawImageClipped(hudBarImage, 0, 0, 15, 46, graphics, 50, screenHeight - 51);
            }
            if (level > 4) {
                drawImageClipped(hudBarImage, 0, 0, 15, 46, graphics, 78, screenHeight - 51);
            }
            if (level > 4) {
                drawImageClipped(hudBarImage, 0, 0, 15, 46, graphics, 42, screenHeight - 51);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Projects the ten segments starting at the camera into laneData. Row 0 is nearest. For each
     * row it takes depth in track units, scale = max(depth, 1), and screen x = lateral / scale +
     * centre + accumulated curve / (1280 / scale). It also fills in markings, fences, posts,
     * hazards, barrier windows and side colours, and projects objects and riders. phi is the boost
     * that scales the curve scroll.
     */
    private void buildLanes(int ox, int cameraZ, int phi) { //Lane position
        int format, left, right, top, offset, trackShape, i;
        int dx, dy, dxl, dxr, ddy, curve, slope, depth, flags, ilane, scale, scale1;

        hasBarrier = levelDone = false;
        groundY = rightRow = leftRow = barrierRow = -1;
        barrierLeftMax = 0;
        barrierRightMin = screenWidth;
        gapRow = -1;

        groundMode = 0;
        curve = slope = 0;
        scale = 0;
        // Depth of row 0 is minus how far the camera is into its current 40-unit segment, -39..0,
        // and each later row adds 40. For example, cameraZ = 100 << 8 gives 100 % 40 = 20, so the
        // rows have depths -20, 20, 60 and so on.
        depth = -((cameraZ >> 8) % 40);

        maxLeftEdge = 0;
        minRightEdge = screenWidth;
        horizonY = screenHeight;

        for (ilane = 0; ilane < 10; ilane++, depth += 40) {
            // Rows at or behind the camera are projected with scale 1, so they land at full size
            // and never divide by zero.
            scale = depth <= 0 ? 1 : depth; //Scale tracks as division of depth

            // Only row 0 passes true to valueAt; every other row passes false.
            boolean nextRow = ilane == 0 ? true : false;
            flags = 0;
            // Absolute segment index: in the depth example, 100 / 40 = 2, so row ilane reads
            // segment 2 + ilane.
            i = ((cameraZ >> 8) / 40) + ilane; //Transform camera position into track segment

            trackShape = trackData.segmentShape.valueAt(i, nextRow);
            // Half-width of the road in lateral units: 3072 by default, 2048 for shape 1 and 1280
            // for shape 5. updateCamera and updateRiderPositions choose the same values.
            offset = 3072;
            if (trackShape == 1) {
                offset = 2048;
            } else if (trackShape == 5) {
                offset = 1280;
            }
            laneData[ilane][17] = trackShape; //For track rendering

            // Perspective divide. For example, ox 0, offset 3072 and depth 20 give left -153 and
            // right 153 before centring.
            left = (ox - offset) / scale;
            right = (ox + offset) / scale;

            // Vertical offset below screen middle; at depth 20 it is 64 pixels, and nearer rows
            // sit lower. It also divides the curve, so nearer rows bend less.
            int scaled = 1280 / scale;

            // A result of exactly 0 is moved to 1; later code compares edges, and this keeps a
            // projected edge off 0.
            if (left == 0) {
                left = 1;
            }
            if (right == 0) {
                right = 1;
            }

            // Curve and slope are stored with 256 meaning straight and flat. Raw values 0 and 1
            // mark a gap row instead: its bend is dropped and the nearest such row is recorded in
            // gapRow.
            dx = trackData.curve.valueAt(i, nextRow) - 256;
            dy = trackData.slope.valueAt(i, nextRow) - 256;
            if (dx == -256 || dx == -255) {
                dx = 0;
                dy = 0;
                if (gapRow == -1 || gapRow > ilane) {
                    gapRow = ilane;
                }
            }

            // Bends add up along the rows, so a constant curve value produces a road that keeps
            // turning farther off.
            curve += dx; //Accumulated curvature
            slope += dy;

            if (ilane == 0) {
                // Only the nearest row's bend drives the background scroll, scaled by boost / 8 +
                // 1 and reduced by 7 bits; a straight row (curve 0) leaves the scroll unchanged.
                scrollOffset -= (curve * ((phi >> 3) + 1)) >> 7; //Road motion effect
                cumulativeShift = curve;
            }

            dxl = curve / scaled;
            dxr = curve / scaled;
            ddy = slope / (4000 / scale);

            left += (screenWidth >> 1) + dxl; //Position to screen center with offset
            right += (screenWidth >> 1) + dxr;

            // Row tops start at the middle of the screen, are pushed down by nearness and are
            // moved by accumulated slope divided by 4000 / scale.
            top = scaled + ((screenHeight >> 1) + ddy);

            // The narrowest left and right edges and the highest top across all rows are kept;
            // horizonY ends as the highest top, which render uses to place the sky and hills.
            if (left > maxLeftEdge) {
                maxLeftEdge = left;
                maxLeftOffset = depth;
            }
            if (right < minRightEdge) {
                minRightEdge = right;
                minRightOffset = depth;
            }
            if (top < horizonY) {
                horizonY = top;
                minTopOffset = depth;
            }

            laneData[ilane][0] = left;
            laneData[ilane][2] = right;
            laneData[ilane][1] = top;

            // Objects are projected with the same formula as road edges, but the depth of each one
            // adds its own offset within the segment (a[1] % 40).
            laneObjects[ilane] = trackData.objectsAt(i, nextRow);
            for (int k = 0; k < laneObjects[ilane].size(); k++) { //Place objects
                int a[] = (int[]) laneObjects[ilane].elementAt(k);
                scale1 = depth + a[1] % 40;
                if (scale1 <= 0) {
                    scale1 = 1;
                }
                int prop = (ox + a[0]) / scale1;
                int size = 1280 / scale1;
                if (size <= 0) {
                    size = 1;
                }
                // Screen x and y are written back into the shared object arrays, so drawLanes must
                // use them in the same frame, before another projection.
                a[2] = prop + ((curve / size) + (screenWidth >> 1));
                a[3] = size + ((slope / (4000 / scale1)) + (screenHeight >> 1));
            }

            // Gathers the riders whose integer segment equals this row's segment and projects them
            // like objects, using the 16-bit fraction of their position times 40 as the extra
            // depth.
            if (hasRiders) { //Get riders in track area
                riderLanes[ilane] = null;
                for (int k = 0; k < 4; k++) {
                    if (riderData[k][1] >> 16 == i) {
                        boolean doSort = false;
                        if (riderLanes[ilane] == null) {
                            riderLanes[ilane] = new Vector();
                        } else {
                            doSort = true;
                        }

                        // For example, a fraction of 32768 adds (32768 * 40) >> 16 = 20 units to
                        // the row depth.
                        scale1 = depth + (((riderData[k][1] & 0xffff) * 40) >> 16);
                        if (scale1 <= 0) {
                            scale1 = 1;
                        }
                        int prop = (ox + riderData[k][0]) / scale1;
                        int size = 1280 / scale1;
                        if (size <= 0) {
                            size = 1;
                        }

                        riderData[k][2] = prop + ((curve / size) + (screenWidth >> 1));
                        riderData[k][3] = size + ((slope / (4000 / scale1)) + (screenHeight >> 1));
                        riderLanes[ilane].addElement(riderData[k]);

                        // When a second rider joins the row, a bubble sort orders the row's list
                        // by raw track position, ascending, so that drawLanes, which walks it
                        // backwards, draws the farther rider first.
                        if (doSort) {
                            int a[];
                            for (int pass = 1; pass < riderLanes[ilane].size(); pass++) {
                                for (int v = 0; v < riderLanes[ilane].size() - pass; v++) {
                                    if (((int[]) riderLanes[ilane].elementAt(v + 1))[1] < ((int[]) riderLanes[ilane].elementAt(v))[1]) {
                                        a = new int[8];
                                        System.arraycopy(riderLanes[ilane].elementAt(v + 1), 0, a, 0, 8);
                                        riderLanes[ilane].setElementAt(riderLanes[ilane].elementAt(v), v + 1);
                                        riderLanes[ilane].setElementAt(a, v);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // rowFlags bits 16 to 19 choose lane markings (1 left, 2 right, 3 both) and bits 0 to
            // 3 give the marking colour, which is kept in flags. Slots 5 and 7 are the two marking
            // heights.
            format = trackData.rowFlags.valueAt(i, nextRow);
            int marking = (format & 0xf0000) >> 16; //0xf0000 = markings
            if (marking != 0) {
                flags |= format & 0xf;
                laneData[ilane][5] = 384 / scale + (screenHeight >> 1) + ddy;
                laneData[ilane][7] = 640 / scale + (screenHeight >> 1) + ddy;

                if (marking == 3) { //Both markings
                    laneData[ilane][6] = laneData[ilane][4] = 1;
                } else if (marking == 1) { //Left marking
                    laneData[ilane][4] = 1;
                    laneData[ilane][6] = 0;
                } else if (marking == 2) {
                    laneData[ilane][6] = 1;
                    laneData[ilane][4] = 0;
                }
            } else {
                laneData[ilane][6] = laneData[ilane][4] = 0;
            }

            // Barrier kinds 1 to 3 are fences at lateral ±4272, 384 units wide (left only, right
            // only, both). Kinds 4 to 6 are posts at the road edges (left, right, both), drawn
            // only from depth 10 onward. Kind 2 or 7 in slots 13 and 14 tells drawLanes what to
            // draw.
            format = (trackData.barriers.valueAt(i, nextRow) & 0xf0000) >> 16; //0xf0000 = barriers
            if (format != 0) {
                if (format <= 3) {
                    if (format != 2) {
                        // Fence post x extents are projected like road edges, with the same curve
                        // shift added.
                        laneData[ilane][8] = ((ox - 4272) - 192) / scale + dxl + (screenWidth >> 1);
                        laneData[ilane][9] = ((ox - 4272) + 192) / scale + dxr + (screenWidth >> 1);
                    }
                    if (format != 1) {
                        laneData[ilane][10] = ((ox + 4272) - 192) / scale + dxl + (screenWidth >> 1);
                        laneData[ilane][11] = ((ox + 4272) + 192) / scale + dxr + (screenWidth >> 1);
                    }
                    laneData[ilane][12] = -1280 / scale + (screenHeight >> 1) + ddy;
                    if (format == 3) {
                        laneData[ilane][13] = laneData[ilane][14] = 2;
                    } else if (format == 1) {
                        laneData[ilane][13] = 2;
                        laneData[ilane][14] = 0;
                    } else if (format == 2) {
                        laneData[ilane][14] = 2;
                        laneData[ilane][13] = 0;
                    }
                } else if (format <= 6) {
                    // For post kinds, slots 8 and 9 hold screen y values, not x: the post top and
                    // bottom, taken at depths scale + 2 and scale - 2. Posts appear only on even
                    // segments.
                    if (scale < 10) {
                        laneData[ilane][13] = laneData[ilane][14] = 0;
                    } else {
                        int s = scale + 2;
                        if (s == 0) {
                            s = 1;
                        }
                        // An s of 0 would divide by zero, so it becomes 1.
                        laneData[ilane][8] = -768 / s + (screenHeight >> 1) + (slope / (4000 / s));
                        s = scale - 2;
                        if (s == 0) {
                            s = 1;
                        }
                        laneData[ilane][9] = -768 / s + (screenHeight >> 1) + (slope / (4000 / s));
                        laneData[ilane][12] = -1024 / scale + (screenHeight >> 1) + (slope / (4000 / scale));
                        if (format - 3 == 3) {
                            if ((i & 1) == 0) {
                                laneData[ilane][13] = laneData[ilane][14] = 7;
                            } else {
                                laneData[ilane][13] = laneData[ilane][14] = 0;
                            }
                        } else if (format - 3 == 1) {
                            if ((i & 1) == 0) {
                                laneData[ilane][13] = 7;
                            } else {
                                laneData[ilane][13] = 0;
                            }
                            laneData[ilane][14] = 0;
                        } else if (format - 3 == 2) {
                            if ((i & 1) == 0) {
                                laneData[ilane][14] = 7;
                            } else {
                                laneData[ilane][14] = 0;
                            }
                            laneData[ilane][13] = 0;
                        }
                    }
                }
            } else {
                laneData[ilane][13] = laneData[ilane][14] = 0;
            }

            // A non-zero hazard value is stored in slot 18, and slot 19 holds its top y at depth
            // scale + 2. drawLanes draws types 1 and 2 as a striped ramp.
            format = trackData.hazards.valueAt(i, nextRow);
            if (format != 0) {
                int s = scale + 2;
                laneData[ilane][19] = 512 / s + (screenHeight >> 1) + (slope / (4000 / s));
            }
            laneData[ilane][18] = format;

            // Event rows form a walled region. The first row whose previous segment has no event
            // records the entry window: its road edges, and a wall whose top and bottom heights
            // are clamped at the screen top.
            format = trackData.eventFlags.valueAt(i, nextRow);
            if (format != 0) {
                hasBarrier = true;

                if (trackData.eventFlags.valueAt(i - 1, false) == 0) { //Save for barrier row
                    barrierRow = ilane;
                    barrierLeftX = left;
                    barrierRightX = right;
                    barrierTopY = -640 / scale + (screenHeight >> 1) + ddy;
                    barrierBottomY = -1664 / scale + (screenHeight >> 1) + ddy;
                    if (barrierTopY < 0) {
                        barrierTopY = 0;
                    }
                    if (barrierBottomY < 0) {
                        barrierBottomY = 0;
                    }
                }

                // Event kind 2 puts one obstacle at the road centre, kind 3 alternates obstacles
                // at lateral ±1280 by segment, and kind 4 places sprites along both road edges at
                // height slot 12. These become types 4, 5 and 6 in slot 13.
                if (format == 2) {
                    laneData[ilane][13] = 4;
                    laneData[ilane][8] = ox / scale + dxl + (screenWidth >> 1);
                } else if (format == 3) {
                    laneData[ilane][13] = 5;
                    laneData[ilane][8] = (ox - 1280) / scale + dxl + (screenWidth >> 1);
                    laneData[ilane][9] = (ox + 1280) / scale + dxr + (screenWidth >> 1);
                } else if (format == 4) {
                    laneData[ilane][13] = 6;
                    laneData[ilane][12] = 320 / scale + (screenHeight >> 1) + ddy;
                }

                // Tracks the narrowest edges inside the event region and the rows where they
                // occur; drawLanes blacks out the screen outside these edges from those rows on.
                if (left > barrierLeftMax) {
                    barrierLeftMax = left;
                    leftRow = ilane;
                }
                if (right < barrierRightMin) {
                    barrierRightMin = right;
                    rightRow = ilane;
                }

                // At the last event row, groundY is set to the wall top height so drawLanes can
                // black out the sky above the corridor.
                if (trackData.eventFlags.valueAt(i + 1, false) == 0) {
                    if (leftRow > ilane) {
                        barrierLeftMax = left;
                        leftRow = ilane;
                    }
                    if (rightRow > ilane) {
                        barrierRightMin = right;
                        rightRow = ilane;
                    }
                    groundY = -640 / scale + (screenHeight >> 1) + ddy;
                }

                // Marking kind 3 makes drawLanes draw the wall base lines, both at the same
                // wall-top height.
                laneData[ilane][4] = 3;
                laneData[ilane][6] = 3;
                laneData[ilane][5] = -640 / scale + (screenHeight >> 1) + ddy;
                laneData[ilane][7] = -640 / scale + (screenHeight >> 1) + ddy;
            }

            // sideFlags holds the left side in bits 8 to 15 and the right side in bits 0 to 7. The
            // value 64 means sand, which sets a groundMode bit. Any other value keeps its low
            // nibble as the palette index for the side fill.
            format = trackData.sideFlags.valueAt(i, nextRow);
            int leftSide = (format & 0xff00) >> 8; //0xff00 = left side
            int rightSide = format & 0xff; //0xff = right side
            // groundMode adds 1 for left only if bit 0 is clear (0 or 2) and 2 for right only if
            // bit 1 is clear (0 or 1), so it stays a two-bit mask from 0 to 3.
            if (leftSide == 64) {
                if (groundMode != 1 && groundMode != 3) {
                    groundMode++;
                }
            } else {
                flags |= (leftSide & 0xf) << 12;
            }
            if (rightSide == 64) {
                if (groundMode != 2 && groundMode != 3) {
                    groundMode += 2;
                }
            } else {
                flags |= (rightSide & 0xf) << 8;
            }
            laneData[ilane][15] = format;

            // The gap row reuses slots 8, 9, 5 and 7 for the wall's outer x extents at ±3328 and
            // its two heights, which overwrites any fence or marking values on that row.
            if (gapRow == ilane) {
                laneData[ilane][8] = (ox - 3328) / scale + dxl + (screenWidth >> 1);
                laneData[ilane][9] = (ox + 3328) / scale + dxr + (screenWidth >> 1);
                laneData[ilane][5] = -1024 / scale + (screenHeight >> 1) + ddy;
                laneData[ilane][7] = -1792 / scale + (screenHeight >> 1) + ddy;
            }

            // Packed palette indices: bits 0 to 3 are the marking colour, bits 8 to 11 the right
            // side and bits 12 to 15 the left side.
            laneData[ilane][16] = flags;
        }

        // With no event region, groundY falls back to the wall height at the last row's scale,
        // without slope.
        if (groundY == -1) {
            groundY = -640 / scale + (screenHeight >> 1);
        }
        // Inside an event region whose entry row has passed, with the narrowest edge on the
        // farthest drawn row, the sky, hills and ground fill are skipped.
        if (hasBarrier && barrierRow == -1 && (leftRow == MenuScreen.settings[3] - 1 || rightRow == MenuScreen.settings[3] - 1)) {
            levelDone = true;
        }
    }

    /**
     * Paints rows 8 down to 0. Each row is the trapezoid between the previous (farther) edge and
     * this row's edges. It starts from the far edge of row settings[3] - 1 and then adds the row's
     * sides, centre line, barrier black-out, objects, markings, fences, posts, gap wall, ramp,
     * obstacles and riders. The crash effects, floating icons and HUD are drawn last.
     */
    private void drawLanes(RaceState s) {
        int frame = s.trackPos;

        // The far starting edges, marking heights and fence positions come from row settings[3] -
        // 1, so the first drawn row has something to join its lines to.
        int row = MenuScreen.settings[3] - 1;
        int x0 = laneData[row][0]; //Start with far corner
        int x0r = laneData[row][2];
        int baseY = laneData[row][1];

        int markY1 = 0;
        int markY2 = 0;
        if (laneData[row][4] != 0 || laneData[row][6] != 0) {
            markY1 = laneData[row][5];
            markY2 = laneData[row][7];
        }

        int fenceX1 = 0, fenceX2 = 0, fenceX3 = 0, fenceX4 = 0, fenceY = 0;
        if (laneData[row][13] != 0 || laneData[row][14] != 0) {
            fenceY = laneData[row][12];
            fenceX1 = laneData[row][8];
            fenceX2 = laneData[row][9];
            fenceX3 = laneData[row][10];
            fenceX4 = laneData[row][11];
        }

        int effectsDrawn = 0;

        // Painter's order: each row covers what the farther rows drew. Reading laneData[row + 1]
        // below stays in range because row is at most 8.
        for (row = 8; row >= 0; row--) { //Back to front
            int segment = (frame >> 8) / 40 + row;
            int offset = row * 10;
            int shade = row * 13;

            // Colours darken with distance: offset = row * 10 and shade = row * 13 are subtracted
            // from the base channels. For example, palette 0 is (159, 175, 175) at row 0 and (79,
            // 95, 95) at row 8.
            palette[0] = 0xff000000 | ((159 - offset) << 16) | ((175 - offset) << 8) | (175 - offset);
            palette[1] = 0xff000000 | ((255 - shade) << 16);
            palette[2] = 0xff000000 | ((127 - (offset >> 1)) << 16) | ((255 - offset) << 8) | 0x1f;
            palette[3] = 0xff000000 | ((255 - offset) << 16) | ((255 - offset) << 8) | (255 - shade);
            palette[4] = 0xff000000 | ((255 - offset) << 16) | ((239 - shade) << 8);
            palette[5] = 0xff000000 | ((255 - offset) << 16) | ((255 - offset) << 8) | (offset >> 1);
            palette[6] = 0xff000000 | ((159 - (offset >> 1)) << 16) | ((175 - shade) << 8) | (175 - shade);
            palette[7] = 0xff000000 | ((143 - offset) << 16) | ((143 - offset) << 8) | (143 - offset);
            palette[8] = 0xff000000 | ((255 - (offset >> 2)) << 16) | ((207 - offset) << 8) | (95 - offset);
            palette[9] = 0xff000000 | ((111 - (shade >> 1)) << 16) | ((127 - (shade >> 1)) << 8) | (127 - (offset >> 1));
            palette[10] = 0xff000000 | ((239 - offset) << 16) | ((143 - (offset >> 1)) << 8) | 0x1f;
            palette[11] = 0xff000000 | ((175 - offset) << 16) | ((191 - shade) << 8) | (143 - offset);
            palette[12] = 0xff000000 | ((111 - offset) << 16) | ((111 - offset) << 8) | (111 - offset);

            int left = laneData[row][0]; //Fetch values, near corner
            int top = laneData[row][1];
            int right = laneData[row][2];
            int format = laneData[row][15];
            int leftSide = format >> 8;
            int rightSide = format & 0xff;

            // Side fills are skipped for rows inside an event region between its entry row and the
            // narrowest rows, where the walls cover the sides.
            if (!hasBarrier || row < barrierRow || (row >= rightRow && row >= leftRow)) {
                if (leftSide > 0 && leftSide < 64) {
                    // The left side fill runs from x 0 to 2 pixels past the wider of the two left
                    // edges, so it overlaps the road and leaves no gap.
                    int edge = (left > x0 ? left : x0) + 2;
                    graphics.setColor(palette[(laneData[row][16] & 0xf000) >> 12]);
                    graphics.fillRect(0, baseY, edge, top - baseY);
                }
                if (rightSide > 0 && rightSide < 64) {
                    int edge = (right < x0r ? right : x0r) - 2;
                    graphics.setColor(palette[(laneData[row][16] & 0xf00) >> 8]);
                    graphics.fillRect(edge, baseY, screenWidth - edge, top - baseY);
                }
            }

            int height = top - baseY;
            int step = 1;
            int stepLeft, stepRight;
            if (height != 0) {
                // Edges are stepped in 16.16 fixed point for each scanline. For example, x0 80,
                // left 60 and height 10 give stepLeft = (-20 << 16) / 10, or 2 pixels to the left
                // per line. A height of 0 gives zero steps and the loop below does not run.
                stepLeft = (left - x0 << 16) * step / height;
                stepRight = (right - x0r << 16) * step / height;
            } else {
                stepRight = 0;
                stepLeft = 0;
            }

            int lineHeight = height < step ? step - 1 : step;
            int edgeL = x0 << 16;
            int edgeR = x0r << 16;
            int y = baseY;
            graphics.setColor(palette[trackData.paletteIndex]);

            // Edges are stepped before each line is filled, so the first line already sits one
            // step toward the near edge.
            for (int k = 0; k < height; k += step) {
                edgeL += stepLeft;
                edgeR += stepRight;

                graphics.fillRect(edgeL >> 16, y, edgeR - edgeL >> 16, lineHeight);

                if (leftSide == 64 || rightSide == 64) { //Sand
                    graphics.setColor(palette[2]);
                    if (leftSide == 64) {
                        graphics.fillRect(edgeL >> 16, y, 2, lineHeight);
                    }
                    if (rightSide == 64) {
                        graphics.fillRect((edgeR >> 16) - 2, y, 2, lineHeight);
                    }
                    graphics.setColor(palette[trackData.paletteIndex]);
                }

                // Stops once the scanline passes the bottom of the screen; the remaining lines of
                // this row would be off-screen.
                if ((y += step) > screenHeight) {
                    break;
                }
            }

            int shape = laneData[row][17];
            // Shapes 2 and 3 draw a centre line on even segments only, which makes it dashed;
            // shape 4 draws it on every segment.
            if (shape > 1) { //Centre line
                int midFar = x0 + (x0r - x0 >> 1);
                int midNear = left + (right - left >> 1);

                if (shape == 2 || shape == 3) {
                    graphics.setColor(shape == 2 ? palette[3] : palette[5]);
                    if ((segment & 1) == 0) {
                        graphics.drawLine(midFar, baseY, midNear, top);
                    }
                } else if (shape == 4) {
                    graphics.setColor(palette[4]);
                    graphics.drawLine(midFar, baseY, midNear, top);
                }
            }

            // The entry wall of the event region is drawn on its own row and again on the first
            // row: two side blocks outside the entry window and a lintel between the wall top and
            // bottom.
            if (barrierRow != -1 && (barrierRow == row || row == MenuScreen.settings[3] - 1)) {
                graphics.setColor(palette[11]);
                graphics.fillRect(0, barrierTopY, barrierLeftX, top - barrierTopY);
                graphics.fillRect(barrierRightX, barrierTopY, screenWidth - barrierRightX, top - barrierTopY);
                graphics.fillRect(0, barrierBottomY, screenWidth, barrierTopY - barrierBottomY);
            }

            if (hasBarrier) {
                graphics.setColor(0);
                if (barrierRow != -1) {
                    // While the entry window exists, the black-out fills are clipped to the entry
                    // window's opening, so only the corridor seen through it goes black.
                    graphics.setClip(barrierLeftX, barrierTopY, barrierRightX - barrierLeftX, laneData[barrierRow][1] - barrierTopY);
                }

                // Blacks out everything left of the narrowest left edge when drawing that edge's
                // row, or the row in front of it if that edge lies on the farthest drawn row.
                if (leftRow == row || (leftRow == MenuScreen.settings[3] - 1 && leftRow == row + 1)) {
                    graphics.fillRect(0, 0, barrierLeftMax, screenHeight);
                }
                if (rightRow == row || (rightRow == MenuScreen.settings[3] - 1 && rightRow == row + 1)) {
                    graphics.fillRect(barrierRightMin, 0, screenWidth - barrierRightMin, screenHeight);
                }
                // At row settings[3] - 2, the sky above the corridor, down to groundY, is blacked
                // out.
                if (row == MenuScreen.settings[3] - 2) {
                    graphics.fillRect(barrierLeftMax, 0, barrierRightMin - barrierLeftMax, groundY);
                }
                if (barrierRow != -1) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }

                // Wall base lines link this row to the previous row's markings, and only while the
                // previous edge lies inside the entry window. markY1 and markY2 carry the latest
                // heights forward to the next nearer row.
                if (laneData[row][4] == 3 || laneData[row][6] == 3) { //Barrier lines
                    int lineY1 = laneData[row][5];
                    int lineY2 = laneData[row][7];

                    graphics.setColor(-10535168);
                    if ((laneData[row + 1][4] == 3 || laneData[row + 1][4] == 1) && x0 > barrierLeftX) {
                        graphics.drawLine(left, lineY1, x0, markY1);
                    }
                    if ((laneData[row + 1][6] == 3 || laneData[row + 1][6] == 1) && x0r < barrierRightX) {
                        graphics.drawLine(right, lineY1, x0r, markY1);
                    }
                    markY1 = lineY1;
                    markY2 = lineY2;
                }
            }

            for (int a = laneObjects[row].size() - 1; a >= 0; a--) { //Draw objects
                int obj[] = (int[]) laneObjects[row].elementAt(a);

                // The object's distance from the camera in units picks the sprite size, and srcX
                // adds up the widths of the larger frames before it. For example, theme 1 and
                // frame 2 give srcX 22 + 17 = 39 and width 13.
                int frameIndex = getFrameIndex(1, obj[1] % 40 + row * 40 - (frame >> 8) % 40);
                int objX = obj[2];
                int objY = obj[3];

                int srcX = 0;
                for (int v = 0; v < frameIndex; v++) {
                    srcX += stepWidths[trackData.themeIndex - 1][v];
                }

                // Objects are centred on x and stand on their projected ground y.
                drawImageClipped(frontImage, srcX, 0, stepWidths[trackData.themeIndex - 1][frameIndex], frontImage.getHeight(), graphics, objX - (stepWidths[trackData.themeIndex - 1][frameIndex] >> 1), objY - frontImage.getHeight());
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);

            //Dashed markings
            int markLeft = laneData[row][4] == 1 ? 1 : 0;
            int markRight = laneData[row][6] == 1 ? 1 : 0;

            if (markLeft != 0 || markRight != 0) {
                graphics.setColor(-6336768);

                // Dashes alternate colour every two segments, between palette 12 and the row's own
                // marking colour from flags bits 0 to 3.
                int color = (segment & 3) < 2 ? palette[12] : palette[laneData[row][16] & 0xf];
                int lineY1 = laneData[row][5];
                int lineY2 = laneData[row][7];

                graphics.setColor(color);
                if (markLeft != 0) {
                    // Slanted lines to the farther row are drawn only if that row also has a
                    // marking on that side; the vertical line at this row's edge is always drawn.
                    if (laneData[row + 1][4] == 3 || laneData[row + 1][4] == 1) {
                        graphics.drawLine(left, lineY1, x0, markY1);
                        graphics.drawLine(left, lineY2, x0, markY2);
                    }
                    graphics.drawLine(left, lineY1, left, top);
                }
                if (markRight != 0) {
                    if (laneData[row + 1][6] == 3 || laneData[row + 1][6] == 1) {
                        graphics.drawLine(right, lineY1, x0r, markY1);
                        graphics.drawLine(right, lineY2, x0r, markY2);
                    }
                    graphics.drawLine(right, lineY1, right, top);
                }

                markY1 = lineY1;
                markY2 = lineY2;
            }

            int fenceLeft = laneData[row][13] == 2 ? 1 : 0; //Enable fences
            int fenceRight = laneData[row][14] == 2 ? 1 : 0;

            if (fenceLeft != 0 || fenceRight != 0) {
                int fx1 = laneData[row][8];
                int fx2 = laneData[row][9];
                int fx3 = laneData[row][10];
                int fx4 = laneData[row][11];
                int fy = laneData[row][12];

                // Fence posts are filled on every fourth segment, or whenever there is no earlier
                // fence height to link to. A rail line links the midpoints of each pair of
                // adjacent fence rows.
                if ((segment & 3) == 0 || fenceY == 0) {
                    graphics.setColor(-6336768);
                    if (fenceLeft != 0) {
                        graphics.fillRect(fx1, fy, fx2 - fx1, top - fy);
                    }
                    if (fenceRight != 0) {
                        graphics.fillRect(fx3, fy, fx4 - fx3, top - fy);
                    }
                }

                if (fenceY != 0) {
                    graphics.setColor(-15790289);
                    if (fenceLeft != 0) {
                        graphics.drawLine(fx1 + (fx2 - fx1 >> 1), fy, fenceX1 + (fenceX2 - fenceX1 >> 1), fenceY);
                    }
                    if (fenceRight != 0) {
                        graphics.drawLine(fx3 + (fx4 - fx3 >> 1), fy, fenceX3 + (fenceX4 - fenceX3 >> 1), fenceY);
                    }
                }

                // These carry this row's fence values forward as the far end of the next rail.
                fenceX1 = fx1;
                fenceX2 = fx2;
                fenceX3 = fx3;
                fenceX4 = fx4;
                fenceY = fy;
            }

            int postLeft = laneData[row][13] == 7 ? 1 : 0; //Posts
            int postRight = laneData[row][14] == 7 ? 1 : 0;

            if (postLeft != 0 || postRight != 0) {
                // The pole width is a sixteenth of the road's half-width, so near posts get
                // thicker.
                int halfWidth = right - left >> 1;
                int postTop = laneData[row][8];
                int postBottom = laneData[row][9];
                int postMid = postTop + (postBottom - postTop >> 1);

                int frameIndex = getFrameIndex(3, row * 40 - (frame >> 8) % 40);
                int srcX = 0;
                for (int v = 0; v < frameIndex; v++) {
                    srcX += stepWidths[3][v];
                }

                if (postLeft != 0) {
                    // The clip hides the sprite above the post bottom height, and the clip is
                    // reset straight after it.
                    graphics.setClip(0, postBottom, screenWidth, screenHeight - postBottom);
                    drawImageClipped(obstacleImage, srcX, 0, stepWidths[3][frameIndex], obstacleImage.getHeight(), graphics, left, postMid - (obstacleImage.getHeight() >> 1));
                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    graphics.setColor(palette[7]);
                    // Width left - (left - halfWidth / 16) is just halfWidth >> 4, so the left
                    // pole sits against the road's left edge.
                    graphics.fillRect(left - (halfWidth >> 4), postMid, left - (left - (halfWidth >> 4)), top - postMid);
                }

                if (postRight != 0) {
                    graphics.setClip(0, postBottom, screenWidth, screenHeight - postBottom);
                    drawImageClipped(obstacleImage, srcX, 0, stepWidths[3][frameIndex], obstacleImage.getHeight(), graphics, right - stepWidths[3][frameIndex], postMid - (obstacleImage.getHeight() >> 1));
                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    graphics.setColor(palette[7]);
                    graphics.fillRect(right, postMid, halfWidth >> 4, top - postMid);
                }
            }

            // Gap wall: pillars outside both road edges and a lintel filling the upper half
            // between heights 7 and 5, then a 16 by 5 checkered panel spanning three quarters of
            // the road width, starting one eighth in.
            if (gapRow == row) { //Gap with checkered wall
                graphics.setColor(palette[7]);
                int gapBottom = laneData[row][5];
                int gapTop = laneData[row][7];
                int gapLeft = laneData[row][8];
                int gapRight = laneData[row][9];

                graphics.fillRect(gapLeft, gapTop, left - gapLeft, top - gapTop);
                graphics.fillRect(right, gapTop, gapRight - right, top - gapTop);
                graphics.fillRect(gapLeft, gapTop, gapRight - gapLeft, gapBottom - gapTop >> 1);

                int checkWidth = right - left - (right - left >> 2);

                int cell = 0;
                int cellY = gapTop << 8;
                // Cell sizes are kept in 8.8 fixed point and rounded by adding 128 before each
                // shift, so rounding errors do not build up across the 16 columns.
                int cellW = (checkWidth << 8) / 16;
                int cellH = (gapBottom - gapTop << 8) / 5;
                for (int j = 0; j < 5; j++) {
                    int cellX = left + (right - left >> 3) << 8;
                    for (int count = 0; count < 16; count++) {
                        graphics.setColor((cell++ & 1) == 0 ? -1 : -16777216);
                        graphics.fillRect(cellX >> 8, cellY >> 8, (cellW + 128) >> 8, (cellH + 128) >> 8);
                        cellX += cellW;
                    }
                    // Each row of the panel has 16 cells, an even number, so this extra increment
                    // flips the starting colour of every row and gives the checker pattern.
                    cell++;
                    cellY += cellH;
                }
            }

            int hazard = laneData[row][18];
            // Hazard 1 builds the ramp toward the left edge and hazard 2 toward the right edge.
            // Its outline comes from the row and far-edge midpoints, and its base sits a quarter
            // of the way from its top to the row top.
            if (hazard != 0 && (hazard == 1 || hazard == 2)) { //Hazard type
                int nearMid = left + (right - left >> 1);
                int farMid = x0 + (x0r - x0 >> 1);
                int midMid = farMid + (nearMid - farMid >> 1);

                int nearSide = right;
                int farSide = x0r + (right - x0r >> 1);
                if (hazard == 1) {
                    nearSide = left;
                    farSide = x0 + (left - x0 >> 1);
                }

                int rampTop = laneData[row][19];
                int rampBottom = rampTop + (top - rampTop >> 2);
                int rampX1 = midMid - (midMid - nearMid >> 1);
                int rampX2 = farSide - (farSide - nearSide >> 1);

                // Keeps rampX1 as the left end; the outline points are swapped with it so each
                // line still meets the matching ramp corner.
                if (rampX2 < rampX1) {
                    int tmp = rampX1;
                    rampX1 = rampX2;
                    rampX2 = tmp;
                    tmp = nearMid;
                    nearMid = nearSide;
                    nearSide = tmp;
                    tmp = midMid;
                    midMid = farSide;
                    farSide = tmp;
                }

                graphics.setColor(-16777216);
                graphics.drawLine(nearMid, top, rampX1, rampBottom);
                graphics.drawLine(midMid, baseY + (top - baseY >> 1), rampX1, rampBottom);
                graphics.drawLine(nearSide, top, rampX2, rampBottom);
                graphics.drawLine(farSide, baseY + (top - baseY >> 1), rampX2, rampBottom);

                // Twelve stripes in 8.8 fixed point alternate palette 1 and 5; each is one pixel
                // wider to cover rounding gaps.
                int stripe = (rampX2 - rampX1 << 8) / 12;
                for (int k = 0; k < 12; k++) {
                    graphics.setColor((k & 1) == 0 ? palette[1] : palette[5]);
                    graphics.fillRect(rampX1 + (stripe * k >> 8), rampTop, (stripe >> 8) + 1, rampBottom - rampTop);
                }
            }

            if (hasBarrier) {
                int type = laneData[row][13]; //Obstacle type
                if (type != 0) {
                    int frameIndex = getFrameIndex(3, row * 40 - (frame >> 8) % 40);
                    int srcX = 0;

                    // Obstacle types 4 and 5 take frame widths from stepWidths row 3
                    // (obstacleImage), and type 6 from row 4 (hazardImage).
                    if (type == 4 || type == 5) {
                        for (int v = 0; v < frameIndex; v++) {
                            srcX += stepWidths[3][v];
                        }
                    } else if (type == 6) {
                        for (int v = 0; v < frameIndex; v++) {
                            srcX += stepWidths[4][v];
                        }
                    }

                    switch (type) {
                        case 4: {
                            int objX = laneData[row][8];
                            int objY = laneData[row][7];
                            // Each obstacle is centred on its point and hidden when isBlocked
                            // finds it behind a barrier wall.
                            if (!isBlocked(objX, objY, row)) {
                                drawImageClipped(obstacleImage, srcX, 0, stepWidths[3][frameIndex], obstacleImage.getHeight(), graphics, objX - (stepWidths[3][frameIndex] >> 1), objY - (obstacleImage.getHeight() >> 1));
                            }
                            break;
                        }

                        // Type 5 swaps between its left and right x on alternate segments,
                        // matching the ±1280 pair set in buildLanes.
                        case 5: {
                            int objY = laneData[row][7];
                            if ((segment & 1) == 0) {
                                int objX = laneData[row][8];
                                if (!isBlocked(objX, objY, row)) {
                                    drawImageClipped(obstacleImage, srcX, 0, stepWidths[3][frameIndex], obstacleImage.getHeight(), graphics, objX - (stepWidths[3][frameIndex] >> 1), objY - (obstacleImage.getHeight() >> 1));
                                }
                            } else {
                                int objX = laneData[row][9];
                                if (!isBlocked(objX, objY, row)) {
                                    drawImageClipped(obstacleImage, srcX, 0, stepWidths[3][frameIndex], obstacleImage.getHeight(), graphics, objX - (stepWidths[3][frameIndex] >> 1), objY - (obstacleImage.getHeight() >> 1));
                                }
                            }
                            break;
                        }

                        // Type 6 draws on even segments only, at both road edges and at the height
                        // kept in slot 12.
                        case 6:
                            if ((segment & 1) == 0) {
                                if (!isBlocked(laneData[row][0], laneData[row][12], row)) {
                                    drawImageClipped(hazardImage, srcX, 0, stepWidths[4][frameIndex], hazardImage.getHeight(), graphics, laneData[row][0] - (stepWidths[4][frameIndex] >> 1), laneData[row][12] - (hazardImage.getHeight() >> 1));
                                }
                                if (!isBlocked(laneData[row][2], laneData[row][12], row)) {
                                    drawImageClipped(hazardImage, srcX, 0, stepWidths[4][frameIndex], hazardImage.getHeight(), graphics, laneData[row][2] - (stepWidths[4][frameIndex] >> 1), laneData[row][12] - (hazardImage.getHeight() >> 1));
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            // This row's near edge becomes the far edge for the next, nearer row.
            x0 = left;
            x0r = right;
            baseY = top;

            if (hasRiders && riderLanes[row] != null) {
                for (int a = riderLanes[row].size() - 1; a >= 0; a--) { //Draw riders
                    int e[] = (int[]) riderLanes[row].elementAt(a);
                    // The rider's position within its segment, turned into track units, minus the
                    // camera position gives its distance, which picks a frame from 0 (largest) to
                    // 6.
                    int frameIndex = getFrameIndex(2, row * 40 + ((((e[1] & 0xffff) >> 8) * 40 - frame % 10240) >> 8));
                    int riderX = e[2];
                    int riderY = e[3];

                    // The player effects are drawn once, just before the first rider whose screen
                    // y is below 172, so nearer riders overlap them and farther ones sit behind.
                    if (riderY > 172 && effectsDrawn == 0) {
                        effectsDrawn = 1;
                        drawEventEffects(s);
                    }
                    // Riders with a lateral rate of 0 or less, set after a hazard crash, are drawn
                    // only on even frames, which makes them blink.
                    if (e[6] > 0 || (RaceScreen.frameTotal & 1) == 0) {
                        graphics.drawImage(riderImages[frameIndex], riderX, riderY, 33);
                    }
                }
            }
        }

        // If no rider was below y 172, the player effects go on top of the whole road.
        if (effectsDrawn == 0) {
            drawEventEffects(s);
        }

        drawFloatingItems(s);
        drawHud(s);
    }

    /**
     * Runs the eventTimer countdown. With no event it hands drawing to s.drawBackground. When the
     * timer runs out it restores cameraX to savedOffset and re-arms s.triggered. In the last 4608
     * of the timer it eases cameraX from savedScroll toward savedOffset. Between 9216 and 4608 the
     * camera is held.
     */
    private void drawEventEffects(RaceState s) {
        if (eventTimer == 0) {
            s.drawBackground(graphics, screenWidth, screenHeight);
        } else if ((eventTimer -= frameTime) <= 0) {
            eventTimer = 0;
            s.cameraX = savedOffset;
            s.triggered = true;
        } else if (eventTimer > 0 && eventTimer < 4608) {
            // Linear ease in 8-bit steps. For example, savedScroll 2000, savedOffset 0 and
            // eventTimer 2304 give a factor of (2304 << 8) / 4608 = 128, which puts cameraX at
            // 1000.
            s.cameraX = savedOffset + ((savedScroll - savedOffset) * (((eventTimer << 8) / 4608)) >> 8);
        }

        for (int i = 0; i < 12; i++) {
            if (particles[i][2] > 0) {
                // Live particles are centred on their point with a horizontal jitter of -1, 0 or
                // +1 pixel; y is stored with 8 fractional bits.
                graphics.drawImage(bikesImage, particles[i][0] - 1 + RaceScreen.nextRandom() % 3, particles[i][1] >> 8, 3);
                particles[i][2] -= frameTime;

                if (eventTimer > 0) {
                    // While an event runs, particles rise at a speed that grows with their index,
                    // (i << 8) / 6 per unit of frameTime.
                    particles[i][1] -= (frameTime * ((i << 8) / 6)) >> 8;
                }
            }
        }
    }

    /**
     * Returns true when the point lies at or outside the narrowest left or right barrier edge on a
     * row farther than that edge's row, or when top is at or below horizonY on a row greater than
     * minTopOffset. Sprites for which it returns true are skipped.
     */
    private boolean isBlocked(int left, int top, int row) {
        if ((left <= barrierLeftMax && row > leftRow) || (left >= barrierRightMin && row > rightRow) || (top >= horizonY && row > minTopOffset)) {
            return true;
        }
        return false;
    }

    /**
     * Maps a distance in track units to a sprite frame; larger distances give higher indices,
     * which are the smaller sprites. Type 1 is for roadside objects, type 2 for riders and type 3
     * for posts and obstacles; any other type returns 0. For example, type 1 with distance 120
     * returns 2.
     */
    private int getFrameIndex(int type, int dist) {
        switch (type) {
            case 1:
                if (dist > 180) {
                    return 3;
                } else if (dist > 110) {
                    return 2;
                } else if (dist > 60) {
                    return 1;
                } else {
                    return 0;
                }

            case 2: //Riders
                if (dist > 140) {
                    return 6;
                } else if (dist > 70) {
                    return 5;
                } else if (dist > 40) {
                    return 4;
                } else if (dist > 24) {
                    return 3;
                } else if (dist > 15) {
                    return 2;
                } else if (dist > 10) {
                    return 1;
                } else {
                    return 0;
                }

            case 3:
                if (dist > 140) {
                    return 3;
                } else if (dist > 80) {
                    return 2;
                } else if (dist > 40) {
                    return 1;
                } else {
                    return 0;
                }
            default:
                return 0;
        }
    }

    /**
     * Draws the progress bar. Each rider's position maps to an arrow between x 33 and 109, and the
     * player's position maps to one between 32 and 108, scaled by 40 * (segmentCount - 2) units.
     * It also draws a place number cut from postNumImage.
     */
    private void drawHud(RaceState s) {
        graphics.drawImage(postTimeImage, 0, 0, 0x14);

        if (hasRiders) {
            int i, ix;
            for (i = 0; i < 4; i++) {
                // The rider position in units is riderData * 40 >> 16. For example, segmentCount
                // 52 and unit 1000 give 33 + 78 * 1000 / 2000 = 72.
                ix = 33 + (78 * ((riderData[i][1] * 40) >> 16)) / (40 * (trackData.segmentCount - 2));
                if (ix > 109) {
                    ix = 109;
                }

                graphics.drawImage(arrowImage2, ix, 16, 0x14);
            }

            // Frames are 22 pixels wide and selected by 4 - ridersLeft. With no rider ahead, the
            // frame at x 110 is drawn over it on even frames, which makes it flash.
            drawImageClipped(postNumImage, (4 - ridersLeft) * 22, 0, 22, 18, graphics, 5, 7);
            if (ridersLeft == 0 && (RaceScreen.frameTotal & 1) == 0) {
                drawImageClipped(postNumImage, 110, 0, 22, 18, graphics, 5, 7);
            }
        } else {
            // Without opponents, a fixed 15-pixel frame at x 132 is shown instead.
            drawImageClipped(postNumImage, 132, 0, 15, 18, graphics, 5, 7);
        }

        int i = 32 + (76 * (s.trackPos >> 8)) / (40 * (trackData.segmentCount - 2));
        if (i > 108) {
            i = 108;
        }

        graphics.drawImage(arrowImage1, i, 17, 0x14);
    }

    /**
     * Raises speed toward a cap that falls with rider index. Growth stops when the constant minus
     * the index term equals speed shifted right. For example, at difficulty 1 rider 0 settles near
     * 1400 * 32 = 44800, and rider 3 near 1274 * 32. Other difficulty values leave speed
     * unchanged.
     */
    private void accelerateRider(RaceState s, int i) {
        if (s.difficulty == 1) {
            riderData[i][4] += ((1400 - i * 42 - (riderData[i][4] >> 5)) * frameTime) >> 8; //Accelerate
        } else if (s.difficulty == 2) {
            riderData[i][4] += ((465 - i * 18 - (riderData[i][4] >> 7)) * frameTime) >> 8; //Accelerate
        } else if (s.difficulty == 3) {
            riderData[i][4] += ((1243 - i * 56 - (riderData[i][4] >> 6)) * frameTime) >> 8; //Accelerate
        }
    }

    /**
     * Lowers speed by a fixed amount scaled by frameTime. Nothing here stops speed from going
     * below zero.
     */
    private void slowRider(RaceState s, int i) {
        if (s.difficulty == 1) {
            riderData[i][4] -= (1322 * frameTime) >> 8;
        } else if (s.difficulty == 2) {
            riderData[i][4] -= (1264 * frameTime) >> 8;
        } else if (s.difficulty == 3) {
            riderData[i][4] -= (1022 * frameTime) >> 8;
        }
    }

    /**
     * Returns false, meaning brake, when the curve is too sharp for the current speed. For
     * example, at difficulty 1 and speed 26000, 26000 / 1300 = 20, so the rider brakes once |dx|
     * exceeds 40.
     */
    private boolean isRiderClear(RaceState s, int i, int dx) {
        if (s.difficulty == 1) {
            if (60 - Math.abs(dx) < (riderData[i][4]) / 1300) {
                return false;
            }
        } else if (s.difficulty == 2) {
            if (62 - Math.abs(dx) < (riderData[i][4]) / 1745) {
                return false;
            }
        } else if (s.difficulty == 3) {
            if (74 - Math.abs(dx) < (riderData[i][4]) / 1608) {
                return false;
            }
        }

        return true;
    }

    /**
     * Moves each opponent one frame. It looks ahead for curves and hazards, brakes or accelerates,
     * steers toward a lateral target, advances along the track, stops on hazards it crosses,
     * trades speed with the player on contact and counts the riders ahead of the player. A hazard
     * crash returns at once, so riders after it are not updated this frame and ridersLeft counts
     * only the riders before it.
     */
    private void updateRiderPositions(RaceState s) { //AI
        int shape, dx, curve, hazard, i;
        ridersLeft = 0;

        for (i = 0; i < 4; i++) {
            shape = trackData.segmentShape.valueAt(riderData[i][1] >> 16, false); //Check topography
            dx = 3072;
            if (shape == 1) {
                dx = 2048;
            } else if (shape == 5) {
                dx = 1280;
            }

            // The curve is sampled ahead by speed * frameTime >> 21 segments. For example, speed
            // 44800 at frameTime 256 looks 5 segments ahead. Gap markers (-256 and -255) count as
            // straight.
            curve = trackData.curve.valueAt((riderData[i][1] >> 16) + (riderData[i][4] * frameTime >> 21), false) - 256;
            if (curve == -256 || curve == -255) {
                curve = 0;
            }

            // A hazard two segments ahead moves the lateral target a quarter of the road
            // half-width to the side away from it and sets a faster lateral rate of 64 to 126.
            hazard = trackData.hazards.valueAt((riderData[i][1] >> 16) + 2, false);
            if (hazard != 0) {
                riderData[i][5] = (hazard == 1 ? dx >> 2 : -dx >> 2); //Steer away from the hazard side
                riderData[i][6] = 32 + (RaceScreen.nextRandom() & 31) << 1;
            }

            int oldPos = riderData[i][1];
            int oldY = riderData[i][3];
            int oldX = riderData[i][2];

            // A negative lateral rate (set after a crash) turns off speed changes, hazard checks
            // and player contact.
            if (riderData[i][6] >= 0) {
                if (isRiderClear(s, i, curve)) {
                    accelerateRider(s, i); //Accelerate
                } else {
                    slowRider(s, i); //Decelerate
                }
            }

            // Crashed riders drift sideways at a fixed rate of 64.
            int accel = 64;
            if (riderData[i][6] >= 0) {
                accel = riderData[i][6];
            }

            // The rider moves toward its lateral target; when it overshoots, respawnRider may
            // choose a new target. If it does not, the rider is left past the target and comes
            // back on the next frame.
            if (riderData[i][0] < riderData[i][5]) {
                if ((riderData[i][0] += accel * frameTime >> 8) > riderData[i][5]) {
                    respawnRider(i, curve, dx);
                }
            } else if ((riderData[i][0] -= accel * frameTime >> 8) < riderData[i][5]) {
                respawnRider(i, curve, dx);
            }

            // Distance is converted into 16.16 segments. For example, speed 44800 at frameTime 256
            // moves 2800 units, which gives (2800 << 8) / 40 = 17920, about 0.27 of a segment.
            riderData[i][1] += ((riderData[i][4] * frameTime >> 12) << 8) / 40; //Update position

            // Checks the current segment when the rider moved at most one segment, and every
            // crossed segment after the old one when it moved more.
            if (riderData[i][6] >= 0) {
                int seg = riderData[i][1] >> 16;
                int oldSeg = oldPos >> 16;
                int from = oldSeg + 1;
                int to = seg;
                if (seg - oldSeg <= 1) {
                    from = seg;
                }

                for (int r = from; r <= to; r++) { //Check passed hazards
                    int side = trackData.hazards.valueAt(r, false);
                    // The hazard box lies half the road half-width off centre on its side, is dx
                    // wide and 2560 deep, and is compared along the swept path from the old
                    // position to the new one. A hit puts the rider just before its segment
                    // boundary at zero speed and marks it crashed.
                    if (side != 0 && overlaps(riderData[i][0], (riderData[i][1] >> 8) * 40, (oldPos >> 8) * 40, side == 2 ? -dx >> 1 : dx >> 1, seg * 40 << 8, dx, 2560, 0)) {
                        riderData[i][1] = (seg << 16) - 1;
                        riderData[i][4] = 0; //Full stop
                        riderData[i][5] = (side == 2 ? -dx >> 1 : dx >> 1);
                        riderData[i][6] = -1;
                        return;
                    }
                }
            }

            if (riderData[i][6] >= 0) {
                // Contact with the player is tested only when the rider's previous screen point
                // was inside a box near the bottom centre of the screen.
                if (oldY > 129 && oldY < 344 && oldX > 63 && oldX < 113) { //Near the player
                    int depth = -((s.trackPos >> 8) % 40) + (((riderData[i][1] & 0xffff) * 40) >> 16);
                    if (depth <= 0) {
                        depth = 1;
                    }
                    int v = 1280 / depth;
                    if (v <= 0) {
                        v = 1;
                    }
                    int riderY = v + (screenHeight >> 1);

                    // The rider's recomputed screen y crossing 172 downward hands the player three
                    // quarters of the rider's speed as boost, with shake and a timestamp.
                    if (oldY <= 172 && riderY >= 172) {
                        s.boost = riderData[i][4] - (riderData[i][4] >> 2);
                        s.shake = 2560;
                        s.time = System.currentTimeMillis();
                        MenuScreen.checkSetting(100);
                    }

                    // Crossing back upward nudges the rider 10 units left and sets its speed to
                    // three quarters of the player's boost.
                    if (oldY >= 172 && riderY <= 172) {
                        riderData[i][0] -= 10;
                        riderData[i][4] = s.boost - (s.boost >> 2);
                    }
                }

                // When the position times 41 overflows int, the position is held at a fixed value.
                if (riderData[i][1] * 41 < 0) {
                    riderData[i][1] = 52377648;
                }
            }

            // Shifts bind looser than addition here, so the rider's unit position is compared with
            // (trackPos + 8960) >> 8: the player's position plus the 6400 hit-line offset plus
            // 2560.
            if (riderData[i][1] * 40 >> 16 > s.trackPos + 6400 + 2560 >> 8) {
                ridersLeft++;
            }
        }
    }

    /**
     * Picks a new lateral target only when curve < 15, drawn from a random offset of dx * 3/2
     * width starting at -dx + dx / 4, together with a fresh lateral rate of 32 to 63 and a random
     * slot 7.
     */
    private void respawnRider(int i, int curve, int dx) {
        if (curve < 15) {
            riderData[i][5] = -dx + (dx >> 2) + RaceScreen.nextRandom() % ((dx << 1) - (dx >> 1));
            riderData[i][6] = 32 + (RaceScreen.nextRandom() & 31);
            riderData[i][7] = i * (16 + (RaceScreen.nextRandom() & 15)) + (RaceScreen.nextRandom() & 7);
        }
    }

    /**
     * cumulativeShift is the nearest row's bend from the last buildLanes call. ridersLeft is the
     * number of opponents ahead of the player, counted in updateRiderPositions and read by
     * drawHud.
     */
    public int cumulativeShift, ridersLeft;

    /**
     * Spawns an icon for each row passed since the last frame, using the same rounded (units + 25)
     * / 40 row rule as updateCamera, whenever that row's rowMarks entry is above -5. Icons drop
     * in, slide into evenly spaced slots, and rise away after the player gets 10 rows past them.
     */
    private void drawFloatingItems(RaceState s) {
        int row = ((s.trackPos >> 8) + 25) / 40, lastRow = ((s.rowPos >> 8) + 25) / 40;
        int from = lastRow + 1;
        int to = row;
        if (row - lastRow <= 1) {
            from = row;
        }

        for (int i = from; i <= to; i++) {
            // The mark is lowered by 64 after it spawns, so any value under 59 no longer passes
            // the test and the row adds only one icon.
            if (trackData.rowMarks[i] > -5) {
                // New icons enter at y -16 (-4096 >> 8) and at the x of the next 16-pixel slot.
                floatingItems.addElement(new int[]{2, (screenWidth >> 1) - ((floatingItems.size() + 1) * 16 >> 1) + floatingItems.size() * 16 << 8, -4096, trackData.rowMarks[i], i});
                trackData.rowMarks[i] -= 64;
            }
        }

        for (int i = 0; i < floatingItems.size(); i++) {
            int[] item = (int[]) floatingItems.elementAt(i);

            // Once the player is more than 10 rows past the spawning row, the icon switches to
            // state 3 and leaves.
            if (row > item[4] + 10) {
                item[0] = 3;
            }

            // State 2 falls 8 pixels per 256 frameTime and stops at y 30 (7680 >> 8), where it
            // switches to state 0.
            if (item[0] == 2) {
                if (item[2] < 7680) {
                    if ((item[2] += (2048 * frameTime >> 8)) > 7680) {
                        item[2] = 7680;
                        item[0] = 0;
                    }
                }
            } else if (item[0] == 3) {
                // State 3 rises at the same rate and is removed once above y -16; i-- keeps the
                // next element from being skipped after the removal.
                if ((item[2] -= 2048 * frameTime >> 8) < -4096) {
                    floatingItems.removeElementAt(i--);
                    continue;
                }
            } else {
                // State 0 slides 2 pixels per 256 frameTime toward a slot centred on screen with
                // 17-pixel spacing. For example, with 3 icons, icon 1 targets screenWidth / 2 - 25
                // + 17.
                int j = 17;
                j = (screenWidth >> 1) - (floatingItems.size() * j >> 1) + i * j << 8;

                if (item[1] < j) {
                    if ((item[1] += 512 * frameTime >> 8) > j) {
                        item[1] = j;
                    }
                } else if (item[1] > j) {
                    if ((item[1] -= 512 * frameTime >> 8) < j) {
                        item[1] = j;
                    }
                }
            }

            // The icon index picks a 16x16 cell in the hud2 strip, offset by two cells.
            drawImageClipped(hudImage, (item[3] + 2) * 16, 0, 16, 16, graphics, item[1] >> 8, item[2] >> 8);
        }
    }

    /**
     * Runs the player's collision rules for every row crossed since rowPos. In order they are:
     * entering a barrier region outside its corridor, hazards, fences and posts, corridor walls,
     * marking walls, sand, and objects. Leaving the road spawns turf particles. Each crash calls
     * triggerEvent and returns at once, so only the first one found takes effect.
     */
    public void updateCamera(RaceState s) { //Camera position
        int row, lastRow, from, to, dx, shape, event, prevEvent, nextEvent, i;
        boolean triggerLeft, triggerRight;

        // Rows are rounded, since the 25-unit bias means a position counts as in a row once it is
        // 15 units short of the row's start.
        row = ((s.trackPos >> 8) + 25) / 40;
        lastRow = ((s.rowPos >> 8) + 25) / 40;
        from = lastRow + 1;
        to = row;
        if (row - lastRow <= 1) {
            from = row;
        }

        for (int seg = from; seg <= to; seg++) {
            shape = trackData.segmentShape.valueAt(seg, false);

            dx = 3072;
            if (shape == 1) {
                dx = 2048;
            } else if (shape == 5) {
                dx = 1280;
            }

            event = trackData.eventFlags.valueAt(seg, false);
            prevEvent = trackData.eventFlags.valueAt(seg - 1, false);
            nextEvent = trackData.eventFlags.valueAt(seg + 1, false);
            // The restart point is 6400 units before the row start, minus one; the hit line sits
            // 6400 ahead of trackPos, so rewinding by that much puts the hit line back just before
            // the row.
            int restartPos = ((row * 40) << 8) - 6400 - 1;

            // Reaching the first row of an event region while outside the corridor (|lateral|
            // beyond dx - 384) forces an event, even without s.triggered.
            if ((-s.cameraX < -(dx - 384) || -s.cameraX > dx - 384) && s.triggered && event != 0 && prevEvent == 0) {
                triggerEvent(s, 0, restartPos, true);
                return;
            }

            int hazard = trackData.hazards.valueAt(seg, false);
            // Hazard boxes lie half the half-width off centre on their side. After the crash the
            // camera eases to lateral ±1536 toward the middle, away from the hazard side.
            if (hazard != 0 && checkCollision(s, hazard == 2 ? dx >> 1 : -dx >> 1, (row * 40) << 8, dx, 2560)) {
                triggerEvent(s, hazard == 1 ? -1536 : 1536, restartPos, false);
                return;
            }

            int barrier = (trackData.barriers.valueAt(seg, false) & 0xf0000) >> 16;
            if (barrier != 0) { //Obstacle
                triggerRight = triggerLeft = false;
                // Fences are checked only on every fourth segment, at lateral ±4272 with a box 312
                // wide and 1280 deep.
                if (barrier <= 3) {
                    if ((seg & 3) == 0) {
                        if (barrier == 3) {
                            triggerRight = triggerLeft = true;
                        } else if (barrier == 2) {
                            triggerRight = true;
                        } else if (barrier == 1) {
                            triggerLeft = true;
                        }

                        if (triggerLeft && checkCollision(s, -4272, (row * 40) << 8, 312, 1280)) {
                            triggerEvent(s, 0, restartPos, false);
                            return;
                        }
                        if (triggerRight && checkCollision(s, 4272, (row * 40) << 8, 312, 1280)) {
                            triggerEvent(s, 0, restartPos, false);
                            return;
                        }
                    }
                } else if (barrier <= 6 && (seg & 1) == 0) {
                    // Posts are checked only on even segments, with boxes 312 wide just outside
                    // the road edges at -dx - 312 and dx.
                    if (barrier - 3 == 3 && (seg & 1) == 0) {
                        triggerRight = triggerLeft = true;
                    } else if (barrier - 3 == 2) {
                        triggerRight = true;
                    } else if (barrier - 3 == 1) {
                        triggerLeft = true;
                    }

                    if (triggerLeft && checkCollision(s, -dx - 312, (row * 40) << 8, 312, 1280)) {
                        triggerEvent(s, 0, restartPos, false);
                        return;
                    }
                    if (triggerRight && checkCollision(s, dx, (row * 40) << 8, 312, 1280)) {
                        triggerEvent(s, 0, restartPos, false);
                        return;
                    }
                }
            }

            int side = trackData.sideFlags.valueAt(seg, false);
            // Inside an event region, except on its last row, lateral position is clamped one unit
            // inside dx - 384 and a steer back toward the centre is applied.
            if (event != 0 && nextEvent != 0) { //Keep inside the barrier corridor
                if (-s.cameraX < -(dx - 384)) {
                    s.cameraX = dx - 384 - 1;
                    s.steer(-2);
                    return;
                }
                if (-s.cameraX > dx - 384) {
                    s.cameraX = -dx + 384 + 1;
                    s.steer(2);
                    return;
                }
            }

            // A lane marking acts as a wall 768 wide centred on the road edge at ±dx. Crossing it
            // since the last frame, or standing in it, moves cameraX one unit past the nearer edge
            // of the band and applies a steer of ±2.
            int marking = (trackData.rowFlags.valueAt(seg, false) & 0xf0000) >> 16;
            if (marking != 0) {
                triggerRight = triggerLeft = false;
                if (marking == 3) {
                    triggerRight = triggerLeft = true;
                } else if (marking == 1) {
                    triggerLeft = true;
                } else if (marking == 2) {
                    triggerRight = true;
                }

                if (triggerLeft) {
                    if (-s.prevCameraX <= -(dx - 384) && -s.cameraX >= -(dx + 384)) {
                        s.cameraX = dx + 384 + 1;
                        s.steer(2);
                    } else if (-s.prevCameraX >= -(dx + 384) && -s.cameraX <= -(dx - 384)) {
                        s.cameraX = dx - 384 - 1;
                        s.steer(-2);
                    } else if (-s.cameraX < -(dx - 384) && -s.cameraX > -(dx + 384)) {
                        if (-s.cameraX < -dx) {
                            s.cameraX = dx + 384 + 1;
                            s.steer(2);
                        } else if (-s.cameraX > -dx) {
                            s.cameraX = dx - 384 - 1;
                            s.steer(-2);
                        }
                    }
                }

                if (triggerRight) {
                    if (-s.prevCameraX >= dx - 384 && -s.cameraX <= dx + 384) {
                        s.cameraX = -(dx + 384 + 1);
                        s.steer(-2);
                    } else if (-s.prevCameraX <= dx + 384 && -s.cameraX >= dx - 384) {
                        s.cameraX = -(dx - 384 - 1);
                        s.steer(2);
                    } else if (-s.cameraX > dx - 384 && -s.cameraX < dx + 384) {
                        if (-s.cameraX > dx) {
                            s.cameraX = -(dx + 384 + 1);
                            s.steer(-2);
                        } else if (-s.cameraX < dx) {
                            s.cameraX = -(dx - 384 - 1);
                            s.steer(2);
                        }
                    }
                }
            }

            // Crossing the road edge on a sand side starts an event, but only when no event is
            // running; the restart is 1280 units later than usual.
            if (eventTimer == 0 && (((-s.cameraX < -dx) && ((side & 0xff00) >> 8) == 64) || ((-s.cameraX > dx) && (side & 0xff) == 64))) {
                triggerEvent(s, 0, restartPos + 1280, false);
                return;
            }

            Vector objs = new Vector();
            objs = trackData.objectsAt(seg, false);

            // Objects have a 768 x 768 box, and a hit restarts 6400 + 768 + 1 units before the
            // object.
            for (i = 0; i < objs.size(); i++) {
                int[] loc = (int[]) objs.elementAt(i);
                if (checkCollision(s, loc[0], loc[1] << 8, 768, 768)) {
                    triggerEvent(s, 0, ((loc[1] << 8) - 6400 - 768 - 1), false);
                    return;
                }
            }

            // Off the road, dead turf particles from the first six are relaunched near the bottom
            // centre with lifetimes that grow with index. Boost above 7680 is reduced by 256 each
            // frame, with shake.
            if (((-s.cameraX < -dx) || (-s.cameraX > dx)) && eventTimer == 0) { //Off the road
                for (i = 0; i < 6; i++) {
                    if (particles[i][2] <= 0) { //Turf particles
                        particles[i][0] = (screenWidth >> 1) - 4 + (RaceScreen.nextRandom() & 7);
                        particles[i][1] = (screenHeight - 14 + (RaceScreen.nextRandom() & 15)) << 8;
                        particles[i][2] = (6 + (i << 1)) << 8;
                    }
                }

                if (s.boost > 7680) {
                    s.shake = 256;
                    s.boost -= 256;
                }
                MenuScreen.checkSetting(50);
            }
        }
    }

    /**
     * Tests the player against a box with the hit line set 6400 units ahead of trackPos.
     */
    private boolean checkCollision(RaceState s, int left, int top, int dx, int ddx) {
        return overlaps(s.cameraX, s.trackPos, s.rowPos, left, top, dx, ddx, 6400);
    }

    /**
     * Returns true when the box overlaps the player both along and across the track. Along the
     * track the test passes when hY1 lies between rowPos + 5120 and trackPos + 5120, or when it is
     * less than hY2 from trackPos + cameraGap. Across the track, the player's ±192 span at
     * -cameraX must overlap the box's width hX2 centred on hX1. For example, hX1 1536, hX2 3072
     * and lateral 500 overlap.
     */
    private boolean overlaps(int cameraX, int trackPos, int rowPos, int hX1, int hY1, int hX2, int hY2, int cameraGap) {
        int pY1 = hY1 - (trackPos + cameraGap); //Delta position
        if (pY1 < 0) {
            pY1 = -pY1;
        }

        if ((rowPos + 5120 <= hY1 && trackPos + 5120 >= hY1) || pY1 < hY2) {
            int dx = 192;
            if (-cameraX + dx > hX1 - (hX2 >> 1) && -cameraX - dx < hX1 + (hX2 >> 1)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts the crash or restart sequence. It is ignored while a sequence runs unless forced,
     * rewinds trackPos only when armed, zeroes boost only when forced, and disarms s.triggered
     * until drawEventEffects finishes the 9216 countdown.
     */
    private void triggerEvent(RaceState s, int shift, int trackPos, boolean forced) {
        if (!s.triggered && !forced) {
            return;
        }
        if (s.triggered) {
            s.trackPos = trackPos;
        }
        if (forced) {
            s.boost = 0;
        }
        s.steer(0);
        eventTimer = 9216;
        // The current cameraX and the target shift are stored so drawEventEffects can ease the
        // camera from one to the other.
        savedScroll = s.cameraX;
        savedOffset = shift;

        if (s.triggered) {
            for (int i = 0; i < 12; i++) { //Turf particles
                particles[i][0] = (screenWidth >> 1) - 4 + (RaceScreen.nextRandom() & 7);
                particles[i][1] = (screenHeight - 35 + (RaceScreen.nextRandom() % 40)) << 8;
                // Particle lifetimes are staggered: timer / 4 plus i tenths of timer / 4. For
                // example, i = 0 gets 2304 and i = 11 gets 2304 + 2534 = 4838.
                particles[i][2] = ((eventTimer >> 2) + ((eventTimer * i) >> 2) / 10);
            }
        }

        s.triggered = false;
        MenuScreen.checkSetting(500);
    }

    /**
     * Trims a source rectangle to the screen before passing it to MenuScreen.drawImageClipped.
     * Rectangles wholly above or below the screen, or starting past its right edge, are dropped. A
     * left or top overhang moves the source origin in step, so dx = -5 with w = 20 becomes x + 5,
     * w = 15, dx = 0.
     */
    public static void drawImageClipped(Image i, int x, int y, int w, int h, Graphics g, int dx, int dy) {
        if (dy + h <= 0) {
            return;
        }
        if (dy >= screenHeight) {
            return;
        }
        if (dx < 0) {
            x -= dx;
            w += dx;
            dx = 0;
        } else if (dx > screenWidth) {
            return;
        } else if (dx + w > screenWidth) {
            w -= w + dx - screenWidth;
            if (w <= 0) {
                return;
            }
        }

        if (dy < 0) {
            y -= dy;
            h += dy;
            dy = 0;
        } else if (h > screenHeight) {
            h = screenHeight;
        }

        MenuScreen.drawImageClipped(i, x, y, w, h, g, dx, dy);
    }

    /**
     * Repeats the static initializer: registers the class again and marks the screen size as
     * unset.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bj");
        screenWidth = -1;
        screenHeight = -1;
    }

    /**
     * Sets the static screen size to zero.
     */
    public static void staticSuperCleaningRoutine() {
        RoadRenderer2.screenWidth = 0;
        RoadRenderer2.screenHeight = 0;
    }
}
