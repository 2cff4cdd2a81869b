import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static final int SIN_BITS = 9;
    private static final int SIN_SIZE = 1 << SIN_BITS;
    private static final int SIN_MASK = SIN_SIZE - 1;

    private static int[] colorBuffer;
    private static int bufferLength;
    private static int bodyHeight;
    private static boolean hasAlpha;

    private static byte[] TRNS_TYPE = "tRNS".getBytes();
    private static byte[] IENDChunkType = "IEND".getBytes();
    private static byte[] IDATChunkType = "IDAT".getBytes();

    private static byte[] buffer = new byte[4096];
    private static byte[] tileData = new byte[28041];

    private static int lineHeight;

    private static byte[] backupBuffer = new byte[28041];
    private static int backupOffset;

    private static Image[] images = new Image[521];

    private static int frameIndex = 0;
    private static int frameDelta = 0;

    private static int cursorRow = 0;

    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static int keyState;

    private static int clipX;
    private static int animTime;
    private static int accumulatedTime;
    private static int frameDelta2;
    private static int itemCount;
    private static int bestScore;
    private static int combo;
    private static int mapDepth;
    private static byte[] dataA;
    private static byte[] dataB;
    private static short[] codeShorts;
    private static int[] hitTable;
    private static boolean loaded;
    private static boolean flagI3;
    private static byte byteA15;
    private static boolean cursorHidden;
    private static int loadingDots;
    private static DataInputStream dataStream;
    private static boolean active = true;
    private static long idleTime = 0L;
    private static String[] strings = new String[405];
    private static boolean[] boolsC6 = new boolean[20];
    private static int keyQueueSize = 0;
    private static boolean busy2;
    private static boolean flagN2;
    private static boolean flagO2;
    private static boolean inGame;
    private static boolean flagQ2;
    public static boolean busy;
    private static boolean active2;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int cursorY;
    private static Object lock = new Object();
    private static boolean dirty;
    private static boolean flagT2;
    private static boolean autoKeyEnabled;
    private static boolean showingDialog;
    private static boolean flagW2;
    private static boolean flagX2;
    private static String message;
    private static int cursor;
    private static int mode;
    private static int lastState;
    private static int currentRow;
    private static int pending;
    private static int pendingReturn;

    private static int gameState;
    private static int rowTop;

    private static int cachedIndex;

    private static int savedAlign;
    private static int savedWidth;
    private static int savedHeight;
    private static int savedMaxWidth;
    private static String text;
    private static boolean flagY2;

    private static boolean exitRequested;

    private static short[][] tiles;
    private static int[] coords = new int[12];
    private static int activeLayer;
    private static short[] cellIndex;

    private static short[] cellItems;

    private static int animFrame;
    private static boolean flagC2;

    private static byte[] bytesM3;

    private static int[] intsK4;

    private static int[] curve;
    private static boolean bonusReady;
    private static int[] bounds;
    private static int cursorMin;
    private static int backgroundId;
    private static int levelId;
    private static int maxPieces;
    private static int choice;

    private static int lastCell;
    private static int[] intsO3;
    private static int pendingAction;
    private static short[] entryTable;
    private static int objectCount;
    private static final int CELL_WIDTH = 64;
    private static final int CELL_HEIGHT = 80;

    private static int[] hitTargets;

    private static int gameState2;
    private static int actionMode;
    private static int attempt;
    private static int lastDrop;
    private static int cameraX;
    private static int animProgress;
    private static int cols;
    private static int cameraY;
    private static int posY;
    private static int shakeX;
    private static int shakeY;
    private static int cooldown;
    private static int holdTime;
    private static int comboCount;
    private static int iconOffset;
    private static int slideFromX;
    private static int slideFromY;
    private static int highlightIndex;
    private static int lastX;
    private static int comboTimer;
    private static int lastItem;
    private static boolean exitPrompted;
    private static int introTimer;
    private static int physicsAccumulator;
    private static int phase;
    private static int[] curve2;
    private static int animTimer;
    private static boolean curveDirty;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;

    private static short[] sineTable;

    private static int[] intsW3;
    private static int pendingTicks;
    private static int clock;
    private static int levelIndex;
    private static boolean flagG2;
    private static int pauseTimer;
    private static boolean flagH2;
    private static boolean bigIconShown;

    public final void run()
    {
        loaded = false;

        cachedIndex = -1;

        flagN2 = true;

        try
        {
            // Reads 7 bytes, 786 shorts and 25 ints in order. An IOException stops reading and is
            // ignored, leaving unread entries at their defaults.
            openResourceAt("i", 0L);
            dataB = new byte[7];
            readFully(0, 7, dataB);
            codeShorts = new short[786];
            for (int i = 0; i < codeShorts.length; i++)
                codeShorts[i] = dataStream.readShort();
            hitTable = new int[25];
            for (int i = 0; i < hitTable.length; i++)
                hitTable[i] = dataStream.readInt();
            closeResource();
        } catch (IOException e)
        {
        }
        if (!loaded)
        {
            mapDepth = (int) System.currentTimeMillis();
            animTime = 0;
            itemCount = 0;
            bestScore = 0;
            resetTiming();
            // The stored options are used only if the record has exactly 14 bytes. Otherwise
            // defaults apply, with bytes 4..13 set to zero.
            if ((dataA = readRecord("ropt")) == null || dataA.length != 14)
            {
                dataA = new byte[14];
                for (int i = 0; i < dataA.length; i++)
                    dataA[i] = 0;
                dataA[0] = 1;
                dataA[1] = (1);
                dataA[2] = 1;
                dataA[3] = 0;
            }

            dataA[0] = 0;
            // byteA15 keeps the stored byte 3 before it is cleared for this session.
            byteA15 = dataA[3];

            dataA[3] = 0;
            autoKeyEnabled = true;
            pending = -1;
            flagW2 = false;
            flagX2 = false;
            lastState = -1;
            pendingReturn = -1;
            rowTop = -1;
            showingDialog = false;

            // fixed-point sine table built by a recurrence
            int i = 1, j;
            long f, v, nf;
            short[] SIN_N = new short[SIN_SIZE];
            // f and v are cos(0) and cos(s) scaled by 2^30, where s is one 512th of a turn.
            // 2147321946 equals 2·(2^30 - 80851).
            f = 1 << 30;
            v = (1 << 30) - 80851;
            // The table is sine with amplitude 1024 and 512 steps per turn: entry 128 is 1024,
            // entry 384 is -1024, and entries 0 and 256 are 0. Entry 256 is never written and
            // keeps its default 0.
            SIN_N[0x80] = 1024;
            SIN_N[0x81] = 1023;
            for (j = 2; j < 128; j++)
            {
                // Recurrence cos((n+1)s) = 2cos(s)·cos(ns) - cos((n-1)s). The product stays below
                // 2^62, and >>20 rescales 2^30 to 1024; v >> 20 gives the 1023 of entry 129.
                nf = v * 2147321946L;
                nf = (nf >> 30) - f;
                SIN_N[(0x80 + j) & SIN_MASK] = (short) (nf >> 20);
                f = v;
                v = nf;
            }
            // Mirrors entries 128..255 as negatives into 257..384. It must run before the next
            // loop, which reads 257..383.
            for (j = 127; j >= 0; j--)
                SIN_N[(128 * 3 - j) & SIN_MASK] = (short) -SIN_N[(0x80 + j)
                        & SIN_MASK];
            // Fills 385..511 and, through the mask, 0..127 with the negated entry half a turn
            // earlier.
            for (j = 255; j > 0; j--)
                SIN_N[(j + 3 * 128) & SIN_MASK] = (short) -SIN_N[(j + 0x80)
                        & SIN_MASK];
            sineTable = SIN_N;

            choice = -1;
            lastCell = -1;

            flagG2 = false;
            clock = 0;
            pendingTicks = 0;
            levelIndex = 0;
            animFrame = 0;
            introTimer = 0;
            physicsAccumulator = 0;
            phase = 0;
            curve2 = new int[500];
            // Creates 125 records of four ints. x is a multiple of 1024 below 131072 and y starts
            // at -49152. For i in 0..4999 the third value runs from 9000 down to 4002.
            for (j = 0; j < 125; j++)
            {
                curve2[j << 2] = randomPositive() % 128 << 10;
                curve2[(j << 2) + 1] = -49152;
                i = randomPositive() % 10000 >> 1;
                curve2[(j << 2) + 2] = 9000 - i * i / 5000;
                curve2[(j << 2) + 3] = 0;
            }
            // Record 0 is pinned at x 65536, y -60416 and third value 9023.
            curve2[0] = 65536;
            curve2[1] -= 11264;
            curve2[2] = 9023;
            initParticles();
            intsK4 = null;
            bytesM3 = null;
            animTimer = 0;
            curveDirty = false;
            flagC2 = false;
            bonusReady = false;

            loadStrings(0);
            loaded = true;
            loadImages(0);
            flagI3 = true;
        }

        flagO2 = false;
        inGame = false;
        flagQ2 = false;
        active2 = false;
        exitRequested = false;
        cursorHidden = false;

        busy = false;

        initScreen();

        clearKeys();
        while (gameThread != null)
        {
            dirty = false;

            // While busy is set, the loop sleeps in 100 ms steps; clearing gameThread ends the
            // thread from inside this wait as well.
            while (busy)
            {
                try
                {
                    Thread.sleep(100);
                } catch (Exception e)
                {
                }
                if (gameThread == null)
                    return;
            }

            updateTiming();
            // updateLights runs at most once per 3000 units of itemCount.
            if (itemCount - idleTime >= 3000L)
            {
                updateLights();
                idleTime = itemCount;
            }

            processKeys();
            if (gameThread == null)
                return;

            if (exitRequested)
                active2 = true;
            else if (inGame)
            {
                // Fixed-step simulation: frame time accumulates and is spent in steps of 30. A
                // 95-unit frame runs three steps and carries 5 over.
                pendingTicks += frameDelta2;
                while (pendingTicks >= 30)
                {
                    if (gameState2 == 2)
                    {
                        int hacc = 30;
                        int acc = 0;
                        int wacc = 0;
                        // steering from the held keys
                        if (isKeyDown(131078))
                            acc -= 360;
                        if (isKeyDown(131076))
                            acc += 360;
                        if (isKeyDown(131072))
                            wacc += 360;
                        if (isKeyDown(131074))
                            wacc -= 360;
                        if (isKeyDown(71))
                        {
                            acc -= 320;
                            wacc += 320;
                        }
                        if (isKeyDown(69))
                        {
                            acc += 320;
                            wacc += 320;
                        }
                        if (isKeyDown(77))
                        {
                            acc -= 320;
                            wacc -= 320;
                        }
                        if (isKeyDown(75))
                        {
                            acc += 320;
                            wacc -= 320;
                        }
                        if (acc > 360)
                            acc = 360;
                        else if (acc < -360)
                            acc = -360;
                        if (wacc > 360)
                            wacc = 360;
                        else if (wacc < -360)
                            wacc = -360;
                        shakeX += acc;
                        shakeY += wacc;
                        // Speeds below 4 in magnitude snap to zero, so damping comes to rest
                        // instead of creeping.
                        if (shakeX * shakeX < 4 * 4)
                            shakeX = 0;
                        if (shakeY * shakeY < 4 * 4)
                            shakeY = 0;
                        // With no input on an axis, or input against the motion, speed is
                        // multiplied by 700/1024; 1000 becomes 683.
                        if (acc == 0 || acc * shakeX < 0)
                            shakeX = shakeX * 700 >> 10;
                        if (wacc == 0 || wacc * shakeY < 0)
                            shakeY = shakeY * 700 >> 10;
                        if (shakeX < -10000)
                            shakeX = -10000;
                        else if (shakeX > 10000)
                            shakeX = 10000;
                        if (shakeY < -10000)
                            shakeY = -10000;
                        else if (shakeY > 10000)
                            shakeY = 10000;
                        // Positions move by half the speed per step. The limits 0..409600 and
                        // 0..307200 zero the speed on contact.
                        cameraY += shakeX * 400 / 800;
                        posY += shakeY * 300 / 600;
                        // Both timers floor at 0. When holdTime runs out, the combo count resets.
                        if ((cooldown -= hacc) < 0)
                            cooldown = 0;
                        if ((holdTime -= hacc) < 0)
                        {
                            holdTime = 0;
                            comboCount = 0;
                        }
                        if (cameraY < 0)
                        {
                            cameraY = 0;
                            shakeX = 0;
                        }
                        if (cameraY > 409600)
                        {
                            cameraY = 409600;
                            shakeX = 0;
                        }
                        if (posY < 0)
                        {
                            posY = 0;
                            shakeY = 0;
                        }
                        if (posY > 307200)
                        {
                            posY = 307200;
                            shakeY = 0;
                        }
                        // cameraX gains 30 per step in states 2 and 5, matching simulated time.
                        cameraX += hacc;
                    } else if (gameState2 == 5)
                    {
                        cameraX += 30;
                    }

                    // The sign of pauseTimer selects which action is pending and its magnitude is
                    // the start time. Either action fires once accumulatedTime passes that time by
                    // more than 1300; 0 means nothing is pending.
                    if (pauseTimer != 0)
                        if (pauseTimer > 0 && accumulatedTime > pauseTimer + 1300)
                        {
                            // Round limit: in actionMode 1 it is 10 + levelIndex capped at 15, so
                            // levelIndex 2 gives 12 and 5 or more gives 15. Otherwise it is
                            // maxPieces.
                            int i = (actionMode == 1) ? (levelIndex < 5 ? (10 + levelIndex)
                                    : 15)
                                    : maxPieces;
                            comboTimer = reverseLookup(0);
                            lastItem = highlightIndex;
                            while ((highlightIndex = randomPositive() % 10) == lastItem) ;
                            lastX = accumulatedTime;
                            // The final attempt gets -1 instead of a new item. When attempt
                            // reaches the limit, the screen switches to 3.
                            if (attempt >= i - 1)
                            {
                                int slot = 0;
                                hitTargets[slot] = -1;
                                for (int k = slot; k < 0; k++)
                                    hitTargets[k] = hitTargets[k + 1];
                                hitTargets[0] = -1;
                            } else
                                hitTargets[0] = pickPoolItem();
                            attempt++;
                            lastDrop = clock;
                            if (attempt == i)
                                setScreen(3);
                            pauseTimer = 0;
                        } else if (pauseTimer < 0
                                && -accumulatedTime < pauseTimer - 1300)
                        {
                            cols++;
                            // The prompt shows while option byte 8 is 0, or once per level start
                            // on level 0 in actionMode 1. flagH2 is cleared whenever a level is
                            // built.
                            if (dataA[8] == 0
                                    || (!flagH2 && levelIndex == 0 && actionMode == 1))
                            {
                                flagH2 = true;
                                dataA[8] = 1;
                                loadOptions();
                                showPrompt(strings[98], null, strings[89]);
                            }
                            pauseTimer = 0;
                        }

                    updateParticles();

                    pendingTicks -= 30;
                    clock += 30;

                    // In actionMode 1 the level ends at cameraX 300000, lowered by 30000 for each
                    // full five levels; levelIndex 5..9 ends at 270000.
                    if (actionMode == 1
                            && (gameState2 == 2 || gameState2 == 5)
                            && (cameraX >= 300000 - (levelIndex / 5) * 30000))
                        setScreen(3);
                }

                animProgress += frameDelta2;

                boolean leave;
                // Leaving happens only when bigIconShown is set. Otherwise this frame only
                // requests a repaint.
                if (bigIconShown)
                    leave = true;
                else
                {
                    active2 = true;
                    leave = false;
                }

                if (leave)
                {
                    if (gameThread == null)
                        return;

                    // Drops everything built at level start, so the next start rebuilds it.
                    hitTargets = null;
                    intsO3 = null;

                    cellIndex = null;
                    cellItems = null;
                    bounds = null;
                    unloadImages(levelId);
                    tiles[1] = null;
                    entryTable = null;
                    releaseParticles();

                    resetTiming();

                    flagO2 = false;
                    inGame = false;

                    active2 = false;
                    initScreen();
                    clearKeys();
                }
            } else
            {
                boolean start = false;
                if (autoKeyEnabled)
                {
                    if (!flagW2 && !showingDialog)
                    {
                        loadSection(0);
                        playSound(0, 128, 1);
                        flagW2 = true;
                    }
                    active2 = true;
                } else
                {
                    if (flagT2)
                    {
                        start = true;
                    } else
                    {
                        // Scrolls so the cursor stays within the gameState visible rows. With
                        // cursor 7 and gameState 5, currentRow ends between 3 and 7.
                        while (currentRow > cursor)
                            currentRow--;
                        while (currentRow + gameState <= cursor)
                            currentRow++;

                        if (mode != 0 && mode != 5)
                        {
                            rowTop = -1;
                        } else
                        {
                            int ms = fontHeight(0);
                            if (mode == 5)
                                ms = getRowSpacing();
                            // The highlight top is 23 in mode 5 and 34 in mode 0, plus one row
                            // spacing per row below currentRow. -1 means no highlight, which also
                            // applies while a dialog shows.
                            rowTop = (mode == 5 ? 23 : 34)
                                    + (cursor - currentRow) * ms;
                        }

                        if (showingDialog)
                            rowTop = -1;

                        active2 = true;
                    }
                }

                if (start)
                {
                    if (gameThread == null)
                        return;

                    active2 = false;
                    inGame = true;
                    // The level is built once per flagO2, which is cleared on leaving.
                    if (!flagO2)
                    {
                        unloadImages(2);
                        clearStrings(2);
                        unloadSection(1);

                        message = null;
                        resetTiming();
                        flagO2 = true;
                        if (intsK4 != null)
                        {
                            intsK4 = null;
                            curve = null;
                            tiles[0] = null;
                        }
                        tiles[2] = null;
                        loadStrings(3);
                        loadImages(3);

                        loadSection(2);
                        // entry table stored as big-endian shorts
                        short[] table = new short[1068];
                        // 2136 bytes become 1068 big-endian shorts, read as 356 records of three.
                        // The last short sets how many slots intsO3 gets, filled as 0, 1, 2 and so
                        // on.
                        byte[] raw = readResource(0, 62, 2136, (byte[]) null);
                        for (int i = 0; i < 2136; i += 2)
                            table[i >> 1] = (short) (((raw[i] & 0xff) << 8) + (raw[i + 1] & 0xff));
                        entryTable = table;

                        objectCount = entryTable.length / 3;
                        intsO3 = new int[pendingAction = entryTable[entryTable.length - 1]];
                        for (int i = 0; i < intsO3.length; i++)
                            intsO3[i] = i;
                        pendingAction = entryTable[entryTable.length - 1];

                        int phase2 = levelIndex;
                        loadChunk(1, 6264);
                        // intsW3 holds three ints per level: layer id, cursorMin and the image set
                        // to load.
                        backgroundId = intsW3[3 * phase2];
                        cursorMin = intsW3[3 * phase2 + 1];
                        loadImages(levelId = intsW3[3 * phase2 + 2]);

                        pendingAction = 0;

                        bounds = new int[5 * objectCount];
                        for (int i = 0; i < 5 * objectCount; i += 5)
                            bounds[i + 4] = (-1);

                        collectSprites();
                        {
                            // sort the layer's entries into a grid of cells:
                            // the first pass counts per cell, the second fills the lists
                            int layer = backgroundId;
                            // The bits of the layer id from 13 up pick the tiles array, and the
                            // low 13 bits index its header. The header gives stride, then two
                            // skipped shorts, then width and height. These are rounded up to 64×80
                            // cells, so 200 px wide gives 4 columns.
                            short[] nk = tiles[layer >>> 13];
                            short[] buf2 = null;
                            cellItems = new short[1000];
                            for (int eb = 0; eb < 2; eb++)
                            {
                                int len = nk[1 + (layer & 8191)];
                                short stride = nk[len++];
                                len += 2;
                                int width = (nk[len++] + CELL_WIDTH - 1)
                                        / CELL_WIDTH;
                                int height = (nk[len++] + CELL_HEIGHT - 1)
                                        / CELL_HEIGHT;
                                if (eb == 0)
                                    buf2 = new short[width * height];
                                else
                                {
                                    // Turns per-cell counts into start offsets after a header of
                                    // width*height+1 shorts. grown[c + 1] is then the write cursor
                                    // of cell c, and after the fill it holds the end of c, so cell
                                    // c's entries lie from grown[c] up to grown[c + 1]. For
                                    // example, counts 3 and 1 give a header of [3, 3, 6] before
                                    // filling and [3, 6, 7] after.
                                    int pos = width * height + 1;
                                    for (int x = 0; x < width * height; x++)
                                    {
                                        short count = buf2[x];
                                        buf2[x] = (short) pos;
                                        pos += count;
                                    }
                                    short[] grown = new short[pos];
                                    grown[0] = buf2[0];
                                    for (int x = 0; x < width * height; x++)
                                        grown[x + 1] = buf2[x];
                                    buf2 = grown;
                                }
                                while (true)
                                {
                                    int idx = len++;
                                    int i;
                                    // A zero type word ends the list. The low 8 bits give the
                                    // coordinate count and bits 8..13 the kind. When stride is
                                    // above 1 a flag word follows, and each set bit makes that
                                    // coordinate's read position advance by stride instead of 1.
                                    if ((i = nk[idx] & 0x3fff) == 0)
                                        break;
                                    int flags = stride > 1 ? (int) nk[len++] : 0;
                                    int count = i & 255;
                                    for (int n = 0; n < count; n++)
                                    {
                                        coords[n] = nk[len];
                                        len += (flags & 1) == 0 ? (short) 1 : stride;
                                        flags >>= 1;
                                    }
                                    int x = coords[0];
                                    int y = coords[1];
                                    int w;
                                    int h;
                                    switch (i >> 8)
                                    {
                                    case 0:
                                        // Kind 0 centres an image on its point. coords[2] packs
                                        // the image index above 3 transform bits, and transforms
                                        // 1, 3, 6 and 7 swap width and height. Entries with -1 are
                                        // skipped.
                                        if (coords[2] != -1)
                                        {
                                            w = getImageWidth(coords[2] >> 3);
                                            h = getImageHeight(coords[2] >> 3);
                                            if (((1 << (coords[2] & 7)) & 0xca) != 0)
                                            {
                                                int swap = w;
                                                w = h;
                                                h = swap;
                                            }
                                            x -= w >> 1;
                                            y -= h >> 1;
                                            break;
                                        }
                                        continue;
                                    case 1:
                                    case 2:
                                        w = coords[3];
                                        h = coords[4];
                                        break;
                                    // Any other kind covers the whole layer.
                                    default:
                                        x = 0;
                                        y = 0;
                                        w = width * CELL_WIDTH;
                                        h = height * CELL_HEIGHT;
                                        break;
                                    }
                                    int right = x + w;
                                    int bottom = y + h;
                                    // Entries reaching outside the layer are skipped. Both passes
                                    // skip the same ones, so the counts match the writes.
                                    if (x < 0
                                            || y < 0
                                            || right > nk[nk[1 + (layer & 8191)] + 3]
                                            || bottom > nk[nk[1 + (layer & 8191)] + 4])
                                        continue;
                                    int col0 = x / CELL_WIDTH;
                                    int row0 = y / CELL_HEIGHT;
                                    int col1 = (right + CELL_WIDTH - 1)
                                            / CELL_WIDTH;
                                    int row1 = (bottom + CELL_HEIGHT - 1)
                                            / CELL_HEIGHT;
                                    for (int row = row0; row < row1; row++)
                                    {
                                        // Only every third row and column of an entry's span is
                                        // registered, plus the last one; a span over columns 0..4
                                        // lands in columns 0, 3 and 4. A cell need not list every
                                        // entry that covers it.
                                        if ((row - row0) % 3 != 0 && row != row1 - 1)
                                            continue;
                                        for (int col = col0; col < col1; col++)
                                        {
                                            if ((col - col0) % 3 != 0
                                                    && col != col1 - 1)
                                                continue;
                                            // Pass 0 counts. Pass 1 stores idx, the position of
                                            // the entry's type word in nk, at the cell's cursor
                                            // and advances the cursor.
                                            if (eb == 0)
                                                buf2[row * width + col]++;
                                            else
                                                buf2[buf2[row * width + col + 1]++] = (short) idx;
                                        }
                                    }
                                }
                            }
                            // activeLayer holds the layer id plus one.
                            activeLayer = layer + 1;
                            cellIndex = buf2;
                        }

                        hitTargets = new int[1];

                        resetLayout();
                        resetView();

                        iconOffset = 0;
                        slideFromX = 0;
                        slideFromY = 0;
                        lastX = -250;
                        comboTimer = -1;
                        lastItem = -1;

                        initParticles();

                        int k = -1;
                        for (int i = 0; i < objectCount; i++)
                            if (lookupValue(bounds[i * 5 + 4]) == 0)
                            {
                                k = i;
                                break;
                            }
                        // Builds a box around the first object whose slot 4 looks up to 0,
                        // enlarged by half and kept centred. Width 40 at x 100 becomes width 60 at
                        // x 90.
                        if (k != -1)
                        {
                            boxW = bounds[k * 5 + 2] - bounds[k * 5];
                            boxH = bounds[k * 5 + 3] - bounds[k * 5 + 1];
                            boxX = bounds[k * 5];
                            boxY = bounds[k * 5 + 1];
                            boxX -= boxW >> 2;
                            boxY -= boxH >> 2;
                            boxW += boxW >> 1;
                            boxH += boxH >> 1;
                        }

                        setScreen(1);
                        bigIconShown = false;
                        clock = 0;
                        pauseTimer = 0;
                        lastDrop = 0;
                        flagH2 = false;
                        exitPrompted = false;

                        choice = -1;
                        highlightIndex = randomPositive() % 10;

                        // The sound follows the image set; set 4 plays sound 2.
                        playSound(2 + (intsW3[3 * levelIndex + 2] - 4), 128, 0);
                    } else if (text != null)
                    {
                        layoutLines(savedAlign, savedWidth, text, savedHeight,
                                savedMaxWidth, false, flagY2);
                    }

                    clearKeys();
                }
            }

            if (gameThread == null)
                return;

            if (active2)
            {
                instance.requestRepaint();
                // Yields until flagN2 is set and busy2 stays false across a yield. busy2 is
                // cleared before each yield, so setting it elsewhere forces another round.
                do
                {
                    busy2 = false;
                    try
                    {
                        Thread.yield();
                    } catch (Exception e)
                    {
                    }
                } while (!flagN2 || busy2);
                active2 = false;
            } else if (gameThread == null)
                return;
            else
                try
                {
                    Thread.yield();
                } catch (Exception e)
                {
                }

            // Out of game, a pass that set dirty waits on lock for up to 10 s, but only if cursorY
            // is more than 10 s old. An interrupted wait stamps cursorY, which skips the wait for
            // the next 10 s.
            if (!inGame & dirty & cursorY + 10000 < (int) System.currentTimeMillis())
                synchronized (lock)
                {
                    try
                    {
                        lock.wait(10000);
                    } catch (Exception e)
                    {
                        cursorY = (int) System.currentTimeMillis();
                    }
                }

        }
    }

}
