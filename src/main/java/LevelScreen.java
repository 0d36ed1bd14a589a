/*
 * Runs one screen of a tile-placement game as a static state machine. The number in gameState
 * decides what update does with input and what paint draws, and setState applies each state's
 * entry and exit effects. Placed pieces are kept packed in the pieces array. rebuildGrid and
 * applyEffect turn them into per-cell bonus fields in grid, and computeScore reads that grid to
 * get the score. When the animated score crosses entries of scoreThresholds, advanceScore queues
 * unlocks, stage steps and the record state, and the player confirms them one by one in state 11.
 * saveState and loadState keep progress in one record with a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all methods share one set of fields and no object of this class is
 * needed.
 */
public final class LevelScreen {

    /**
     * Map ids passed to World.load, indexed by sizeIndex (getDifficulty minus 2), so sizeIndex
     * must stay within 0 to 5.
     */
    public static final int[] stageIndexes = new int[]{19, 20, 21, 22, 23, 24};
    /**
     * Cursor start cell, x then y, for each sizeIndex; enterLevel uses it only when not resuming.
     */
    public static final int[][] startCells = new int[][]{{17, 16}, {17, 16}, {17, 16}, {17, 16}, {17, 16}, {17, 16}};
    /**
     * Column 0 is the score to reach and column 1 is what crossing it queues: 1 a stage step that
     * holds the animated score at that value, 2 the next tile of unlockOrder, 3 the record state
     * that fixes the score at 17000, 0 nothing.
     */
    public static final int[][] scoreThresholds;
    public static boolean sessionActive = false;
    /**
     * One-time message flags, 20 slots, indexed by the flag argument of showMessage; they are
     * saved, so each message shows once per save.
     */
    public static boolean[] achievedFlags;
    /**
     * Value handed out by getMode: -1 after enterLevel, 2 on entering state 2 at level 1, and 1 on
     * entering state 6 before message 3 has been seen.
     */
    private static int pendingState;
    /**
     * State that finishTurn enters, chosen by enterLevel.
     */
    private static int pendingMode;
    /**
     * Current state number; update, paint, handleKey and syncSoftkeys all branch on it.
     */
    public static int gameState;
    /**
     * State stored by the key-9 command before it goes to state 1; -1 tells finishTurn to enter
     * pendingMode instead.
     */
    private static int nextState;
    /**
     * Set on entering state 2; the next enterLevel then recounts queueSize from the queue buffer
     * and decides whether a hint level is due.
     */
    private static boolean justEntered;
    /**
     * Set by chooseNextState on a hint level; update turns it into state 9 once the score count-up
     * is over.
     */
    private static boolean bonusQueued;
    /**
     * True on levels that are a nonzero multiple of 4; chooseNextState then goes through states 8
     * and 9, and drawHud shows frame 4 with the previous stage number.
     */
    private static boolean showHintNext;
    /**
     * When set, enterLevel skips rebuilding the level and resumes savedState.
     */
    public static boolean inTransition;
    public static int savedState;
    /**
     * Set after the last overlap card of state 13 is confirmed, so that an overlap result in state
     * 7 replaces the overlapped pieces instead of reopening state 13.
     */
    private static boolean animating;
    /**
     * Set on a confirm whose new score would pass the current stage; update clears it every call,
     * and while it is set paint hides the cards and menus for that frame.
     */
    private static boolean fading;
    private static boolean timerRunning;
    private static int timerRemaining;
    /**
     * Besides blocking keys, it hides cards and menus in paint and makes drawPieces move the last
     * placed piece.
     */
    private static boolean scoreAnimating;
    /**
     * Set when a dialog opens; the next key event closes the dialog instead of acting.
     */
    public static boolean pendingMessage;
    /**
     * True while a dialog is up; paint then holds the menu in place and hides the tabs during a
     * slide.
     */
    public static boolean messageShown;
    /**
     * Makes the next setState skip syncSoftkeys once; enterLevel sets it on the very first entry.
     */
    private static boolean skipDelay;
    /**
     * Set by enterLevel from level 80 on; the next move from state 9 or 10 to state 4 shows the
     * final rank.
     */
    private static boolean finalResultDue;
    /**
     * Saved; once set, the result dialog is not shown again and drawHud hides the level display.
     */
    private static boolean levelCleared;
    /**
     * Saved; set by a type-3 threshold. It fixes the score at 17000, hides the HUD and the
     * unpowered marks, and stops the score count-up.
     */
    private static boolean hasRecord;
    /**
     * Saved; computeRank multiplies it by levelThresholds, and drawHud shows level / 4 + 1 as the
     * stage and level % 4 as the frame.
     */
    public static int level;
    /**
     * Milliseconds spent in state 9, reset on entry; it drives the rank-list animation in paint.
     */
    private static int timeAccum;
    /**
     * Screen size, read in enterLevel; paint lays out every element from it.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Map size in cells, read from World. grid, gridCopy and cellData hold 1156 entries, so width
     * times height must not exceed that.
     */
    private static int gridWidth;
    private static int gridHeight;
    /**
     * A key waiting for handleKey. update handles it only when no count-up runs, and onKeyPressed
     * drops a new press while one is waiting.
     */
    private static boolean keyPending;
    /**
     * True between a press and its release; update uses it for held-key scrolling.
     */
    private static boolean keyHeld;
    private static boolean confirmPressed;
    private static boolean backPressed;
    private static int lastKey;
    /**
     * Set on every press; the next handleKey then treats a mapped key of 53 as a confirm once.
     */
    private static boolean keyWaiting;
    /**
     * Direction of the last arrow key per axis, -1, 0 or 1, used for held-key scrolling.
     */
    private static int stepDx;
    private static int stepDy;
    /**
     * Pixel offset added to the scroll while a key is held; each time it passes 17 px (one cell)
     * the cursor moves a cell.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Set 80 ms into a held key; from then on update moves the view 2 px per 20 ms.
     */
    private static boolean moveLocked;
    /**
     * Milliseconds of the current held-key phase.
     */
    private static int elapsed;
    /**
     * Display list handed to World.setObjects. It holds packed pieces in slot order rather than
     * pieces order, and type byte 255 marks a free slot.
     */
    private static int[] displayGrid;
    /**
     * Ground codes of the map, row by row, read by getCell.
     */
    private static byte[] cellTypes;
    /**
     * One int per map cell, built by applyEffect. Bits 0 to 10 and bits 11 to 21 are two bonus
     * fields capped at 2047. Bit 24 marks cells near a bonus piece, and bit 25 marks powered
     * cells.
     */
    private static int[] grid;
    /**
     * Scratch copy of grid, so previewMove can preview a placement without touching the real grid.
     */
    private static int[] gridCopy;
    /**
     * Index into stageIndexes and startCells, set by loadAssets.
     */
    private static int sizeIndex;
    /**
     * Saved; sizeIndex never drops below it, so the map only grows.
     */
    private static int maxSizeIndex;
    /**
     * Ground edits made in state 12, one short per cell at x + y * 34 and packed as enterLevel
     * unpacks them; they are saved and replayed on each fresh enterLevel.
     */
    private static short[] cellData;
    /**
     * Ground codes a piece may stand on. State 12 cycles a cell through them in this order, and
     * cellData stores the index, which fits in 3 bits.
     */
    private static final int[] tileCodes = new int[]{0, 55, 66, 63, 67, 70};
    /**
     * Cursor cell. A piece is placed with it as its lower-left cell, and its footprint grows right
     * and up from there.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Cursor position in pixels: cell times 17, the cell size.
     */
    private static int pixelX;
    private static int pixelY;
    /**
     * Pixel position where the 100 ms slide after an arrow key starts.
     */
    private static int startPixelX;
    private static int startPixelY;
    /**
     * Milliseconds since enterLevel, reset when a long rank name starts scrolling; it drives the
     * pulsing cursor, the arrows and the mark blink.
     */
    private static int totalElapsed;
    /**
     * Reset on every press; drives drawScrollingText, so long text starts its cycle again after
     * each key.
     */
    private static int totalTime;
    /**
     * Milliseconds in state 11, up to 2000, while the bonus sprite plays on the progress bar.
     */
    public static int bonusElapsed;
    private static boolean sliding;
    private static int slideTimer;
    /**
     * Short sideways kick of the item card or queue card after a left or right key; shakeTimer
     * counts 200 ms down and shakeLeft picks the side.
     */
    private static boolean shaking;
    private static int shakeTimer;
    private static boolean shakeLeft;
    /**
     * Counts down in state 11; paint blinks the current difficulty bar from it.
     */
    private static int blinkTimer;
    /**
     * Drives the bottom menu's slide from 0 to 200 ms; bannerTimer2 drives the item card's opening
     * and closing in bannerPhase 3.
     */
    private static int bannerTimer;
    private static int bannerTimer2;
    /**
     * True while the menu slides in and false while it slides out. At the end of a slide-out,
     * update picks the next bannerPhase and slides the menu in again.
     */
    private static boolean bannerRising;
    private static boolean bannerActive;
    /**
     * Which menu paint shows: 1 is the two-option menu of state 4, 2 the four categories of state
     * 5, and 3 the same with the item card of state 6.
     */
    private static int bannerPhase;
    /**
     * 40 particles; each has its position at an even index, in 8.8 fixed point, and its velocity
     * at the next odd index.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static Animation particles;
    private static boolean particlesActive;
    /**
     * Index in pieces of the piece under the cursor in states 8 and 12, or -1; drawOverlay draws
     * its gauge.
     */
    private static int cursorTile;
    private static final int[] levelThresholds;
    /**
     * tileTypeCount and range1Length to range3Length are the lengths of the tile-type ranges from
     * World. The flag arrays are indexed by type minus the first type of the matching range.
     */
    private static final int tileTypeCount = World.LAST_TILE - World.FIRST_TILE + 1;
    private static final int range2Length = World.RANGE2_LAST_TILE - World.RANGE2_FIRST_TILE + 1;
    private static final int range3Length = World.LAST_TILE - World.RANGE3_FIRST_TILE + 1;
    private static final int range1Length = World.RANGE1_LAST_TILE - World.FIRST_TILE + 1;
    /**
     * Tile type shown in state 6, recomputed by update from selectedCategory and selectedIndex;
     * getSelected hands it out.
     */
    private static int selectedTile;
    /**
     * Position in the current category's tile list. handleKey may push it one step out of range,
     * and update wraps it back.
     */
    private static int selectedIndex;
    /**
     * Indexed by type minus World.FIRST_TILE. A locked type shows spriteBlank and cannot be chosen
     * unless skipAll is set.
     */
    private static boolean[] unlockedTiles;
    /**
     * Order in which type-2 thresholds unlock tiles; the first unlockedCount entries are unlocked.
     */
    private static final int[] unlockOrder;
    /**
     * Set when an unlock in the matching effect range is queued. Each one swaps its category tab
     * for an animated glow sprite, and all are cleared on entering state 2.
     */
    private static boolean hasTypeA;
    private static boolean hasTypeE;
    private static boolean hasTypeF;
    private static boolean hasTypeG;
    /**
     * Saved; number of unlockOrder entries unlocked, starting at 1.
     */
    private static int unlockedCount;
    /**
     * Scratch flags for computeScore: which types of each range have at least one placed piece.
     */
    private static boolean[] range2Placed;
    private static boolean[] range1Placed;
    private static boolean[] range3Placed;
    /**
     * Per tile type minus World.FIRST_TILE: the values one of which is picked at random as
     * chosenPiece when that tile is confirmed in state 6.
     */
    private static final int[][] pieceLengths;
    // Piece encoding: x << 24 | y << 16 | type << 8 | value.
    private static int[] pieces;
    /**
     * Packed value of the last placed piece; drawPieces animates it, and setState uses its type
     * for first-time messages.
     */
    private static int lastPiece;
    /**
     * Per pieces index, set by computeScore: 1 when an earning piece keeps its full value, and 0
     * when it is halved for lack of power. drawOverlay blinks a mark on 0.
     */
    private static byte[] pieceFlags;
    /**
     * Saved; pieces 0 to pieceCount - 1 are placed and the rest are empty.
     */
    private static int pieceCount;
    /**
     * Packed pieces that a placement overlaps, filled by checkMove or by a confirm in state 12;
     * there is room for 9.
     */
    private static int[] hitPieces;
    private static int hitCount;
    /**
     * Which overlap card state 13 shows.
     */
    private static int hitIndex;
    /**
     * State that state 13 returns to; setState stores the state being left when it enters 13.
     */
    private static int nextAction;
    /**
     * Set when a type-1 threshold is crossed; at the end of the state 11 queue it leads to state
     * 3.
     */
    private static boolean needNextStage;
    public static int score;
    /**
     * Score the cursor spot would give, set by previewMove; drawHud compares it with score to pick
     * the up, down or idle sprite.
     */
    private static int displayScore;
    /**
     * prevScore and targetScore are the two ends of the count-up in update.
     */
    private static int prevScore;
    private static int targetScore;
    /**
     * Set once animScore reaches targetScore, and cleared whenever a new count-up starts.
     */
    private static boolean scoreSettled;
    /**
     * Animated score shown on the progress bar; getDifficulty also uses it when it is above score.
     */
    private static int animScore;
    /**
     * animScore of the previous frame, so advanceScore sees only the thresholds crossed since
     * then.
     */
    private static int lastScore;
    /**
     * Milliseconds into the current 700 ms count-up.
     */
    private static int scoreStep;
    /**
     * Segment ends for the progress bar and the steps of getDifficulty.
     */
    public static final int[] scoreBounds;
    /**
     * Rank names for state 9, indexed like rankIndex.
     */
    public static String[] levelNames;
    /**
     * Card text per tile type minus World.FIRST_TILE.
     */
    public static String[] tileHints;
    /**
     * Text id for the unlock card, indexed by the unlocked tile type itself, not minus FIRST_TILE.
     */
    public static final int[] unlockTextIds;
    /**
     * Tile types selectable in each category of state 6; categoryTiles2 belongs to category 2 and
     * categoryTiles3 to category 3.
     */
    public static final int[] categoryTiles0;
    public static final int[] categoryTiles1;
    public static final int[] categoryTiles3;
    public static final int[] categoryTiles2;
    /**
     * In state 4 it is 0 or 1, and confirm leads to state 5 or 12; in states 5 and 6 it is a
     * category from 0 to 3.
     */
    private static int selectedCategory;
    /**
     * Buffer given by setBuffer. It holds pieces still to place as type << 8 | value; queueSize
     * entries are in use.
     */
    private static int[] queue;
    private static int queueSize;
    /**
     * Entry of queue now shown or placed.
     */
    private static int queueIndex;
    /**
     * Value picked from pieceLengths; getChosen hands it out.
     */
    private static int chosenPiece;
    /**
     * Kind of the threshold entry now shown in state 11, as in column 1 of scoreThresholds.
     */
    private static int queueType;
    /**
     * scoreThresholds index whose position drawHud marks with the bonus sprite; 65535 lies beyond
     * every index, so nothing is marked.
     */
    private static int queueCursor;
    /**
     * Tile type that the current unlock entry unlocks.
     */
    private static int pendingType;
    /**
     * Kinds of the thresholds crossed at once, highest first; queueCount is how many are left.
     */
    private static int[] queueTypes;
    private static int queueCount;
    /**
     * Saved; every scoreThresholds entry below this index has already been handled.
     */
    private static int currentStage;
    /**
     * Step within a state 11 entry: 1 for the first dialog, 2 after its confirm, which shows the
     * tile card or the difficulty bars.
     */
    private static int phase;
    private static String[] categoryNames;
    private static String[] categoryNames2;
    private static Image wallImage;
    public static Image arrowImage;
    private static Animation spriteIdle;
    private static Animation spriteUp;
    private static Animation spriteDown;
    private static Animation spriteStars;
    private static Animation spriteHud;
    private static Animation spriteDot;
    private static Animation spriteFlag;
    private static Animation spriteIconA;
    private static Animation spriteIconB;
    public static Animation spriteBonus;
    public static Animation spriteLevel;
    private static Animation spriteTab3;
    private static Animation spriteTab2;
    private static Animation spriteTab1;
    private static Animation spriteTab0;
    private static Animation spriteType4;
    private static Animation spriteType3;
    private static Animation spriteType2;
    private static Animation spriteTypeC;
    private static Animation spriteTypeD;
    private static Animation spriteTypeE;
    private static Animation spriteTypeF;
    private static Animation spriteTypeG;
    private static Animation spriteTypeH;
    private static Animation spriteTypeI;
    private static Animation spriteTypeJ;
    private static Animation spriteTypeK;
    private static Animation spriteDigits;
    private static Animation spriteBlank;
    private static Animation spriteMark;
    /**
     * Saved; position in levelNames, from computeRank.
     */
    private static int rankIndex;
    private static int prevRankIndex;
    /**
     * Makes a long rank name restart its scroll only once, when the highlight first reaches it.
     */
    private static boolean labelScrolled;
    /**
     * Set by key 49 at the cheat prompt; every tile then counts as unlocked.
     */
    public static boolean skipAll;
    /**
     * Points added by keys 50 and 51 at the cheat prompt; computeScore adds them only while
     * World.cheatsEnabled is set.
     */
    private static int bonusPoints;
    /**
     * Set by key 48 when World.cheatsEnabled; the next key is then read as a cheat choice.
     */
    public static boolean bonusActive;

