/*
 * Keeps a page of rows for a menu and turns key presses into one pending choice. A caller fills it
 * with setup, then addItem, addText or addOption per row, and must call setSize before paint,
 * since only setSize wraps the labels into the lines that paint and scrolling measure; a row added
 * later stays hidden until setSize runs again. keyPressed records at most one choice in result,
 * which update returns once and clears. paint keeps the selected row in view by adjusting scroll,
 * which move also changes on a page without a selection. The font is shared by all menus and comes
 * from Ui through initShared.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu page: a list (kind 0), a text page (kind 1) or a dialog (kind 2). Rows are items with an
 * icon, texts or options; rows never added are skipped. update hands back what the player chose,
 * once: {1, action} for a chosen item or a changed option, {0, command} for another soft key.
 */
public class MenuScreen {

    /**
     * Shared by every menu; setSize loads it on first use, and wrap, move and paint read it, so
     * setSize must run before them.
     */
    public static Font font;
    /** Time since the last menu opened; grows with update. */
    public static int openTime;

    public int selectedIndex;
    public int textColor;
    public int highlightColor;
    public int backgroundColor;
    public boolean showCursor;
    public boolean showFrame;
    public boolean modal;
    /** 1 centres every row. */
    public int layoutMode;

    private int kind;
    private String[] labels;
    private Sprite[] icons;
    private int[] actions;
    private boolean[] selectable;
    private int[] values;
    private int[] maxValues;
    /**
     * Wrapped text per row, null for a row never added or not yet laid out by setSize; paint and
     * contentHeight skip such rows.
     */
    private String[][] lines;
    private int[] rowHeights;
    private String title;
    private Sprite titleIcon;
    private int titleAlign;
    private int[] softKeys = new int[2];
    private int width;
    private int height;
    /**
     * Pixels of content hidden above the view; paint and move keep it in range.
     */
    private int scroll;
    /**
     * The choice waiting for update, or null; a later key replaces an earlier one not yet
     * collected.
     */
    private int[] result;

    public static void initShared() {
        font = Ui.font;
    }

    /** Empties the menu for rows rows of the given kind (0 list, 1 text page, 2 dialog). */
    public void setup(int kind, int rows, int style) {
        this.kind = kind;
        labels = new String[rows];
        icons = new Sprite[rows];
        actions = new int[rows];
        selectable = new boolean[rows];
        values = new int[rows];
        maxValues = new int[rows];
        lines = new String[rows][];
        rowHeights = new int[rows];
        title = null;
        titleIcon = null;
        softKeys[0] = -1;
        softKeys[1] = -1;
        textColor = 16777215;
        highlightColor = 16763904;
        backgroundColor = 1315890;
        showCursor = true;
        showFrame = false;
        modal = false;
        layoutMode = 0;
        // Clears the old selection, scroll and pending choice; with no rows added yet this leaves
        // selectedIndex at -1.
        reset();
    }

    /** An icon row with a label; kind 0 can be chosen, kind 1 only shows. */
    public void addItem(int row, int kind, String label, Sprite icon, int action) {
        labels[row] = label == null ? "" : label;
        icons[row] = icon;
        actions[row] = action;
        selectable[row] = kind == 0;
        // Re-adding a row as a plain item drops any option it had; addOption sets the max back
        // after this call.
        maxValues[row] = 0;
        // The first row that can be chosen becomes the selection; once one is selected, later rows
        // do not move it.
        if (selectedIndex < 0) {
            reset();
        }
    }

    public void addText(int row, int kind, String text, int action) {
        addItem(row, kind, text, null, action);
    }

    /** A row whose value left and right change between 0 and max. */
    public void addOption(int row, String label, Sprite icon, int value, int max, int action) {
        addItem(row, 0, label, icon, action);
        values[row] = value;
        maxValues[row] = max;
    }

    public void setTitle(String title, Image image, int align) {
        this.title = title;
        titleAlign = align;
    }

    public void setTitleIcon(String title, Sprite icon, int align) {
        this.title = title;
        titleIcon = icon;
        titleAlign = align;
    }

    /** Soft key position (0 left, 1 right) gives command while the menu is shown. */
    public void setSoftKey(int command, int position) {
        softKeys[position] = command;
    }

    /** Lays the rows out for a page of w by h, wrapping texts to the width. */
    public void setSize(int w, int h) {
        width = w;
        height = h;
        if (font == null) {
            initShared();
        }
        int lineHeight = font.getHeight();
        for (int row = 0; row < labels.length; row++) {
            if (labels[row] == null) {
                continue;
            }
            // Room for the icon is taken only when there is text beside it; an empty label wraps
            // to no lines, and paint then centres the icon alone.
            int iconWidth = icons[row] != null && labels[row].length() > 0 ? icons[row].getWidth() + 4 : 0;
            lines[row] = wrap(labels[row], w - 12 - iconWidth);
            int iconHeight = icons[row] != null ? icons[row].getHeight() : 0;
            if (maxValues[row] > 0) {
                iconHeight = Math.max(iconHeight, lineHeight + 8);
            }
            // Example: a font 12 high, two lines and a 16-pixel icon give max(16, 24) + 4 = 28; an
            // option row is at least 12 + 8 = 20 before the 4, leaving space for its bar under the
            // text.
            rowHeights[row] = Math.max(iconHeight, lines[row].length * lineHeight) + 4;
        }
    }

