package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * The race: the player's car drives up a three-lane road against the clock, past slower cars.
 * Up accelerates, down brakes, left and right change lane. Each level is three laps after the
 * start lights; finishing it unlocks the next level and adds that level's time to the time left.
 * The score is the metres driven, and the game ends when the time runs out.
 */
public class GameScreen3 extends OptionScreen {
    static {
        MultiME.classLoaded("ej");
    }

    static final int LAPS = 3;
    /** Lengths in millimetres, speeds in millimetres a second. */
    static final int LAP_LENGTH = 1500000;
    static final int CAR_LENGTH = 10000;
    static final int TRAFFIC_SPEED = 40000;
    static final int MAX_SPEED = 80000;
    static final int LIGHTS_TIME = 3000;

    int level;
    int lap;
    int position;
    int speed;
    int lane;
    int timeLeft;
    int lightsTimer;
    int score;
    int bestScore;
    boolean underWay;
    boolean over;
    int[] trafficLane = new int[6];
    int[] trafficAhead = new int[6];
    int trafficCount;
    private boolean accelerating;
    private boolean braking;
    private Random random = new Random();

    public OptionScreen getOptionScreen() {
        return this;
    }

    /** A game is under way: the command list offers Continue. */
    public boolean isLevelDone() {
        return underWay && !over;
    }

    /** The time has run out: the game goes back to the menu. */
    public boolean canPause() {
        return over;
    }

    public boolean isRaceFinished() {
        return over;
    }

    /** The value offered to the hall of fame. */
    public int getLevel() {
        return score;
    }

    public void setScore(int best) {
        bestScore = best;
    }

    /** Starts a new game at the chosen level. */
    public void setSelectedIndex(int index) {
        level = index;
        score = 0;
        timeLeft = 0;
        over = false;
        underWay = true;
        startLevel();
    }

    private void startLevel() {
        lap = 0;
        position = 0;
        speed = 0;
        lane = 1;
        timeLeft += Math.max(30000, 70000 - 5000 * level);
        lightsTimer = LIGHTS_TIME;
        trafficCount = Math.min(trafficLane.length, 2 + level);
        for (int i = 0; i < trafficCount; i++) {
            trafficLane[i] = random.nextInt(3);
            trafficAhead[i] = 100000 + i * 400000 / trafficCount;
        }
        SoundManager.playLights();
    }

    public void updateFrame(int avgMs, int totalMs) {
        if (over) {
            return;
        }
        if (lightsTimer > 0) {
            lightsTimer -= avgMs;
            if (lightsTimer <= 0) {
                SoundManager.playLights2();
            }
            return;
        }
        if (accelerating) {
            speed = Math.min(MAX_SPEED, speed + 20 * avgMs);
        } else if (braking) {
            speed = Math.max(0, speed - 60 * avgMs);
        }
        int driven = speed * avgMs / 1000;
        position += driven;
        score += (position / 1000) - ((position - driven) / 1000);
        for (int i = 0; i < trafficCount; i++) {
            trafficAhead[i] -= driven - TRAFFIC_SPEED * avgMs / 1000;
            if (trafficAhead[i] < -50000) {
                trafficAhead[i] += 400000;
                trafficLane[i] = random.nextInt(3);
            }
            if (trafficLane[i] == lane && trafficAhead[i] < CAR_LENGTH && trafficAhead[i] > -CAR_LENGTH) {
                // The car is pushed clear and the player stops.
                trafficAhead[i] = CAR_LENGTH;
                speed = 0;
                SoundManager.playCollision();
            }
        }
        if (position >= LAP_LENGTH) {
            position -= LAP_LENGTH;
            lap++;
            if (lap < LAPS) {
                SoundManager.playLapMark();
            } else {
                level++;
                saveLevel(level + 1);
                SoundManager.playNewLevel();
                startLevel();
            }
        }
        timeLeft -= avgMs;
        if (timeLeft <= 0) {
            timeLeft = 0;
            over = true;
            SoundManager.playEnd();
        }
    }

    public void onKeyPressed(int key, int gameAction) {
        if (gameAction == Canvas.UP || gameAction == Canvas.FIRE) {
            accelerating = true;
        } else if (gameAction == Canvas.DOWN) {
            braking = true;
        } else if (gameAction == Canvas.LEFT && lane > 0) {
            lane--;
        } else if (gameAction == Canvas.RIGHT && lane < 2) {
            lane++;
        }
    }

    public void onKeyReleased(int key, int gameAction) {
        if (gameAction == Canvas.UP || gameAction == Canvas.FIRE) {
            accelerating = false;
        } else if (gameAction == Canvas.DOWN) {
            braking = false;
        }
    }

    /** A held left or right key keeps changing lane. */
    public void onKeyRepeated(int key, int gameAction) {
        if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            onKeyPressed(key, gameAction);
        }
    }

    /** Scores are shown with six digits, e.g. 1234 as "001234". */
    public String formatItem(int value) {
        String text = "00000" + value;
        return text.substring(text.length() - 6);
    }

    public void paintGame(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        int roadLeft = (width - 96) / 2;
        g.setColor(0x008000);
        g.fillRect(0, 0, width, height);
        g.setColor(0x606060);
        g.fillRect(roadLeft, 0, 96, height);
        // Lane marks move down by 2 pixels a metre; one every 20 metres.
        g.setColor(0xFFFFFF);
        int offset = (position / 500) % 40;
        for (int y = offset - 40; y < height; y += 40) {
            g.fillRect(roadLeft + 31, y, 2, 20);
            g.fillRect(roadLeft + 63, y, 2, 20);
        }
        int carY = height - 40;
        g.setColor(0x0000FF);
        for (int i = 0; i < trafficCount; i++) {
            g.fillRect(roadLeft + 32 * trafficLane[i] + 8, carY - trafficAhead[i] / 500, 16, 20);
        }
        g.setColor(0xFF0000);
        g.fillRect(roadLeft + 32 * lane + 8, carY, 16, 20);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, 32);
        g.setColor(0xFFFFFF);
        g.drawString(midlet.getString(9) + " " + (level + 1) + "  " + Math.min(lap + 1, LAPS) + "/" + LAPS
                + "  " + (timeLeft + 999) / 1000, 2, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString(formatItem(score) + " / " + formatItem(bestScore), width - 2, 16, Graphics.TOP | Graphics.RIGHT);
        if (lightsTimer > 0) {
            // Three red lights go out one a second.
            g.setColor(0xFF0000);
            for (int i = 0; i < (lightsTimer + 999) / 1000; i++) {
                g.fillArc(width / 2 - 30 + 22 * i, 40, 16, 16, 0, 360);
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ej");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
