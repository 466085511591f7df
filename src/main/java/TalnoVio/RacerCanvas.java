/*
 * Runs a pseudo-3D racing game on a MIDP GameCanvas. A player car races laps against one
 * computer-driven car (League.raceState) around a raised track, which is stored as pairs of edge
 * points; the class also draws the league screens around each race. playGame drives the season: it
 * shows the title, loads the track, calls runRace, then shows the results and division tables and
 * saves through League. runRace sets up both cars, shows a preview in chooseStartAngle and brings
 * the car in with runCountdown and runIntro. It then repeats a 125 ms frame of drawHorizon,
 * runPhysicsStep (track and opponent drawing), drawScene (dashboard and sparks), updateCarPhysics
 * for the player and updateRacer for the computer car. All geometry is fixed point, with angle
 * factors scaled so 127 is one and products shifted right by 7; each step rewrites the shared
 * arrays carPoints, wheelTriangles and rotationMatrix, so the order of calls within a frame
 * matters.
 */
package TalnoVio;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;

import multime.MultiME;

/**
 * Drawing goes through the GameCanvas off-screen buffer from getGraphics and becomes visible only
 * at each flushGraphics call.
 */
public class RacerCanvas extends GameCanvas implements CommandListener {
    /**
     * Menu command, attached in playGame; commandAction turns it into exitRequested, which runRace
     * polls once per frame to abandon the race.
     */
    private Command menuCommand = new Command("Menu",
            Command.EXIT,
            3);

    /**
     * Fixes the layout constants, prepares the centred 128-pixel-wide viewport and preallocates
     * the point, spark and triangle objects that the frame code later only overwrites. The lane
     * rows at the end are derived from the car image's height, so carImage must have loaded by
     * then.
     */
    public RacerCanvas() {
        // false leaves key events flowing to the normal key callbacks; all input here is polled
        // through getKeyStates.
        super(false);
        viewWidth = 128;
        centerX = viewWidth >> 1;
        viewDepth = 128;
        edgeGap = 7;
        maxOffset = 125;
        particleCount = 20;
        segmentStep = 4;
        lapCount = 3;
        restHeight = 80;
        stripeSize = 8;
        gridStep = 4;
        // Track storage: entries 2k and 2k+1 are the two edges of one cross-section, with posX and
        // posY in the ground plane and heading holding the height. runRace uses the first 392
        // entries.
        trackPoints = new TrackPoint[624];
        // Slots 0–1 receive a transformed edge pair and 2–3 the same pair dropped to height 0.
        // Slots 4–7 hold a second pair (the next pair in updateRacer, the previous slice in
        // runPhysicsStep), which clipCarPoints uses as the clipping partner.
        carPoints = new TrackPoint[8];
        // A 3x3 camera rotation stored row by row. Row 0 gives screen x, row 1 depth and row 2
        // height, each scaled by 128.
        rotationMatrix = new byte[9];
        sparks = new Spark[particleCount];
        shadowTriangle = new Triangle();
        carCenter = new TrackPoint();
        playerCar = new Car();
        wheelTriangles = new Triangle[4];
        cornerPoints = new TrackPoint[5];
        random = new Random();
        originX = 0;
        opponentX = 114;
        lateralLimit = 75;
        maxDistance = 4000;
        hoverHeight = 300;
        stepHeight = 20;
        turnRate = 6;
        lapFactor = 5;
        finishDistance = 100;
        // The canvas Graphics is fetched once and shared by every drawing method; its font's
        // height sets the spacing of all text lines.
        graphics = this.getGraphics();
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        font = graphics.getFont();
        // Screens shorter than 160 pixels switch to full screen to gain height; viewHeight is then
        // capped at 160, so the scene never exceeds 128x160.
        if (this.getHeight() < 160) {
            this.setFullScreenMode(true);
        }
        viewHeight = this.getHeight();
        if (this.getHeight() > 160) {
            viewHeight = 160;
        }
        
        graphics.setColor(0x606040);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Shift binds looser than minus, so the clip origin is (width - 128) / 2, e.g. 24 on a
        // 176-pixel-wide screen. The clip keeps every later drawing inside the centred viewport.
        graphics.setClip(this.getWidth() - viewWidth >> 1,
        this.getHeight() - viewHeight >> 1,
        viewWidth,
        viewHeight);
        // Only screens taller than 160 move the origin to the viewport corner; on shorter ones
        // drawing coordinates stay relative to the canvas corner.
        if (this.getHeight() > 160) {
            graphics.translate(this.getWidth() - viewWidth >> 1,
            this.getHeight() - viewHeight >> 1);
        }
        for (int i = 0; i < trackPoints.length; i++) {
            trackPoints[i] = new TrackPoint();
        }
        for (int i = 0; i < carPoints.length; i++) {
            carPoints[i] = new TrackPoint();
        }
        for (int i = 0; i < sparks.length; i++) {
            sparks[i] = new Spark();
        }
        for (int i = 0; i < wheelTriangles.length; i++) {
            wheelTriangles[i] = new Triangle();
        }
        for (int i = 0; i < cornerPoints.length; i++) {
            cornerPoints[i] = new TrackPoint();
        }
        try {
            // Every image is loaded through MultiME under the key TalnoVio.g. An IOException skips
            // all the remaining loads in this block and leaves those image fields null.
            numberImage = MultiME.createImage("/TalnoVio/Images/o12.png", "TalnoVio.g");
            wheelLeftImage = MultiME.createImage("/TalnoVio/images/wl.png", "TalnoVio.g");
            wheelRightImage = MultiME.createImage("/TalnoVio/images/wr.png", "TalnoVio.g");
            carImage = MultiME.createImage("/TalnoVio/images/car.png", "TalnoVio.g");
            // On viewports under 150 pixels high the smaller car image replaces the first one, and
            // its height then sets the lane rows below.
            if (viewHeight < 150) {
                carImage = MultiME.createImage("/TalnoVio/images/scar.png", "TalnoVio.g");
            }
            steerLeftImage = MultiME.createImage("/TalnoVio/images/swl.png", "TalnoVio.g");
            steerRightImage = MultiME.createImage("/TalnoVio/images/swr.png", "TalnoVio.g");
            leftLeanImage = MultiME.createImage("/TalnoVio/images/wll.png", "TalnoVio.g");
            rightLeanImage = MultiME.createImage("/TalnoVio/images/wrl.png", "TalnoVio.g");
            leftTurnImage = MultiME.createImage("/TalnoVio/images/wlr.png", "TalnoVio.g");
            rightTurnImage = MultiME.createImage("/TalnoVio/images/wrr.png", "TalnoVio.g");
            cloudImage = MultiME.createImage("/TalnoVio/images/cloud.png", "TalnoVio.g");
        } catch (IOException ioException) {
        }
        // Derives the dashboard rows from the car image. For example, viewHeight 160 and a
        // 40-pixel image give groundLine 120, laneY 116, wheel rows 108 to 124 and horizonY 95.
        groundLine = viewHeight - carImage.getHeight();
        laneY = (short)(groundLine - 4);
        maxLaneY = (short)(laneY + stripeSize);
        minLaneY = (short)(laneY - stripeSize);
        horizonY = (short)(groundLine -25);
    }

    /**
     * Reads big-endian short triples (x, y, height) into consecutive trackPoints. The loop has no
     * exit of its own: the end of data arrives as an EOFException, and the catch then returns true
     * if at least one triple was read, or false if none was read or closing failed. The count read
     * is not stored, because runRace sets trackLength itself.
     */
    private boolean loadTrack(String path) {
        DataInputStream dataInputStream = null;
        int segmentIndex = 0;
        try {
            dataInputStream = new DataInputStream(
                    MultiME.getResourceAsStream(getClass(), path, "TalnoVio.g"));
            if (dataInputStream != null) {
                // lê triplas x, y, z até o fim do arquivo
                while (true) {
                    trackPoints[segmentIndex].posX = dataInputStream.readShort();
                    trackPoints[segmentIndex].posY = dataInputStream.readShort();
                    trackPoints[segmentIndex].heading = dataInputStream.readShort();
                    segmentIndex++;
                }
            }
            return true;
        } catch (IOException ioException) {
            try {
                dataInputStream.close();
                if (segmentIndex != 0) {
                    return true;
                }
                return false;
            } catch (IOException ioException2) {
                return false;
            }
        }
    }

    /**
     * Chooses the computer car's keys. It takes the midpoints of the current edge pair and of the
     * pair two entries on (pair 0 after the end); the sign of the cross product of that
     * centre-line direction with the vector to carCenter shows which side the car is on. Example:
     * direction (10, 0) with the car 5 units along +y gives cross 50, so RIGHT is pressed.
     * carCenter comes from the last runPhysicsStep.
     */
    private void updateCarSide() {
        short currentIndex = League.raceState.trackIndex,
        nextIndex = (short)(currentIndex + 2);
        if (League.raceState.trackIndex + 2 >= trackLength) {
            nextIndex = 0;
        }
        short currentMidX = (short)(trackPoints[currentIndex].posX +
        trackPoints[currentIndex + 1].posX >> 1),
        nextMidX = (short)(trackPoints[nextIndex].posX +
        trackPoints[nextIndex + 1].posX >> 1),
        currentMidY = (short)(trackPoints[currentIndex].posY +
        trackPoints[currentIndex + 1].posY >> 1),
        nextMidY = (short)(trackPoints[nextIndex].posY +
        trackPoints[nextIndex + 1].posY >> 1);
        int cross = (nextMidX - currentMidX) * (carCenter.posY - currentMidY) -
        (nextMidY - currentMidY) * (carCenter.posX - currentMidX);
        // keyState is shared with the player's input, so this replaces the player's keys for the
        // rest of the frame. updateCarPhysics(playerCar) must therefore run before updateRacer, as
        // runRace does.
        keyState = 0;
        if (cross > 0) {
            keyState = RIGHT_PRESSED;
        }
        if (cross < 0) {
            keyState = LEFT_PRESSED;
        }
        // UP is held only while the speed is below 100, so the computer car gains 4 per frame and
        // then stops accelerating.
        if (League.raceState.speed < 100) {
            keyState |= UP_PRESSED;
        }
    }

    /**
     * Builds rotationMatrix from a car's heading, tilt and pitch factors, shifting every two-byte
     * product right by 7, so 127 x 127 >> 7 = 126 stays just under one. For a level car (sinTilt
     * 127, cosTilt 0, sinPitch 127, cosPitch 0) the rows reduce to x = dx*sinH - dy*cosH, depth =
     * dx*cosH + dy*sinH and height = 126/128 of dz, each then divided by 128 in
     * transformTrackPoints.
     */
    private void computeRotation(Car car) {
        rotationMatrix[0] = (byte)(car.sinHeading * car.sinTilt >> 7);
        rotationMatrix[1] = (byte)(-(car.cosHeading * car.sinTilt) >> 7);
        rotationMatrix[2] = (byte)(-car.cosTilt);
        // The first product is kept in a short before the second multiplication; at most 127 x 127
        // = 16129, which fits.
        short cosPitchTilt = (short)(car.cosPitch * car.cosTilt);
        rotationMatrix[3] = (byte)((cosPitchTilt * car.sinHeading >> 7) +
        car.sinPitch * car.cosHeading >> 7);
        rotationMatrix[4] = (byte)(car.sinPitch * car.sinHeading +
        (cosPitchTilt * car.cosHeading >> 7) >> 7);
        rotationMatrix[5] = (byte)(car.cosPitch * car.sinTilt >> 7);
        short sinPitchCosTilt = (short)(car.cosTilt * car.sinPitch);
        rotationMatrix[6] = (byte)((sinPitchCosTilt * car.sinHeading >> 7) -
        car.cosPitch * car.cosHeading >> 7);
        rotationMatrix[7] = (byte)(-car.cosPitch * car.sinHeading -
        (sinPitchCosTilt * car.cosHeading >> 7) >> 7);
        rotationMatrix[8] = (byte)(car.sinPitch * car.sinTilt >> 7);
    }

