/*
 * Runs a MIDP menu canvas whose own thread drives everything: it waits until the canvas is shown,
 * shows a splash, loads settings and music, then loops through a logo and menu slide-in animation,
 * the menu, a race, and back. The thread and the key handler share the `state` integer. Key
 * presses change `state`, and the run loop polls it, leaving the menu loop once a selection sets
 * it to 10 or lower. A reusable Yes/No dialog snapshots the current screen fields, then replays
 * the original key code with `confirmed` set, so guarded actions run only after a Yes. Settings
 * persist as consecutive ints in record 1 of the "rO" record store.
 */
package unnamed;

import com.telrivia.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Main menu screen and game loop handler.
 * Manages the menu UI, screen transitions, settings, and delegates
 * to RaceScreen for gameplay.
 */
public class MenuScreen extends FullCn implements Runnable, PublicKeys
{
	/**
	 * Supplies the app properties used in the About text and performs the exit when Exit game is
	 * confirmed.
	 */
	private Start midlet;
	private FakeDisplay display;
	private Displayable returnScreen; // Screen shown again when leaving the menu
	// Layout dimensions
	private int screenWidth, screenHeight;
	// Screen states (see constants below)
	private int state;
	private String[] items; // Menu item labels
	private int selectedIndex; // Currently highlighted menu item
	private int scrollOffset; // Text scroll position (pixels)
	private String[] wrappedLines; // Word-wrapped text lines
	private boolean showSelectHint;
	private boolean showBack;
	private boolean paused; // True while a race is in progress
	public boolean confirmed; // Set to true when user confirms
	/**
	 * Snapshot taken by showConfirm and put back when Yes or No is chosen, so the dialog returns
	 * to the exact screen it covered.
	 */
	private int savedState;
	private String[] savedItems;
	private boolean savedShowSelectHint;
	private boolean savedShowBack;
	// Confirmation dialog: swap between modal confirm and menu states
	private String confirmText; // Message shown in confirmation dialog
	private int confirmKeyCode; // Key to re-fire after confirmation
	/**
	 * Integer.MAX_VALUE here means the selection is left where it was after the dialog closes.
	 */
	public int confirmReturnIndex; // Menu index to restore after dialog
	// Media
	private Image background;
	private Image logo;
	private Thread thread;
	// Sound
	public MusicPlayer soundPlayer;

	/**
	 * Doubles as the start time of the item slide that follows the logo, since it is reset on each
	 * state step.
	 */
	private long animStartTime; // Logo slide-in animation timer

	// Menu item arrays
	private String[] mainMenuItems;
	private String[] optionsItems;
	private String[] pauseMenuItems;
	private String[] confirmItems; // Yes/No options
	// Cached text
	private String instructionsText;
	private String aboutText;
	// Game screen reference
	public RaceScreen gameScreen;

	public static String anyKeyPrompt;
	public static Font font;

	// Persistent settings; index 0 is sound on/off
	public static int[] settings;

	// State constants
	private static final int STATE_LOADING =       1;
	private static final int STATE_WAIT =          2;
	private static final int STATE_SHOWING_MAIN =  3;
	private static final int STATE_ANIM_SLIDEIN =  4;
	private static final int STATE_ANIM_SLIDEIN2 = 5;
	private static final int STATE_MAIN_MENU =     20;
	private static final int STATE_HIGHSCORE =     21;
	private static final int STATE_OPTIONS =       22;
	private static final int STATE_IMAGE_VIEW =    24;
	private static final int STATE_CONFIRM =       26;
	private static final int STATE_INSTRUCTIONS =  30;
	private static final int STATE_ABOUT =         31;
	private static final int STATE_INFO_TEXT =     35;

	/**
	 * Loads the font and defaults shared by all instances; staticClinitSuperClone repeats the same
	 * steps after staticSuperCleaningRoutine has nulled them.
	 */
	static
	{
		MultiME.classLoaded("bh");

		anyKeyPrompt = "Press any key";
		font = Font.getFont(64, 1, 8);
		// Five defaults, each later overwritten in order by loadSettings if the record store holds
		// them.
		settings = new int[] { 1, 1, 1, 10, 1 };
	}

	/**
	 * The race screen is created before the thread starts, because run hands control to it and key
	 * handling reads its state.
	 */
	public MenuScreen(Start midlet, FakeDisplay display)
	{
		this.midlet = midlet;
		this.display = display;
		paused = false;
		confirmed = false;

		gameScreen = new RaceScreen(display, this);
		screenWidth = getWidth();
		screenHeight = getHeight();

		(thread = new Thread(this)).start();
	}

