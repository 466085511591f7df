/*
 * Keeps the player pod's state in static fields and advances it once per frame. initLevel loads
 * the chosen pod's sprite, sets health from EnemyPod.config and resets position and progress; it
 * must run before update or render, because both read playerSprites[0]. update handles death and
 * hit animation, lap wrapping over Stage.actors, collisions, lean and steering from key bits,
 * drag, velocity and distance, and using the held pickup. steer applies pointer motion, and render
 * draws the pod and its explosions from the same fields. Horizontal position is scaled by 1024, so
 * scrollX >> 10 is compared with pixel limits.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class PlayerState
{

	static
	{
		MultiME.classLoaded("do");
	}

	/**
	 * Horizontal position times 1024; update limits the pixel value (scrollX >> 10) to about -75
	 * on the left.
	 */
	public static int scrollX = 0;
	/**
	 * Vertical draw position of the sprite, copied from groundLevel by initLevel.
	 */
	public static int startY = 0;

	/**
	 * Progress along the track, compared with each actor's trackPos and reduced by
	 * Stage.worldWidth on every lap.
	 */
	public static int distance = 0;
	static Random random = new Random();
	static TextRenderer[] playerSprites = new TextRenderer[1];
	/**
	 * Lowered by steer's second argument; below -100 it adds twice its value to velocity, above 0
	 * four times its value, and from -100 to 0 nothing.
	 */
	static int verticalSpeed = 0;

	public static boolean dead = false;
	public static boolean hit = false;

	/**
	 * Steering tilt; the key branches clamp it to -8..8, while hovering can push it to ±12 and pod
	 * collisions shift it by 3 without a limit.
	 */
	static int lean = 0;
	/**
	 * Frames of boost left, set to 200 when pickup 3 is used.
	 */
	static int boostTimer = 0;

	/**
	 * Temporary velocity term from collisions, shrunk to 8/10 every third frame.
	 */
	static int impulse = 0;

	/**
	 * Counts frames while hovering; hovering ends once it passes 300.
	 */
	static int shieldFrames = 0;

	public static int stage = 1;
	public static int speedLevel = 1;
	public static int pilotIndex = 2;

	/**
	 * Held pickup 1..5, or 0 for none; collisions set it and input bit 256 uses it.
	 */
	static int pendingWeapon = 2;

	static boolean firing = false;
	static boolean enemyNear = false;
	static boolean steerLeft = false;
	static boolean steerRight = false;
	static boolean tiltLeft = false;
	static boolean tiltRight = false;

	/**
	 * Sprite top that leaves 2 pixels below the sprite, e.g. screen height 208 and sprite height
	 * 30 give 176.
	 */
	public static int groundLevel;
	public static int health = 100;

	public static boolean shielded = false;
	public static boolean hovering = false;

	/**
	 * Four explosion frame counters with staggered starts; element 0 also drives the hit
	 * animation.
	 */
	public static int[] animFrames = { 0, 1, 2, 1 };

	/**
	 * Completed death-animation loops; more than 4 revives the pod.
	 */
	public static int bounceCount = 0;
	/**
	 * Subtracted from velocity; it grows on hits, death, screen edges and input bit 64, and
	 * shrinks by 300 a frame otherwise.
	 */
	private static int drag = 0;
	/**
	 * Amount added to distance this frame, and only when it is positive.
	 */
	public static int velocity = 0;

	/**
	 * Must run after MenuLabels.menuIndex is set. startY is copied from groundLevel, so loadPlayerPod
	 * has to come first.
	 */
	public static void initLevel()
	{
		// Pod index from the current player selection
		pilotIndex = Setup.profileValues[MenuLabels.menuIndex][1];
		loadPlayerPod(pilotIndex);
		// Column 2 of the pod's config row is its full health; update uses the same value on
		// revival.
		health = EnemyPod.config[pilotIndex][2];

		scrollX = 0;
		startY = groundLevel;
		distance = 0;
		// Each level starts with pickup 5 held.
		pendingWeapon = 5;
	}

	/**
	 * Load player pod sprite.
	 */
	private static void loadPlayerPod(int podIndex)
	{
		try
		{
			MultiME.out.println("//pod.pak TO PLAYER!!");
			// Pack names are 1-based, so pod index 2 loads "/pod3.pak".
			Stage.reader.load("/pod" + (podIndex + 1) + ".pak", true);
			playerSprites[0] = new TextRenderer(Stage.reader.getSprite(1));
			Stage.reader.clear();
			// Hides the loading progress and resets its counters once the pod is loaded.
			GameScreen.progressEnabled = false;
			GameScreen.progressTotal = 0;
			GameScreen.progressDone = 0;
		}
		catch (Exception ex)
		{
			MultiME.out.println("der skete en fejl ved load af player pod!");
			ex.printStackTrace();
		}
		groundLevel = GameScreen.screenHeight - playerSprites[0].getHeight() - 2;
	}

	/**
	 * Check collisions between the player and collectibles / obstacles.
	 */
	private static void checkCollisions()
	{
		int screenX;
		// Slots may be null and are skipped. A matching actor is removed inside the loop and the
		// next one, shifted into its slot, is visited in the same pass.
		for (int i = 0; i < Stage.actors.length; i++)
		{
			if (Stage.actors[i] != null)
			{
				switch (Stage.actors[i].type)
				{
				case 0: // pickups and projectiles
					// An actor counts as touching when scrollX plus a quarter of its refX lies
					// within refX ± 8192 and its trackPos lies strictly between distance + 16640
					// and distance + 52480.
					screenX = Stage.actors[i].refX >> 2;
					if (PlayerState.scrollX + screenX <= Stage.actors[i].refX + 8192
							&& PlayerState.scrollX + screenX >= Stage.actors[i].refX - 8192
							&& PlayerState.distance + 32000 + 20480 > Stage.actors[i].trackPos
							&& PlayerState.distance + 32000 - 15360 < Stage.actors[i].trackPos)
					{
						// Subtypes 1 to 5 are pickups: each lowers Stage.spawnCount, plays sound 1
						// and replaces the held pickup. Subtypes 10 and 11 cost 50 health and
						// 10240 impulse unless a shield absorbs the hit and is used up. Every
						// touching type-0 actor is removed, whatever its subtype.
						switch (Stage.actors[i].subtype)
						{
						case 1:
							Stage.spawnCount--;
							Stage.playSound(1);
							PlayerState.pendingWeapon = 1;
							break;
						case 2:
							Stage.spawnCount--;
							Stage.playSound(1);
							PlayerState.pendingWeapon = 2;
							break;
						case 3:
							Stage.spawnCount--;
							Stage.playSound(1);
							PlayerState.pendingWeapon = 3;
							break;
						case 4:
							Stage.spawnCount--;
							Stage.playSound(1);
							PlayerState.pendingWeapon = 4;
							break;
						case 5:
							Stage.spawnCount--;
							Stage.playSound(1);
							PlayerState.pendingWeapon = 5;
							break;
						case 10:
							Stage.playSound(9);
							MultiME.out.println("player hit by rocket");
							PlayerState.firing = false;
							if (!PlayerState.shielded)
							{
								PlayerState.health -= 50;
								PlayerState.impulse -= 10240;
								PlayerState.hit = true;
							}
							else
							{
								PlayerState.shielded = false;
							}
							break;
						case 11:
							MultiME.out.println("player hit by granade");
							Stage.playSound(9);
							if (!PlayerState.shielded)
							{
								PlayerState.impulse -= 10240;
								PlayerState.health -= 50;
								PlayerState.hit = true;
							}
							else
							{
								PlayerState.shielded = false;
							}
							break;
						default:
							break;
						}
						Stage.removeActor(i);
						i--;
					}
					break;
				// Other pods use a wider window: refX ± 11264 and trackPos between distance +
				// 19640 and distance + 55480.
				case 50: // another pod
					screenX = Stage.actors[i].refX >> 2;
					if (PlayerState.scrollX + screenX <= Stage.actors[i].refX + 11264
							&& PlayerState.scrollX + screenX >= Stage.actors[i].refX - 11264
							&& PlayerState.distance + 35000 + 20480 > Stage.actors[i].trackPos
							&& PlayerState.distance + 35000 - 15360 < Stage.actors[i].trackPos)
					{
						Stage.playSound(7);
						// Pushes the two pods apart sideways: the player's lean moves 3 away from
						// the other pod and that pod's extraA moves 3 the other way.
						if (PlayerState.scrollX + screenX > Stage.actors[i].refX)
						{
							PlayerState.lean += 3;
							Stage.actors[i].extraA -= 3;
						}
						else
						{
							PlayerState.lean -= 3;
							Stage.actors[i].extraA += 3;
						}
						// When the player is at or past the pod's trackPos, impulse rises by 1024,
						// otherwise it falls by 3072. Without a shield, both pods also lose 8;
						// with one, the shield is used up instead of health.
						if (PlayerState.distance + 35000 >= Stage.actors[i].trackPos)
						{
							if (!PlayerState.shielded)
							{
								PlayerState.impulse += 1024;
								PlayerState.health -= 8;
								Stage.actors[i].rank -= 8;
							}
							else
							{
								PlayerState.shielded = false;
								PlayerState.impulse += 1024;
							}
						}
						else if (!PlayerState.shielded)
						{
							PlayerState.impulse -= 3072;
							PlayerState.health -= 8;
							Stage.actors[i].rank -= 8;
						}
						else
						{
							PlayerState.impulse -= 3072;
							PlayerState.shielded = false;
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Update player state for one frame.
	 */
	public static void update()
	{
		// The death branch is entered once, on the first frame health drops below 1.
		if (PlayerState.health < 1 && !PlayerState.dead)
		{
			PlayerState.dead = true;
			PlayerState.hit = false;
			PlayerState.animFrames[0] = 0;
		}
		// The hit animation runs animFrames[0] up to EnemyPod.frameCount, then clears hit.
		if (PlayerState.hit)
		{
			if (PlayerState.animFrames[0] < EnemyPod.frameCount)
			{
				PlayerState.animFrames[0]++;
			}
			else
			{
				PlayerState.hit = false;
				PlayerState.animFrames[0] = 0;
			}
		}
		if (PlayerState.dead)
		{
			// bounceCount reaches 5 after five loops, so the sixth pass revives the pod with its
			// counters back at {0, 1, 2, 1} and full health.
			if (PlayerState.bounceCount > 4)
			{
				PlayerState.dead = false;
				PlayerState.hit = false;
				PlayerState.bounceCount = 0;
				PlayerState.animFrames[0] = 0;
				PlayerState.animFrames[1] = 1;
				PlayerState.animFrames[2] = 2;
				PlayerState.animFrames[3] = 1;
				PlayerState.health = EnemyPod.config[PlayerState.pilotIndex][2];
			}
			else if (PlayerState.animFrames[0] < EnemyPod.frameCount)
			{
				PlayerState.animFrames[0]++;
				PlayerState.animFrames[1]++;
				PlayerState.animFrames[2]++;
				PlayerState.animFrames[3]++;
				// Sound 2 plays once, on frame 2 of the second loop.
				if (PlayerState.animFrames[0] == 2 && PlayerState.bounceCount == 1)
				{
					Stage.playSound(2);
				}
			}
			else
			{
				// Later loops restart at frame 1, not 0.
				PlayerState.animFrames[0] = 1;
				PlayerState.bounceCount++;
			}
			// While dead, the pod drifts back on screen: 3000 right when its pixel x is below -50,
			// or 3500 left when x + width + 65 exceeds 160.
			if (PlayerState.scrollX >> 10 < -50)
			{
				PlayerState.scrollX += 3000;
			}
			else if ((PlayerState.scrollX >> 10)
					+ PlayerState.playerSprites[0].getWidth()
					+ 65 > 160)
			{
				PlayerState.scrollX -= 3500;
			}
		}
		// Lap wrap: actors past worldWidth are moved back by it and counted a lap, and the rest
		// are flagged wrapped so they stay in step with the wrapped distance.
		if (PlayerState.distance > Stage.worldWidth)
		{
			PlayerState.stage++;
			PlayerState.distance -= Stage.worldWidth;
			// Shows the stage over the difficulty, e.g. "2/3".
			Stage.scoreLeftImage = TextLayout.encodeWrappedText("" + PlayerState.stage + "/" + Stage.difficulty,
					0, GameScreen.screenWidth);
			for (int i = 0; i < Stage.actors.length; i++)
			{
				if (Stage.actors[i] != null)
				{
					if (Stage.actors[i].trackPos > Stage.worldWidth)
					{
						Stage.actors[i].trackPos -= Stage.worldWidth;
						Stage.actors[i].lapCount++;
					}
					else
					{
						Stage.actors[i].wrapped = true;
					}
				}
				// Message 1 when speedLevel is above 2, otherwise 2; it is set on each pass
				// through the loop.
				if (PlayerState.speedLevel > 2)
				{
					Stage.setMessage(1);
				}
				else
				{
					Stage.setMessage(2);
				}
			}
			// With difficulty 3 the stage ends when stage becomes 4, on the third wrap from stage
			// 1.
			if (PlayerState.stage > Stage.difficulty)
			{
				Stage.stageEnded = true;
			}
		}
		// No collisions during the countdown or while dead.
		if (!Stage.showCountdown && !PlayerState.dead)
		{
			checkCollisions();
		}
		// Bit 4 steers left and bit 32 steers right. Leaning against the current tilt removes one
		// extra step, so the tilt reverses faster. The sideways move is |(1024 * lean) >> 1| *
		// config[1] / 100: lean -8 with config[1] = 100 moves scrollX by -4096, which is 4 pixels.
		if (PlayerState.dead || PlayerState.hit)
		{
			PlayerState.drag += 750;
		}
		else if ((TextLayout.getLastKeyState() & 4) != 0)
		{
			PlayerState.lean -= 2;
			if (PlayerState.lean > 0)
			{
				PlayerState.lean--;
			}
			if (PlayerState.lean < -8)
			{
				PlayerState.lean = -8;
			}
			// While hovering, the lean still changes but the pod does not move sideways.
			if (!Stage.showCountdown && !PlayerState.hovering)
			{
				PlayerState.scrollX -= Math.abs(1024 * PlayerState.lean >> 1)
						* EnemyPod.config[PlayerState.pilotIndex][1] / 100;
			}
		}
		else if ((TextLayout.getLastKeyState() & 32) != 0 && !PlayerState.hovering)
		{
			PlayerState.lean += 2;
			if (PlayerState.lean < 0)
			{
				PlayerState.lean++;
			}
			if (PlayerState.lean > 8)
			{
				PlayerState.lean = 8;
			}
			if (!Stage.showCountdown && !PlayerState.hovering)
			{
				PlayerState.scrollX += Math.abs(1024 * PlayerState.lean >> 1)
						* EnemyPod.config[PlayerState.pilotIndex][1] / 100;
			}
		}
		else if (PlayerState.lean < 0)
		{
			if (Stage.frame % 2 == 0)
			{
				PlayerState.lean++;
				if (!Stage.showCountdown)
				{
					PlayerState.scrollX -= Math.abs(1024 * PlayerState.lean >> 1)
							* EnemyPod.config[PlayerState.pilotIndex][1] / 100;
				}
			}
		}
		else if (PlayerState.lean > 0 && Stage.frame % 2 == 0)
		{
			PlayerState.lean--;
			if (!Stage.showCountdown)
			{
				PlayerState.scrollX += Math.abs(1024 * PlayerState.lean >> 1)
						* EnemyPod.config[PlayerState.pilotIndex][1] / 100;
			}
		}
		// Outside the pixel range -60..(160 - width - 45), each frame adds 150 drag, sets the tilt
		// flag and costs 1 health. The pod is held at -76800 (-75 pixels) on the left and 79000 on
		// the right, except while dead.
		if (PlayerState.scrollX >> 10 < -60)
		{
			PlayerState.drag += 150;
			PlayerState.tiltLeft = true;
			PlayerState.tiltRight = false;
			PlayerState.health--;
			if (PlayerState.scrollX >> 10 < -75 && !PlayerState.dead)
			{
				PlayerState.scrollX = -76800;
			}
		}
		else if ((PlayerState.scrollX >> 10)
				+ PlayerState.playerSprites[0].getWidth()
				+ 45 > 160)
		{
			PlayerState.drag += 150;
			PlayerState.tiltLeft = false;
			PlayerState.tiltRight = true;
			PlayerState.health--;
			if (PlayerState.scrollX > 79000 && !PlayerState.dead)
			{
				PlayerState.scrollX = 79000;
			}
		}
		else if (PlayerState.drag > 0)
		{
			PlayerState.drag -= 300;
			PlayerState.tiltLeft = false;
			PlayerState.tiltRight = false;
		}
		// Hovering steers the pod away from the edges, with lean allowed up to ±12. Because of the
		// post-increment, hovering ends on its 302nd frame, when shieldFrames was 301.
		if (PlayerState.hovering)
		{
			if (PlayerState.scrollX >> 10 < -10 && PlayerState.lean < 11)
			{
				PlayerState.lean += 2;
			}
			if ((PlayerState.scrollX >> 10)
					+ PlayerState.playerSprites[0].getWidth()
					+ 82 > 160
					&& PlayerState.lean > -11)
			{
				PlayerState.lean -= 2;
			}
			if (PlayerState.shieldFrames++ > 300)
			{
				PlayerState.shieldFrames = 0;
				PlayerState.hovering = false;
			}
		}
		// During the countdown, drag equals the pod's base speed, so velocity comes only from
		// impulse and the vertical term.
		if (Stage.showCountdown)
		{
			PlayerState.drag = EnemyPod.config[PlayerState.pilotIndex][0];
		}
		// velocity = base speed (config column 0) + vertical term - drag + impulse; e.g.
		// verticalSpeed 50 adds 200.
		if (PlayerState.verticalSpeed < -100)
		{
			PlayerState.velocity = EnemyPod.config[PlayerState.pilotIndex][0]
					+ (PlayerState.verticalSpeed << 1) - PlayerState.drag + PlayerState.impulse;
		}
		else if (PlayerState.verticalSpeed > 0)
		{
			PlayerState.velocity = EnemyPod.config[PlayerState.pilotIndex][0]
					+ (PlayerState.verticalSpeed << 2) - PlayerState.drag + PlayerState.impulse;
		}
		else
		{
			PlayerState.velocity = EnemyPod.config[PlayerState.pilotIndex][0] - PlayerState.drag
					+ PlayerState.impulse;
		}
		// A boost replaces the vertical term with a fixed 2048.
		if (PlayerState.boostTimer > 0)
		{
			PlayerState.boostTimer--;
			PlayerState.velocity = EnemyPod.config[PlayerState.pilotIndex][0] - PlayerState.drag + 2048
					+ PlayerState.impulse;
		}
		// distance never goes down; when velocity is not positive, drag is capped at 10000.
		if (PlayerState.velocity > 0)
		{
			PlayerState.distance += PlayerState.velocity;
		}
		else
		{
			if (PlayerState.drag > 10000)
			{
				PlayerState.drag = 10000;
			}
			PlayerState.distance += 0;
		}
		// Integer division truncates, so 1024 becomes 819 and 1 becomes 0.
		if (PlayerState.impulse != 0 && Stage.frame % 3 == 0)
		{
			PlayerState.impulse = (PlayerState.impulse << 3) / 10;
		}
		// Bit 64 adds 500 drag per frame.
		if ((TextLayout.getLastKeyState() & 64) != 0)
		{
			PlayerState.drag += 500;
		}
		// Bit 256 uses the held pickup. 1 starts hovering, 2 calls spawnEnemyRight, 3 boosts for
		// 200 frames, 4 shields and 5 calls spawnEnemyAt. Each clears the held pickup, so one
		// pickup gives one use.
		if ((TextLayout.getLastKeyState() & 256) != 0)
		{
			switch (PlayerState.pendingWeapon)
			{
			case 1:
				PlayerState.pendingWeapon = 0;
				PlayerState.hovering = true;
				Stage.setMessage(5);
				Stage.playSound(4);
				break;
			case 2:
				PlayerState.pendingWeapon = 0;
				Stage.spawnEnemyRight(PlayerState.scrollX, PlayerState.distance, true);
				Stage.playSound(8);
				break;
			case 3:
				PlayerState.pendingWeapon = 0;
				PlayerState.boostTimer = 200;
				Stage.playSound(6);
				break;
			case 4:
				PlayerState.pendingWeapon = 0;
				PlayerState.shielded = true;
				Stage.playSound(3);
				break;
			case 5:
				PlayerState.pendingWeapon = 0;
				Stage.spawnEnemyAt(PlayerState.scrollX, PlayerState.distance, true);
				Stage.playSound(5);
				break;
			default:
				break;
			}
		}
		// Set when any playerPool entry's trackPos is strictly within 204800 of distance; every
		// entry must be non-null.
		PlayerState.enemyNear = false;
		for (int i = 0; i < Stage.playerPool.length; i++)
		{
			if (PlayerState.distance - 204800 < Stage.playerPool[i].trackPos
					&& PlayerState.distance + 204800 > Stage.playerPool[i].trackPos)
			{
				PlayerState.enemyNear = true;
			}
		}
	}

	/**
	 * Apply a pointer movement to steering and vertical speed.
	 */
	public static void steer(int scrollXDelta, int verticalSpeedDelta)
	{
		// A move beyond ±600 sets one flag without clearing the other; both flags clear only for a
		// move within ±600.
		if (scrollXDelta < -600)
		{
			PlayerState.steerLeft = true;
		}
		else if (scrollXDelta > 600)
		{
			PlayerState.steerRight = true;
		}
		else
		{
			PlayerState.steerRight = false;
			PlayerState.steerLeft = false;
		}
		// The pointer delta moves scrollX four times as far, e.g. a delta of 100 moves it by 400.
		PlayerState.scrollX += scrollXDelta << 2;
		PlayerState.verticalSpeed -= verticalSpeedDelta;
	}

	/**
	 * Render player sprite and death/hit animations.
	 */
	public static void render(Graphics g)
	{
		// Style 3 when |lean| > 7, 2 when > 4 and 1 when > 0; at lean 0 the previous style stays.
		if (Math.abs(PlayerState.lean) > 7)
		{
			PlayerState.playerSprites[0].setStyle(3);
		}
		else if (Math.abs(PlayerState.lean) > 4)
		{
			PlayerState.playerSprites[0].setStyle(2);
		}
		else if (Math.abs(PlayerState.lean) > 0)
		{
			PlayerState.playerSprites[0].setStyle(1);
		}
		// Centred horizontally, shifted against the lean; the last argument is true when lean is
		// negative.
		PlayerState.playerSprites[0].draw(g, (GameScreen.screenWidth
				- PlayerState.playerSprites[0].getWidth() >> 1) - PlayerState.lean,
				PlayerState.startY, PlayerState.playerSprites[0].style, PlayerState.lean < 0);
		// random.nextInt() can be negative, so the jitter spans -n..n where n is the frame; e.g.
		// frame 3 gives -3..3.
		if (PlayerState.hit)
		{
			EnemyPod.explosionSprites[0].draw(g, (GameScreen.screenWidth
					- PlayerState.playerSprites[0].getWidth() >> 1) - PlayerState.lean
					+ PlayerState.random.nextInt() % (PlayerState.animFrames[0] + 1),
					PlayerState.startY
							- PlayerState.random.nextInt() % (PlayerState.animFrames[0] + 1),
					PlayerState.animFrames[0], false);
		}
		// Four explosions with staggered frames; counters 1 to 3 wrap by frameCount, while counter
		// 0 is kept in range by update.
		if (PlayerState.dead)
		{
			EnemyPod.explosionSprites[0].draw(g, (GameScreen.screenWidth
					- PlayerState.playerSprites[0].getWidth() >> 1) - PlayerState.lean
					+ PlayerState.random.nextInt() % (PlayerState.animFrames[0] + 1),
					PlayerState.startY
							- PlayerState.random.nextInt() % (PlayerState.animFrames[0] + 1),
					PlayerState.animFrames[0], false);
			EnemyPod.explosionSprites[0].draw(g, (GameScreen.screenWidth
					- PlayerState.playerSprites[0].getWidth() >> 1) - PlayerState.lean
					+ PlayerState.random.nextInt() % (PlayerState.animFrames[1] + 1),
					PlayerState.startY
							- PlayerState.random.nextInt() % (PlayerState.animFrames[1] + 1),
					PlayerState.animFrames[1] % EnemyPod.frameCount, false);
			EnemyPod.explosionSprites[0].draw(g, (GameScreen.screenWidth
					- PlayerState.playerSprites[0].getWidth() >> 1) - PlayerState.lean
					+ PlayerState.random.nextInt() % (PlayerState.animFrames[2] + 1),
					PlayerState.startY
							- PlayerState.random.nextInt() % (PlayerState.animFrames[2] + 1),
					PlayerState.animFrames[2] % EnemyPod.frameCount, false);
			EnemyPod.explosionSprites[0].draw(g, (GameScreen.screenWidth
					- PlayerState.playerSprites[0].getWidth() >> 1) - PlayerState.lean
					+ PlayerState.random.nextInt() % (PlayerState.animFrames[3] + 1),
					PlayerState.startY
							- PlayerState.random.nextInt() % (PlayerState.animFrames[3] + 1),
					PlayerState.animFrames[3] % EnemyPod.frameCount, false);
		}
	}

	/**
	 * Restores the field defaults; scrollX, startY, distance and groundLevel are left as they are.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("do");
		random = new Random();
		playerSprites = new TextRenderer[1];
		verticalSpeed = 0;
		dead = false;
		hit = false;
		lean = 0;
		boostTimer = 0;
		impulse = 0;
		shieldFrames = 0;
		stage = 1;
		speedLevel = 1;
		pilotIndex = 2;
		pendingWeapon = 2;
		firing = false;
		enemyNear = false;
		steerLeft = false;
		steerRight = false;
		tiltLeft = false;
		tiltRight = false;
		health = 100;
		shielded = false;
		hovering = false;
		animFrames = new int[] { 0, 1, 2, 1 };
		bounceCount = 0;
		drag = 0;
		velocity = 0;
	}

	/**
	 * Zeroes or nulls every field, including stage and pilotIndex, whose defaults are 1 and 2;
	 * staticClinitSuperClone must run before update or render use the fields again.
	 */
	public static void staticSuperCleaningRoutine()
	{
		scrollX = 0;
		startY = 0;
		distance = 0;
		random = null;
		playerSprites = null;
		verticalSpeed = 0;
		dead = false;
		hit = false;
		lean = 0;
		boostTimer = 0;
		impulse = 0;
		shieldFrames = 0;
		stage = 0;
		speedLevel = 0;
		pilotIndex = 0;
		pendingWeapon = 0;
		firing = false;
		enemyNear = false;
		steerLeft = false;
		steerRight = false;
		tiltLeft = false;
		tiltRight = false;
		groundLevel = 0;
		health = 0;
		shielded = false;
		hovering = false;
		animFrames = null;
		bounceCount = 0;
		drag = 0;
		velocity = 0;
	}
}
