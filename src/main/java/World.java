import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The city's map (terrain codes, x + y * width), its view, the building types and their tables,
 * and small maths helpers. Terrain 0, 55, 63, 66, 67 and 70 can be built on; 24-53 give the nearby
 * bonus; other codes can't be built on.
 */
public class World {

    /**
     * Building types 1..33. Category 1 (effects 6-15, raising level A) is 1..10 with EXTRA_TILE,
     * category 3 (16-19, power) 11..14, category 2 (20-23, level B) 15..25 and category 0 (2-5,
     * the earning pieces) 26..33. EXTRA_TILE, last to unlock and in no category, is type 3 and
     * GROUP0_TILE1, open from the start, is 27: the two types without an unlock text.
     */
    public static final int FIRST_TILE = 1, LAST_TILE = 33;
    public static final int GROUP1_TILE1 = 1, GROUP1_TILE2 = 2, GROUP1_TILE3 = 4, GROUP1_TILE4 = 5, GROUP1_TILE5 = 6,
            GROUP1_TILE6 = 7, GROUP1_TILE7 = 8, GROUP1_TILE8 = 9, GROUP1_TILE9 = 10, EXTRA_TILE = 3;
    public static final int RANGE1_LAST_TILE = 10;
    public static final int GROUP3_TILE1 = 11, GROUP3_TILE2 = 12, GROUP3_TILE3 = 13, GROUP3_TILE4 = 14;
    public static final int RANGE2_FIRST_TILE = 15, RANGE2_LAST_TILE = 25;
    public static final int GROUP2_TILE1 = 15, GROUP2_TILE2 = 16, GROUP2_TILE3 = 17, GROUP2_TILE4 = 18, GROUP2_TILE5 = 19,
            GROUP2_TILE6 = 20, GROUP2_TILE7 = 21, GROUP2_TILE8 = 22, GROUP2_TILE9 = 23, GROUP2_TILE10 = 24, GROUP2_TILE11 = 25;
    public static final int RANGE3_FIRST_TILE = 26;
    public static final int GROUP0_TILE1 = 27, GROUP0_TILE2 = 26, GROUP0_TILE3 = 28, GROUP0_TILE4 = 29, GROUP0_TILE5 = 30,
            GROUP0_TILE6 = 31, GROUP0_TILE7 = 32, GROUP0_TILE8 = 33;

    /** Effect of each type: 2-5 earns (2 needs no power), 6-15 level A, 16-19 power, 20-23 level B. */
    public static int[] tileEffects = {0, 6, 7, 15, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 22, 23, 20, 21,
        22, 23, 20, 21, 22, 2, 2, 3, 3, 4, 4, 5, 5};
    /** {capacity 1-255, reach radius in cells, falloff: 0 flat, 1 linear, 3 no effect} by type. */
    public static int[][] tileStats = {{1, 0, 3}, {20, 2, 1}, {30, 2, 1}, {255, 6, 0}, {40, 3, 1}, {50, 3, 1},
        {70, 3, 0}, {90, 4, 1}, {120, 4, 0}, {160, 5, 1}, {200, 5, 1}, {30, 3, 0}, {60, 4, 0}, {120, 5, 0},
        {255, 7, 0}, {20, 2, 1}, {30, 2, 1}, {40, 3, 1}, {50, 3, 1}, {70, 3, 0}, {90, 4, 1}, {110, 4, 0},
        {140, 4, 1}, {170, 5, 1}, {210, 5, 0}, {255, 6, 1}, {20, 0, 3}, {10, 0, 3}, {40, 0, 3}, {60, 0, 3},
        {90, 0, 3}, {120, 0, 3}, {180, 0, 3}, {255, 0, 3}};
    /**
     * Width and height in cells by type, at 2 * type. At most 3x3, so that a footprint overlaps
     * no more than the 9 pieces LevelScreen's hitPieces holds.
     */
    public static int[] tileFootprints = {1, 1, 1, 1, 1, 1, 3, 3, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 3, 2, 3, 3,
        1, 1, 2, 1, 2, 2, 3, 2,
        1, 1, 1, 1, 1, 2, 2, 1, 2, 2, 2, 2, 2, 2, 3, 2, 2, 3, 3, 3, 3, 3,
        1, 1, 1, 1, 2, 1, 1, 2, 2, 2, 2, 2, 3, 2, 3, 3};
    /** Top left of the view in map pixels (cells are 17 px). */
    public static int scrollX, scrollY;
    public static boolean cheatsEnabled, editing;
    /** Wear marks, drawn on each footprint cell as a piece's value falls below its capacity. */
    public static Sprite[] wearSprites = new Sprite[0];
    /** Capacity gauge: frames 0 (full) to 8 (empty), 9 its frame. */
    public static Sprite gaugeSprite;

