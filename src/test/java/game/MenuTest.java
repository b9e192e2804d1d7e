/*
 * Checks the main menu and the screens it opens. Before each test the menu is reset to item 0 in
 * state 16 with render mode 15. Keys are pressed with press, and time moves with run or until,
 * because the game loop is stopped.
 */
package game;

import static game.HeadlessGame.*;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        startStopped();
    }

    @Before
    public void mainMenu() {
        GameScreen.renderMode = 15;
        GameScreen.screenState = 16;
        GameScreen.menuIndex = 0;
    }

    @Test
    public void leftAndRightCycleTheFiveItemsWithTheBannerSlide() {
        // RIGHT changes the index at once and starts the slide (state 25). After 200 ms the banner
        // is at 29 + 58, and 401 ms after the key the menu is back in state 16.
        press(RIGHT);
        assertEquals(25, GameScreen.screenState);
        assertEquals(1, GameScreen.menuIndex);
        run(1, 200);
        assertEquals(29 + 58, GameScreen.bannerX);
        paint();
        run(1, 201);
        assertEquals(16, GameScreen.screenState);
        press(LEFT);
        until(16);
        // Two LEFTs from item 1 wrap round to 4, and a RIGHT from 4 wraps to 0, so the menu has
        // five items.
        press(LEFT);
        until(16);
        assertEquals(4, GameScreen.menuIndex);
        press(RIGHT);
        until(16);
        assertEquals(0, GameScreen.menuIndex);
    }

    @Test
    public void helpScrollsFromZeroToFifteenAndBackReturns() {
        GameScreen.menuIndex = 1;
        press(SELECT);
        assertEquals(21, GameScreen.screenState);
        // Help scrolling stops at 0 at the top and at 15 however many times DOWN is pressed.
        press(UP);
        assertEquals(0, GameScreen.helpScroll);
        for (int i = 0; i < 20; i++) {
            press(DOWN);
        }
        assertEquals(15, GameScreen.helpScroll);
        press(UP);
        assertEquals(14, GameScreen.helpScroll);
        paint();
        press(BACK);
        assertEquals(16, GameScreen.screenState);
    }

    @Test
    public void aboutShowsTheCreditsAndSelectReturns() {
        GameScreen.menuIndex = 2;
        press(SELECT);
        assertEquals(20, GameScreen.screenState);
        paint();
        press(SELECT);
        assertEquals(16, GameScreen.screenState);
    }

    @Test
    public void soundTogglesSelectKeepsAndBackUndoesTheLastToggle() throws Exception {
        GameScreen.menuIndex = 3;
        press(SELECT);
        assertEquals(100, GameScreen.screenState);
        paint();
        // Sound starts on, and UP turns it off; BACK then restores it and returns to the menu.
        press(UP);
        assertEquals(false, field("soundOn"));
        press(BACK);
        assertEquals(true, field("soundOn"));
        assertEquals(16, GameScreen.screenState);
        press(SELECT);
        // UP then DOWN leaves it on; BACK undoes only the DOWN, so sound ends off. A later DOWN
        // then SELECT turns it on and keeps it.
        press(UP);
        press(DOWN);
        assertEquals(true, field("soundOn"));
        press(BACK);
        assertEquals(false, field("soundOn"));
        press(SELECT);
        press(DOWN);
        press(SELECT);
        assertEquals(true, field("soundOn"));
        assertEquals(16, GameScreen.screenState);
    }
}
