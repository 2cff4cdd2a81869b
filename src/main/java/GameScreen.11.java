import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] sharedTable;
    private static int sharedValue;
    private static byte[] pngEndMarker = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[28041];
    private static int storedValue;
    private static int firstCounter = 0;
    private static int secondCounter = 0;

    private static PlayerListener playerListener = new PlayerEventListener();

    private static boolean musicEnabled = false;

    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    private static int keyState;
    private static int cachedFontIndex = -1;
    private static int cachedFontVersion = -1;
    private static int clipY;
    private static int animTime;
    private static int accumulatedTime;
    private static int frameDelta2;
    private static boolean needsRedraw;

    private static int blinkTime;
    private static boolean toggleState;
    private static byte[] saveData;
    private static byte[] extraData;
    private static short[] codeShorts;

    private static boolean loaded;
    private static boolean holdState;
    private static int stepCount;

    private static boolean active = true;

    private static String[] strings = new String[405];
    private static boolean[] unlocked = new boolean[80];

    private static int keyQueueSize = 0;

    private static Graphics graphics;
    private static DataInputStream dataInput;

    private static boolean quietMode;
    private static int cursorY;
    private static boolean showingDialog;
    private static int currentItem;

    private static int[] focusStack = new int[5];
    private static int[] cursorStack = new int[5];
    private static int[] itemIds2 = new int[9];

    private static int currentTab;
    private static int cursor;
    private static int savedIndex;

    private static int mode;

    private static int lastState;
    private static int rowTop;
    private static int cachedIndex;
    private static int[] itemIds3;

    private static String[] names;
    private static short[] itemIds = new short[100];
    private static int drawY;
    private static int animFrame;

    private static boolean busy;
    private static byte[] levelStatus;

    private static String playerName;

    private static int choice;
    private static int lastCell;
    private static int[] hitTargets;
    private static int cameraX;
    private static int cameraY;
    private static int posY;
    private static boolean exitPrompted;

    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVelX;
    private static int[] particleVelY;
    private static int[] particleLife;
    private static int particleHead;
    private static int[] curve2;

    private static int animTimer;
    private static int currentLevel;

    private static int currentWorld;
    private static boolean curveDirty;

    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;

    private static short[] sineTable;
    private static int[] tileData;
    private static int levelIndex;

    private static boolean screenActive;
    private static int pauseTimer;
    private static int pendingDirY;

    private static void drawPageSelector(int x, int y, int width, String title, int page, int pageCount, boolean framed) {
    	int rowHeight = getRowHeight();
    	int edgeHeight = getRowHeight();
    	int tabWidth = measureMaxWidth();
    	int edgeWidth = measureMaxWidth();
    	graphics.setColor(0x1e52a6);
    	if(framed) {
    		drawFrame(2, x, y, 20, 4);
    		drawFrame(2, x + width, y, 24, 0);
    	} else {
    		graphics.fillRect(x, y, 2, 1);
    		graphics.fillRect((x + width) - 2, y, 2, 1);
    	}
    	graphics.fillRect(x + 19, y, width - 19, 1);
    	graphics.fillRect(x, y, 19, 1);
    	graphics.fillRect(x, y, edgeWidth, edgeHeight);
    	// 128 is the screen width. The right edge block is anchored there, not to x + width.
    	graphics.fillRect(128 - edgeWidth, y, edgeWidth, edgeHeight);
    	graphics.fillRect(x + 19, y + 1, width - 19, rowHeight - 1);
    	// The arrows blink every 500 ms and appear only where a previous or next page exists.
    	if((animTime / 500 & 1) == 0) {
    		if(page > 0)
    			drawFrame(18, x + (edgeWidth >> 1), y + (edgeHeight >> 1), 3, 4);
    		if(page < pageCount - 1)
    			drawFrame(18, (x + width) - (edgeWidth >> 1), y + (edgeHeight >> 1), 3, 0);
    	}
    	// Tabs for later pages are packed right-aligned against the right arrow area.
    	for(int tab = page + 1; tab < pageCount; tab++) {
    		int tabX = x + width - edgeWidth - (pageCount - tab) * tabWidth;
    		graphics.setColor(0x18386b);
    		graphics.fillRect(tabX + tabWidth, y + 1, 1, rowHeight - 1);
    		drawFrame(2, tabX + tabWidth, y, 24, 0);
    		graphics.setColor(0xffffff);
    		drawShadowedText(0, tab + 1 + "", tabX + (tabWidth >> 1), y + (rowHeight - fontHeight(0) >> 1), 17);
    	}

    	graphics.setColor(0xffffff);
    	int activeX = x + tabWidth + (width - edgeWidth - tabWidth - (pageCount - page) * tabWidth);
    	graphics.fillRect(19, y + 1, activeX - 19, rowHeight);
    	graphics.fillRect(activeX, y + 1, tabWidth - 1, 1);
    	graphics.fillRect(activeX, y + 2, tabWidth, rowHeight - 2);
    	drawFrame(3, activeX + tabWidth, y, 24, 0);
    	graphics.setColor(0x1e52a6);
    	drawShadowedText(0, title + " " + (page + 1), activeX + tabWidth, y + (rowHeight - fontHeight(0) >> 1), 24);
    }

    private static void initParticles() {
    	particleX = new int[60];
    	particleY = new int[60];
    	particleVelX = new int[60];
    	particleVelY = new int[60];
    	particleLife = new int[60];
    	particleHead = 0;

    	for(int i = 0; i < 60; i++) {
    		particleX[i] = 0;
    		particleY[i] = 0;
    		particleVelX[i] = 0;
    		particleVelY[i] = 0;
    		particleLife[i] = 0;
    	}
    }

    private static void clearParticles() {
    	particleX = null;
    	particleY = null;
    	particleVelX = null;
    	particleVelY = null;
    	particleLife = null;
    }

    // Emits a burst of 20 particles at the given point, reusing the ring buffer slots.
    private static void spawnParticles(int x, int y) {
    	for(int n = 0; n < 20; n++) {
    		int slot = particleHead;
    		particleHead = (particleHead + 1) % 60;
    		particleX[slot] = x << 10;
    		particleY[slot] = y << 10;
    		// With a non-negative random value, velocities fall in -250..249 and lifetimes in
    		// 500..1499.
    		particleVelX[slot] = nextRandom() % 500 - 250;
    		particleVelY[slot] = nextRandom() % 500 - 250;
    		particleLife[slot] = nextRandom() % 1000 + 500;
    	}
    }

    private static void updateParticles() {
    	for(int i = 0; i < 60; i++) {
    		// Life drops by 30 per update, so a lifetime of 500..1499 lasts about 17 to 50
    		// updates. Slots at zero stay idle until reused.
    		particleLife[i] -= 30;
    		if(particleLife[i] < 0) {
    			particleLife[i] = 0;
    		} else {
    			particleX[i] += particleVelX[i] * 10 << 3 >> 3;
    			particleY[i] += particleVelY[i] * 10 << 3 >> 3;
    			// Gravity: adds 24000/1024 to the vertical velocity, e.g. 0 becomes 23, before the
    			// downward cap of 1500.
    			particleVelY[i] = (particleVelY[i] << 10) + 24000 >> 10;
    			if(particleVelY[i] > 1500)
    				particleVelY[i] = 1500;
    		}
    	}
    }

    private static void drawParticles() {
    	for(int i = 0; i < 60; i++) {
    		if(particleLife[i] > 0)
    			drawFrame((particleLife[i] << 1) / 1500 + 4, (particleX[i] >> 10) + clampScroll(), (particleY[i] >> 10) + getCameraX(), 3, 0);
    	}
    }

    private static void handleScreenEvent(int i) {
    	if(!screenActive)
    		return;
    	if(curve2 != null) {
    		curve2 = null;
    		clearParticles();
    	}
    	if(i == 0)
    		unloadSection(0);
    	if(!curveDirty && !quietMode) {
    		stopMusic();
    		playSound(1, 128, 1);
    		curveDirty = true;
    	}
    	animTimer = 0;
    	if(!quietMode)
    		loadChunk(2, 75);
    	int progress = headerLength();
    	if(i == 7) {
    		currentWorld = saveData[5];
    		int level = saveData[6];
    		// Only when the cursor sits on the newest reachable level does it advance. For
    		// example, world 1 level 4 with progress 10 moves to world 2 level 0. Past the last
    		// world it is held at world 4 level 4.
    		if(currentWorld * 5 + level == progress - 1) {
    			level++;
    			if((currentWorld * 5 + level) % 5 == 0) {
    				currentWorld++;
    				level = 0;
    			}
    			if(currentWorld == 5) {
    				currentWorld = 4;
    				level = 4;
    			}
    		}
    		updateLevelLocks();
    		cursor = level;
    	}
    	if(i == 9) {
    		for(int world = 0; world < 5; world++) {
    			// Item records are 4 shorts from offset 658. Field 2 of items 24..28 is set to 1
    			// for worlds not yet reached. With progress 12, worlds 0 and 1 stay open.
    			codeShorts[658 + ((world + 24 << 2) + 2)] = (short) ((progress / 5 >= world + 1) ? 0 : 1);
    		}

    	}
    	if(i == 5 && choice != -1) {
    		// Level indices 5 and 10 share ranking tables 3 and 4.
    		int table = levelIndex;
    		if(table == 5)
    			table = 3;
    		if(table == 10)
    			table = 4;
    		int score = -cameraX;
    		int rank = getRankPosition(table, score);
    		if(rank != -1) {
    			playerName = runDialog(strings[44], playerName, 46, 8, 3);
    			String name = playerName;
    			if(cachedIndex != table || itemIds3 == null)
    				loadRankings(table);
    			int inserted = -1;
    			// Insert before the first lower score and move the following rows down by one.
    			for(int pos = 0; pos < 10; pos++) {
    				if(score <= itemIds3[pos])
    					continue;
    				for(int row = 8; row >= pos; row--) {
    					for(int column = 0; column < 5; column++)
    						itemIds3[row + 1 + column * 10] = itemIds3[row + column * 10];

    					for(int column = 0; column < 2; column++)
    						names[row + 1 + column * 10] = names[row + column * 10];

    				}

    				itemIds3[pos] = score;
    				itemIds3[pos + 10] = pos;
    				itemIds3[pos + 20] = 0;
    				// Column 3 holds seconds since the epoch.
    				itemIds3[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
    				itemIds3[pos + 40] = 0;
    				names[pos] = name;
    				names[pos + 10] = "";
    				inserted = pos;
    				break;
    			}
    			if(inserted < 0) {
    				rank = -1;
    			} else {
    				int shownRank = 1;
    				int previousScore = -1;
    				// A row shares the previous rank only when its score matches and column 4 is
    				// non-zero. The new row has 0 there, so it always gets its own position.
    				for(int pos = 0; pos < 10; pos++)
    					if(itemIds3[pos] == previousScore && itemIds3[pos + 40] != 0) {
    						itemIds3[pos + 10] = shownRank;
    					} else {
    						itemIds3[pos + 10] = pos + 1;
    						shownRank = pos + 1;
    						previousScore = itemIds3[pos];
    					}

    				saveScores();
    				rank = inserted;
    			}
    			saveScores();
    			saveRecords();
    		}
    		resetScores();
    		lastCell = rank;
    		showHighScores(currentLevel);
    		choice = -1;
    	}
    }

    // Maps a level index and a value to a rating tier from 0 to 3.
    private static int getRatingTier(int i, int j) {
    	// The threshold is the level index plus 5, or 10 from index 5 on. For i = 2: below 7 gives
    	// 0, 7..9 gives 1, 10..11 gives 2, and 12 or more gives 3.
    	int k = i < 5 ? i + 5 : 10;
    	if(j < k)
    		return 0;
    	if(j < k + 3)
    		return 1;
    	if(j < k + 5)
    		return 2;
    	return 3;
    }

    private static int getRatingFrame(int i, int j) {
    	int k = getRatingTier(i, j);
    	// Frames 12..15, one per tier.
    	return 12 + k;
    }

    // Locks levels in the current world based on completion flags.
    private static void updateLevelLocks() {
    	// Sets field 2 of items 18..22 to 1 for levels with zero status that lie beyond progress.
    	// The level equal to progress stays open.
    	for(int i = 0; i < 5; i++)
    		if(levelStatus[currentWorld * 5 + i] == 0 && headerLength() < currentWorld * 5 + i)
    			codeShorts[658 + ((18 + i << 2) + 2)] = 1;
    		else
    			codeShorts[658 + ((18 + i << 2) + 2)] = 0;

    }

    private static void drawMenuBackground() {
    	graphics.setColor(0xffffff);
    	graphics.fillRect(0, 0, 128, 160);

    	for(int i = 0; i < 160; i += 7)
    		drawFrame(17, 0, i, 20, 0);

    	if(busy) {
    		graphics.setColor(0xabd3dd);
    		// The header is 23 pixels high in mode 5 and 34 otherwise. Ruled lines start below it.
    		for(int lineY = mode != 5 ? 34 : 23; lineY < 160; lineY += fontHeight(0))
    			graphics.fillRect(9, lineY, 128, 1);

    		graphics.setColor(0x3b3e43);
    		int textY = 80 - ((80 - (mode != 5 ? 34 : 23)) % fontHeight(0));
    		drawShadowedText(0, strings[20], 64, textY, 17);
    		int textW = textWidth(0, strings[20]);
    		// Shows 0, 1 or 2 trailing dots as animFrame cycles.
    		for(int dot = 1; dot < animFrame % 3 + 1; dot++)
    			drawShadowedText(0, ".", 64 + (textW >> 1) + dot * textWidth(0, "."), textY, 17);

    		return;
    	}
    	if(focusStack[currentTab] == 0 && !showingDialog)
    		drawFrame(0, 66, (mode != 5 ? 34 : 23) >> 1, 3, 0);
    	if(focusStack[currentTab] == 9) {
    		drawFrame(115, 66, (mode != 5 ? 34 : 23) >> 1, 3, 0);
    		graphics.setColor(0xffae00);
    		keyState = 0;
    		drawShadowedText(0, strings[63], 66, ((mode != 5 ? 34 : 23) >> 1) + (fontHeight(0) >> 1), 33);
    	}
    }

    private static void renderMenu() {
    	animTimer += frameDelta2;
    	drawMenuBackground();
    	int rowSpacing = fontHeight(0);
    	if(mode == 5)
    		rowSpacing = getRowSpacing();
    	if(focusStack[currentTab] != 7 && focusStack[currentTab] != 5) {
    		// The seed depends only on the focused screen, so the icon height stays fixed per
    		// screen. Odd and even screens use frames 19 and 20.
    		int iconY = 10 + (hashSeed(314 + focusStack[currentTab] * 57) >> 1) % ((mode != 5 ? 34 : 23) - 20);
    		drawFrame(20 - (focusStack[currentTab] & 1), 112, iconY, 3, 0);
    	}
    	if((mode == 0 || mode == 5 || focusStack[currentTab] == 5) && !showingDialog) {
    		graphics.setColor(0xabd3dd);
    		int firstLine = (focusStack[currentTab] != 5 ? mode == 5 ? 23 : 34 : drawY + fontHeight(0));

    		for(int lineY = firstLine; lineY < 160; lineY += rowSpacing)
    			graphics.fillRect(9, lineY, 128, 1);

    		if(focusStack[currentTab] != 5) {
    			graphics.setColor(0xdcedf1);
    			graphics.fillRect(14, rowTop + 1, 114, rowSpacing - 1);
    		}
    	}
    	if(focusStack[currentTab] == 7) {
    		// The result is discarded.
    		fontHeight(0);
    		drawPageSelector(0, 0, 128, strings[43], currentWorld, 5, false);
    	}
    	if(focusStack[currentTab] == 0 && !busy && !showingDialog) {
    		drawCommands(0x4000, 0, 0, 160, 0x400, 0);
    		drawCommands(0x4001, 0, 128, 160, 0x400, 0);
    	}

		if (focusStack[currentTab] != 0 && !showingDialog && mode != 2 && mode != 5) {
			graphics.setColor(0);
			drawShadowedText(0, strings[lastState], 64, ((mode != 5 ? 34 : 23) + smallFont.getHeight()) >> 1, 33);
		}
    }

    private static void drawLevelLabel() {
    	if(focusStack[currentTab] == 1)
    		return;
    	if(mode == 0 || mode == 5)
    		if(!showingDialog) {
    			boolean locked = false;
    			if(mode == 5) {
    				int level = findItemIndex(focusStack[currentTab], itemIds2[cursor]);
    				locked = levelStatus[currentWorld * 5 + level] == 0;
    				// The level right after progress is playable even without status.
    				if(locked && currentWorld * 5 + level == headerLength())
    					locked = false;
    				// Items 24..28 are world entries. They lock until progress reaches world * 5 +
    				// 5, and their label is then replaced by strings[71].
    				if(itemIds2[cursor] >= 24 && itemIds2[cursor] <= 28) {
    					locked = false;
    					if(headerLength() / 5 < (itemIds2[cursor] - 24 + 1))
    						locked = true;
    				}
    			}
    			String s = strings[codeShorts[658 + ((itemIds2[cursor] << 2) + 3)]];
    			if(locked && itemIds2[cursor] >= 24 && itemIds2[cursor] <= 28)
    				s = strings[71];
    			int labelWidth = textWidth(0, s);
    			int markerX = 63 + (labelWidth >> 1) + 1;
    			if(itemIds2[cursor] >= 24 && itemIds2[cursor] <= 28)
    				markerX = labelWidth + 15;
    			markerX += 4;
    			if(mode == 5)
    				drawFrame(21, markerX, rowTop + (getRowSpacing() >> 1) + ((sineTable[(animTime >> 2) & 0x1ff] * (getRowSpacing() >> 2)) >> 10), 36, 0);
    			else
    				drawFrame(21, markerX, rowTop + (fontHeight(0) >> 1) + ((sineTable[(animTime >> 2) & 0x1ff] * (fontHeight(0) >> 2)) >> 10), 36, 0);
    		}
    }

    private static String formatTime(int millis) {
    	int totalSeconds = millis / 1000;
    	int seconds = totalSeconds % 60;
    	int minutes = totalSeconds / 60;
    	// Seconds are zero-padded: 65000 gives "1:05".
    	return minutes + ":" + (seconds >= 10 ? "" : "0") + seconds;
    }

    private static int getTileOffset(int i, int j) {
    	// 15 ints per i, 3 per j, taking field 2.
    	return tileData[i * 15 + j * 3 + 2] - 4;
    }

    private static int getRowSpacing() {
    	// The page view uses a fixed 10-pixel gap. Other views add a gap of the font height, but
    	// at least 10.
    	if(focusStack[currentTab] == 7)
    		return fontHeight(0) + 9 + 1;
    	int gap = fontHeight(0);
    	if(10 > gap)
    		gap = 10;
    	return fontHeight(0) + gap;
    }

    private static void drawSparkles(int x, int y) {
    	int count;
    	// At least 3 sparkles, with one more per 8 pixels of box width plus height.
    	if((count = (boxW + boxH) >> 3) < 3)
    		count = 3;
    	int width = boxW;
    	int height = boxH;
    	// Zero sizes are raised to 1 so the modulo below never divides by zero.
    	if(width == 0)
    		width = 1;
    	if(height == 0)
    		height = 1;
    	graphics.setColor(0xffffff);
    	for(int n = 0; n < count; n++) {
    		int seed = n + animTime / 128;
    		int sparkX = x + hashSeed(seed + 2349) % width;
    		int sparkY = y + hashSeed(seed + 5384) % height;
    		// Each sparkle runs a cycle of count * 128 ms. The size goes 2, 1, 0, 1, 2 and is
    		// capped at 2.
    		int phase = (animTime + (seed << 7)) % (count * 128);
    		int size = (phase * 6) / (count * 128) - 2;
    		if(size < 0)
    			size = -size;
    		if(size > 2)
    			size = 2;
    		drawFrame(4 + size, boxX + sparkX, boxY + sparkY, 3, 0);
    	}

    }

    // Looks for a sprite at the current position; on a hit starts a transition and spawns particles.
    private static boolean handlePointerPress() {
    	// Runs once and tests hitTargets[0] first. A hit here stores a positive pauseTimer and the
    	// fallback below a negative one, which tells the two apart.
    	for(int i = 0; i < 1; i++) {
    		int j;
    		// Fixed-point offsets are shifted to pixels and measured from 400 and 300.
    		if((j = findSpriteAt(hitTargets[0], (400 - (cameraY >> 10)), 300 - (posY >> 10))) != -1) {
    			beginTransition(j, 0);
    			markSprite(j);
    			spawnParticles((getCameraY() - clampScroll()), (getScrollX() - getCameraX()) +
                                (fontHeight(0) < 8 ? 8 : fontHeight(0)));
    			pauseTimer = accumulatedTime;
    			pendingDirY = 0;
    			exitPrompted = false;
    			return true;
    		}
    	}

    	int j;
		if((j = findSpriteAt(0, 400 - (cameraY >> 10), 300 - (posY >> 10))) != -1) {
			beginTransition(j, -1);
			markSprite(j);
			spawnParticles((getCameraY() - clampScroll()), (getScrollX() - getCameraX()) +
                            (fontHeight(0) < 8 ? 8 : fontHeight(0)));
			pauseTimer = -accumulatedTime;
			return true;
		}
    	return false;
    }
}
