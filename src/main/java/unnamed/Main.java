package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * The game: a race against time on a road with traffic in both lanes. Cars ahead in the right
 * lane are passed for points; in the left lane, against the oncoming cars, a bonus builds up while
 * driving fast and is scored on the way back to the right lane. The states are RacingMidlet's: 0
 * the title, 3 the race, 1 the time bonus at the finish, 4 the level passed, 2 the game over.
 */
public class Main extends RacingMidlet {
    public static Main instance;
    private static Random generator;
    /**
     * 1 while a level is played, 0 on the title.
     */
    public int gameMode;
    public Track track;
    public Vehicle player;
    /**
     * Same-direction cars in the right lane, then oncoming cars in the left lane.
     */
    public Vehicle[] traffic;
    public SpriteFrame[] playerFrames;
    public SpriteFrame[] rearFrames;
    public SpriteFrame[] frontFrames;
    /**
     * The roadside things of the level in order along the road, after an empty head node; id is
     * the segment (32768 long) they stand at, startTime their kind for TrackPoint.draw, weight
     * their place across the road.
     */
    public ListNode roadside;
    private ListNode firstVisible;
    private TrackPoint[] slices = new TrackPoint[32];
    private TrackPoint marker = new TrackPoint();
    private SpriteFrame[][] shapes = new SpriteFrame[16][1];
    private Vehicle[] drawOrder;
    public int score;
    public int laneBonus;
    public int levelBonus;
    public int highScore;
    public int bestLevel;
    public int cameraX;
    public int cameraY;

    public static final int CAMERA_DISTANCE = 16384;
    public static final int CAMERA_HEIGHT = 12288;
    public static final int START = 65536;
    public static final int LANE = 9000;
    public static final int FAST = 51200;
    public static final int PASS_POINTS = 100;
    public static final int SECOND_POINTS = 100;
    private static final int[] KINDS = { 0x107, 0x109, 0x10d, 0x108, 0x10c, 0x10f };

    static {
        MultiME.classLoaded("Main");
        generator = new Random();
    }

    public Main() {
        instance = this;
        for (int i = this.slices.length - 1; i >= 0; --i) {
            this.slices[i] = new TrackPoint();
        }
    }

    public static int random() {
        return generator.nextInt() >>> 1;
    }

    /**
     * Loads the best score and level, and draws the cars of the model in all their frames: the
     * player's leaning from left to right, the others from near to far, from behind and from the
     * front.
     */
    public void initGame() {
        String stored = this.loadString("", null);
        if (stored != null) {
            String[] parts = RacingMidlet.split(stored, '|');
            this.highScore = Integer.parseInt(parts[0]);
            this.bestLevel = Integer.parseInt(parts[1]);
        }
        CamaroModel model = new CamaroModel(this);
        short[] texture = this.shadeTexture(model);
        this.playerFrames = new SpriteFrame[7];
        this.rearFrames = new SpriteFrame[10];
        this.frontFrames = new SpriteFrame[10];
        for (int i = 0; i < 7; ++i) {
            this.playerFrames[i] = this.renderCar(model, texture, 12 * i - 36, CAMERA_DISTANCE);
            this.setLoadProgress((i + 1) * 100 / 27);
        }
        for (int i = 0; i < 10; ++i) {
            // the middle of the distances that Vehicle.draw shows frame i for
            int depth = 10240 + FixedMath2.asinFixed((2 * i + 1) * 4096 / 19) * 245760 / 12868;
            this.rearFrames[i] = this.renderCar(model, texture, 0, depth);
            this.frontFrames[i] = this.renderCar(model, texture, 180, depth);
            this.setLoadProgress((9 + 2 * i) * 100 / 27);
        }
    }

