/*
 * Calls the rule methods directly and checks the results: stage loading, purchases, building
 * menus, slot choice, combat, base hits and scoring. The game loop is stopped, and battle()
 * reloads a stage before most tests. Unit entries are 14 ints and effect entries are 8 ints, with
 * -1 in the first marking an empty entry.
 */
package game;

import static game.HeadlessGame.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called as the battle calls them. */
public class RulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        startStopped();
    }

    @Test
    public void initLevelReadsAStageForEitherSide() throws Exception {
        // Per-side income arrays swap with the chosen side, but max health and the AI upgrade
        // total do not: stage 0 gives {2000, 2000} on the left and {1700, 2000} on the right.
        battle(0, true);
        assertArrayEquals(new int[]{4000, 3725}, GameScreen.gold);
        assertArrayEquals(new int[]{2000, 2000}, GameScreen.maxHealth);
        assertArrayEquals(new int[]{2, 2, 2, 2, 2, 3, 3, 3, 3, 3}, (int[]) field("unitCaps"));
        assertEquals(15, GameScreen.aiUpgradeTotal);
        assertArrayEquals(new int[]{25, 400}, GameScreen.incomeAmounts);
        assertArrayEquals(new int[]{3000, 20000}, GameScreen.incomeIntervals);
        assertEquals(0, GameScreen.timeLimit);
        battle(0, false);
        assertArrayEquals(new int[]{1700, 2000}, GameScreen.maxHealth);
        assertEquals(10, GameScreen.aiUpgradeTotal);
        assertArrayEquals(new int[]{400, 25}, GameScreen.incomeAmounts);
        assertArrayEquals(new int[]{20000, 3000}, GameScreen.incomeIntervals);

        battle(2, true);
        assertArrayEquals(new int[]{0, 1, 1, 3}, GameScreen.aiBuildOrder);
        assertArrayEquals(new int[]{2, 2}, GameScreen.unlockedCount);
        battle(2, false);
        assertArrayEquals(new int[]{0, 0, 1, 3}, GameScreen.aiBuildOrder);
        battle(3, true);
        assertArrayEquals(new int[]{6000, 4000}, GameScreen.maxHealth);
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 1, 1, 1, 3}, GameScreen.aiUnitChoices);
        battle(3, false);
        assertArrayEquals(new int[]{4000, 5000}, GameScreen.maxHealth);

        battle(4, true);
        assertEquals(250000, GameScreen.timeLimit);
        assertEquals(5, GameScreen.scoreSlot);
        battle(4, false);
        assertEquals(20, GameScreen.scoreSlot);
    }

    /** Buys menu item index of the selected slot's menu. */
    static void buy(int slot, int index) {
        // Builds the slot's menu, then points the menu cursor at the item with no scroll before
        // buying.
        GameScreen.cursor = slot;
        canvas.buildMenuItems();
        GameScreen.menuScroll = 0;
        GameScreen.menuCursor = index;
        canvas.purchaseItem();
    }

    @Test
    public void purchaseItemRefusesShortGoldAndATenthUnit() {
        String notEnoughGold = GameUtil.getLabel(25);
        battle(0, true);
        // Each price is one below what is needed: a building (1000), the special structure (200)
        // and a unit (25).
        GameScreen.gold[0] = 999;
        buy(0, 0);
        assertEquals(notEnoughGold, GameScreen.statusMessage);
        assertEquals(-1, GameScreen.pendingActions[0]);
        assertTrue(GameScreen.mapMode);

        place(1, 3);
        GameScreen.gold[0] = 199;
        buy(1, 0);
        assertEquals(notEnoughGold, GameScreen.statusMessage);
        assertEquals(-1, GameScreen.pendingActions[1]);

        place(0, 0);
        GameScreen.gold[0] = 24;
        buy(0, 0);
        assertEquals(notEnoughGold, GameScreen.statusMessage);
        assertEquals(0, GameScreen.queuedCounts[0]);
        GameScreen.gold[0] = 1000;
        // Ten buys with 1000 queue only nine units and spend 9 × 25 = 225; the tenth shows label
        // 26 and leaves the menu open.
        for (int i = 0; i < 10; i++) {
            canvas.purchaseItem();
        }
        assertEquals(9, GameScreen.queuedCounts[0]);
        assertEquals(1000 - 9 * 25, GameScreen.gold[0]);
        assertEquals(GameUtil.getLabel(26), GameScreen.statusMessage);
        assertFalse(GameScreen.mapMode);
    }

    static int[] menuOf(int slot) {
        GameScreen.cursor = slot;
        // The list is set to null first, so a slot that builds no menu returns null instead of the
        // previous list.
        GameScreen.menuIds = null;
        canvas.buildMenuItems();
        return GameScreen.menuIds;
    }

    @Test
    public void buildMenuItemsForEachBuildingAndTheUpgradeCaps() throws Exception {
        // stage 1 unlocks 1011 and caps every type at 3
        battle(1, true);
        assertArrayEquals(new int[]{0, 2, 3}, menuOf(0));
        // While slot 0 has a job running, it has no menu.
        canvas.startJob(0, 100, 0);
        assertNull(menuOf(0));
        place(0, 0);
        assertArrayEquals(new int[]{4, 8}, menuOf(0));
        place(1, 1);
        assertArrayEquals(new int[]{5, 9}, menuOf(1));
        place(2, 2);
        assertArrayEquals(new int[]{6, 7, 10}, menuOf(2));
        place(3, 3);
        assertArrayEquals(new int[]{12, 13, 14, 15, 16, 11}, menuOf(3));

        int[] levels = (int[]) field("unitLevels");
        // An upgrade id rises by 5 for each level: level 1 of type 0 turns 12 into 17, and level 2
        // of type 3 turns 15 into 25.
        levels[0] = 1;
        levels[3] = 2;
        assertArrayEquals(new int[]{17, 13, 14, 25, 16, 11}, menuOf(3));
        // With every type at its cap of 3, no upgrades are offered.
        levels[0] = levels[1] = levels[2] = levels[3] = levels[4] = 3;
        // a side without its special structure is offered it again
        assertArrayEquals(new int[]{16, 11}, menuOf(3));
        GameScreen.hasSpecial[0] = true;
        levels[4] = 3;
        assertArrayEquals(new int[]{11}, menuOf(3));
        // While the centre has a job running, only 11 is offered, even though type 0 is back at
        // level 0.
        canvas.startJob(3, 100, 4);
        levels[0] = 0;
        assertArrayEquals(new int[]{11}, menuOf(3));
    }

    @Test
    public void findFreeSlotPicksAnIdleBuildingThatTrainsTheType() {
        battle(0, true);
        place(0, 0);
        place(1, 1);
        place(2, 2);
        place(3, 2);
        place(5, 2);
        // Slot 2 is built but busy, so id 2 goes to slot 3. Id 4 has no building that trains it
        // and gets -1.
        GameScreen.slotBusy[2] = true;
        assertEquals(0, canvas.findFreeSlot(0));
        assertEquals(1, canvas.findFreeSlot(1));
        assertEquals(3, canvas.findFreeSlot(2));
        assertEquals(3, canvas.findFreeSlot(3));
        assertEquals(5, canvas.findFreeSlot(6));
        assertEquals(-1, canvas.findFreeSlot(4));
    }

    @Test
    public void resolveFightLetsTheEarlierAttackerStrike() {
        battle(0, true);
        int tank = unit(true, 1, 30);
        int infantry = unit(false, 0, 40);
        // the infantry is due first; its 20 damage does not kill the tank, which is left as it is
        GameScreen.units[tank + 4] = 500;
        GameScreen.units[infantry + 4] = 400;
        canvas.resolveFight(tank, infantry);
        assertEquals(1, GameScreen.units[tank]);
        assertEquals(100, GameScreen.units[tank + 7]);
        assertEquals(0, GameScreen.units[infantry + 12]);
        assertEquals(GameScreen.gameTime, GameScreen.units[infantry + 4]);
        // on a tie the first strikes
        GameScreen.units[tank + 4] = GameScreen.units[infantry + 4];
        // With equal times, the first argument strikes first, and its strike kills the infantry.
        canvas.resolveFight(tank, infantry);
        assertEquals(-1, GameScreen.units[infantry]);
        assertEquals(1, GameScreen.stats[7]);
        assertEquals(0, GameScreen.units[tank + 12]);
    }

    static List<int[]> effects() {
        List<int[]> found = new ArrayList<int[]>();
        // Copies each entry in use as its 8 ints.
        for (int i = 0; i < GameScreen.effects.length; i += 8) {
            if (GameScreen.effects[i] != -1) {
                found.add(java.util.Arrays.copyOfRange(GameScreen.effects, i, i + 8));
            }
        }
        return found;
    }

    static void clearEffects() {
        for (int i = 0; i < GameScreen.effects.length; i += 8) {
            GameScreen.effects[i] = -1;
        }
    }

    @Test
    public void baseHitsSplitTheirDamageAndALethalOneSpreadsOverTen() {
        battle(0, true);
        // 350 damage in 4 parts comes to 89 + 87 × 3, each placed within 48 of x 240. The base
        // survives, so no end time is set.
        canvas.showBaseHit(0, 350, 4, 12, true);
        int[] damage = new int[4];
        for (int i = 0; i < 4; i++) {
            int[] effect = effects().get(i);
            damage[i] = effect[7];
            assertTrue(effect[1] >= 240 - 48 && effect[1] < 240 + 48);
        }
        assertArrayEquals(new int[]{89, 87, 87, 87}, damage);
        assertEquals(-1, GameScreen.battleEndTime);

        clearEffects();
        // With the base at 300, the same hit is lethal: it spreads into 10 effects of 35 and sets
        // the end 3000 ms later.
        GameScreen.baseHealth[1] = 300;
        canvas.showBaseHit(0, 350, 4, 12, true);
        assertEquals(10, effects().size());
        assertEquals(35, effects().get(5)[7]);
        assertEquals(GameScreen.gameTime + 3000, GameScreen.battleEndTime);

        // a single bomb that does not finish the base explodes where it is
        clearEffects();
        GameScreen.battleEndTime = -1;
        // The bomb is added as the last entry with offset 3 set to 95; its non-lethal hit turns
        // into a type-8 explosion at 100, 100 with damage 100.
        canvas.addEffect(100, 39, 0, 0, true, false);
        GameScreen.effects[GameScreen.effects.length - 8 + 3] = 95;
        canvas.showBaseHit(GameScreen.effects.length - 8, 100, 1, 8, true);
        int[] explosion = effects().get(0);
        assertEquals(8, explosion[0]);
        assertEquals(100, explosion[1]);
        assertEquals(100, explosion[2]);
        assertEquals(100, explosion[7]);
    }

    @Test
    public void tryAttackReachesTheNearestTargetOfItsTypes() {
        battle(0, true);
        int infantry = unit(true, 0, 30);
        int helicopter = unit(false, 2, 50);
        // A type-0 unit does not attack the helicopter, so the first call returns false.
        assertFalse(canvas.tryAttack(infantry, false));
        int far = unit(false, 1, 40);
        int near = unit(false, 1, 60);
        unit(false, 0, 70);
        unit(false, 0, 3);
        // Of the two enemy tanks, the one at 60 is hit for 20, and the one at 40 keeps 100.
        assertTrue(canvas.tryAttack(infantry, false));
        assertEquals(100 - 20, GameScreen.units[near + 7]);
        assertEquals(0, GameScreen.units[near + 11]);
        assertEquals(100, GameScreen.units[far + 7]);

        int bomber = unit(true, 3, 30);
        GameScreen.units[helicopter] = -1;
        assertFalse(canvas.tryAttack(bomber, false));
        int enemyBomber = unit(false, 3, 20);
        // Once an enemy bomber is present, the bomber destroys it, and stats[10] counts the loss.
        assertTrue(canvas.tryAttack(bomber, false));
        assertEquals(-1, GameScreen.units[enemyBomber]);
        assertEquals(1, GameScreen.stats[7 + 3]);
    }

    @Test
    public void finishLevelScoresEachSidesLossesByType() {
        GameScreen.playerIsA = true;
        for (int i = 0; i < GameScreen.stats.length; i++) {
            GameScreen.stats[i] = 0;
        }
        GameScreen.stats[7] = 3;
        GameScreen.stats[8] = 1;
        GameScreen.stats[4] = 1;
        // Three type-0 losses at 5 and one type-1 loss at 10 give 25 in stats[13], with 4 losses
        // counted in stats[12].
        canvas.finishLevel();
        assertEquals(3 * 5 + 1 * 10, GameScreen.stats[13]);
        assertEquals(4, GameScreen.stats[12]);
        assertEquals(75, GameScreen.stats[6]);
        assertEquals(1, GameScreen.stats[5]);
        assertEquals(2, GameScreen.screenState);
    }
}
