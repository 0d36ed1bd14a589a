import javax.microedition.lcdui.Graphics;

/**
 * The block-stacking game of DCWind states 5, 11 and 12. A block swings on a rope at the top of
 * the screen; the fire key or the left soft key drops it. It lands when its centre is over the top
 * block of the stack and falls off otherwise. The nearer the centres, the better the landing:
 * quality 100 within PERFECT px, falling to 0 at half a block's width. Mode 0 builds a piece of
 * setChosen blocks, mode 2 is the endless quick game, mode 3 the challenge stages.
 */
public class PlayScreen {

    /**
     * Starts at -1 so that the first prepareCampaign makes it 0, the first row of stages.
     */
    public static int stageIndex = -1, activeMode;
    public static boolean[] cleared = new boolean[5];
    public static boolean demoMode, skipRequested, pauseCounted;

    // Per stage: blocks to stack, falls that fail the stage, extra swing speed.
    private static final int[][] stages = {{5, 3, 0}, {8, 3, 16}, {10, 2, 32}, {12, 2, 48}, {15, 1, 64}};
    // Block width and height, rope gap from the hook to the stack top, swing amplitude (px).
    private static final int BW = 40, BH = 14, GAP = 90, AMP = 56, PERFECT = 2;
    // Falls that end the quick game.
    private static final int MAX_FALLS = 3;
    // Phases: stage briefing, block on the rope, falling, falling off, finished, end dialog up.
    private static final int BRIEF = 0, SWING = 1, FALL = 2, OFF = 3, DONE = 4, END = 5;

    private static int[] buffer;
    // Texts 14-27 as texts[id - 14].
    private static String[] texts;
    private static String[] brief;
    private static int mode, selected, chosen;
    private static int phase, timer, briefTime, flashTime, result;
    // swingAcc: rope angle in 1/256 turns, times 1000. fallY in 1/1000 px, fallV in px/s.
    private static int swingAcc, swingX, dropX, fallY, fallV;
    private static int landed, falls, qualitySum, score, viewY;
    // x centres and colours of the last 16 landed blocks (index: block number & 15).
    private static int[] stackX = new int[16], stackColour = new int[16];
    private static boolean dropPending, pausePending;

    /** Once: the buffer that hands the finished piece to LevelScreen. */
    public static void init() {
        buffer = new int[8];
        clearBuffer();
    }

    public static void loadAssets() {
        loadStrings();
    }

    public static void releaseAssets() {
        texts = null;
    }

    public static void loadStrings() {
        texts = new String[14];
        for (int i = 0; i < 14; i++) {
            texts[i] = Engine.getString(14 + i);
        }
    }

    /** The next challenge stage; the restart path decrements stageIndex first. */
    public static void prepareCampaign() {
        stageIndex++;
    }

    public static void prepareEndless() {
        score = 0;
    }

    /** Returns false when a pause interrupts the load; DCWind then calls it again. */
    public static boolean loadMode(int m) {
        if (DCWind.loadStep(50)) {
            return false;
        }
        if (texts == null) {
            loadStrings();
        }
        return !DCWind.loadStep(100);
    }

    /** Sets the mode up; the next resetRun starts a new run in it. */
    public static void startMode(int m, boolean demo) {
        mode = m;
        demoMode = demo;
        activeMode = m == 0 ? 5 : m == 2 ? 6 : 7;
    }

    /** Starts a new run in the mode that startMode set up. */
    public static void resetRun() {
        landed = 0;
        falls = 0;
        qualitySum = 0;
        score = 0;
        swingAcc = 0;
        swingX = Engine.getWidth() >> 1;
        flashTime = 0;
        dropPending = false;
        if (mode == 0) {
            clearBuffer();
        }
        phase = SWING;
        if (mode == 3) {
            phase = BRIEF;
            briefTime = 0;
            DCWind.textOverflow = false;
            // Needs stageIndex 0-4 from prepareCampaign, since texts[stageIndex] is that stage's
            // briefing, split into lines at each backslash-n.
            brief = lines(texts[13] + " " + (stageIndex + 1) + "\\n" + texts[stageIndex]);
        }
    }

