import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable
{
    // CRC-32 lookup table, built on first use
    private static int[] crcTable;
    private static int bitCursor;
    private static int bufferLength;
    private static int bodyHeight;
    private static boolean hasAlpha;
    private static byte[] IHDR_TYPE = "IHDR".getBytes();
    private static byte[] PLTE_TYPE = "PLTE".getBytes();
    private static byte[] TRNS_TYPE = "tRNS".getBytes();
    private static byte[] IENDChunkType = "IEND".getBytes();
    private static byte[] IDATChunkType = "IDAT".getBytes();
    private static short[][] palette;
    private static boolean actionPending = false;
    private static byte[] buffer = new byte[4096];
    private static byte[] tileData = new byte[28041];
    private static int colorDepth;
    private static boolean paused;
    private static int lineHeight;
    private static int frameHeight;
    private static byte[] backupBuffer = new byte[28041];
    private static int backupOffset;
    private static Image[] images = new Image[521];
    private static int[] frameOps = new int[521];
    private static int indexBase;
    private static int frameIndex = 0;
    private static int frameDelta = 0;
    private static int cursorRow = 0;
    private static int currentScreen = 1;
    private static boolean[] buttonStates;
    private static int counter;
    private static byte[][] dataPatterns;
    private static PlayerListener playerListener = new PlayerEventListener();
    private static Player player;
    private static VolumeControl volumeControl;
    private static Sound[] sounds;
    private static int levelIndex2;
    private static boolean musicEnabled = false;
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font fontBold = Font.getFont(64, 1, 0);
    private static Font largeFont = Font.getFont(64, 0, 16);
    private static Font smallFont2 = Font.getFont(0, 0, 8);
    private static int keyState;
    private static int cachedFontIndex = -1;
    private static int cachedFontVersion = -1;
    private static Graphics activeGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int delayTicks;
    private static int animTime;
    private static int accumulatedTime;
    private static int frameDelta2;
    private static boolean needsRedraw;
    private static int blinkTime;
    private static boolean flagG3;
    private static int itemCount;
    private static int bestScore;
    private static int combo;
    private static int averageDelta;
    private static int mapDepth;
    private static int[] colorBuf = new int[4];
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
    private static int[] counters = new int[20];
    private static boolean[] unlocked = new boolean[80];
    private static boolean[] boolsC6 = new boolean[20];
    private static int keyQueueSize = 0;
    private static boolean busy2;
    private static Graphics graphics;
    private static boolean flagM2 = false;
    private static boolean flagN2;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOutput;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean flagO2;
    private static boolean inGame;
    private static boolean flagQ2;
    public static boolean busy;
    private static boolean active2;
    private static GameMidlet midlet;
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
    private static int currentItem;
    private static String message;
    private static int[] focusStack = new int[5];
    private static int[] cursorStack = new int[5];
    private static int[] itemIds2 = new int[9];
    private static int currentTab;
    private static int cursor;
    private static int itemCount2;
    private static int mode;
    private static int lastState;
    private static int currentRow;
    private static int pending;
    private static int pendingReturn;
    private static int rowCount;
    private static int gameState;
    private static int rowTop;
    private static int dialogCursor;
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
    private static int stateAc;
    private static int alignMode;
    private static int savedAlign;
    private static int pageLines;
    private static int optionMax;
    private static int listSize;
    private static int savedWidth;
    private static int savedHeight;
    private static int savedMaxWidth;
    private static String text;
    private static boolean flagY2;
    private static int drawX;
    private static int drawY;
    private static int drawW;
    private static int drawH;
    private static int cursorY2;
    private static int cursorWidth;
    private static int maxLineWidth;
    private static int cursorLeft;
    private static int currentLine;
    private static boolean flagZ2;
    private static String inputText;
    private static String inputPrompt;
    private static boolean exitRequested;
    private static int maxInputLength;
    private static int lastKeyIndex;
    private static int lastTapTime;
    private static int index;
    private static byte[] charOffsets;
    private static byte[] charTable;
    private static boolean done;
    private static int activeLayer;
    private static short[][] tiles;
    private static int[] coords = new int[12];
    private static int inputKind;
    private static short[] cellIndex;
    private static short[] cellItems;
    private static Random random;
    private static int lastLogicTime;
    private static int animFrame;
    private static boolean flagC2;
    private static byte[] bytesM3;
    private static String playerName;
    private static int stateAC;
    private static int dragDistance;
    private static int[] intsK4;
    private static int particleHead;
    private static int[] curve;
    private static int stageIndex;
    private static boolean bonusReady;
    private static int[] bounds;
    private static int cursorMin;
    private static int backgroundId;
    private static int levelId;
    private static int maxPieces;
    private static int headerY;
    private static int headerOffset;
    private static String[] labels;
    private static int[] intsN3;
    private static int choice;
    private static int lastCell;
    private static int[] intsO3;
    private static int pendingAction;
    private static short[] entryTable;
    private static int objectCount;
    private static int[] hitTargets;
    private static int gameState2;
    private static int nextMode;
    private static int actionMode;
    private static int attempt;
    private static int lastDrop;
    private static int cameraX;
    private static int animProgress;
    private static int cols;
    private static String pendingText;
    private static String titleText;
    private static String bodyText;
    private static int cameraY;
    private static int posY;
    private static int shakeX;
    private static int shakeY;
    private static int cooldown;
    private static int holdTime;
    private static int comboCount;
    private static int comboTimer;
    private static int slideTitle;
    private static int slideFromX;
    private static int slideFromY;
    private static int slideToY;
    private static int lastItem;
    private static int lastX;
    private static int highlightIndex;
    private static int iconOffset;
    private static int baseX;
    private static boolean exitPrompted;
    private static int[] intsQ3;
    private static int[] intsR3;
    private static int[] intsS3;
    private static int[] intsT3;
    private static int[] intsU3;
    private static int particleHead2;
    private static int introTimer;
    private static int physicsAccumulator;
    private static int phase;
    private static int[] curve2;
    private static int animTimer;
    private static int highlightIndex2;
    private static int currentLevel;
    private static int currentWorld;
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
    private static int pendingDirY;
    private static boolean flagH2;
    private static boolean bigIconShown;
    
    /**
     * Updates the running CRC held in bitCursor with length bytes of src. The caller seeds it with
     * -1 and complements the result, as PNG's CRC-32 requires.
     */
    private static void updateCrc(final byte[] src, final int length) {
        if (GameScreen.crcTable == null) {
            // The table is built once on first call and reused for every later chunk.
            GameScreen.crcTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                int c = i;
                for (int j = 0; j < 8; ++j) {
                    if ((c & 0x1) != 0x0) {
                        // 0xEDB88320 is the bit-reversed CRC-32 polynomial, so the register shifts
                        // right and the low bit is tested.
                        c = (0xEDB88320 ^ c >>> 1);
                    }
                    else {
                        c >>>= 1;
                    }
                }
                GameScreen.crcTable[i] = c;
            }
        }
        for (int k = 0; k < length; ++k) {
            GameScreen.bitCursor = (GameScreen.crcTable[(GameScreen.bitCursor ^ src[k]) & 0xFF] ^ GameScreen.bitCursor >>> 8);
        }
    }
    
    /**
     * Stores value big-endian, as PNG requires, into buffer at pos..pos+3. buffer holds the
     * payload of the next chunk.
     */
    private static void writePngInt(final int pos, final int value) {
        GameScreen.buffer[pos] = (byte)(value >> 24);
        GameScreen.buffer[pos + 1] = (byte)(value >>> 16);
        GameScreen.buffer[pos + 2] = (byte)(value >>> 8);
        GameScreen.buffer[pos + 3] = (byte)value;
    }
    
    /**
     * Appends to tileData at bufferLength. No bounds check against the 28041-byte array.
     */
    private static void writeBytes(final byte[] array, final int length) {
        for (int i = 0; i < length; ++i) {
            GameScreen.tileData[GameScreen.bufferLength++] = array[i];
        }
    }
    
    private static void writeInt(final int value) {
        GameScreen.tileData[GameScreen.bufferLength++] = (byte)(value >> 24);
        GameScreen.tileData[GameScreen.bufferLength++] = (byte)(value >>> 16);
        GameScreen.tileData[GameScreen.bufferLength++] = (byte)(value >>> 8);
        GameScreen.tileData[GameScreen.bufferLength++] = (byte)value;
    }
    
    // Writes a PNG chunk: length, type, payload from buffer, CRC of type and payload
    private static void writeChunk(final byte[] type, final int length) {
        // The CRC covers type and payload but not the length field.
        GameScreen.bitCursor = -1;
        writeInt(length);
        writeBytes(type, 4);
        writeBytes(GameScreen.buffer, length);
        updateCrc(type, 4);
        updateCrc(GameScreen.buffer, length);
        writeInt(~GameScreen.bitCursor);
    }
    
    // Builds a PNG image in tileData from the raw pixels at offset, using uncompressed deflate blocks
    private static int encodePng(int offset) {
        GameScreen.bufferLength = 0;
        final byte[] array = { -119, 80, 78, 71, 13, 10, 26, 10 };
        writeBytes(array, 8);
        // paused is set by the copy routines. When true the frame was transposed, so width and
        // height swap.
        final int width = (GameScreen.paused ? GameScreen.frameHeight : GameScreen.lineHeight);
        final int height = (GameScreen.paused ? GameScreen.lineHeight : GameScreen.frameHeight);
        final int colorDepth = GameScreen.colorDepth;
        writePngInt(0, width);
        writePngInt(4, height);
        // Bit depth 8. Color type 6 is RGBA and 3 is indexed.
        GameScreen.buffer[8] = 8;
        if (GameScreen.hasAlpha = (colorDepth == 255)) {
            GameScreen.buffer[9] = 6;
        }
        else {
            GameScreen.buffer[9] = 3;
        }
        // Compression, filter and interlace methods are all 0.
        GameScreen.buffer[10] = (GameScreen.buffer[11] = (GameScreen.buffer[12] = 0));
        writeChunk(GameScreen.IHDR_TYPE, 13);
        if (colorDepth != 255) {
            // Palette entries are stored as RGB565
            for (int i = 1; i < GameScreen.palette[colorDepth].length; ++i) {
                final int color = GameScreen.palette[colorDepth][i];
                final int red = color >> 11 & 0x1F;
                GameScreen.buffer[i * 3] = (byte)((red << 3) + (red >> 2));
                final int green = color >> 5 & 0x3F;
                GameScreen.buffer[i * 3 + 1] = (byte)((green << 2) + (green >> 4));
                final int blue = color & 0x1F;
                GameScreen.buffer[i * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
            }
            writeChunk(GameScreen.PLTE_TYPE, GameScreen.palette[colorDepth].length * 3 + 3);
            // A one-byte tRNS sets alpha for palette index 0 only. The byte is buffer[0], which
            // still holds the top byte of the width from IHDR.
            writeChunk(GameScreen.TRNS_TYPE, 1);
        }
        // Records where pixel data starts relative to backupOffset, for copyFrame and
        // copyFrameMirrored.
        GameScreen.indexBase = offset - GameScreen.backupOffset;
        // zlib header 0x78 0xDA. It goes in its own IDAT chunk, since PNG allows the zlib stream
        // to be split across IDAT chunks.
        GameScreen.buffer[0] = 120;
        GameScreen.buffer[1] = -38;
        writeChunk(GameScreen.IDATChunkType, 2);
        // Adler-32 sums of the uncompressed stream
        int adlerA = 1;
        int adlerB = 0;
        // Each row is a 0 filter byte plus width samples. For example, 10x4 gives 44 units.
        int remaining = (width + 1) * height;
        int pixel = 0;
        do {
            int blockLength = remaining;
            // For RGBA a unit is a pixel of up to 4 bytes, so 1015 units fill at most 4060 bytes.
            // Indexed units are 1 byte, so at most 4087 bytes. Either way, with the 5-byte block
            // header, the chunk fits the 4096-byte buffer.
            if (colorDepth == 255 && blockLength > 1015) {
                blockLength = 1015;
            }
            else if (blockLength > 4087) {
                blockLength = 4087;
            }
            remaining -= blockLength;
            if (colorDepth == 255) {
                int written = 0;
                for (int j = 0; j < blockLength; ++j) {
                    int alpha = 0;
                    // The first byte of each row is the filter type
                    if (pixel % (width + 1) != 0) {
                        final int byte0 = GameScreen.tileData[offset];
                        ++offset;
                        final int byte1 = GameScreen.tileData[offset];
                        ++offset;
                        final int byte2 = GameScreen.tileData[offset];
                        ++offset;
                        alpha = GameScreen.tileData[offset];
                        ++offset;
                        if (alpha < 0) {
                            alpha += 256;
                        }
                        // Source bytes are stored in reverse color order relative to PNG. byte2
                        // goes out first, then byte1, then byte0, then alpha.
                        int first = byte2;
                        if (first < 0) {
                            first += 256;
                        }
                        int second = byte1;
                        if (second < 0) {
                            second += 256;
                        }
                        int third = byte0;
                        if (third < 0) {
                            third += 256;
                        }
                        GameScreen.buffer[written + 5] = (byte)first;
                        adlerA += first;
                        adlerB += adlerA;
                        // Reducing modulo 65521 after every byte keeps both sums far below int
                        // overflow.
                        adlerA %= 65521;
                        adlerB %= 65521;
                        ++written;
                        GameScreen.buffer[written + 5] = (byte)second;
                        adlerA += second;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        ++written;
                        GameScreen.buffer[written + 5] = (byte)third;
                        adlerA += third;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        ++written;
                    }
                    ++pixel;
                    GameScreen.buffer[written + 5] = (byte)alpha;
                    if (alpha < 0) {
                        alpha += 256;
                    }
                    adlerA += alpha;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                    ++written;
                }
                // The header length must be in bytes, not units.
                blockLength = written;
            }
            else {
                for (int k = 0; k < blockLength; ++k) {
                    int value = 0;
                    if (pixel % (width + 1) != 0) {
                        value = GameScreen.tileData[offset];
                        ++offset;
                    }
                    ++pixel;
                    GameScreen.buffer[k + 5] = (byte)value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA += value;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                }
            }
            // Stored block header: final flag, length and its complement
            if (remaining == 0) {
                // Bit 0 is BFINAL and the zero BTYPE bits mark a stored, uncompressed block. Only
                // the last block is final.
                GameScreen.buffer[0] = 1;
            }
            else {
                GameScreen.buffer[0] = 0;
            }
            // Deflate LEN and NLEN are little-endian, unlike the big-endian PNG fields. NLEN is
            // the one's complement of LEN.
            GameScreen.buffer[1] = (byte)blockLength;
            GameScreen.buffer[2] = (byte)(blockLength >>> 8);
            GameScreen.buffer[3] = (byte)(65535 - blockLength);
            GameScreen.buffer[4] = (byte)(65535 - blockLength >>> 8);
            writeChunk(GameScreen.IDATChunkType, blockLength + 5);
        } while (remaining > 0);
        // The Adler-32 trailer goes big-endian in its own IDAT chunk, after all deflate blocks.
        writePngInt(0, (adlerB << 16) + adlerA);
        writeChunk(GameScreen.IDATChunkType, 4);
        writeChunk(GameScreen.IENDChunkType, 0);
        GameScreen.bodyHeight = GameScreen.bufferLength;
        return offset;
    }
    
    /**
     * encodePng always writes the PNG from index 0 of its output, so decoding starts at 0 and
     * imageOffset is not used.
     */
    private static Image createImage(final byte[] imageData, final int imageOffset, final int imageLength) {
        return Image.createImage(imageData, 0, imageLength);
    }
    
    /**
     * Copies one frame's pixels from backupBuffer to tileData, mirrored as asked. It keeps the
     * orientation (paused = false) and relies on indexBase, lineHeight, frameHeight and hasAlpha
     * from the last encodePng. Pixels are 4 bytes with alpha and 1 byte otherwise.
     */
    private static void copyFrame(final boolean flipX, final boolean flipY) {
        GameScreen.paused = false;
        int step = 1;
        int rowSkip = 0;
        int dst = GameScreen.backupOffset + GameScreen.indexBase;
        int src = GameScreen.indexBase;
        if (flipX) {
            step = -1;
            dst += (GameScreen.hasAlpha ? ((GameScreen.lineHeight - 1) << 2) : (GameScreen.lineHeight - 1));
            if (!flipY) {
                // Mirroring X writes each row backwards, which leaves dst one before the row
                // start. Adding two widths reaches the end of the next row. For width 10: 9 down
                // to -1, then +20 gives 19.
                rowSkip = GameScreen.lineHeight << 1;
            }
        }
        if (flipY) {
            dst += (GameScreen.hasAlpha ? ((GameScreen.lineHeight * (GameScreen.frameHeight - 1)) << 2) : (GameScreen.lineHeight * (GameScreen.frameHeight - 1)));
            if (!flipX) {
                // Mirroring Y starts at the last row and ends each row one width past its start.
                // Subtracting two widths reaches the start of the row above.
                rowSkip = -GameScreen.lineHeight << 1;
            }
        }
        for (int row = 0; row < GameScreen.frameHeight; ++row) {
            for (int col = 0; col < GameScreen.lineHeight; ++col) {
                GameScreen.tileData[dst] = GameScreen.backupBuffer[src];
                if (GameScreen.hasAlpha) {
                    GameScreen.tileData[dst + 1] = GameScreen.backupBuffer[src + 1];
                    GameScreen.tileData[dst + 2] = GameScreen.backupBuffer[src + 2];
                    GameScreen.tileData[dst + 3] = GameScreen.backupBuffer[src + 3];
                    dst += step << 2;
                    src += 4;
                }
                else {
                    dst += step;
                    ++src;
                }
            }
            // With both flips rowSkip stays 0: the whole frame is written in one reverse run from
            // the last pixel.
            dst += (GameScreen.hasAlpha ? (rowSkip << 2) : rowSkip);
        }
    }
    
    // Copies the frame transposed, swapping width and height in the header
    private static void copyFrameMirrored(final boolean flipX, final boolean flipY) {
        // Marks the frame as transposed so the next encodePng swaps width and height.
        GameScreen.paused = true;
        // Swaps the two 2-byte fields at the start of the data.
        GameScreen.tileData[GameScreen.backupOffset] = GameScreen.backupBuffer[2];
        GameScreen.tileData[GameScreen.backupOffset + 1] = GameScreen.backupBuffer[3];
        GameScreen.tileData[GameScreen.backupOffset + 2] = GameScreen.backupBuffer[0];
        GameScreen.tileData[GameScreen.backupOffset + 3] = GameScreen.backupBuffer[1];
        // Each source row becomes an output column, so dst moves down by the output width,
        // frameHeight. Example for lineHeight 3 and frameHeight 2: dst goes 0, 2, 4 to 6, then
        // rowStep -6+1 brings it to 1, the top of the next column.
        int step = GameScreen.frameHeight;
        int rowStep = -GameScreen.lineHeight * GameScreen.frameHeight + 1;
        int dst = GameScreen.backupOffset + GameScreen.indexBase;
        int src = GameScreen.indexBase;
        if (flipX && flipY) {
            step = -GameScreen.frameHeight;
            rowStep = GameScreen.frameHeight * GameScreen.lineHeight - 1;
            dst += (GameScreen.hasAlpha ? ((GameScreen.lineHeight * GameScreen.frameHeight - 1) << 2) : (GameScreen.lineHeight * GameScreen.frameHeight - 1));
        }
        else if (flipX) {
            rowStep = -GameScreen.frameHeight * GameScreen.lineHeight - 1;
            dst += (GameScreen.hasAlpha ? ((GameScreen.frameHeight - 1) << 2) : (GameScreen.frameHeight - 1));
        }
        else if (flipY) {
            rowStep = GameScreen.frameHeight * GameScreen.lineHeight + 1;
            step = -GameScreen.frameHeight;
            dst += (GameScreen.hasAlpha ? ((GameScreen.frameHeight * (GameScreen.lineHeight - 1)) << 2) : (GameScreen.frameHeight * (GameScreen.lineHeight - 1)));
        }
        for (int row = 0; row < GameScreen.frameHeight; ++row) {
            for (int col = 0; col < GameScreen.lineHeight; ++col) {
                GameScreen.tileData[dst] = GameScreen.backupBuffer[src];
                if (GameScreen.hasAlpha) {
                    GameScreen.tileData[dst + 1] = GameScreen.backupBuffer[src + 1];
                    GameScreen.tileData[dst + 2] = GameScreen.backupBuffer[src + 2];
                    GameScreen.tileData[dst + 3] = GameScreen.backupBuffer[src + 3];
                    dst += step << 2;
                    src += 4;
                }
                else {
                    dst += step;
                    ++src;
                }
            }
            dst += (GameScreen.hasAlpha ? (rowStep << 2) : rowStep);
        }
    }
    
    /**
     * codeShorts[group+48] is the group's first image index. For op 0 that index is returned.
     * Otherwise frameOps is scanned up to the 15 sentinel. On a match the index one past the
     * matching entry is returned; with no match, the sentinel's index is returned.
     */
    private static int findImageIndex(final int group, final int op) {
        int index = GameScreen.codeShorts[group + 48];
        if (op != 0) {
            int current;
            while ((current = GameScreen.frameOps[index]) != 15) {
                ++index;
                if (current == op) {
                    return index;
                }
            }
        }
        return index;
    }
    
    private static int getImageHeight(final int group) {
        return GameScreen.images[findImageIndex(group, 0)].getHeight();
    }
    
    private static int getImageWidth(final int group) {
        return GameScreen.images[findImageIndex(group, 0)].getWidth();
    }
    
    /**
     * The group's images occupy indices codeShorts[group+38] up to, but not including,
     * codeShorts[group+39].
     */
    private static void loadImages(final int group) {
        int i = GameScreen.codeShorts[group + 38];
        // The palette file is read once. On failure actionPending stays false, so the next call
        // tries again.
        if (!GameScreen.actionPending) {
            try {
                openResourceAt("p", 0L);
                int paletteCount;
                // Counts are stored as unsigned bytes, 0..255.
                if ((paletteCount = GameScreen.dataStream.readByte()) < 0) {
                    paletteCount += 256;
                }
                GameScreen.palette = new short[paletteCount][];
                for (int j = 0; j < paletteCount; ++j) {
                    int entryCount;
                    if ((entryCount = GameScreen.dataStream.readByte()) < 0) {
                        entryCount += 256;
                    }
                    GameScreen.palette[j] = new short[entryCount];
                    // Entry 0 is never read and stays 0.
                    for (int k = 1; k < entryCount; ++k) {
                        GameScreen.palette[j][k] = GameScreen.dataStream.readShort();
                    }
                }
                GameScreen.actionPending = true;
            }
            catch (Exception ex) {}
        }
        // A non-null first image is taken to mean the whole group is already loaded.
        if (GameScreen.images[i] != null) {
            return;
        }
        try {
            openResourceAt(new StringBuffer().append("g").append(group).toString(), 0L);
            while (i < GameScreen.codeShorts[38 + (group + 1)]) {
                advanceFrame(2, i);
                // loadFrame returns the next image index to load.
                i = loadFrame(i);
            }
            closeResource();
            return;
        }
        catch (Exception ex2) {
            return;
        }
    }
    
    /**
     * Clearing the references lets loadImages reload the group later.
     */
    private static void unloadImages(final int group) {
        for (int i = GameScreen.codeShorts[group + 38]; i < GameScreen.codeShorts[38 + (group + 1)]; ++i) {
            GameScreen.images[i] = null;
        }
    }
}
