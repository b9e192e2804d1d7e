/*
 * Plays whole battles by calling the game directly, so the results do not depend on timing. The
 * game is started once with its loop stopped. Time only moves when a test calls run or until, keys
 * arrive through press or key, and the assertions read GameScreen's static fields. Most tests
 * start with battle(), which reloads a stage from a fixed Random seed. Units are read as 14-int
 * entries in GameScreen.units: the left side's start at 0 and the right side's start at 140.
 */
package game;

import static game.HeadlessGame.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {
    /**
     * Runs once per class, before any test.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        // The game thread is ended here, so each tick and each change of gameTime comes from the
        // test itself.
        startStopped();
    }

    @Test
    public void newGameChoosesSideLevelAndStageAndSetsUpTheBattle() {
        // Puts the screen on the main menu with item 0 selected, the same setup MenuTest uses
        // before each test.
        GameScreen.renderMode = 15;
        GameScreen.screenState = 16;
        GameScreen.menuIndex = 0;
        press(SELECT);
        until(24);
        // RIGHT on the side choice picks the right side, so playerIsA turns false.
        press(RIGHT);
        until(24);
        assertFalse(GameScreen.playerIsA);
        press(SELECT);
        until(3);
        press(LEFT);
        until(3);
        assertEquals(1, GameScreen.levelIndex);
        press(SELECT);
        until(10);
        press(LEFT);
        until(10);
        assertEquals(1, GameScreen.stageIndex);
        press(SELECT);
        until(17);
        // the story fits the screen, so scrolling down is taken back
        press(DOWN);
        // The scroll is read only after a paint has drawn the story.
        paint();
        assertEquals(0, GameScreen.textScroll);
        press(SELECT);
        // State 19 is the state battle() also sets to load a stage.
        assertEquals(19, GameScreen.screenState);
        until(14);
        // stage 1 ("2_1011_1011_9000_9995_3_3_4000_3000_3500_3500_...") for the right side
        assertEquals(14, GameScreen.renderMode);
        // Gold and base health both read the same right-side stage entry; the level chosen above
        // is 1, not the easy level 0 that battle() uses.
        assertArrayEquals(new int[]{9000, 9995}, GameScreen.gold);
        assertArrayEquals(new int[]{3500, 3000}, GameScreen.baseHealth);
        // 112 is the far right scroll that holding RIGHT reaches in another test, so this side
        // starts the battle scrolled fully right.
        assertEquals(112, GameScreen.scrollX);
        assertNotNull(GameScreen.mapCache.sheet);
        assertEquals(2500, GameScreen.aiInterval);
        paint();
    }

    @Test
    public void buildingAnEmptySlotIsPaidAndTakes101Steps() {
        battle(0, true);
        // An empty slot's menu offers items 0 and 3.
        GameScreen.cursor = 0;
        key(SELECT);
        assertArrayEquals(new int[]{0, 3}, GameScreen.menuIds);
        paint();
        // Buying item 0 takes 1000 from the starting 4000 of stage 0, leaving 3000.
        key(SELECT);
        assertEquals(3000, GameScreen.gold[0]);
        // After 100 steps the slot is still empty; the 101st step completes it, and the slot then
        // holds the action plus one.
        run(100, 100);
        assertEquals(0, GameScreen.buildSlots[0]);
        paint();
        run(1, 100);
        assertEquals(1, GameScreen.buildSlots[0]);
        assertEquals(1, GameScreen.workerCount[0]);

        // With 500 gold, the item chosen in slot 1 cannot be paid for: status label 25 appears,
        // the gold stays the same, and no job is set (-1).
        GameScreen.gold[0] = 500;
        GameScreen.cursor = 1;
        key(SELECT);
        key(SELECT);
        assertEquals(GameUtil.getLabel(25), GameScreen.statusMessage);
        assertEquals(500, GameScreen.gold[0]);
        assertEquals(-1, GameScreen.pendingActions[1]);
    }

    @Test
    public void queuedUnitsAreTrainedInAnIdleBuildingAndSpawnInTheirLanes() {
        battle(0, true);
        // place() gives slot 0 its building at once, without the 101-step wait.
        place(0, 0);
        GameScreen.cursor = 0;
        // The first SELECT opens the menu, and each of the next two queues a unit at 25, so 4000
        // falls to 3950 and the menu stays open.
        key(SELECT);
        key(SELECT);
        key(SELECT);
        assertEquals(2, GameScreen.queuedCounts[0]);
        assertEquals(3950, GameScreen.gold[0]);
        assertFalse(GameScreen.mapMode);
        paint();
        // one at a time: the first queue pass claims the building, 101 steps train the unit
        run(102, 30);
        // Entry 0 now holds a type-0 unit placed between 9 and 11; entry 14, the next one, is
        // still empty.
        assertEquals(0, GameScreen.units[0]);
        assertTrue(GameScreen.units[2] >= 9 && GameScreen.units[2] <= 11);
        assertEquals(-1, GameScreen.units[14]);
        // A further 110 steps are enough for the second unit to train, which empties the queue.
        run(110, 30);
        assertEquals(0, GameScreen.units[14]);
        assertEquals(0, GameScreen.queuedCounts[0]);
    }

    @Test
    public void theResearchCentreBuildsTheSpecialStructureWhichAttacks() {
        battle(0, true);
        // Slot 1 gets action 3; its menu offers 16 and 11.
        place(1, 3);
        GameScreen.cursor = 1;
        key(SELECT);
        assertArrayEquals(new int[]{16, 11}, GameScreen.menuIds);
        // Item 16 costs 200 (4000 to 3800); after 101 steps the side has its special structure
        // with 150 health.
        key(SELECT);
        assertEquals(3800, GameScreen.gold[0]);
        run(101, 40);
        assertTrue(GameScreen.hasSpecial[0]);
        assertEquals(150, GameScreen.specialHealth[0]);
        // Once the structure stands, the menu shows 21 in place of 16.
        key(SELECT);
        assertArrayEquals(new int[]{21, 11}, GameScreen.menuIds);
        key(UP);

        // An enemy infantry is placed 50 from the right side, and the special attack is made due
        // now; one step destroys it, and stats[7] counts one right-side type-0 loss.
        int enemy = unit(false, 0, 50);
        GameScreen.nextSpecialAttackTime[0] = GameScreen.gameTime;
        run(1, 1);
        assertEquals(-1, GameScreen.units[enemy]);
        assertEquals(1, GameScreen.stats[7]);
        assertEquals(0, GameScreen.specialState[0]);
        paint();
    }

    @Test
    public void demolishRefundsClearsTheQueueAndFreesTheSlot() {
        battle(0, true);
        place(0, 0);
        GameScreen.cursor = 0;
        // Two units are queued (-50), then RIGHT and SELECT demolish the building. The refund is
        // 750, and the queued gold does not come back: 4000 - 50 + 750 = 4700.
        key(SELECT);
        key(SELECT);
        key(SELECT);
        key(RIGHT);
        key(SELECT);
        assertEquals(4000 - 50 + 750, GameScreen.gold[0]);
        assertEquals(0, GameScreen.queuedCounts[0]);
        assertEquals(0, GameScreen.buildSlots[0]);
        assertEquals(0, GameScreen.workerCount[0]);
        assertTrue(GameScreen.mapMode);
    }

    @Test
    public void incomePaysTheAmountPerWorkerEachInterval() {
        battle(0, true);
        // Two action-0 buildings give the left side two workers.
        place(0, 0);
        place(2, 0);
        GameScreen.gold[0] = 0;
        // Income is counted from this moment: at 2999 ms nothing is paid, and at 3000 ms, the left
        // side's interval, 25 is paid per worker.
        GameScreen.lastIncomeTimes[0] = GameScreen.gameTime;
        run(1, 2999);
        assertEquals(0, GameScreen.gold[0]);
        run(1, 1);
        assertEquals(25 * 2, GameScreen.gold[0]);
    }

    @Test
    public void unitsFightAndDamageTheEnemyBase() {
        battle(0, true);
        int tank = unit(true, 1, 0);
        int enemy = unit(false, 0, 61);
        int enemyTank = unit(false, 1, 55);
        // Sets the tank's next attack time to now, so it strikes on the next step.
        GameScreen.units[tank + 4] = GameScreen.gameTime;
        run(1, 1);
        // the nearer of the two is hit: the infantry dies and is counted, the tank is untouched
        assertEquals(-1, GameScreen.units[enemy]);
        assertEquals(1, GameScreen.stats[7]);
        assertEquals(100, GameScreen.units[enemyTank + 7]);
        paint();

        // The enemy tank is removed and the tank's x is set one below the value at entry offset 9.
        // Over 40 steps of 100 ms the tank leaves the field, and the right base falls from 2000 by
        // 100.
        GameScreen.units[enemyTank] = -1;
        GameScreen.units[tank + 1] = GameScreen.units[tank + 9] - 1;
        run(40, 100);
        assertEquals(-1, GameScreen.units[tank]);
        assertEquals(2000 - 100, GameScreen.baseHealth[1]);
    }

    @Test
    public void theAiBuildsItsBuildOrderTrainsAndUpgrades() throws Exception {
        // stage 3 builds 0, 1, 2, 3 on the right
        battle(3, true);
        run(400, 100);
        assertArrayEquals(new int[]{1, 2, 3, 4}, java.util.Arrays.copyOfRange(GameScreen.buildSlots, 4, 8));
        boolean trained = false;
        for (int i = 140; i < 280; i += 14) {
            trained |= GameScreen.units[i] != -1;
        }
        assertTrue(trained);
        // one upgrade every 30000 ms at the easy level
        run(400, 100);
        // unitLevels holds five types per side, so index 5 is the right side's type 0.
        assertEquals(1, GameScreen.aiUpgradeCount);
        assertEquals(1, ((int[]) field("unitLevels"))[5]);
    }

    @Test
    public void holdingRightScrollsTo112AndScrollingHomeReturnsToTheMap() {
        battle(0, true);
        GameScreen.cursor = 1;
        // keyPressed without a release holds the key; while it is held the state is 8, and the
        // scroll stops at 112.
        canvas.keyPressed(RIGHT);
        assertEquals(8, GameScreen.screenState);
        run(20, 50);
        assertEquals(112, GameScreen.scrollX);
        // a map tile may use any of the 195 frames, also those above 127
        GameScreen.mapCache.topLayer = new byte[]{30, 12, (byte) 150};
        GameScreen.mapCache.frames[150] = new SpriteFrame(0, 0, 8, 8);
        paint();
        // Scrolling left back to 0 and releasing the key returns the battle to state 14.
        canvas.keyReleased(RIGHT);
        canvas.keyPressed(LEFT);
        run(20, 50);
        canvas.keyReleased(LEFT);
        assertEquals(0, GameScreen.scrollX);
        assertEquals(14, GameScreen.screenState);
    }

    @Test
    public void backOpensTheQuitDialogWhoseChoicesContinueOrLeave() {
        battle(0, true);
        // BACK opens state 6. SELECT on its first choice continues the battle, while DOWN then
        // SELECT leaves for the main menu (state 16, render mode 15).
        key(BACK);
        assertEquals(6, GameScreen.screenState);
        paint();
        key(SELECT);
        assertEquals(14, GameScreen.screenState);
        key(BACK);
        key(DOWN);
        key(SELECT);
        assertEquals(16, GameScreen.screenState);
        assertEquals(15, GameScreen.renderMode);
    }

    @Test
    public void aDestroyedBaseOrTheTimeLimitEndsTheBattle() {
        battle(0, true);
        // A hit of 5000 on the right base (2000 health) is lethal and sets the battle's end 3000
        // ms later, so 31 steps of 100 ms reach state 30.
        canvas.showBaseHit(0, 5000, 3, 12, true);
        run(31, 100);
        assertEquals(30, GameScreen.screenState);
        assertEquals(0, GameScreen.baseHealth[1]);
        paint();
        // SELECT has no effect in state 30 at first; 2001 ms later it goes on to state 18, and
        // from there to state 2.
        key(SELECT);
        assertEquals(30, GameScreen.screenState);
        run(1, 2001);
        key(SELECT);
        assertEquals(18, GameScreen.screenState);
        paint();
        press(SELECT);
        assertEquals(2, GameScreen.screenState);
        paint();

        battle(0, true);
        // The same hit with false ends in state 1, from which SELECT goes straight to the main
        // menu.
        canvas.showBaseHit(0, 5000, 3, 12, false);
        run(31, 100);
        assertEquals(1, GameScreen.screenState);
        run(1, 2001);
        key(SELECT);
        assertEquals(16, GameScreen.screenState);

        // Stage 4 has a 250000 ms limit: at exactly the limit the battle goes on, and one ms later
        // it ends in state 1.
        battle(4, true);
        run(1, 250000);
        assertEquals(14, GameScreen.screenState);
        run(1, 1);
        assertEquals(1, GameScreen.screenState);
    }
}
