import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
    extends GameCanvas
    implements Runnable {


    private static int[] colorBuffer;
    private static int bufferLength;
    private static int bodyHeight;
    private static byte[] tileData = new byte[28041];
    private static boolean loaded;
    private static int frameCounter;
    private static int stepCount;
    private static byte[] backupBuffer = new byte[28041];

    private static Image[] images = new Image[521];
    private static int indexBase;
    private static Sound[] sounds;
    private static int animTime;
    private static int accumulatedTime;
    private static int frameDelta2;
    private static boolean needsRedraw;
    private static boolean paintEnabled;
    private static int combo;
    private static int averageDelta;
    private static int mapDepth;
    private static byte[] dataA;
    private static byte[] dataB;
    private static int[] hitTable;
    private static boolean redrawPending;
    private static boolean inputBlocked;

    /**
     * The header and footer bars are each max(fontHeight, 8) + 4 tall, so the view is 160 minus
     * twice that. The world spans 300 vertically. If the view is taller, the world is centred.
     * Otherwise posY is clamped so the edges stay inside. For example, a font height of 8 gives a
     * view of 136. A posY of 150 << 10 then gives 150 - 82 = 68.
     */
    private static int getCameraX() {
        if (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) > 300) {
            return 150 + (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) - 300 >> 1);
        }
        int i;
        if ((i = (posY >> 10) - (300 - (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1)) >> 1)) > 150) {
            i = 150;
        }
        if (i < -150 + (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1))) {
            i = -150 + (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1));
        }
        return i;
    }
    /**
     * This stays at 64 while (cameraY >> 10) - 136 lies in -72..200, and shifts one-for-one beyond
     * those limits. The default cameraY of 200 << 10 gives 64.
     */
    private static int getCameraY() {
        int i;
        if ((i = (cameraY >> 10) - 136) > 200) {
            return 64 - (i - 200);
        } else if (i < -72) {
            return 64 - (i + 200 - 128);
        } else {
            return 64;
        }
    }

    /**
     * This uses the same clamping as getCameraX, so the offset stays continuous at the clamp
     * limits.
     */
    private static int getScrollX() {
        if (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) > 300) {
            return -((posY >> 10) - (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1)))
                   - (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) - 300 >> 1);
        }
        int i;
        if ((i = (posY >> 10) - (300 - (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1)) >> 1)) > 150) {
            return (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) >> 1) - (i - 150);
        } else if (i < -150 + (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1))) {
            return (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) >> 1) -
                   (i + 150 - (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1)));
        } else {
            return 160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) >> 1;
        }
    }


    private static String[] strings1 = new String[405];
    private static Graphics graphics;
    private static DataInputStream dataIn;
    private static int[] focusStack = new int[5];
    private static int[] itemIds2 = new int[9];
    private static short[] itemIds = new short[100];
    private static int lastLine;
    private static int currentLine;
    private static short[][] tiles;
    private static int[] bounds;
    private static int cursorMin;
    private static int backgroundId;
    private static int maxPieces;
    private static int headerY;
    private static int headerOffset;
    private static short[] entryTable;
    private static int[] hitTargets;
    private static int gameState2;
    private static int nextMode;
    private static int actionMode;
    private static int attempt;
    private static int lastDrop;
    private static int cameraX;
    private static int animProgress;
    private static int cols;
    /**
     * cameraY and posY are fixed point with 10 fractional bits, and they are read as value >> 10.
     */
    private static int cameraY;
    private static int posY;
    private static int shakeX;
    private static int shakeY;
    private static int cooldown;
    private static int holdTime;
    private static int comboCount;

    private static void resetView() {
        // 204800 is 200 << 10 and 153600 is 150 << 10 in that fixed point.
        cameraY = 204800;
        posY = 153600;
        shakeX = 0;
        shakeY = 0;
        cooldown = 0;
        holdTime = 0;
        comboCount = 0;
    }

    // Linear interpolation from 'from' towards 'to' as step runs from 0 to total.
    private static int lerp(int from, int to, int step, int total) {
        return (from * (total - step) + to * step) / total;
    }


    private static void beginTransition(int i, int j) {
        if (j != -1) {
            int k = reverseLookup(j);
            new StringBuffer().append("").append(j + 1).append(".").append(strings1[k]).toString();
        }
        // 1300 equals the 400 + 900 phases that drawHud plays back. slideToY is used as the final
        // x: 128 is the right screen edge, and minus the image width puts the label fully off the
        // left edge.
        comboTimer = 1300;
        slideTitle = i;
        slideFromX = headerY + clampScroll();
        slideFromY = headerOffset + getCameraX() + (fontHeight(0) < 8 ? 8 : fontHeight(0));
        slideToY = 128;
        if (j == -1) {
            slideToY = -getImageWidth(i);
        }
    }


    private static void drawBorderBar(int i, int j) {
        fillGradient(0, i, 128, j - 1, 15727101, 13029606, 20);
        graphics.setColor(531802);
        graphics.fillRect(0, i, 128, 1);
        graphics.fillRect(0, i + j - 1, 128, 1);
    }


    private static void drawScrollingText(int i, String s1, int j, int k, int l, int i1, int j1, boolean flag, boolean flag1) {
        int k1 = j1 - i1;
        setClipRect(i1, 0, flag1 ? k1 : 128, 160);
        if (textWidth(0, s1) > k1) {
            int l1 = -1;
            if ((l & 8) != 0) {
                l1 = 1;
            }
            int j2;
            int k2 = j2 = textWidth(0, s1) + 2 - k1 >> 1;
            if ((l & 1) != 0) {
                k2 = 0;
            }
            // Overflowing text swings by up to j2 around k2, with a period of 512 * 16 animTime
            // units. For example, a 150-wide string in a 120 clip gives j2 = (150+2-120)>>1 = 16.
            // With a left anchor it then slides between 0 and 32 px left. Anchor bit 8
            // (Graphics.RIGHT) swings it right instead, and bit 1 (Graphics.HCENTER) centres the
            // swing.
            j += (k2 + (sineTable[animTime >> 4 & 0x1ff] * j2 >> 10)) * l1;
        }
        drawShadowedText(0, s1, j, k, l);
        // The clip is restored to the full 128x160 screen, which later drawing assumes.
        setClipRect(0, 0, 128, 160);
    }

    private static int comboTimer;
    private static int slideTitle;
    private static int slideFromX;
    private static int slideFromY;
    private static int slideToY;
    private static int currentIconOffset;
    private static int lastItem;
    private static int highlightIndex;
    private static int iconOffset;
    private static int focusLevel;
    private static short[] sineTable;
    private static int clock;
    private static int levelIndex;

    private static void drawHud() {
        int i = (fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4;
        drawBorderBar(0, i);
        drawBorderBar(160 - i, i);
        int j = attempt;
        // In mode 1 the clock counts down from 300000, less 30000 for each five levels. For
        // example, levelIndex 7 starts at 270000.
        int k = actionMode != 1 ? cameraX : 300000 - levelIndex / 5 * 30000 - cameraX;
        int l = cols;
        int i1 = 0;
        fontHeight(0);
        int k1 = (i >> 1) - 4;
        int l1 = 160 - (i >> 1) - 4;
        int i2 = 108 + (-clampScroll() + 200) * 19 / 400;
        int i3 = i + 1 + (-getCameraX() + 150) * 14 / 300;
        int i4 = i2 + 6;
        int k4 = i3 + (160 - (i << 1)) * 14 / 300;
        int i5 = i + 1 + 14;
        if (i4 > 127) {
            i2 -= 127 - i4;
            i4 -= 127 - i4;
        }
        if (k4 + 1 > i5) {
            i3 -= i5 - k4 + 1;
            k4 -= i5 - k4 + 1;
        }
        graphics.setColor(15727101);
        graphics.drawRect(i2, i3, 6, (160 - (i << 1)) * 14 / 300);
        // These four clip strips surround the thumb rectangle, so frame 118 is drawn everywhere
        // except inside the thumb.
        setClipRect(i2, 0, i4 - i2 + 1, i3);
        drawFrame(118, 127, i + 1, 24, 0);
        setClipRect(i2, k4 + 1, i4 - i2 + 1, 160);
        drawFrame(118, 127, i + 1, 24, 0);
        setClipRect(0, 0, i2, 160);
        drawFrame(118, 127, i + 1, 24, 0);
        setClipRect(i4 + 1, 0, 128, 160);
        drawFrame(118, 127, i + 1, 24, 0);
        setClipRect(0, 0, 128, 160);
        int i6;
        if (actionMode == 2) {
            int j4 = 12 + (attempt == maxPieces ? 3 : 0);
            // lastDrop of 0 means no drop. Frame 16 shows for 500 after a drop.
            if (lastDrop != 0 && clock - lastDrop < 500) {
                j4 = 16;
            }
            drawFrame(j4, 2, (i >> 1) - 1, 6, 0);
            i6 = 2 + getImageWidth(j4);
        } else {
            if (lastDrop != 0 && clock - lastDrop < 500) {
                drawFrame(16, 2, i >> 1, 6, 0);
            } else {
                drawFrame(getRatingFrame(levelIndex, attempt), 2, (i >> 1) - 1, 6, 0);
            }
            i6 = 2 + (getImageWidth(getRatingFrame(levelIndex, attempt)) + 1);
        }
        graphics.setColor(1987238);
        // In mode 1 the target is 5 + levelIndex, capped at 10. The five bonus slots beyond it
        // fill as attempt passes target + slot.
        int l4 = actionMode != 1 ? maxPieces : levelIndex >= 5 ? 10 : 5 + levelIndex;
        drawText(new StringBuffer().append("").append(j).append("/").append(l4).toString(), i6, k1, 20);
        if (actionMode == 1) {
            for (int j5 = 0; j5 < 5; j5++) {
                int k6 = -1;
                if (j > (levelIndex < 5 ? 5 + levelIndex : 10) + j5) {
                    k6 = 1 + (levelIndex < 5 ? 5 + levelIndex : 10) + j5;
                }
                int i7 = k6 != -1 ? getRatingFrame(levelIndex, k6) : 10;
                drawFrame(i7, 48 + (j5 << 3), (i >> 1) - 1, 3, 0);
            }
        }
        // In state 2 outside mode 2, the time is hidden below 10000 unless needsRedraw is set.
        if (k >= 10000 || needsRedraw || actionMode == 2 || gameState2 != 2) {
            drawText(formatTime(k), 126, k1, 24);
        }
        int l5 = 160 - (i >> 1);
        // Time has run out here while attempts are still under the target.
        if (gameState2 == 3 && cameraX >= 300000 - levelIndex / 5 * 30000 && attempt < (levelIndex < 5 ? 5 + levelIndex : 10)) {
            drawSoftKeys(3, 4);
        } else if (gameState2 != 2) {
            drawSoftKeys(46, -1);
        } else {
            drawFrame(141, 2, l5, 6, 0);
            drawText(new StringBuffer().append("").append(l).toString(), 7, l1, 20);
        }
        if (gameState2 != 5) {
            if (comboTimer > 0) {
                // Decrementing before clamping lets a large frameDelta2 end the animation in one
                // frame.
                comboTimer -= frameDelta2;
                int j7 = slideFromX;
                int j8 = slideFromY - 7;
                int k8;
                // The label animation runs on elapsed time 1300 - comboTimer. From 0 to 150 it
                // rises 7 px along a quarter sine. From 150 to 300 it holds. From 300 to 400 it
                // eases halfway back. After 400 it flies for 900 to (slideToY, 240), which is
                // below the 160-pixel screen, with an arc up to 80 px high.
                if ((k8 = 1300 - comboTimer) <= 400) {
                    if (k8 < 150) {
                        int i9 = sineTable[(k8 * 127) / 150 & 0x1ff] * 150 >> 10;
                        j7 = lerp(slideFromX, j7, i9, 150);
                        j8 = lerp(slideFromY, j8, i9, 150);
                    } else if (k8 >= 300) {
                        k8 -= 300;
                        int j9 = sineTable[(k8 << 7) / 100 & 0x1ff] * 100 >> 10;
                        j7 = lerp(j7, j7 + slideFromX >> 1, j9, 100);
                        j8 = lerp(j8, j8 + slideFromY >> 1, j9, 100);
                    }
                } else {
                    k8 -= 400;
                    if (k8 < 0) {
                        k8 = 0;
                    }
                    j7 = lerp(j7 + slideFromX >> 1, slideToY, k8, 900);
                    j8 = lerp(j8 + slideFromY >> 1, 240, k8, 900) - (sineTable[(k8 << 8) / 900 & 0x1ff] * 80 >> 10);
                }
                drawFrame(slideTitle, j7, j8, 20, 0);
                if (comboTimer < 0) {
                    comboTimer = 0;
                }
            }
            if (gameState2 == 2) {
                int k7 = getCameraY();
                int l8 = getScrollX();
                int k9 = (fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4;
                int l9 = k7;
                int k10 = l8;
                // blinks during the first second
                if (cameraX >= 1024 || (cameraX & 0x1ff) <= 256) {
                    if (cooldown > 0) {
                        drawFrame(144, l9, k10 + k9, 3, 0);
                    } else if (isKeyDown(131084)) {
                        drawFrame(143, l9, k10 + k9, 3, 0);
                    } else {
                        drawFrame(142, l9, k10 + k9, 3, 0);
                    }
                }
            }
            int l7 = countActiveSlots();
            if (gameState2 == 2 && l7 > 0) {
                int l10 = 0;
                int i11 = 0;
                int j11;
                // For 250 after lastItem, the old name moves down off the bottom as the current
                // one rises by l10 into place.
                if ((j11 = accumulatedTime - lastItem) >= 0 && j11 < 250) {
                    l10 = fontHeight(0) - (j11 * fontHeight(0)) / 250;
                    i11 = getImageWidth(119) - (j11 * getImageWidth(119 + iconOffset)) / 250;
                    int k11;
                    if ((k11 = highlightIndex) != -1) {
                        drawScrollingText(0, strings1[k11], 127, (159 + (fontHeight(0) - l10)) - (fontHeight(0) >> 3), 40, 11,
                                          128 - getImageWidth(119 + iconOffset), true, false);
                    }
                    drawFrame(119 + iconOffset, (128 + getImageWidth(119 + iconOffset)) - i11, 159, 40, 0);
                }
                int i13 = 119 + currentIconOffset;
                int i12;
                if ((i12 = reverseLookup(0)) != -1) {
                    drawScrollingText(0, strings1[i12], 127 - getImageWidth(i13),
                                      (l10 + 159) - (fontHeight(0) >> 3), 40, 11,
                                      128 - getImageWidth(i13), true, false);
                }
                drawFrame(i13, i11 + 128, 159, 40, 0);
                graphics.setColor(1987238);
            }
        }
        if (gameState2 != 2 && gameState2 != 5) {
            drawScrollArrows(currentLine > 0, currentLine < lastLine - 1);
        }
    }

    private static void drawPanel() {
        int[] ai = new int[countActiveSlots()];
        int[] ai1 = new int[countActiveSlots()];
        int[] ai2 = new int[countActiveSlots()];
        for (int i = 0; i < countActiveSlots(); i++) {
            if (hitTargets[i] != -1) {
                ai[i] = reverseLookup(i);
                int k = i;
                int i1 = hitTargets[i];
                int j = 0;
                short found;
                // look for an entry of this target whose tile is present and not flagged
                search:
                while (true) {
                    if (j >= entryTable.length) {
                        found = -1;
                        break;
                    }
                    // entryTable holds triples: the tile value at j and the target at j + 2. Its
                    // length must be a multiple of 3, or j + 2 overruns.
                    if (entryTable[j + 2] == i1) {
                        short tileValue = entryTable[j];
                        int k1 = cursorMin;
                        while (true) {
                            boolean flag;
                            // skipRun returning -1 ends this target's runs, and the scan moves on
                            // to the next triple. If no triple matches, found stays -1.
                            if ((k1 = skipRun(backgroundId, k1)) != -1) {
                                int j2 = advanceIndex(backgroundId, 0, k1, 2);
                                // j2 packs the row in its top byte and the column in its low 24
                                // bits. The tile value is compared after dropping its low 3 bits.
                                // Runs flagged 0x4000 are skipped.
                                if (tiles[j2 >> 24][j2 & 0xffffff] >> 3 != tileValue
                                        || (tiles[backgroundId >>> 13][k1] & 0x4000) != 0) {
                                    continue;
                                }
                                flag = true;
                            } else {
                                flag = false;
                            }
                            if (flag) {
                                found = entryTable[j];
                                break search;
                            }
                            break;
                        }
                    }
                    j += 3;
                }
                ai1[k] = found;
                int k2 = indexOf(ai1[i]) * 5;
                // This maps the centre of the bounds onto a 3x3 grid, which needs x in -200..199
                // and y in -150..149. For example, a centre of (0,0) gives column 200*3/400 = 1,
                // row 150*3/300 = 1, so cell 4. An x of exactly 200 would give column 3.
                int j5 = (bounds[k2] + bounds[k2 + 2] >> 1) + 200;
                int k5 = (bounds[k2 + 1] + bounds[k2 + 3] >> 1) + 150;
                int l5 = j5 * 3 / 400;
                ai2[i] = k5 * 3 / 300 * 3 + l5;
            }
        }

        int k4;
        // This is a quadratic ease over animProgress in 0..500. For example, 250 gives 250*250/500
        // = 125. In state 5 it runs mirrored and snaps to the header height at 500.
        int j6 = (k4 = gameState2 == 5 ? 500 - animProgress : animProgress) * k4 / 500;
        if (gameState2 == 5) {
            j6 = 500 - j6;
        }
        // In state 5 the panel slides up from the bottom. Otherwise it drops from the top, offset
        // by the header when the next mode is 5.
        int l6 = j6 * (160 - (fontHeight(0) < 8 ? 8 : fontHeight(0))) / 500;
        if (gameState2 == 5) {
            l6 = 160 - l6;
            if (animProgress >= 500) {
                l6 = fontHeight(0) < 8 ? 8 : fontHeight(0);
            }
        } else if (nextMode == 5) {
            l6 = (fontHeight(0) < 8 ? 8 : fontHeight(0)) + l6;
        }
        int j7 = fontHeight(0) < 8 ? 8 : fontHeight(0);
        int k7 = focusLevel;
        int l7 = countActiveSlots();
        int i8 = 0;
        int k8 = l7;
        int s1 = k7;
        int[] l9 = ai2;
        int[] j9 = ai1;
        int[] k9 = ai;
        String s2 = "";
        int j10 = 160 - (j7 << 1);
        int k10 = 124;
        int l8 = l6;
        int i10 = 2;
        int i11;
        // The row height is at least 7 even for smaller fonts.
        if ((i11 = fontHeight(0)) < 7) {
            i11 = 7;
        }
        textWidth(0, "6");
        int m1 = 0;
        int i9 = l8 - (fontHeight(0) >> 1);
        int l10 = fontHeight(0);
        drawFrame(9, 2, i9 + j10, 36, 4);
        drawFrame(9, 126, i9 + j10, 40, 0);
        graphics.setColor(1987238);
        graphics.drawRect(2, i9 + i11, 123, j10 - i11 - 3);
        graphics.fillRect(5, i9 + j10, 118, 1);
        graphics.setColor(16777215);
        graphics.fillRect(5, i9 + j10 - 3, 118, 3);
        drawFrame(8, 3, i9 + l10, 36, 4);
        drawFrame(8, 126, i9 + l10, 40, 0);
        fillGradient(3, i9 + l10, 122, fontHeight(0) - 1, 14478833, 9487581, 10);
        applyColor(14478833);
        graphics.fillRect(5, i9 - 3 + l10, 118, 3);
        applyColor(1987238);
        graphics.fillRect(5, i9 + l10 - 3, 118, 1);
        graphics.setColor(16777215);
        int i12 = i9 + i11 + fontHeight(0);
        int i13 = i9 + j10 - 3;
        // The footer strip is at least 10 px tall.
        int j13 = fontHeight(0) > 10 ? fontHeight(0) : 10;
        int k13 = i13 - j13;
        graphics.fillRect(3, k13, 122, j13 + 1);
        graphics.setColor(0);
        drawShadowedText(0, strings1[73], 59, k13 + 1 + (j13 >> 1) - (fontHeight(0) >> 1), 17);
        int k14 = 59 + (textWidth(0, strings1[73]) >> 1);
        int i15 = k13 + 1 + (j13 >> 1);
        drawFrame(116, k14 + 2, i15, 6, 0);
        // The marker steps 3 px per grid column (cell % 3) and per row (cell / 3) over minimap
        // frame 116.
        drawFrame(117, k14 + (1 + l9[s1] % 3 * 3) + 2, i15 + (1 + l9[s1] / 3 * 3) - 5, 20, 0);
        graphics.setColor(16777215);
        graphics.setColor(0);
        drawScrollingText(0, strings1[k9[s1]], 64, i9 + i11 - (fontHeight(0) >> 3), 17, 4, 124, true, true);
        graphics.setColor(11260893);
        graphics.fillRect(3, i12, 122, 1);
        graphics.fillRect(3, k13, 122, 1);
        setClipRect(3, i12, 122, k13 - i12);
        // The background tile repeats on a 15 px grid inside the clip.
        for (int l12 = i12; l12 < k13; l12 += 15) {
            for (int j14 = 2; j14 < 126; j14 += 15) {
                drawFrame(7, j14, l12, 20, 0);
            }

        }

        drawFrame(j9[s1], 64, i12 + (k13 - i12 >> 1), 3, 0);
        setClipRect(0, 0, 128, 160);
        graphics.setColor(1987238);
        graphics.fillRect(2, i12, 124, 1);
    }

    private static int getRowHeight() {
        int i;
        if ((i = fontHeight(0)) < 7) {
            i = 7;
        }
        return i;
    }
    /**
     * This is the widest of the digits 2 to 5, at least 6, plus 4 px of padding.
     */
    private static int measureMaxWidth() {
        int i = 6;
        for (int j = 2; j < 6; j++) {
            int k;
            if ((k = textWidth(0, new StringBuffer().append("").append(j).toString())) > i) {
                i = k;
            }
        }

        int i1;
        return (i1 = i + 4) < 8 ? 8 : i1;
    }


}
