/*
 * Drives the running game through TestHost to check what the high-score screen paints, then
 * exercises ScoreBoard directly for ordering, the ten-entry cap and the record round trip.
 * NAME_ASCENDING sorts on the letter prefixes, so test a runs first and expects an empty table.
 * Tests b and c each delete the record store before building a board, and the entries they leave
 * behind would break a's first check if a ran later.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The high scores played through DCWind, then the table itself. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreBoardTest {

    /** Keeps the texts a paint draws, in order. */
    static class Texts extends Graphics {
        /**
         * Only drawString records anything, and the colour, font and fill overrides do nothing, so
         * painted() compares the text alone.
         */
        Vector drawn = new Vector();

        public void drawString(String s, int x, int y, int anchor) {
            drawn.addElement(s);
        }

        public void setColor(int rgb) {
        }

        public void setFont(javax.microedition.lcdui.Font font) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }
    }

    /**
     * A fresh Texts for each call means the vector holds just the strings of this one paint.
     */
    static Vector painted() {
        Texts g = new Texts();
        TestHost.screen.paintScreen(g);
        return g.drawn;
    }

    /**
     * Builds the expected paint: Engine string 6 first, then for each score its rank and the
     * screen's own formatting. For example, {70, 40} gives [string 6, "1.", formatValue(70), "2.",
     * formatValue(40)].
     */
    static Vector rows(int[] values) {
        Vector v = new Vector();
        v.addElement(Engine.getString(6));
        for (int i = 0; i < values.length; i++) {
            v.addElement((i + 1) + ".");
            v.addElement(TestHost.screen.formatValue(values[i]));
        }
        return v;
    }

    /** Left soft key at each prompt (language, sound) until the main menu shows. */
    static void toMainMenu() {
        TestHost.startGame();
        // Answers at most two prompts and stops early once the state is 2.
        for (int i = 0; i < 2 && TestHost.state() != 2; i++) {
            TestHost.tick(400);
            TestHost.key(-6);
        }
        TestHost.tick(7000);
        assertEquals(2, TestHost.menu());
    }

    static void openHighScores() {
        // Presses -2 until index 2 of menu 2 is selected; the -5 press then opens it, and state 7
        // confirms the screen changed.
        while (DCWind.menus[2].selectedIndex != 2) {
            TestHost.key(-2);
        }
        TestHost.key(-5);
        TestHost.tick(400);
        assertEquals(7, TestHost.state());
    }

    /** Drops the block when it swings dx px right of the stack top (within tol), lets it settle. */
    static void fireAt(int dx, int tol) {
        // Polls for up to 500 frames of 40 ms; if no frame matches, the key is pressed anyway.
        for (int i = 0; i < 500; i++) {
            int landed = TestHost.getInt(PlayScreen.class, "landed");
            // Before any landing the target is the horizontal centre of the screen, otherwise the
            // x of the last landed block. The & 15 keeps the index in 0..15, so landed 17 reads
            // slot 0.
            int top = landed == 0 ? Engine.getWidth() / 2 : ((int[]) TestHost.get(PlayScreen.class, "stackX"))[(landed - 1) & 15];
            if (Math.abs(TestHost.getInt(PlayScreen.class, "swingX") - top - dx) <= tol) {
                break;
            }
            TestHost.tick(40);
        }
        TestHost.key(-5);
        TestHost.tick(1600);
    }

    /** A quick game: lands some blocks on the stack, then lets three fall off; returns its score. */
    static int quickGame(int landed) {
        // Forces state 1 and queues menu 11, so the following key presses begin a game from a
        // known point; state 11 confirms it.
        DCWind.changeState(1, false);
        DCWind.setPendingMenu(11, true);
        TestHost.tick(200);
        TestHost.key(-2);
        TestHost.key(-5);
        TestHost.tick(400);
        assertEquals(11, TestHost.state());
        for (int i = 0; i < landed + 3; i++) {
            // Landing shots aim straight over the stack within 6 px, and the last three aim 40 px
            // off within 8 px so they fall off. With landed 1 that is four shots: one landing,
            // three misses.
            fireAt(i < landed ? 0 : 40, i < landed ? 6 : 8);
        }
        TestHost.tick(400);
        TestHost.key(-5);
        TestHost.tick(400);
        assertEquals(2, TestHost.menu());
        return PlayScreen.getScore();
    }

    @Test
    public void a_highScoresListQuickGamesBestFirstAndKeepThemAfterRestart() {
        toMainMenu();
        openHighScores();
        assertEquals(rows(new int[0]), painted());
        TestHost.key(-6);
        TestHost.tick(400);
        assertEquals(1, TestHost.state());
        assertEquals(2, TestHost.menu());

        // The toMainMenu between the games restarts the game, resetting statics while the record
        // store persists. The final check shows both saved scores, best first.
        int low = quickGame(0);
        toMainMenu();
        int high = quickGame(1);
        openHighScores();
        assertEquals(rows(new int[]{high, low}), painted());
    }

    @Test
    public void b_tableKeepsTheBestTenBestFirst() throws Exception {
        RecordStore.deleteRecordStore(ScoreBoard.RECORD);
        ScoreBoard board = new ScoreBoard();
        // Thirteen submissions sorted are 10, 9, 9, 8, 7, 6, 5, 4, 3, 2, 1, 1, 0. The cut keeps
        // the first ten, so both 9s stay and 1, 1, 0 drop.
        int[] values = {5, 9, 1, 9, 3, 7, 2, 8, 6, 4, 10, 0, 1};
        for (int i = 0; i < values.length; i++) {
            board.submit(0, new int[]{values[i]}, null);
        }
        assertEquals(10, board.count);
        int[] best = {10, 9, 9, 8, 7, 6, 5, 4, 3, 2};
        for (int i = 0; i < best.length; i++) {
            assertEquals(best[i], board.scores[i]);
        }
    }

    @Test
    public void c_recordRoundTripKeepsScoresAndHighestProgress() throws Exception {
        RecordStore.deleteRecordStore(ScoreBoard.RECORD);
        ScoreBoard board = new ScoreBoard();
        board.submit(0, new int[]{40}, null);
        board.submit(0, new int[]{70}, null);
        // Submissions with first argument -1 go to progress instead of the table. The later 2 does
        // not lower the 3, and a second ScoreBoard reading the record sees both scores and
        // progress 3.
        board.submit(-1, new int[]{3}, null);
        board.submit(-1, new int[]{2}, null);
        ScoreBoard loaded = new ScoreBoard();
        assertEquals(2, loaded.count);
        assertEquals(70, loaded.scores[0]);
        assertEquals(40, loaded.scores[1]);
        assertEquals(3, loaded.progress);
    }
}