    private static int width, height, viewWidth, viewHeight;
    private static byte[] tiles;
    private static byte[] loaded;
    private static Animation[] objectSprites;
    private static int pos;
    private static final Random rnd = new Random();
    private static final int[] SIN = new int[256];

    static {
        for (int a = 0; a < 256; a++) {
            // Rounded to 16.16, so SIN[64] is 65536 and SIN[0] is 0.
            SIN[a] = (int) Math.floor(Math.sin(a * Math.PI / 128) * 65536 + 0.5);
        }
    }

    /**
     * Reads map mapId from data: decimal numbers apart by white space, # to the end of a line a
     * comment; each map is its id, width, height, then width * height terrain codes row by row.
     * False when data is missing or short, the map is not in it, or it is over 34x34.
     */
    public static boolean load(byte[] data, int mapId) {
        if (data == null) {
            return false;
        }
        // Maps are scanned from the start of data; earlier maps are parsed in full and skipped.
        pos = 0;
        while (true) {
            int id = nextNumber(data);
            int w = nextNumber(data);
            int h = nextNumber(data);
            // At the end of data nextNumber gives -1, so a missing map ends here as false.
            if (h < 1 || w < 1 || w > 34 || h > 34) {
                return false;
            }
            byte[] cells = new byte[w * h];
            for (int i = 0; i < cells.length; i++) {
                int code = nextNumber(data);
                if (code < 0) {
                    return false;
                }
                // Codes above 255 keep only their low byte; getTile reads them back as 0-255.
                cells[i] = (byte) code;
            }
            if (id == mapId) {
                width = w;
                height = h;
                // loaded keeps the map as read, and tiles is the working copy that init restores
                // from it.
                loaded = cells;
                tiles = new byte[cells.length];
                System.arraycopy(cells, 0, tiles, 0, cells.length);
                return true;
            }
        }
    }

    /** The next number at pos, or -1 at the end of data. */
    private static int nextNumber(byte[] data) {
        while (pos < data.length) {
            int c = data[pos++];
            // A comment is skipped up to the newline, which the next pass treats as white space.
            if (c == '#') {
                while (pos < data.length && data[pos] != '\n') {
                    pos++;
                }
            } else if (c >= '0' && c <= '9') {
                int value = c - '0';
                while (pos < data.length && data[pos] >= '0' && data[pos] <= '9') {
                    value = value * 10 + data[pos++] - '0';
                }
                return value;
            }
        }
        return -1;
    }

    /** Loads the pictures of the types, the wear marks and the gauge. False when no map is loaded. */
    public static boolean prepare() {
        if (tiles == null) {
            return false;
        }
        getObjectSprites();
        // Loads the marks and gauge only the first time.
        if (gaugeSprite == null) {
            wearSprites = new Sprite[3];
            for (int i = 0; i < 3; i++) {
                // Here + binds before |, giving picture 100 + i of set 5; the gauge is 103.
                wearSprites[i] = new Animation(Animation.loadData(5 << 16 | 100 + i), true);
            }
            gaugeSprite = new Animation(Animation.loadData(5 << 16 | 103), false);
        }
        return true;
    }