    /**
     * Keeps the projection divisor (depth + 128) positive by moving any of carPoints 0–3 with
     * negative depth to depth 0 along the segment to its partner at index + 4. If the partner is
     * behind as well, both are set to depth 0 and the point takes the partner's x and height.
     * Example: a point at x 0, depth -10, with its partner at x 40, depth 30, gives x = 40 -
     * 30*40/40 = 10. The interpolation divisor cannot be zero, since the partner's depth is at
     * least 0 and the point's is negative.
     */
    private void clipCarPoints() {
        byte index = 0;
        do {
            if (carPoints[index].posY < 0) {
                if (carPoints[index + 4].posY < 0) {
                    carPoints[index + 4].posY = 0;
                    carPoints[index].posX = carPoints[index + 4].posX;
                    carPoints[index].heading = carPoints[index + 4].heading;
                } else {
                    carPoints[index].posX = (short)(carPoints[index + 4].posX -
                    ((carPoints[index + 4].posY - 0) *
                    (carPoints[index + 4].posX - carPoints[index].posX)) /
                    (carPoints[index + 4].posY - carPoints[index].posY));
                    carPoints[index].heading = (short)(carPoints[index + 4].heading -
                    ((carPoints[index + 4].posY - 0) *
                    (carPoints[index + 4].heading - carPoints[index].heading)) /
                    (carPoints[index + 4].posY - carPoints[index].posY));
                }
                carPoints[index].posY = 0;
            }
            index++;
        } while (index < 4);
    }

    /**
     * Projects carPoints 0–3 in perspective with a focal length of 128: screen x = centerX +
     * 128*x/(depth+128) and screen y = horizonY - 128*height/(depth+128). Raised edges 0 and 1
     * fill the first vertex of wheelTriangles 2 and 3, and their ground copies 2 and 3 fill the
     * second vertex. Example: x 64 at depth 128 lands 32 pixels right of centre.
     */
    private void projectWheels(TrackPoint[] points, Triangle[] triangles) {
        triangles[2].x1 = centerX + (points[0].posX << 7) / (points[0].posY + 128);
        triangles[2].y1 = horizonY - (points[0].heading << 7) / (points[0].posY + 128);
        triangles[2].x2 = centerX + (points[2].posX << 7) / (points[2].posY + 128);
        triangles[2].y2 = horizonY - (points[2].heading << 7) / (points[2].posY + 128);
        triangles[3].x1 = centerX + (points[1].posX << 7) / (points[1].posY + 128);
        triangles[3].y1 = horizonY - (points[1].heading << 7) / (points[1].posY + 128);
        triangles[3].x2 = centerX + (points[3].posX << 7) / (points[3].posY + 128);
        triangles[3].y2 = horizonY - (points[3].heading << 7) / (points[3].posY + 128);
    }

    // os pontos offset+2 e offset+3 são os mesmos pontos projetados no chão (z = 0)
    private void transformTrackPoints(Car car, short index, TrackPoint[] out, int offset) {
        // Moves the pair at index and index + 1 into camera space by subtracting the car position
        // and applying rotationMatrix with a shift of 7. For the ground copies the point's height
        // difference becomes -posZ, that is, height 0. That term is the same for both edges, so
        // xGround, yGround and zGround are computed once and reused. index + 1 is read as the
        // other edge, so callers pass the first entry of a pair.
        short dx = (short)(trackPoints[index].posX - car.posX),
        dy = (short)(trackPoints[index].posY - car.posY),
        dz = (short)(trackPoints[index].heading - car.posZ);
        // Each row is summed without its height term first, so the same partial sum serves the
        // raised point and its ground copy.
        int xSum = dx * rotationMatrix[0] + dy * rotationMatrix[1];
        out[offset + 0].posX = (short)(xSum + dz * rotationMatrix[2] >> 7);
        int xGround = car.posZ * rotationMatrix[2];
        out[offset + 2].posX = (short)(xSum - xGround >> 7);
        int ySum = dx * rotationMatrix[3] + dy * rotationMatrix[4];
        out[offset + 0].posY = (short)(ySum + dz * rotationMatrix[5] >> 7);
        int yGround = car.posZ * rotationMatrix[5];
        out[offset + 2].posY = (short)(ySum - yGround >> 7);
        int zSum = dx * rotationMatrix[6] + dy * rotationMatrix[7];
        out[offset + 0].heading = (short)(zSum + dz * rotationMatrix[8] >> 7);
        int zGround = car.posZ * rotationMatrix[8];
        out[offset + 2].heading = (short)(zSum - zGround >> 7);
        short dx1 = (short)(trackPoints[1 + index].posX - car.posX),
        dy1 = (short)(trackPoints[1 + index].posY - car.posY),
        dz1 = (short)(trackPoints[1 + index].heading - car.posZ);
        int xSum1 = dx1 * rotationMatrix[0] + dy1 * rotationMatrix[1];
        out[offset + 1].posX = (short)(xSum1 + dz1 * rotationMatrix[2] >> 7);
        out[offset + 3].posX = (short)(xSum1 - xGround >> 7);
        int ySum1 = dx1 * rotationMatrix[3] + dy1 * rotationMatrix[4];
        out[offset + 1].posY = (short)(ySum1 + dz1 * rotationMatrix[5] >> 7);
        out[offset + 3].posY = (short)(ySum1 - yGround >> 7);
        int zSum1 = dx1 * rotationMatrix[6] + dy1 * rotationMatrix[7];
        out[offset + 1].heading = (short)(zSum1 + dz1 * rotationMatrix[8] >> 7);
        out[offset + 3].heading = (short)(zSum1 - zGround >> 7);
    }

    /**
     * Interactive preview before the race. The car is placed 16000 units up at one of four axis
     * points at distance 17000 and aimed in heading steps of 90; here heading indexes the tables
     * directly, not in sixteenths. The track around a chosen index is drawn until FIRE is pressed.
     * playerCar.speed serves as the selector, and runRace later replaces this car's track index,
     * position and heading.
     */
    private void chooseStartAngle() {
        playerCar.posZ = 16000;
        playerCar.speed = 0;
        playerCar.roll = 0;
        playerCar.heading = -90;
        playerCar.sinPitch = 81;
        playerCar.cosPitch = -97;
        playerCar.sinTilt = 127;
        playerCar.cosTilt = 0;
        playerCar.onTrack = false;
        do {
            playerCar.posX = 17000;
            playerCar.posY = 0;
            // Bit 0 of the selector moves the point onto the y axis and bit 1 mirrors it. LEFT and
            // RIGHT step the selector by one, so -1 (both bits set) gives (0, -17000) and the four
            // positions repeat in a cycle.
            if ((playerCar.speed & 1) != 0) {
                playerCar.posY = 17000;
                playerCar.posX = 0;
            }
            if ((playerCar.speed & 2) != 0) {
                playerCar.posX = (short)-playerCar.posX;
                playerCar.posY = (short)-playerCar.posY;
            }
            // Y = seno(angulo) X = cosseno(angulo)
            playerCar.sinHeading = League.sineTable[Math.abs(playerCar.heading)];
            playerCar.cosHeading = (playerCar.heading < 0) ? (byte)-League.cosineTable[-playerCar.heading] :
                League.cosineTable[playerCar.heading];
            // Probes every eighth entry for the smallest |dx + dy| (the sum of the coordinate
            // differences, not a distance); because of <=, the last of any tied probes wins.
            short bestDist = 32767;
            for (short probe = 0; probe < trackLength; probe += stripeSize) {
                if (Math.abs(trackPoints[probe].posX - playerCar.posX +
                        trackPoints[probe].posY - playerCar.posY) <= bestDist) {
                    bestDist = (short)Math.abs(trackPoints[probe].posX - playerCar.posX +
                    trackPoints[probe].posY - playerCar.posY);
                    playerCar.trackIndex = probe;
                }
            }
            // Moves the start index half a lap away from the best probe and wraps it, e.g. probe
            // 16 on a 392-entry track gives 212.
            playerCar.trackIndex += trackLength >> 1;
            if (playerCar.trackIndex >= trackLength) {
                playerCar.trackIndex -= trackLength;
            }
            graphics.setColor(0x808060);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            League.drawOutlinedText(graphics, centerX, viewHeight - 2 * font.getHeight(),
            "RIGHT/LEFT:  ROTATE", 0xffffff);
            League.drawOutlinedText(graphics, centerX, viewHeight - font.getHeight(),
            "FIRE: CONTINUE", 0xffffff);
            // Each pass renders an index aligned down to a multiple of 8, alternately 8*probe
            // behind and ahead of baseIdx, with flushGraphics after each. The screen is not
            // cleared between passes, so the slices accumulate; with 392 entries there are 26
            // passes.
            short baseIdx = (short)(playerCar.trackIndex & 0xfff8);
            short probe = 1;
            do {
                playerCar.trackIndex &= 0xfff8;
                runPhysicsStep((byte) 8);
                this.flushGraphics();
                playerCar.trackIndex = (short)(baseIdx - probe * segmentStep * 2);
                if (playerCar.trackIndex < 0) {
                    playerCar.trackIndex += trackLength;
                }
                playerCar.trackIndex &= 0xfff8;
                runPhysicsStep((byte) 8);
                this.flushGraphics();
                playerCar.trackIndex = (short)((baseIdx + probe * segmentStep * 2) % trackLength);
                probe++;
            } while (probe <= trackLength / 15);
            while (this.getKeyStates() != 0);
            do {
                keyState = this.getKeyStates();
            } while (keyState == 0);
            // LEFT adds 90 to the heading and lowers the selector; RIGHT does the opposite. The %
            // 360 keeps the heading between -270 and 270.
            if ((keyState & LEFT_PRESSED) != 0)// se o LEFT foi pressionado
            {
                playerCar.speed--;
                playerCar.heading += 90;
            }
            if ((keyState & RIGHT_PRESSED) != 0)// se o RIGHT foi pressionado
            {
                playerCar.speed++;
                playerCar.heading -= 90;
            }
            playerCar.heading %= 360;
        } while ((keyState & FIRE_PRESSED) == 0);
    }

    /**
     * Paints the ground colour, then the sky above a horizon line that shifts 2 pixels per unit of
     * cosPitch and tilts with cosTilt. The line's left end y1 and right end y3 sit cosTilt*64/128
     * below and above it. The sky is a rectangle down to the higher end plus a triangle filling
     * the wedge under it, with x2 choosing that wedge's side. Example: cosTilt 64 gives ends 32
     * below and 32 above, so the wedge runs down the left edge. x1 and x3 are set in runRace.
     */
    private void drawHorizon() {// paisagem
        graphics.setColor(0x606040);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        int horizon = horizonY + (playerCar.cosPitch << 1);
        shadowTriangle.y1 = horizon + (playerCar.cosTilt * (viewDepth >> 1) >> 7);
        shadowTriangle.y3 = horizon - (playerCar.cosTilt * (viewDepth >> 1) >> 7);
        graphics.setColor(0x4080e0);// céu
        int fillY = shadowTriangle.y3;
        shadowTriangle.x2 = 0;
        if (playerCar.cosTilt < 0) {
            fillY = shadowTriangle.y1;
            shadowTriangle.x2 = viewDepth;
        }
        shadowTriangle.y2 = fillY;
        graphics.fillRect(0, 0, viewWidth, fillY);
        graphics.fillTriangle(shadowTriangle.x1, shadowTriangle.y1,
        shadowTriangle.x2, shadowTriangle.y2,
        shadowTriangle.x3, shadowTriangle.y3);
    }

