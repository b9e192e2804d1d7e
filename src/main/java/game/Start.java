/*
 * Entry point: the constructor stores the instance, builds the GameScreen, loads its resources,
 * starts its thread and shows it. The lifecycle callbacks do nothing.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Start extends MIDlet
{
	private static Start instance;
	private GameScreen gameCanvas;
    public Start() {
    	  instance = this;
          gameCanvas = new GameScreen();
          gameCanvas.loadResources();
          gameCanvas.startThread();
          Display.getDisplay(this).setCurrent(gameCanvas);
    }
    /**
     * Returns the instance stored by the constructor, or null before construction.
     */
    public static final Start getInstance()
    {
        return instance;
    }
    protected final void startApp()
    {
    }
    protected final void destroyApp(boolean flag)
    {
    }
    protected final void pauseApp()
    {
    }
}
