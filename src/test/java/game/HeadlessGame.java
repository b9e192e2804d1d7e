package game;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts game.Start under MicroEmulator's headless launcher, as a phone would, and
 * drives the live canvas with the key codes a phone sends.
 */
final class HeadlessGame {
    static final int SELECT = -6, BACK = -7, UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, STAR = 42;

    static GameScreen canvas;
    static Thread gameThread;

    /**
     * Starts the MIDlet and waits until its canvas is shown and runs the game thread. Until the host
     * has made the MIDlet current, it finds no resource, so no image would load.
     */
    static GameScreen start() throws InterruptedException {
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.Start"}));
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 1500 && (GameScreen.thread == null || GameUtil.canvas == null || !GameUtil.canvas.isShown()); i++) {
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

    /** A key pressed, held for one step of the game loop, and released: how menus see a key. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.tick();
        canvas.keyReleased(keyCode);
    }

    /** A key pressed and released between two steps: the battle handles it at once. */
    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** One paint of the current screen into an off-screen image. */
    static void paint() {
        Image image = Image.createImage(176, 208);
        Graphics graphics = image.getGraphics();
        canvas.paint(graphics);
    }

    /** Steps of the game loop, each ms of game time later than the one before. */
    static void run(int steps, int ms) {
        for (int i = 0; i < steps; i++) {
            GameScreen.gameTime += ms;
            canvas.tick();
        }
    }

    /** Steps of 100 ms with a paint each, as the loop does, until the screen state is reached. */
    static void until(int state) {
        for (int i = 0; i < 100 && GameScreen.screenState != state; i++) {
            GameScreen.gameTime += 100;
            canvas.tick();
            paint();
        }
        assertEquals(state, GameScreen.screenState);
    }

    /** Loads a stage for one side at the easy level as the loading screen does, with fixed randomness. */
    static void battle(int stage, boolean leftSide) {
        GameScreen.random = new Random(7);
        GameScreen.playerIsA = leftSide;
        GameScreen.stageIndex = stage;
        GameScreen.levelIndex = 0;
        GameScreen.renderMode = 15;
        GameScreen.screenState = 19;
        GameScreen.loadingPending = false;
        canvas.tick();
        assertEquals(14, GameScreen.screenState);
    }

    /** Completes a slot job at once, as the last of its 101 steps does. */
    static void place(int slot, int action) {
        GameScreen.pendingActions[slot] = action;
        canvas.applyPendingAction(slot);
    }

    /** A new unit of the side and type, moved to distance x from its own side; returns its entry. */
    static int unit(boolean leftSide, int type, int x) {
        int entry = leftSide ? 0 : 140;
        while (GameScreen.units[entry] != -1) {
            entry += 14;
        }
        canvas.spawnUnit(leftSide, type);
        GameScreen.units[entry + 1] = x;
        return entry;
    }

    /** A private field of the screen that no other part reads. */
    static Object field(String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }
}
