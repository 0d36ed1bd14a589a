/*
 * Opens the extras page from the main menu with a wrapping MicroEmulator host that supplies the
 * Feature-5 link and answers platformRequest as each test sets, then checks which state and menu
 * each answer leads to. The host is shared by the class, and its answer field carries over from
 * one test to the next in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/** The extras page with feature 5 on, then what the host's answers lead to. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtraScreenTest {

    /** The suite manifest's Feature-5 value. */
    static final String LINK = "http://localhost/";

    /**
     * MicroEmulator's host, with feature 5 among the app properties and a platformRequest that
     * answers as the test says: 0 handled, 1 the game must close first, 2 no handler.
     */
    static class Host implements MicroEmulator {
        /**
         * Set when Host is constructed, before toMainMenu installs it, so it holds the previous
         * emulator rather than this object, and every delegating method below forwards to it.
         */
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        String asked;
        int answer;

        public String getAppProperty(String key) {
            return "Feature-5".equals(key) ? LINK : real.getAppProperty(key);
        }

        public boolean platformRequest(String url) {
            asked = url;
            // Answer 2 throws ConnectionNotFoundException through raise; answer 1 returns true; 0,
            // the default, returns false.
            if (answer == 2) {
                Host.<RuntimeException>raise(new ConnectionNotFoundException(url));
            }
            return answer == 1;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> void raise(Throwable t) throws T {
            throw (T) t;
        }

        public RecordStoreManager getRecordStoreManager() {
            return real.getRecordStoreManager();
        }

        public Launcher getLauncher() {
            return real.getLauncher();
        }

        public InputStream getResourceAsStream(String name) {
            return real.getResourceAsStream(name);
        }

        public void notifyDestroyed(MIDletContext context) {
            real.notifyDestroyed(context);
        }

        public void destroyMIDletContext(MIDletContext context) {
            real.destroyMIDletContext(context);
        }

        public int checkPermission(String permission) {
            return real.checkPermission(permission);
        }
    }

    static Host host;

    @BeforeClass
    public static void toMainMenu() {
        TestHost.boot();
        host = new Host();
        // Installed before the game starts, so every app property lookup and platform request in
        // these tests reaches this host.
        MIDletBridge.setMicroEmulator(host);
        ScoreBoardTest.toMainMenu();
    }

    static Vector openExtras() {
        // Row 5 of the main menu leads to state 8, the extras page; the returned Vector holds the
        // strings last painted there.
        while (DCWind.menus[2].selectedIndex != 5) {
            TestHost.key(-2);
        }
        TestHost.key(-5);
        TestHost.tick(400);
        assertEquals(8, TestHost.state());
        return ScoreBoardTest.painted();
    }

    @Test
    public void a_extrasOpensTheFeatureLinkAndBackReturns() {
        Vector page = openExtras();
        assertEquals(Engine.getString(276), page.elementAt(0));
        assertEquals(Engine.getString(277), page.elementAt(1));
        // RIGHT_SOFT goes back to the main menu without calling the host.
        TestHost.key(-7);
        TestHost.tick(400);
        assertEquals(1, TestHost.state());
        assertEquals(2, TestHost.menu());

        openExtras();
        // LEFT_SOFT passes the link to platformRequest; with answer 0 the game returns to the main
        // menu.
        TestHost.key(-6);
        TestHost.tick(400);
        assertEquals(LINK, host.asked);
        assertEquals(1, TestHost.state());
        assertEquals(2, TestHost.menu());
    }

    @Test
    public void b_noHandlerStaysAndSaysSoAndMustCloseFirstQuits() {
        // With no handler the page stays open and paints string 278; with answer 1 a single key
        // sets quitRequested, with no tick needed.
        host.answer = 2;
        openExtras();
        TestHost.key(-6);
        TestHost.tick(400);
        assertEquals(8, TestHost.state());
        assertTrue(ScoreBoardTest.painted().contains(Engine.getString(278)));
        host.answer = 1;
        TestHost.key(-6);
        assertTrue(TestHost.screen.quitRequested);
    }
}
