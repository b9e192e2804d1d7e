/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, outside code that no registry serves: only
 * the members the game uses. DirectUtils.getDirectGraphics hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    /**
     * Draws the image like Graphics.drawImage; manipulation FLIP_HORIZONTAL (8192) draws it
     * flipped horizontally.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
