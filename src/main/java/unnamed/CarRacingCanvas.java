/*
 * Runs the game's front end on one canvas: a thread loop ticks about every 75 ms, and each tick
 * calls the update branch for the current screen state. The states are splash, title, main menu,
 * options, race, the text screens and exit. When a tick sets repaintNeeded, run repaints, so paint
 * calls paintState and draws the same state's branch. Key callbacks turn device key codes into bit
 * flags in static fields, and each active frame turns those flags into one-frame pressed and
 * released masks that the update methods test. Images are cut by offset and length out of packed
 * resources, one pack cached at a time. Sound and progress settings are saved to one record store
 * record at start and at exit. Nearly all state is static and shared, and a race hands its
 * per-frame input to a RaceGame.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

/**
 * Acts as both the displayed canvas and the Runnable for the loop thread; because the fields are
 * static, every instance reads and writes the same screen, key and image state.
 */
public final class CarRacingCanvas extends GameCanvas implements Runnable, CommandListener {

    /**
     * Set by update code to ask for a repaint this frame; run clears it before each update, so a
     * request lasts one frame only.
     */
    static boolean repaintNeeded;
    static Image bottomBarImage;
    static Image panelImage;
    static BitmapFont2[] menuItems;
    static BitmapFont2[] toggleItems;
    public static int rowSpacing;
    static String[] instructionsText;
    static String[] creditsText;
    static String[] aboutText;
    /**
     * Byte length of each image pack resource "d0", "d1" and "d2", used to size the buffer that
     * readResource fills.
     */
    private static int[] imageSizes;
    /**
     * Holds the bytes of the single pack last read; loadImage replaces it whenever another pack
     * index is asked for.
     */
    private static byte[] imageData;
    /**
     * Index of the pack now in imageData; it starts at -1, so the first loadImage call always
     * reads.
     */
    private static int loadedImageIndex;
    static Font menuFont;
    static int fontHeight;
    static Image backgroundImage;
    static Image logoImage;
    static Image rowImage;
    static Image selectedRowImage;
    static Image rowEdgeImage;
    static Image selectedRowEdgeImage;
    static Image footerImage;
    static Image[] leftIconImages;
    static Image[] rightIconImages;
    static int selectedIndex;
    /**
     * One-frame edge masks, recomputed each active frame from keyState against prevKeyState: flags
     * that became set, and flags that became clear.
     */
    private static int keysPressed;
    private static int keysReleased;
    /**
     * Flags of the latest key event; a press replaces the whole value, so only one key counts as
     * held at a time.
     */
    private static int keyState;
    private static int prevKeyState;
    /**
     * Releases that arrived before any frame had seen the press; they are applied after the next
     * edge computation, so a short tap still yields one press.
     */
    private static int pendingReleases;
    /**
     * While positive, presses and repeats are dropped; run lowers it by one per loop pass.
     */
    private static int inputLockTimer;
    /**
     * Values dispatched below: 0 splash, 1 title, 2 main menu, 3 options, 4 race, 5 instructions,
     * 6 credits, 8 lap times, 9 about; -1 ends the run loop.
     */
    private static int screenState;
    /**
     * Zero means the current screen has not set itself up yet; each update does its setup on 0 and
     * then increments, and tickDelay resets it on every state switch.
     */
    private static int stateStep;
    boolean paused;
    /**
     * drawMessages draws messageTop at the bottom-left corner and messageBottom at the
     * bottom-right, whatever the names say.
     */
    private static String messageTop;
    private static String messageBottom;
    /**
     * State that tickDelay switches to when delayTimer runs out.
     */
    private static int nextState;
    /**
     * Milliseconds spent on the title screen; past 3000 the prompt shows and keys are accepted.
     */
    private static int loadTimer;
    static int loadTimer2Unused;
    /**
     * String table indices of the main menu rows in display order; updateMainMenu maps each id to
     * an action, so id 12 is the sound row wherever it sits.
     */
    static int[] menuItemIds;
    static int selectedOption;
    static BitmapFont2[] optionItems;
    /**
     * Index of the first visible line on the text screens; one value shared by every list and
     * reset by each screen's setup.
     */
    static int scrollOffset;
    /**
     * Milliseconds left of a screen's slide-in; delayTimer is the milliseconds left of the
     * slide-out before the switch to nextState.
     */
    private static int fadeTimer;
    private static int delayTimer;
    /**
     * Frames counted on the splash and title screens; the splash needs more than three before it
     * may end.
     */
    private static int frameCount;
    /**
     * Parallel columns built by updateLapTimes and dropped on leaving that screen; both draw from
     * the shared scrollOffset, so their rows line up.
     */
    static String[] lapTimes;
    static String[] lapNumbers;
    /**
     * Created on the first race frame and set back to null by startGame, so each new race gets a
     * new RaceGame.
     */
    private RaceGame gameView;

    static {
        // Every static field is set in staticClinitSuperClone, which can run again after
        // staticSuperCleaningRoutine has cleared them.
        staticClinitSuperClone();
    }

    CarRacingCanvas() {
        // Passing false keeps key events going to the keyPressed, keyRepeated and keyReleased
        // callbacks.
        super(false);
        gameView = null;
        paused = false;
        setFullScreenMode(true);
        paused = false;
        // Nulls the splash images so state 0 loads them on its first frame.
        resetImages();
    }

    /**
     * Called by the platform when the canvas leaves the screen; it pauses both sound and the
     * update loop.
     */
    protected final void hideNotify() {
        pause();
    }

    protected final void showNotify() {
        resume();
    }

    public final void resume() {
        if (paused) {
            paused = false;
            repaintNeeded = true;
        }
        // Sound is resumed only if it is switched on and the screen is past the splash and not the
        // race, e.g. back on the menu (state 2) but not in state 4 or 0.
        if (SoundPlayer2.isHeld() && screenState >= 1 && screenState != 4) {
            SoundPlayer2.resume();
        }
    }

    public final void pause() {
        if (!paused) {
            // Stopping sound only on the first pause call means repeated hide events do no extra
            // work.
            SoundPlayer2.stop3();
            paused = true;
        }
    }

    public final void cancelRepaint() {
        repaintNeeded = false;
    }

    // maps device key codes to the game's key bit flags
    private int keyToFlag(int keyCode) {
        // Each device code maps to one flag bit, and several codes share a bit, e.g. both -1 and 1
        // give 1. Codes 48 to 57 are the standard MIDP number keys and get their own bits, 256 to
        // 65536, and 42 and 35 (star and pound) get the top two. Menus test combined masks, e.g.
        // 0x201 is bit 1 plus bit 512 (key 2). Any other code returns 0, and a press of such a key
        // sets keyState to 0.
        switch (keyCode) {
            default:
                return 0;

            case -22:
                return 16;

            case -21:
                return 32;

            case -20:
                return 128;

            case -10:
                return 64;

            case -6:
                return 2;

            case -5:
                return 8;

            case -2:
                return 4;

            case -1:
                return 1;

            case 1:
                return 1;

            case 2:
                return 4;

            case 5:
                return 8;

            case 6:
                return 2;

            case 42:
                return 262144;

            case 35:
                return 524288;

            case 20:
                return 128;

            case 21:
                return 32;

            case 22:
                return 16;

            case 48:
                return 131072;

            case 49:
                return 256;

            case 50:
                return 512;

            case 51:
                return 1024;

            case 52:
                return 2048;

            case 53:
                return 4096;

            case 54:
                return 8192;

            case 55:
                return 16384;

            case 56:
                return 32768;

            case 57:
                return 65536;

        }
    }

