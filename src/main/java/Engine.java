import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The device facade: texts, languages, features, records, sound, pictures, soft keys and keys.
 * Pictures are blank placeholders: a flat rectangle of the size that /sizes.txt gives the id.
 */
public class Engine {

    /** The running MIDlet: app properties (features) and platformRequest. */
    public static MIDlet midlet;

    private static String[][] languages;
    private static int language;
    private static String[] texts;
    private static int volume = 3;
    private static Player player;
    private static Hashtable sizes;
    private static Hashtable images = new Hashtable();
    private static String[] commandLabels = new String[128];
    private static Image[] commandIcons = new Image[128];
    private static int[] softkeys = new int[]{-1, -1};
    private static String[] labels = new String[2];

    /** Text id of the current language. Two characters backslash-n in a text are a line break. */
    public static String getString(int id) {
        if (texts == null) {
            // Loaded on first use and again after setLanguage clears it; column [2] of the
            // language row names the file.
            texts = split(readResource("/lang/" + getLanguages()[language][2] + ".txt"), '\n');
        }
        // An id outside the file gives "" rather than an exception.
        if (id < 0 || id >= texts.length) {
            return "";
        }
        return texts[id];
    }

    /** One row per language: [0] its name, [1] the left soft-key label in it, [2] its file. */
    public static String[][] getLanguages() {
        if (languages == null) {
            String[] lines = split(readResource("/languages.txt"), '\n');
            int count = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() > 0) {
                    count++;
                }
            }
            // Blank lines are counted out first, so the array has exactly one row per language.
            languages = new String[count][];
            count = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() > 0) {
                    String[] row = split(lines[i], '|');
                    // A file line is "file|name|label"; it is stored reordered as name, label,
                    // file.
                    languages[count++] = new String[]{row[1], row[2], row[0]};
                }
            }
        }
        return languages;
    }

    public static void setLanguage(int index) {
        if (index >= 0 && index < getLanguages().length) {
            language = index;
            texts = null;
        }
    }

    public static int getLanguage() {
        return language;
    }

    /** The value of Feature-n in the suite's descriptor, or null when it is off. */
    public static String getFeature(int n) {
        return midlet == null ? null : midlet.getAppProperty("Feature-" + n);
    }

    public static int getWidth() {
        return BaseScreen.getInstance().getWidth();
    }

    public static int getHeight() {
        return BaseScreen.getInstance().getHeight();
    }

    /** One record store per name, holding the data as its only record. */
    public static void saveRecord(String name, byte[] data) {
        try {
            // Deleting first leaves the new data as the only record; when no store exists yet, the
            // failure is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception ignored) {
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /** The saved data, or null when none was saved. */
    public static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // With the single record saveRecord writes, the next id minus one is that record's id.
            // Any failure gives null.
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(rs.getNextRecordID() - 1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Bytes of data resource /data/id (131072 holds the maps), or null. */
    public static byte[] loadResource(int id) {
        return readBytes("/data/" + id);
    }

    /**
     * Plays /sound/id.wav at the current volume; loops -1 repeats forever. A device without
     * sound stays silent.
     */
    public static void playSound(int id, int loops) {
        // Only one player exists: each sound stops the one before, and volume 0 then leaves
        // silence.
        stopMusic();
        if (volume == 0) {
            return;
        }
        try {
            InputStream in = Engine.class.getResourceAsStream("/sound/" + id + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // Volume 0 to 6 maps to level 0 to 100: 3 gives 50, 6 gives 100.
                control.setLevel(volume * 100 / 6);
            }
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable ignored) {
            }
            player = null;
        }
    }

    /** 0 is silent, 6 the loudest. */
    public static void setVolume(int value) {
        volume = value;
    }

    public static int getVolume() {
        return volume;
    }

    /** A placeholder picture: a flat rectangle of the size the table gives, one colour per id. */
    public static Image loadImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            int[] size = getSize(id);
            image = Image.createImage(size[0], size[1]);
            Graphics g = image.getGraphics();
            // Each channel is masked to 7 bits and then gets 0x40, so it lies in 0x40..0x7F and is
            // never black or white. Id 1 gives 0x405E77.
            g.setColor((id * 40503 + (id >> 16) * 7919) & 0x7f7f7f | 0x404040);
            g.fillRect(0, 0, size[0], size[1]);
            // Cached per id, so each placeholder is made once and the same Image is shared by all
            // callers.
            images.put(key, image);
        }
        return image;
    }

    /** Width, height, frames and anchor (x, y) of picture id from /sizes.txt; 16x16 by default. */
    static int[] getSize(int id) {
        if (sizes == null) {
            sizes = new Hashtable();
            String[] lines = split(readResource("/sizes.txt"), '\n');
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() == 0 || lines[i].charAt(0) == '#') {
                    continue;
                }
                String[] cols = split(lines[i].trim(), ' ');
                int[] size = new int[5];
                // Frames default to 1 and anchors to 0. The columns after the id fill width,
                // height, frames, anchor x and anchor y; any beyond five are ignored. "7 32 24"
                // gives {32, 24, 1, 0, 0}.
                size[2] = 1;
                for (int c = 1; c < cols.length && c < 6; c++) {
                    size[c - 1] = Integer.parseInt(cols[c]);
                }
                sizes.put(Integer.valueOf(cols[0]), size);
            }
        }
        int[] size = (int[]) sizes.get(new Integer(id));
        // An id not in the table gets a new default array on each call.
        return size != null ? size : new int[]{16, 16, 1, 0, 0};
    }

    /** Soft-key command id gets label text textId, or the icon when one is given. */
    public static void registerItem(int id, int textId, Image icon, int kind) {
        // The text is read now, so a later language change leaves this label in the old language.
        commandLabels[id] = getString(textId);
        commandIcons[id] = icon;
    }

    /** Puts soft-key command at position (0 left, 1 right); -1 clears it. */
    public static void setKeyMode(int command, int position) {
        softkeys[position] = command;
        // A new command drops any label that setLabel gave this position.
        labels[position] = null;
    }

    /** Shows label at position instead of its command's own label. */
    public static void setLabel(int position, String label) {
        labels[position] = label;
    }

    /** The command at soft-key position, or -1. */
    static int getSoftkey(int position) {
        return softkeys[position];
    }

    /** Draws the soft-key labels (or icons) in the bottom corners. */
    static void drawSoftkeys(Graphics g, int width, int height) {
        for (int position = 0; position < 2; position++) {
            int command = softkeys[position];
            if (command < 0) {
                continue;
            }
            int anchor = position == 0 ? Graphics.LEFT | Graphics.BOTTOM : Graphics.RIGHT | Graphics.BOTTOM;
            int x = position == 0 ? 2 : width - 2;
            // An icon is drawn only when no label overrides the command.
            if (labels[position] == null && commandIcons[command] != null) {
                g.drawImage(commandIcons[command], x, height - 2, anchor);
            } else {
                String label = labels[position] != null ? labels[position] : commandLabels[command];
                if (label != null) {
                    g.setFont(Ui.font);
                    Ui.drawText(g, label, x, height - 1, anchor, 0, 16777215);
                }
            }
        }
    }

    /** Game key numbers: 50/56/52/54 up/down/left/right, 53 fire; digits, * and # as they are. */
    public static int mapKey(int keyCode) {
        switch (keyCode) {
            case -1:
                return 50;
            case -2:
                return 56;
            case -3:
                return 52;
            case -4:
                return 54;
            case -5:
                return 53;
            default:
                // Other codes pass unchanged, so the number keys already match: '2' is 50, '8' is
                // 56.
                return keyCode;
        }
    }

    public static void clearKeys() {
        BaseScreen.getInstance().clearKeys();
    }

    public static void serviceRepaints() {
        BaseScreen screen = BaseScreen.getInstance();
        screen.repaint();
        screen.serviceRepaints();
    }

    public static ScoreBoard createScoreBoard() {
        return new ScoreBoard();
    }

    private static byte[] readBytes(String path) {
        InputStream in = Engine.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Stops at the end of the stream (-1); a read of 0 bytes stops too.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static String readResource(String path) {
        byte[] data = readBytes(path);
        try {
            // A missing resource reads as "", which split turns into one empty line.
            return data == null ? "" : new String(data, "UTF-8");
        } catch (Exception e) {
            // Reached only when UTF-8 is unsupported; the platform's default encoding is used
            // then.
            return new String(data);
        }
    }

    /** Splits text at each separator; a carriage return before a line end is dropped. */
    static String[] split(String text, char separator) {
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                // Only a carriage return right before the separator is dropped: "a\r\nb" gives
                // {"a", "b"}. A trailing separator adds a final empty part, and "" gives {""}.
                int end = i > start && text.charAt(i - 1) == '\r' ? i - 1 : i;
                parts.addElement(text.substring(start, end));
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