    /**
     * Row 0 of the 64x64 texture holds each triangle's colour, darker the more it faces sideways.
     */
    private short[] shadeTexture(ModelBase model) {
        short[] texture = new short[4096];
        for (int t = model.indexData.length / 3 - 1; t >= 0; --t) {
            int a = model.indexData[3 * t], b = model.indexData[3 * t + 1], c = model.indexData[3 * t + 2];
            int ax = model.vertexX[b] - model.vertexX[a], ay = model.vertexY[b] - model.vertexY[a];
            int az = model.vertexZ[b] - model.vertexZ[a];
            int bx = model.vertexX[c] - model.vertexX[a], by = model.vertexY[c] - model.vertexY[a];
            int bz = model.vertexZ[c] - model.vertexZ[a];
            int nx = Math.abs(ay * bz - az * by), ny = Math.abs(az * bx - ax * bz), nz = Math.abs(ax * by - ay * bx);
            int shade = ny >= nx && ny >= nz ? model.shadeStart
                    : nx >= nz ? model.shadeEnd : model.shadeStart + model.shadeEnd >> 1;
            int color = 0xf000;
            for (int k = 0; k < 3; ++k) {
                color |= ((model.colorData[3 * t + k] & 255) * shade / 100 >> 4) << 8 - 4 * k;
            }
            texture[t] = (short) color;
        }
        return texture;
    }

