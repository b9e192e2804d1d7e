/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, outside code that no registry serves: a MIDP 2.0
 * Canvas in full-screen mode, so the soft keys (-6 and -7) reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
