/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the image drawing
 * with rotation and horizontal flip that the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
