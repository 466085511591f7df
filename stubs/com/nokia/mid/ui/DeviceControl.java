/*
 * Stand-in for the Nokia UI API's DeviceControl, which is not served. The emulated phone has no
 * backlight to set, so setLights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int light, int level) {
    }
}
