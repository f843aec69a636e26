/*
 * Runs the whole game on one thread that, about every 83 ms, advances the race and then repaints
 * the full-screen canvas. All game state lives in static fields, which the game thread and the
 * canvas callbacks share. The methods that read or change that state (tick, setPause, keyPressed,
 * keyReleased, paintScreen) are static synchronized, so they lock the class and never interleave.
 * startRace loads the track text once into flat stride arrays in 16.16 world units, then builds
 * Racer objects for drivers, cars, items and gates. keyPressed moves between title, car, race and
 * results screens, and checkCarFinish ends a race by switching to results.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet that starts the game and holds its state: numbers, track, sprites, race and screens.
public class GameMidlet extends MIDlet implements Runnable {
    /**
     * 1.0 in 16.16 fixed point, so 0x18000 is 1.5; world positions use it as one map tile.
     */
    static final int ONE = 0x10000;
    /**
     * Values of screen; keyPressed and paintScreen branch on them, and RESULTS is reached only
     * through their final else branches.
     */
    static final int TITLE = 0;
    static final int CAR = 1;
    static final int RACE = 2;
    static final int RESULTS = 3;
    /**
     * Labels for levels[0..4], drawn on the car screen in this order.
     */
    static final String[] TUNING_NAMES = { "Speed", "Accel", "Turn", "Grip", "Boost" };
    private static final Random random = new Random();
    /**
     * The running instance; run() loops only while this equals itself, so clearing it (destroyApp
     * or Exit) ends the game thread after its current frame.
     */
    static GameMidlet midlet;
    static Screen canvas;
    static int screen;
    /**
     * Cursor row, reset to 0 on every screen change; it wraps over 0..3 on the title screen and
     * 0..6 on the car screen.
     */
    static int selection;
    static boolean hard;
    /**
     * Model wraps over 0..4 and paint over 0..2, and together they index Racer.PAINT_RESOURCES as
     * model * 3 + paint.
     */
    static int model;
    static int paint = 1;
    /**
     * The player's tuning, each entry clamped to 0..3; opponents always get all zeros.
     */
    static int[] levels = new int[5];
    static int preview;
    static boolean paused;
    /**
     * Held directions as bits from bit(): 4 left, 8 right, 2 down; tick adds 16 for fire.
     */
    static int keys;
    /**
     * Latched by a press and cleared by the next tick, so one press gives exactly one frame of the
     * 16 bit.
     */
    static boolean fire;
    /**
     * 0 is a lap race with four cars and 1 is a checkpoint run with one car against the clock; it
     * is copied from the title row, which can only be 0 or 1 here.
     */
    static int gameMode;
    static int trackIndex;
    /**
     * Starts at 2 and steps once per 1000 ms of countdown; the race begins when it reaches 5, so
     * the screen shows 3, 2, 1.
     */
    static int racePhase;
    static int countdown;
    static int raceClock;
    static int difficulty;
    /**
     * Driver objects in fixed order, with index 0 always the player; standings holds the same
     * objects re-sorted for placings.
     */
    static Racer[] drivers = new Racer[0];
    static Racer[] standings = new Racer[0];
    /**
     * Items are kept in both lists: objects are drawn and actives are advanced each tick; both
     * hold 32 entries, so a track may list at most 32 items.
     */
    static Racer[] objects = new Racer[32];
    static int objectCount;
    static Racer[] actives = new Racer[32];
    static int activeCount;
    static Racer[] gates = new Racer[0];
    static String message;
    static int messageTimer;
    static int flashTimer;
    static int flashColor;
    /**
     * Ring of 96 skid marks of five ints: x0, y0, x1, y1 and colour; skidCount keeps counting past
     * 96, and only count mod 96 picks the slot.
     */
    static int[] skids = new int[5 * 96];
    static int skidCount;
    /**
     * 32 particles of six ints: x, y, vx, vy, frames left, kind.
     */
    static int[] particles = new int[6 * 32];
    static int particleCount;
    /**
     * The Graphics of the paint in progress, for helpers such as drawShadow that take none; it is
     * only meaningful during paintScreen.
     */
    static Graphics frameGraphics;
    /**
     * Top-left of the view in screen pixels, set by paintRace before anything is drawn through
     * toCameraX and toCameraY.
     */
    static int cameraOffsetX;
    static int cameraOffsetY;
    /**
     * Image cache indexed by sprite number; loadSprite stores into slot number + 64, so slots 64
     * and up hold repainted copies.
     */
    static Image[] images = new Image[128];
    // The track, read from /track.txt
    static int mapW;
    /**
     * Map size in tiles; the width is the length of the first row, and every later row must be at
     * least that long.
     */
    static int mapH;
    /**
     * Surface number 0..7 per tile in row-major order (y * mapW + x), taken as each row character
     * minus '0'.
     */
    static byte[] tiles;
    /**
     * Per-surface multipliers in 16.16, converted from percentages, so 80 becomes 52428 (0.8).
     */
    static int[] speedFactors = new int[8];
    static int[] accelFactors = new int[8];
    static int[] gripFactors = new int[8];
    static int[] tileColors = new int[8];
    static byte[] surfaceEffects = new byte[8];
    static int[] skidColors = new int[8];
    /**
     * Seven ints a wall: two end points in world units, two direction values shifted to 16.16, and
     * one unshifted number.
     */
    static int[] walls;
    static int[] overpasses;
    /**
     * Each 4 by 4 tile cell of the map lists, as shorts, the walls whose box, grown by one unit,
     * touches it; cellW is the number of cell columns.
     */
    static short[][] cells;
    static int cellW;
    /**
     * Seven ints a ramp, as for walls, except that the last column becomes a 16.16 fraction from a
     * percentage.
     */
    static int[] ramps;
    static int[] layers;
    /**
     * Eight ints a segment: its line, an aim point, and two unshifted numbers read as boost chance
     * and bonus time.
     */
    static int[] segments;
    /**
     * Index of the last segment, so 10 segments give 9; nextSegment wraps from here back to 0.
     */
    static int lastSegment;
    /**
     * Three ints a start slot: x and y in world units, and a heading in 16.16 degrees.
     */
    static int[] slots;
    /**
     * Raw number rows, turned into Racer objects by startRace.
     */
    static int[][] itemData;
    static int[][] gateData;
    /**
     * Only the first number of the first matching line is kept for laps and time.
     */
    static int raceLaps;
    static int startTime;
    /**
     * The first "quarters" line; entries 1 to 3 are the segments the results screen counts toward
     * n/4.
     */
    static int[] quarterSegments;
    static int[][] records;

    public void startApp()
    {
        // startApp runs again after each pause; only the first call builds the canvas and the
        // thread, and later calls only show the canvas again.
        if(midlet == null) {
            midlet = this;
            canvas = new Screen();
            canvas.setFullScreenMode(true);
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp()
    {
        // Has an effect only while a race is on screen, because setPause returns otherwise.
        setPause(true);
    }

    public void destroyApp(boolean flag)
    {
        // run() sees the change and stops, and vibrate no longer reaches the display.
        midlet = null;
    }

    public void run()
    {
        while(midlet == this) {
            // Fixed 83 ms frames, about 12 a second. If tick and paint take 30 ms the thread
            // sleeps 53; if they take over 83 it does not sleep, and the game runs slower rather
            // than skipping, because tick always advances by 83.
            long l = System.currentTimeMillis();
            tick();
            canvas.repaint();
            // Blocks until paint has run, so the sleep below also accounts for drawing time.
            canvas.serviceRepaints();
            long l1 = 83 - (System.currentTimeMillis() - l);
            if(l1 > 0)
                try {
                    Thread.sleep(l1);
                } catch(InterruptedException e) { }
        }
    }

    /**
     * Forwards canvas events to the static handlers; hideNotify pauses a race whenever something
     * else takes the screen.
     */
    static final class Screen extends Canvas {
        protected void paint(Graphics graphics)
        {
            paintScreen(graphics);
        }

        protected void keyPressed(int i)
        {
            // The raw key code goes along too, because '*' and '#' pause the game and have no game
            // action.
            GameMidlet.keyPressed(i, getGameAction(i));
        }

        protected void keyReleased(int i)
        {
            // Only the action is needed, since bit() yields 0 for anything that never set a bit.
            GameMidlet.keyReleased(getGameAction(i));
        }

        protected void hideNotify()
        {
            setPause(true);
        }
    }

    // Numbers and geometry: fixed point 16.16, angles in fixed degrees, heading 0 up and counter-clockwise

    static int abs(int i)
    {
        return i >= 0 ? i : -i;
    }

    static int min(int i, int j)
    {
        return i <= j ? i : j;
    }

    static int max(int i, int j)
    {
        return i >= j ? i : j;
    }

    /**
     * Limits i to [j, k], for example clamp(5, 0, 3) is 3; it expects j <= k.
     */
    static int clamp(int i, int j, int k)
    {
        return i < j ? j : i > k ? k : i;
    }

    /**
     * The long product keeps two 16.16 values from overflowing before the shift: 0x18000 times
     * 0x20000 gives 0x30000, which is 1.5 times 2 equals 3.
     */
    static int fixedMultiply(int i, int j)
    {
        return (int)((long)i * j >> 16);
    }

    /**
     * Shifts the dividend in a long so that fixedDivide(ONE, 2 * ONE) gives 0x8000; a zero divisor
     * throws ArithmeticException.
     */
    static int fixedDivide(int i, int j)
    {
        return (int)(((long)i << 16) / j);
    }

    static int fixedSquare(int i)
    {
        return fixedMultiply(i, i);
    }

    /**
     * sqrt(i * 65536) equals sqrt(i / 65536) * 65536; for 4 * ONE this gives 131072, which is 2 *
     * ONE. A negative input gives NaN, which the cast turns into 0.
     */
    static int fixedSqrt(int i)
    {
        return (int)Math.sqrt((double)i * ONE);
    }

    /**
     * k runs from 0 (gives i) to ONE (gives j); ONE / 2 gives the midpoint.
     */
    static int fixedLerp(int i, int j, int k)
    {
        return i + fixedMultiply(j - i, k);
    }

    /**
     * The angle is 16.16 degrees converted through double; the cast truncates toward zero, so
     * fixedCos(90 << 16) comes out as 0.
     */
    static int fixedSin(int i)
    {
        return (int)(Math.sin(Math.toRadians(i / 65536.0)) * ONE);
    }

    static int fixedCos(int i)
    {
        return (int)(Math.cos(Math.toRadians(i / 65536.0)) * ONE);
    }

    /**
     * Maps i into [j, k). Java's % keeps the sign, so a negative remainder is moved up by one
     * span: wrapIndex(-1, 0, 4) gives 3 and wrapIndex(5, 0, 4) gives 1.
     */
    static int wrapIndex(int i, int j, int k)
    {
        if((i = (i - j) % (k - j)) < 0)
            i += k - j;
        return i + j;
    }

    static int wrapAngle(int i)
    {
        return wrapIndex(i, 0, 360 << 16);
    }

    /**
     * Signed turn from j to i in (-180, 180] degrees: i = 10 and j = 350 gives 20, while i = 350
     * and j = 10 wraps to 340 and becomes -20.
     */
    static int angleDelta(int i, int j)
    {
        int k = wrapAngle(i - j);
        return k > 180 << 16 ? k - (360 << 16) : k;
    }

    /**
     * Turn forward from i to j in [0, 360), so (350, 10) gives 20 degrees.
     */
    static int wrapDistance(int i, int j)
    {
        return wrapAngle(j - i);
    }

    static boolean isNear(int i, int j)
    {
        return i == j;
    }

    // The heading that moves along (dx, dy): sin h = -dx / r, cos h = -dy / r
    static int directionAngle(int i, int j)
    {
        double s = -i;
        double c = -j;
        double a;
        // Divides by whichever component is larger so that atanDegrees only sees ratios of
        // magnitude at most 1. dx = -5, dy = 0 takes the else branch and gives 90, that is left;
        // dx = 5, dy = -5 gives -45, which wraps to 315. A zero vector returns 0.
        if(Math.abs(c) >= Math.abs(s)) {
            if(c == 0)
                return 0;
            a = atanDegrees(s / c) + (c < 0 ? 180 : 0);
        } else {
            a = 90 - atanDegrees(c / s) + (s < 0 ? 180 : 0);
        }
        return wrapAngle((int)(a * ONE));
    }

    // atan in degrees for |t| <= 1, within 0.1 degree
    private static double atanDegrees(double t)
    {
        double u = Math.abs(t);
        // At t = 1 the correction term vanishes, leaving exactly 45; at t = 0.5 it gives 22.5 +
        // 3.98 = 26.48.
        return 45 * t + t * (1 - u) * (14.02 + 3.8 * u);
    }

    /**
     * Boxes as (x, y, width, height); the comparisons are strict, so boxes that only share an edge
     * do not overlap.
     */
    static boolean rectsOverlap(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        return i < i1 + k1 && i1 < i + k && j < j1 + l1 && j1 < j + l;
    }

    /**
     * Ranges as (start, length). isOnScreen passes a length of 0 for the sprite, which becomes the
     * test -16 < x < 192.
     */
    static boolean rangesOverlap(int i, int j, int k, int l)
    {
        return i < k + l && k < i + j;
    }

    // Squared distance from (px, py) to the segment (x0, y0)-(x1, y1) is below r2
    static boolean isWithinRadius(int i, int j, int k, int l, int px, int py, int r2)
    {
        // Longs keep the products of 16.16 coordinates from overflowing.
        long dx = k - i;
        long dy = l - j;
        long qx = px - i;
        long qy = py - j;
        long len = dx * dx + dy * dy;
        long t = dx * qx + dy * qy;
        // The projection factor t / len is clamped to 1 past the far end; when t <= 0, or the
        // segment has no length, the distance is measured to the first end point.
        if(t > 0 && len > 0) {
            double f = t >= len ? 1.0 : (double)t / len;
            qx -= (long)(dx * f);
            qy -= (long)(dy * f);
        }
        // Shifting the squared distance by 16 puts it in the same units as fixedSquare(r), so r2
        // is a squared 16.16 radius.
        return (qx * qx + qy * qy) >> 16 < r2;
    }

    static int dotProduct(int i, int j, int k, int l)
    {
        return (int)((long)i * k + (long)j * l >> 16);
    }

    /**
     * The sign of this cross product tells which side of the directed line (i, j) to (k, l) the
     * point lies on.
     */
    private static long cross(int i, int j, int k, int l, int px, int py)
    {
        return (long)(k - i) * (py - j) - (long)(l - j) * (px - i);
    }

    /**
     * True when each segment's end points fall on different sides of the other's line. A point
     * exactly on a line counts with the non-positive side, and collinear segments give false.
     */
    static boolean linesIntersect(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        return (cross(i1, j1, k1, l1, i, j) > 0) != (cross(i1, j1, k1, l1, k, l) > 0)
            && (cross(i, j, k, l, i1, j1) > 0) != (cross(i, j, k, l, k1, l1) > 0);
    }

    static boolean randomBool()
    {
        return random.nextInt(2) == 0;
    }

    /**
     * Both bounds are inclusive, so randomInt(0, 3) yields 0 to 3.
     */
    static int randomInt(int i, int j)
    {
        return i + random.nextInt(j - i + 1);
    }

    static boolean percentChance(int i)
    {
        return random.nextInt(100) < i;
    }

    /**
     * Takes milliseconds, since raceClock grows by 83 a frame, and prints tenths: 75300 becomes
     * "1:15.3" and 65400 becomes "1:05.4" through the ":0" padding.
     */
    static String formatSeconds(int i)
    {
        int j = i / 100;
        int k = j / 10;
        StringBuffer stringbuffer = new StringBuffer();
        if(k >= 60) {
            stringbuffer.append(k / 60).append(k % 60 < 10 ? ":0" : ":");
            k %= 60;
        }
        return stringbuffer.append(k).append('.').append(j % 10).toString();
    }

    // The track

    static byte[] readAll(String s)
    {
        try {
            // A read or close failure is rethrown unchecked, carrying the resource path.
            InputStream in = GameMidlet.class.getResourceAsStream(s);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int i;
            while((i = in.read(buffer)) > 0)
                out.write(buffer, 0, i);
            in.close();
            return out.toByteArray();
        } catch(IOException e) {
            throw new RuntimeException(s);
        }
    }

    /**
     * A '#' prefix reads the rest as hex, so "#1f" is 31; anything else is a signed decimal.
     */
    private static int parseNumber(String s)
    {
        if(s.charAt(0) == '#')
            return Integer.parseInt(s.substring(1), 16);
        return Integer.parseInt(s);
    }

    // Each line is a keyword and its numbers; rows of the tile map are strings of surface digits
    static void loadTrack()
    {
        String s = new String(readAll("/track.txt"));
        Hashtable table = new Hashtable();
        Vector rows = new Vector();
        int i = 0;
        while(i < s.length()) {
            // Lines split on '\n' and are trimmed, which also removes a trailing '\r'; blank lines
            // and lines starting with ';' are skipped.
            int j = s.indexOf('\n', i);
            if(j < 0)
                j = s.length();
            String line = s.substring(i, j).trim();
            i = j + 1;
            if(line.length() == 0 || line.charAt(0) == ';')
                continue;
            Vector words = new Vector();
            // Splits on single spaces and drops empty words, so runs of spaces are allowed.
            for(int k = 0; k < line.length();) {
                int l = line.indexOf(' ', k);
                if(l < 0)
                    l = line.length();
                if(l > k)
                    words.addElement(line.substring(k, l));
                k = l + 1;
            }
            String key = (String)words.elementAt(0);
            // Row lines keep their text for the tile map; every other keyword collects one int
            // array per line, in file order, under its name.
            if(key.equals("row")) {
                rows.addElement(words.elementAt(1));
                continue;
            }
            int[] ai = new int[words.size() - 1];
            for(int k = 0; k < ai.length; k++)
                ai[k] = parseNumber((String)words.elementAt(k + 1));
            if(table.get(key) == null)
                table.put(key, new Vector());
            ((Vector)table.get(key)).addElement(ai);
        }
        // Every keyword read below must appear at least once, or rowsOf finds no Vector.
        mapH = rows.size();
        mapW = ((String)rows.elementAt(0)).length();
        tiles = new byte[mapW * mapH];
        for(int y = 0; y < mapH; y++)
            for(int x = 0; x < mapW; x++)
                tiles[y * mapW + x] = (byte)(((String)rows.elementAt(y)).charAt(x) - '0');
        int[][] ai = rowsOf(table, "surface");
        // Exactly the first 8 surface lines are read, and each needs six numbers.
        for(int k = 0; k < 8; k++) {
            speedFactors[k] = ai[k][0] * ONE / 100;
            accelFactors[k] = ai[k][1] * ONE / 100;
            gripFactors[k] = ai[k][2] * ONE / 100;
            surfaceEffects[k] = (byte)ai[k][3];
            skidColors[k] = ai[k][4];
            tileColors[k] = ai[k][5];
        }
        // Positions are in pixels (16 to a world unit), directions in whole units, angles in degrees
        walls = flatten(rowsOf(table, "wall"), new int[] { 12, 12, 12, 12, 16, 16, 0 });
        overpasses = flatten(rowsOf(table, "overpass"), new int[] { 0, 0, 0, 0 });
        ramps = flatten(rowsOf(table, "ramp"), new int[] { 12, 12, 12, 12, 16, 16, 0 });
        // Turns the ramp's percentage column into 16.16, so 50 becomes 32768.
        for(int k = 6; k < ramps.length; k += 7)
            ramps[k] = ramps[k] * ONE / 100;
        layers = flatten(rowsOf(table, "layer"), new int[] { 12, 12, 12, 12, 0 });
        segments = flatten(rowsOf(table, "segment"), new int[] { 12, 12, 12, 12, 12, 12, 0, 0 });
        // Each segment takes eight ints, so the row count is length / 8.
        lastSegment = segments.length / 8 - 1;
        slots = flatten(rowsOf(table, "slot"), new int[] { 12, 12, 16 });
        itemData = rowsOf(table, "item");
        gateData = rowsOf(table, "gate");
        raceLaps = rowsOf(table, "laps")[0][0];
        startTime = rowsOf(table, "time")[0][0];
        quarterSegments = rowsOf(table, "quarters")[0];
        records = rowsOf(table, "record");
        // The wall grid: cells of 4x4 units, each listing the walls within a unit of it
        cellW = (mapW + 3) / 4;
        cells = new short[cellW * ((mapH + 3) / 4)][];
        for(int c = 0; c < cells.length; c++) {
            // Sized for every wall as an upper bound, then trimmed to n below; wall indices must
            // fit in a short.
            short[] near = new short[walls.length / 7];
            int n = 0;
            for(int w = 0; w < near.length; w++) {
                // Each wall's bounding box grows by one unit on every side. A cell's origin is its
                // column and row shifted by 18, which is 4 * ONE.
                int x0 = min(walls[w * 7], walls[w * 7 + 2]) - ONE;
                int y0 = min(walls[w * 7 + 1], walls[w * 7 + 3]) - ONE;
                if(rectsOverlap((c % cellW) << 18, (c / cellW) << 18, 4 * ONE, 4 * ONE, x0, y0, abs(walls[w * 7] - walls[w * 7 + 2]) + 2 * ONE, abs(walls[w * 7 + 1] - walls[w * 7 + 3]) + 2 * ONE))
                    near[n++] = (short)w;
            }
            cells[c] = new short[n];
            System.arraycopy(near, 0, cells[c], 0, n);
        }
    }

    /**
     * Copies the lines collected under the key, in file order, into a 2-D array.
     */
    private static int[][] rowsOf(Hashtable table, String key)
    {
        Vector vector = (Vector)table.get(key);
        int[][] ai = new int[vector.size()][];
        vector.copyInto(ai);
        return ai;
    }

    // Rows of the same length into one array, each column shifted left by its count
    private static int[] flatten(int[][] rows, int[] shifts)
    {
        // Each row needs at least shifts.length numbers and any extra are ignored; a shift of 12
        // turns pixels into world units, so 32 becomes 2 * ONE.
        int n = shifts.length;
        int[] flat = new int[rows.length * n];
        for(int i = 0; i < flat.length; i++)
            flat[i] = rows[i / n][i % n] << shifts[i % n];
        return flat;
    }

    static int getTileValue(int i, int j)
    {
        // Whole tiles come from >> 16, and clamping makes positions off the map read the nearest
        // border tile.
        return tiles[clamp(j >> 16, 0, mapH - 1) * mapW + clamp(i >> 16, 0, mapW - 1)];
    }

    static int getSpeedFactor(int i, int j)
    {
        return speedFactors[getTileValue(i, j)];
    }

    static int getAccelFactor(int i, int j)
    {
        return accelFactors[getTileValue(i, j)];
    }

    static int getGripFactor(int i, int j)
    {
        return gripFactors[getTileValue(i, j)];
    }

    private static final short[] NO_CELLS = new short[0];

    static short[] getCellList(int i, int j)
    {
        // The shift by 18 picks 4-unit cells. Points outside the grid get the shared empty
        // NO_CELLS, which callers must not write into.
        int x = i >> 18;
        int y = j >> 18;
        if(i < 0 || j < 0 || x >= cellW || y >= cells.length / cellW)
            return NO_CELLS;
        return cells[y * cellW + x];
    }

    // The first line of a stride-n table within r2 of the point, or -1
    private static int findLine(int[] ai, int n, int i, int j, int r2)
    {
        // Checks entries in table order and returns the first match as an array offset, not a row
        // number.
        for(int k = 0; k < ai.length; k += n)
            if(isWithinRadius(ai[k], ai[k + 1], ai[k + 2], ai[k + 3], i, j, r2))
                return k;
        return -1;
    }

    static int[] findRampAt(int i, int j, int r2)
    {
        // Returns a fresh array holding the ramp's two direction values and its fraction, or null
        // when no ramp is in reach.
        int k = findLine(ramps, 7, i, j, r2);
        if(k == -1)
            return null;
        return new int[] { ramps[k + 4], ramps[k + 5], ramps[k + 6] };
    }

    static int findLayerAt(int i, int j, int r2)
    {
        int k = findLine(layers, 5, i, j, r2);
        return k == -1 ? -1 : layers[k + 4];
    }

    static int findSegmentAt(int i, int j, int r2, int sector)
    {
        // Converts the offset back to a segment number; the sector argument is not used in the
        // search.
        int k = findLine(segments, 8, i, j, r2);
        return k == -1 ? -1 : k / 8;
    }

    static int getSegmentX0(int i)
    {
        // Segment accessors take a segment number and read one column of its eight-int row.
        return segments[i * 8];
    }

    static int getSegmentY0(int i)
    {
        return segments[i * 8 + 1];
    }

    static int getSegmentX1(int i)
    {
        return segments[i * 8 + 2];
    }

    static int getSegmentY1(int i)
    {
        return segments[i * 8 + 3];
    }

    static int getSegmentAimX(int i)
    {
        return segments[i * 8 + 4];
    }

    static int getSegmentAimY(int i)
    {
        return segments[i * 8 + 5];
    }

    static int getBoostChance(int i)
    {
        return segments[i * 8 + 6];
    }

    static int getBonusTime(int i)
    {
        return segments[i * 8 + 7];
    }

    static int nextSegment(int i)
    {
        // Wraps past lastSegment back to 0, and previousSegment wraps from 0 up to lastSegment.
        return wrapIndex(i + 1, 0, lastSegment + 1);
    }

    static int previousSegment(int i)
    {
        return wrapIndex(i - 1, 0, lastSegment + 1);
    }

    static int getSlotX(int i)
    {
        return slots[i * 3];
    }

    static int getSlotY(int i)
    {
        return slots[i * 3 + 1];
    }

    static int getSlotHeading(int i)
    {
        return slots[i * 3 + 2];
    }

    static int getQuarterSegment(int i)
    {
        return quarterSegments[i];
    }

    // A record: its checkpoint distance, then the race clock at each segment of one lap and at the lap's end
    static int getRecordResult(int i, int j)
    {
        int[] ai = records[j];
        // Checkpoint mode reports the record's first number. Race mode projects a finish from the
        // first-lap values: {d, 1000, 5000, 21000} over 3 laps gives 1000 + 3 * 20000 = 61000.
        if(gameMode == 1)
            return ai[0];
        return ai[1] + raceLaps * (ai[ai.length - 1] - ai[1]);
    }

    static int getRecordClock(int i, int j)
    {
        int[] ai = records[j];
        // Takes the lap count from the record driver whose tag equals j, using the last match, and
        // adds one lap span per lap completed.
        int laps = 0;
        for(int k = 0; k < drivers.length; k++)
            if(drivers[k] != null && drivers[k].kind == 2 && drivers[k].tag == j)
                laps = drivers[k].car.laps;
        return ai[i + 1] + laps * (ai[ai.length - 1] - ai[1]);
    }

    // Sprites, resources, text, view: one image a sprite, square frames side by side

    static int loadResource(int i)
    {
        // Resource numbers map directly to files named "/<number>.png".
        return i;
    }

    static byte[] getResourceData(int i)
    {
        return readAll("/" + i + ".png");
    }

    private static int putImage(int i, byte[] data)
    {
        // Decodes the PNG bytes and replaces whatever the slot held.
        images[i] = Image.createImage(data, 0, data.length);
        return i;
    }

    static int loadSprite(int i, byte[] data)
    {
        return putImage(i + 64, data);
    }

    static int ensureSpriteLoaded(int i)
    {
        // Loads a sprite from its file only the first time; after that the cached image is reused.
        return images[i] != null ? i : putImage(i, getResourceData(loadResource(i)));
    }

    static int getSpriteWidth(int i)
    {
        return images[i].getHeight();
    }

    static int getSpriteHeight(int i)
    {
        // Frames are square and laid side by side, so the image height is the frame size and frame
        // f starts at f * height.
        return images[i].getHeight();
    }

    static int getTurnedWidth(int i, int t)
    {
        // Transforms 4 to 7 of MIDP's Sprite constants rotate by 90 or 270 degrees and swap width
        // and height.
        return t >= 4 ? getSpriteHeight(i) : getSpriteWidth(i);
    }

    static int getTurnedHeight(int i, int t)
    {
        return t >= 4 ? getSpriteWidth(i) : getSpriteHeight(i);
    }

    static void drawSpriteFrame(int i, Graphics graphics, int f, int x, int y, int t)
    {
        int s = getSpriteHeight(i);
        // With TOP | LEFT, (x, y) is the top-left corner of the frame after the transform.
        graphics.drawRegion(images[i], f * s, 0, s, s, t, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawSprite(int i, Graphics graphics, int f, int x, int y)
    {
        drawSpriteFrame(i, graphics, f, x, y, 0);
    }

    static void drawShadow(int f, int x, int y)
    {
        // Loads sprite 36 if needed and draws a filled circle as wide as its frame, with (x, y) as
        // the top-left corner.
        int s = getSpriteHeight(ensureSpriteLoaded(36));
        frameGraphics.setColor(0x1e4a16);
        frameGraphics.fillArc(x, y, s, s, 0, 360);
    }

    // The font is the phone's own
    static int loadFont(int i)
    {
        return i;
    }

    static void drawString(int i, Graphics graphics, String s, int x, int y, int anchor)
    {
        // The number passed as i is not used; all text is white, small and bold.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(font);
        graphics.setColor(0xffffff);
        // Anchor 3 (HCENTER | VCENTER) is centred by hand, because drawString does not accept
        // VCENTER.
        if(anchor == 3)
            graphics.drawString(s, x - font.stringWidth(s) / 2, y - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        else
            graphics.drawString(s, x, y, anchor);
    }

    static int toPixels(int i)
    {
        // Reverses the << 12 used when loading: 2 * ONE becomes 32 pixels.
        return i >> 12;
    }

    static int toCameraX(int i)
    {
        return toPixels(i) - cameraOffsetX;
    }

    static int toCameraY(int i)
    {
        return toPixels(i) - cameraOffsetY;
    }

    static boolean isOnScreen(Racer racer)
    {
        // Allows a 16-pixel margin around the 176 by 220 screen, so sprites partly off the edge
        // still count as on screen.
        return rangesOverlap(toCameraX(racer.posX), 0, -16, 208) && rangesOverlap(toCameraY(racer.posY), 0, -16, 252);
    }

    // The race

    static void startRace()
    {
        // The track is parsed only once; later races reuse it.
        if(tiles == null)
            loadTrack();
        trackIndex = 0;
        difficulty = hard ? 1 : 0;
        // Four cars race in mode 0 and one runs in mode 1, and every record adds one more driver
        // after them.
        int n = gameMode == 0 ? 4 : 1;
        drivers = new Racer[n + records.length];
        for(int i = 0, m = 0; i < drivers.length; i++) {
            Racer driver = drivers[i] = new Racer();
            if(i >= n) {
                // Record drivers get kind 2, no attached car here, and reset with a number
                // starting at 1.
                driver.initDriver(2);
                driver.reset(i - n + 1);
                continue;
            }
            Racer racer = new Racer();
            if(i == 0) {
                racer.setType(model, paint);
                racer.setTuning(levels);
            } else {
                // Opponents skip the player's model: with model 1 they get 0, 2 and 3. They use
                // paint 1 and zero tuning.
                if(m == model)
                    m++;
                racer.setType(m++, 1);
                racer.setTuning(new int[5]);
            }
            // Driver kind: the player gets 0 on Hard and 4 on Easy, and opponents get 1.
            driver.initDriver(i == 0 ? (hard ? 0 : 4) : 1);
            driver.attachCar(racer);
            driver.reset(i);
        }
        standings = new Racer[drivers.length];
        System.arraycopy(drivers, 0, standings, 0, drivers.length);
        objectCount = activeCount = 0;
        for(int i = 0; i < itemData.length; i++) {
            int[] ai = itemData[i];
            Racer item = new Racer();
            // Item positions are pixels; the fourth value is shifted by 16 for types 6 and up and
            // by 12 for the rest.
            item.spawnItem(ai[0], ai[1] << 12, ai[2] << 12, ai[0] >= 6 ? ai[3] << 16 : ai[3] << 12);
            objects[objectCount++] = actives[activeCount++] = item;
        }
        gates = new Racer[gateData.length];
        for(int i = 0; i < gates.length; i++) {
            int[] ai = gateData[i];
            // A gate line has seven fixed numbers, a link length at index 7, that many link bytes,
            // and the rest as script; a 12-number line with ai[7] = 2 gives link ai[8..9] and
            // script ai[10..11].
            byte[] link = new byte[ai[7]];
            byte[] script = new byte[ai.length - 8 - link.length];
            for(int k = 8; k < ai.length; k++)
                if(k < 8 + link.length)
                    link[k - 8] = (byte)ai[k];
                else
                    script[k - 8 - link.length] = (byte)ai[k];
            gates[i] = new Racer();
            gates[i].setupObstacle(ai[0], ai[1] << 12, ai[2] << 12, ai[3], ai[4], ai[5], ai[6] << 12, link, script);
        }
        skidCount = particleCount = 0;
        messageTimer = flashTimer = 0;
        raceClock = 0;
        countdown = 0;
        // Starting at phase 2 gives a three-second countdown before phase 5.
        racePhase = 2;
        keys = 0;
        fire = false;
        paused = false;
        // The screen changes last, after the race state is fully built.
        screen = RACE;
    }

    static Racer player()
    {
        // Valid only after startRace has filled drivers.
        return drivers[0].car;
    }

    static synchronized void tick()
    {
        // Nothing moves outside a race or while paused; timers are counted in milliseconds per 83
        // ms frame.
        if(screen != RACE || paused)
            return;
        messageTimer -= 83;
        flashTimer -= 83;
        // Particles move and age even during the countdown.
        for(int i = 0; i < particleCount; i++) {
            particles[i * 6] += particles[i * 6 + 2];
            particles[i * 6 + 1] += particles[i * 6 + 3];
            particles[i * 6 + 4]--;
        }
        if(racePhase < 5) {
            // Each whole second of countdown advances the phase and keeps the overshoot: 13 frames
            // make 1079, leaving 79. The frame that reaches phase 5 starts every driver and then
            // runs a full race step.
            if((countdown += 83) < 1000)
                return;
            countdown -= 1000;
            if(++racePhase < 5)
                return;
            for(int i = 0; i < drivers.length; i++)
                drivers[i].start();
            setMessage(1000, "GO!");
        }
        raceClock += 83;
        Racer driver = drivers[0];
        // An assisted player's input is queued, and only when it is non-zero; otherwise it is set
        // directly.
        int input = keys | (fire ? 16 : 0);
        fire = false;
        if(!driver.isAssisted())
            driver.setInput(input);
        else if(input != 0)
            driver.queueInput(input);
        // Every driver decides before any car moves. The update loop stops if a car's finish
        // switches to results, so the remaining cars do not move that frame.
        for(int i = 0; i < drivers.length; i++)
            drivers[i].think();
        for(int i = 0; i < drivers.length && screen == RACE; i++)
            if(drivers[i].kind != 2)
                drivers[i].car.update();
        // Each pair is tested once. Both cars are pushed along the direction from a to b, with a's
        // flag true and b's false.
        for(int i = 0; i < drivers.length; i++)
            for(int j = i + 1; j < drivers.length; j++) {
                Racer a = drivers[i].car;
                Racer b = drivers[j].car;
                if(a.collidesWith(b)) {
                    int k = directionAngle(b.posX - a.posX, b.posY - a.posY);
                    a.nudge(k, true);
                    b.nudge(k, false);
                }
            }
        // Walks backwards, so if removeActive drops the current entry only entries already visited
        // shift down.
        for(int i = activeCount; --i >= 0;) {
            Racer item = actives[i];
            for(int j = 0; j < drivers.length; j++)
                if(item.hasFlag(2) && drivers[j].car.alive && drivers[j].car.isNear(item))
                    drivers[j].car.hitBy(item);
            item.advance();
        }
        for(int i = 0; i < gates.length; i++)
            gates[i].updateMotion();
    }

    static void collideWithGates(Racer racer, int[] ai)
    {
        for(int i = 0; i < gates.length; i++)
            gates[i].resolveCollision(racer, ai);
    }

    static void triggerGates(int i, boolean flag)
    {
        for(int j = 0; j < gates.length; j++)
            gates[j].onEvent(i, flag);
    }

    // Laps, then segment, then who passed it first
    static void sortRacers()
    {
        // A stable insertion sort: ahead is strict, so tied drivers keep their earlier order.
        for(int i = 1; i < standings.length; i++) {
            Racer racer = standings[i];
            int j = i;
            for(; j > 0 && ahead(racer.car, standings[j - 1].car); j--)
                standings[j] = standings[j - 1];
            standings[j] = racer;
        }
    }

    private static boolean ahead(Racer a, Racer b)
    {
        // More laps wins, then a higher checkpoint index, then a lower bestTime.
        if(a.laps != b.laps)
            return a.laps > b.laps;
        if(a.checkpointIndex != b.checkpointIndex)
            return a.checkpointIndex > b.checkpointIndex;
        return a.bestTime < b.bestTime;
    }

    static void completeLap(Racer racer)
    {
        // In race mode the driver stops once its laps reach raceLaps, so with 3 laps the third
        // completion ends its race; checkpoint laps are unlimited.
        racer.laps++;
        if(gameMode == 0 && racer.laps >= raceLaps)
            racer.owner.stop();
    }

    static void checkCarFinish(Racer racer)
    {
        // Other cars only stop counting as alive. The player's finish saves bests for record
        // drivers (all of them in checkpoint mode, or those short of raceLaps), ranks everyone and
        // shows results.
        racer.alive = false;
        if(racer != player())
            return;
        for(int i = 0; i < drivers.length; i++)
            if(drivers[i].kind == 2 && (gameMode == 1 || drivers[i].car.laps < raceLaps))
                drivers[i].saveBest();
        sortRacers();
        selection = 0;
        screen = RESULTS;
    }

    static void addBonus(int i)
    {
        // Only checkpoint mode adds milliseconds to the player's time left.
        if(gameMode == 1)
            player().timeLeft += i;
    }

    static void setMessage(int i, String s)
    {
        // Shown while the timer stays above 0, losing 83 per frame; the race countdown digits take
        // its place until phase 5.
        messageTimer = i;
        message = s;
    }

    static void setFlash(int i, int j)
    {
        flashTimer = i;
        flashColor = j;
    }

    static void setWarning(int i)
    {
        // Other warning codes show nothing.
        if(i == 3)
            setMessage(2000, "Missed checkpoint!");
    }

    static void vibrate()
    {
        if(midlet != null)
            Display.getDisplay(midlet).vibrate(100);
    }

    static void addSkidMark(int i, int j, int k, int l, int rgb)
    {
        // When the ring is full the oldest mark is overwritten: count 96 goes back to slot 0.
        int n = (skidCount++ % (skids.length / 5)) * 5;
        skids[n] = i;
        skids[n + 1] = j;
        skids[n + 2] = k;
        skids[n + 3] = l;
        skids[n + 4] = rgb;
    }

    // Thrown left 4 / right 8, up 16 / down 32, or left in place 2
    static void spawnParticles(int kind, int x, int y, int flags)
    {
        // Once all 32 slots are used, a random slot is overwritten, whether or not its particle
        // has expired; expired particles keep their slot and are just not drawn.
        int n = (particleCount < particles.length / 6 ? particleCount++ : randomInt(0, particleCount - 1)) * 6;
        // 0x1800 world units is 1.5 pixels a frame; left wins over right and up over down when
        // both bits are set.
        int v = 0x1800;
        particles[n] = x;
        particles[n + 1] = y;
        particles[n + 2] = (flags & 4) != 0 ? -v : (flags & 8) != 0 ? v : 0;
        particles[n + 3] = (flags & 16) != 0 ? -v : (flags & 32) != 0 ? v : 0;
        if((flags & 2) != 0)
            particles[n + 2] = particles[n + 3] = 0;
        // Each particle lives six frames; kind 1 is drawn light blue and any other kind brown.
        particles[n + 4] = 6;
        particles[n + 5] = kind;
    }

    static void removeObject(Racer racer)
    {
        objectCount = remove(objects, objectCount, racer);
    }

    static void removeActive(Racer racer)
    {
        activeCount = remove(actives, activeCount, racer);
    }

    private static int remove(Racer[] list, int n, Racer racer)
    {
        // Removes only the first match and shifts the rest left to keep their order; if there is
        // no match the count is unchanged.
        for(int i = 0; i < n; i++)
            if(list[i] == racer) {
                System.arraycopy(list, i + 1, list, i, n - i - 1);
                return n - 1;
            }
        return n;
    }

    // The screens and keys

    static synchronized void setPause(boolean flag)
    {
        // Works only during a race, and repeats of the current state are ignored.
        if(screen != RACE || paused == flag)
            return;
        paused = flag;
        // Clearing keys means a direction held at pause time is not still set on resume.
        keys = 0;
        for(int i = 0; i < drivers.length; i++)
            if(drivers[i].kind != 2)
                drivers[i].car.setPaused(flag);
    }

    static synchronized void keyPressed(int code, int action)
    {
        // up and side are -1, 0 or 1 from the game action and drive the menus.
        int up = action == Canvas.UP ? -1 : action == Canvas.DOWN ? 1 : 0;
        int side = action == Canvas.LEFT ? -1 : action == Canvas.RIGHT ? 1 : 0;
        if(screen == RACE) {
            // While paused, any key resumes and is otherwise ignored; '*' or '#' pauses; fire is
            // latched; the remaining actions set their bit.
            if(paused)
                setPause(false);
            else if(code == Canvas.KEY_STAR || code == Canvas.KEY_POUND)
                setPause(true);
            else if(action == Canvas.FIRE)
                fire = true;
            else
                keys |= bit(action);
        } else if(screen == TITLE) {
            selection = wrapIndex(selection + up, 0, 4);
            // Row 2 toggles difficulty with left, right or fire; left and right do nothing on the
            // other rows.
            if(selection == 2 && (side != 0 || action == Canvas.FIRE)) {
                hard = !hard;
            } else if(action == Canvas.FIRE) {
                if(selection == 3) {
                    // notifyDestroyed, then clearing midlet so run() exits.
                    midlet.notifyDestroyed();
                    midlet = null;
                    return;
                }
                gameMode = selection;
                selection = 0;
                screen = CAR;
                showCar();
            }
        } else if(screen == CAR) {
            // Rows: 0 model, 1 paint, 2 to 6 tuning levels[0..4], each clamped to 0..3.
            selection = wrapIndex(selection + up, 0, 7);
            if(selection == 0)
                model = wrapIndex(model + side, 0, 5);
            else if(selection == 1)
                paint = wrapIndex(paint + side, 0, 3);
            else
                levels[selection - 2] = clamp(levels[selection - 2] + side, 0, 3);
            if(side != 0)
                showCar();
            if(action == Canvas.FIRE)
                startRace();
        } else if(action == Canvas.FIRE) {
            selection = 0;
            screen = TITLE;
        }
    }

    // The chosen model in the chosen paint, as Racer.reset loads it
    private static void showCar()
    {
        // A value of -1 uses sprite 46 + model from its own file; otherwise the repaint file is
        // decoded into slot 110 + model, and preview stores whichever slot was used.
        int k = Racer.PAINT_RESOURCES[model * 3 + paint];
        preview = k == -1 ? ensureSpriteLoaded(46 + model) : loadSprite(46 + model, getResourceData(loadResource(k)));
    }

    private static int bit(int action)
    {
        // Up maps to 0 and sets nothing; fire is handled through the fire flag instead.
        return action == Canvas.LEFT ? 4 : action == Canvas.RIGHT ? 8 : action == Canvas.DOWN ? 2 : 0;
    }

    static synchronized void keyReleased(int action)
    {
        keys &= ~bit(action);
    }

    static synchronized void paintScreen(Graphics graphics)
    {
        frameGraphics = graphics;
        graphics.setColor(0);
        // The screen is assumed to be 176 by 220 pixels, with 88 as its horizontal centre.
        graphics.fillRect(0, 0, 176, 220);
        int font = loadFont(61);
        if(screen == TITLE) {
            String[] items = { "Race", "Checkpoint", hard ? "Level: Hard" : "Level: Easy", "Exit" };
            drawString(font, graphics, "RACER", 88, 40, 3);
            for(int i = 0; i < 4; i++)
                drawString(font, graphics, i == selection ? "> " + items[i] + " <" : items[i], 88, 90 + i * 20, 3);
        } else if(screen == CAR) {
            drawString(font, graphics, Racer.getMakerName(model), 88, 12, 3);
            drawString(font, graphics, "< " + Racer.getModelName(model) + " >", 88, 28, 3);
            drawString(font, graphics, "< " + Racer.getTierName(paint) + " >", 88, 44, 3);
            drawSprite(preview, graphics, 0, 80, 56);
            for(int i = 0; i < 4; i++) {
                graphics.setColor(0x4080ff);
                // Bar width is 25 * spec / limit pixels, so a spec equal to its limit fills 25.
                graphics.fillRect(60, 80 + i * 10, 25 * Racer.SPECS[model][i] / Racer.DEFAULT_LIMITS[i], 6);
            }
            for(int i = 0; i < 5; i++)
                drawString(font, graphics, TUNING_NAMES[i] + " " + levels[i], 88, 130 + i * 14, 3);
            // Rows 0 and 1 point at y 28 and 44; rows 2 to 6 map to 130 through 186, matching the
            // tuning lines.
            drawString(font, graphics, ">", 20, selection < 2 ? 28 + selection * 16 : 102 + selection * 14, 3);
            drawString(font, graphics, "FIRE: race", 88, 208, 3);
        } else if(screen == RACE) {
            paintRace(graphics, font);
        } else {
            drawString(font, graphics, gameMode == 0 ? "Results" : "Checkpoint results", 88, 12, 3);
            for(int i = 0; i < standings.length; i++) {
                Racer driver = standings[i];
                Racer racer = driver.car;
                String name = driver.kind == 2 ? "Record " + (driver.tag + 1) : driver == drivers[0] ? "You" : Racer.getModelName(racer.kind);
                String result;
                if(gameMode == 1) {
                    int q = 0;
                    // Counts how many of quarter marks 1 to 3 the car's checkpoint index has
                    // reached, for the n/4 display.
                    while(q < 3 && getQuarterSegment(q + 1) <= racer.checkpointIndex)
                        q++;
                    result = racer.laps + " laps " + q + "/4";
                } else {
                    // Finished cars show their best time; the rest show their current lap.
                    result = racer.laps >= raceLaps ? formatSeconds(racer.bestTime) : "lap " + (racer.laps + 1);
                }
                drawString(font, graphics, (i + 1) + ". " + name + "  " + result, 88, 40 + i * 18, 3);
            }
        }
    }

    static void paintRace(Graphics graphics, int font)
    {
        Racer car = player();
        // Centres the player in the view and clamps it to the map edges; with a map of at least 11
        // by 14 tiles the visible tiles stay in range.
        cameraOffsetX = clamp(toPixels(car.posX) - 88, 0, mapW * 16 - 176);
        cameraOffsetY = clamp(toPixels(car.posY) - 110, 0, mapH * 16 - 220);
        // Covers every tile that touches the 176 by 220 view.
        for(int y = cameraOffsetY >> 4; y <= (cameraOffsetY + 219) >> 4; y++)
            for(int x = cameraOffsetX >> 4; x <= (cameraOffsetX + 175) >> 4; x++) {
                graphics.setColor(tileColors[tiles[y * mapW + x]]);
                graphics.fillRect(x * 16 - cameraOffsetX, y * 16 - cameraOffsetY, 16, 16);
            }
        graphics.setColor(0xe0e0e0);
        for(int i = 0; i < walls.length; i += 7)
            graphics.drawLine(toCameraX(walls[i]), toCameraY(walls[i + 1]), toCameraX(walls[i + 2]), toCameraY(walls[i + 3]));
        // Only filled skid slots are drawn, up to 96.
        for(int i = min(skidCount, skids.length / 5); --i >= 0;) {
            graphics.setColor(skids[i * 5 + 4]);
            graphics.drawLine(toCameraX(skids[i * 5]), toCameraY(skids[i * 5 + 1]), toCameraX(skids[i * 5 + 2]), toCameraY(skids[i * 5 + 3]));
        }
        for(int i = 0; i < objectCount; i++)
            objects[i].drawIcon(graphics);
        for(int i = 0; i < gates.length; i++)
            gates[i].drawObstacle(graphics);
        // Drawn in reverse order, so the player at index 0 ends up on top; record drivers are not
        // drawn.
        for(int i = drivers.length; --i >= 0;)
            if(drivers[i].kind != 2)
                drivers[i].car.draw(graphics);
        for(int i = 0; i < particleCount; i++)
            if(particles[i * 6 + 4] > 0) {
                graphics.setColor(particles[i * 6 + 5] == 1 ? 0xa0d0ff : 0x6a4a2a);
                graphics.fillRect(toCameraX(particles[i * 6]), toCameraY(particles[i * 6 + 1]), 2, 2);
            }
        int pos = 1;
        // The player is always in standings, which is a re-sorted copy of drivers.
        while(standings[pos - 1] != drivers[0])
            pos++;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 14);
        String s = gameMode == 0 ? formatSeconds(raceClock) : "Time " + formatSeconds(car.timeLeft);
        // Race mode caps the shown lap at raceLaps; checkpoint mode shows the lap plus time left.
        drawString(font, graphics, "P" + pos + "/" + standings.length + " L" + (gameMode == 0 ? min(car.laps + 1, raceLaps) + "/" + raceLaps : String.valueOf(car.laps + 1)) + "  " + s, 88, 7, 3);
        // A 60-pixel bar, full when fuel equals fuelMax; it is hidden for cars with no fuel limit.
        if(car.fuelMax > 0) {
            graphics.setColor(0xff8000);
            graphics.fillRect(4, 212, 60 * car.fuel / car.fuelMax, 4);
        }
        // Phases 2 to 4 show 3, 2, 1; after that, any live message.
        if(racePhase < 5)
            drawString(font, graphics, String.valueOf(5 - racePhase), 88, 90, 3);
        else if(messageTimer > 0)
            drawString(font, graphics, message, 88, 90, 3);
        if(paused)
            drawString(font, graphics, "Paused", 88, 110, 3);
        if(flashTimer > 0) {
            graphics.setColor(flashColor);
            // A three-pixel border in the flash colour.
            for(int i = 0; i < 3; i++)
                graphics.drawRect(i, i, 175 - 2 * i, 219 - 2 * i);
        }
    }
}