    /** Snaps the view to the stack and sets the soft keys: drop left, pause right. */
    public static void resetView() {
        viewY = viewTarget();
        App.clearSoftkeys();
        App.addSoftkey(0, 0);
        App.addSoftkey(9, 0);
    }

    public static void clearFlags() {
        dropPending = false;
        pausePending = false;
        skipRequested = false;
    }

    /** Fire (53) or soft command 0 drops the block; soft command 9 pauses; a key skips the briefing. */
    public static void onKeyPressed(int key, int action) {
        if (action == 3 && key == 9) {
            pausePending = true;
        } else if (phase == BRIEF) {
            if (action == 0 || action == 3) {
                skipRequested = true;
            }
        } else if ((action == 0 && Engine.mapKey(key) == 53) || (action == 3 && key == 0)) {
            dropPending = true;
        }
    }

    /**
     * One step of ms. Returns 1 for the pause key, 2 when the piece of mode 0 is in the buffer,
     * 3 when the run is over, 4 to start the next challenge stage, otherwise 0.
     */
    public static int update(int ms) {
        if (pausePending) {
            pausePending = false;
            return 1;
        }
        if (phase == END) {
            return result;
        }
        if (phase == BRIEF) {
            briefTime += ms;
            // The briefing lasts 2500 ms a line plus 2500 ms, so three lines give 10000 ms; a key
            // or DCWind.textOverflow ends it sooner.
            if (skipRequested || DCWind.textOverflow || briefTime > brief.length * 2500 + 2500) {
                skipRequested = false;
                phase = SWING;
            }
            return 0;
        }
        // The block drops where it was last shown.
        if (phase == SWING && dropPending) {
            dropX = swingX;
            fallY = 0;
            fallV = 0;
            phase = FALL;
        }
        // Cleared every step, so a press while a block falls or the stage is done is not kept for
        // the next swing.
        dropPending = false;
        // speed() is in 1/256 turns a second, so speed * ms adds in swingAcc's 1/1000 units;
        // 256000 is one turn, which takes 2 s at 128.
        swingAcc = (swingAcc + speed() * ms) % 256000;
        // Between two of World.sin's 256 steps the rope moves on smoothly.
        int s0 = World.sin(swingAcc / 1000);
        // Here / 8 * f / 125 scales the step to the next entry by f / 1000, f being 0-999. Between
        // sin 0 and 1608, swingAcc 500 gives 1608 / 8 * 500 / 125 = 804.
        int sine = s0 + (World.sin(swingAcc / 1000 + 1) - s0) / 8 * (swingAcc % 1000) / 125;
        // sine is 16.16 fixed point, so the hook swings at most AMP (56 px) either side of the
        // centre.
        swingX = (Engine.getWidth() >> 1) + (AMP * sine >> 16);
        flashTime -= ms;
        int target = viewTarget();
        // The view only eases downward, by ms / 4 + 1 px a step; when the target is not below it,
        // it snaps.
        viewY = viewY < target ? Math.min(target, viewY + ms / 4 + 1) : target;
        if (phase == FALL || phase == OFF) {
            // fallV * ms (px/s times ms) gives 1/1000 px; fallV gaining ms each step is an
            // acceleration of 1000 px/s².
            fallY += fallV * ms;
            fallV += ms;
            // The block's bottom starts BH below the hook, which is GAP above the stack top, so it
            // touches after GAP - BH = 76 px.
            if (phase == FALL && fallY >= (GAP - BH) * 1000) {
                land();
            } else if (phase == OFF && (timer -= ms) <= 0) {
                afterFall();
            }
        } else if (phase == DONE && (timer -= ms) <= 0) {
            if (mode == 0) {
                result = 2;
                phase = END;
                return 2;
            }
            // After the last stage the run is over (dialog 21, result 3); otherwise result 4
            // starts the next stage.
            boolean last = stageIndex == stages.length - 1;
            end(last ? 21 : 19, last ? 3 : 4);
        }
        return 0;
    }

