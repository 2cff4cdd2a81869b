import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] rgbBuffer;
    private static int bufferOffset;
    private static int bufferLength;
    private static boolean hasTransparency;
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static boolean paletteLoaded = false;
    private static byte[] readBuffer = new byte[4096];
    private static int readPos;
    private static boolean endOfStream;
    private static int bitCount;
    private static byte[] resourceData = new byte[28041];
    private static int[] resourceOffsets = new int[521];
    private static int frameCount = 0;
    private static int lastFrameTime = 0;
    private static int frameDelta = 0;
    private static int speed = 1;
    private static boolean[] keyFlags;
    private static int lastKey;
    private static byte[][] resourceBlocks;
    private static Player player;
    private static int currentTrack;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int keyState;
    private static int requestedSound = -1;
    private static int playingSound = -1;
    private static int scrollX;
    private static int scrollY;
    private static int frameTimer;
    private static int animTime;
    private static boolean needsRedraw;
    private static int blinkTime;
    private static int stateTimer;
    private static byte[] dataA;
    private static short[] codeShorts;
    private static byte savedVolume;
    private static boolean cursorHidden;
    private static boolean firstFrame = true;
    private static String[] strings = new String[405];
    private static int[] windowValues = new int[20];
    private static boolean[] stateFlags = new boolean[80];
    private static Graphics graphics;
    private static boolean inGameMenu;
    private static boolean menuStarted;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static boolean menuClosing;
    private static boolean autoKeyEnabled;
    private static boolean showingDialog;
    private static boolean splashReady;
    private static boolean gameInitialized;
    private static int currentItem;
    private static String message;
    private static int[] focusStack = new int[5];
    private static int[] cursorStack = new int[5];
    private static int[] menuItems = new int[9];
    private static int currentTab;
    private static int cursor;
    private static int itemCount;
    private static int mode;
    private static int lastState;
    private static int currentRow;
    private static int pending;
    private static int pendingReturn;
    private static int listIndex;
    private static int visibleLines;
    private static int dialogCursor;
    private static int cachedIndex;
    private static int lastLine;
    private static int optionMax;
    private static int listSize;
    private static int currentLine;
    private static byte[] levelData;
    private static String playerName;
    private static boolean bonusReady;
    private static String[] labels;
    private static int[] labelValues;
    private static int lastCell;
    private static int actionMode;
    private static int animTimer;
    private static int highlightIndex2;
    private static int currentLevel;
    private static int currentWorld;
    private static boolean curveDirty;
    private static int[] levelTable;
    private static int levelIndex;
    private static boolean scoresReady;
    private static boolean bigIconShown;

    public static void stopGame()
    {
        gameThread = null;
        stopMusic();
        loadOptions();
    }

    private static void exitApp()
    {
        midlet.destroyApp(false);
    }

    private static void restartMenu()
    {
        stopMusic();
        menuStarted = false;
        initScreen();
    }

    private static void initScreen()
    {
        if (autoKeyEnabled)
        {
            loadImages(1);
            loadStrings(1);
            loadSection(0);
            dataA[0] = 0;
            activateItem(9);
            // The splash path stops here. The normal menu is built once the splash is dismissed in
            // handleKeyInput.
            return;
        }
        menuClosing = false;
        currentTab = -1;

        if (inGameMenu)
        {
            // A pending return screen is used once and then cleared; without one the in-game menu
            // opens screen 2.
            if (pendingReturn != -1)
            {
                pushScreen(pendingReturn);
                pendingReturn = -1;
            }
            else
                pushScreen(2);
            stopMusic();
            return;
        }

        loadImages(2);
        loadStrings(2);
        loadSection(1);
        if (!gameInitialized)
        {
            // put entry 17 into the main menu right after entry 4
            final int anchorSlot = findItemIndex(0, 4);
            final short anchorOff = codeShorts[645];
            // This reads the entry in the slot after entry 4, at slot anchorSlot + 1.
            final short next = codeShorts[573 + (anchorOff + 4 + anchorSlot)];
            final int itemSlot = findItemIndex(0, next);
            final short menuOff = codeShorts[645];
            for (int c = codeShorts[573 + (menuOff + 2)] - 1; c > itemSlot; c--)
                codeShorts[573 + (menuOff + c + 3)] = codeShorts[573 + (menuOff + c + 2)];
            // The slots after itemSlot move right by one and 17 lands at itemSlot + 1. The slot
            // count at +2 is left as it is, so the old value of the final slot is overwritten. The
            // enclosing gameInitialized check keeps this insertion to a single run; a second run
            // would insert 17 again.
            codeShorts[573 + (menuOff + itemSlot + 3)] = (short) 17;

            if (!gameInitialized)
            {
                currentWorld = 0;
                animTimer = 0;
                highlightIndex2 = -1;
                playerName = strings[45];
                loadHeader();
                levelTable = readIntBlock(0, 2198, 300, null);
                labels = new String[5];
                labelValues = new int[5];
                resetScores();
                scoresReady = true;
                gameInitialized = true;
            }
        }
        pushScreen(0);
        // pending is pushed on top of the root screen and consumed, so it opens only once.
        if (pending != -1)
        {
            pushScreen(pending);
            pending = -1;
        }
    }

    private static boolean activateItem(final int item)
    {
        // Each item has four shorts starting at 658 + item * 4: type, value, state (0 selectable,
        // 2 hidden from menus) and a string index. off points at the value, so off + 2 is the
        // string index.
        final int off = (item << 2) + 1;
        final short arg = codeShorts[658 + off];

        // items that need confirmation open a dialog first
        if (!showingDialog && arg == 1)
        {
            showingDialog = true;
            currentItem = item;
            message = replaceArg(strings[5], strings[codeShorts[658 + off + 2]], 1);
            paginate(0, message, 115,
                    159 - fontHeight(0) - (mode == 5 ? 23 : 34), false);

            dialogCursor = 0;
            return false;
        }

        return true;
    }

    private static void handleItemAction(final int item, int arg)
    {
        final short type = codeShorts[658 + (item << 2)],
                value = codeShorts[658 + ((item << 2) + 1)];

        if (arg == 1 && item == 17)
            verifyAppUrl();

        if (type == 1 && arg == 1)
            pushScreen(value);
        if (type == 4 && arg == 1)
        {
            // Flips the option between 0 and 1.
            dataA[value] = (byte) (1 - dataA[value]);
            loadOptions();
            if (value == 0)
                stopMusic();
            if (value == 1 && dataA[1] != 0)
                vibrate(150);
            if (value == 2)
                updateLights();
        }
        if (type == 5)
        {
            // Action 1 passes 100, action 2 passes +1 and action 3 passes -1 to adjustVolume.
            if (arg == 1)
                adjustVolume(value, 100);
            if (arg == 2)
                adjustVolume(value, 1);
            if (arg == 3)
                adjustVolume(value, -1);
            if (value == 0 && dataA[value] == 0)
                stopMusic();
            loadOptions();
        }

        if (type == 2 && arg == 1)
        {
            if (activateItem(item))
            {
                final int id = item;
                if (item == 12)
                    menuClosing = true;

                if (id == 5)
                    exitApp();
                if (id == 14)
                    popScreen();
                if (id == 15)
                {
                    // showingDialog is still true here, so activateItem returns true for the
                    // stored item and its action runs instead of prompting again. The flag must be
                    // cleared only afterwards.
                    handleItemAction(currentItem, 1);
                    showingDialog = false;
                }
                if (id == 16)
                    showingDialog = false;

                if (id == 7)
                {
                    // cachedIndex is kept around the reset loop so that it survives the initScores
                    // calls.
                    final int old = cachedIndex;
                    for (int c = 0; c < 5; c++)
                        initScores(c);

                    cachedIndex = old;
                    lastCell = -1;
                    resetScores();
                }
                if (id == 9)
                {
                    dataA[3] = savedVolume;
                    // An empty saved volume becomes 32 so that turning sound back on is audible.
                    if (dataA[3] == 0)
                        dataA[3] = 32;
                    dataA[0] = 1; // sound

                    setVolume(dataA[3]);
                }
            }
        }

        if (type == 3 && arg == 1)
        {
            if (activateItem(item))
            {
                final int id = item;
                if (item == 13)
                {
                    menuClosing = true;
                    clearKeys();
                    bigIconShown = true;
                }
                if (id == 12)
                {
                    // levelTable holds three ints per level (300 ints, 100 levels). For example,
                    // an entry of 5 plays sound 2 + 5 - 4 = 3.
                    playSound(2 + levelTable[2 + levelIndex * 3] - 4, 128, 0);
                    menuClosing = true;
                }

                if (id >= 18 && id <= 22)
                {
                    dataA[5] = (byte) currentWorld;
                    dataA[6] = (byte) (id - 18);
                    highlightIndex2 = levelData[currentWorld * 5 + (id - 18)];
                    loadOptions();

                    // For example, world 2 with item 20 gives level 2 * 5 + 2 = 12.
                    levelIndex = currentWorld * 5 + id - 18;
                    resetState();
                    actionMode = 1;
                    menuClosing = true;
                    stopMusic();
                    curveDirty = false;
                }
                if (id >= 24 && id <= 28)
                {
                    dataA[7] = (byte) (id - 24);
                    loadOptions();

                    // The five items map to levels 0, 1, 2, 5 and 10.
                    switch (id - 24)
                    {
                    case 0:
                        levelIndex = 0;
                        break;
                    case 1:
                        levelIndex = 1;
                        break;
                    case 2:
                        levelIndex = 2;
                        break;
                    case 3:
                        levelIndex = 5;
                        break;
                    case 4:
                        levelIndex = 10;
                        break;
                    }
                    resetState();
                    actionMode = 2;
                    menuClosing = true;
                    stopMusic();
                    curveDirty = false;
                }
            }
        }
    }

    private static void handleKeyInput(final int keys)
    {
        if (menuClosing)
            return;

        if (showingDialog)
        {
            // While a dialog is open, this key confirms through item 15 and this one cancels
            // through item 16. No other handling runs.
            if (matchesKey(keys, 262162))
                handleItemAction(15, 1);
            if (matchesKey(keys, 13))
                handleItemAction(16, 1);

            if (matchesKey(keys, 131086) && --dialogCursor < 0)
                dialogCursor = 0;
            // Keeps dialogCursor at or below optionMax - 1.
            if (matchesKey(keys, 131088) && ++dialogCursor >= optionMax - 1)
                dialogCursor = optionMax - 1;
            return;
        }
        if (autoKeyEnabled)
        {
            // The splash ignores every key until splashReady is set.
            if (splashReady && matchesKey(keys, 327704))
            {
                autoKeyEnabled = false;
                unloadImages(1);
                clearStrings(1);
                unloadSection(0);
                initScreen();
                clearKeys();
            }
            return;
        }

        final int fid = focusStack[currentTab];
        if (mode == 5)
        {
            // on the world selection left/right switch worlds
            if (fid == 7)
            {
                if (matchesKey(keys, 131076))
                {
                    if (--currentWorld < 0)
                        currentWorld = 0;

                    updateLevelLocks();
                    // Returning here stops the world-switch key from also moving the menu cursor.
                    return;
                }
                else if (matchesKey(keys, 131078))
                {
                    if (++currentWorld >= 5)
                        currentWorld = 4;

                    updateLevelLocks();
                    return;
                }
            }
        }

        if (mode == 0 || mode == 5)
        {
            int step = 0;

            if (matchesKey(keys, 131086))
                step = -1;
            if (matchesKey(keys, 131088))
                step = 1;

            if (step != 0)
            {
                needsRedraw = true;
                blinkTime = animTime;

                // The menu cursor wraps at both ends, unlike the clamped dialog cursor.
                cursor += step;
                if (cursor < 0)
                    cursor = itemCount - 1;

                if (cursor >= itemCount)
                    cursor = 0;
            }
            final int item = menuItems[cursor];
            // Only selectable items (state 0) react. The three keys map to actions 1, 2 and 3.
            if (codeShorts[658 + ((item << 2) + 2)] == 0
                    && (matchesKey(keys, 262162) || matchesKey(keys, 131101)
                            || matchesKey(keys, 131103)))
            {
                int action = 1;
                if (!matchesKey(keys, 262162))
                {
                    if (matchesKey(keys, 131101))
                        action = 2;
                    else if (matchesKey(keys, 131103))
                        action = 3;
                }
                handleItemAction(item, action);
            }
        }
        else if (mode == 1)
        {
            if (fid == 6)
            {
                if (matchesKey(keys, 131088))
                {
                    if (currentLine < lastLine - 1)
                        scrollPage(2);
                }
                else if (matchesKey(keys, 131086))
                {
                    if (currentLine > 0)
                        scrollPage(4);
                }
                else if (!matchesKey(keys, 131101))
                {
                    if (matchesKey(keys, 13))
                        popScreen();
                    else if (matchesKey(keys, 262162))
                        verifyAppUrl();
                }
                return;
            }

            if (matchesKey(keys, 131088))
            {
                // shiftWindow works on currentLine, so listIndex is copied in and back, then
                // clamped to 0..listSize.
                currentLine = listIndex;
                shiftWindow(1);
                listIndex = currentLine;
            }
            if (matchesKey(keys, 131086))
            {
                currentLine = listIndex;
                shiftWindow(3);
                listIndex = currentLine;
            }
            if (listIndex > listSize)
                listIndex = listSize;
            if (listIndex < 0)
                listIndex = 0;
        }
        else if (mode == 2)
        {
            boolean up = false, down = false, left = false, right = false, back = false, select = false;
            if (matchesKey(keys, 131072))
                up = true;
            if (matchesKey(keys, 131074))
                down = true;
            if (matchesKey(keys, 131076))
                left = true;
            if (matchesKey(keys, 131078))
                right = true;
            if (matchesKey(keys, 13))
                back = true;
            if (matchesKey(keys, 262162))
                select = true;
            switch (fid)
            {
            case 5:
                // The level only changes when no vertical key is pressed; vertical keys scroll the
                // page instead.
                if (!up && !down)
                {
                    if (left)
                        currentLevel--;
                    if (currentLevel < 0)
                        currentLevel = 0;

                    if (right)
                        currentLevel++;
                    if (currentLevel >= 5)
                        currentLevel = 4;

                    showHighScores(currentLevel);

                    if (back)
                    {
                        dataA[7] = 0;
                        loadOptions();
                    }
                }
                else
                {
                    if (up)
                        scrollPage(4);

                    if (down)
                        scrollPage(2);
                }
                break;
            case 8:
                if (up)
                    shiftWindow(3);
                if (down)
                    shiftWindow(1);
                if (back && !bonusReady)
                {
                    handleItemAction(14, 1);
                    bonusReady = false;
                }
                if (select)
                {
                    // The bonus flag for the current stage is set only once. Later selects go on
                    // to pop the screen at level 24 or open screen 7.
                    if (bonusReady
                            && dataA[9 + headerLength() / 5 - 1] == 0)
                    {
                        dataA[9 + headerLength() / 5 - 1] = 1;
                        loadOptions();

                        showMessage(replaceArg(strings[72], strings[37
                                + headerLength() / 5 - 1], 1));
                    }
                    else
                    {
                        if (bonusReady && levelIndex == 24)
                            popScreen();
                        else
                            pushScreen(7);

                        bonusReady = false;
                    }
                }
                break;
            }
            // Leaving screen 5 puts the restored cursor on row 2.
            if (fid != 8 && back)
            {
                handleItemAction(14, 1);
                if (fid == 5)
                    cursor = 2;
            }

            if (matchesKey(keys, 131086) || matchesKey(keys, 131088))
            {
                needsRedraw = true;
                blinkTime = animTime;
            }
            return;
        }

        if (matchesKey(keys, 13))
        {
            // Back on the root screen uses item 12 inside the game and item 5 (exit) outside it;
            // deeper screens pop through item 14.
            if (currentTab == 0)
            {
                if (inGameMenu)
                    handleItemAction(12, 1);
                else
                    handleItemAction(5, 1);
            }
            else
                handleItemAction(14, 1);
        }
    }

    private static void setupScreen()
    {
        final int focus = focusStack[currentTab];
        // A screen record starts at 573 + codeShorts[645 + id] and holds mode, lastState, item
        // count, then the item ids.
        final short off = codeShorts[645 + focus];
        mode = codeShorts[573 + off];
        lastState = codeShorts[573 + (off + 1)];
        {
            itemCount = 0;
            currentRow = 0;

            int lineHeight = fontHeight(0);
            if (mode == 5)
                lineHeight = getRowSpacing();

            // The text area is 159 minus the font height, minus 23 in mode 5 and 34 otherwise. For
            // example, a font height of 12 in mode 0 gives (159 - 12 - 34) / 12 = 9 lines.
            visibleLines = (159 - fontHeight(0) - (mode == 5 ? 23 : 34))
                    / lineHeight;
            if (mode == 5)
                visibleLines = (159 - fontHeight(0) - (mode == 5 ? 23 : 34))
                        / getRowSpacing();
            else
                visibleLines = (159 - fontHeight(0) - (mode == 5 ? 23 : 34))
                        / fontHeight(0);
            if (mode == 0 || mode == 5)
            {
                int firstValid = -1;
                int start = 2 + 1, end = start
                        + codeShorts[573 + (off + start - 1)];
                for (int k = start; k < end; k++)
                {
                    final short id = codeShorts[573 + (off + k)];
                    // Empty slots (-1) and hidden items (state 2) never get a menu row.
                    if (id == -1 || codeShorts[658 + ((id << 2) + 2)] == 2)
                        continue;

                    menuItems[itemCount] = id;

                    if (firstValid == -1
                            && codeShorts[658 + ((id << 2) + 2)] == 0)
                        firstValid = itemCount;

                    itemCount++;
                }
                // A cursor restored from the stack, or reset to 0, may land on an item that is not
                // selectable. It then moves to the first selectable row, if there is one.
                if (codeShorts[658 + ((menuItems[cursor] << 2) + 2)] != 0
                        && firstValid > -1)
                    cursor = firstValid;
            }
            else if (mode == 1)
            {
                String page = "";

                final short kindA = codeShorts[573 + (off + 2)],
                        valueA = codeShorts[573 + (off + 2 + 1)];
                switch (kindA)
                {
                case 1:
                    page = strings[valueA];

                    if (focus == 3)
                        page += "\n\n" + strings[60];
                    break;
                case 2:
                    // Only values below 256 are turned into score text; any other value leaves the
                    // page empty.
                    if (valueA < 256)
                        page = getScoresText(valueA);
                    break;
                }

                paginate(0, page, 115, 159 - fontHeight(0)
                        - (mode == 5 ? 23 : 34), false);
                listIndex = 0;
                // The text page counts as a single item.
                itemCount++;
            }
            else if (mode == 2)
            {
                switch (focus)
                {
                case 5:
                    currentLevel = dataA[7];
                    showHighScores(currentLevel);
                    break;
                case 8:
                    startStage(headerLength() / 5);
                    break;
                }
            }

        }
        handleScreenEvent(focus);
    }

    private static void pushScreen(final int item)
    {
        // Saves the cursor of the screen being covered so that popScreen can restore it.
        // focusStack and cursorStack hold five levels, indexed by currentTab.
        if (currentTab >= 0)
            cursorStack[currentTab] = cursor;

        // currentTab is -1 before the root screen is pushed, so the root goes into slot 0.
        currentTab++;
        focusStack[currentTab] = item;
        cursor = 0;

        setupScreen();
    }

    private static void popScreen()
    {
        currentTab--;
        // Restores the cursor of the screen that comes back into view.
        cursor = cursorStack[currentTab];
        setupScreen();
    }

    private static int findItemIndex(final int section, final int value)
    {
        final int off = codeShorts[645 + section];
        for (int c = 0; c < codeShorts[573 + (off + 2)]; c++)
        {
            if (codeShorts[573 + (off + 3 + c)] == value)
                return c;
        }
        // -1 when the value is not among the section's items.
        return -1;
    }

    private static void verifyAppUrl()
    {
        final String url = midlet.getAppProperty("X-Mrg-GMG-URL");
        final boolean openedUrl = openUrl(url);
        // The app exits only when the URL was accepted for opening.
        if (openedUrl)
            exitApp();
    }

    private static void drawScrollArrows(final boolean up, final boolean down)
    {
        if (cursorHidden)
            return;

        // The subtraction binds before the shift, so size is (1 + fontHeight(1024)) >> 1. For
        // example, a height of 14 gives 15 >> 1 = 7, and cy = 160 - 7 - 1 = 152.
        final int size = 160 - (159 - fontHeight(1024)) >> 1,
                cx = 65, cy = 160 - size - 1;
        graphics.setColor(0x3b3e43);

        if (up)
            DirectUtils
                    .getDirectGraphics(graphics)
                    .fillTriangle(cx - size, cy - 1, cx, cy - size - 1, cx + size, cy - 1,
                            ((graphics.getColor() & 0x00FFFFFF) | 0xFF000000));
        if (down)
            DirectUtils
                    .getDirectGraphics(graphics)
                    .fillTriangle(cx - size, cy + 1, cx, cy + size + 1, cx + size,
                            cy + 1,
                            ((graphics.getColor() & 0x00FFFFFF) | 0xFF000000));
    }

    private static void drawSoftKeys(final int left, final int right)
    {
        if (cursorHidden)
            return;

        keyState = 0;

        // This reduces to white only on the root screen of a menu outside the game; every other
        // case uses blue.
        graphics.setColor(!inGameMenu && (menuStarted || !inGameMenu)
                && focusStack[currentTab] == 0 ? 0xffffff : 0x3d6fbf);

        if (left != -1)
            drawShadowedText(1024, strings[left], 2, 159 - fontHeight(1024), 20);
        if (right != -1)
            drawShadowedText(1024, strings[right],
                    126,
                    159 - fontHeight(1024), 24);
    }

}
