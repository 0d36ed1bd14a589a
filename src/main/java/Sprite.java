import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture with frames, drawn at its anchor. Frames advance with update; a looping sprite starts
 * over at the end, another stops on its last frame.
 */
public class Sprite {

    protected Image[] frames;
    protected int offsetX;
    protected int offsetY;
    protected int frameTime = 100;
    protected boolean loop;
    private int frame;
    private int time;

    /** centered puts the anchor in the middle of the frame, otherwise at its top left. */
    public Sprite(Image[] frames, boolean centered) {
        this.frames = frames;
        if (centered) {
            // Offsets come from frame 0, so frames must not be empty, and every frame is placed by
            // them.
            offsetX = frames[0].getWidth() >> 1;
            offsetY = frames[0].getHeight() >> 1;
        }
    }

    /** One frame per picture id. */
    public static Image[] loadFrames(int[] ids) {
        Image[] images = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            images[i] = Engine.loadImage(ids[i]);
        }
        return images;
    }

    /** The frames of picture id, as many as the size table gives it. */
    public static Image[] loadFrame(int id) {
        Image[] images = new Image[Engine.getSize(id)[2]];
        for (int i = 0; i < images.length; i++) {
            images[i] = Engine.loadImage(id);
        }
        return images;
    }

    /** Reads the picture size table. */
    public static void preload() throws IOException {
        Engine.getSize(0);
    }

    public void draw(Graphics g, int x, int y) {
        g.drawImage(frames[frame], x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
    }

    public void update(int ms) {
        time += ms;
        int count = frames.length;
        // time keeps growing. With frameTime 100 and 4 frames, 950 ms gives index 9: frame 1
        // looping, 3 otherwise.
        int index = time / frameTime;
        frame = loop ? index % count : Math.min(index, count - 1);
    }

    public void animate(int ms) {
        update(ms);
    }

    public void setFrame(int index) {
        // Clamped above only; time moves to the frame's start so update goes on from it.
        frame = Math.min(index, frames.length - 1);
        time = frame * frameTime;
    }

    /** A sprite that does not loop is finished once its last frame has had its time. */
    public boolean isFinished() {
        // Four frames of 100 ms finish at 400 ms, after the last frame's full time.
        return !loop && time >= frames.length * frameTime;
    }

    public int getWidth() {
        return frames[frame].getWidth();
    }

    public int getHeight() {
        return frames[frame].getHeight();
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }
}
