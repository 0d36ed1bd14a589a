/**
 * The same facade as Engine, under the names that LevelScreen calls.
 */
public class App extends Engine {

    public static int getScreenWidth() {
        return getWidth();
    }

    public static int getScreenHeight() {
        return getHeight();
    }

    public static void clearSoftkeys() {
        setKeyMode(-1, 0);
        setKeyMode(-1, 1);
    }

    /** The first command added goes to the left soft key, the second to the right. */
    public static void addSoftkey(int command, int flags) {
        // While the left holds -1 the command goes left; otherwise it always overwrites the right.
        setKeyMode(command, getSoftkey(0) == -1 ? 0 : 1);
    }

    /** Puts args[i] in place of each %i of the template. */
    public static String format(String template, String[] args) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            // Only %0 to %9; a digit past args.length is copied as is. "%0 of %1" with {"3", "9"}
            // gives "3 of 9".
            if (c == '%' && i + 1 < template.length() && Character.isDigit(template.charAt(i + 1))
                    && template.charAt(i + 1) - '0' < args.length) {
                sb.append(args[template.charAt(++i) - '0']);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