    /** Selects the first row that can be chosen and scrolls to the top. */
    public void reset() {
        selectedIndex = -1;
        scroll = 0;
        result = null;
        for (int row = 0; labels != null && row < labels.length; row++) {
            if (labels[row] != null && selectable[row]) {
                selectedIndex = row;
                return;
            }
        }
    }

    /** The menu's soft keys become the screen's; a menu without any leaves the screen's alone. */
    public void show() {
        // Both positions are set together, so a menu with only one soft key clears the other.
        if (softKeys[0] != -1 || softKeys[1] != -1) {
            Engine.setKeyMode(softKeys[0], 0);
            Engine.setKeyMode(softKeys[1], 1);
        }
    }

    /** Forgets any choice made before the menu was shown. */
    public void activate() {
        result = null;
    }

    public void keyPressed(int keyvalue, int keyaction) {
        // A soft key (action 3): command 0 chooses the selected row, any other command is handed
        // back as {0, command}.
        if (keyaction == 3) {
            if (keyvalue == 0) {
                choose();
            } else {
                result = new int[]{0, keyvalue};
            }
            return;
        }
        // Key releases and other actions are ignored.
        if (keyaction != 0) {
            return;
        }
        int key = Engine.mapKey(keyvalue);
        if (key == 50 || key == 56) {
            move(key == 50 ? -1 : 1);
        } else if ((key == 52 || key == 54) && selectedIndex >= 0 && maxValues[selectedIndex] > 0) {
            // Example: value 3 of max 6 and right gives 4 and reports the row's action; left at 0
            // or right at max changes nothing and reports nothing.
            int value = values[selectedIndex] + (key == 52 ? -1 : 1);
            if (value >= 0 && value <= maxValues[selectedIndex]) {
                values[selectedIndex] = value;
                result = new int[]{1, actions[selectedIndex]};
            }
        } else if (key == 53) {
            choose();
        }
    }

    private void choose() {
        // Rows with action -1 can be selected but give no choice.
        if (selectedIndex >= 0 && actions[selectedIndex] != -1) {
            result = new int[]{1, actions[selectedIndex]};
        }
    }

    /** Moves the selection to the next row that can be chosen, wrapping; a text page scrolls. */
    private void move(int direction) {
        if (selectedIndex < 0) {
            scroll = Math.max(0, Math.min(scroll + direction * font.getHeight(), contentHeight() - areaHeight()));
            return;
        }
        int row = selectedIndex;
        // Adding labels.length keeps the index non-negative when moving up from row 0. When the
        // selection is a row that can be chosen, as reset and move leave it, the loop stops at the
        // latest back on that row.
        do {
            row = (row + direction + labels.length) % labels.length;
        } while (labels[row] == null || !selectable[row]);
        selectedIndex = row;
    }

    /** The player's choice, once; then null. */
    public int[] update(int ms) {
        openTime += ms;
        int[] chosen = result;
        result = null;
        return chosen;
    }

