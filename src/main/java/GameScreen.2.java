import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] lookupTable;
	private static int encodeState;
	private static int encodePosition;
	private static int bodyHeight;
	private static byte[] IHDR_TYPE = "IHDR".getBytes();
	private static byte[] PLTE_TYPE = "PLTE".getBytes();
	private static byte[] IENDChunkType = "IEND".getBytes();
	private static byte[] IDATChunkType = "IDAT".getBytes();
	private static short[][] palette;
	private static byte[] buffer = new byte[4096];
	private static byte[] tileData = new byte[28041];
	private static int colorDepth;
	private static boolean transformApplied;
	private static int imageWidth;
	private static int imageHeight;
	private static byte[] backupBuffer = new byte[28041];
	private static int backupOffset;
	private static Image[] images = new Image[521];
	private static int[] frameOps = new int[521];
	private static int indexBase;
	private static int soundStartTime = 0;
	private static int soundPriority = 0;
	private static int currentScreen = 0;
	private static int cursorRow = 1;
	private static boolean[] buttonStates;
	private static int counter;
	private static byte[][] dataPatterns;
	private static PlayerListener playerListener = new SoundPlayerListener();
	private static Player player;
	private static VolumeControl volumeControl;
	private static Sound[] sounds;
	private static int levelIndex2;
	private static boolean musicEnabled = false;
	private static Font smallFont = Font.getFont(64, 1, 8); // SIZE_SMALL, STYLE_BOLD, FACE_PROPORTIONAL
	private static Font fontBold = Font.getFont(64, 1, 0);
	private static Font largeFont = Font.getFont(64, 0, 16); // SIZE_LARGE, STYLE_PLAIN, FACE_PROPORTIONAL
	private static Font smallFont2 = Font.getFont(0, 0, 8);
	private static int cachedFontIndex = -1;
	private static int cachedFontVersion = -1;
	private static Graphics activeGraphics = null;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int delayTicks;
	private static int animTime;
	private static int mapDepth;
	private static int frameDelta;
	private static boolean needsRedraw;
	private static int blinkTime;
	private static boolean timingFlag;
	private static int itemCount;
	private static int bestScore;
	private static int combo;
	private static int averageDelta;
	private static int accumulatedTime;
	private static int[] colorBuf = new int[4];
	private static byte[] dataA;
	private static byte[] dataB;
	private static short[] codeShorts;
	private static int[] hitTable;
	private static boolean loaded;
	private static DataInputStream dataStream;
	private static boolean active = true;
	private static long idleTime = 0L;
	private static String[] strings = new String[405];
	private static Graphics graphics;
	private static boolean inGame;
	public static boolean busy;
	private static boolean active2;
	private static GameScreen instance;
	private static boolean autoKeyEnabled;
	private static boolean showingDialog;
	private static int lastLogicTime;
	private static boolean tickFlag;

	private static int loadFrame(int index) {
		try {
			imageWidth = dataStream.readUnsignedShort();
			imageHeight = dataStream.readUnsignedShort();
			colorDepth = dataStream.readUnsignedByte();
			// colorDepth 255 means four bytes per pixel; any other depth uses one byte per pixel.
			// For example, 16x10 at depth 255 gives rawSize 640 and pos 28041 - 640 - 1 = 27400,
			// so the raw pixels sit at the tail of tileData and end one byte before its end.
			int rawSize = (colorDepth == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
			int pos = 28041 - rawSize - 1;

			readFully(pos, rawSize, tileData);
			transformApplied = false;

			int i = 0;

			// backupBuffer holds a copy of the raw pixels from index 0, and backupOffset records
			// where they live in tileData, so each transform can start again from unmodified
			// pixels.
			backupOffset = pos;

			for (i = 0; i < rawSize; i++) {
				backupBuffer[i] = tileData[i + pos];
			}

			encodePng(pos);

			images[index] = createImage(tileData, 0, bodyHeight);

			int transformCount = dataStream.readByte() & 0xf;

			if (transformCount > 0) {
				int[] transforms = new int[transformCount];

				for (i = 0; i < transforms.length; i++) {
					transforms[i] = dataStream.readByte();
				}

				for (i = 0; i < transforms.length; i++) {
					int t = transforms[i];

					// restore the untransformed pixel data before each transform
					for (int j = 0; j < indexBase; j++) {
						tileData[j + backupOffset] = backupBuffer[j];
					}

					switch (t) {
					case 1:
						copyFrameMirrored(true, false);
						break;

					case 2:
						copyFrame(true, true);
						break;

					case 3:
						copyFrameMirrored(false, true);
						break;

					case 4:
						copyFrame(true, false);
						break;

					case 5:
						copyFrame(false, true);
						break;

					case 6:
						copyFrameMirrored(false, false);
						break;

					case 7:
						copyFrameMirrored(true, true);
						break;
					}

					encodePng(backupOffset);
					// Each transformed frame goes in the slot after the previous one, and
					// frameOps[index] records the transform code used for it. Starting at 10 with
					// two transforms, images 10, 11 and 12 are filled, frameOps[10] and [11] hold
					// the codes, and frameOps[12] gets 0xf.
					images[index + 1] = createImage(tileData, 0, bodyHeight); // createImage로 생성
					frameOps[index] = transforms[i];
					index++;
				}

				// 0xf marks the end of this frame's run of transformed variants.
				frameOps[index] = 0xf;
			}
		} catch (Exception e) {
		}

		// Returns the next free slot. An exception is swallowed, so a failed read still returns
		// index + 1.
		return index + 1;
	}

	private static void drawFrame(int frameIndex, int x, int y, int anchor, int transform) {
		int width = getImageWidth(frameIndex);
		int height = getImageHeight(frameIndex);

		// For transform codes 1, 3, 6 and 7 the frame's width and height are swapped before the
		// anchor offset is worked out.
		if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
			int temp = width;
			width = height;
			height = temp;
		}

		// The anchor is resolved here with Graphics bits HCENTER (1), RIGHT (8), VCENTER (2) and
		// BOTTOM (0x20), so drawImage below gets anchor 0 and draws from the top-left corner.
		x -= flipOffsetX(anchor, width);
		y -= flipOffsetY(anchor, height);

		int imageIndex = findImageIndex(frameIndex, transform);

		graphics.drawImage(images[imageIndex], x, y, 0);
	}

	// 음악
	private static void setVolume(int volume) {
		if (player != null) {
			// Maps 0..64 onto 0..100: 64 gives 100 and 32 gives 50. The << 8 >> 8 sign-extends the
			// low 24 bits, and the clamp below keeps the result within VolumeControl's 0..100
			// range.
			volume = volume * 100 >> 6 << 8 >> 8;

			if (volume > 100) {
				volume = 100;
			} else if (volume < 0) {
				volume = 0;
			}

			volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			volumeControl.setLevel(volume);
		}
	}

	private static void loadSection(int section) {
		// The first call sets up the shared sound state. buttonStates has one flag per section, so
		// section must be 0, 1 or 2.
		if (!musicEnabled) {
			player = null;
			counter = -1;
			buttonStates = new boolean[3];
			dataPatterns = new byte[7][];
			sounds = new Sound[0];
			levelIndex2 = -1;

			for (int i = 0; i < 3; i++) {
				buttonStates[i] = false;
			}

			musicEnabled = true;
		}

		if (buttonStates[section]) {
			return;
		}

		int start = codeShorts[section + 563];
		int count = codeShorts[section + 560];
		int mediaId = hitTable[start + 4];

		try {
			openResourceAt("s", mediaId);

			for (int i = start; i < start + count; i++) {
				advanceFrame(3, i);

				byte abilityType = dataB[i + 0];
				int mediaSize = hitTable[i + 18];
				byte[] mediaData;

				switch (abilityType) {
				case 1: // MIDI
				case 4: // AMR
				case 9: // MP3
				case 15: // AAC
					int slot = codeShorts[i + 566];
					dataPatterns[slot] = new byte[mediaSize];
					readFully(0, mediaSize, dataPatterns[slot]);
					break;

				case 2: // SE
					mediaData = new byte[mediaSize];
					readFully(0, mediaSize, mediaData);

					slot = codeShorts[i + 566];
					sounds[slot] = new Sound(mediaData, 1);
					break;

				default: // 다른 아이템은 무시
					skipBytes(mediaSize);
					break;
				}
			}

			buttonStates[section] = true;
		} catch (Exception e) {
		}
	}

	private static void unloadSection(int section) {
		if (!musicEnabled) {
			return;
		}

		if (buttonStates[section]) {
			int start = codeShorts[section + 563];
			int count = codeShorts[section + 560];

			// If the item now playing belongs to this section, it is stopped before its data is
			// released.
			if (start <= counter && start + count > counter) {
				stopMusic();
			}
		}

		if (buttonStates[section]) {
			int start = codeShorts[section + 563];
			int count = codeShorts[section + 560];

			for (int i = start; i < start + count; i++) {
				byte abilityType = dataB[i + 0];

				switch (abilityType) {
				case 1: // MIDI
				case 4: // AMR
				case 9: // MP3
				case 15: // AAC
					int slot = codeShorts[i + 566];
					dataPatterns[slot] = null;
					break;

				case 2: // SE
					slot = codeShorts[i + 566];
					sounds[slot] = null;
					break;

				default: // 다른 아이템은 무시
					break;
				}
			}

			buttonStates[section] = false;
		}
	}

	private static void playMedia(int slot, String mimeType, int loopCount) {
		stopMusic();

		try {
			player = Manager.createPlayer(new ByteArrayInputStream(dataPatterns[slot]), mimeType);
			player.prefetch();
			player.addPlayerListener(playerListener);
			setVolume(dataA[3]);

			// A loop count of 1 keeps the player's default of a single play, and 0 becomes -1,
			// which MMAPI treats as looping forever.
			if (loopCount != 1) {
				if (loopCount == 0) {
					loopCount = -1;
				}

				player.setLoopCount(loopCount);
			}

			player.start();
		} catch (Exception e) {
		}
	}

	private static void playSound(int index, int reserved, int loopCount) {
		byte type = dataB[index + 0];

		// Returns without playing when sound is off in the options (dataA[0]) or the item has type
		// 0.
		if (dataA[0] == 0 || type == 0) {
			return;
		}

		if (128 < soundPriority && (cursorRow <= 0 || animTime < soundStartTime + cursorRow * currentScreen)) {
			return;
		}

		stopMusic();
		soundStartTime = animTime;
		soundPriority = 128;
		currentScreen = hitTable[index + 11];
		cursorRow = loopCount;

		int slot = codeShorts[index + 566];

		switch (type) {
		case 1: // MIDI
			playMedia(slot, "audio/midi", loopCount);
			counter = index;
			break;

		case 4: // AMR
			playMedia(slot, "audio/amr", loopCount);
			counter = index;
			break;

		case 9: // MP3
			playMedia(slot, "audio/mpeg", loopCount);
			counter = index;
			break;

		case 15: // AAC
			playMedia(slot, "audio/aac", loopCount);
			counter = index;
			break;

		case 2: // SE
			// Only one sound effect is tracked at a time. A previous effect is stopped and its
			// priority state cleared before the new one starts.
			if (levelIndex2 != -1) {
				int oldIndex = levelIndex2;
				int oldSlot = codeShorts[oldIndex + 566];
				byte oldType = dataB[oldIndex + 0];

				if (oldType == 2 && oldIndex == levelIndex2) {
					soundStartTime = 0;
					soundPriority = 0;
					currentScreen = 0;
					levelIndex2 = -1;

					try {
						sounds[oldSlot].stop();
					} catch (Exception e) {
					}
				} else if (oldType != 2) {
					stopMusic();
				}
			}
			try {
				sounds[slot].play(loopCount);
			} catch (Exception e) {
			}

			levelIndex2 = index;
			break;

		default: // 다른 아이템은 무시
			break;
		}
	}

	private static void stopMusic() {
		// counter is -1 whenever nothing is playing, so this call can be made at any time.
		if (counter == -1 || !musicEnabled) {
			return;
		}

		soundStartTime = 0;
		soundPriority = 0;
		currentScreen = 0;

		try {
			player.stop();
			player.close();
		} catch (Exception e) {
		}

		player = null;
		counter = -1;
	}

	private static void setPackedColor(int packedRgb) {
		// Keeps the high nibble of each channel and copies it into the low nibble. 0xF3A85C
		// becomes 0xF0A050 + 0x0F0A05 = 0xFFAA55.
		int high = packedRgb & 0xf0f0f0;

		graphics.setColor(high + (high >> 4));
	}

	// 기본 함수
	private static int flipOffsetX(int flags, int width) {
		return (flags & 1) != 0 ? width >> 1 : (flags & 8) != 0 ? width : 0;
	}

	private static int flipOffsetY(int flags, int height) {
		return (flags & 2) != 0 ? height >> 1 : (flags & 0x20) != 0 ? height : 0;
	}

	private static void drawShadowedText(int fontId, String text, int x, int y, int anchor) {
		Graphics cachedGraphics = graphics;
		int type = fontId & 0x7f;
		Graphics g = cachedGraphics;
		int type2 = type & 0x7f;

		// setFont is skipped unless the Graphics, the frame tick or the font has changed since the
		// last call. delayTicks rises every frame, so the font is reapplied at least once per
		// frame.
		if (activeGraphics != g || cachedFontVersion != delayTicks || cachedFontIndex != type2) {
			activeGraphics = g;
			cachedFontVersion = delayTicks;
			cachedFontIndex = type2;
			g.setFont(fontFor(type2));
		}

		int savedColor = graphics.getColor();

		graphics.setColor(0); // BLACK

		// Bit 0x400 draws a one-pixel black outline on four sides, then the text is drawn in the
		// caller's colour.
		if ((fontId & 0x400) != 0) {
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}

		graphics.setColor(savedColor);
		graphics.drawString(text, x, y, anchor);
	}

	private static int textWidth(int fontId, String text) {
		Font font = fontFor(fontId);

		return font.stringWidth(text);
	}

	/**
	 * Any id other than 0, 1, 2 or 16 gives null, so textWidth and setFont need one of those ids.
	 */
	private static Font fontFor(int type) {
		switch (type & 0x7F) {
		case 0: // font 0 (SIZE_SMALL)
			return smallFont;

		case 1: // font 1 (SIZE_MEDIUM - Bold)
			return fontBold;

		case 2: // font 2 (SIZE_LARGE)
			return largeFont;

		case 0x10: // font 16
			return smallFont2;

		default: // 다른 font는 무시
			return null;
		}
	}

	private static int fontHeight(int type) {
		switch (type & 0x7F) {
		case 0: // font 0
			return smallFont.getHeight();

		case 1: // font 1
			return fontBold.getHeight();

		case 2: // font 2
			return largeFont.getHeight();

		case 0x10: // font 16
			return smallFont2.getHeight();

		default: // 다른 font는 무시
			return -1;
		}
	}

	private static void setClipRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;

		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	private static void resetTiming() {
		delayTicks = 0;
		combo = 0;
		mapDepth = 0;
		frameDelta = 0;
		timingFlag = false;
		animTime = (int) System.currentTimeMillis() - accumulatedTime;

		for (int i = 0; i < 4; i++) {
			colorBuf[i] = 0;
		}

		idleTime = 0L;
		needsRedraw = true;
		blinkTime = 0;
	}

	private static void updateTiming() {
		++delayTicks;
		bestScore = animTime; // 예측 시간
		itemCount = (int) System.currentTimeMillis() - accumulatedTime;

		int timeDrift = itemCount - bestScore;

		// colorBuf keeps the last four clock samples. averageDelta is the mean interval over up to
		// three gaps: samples 0, 33, 66 and 100 give (100 - 0) / 3 = 33.
		for (int i = 0; i < 3; i++) {
			colorBuf[i] = colorBuf[i + 1];
		}

		colorBuf[3] = itemCount;

		if (combo < 4) {
			combo++;
		}

		if (combo > 1) {
			averageDelta = (itemCount - colorBuf[4 - combo]) / (combo - 1);
		} else {
			averageDelta = 0;
		}

		// 새로운 예측 시간 계산
		frameDelta = animTime;
		animTime = animTime + averageDelta;
		// The predicted time moves on by the average interval, then a quarter of its error against
		// the real clock is taken back.
		animTime = animTime + ((itemCount - animTime) >> 2);
		frameDelta = animTime - frameDelta;

		// A drift above one second, such as a clock jump, caps the step at 10 ms instead of
		// passing the jump into mapDepth.
		if (timeDrift < -1000 || timeDrift > 1000) {
			frameDelta = 10;
		}

		if (frameDelta < 0) {
			frameDelta = 0;
		}

		if (inGame) {
			mapDepth += frameDelta;
		}

		// needsRedraw toggles every 300 ms and acts as a blink phase.
		if (animTime - blinkTime > 300) {
			needsRedraw = !needsRedraw;
			blinkTime = animTime;
		}
	}

	private static void saveOptions() {
		writeRecord("ropt", dataA);
	}

	private static void advanceFrame(int frameSpeed, int frameLimit) {
		if (!loaded) {
			return;
		}

		updateTiming();

		tickFlag = false;

		// If the clock went backwards, lastLogicTime is moved one second behind so that
		// waitForPaint runs at once. After that it runs at most every 100 ms.
		if (lastLogicTime > animTime) {
			lastLogicTime = animTime - 1000;
		}

		if (animTime - lastLogicTime > 100) {
			waitForPaint();
			lastLogicTime = animTime;
		}
	}

	public final void hideNotify() {
		if (autoKeyEnabled && !showingDialog) {
			instance.keyPressed(codeShorts[18] - 20);
		}

		stopMusic();

		if (inGame) {
			restartMenu();
		}

		busy = true;
	}

	public final void showNotify() {
		clearKeys();
		active2 = true;
		if (autoKeyEnabled && !showingDialog) {
			instance.keyPressed(codeShorts[18] - 20);
		}

		busy = false;
	}

	private static byte[] readRecord(String name) {
		RecordStore rs = null;
		byte[] buf = null;

		try {
			rs = RecordStore.openRecordStore(name, false);
			// Only record 1 is used. The result is null if the store does not exist or cannot be
			// read.
			buf = rs.getRecord(1);
		} catch (Exception ex) {
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
		}

		return buf;
	}

	private static boolean writeRecord(String name, byte[] data) {
		RecordStore rs = null;
		boolean result = true;

		try {
			rs = RecordStore.openRecordStore(name, true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(data, 0, data.length);

			data = bos.toByteArray();

			// An empty store gets its first record, and later saves overwrite record 1. The store
			// is closed whether or not the write succeeded.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
			result = false;
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
		}

		return result;
	}

	private static void closeResource() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception ex) {
			}

			dataStream = null;
		}
	}

	private static void openResourceAt(String path, long position) {
		try {
			advanceFrame(4, (int) position);
			// The previous stream is closed first, so after a failure dataStream stays null.
			closeResource();

			DataInputStream dis = new DataInputStream((instance.getClass()).getResourceAsStream("/" + path));
			long skip = position;

			// InputStream.skip may skip fewer bytes than asked, so it is repeated until the
			// position is reached.
			while (skip > 0) {
				skip -= dis.skip(skip);
			}

			dataStream = dis;
		} catch (Exception ex) {
		}
	}

	private static void readFully(int offset, int length, byte[] data) throws IOException {
		// read may return fewer bytes than requested, so this loops until length bytes are stored.
		while (length > 0) {
			int read = dataStream.read(data, offset, length);
			offset += read;
			length -= read;
		}
	}

	private static void skipBytes(long count) throws IOException {
		while (count > 0) {
			long skipped = dataStream.skip(count);
			count -= skipped;
		}
	}

	private static byte[] loadBlock(int maxSize, int position, int size, byte[] buf) {
		byte[] data = new byte[size];

		try {
			openResourceAt("b" + (maxSize), position);
			readFully(0, size, data);
			closeResource();
		} catch (IOException ex) {
		}

		return data;
	}

	private static int[] readIntBlock(int mode, int position, int size, int[] buf) {
		int i = 0;
		// size is expected to be a multiple of four. Each group of four bytes becomes one int.
		int[] intData = new int[size >> 2];
		byte[] data = loadBlock(0, position, size, null);

		// big-endian 32-bit values
		for (i = 0; i < size; i += 4) {
			intData[i >> 2] = ((data[i] & 0xff) << 24) + ((data[i + 1] & 0xff) << 16) + ((data[i + 2] & 0xff) << 8) + (data[i + 3] & 0xff);
		}

		return intData;
	}

	// 진동 제어
	private static void vibrate(int duration) {
		if (dataA[1] != 0) {
			try {
				// Vibration is stopped first so the new duration replaces any running one.
				DeviceControl.stopVibra();
				DeviceControl.startVibra(50, duration);
			} catch (Exception ex) {
			}
		}
	}

	private static void updateLights() {
		int value = 0;

		if (active && dataA[2] != 0) {
			value = 1;
		}

		try {
			DeviceControl.setLights(0, value != 0 ? 100 : 0);
		} catch (Exception ex) {
		}
	}

	private static void clearStrings(int index) {
		for (int i = codeShorts[index + 33]; i < codeShorts[33 + (index + 1)]; i++) {
			strings[i] = null;
		}
	}

	private static void loadStrings(int index) {
		// Only the first string of the range is checked as the loaded flag. The range runs from
		// codeShorts[index + 33] up to, but not including, codeShorts[index + 34].
		if (strings[codeShorts[index + 33]] != null) {
			return;
		}

		try {
			openResourceAt("l", hitTable[index + 0]);

			for (int i = codeShorts[index + 33]; i < codeShorts[33 + (index + 1)]; i++) {
				strings[i] = dataStream.readUTF();
			}

			closeResource();
		} catch (Exception ex) {
		}
	}
}
