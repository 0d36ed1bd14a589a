import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The extras page (DCWind state 8, only with feature 5): select asks the host to open the link
 * that feature 5 carries, back returns to the main menu.
 */
public class ExtraScreen {

    /** The soft keys are set on the first update after the page opens. */
    private static boolean shown;
    /** The soft-key command waiting for update, or -1. */
    private static int pending = -1;
    /** The host could not open the link. */
    static boolean failed;

    /**
     * Returns 1 after back, 2 after the host took the link, 3 when the host must close the game
     * first, else 0 (also when the link could not be opened: the page then says so).
     */
    public static int update(int ms) {
        // The soft keys are set here, not when the page opens. shown is cleared when the page is
        // left, so the next visit sets them again.
        if (!shown) {
            shown = true;
            pending = -1;
            App.clearSoftkeys();
            // The first one added goes left: select (0) on the left, back (5) on the right.
            App.addSoftkey(0, 0);
            App.addSoftkey(5, 0);
        }
        // Each command is acted on once.
        int command = pending;
        pending = -1;
        int result = 0;
        if (command == 5) {
            result = 1;
        } else if (command == 0) {
            try {
                // platformRequest returns true when the MIDlet has to exit before the host can
                // handle the link; that case gives 3.
                result = Engine.midlet.platformRequest(Engine.getFeature(5)) ? 3 : 2;
            } catch (ConnectionNotFoundException e) {
                // The result stays 0, so the page remains and paint adds text 278.
                failed = true;
            }
        }
        if (result != 0) {
            shown = false;
            failed = false;
        }
        return result;
    }

    /** Soft keys select (0) and back (5); fire selects too. */
    public static void keyPressed(int keyvalue, int keyaction) {
        if (keyaction == 3 && (keyvalue == 0 || keyvalue == 5)) {
            pending = keyvalue;
        } else if (keyaction == 0 && Engine.mapKey(keyvalue) == 53) {
            pending = 0;
        }
    }

    /** Title (text 276), the link line (277) and, after a failure, text 278. */
    public static void paint(Graphics g) {
        int w = Engine.getWidth();
        int h = Engine.getHeight();
        Font font = MenuScreen.font;
        int line = font.getHeight() + 4;
        g.setFont(font);
        g.setColor(0x102040);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFE040);
        g.drawString(Engine.getString(276), w / 2, 6, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString(Engine.getString(277), w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
        if (failed) {
            g.setColor(0xFF6060);
            g.drawString(Engine.getString(278), w / 2, h / 2 + line, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