    /**
     * Fits the view to the screen. Unless resume, the terrain goes back to the map as loaded (the
     * caller then replays its own edits). n is not used.
     */
    public static void init(int n, boolean resume) {
        viewWidth = App.getScreenWidth();
        viewHeight = App.getScreenHeight();
        if (!resume) {
            // Needs a map loaded by load first.
            System.arraycopy(loaded, 0, tiles, 0, tiles.length);
        }
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    /** The terrain itself, not a copy: setTile shows in it. */
    public static byte[] getTiles() {
        return tiles;
    }

    public static int getTile(int x, int y) {
        return tiles[x + y * width] & 255;
    }

    public static void setTile(int x, int y, byte code) {
        tiles[x + y * width] = code;
    }

    /** The visible cells as flat colours; pieces are drawn by their owner over it. */
    public static void draw(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0x10204a);
        g.fillRect(0, 0, viewWidth, viewHeight);
        // The + 1 takes in the cell cut by the right or bottom edge; the limit keeps the loop on
        // the map.
        int x1 = Math.min(width, (scrollX + viewWidth) / 17 + 1);
        int y1 = Math.min(height, (scrollY + viewHeight) / 17 + 1);
        for (int y = scrollY / 17; y < y1; y++) {
            for (int x = scrollX / 17; x < x1; x++) {
                g.setColor(colour(tiles[x + y * width] & 255));
                // Cells are 17 px, drawn at map pixels minus the view's scroll.
                g.fillRect(x * 17 - scrollX, y * 17 - scrollY, 17, 17);
            }
        }
    }

    private static int colour(int code) {
        switch (code) {
            case 0: return 0x5a9a34;
            case 20: return 0x1c3c78;
            case 55: return 0x6cae42;
            case 63: return 0xc9b46a;
            case 66: return 0x8fa84a;
            case 67: return 0x9a7a50;
            case 70: return 0xa8a8a0;
            default: break;
        }
        if (code >= 24 && code <= 53) {
            // 24-39 and 40-53 get one colour each; unlisted codes are grey.
            return code < 40 ? 0x3a72c0 : 0x2f6a30;
        }
        return 0x6e6660;
    }

    /** Moves the view's top left to (x, y) map pixels, kept on the map. */
    public static void scrollTo(int x, int y) {
        // max is applied last, so a map smaller than the view keeps its top left at 0.
        scrollX = Math.max(0, Math.min(x, width * 17 - viewWidth));
        scrollY = Math.max(0, Math.min(y, height * 17 - viewHeight));
    }

    /** The pieces on the map. LevelScreen draws them itself (drawPieces), so the world keeps none. */
    public static void setObjects(int[] pieces, int[] other) {
    }

    /** One picture per type (index = type), anchored at the bottom left of its footprint. */
    public static Animation[] getObjectSprites() {
        if (objectSprites == null) {
            objectSprites = new Animation[LAST_TILE + 1];
            // Slot 0 stays null; types index the array directly.
            for (int t = FIRST_TILE; t <= LAST_TILE; t++) {
                objectSprites[t] = new Animation(Animation.loadData(5 << 16 | t), false);
            }
        }
        return objectSprites;
    }

    /**
     * Draws value with the digit frames 0-9 of digits, starting at x (anchor 4) or ending at x
     * (anchor 8). signed puts the sign frame 15 before a negative value.
     */
    public static void drawNumber(Graphics g, int value, boolean signed, int x, int y, int anchor, Sprite digits) {
        String text = String.valueOf(Math.abs(value));
        boolean sign = signed && value < 0;
        int w = digits.getWidth();
        if (anchor == 8) {
            // Anchor 8 moves x back by the full width, taking every frame as wide as the current
            // one.
            x -= (text.length() + (sign ? 1 : 0)) * w;
        }
        if (sign) {
            // setFrame clamps, so digits with fewer than 16 frames show their last frame as the
            // sign.
            digits.setFrame(15);
            digits.draw(g, x, y);
            x += w;
        }
        for (int i = 0; i < text.length(); i++) {
            digits.setFrame(text.charAt(i) - '0');
            digits.draw(g, x, y);
            x += w;
        }
    }

    /** 0 to n - 1. */
    public static int random(int n) {
        // Random.nextInt needs n > 0 and throws IllegalArgumentException otherwise.
        return rnd.nextInt(n);
    }

    /** 256 steps a turn; 16.16 fixed point, so -65536 to 65536. */
    public static int sin(int a) {
        return SIN[a & 255];
    }

    public static int cos(int a) {
        // Here + binds before &, giving a quarter turn (64 steps) ahead, wrapped.
        return SIN[a + 64 & 255];
    }

    /** Length of (dx, dy) in whole cells: the integer square root of dx * dx + dy * dy. */
    public static int distance(int dx, int dy) {
        int n = dx * dx + dy * dy;
        int r = (int) Math.sqrt(n);
        // Math.sqrt works in double; the two loops settle on the floor root, so (3, 4) gives 5 and
        // (2, 3) gives 3.
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }
}