    static {
        unlockTextIds = new int[]{-1, 217, 218, -1, 222, 221, 219, 220, 223, 225, 224, 230, 232, 231, 233, 235, 234, 239,
                240, 236, 237, 238, 226, 227, 228, 229, 241, -1, 243, 242, 245, 244, 246, 247};
        scoreThresholds = new int[][]{{0, 0}, {5, 2}, {40, 1}, {50, 2}, {75, 2}, {120, 2}, {200, 2}, {250, 2},
                {300, 1}, {350, 2}, {450, 2}, {550, 2}, {650, 2}, {750, 2}, {900, 2}, {1100, 1}, {1400, 2}, {1800, 2},
                {2300, 2}, {2700, 2}, {3200, 2}, {3600, 1}, {3800, 2}, {4300, 2}, {4900, 2}, {5500, 2}, {6000, 2},
                {6500, 1}, {7000, 2}, {7600, 2}, {8400, 2}, {9200, 2}, {10000, 2}, {11000, 2}, {12000, 2}, {13500, 2},
                {15000, 2}, {17000, 3}, {47000, 0}, {57000, 0}, {67000, 0}};
        pieceLengths = new int[][]{{6, 5, 4}, {4, 5, 6}, {5, 4, 6}, {8, 9, 10, 11}, {10, 9, 8}, {11, 12, 14},
                {13, 7, 8, 10}, {32, 31, 31}, {15, 25, 27, 12}, {12, 14, 11}, {6, 8, 7}, {9, 10, 8}, {11, 12},
                {14, 11}, {27, 15, 25}, {15, 25, 27}, {25, 15, 27}, {32, 31, 31}, {32, 31, 31}, {31, 32, 31},
                {32, 31, 31}, {7, 13}, {9, 8}, {15, 25, 27}, {32, 31, 31}, {13, 4, 5, 6}, {4, 5, 6}, {7, 8, 9, 10},
                {7, 8, 9, 10}, {15, 25, 27}, {15, 27, 25}, {14, 12, 11}, {11, 12, 14}};
        unlockOrder = new int[]{
            World.GROUP0_TILE1, World.GROUP1_TILE1, World.GROUP0_TILE2, World.GROUP3_TILE1, World.GROUP1_TILE2,
            World.GROUP0_TILE3, World.GROUP1_TILE3, World.GROUP2_TILE1, World.GROUP1_TILE4, World.GROUP3_TILE2,
            World.GROUP2_TILE2, World.GROUP0_TILE4, World.GROUP1_TILE5, World.GROUP2_TILE3, World.GROUP0_TILE5,
            World.GROUP1_TILE6, World.GROUP2_TILE4, World.GROUP1_TILE7, World.GROUP2_TILE5, World.GROUP0_TILE6,
            World.GROUP3_TILE3, World.GROUP2_TILE6, World.GROUP1_TILE8, World.GROUP0_TILE7, World.GROUP1_TILE9,
            World.GROUP2_TILE7, World.GROUP3_TILE4, World.GROUP2_TILE8, World.GROUP0_TILE8, World.GROUP2_TILE9,
            World.GROUP2_TILE10, World.GROUP2_TILE11, World.EXTRA_TILE
        };
        categoryTiles0 = new int[]{World.GROUP0_TILE1, World.GROUP0_TILE2, World.GROUP0_TILE3, World.GROUP0_TILE4,
                World.GROUP0_TILE5, World.GROUP0_TILE6, World.GROUP0_TILE7, World.GROUP0_TILE8};
        categoryTiles1 = new int[]{World.GROUP1_TILE1, World.GROUP1_TILE2, World.GROUP1_TILE3, World.GROUP1_TILE4,
                World.GROUP1_TILE5, World.GROUP1_TILE6, World.GROUP1_TILE7, World.GROUP1_TILE8, World.GROUP1_TILE9};
        categoryTiles3 = new int[]{World.GROUP3_TILE1, World.GROUP3_TILE2, World.GROUP3_TILE3, World.GROUP3_TILE4};
        categoryTiles2 = new int[]{World.GROUP2_TILE1, World.GROUP2_TILE2, World.GROUP2_TILE3, World.GROUP2_TILE4,
                World.GROUP2_TILE5, World.GROUP2_TILE6, World.GROUP2_TILE7, World.GROUP2_TILE8, World.GROUP2_TILE9,
                World.GROUP2_TILE10, World.GROUP2_TILE11};
        // getDifficulty returns the index of the first entry above the score.
        scoreBounds = new int[]{0, 0, 40, 300, 1100, 3600, 6500, 17000, 99999999};
        // Per-level score multipliers for computeRank. Example: at level 2 the checks are 20, 40,
        // 60, and so on.
        levelThresholds = new int[]{10, 20, 30, 40, 50, 60, 80, 100, 120, 140, 160, 180, 200, 210, 220, 230, 240, 250,
                255, 260};
    }

    /**
     * Starts a new game: empties pieces and the one-time flags, unlocks only unlockOrder[0], and
     * zeroes scores and progress. It needs the arrays allocated by initResources.
     */
    public static final void resetState() {
        int i;
        for (i = 0; i < 300; i++) {
            // 65280 has a type byte of 255, the empty-slot marker that drawPieces and addToDisplay
            // test for.
            pieces[i] = 65280;
        }
        for (i = 0; i < tileTypeCount; i++) {
            unlockedTiles[i] = false;
        }
        for (i = 0; i < 20; i++) {
            achievedFlags[i] = false;
        }
        unlockedTiles[unlockOrder[0] - World.FIRST_TILE] = true;
        pieceCount = 0;
        score = 0;
        displayScore = 0;
        animScore = 0;
        targetScore = 0;
        prevScore = 0;
        level = 0;
        // One unlocked tile matches the single flag set above. currentStage 1 means no threshold
        // has been handled yet, since scoreTier never returns less than 1.
        unlockedCount = 1;
        currentStage = 1;
        maxSizeIndex = 0;
        sizeIndex = 0;
        // 19 is the last index of levelThresholds, which is the value computeRank gives when no
        // threshold is met.
        rankIndex = 19;
        bonusPoints = 0;
        hasTypeA = false;
        hasTypeF = false;
        hasTypeE = false;
        hasTypeG = false;
        hasRecord = false;
        levelCleared = false;
        inTransition = false;
        justEntered = false;
        sessionActive = false;
        // Clears every ground edit, so enterLevel replays none.
        for (i = 0; i < 1156; i++) {
            cellData[i] = 0;
        }
    }

    /**
     * Allocates every array and loads strings and sprites. It must run before resetState,
     * loadState, enterLevel or saveState, which all index these arrays. pieces and pieceFlags get
     * a 301st slot past the 300 used elsewhere.
     */
    public static final void initResources() {
        pieces = new int[301];
        pieceFlags = new byte[301];
        displayGrid = new int[300];
        hitPieces = new int[9];
        achievedFlags = new boolean[20];
        queueTypes = new int[40];
        grid = new int[1156];
        gridCopy = new int[1156];
        cellData = new short[1156];
        unlockedTiles = new boolean[tileTypeCount];
        range2Placed = new boolean[range2Length];
        range1Placed = new boolean[range1Length];
        range3Placed = new boolean[range3Length];
        maxSizeIndex = 0;
        currentStage = 1;
        loadStrings();
        spriteIdle = new Animation(Animation.loadData(131147), false);
        spriteStars = new Animation(Animation.loadData(262275), false);
        spriteUp = new Animation(Animation.loadData(131149), false);
        spriteDown = new Animation(Animation.loadData(131151), false);
        spriteHud = new Animation(Animation.loadData(196658), false);
        spriteDot = new Animation(Animation.loadData(196660), false);
        spriteFlag = new Animation(Animation.loadData(196686), false);
        spriteBonus = new Animation(Animation.loadData(196681), true);
        spriteLevel = new Animation(Animation.loadData(262277), true);
        spriteTab3 = new Animation(Animation.loadData(196708), false);
        spriteTab2 = new Animation(Animation.loadData(196691), false);
        spriteTab1 = new Animation(Animation.loadData(196688), false);
        spriteTab0 = new Animation(Animation.loadData(196698), false);
        spriteType4 = new Animation(Animation.loadData(196740), false);
        spriteType3 = new Animation(Animation.loadData(196736), false);
        spriteType2 = new Animation(Animation.loadData(262189), true);
        spriteTypeC = new Animation(Animation.loadData(196730), false);
        spriteTypeD = new Animation(Animation.loadData(196734), false);
        spriteTypeE = new Animation(Animation.loadData(262187), true);
        spriteTypeF = new Animation(Animation.loadData(196742), false);
        spriteTypeG = new Animation(Animation.loadData(196738), false);
        spriteTypeH = new Animation(Animation.loadData(262188), true);
        spriteTypeI = new Animation(Animation.loadData(196728), false);
        spriteTypeJ = new Animation(Animation.loadData(196732), false);
        spriteTypeK = new Animation(Animation.loadData(262186), true);
        spriteIconA = new Animation(Animation.loadData(262273), false);
        spriteIconB = new Animation(Animation.loadData(262271), false);
        spriteBlank = new Animation(Animation.loadData(131141), false);
        spriteDigits = new Animation(Animation.loadData(196664), true);
        spriteMark = new Animation(Animation.loadData(196613), false);
        justEntered = false;
        needNextStage = false;
        // Two ints per particle: position, then velocity.
        particleX = new int[80];
        particleY = new int[80];
        particles = new Animation(Animation.loadData(262226), false);
        hasTypeA = false;
        hasTypeF = false;
        hasTypeG = false;
        hasTypeE = false;
    }

    /**
     * Fills the text tables from App.getString: 20 rank names, three names for the state-4
     * options, four category names and one hint per tile type.
     */
    public static void loadStrings() {
        levelNames = new String[]{
            App.getString(79), App.getString(80), App.getString(81), App.getString(82),
            App.getString(83), App.getString(84), App.getString(85), App.getString(86),
            App.getString(87), App.getString(88), App.getString(89), App.getString(90),
            App.getString(91), App.getString(92), App.getString(93), App.getString(94),
            App.getString(95), App.getString(96), App.getString(97), App.getString(98)
        };
        // Entry 2 is empty, so that tile type's card shows no hint.
        tileHints = new String[]{
            App.getString(185), App.getString(186), "", App.getString(187), App.getString(188),
            App.getString(190), App.getString(189), App.getString(191), App.getString(192),
            App.getString(193), App.getString(194), App.getString(195), App.getString(196),
            App.getString(197), App.getString(198), App.getString(199), App.getString(200),
            App.getString(201), App.getString(202), App.getString(203), App.getString(204),
            App.getString(205), App.getString(206), App.getString(207), App.getString(208),
            App.getString(209), App.getString(210), App.getString(211), App.getString(212),
            App.getString(213), App.getString(214), App.getString(215), App.getString(216)
        };
        categoryNames = new String[]{App.getString(120), App.getString(121), App.getString(122)};
        categoryNames2 = new String[]{App.getString(129), App.getString(130), App.getString(131), App.getString(132)};
    }

    /**
     * Starts 40 particles at the centre of the given cell (17 px cells, plus 8 to the middle), at
     * angles 256 * i / 40 and with speed 128 plus World.random(256). Positions are stored shifted
     * left by 8 for sub-pixel motion.
     */
    private static void spawnBurst(int tileX, int tileY) {
        int i;
        int startX = tileX * 17 + 8;
        int startY = tileY * 17 + 8;
        for (i = 0; i < 40; i++) {
            int idx = i << 1;
            int angle = 256 * i / 40;
            int speed = 128 + World.random(256);
            int dx = World.sin(angle) * speed >> 8;
            int dy = World.cos(angle) * speed >> 8;
            particleX[idx] = startX << 8;
            particleY[idx] = startY << 8;
            particleX[idx + 1] = dx;
            particleY[idx + 1] = dy;
        }
        // Restarting the shared animation also restarts the burst's lifetime, which
        // updateParticles ends when the animation finishes.
        particles.setFrame(0);
    }

    /**
     * Moves each particle by velocity times dt, shifted right by 16 and then left by 4, in the 8.8
     * position units. Example: velocity 4096 over 32 ms gives 131072 >> 16 = 2, then 32, which is
     * one eighth of a pixel.
     */
    private static void updateParticles(int dt) {
        int i;
        for (i = 0; i < 40; i++) {
            int idx = i << 1;
            particleX[idx] += particleX[idx + 1] * dt >> 16 << 4;
            particleY[idx] += particleY[idx + 1] * dt >> 16 << 4;
        }
        particles.update(dt);
        if (particles.isFinished()) {
            particlesActive = false;
        }
    }

    /**
     * Converts from 8.8 fixed point to pixels, then to screen space by taking off the world
     * scroll; every particle is drawn with the same animation frame.
     */
    private static void drawParticles(Graphics graphics) {
        for (int i = 0; i < 40; i++) {
            int idx = i << 1;
            int x = (particleX[idx] >> 8) - World.scrollX;
            int y = (particleY[idx] >> 8) - World.scrollY;
            particles.draw(graphics, x, y);
        }
    }

