/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, outside code that no registry serves: only
 * the member the game calls. DirectUtils.getDirectGraphics hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * Draws the image like Graphics.drawImage; manipulation 8192 draws it flipped horizontally.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
