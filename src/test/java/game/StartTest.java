/*
 * Starts the game headless and stopped, then checks for screen state 16, a loaded sprite sheet and
 * sample sprites, and that painting caches /cover.png.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsOnTheMainMenu() throws Exception {
        HeadlessGame.startStopped();
        assertEquals(16, GameScreen.screenState);
        assertNotNull(GameScreen.spriteSheet);
        // a frame of /ingame.png's table, a font frame and a panel tile
        assertNotNull(GameScreen.sprites[0]);
        assertNotNull(GameScreen.sprites[50]);
        assertNotNull(GameScreen.sprites[180]);
        // Painting comes before the cache check, so the test expects paint to put /cover.png in
        // the cache.
        HeadlessGame.paint();
        assertNotNull(GameScreen.imageCache.get("/cover.png"));
    }
}