    /**
     * With resume true, only the screen size, World and the scroll are refreshed and all level
     * state is kept. Otherwise it resets the cursor and timing, and unless inTransition is set it
     * picks the opening state for finishTurn and rebuilds the display list, grid and score from
     * pieces. Finally it replays the ground edits.
     */
    public static final void enterLevel(boolean resume) {
        if (!resume) {
            cursorX = startCells[sizeIndex][0];
            cursorY = startCells[sizeIndex][1];
            pixelX = cursorX * 17;
            pixelY = cursorY * 17;
        }
        screenWidth = App.getScreenWidth();
        screenHeight = App.getScreenHeight();
        World.init(1, resume);
        // Centres the view on the cursor cell, shifted by the held-key offset.
        World.scrollTo(pixelX - (screenWidth >> 1) + offsetX, pixelY - (screenHeight >> 1) + offsetY);
        if (resume) {
            return;
        }
        totalElapsed = 0;
        gridWidth = World.getWidth();
        gridHeight = World.getHeight();
        nextState = -1;
        cellTypes = World.getTiles();
        if (!inTransition) {
            int i;
            // Counts queue entries up to the first one with type byte 255, or up to the whole
            // buffer if none has it.
            if (justEntered) {
                queueSize = 0;
                if (queue != null) {
                    for (i = 0; i < queue.length; i++) {
                        if ((queue[i] >> 8 & 255) == 255) {
                            break;
                        }
                        queueSize++;
                    }
                }
                justEntered = false;
                // Every fourth level after 0 is a hint level: drawHud shows frame 4, and
                // chooseNextState goes through states 8 and 9.
                if (level % 4 == 0 && level > 0) {
                    showHintNext = true;
                } else {
                    showHintNext = false;
                }
            } else if (gameState != 3 && !inTransition) {
                showHintNext = false;
            }
            if (levelCleared) {
                showHintNext = false;
            }
            // Opening state: the first ever entry goes to 8 without a softkey update; otherwise
            // queued pieces go to 14, then pending threshold entries resume in 11, then a hint
            // level goes to 9. From level 80 on, until the level is cleared, state 9 wins over all
            // of these.
            needNextStage = false;
            pendingMode = 4;
            bannerPhase = 1;
            skipDelay = false;
            if (!achievedFlags[0]) {
                pendingMode = 8;
                skipDelay = true;
            } else if (queueSize > 0) {
                pendingMode = 14;
            } else if (queueCount > 0) {
                advanceQueue();
                pendingMode = 11;
            } else if (showHintNext) {
                pendingMode = 9;
            }
            if (level >= 80 && !levelCleared) {
                pendingMode = 9;
                finalResultDue = true;
            }
            // Rebuilds the display list from scratch in pieces order and clears pieceFlags, so
            // computeScore sets them afresh.
            for (i = 0; i < 300; i++) {
                displayGrid[i] = 65280;
                pieceFlags[i] = 0;
            }
            for (i = 0; i < pieceCount; i++) {
                addToDisplay(pieces[i]);
            }
            rebuildGrid(grid);
            // With no pieces the score is set to 0 without running computeScore, unless
            // World.cheatsEnabled is set.
            if (pieceCount <= 0 && !World.cheatsEnabled) {
                score = 0;
            } else {
                score = computeScore(grid);
                displayScore = score;
                animScore = score;
            }
            selectedCategory = 0;
            queueCursor = 65535;
            lastPiece = 0;
            bonusQueued = false;
            hitCount = 0;
            animating = false;
            cursorTile = -1;
            pendingState = -1;
            // Reapplies unlocks: unlockedTiles is not saved, but unlockedCount is.
            for (i = 0; i < unlockedCount; i++) {
                unlockedTiles[unlockOrder[i] - World.FIRST_TILE] = true;
            }
        } else {
            // Coming back from a transition resumes the state saved before it; the level contents
            // stayed in memory.
            inTransition = false;
            pendingMode = savedState;
        }
        // Replays the cells the player edited, each packed as type | x << 3 | y << 10.
        for (int i = 0; i < 1156; i++) {
            // All-zero entries are unused slots. An edit at cell 0,0 packs to its type alone, so
            // it is skipped as well.
            short packed = cellData[i];
            int type = packed >> 0 & 7;
            int gx = packed >> 3 & 63;
            int gy = packed >> 10 & 63;
            if (gx != 0 || gy != 0) {
                World.setTile(gx, gy, (byte) tileCodes[type]);
            }
        }
    }

    /**
     * Opens dialog textId once per flag: the flag is set on first use and saved, so later calls
     * with the same flag do nothing. pendingMessage and messageShown make the next key close the
     * dialog.
     */
    private static void showMessage(int flag, int textId, int param, Animation icon, int iconText) {
        if (!achievedFlags[flag]) {
            DCWind.showDialog(textId, param, icon, iconText, 1);
            achievedFlags[flag] = true;
            pendingMessage = true;
            messageShown = true;
        }
    }

    /**
     * When nextState is -1, as a non-resuming enterLevel leaves it, this enters pendingMode
     * through setState and may show first-time message 37. Otherwise it restores the state stored
     * by the key-9 command, assigning it directly so that setState's entry effects do not run
     * again.
     */
    public static final void finishTurn() {
        if (nextState == -1) {
            setState(pendingMode);
            showMessage(0, 37, -1, null, -1);
        } else {
            gameState = nextState;
        }
    }

    /**
     * Picks the map from the current difficulty, loads it along with the wall and arrow images,
     * and returns false if World.load or World.prepare fails. Example: score 500 gives difficulty
     * 4, sizeIndex 2 and map id 21, unless an earlier map was larger.
     */
    public static final boolean loadAssets() {
        sizeIndex = getDifficulty() - 2;
        // sizeIndex is kept at or above maxSizeIndex, and maxSizeIndex is raised to it, so the map
        // never shrinks.
        if (sizeIndex < maxSizeIndex) {
            sizeIndex = maxSizeIndex;
        }
        if (sizeIndex > maxSizeIndex) {
            maxSizeIndex = sizeIndex;
        }
        int mapId = stageIndexes[sizeIndex];
        if (!World.load(App.loadResource(131072), mapId)) {
            return false;
        }
        if (!World.prepare()) {
            return false;
        }
        wallImage = Animation.loadImage(131130, 0, 1);
        arrowImage = Animation.loadImage(131143, 0, 1);
        return true;
    }

    /**
     * Stores the piece in the first free slot and pushes the whole list to World. It needs a free
     * slot; the 300 slots match the 300 piece slots.
     */
    private static void addToDisplay(int piece) {
        // Finds the first empty slot (type byte 255).
        int idx = 0;
        while (idx < displayGrid.length) {
            if ((displayGrid[idx] >> 8 & 255) == 255) {
                break;
            }
            idx++;
        }
        displayGrid[idx] = piece;
        World.setObjects(displayGrid, null);
    }

    /**
     * Scores the placed pieces against a grid built by rebuildGrid, or by applyEffect on top of
     * it. Only earning pieces, types RANGE3_FIRST_TILE to LAST_TILE, add to the base. Pieces in
     * the three effect ranges mark their types for the variety bonuses. It also rewrites
     * pieceFlags. With hasRecord it returns 17000 and changes nothing.
     */
    private static int computeScore(int[] cells) {
        int baseScore = 0;
        int total;
        if (!hasRecord) {
            boolean hasSpecial = false;
            for (int i = 0; i < range2Length; i++) {
                range2Placed[i] = false;
            }
            for (int i = 0; i < range1Length; i++) {
                range1Placed[i] = false;
            }
            for (int i = 0; i < range3Length; i++) {
                range3Placed[i] = false;
            }
            for (int i = 0; i < pieceCount; i++) {
                pieceFlags[i] = 0;
                int piece = pieces[i];
                int cellType = piece >> 8 & 255;
                // A GROUP3_TILE4 piece adds one more 1/18 step to the total.
                if (cellType == World.GROUP3_TILE4) hasSpecial = true;
                int effectType = World.tileEffects[cellType];
                if (effectType >= 20 && effectType <= 23) range2Placed[cellType - World.RANGE2_FIRST_TILE] = true;
                if (effectType >= 2 && effectType <= 5) range3Placed[cellType - World.RANGE3_FIRST_TILE] = true;
                if (effectType >= 6 && effectType <= 15) range1Placed[cellType - World.FIRST_TILE] = true;
                // The footprint runs right from px and up from py, the same shape that applyEffect
                // and checkMove use.
                if (cellType >= World.RANGE3_FIRST_TILE && cellType <= World.LAST_TILE) {
                    pieceFlags[i] = 0;
                    int px = piece >> 24 & 255;
                    int py = piece >> 16 & 255;
                    int income = piece >> 0 & 255;
                    int w = World.tileFootprints[cellType << 1];
                    int h = World.tileFootprints[(cellType << 1) + 1];
                    int maxLow = 0;
                    int maxHigh = 0;
                    boolean halved = false;
                    boolean powered = false;
                    int bestNeighbor = 0;
                    int y = py;
                    while (y > py - h) {
                        int x = px;
                        while (x < px + w) {
                            int cell = cells[x + y * gridWidth];
                            int low = cell >> 0 & 2047;
                            int high = cell >> 11 & 2047;
                            boolean bit25 = (cell >> 25 & 1) == 1;
                            boolean bit24 = (cell >> 24 & 1) == 1;
                            // The best neighbour multiplier over all footprint cells is kept.
                            int near = countNeighbors(x, y);
                            if (near > bestNeighbor) bestNeighbor = near;
                            if (low > maxLow) maxLow = low;
                            if (high > maxHigh) maxHigh = high;
                            if (bit24) halved = true;
                            if (bit25) powered = true;
                            x++;
                        }
                        y--;
                    }
                    // Both bonus fields raise the income by that many percent. Example: income 40
                    // with fields 30 and 20 gives 40 * 150 / 100 = 60.
                    int value = income * (100 + maxLow + maxHigh) / 100;
                    // An earning piece with no powered cell is halved, except with effect 2;
                    // pieceFlags records which case held, for drawOverlay.
                    if (!powered && effectType != 2) {
                        pieceFlags[i] = 0;
                        value >>= 1;
                    } else {
                        pieceFlags[i] = 1;
                    }
                    // Any footprint cell with bit 24 halves the value again. Example: 60,
                    // unpowered and next to a bonus piece, becomes 30 and then 15.
                    if (halved) {
                        value >>= 1;
                    }
                    // bestNeighbor is 128, 166 or 192, so the shift by 7 gives 1, about 1.3 or 1.5
                    // times. Example: 30 * 192 >> 7 = 45.
                    baseScore += value * bestNeighbor >> 7;
                }
            }
            int range2Kinds = 0, range1Kinds = 0, range3Kinds = 0;
            for (int i = 0; i < range2Length; i++) {
                if (range2Placed[i]) range2Kinds++;
            }
            for (int i = 0; i < range3Length; i++) {
                if (range3Placed[i]) range3Kinds++;
            }
            for (int i = 0; i < range1Length; i++) {
                if (range1Placed[i]) range1Kinds++;
            }
            // Each distinct range-2 type adds 1/11 of the base. Example: base 1100 with 2 types
            // gives 13 * 1100 / 11 - 1100 = 200.
            int range2Bonus = (11 + range2Kinds) * baseScore / 11 - baseScore;
            // Each distinct range-1 or range-3 type, and the special piece, adds 1/18 of the base.
            // Example: base 1800 with two range-1 types and one range-3 type gives 21 * 1800 / 18
            // = 2100, plus the range-2 bonus.
            total = (18 + range1Kinds + range3Kinds + (hasSpecial ? 1 : 0)) * baseScore / 18 + range2Bonus;
            if (World.cheatsEnabled) {
                total += bonusPoints;
            }
        } else {
            total = 17000;
        }
        return total;
    }

