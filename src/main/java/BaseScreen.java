import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen Canvas with the game loop. Keys are queued and handed to handleKey on the loop's
 * thread before each tick, so the game's state is only ever touched by one thread.
 */
public abstract class BaseScreen extends Canvas implements Runnable {

    private static BaseScreen instance;
    public boolean quitRequested;
    private long lastTick;
    private boolean running;
    /**
     * Holds pairs of key code and action, so at most 16 events wait; queueKey drops any beyond
     * that.
     */
    private int[] keys = new int[32];
    private int keyCount;

    protected BaseScreen() {
        instance = this;
        setFullScreenMode(true);
    }

    public static BaseScreen getInstance() {
        return instance;
    }

    /** The next tick's elapsed time is counted from now. */
    public void resetTiming() {
        lastTick = System.currentTimeMillis();
    }

    public abstract void handleKey(int keyvalue, int keyaction);

    public abstract void handleLifecycle(int lifecycle);

    public abstract void handleTick(int deltatime);

    public abstract void paintScreen(Graphics g);

    public abstract String[][] getOptions();

    public abstract String formatValue(int value);

    /** Starts the loop thread. */
    void start() {
        running = true;
        resetTiming();
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            // Counted from the previous tick, or from the last resetTiming call if one came since.
            int elapsed = (int) (now - lastTick);
            lastTick = now;
            step(elapsed);
            repaint();
            serviceRepaints();
            // Checked after the frame is painted, so that frame shows before the MIDlet ends.
            if (quitRequested) {
                running = false;
                Engine.midlet.notifyDestroyed();
            }
            try {
                // Aims at one tick per 40 ms, about 25 a second, and sleeps at least 5 ms even
                // when a tick runs late.
                Thread.sleep(Math.max(5, 40 - (int) (System.currentTimeMillis() - now)));
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** One tick: the queued keys, then handleTick with the elapsed ms. */
    void step(int elapsed) {
        while (true) {
            int code;
            int action;
            synchronized (keys) {
                if (keyCount == 0) {
                    break;
                }
                code = keys[0];
                action = keys[1];
                keyCount -= 2;
                System.arraycopy(keys, 2, keys, 0, keyCount);
            }
            // Called outside the lock, so key callbacks can keep queueing while the game handles a
            // key.
            handleKey(code, action);
        }
        handleTick(elapsed);
    }

    /** Forgets the keys not yet handed on. */
    void clearKeys() {
        synchronized (keys) {
            keyCount = 0;
        }
    }

    private void queueKey(int code, int action) {
        synchronized (keys) {
            if (keyCount < keys.length) {
                keys[keyCount++] = code;
                keys[keyCount++] = action;
            }
        }
    }

    /** A soft key gives its command with action 3; any other key its code with action 0. */
    protected void keyPressed(int keyCode) {
        // -6 is taken as the left soft key and -7 as the right; a soft key with no command is
        // dropped, and their releases are never queued.
        if (keyCode == -6 || keyCode == -7) {
            int command = Engine.getSoftkey(keyCode == -6 ? 0 : 1);
            if (command >= 0) {
                queueKey(command, 3);
            }
        } else {
            queueKey(keyCode, 0);
        }
    }

    protected void keyReleased(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            queueKey(keyCode, 1);
        }
    }

    protected void hideNotify() {
        handleLifecycle(0);
    }

    protected void showNotify() {
        handleLifecycle(1);
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        paintScreen(g);
        // paintScreen may leave any clip, so it is reset before the soft keys are drawn.
        g.setClip(0, 0, getWidth(), getHeight());
        Engine.drawSoftkeys(g, getWidth(), getHeight());
    }
}