    // The block touches the stack: it lands, or it falls off when its centre misses the top block.
    private static void land() {
        int dx = Math.abs(dropX - topX());
        // Half a block or more off the top block's centre, the block counts a fall and drifts away
        // for 700 ms.
        if (dx >= BW / 2) {
            falls++;
            phase = OFF;
            timer = 700;
            return;
        }
        // Within PERFECT px it is 100; beyond that, 5 less per px off, so dx 3 gives 85 and dx 19
        // gives 5.
        int quality = dx <= PERFECT ? 100 : 100 - dx * 100 / (BW / 2);
        if (quality == 100) {
            flashTime = 600;
        }
        stackX[landed & 15] = dropX;
        stackColour[landed & 15] = quality == 100 ? 0xF0C040 : (landed & 1) == 0 ? 0x3070C0 : 0x4488D8;
        landed++;
        qualitySum += quality;
        score += Math.max(1, quality / 10);
        phase = SWING;
        if ((mode == 0 && landed >= chosen) || (mode == 3 && landed >= stages[stageIndex][0])) {
            phase = DONE;
            timer = 800;
            if (mode == 0) {
                finishPiece();
            } else {
                cleared[stageIndex] = true;
            }
        }
    }

    // A fallen block has left the screen: the run goes on or ends.
    private static void afterFall() {
        phase = SWING;
        // Falls in mode 0 never end the build; they lower the piece's value in finishPiece.
        if (mode == 2 && falls >= MAX_FALLS) {
            DCWind.showDialog(-1, -1, null, -1, 1);
            DCWind.showMessage(texts[8] + "\\n" + texts[9] + " " + score, false);
            skipRequested = true;
            result = 3;
            phase = END;
        } else if (mode == 3 && falls >= stages[stageIndex][1]) {
            end(20, 3);
        }
    }

    // Opens a dialog with text id; once it is closed, update returns res.
    private static void end(int id, int res) {
        DCWind.showDialog(id, -1, null, -1, 1);
        skipRequested = true;
        result = res;
        phase = END;
    }

    /**
     * The piece's value: its capacity times the mean quality of the landings, each fallen block
     * counting as a landing of quality 0; at least 1. The first pause of the build may already
     * have counted the level.
     */
    private static void finishPiece() {
        int capacity = World.tileStats[selected][0];
        // Capacity 70, five landings with quality sum 400 and one fall give 70 * 400 / 600 = 46.
        int value = capacity * qualitySum / ((chosen + falls) * 100);
        // Type above bit 8, value clamped to 1..capacity (at most 255) in the low 8 bits.
        buffer[0] = selected << 8 | Math.max(1, Math.min(capacity, value));
        buffer[1] = 65280;
        if (!pauseCounted) {
            pauseCounted = true;
            LevelScreen.level++;
        }
    }