    protected final void keyPressed(int keyCode) {
        if (inputLockTimer > 0) {
            return;
        }
        // Replacing keyState rather than OR-ing into it means a second key held down overrides the
        // first.
        keyState = keyToFlag(keyCode);
        // A release and re-press of flag 16 or 32 between two frames would otherwise look like one
        // long hold, because the release already cleared keyState. Clearing prevKeyState makes the
        // next frame report the press again.
        if ((keyState & (prevKeyState & 0x30)) != 0) {
            keysPressed = 0;
            prevKeyState = 0;
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (inputLockTimer > 0) {
            return;
        } else {
            // Repeats only refresh keyState; they make no new edge because prevKeyState already
            // holds the flag.
            keyState = keyToFlag(keyCode);
            return;
        }
    }

    protected final void keyReleased(int keyCode) {
        // If a frame has already seen the key held, it can be cleared now. Otherwise it is parked
        // in pendingReleases so the press survives until one frame has turned it into a
        // keysPressed edge.
        if ((prevKeyState & keyToFlag(keyCode)) != 0) {
            keyState &= ~keyToFlag(keyCode);
            return;
        } else {
            pendingReleases |= keyToFlag(keyCode);
            return;
        }
    }

    public final void run() {
        long gameTimerBase = 0L;
        screenState = 0;
        stateStep = 0;
        // The loop runs until a screen sets screenState to -1, for example the about screen's exit
        // key.
        for (gameTimerBase = System.currentTimeMillis(); screenState != -1;) {
            if (inputLockTimer > 0) {
                inputLockTimer--;
            }
            // Measured from the previous pass's start, so it includes that pass's sleep and is
            // normally about 75.
            long frameMillis = System.currentTimeMillis() - gameTimerBase;
            gameTimerBase = System.currentTimeMillis();
            // While paused the loop only yields; no update runs and no time is consumed by screen
            // timers.
            if (paused) {
                Thread.yield();
            } else {
                // Cleared before the update so only this frame's requests cause a repaint.
                repaintNeeded = false;
                updateState((int) frameMillis);
                // When a repaint happens, paint computes the key edges. Otherwise they are
                // computed here, so each active frame computes them exactly once.
                if (repaintNeeded) {
                    repaintNeeded = false;
                    repaint();
                    serviceRepaints();
                } else {
                    keysPressed = ~prevKeyState & keyState;
                    keysReleased = prevKeyState & ~keyState;
                    prevKeyState = keyState;
                    // A release parked before the press was seen ends the key now that the press
                    // edge has been produced.
                    if (pendingReleases != 0) {
                        keyState = 0;
                    }
                    pendingReleases = 0;
                }
                Thread.yield();
                // keep each frame at least 75 ms long
                try {
                    long elapsed;
                    // For example, a pass that took 20 ms sleeps 55 ms; a pass over 75 ms does not
                    // sleep at all.
                    if ((elapsed = System.currentTimeMillis() - gameTimerBase) < 75L) {
                        Thread.sleep(75L - elapsed);
                    }
                } catch (Exception exception) {
                }
            }
        }

        // Reached only after the state becomes -1; progress is saved before the MIDlet is
        // destroyed.
        saveSettings();
        Thread.yield();
        GMidlet.instance.destroyApp(true);
    }

    /**
     * Splits s into lines no wider than width pixels in the given font style, breaking at explicit
     * newlines, at the last space before the overflow, or mid-word if a line has no space. A null
     * input returns null, and an empty string gives an empty array. For example, with width 20 and
     * 6-pixel characters, "ab cd" overflows at 'c' (24 px). The break goes at the space, giving
     * "ab", then the rest gives "cd".
     */
    public static final String[] wrapText(String s, int width, int fontStyle) {
        if (s == null) {
            return null;
        }
        // The initial capacity guesses the line count with the width of '0' as the average
        // character, e.g. 100 characters, width 172 and a 6-pixel '0' give 100 / 28 = 3.
        Vector lines = new Vector(s.length() / (width / BitmapFont2.charWidth('0', fontStyle)), 10);
        int lineStart = 0;
        int split = 0;
        int lineWidth = 0;
        int i = 0;
        char[] chars = s.toCharArray();
        byte[] charWidths = new byte[chars.length];
        // character widths cached by high and low byte of the character
        byte[][] widthCache = new byte[256][];
        for (int widthIdx = 0; widthIdx < chars.length; widthIdx++) {
            char ch = chars[widthIdx];
            int hi = ch >> 8;
            int lo = ch & 0xff;
            // The two-level table only creates a 256-entry column for high bytes that occur. A
            // zero entry means not measured yet, so a zero-width character is measured again each
            // time it appears.
            byte[] column = widthCache[hi];
            if (column == null) {
                widthCache[hi] = column = new byte[256];
            }
            if (column[lo] == 0) {
                column[lo] = (byte) BitmapFont2.charWidth(ch, fontStyle);
            }
            charWidths[widthIdx] = column[lo];
        }

        while (i < chars.length) {
            // An explicit newline ends the line without the newline itself and resets the width
            // count for the next line.
            if (chars[i] == '\n') {
                lines.addElement(new String(chars, lineStart, i - lineStart));
                split = i + 1;
                lineStart = i + 1;
                lineWidth = 0;
                i++;
            } else {
                if (chars[i] == ' ') {
                    // Remembers the last space as the preferred break point for the current line.
                    split = i;
                }
                lineWidth += charWidths[i];
                // Overflow is tested after adding the current character, so the character that
                // crosses the limit moves to the next line unless a space break is taken.
                if (lineWidth >= width) {
                    if (split != lineStart) {
                        // The line ends before the remembered space, and the space itself is
                        // skipped by starting the next line one past it.
                        lines.addElement(new String(chars, lineStart, split - lineStart));
                        split++;
                        lineStart = split;
                    } else {
                        // punctuation is not moved to the start of a new line
                        if (i + 1 < chars.length) {
                            // Punctuation that overflows stays on this line, and the width stays
                            // over the limit, so the next character re-enters this branch. For
                            // example, "end." followed by a space then breaks at that space.
                            if (chars[i] == '.') {
                                i++;
                                continue;
                            }
                            if (chars[i] == ',') {
                                i++;
                                continue;
                            }
                            if (chars[i] == '!') {
                                i++;
                                continue;
                            }
                            if (chars[i] == '?') {
                                i++;
                                continue;
                            }
                            if (chars[i] == ')') {
                                i++;
                                continue;
                            }
                            if (chars[i] == ';') {
                                i++;
                                continue;
                            }
                            if (chars[i] == ':') {
                                i++;
                                continue;
                            }
                        }
                        // Hard break with no space on the line: the overflowing character starts
                        // the next line.
                        lines.addElement(new String(chars, lineStart, i - lineStart));
                        lineStart = i;
                        split = i;
                    }
                    lineWidth = 0;
                    // Recounts the width of the characters already carried onto the new line, from
                    // lineStart through i, so the next overflow test is correct.
                    for (int y = lineStart; y <= i; y++) {
                        lineWidth += charWidths[y];
                    }

                }
                i++;
            }
        }
        // Any text after the last break becomes the final line.
        if (lineStart < s.length()) {
            lines.addElement(new String(chars, lineStart, chars.length - lineStart));
        }
        String result[] = new String[lines.size()];
        for (int i1 = 0; i1 < result.length; i1++) {
            result[i1] = (String) lines.elementAt(i1);
        }

        lines.removeAllElements();
        return result;
    }

    /**
     * Computes the key edges in step with run, which skips its own computation on repaint frames.
     * It then paints the current state inside the fixed 176 by 204 area unless paused.
     */
    public final void paint(Graphics g) {
        keysPressed = ~prevKeyState & keyState;
        keysReleased = prevKeyState & ~keyState;
        prevKeyState = keyState;
        if (g != null) {
            g.setClip(0, 0, 176, 204);
            g.clipRect(0, 0, 176, 204);
            if (!paused) {
                paintState(g);
            }
        }
        // Applies a parked release after this frame's edges, matching the non-repaint path in run.
        if (pendingReleases != 0) {
            keyState = 0;
        }
        pendingReleases = 0;
        // A garbage collection is asked for after every painted frame.
        Runtime.getRuntime().gc();
    }

    /**
     * Both texts are replaced together, so a null argument removes that corner's text; a repaint
     * is requested so it shows at once.
     */
    public static final void setMessage(String bottom, String top) {
        messageTop = top;
        messageBottom = bottom;
        repaintNeeded = true;
    }

    /**
     * Reads the single saved record and then rewrites it with saveSettings. The record starts with
     * the sound flag and continues with the fields of readSettings.
     */
    private static final void loadSettings() {
        MultiME.out.println("loadParams");
        try {
            RecordStore r = MultiME.openRecordStore("creasycars", true, "ef");
            if (r.getNumRecords() > 0) {
                // getRecord returns the record's bytes, so the store can be closed before parsing.
                ByteArrayInputStream bais = new ByteArrayInputStream(r.getRecord(1));
                DataInputStream dai = new DataInputStream(bais);
                r.closeRecordStore();
                // The first boolean sets whether sound is switched on, the same flag that
                // saveSettings writes first.
                if (dai.readBoolean()) {
                    SoundPlayer2.hold();
                } else {
                    SoundPlayer2.release();
                }
                readSettings(dai);
                dai.close();
            } else {
                r.closeRecordStore();
            }
            // Rewriting right after a read means a first run, with no record yet, creates one from
            // the current values. If an exception happens mid-read, the rewrite is skipped and the
            // fields read before it keep their new values.
            saveSettings();
            return;
        } catch (Exception e) {
            MultiME.out.println((new StringBuffer()).append("E:loadParams").append(e.getMessage()).toString());
        }
        return;
    }

    /**
     * Writes the sound flag and all fields from writeSettings as one record, replacing the whole
     * store.
     */
    public static final void saveSettings() {
        MultiME.out.println("saveParams");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dao = new DataOutputStream(baos);
        RecordStore r = null;
        try {
            // The data is serialized before the store is deleted, so an exception here leaves the
            // old record untouched.
            dao.writeBoolean(SoundPlayer2.isHeld());
            writeSettings(dao);
            byte data[] = baos.toByteArray();
            dao.close();

            try {
                // Deleting first gives a fresh store each time; a failed delete is ignored, and
                // the open below then overwrites record 1 if present.
                MultiME.deleteRecordStore("creasycars", "ef");
            } catch (Exception e) {
            }
            if ((r = MultiME.openRecordStore("creasycars", true, "ef")) != null) {
                // A newly created store has no records, so addRecord makes it the record with id
                // 1, which loadSettings reads.
                if (r.getNumRecords() > 0) {
                    r.setRecord(1, data, 0, data.length);
                } else {
                    r.addRecord(data, 0, data.length);
                }
                r.closeRecordStore();
            }
            return;
        } catch (Exception e) {
            // On failure the store is closed if it was opened, and the error is only logged.
            try {
                if (r != null) {
                    r.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            MultiME.out.println((new StringBuffer()).append("E:saveParams").append(e.getMessage()).toString());
        }
        return;
    }

    /**
     * Fills the whole array from the start of the named resource; the result is false if any
     * exception occurs.
     */
    public static final boolean readResource(byte abyte0[], String s) {
        return readResourceFromOffset(abyte0, s, 0);
    }

    /**
     * The name gets a leading "/" and is resolved through MultiME. Any exception while opening,
     * skipping or reading returns false instead of propagating.
     */
    public static final boolean readResourceFromOffset(byte abyte0[], String s, int offset) {
        try {
            InputStream is = MultiME.getResourceAsStream(s.getClass(), (new StringBuffer()).append("/").append(s).toString(), "ef");
            // skip may skip fewer bytes than asked, so it is repeated until offset bytes are
            // consumed.
            for (int length = offset; length > 0;) {
                length = (int) (length - is.skip(length));
            }

            offset = 0;
            // Reads until the stream ends or the array would be full; a resource shorter than the
            // array leaves the tail unchanged but still returns true.
            for (int read = 0; (read = is.read(abyte0, offset, abyte0.length - offset)) >= 0 && offset + read < abyte0.length; offset += read);
            is.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decodes one image from bytes offset to offset+length of pack imageIndex. The pack is read
     * only when it differs from the cached one, so alternating packs rereads the whole file each
     * switch. A decode error is logged and returns null.
     */
    public static final Image loadImage(int offset, int length, int imageIndex) {
        if (loadedImageIndex != imageIndex) {
            imageData = null;
            imageData = new byte[imageSizes[imageIndex]];
            readResource(imageData, (new StringBuffer()).append("d").append(imageIndex).toString());
            loadedImageIndex = imageIndex;
        }
        try {
            return Image.createImage(imageData, offset, length);
        } catch (Exception e) {
            MultiME.out.println((new StringBuffer()).append("E loadImage2: ").append(offset).append("|").append(length).toString());
        }
        return null;
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands are only passed to MultiME; nothing else is done with them here.
        if (MultiME.previewCommandAction(this, c, d)) {
            return;
        }
    }

    /**
     * Only the three splash images are cleared; the menu images are left as they are.
     */
    private final void resetImages() {
        backgroundImage = null;
        bottomBarImage = null;
        panelImage = null;
    }

    private final void updateState(int frameMillis) {
        // Each state's update below may set repaintNeeded, and run reads it after this returns.
        repaintNeeded = false;
        switch (screenState) {
            case 0:
                // First splash frame: loads the small splash background, the bars and the footer
                // from pack 0 and starts a 1000 ms timer.
                if (backgroundImage == null) {
                    RoadRenderer3.loadRemainingImages();
                    bottomBarImage = loadImage(18294, 150, 0);
                    panelImage = loadImage(18444, 158, 0);
                    backgroundImage = loadImage(0, 600, 0);
                    fadeTimer = 1000;
                    footerImage = loadImage(600, 260, 0);
                    repaintNeeded = true;
                    if (logoImage == null) {
                        logoImage = loadImage(15237, 2047, 0);
                    }
                } else {
                    fadeTimer -= frameMillis;
                    // Needs both more than three frames and an expired timer, so the splash shows
                    // for at least four frames even on a slow start.
                    if (++frameCount > 3 && fadeTimer <= 0) {
                        backgroundImage = null;
                        // The splash background is swapped for the larger title background.
                        // Settings load here, before the sound player is set up.
                        backgroundImage = loadImage(860, 14377, 0);
                        screenState = 1;
                        repaintNeeded = true;
                        loadSettings();
                        SoundPlayer2.ensureInstance();
                    }
                }
                break;

            case 1:
                // After a key on the title screen, the 1800 ms exit delay runs first. When it
                // ends, a 1800 ms fade starts and the main menu takes over with stateStep already
                // 0.
                if (delayTimer > 0) {
                    delayTimer -= frameMillis;
                    if (delayTimer <= 0) {
                        delayTimer = 0;
                        fadeTimer = 1800;
                        screenState = 2;
                    }
                    repaintNeeded = true;
                    break;
                }
                // With no background image the timer advances a fixed 75 ms per frame instead of
                // the measured time.
                if (backgroundImage == null) {
                    loadTimer += 75;
                } else {
                    loadTimer += frameMillis;
                }
                if (loadTimer > 3000) {
                    repaintNeeded = true;
                    frameCount++;
                    // any key leaves the title screen
                    if ((keysPressed & ~0) != 0) {
                        System.gc();
                        loadTimer = 0;
                        // The same 1800 ms delay used by tickDelay drives the logo slide-out drawn
                        // in paintState.
                        delayTimer = 1800;
                        stateStep = 0;
                        setMessage(StringTable.strings[4], StringTable.strings[13]);
                        repaintNeeded = true;
                        SoundPlayer2.play(0);
                    }
                }
                break;

            case 2:
                updateMainMenu(frameMillis);
                break;

            case 3:
                updateOptions(frameMillis);
                break;

            case 4:
                updateGame(frameMillis);
                break;

            case 5:
                updateInstructions(frameMillis);
                break;

            case 6:
                updateCredits(frameMillis);
                break;

            case 8:
                updateLapTimes(frameMillis);
                break;

            case 9:
                updateAbout(frameMillis);
                break;
        }
    }

    /**
     * Pages through items eight lines at a time with the same up and down masks as the menus. It
     * does nothing when the whole list fits on one page and scrollOffset is 0.
     */
    static final void scrollText(String items[]) {
        if (scrollOffset == 0 && scrollOffset + 8 >= items.length) {
            return;
        }
        if ((keysPressed & 0x201) != 0) {
            // Paging up clamps at the first line, e.g. from 5 to 0, not to -3.
            scrollOffset -= 8;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            repaintNeeded = true;
        }
        if ((keysPressed & 0x8002) != 0) {
            // Paging down happens only if another page starts before the end, so the last page can
            // hold fewer than eight lines.
            if (scrollOffset + 8 < items.length) {
                scrollOffset += 8;
            }
            repaintNeeded = true;
        }
    }

    /**
     * Draws up to eight lines starting at scrollOffset, one line height plus 3 pixels apart. A
     * null or empty entry still takes up its row.
     */
    final void drawWrappedText(Graphics g, String items[], int x, int y, int anchor, int rgb, int fontStyle) {
        Image img;
        MultiME.out.println((new StringBuffer()).append("y0=").append(y).toString());
        g.setClip(0, 0, 176, 204);
        BitmapFont2 nf = new BitmapFont2();
        int lineNo = 0;
        for (int i = scrollOffset; i < items.length && lineNo < 8; lineNo++) {
            if (items[i] != null && items[i].length() > 0) {
                // a line starting with '#' and a digit shows that pickup icon before the text
                if (items[i].charAt(0) == '#') {
                    Image images[] = {
                        RoadRenderer3.pickupImages2[2], RoadRenderer3.pickupImages6[2], RoadRenderer3.pickupImages1[2], RoadRenderer3.pickupImages7[2], RoadRenderer3.pickupImages4[2], RoadRenderer3.pickupImages5[2],
                        RoadRenderer3.pickupImages3[2]
                    };
                    // The single digit after '#' indexes the seven pickup images, 0 to 6, in the
                    // order listed above. The icon is centred at x 16, and the rest of the text
                    // starts at x 32.
                    int w = Integer.parseInt(items[i].substring(1, 2));
                    img = images[w];
                    g.drawImage(img, 16, y, 17);
                    nf.setText(items[i].substring(2), fontStyle);
                    nf.draw(g, 32, y, 20);
                } else {
                    nf.setText(items[i], fontStyle);
                    nf.draw(g, x, y, anchor);
                }
            }
            y += 3 + BitmapFont2.heightForStyle(fontStyle);
            nf.clear();
            i++;
        }

        // With only one page there is no scroll marker to draw.
        if (scrollOffset == 0 && scrollOffset + 8 >= items.length) {
            return;
        }
        // The bottom bar acts as a scroll marker: the first page shows only its lower half, the
        // last page only its upper half, and middle pages the whole image.
        int height = bottomBarImage.getHeight();
        int y0 = 204 - height;
        if (scrollOffset == 0) {
            height >>= 1;
            y0 += height;
        } else if (scrollOffset + 8 >= items.length) {
            height >>= 1;
        }
        g.setClip(0, y0, 176, height);
        if (bottomBarImage != null) {
            g.drawImage(bottomBarImage, 88, 204, 33);
        }
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Paints the body for the current state; every screen except the race then gets the corner
     * messages.
     */
    private final void paintState(Graphics g) {
        if (g == null) {
            return;
        }
        switch (screenState) {
            case 0:
                // The splash draws on white because its background is smaller than the screen.
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 204);
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 88, 102, 3);
                }
                break;

            case 1:
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 88, 102, 3);
                }
                // The logo stays put for the first 900 ms of the exit delay and then rises 1 pixel
                // per 8 ms. For example, delayTimer 300 gives (1500 - 900) / 8 = 75, so the logo
                // is drawn at y -67.
                int delta = 0;
                if (delayTimer != 0) {
                    delta = 1800 - delayTimer;
                    if (delta > 900) {
                        delta = (delta - 900) / 8;
                    } else {
                        delta = 0;
                    }
                }
                if (logoImage != null) {
                    g.drawImage(logoImage, 88, 8 - delta, 17);
                }
                if (footerImage != null) {
                    g.drawImage(footerImage, 88, 203, 33);
                }
                // The title prompt appears once the title screen has run for 3000 ms.
                if (loadTimer > 3000) {
                    BitmapFont2 nf = new BitmapFont2(StringTable.strings[0], 2);
                    nf.draw(g, 88, 190, 33);
                    nf.clear();
                }
                break;

            case 2:
                drawMainMenu(g);
                break;

            case 3:
                drawOptions(g);
                break;

            case 4:
                drawGame(g);
                break;

            case 5:
                drawInstructions(g);
                break;

            case 6:
                drawCredits(g);
                break;

            case 8:
                drawLapTimes(g);
                break;

            case 9:
                drawAbout(g);
                break;
        }
        if (screenState != 4) {
            drawMessages(g);
        }
    }

    public static final void drawMessages(Graphics g) {
        // Outside the race, messages are hidden while a slide-in or slide-out is running.
        if (screenState != 4 && (delayTimer != 0 || fadeTimer != 0)) {
            return;
        }
        if (messageTop != null) {
            BitmapFont2 nf = new BitmapFont2(messageTop, 2);
            // The clip is narrowed to each text's box so only that corner is drawn.
            g.setClip(1, 203 - nf.getHeight(), nf.getWidth(), nf.getHeight());
            nf.draw(g, 1, 203, 36);
            nf.clear();
        }
        if (messageBottom != null) {
            BitmapFont2 nf = new BitmapFont2(messageBottom, 2);
            g.setClip(175 - nf.getWidth(), 203 - nf.getHeight(), nf.getWidth(), nf.getHeight());
            nf.draw(g, 175, 203, 40);
            nf.clear();
        }
    }

    /**
     * Reads in exactly the order writeSettings writes, so both methods must change together. The
     * array lengths come from RaceGame, so a record written with other lengths reads misaligned.
     */
    private static void readSettings(DataInputStream dai) throws IOException {
        for (int i = 0; i < RaceGame.weaponCount; i++) {
            RaceGame.weaponLevels[i] = dai.readInt();
        }

        for (int i = 0; i < 4; i++) {
            RaceGame.armorValues[i] = dai.readInt();
            RaceGame.capacityValues[i] = dai.readInt();
        }

        for (int i = 0; i < RaceGame.bestTimes.length; i++) {
            RaceGame.bestTimes[i] = dai.readInt();
        }

        RaceGame.credits = dai.readInt();
        RaceGame.stage = dai.readInt();
        RaceGame.primaryIndex = dai.readInt();
        RaceGame.secondaryIndex = dai.readInt();
        RaceGame.selectedSlot = dai.readInt();
        RaceGame.level = dai.readInt();
        RaceGame.selectedWeapon = dai.readInt();
        RaceGame.endingShown = dai.readBoolean();
        // A saved ending flag also restores the game-over state.
        if (RaceGame.endingShown) {
            RaceGame.gameOver = true;
        }
    }

    /**
     * Field order defines the saved record layout read back by readSettings.
     */
    private static void writeSettings(DataOutputStream dao) throws IOException {
        for (int i = 0; i < RaceGame.weaponCount; i++) {
            dao.writeInt(RaceGame.weaponLevels[i]);
        }

        for (int i = 0; i < 4; i++) {
            dao.writeInt(RaceGame.armorValues[i]);
            dao.writeInt(RaceGame.capacityValues[i]);
        }

        for (int i = 0; i < RaceGame.bestTimes.length; i++) {
            dao.writeInt(RaceGame.bestTimes[i]);
        }

        dao.writeInt(RaceGame.credits);
        dao.writeInt(RaceGame.stage);
        dao.writeInt(RaceGame.primaryIndex);
        dao.writeInt(RaceGame.secondaryIndex);
        dao.writeInt(RaceGame.selectedSlot);
        dao.writeInt(RaceGame.level);
        dao.writeInt(RaceGame.selectedWeapon);
        dao.writeBoolean(RaceGame.endingShown);
    }


    /**
     * Drops the menu images to free memory but keeps the bottom bar and panel. Each one is
     * null-checked in loadMenuImages, so a later call reloads only what was cleared.
     */
    final void clearMenuImages() {
        MultiME.out.println((new StringBuffer()).append("[[=== clearMenuImages==== ").toString());
        backgroundImage = null;
        logoImage = null;
        rowImage = null;
        selectedRowImage = null;
        rowEdgeImage = null;
        selectedRowEdgeImage = null;
        footerImage = null;
        System.gc();
        Thread.yield();
        MultiME.out.println((new StringBuffer()).append("=== clearMenuImages====]] ").toString());
    }

    /**
     * Loads any menu image that is null, all from pack 0 first. With flag set, it also builds the
     * text labels and the option icons from pack 1, so pack 0 is read once per call before the
     * switch to pack 1.
     */
    final void loadMenuImages(boolean flag) {
        MultiME.out.println((new StringBuffer()).append("[[=== load Menu Images==== ").toString());
        if (backgroundImage == null) {
            backgroundImage = loadImage(860, 14377, 0);
        }
        if (bottomBarImage == null) {
            bottomBarImage = loadImage(18294, 150, 0);
        }
        if (panelImage == null) {
            panelImage = loadImage(18444, 158, 0);
        }
        if (logoImage == null) {
            logoImage = loadImage(15237, 2047, 0);
        }
        if (rowImage == null) {
            rowImage = loadImage(17284, 304, 0);
        }
        if (selectedRowImage == null) {
            selectedRowImage = loadImage(17588, 275, 0);
        }
        if (rowEdgeImage == null) {
            rowEdgeImage = loadImage(17863, 218, 0);
        }
        if (selectedRowEdgeImage == null) {
            selectedRowEdgeImage = loadImage(18081, 213, 0);
        }
        if (flag) {
            if (menuItems == null) {
                // Labels are built once from menuItemIds and kept until the fields are cleared.
                menuItems = new BitmapFont2[menuItemIds.length];
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i] = new BitmapFont2(StringTable.strings[menuItemIds[i]], 0);
                }

            }
            if (toggleItems == null) {
                toggleItems = new BitmapFont2[2];
                toggleItems[0] = new BitmapFont2(StringTable.strings[14], 0);
                toggleItems[1] = new BitmapFont2(StringTable.strings[15], 0);
            }
            // Offsets and lengths pair up by index for the five left icons; the two arrays must
            // keep the same length as leftIconImages.
            int imageOffsets[] = {
                14846, 15126, 15437, 15752, 16047
            };
            int imageLengths[] = {
                280, 311, 315, 295, 315
            };
            for (int i = 0; i < leftIconImages.length; i++) {
                if (leftIconImages[i] == null) {
                    leftIconImages[i] = loadImage(imageOffsets[i], imageLengths[i], 1);
                }
            }

            // The same pairing is used for the four right icons.
            imageOffsets = (new int[] {
                20648, 21417, 22123, 22799
            });
            imageLengths = (new int[] {
                769, 706, 676, 1083
            });
            for (int i = 0; i < rightIconImages.length; i++) {
                if (rightIconImages[i] == null) {
                    rightIconImages[i] = loadImage(imageOffsets[i], imageLengths[i], 1);
                }
            }
        }