    /**
     * Adds one piece's effect to cells. Only effects 6 to 23 with a falloff other than 3 do
     * anything: 6 to 15 add to bits 0 to 10, 20 to 23 add to bits 11 to 21, and 16 to 19 set bit
     * 25. Each footprint cell reaches every cell within the radius, so a cell near several
     * footprint cells gets the amount once for each of them.
     */
    private static void applyEffect(int piece, int[] cells) {
        int type = piece >> 8 & 255;
        int effect = World.tileEffects[type];
        if (effect < 6 || effect > 23) return;
        int strength = piece >> 0 & 255;
        int px = piece >> 24 & 255;
        int py = piece >> 16 & 255;
        int w = World.tileFootprints[type << 1];
        int h = World.tileFootprints[(type << 1) + 1];
        // tileStats column 1 is the radius and column 2 the falloff; column 0 is the full value
        // that drawGauge and drawPieces use.
        int radius = World.tileStats[type][1];
        int falloff = World.tileStats[type][2];
        if (falloff == 3) return;
        // The area the effect can reach.
        int x1 = px - radius - 1;
        int x2 = px + radius + 1 + w;
        int y1 = py - radius - 1 - h;
        int y2 = py + radius + 1;
        if (x1 < 0) x1 = 0;
        if (y1 < 0) y1 = 0;
        if (x2 > gridWidth) x2 = gridWidth;
        if (y2 > gridHeight) y2 = gridHeight;
        for (int y = y1; y < y2; y++) {
            for (int x = x1; x < x2; x++) {
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        int dx = x - px - col;
                        int dy = y - py + row;
                        // Circle test around this footprint cell; dy adds row because the
                        // footprint's rows lie above py.
                        if (dx * dx + dy * dy <= radius * radius) {
                            int ig = x + y * gridWidth;
                            int val = cells[ig];
                            int dist = World.distance(dx, dy) - 1;
                            int amount = strength;
                            // Falloff 1 lowers the amount linearly with distance. Example:
                            // strength 40, radius 4 and dist 2 give 40 - 80 / 4 = 20.
                            if (falloff == 1) {
                                amount = strength - strength * dist / radius;
                            }
                            if (effect >= 6 && effect <= 15) {
                                int cur = val >> 0 & 2047;
                                int cap = 2047;
                                // XOR with the field's own value clears it before the capped sum
                                // is written back.
                                val = val ^ cur << 0;
                                cur += amount;
                                if (cur >= cap) cur = cap;
                                val |= cur << 0;
                            } else if (effect >= 20 && effect <= 23) {
                                int cur = val >> 11 & 2047;
                                int cap = 2047;
                                val = val ^ cur << 11;
                                cur += amount;
                                if (cur >= cap) cur = cap;
                                val |= cur << 11;
                            } else if (effect >= 16 && effect <= 19) {
                                // Bit 25 is the power flag that keeps an earning piece from being
                                // halved in computeScore.
                                val |= 1 << 25;
                            }
                            cells[ig] = val;
                        }
                    }
                }
            }
        }
        // Marks the ring one cell round the piece itself.
        int ax1 = px - 1;
        int ax2 = px + (w - 1) + 2;
        int ay1 = py - 1 - (h - 1);
        int ay2 = py + 2;
        if (ax1 < 0) ax1 = 0;
        if (ay1 < 0) ay1 = 0;
        if (ax2 > gridWidth) ax2 = gridWidth;
        if (ay2 > gridHeight) ay2 = gridHeight;
        for (int y = ay1; y < ay2; y++) {
            for (int x = ax1; x < ax2; x++) {
                int ig = x + y * gridWidth;
                int val = cells[ig];
                // Bit 24 makes computeScore halve any earning piece with a cell in this area; the
                // area also covers the bonus piece's own cells.
                val |= 1 << 24;
                cells[ig] = val;
            }
        }
    }

    /**
     * Recomputes the whole grid from every placed piece, so it must run after a removal. An
     * addition can call applyEffect alone instead, since effects only add, and the capped sums do
     * not depend on order.
     */
    private static void rebuildGrid(int[] cells) {
        for (int i = 0; i < gridWidth * gridHeight; i++) {
            cells[i] = 0;
        }
        for (int i = 0; i < pieceCount; i++) {
            applyEffect(pieces[i], cells);
        }
    }

    /**
     * Appends a piece at the cursor with the type and value of the current queue entry, whose low
     * 16 bits hold type << 8 | value. It does not touch displayGrid or the queue.
     */
    private static int placePiece() {
        pieceCount++;
        int idx = pieceCount - 1;
        int val = 0;
        val += cursorX << 24;
        val += cursorY << 16;
        val += queue[queueIndex] & 65535;
        pieces[idx] = val;
        return val;
    }

    /**
     * Because the last piece moves into the gap, other indices change, and callers look each piece
     * up again with indexOfPiece. The first display slot holding the same packed value is freed.
     * The vacated slot gets -1, whose type byte is also 255.
     */
    private static int removePiece(int index) {
        int val = pieces[index];
        int last = pieceCount - 1;
        // The last piece fills the gap.
        pieces[index] = pieces[last];
        pieces[last] = -1;
        pieceCount--;
        for (int i = 0; i < displayGrid.length; i++) {
            if (displayGrid[i] == val) {
                displayGrid[i] = 0xff00;
                World.setObjects(displayGrid, null);
                break;
            }
        }
        return val;
    }

    /**
     * Linear search by packed value; returns -1 if the piece is absent.
     */
    private static int indexOfPiece(int piece) {
        int i = 0;
        while (i < pieceCount) {
            if (pieces[i] == piece) {
                return i;
            }
            i++;
        }
        return -1;
    }

    // Returns 1: can be placed, 2: the ground does not allow it, 3: overlaps pieces already placed.
    private static final int checkMove() {
        // Tests the current queue entry at the cursor. The ground test runs first, so a spot that
        // is both on bad ground and overlapping reports 2. Overlapped pieces are gathered in
        // hitPieces for processAction and state 13.
        int val = queue[queueIndex];
        int cellType = val >> 8 & 255;
        int w = World.tileFootprints[cellType << 1];
        int h = World.tileFootprints[(cellType << 1) + 1];
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                // A footprint cell off the map can't be built on.
                int cell = cursorX + j < gridWidth && cursorY - i >= 0 ? getCell(cursorX + j, cursorY - i) : -1;
                boolean flag = false;
                for (int k = 0; k < tileCodes.length; k++) {
                    if (cell == tileCodes[k]) {
                        flag = true;
                    }
                }
                if (!flag) {
                    return 2;
                }
            }
        }
        hitCount = 0;
        hitIndex = 0;
        // Overlap check against every piece.
        for (int i = 0; i < pieceCount; i++) {
            int c = pieces[i];
            int x = c >> 24 & 255;
            int y = c >> 16 & 255;
            int type = c >> 8 & 255;
            int w2 = World.tileFootprints[type << 1];
            int h2 = World.tileFootprints[(type << 1) + 1];
            // Rectangles overlap when they meet on both axes; on y each footprint extends upward
            // from its anchor row.
            boolean collision = (cursorX + w > x) && (cursorX < x + w2)
                              && (cursorY - h < y) && (cursorY > y - h2);
            if (collision) {
                hitPieces[hitCount] = c;
                hitCount++;
            }
        }
        if (hitCount > 0) return 3;
        return 1;
    }

    /**
     * Returns the index in pieces of the piece whose footprint covers cell x, y, or -1. The
     * footprint spans px to px + w - 1 and py - h + 1 to py, and the first match in pieces order
     * wins.
     */
    private static int pieceAt(int x, int y) {
        for (int i = 0; i < pieceCount; i++) {
            int px = pieces[i] >> 24 & 255;
            int ptype = pieces[i] >> 8 & 255;
            int w = World.tileFootprints[ptype << 1] - 1;
            if (x >= px && x <= px + w) {
                int ph = pieces[i] >> 16 & 255;
                int h = World.tileFootprints[(ptype << 1) + 1] - 1;
                if (y <= ph && y >= ph - h) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Clamps to the map edge instead of failing, so a cell off the map reads the nearest edge
     * cell; checkMove tests the bounds itself before calling.
     */
    private static final int getCell(int x, int y) {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x >= gridWidth) x = gridWidth - 1;
        if (y >= gridHeight) y = gridHeight - 1;
        return cellTypes[x + y * gridWidth];
    }

    /**
     * Gives computeScore's neighbour multiplier from the nearest ground cell with a code from 24
     * to 53, measured as the larger of the x and y distances. The scan covers c - 2 to c + 1 on
     * each axis, without the centre, and 128 means no match.
     */
    private static final int countNeighbors(int cx, int cy) {
        int minDist = 255;
        int y = cy - 2;
        while (y < cy + 2) {
            int x = cx - 2;
            while (x < cx + 2) {
                if (x != cx || y != cy) {
                    int cell = getCell(x, y);
                    if (cell >= 24 && cell <= 53) {
                        int dx = Math.abs(cx - x);
                        int dy = Math.abs(cy - y);
                        int dist = Math.max(dx, dy);
                        minDist = Math.min(minDist, dist);
                    }
                }
                x++;
            }
            y++;
        }
        // The bonus follows the smallest distance.
        if (minDist == 1) return 192;
        if (minDist == 2) return 166;
        return 128;
    }

    /**
     * Drops the current queue entry by moving the last entry into its slot, then resets queueIndex
     * to 0. Returns 3 when the queue is now empty, and 1 otherwise. It needs queueSize to be at
     * least 1.
     */
    private static int popStack() {
        queueSize--;
        if (queueSize == 0) {
            queueIndex = 0;
            return 3;
        }
        queue[queueIndex] = queue[queueSize];
        queueIndex = 0;
        return 1;
    }

    /**
     * Carries out checkMove's result. 2 does nothing and returns 0. 3 first removes each
     * overlapped piece, looking its index up again since removal moves pieces, and rebuilds the
     * grid. 1 and 3 then place and show the piece and drop it from the queue, returning popStack's
     * result. The caller must still apply the new piece's effect and rescore.
     */
    private static int processAction(int action) {
        int result = 0;
        if (action == 2) return 0;
        if (action == 3) {
            for (int i = 0; i < hitCount; i++) {
                int idx = indexOfPiece(hitPieces[i]);
                removePiece(idx);
            }
            rebuildGrid(grid);
            lastPiece = placePiece();
            addToDisplay(lastPiece);
            result = popStack();
        }
        if (action == 1) {
            lastPiece = placePiece();
            addToDisplay(lastPiece);
            result = popStack();
        }
        return result;
    }

    /**
     * Drops the current queue entry without placing it; update uses the result to pick state 4 or
     * state 14.
     */
    private static int nextStep() {
        return popStack();
    }

    /**
     * Records input for update. Type 0 is a press and type 1 a release, as keyHeld shows, and type
     * 3 is a command key. Most keys are only stored in lastKey with keyPending for handleKey; a
     * few commands change state right here.
     */
    public static final void onKeyPressed(int key, int type) {
        if (type == 0) {
            totalTime = 0;
            keyWaiting = true;
            // While the cheat prompt is open, a press closes it and the key is kept as the cheat
            // choice.
            if (messageShown && bonusActive) {
                messageShown = false;
                syncSoftkeys();
                keyPending = true;
                lastKey = key;
                return;
            }
            // A press that closes a pending dialog is used up, except in states 10 and 11, where
            // it also counts as input.
            if (pendingMessage) {
                pendingMessage = false;
                messageShown = false;
                syncSoftkeys();
                if (gameState == 11 || gameState == 10) {
                    keyPending = true;
                    lastKey = key;
                    return;
                }
            } else {
                keyHeld = true;
                elapsed = 0;
                moveLocked = false;
                // Only one key waits at a time; a second press before update handles the first is
                // dropped.
                if (!keyPending) {
                    keyPending = true;
                    lastKey = key;
                    return;
                }
            }
        } else if (type == 1) {
            keyHeld = false;
            moveLocked = false;
            // On release, the preview score is refreshed for the cursor's new cell, unless the
            // mapped key is 53.
            if (App.mapKey(key) != 53) {
                previewMove();
                return;
            }
        } else if (type == 3) {
            if (messageShown) {
                messageShown = false;
                pendingMessage = false;
                syncSoftkeys();
                if (gameState == 11 || gameState == 10) {
                    keyPending = true;
                    lastKey = key;
                    return;
                }
            } else if (pendingMessage) {
                pendingMessage = false;
                messageShown = false;
                syncSoftkeys();
                if (gameState == 11 || gameState == 10) {
                    keyPending = true;
                    lastKey = key;
                    return;
                }
            } else {
                // Command keys 1, 104, 0, 11, 103 and 101 are queued for handleKey, which reads 11
                // as back and the others as confirm.
                if (key == 1 || key == 104) {
                    keyPending = true;
                    lastKey = key;
                }
                if (key == 0) {
                    keyPending = true;
                    lastKey = key;
                }
                if (key == 11) {
                    keyPending = true;
                    lastKey = key;
                }
                if (key == 103 || key == 101) {
                    keyPending = true;
                    lastKey = key;
                    return;
                }
                // Key 9 stores the current state in nextState before going to state 1, so
                // finishTurn can return to it.
                if (key == 9) {
                    nextState = gameState;
                    setState(1);
                    return;
                }
                if (key == 100) {
                    setState(4);
                    return;
                }
                // Key 102 skips the current queue entry: state 4 when the queue is now empty,
                // otherwise state 14 for the next entry.
                if (key == 102) {
                    int act = popStack();
                    if (act == 3) {
                        setState(4);
                        return;
                    }
                    setState(14);
                    return;
                }
                if (key == 100) {
                    setState(4);
                    return;
                }
                // Key 5 steps back: 5 goes to 4, 6 to 5, 12 to 4, and any other state to 8.
                if (key == 5) {
                    if (gameState == 5) {
                        setState(4);
                        return;
                    }
                    if (gameState == 6) {
                        setState(5);
                        return;
                    }
                    if (gameState == 12) {
                        setState(4);
                        return;
                    }
                    setState(8);
                }
            }
        }
    }

    /**
     * Drops any waiting key and stops held-key scrolling; setState calls it so that no input
     * carries into a new state.
     */
    public static final void clearFlags() {
        keyHeld = false;
        moveLocked = false;
        keyPending = false;
    }

    /**
     * Runs exit effects for the old state and entry effects for the new one: saving, one-time
     * messages, menu and card animations, and result dialogs. gameState is assigned only after
     * these, so checks on gameState inside them still see the old state. It ends by updating
     * softkeys and music and clearing input.
     */
    private static void setState(int next) {
        // Leaving state 11 saves the progress made by the threshold queue.
        if (gameState == 11) {
            saveState();
        }
        if (gameState == 9) {
            showHintNext = false;
        }
        // Entering state 2 clears the tab glows, saves, and makes the next enterLevel recount the
        // queue; at level 1 getMode then reports 2.
        if (next == 2) {
            hasTypeF = false;
            hasTypeE = false;
            hasTypeG = false;
            hasTypeA = false;
            saveState();
            justEntered = true;
            World.editing = false;
            if (level == 1) {
                pendingState = 2;
            }
        }
        if (next == 1) {
            saveState();
        }
        if (next == 11) {
            bonusElapsed = 0;
        }
        // Leaving state 9 or 10 for 4 is where the level result appears. rankIndex 0 means every
        // threshold in levelThresholds was met. levelCleared makes sure this result is shown only
        // once and is saved.
        if ((gameState == 10 || gameState == 9) && next == 4) {
            showMessage(10, 49, -1, null, -1);
            if (rankIndex == 0 && !levelCleared) {
                DCWind.showDialog(183, -1, null, -1, 1);
                pendingMessage = true;
                finalResultDue = false;
                levelCleared = true;
                messageShown = true;
                saveState();
            }
            // From level 80 on, the final rank is shown once: dialog 183 at rank 0, otherwise text
            // 184 filled in with the rank's name.
            if (finalResultDue && !levelCleared) {
                if (rankIndex == 0) {
                    DCWind.showDialog(183, -1, null, -1, 1);
                } else {
                    DCWind.showDialog(-1, -1, null, -1, 1);
                    String template = App.getString(184);
                    String msg = App.format(template, new String[]{levelNames[rankIndex]});
                    DCWind.showMessage(msg, false);
                }
                pendingMessage = true;
                finalResultDue = false;
                levelCleared = true;
                messageShown = true;
            }
        }
        if (next == 13) {
            nextAction = gameState;
        }
        // Entering the rank list resets its clock and computes the new rank, keeping the old one
        // in prevRankIndex for the animation.
        if (next == 9) {
            timeAccum = 0;
            bonusQueued = false;
            labelScrolled = false;
            computeRank();
        }
        if (next == 4) {
            saveState();
            // State 4 has only two options, so a category of 2 or 3 left over from state 5 is
            // clamped to 1.
            if (selectedCategory > 1) selectedCategory = 1;
            // Message 52 is shown once a GROUP1_TILE1 piece is on the map, and only after message
            // 1.
            if (!achievedFlags[18] && achievedFlags[1]) {
                int i = 0;
                while (i < 300) {
                    int type = pieces[i] >> 8 & 255;
                    if (type == World.GROUP1_TILE1) {
                        showMessage(18, 52, -1, null, -1);
                        break;
                    }
                    i++;
                }
            }
            showMessage(1, 38, -1, null, -1);
            // Coming from state 5, the menu first slides out and update then switches it to phase
            // 1; from anywhere else it is set to phase 1 and slides in.
            if (gameState == 5) {
                bannerRising = false;
                bannerTimer = 0;
            } else {
                bannerPhase = 1;
                bannerRising = true;
            }
            bannerActive = true;
            displayScore = score;
        }
        if (next == 5) {
            showMessage(2, 39, -1, null, -1);
            // Message 46 is only offered once a second tile is unlocked.
            if (unlockedCount >= 2) {
                showMessage(8, 46, -1, null, -1);
            }
            bannerTimer = 0;
            // Coming back from the item card, the menu stays put and bannerTimer2 restarts the
            // card's closing animation.
            if (gameState == 6) {
                bannerRising = false;
                bannerActive = false;
                bannerTimer2 = 0;
            } else {
                bannerRising = false;
                bannerActive = true;
            }
            if (gameState == 4) {
                bannerTimer2 = 0;
            }
        }
        if (next == 12) {
            showMessage(19, 78, -1, null, -1);
        }
        // Entering the item card: getMode reports 1 until message 3 has been seen, and the card
        // opens over 200 ms of bannerTimer2.
        if (next == 6) {
            if (!achievedFlags[3]) {
                pendingState = 1;
            }
            showMessage(3, 40, -1, null, -1);
            bannerRising = true;
            bannerPhase = 3;
            bannerTimer = 0;
            bannerActive = true;
            bannerTimer2 = 0;
        }
        if (next == 14) {
            showMessage(4, 42, -1, null, -1);
        }
        if (next == 7) {
            showMessage(5, 43, -1, null, -1);
        }
        // First-time messages keyed to the type and effect of the last placed piece.
        if (next == 14 || next == 4) {
            int type = lastPiece >> 8 & 255;
            int effect = World.tileEffects[type];
            if (type == World.GROUP0_TILE2) {
                showMessage(14, 50, -1, null, -1);
            }
            if (type == World.GROUP1_TILE1) {
                showMessage(9, 48, -1, null, -1);
            }
            if (effect >= 20 && effect <= 23) {
                showMessage(17, 51, -1, null, -1);
            }
        }
        gameState = next;
        // Softkeys wait while a dialog is pending, and skipDelay skips them once on the first
        // entry.
        if (!pendingMessage) {
            if (skipDelay) {
                skipDelay = false;
            } else {
                syncSoftkeys();
            }
        }
        DCWind.updateMusic();
        clearFlags();
    }

    private static void addTime(int dt) {
        timeAccum += dt;
    }

    /**
     * Returns the index of the first scoreThresholds entry above value, from 1 up to the length
     * minus 2. Example: 45 gives 3, since 50 is the first threshold above it; 0 gives 1; anything
     * from 17000 gives 39.
     */
    private static int scoreTier(int value) {
        int tier = 0;
        int i = 1;
        while (i < scoreThresholds.length - 1) {
            tier = i;
            if (value < scoreThresholds[i][0]) break;
            i++;
        }
        return tier;
    }

    private static void advanceQueue() {
        // Reads the entry at the current queueCount, moves the bar marker one threshold down, and
        // for an unlock takes the next tile of unlockOrder.
        queueType = queueTypes[queueCount];
        queueCursor--;
        if (queueType == 2) {
            pendingType = unlockOrder[unlockedCount];
            unlockedCount++;
            DCWind.showDialog(179, -1, null, -1, 1);
            messageShown = true;
        }
        if (queueType == 3) {
            DCWind.showDialog(258, -1, null, -1, 1);
            messageShown = true;
        }
        phase = 1;
        // Record entries start in phase 2, so one confirm moves on.
        if (queueType == 3) phase = 2;
        syncSoftkeys();
    }

    /**
     * Checks whether going from score from to score to crosses scoreThresholds entries not yet
     * handled. If so, it queues them, flags the tab glows, opens the first dialog and enters state
     * 11. It returns to, or the lowest stage-step threshold crossed, so the count-up stops there.
     * Example: 30 to 60 with currentStage 2 gives tiers 2 and 4, so it queues index 3 (50, an
     * unlock) and index 2 (40, a stage step), shows the unlock first, returns 40 and sets
     * currentStage to 4.
     */
    private static int advanceScore(int from, int to) {
        int newB = to;
        int oldTier = scoreTier(from);
        int newTier = scoreTier(to);
        if (newTier <= oldTier) {
            return newB;
        }
        // The score moved up a tier: count the queue entries to handle.
        queueCount = newTier - currentStage;
        // Thresholds below currentStage were handled before, so crossing them again queues
        // nothing.
        if (queueCount <= 0) {
            return newB;
        }
        // Unlock entries only look ahead in unlockOrder here; unlockedCount advances as each
        // unlock dialog opens.
        int idx = unlockedCount;
        int i = 0;
        while (i < queueCount) {
            queueTypes[i] = scoreThresholds[newTier - i - 1][1];
            if (queueTypes[i] == 2) {
                int type = unlockOrder[idx];
                idx++;
                int effectType = World.tileEffects[type];
                if (effectType >= 2 && effectType <= 5) hasTypeA = true;
                if (effectType >= 16 && effectType <= 19) hasTypeF = true;
                if (effectType >= 20 && effectType <= 23) hasTypeG = true;
                if (effectType >= 6 && effectType <= 15) hasTypeE = true;
            } else if (queueTypes[i] == 1) {
                newB = scoreThresholds[newTier - i - 1][0];
                needNextStage = true;
            } else if (queueTypes[i] == 3) {
                hasRecord = true;
            }
            i++;
        }
        // The first dialog is for queueTypes[0], the highest threshold crossed.
        queueType = queueTypes[0];
        queueCursor = newTier - 1;
        if (queueType == 2) {
            pendingType = unlockOrder[unlockedCount];
            confirmPressed = false;
            DCWind.showDialog(179, -1, spriteIconB, -1, 1);
            messageShown = true;
            unlockedCount++;
        }
        if (queueType == 1) {
            confirmPressed = false;
            DCWind.showDialog(181, -1, spriteIconA, -1, 1);
            messageShown = true;
        }
        if (queueType == 3) {
            confirmPressed = false;
            DCWind.showDialog(258, -1, null, -1, 1);
            messageShown = true;
        }
        // pendingMessage is set before setState, so softkeys are not refreshed while the dialog
        // shows; currentStage is raised only after state 11 is entered.
        pendingMessage = true;
        setState(11);
        currentStage = newTier;
        phase = 1;
        if (queueType == 3) phase = 2;
        return newB;
    }

    /**
     * Advances the screen by dt milliseconds and returns the state. Each call runs timers,
     * particles and wear sprites, the menu slide, held-key scrolling and the score count-up with
     * its threshold checks. Then it handles the waiting key if no count-up runs, followed by
     * scrolling and per-state upkeep.
     */
    public static final int update(int dt) {
        totalElapsed += dt;
        totalTime += dt;
        if (timerRunning) {
            timerRemaining -= dt;
            if (timerRemaining < 0) timerRunning = false;
        }
        if (particlesActive) updateParticles(dt);
        int i = 0;
        while (i < World.wearSprites.length) {
            World.wearSprites[i].update(dt);
            i++;
        }
        if (bannerPhase == 3) bannerTimer2 += dt;
        // A slide-in ends at 200 ms and stops the menu. A slide-out that reaches 200 ms instead
        // switches bannerPhase to match gameState and starts a slide-in.
        if (bannerActive) {
            if (bannerRising) {
                if (bannerTimer < 200) bannerTimer += dt;
                else {
                    bannerTimer = 200;
                    bannerActive = false;
                }
            } else {
                if (bannerTimer < 200) bannerTimer += dt;
                else {
                    bannerTimer = 0;
                    bannerRising = true;
                    if (bannerPhase == 1 && gameState == 5) bannerPhase = 2;
                    else if (bannerPhase == 2 && gameState == 6) bannerPhase = 3;
                    else if (bannerPhase == 2 && gameState == 4) bannerPhase = 1;
                    else if (bannerPhase == 3 && gameState == 5) bannerPhase = 2;
                    else if (bannerPhase == 3 && gameState == 4) bannerPhase = 1;
                }
            }
        }
        // Held key: scrolling starts after 80 ms, then each full 20 ms moves the view 2 px along
        // the last direction, and leftover milliseconds carry over. Example: 50 ms gives 2 steps,
        // 4 px, with 10 ms left.
        if (keyHeld) {
            elapsed += dt;
            if (elapsed > 80 && !moveLocked) {
                moveLocked = true;
                elapsed = 0;
            } else {
                int speed;
                if (moveLocked && (speed = elapsed / 20) > 0) {
                    elapsed -= speed * 20;
                    offsetX += stepDx * 2 * speed;
                    offsetY += stepDy * 2 * speed;
                    // Each 17 px of offset moves the cursor one cell, wrapping at the map edge.
                    if (offsetX > 17) {
                        offsetX -= 17;
                        cursorX++;
                        if (cursorX > gridWidth - 1) cursorX -= gridWidth;
                    }
                    if (offsetX < -17) {
                        offsetX += 17;
                        cursorX--;
                        if (cursorX < 0) cursorX += gridWidth;
                    }
                    if (offsetY > 17) {
                        offsetY -= 17;
                        cursorY++;
                        if (cursorY > gridHeight - 1) cursorY -= gridHeight;
                    }
                    if (offsetY < -17) {
                        offsetY += 17;
                        cursorY--;
                        if (cursorY < 0) cursorY += gridHeight;
                    }
                    pixelX = cursorX * 17;
                    pixelY = cursorY * 17;
                    if (gameState == 8 || gameState == 12) {
                        updateCursorTile();
                    }
                }
            }
        }
        scoreAnimating = true;
        // Animates animScore from prevScore to targetScore linearly over 700 ms. Example: 100 to
        // 170 at 350 ms gives 135. advanceScore may hold it at a stage threshold. scoreAnimating
        // blocks key handling while the animation runs.
        if (animScore <= targetScore && !scoreSettled && !hasRecord) {
            if (animScore == targetScore) scoreSettled = true;
            // In state 11 the count-up pauses at the threshold while the bonus sprite plays for up
            // to 2 s.
            if (gameState != 11) {
                scoreAnimating = true;
                scoreStep += dt;
                if (scoreStep > 700) scoreStep = 700;
                animScore = prevScore + (targetScore - prevScore) * scoreStep / 700;
                // advanceScore gets the previous frame's value, so only thresholds crossed in this
                // frame are queued.
                animScore = advanceScore(lastScore, animScore);
                advanceScore(lastScore, animScore);
                lastScore = animScore;
            } else {
                scoreAnimating = false;
                if (bonusElapsed < 2000) {
                    bonusElapsed += dt;
                    spriteBonus.update(dt);
                }
            }
        } else {
            // Once settled, after a drop, or with hasRecord, the score is shown straight away.
            // advanceScore from 0 still queues any threshold above currentStage.
            scoreAnimating = false;
            advanceScore(0, score);
            animScore = score;
            targetScore = score;
        }
        fading = false;
        // A hint level waits for the count-up to end and for a first threshold dialog to close
        // before the rank list opens.
        if (bonusQueued && !scoreAnimating && phase != 1) {
            bonusQueued = false;
            setState(9);
        }
        if (hasTypeA) spriteTypeK.update(dt);
        if (hasTypeF) spriteType2.update(dt);
        if (hasTypeG) spriteTypeE.update(dt);
        if (hasTypeE) spriteTypeH.update(dt);
        if (keyPending && !scoreAnimating) {
            handleKey();
            if (confirmPressed && !timerRunning) {
                if (gameState == 11) {
                    confirmPressed = false;
                    backPressed = false;
                    // For an unlock, the first confirm shows the unlocked tile with its text. For
                    // a stage step it moves on to the difficulty bars. Any other confirm ends the
                    // entry.
                    if (phase == 1 && queueType == 2) {
                        Animation[] sprites = World.getObjectSprites();
                        phase = 2;
                        confirmPressed = false;
                        DCWind.showDialog(-1, -1, sprites[pendingType], unlockTextIds[pendingType], 1);
                        messageShown = true;
                    } else if (phase == 1 && queueType == 1) {
                        phase = 2;
                    } else {
                        // When the queue is done, a stage step leads to state 3, queued pieces
                        // lead to 14, and anything else goes through chooseNextState.
                        queueCount--;
                        if (queueCount > 0) {
                            advanceQueue();
                        } else {
                            if (needNextStage) {
                                setState(3);
                            } else if (queueSize > 0) {
                                setState(14);
                            } else {
                                chooseNextState();
                            }
                            if (unlockedCount == 2) {
                                showMessage(7, 45, -1, null, -1);
                            } else {
                                syncSoftkeys();
                            }
                            messageShown = false;
                        }
                    }
                    // Unlocks take effect as soon as their entry is confirmed.
                    for (i = 0; i < unlockedCount; i++) {
                        unlockedTiles[unlockOrder[i] - World.FIRST_TILE] = true;
                    }
                } else if (gameState == 14) {
                    setState(7);
                } else if (gameState == 4) {
                    if (selectedCategory == 0) setState(5);
                    if (selectedCategory == 1) {
                        updateCursorTile();
                        setState(12);
                    }
                } else if (gameState == 5) {
                    selectedIndex = 0;
                    setState(6);
                } else if (gameState == 6) {
                    // A locked tile ignores confirm unless skipAll is set; an unlocked one picks
                    // chosenPiece from its pieceLengths row and hands over through state 2.
                    int idx = selectedTile - World.FIRST_TILE;
                    if (unlockedTiles[idx] || skipAll) {
                        int count = pieceLengths[idx].length;
                        chosenPiece = pieceLengths[idx][World.random(count)];
                        setState(2);
                    }
                } else if (gameState == 8) {
                    setState(4);
                } else if (gameState == 12) {
                    // Confirm on a piece opens its removal card in state 13; on open ground it
                    // changes the ground type instead.
                    int piece = pieceAt(cursorX, cursorY);
                    if (piece != -1) {
                        hitIndex = 0;
                        hitCount = 1;
                        hitPieces[hitIndex] = pieces[piece];
                        animating = false;
                        setState(13);
                    } else {
                        // Cycles the ground type under the cursor.
                        int cell = World.getTile(cursorX, cursorY);
                        int j = 0;
                        while (j < tileCodes.length) {
                            if (cell == tileCodes[j]) {
                                // A cell whose code is not in tileCodes is left as it is. Example:
                                // the code at index 5 wraps round to index 0.
                                int next = (j + 1) % tileCodes.length;
                                World.setTile(cursorX, cursorY, (byte) tileCodes[next]);
                                // Records the edit so enterLevel can replay it; the index assumes
                                // rows of 34 cells.
                                cellData[cursorX + cursorY * 34] = (short) (next << 0 | cursorX << 3 | cursorY << 10);
                            }
                            j++;
                        }
                    }
                } else if (gameState == 9) {
                    setState(4);
                } else if (gameState == 7 || gameState == 13) {
                    if (gameState == 13) {
                        // Each confirm in state 13 moves to the next overlapped piece. After the
                        // last one, a removal from state 12 is applied and rescored, while a
                        // placement returns to state 7 with animating set, and the check below
                        // commits it within this same call.
                        hitIndex++;
                        if (hitIndex >= hitCount) {
                            if (nextAction == 12) {
                                int idx = indexOfPiece(hitPieces[0]);
                                removePiece(idx);
                                rebuildGrid(grid);
                                score = computeScore(grid);
                                animScore = score;
                                targetScore = score;
                                displayScore = score;
                                scoreSettled = false;
                                setState(nextAction);
                            } else {
                                animating = true;
                                setState(nextAction);
                            }
                        } else {
                            animating = false;
                        }
                    }
                    if (gameState == 7) {
                        int act = checkMove();
                        // An overlap opens the removal cards once; with animating set,
                        // processAction replaces the overlapped pieces instead.
                        if (act == 3 && !animating) {
                            setState(13);
                        } else {
                            int result = processAction(act);
                            if (result == 1 || result == 3) {
                                if (unlockedCount == 2) {
                                    if (pieceCount >= 2) {
                                        showMessage(6, 44, -1, null, -1);
                                    }
                                }
                                // Saved before rescoring, since score is not stored but rebuilt by
                                // enterLevel.
                                saveState();
                                int oldScore = score;
                                // Adding only the new piece's effect is enough, because
                                // processAction already rebuilt the grid when it removed pieces.
                                applyEffect(lastPiece, grid);
                                score = computeScore(grid);
                                int newTier = scoreTier(score);
                                if (newTier > currentStage) fading = true;
                                else fading = false;
                                prevScore = oldScore;
                                targetScore = score;
                                scoreSettled = false;
                                animScore = prevScore;
                                lastScore = prevScore;
                                scoreStep = 0;
                                if (animating) {
                                    displayScore = score;
                                    animating = false;
                                }
                                // The burst starts at the cursor cell, which is the new piece's
                                // lower-left cell.
                                spawnBurst(cursorX, cursorY);
                                particlesActive = true;
                                if (queueSize > 0) {
                                    setState(14);
                                } else {
                                    chooseNextState();
                                }
                            }
                        }
                    }
                }
                confirmPressed = false;
                backPressed = false;
            } else if (timerRunning) {
                timerRunning = false;
            }
            // Back in state 7 drops the current queue entry; in state 13 it returns without
            // removing anything.
            if (backPressed) {
                if (gameState == 7) {
                    int step = nextStep();
                    if (step == 3) setState(4);
                    if (step == 1) setState(14);
                } else if (gameState == 13) {
                    animating = false;
                    setState(nextAction);
                }
            }
            confirmPressed = false;
            backPressed = false;
        }
        if (gameState == 7 || gameState == 8 || gameState == 12) {
            // During the 100 ms slide the view moves from the old cursor pixel to the new one.
            // Example: 25 ms left gives t = 65536 * 75 / 100, so three quarters of the way.
            if (sliding) {
                slideTimer -= dt;
                if (slideTimer < 0) {
                    sliding = false;
                } else {
                    int t = 65536 * (100 - slideTimer) / 100;
                    int sx = startPixelX + ((pixelX - startPixelX) * t >> 16);
                    int sy = startPixelY + ((pixelY - startPixelY) * t >> 16);
                    World.scrollTo(sx - (screenWidth >> 1) + offsetX, sy - (screenHeight >> 1) + offsetY);
                }
            } else {
                World.scrollTo(pixelX - (screenWidth >> 1) + offsetX, pixelY - (screenHeight >> 1) + offsetY);
            }
        }
        if (gameState == 14 && shaking) {
            shakeTimer -= dt;
            if (shakeTimer < 0) shaking = false;
        }
        // Wraps selectedIndex within the current category's list and derives selectedTile from it.
        if (gameState == 6) {
            if (shaking) {
                shakeTimer -= dt;
                if (shakeTimer < 0) shaking = false;
            }
            int max = 0;
            switch (selectedCategory) {
                case 0: max = categoryTiles0.length - 1; break;
                case 1: max = categoryTiles1.length - 1; break;
                case 2: max = categoryTiles2.length - 1; break;
                case 3: max = categoryTiles3.length - 1; break;
            }
            if (selectedIndex < 0) selectedIndex = max;
            if (selectedIndex > max) selectedIndex = 0;
            switch (selectedCategory) {
                case 0: selectedTile = categoryTiles0[selectedIndex]; break;
                case 1: selectedTile = categoryTiles1[selectedIndex]; break;
                case 2: selectedTile = categoryTiles2[selectedIndex]; break;
                case 3: selectedTile = categoryTiles3[selectedIndex]; break;
            }
        }
        if (gameState == 9) addTime(dt);
        if (gameState == 11) blinkTimer -= dt;
        return gameState;
    }

    /**
     * On a hint level the view state comes first, and bonusQueued makes update open the rank list
     * afterwards; otherwise the menu opens.
     */
    private static final void chooseNextState() {
        if (showHintNext) {
            setState(8);
            bonusQueued = true;
        } else {
            bonusQueued = false;
            setState(4);
        }
    }

    /**
     * Turns the stored key into actions. confirmPressed marks a confirm and backPressed marks a
     * back. Either one is acted on by update right after this returns.
     */
    private static final void handleKey() {
        // Most branches below accept either the raw key or its mapped form.
        int mapped = App.mapKey(lastKey);
        confirmPressed = false;
        backPressed = false;
        // Cheat choice: 49 sets skipAll, while 50 and 51 add 100 or 1000 bonus points and restart
        // the count-up. Any key closes the prompt.
        if (bonusActive) {
            if (lastKey == 49) {
                skipAll = true;
            } else {
                if (lastKey == 50 || lastKey == 51) {
                    if (lastKey == 50) bonusPoints += 100;
                    else bonusPoints += 1000;
                    int oldScore = score;
                    score = computeScore(grid);
                    int newTier = scoreTier(score);
                    if (newTier > currentStage) fading = true;
                    else fading = false;
                    prevScore = oldScore;
                    targetScore = score;
                    scoreSettled = false;
                    animScore = prevScore;
                    lastScore = prevScore;
                    scoreStep = 0;
                }
            }
            bonusActive = false;
            keyPending = false;
            return;
        }
        // Key 48 opens the cheat prompt only when World.cheatsEnabled is set.
        if (World.cheatsEnabled && lastKey == 48) {
            DCWind.showDialog(175, -1, null, -1, 0);
            Ui.dialogFlags = 512;
            messageShown = true;
            bonusActive = true;
        }
        if (lastKey == 1 || lastKey == 0 || lastKey == 103 || lastKey == 101 || lastKey == 104) {
            confirmPressed = true;
        }
        if (keyWaiting) {
            keyWaiting = false;
            if (mapped == 53) confirmPressed = true;
        }
        if (lastKey == 35 || lastKey == 11) {
            backPressed = true;
        } else if (gameState == 6) {
            if (lastKey == 52 || mapped == 52) {
                shaking = true;
                shakeLeft = true;
                shakeTimer = 200;
                selectedIndex--;
            }
            if (lastKey == 54 || mapped == 54) {
                shaking = true;
                shakeLeft = false;
                shakeTimer = 200;
                selectedIndex++;
            }
        } else if (gameState == 14) {
            // Left and right browse the queue only when it has more than one entry, wrapping at
            // both ends.
            if (queueSize > 1) {
                if (lastKey == 52 || mapped == 52) {
                    shaking = true;
                    shakeLeft = true;
                    shakeTimer = 200;
                    queueIndex--;
                }
                if (lastKey == 54 || mapped == 54) {
                    shaking = true;
                    shakeLeft = false;
                    shakeTimer = 200;
                    queueIndex++;
                }
                if (queueIndex < 0) queueIndex = queueSize - 1;
                if (queueIndex >= queueSize) queueIndex = 0;
            }
        } else if (gameState == 7 || gameState == 8 || gameState == 12) {
            // Arrow keys move the cursor one cell, wrapping at the map edges. Example: left at x 0
            // gives -1 % width = -1, then width - 1.
            stepDx = 0;
            stepDy = 0;
            if (lastKey == 50 || mapped == 50) {
                cursorY--;
                sliding = true;
                stepDy = -1;
            }
            if (lastKey == 56 || mapped == 56) {
                cursorY++;
                sliding = true;
                stepDy = 1;
            }
            if (lastKey == 52 || mapped == 52) {
                cursorX--;
                sliding = true;
                stepDx = -1;
            }
            if (lastKey == 54 || mapped == 54) {
                cursorX++;
                sliding = true;
                stepDx = 1;
            }
            cursorX %= gridWidth;
            cursorY %= gridHeight;
            if (cursorX < 0) cursorX += gridWidth;
            if (cursorY < 0) cursorY += gridHeight;
            // Starts the 100 ms slide from the old pixel position and refreshes the preview score.
            slideTimer = 100;
            startPixelX = pixelX;
            startPixelY = pixelY;
            pixelX = cursorX * 17;
            pixelY = cursorY * 17;
            previewMove();
        } else if (gameState == 4) {
            if (lastKey == 52 || mapped == 52) {
                selectedCategory--;
            }
            if (lastKey == 54 || mapped == 54) {
                selectedCategory++;
            }
            // The two options of state 4 and the four categories of state 5 both wrap round.
            if (selectedCategory < 0) {
                selectedCategory = 1;
            }
            selectedCategory %= 2;
        } else if (gameState == 5) {
            if (lastKey == 52 || mapped == 52) {
                selectedCategory--;
            }
            if (lastKey == 54 || mapped == 54) {
                selectedCategory++;
            }
            if (selectedCategory < 0) {
                selectedCategory = 3;
            }
            selectedCategory %= 4;
        }
        // In edit mode the piece under the cursor is looked up again after every key.
        if (gameState == 12) {
            updateCursorTile();
        }
        keyPending = false;
    }

    private static final void previewMove() {
        // In state 7, sets displayScore to the score that the current entry would give at the
        // cursor. It places the piece for real, scores a copy of the grid with its effect, then
        // removes it again; as it is the last piece, removing it moves no other piece. pieceFlags
        // keep the preview layout until the next computeScore. An invalid spot shows the current
        // score.
        if (gameState == 7) {
            int act = checkMove();
            if (act == 1) {
                int preview = placePiece();
                int idx = 0;
                while (idx < gridWidth * gridHeight) {
                    gridCopy[idx] = grid[idx];
                    idx++;
                }
                applyEffect(preview, gridCopy);
                displayScore = computeScore(gridCopy);
                removePiece(pieceCount - 1);
                return;
            }
            computeScore(grid);
            displayScore = score;
        }
    }

    private static void updateCursorTile() {
        // Index of the piece under the cursor, or -1.
        cursorTile = pieceAt(cursorX, cursorY);
    }

    /**
     * rankIndex counts the levelThresholds steps met (level * threshold) and then inverts them, so
     * 0 means all met and 19 means none. Example: level 2 with score 45 meets 20 and 40, giving 19
     * - 2 = 17.
     */
    private static void computeRank() {
        prevRankIndex = rankIndex;
        rankIndex = 0;
        while (rankIndex < levelThresholds.length - 1) {
            int need = level * levelThresholds[rankIndex];
            if (score < need) break;
            rankIndex++;
        }
        rankIndex = levelThresholds.length - 1 - rankIndex;
    }

    /**
     * Outlines the cursor cell, or in states 8 and 12 the whole footprint of the piece under the
     * cursor, in a colour that pulses with time. In state 7 it outlines the entry's footprint and
     * draws its sprite. Red marks an empty cell in states 8 and 12 and blocked ground in state 7.
     * An overlap result sets no colour, so the last colour set is kept.
     */
    private static final void drawCursor(Graphics graphics) {
        int color = 204 + (51 * World.sin(totalElapsed >> 2) >> 16);
        int gw = 17;
        int gh = 17;
        int x = pixelX - World.scrollX;
        int y = pixelY - World.scrollY;
        int iconX = x;
        int iconY = y;
        if (gameState == 8 || gameState == 12) {
            int idx = pieceAt(cursorX, cursorY);
            if (idx == -1) {
                graphics.setColor(color << 16);
            } else {
                int pt = pieces[idx];
                int t = pt >> 8 & 255;
                int gx = pt >> 24 & 255;
                int gy = pt >> 16 & 255;
                int extraW = World.tileFootprints[t << 1] - 1;
                int extraH = World.tileFootprints[(t << 1) + 1] - 1;
                x = gx * 17 - World.scrollX;
                // The outline's top is moved up by the extra rows, since footprints grow upward
                // from the anchor row.
                y = (gy - extraH) * 17 - World.scrollY;
                gw = 17 + extraW * 17;
                gh = 17 + extraH * 17;
                if (gameState == 12) {
                    graphics.setColor((color << 16) + (color << 8) + color);
                }
                if (gameState == 8) {
                    graphics.setColor((color << 8 >> 1) + color);
                }
            }
        } else if (gameState == 7) {
            switch (checkMove()) {
                case 1:
                    graphics.setColor((color << 16) + (color << 8) + color);
                    break;
                case 2:
                    graphics.setColor(color << 16);
                    break;
                default:
                    break;
            }
            int v = queue[queueIndex];
            int type = v >> 8 & 255;
            int extraW = World.tileFootprints[type << 1] - 1;
            int extraH = World.tileFootprints[(type << 1) + 1] - 1;
            gw = 17 + extraW * 17;
            gh = 17 + extraH * 17;
            y -= extraH * 17;
        }
        graphics.drawRect(x, y, gw, gh);
        if (gameState == 7) {
            int v = queue[queueIndex];
            int type = v >> 8 & 255;
            World.getObjectSprites()[type].draw(graphics, iconX + 4, iconY + 17 - 4);
        }
    }

    /**
     * Draws the progress bar for the scoreBounds segment that holds animScore, the threshold
     * markers inside it, the level display and the score. Example: animScore 500 lies in 300 to
     * 1100, so the fill is 200 / 800 of the bar width minus 6.
     */
    private static void drawHud(Graphics graphics) {
        if (hasRecord) return;
        int fullW = spriteHud.getWidth();
        int hudH = spriteHud.getHeight();
        int digitW = spriteDigits.getWidth();
        int centerX = screenWidth >> 1;
        int textY = hudH - spriteHud.getOffsetY() + 2;
        spriteHud.draw(graphics, centerX, 0);
        int value = animScore;
        int low = 0;
        int high = 0;
        int i = 1;
        while (i < scoreBounds.length - 1) {
            low = scoreBounds[i - 1];
            high = scoreBounds[i];
            if (high >= value) {
                // For a value of 0 the first segment is 0 to 0, so the next bound is taken to keep
                // the divisor above zero.
                if (value == 0) {
                    high = scoreBounds[i + 1];
                }
                break;
            }
            i++;
        }
        int fill = (value - low) * (fullW - 6) / (high - low);
        int barX = centerX - spriteHud.getOffsetX() + 3;
        int barY = 3 - spriteHud.getOffsetY();
        int bonusX = 0;
        int j = 0;
        while (j < scoreThresholds.length) {
            int thr = scoreThresholds[j][0];
            if (thr > low && thr <= high) {
                int action = scoreThresholds[j][1];
                int offset = fullW * (thr - low) / (high - low);
                // Only thresholds not yet reached get a marker: a flag for stage steps and the
                // record, a dot for unlocks.
                if (j >= currentStage) {
                    if (action == 1 || action == 3) {
                        spriteFlag.draw(graphics, barX + offset - 3, 0);
                    } else if (action == 2) {
                        spriteDot.draw(graphics, barX + offset, 0);
                    }
                }
                if (j == queueCursor) {
                    bonusX = barX + offset;
                }
            }
            j++;
        }
        graphics.setColor(13344543);
        graphics.fillRect(barX, barY, fill, 1);
        graphics.setColor(16772658);
        graphics.fillRect(barX, barY + 1, fill, 2);
        graphics.setColor(11888668);
        graphics.fillRect(barX, barY + 2 + 1, fill, 1);
        if (gameState == 11 && bonusElapsed < 2000) {
            spriteBonus.draw(graphics, bonusX, 0);
        }
        // Shows stage level / 4 + 1 with frame level % 4; a hint level shows frame 4 and the stage
        // before. Example: level 9 shows stage 3, frame 1, and level 8 on its hint shows stage 2,
        // frame 4.
        if (!levelCleared) {
            int stage = level / 4 + 1;
            int frame = level % 4;
            if (showHintNext) {
                frame = 4;
                stage--;
            }
            spriteLevel.setFrame(frame);
            spriteLevel.draw(graphics, centerX, 0);
            int shift = 0;
            if (stage < 10) shift = -3;
            int digitX = centerX - spriteLevel.getOffsetX() + (spriteLevel.getWidth() - 6 >> 1) + shift;
            spriteDigits.setFrame(15);
            spriteDigits.draw(graphics, digitX, textY);
            World.drawNumber(graphics, stage, false, digitX - 6, textY, 8, spriteDigits);
            World.drawNumber(graphics, 20, false, digitX + 6, textY, 4, spriteDigits);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        World.drawNumber(graphics, score, false, centerX - spriteHud.getOffsetX(), textY, 4, spriteDigits);
        // The arrow shows whether the previewed spot would raise or lower the score.
        int diff = displayScore - score;
        if (diff > 0) {
            spriteUp.draw(graphics, centerX, 0);
        } else if (diff < 0) {
            spriteDown.draw(graphics, centerX, 0);
        } else {
            spriteIdle.draw(graphics, centerX, 0);
        }
        if (World.cheatsEnabled && diff != 0) {
            World.drawNumber(graphics, diff, true, centerX - spriteHud.getOffsetX() + fullW - digitW, textY, 8,
                    spriteDigits);
        }
    }

    /**
     * Draws a white band between top and bottom with darker edges, the sprite centred on it, and
     * optionally bobbing arrows at both sides; returns the sprite's y. After a left or right key
     * the sprite starts 20 px to that side and eases back over 200 ms. Example: shakeTimer 100
     * gives slide 20 - 10 = 10.
     */
    private static int drawBanner(Graphics graphics, int top, int bottom, Animation sprite, boolean arrows) {
        int slide = 0;
        if (shaking) {
            slide = 65536 * (200 - shakeTimer) / 200 * 20 >> 16;
            slide = 20 - slide;
            if (shakeLeft) slide = -slide;
        }
        int imgW = sprite.getWidth();
        int imgH = sprite.getHeight();
        int imgOffX = sprite.getOffsetX();
        // spriteBlank's x offset is added back here, because it is subtracted again when the
        // sprite is drawn.
        if (sprite == spriteBlank) {
            slide += imgOffX;
        }
        int y = (top + bottom >> 1) + (imgH >> 1);
        int h = bottom - top;
        int step = h / 25;
        graphics.setColor(16777215);
        graphics.fillRect(0, top, screenWidth, h);
        graphics.setColor(9997945);
        graphics.fillRect(0, top, screenWidth, step);
        graphics.fillRect(0, bottom - step, screenWidth, step);
        graphics.setColor(5915952);
        graphics.fillRect(0, top - 1, screenWidth, 1);
        graphics.fillRect(0, bottom, screenWidth, 1);
        sprite.draw(graphics, (screenWidth >> 1) + slide - (imgW >> 1) - imgOffX, y);
        if (arrows) {
            int arrowW = arrowImage.getWidth();
            int arrowH = arrowImage.getHeight();
            int t = Math.abs(World.sin(totalElapsed >> 2) >> 15);
            int x1 = (screenWidth >> 4) + t;
            int midY = top + bottom >> 1;
            // arrowImage holds the left arrow in its left half and the right arrow in its right
            // half; each side is drawn through a clip half the image wide.
            graphics.setClip(x1, midY, arrowW >> 1, arrowH);
            graphics.drawImage(arrowImage, x1, midY, 20);
            graphics.setClip(screenWidth - x1 - (arrowW >> 1), midY, arrowW >> 1, arrowH);
            graphics.drawImage(arrowImage, screenWidth - x1 - arrowW, midY, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        return y;
    }

    /**
     * Shows a piece's value against its type's full value, tileStats column 0, as a fill frame
     * over background frame 9, plus a percentage. Example: value 30 of 40 gives frame 8 - 6 = 2
     * and 75%.
     */
    private static final void drawGauge(Graphics graphics, int x, int y, int piece) {
        int amount = piece >> 0 & 255;
        int t = piece >> 8 & 255;
        int frame = 8 - amount * 8 / World.tileStats[t][0];
        int percent = amount * 100 / World.tileStats[t][0];
        World.gaugeSprite.setFrame(9);
        World.gaugeSprite.draw(graphics, x, y);
        World.gaugeSprite.setFrame(frame);
        World.gaugeSprite.draw(graphics, x, y);
        int w = World.gaugeSprite.getWidth();
        Ui.drawText(graphics, percent + "%", x + w * 2 / 3, y - (Ui.font.getHeight() >> 1), 20, 0, 16777215);
    }

    /**
     * Centres text; text wider than the screen starts at x 0 and moves back and forth one pixel
     * per 64 ms tick, through four phases of scrollRange ticks each: hold, move left, hold, move
     * back. scrollRange is three times the overflow on one side, and at least the width of "AAA".
     * Example: text 40 px too wide gives startX -20, range 60 and a 240-tick cycle.
     */
    private static void drawScrollingText(Graphics graphics, String text, int y, boolean outlined) {
        int screenW = screenWidth;
        int scrollRange = 0;
        graphics.setFont(Ui.font);
        int strW = Ui.font.stringWidth(text);
        int minRange = Ui.font.stringWidth("AAA");
        int startX = screenW - strW >> 1;
        int scrollOffset;
        if (startX < 0) {
            scrollRange = -3 * startX;
            startX = 0;
            if (scrollRange < minRange) {
                scrollRange = minRange;
            }
        }
        scrollOffset = 0;
        if (scrollRange > 0) {
            int ticks = totalTime >> 6;
            int pos = ticks % (scrollRange * 4);
            if (pos < scrollRange) {
                scrollOffset = 0;
            } else if (pos >= scrollRange && pos < scrollRange * 2) {
                scrollOffset = pos - scrollRange;
            } else if (pos >= scrollRange * 2 && pos < scrollRange * 3) {
                scrollOffset = scrollRange;
            } else {
                scrollOffset = scrollRange - (pos - scrollRange * 3);
            }
        }
        graphics.setClip(startX - 1, 0, screenW, screenHeight);
        if (outlined) {
            Ui.drawText(graphics, text, startX - scrollOffset, y, 20, 0, 16777215);
        } else {
            graphics.drawString(text, startX - scrollOffset, y, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the screen for gameState: the map, pieces, overlays and HUD, then a per-state layer
     * such as a queue or removal card, the menus, the cursor, the rank list or a threshold screen.
     * bannerTop starts at the menu's resting top, 70 percent of the height, and gets the slide
     * offset added.
     */
    public static final void paint(Graphics graphics) {
        Animation[] sprites = World.getObjectSprites();
        int bannerTop;
        int baseTop = bannerTop = screenHeight * 7 / 10;
        int slide = 0;
        if (bannerActive) {
            if (bannerRising) {
                // A slide-in moves the menu from the bottom of the screen to its rest over 200 ms,
                // and a slide-out moves it back. Example: height 320 gives rest 224 and 96 px of
                // travel, so 50 ms into a slide-in it sits 72 px low.
                slide = (screenHeight - bannerTop) * (200 - bannerTimer) / 200;
                if (slide < 0) slide = 0;
            } else {
                slide = (screenHeight - bannerTop) * bannerTimer / 200;
            }
            // The menu holds still while a dialog shows, in state 6, and in state 5 while the card
            // closes.
            if (messageShown || gameState == 6 || gameState == 5 && bannerPhase == 3) {
                slide = 0;
            }
            bannerTop += slide;
        }
        int bannerH = screenHeight / 8;
        // The card band spans from just below the HUD to one banner height above the menu's
        // resting top.
        int cardTop = bannerH + (screenHeight >> 4);
        int cardBottom = baseTop - bannerH;
        int fontHeight = Ui.font.getHeight();
        if (gameState == 14 || gameState == 13) {
            // State 14 shows the current queue entry, and state 13 the overlapped piece being
            // confirmed.
            int piece = gameState == 14 ? queue[queueIndex] : hitPieces[hitIndex];
            int type = piece >> 8 & 255;
            int value = piece >> 0 & 255;
            int effect = World.tileEffects[type];
            int capacity = World.tileStats[type][0];
            World.draw(graphics);
            drawPieces(displayGrid, graphics);
            drawOverlay(displayGrid, graphics);
            drawHud(graphics);
            if (!fading && !scoreAnimating) {
                Animation spr = sprites[type];
                int shakeX = 0;
                if (shaking) {
                    shakeX = 65536 * (200 - shakeTimer) / 200 * 20 >> 16;
                    shakeX = 20 - shakeX;
                    if (shakeLeft) shakeX = -shakeX;
                }
                int imgW = spr.getWidth();
                int imgH = spr.getHeight();
                int imgOffX = spr.getOffsetX();
                // The card is resized around the sprite plus two lines of text.
                int imgTop = (cardTop + cardBottom >> 1) + (imgH >> 1);
                int imgBottom = imgTop + 2 * fontHeight;
                cardBottom = imgBottom + 3;
                int cardH = cardBottom - cardTop;
                int bannerMargin = cardH / 25;
                graphics.setColor(16777215);
                graphics.fillRect(0, cardTop, screenWidth, cardH);
                graphics.setColor(9997945);
                graphics.fillRect(0, cardTop, screenWidth, bannerMargin);
                graphics.fillRect(0, cardBottom - bannerMargin, screenWidth, bannerMargin);
                graphics.setColor(5915952);
                graphics.fillRect(0, cardTop - 1, screenWidth, 1);
                graphics.fillRect(0, cardBottom, screenWidth, 1);
                spr.draw(graphics, (screenWidth >> 1) + shakeX - (imgW >> 1) - imgOffX, imgTop);
                // Position in the queue.
                String seq = "" + (queueIndex + 1) + "/" + queueSize;
                // State 13 shows a fixed removal text instead of the tile hint.
                String hint;
                if (gameState == 13) {
                    hint = App.getString(134);
                } else {
                    hint = tileHints[type - World.FIRST_TILE];
                }
                int textY1 = cardBottom - fontHeight * 3 / 2;
                if (gameState == 14) {
                    graphics.setFont(Ui.font);
                    Ui.drawText(graphics, seq, screenWidth >> 5, textY1 - (fontHeight >> 1), 20, 0, 16777215);
                }
                drawScrollingText(graphics, hint, cardTop + (fontHeight >> 1), true);
                // Bottom line: value and capacity.
                String valueText = "" + value + "/" + capacity;
                int iconW = spriteStars.getWidth();
                int iconOffX = spriteStars.getOffsetX();
                int totalW = iconW * 2 + Ui.font.stringWidth(valueText);
                int startX = screenWidth - totalW >> 1;
                int drawY = cardBottom - fontHeight * 3 / 2;
                int drawX = startX + iconW + iconOffX / 2;
                int drawY2 = drawY - (fontHeight >> 1);
                // Earning pieces, effects 2 to 5, show value over capacity with a star; all others
                // show a gauge.
                if (effect >= 2 && effect <= 5) {
                    Ui.drawText(graphics, valueText, drawX, drawY2, 20, 0, 16777215);
                    spriteStars.draw(graphics, startX, drawY);
                } else {
                    int gaugeW = Ui.font.stringWidth("100%") + World.gaugeSprite.getWidth();
                    drawGauge(graphics, screenWidth - gaugeW >> 1, drawY, piece);
                }
                if (gameState == 14 && queueSize > 1) {
                    int arrW = arrowImage.getWidth();
                    int arrH = arrowImage.getHeight();
                    int t = Math.abs(World.sin(totalElapsed >> 2) >> 15);
                    int x1 = (screenWidth >> 4) + t;
                    int y1 = cardTop + cardBottom - arrH >> 1;
                    graphics.setClip(x1, y1, arrW >> 1, arrH);
                    graphics.drawImage(arrowImage, x1, y1, 20);
                    graphics.setClip(screenWidth - x1 - (arrW >> 1), y1, arrW >> 1, arrH);
                    graphics.drawImage(arrowImage, screenWidth - x1 - arrW, y1, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            }
        } else if (gameState == 4 || gameState == 5 || gameState == 6) {
            // Category and item choice.
            World.draw(graphics);
            drawPieces(displayGrid, graphics);
            drawOverlay(displayGrid, graphics);
            drawHud(graphics);
            if (!fading && !scoreAnimating) {
                int tabW = spriteTab1.getWidth();
                int tabH = spriteTab1.getHeight();
                int tabOffY = spriteTab1.getOffsetY();
                int arrW = arrowImage.getWidth();
                int arrH = arrowImage.getHeight();
                int tabY = bannerTop;
                int labelY = bannerTop + tabH - tabOffY + fontHeight / 3;
                int arrY = tabY - (arrH >> 1);
                int arrX = (tabW >> 2) + Math.abs(World.sin(totalElapsed >> 2) >> 14);
                int sep = tabW >> 2;
                int totalTabW;
                // Phase 1 lays out two tabs and the other phases four, with a quarter of a tab's
                // width between them.
                if (bannerPhase == 1) totalTabW = 2 * tabW + 1 * sep;
                else totalTabW = 4 * tabW + 3 * sep;
                int startX = (screenWidth - totalTabW >> 1) + (tabW >> 1);
                // Tabs are hidden while a dialog shows over a moving menu.
                if (!(messageShown && bannerActive)) {
                    int ox = startX;
                    if (bannerPhase == 1) {
                        if (selectedCategory == 0) spriteTab0.draw(graphics, ox, tabY);
                        else spriteTab1.draw(graphics, ox, tabY);
                        ox += tabW + sep;
                        if (selectedCategory == 1) spriteTab2.draw(graphics, ox, tabY);
                        else spriteTab3.draw(graphics, ox, tabY);
                    } else if (bannerPhase == 2 || bannerPhase == 3) {
                        // Tab of category 0.
                        if (selectedCategory == 0) {
                            // The selected tab and the others use different sprites; once a tile
                            // of that category has been queued for unlock, a glow sprite is drawn
                            // over the selected tab or instead of an unselected one.
                            spriteTypeJ.draw(graphics, ox, tabY);
                            if (hasTypeA) spriteTypeK.draw(graphics, ox, tabY);
                        } else {
                            if (hasTypeA) spriteTypeK.draw(graphics, ox, tabY);
                            else spriteTypeI.draw(graphics, ox, tabY);
                        }
                        ox += tabW + sep;
                        // Tab of category 1.
                        if (selectedCategory == 1) {
                            spriteTypeG.draw(graphics, ox, tabY);
                            if (hasTypeE) spriteTypeH.draw(graphics, ox, tabY);
                        } else {
                            if (hasTypeE) spriteTypeH.draw(graphics, ox, tabY);
                            else spriteTypeF.draw(graphics, ox, tabY);
                        }
                        ox += tabW + sep;
                        // Tab of category 2.
                        if (selectedCategory == 2) {
                            spriteTypeD.draw(graphics, ox, tabY);
                            if (hasTypeG) spriteTypeE.draw(graphics, ox, tabY);
                        } else {
                            if (hasTypeG) spriteTypeE.draw(graphics, ox, tabY);
                            else spriteTypeC.draw(graphics, ox, tabY);
                        }
                        ox += tabW + sep;
                        // Tab of category 3.
                        if (selectedCategory == 3) {
                            spriteType3.draw(graphics, ox, tabY);
                            if (hasTypeF) spriteType2.draw(graphics, ox, tabY);
                        } else {
                            if (hasTypeF) spriteType2.draw(graphics, ox, tabY);
                            else spriteType4.draw(graphics, ox, tabY);
                        }
                    }
                }
                // State 4 names its two options, while states 5 and 6 name the four categories.
                if (gameState == 4) {
                    drawScrollingText(graphics, categoryNames[selectedCategory], labelY + slide, true);
                } else {
                    drawScrollingText(graphics, categoryNames2[selectedCategory], labelY + slide, true);
                }
                if (gameState == 4 || gameState == 5) {
                    // The item card closing.
                    if (bannerPhase == 3 && gameState == 5) {
                        // The card closing after leaving state 6 shrinks toward its middle line
                        // over 200 ms of bannerTimer2.
                        boolean unlocked = unlockedTiles[selectedTile - World.FIRST_TILE];
                        Animation spr;
                        if (skipAll || unlocked) {
                            spr = sprites[selectedTile];
                        } else {
                            spr = spriteBlank;
                        }
                        int midY = cardTop + cardBottom >> 1;
                        int halfH = cardBottom - midY;
                        int animH = halfH * (200 - bannerTimer2) / 200;
                        if (bannerTimer2 < 200) {
                            graphics.setClip(0, midY - animH, screenWidth, (animH << 1) + 1);
                            drawBanner(graphics, cardTop, cardBottom, spr, true);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                    }
                    graphics.setClip(arrX, arrY, arrW >> 1, arrH);
                    graphics.drawImage(arrowImage, arrX, arrY, 20);
                    graphics.setClip(screenWidth - arrX - (arrW >> 1), arrY, arrW >> 1, arrH);
                    graphics.drawImage(arrowImage, screenWidth - arrX - arrW, arrY, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                if (gameState == 6) {
                    // The card opening in state 6 grows from its middle line to full height over
                    // 200 ms.
                    if (bannerPhase == 3) {
                        Animation spr;
                        if (skipAll || unlockedTiles[selectedTile - World.FIRST_TILE]) {
                            spr = sprites[selectedTile];
                        } else {
                            spr = spriteBlank;
                        }
                        int midY = cardTop + cardBottom >> 1;
                        int halfH = cardBottom - midY;
                        int animH = halfH * bannerTimer2 / 200;
                        if (animH > halfH) animH = halfH;
                        graphics.setClip(0, midY - animH, screenWidth, (animH << 1) + 1);
                        drawBanner(graphics, cardTop, cardBottom, spr, true);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    drawScrollingText(graphics, tileHints[selectedTile - World.FIRST_TILE], cardTop + fontHeight / 2,
                            true);
                }
            }
        } else if (gameState == 7) {
            World.draw(graphics);
            drawPieces(displayGrid, graphics);
            drawOverlay(displayGrid, graphics);
            drawCursor(graphics);
            drawHud(graphics);
        } else if (gameState == 8 || gameState == 12) {
            // View and edit states add bobbing arrows at both sides and halves of the wall image
            // at the top and bottom.
            World.draw(graphics);
            drawPieces(displayGrid, graphics);
            drawOverlay(displayGrid, graphics);
            drawCursor(graphics);
            drawHud(graphics);
            int t = Math.abs(World.sin(totalElapsed >> 2) >> 15);
            int wallW = wallImage.getWidth();
            int wallH = wallImage.getHeight();
            int arrW = arrowImage.getWidth();
            int arrH = arrowImage.getHeight();
            int arrowX = 6 + t;
            int arrowY = screenHeight - arrH >> 1;
            int wallX = screenWidth - wallW >> 1;
            int wallY = 1 + t;
            graphics.setClip(arrowX, arrowY, arrW >> 1, arrH);
            graphics.drawImage(arrowImage, arrowX, arrowY, 20);
            graphics.setClip(screenWidth - arrowX - (arrW >> 1), arrowY, arrW >> 1, arrH);
            graphics.drawImage(arrowImage, screenWidth - arrowX - arrW, arrowY, 20);
            graphics.setClip(wallX, wallY, wallW, wallH >> 1);
            graphics.drawImage(wallImage, wallX, wallY, 20);
            graphics.setClip(wallX, screenHeight - wallY - (wallH >> 1), wallW, wallH >> 1);
            graphics.drawImage(wallImage, wallX, screenHeight - wallY - wallH, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else if (gameState == 9) {
            int cur = rankIndex;
            int pre = prevRankIndex;
            drawBackground(graphics);
            // Level list: the panel shows three rows. After a one-second pause, the highlight
            // moves one row per second from the previous rankIndex to the new one.
            Ui.drawPanel(graphics, 10, 10, screenWidth - 20, fontHeight * 3 + 20, false);
            int textW = screenWidth - 36;
            graphics.setFont(Ui.font);
            graphics.setClip(0, 20, screenWidth, fontHeight * 3);
            // The list starts one row above the previous rank, so the previous rank sits in the
            // middle of the three rows.
            int startPos = (pre - 1) * fontHeight;
            int progress = 0;
            int prevRow = pre - 1;
            int scroll = prevRow * fontHeight + 1;
            if (scroll > prevRow * fontHeight) {
                progress = timeAccum;
                scroll = startPos;
                // After the first second the list moves one row per second toward the new rank and
                // stops there, with progress capped just short of the end. Example: previous 17
                // and new 15 cap progress at 2999, a move of two rows.
                if (progress > 1000) {
                    if (cur < pre) {
                        if (progress >= (1 + pre - cur) * 1000) {
                            progress = (1 + pre - cur) * 1000 - 1;
                        }
                        scroll -= (progress - 1000) * fontHeight / 1000;
                    } else if (cur > pre) {
                        if (progress >= (1 + cur - pre) * 1000) {
                            progress = (1 + cur - pre) * 1000 - 1;
                        }
                        scroll += (progress - 1000) * fontHeight / 1000;
                    } else if (progress >= 2000) {
                        progress = 1999;
                    }
                }
            }
            int k = scroll / fontHeight - 1;
            while (k < scroll / fontHeight + 4) {
                if (k >= 0 && k < levelNames.length) {
                    int x = pre;
                    if (cur < pre) {
                        x = pre - progress / 1000;
                    } else if (cur > pre) {
                        x = pre + progress / 1000;
                    }
                    int rowY = 20 + k * fontHeight - scroll + 2;
                    int nameW = Ui.font.stringWidth(levelNames[k]);
                    int nameX = 0;
                    // A name wider than the panel scrolls back and forth once the highlight has
                    // settled on it, starting from the left the first time.
                    if (nameW > textW && (x == cur && k == cur && progress - (pre - cur) * 1000 > 900)) {
                        if (!labelScrolled) {
                            labelScrolled = true;
                            totalElapsed = 0;
                        }
                        int range = nameW - textW;
                        range += 15;
                        nameX = (totalElapsed >> 6) % (range * 2);
                        if (nameX >= range) {
                            nameX = range * 2 - nameX;
                        }
                    }
                    // While moving, the highlighted row fades each second from white toward 232,
                    // 220, 40. Example: frac 500 gives 244, 238, 148.
                    if (progress > 1000) {
                        if (x < cur && cur < pre) x = cur;
                        else if (x > cur && cur > pre) x = cur;
                        if (k == x) {
                            int frac = progress % 1000;
                            graphics.setColor(255 - 23 * frac / 1000, 255 - 35 * frac / 1000, 255 - 215 * frac / 1000);
                            graphics.fillRect(16, rowY, screenWidth - 20 - 13, fontHeight);
                        }
                    } else if (k == pre) {
                        graphics.setColor(15260712);
                        graphics.fillRect(13 + nameX, rowY, screenWidth - 20 - 6, fontHeight);
                    }
                    graphics.setClip(18, 20, textW, fontHeight * 3);
                    graphics.setColor(3483403);
                    graphics.drawString(levelNames[k], 18 - nameX, rowY, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                k++;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The title shows the stage count, level / 4, out of 20.
            String title = App.getString(133) + " " + (level / 4) + "/" + 20;
            Ui.drawText(graphics, title, screenWidth >> 1, 10 - (fontHeight >> 1), 17, 0, 16777215);
        } else if (gameState == 11) {
            World.draw(graphics);
            drawPieces(displayGrid, graphics);
            drawOverlay(displayGrid, graphics);
            drawHud(graphics);
            // Unlock and stage-step entries draw nothing extra in phase 1.
            if (phase == 1) {
                if (queueType == 1) return;
                if (queueType == 2) return;
            } else if (phase == 2 && queueType == 1) {
                // A stage step's phase 2 shows eight bars, widest at the top for 7 and narrowest
                // at the bottom for 0. Bars above the difficulty are dark, the current one blinks
                // every 200 ms of blinkTimer, and lower ones are white.
                int difficulty = getDifficulty();
                graphics.setColor(65793);
                graphics.fillRect((screenWidth - 64 >> 1) - 1, 69, 66, 1);
                int i = 0;
                while (i <= 7) {
                    int rank = 7 - i;
                    int topColor, midColor, shadeColor;
                    if (rank > difficulty) {
                        topColor = 3679010;
                        midColor = 3679010;
                        shadeColor = 5131854;
                    } else if (rank == difficulty) {
                        int blink = blinkTimer / 100;
                        if ((blink & 2) == 0) {
                            topColor = 16771858;
                            midColor = 13344543;
                            shadeColor = 11888668;
                        } else {
                            topColor = 3679010;
                            midColor = 3679010;
                            shadeColor = 5131854;
                        }
                    } else {
                        topColor = 16777215;
                        midColor = 11053985;
                        shadeColor = 5131854;
                    }
                    drawBar(graphics, 70 + i * 7, 9 + (7 - i) * 8, topColor, midColor, shadeColor);
                    i++;
                }
            }
        }
    }

    /**
     * Draws one 7 px bar centred across the screen at row y: 4 px of top colour, 2 px of middle
     * colour, a 1 px shade line inset 3 px, and dark edges on both sides.
     */
    private static void drawBar(Graphics graphics, int y, int width, int topColor, int midColor, int shadeColor) {
        int x = screenWidth - width >> 1;
        graphics.setColor(topColor);
        graphics.fillRect(x, y, width, 4);
        graphics.setColor(midColor);
        graphics.fillRect(x, y + 4, width, 2);
        graphics.setColor(shadeColor);
        graphics.fillRect(x + 3, y + 4 + 2, width - 6, 1);
        graphics.setColor(65793);
        graphics.fillRect(x - 1, y, 1, 6);
        graphics.fillRect(x + width, y, 1, 6);
        graphics.fillRect(x, y + 4 + 2, 3, 1);
        graphics.fillRect(x + width - 3, y + 4 + 2, 3, 1);
    }

    /**
     * Dark fill on the top 65 percent of the screen, a gradient over the next 20 percent, and a
     * light fill from 85 percent down.
     */
    private static void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, App.getScreenWidth(), App.getScreenHeight());
        graphics.setColor(985091);
        graphics.fillRect(0, 0, App.getScreenWidth(), App.getScreenHeight() * 65 / 100);
        Ui.drawGradient(graphics, 0, App.getScreenHeight() * 65 / 100, App.getScreenWidth(),
                (App.getScreenHeight() * 2 / 10) + 1, 985091, 9273423, 4);
        graphics.setColor(9273423);
        graphics.fillRect(0, App.getScreenHeight() * 85 / 100, App.getScreenWidth(),
                (App.getScreenHeight() * 2 / 10) + 1);
    }

    /**
     * Draws the particles first, then each used display slot's sprite anchored at the bottom of
     * its cell, skipping sprites that lie off screen. Pieces below full value get wear marks on
     * every footprint cell.
     */
    private static void drawPieces(int[] objects, Graphics graphics) {
        Animation[] sprites = World.getObjectSprites();
        if (particlesActive) {
            drawParticles(graphics);
        }
        for (int i = 0; i < objects.length; i++) {
            int pt = objects[i];
            int idx = pt >> 8 & 255;
            if (idx == 255) continue;
            int amount = pt >> 0 & 255;
            int gw = pt >> 24 & 255;
            int gh = pt >> 16 & 255;
            int x = gw * 17 - World.scrollX;
            int y = gh * 17 + 17 - World.scrollY;
            // The piece just placed drops into place.
            if (pt == lastPiece && scoreAnimating) {
                y -= 5 - 5 * scoreStep / 700;
                x += 5 - 5 * scoreStep / 700;
            }
            Animation spr = sprites[idx];
            int w = spr.getWidth();
            int h = spr.getHeight();
            int left = x - spr.getOffsetX();
            int top = y - spr.getOffsetY();
            if (left + w - 1 < 0 || left >= screenWidth || top + h - 1 < 0 || top >= screenHeight) continue;
            spr.draw(graphics, x, y);
            int steps = World.wearSprites.length + 2;
            int capacity = World.tileStats[idx][0];
            // Wear grows with the used share of the value, offset so that the first two steps show
            // nothing. Example: 4 wear sprites, capacity 100 and value 40 give 6 * 60 / 100 - 2 =
            // 1.
            int wear = steps * (capacity - amount) / capacity - 2;
            if (wear >= World.wearSprites.length) wear = World.wearSprites.length - 1;
            if (wear >= 0) {
                int tw = World.tileFootprints[idx << 1];
                int th = World.tileFootprints[(idx << 1) + 1];
                for (int col = 0; col < tw; col++) {
                    for (int row = 0; row < th; row++) {
                        World.wearSprites[wear].draw(graphics, x + col * 17, y - row * 17);
                    }
                }
            }
        }
    }

    /**
     * Draws marks over the display slots: a blinking mark on earning pieces that computeScore
     * halved for lack of power, and in state 12 the gauge of the piece under the cursor. The mark
     * shows for the second half of every 200 ms.
     */
    private static void drawOverlay(int[] objects, Graphics graphics) {
        int animFrame = totalElapsed % 200;
        int selectedRef = -1;
        if (cursorTile != -1) selectedRef = pieces[cursorTile];
        Animation[] sprites = World.getObjectSprites();
        for (int i = 0; i < objects.length; i++) {
            int pt = objects[i];
            int idx = pt >> 8 & 255;
            if (idx == 255) continue;
            int gw = pt >> 24 & 255;
            int gh = pt >> 16 & 255;
            int x = gw * 17 - World.scrollX;
            int y = gh * 17 + 17 - World.scrollY;
            Animation spr = sprites[idx];
            int sprH = spr.getHeight();
            int left = x - spr.getOffsetX();
            int top = y - spr.getOffsetY();
            int right = left + World.tileFootprints[idx << 1] * 17 + 8;
            int bottom = top + sprH - 1;
            // Blinks a mark on earning pieces that have no power.
            if (animFrame > 100 && right >= 0 && left < screenWidth && bottom >= 0 && top < screenHeight
                    && idx >= World.RANGE3_FIRST_TILE && idx <= World.LAST_TILE) {
                // Looks up the piece's index in pieces to read its flag; if no match is found, k
                // ends at 300, which pieceFlags still has a slot for.
                int k = 0;
                while (k < 300 && pieces[k] != pt) {
                    k++;
                }
                if (pieceFlags[k] == 0 && !hasRecord) {
                    spriteMark.draw(graphics, x, y);
                }
            }
            if (pt == selectedRef && gameState == 12) {
                drawGauge(graphics, right, bottom, pt);
            }
        }
    }

    /**
     * Keeps the caller's array as the queue. enterLevel counts its entries when justEntered is
     * set, and popStack rearranges it in place.
     */
    public static final void setBuffer(int[] buffer) {
        queue = buffer;
    }

    /**
     * Value picked in state 6 from the chosen tile's pieceLengths row.
     */
    public static final int getChosen() {
        return chosenPiece;
    }

    /**
     * Tile type last shown in state 6.
     */
    public static final int getSelected() {
        return selectedTile;
    }

    /**
     * Replaces the softkeys with the set for gameState; every id used here is one of the command
     * keys that onKeyPressed handles for type 3.
     */
    private static void syncSoftkeys() {
        App.clearSoftkeys();
        if (gameState == 10 || gameState == 9) {
            App.addSoftkey(1, 0);
            return;
        }
        if (gameState == 14 || gameState == 7) {
            App.addSoftkey(101, 0);
            App.addSoftkey(102, 0);
            return;
        }
        if (gameState == 13) {
            App.addSoftkey(1, 0);
            App.addSoftkey(11, 0);
            return;
        }
        if (gameState == 4) {
            App.addSoftkey(0, 0);
            App.addSoftkey(9, 0);
        } else if (gameState == 6 || gameState == 5) {
            App.addSoftkey(0, 0);
            App.addSoftkey(5, 0);
        } else if (gameState == 8) {
            App.addSoftkey(100, 0);
        } else if (gameState == 12) {
            App.addSoftkey(104, 0);
            App.addSoftkey(5, 0);
        } else if (gameState == 11) {
            App.addSoftkey(1, 0);
        }
    }

    /**
     * Writes progress to one record: 300 pieces, 20 flags and 1156 ground edits, then counters and
     * flags in a fixed order that loadState reads back the same way, so a new field must go into
     * both at the same position. Nothing is written while World.cheatsEnabled is set. maxSizeIndex
     * is raised to the current difficulty first, so a save locks in the larger map.
     */
    public static final void saveState() {
        if (World.cheatsEnabled) {
            return;
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(outStream);
        try {
            for (int i = 0; i < 300; i++) {
                dataOut.writeInt(pieces[i]);
            }
            for (int i = 0; i < 20; i++) {
                dataOut.writeByte(achievedFlags[i] ? 1 : 0);
            }
            for (int i = 0; i < 1156; i++) {
                dataOut.writeShort(cellData[i]);
            }
            dataOut.writeInt(pieceCount);
            dataOut.writeInt(rankIndex);
            dataOut.writeInt(level);
            dataOut.writeByte(sessionActive ? 1 : 0);
            dataOut.writeByte(hasTypeA ? 1 : 0);
            dataOut.writeByte(hasTypeE ? 1 : 0);
            dataOut.writeByte(hasTypeF ? 1 : 0);
            dataOut.writeByte(hasTypeG ? 1 : 0);
            dataOut.writeByte(levelCleared ? 1 : 0);
            dataOut.writeByte(hasRecord ? 1 : 0);
            dataOut.writeInt(unlockedCount);
            dataOut.writeInt(currentStage);
            int size = getDifficulty() - 2;
            if (size > maxSizeIndex) {
                maxSizeIndex = size;
            }
            dataOut.writeInt(maxSizeIndex);
        } catch (Exception e) {
        }
        App.saveRecord("RS42653", outStream.toByteArray());
    }

    /**
     * Reads the record written by saveState, if there is one. A read failure leaves the fields
     * read so far with their new values and the rest unchanged. unlockedTiles, the score and the
     * grid are not stored; enterLevel rebuilds them.
     */
    public static final void loadState() {
        byte[] saved = App.loadRecord("RS42653");
        if (saved != null) {
            try {
                ByteArrayInputStream inStream = new ByteArrayInputStream(saved);
                DataInputStream dataIn = new DataInputStream(inStream);
                for (int i = 0; i < 300; i++) {
                    pieces[i] = dataIn.readInt();
                }
                for (int i = 0; i < 20; i++) {
                    achievedFlags[i] = dataIn.readByte() == 1;
                }
                for (int i = 0; i < 1156; i++) {
                    cellData[i] = dataIn.readShort();
                }
                pieceCount = dataIn.readInt();
                rankIndex = dataIn.readInt();
                level = dataIn.readInt();
                sessionActive = dataIn.readByte() == 1;
                hasTypeA = dataIn.readByte() == 1;
                hasTypeE = dataIn.readByte() == 1;
                hasTypeF = dataIn.readByte() == 1;
                hasTypeG = dataIn.readByte() == 1;
                levelCleared = dataIn.readByte() == 1;
                hasRecord = dataIn.readByte() == 1;
                unlockedCount = dataIn.readInt();
                currentStage = dataIn.readInt();
                maxSizeIndex = dataIn.readInt();
            } catch (Exception e) {
            }
        }
    }

    /**
     * See pendingState for the values this returns.
     */
    public static final int getMode() {
        return pendingState;
    }

    /**
     * Returns the index of the first scoreBounds entry above the larger of score and animScore.
     * That is at least 2 for non-negative scores, and 7 from 6500 on or once hasRecord is set.
     * loadAssets subtracts 2 to index stageIndexes. Example: 500 gives 4.
     */
    public static final int getDifficulty() {
        if (hasRecord) return 7;
        int effectiveScore = score;
        if (animScore > effectiveScore) effectiveScore = animScore;
        for (int i = 0; i < scoreBounds.length - 1; i++) {
            if (effectiveScore < scoreBounds[i]) {
                return i;
            }
        }
        // Scores of 17000 and above also give 7.
        return 7;
    }
}
