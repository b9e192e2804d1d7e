/*
 * Runs a two-sided real-time lane battle on a MIDP canvas. One thread loops over music upkeep,
 * tick, the clock and a blocking repaint, and tick either advances the battle with updateGame or
 * steps the menu state machine with handleMenuKey. Nearly all state is static and packed into flat
 * int arrays (units, effects, per-slot build arrays, per-side economy arrays) indexed by side base
 * offsets, so the same code serves both the left and the right side. Key presses become small
 * codes in pressedKey, which handleGameKey or handleMenuKey consume and clear. Stage parameters
 * come from the levelData strings parsed by initLevel, and gameTime, which freezes during pause
 * and dialogs, drives every timer.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The canvas is also the Runnable for its own game thread. tick, paint, keyPressed and setState
 * are synchronized on this instance, so input handling, state updates and drawing never
 * interleave. Side 0 is the left side (build slots 0..3, unit entries 0..139) and side 1 is the
 * right side (slots 4..7, entries 140..279). playerIsA says which side the human controls;
 * updateAi runs the other.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Random spread in ms added after baseDelays when scheduling an attack, indexed by upgrade
     * level 0..3 in scheduleNextAttack.
     */
    public static int[] attackDelaySpreads = {
            1500, 1250, 1000, 850
    };

    /**
     * Credits lines shown in state 20 by drawMenuList; the first line is drawn as the title.
     */
    private static String[] credits = {
            "\u6e38\u620f\u5236\u4f5c", "\u793a\u4f8b\u5de5\u4f5c\u5ba4"
    };

    /**
     * True while the keys move the cursor between build slots. False while the bottom panel shows
     * the item menu built by buildMenuItems; purchaseItem and the cancel keys set it back to true.
     */
    static boolean mapMode = true;
    /**
     * Per slot, the gameTime of the last progress step. startJob zeroes it, so the first step
     * comes on the next update.
     */
    static int[] lastActionTimes = new int[8];
    /**
     * Time of the last training-queue pass; updateGame runs a pass at most every 500 ms.
     */
    static int lastQueueTime = 0;
    /**
     * Minimum time between AI upgrade orders, taken from aiTimings[3 + levelIndex] in
     * initLevel.
     */
    static int upgradePeriod;
    /**
     * Index 0 is the left base and 1 the right. showBaseHit and the effect damage treat a hit made
     * by the left side as aimed at index 1.
     */
    static int[] baseHealth = new int[2];

    /**
     * Help screen lines for state 21, shown eight at a time from helpScroll 0..15.
     */
    private static String[] helpTexts = {
            "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u7b80\u4ecb",
            "\u6218\u4e89\u8ba9\u539f\u672c\u7e41\u8363\u7684\u4f0a\u683c",
            "\u5854\u592b\u56fd\u6e10\u663e\u8352\u829c\uff0c\u9762\u5bf9",
            "\u624e\u514b\u65e0\u4f11\u6b62\u7684\u4fb5\u7565\uff0c\u4f0a",
            "\u683c\u5854\u592b\u7684\u519b\u961f\u5728\u8fb9\u5883\u9a7b",
            "\u624e\u4e3a\u4e86\u593a\u56de\u9886\u571f\u7b56\u5212\u7740",
            "\u6700\u540e\u7684\u7edd\u5730\u53cd\u51fb\u3002", "", "", "\u6e38\u620f\u6309\u952e",
            "2\uff1a\u4e0a  8\uff1a\u4e0b", "4\uff1a\u5de6  6\uff1a\u53f3", "5\uff1a\u786e\u5b9a *:\u6682\u505c",
            "", "\u57fa\u5730--\u57f9\u8bad\u58eb\u5175\u548c\u83b7\u5f97",
            "\u8d44\u91d1\u3002\u5de5\u5382--\u751f\u4ea7\u5766\u514b",
            "\u3002\u98de\u673a\u573a--\u751f\u4ea7\u98de\u673a\u3002",
            "\u7814\u53d1\u4e2d\u5fc3--\u63d0\u5347\u6b66\u5668\u6027", "\u80fd\u3002"
    };

    /**
     * Per slot job code: -1 idle, 0..3 construct building type code + 1, 4..7 train unit type code
     * - 4, 12 and up an upgrade of type (code - 12) % 5. Codes 8..11 are demolish menu ids that
     * purchaseItem handles at once and never stores here.
     */
    static int[] pendingActions = new int[8];
    /**
     * Number of pickable name characters. In handleTextInput and drawNameInput, the cursor values
     * charCount and charCount + 1 are the delete and confirm buttons.
     */
    static final int charCount = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f."
            .length();
    /**
     * Building unlock flags from the stage string: entries 0..3 for the left side's building types
     * and 4..7 for the right side's.
     */
    static boolean[] buildingUnlocked = new boolean[8];
    /**
     * Record slot of the stage's score table, 1..30, computed at the end of initLevel.
     */
    static int scoreSlot;
    /**
     * 14 while the battle is rendered and updated; 15 for every menu screen.
     */
    static byte renderMode;
    String[] menuItems;
    /**
     * State to go back to from pause and dialogs. After a title slide-in (state 23) it is also the
     * next state.
     */
    static byte returnState = 0;

    /**
     * Upgrade prices indexed by level * 5 + unit type, types 0..4 and levels 0..2.
     */
    public static final int[] upgradeCosts = {
            100, 200, 200, 200, 200, 200, 300, 300, 300, 300,
            300, 400, 400, 400, 500
    };

    private final String offText;
    private final String onText;

    /**
     * Building prices: entries 0..3 for purchases from the human's menu, 4..7 read by updateAi as
     * 4 + building type.
     */
    public static final int[] buildCosts = {
            1000, 1500, 2000, 1750, 1000, 1500, 2000, 1750
    };

    static int slideX;
    static int scrollStartTime;
    /**
     * Selected slot 0..3 relative to the human side: 0 and 1 in the upper row, 2 and 3 in the
     * lower row.
     */
    static int cursor = 0;
    private final String soundLabel;
    /**
     * Ten unit-type digits from the stage string. updateAi picks one at random, so repeated digits
     * weight the choice.
     */
    static int[] aiUnitChoices = new int[10];

    /**
     * Screen y of each of the 12 lanes. spawnUnit places type 3 in lanes 0..2, type 2 in 3..5,
     * type 1 in 6..8 and type 0 in 9..11.
     */
    static int[] laneY = {
            10, 20, 30, 40, 50, 60, 80, 90, 100, 110,
            120, 128
    };

    static boolean showMessage;
    static int menuIndex;
    static int scrollX = 0;

    /**
     * Sprite frame per building type 1..4. The first four entries are the left side's art and the
     * last four the right side's.
     */
    private static final byte[] buildingFrames = {
            4, 2, 1, 3, 8, 6, 9, 7
    };

    /**
     * Demolish refund per building kind, indexed by menu id - 8 in purchaseItem.
     */
    public static final int[] refundValues = {
            750, 1000, 1200, 1050
    };

    String dialogQuestion;
    static Hashtable frameTables;
    static int dialogChoice;
    // 8 ints per effect: type, x, y, frame (or current y for missiles), time, side, last frame, damage
    static int[] effects = new int[192];

    /**
     * Score weight per lost unit type 0..4, applied in finishLevel.
     */
    static int[] scoreMultipliers = {
            5, 10, 25, 50, 75
    };

    static Image nextBanner = null;
    /**
     * Per slot, the milliseconds between progress steps of the current job.
     */
    static int[] actionIntervals = new int[8];
    static boolean useTransitions = true;
    /**
     * Number of unlocked building types per side; it sizes the build menu of an empty slot.
     */
    static int[] unlockedCount = new int[2];
    /**
     * Per slot progress 0..100. The job completes when a step pushes it past 100, and the bar is
     * 40 pixels at full.
     */
    static int[] buildProgress = new int[8];
    static int levelIndex = 0;
    /**
     * Upgrade level per side and type at index side * 5 + type. Type 4 is the special structure,
     * where level 0 means it is not yet built.
     */
    private static int[] unitLevels = new int[10];
    static String[] highScoreNames;
    static Image currentBanner = null;
    static boolean transitionDone = true;
    /**
     * Per side income period in ms, parsed from a two-digit seconds field.
     */
    static int[] incomeIntervals = new int[2];
    /**
     * Characters whose font frames loadFontFrames adds to the sprite array.
     */
    static String fontChars = " \u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044b\u044a\u044c\u044d\u044e\u044f:.-!,*#$?1234567890()";
    static int clipHeight = 208;
    private static String[] textLines;
    static int[] gold = new int[2];
    static int textScroll;

    /**
     * Hit points indexed by type + level * 5, with types 0..4 and levels 0..3.
     */
    public static final int[] unitHp = {
            20, 100, 100, 100, 100, 50, 150, 150, 150, 150,
            85, 200, 200, 200, 200, 100, 250, 250, 250, 250
    };

    static int transitionType;
    static String bannerText;
    static int aiUpgradeTotal;
    static int bannerY;
    static int lastGlowTime = 0;
    /**
     * gameTime at which a finished battle is scored, 3000 ms after a base falls; -1 while both
     * bases stand.
     */
    static int battleEndTime;
    String popupText;

    // Level setup strings, parsed in initLevel
    public static String[] levelData = {
            "1_1001_1001_4000_3725_2_3_2000_2000_1700_2000_0120_0120_0025_0400_03_20_0011112223_0000",
            "2_1011_1011_9000_9995_3_3_4000_3000_3500_3500_0132_0132_0030_0030_03_20_0011122333_0000",
            "2_0101_0101_7000_7500_3_3_4000_3500_5500_4000_0013_0113_0020_0020_03_20_0011111111_0000",
            "3_1111_1111_2750_2750_2_2_6000_5000_4000_4000_0123_0123_0100_0020_03_20_0000001113_0000",
            "3_1111_1111_6500_6500_1_1_3000_3000_2500_2500_0122_0122_0050_0020_03_20_0111133333_0250"
    };

    static byte dialogKind = 0;
    static int scrollSpeed;

    /**
     * Entries 0..2 are the AI check interval and 3..5 the AI upgrade period, each indexed by
     * levelIndex.
     */
    static final int[] aiTimings = {
            3000, 2500, 1750, 30000, 15000, 10000
    };

    static String[] menuLabels;
    static int timeLimit;
    /**
     * Highest upgrade level per side and type, filled from the two cap digits of the stage string.
     */
    private static int[] unitCaps = new int[10];
    /**
     * Number of finished type-1 buildings per side; income is multiplied by it.
     */
    static int[] workerCount = new int[2];
    /**
     * Training orders waiting per side base + unit type. purchaseItem refuses a tenth one.
     */
    static int[] queuedCounts = new int[8];
    static int scrollY = 0;

    /**
     * Used by updateGame as the time per one-pixel step for unit types 0..3, so type 3 moves every
     * 60 ms.
     */
    public static int[] moveIntervals = {
            300, 350, 100, 60
    };

    private Image buttonImage;
    private int blinkTimer;
    /**
     * Signed change applied to glowLevel every 100 ms; it flips sign at the 128 and 255 bounds.
     */
    static int glowStep = 16;
    static MapCache mapCache = new MapCache();
    static boolean bannerVisible = false;
    static int playerBuildingCount;
    static int timeOrigin = 238;
    /**
     * Per side time of the last income payment.
     */
    static final int[] lastIncomeTimes = new int[2];
    static volatile Thread thread = null;
    public static Random random = new Random(System.currentTimeMillis());
    String dialogYes;
    /**
     * Three selectable level names. levelIndex 0..2 indexes them and the AI timing in
     * aiTimings.
     */
    String[] levelNames = {
            getText(48), getText(49), getText(50)
    };
    static int aiInterval;
    static int[] incomeAmounts = new int[2];
    static int gameStartTime;
    static int[] maxHealth = new int[2];
    public static int startMillis;

    /**
     * Fixed part in ms of the wait between attacks, indexed by level 0..3.
     */
    public static int[] baseDelays = {
            3000, 2500, 1500, 1200
    };

    static int[] menuIcons;
    /**
     * Per side time when the special structure may attack next, set by scheduleNextAttack with
     * special true.
     */
    static int[] nextSpecialAttackTime = new int[2];
    static int transitionStart = 0;
    static int bannerX;
    // 14 ints per unit: type, x, lane, last move time, next attack time, bomb drop x, last hit time,
    // hp, walk frame, end x, width, hit flash, attack state, last walk frame time
    static int[] units = new int[280];
    static int lastCheckTime;

    /**
     * Milliseconds per progress step for training, indexed by side base + unit type. Type 3 on the
     * left takes 80 ms per step, about 8 s in all.
     */
    public static final int[] trainingDurations = {
            25, 35, 50, 80, 25, 35, 50, 80
    };

    static int menuScroll;
    static int aiUpgradeCount;

    /**
     * Training price per unit type 0..3.
     */
    public static final int[] trainingCosts = {
            25, 50, 75, 100
    };

    /**
     * Set when loading starts. paint clears it after drawing the loading screen once, and
     * handleMenuKey then calls initLevel.
     */
    static boolean loadingPending = false;
    /**
     * Building types 0..3 that updateAi constructs in order into its slots 0..3.
     */
    static int[] aiBuildOrder = new int[4];
    static String nameInput = "";
    static SpriteFrame[] sprites;
    public static int lastElapsed;
    /**
     * Two blocks of seven, at 0 and 7, one per side. Offsets 0..4 count that side's losses of
     * types 0..4, offset 5 is filled with a total and offset 6 with a score in finishLevel.
     */
    static int[] stats = new int[14];
    /**
     * Per side firing state of the special structure: -1 idle, 0 and 1 the two firing frames.
     */
    static int[] specialState = new int[2];
    private static int stateStartTime;
    GameUtil util;
    static int newScoreRank;
    static int transitionTime;
    static int[] laneStates = new int[12];
    static int[] highScores;
    /**
     * Per side flag for an existing special structure. It is set when upgrade code 16 completes
     * and cleared by damageSpecial.
     */
    static boolean[] hasSpecial = new boolean[2];

    /**
     * Remaining hit points of each side's special structure.
     */
    public static int[] specialHealth = {
            0, 0
    };

    /**
     * Per slot flag that a job is running; findFreeSlot and the AI skip busy slots.
     */
    static boolean[] slotBusy = new boolean[8];

    /**
     * Milliseconds per progress step for upgrades, indexed by 15 * side + level * 5 + type.
     */
    public static final int[] upgradeDurations = {
            20, 25, 30, 40, 40, 25, 30, 35, 45, 45,
            35, 35, 40, 50, 50, 20, 25, 30, 40, 40,
            25, 30, 35, 45, 45, 35, 35, 40, 50, 50
    };

    /**
     * Per slot building type: 0 empty, 1..4 built. It is only set when construction finishes.
     */
    static int[] buildSlots = new int[8];
    static int resultTime;

    /**
     * Milliseconds per progress step for construction. 100 gives about 10.1 s over the 101 steps.
     */
    public static final int[] buildDurations = {
            100, 150, 200, 250, 100, 150, 200, 250
    };

    static int glowLevel = 0;
    static int verticalIndex;
    static int slideDirection;
    static int aiBuildIndex;
    static Image titleImage;
    static Image spriteSheet;
    static int slideFrom;
    private int lineSpacing;
    public static int gameTime = 0;
    DirectGraphics directGraphics;
    static int menuCursor;

    /**
     * Damage per bomb level. showBaseHit spreads it over level + 1 explosions, so a level 3 bomb
     * deals 350 in four parts.
     */
    public static final int[] missileDamage = {
            100, 150, 200, 350
    };

    static int nextAiUpgradeTime;
    /**
     * Current screen. Battle states include 14 map, 8 scrolling, 0 paused, 6 dialog, 7 popup, and
     * 1 and 30 for the two outcomes; the rest are menu screens.
     */
    static byte screenState;
    private boolean soundOn;
    static int helpScroll;
    static int[] menuIds;
    private boolean blinkOn;
    static boolean playerIsA = true;
    private boolean paused;
    static boolean running;
    /**
     * Name-entry cursor: 0..charCount-1 for grid cells, charCount for delete, charCount + 1 for
     * confirm.
     */
    static int inputCursor = 0;
    /**
     * Mapped code of the key awaiting handling, 0 for none. Handlers clear it once they act, so
     * one press acts once; while scrolling it is compared with heldKey instead.
     */
    static int pressedKey = 0;
    private final int leftSoftKey;
    private final int rightSoftKey;
    static int heldKey;
    static int lastRedrawTime = 0;
    static int stageIndex = 0;
    String[] stageNames = {
            getText(34), getText(35), getText(36), getText(37), getText(38)
    };

    /**
     * Attack damage indexed by type + level * 5, with types 0..4 and levels 0..3.
     */
    public static final int[] unitDamage = {
            20, 100, 50, 100, 25, 50, 150, 100, 150, 50,
            90, 200, 150, 200, 75, 150, 300, 250, 300, 100
    };

    private boolean savedSoundOn;
    /**
     * Per lane, the entry index of each side's front unit: 0..11 for the left side, 12..23 for the
     * right, -1 for none.
     */
    static int[] laneFront = new int[24];
    private Player musicPlayer;
    static byte bannerNextState;
    /**
     * Count of buildings finished by the non-human side; updateAi only trains units once it is
     * nonzero.
     */
    static int aiBuildingCount;
    private int topTextY;
    private Image backgroundImage;
    static Hashtable imageCache;
    static int bannerWidth;
    private String[][] storyTexts;
    static String statusMessage;
    static int screenWidth = 176;
    String dialogNo;
    static int fontHeight = 5;
    /**
     * Forces the bottom panel to repaint on the next frame. Without it the panel is only refreshed
     * every 2000 ms.
     */
    static boolean needsRedraw = true;
    static int scrollDirection;

    public GameScreen() {
        menuItems = new String[]{getText(0), getText(2), getText(3), "\u6e38\u620f\u8bbe\u7f6e", getText(4)};
        // storyTexts holds 20 screens. Entries 0..4 and 5..9 are shown before stages 0..4 for the
        // left and right side, and entries 10..14 and 15..19 after a won stage, picked by side
        // base + stageIndex.
        storyTexts = new String[][]{{"\u5173\u5361\u4e00", "\u536b\u661f\u56fe\u7247\u663e\u793a,\u90bb\u56fd\u5361\u624e",
                "\u4f3c\u4e4e\u6709\u5728\u6211\u4eec\u7684\u8fb9\u5883\u96c6",
                "\u7ed3\u90e8\u961f\u7684\u8ff9\u8c61,\u53ef\u80fd\u662f\u4fb5",
                "\u7565\u6211\u56fd\u505a\u51c6\u5907,\u547d\u4ee4\u4f60\u7c89",
                "\u788e\u4ed6\u4eec\u7684\u9634\u8c0b,\u8bb0\u4f4f\u63d0\u5347",
                "\u6b66\u5668\u6027\u80fd\u624d\u662f\u51fb\u8d25\u4ed6\u4eec", "\u7684\u5173\u952e\u3002"},
                {"\u5173\u5361\u4e8c", "\u6211\u4eec\u7684\u57fa\u5730\u906d\u5230\u90bb\u56fd\u5361",
                "\u624e\u514b\u7684\u98de\u673a\u7684\u8f70\u70b8\uff0c\u8d76",
                "\u5feb\u7ec4\u7ec7\u90e8\u961f\u8fdb\u884c\u53cd\u51fb\uff0c",
                "\u8ba9\u4ed6\u4eec\u770b\u770b\u6211\u4eec\u7a7a\u519b\u7684", "\u5389\u5bb3!"},
                {"\u5173\u5361\u4e09", "\u6218\u4e89\u5df2\u7ecf\u5230\u8fbe\u4e86\u4e00\u4e2a\u76f8\u6301",
                "\u7684\u9636\u6bb5\uff0c\u8be5\u662f\u7ed9\u5361\u624e\u514b\u81f4",
                "\u547d\u4e00\u51fb\u7684\u65f6\u5019\u4e86!"},
                {"\u5173\u5361\u56db", "\u7ecf\u8fc7\u4e0a\u6b21\u6218\u6597\uff0c\u6211\u4eec\u540e\u52e4",
                "\u5df2\u7ecf\u8ddf\u4e0d\u4e0a\u4e86\uff0c\u8bf7\u6ce8\u610f\u6218", "\u4e89\u7684\u6d88\u8017!"},
                {"\u5173\u5361\u4e94", "\u5361\u624e\u514b\u8981\u7528\u751f\u5316\u6b66\u5668\u548c\u6211\u4eec",
                "\u505a\u6700\u540e\u7684\u4e00\u640f\uff0c\u4f60\u7684\u4efb\u52a1\u5c31",
                "\u662f\u57284\u5206\u949f\u91cc\u6d88\u706d\u4ed6\u4eec!\u8fd9\u662f",
                "\u8bc1\u660e\u4f60\u6700\u597d\u7684\u673a\u4f1a!"},
                {"\u5173\u5361\u4e00", "\u4f5c\u6218\u6307\u6325\u90e8\u5df2\u7ecf\u4e0b\u8fbe",
                "\u4e86\u4f5c\u6218\u547d\u4ee4\uff0c\u8be5\u662f\u6211",
                "\u4eec\u6559\u8bad\u4e00\u4e0b\u6211\u4eec\u90bb\u5c45",
                "\u4f0a\u683c\u5854\u592b\u7684\u65f6\u5019\u4e86!"},
                {"\u5173\u5361\u4e8c", "\u4f0a\u683c\u5854\u592b\u906d\u5230\u6211\u4eec\u7684",
                "\u7a7a\u519b\u8f70\u70b8\u540e\uff0c\u4e00\u5b9a\u4f1a",
                "\u6765\u62a5\u590d\u6211\u4eec\u7684,\u547d\u4ee4\u4f60", "\u6d88\u706d\u4ed6\u4eec."},
                {"\u5173\u5361\u4e09", "\u4f0a\u683c\u5854\u592b\u62b5\u6297\u8fd8\u5728\u7ee7\u7eed",
                "\uff0c\u6211\u4eec\u8d44\u91d1\u4f3c\u4e4e\u6709\u70b9\u4f9b",
                "\u5e94\u4e0d\u4e0a\uff0c\u4f46\u662f\u4f5c\u4e3a\u5e1d\u56fd",
                "\u519b\u4eba\uff0c\u76f8\u4fe1\u4f60\u80fd\u514b\u670d\u7684."},
                {"\u5173\u5361\u56db", "\u524d\u7ebf\u7684\u6218\u51b5\u5df2\u7ecf\u5411\u6211\u4eec",
                "\u6709\u5229\u7684\u5c40\u9762\u53d1\u5c55\uff0c\u8be5\u662f",
                "\u4f60\u5927\u5c55\u8eab\u624b\u7684\u65f6\u5019\u4e86.", ""},
                {"\u5173\u5361\u4e94", "\u6218\u4e89\u8981\u7ed3\u675f\u4e86,\u4e0d\u8fc7\u4f0a",
                "\u683c\u5854\u592b\u4f3c\u4e4e\u8981\u7528\u751f\u5316",
                "\u6b66\u5668\u6765\u626d\u8f6c\u8fd9\u573a\u6218\u4e89.",
                "\u6211\u4eec\u7684\u56de\u7b54\u662f'\u4e0d',\u4f46",
                "\u662f\u7ed9\u4f60\u7ec4\u7ec7\u8fd9\u4e00\u5207\u7684\u65f6", "\u95f4\u53ea\u67094\u5206\u949f..."},
                {"\u80dc\u5229!!", "\u4e8b\u5b9e\u8bc1\u660e\u53ea\u6709\u4f60\u8fd9\u6837\u8bad",
                "\u7ec3\u6709\u7d20\u7684\u4eba,\u624d\u80fd\u53d6\u5f97", "\u6218\u4e89\u7684\u80dc\u5229!"},
                {"\u80dc\u5229!!", "\u6211\u4eec\u7684\u7a7a\u519b\u5728\u4f60\u7684\u624b\u91cc",
                "\u53d8\u5f97\u66f4\u52a0\u5f3a\u5927\u4e86!"},
                {"\u80dc\u5229!!", "\u4f19\u8ba1,\u4f60\u5e72\u5f97\u4e0d\u9519!\u7956\u56fd",
                "\u4f1a\u4e3a\u4f60\u9a84\u50b2\u7684."},
                {"\u80dc\u5229!!", "\u6218\u4e89\u8bc1\u660e\u6211\u4eec\u5f53\u521d\u7684\u9009",
                "\u62e9\u4f60\u662f\u5b8c\u5168\u6b63\u786e\u7684!"},
                {"\u80dc\u5229!!", "\u6218\u4e89\u7ed3\u675f\u4e86,\u7956\u56fd\u4f1a\u8bb0\u4f4f", "\u4f60\u7684!"},
                {"\u80dc\u5229!!", "\u6211\u76f8\u4fe1\u4eca\u5929\u5bf9\u4f0a\u683c\u5854\u592b",
                "\u662f\u96be\u5fd8\u7684\u4e00\u5929!"},
                {"\u80dc\u5229!!", "\u4f60\u4eca\u5929\u7684\u4f18\u5f02\u8868\u73b0\u6211\u4f1a",
                "\u6c47\u62a5\u5e1d\u56fd\u8bae\u4f1a\u7684!"},
                {"\u80dc\u5229!!", "\u4f60\u4eca\u5929\u8868\u73b0\u544a\u8bc9\u4f0a\u683c\u5854",
                "\u592b,\u4ec0\u4e48\u662f\u771f\u6b63\u7684\u6218\u4e89!"},
                {"\u80dc\u5229!!", "\u6218\u4e89\u7684\u6700\u7ec8\u7ed3\u679c\u5df2\u7ecf\u5f88",
                "\u660e\u663e\u4e86,\u80dc\u5229\u5c5e\u4e8e\u6709\u4f60",
                "\u8fd9\u6837\u4eba\u624d\u7684\u5e1d\u56fd\u519b\u961f!"},
                {"\u80dc\u5229!!", "\u4e00\u5207\u90fd\u7ed3\u675f\u4e86,\u5e1d\u56fd\u5c06\u4f1a",
                "\u5956\u8d4f\u4f60\u7684!"}};
        backgroundImage = null;
        buttonImage = null;
        directGraphics = null;
        soundLabel = "\u58f0\u97f3:";
        onText = "\u5f00";
        offText = "\u5173";
        leftSoftKey = -6;
        rightSoftKey = -7;
        blinkOn = false;
        blinkTimer = 0;
        savedSoundOn = false;
        topTextY = 10;
        lineSpacing = 20;
        soundOn = true;
        paused = false;
        initMusic();
        popupText = null;
        dialogQuestion = null;
        util = new GameUtil();
        // The background width later sizes the title strip in renderTitleImage. A failed load only
        // prints the stack trace.
        if (backgroundImage == null) {
            try {
                backgroundImage = Image.createImage("/bk.png");
                buttonImage = Image.createImage("/jt.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Left-pads a non-negative value with spaces to five characters so number columns line up. 42
     * becomes three spaces then 42; values above 9999 are returned unpadded.
     */
    final String formatNumber(int value) {
        if (value > 9999) {
            return "" + value;
        }
        if (value > 999) {
            return " " + value;
        }
        if (value > 99) {
            return "  " + value;
        }
        if (value > 9) {
            return "   " + value;
        }
        return "    " + value;
    }

    /**
     * Spawns the explosions for damage aimed at a base. The health is only reduced later, when
     * each delayed effect of type 8 or 12 reaches its last frame in updateGame and subtracts its
     * share. The target is side 1 around world x 240 when byLeftSide is true, otherwise side 0
     * around x 48, in a 96 by 60 box centered at y 110.
     */
    final void showBaseHit(int effectIndex, int damage, int count, int type, boolean byLeftSide) {
        int side = byLeftSide ? 1 : 0;
        int remaining = baseHealth[side] - damage;
        int x = 48;
        if (byLeftSide) {
            x = 240;
        }
        int y = 110;
        int width = 96;
        int height = 60;
        // A single bomb that does not finish the base explodes at the bomb's current position (a 1
        // by 1 box) rather than somewhere over the base.
        if (type == 8 && 1 == count && remaining > 0) {
            x = effects[effectIndex + 1];
            y = effects[effectIndex + 3] + 5;
            width = 1;
            height = 1;
        }
        // A lethal hit is spread over ten explosions and schedules scoring 3000 ms ahead through
        // battleEndTime. Example: health 300 and damage 350 give remaining -50, so count becomes
        // 10 and each effect carries 35.
        if (remaining <= 0) {
            count = 10;
            battleEndTime = gameTime + 3000;
        }
        spawnEffectGroup(x, y, width, height, count, type, damage, byLeftSide);
    }

    /**
     * Settles a close encounter between the front units of a lane, picked by resolveLanes. The
     * unit with the earlier next-attack time (offset 4) strikes, and first wins ties. The defender
     * dies only when the damage is at least its hp. Either way the attacker's firing animation
     * starts (state 0) and its timer is stamped, so updateGame reschedules it about 200 ms later.
     */
    final void resolveFight(int first, int second) {
        int attacker = first;
        int defender = second;
        if (units[first + 4] > units[second + 4]) {
            attacker = second;
            defender = first;
        }
        if (getDamage(attacker, false) >= units[defender + 7]) {
            units[attacker + 12] = 0;
            units[attacker + 4] = gameTime;
            killUnit(defender);
            return;
        }
        units[attacker + 12] = 0;
        units[attacker + 4] = gameTime;
    }

    /**
     * Puts a slot into job mode. updateGame adds one progress point every interval ms and calls
     * applyPendingAction once progress passes 100, so a job takes 101 steps. Buildings, training
     * and upgrades all use this path, and the action code decides what completion does.
     */
    final void startJob(int slot, int interval, int action) {
        buildProgress[slot] = 0;
        actionIntervals[slot] = interval;
        pendingActions[slot] = action;
        lastActionTimes[slot] = 0;
        slotBusy[slot] = true;
    }

    /**
     * Fills the parallel arrays menuIds, menuIcons and menuLabels for the human's selected slot
     * and switches the panel to menu mode. An empty slot lists unlocked buildings (ids 0..3). A
     * finished building lists its trainable units (ids 4..7) plus demolish (8..11). Building type
     * 4 lists upgrade ids of the form 12 + type + 5 * level. Icon frames differ by side.
     */
    final void buildMenuItems() {
        int base = playerIsA ? 0 : 4;
        statusMessage = null;
        int slotType;
        // An empty slot with a job pending is under construction. Returning here keeps mapMode
        // true, so no menu opens.
        if ((slotType = buildSlots[base + cursor]) == 0) {
            if (-1 != pendingActions[base + cursor]) {
                return;
            }
            int side = playerIsA ? 0 : 1;
            int count;
            // unlockedCount sizes the arrays. Entries are filled in type order and locked types
            // are skipped, so index tracks the next free position. Example: unlock flags 1,0,0,1
            // give ids 0 and 3.
            menuIds = new int[count = unlockedCount[side]];
            menuIcons = new int[count];
            menuLabels = new String[count];
            int index = 0;
            int unlockBase = playerIsA ? 0 : 4;
            if (buildingUnlocked[unlockBase]) {
                menuIds[0] = 0;
                menuIcons[0] = playerIsA ? 40 : 31;
                index++;
                menuLabels[0] = getText(13) + " (" + buildCosts[0] + ")";
            }
            if (buildingUnlocked[unlockBase + 1]) {
                menuIds[index] = 1;
                menuIcons[index] = playerIsA ? 41 : 32;
                menuLabels[index++] = getText(14) + " (" + buildCosts[1] + ")";
            }
            if (buildingUnlocked[unlockBase + 2]) {
                menuIds[index] = 2;
                menuIcons[index] = playerIsA ? 42 : 33;
                menuLabels[index++] = getText(15) + " (" + buildCosts[2] + ")";
            }
            if (buildingUnlocked[unlockBase + 3]) {
                menuIds[index] = 3;
                menuIcons[index] = playerIsA ? 43 : 34;
                menuLabels[index] = getText(16) + " (" + buildCosts[3] + ")";
            }
        } else if (1 == slotType) {
            menuIds = new int[2];
            menuIcons = new int[2];
            menuLabels = new String[2];
            menuIds[0] = 4;
            menuIds[1] = 8;
            menuIcons[0] = playerIsA ? 46 : 37;
            menuIcons[1] = playerIsA ? 40 : 31;
            menuLabels[0] = getText(21) + " (" + trainingCosts[0] + ")";
            menuLabels[1] = getText(17) + " (" + refundValues[0] + ")";
        } else if (2 == slotType) {
            menuIds = new int[2];
            menuIcons = new int[2];
            menuLabels = new String[2];
            menuIds[0] = 5;
            menuIds[1] = 9;
            menuIcons[0] = playerIsA ? 45 : 36;
            menuIcons[1] = playerIsA ? 41 : 32;
            menuLabels[0] = getText(22) + " (" + trainingCosts[1] + ")";
            menuLabels[1] = getText(17) + " (" + refundValues[1] + ")";
        } else if (3 == slotType) {
            menuIds = new int[3];
            menuIcons = new int[3];
            menuLabels = new String[3];
            menuIds[0] = 6;
            menuIds[1] = 7;
            menuIds[2] = 10;
            menuIcons[0] = playerIsA ? 47 : 38;
            menuIcons[1] = playerIsA ? 48 : 39;
            menuIcons[2] = playerIsA ? 42 : 33;
            menuLabels[0] = getText(23) + " (" + trainingCosts[2] + ")";
            menuLabels[1] = getText(24) + " (" + trainingCosts[3] + ")";
            menuLabels[2] = getText(17) + " (" + refundValues[2] + ")";
        } else if (4 == slotType) {
            // The demolish entry is always present, so itemCount starts at 1 and each offerable
            // upgrade adds one. Upgrades are listed only while the slot has no job.
            int itemCount = 1;
            int levelBase = playerIsA ? 0 : 4;
            boolean idle = -1 == pendingActions[levelBase + cursor];
            if (idle) {
                int side = playerIsA ? 0 : 1;
                // A side that lost its special structure has its type-4 level reset to 0. The
                // entry below is then offered again as a new construction at upgradeCosts[4].
                if (!hasSpecial[side]) {
                    unitLevels[side * 5 + 4] = 0;
                }
                // levelBase switches here from slot indexing (0 or 4) to level indexing (0 or 5),
                // matching unitLevels and unitCaps. A type can be upgraded only while a building
                // that trains it exists (types 0 and 1 need buildings 1 and 2, types 2 and 3 need
                // building 3) and its level is below the cap.
                levelBase = playerIsA ? 0 : 5;
                if (hasBuilding(1, playerIsA) && unitCaps[levelBase] != unitLevels[levelBase]) {
                    itemCount++;
                }
                if (hasBuilding(2, playerIsA) && unitCaps[levelBase + 1] != unitLevels[levelBase + 1]) {
                    itemCount++;
                }
                if (hasBuilding(3, playerIsA)) {
                    if (unitCaps[levelBase + 2] != unitLevels[levelBase + 2]) {
                        itemCount++;
                    }
                    if (unitCaps[levelBase + 3] != unitLevels[levelBase + 3]) {
                        itemCount++;
                    }
                }
                if (unitCaps[levelBase + 4] != unitLevels[levelBase + 4]) {
                    itemCount++;
                }
            }
            menuIds = new int[itemCount];
            menuIcons = new int[itemCount];
            menuLabels = new String[itemCount];
            int index = 0;
            if (idle) {
                if (hasBuilding(1, playerIsA) && unitCaps[levelBase] != unitLevels[levelBase]) {
                    // The id encodes type and target level. Type 0 at level 1 gives 12 + 5 = 17,
                    // which purchaseItem prices at upgradeCosts[5] = 200.
                    menuIds[0] = 12 + 5 * unitLevels[levelBase];
                    menuIcons[0] = playerIsA ? 46 : 37;
                    menuLabels[0] = getText(18) + " (" + upgradeCosts[unitLevels[levelBase] * 5] + ")";
                    index = 1;
                }
                if (hasBuilding(2, playerIsA) && unitCaps[levelBase + 1] != unitLevels[levelBase + 1]) {
                    menuIds[index] = 13 + 5 * unitLevels[levelBase + 1];
                    menuIcons[index] = playerIsA ? 45 : 36;
                    menuLabels[index++] = getText(18) + " (" + upgradeCosts[unitLevels[levelBase + 1] * 5 + 1] + ")";
                }
                if (hasBuilding(3, playerIsA)) {
                    if (unitCaps[levelBase + 2] != unitLevels[levelBase + 2]) {
                        menuIds[index] = 14 + 5 * unitLevels[levelBase + 2];
                        menuIcons[index] = playerIsA ? 47 : 38;
                        menuLabels[index++] = getText(18) + " (" + upgradeCosts[unitLevels[levelBase + 2] * 5 + 2] + ")";
                    }
                    if (unitCaps[levelBase + 3] != unitLevels[levelBase + 3]) {
                        menuIds[index] = 15 + 5 * unitLevels[levelBase + 3];
                        menuIcons[index] = playerIsA ? 48 : 39;
                        menuLabels[index++] = getText(18) + " (" + upgradeCosts[unitLevels[levelBase + 3] * 5 + 3] + ")";
                    }
                }
                if (unitCaps[levelBase + 4] != unitLevels[levelBase + 4]) {
                    menuIds[index] = 16 + 5 * unitLevels[levelBase + 4];
                    menuIcons[index] = playerIsA ? 44 : 35;
                    int level;
                    // Level 0 of type 4 means the structure does not exist yet, so a different
                    // label is used. Higher levels are ordinary upgrades priced at
                    // upgradeCosts[level * 5 + 4].
                    if ((level = unitLevels[levelBase + 4]) == 0) {
                        menuLabels[index++] = getText(27) + " (" + upgradeCosts[4] + ")";
                    } else {
                        menuLabels[index++] = getText(18) + " (" + upgradeCosts[level * 5 + 4] + ")";
                    }
                }
            }
            // Demolish always goes last, after every listed upgrade.
            menuIds[index] = 11;
            menuIcons[index] = playerIsA ? 43 : 34;
            menuLabels[index] = getText(17) + " (" + refundValues[3] + ")";
        }
        mapMode = false;
    }

    /**
     * Renders a title strip as wide as the background image and 28 pixels high with the text on
     * it. The width goes to bannerWidth, which startTransition and drawBannerTransition use to
     * slide the strip. The previous strip is released and gc requested before the new image is
     * created.
     */
    final void renderTitleImage(String text) {
        titleImage = null;
        Runtime.getRuntime().gc();
        int height = 28;
        int width;
        titleImage = Image.createImage(width = backgroundImage.getWidth(), height);
        Graphics titleGraphics = titleImage.getGraphics();
        titleGraphics.drawImage(backgroundImage, 0, 0, 0);
        drawCenteredLabel(titleGraphics, text, 0, 6, width, height);
        bannerWidth = width;
    }

    /**
     * Starts the menu banner slide: the new label image is rendered, the direction and start time
     * are stored, and state 25 is entered. There, handleMenuKey moves bannerX for 400 ms and then
     * switches to nextState.
     */
    final void showBanner(String bannerName, int direction, int offsetY, byte nextState) {
        if (useTransitions) {
            nextBanner = renderBannerImage(bannerName);
            slideDirection = direction;
            transitionStart = gameTime;
        }
        bannerNextState = nextState;
        screenState = 25;
    }

    /**
     * Sets when a unit, or with special true a side's special structure, may attack next: now +
     * baseDelays[level] + a random part below attackDelaySpreads[level]. At level 0 that is 3000 +
     * 0..1499 ms. For special calls index is the side, so the level comes from unitLevels[4] or
     * unitLevels[9]. A unit's attack state also returns to idle (-1).
     */
    static final void scheduleNextAttack(int index, boolean special) {
        int levelBase = index >= 140 ? 5 : 0;
        int unitType = units[index];
        if (special) {
            int level = unitLevels[4 + index * 5];
            nextSpecialAttackTime[index] = gameTime + baseDelays[level] + nextRandom() % attackDelaySpreads[level];
            return;
        }
        int level = unitLevels[levelBase + unitType];
        units[index + 4] = gameTime + baseDelays[level] + nextRandom() % attackDelaySpreads[level];
        units[index + 12] = -1;
    }

    /**
     * Places a new unit in the first free entry (type -1) of the side's ten, with a random lane in
     * its type's band of three and its start, end and width. Positions are distances travelled
     * from the unit's own side, and drawBattlefield mirrors the right side's. With all ten entries
     * in use no unit is created.
     */
    final void spawnUnit(boolean playerSide, int unitType) {
        int base = 0;
        if (!playerSide) {
            base = 140;
        }
        int i = 0;
        while (i < 10) {
            if (units[base + 0] == -1) {
                units[base + 0] = unitType;
                int lane = nextRandom() % 3;
                // These defaults are what type 3 keeps, and it crosses the whole field: left from
                // -119 to 204, right from -96 to 227, entering at world x -23 and 288
                // respectively.
                int width = 23;
                int startX = -119;
                int endX = 204;
                if (!playerSide) {
                    startX += 23;
                    endX += 23;
                }
                if (unitType == 3) {
                    // A type-3 unit drops its bomb once x reaches this random point between 96 and
                    // 167.
                    units[base + 5] = 96 + nextRandom() % 72;
                } else if (unitType == 2) {
                    lane += 3;
                    endX = 96;
                    if (playerSide) {
                        endX -= 20;
                    }
                    width = 20;
                } else if (unitType != 3) {
                    startX = 0;
                    endX = 96;
                    if (unitType == 0) {
                        lane += 9;
                        if (playerSide) {
                            endX -= 8;
                        } else {
                            startX += 8;
                        }
                        width = 8;
                        // Only type 0 has a walk cycle, so only it resets the walk frame at offset
                        // 8.
                        units[base + 8] = 0;
                    }
                    if (unitType == 1) {
                        lane += 6;
                        if (playerSide) {
                            endX -= 16;
                        } else {
                            startX += 16;
                        }
                        width = 16;
                    }
                }
                units[base + 1] = startX;
                units[base + 2] = lane;
                units[base + 3] = gameTime;
                // hp comes from the side's current level for the type, unitHp[type + level * 5].
                // Type 1 at level 2 gives unitHp[11] = 200.
                int level = playerSide ? unitLevels[unitType] : unitLevels[unitType + 5];
                int hp = unitHp[unitType + level * 5];
                units[base + 7] = hp;
                units[base + 9] = endX;
                units[base + 10] = width;
                units[base + 11] = -1;
                units[base + 4] = gameTime + nextRandom() % 500;
                units[base + 12] = -1;
                scheduleNextAttack(base, false);
                return;
            }
            i++;
            base += 14;
        }
    }

    /**
     * Writes an effect into the highest-indexed free entry; if all 24 are busy the effect is
     * dropped. Immediate effects (falling bombs, types 0..3) start now. Delayed ones get hidden
     * frame -1, a start up to 499 ms ahead (except type 9), and a last frame of 6, or 2 for types
     * 9 and 10. Only types 8 and 12 keep value, as the damage applied when their animation ends.
     */
    final void addEffect(int x, int y, int type, int value, boolean side, boolean delayed) {
        for (int i = effects.length - 8; i >= 0; i -= 8) {
            if (-1 == effects[i]) {
                if (!delayed) {
                    effects[i + 4] = gameTime;
                } else {
                    int lastFrame = 6;
                    int startTime = gameTime;
                    if (type != 9) {
                        startTime += nextRandom() % 500;
                    }
                    if (type == 10 || type == 9) {
                        lastFrame = 2;
                    }
                    effects[i + 4] = startTime;
                    effects[i + 3] = -1;
                    effects[i + 6] = lastFrame;
                    if (type == 8 || type == 12) {
                        effects[i + 7] = value;
                    }
                }
                effects[i + 5] = side ? 1 : 0;
                effects[i + 0] = type;
                effects[i + 1] = x;
                effects[i + 2] = y;
                return;
            }
        }
    }

    /**
     * Adds count effects at random points in a width by height box centered on x, y and splits
     * value among them. The first count - 1 effects get value / count and the last gets the rest,
     * so the parts add up to value: 350 over 4 gives 87, 87, 87 and 89. Type 11 carries no value.
     * count, width and height must be at least 1, since they are used as divisor and modulus.
     */
    final void spawnEffectGroup(int x, int y, int width, int height, int count, int type, int value, boolean side) {
        if (type == 11) {
            for (int i = 0; i < count; i++) {
                addEffect(x - (width >> 1) + nextRandom() % width, y - (height >> 1) + nextRandom() % height, type, 0, side, true);
            }
            return;
        }
        int perCount = value / count;
        for (int i = 0; i < count - 1; i++) {
            addEffect(x - (width >> 1) + nextRandom() % width, y - (height >> 1) + nextRandom() % height, type, perCount, side, true);
            value -= perCount;
        }
        addEffect(x - (width >> 1) + nextRandom() % width, y - (height >> 1) + nextRandom() % height, type, value, side, true);
    }

    /**
     * Draws the background image near the top with one text line over it; used for the pause and
     * outcome overlays on the battlefield.
     */
    private final void drawSplash(Graphics graphics, String text) {
        graphics.setClip(0, 0, 176, 208);
        int textWidth = GameUtil.textWidth(text) + 20;
        int leftX = (176 - textWidth) / 2;
        graphics.drawImage(backgroundImage, 88, 57, Graphics.HCENTER | Graphics.TOP);
        drawCenteredLabel(graphics, text, leftX, 62, 176, 15);
    }

    /**
     * Opens a two-choice box in state 6 and remembers the state to return to. A null label falls
     * back to texts 19 and 20. dialogChoice starts on the first choice, which handleGameKey treats
     * as going back to returnTo. The game clock stands still while state 6 is shown.
     */
    final void showDialog(byte dialogType, byte returnTo, String question, String yesLabel, String noLabel) {
        if (yesLabel == null) {
            yesLabel = getText(19);
        }
        if (noLabel == null) {
            noLabel = getText(20);
        }
        dialogKind = dialogType;
        returnState = returnTo;
        dialogQuestion = question;
        dialogYes = yesLabel;
        dialogNo = noLabel;
        dialogChoice = 0;
        screenState = 6;
    }

    /**
     * Draws the whole sprite sheet shifted so the frame's offset lands on xPos, yPos. It sets no
     * clip, so the caller sets one first, as the health bars do to show a partial width.
     */
    final void drawSprite(Graphics graphics, int spriteIndex, int xPos, int yPos, int flags) {
        SpriteFrame frame = sprites[spriteIndex];
        graphics.drawImage(spriteSheet, xPos - frame.offsetX, yPos - frame.offsetY, 0);
    }

    /**
     * Draws one frame clipped to its own rectangle and returns its width. The clip is then reset
     * to the full 176 by 208 screen, so any clip a caller set earlier is discarded.
     */
    final int drawSpriteWidth(Graphics graphics, int spriteIndex, int xPos, int yPos) {
        SpriteFrame frame = sprites[spriteIndex];
        graphics.setClip(xPos, yPos, frame.width, frame.height);
        util.drawSpriteAt(graphics, spriteIndex, xPos, yPos, 0);
        graphics.setClip(0, 0, 176, 208);
        return frame.width;
    }

    /**
     * Draws one build slot: the ground tile, a glowing diamond outline when selected, the building
     * sprite, and a blinking marker during construction on the human's own slots. The top two
     * outline edges are drawn before the building so it covers them. The lower edges come after,
     * drawn twice for a 2-pixel line.
     */
    final void drawBuildSlot(Graphics graphics, int slot, int xPos, int yPos, boolean selected) {
        int building = buildSlots[slot];
        drawSpriteWidth(graphics, 0, xPos, yPos);
        if (selected) {
            // The outline color uses glowLevel, which paint cycles between 128 and 255: green for
            // the left side, red for the right.
            if (playerIsA) {
                graphics.setColor(0, glowLevel, 0);
            } else {
                graphics.setColor(glowLevel, 0, 0);
            }
            graphics.drawLine(xPos + 23, yPos, xPos + 46, yPos + 13);
            graphics.drawLine(xPos, yPos + 13, xPos + 23, yPos);
        }
        if (building != 0) {
            // Building types 1..4 map through buildingFrames, and slots 4..7 use the last four
            // entries.
            // The sprite is centered in the 48-pixel slot with its bottom at yPos + 23.
            byte image = buildingFrames[building - 1];
            if (slot > 3) {
                image = buildingFrames[building - 1 + 4];
            }
            drawSpriteWidth(graphics, image, xPos + (48 - sprites[image].width >> 1), yPos - sprites[image].height + 30 - 7);
        }
        if (selected) {
            graphics.drawLine(xPos + 23, yPos + 26, xPos, yPos + 13);
            graphics.drawLine(xPos + 46, yPos + 13, xPos + 23, yPos + 26);
            graphics.drawLine(xPos + 23, yPos + 26 + 1, xPos, yPos + 13 + 1);
            graphics.drawLine(xPos + 46, yPos + 13 + 1, xPos + 23, yPos + 26 + 1);
        }
        int action = pendingActions[slot];
        // The marker shows for an empty slot with a building job 0..3, only on the human's own
        // slots (playerIsA matches slot < 4), for the second half of each second, and only in
        // states 14 and 8.
        if (building == 0 && action <= 3 && action >= 0 && playerIsA == slot < 4 && gameTime % 1000 > 500 && (screenState == 14 || screenState == 8)) {
            drawSpriteWidth(graphics, 155, xPos + 15, yPos + 6);
        }
    }

    /**
     * Centers a frame in an area: a 10-wide frame in a 16-wide area at x 72 is drawn at 75.
     */
    final void drawSpriteCentered(Graphics graphics, int spriteIndex, int xPos, int yPos, int areaWidth, int areaHeight) {
        SpriteFrame frame = sprites[spriteIndex];
        drawSpriteWidth(graphics, spriteIndex, xPos + (areaWidth - frame.width >> 1), yPos + (areaHeight - frame.height >> 1));
    }

    /**
     * Draws white text that starts at xPos, its top at yPos, with the current font.
     */
    final void drawWhiteLeft(Graphics graphics, String text, int xPos, int yPos) {
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, xPos, yPos, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Sets the small system font and white color, then centers text on x = areaWidth / 2 at yPos.
     * Callers passing the full 176 width get screen-centered text.
     */
    final void drawCenteredLabel(Graphics graphics, String text, int xPos, int yPos, int areaWidth, int areaHeight) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, areaWidth >> 1, yPos, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws up to three nested rectangles chosen by the flags: the inner one in the first color,
     * the outer and innermost in the second.
     */
    final void drawBorder(Graphics graphics, int x, int y, int width, int height, boolean outer, boolean inner, boolean innermost) {
        graphics.setColor(10866562);
        if (inner) {
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
        graphics.setColor(9544826);
        if (outer) {
            graphics.drawRect(x, y, width - 1, height - 1);
        }
        if (innermost) {
            graphics.drawRect(x + 2, y + 2, width - 2, height - 2);
        }
    }

    /**
     * Reads four characters at index as a base-10 number through hexDigitValue: "3725" gives 3000
     * + 700 + 20 + 5. The string needs at least index + 4 characters or charAt throws.
     */
    static final int parseFourDigits(String text, int index) {
        return 1000 * hexDigitValue(text.charAt(index++)) + 100 * hexDigitValue(text.charAt(index++))
                + 10 * hexDigitValue(text.charAt(index++)) + hexDigitValue(text.charAt(index));
    }

    /**
     * Changes the screen state and records its entry time, used by the delays in handleGameKey
     * (2000 ms) and handleMenuKey (1500 ms in state 28). Every state except the outcome splashes 1
     * and 30 switches to menu rendering, because those splashes are painted over the battlefield.
     */
    final synchronized void setState(byte state) {
        stateStartTime = gameTime;
        if (state != 1 && state != 30) {
            renderMode = 15;
        }
        textScroll = 0;
        screenState = state;
    }

    /**
     * Fills a rectangle with the tiled panel art: a checkerboard of two tiles, then edge strips,
     * then the four corners last so they overlap.
     */
    final void drawTiledBackground(Graphics graphics, int startX, int startY, int width, int height) {
        int tileW = sprites[180].width;
        int tileH = sprites[180].height;
        for (int x = startX; x < startX + width; x += tileW) {
            for (int y = startY; y < startY + height; y += tileH) {
                // Neighboring tiles alternate between frames 180 and 181 by the parity of column +
                // row.
                drawSpriteWidth(graphics, 180 + (x / tileW + y / tileH & 1), x, y);
            }
        }
        int topW = sprites[188].width;
        int bottomH = sprites[189].height;
        for (int x = startX; x < startX + width; x += topW) {
            drawSpriteWidth(graphics, 188, x, startY);
            drawSpriteWidth(graphics, 189, x, startY + height - bottomH);
        }
        int rightW = sprites[183].width;
        int leftH = sprites[182].height;
        for (int y = startY; y < startY + height; y += leftH) {
            drawSpriteWidth(graphics, 182, startX, y);
            drawSpriteWidth(graphics, 183, startX + width - rightW, y);
        }
        int cornerW = sprites[185].width;
        int cornerH = sprites[185].height;
        drawSpriteWidth(graphics, 184, startX, startY);
        drawSpriteWidth(graphics, 185, startX, startY + height - cornerH);
        drawSpriteWidth(graphics, 186, startX + width - cornerW, startY);
        drawSpriteWidth(graphics, 187, startX + width - cornerW, startY + height - cornerH);
    }

    /**
     * For a unit entry, returns unitDamage[type + level * 5], using the left (0..4) or right
     * (5..9) half of unitLevels by entry index. For the special structure index is the side,
     * giving unitDamage[4 + level * 5]; side 1 at level 1 deals unitDamage[9] = 50.
     */
    final int getDamage(int index, boolean special) {
        if (!special) {
            int unitType = units[index];
            int level = index >= 140 ? unitLevels[5 + unitType] : unitLevels[unitType];
            return unitDamage[unitType + level * 5];
        }
        int level = unitLevels[4 + index * 5];
        return unitDamage[4 + level * 5];
    }

    /**
     * Maps a training queue index (side base 0 or 4 plus unit type) to the building that trains
     * it: types 0 and 1 to buildings 1 and 2, types 2 and 3 to building 3. Returns the first idle
     * slot of that side holding such a building, or -1. Queue 6 is the right side's type 2, so
     * slots 4..7 are searched for building 3.
     */
    final int findFreeSlot(int queueIndex) {
        int buildingType = -1;
        int base = queueIndex >= 4 ? 4 : 0;
        int unitType;
        if ((unitType = queueIndex & 3) == 0) {
            buildingType = 1;
        }
        if (1 == unitType) {
            buildingType = 2;
        }
        if (2 == unitType || 3 == unitType) {
            buildingType = 3;
        }
        for (int i = 0; i < 4; i++) {
            if (buildSlots[base + i] == buildingType && !slotBusy[base + i]) {
                return base + i;
            }
        }
        return -1;
    }

    /**
     * Starts the title-strip slide drawn by drawBannerTransition. Type 0 slides in to the center
     * and type 1 out to the left, both over 400 ms from startX, and both also place the strip at
     * startX and startY at once. bannerVisible stays on until state 28 clears it.
     */
    final void startTransition(int type, int startX, int startY) {
        transitionType = type;
        slideFrom = startX;
        if (type == 0 || 1 == type) {
            bannerY = startY;
            slideX = startX;
        }
        transitionDone = false;
        transitionTime = gameTime;
        bannerVisible = true;
    }

    /**
     * Draws white text that ends at xPos, its top at yPos, with the current font.
     */
    final void drawWhiteRight(Graphics graphics, String text, int xPos, int yPos) {
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, xPos, yPos, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Draws the dialog selection frame: an inner rectangle in one color, then outer and innermost
     * rectangles in another, each chosen by a flag.
     */
    final void drawHighlightBorder(Graphics graphics, int x, int y, int width, int height, boolean outer, boolean inner, boolean innermost) {
        graphics.setColor(255, 255, 0);
        if (inner) {
            graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        }
        graphics.setColor(12582912);
        if (outer) {
            graphics.drawRect(x, y, width, height);
        }
        if (innermost) {
            graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        }
    }

    /**
     * Two-character version of parseFourDigits: "03" gives 3, which initLevel turns into a 3000 ms
     * income interval.
     */
    static final int parseTwoDigits(String text, int index) {
        return 10 * hexDigitValue(text.charAt(index++)) + hexDigitValue(text.charAt(index));
    }

    /**
     * Treats FIRE (game action 8), the 5 key (code 53) and the raw codes 9 and 10 as select.
     */
    final boolean isSelectKey(int keyCode, int gameAction) {
        return keyCode == 10 || keyCode == 9 || gameAction == FIRE || keyCode == KEY_NUM5;
    }

    // Advances game time, except while paused or in a dialog
    private final void updateClock() {
        int elapsed = (int) (System.currentTimeMillis() - startMillis);
        if (lastElapsed != elapsed) {
            int delta = elapsed - lastElapsed;
            // States 0 and 6 swallow the delta, so every gameTime-based timer, job and animation
            // stops while they are shown and resumes without a jump.
            if (screenState != 0 && screenState != 6) {
                gameTime += delta;
            }
            lastElapsed = elapsed;
        }
    }

    /**
     * Sets side selection to the right side (playerIsA false), prepares the title strip and enters
     * the main menu state 16. The strip stays parked off screen at -bannerWidth because
     * transitionDone is already true. returnState 24 and bannerText are preset for the next pass
     * through the start flow.
     */
    public void returnToMenu() {
        playerIsA = false;
        renderTitleImage(getText(11));
        startTransition(0, -bannerWidth, 170);
        returnState = 24;
        bannerText = getText(9);
        screenState = 16;
        transitionDone = true;
    }

    /**
     * Chooses the body frame for a unit. Left entries use 26..30, 14, 13 and 15 for types 0, 1, 2
     * and 3; right entries use 21..25, 19, 18 and 20. Type 0 cycles four walk frames by offset 8,
     * or holds a firing pose while its attack state is not -1.
     */
    final int getUnitFrame(int index) {
        int unitType = units[index];
        if (index < 140) {
            if (unitType == 0) {
                if (-1 != units[index + 12]) {
                    return 30;
                }
                return 26 + units[index + 8];
            }
            if (unitType == 1) {
                return 14;
            }
            return unitType != 2 ? 15 : 13;
        }
        if (unitType == 0) {
            if (-1 != units[index + 12]) {
                return 25;
            }
            return 21 + units[index + 8];
        }
        if (unitType == 1) {
            return 19;
        }
        return unitType != 2 ? 20 : 18;
    }

    /**
     * Returns the magnitude of the next random int, so callers can use % to get an index such as a
     * lane 0..2.
     */
    static final int nextRandom() {
        int value;
        if ((value = random.nextInt()) > 0) {
            return value;
        }
        return -value;
    }

    /**
     * True when one of the side's four slots holds a completed building of the type; buildSlots is
     * only set once construction finishes.
     */
    private final boolean hasBuilding(int buildingType, boolean leftSide) {
        int base = leftSide ? 0 : 4;
        for (int i = 0; i < 4; i++) {
            if (buildSlots[base + i] == buildingType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads sprite frame tables from a resource: a leading string that is skipped, a file count,
     * then per file a name, a frame count and, per frame, an id and four ints for a SpriteFrame.
     * Each table is keyed by the name with its last four characters replaced by .png, so
     * ingame.dat becomes /ingame.png. An IOException is only logged, leaving the tables read so
     * far.
     */
    public final void loadFrameTables(String path) {
        try {
            frameTables.clear();
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            util.readString(stream);
            int fileCount = util.readLittleEndianInt(stream);
            for (int i = 0; i != fileCount; i++) {
                Hashtable frames = new Hashtable();
                String name = util.readString(stream);
                int frameCount = util.readLittleEndianInt(stream);
                for (int j = 0; j != frameCount; j++) {
                    int id = util.readLittleEndianInt(stream);
                    int first = util.readLittleEndianInt(stream);
                    int second = util.readLittleEndianInt(stream);
                    int third = util.readLittleEndianInt(stream);
                    int fourth = util.readLittleEndianInt(stream);
                    frames.put(new Integer(id), new SpriteFrame(first, second, third, fourth));
                }
                String key = "/" + name.substring(0, name.length() - 4) + ".png";
                frameTables.put(key, frames);
            }
            stream.close();
        } catch (IOException e) {
            System.err.println(e.toString());
        }
    }

    /**
     * Keeps the MIDI player in step with the screen. Playback starts only with sound on, the map
     * or scroll state active and the canvas not hidden.
     * stopMusic is called during playback when sound is off or another state is shown. run calls
     * this once per iteration; with no player, as when initMusic failed, it does nothing.
     */
    private void updateMusic() {
        if (musicPlayer == null) {
            return;
        }
        if (soundOn && musicPlayer.getState() != Player.STARTED && ((screenState == 14 || screenState == 8) && !paused)) {
            startMusic();
        }
        if (!soundOn && musicPlayer.getState() == Player.STARTED) {
            stopMusic();
        }
        if (screenState != 14 && screenState != 8 && musicPlayer.getState() == Player.STARTED) {
            stopMusic();
        }
    }

    /**
     * Converts a raw key code to the codes the handlers test: 1 up, 2 down, 3 left, 4 right, 9
     * select, 23 back, 11 pause, and 5, 6, 10 for the 1, 3 and 7 keys. The soft keys -6 and -7 are
     * checked first, then the game actions UP, LEFT, RIGHT and DOWN (1, 2, 5, 6), then the number
     * keys by code. Unmapped keys give 0, which keyPressed ignores.
     */
    private final int mapKey(int keyCode) {
        int gameAction = 0;
        if (keyCode == leftSoftKey) {
            return 9;
        }
        if (keyCode == rightSoftKey) {
            return 23;
        }
        // getGameAction throws IllegalArgumentException for codes it does not know. gameAction
        // then stays 0 and the number-key table decides.
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            System.err.println(e.toString());
        }
        switch (gameAction) {
            case UP:
                return 1;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case DOWN:
                return 2;
            default:
                switch (keyCode) {
                    case KEY_STAR:
                        return 11;
                    case KEY_NUM1:
                        return 5;
                    case KEY_NUM2:
                        return 1;
                    case KEY_NUM3:
                        return 6;
                    case KEY_NUM4:
                        return 3;
                    case KEY_NUM6:
                        return 4;
                    case KEY_NUM7:
                        return 10;
                    case KEY_NUM8:
                        return 2;
                    default:
                        return !isSelectKey(keyCode, gameAction) ? 0 : 9;
                }
        }
    }

    /**
     * Finds the nearest enemy in reach of a unit, or of a side's special structure when special is
     * true, and damages it. Types 0 and 1 hit only types 0..1, type 2 hits 0..3, type 3 only 2..3,
     * and the structure hits anything. Distance is 96 - targetX - ownX, both measured from their
     * own sides, and only targets past x 3 at distance at least 0 count; own x 30 and target x 50
     * give 16. Returns false with no target.
     */
    final boolean tryAttack(int index, boolean special) {
        int minType = 0;
        int ownX;
        int maxType;
        int damage;
        int enemyBase;
        if (!special) {
            int unitType = units[index];
            ownX = units[index + 1];
            maxType = 1;
            if (unitType >= 2) {
                maxType = 3;
            }
            if (unitType == 3) {
                minType = 2;
            }
            damage = getDamage(index, false);
            if (index < 140) {
                enemyBase = 140;
            } else {
                enemyBase = 0;
            }
        } else {
            // With ownX 0, any enemy whose x is between 4 and 96 qualifies, and the one with the
            // largest x is chosen.
            ownX = 0;
            maxType = 3;
            damage = getDamage(index, true);
            if (index == 0) {
                enemyBase = 140;
            } else {
                enemyBase = 0;
            }
        }
        int target = -1;
        int bestDistance = 10000;
        for (int i = enemyBase + 140 - 14; i >= enemyBase; i -= 14) {
            int type;
            int distance;
            if ((type = units[i]) >= minType && type <= maxType && units[i + 1] > 3
                    && (distance = 96 - units[i + 1] - ownX) < bestDistance && distance >= 0) {
                bestDistance = distance;
                target = i;
            }
        }
        if (-1 == target) {
            return false;
        }
        int hp;
        // A surviving target loses hp and starts its hit flash (offset 11 set to 0, timed from
        // offset 6). Otherwise killUnit removes it and counts the loss.
        if ((hp = units[target + 7]) > damage) {
            units[target + 7] = hp - damage;
            units[target + 11] = 0;
            units[target + 6] = gameTime;
        } else {
            killUnit(target);
        }
        return true;
    }

    final void afterLoad() {}

    /**
     * Clamps textScroll to 0..length-20 and draws eight lines from it. For texts of 20 lines or
     * fewer the upper bound is negative, so the scroll is forced to 0: an 8-line story gives -12,
     * then 0.
     */
    private final void drawMessageList(Graphics graphics) {
        if (textScroll > textLines.length - 20) {
            textScroll = textLines.length - 20;
        }
        if (textScroll < 0) {
            textScroll = 0;
        }
        drawMenuList(graphics, textLines, textScroll);
    }

    /**
     * Draws the name entry screen: the current name in a boxed field, a 4 by 8 grid of picker
     * characters (cells past charCount stay blank), the delete and confirm buttons at x 72 and 88
     * on row y 168, and a frame around the cursor. A grid cell sits at 24 + 16 * column, 104 + 16
     * * row, its character centred on the cell's middle x.
     */
    final void drawNameInput(Graphics graphics) {
        drawTiledBackground(graphics, 0, 0, 176, 208);
        graphics.drawString(getText(54), 88, 10, 0);
        graphics.setColor(0);
        graphics.fillRect(44, 53, 88, 41);
        graphics.setColor(10866562);
        graphics.drawRect(44, 53, 88, 41);
        drawCenteredLabel(graphics, nameInput, 0, 53, 176, 41);
        for (int row = 0; row < 4; row++) {
            int y = 104 + 16 * row;
            for (int col = 0; col < 8; col++) {
                int index = row * 8 + col;
                char letter = ' ';
                if (index < charCount) {
                    letter = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f."
                            .charAt(index);
                }
                drawCenteredLabel(graphics, "" + letter, 0, y, 2 * (24 + 16 * col) + 16, 16);
            }
        }
        int y = 168;
        int x = 72;
        drawSpriteCentered(graphics, 175, 72, 168, 16, 16);
        drawSpriteCentered(graphics, 176, 88, 168, 16, 16);
        if (inputCursor < charCount) {
            x = 24 + 16 * (inputCursor % 8);
            y = 104 + 16 * (inputCursor / 8);
        } else if (inputCursor == charCount + 1) {
            x += 16;
        }
        graphics.setColor(10866562);
        graphics.drawRect(x, y, 16, 16);
    }

    /**
     * Draws the end-of-stage tally with a count-up timed from resultTime. The battle time appears
     * after 600 ms and runs 30 ms of game time per ms shown, capped at the stored duration: 900 ms
     * in shows 27000 ms as minute and second. The six rows start 200 ms apart from 1000 ms and
     * count both sides up one per 100 ms, capped at their stats values.
     */
    final void drawBattleStats(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 255);
        drawTiledBackground(graphics, 0, 0, 176, 208);
        graphics.setClip(0, 0, getWidth(), getHeight());
        int labelWidth = GameUtil.textWidth(getText(31)) + 4;
        graphics.drawString(stageNames[stageIndex], 74, 7, 0);
        graphics.drawString(getText(30), 7, topTextY + lineSpacing * 1 - 5, 0);
        int columnX = labelWidth + (175 - labelWidth) / 2;
        graphics.drawString(getText(39), 7, 66, 0);
        graphics.drawString(getText(46), 80, 66, 0);
        graphics.drawString(getText(47), 130, 66, 0);
        graphics.drawString(getText(40), 7, 66 + lineSpacing * 1, 0);
        graphics.drawString(getText(41), 7, 66 + lineSpacing * 2, 0);
        graphics.drawString(getText(42), 7, 66 + lineSpacing * 3, 0);
        graphics.drawString(getText(43), 7, 66 + lineSpacing * 4, 0);
        graphics.drawString(getText(44), 7, 66 + lineSpacing * 5, 0);
        graphics.drawString(getText(45), 7, 66 + lineSpacing * 6, 0);
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        int elapsed;
        if ((elapsed = gameTime - resultTime) > 600) {
            int shownTime;
            if ((shownTime = elapsed * 30) > gameStartTime) {
                shownTime = gameStartTime;
            }
            date.setTime(shownTime);
            calendar.setTime(date);
            String minute;
            if ((minute = "" + calendar.get(Calendar.MINUTE)).length() == 1) {
                minute = "0" + minute;
            }
            String second;
            if ((second = "" + calendar.get(Calendar.SECOND)).length() == 1) {
                second = "0" + second;
            }
            graphics.drawString(minute + ":" + second, 80, topTextY + lineSpacing * 1 - 3, 0);
        }
        date.setTime(timeOrigin);
        calendar.setTime(date);
        // Each stats block holds a side's losses, so the human's column reads the opponent's
        // block: with playerIsA it uses stats[7..12].
        int ownBase = 7;
        int otherBase = 0;
        if (!playerIsA) {
            ownBase = 0;
            otherBase = 7;
        }
        int rowY = 66 + lineSpacing * 1;
        int rowStart = 1000;
        for (int row = 0; row < 6; row++) {
            if (elapsed > rowStart) {
                int ownCount;
                if ((ownCount = (elapsed - rowStart) / 100) > stats[ownBase + row]) {
                    ownCount = stats[ownBase + row];
                }
                graphics.drawString(formatNumber(ownCount), columnX - 15, rowY, 0);
                int otherCount;
                if ((otherCount = (elapsed - rowStart) / 100) > stats[otherBase + row]) {
                    otherCount = stats[otherBase + row];
                }
                graphics.drawString(formatNumber(otherCount), 124, rowY, 0);
            }
            rowStart += 200;
            rowY += lineSpacing;
        }
    }

    /**
     * Draws the soft-key captions in the bottom corners. State 17 gets only the left caption,
     * state 20 only a left caption with the other text, and every other state both.
     */
    private void drawSoftKeys(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        switch (screenState) {
            case 17:
                graphics.drawString("\u786e\u5b9a", 5, 203, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 20:
                graphics.drawString("\u8fd4\u56de", 5, 203, Graphics.BOTTOM | Graphics.LEFT);
                break;
            default:
                graphics.drawString("\u786e\u5b9a", 5, 203, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("\u8fd4\u56de", 171, 203, Graphics.BOTTOM | Graphics.RIGHT);
                break;
        }
    }

    /**
     * Fills the screen black and centers the loading text in white.
     */
    private final void drawLoadingScreen(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(255, 255, 255);
        graphics.drawString(getText(5), 88, 104, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the menu cover with the current label in the bottom strip and the blinking arrows. The
     * label depends on the state: the main menu item, the side in 24, the level in 3, the stage in
     * 10, or bannerText during the slide states. In state 25 two prerendered banners are drawn
     * side by side inside a 116 by 5 clip at x 29, offset by bannerX, so the old one leaves as the
     * new one enters.
     */
    final void drawCover(Graphics graphics) {
        graphics.drawImage(loadCachedImage("/cover.png"), 0, 0, 0);
        String text = menuItems[menuIndex];
        if (screenState == 24) {
            text = playerIsA ? getText(9) : getText(10);
        } else if (screenState == 3) {
            text = levelNames[levelIndex];
        } else if (screenState == 10) {
            text = stageNames[stageIndex];
        }
        if (screenState == 28 || screenState == 5 || screenState == 9 || screenState == 11 || screenState == 12
                || screenState == 23 && returnState != 24) {
            text = bannerText;
        }
        if (blinkOn) {
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(buttonImage, 155, 180, 0);
            if (directGraphics == null) {
                directGraphics = DirectUtils.getDirectGraphics(graphics);
            }
            // horizontally flipped copy of the arrow
            directGraphics.drawImage(buttonImage, 8, 180, 0, DirectGraphics.FLIP_HORIZONTAL);
        }
        // blinkTimer counts paint calls, not time. The arrows toggle every 71 frames, so the blink
        // rate follows the frame rate.
        if (blinkTimer > 70) {
            blinkOn = !blinkOn;
            blinkTimer = 0;
        } else {
            blinkTimer++;
        }
        if (screenState != 25) {
            drawCenteredLabel(graphics, text, 0, 184, 176, fontHeight);
            return;
        }
        graphics.setClip(29, 181, 116, 5);
        if (-1 == slideDirection) {
            graphics.drawImage(currentBanner, bannerX, 181, 0);
            graphics.drawImage(nextBanner, bannerX + 116, 181, 0);
            return;
        }
        graphics.drawImage(currentBanner, bannerX, 181, 0);
        graphics.drawImage(nextBanner, bannerX - 116, 181, 0);
    }

    /**
     * Draws up to eight lines of a list from firstLine over the tiled background, 20 pixels apart
     * from y 20. The list's first line is drawn as a title with drawCenteredLabel when it is in
     * view.
     */
    private final void drawMenuList(Graphics graphics, String[] lines, int firstLine) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawTiledBackground(graphics, 0, 0, 176, 208);
        for (int i = 0; i < 8; i++) {
            if (i + firstLine < lines.length && i + firstLine >= 0) {
                if (i + firstLine == 0) {
                    drawCenteredLabel(graphics, lines[i + firstLine], 0, 20, 176, 9);
                } else {
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(lines[i + firstLine], 88, 20 + i * 20, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.setColor(16711680);
            }
        }
        drawSoftKeys(graphics);
    }

    /**
     * Draws the sound setting from soundOn with the soft-key captions.
     */
    private final void drawSoundSettings(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawTiledBackground(graphics, 0, 0, 176, 208);
        graphics.setColor(255, 255, 255);
        graphics.drawString(soundLabel + (soundOn ? onText : offText), 88, 104, Graphics.HCENTER | Graphics.TOP);
        drawSoftKeys(graphics);
    }

    /**
     * Damages the special structure of the side under attack (side 1 when leftSide is true, i.e.
     * the attacker is on the left); specialHealth holds its hit points. When the damage is not
     * below them, the structure is destroyed: four smoke effects appear, the loss is counted in
     * stats (11 for side 1, 4 for side 0) and its type-4 level drops to 0. Example: 200 remaining
     * and 250 damage destroys it.
     */
    final void damageSpecial(int damage, boolean leftSide) {
        int side = leftSide ? 1 : 0;
        if (hasSpecial[side]) {
            int hp;
            if ((hp = specialHealth[side]) > damage) {
                specialHealth[side] = hp - damage;
                return;
            }
            int x = 48;
            if (leftSide) {
                x = 240;
                stats[11]++;
            } else {
                stats[4]++;
            }
            spawnEffectGroup(x, 110, 48, 30, 4, 11, 0, true);
            hasSpecial[side] = false;
            unitLevels[side * 5 + 4] = 0;
        }
    }

    /**
     * Converts '0'..'9' to 0..9 and 'A' upward to 10 upward. Stage strings rely on digits only,
     * since the parsers weight each position by a power of ten.
     */
    static final int hexDigitValue(int charCode) {
        if (charCode < 65) {
            return charCode - 48;
        }
        return charCode - 65 + 10;
    }

    /**
     * Paints the battle view: the map, the eight slots and special structures at world position
     * minus scrollX, units lane by lane, effects, the scroll arrows, the bottom panel, and the
     * health and progress bars. World x spans 0..288 (scrollX 0..112 plus the 176-pixel screen).
     * Left slots sit at x 0 and 48, right slots at 192 and 240. Because drawSpriteWidth resets the
     * clip, the 140-pixel clip only limits the map itself.
     */
    final void drawBattlefield(Graphics graphics) {
        int slotBase = playerIsA ? 0 : 4;
        int levelBase = playerIsA ? 0 : 5;
        clipHeight = 140;
        graphics.setClip(0, 0, 176, 140);
        util.drawMap(mapCache, scrollX + 16, scrollY + 16, 0, 0, 176, 140, graphics);
        if (scrollX < 48) {
            // A slot is highlighted only when the view is at the human's home edge (scrollX 0 for
            // the left side, 112 or more for the right), where the cursor works.
            drawBuildSlot(graphics, 0, -scrollX, 80, playerIsA && cursor == 0 && scrollX == 0);
        }
        if (scrollX < 96) {
            drawBuildSlot(graphics, 1, 48 - scrollX, 80, playerIsA && cursor == 1 && scrollX == 0);
        }
        int leftSpecialX = 24 - scrollX + 8;
        int leftSpecialY = 110 - sprites[5].height + 8;
        if (scrollX < 72 && hasSpecial[0]) {
            drawSpriteWidth(graphics, 5, leftSpecialX, leftSpecialY);
        }
        int leftState = specialState[0];
        // States 0 and 1 of a structure's firing cycle draw a muzzle frame beside it; -1 draws
        // nothing.
        if (-1 != leftState) {
            int frame = leftState + 163;
            int frameHeight = sprites[frame].height;
            drawSpriteWidth(graphics, frame, leftSpecialX + sprites[5].width, leftSpecialY + 6 - frameHeight / 2);
        }
        if (scrollX < 48) {
            drawBuildSlot(graphics, 2, -scrollX, 110, playerIsA && cursor == 2 && scrollX == 0);
        }
        if (scrollX < 96) {
            drawBuildSlot(graphics, 3, 48 - scrollX, 110, playerIsA && cursor == 3 && scrollX == 0);
        }
        if (192 - scrollX < 176) {
            drawBuildSlot(graphics, 4, 192 - scrollX, 80, !playerIsA && cursor == 0 && scrollX >= 112);
        }
        if (240 - scrollX < 176) {
            drawBuildSlot(graphics, 5, 240 - scrollX, 80, !playerIsA && cursor == 1 && scrollX >= 112);
        }
        int rightSpecialX = 216 - scrollX + 8;
        int rightSpecialY = 110 - sprites[10].height + 8;
        if (216 - scrollX < 176 && hasSpecial[1]) {
            drawSpriteWidth(graphics, 10, rightSpecialX, rightSpecialY);
        }
        int rightState = specialState[1];
        if (-1 != rightState) {
            int frame = rightState + 161;
            drawSpriteWidth(graphics, frame, rightSpecialX - sprites[frame].width, rightSpecialY + 5 - sprites[frame].height / 2);
        }
        if (192 - scrollX < 176) {
            drawBuildSlot(graphics, 6, 192 - scrollX, 110, !playerIsA && cursor == 2 && scrollX >= 112);
        }
        if (240 - scrollX < 176) {
            drawBuildSlot(graphics, 7, 240 - scrollX, 110, !playerIsA && cursor == 3 && scrollX >= 112);
        }
        // Units are drawn lane by lane, 0 to 11, so lanes with a larger laneY overlap those drawn
        // before them.
        for (int lane = 0; lane < laneY.length; lane++) {
            for (int i = 0; i < 280; i += 14) {
                int type = units[i];
                if (-1 != type && lane == units[i + 2]) {
                    // Right-side distances are mirrored with 96 - x and both sides are shifted by
                    // 96 into world x, so a right unit at x 8 stands at world 184.
                    int x = i >= 140 ? 96 - units[i + 1] : units[i + 1];
                    int y = laneY[units[i + 2]];
                    int width = units[i + 10];
                    x += 96;
                    if (x + width >= scrollX && x < scrollX + 176) {
                        drawSpriteWidth(graphics, getUnitFrame(i), x - scrollX, y);
                        int frame = 0;
                        if (screenState == 14 || screenState == 8) {
                            // The overlay frame switches every 50 ms during the battle and stays
                            // on frame 0 in other states.
                            frame = gameTime % 100 <= 50 ? 1 : 0;
                        }
                        if (type == 2) {
                            if (i < 140) {
                                frame += 11;
                            } else {
                                frame += 16;
                            }
                            drawSpriteWidth(graphics, frame, x + 1 - scrollX, y - 5);
                        } else if (type == 3) {
                            if (i < 140) {
                                frame += 63;
                                drawSpriteWidth(graphics, frame, x - 12 - scrollX, y + 2);
                            } else {
                                frame += 65;
                                drawSpriteWidth(graphics, frame, x + 23 - scrollX, y + 2);
                            }
                        }
                        int hit = units[i + 11];
                        if (-1 != hit) {
                            int hitFrame = hit + 156;
                            drawSpriteWidth(graphics, hitFrame, x + (width >> 1) - (sprites[hitFrame].width >> 1) - scrollX, y);
                        }
                        int attack = units[i + 12];
                        // Attack state 0 or 1 picks the muzzle frame: 87 - state on the left and
                        // 85 - state on the right. The right side's flashes are placed to the left
                        // of the body.
                        if (-1 != attack) {
                            if (i < 140) {
                                if (type == 0) {
                                    drawSpriteWidth(graphics, 87 - attack, x + width - scrollX, y + 1);
                                } else if (type == 1) {
                                    if (attack == 0) {
                                        drawSpriteWidth(graphics, 167, x + width - scrollX, y + 1);
                                    } else {
                                        drawSpriteWidth(graphics, 168, x + width - scrollX, y + 0);
                                    }
                                } else if (type == 2) {
                                    drawSpriteWidth(graphics, 87 - attack, x + width - scrollX, y + 6);
                                } else if (type == 3) {
                                    drawSpriteWidth(graphics, 87 - attack, x + 13 - scrollX, y + 5);
                                }
                            } else {
                                int fireFrame = 85 - attack;
                                if (type == 0) {
                                    drawSpriteWidth(graphics, fireFrame, x - sprites[fireFrame].width - scrollX, y + 1);
                                } else if (type == 1) {
                                    int offsetY = 1;
                                    int gunFrame;
                                    if (attack == 0) {
                                        gunFrame = 165;
                                    } else {
                                        gunFrame = 166;
                                        offsetY = 0;
                                    }
                                    drawSpriteWidth(graphics, gunFrame, x - sprites[gunFrame].width - scrollX, y + offsetY);
                                } else if (type == 2) {
                                    drawSpriteWidth(graphics, fireFrame, x - sprites[fireFrame].width - scrollX, y + 6);
                                } else if (type == 3) {
                                    drawSpriteWidth(graphics, fireFrame, x + 6 - scrollX, y + 5);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Effects below type 8 are falling bombs drawn at their current y (offset 3); types 0 and
        // 1 use frame 172, type 2 uses 173 and type 3 uses 174. Other effects are animations, and
        // frame -1 means not started and is not drawn.
        for (int i = effects.length - 8; i >= 0; i -= 8) {
            int type = effects[i + 0];
            if (-1 != type) {
                int x = effects[i + 1];
                if (type < 8) {
                    if (x + 4 >= scrollX && x < scrollX + 176) {
                        int frame = 172;
                        if (type > 4) {
                            frame -= 3;
                        }
                        int offset;
                        if ((offset = type & 3) != 0) {
                            offset--;
                        }
                        drawSpriteWidth(graphics, frame + offset, x - scrollX, effects[i + 3]);
                    }
                } else {
                    int step = effects[i + 3];
                    int y = effects[i + 2];
                    if (-1 != step) {
                        // Types 9 and 10 use the smoke frames from 158 centered on y; the rest use
                        // frames from 67 standing on y.
                        if (type != 10 && type != 9) {
                            step += 67;
                            SpriteFrame frame = sprites[step];
                            if (x + (frame.width >> 1) >= scrollX && x < scrollX + 176) {
                                drawSpriteWidth(graphics, step, x - (frame.width >> 1) - scrollX, y - frame.height);
                            }
                        } else {
                            int smokeIndex = step + 158;
                            SpriteFrame frame = sprites[smokeIndex];
                            if (x + (frame.width >> 1) >= scrollX && x < scrollX + 176) {
                                drawSpriteWidth(graphics, smokeIndex, x - (frame.width >> 1) - scrollX, y - (frame.height >> 1));
                            }
                        }
                    }
                }
            }
        }
        // While scrolling, two arrows bounce 0..5 pixels on a one-second triangle wave: at 300 ms
        // the offset is 10 - 3 = 7, folded to 3.
        if (screenState == 8) {
            int offset;
            if ((offset = 10 - gameTime % 1000 / 100) > 5) {
                offset = 10 - offset;
            }
            drawSpriteWidth(graphics, 82, 58 + offset, 20);
            drawSpriteWidth(graphics, 83, 117 - offset - 6, 20);
        }
        // The panel below y 140 is repainted only when needsRedraw is set or 2000 ms have passed.
        // Code that changes gold, the menu or the selection sets needsRedraw so the change shows
        // at once.
        if (needsRedraw || gameTime - lastRedrawTime > 2000) {
            clipHeight = 208;
            lastRedrawTime = gameTime;
            needsRedraw = false;
            graphics.setColor(0);
            graphics.fillRect(0, 140, 176, 148);
            graphics.setColor(15589446);
            graphics.drawLine(0, 140, 176, 140);
            graphics.drawLine(0, 148, 176, 148);
            drawSpriteWidth(graphics, 79, 0, 149);
            if (menuIds != null) {
                int frameBase = playerIsA ? 77 : 74;
                // Four icons are visible at a time from menuScroll; menuCursor is the selected
                // position among those four.
                for (int i = 0; i < 4 && i < menuIds.length; i++) {
                    int x = 10 + i * 25;
                    drawSpriteWidth(graphics, menuIcons[menuScroll + i], x + 1, 154);
                    if (i == menuCursor) {
                        drawSpriteWidth(graphics, frameBase + 1, x, 154);
                    } else {
                        drawSpriteWidth(graphics, frameBase, x, 154);
                    }
                    int itemId;
                    // Demolish ids 8..11 get an overlay, upgrade ids get level + 1 pips stacked
                    // upward, and training ids show the queued count and the unit's current level.
                    if ((itemId = menuIds[menuScroll + i]) >= 8 && itemId <= 11) {
                        drawSpriteWidth(graphics, 146, x + 1, 155);
                    } else {
                        if (itemId >= 12) {
                            // Id 22 is (22 - 12) / 5 = level 2, so three pips are drawn.
                            int level = (itemId - 12) / 5;
                            for (int j = 0; j <= level; j++) {
                                drawSpriteWidth(graphics, 147, x + 1, 169 - 7 * j);
                            }
                            continue;
                        }
                        if (itemId >= 4 && itemId <= 7) {
                            int unitType = itemId - 4;
                            int queued;
                            if ((queued = queuedCounts[slotBase + unitType]) != 0) {
                                graphics.setColor(0);
                                graphics.fillRect(x + 25 - 5 - 4, 155, 7, 7);
                                drawSpriteWidth(graphics, 49 + queued, x + 25 - 5 - 3, 156);
                            }
                            int level;
                            if ((level = unitLevels[levelBase + unitType]) != 0) {
                                drawSpriteWidth(graphics, 151 + level, x + 2, 156);
                            }
                        }
                    }
                }
                if (menuScroll != 0) {
                    drawSpriteWidth(graphics, 80, 2, 160);
                }
                if (menuScroll + 4 < menuIds.length) {
                    drawSpriteWidth(graphics, 81, 112, 160);
                }
                drawOutlinedText(graphics, menuLabels[menuScroll + menuCursor], 88, 5, Graphics.TOP | Graphics.HCENTER);
            } else if (statusMessage != null) {
                drawCenteredLabel(graphics, statusMessage, 0, 40, 176, 5);
            }
            int money;
            // Gold is capped at 9999 for display and drawn as four digit frames from 99; 3725
            // draws 3, 7, 2 and 5.
            if ((money = playerIsA ? gold[0] : gold[1]) > 9999) {
                money = 9999;
            }
            drawSpriteWidth(graphics, 99 + money / 1000, 134, 155);
            int rest = money % 1000;
            drawSpriteWidth(graphics, 99 + rest / 100, 143, 155);
            int tens = rest % 100;
            drawSpriteWidth(graphics, 99 + tens / 10, 152, 155);
            drawSpriteWidth(graphics, 99 + tens % 10, 161, 155);
            int side = playerIsA ? 0 : 1;
            // The health bar clips the full bar sprite to 30 * health / max pixels, so 1500 of
            // 2000 gives 22.
            graphics.setClip(140, 167, 30 * baseHealth[side] / maxHealth[side], 5);
            drawSprite(graphics, 151, 140, 167, 0);
            if (!mapMode) {
                drawSpriteWidth(graphics, 179, 51, 184);
            }
        }
        int otherSide = playerIsA ? 1 : 0;
        int barX = 10;
        if (1 == otherSide) {
            barX = 202;
        }
        // The opponent's health bar sits over its base at world x 10 or 202 and is drawn only when
        // that spot is on screen.
        if (barX + 30 >= scrollX && barX < scrollX + 176) {
            graphics.setColor(0);
            graphics.setClip(barX - scrollX, 55, 30, 5);
            graphics.fillRect(barX - scrollX, 55, 30, 5);
            graphics.setClip(barX - scrollX, 55, 30 * baseHealth[otherSide] / maxHealth[otherSide], 5);
            drawSprite(graphics, 151, barX - scrollX, 55, 0);
        }
        // Progress 0..100 maps to a 0..40 pixel bar, one row per human slot; 50 gives 20 pixels.
        for (int i = 0; i < 4; i++) {
            graphics.setClip(130, 180 + i * 6, buildProgress[slotBase + i] * 40 / 100, 5);
            drawSprite(graphics, 150, 130, 180 + i * 6, 0);
        }
    }

    /**
     * Loads shared graphics in a fixed order. The caches must exist before loadFrameTables clears
     * and fills frameTables, and the tables are read before loadFrames gets the same /ingame.png
     * key. Font frames go into the same 195-entry sprite array. It then enters the main menu
     * through initMenu.
     */
    public final void loadResources() {
        GameUtil.canvas = this;
        util.screen = this;
        imageCache = new Hashtable();
        frameTables = new Hashtable();
        loadFrameTables("/gfx.obj");
        sprites = new SpriteFrame[195];
        util.loadFrames("/ingame.png", sprites);
        util.loadFontFrames(fontChars, sprites);
        spriteSheet = loadCachedImage("/ingame.png");
        initMenu();
        afterLoad();
    }

    /**
     * Draws the ten-entry table for the current record slot; checkHighScore or handleTextInput
     * must have loaded highScoreNames and highScores. Ranks 1..9 get a leading space to line up
     * with 10.
     */
    final void drawHighScores(Graphics graphics) {
        drawTiledBackground(graphics, 0, 0, 176, 208);
        drawSpriteWidth(graphics, 192, 24, 20);
        drawSpriteWidth(graphics, 193, 87, 20);
        graphics.setColor(8421504);
        graphics.drawLine(1, 35, 175, 35);
        graphics.drawLine(1, 43, 175, 43);
        graphics.drawLine(1, 51, 175, 51);
        graphics.drawLine(1, 133, 175, 133);
        int rankX = GameUtil.textWidth(getText(52) + 3);
        int nameX = 175 - GameUtil.textWidth(getText(32) + 3);
        graphics.drawLine(rankX, 43, rankX, 133);
        graphics.drawLine(nameX, 43, nameX, 133);
        drawWhiteLeft(graphics, getText(29), 3, 37);
        drawWhiteRight(graphics, stageNames[stageIndex], 175, 37);
        int y = 45;
        drawWhiteLeft(graphics, getText(52), 3, 45);
        drawWhiteRight(graphics, getText(33), nameX, 45);
        drawWhiteRight(graphics, getText(32), 175, 45);
        for (int rank = 1; rank < 11; rank++) {
            y += 8;
            if (rank == 10) {
                drawWhiteRight(graphics, "10", rankX - 2, y);
            } else {
                drawWhiteRight(graphics, " " + rank, rankX - 2, y);
            }
            drawWhiteRight(graphics, highScoreNames[rank - 1], nameX - 2, y);
            drawWhiteRight(graphics, "" + formatNumber(highScores[rank - 1]), 174, y);
        }
    }

    /**
     * Drops the cached menu and map images and the banner strips and asks for gc; later screens
     * reload what they need through loadCachedImage. Called on each move between menu and battle.
     */
    private final synchronized void releaseImages() {
        if (imageCache.containsKey("/cover.png")) {
            imageCache.remove("/cover.png");
        }
        if (imageCache.containsKey("/set1.png")) {
            imageCache.remove("/set1.png");
        }
        if (imageCache.containsKey("/set2.png")) {
            imageCache.remove("/set2.png");
        }
        if (imageCache.containsKey("/set3.png")) {
            imageCache.remove("/set3.png");
        }
        mapCache.sheet = null;
        mapCache.frames = null;
        mapCache.cacheImage = null;
        titleImage = null;
        currentBanner = null;
        nextBanner = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Draws the dialog sized to its longest line plus 20 pixels and centered. The question and the
     * two choices sit 20 pixels apart, with a highlight frame at y 57 for the first choice or 77
     * for the second.
     */
    private final void drawMessageBox(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        int widest = GameUtil.textWidth(dialogQuestion);
        int w2 = GameUtil.textWidth(dialogYes);
        int w3 = GameUtil.textWidth(dialogNo);
        if (widest < w2) {
            widest = w2;
        }
        if (widest < w3) {
            widest = w3;
        }
        widest += 20;
        int x = 176 - widest >> 1;
        graphics.setColor(0);
        graphics.fillRect(x, 37, widest, 65);
        drawBorder(graphics, x, 37, widest, 65, true, true, false);
        drawCenteredLabel(graphics, dialogQuestion, x, 40, 176, 20);
        drawCenteredLabel(graphics, dialogYes, x, 60, 176, 20);
        drawCenteredLabel(graphics, dialogNo, x, 80, 176, 20);
        if (dialogChoice == 0) {
            drawHighlightBorder(graphics, x + 3, 57, widest - 7, 22, true, true, true);
            return;
        }
        drawHighlightBorder(graphics, x + 3, 77, widest - 7, 22, true, true, true);
    }

    /**
     * Begins or stops scrolling the battle view: key 4 scrolls right, 3 left and 0 stops, while
     * other keys keep the previous direction. It resets the acceleration start and enters state 8,
     * where handleScrollInput moves scrollX while the same key stays held.
     */
    final void startScroll(int key) {
        if (key == 4) {
            scrollDirection = 1;
        }
        if (key == 3) {
            scrollDirection = -1;
        }
        if (key == 0) {
            scrollDirection = 0;
        }
        scrollStartTime = gameTime;
        scrollSpeed = 0;
        heldKey = key;
        screenState = 8;
    }

    /**
     * Returns an image from imageCache, loading and caching it on first use. releaseImages removes
     * entries to free memory.
     */
    public final Image loadCachedImage(String path) {
        Image image;
        if ((image = (Image) imageCache.get(path)) == null) {
            try {
                image = Image.createImage(path);
            } catch (IOException e) {}
            imageCache.put(path, image);
            return image;
        }
        return image;
    }

    /**
     * Renders a 116 by 20 black strip with the label centered, matching the width of the clip
     * drawCover slides banners in.
     */
    final Image renderBannerImage(String bannerName) {
        Image bannerImage = Image.createImage(116, 20);
        Graphics bannerGraphics = bannerImage.getGraphics();
        bannerGraphics.setColor(0);
        bannerGraphics.fillRect(0, 0, bannerImage.getWidth(), bannerImage.getHeight());
        util.drawCenteredText(bannerGraphics, 0, 0, 0, bannerImage.getWidth(), bannerImage.getHeight(), bannerName);
        return bannerImage;
    }

    final String getText(int index) {
        return GameUtil.getLabel(index);
    }

    /**
     * Removes a unit, spawns wreck effects at its world position and counts the loss for the
     * unit's own side (stats 0..3 left, 7..10 right). The effects scale with the unit: one type-9
     * puff for type 0, and 5, 6 or 7 type-10 puffs for types 1..3. They carry value 0 and so deal
     * no damage.
     */
    final void killUnit(int index) {
        int x = units[index + 1];
        int unitType = units[index];
        if (index >= 140) {
            x = 96 - x;
        }
        int y = laneY[units[index + 2]];
        if (unitType == 0) {
            spawnEffectGroup(x + 96 + 3, y + 4, 1, 1, 1, 9, 0, index < 140);
        } else if (unitType == 1) {
            spawnEffectGroup(x + 96 + 8, y + 5, 16, 11, 5, 10, 0, index < 140);
        } else if (unitType == 2) {
            spawnEffectGroup(x + 96 + 10, y + 5, 20, 10, 6, 10, 0, index < 140);
        } else if (unitType == 3) {
            spawnEffectGroup(x + 96 + 11, y + 4, 23, 9, 7, 10, 0, index < 140);
        }
        int base = index >= 140 ? 7 : 0;
        stats[base + unitType]++;
        units[index] = -1;
    }

    /**
     * Starts the game loop and zeroes the clock. running is set before the thread starts, because
     * run exits as soon as it is false. gameTime and lastElapsed restart at 0 relative to
     * startMillis.
     */
    final synchronized void startThread() {
        running = true;
        thread = new Thread(this);
        thread.start();
        startMillis = (int) System.currentTimeMillis();
        gameTime = 0;
        lastElapsed = 0;
    }

    /**
     * When the canvas is hidden during the battle map, music stops and a synthetic star key press
     * (code 42, which mapKey turns into 11) opens the pause state, freezing gameTime.
     */
    public void hideNotify() {
        paused = true;
        if (screenState == 14) {
            stopMusic();
            keyPressed(KEY_STAR);
        }
    }

    /**
     * Moves the name-entry cursor and applies select. Right and left step through cells and
     * buttons, down moves a row or jumps to confirm from the last row, and up returns from the
     * buttons to the last row. Select appends a character (up to 8), deletes the last one on
     * delete, or on confirm stores the name at newScoreRank, saves names to record 30 + scoreSlot
     * and scores to scoreSlot, and shows the table (state 4).
     */
    final void handleTextInput() {
        if (pressedKey == 4 && inputCursor != charCount + 1) {
            inputCursor++;
        }
        if (pressedKey == 3 && inputCursor != 0) {
            inputCursor--;
        }
        if (pressedKey == 2) {
            if (inputCursor < charCount - 8) {
                inputCursor += 8;
            } else if (inputCursor < charCount) {
                inputCursor = charCount + 1;
            }
        }
        if (pressedKey == 1) {
            if (inputCursor >= charCount) {
                // Up from delete lands on charCount - 5 and from confirm on charCount - 4, both
                // cells in the last grid row.
                inputCursor = charCount - 4 - 1 + (inputCursor - charCount);
            } else if (inputCursor >= 8) {
                inputCursor -= 8;
            }
        }
        if (pressedKey == 9) {
            if (inputCursor < charCount && nameInput.length() < 8) {
                nameInput = nameInput + "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f."
                        .charAt(inputCursor);
            }
            if (inputCursor == charCount && nameInput.length() != 0) {
                nameInput = nameInput.substring(0, nameInput.length() - 1);
            }
            if (inputCursor == charCount + 1) {
                highScoreNames[newScoreRank] = nameInput;
                GameUtil.saveStrings(highScoreNames, 30 + scoreSlot);
                GameUtil.saveInts(highScores, scoreSlot);
                GameUtil.recordStore = null;
                screenState = 4;
            }
        }
        pressedKey = 0;
    }

    /**
     * Carries out a finished slot job. Codes 0..3 place building type code + 1, and type 1 also
     * adds a worker for income. Codes 4..7 spawn a unit of type code - 4. Higher codes raise unit
     * type (code - 12) % 5 one level, never past its cap. A finished building counts toward
     * playerBuildingCount on the human's side or aiBuildingCount on the other. Code 16 builds the
     * special structure: hit points from unitHp, flag set, first attack scheduled.
     */
    final void applyPendingAction(int slot) {
        int action = pendingActions[slot];
        boolean leftSide = slot < 4;
        if (action <= 3) {
            buildSlots[slot] = action + 1;
            if (action == 0) {
                if (leftSide) {
                    workerCount[0]++;
                } else {
                    workerCount[1]++;
                }
            }
            if (playerIsA == leftSide) {
                playerBuildingCount++;
            } else {
                aiBuildingCount++;
            }
        } else if (action <= 7) {
            spawnUnit(leftSide, action - 4);
        } else {
            int levelBase;
            int upgradeIndex = (levelBase = slot >= 4 ? 5 : 0) + (action - 12) % 5;
            if (unitLevels[upgradeIndex] < unitCaps[upgradeIndex]) {
                unitLevels[upgradeIndex]++;
            }
            if (action == 16) {
                int level = unitLevels[levelBase + 4];
                int hp = unitHp[4 + level * 5];
                int side = levelBase / 5;
                specialHealth[side] = hp;
                hasSpecial[side] = true;
                scheduleNextAttack(side, true);
            }
        }
        pendingActions[slot] = -1;
    }

    /**
     * Draws the title strip and moves it linearly for 400 ms. Type 0 goes from slideFrom to the
     * centered x (176 - bannerWidth) / 2; type 1 moves left by the same distance. Afterwards it
     * snaps to its end point and sets transitionDone, which handleMenuKey waits for. A 120-wide
     * strip from -120 travels 148 pixels to x 28.
     */
    final void drawBannerTransition(Graphics graphics) {
        graphics.drawImage(titleImage, slideX, bannerY - 25, 0);
        if (!transitionDone) {
            int elapsed;
            if ((elapsed = gameTime - transitionTime) > 400) {
                transitionDone = true;
                if (transitionType == 0) {
                    slideX = 176 - bannerWidth >> 1;
                }
                if (transitionType == 1) {
                    slideX = -bannerWidth;
                }
            } else if (transitionType == 0) {
                slideX = slideFrom + ((176 - bannerWidth >> 1) + bannerWidth) * elapsed / 400;
            } else if (transitionType == 1) {
                slideX = slideFrom - ((176 - bannerWidth >> 1) + bannerWidth) * elapsed / 400;
            }
        }
    }

    /**
     * Finds each side's front unit in each of the 12 lanes, the one with the largest x. The two
     * fight when their gap 96 - enemyX - playerX is below 20: both fronts at x 40 leave 16, so
     * resolveFight runs.
     */
    final void resolveLanes() {
        for (int i = 0; i < 24; i++) {
            laneFront[i] = -1;
        }
        for (int i = 0; i < 280; i += 14) {
            if (units[i] != -1) {
                int x = units[i + 1];
                int lane = units[i + 2];
                int laneIndex = i >= 140 ? lane + 12 : lane;
                if (-1 == laneFront[laneIndex]) {
                    laneFront[laneIndex] = i;
                } else if (x > units[laneFront[laneIndex] + 1]) {
                    laneFront[laneIndex] = i;
                }
            }
        }
        for (int lane = 0; lane < 12; lane++) {
            int player = laneFront[lane];
            int enemy = laneFront[lane + 12];
            if (-1 != player && -1 != enemy) {
                int playerX = units[player + 1];
                if (96 - units[enemy + 1] - playerX < 20) {
                    resolveFight(player, enemy);
                }
            }
        }
    }

    /**
     * Draws a two-row box with popupText above a fixed second line. showMessage is cleared after
     * one paint, so the box appears for a single frame each time the flag is set.
     */
    private final void drawPopup(Graphics graphics) {
        if (showMessage) {
            showMessage = false;
            int textWidth = GameUtil.textWidth(popupText) + 20;
            int leftX = (176 - textWidth) / 2;
            graphics.setColor(0);
            graphics.fillRect(leftX, 84, textWidth, 20);
            graphics.setColor(10866562);
            graphics.fillRect(leftX, 104, textWidth, 20);
            drawBorder(graphics, leftX, 84, textWidth, 20, false, true, true);
            drawBorder(graphics, leftX, 102, textWidth, 22, false, false, true);
            drawBorder(graphics, leftX, 84, textWidth, 40, true, false, false);
            drawCenteredLabel(graphics, popupText, leftX, 84, textWidth, 20);
            drawCenteredLabel(graphics, getText(1), (176 - textWidth) / 2, 104, textWidth, 20);
        }
    }

    /**
     * Totals the stage after releasing the battle images. For each stats block, the losses of
     * types 0..4 are weighted by scoreMultipliers into offset 6 and summed into offset 5. Three
     * type-0 and one type-1 losses give 3 * 5 + 1 * 10 = 25. gameStartTime becomes the battle's
     * duration, and resultTime starts the tally animation in state 2.
     */
    final void finishLevel() {
        releaseImages();
        int selfScore = 0;
        int enemyScore = 0;
        int selfKills = 0;
        int enemyKills = 0;
        int selfBase = 7;
        int enemyBase = 0;
        if (!playerIsA) {
            selfBase = 0;
            enemyBase = 7;
        }
        for (int i = 0; i < 5; i++) {
            selfScore += stats[selfBase + i] * scoreMultipliers[i];
            enemyScore += stats[enemyBase + i] * scoreMultipliers[i];
            selfKills += stats[selfBase + i];
            enemyKills += stats[enemyBase + i];
        }
        stats[selfBase + 6] = selfScore;
        stats[enemyBase + 6] = enemyScore;
        stats[selfBase + 5] = selfKills;
        stats[enemyBase + 5] = enemyKills;
        renderMode = 15;
        screenState = 2;
        resultTime = gameTime;
        gameStartTime = gameTime - gameStartTime;
    }

    /**
     * Maps the key and, when it is one of the known keys, handles it at once through
     * handleGameKey. The code stays in pressedKey for tick until a handler or keyReleased clears
     * it. The 0 key (code 48) jumps straight to the stats screen, state 2.
     */
    protected final synchronized void keyPressed(int keyCode) {
        pressedKey = mapKey(keyCode);
        if (pressedKey != 0) {
            handleGameKey();
        }
        if (keyCode == KEY_NUM0) {
            setState((byte) 2);
        }
    }

    /**
     * Clearing pressedKey on release is what stops scrolling: handleScrollInput then sees a key
     * other than heldKey and calls startScroll(0).
     */
    protected final synchronized void keyReleased(int keyCode) {
        pressedKey = 0;
    }

    /**
     * One logic step per loop iteration. In battle rendering the game advances unless paused or in
     * a dialog, and then battle keys are handled; otherwise the menu state machine runs.
     */
    public final synchronized void tick() {
        if (renderMode == 14) {
            if (screenState != 0 && screenState != 6) {
                updateGame();
            }
            handleGameKey();
            return;
        }
        handleMenuKey();
    }

    /**
     * Applies the selected menu item for the human side. Buildings and upgrades are paid at once
     * and start a slot job. Training is paid per unit and queued, at most 9 per type, and returns
     * with the menu still open for more orders. Demolish clears the slot's queues, refunds
     * refundValues[option] and frees the slot. Short gold sets a message instead. Every branch
     * except training closes the menu.
     */
    final void purchaseItem() {
        int slotBase = playerIsA ? 0 : 4;
        int itemId = menuIds[menuScroll + menuCursor];
        int side = playerIsA ? 0 : 1;
        if (itemId <= 3) {
            int cost = buildCosts[itemId];
            if (gold[side] >= cost) {
                gold[side] -= cost;
                // buildDurations[itemId + slotBase] picks the side's duration; on the right side
                // building 0 uses entry 4.
                startJob(cursor + slotBase, buildDurations[itemId + slotBase], itemId);
            } else {
                statusMessage = getText(25);
            }
        } else {
            if (itemId <= 7) {
                int cost = trainingCosts[itemId - 4];
                if (gold[side] >= cost) {
                    if (9 == queuedCounts[slotBase + itemId - 4]) {
                        statusMessage = getText(26);
                        return;
                    }
                    gold[side] -= cost;
                    queuedCounts[slotBase + itemId - 4]++;
                    return;
                }
                statusMessage = getText(25);
                return;
            }
            if (itemId <= 11) {
                int option;
                if ((option = itemId - 8) == 0) {
                    queuedCounts[slotBase] = 0;
                    workerCount[side]--;
                } else if (option == 1) {
                    queuedCounts[slotBase + 1] = 0;
                } else if (option == 2) {
                    queuedCounts[slotBase + 2] = 0;
                    queuedCounts[slotBase + 3] = 0;
                }
                buildSlots[slotBase + cursor] = 0;
                pendingActions[slotBase + cursor] = -1;
                playerBuildingCount--;
                gold[side] += refundValues[option];
                slotBusy[slotBase + cursor] = false;
                buildProgress[slotBase + cursor] = 0;
            } else {
                // upgradeIndex equals level * 5 + type, the upgradeCosts layout. Id 18 is type 1
                // at level 1 and costs upgradeCosts[6] = 300; upgradeDurations adds 15 per side.
                int upgradeIndex = itemId - 12;
                int cost = upgradeCosts[upgradeIndex];
                if (gold[side] >= cost) {
                    gold[side] -= cost;
                    startJob(cursor + slotBase, upgradeDurations[15 * side + upgradeIndex], itemId);
                } else {
                    statusMessage = getText(25);
                }
            }
        }
        mapMode = true;
        menuIds = null;
    }

    /**
     * Loads the table for scoreSlot and ranks the human's score at the first position holding a
     * lower score, so equal scores stay above. If it ranks, entries rank..8 move down one, the
     * tenth drops out, and the score is inserted with its rank stored in newScoreRank. Scores 500,
     * 400, 300 and a new 400 give rank 2. A ranking score leads to name entry, state 29; otherwise
     * the main menu, state 16, follows.
     */
    final void checkHighScore() {
        int rank = 0;
        int ownBase = playerIsA ? 7 : 0;
        highScoreNames = GameUtil.loadStrings(30 + scoreSlot);
        highScores = GameUtil.loadInts(scoreSlot);
        GameUtil.recordStore = null;
        int score = stats[ownBase + 6];
        for (; rank < 10 && highScores[rank] >= score; rank++) {}
        if (rank != 10) {
            for (int i = 8; i >= rank; i--) {
                highScoreNames[i + 1] = highScoreNames[i];
                highScores[i + 1] = highScores[i];
            }
            highScores[rank] = score;
            newScoreRank = rank;
            screenState = 29;
            return;
        }
        screenState = 16;
        pressedKey = 0;
    }

    /**
     * Advances the battle one step in a fixed order: end conditions, menu refresh, slot jobs,
     * income, training queues, hit flashes, unit movement and attacks, lane fights, special
     * structures, effects, and the AI. Nothing runs in the outcome states 1 and 30, so the battle
     * stays frozen under their splash.
     */
    private final void updateGame() {
        if (screenState != 1 && screenState != 30) {
            // A nonzero timeLimit switches to state 1 once the battle has run longer, e.g. after
            // 250000 ms in the last stage.
            if (timeLimit != 0 && gameTime - gameStartTime > timeLimit) {
                pressedKey = 0;
                setState((byte) 1);
            }
            // The human gets state 30 when their base still has health and at least as much as the
            // other base; otherwise state 1.
            if (-1 != battleEndTime && battleEndTime < gameTime) {
                int own = playerIsA ? baseHealth[0] : baseHealth[1];
                int other = playerIsA ? baseHealth[1] : baseHealth[0];
                if (own != 0 && own >= other) {
                    setState((byte) 30);
                } else {
                    setState((byte) 1);
                }
                pressedKey = 0;
                return;
            }
            // An open menu is rebuilt during the first 400 ms of each second, so finished upgrades
            // and new buildings show up, and the panel is redrawn.
            if (gameTime % 1000 < 400 && menuIds != null) {
                buildMenuItems();
                needsRedraw = true;
            }
            for (int i = 0; i < 8; i++) {
                if (slotBusy[i] && gameTime - lastActionTimes[i] >= actionIntervals[i]) {
                    lastActionTimes[i] = gameTime;
                    buildProgress[i]++;
                    if (buildProgress[i] > 100) {
                        buildProgress[i] = 0;
                        applyPendingAction(i);
                        slotBusy[i] = false;
                        needsRedraw = true;
                    }
                }
            }
            // Income is paid per whole interval elapsed: amount * workers * intervals. 25 with 2
            // workers every 3000 ms gives 50. A side without type-1 buildings earns nothing.
            for (int i = 0; i < 2; i++) {
                int elapsed;
                if ((elapsed = gameTime - lastIncomeTimes[i]) >= incomeIntervals[i]) {
                    lastIncomeTimes[i] = gameTime;
                    gold[i] += incomeAmounts[i] * workerCount[i] * (elapsed / incomeIntervals[i]);
                    needsRedraw = true;
                }
            }
            // Every 500 ms each nonzero training queue tries to claim an idle building of the
            // right kind, so each queue starts at most one unit per pass.
            if (gameTime - lastQueueTime >= 500) {
                lastQueueTime = gameTime;
                for (int i = 0; i < 8; i++) {
                    if (queuedCounts[i] != 0) {
                        int slot = findFreeSlot(i);
                        if (-1 != slot) {
                            startJob(slot, trainingDurations[i], 4 + (i & 3));
                            queuedCounts[i]--;
                        }
                    }
                }
            }
            // Hit flash: 0 becomes 1 after 100 ms, and 1 becomes -1 after another 100 ms.
            for (int i = 0; i < 280; i += 14) {
                if (units[i + 11] != -1 && gameTime - units[i + 6] > 100) {
                    units[i + 6] = gameTime;
                    if (units[i + 11] == 1) {
                        units[i + 11] = -1;
                    } else {
                        units[i + 11] = 1;
                    }
                }
            }
            for (int i = 0; i < 280; i += 14) {
                int type = units[i];
                if (-1 != type) {
                    // moveIntervals[type] is the time per one-pixel step: type 3 moves every 60 ms,
                    // type 1 every 350 ms. A type-0 unit stands still while firing.
                    if (gameTime - units[i + 3] > moveIntervals[type]) {
                        units[i + 3] = gameTime;
                        if (type != 0 || units[i + 12] == -1) {
                            units[i + 1]++;
                        }
                        // At its end point the unit leaves the field. Every type but 3 damages the
                        // enemy base first, with 1 explosion for type 0 and 3 otherwise, and type
                        // 1 also hits the special structure.
                        if (units[i + 9] <= units[i + 1]) {
                            if (type != 3) {
                                int damage = getDamage(i, false);
                                int count;
                                if (type == 0) {
                                    count = 1;
                                } else {
                                    count = 3;
                                }
                                if (type == 1) {
                                    damageSpecial(damage, i < 140);
                                }
                                showBaseHit(0, damage, count, 12, i < 140);
                            }
                            units[i] = -1;
                            continue;
                        }
                    }
                    if (type == 0) {
                        if (gameTime - units[i + 13] > 250) {
                            units[i + 13] = gameTime;
                            if (3 <= units[i + 8]) {
                                units[i + 8] = 0;
                            } else {
                                units[i + 8]++;
                            }
                        }
                    } else if (type == 3) {
                        int x = units[i + 1];
                        // A bomber drops one bomb when it passes the point chosen at spawn. The
                        // effect type is its side's type-3 level (0..3), and offset 5 becomes -1
                        // so it does not drop again.
                        if (units[i + 5] != -1 && x >= units[i + 5]) {
                            boolean leftSide;
                            if (!(leftSide = i < 140)) {
                                x = 96 - x;
                            }
                            x += 96;
                            int level = leftSide ? unitLevels[3] : unitLevels[8];
                            addEffect(x, laneY[units[i + 2]] + 9, level, 0, leftSide, false);
                            units[i + 5] = -1;
                        }
                    }
                    // Firing cycle: state 0 becomes 1 after 100 ms, and state 1 schedules the next
                    // attack after another 100 ms. When idle and due, tryAttack either fires or,
                    // without a target, pushes the next attempt out by a fresh delay.
                    if (units[i + 12] != -1) {
                        if (gameTime - units[i + 4] > 100) {
                            units[i + 4] = gameTime;
                            if (units[i + 12] == 1) {
                                scheduleNextAttack(i, false);
                            } else {
                                units[i + 12] = 1;
                            }
                        }
                    } else if (gameTime >= units[i + 4]) {
                        if (tryAttack(i, false)) {
                            units[i + 12] = 0;
                            units[i + 4] = gameTime;
                        } else {
                            scheduleNextAttack(i, false);
                        }
                    }
                }
            }
            // Lane fights use the positions after every unit has moved this step.
            resolveLanes();
            // Special structures use the same firing cycle through specialState and
            // nextSpecialAttackTime, and attack only while they exist.
            for (int i = 0; i < 2; i++) {
                if (specialState[i] != -1) {
                    if (gameTime - nextSpecialAttackTime[i] > 100) {
                        nextSpecialAttackTime[i] = gameTime;
                        if (specialState[i] == 1) {
                            scheduleNextAttack(i, true);
                            specialState[i] = -1;
                        } else {
                            specialState[i] = 1;
                        }
                    }
                } else if (gameTime >= nextSpecialAttackTime[i] && hasSpecial[i]) {
                    if (tryAttack(i, true)) {
                        specialState[i] = 0;
                    } else {
                        scheduleNextAttack(i, true);
                    }
                }
            }
            for (int i = effects.length - 8; i >= 0; i -= 8) {
                if (-1 != effects[i]) {
                    int elapsed = gameTime - effects[i + 4];
                    // Bombs fall 1 pixel per 15 ms from their drop height and hit at y 100, so one
                    // dropped at 30 + 9 = 39 lands after about 915 ms. The hit spreads
                    // missileDamage[level] over level + 1 explosions; the bomb's entry is freed
                    // afterwards, so the explosions take other entries.
                    if (8 > effects[i]) {
                        int y;
                        if ((y = effects[i + 2] + elapsed / 15) >= 100) {
                            int level = effects[i];
                            boolean side = effects[i + 5] != 0;
                            showBaseHit(i, missileDamage[level], level + 1, 8, side);
                            effects[i] = -1;
                        } else {
                            effects[i + 3] = y;
                        }
                    } else if (elapsed > 0 && elapsed > 120) {
                        effects[i + 4] = gameTime;
                        int frame;
                        if ((frame = effects[i + 3]) == effects[i + 6]) {
                            int type;
                            if ((type = effects[i + 0]) == 8 || type == 12) {
                                int side = effects[i + 5];
                                int damage = effects[i + 7];
                                int health;
                                if ((health = baseHealth[side]) < damage) {
                                    baseHealth[side] = 0;
                                } else {
                                    baseHealth[side] = health - damage;
                                }
                                if (type == 8) {
                                    damageSpecial(damage, effects[i + 5] != 0);
                                }
                            }
                            effects[i] = -1;
                        } else {
                            effects[i + 3] = frame + 1;
                        }
                    }
                }
            }
            // The AI acts once per aiInterval, set per level from aiTimings.
            if (gameTime - lastCheckTime > aiInterval) {
                lastCheckTime = gameTime;
                updateAi();
            }
        }
    }

    /**
     * Makes one decision pass for the non-human side. When gold allows, it builds the next entry
     * of aiBuildOrder and returns. Once any of its buildings is finished it tries up to six random
     * picks from aiUnitChoices to find an idle producer, and trains when gold covers the price.
     * Every upgradePeriod it starts upgrade 12 + aiUpgradeCount in an idle type-4 building, until
     * aiUpgradeTotal is reached.
     */
    final void updateAi() {
        int slotBase = playerIsA ? 4 : 0;
        int side = playerIsA ? 1 : 0;
        if (4 != aiBuildIndex) {
            int buildingType = aiBuildOrder[aiBuildIndex];
            int cost = buildCosts[4 + buildingType];
            if (gold[side] >= cost) {
                // Entry i goes into slot slotBase + i, so the build order fills the side's four
                // slots in turn.
                startJob(slotBase + aiBuildIndex, buildDurations[slotBase + buildingType], buildingType);
                aiBuildIndex++;
                return;
            }
        }
        if (aiBuildingCount != 0) {
            boolean searching = true;
            int attempts = 0;
            while (searching) {
                // A digit that appears four times in aiUnitChoices is picked four times as often
                // as one that appears once.
                int unitType = aiUnitChoices[nextRandom() % 10];
                int cost = trainingCosts[unitType];
                int slot = findFreeSlot(slotBase + unitType);
                if (-1 != slot) {
                    searching = false;
                    if (gold[side] >= cost) {
                        startJob(slot, trainingDurations[slotBase + unitType], unitType + 4);
                    }
                    continue;
                }
                if (attempts != 5) {
                    attempts++;
                    continue;
                }
                searching = false;
            }
        }
        // The upgrade code cycles types 0..4 level by level: aiUpgradeCount 7 gives code 19, which
        // applyPendingAction reads as type 2.
        if (aiUpgradeCount != aiUpgradeTotal && gameTime > nextAiUpgradeTime) {
            nextAiUpgradeTime = gameTime + upgradePeriod;
            for (int i = 0; i < 4; i++) {
                if (buildSlots[slotBase + i] == 4 && !slotBusy[slotBase + i]) {
                    int durationBase = playerIsA ? 15 : 0;
                    startJob(slotBase + i, upgradeDurations[durationBase + aiUpgradeCount], 12 + aiUpgradeCount);
                    aiUpgradeCount++;
                    return;
                }
            }
        }
    }

    /**
     * Draws the current screen. In battle rendering it draws the battlefield and then any overlay
     * for pause, outcome, dialog or popup. In menu rendering the state picks the list, cover,
     * settings, stats, scores, name entry or loading screen. The sliding title strip goes on top
     * last.
     */
    public final synchronized void paint(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        // glowLevel bounces between 128 and 255 in steps of 16 every 100 ms on the map: 240 + 16 =
        // 256 is clamped to 255 and the step turns to -16.
        if (gameTime - lastGlowTime >= 100 && screenState == 14) {
            lastGlowTime = gameTime;
            glowLevel += glowStep;
            if (255 < glowLevel) {
                glowLevel = 255;
                glowStep = -16;
            } else if (128 > glowLevel) {
                glowLevel = 128;
                glowStep = 16;
            }
        }
        if (renderMode == 14) {
            drawBattlefield(graphics);
            clipHeight = 208;
            if (screenState == 0) {
                drawSplash(graphics, getText(12));
            } else if (screenState == 1) {
                drawSplash(graphics, getText(28));
            } else if (screenState == 30) {
                drawSplash(graphics, getText(81));
            } else if (screenState == 6) {
                drawMessageBox(graphics);
            } else if (screenState == 7) {
                drawPopup(graphics);
            }
            clipHeight = 208;
        } else {
            clipHeight = 208;
            if (screenState != 18 && screenState != 17) {
                if (screenState != 16 && screenState != 25 && screenState != 24 && screenState != 23 && screenState != 28
                        && screenState != 3 && screenState != 5 && screenState != 9 && screenState != 10
                        && screenState != 11 && screenState != 12) {
                    if (screenState != 19 && screenState != 31) {
                        if (screenState == 20) {
                            drawMenuList(graphics, credits, 0);
                        } else if (screenState == 21) {
                            drawMenuList(graphics, helpTexts, helpScroll);
                        } else if (screenState == 100) {
                            drawSoundSettings(graphics);
                        } else if (screenState == 2) {
                            drawBattleStats(graphics);
                        } else if (screenState == 4) {
                            drawHighScores(graphics);
                        } else if (screenState == 29) {
                            drawNameInput(graphics);
                        }
                    } else {
                        // Clearing loadingPending after the loading screen is painted lets the
                        // next handleMenuKey pass call initLevel, so the screen stays visible
                        // while the level loads.
                        drawLoadingScreen(graphics);
                        loadingPending = false;
                    }
                } else {
                    drawCover(graphics);
                }
            } else {
                drawMessageList(graphics);
            }
        }
        if (bannerVisible) {
            graphics.setClip(0, 0, 176, 208);
            drawBannerTransition(graphics);
        }
    }

    /**
     * Starts playback when sound is on; player failures are ignored.
     */
    public void startMusic() {
        if (soundOn) {
            try {
                musicPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles keys for the battle and the screens after it. On the map and while scrolling, back
     * opens the quit dialog (kind 22) and the star key pauses (state 0), remembering the state.
     * The outcome splashes accept select only after 2000 ms: state 30 leads to the closing story,
     * state 1 back to the menu. In state 14 the keys move the slot cursor (mapMode) or drive the
     * item menu.
     */
    private final void handleGameKey() {
        if (screenState == 8 || screenState == 14) {
            if (pressedKey == 23) {
                showDialog((byte) 22, screenState, getText(67), getText(8), getText(7));
                pressedKey = 0;
            } else if (pressedKey == 11) {
                returnState = screenState;
                screenState = 0;
                pressedKey = 0;
            }
        }
        if (screenState == 8) {
            handleScrollInput();
            return;
        }
        if (screenState == 1 && pressedKey == 9 && gameTime - stateStartTime > 2000) {
            releaseImages();
            setState((byte) 16);
            pressedKey = 0;
            return;
        }
        if (screenState == 30 && pressedKey == 9 && gameTime - stateStartTime > 2000) {
            int textBase = playerIsA ? 10 : 15;
            textLines = storyTexts[textBase + stageIndex];
            setState((byte) 18);
            pressedKey = 0;
            return;
        }
        if (screenState == 14) {
            if (mapMode) {
                if (pressedKey == 9 || pressedKey == 12) {
                    menuScroll = 0;
                    menuCursor = 0;
                    buildMenuItems();
                    pressedKey = 0;
                    needsRedraw = true;
                    return;
                }
                if (playerIsA) {
                    // On the left side, left switches columns, and right on the right column
                    // starts scrolling toward the enemy. Up and down flip rows with cursor ± 2
                    // masked by & 3, so 1 becomes 3 and 3 becomes 1.
                    if (pressedKey == 3) {
                        if (cursor == 0) {
                            cursor = 1;
                        } else if (cursor == 2) {
                            cursor = 3;
                        } else if (cursor == 1) {
                            cursor = 0;
                        } else if (cursor == 3) {
                            cursor = 2;
                        }
                        pressedKey = 0;
                        return;
                    }
                    if (pressedKey == 4) {
                        if (cursor == 0) {
                            cursor = 1;
                            pressedKey = 0;
                            return;
                        }
                        if (cursor == 2) {
                            cursor = 3;
                            pressedKey = 0;
                            return;
                        }
                        if (cursor == 1 || cursor == 3) {
                            startScroll(4);
                            return;
                        }
                    } else {
                        if (pressedKey == 2) {
                            cursor = cursor + 2 & 3;
                            pressedKey = 0;
                            return;
                        }
                        if (pressedKey == 1) {
                            cursor = cursor - 2 & 3;
                            pressedKey = 0;
                            return;
                        }
                    }
                } else {
                    // The right side mirrors this: left on its left column scrolls back across the
                    // field.
                    if (pressedKey == 4) {
                        if (cursor == 0) {
                            cursor = 1;
                        } else if (cursor == 2) {
                            cursor = 3;
                        } else if (cursor == 1) {
                            cursor = 0;
                        } else if (cursor == 3) {
                            cursor = 2;
                        }
                        pressedKey = 0;
                        return;
                    }
                    if (pressedKey == 3) {
                        if (cursor == 1) {
                            cursor = 0;
                            pressedKey = 0;
                            return;
                        }
                        if (cursor == 3) {
                            cursor = 2;
                            pressedKey = 0;
                            return;
                        }
                        if (cursor == 0 || cursor == 2) {
                            startScroll(3);
                            return;
                        }
                    } else {
                        if (pressedKey == 2) {
                            cursor = cursor + 2 & 3;
                            pressedKey = 0;
                            return;
                        }
                        if (pressedKey == 1) {
                            cursor = cursor - 2 & 3;
                            pressedKey = 0;
                            return;
                        }
                    }
                }
            } else {
                // At the ends of the four visible icons, menuScroll moves the window instead of
                // menuCursor. Right stops at the last item.
                if (pressedKey == 3) {
                    if (menuScroll != 0 && menuCursor == 0) {
                        menuScroll--;
                    } else if (menuCursor != 0) {
                        menuCursor--;
                    }
                    pressedKey = 0;
                    needsRedraw = true;
                    return;
                }
                if (pressedKey == 4) {
                    if (menuScroll + menuCursor != menuIds.length - 1 && menuCursor == 3) {
                        menuScroll++;
                    } else if (menuScroll + menuCursor != menuIds.length - 1 && menuCursor != 3) {
                        menuCursor++;
                    }
                    pressedKey = 0;
                    needsRedraw = true;
                    return;
                }
                if (pressedKey == 9) {
                    purchaseItem();
                    pressedKey = 0;
                    needsRedraw = true;
                    return;
                }
                if (pressedKey == 12 || pressedKey == 1) {
                    mapMode = true;
                    menuIds = null;
                    pressedKey = 0;
                    needsRedraw = true;
                    return;
                }
            }
        } else {
            if (screenState == 4 && pressedKey == 9) {
                highScoreNames = null;
                highScores = null;
                releaseImages();
                setState((byte) 16);
                pressedKey = 0;
                return;
            }
            // Select on the stats screen goes through checkHighScore, which sets the next state
            // itself.
            if (screenState == 2 && pressedKey == 9) {
                checkHighScore();
                return;
            }
            if (screenState == 0 && pressedKey == 9) {
                screenState = returnState;
                pressedKey = 0;
                return;
            }
            // In the dialog, up selects the first choice and down the second. Select on the first
            // returns to returnState; on the second, for kind 22, it releases images and returns
            // to the main menu.
            if (screenState == 6) {
                if (pressedKey == 1 || pressedKey == 5 || pressedKey == 6) {
                    dialogChoice = 0;
                    return;
                }
                if (pressedKey == 2 || pressedKey == 7 || pressedKey == 8) {
                    dialogChoice = 1;
                    return;
                }
                if (pressedKey == 9) {
                    if (dialogChoice == 0) {
                        screenState = returnState;
                        pressedKey = 0;
                        return;
                    }
                    if (dialogKind == 22) {
                        releaseImages();
                        setState((byte) 16);
                        pressedKey = 0;
                        return;
                    }
                }
            } else if (screenState == 29) {
                handleTextInput();
            }
        }
    }

    /**
     * Moves the view while the key that started scrolling stays held; any other key, including
     * release to 0, restarts through startScroll. Speed grows with hold time: each call adds
     * elapsed * elapsed * direction / 8000 pixels, so at 200 ms a call moves 5 pixels. At 0 or 112
     * scrolling stops, and reaching the human's home edge returns to the map, state 14.
     */
    final void handleScrollInput() {
        if (pressedKey != heldKey) {
            startScroll(pressedKey);
            return;
        }
        int elapsed;
        scrollSpeed = (elapsed = gameTime - scrollStartTime) * scrollDirection;
        int position;
        if ((position = scrollX + elapsed * scrollSpeed / 8000) > 112) {
            position = 112;
            startScroll(0);
            if (!playerIsA) {
                screenState = 14;
            }
        } else if (position < 0) {
            position = 0;
            startScroll(0);
            if (playerIsA) {
                screenState = 14;
            }
        }
        scrollX = position;
    }

    /**
     * Enters the main menu in menu rendering with the first item selected.
     */
    private final void initMenu() {
        renderMode = 15;
        screenState = 16;
        menuIndex = 0;
    }

    /**
     * Game loop without sleeps. serviceRepaints waits for the requested paint to finish, so each
     * iteration draws one frame. When running turns false through the quit menu item, the loop
     * ends and the MIDlet is told to exit through Start.getInstance().
     */
    public final void run() {
        while (running) {
            updateMusic();
            tick();
            updateClock();
            repaint();
            serviceRepaints();
        }
        Start.getInstance().notifyDestroyed();
    }

    /**
     * Runs the menu and pre-battle flow one step per tick. The main menu (16) cycles items with
     * left and right through banner slides. Starting a game leads through side choice (24), level
     * choice (3) and stage choice (10). Each choice is reached by a title slide-in (23) and
     * confirmed with a slide-out, followed by a wait (28), the stage story (17), loading (19) and
     * initLevel. Other states handle credits, help scrolling and the sound toggle.
     */
    private final void handleMenuKey() {
        if (screenState == 25) {
            int elapsed;
            // bannerX moves 116 pixels over 400 ms. At 200 ms a leftward slide is at 29 - 58 =
            // -29, and after 400 ms the new banner becomes current.
            if ((elapsed = gameTime - transitionStart) > 400) {
                currentBanner = nextBanner;
                screenState = bannerNextState;
                return;
            }
            if (-1 == slideDirection) {
                bannerX = 29 - 116 * elapsed / 400;
                return;
            }
            bannerX = 29 + 116 * elapsed / 400;
            return;
        }
        if (screenState == 16) {
            if (useTransitions && currentBanner == null) {
                currentBanner = renderBannerImage(menuItems[menuIndex]);
            }
            if (pressedKey == 3) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }
                if (useTransitions) {
                    showBanner(menuItems[menuIndex], -1, 0, (byte) 16);
                }
            } else if (pressedKey == 4) {
                menuIndex++;
                if (menuIndex >= menuItems.length) {
                    menuIndex = 0;
                }
                if (useTransitions) {
                    showBanner(menuItems[menuIndex], 1, 0, (byte) 16);
                }
            } else if (pressedKey == 2) {
                if (9 != verticalIndex) {
                    verticalIndex++;
                }
            } else if (pressedKey == 1 && verticalIndex != 0) {
                verticalIndex--;
            }
            if (pressedKey == 23) {
                setState((byte) 16);
            }
            if (pressedKey == 9) {
                if (menuItems[menuIndex].equals(getText(0))) {
                    playerIsA = true;
                    if (useTransitions) {
                        renderTitleImage(getText(11));
                        startTransition(0, -bannerWidth, 170);
                        returnState = 24;
                        bannerText = getText(9);
                        screenState = 23;
                    } else {
                        startTransition(0, 176 - bannerWidth >> 1, 170);
                        transitionDone = true;
                        screenState = 24;
                    }
                } else if (menuItems[menuIndex].equals("\u6e38\u620f\u8bbe\u7f6e")) {
                    setState((byte) 100);
                } else if (menuItems[menuIndex].equals(getText(3))) {
                    setState((byte) 20);
                } else if (menuItems[menuIndex].equals(getText(2))) {
                    helpScroll = 0;
                    setState((byte) 21);
                } else if (menuItems[menuIndex].equals(getText(4))) {
                    try {
                        running = false;
                        thread = null;
                    } catch (Exception e) {}
                }
            }
            pressedKey = 0;
            return;
        }
        if (screenState == 20 && pressedKey == 9) {
            setState((byte) 16);
            pressedKey = 0;
            return;
        }
        if (screenState == 21) {
            if (pressedKey == 1 && helpScroll > 0) {
                helpScroll--;
            }
            if (pressedKey == 2 && helpScroll < 15) {
                helpScroll++;
            }
            if (pressedKey == 23) {
                setState((byte) 16);
            }
            pressedKey = 0;
            return;
        }
        if (screenState == 100) {
            if (pressedKey == 1 || pressedKey == 2) {
                // savedSoundOn holds the value before the latest toggle, so back undoes only the
                // last change while select keeps the current one.
                savedSoundOn = soundOn;
                soundOn = !soundOn;
            }
            if (pressedKey == 23) {
                soundOn = savedSoundOn;
                setState((byte) 16);
            }
            if (pressedKey == 9) {
                setState((byte) 16);
            }
            pressedKey = 0;
            return;
        }
        // State 23 waits for the title strip to finish sliding in, then shows the choice banner
        // and moves on to returnState.
        if (screenState == 23) {
            if (transitionDone) {
                showBanner(bannerText, -1, 0, returnState);
                return;
            }
        } else if (screenState == 24) {
            if (pressedKey != 3 && pressedKey != 4) {
                if (pressedKey == 9) {
                    if (useTransitions) {
                        startTransition(1, slideX, 170);
                    }
                    bannerText = playerIsA ? getText(9) : getText(10);
                    screenState = 5;
                    pressedKey = 0;
                    return;
                }
                if (pressedKey == 23) {
                    returnToMenu();
                    pressedKey = 0;
                    return;
                }
            } else {
                playerIsA = !playerIsA;
                if (useTransitions) {
                    int direction = -1;
                    if (pressedKey == 4) {
                        direction = 1;
                    }
                    String sideName = getText(10);
                    if (playerIsA) {
                        sideName = getText(9);
                    }
                    showBanner(sideName, direction, 0, (byte) 24);
                    return;
                }
            }
        } else if (screenState == 3) {
            if (pressedKey != 3 && pressedKey != 4) {
                if (pressedKey == 9) {
                    if (useTransitions) {
                        startTransition(1, slideX, 170);
                    }
                    bannerText = levelNames[levelIndex];
                    screenState = 11;
                    pressedKey = 0;
                    return;
                }
                if (pressedKey == 23) {
                    returnToMenu();
                    return;
                }
            } else {
                // Level choice wraps over three entries (0..2) and stage choice over five (0..4).
                // Left steps forward and right backward, with the slide direction to match.
                int direction = -1;
                if (pressedKey == 3) {
                    if (2 == levelIndex) {
                        levelIndex = 0;
                    } else {
                        levelIndex++;
                    }
                } else {
                    if (levelIndex == 0) {
                        levelIndex = 2;
                    } else {
                        levelIndex--;
                    }
                    direction = 1;
                }
                if (useTransitions) {
                    showBanner(levelNames[levelIndex], direction, 0, (byte) 3);
                    return;
                }
            }
        } else if (screenState == 10) {
            if (pressedKey != 3 && pressedKey != 4) {
                if (pressedKey == 9) {
                    if (useTransitions) {
                        startTransition(1, slideX, 170);
                    }
                    bannerText = stageNames[stageIndex];
                    setState((byte) 28);
                    pressedKey = 0;
                    return;
                }
                if (pressedKey == 23) {
                    returnToMenu();
                    pressedKey = 0;
                    return;
                }
            } else {
                int direction = -1;
                if (pressedKey == 3) {
                    if (4 == stageIndex) {
                        stageIndex = 0;
                    } else {
                        stageIndex++;
                    }
                } else {
                    if (stageIndex == 0) {
                        stageIndex = 4;
                    } else {
                        stageIndex--;
                    }
                    direction = 1;
                }
                if (useTransitions) {
                    showBanner(stageNames[stageIndex], direction, 0, (byte) 10);
                    return;
                }
            }
        } else {
            // After the wait in state 28, the chosen side's story for the stage is loaded and
            // shown in state 17.
            if (screenState == 27) {
                screenState = 17;
                releaseImages();
                int textBase = playerIsA ? 0 : 5;
                textLines = storyTexts[textBase + stageIndex];
                return;
            }
            // initLevel waits until paint has shown the loading screen once, which clears
            // loadingPending.
            if (screenState == 19 && !loadingPending) {
                initLevel();
                renderMode = 14;
                screenState = 14;
                return;
            }
            if (screenState == 17 || screenState == 18) {
                if (pressedKey == 1 && textScroll != 0) {
                    textScroll--;
                }
                if (pressedKey == 2) {
                    textScroll++;
                }
                if (pressedKey == 9 && screenState == 17) {
                    screenState = 19;
                    loadingPending = true;
                } else if (pressedKey == 9 && screenState == 18) {
                    finishLevel();
                }
                pressedKey = 0;
                return;
            }
            if (screenState == 5 && transitionDone) {
                if (useTransitions) {
                    renderTitleImage(getText(51));
                    startTransition(0, -bannerWidth, 170);
                    screenState = 9;
                    return;
                }
                startTransition(0, 176 - bannerWidth >> 1, 170);
                transitionDone = true;
                screenState = 3;
                return;
            }
            if (screenState == 9 && transitionDone) {
                levelIndex = 0;
                returnState = 3;
                bannerText = levelNames[0];
                screenState = 23;
                return;
            }
            if (screenState == 5 && transitionDone) {
                if (useTransitions) {
                    renderTitleImage(getText(51));
                    startTransition(0, -bannerWidth, 170);
                    screenState = 9;
                    return;
                }
                startTransition(0, 176 - bannerWidth >> 1, 170);
                transitionDone = true;
                screenState = 3;
                return;
            }
            if (screenState == 9 && transitionDone) {
                levelIndex = 0;
                returnState = 3;
                bannerText = levelNames[0];
                screenState = 23;
                return;
            }
            if (screenState == 11 && transitionDone) {
                if (useTransitions) {
                    renderTitleImage(getText(53));
                    startTransition(0, -bannerWidth, 170);
                    screenState = 12;
                    return;
                }
                startTransition(0, 176 - bannerWidth >> 1, 170);
                transitionDone = true;
                screenState = 10;
                return;
            }
            if (screenState == 12 && transitionDone) {
                stageIndex = 0;
                returnState = 10;
                bannerText = stageNames[0];
                screenState = 23;
                return;
            }
            // The title strip is hidden 1500 ms after the stage is confirmed, and the story
            // follows.
            if (screenState == 28 && gameTime - stateStartTime > 1500) {
                bannerVisible = false;
                screenState = 27;
            }
        }
    }

    /**
     * Clearing paused lets updateMusic restart playback; the game itself stays paused until
     * select.
     */
    public void showNotify() {
        paused = false;
    }

    /**
     * Creates the background MIDI player, realizes and prefetches it and sets full volume, so a
     * later start has little delay; media and IO errors are ignored.
     */
    private void initMusic() {
        InputStream inputStream = getClass().getResourceAsStream("/back.mid");
        try {
            musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
            vc.setLevel(100);
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Stops playback when sound is on; player failures are ignored.
     */
    public void stopMusic() {
        if (soundOn) {
            try {
                musicPlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resets all battle state and loads stage stageIndex from levelData. The string is read at
     * fixed positions, skipping one separator after each field: map id, left and right unlock
     * flags, starting gold, left and right caps, four health fields, two build orders, two income
     * amounts and intervals (the human's first), ten AI unit digits and a time limit in seconds.
     * Stage 0 for the left side gives gold 4000 and 3725, caps 2 and 3, health 2000 each and no
     * time limit.
     */
    final void initLevel() {
        battleEndTime = -1;
        // The clock is brought up to date first, so the times stored below start from the current
        // gameTime.
        updateClock();
        for (int i = 0; i < 280; i += 14) {
            units[i] = -1;
        }
        for (int i = 0; i < 12; i++) {
            laneStates[i] = 0;
        }
        String data;
        // The first character picks the map file: '3' loads /map3.map.
        char mapId = (data = levelData[stageIndex]).charAt(0);
        util.loadMapData("/map" + mapId + ".map", mapCache);
        for (int i = 0; i < 2; i++) {
            unlockedCount[i] = 0;
            hasSpecial[i] = false;
            specialState[i] = -1;
            workerCount[i] = 0;
        }
        int pos = 2;
        int i;
        for (i = 0; i < 4; i++) {
            buildingUnlocked[i] = data.charAt(pos++) == '1';
            if (buildingUnlocked[i]) {
                unlockedCount[0]++;
            }
        }
        pos++;
        for (; i < 8; i++) {
            buildingUnlocked[i] = data.charAt(pos++) == '1';
            if (buildingUnlocked[i]) {
                unlockedCount[1]++;
            }
        }
        pos++;
        gold[0] = parseFourDigits(data, pos);
        pos += 5;
        gold[1] = parseFourDigits(data, pos);
        pos += 5;
        aiUpgradeTotal = 0;
        aiUpgradeCount = 0;
        // Each cap applies to all five types of one side. The AI's upgrade total is five times its
        // side's cap, so a cap of 3 allows 15 upgrades.
        int leftCap = hexDigitValue(data.charAt(pos++));
        pos++;
        int rightCap = hexDigitValue(data.charAt(pos++));
        pos++;
        int j;
        for (j = 0; j < 5; j++) {
            unitCaps[j] = leftCap;
            if (!playerIsA) {
                aiUpgradeTotal += leftCap;
            }
        }
        for (; j < 10; j++) {
            unitCaps[j] = rightCap;
            if (playerIsA) {
                aiUpgradeTotal += rightCap;
            }
        }
        // The four health fields are: the left base when the left side plays, the right base when
        // the right side plays, the left base when the right side plays, and the right base when
        // the left side plays. Stage 0 for the right side thus gives 2000 against 1700.
        if (playerIsA) {
            maxHealth[0] = parseFourDigits(data, pos);
            baseHealth[0] = maxHealth[0];
            pos += 15;
            maxHealth[1] = parseFourDigits(data, pos);
            baseHealth[1] = maxHealth[1];
            pos += 5;
        } else {
            pos += 5;
            maxHealth[1] = parseFourDigits(data, pos);
            baseHealth[1] = maxHealth[1];
            pos += 5;
            maxHealth[0] = parseFourDigits(data, pos);
            baseHealth[0] = maxHealth[0];
            pos += 10;
        }
        // A left-side human reads the second build order and a right-side human the first. pos is
        // realigned to the same place either way.
        if (playerIsA) {
            pos += 5;
        }
        for (int k = 0; k < 4; k++) {
            aiBuildOrder[k] = data.charAt(pos++) - 48;
        }
        if (!playerIsA) {
            pos += 5;
        }
        pos++;
        // Playing the left side in stage 0 earns 25 per worker every 3000 ms, against 400 every
        // 20000 ms for the AI.
        if (playerIsA) {
            incomeAmounts[0] = parseFourDigits(data, pos);
            pos += 5;
            incomeAmounts[1] = parseFourDigits(data, pos);
            pos += 5;
            incomeIntervals[0] = parseTwoDigits(data, pos) * 1000;
            pos += 3;
            incomeIntervals[1] = parseTwoDigits(data, pos) * 1000;
        } else {
            incomeAmounts[1] = parseFourDigits(data, pos);
            pos += 5;
            incomeAmounts[0] = parseFourDigits(data, pos);
            pos += 5;
            incomeIntervals[1] = parseTwoDigits(data, pos) * 1000;
            pos += 3;
            incomeIntervals[0] = parseTwoDigits(data, pos) * 1000;
        }
        pos += 3;
        // Both sides' upgrade levels are reset in the same loop that reads the ten AI choice
        // digits.
        for (int k = 0; k < 10; k++) {
            aiUnitChoices[k] = data.charAt(pos++) - 48;
            unitLevels[k] = 0;
        }
        pos++;
        // A field of 0000 gives timeLimit 0, which updateGame treats as no limit.
        timeLimit = parseFourDigits(data, pos) * 1000;
        // levelIndex sets the AI pace: checks every 3000, 2500 or 1750 ms and upgrades every
        // 30000, 15000 or 10000 ms.
        aiInterval = aiTimings[levelIndex];
        lastCheckTime = 0;
        upgradePeriod = aiTimings[3 + levelIndex];
        nextAiUpgradeTime = gameTime + upgradePeriod;
        for (int k = 0; k < 8; k++) {
            queuedCounts[k] = 0;
            pendingActions[k] = -1;
            buildSlots[k] = 0;
            slotBusy[k] = false;
            buildProgress[k] = 0;
            lastActionTimes[k] = 0;
        }
        for (int k = 0; k < effects.length; k += 8) {
            effects[k] = -1;
        }
        scrollY = 0;
        // The view starts at the human's home edge, where the slot cursor works.
        if (playerIsA) {
            scrollX = 0;
        } else {
            scrollX = 112;
        }
        menuIds = null;
        statusMessage = null;
        playerBuildingCount = 0;
        aiBuildingCount = 0;
        aiBuildIndex = 0;
        for (int k = stats.length - 1; k >= 0; k--) {
            stats[k] = 0;
        }
        gameStartTime = gameTime;
        // Record slots are 1..15 for left-side games and 16..30 for right-side ones, computed as
        // side base + levelIndex * 5 + stageIndex + 1; names use slot + 30. The right side, level
        // 2, stage 4 gives 30.
        scoreSlot = playerIsA ? 0 : 15;
        scoreSlot += levelIndex * 5 + stageIndex + 1;
        mapMode = true;
        nameInput = "";
        needsRedraw = true;
    }

    /**
     * Draws the text in black at four one-pixel offsets around x + 1, y, then in white on top,
     * which gives a black outline.
     */
    private void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setColor(0, 0, 0);
        graphics.drawString(text, x, y, anchor);
        graphics.drawString(text, x + 2, y, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x + 1, y, anchor);
    }
}
