import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen
extends GameCanvas implements Runnable {
    private static int[] colorBuffer;
    private static int gameState;
    private static int stateTimer;
    private static int frameCount;
    private static int level = 1;
    private static int menuIndex;
    private static PlayerListener playerListener = new SoundListener();
    private static Player player;
    private static Font largeFont = Font.getFont(64, 0, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int selection;
    private static boolean cursorHidden;
    private static String[] strings = new String[405];
    private static Graphics graphics;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOutput;
    private static boolean overlayActive;
    private static boolean inGame;
    private static int[] options = new int[5];
    private static int cachedIndex;
    private static int[] itemIds3;
    private static String[] names;
    private static String currentText;
    private static short[] runData = new short[600];
    private static short[] lineStarts = new short[100];
    private static short[] itemData = new short[80];
    private static short[] itemIds = new short[100];
    private static int runCount;
    private static int itemCount3;
    private static int lastLine;
    private static int linkCount;
    private static int count;
    private static int lineWidthLimit;
    private static int textHeight;
    private static int alignMode;
    private static int savedAlign;
    private static int pageLines;
    private static int optionMax;
    private static int listSize;
    private static int savedWidth;
    private static int savedHeight;
    private static int savedMaxWidth;
    private static String text;
    private static boolean savedCentered;
    private static int drawX;
    private static int drawY;
    private static int drawW;
    private static int drawH;
    private static int cursorY2;
    private static int cursorWidth;
    private static int maxLineWidth;
    private static int cursorLeft;
    private static int currentLine;
    private static boolean layoutReady;
    private static int attempt;
    private static int levelIndex;

    private static boolean saveScores() {
        // A negative cachedIndex means no record is loaded, so nothing is written.
        if (cachedIndex < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteBuffer);
            int index = 0;
            // Record layout is all 50 ints, then all 20 names; reading must follow the same order
            // and counts.
            while (index < itemIds3.length) {
                dataOutput.writeInt(itemIds3[index]);
                ++index;
            }
            index = 0;
            while (index < names.length) {
                // writeUTF throws on a null name or on one over 65535 encoded bytes, and the catch
                // then returns false.
                dataOutput.writeUTF(names[index]);
                ++index;
            }
            byte[] data = byteBuffer.toByteArray();
            byteBuffer = null;
            dataOutput = null;
            // The record name is "420" followed by the index, e.g. "4203" for index 3.
            saved = GameScreen.writeRecord(new StringBuffer().append("420").append(cachedIndex).toString(), data);
        }
        catch (Exception exception) {
            return saved;
        }
        return saved;
    }

    private static void initScores(int recordIndex) {
        if (itemIds3 == null) {
            // The arrays are allocated once and reused until releaseScores drops them.
            itemIds3 = new int[50];
            names = new String[20];
        }
        cachedIndex = recordIndex;
        int index = 0;
        // itemIds3 holds five blocks of ten: 0-9 values, 10-19 ranks 1 to 10, 20-29 and 40-49
        // zero, and 30-39 seconds since the epoch. The default values run from -360000 for the
        // first down to -900000 for the tenth. Names 0-9 get strings[42], and names 10-19 are
        // empty.
        while (index < 10) {
            GameScreen.itemIds3[index + 10] = index + 1;
            GameScreen.itemIds3[index] = -index * 60000 - 360000;
            GameScreen.itemIds3[index + 20] = 0;
            GameScreen.names[index] = GameScreen.strings[42];
            GameScreen.itemIds3[index + 40] = 0;
            GameScreen.itemIds3[index + 30] = (int)(System.currentTimeMillis() / 1000L);
            GameScreen.names[index + 10] = "";
            ++index;
        }
        // The defaults are written at once under the new index.
        GameScreen.saveScores();
    }

    private static void releaseScores() {
        if (itemIds3 != null) {
            int index = 0;
            while (index < 20) {
                GameScreen.names[index] = null;
                ++index;
            }
            GameScreen.itemIds3 = null;
            GameScreen.names = null;
        }
    }

    private static String getScoresText(int recordIndex) {
        if (cachedIndex != recordIndex) {
            GameScreen.loadRankings(recordIndex);
        }
        StringBuffer stringBuffer = new StringBuffer();
        int index = 0;
        // Each entry is code 20, the rank, a space, the name, code 21, then the value, so
        // layoutLines puts the name on the left and the value on the right.
        while (index < 10) {
            stringBuffer.append('\u0014');
            stringBuffer.append(itemIds3[index + 10]);
            stringBuffer.append(' ');
            stringBuffer.append(names[index]);
            stringBuffer.append('\u0015');
            stringBuffer.append(itemIds3[index]);
            ++index;
        }
        return stringBuffer.toString();
    }

    private static void paginate(int font, String string, int width, int height, boolean save) {
        GameScreen.layoutLines(-1, font, string, width - 2, height, save, true);
        GameScreen.pageLines = height / GameScreen.fontHeight(font);
        // A height below one line still counts as a one-line page.
        if (pageLines < 1) {
            pageLines = 1;
        }
        GameScreen.optionMax = 1;
        int line = 1;
        // Count pages. A new page starts at the line before the first one whose start is height or
        // more below the current page top. currentLine is left at the last page's start.
        while (line < count) {
            if (lineStarts[line] - lineStarts[GameScreen.currentLine] >= lineWidthLimit) {
                GameScreen.currentLine = line - 1;
                ++optionMax;
            }
            ++line;
        }
        // listSize is the largest currentLine that scrollPage allows.
        GameScreen.listSize = lastLine - 1;
    }

    /*
     * Breaks the text into positioned runs. Control codes: 10 new line, 19 font switch,
     * 27 colour switch, 25 inline image, 28 floating image, 20..22 alignment,
     * 24 opens or closes a marked region, all followed by "number:" where they take one.
     */
    private static void layoutLines(int align, int font, String string, int width, int height, boolean save, boolean centered) {
        GameScreen.currentLine = 0;
        count = 0;
        int lastYield = (int) System.currentTimeMillis();
        layoutReady = false;
        // These fields record the call: font goes to savedWidth, width to savedHeight and height
        // to savedMaxWidth.
        if (save) {
            GameScreen.savedAlign = align;
            GameScreen.savedWidth = font;
            GameScreen.savedHeight = width;
            GameScreen.savedMaxWidth = height;
            text = string;
            savedCentered = centered;
        }
        GameScreen.alignMode = align;
        currentText = null;
        currentText = string;
        // lineWidthLimit holds the page height, and drawLines uses it as the visible window.
        lineWidthLimit = height;
        runCount = 0;
        lastLine = 0;
        maxLineWidth = 0;
        int runIndex = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int rowHeight = 0;
        int charHeight = GameScreen.fontHeight(font);
        int spaceWidth = GameScreen.textWidth(font, " ");
        int segmentAlign = centered ? 2 : 0;
        lineStarts[0] = 0;
        int lineIndex = 1;
        int x = 0;
        int right = width;
        int imageIndex = 0;
        int wrapLeft = 0;
        int wrapRight = right;
        int floatBottom = -1;
        int imageValignStart = 0;
        int imageAlignStart = 0;
        int wordWidth = 0;
        int runValignStart = 0;
        boolean alignChanged = false;
        int runAlignStart = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextAlign = segmentAlign;
        int length = string.length();
        GameScreen.linkCount = 0;
        boolean linkOpen = false;
        short linkLine = 0;
        short linkY = 0;
        while (pos < length) {
            // let the screen repaint during long layouts
            if ((!overlayActive || !inGame && overlayActive) && (int)(System.currentTimeMillis() - lastYield) > 250) {
                // This pause is skipped only while overlayActive and inGame are both set. The
                // cursor stays hidden until the layout ends.
                cursorHidden = true;
                GameScreen.waitForPaint();
                lastYield = (int) System.currentTimeMillis();
            }
            char ch = string.charAt(pos);
            ++pos;
            boolean lineBreak = false;
            boolean hardBreak = false;
            switch (ch) {
                case '\n': {
                    // Raise lineY so that, once the row height is added below, the next line
                    // starts at or under a floating image.
                    if (lineY < floatBottom - rowHeight) {
                        lineY = floatBottom - rowHeight;
                    }
                    floatBottom = -1;
                    lineBreak = true;
                    hardBreak = true;
                    break;
                }
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    int tagStart = pos - 1;
                    int value = 0;
                    // Each of these codes must be followed by decimal digits and a colon; without
                    // the colon charAt runs past the end and throws.
                    while (string.charAt(pos) != ':') {
                        value = value * 10 + (string.charAt(pos) - 48);
                        ++pos;
                    }
                    ++pos;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // Colour codes are stored as one negative short, -(value + 1 + 16383),
                            // so drawLines can tell them from font codes. Value 2 becomes -16386,
                            // and -(-16386) - 1 - 16383 decodes back to 2.
                            runData[runIndex++] = (short)(-(value + 1 + 16383));
                            break;
                        }
                        // Font codes are stored as -(value + 1), so value 0 becomes -1. Any value
                        // switches measuring to font 0 for the rest of the text.
                        runData[runIndex++] = (short)(-(value + 1));
                        font = 0;
                        spaceWidth = GameScreen.textWidth(0, " ");
                        charHeight = GameScreen.fontHeight(0);
                        if (x == segmentStart) {
                            rowHeight = charHeight;
                        }
                        break;
                    }
                    // width in the high 16 bits, height in the low 16 bits
                    int imageSize = 0;
                    if (value == 1) {
                        int imageId = 12 + GameScreen.getRatingTier(GameScreen.levelIndex, GameScreen.attempt);
                        // Addition binds before the shift and the or, so the 3 goes to the height
                        // only. It leaves room for the 3 pixel offset drawLines draws the image
                        // at. Only value 1 gets a size; other values lay out as zero by zero.
                        imageSize = GameScreen.getImageWidth(imageId) << 16 | GameScreen.getImageHeight(imageId) + 3;
                    }
                    int imageWidth = imageSize >> 16 & 65535;
                    int imageHeight = imageSize & 65535;
                    if (ch == '\u0019') {
                        itemX = x;
                        // An inline image that does not fit rewinds to its code and ends the line,
                        // so it is tried again on the next one. An image wider than the whole
                        // width is placed anyway.
                        if ((x += imageWidth) > right && width >= imageWidth) {
                            pos = tagStart;
                            lineBreak = true;
                            break;
                        }
                        // An image entry takes four shorts: value, x, y, height.
                        itemData[imageIndex++] = (short)value;
                        itemData[imageIndex++] = (short)itemX;
                        itemData[imageIndex++] = (short)lineY;
                        itemData[imageIndex++] = (short)imageHeight;
                        if (rowHeight < imageHeight) {
                            rowHeight = imageHeight;
                        }
                        segmentEnd = x;
                        if (pos == length) {
                            lineBreak = true;
                        }
                        break;
                    }
                    // A floating image is placed only at the start of a line; elsewhere the line
                    // is ended and the code is read again on the next one.
                    if (x == 0) {
                        switch (segmentAlign) {
                            case 0: {
                                itemX = 0;
                                wrapLeft = imageWidth;
                                x = imageWidth;
                                break;
                            }
                            case 1: {
                                int left = width - imageWidth;
                                itemX = left;
                                wrapRight = left;
                                right = left;
                                break;
                            }
                            case 2: {
                                itemX = (width - imageWidth) / 2;
                                rowHeight = imageHeight;
                                lineBreak = true;
                                hardBreak = true;
                                int offset = charHeight;
                                // A centred float sits on its own rows. A line start every
                                // charHeight down its height lets paging stop inside it.
                                while (offset < imageHeight) {
                                    lineStarts[lineIndex] = (short)(lineY + offset);
                                    ++lineIndex;
                                    offset += charHeight;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        segmentStart = x;
                        // Lines stay between wrapLeft and wrapRight until lineY passes this
                        // bottom, 2 pixels below the image.
                        floatBottom = lineY + imageHeight + 2;
                        itemData[imageIndex++] = (short)value;
                        itemData[imageIndex++] = (short)itemX;
                        itemData[imageIndex++] = (short)lineY;
                        itemData[imageIndex++] = (short)imageHeight;
                        imageValignStart = imageIndex;
                        imageAlignStart = imageIndex;
                        break;
                    }
                    lineBreak = true;
                    hardBreak = true;
                    pos = tagStart;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016': {
                    alignChanged = true;
                    nextAlign = ch - 20;
                    // Moving from right back to left ends the line only in centred mode, and only
                    // if the right segment holds something.
                    if (centered && segmentAlign == 1 && nextAlign == 0 && x > segmentStart) {
                        lineBreak = true;
                    }
                    if (segmentAlign == 2 && nextAlign != 2 && x > segmentStart) {
                        lineBreak = true;
                    }
                    break;
                }
                case '\u0018': {
                    // A marked region is stored as three shorts: the line index where it opens,
                    // its top y, and its height down to the bottom of the closing row plus 2.
                    if (linkOpen) {
                        GameScreen.itemIds[GameScreen.linkCount++] = linkLine;
                        GameScreen.itemIds[GameScreen.linkCount++] = linkY;
                        GameScreen.itemIds[GameScreen.linkCount++] = (short)(lineY - linkY + rowHeight + 2);
                        linkOpen = false;
                        break;
                    }
                    linkLine = (short)(lineIndex - 1);
                    linkY = (short)lineY;
                    linkOpen = true;
                    break;
                }
                case ' ': {
                    // Leading spaces of a segment take no width, and runs of spaces collapse to
                    // one.
                    if (x > segmentStart) {
                        x += spaceWidth;
                    }
                    while (pos < length && string.charAt(pos) == ' ') {
                        ++pos;
                    }
                    break;
                }
                default: {
                    --pos;
                    int wordStart = pos;
                    int lastFit = -1;
                    int available = right - x;
                    boolean breakAfter = false;
                    int lineSpace = wrapRight - wrapLeft;
                    // A run may hold several words. Scanning continues over spaces until a word no
                    // longer fits or a non-space delimiter is met.
                    while (pos <= length) {
                        int next = pos == length ? -1 : (int)string.charAt(pos);
                        if (next == 32 || next == 10 || next == 9 || next >= 19 && next <= 28 || next == -1) {
                            int measured = GameScreen.textWidth(font, string.substring(wordStart, pos));
                            if (measured > available) {
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    // breakAfter ends the line after this run when the word that
                                    // overflowed would fit on a full line.
                                    if (next == 32 && measured - wordWidth < lineSpace) {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                // If the word would fit on a fresh full-width line, the line
                                // breaks now and the word is laid out there.
                                if (available < lineSpace && measured < lineSpace) {
                                    pos = wordStart;
                                    lineBreak = true;
                                    break;
                                }
                                // the word alone is too long: cut it where it still fits
                                pos = wordStart + 1;
                                int partWidth = GameScreen.textWidth(font, string.substring(wordStart, pos));
                                int fitWidth = partWidth;
                                while (partWidth < available) {
                                    ++pos;
                                    fitWidth = partWidth;
                                    partWidth = GameScreen.textWidth(font, string.substring(wordStart, pos));
                                }
                                wordWidth = fitWidth;
                                // Not even one character fits. The line breaks if the character
                                // fits on a full line; otherwise one character is placed anyway,
                                // so the scan always advances.
                                if (wordStart == --pos) {
                                    if (partWidth < lineSpace) {
                                        lineBreak = true;
                                        break;
                                    }
                                    ++pos;
                                    wordWidth = GameScreen.textWidth(font, string.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = measured;
                            if (next != 32) {
                                // Trailing spaces are trimmed from the run. The loop stops at
                                // wordStart at the latest, since a run starts on a non-space
                                // character.
                                while (string.charAt(pos - 1) == ' ') {
                                    --pos;
                                }
                                wordWidth = pos > wordStart ? GameScreen.textWidth(font, string.substring(wordStart, pos)) : 0;
                                break;
                            }
                        }
                        ++pos;
                    }
                    if (!lineBreak) {
                        itemX = x;
                        x += wordWidth;
                        segmentEnd = x;
                        // A text run takes six shorts: start, length, x, y, width, height. Its
                        // start is never negative, which is how both readers tell it from
                        // one-short control codes.
                        runData[runIndex++] = (short)wordStart;
                        runData[runIndex++] = (short)(pos - wordStart);
                        runData[runIndex++] = (short)itemX;
                        runData[runIndex++] = (short)lineY;
                        runData[runIndex++] = (short)wordWidth;
                        runData[runIndex++] = (short)charHeight;
                        if (breakAfter) {
                            lineBreak = true;
                        }
                        if (rowHeight < charHeight) {
                            rowHeight = charHeight;
                        }
                    }
                    break;
                }
            }
            if (pos == length) {
                lineBreak = true;
            }
            if (alignChanged || lineBreak) {
                if (maxLineWidth < x) {
                    maxLineWidth = x;
                }
                if (segmentAlign != 0) {
                    // shift the finished segment to the right or to the centre
                    int shift = right - segmentEnd;
                    if (segmentAlign == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (runAlignStart < runIndex) {
                        if (runData[runAlignStart] >= 0) {
                            runData[runAlignStart + 2] += shift;
                            runAlignStart += 6;
                            continue;
                        }
                        ++runAlignStart;
                    }
                    while (imageAlignStart < imageIndex) {
                        itemData[imageAlignStart + 1] += shift;
                        imageAlignStart += 4;
                    }
                    // After a right segment the usable width ends at its new left edge, so later
                    // text on the line stays clear of it.
                    if (segmentAlign == 1) {
                        maxLineWidth = right;
                        x = segmentStart;
                        right = segmentStart + shift;
                    } else if (nextAlign == 1) {
                        x = segmentEnd;
                    } else {
                        x = segmentStart;
                        right -= segmentEnd;
                    }
                } else {
                    // Left segments need no shift. Moving the start marks past their entries keeps
                    // a later shift from reaching them.
                    runAlignStart = runIndex;
                    imageAlignStart = imageIndex;
                }
                segmentStart = x;
                alignChanged = false;
                segmentAlign = nextAlign;
            }
            if (lineBreak) {
                // centre everything of the finished line vertically
                while (runValignStart < runIndex) {
                    if (runData[runValignStart] >= 0) {
                        // Example: a 12 pixel run in a 20 pixel row moves down 4.
                        runData[runValignStart + 3] += (rowHeight - runData[runValignStart + 5]) / 2;
                        runValignStart += 6;
                        continue;
                    }
                    ++runValignStart;
                }
                while (imageValignStart < imageIndex) {
                    itemData[imageValignStart + 2] += (rowHeight - itemData[imageValignStart + 3]) / 2;
                    imageValignStart += 4;
                }
                lineY += rowHeight;
                // Each line starts at the current font height and grows to its tallest entry.
                rowHeight = charHeight;
                if (lineY > floatBottom) {
                    x = 0;
                    right = width;
                    wrapLeft = 0;
                    wrapRight = width;
                } else {
                    x = wrapLeft;
                    right = wrapRight;
                }
                segmentStart = x;
                segmentEnd = x;
                lineStarts[lineIndex] = (short)lineY;
                ++lineIndex;
            }
        }
        // Lines are added until a float that outlasts the text is covered, so it can be scrolled
        // fully into view.
        while (lineY <= floatBottom) {
            lineY += charHeight;
            lineStarts[lineIndex] = (short)lineY;
            ++lineIndex;
        }
        textHeight = lineY;
        runCount = runIndex;
        itemCount3 = imageIndex;
        count = lineIndex;
        // first line of the last page
        while (lineIndex > 1) {
            --lineIndex;
            if (lineStarts[count - 1] - lineStarts[lineIndex - 1] > height) {
                ++lineIndex;
                break;
            }
        }
        lastLine = lineIndex;
        layoutReady = true;
        cursorHidden = false;
    }

    private static void drawLines(int font, int x, int y, int firstLine) {
        // Layout yields to painting partway through, so a paint can arrive before the runs are
        // complete; nothing is drawn until then.
        if (!layoutReady) {
            return;
        }
        int color = GameScreen.graphics.getColor();
        int baseFont = font;
        int index = 0;
        short top = lineStarts[firstLine];
        while (index < runCount) {
            if (runData[index] >= 0) {
                int runY = runData[index + 3] - top;
                // Only runs wholly inside the window are drawn, and the first one reaching past
                // the bottom ends the loop. Runs above the window are skipped, but the codes
                // between them still apply.
                if (runY >= 0 && runY <= lineWidthLimit - runData[index + 5]) {
                    int runX = x + runData[index + 2];
                    short start = runData[index];
                    // 20 is Graphics.TOP | Graphics.LEFT.
                    GameScreen.drawShadowedText(font, currentText.substring(start, start + runData[index + 1]), runX, runY + y, 20);
                } else if (runY >= 0) break;
                index += 6;
                continue;
            }
            int code = -runData[index] - 1;
            if (code < 16383) {
                // Code 0 restores the caller's font; any other code selects font 0.
                font = code == 0 ? baseFont : 0;
            } else {
                code -= 16383;
                int newColor;
                // Colour 0 restores the colour in use on entry.
                if (code == 0) {
                    newColor = color;
                } else {
                    switch (code) {
                        case 0:
                            newColor = 3882563;
                            break;
                        case 1:
                            newColor = 9657894;
                            break;
                        case 2:
                            newColor = 7779317;
                            break;
                        case 3:
                            newColor = 15185408;
                            break;
                        case 4:
                            newColor = 1987238;
                            break;
                        default:
                            newColor = 0;
                            break;
                    }
                }
                graphics.setColor(newColor);
            }
            ++index;
        }
        index = 0;
        while (index < itemCount3) {
            int imageY = itemData[index + 2] - top;
            // An image is drawn when any part of it is in the window.
            if (imageY >= -itemData[index + 3] && imageY < lineWidthLimit) {
                int imageX = x + itemData[index + 1];
                short imageType = itemData[index];
                int screenY = imageY + y;
                if (imageType == 1) {
                    GameScreen.drawFrame(12 + GameScreen.getRatingTier(levelIndex, attempt), imageX, screenY + 3, 20, 0);
                }
            } else if (imageY >= 0) break;
            index += 4;
        }
        // Restore the caller's colour, which colour codes may have changed.
        graphics.setColor(color);
    }

    private static void layoutBox(int font, String string, int x, int y, int width, int height, int padX, int padY, int anchor, boolean persistent) {
        // The text area is the box minus padding on both sides. With padX 4, a width of 100 leaves
        // 96, and paginate takes 2 more off for layout.
        GameScreen.paginate(0, string, width - (padX << 1), height - (padY << 1), true);
        GameScreen.drawX = x + padX;
        GameScreen.drawY = y + padY;
        GameScreen.drawW = width - (padX << 1);
        GameScreen.drawH = height - (padY << 1);
        // cursorY2 and cursorWidth hold the text origin. It moves down to centre text shorter than
        // the box: a height of 100 with 40 of text adds 30.
        GameScreen.cursorY2 = GameScreen.drawX;
        GameScreen.cursorWidth = GameScreen.drawY;
        int contentHeight = textHeight;
        if (contentHeight < drawH) {
            GameScreen.cursorWidth += (drawH >> 1) - (contentHeight >> 1);
        }
        if (anchor != 0) {
            // Vertical anchoring applies only when the text fits on one page.
            if (optionMax == 1) {
                int spareHeight = height - (padY << 1) - contentHeight;
                if ((anchor & 4) != 0 && (anchor & 8) != 0) {
                    GameScreen.drawY += spareHeight >> 1;
                    GameScreen.drawH -= spareHeight;
                } else if ((anchor & 4) != 0) {
                    drawY = drawY + drawH - contentHeight;
                    cursorWidth = drawY;
                    drawH = contentHeight;
                } else if ((anchor & 8) != 0) {
                    cursorWidth = drawY;
                    drawH = contentHeight;
                }
            }
            // spareWidth is the width left over beside the widest line.
            int spareWidth = width - (padX << 1) - maxLineWidth;
            if ((anchor & 1) != 0 && (anchor & 2) != 0) {
                GameScreen.drawX += spareWidth >> 1;
                GameScreen.drawW -= spareWidth;
            } else if ((anchor & 1) != 0) {
                GameScreen.drawX += spareWidth >> 1;
                GameScreen.drawW -= spareWidth >> 1;
            } else if ((anchor & 2) != 0) {
                drawW -= (spareWidth >> 1);
            }
        }
        // Padding is added back, so drawX, drawY, drawW and drawH describe the outer box.
        GameScreen.drawX -= padX;
        GameScreen.drawY -= padY;
        GameScreen.drawW += padX << 1;
        GameScreen.drawH += padY << 1;
        cursorLeft = 0;
        currentLine = 0;
    }

    /**
     * Direction 2 moves currentLine forward and 4 moves it back, clamped to 0..listSize; false
     * means it was already at that end. Other directions return true without moving.
     */
    private static boolean scrollPage(int direction) {
        if (direction == 2 && ++GameScreen.currentLine > listSize) {
            GameScreen.currentLine = listSize;
            return false;
        }
        if (direction == 4 && --GameScreen.currentLine < 0) {
            GameScreen.currentLine = 0;
            return false;
        }
        return true;
    }

}
