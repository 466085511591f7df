/*
 * Stand-in for the Siemens UI API's Image, which is not served: loads the image unscaled with
 * MIDP, from the running game's resources.
 */
package com.siemens.mp.ui;

import java.io.IOException;

import multime.MultiME;

public class Image {

    public static javax.microedition.lcdui.Image createImageWithoutScaling(String path)
            throws IOException {
        return MultiME.createImage(path, "com.siemens.mp.ui.Image");
    }
}
