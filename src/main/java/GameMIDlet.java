import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game screen and passes the MIDlet's lifecycle on to it.
 */
public class GameMIDlet extends MIDlet {

    private DCWind screen;

    /** Creates the screen, shows it and starts the game (lifecycle 2). */
    DCWind open() {
        Engine.midlet = this;
        screen = new DCWind();
        Display.getDisplay(this).setCurrent(screen);
        screen.handleLifecycle(2);
        return screen;
    }

    protected void startApp() {
        // startApp runs again after each pause. The screen exists by then, so the game is only
        // resumed and no second loop thread starts.
        if (screen == null) {
            open().start();
        } else {
            screen.handleLifecycle(1);
        }
    }

    protected void pauseApp() {
        screen.handleLifecycle(0);
    }

    protected void destroyApp(boolean unconditional) {
    }
}