    /**
     * Always acts on playerCar, even when updateCarPhysics is running for the computer car. A
     * non-zero turn drops that side's wheel image to maxLaneY and changes the heading by +16 or
     * -16. When no spark burst is running, it also starts one and rolls the car 80 the same way. A
     * turn of 0, used on hard landings, only starts the burst.
     */
    private void steerCar(int turn) {// direção veicular
        if (turn != 0) {
            if (turn < 0) {
                playerCar.leftWheelX = maxLaneY;
            } else {
                playerCar.rightWheelX = maxLaneY;
            }
            playerCar.heading += (turn > 0) ? 16 : -16;
            // 5760 wraps the heading so that |heading| >> 4, the table index, stays at most 359.
            playerCar.heading %= 5760;
            short index = (short)(Math.abs(playerCar.heading) >> 4);
            playerCar.sinHeading = League.sineTable[index];
            playerCar.cosHeading = (byte)((playerCar.heading < 0) ? -League.cosineTable[index] :
                League.cosineTable[index]);
        }
        // A burst starts only when none is running. drawScene clears sparking each frame and sets
        // it again while any spark is above the ground band, so a running burst is not restarted.
        if (playerCar.sparking == false) {// parte de fagulhas
            for (byte sparkIndex = 0; sparkIndex < particleCount; sparkIndex++) {
                // Spark y is 16.16 fixed point, starting at groundLine with an upward speed of
                // 0–1023; since drawScene adds velY << 8, the speed is in 1/256 pixel per frame.
                // Horizontal speed is -4 to 4 pixels per frame, starting from the screen centre.
                sparks[sparkIndex].posY = groundLine << 16;
                sparks[sparkIndex].velY = (short)-(random.nextInt() & 0x3ff);
                sparks[sparkIndex].posX = this.getWidth() >> 1;
                sparks[sparkIndex].velX = (byte)(random.nextInt(9) - 4);
                // When turning, sparks start on the wheel row at the right edge of the left wheel
                // image, or at opponentX for a right turn. They drift 0 to 3 pixels per frame
                // rightward on the right, or 0 to 3 leftward on the left.
                if (turn != 0) {
                    sparks[sparkIndex].posY = maxLaneY << 16;
                    sparks[sparkIndex].posX = originX + wheelLeftImage.getWidth();
                    if (turn > 0) {
                        sparks[sparkIndex].posX = opponentX;
                    }
                    sparks[sparkIndex].velX = (byte)((random.nextInt() & 3) -
                    ((turn > 0) ? 0 : 3));
                }
            }
            playerCar.sparking = true;
            if (turn != 0) {
                // A roll of 80 moves the tilt table index by 80 >> 4 = 5.
                playerCar.roll += (turn > 0) ? 80 : -80;
                short index = (short)(Math.abs(playerCar.roll) >> 4);
                playerCar.sinTilt = League.sineTable[index];
                playerCar.cosTilt = (byte)((playerCar.roll < 0) ? -League.cosineTable[index] :
                    League.cosineTable[index]);
            }
        }
    }

    /**
     * Tests whether the car's ground position lies between the two edge lines that run from the
     * current pair to the pair two entries on (pair 0 after the end). The cross product against
     * the first edge line must be at most 0, and against the second at least 0. Height is ignored.
     */
    private boolean isAboveTrack(Car car) {
        short trackIdx = car.trackIndex,
        nextIdx = (short)(trackIdx + 2);
        if ((car.trackIndex + 2 >= trackLength)) {
            nextIdx = 0;// rodou a pista
        }
        if (((trackPoints[nextIdx].posX - trackPoints[trackIdx].posX) * (car.posY -
                trackPoints[trackIdx].posY) -
                (trackPoints[nextIdx].posY - trackPoints[trackIdx].posY) * (car.posX -
                trackPoints[trackIdx].posX) <= 0) &&
         ((trackPoints[nextIdx + 1].posX - trackPoints[trackIdx + 1].posX) *
                (car.posY - trackPoints[trackIdx + 1].posY) -
                (trackPoints[nextIdx + 1].posY - trackPoints[trackIdx + 1].posY) *
                (car.posX - trackPoints[trackIdx + 1].posX) >= 0)) {
            return true;
        }
        return false;
    }

