/*
 * Draws and drives a full-screen product browser with three screens chosen by state. State 0 shows
 * the selected product's image between left and right arrows, its wrapped description and up to
 * two buttons. State 1 shows a wrapped text page, and state 2 shows a text page with two buttons.
 * initialize starts a background thread that flips the arrow flags and repaints in a loop. Key
 * events pass through MultiME into KEYPRESSED and then handleAction, which changes selectedGame,
 * focusIndex or state and repaints. handleAction reads itemCount, which only paint sets, so focus
 * handling in state 0 follows the buttons of the last paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;
import multime.misc.PublicKeys;

public final class MenuCanvas extends Canvas implements Runnable, PublicKeys {

    private static short screenWidth;
    private static short screenHeight;
    private byte selectedGame = 0;
    private byte focusIndex = 0;
    /**
     * Stays -1 until initialize runs; in that state paint draws only the header and the footer.
     */
    private byte state = -1;
    private int contentY = 0;
    private Font font = null;
    private boolean leftArrowActive = false;
    private boolean rightArrowActive = false;
    private String selectedLink = null;
    private static short headerHeight;
    private static short padding;
    private static short contentTop;
    /**
     * 1-based index of the first wrapped line that drawVisibleLines draws.
     */
    private byte scrollOffset = 1;
    private byte visibleLines = 0;
    /**
     * Counts the buttons the last state-0 paint drew (0 to 2); handleAction uses it to wrap focus
     * and to tell which button is focused.
     */
    private byte itemCount = 0;
    private Vector lines = null;
    private Thread animationThread = null;
    private int arrowPhase = 0;
    /**
     * While pauseTicks / 2 is 0 (values 0 and 1), run blinks the arrows; otherwise it only counts
     * ticks.
     */
    private int pauseTicks = 0;
    /**
     * The animation loop checks this after each pass and exits once it is true.
     */
    private boolean stopped = false;
    private Image gameImage = null;

    static {
        MultiME.classLoaded("cf");
        screenWidth = 176;
        screenHeight = 204;
        headerHeight = 20;
        padding = 5;
        contentTop = 0;
    }

    /**
     * The thread starts before the size and font are set, but run does nothing besides repaint
     * until state becomes 0 at the end.
     */
    public final void initialize() {
        try {
            animationThread = new Thread(this);
            animationThread.start();
        } catch (Exception e) {
        }

        setFullScreenMode(true);

        // Read after setFullScreenMode so the size is taken once full-screen mode has been
        // requested.
        screenWidth = (short) PurchaseManager.instance.app.getCanvasWidth();
        screenHeight = (short) PurchaseManager.instance.app.getCanvasHeight();
        // Content starts below the header bar plus a gap: 20 + 5 = 25 with the default values.
        contentTop = (short) (headerHeight + padding);
        state = 0;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public final void run() {
        try {
            // Each pass flips the arrow flags as a pair: phase 0 advances to 1 and clears them,
            // and phase 1 sets them and returns to 0. The arrows therefore blink with a 400 ms
            // sleep plus the 150 ms repaint sleep per step.
            do {
                if (state == 0) {
                    if (pauseTicks / 2 == 0) {
                        if (arrowPhase == 1) {
                            rightArrowActive = true;
                            leftArrowActive = true;
                            arrowPhase = 0;
                        } else {
                            arrowPhase++;
                            rightArrowActive = false;
                            leftArrowActive = false;
                        }
                        Thread.sleep(400L);
                    } else {
                        pauseTicks++;
                    }
                }

                // Repaints on every pass, in any state, so text and focus changes show within
                // about 150 ms.
                repaint();
                Thread.sleep(150L);
            } while (!stopped);
        } catch (Exception e) {
        }
    }

    public final void paint(Graphics g) {
        // Buttons leave a 10-pixel margin on each side: width 176 gives buttonWidth 156 and
        // buttonX (176 - 156) >> 1 = 10.
        int buttonWidth = screenWidth - 20;
        int buttonX = (screenWidth - buttonWidth) >> 1;
        contentY = 0;
        itemCount = 0;

        try {
            // Cached until handleAction clears it on a game change, so each image is loaded once
            // per selection. The path uses the lowercased product code.
            if (gameImage == null) {
                gameImage = MultiME.createImage("/moregames/" + PurchaseManager.instance.products[selectedGame].toLowerCase() + ".png", "cf");
            }

            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setFont(font);
            g.setColor(19855);
            g.fillRect(0, 0, screenWidth, headerHeight);
            g.setColor(16777215);
            // Centres the title vertically in the header: with a 14-pixel font it is drawn at y
            // (20 - 14) / 2 = 3.
            g.drawString(MoreGamesList.entries[0],
                    screenWidth / 2,
                    (headerHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

            switch (state) {
                case 0:
                    g.drawImage(gameImage, screenWidth / 2, contentTop, Graphics.TOP | Graphics.HCENTER);

                    // Arrows appear only with more than one product. They sit at the middle of
                    // each side margin: screen 176 and image 96 give x = (176 - 96) / 4 = 20 on
                    // the left and 156 on the right. A set flag shifts each arrow 5 pixels
                    // outward.
                    if (leftArrowActive && PurchaseManager.productCount > 1) {
                        drawLeftArrow(g, (screenWidth - gameImage.getWidth()) / 4,
                                contentTop + gameImage.getHeight() / 2, 10, leftArrowActive, 5);
                    } else if (PurchaseManager.productCount > 1) {
                        drawLeftArrow(g, (screenWidth - gameImage.getWidth()) / 4,
                                contentTop + gameImage.getHeight() / 2, 10, leftArrowActive, 0);
                    }

                    if (rightArrowActive && PurchaseManager.productCount > 1) {
                        drawRightArrow(g, screenWidth - (screenWidth - gameImage.getWidth()) / 4,
                                contentTop + gameImage.getHeight() / 2, 10, rightArrowActive, 5);
                    } else if (PurchaseManager.productCount > 1) {
                        drawRightArrow(g, screenWidth - (screenWidth - gameImage.getWidth()) / 4,
                                contentTop + gameImage.getHeight() / 2, 10, rightArrowActive, 0);
                    }

                    contentY = contentTop + gameImage.getHeight() + padding;
                    g.setColor(19855);
                    // The description is wrapped again on every paint, replacing lines, so a game
                    // change shows the new text at once.
                    lines = wrapText(getActionLabel((byte) 0), screenWidth);

                    if (lines != null) {
                        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
                            g.drawString((String) lines.elementAt(lineIndex),
                                    screenWidth / 2, contentY, Graphics.TOP | Graphics.HCENTER);

                            // Advancing after every line except the last lets the step below add
                            // one font height plus padding after the final line.
                            if (lineIndex != lines.size() - 1) {
                                contentY += font.getHeight();
                            }
                        }
                    }

                    contentY += font.getHeight() + padding;

                    // The buy button is drawn only when implType is not 1 and the product has a
                    // non-empty buy URI. When drawn, it always takes focus index 0.
                    if (PurchaseManager.instance.implType != 1 &&
                            PurchaseManager.instance.buyUris[selectedGame] != null &&
                            !PurchaseManager.instance.buyUris[selectedGame].equals("")) {

                        itemCount++;
                        g.setColor(19855);

                        // The focused button gets a filled face and a pointer to the left of its
                        // label, and its label uses the highlight colour. Unfocused buttons are
                        // only outlined.
                        if (focusIndex == 0) {
                            drawButton(g, contentY, buttonX, buttonWidth);
                            drawTriangle(g, screenWidth / 2 -
                                    font.stringWidth(MoreGamesList.entries[1]) / 2 -
                                    padding, contentY + headerHeight / 2, 5);
                            g.setColor(16773381);
                        } else {
                            g.drawRect(buttonX, contentY, buttonWidth, headerHeight);
                            g.setColor(19855);
                        }

                        // Labels use the small bold font, but the vertical centring still uses the
                        // medium font's height.
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString(MoreGamesList.entries[1],
                                screenWidth / 2, contentY + (headerHeight - font.getHeight()) / 2,
                                Graphics.TOP | Graphics.HCENTER);
                        // Moves down by the button height plus a 6-pixel gap before the next
                        // button.
                        contentY += headerHeight + 3 + 3;
                    }

                    // With implType 2 and no catalog URI, the second button is left out, so
                    // itemCount stays at the number of buy buttons.
                    if (PurchaseManager.instance.implType == 2 &&
                            (PurchaseManager.instance.catUris[selectedGame] == null ||
                                    PurchaseManager.instance.catUris[selectedGame].equals(""))) {
                        break;
                    }

                    g.setColor(19855);

                    // The post-increment gives this button the next focus index (0 or 1) and
                    // counts it in itemCount in one step.
                    if (focusIndex == itemCount++) {
                        drawButton(g, contentY, buttonX, buttonWidth);
                        drawTriangle(g, screenWidth / 2 -
                                font.stringWidth(getActionLabel((byte) 1)) / 2 -
                                padding, contentY + headerHeight / 2, 5);
                        g.setColor(16773381);
                    } else {
                        g.drawRect(buttonX, contentY, buttonWidth, headerHeight);
                        g.setColor(19855);
                    }

                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString(getActionLabel((byte) 1), screenWidth / 2,
                            contentY + (headerHeight - font.getHeight()) / 2,
                            Graphics.TOP | Graphics.HCENTER);
                    break;

                case 1:
                    g.setColor(19855);
                    drawVisibleLines(g, (short) 0, contentTop);
                    break;

                case 2:
                    g.setColor(19855);
                    // The button stack starts padding pixels below the last text line drawn.
                    contentY = drawVisibleLines(g, (short) 0, contentTop);
                    contentY += padding;

                    if (focusIndex == 0) {
                        drawButton(g, contentY, buttonX, buttonWidth);
                        drawTriangle(g, screenWidth / 2 -
                                font.stringWidth(MoreGamesList.entries[3]) / 2 -
                                padding, contentY + headerHeight / 2, 5);
                        g.setColor(16773381);
                    } else {
                        g.drawRect(buttonX, contentY, buttonWidth, headerHeight);
                        g.setColor(19855);
                    }

                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString(MoreGamesList.entries[3],
                            screenWidth / 2, contentY + (headerHeight - font.getHeight()) / 2,
                            Graphics.TOP | Graphics.HCENTER);

                    contentY += headerHeight + 3 + 3;
                    g.setColor(19855);

                    if (focusIndex == 1) {
                        drawButton(g, contentY, buttonX, buttonWidth);
                        drawTriangle(g, screenWidth / 2 -
                                font.stringWidth(MoreGamesList.entries[4]) / 2 -
                                padding, contentY + headerHeight / 2, 5);
                        g.setColor(16773381);
                    } else {
                        g.drawRect(buttonX, contentY, buttonWidth, headerHeight);
                        g.setColor(19855);
                    }

                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString(MoreGamesList.entries[4],
                            screenWidth / 2, contentY + (headerHeight - font.getHeight()) / 2,
                            Graphics.TOP | Graphics.HCENTER);
                    break;
            }

            // Footer: entries[9] always sits at the bottom left. entries[10] sits at the bottom
            // right, except in state 1, and only when the selected product is enabled.
            g.setColor(0);
            g.drawString(MoreGamesList.entries[9],
                    2, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

            if (state != 1 && PurchaseManager.productEnabled[selectedGame]) {
                g.drawString(MoreGamesList.entries[10],
                        screenWidth - 2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a raised button: a full-size dark base, a face one pixel smaller, then a lighter top
     * and left edge for a bevel.
     */
    private void drawButton(Graphics g, int y, int x, int width) {
        g.setColor(0);
        g.fillRect(x, y, width, headerHeight);
        g.setColor(19855);
        g.fillRect(x, y, width - 1, headerHeight - 1);
        g.setColor(7314887);
        g.drawLine(x + 1, y + 1, x + width - 3, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + headerHeight - 3);
    }

    /**
     * Fills a right-pointing triangle. Its tip is at x, and each column further left grows one
     * pixel taller, up to size - 1 pixels above and below y.
     */
    private void drawTriangle(Graphics g, int x, int y, int size) {
        for (int step = 0; step < size; step++) {
            g.setColor(16777215);
            g.drawLine(x - step, y - step, x - step, y + step);
        }
    }

    /**
     * Draws a left-pointing arrow with its tip at x. size + 1 columns widen by one pixel each
     * step, then an inner fill one column further right leaves a one-pixel outline. When active,
     * both shapes move offset pixels left.
     */
    private void drawLeftArrow(Graphics g, int x, int y, int size, boolean active, int offset) {
        for (int step = 0; step <= size; step++) {
            g.setColor(19855);
            if (active) {
                g.drawLine(x + step - offset, y - step, x + step - offset, y + step);
            } else {
                g.drawLine(x + step, y - step, x + step, y + step);
            }
        }
        for (int step = 0; step <= size - 2; step++) {
            g.setColor(16777215);
            if (active) {
                g.drawLine(x + step - offset + 1, y - step, x + step - offset + 1, y + step);
            } else {
                g.drawLine(x + step + 1, y - step, x + step + 1, y + step);
            }
        }
    }

    /**
     * Mirror of drawLeftArrow: the tip is at x, the columns widen leftward, and active moves the
     * arrow offset pixels right.
     */
    private void drawRightArrow(Graphics g, int x, int y, int size, boolean active, int offset) {
        for (int step = 0; step <= size; step++) {
            g.setColor(19855);
            if (active) {
                g.drawLine(x - step + offset, y - step, x - step + offset, y + step);
            } else {
                g.drawLine(x - step, y - step, x - step, y + step);
            }
        }
        for (int step = 0; step <= size - 2; step++) {
            g.setColor(16777215);
            if (active) {
                g.drawLine(x - step + offset - 1, y - step, x - step + offset - 1, y + step);
            } else {
                g.drawLine(x - step - 1, y - step, x - step - 1, y + step);
            }
        }
    }

    /**
     * Draws up to visibleLines wrapped lines, starting at the 1-based scrollOffset, and returns
     * the y just below the last one. For example, scrollOffset 1 with visibleLines 5 and 3 lines
     * draws elements 0 to 2 and returns y + 3 * font height.
     */
    private short drawVisibleLines(Graphics g, short index, short y) {
        short lineY = y;
        try {
            for (int line = scrollOffset; line < scrollOffset + visibleLines; line++) {
                if (lines != null && line <= lines.size()) {
                    g.drawString((String) lines.elementAt(line - 1),
                            screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                    lineY += font.getHeight();
                }
            }
        } catch (Exception e) {
        }
        return lineY;
    }

    // Splits text into lines no wider than maxWidth; "~!" forces a line break.
    private Vector wrapText(String text, int maxWidth) {
        Vector result = null;
        String currentLine = "";
        String remaining = text;
        boolean breakLine = false;
        // Starts at 10 rather than 0, so each line keeps 10 pixels of slack below maxWidth.
        int lineWidth = 10;

        // Appending a terminator makes the last text end on a "~!" break, so it gets flushed as a
        // line.
        if (!remaining.endsWith("~!")) {
            remaining = remaining + "~!";
        }

        result = new Vector();

        if (remaining != null && !remaining.equals("")) {
            do {
                breakLine = false;

                // Only reached after the final terminator is consumed. A blank tail ends the loop,
                // and a non-blank tail becomes a whole line once currentLine is empty.
                if (remaining.indexOf(' ') == -1 && remaining.indexOf("~!") == -1) {
                    breakLine = true;
                    if (remaining.trim().equals("")) {
                        remaining = null;
                    } else if (currentLine.equals("")) {
                        currentLine = remaining;
                        remaining = null;
                    }
                } else {
                    // A token is the next word with its trailing space. With no space left, it is
                    // the whole remainder.
                    String token = remaining.indexOf(' ') != -1
                            ? remaining.substring(0, remaining.indexOf(' ') + 1)
                            : remaining;

                    // A "~!" can only lie before the first space here, so segment is a single word
                    // without spaces. If it fits, or the line is empty, it is appended and the
                    // marker consumed. Either way the line breaks. If it does not fit, the segment
                    // stays and starts the next line.
                    if (token.indexOf("~!") != -1) {
                        String segment = remaining.substring(0, remaining.indexOf("~!"));
                        if ((lineWidth += font.stringWidth(segment)) < maxWidth || currentLine.equals("")) {
                            currentLine = currentLine + segment;
                            remaining = remaining.substring(remaining.indexOf("~!") + 2);
                        }
                        breakLine = true;
                    } else if ((lineWidth += font.stringWidth(token)) >= maxWidth && !currentLine.equals("")) {
                        if (remaining.trim().equals("")) {
                            breakLine = true;
                            remaining = null;
                        } else {
                            breakLine = true;
                        }
                    } else {
                        currentLine = currentLine + token;
                        remaining = remaining.substring(remaining.indexOf(' ') + 1);
                    }
                }

                // Adding only non-empty lines, or lines with text still to come, avoids an empty
                // last line. For example, "Hi there" gives one line, "Hi there", whose width
                // starts counting from 10.
                if (breakLine && (!currentLine.equals("") || remaining != null)) {
                    result.addElement(currentLine);
                    currentLine = "";
                    lineWidth = 10;
                }

            } while (remaining != null);
        }

        return result;
    }

    /**
     * Maps the selected product code to a text index: action 0 gives the description and action 1
     * the second button's label. An unknown code gives "".
     */
    private String getActionLabel(byte actionType) {
        if (PurchaseManager.instance.products[selectedGame].equals("TET")) {
            if (actionType == 0) {
                return MoreGamesList.entries[11];
            }
            if (actionType == 1) {
                return MoreGamesList.entries[21];
            }
        } else if (PurchaseManager.instance.products[selectedGame].equals("SIM")) {
            if (actionType == 0) {
                return MoreGamesList.entries[12];
            }
            if (actionType == 1) {
                return MoreGamesList.entries[24];
            }
        } else if (PurchaseManager.instance.products[selectedGame].equals("FFA")) {
            if (actionType == 0) {
                return MoreGamesList.entries[13];
            }
            if (actionType == 1) {
                return MoreGamesList.entries[22];
            }
        } else if (PurchaseManager.instance.products[selectedGame].equals("BUR")) {
            if (actionType == 0) {
                return MoreGamesList.entries[15];
            }
            if (actionType == 1) {
                return MoreGamesList.entries[23];
            }
        } else if (PurchaseManager.instance.products[selectedGame].equals("SMC")) {
            if (actionType == 0) {
                return MoreGamesList.entries[16];
            }
            if (actionType == 1) {
                return MoreGamesList.entries[24];
            }
        } else if (PurchaseManager.instance.products[selectedGame].equals("BEJ")) {
            if (actionType == 0) {
                return MoreGamesList.entries[14];
            }
            if (actionType == 1) {
                return MoreGamesList.entries[21];
            }
        } else if (PurchaseManager.instance.products[selectedGame].equals("LOG")) {
            if (actionType == 0) {
                return MoreGamesList.entries[6];
            }
            if (actionType == 1) {
                return MoreGamesList.entries[25];
            }
        }
        return "";
    }

    /**
     * Each screen change resets scrolling to the first line and focus to the first button.
     */
    public final void setState(byte newState) {
        state = newState;
        scrollOffset = 1;
        focusIndex = 0;

        // Clears the old wrapped lines in place. For state 0, paint rebuilds them, and states 1
        // and 2 replace them below with a new Vector.
        if (lines != null) {
            lines.removeAllElements();
        }

        switch (state) {
            case 1:
                visibleLines = 5;
                lines = wrapText(MoreGamesList.entries[2], screenWidth);
                break;

            case 2:
                visibleLines = 5;
                lines = wrapText(MoreGamesList.entries[5], screenWidth);
                break;
        }

        repaint();
    }

    public final void KEYPRESSED(int keyCode) {
        int action = 0;

        // Soft keys are checked before game actions, and they are compared by absolute value so a
        // code matches in either sign. Default maps to 102, left to 103 and right to 101.
        if (Math.abs(keyCode) == Math.abs(PurchaseManager.instance.app.getDefaultKey())) {
            action = 102;
        } else if (Math.abs(keyCode) == Math.abs(PurchaseManager.instance.app.getLeftKey())) {
            action = 103;
        } else if (Math.abs(keyCode) == Math.abs(PurchaseManager.instance.app.getRightKey())) {
            action = 101;
        } else {
            // MIDP game actions are mapped to internal codes: UP 1→1, DOWN 6→2, LEFT 2→3, RIGHT
            // 5→4 and FIRE 8→5. Any other key yields 0, which handleAction ignores apart from
            // repainting.
            int abs;
            if ((abs = Math.abs(getGameAction(keyCode))) == Math.abs(1)) {
                action = 1;
            } else if (abs == Math.abs(6)) {
                action = 2;
            } else if (abs == Math.abs(2)) {
                action = 3;
            } else if (abs == Math.abs(5)) {
                action = 4;
            } else if (abs == Math.abs(8)) {
                action = 5;
            }
        }

        handleAction((short) action);
    }

    /**
     * Releasing any key clears both arrow flags, so a pressed arrow is redrawn at rest.
     */
    public final void KEYRELEASED(int keyCode) {
        leftArrowActive = false;
        rightArrowActive = false;
        repaint();
    }

    private void handleAction(short action) {
        byte previousGame = selectedGame;

        switch (action) {
            case 1:
                if (state == 0) {
                    // Up wraps to the last button: with itemCount 2 and focus 0, focus becomes 1.
                    // In state 2, up and down only toggle between the two buttons.
                    focusIndex = (byte) (focusIndex > 0 ? focusIndex - 1 : itemCount - 1);
                } else if (state == 2) {
                    if (focusIndex == 0) focusIndex = 1;
                    else focusIndex = 0;
                }
                break;

            case 2:
                if (state == 0) {
                    // Down wraps to the first button: with itemCount 2, focus 1 > 0 gives 0, and
                    // focus 0 gives 1.
                    focusIndex = (byte) (focusIndex > itemCount - 2 ? 0 : focusIndex + 1);
                } else if (state == 2) {
                    if (focusIndex == 0) focusIndex = 1;
                    else focusIndex = 0;
                }
                break;

            case 3:
                leftArrowActive = true;
                if (state == 0) {
                    // Left wraps over the product list: with 3 products, game 0 becomes 2. Setting
                    // the flag shows the arrow as pressed until release.
                    selectedGame = (byte) (selectedGame > 0 ? selectedGame - 1 : PurchaseManager.instance.products.length - 1);
                }
                break;

            case 4:
                rightArrowActive = true;
                if (state == 0) {
                    // Right wraps the other way: with 3 products, game 2 > 1 gives 0.
                    selectedGame = (byte) (selectedGame > PurchaseManager.instance.products.length - 2 ? 0 : selectedGame + 1);
                }
                break;

            case 5:
            case 103:
                // Fire or the left soft key. For implTypes other than 2 and 3, it opens the text
                // screen. Otherwise the catalog link is checked first for the last button, then
                // the buy link for button 0. When one button is drawn, both checks use focus 0, so
                // the catalog URI wins.
                if (state == 0) {
                    if (PurchaseManager.instance.implType != 2 &&
                            PurchaseManager.instance.implType != 3) {
                        setState((byte) 1);
                    } else if (focusIndex == itemCount - 1 &&
                            PurchaseManager.instance.catUris[selectedGame] != null &&
                            !PurchaseManager.instance.catUris[selectedGame].equals("")) {
                        selectedLink = PurchaseManager.instance.catUris[selectedGame];
                        setState((byte) 2);
                    } else if (focusIndex == 0 &&
                            PurchaseManager.instance.buyUris[selectedGame] != null &&
                            !PurchaseManager.instance.buyUris[selectedGame].equals("")) {
                        selectedLink = PurchaseManager.instance.buyUris[selectedGame];
                        setState((byte) 2);
                    } else if (PurchaseManager.instance.implType == 3) {
                        setState((byte) 1);
                    }
                } else if (state == 2) {
                    if (focusIndex == 0) PurchaseManager.instance.app.openUrl(selectedLink);
                    else setState((byte) 0);
                }
                break;

            case 101:
            case 102:
                // The default or right soft key drops the cached image and calls restartGame from
                // the browser. From either other screen, it returns to the browser.
                if (state == 0) {
                    gameImage = null;
                    PurchaseManager.instance.app.restartGame();
                } else if (state == 2 || state == 1) {
                    setState((byte) 0);
                }
                break;
        }

        // A changed selection drops the cached image, so the next paint loads the new product's
        // picture.
        if (previousGame != selectedGame) {
            gameImage = null;
        }

        repaint();
    }

    /**
     * Sets the layout statics back to the static initializer's defaults and repeats its
     * classLoaded call. headerHeight and padding are set only here and in the static initializer,
     * not in initialize.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cf");
        screenWidth = 176;
        screenHeight = 204;
        headerHeight = 20;
        padding = 5;
        contentTop = 0;
    }

    /**
     * Keys are passed to MultiME, which hands them back to the __ variants.
     */
    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int k) {
        KEYPRESSED(k);
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    /**
     * Key repeats are ignored, so holding a key moves focus or selection only once.
     */
    public void __keyRepeated(int k) {
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int k) {
        KEYRELEASED(k);
    }

    /**
     * Zeroes the layout statics. Paint only has usable sizes again after staticClinitSuperClone
     * and initialize have run.
     */
    public static void staticSuperCleaningRoutine() {
        screenWidth = 0;
        screenHeight = 0;
        headerHeight = 0;
        padding = 0;
        contentTop = 0;
    }
}
