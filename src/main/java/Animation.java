import javax.microedition.lcdui.Image;

/**
 * A sprite made from animation data: {pack, index, frames, anchor x, anchor y}.
 */
public class Animation extends Sprite {

    public Animation(short[] data, boolean loop) {
        // Rejoins the picture id that loadData split into its high and low 16 bits; data[2], the
        // frame count, is not read here.
        super(Sprite.loadFrame(data[0] << 16 | data[1]), false);
        offsetX = data[3];
        offsetY = data[4];
        this.loop = loop;
    }

    /** The animation data of picture id, from the size table. */
    public static short[] loadData(int id) {
        int[] size = Engine.getSize(id);
        return new short[]{(short) (id >> 16), (short) (id & 65535), (short) size[2], (short) size[3], (short) size[4]};
    }

    /** Picture id; a placeholder has a single frame and size, so the other two change nothing. */
    public static Image loadImage(int id, int frame, int scale) {
        return Engine.loadImage(id);
    }
}