    /**
     * Draws the cockpit overlay on top of the rendered track: sparks, wheel images whose rows
     * follow the track height under the car, the car body, speed marker, steering image, lap text
     * and the map with both cars. It also sets playerCar.onTrack and may call steerCar. It relies
     * on carPoints 0–1 holding the pair at the car's own index, which runPhysicsStep leaves there
     * when its scan ends at offset 0.
     */
    private void drawScene() {
        playerCar.onTrack = isAboveTrack(playerCar);
        Image image = null;
        Image leftImage = this.wheelLeftImage;
        Image rightImage = this.wheelRightImage;
        // The wheel and steering images follow keyState, which at this point still holds the
        // player's keys read at the start of the frame.
        if ((keyState & LEFT_PRESSED) != 0) {
            image = steerLeftImage;
            leftImage = leftLeanImage;
            rightImage = rightLeanImage;
        } else if ((keyState & RIGHT_PRESSED) != 0) {
            image = steerRightImage;
            leftImage = leftTurnImage;
            rightImage = rightTurnImage;
        }
        // Each frame, velY << 8 moves a spark in 16.16 fixed point and 200 is added as gravity.
        // The burst stays alive while any spark is above groundLine + 8; each spark is drawn as a
        // one-pixel line.
        if (playerCar.sparking) {// faiscas do carro
            graphics.setColor(0xff8000);
            playerCar.sparking = false;
            for (byte sparkIndex = 0; sparkIndex < particleCount; sparkIndex++) {
                sparks[sparkIndex].posY += sparks[sparkIndex].velY << 8;
                sparks[sparkIndex].velY += 200;
                sparks[sparkIndex].posX += sparks[sparkIndex].velX;
                if (sparks[sparkIndex].posY < (groundLine + stripeSize) * 65536) {
                    playerCar.sparking = true;
                }
                 graphics.drawLine(sparks[sparkIndex].posX,
                 sparks[sparkIndex].posY >> 16,
                 sparks[sparkIndex].posX,
                 sparks[sparkIndex].posY >> 16);

            }
        }
        // Wheel rows follow the transformed height h of each edge under the car as laneY - (80 +
        // h), clamped to minLaneY..maxLaneY; 80 is the ground height used by updateCarPhysics.
        // Example: laneY 116 and h -84 give 120.
        if (playerCar.onTrack) {
            playerCar.leftWheelX = (short)(laneY -
            (80 + carPoints[0].heading));
            playerCar.rightWheelX = (short)(laneY -
            (80 + carPoints[1].heading));
            // If a wheel row did not clamp at maxLaneY and its edge is within lateralLimit (75) of
            // the screen centre line, steerCar is called: steerCar(-1) for edge 0 (negative x
            // side) or steerCar(1) for edge 1.
            if (playerCar.leftWheelX > maxLaneY) {
                playerCar.leftWheelX = maxLaneY;
            } else {
                if (playerCar.leftWheelX < minLaneY) {
                    playerCar.leftWheelX = minLaneY;
                }
                if (carPoints[0].posX > -lateralLimit) {
                    steerCar(-1);
                }
            }
            if (playerCar.rightWheelX > maxLaneY) {
                playerCar.rightWheelX = maxLaneY;
            } else {
                if (playerCar.rightWheelX < minLaneY) {
                    playerCar.rightWheelX = minLaneY;
                }
                if (carPoints[1].posX < lateralLimit) {
                    steerCar(1);
                }
            }
        } else {
            // Off the track both wheels hang at maxLaneY, unless the car rests at posZ 80 or
            // below, where they sit at laneY.
            playerCar.leftWheelX = maxLaneY;
            playerCar.rightWheelX = maxLaneY;
            if (playerCar.posZ <= 80) {
                playerCar.leftWheelX = laneY;
                playerCar.rightWheelX = laneY;
            }
        }
        // originX and opponentX are the x positions of the two wheel images; the car body is
        // anchored to the bottom-left corner of the view.
        graphics.drawImage(leftImage, originX, playerCar.leftWheelX,
        Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(rightImage, opponentX, playerCar.rightWheelX,
        Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(carImage, 0, viewHeight, Graphics.LEFT |
        Graphics.BOTTOM);
        graphics.setColor(0xff0000);// indicador de velocidade
        // The marker sits at x = 31 + speed/2 for a positive speed and at 32 otherwise, e.g. speed
        // 100 puts it at 81.
        graphics.fillRect((playerCar.speed > 0) ? 31 + (playerCar.speed >> 1) :
            32, viewHeight - 19, 2, 2);
        if (image != null) {
            graphics.drawImage(image, 53, viewHeight, Graphics.LEFT |
            Graphics.BOTTOM);
        }
        graphics.setColor(0x202020);
        // lap starts at -1 and becomes 0 on the first pass over the start, so both values show LAP
        // 1.
        graphics.drawString("LAP " + String.valueOf(1 + ((playerCar.lap > 0) ?
            playerCar.lap : (byte) 0)),
        111,
        viewHeight - 3,
        Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawImage(trackImage, 9, viewHeight, Graphics.LEFT |
        Graphics.BOTTOM);
        // posições dos carros no mapa da pista
        graphics.setColor(0xff0000);
        // Map dots scale world units by 1/1024 around (18, viewHeight - 10), with y growing
        // upward; red marks the computer car and blue the player. Example: x -7000 maps to 18 - 7
        // = 11, because the shift rounds down.
        graphics.drawLine((League.raceState.posX >> 10) + 18,
         viewHeight - 10 - (League.raceState.posY >> 10),
         (League.raceState.posX >> 10) + 18,
         viewHeight - 10 - (League.raceState.posY >> 10));
        graphics.setColor(0x0000ff);
        graphics.drawLine((playerCar.posX >> 10) + 18,
         viewHeight - 10 - (playerCar.posY >> 10),
         (playerCar.posX >> 10) + 18,
         viewHeight - 10 - (playerCar.posY >> 10));
    }

    // elipse preenchida centrada em (x, y)
    private void drawWheel(Graphics graphics, short x, short y, byte rx, byte ry) {
        // Fills an ellipse by the midpoint method. The first loop walks the flatter top and bottom
        // one x step at a time, dropping y when err turns positive; the second finishes the
        // steeper sides one y step at a time. Each step draws the mirrored spans above and below
        // the centre. All accumulators are shorts, so limit = 2*rx²*ry must stay within 32767,
        // e.g. rx = ry = 20 gives 16000.
        short dx = 0, dy = (short)ry, rxSq = (short)(rx * rx), rxSq2 = (short)(rxSq << 1),
        rySq = (short)(ry * ry), rySq2 = (short)(rySq << 1),
        err = (short)(rySq - rxSq * ry + (rxSq >> 2)), sx = 0,
        limit = (short)(rxSq2 * ry);
        graphics.drawLine(x, y - dy, x, y - dy);
        graphics.drawLine(x, y + dy, x, y + dy);
        graphics.drawLine(x - rx, y, x + dx, y);
        while (sx < limit) {
            if (err > 0) {
                dy--;
                limit -= rxSq2;
                err -= limit;
            }
            dx++;
            sx += rySq2;
            err += rySq + sx;
            graphics.drawLine(x - dx, y + dy, x + dx, y + dy);
            graphics.drawLine(x - dx, y - dy, x + dx, y - dy);
        }
        short err2 = (short)(err + ((((3 * (rxSq - rySq)) >> 1) - (sx + limit)) >> 1));
        while (dy > 0) {
            if (err2 < 0) {
                dx++;
                sx += rySq2;
                err2 += rySq + sx;
            }
            dy--;
            limit -= rxSq2;
            err2 += rxSq - limit;
            graphics.drawLine(x - dx, y + dy, x + dx, y + dy);
            graphics.drawLine(x - dx, y - dy, x + dx, y - dy);
        }
    }

    /**
     * Renders the track and the computer car from playerCar's viewpoint; it moves neither car.
     * Track slices go from lookAhead entries ahead back to the car, far to near, so nearer
     * polygons cover farther ones, and the opponent is inserted into that order once. It leaves
     * carCenter, cornerPoints, carPoints, wheelTriangles and League.raceState.sparking set for the
     * rest of the frame.
     */
    private void runPhysicsStep(byte lookAhead) {
        computeRotation(playerCar);
        // dTrackX and dTrackY are the opponent's x and y relative to the player. dTrackZ is its
        // height above the ground level 80 plus stepHeight/2, and relZ below subtracts the
        // player's height from it.
        short dTrackX = (short)(League.raceState.posX - playerCar.posX),
        dTrackY = (short)(League.raceState.posY - playerCar.posY),
        dTrackZ = (short)(League.raceState.posZ - 80 + (stepHeight >> 1));
        // Offsets along the opponent's heading scaled by its pitch, at 1/64; a level opponent
        // heading along +x gets tiltOffX = 127*127 >> 6 = 252. carCenter adds them to the
        // opponent's absolute position.
        short tiltOffX = (short)(League.raceState.cosHeading * League.raceState.sinPitch >> 6),
        tiltOffY = (short)(League.raceState.sinPitch * League.raceState.sinHeading >> 6),
        spinOffset = (short)(League.raceState.cosPitch << 1);
        carCenter.posX = (short)(League.raceState.posX + tiltOffX);
        carCenter.posY = (short)(League.raceState.posY + tiltOffY);
        carCenter.heading = (short)(dTrackZ + spinOffset);
        short relZ = (short)(dTrackZ - playerCar.posZ);
        // Builds the opponent's model relative to the player. Point 0 is central, points 1 and 2
        // sit on either side at minus and plus (cornerWheelX, cornerWheelZ, cornerWheelY), and
        // points 3 and 4 are 1 and 2 shifted by the same offsets as carCenter.
        cornerPoints[0].posX = (short)(dTrackX +
        (League.raceState.cosTilt * League.raceState.sinHeading - League.raceState.cosPitch *
        League.raceState.cosHeading >> 8));
        cornerPoints[0].posY = (short)(dTrackY +
        (-(League.raceState.sinHeading * League.raceState.cosPitch * League.raceState.sinTilt >> 7) -
        League.raceState.cosTilt * League.raceState.cosHeading >> 8));
        cornerPoints[0].heading = (short)(relZ +
        (League.raceState.sinPitch * League.raceState.sinTilt >> 8));// altura do pino central
        short cornerWheelX = (short)(League.raceState.sinHeading * League.raceState.sinTilt >> 8),
        cornerWheelZ =
        (short)((League.raceState.cosPitch * League.raceState.cosTilt * League.raceState.sinHeading >> 7) -
                League.raceState.sinTilt * League.raceState.cosHeading >> 8),
        cornerWheelY = (short)(-(League.raceState.cosTilt * League.raceState.sinPitch) >> 8);
        cornerPoints[1].posX = (short)(dTrackX - cornerWheelX);
        cornerPoints[1].posY = (short)(dTrackY - cornerWheelZ);
        cornerPoints[1].heading = (short)(relZ - cornerWheelY);
        cornerPoints[3].posX = (short)(cornerPoints[1].posX + tiltOffX);
        cornerPoints[3].posY = (short)(cornerPoints[1].posY + tiltOffY);
        cornerPoints[3].heading = (short)(cornerPoints[1].heading + spinOffset);
        cornerPoints[2].posX = (short)(dTrackX + cornerWheelX);
        cornerPoints[2].posY = (short)(dTrackY + cornerWheelZ);
        cornerPoints[2].heading = (short)(relZ + cornerWheelY);
        cornerPoints[4].posX = (short)(cornerPoints[2].posX + tiltOffX);
        cornerPoints[4].posY = (short)(cornerPoints[2].posY + tiltOffY);
        cornerPoints[4].heading = (short)(cornerPoints[2].heading + spinOffset);
        // Rotates corner 0 into camera space: cornerZ0 takes row 0 (screen x), cornerY0 row 1
        // (depth) and cornerD0 row 2 (height).
        short cornerZ0 = (short)(cornerPoints[0].posX * rotationMatrix[0] +
        cornerPoints[0].posY * rotationMatrix[1] +
        cornerPoints[0].heading * rotationMatrix[2] >> 7);
        short cornerY0 = (short)(cornerPoints[0].posX * rotationMatrix[3] +
        cornerPoints[0].posY * rotationMatrix[4] +
        cornerPoints[0].heading * rotationMatrix[5] >> 7);
        short cornerD0 = (short)(cornerPoints[0].posX * rotationMatrix[6] +
        cornerPoints[0].posY * rotationMatrix[7] +
        cornerPoints[0].heading * rotationMatrix[8] >> 7);
        // Starts the scan at an index that is a multiple of 8 ahead of the car. Example:
        // trackIndex 26 with lookAhead 40 gives scanStart 38 and scanIndex 64; the loop then
        // visits offsets 30 down to 0, which are indices 56 down to 26.
        byte scanStart = (byte)(lookAhead - (playerCar.trackIndex & 6));
        short scanIndex = (short)(scanStart + playerCar.trackIndex);
        if (scanIndex >= trackLength) {
            scanIndex -= trackLength;
        }
        // The farthest slice is transformed and projected only to seed carPoints and
        // wheelTriangles 2–3 as the previous slice for the first pass; it is not drawn itself.
        transformTrackPoints(playerCar, scanIndex, carPoints, 0);
        projectWheels(carPoints, wheelTriangles);
        // raceState.sparking is reused here to mean "opponent still to draw". It is set only when
        // the opponent has not crashed, lies within the cone ahead where depth is at least |x|,
        // and is nearer than maxOffset << 5 = 4000.
        League.raceState.sparking = !League.raceState.crashed && cornerY0 >= Math.abs(cornerZ0) &&
         cornerY0 < maxOffset << 5;
        // Each pass first shifts the current slice into the previous-slice slots (carPoints 4–7,
        // wheelTriangles 0–1), so every polygon joins two consecutive slices.
        for (byte scan = (byte)(scanStart - 8); scan >= 0; scan -= 2) {
            carPoints[4].posX = carPoints[0].posX;
            carPoints[4].posY = carPoints[0].posY;
            carPoints[4].heading = carPoints[0].heading;
            carPoints[5].posX = carPoints[1].posX;
            carPoints[5].posY = carPoints[1].posY;
            carPoints[5].heading = carPoints[1].heading;
            carPoints[6].posX = carPoints[2].posX;
            carPoints[6].posY = carPoints[2].posY;
            carPoints[6].heading = carPoints[2].heading;
            carPoints[7].posX = carPoints[3].posX;
            carPoints[7].posY = carPoints[3].posY;
            carPoints[7].heading = carPoints[3].heading;
            wheelTriangles[0].x1 = wheelTriangles[2].x1;
            wheelTriangles[0].y1 = wheelTriangles[2].y1;
            wheelTriangles[0].x2 = wheelTriangles[2].x2;
            wheelTriangles[0].y2 = wheelTriangles[2].y2;
            wheelTriangles[0].x3 = wheelTriangles[2].x3;
            wheelTriangles[0].y3 = wheelTriangles[2].y3;
            wheelTriangles[1].x1 = wheelTriangles[3].x1;
            wheelTriangles[1].y1 = wheelTriangles[3].y1;
            wheelTriangles[1].x2 = wheelTriangles[3].x2;
            wheelTriangles[1].y2 = wheelTriangles[3].y2;
            wheelTriangles[1].x3 = wheelTriangles[3].x3;
            wheelTriangles[1].y3 = wheelTriangles[3].y3;
            short sIdx = (short)(scan + playerCar.trackIndex);
            if ((sIdx >= trackLength)) {
                sIdx -= trackLength;
            }
            // Far away, only pairs whose index is a multiple of 8 are transformed; within 14
            // entries of the car every pair is. Skipped passes still copy, so the previous slice
            // stays the last transformed one.
            if (((sIdx & 6) == 0) || (scan <= 14)) {
                transformTrackPoints(playerCar, sIdx, carPoints, 0);
                clipCarPoints();
                projectWheels(carPoints, wheelTriangles);
                // Draws only when edge 0 is left of the right border and edge 1 right of the left
                // border, or, off the track, when the previous slice met that test.
                if (((wheelTriangles[2].x1 < this.getWidth()) && (wheelTriangles[3].x1 >= 0)) ||
                        ((!playerCar.onTrack) && (wheelTriangles[0].x1
                        < this.getWidth()) && (wheelTriangles[1].x1 >= 0))) {
                    // The current raised edges become the third corner of the previous-slice
                    // triangles, closing the quads between the two slices.
                    wheelTriangles[0].x3 = wheelTriangles[2].x1;
                    wheelTriangles[0].y3 = wheelTriangles[2].y1;
                    wheelTriangles[1].x3 = wheelTriangles[3].x1;
                    wheelTriangles[1].y3 = wheelTriangles[3].y1;
                    // Side walls are skipped for the slice under the car while on the track. Each
                    // wall is two triangles between the raised and ground edges of both slices,
                    // drawn only when the cross-product winding test shows it facing the camera;
                    // its colour alternates every 8 entries through bit 3 of the index.
                    if (!((scan == 0) && (playerCar.onTrack == true))) {
                        graphics.setColor(0xe0e0e0);
                        if ((sIdx & stripeSize) != 0) {
                            graphics.setColor(0x602020);
                        }
                        if ((wheelTriangles[0].x1 - wheelTriangles[2].x2) *
                                (wheelTriangles[2].y1 - wheelTriangles[2].y2) -
                                (wheelTriangles[0].y1 - wheelTriangles[2].y2) *
                                (wheelTriangles[2].x1 - wheelTriangles[2].x2) > 0) {
                            wheelTriangles[2].x3 = wheelTriangles[0].x2;
                            wheelTriangles[2].y3 = wheelTriangles[0].y2;
                            graphics.fillTriangle(wheelTriangles[0].x1,
                            wheelTriangles[0].y1,
                            wheelTriangles[0].x2,
                            wheelTriangles[0].y2,
                            wheelTriangles[0].x3,
                            wheelTriangles[0].y3);
                            graphics.fillTriangle(wheelTriangles[2].x1,
                            wheelTriangles[2].y1,
                            wheelTriangles[2].x2,
                            wheelTriangles[2].y2,
                            wheelTriangles[2].x3,
                            wheelTriangles[2].y3);
                        }
                        if ((wheelTriangles[1].x1 - wheelTriangles[3].x2) *
                                (wheelTriangles[3].y1 - wheelTriangles[3].y2) -
                                (wheelTriangles[1].y1 - wheelTriangles[3].y2) *
                                (wheelTriangles[3].x1 - wheelTriangles[3].x2) < 0) {
                            wheelTriangles[3].x3 = wheelTriangles[1].x2;
                            wheelTriangles[3].y3 = wheelTriangles[1].y2;
                            graphics.fillTriangle(wheelTriangles[1].x1,
                            wheelTriangles[1].y1,
                            wheelTriangles[1].x2,
                            wheelTriangles[1].y2,
                            wheelTriangles[1].x3,
                            wheelTriangles[1].y3);
                            graphics.fillTriangle(wheelTriangles[3].x1,
                            wheelTriangles[3].y1,
                            wheelTriangles[3].x2,
                            wheelTriangles[3].y2,
                            wheelTriangles[3].x3,
                            wheelTriangles[3].y3);
                        }
                    }
                    // Fills the road surface between the two slices' raised edges as two triangles
                    // when the winding test on either half shows it facing the camera, striped by
                    // bit 3 of the index. Within 14 entries of the car the edge lines are also
                    // drawn, alternating yellow and dark red every pair.
                    if ((wheelTriangles[1].x1 - wheelTriangles[2].x1) *
                            (wheelTriangles[3].y1 - wheelTriangles[2].y1) -
                            (wheelTriangles[1].y1 - wheelTriangles[2].y1) * (wheelTriangles[3].x1
                            - wheelTriangles[2].x1) > 0 ||
                            (wheelTriangles[0].x1 - wheelTriangles[3].x1) *
                            (wheelTriangles[2].y1 - wheelTriangles[3].y1) -
                            (wheelTriangles[0].y1 - wheelTriangles[3].y1) *
                            (wheelTriangles[2].x1 - wheelTriangles[3].x1) < 0) {
                        wheelTriangles[0].x2 = wheelTriangles[1].x1;
                        wheelTriangles[0].y2 = wheelTriangles[1].y1;
                        graphics.setColor(0x808060);// cor da pista
                        if ((sIdx & stripeSize) != 0) {// cor da listra da pista
                            graphics.setColor(0xa0a080);
                        }
                        graphics.fillTriangle(wheelTriangles[0].x1,
                        wheelTriangles[0].y1,
                        wheelTriangles[0].x2,
                        wheelTriangles[0].y2,
                        wheelTriangles[0].x3,
                        wheelTriangles[0].y3);
                        wheelTriangles[1].x2 = wheelTriangles[2].x1;
                        wheelTriangles[1].y2 = wheelTriangles[2].y1;
                        graphics.fillTriangle(wheelTriangles[1].x1,
                        wheelTriangles[1].y1,
                        wheelTriangles[1].x2,
                        wheelTriangles[1].y2,
                        wheelTriangles[1].x3,
                        wheelTriangles[1].y3);
                        if (scan < 14) {
                            graphics.setColor(0xe0e000);
                            if ((sIdx & 2) != 0) {
                                graphics.setColor(0x400000);
                            }// linhas das bordas da pista
                            graphics.drawLine(wheelTriangles[0].x1,
                            wheelTriangles[0].y1,
                            wheelTriangles[2].x1,
                            wheelTriangles[2].y1);
                            graphics.drawLine(wheelTriangles[1].x1,
                            wheelTriangles[1].y1,
                            wheelTriangles[3].x1,
                            wheelTriangles[3].y1);
                        }
                    }
                    // The opponent is drawn at the first slice, going far to near, whose two
                    // raised edges are both nearer than its centre point. Clearing the flag keeps
                    // it to one drawing, and the nearer slices drawn afterwards can cover it.
                    if (League.raceState.sparking && cornerY0 > carPoints[0].posY &&
                            cornerY0 > carPoints[1].posY) {
                        // desenha o carro adversário
                        League.raceState.sparking = false;
                        // The model points use the same focal length of 128 as projectWheels.
                        // Where a full sum is divided without its >> 7, as for the tip height, the
                        // missing shift and the << 7 cancel.
                        short depth = (short)(cornerY0 + 128);
                        wheelTriangles[0].x1 = centerX + (cornerZ0 << 7) / depth;
                        wheelTriangles[0].y1 = horizonY - (cornerD0 << 7) / depth;
                        short tipZ = (short)(cornerPoints[3].posX * rotationMatrix[0] +
                        cornerPoints[3].posY * rotationMatrix[1] +
                        cornerPoints[3].heading * rotationMatrix[2] >> 7);
                        short tipD = (short)((cornerPoints[3].posX * rotationMatrix[3] +
                        cornerPoints[3].posY * rotationMatrix[4] +
                        cornerPoints[3].heading * rotationMatrix[5] >> 7) + 128);
                        wheelTriangles[0].y3 = horizonY -
                        (cornerPoints[3].posX *
                        rotationMatrix[6] + cornerPoints[3].posY * rotationMatrix[7] +
                        cornerPoints[3].heading * rotationMatrix[8]) / tipD;
                        wheelTriangles[0].x3 = centerX + (tipZ << 7) / tipD;
                        short tipZ1 = (short)(cornerPoints[1].posX * rotationMatrix[0] +
                        cornerPoints[1].posY * rotationMatrix[1] +
                        cornerPoints[1].heading * rotationMatrix[2] >> 7),
                        tipY1 = (short)((cornerPoints[1].posX * rotationMatrix[3] +
                        cornerPoints[1].posY * rotationMatrix[4] +
                        cornerPoints[1].heading * rotationMatrix[5] >> 7) + 128),
                        tipD1 = (short)(cornerPoints[1].posX * rotationMatrix[6] +
                        cornerPoints[1].posY * rotationMatrix[7] +
                        cornerPoints[1].heading * rotationMatrix[8] >> 7);
                        // Wheel radii shrink with distance. strokeX is 16 times the x spread
                        // between corners 3 and 1 over the depth, and strokeY is 32 times the
                        // height spread between corners 0 and 1; a spread of 40 at depth 320 gives
                        // strokeX 2.
                        short strokeX = (short)((Math.abs(tipZ - tipZ1) << 4) / depth),
                        strokeY = (short)((Math.abs(cornerD0 - tipD1) << 5) / depth),
                        barX = (short)(centerX + (tipZ1 << 7) / tipY1);
                        // From here cornerD0 and cornerZ0 hold corner 4's divisor and screen x,
                        // and cornerY0 later holds corner 2's depth; their first values are not
                        // read again.
                        cornerD0 = (short)((cornerPoints[4].posX * rotationMatrix[3] +
                        cornerPoints[4].posY * rotationMatrix[4] +
                        cornerPoints[4].heading * rotationMatrix[5] >> 7) + 128);
                        cornerZ0 = (short)(centerX +
                        (cornerPoints[4].posX * rotationMatrix[0] +
                        cornerPoints[4].posY * rotationMatrix[1] +
                        cornerPoints[4].heading * rotationMatrix[2]) / (cornerD0));
                        short barBottom = (short)(horizonY -
                        (cornerPoints[4].posX * rotationMatrix[6] + cornerPoints[4].posY *
                        rotationMatrix[7] +
                        cornerPoints[4].heading * rotationMatrix[8]) / (cornerD0)),
                        barTop = (short)(horizonY - (tipD1 << 7) / tipY1);
                        // Draws, in order: dark wheels at corners 4 and 3; red triangles (0, 1,
                        // 3), (0, 4, 3) and (0, 4, 2); a dark triangle (0, 1, 2); then wheels at
                        // corners 1 and 2. Corner 1's projection is barX, barTop.
                        graphics.setColor(0x600000);// fazendo os contornos
                        drawWheel(graphics, cornerZ0, barBottom, (byte)strokeX, (byte)strokeY);
                        drawWheel(graphics, (short) wheelTriangles[0].x3, (short) wheelTriangles[0].y3, (byte) strokeX, (byte) strokeY);
                        graphics.setColor(0xff0000);
                        wheelTriangles[0].x2 = barX;
                        wheelTriangles[0].y2 = barTop;
                        graphics.fillTriangle(wheelTriangles[0].x1,
                        wheelTriangles[0].y1,
                        wheelTriangles[0].x2,
                        wheelTriangles[0].y2,
                        wheelTriangles[0].x3,
                        wheelTriangles[0].y3);
                        wheelTriangles[0].x2 = cornerZ0;
                        wheelTriangles[0].y2 = barBottom;
                        graphics.fillTriangle(wheelTriangles[0].x1,
                        wheelTriangles[0].y1,
                        wheelTriangles[0].x2,
                        wheelTriangles[0].y2,
                        wheelTriangles[0].x3,
                        wheelTriangles[0].y3);
                        cornerY0 =
                        (short)(cornerPoints[2].posX * rotationMatrix[3] +
                        cornerPoints[2].posY * rotationMatrix[4] +
                        cornerPoints[2].heading * rotationMatrix[5] >> 7);
                        wheelTriangles[0].x3 =
                        (short)(centerX + (cornerPoints[2].posX * rotationMatrix[0] +
                        cornerPoints[2].posY * rotationMatrix[1] +
                        cornerPoints[2].heading * rotationMatrix[2]) / (cornerY0 + 128));
                        wheelTriangles[0].y3 =
                        (short)(horizonY - (cornerPoints[2].posX * rotationMatrix[6] +
                        cornerPoints[2].posY * rotationMatrix[7] +
                        cornerPoints[2].heading * rotationMatrix[8]) / (cornerY0 + 128));
                        graphics.fillTriangle(wheelTriangles[0].x1,
                        wheelTriangles[0].y1,
                        wheelTriangles[0].x2,
                        wheelTriangles[0].y2,
                        wheelTriangles[0].x3,
                        wheelTriangles[0].y3);
                        wheelTriangles[0].x2 = barX;
                        wheelTriangles[0].y2 = barTop;
                        graphics.setColor(0x600000);
                        graphics.fillTriangle(wheelTriangles[0].x1,
                        wheelTriangles[0].y1,
                        wheelTriangles[0].x2,
                        wheelTriangles[0].y2,
                        wheelTriangles[0].x3,
                        wheelTriangles[0].y3);
                        drawWheel(graphics, (short) wheelTriangles[0].x2, (short) wheelTriangles[0].y2,
                        (byte)strokeX, (byte)strokeY);
                        drawWheel(graphics, (short) wheelTriangles[0].x3, (short) wheelTriangles[0].y3,
                        (byte)strokeX, (byte)strokeY);
                    }
                }
            }
        }
    }

    /**
     * Advances one car by one frame, reading carPoints 0–1 (its current pair in its own camera
     * space) and 4–5 (the pair ahead) from whichever transform ran last. Order: drag, gravity,
     * track contact and controls, tilt and pitch factors, movement, landing. bounce is a downward
     * speed subtracted from posZ and grows by 2 every frame.
     */
    private void updateCarPhysics(Car car) {// física
        if ((car.crashed) || (car.onTrack == false)) {
            // Off the track or after a crash, speed loses speed >> 4 each frame. A positive speed
            // stops shrinking at 15, since 15 >> 4 is 0, while a negative one reaches 0, since its
            // shift is at least -1.
            car.speed -= car.speed >> 4;
        }
        car.bounce += 2;
        if (car.onTrack) {
            // Roll follows the height difference between the two edges when it exceeds 2, so the
            // car banks with the track.
            car.roll += (Math.abs(carPoints[0].heading - carPoints[1].heading) >
                    2) ? (carPoints[0].heading -
                    carPoints[1].heading) : 0;
            // steer is the mean edge height plus 80. From -8 upward the car touches the track;
            // above 8 it has sunk in, so posZ rises by the excess and the rebound is a quarter of
            // the rest. Example: steer 28 raises posZ by 20 and sets bounce to -5.
            short steer = (short)((carPoints[0].heading + carPoints[1].heading >> 1) + 80);
            if (steer >= -stripeSize) {
                // Touching the track while falling faster than 100 per frame counts as a crash and
                // throws sparks.
                if (car.bounce > 100) {
                    car.crashed = true;
                    steerCar(0);
                }
                if (steer > stripeSize) {
                    car.posZ += steer - stripeSize;
                    steer = (short)(steer - stripeSize >> 2);
                }
                car.bounce = (short)-steer;
                // The pitch rate changes by how much the pair ahead rises above the current pair,
                // scaled by speed.
                car.spin += (carPoints[4].heading - carPoints[0].heading +
                        carPoints[5].heading - carPoints[1].heading) * car.speed >> 1;
                // The turning rate equals the speed: at speed 100, RIGHT adds 100 sixteenths,
                // about 6 table steps per frame. Wrapping at ±5744 keeps |heading| >> 4 at most
                // 359.
                if ((keyState & RIGHT_PRESSED) != 0) {
                    car.heading += car.speed;
                    if (car.heading > 5744) {
                        car.heading -= 5760;
                    }
                    short headIdx = (short)(Math.abs(car.heading) >> 4);
                    car.sinHeading = League.sineTable[headIdx];
                    car.cosHeading = (byte)((car.heading < 0) ? -League.cosineTable[headIdx] :
                        League.cosineTable[headIdx]);
                }
                if ((keyState & LEFT_PRESSED) != 0) {
                    car.heading -= car.speed;
                    if (car.heading < -5744) {
                        car.heading += 5760;
                    }
                    short headIdx = (short)(Math.abs(car.heading) >> 4);
                    car.sinHeading = League.sineTable[headIdx];
                    car.cosHeading = (byte)((car.heading < 0) ? -League.cosineTable[headIdx] :
                        League.cosineTable[headIdx]);
                }// UP acelera, DOWN freia
                // Acceleration and braking are 4 per frame, allowed only while the speed is below
                // 126 or above -126 respectively.
                if (((keyState & UP_PRESSED) != 0) && (car.speed < 126)) {
                    car.speed += 4;
                }
                if (((keyState & DOWN_PRESSED) != 0) && (car.speed > -126)) {
                    car.speed -= 4;
                }
            } else if (car.spin > -20480) {
                car.spin -= 1024;
            }
        }
        // Roll indexes the tables with roll >> 4, while spin uses spin >> 9, so spin is kept in
        // 512ths of a table step.
        short rollIdx = (short)Math.abs(car.roll >> 4);
        car.sinTilt = League.sineTable[rollIdx];
        car.cosTilt = League.cosineTable[rollIdx];
        if (car.roll < 0) {
            car.cosTilt = (byte)-car.cosTilt;
        }
        short spinIdx = (short)(Math.abs(car.spin) >> 9);
        car.sinPitch = League.sineTable[spinIdx];
        car.cosPitch = (byte)((car.spin < 0) ? -League.cosineTable[spinIdx] : League.cosineTable[spinIdx]);
        // Moves by speed times factor over 128, rounding toward zero both ways: speed 100 with
        // cosHeading -127 gives -99, where a plain >> 7 would give -100.
        car.posX += (car.speed * car.cosHeading < 0) ? -(-(car.speed * car.cosHeading) >> 7) :
            car.speed * car.cosHeading >> 7;
        car.posY += (car.speed * car.sinHeading < 0) ? -(-(car.speed * car.sinHeading) >> 7) :
            car.speed * car.sinHeading >> 7;
        car.posZ += (car.speed * car.cosPitch < 0) ? -(-(car.speed * car.cosPitch) >> 7) :
            car.speed * car.cosPitch >> 7;
        car.posZ -= car.bounce;
        // Reaching the ground height 80 stops all motion and levels the car; arriving faster than
        // 100 per frame also sets crashed.
        if (car.posZ <= 80) {
            if (car.bounce > 100) {
                car.crashed = true;
                steerCar(0);
            }
            car.bounce = 0;
            car.posZ = 80;
            car.speed = 0;
            car.spin = 0;
            car.roll = 0;
            car.sinTilt = 127;
            car.cosTilt = 0;
            car.sinPitch = 127;
            car.cosPitch = 0;
        }
    }

    /**
     * Steps the track index by one pair per call. If the car is past the next pair's line (cross >
     * 0) the index moves forward; if it is before the current pair's line (cross < 0) it moves
     * back. Wrapping forward raises lap and wrapping back lowers it. Example with 392 entries: at
     * index 390 the next pair is 0, and crossing it sets the index to 0 and lap from -1 to 0.
     */
    private void advanceTrackIndex(Car car) {
        short index = car.trackIndex,
        nextIdx = (short)(index + 2);
        if ((car.trackIndex + 2 >= trackLength)) {
            nextIdx = 0;
        }
        if (((trackPoints[nextIdx + 1].posX - trackPoints[nextIdx].posX) * (car.posY -
                trackPoints[nextIdx].posY) -
                (trackPoints[nextIdx + 1].posY - trackPoints[nextIdx].posY) *
                (car.posX - trackPoints[nextIdx].posX) > 0)) {
            car.trackIndex += 2;
            if (car.trackIndex >= trackLength) {
                car.trackIndex = 0;
                car.lap++;
            }
        } else if ((trackPoints[index + 1].posX - trackPoints[index].posX) * (car.posY -
                        trackPoints[index].posY) -
                        (trackPoints[index + 1].posY - trackPoints[index].posY) *
                        (car.posX - trackPoints[index].posX) < 0) {
            if (car.trackIndex == 0) {
                car.trackIndex = trackLength;
                car.lap--;
            }
            car.trackIndex -= 2;
        }
    }

    /**
     * Runs one frame for the computer car and does nothing once it has crashed. It sets the
     * rotation from the car's own angles, transforms its next pair into carPoints 4–7 and its
     * current pair into 0–3 (both needed before clipCarPoints pairs slots i and i+4), then clips,
     * chooses keys, applies physics and advances the index. It overwrites rotationMatrix,
     * carPoints and keyState.
     */
    private void updateRacer() {// atualizar corrida
        if (League.raceState.crashed) {
            return;
        }
        computeRotation(League.raceState);
        short nextIdx = (short)(League.raceState.trackIndex + 2);
        if (nextIdx >= trackLength) {
            nextIdx = 0;
        }
        transformTrackPoints(League.raceState, nextIdx, carPoints, 4);
        transformTrackPoints(League.raceState, League.raceState.trackIndex, carPoints, 0);
        clipCarPoints();
        updateCarSide();
        updateCarPhysics(League.raceState);
        advanceTrackIndex(League.raceState);
    }

    /**
     * Drops the player car 6 units per 125 ms frame under "DROP TO START", then sets it exactly
     * 120 above the mean height of its current pair. While falling the car sways, with bounce
     * reused as an angle, and is turned toward the track; with autoUpdate the computer car keeps
     * racing meanwhile.
     */
    private void runIntro(boolean autoUpdate) {
        long nextFrame = 0;
        playerCar.bounce = 0;
        do {
            keyState = this.getKeyStates();
            playerCar.posZ -= 6;
            drawHorizon();
            runPhysicsStep((byte) 72);
            drawScene();
            graphics.setColor(0xffffff);
            graphics.drawString("DROP TO START", centerX,
            font.getHeight(), Graphics.HCENTER | Graphics.TOP);
            playerCar.sparking = false;
            this.flushGraphics();
            // When both edges of the pair ahead are behind the camera (negative depth), the
            // heading turns by 1440, a quarter of the 5760 wrap.
            if (carPoints[4].posY < 0 && carPoints[5].posY < 0) {
                playerCar.heading += 1440;
            }
            // Otherwise, while 16*(x0 + x1)/(depth + 1) of the pair ahead is non-zero, the heading
            // moves 16 toward that pair's side; e.g. an x sum of 10 at depth 100 gives 1. The ++
            // also changes the stored depth.
            if ((carPoints[4].posX + carPoints[5].posX << 4) /
                    ++carPoints[4].posY != 0) {
                playerCar.heading += (carPoints[4].posX + carPoints[5].posX > 0) ?
                    16 : -16;
                playerCar.heading %= 5760;
                short sineIdx = (short)(Math.abs(playerCar.heading) >> 4);
                playerCar.sinHeading = League.sineTable[sineIdx];
                playerCar.cosHeading = (byte)((playerCar.heading < 0) ? -League.cosineTable[sineIdx] :
                    League.cosineTable[sineIdx]);
            }
            if (autoUpdate) {
                updateRacer();
            }
            // bounce serves as an angle from 0 to 359 here; roll = cosine entry >> 4, so a table
            // value of 127 gives a roll of 7.
            playerCar.bounce += 8;
            playerCar.bounce %= 360;
            playerCar.roll = (short)(League.cosineTable[playerCar.bounce] >> 4);
            short rollAbs = (short)(Math.abs(playerCar.roll));
            playerCar.sinTilt = League.sineTable[rollAbs];
            playerCar.cosTilt = (byte)((playerCar.roll < 0) ? -League.cosineTable[rollAbs] : League.cosineTable[rollAbs]);
            while (System.currentTimeMillis() < nextFrame);
            nextFrame = System.currentTimeMillis() + 125L;
        } while (playerCar.posZ > (trackPoints[playerCar.trackIndex].heading +
                trackPoints[playerCar.trackIndex + 1].heading >> 1) + 80 + 40);
        playerCar.posZ = (short)((trackPoints[playerCar.trackIndex].heading +
        trackPoints[playerCar.trackIndex + 1].heading >> 1) + 80 + 40);
    }

    /**
     * Raises the player car 20 units per frame until it is 300 above the mean height of its
     * current pair. It then slides toward that pair's midpoint by an eighth of the remaining x and
     * y distance per frame, until it is within 8 units on both axes. Tilt is held level and the
     * scene is redrawn every 125 ms.
     */
    private void runCountdown() {
        long nextFrame = 0;
        short midX = (short)(trackPoints[playerCar.trackIndex].posX +
        trackPoints[playerCar.trackIndex + 1].posX >> 1);
        short midY = (short)(trackPoints[playerCar.trackIndex].posY +
        trackPoints[playerCar.trackIndex + 1].posY >> 1);
        short targetZ = (short)(300 + (trackPoints[playerCar.trackIndex].heading +
        trackPoints[playerCar.trackIndex + 1].heading >> 1));
        do {
            playerCar.roll = 0;
            playerCar.sinTilt = 127;
            playerCar.cosTilt = 0;
            if (playerCar.posZ < targetZ) {
                playerCar.posZ += 20;
            } else {
                // Shift binds looser than minus, so this adds (midY - posY) / 8 rounded down: a
                // gap of 800 moves 100, then 87.
                playerCar.posY += midY - playerCar.posY >> 3;
                playerCar.posX += midX - playerCar.posX >> 3;
            }
            keyState = this.getKeyStates();
            drawHorizon();
            playerCar.sparking = false;
            runPhysicsStep((byte) 72);
            drawScene();
            this.flushGraphics();
            while (System.currentTimeMillis() < nextFrame);
            nextFrame = System.currentTimeMillis() + 125L;
        } while ((playerCar.posZ < targetZ) || (Math.abs(playerCar.posY - midY) > stripeSize) ||
                (Math.abs(playerCar.posX - midX) > stripeSize));
    }

    /**
     * Runs one race against League.raceState. After setting up both cars, the preview and the
     * fly-in, it repeats attempts until there is a result. Each attempt drops the car in, drives
     * until it lands on the ground, crashes or either car completes lapCount laps, then plays the
     * end animation. Returns -1 if the Menu command was used, otherwise 1 after FIRE.
     */
    private byte runRace() {
        // Start values for both cars: the start fields go to League.raceState and the alt fields
        // to playerCar below.
        RaceSetup setup = new RaceSetup((short) -7000, (short) -2250,
                (short) 0, (byte) 127, (byte) 0,
                (short) -7600, (short) -2250, (short) 0, (byte) 127, (byte) 0);
        long nextFrame = 0;
        // The horizon triangle spans the full canvas width; drawHorizon reads these two x values
        // every frame.
        shadowTriangle.x1 = 0;
        shadowTriangle.x3 = this.getWidth();
        // Fixes the track at 392 entries (196 pairs). The computer car starts on the last pair
        // with lap -1, so its first pass over the start makes lap 0.
        trackLength = 392;
        League.raceState.trackIndex = (short)(trackLength - 2);
        // The computer car starts resting at its pair's first-edge height plus 80, the ground
        // height.
        League.raceState.posZ = (short)(trackPoints[League.raceState.trackIndex].heading + 80);
        League.raceState.spin = 0;
        League.raceState.roll = 0;
        League.raceState.sinPitch = 127;
        League.raceState.cosPitch = 0;
        League.raceState.sinTilt = 127;
        League.raceState.cosTilt = 0;
        League.raceState.onTrack = true;
        League.raceState.sparking = false;
        League.raceState.speed = 0;
        League.raceState.bounce = 0;
        League.raceState.lap = -1;
        League.raceState.posX = setup.startX;
        League.raceState.posY = setup.startY;
        League.raceState.heading = setup.startHeading;
        League.raceState.sinHeading = setup.startSin;
        League.raceState.cosHeading = setup.startCos;
        // The preview renders with runPhysicsStep, which reads raceState, so raceState is filled
        // in first.
        chooseStartAngle();
        // The player shares the computer car's starting pair; the position and heading from
        // chooseStartAngle are replaced here.
        playerCar.trackIndex = League.raceState.trackIndex;
        playerCar.posX = setup.altX;
        playerCar.posY = setup.altY;
        playerCar.heading = setup.altHeading;
        playerCar.sinHeading = setup.altSin;
        playerCar.cosHeading = setup.altCos;
        playerCar.posZ = 80;
        playerCar.spin = 0;
        playerCar.sinPitch = 127;
        playerCar.cosPitch = 0;
        playerCar.onTrack = false;
        playerCar.lap = -1;
        runCountdown();
        boolean autoUpdate = false, raceActive;
        do {
            keyState = this.getKeyStates();
            // Each attempt starts with the drop. From the second attempt on, autoUpdate keeps the
            // computer car racing while the player falls.
            runIntro(autoUpdate);
            playerCar.crashed = false;
            playerCar.speed = 2;
            playerCar.bounce = 0;
            do {
                // exitRequested is set by commandAction and checked once per frame.
                if (exitRequested) {
                    return -1;
                }
                keyState = this.getKeyStates();
                // FIRE pauses the game: it waits for release, then for any key.
                if ((keyState & FIRE_PRESSED) != 0) {
                    League.drawOutlinedText(graphics, centerX, font.getHeight() * 4,
                    "PAUSE !", 0xffffff);
                    this.flushGraphics();
                    while (this.getKeyStates() != 0);
                    while (this.getKeyStates() == 0);
                }
                // Frame order matters. Rendering comes first, because drawScene needs the pair
                // that runPhysicsStep leaves in carPoints. Next comes the player's physics with
                // the player's keys and carPoints, and only then updateRacer, which overwrites
                // keyState, carPoints and rotationMatrix for the computer car.
                drawHorizon();
                runPhysicsStep((byte) 40);
                drawScene();
                this.flushGraphics();
                updateCarPhysics(playerCar);
                updateRacer();
                advanceTrackIndex(playerCar);
                while (System.currentTimeMillis() < nextFrame);
                nextFrame = System.currentTimeMillis() + 125L;
            } while ((playerCar.posZ > 80) && (playerCar.crashed == false) &&
            (playerCar.lap < lapCount) &&
            (League.raceState.lap < lapCount));
            // End animation: 12 cloud images start 10 to 49 pixels below groundLine in 16.16 fixed
            // point, spread over 100 pixels around the centre.
            Spark[] confetti = new Spark[3 * segmentStep];
            for (byte confettiIndex = 0; confettiIndex < 3 * segmentStep; confettiIndex++) {
                confetti[confettiIndex] = new Spark();
                confetti[confettiIndex].posY =
                groundLine + 10 + random.nextInt(40) << 16;
                confetti[confettiIndex].velY = -1280;
                confetti[confettiIndex].posX =
                (short)(centerX + (100 - cloudImage.getWidth()) / 2 - random.nextInt(100));
            }
            // With keyState 0 the player's car runs without input. Clouds move only once the
            // player is on the ground: they rise, slow by 200 per frame while above groundLine
            // plus half a cloud's height, and the loop lasts while any cloud speed is under 1280
            // or sparks are flying.
            do {
                keyState = 0;
                drawHorizon();
                runPhysicsStep((byte) 40);
                raceActive = false;
                if (playerCar.posZ <= 80) {
                    for (byte confettiIndex = 0; confettiIndex < 3 * segmentStep;
                            confettiIndex++) {
                        confetti[confettiIndex].posY += confetti[confettiIndex].velY << 8;
                        if (confetti[confettiIndex].posY <
                                (groundLine + (cloudImage.getHeight() >> 1)) << 16) {
                            confetti[confettiIndex].velY += 200;
                        }
                        if (confetti[confettiIndex].velY < 1280) {
                            raceActive = true;
                        }
                        graphics.drawImage(cloudImage,
                        confetti[confettiIndex].posX,
                        confetti[confettiIndex].posY >> 16,
                        Graphics.LEFT | Graphics.TOP);
                    }
                }
                drawScene();
                updateCarPhysics(playerCar);
                updateRacer();
                if (playerCar.crashed) {
                    League.drawOutlinedText(graphics, centerX, font.getHeight() << 1, "WRECK !",
                    0xffffff);
                }
                this.flushGraphics();
                while (System.currentTimeMillis() < nextFrame);
                nextFrame = System.currentTimeMillis() + 125L;
            } while ((raceActive) || (playerCar.sparking));
            // Later attempts keep the computer car moving during the drop; autoUpdate is cleared
            // only when the race has a result, which ends the attempts loop.
            autoUpdate = true;
            // A player crash ends the race in the computer car's favour by setting its lap count
            // to lapCount.
            if (playerCar.crashed) {
                League.raceState.lap = lapCount;
            }
            // If the computer car crashed, only LAPS OVER is shown (when the player did not crash)
            // and no score changes. Otherwise fewer laps loses and a tie or more wins; the
            // winner's slot gains 2 in flags (the SCORE column) and both slots' index (RACED)
            // rises by one.
            if ((playerCar.lap >= lapCount) || (League.raceState.lap >= lapCount)) {
                if (League.raceState.crashed) {
                    if (playerCar.crashed == false) {
                        League.drawOutlinedText(graphics, centerX, font.getHeight() * 3,
                        "LAPS OVER", 0xffffff);
                    }
                } else {
                    if (playerCar.lap < League.raceState.lap) {
                        League.drawOutlinedText(graphics, centerX, font.getHeight() * 3,
                        "RACE LOST", 0xffffff);
                        League.opponents[League.targetSlot].flags += 2;
                    } else {
                        League.drawOutlinedText(graphics, centerX, font.getHeight() * 3,
                        "RACE WON!", 0xffffff);
                        League.opponents[League.currentSlot].flags += 2;
                    }
                    League.opponents[League.targetSlot].index++;
                    League.opponents[League.currentSlot].index++;
                }
                autoUpdate = false;
            }
            this.flushGraphics();
            System.gc();// limpar RAM
            // Puts the player 300 above the midpoint of its current pair, ready for the next
            // attempt.
            playerCar.posX = (short)(trackPoints[playerCar.trackIndex].posX +
            trackPoints[playerCar.trackIndex + 1].posX >> 1);
            playerCar.posY = (short)(trackPoints[playerCar.trackIndex].posY +
            trackPoints[playerCar.trackIndex + 1].posY >> 1);
            playerCar.posZ =
            (short)(300 + (trackPoints[playerCar.trackIndex].heading +
            trackPoints[playerCar.trackIndex + 1].heading >> 1));
        } while (autoUpdate);
        while ((this.getKeyStates() & FIRE_PRESSED) == 0);
        // Reached only after FIRE is pressed on the final screen.
        return 1;
    }

    /**
     * Edits the 10-cell name of League.opponents[currentSlot] in place. UP and DOWN cycle the
     * letter under the cursor, LEFT and RIGHT move the cursor with wrap-around, each press beeps
     * and waits for release, and FIRE accepts. The name is then centred in the 10 cells.
     */
    public void enterPlayerName() {
        graphics.setColor(0x804020);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        League.fillPanel(graphics,
        viewWidth -
        font.stringWidth("MMMMMMMMMMMM") >> 1,
        50, font.stringWidth("MMMMMMMMMMMM"),
        numberImage.getHeight() + 4 * font.getHeight());
        graphics.drawImage(numberImage,
        centerX,
        60,
        Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("ENTER NAME:", centerX,
        font.getHeight(), Graphics.HCENTER | Graphics.TOP);
        League.drawOkButton(graphics, font, centerX, viewHeight - 4);
        // A space is shown and cycled as '[', the character after 'Z', while the stored cell keeps
        // a real space.
        byte cursor = 0,
        letter = League.opponents[League.currentSlot].cells[cursor];
        do {
            // '[' representa o espaço durante a edição
            if (letter == 32) {
                letter = '[';
            }
            League.opponents[League.currentSlot].cells[cursor] = letter;
            if (letter == '[') {
                League.opponents[League.currentSlot].cells[cursor] = 32;
            }
            graphics.setColor(0x0000ad);
            graphics.fillRect(
            viewWidth -
            font.stringWidth("MMMMMMMMMM") >> 1, 90, font.stringWidth("MMMMMMMMMM"),
            font.getHeight() + 1);
            graphics.setColor(0xffffff);
            String text = new String(League.opponents[League.currentSlot].cells);
            graphics.drawString(text, centerX, 90, Graphics.HCENTER | Graphics.TOP);
            // The underline starts at the left end of the centred string plus the width of the
            // text before the cursor, so it sits under the current cell.
            int textX = centerX - (font.stringWidth(text) >> 1) + font.stringWidth(
                    text.substring(0, cursor));
            graphics.drawLine(textX,
            90 + font.getHeight(), textX + font.charWidth(text.charAt(cursor)) - 1,
            90 + font.getHeight());
            this.flushGraphics();
            do {
                keyState = this.getKeyStates();
            } while (keyState == 0);
            try{
                // Plays a short tone (note 80, 100 ms, volume 100) on each press; any failure to
                // play is ignored.
                Manager.playTone(80, 100, 100);
            } catch(Exception e) {
            }
            while (this.getKeyStates() != 0);
            // UP runs A to Z, then '[', then back to A; DOWN runs the other way, wrapping from
            // below A to '['.
            if ((keyState & UP_PRESSED) != 0) {
                letter++;
                if (letter == 92) {
                    letter = 'A';
                }
            }
            if ((keyState & DOWN_PRESSED) != 0) {
                letter--;
                if (letter == '@') {
                    letter = '[';
                }
            }
            if ((keyState & LEFT_PRESSED) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = 9;
                }
                letter = League.opponents[League.currentSlot].cells[cursor];
            }
            if ((keyState & RIGHT_PRESSED) != 0) {
                cursor++;
                if (cursor > 9) {
                    cursor = 0;
                }
                letter = League.opponents[League.currentSlot].cells[cursor];
            }
        } while ((keyState & FIRE_PRESSED) == 0);
        // centraliza o nome digitado
        Checkpoint nameCopy = League.opponents[League.currentSlot].copy();
        // The copy keeps the edited letters while the live cells are reset to spaces.
        for (letter = 0; letter < 10; letter++) {
            League.opponents[League.currentSlot].cells[letter] = 32;
        }
        // Cells below 'A' count as blank, so the first and last letters bound the name, which is
        // copied to start at (10 - length) / 2. Example: letters in cells 2–4 start at 3. An
        // all-blank name gives start 10 and end -1, so nothing is copied.
        byte start;
        for (start = 0; (start < 10) && (nameCopy.cells[start] < 'A'); start++);
        byte end;
        for (end = 9; end >= 0 && nameCopy.cells[end] < 'A'; end--);
        byte dest = (byte)(10 - (end - start + 1) >> 1);
        for (; start <= end; start++) {
            League.opponents[League.currentSlot].cells[dest] = nameCopy.cells[start];
            dest++;
        }
    }

    /**
     * Shows both names, the division (three slots each), the race number, and the track name
     * picked by the low four bits of League.flags.
     */
    private void drawRaceTitle() {
        graphics.setColor(0x804020);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        // The panel is the versus string's width plus 4 pixels, centred; the two face images sit a
        // quarter of that width either side of the centre.
        String versus = new String(League.opponents[League.currentSlot].cells) + " vs " +
        new String(League.opponents[League.targetSlot].cells);
        League.fillPanel(graphics, viewWidth -
        font.stringWidth(versus) - 4 >> 1,
        43,
        font.stringWidth(versus) + 4,
        46);
        graphics.drawString(versus,
        centerX,
        86,
        Graphics.HCENTER |
        Graphics.BASELINE);
        graphics.drawImage(numberImage,
        centerX - (font.stringWidth(versus) >> 2),
        50,
        Graphics.HCENTER | Graphics.TOP);
        graphics.drawImage(opponentNumberImage,
        centerX + (font.stringWidth(versus) >> 2),
        50,
        Graphics.HCENTER | Graphics.TOP);
        League.drawOkButton(graphics, font, centerX, viewHeight - 4);
        graphics.drawString(("DIVISION " + Integer.toString(League.currentSlot / 3 + 1)),
        centerX, 10,
        Graphics.HCENTER | Graphics.TOP);
        // The race number is (flags >> 3) + (flags & 1) + 3; e.g. flags 9 gives 1 + 1 + 3 = 5.
        graphics.drawString("RACE " +
        Integer.toString((League.flags >> 3) + (League.flags & 1) + 3) + " OF 6",
        centerX, 28,
        Graphics.HCENTER | Graphics.TOP);
        String trackNames[] = {"   SKY  JUMP   ", "  DRAW BRIDGE  ", "   HIGH JUMP   ",
            "ROLLER  COASTER", "STEPPING STONES",
            "   BIG  RUMP   ", "  LITTLE RUMP  ", "   HUMP BACK   "};
        graphics.drawString("TRACK:", centerX,
        93,
        Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(trackNames[League.flags & 0xf],
        centerX,
        93 + font.getHeight(), Graphics.HCENTER | Graphics.TOP);
        this.flushGraphics();
    }

    /**
     * Shows the current division's three entries with name, index under RACED and flags under
     * SCORE, then waits for release and FIRE.
     */
    private void drawRaceResults() {// tabela de pontuação
        // 0x806020 - 0x2000 is 0x804020, the same brown as the other screens.
        graphics.setColor(0x806020 - 0x2000);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        League.fillPanel(graphics, 3, 47, 122, 10 * (font.getHeight() >> 1));
        League.drawOkButton(graphics, font, centerX, viewHeight - 4);
        int division = League.currentSlot / 3;
        graphics.drawString(("DIVISION " + Integer.toString(division + 1)),
        centerX, 18,
        Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("RACED SCORE", 124,
        48,
        Graphics.RIGHT | Graphics.TOP);
        // Runs from division*3 up to the next multiple of 3, with row % 3 choosing the text line;
        // e.g. currentSlot 4 shows entries 3–5.
        int row = division * 3;
        do {
            graphics.drawString(new String(League.opponents[row].cells),
            12,
            48 + font.getHeight() +
            row % 3 * font.getHeight(),
            Graphics.LEFT | Graphics.TOP);
            graphics.drawString(Integer.toString(League.opponents[row].index),
            78,
            48 + font.getHeight() +
            row % 3 * font.getHeight(),
            Graphics.LEFT | Graphics.TOP);
            graphics.drawString(Integer.toString(League.opponents[row].flags),
            108,
            48 + font.getHeight() +
            row % 3 * font.getHeight(),
            Graphics.LEFT | Graphics.TOP);
            row++;
        } while (row % 3 != 0);
        this.flushGraphics();
        while (this.getKeyStates() != 0);
        while ((this.getKeyStates() & FIRE_PRESSED) == 0);

    }

    /**
     * Lists the three names of the current division and the three of the next, entries division*3
     * to division*3 + 5. The cap at 2 keeps the upper table at DIVISION 3 or lower. Example:
     * currentSlot 4 shows entries 3–5 as DIVISION 2 and 6–8 as DIVISION 3.
     */
    private void drawDivisionTable() {// mostra a divisão atual e a seguinte
        graphics.setColor(0x804020);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        League.fillPanel(graphics, 14, 19, 100,
        7 * (font.getHeight() >> 1));
        League.fillPanel(graphics, 14, 80, 100,
        7 * (font.getHeight() >> 1));
        League.drawOkButton(graphics, font, centerX, viewHeight - 4);
        int division = League.currentSlot / 3;
        if (division > 2) {
            division = 2;
        }
        graphics.drawString(("DIVISION " + Integer.toString(division + 1)),
        centerX, 6,
        Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(("DIVISION " + Integer.toString(division + 2)),
        centerX,
        67,
        Graphics.HCENTER | Graphics.TOP);
        int row = division * 3, topLine = 0;
         while (topLine < 3) {
            graphics.drawString(new String(League.opponents[row].cells),
            centerX,
            21 +
            topLine * font.getHeight(),
            Graphics.HCENTER | Graphics.TOP);
            topLine++;
            row++;
        }
        int bottomLine = 0;
        while (bottomLine < 3) {
            graphics.drawString(new String(League.opponents[row].cells),
            centerX,
            82 +
            bottomLine *
            font.getHeight(),
            Graphics.HCENTER | Graphics.TOP);
            bottomLine++;
            row++;
        }
        this.flushGraphics();
        while (this.getKeyStates() != 0);
        while ((this.getKeyStates() & FIRE_PRESSED) == 0);
    }

    /**
     * Runs title, race, results and division changes, saving after each race until League.flags
     * reaches 24. Returns -1 on menu exit, 0 when League.raceState.crashed is set after a race,
     * and 1 when the loop ends.
     */
    public byte playGame() {
        // The Menu command is attached only here, so exitRequested can only be set while playGame
        // is running.
        this.addCommand(menuCommand);
        this.setCommandListener(this);
        do {
            // The title screen and opponent face are skipped when League.raceState.crashed is
            // already set on entry.
            if (League.raceState.crashed == false) {
                try {
                    // The face image file is chosen by the opponent's kind, e.g. kind 3 loads
                    // o3.png; on an IOException the field keeps whatever it held before.
                    opponentNumberImage =
                    MultiME.createImage("/TalnoVio/Images/o" +
                    Integer.toString(League.opponents[League.targetSlot].kind) + ".png",
                    "TalnoVio.g");
                } catch (IOException ioException) {
                }
                drawRaceTitle();
                while (this.getKeyStates() != 0);
                while ((this.getKeyStates() & FIRE_PRESSED) == 0);
            }
            try {
                // Every race loads the same map image and track data.
                trackImage = MultiME.createImage("/TalnoVio/Images/r6.png", "TalnoVio.g");
            } catch (IOException ioException) {
            }
            loadTrack("/RacerDemo/Data/r6");
            // A Menu exit inside the race leaves the season at once with -1.
            if (runRace() < 0) {
                return -1;
            }
            if (League.raceState.crashed) {
                return 0;
            }
            // League.sortGroup runs before the results table. The save comes last, after any
            // division change triggered by advancePhase.
            League.sortGroup();
            drawRaceResults();
            if (League.advancePhase()) {
                League.rebalanceGroups();
                drawDivisionTable();
                League.randomizeLeaders();
            }
            League.saveGame();
        } while (League.flags < 24);
        return 1;
    }

    public void showChampion() {// mostra a mensagem quando você vence o jogo.
        // Shows a black screen with the centred cup and two messages and saves. It waits for
        // release, a press and another release, so it returns only once the key is let go.
        graphics.setColor(0);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        try {
            Image cupImage =
                MultiME.createImage("/TalnoVio/images/cup.png", "TalnoVio.g");
            graphics.drawImage(cupImage,
            centerX,
            viewHeight >> 1,
            Graphics.HCENTER | Graphics.VCENTER);
        } catch (IOException ioException) {
        }
        graphics.setColor(0xffffff);
        graphics.drawString("CONGRATULATION !", centerX,
        font.getHeight(), Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("YOU ARE CHAMPION !", centerX,
        viewHeight - font.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
        this.flushGraphics();
        League.saveGame();
        while (this.getKeyStates() != 0);
        while (this.getKeyStates() == 0);// desaparecer a mensagem no final.
        while (this.getKeyStates() != 0);
    }

    public void commandAction(Command command, Displayable displayable) {
        // MultiME.previewCommandAction gets the first chance at every command; only commands it
        // leaves go on to the Menu check.
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }
        if (command == menuCommand) {
            exitRequested = true;
        }
    }

    public static void staticClinitSuperClone() {
        // Repeats the static initializer's classLoaded report under TalnoVio.g, the key passed to
        // every image and resource load here.
        MultiME.classLoaded("TalnoVio.g");
    }

    public static void staticSuperCleaningRoutine() {
    }

    /**
     * Projected slice edges: 2 and 3 hold the current slice's two edges (raised point as the first
     * vertex, ground point as the second), and 0 and 1 the previous slice; third vertices are set
     * per polygon.
     */
    private Triangle[] wheelTriangles;
    private Random random;
    /**
     * The player's car, whose position and angles define the camera for all rendering.
     */
    private Car playerCar;
    private Graphics graphics;
    /**
     * An absolute point ahead of the computer car, set by runPhysicsStep and read by
     * updateCarSide.
     */
    private TrackPoint carCenter;
    private Image numberImage;
    private Image carImage;
    private Image leftLeanImage;
    private Image leftTurnImage;
    private Image rightLeanImage;
    private Image rightTurnImage;
    private Image steerLeftImage;
    private Image wheelRightImage;
    private Image cloudImage;
    private Image wheelLeftImage;
    private Image trackImage;
    private Image steerRightImage;
    private final int originX;
    /**
     * The x of the right wheel image and the start x of right-hand sparks.
     */
    private final int opponentX;
    private int viewHeight;
    /**
     * Resting row of the wheel images; maxLaneY and minLaneY bound it by plus and minus
     * stripeSize.
     */
    private short laneY;
    private short maxLaneY;

    private short minLaneY;

    private final short lateralLimit;
    private final short maxDistance;
    private final short hoverHeight;
    private byte[] rotationMatrix;
    /**
     * The screen row just above the car image; spark and cloud motion is measured against it.
     */
    private int groundLine;
    /**
     * Particles of the burst started by steerCar and moved by drawScene, with y in 16.16 fixed
     * point.
     */
    private Spark[] sparks;

    private final byte stepHeight;
    private final byte turnRate;
    private final byte lapFactor;
    private final byte finishDistance;
    private Image opponentNumberImage;
    private final int viewWidth;
    /**
     * Key bits for the car being updated: the player's polled keys, replaced by updateCarSide
     * during updateRacer.
     */
    private int keyState;
    /**
     * 128; drawHorizon uses half of it for the tilt amplitude and all of it as the wedge's corner
     * x.
     */
    private final short viewDepth;
    private final short edgeGap;
    /**
     * maxOffset << 5 = 4000 is the largest depth at which the opponent is drawn.
     */
    private final short maxOffset;
    private final byte particleCount;
    private final byte segmentStep;
    private final byte lapCount;
    private final byte restHeight;
    /**
     * 8, used as the wheel-row clamp, the probe step in chooseStartAngle, the stripe bit for track
     * colours and the arrival tolerance in runCountdown.
     */
    private final byte stripeSize;
    private final byte gridStep;
    private Font font;
    private final int centerX;
    /**
     * Screen row of the perspective centre: heights project above it and the sky line is measured
     * from it.
     */
    private short horizonY;
    /**
     * Number of trackPoints entries in use, fixed at 392 by runRace; every index wrap compares
     * against it.
     */
    private short trackLength;
    /**
     * The horizon wedge; x1 and x3 are set once in runRace, the rest every frame in drawHorizon.
     */
    private Triangle shadowTriangle;
    private TrackPoint[] carPoints;
    private TrackPoint[] trackPoints;
    /**
     * Five points of the computer car's model relative to the player, rebuilt in each
     * runPhysicsStep.
     */
    private TrackPoint[] cornerPoints;
    /**
     * Set by commandAction and polled by runRace's frame loop.
     */
    private boolean exitRequested = false;
    static {
        // Reports the class as loaded to MultiME under TalnoVio.g, the key used by every resource
        // load here.
        MultiME.classLoaded("TalnoVio.g");
    }
}
