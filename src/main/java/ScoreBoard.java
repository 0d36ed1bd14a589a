import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The local high-score table (DCWind state 7). Table 0 holds the quick game's best scores, best
 * first; table -1 only remembers the highest progress step. Both are saved in one record and read
 * back when the board is created.
 */
public class ScoreBoard {

    /** How many scores table 0 keeps. */
    static final int MAX_SCORES = 10;
    /** The record the scores and the progress step are saved under. */
    static final String RECORD = "scores";

    /** Table 0, best first; only the first count entries are used. */
    int[] scores = new int[MAX_SCORES];
    int count;
    /** The highest progress step submitted to table -1. */
    int progress;
    private int table;
    private boolean backPressed;

    public ScoreBoard() {
        byte[] data = Engine.loadRecord(RECORD);
        if (data == null) {
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // The record is count, then count scores, then progress, as save writes it. If reading
            // throws, count is only set when all scores were read.
            int n = dis.readInt();
            for (int i = 0; i < n; i++) {
                scores[i] = dis.readInt();
            }
            count = n;
            progress = dis.readInt();
        } catch (Exception ignored) {
        }
    }

    /**
     * Table 0 takes values[0] as a score: it goes after the equal or better ones, and a score
     * below a full table is dropped. Table -1 keeps values[0] when it beats the step so far. The
     * name is not used. A change is saved at once.
     */
    public void submit(int table, int[] values, String name) {
        int value = values[0];
        if (table == -1) {
            // Only a higher step is kept and saved.
            if (value <= progress) {
                return;
            }
            progress = value;
        } else if (table == 0) {
            int pos = 0;
            // The >= puts a new score after equal ones, so [50, 40, 30] with 40 becomes [50, 40,
            // 40, 30].
            while (pos < count && scores[pos] >= value) {
                pos++;
            }
            // The score is below every entry of a full table.
            if (pos >= MAX_SCORES) {
                return;
            }
            // When the table is full, count stays 10 and the shift drops the last score.
            if (count < MAX_SCORES) {
                count++;
            }
            for (int i = count - 1; i > pos; i--) {
                scores[i] = scores[i - 1];
            }
            scores[pos] = value;
        } else {
            return;
        }
        save();
    }

    private void save() {
        // A failed save is ignored; the scores in memory stay as they are.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(count);
            for (int i = 0; i < count; i++) {
                dos.writeInt(scores[i]);
            }
            dos.writeInt(progress);
            Engine.saveRecord(RECORD, bos.toByteArray());
        } catch (Exception ignored) {
        }
    }

    /** Shows the table with a single soft key, back (command 5). */
    public void open(int table) {
        this.table = table;
        backPressed = false;
        App.clearSoftkeys();
        App.addSoftkey(5, 0);
    }

    /** Returns 1 once after the back soft key, else 0. */
    public int update(int ms) {
        // Cleared as it is reported, so one press gives one 1.
        if (backPressed) {
            backPressed = false;
            return 1;
        }
        return 0;
    }

    /** Only the back soft key (command 5, action 3) does anything here. */
    public void keyPressed(int keyvalue, int keyaction) {
        if (keyaction == 3 && keyvalue == 5) {
            backPressed = true;
        }
    }

    /** The title from the screen's options, then one row a score: rank left, value right. */
    public void paint(Graphics g) {
        int w = Engine.getWidth();
        int h = Engine.getHeight();
        Font font = MenuScreen.font;
        int line = font.getHeight() + 2;
        g.setFont(font);
        g.setColor(0x102040);
        g.fillRect(0, 0, w, h);
        BaseScreen screen = BaseScreen.getInstance();
        g.setColor(0xFFE040);
        g.drawString(screen.getOptions()[table][0], w / 2, 6, Graphics.TOP | Graphics.HCENTER);
        // Rows start one line below the title, a line being the font height plus 2.
        int y = 10 + line;
        g.setColor(0xFFFFFF);
        for (int i = 0; i < count; i++) {
            g.drawString((i + 1) + ".", 16, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(screen.formatValue(scores[i]), w - 16, y, Graphics.TOP | Graphics.RIGHT);
            y += line;
        }
    }
}
