import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] paletteColors;
	private static int chunkOffset;
	private static int chunkLength;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static int currentSound;
	private static boolean soundLoaded;
	private static int soundLoop;
	private static int frameCount;

	// music
	private static boolean musicOn = false;

	// Font
	private static Font smallFont      = Font.getFont(64, 1, 8);
	private static Font bigFont        = Font.getFont(64, 0, 16);

	private static int textOffset;
	private static Graphics bufferGraphics = null;
	private static int lastFrameTime;
	private static int frameDelta;
	private static boolean dirty;
	private static byte[] settings;
	private static short[] dataTable;
	private static boolean paused;
	private static boolean optionLocked;
	private static boolean vibrateMotor = true;
	private static String[] texts = new String[405];
	private static boolean[] levelFlags = new boolean[80];
	private static Graphics graphics;
	private static ByteArrayInputStream rankInput;
	private static DataInputStream rankData;
	private static boolean inGame;
	private static boolean highlightRecord;
	private static GameScreen instance;
	private static int pendingKey;
	private static boolean menuShown;
	private static boolean autoKeyEnabled;
	private static boolean showingDialog;
	private static int keyTimer;
	private static int[] screenStack = new int[5];
	private static int[] itemIds = new int[9];
	private static int currentScreen;
	private static int cursor;
	private static int itemCount;
	private static int selectMode;
	private static int firstVisible;
	private static int messageScroll;
	private static int visibleCount;
	private static int dialogCursor;
	private static int loadedRankLevel;
	private static int[] rankScores;
	private static String[] rankNames;
	private static short[] entryLayout = new short[100];
	private static int linesPageCount;
	private static int highlightedTextCount;
	private static int lastLine;
	private static int listSize;
	private static int listTop;
	private static int listHeight;
	private static int linesStart;
	private static int linesY;
	private static int linesX;
	private static int linesScroll;
	private static byte[] levelStates;
	private static int unlockTimer;
	private static boolean unlockAnimating;
	private static String[] recordLabels;
	private static int[] bestTimes;
	private static int highlightedEntry;
	private static int introTimer;
	private static int particleTimer;
	private static int bounceTimer;
	private static int[] particles;
	private static int blinkTimer;
	private static int blinkState;
	private static int viewedWorld;
	private static int currentWorld;
	private static short[] sineTable;

	private static void paint_mainLoop() {
		setClipRect(0, 0, 128, 160);
		if (showingDialog) {
			updateLevelLocks();
			int SOFTKEY_Y = selectMode == 5 ? 23 : 34;	// 取得 Soft Key y 座標
			graphics.setColor( 0x003d6fbf );
			drawLines(0, 9, SOFTKEY_Y, dialogCursor*highlightedTextCount);
			drawScrollArrows(dialogCursor > 0, dialogCursor < lastLine - 1);
			drawSoftKeys(3, 4);
			drawLevelLabel();
			return;
		}

		// 片頭動畫, 時間到自動送出按鍵
		if (autoKeyEnabled) {
			// After 14 s the intro ends itself by feeding a key press through keyPressed.
			if ((introTimer += frameDelta) >= 14000) {
				instance.keyPressed(dataTable[18] - 20);
			} else {
				int color;
				int color2;
				if (introTimer < 4000) {
					color = 0x00dbeef3;
					color2 = 0x00dbeef3;

				} else if (introTimer < 10000) {
					// Ramps 0..256 over the 6000 ms after 4000 ms. For example, introTimer 7000
					// gives k = 128.
					int k = (introTimer - 4000) * 256 / 6000;

					color = blendColor(0x00dbeef3, 0x00dbeef3, k);
					color2 = blendColor(0x00dbeef3, 0x00a8d6e2, k);

				} else {
					// Quadratic fade that follows bounceTimer: 900 gives 256, 450 gives 64.
					// Negative timer values truncate to 0.
					int k = 256*bounceTimer/900*bounceTimer/900;

					color = blendColor(0x00dbeef3, 0x00ffffff, k);
					color2 = blendColor(0x00a8d6e2, 0x00dfdfdf, k);
				}

				for (int i=0 ; i<5 ; i++) {
					graphics.setColor( (i&1) ==0 ? color : color2 );

					// Five 26-px strips at x = 0, 25, 51, 76, 102. They overlap by a pixel, so no
					// gap appears at any position.
					graphics.fillRect(128*i/5, 0, 26, 160);
				}
				if (introTimer < 2000) {
					drawFrame(91, 64, 80, 3, 0);
				} else if (introTimer < 4000) {
					drawFrame(90, 64, 80, 3, 0);
				} else {

					// 以 10ms 為單位更新位置 (座標為 10 位元定點數)
					for (particleTimer+=frameDelta; particleTimer>=0 ; particleTimer-=10) {
						if (bounceTimer != -1) {
							for (int i=0 ; i<125 ; i++) {
								// Each particle uses four ints: x, y, start time and y velocity. A
								// particle stays still until introTimer passes its start time.
								if (introTimer > particles[(i<<2)+2]) {
									particles[ (i<<2)+3 ] += 50;
									particles[ (i<<2)+1 ] += particles[ (i<<2)+3 ];
								}
							}
						}

						if (bounceTimer == 0 && particles[1] > 80<<10) {
							particles[1] = 80<<10;
							bounceTimer = 900;
						} else if (bounceTimer > 0) {
							particles[1] = 80 << 10;
							particles[3] = 0;
							particles[4] = 38 << 10;
							particles[5] = -20 << 10;
							particles[7] = 0;
							bounceTimer -= 10;
							if (bounceTimer <= 0) {
								bounceTimer = -1;
							}
						} else if (bounceTimer == -2) {
							particles[3] += 50;
							particles[1] += particles[3];
						}


						if (introTimer >= 12000) {
							if (bounceTimer == -2) particles[4] -= 1500;
							particles[7] += 50;
							particles[5] += particles[7];
							if (particles[5] > 80 <<10 && bounceTimer == -1) {
								// On landing, the second object's velocity is reversed and halved.
								// This moves the state to -2, in which the first particle falls
								// again and the object slides left.
								particles[7] = -particles[7] >> 1;
								bounceTimer = -2;
							}

						}

						updateParticles();
					}


					// Once bouncing has finished (timer negative), only the first particle is
					// still drawn.
					int num = (bounceTimer > -1) ? 125 : 1;

					for (int i=0 ; i<num ; i++) {
						int anim = 40 + i%49;
						int dy2 = 0;
						if (i == 0) {
							anim = 92;
							// The index is masked to 0..511, so sineTable needs at least 512
							// entries. The wobble is scaled by (bounceTimer/900)^2, so it fades to
							// 0 as bounceTimer counts down.
							int angle = sineTable[900 - bounceTimer << 1 & 0x1ff] * 23 >> 2;
							dy2 = angle * bounceTimer / 900 * bounceTimer / 900;
						}

						drawFrame(anim, particles[i<<2] >> 10, (particles[ (i<<2)+1 ]+dy2) >> 10, 3, 0);
					}

					if (introTimer > 12000) {
						drawFrame(75, particles[4] >> 10, particles[5] >> 10, 3, 0);
					}
				}

				drawParticles();
			}

			drawSoftKeys(65, -1);
			return;
		}

		menuShown = true;

		updateLevelLocks();
		int SOFTKEY_Y = (selectMode == 5 ? 23 : 34);
		int i = -1;
		boolean cursorUp = false;
		boolean cursorDown = false;
		int SOFTKEY_R;
		if (currentScreen > 0) {
			SOFTKEY_R = 7;
		} else if (inGame) {
			SOFTKEY_R = 10;
		} else {
			SOFTKEY_R = 9;
		}

		switch (selectMode) {
		case 0: // 遊戲功能
			for (int index=firstVisible ; index<itemCount && index-firstVisible<visibleCount ; index++) {
				// Each item has four shorts at dataTable[658 + id*4]: type, param, state and text
				// id. Type 4 is an on/off switch, type 5 is a bar, and state 1 greys the item out.
				int itemLevel = itemIds[index] << 2;
				short c = dataTable[ itemLevel + 658 ];
				short param = dataTable[ 658 + (itemLevel +1) ];
				short state = dataTable[ 658 + (itemLevel +2) ];
				short textId = dataTable[ 658 + (itemLevel +3) ];

				String text = texts[textId];
				int color = 0x003b3e43;
				if (c == 4) {
					String label = text + " : ";
					if (settings[param] == 1) {
						text = label + texts[11];
					} else {
						text = label + texts[12];
					}

				}

				int cx = 64;
				if (c == 5) {
					text = text + " : ";
					int w = textWidth(0, text);
					// Centers "label : " plus a 32-px bar on x = 64. For w = 40, barX = 68 and the
					// text center is 48, so the text spans 28..68 and the bar spans 68..100.
					int barX = 64 - (w + 32 >> 1) + w;
					cx = barX - (w >> 1);
					if (param == 0) {
						// param 0 shows settings[3], the same volume value changeVolume edits.
						drawProgressBar(barX, SOFTKEY_Y, 32, fontHeight(0), settings[3]);
					} else {
						drawProgressBar(barX, SOFTKEY_Y, 32, fontHeight(0), settings[param]);
					}

				}
				if (state == 1) {
					color = 0x009eabc2;
				} else if (index == cursor) {
					color = 0x003b3e43;
					if (c == 4) {
						i = 8;

					} else if (c == 5) {

						if (param == 0) {
							i = settings[3] != 0 ? 12 : 11;
						} else {
							i = (settings[param] != 0 ? 12 : 11);
						}
					} else {
						i = 6;
					}
				}
				textOffset = 0;

				graphics.setColor(color);
				drawShadowedText(0, text, cx, SOFTKEY_Y, 17);

				// 可調整的選項在左右兩側畫出箭頭
				if ((c == 5 || c == 6) && index == cursor) {
					int w = textWidth(0, texts[dataTable[ itemLevel + 658 +3 ]] + (c == 5 ? " : " : ""));
					int cy = SOFTKEY_Y;
					int width = w + (c == 5 ? 32 : 1) + 2 + 2;

					if (!optionLocked)  {
						int offset = cy + (fontHeight(0) >> 1);
						int h = (fontHeight(0)>>1);
						int halfWidth = width >> 1;

						int cx1 = 64 - halfWidth;
						int cx2 = halfWidth + 64;
						// The arrow width is forced to an odd value.
						int arrowWidth = (h & 1) != 0 ? h : h + 1;

						int outOfScreen = 0;
						// Arrows that would leave the 128-px screen are pinned to its edge. Pinned
						// arrows are drawn only while dirty is set.
						if (cx1 - arrowWidth < 0) {
							cx1 = arrowWidth;
							outOfScreen = 1;
						}
						if (cx2 + arrowWidth >= 128) {
							cx2 = 128-arrowWidth;
							outOfScreen = 1;
						}

						if (outOfScreen == 0 || dirty) {
							graphics.setColor(0x003b3e43);
							// fillTriangle takes ARGB, so alpha is forced to 0xff to draw the
							// arrow opaque.
							DirectUtils.getDirectGraphics(graphics)
									.fillTriangle(cx1-1, offset-h, cx1-arrowWidth, offset, cx1-1, offset+h,
									graphics.getColor() & 0x00ffffff | 0xff000000);

							DirectUtils.getDirectGraphics(graphics)
									.fillTriangle(cx2+1, offset-h, cx2+arrowWidth, offset, cx2+1, offset+h,
									graphics.getColor() & 0x00ffffff | 0xff000000);
						}
					}
				}
				SOFTKEY_Y += fontHeight(0);
			}
			if (firstVisible > 0) {
				cursorUp = true;
			}
			if (firstVisible < itemCount-visibleCount) {
				cursorDown = true;
			}
			drawScrollArrows(cursorUp, cursorDown);
			drawSoftKeys(i, SOFTKEY_R);

			break;

		case 1: // Message
			graphics.setColor( 0x003b3e43 );
			drawLines(0, 9, selectMode == 5 ? 23:34, messageScroll);

			if (messageScroll > 0) {
				cursorUp = true;
			}
			if (messageScroll < listSize) {
				cursorDown = true;
			}
			drawScrollArrows(cursorUp , cursorDown );
			drawSoftKeys(-1, SOFTKEY_R);
			break;

		case 2:	// Map
			switch (screenStack[currentScreen]) {
			case 5:
				{
					graphics.setColor(0x003b3e43);
					if (highlightedEntry != -1 && settings[7] == viewedWorld) {
						int entryY = entryLayout[highlightedEntry*3+1] + listTop;
						short entryHeight = entryLayout[highlightedEntry*3+2];
						int top = entryY - linesScroll * (entryHeight - 2);
						// The highlight is drawn only when the whole box lies above the bottom
						// text line.
						if (top + entryHeight <= 159 - fontHeight(0) + 2) {
							setClipRect(0, listTop, 128, listHeight);
							graphics.setColor(0x00dcedf1);
							graphics.fillRect(14, top + 1, 114, entryHeight - 3);
							setClipRect(0, 0, 128, 160);
						}
					}
					graphics.setColor(0x003b3e43);
					drawLines(linesX, linesStart, linesY, linesScroll);

					int cy = (selectMode == 5 ? 23 : 34) - 19;
					// Keeps the world icon box below the header.
					if (cy < getHeaderHeight() + 4) {
						cy = getHeaderHeight() + 4;
					}
					graphics.setColor(0x00abd3dd);
					graphics.fillRect(103, cy, 20, 1);
					graphics.fillRect(103, cy + 19, 20, 1);
					graphics.fillRect(103, cy, 1, 19);
					graphics.fillRect(123, cy, 1, 19);
					drawFrame(104 + viewedWorld, 123, cy + 19, 40, 0);
					graphics.setColor(0x003b3e43);
					drawShadowedText(0, texts[37 + viewedWorld], 64, selectMode == 5 ? 23 : 34, 33);
					drawShadowedText(0, texts[63], 64, (selectMode == 5 ? 23 : 34) + fontHeight(0), 33);
					drawPageSelector(0, 0, 128, texts[67], viewedWorld, 5, false);
					drawSoftKeys(-1, 7);
					drawScrollArrows(linesScroll > 0, linesScroll < linesPageCount - 1);
					drawLevelLabel();
					return;
				}
			case 8:
				if (unlockAnimating) {
					// Holds for 1000 ms, then scrolls one world (1024) over about 4 s. The
					// progress is clamped to 0..1024.
					int progress = unlockTimer - 1000 >> 2;
					if (progress < 0) {
						progress = 0;
					}
					if (progress > 1024) {
						progress = 1024;
					}
					int mapOffset = 1024 * (5 - currentWorld) - progress;
					if (mapOffset < 0) {
						mapOffset = 0;
					}
					drawWorldMap(mapOffset);
					menuShown = false;
					drawLevelLabel();
					return;
				}
				// getLastUnlockedLevel()/5 is that level's world index.
				drawWorldMap(1024 * (5 - getLastUnlockedLevel() / 5));
				drawLevelLabel();
				return;
			default:
				drawLevelLabel();
				return;
			}

		case 5:	// 選擇畫面
			for (int index=firstVisible ; index<itemCount && index-firstVisible<visibleCount ; index++) {
				int itemLevel = itemIds[index] << 2;
				short c = dataTable[ itemLevel + 658 ];
				if (dataTable[ 658 + (itemLevel +2) ] != 1 && index == cursor) {
					if (c != 4 && c != 5) {
						i = 6;
					} else {
						i = 8;
					}
				}
				int cx = itemLevel>>2;
				int cy = SOFTKEY_Y;
				int h = findItemIndex(screenStack[currentScreen], cx);
				int offset = getMMSpacing();
				graphics.setColor(0x00ffffff);
				graphics.fillRect(103, cy+(offset>>1)-9, 19, 19);
				graphics.setColor(0x00abd3dd);
				graphics.fillRect(103, cy+(offset>>1)-9, 19, 1);
				graphics.fillRect(103, cy+(offset>>1)+9, 19, 1);
				graphics.fillRect(103, cy+(offset>>1)-9, 1, 19);
				graphics.fillRect(121, cy+(offset>>1)-9, 1, 19);

				drawFrame(114, 103, cy+(offset>>1)+9+1, 36, 0);
				drawFrame(114, 103, cy+(offset>>1)-9, 20, 1);
				drawFrame(114, 122, cy+(offset>>1)-9, 24, 2);
				drawFrame(114, 122, cy+(offset>>1)+9+1, 40, 3);

				// A level is open if its state is non-zero or if it is the last unlocked level.
				// Five levels make one world.
				boolean locked = levelStates[currentWorld*5 + h] == 0;
				if (locked && currentWorld*5 + h == getLastUnlockedLevel()) {
					locked = false;
				}
				// 24 ~ 28 為各世界的紀錄項目
				if (cx>=24 && cx<=28) {
					locked = false;
					if (getLastUnlockedLevel()/5 < (cx-24+1)) {
						locked = true;
					}
				}

				int w = 104 + getLevelFrame(currentWorld, h) + (locked ? 5 : 0);
				if (cx>=24 && cx<=28) {
					w = cx+104-24 + (locked ? 5 : 0);
				}

				// Clips the icon so it cannot draw past the box's right and bottom edges.
				setClipRect(0, 0, 121, cy+9+(offset>>1));
				drawFrame(w, 112, cy+(offset>>1), 3, 0);
				setClipRect(0, 0, 128, 160);

				graphics.setColor(locked ? 0x009eabc2 : 0x003b3e43);
				if (cursor == h && !locked) {
					graphics.setColor(0x003b3e43);
				}

				if (cx>=24 && cx<=28) {
					if (!locked) {
						drawShadowedText(0, texts[dataTable[658 + ((cx << 2) + 3)]], 15, cy, 20);
						graphics.setColor(!inGame && (highlightRecord || !inGame) && screenStack[currentScreen] == 0 ? 0x00ffffff : 0x003d6fbf);
						// bestTimes holds negated values, so the sign is flipped back before
						// formatting.
						drawShadowedText(0, recordLabels[cx-24]+" "+formatTime(-bestTimes[cx-24]), 15, cy+smallFont.getHeight(), 20);
					} else {
						drawShadowedText(0, texts[71], 15, cy+(fontHeight(0)>>1), 20);
					}
				} else {
					drawShadowedText(0, texts[dataTable[658 + ((cx << 2) + 3)]], 64, cy, 17);
					int frame = locked ? 11 : 12 + levelStates[currentWorld*5 + h];

					// Blinks only the level at settings[5]/settings[6]. It is shown for 256 of
					// every 512 ms while blinkTimer < 1536, which gives three blinks.
					if (blinkState!=-1 && blinkTimer < 1536 && (blinkTimer&0x1ff)<256 && settings[5] == currentWorld && h == settings[6]) {
						frame = 12 + blinkState;
					}

					drawFrame(frame, 64, cy+fontHeight(0), 17, 0);
				}

				SOFTKEY_Y += getMMSpacing();
			}
			if (firstVisible > 0) {
				cursorUp = true;
			}
			if (firstVisible < itemCount-visibleCount) {
				cursorDown = true;
			}

			drawScrollArrows(cursorUp, cursorDown);
			drawSoftKeys(i, SOFTKEY_R);
			break;

		default:
			break;
		}

		drawLevelLabel();
	}

	private static void changeVolume(int option, int step) {
		if (option == 0) {
			// 音量以 8 為一級, 0 ~ 64; step 為 100 時切換開關
			if (step == 100) {
				if (settings[3] > 0) {
					settings[3] = 0;
				} else {
					settings[3] = 8 << 3;
				}
			} else if (step > 0) {
				settings[3] += 8;
				if (settings[3] > 8<<3) {
					settings[3] = 0;
				}
			} else {
				settings[3] -= 8;

				if (settings[3] < 0) {
					settings[3] = 8<<3;
				}
			}

			// settings[0] mirrors whether the volume is non-zero.
			if (settings[3] == 0) {
				settings[0] = 0;
			} else {
				settings[0] = 1;
			}

			setVolume(settings[3]);
		}
	}

	private static void drawProgressBar(int x, int y, int width, int height, int progress) {
		// Segment pitch in 8.8 fixed point. A width of 32 gives 1024, which is 4 px per segment: 3
		// px filled plus a 1-px gap.
		int w = (width<<8)/8;
		for (int i=0 ; i<8 ; i++) {
			// progress runs 0..64, and progress*8/64 segments are dark. For example, 40 fills 5 of
			// 8.
			graphics.setColor((progress<<3)>>6 > i ? 0xff444444 : 0xffffffff);
			graphics.fillRect(x+i*(w>>8), y+1, (w>>8)-1, height-2);
		}
	}

	/** 取得分數在指定關卡排行中的名次
	 * @param stage
	 * @param score
	 * @return 名次, 未進榜傳回 -1
	 */
	private static int getRankPosition(int stage, int score) {

		// 若目前載入資料非目前程式內資料則自動重新讀取
		if (loadedRankLevel != stage || rankScores == null) {
			loadRankings(stage);
		}
		// Only the first 10 scores are ranked. An equal score does not displace an existing entry.
		for (int i=0 ; i<10 ; i++) {
			if (score > rankScores[i]) {
				return i;
			}
		}
		return -1;
	}

	/** 載入指定關卡的排行紀錄, 無紀錄時建立預設紀錄
	 * @param level
	 */
	private static boolean loadRankings(int level) {
		byte[] buffer;

		if (rankScores == null) {
			rankScores = new int[50];
			rankNames = new String[20];
		}

		loadedRankLevel = level;
		// The record holds 50 ints followed by 20 UTF strings, in that order.
		buffer = readRecord("420" + loadedRankLevel);
		if (buffer != null) {
			try {
				rankInput = new ByteArrayInputStream(buffer);
				rankData = new DataInputStream(rankInput);
				// 讀取紀錄
				for (int i=0 ; i<rankScores.length ; i++) {
					rankScores[i] = rankData.readInt();
				}
				// 讀取玩家姓名
				for (int i=0 ; i<rankNames.length ; i++) {
					rankNames[i] = rankData.readUTF();
				}
				rankInput = null;
				rankData = null;
			} catch (Exception err) {}

			return true;
		}  else {
			// With no record, default scores are created and false is returned.
			initScores(level);
		}

		return false;
	}
}
