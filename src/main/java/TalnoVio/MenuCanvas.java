/*
 * Draws the text menus over a splash image and returns the player's final choice. runMenu locates
 * the current menu in menuTable by its code, derives the line count and width from the table, then
 * redraws and polls keys until FIRE. A menu code jumps to that menu, the rules and support entries
 * show an Alert and stay on the same menu, and a start entry (126) also sets League.flags and
 * League.raceState.crashed. EXIT, from the table or the Exit command, returns -1.
 */
package TalnoVio;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;

import multime.FakeDisplay;
import multime.MultiME;

public class MenuCanvas extends GameCanvas {

    //Game Menu: a padding char, then each menu: its code (1 and 7 the root menus, 2 the
    //divisions, 3 to 6 their tracks) and lines of equal width, each text, '\0' and the
    //choice (127 exit, 126 start, 11 rules, 12 support, 13 root, or a menu code); \37 ends it
    char[] menuTable = (" "
            + "\1 NEW SEASON \0\176  PRACTICE  \0\2 GAME RULES \0\13GAME SUPPORT\0\14    EXIT    \0\177"
            + "\2DIVISION 1\0\3DIVISION 2\0\4DIVISION 3\0\5DIVISION 4\0\6   BACK   \0\15"
            + "\3 SKY  JUMP \0\176DRAW BRIDGE\0\176   BACK    \0\2"
            + "\4   HIGH JUMP   \0\176ROLLER  COASTER\0\176     BACK      \0\2"
            + "\5STEPPING STONES\0\176   BIG  RUMP   \0\176     BACK      \0\2"
            + "\6LITTLE RUMP\0\176 HUMP BACK \0\176   BACK    \0\2"
            + "\7 NEW SEASON \0\176  PRACTICE  \0\2 GAME RULES \0\13GAME SUPPORT\0\14    EXIT    \0\177"
            + "\37").toCharArray();
    
    //"GAME RULES" alert
    private final String emptyText = "";
    private final String introText = "The aim of the game is to become a "
            + "first rate driver in the 3DRacer league.";
    private final String divisionsText = " There are 4 divisions, "
            + "each containing 3 drivers and 2 tracks.\n\n";
    private final String seasonText = "A Racing Season:\n\n";
    private final String leagueText = "The 3DRacer league is split into "
            + "4 divisions. Each division is made up of 3 places.";
    private final String seasonRulesText = " A full racing season involves 6 races: "
            + "all permutations with 3 drivers and 2 tracks.";
    private final String startText = " You begin in the 4th division, "
            + "racing the other 2 drivers in your league over 2 tracks.";
    private final String behindScenesText = " 2 of the 6 races do not involve "
            + "the player and so are conducted behind the scenes.";
    private final String promotionText = " You have to take on the 4th division "
            + "computer opponents in a series of 3 lap races and win to get promoted.";
    private final String retireText = " If you retire from a season, "
            + "you will be demoted to the previous division.";
    private final String drawText = " In the event of a draw at the end of a season, "
            + "you will be promoted to the next division.";
    private final String practiceHeader = "\n\nPractice Sessions:\n\n";
    private final String practiceText = "Before entering a racing season, "
            + "you can practice on the two tracks which feature in your present division.";
    private final String controlsHeader = "\n\nControls:\n\n";
    private final String steeringText = "4, 6 or Right/Left: Steering\n";
    private final String accelerateText = "2 or Up: Accelerate\n";
    private final String brakeText = "8 or Down: Brake/Reverse\n";
    private final String pauseText = "5 or Select: Pause\n";
    private final String quitText = "NO: quit the game";
    private final int screenWidth = 128;
    /**
     * Half of the 128-pixel layout width; every title and option is drawn at this x.
     */
    private final int titleX = 64;
    private final int screenHeight = 160;
    
    //other instance variables
    private int keyStates;
    //set by the Exit command: the menu ends as its EXIT entry does
    volatile boolean exitChosen;
    private FakeDisplay display;
    private Graphics g;
    private Font mediumFont;
    private Image splashImg;

    /**
     * Paints the whole screen in the background colour, then clips and translates so drawing lands
     * in a centred 128x160 area; on a 176x208 screen the offset is (24, 24). A failed splash load
     * is ignored, leaving splashImg null.
     */
    public MenuCanvas(FakeDisplay d) {
        super(false);

        display = d;
        g = getGraphics();
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        mediumFont = g.getFont();
        if (getHeight() < 160) {
            setFullScreenMode(true);
        }
        g.setColor(0xDBD4B8);
        g.fillRect(0, 0, getWidth(), getHeight());
        //centre drawing point on screen
        g.setClip((getWidth() - 128) >> 1, (getHeight() - 160) >> 1, 
                128, 160);
        g.translate((getWidth() - 128) >> 1, (getHeight() - 160) >> 1);
        if (getHeight() < 160) {
            setFullScreenMode(true);
        }
        try {
            splashImg = MultiME.createImage("/TalnoVio/Images/splash.png", "TalnoVio.f");
        } catch (IOException e) {
        }
    }

