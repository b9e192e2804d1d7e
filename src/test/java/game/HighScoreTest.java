/*
 * Checks the end-of-stage score flow, name entry on the character grid, and the saved score
 * tables. A won stage is entered directly at state 18, and finishLevel scores the right side's
 * losses from stats. The score, if it ranks, is named and saved: its ints go in record scoreSlot
 * and its names in record 30 plus scoreSlot. Tests set recordStore to null before reading back so
 * the values come from the store.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static game.HeadlessGame.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest {
    /**
     * The two input positions just past the charCount letter cells.
     */
    static final int DELETE = GameScreen.charCount, CONFIRM = GameScreen.charCount + 1;

    @BeforeClass
    public static void startGame() throws Exception {
        HeadlessGame.startStopped();
    }

    @Before
    public void resetStats() {
        GameScreen.playerIsA = true;
        GameScreen.inputCursor = 0;
        GameScreen.nameInput = "";
        for (int i = 0; i < GameScreen.stats.length; i++) {
            GameScreen.stats[i] = 0;
        }
    }

    /** Ends a won stage with the given losses of the opponent's type-3 units, up to the stats tally. */
    static void winWithEnemyLosses(int scoreSlot, int bombersLost) {
        // scoreSlot picks the table; stats[10] counts the right side's type-3 losses.
        GameScreen.scoreSlot = scoreSlot;
        GameScreen.stats[7 + 3] = bombersLost;
        GameScreen.renderMode = 15;
        GameScreen.screenState = 18;
        press(SELECT);
        assertEquals(2, GameScreen.screenState);
    }

    @Test
    public void aRankingScoreIsNamedSavedAndShown() {
        winWithEnemyLosses(1, 19);
        // The score from 19 losses ranks, so SELECT opens name entry (state 29).
        press(SELECT);
        assertEquals(29, GameScreen.screenState);
        paint();
        // Enters the first grid letter, moves right, enters the next, then goes down four rows to
        // the confirm position.
        press(SELECT);
        press(RIGHT);
        press(SELECT);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        assertEquals(CONFIRM, GameScreen.inputCursor);
        press(SELECT);
        assertEquals(4, GameScreen.screenState);
        paint();

        // read back from the record store, as after a restart
        GameUtil.recordStore = null;
        assertEquals("\u0410\u0411", GameUtil.loadStrings(31)[1]);
        assertEquals(GameUtil.emptyText, GameUtil.loadStrings(31)[2]);
        // The new score is placed second, below 1000 and above 900. Its name goes in slot 1 of
        // record 31, and slot 2 stays empty.
        assertArrayEquals(new int[]{1000, 950, 900, 800, 700, 600, 500, 400, 300, 200}, GameUtil.loadInts(1));

        press(SELECT);
        assertEquals(16, GameScreen.screenState);
    }

    @Test
    public void aScoreThatDoesNotRankLeavesTheTable() {
        int[] before = GameUtil.loadInts(2);
        winWithEnemyLosses(2, 1);
        press(SELECT);
        assertEquals(16, GameScreen.screenState);
        GameUtil.recordStore = null;
        // A single loss does not rank: record 2 is unchanged and name slot 9 of record 32 stays
        // empty.
        assertArrayEquals(before, GameUtil.loadInts(2));
        assertEquals(GameUtil.emptyText, GameUtil.loadStrings(32)[9]);
    }

    @Test
    public void nameEntryKeys() {
        GameScreen.screenState = 29;
        GameScreen.inputCursor = DELETE;
        // Deleting from an empty name leaves it empty.
        press(SELECT);
        assertEquals("", GameScreen.nameInput);
        // up from delete and confirm lands in the last grid row, down from it on confirm
        press(UP);
        // Rows are five cells wide: UP from delete gives charCount - 5 and UP from confirm gives
        // charCount - 4. Three more UPs reach 4, so charCount - 4 - 15 = 4, which makes charCount
        // 23.
        assertEquals(GameScreen.charCount - 5, GameScreen.inputCursor);
        press(DOWN);
        assertEquals(CONFIRM, GameScreen.inputCursor);
        press(RIGHT);
        assertEquals(CONFIRM, GameScreen.inputCursor);
        press(UP);
        assertEquals(GameScreen.charCount - 4, GameScreen.inputCursor);
        for (int i = 0; i < 3; i++) {
            press(UP);
        }
        assertEquals(4, GameScreen.inputCursor);
        press(LEFT);
        // Nine SELECTs on cell 3 give only eight letters, so the name is capped at 8; a delete
        // shortens it to 7.
        for (int i = 0; i < 9; i++) {
            press(SELECT);
        }
        assertEquals("\u0413\u0413\u0413\u0413\u0413\u0413\u0413\u0413", GameScreen.nameInput);
        GameScreen.inputCursor = DELETE;
        press(SELECT);
        assertEquals(7, GameScreen.nameInput.length());
        assertEquals(29, GameScreen.screenState);
    }

    @Test
    public void keyZeroOpensTheStatsFromTheBattle() {
        battle(0, true);
        // Key code 48 is sent with no release; during a battle it goes straight to state 2.
        canvas.keyPressed(48);
        assertEquals(2, GameScreen.screenState);
        assertEquals(15, GameScreen.renderMode);
        paint();
    }
}
