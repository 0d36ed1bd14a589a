/*
 * Checks the level rules on map 19, using map data loaded from resource 131072. The game is booted
 * once through TestHost, and World and LevelScreen are reset before each test. Private LevelScreen
 * methods are reached by reflection through call(), and private statics through TestHost.get and
 * set, so renaming any of them fails only at run time. place() is the shared setup: it copies
 * packed pieces into LevelScreen's array, sets the count and rebuilds the effect grid. score()
 * passes that grid to computeScore, and checkMove() loads a one-entry queue and a cursor before
 * asking LevelScreen whether the cell is allowed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the city rests on: World's tables, maps and maths, and LevelScreen's placement,
 * effect and score rules played on map 19 with World's types.
 */
public class WorldTest {

    private static final byte[] MAPS = App.loadResource(131072);

    @Before
    public void city() {
        // The game boots only once per JVM. Later tests reuse the running screen, and the map
        // reload and resetState below give each test a fresh level.
        if (TestHost.screen == null) {
            TestHost.startGame();
            TestHost.tick(200);
        }
        assertTrue(World.load(MAPS, 19));
        assertTrue(World.prepare());
        LevelScreen.resetState();
        LevelScreen.enterLevel(false);
    }

    /**
     * Takes the first declared method with a matching name, ignoring parameter types, so for an
     * overloaded name whichever is listed first is invoked. A null target suits the static methods
     * called here, and any exception, including one thrown inside the method, comes back wrapped.
     */
    private static Object call(String name, Object[] args) {
        Method[] methods = LevelScreen.class.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                try {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(null, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static int piece(int x, int y, int type, int value) {
        // Packs a piece into one int: x from bit 24, y in bits 16-23, type in bits 8-15 and value
        // in bits 0-7. For example, piece(10, 16, t, 5) is 10<<24 | 16<<16 | t<<8 | 5, and a value
        // over 255 would spill into the type bits.
        return x << 24 | y << 16 | type << 8 | value;
    }

    /** Puts the pieces on the map, rebuilds the effect grid and returns it. */
    private static int[] place(int[] list) {
        // Only the first list.length slots are overwritten; later slots keep their old contents,
        // and pieceCount sets how many the rebuild reads.
        System.arraycopy(list, 0, (int[]) TestHost.get(LevelScreen.class, "pieces"), 0, list.length);
        TestHost.set(LevelScreen.class, "pieceCount", new Integer(list.length));
        int[] grid = (int[]) TestHost.get(LevelScreen.class, "grid");
        call("rebuildGrid", new Object[]{grid});
        return grid;
    }

    private static int score(int[] list) {
        return ((Integer) call("computeScore", new Object[]{place(list)})).intValue();
    }

    private static int checkMove(int type, int x, int y) {
        // The buffer holds one queue entry, the type shifted into bits 8 and up with 1 below,
        // followed by 65280. queueIndex 0 selects that entry, and the cursor gives the cell
        // tested.
        LevelScreen.setBuffer(new int[]{type << 8 | 1, 65280});
        TestHost.set(LevelScreen.class, "queueIndex", new Integer(0));
        TestHost.set(LevelScreen.class, "cursorX", new Integer(x));
        TestHost.set(LevelScreen.class, "cursorY", new Integer(y));
        return ((Integer) call("checkMove", new Object[0])).intValue();
    }

    @Test
    public void typeTablesFitLevelScreensRanges() {
        // Each type may appear in only one category, and its effect must fall within that
        // category's range; for example, category 1 takes effects 6 to 15.
        int[][] groups = {LevelScreen.categoryTiles0, LevelScreen.categoryTiles1,
            LevelScreen.categoryTiles2, LevelScreen.categoryTiles3};
        int[] firstEffect = {2, 6, 20, 16};
        int[] lastEffect = {5, 15, 23, 19};
        boolean[] seen = new boolean[34];
        for (int c = 0; c < 4; c++) {
            for (int i = 0; i < groups[c].length; i++) {
                int type = groups[c][i];
                assertFalse(seen[type]);
                seen[type] = true;
                assertTrue(World.tileEffects[type] >= firstEffect[c] && World.tileEffects[type] <= lastEffect[c]);
            }
        }
        for (int type = World.FIRST_TILE; type <= World.LAST_TILE; type++) {
            int effect = World.tileEffects[type];
            int[] stats = World.tileStats[type];
            assertTrue(stats[0] > 0 && stats[0] <= 255);
            // A type whose stats[2] is 1 must have a positive stats[1], and no footprint covers
            // more than 9 cells.
            assertTrue(stats[2] != 1 || stats[1] > 0);
            assertTrue(World.tileFootprints[2 * type] * World.tileFootprints[2 * type + 1] <= 9);
            // Effects 2 to 5 occur exactly for types from RANGE3_FIRST_TILE on. Effects 6 to 15
            // are allowed only up to RANGE1_LAST_TILE, and 20 to 23 only inside the RANGE2 bounds.
            assertEquals(effect >= 2 && effect <= 5, type >= World.RANGE3_FIRST_TILE);
            assertTrue(effect < 6 || effect > 15 || type <= World.RANGE1_LAST_TILE);
            assertTrue(effect < 20 || effect > 23
                    || type >= World.RANGE2_FIRST_TILE && type <= World.RANGE2_LAST_TILE);
        }
        assertFalse("only the extra type is in no category", seen[World.EXTRA_TILE]);
        int[] order = (int[]) TestHost.get(LevelScreen.class, "unlockOrder");
        Vector types = new Vector();
        for (int i = 0; i < order.length; i++) {
            types.addElement(new Integer(order[i]));
            // Types unlocked by a dialog have its text, the first and the extra one none.
            assertEquals(i == 0 || i == 32, LevelScreen.unlockTextIds[order[i]] == -1);
        }
        for (int type = 1; type <= 33; type++) {
            assertTrue(types.contains(new Integer(type)));
        }
        // tileHints starts at type 1, hence the index EXTRA_TILE - 1.
        assertEquals("", LevelScreen.tileHints[World.EXTRA_TILE - 1]);
    }

    @Test
    public void mapsGrowToAtMost34AndHoldTheStartGroundBonusAndBlockedCells() {
        int lastWidth = 0;
        // Maps 19 to 24 must each load, and each must be strictly wider than the one before, up to
        // 34 by 34.
        for (int map = 19; map <= 24; map++) {
            assertTrue(World.load(MAPS, map));
            int w = World.getWidth();
            int h = World.getHeight();
            assertTrue(w > lastWidth && w <= 34 && h <= 34);
            lastWidth = w;
            assertEquals(w * h, World.getTiles().length);
            assertEquals("start cell is ground", 0, World.getTile(17, 16));
            int bonus = 0;
            int blocked = 0;
            for (int i = 0; i < w * h; i++) {
                int code = World.getTiles()[i];
                // Codes 24 to 53 count as bonus cells and codes 10 and 60 as blocked cells; every
                // map needs at least one of each.
                bonus += code >= 24 && code <= 53 ? 1 : 0;
                blocked += code == 10 || code == 60 ? 1 : 0;
            }
            assertTrue(bonus > 0 && blocked > 0);
            // A footprint grows right and up: the top two rows and right two columns are never ground.
            for (int x = 0; x < w; x++) {
                assertEquals(20, World.getTile(x, 1));
            }
            for (int y = 0; y < h; y++) {
                assertEquals(20, World.getTile(w - 2, y));
            }
        }
        // Bad input returns false: a map number past 24, null data, a record too short for its 2
        // by 2 size, or a width of 35. The last string skips # comments and passes over a 1 by 1
        // map 7 to reach map 19, whose first cell 63 is read back.
        assertFalse(World.load(MAPS, 25));
        assertFalse(World.load(null, 19));
        assertFalse(World.load("# c\n19 2 2 0 0 0".getBytes(), 19));
        assertFalse(World.load("19 35 1".getBytes(), 19));
        assertTrue(World.load("# c\n7 1 1 5 19 2 1 # row\n63 0".getBytes(), 19));
        assertEquals(63, World.getTile(0, 0));
    }

    @Test
    public void initRestoresTheLoadedTerrainUnlessResumingAndScrollStaysOnTheMap() {
        // With the flag true the tile set above survives init; with false the loaded ground 0
        // comes back.
        World.setTile(10, 16, (byte) 55);
        World.init(1, true);
        assertEquals(55, World.getTile(10, 16));
        World.init(1, false);
        assertEquals(0, World.getTile(10, 16));
        // An x of -50 clamps to 0, and a y of 9999 clamps to 20 * 17 minus the screen height.
        World.scrollTo(-50, 9999);
        assertEquals(0, World.scrollX);
        assertEquals(20 * 17 - App.getScreenHeight(), World.scrollY);
    }

    @Test
    public void mathsDistanceSinCosRandom() {
        // For these points the result is the integer part of the Euclidean length: (1, -1) is 1.41
        // and gives 1, (2, 1) is 2.24 and gives 2.
        assertEquals(0, World.distance(0, 0));
        assertEquals(1, World.distance(1, -1));
        assertEquals(2, World.distance(2, 1));
        assertEquals(5, World.distance(-3, 4));
        // sin and cos return 16.16 fixed point, with 256 steps to a full turn. Step 64 gives 65536
        // (1.0), step 32 gives 46341, about 0.7071 × 65536, and cos(128) gives -1.0.
        assertEquals(0, World.sin(0));
        assertEquals(65536, World.sin(64));
        assertEquals(-65536, World.sin(-64));
        assertEquals(46341, World.sin(32));
        assertEquals(65536, World.cos(256));
        assertEquals(-65536, World.cos(128));
        for (int i = 0; i < 50; i++) {
            int r = World.random(3);
            assertTrue(r >= 0 && r < 3);
        }
    }

    @Test
    public void drawNumberPutsDigitsFromTheLeftOrUpToTheRightWithTheSign() {
        final Vector drawn = new Vector();
        // The stub records "frame@x" instead of drawing, so the test can check digit order and
        // position.
        Sprite digits = new Sprite(new Image[]{Image.createImage(6, 8)}, false) {
            int frame;

            public void setFrame(int f) {
                frame = f;
            }

            public void draw(Graphics g, int x, int y) {
                drawn.addElement(frame + "@" + x);
            }
        };
        // With true the digits end at x = 100 in steps of 6: -305 puts 5 at 94, 0 at 88, 3 at 82
        // and the sign frame 15 at 76. With false the digits start at x, and -7 draws only its 7,
        // with no sign frame.
        World.drawNumber(null, -305, true, 100, 0, 8, digits);
        World.drawNumber(null, 42, false, 10, 0, 4, digits);
        World.drawNumber(null, -7, false, 0, 0, 4, digits);
        String[] expected = {"15@76", "3@82", "0@88", "5@94", "4@10", "2@16", "7@0"};
        String[] actual = new String[drawn.size()];
        drawn.copyInto(actual);
        assertArrayEquals(expected, actual);
    }

    @Test
    public void checkMoveRefusesBlockedGroundAndReportsOverlaps() {
        // Result 1 is a free cell such as the start cell, 2 a refused cell such as one partly over
        // water, and 3 an overlap with a placed piece.
        assertEquals(1, checkMove(World.GROUP0_TILE1, 17, 16));
        assertEquals(2, checkMove(World.GROUP0_TILE1, 3, 8));
        assertEquals(2, checkMove(World.GROUP0_TILE1, 14, 12));
        assertEquals("right part on the sea", 2, checkMove(World.GROUP0_TILE3, 18, 16));
        assertEquals("top part on the sea", 2, checkMove(World.GROUP0_TILE4, 10, 2));
        place(new int[]{piece(10, 16, World.GROUP0_TILE1, 5), piece(12, 16, World.GROUP0_TILE1, 5)});
        assertEquals(3, checkMove(World.GROUP0_TILE5, 11, 17));
        assertEquals(1, checkMove(World.GROUP0_TILE5, 11, 15));
        // After this overlap check hitCount is 2, the two pieces placed above.
        assertEquals(3, checkMove(World.GROUP0_TILE8, 10, 17));
        assertEquals(2, TestHost.getInt(LevelScreen.class, "hitCount"));
    }

    @Test
    public void effectsReachByRadiusFallOffAndMarkTheRing() {
        int w = World.getWidth();
        int[] grid = place(new int[]{piece(10, 10, World.GROUP1_TILE1, 20)});
        // The low 11 bits of a grid cell hold one effect level and bits 11-21 the level the
        // comment below calls B. Bits 24 and 25 are marks. A GROUP1_TILE1 of value 20 gives 30 on
        // its own cell, 20 on its neighbours including the diagonal, and 10 two cells straight
        // across.
        assertEquals("own cell", 30, grid[10 + 10 * w] & 2047);
        assertEquals(20, grid[11 + 10 * w] & 2047);
        assertEquals(20, grid[11 + 11 * w] & 2047);
        assertEquals("linear", 10, grid[12 + 10 * w] & 2047);
        assertEquals("out of reach", 0, grid[12 + 11 * w] & 2047);
        assertEquals(1, grid[11 + 11 * w] >> 24 & 1);
        assertEquals(0, grid[12 + 10 * w] >> 24 & 1);
        // Flat 70 once for each of the four footprint cells in reach; level B.
        grid = place(new int[]{piece(10, 10, World.GROUP2_TILE5, 70)});
        assertEquals(280, grid[9 + 10 * w] >> 11 & 2047);
        assertEquals(0, grid[9 + 10 * w] & 2047);
        grid = place(new int[]{piece(10, 10, World.GROUP3_TILE1, 30)});
        // A GROUP3_TILE1 sets bit 25 at (13, 10) but not at (13, 11).
        assertEquals(1, grid[13 + 10 * w] >> 25 & 1);
        assertEquals(0, grid[13 + 11 * w] >> 25 & 1);
        assertEquals("producers have no effect", 0, place(new int[]{piece(10, 10, World.GROUP0_TILE1, 9)})[10 + 10 * w]);
    }

    @Test
    public void scoreCountsIncomeNearbyBonusPowerBoostNeighboursAndKinds() {
        // Each case builds its list through place(), which resets pieceCount to the list length,
        // so pieces from an earlier case are not scored.
        assertEquals(10, score(new int[]{piece(10, 16, World.GROUP0_TILE1, 10)}));
        assertEquals("lake next to it x1.5", 15, score(new int[]{piece(16, 14, World.GROUP0_TILE1, 10)}));
        assertEquals("lake two away x1.3", 12, score(new int[]{piece(17, 15, World.GROUP0_TILE1, 10)}));
        assertEquals("no power halves", 21, score(new int[]{piece(10, 16, World.GROUP0_TILE3, 40)}));
        int powered = score(new int[]{piece(10, 16, World.GROUP0_TILE3, 40), piece(10, 13, World.GROUP3_TILE1, 30)});
        assertEquals(42, powered);
        assertEquals("boost +10 %, one more kind", 48, score(new int[]{piece(10, 16, World.GROUP0_TILE3, 40),
            piece(10, 13, World.GROUP3_TILE1, 30), piece(10, 14, World.GROUP1_TILE1, 20)}));
        assertEquals("a piece next to it halves", 21, score(new int[]{piece(10, 16, World.GROUP0_TILE3, 40),
            piece(10, 15, World.GROUP3_TILE1, 30)}));
        assertEquals("two earning kinds", 22, score(new int[]{piece(10, 16, World.GROUP0_TILE1, 10),
            piece(14, 16, World.GROUP0_TILE2, 10)}));
    }

    @Test
    public void passingThresholdsUnlocksTheNextTypeAndStopsAtTheNextStage() {
        // scoreTier turns a score into a tier: 0 gives 1, 45 gives 3, and 17000 is past every
        // threshold and gives 38.
        assertEquals(1, ((Integer) call("scoreTier", new Object[]{new Integer(0)})).intValue());
        assertEquals(3, ((Integer) call("scoreTier", new Object[]{new Integer(45)})).intValue());
        assertEquals("past the record", 38, ((Integer) call("scoreTier", new Object[]{new Integer(17000)})).intValue());
        // advanceScore(from, gain) returns the score reached. From 0 plus 10 it reaches 10, sets
        // gameState 11, raises unlockedCount to 2 and queues GROUP1_TILE1. From 10 plus 45 it
        // stops at 40 and sets needNextStage.
        assertEquals(10, ((Integer) call("advanceScore", new Object[]{new Integer(0), new Integer(10)})).intValue());
        assertEquals(11, LevelScreen.gameState);
        assertEquals(2, TestHost.getInt(LevelScreen.class, "unlockedCount"));
        assertEquals(World.GROUP1_TILE1, TestHost.getInt(LevelScreen.class, "pendingType"));
        assertEquals(40, ((Integer) call("advanceScore", new Object[]{new Integer(10), new Integer(45)})).intValue());
        assertTrue(((Boolean) TestHost.get(LevelScreen.class, "needNextStage")).booleanValue());
        // With score 45, getDifficulty gives 3.
        LevelScreen.score = 45;
        assertEquals("map 20 next", 3, LevelScreen.getDifficulty());
    }
}