	@Override
	public void run()
	{
		try
		{
			// paint and getWidth-based layout are only meaningful once the canvas is on screen, so
			// the thread polls every 100 ms until it is shown.
			while (!isShown())
			{
				thread.sleep(100);
			}

			// Phase 1: show the splash image
			state = STATE_LOADING;
			// waitMillis repaints once, so the splash stays visible for the full 2.5 s and is then
			// dropped to free memory.
			background = loadImage("mrg");

			waitMillis(2500);
			background = null;

			// Settings must be read before the music player is built, so the stored sound choice
			// is in place from the first song.
			loadSettings();
			soundPlayer = new MusicPlayer();
			state = STATE_SHOWING_MAIN;
			// Phase 2: Run menu loop
			boolean isFirstLaunch = true;
			while (thread != null)
			{
				// Menus and images are reloaded on every pass because entering a race clears them
				// to free memory.
				loadMenus();

				background = loadImage("l");
				logo = loadImage("h");

				animStartTime = System.currentTimeMillis();
				// Runs only for states 3 and 4, so after the first pass (state is 20 here) the
				// animation is skipped.
				while (state > STATE_WAIT && state < STATE_ANIM_SLIDEIN2)
				{
					refresh();
					// State 3 ends when elapsed ms >> 4 reaches 176, about 2816 ms, just after the
					// logo reaches x = 6 at 173. State 4 then lasts 2200 ms while the items slide
					// in.
					if ((state == STATE_SHOWING_MAIN &&
						 (System.currentTimeMillis() - animStartTime >> 4) >= 176) ||
						(state == STATE_ANIM_SLIDEIN &&
						 (System.currentTimeMillis() - animStartTime) > 2200))
					{
						animStartTime = System.currentTimeMillis();
						state++;
					}
				}

				// Ask whether to enable sound on first launch
				if (isFirstLaunch)
				{
					this.showSelectHint = true;
					this.showBack = false;
					selectedIndex = 0;
					items = confirmItems;
					// The sound prompt stays up until choosing Yes or No in __keyPressed
					// increments state past 5.
					while (state == STATE_ANIM_SLIDEIN2)
					{
						refresh();
						try
						{
							Thread.sleep(62);
						}
						catch (Exception ignored)
						{
						}
					}
					isFirstLaunch = false;
				}

				showMainMenu();
				selectedIndex = 0;

				// Wait for user to select menu item
				while (state > 10)
				{
					refresh();
					try
					{
						Thread.sleep(62);
					}
					catch (Exception ignored)
					{
					}
				}

				// Transition to gameplay
				gameScreen.difficulty = state - 8;
				// Painting once in the wait state shows "Please wait..." while the text and images
				// are released and the race is laid out.
				state = STATE_WAIT; // Brief loading pause

				instructionsText = null;
				aboutText = null;
				wrappedLines = null;
				refresh();

				background = null;
				logo = null;

				gameScreen.layout();
				// Set before switching screens so any pause screen shown during the race draws in
				// paused style and offers the pause options.
				paused = true;
				clearMenus();
				display.setCurrent(gameScreen);

				// Blocks while the race runs
				gameScreen.runRace();

				paused = false;
				// The race screen is no longer where a confirm returns to.
				returnScreen = null;
				state = STATE_MAIN_MENU;
				items = null;
				showSelectHint = false;
				showBack = false;
				display.setCurrent(this);
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/** Render all screen states: background, logo, menu items, confirm, text scroll. */
	@Override
	public void paint(Graphics g)
	{
		// Filled only by the menu and text branches. The highscore branch leaves them at 0.
		int boxX = 0, boxY = 0, boxWidth = 0, boxHeight = 0;

		// Clear screen
		g.setColor(0xffffff);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Background: centered, or tiled when paused and image is smaller than screen
		if (background != null)
		{
			if (state == STATE_SHOWING_MAIN)
			{
				g.drawImage(background, screenWidth >> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
			}
			else if (paused &&
					(background.getWidth() < screenWidth ||
					 background.getHeight() < screenHeight))
			{
				int rowCount = screenHeight / background.getHeight() + 1;
				int colCount = screenWidth / background.getWidth() + 1;
				for (int row = 0; row < rowCount; row++)
				{
					for (int col = 0; col < colCount; col++)
					{
						g.drawImage(background,
								col * background.getWidth(),
								row * background.getHeight(),
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				g.drawImage(background, screenWidth >> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		else if (paused)
		{
			// With no background during a race, the screen is filled red instead of left white.
			g.setColor(0xee0000);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		// Logo: slide-in animation during STATE_SHOWING_MAIN, else at x=6
		if (logo != null &&
			state != STATE_HIGHSCORE && state != 28)
		{
			int logoX = 6;
			if (state == STATE_SHOWING_MAIN)
			{
				// The logo starts 167 px off the left edge and moves 1 px every 16 ms, stopping at
				// x = 6 after 173 steps, about 2.8 s.
				logoX = -167 +
						(int)(System.currentTimeMillis() - animStartTime >> 4);
				if (logoX > 6)
				{
					logoX = 6;
				}
			}
			if (state != STATE_MAIN_MENU &&
				state != STATE_IMAGE_VIEW)
			{
				g.drawImage(logo, logoX, 16, Graphics.TOP | Graphics.LEFT);
			}
		}

		switch (state)
		{
		case STATE_WAIT:
			g.setColor(0xff0000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setFont(font);
			drawText(g, "Please wait...", screenWidth >> 1, screenHeight >> 1,
					Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case STATE_ANIM_SLIDEIN:
		case STATE_ANIM_SLIDEIN2:
		case STATE_MAIN_MENU:
		case STATE_HIGHSCORE:
		case STATE_OPTIONS:
		case STATE_IMAGE_VIEW:
		case STATE_CONFIRM:
			if (state == STATE_ANIM_SLIDEIN)
			{
				// The Yes/No items slide in during the logo phase, ready for the first-launch
				// sound prompt.
				items = confirmItems;
			}
			if (items != null || state == STATE_HIGHSCORE)
			{
				// Menu panel layout
				if (state != STATE_HIGHSCORE)
				{
					boxWidth = screenWidth;
					// Each item takes font height minus 2. With a 14 px font and 7 items, the
					// panel is 7 + 7 * 12 = 91 px tall and sits 12 + 6 = 18 px above the screen
					// bottom.
					boxHeight = 7 + items.length * (font.getHeight() - 2);
					boxY = (screenHeight - boxHeight - (font.getHeight() - 2 + (font.getHeight() - 2 >> 1)));
					// With an even width this is -5, and the fill below is 10 px wider, so the
					// panel overhangs both edges by 5 px.
					boxX = (screenWidth >> 1) - (boxWidth >> 1) - 5;
				}
				// Wider panel for the confirm and sound prompts
				if (state == STATE_CONFIRM ||
					state == STATE_ANIM_SLIDEIN2)
				{
					int slideDist = 10;
					boxX -= slideDist;
					boxWidth += 2 * slideDist;
				}
				// Panel background + border
				if (state != STATE_ANIM_SLIDEIN && state != STATE_HIGHSCORE)
				{
					g.setColor(0xa0400000);
					g.fillRect(boxX, boxY, boxWidth + 10, boxHeight);
					g.setColor(0);
					g.drawRect(boxX, boxY, boxWidth + 10, boxHeight);
				}
				g.setFont(font);
				if (state != STATE_HIGHSCORE)
				{
					for (int i = 0; i < items.length; i++)
					{
						// In state 28 every 3rd item is white, the rest orange
						if (state == 28)
						{
							if (i % 3 == 0)
							{
								g.setColor(0xffffff);
							}
							else
							{
								g.setColor(0xffa700);
							}
						}
						else if (i != selectedIndex)
						{
							g.setColor(0xffa700);
						}
						else if (state > 10 || state == STATE_ANIM_SLIDEIN2)
						{
							// The bar blinks between two colours every 250 ms, since it switches
							// on the half of each 500 ms period.
							g.setColor(System.currentTimeMillis() % 500 < 250
									? 0xffa700 : 0xef0f00);
							// Selected item: draw highlight bar
							int barY = boxY + 4 + i * (font.getHeight() - 2);
							g.fillRect(0, barY, screenWidth, font.getHeight() - 2);
							g.setColor(0xffffff);
						}
						String itemText = items[i];
						// Each options label shows settings at the same index, so options item i
						// reads and toggles settings[i].
						if (state == STATE_OPTIONS && !itemText.equals(""))
						{
							itemText = itemText + ": " +
									(settings[i] == 1 ? "On" : "Off");
						}
						int animX = 12;
						// Each item starts at the right edge and moves 1 px every 4 ms, staggered
						// by 200 ms per index. On a 176 px screen, item 0 stops at x = 12 after
						// (176 - 12) * 4 = 656 ms.
						if (state == STATE_ANIM_SLIDEIN &&
							(animX = screenWidth -
									(int)(System.currentTimeMillis() -
											animStartTime - i * 200 >> 2)) < 12)
						{
							animX = 12;
						}
						g.drawString(itemText, animX, boxY + 4 + i * (font.getHeight() - 2),
								Graphics.TOP | Graphics.LEFT);
					}
				}
				// Highscore table
				if (state == STATE_HIGHSCORE)
				{
					BoxRenderer.drawPanel(g, 0, 0, screenWidth - 1, font.getHeight());
					drawText(g, mainMenuItems[2], screenWidth >> 1, 1,
							Graphics.TOP | Graphics.HCENTER);

					String[] cityNames = { "Bonn", "Berlin", "Kyoto", "Tokyo",
											"Melbourne", "Sydney" };
					BoxRenderer.drawPanel(g, -1, font.getHeight() -
								  2 + 5, screenWidth + 1, (cityNames.length + 1) *
								  (font.getHeight() - 2));
					// Best times per city, two alternating columns
					String[][] bestTimes = gameScreen.getBestTimeTable();

					// Alternate between the two columns every 2 seconds
					long time = System.currentTimeMillis();

					for (int i = 0; i < cityNames.length; i++)
					{
						drawShadowText(g, cityNames[i], 2, (font.getHeight() -
								2) * 2 + i * (font.getHeight() - 2), Graphics.TOP |
								Graphics.LEFT, 0xffffff);
						// Column 0 shows during the first 2 s of every 4 s cycle, and column 1
						// during the rest.
						drawShadowText(g, bestTimes[i][time % 4000 < 2000 ? 0 : 1],
								screenWidth -
								11, (font.getHeight() - 2) * 2 + i * (font.getHeight() - 2),
								Graphics.TOP | Graphics.RIGHT, 0xffa700);
					}
				}
				else if (state == STATE_OPTIONS)
				{
					drawText(g, mainMenuItems[3] + ":", 12, boxY - 2,
							Graphics.BOTTOM | Graphics.LEFT);
				}
				else if (state == STATE_CONFIRM)
				{
					drawText(g, confirmText, screenWidth >> 1, screenHeight >> 1,
							Graphics.BOTTOM | Graphics.HCENTER);
					drawText(g, "Really?" , 12, boxY - 2,
							Graphics.BOTTOM | Graphics.LEFT);
				}
				else if (state == STATE_ANIM_SLIDEIN2)
				{
					drawText(g, "Sound?", screenWidth >> 1, screenHeight >> 1,
							Graphics.BOTTOM | Graphics.HCENTER);
				}
				else if (paused)
				{
					drawText(g, "Paused", 12, boxY - 2,
							Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			break;
		case STATE_INSTRUCTIONS:
		case STATE_ABOUT:
		case STATE_INFO_TEXT:
		{
			// Instructions / About text box
			boxWidth = screenWidth;
			boxX = ((screenWidth >> 1) - (boxWidth >> 1));
			int textLineCount = 5;
			// Five visible lines plus 3 px. With a 14 px font that is 63 px, placed 20 px above
			// the screen bottom.
			boxHeight = (font.getHeight() - 2) * textLineCount +
							3;
			boxY = screenHeight - boxHeight - 15 - 5;
			g.setColor(0xa0400000);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
			g.setColor(0);
			g.drawRect(boxX, boxY, boxWidth, boxHeight);
			// Clipping keeps scrolled lines from drawing outside the box. The clip is reset below
			// before the heading is drawn above it.
			g.setClip(boxX, boxY, boxWidth, boxHeight);
			g.setFont(font);
			g.setColor(0xffffff);

			if (state == STATE_INSTRUCTIONS || state == STATE_ABOUT)
			{
				drawScrollText(g, boxX + 1, boxY + 1, scrollOffset, boxWidth - 2,
						boxHeight - 2, font.getHeight() - 2);
				// The thumb is a quarter of the box and travels up to maxScroll px. The range used
				// here equals the negative scroll limit computed in __keyPressed, so the thumb
				// reaches the bottom when the text is fully scrolled.
				int scrollBarHeight = boxHeight / 4;
				int maxScroll = boxHeight - scrollBarHeight - 2;
				int totalScrollRange = wrappedLines.length * (font.getHeight() - 2) - (
						(font.getHeight() - 2) * textLineCount) + 10;
				g.setColor(0xaaaaaa);
				g.fillRect(boxX + boxWidth - 6,
						boxY + 2 +
						Math.abs(scrollOffset) * maxScroll / totalScrollRange, 4, scrollBarHeight);

				g.setClip(0, 0, screenWidth, screenHeight);
				// State 30 maps to index 4, "Instructions", and state 31 to index 5, "About".
				drawText(g, mainMenuItems[state - 26] + ":", 12,
						boxY - 2, Graphics.BOTTOM | Graphics.LEFT);
			}
			else if (state == STATE_INFO_TEXT)
			{
				drawText(g, "Please wait...", screenWidth >> 1,
						boxY + (boxHeight >> 1), Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
		}
		}
		// Bottom hints
		if (state > 10 || state == STATE_ANIM_SLIDEIN2)
		{
			if (showSelectHint)
			{
				if (state == STATE_HIGHSCORE)
				{
					drawText(g, "Reset", 1, screenHeight - 1,
							Graphics.BOTTOM | Graphics.LEFT);
				}
				else
				{
					drawText(g, "Select", 1, screenHeight - 1,
							Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			if (showBack)
			{
				drawText(g, "Back", screenWidth - 1, screenHeight - 1,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/** Draw text with black outline (4-direction shadow). */
	public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int textColor)
	{
		g.setColor(0);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
	}

	/** Repaint once, then sleep until ms milliseconds have passed. */
	private void waitMillis(int ms)
	{
		long time = System.currentTimeMillis();

		refresh();
		while (System.currentTimeMillis() - time < ms)
		{
			try
			{
				thread.sleep(100);
			}
			catch (Exception ignored)
			{
			}
		}
	}

	@Override
	public void keyPressed(int keyCode)
	{
		// Keys are routed through MultiME; the menu logic of this canvas is in __keyPressed.
		MultiME.globalKeyPressed(this, keyCode);
	}

	@Override
	public void keyReleased(int keyCode)
	{
		MultiME.globalKeyReleased(this, keyCode);
	}

	/** Request screen repaint and process it immediately. */
	public void refresh()
	{
		repaint();
		// serviceRepaints makes the paint happen now, so the thread's state changes show up before
		// it goes on.
		serviceRepaints();
		Thread.yield();
	}

	public void showMainMenu()
	{
		state = STATE_MAIN_MENU;
		items = mainMenuItems;
		showSelectHint = true;
		showBack = false;
	}

	/** Show the pause menu over the given background image. */
	public void showImageScreen(Image image, Displayable returnTo)
	{
		background = image;
		if (pauseMenuItems == null)
		{
			loadMenus();
		}
		state = STATE_IMAGE_VIEW;
		items = pauseMenuItems;
		showBack = true;
		showSelectHint = true;
		if (returnTo != null)
		{
			returnScreen = returnTo;
		}
		display.setCurrent(this);
	}

	// Screen state management
	private void showConfirm(Displayable returnTo, String message, int retryKeyCode, int selIndex)
	{
		confirmed = false;
		if (returnTo != null)
		{
			returnScreen = returnTo;
		}
		display.setCurrent(this);
		savedState = state;
		savedItems = items;
		savedShowSelectHint = showSelectHint;
		savedShowBack = showBack;

		state = STATE_CONFIRM;
		// A new array is created here, so the Yes/No branch in __keyPressed matches by string
		// value, not by array identity.
		items = new String[] { "Yes", "No" };
		selectedIndex = 0;
		confirmText = message;
		confirmKeyCode = retryKeyCode;
		confirmReturnIndex = selIndex;
		showBack = true;
		showSelectHint = true;
		repaint();
		serviceRepaints();
	}

	public void showInstructions()
	{
		loadAboutText();
		// The wrap width leaves a 10 px margin on each side.
		wrapText(instructionsText, screenWidth - 20, font);
		state = STATE_INSTRUCTIONS;
		scrollOffset = 0;
		showSelectHint = false;
		showBack = true;
	}

	public boolean isHighscoreState(int s)
	{
		// Also used to test key codes. In __keyPressed a key code of 21 counts as select, because
		// it equals this state value.
		return s == STATE_HIGHSCORE;
	}
	public boolean isOptionsState(int s)
	{
		// Also used to test key codes. In __keyPressed a key code of 22 counts as Back.
		return s == STATE_OPTIONS;
	}

	/** Word-wrap text to fit maxWidth pixels, splitting on spaces and the 0xA4 marker character. */
	private void wrapText(String text, int maxWidth, Font f)
	{
		// The state is switched so a paint during wrapping shows "Please wait..." in the text box,
		// and then put back.
		int savedState = state;
		state = STATE_INFO_TEXT;
		repaint();
		serviceRepaints();

		StringBuffer line = new StringBuffer();
		Vector lines = new Vector();
		int pos = 0;
		int delimPos = 0;

		while (pos < text.length())
		{
			// Words are taken one at a time up to and including their trailing space. The loop
			// stops when no space is left after pos.
			int spacePos = text.indexOf(' ', pos);
			int keyPos = text.indexOf('\u00a4', pos);

			if (spacePos < 0)
			{
				lines.addElement(line.toString());
				break;
			}

			// A word joins the line if it still fits and no marker comes before its space. A
			// marker at index 0 is ignored by this test.
			if (f.stringWidth(line.toString() + text.substring(pos, spacePos + 1)) <=
					maxWidth &&
					(keyPos <= 0 || keyPos >= spacePos))
			{
				line.append(text.substring(pos, spacePos + 1));
				pos = spacePos + 1;
			}
			else
			{
				// On overflow the line is flushed and pos stays put, so the next pass starts the
				// word on an empty line.
				lines.addElement(line.toString());
				line.setLength(0);

				// A marker ahead of the next space ends the current line. pos then steps one
				// character per pass until the marker is behind it.
				if (keyPos >= 0 && keyPos < spacePos)
				{
					pos++;
				}
				else if (f.stringWidth(text.substring(pos, spacePos + 1)) >
					   maxWidth)
				{
					lines.addElement(text.substring(pos, spacePos + 1));
					pos = spacePos + 1;
				}
			}
		}
		wrappedLines = new String[lines.size()];
		for (int i = 0; i < wrappedLines.length; i++)
		{
			wrappedLines[i] = (String)lines.elementAt(i);
		}

		state = savedState;
	}

	private void drawScrollText(Graphics g, int x, int y, int scrollOffset, int maxWidth,
								int maxHeight, int lineHeight)
	{
		if (wrappedLines != null)
		{
			// A negative scrollOffset moves the text up. Lines more than one line above or below
			// the box are skipped.
			int lineY = y + scrollOffset;

			for (int i = 0; i < wrappedLines.length; i++)
			{
				if (lineY < y - lineHeight || lineY >= y + maxHeight)
				{
				}
				else
				{
					g.drawString(wrappedLines[i], x, lineY,
							Graphics.TOP | Graphics.LEFT);
				}

				lineY += lineHeight;
			}
		}
	}

	// Text rendering helpers

	public void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		drawShadowText(g, s, x, y, anchor, 0xffffff);
	}

	/** Draw text with a 1-pixel black drop shadow. */
	public static void drawShadowText(Graphics g, String s, int x, int y, int anchor, int color)
	{
		g.setColor(0);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	// Load menu item labels
	private void loadMenus()
	{
		// The second entry is empty so up/down navigation skips it. Selection matching compares
		// against these exact strings.
		mainMenuItems = new String[] { "Race", "", "Best times", "Options",
							"Instructions", "About", "Exit game" };
		optionsItems = new String[] { "Sound" };
		pauseMenuItems = new String[] { "Restart level", "Options",
						   "Exit to main menu", "Exit game" };
		confirmItems = new String[] { "Yes", "No" };
	}

	/** Release menu-related string arrays. */
	private void clearMenus()
	{
		items = null;
		mainMenuItems = null;
		optionsItems = null;
		pauseMenuItems = null;
	}

	/** Read the about and instructions texts from /d.b. */
	private void loadAboutText()
	{
		// The about and instructions texts are stored as two UTF strings after a fixed number of
		// leading bytes. About is prefixed with the MIDlet name and version.
		DataInputStream stream = new DataInputStream(MultiME.getResourceAsStream(this.getClass(),"/d.b", "bh"));
		StringBuffer sb = new StringBuffer();
		try
		{
			stream.skip(3489L);
			aboutText = midlet.getAppProperty("MIDlet-Name") + " Version " + midlet.getAppProperty("MIDlet-Version") + stream.readUTF();
			instructionsText = stream.readUTF();
			stream.close();
		}
		catch (Exception ignored)
		{
		}
	}

	// Settings persistence (RMS record "rO")
	private void loadSettings()
	{
		try
		{
			// Each stored int overwrites settings in order. On any failure, such as a missing
			// store on first run or a short record, the remaining defaults stay.
			byte[] record = readRecord("rO");
			DataInputStream reader = new DataInputStream(new ByteArrayInputStream(record));
			for (int i = 0; i < settings.length; i++)
			{
				settings[i] = reader.readInt();
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Writes every setting as a 4-byte big-endian int in array order, the layout loadSettings
	 * expects.
	 */
	private void saveSettings()
	{
		try
		{
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < settings.length; i++)
			{
				dataOut.writeInt(settings[i]);
			}
			writeRecord("rO", byteOut.toByteArray());
		}
		catch (Exception ignored)
		{
		}
	}

	public byte[] readRecord(String recordStore) throws Exception
	{
		RecordStore rs = MultiME.openRecordStore(recordStore, false, "bh");
		// Always reads record id 1, the only record writeRecord creates.
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	public void writeRecord(String recordStore, byte[] data) throws Exception
	{
		RecordStore rs = MultiME.openRecordStore(recordStore, true, "bh");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(data, 0, data.length);
		byte[] recordData = baos.toByteArray();

		// Record 1 is replaced when the store holds exactly one record; otherwise a new record is
		// added.
		if (rs.getNumRecords() == 1)
		{
			rs.setRecord(1, recordData, 0, recordData.length);
		}
		else
		{
			rs.addRecord(recordData, 0, recordData.length);
		}

		rs.closeRecordStore();
	}

	public static Image loadImage(String name)
	{
		try
		{
			// Images are looked up as /name.png. Any failure yields null, and paint then skips
			// that image.
			return MultiME.createImage("/" + name + ".png", "bh");
		}
		catch (Exception ignored)
		{
			return null;
		}
	}

	/** Does nothing beyond reading settings[1]. */
	public static void checkSetting(int index)
	{
		if (settings[1] != 0)
		{
		}
	}

	/** Draw a clipped sub-region of an image at the given position. */
	public static void drawImageClipped(Image image, int srcX, int srcY, int width, int height,
										Graphics g, int x, int y)
	{
		int savedClipX;
		int savedClipY;
		int savedClipW;
		int savedClipH;

		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipW = g.getClipWidth();
		savedClipH = g.getClipHeight();
		g.setClip(x, y, width, height);
		// Anchor 20 is TOP | LEFT.
		g.drawImage(image, x - srcX, y - srcY, 20);
		g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("bh");
		anyKeyPrompt = "Press any key";
		font = Font.getFont(64, 1, 8);
		settings = new int[] { 1, 1, 1, 10, 1 };
	}

	@Override
	public void __keyPressed(int keyCode)
	{
		// Back button
		if (showBack && isOptionsState(keyCode))
		{
			if (state == STATE_OPTIONS)
			{
				saveSettings();
				if (!paused)
				{
					showMainMenu();
					selectedIndex = 3;
				}
				else
				{
					showImageScreen(background, null);
					selectedIndex = 1;
				}
			}
			else if (state == STATE_HIGHSCORE)
			{
				showMainMenu();
				selectedIndex = 2;
			}
			else if (state == STATE_IMAGE_VIEW)
			{
				// Leaving the pause screen switches back to the saved screen and parks the menu
				// thread's canvas in the wait state.
				background = null;
				if (returnScreen != null)
				{
					display.setCurrent(returnScreen);
				}
				state = STATE_WAIT;
				clearMenus();
			}
			else if (state == STATE_CONFIRM)
			{
				selectedIndex = 1;
				// The highlight moves to "No" before the select key is handled again, so Back never
				// confirms.
				__keyPressed(21);
			}
			else if (state == STATE_INSTRUCTIONS)
			{
				showMainMenu();
				selectedIndex = 4;
			}
			else if (state == STATE_ABOUT)
			{
				showMainMenu();
				selectedIndex = 5;
			}
		}
		// Menu navigation (disabled during ANIM_SLIDEIN, ABOUT, INSTRUCTIONS)
		else if (state == STATE_MAIN_MENU ||
				 state == STATE_HIGHSCORE ||
				 state == STATE_OPTIONS ||
				 state == STATE_IMAGE_VIEW ||
				 state == STATE_CONFIRM ||
				 state == STATE_ANIM_SLIDEIN2)
		{
			// Game action 6 is DOWN and 1 is UP. Both wrap around the list and recurse with the
			// same key to skip empty labels.
			if (getGameAction(keyCode) == 6 && items != null)
			{
				if (++selectedIndex >= items.length)
				{
					selectedIndex = 0;
				}
				if (items[selectedIndex].equals(""))
				{
					__keyPressed(keyCode);
				}
			}
			else if (getGameAction(keyCode) == 1 && items != null)
			{
				if (--selectedIndex < 0)
				{
					selectedIndex = items.length - 1;
				}
				if (items[selectedIndex].equals(""))
				{
					__keyPressed(keyCode);
				}
			}
			else if (isHighscoreState(keyCode))
			{
				// Reset highscores (with confirmation)
				if (state == STATE_HIGHSCORE)
				{
					// The first press opens the dialog. A Yes replays this key with confirmed true
					// and clears the times.
					if (!confirmed)
					{
						showConfirm(null, "Reset highscores?", keyCode, selectedIndex);
					}
					else
					{
						gameScreen.clearBestTimes();
					}
					return;
				}
				String selected = items[selectedIndex];
				// The order of these tests matters: labels are matched by text across all menus,
				// so the sound-prompt test must come before the generic Yes/No test.
				if (selected.equals(mainMenuItems[0]))
				{
					state = 8;
				}
				else if (selected.equals(mainMenuItems[1]))
				{
					state = 9;
				}
				else if (selected.equals(mainMenuItems[2]))
				{
					items = null;
					selectedIndex = 0;
					showBack = true;
					state = STATE_HIGHSCORE;
					gameScreen.reset();
				}
				else if (selected.equals(mainMenuItems[3]))
				{
					items = optionsItems;
					selectedIndex = 0;
					showBack = true;
					state = STATE_OPTIONS;
				}
				else if (selected.equals(mainMenuItems[4]))
				{
					showInstructions();
				}
				else if (selected.equals(mainMenuItems[5]))
				{
					loadAboutText();
					wrapText(aboutText, screenWidth - 20, font);
					showBack = true;
					showSelectHint = false;
					state = STATE_ABOUT;
					scrollOffset = 0;
				}
				// Exit game (confirm)
				else if (selected.equals(mainMenuItems[6]))
				{
					if (!confirmed)
					{
						showConfirm(null, selected, keyCode, selectedIndex);
					}
					else
					{
						// Clearing the thread field also ends the run loop's outer condition.
						thread = null;
						midlet.exitMidlet();
					}
					return;
				}
				// Toggle sound setting
				else if (selected.equals(optionsItems[0]))
				{
					settings[0] = 1 - settings[0];
					soundPlayer.stopSong();
					// The toggle stops the current song and restarts sounds 1, 6 and 7 only while
					// paused over a race whose state is 50.
					if (gameScreen.state == 50 && paused)
					{
						soundPlayer.play(1, 0, false);
						soundPlayer.play(6, 0, false);
						soundPlayer.play(7, 0, false);
					}
				}
				// Restart level (confirm)
				else if (selected.equals(pauseMenuItems[0]))
				{
					if (!confirmed)
					{
						showConfirm(null, selected, keyCode, selectedIndex);
					}
					else
					{
						gameScreen.resetRace();
					}
				}
				// Exit to main menu (confirm)
				else if (selected.equals(pauseMenuItems[2]))
				{
					if (!confirmed)
					{
						showConfirm(null, selected, keyCode, selectedIndex);
					}
					else
					{
						gameScreen.releaseResources();
						background = null;
						if (returnScreen != null)
						{
							display.setCurrent(returnScreen);
						}
					}
					return;
				}
				// First-launch sound prompt
				else if (state == STATE_ANIM_SLIDEIN2 &&
						 (selected.equals(confirmItems[0]) || selected.equals(confirmItems[1])))
				{
					settings[0] = selected.equals(confirmItems[0]) ? 1 : 0;
					soundPlayer.startSong(0, 1);
					// Moving from 5 to 6 ends the run loop's sound-prompt wait.
					state++;
				}
				// Confirmation dialog handler
				else if (selected.equals(new String[] { "Yes", "No" } [0]) ||
						 selected.equals(new String[] { "Yes", "No" } [1]))
				{
					state = savedState;
					items = savedItems;
					// The restore must happen before the key is replayed, so the replayed key
					// finds the original state and items.
					if (confirmReturnIndex != Integer.MAX_VALUE)
					{
						selectedIndex = confirmReturnIndex;
					}
					showSelectHint = savedShowSelectHint;
					showBack = savedShowBack;

					if (selected.equals(new String[] { "Yes", "No" } [0]))
					{
						confirmed = true;
						if (confirmKeyCode != Integer.MAX_VALUE)
						{
							__keyPressed(confirmKeyCode);
						}
						if (returnScreen != null)
						{
							display.setCurrent(returnScreen);
						}
					}
					// Reset after the replay, so the next press of a guarded item asks again.
					confirmed = false;
				}
			}
		}
		// Instructions / About text scrolling
		else if (state == STATE_INSTRUCTIONS || state == STATE_ABOUT)
		{
			if (getGameAction(keyCode) == 1)
			{
				// Up moves the text down one line until the offset is back at 0.
				scrollOffset += (font.getHeight() - 2);
				if (scrollOffset > 0)
				{
					scrollOffset = 0;
				}
			}
			else if (getGameAction(keyCode) == 6)
			{
				// The limit leaves five lines in view plus 10 px. For example, 20 lines with a 12
				// px step gives -(240 - 60 + 10) = -190.
				int maxScroll = -(wrappedLines.length * (font.getHeight() - 2) -
						(font.getHeight() - 2) * 5 + 10);
				scrollOffset -= (font.getHeight() - 2);
				if (scrollOffset < maxScroll)
				{
					scrollOffset = maxScroll;
				}
			}
		}

	}

	@Override
	public void keyRepeated(int keyCode)
	{
		MultiME.globalKeyRepeated(this, keyCode);
	}

	public void __keyRepeated(int keyCode)
	{
		super.__keyRepeated(keyCode);
	}

	@Override
	public void __keyReleased(int keyCode)
	{
	}

	/**
	 * After this runs, settings and anyKeyPrompt are null until staticClinitSuperClone is called
	 * again.
	 */
	public static void staticSuperCleaningRoutine()
	{
		anyKeyPrompt = null;
		settings = null;
	}
}