    private static void clearBuffer() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 65280;
        }
    }

    // Rope speed in 1/256 turns a second: faster with height (and with the stage).
    private static int speed() {
        // Landings add 3 each up to 48 (16 blocks) and stages up to 64, so the speed lies in
        // 128-240.
        return 128 + Math.min(landed * 3, 48) + (mode == 3 ? stages[stageIndex][2] : 0);
    }

    private static int topX() {
        return landed == 0 ? Engine.getWidth() >> 1 : stackX[(landed - 1) & 15];
    }

    // How far the view is moved down so the stack top stays at 3/5 of the screen height.
    private static int viewTarget() {
        int h = Engine.getHeight();
        // With h 320 the stack top is at 296 - 14 * landed, so the target first leaves 0 at the
        // eighth block.
        return Math.max(0, h * 3 / 5 - (h - 24 - landed * BH));
    }

    // Splits at the two characters backslash-n.
    private static String[] lines(String s) {
        int n = 1;
        for (int i = s.indexOf("\\n"); i >= 0; i = s.indexOf("\\n", i + 2)) {
            n++;
        }
        String[] out = new String[n];
        int start = 0;
        for (int i = 0; i < n - 1; i++) {
            int end = s.indexOf("\\n", start);
            out[i] = s.substring(start, end);
            start = end + 2;
        }
        out[n - 1] = s.substring(start);
        return out;
    }

    public static void paint(Graphics g) {
        int w = Engine.getWidth();
        int h = Engine.getHeight();
        g.setClip(0, 0, w, h);
        if (phase == BRIEF) {
            g.setColor(0x102040);
            g.fillRect(0, 0, w, h);
            briefTime = DCWind.drawScrollingText(g, brief, briefTime);
            g.setClip(0, 0, w, h);
            return;
        }
        g.setColor(0x80C0F0);
        g.fillRect(0, 0, w, h);
        // Screen y of the stack top; the ground (with the foundation sunk in it) lies landed
        // blocks below it.
        int top = h - 24 - landed * BH + viewY;
        g.setColor(0x608040);
        g.fillRect(0, top + landed * BH, w, h);
        block(g, w >> 1, top + (landed + 1) * BH, 0x806040);
        for (int i = landed - 1; i >= 0 && i >= landed - 16; i--) {
            block(g, stackX[i & 15], top + (landed - i) * BH, stackColour[i & 15]);
        }
        // The HUD strip, the rope from its pivot under the strip, and the hook at the rope's end.
        int line = Ui.font.getHeight();
        int strip = mode == 3 ? 2 * line + 2 : line + 2;
        g.setColor(0x204060);
        g.fillRect(0, 0, w, strip);
        int hook = top - GAP;
        int x = swingX;
        g.setColor(0x303030);
        g.drawLine(w >> 1, strip, x, hook);
        DCWind.fillTriangle(g, (w >> 1) - 6, strip, (w >> 1) + 6, strip, w >> 1, strip + 6, h, w, 0);
        DCWind.fillTriangle(g, x - 4, hook - 5, x + 4, hook - 5, x, hook, h, w, 0);
        if (phase == SWING) {
            block(g, x, hook + BH, 0xE07030);
        } else if (phase == FALL || phase == OFF) {
            // A block falling off drifts 1 px per 10 ms of its 700 ms, away from the stack top's
            // side, up to 70 px.
            int drift = phase == OFF ? (700 - timer) / 10 * (dropX < topX() ? -1 : 1) : 0;
            block(g, dropX + drift, hook + BH + fallY / 1000, phase == OFF ? 0xC03030 : 0xE07030);
        }
        String left;
        String right = null;
        if (mode == 2) {
            left = texts[9] + " " + score;
            right = texts[11] + " " + falls + "/" + MAX_FALLS;
        } else if (mode == 3) {
            left = texts[13] + " " + (stageIndex + 1) + "  " + texts[10] + " " + landed + "/" + stages[stageIndex][0];
            right = texts[11] + " " + falls + "/" + stages[stageIndex][1];
        } else {
            left = texts[10] + " " + landed + "/" + chosen;
        }
        Ui.drawText(g, left, 2, 2, 20, 0, 0xFFFFFF);
        if (right != null) {
            Ui.drawText(g, right, w - 2, 2 + (mode == 3 ? line : 0), 24, 0, 0xFFFFFF);
        }
        if (flashTime > 0) {
            Ui.drawText(g, texts[12], w >> 1, h >> 1, 17, 0, 0xF0C040);
        }
    }

    // A block with its bottom centre at x, y.
    private static void block(Graphics g, int x, int y, int colour) {
        g.setColor(colour);
        g.fillRect(x - BW / 2, y - BH, BW, BH);
        g.setColor(0x202020);
        g.drawRect(x - BW / 2, y - BH, BW - 1, BH - 1);
    }

    public static int[] getBuffer() {
        return buffer;
    }

    /** The quick game's score. */
    public static int getScore() {
        return score;
    }

    /** The blocks the piece of mode 0 takes; a new build also counts the level afresh. */
    public static void setChosen(int blocks) {
        chosen = blocks;
        pauseCounted = false;
    }

    /** The building type of mode 0 (0 outside it). */
    public static void setSelected(int type) {
        selected = type;
    }

    /** Leaves the quick game without a result (menu 27). */
    public static void abandonRun() {
        score = 0;
        activeMode = 0;
    }
}
