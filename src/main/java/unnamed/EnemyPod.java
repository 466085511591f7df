/*
 * Runs one computer-controlled pod: each spawn picks a stat row and sprite set, and each update
 * moves the pod along the track, reacts to pickups, rockets, grenades and other pods, and steers
 * it between lane bounds. update runs once per frame and calls checkCollisions, then the speed and
 * steering steps, then super.update. draw reads the state, flags, screenX and screenY that update
 * left behind. Sprite and explosion frames live in static arrays that loadSprites must fill before
 * start or draw is called, and the two static routines at the end rebuild or release that shared
 * state.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class EnemyPod extends Car
{
    static
    {
        MultiME.classLoaded("de");
    }

    // stats formatet er: topspeed, handling, strength
    public static int[][] config = { { 7169, 80, 100 }, { 7178, 70, 85 }, { 7173, 100, 70 } };
    /**
     * Set while a swerve inside the lane is under way; cleared once extraA passes ±15 or the pod
     * reaches a lane bound.
     */
    private boolean turning = false;
    /**
     * Shared by all pods, both for laneOffset and for the explosion jitter in draw.
     */
    static Random random = new Random();
    /**
     * The six size steps of this pod's sprite set, taken from podSprites by variant in start and
     * indexed by state.
     */
    public TextRenderer[] sprites;
    public int depth = 0;
    public int type2 = 0;
    /**
     * Updates left of the +2048 thrust bonus; a pickup of subtype 3 sets it and update counts it
     * down.
     */
    public int boostTimer = 0;
    /**
     * Counts pods started across all instances; start takes it modulo 3, so successive pods cycle
     * through variants 0, 1 and 2.
     */
    public static short spawnCount = 0;

    /**
     * Indexed [variant][state]; loadSprites fills one row from each of three files.
     */
    public static TextRenderer[][] podSprites = new TextRenderer[3][6];
    public static TextRenderer[] explosionSprites = new TextRenderer[6];

    //eksploderende pod
    public static int frameCount = 0;
    /**
     * Frame counters for up to four overlapping explosion overlays; index 0 also paces the burn
     * overlay. They start at {0,1,2,1}, and update resets them to {1,1,2,1}.
     */
    private int[] explosionFrames =
    { 0, 1, 2, 1 };
    /**
     * Counts finished explosion cycles; the explosion ends once this passes 4.
     */
    private int explosionStep = 0;

    /**
     * Set to a step number as update runs, marking how far the current update has got.
     */
    static int updateStage = 0;

    // variabler til update
    int phase = 0, tilt = 0, recoil = 0, recoilStep = 150, thrust = 0, lift = 0, impulse =
            0;
    /**
     * Absorbs one rocket or grenade hit, then clears.
     */
    boolean shielded = false;
    public boolean exploding = false, burning = false;
    int variant = 0;
    // random shift of the lane bounds the pod steers back from
    int laneOffset = 0;

    public EnemyPod()
    {
        type = 50;

        depth = 0;
        // Java's % keeps the sign, so nextInt() % 45 lies in -44..44 and the offset in
        // -45056..45056. For example, 20 gives 20480, which narrows the lane bounds from ±40960 to
        // -20480 and 20480.
        laneOffset = (random.nextInt() % 45) << 10;
    }

    public final void start(int subtype, int trackpos, int velocity)
    {
        super.start(subtype, trackpos, velocity);

        // The variant comes from the shared counter, not from the subtype argument.
        variant = spawnCount % 3;
        type2 = variant;
        sprites = podSprites[variant];
        // rank starts at the strength column (100, 85 or 70) and serves as hit points; update
        // starts the explosion once it falls below 1.
        rank = config[variant][2];

        spawnCount++;
    }

    /**
     * Tests this pod against each actor in Stage.actors. A type-0 actor hits when its refX is
     * within 8192 and its trackPos lies between 15360 behind and 20480 ahead of this pod. Another
     * pod (type 50) uses a wider sideways reach of 13312. Effects are written straight into this
     * pod's fields, and pod bumps also change the other pod's extraA and rank.
     */
    private void checkCollisions()
    {
        for (int a = 0; a < Stage.actors.length; a++)
        {
            if (Stage.actors[a] == null)
                continue;

            switch (Stage.actors[a].type)
            {
            case 0:
                if (refX <= Stage.actors[a].refX + 8192
                        && refX >= Stage.actors[a].refX - 8192
                        && trackPos + 20480 > Stage.actors[a].trackPos
                        && trackPos - 15360 < Stage.actors[a].trackPos)
                {
                    switch (Stage.actors[a].subtype)
                    {
                    case 1:
                        // Every pickup that is collected lowers Stage.spawnCount.
                        Stage.spawnCount--;
                        Stage.playSound(1);
                        break;

                    case 4:
                        Stage.spawnCount--;
                        Stage.playSound(1);
                        shielded = true;
                        break;

                    case 2:
                        Stage.spawnCount--;
                        // Subtypes 2 and 5 call Stage spawn routines with this pod's refX and
                        // trackPos.
                        Stage.spawnEnemyRight(refX, trackPos, false);
                        Stage.playSound(8);
                        break;

                    case 5:
                        Stage.spawnCount--;
                        Stage.spawnEnemyAt(refX, trackPos, false);
                        Stage.playSound(5);
                        break;

                    case 3:
                        Stage.spawnCount--;
                        Stage.playSound(6);
                        // A second pickup restarts the 200-update count rather than adding to it.
                        boostTimer = 200;
                        break;

                    case 10:
                        MultiME.out.println("pod blev ramt af rocket!!");
                        Stage.playSound(9);

                        // A shield takes the whole hit, leaving impulse, rank and burning
                        // untouched.
                        if (shielded)
                            shielded = false;
                        else
                        {
                            // The hitting actor's paused flag decides whether Stage.setMessage(0)
                            // is called.
                            if (Stage.actors[a].paused)
                            {
                                Stage.setMessage(0);
                            }

                            // Knocks 10240 off impulse, which update then decays by a tenth per
                            // frame, and takes 50 rank. For example, a full variant-2 pod drops
                            // from 70 to 20, and a second hit takes it below 1 and into the
                            // explosion.
                            impulse = impulse - 1024 * 10;
                            rank -= 50;
                            burning = true;
                        }
                        break;

                    case 11:
                        MultiME.out.println("pod blev ramt af granade!!");
                        Stage.playSound(9);

                        if (shielded)
                            shielded = false;
                        else
                        {
                            if (Stage.actors[a].paused)
                            {
                                Stage.setMessage(0);
                            }

                            impulse = impulse - 1024 * 10;
                            // A grenade costs 55 rank, 5 more than a rocket.
                            rank -= 55;
                            burning = true;
                        }
                        break;
                    }

                    // de andre picups giver ikke pod'en noget
                    Stage.removeActor(a);
                    // Every overlapping type-0 actor is removed, whatever its subtype. The
                    // decrement makes the next pass test index a again.
                    a--;
                }
                break;

            case 50:
                // An actor with exactly this pod's trackPos and refX is taken to be this pod and
                // skipped.
                if (trackPos != Stage.actors[a].trackPos
                        || refX != Stage.actors[a].refX)
                {
                    if (refX + 13312 >= Stage.actors[a].refX
                            && refX - 13312 <= Stage.actors[a].refX
                            && trackPos + 20480 > Stage.actors[a].trackPos
                            && trackPos - 15360 < Stage.actors[a].trackPos)
                    {
                        Stage.playSound(7);

                        // The pod further right gets +4 lean and the other gets -4, so the two
                        // lean apart.
                        if (refX > Stage.actors[a].refX)
                        {
                            extraA += 4;
                            Stage.actors[a].extraA -= 4;
                        } else
                        {
                            extraA -= 4;
                            Stage.actors[a].extraA += 4;
                        }

                        // The pod at or ahead gains 1024 impulse, and the one behind loses 3072.
                        // Each bump costs this pod 12 rank and the other pod 10.
                        if (trackPos >= Stage.actors[a].trackPos)
                        {
                            impulse = impulse + 1024;
                            rank -= 12;
                            Stage.actors[a].rank -= 10;
                        } else
                        {
                            impulse = impulse - 1024 * 3;
                            rank -= 12;
                            Stage.actors[a].rank -= 10;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Advances the pod one frame in this order: explosion and burn timers, collisions, recoil,
     * thrust and impulse, AI steering, super.update, slope drift, and size step. Thrust uses the
     * recoil and impulse values set earlier in the same call, and state reads scale only after
     * super.update has run.
     */
    public final void update()
    {
        // Falling below 1 rank starts the explosion and ends any burn; a pod that is already
        // exploding is not restarted.
        if (rank < 1 && !exploding)
        {
            exploding = true;
            burning = false;
        }

        // A burn plays the overlay once: explosionFrames[0] rises by one per update until it
        // reaches frameCount, and then the burn ends.
        if (burning)
        {
            if (explosionFrames[0] < frameCount)
            {
                explosionFrames[0]++;
            } else
            {
                burning = false;
                explosionFrames[0] = 1;
            }
        }

        if (exploding)
        {
            // In each cycle all four counters rise until index 0 reaches frameCount, then they
            // reset and explosionStep goes up. After five cycles (step 5 > 4), the pod gets its
            // variant's full rank back and carries on.
            if (explosionStep > 4)
            {
                exploding = false;
                burning = false;
                explosionStep = 0;
                explosionFrames[0] = 1;
                explosionFrames[1] = 1;
                explosionFrames[2] = 2;
                explosionFrames[3] = 1;
                rank = config[variant][2];
            } else if (explosionFrames[0] < frameCount)
            {
                explosionFrames[0]++;
                explosionFrames[1]++;
                explosionFrames[2]++;
                explosionFrames[3]++;

                // Sound 2 plays on the second frame of each odd-numbered cycle.
                if (explosionFrames[0] == 2 && explosionStep % 2 == 1)
                    Stage.playSound(2);
            } else
            {
                explosionFrames[0] = 1;
                explosionFrames[1] = 1;
                explosionFrames[2] = 2;
                explosionFrames[3] = 1;
                explosionStep++;
            }
        }

        updateStage = 1;

        // tilt and phase accumulate the heightAt and slopeAt results, and each is fed back in as
        // the next lookup's first argument.
        lift = Stage.heightAt(tilt, trackPos);

        // Collisions are skipped only while the countdown shows and the pod is exploding at the
        // same time.
        if (!Stage.showCountdown || !exploding)
        {
            checkCollisions();
        }

        tilt += lift;

        updateStage = 2;

        // A burning or exploding pod gains 450 recoil per update (three times recoilStep), which
        // slows it.
        if (exploding || burning)
            recoil = recoil + (recoilStep * 3);

        // During the countdown, recoil becomes topspeed + 1000, so thrust is -1000 plus impulse
        // and the pod does not advance unless impulse exceeds 1000. Off the road (|refX| > 81920),
        // recoil grows by 150 and rank drops by 1 per update; otherwise recoil eases back by 150.
        if (Stage.showCountdown)
            recoil = config[type2][0] + 1000;
        else if (refX < -81920)
        {
            recoil += recoilStep;
            rank--;
        } else if (refX > 81920)
        {
            recoil += recoilStep;
            rank--;
        } else if (recoil > 0)
            recoil -= recoilStep;

        updateStage = 3;

        // Example: variant 0 with no recoil or impulse advances 7169 per update, and 9217 while
        // boostTimer runs.
        thrust = (config[type2][0] - recoil) + impulse;

        if (boostTimer != 0)
        {
            --boostTimer;
            thrust = (config[type2][0] - recoil) + 2048 + impulse;
        }

        if (thrust > 0)
            trackPos += thrust;
        else
        {
            // While the pod is stalled, recoil is capped at 10000, which bounds how many 150-step
            // decrements it needs before it moves again.
            if (recoil > 10000)
                recoil = 10000;
            trackPos += 0;
        }

        updateStage = 4;

        // Integer division rounds toward zero, so impulse shrinks by a tenth each update and
        // reaches 0. For example, -10240 becomes -9216 and then -8294.
        if (impulse != 0)
            impulse = (impulse * 9) / 10;

        // AI steering runs only when the pod is neither exploding nor burning and the countdown is
        // over.
        if (!exploding && !burning)
        {
            if (!Stage.showCountdown)
            {
                // Left of the lane bound, extraA climbs toward 8 (by two per update while it is
                // negative). refX then moves right by |extraA*1024/4| scaled by handling; for
                // example, extraA 8 with handling 80 gives 2048*80/100 = 1638.
                if (refX < -(20480 << 1) + laneOffset)
                {
                    extraA++;

                    if (extraA < 0)
                        extraA++;

                    if (extraA > 8)
                        extraA = 8;

                    refX += ((Math.abs((extraA << 10) >> 2)) * config[type2][1]) / 100;
                    turning = false;
                } else if (refX > (20480 << 1) - laneOffset)
                {
                    // Mirror of the left-bound case: extraA falls toward -8 and refX moves left.
                    extraA--;

                    if (extraA > 0)
                        extraA--;

                    if (extraA < -8)
                        extraA = -8;

                    refX -= ((Math.abs((extraA << 10) >> 2)) * config[type2][1]) / 100;
                    turning = false;
                } else
                {
                    // Inside the lane, any lean decays by one on even frames while the pod keeps
                    // drifting that way.
                    if (extraA < 0)
                    {
                        if (Stage.frame % 2 == 0)
                        {
                            refX -= ((Math.abs((extraA << 10) >> 2)) * config[type2][1]) / 100;
                            extraA++;
                        }
                    } else if (extraA > 0)
                    {
                        if (Stage.frame % 2 == 0)
                        {
                            refX += ((Math.abs((extraA << 10) >> 2)) * config[type2][1]) / 100;
                            extraA--;
                        }
                    } else
                    {
                        // With no lean, a swerve starts every (|laneOffset>>9| + 10)th frame, a
                        // period between 10 and 98. For example, laneOffset 20480 gives every 50th
                        // frame.
                        if (Stage.frame
                                % ((Math.abs(laneOffset >> 9)) + 10) == 0)
                            turning = true;
                    }

                    // A swerve changes extraA by 3 per update, upward when refX < 0 and downward
                    // otherwise, until it passes ±15.
                    if (turning && !Stage.showCountdown)
                    {
                        if (refX < 0)
                        {
                            extraA += 3;
                            if (extraA > 15)
                                turning = false;
                        } else
                        {
                            extraA -= 3;
                            if (extraA < -15)
                                turning = false;
                        }
                    }
                }
            }
        }

        updateStage = 5;

        super.update();

        updateStage = 6;

        // The slope pushes the pod sideways by about 2.5 times its value; for example, slope 4
        // moves refX by 8 + 2 = 10.
        int slope = Stage.slopeAt(phase, trackPos);

        refX += ((slope << 1) + (slope >> 1));

        phase += slope;

        updateStage = 7;

        // Maps scale 0..1024 to a sprite size step: 1024 gives 0, 512 gives 3, and 0 would give 6,
        // which is clamped to 5.
        state = (byte) (6 - ((scale * 6) >> 10));

        if (state < 0)
            state = 0;

        if (state >= 6)
            state = 5;

        updateStage = 7;
    }

    /**
     * Draws when the pod is less than 1024000 ahead of PlayerState.distance, and again when depth
     * is above PlayerState.stage. When both hold, the sprite and overlays are drawn twice.
     */
    public final void draw(Graphics g)
    {
        if (trackPos > PlayerState.distance
                && trackPos < PlayerState.distance + 1024000)
        {
            // Lean size picks style 1 to 3. The style is stored on the TextRenderer shared by
            // every pod of this variant, so with extraA 0 it keeps whatever style was set last.
            if (Math.abs(extraA) > 7)
                sprites[state].setStyle(3);
            else if (Math.abs(extraA) > 4)
                sprites[state].setStyle(2);
            else if (Math.abs(extraA) > 0)
                sprites[state].setStyle(1);

            int yt = 0;
            // yt is the sprite's top edge; if it lies below screenTop, the whole draw ends,
            // including the second block.
            if ((yt = screenY - sprites[state].sheet.bounds[3]) > screenTop)
                return;

            g.setClip(0, 0, GameScreen.screenWidth, screenTop);
            // A negative lean draws the sprite mirrored.
            sprites[state].draw(g, screenX - sprites[state].getWidth() / 2, yt,
                    sprites[state].style, extraA < 0);

            if (burning)
                explosionSprites[state].draw(g, screenX
                        - sprites[state].getWidth() / 2, yt, explosionFrames[0], false);

            if (exploding)
            {
                // random.nextInt() % n can be negative, so each of the four overlays shakes both
                // ways: up to 2*(frame+1)-1 pixels sideways and up to frame pixels vertically.
                explosionSprites[state].draw(g, screenX
                        - sprites[state].getWidth() / 2 - random.nextInt()
                        % ((explosionFrames[0] + 1) << 1), yt - random.nextInt()
                        % (explosionFrames[0] + 1), explosionFrames[0] % frameCount, false);

                explosionSprites[state].draw(g, screenX
                        - sprites[state].getWidth() / 2 - random.nextInt()
                        % ((explosionFrames[1] + 1) << 1), yt - random.nextInt()
                        % (explosionFrames[1] + 1), explosionFrames[1] % frameCount, false);

                explosionSprites[state].draw(g, screenX
                        - sprites[state].getWidth() / 2 - random.nextInt()
                        % ((explosionFrames[2] + 1) << 1), yt - random.nextInt()
                        % (explosionFrames[2] + 1), explosionFrames[2] % frameCount, false);

                explosionSprites[state].draw(g, screenX
                        - sprites[state].getWidth() / 2 - random.nextInt()
                        % ((explosionFrames[3] + 1) << 1), yt - random.nextInt()
                        % (explosionFrames[3] + 1), explosionFrames[3] % frameCount, false);
            }
        }

        // Second drawing path, keyed on depth rather than distance; its explosion overlays take
        // their vertical position from refY instead of yt.
        if (depth > PlayerState.stage)
        {
            if (Math.abs(extraA) > 7)
                sprites[state].setStyle(3);
            else if (Math.abs(extraA) > 4)
                sprites[state].setStyle(2);
            else if (Math.abs(extraA) > 0)
                sprites[state].setStyle(1);

            int yt = 0;
            if ((yt = screenY - sprites[state].sheet.bounds[3]) > screenTop)
                return;

            g.setClip(0, 0, GameScreen.screenWidth, screenTop);
            sprites[state].draw(g, screenX - sprites[state].getWidth() / 2, yt,
                    sprites[state].style, extraA < 0);

            if (burning)
                explosionSprites[state].draw(g, screenX
                        - sprites[state].getWidth() / 2, yt, explosionFrames[0], false);

            if (exploding)
            {
                explosionSprites[state].draw(g, screenX
                        - sprites[state].getWidth() / 2 + (random.nextInt()
                        % explosionFrames[0] + 1), (refY - (random.nextInt()
                        % (explosionFrames[0] + 1))), explosionFrames[0], false);

                explosionSprites[state].draw(g, screenX
                        - sprites[state].getWidth() / 2 + (random.nextInt()
                        % explosionFrames[1] + 1), (refY - (random.nextInt()
                        % (explosionFrames[1] + 1))),
                        explosionFrames[1] % frameCount, false);

                explosionSprites[state].draw(g, screenX
                        - sprites[state].getWidth() / 2 + (random.nextInt()
                        % explosionFrames[2] + 1), (refY - (random.nextInt()
                        % (explosionFrames[2] + 1))),
                        explosionFrames[2] % frameCount, false);

                explosionSprites[state].draw(g, screenX
                        - sprites[state].getWidth() / 2 + (random.nextInt()
                        % explosionFrames[3] + 1), (refY - (random.nextInt()
                        % (explosionFrames[3] + 1))),
                        explosionFrames[3] % frameCount, false);
            }
        }
    }

    /**
     * Loads explosion and pod sprites once, guarded by podSprites[0][0]. Sprites 1..6 of each file
     * become the six size steps, and GameScreen.progressDone rises once per file, four times in
     * all. frameCount comes from the first explosion sprite and times both burns and explosions.
     */
    public static void loadSprites()
    {
        try
        {
            if (podSprites[0][0] == null)
            {
                MultiME.out.println("/Explosions.pak");
                Stage.reader.load("/Explosions.pak", true);
                explosionSprites[0] = new TextRenderer(Stage.reader.getSprite(1));
                explosionSprites[1] = new TextRenderer(Stage.reader.getSprite(2));
                explosionSprites[2] = new TextRenderer(Stage.reader.getSprite(3));
                explosionSprites[3] = new TextRenderer(Stage.reader.getSprite(4));
                explosionSprites[4] = new TextRenderer(Stage.reader.getSprite(5));
                explosionSprites[5] = new TextRenderer(Stage.reader.getSprite(6));
                Stage.reader.clear();

                frameCount = explosionSprites[0].getFrameCount();

                GameScreen.progressDone++;

                MultiME.out.println("/pod1.pak");
                Stage.reader.load("/pod1.pak", true);
                podSprites[0][0] = new TextRenderer(Stage.reader.getSprite(1));
                podSprites[0][1] = new TextRenderer(Stage.reader.getSprite(2));
                podSprites[0][2] = new TextRenderer(Stage.reader.getSprite(3));
                podSprites[0][3] = new TextRenderer(Stage.reader.getSprite(4));
                podSprites[0][4] = new TextRenderer(Stage.reader.getSprite(5));
                podSprites[0][5] = new TextRenderer(Stage.reader.getSprite(6));
                Stage.reader.clear();
                GameScreen.progressDone++;
                MultiME.out.println("/pod2.pak");
                Stage.reader.load("/pod2.pak", true);
                podSprites[1][0] = new TextRenderer(Stage.reader.getSprite(1));
                podSprites[1][1] = new TextRenderer(Stage.reader.getSprite(2));
                podSprites[1][2] = new TextRenderer(Stage.reader.getSprite(3));
                podSprites[1][3] = new TextRenderer(Stage.reader.getSprite(4));
                podSprites[1][4] = new TextRenderer(Stage.reader.getSprite(5));
                podSprites[1][5] = new TextRenderer(Stage.reader.getSprite(6));
                Stage.reader.clear();
                GameScreen.progressDone++;

                MultiME.out.println("/pod3.pak");
                Stage.reader.load("/pod3.pak", true);
                podSprites[2][0] = new TextRenderer(Stage.reader.getSprite(1));
                podSprites[2][1] = new TextRenderer(Stage.reader.getSprite(2));
                podSprites[2][2] = new TextRenderer(Stage.reader.getSprite(3));
                podSprites[2][3] = new TextRenderer(Stage.reader.getSprite(4));
                podSprites[2][4] = new TextRenderer(Stage.reader.getSprite(5));
                podSprites[2][5] = new TextRenderer(Stage.reader.getSprite(6));
                Stage.reader.clear();
                GameScreen.progressDone++;
            }
        } catch (IOException e)
        {
            // On IOException the load stops where it failed; if pod1.pak was not reached,
            // podSprites[0][0] stays null and a later call starts again.
            MultiME.out.println("Der er sket et fuckup i EnemyPod:initialize");
            e.printStackTrace();
        }
    }

    /**
     * Repeats the static initialisation: fresh stats and random, empty sprite arrays for
     * loadSprites to refill, and zeroed counters.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("de");
        config = new int[][] { { 7169, 80, 100 }, { 7178, 70, 85 }, { 7173, 100, 70 } };
        random = new Random();
        podSprites = new TextRenderer[3][6];
        explosionSprites = new TextRenderer[6];
        spawnCount = 0;
        frameCount = 0;
        updateStage = 0;
    }

    /**
     * Nulls the sprite arrays and random. staticClinitSuperClone must run before loadSprites or
     * start, since both index podSprites.
     */
    public static void staticSuperCleaningRoutine()
    {
        random = null;
        podSprites = null;
        explosionSprites = null;
        spawnCount = 0;
        frameCount = 0;
        updateStage = 0;
    }
}
