package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts game.Start under MicroEmulator's headless launcher, as a phone would, and
 * drives the live canvas with the key codes a phone sends.
 */
final class HeadlessGame {
    static GameScreen canvas;
    static Thread gameThread;

    /** Starts the MIDlet and waits until its canvas runs the game thread. */
    static GameScreen start() throws InterruptedException {
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.Start"}));
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 1500 && (GameScreen.thread == null || GameUtil.canvas == null); i++) {
            Thread.sleep(20);
        }
        gameThread = GameScreen.thread;
        return canvas = GameUtil.canvas;
    }

    /** Starts the MIDlet and ends its game thread, so the test alone moves the game on. */
    static GameScreen startStopped() throws InterruptedException {
        start();
        GameScreen.running = false;
        gameThread.join(10000);
        return canvas;
    }

    /** A key pressed, held for one step of the game loop, and released. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.tick();
        canvas.keyReleased(keyCode);
    }

    /** One paint of the current screen into an off-screen image. */
    static void paint() {
        Image image = Image.createImage(176, 208);
        Graphics graphics = image.getGraphics();
        canvas.paint(graphics);
    }
}
