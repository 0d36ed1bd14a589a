/*
 * Plays one city from the mode menu through LevelScreen's states, checking gameState values, the
 * cursor, placement rules, score, unlocks, the stage change, the pause menu, saving on quit, edit
 * mode, a restart and the reset. The tests run in name order, and each starts where the previous
 * one left the screen, the city and the static World and LevelScreen fields, so a later test
 * relies on earlier ones passing. Build runs are not played: comesBack fills the buffer as
 * PlayScreen would and switches back to state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The city, played through DCWind from "Build city" (menu 11). The tests follow one city
 * in order: its first builds, the next stage and level list, edits, the pause menu, a restart and
 * the reset.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelScreenTest {

    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * Off-screen 176 by 220 image, made on the first paint and reused, so paint calls run the
     * drawing code without a display.
     */
    private static Graphics graphics;

    /** Starts the game (sound on) and chooses row of the mode menu. */
    private static void modeMenu(int row) {
        TestHost.boot();
        // Byte 3 gives volume 3, and unlike DCWindTest's g the last byte is 1; with it, fire on
        // the main menu reaches mode menu 11 at once.
        Engine.saveRecord("s", new byte[]{0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 1});
        TestHost.startGame();
        TestHost.tick(200);
        // LEFT_SOFT says yes to sound, 7000 ms lets the main menu appear, and fire chooses its
        // selected row.
        TestHost.key(LEFT_SOFT);
        TestHost.tick(7000);
        TestHost.key(FIRE);
        TestHost.tick(120);
        assertEquals(11, TestHost.menu());
        for (int i = 0; i < row; i++) {
            TestHost.key(DOWN);
        }
        TestHost.key(FIRE);
        TestHost.tick(400);
    }

    private static boolean dialog() {
        // Reads DCWind's private overlay flag, true while a dialog covers the screen.
        return ((Boolean) TestHost.get(DCWind.class, "overlayActive")).booleanValue();
    }

    /** Closes each dialog with its soft key, as long as one is open. */
    private static void closeDialogs() {
        TestHost.tick(300);
        // At most eight soft-key presses, so a dialog that keeps coming back can't hang the test;
        // the final paint draws whatever remains.
        for (int i = 0; i < 8 && dialog(); i++) {
            TestHost.key(LEFT_SOFT);
            TestHost.tick(300);
        }
        paint();
    }

    private static void paint() {
        if (graphics == null) {
            graphics = Image.createImage(176, 220).getGraphics();
        }
        TestHost.screen.paintScreen(graphics);
    }

    private static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            TestHost.key(code);
        }
    }

    private static int cell(String name) {
        // Reads a static int field of LevelScreen by name, such as cursorX or pieceCount.
        return TestHost.getInt(LevelScreen.class, name);
    }

    /** From gameState 4: category and type by right presses, then picks it. */
    private static void choose(int category, int type) {
        // LevelScreen.gameState 5 is the category step and 6 the type step, numbers separate from
        // TestHost.state(); the RIGHT presses count from the current selection.
        TestHost.key(FIRE);
        assertEquals(5, LevelScreen.gameState);
        closeDialogs();
        keys(RIGHT, category);
        TestHost.key(FIRE);
        assertEquals(6, LevelScreen.gameState);
        closeDialogs();
        keys(RIGHT, type);
        TestHost.key(FIRE);
        TestHost.tick(200);
    }

    /** The piece comes back as PlayScreen hands it over (state 5, result 2); gameState 7 places it. */
    private static void comesBack(int type, int value) {
        assertEquals(5, TestHost.state());
        // Packs the type above bit 8 and the value in the low byte, as type << 8 | 10; 65280 fills
        // the second entry as PlayScreen leaves an entry with no piece, and level++ adds the level
        // count PlayScreen would add.
        LevelScreen.setBuffer(new int[]{type << 8 | value, 65280});
        LevelScreen.level++;
        // Returning to state 4 shows the piece at gameState 14; fire then enters placement,
        // gameState 7.
        DCWind.changeState(4, true);
        TestHost.tick(400);
        assertEquals(14, LevelScreen.gameState);
        closeDialogs();
        TestHost.key(FIRE);
        assertEquals(7, LevelScreen.gameState);
        closeDialogs();
    }

    /** From the start cell {17, 16}. */
    private static void placeAt(int left, int up) {
        // Left, then up, from the cursor, so placeAt(1, 2) from {17, 16} fires on {16, 14}.
        keys(LEFT, left);
        keys(UP, up);
        TestHost.key(FIRE);
    }

    private static void selectRow(int menu, int row) {
        while (DCWind.menus[menu].selectedIndex != row) {
            TestHost.key(DOWN);
        }
    }

    @Test
    public void a_cityOpensOnMap19WithItsFirstDialogOnce() {
        modeMenu(0);
        assertEquals(4, TestHost.state());
        // Map 19 is 21 cells wide; the city opens at gameState 8 with a dialog, and LEFT_SOFT
        // moves on to gameState 4 with a second dialog.
        assertEquals(21, World.getWidth());
        assertEquals(8, LevelScreen.gameState);
        assertTrue(dialog());
        paint();
        closeDialogs();
        TestHost.key(LEFT_SOFT);
        assertEquals(4, LevelScreen.gameState);
        assertTrue(dialog());
        closeDialogs();
        // Leaving through the soft keys and coming back with fire ends at gameState 4 with no
        // dialog, so the opening dialogs appear only once.
        keys(RIGHT_SOFT, 2);
        TestHost.tick(200);
        keys(FIRE, 2);
        TestHost.tick(400);
        assertEquals(4, LevelScreen.gameState);
        assertFalse(dialog());
    }

    @Test
    public void b_chooseOnlyUnlockedTypesBuildAndPlaceWithScoreAndUnlock() {
        TestHost.key(FIRE);
        closeDialogs();
        // From the category step, three LEFT presses wrap the category index round to 1.
        keys(LEFT, 3);
        assertEquals("categories wrap", 1, cell("selectedCategory"));
        TestHost.key(LEFT);
        TestHost.key(FIRE);
        closeDialogs();
        assertEquals(World.GROUP0_TILE1, LevelScreen.getSelected());
        TestHost.key(RIGHT);
        assertEquals(World.GROUP0_TILE2, LevelScreen.getSelected());
        paint();
        // Fire on a locked type leaves gameState at 6; only the unlocked first type starts a
        // build, which moves to state 5.
        TestHost.key(FIRE);
        assertEquals("locked", 6, LevelScreen.gameState);
        TestHost.key(LEFT);
        TestHost.key(FIRE);
        TestHost.tick(200);
        assertEquals(5, TestHost.state());
        int chosen = LevelScreen.getChosen();
        assertTrue(chosen >= 4 && chosen <= 6);
        // Cursor starts on {17, 16} and wraps at the right edge (map 19 is 21 wide).
        comesBack(World.GROUP0_TILE1, 10);
        paint();
        // 17 + 3 = 20 is the last column of the 21; one more RIGHT wraps to 0.
        keys(RIGHT, 3);
        assertEquals(20, cell("cursorX"));
        TestHost.key(FIRE);
        assertEquals("on the sea", 7, LevelScreen.gameState);
        // On ground, a footprint reaching past the map's edge can't be placed either.
        World.setTile(20, 16, (byte) 0);
        World.tileFootprints[World.GROUP0_TILE1 << 1] = 2;
        TestHost.key(FIRE);
        assertEquals("past the edge", 7, LevelScreen.gameState);
        World.tileFootprints[World.GROUP0_TILE1 << 1] = 1;
        World.setTile(20, 16, (byte) 20);
        TestHost.key(RIGHT);
        assertEquals(0, cell("cursorX"));
        // The cursor starts this placement from column 0, not from 17.
        placeAt(5, 2);
        TestHost.tick(400);
        // Score jumps to 15 while animScore counts up to it over the following ticks; 800 ms after
        // the dialogs it has caught up.
        int score = LevelScreen.score;
        assertEquals("next to the lake", 15, score);
        assertTrue(cell("animScore") < score);
        assertTrue(dialog());
        closeDialogs();
        TestHost.tick(800);
        assertEquals(score, cell("animScore"));
        // The build unlocks the first type of group 1; unlockedTiles is indexed by type minus 1.
        assertTrue(((boolean[]) TestHost.get(LevelScreen.class, "unlockedTiles"))[World.GROUP1_TILE1 - 1]);
        assertEquals(4, LevelScreen.gameState);
    }

    @Test
    public void c_aNextStageThresholdReloadsTheCityOnMap20() {
        // Two more builds lift the score from 15 to 47 and cross the stage threshold: a dialog,
        // gameState 11 with the stage bars, then LEFT_SOFT reloads the city on map 20, 24 cells
        // wide.
        choose(0, 0);
        comesBack(World.GROUP0_TILE1, 10);
        placeAt(1, 3);
        closeDialogs();
        TestHost.tick(800);
        choose(0, 0);
        comesBack(World.GROUP0_TILE1, 10);
        placeAt(1, 4);
        TestHost.tick(400);
        assertTrue(dialog());
        closeDialogs();
        assertEquals("the stage's bars", 11, LevelScreen.gameState);
        TestHost.key(LEFT_SOFT);
        TestHost.tick(600);
        assertEquals(24, World.getWidth());
        assertEquals(4, LevelScreen.gameState);
        assertEquals(47, LevelScreen.score);
    }

    @Test
    public void d_placingOverABuildingAsksAndReplacesItAndTheFourthBuildShowsTheLevelList() {
        choose(0, 0);
        comesBack(World.GROUP0_TILE1, 9);
        placeAt(1, 2);
        // The target cell already holds a building, so placing asks at gameState 13; fire replaces
        // it, leaving pieceCount at 3 rather than 4 and the score at 45, below the earlier 47.
        assertEquals(13, LevelScreen.gameState);
        paint();
        TestHost.key(FIRE);
        TestHost.tick(800);
        assertEquals(3, cell("pieceCount"));
        assertEquals(45, LevelScreen.score);
        // The fourth build shows the level list, gameState 9; fire leaves it for gameState 4 with
        // the level's result dialog.
        assertEquals(9, LevelScreen.gameState);
        paint();
        TestHost.key(FIRE);
        assertEquals(4, LevelScreen.gameState);
        assertTrue("the level's result", dialog());
    }

    @Test
    public void e_pauseAndInterruptionComeBackWithTheDialogVolumeWorksQuitSaves() {
        // hideNotify then showNotify acts as an interruption: the city comes back under pause menu
        // 4, whose row 4 is volume and row 0 continues.
        TestHost.screen.hideNotify();
        TestHost.screen.showNotify();
        TestHost.tick(200);
        assertEquals(4, TestHost.menu());
        selectRow(4, 4);
        TestHost.key(RIGHT);
        TestHost.tick(80);
        assertEquals(4, Engine.getVolume());
        selectRow(4, 0);
        TestHost.key(FIRE);
        TestHost.tick(200);
        assertEquals(4, TestHost.state());
        assertEquals(4, LevelScreen.gameState);
        assertTrue(dialog());
        closeDialogs();
        // RIGHT_SOFT opens the pause menu again, and its RIGHT_SOFT quits to the main menu.
        TestHost.key(RIGHT_SOFT);
        TestHost.tick(200);
        assertEquals(4, TestHost.menu());
        // Emptying the record first shows that the quit itself writes it, with more than 1200
        // bytes.
        Engine.saveRecord("RS42653", new byte[0]);
        TestHost.key(RIGHT_SOFT);
        TestHost.tick(200);
        assertEquals(2, TestHost.menu());
        assertTrue(Engine.loadRecord("RS42653").length > 1200);
    }

    @Test
    public void f_editModeRemovesABuildingAndCyclesTheGround() {
        modeMenu(0);
        int score = LevelScreen.score;
        // After a new start, RIGHT and fire from gameState 4 enter edit mode, 12, where fire on
        // {17, 16} turns its ground to tile 55.
        TestHost.key(RIGHT);
        TestHost.key(FIRE);
        assertEquals(12, LevelScreen.gameState);
        closeDialogs();
        TestHost.key(FIRE);
        assertEquals(55, World.getTile(17, 16));
        // {16, 14} holds the replacement placed in d; fire asks at 13, fire again removes it and
        // goes back to 12 with two pieces and a lower score.
        keys(LEFT, 1);
        keys(UP, 2);
        TestHost.key(FIRE);
        assertEquals(13, LevelScreen.gameState);
        TestHost.key(FIRE);
        TestHost.tick(200);
        assertEquals(12, LevelScreen.gameState);
        assertEquals(2, cell("pieceCount"));
        assertTrue(LevelScreen.score < score);
        paint();
    }

    @Test
    public void g_theCityIsTheSameAfterARestart() {
        // pieces[0], the score, level 4, map width 24 and the edited tile must all survive
        // RIGHT_SOFT out of edit mode and the boot and start in modeMenu.
        int[] pieces = (int[]) TestHost.get(LevelScreen.class, "pieces");
        int first = pieces[0];
        int score = LevelScreen.score;
        TestHost.key(RIGHT_SOFT);
        assertEquals(4, LevelScreen.gameState);
        modeMenu(0);
        assertEquals(24, World.getWidth());
        assertEquals(2, cell("pieceCount"));
        assertEquals(first, ((int[]) TestHost.get(LevelScreen.class, "pieces"))[0]);
        assertEquals(score, LevelScreen.score);
        assertEquals(4, LevelScreen.level);
        assertEquals(55, World.getTile(17, 16));
    }

    @Test
    public void h_resetCityNoKeepsYesEmpties() {
        // Mode menu row 3 asks before resetting, menu 12; no keeps both pieces, and yes on the
        // same row empties them.
        modeMenu(3);
        assertEquals(12, TestHost.menu());
        TestHost.key(RIGHT_SOFT);
        TestHost.tick(120);
        assertEquals(11, TestHost.menu());
        assertEquals(2, cell("pieceCount"));
        selectRow(11, 3);
        TestHost.key(FIRE);
        TestHost.tick(120);
        TestHost.key(LEFT_SOFT);
        TestHost.tick(120);
        assertEquals(0, cell("pieceCount"));
        // After the reset the city starts over on map 19 with score 0, tile {17, 16} back to 0 and
        // the first dialog shown again.
        modeMenu(0);
        assertEquals(0, cell("pieceCount"));
        assertEquals(21, World.getWidth());
        assertEquals(0, World.getTile(17, 16));
        assertEquals(0, LevelScreen.score);
        assertTrue(dialog());
    }
}
