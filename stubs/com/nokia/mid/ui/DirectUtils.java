/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
 * DirectGraphics that draws through the given MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    /**
     * Nokia rotations turn counter-clockwise and the horizontal flip applies to the turned image;
     * MIDP's transforms mirror first and then turn clockwise.
     */
    static int transform(int manipulation) {
        boolean flip = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        switch (manipulation & ~DirectGraphics.FLIP_HORIZONTAL) {
            case DirectGraphics.ROTATE_90:
                return flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
            case DirectGraphics.ROTATE_180:
                return flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case DirectGraphics.ROTATE_270:
                return flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
            default:
                return flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
