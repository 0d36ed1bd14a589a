import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers: outlined text, gradients and panels.
 */
public class Ui {

    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int dialogFlags;

    /** Text in colour with a one-pixel outline round it. */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int outlineColour, int colour) {
        // Drawn one pixel left, right, above and below, then the text on top; diagonals are not
        // covered.
        g.setFont(font);
        g.setColor(outlineColour);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    /** Top to bottom from one colour to the other in steps bands. */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int fromColour, int toColour, int steps) {
        for (int i = 0; i < steps; i++) {
            // Edges from h * i / steps tile h with no gaps: h 10 in 3 steps gives bands 3, 3, 4
            // high.
            int top = y + h * i / steps;
            int bottom = y + h * (i + 1) / steps;
            int colour = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int from = fromColour >> shift & 255;
                int to = toColour >> shift & 255;
                // Blue, green, red; max(steps - 1, 1) keeps one step from dividing by zero.
                colour |= (from + (to - from) * i / Math.max(steps - 1, 1)) << shift;
            }
            g.setColor(colour);
            g.fillRect(x, top, w, bottom - top);
        }
    }

    /** A framed panel; highlighted panels are lighter. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean highlighted) {
        g.setColor(highlighted ? 5263480 : 2105424);
        g.fillRect(x, y, w, h);
        g.setColor(16777215);
        g.drawRect(x, y, w - 1, h - 1);
    }
}
