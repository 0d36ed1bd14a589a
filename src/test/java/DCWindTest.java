/*
 * Drives the game's start and its menus with key presses and timed ticks on TestHost, then checks
 * menu indexes, the stored language and volume, and record "s". The lettered tests run in name
 * order and share static game state and stored records, so what a1 answers is what a2 and later
 * tests start from. The last four tests call MenuScreen, Engine's record storage, key mapping and
 * text wrapping directly, without the game loop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and the menus, played through DCWind as GameMIDlet starts it. The first test is
 * the phone's first start; the others start the game again, as a player does later.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DCWindTest {

    /**
     * Key codes as the tests send them: -6 and -7 are the soft keys, -2 to -5 down, left, right
     * and fire, the same negative codes mapKey turns into digit character codes.
     */
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;

    /**
     * Reads DCWind's shared menu array, so the result is whatever menu object DCWind holds at the
     * moment of the call.
     */
    private static MenuScreen menu(int index) {
        return DCWind.menus[index];
    }

    /** Starts the game again; the sound prompt's yes leads through the logo to the main menu. */
    private static void startToMainMenu() {
        TestHost.startGame();
        TestHost.tick(200);
        assertEquals(1, TestHost.menu());
        // LEFT_SOFT answers yes to the sound prompt; a2 shows that yes sets volume 3, where a1's
        // no set 0.
        TestHost.key(LEFT_SOFT);
        // 7000 ms lets the logo run out before the main menu, index 2, is checked; the extra 120
        // ms passes before the caller's first key.
        TestHost.tick(7000);
        assertEquals(2, TestHost.menu());
        TestHost.tick(120);
    }

    /** Moves the main menu's selection to row and chooses it. */
    private static void choose(int row) {
        // row must be a row the selection can reach in the current menu; DOWN wraps past the last
        // row, so an unreachable row keeps this loop going forever.
        while (menu(TestHost.menu()).selectedIndex != row) {
            TestHost.key(DOWN);
        }
        TestHost.key(FIRE);
        TestHost.tick(120);
    }

    @Test
    public void a0_aBuildWithOneLanguageSkipsTheLanguageChoice() {
        TestHost.startGame();
        // Replaces the private language table with its first entry only and opens a fresh
        // GameMIDlet screen, so the start goes straight to the sound prompt, menu 1, instead of
        // the language choice, menu 0.
        TestHost.set(Engine.class, "languages", new String[][]{Engine.getLanguages()[0]});
        TestHost.screen = new GameMIDlet().open();
        TestHost.tick(200);
        assertEquals(1, TestHost.menu());
    }

    @Test
    public void a1_firstStartAsksLanguageAndSoundThenShowsLogoAndMainMenu() {
        TestHost.startGame();
        TestHost.tick(200);
        assertEquals(0, TestHost.menu());
        // DOWN highlights language 1, and 80 ms later the first label already reads that
        // language's name entry, before anything is confirmed.
        TestHost.key(DOWN);
        TestHost.tick(80);
        assertEquals(Engine.getLanguages()[1][1], ((String[]) TestHost.get(Engine.class, "labels"))[0]);
        TestHost.key(LEFT_SOFT);
        TestHost.tick(400);
        assertEquals(1, Engine.getLanguage());
        assertEquals(1, TestHost.menu());
        // RIGHT_SOFT answers no: volume becomes 0 and state 2 runs until the main menu appears
        // within 7000 ms.
        TestHost.key(RIGHT_SOFT);
        TestHost.tick(200);
        assertEquals(0, Engine.getVolume());
        assertEquals(2, TestHost.state());
        TestHost.tick(7000);
        assertEquals(2, TestHost.menu());
    }

    @Test
    public void a2_secondStartKeepsLanguageAndGoesToSoundPrompt() {
        startToMainMenu();
        // Language 1 chosen in a1 is kept across the new start, while the yes answer now gives
        // volume 3.
        assertEquals(1, Engine.getLanguage());
        assertEquals(3, Engine.getVolume());
    }

    @Test
    public void b_languageChangeInSettingsReloadsTextsAndIsKept() {
        startToMainMenu();
        // Main menu row 3 opens settings, menu 6, whose row 7 opens the language list, menu 7;
        // LEFT_SOFT confirms language 0 and returns to settings.
        choose(3);
        assertEquals(6, TestHost.menu());
        choose(7);
        assertEquals(7, TestHost.menu());
        TestHost.key(LEFT_SOFT);
        TestHost.tick(600);
        assertEquals(6, TestHost.menu());
        assertEquals(0, Engine.getLanguage());
        // The command labels are reloaded in the new language: entry 5 now equals string 265
        // fetched in language 0.
        String[] labels = (String[]) TestHost.get(Engine.class, "commandLabels");
        assertEquals(Engine.getString(265), labels[5]);
        // A new start keeps language 0 rather than a1's 1.
        TestHost.startGame();
        TestHost.tick(200);
        assertEquals(0, Engine.getLanguage());
    }

    @Test
    public void c_settingsVolumeChangesPlaysCueAndIsSaved() {
        startToMainMenu();
        choose(3);
        // RIGHT in settings raises volume from 3 to 4, and menus 4 and 19 both show 4 in row 4, so
        // they share the volume option's value.
        TestHost.key(RIGHT);
        TestHost.tick(80);
        assertEquals(4, Engine.getVolume());
        assertEquals(4, menu(4).getValue(4));
        assertEquals(4, menu(19).getValue(4));
        // Leaving with RIGHT_SOFT returns to the main menu and writes the volume into byte 3 of
        // record "s".
        TestHost.key(RIGHT_SOFT);
        TestHost.tick(120);
        assertEquals(2, TestHost.menu());
        assertEquals(4, Engine.loadRecord("s")[3]);
    }

    @Test
    public void d_helpTopicsAndAboutOpenAndGoBack() {
        startToMainMenu();
        choose(4);
        assertEquals(9, TestHost.menu());
        // Help rows 0 to 2 open menus 13, 14 and 15 in turn; LEFT_SOFT returns to help, menu 9,
        // after each one.
        for (int topic = 0; topic < 3; topic++) {
            choose(topic);
            assertEquals(13 + topic, TestHost.menu());
            TestHost.key(LEFT_SOFT);
            TestHost.tick(120);
            assertEquals(9, TestHost.menu());
        }
        // choose acts on whatever menu RIGHT_SOFT leaves current; its row 7 opens menu 16, whose
        // LEFT_SOFT leads to the main menu.
        TestHost.key(RIGHT_SOFT);
        TestHost.tick(120);
        choose(7);
        assertEquals(16, TestHost.menu());
        TestHost.key(LEFT_SOFT);
        TestHost.tick(120);
        assertEquals(2, TestHost.menu());
    }

    @Test
    public void e_exitAsksFirstNoGoesBackYesQuits() {
        startToMainMenu();
        // RIGHT_SOFT on the main menu asks first, menu 3; a second RIGHT_SOFT is no and returns
        // without setting quitRequested, and only LEFT_SOFT on the prompt sets it.
        TestHost.key(RIGHT_SOFT);
        TestHost.tick(120);
        assertEquals(3, TestHost.menu());
        TestHost.key(RIGHT_SOFT);
        TestHost.tick(120);
        assertEquals(2, TestHost.menu());
        assertFalse(TestHost.screen.quitRequested);
        TestHost.key(RIGHT_SOFT);
        TestHost.tick(120);
        TestHost.key(LEFT_SOFT);
        TestHost.tick(80);
        assertTrue(TestHost.screen.quitRequested);
    }

    @Test
    public void f_firstPlayPromptNoOpensModeMenuAndThePlayEntryThenLeadsThere() {
        startToMainMenu();
        // Play on row 0 asks first, menu 26; no goes to the mode menu 11, and after backing out
        // the same row goes straight to 11 without asking again.
        choose(0);
        assertEquals(26, TestHost.menu());
        TestHost.key(RIGHT_SOFT);
        TestHost.tick(120);
        assertEquals(11, TestHost.menu());
        TestHost.key(RIGHT_SOFT);
        TestHost.tick(120);
        choose(0);
        assertEquals(11, TestHost.menu());
    }

    @Test
    public void g_firstPlayPromptYesStartsChallengeStageZero() {
        // Rewriting record "s" with volume 3 in byte 3 and zeros elsewhere brings the first-play
        // prompt back although f answered it; yes then starts state 12 at stage 0.
        Engine.saveRecord("s", new byte[]{0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0});
        startToMainMenu();
        choose(0);
        assertEquals(26, TestHost.menu());
        TestHost.key(LEFT_SOFT);
        TestHost.tick(400);
        assertEquals(12, TestHost.state());
        assertEquals(0, PlayScreen.stageIndex);
    }

    @Test
    public void menuResultsComeOnceForItemsOptionsAndSoftKeys() {
        // Builds a small menu: text on row 0, the play item on row 1 with result 11, nothing on
        // row 2, and the volume option on row 3 with value and limit both 6 and result 106.
        TestHost.boot();
        MenuScreen.initShared();
        MenuScreen menu = new MenuScreen();
        menu.setup(0, 4, 0);
        menu.addText(0, 1, "title", -1);
        menu.addItem(1, 0, "play", null, 11);
        menu.addOption(3, "volume", null, 6, 6, 106);
        // The selection starts on row 1 because the text row can't be selected.
        assertEquals(1, menu.selectedIndex);
        // update hands out {1, result} once for a chosen item or a changed option and null on the
        // next call; here fire gives {1, 11}.
        menu.keyPressed(-5, 0);
        assertArrayEquals(new int[]{1, 11}, menu.update(10));
        assertNull(menu.update(10));
        menu.keyPressed(-2, 0);
        assertEquals(3, menu.selectedIndex);
        // RIGHT at the limit of 6 gives nothing, then LEFT lowers the value to 5 and reports {1,
        // 106}.
        menu.keyPressed(-4, 0);
        assertNull("no value past max", menu.update(10));
        menu.keyPressed(-3, 0);
        assertArrayEquals(new int[]{1, 106}, menu.update(10));
        assertEquals(5, menu.getValue(3));
        // DOWN from row 3 wraps to row 1, skipping both the text row 0 and the empty row 2.
        menu.keyPressed(-2, 0);
        assertEquals("wraps past the empty row", 1, menu.selectedIndex);
        // With 3 as the second argument, key 0 acts like fire on the selected item, while key 7
        // comes back as {0, 7}, the soft-key kind of result.
        menu.keyPressed(0, 3);
        assertArrayEquals(new int[]{1, 11}, menu.update(10));
        menu.keyPressed(7, 3);
        assertArrayEquals(new int[]{0, 7}, menu.update(10));
    }

    @Test
    public void recordsRoundTripAndMissingRecordIsNull() {
        TestHost.boot();
        // A missing record loads as null, and a second save under the same name replaces the first
        // instead of adding to it, so only {3} comes back.
        assertNull(Engine.loadRecord("none"));
        Engine.saveRecord("t", new byte[]{1, 2});
        Engine.saveRecord("t", new byte[]{3});
        assertArrayEquals(new byte[]{3}, Engine.loadRecord("t"));
    }

    @Test
    public void keysMapToGameNumbers() {
        // Codes -1 to -5 become the character codes of '2', '8', '4', '6' and '5', the keypad
        // digits; positive codes pass through unchanged.
        assertEquals(50, Engine.mapKey(-1));
        assertEquals(56, Engine.mapKey(-2));
        assertEquals(52, Engine.mapKey(-3));
        assertEquals(54, Engine.mapKey(-4));
        assertEquals(53, Engine.mapKey(-5));
        assertEquals(53, Engine.mapKey(53));
        assertEquals(35, Engine.mapKey(35));
    }

    @Test
    public void textBreaksAtMarkersAndWrapsWords() {
        TestHost.boot();
        MenuScreen.initShared();
        // In Java source "\\n" is a backslash followed by n, the two-character marker wrap breaks
        // on; a leading marker gives an empty first line.
        assertArrayEquals(new String[]{"", "Sound?"}, MenuScreen.wrap("\\nSound?", 170));
        assertArrayEquals(new String[]{"a", "b"}, MenuScreen.wrap("a\\nb", 170));
        // Width 60 forces several lines, each measured with the shared font; joining them with
        // single spaces gives the input back, so breaks fall only at spaces and drop them.
        String[] lines = MenuScreen.wrap("one two three four five six seven eight", 60);
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(MenuScreen.font.stringWidth(lines[i]) <= 60);
        }
        assertEquals("one two three four five six seven eight", join(lines));
    }

    private static String join(String[] lines) {
        // Needs at least one line: lines[0] starts the buffer, and each later line is added after
        // one space.
        StringBuffer sb = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            sb.append(' ').append(lines[i]);
        }
        return sb.toString();
    }
}
