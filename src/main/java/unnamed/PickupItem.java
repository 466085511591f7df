/*
 * Represents type-0 track items plus two projectile subtypes, 10 and 11, all drawing from static
 * sprites that loadSprites fills. start picks the sprite by subtype. update steers a subtype-10
 * item toward a car ahead or toward the player and sets the size step, and draw renders whichever
 * sprite the subtype uses. EnemyPod.checkCollisions looks for type-0 actors and applies effects by
 * subtype.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class PickupItem extends Car {
    static {
        MultiME.classLoaded("di");
    }

    static Random random = new Random();
    public static TextRenderer coinSprite, shieldSprite, medkitSprite,
            ammoSprite, fuelSprite, bombSprite;
    /**
     * Six size steps for subtype 10, indexed by state.
     */
    public static TextRenderer[] weaponSprites = new TextRenderer[6];
    public static short spawnCount = 0;
    public int frame = 0;
    public int velocity = 0;
    /**
     * Alternates 0 and 1 across spawns; items with parity 1 are drawn mirrored.
     */
    public byte parity = 0;
    TextRenderer sprite;
    TextRenderer[] sprites;
    /**
     * homing chases a car from Stage.playerPool, and targeting chases PlayerState.scrollX; when
     * both flags are set, homing wins.
     */
    boolean homing = false;
    boolean targeting = false;
    int targetIndex = 0;

    public PickupItem() {
        type = 0;
        // abs(nextInt() % 5) lies in 0..4, so the default subtype is 1..5.
        subtype = Math.abs(random.nextInt() % 5) + 1;
    }

    public final void start(int subtype, int trackpos, int velocity) {
        super.start(subtype, trackpos, velocity);

        // The switch reads this.subtype as it stands after super.start. The sprite ids in
        // loadSprites match these subtype numbers.
        switch (this.subtype) {
        case 5:
            sprite = coinSprite;
            break;
        case 4:
            sprite = shieldSprite;
            break;
        case 3:
            sprite = medkitSprite;
            break;
        case 2:
            sprite = ammoSprite;
            break;
        case 1:
            sprite = fuelSprite;
            break;
        case 11:
            sprite = bombSprite;
            // Subtypes 10 and 11 record the stage at launch, and draw compares it with
            // PlayerState.stage.
            lapCount = PlayerState.stage;
            break;
        case 10:
            sprites = weaponSprites;
            // extraB starts at 350 and drops by one on each subtype-10 update.
            extraB = 350;
            lapCount = PlayerState.stage;
            break;
        }

        parity = (byte) (spawnCount % 2);
        spawnCount++;
    }

    public final void update() {
        if (!active)
            return;
        // Only subtype 10 moves on its own; every other subtype leaves trackPos unchanged here.
        if (subtype == 10) {
            if (Stage.frame % 3 == 0) {
                // Every third frame, the last non-null car ahead of the item becomes the target,
                // since later indices overwrite earlier ones. If PlayerState.distance is ahead and
                // closer than that car, the item switches to targeting.
                for (int a = 0; a < Stage.playerPool.length; a++)
                    if (Stage.playerPool[a] != null)
                        if (trackPos < Stage.playerPool[a].trackPos) {
                            homing = true;
                            targetIndex = a;
                        }
                if (trackPos < PlayerState.distance
                        && PlayerState.distance - trackPos < Stage.playerPool[targetIndex].trackPos
                                - trackPos) {
                    homing = false;
                    targeting = true;
                }
            }
            if (homing == true) {
                PlayerState.firing = false;
                // Closes 1/32 of the sideways gap per update; a gap of 64000 gives a step of 2000
                // and frame 2. A step of exactly 1000 keeps the previous frame.
                velocity = refX - Stage.playerPool[targetIndex].refX;
                refX -= velocity >> 5;
                if (Math.abs(velocity >> 5) < 500)
                    frame = 0;
                else if (Math.abs(velocity >> 5) < 1000)
                    frame = 1;
                else if (Math.abs(velocity >> 5) > 1000)
                    frame = 2;
            } else if (targeting == true) {
                // PlayerState.firing is true only while the item is targeting.
                PlayerState.firing = true;
                velocity = refX - PlayerState.scrollX;
                refX -= velocity >> 5;
                if (Math.abs(velocity >> 5) < 500)
                    frame = 0;
                else if (Math.abs(velocity >> 5) < 1000)
                    frame = 1;
                else if (Math.abs(velocity >> 5) > 1000)
                    frame = 2;
            } else
                PlayerState.firing = false;
            // Advances 11264 track units per update.
            trackPos += (11 << 10);
            extraB--;

        } else if (type == 11) {
            trackPos -= 0;
        } else
            trackPos -= 0;

        super.update();
        // Same mapping from scale to size step as the pods: 1024 gives 0, and 0 clamps to 5.
        state = (byte) (6 - ((scale * 6) >> 10));

        if (state < 0)
            state = 0;

        if (state >= 6)
            state = 5;
    }

    public final void draw(Graphics g) {
        // Ordinary pickups draw less than 1228800 ahead of the player's distance, or while
        // lapCount is above the stage. Frames are 1-based, so state 0 uses frame 1 and parity 1
        // flips the sprite.
        if (subtype != 10
                && subtype != 11) {
            if ((trackPos > PlayerState.distance && trackPos < PlayerState.distance
                    + 1228800)
                    || lapCount > PlayerState.stage) {
                int yt = 0;
                if ((yt = screenY - sprite.getFrameHeight(1)) > screenTop)
                    return;

                g.setClip(0, 0, GameScreen.screenWidth, screenTop);
                sprite.draw(g, screenX - sprite.sheet.bounds[2] / 2, yt, (state + 1),
                        parity == 1);
            }
        } else {
            if (subtype == 10) {
                if (trackPos > PlayerState.distance
                        && trackPos < PlayerState.distance + 1228800) {
                    if (sprites[0] != null) {
                        int yt = 0;
                        if ((yt = screenY - sprites[state].sheet.bounds[3]) > screenTop)
                            return;
                        g.setClip(0, 0, GameScreen.screenWidth, screenTop);
                        // Frames 1 to 3 follow the size of the homing step. A positive velocity
                        // means the chased x lies to the left, and the sprite is then mirrored.
                        sprites[state].draw(g, screenX
                                - sprites[state].sheet.bounds[2] / 2, yt, (1 + frame),
                                velocity > 0);
                    }
                }
                if (lapCount > PlayerState.stage)
                    return;
            } else if (subtype == 11) {
                if (trackPos > PlayerState.distance
                        && trackPos < PlayerState.distance + 1228800) {
                    if (sprite != null) {
                        int yt = 0;
                        if ((yt = screenY - sprite.sheet.bounds[3]) > screenTop)
                            return;
                        g.setClip(0, 0, GameScreen.screenWidth, screenTop);
                        sprite.draw(g, screenX - sprite.sheet.bounds[2] / 2, yt,
                                state + 1, false);

                    }

                }
            }
        }
    }

    /**
     * Loads once, guarded by coinSprite. An IOException is swallowed, so any fields it did not
     * reach stay null, and a later call retries only if coinSprite is still null.
     */
    public static void loadSprites() {
        try {
            if (coinSprite == null) {
                MultiME.out.println("/Pickups.pak");
                Stage.reader.load("/Pickups.pak", true);
                coinSprite = new TextRenderer(Stage.reader.getSprite(5));
                shieldSprite = new TextRenderer(Stage.reader.getSprite(4));
                medkitSprite = new TextRenderer(Stage.reader.getSprite(3));
                ammoSprite = new TextRenderer(Stage.reader.getSprite(2));
                fuelSprite = new TextRenderer(Stage.reader.getSprite(1));
                Stage.reader.clear();
                GameScreen.progressDone++;
                MultiME.out.println("/Weapons.pak");
                Stage.reader.load("/Weapons.pak", true);
                weaponSprites[0] = new TextRenderer(Stage.reader.getSprite(1));
                weaponSprites[1] = new TextRenderer(Stage.reader.getSprite(2));

                weaponSprites[2] = new TextRenderer(Stage.reader.getSprite(3));

                weaponSprites[3] = new TextRenderer(Stage.reader.getSprite(4));

                weaponSprites[4] = new TextRenderer(Stage.reader.getSprite(5));

                weaponSprites[5] = new TextRenderer(Stage.reader.getSprite(6));

                // Sprite 7 of the weapons file is the one used by subtype 11.
                bombSprite = new TextRenderer(Stage.reader.getSprite(7));

                Stage.reader.clear();
                GameScreen.progressDone++;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reallocates the weapon array and random and zeroes spawnCount. The single sprite fields keep
     * their values, so loadSprites reloads only after the cleaning routine has nulled them.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("di");
        random = new Random();
        weaponSprites = new TextRenderer[6];
        spawnCount = 0;
    }




    public static void staticSuperCleaningRoutine()
    {
        random = null;
        coinSprite = null;
        shieldSprite = null;
        medkitSprite = null;
        ammoSprite = null;
        fuelSprite = null;
        bombSprite = null;
        weaponSprites = null;
        spawnCount = 0;
    }


}
