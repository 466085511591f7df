/*
 * Stand-in for the Siemens game API's Light, which is not served. The emulated phone has no
 * backlight to switch, so both calls do nothing.
 */
package com.siemens.mp.game;

public class Light {

    public static void setLightOn() {
    }

    public static void setLightOff() {
    }
}
