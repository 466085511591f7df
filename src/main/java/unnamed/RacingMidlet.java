/*
 * Runs the shell of a frame-timed game. It builds the screen and optional offscreen buffer, runs
 * one loop thread that turns fire presses and a numeric state machine into setState calls, and
 * calls the subclass's update and paintGame each frame. Until initGame finishes it draws a loading
 * screen of supersampled rings instead. Key handlers write flags into keys, which the loop
 * snapshots into world before update. It also provides record-store helpers, resource loading,
 * string splitting, and a PNG encoder that shares static CRC-32 and Adler-32 state with its helper
 * methods.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.telrivia.fullscreen.FullScreenCanvasAlt;
import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

abstract public class RacingMidlet extends FakeMIDlet implements Runnable, CommandListener {
    /**
     * Shared with createView, which returns an existing instance instead of building a new one;
     * staticSuperCleaningRoutine clears it.
     */
    public static TileRenderer renderer;
    public Thread gameThread;
    public boolean paused;
    /**
     * Target milliseconds between loop iterations; run adds it to the time at the start of each
     * frame.
     */
    public int frameDelay = 33;
    public int width;
    public int height;
    /**
     * Keeps run looping; destroyApp clears it, which ends the thread after its current iteration.
     */
    private boolean started = true;
    public Command backCommand, exitCommand, newGameCommand;
    public Command instructionsCommand, aboutCommand;
    /**
     * Written by the key handlers on the event thread; run copies it into world once per frame so
     * update sees one consistent snapshot.
     */
    public FlagSet keys;
    public boolean initialized;
    /**
     * Set by keyPressed and consumed by run, so the state change happens on the game thread rather
     * than the event thread.
     */
    private boolean fireRequested;
    public boolean levelLoaded;
    /**
     * state is the state currently applied; run calls setState whenever nextState differs, and
     * resetGame sets state to -1 so that state 0 is always re-entered.
     */
    public int state;
    public int nextState;
    public boolean bonusEnabled = true;
    public int elapsedTime;
    public FullScreenCanvasAlt screen;
    public boolean colorDisplay;
    public Image backgroundImage;
    public int backgroundColor;
    public int passedCount;
    public boolean timeBonusActive;
    public int timeLeft;
    public int roundCounter;
    public FlagSet world = new FlagSet();
    /**
     * frameTime is the milliseconds since the previous frame, capped at 200 ms; frameCount counts
     * frames since the last setState.
     */
    public int frameTime, frameCount;
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    public Vector objects;
    public int loadProgress;
    /**
     * backgroundDrawn and scrollOffset are static so the loading-screen ring drawing can continue
     * from the row it reached on the previous paint.
     */
    private static boolean backgroundDrawn;
    private static int scrollOffset;
    /**
     * Set by repaintScreen and cleared at the start of paintFrame, so at most one repaint request
     * is outstanding.
     */
    private boolean repainting;
    /**
     * Running checksum values shared by the static update and write methods; they are not
     * per-call, so two PNG encodings must not run at the same time.
     */
    private static long adler, crc;
    private static long[] crcTable;

    static {
        // Fills crcTable when the class loads, before encodePng can use updateCrc.
        RacingMidlet.staticClinitSuperClone();
    }

    public RacingMidlet() {
        // The renderer must also be a FullScreenCanvasAlt, because the cast two lines below uses
        // it as the displayed screen.
        renderer = RacingMidlet.createView();
        renderer.setScreen(this);
        screen = (FullScreenCanvasAlt) renderer;
        width = screen.getWidth();
        height = screen.getHeight();
        FakeDisplay.getDisplay((FakeMIDlet) this).setCurrent((Displayable) screen);
        // Canvases that are not double-buffered get an offscreen image; paintFrame draws into it
        // and then copies it in one drawImage to avoid flicker.
        if (!screen.isDoubleBuffered()) {
            offscreenImage = Image.createImage((int) width, (int) height);
            offscreenGraphics = offscreenImage.getGraphics();
        }
        // Counts as colour only when the display reports at least 255 colours.
        colorDisplay = FakeDisplay.getDisplay((FakeMIDlet) this).isColor()
                && FakeDisplay.getDisplay((FakeMIDlet) this).numColors() >= 255;
        loadProgress = 0;
        objects = new Vector();
        keys = new FlagSet();
        // Command type 1 is Command.SCREEN; the third argument is the priority that orders the
        // commands in the menu.
        newGameCommand = new Command("New game", 1, 0);
        instructionsCommand = new Command("Instructions", 1, 1);
        aboutCommand = new Command("About", 1, 6);
        exitCommand = new Command("Exit", 1, 7);
        backCommand = new Command("", 1, 8);
        // Reads the stored string under an empty store name and splits it on '|' when one exists.
        String storedGames = this.loadString("", null);
        String[] parts = storedGames != null ? RacingMidlet.split(storedGames, '|') : null;
    }

    public void startApp() {
        // A resume after pauseApp only clears the flag, so the running thread and game state carry
        // on unchanged.
        if (paused) {
            paused = false;
            return;
        }
        resetGame();
        // The game thread is started only once, even if startApp is called again after a destroy.
        if (gameThread == null) {
            gameThread = new Thread((Runnable) this);
            gameThread.start();
        }
    }

    public void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        started = false;
    }

    public void clearBackground() {
        setBackground(null);
    }

    public void setBackground(Image image) {
        backgroundImage = image;
        // Changing the background also empties the objects vector.
        clearObjects();
    }

    public Form showForm(String title, String text) {
        return showFormWithCommand(title, text, true);
    }

    /**
     * The back command is added only when isError is true; without it, the form has no command
     * that returns to the game screen.
     */
    public Form showFormWithCommand(String title, String text, boolean isError) {
        Form form = new Form(title);
        form.append(text);
        if (isError) {
            form.addCommand(backCommand);
        }
        form.setCommandListener((CommandListener) this);
        FakeDisplay.getDisplay((FakeMIDlet) this).setCurrent((Displayable) form);
        return form;
    }

    public void commandAction(Command cmd, Displayable displayable) {
        // MultiME may consume the command first, and then none of the handling below runs.
        if (MultiME.previewCommandAction(this, cmd, displayable)) {
            return;
        }
        if (cmd == aboutCommand) {
            showForm("About", "Atomic UGround v1.0, \n\u00a9 Example Games 2004");
            return;
        }
        if (cmd == instructionsCommand) {
            showForm("Instructions",
                    "It's a race against time...\n\nThere are two main ways to collect points: By passing other cars and racing in the left lane. A bonus accumulates when driving fast on the left side. Go back to the right lane to collect the bonus. You will lose the bonus if you crash or drive too slowly. You can also receive a timebonus at the end of each level.\n\nPress key (4) or (6) for left or right. Press key (6) or (8) to accelerate or slow down. Press fire to brake.\n\nGood luck!");
            return;
        }
        if (cmd == exitCommand) {
            // Exit quits the application only from state 0; from any other state it resets the
            // game, which leads back to state 0.
            if (state == 0) {
                destroyApp(true);
                notifyDestroyed();
            } else
                resetGame();
            return;
        }
        if (cmd == newGameCommand) {
            // The loop thread applies the request on its next frame, because nextState now differs
            // from state.
            nextState = 3;
            return;
        }
        if (cmd == backCommand) {
            FakeDisplay.getDisplay((FakeMIDlet) this).setCurrent((Displayable) screen);
        }
    }

    public boolean saveString(String key, String value) {
        return saveRecord(key, value.getBytes());
    }

    public boolean saveRecord(String storeName, byte[] data) {
        // The existing store is deleted first, so the new data ends up as the only record, with id
        // 1, which is the id loadRecord reads.
        System.gc();
        try {
            MultiME.deleteRecordStore(storeName, "");
        } catch (Exception e2) {
        }
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(storeName, true, "");
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            return false;
        }
    }

    public String loadString(String key, String defaultValue) {
        byte[] data = this.loadRecord(key, null);
        return data != null ? new String(data) : defaultValue;
    }

    /**
     * Returns record 1 of the named store. It returns defaultValue if the store is missing or any
     * step throws, and errors during close are ignored.
     */
    public byte[] loadRecord(String storeName, byte[] defaultValue) {
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore(storeName, false, "");
            byte[] record = store.getRecord(1);
            return record;
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e3) {
            }
        }
        return defaultValue;
    }

    public void paintBackground(Graphics graphics) {
        if (backgroundImage == null) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, width, height);
            return;
        }
        // Anchor 20 is TOP|LEFT, so the image's top-left corner is placed at the origin.
        graphics.drawImage(backgroundImage, 0, 0, 20);
    }

    public void clearObjects() {
        objects.removeAllElements();
    }

    /**
     * With state at -1 and nextState at 0, run calls setState(0) on the next unpaused frame, which
     * adds the New game command again. Clearing levelLoaded makes the next entry into state 3
     * start a fresh level.
     */
    public void resetGame() {
        passedCount = 0;
        timeLeft = 0;
        nextState = 0;
        state = -1;
        timeBonusActive = false;
        levelLoaded = false;
        clearObjects();
        System.gc();
    }

    /**
     * Counts timeLeft down by one. When it reaches zero or below it requests state 2; otherwise it
     * requests state 3 and marks the time bonus as active.
     */
    public void tickTimer() {
        if (--timeLeft <= 0) {
            nextState = 2;
        } else {
            nextState = 3;
            timeBonusActive = true;
        }
    }

    /**
     * Advances the state cycle: 0 to 3, 3 to 1, 1 to 4, then 4 back to 3 (adding one to
     * passedCount) or to 2 once timeLeft is used up. State 2 resets the game. The time bonus flag
     * survives only while in state 3.
     */
    public void updateState() {
        if (state != 3) {
            timeBonusActive = false;
        }
        switch (state) {
            case 4: {
                if (timeLeft <= 0) {
                    nextState = 2;
                    break;
                }
                passedCount++;
                nextState = 3;
                break;
            }
            case 2: {
                resetGame();
                break;
            }
            case 3: {
                nextState = 1;
                break;
            }
            case 1: {
                nextState = 4;
                break;
            }
            case 0: {
                nextState = 3;
                break;
            }
        }
    }

    public void setState(int state) {
        elapsedTime = 0;
        // All five key flags are cleared, so a key held across a state change does not carry into
        // the new state.
        this.keys.flagGamma = this.keys.flagEpsilon = this.keys.flagAlpha = this.keys.flagDelta = this.keys.flagBeta = false;
        frameCount = 0;
        switch (state) {
            case 0: {
                screen.addCommand(newGameCommand);
                screen.setCommandListener((CommandListener) this);
                break;
            }
            case 3: {
                // The level is started only once per game; resetGame clears levelLoaded so the
                // next game loads it again.
                if (!levelLoaded) {
                    screen.removeCommand(newGameCommand);
                    roundCounter = 0;
                    this.startLevel();
                    levelLoaded = true;
                }
                break;
            }
        }
        this.state = state;
    }

    public void setLoadProgress(int progress) {
        // Triggers an immediate repaint so paintFrame can draw the ring logo up to the new
        // percentage.
        loadProgress = progress * 100 / 100;
        repaintScreen();
    }

    public void run() {
        renderer.setOffset(0, 100);
        // Runs initGame on the game thread, then adds the menu commands; paintFrame shows the
        // loading screen until initialized becomes true.
        if (!initialized) {
            initGame();
            setLoadProgress(100);
            screen.addCommand(instructionsCommand);
            screen.addCommand(aboutCommand);
            screen.addCommand(exitCommand);
            initialized = true;
        }
        // Starting at 0 makes the first iteration yield instead of sleep.
        long nextFrameTime = 0;
        long lastTime = System.currentTimeMillis();
        while (started) {
            long currentTime = System.currentTimeMillis();
            // Yield when the next frame is due soon, otherwise sleep until it is
            if (nextFrameTime < currentTime + 15) {
                Thread.yield();
            } else
                try {
                    Thread.sleep((long) (nextFrameTime - currentTime));
                } catch (Exception e) {
                }
            long thisTime = System.currentTimeMillis();
            nextFrameTime = thisTime + (long) this.frameDelay;
            // A fire press advances the state machine in states 0, 2, 3 and 4, but not in state 1.
            if (fireRequested) {
                switch (state) {
                    case 0:
                    case 2:
                    case 3:
                    case 4: {
                        this.updateState();
                        break;
                    }
                }
                fireRequested = false;
            }
            if (!paused) {
                frameCount++;
                if (nextState != state) {
                    this.setState(nextState);
                    // Resetting lastTime after a state change keeps the setState work out of this
                    // frame's frameTime.
                    lastTime = thisTime = System.currentTimeMillis();
                }
                frameTime = (int) (System.currentTimeMillis() - lastTime);
                // elapsedTime adds the uncapped time; only frameTime, which update sees, is
                // limited to 200 ms, so a long stall cannot make update jump too far.
                elapsedTime += frameTime;
                if (frameTime > 200)
                    frameTime = 200;
                world.copyFrom(keys);
                this.update();
                repaintScreen();
            }
            // Runs even while paused, so resuming does not produce one large frameTime.
            lastTime = thisTime;
        }
    }

    public void repaintScreen() {
        // Skips the request if a repaint is still pending; serviceRepaints then blocks until
        // paintFrame has run.
        if (!repainting) {
            repainting = true;
            screen.repaint();
            screen.serviceRepaints();
        }
    }

    abstract public void update();

    abstract public void paintGame(Graphics g);

    abstract public void initGame();

    abstract public void startLevel();

    public void pauseGame() {
        System.gc();
        paused = true;
    }

    public void resumeGame() {
        paused = false;
    }

    // Draws the ring logo in 8.8 fixed point up to the given percentage, 2x2 supersampled
    public void drawRings(Graphics g, int percent, int[] colors, int pixelStep) {
        // Radius is a fifth of the smaller screen side, and size is that radius in 8.8 fixed
        // point. step is the last row to draw: -size at 0 percent, 0 at 50 percent, size at 100
        // percent. For example, radius 20 gives size 5120, and 50 percent gives step 0.
        int radius, size, step, x, y, colorIndex, centerX, centerY;
        int minDimension = width < height ? width : height;
        radius = minDimension / 5;
        size = radius << 8;
        step = -size + size * 2 * percent / 100;
        // Once the background exists, drawing resumes at the row saved by the previous call and
        // saves step+1 for the next one, so each paint draws only the newly revealed rows.
        if (RacingMidlet.scrollOffset > 0 && backgroundDrawn)
            y = RacingMidlet.scrollOffset;
        else
            y = -size;
        if (backgroundDrawn)
            RacingMidlet.scrollOffset = step + 1;
        centerX = width / 2;
        centerY = height / 2;
        while (y < step) {
            // x advances one whole pixel (256) at a time. The four samples at 0 and +0.5 pixel in
            // x and y give a colorIndex from 0 to 4, which chooses the shade. A pixel with no
            // covered sample is left untouched, so colors[0] is never used.
            for (x = -size; x < size; x += 256) {
                colorIndex = 0;
                if (inRing(x, y, radius))
                    colorIndex++;
                if (inRing(x + 128, y, radius))
                    colorIndex++;
                if (inRing(x, y + 128, radius))
                    colorIndex++;
                if (inRing(x + 128, y + 128, radius))
                    colorIndex++;
                if (colorIndex <= 0)
                    continue;
                g.setColor(colors[colorIndex]);
                g.fillRect((x >> 8) + centerX, (y >> 8) + centerY, 1, 1);
            }
            // A pixelStep of 512 draws every second pixel row; 256 draws every row.
            y += pixelStep;
        }
    }

    /**
     * x and y are 8.8 fixed point and size is a whole-pixel radius. All three are halved together
     * until size is 32 or less, which keeps the squares within int range. Both r2 and d2 end up
     * scaled by 256, so d2 <= r2 exactly when the point lies inside the radius.
     */
    private static final boolean inRing(int x, int y, int size) {
        while (size > 32) {
            size >>= 1;
            x >>= 1;
            y >>= 1;
        }
        int r2 = size * size << 8;
        int d2 = x * x + y * y >> 8;
        if (d2 > r2)
            return false;
        // The factors are squared fractions of the radius: 0.15, 0.25 and 0.9. A point is empty
        // inside 0.15 and drawn from 0.15 to 0.25 and from 0.9 out to the edge.
        if (d2 < 225 * r2 / 10000)
            return false;
        if (d2 <= 625 * r2 / 10000 || d2 >= 8100 * r2 / 10000)
            return true;
        // In the middle band, (x<<8)/y compared with 128 tests whether |x| exceeds half of |y|.
        // Above the centre the points away from the vertical are drawn; below it the points near
        // the vertical are drawn. Points with y equal to 0 are never drawn here.
        if (y < 0 && Math.abs((x << 8) / y) > 128)
            return true;
        if (y > 0 && Math.abs((x << 8) / y) <= 128) {
            return true;
        }
        return false;
    }

    public void paintFrame(Graphics graphics) {
        repainting = false;
        // Draws into the offscreen buffer when there is one, and copies it to the screen at the
        // end.
        Graphics g = offscreenGraphics != null ? offscreenGraphics : graphics;
        if (!initialized) {
            // The full dim set of rings is drawn only once, on every second row; the brighter
            // rings for the load percentage are then drawn over it on later paints.
            if (!backgroundDrawn) {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, width, height);
                this.drawRings(g, 100, new int[] { 0, RacingMidlet.blendColor(0, -9404304, 64),
                        RacingMidlet.blendColor(0, -9404304, 128), RacingMidlet.blendColor(0, -9404304, 192),
                        -9404304 }, 512);
                backgroundDrawn = true;
            }
            int percent = loadProgress;
            this.drawRings(g, percent, new int[] { 0, RacingMidlet.blendColor(0, -256, 64),
                    RacingMidlet.blendColor(0, -256, 128), RacingMidlet.blendColor(0, -256, 192), -256 }, 256);
            g.setColor(-1);
            // Anchor 17 is TOP|HCENTER and 33 is BOTTOM|HCENTER, so the two strings are centred at
            // the top and bottom edges.
            g.drawString("Atomic UGround", width / 2, 4, 17);
            Font font = g.getFont();
            g.setFont(Font.getFont(0, 0, 8));
            g.drawString("\u00a9 Example Games", width / 2, height - 4, 33);
            g.setFont(font);
        } else
            try {
                this.paintGame(g);
            } catch (Throwable e2) {
            }
        if (offscreenImage != null) {
            graphics.drawImage(offscreenImage, 0, 0, 20);
        }
    }

    /**
     * Blends each 8-bit RGB channel as (to*percent + from*(255-percent))/255. The scale is 0 to
     * 255, not 0 to 100, and alpha is dropped. For example, blue from 0 to 255 at 128 gives
     * 255*128/255 = 128.
     */
    public static int blendColor(int from, int to, int percent) {
        if (percent > 255) {
            percent = 255;
        }
        return ((((to >> 16 & 255) * percent + (from >> 16 & 255) * (255 - percent)) / 255 << 16)
                + (((to >> 8 & 255) * percent + (from >> 8 & 255) * (255 - percent)) / 255 << 8)
                + (((to & 255) * percent + (from & 255) * (255 - percent)) / 255));
    }

    public void keyPressed(int keyCode) {
        if (paused) {
            return;
        }
        // MIDP game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE. Pressing one direction clears
        // its opposite, so the two flags of a pair are never both set.
        switch (screen.getGameAction(keyCode)) {
            case 1: {
                this.keys.flagGamma = true;
                this.keys.flagDelta = false;
                break;
            }
            case 2: {
                this.keys.flagAlpha = true;
                this.keys.flagBeta = false;
                break;
            }
            case 5: {
                this.keys.flagBeta = true;
                this.keys.flagAlpha = false;
                break;
            }
            case 6: {
                this.keys.flagDelta = true;
                this.keys.flagGamma = false;
                break;
            }
            case 8: {
                // Fire advances the state only once more than 500 ms have passed in the current
                // state, so one press cannot skip a state that has just been entered.
                if (elapsedTime > 500 && bonusEnabled) {
                    fireRequested = true;
                }
                this.keys.flagEpsilon = true;
            }
        }
    }

    public void keyReleased(int keyCode) {
        switch (screen.getGameAction(keyCode)) {
            case 1: {
                this.keys.flagGamma = false;
                break;
            }
            case 2: {
                this.keys.flagAlpha = false;
                break;
            }
            case 5: {
                this.keys.flagBeta = false;
                break;
            }
            case 6: {
                this.keys.flagDelta = false;
                break;
            }
            case 8: {
                this.keys.flagEpsilon = false;
            }
        }
    }

    /**
     * Paths starting with "http:" are opened as HTTP connections; anything else is read as a
     * bundled resource. Returns fallback if there is no stream or any step throws.
     */
    public byte[] loadResource(String resourceName, byte[] fallback) {
        HttpConnection connection = null;
        InputStream inputStream = null;
        try {
            int size = -1;
            if (!resourceName.startsWith("http:")) {
                inputStream = MultiME.getResourceAsStream(this.getClass(), resourceName, "");
            } else {
                connection = (HttpConnection) Connector.open((String) resourceName);
                inputStream = ((InputConnection) connection).openInputStream();
                size = (int) ((ContentConnection) connection).getLength();
            }
            byte[] data = null;
            if (inputStream == null) {
                return fallback;
            }
            // With a known length, the bytes are filled from index 0 upward: data.length - size--
            // gives 0, 1, 2 for a length of 3. A short stream leaves the remaining bytes zero. An
            // unknown length (-1) reads to the end of the stream into a growing buffer.
            if (size >= 0) {
                data = new byte[size];
                int ch = -1;
                while (size > 0 && (ch = inputStream.read()) >= 0) {
                    data[data.length - size--] = (byte) ch;
                }
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int ch = -1;
                while ((ch = inputStream.read()) >= 0) {
                    out.write(ch);
                }
                data = out.toByteArray();
            }
            return data;
        } catch (Exception e) {
        } finally {
            // Each close has its own try, so a null stream or connection, or a failing close, does
            // not skip the other close or change the result.
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
        return fallback;
    }

    /**
     * Empty fields are kept, and there is always one more field than delimiters. For example,
     * "a|b|" gives "a", "b" and "", and "" gives a single "".
     */
    public static String[] split(String input, char delimiter) {
        Vector segments = new Vector();
        int lastIndex = 0;
        int index = input.indexOf(delimiter);
        while (index >= 0) {
            segments.addElement(input.substring(lastIndex, index));
            index = input.indexOf(delimiter, lastIndex = index + 1);
        }
        segments.addElement(input.substring(lastIndex, input.length()));
        String[] result = new String[segments.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (String) segments.elementAt(i);
        }
        return result;
    }

    // Builds an RGBA PNG from 4444 pixels using stored (uncompressed) deflate blocks
    public static byte[] encodePng(short[] pixels, int width, int height) {
        // rowBytes is 4 RGBA bytes per pixel plus a filter byte. blockSize is the number of whole
        // rows per stored block. For width 10: rowBytes 41 and blockSize 1196; with height 100,
        // that is one block of 4100 bytes, so deflateSize is 4105.
        int maxBlockData = 49062;
        int rowBytes = width * 4 + 1;
        int blockSize = maxBlockData / rowBytes;
        int numBlocks = height / blockSize;
        int lastBlockSize = blockSize * rowBytes;
        int deflateSize = numBlocks * (blockSize * rowBytes + 5);
        if (height % blockSize != 0) {
            ++numBlocks;
            lastBlockSize = height % blockSize * rowBytes;
            deflateSize += lastBlockSize + 5;
        }
        // The 18 bytes are the IDAT length and type (8), the zlib header (2), Adler-32 (4) and CRC
        // (4). The 33 bytes are the 8-byte signature plus the 25-byte IHDR chunk, and the 12 bytes
        // are the empty IEND chunk.
        int idatSize = 18 + deflateSize;
        int pngSize = 33 + idatSize + 12;
        byte[] out = new byte[pngSize];
        int offset = 0;
        for (int i = 0; i < 8; ++i) {
            out[offset++] = (byte) "\u0089PNG\r\n\u001a\n".charAt(i);
        }
        offset = RacingMidlet.writeInt((int) 13, out, (int) offset);
        int ihdrStart = offset;
        offset = RacingMidlet.writeAscii((String) "IHDR", out, (int) offset);
        offset = RacingMidlet.writeInt((int) width, out, (int) offset);
        offset = RacingMidlet.writeInt((int) height, out, (int) offset);
        // Bit depth 8 and colour type 6 (RGBA), followed by compression, filter and interlace, all
        // 0.
        out[offset++] = 8;
        out[offset++] = 6;
        out[offset++] = 0;
        out[offset++] = 0;
        out[offset++] = 0;
        RacingMidlet.resetCrc();
        RacingMidlet.updateCrc(out, ihdrStart, offset - ihdrStart);
        RacingMidlet.writeCrc(out, offset);
        offset += 4;
        int idatStart = offset;
        offset = RacingMidlet.writeInt((int) (idatSize - 12), out, (int) offset);
        offset = RacingMidlet.writeAscii((String) "IDAT", out, (int) offset);
        // Zlib header bytes 0x78 0xDA, followed by the deflate stream.
        out[offset++] = 120;
        out[offset++] = -38;
        int dataOffset = offset;
        // Only the block headers are written here. The block written last (k == 0) gets the
        // final-block bit and the remaining length. Each header stores LEN and its ones'
        // complement NLEN, little-endian. The data areas are skipped and filled in the row loop
        // below.
        for (int k = numBlocks - 1; k >= 0; --k) {
            int length = k == 0 ? lastBlockSize : blockSize * rowBytes;
            out[offset++] = (byte) (k == 0 ? 1 : 0);
            out[offset++] = (byte) (length & 255);
            out[offset++] = (byte) (length >> 8 & 255);
            out[offset++] = (byte) ((length & 255) ^ 255);
            out[offset++] = (byte) ((length >> 8 & 255) ^ 255);
            offset += length;
        }
        // Skips the slots for the Adler-32 value and the IDAT CRC, which are written once the
        // pixel data is in place.
        offset += 4;
        offset += 4;
        offset = RacingMidlet.writeInt((int) 0, out, (int) offset);
        int iendStart = offset;
        offset = RacingMidlet.writeAscii((String) "IEND", out, (int) offset);
        RacingMidlet.resetCrc();
        RacingMidlet.updateCrc(out, iendStart, offset - iendStart);
        RacingMidlet.writeCrc(out, offset);
        offset += 4;
        RacingMidlet.resetAdler();
        for (int y = 0; y < height; ++y) {
            int x;
            int pixel = y * width;
            // Finds the start of row y inside its block. ++offset leaves the row's filter byte at
            // 0 (filter None), since new arrays are zero-filled.
            offset = dataOffset + 5 + y / blockSize * (blockSize * rowBytes + 5) + y % blockSize * rowBytes;
            ++offset;
            for (x = width; x > 0; --x) {
                // Each 4-bit channel of the 4444 pixel is stretched to 8 bits as n*255/15, so 15
                // gives 255 and 8 gives 136. Bits 8 to 11 go to red and bits 12 to 15 go to alpha.
                out[offset++] = (byte) ((pixels[pixel] >> 8 & 15) * 255 / 15);
                out[offset++] = (byte) ((pixels[pixel] >> 4 & 15) * 255 / 15);
                out[offset++] = (byte) ((pixels[pixel] & 15) * 255 / 15);
                out[offset++] = (byte) ((pixels[pixel] >> 12 & 15) * 255 / 15);
                ++pixel;
            }
            // Adds the whole row, filter byte included, to the checksum. The Adler-32 covers only
            // the uncompressed bytes, not the block headers.
            RacingMidlet.updateAdler(out, offset - rowBytes, rowBytes);
        }
        RacingMidlet.writeAdler(out, dataOffset + deflateSize);
        RacingMidlet.resetCrc();
        // The IDAT CRC covers the chunk type, the zlib header, the deflate data and the Adler-32
        // value, which is deflateSize + 10 bytes starting after the length field.
        RacingMidlet.updateCrc(out, idatStart + 4, deflateSize + 10);
        RacingMidlet.writeCrc(out, idatStart + deflateSize + 4 + 10);
        return out;
    }

    private static int writeInt(int value, byte[] out, int offset) {
        out[offset++] = (byte) (value >> 24 & 255);
        out[offset++] = (byte) (value >> 16 & 255);
        out[offset++] = (byte) (value >> 8 & 255);
        out[offset++] = (byte) (value & 255);
        return offset;
    }

    private static int writeAscii(String value, byte[] out, int offset) {
        for (int i = 0; i < value.length(); ++i) {
            out[offset++] = (byte) value.charAt(i);
        }
        return offset;
    }

    public static void resetAdler() {
        adler = 1;
    }

    /**
     * Writes the current Adler-32 big-endian at offset without changing the running value.
     */
    public static byte[] writeAdler(byte[] out, int offset) {
        out[offset++] = (byte) (adler >>> 24);
        out[offset++] = (byte) (adler >>> 16);
        out[offset++] = (byte) (adler >>> 8);
        out[offset] = (byte) adler;
        return out;
    }

    public static void updateAdler(byte[] data, int offset, int length) {
        long s1 = adler & 0xFFFFL;
        long s2 = adler >> 16 & 0xFFFFL;
        while (length > 0) {
            // Sums are reduced modulo 65521 after at most 5552 bytes at a time, the chunk size
            // Adler-32 uses to keep its sums from overflowing before reduction.
            int reloop = length < 5552 ? length : 5552;
            length -= reloop;
            while (reloop != 0) {
                --reloop;
                s2 += (s1 += (long) (data[offset++] & 0xFF));
            }
            s1 %= 65521;
            s2 %= 65521;
        }
        // Adler-32 state packs the second sum in the high 16 bits and the first in the low 16
        // bits; resetAdler starts it at 1.
        adler = s2 << 16 | s1;
    }

    public static void resetCrc() {
        crc = 0xFFFFFFFFL;
    }

    /**
     * The final CRC is the running register XOR all ones; crc itself is not changed, so more bytes
     * can still be added.
     */
    public static byte[] writeCrc(byte[] out, int offset) {
        long c = crc ^ 0xFFFFFFFFL;
        out[offset++] = (byte) (c >> 24 & 0xFFL);
        out[offset++] = (byte) (c >> 16 & 0xFFL);
        out[offset++] = (byte) (c >> 8 & 0xFFL);
        out[offset] = (byte) (c & 0xFFL);
        return out;
    }

    public static void updateCrc(byte[] data, int offset, int length) {
        for (int n = offset; n < offset + length; ++n) {
            // Table-driven reflected CRC-32 step: the low byte of crc XOR the data byte selects
            // the table entry, which is XORed with crc shifted right by 8.
            crc = crcTable[(int) ((crc ^ (long) (data[n] & 0xFF)) & 0xFFL)] ^ crc >> 8;
        }
    }

    public static TileRenderer createView() {
        if (RacingMidlet.renderer != null)
            return RacingMidlet.renderer;
        // Checks for two platform-specific graphics classes in turn. If neither class can be
        // loaded, or its renderer cannot be created, FallbackView is used.
        try {
            Class.forName("com.nokia.mid.ui.DirectGraphics");
            RacingMidlet.renderer = (TileRenderer) Class.forName("").newInstance();
        } catch (Exception e) {
            try {
                Class.forName("com.siemens.mp.ui.Image");
                RacingMidlet.renderer = (TileRenderer) Class.forName("").newInstance();
            } catch (Exception e2) {
                RacingMidlet.renderer = new FallbackView();
            }
        }
        return RacingMidlet.renderer;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("");
        // Builds the 256-entry table for the reflected CRC-32 polynomial 0xEDB88320 that updateCrc
        // uses.
        crcTable = new long[256];
        for (int i = 0; i < 256; ++i) {
            long c = i;
            for (int k = 0; k < 8; ++k) {
                if ((c & 1) == 1L) {
                    c = 0xEDB88320L ^ c >> 1;
                    continue;
                }
                c >>= 1;
            }
            RacingMidlet.crcTable[i] = c;
        }
    }

    /**
     * Resets the static state. After this, createView builds a new renderer, the loading screen
     * redraws its background, and the checksums are zero until resetCrc or resetAdler is called.
     */
    public static void staticSuperCleaningRoutine() {
        RacingMidlet.renderer = null;
        RacingMidlet.backgroundDrawn = false;
        RacingMidlet.scrollOffset = 0;
        adler = 0;
        crc = 0;
    }
}
