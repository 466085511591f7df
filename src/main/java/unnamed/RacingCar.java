/*
 * Models one race car: it moves the car along the track (`time`) and across it (`tag`) using 16.16
 * fixed-point physics, and draws it from strip images cut out with clip rectangles. Each frame,
 * `update` runs timers and, for cars other than `playerCar`, picks a key mask that it passes to
 * `move`. `move` applies speed and spin and calls `bounce` to keep the car between the road edges.
 * `render` picks a sprite scale from depth, `updateLean` picks a column in the strip, and `paint`
 * draws shadow, body, sparks, flame, skid marks and any projectile in flight. `collide` resolves
 * contact between two cars. Images are shared static caches, filled lazily by the constructor;
 * `staticSuperCleaningRoutine` releases them and `staticClinitSuperClone` rebuilds the static
 * state.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

final class RacingCar extends DepthObject {
    /**
     * Charges for launching at another car; `update` and `move` spend one per launch, and `update`
     * adds one per respawn cycle, up to `RaceGame.weaponLimits[carType]`.
     */
    int nitroCount;
    /**
     * Absorbs hits in `fire`: while it covers the tier cost, a hit costs only an eighth of speed.
     */
    int bonusPoints;
    /**
     * Indexes `RaceGame`'s weapon tables, `exhaustImages` and `maxNitros`, and widens the launch
     * range in `move` by 256 per step.
     */
    int carType;

    /**
     * When false, `updateLean` steps through `lean` to jitter the nearest centred sprite.
     */
    public static boolean assistEnabled = false;
    /**
     * Source of the random jitter added to the nitro flame's position in `paint`.
     */
    static Random random;
    /**
     * Compared by identity: the player's car skips the AI in `update`, ignores track curve offsets
     * in `render`, and triggers the collision sound in `collide`.
     */
    public static RacingCar playerCar;
    /**
     * One slot per `carIndex`, each holding four images, one per depth scale, loaded the first
     * time a car of that index is built.
     */
    public static Image[][] carFrames;
    public static Image[] shadows;
    public static Image[] skidMarks;
    public static Image sparkImage;
    public static Image flameImage;
    public static Image[] exhaustImages;
    /**
     * Widths of four flame frames placed side by side in `flameImage`; `paint` sums the earlier
     * widths to find a frame's x, e.g. frame 2 starts at 7+12=19 and is 19 wide.
     */
    public static int[] flameWidths;

    static {
        // Registers the class load with `MultiME` before the tables are built.
        MultiME.classLoaded("eh");
        assistEnabled = false;
        random = new Random();
        carFrames = new Image[][]{null, null, null, null};
        shadows = new Image[]{null, null, null, null};
        skidMarks = new Image[]{null, null, null, null};
        sparkImage = null;
        flameImage = null;
        exhaustImages = new Image[]{null, null, null, null, null};
        flameWidths = new int[]{7, 12, 19, 16};

        // Pairs for car `c`, scale `i` sit at index 8*c+2*i, e.g. car 1, scale 0 reads entries 8
        // and 9.
        carSpriteRects = new int[]{0, 1785, 1785, 1215, 3000, 788, 3788, 309, 4097, 1630, 5727, 1032, 6759, 706, 7465, 300, 7765, 1884, 9649, 1198, 10847, 765, 11612, 320, 11932, 1965, 13897, 1251, 15148, 822, 15970, 307};
        shadowRects = new int[]{17388, 178, 17566, 161, 17727, 147, 17874, 191};
        // Column boundaries of four spark frames; the width of frame k is
        // `offsets[k+1]-offsets[k]`, so frame 0 is 19 wide.
        sparkOffsets = new int[]{0, 19, 33, 47, 66};
        // Indexed by `carIndex`: how far above the sprite's bottom edge sparks are drawn.
        wheelDrops = new int[]{11, 11, 9, 0, 0, 11};
        // Per car and scale: column boundaries of the lean frames in each strip. Scale 0 has five
        // columns, scales 1 and 2 have three, and scale 3 has one. `updateLean` keeps `leanState`
        // within these counts.
        frameXOffsets = new int[][][]{{{0, 58, 104, 162, 208, 254}, {0, 41, 74, 115}, {0, 29, 52, 81}, {0, 16}}, {{0, 45, 93, 138, 186, 234}, {0, 32, 66, 98}, {0, 23, 47, 70}, {0, 17}}, {{0, 58, 111, 169, 222, 275}, {0, 41, 78, 119}, {0, 29, 55, 84}, {0, 19}}, {{0, 58, 111, 169, 222, 275}, {0, 41, 78, 119}, {0, 29, 55, 84}, {0, 19}}};
        shadowDrop = new byte[]{0, 0, 0, 0};
        // Shadow strips have three columns, so `paint` maps lean columns 3 and 4 to column 1.
        shadowOffsets = new int[][]{{0, 50, 94, 144}, {0, 42, 88, 130}, {0, 49, 98, 147}, {0, 54, 104, 158}};
        // Skid strips per scale; scale 3 has a single column, which `paint` forces with `li = 0`.
        skidOffsets = new int[][]{{0, 14, 24, 38}, {0, 10, 17, 27}, {0, 7, 11, 18}, {0, 7}};

        // Per car, scale and lean column: pixel offsets of the skid marks from the body's
        // horizontal centre and bottom edge. Set A is one wheel and set B the other, and car 1
        // draws only set A.
        tireXOffsetsA = new byte[][][]{{{-25, -15, -7}, {-15, -10, -3}, {-11, -6, -2}, {-4}}, {{-13, -4, -2}, {-10, -4, -2}, {-6, -2, -1}, {-1}}, {{-23, -11, -4}, {-17, -8, -3}, {-13, -6, -3}, {-4}}, {{-32, -22, -16}, {-21, -14, -10}, {-14, -10, -8}, {-6}}};
        tireXOffsetsB = new byte[][][]{{{-9, 5, 13}, {-5, 3, 7}, {-4, 3, 1}, {2}}, {{-13, -4, -2}, {-10, -4, -2}, {-6, -2, -1}, {-1}}, {{-9, 2, 7}, {-6, 0, 6}, {-5, 2, 3}, {1}}, {{1, 13, 17}, {-1, 8, 11}, {0, 5, 7}, {3}}};
        tireYOffsetsA = new byte[][][]{{{-11, -8, -11}, {-7, -6, -7}, {-5, -4, -5}, {-4}}, {{-8, -8, -8}, {-5, -5, -5}, {-3, -3, -3}, {-2}}, {{-13, -11, -12}, {-9, -8, -9}, {-7, -6, -7}, {-5}}, {{-7, -9, -11}, {-6, -7, -8}, {-5, -5, -6}, {-3}}};
        tireYOffsetsB = new byte[][][]{{{-11, -8, -11}, {-7, -6, -7}, {-5, -4, -5}, {-4}}, {{-8, -8, -8}, {-5, -5, -5}, {-3, -3, -3}, {-2}}, {{-11, -11, -11}, {-9, -8, -9}, {-7, -6, -7}, {-5}}, {{-10, -9, -8}, {-8, -7, -6}, {-6, -5, -5}, {-3}}};

        // Lean columns cycled for the nearest, centred sprite when `assistEnabled` is false; the
        // values 3 and 4 exist only at scale 0.
        lean = new int[]{1, 1, 3, 1, 4, 1};

        // Indexed by `leanState`: a vertical nudge for scale-0 skid marks. The second table is
        // used by car 1.
        wheelOffsetY = new int[]{0, 0, 0, -2, 2};
        wheelOffsetY2 = new int[]{0, 0, 0, -2, 1};

        // The operands are 16.16 values, e.g. 42598400 is 650<<16 and 65536000 is 1000<<16. Each
        // car's cruise cap in `maxSpeeds` is below its drift cap in `topSpeeds`.
        maxSpeeds = new int[]{FixedMath3.divide(42598400, 65536000), FixedMath3.divide(42598400, 65536000), FixedMath3.divide(45875200, 65536000), FixedMath3.divide(49152000, 65536000), FixedMath3.divide(52428800, 65536000), FixedMath3.divide(55705600, 65536000)};
        topSpeeds = new int[]{FixedMath3.divide(68812800, 65536000), FixedMath3.divide(68812800, 65536000), FixedMath3.divide(72089600, 65536000), FixedMath3.divide(75366400, 65536000), FixedMath3.divide(78643200, 65536000), FixedMath3.divide(81920000, 65536000)};
        // Per-millisecond rates; `move` multiplies them by the elapsed time.
        accelRate = FixedMath3.divide(65536, 655360000);
        brakeRate = FixedMath3.divide(65536, 131072000);
        turnRate = FixedMath3.divide(65536, 65536000);
        // `spin` is clamped between `minSpin` and `maxSpin`, and `updateLean` switches column at
        // half of either limit.
        maxSpin = FixedMath3.divide(262144, 655360);
        minSpin = -FixedMath3.divide(262144, 655360);

        // In `paintTarget`, the square frame size of the projectile sprite for each `carType`; for
        // `carType` 3 and up it is the column width.
        maxNitros = new int[]{0x03, 0x05, 0x07, 0x0a, 0x0a};
        flameOffsets = new int[]{0, 0x06, 0x0f, 0x1d};
    }
    /**
     * Flame animation frame 0 to 3; the value 4 means finished, and `update` then clears
     * `nitroOn`.
     */
    int flameStep = 4;
    int flameTimer;

    private static int[] carSpriteRects; //offset and length of the image data of each car frame
    private static int[] shadowRects; //offset and length of the image data of each car shadow
    private static int[] sparkOffsets; //x offsets of the spark frames
    /**
     * Indexed by `carIndex`; subtracted from the body's bottom edge to place sparks.
     */
    private static int[] wheelDrops;
    private static int[][][] frameXOffsets;
    /**
     * Added to the shadow height when placing the shadow above the paint point.
     */
    private static byte[] shadowDrop;
    private static int[][] shadowOffsets;
    private static int[][] skidOffsets;

    private static byte[][][] tireXOffsetsA, tireXOffsetsB, tireYOffsetsA, tireYOffsetsB;

    static int[] lean;

    int[][] carFrameXOffsets; //applies to the selected car's frames
    /**
     * Scale chosen by `render` from depth: 0 is nearest and 3 is farthest.
     */
    int imageIndex;
    /**
     * Current position in `lean`, wrapping to 0.
     */
    int sequenceIndex;
    static int[] wheelOffsetY, wheelOffsetY2;
    /**
     * 0 and 1 draw on the left of the body, 2 and 3 on the right. `bounce` picks the pair and
     * `paint` toggles within it each frame.
     */
    private int sparkIndex;
    /**
     * Milliseconds of sparks left; set to 500 by `bounce` and counted down in `update`.
     */
    private int sparkTimer;
    boolean nitroOn;
    /**
     * Counts down from `RaceGame.timeLimit` while `cooldown` is zero; on expiry it grants 3000 ms
     * of cooldown and a charge.
     */
    int respawnTimer;
    private static int[] maxSpeeds, topSpeeds;

    /**
     * `maxSpeed` caps normal driving; `topSpeed` caps driving while `drifting`.
     */
    private int maxSpeed, topSpeed;
    private static int accelRate, brakeRate, turnRate, maxSpin, minSpin;
    /**
     * Body size in 16.16; `halfWidth` narrows the lane in `bounce`, and `collide` uses a quarter
     * of width plus height as the contact radius.
     */
    public int bodyWidth, bodyHeight, halfWidth;
    int carIndex;
    /**
     * Static, so each constructor call replaces the renderer for every car.
     */
    private static RoadRenderer3 track;
    /**
     * After `paint`, the screen point at the sprite's centre; other cars read it as the end point
     * of a projectile's flight.
     */
    int drawX, drawY;
    /**
     * Column in the sprite strip; 0 is the right lean, 1 centre, 2 the left lean, and 3 and 4
     * occur only at scale 0.
     */
    private int leanState;
    int spin;
    /**
     * Lateral velocity per millisecond, set in `move` and exchanged in `collide`.
     */
    int velocityT;
    int speed;
    public boolean drifting;
    /**
     * Boost budget in ms; drifting is allowed only while it is positive and drains it at half
     * rate.
     */
    public int cooldown;
    private Image[] frames; //frames of the selected car
    private Image shadowImage; //shadow of the selected car
    private Image tireImage;

    static int[] maxNitros;
    static int[] flameOffsets;
    private RacingCar target = null; //target to track when firing
    /**
     * Milliseconds of projectile flight left; when `move` runs it down to zero, the target's
     * `fire` is called.
     */
    private int targetTimer = 0;
    /**
     * After a launch, blocks new launches for 2000 ms; once it runs out, `move` clears `target`.
     */
    public int collisionTimer = 0;

    /**
     * `render` compares `super.depth` with these limits to pick the scale: depth up to 768<<16
     * uses scale 0.
     */
    final long stage1Limit = 768 << 16; //depth limits for choosing the sprite scale
    final long stage2Limit = 1152 << 16;
    final long stage3Limit = 1536 << 16;

    /**
     * Builds a car for a track renderer, loading any shared images still missing and setting body
     * size, speed caps and the start position.
     */
    RacingCar(RoadRenderer3 trackRenderer, int carIndex, int carType) {
        respawnTimer = RaceGame.timeLimit;
        leanState = 0;
        sparkIndex = 0;
        sparkTimer = 0;
        nitroOn = false;
        this.carIndex = carIndex;
        track = trackRenderer;
        this.carType = carType;
        // Stage 0 starts with no charges.
        nitroCount = (RaceGame.stage == 0) ? 0 : RaceGame.weaponLevels[carType];
        // Lazy loading: a second car with the same index reuses the cached frames.
        if (carFrames[carIndex] == null) {
            carFrames[carIndex] = new Image[4];
            for (int i = 0; i < carFrames[carIndex].length; i++) {
                carFrames[carIndex][i] = CarRacingCanvas.loadImage(carSpriteRects[8 * carIndex + i * 2], carSpriteRects[8 * carIndex + i * 2 + 1], 2);
            }
        }
        if (shadows[carIndex] == null) {
            shadows[carIndex] = CarRacingCanvas.loadImage(shadowRects[carIndex * 2], shadowRects[carIndex * 2 + 1], 2);
        }
        shadowImage = shadows[carIndex];
        if (sparkImage == null) {
            sparkImage = CarRacingCanvas.loadImage(18065, 280, 2);
        }
        if (flameImage == null) {
            flameImage = CarRacingCanvas.loadImage(18345, 430, 2);
        }
        if (skidMarks[0] == null) {
            skidMarks[0] = CarRacingCanvas.loadImage(16277, 437, 2);
            skidMarks[1] = CarRacingCanvas.loadImage(16714, 308, 2);
            skidMarks[2] = CarRacingCanvas.loadImage(17022, 219, 2);
            skidMarks[3] = CarRacingCanvas.loadImage(17241, 147, 2);
        }
        if (exhaustImages[0] == null) {
            exhaustImages[0] = CarRacingCanvas.loadImage(16362, 964, 1);
            exhaustImages[1] = CarRacingCanvas.loadImage(17326, 1005, 1);
            exhaustImages[2] = CarRacingCanvas.loadImage(18331, 1031, 1);
            exhaustImages[3] = CarRacingCanvas.loadImage(19362, 1286, 1);
            // A fifth slot aliases the fourth image, so `carType` 4 also finds a projectile image.
            exhaustImages[4] = exhaustImages[3];
        }
        if (carIndex == 2 || carIndex == 3 || carIndex == 4) {
            bodyWidth = 5242880; //80
            bodyHeight = 3932160; //60
        } else {
            bodyWidth = 7864320; //120
            bodyHeight = 5242880; //80
        }
        halfWidth = bodyWidth / 2;

        frames = carFrames[carIndex];
        carFrameXOffsets = frameXOffsets[carIndex];
        maxSpeed = maxSpeeds[carIndex];
        topSpeed = topSpeeds[carIndex];
        // The start value equals 2*(65536L<<16), the same modulus used when gaps in `time` are
        // measured.
        super.time = 0x00000002 * (65536L << 16);
        tag = 0;
        speed = 0;
        spin = 0;
        drifting = false;
        cooldown = 0;
        drawY = (drawX = 50);
    }

    /**
     * Draws the projectile, then the shadow at scale 0 only, then the body, sparks, flame and skid
     * marks. Each frame is cut from a strip by setting the clip to the frame rectangle and drawing
     * the whole strip shifted left by the frame's start; the anchor 20 is TOP|LEFT.
     */
    final void paint(Graphics g, int paintAtX, int paintAtY, int drawImgIndex) {
        if (target != null && targetTimer >= 0) {
            paintTarget(g, paintAtX, paintAtY);
        }
        // Clamps the index to the last available scale.
        if (drawImgIndex >= frames.length) {
            drawImgIndex = frames.length - 1;
        }
        boolean forwardFrame = (drawImgIndex == 0);
        if (forwardFrame && shadowImage != null) {
            int[] shadowOffset = shadowOffsets[carIndex];
            int sy = shadowDrop[carIndex] + shadowImage.getHeight();
            // The shadow strip has three columns, so lean columns 3 and 4 use column 1.
            int li = leanState <= 2 ? leanState : 1;
            int shadowDW = shadowOffset[li + 1] - shadowOffset[li];
            int shadowDH = shadowImage.getHeight();
            drawX = paintAtX - shadowDW / 2;
            drawY = paintAtY - sy;
            g.setClip(drawX, drawY, shadowDW, shadowDH);
            g.clipRect(RoadRenderer3.clipX, RoadRenderer3.clipY, RoadRenderer3.clipWidth, RoadRenderer3.clipHeight);
            g.drawImage(shadowImage, drawX - shadowOffset[li], drawY, 20);
        }
        Image image = frames[drawImgIndex];
        int[] xOffsets = carFrameXOffsets[drawImgIndex];
        // Example: car 0, scale 0, `leanState` 1 gives a width of 104-58=46, drawn from strip x
        // 58.
        int dw = xOffsets[leanState + 1] - xOffsets[leanState];
        int dh = image.getHeight();
        // The body is anchored with its bottom-centre at the paint point.
        drawX = paintAtX - dw / 2;
        drawY = paintAtY - dh;
        g.setClip(drawX, drawY, dw, dh);
        g.clipRect(RoadRenderer3.clipX, RoadRenderer3.clipY, RoadRenderer3.clipWidth, RoadRenderer3.clipHeight);
        g.drawImage(image, drawX - xOffsets[leanState], drawY, 20);
        if (drawImgIndex == 0 && sparkTimer > 0 && sparkIndex >= 0) {
            int sparkDW = sparkOffsets[sparkIndex + 1] - sparkOffsets[sparkIndex];
            int sparkDH = sparkImage.getHeight();
            // Frames 0 and 1 are drawn against the body's left edge; 2 and 3 against its right
            // edge.
            int sparkDX = sparkIndex < 2 ? drawX - sparkDW : drawX + dw;
            int sparkDY = drawY + dh - wheelDrops[carIndex];
            g.setClip(sparkDX, sparkDY, sparkDW, sparkDH);
            g.clipRect(RoadRenderer3.clipX, RoadRenderer3.clipY, RoadRenderer3.clipWidth, RoadRenderer3.clipHeight);
            g.drawImage(sparkImage, sparkDX - sparkOffsets[sparkIndex], sparkDY, 20);
            // Flips 0↔1 or 2↔3 each frame to make the sparks flicker.
            if ((sparkIndex & 0x01) != 0) {
                sparkIndex--;
            } else {
                sparkIndex++;
            }
        }
        if (nitroOn && flameStep >= 0 && flameStep < 4) {
            // Java's remainder keeps the sign, so the jitter is -7..7 px horizontally and -3..3 px
            // vertically.
            int flameDX = drawX + (dw >> 1) - (flameWidths[flameStep] >> 1) + random.nextInt() % 8;
            int flameDY = drawY + (dh >> 1) - 9 + random.nextInt() % 4;
            int flameDW = 0;
            for (int j = 0; j < flameStep; j++) {
                flameDW += flameWidths[j];
            }
            g.setClip(flameDX, flameDY, flameWidths[flameStep], 19);
            g.drawImage(flameImage, flameDX - flameDW, flameDY, 20);
        }
        // Skid marks use the strip that matches the body's scale.
        if (drifting && drawImgIndex >= 0 && drawImgIndex < skidMarks.length) {
            tireImage = skidMarks[drawImgIndex];
            int li = leanState <= 2 ? leanState : 1;
            if (drawImgIndex > 2) {
                li = 0;
            }
            int[] skidOffset = skidOffsets[drawImgIndex];
            int tireDW = skidOffset[li + 1] - skidOffset[li];
            int tireDH = tireImage.getHeight();
            // Car 1 draws a single mark from set A; every other car draws both wheels.
            if (carIndex != 1) {
                for (int j = 0; j < 2; j++) {
                    int tireDY = drawY + dh + (j == 0 ? tireYOffsetsA[carIndex][drawImgIndex][li] : tireYOffsetsB[carIndex][drawImgIndex][li]);
                    int tireDX = drawX + (dw >> 1) + (j == 0 ? tireXOffsetsA[carIndex][drawImgIndex][li] : tireXOffsetsB[carIndex][drawImgIndex][li]);
                    int p = 0;
                    if (drawImgIndex == 0) {
                        tireDY += wheelOffsetY[leanState];
                    }
                    g.setClip(tireDX, tireDY + p, tireDW, tireDH);
                    g.clipRect(RoadRenderer3.clipX, RoadRenderer3.clipY, RoadRenderer3.clipWidth, RoadRenderer3.clipHeight);
                    g.drawImage(tireImage, tireDX - skidOffset[li], tireDY + p, 20);
                }
            } else {
                int p = 0;
                int tireDY = drawY + dh + tireYOffsetsA[carIndex][drawImgIndex][li];
                int tireDX = drawX + (dw >> 1) + tireXOffsetsA[carIndex][drawImgIndex][li];
                // Outside the centre column, the single mark moves up one pixel.
                if (li != 1) {
                    tireDY -= 1;
                }
                if (drawImgIndex == 0) {
                    tireDY += wheelOffsetY2[leanState];
                }
                g.setClip(tireDX, tireDY + p, tireDW, tireDH);
                g.clipRect(RoadRenderer3.clipX, RoadRenderer3.clipY, RoadRenderer3.clipWidth, RoadRenderer3.clipHeight);
                g.drawImage(tireImage, tireDX - skidOffset[li], tireDY + p, 20);
            }
        }
        // Restores the road clip, so later drawing is not limited to the last frame.
        g.setClip(RoadRenderer3.clipX, RoadRenderer3.clipY, RoadRenderer3.clipWidth, RoadRenderer3.clipHeight);
        // Leaves the sprite's centre for other cars' `paintTarget`.
        drawX = paintAtX;
        drawY = paintAtY - frames[drawImgIndex].getHeight() / 2;
    }

    /**
     * Runs the flame and spark timers for every car. For AI cars it also handles charge and
     * cooldown regeneration and chooses the key mask passed to `move`.
     */
    public final void update(int elapsed) {
        if (flameStep < 4) {
            flameTimer += elapsed;
            // The frame advances every 150 ms, and the excess carries over, e.g. 180 ms
            // accumulated advances one step and keeps 30.
            if (flameTimer > 150) {
                flameTimer -= 150;
                flameStep++;
            }
        } else {
            nitroOn = false;
        }
        if (sparkTimer > 0) {
            sparkTimer -= elapsed;
        }
        // The player's car stops here, so none of the AI logic below applies to it.
        if (this == playerCar) {
            return;
        }

        if (cooldown <= 0) {
            respawnTimer -= elapsed;
            if (respawnTimer <= 0) {
                cooldown += 3000;
                if (nitroCount < RaceGame.weaponLimits[carType]) { //if nitroCount < weapon max
                    nitroCount++;
                }
                respawnTimer = RaceGame.timeLimit;
            }
        }

        // Key masks match the bits tested in `move`. The AI starts a drift when the player is over
        // 2048<<16 ahead, stops it when the player is that far behind, and steers back once `tag`
        // is past ±150<<16.
        if (!drifting && cooldown > 0 && ((DepthObject) playerCar).time > super.time + 134217728L) {
            move(elapsed, 0x0201, 0, 0);
        } else if (drifting && ((DepthObject) playerCar).time + 134217728L < super.time) {
            move(elapsed, 0x8002, 0, 0);
        } else if (tag < -9830400) {
            move(elapsed, 0x2008, 0, 0);
        } else if (tag > 9830400) {
            move(elapsed, 0x0804, 0, 0);
        } else {
            // The AI launches at the player only when the player is ahead but within 2048<<16, and
            // no launch lock or flame is active.
            if (collisionTimer <= 0 && nitroCount > 0 && !nitroOn && super.time < ((DepthObject) playerCar).time && super.time + 134217728L > playerCar.time) {
                nitroCount--;
                setTarget(playerCar);
                SoundPlayer2.play(3); //sfx
            }
            move(elapsed, 0, 0, 0);
        }
    }

    /**
     * Runs on the car being hit, with `nitroIndex` set to the attacker's `carType`. Example: speed
     * 800, `nitroIndex` 2, no points: 800 - 100*3 = 500.
     */
    final void fire(int nitroIndex) {
        if (bonusPoints >= RaceGame.tierSpeeds[nitroIndex]) {
            bonusPoints -= RaceGame.tierSpeeds[nitroIndex];
            speed -= speed >> 3;
        } else {
            speed -= (speed >> 3) * (nitroIndex + 1);
            bonusPoints = 0;
        }
        nitroOn = true;
        // Restarts the flame animation, which `update` clears after four steps.
        flameStep = 0;
    }

    /**
     * Starts a 1200 ms projectile flight toward `carTarget` and a 2000 ms lock on new launches.
     */
    public final void setTarget(RacingCar carTarget) {
        target = carTarget;
        collisionTimer = 2000;
        targetTimer = 1200;
    }

    /**
     * Draws the projectile on a straight line from this car's centre to the target's last drawn
     * centre. Example: after 600 of 1200 ms it is halfway.
     */
    final void paintTarget(Graphics g, int paintAtX, int paintAtY) {
        if (target == null) {
            return;
        }
        int startX = paintAtX;
        int startY = paintAtY - frames[imageIndex].getHeight() / 2;
        int endX = target.drawX;
        int endY = target.drawY;
        int progress = 1200 - targetTimer;
        int drawImgIndex = 2;
        // Row 2 is shown for the first 400 ms and row 0 afterwards.
        if (progress > 400) {
            if (progress > 800) {
                drawImgIndex = 0;
            } else {
                drawImgIndex = 0;
            }
        }
        int tx = startX + (endX - startX) * progress / 1200;
        int ty = startY + (endY - startY) * progress / 1200;
        Image redTankImage = exhaustImages[carType];
        int dx = maxNitros[carType];
        int dy = maxNitros[carType];
        int sy = drawImgIndex * dy;
        int sx = 0;
        // For `carType` 3 and up, row heights come from `flameOffsets`. The column is chosen by
        // direction: 0 for mostly rightward, 2 for mostly leftward (`sx += sx` doubles it), and 1
        // otherwise.
        if (carType >= 3) {
            dy = flameOffsets[drawImgIndex + 1] - flameOffsets[drawImgIndex];
            sy = flameOffsets[drawImgIndex];
            sx = maxNitros[carType];
            if (Math.abs(endX - startX) > Math.abs(endY - startY)) {
                if (endX > startX) {
                    sx = 0;
                } else {
                    sx += sx;
                }
            }
        }
        g.setClip(tx, ty, dx, dy);
        g.clipRect(RoadRenderer3.clipX, RoadRenderer3.clipY, RoadRenderer3.clipWidth, RoadRenderer3.clipHeight);
        g.drawImage(redTankImage, tx - sx, ty - sy, 20);
        g.setClip(RoadRenderer3.clipX, RoadRenderer3.clipY, RoadRenderer3.clipWidth, RoadRenderer3.clipHeight);
    }

    /**
     * Applies one step of driving. It ticks the projectile timers, handles a launch from `keyL`,
     * sets speed from the drift and brake bits in `key`, moves along the track, then steers, adds
     * track drift and bounces off the edges.
     */
    public final void move(int elapsed, int key, int keyL, int keyR) {
        if (collisionTimer > 0) {
            collisionTimer -= elapsed;
        } else {
            target = null;
        }
        if (targetTimer > 0) {
            targetTimer -= elapsed;
            // When the flight ends, the hit lands on the target with this car's `carType`.
            if (targetTimer <= 0) {
                target.fire(carType);
            }
        }
        // The charge is spent before the search, even when no car is in range.
        if (collisionTimer <= 0 && ((keyL & 0x1080) != 0) && (nitroCount > 0)) {
            nitroCount--;
            int closestCarIndex = -1;
            // Range grows with `carType`, e.g. type 1 gives 18*128=2304; cars closer than 128 are
            // skipped.
            int distance = (16 + 2 * carType) * 128;
            for (int i = 0; i < RaceGame.racers.length; i++) {
                if (this != RaceGame.racers[i]) {
                    // The gap in `time` is taken modulo 2^33 and reduced to whole units by `>>16`.
                    int distSql = Math.abs((int) ((RaceGame.racers[i].time - super.time) % 8589934592L)) >> 16;
                    if (distSql > 128 && distSql < distance) {
                        closestCarIndex = i;
                        distance = distSql;
                    }
                }
            }
            if (closestCarIndex >= 0) {
                setTarget(RaceGame.racers[closestCarIndex]);
            }
        }
        // Set when the brake bits arrive while not drifting.
        int nitroChance = 0;
        if ((key & 0x0201) != 0 && cooldown > 0) {
            drifting = true;
        }
        if ((key & 0x8002) != 0) {
            if (drifting) {
                drifting = false;
            } else {
                nitroChance = 1;
            }
        }
        // Drifting pulls speed up toward `topSpeed` and braking pulls it down to zero. Otherwise,
        // speed above `maxSpeed` decays at half rate and speed below it rises, in each case
        // clamped at the cap.
        if (drifting) {
            cooldown -= elapsed >> 1;
            if (cooldown < 0) {
                cooldown = 0;
                drifting = false;
            }
            if (speed < topSpeed) {
                speed += (brakeRate * elapsed);
                if (speed > topSpeed) {
                    speed = topSpeed;
                }
            }
        } else if (nitroChance != 0) {
            speed -= accelRate * elapsed;
            if (speed < 0) {
                speed = 0;
            }
        } else if (speed > maxSpeed) {
            speed -= accelRate * elapsed >> 1;
            if (speed < maxSpeed) {
                speed = maxSpeed;
            }
        } else if (speed < maxSpeed) {
            speed += accelRate * elapsed;
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
        }
        if (speed < 0) {
            speed = 0;
        }
        super.time += speed * elapsed;
        // A stopped car neither steers nor drifts sideways.
        if (speed > 0) {
            if ((key & 0x0804) != 0) { //turn L
                spin -= turnRate * elapsed;
                if (spin < minSpin) {
                    spin = minSpin;
                }
            } else if ((key & 0x2008) != 0) { //turn R
                spin += turnRate * elapsed;
                if (spin > maxSpin) {
                    spin = maxSpin;
                }
            } else if (spin > 0) {
                // With no turn key held, spin returns to zero at half the turn rate.
                spin -= turnRate * elapsed >> 1;
                if (spin < 0) {
                    spin = 0;
                }
            } else if (spin < 0) {
                spin += turnRate * elapsed >> 1;
                if (spin > 0) {
                    spin = 0;
                }
            }

            velocityT = spin != 0 ? FixedMath3.multiply(speed, spin) : 0;
            int trackT = track.sampleHeight(super.time);
            // The sampled track value pushes the car sideways in proportion to speed, so curves
            // drag it toward an edge.
            velocityT -= 4 * FixedMath3.multiply(speed, trackT);
            tag += velocityT * elapsed;
            bounce();
        }
    }

    /**
     * Reflects `tag` off the road edges at ±300<<16, narrowed by `halfWidth` plus 10<<16. Example:
     * a 120-wide car has its limit at -230, so a tag of -235 becomes -225. The hit also damps spin
     * and speed and starts sparks on that side.
     */
    final void bounce() {
        int minT = -19660800 + halfWidth + 655360;
        int maxT = 19660800 - halfWidth - 655360;
        if (tag <= minT) {
            tag = minT - (tag - minT);
            velocityT = -velocityT;
            if (spin < 0) {
                // Spin into the wall is reversed and halved.
                spin = -spin / 2;
            }
            if (speed > maxSpeed / 4) {
                speed -= speed >> 4;
            }
            if (sparkIndex < 0 || sparkIndex >= 2) {
                sparkIndex = 0;
            }
        } else if (tag >= maxT) {
            tag = maxT - (tag - maxT);
            velocityT = -velocityT;
            if (spin > 0) {
                spin = -spin / 2;
            }
            if (speed > maxSpeed / 4) {
                speed -= speed >> 4;
            }
            if (sparkIndex < 2) {
                sparkIndex = 2;
            }
        } else {
            return;
        }
        sparkTimer = 500;
        // A car stopped against the wall gets a tenth of `maxSpeed` so it can move off.
        if (speed <= 0) {
            speed = maxSpeed / 10;
        }
    }

    /**
     * Picks the strip column from `spin`; the farthest scale has one column and is forced to 0.
     */
    private void updateLean() {
        if (imageIndex >= frames.length - 1) {
            leanState = 0;
        } else {
            if (spin < minSpin / 2) {
                leanState = 2; //left lean
            } else if (spin > maxSpin / 2) {
                leanState = 0; //max right
            } else {
                leanState = 1; //center
            }
            // At scale 0, with no assist, a centred car cycles through `lean`.
            if (!assistEnabled && imageIndex == 0 && leanState == 1) {
                if (++sequenceIndex >= lean.length) {
                    sequenceIndex = 0;
                }
                leanState = lean[sequenceIndex];
            }
        }
    }

    /**
     * Skips cars at or behind depth 0 or beyond 4096<<16, picks the scale from depth, and clamps
     * depth to 2048<<16 before projecting. Non-player cars add the track's curve offsets at their
     * depth; the player's car uses `tag` alone.
     */
    protected final void render(Graphics g) {
        int depth = super.depth;
        if (depth <= 0 || depth > 268435456) {
            return;
        }
        if (depth <= stage1Limit) {
            imageIndex = 0;
        } else if (depth <= stage2Limit) {
            imageIndex = 1;
        } else if (depth <= stage3Limit) {
            imageIndex = 2;
        } else {
            imageIndex = 3;
        }
        updateLean();
        if (depth > 134217728) {
            depth = 134217728;
        }
        int x, y;
        if (this != playerCar) {
            x = RoadRenderer3.toScreenX(this.tag + track.interpX(depth >> 16), depth);
            y = RoadRenderer3.toScreenY(6553600 + track.interpY(depth >> 16), depth);
        } else {
            x = RoadRenderer3.toScreenX(this.tag, depth);
            y = RoadRenderer3.toScreenY(6553600, depth);
        }
        paint(g, x, y, imageIndex);
    }

    /**
     * Shifts both coordinates directly, without bounce or speed changes.
     */
    public final void advance(int deltaT, int time) {
        this.tag += deltaT;
        super.time += time;
    }

    /**
     * Tests two cars for overlap in (`tag`, `time`) space. On contact it rewinds both to the
     * moment of touch, exchanges velocity along the contact normal, halves the rear car's speed,
     * replays the rewound time, bounces both and caps their speed. Example: two 120x80 cars give
     * each a radius of 200/4=50, so `sum` is 100.
     */
    final boolean collide(RacingCar other, int msElapsed) {
        int sum = (bodyWidth + bodyHeight >> 2) + (other.bodyWidth + other.bodyHeight >> 2);
        int difA = Math.abs(tag - other.tag);
        int difB = Math.abs((int) ((super.time - ((DepthObject) other).time) % 8589934592L));

        // A cheap box test rejects most pairs before the squared distance is computed.
        if (difA > sum || difB > sum) {
            return false;
        }

        int sumSql = FixedMath3.multiply(sum, sum);
        int distSql = FixedMath3.multiply(difA, difA) + FixedMath3.multiply(difB, difB) - sumSql;
        if (distSql > 0) {
            return false;
        }

        //By now, there's definitely been a collision.
        int velSplitTA = -(this.velocityT - other.velocityT);
        // Relative along-track speed; together with the lateral term it forms the relative
        // velocity.
        int velSplitSA = -(this.speed - other.speed);

        int newVel = FixedMath3.multiply(velSplitTA, velSplitTA);
        int velSplitSASql = FixedMath3.multiply(velSplitSA, velSplitSA);

        int velSumSql = velSplitSASql + newVel;

        // With no relative motion the contact time cannot be solved, so the overlap is left
        // unresolved and false returned.
        if (velSumSql == 0) {
            MultiME.out.println(" ERROR PLACE CAR");
            return false;
        }

        int difATSql = FixedMath3.multiply(difA, difA) >> 16;
        int difASSql = FixedMath3.multiply(difB, difB) >> 16;
        sumSql = FixedMath3.multiply(sum, sum) >> 16;
        int fm = FixedMath3.multiply(difA, velSplitTA);
        int fms = FixedMath3.multiply(difB, velSplitSA);

        //earliest root of the quadratic for the time of contact
        int tCollision = -(FixedMath3.divide(-fm - fms - FixedMath3.sqrt((FixedMath3.multiply(fm, fms) << 1) + velSplitSASql * sumSql + newVel * sumSql - velSplitSASql * difATSql - newVel * difASSql), velSumSql) >> 16);

        // A negative time becomes 0; a time longer than the frame becomes a third of the frame.
        if (tCollision < 0) {
            MultiME.out.println(" REPLASE tCollision < 0 :" + tCollision);
            tCollision = 0;
        } else if (tCollision > msElapsed) {
            MultiME.out.println(" REPLASE tCollision > time : " + msElapsed + " < " + tCollision);
            tCollision = msElapsed / 3;
        }
        // Moves both cars back to the contact point along their velocities.
        tag -= this.velocityT * tCollision;
        super.time -= this.speed * tCollision;
        other.tag -= other.velocityT * tCollision;
        ((DepthObject) other).time -= other.speed * tCollision;
        difA = Math.abs(tag - other.tag);
        difB = Math.abs((int) ((super.time - ((DepthObject) other).time) % 8589934592L));

        int tmp;
        // With under one unit of lateral gap the cars are in line, so their speeds are swapped;
        // with no gap along the track, their lateral velocities are swapped.
        if (difA >> 16 == 0) {
            tmp = other.speed;
            other.speed = this.speed;
            this.speed = tmp;
            MultiME.out.println("A");
        } else if (difB >> 16 == 0) {
            tmp = other.velocityT;
            other.velocityT = this.velocityT;
            this.velocityT = tmp;
            MultiME.out.println("B");
        } else {
            // `(ry, rx)` is the unit normal in (`tag`, `time`) space, and `newTmp` and `newSpeed`
            // are the relative velocity projected onto it. They are added to one car and taken
            // from the other.
            int rx = FixedMath3.divide(difB, sum);
            int ry = FixedMath3.divide(difA, sum);
            int rxSql = FixedMath3.multiply(rx, rx);
            int rySql = FixedMath3.multiply(ry, ry);
            int rxCmulRy = FixedMath3.multiply(rx, ry);
            int newTmp = FixedMath3.multiply(velSplitTA, rySql) + FixedMath3.multiply(velSplitSA, rxCmulRy);
            int newSpeed = FixedMath3.multiply(velSplitSA, rxSql) + FixedMath3.multiply(velSplitTA, rxCmulRy);

            this.velocityT = this.velocityT + newTmp;
            this.speed = this.speed + newSpeed;
            other.velocityT = other.velocityT - newTmp;
            other.speed = other.speed - newSpeed;
        }
        // The car with the smaller `time` loses half its speed.
        if (super.time < ((DepthObject) other).time) {
            this.speed -= this.speed >> 1;
        } else {
            other.speed -= other.speed >> 1;
        }
        // Replays the rewound interval with the new velocities.
        int msRemained = tCollision;
        if (msRemained > 0) {
            tag += this.velocityT * msRemained;
            super.time += this.speed * msRemained;
            other.tag += other.velocityT * msRemained;
            ((DepthObject) other).time += other.speed * msRemained;
        }
        this.bounce();
        other.bounce();
        // Both cars are capped at the highest value in `topSpeeds`.
        int maxSpeedForCar = topSpeeds[topSpeeds.length - 1];
        if (this.speed > maxSpeedForCar) {
            this.speed = maxSpeedForCar;
        }
        if (other.speed > maxSpeedForCar) {
            other.speed = maxSpeedForCar;
        }
        if (playerCar == other || playerCar == this) {
            SoundPlayer2.play(3); //sfx
        }
        return true;
    }

    /**
     * Drops the shared images, `random`, `playerCar` and `track`; the lookup tables are kept.
     */
    public static void staticSuperCleaningRoutine() {
        assistEnabled = false;
        random = null;
        playerCar = null;
        carFrames = null;
        shadows = null;
        skidMarks = null;
        sparkImage = null;
        flameImage = null;
        exhaustImages = null;
        track = null;
    }

    /**
     * Repeats the static initializer, rebuilding the caches and tables that
     * `staticSuperCleaningRoutine` cleared so cars can be created again.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("eh");

        assistEnabled = false;
        random = new Random();
        carFrames = new Image[][]{null, null, null, null};
        shadows = new Image[]{null, null, null, null};
        skidMarks = new Image[]{null, null, null, null};
        sparkImage = null;
        flameImage = null;
        exhaustImages = new Image[]{null, null, null, null, null};
        flameWidths = new int[]{7, 12, 19, 16};

        carSpriteRects = new int[]{0, 1785, 1785, 1215, 3000, 788, 3788, 309, 4097, 1630, 5727, 1032, 6759, 706, 7465, 300, 7765, 1884, 9649, 1198, 10847, 765, 11612, 320, 11932, 1965, 13897, 1251, 15148, 822, 15970, 307};
        shadowRects = new int[]{17388, 178, 17566, 161, 17727, 147, 17874, 191};
        sparkOffsets = new int[]{0, 19, 33, 47, 66};
        wheelDrops = new int[]{11, 11, 9, 0, 0, 11};
        frameXOffsets = new int[][][]{{{0, 58, 104, 162, 208, 254}, {0, 41, 74, 115}, {0, 29, 52, 81}, {0, 16}}, {{0, 45, 93, 138, 186, 234}, {0, 32, 66, 98}, {0, 23, 47, 70}, {0, 17}}, {{0, 58, 111, 169, 222, 275}, {0, 41, 78, 119}, {0, 29, 55, 84}, {0, 19}}, {{0, 58, 111, 169, 222, 275}, {0, 41, 78, 119}, {0, 29, 55, 84}, {0, 19}}};
        shadowDrop = new byte[]{0, 0, 0, 0};
        shadowOffsets = new int[][]{{0, 50, 94, 144}, {0, 42, 88, 130}, {0, 49, 98, 147}, {0, 54, 104, 158}};
        skidOffsets = new int[][]{{0, 14, 24, 38}, {0, 10, 17, 27}, {0, 7, 11, 18}, {0, 7}};

        tireXOffsetsA = (byte[][][]) new byte[][][]{{{(byte) -25, (byte) -15, (byte) -7}, {(byte) -15, (byte) -10, (byte) -3}, {(byte) -11, (byte) -6, (byte) -2}, {(byte) -4}}, {{(byte) -13, (byte) -4, (byte) -2}, {(byte) -10, (byte) -4, (byte) -2}, {(byte) -6, (byte) -2, (byte) -1}, {(byte) -1}}, {{(byte) -23, (byte) -11, (byte) -4}, {(byte) -17, (byte) -8, (byte) -3}, {(byte) -13, (byte) -6, (byte) -3}, {(byte) -4}}, {{(byte) -32, (byte) -22, (byte) -16}, {(byte) -21, (byte) -14, (byte) -10}, {(byte) -14, (byte) -10, (byte) -8}, {(byte) -6}}};
        tireXOffsetsB = (byte[][][]) new byte[][][]{{{(byte) -9, (byte) 5, (byte) 13}, {(byte) -5, (byte) 3, (byte) 7}, {(byte) -4, (byte) 3, (byte) 1}, {(byte) 2}}, {{(byte) -13, (byte) -4, (byte) -2}, {(byte) -10, (byte) -4, (byte) -2}, {(byte) -6, (byte) -2, (byte) -1}, {(byte) -1}}, {{(byte) -9, (byte) 2, (byte) 7}, {(byte) -6, (byte) 0, (byte) 6}, {(byte) -5, (byte) 2, (byte) 3}, {(byte) 1}}, {{(byte) 1, (byte) 13, (byte) 17}, {(byte) -1, (byte) 8, (byte) 11}, {(byte) 0, (byte) 5, (byte) 7}, {(byte) 3}}};
        tireYOffsetsA = (byte[][][]) new byte[][][]{{{(byte) -11, (byte) -8, (byte) -11}, {(byte) -7, (byte) -6, (byte) -7}, {(byte) -5, (byte) -4, (byte) -5}, {(byte) -4}}, {{(byte) -8, (byte) -8, (byte) -8}, {(byte) -5, (byte) -5, (byte) -5}, {(byte) -3, (byte) -3, (byte) -3}, {(byte) -2}}, {{(byte) -13, (byte) -11, (byte) -12}, {(byte) -9, (byte) -8, (byte) -9}, {(byte) -7, (byte) -6, (byte) -7}, {(byte) -5}}, {{(byte) -7, (byte) -9, (byte) -11}, {(byte) -6, (byte) -7, (byte) -8}, {(byte) -5, (byte) -5, (byte) -6}, {(byte) -3}}};
        tireYOffsetsB = (byte[][][]) new byte[][][]{{{(byte) -11, (byte) -8, (byte) -11}, {(byte) -7, (byte) -6, (byte) -7}, {(byte) -5, (byte) -4, (byte) -5}, {(byte) -4}}, {{(byte) -8, (byte) -8, (byte) -8}, {(byte) -5, (byte) -5, (byte) -5}, {(byte) -3, (byte) -3, (byte) -3}, {(byte) -2}}, {{(byte) -11, (byte) -11, (byte) -11}, {(byte) -9, (byte) -8, (byte) -9}, {(byte) -7, (byte) -6, (byte) -7}, {(byte) -5}}, {{(byte) -10, (byte) -9, (byte) -8}, {(byte) -8, (byte) -7, (byte) -6}, {(byte) -6, (byte) -5, (byte) -5}, {(byte) -3}}};

        lean = new int[]{1, 1, 3, 1, 4, 1};

        wheelOffsetY = new int[]{0, 0, 0, -2, 2};
        wheelOffsetY2 = new int[]{0, 0, 0, -2, 1};

        maxSpeeds = new int[]{FixedMath3.divide(42598400, 65536000), FixedMath3.divide(42598400, 65536000), FixedMath3.divide(45875200, 65536000), FixedMath3.divide(49152000, 65536000), FixedMath3.divide(52428800, 65536000), FixedMath3.divide(55705600, 65536000)};
        topSpeeds = new int[]{FixedMath3.divide(68812800, 65536000), FixedMath3.divide(68812800, 65536000), FixedMath3.divide(72089600, 65536000), FixedMath3.divide(75366400, 65536000), FixedMath3.divide(78643200, 65536000), FixedMath3.divide(81920000, 65536000)};
        accelRate = FixedMath3.divide(65536, 655360000);
        brakeRate = FixedMath3.divide(65536, 131072000);
        turnRate = FixedMath3.divide(65536, 65536000);
        maxSpin = FixedMath3.divide(262144, 655360);
        minSpin = -FixedMath3.divide(262144, 655360);

        maxNitros = new int[]{0x03, 0x05, 0x07, 0x0a, 0x0a};
        flameOffsets = new int[]{0, 0x06, 0x0f, 0x1d};
    }
}
