/*
 * Checks PlayScreen's block-stacking runs, some through DCWind's states and keys with TestHost
 * ticks, others by calling PlayScreen.update and onKeyPressed directly and reading its static
 * fields. Class setup takes the game to the main menu once; LevelScreen.level, the stage flags and
 * World.tileStats stay in statics between tests, so each test sets the fields it depends on. The
 * checks cover the result codes update returns, the score, the piece buffer handed to the city and
 * the level count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayScreenTest {

    static final int TYPE = World.GROUP0_TILE1;

    @BeforeClass
    public static void toMainMenu() {
        TestHost.startGame();
        TestHost.tick(200);
        // Two LEFT_SOFT answers take the start's prompts, and 7000 ms lets the main menu appear.
        TestHost.key(-6);
        TestHost.tick(400);
        TestHost.key(-6);
        TestHost.tick(7000);
        assertEquals(2, TestHost.menu());
    }

    /** Tests driven directly open dialogs on DCWind without closing them; the others start without one. */
    @Before
    public void closeDialog() throws Exception {
        // Clears DCWind's private overlay flag through reflection before each test.
        Field f = DCWind.class.getDeclaredField("overlayActive");
        f.setAccessible(true);
        f.setBoolean(null, false);
    }

    static int swingX() {
        return TestHost.getInt(PlayScreen.class, "swingX");
    }

    static int topX() {
        int landed = TestHost.getInt(PlayScreen.class, "landed");
        // With nothing landed the top is the screen centre; otherwise stackX is a ring of 16
        // entries read at (landed - 1) & 15, so landed 17 reads entry 0.
        return landed == 0 ? Engine.getWidth() / 2 : ((int[]) TestHost.get(PlayScreen.class, "stackX"))[(landed - 1) & 15];
    }

    /** Drops the block dx px right of the stack top; returns the first result within 1.5 s. */
    static int aim(int dx) {
        // Steps 1 ms at a time, up to 20000 steps, until the swinging block's offset from the top
        // is exactly dx; the assert fails if it never gets there.
        for (int i = 0; i < 20000 && swingX() - topX() != dx; i++) {
            PlayScreen.update(1);
        }
        assertEquals(dx, swingX() - topX());
        // 53 is the fire code that mapKey gives for -5; update then runs in 10 ms steps for at
        // most 150 steps.
        PlayScreen.onKeyPressed(53, 0);
        for (int t = 0; t < 1500; t += 10) {
            int r = PlayScreen.update(10);
            if (r != 0) {
                return r;
            }
        }
        return 0;
    }

    static void start(int mode) {
        // Puts the run in a fresh state and lets one 1 ms update start it; the modes used are 0
        // for a build, 2 for the quick game and 3 for a challenge.
        PlayScreen.startMode(mode, false);
        PlayScreen.resetRun();
        PlayScreen.resetView();
        PlayScreen.clearFlags();
        PlayScreen.update(1);
    }

    /** Through DCWind: waits until the block is within tol px of dx right of the top, fires, lets it settle. */
    static void fireAt(int dx, int tol) {
        // Ticks move the swing in 40 ms jumps, so an exact offset may never occur; 6 px keeps a
        // near-centre landing, and 8 px around 40 still makes a fall.
        for (int i = 0; i < 500 && Math.abs(swingX() - topX() - dx) > tol; i++) {
            TestHost.tick(40);
        }
        TestHost.key(-5);
        TestHost.tick(1600);
    }

    static void enter(int state, int menu) {
        // Sets DCWind's state and the menu to show when it is entered; state 1 with menu 11 or 26
        // opens those menus.
        DCWind.changeState(state, false);
        DCWind.setPendingMenu(menu, true);
        TestHost.tick(200);
    }

    // ---- played through DCWind ----

    @Test
    public void buildReturnsThePieceAndCountsTheLevelOnce() {
        int level = LevelScreen.level;
        // tileStats[TYPE][0] = 20 is the value a perfect run gives; setChosen(3) ends the run
        // after three landings, back in state 4 with the piece in the buffer.
        World.tileStats[TYPE][0] = 20;
        PlayScreen.setChosen(3);
        PlayScreen.setSelected(TYPE);
        DCWind.changeState(5, true);
        TestHost.tick(400);
        assertEquals(5, TestHost.state());
        fireAt(0, 6);
        // An interruption pauses (menu 19) and counts the level; continue keeps the stack.
        TestHost.screen.hideNotify();
        TestHost.screen.showNotify();
        TestHost.tick(200);
        assertEquals(19, TestHost.menu());
        // The pause counts the level at once, and the later end of the run doesn't count it again,
        // so level + 1 holds at both checks.
        assertEquals(level + 1, LevelScreen.level);
        TestHost.key(-5);
        TestHost.tick(200);
        assertEquals(5, TestHost.state());
        assertEquals(1, TestHost.getInt(PlayScreen.class, "landed"));
        fireAt(0, 6);
        fireAt(0, 6);
        TestHost.tick(2000);
        assertEquals(4, TestHost.state());
        // The buffer holds type << 8 | value with value 1 to 20, and 65280 in the second entry.
        int piece = PlayScreen.getBuffer()[0];
        assertEquals(TYPE, piece >> 8);
        assertTrue((piece & 255) >= 1 && (piece & 255) <= 20);
        assertEquals(65280, PlayScreen.getBuffer()[1]);
        assertEquals(level + 1, LevelScreen.level);
    }

    @Test
    public void quickGameEndsAfterThreeFallsAndReturnsToTheMainMenu() {
        enter(1, 11);
        // Row 1 of the mode menu starts the quick game, state 11; three drops 40 px off all fall
        // and end it, yet state 11 stays until fire leaves for the main menu with the score kept.
        TestHost.key(-2);
        TestHost.key(-5);
        TestHost.tick(400);
        assertEquals(11, TestHost.state());
        fireAt(0, 6);
        int score = PlayScreen.getScore();
        assertTrue(score > 0);
        for (int i = 0; i < 3; i++) {
            fireAt(40, 8);
        }
        assertEquals(11, TestHost.state());
        TestHost.tick(400);
        TestHost.key(-5);
        TestHost.tick(400);
        assertEquals(1, TestHost.state());
        assertEquals(2, TestHost.menu());
        assertEquals(score, PlayScreen.getScore());
    }

    @Test
    public void quickGamePauseMenuContinuesRestartsAndQuitsAfterAsking() {
        // stageIndex -1 and selected 0 undo what earlier tests left before state 11 is entered.
        PlayScreen.stageIndex = -1;
        PlayScreen.setSelected(0);
        DCWind.changeState(11, true);
        TestHost.tick(400);
        fireAt(0, 6);
        int score = PlayScreen.getScore();
        // RIGHT_SOFT opens pause menu 19; fire on row 0 continues with the score unchanged, and
        // row 1 restarts with score 0 and nothing landed.
        TestHost.key(-7);
        TestHost.tick(200);
        assertEquals(19, TestHost.menu());
        TestHost.key(-5);
        TestHost.tick(200);
        assertEquals(11, TestHost.state());
        assertEquals(score, PlayScreen.getScore());
        TestHost.key(-7);
        TestHost.tick(200);
        TestHost.key(-2);
        TestHost.key(-5);
        TestHost.tick(400);
        assertEquals(11, TestHost.state());
        assertEquals(0, PlayScreen.getScore());
        assertEquals(0, TestHost.getInt(PlayScreen.class, "landed"));
        TestHost.key(-7);
        TestHost.tick(200);
        // A second RIGHT_SOFT in the pause menu asks before quitting, menu 27; LEFT_SOFT confirms
        // and returns to the main menu.
        TestHost.key(-7);
        TestHost.tick(200);
        assertEquals(27, TestHost.menu());
        TestHost.key(-6);
        TestHost.tick(200);
        assertEquals(2, TestHost.menu());
    }

    @Test
    public void challengeFromFirstPlayPromptClearsStageThenFailsTheNext() {
        // The yes on menu 26 starts the challenge at stage 0; the first fire only dismisses the
        // briefing.
        enter(1, 26);
        TestHost.key(-6);
        TestHost.tick(400);
        assertEquals(12, TestHost.state());
        assertEquals(0, PlayScreen.stageIndex);
        TestHost.key(-5);
        TestHost.tick(200);
        for (int i = 0; i < 5; i++) {
            fireAt(0, 6);
            if (i == 2) {
                // Pause and continue: the stage goes on where it was.
                TestHost.key(-7);
                TestHost.tick(200);
                TestHost.key(-5);
                TestHost.tick(200);
                assertEquals(3, TestHost.getInt(PlayScreen.class, "landed"));
            }
        }
        // Five near-centre landings meet stage 0's goal; fire after the result moves on to stage 1
        // in the same state 12.
        assertTrue(PlayScreen.cleared[0]);
        TestHost.tick(400);
        TestHost.key(-5);
        TestHost.tick(600);
        assertEquals(12, TestHost.state());
        assertEquals(1, PlayScreen.stageIndex);
        TestHost.key(-5);
        TestHost.tick(200);
        // Three falls fail stage 1; fire then returns to mode menu 11, and cleared[1] stays false.
        for (int i = 0; i < 3; i++) {
            fireAt(40, 8);
        }
        TestHost.tick(400);
        TestHost.key(-5);
        TestHost.tick(400);
        assertEquals(1, TestHost.state());
        assertEquals(11, TestHost.menu());
        assertFalse(PlayScreen.cleared[1]);
    }

    // ---- driven directly ----

    @Test
    public void landingQualityScoresAndTheThirdFallEndsTheQuickGame() {
        start(2);
        // Mode 2: centred adds 10, 10 px off adds 5 for 15, and 19 px off the new top adds 1 for
        // 16; 20 and 25 px off fall, and the third fall at 30 returns 3.
        assertEquals(0, aim(0));
        assertEquals(10, PlayScreen.getScore());
        // Half a half-width off: quality 50, 5 points; the next block is judged against this one.
        assertEquals(0, aim(10));
        assertEquals(15, PlayScreen.getScore());
        assertEquals(0, aim(-19));
        assertEquals(16, PlayScreen.getScore());
        // A centre at half a block's width or more off the top block falls.
        assertEquals(0, aim(20));
        assertEquals(0, aim(-25));
        assertEquals(3, TestHost.getInt(PlayScreen.class, "landed"));
        assertEquals(3, aim(30));
        assertEquals(16, PlayScreen.getScore());
    }

    @Test
    public void pieceValueFollowsLandingsAndFalls() {
        World.tileStats[TYPE][0] = 20;
        PlayScreen.setSelected(TYPE);
        int level = LevelScreen.level;

        // With two blocks chosen, two centred landings return 2 and the full value 20 set in
        // tileStats.
        PlayScreen.setChosen(2);
        start(0);
        assertEquals(0, aim(0));
        assertEquals(2, aim(0));
        assertEquals(TYPE << 8 | 20, PlayScreen.getBuffer()[0]);
        assertEquals(65280, PlayScreen.getBuffer()[1]);
        assertEquals(level + 1, LevelScreen.level);

        // Qualities 100 and 50 and one fall: 20 * 150 / 300 = 10. A counted pause counts no more.
        PlayScreen.setChosen(2);
        start(0);
        // start empties the buffer's first entry to 65280, and setting pauseCounted before the run
        // keeps this run from adding to LevelScreen.level.
        assertEquals(65280, PlayScreen.getBuffer()[0]);
        PlayScreen.pauseCounted = true;
        assertEquals(0, aim(0));
        assertEquals(0, aim(30));
        assertEquals(2, aim(10));
        assertEquals(TYPE << 8 | 10, PlayScreen.getBuffer()[0]);
        assertEquals(level + 1, LevelScreen.level);

        // A poor landing still gives value 1.
        PlayScreen.setChosen(1);
        start(0);
        assertEquals(2, aim(19));
        assertEquals(TYPE << 8 | 1, PlayScreen.getBuffer()[0]);
        // The first and third runs each count a level and the second doesn't, giving level + 2.
        assertEquals(level + 2, LevelScreen.level);
    }

    @Test
    public void stageGoalsClearFailAndEndAfterTheLast() {
        // stageIndex -1 with prepareCampaign sets up stage 0, which four centred landings leave
        // open and the fifth clears with result 4.
        PlayScreen.stageIndex = -1;
        PlayScreen.prepareCampaign();
        start(3);
        // The briefing: the first key only skips it.
        PlayScreen.onKeyPressed(53, 0);
        PlayScreen.update(1);
        assertEquals(0, TestHost.getInt(PlayScreen.class, "landed"));
        for (int i = 0; i < 4; i++) {
            assertEquals(0, aim(0));
        }
        assertEquals(4, aim(0));
        assertTrue(PlayScreen.cleared[0]);

        // Stage 2 (index 1): the third fall fails it.
        PlayScreen.cleared[1] = false;
        PlayScreen.prepareCampaign();
        start(3);
        PlayScreen.onKeyPressed(53, 0);
        assertEquals(0, aim(30));
        assertEquals(0, aim(30));
        assertEquals(3, aim(30));
        assertFalse(PlayScreen.cleared[1]);

        // The last stage: 15 blocks, the first fall fails; meeting it ends the challenges.
        PlayScreen.stageIndex = 3;
        PlayScreen.prepareCampaign();
        start(3);
        PlayScreen.update(20000);
        for (int i = 0; i < 14; i++) {
            assertEquals(0, aim(0));
        }
        assertEquals(3, aim(0));
        assertTrue(PlayScreen.cleared[4]);
    }
}
