/*
 * Checks jobs that happen only while the real game thread runs: the game clock during pause and
 * resume, and the music player. The game is started with its loop running, and tests poll shared
 * static fields with waitFor instead of ticking the game themselves.
 */
package game;

import static game.HeadlessGame.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that the game loop itself runs: the clock and the music. */
public class LiveBattleTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    static void enterBattle() throws InterruptedException {
        // The four fields change under the canvas's monitor, so a game step that locks the canvas
        // sees either all of them or none.
        synchronized (canvas) {
            GameScreen.playerIsA = true;
            GameScreen.stageIndex = 0;
            GameScreen.screenState = 19;
            GameScreen.loadingPending = false;
        }
        waitFor(() -> GameScreen.screenState == 14);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 5 s, then fails if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void starAndHidingFreezeGameTimeAndSelectResumes() throws Exception {
        enterBattle();
        // STAR pauses the battle (state 0). The 50 ms wait lets a step already under way finish
        // before gameTime is read, and 300 ms later it must be the same.
        key(STAR);
        assertEquals(0, GameScreen.screenState);
        Thread.sleep(50);
        int frozen = GameScreen.gameTime;
        Thread.sleep(300);
        assertEquals(frozen, GameScreen.gameTime);
        key(SELECT);
        assertEquals(14, GameScreen.screenState);
        waitFor(() -> GameScreen.gameTime > frozen + 100);
        // Hiding the canvas pauses the battle in the same way, and SELECT resumes it after
        // showNotify.
        canvas.hideNotify();
        assertEquals(0, GameScreen.screenState);
        canvas.showNotify();
        key(SELECT);
        assertEquals(14, GameScreen.screenState);
    }

    @Test
    public void musicPlaysInTheBattleWithSoundOnAndStopsOnTheMenu() throws Exception {
        // The player is read before the battle; it must reach STARTED there and fall back to
        // PREFETCHED after leaving for the menu.
        Player player = (Player) field("musicPlayer");
        enterBattle();
        waitFor(() -> player.getState() == Player.STARTED);
        key(BACK);
        key(DOWN);
        key(SELECT);
        assertEquals(16, GameScreen.screenState);
        waitFor(() -> player.getState() == Player.PREFETCHED);

        // with no player, as where the device cannot play MIDI, the game loop still runs
        java.lang.reflect.Field musicPlayer = GameScreen.class.getDeclaredField("musicPlayer");
        musicPlayer.setAccessible(true);
        // The field is set to null so the loop has to run without a player; gameTime advancing by
        // over 100 shows the loop still runs, and the player is put back afterwards.
        musicPlayer.set(canvas, null);
        int time = GameScreen.gameTime;
        waitFor(() -> GameScreen.gameTime > time + 100);
        musicPlayer.set(canvas, player);
    }
}
