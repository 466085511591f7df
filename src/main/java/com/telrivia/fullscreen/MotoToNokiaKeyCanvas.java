/*
 * MotoToNokiaKeyCanvas sends each raw key event, with itself, to MultiME's global handlers. Its
 * double-underscore key methods translate a Moto code into Nokia full-canvas form and pass it to
 * the empty KEYPRESSED, KEYREPEATED and KEYRELEASED hooks that subclasses override.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

import multime.MultiME;
import multime.misc.PublicKeys;

public abstract class MotoToNokiaKeyCanvas extends Canvas implements PublicKeys {
    static {
        MultiME.classLoaded("com.telrivia.fullscreen.c");
    }
    
    // Moto key codes (either sign) to Nokia full-canvas key codes
    private int translateMotoKeyToNokiaFull(int moto) {
        // A code and its negation map alike: 20 or -20 becomes -5, which getGameAction reads as
        // FIRE. Unlisted codes, such as digit keys, pass through unchanged.
        switch(moto) {
            case -22: case 22: return -7;
            case -21: case 21: return -6;
            case -20: case 20: return -5;
            case -6:  case 6:  return -2;
            case -5:  case 5:  return -4;
            case -2:  case 2:  return -3;
            case -1:  case 1:  return -1;
        }
        
        return moto;
    }
    
    public void KEYPRESSED(int keyCode) {
    }
    
    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }
    
    public void KEYRELEASED(int keyCode) {
    }
    
    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }
    
    public void KEYREPEATED(int keyCode) {
    }
    
    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }
    
    public int getGameAction(int keyCode) {
        int ret;
        
        // Takes Nokia-form codes and does not translate them: -1 to -5 give up, down, left, right
        // and fire, as do digits 2, 8, 4, 6 and 5, while a raw Moto 5 falls to 0.
        switch(keyCode) {
            case -5:case Canvas.KEY_NUM5: ret= Canvas.FIRE; break;
            case -4:case Canvas.KEY_NUM6: ret= Canvas.RIGHT; break;
            case -3:case Canvas.KEY_NUM4: ret= Canvas.LEFT; break;
            case -2:case Canvas.KEY_NUM8: ret= Canvas.DOWN; break;
            case -1:case Canvas.KEY_NUM2: ret= Canvas.UP; break;
            default:
                ret= 0;
        }
        return ret;
    }
    
    public int getWidth() { return 176; }
    /**
     * The height is 205, one more than the 204 of FullCn.
     */
    public int getHeight() { return 205; }
    
    protected MotoToNokiaKeyCanvas() {
        super();
        
        setFullScreenMode(true);
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("com.telrivia.fullscreen.c");
    }

    public void __keyPressed(int keyCode) {
        KEYPRESSED(translateMotoKeyToNokiaFull(keyCode));
    }

    public void __keyRepeated(int keyCode) {
        KEYREPEATED(translateMotoKeyToNokiaFull(keyCode));
    }

    public void __keyReleased(int keyCode) {
        KEYRELEASED(translateMotoKeyToNokiaFull(keyCode));
    }

	public static void staticSuperCleaningRoutine() {}
}
