/*
 * Checks that the main menu's last item closes the game. The game starts with its own loop
 * running, and LEFT is held until item 4 of the main menu (state 16) is selected. SELECT must then
 * end the game thread within 10 s and remove the MIDlet context MicroEmulator holds for Start.
 */
package game;

import static game.HeadlessGame.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void theExitItemEndsTheLoopAndTheMidlet() throws Exception {
        start();
        assertNotNull(MIDletBridge.getMIDletContext(Start.getInstance()));
        canvas.keyPressed(LEFT);
        for (int i = 0; i < 500 && (GameScreen.menuIndex != 4 || GameScreen.screenState != 16); i++) {
            Thread.sleep(10);
        }
        canvas.keyReleased(LEFT);
        canvas.keyPressed(SELECT);
        gameThread.join(10000);
        canvas.keyReleased(SELECT);
        assertFalse(gameThread.isAlive());
        assertNull(MIDletBridge.getMIDletContext(Start.getInstance()));
    }
}