    public void paint(Graphics g, int x, int y) {
        int screenWidth = Engine.getWidth();
        int screenHeight = Engine.getHeight();
        int lineHeight = font.getHeight();
        // A modal menu is centred on the screen inside a panel; otherwise it fills its own
        // rectangle at x, y.
        if (modal) {
            x += (screenWidth - width) >> 1;
            y += (screenHeight - height) >> 1;
            Ui.drawPanel(g, x, y, width, height, false);
        } else {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
        }
        if (showFrame) {
            g.setColor(highlightColor);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
        int top = y + 4;
        if (titleIcon != null) {
            titleIcon.draw(g, titleAlign == 1 ? x + ((width - titleIcon.getWidth()) >> 1) : x + 4, top);
            top += titleIcon.getHeight() + 2;
        }
        if (title != null) {
            int titleX = titleAlign == 1 ? x + (width >> 1) : x + 6;
            Ui.drawText(g, title, titleX, top, (titleAlign == 1 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP, 0, highlightColor);
            top += lineHeight + 4;
        }
        // A non-modal menu keeps one more line height free at the bottom than a modal one.
        int bottom = modal ? y + height - 4 : y + height - lineHeight - 4;
        if (selectedIndex >= 0) {
            // rowTop is the selected row's offset within the content. If it lies above the view,
            // scroll moves up to it; if its bottom lies below, scroll moves just enough to show
            // it. Example: a view of 100, rowTop 90, row height 20 and scroll 0 give 110 > 100, so
            // scroll becomes 10.
            int rowTop = 0;
            for (int row = 0; row < selectedIndex; row++) {
                rowTop += lines[row] != null ? rowHeights[row] : 0;
            }
            if (rowTop < scroll) {
                scroll = rowTop;
            } else if (rowTop + rowHeights[selectedIndex] - scroll > bottom - top) {
                scroll = rowTop + rowHeights[selectedIndex] - (bottom - top);
            }
        }
        g.setClip(x, top, width, bottom - top);
        g.setFont(font);
        int rowY = top - scroll;
        boolean centred = kind != 0 || layoutMode == 1;
        for (int row = 0; row < labels.length; row++) {
            if (lines[row] == null) {
                continue;
            }
            boolean selected = row == selectedIndex;
            if (selected && showCursor) {
                // The XOR flips 0x20 in each colour channel, so the cursor is a shade apart from
                // the background.
                g.setColor(backgroundColor ^ 2105376);
                g.fillRect(x + 3, rowY, width - 6, rowHeights[row]);
            }
            int textX = x + 6;
            Sprite icon = icons[row];
            if (icon != null) {
                // Frame 1 of an icon marks the selected row, frame 0 the others.
                icon.setFrame(selected ? 1 : 0);
                boolean alone = lines[row].length == 0;
                // An icon is centred when its row has no text or on a text page or dialog;
                // otherwise it sits at the left and the text starts after it.
                int iconX = alone || centred && kind != 0 ? x + ((width - icon.getWidth()) >> 1) : x + 6;
                icon.draw(g, iconX + icon.getOffsetX(), rowY + 2 + icon.getOffsetY());
                textX = alone ? textX : x + 10 + icon.getWidth();
            }
            g.setColor(selected ? highlightColor : textColor);
            int lineY = rowY + 2;
            for (int i = 0; i < lines[row].length; i++) {
                if (centred) {
                    g.drawString(lines[row][i], x + (width >> 1), lineY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(lines[row][i], textX, lineY, Graphics.LEFT | Graphics.TOP);
                }
                lineY += lineHeight;
            }
            if (maxValues[row] > 0) {
                // The bar is split into max equal segments across the width right of the text
                // start, less a margin; the first value segments are filled and the rest outlined.
                // Example: width 176, text at x + 6 and max 6 give (176 - 6 - 12) / 6 = 26 pixels
                // each.
                int barWidth = (width - textX + x - 12) / maxValues[row];
                for (int i = 0; i < maxValues[row]; i++) {
                    int barX = textX + i * barWidth;
                    if (i < values[row]) {
                        g.fillRect(barX, lineY + 1, barWidth - 2, 5);
                    } else {
                        g.drawRect(barX, lineY + 1, barWidth - 3, 4);
                    }
                }
            }
            rowY += rowHeights[row];
        }
        // The clip is reset to the whole screen so later drawing is not cut to the menu's rows.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public int getValue(int row) {
        return values[row];
    }

    public void setValue(int row, int value) {
        values[row] = value;
    }

    private int contentHeight() {
        int total = 0;
        for (int row = 0; row < labels.length; row++) {
            total += lines[row] != null ? rowHeights[row] : 0;
        }
        return total;
    }

    private int areaHeight() {
        return height - 3 * font.getHeight();
    }

    /**
     * Breaks text into lines no wider than width: at each backslash-n pair, at each line feed,
     * and between words.
     */
    static String[] wrap(String text, int width) {
        java.util.Vector result = new java.util.Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;
        while (i <= text.length()) {
            // A break is the end of text, a line feed or the two characters backslash and n.
            boolean breakHere = i == text.length() || text.charAt(i) == '\n'
                    || text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n';
            if (breakHere) {
                // A break inside the text always ends a line, even an empty one, so two breaks in
                // a row give a blank line; the end of text adds only a non-empty last line, and an
                // empty text gives no lines.
                if (line.length() > 0 || i < text.length()) {
                    result.addElement(line.toString());
                }
                line.setLength(0);
                // The backslash-n pair is two characters long, a line feed one.
                i += i < text.length() && text.charAt(i) == '\\' ? 2 : 1;
                continue;
            }
            // A word ends at the nearest of a space, a backslash-n pair or a line feed, else at
            // the end of text.
            int end = text.indexOf(' ', i);
            int stop = text.indexOf("\\n", i);
            int feed = text.indexOf('\n', i);
            if (end < 0 || stop >= 0 && stop < end) {
                end = stop;
            }
            if (end < 0 || feed >= 0 && feed < end) {
                end = feed;
            }
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(i, end);
            // A word that does not fit starts a new line; a single word wider than width is kept
            // whole on its own line. Example: the text a, backslash, n, b gives the two lines a
            // and b.
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                result.addElement(line.toString());
                line.setLength(0);
            } else if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            // Only a space is skipped here; a break character is left for the next pass to handle.
            i = end < text.length() && text.charAt(end) == ' ' ? end + 1 : end;
        }
        String[] out = new String[result.size()];
        result.copyInto(out);
        return out;
    }
}