    /**
     * maxDivision names the root menu (1 or 7) shown first and returned to by code 13; returns -1
     * for exit or the start code 126, and loops internally for every other choice.
     */
    public byte runMenu(byte maxDivision) {
        byte lineNo;
        byte menuSelection;
        byte lineWidth;
        int charNo;
        int menuStart;
        int optionsY;
        byte menuChoice = maxDivision;
        byte oldMenuChoice;
        int i;
        while (true) {
            oldMenuChoice = menuChoice;
            lineNo = 0;
            menuSelection = 0;
            charNo = 0;

            //find the menu's code, which must not follow a line end
            do {
                // Choice bytes such as the \2 after PRACTICE equal menu codes but follow '\0'; the
                // leading space gives the code at index 1 a readable predecessor.
                if (menuTable[charNo] == oldMenuChoice
                        && menuTable[charNo - 1] != 0) {
                    break;
                }
                charNo++;
            } while (true);
            menuStart = charNo;
            charNo++;

            //count the option lines up to the next menu code
            while (menuTable[charNo] < 1
                    || menuTable[charNo] >= ' '
                    || menuTable[charNo - 1] == 0) {
                if (menuTable[charNo] == 0) {
                    lineNo++;
                }
                charNo++;
            }

            // The span holds one code byte plus lineNo lines, and integer division drops that
            // byte: root menus give 71 / 5 = 14.
            lineWidth = (byte) ((charNo - menuStart) / (short) lineNo);
            // Centres the options block vertically, then shifts it down one line; a 12-pixel font
            // and 5 lines give 12 + (160 - 60) / 2 = 62.
            optionsY = mediumFont.getHeight() + 
                    (( 160 - (mediumFont.getHeight() * lineNo)) >> 1);

            do {
                //draw background
                g.drawImage(splashImg, 0, 0, Graphics.TOP | Graphics.LEFT);
                //draw title
                TalnoVio.League.drawOutlinedText(g, titleX, 
                        80 - (4 * mediumFont.getHeight()), "3D RACER", 0x0CFCFEAC);
                
                //draw options
                for (i = 0; i < lineNo; i++) {
                    int textColor = 0xFFFFFF;
                    if (i == menuSelection) {
                        textColor = 0x8CFFC0;
                    }
                    // Text starts one past the line base and leaves out the '\0' and the choice,
                    // hence lineWidth - 2 characters.
                    TalnoVio.League.drawOutlinedText(g, titleX, optionsY + 
                            (i * mediumFont.getHeight()), 
                            String.valueOf(menuTable, 
                            1 + menuStart + (i * lineWidth), lineWidth - 2), textColor);
                }
                //draw the buffered graphics to the screen
                flushGraphics();
                // Busy-waits for any key or for the Exit command, which can arrive while no key is
                // held.
                do {
                    keyStates = getKeyStates();
                } while (keyStates == 0 && !exitChosen);
                if (exitChosen) {
                    return (byte) (-1);
                }
                try {
                    // Key click: note 80 for 100 ms at full volume; devices that cannot play tones
                    // throw, and that is ignored.
                    Manager.playTone(80, 100, 100);
                } catch (Exception e) {
                    //do nothing
                }

                //Wait for key to be released
                do {
                } while (getKeyStates() != 0);

                //move up or down the options table
                if ((keyStates & RIGHT_PRESSED) != 0 || (keyStates & DOWN_PRESSED) != 0) {
                    // Both key pairs wrap around the line count; pressing both directions at once
                    // cancels out.
                    menuSelection++;
                    if (menuSelection >= lineNo) {
                        menuSelection = 0;
                    }
                }
                if ((keyStates & LEFT_PRESSED) != 0 || (keyStates & UP_PRESSED) != 0) {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = (byte) (lineNo - 1);
                    }
                }
            } while ((keyStates & FIRE_PRESSED) == 0);
            // Each choice byte sits lineWidth past the previous one from the code, e.g. root entry
            // 2 is at menuStart + 14 * 3 = menuStart + 42.
            menuChoice = (byte) menuTable[menuStart + (lineWidth * (menuSelection + 1))];

            if (menuChoice == (byte) 127) {
                return (byte) (-1);
            }
            //display game rules
            if (menuChoice == (byte) 11) {
                Alert help = new Alert("GAME RULES");
                help.setTimeout(Alert.FOREVER);
                help.setString(introText + divisionsText + seasonText + leagueText + 
                        seasonRulesText + startText + behindScenesText + 
                        promotionText + retireText + drawText + practiceHeader +
                        practiceText + controlsHeader + steeringText + 
                        accelerateText + brakeText + pauseText + quitText);  
                display.setCurrent(help, display.getCurrent());
                // Restoring the old code redraws the same menu after the alert, with the highlight
                // back on the first line.
                menuChoice = oldMenuChoice;
            }
            if (menuChoice == (byte) 12) {
                Alert credit = new Alert("GAME SUPPORT");
                credit.setTimeout(Alert.FOREVER);
                credit.setString(emptyText);
                display.setCurrent(credit, display.getCurrent());
                menuChoice = oldMenuChoice;
            }
            if (menuChoice == (byte) 13) {
                // Code 13 is the BACK entry of the divisions menu, leading to whichever root menu
                // this call began on.
                menuChoice = maxDivision;
            }
            // Only 126 arrives here from the table; crashed is cleared first so a season start
            // does not carry an earlier track pick.
            if (menuChoice >= 125) {
                TalnoVio.League.raceState.crashed = false;
                if (menuChoice > 125) {
                    TalnoVio.League.flags = 
                            (byte) ((((oldMenuChoice - 3) << 1) + menuSelection));
                    if (TalnoVio.League.flags >= 0 && TalnoVio.League.flags < 8) {
                        TalnoVio.League.raceState.crashed = true;
                    }
                }
                return menuChoice;
            }
        }

    }

   public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        // Repeats the MultiME.classLoaded call that the static block makes.
        MultiME.classLoaded("TalnoVio.f");
    }
    
    static {
        MultiME.classLoaded("TalnoVio.f");
    }
}