    /**
     * Draws the model turned by yaw degrees, seen from 25 degrees above, as big as at depth, into
     * a transparent image; the frame's point is the model's middle at the bottom of the image.
     */
    private SpriteFrame renderCar(ModelBase model, short[] texture, int yaw, int depth) {
        int count = model.vertexX.length;
        int[] xs = new int[count];
        int[] ys = new int[count];
        int[] depths = new int[count];
        int sin = FixedMath2.sinTurns(yaw << 12), cos = FixedMath2.cosTurns(yaw << 12);
        int viewSin = FixedMath2.sinTurns(25 << 12), viewCos = FixedMath2.cosTurns(25 << 12);
        // the model is 64 wide, a car 8192
        int pixels = (8192 << Scale.shift - 2) / depth;
        int minX = 0, maxX = 0, minY = 0, maxY = 0;
        for (int i = 0; i < count; ++i) {
            int x = model.vertexX[i] * cos + model.vertexZ[i] * sin >> 12;
            int z = model.vertexZ[i] * cos - model.vertexX[i] * sin >> 12;
            xs[i] = x * pixels >> 6;
            ys[i] = -((model.vertexY[i] * viewCos + z * viewSin >> 12) * pixels >> 6);
            depths[i] = z * viewCos - model.vertexY[i] * viewSin;
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        int w = maxX - minX + 1, h = maxY - minY + 1;
        short[] buffer = new short[w * h];
        int triangles = model.indexData.length / 3;
        boolean[] drawn = new boolean[triangles];
        // the farthest triangle first
        for (int n = triangles; n > 0; --n) {
            int far = -1, farDepth = 0;
            for (int t = 0; t < triangles; ++t) {
                int d = depths[model.indexData[3 * t]] + depths[model.indexData[3 * t + 1]]
                        + depths[model.indexData[3 * t + 2]];
                if (!drawn[t] && (far < 0 || d > farDepth)) {
                    far = t;
                    farDepth = d;
                }
            }
            drawn[far] = true;
            int a = model.indexData[3 * far], b = model.indexData[3 * far + 1], c = model.indexData[3 * far + 2];
            int u = (far << 16) + 0x8000;
            TriangleRasterizer.drawTexturedTriangle(buffer, w, h, texture, xs[a] - minX, ys[a] - minY,
                    xs[b] - minX, ys[b] - minY, xs[c] - minX, ys[c] - minY, u, 0x8000, u, 0x8000, u, 0x8000);
        }
        byte[] png = RacingMidlet.encodePng(buffer, w, h);
        Scale rect = new Scale();
        rect.trimWidth = w;
        rect.trimHeight = h;
        rect.offsetsX = new int[] { -minX };
        rect.offsetsY = new int[] { h >> 1 };
        return new SpriteFrame(Image.createImage(png, 0, png.length), rect);
    }

    /**
     * Level passedCount: a new road, fresh time, the player standing in the right lane, the
     * traffic ahead and the roadside things up to the finish gate. A new game starts the score.
     */
    public void startLevel() {
        if (this.passedCount == 0) {
            this.score = 0;
        }
        this.gameMode = 1;
        this.laneBonus = this.levelBonus = 0;
        this.timeLeft = 45 + 10 * this.passedCount;
        this.track = new Track(this.passedCount);
        this.player = Vehicle.create(this.track, this.playerFrames);
        this.place(this.player, START, LANE);
        this.traffic = new Vehicle[7];
        for (int i = 0; i < this.traffic.length; ++i) {
            boolean sameWay = i < 4;
            this.traffic[i] = Vehicle.createPreview(this.track, sameWay ? this.rearFrames : this.frontFrames,
                    sameWay ? 2048 : -2048, sameWay);
            this.place(this.traffic[i], START + (sameWay ? 49152 + 65536 * i : 65536 + 81920 * (i - 4)),
                    sameWay ? LANE : -LANE);
        }
        this.drawOrder = new Vehicle[this.traffic.length + 1];
        this.roadside = this.firstVisible = new ListNode();
        ListNode last = this.roadside;
        int finish = this.track.getRaceLength() >> 15;
        for (int segment = 3; segment <= finish; segment += 2) {
            ListNode node = new ListNode();
            node.id = segment;
            node.startTime = segment == finish ? 0x300 : KINDS[segment % KINDS.length];
            node.weight = (segment & 2) == 0 ? -28672 : 28672;
            last = last.insertAfter(node);
        }
        this.moveCamera();
    }

    /**
     * Puts a vehicle at trackPos, offset across from the road's centre; a car of the traffic gets
     * a speed of its own and runs at it.
     */
    private void place(Vehicle vehicle, int trackPos, int offset) {
        vehicle.reset(this.track.centerCurve.evaluate(trackPos) + offset, this.track.heightCurve.evaluate(trackPos),
                trackPos);
        vehicle.offset = offset;
        vehicle.active = true;
        if (vehicle != this.player) {
            vehicle.maxPower = vehicle.speed = 30720 + Main.random() % 40960;
        }
    }

    public void update() {
        this.bonusEnabled = this.state != 3;
        if (this.state == 2 && this.frameCount == 0 && this.score > this.highScore) {
            this.highScore = this.score;
            this.saveString("", this.highScore + "|" + this.bestLevel);
        }
        if (this.state == 4 && this.frameCount == 0 && this.passedCount + 1 > this.bestLevel) {
            this.bestLevel = this.passedCount + 1;
            this.saveString("", this.highScore + "|" + this.bestLevel);
        }
        if (this.state <= 0 || this.track == null) {
            this.gameMode = 0;
            return;
        }
        this.player.active = this.state == 3;
        this.player.stopped = !this.player.active;
        this.player.updateWithInput(this.frameTime, this.world);
        for (int i = this.traffic.length - 1; i >= 0; --i) {
            Vehicle car = this.traffic[i];
            car.update(this.frameTime);
            int ahead = car.trackPos - this.player.trackPos;
            if (this.state == 3) {
                this.race(car, ahead);
            }
            if (ahead < -CAMERA_DISTANCE || ahead > 327680) {
                this.place(car, this.player.trackPos + 163840 + Main.random() % 131072,
                        car.facingRight ? LANE : -LANE);
            }
        }
        this.moveCamera();
        if (this.state == 3) {
            int center = this.track.centerCurve.evaluate(this.player.trackPos);
            if (this.player.posX >= center) {
                this.score += this.laneBonus;
                this.laneBonus = 0;
            } else if (this.player.speed >= FAST) {
                this.laneBonus += this.frameTime * (this.player.speed >> 12) / 100;
            } else {
                this.laneBonus = 0;
            }
            if (this.player.trackPos > this.track.getRaceLength()) {
                this.levelBonus = this.timeLeft * SECOND_POINTS;
                this.score += this.levelBonus + this.laneBonus;
                this.laneBonus = 0;
                this.levelLoaded = false;
                this.updateState();
                return;
            }
            for (this.roundCounter += this.frameTime; this.roundCounter >= 1000; this.roundCounter -= 1000) {
                this.tickTimer();
            }
        } else if (this.state == 1 && this.elapsedTime > 2000) {
            this.updateState();
        }
    }

    /**
     * Scores a same-way car that the player has just passed, and crashes the two when they touch:
     * the player is pushed aside and slowed, and loses the lane bonus.
     */
    private void race(Vehicle car, int ahead) {
        if (car.facingRight && ahead <= 0 && car.prevTrackPos > this.player.prevTrackPos) {
            this.score += PASS_POINTS;
        }
        if (this.player.hitTimer <= 0 && Math.abs(ahead) < 14336 && Math.abs(car.posX - this.player.posX) < 7168) {
            int side = car.posX > this.player.posX ? -2048 : 2048;
            this.player.hitTimer = car.hitTimer = 1000;
            this.player.onHit(car, side, (car.facingRight ? car.speed : 0) - this.player.speed >> 1);
            car.onHit(this.player, -side, 0);
            this.laneBonus = 0;
        }
    }

    /**
     * The camera stays CAMERA_DISTANCE behind the player and CAMERA_HEIGHT above the road,
     * halfway between the road's centre and the player.
     */
    private void moveCamera() {
        this.track.cameraPos = this.player.trackPos - CAMERA_DISTANCE;
        this.cameraX = this.track.centerCurve.evaluate(this.track.cameraPos)
                + (this.player.posX - this.track.centerCurve.evaluate(this.player.trackPos) >> 1);
        this.cameraY = this.track.heightCurve.evaluate(this.track.cameraPos) + CAMERA_HEIGHT;
    }

    /**
     * Where the road at trackPos lies on the screen; scale is its depth.
     */
    private void project(TrackPoint point, int trackPos) {
        int depth = trackPos - this.track.cameraPos;
        int half = (this.track.widthCurve.evaluate(trackPos) * 191 >> 8 << Scale.shift - 2) / depth;
        point.distance = trackPos;
        point.scale = depth;
        point.height = this.track.heightCurve.evaluate(trackPos);
        point.centerX = (this.width >> 1)
                + (this.track.centerCurve.evaluate(trackPos) - this.cameraX << Scale.shift - 2) / depth;
        point.baseY = this.height * 2 / 5 + (this.cameraY - point.height << Scale.shift - 2) / depth;
        point.leftX = point.centerX - half;
        point.rightX = point.centerX + half;
    }

    public void paintGame(Graphics g) {
        Font font = Font.getFont(0, 1, 8);
        g.setFont(font);
        if (this.state <= 0 || this.track == null) {
            this.paintBackground(g);
            g.setColor(0xffff00);
            g.drawString("Atomic UGround", this.width >> 1, this.height / 3, 17);
            g.setColor(0xffffff);
            g.drawString("Best score " + this.highScore, this.width >> 1, this.height / 2, 17);
            g.drawString("Best level " + this.bestLevel, this.width >> 1, this.height / 2 + font.getHeight(), 17);
            g.drawString("Press fire", this.width >> 1, this.height * 3 / 4, 17);
            return;
        }
        this.paintRoad(g);
        this.paintRoadside(g);
        this.paintCars(g);
        g.setColor(0xffffff);
        g.drawString("Score " + this.score, 2, 2, 20);
        g.drawString("Time " + this.timeLeft, this.width - 2, 2, 24);
        g.drawString("Level " + (this.passedCount + 1), 2, 2 + font.getHeight(), 20);
        if (this.laneBonus > 0) {
            g.drawString("Bonus " + this.laneBonus, this.width - 2, 2 + font.getHeight(), 24);
        }
        for (int i = this.player.level - 1; i >= 0; --i) {
            g.fillRect(4 + 6 * i, this.height - 6 - 2 * i, 4, 2 + 2 * i);
        }
        String message = this.state == 1 ? "Time bonus " + this.levelBonus
                : this.state == 4 ? "Level passed, press fire"
                : this.state == 2 ? "Time up, game over" : this.elapsedTime < 1500 ? "Go!" : null;
        if (message != null) {
            g.drawString(message, this.width >> 1, this.height / 3, 17);
        }
    }

    /**
     * The road in slices, farther ones first, at fixed places along it so that the stripes keep
     * still: 4096 apart near the camera, up to 16384 apart in the distance. The nearest lies
     * 4096 ahead of the camera, below the screen's bottom.
     */
    private void paintRoad(Graphics g) {
        g.setColor(0x6ab4ff);
        g.fillRect(0, 0, this.width, this.height);
        int count = 0;
        int step = 4096;
        this.project(this.slices[count++], this.track.cameraPos + step);
        int pos = (this.track.cameraPos + 6144) / step * step + step;
        while (count < this.slices.length && pos - this.track.cameraPos < 196608) {
            this.project(this.slices[count++], pos);
            if (pos - this.track.cameraPos >= step << 3 && step < 16384) {
                step <<= 1;
            }
            pos = pos / step * step + step;
        }
        for (int i = count - 1; i > 0; --i) {
            TrackPoint far = this.slices[i];
            TrackPoint near = this.slices[i - 1];
            if (near.baseY <= far.baseY) {
                continue;
            }
            boolean stripe = (far.distance >> 14 & 1) == 0;
            g.setColor(stripe ? 0x2f9a2f : 0x3aa83a);
            g.fillRect(0, far.baseY, this.width, near.baseY - far.baseY);
            this.paintStrip(g, far, near, 9, stripe ? 0xffffff : 0xd02020);
            this.paintStrip(g, far, near, 8, 0x707070);
            if (stripe) {
                this.paintStrip(g, far, near, 0, 0xffffff);
            }
        }
    }

    /**
     * A strip of the road between two slices through the view's triangles: eighths of the road's
     * half-width, or a thin middle line when eighths is 0.
     */
    private void paintStrip(Graphics g, TrackPoint far, TrackPoint near, int eighths, int color) {
        int farHalf = eighths == 0 ? 1 + (far.rightX - far.leftX >> 6) : (far.rightX - far.leftX) * eighths >> 4;
        int nearHalf = eighths == 0 ? 1 + (near.rightX - near.leftX >> 6) : (near.rightX - near.leftX) * eighths >> 4;
        RacingMidlet.renderer.drawTile(g, far.centerX - farHalf, far.baseY, far.centerX + farHalf, far.baseY,
                near.centerX + nearHalf, near.baseY, color);
        RacingMidlet.renderer.drawTile(g, far.centerX - farHalf, far.baseY, near.centerX + nearHalf, near.baseY,
                near.centerX - nearHalf, near.baseY, color);
    }

    /**
     * The roadside things between 8192 and 136533 ahead of the camera, the farthest first.
     */
    private void paintRoadside(Graphics g) {
        while (this.firstVisible.next != null && (this.firstVisible.next.id << 15) - this.track.cameraPos < 8192) {
            this.firstVisible = this.firstVisible.next;
        }
        ListNode last = this.firstVisible;
        while (last.next != null && (last.next.id << 15) - this.track.cameraPos <= 136533) {
            last = last.next;
        }
        for (ListNode node = last; node != this.firstVisible; node = node.previous) {
            this.project(this.marker, node.id << 15);
            this.marker.tile = node;
            node.screenX = this.marker.centerX + (node.weight << Scale.shift - 2) / this.marker.scale;
            this.marker.draw(g, this.shapes);
        }
    }

    /**
     * Every car where it stands on the screen, the farthest first.
     */
    private void paintCars(Graphics g) {
        int count = 0;
        for (int i = this.traffic.length; i >= 0; --i) {
            Vehicle car = i == this.traffic.length ? this.player : this.traffic[i];
            car.cameraDistance = car.trackPos - this.track.cameraPos;
            car.visible = car.cameraDistance > 6144;
            if (!car.visible) {
                continue;
            }
            car.screenX = (this.width >> 1) + (car.posX - this.cameraX << Scale.shift - 2) / car.cameraDistance;
            car.screenY = this.height * 2 / 5
                    + (this.cameraY - car.posY + car.baseOffset << Scale.shift - 2) / car.cameraDistance;
            int k = count++;
            for (; k > 0 && this.drawOrder[k - 1].cameraDistance < car.cameraDistance; --k) {
                this.drawOrder[k] = this.drawOrder[k - 1];
            }
            this.drawOrder[k] = car;
        }
        for (int i = 0; i < count; ++i) {
            this.drawOrder[i].draw(g, this.track);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Main");
        generator = new Random();
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
        generator = null;
    }
}
