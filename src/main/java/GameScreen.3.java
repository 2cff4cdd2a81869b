import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] valueTable;
    private static int mainMode;
    private static byte[] page1 = new byte[28041];
    private static boolean optionFlag;
    private static int frameCount;
    private static byte[] page21 = new byte[28041];
    private static Image[] sprites = new Image[521];
    private static int animFrame = 0;
    private static int animTimer = 0;
    private static int animStep = 0;
    private static int animSpeed = 1;
    private static boolean[] unlockedFlags;
    private static int unlockedCount;
    private static byte[][] resourceData;
    private static int resourceCount;
    /**
     * These are the proportional face, bold style and small size.
     */
    private static Font font = Font.getFont(64, 1, 8);
    private static int paintIndex = -1;
    private static int cameraX;
    private static int cameraY;
    private static int targetX;
    private static int currentTime;
    private static int targetY;
    private static boolean textDeleted;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static int boardSize;
    private static byte[] gameFlags;
    private static short[] key_codes;
    private static int[] levelScores;
    private static boolean showLoading;
    private static int loadingDots;
    private static String[] texts = new String[405];
    /**
     * key_store and keyDownQueue are parallel: the code of each queued event and whether it was a
     * press.
     */
    private static int[] key_store = new int[20];
    private static boolean[] keyStatus = new boolean[80];
    private static boolean[] keyDownQueue = new boolean[20];
    private static int itemNumCol = 0;
    private static boolean data;
    private static Graphics graphics;
    private static boolean requestPaint = false;
    private static boolean canPaint;
    private static boolean inGame;
    private static boolean isLoading;
    private static boolean redrawAll;
    private static GameMIDlet mid;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object mutex = new Object();
    private static int tickCount;
    private static int[] timers = new int[5];
    private static int menuSelection;
    private static int returnScreen;
    private static int subState;
    private static String[] menuItems;
    private static short[] itemIds = new short[100];
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int textAreaX;
    private static int textAreaY;
    private static int textLineStart;
    private static int textLineCount;
    static String inputStr;
    private static String inputTitle;
    private static boolean textInput;
    private static int inputMaxLength;
    private static int lastDigit;
    private static int lastCurTime;
    private static int charIndex;
    private static byte[] keyCharOffsets;
    private static byte[] keyChars;
    private static boolean inputDone;
    private static int inputMode;
    private static int backgroundId;
    private static int roundIndex;
    private static int gameState;
    private static int prevState;
    private static int viewMode;
    private static int attempts;
    private static int score;
    private static int stateTime;
    private static int continues;
    private static String dialogTitle;
    private static String dialogSubtitle;
    private static int doubleTapCooldown;
    private static int tapWindow;
    private static int tapCount;
    private static int selection;
    private static boolean continueUsed;
    private static int[] levelData;
    private static int level;
    private static int pendingAction;
    private static boolean helpShown;
    private static boolean quitRequested;

    /**
     * Only the first "%num" is replaced, and exactly two characters are skipped, so the
     * placeholder is "%" followed by one digit. For example, "Lv %1" with "3" and 1 gives "Lv 3".
     * Text without the placeholder comes back unchanged.
     */
    private static String substitute(String s, String subst, int num) {
        int chk;
        if ((chk = s.indexOf("%" + num)) == -1) {
            return s;
        }

        String result;
        result = s.substring(0, chk) + subst +
            s.substring(chk + 2, s.length());
        return result;
    }

    private static void initKeyStatus() {
        itemNumCol = 0;

        for (int c = 0; c < 80; c ++) {
            keyStatus[c] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        // The millisecond time is truncated to int. This only stays meaningful for differences
        // between nearby readings.
        lastKeyTime = (int) System.currentTimeMillis();

        synchronized (mutex) {
            // This wakes any thread waiting on mutex, so a key press ends an idle wait at once.
            // Releases do not do this.
            mutex.notifyAll();
        }

        // Codes from -20 to 59 are kept and shifted by 20 into the 0..79 range of keyStatus. For
        // example, key code -6 is stored as 14. Anything outside that range is dropped before it
        // touches the queue.
        if (keyCode + 20 >= 80 | keyCode < -20) {
            return;
        }

        data = true;
        // The queue holds 20 slots, but it is cleared once 19 events are waiting. That throws away
        // the unprocessed events and every held key, so a burst of input between ticks resets all
        // key state.
        if (itemNumCol >= 19) {
            initKeyStatus();
        }
        keyCode += 20;
        key_store[itemNumCol] = keyCode;
        keyDownQueue[itemNumCol] = true;
        itemNumCol += 1;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 20 >= 80 | keyCode < -20) {
            return;
        }

        data = true;
        if (itemNumCol >= 19) {
            initKeyStatus();
        }
        keyCode += 20;
        key_store[itemNumCol] = keyCode;
        keyDownQueue[itemNumCol] = false;
        itemNumCol += 1;
    }

    private static void cleanKeyStatus() {
        int c;
        int key;

        for (c = 0; c < itemNumCol; c ++) {
            key = key_store[c];
            if (keyDownQueue[c]) {
                keyStatus[key] = true;
                if (textInput) {
                    if (isKeyMatch(key, 16)) {
                        lastDigit = -1;
                    } else {
                        int inputInt;

                        // Stored codes carry the +20 shift, so 68 is the digit 0 key (code 48).
                        // For example, the 5 key (53) is stored as 73 and gives the digit 5. Any
                        // other key yields -1.
                        inputInt = key - 68;
                        if (inputInt < 0 || inputInt > 9) {
                            inputInt = -1;
                        }

                        if (inputInt != -1) {
                            if (inputMode == 1) {
                                // digits only
                                if (inputStr.length() == inputMaxLength)
                                    inputStr = inputStr.substring(0, inputStr.length() - 1);
                                inputStr += inputInt;
                            } else if (lastDigit == inputInt
                                 && currentTime - lastCurTime < 1000) {
                                // same key again in time: cycle through its letters
                                if (++charIndex == keyCharOffsets[inputInt + 1] - keyCharOffsets[inputInt]) {
                                    charIndex = 0;
                                }
                                if (inputStr.length() > 0) {
                                    inputStr = inputStr.substring(0, inputStr.length() - 1);
                                }
                                inputStr += (char) keyChars[keyCharOffsets[inputInt] + charIndex];
                            } else if (lastDigit != inputInt || currentTime - lastCurTime >= 1000) {
                                charIndex = 0;
                                // When the text is already at inputMaxLength, a new character
                                // overwrites the last one rather than being refused.
                                if (inputStr.length() == inputMaxLength)
                                    inputStr = inputStr.substring(0, inputStr.length() - 1);
                                inputStr += (char) keyChars[keyCharOffsets[inputInt] + charIndex];
                            }
                            lastCurTime = currentTime;
                            lastDigit = inputInt;
                        } else if (isKeyMatch(key, 262162)) {
                            inputDone = true;
                        } else if (isKeyMatch(key, 13)) {
                            if (inputStr.length() > 0) {
                                inputStr = inputStr.substring(0, inputStr.length() - 1);
                                charIndex = 0;
                                textDeleted = true;
                            }
                            lastCurTime = currentTime;
                            lastDigit = -1;
                        }
                    }
                    // Only a lone first character is upper-cased. Later characters keep the case
                    // given by keyChars.
                    if (inputMode == 3 && inputStr.length() == 1)
                        inputStr = inputStr.toUpperCase();
                }

                else if (!inGame) { handleKeyInput(key); }

                else {
                    if (gameState == 5) {
                        if (isKeyMatch(key, 262162)) {
                            setState(2);
                            // A continue is used up only on the first confirm, no matter how often
                            // this state is re-entered until continueUsed is cleared.
                            if (!continueUsed) {
                                continues--;
                                continueUsed = true;
                            }
                            continue;
                        }
                        boolean moved = false;
                        if (isKeyMatch(key, 131078)) {
                            selection++;
                            moved = true;
                        }
                        if (isKeyMatch(key, 131076)) {
                            selection--;
                            moved = true;
                        }
                        if (selection < 0) {
                            selection = 0;
                        }
                        // Clamping runs after the lower bound. If getOptionCount() is 0, selection
                        // ends at -1.
                        if (selection > getOptionCount() - 1) {
                            selection = getOptionCount() - 1;
                        }
                        if (moved) {
                            continue;
                        }
                    } else if (gameState != 2) {
                        if (isKeyMatch(key, 131088)) {
                            scrollList(1);
                            continue;
                        }
                        if (isKeyMatch(key, 131086)) {
                            scrollList(3);
                            continue;
                        }
                        // The retry offer needs 300000 points on levels 0-4 and 270000 on levels
                        // 5-9, because level/5 is integer division. It also needs fewer than
                        // 5+level attempts below level 5, and fewer than 10 from then on. For
                        // example, level 2 allows 7.
                        if (gameState == 3 && score >= 300000 - level / 5 * 30000
                                && attempts < (level < 5 ? 5 + level : 10)) {
                            if (isKeyMatch(key, 262162)) {
                                roundIndex = 0;
                                resetRound();
                                resetBoard();
                                resetPlayer();
                                resetEffects();
                                setState(1);
                                // levelData holds three ints per level. The third selects the
                                // sound, offset so that a value of 4 plays sound 2.
                                playSound(2 + (levelData[level * 3 + 2] - 4), 128, 0);
                                continue;
                            }
                            if (isKeyMatch(key, 13)) {
                                returnScreen = 7;
                                initKeyStatus();
                                quitRequested = true;
                            }
                            // While the retry offer is shown, every other key is swallowed here.
                            continue;
                        }
                        if (isKeyMatch(key, 262162)) {
                            if (gameState == 3) {
                                initKeyStatus();
                                quitRequested = true;
                                continue;
                            }
                            if (gameState == 6) {
                                setState(prevState);
                                continue;
                            }
                            // On the first level, with no previous state, confirming re-enters
                            // state 1 instead of advancing.
                            if (gameState == 1 && prevState == 0 && level == 0) {
                                setState(1);
                                continue;
                            }
                            setState(gameState + 1);
                            continue;
                        }
                    } else if (gameState == 2) {
                        // A press only counts while no action is pending, the board is not busy,
                        // and 500 ms have passed since leaving the pause state.
                        if (isKeyMatch(key, 131084) && doubleTapCooldown <= 0 && pendingAction == 0
                                && gameState != 5 && (prevState != 5 || stateTime >= 500) && !isBusy()) {
                            // tapWindow is reopened to 500 on every press. Only a press made while
                            // it is still open raises tapCount. Two such presses trigger the
                            // vibration and a 3000 cooldown.
                            if (tapWindow > 0) {
                                tapCount++;
                            }
                            if (tapCount >= 2) {
                                doubleTapCooldown = 3000;
                                vibrate(50);
                            }
                            tapWindow = 500;
                        }
                        if (isKeyMatch(key, 14)) {
                            if (pendingAction == 0) {
                                // With no continues left and none spent in this round, a dialog is
                                // shown instead of the pause state.
                                if (continues <= 0 && !continueUsed) {
                                    showDialog(texts[99], null, texts[90]);
                                    continue;
                                }
                                setState(5);
                            }
                            continue;
                        }
                    }
                    // Every branch above that ends in continue skips this menu key check for that
                    // event.
                    if (isKeyMatch(key, 131094)) {
                        openMenu();
                        initKeyStatus();
                    }
                }
            } else if (keyStatus[key]) {
                keyStatus[key] = false;
            }
        }

        // Events are applied in arrival order, and the queue is emptied in one go. A press and a
        // release of the same key in one tick therefore leave it released.
        itemNumCol = 0;
    }

    /**
     * A key id below 65536 is a single code; otherwise the high 16 bits give the
     * number of alternative codes and the low 16 bits their offset in key_codes.
     */
    private static boolean isKeyDown(int keyId) {
        // Single codes of 80 or more are never reported as down.
        if (keyId < 65536) {
            if (keyId < 80) {
                return keyStatus[keyId];
            }
        } else {
            for (int c = 0; c < keyId >> 16; c++) {
                short code;
                // Alternative codes of 80 or more are skipped rather than indexing past keyStatus.
                if ((code = key_codes[(keyId & 0xffff) + c]) < 80 && keyStatus[code]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isKeyMatch(int keyCode, int keyId) {
        if (keyId < 65536) {
            if (keyCode == keyId) {
                return true;
            }
            return false;
        }
        for (int c = 0; c < keyId >> 16; c++) {
            if (key_codes[(keyId & 0xffff) + c] == keyCode) {
                return true;
            }
        }
        return false;
    }

    private void repaintNow() {
        // paint() sets canPaint back to true only when it finishes. This gives paintLoading a way
        // to wait for a completed frame.
        canPaint = false;
        requestPaint = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics gfx) {
        paintIndex = -1;
        // Repaints not requested through repaintNow draw nothing.
        if (!requestPaint) {
            return;
        }
        requestPaint = false;
        DirectUtils.getDirectGraphics(gfx);
        graphics = gfx;
        if (isLoading) {
            if (showLoading) {
                String text = texts[20];
                for (int c = 0; c < 1 + loadingDots % 3; c++) {
                    text = text + ".";
                }
                loadingDots++;
                int textWidth;
                // The box is sized from the text with all three dots, so it keeps its width while
                // the dots cycle. It is a quarter wider than that text: for a 60 px text, the box
                // is 75 px.
                int boxWidth = (textWidth = stringWidth(0, texts[20] + "...")) + (textWidth >> 2);
                int height = font.getHeight();
                int boxY = 80 - (height >> 1) - height;
                graphics.setColor(0);
                // This is a shadow drawn 1 px left and 2 px below the box, which the white box
                // then covers.
                graphics.fillRect(64 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.fillRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(4473924);
                graphics.drawRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawString(0, text, 64 - (stringWidth(0, texts[20] + "...") >> 1), 80, 36);
                // The full box is drawn once per loading phase. Later paints only call
                // drawLoading.
                showLoading = false;
            } else {
                drawLoading();
            }
        } else if (textInput) {
            drawInputBackground();
            graphics.setColor(0);
            drawString(0, inputTitle, 64, 80 - fontHeight(0), 17);
            drawString(0, inputStr + "_", 64, 80, 17);
            drawKeyHint(46, 70);
        } else if (!inGame) {
            drawMenu();
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            int viewX = getViewX();
            int viewY = getViewY();
            // The board starts below a top strip as tall as the font (at least 8 px) plus 4.
            int lineHeight = fontHeight(0) < 8 ? 8 : fontHeight(0);
            drawLayer(backgroundId, 0, viewX, viewY + (lineHeight + 4), 1024, 0);
            if ((gameFlags[8] == 0 || !helpShown && level == 0) && viewMode != 2) {
                drawCursor(getViewX(), getViewY() + ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4));
            }
            drawHud();
            drawEffects();
            if (gameState != 5 && (prevState != 5 || stateTime >= 500)) {
                if (gameState != 2) {
                    // A subtitle adds a second title line. The box grows upward by that height,
                    // while the text area stays where it is.
                    int titleLines = dialogSubtitle == null ? 1 : 2;
                    int boxX = dialogX;
                    int boxY = dialogY - fontHeight(0) * titleLines;
                    int boxW = dialogWidth;
                    int boxH = dialogHeight + fontHeight(0) * titleLines;
                    drawSprite(8, boxX + 1, boxY, 36, 4);
                    drawSprite(8, boxX + boxW, boxY, 40, 0);
                    drawSprite(9, boxX + boxW + 1, boxY + boxH + 1, 24, 0);
                    drawSprite(9, boxX, boxY + boxH + 1, 20, 4);
                    fillGradient(boxX, boxY, boxW, fontHeight(0) * titleLines, 14478833, 9487581, 10);
                    setColor(14478833);
                    graphics.fillRect(boxX + 3, boxY - 3, boxW - 6, 3);
                    graphics.setColor(1069477);
                    drawString(0, dialogTitle, 64, boxY, 17);
                    if (dialogSubtitle != null) {
                        setColor(3882563);
                        drawString(0, dialogSubtitle, 64, boxY + fontHeight(0), 17);
                    }
                    setColor(16777215);
                    graphics.fillRect(boxX, boxY + fontHeight(0) * titleLines, boxW, boxH - fontHeight(0) * titleLines + 1);
                    graphics.fillRect(boxX + 3, boxY + boxH, boxW - 6 + 1, 3);
                    setColor(1987238);
                    graphics.fillRect(boxX, boxY + fontHeight(0) * titleLines, boxW, 1);
                    graphics.fillRect(boxX + 3, boxY - 3, boxW - 6 + 1, 1);
                    graphics.fillRect(boxX, boxY, 1, boxH + 1);
                    graphics.fillRect(boxX + 3, boxY + 3 + boxH, boxW - 6 + 1, 1);
                    graphics.fillRect(boxX + boxW, boxY, 1, boxH + 1);
                    setClip(boxX, boxY + fontHeight(0) * titleLines, boxW + 1, boxH + 6 - fontHeight(0) - 3);
                    graphics.setColor(3882563);
                    drawDialogText(textLineStart, textAreaX, textAreaY, textLineCount);
                    setClip(0, 0, 128, 160);
                }
            } else {
                drawPauseScreen();
            }
        }
        canPaint = true;
    }

    private static void paintLoading() {
        // Until the first paint has finished, canPaint is still false and loading screens are not
        // shown.
        if (!canPaint) {
            return;
        }
        redrawAll = false;
        isLoading = true;
        instance.repaintNow();
        // wait until paint() has run
        do {
            // This spins until paint() has run, which is why canPaint must be cleared before the
            // repaint request.
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!canPaint);
        isLoading = false;
        System.gc();
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMIDlet midlet) {
        super(false);
        mid = midlet;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }

    private static boolean openUrl(String url) {
        try {
            // the platform needs the application to exit before it handles the request
            if (mid.platformRequest(url)) {
                quitApp();
            }
            // This returns true even when the application is asked to exit. False means the
            // request threw.
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