        MultiME.out.println((new StringBuffer()).append(" === load Menu Images====]] ").toString());
    }

    /**
     * On its first frame it loads the menu and starts an 1800 ms slide-in. After that, input is
     * ignored until tickDelay reports no running fade or delay.
     */
    final void updateMainMenu(int frameMillis) {
        if (stateStep == 0) {
            loadMenuImages(true);
            stateStep++;
            fadeTimer = 1800;
            repaintNeeded = true;
            return;
        }
        if (tickDelay(frameMillis)) {
            return;
        }
        // The up mask wraps from the first row to the last, e.g. 0 to 4 with five rows.
        if ((keysPressed & 0x201) != 0) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuItems.length - 1;
            }
            repaintNeeded = true;
            return;
        }
        if ((keysPressed & 0x8002) != 0) {
            selectedIndex++;
            if (selectedIndex >= menuItems.length) {
                selectedIndex = 0;
            }
            repaintNeeded = true;
            return;
        }
        // Flag 32 (codes -21 and 21) leaves the menu for the about screen.
        if ((keysPressed & 0x20) != 0) {
            delayTimer = 1800;
            nextState = 9;
            return;
        }
        // Flags 16, 128 and 4096 (key 5) select the row. The row id picks the next state, and
        // tickDelay switches after the 1800 ms delay.
        if ((keysPressed & 0x1090) != 0) {
            delayTimer = 1800;
            switch (menuItemIds[selectedIndex]) {
                case 8:
                    nextState = 3;
                    break;

                case 9:
                    nextState = 5;
                    break;

                case 10:
                    nextState = 8;
                    break;

                case 11:
                    nextState = 6;
                    break;

                case 12:
                    // The sound row toggles at once and cancels the delay, so the menu stays.
                    delayTimer = 0;
                    toggleSound();
                    break;
            }
            return;

        }
        // Left and right masks also toggle sound, but only while the sound row is selected.
        if ((keysPressed & 0x280c) != 0 && menuItemIds[selectedIndex] == 12) {
            toggleSound();
        }
    }

    /**
     * Switching sound on also starts track 0 so the change can be heard; switching off only
     * releases the player.
     */
    final void toggleSound() {
        if (SoundPlayer2.isHeld()) {
            SoundPlayer2.release();
        } else {
            SoundPlayer2.hold();
            SoundPlayer2.play(0);
        }
        repaintNeeded = true;
    }

    /**
     * Draws the background, the sliding logo and the menu rows, with the selected row using the
     * highlighted images and the end-cap panel.
     */
    final void drawMainMenu(Graphics g) {
        if (stateStep == 0) {
            return;
        }
        g.setClip(0, 0, 176, 204);
        g.drawImage(backgroundImage, 0, 0, 20);
        int delta = 0;
        int yOffset = 0;
        // During the slide-in, fadeTimer 1800 gives a logo shift of (1800 - 900) / 8 = 112 and a
        // row shift of 225, so rows start below the screen. During the slide-out the same values
        // grow from zero instead.
        if (fadeTimer != 0) {
            delta = fadeTimer;
            if (delta > 900) {
                delta = (delta - 900) / 8;
            } else {
                delta = 0;
            }
            yOffset = fadeTimer / 8;
        } else if (delayTimer != 0) {
            delta = 1800 - delayTimer;
            if (delta > 900) {
                delta = (delta - 900) / 8;
            } else {
                delta = 0;
            }
            yOffset = (1800 - delayTimer) / 8;
        }
        g.drawImage(logoImage, 88, 8 - delta, 17);
        int y = 64 + yOffset;
        // Rows are spaced the row height plus 8 pixels, and the gap widens by a quarter of yOffset
        // while sliding.
        int selectedY = rowImage.getHeight() + 4 + 4;
        for (int i = 0; i < menuItems.length; i++) {
            if (i == selectedIndex) {
                g.drawImage(selectedRowEdgeImage, 0, y - 2, 20);
                g.drawImage(selectedRowImage, 0, y, 20);
                g.drawImage(selectedRowEdgeImage, 0, y + rowImage.getHeight(), 20);
            } else {
                g.drawImage(rowEdgeImage, 0, y - 2, 20);
                g.drawImage(rowImage, 0, y, 20);
                g.drawImage(rowEdgeImage, 0, y + rowImage.getHeight(), 20);
            }
            // The sound row shows one of two toggle labels: index 0 while sound is on, 1 while
            // off.
            if (menuItemIds[i] == 12) {
                int dy = 0;
                if (!SoundPlayer2.isHeld()) {
                    dy = 1;
                }
                toggleItems[dy].draw(g, 88 - toggleItems[dy].getWidth() / 2, y + 1, 20);
                if (i == selectedIndex) {
                    drawButtonBarAt(g, y + 1);
                }
            } else {
                menuItems[i].draw(g, 88 - menuItems[i].getWidth() / 2, y + 1, 20);
            }
            y += selectedY + (yOffset >> 2);
        }

    }

    /**
     * Splits panelImage in two by clipping. The left half is drawn at leftAnchor and the right
     * half ends at rightAnchor, so the two caps frame a row of any width. The clip is reset to the
     * full screen afterwards.
     */
    static final void drawButtonBar(Graphics g, int y, int leftAnchor, int rightAnchor) {
        int halfWidth = panelImage.getWidth() / 2;
        int height = panelImage.getHeight();
        g.setClip(leftAnchor, y, halfWidth, height);
        g.drawImage(panelImage, leftAnchor, y, 20);
        g.setClip(rightAnchor - halfWidth, y, halfWidth, height);
        g.drawImage(panelImage, rightAnchor, y, 24);
        g.setClip(0, 0, 176, 204);
    }

    static final void drawButtonBarAt(Graphics g, int y) {
        drawButtonBar(g, y, 15, 161);
    }

    /**
     * Every race frame repaints. The first frame stops menu sound and creates and starts the race
     * once, and later frames pass the time and the three key masks on.
     */
    final void updateGame(int frameMillis) {
        repaintNeeded = true;
        if (stateStep != 0) {
            gameView.update(frameMillis, keyState, keysPressed, keysReleased);
            return;
        } else {
            SoundPlayer2.stop3();
            if (gameView == null) {
                gameView = new RaceGame(this);
                gameView.startRace();
            }
            stateStep++;
            return;
        }
    }

    final void drawGame(Graphics g) {
        if (gameView != null) {
            gameView.paint(g);
        }
    }

    /**
     * Row numbers go at x 4, left-aligned, and times at x 172, right-aligned, in the same eight
     * rows; nothing is drawn while the screen slides.
     */
    final void drawLapTimes(Graphics g) {
        drawMenuList(g, menuItems[selectedIndex]);
        if (fadeTimer != 0 || delayTimer != 0) {
            return;
        }
        int startX = 4;
        int startY = 50;
        int anchor = 20;
        int rgb = 0xffffff;
        int fontStyle = 0;
        if (lapNumbers != null) {
            drawWrappedText(g, lapNumbers, startX, startY, anchor, rgb, fontStyle);
        }
        startX = 172;
        anchor = 24;
        if (lapTimes != null) {
            drawWrappedText(g, lapTimes, startX, startY, anchor, rgb, fontStyle);
        }
    }

    final void drawInstructions(Graphics g) {
        drawMenuList(g, menuItems[selectedIndex]);
        if (fadeTimer != 0 || delayTimer != 0) {
            return;
        } else {
            int startX = 88;
            int startY = 54;
            int anchor = 17;
            int rgb = 0xffffff;
            int fontStyle = 1;
            if (instructionsText != null) {
                drawWrappedText(g, instructionsText, startX, startY, anchor, rgb, fontStyle);
            }
            return;
        }
    }

    final void drawCredits(Graphics g) {
        drawMenuList(g, menuItems[selectedIndex]);
        if (fadeTimer != 0 || delayTimer != 0) {
            return;
        } else {
            int startX = 88;
            int startY = 54;
            int anchor = 17;
            int rgb = 0xffffff;
            int fontStyle = 1;
            if (creditsText != null) {
                drawWrappedText(g, creditsText, startX, startY, anchor, rgb, fontStyle);
            }
            return;
        }
    }

    /**
     * The about screen has no title row.
     */
    final void drawAbout(Graphics g) {
        drawMenuList(g, null);
        if (fadeTimer != 0 || delayTimer != 0) {
            return;
        } else {
            int startX = 88;
            int startY = 54;
            int anchor = 17;
            int rgb = 0xffffff;
            int fontStyle = 1;
            if (aboutText != null) {
                int lines = 0;
                // Centres short texts in the eight-row area, e.g. 4 lines start (8 - 4) *
                // rowSpacing / 2 = 2 * rowSpacing lower. Texts longer than eight lines start
                // higher.
                lines = (8 - aboutText.length) * rowSpacing / 2;
                drawWrappedText(g, aboutText, startX, startY + lines, anchor, rgb, fontStyle);
            }
            return;
        }
    }

    /**
     * Builds the lap time table on its first frame, then handles paging and the back key.
     */
    final void updateLapTimes(int frameMillis) {
        if (stateStep == 0) {
            scrollOffset = 0;
            lapTimes = new String[RaceGame.bestTimes.length];
            lapNumbers = new String[RaceGame.bestTimes.length];
            for (int idx = 0; idx < RaceGame.bestTimes.length; idx++) {
                // Times are in whole seconds and shown as zero-padded mm:ss, e.g. 125 gives 2 and
                // 5, and so "02:05". Times of 6000 or more show three minute digits.
                int mins = RaceGame.bestTimes[idx] / 60;
                int secs = RaceGame.bestTimes[idx] % 60;
                lapTimes[idx] =
                        new String((new StringBuffer()).append("").append((mins >= 10 ? (new StringBuffer()).append("").append(mins).toString() : (new StringBuffer()).append("0").append(mins).toString())).append(":").append((secs >= 10
                        ? (new StringBuffer()).append("").append(secs).toString() : (new StringBuffer()).append("0").append(secs).toString())).toString());
                lapNumbers[idx] = new String((new StringBuffer()).append("").append(idx + 1).toString());
            }

            setMessage(null, StringTable.strings[1]);
            stateStep++;
        }
        if (tickDelay(frameMillis)) {
            return;
        }
        scrollText(lapTimes);
        scrollText(lapNumbers);
        if ((keysPressed & 0x20) != 0) {
            // The columns are rebuilt on each visit, so they are dropped when leaving.
            lapTimes = null;
            lapNumbers = null;
            returnToMenu();
        }
    }

    final void updateInstructions(int frameMillis) {
        if (stateStep == 0) {
            scrollOffset = 0;
            // The text is wrapped to 172 pixels, the screen width less 4, once per visit.
            instructionsText = wrapText(StringTable.strings[17], 172, 1);
            setMessage(null, StringTable.strings[1]);
            stateStep++;
        }
        if (tickDelay(frameMillis)) {
            return;
        }
        scrollText(instructionsText);
        if ((keysPressed & 0x20) != 0) {
            returnToMenu();
        }
    }

    final void updateCredits(int frameMillis) {
        if (stateStep == 0) {
            scrollOffset = 0;
            creditsText = wrapText(StringTable.strings[18], 172, 1);
            // The program version is appended to the second wrapped line; this assumes the text
            // wraps to at least two lines.
            if (creditsText != null && creditsText[1] != null) {
                creditsText[1] = (new StringBuffer()).append(creditsText[1]).append(" ").append(GMidlet.version).toString();
            }
            setMessage(null, StringTable.strings[1]);
            stateStep++;
        }
        if (tickDelay(frameMillis)) {
            return;
        }
        if (creditsText != null) {
            scrollText(creditsText);
        }
        if ((keysPressed & 0x20) != 0) {
            returnToMenu();
        }
    }

    final void updateAbout(int frameMillis) {
        if (stateStep == 0) {
            scrollOffset = 0;
            aboutText = wrapText(StringTable.strings[16], 172, 1);
            setMessage(StringTable.strings[6], StringTable.strings[7]);
            stateStep++;
        }
        if (tickDelay(frameMillis)) {
            return;
        }
        scrollText(aboutText);
        // Flag 16 on the about screen ends the run loop, which saves settings and closes the
        // MIDlet.
        if ((keysPressed & 0x10) != 0) {
            SoundPlayer2.stop3();
            screenState = -1;
            return;
        }
        if ((keysPressed & 0x20) != 0) {
            returnToMenu();
        }
    }

    /**
     * Goes straight to the main menu with no delay. stateStep 0 makes the menu reload its images
     * and start its slide-in, and the cleared gameView means the next race starts fresh.
     */
    final void startGame() {
        stateStep = 0;
        screenState = 2;
        fadeTimer = 0;
        delayTimer = 0;
        gameView = null;
        repaintNeeded = true;
        setMessage(StringTable.strings[4], StringTable.strings[13]);
    }

    /**
     * The return is not immediate: tickDelay switches to the menu after 1800 ms, showing the
     * menu's corner texts now.
     */
    final void returnToMenu() {
        nextState = 2;
        delayTimer = 1800;
        setMessage(StringTable.strings[4], StringTable.strings[13]);
    }

    // runs the fade-in and the delay before switching to nextState; true while either is active
    final boolean tickDelay(int frameMillis) {
        // For example, with 75 ms frames an 1800 ms fade and an 1800 ms delay each last 24 frames.
        // A screen's input is ignored for all of them.
        if (fadeTimer > 0) {
            fadeTimer -= frameMillis;
            if (fadeTimer < 0) {
                fadeTimer = 0;
            }
            repaintNeeded = true;
            return true;
        }
        if (delayTimer > 0) {
            delayTimer -= frameMillis;
            // When the delay ends the state switches, stateStep returns to 0 for the new screen's
            // setup, and a new 1800 ms slide-in starts.
            if (delayTimer <= 0) {
                delayTimer = 0;
                fadeTimer = 1800;
                screenState = nextState;
                stateStep = 0;
            }
            repaintNeeded = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the shared backdrop of the text screens: an optional title row and eight empty rows.
     * Both slide by the running fade or delay, e.g. fadeTimer 1800 gives gap 225, so the rows
     * start at y 273, below the 204-pixel screen.
     */
    final void drawMenuList(Graphics g, BitmapFont2 title) {
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 88, 102, 3);
        }
        int gap = 0;
        if (fadeTimer != 0) {
            gap = fadeTimer / 8;
        } else if (delayTimer != 0) {
            gap = (1800 - delayTimer) / 8;
        }
        if (title != null) {
            int ty = 8 - gap;
            g.drawImage(selectedRowEdgeImage, 88, ty - 2, 17);
            g.drawImage(selectedRowImage, 88, ty, 17);
            g.drawImage(selectedRowEdgeImage, 88, ty + rowImage.getHeight(), 17);
            title.draw(g, 88 - title.getWidth() / 2, ty + 1, 20);
        }
        int rowHeight = rowImage.getHeight();
        int y = 48 + gap;
        g.drawImage(rowEdgeImage, 88, y - 2, 17);
        int count = 8;
        for (int i = 0; i < count; i++) {
            g.drawImage(rowImage, 88, y, 17);
            y += rowHeight + (gap >> 2);
        }

        g.drawImage(rowEdgeImage, 88, y, 17);
    }

    /**
     * Rebuilds the three option labels (weapon name, slot name, level number counted from 1) from
     * RaceGame fields. While any choice is locked, the bottom-right text is left empty, because
     * confirming is refused.
     */
    private void refreshOptions() {
        optionItems[0] = new BitmapFont2(StringTable.strings[71 + RaceGame.selectedWeapon], 0);
        optionItems[1] = new BitmapFont2(StringTable.strings[19 + RaceGame.selectedSlot], 0);
        optionItems[2] = new BitmapFont2((new StringBuffer()).append(StringTable.strings[51]).append(RaceGame.level + 1).toString(), 0);
        if (hasInvalidOptions()) {
            setMessage(null, StringTable.strings[1]);
        } else {
            setMessage(StringTable.strings[69], StringTable.strings[1]);
        }
    }

    /**
     * Runs the options screen: up and down pick a row, the left and right masks cycle that row's
     * value, back returns to the menu, and select starts the race only when no choice is locked.
     */
    final void updateOptions(int frameMillis) {
        if (stateStep == 0) {
            refreshOptions();
            stateStep++;
        }
        if (tickDelay(frameMillis)) {
            return;
        }
        if ((keysPressed & 0x201) != 0) {
            selectedOption--;
            if (selectedOption < 0) {
                selectedOption = optionItems.length - 1;
            }
            repaintNeeded = true;
            return;
        }
        if ((keysPressed & 0x8002) != 0) {
            selectedOption++;
            if (selectedOption >= optionItems.length) {
                selectedOption = 0;
            }
            repaintNeeded = true;
            return;
        }
        // The left mask, flag 4 or key 4, lowers the value with wrap-around: weapon to weaponCount
        // - 1, slot to 3, level to 8.
        if ((keysPressed & 0x804) != 0) {
            switch (selectedOption) {
                case 0:
                    RaceGame.selectedWeapon--;
                    if (RaceGame.selectedWeapon < 0) {
                        RaceGame.selectedWeapon = RaceGame.weaponCount - 1;
                    }
                    break;

                case 1:
                    RaceGame.selectedSlot--;
                    if (RaceGame.selectedSlot < 0) {
                        RaceGame.selectedSlot = 3;
                    }
                    break;

                case 2:
                    RaceGame.level--;
                    if (RaceGame.level < 0) {
                        RaceGame.level = 8;
                    }
                    break;
            }
            refreshOptions();
            repaintNeeded = true;
            return;
        }
        // The right mask, flag 8 or key 6, raises the value and wraps to 0 past the last one, e.g.
        // level 8 goes to 0.
        if ((keysPressed & 0x2008) != 0) {
            switch (selectedOption) {
                case 0:
                    RaceGame.selectedWeapon++;
                    if (RaceGame.selectedWeapon >= RaceGame.weaponCount) {
                        RaceGame.selectedWeapon = 0;
                    }
                    break;

                case 1:
                    RaceGame.selectedSlot++;
                    if (RaceGame.selectedSlot >= 4) {
                        RaceGame.selectedSlot = 0;
                    }
                    break;

                case 2:
                    RaceGame.level++;
                    if (RaceGame.level >= 9) {
                        RaceGame.level = 0;
                    }
                    break;
            }
            refreshOptions();
            repaintNeeded = true;
            return;
        }
        if ((keysPressed & 0x20) != 0) {
            returnToMenu();
            return;
        }
        // The race starts after the 1800 ms delay, through tickDelay.
        if ((keysPressed & 0x1090) != 0 && !hasInvalidOptions()) {
            delayTimer = 1800;
            nextState = 4;
        }
    }

    /**
     * True when any choice is beyond what is unlocked: weapon past primaryIndex, slot past
     * secondaryIndex, or level past stage.
     */
    final boolean hasInvalidOptions() {
        return RaceGame.selectedWeapon > RaceGame.primaryIndex || RaceGame.selectedSlot > RaceGame.secondaryIndex || RaceGame.level > RaceGame.stage;
    }

    /**
     * Draws a three-row panel at the top with the weapon icon on the left and the slot icon on the
     * right. Below it come the option rows, and, if a choice is locked, a wrapped notice.
     */
    final void drawOptions(Graphics g) {
        if (stateStep == 0) {
            return;
        }
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 88, 102, 3);
        }
        int gap = 0;
        if (fadeTimer != 0) {
            gap = fadeTimer / 8;
        } else if (delayTimer != 0) {
            gap = (1800 - delayTimer) / 8;
        }
        int rowHeight = rowImage.getHeight();
        int y = 8 - gap;
        g.drawImage(rowEdgeImage, 88, y - 2, 17);
        for (int i = 0; i < 3; i++) {
            g.drawImage(rowImage, 88, y, 17);
            y += rowHeight;
        }

        g.drawImage(rowEdgeImage, 88, y, 17);
        // After three rows y is at the panel's bottom; going back one and a half rows puts the
        // icons' vertical centre in the middle of the panel.
        y -= (3 * rowHeight) / 2;
        // a locked choice is shown as a crossed-out box
        if (RaceGame.selectedWeapon <= RaceGame.primaryIndex) {
            g.drawImage(leftIconImages[RaceGame.selectedWeapon], 10, y, 6);
        } else {
            g.setColor(-5263616);
            // The crossed box takes the size of the first icon so it fills the same space a real
            // icon would.
            int top = y - leftIconImages[0].getHeight() / 2;
            int w = leftIconImages[0].getWidth();
            int h = leftIconImages[0].getHeight();
            g.drawRoundRect(10, top, w, h, 2, 2);
            g.drawLine(11, top + 1, 10 + w - 1, (top + h) - 1);
            g.drawLine(11, (top + h) - 1, 10 + w - 1, top + 1);
        }
        if (RaceGame.selectedSlot <= RaceGame.secondaryIndex) {
            g.drawImage(rightIconImages[RaceGame.selectedSlot], 166, y, 10);
        } else {
            g.setColor(-5263616);
            int x = 166 - rightIconImages[0].getWidth();
            int top = y - rightIconImages[0].getHeight() / 2 - 1;
            int w = rightIconImages[0].getWidth();
            int h = rightIconImages[0].getHeight();
            g.drawRoundRect(x, top, w, h, 2, 2);
            g.drawLine(x + 1, top + 1, (x + w) - 1, (top + h) - 1);
            g.drawLine(x + 1, (top + h) - 1, (x + w) - 1, top + 1);
        }
        // Option rows start at y 80 and slide with the same gap as the panel.
        y = 80 + gap;
        int rowStep = rowHeight + 4 + 4;
        for (int i = 0; i < optionItems.length; i++) {
            if (i == selectedOption) {
                g.drawImage(selectedRowEdgeImage, 0, y - 2, 20);
                g.drawImage(selectedRowImage, 0, y, 20);
                g.drawImage(selectedRowEdgeImage, 0, y + rowImage.getHeight(), 20);
                drawButtonBarAt(g, y + 1);
            } else {
                g.drawImage(rowEdgeImage, 0, y - 2, 20);
                g.drawImage(rowImage, 0, y, 20);
                g.drawImage(rowEdgeImage, 0, y + rowImage.getHeight(), 20);
            }
            optionItems[i].draw(g, 88 - optionItems[i].getWidth() / 2, y + 1, 20);
            y += rowStep + (gap >> 2);
        }

        if (hasInvalidOptions()) {
            int fontStyle = 1;
            // The notice is drawn line by line under the last option row.
            String msg[] = wrapText(StringTable.strings[23], 172, fontStyle);
            for (int i = 0; i < msg.length; i++) {
                BitmapFont2 nf = new BitmapFont2(msg[i], fontStyle);
                nf.draw(g, 88 - nf.getWidth() / 2, y + 1 + (i * BitmapFont2.heightForStyle(fontStyle)), 20);
                nf.clear();
            }
        }
    }

    /**
     * Sets every static field to its starting value. The key and screen state start at zero and
     * the image cache at -1, the icon and option arrays are created empty, and the menu row order
     * is set here.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ef");
        imageSizes = (new int[] {
            19621, 26104, 23724
        });
        keysPressed = 0;
        keysReleased = 0;
        keyState = 0;
        prevKeyState = 0;
        pendingReleases = 0;
        inputLockTimer = 0;
        screenState = 0;
        stateStep = 0;
        repaintNeeded = false;
        messageTop = null;
        messageBottom = null;
        loadedImageIndex = -1;
        // Font values are the MIDP constants for a proportional, bold, small font.
        menuFont = Font.getFont(64, 1, 8);
        fontHeight = 12;
        nextState = 2;
        bottomBarImage = null;
        panelImage = null;
        backgroundImage = null;
        logoImage = null;
        rowImage = null;
        selectedRowImage = null;
        rowEdgeImage = null;
        selectedRowEdgeImage = null;
        footerImage = null;
        leftIconImages = (new Image[] {
            null, null, null, null, null
        });
        rightIconImages = (new Image[] {
            null, null, null, null
        });
        Image images[] = {
            null, null, null, null, null, null
        };
        loadTimer = 0;
        selectedIndex = 0;
        menuItems = null;
        toggleItems = null;
        menuItemIds = (new int[] {
            8, 9, 12, 10, 11
        });
        selectedOption = 0;
        optionItems = (new BitmapFont2[] {
            null, null, null
        });
        // A text row's pitch is the style-1 font height plus 4 pixels; drawAbout uses it to centre
        // short texts.
        rowSpacing = 4 + BitmapFont2.heightForStyle(1);
        scrollOffset = 0;
        fadeTimer = 0;
        delayTimer = 0;
        frameCount = 0;
        lapTimes = null;
        lapNumbers = null;
        instructionsText = null;
        creditsText = null;
        aboutText = null;
    }

    /**
     * Resets the static fields and drops every image, string list and array reference so they can
     * be collected. The icon and option arrays become null, so staticClinitSuperClone must run
     * again before loadMenuImages or refreshOptions use them.
     */
    public static void staticSuperCleaningRoutine() {
        int i = 0;
        keysPressed = 0;
        keysReleased = 0;
        keyState = 0;
        prevKeyState = 0;
        pendingReleases = 0;
        inputLockTimer = 0;
        screenState = 0;
        stateStep = 0;
        repaintNeeded = false;
        messageTop = null;
        messageBottom = null;
        imageData = null;
        loadedImageIndex = i;
        menuFont = null;
        fontHeight = i;
        nextState = i;
        bottomBarImage = null;
        panelImage = null;
        backgroundImage = null;
        logoImage = null;
        rowImage = null;
        selectedRowImage = null;
        rowEdgeImage = null;
        selectedRowEdgeImage = null;
        footerImage = null;
        leftIconImages = null;
        rightIconImages = null;
        i = 0;
        loadTimer = i;
        selectedIndex = i;
        menuItems = null;
        toggleItems = null;
        i = 0;
        selectedOption = i;
        optionItems = null;
        scrollOffset = 0;
        fadeTimer = 0;
        delayTimer = 0;
        frameCount = 0;
        lapTimes = null;
        lapNumbers = null;
        instructionsText = null;
        creditsText = null;
        aboutText = null;
        i = 0;
    }

}
