import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * Runs the game in the test JVM: MicroEmulator's Headless sets up MIDP in-process, GameMIDlet
 * starts DCWind as on the phone, and ticks and keys go through the screen's own loop step.
 */
public class TestHost {

    static DCWind screen;
    private static boolean booted;
    private static final Class[] GAME_CLASSES = {BaseScreen.class, DCWind.class, Engine.class, MenuScreen.class,
            LevelScreen.class, World.class, PlayScreen.class, ScoreBoard.class, ExtraScreen.class};
    private static Hashtable firstValues;

    static void boot() {
        // Headless sets up MIDP once per JVM. Later calls only restart the game.
        if (!booted) {
            org.microemu.app.Headless.main(new String[0]);
            booted = true;
        }
    }

    /**
     * Starts the game as the MIDlet does, without the loop thread: the test ticks it. A later
     * start is a restart: the game's classes get back their first static values, as a new run of
     * the phone's VM would give them, while the record stores keep what was saved.
     */
    static DCWind startGame() {
        boot();
        try {
            if (firstValues == null) {
                firstValues = new Hashtable();
                for (int c = 0; c < GAME_CLASSES.length; c++) {
                    Field[] fields = GAME_CLASSES[c].getDeclaredFields();
                    for (int f = 0; f < fields.length; f++) {
                        int modifiers = fields[f].getModifiers();
                        // Final statics are left out because reflection cannot set them.
                        if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                            fields[f].setAccessible(true);
                            Object value = fields[f].get(null);
                            // Hashtable takes no null values, so the table itself stands for a
                            // null first value.
                            firstValues.put(fields[f], value == null ? (Object) firstValues : copy(value));
                        }
                    }
                }
            } else {
                for (java.util.Enumeration e = firstValues.keys(); e.hasMoreElements();) {
                    Field field = (Field) e.nextElement();
                    Object value = firstValues.get(field);
                    // Each restart gets a fresh copy, so arrays changed during one run never alter
                    // the stored first value.
                    field.set(null, value == firstValues ? null : copy(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // The MIDlet is created after the statics are reset, so it starts from first values.
        screen = new GameMIDlet().open();
        return screen;
    }

    /**
     * Copies one level deep. An array becomes a new array of the same elements, so nested arrays
     * and other objects stay shared with the stored first value.
     */
    private static Object copy(Object value) {
        if (!value.getClass().isArray()) {
            return value;
        }
        int length = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), length);
        System.arraycopy(value, 0, copy, 0, length);
        return copy;
    }

    /** Runs the loop for ms milliseconds in 40 ms frames. */
    static void tick(int ms) {
        // Rounds up to whole 40 ms frames: tick(0) runs none, tick(1) runs one, tick(200) runs
        // five.
        for (int t = 0; t < ms; t += 40) {
            screen.step(40);
        }
    }

    /** Presses and releases a key (soft keys -6 and -7 give their command) and runs one frame. */
    static void key(int code) {
        screen.keyPressed(code);
        screen.keyReleased(code);
        tick(40);
    }

    /** A static field of a class, private or not. */
    static Object get(Class owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a static field of a class, private or not. */
    static void set(Class owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Class owner, String name) {
        // The field must hold an int, or the cast fails.
        return ((Integer) get(owner, name)).intValue();
    }

    /** The menu DCWind shows now. */
    static int menu() {
        return getInt(DCWind.class, "currentMenu");
    }

    /** DCWind's state now. */
    static int state() {
        return getInt(DCWind.class, "state");
    }
}
