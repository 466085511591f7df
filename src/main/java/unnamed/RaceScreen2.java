package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * The race: a rally of four timed stages on a winding road. Up (or 5, select) accelerates, down
 * brakes, left and right steer; off the road the car crawls. Each finished stage gives its time
 * (h·10000 + m·100 + s) for its row of the scores. A stage not finished within its limit ends the
 * rally (loser music); finishing the fourth ends it too (winner music). Three seconds later the
 * game goes back to the menu, which shows the scores.
 */
public class RaceScreen2 extends AutoPauseScreen {
    static {
        MultiME.classLoaded("ew");
    }

    static final int STAGES = 4;
    /**
     * Lengths in millimetres, speeds in millimetres a second, the road's offset in pixels, carX in
     * thousandths of a pixel.
     */
    static final int STAGE_LENGTH = 1000000;
    static final int STAGE_LIMIT = 90000;
    static final int MAX_SPEED = 60000;
    static final int OFF_ROAD_SPEED = 15000;
    static final int ROAD_HALF_WIDTH = 24;

    int stage;
    int distance;
    int speed;
    int carX;
    int stageTime;
    int bestTime;
    int[] results = new int[STAGES];
    int resultCount;
    int resultsTaken;
    boolean underWay;
    boolean over;
    int endTimer;
    private boolean backRequested;
    private boolean showScores;
    private boolean accelerating;
    private boolean braking;
    private int steering;

    /** A rally is under way: the command list offers Continue. */
    public boolean isMenuActive() {
        return underWay && !over;
    }

    public boolean isBackRequested() {
        return backRequested;
    }

    public boolean hasExtraInfo() {
        return resultsTaken < resultCount;
    }

    /** The race asks no name: results carry the scores' default name. */
    public String getExtraText() {
        return "aaa";
    }

    public int getScore() {
        return results[resultsTaken];
    }

    public void onPause() {
        resultsTaken++;
    }

    public boolean isBusy() {
        return showScores;
    }

    /** A new rally, with the best time of the first stage. */
    public void onDelta(int best) {
        bestTime = best;
        stage = 0;
        resultCount = 0;
        resultsTaken = 0;
        over = false;
        backRequested = false;
        showScores = false;
        underWay = true;
        startStage();
        MusicPlayer2.playDriveMusic();
    }

    private void startStage() {
        distance = 0;
        speed = 0;
        carX = 0;
        stageTime = 0;
    }

    /** The road's centre at a distance into the stage: a zigzag, wider on later stages. */
    int roadCentre(int at) {
        int amplitude = 20 + 10 * stage;
        int phase = (at / 1000) % 200;
        return amplitude * (Math.abs(phase - 100) - 50) / 50;
    }

    public void onUpdate(int delta, int time) {
        if (over) {
            endTimer -= delta;
            if (endTimer <= 0 && !backRequested) {
                backRequested = true;
                MusicPlayer2.playMenuMusic();
            }
            return;
        }
        if (accelerating) {
            speed = Math.min(MAX_SPEED, speed + 15 * delta);
        } else if (braking) {
            speed = Math.max(0, speed - 45 * delta);
        }
        carX += steering * 80 * delta;
        if (Math.abs(carX / 1000 - roadCentre(distance)) > ROAD_HALF_WIDTH) {
            speed = Math.min(OFF_ROAD_SPEED, speed);
        }
        distance += speed * delta / 1000;
        stageTime += delta;
        if (distance >= STAGE_LENGTH) {
            int seconds = stageTime / 1000;
            results[resultCount++] = seconds / 3600 * 10000 + seconds / 60 % 60 * 100 + seconds % 60;
            if (++stage == STAGES) {
                end(true);
            } else {
                startStage();
            }
        } else if (stageTime > STAGE_LIMIT) {
            end(false);
        }
    }

    private void end(boolean won) {
        over = true;
        endTimer = 3000;
        showScores = resultCount > 0;
        if (won) {
            MusicPlayer2.playWinnerMusic();
        } else {
            MusicPlayer2.playLoserMusic();
        }
    }

    public void onKeyPress(int keyCode, int gameAction) {
        if (gameAction == Canvas.UP || gameAction == Canvas.FIRE) {
            accelerating = true;
        } else if (gameAction == Canvas.DOWN) {
            braking = true;
        } else if (gameAction == Canvas.LEFT) {
            steering = -1;
        } else if (gameAction == Canvas.RIGHT) {
            steering = 1;
        }
    }

    public void onKeyRelease(int keyCode, int gameAction) {
        if (gameAction == Canvas.UP || gameAction == Canvas.FIRE) {
            accelerating = false;
        } else if (gameAction == Canvas.DOWN) {
            braking = false;
        } else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            steering = 0;
        }
    }

    public void drawFrame(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(0x806020);
        g.fillRect(0, 0, width, height);
        // Each band of 8 pixels is 4 metres further up the road.
        int carY = height - 36;
        g.setColor(0x808080);
        for (int y = 0; y < height; y += 8) {
            int centre = roadCentre(distance + (carY - y) * 500);
            g.fillRect(width / 2 + centre - ROAD_HALF_WIDTH, y, 2 * ROAD_HALF_WIDTH, 8);
        }
        g.setColor(0xFFFF00);
        g.fillRect(width / 2 + carX / 1000 - 6, carY, 12, 20);
        g.setColor(0xFFFFFF);
        g.drawString((stage < STAGES ? stage + 1 : STAGES) + "/" + STAGES + "  " + stageTime / 1000 + "."
                + stageTime / 100 % 10, 2, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString(bestTime / 10000 + ":" + bestTime / 1000 % 10 + bestTime / 100 % 10 + ":" + bestTime / 10 % 10
                + bestTime % 10, width - 2, 0, Graphics.TOP | Graphics.RIGHT);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ew");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
