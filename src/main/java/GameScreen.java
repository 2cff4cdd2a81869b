/*
 * Runs the whole game on one canvas thread. run() loads the index tables and options, then loops
 * over timing, queued keys, menu, text-input or game logic in 30-unit steps, and a repaint
 * handshake in which requestRepaint clears canPaint and paint sets it again. Raw image frames from
 * resources are rebuilt as in-memory PNG files, with each stored transform becoming an extra
 * image. Menus follow screen and item records in tableShorts on a five-deep stack. Play moves a
 * fixed-point pointer over a grid-indexed scene, and results go to RecordStore records. All state
 * is static, so groups must be loaded before use and drawing needs the Graphics set by paint.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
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

/**
 * All state is static, so only one GameScreen's data exists at a time and every helper reads and
 * writes the same fields; runDialog reaches the canvas through instance.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * The sine table has 1 << 9 = 512 entries per full turn. SIN_MASK (511) wraps any index into
     * it, which is why other code masks sine indices with 0x1ff.
     */
    private static final int SIN_BITS = 9;
    private static final int SIN_SIZE = 1 << SIN_BITS;
    private static final int SIN_MASK = SIN_SIZE - 1;
    // CRC-32 lookup table, built on first use
    private static int[] crcTable;
    /**
     * Running CRC shared by updateCrc and writeChunk. writeChunk seeds it with -1 before each
     * chunk, so it never carries over between chunks.
     */
    private static int crc;
    /**
     * Write position in imageBuffer while encodePng builds a PNG. pngLength keeps its final value
     * for createImage.
     */
    private static int bufferLength;
    /**
     * Byte length of the PNG built by the last encodePng, which is also the length passed to
     * Image.createImage.
     */
    private static int pngLength;
    /**
     * Set by encodePng when paletteId is 255. copyFrame and copyFrameMirrored then move 4 bytes
     * per pixel instead of 1.
     */
    private static boolean hasAlpha;
    /**
     * The four chunk type names that writeChunk writes and feeds into the CRC. They are plain
     * ASCII, so getBytes gives one byte per letter.
     */
    private static byte[] IHDR_TYPE = "IHDR".getBytes();
    private static byte[] PLTE_TYPE = "PLTE".getBytes();
    private static byte[] TRNS_TYPE = "tRNS".getBytes();
    private static byte[] IEND_TYPE = "IEND".getBytes();
    private static byte[] IDAT_TYPE = "IDAT".getBytes();
    /**
     * One RGB565 array per palette id, read from resource "p". Entry 0 of each array is not stored
     * in the file and stays 0.
     */
    private static short[][] palette;
    /**
     * Set only after the whole palette file was read, so a failed read is retried by the next
     * loadImages.
     */
    private static boolean paletteLoaded = false;
    /**
     * Scratch space for one chunk payload. Stored blocks are capped so that their 5 header bytes
     * plus the data fit in 4096: 4087 + 5 = 4092 for 1-byte pixels, and at most 1015 * 4 + 5 =
     * 4065 for 4-byte pixels.
     */
    private static byte[] buffer = new byte[4096];
    /**
     * Holds a frame's raw pixels at its tail (see loadFrame) and the PNG that encodePng writes
     * from index 0. The encoder writes from the front while it reads pixels further on, so its
     * output must not overtake the read position.
     */
    private static byte[] imageBuffer = new byte[28041];
    /**
     * 255 marks 4-byte pixels, written as PNG colour type 6 with no palette. Any other value picks
     * a palette array and 1-byte pixels.
     */
    private static int paletteId;
    /**
     * False for frames in stored orientation and true after copyFrameMirrored, which tells
     * encodePng to swap width and height.
     */
    private static boolean transposed;
    private static int frameWidth;
    private static int frameHeight;
    /**
     * Unchanged copy of the current frame's raw pixels, starting at index 0, so every transform
     * restarts from the original data.
     */
    private static byte[] backupBuffer = new byte[28041];
    /**
     * Start of the raw pixels inside imageBuffer, equal to 28041 - rawSize - 1.
     */
    private static int backupOffset;
    /**
     * Every decoded image by global index. A group's range starts at tableShorts[group + 38], and
     * the transformed copies of a frame follow its plain image.
     */
    private static Image[] images = new Image[521];
    /**
     * frameOps[k] holds the transform code of images[k + 1], and 15 ends a frame's list.
     * findImageIndex scans this array.
     */
    private static int[] frameOps = new int[521];
    /**
     * Offset of the first pixel relative to backupOffset, set by encodePng. With the calls in
     * loadFrame it is always 0.
     */
    private static int indexBase;
    /**
     * These four fields describe the last sound started by playSound. soundStartTime, soundLength
     * and soundLoops give how long it runs, in animTime units.
     */
    private static int soundStartTime = 0;
    private static int soundPriority = 0;
    private static int soundLength = 0;
    private static int soundLoops = 1;
    /**
     * One loaded flag per sound section. It is allocated by the first loadSection, so
     * unloadSection checks soundReady before reading it.
     */
    private static boolean[] sectionLoaded;
    /**
     * Sound index of the sound the music Player is playing, or -1 when no player is running.
     */
    private static int playingIndex;
    /**
     * Encoded music bytes by slot. playMedia wraps them in a new stream each time it starts them.
     */
    private static byte[][] musicData;
    private static PlayerListener playerListener = new PlayerEventListener();
    private static Player player;
    private static VolumeControl volumeControl;
    /**
     * Effect Sound objects by slot, created when their section is loaded.
     */
    private static Sound[] sounds;
    /**
     * Sound index of the last effect started, or -1.
     */
    private static int effectIndex;
    // music
    private static boolean soundReady = false;
    // Font
    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * fontFor maps id 0 to smallFont, 1 to fontBold, 2 to largeFont and 16 to plainSmallFont.
     */
    private static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private static Font plainSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Cleared by several drawing methods and not otherwise read in this class.
     */
    private static int keyState;
    /**
     * drawShadowedText skips setFont while the Graphics, the frame number and the font index still
     * match these fields. paint resets cachedFontIndex to -1, so the first text of each paint sets
     * the font.
     */
    private static int cachedFontIndex = -1;
    private static int cachedFontVersion = -1;
    private static Graphics activeGraphics = null;
    /**
     * The last clip passed to setClipRect. applyClip restores it, and the tile drawing in
     * drawCommands intersects with it.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Frames counted since the last resetTiming. It is also the font cache key in
     * drawShadowedText.
     */
    private static int frameCount;
    /**
     * Smoothed time since startTime in milliseconds, advanced by updateTiming. Most animation
     * reads this field.
     */
    private static int animTime;
    /**
     * Sum of frameDelta while inGame. findTime and switchTime are compared against it, so these
     * timers pause outside play.
     */
    private static int accumulatedTime;
    /**
     * Amount animTime advanced in the last updateTiming. It is never negative and is capped at 10
     * after a large clock jump.
     */
    private static int frameDelta;
    /**
     * Blink phase toggled every 300 ms by updateTiming. Menus set it back to true on a cursor move
     * so the marker shows at once.
     */
    private static boolean blinkOn;
    private static int blinkTime;
    private static boolean textDeleted;
    /**
     * Raw clock reading of the current frame, in milliseconds since startTime.
     */
    private static int clockTime;
    /**
     * animTime before this frame's update, compared with clockTime to detect clock jumps.
     */
    private static int predictedTime;
    private static int sampleCount;
    private static int averageDelta;
    private static int startTime;
    /**
     * Ring of the last four clockTime samples, oldest first, used to average the frame interval.
     */
    private static int[] clockSamples = new int[4];
    /**
     * The 14-byte options record "ropt". Byte 0 gates playSound, 1 gates vibrate, 2 gates the
     * lights and 3 is the volume from 0 to 64. Bytes 5 and 6 hold the last chosen world and level,
     * 7 the record course, 8 the help flag, and 9 to 13 one flag per completed world.
     */
    private static byte[] settings;
    /**
     * Type code per sound index from the index resource. Codes 1, 4, 9 and 15 are played through a
     * Player, 2 through a Sound object, and other codes are skipped.
     */
    private static byte[] soundTypes;
    /**
     * 786 shorts from resource "i", indexed at fixed offsets. From 33 are string ranges, from 38
     * image ranges, from 48 the first image of each group, and from 560 and 563 sound section
     * counts and starts. From 566 are sound slots, from 573 screen records whose offsets sit at
     * 645, and from 658 the four-short menu item records.
     */
    private static short[] tableShorts;
    /**
     * 25 ints from resource "i". From 0 are string group positions, from 11 sound lengths and from
     * 18 media sizes, and tableInts[start + 4] is a sound section's file position.
     */
    private static int[] tableInts;
    /**
     * advanceFrame does nothing until this is set, so no paint is attempted before the first
     * tables and strings exist.
     */
    private static boolean loaded;
    /**
     * Makes the next loading paint draw the framed loading box. paint clears it after drawing the
     * box once.
     */
    private static boolean showLoading;
    /**
     * Volume byte from the stored options, kept aside while run forces the volume to 0 until item
     * 9 restores it.
     */
    private static byte savedVolume;
    /**
     * Set while layoutLines pauses for a repaint, so drawScrollArrows and drawSoftKeys draw
     * nothing over a half-built layout.
     */
    private static boolean cursorHidden;
    /**
     * Counts loading-box paints. Its value modulo 3 sets how many dots follow the text.
     */
    private static int loadingDots;
    /**
     * The single open resource stream. openResourceAt closes the previous one, so only one
     * resource can be read at a time.
     */
    private static DataInputStream dataStream;
    /**
     * updateLights turns the lights on only while this is set and option byte 2 is on.
     */
    private static boolean active = true;
    /**
     * clockTime of the last updateLights call. The loops call it again once 3000 have passed.
     */
    private static long lightsTime = 0L;
    // ---------- Data ----------
    private static String[] strings = new String[405];
    /**
     * keyCodeQueue and keyDownQueue are parallel: the code of each queued event and whether it was a
     * press.
     */
    private static int[] keyCodeQueue = new int[20];
    /**
     * Held state for each key code shifted by 20, so raw codes -20 to 59 map to indices 0 to 79.
     */
    private static boolean[] keyStatus = new boolean[80];
    private static boolean[] keyDownQueue = new boolean[20];
    /**
     * Number of queued events. keyPressed and keyReleased append to the queue, and processKeys
     * empties it.
     */
    private static int keyQueueSize = 0;
    /**
     * Set by the key callbacks. The repaint waits in run and runDialog repeat while it keeps being
     * set.
     */
    private static boolean keyEventSeen;
    /**
     * The Graphics of the paint now running. Every drawing helper uses it, so they may only run
     * inside paint.
     */
    private static Graphics graphics;
    /**
     * Set by requestRepaint. paint draws only when it is set and clears it.
     */
    private static boolean requestPaint = false;
    /**
     * False from requestRepaint until paint finishes. waitForPaint and the loops spin on it.
     */
    private static boolean canPaint;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOutput;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    /**
     * True while a level's scene, images and tables are loaded. It stays set during the pause menu
     * and is cleared when the level is left.
     */
    private static boolean levelBuilt;
    /**
     * True while game logic runs. Menus and the pause screen run with it false.
     */
    private static boolean inGame;
    /**
     * Set by waitForPaint so paint draws the loading view instead of the current screen.
     */
    private static boolean isLoading;
    /**
     * Set while the canvas is hidden. run and runDialog sleep in 100 ms steps while it holds.
     */
    public static boolean busy;
    /**
     * Asks the end of the current loop pass to request a paint and wait for it.
     */
    private static boolean repaintWanted;
    private static S midlet;
    /**
     * The loop thread. Setting it to null ends run and runDialog at their next check.
     */
    public static Thread gameThread;
    private static GameScreen instance;
    /**
     * Time of the last key press. The idle wait in run only starts when it is more than 10 s old.
     */
    private static int lastKeyTime;
    /**
     * keyPressed notifies this monitor to end the idle wait in run early.
     */
    private static Object lock = new Object();
    /**
     * Set by menu painting and cleared by the world map. When it is set out of game, run may idle
     * on lock.
     */
    private static boolean dirty;
    /**
     * Set when a menu item starts or resumes play. The next pass of run then enters the game,
     * building the level if needed.
     */
    private static boolean menuClosing;
    /**
     * True during the intro. Key handling then only waits for the key that ends it.
     */
    private static boolean autoKeyEnabled;
    /**
     * True while the confirmation dialog of activateItem is open.
     */
    private static boolean showingDialog;
    /**
     * Set once the intro music was started. Before that no key ends the intro.
     */
    private static boolean splashReady;
    /**
     * Guards the one-time menu setup in initScreen.
     */
    private static boolean gameInitialized;
    /**
     * Item waiting for confirmation in the dialog. It runs when item 15 is chosen.
     */
    private static int currentItem;
    /**
     * The dialog question text, kept so it can be cleared when a level is built.
     */
    private static String message;
    /**
     * Screen ids on the stack, indexed by screenDepth.
     */
    private static int[] screenStack = new int[5];
    /**
     * Cursor saved for each stacked screen while a screen above it is shown.
     */
    private static int[] cursorStack = new int[5];
    /**
     * Selectable item ids of the top list screen, in display order.
     */
    private static int[] menuItems = new int[9];
    /**
     * Index of the top screen in screenStack. It is -1 before the root screen is pushed.
     */
    private static int screenDepth;
    /**
     * Selected row among menuItems.
     */
    private static int cursor;
    /**
     * Number of entries in menuItems. A text page counts as one.
     */
    private static int menuItemCount;
    /**
     * Layout of the top screen, read from its record. 0 and 5 are item lists, 1 is a text page,
     * and 2 is a screen with its own drawing code.
     */
    private static int mode;
    /**
     * String index of the top screen's title.
     */
    private static int screenTitle;
    /**
     * First visible row of a list, kept by run so that cursor stays within visibleCount rows.
     */
    private static int currentRow;
    /**
     * Screen pushed above the root by the next initScreen, or -1.
     */
    private static int pendingScreen;
    /**
     * Screen pushed instead of the pause screen when a built level returns to the menu, or -1.
     */
    private static int pendingReturn;
    /**
     * First visible line of a text page.
     */
    private static int listIndex;
    /**
     * Rows that fit between the top offset and the soft-key line.
     */
    private static int visibleCount;
    /**
     * Y of the highlighted row, or -1 to hide the highlight.
     */
    private static int rowTop;
    /**
     * Page shown in the confirmation dialog, from 0 to textPages - 1.
     */
    private static int dialogCursor;
    /**
     * Table number whose ranking record is in scoreTable, or -1.
     */
    private static int cachedIndex;
    /**
     * Ranking record of fifty ints in five blocks of ten, described at initScores.
     */
    private static int[] scoreTable;
    /**
     * Twenty names in two blocks of ten, parallel to the first block of scoreTable.
     */
    private static String[] names;
    /**
     * The text last laid out. drawLines cuts its runs out of it.
     */
    private static String currentText;
    /**
     * Six shorts per text run (start, length, x, y, width and height), or one negative short for a
     * font or colour switch.
     */
    private static short[] runData = new short[600];
    /**
     * Y of the top of each laid-out line.
     */
    private static short[] lineStarts = new short[100];
    /**
     * Four shorts per laid-out image: type, x, y and height.
     */
    private static short[] itemData = new short[80];
    /**
     * Three shorts per marked region: first line, y and height.
     */
    private static short[] itemIds = new short[100];
    private static int runCount;
    private static int imageCount;
    private static int lastLine;
    private static int linkCount;
    private static int lineCount;
    /**
     * Visible height that drawLines and the paging code work against.
     */
    private static int pageHeight;
    /**
     * Total height of the last layout.
     */
    private static int textHeight;
    private static int alignMode;
    private static int savedAlign;
    /**
     * How many lines of the layout font fit in one page, at least 1.
     */
    private static int pageLines;
    /**
     * Number of pages counted by paginate.
     */
    private static int textPages;
    /**
     * Last line to which a page can scroll. paginate sets it to lastLine - 1.
     */
    private static int listSize;
    /**
     * The saved* fields keep the arguments of a saved layoutLines call, so run can repeat the
     * layout.
     */
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    /**
     * drawX, drawY, drawW and drawH describe the text box from layoutBox, padding included.
     */
    private static int drawX;
    private static int drawY;
    private static int drawW;
    private static int drawH;
    /**
     * Origin of the text inside the box, passed to drawLines.
     */
    private static int textX;
    private static int textY;
    /**
     * Width of the widest laid-out line.
     */
    private static int maxLineWidth;
    private static int textFont;
    /**
     * First visible line of the current layout.
     */
    private static int currentLine;
    /**
     * False while layoutLines runs, so drawLines skips a half-built layout that a pause for
     * painting could show.
     */
    private static boolean layoutReady;
    /**
     * Text being typed in runDialog.
     */
    static String inputStr;
    private static String inputPrompt;
    private static boolean textInputActive;
    /**
     * Longest text accepted. A new character at the limit replaces the last one.
     */
    private static int inputMaxLength;
    /**
     * Digit of the last multi-tap press, or -1 when the next press must start a new character.
     */
    private static int lastDigit;
    private static int lastTapTime;
    /**
     * Position within the letters of the current digit.
     */
    private static int charIndex;
    /**
     * charOffsets[d] is where the letters of digit d start in charTable, and charOffsets[d + 1] is
     * where they end.
     */
    private static byte[] charOffsets;
    private static byte[] charTable;
    /**
     * Set by the confirm key to end runDialog.
     */
    private static boolean inputDone;
    /**
     * 1 accepts digits only. 3 takes letters and upper-cases a lone first character.
     */
    private static int inputMode;
    /**
     * Three short arrays read from resources "k0" to "k2". A scene id's bits from 13 up pick the
     * array, and its low 13 bits pick an entry header.
     */
    private static short[][] scenes;
    /**
     * Decoded arguments of one scene entry. drawCommands keeps a second copy at index + 6.
     */
    private static int[] coords = new int[12];
    /**
     * Scene id + 1 whose entries were sorted into cellIndex. drawCommands uses the grid only for
     * this id.
     */
    private static int activeLayer;
    /**
     * Grid of the active scene: a start offset for each cell followed by the sorted entry
     * positions.
     */
    private static short[] cellIndex;
    /**
     * Workspace of 1000 shorts used by drawCommands as a min-heap of entry positions.
     */
    private static short[] cellItems;
    private static Random random;
    /**
     * animTime of the last loading paint. advanceFrame paints again after 100 ms.
     */
    private static int lastLogicTime;
    /**
     * Loading animation step, counted per splash paint.
     */
    private static int animFrame;
    /**
     * Makes drawMenuBackground draw the loading text instead of the screen header.
     */
    private static boolean drawingSplash;
    /**
     * Rating from 0 to 3 for each of 25 levels (five worlds of five). 0 means not yet rated.
     */
    private static byte[] levelRatings;
    /**
     * Name asked for a new ranking entry and saved in record "ts".
     */
    private static String playerName;
    // ---------- Particle pool ----------
    private static int particleTimer;
    /**
     * Time since startStage, advanced while the world map is drawn.
     */
    private static int worldMapTime;
    // six ints per particle: x, y, x speed, y speed, birth time, lifetime
    private static int[] particles;
    /**
     * Next slot, out of 500, in the particles array.
     */
    private static int particleHead;
    /**
     * 48 ints read as top and bottom colours of a gradient, one pair per world step.
     */
    private static int[] skyColors;
    /**
     * World whose text startStage laid out. It is shown as a number one higher.
     */
    private static int stageIndex;
    /**
     * Set when the last rated level completes a world. Screen 8 then animates the change to the
     * next world.
     */
    private static boolean worldComplete;
    // ---------- Collision bounds ----------
    // five ints per object: left, top, right, bottom, shape id (-1 when taken)
    private static int[] bounds;
    /**
     * Scene position of the level's first object run.
     */
    private static int levelStart;
    /**
     * Scene id of the level, from levelTable.
     */
    private static int sceneId;
    /**
     * Image group loaded for the level and freed on leaving.
     */
    private static int levelImages;
    /**
     * Count of scene objects whose value is not 0. It is the goal in playMode 2.
     */
    private static int maxPieces;
    /**
     * Top-left bounds of the last object hit, used as the start of the label flight.
     */
    private static int hitX;
    private static int hitY;
    /**
     * bestNames and bestTimes hold the first name and value of each of the five ranking tables.
     */
    private static String[] bestNames;
    private static int[] bestTimes;
    /**
     * Rank gained by the last record run, or -1 when no new entry is pending.
     */
    private static int newRank;
    /**
     * Row of the last inserted ranking entry, highlighted on screen 5, or -1.
     */
    private static int lastRank;
    /**
     * Target values still available. pickPoolItem removes them at random.
     */
    private static int[] objectPool;
    /**
     * Live length of objectPool.
     */
    private static int poolSize;
    // triples: shape id, string offset, value
    private static short[] entryTable;
    /**
     * Number of triples in entryTable, which is also the number of slots in bounds.
     */
    private static int objectCount;
    /**
     * The active scene is indexed in cells of 64 by 80 pixels.
     */
    private static final int CELL_WIDTH = 64;
    private static final int CELL_HEIGHT = 80;
    /**
     * A single slot holding the value to find now, or -1 when none is left.
     */
    private static int[] targets;
    // ---------- Gameplay ----------
    private static int gameState;
    // current screen
    private static int previousState;
    // previous screen
    private static int playMode;
    /**
     * Objects found in this round.
     */
    private static int foundCount;
    /**
     * clock at the last find, or 0 before any.
     */
    private static int lastFindTime;
    /**
     * Time of the round in milliseconds, advanced 30 per logic step in states 2 and 5.
     */
    private static int roundTime;
    /**
     * Time since the last setState.
     */
    private static int stateTime;
    /**
     * Hints left, starting at 3. Each viewed hint costs one.
     */
    private static int hintsLeft;
    /**
     * Message shown by state 6.
     */
    private static String pendingText;
    /**
     * Title of the in-game message box.
     */
    private static String titleText;
    /**
     * Optional second title row, or null.
     */
    private static String bodyText;
    /**
     * pointerX and pointerY are fixed point with 10 fractional bits, and they are read as value >> 10.
     */
    private static int pointerX;
    /**
     * Pointer position with 10 fractional bits, within 0 to 300 pixels.
     */
    private static int pointerY;
    /**
     * Pointer speeds, each held within ±10000.
     */
    private static int speedX;
    private static int speedY;
    /**
     * Time until the find key works again after repeated misses.
     */
    private static int cooldown;
    /**
     * Window after a miss during which another miss adds to comboCount.
     */
    private static int holdTime;
    /**
     * Misses within the holdTime window. Two of them start the cooldown.
     */
    private static int comboCount;
    /**
     * slideTimer counts the 1300 of a label flight down to 0. The other slide fields hold the
     * image and the end points.
     */
    private static int slideTimer;
    private static int slideFrame;
    private static int slideFromX;
    private static int slideFromY;
    private static int slideToX;
    /**
     * Icon shown beside the target name, from 0 to 9.
     */
    private static int currentIcon;
    /**
     * accumulatedTime when the target last changed. drawHud slides the names for 250 after it.
     */
    private static int switchTime;
    /**
     * String index and icon of the previous target, slid out by drawHud.
     */
    private static int previousName;
    private static int previousIcon;
    /**
     * Row chosen in the hint panel.
     */
    private static int selection;
    /**
     * True once the hint being shown has been paid for.
     */
    private static boolean hintSpent;
    /**
     * A 60-slot particle ring. Positions have 10 fractional bits.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVelX;
    private static int[] particleVelY;
    private static int[] particleLife;
    /**
     * Slot that the next spawned particle overwrites.
     */
    private static int nextParticle;
    /**
     * Time since the intro started, in frame time.
     */
    private static int introTimer;
    /**
     * Banked intro time, consumed in steps of 10.
     */
    private static int physicsAccumulator;
    /**
     * 0 before the main drop lands. While it bounces it counts down from 900 to 0, then becomes
     * -1, and -2 once the second sprite has landed.
     */
    private static int bounceTimer;
    /**
     * 125 drops of four ints: x and y with 10 fractional bits, start time and fall speed.
     */
    private static int[] introDrops;
    /**
     * Time since the current menu screen was entered. The rating blink reads it.
     */
    private static int animTimer;
    /**
     * Rating of the level just chosen, blinked on its row, or -1.
     */
    private static int selectedRating;
    /**
     * Ranking table shown on screen 5, from 0 to 4.
     */
    private static int currentLevel;
    /**
     * World shown in the level list, from 0 to 4.
     */
    private static int currentWorld;
    /**
     * Set once the menu music was started, so re-entering screens does not restart it.
     */
    private static boolean menuMusicStarted;
    /**
     * Hint area around the first object with value 0, enlarged by half its size. drawSparkles
     * draws inside it.
     */
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    /**
     * 512 entries scaled so that 1024 stands for 1.0. Index 128 is the peak.
     */
    private static short[] sineTable;
    /**
     * Three ints per level, 25 levels: scene id, levelStart and image set.
     */
    private static int[] levelTable;
    /**
     * Frame time not yet consumed by 30-unit logic steps.
     */
    private static int pendingTicks;
    /**
     * Sum of the logic steps, 30 each.
     */
    private static int clock;
    /**
     * Level being played, from 0 to 24.
     */
    private static int levelIndex;
    /**
     * Set once the ranking tables and bests exist. handleScreenEvent waits for it.
     */
    private static boolean scoresReady;
    /**
     * accumulatedTime of a pending find. It is positive for a target, negative for a value-0
     * object, and 0 when nothing is pending.
     */
    private static int findTime;
    /**
     * Cleared by a find and not otherwise read in this class.
     */
    private static int pendingDirY;
    /**
     * Set once the help prompt has shown for this level start.
     */
    private static boolean helpShown;
    /**
     * Makes the next in-game pass leave the level.
     */
    private static boolean quitRequested;

    
    /**
     * Updates the running CRC held in crc with length bytes of src. The caller seeds it with
     * -1 and complements the result, as PNG's CRC-32 requires.
     */
    private static void updateCrc(final byte[] src, final int length) {
        // The table is built once. Each byte value is shifted through eight steps, with the
        // polynomial applied whenever the low bit is 1.
        if (GameScreen.crcTable == null) {
            GameScreen.crcTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                int c = i;
                for (int j = 0; j < 8; ++j) {
                    if ((c & 0x1) != 0x0) {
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
            // Each byte updates the CRC with one table lookup on the low 8 bits of crc XOR the
            // byte, plus crc shifted right by 8.
            GameScreen.crc = (GameScreen.crcTable[(GameScreen.crc ^ src[k]) & 0xFF] ^ GameScreen.crc >>> 8);
        }
    }

    
    /**
     * Stores value big-endian at buffer[pos] to buffer[pos + 3], the byte order PNG fields use.
     * Mixing >> and >>> makes no difference once the value is cast to byte.
     */
    private static void writePngInt(final int pos, final int value) {
        GameScreen.buffer[pos] = (byte)(value >> 24);
        GameScreen.buffer[pos + 1] = (byte)(value >>> 16);
        GameScreen.buffer[pos + 2] = (byte)(value >>> 8);
        GameScreen.buffer[pos + 3] = (byte)value;
    }

    
    /**
     * Appends to imageBuffer at bufferLength. No bounds check against the 28041-byte array.
     */
    private static void writeBytes(final byte[] array, final int length) {
        for (int i = 0; i < length; ++i) {
            GameScreen.imageBuffer[GameScreen.bufferLength++] = array[i];
        }
    }

    
    /**
     * Appends value to imageBuffer in big-endian order.
     */
    private static void writeInt(final int value) {
        GameScreen.imageBuffer[GameScreen.bufferLength++] = (byte)(value >> 24);
        GameScreen.imageBuffer[GameScreen.bufferLength++] = (byte)(value >>> 16);
        GameScreen.imageBuffer[GameScreen.bufferLength++] = (byte)(value >>> 8);
        GameScreen.imageBuffer[GameScreen.bufferLength++] = (byte)value;
    }

    
    // Writes a PNG chunk: length, type, payload from buffer, CRC of type and payload
    private static void writeChunk(final byte[] type, final int length) {
        GameScreen.crc = -1;
        writeInt(length);
        writeBytes(type, 4);
        writeBytes(GameScreen.buffer, length);
        // The CRC covers the type and the payload but not the length field written before them.
        updateCrc(type, 4);
        updateCrc(GameScreen.buffer, length);
        writeInt(~GameScreen.crc);
    }

    
    // Builds a PNG image in imageBuffer from the raw pixels at offset, using uncompressed deflate blocks
    private static int encodePng(int offset) {
        // The PNG is built from index 0 of imageBuffer, in front of the pixel data it reads.
        GameScreen.bufferLength = 0;
        final byte[] array = { -119, 80, 78, 71, 13, 10, 26, 10 };
        // The fixed eight-byte PNG signature.
        writeBytes(array, 8);
        // transposed is set by the copy routines. When true the frame was transposed, so width and
        // height swap.
        final int width = (GameScreen.transposed ? GameScreen.frameHeight : GameScreen.frameWidth);
        final int height = (GameScreen.transposed ? GameScreen.frameWidth : GameScreen.frameHeight);
        // IHDR payload: width, height, bit depth 8, colour type, then compression, filter and
        // interlace all 0.
        writePngInt(0, width);
        writePngInt(4, height);
        GameScreen.buffer[8] = 8;
        // hasAlpha is recorded here for copyFrame and copyFrameMirrored, which run after the first
        // encodePng of a frame.
        if (GameScreen.hasAlpha = (paletteId == 255)) {
            GameScreen.buffer[9] = 6;
        }
        else {
            GameScreen.buffer[9] = 3;
        }
        GameScreen.buffer[10] = (GameScreen.buffer[11] = (GameScreen.buffer[12] = 0));
        writeChunk(GameScreen.IHDR_TYPE, 13);
        if (paletteId != 255) {
            // Palette entries are stored as RGB565
            for (int i = 1; i < GameScreen.palette[paletteId].length; ++i) {
                // Palette entries are stored from buffer index 3 on, three bytes per entry.
                final int color = GameScreen.palette[paletteId][i];
                final int red = color >> 11 & 0x1F;
                // Each 5-bit or 6-bit channel is widened to 8 bits by repeating its top bits. Red
                // 31 becomes (31 << 3) + (31 >> 2) = 248 + 7 = 255.
                GameScreen.buffer[i * 3] = (byte)((red << 3) + (red >> 2));
                final int green = color >> 5 & 0x3F;
                GameScreen.buffer[i * 3 + 1] = (byte)((green << 2) + (green >> 4));
                final int blue = color & 0x1F;
                GameScreen.buffer[i * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
            }
            writeChunk(GameScreen.PLTE_TYPE, GameScreen.palette[paletteId].length * 3 + 3);
            // A one-byte tRNS payload sets the alpha of palette entry 0 only. It is buffer[0],
            // which still holds the top byte of the width, so it is 0 for any width below 2^24 and
            // entry 0 is fully transparent.
            writeChunk(GameScreen.TRNS_TYPE, 1);
        }
        // Records where the pixels start relative to backupOffset, for the copy routines.
        GameScreen.indexBase = offset - GameScreen.backupOffset;
        GameScreen.buffer[0] = 120;
        GameScreen.buffer[1] = -38;
        // The two stream header bytes go into an IDAT chunk of their own. PNG decoders join all
        // IDAT payloads, so the stream may be split over chunks.
        writeChunk(GameScreen.IDAT_TYPE, 2);
        // Adler-32 sums of the uncompressed stream
        int adlerA = 1;
        // adlerB starts at 0 and adlerA at 1, as Adler-32 requires.
        int adlerB = 0;
        // Each row is one filter entry followed by its pixels, so the stream holds (width + 1) *
        // height entries. A 16 by 10 frame gives 170.
        int remaining = (width + 1) * height;
        int pixel = 0;
        do {
            int blockLength = remaining;
            // The caps keep each stored block inside buffer: 1015 entries of up to 4 bytes, or
            // 4087 single bytes.
            if (paletteId == 255 && blockLength > 1015) {
                blockLength = 1015;
            }
            else if (blockLength > 4087) {
                blockLength = 4087;
            }
            remaining -= blockLength;
            if (paletteId == 255) {
                int written = 0;
                for (int j = 0; j < blockLength; ++j) {
                    int alpha = 0;
                    // The first byte of each row is the filter type
                    if (pixel % (width + 1) != 0) {
                        // Four source bytes per pixel. The first three are written to the output
                        // in reverse order, and the fourth is the alpha.
                        final int byte0 = GameScreen.imageBuffer[offset];
                        ++offset;
                        final int byte1 = GameScreen.imageBuffer[offset];
                        ++offset;
                        final int byte2 = GameScreen.imageBuffer[offset];
                        ++offset;
                        alpha = GameScreen.imageBuffer[offset];
                        ++offset;
                        if (alpha < 0) {
                            alpha += 256;
                        }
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
                        // Reducing both sums modulo 65521 after every byte keeps them well below
                        // int overflow.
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
                    // At a filter position only the alpha slot is written, and it stays 0, so
                    // every row uses filter type 0.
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
                // blockLength becomes the byte count, so the stored-block header and the chunk
                // length match what was written.
                blockLength = written;
            }
            else {
                for (int k = 0; k < blockLength; ++k) {
                    int value = 0;
                    if (pixel % (width + 1) != 0) {
                        value = GameScreen.imageBuffer[offset];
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
                GameScreen.buffer[0] = 1;
            }
            else {
                GameScreen.buffer[0] = 0;
            }
            // Stored block length and its ones' complement, each written low byte first as deflate
            // requires.
            GameScreen.buffer[1] = (byte)blockLength;
            GameScreen.buffer[2] = (byte)(blockLength >>> 8);
            GameScreen.buffer[3] = (byte)(65535 - blockLength);
            GameScreen.buffer[4] = (byte)(65535 - blockLength >>> 8);
            writeChunk(GameScreen.IDAT_TYPE, blockLength + 5);
        } while (remaining > 0);
        // The Adler-32 trailer, with B in the high half and A in the low half, closes the stream
        // in a final IDAT chunk.
        writePngInt(0, (adlerB << 16) + adlerA);
        writeChunk(GameScreen.IDAT_TYPE, 4);
        writeChunk(GameScreen.IEND_TYPE, 0);
        // The PNG ends at bufferLength. createImage decodes exactly this many bytes.
        GameScreen.pngLength = GameScreen.bufferLength;
        // Returns the read position just past the frame's last pixel byte.
        return offset;
    }

    
    /**
     * Decodes the PNG in the first imageLength bytes of imageData through Image.createImage.
     */
    private static Image createImage(final byte[] imageData, final int imageOffset, final int imageLength) {
        return Image.createImage(imageData, 0, imageLength);
    }

    
    /**
     * Copies one frame's pixels from backupBuffer to imageBuffer, mirrored as asked. It keeps the
     * orientation (transposed = false) and relies on indexBase, frameWidth, frameHeight and hasAlpha
     * from the last encodePng. Pixels are 4 bytes with alpha and 1 byte otherwise.
     */
    private static void copyFrame(final boolean flipX, final boolean flipY) {
        // The frame keeps its orientation, so encodePng uses width and height as they are.
        GameScreen.transposed = false;
        int step = 1;
        int rowSkip = 0;
        int dst = GameScreen.backupOffset + GameScreen.indexBase;
        int src = GameScreen.indexBase;
        // Flipping X starts on each row's last pixel and walks back. After a row, dst is
        // frameWidth pixels before the row start, so rowSkip 2 * frameWidth lands on the last
        // pixel of the next row. For width 4, dst goes 3, 2, 1, 0, reaches -1, and +8 gives 7.
        if (flipX) {
            step = -1;
            dst += (GameScreen.hasAlpha ? ((GameScreen.frameWidth - 1) << 2) : (GameScreen.frameWidth - 1));
            // With both flips no skip is needed. Walking back from the last pixel of the last row
            // visits all pixels in reverse order.
            if (!flipY) {
                rowSkip = GameScreen.frameWidth << 1;
            }
        }
        // Flipping Y starts on the last row. After walking forward through a row, -2 * frameWidth
        // reaches the start of the row above. For width 4 and height 3, dst starts at 8, reaches
        // 12, and -8 gives 4.
        if (flipY) {
            dst += (GameScreen.hasAlpha ? ((GameScreen.frameWidth * (GameScreen.frameHeight - 1)) << 2) : (GameScreen.frameWidth * (GameScreen.frameHeight - 1)));
            if (!flipX) {
                rowSkip = -GameScreen.frameWidth << 1;
            }
        }
        for (int row = 0; row < GameScreen.frameHeight; ++row) {
            for (int col = 0; col < GameScreen.frameWidth; ++col) {
                GameScreen.imageBuffer[dst] = GameScreen.backupBuffer[src];
                if (GameScreen.hasAlpha) {
                    GameScreen.imageBuffer[dst + 1] = GameScreen.backupBuffer[src + 1];
                    GameScreen.imageBuffer[dst + 2] = GameScreen.backupBuffer[src + 2];
                    GameScreen.imageBuffer[dst + 3] = GameScreen.backupBuffer[src + 3];
                    dst += step << 2;
                    src += 4;
                }
                else {
                    dst += step;
                    ++src;
                }
            }
            // rowSkip is counted in pixels, so it is scaled by 4 for 4-byte pixels.
            dst += (GameScreen.hasAlpha ? (rowSkip << 2) : rowSkip);
        }
    }

    
    // Copies the frame transposed, swapping width and height in the header
    private static void copyFrameMirrored(final boolean flipX, final boolean flipY) {
        GameScreen.transposed = true;
        GameScreen.imageBuffer[GameScreen.backupOffset] = GameScreen.backupBuffer[2];
        GameScreen.imageBuffer[GameScreen.backupOffset + 1] = GameScreen.backupBuffer[3];
        GameScreen.imageBuffer[GameScreen.backupOffset + 2] = GameScreen.backupBuffer[0];
        GameScreen.imageBuffer[GameScreen.backupOffset + 3] = GameScreen.backupBuffer[1];
        // Each source row becomes an output column, so dst moves down by the output width,
        // frameHeight. Example for frameWidth 3 and frameHeight 2: dst goes 0, 2, 4 to 6, then
        // rowStep -6+1 brings it to 1, the top of the next column.
        int step = GameScreen.frameHeight;
        // This is the default for no flip, where each source row becomes an output column read
        // from top to bottom.
        int rowStep = -GameScreen.frameWidth * GameScreen.frameHeight + 1;
        int dst = GameScreen.backupOffset + GameScreen.indexBase;
        int src = GameScreen.indexBase;
        // Both flips start at the last output position and walk up the columns. For width 3 and
        // height 2, dst goes 5, 3, 1, reaches -1, and rowStep 5 gives 4 for the next row.
        if (flipX && flipY) {
            step = -GameScreen.frameHeight;
            rowStep = GameScreen.frameHeight * GameScreen.frameWidth - 1;
            dst += (GameScreen.hasAlpha ? ((GameScreen.frameWidth * GameScreen.frameHeight - 1) << 2) : (GameScreen.frameWidth * GameScreen.frameHeight - 1));
        }
        else if (flipX) {
            // For width 3 and height 2, dst starts at 1 and goes 1, 3, 5 to 7, then rowStep -7
            // gives 0. Source row 0 therefore becomes the right output column.
            rowStep = -GameScreen.frameHeight * GameScreen.frameWidth - 1;
            dst += (GameScreen.hasAlpha ? ((GameScreen.frameHeight - 1) << 2) : (GameScreen.frameHeight - 1));
        }
        else if (flipY) {
            // Starts at the bottom of the first output column and walks up. For width 3 and height
            // 2, dst goes 4, 2, 0 to -2, then rowStep 7 gives 5.
            rowStep = GameScreen.frameHeight * GameScreen.frameWidth + 1;
            step = -GameScreen.frameHeight;
            dst += (GameScreen.hasAlpha ? ((GameScreen.frameHeight * (GameScreen.frameWidth - 1)) << 2) : (GameScreen.frameHeight * (GameScreen.frameWidth - 1)));
        }
        for (int row = 0; row < GameScreen.frameHeight; ++row) {
            for (int col = 0; col < GameScreen.frameWidth; ++col) {
                GameScreen.imageBuffer[dst] = GameScreen.backupBuffer[src];
                if (GameScreen.hasAlpha) {
                    GameScreen.imageBuffer[dst + 1] = GameScreen.backupBuffer[src + 1];
                    GameScreen.imageBuffer[dst + 2] = GameScreen.backupBuffer[src + 2];
                    GameScreen.imageBuffer[dst + 3] = GameScreen.backupBuffer[src + 3];
                    dst += step << 2;
                    src += 4;
                }
                else {
                    dst += step;
                    ++src;
                }
            }
            // rowStep is counted in pixels, so it is scaled by 4 for 4-byte pixels.
            dst += (GameScreen.hasAlpha ? (rowStep << 2) : rowStep);
        }
    }

    
    /**
     * tableShorts[group+48] is the group's first image index. For op 0 that index is returned.
     * Otherwise frameOps is scanned up to the 15 sentinel. On a match the index one past the
     * matching entry is returned; with no match, the sentinel's index is returned.
     */
    private static int findImageIndex(final int group, final int op) {
        int index = GameScreen.tableShorts[group + 48];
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

    
    /**
     * Height of the group's first image. The group must be loaded, since images holds null
     * otherwise.
     */
    private static int getImageHeight(final int group) {
        return GameScreen.images[findImageIndex(group, 0)].getHeight();
    }

    
    /**
     * Width of the group's first image. Like getImageHeight, it needs the group loaded.
     */
    private static int getImageWidth(final int group) {
        return GameScreen.images[findImageIndex(group, 0)].getWidth();
    }

    
    /**
     * The group's images occupy indices tableShorts[group+38] up to, but not including,
     * tableShorts[group+39].
     */
    private static void loadImages(final int group) {
        int i = GameScreen.tableShorts[group + 38];
        // The palette file is read once. On failure paletteLoaded stays false, so the next call
        // tries again.
        if (!GameScreen.paletteLoaded) {
            try {
                // Palette file format: a count byte, then for each palette an entry count byte and
                // entryCount - 1 big-endian shorts. Entry 0 is not stored.
                openResourceAt("p", 0L);
                int paletteCount;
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
                    for (int k = 1; k < entryCount; ++k) {
                        GameScreen.palette[j][k] = GameScreen.dataStream.readShort();
                    }
                }
                GameScreen.paletteLoaded = true;
            }
            catch (Exception ex) {}
        }
        // The group's first image stands for the whole group. If it exists, nothing is read again.
        if (GameScreen.images[i] != null) {
            return;
        }
        try {
            openResourceAt("g" + group, 0L);
            // loadFrame returns the first index after a frame and its transformed copies, so the
            // loop steps through the group's range.
            while (i < GameScreen.tableShorts[38 + (group + 1)]) {
                // Lets advanceFrame repaint the loading view between frames once 100 ms have
                // passed.
                advanceFrame(2, i);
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
     * Frees the group's images. loadImages checks only the first index, so the next call reads the
     * whole group again.
     */
    private static void unloadImages(final int group) {
        for (int i = GameScreen.tableShorts[group + 38]; i < GameScreen.tableShorts[38 + (group + 1)]; ++i) {
            GameScreen.images[i] = null;
        }
    }


	/**
	 * Reads one frame record from dataStream: width, height and palette id, the raw pixels, then a
	 * transform count and the codes. The plain image goes to images[index] and each transformed
	 * copy to the following indices, with their codes recorded in frameOps. The return value is
	 * the first index after them. A read error keeps the images decoded so far and still returns
	 * index + 1.
	 */
	private static int loadFrame(int index) {
		try {
			frameWidth = dataStream.readUnsignedShort();
			frameHeight = dataStream.readUnsignedShort();
			paletteId = dataStream.readUnsignedByte();
			// paletteId 255 means four bytes per pixel; any other palette uses one byte per pixel.
			// For example, 16x10 at depth 255 gives rawSize 640 and pos 28041 - 640 - 1 = 27400,
			// so the raw pixels sit at the tail of imageBuffer and end one byte before its end.
			int rawSize = (paletteId == 255 ? frameWidth << 2 : frameWidth) * frameHeight;
			// The raw pixels are read into the tail of imageBuffer, which leaves room in front of
			// them for the PNG built from index 0.
			int pos = 28041 - rawSize - 1;

			readFully(pos, rawSize, imageBuffer);
			transposed = false;

			int i = 0;

			// backupBuffer holds a copy of the raw pixels from index 0, and backupOffset records
			// where they live in imageBuffer, so each transform can start again from unmodified
			// pixels.
			backupOffset = pos;

			for (i = 0; i < rawSize; i++) {
				backupBuffer[i] = imageBuffer[i + pos];
			}

			encodePng(pos);

			// The plain image comes first. Its PNG is built from the untouched pixels before any
			// transform runs.
			images[index] = createImage(imageBuffer, 0, pngLength);

			// Only the low four bits give the count, so a frame has at most 15 transforms.
			int transformCount = dataStream.readByte() & 0xf;

			if (transformCount > 0) {
				int[] transforms = new int[transformCount];

				for (i = 0; i < transforms.length; i++) {
					transforms[i] = dataStream.readByte();
				}

				for (i = 0; i < transforms.length; i++) {
					// Codes 1, 3, 6 and 7 call copyFrameMirrored and so swap width and height.
					// Codes 2, 4 and 5 only flip.
					int t = transforms[i];

					// restore the untransformed pixel data before each transform
					for (int j = 0; j < rawSize; j++) {
						imageBuffer[j + backupOffset] = backupBuffer[j];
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

					// Encoding from backupOffset reads the pixels the transform just wrote. The
					// transposed flag tells encodePng whether width and height swap.
					encodePng(backupOffset);
					images[index + 1] = createImage(imageBuffer, 0, pngLength);
					// The code is stored at the previous image's index. findImageIndex returns one
					// past a match, which reaches this copy.
					frameOps[index] = transforms[i];
					index++;
				}

				// 15 ends the list that findImageIndex scans.
				frameOps[index] = 0xf;
			}
		} catch (Exception e) {
		}

		// index is the last stored image, so index + 1 is the first free slot.
		return index + 1;
	}


	/**
	 * Draws a group's image at (x, y) for the given anchor and transform. For transforms 1, 3, 6
	 * and 7 the anchor offset uses the swapped size, since those copies come from
	 * copyFrameMirrored.
	 */
	private static void drawFrame(int frameIndex, int x, int y, int anchor, int transform) {
		int width = getImageWidth(frameIndex);
		int height = getImageHeight(frameIndex);

		if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
			int temp = width;
			width = height;
			height = temp;
		}

		// flipOffsetX and flipOffsetY turn the anchor into a top-left position.
		x -= flipOffsetX(anchor, width);
		y -= flipOffsetY(anchor, height);

		// Picks the copy stored for this transform, or the plain image for transform 0.
		int imageIndex = findImageIndex(frameIndex, transform);

		// The anchor offset was already applied, so the image is drawn with anchor 0, which MIDP
		// treats as top left.
		graphics.drawImage(images[imageIndex], x, y, 0);
	}


	// Music
	private static void setVolume(int volume) {
		// Maps the volume setting, 0 to 64, onto the player level, 0 to 100: 64 * 100 >> 6 = 100,
		// and 32 gives 50. The << 8 >> 8 keeps the low 24 bits with their sign.
		if (player != null) {
			volume = volume * 100 >> 6 << 8 >> 8;

			if (volume > 100) {
				volume = 100;
			} else if (volume < 0) {
				volume = 0;
			}

			// The control is fetched again on every call, so it always belongs to the current
			// player.
			volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			volumeControl.setLevel(volume);
		}
	}


	/**
	 * Loads one sound section from resource "s". Each sound becomes bytes in musicData, a Sound in
	 * sounds, or is skipped. The flag is set only when the whole section was read, so a failure
	 * makes the next call read the section again.
	 */
	private static void loadSection(int section) {
		// The first call sets up the shared sound state. sectionLoaded has one flag per section, so
		// section must be 0, 1 or 2.
		if (!soundReady) {
			player = null;
			playingIndex = -1;
			sectionLoaded = new boolean[3];
			musicData = new byte[7][];
			sounds = new Sound[7];
			effectIndex = -1;

			for (int i = 0; i < 3; i++) {
				sectionLoaded[i] = false;
			}

			soundReady = true;
		}

		if (sectionLoaded[section]) {
			return;
		}

		// tableShorts[563 + section] is the section's first sound index and tableShorts[560 +
		// section] its count. tableInts[start + 4] is the file position.
		int start = tableShorts[section + 563];
		int count = tableShorts[section + 560];
		int mediaId = tableInts[start + 4];

		try {
			openResourceAt("s", mediaId);

			for (int i = start; i < start + count; i++) {
				// Lets the loading view repaint between sounds.
				advanceFrame(3, i);

				byte soundType = soundTypes[i];
				int mediaSize = tableInts[i + 18];
				byte[] mediaData;

				switch (soundType) {
				case 1: // MIDI
				case 4: // AMR
				case 9: // MP3
				case 15: // AAC
					// tableShorts[566 + i] maps a sound index to its slot in musicData or sounds.
					int slot = tableShorts[i + 566];
					musicData[slot] = new byte[mediaSize];
					readFully(0, mediaSize, musicData[slot]);
					break;

				case 2: // SE
					mediaData = new byte[mediaSize];
					readFully(0, mediaSize, mediaData);

					slot = tableShorts[i + 566];
					sounds[slot] = new Sound(mediaData, 1);
					break;

				default: // other types are ignored
					skipBytes(mediaSize);
					break;
				}
			}

			// Skipped when any read throws, so a failed section stays unloaded.
			sectionLoaded[section] = true;
		} catch (Exception e) {
		}
	}


	private static void unloadSection(int section) {
		if (!soundReady) {
			return;
		}

		if (sectionLoaded[section]) {
			int start = tableShorts[section + 563];
			int count = tableShorts[section + 560];

			if (start <= playingIndex && start + count > playingIndex) {
				stopMusic();
			}
		}

		if (sectionLoaded[section]) {
			int start = tableShorts[section + 563];
			int count = tableShorts[section + 560];

			for (int i = start; i < start + count; i++) {
				byte soundType = soundTypes[i];

				switch (soundType) {
				case 1: // MIDI
				case 4: // AMR
				case 9: // MP3
				case 15: // AAC
					int slot = tableShorts[i + 566];
					musicData[slot] = null;
					break;

				case 2: // SE
					slot = tableShorts[i + 566];
					sounds[slot] = null;
					break;

				default: // other types are ignored
					break;
				}
			}

			sectionLoaded[section] = false;
		}
	}


	private static void playMedia(int slot, String mimeType, int loopCount) {
		stopMusic();

		try {
			player = Manager.createPlayer(new ByteArrayInputStream(musicData[slot]), mimeType);
			player.prefetch();
			player.addPlayerListener(playerListener);
			setVolume(settings[3]);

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
		byte type = soundTypes[index];

		// Returns without playing when sound is off in the settings (settings[0]) or the item has type
		// 0.
		if (settings[0] == 0 || type == 0) {
			return;
		}

		if (128 < soundPriority && (soundLoops <= 0 || animTime < soundStartTime + soundLoops * soundLength)) {
			return;
		}

		stopMusic();
		soundStartTime = animTime;
		soundPriority = 128;
		soundLength = tableInts[index + 11];
		soundLoops = loopCount;

		int slot = tableShorts[index + 566];

		switch (type) {
		case 1: // MIDI
			playMedia(slot, "audio/midi", loopCount);
			playingIndex = index;
			break;

		case 4: // AMR
			playMedia(slot, "audio/amr", loopCount);
			playingIndex = index;
			break;

		case 9: // MP3
			playMedia(slot, "audio/mpeg", loopCount);
			playingIndex = index;
			break;

		case 15: // AAC
			playMedia(slot, "audio/aac", loopCount);
			playingIndex = index;
			break;

		case 2: // SE
			if (effectIndex != -1) {
				int oldIndex = effectIndex;
				int oldSlot = tableShorts[oldIndex + 566];
				byte oldType = soundTypes[oldIndex];

				if (oldType == 2 && oldIndex == effectIndex) {
					soundStartTime = 0;
					soundPriority = 0;
					soundLength = 0;
					effectIndex = -1;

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

			effectIndex = index;
			break;

		default: // other types are ignored
			break;
		}
	}


	private static void stopMusic() {
		// playingIndex is -1 whenever nothing is playing, so this call can be made at any time.
		if (playingIndex == -1 || !soundReady) {
			return;
		}

		soundStartTime = 0;
		soundPriority = 0;
		soundLength = 0;

		try {
			player.stop();
			player.close();
		} catch (Exception e) {
		}

		player = null;
		playingIndex = -1;
	}


	private static void setColor(int packedRgb) {
		int high = packedRgb & 0xf0f0f0;

		graphics.setColor(high + (high >> 4));
	}


	// Basic helpers
	private static int flipOffsetX(int flags, int width) {
		return (flags & 1) != 0 ? width >> 1 : (flags & 8) != 0 ? width : 0;
	}


	private static int flipOffsetY(int flags, int height) {
		return (flags & 2) != 0 ? height >> 1 : (flags & 0x20) != 0 ? height : 0;
	}


	private static void drawShadowedText(int fontId, String text, int x, int y, int anchor) {
		Graphics g = graphics;
		int type = fontId & 0x7f;

		// setFont is skipped unless the Graphics, the frame tick or the font has changed since the
		// last call. frameCount rises every frame, so the font is reapplied at least once per
		// frame.
		if (activeGraphics != g || cachedFontVersion != frameCount || cachedFontIndex != type) {
			activeGraphics = g;
			cachedFontVersion = frameCount;
			cachedFontIndex = type;
			g.setFont(fontFor(type));
		}

		int savedColor = graphics.getColor();

		graphics.setColor(0); // BLACK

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


	private static Font fontFor(int type) {
		switch (type & 0x7F) {
		case 0: // font 0 (SIZE_SMALL)
			return smallFont;

		case 1: // font 1 (SIZE_MEDIUM - Bold)
			return fontBold;

		case 2: // font 2 (SIZE_LARGE)
			return largeFont;

		case 0x10: // font 16
			return plainSmallFont;

		default: // other fonts are ignored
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
			return plainSmallFont.getHeight();

		default: // other fonts are ignored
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
		frameCount = 0;
		sampleCount = 0;
		accumulatedTime = 0;
		frameDelta = 0;
		textDeleted = false;
		animTime = (int) System.currentTimeMillis() - startTime;

		for (int i = 0; i < 4; i++) {
			clockSamples[i] = 0;
		}

		lightsTime = 0L;
		blinkOn = true;
		blinkTime = 0;
	}


	private static void updateTiming() {
		++frameCount;
		predictedTime = animTime; // predicted time
		clockTime = (int) System.currentTimeMillis() - startTime;

		int timeDrift = clockTime - predictedTime;

		// clockSamples keeps the last four clock samples. averageDelta is the mean interval over up to
		// three gaps: samples 0, 33, 66 and 100 give (100 - 0) / 3 = 33.
		for (int i = 0; i < 3; i++) {
			clockSamples[i] = clockSamples[i + 1];
		}

		clockSamples[3] = clockTime;

		if (sampleCount < 4) {
			sampleCount++;
		}

		if (sampleCount > 1) {
			averageDelta = (clockTime - clockSamples[4 - sampleCount]) / (sampleCount - 1);
		} else {
			averageDelta = 0;
		}

		// Works out the new predicted time.
		frameDelta = animTime;
		animTime = animTime + averageDelta;
		animTime = animTime + ((clockTime - animTime) >> 2);
		frameDelta = animTime - frameDelta;

		// A drift above one second, such as a clock jump, caps the step at 10 ms instead of
		// passing the jump into accumulatedTime.
		if (timeDrift < -1000 || timeDrift > 1000) {
			frameDelta = 10;
		}

		if (frameDelta < 0) {
			frameDelta = 0;
		}

		if (inGame) {
			accumulatedTime += frameDelta;
		}

		// blinkOn toggles every 300 ms and acts as a blink phase.
		if (animTime - blinkTime > 300) {
			blinkOn = !blinkOn;
			blinkTime = animTime;
		}
	}


	private static void saveOptions() {
		writeRecord("ropt", settings);
	}


	private static void advanceFrame(int frameSpeed, int frameLimit) {
		if (!loaded) {
			return;
		}

		updateTiming();

		drawingSplash = false;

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
			instance.keyPressed(tableShorts[18] - 20);
		}

		stopMusic();

		if (inGame) {
			restartMenu();
		}

		busy = true;
	}


	public final void showNotify() {
		clearKeys();
		repaintWanted = true;
		if (autoKeyEnabled && !showingDialog) {
			instance.keyPressed(tableShorts[18] - 20);
		}

		busy = false;
	}


	private static byte[] readRecord(String name) {
		RecordStore rs = null;
		byte[] buf = null;

		try {
			rs = RecordStore.openRecordStore(name, false);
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
			closeResource();

			DataInputStream dis = new DataInputStream((instance.getClass()).getResourceAsStream("/" + path));
			long skip = position;

			while (skip > 0) {
				skip -= dis.skip(skip);
			}

			dataStream = dis;
		} catch (Exception ex) {
		}
	}


	private static void readFully(int offset, int length, byte[] data) throws IOException {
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
		int[] intData = new int[size >> 2];
		byte[] data = loadBlock(0, position, size, null);

		// big-endian 32-bit values
		for (i = 0; i < size; i += 4) {
			intData[i >> 2] = ((data[i] & 0xff) << 24) + ((data[i + 1] & 0xff) << 16) + ((data[i + 2] & 0xff) << 8) + (data[i + 3] & 0xff);
		}

		return intData;
	}


	// Vibration
	private static void vibrate(int duration) {
		if (settings[1] != 0) {
			try {
				DeviceControl.stopVibra();
				DeviceControl.startVibra(50, duration);
			} catch (Exception ex) {
			}
		}
	}


	private static void updateLights() {
		int value = 0;

		if (active && settings[2] != 0) {
			value = 1;
		}

		try {
			DeviceControl.setLights(0, value != 0 ? 100 : 0);
		} catch (Exception ex) {
		}
	}


	private static void clearStrings(int index) {
		for (int i = tableShorts[index + 33]; i < tableShorts[33 + (index + 1)]; i++) {
			strings[i] = null;
		}
	}


	private static void loadStrings(int index) {
		// Only the first string of the range is checked as the loaded flag. The range runs from
		// tableShorts[index + 33] up to, but not including, tableShorts[index + 34].
		if (strings[tableShorts[index + 33]] != null) {
			return;
		}

		try {
			openResourceAt("l", tableInts[index]);

			for (int i = tableShorts[index + 33]; i < tableShorts[33 + (index + 1)]; i++) {
				strings[i] = dataStream.readUTF();
			}

			closeResource();
		} catch (Exception ex) {
		}
	}


    private static String replaceArg(String s, String subst, int num) {
        int chk;
        if ((chk = s.indexOf("%" + num)) == -1) {
            return s;
        }

        String result;
        result = s.substring(0, chk) + subst +
            s.substring(chk + 2, s.length());
        return result;
    }


    private static void clearKeys() {
        keyQueueSize = 0;

        for (int c = 0; c < 80; c ++) {
            keyStatus[c] = false;
        }
    }


    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();

        synchronized (lock) {
            lock.notifyAll();
        }

        if (keyCode + 20 >= 80 | keyCode < -20) {
            return;
        }

        keyEventSeen = true;
        if (keyQueueSize >= 19) {
            clearKeys();
        }
        keyCode += 20;
        keyCodeQueue[keyQueueSize] = keyCode;
        keyDownQueue[keyQueueSize] = true;
        keyQueueSize += 1;
    }


    public final void keyReleased(int keyCode) {
        if (keyCode + 20 >= 80 | keyCode < -20) {
            return;
        }

        keyEventSeen = true;
        if (keyQueueSize >= 19) {
            clearKeys();
        }
        keyCode += 20;
        keyCodeQueue[keyQueueSize] = keyCode;
        keyDownQueue[keyQueueSize] = false;
        keyQueueSize += 1;
    }


    private static void processKeys() {
        int c;
        int key;

        for (c = 0; c < keyQueueSize; c ++) {
            key = keyCodeQueue[c];
            if (keyDownQueue[c]) {
                keyStatus[key] = true;
                if (textInputActive) {
                    if (matchesKey(key, 16)) {
                        lastDigit = -1;
                    } else {
                        int inputInt;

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
                                 && animTime - lastTapTime < 1000) {
                                // same key again in time: cycle through its letters
                                if (++charIndex == charOffsets[inputInt + 1] - charOffsets[inputInt]) {
                                    charIndex = 0;
                                }
                                if (inputStr.length() > 0) {
                                    inputStr = inputStr.substring(0, inputStr.length() - 1);
                                }
                                inputStr += (char) charTable[charOffsets[inputInt] + charIndex];
                            } else if (lastDigit != inputInt || animTime - lastTapTime >= 1000) {
                                charIndex = 0;
                                if (inputStr.length() == inputMaxLength)
                                    inputStr = inputStr.substring(0, inputStr.length() - 1);
                                inputStr += (char) charTable[charOffsets[inputInt] + charIndex];
                            }
                            lastTapTime = animTime;
                            lastDigit = inputInt;
                        } else if (matchesKey(key, 262162)) {
                            inputDone = true;
                        } else if (matchesKey(key, 13)) {
                            if (inputStr.length() > 0) {
                                inputStr = inputStr.substring(0, inputStr.length() - 1);
                                charIndex = 0;
                                textDeleted = true;
                            }
                            lastTapTime = animTime;
                            lastDigit = -1;
                        }
                    }
                    // Only a lone first character is upper-cased. Later characters keep the case
                    // given by charTable.
                    if (inputMode == 3 && inputStr.length() == 1)
                        inputStr = inputStr.toUpperCase();
                }

                else if (!inGame) { handleKeyInput(key); }

                else {
                    if (gameState == 5) {
                        if (matchesKey(key, 262162)) {
                            setState(2);
                            // A continue is used up only on the first confirm, no matter how often
                            // this state is re-entered until hintSpent is cleared.
                            if (!hintSpent) {
                                hintsLeft--;
                                hintSpent = true;
                            }
                            continue;
                        }
                        boolean moved = false;
                        if (matchesKey(key, 131078)) {
                            selection++;
                            moved = true;
                        }
                        if (matchesKey(key, 131076)) {
                            selection--;
                            moved = true;
                        }
                        if (selection < 0) {
                            selection = 0;
                        }
                        // Clamping runs after the lower bound. If countActiveSlots() is 0, selection
                        // ends at -1.
                        if (selection > countActiveSlots() - 1) {
                            selection = countActiveSlots() - 1;
                        }
                        if (moved) {
                            continue;
                        }
                    } else if (gameState != 2) {
                        if (matchesKey(key, 131088)) {
                            shiftWindow(1);
                            continue;
                        }
                        if (matchesKey(key, 131086)) {
                            shiftWindow(3);
                            continue;
                        }
                        if (gameState == 3 && roundTime >= 300000 - levelIndex / 5 * 30000
                                && foundCount < (levelIndex < 5 ? 5 + levelIndex : 10)) {
                            if (matchesKey(key, 262162)) {
                                poolSize = 0;
                                resetState();
                                refreshSprites();
                                // A new target from the refilled pool, which would otherwise
                                // still hold the target of the lost round.
                                pickSlot();
                                resetView();
                                initParticles();
                                setState(1);
                                // levelTable holds three ints per level. The third selects the
                                // sound, offset so that a value of 4 plays sound 2.
                                playSound(2 + (levelTable[levelIndex * 3 + 2] - 4), 128, 0);
                                continue;
                            }
                            if (matchesKey(key, 13)) {
                                pendingScreen = 7;
                                clearKeys();
                                quitRequested = true;
                            }
                            continue;
                        }
                        if (matchesKey(key, 262162)) {
                            if (gameState == 3) {
                                clearKeys();
                                quitRequested = true;
                                continue;
                            }
                            if (gameState == 6) {
                                setState(previousState);
                                continue;
                            }
                            if (gameState == 1 && previousState == 0 && levelIndex == 0) {
                                setState(1);
                                continue;
                            }
                            setState(gameState + 1);
                            continue;
                        }
                    } else if (gameState == 2) {
                        if (matchesKey(key, 131084) && cooldown <= 0 && findTime == 0
                                && gameState != 5 && (previousState != 5 || stateTime >= 500) && !handlePointerPress()) {
                            // holdTime is reopened to 500 on every press. Only a press made while
                            // it is still open raises comboCount. Two such presses trigger the
                            // vibration and a 3000 cooldown.
                            if (holdTime > 0) {
                                comboCount++;
                            }
                            if (comboCount >= 2) {
                                cooldown = 3000;
                                vibrate(50);
                            }
                            holdTime = 500;
                        }
                        if (matchesKey(key, 14)) {
                            if (findTime == 0) {
                                if (hintsLeft <= 0 && !hintSpent) {
                                    showPrompt(strings[99], null, strings[90]);
                                    continue;
                                }
                                setState(5);
                            }
                            continue;
                        }
                    }
                    if (matchesKey(key, 131094)) {
                        restartMenu();
                        clearKeys();
                    }
                }
            } else if (keyStatus[key]) {
                keyStatus[key] = false;
            }
        }

        keyQueueSize = 0;
    }


    /**
     * A key id below 65536 is a single code; otherwise the high 16 bits give the
     * number of alternative codes and the low 16 bits their offset in tableShorts.
     */
    private static boolean isKeyDown(int keyId) {
        if (keyId < 65536) {
            if (keyId < 80) {
                return keyStatus[keyId];
            }
        } else {
            for (int c = 0; c < keyId >> 16; c++) {
                short code;
                if ((code = tableShorts[(keyId & 0xffff) + c]) < 80 && keyStatus[code]) {
                    return true;
                }
            }
        }
        return false;
    }


    private static boolean matchesKey(int keyCode, int keyId) {
        if (keyId < 65536) {
            if (keyCode == keyId) {
                return true;
            }
            return false;
        }
        for (int c = 0; c < keyId >> 16; c++) {
            if (tableShorts[(keyId & 0xffff) + c] == keyCode) {
                return true;
            }
        }
        return false;
    }


    private void requestRepaint() {
        // paint() sets canPaint back to true only when it finishes. This gives waitForPaint a way
        // to wait for a completed frame.
        canPaint = false;
        requestPaint = true;
        repaint();
        serviceRepaints();
    }


    public final void paint(Graphics gfx) {
        cachedFontIndex = -1;
        // Repaints not requested through requestRepaint draw nothing.
        if (!requestPaint) {
            return;
        }
        requestPaint = false;
        DirectUtils.getDirectGraphics(gfx);
        graphics = gfx;
        if (isLoading) {
            if (showLoading) {
                String text = strings[20];
                for (int c = 0; c < 1 + loadingDots % 3; c++) {
                    text = text + ".";
                }
                loadingDots++;
                int textWidth;
                int boxWidth = (textWidth = textWidth(0, strings[20] + "...")) + (textWidth >> 2);
                int height = smallFont.getHeight();
                int boxY = 80 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(64 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.fillRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(4473924);
                graphics.drawRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawShadowedText(0, text, 64 - (textWidth(0, strings[20] + "...") >> 1), 80, 36);
                // The full box is drawn once per loading phase. Later paints only call
                // drawSplash.
                showLoading = false;
            } else {
                drawSplash();
            }
        } else if (textInputActive) {
            drawMenuBackground();
            graphics.setColor(0);
            drawShadowedText(0, inputPrompt, 64, 80 - fontHeight(0), 17);
            drawShadowedText(0, inputStr + "_", 64, 80, 17);
            drawSoftKeys(46, 70);
        } else if (!inGame) {
            drawMenu();
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            int viewX = viewLeft();
            int viewY = viewTop();
            int lineHeight = fontHeight(0) < 8 ? 8 : fontHeight(0);
            drawCommands(sceneId, 0, viewX, viewY + (lineHeight + 4), 1024, 0);
            if ((settings[8] == 0 || !helpShown && levelIndex == 0) && playMode != 2) {
                drawSparkles(viewLeft(), viewTop() + ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4));
            }
            drawHud();
            drawParticles();
            if (gameState != 5 && (previousState != 5 || stateTime >= 500)) {
                if (gameState != 2) {
                    int titleLines = bodyText == null ? 1 : 2;
                    int boxX = drawX;
                    int boxY = drawY - fontHeight(0) * titleLines;
                    int boxW = drawW;
                    int boxH = drawH + fontHeight(0) * titleLines;
                    drawFrame(8, boxX + 1, boxY, 36, 4);
                    drawFrame(8, boxX + boxW, boxY, 40, 0);
                    drawFrame(9, boxX + boxW + 1, boxY + boxH + 1, 24, 0);
                    drawFrame(9, boxX, boxY + boxH + 1, 20, 4);
                    fillGradient(boxX, boxY, boxW, fontHeight(0) * titleLines, 14478833, 9487581, 10);
                    setColor(14478833);
                    graphics.fillRect(boxX + 3, boxY - 3, boxW - 6, 3);
                    graphics.setColor(1069477);
                    drawShadowedText(0, titleText, 64, boxY, 17);
                    if (bodyText != null) {
                        setColor(3882563);
                        drawShadowedText(0, bodyText, 64, boxY + fontHeight(0), 17);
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
                    setClipRect(boxX, boxY + fontHeight(0) * titleLines, boxW + 1, boxH + 6 - fontHeight(0) - 3);
                    graphics.setColor(3882563);
                    drawLines(textFont, textX, textY, currentLine);
                    setClipRect(0, 0, 128, 160);
                }
            } else {
                drawPanel();
            }
        }
        canPaint = true;
    }


    private static void waitForPaint() {
        if (!canPaint) {
            return;
        }
        repaintWanted = false;
        isLoading = true;
        instance.requestRepaint();
        // wait until paint() has run
        do {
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


    public GameScreen(S midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }


    private static boolean openUrl(String url) {
        try {
            // the platform needs the application to exit before it handles the request
            if (midlet.platformRequest(url)) {
                exitApp();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public final void run()
    {
        loaded = false;

        cachedIndex = -1;

        canPaint = true;

        try
        {
            openResourceAt("i", 0L);
            soundTypes = new byte[7];
            readFully(0, 7, soundTypes);
            tableShorts = new short[786];
            for (int i = 0; i < tableShorts.length; i++)
                tableShorts[i] = dataStream.readShort();
            tableInts = new int[25];
            for (int i = 0; i < tableInts.length; i++)
                tableInts[i] = dataStream.readInt();
            closeResource();
        } catch (IOException e)
        {
        }
        if (!loaded)
        {
            startTime = (int) System.currentTimeMillis();
            animTime = 0;
            clockTime = 0;
            predictedTime = 0;
            resetTiming();
            // The stored settings are used only if the record has exactly 14 bytes. Otherwise
            // defaults apply, with bytes 4..13 set to zero.
            if ((settings = readRecord("ropt")) == null || settings.length != 14)
            {
                settings = new byte[14];
                for (int i = 0; i < settings.length; i++)
                    settings[i] = 0;
                settings[0] = 1;
                settings[1] = 1;
                settings[2] = 1;
                settings[3] = 0;
            }

            settings[0] = 0;
            // savedVolume keeps the stored byte 3 before it is cleared for this session.
            savedVolume = settings[3];

            settings[3] = 0;
            autoKeyEnabled = true;
            pendingScreen = -1;
            splashReady = false;
            gameInitialized = false;
            screenTitle = -1;
            pendingReturn = -1;
            rowTop = -1;
            showingDialog = false;

            // fixed-point sine table built by a recurrence
            int i = 1, j;
            long f, v, nf;
            short[] SIN_N = new short[SIN_SIZE];
            f = 1 << 30;
            v = (1 << 30) - 80851;
            SIN_N[0x80] = 1024;
            SIN_N[0x81] = 1023;
            for (j = 2; j < 128; j++)
            {
                nf = v * 2147321946L;
                nf = (nf >> 30) - f;
                SIN_N[(0x80 + j) & SIN_MASK] = (short) (nf >> 20);
                f = v;
                v = nf;
            }
            for (j = 127; j >= 0; j--)
                SIN_N[(128 * 3 - j) & SIN_MASK] = (short) -SIN_N[(0x80 + j)
                        & SIN_MASK];
            for (j = 255; j > 0; j--)
                SIN_N[(j + 3 * 128) & SIN_MASK] = (short) -SIN_N[(j + 0x80)
                        & SIN_MASK];
            sineTable = SIN_N;

            newRank = -1;
            lastRank = -1;

            scoresReady = false;
            clock = 0;
            pendingTicks = 0;
            levelIndex = 0;
            animFrame = 0;
            introTimer = 0;
            physicsAccumulator = 0;
            bounceTimer = 0;
            introDrops = new int[500];
            for (j = 0; j < 125; j++)
            {
                introDrops[j << 2] = randomPositive() % 128 << 10;
                introDrops[(j << 2) + 1] = -49152;
                i = randomPositive() % 10000 >> 1;
                introDrops[(j << 2) + 2] = 9000 - i * i / 5000;
                introDrops[(j << 2) + 3] = 0;
            }
            introDrops[0] = 65536;
            introDrops[1] -= 11264;
            introDrops[2] = 9023;
            initParticles();
            particles = null;
            // The sound question paints the dialog, which updates the level locks, before
            // initScreen loads the saved ratings.
            levelRatings = new byte[25];
            animTimer = 0;
            menuMusicStarted = false;
            drawingSplash = false;
            worldComplete = false;

            loadStrings(0);
            loaded = true;
            loadImages(0);
            showLoading = true;
        }

        levelBuilt = false;
        inGame = false;
        isLoading = false;
        repaintWanted = false;
        textInputActive = false;
        cursorHidden = false;

        busy = false;

        initScreen();

        clearKeys();
        while (gameThread != null)
        {
            dirty = false;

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
            // updateLights runs at most once per 3000 units of clockTime.
            if (clockTime - lightsTime >= 3000L)
            {
                updateLights();
                lightsTime = clockTime;
            }

            processKeys();
            if (gameThread == null)
                return;

            if (textInputActive)
                repaintWanted = true;
            else if (inGame)
            {
                pendingTicks += frameDelta;
                while (pendingTicks >= 30)
                {
                    if (gameState == 2)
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
                        speedX += acc;
                        speedY += wacc;
                        if (speedX * speedX < 4 * 4)
                            speedX = 0;
                        if (speedY * speedY < 4 * 4)
                            speedY = 0;
                        if (acc == 0 || acc * speedX < 0)
                            speedX = speedX * 700 >> 10;
                        if (wacc == 0 || wacc * speedY < 0)
                            speedY = speedY * 700 >> 10;
                        if (speedX < -10000)
                            speedX = -10000;
                        else if (speedX > 10000)
                            speedX = 10000;
                        if (speedY < -10000)
                            speedY = -10000;
                        else if (speedY > 10000)
                            speedY = 10000;
                        pointerX += speedX * 400 / 800;
                        pointerY += speedY * 300 / 600;
                        if ((cooldown -= hacc) < 0)
                            cooldown = 0;
                        if ((holdTime -= hacc) < 0)
                        {
                            holdTime = 0;
                            comboCount = 0;
                        }
                        if (pointerX < 0)
                        {
                            pointerX = 0;
                            speedX = 0;
                        }
                        if (pointerX > 409600)
                        {
                            pointerX = 409600;
                            speedX = 0;
                        }
                        if (pointerY < 0)
                        {
                            pointerY = 0;
                            speedY = 0;
                        }
                        if (pointerY > 307200)
                        {
                            pointerY = 307200;
                            speedY = 0;
                        }
                        // roundTime gains 30 per step in states 2 and 5, matching simulated time.
                        roundTime += hacc;
                    } else if (gameState == 5)
                    {
                        roundTime += 30;
                    }

                    // The sign of findTime selects which action is pending and its magnitude is
                    // the start time. Either action fires once accumulatedTime passes that time by
                    // more than 1300; 0 means nothing is pending.
                    if (findTime != 0)
                        if (findTime > 0 && accumulatedTime > findTime + 1300)
                        {
                            // Round limit: in playMode 1 it is 10 + levelIndex capped at 15, so
                            // levelIndex 2 gives 12 and 5 or more gives 15. Otherwise it is
                            // maxPieces.
                            int i = (playMode == 1) ? (levelIndex < 5 ? (10 + levelIndex)
                                    : 15)
                                    : maxPieces;
                            previousName = reverseLookup(0);
                            previousIcon = currentIcon;
                            while ((currentIcon = randomPositive() % 10) == previousIcon) ;
                            switchTime = accumulatedTime;
                            // The final find gets -1 instead of a new item. When foundCount
                            // reaches the limit, the screen switches to 3.
                            if (foundCount >= i - 1)
                            {
                                int slot = 0;
                                targets[slot] = -1;
                                for (int k = slot; k < 0; k++)
                                    targets[k] = targets[k + 1];
                                targets[0] = -1;
                            } else
                                targets[0] = pickPoolItem();
                            foundCount++;
                            lastFindTime = clock;
                            if (foundCount == i)
                                setState(3);
                            findTime = 0;
                        } else if (findTime < 0
                                && -accumulatedTime < findTime - 1300)
                        {
                            hintsLeft++;
                            // The prompt shows while option byte 8 is 0, or once per level start
                            // on level 0 in playMode 1. helpShown is cleared whenever a level is
                            // built.
                            if (settings[8] == 0
                                    || (!helpShown && levelIndex == 0 && playMode == 1))
                            {
                                helpShown = true;
                                settings[8] = 1;
                                saveOptions();
                                showPrompt(strings[98], null, strings[89]);
                            }
                            findTime = 0;
                        }

                    updateParticles();

                    pendingTicks -= 30;
                    clock += 30;

                    // In playMode 1 the level ends at roundTime 300000, lowered by 30000 for each
                    // full five levels; levelIndex 5..9 ends at 270000.
                    if (playMode == 1
                            && (gameState == 2 || gameState == 5)
                            && (roundTime >= 300000 - (levelIndex / 5) * 30000))
                        setState(3);
                }

                stateTime += frameDelta;

                boolean leave;
                // Leaving happens only when quitRequested is set. Otherwise this frame only
                // requests a repaint.
                if (quitRequested)
                    leave = true;
                else
                {
                    repaintWanted = true;
                    leave = false;
                }

                if (leave)
                {
                    if (gameThread == null)
                        return;

                    targets = null;
                    objectPool = null;

                    cellIndex = null;
                    cellItems = null;
                    bounds = null;
                    unloadImages(levelImages);
                    scenes[1] = null;
                    entryTable = null;
                    clearParticles();

                    resetTiming();

                    levelBuilt = false;
                    inGame = false;

                    repaintWanted = false;
                    initScreen();
                    clearKeys();
                }
            } else
            {
                boolean start = false;
                if (autoKeyEnabled)
                {
                    if (!splashReady && !showingDialog)
                    {
                        loadSection(0);
                        playSound(0, 128, 1);
                        splashReady = true;
                    }
                    repaintWanted = true;
                } else
                {
                    if (menuClosing)
                    {
                        start = true;
                    } else
                    {
                        // Scrolls so the cursor stays within the visibleCount visible rows. With
                        // cursor 7 and visibleCount 5, currentRow ends between 3 and 7.
                        while (currentRow > cursor)
                            currentRow--;
                        while (currentRow + visibleCount <= cursor)
                            currentRow++;

                        if (mode != 0 && mode != 5)
                        {
                            rowTop = -1;
                        } else
                        {
                            int ms = fontHeight(0);
                            if (mode == 5)
                                ms = getRowSpacing();
                            rowTop = (mode == 5 ? 23 : 34)
                                    + (cursor - currentRow) * ms;
                        }

                        if (showingDialog)
                            rowTop = -1;

                        repaintWanted = true;
                    }
                }

                if (start)
                {
                    if (gameThread == null)
                        return;

                    repaintWanted = false;
                    inGame = true;
                    // The level is built once; levelBuilt is cleared on leaving.
                    if (!levelBuilt)
                    {
                        unloadImages(2);
                        clearStrings(2);
                        unloadSection(1);

                        message = null;
                        resetTiming();
                        levelBuilt = true;
                        if (particles != null)
                        {
                            particles = null;
                            skyColors = null;
                            scenes[0] = null;
                        }
                        scenes[2] = null;
                        loadStrings(3);
                        loadImages(3);

                        loadSection(2);
                        // entry table stored as big-endian shorts
                        short[] table = new short[1068];
                        // 2136 bytes become 1068 big-endian shorts, read as 356 records of three.
                        // The last short sets how many slots objectPool gets, filled as 0, 1, 2 and so
                        // on.
                        byte[] raw = loadBlock(0, 62, 2136, null);
                        for (int i = 0; i < 2136; i += 2)
                            table[i >> 1] = (short) (((raw[i] & 0xff) << 8) + (raw[i + 1] & 0xff));
                        entryTable = table;

                        objectCount = entryTable.length / 3;
                        objectPool = new int[poolSize = entryTable[entryTable.length - 1]];
                        for (int i = 0; i < objectPool.length; i++)
                            objectPool[i] = i;
                        poolSize = entryTable[entryTable.length - 1];

                        loadChunk(1, 6264);
                        // levelTable holds three ints per level: layer id, levelStart and the image set
                        // to load.
                        sceneId = levelTable[3 * levelIndex];
                        levelStart = levelTable[3 * levelIndex + 1];
                        loadImages(levelImages = levelTable[3 * levelIndex + 2]);

                        poolSize = 0;

                        bounds = new int[5 * objectCount];
                        for (int i = 0; i < 5 * objectCount; i += 5)
                            bounds[i + 4] = -1;

                        collectSprites();
                        {
                            // sort the layer's entries into a grid of cells:
                            // the first pass counts per cell, the second fills the lists
                            int layer = sceneId;
                            // The bits of the layer id from 13 up pick the scenes array, and the
                            // low 13 bits index its header. The header gives stride, then two
                            // skipped shorts, then width and height. These are rounded up to 64×80
                            // cells, so 200 px wide gives 4 columns.
                            short[] scene = scenes[layer >>> 13];
                            short[] grid = null;
                            cellItems = new short[1000];
                            for (int pass = 0; pass < 2; pass++)
                            {
                                int len = scene[1 + (layer & 8191)];
                                short stride = scene[len++];
                                len += 2;
                                int width = (scene[len++] + CELL_WIDTH - 1)
                                        / CELL_WIDTH;
                                int height = (scene[len++] + CELL_HEIGHT - 1)
                                        / CELL_HEIGHT;
                                if (pass == 0)
                                    grid = new short[width * height];
                                else
                                {
                                    int pos = width * height + 1;
                                    for (int x = 0; x < width * height; x++)
                                    {
                                        short count = grid[x];
                                        grid[x] = (short) pos;
                                        pos += count;
                                    }
                                    short[] grown = new short[pos];
                                    grown[0] = grid[0];
                                    for (int x = 0; x < width * height; x++)
                                        grown[x + 1] = grid[x];
                                    grid = grown;
                                }
                                while (true)
                                {
                                    int idx = len++;
                                    int i;
                                    if ((i = scene[idx] & 0x3fff) == 0)
                                        break;
                                    int flags = stride > 1 ? scene[len++] : 0;
                                    int count = i & 255;
                                    for (int n = 0; n < count; n++)
                                    {
                                        coords[n] = scene[len];
                                        len += (flags & 1) == 0 ? 1 : stride;
                                        flags >>= 1;
                                    }
                                    int x = coords[0];
                                    int y = coords[1];
                                    int w;
                                    int h;
                                    switch (i >> 8)
                                    {
                                    case 0:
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
                                    default:
                                        x = 0;
                                        y = 0;
                                        w = width * CELL_WIDTH;
                                        h = height * CELL_HEIGHT;
                                        break;
                                    }
                                    int right = x + w;
                                    int bottom = y + h;
                                    if (x < 0
                                            || y < 0
                                            || right > scene[scene[1 + (layer & 8191)] + 3]
                                            || bottom > scene[scene[1 + (layer & 8191)] + 4])
                                        continue;
                                    int col0 = x / CELL_WIDTH;
                                    int row0 = y / CELL_HEIGHT;
                                    int col1 = (right + CELL_WIDTH - 1)
                                            / CELL_WIDTH;
                                    int row1 = (bottom + CELL_HEIGHT - 1)
                                            / CELL_HEIGHT;
                                    for (int row = row0; row < row1; row++)
                                    {
                                        if ((row - row0) % 3 != 0 && row != row1 - 1)
                                            continue;
                                        for (int col = col0; col < col1; col++)
                                        {
                                            if ((col - col0) % 3 != 0
                                                    && col != col1 - 1)
                                                continue;
                                            // Pass 0 counts. Pass 1 stores idx, the position of
                                            // the entry's type word in scene, at the cell's cursor
                                            // and advances the cursor.
                                            if (pass == 0)
                                                grid[row * width + col]++;
                                            else
                                                grid[grid[row * width + col + 1]++] = (short) idx;
                                        }
                                    }
                                }
                            }
                            activeLayer = layer + 1;
                            cellIndex = grid;
                        }

                        targets = new int[1];

                        pickSlot();
                        resetView();

                        slideTimer = 0;
                        slideFromX = 0;
                        slideFromY = 0;
                        switchTime = -250;
                        previousName = -1;
                        previousIcon = -1;

                        initParticles();

                        int k = -1;
                        for (int i = 0; i < objectCount; i++)
                            if (lookupValue(bounds[i * 5 + 4]) == 0)
                            {
                                k = i;
                                break;
                            }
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

                        setState(1);
                        quitRequested = false;
                        clock = 0;
                        findTime = 0;
                        lastFindTime = 0;
                        helpShown = false;
                        hintSpent = false;

                        newRank = -1;
                        currentIcon = randomPositive() % 10;

                        playSound(2 + (levelTable[3 * levelIndex + 2] - 4), 128, 0);
                    } else if (savedText != null)
                    {
                        layoutLines(savedAlign, savedFont, savedText, savedWidth,
                                savedHeight, false, savedCentered);
                    }

                    clearKeys();
                }
            }

            if (gameThread == null)
                return;

            if (repaintWanted)
            {
                instance.requestRepaint();
                // Yields until canPaint is set and keyEventSeen stays false across a yield. keyEventSeen is
                // cleared before each yield, so setting it elsewhere forces another round.
                do
                {
                    keyEventSeen = false;
                    try
                    {
                        Thread.yield();
                    } catch (Exception e)
                    {
                    }
                } while (!canPaint || keyEventSeen);
                repaintWanted = false;
            } else if (gameThread == null)
                return;
            else
                try
                {
                    Thread.yield();
                } catch (Exception e)
                {
                }

            // Out of game, a pass that set dirty waits on lock for up to 10 s, but only if lastKeyTime
            // is more than 10 s old. An interrupted wait stamps lastKeyTime, which skips the wait for
            // the next 10 s.
            if (!inGame & dirty & (int) System.currentTimeMillis() - lastKeyTime > 10000)
                synchronized (lock)
                {
                    try
                    {
                        lock.wait(10000);
                    } catch (Exception e)
                    {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }

        }
    }


    public static void stopGame()
    {
        gameThread = null;
        stopMusic();
        saveOptions();
    }


    private static void exitApp()
    {
        midlet.destroyApp(false);
    }


    private static void restartMenu()
    {
        stopMusic();
        inGame = false;
        initScreen();
    }


    private static void initScreen()
    {
        if (autoKeyEnabled)
        {
            loadImages(1);
            loadStrings(1);
            loadSection(0);
            settings[0] = 0;
            activateItem(9);
            return;
        }
        menuClosing = false;
        screenDepth = -1;

        if (levelBuilt)
        {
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
            final short anchorOff = tableShorts[645];
            final short next = tableShorts[573 + (anchorOff + 4 + anchorSlot)];
            final int itemSlot = findItemIndex(0, next);
            final short menuOff = tableShorts[645];
            for (int c = tableShorts[573 + (menuOff + 2)] - 1; c > itemSlot; c--)
                tableShorts[573 + (menuOff + c + 3)] = tableShorts[573 + (menuOff + c + 2)];
            tableShorts[573 + (menuOff + itemSlot + 3)] = (short) 17;

            if (!gameInitialized)
            {
                currentWorld = 0;
                animTimer = 0;
                selectedRating = -1;
                playerName = strings[45];
                loadProgress();
                levelTable = readIntBlock(0, 2198, 300, null);
                bestNames = new String[5];
                bestTimes = new int[5];
                resetScores();
                scoresReady = true;
                gameInitialized = true;
            }
        }
        pushScreen(0);
        // pendingScreen is pushed on top of the root screen and consumed, so it opens only once.
        if (pendingScreen != -1)
        {
            pushScreen(pendingScreen);
            pendingScreen = -1;
        }
    }


    private static boolean activateItem(final int item)
    {
        final int off = (item << 2) + 1;
        final short arg = tableShorts[658 + off];

        // items that need confirmation open a dialog first
        if (!showingDialog && arg == 1)
        {
            showingDialog = true;
            currentItem = item;
            message = replaceArg(strings[5], strings[tableShorts[658 + off + 2]], 1);
            paginate(0, message, 115,
                    159 - fontHeight(0) - (mode == 5 ? 23 : 34), false);

            dialogCursor = 0;
            return false;
        }

        return true;
    }


    private static void handleItemAction(final int item, int arg)
    {
        final short type = tableShorts[658 + (item << 2)],
                value = tableShorts[658 + ((item << 2) + 1)];

        if (arg == 1 && item == 17)
            verifyAppUrl();

        if (type == 1 && arg == 1)
            pushScreen(value);
        if (type == 4 && arg == 1)
        {
            settings[value] = (byte) (1 - settings[value]);
            saveOptions();
            if (value == 0)
                stopMusic();
            if (value == 1 && settings[1] != 0)
                vibrate(150);
            if (value == 2)
                updateLights();
        }
        if (type == 5)
        {
            if (arg == 1)
                adjustVolume(value, 100);
            if (arg == 2)
                adjustVolume(value, 1);
            if (arg == 3)
                adjustVolume(value, -1);
            if (value == 0 && settings[value] == 0)
                stopMusic();
            saveOptions();
        }

        if (type == 2 && arg == 1)
        {
            if (activateItem(item))
            {
                if (item == 12)
                    menuClosing = true;

                if (item == 5)
                    exitApp();
                if (item == 14)
                    popScreen();
                if (item == 15)
                {
                    handleItemAction(currentItem, 1);
                    showingDialog = false;
                }
                if (item == 16)
                    showingDialog = false;

                if (item == 7)
                {
                    final int old = cachedIndex;
                    for (int c = 0; c < 5; c++)
                        initScores(c);

                    cachedIndex = old;
                    lastRank = -1;
                    resetScores();
                }
                if (item == 9)
                {
                    settings[3] = savedVolume;
                    if (settings[3] == 0)
                        settings[3] = 32;
                    settings[0] = 1; // sound

                    setVolume(settings[3]);
                }
            }
        }

        if (type == 3 && arg == 1)
        {
            if (activateItem(item))
            {
                if (item == 13)
                {
                    menuClosing = true;
                    clearKeys();
                    quitRequested = true;
                }
                if (item == 12)
                {
                    playSound(2 + levelTable[2 + levelIndex * 3] - 4, 128, 0);
                    menuClosing = true;
                }

                if (item >= 18 && item <= 22)
                {
                    settings[5] = (byte) currentWorld;
                    settings[6] = (byte) (item - 18);
                    selectedRating = levelRatings[currentWorld * 5 + (item - 18)];
                    saveOptions();

                    levelIndex = currentWorld * 5 + item - 18;
                    resetState();
                    playMode = 1;
                    menuClosing = true;
                    stopMusic();
                    menuMusicStarted = false;
                }
                if (item >= 24 && item <= 28)
                {
                    settings[7] = (byte) (item - 24);
                    saveOptions();

                    switch (item - 24)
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
                    playMode = 2;
                    menuClosing = true;
                    stopMusic();
                    menuMusicStarted = false;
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
            if (matchesKey(keys, 262162))
                handleItemAction(15, 1);
            if (matchesKey(keys, 13))
                handleItemAction(16, 1);

            if (matchesKey(keys, 131086) && --dialogCursor < 0)
                dialogCursor = 0;
            // Keeps dialogCursor at or below textPages - 1.
            if (matchesKey(keys, 131088) && ++dialogCursor >= textPages - 1)
                dialogCursor = textPages - 1;
            return;
        }
        if (autoKeyEnabled)
        {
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

        final int fid = screenStack[screenDepth];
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
                blinkOn = true;
                blinkTime = animTime;

                cursor += step;
                if (cursor < 0)
                    cursor = menuItemCount - 1;

                if (cursor >= menuItemCount)
                    cursor = 0;
            }
            final int item = menuItems[cursor];
            if (tableShorts[658 + ((item << 2) + 2)] == 0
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
                        settings[7] = 0;
                        saveOptions();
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
                if (back && !worldComplete)
                {
                    handleItemAction(14, 1);
                    worldComplete = false;
                }
                if (select)
                {
                    if (worldComplete
                            && settings[9 + ratedLevelCount() / 5 - 1] == 0)
                    {
                        settings[9 + ratedLevelCount() / 5 - 1] = 1;
                        saveOptions();

                        showMessage(replaceArg(strings[72], strings[37
                                + ratedLevelCount() / 5 - 1], 1));
                    }
                    else
                    {
                        if (worldComplete && levelIndex == 24)
                            popScreen();
                        else
                            pushScreen(7);

                        worldComplete = false;
                    }
                }
                break;
            }
            if (fid != 8 && back)
            {
                handleItemAction(14, 1);
                if (fid == 5)
                    cursor = 2;
            }

            if (matchesKey(keys, 131086) || matchesKey(keys, 131088))
            {
                blinkOn = true;
                blinkTime = animTime;
            }
            return;
        }

        if (matchesKey(keys, 13))
        {
            if (screenDepth == 0)
            {
                if (levelBuilt)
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
        final int focus = screenStack[screenDepth];
        // A screen record starts at 573 + tableShorts[645 + id] and holds mode, screenTitle, item
        // count, then the item ids.
        final short off = tableShorts[645 + focus];
        mode = tableShorts[573 + off];
        screenTitle = tableShorts[573 + (off + 1)];
        {
            menuItemCount = 0;
            currentRow = 0;

            int lineHeight = fontHeight(0);
            if (mode == 5)
                lineHeight = getRowSpacing();

            visibleCount = (159 - fontHeight(0) - (mode == 5 ? 23 : 34))
                    / lineHeight;
            if (mode == 5)
                visibleCount = (159 - fontHeight(0) - (mode == 5 ? 23 : 34))
                        / getRowSpacing();
            else
                visibleCount = (159 - fontHeight(0) - (mode == 5 ? 23 : 34))
                        / fontHeight(0);
            if (mode == 0 || mode == 5)
            {
                int firstValid = -1;
                int start = 2 + 1, end = start
                        + tableShorts[573 + (off + start - 1)];
                for (int k = start; k < end; k++)
                {
                    final short id = tableShorts[573 + (off + k)];
                    if (id == -1 || tableShorts[658 + ((id << 2) + 2)] == 2)
                        continue;

                    menuItems[menuItemCount] = id;

                    if (firstValid == -1
                            && tableShorts[658 + ((id << 2) + 2)] == 0)
                        firstValid = menuItemCount;

                    menuItemCount++;
                }
                if (tableShorts[658 + ((menuItems[cursor] << 2) + 2)] != 0
                        && firstValid > -1)
                    cursor = firstValid;
            }
            else if (mode == 1)
            {
                String page = "";

                final short kindA = tableShorts[573 + (off + 2)],
                        valueA = tableShorts[573 + (off + 2 + 1)];
                switch (kindA)
                {
                case 1:
                    page = strings[valueA];

                    if (focus == 3)
                        page += "\n\n" + strings[60];
                    break;
                case 2:
                    if (valueA < 256)
                        page = getScoresText(valueA);
                    break;
                }

                paginate(0, page, 115, 159 - fontHeight(0)
                        - (mode == 5 ? 23 : 34), false);
                listIndex = 0;
                menuItemCount++;
            }
            else if (mode == 2)
            {
                switch (focus)
                {
                case 5:
                    currentLevel = settings[7];
                    showHighScores(currentLevel);
                    break;
                case 8:
                    startStage(ratedLevelCount() / 5);
                    break;
                }
            }

        }
        handleScreenEvent(focus);
    }


    private static void pushScreen(final int item)
    {
        // Saves the cursor of the screen being covered so that popScreen can restore it.
        // screenStack and cursorStack hold five levels, indexed by screenDepth.
        if (screenDepth >= 0)
            cursorStack[screenDepth] = cursor;

        // screenDepth is -1 before the root screen is pushed, so the root goes into slot 0.
        screenDepth++;
        screenStack[screenDepth] = item;
        cursor = 0;

        setupScreen();
    }


    private static void popScreen()
    {
        screenDepth--;
        cursor = cursorStack[screenDepth];
        setupScreen();
    }


    private static int findItemIndex(final int section, final int value)
    {
        final int off = tableShorts[645 + section];
        for (int c = 0; c < tableShorts[573 + (off + 2)]; c++)
        {
            if (tableShorts[573 + (off + 3 + c)] == value)
                return c;
        }
        return -1;
    }


    private static void verifyAppUrl()
    {
        final String url = midlet.getAppProperty("X-Mrg-GMG-URL");
        final boolean openedUrl = openUrl(url);
        if (openedUrl)
            exitApp();
    }


    private static void drawScrollArrows(final boolean up, final boolean down)
    {
        if (cursorHidden)
            return;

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

        graphics.setColor(!levelBuilt && (inGame || !levelBuilt)
                && screenStack[screenDepth] == 0 ? 0xffffff : 0x3d6fbf);

        if (left != -1)
            drawShadowedText(1024, strings[left], 2, 159 - fontHeight(1024), 20);
        if (right != -1)
            drawShadowedText(1024, strings[right],
                    126,
                    159 - fontHeight(1024), 24);
    }


	private static void paintMenuScreen() {
		setClipRect(0, 0, 128, 160);
		if (showingDialog) {
			updateLevelLocks();
			int rowY = mode == 5 ? 23 : 34;
			graphics.setColor( 0x003d6fbf );
			drawLines(0, 9, rowY, dialogCursor*pageLines);
			drawScrollArrows(dialogCursor > 0, dialogCursor < textPages - 1);
			drawSoftKeys(3, 4);
			drawLevelLabel();
			return;
		}

		// The intro animation: when its time is up, a key press is sent.
		if (autoKeyEnabled) {
			if ((introTimer += frameDelta) >= 14000) {
				instance.keyPressed(tableShorts[18] - 20);
			} else {
				int color;
				int color2;
				if (introTimer < 4000) {
					color = 0x00dbeef3;
					color2 = 0x00dbeef3;

				} else if (introTimer < 10000) {
					int k = (introTimer - 4000) * 256 / 6000;

					color = blendColor(0x00dbeef3, 0x00dbeef3, k);
					color2 = blendColor(0x00dbeef3, 0x00a8d6e2, k);

				} else {
					int k = 256*bounceTimer/900*bounceTimer/900;

					color = blendColor(0x00dbeef3, 0x00ffffff, k);
					color2 = blendColor(0x00a8d6e2, 0x00dfdfdf, k);
				}

				for (int i=0 ; i<5 ; i++) {
					graphics.setColor( (i&1) ==0 ? color : color2 );

					graphics.fillRect(128*i/5, 0, 26, 160);
				}
				if (introTimer < 2000) {
					drawFrame(91, 64, 80, 3, 0);
				} else if (introTimer < 4000) {
					drawFrame(90, 64, 80, 3, 0);
				} else {

					// Positions move in 10 ms steps (coordinates have 10 fractional bits).
					for (physicsAccumulator+=frameDelta; physicsAccumulator>=0 ; physicsAccumulator-=10) {
						if (bounceTimer != -1) {
							for (int i=0 ; i<125 ; i++) {
								if (introTimer > introDrops[(i<<2)+2]) {
									introDrops[ (i<<2)+3 ] += 50;
									introDrops[ (i<<2)+1 ] += introDrops[ (i<<2)+3 ];
								}
							}
						}

						if (bounceTimer == 0 && introDrops[1] > 80<<10) {
							introDrops[1] = 80<<10;
							bounceTimer = 900;
						} else if (bounceTimer > 0) {
							introDrops[1] = 80 << 10;
							introDrops[3] = 0;
							introDrops[4] = 38 << 10;
							introDrops[5] = -20 << 10;
							introDrops[7] = 0;
							bounceTimer -= 10;
							if (bounceTimer <= 0) {
								bounceTimer = -1;
							}
						} else if (bounceTimer == -2) {
							introDrops[3] += 50;
							introDrops[1] += introDrops[3];
						}


						if (introTimer >= 12000) {
							if (bounceTimer == -2) introDrops[4] -= 1500;
							introDrops[7] += 50;
							introDrops[5] += introDrops[7];
							if (introDrops[5] > 80 <<10 && bounceTimer == -1) {
								introDrops[7] = -introDrops[7] >> 1;
								bounceTimer = -2;
							}

						}

						updateParticles();
					}


					int num = (bounceTimer > -1) ? 125 : 1;

					for (int i=0 ; i<num ; i++) {
						int anim = 40 + i%49;
						int dy2 = 0;
						if (i == 0) {
							anim = 92;
							int angle = sineTable[900 - bounceTimer << 1 & 0x1ff] * 23 >> 2;
							dy2 = angle * bounceTimer / 900 * bounceTimer / 900;
						}

						drawFrame(anim, introDrops[i<<2] >> 10, (introDrops[ (i<<2)+1 ]+dy2) >> 10, 3, 0);
					}

					if (introTimer > 12000) {
						drawFrame(75, introDrops[4] >> 10, introDrops[5] >> 10, 3, 0);
					}
				}

				drawParticles();
			}

			drawSoftKeys(65, -1);
			return;
		}

		dirty = true;

		updateLevelLocks();
		int rowY = (mode == 5 ? 23 : 34);
		int leftSoftKey = -1;
		boolean cursorUp = false;
		boolean cursorDown = false;
		int rightSoftKey;
		if (screenDepth > 0) {
			rightSoftKey = 7;
		} else if (levelBuilt) {
			rightSoftKey = 10;
		} else {
			rightSoftKey = 9;
		}

		switch (mode) {
		case 0: // game functions
			for (int index=currentRow ; index<menuItemCount && index-currentRow<visibleCount ; index++) {
				// Each item has four shorts at tableShorts[658 + id*4]: type, param, state and text
				// id. Type 4 is an on/off switch, type 5 is a bar, and state 1 greys the item out.
				int itemOffset = menuItems[index] << 2;
				short type = tableShorts[ itemOffset + 658 ];
				short param = tableShorts[ 658 + (itemOffset +1) ];
				short state = tableShorts[ 658 + (itemOffset +2) ];
				short textId = tableShorts[ 658 + (itemOffset +3) ];

				String text = strings[textId];
				int color = 0x003b3e43;
				if (type == 4) {
					String label = text + " : ";
					if (settings[param] == 1) {
						text = label + strings[11];
					} else {
						text = label + strings[12];
					}

				}

				int cx = 64;
				if (type == 5) {
					text = text + " : ";
					int w = textWidth(0, text);
					int barX = 64 - (w + 32 >> 1) + w;
					cx = barX - (w >> 1);
					if (param == 0) {
						// param 0 shows settings[3], the same volume value adjustVolume edits.
						drawProgressBar(barX, rowY, 32, fontHeight(0), settings[3]);
					} else {
						drawProgressBar(barX, rowY, 32, fontHeight(0), settings[param]);
					}

				}
				if (state == 1) {
					color = 0x009eabc2;
				} else if (index == cursor) {
					color = 0x003b3e43;
					if (type == 4) {
						leftSoftKey = 8;

					} else if (type == 5) {

						if (param == 0) {
							leftSoftKey = settings[3] != 0 ? 12 : 11;
						} else {
							leftSoftKey = (settings[param] != 0 ? 12 : 11);
						}
					} else {
						leftSoftKey = 6;
					}
				}
				keyState = 0;

				graphics.setColor(color);
				drawShadowedText(0, text, cx, rowY, 17);

				// Adjustable settings get arrows on the left and right.
				if ((type == 5 || type == 6) && index == cursor) {
					int w = textWidth(0, strings[tableShorts[ itemOffset + 658 +3 ]] + (type == 5 ? " : " : ""));
					int cy = rowY;
					int width = w + (type == 5 ? 32 : 1) + 2 + 2;

					if (!cursorHidden)  {
						int offset = cy + (fontHeight(0) >> 1);
						int h = (fontHeight(0)>>1);
						int halfWidth = width >> 1;

						int cx1 = 64 - halfWidth;
						int cx2 = halfWidth + 64;
						int arrowWidth = (h & 1) != 0 ? h : h + 1;

						int outOfScreen = 0;
						// Arrows that would leave the 128-px screen are pinned to its edge. Pinned
						// arrows are drawn only while blinkOn is set.
						if (cx1 - arrowWidth < 0) {
							cx1 = arrowWidth;
							outOfScreen = 1;
						}
						if (cx2 + arrowWidth >= 128) {
							cx2 = 128-arrowWidth;
							outOfScreen = 1;
						}

						if (outOfScreen == 0 || blinkOn) {
							graphics.setColor(0x003b3e43);
							DirectUtils.getDirectGraphics(graphics)
									.fillTriangle(cx1-1, offset-h, cx1-arrowWidth, offset, cx1-1, offset+h,
									graphics.getColor() & 0x00ffffff | 0xff000000);

							DirectUtils.getDirectGraphics(graphics)
									.fillTriangle(cx2+1, offset-h, cx2+arrowWidth, offset, cx2+1, offset+h,
									graphics.getColor() & 0x00ffffff | 0xff000000);
						}
					}
				}
				rowY += fontHeight(0);
			}
			if (currentRow > 0) {
				cursorUp = true;
			}
			if (currentRow < menuItemCount-visibleCount) {
				cursorDown = true;
			}
			drawScrollArrows(cursorUp, cursorDown);
			drawSoftKeys(leftSoftKey, rightSoftKey);

			break;

		case 1: // Message
			graphics.setColor( 0x003b3e43 );
			drawLines(0, 9, mode == 5 ? 23:34, listIndex);

			if (listIndex > 0) {
				cursorUp = true;
			}
			if (listIndex < listSize) {
				cursorDown = true;
			}
			drawScrollArrows(cursorUp , cursorDown );
			drawSoftKeys(-1, rightSoftKey);
			break;

		case 2:	// Map
			switch (screenStack[screenDepth]) {
			case 5:
				{
					graphics.setColor(0x003b3e43);
					if (lastRank != -1 && settings[7] == currentLevel) {
						int entryY = itemIds[lastRank*3+1] + drawY;
						short entryHeight = itemIds[lastRank*3+2];
						int top = entryY - currentLine * (entryHeight - 2);
						if (top + entryHeight <= 159 - fontHeight(0) + 2) {
							setClipRect(0, drawY, 128, drawH);
							graphics.setColor(0x00dcedf1);
							graphics.fillRect(14, top + 1, 114, entryHeight - 3);
							setClipRect(0, 0, 128, 160);
						}
					}
					graphics.setColor(0x003b3e43);
					drawLines(textFont, textX, textY, currentLine);

					int cy = (mode == 5 ? 23 : 34) - 19;
					if (cy < getRowHeight() + 4) {
						cy = getRowHeight() + 4;
					}
					graphics.setColor(0x00abd3dd);
					graphics.fillRect(103, cy, 20, 1);
					graphics.fillRect(103, cy + 19, 20, 1);
					graphics.fillRect(103, cy, 1, 19);
					graphics.fillRect(123, cy, 1, 19);
					drawFrame(104 + currentLevel, 123, cy + 19, 40, 0);
					graphics.setColor(0x003b3e43);
					drawShadowedText(0, strings[37 + currentLevel], 64, mode == 5 ? 23 : 34, 33);
					drawShadowedText(0, strings[63], 64, (mode == 5 ? 23 : 34) + fontHeight(0), 33);
					drawPageSelector(0, 0, 128, strings[67], currentLevel, 5, false);
					drawSoftKeys(-1, 7);
					drawScrollArrows(currentLine > 0, currentLine < lastLine - 1);
					drawLevelLabel();
					return;
				}
			case 8:
				if (worldComplete) {
					int progress = worldMapTime - 1000 >> 2;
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
					dirty = false;
					drawLevelLabel();
					return;
				}
				// ratedLevelCount()/5 is that level's world index.
				drawWorldMap(1024 * (5 - ratedLevelCount() / 5));
				drawLevelLabel();
				return;
			default:
				drawLevelLabel();
				return;
			}

		case 5:	// selection screen
			for (int index=currentRow ; index<menuItemCount && index-currentRow<visibleCount ; index++) {
				int itemOffset = menuItems[index] << 2;
				short type = tableShorts[ itemOffset + 658 ];
				if (tableShorts[ 658 + (itemOffset +2) ] != 1 && index == cursor) {
					if (type != 4 && type != 5) {
						leftSoftKey = 6;
					} else {
						leftSoftKey = 8;
					}
				}
				int item = itemOffset>>2;
				int cy = rowY;
				int level = findItemIndex(screenStack[screenDepth], item);
				int rowSpacing = getRowSpacing();
				graphics.setColor(0x00ffffff);
				graphics.fillRect(103, cy+(rowSpacing>>1)-9, 19, 19);
				graphics.setColor(0x00abd3dd);
				graphics.fillRect(103, cy+(rowSpacing>>1)-9, 19, 1);
				graphics.fillRect(103, cy+(rowSpacing>>1)+9, 19, 1);
				graphics.fillRect(103, cy+(rowSpacing>>1)-9, 1, 19);
				graphics.fillRect(121, cy+(rowSpacing>>1)-9, 1, 19);

				drawFrame(114, 103, cy+(rowSpacing>>1)+9+1, 36, 0);
				drawFrame(114, 103, cy+(rowSpacing>>1)-9, 20, 1);
				drawFrame(114, 122, cy+(rowSpacing>>1)-9, 24, 2);
				drawFrame(114, 122, cy+(rowSpacing>>1)+9+1, 40, 3);

				boolean locked = levelRatings[currentWorld*5 + level] == 0;
				if (locked && currentWorld*5 + level == ratedLevelCount()) {
					locked = false;
				}
				// 24 to 28 are the record items of the worlds.
				if (item>=24 && item<=28) {
					locked = false;
					if (ratedLevelCount()/5 < (item-24+1)) {
						locked = true;
					}
				}

				int iconFrame = 104 + getImageWorld(currentWorld, level) + (locked ? 5 : 0);
				if (item>=24 && item<=28) {
					iconFrame = item+104-24 + (locked ? 5 : 0);
				}

				setClipRect(0, 0, 121, cy+9+(rowSpacing>>1));
				drawFrame(iconFrame, 112, cy+(rowSpacing>>1), 3, 0);
				setClipRect(0, 0, 128, 160);

				graphics.setColor(locked ? 0x009eabc2 : 0x003b3e43);
				if (cursor == level && !locked) {
					graphics.setColor(0x003b3e43);
				}

				if (item>=24 && item<=28) {
					if (!locked) {
						drawShadowedText(0, strings[tableShorts[658 + ((item << 2) + 3)]], 15, cy, 20);
						graphics.setColor(!levelBuilt && (inGame || !levelBuilt) && screenStack[screenDepth] == 0 ? 0x00ffffff : 0x003d6fbf);
						drawShadowedText(0, bestNames[item-24]+" "+formatTime(-bestTimes[item-24]), 15, cy+smallFont.getHeight(), 20);
					} else {
						drawShadowedText(0, strings[71], 15, cy+(fontHeight(0)>>1), 20);
					}
				} else {
					drawShadowedText(0, strings[tableShorts[658 + ((item << 2) + 3)]], 64, cy, 17);
					int frame = locked ? 11 : 12 + levelRatings[currentWorld*5 + level];

					// Blinks only the level at settings[5]/settings[6]. It is shown for 256 of
					// every 512 ms while animTimer < 1536, which gives three blinks.
					if (selectedRating!=-1 && animTimer < 1536 && (animTimer&0x1ff)<256 && settings[5] == currentWorld && level == settings[6]) {
						frame = 12 + selectedRating;
					}

					drawFrame(frame, 64, cy+fontHeight(0), 17, 0);
				}

				rowY += getRowSpacing();
			}
			if (currentRow > 0) {
				cursorUp = true;
			}
			if (currentRow < menuItemCount-visibleCount) {
				cursorDown = true;
			}

			drawScrollArrows(cursorUp, cursorDown);
			drawSoftKeys(leftSoftKey, rightSoftKey);
			break;

		default:
			break;
		}

		drawLevelLabel();
	}


	private static void adjustVolume(int option, int step) {
		if (option == 0) {
			// The volume moves in steps of 8 over 0 to 64; a step of 100 switches it on or off.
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

			if (settings[3] == 0) {
				settings[0] = 0;
			} else {
				settings[0] = 1;
			}

			setVolume(settings[3]);
		}
	}


	private static void drawProgressBar(int x, int y, int width, int height, int progress) {
		int w = (width<<8)/8;
		for (int i=0 ; i<8 ; i++) {
			graphics.setColor((progress<<3)>>6 > i ? 0xff444444 : 0xffffffff);
			graphics.fillRect(x+i*(w>>8), y+1, (w>>8)-1, height-2);
		}
	}


	/** Gets the rank of a score in the given stage's table.
	 * @param stage
	 * @param score
	 * @return the rank, or -1 when the score is not in the table
	 */
	private static int getRankPosition(int stage, int score) {

		// Reloads when the loaded table is not this stage's.
		if (cachedIndex != stage || scoreTable == null) {
			loadRankings(stage);
		}
		for (int i=0 ; i<10 ; i++) {
			if (score > scoreTable[i]) {
				return i;
			}
		}
		return -1;
	}


	/** Loads the given level's ranking record, or builds the default one when there is none.
	 * @param level
	 */
	private static boolean loadRankings(int level) {
		byte[] buffer;

		if (scoreTable == null) {
			scoreTable = new int[50];
			names = new String[20];
		}

		cachedIndex = level;
		buffer = readRecord("420" + cachedIndex);
		if (buffer != null) {
			try {
				byteIn = new ByteArrayInputStream(buffer);
				dataIn = new DataInputStream(byteIn);
				// the scores
				for (int i=0 ; i<scoreTable.length ; i++) {
					scoreTable[i] = dataIn.readInt();
				}
				// the player names
				for (int i=0 ; i<names.length ; i++) {
					names[i] = dataIn.readUTF();
				}
				byteIn = null;
				dataIn = null;
			} catch (Exception err) {}

			return true;
		}  else {
			initScores(level);
		}

		return false;
	}


    private static boolean saveScores() {
        if (cachedIndex < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteBuffer);
            int index = 0;
            while (index < scoreTable.length) {
                dataOutput.writeInt(scoreTable[index]);
                ++index;
            }
            index = 0;
            while (index < names.length) {
                dataOutput.writeUTF(names[index]);
                ++index;
            }
            byte[] data = byteBuffer.toByteArray();
            byteBuffer = null;
            dataOutput = null;
            saved = GameScreen.writeRecord("420" + cachedIndex, data);
        }
        catch (Exception exception) {
            return saved;
        }
        return saved;
    }


    private static void initScores(int recordIndex) {
        if (scoreTable == null) {
            scoreTable = new int[50];
            names = new String[20];
        }
        cachedIndex = recordIndex;
        int index = 0;
        // scoreTable holds five blocks of ten: 0-9 values, 10-19 ranks 1 to 10, 20-29 and 40-49
        // zero, and 30-39 seconds since the epoch. The default values run from -360000 for the
        // first down to -900000 for the tenth. Names 0-9 get strings[42], and names 10-19 are
        // empty.
        while (index < 10) {
            GameScreen.scoreTable[index + 10] = index + 1;
            GameScreen.scoreTable[index] = -index * 60000 - 360000;
            GameScreen.scoreTable[index + 20] = 0;
            GameScreen.names[index] = GameScreen.strings[42];
            GameScreen.scoreTable[index + 40] = 0;
            GameScreen.scoreTable[index + 30] = (int)(System.currentTimeMillis() / 1000L);
            GameScreen.names[index + 10] = "";
            ++index;
        }
        GameScreen.saveScores();
    }


    private static void releaseScores() {
        if (scoreTable != null) {
            int index = 0;
            while (index < 20) {
                GameScreen.names[index] = null;
                ++index;
            }
            GameScreen.scoreTable = null;
            GameScreen.names = null;
            GameScreen.cachedIndex = -1;
        }
    }


    private static String getScoresText(int recordIndex) {
        if (cachedIndex != recordIndex) {
            GameScreen.loadRankings(recordIndex);
        }
        StringBuffer stringBuffer = new StringBuffer();
        int index = 0;
        while (index < 10) {
            stringBuffer.append('\u0014');
            stringBuffer.append(scoreTable[index + 10]);
            stringBuffer.append(' ');
            stringBuffer.append(names[index]);
            stringBuffer.append('\u0015');
            stringBuffer.append(scoreTable[index]);
            ++index;
        }
        return stringBuffer.toString();
    }


    private static void paginate(int font, String string, int width, int height, boolean save) {
        GameScreen.layoutLines(-1, font, string, width - 2, height, save, true);
        GameScreen.pageLines = height / GameScreen.fontHeight(font);
        if (pageLines < 1) {
            pageLines = 1;
        }
        GameScreen.textPages = 1;
        int line = 1;
        while (line < lineCount) {
            if (lineStarts[line] - lineStarts[GameScreen.currentLine] >= pageHeight) {
                GameScreen.currentLine = line - 1;
                ++textPages;
            }
            ++line;
        }
        GameScreen.listSize = lastLine - 1;
    }


    /*
     * Breaks the text into positioned runs. Control codes: 10 new line, 19 font switch,
     * 27 colour switch, 25 inline image, 28 floating image, 20..22 alignment,
     * 24 opens or closes a marked region, all followed by "number:" where they take one.
     */
    private static void layoutLines(int align, int font, String string, int width, int height, boolean save, boolean centered) {
        GameScreen.currentLine = 0;
        lineCount = 0;
        int lastYield = (int) System.currentTimeMillis();
        layoutReady = false;
        // These fields record the call, so that the same layout can be run again.
        if (save) {
            GameScreen.savedAlign = align;
            GameScreen.savedFont = font;
            GameScreen.savedWidth = width;
            GameScreen.savedHeight = height;
            savedText = string;
            savedCentered = centered;
        }
        GameScreen.alignMode = align;
        currentText = string;
        // drawLines uses pageHeight as the visible window.
        pageHeight = height;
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
            if ((!levelBuilt || !inGame && levelBuilt) && (int)(System.currentTimeMillis() - lastYield) > 250) {
                // This pause is skipped only while levelBuilt and inGame are both set. The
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
                    while (string.charAt(pos) != ':') {
                        value = value * 10 + (string.charAt(pos) - 48);
                        ++pos;
                    }
                    ++pos;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            runData[runIndex++] = (short)(-(value + 1 + 16383));
                            break;
                        }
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
                        int imageId = 12 + GameScreen.getRatingTier(GameScreen.levelIndex, GameScreen.foundCount);
                        imageSize = GameScreen.getImageWidth(imageId) << 16 | GameScreen.getImageHeight(imageId) + 3;
                    }
                    int imageWidth = imageSize >> 16 & 65535;
                    int imageHeight = imageSize & 65535;
                    if (ch == '\u0019') {
                        itemX = x;
                        if ((x += imageWidth) > right && width >= imageWidth) {
                            pos = tagStart;
                            lineBreak = true;
                            break;
                        }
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
                    if (centered && segmentAlign == 1 && nextAlign == 0 && x > segmentStart) {
                        lineBreak = true;
                    }
                    if (segmentAlign == 2 && nextAlign != 2 && x > segmentStart) {
                        lineBreak = true;
                    }
                    break;
                }
                case '\u0018': {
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
                    while (pos <= length) {
                        int next = pos == length ? -1 : (int)string.charAt(pos);
                        if (next == 32 || next == 10 || next == 9 || next >= 19 && next <= 28 || next == -1) {
                            int measured = GameScreen.textWidth(font, string.substring(wordStart, pos));
                            if (measured > available) {
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    if (next == 32 && measured - wordWidth < lineSpace) {
                                        breakAfter = true;
                                    }
                                    break;
                                }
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
        while (lineY <= floatBottom) {
            lineY += charHeight;
            lineStarts[lineIndex] = (short)lineY;
            ++lineIndex;
        }
        textHeight = lineY;
        runCount = runIndex;
        imageCount = imageIndex;
        lineCount = lineIndex;
        // first line of the last page
        while (lineIndex > 1) {
            --lineIndex;
            if (lineStarts[lineCount - 1] - lineStarts[lineIndex - 1] > height) {
                ++lineIndex;
                break;
            }
        }
        lastLine = lineIndex;
        layoutReady = true;
        cursorHidden = false;
    }


    private static void drawLines(int font, int x, int y, int firstLine) {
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
                if (runY >= 0 && runY <= pageHeight - runData[index + 5]) {
                    int runX = x + runData[index + 2];
                    short start = runData[index];
                    GameScreen.drawShadowedText(font, currentText.substring(start, start + runData[index + 1]), runX, runY + y, 20);
                } else if (runY >= 0) break;
                index += 6;
                continue;
            }
            int code = -runData[index] - 1;
            if (code < 16383) {
                font = code == 0 ? baseFont : 0;
            } else {
                code -= 16383;
                int newColor;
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
        while (index < imageCount) {
            int imageY = itemData[index + 2] - top;
            if (imageY >= -itemData[index + 3] && imageY < pageHeight) {
                int imageX = x + itemData[index + 1];
                short imageType = itemData[index];
                int screenY = imageY + y;
                if (imageType == 1) {
                    GameScreen.drawFrame(12 + GameScreen.getRatingTier(levelIndex, foundCount), imageX, screenY + 3, 20, 0);
                }
            } else if (imageY >= 0) break;
            index += 4;
        }
        graphics.setColor(color);
    }


    private static void layoutBox(int font, String string, int x, int y, int width, int height, int padX, int padY, int anchor, boolean persistent) {
        GameScreen.paginate(0, string, width - (padX << 1), height - (padY << 1), true);
        GameScreen.drawX = x + padX;
        GameScreen.drawY = y + padY;
        GameScreen.drawW = width - (padX << 1);
        GameScreen.drawH = height - (padY << 1);
        // textX and textY hold the text origin. It moves down to centre text shorter than
        // the box: a height of 100 with 40 of text adds 30.
        GameScreen.textX = GameScreen.drawX;
        GameScreen.textY = GameScreen.drawY;
        int contentHeight = textHeight;
        if (contentHeight < drawH) {
            GameScreen.textY += (drawH >> 1) - (contentHeight >> 1);
        }
        if (anchor != 0) {
            if (textPages == 1) {
                int spareHeight = height - (padY << 1) - contentHeight;
                if ((anchor & 4) != 0 && (anchor & 8) != 0) {
                    GameScreen.drawY += spareHeight >> 1;
                    GameScreen.drawH -= spareHeight;
                } else if ((anchor & 4) != 0) {
                    drawY = drawY + drawH - contentHeight;
                    textY = drawY;
                    drawH = contentHeight;
                } else if ((anchor & 8) != 0) {
                    textY = drawY;
                    drawH = contentHeight;
                }
            }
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
        GameScreen.drawX -= padX;
        GameScreen.drawY -= padY;
        GameScreen.drawW += padX << 1;
        GameScreen.drawH += padY << 1;
        textFont = 0;
        currentLine = 0;
    }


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


        /**
         * Moves the first visible line so that the lines from currentLine onward span at most
         * pageHeight in lineStarts. Mode 1 pages forward and mode 3 pages back, returning true
         * when currentLine changed. Other modes, or a forward page when the rest already fits,
         * return false.
         */
        private static boolean shiftWindow(int mode)
        {
                if(mode == 1)
                {
                        for(int j = currentLine + 1; j < lineCount; j++)
                        {
                                if(lineStarts[j] - lineStarts[currentLine] > pageHeight)
                                {
                                        j--;
                                        if(currentLine != j)
                                                currentLine = j;
                                        else
                                        {
                                                currentLine++;
                                        }
                                        return true;
                                }
                        }

                }
                if(mode == 3)
                        if(currentLine == 0)
                        {
                                return false;
                        } else
                        {
                                int startLine = currentLine;
                                while(currentLine > 0)
                                {
                                        currentLine--;
                                        if(lineStarts[startLine] - lineStarts[currentLine] > pageHeight)
                                        {
                                                currentLine++;
                                                if(startLine == currentLine)
                                                        currentLine--;
                                                return true;
                                        }
                                }

                                currentLine = 0;
                                return true;
                        }
                return false;
        }


        /**
         * Runs a modal text-input loop on the calling thread until inputDone is set or gameThread
         * becomes null, then returns inputStr. fallback is the starting text, or "" when null.
         * inGame is cleared for the duration and restored at the end, and charTable and
         * charOffsets are held only while the dialog runs.
         */
        private static String runDialog(String text, String fallback, int x, int y, int style)
        {
                inputPrompt = text;
                charTable = loadBlock(0, 0, 51, null);
                charOffsets = loadBlock(0, 51, 11, null);
                inputMaxLength = 8;
                if(fallback == null)
                        inputStr = "";
                else
                        inputStr = fallback;
                charIndex = 0;
                textInputActive = true;
                inputDone = false;
                lastDigit = -1;
                lastTapTime = animTime;
                boolean savedInGame = inGame;
                inGame = false;
                clearKeys();
                repaintWanted = true;
                inputMode = 3;
                while(!inputDone && gameThread != null)
                {
                        while(busy)
                        {
                                try
                                {
                                        Thread.sleep(100L);
                                }
                                catch(Exception exception) { }
                                if(gameThread == null)
                                        break;
                        }
                        // updateLights keeps running every 3000 units of clockTime while the
                        // dialog blocks the normal loop.
                        if(clockTime - lightsTime >= 3000L)
                        {
                                updateLights();
                                lightsTime = clockTime;
                        }
                        updateTiming();
                        processKeys();
                        if(gameThread == null)
                                break;
                        instance.requestRepaint();
                        // Yields until painted is true and keyEventSeen stayed false through a whole
                        // pass. Clearing keyEventSeen first means only a set during the yield keeps
                        // the loop going.
                        do
                        {
                                keyEventSeen = false;
                                try
                                {
                                        Thread.yield();
                                }
                                catch(Exception exception1) { }
                        } while(!canPaint || keyEventSeen);
                        // repaintWanted is true only for the first pass of the dialog loop.
                        repaintWanted = false;
                }
                charTable = null;
                charOffsets = null;
                textInputActive = false;
                inGame = savedInGame;
                return inputStr;
        }


        private static void loadChunk(int first, int length)
        {
                try
                {
                        if(scenes == null)
                                scenes = new short[3][];
                        if(scenes[first] != null)
                                return;
                        scenes[first] = new short[length + 1];
                        openResourceAt("k" + first, 0L);
                        for(int k = 0; k < length; k++)
                                scenes[first][k] = dataStream.readShort();

                        closeResource();
                }
                catch(Exception exception) { }
        }


        /**
         * An id holds the layer from bit 13 up and an entry number in its low 13 bits, and
         * scenes[layer][entry + 1] is where that cell's header starts. For id 0x2005, layer 1 is
         * used and the header offset comes from scenes[1][6]. This returns header word 3.
         */
        private static short getCellFlags(int id)
        {
                int layer = id >>> 13;
                return scenes[layer][scenes[layer][(id & 0x1fff) + 1] + 3];
        }


        private static short getCellWidth(int id)
        {
                int layer = id >>> 13;
                return scenes[layer][scenes[layer][(id & 0x1fff) + 1] + 1];
        }


        private static short getCellHeight(int id)
        {
                int layer = id >>> 13;
                return scenes[layer][scenes[layer][(id & 0x1fff) + 1] + 2];
        }


        private static int advanceIndex(int id, int base, int pos, int steps)
        {
                short kind = scenes[id >>> 13][scenes[id >>> 13][1 + (id & 0x1fff)]];
                int bits;
                if(kind <= 1)
                {
                        pos++;
                        bits = 0;
                } else
                {
                        bits = scenes[id >>> 13][++pos];
                        pos++;
                }
                for(int i = 0; i < steps; i++)
                {
                        pos += (bits & 1) != 0 ? kind : 1;
                        bits >>= 1;
                }

                return id >>> 13 << 24 | pos;
        }


        private static int skipRun(int id, int pos)
        {
                short kind = scenes[id >>> 13][scenes[id >>> 13][1 + (id & 0x1fff)]];
                int count;
                if((count = scenes[id >>> 13][pos++] & 0xff) == 0)
                        return -1;
                int bits = kind > 1 ? (int)scenes[id >>> 13][pos++] : 0;
                for(int k = 0; k < count; k++)
                {
                        pos += (bits & 1) != 0 ? kind : 1;
                        bits >>= 1;
                }

                return pos;
        }


        // Replays a cell's recorded draw commands; for the active layer only the commands
        // listed in the visible grid cells are replayed, in ascending order via a min-heap.
        private static void drawCommands(int id, int frameOffset, int baseX, int baseY, int anchor, int transform)
        {
                int mode = 0;
                int scale = 1024;
                int pos2 = frameOffset;
                short cell[] = scenes[id >>> 13];
                int p = cell[(id & 0x1fff) + 1];
                short kind = cell[p++];
                int dx;
                int dy;
                if(scale != 1024)
                {
                        dx = baseX - flipOffsetX(scale, getCellFlags(id));
                        int layer = id >>> 13;
                        dy = baseY - flipOffsetY(scale, scenes[layer][4 + scenes[layer][(id & 0x1fff) + 1]]);
                } else
                {
                        dx = baseX - (mode != 4 ? cell[p] : cell[p + 2] - cell[p]);
                        dy = baseY - cell[p + 1];
                }
                if(dx < 128 && dy < 160 && dx + cell[p + 2] > 0 && dy + cell[p + 3] > 0)
                {
                        short cellIdx[] = null;
                        int itemPos = 0;
                        if(id + 1 == activeLayer)
                        {
                                cellIdx = cellIndex;
                                int cols = (cell[p + 2] + 64 - 1) / 64;
                                int row;
                                int rowEnd = (row = -dy / 80) + 3;
                                for( ; row < rowEnd; row++)
                                {
                                        int col;
                                        int colEnd = (col = -dx / 64) + 3;
                                        for( ; col < colEnd; col++)
                                                if(col >= 0 && row >= 0 && col < cols && row < (cell[p + 3] + 80 - 1) / 80)
                                                {
                                                        int cellPos = row * cols + col;
                                                        for(int q = cellIdx[cellPos]; q < cellIdx[cellPos + 1]; q++)
                                                        {
                                                                int heapPos = itemPos++;
                                                                short item = cellIdx[q];
                                                                for(int parent; heapPos > 0 && cellItems[parent = heapPos - 1 >> 1] > item; heapPos = parent)
                                                                        cellItems[heapPos] = cellItems[parent];

                                                                cellItems[heapPos] = item;
                                                        }

                                                }

                                }

                                cellItems[itemPos] = 32767;
                        }
                        for(p += 4; ; )
                        {
                                if(cellIdx != null)
                                {
                                        if((p = cellItems[0]) == 32767)
                                                break;
                                        do
                                        {
                                                int h;
                                                int child;
                                                for(h = 0; (child = (h << 1) + 1) < itemPos; h = child)
                                                {
                                                        short smaller;
                                                        short right;
                                                        if((smaller = cellItems[child]) > (right = cellItems[child + 1]))
                                                        {
                                                                child++;
                                                                smaller = right;
                                                        }
                                                        cellItems[h] = smaller;
                                                }

                                                cellItems[h] = 32767;
                                        } while(cellItems[0] == p);
                                }
                                short op;
                                if((op = cell[p++]) == 0)
                                        break;
                                short extra = kind <= 1 ? (short)0 : cell[p++];
                                int count = op & 0xff;
                                int bits = extra;
                                int n = 0;
                                while(n < count) 
                                {
                                        if((bits & 1) == 0)
                                        {
                                                coords[n] = coords[n + 6] = cell[p++];
                                        } else
                                        {
                                                coords[n] = cell[p + pos2];
                                                coords[n + 6] = cell[p];
                                                p += kind;
                                        }
                                        n++;
                                        bits >>= 1;
                                }
                                int c24 = coords[2];
                                setColor(((c24 & 0xf800) * 65536 + 0 >>> 13) * 33 & 0xff0000 | ((c24 & 0x7e0) * 65536 + 0 >>> 17) * 65 & 0xff00 | ((c24 & 0x1f) * 65536 + 0) * 33 >>> 18 & 0xff);
                                if((op & 0x4000) == 16384)
                                        continue;
                                int sub = op & 0x3fff;
                                for(int q = 0; q < 6; q++)
                                {
                                        coords[q + 6] = coords[q];
                                        coords[q] += (0 + 32768) >> 16;
                                }

                                int ox = coords[0];
                                int oy = coords[1];
                                if(mode == 4)
                                {
                                        switch(sub >> 8)
                                        {
                                        case 0:
                                                if(coords[8] != -1)
                                                {
                                                        int c1 = getImageWidth(coords[8] >> 3);
                                                        if((1 << (coords[8] & 7) & 0xca) != 0)
                                                            c1 = getImageHeight(coords[8] >> 3);
                                                        ox = -ox - (c1 & 1);
                                                        coords[8] ^= (coords[8] - 1 & 2) == 0 ? 7 : 4;
                                                        break;
                                                }
                                                continue;

                                        case 1:
                                                ox = -ox - coords[3];
                                                break;
                                        }
                                        ox += getCellFlags(id);
                                }
                                int drawX = ox + dx;
                                int drawY = oy + dy;
                                switch(sub >> 8)
                                {
                                case 0:
                                        if(coords[8] != -1)
                                                drawFrame(coords[8] >> 3, drawX, drawY, 3, coords[8] & 7);
                                        break;

                                case 1:
                                        graphics.fillRect(drawX, drawY, coords[3], coords[4]);
                                        break;

                                case 2:
                                        int tileHeight = getImageHeight(coords[2] >> 3);
                                        int tileWidth = getImageWidth(coords[2] >> 3);
                                        if((1 << (coords[2] & 7) & 0xca) != 0)
                                        {
                                                int swap = tileWidth;
                                                tileWidth = tileHeight;
                                                tileHeight = swap;
                                        }
                                        int clipLeft = drawX;
                                        int clipTop = drawY;
                                        int clipRight = drawX + coords[3];
                                        int clipBottom = drawY + coords[4];
                                        if(clipLeft < clipX)
                                                clipLeft = clipX;
                                        if(clipTop < clipY)
                                                clipTop = clipY;
                                        if(clipRight > clipW + clipX)
                                                clipRight = clipW + clipX;
                                        if(clipBottom > clipH + clipY)
                                                clipBottom = clipH + clipY;
                                        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                                        int endX = drawX + coords[3];
                                        int endY = drawY + coords[4];
                                        if(drawX < 0)
                                                drawX -= (drawX / tileWidth) * tileWidth;
                                        if(drawY < 0)
                                                drawY -= (drawY / tileHeight) * tileHeight;
                                        if(endX > 128)
                                                endX = 128;
                                        if(endY > 160)
                                                endY = 160;
                                        for(int yy = drawY; yy < endY; yy += tileHeight)
                                                for(int xx = drawX; xx < endX; xx += tileWidth)
                                                    drawFrame(coords[2] >> 3, xx, yy, 0, coords[2] & 7);

                                        applyClip();
                                        break;
                                }
                        }

                }
        }


        // Integer hash giving a non-negative pseudo-random value for a seed.
        private static int hashSeed(int seed)
        {
                return ((seed << 13 ^ seed) * ((seed << 13 ^ seed) * (seed << 13 ^ seed) * 15731 + 789221) + 1376312589) & 0x7fffffff;
        }


        private static int randomPositive()
        {
                if(random == null)
                    random = new Random();
                int value;
                if((value = random.nextInt()) < 0)
                    return -value;
                else
                    return value;
        }


        private static void fillGradient(int x, int y, int w, int h, int colorFrom, int colorTo, int steps)
        {
                if(x >= 128 || x + w < 0 || y >= 160 || y + h < 0 || w < 0 || h < 0)
                        return;

                    int stepSize;
                    int bandH = ((stepSize = (h << 8) / steps) >> 8) + 1;
                    int r1 = colorFrom >> 16 & 0xff;
                    int g1 = colorFrom >> 8 & 0xff;
                    int b1 = colorFrom & 0xff;
                    int dr = (((colorTo >> 16) & 0xff) - r1 << 8) / steps;
                    int dg = (((colorTo >> 8) & 0xff) - g1 << 8) / steps;
                    int db = (((colorTo) & 0xff) - b1 << 8) / steps;
                    int accR = r1 << 8;
                    int accG = g1 << 8;
                    int accB = b1 << 8;

                    for(int yy = y << 8; yy < (y + h) << 8; yy += stepSize)
                    {
                        if((yy) >> 8 >= 160)
                            return;
                        graphics.setColor(((accR << 8) & 0xff0000) | (accG & 0xff00) | ((accB >> 8) & 0xff));
                        graphics.fillRect(x, (yy) >> 8, w, bandH);
                        accR += dr;
                        accG += dg;
                        accB += db;
                    }
                
        }


        // Blends two RGB colours; alpha (0..256) is the weight of the second colour.
        private static int blendColor(int c1, int c2, int alpha)
        {
                return ((c1 & 0xff00ff) * (256 - alpha) + (c2 & 0xff00ff) * alpha & ~0xff00ff | (c1 & 0xff00) * (256 - alpha) + (c2 & 0xff00) * alpha & 0xff0000) >> 8;
        }


        private static void drawText(String text, int x, int y, int style)
        {
                y += 8;
                int total = 0;
                for(int k = 0; k < text.length(); k++)
                {
                        char ch;
                        int space = (ch = text.charAt(k)) == ' ' ? 1 : 0;
                        if(ch >= '0' && ch <= '9')
                            total += getImageWidth(129 + (ch - 48));
                        else
                        if(ch == ':')
                            total += 2;
                        else
                        if(ch == '/')
                            total += 4;
                        else
                        if(space != 0)
                            total += 3;
                        if(space == 0 && k < text.length() - 1)
                            total++;
                }

                    int width = total;
                    if((style & 8) != 0)
                        x -= width;
                    else
                    if((style & 1) != 0)
                        x -= width >> 1;
                    if((style & 32) != 0)
                        y -= 8;
                    else
                    if((style & 2) != 0)
                        y -= 4;
                    for(int k = 0; k < text.length(); k++)
                    {
                        int frame = -1;
                        char ch;
                        if((ch = text.charAt(k)) >= '0' && ch <= '9')
                            width = getImageWidth(frame = 129 + (ch - 48));
                        else
                        if(ch == ' ')
                            x += 3;
                        else
                        if(ch == ':')
                        {
                            frame = 139;
                            width = 2;
                        } else
                        if(ch == '/')
                        {
                            frame = 140;
                            width = 4;
                        }
                        if(frame != -1)
                        {
                            drawFrame(frame, x, y, 36, 0);
                            x += width + 1;
                        }
                    }
                
        }


        private static void drawSplash()
        {
                if(loaded)
                {
                        drawingSplash = true;
                        drawMenuBackground();
                        drawingSplash = false;
                } else
                {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 128, 160);
                        graphics.setColor(3882563);
                        if(strings[20] != null)
                        {
                                drawShadowedText(0, strings[20], 64, 80, 33);
                                int textW = textWidth(0, strings[20]);
                                for(int k = 1; k < animFrame % 3 + 1; k++)
                                        drawShadowedText(0, ".", 64 + (textW >> 1) + k * textWidth(0, "."), 80, 33);

                        }
                }
                animFrame++;
        }


        private static int ratedLevelCount()
        {
                int k;
                for(k = 0; k < levelRatings.length && levelRatings[k] != 0; k++);
                return k;
        }


        /**
         * Record "ts" holds the 25 level ratings followed by the player name in modified UTF-8. When
         * the record is missing, saveProgress is called instead. A read that fails partway keeps
         * the bytes read so far.
         */
        private static void loadProgress()
        {
                levelRatings = new byte[25];
                byte[] record;
                if((record = readRecord("ts")) != null)
                        try
                        {
                                byteIn = new ByteArrayInputStream(record);
                                dataIn = new DataInputStream(byteIn);
                                for(int k = 0; k < levelRatings.length; k++)
                                        levelRatings[k] = dataIn.readByte();

                                playerName = dataIn.readUTF();
                                byteIn = null;
                                dataIn = null;
                        }
                        catch(Exception exception) { }
                else
                        saveProgress();
        }


    private static void saveProgress(){
        try{
            byteBuffer = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteBuffer);
            for (int i = 0; i < levelRatings.length; i++){
                dataOutput.writeByte(levelRatings[i]);
            }
            dataOutput.writeUTF(playerName);
            byte[] data = byteBuffer.toByteArray();
            byteBuffer = null;
            dataOutput = null;
            writeRecord("ts", data);
        } catch (Exception ex){}
    }


    /**
     * The particle array and the sky colours are loaded only on the first call. Later calls just
     * clear the pool.
     */
    private static void startStage(int num){
        if (particles == null){
            loadChunk(0, 2401);
            particles = new int[3000];
            // This reads 48 ints. drawWorldMap reads them as pairs of top and bottom sky colours, one
            // pair per whole step of its col argument.
            skyColors = readIntBlock(0, 2498, 6 << 3, null);
        }

        for (int i = 0; i < 3000; i++){
            particles[i] = -1;
        }

        stageIndex = num;
        showMessage(strings[48 + num]);

        particleTimer = worldMapTime = particleHead = 0;
    }


    private static void showMessage(String msg){
        int top = 80 + 160 % fontHeight(0);
        layoutBox(0, msg, 0, top + fontHeight(0), 128, 160 - top - fontHeight(0) - fontHeight(0), 9, 0, 8, true);
    }

    
    /**
     * col is fixed point with 10 fractional bits. col >> 10 picks the colour step and col & 1023 is
     * the progress toward the next step.
     */
    private static void drawWorldMap(int col){
        if ((col >> 10) + 1 < 7){
            int remaining = 1024 - col;
            particleTimer += frameDelta;
            worldMapTime += frameDelta;
            while (particleTimer >= 30){
                if ((remaining & 1023) != 0){
                    for (int j = 0; j < 10; j++){
                        int px = (remaining & 1023) << 7;
                        int py = 80 + 160 % fontHeight(0) - randomPositive() % 66 << 10;
                        int vx = 400 + randomPositive() % 800;
                        int vy = - 15 + randomPositive() % 1280;
                        particles[particleHead * 6] = px;
                        particles[particleHead * 6 + 1] = py;
                        particles[particleHead * 6 + 2] = vx;
                        particles[particleHead * 6 + 3] = vy;
                        particles[particleHead * 6 + 4] = animTime;
                        particles[particleHead * 6 + 5] = 125 + randomPositive() % 500;
                        particleHead = (particleHead + 1) % 500;
                    }
                }

                for (int k = 0; k < 3000; k += 6){
                    particles[k + 3] += 32;
                    particles[k] += particles[k + 2];
                    particles[k + 1] += particles[k + 3];
                }
                particleTimer -= 30;
            }
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);

        int from = col >> 10;
        int to = from + 1;
        // to is capped at 5, so the colour blend never reads past the sixth pair of skyColors.
        if (to > 5){
            to = 5;
        }
        int topColor = blendColor(skyColors[from << 1], skyColors[to << 1], (col & 1023) >> 2);
        int bottomColor = blendColor(skyColors[(from << 1) + 1], skyColors[(to << 1) + 1], (col & 1023) >> 2);

        fillGradient(0, 0, 128, 80 + 160 % fontHeight(0), topColor, bottomColor, 32);

        if ((col & 1023) == 0){
            drawCommands(0, col >> 10, 64, 80 + 160 % fontHeight(0), 1024, 0);
        } else{
            int current = (col >> 10) > 6 ? 6 : (col >> 10);
            int next = ((col >> 10) + 1 > 6) ? 6 : ((col >> 10) + 1);
            setClipRect(0, 0, (1024 - col & 1023) << 7 >> 10, 160);
            drawCommands(0, current, 64, 80 + 160 % fontHeight(0), 1024, 0);
            setClipRect((1024 - col & 1023) << 7 >> 10, 0, 128, 160);
            drawCommands(0, next, 64, 80 + 160 % fontHeight(0), 1024, 0);
        }
        
        setClipRect(0, 0, 128, 160);

        for (int p = 0; p < 3000; p += 6){
            if (particles[p + 4] != - 1){
                int age = animTime - particles[p + 4];
                if (age < particles[p + 5]){
                    if (age == 0){
                        age = 1;
                    }

                    int frame = age * 3 / particles[p + 5];
                    if (frame >= 3){
                        frame = 2;
                    }

                    drawFrame(frame + 4, particles[p] >> 10, particles[p + 1] >> 10, 3, 0);
                }
            }
        }

        if (col < 512){
            int spread = 1024 - (col << 1) << 10 >> 10;
            // At col 0, spread stays 0 until worldMapTime reaches 512. It then ramps up to 1024
            // over the next 512.
            if (col == 0 && worldMapTime < 512){
                spread = 0;
            } else if (col == 0 && worldMapTime >= 512 && worldMapTime < 1024){
                spread = worldMapTime - 512 << 1 << 10 >> 10;
            }

            for (int i = 0; i < 150; i++){
                int baseX = (hashSeed(i + 238) >> 1) % 128 << 8;
                int baseY = -10240 + (((hashSeed(i + 54389) >> 1) + (worldMapTime >> 5) << 8)
                        + (sineTable[(worldMapTime >> 4) + (hashSeed(i + 487) >> 1) & 0x1FF] << 2)) % 40960;
                int x1 = baseX + (sineTable[(animTime >> 3) + i & 0x1FF] * (spread * 320 >> 8) >> 10);
                int y1 = baseY + (sineTable[(animTime >> 2) + i * 3 & 0x1FF] * (spread * 320 >> 8) >> 10);
                int x2 = baseX + (sineTable[(animTime >> 2) + i * 7 + 35 & 0x1FF] * (spread * 320 >> 8) >> 10);
                int y2 = baseY - (sineTable[(animTime >> 2) + i * 6 + 197 & 0x1FF] * (spread * 320 >> 8) >> 10);
                int x3 = baseX + (sineTable[(animTime >> 3) + i * 31 + 124 & 0x1FF] * (spread * 320 >> 8) >> 10);
                int y3 = baseY + (sineTable[(animTime >> 3) + i * 69 + 230 & 0x1FF] * (spread * 320 >> 8) >> 10);
                graphics.setColor((hashSeed(i + 342) >> 1) % 8388607 + 8388607);
                DirectUtils.getDirectGraphics(graphics).fillTriangle(x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8, x3 >> 8, y3 >> 8,
                        graphics.getColor() & 0xFFFFFF | 0xFF000000);
            }
        }

        int groundY = 80 + 160 % fontHeight(0);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, groundY, 128, 160 - groundY);
        for (int rowY = groundY; rowY < 160; rowY += 7){
            drawFrame(17, 0, rowY, 20, 0);
        }
        graphics.setColor(0xABD3DD);
        for (int lineY = drawY; lineY < 160; lineY += fontHeight(0)){
            graphics.fillRect(9, lineY, 128, 1);
        }
        graphics.setColor(0x1E52A6);
        drawShadowedText(0, strings[43] + " " + (stageIndex + 1), 64, drawY - fontHeight(0), 17);
        graphics.setColor(0x3B3E43);
        drawLines(textFont, textX, textY, currentLine);
        graphics.setColor(0xFFFFFF);
        drawScrollArrows(currentLine > 0, currentLine < lastLine - 1);
        dirty = false;

        drawSoftKeys(47, worldComplete ? - 1 : 7);
    }


    private static void collectSprites(){
        int cell = levelStart;
        int objectIndex = 0;
        maxPieces = 0;
        int next;
        // each step reads the cell found by the previous step
        for (; (next = skipRun(sceneId, cell)) != -1; cell = next){
            int ref = advanceIndex(sceneId, 0, cell, 2);
            int shapeId;
            int slot;
            if ((slot = indexOf(shapeId = scenes[ref >> 24][ref & 0xFFFFFF] >> 3)) != -1){
                short posX = scenes[advanceIndex(sceneId, 0, cell, 0) >> 24][advanceIndex(sceneId, 0, cell, 0) & 0xFFFFFF];
                short posY = scenes[advanceIndex(sceneId, 0, cell, 1) >> 24][advanceIndex(sceneId, 0, cell, 1) & 0xFFFFFF];
                int width = getImageWidth(shapeId);
                int height = getImageHeight(shapeId);
                bounds[slot * 5] = -getCellWidth(sceneId) + posX - width / 2;
                bounds[slot * 5 + 1] = -getCellHeight(sceneId) + posY - height / 2;
                bounds[slot * 5 + 2] = -getCellWidth(sceneId) + posX + width / 2;
                bounds[slot * 5 + 3] = -getCellHeight(sceneId) + posY + height / 2;
                bounds[slot * 5 + 4] = shapeId;
                if (lookupValue(shapeId) != 0){
                    int value = lookupValue(shapeId);
                    objectPool[poolSize++] = value;
                    maxPieces++;
                }
            }
        }
    }


    private static int findSpriteAt(int itemType, int screenX, int screenY){
        int cursorX = screenX - getCellWidth(sceneId);
        int cursorY = screenY - getCellHeight(sceneId);
        for (int i = 0; i < 5 * objectCount; i += 5){
            if (bounds[i + 4] != - 1 && cursorX >= bounds[i] && cursorX <= bounds[i + 2]
                    && cursorY >= bounds[i + 1] && cursorY <= bounds[i + 3]
                    && lookupValue(bounds[i + 4]) == itemType){
                hitX = bounds[i];
                hitY = bounds[i + 1];
                int shapeIndex = bounds[i + 4];
                bounds[i + 4] = -1;
                return shapeIndex;
            }
        }
        
        return -1;
    }


    private static void markSprite(int shapeIndex){
        int cell = levelStart;
        while ((cell = skipRun(sceneId, cell)) != -1){
            int ref = advanceIndex(sceneId, 0, cell, 2);
            if (scenes[ref >> 24][ref & 0xFFFFFF] >> 3 == shapeIndex){
                scenes[sceneId >>> 13][cell] |= 0x4000;
                return;
            }
        }
    }


    private static void refreshSprites(){
        int cell = levelStart;
        while ((cell = skipRun(sceneId, cell)) != - 1){
            scenes[sceneId >>> 13][cell] &= 0xBFFF;
        }
        collectSprites();
    }


    private static void resetScores(){
        for (int i = 0; i < 5; i++){
            loadRankings(i);
            bestNames[i] = names[0];
            bestTimes[i] = scoreTable[0];
        }
    }


    private static void showHighScores(int diff){
        loadRankings(diff);
        StringBuffer buffer = new StringBuffer();

        for (int rank = 0; rank < 10; rank++){
            buffer.append('\u0018');
            buffer.append("\u0014" + (rank + 1) + ". ");
            buffer.append(names[rank]);
            buffer.append('\u0015');
            // Rank times are stored negated, so they are negated back for display. The same
            // applies in setState.
            buffer.append(formatTime(- scoreTable[rank]));
            buffer.append('\u0018');
            buffer.append("\n");
        }

        layoutBox(0, buffer.toString(), 9, (mode == 5 ? 23 : 34) + fontHeight(0), 115,
                159 - fontHeight(0) - (mode == 5 ? 23 : 34) - fontHeight(0), 0, 0, 8, true);
    }


    private static int pickPoolItem(){
        if (poolSize == 0){
            return -1;
        } else{
            int rnd = randomPositive() % poolSize;
            int picked = objectPool[rnd];
            for (int i = rnd; i < poolSize - 1; i++){
                objectPool[i] = objectPool[i + 1];
            }

            poolSize--;
            return picked;
        }
    }


    private static int lookupValue(int shapeIndex){
        
        for (int i = 0; i < entryTable.length; i += 3){
            if (entryTable[i] == shapeIndex){
                return entryTable[i + 2];
                }
        }

        return -1;
    }


    private static int indexOf(int shapeIndex){
        
        for (int i = 0; i < entryTable.length; i += 3){
            if (entryTable[i] == shapeIndex){
                return i / 3;
                }
        }

        return -1;
    }


    private static void pickSlot(){
        
        for (int i = 0; i < 1; i++){
            targets[i] = pickPoolItem();
        }
       }


    private static int reverseLookup(int slot){
        int target = targets[slot];
        for (int i = 0; i < entryTable.length; i += 3){
            if (entryTable[i + 2] == target){
                return entryTable[i + 1];
            }
        }
        
        return -1;
    }


    private static int countActiveSlots(){
        int count = 0;
        for (int i = 0; i < 1; i++){
            if (targets[i] != - 1){
                count++;
            }
        }

        return count;
    }

    
    private static void resetState(){
        gameState = 0;
        previousState = -1;
        playMode = 1;
        foundCount = 0;
        roundTime = 0;
        stateTime = 0;
        hintsLeft = 3;
        bodyText = null;
    }


    /**
     * previousState keeps the screen being left. The check against 0 below therefore means arriving
     * straight from the screen set by resetState.
     */
    private static void setState(int screen){
        previousState = gameState;
        gameState = screen;
        stateTime = 0;
        bodyText = null;
        int textTop = ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) + fontHeight(0);
        int textHeight = 160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 2) - fontHeight(0) + 8;
        String message = "";
        if (screen == 1){
            if (playMode == 1){
                if (levelIndex == 0 && previousState == 0){
                    message = strings[75];
                    titleText = strings[74];
                } else{
                    // The limit shrinks by 30000 for every five levels, so level 7 allows 270000.
                    // The number of finds asked is 5 plus the level below level 5, and 10 from level 5
                    // on.
                    message = replaceArg(replaceArg(strings[77], formatTime(300000 - levelIndex / 5 * 30000), 1),
                            "" + (levelIndex < 5 ? 5 + levelIndex : 10), 2);
                    titleText = replaceArg(replaceArg(strings[76], strings[32 + levelIndex % 5], 1),
                            "" + (levelIndex / 5 + 1), 2);
                    bodyText = strings[37 + getImageWorld(levelIndex / 5, levelIndex % 5)];
                }
            } else{
                message = strings[78];
                // The table of a course is its number (settings[7]): courses 4 and 5 are levels 5
                // and 10.
                loadRankings(settings[7]);
                titleText = strings[37 + settings[7]];
                bodyText = replaceArg(strings[79], formatTime(- scoreTable[0]), 1);
                releaseScores();
            }
        }

        if (playMode == 1 && screen == 3){
            stopMusic();
            // This branch is taken when roundTime is under the level limit or the finds asked
            // are made. Otherwise the alternate message is shown.
            if (roundTime < 300000 - levelIndex / 5 * 30000 || foundCount >= (levelIndex < 5 ? 5 + levelIndex : 10)){
                String foundText = replaceArg(strings[80], "" + foundCount, 1);
                message = replaceArg(foundText, strings[81 + getRatingTier(levelIndex, foundCount) - 1], 2);
                titleText = strings[92 + getRatingTier(levelIndex, foundCount) - 1];
                if (levelIndex < 24){
                    pendingScreen = 7;
                }
                if (levelRatings[levelIndex] < getRatingTier(levelIndex, foundCount)){
                    levelRatings[levelIndex] = (byte) getRatingTier(levelIndex, foundCount);
                    saveProgress();
                }
                if (levelIndex == ratedLevelCount() - 1 && ratedLevelCount() % 5 == 0 && ratedLevelCount() > 1){
                    pendingScreen = 8;
                    worldComplete = true;
                }
                playSound(2 + getRatingTier(levelIndex, foundCount) - 1, 128, 1);
            } else{
                message = strings[84];
                titleText = strings[95];
            }
        }

        if (playMode == 2 && screen == 3){
            titleText = strings[85];
            String timeText = replaceArg(strings[86], formatTime(roundTime), 1);
            lastRank = newRank = getRankPosition(settings[7], - roundTime);
            if (newRank > - 1){
                message = replaceArg(timeText, strings[87], 2);
                stopMusic();
            } else{
                message = replaceArg(timeText, strings[88], 2);
                stopMusic();
            }

            pendingScreen = 5;
        }

        if (screen == 5 || screen == 2){
            selection = 0;
        } else{
            if (screen == 6){
                message = pendingText;
            }
            layoutBox(0, message, 4, textTop, 120, textHeight, 4, 4, 12, true);
        }
    }


    private static void showPrompt(String title, String body, String message){
        titleText = title;
        bodyText = null;
        pendingText = message;
        setState(6);
    }

    
    private static int viewLeft(){
        int offset;
        // pointerX has 10 fractional bits. The result is clamped to the range -72 to 200.
        if ((offset = (pointerX >> 10) - 136) > 200){
            offset = 200;
        }
        if (offset < -72){
            offset = -72;
        }
        return offset;
    }


    /**
     * The header and footer bars are each max(fontHeight, 8) + 4 tall, so the view is 160 minus
     * twice that. The world spans 300 vertically. If the view is taller, the world is centred.
     * Otherwise pointerY is clamped so the edges stay inside. For example, a font height of 8 gives a
     * view of 136. A pointerY of 150 << 10 then gives 150 - 82 = 68.
     */
    private static int viewTop() {
        if (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) > 300) {
            return 150 + (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) - 300 >> 1);
        }
        int i;
        if ((i = (pointerY >> 10) - (300 - (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1)) >> 1)) > 150) {
            i = 150;
        }
        if (i < -150 + (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1))) {
            i = -150 + (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1));
        }
        return i;
    }

    /**
     * This stays at 64 while (pointerX >> 10) - 136 lies in -72..200, and shifts one-for-one beyond
     * those limits. The default pointerX of 200 << 10 gives 64.
     */
    private static int pointerScreenX() {
        int i;
        if ((i = (pointerX >> 10) - 136) > 200) {
            return 64 - (i - 200);
        } else if (i < -72) {
            return 64 - (i + 200 - 128);
        } else {
            return 64;
        }
    }


    /**
     * This uses the same clamping as viewTop, so the offset stays continuous at the clamp
     * limits.
     */
    private static int pointerScreenY() {
        if (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) > 300) {
            return -((pointerY >> 10) - (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1)))
                   - (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) - 300 >> 1);
        }
        int i;
        if ((i = (pointerY >> 10) - (300 - (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1)) >> 1)) > 150) {
            return (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) >> 1) - (i - 150);
        } else if (i < -150 + (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1))) {
            return (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) >> 1) -
                   (i + 150 - (160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1)));
        } else {
            return 160 - ((fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4 << 1) >> 1;
        }
    }


    private static void resetView() {
        pointerX = 204800;
        pointerY = 153600;
        speedX = 0;
        speedY = 0;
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
            new StringBuffer().append("").append(j + 1).append(".").append(strings[k]).toString();
        }
        // 1300 equals the 400 + 900 phases that drawHud plays back. slideToX is the final
        // x: 128 is the right screen edge, and minus the image width puts the label fully off the
        // left edge.
        slideTimer = 1300;
        slideFrame = i;
        slideFromX = hitX + viewLeft();
        slideFromY = hitY + viewTop() + (fontHeight(0) < 8 ? 8 : fontHeight(0));
        slideToX = 128;
        if (j == -1) {
            slideToX = -getImageWidth(i);
        }
    }



    private static void drawBorderBar(int y, int height) {
        fillGradient(0, y, 128, height - 1, 15727101, 13029606, 20);
        graphics.setColor(531802);
        graphics.fillRect(0, y, 128, 1);
        graphics.fillRect(0, y + height - 1, 128, 1);
    }



    private static void drawScrollingText(int font, String text, int x, int y, int anchor, int clipLeft, int clipRight, boolean flag, boolean clipped) {
        int clipWidth = clipRight - clipLeft;
        setClipRect(clipLeft, 0, clipped ? clipWidth : 128, 160);
        if (textWidth(0, text) > clipWidth) {
            int direction = -1;
            if ((anchor & 8) != 0) {
                direction = 1;
            }
            int swing;
            int offset = swing = textWidth(0, text) + 2 - clipWidth >> 1;
            if ((anchor & 1) != 0) {
                offset = 0;
            }
            // Overflowing text swings by up to swing around offset, with a period of 512 * 16 animTime
            // units. For example, a 150-wide string in a 120 clip gives swing = (150+2-120)>>1 = 16.
            // With a left anchor it then slides between 0 and 32 px left. Anchor bit 8
            // (Graphics.RIGHT) swings it right instead, and bit 1 (Graphics.HCENTER) centres the
            // swing.
            x += (offset + (sineTable[animTime >> 4 & 0x1ff] * swing >> 10)) * direction;
        }
        drawShadowedText(0, text, x, y, anchor);
        setClipRect(0, 0, 128, 160);
    }


    private static void drawHud() {
        int barHeight = (fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4;
        drawBorderBar(0, barHeight);
        drawBorderBar(160 - barHeight, barHeight);
        int shownTime = playMode != 1 ? roundTime : 300000 - levelIndex / 5 * 30000 - roundTime;
        int topTextY = (barHeight >> 1) - 4;
        int bottomTextY = 160 - (barHeight >> 1) - 4;
        int thumbLeft = 108 + (-viewLeft() + 200) * 19 / 400;
        int thumbTop = barHeight + 1 + (-viewTop() + 150) * 14 / 300;
        int thumbRight = thumbLeft + 6;
        int thumbBottom = thumbTop + (160 - (barHeight << 1)) * 14 / 300;
        int mapBottom = barHeight + 1 + 14;
        if (thumbRight > 127) {
            thumbLeft -= 127 - thumbRight;
            thumbRight -= 127 - thumbRight;
        }
        if (thumbBottom + 1 > mapBottom) {
            thumbTop -= mapBottom - thumbBottom + 1;
            thumbBottom -= mapBottom - thumbBottom + 1;
        }
        graphics.setColor(15727101);
        graphics.drawRect(thumbLeft, thumbTop, 6, (160 - (barHeight << 1)) * 14 / 300);
        setClipRect(thumbLeft, 0, thumbRight - thumbLeft + 1, thumbTop);
        drawFrame(118, 127, barHeight + 1, 24, 0);
        setClipRect(thumbLeft, thumbBottom + 1, thumbRight - thumbLeft + 1, 160);
        drawFrame(118, 127, barHeight + 1, 24, 0);
        setClipRect(0, 0, thumbLeft, 160);
        drawFrame(118, 127, barHeight + 1, 24, 0);
        setClipRect(thumbRight + 1, 0, 128, 160);
        drawFrame(118, 127, barHeight + 1, 24, 0);
        setClipRect(0, 0, 128, 160);
        int countX;
        if (playMode == 2) {
            int frame = 12 + (foundCount == maxPieces ? 3 : 0);
            // lastFindTime of 0 means no find yet. Frame 16 shows for 500 after a find.
            if (lastFindTime != 0 && clock - lastFindTime < 500) {
                frame = 16;
            }
            drawFrame(frame, 2, (barHeight >> 1) - 1, 6, 0);
            countX = 2 + getImageWidth(frame);
        } else {
            if (lastFindTime != 0 && clock - lastFindTime < 500) {
                drawFrame(16, 2, barHeight >> 1, 6, 0);
            } else {
                drawFrame(getRatingFrame(levelIndex, foundCount), 2, (barHeight >> 1) - 1, 6, 0);
            }
            countX = 2 + (getImageWidth(getRatingFrame(levelIndex, foundCount)) + 1);
        }
        graphics.setColor(1987238);
        // In mode 1 the target is 5 + levelIndex, capped at 10. The five bonus slots beyond it
        // fill as foundCount passes target + slot.
        int target = playMode != 1 ? maxPieces : levelIndex >= 5 ? 10 : 5 + levelIndex;
        drawText("" + foundCount + "/" + target, countX, topTextY, 20);
        if (playMode == 1) {
            for (int slot = 0; slot < 5; slot++) {
                int findNumber = -1;
                if (foundCount > (levelIndex < 5 ? 5 + levelIndex : 10) + slot) {
                    findNumber = 1 + (levelIndex < 5 ? 5 + levelIndex : 10) + slot;
                }
                int slotFrame = findNumber != -1 ? getRatingFrame(levelIndex, findNumber) : 10;
                drawFrame(slotFrame, 48 + (slot << 3), (barHeight >> 1) - 1, 3, 0);
            }
        }
        // In state 2 outside mode 2, the time is hidden below 10000 unless blinkOn is set.
        if (shownTime >= 10000 || blinkOn || playMode == 2 || gameState != 2) {
            drawText(formatTime(shownTime), 126, topTextY, 24);
        }
        int bottomBarY = 160 - (barHeight >> 1);
        // Time has run out here while the finds are still under the target.
        if (gameState == 3 && roundTime >= 300000 - levelIndex / 5 * 30000 && foundCount < (levelIndex < 5 ? 5 + levelIndex : 10)) {
            drawSoftKeys(3, 4);
        } else if (gameState != 2) {
            drawSoftKeys(46, -1);
        } else {
            drawFrame(141, 2, bottomBarY, 6, 0);
            drawText("" + hintsLeft, 7, bottomTextY, 20);
        }
        if (gameState != 5) {
            if (slideTimer > 0) {
                // Decrementing before clamping lets a large frameDelta end the animation in one
                // frame.
                slideTimer -= frameDelta;
                int labelX = slideFromX;
                int labelY = slideFromY - 7;
                int elapsed;
                // The label animation runs on elapsed time 1300 - slideTimer. From 0 to 150 it
                // rises 7 px along a quarter sine. From 150 to 300 it holds. From 300 to 400 it
                // eases halfway back. After 400 it flies for 900 to (slideToX, 240), which is
                // below the 160-pixel screen, with an arc up to 80 px high.
                if ((elapsed = 1300 - slideTimer) <= 400) {
                    if (elapsed < 150) {
                        int eased = sineTable[(elapsed * 127) / 150 & 0x1ff] * 150 >> 10;
                        labelX = lerp(slideFromX, labelX, eased, 150);
                        labelY = lerp(slideFromY, labelY, eased, 150);
                    } else if (elapsed >= 300) {
                        elapsed -= 300;
                        int easedBack = sineTable[(elapsed << 7) / 100 & 0x1ff] * 100 >> 10;
                        labelX = lerp(labelX, labelX + slideFromX >> 1, easedBack, 100);
                        labelY = lerp(labelY, labelY + slideFromY >> 1, easedBack, 100);
                    }
                } else {
                    elapsed -= 400;
                    if (elapsed < 0) {
                        elapsed = 0;
                    }
                    labelX = lerp(labelX + slideFromX >> 1, slideToX, elapsed, 900);
                    labelY = lerp(labelY + slideFromY >> 1, 240, elapsed, 900) - (sineTable[(elapsed << 8) / 900 & 0x1ff] * 80 >> 10);
                }
                drawFrame(slideFrame, labelX, labelY, 20, 0);
                if (slideTimer < 0) {
                    slideTimer = 0;
                }
            }
            if (gameState == 2) {
                int x = pointerScreenX();
                int y = pointerScreenY();
                int top = (fontHeight(0) < 8 ? 8 : fontHeight(0)) + 4;
                // blinks during the first second
                if (roundTime >= 1024 || (roundTime & 0x1ff) <= 256) {
                    if (cooldown > 0) {
                        drawFrame(144, x, y + top, 3, 0);
                    } else if (isKeyDown(131084)) {
                        drawFrame(143, x, y + top, 3, 0);
                    } else {
                        drawFrame(142, x, y + top, 3, 0);
                    }
                }
            }
            int activeSlots = countActiveSlots();
            if (gameState == 2 && activeSlots > 0) {
                int nameRise = 0;
                int iconSlide = 0;
                int sinceSwitch;
                // For 250 after switchTime, the old name moves down off the bottom as the current
                // one rises by nameRise into place.
                if ((sinceSwitch = accumulatedTime - switchTime) >= 0 && sinceSwitch < 250) {
                    nameRise = fontHeight(0) - (sinceSwitch * fontHeight(0)) / 250;
                    iconSlide = getImageWidth(119 + previousIcon) - (sinceSwitch * getImageWidth(119 + previousIcon)) / 250;
                    if (previousName != -1) {
                        drawScrollingText(0, strings[previousName], 127, (159 + (fontHeight(0) - nameRise)) - (fontHeight(0) >> 3), 40, 11,
                                          128 - getImageWidth(119 + previousIcon), true, false);
                    }
                    drawFrame(119 + previousIcon, (128 + getImageWidth(119 + previousIcon)) - iconSlide, 159, 40, 0);
                }
                int icon = 119 + currentIcon;
                int name;
                if ((name = reverseLookup(0)) != -1) {
                    drawScrollingText(0, strings[name], 127 - getImageWidth(icon),
                                      (nameRise + 159) - (fontHeight(0) >> 3), 40, 11,
                                      128 - getImageWidth(icon), true, false);
                }
                drawFrame(icon, iconSlide + 128, 159, 40, 0);
                graphics.setColor(1987238);
            }
        }
        if (gameState != 2 && gameState != 5) {
            drawScrollArrows(currentLine > 0, currentLine < lastLine - 1);
        }
    }


    private static void drawPanel() {
        int[] names = new int[countActiveSlots()];
        int[] frames = new int[countActiveSlots()];
        int[] cells = new int[countActiveSlots()];
        for (int i = 0; i < countActiveSlots(); i++) {
            if (targets[i] != -1) {
                names[i] = reverseLookup(i);
                int target = targets[i];
                int entry = 0;
                short found;
                // look for an entry of this target whose tile is present and not flagged
                search:
                while (true) {
                    if (entry >= entryTable.length) {
                        found = -1;
                        break;
                    }
                    // entryTable holds triples: the tile value at entry and the target at entry + 2. Its
                    // length must be a multiple of 3, or entry + 2 overruns.
                    if (entryTable[entry + 2] == target) {
                        short tileValue = entryTable[entry];
                        int cell = levelStart;
                        while (true) {
                            boolean matched;
                            if ((cell = skipRun(sceneId, cell)) != -1) {
                                int ref = advanceIndex(sceneId, 0, cell, 2);
                                // ref packs the row in its top byte and the column in its low 24
                                // bits. The tile value is compared after dropping its low 3 bits.
                                // Runs flagged 0x4000 are skipped.
                                if (scenes[ref >> 24][ref & 0xffffff] >> 3 != tileValue
                                        || (scenes[sceneId >>> 13][cell] & 0x4000) != 0) {
                                    continue;
                                }
                                matched = true;
                            } else {
                                matched = false;
                            }
                            if (matched) {
                                found = entryTable[entry];
                                break search;
                            }
                            break;
                        }
                    }
                    entry += 3;
                }
                frames[i] = found;
                int boundsIndex = indexOf(frames[i]) * 5;
                int centreX = (bounds[boundsIndex] + bounds[boundsIndex + 2] >> 1) + 200;
                int centreY = (bounds[boundsIndex + 1] + bounds[boundsIndex + 3] >> 1) + 150;
                int column = centreX * 3 / 400;
                cells[i] = centreY * 3 / 300 * 3 + column;
            }
        }

        int progress;
        // This is a quadratic ease over stateTime in 0..500. For example, 250 gives 250*250/500
        // = 125. In state 5 it runs mirrored and snaps to the header height at 500.
        int eased = (progress = gameState == 5 ? 500 - stateTime : stateTime) * progress / 500;
        if (gameState == 5) {
            eased = 500 - eased;
        }
        int panelY = eased * (160 - (fontHeight(0) < 8 ? 8 : fontHeight(0))) / 500;
        if (gameState == 5) {
            panelY = 160 - panelY;
            if (stateTime >= 500) {
                panelY = fontHeight(0) < 8 ? 8 : fontHeight(0);
            }
        } else if (previousState == 5) {
            panelY = (fontHeight(0) < 8 ? 8 : fontHeight(0)) + panelY;
        }
        int barHeight = fontHeight(0) < 8 ? 8 : fontHeight(0);
        int panelHeight = 160 - (barHeight << 1);
        int rowHeight;
        if ((rowHeight = fontHeight(0)) < 7) {
            rowHeight = 7;
        }
        int top = panelY - (fontHeight(0) >> 1);
        int titleOffset = fontHeight(0);
        drawFrame(9, 2, top + panelHeight, 36, 4);
        drawFrame(9, 126, top + panelHeight, 40, 0);
        graphics.setColor(1987238);
        graphics.drawRect(2, top + rowHeight, 123, panelHeight - rowHeight - 3);
        graphics.fillRect(5, top + panelHeight, 118, 1);
        graphics.setColor(16777215);
        graphics.fillRect(5, top + panelHeight - 3, 118, 3);
        drawFrame(8, 3, top + titleOffset, 36, 4);
        drawFrame(8, 126, top + titleOffset, 40, 0);
        fillGradient(3, top + titleOffset, 122, fontHeight(0) - 1, 14478833, 9487581, 10);
        setColor(14478833);
        graphics.fillRect(5, top - 3 + titleOffset, 118, 3);
        setColor(1987238);
        graphics.fillRect(5, top + titleOffset - 3, 118, 1);
        graphics.setColor(16777215);
        int gridTop = top + rowHeight + fontHeight(0);
        int footerBottom = top + panelHeight - 3;
        int footerHeight = fontHeight(0) > 10 ? fontHeight(0) : 10;
        int footerTop = footerBottom - footerHeight;
        graphics.fillRect(3, footerTop, 122, footerHeight + 1);
        graphics.setColor(0);
        drawShadowedText(0, strings[73], 59, footerTop + 1 + (footerHeight >> 1) - (fontHeight(0) >> 1), 17);
        int mapX = 59 + (textWidth(0, strings[73]) >> 1);
        int mapY = footerTop + 1 + (footerHeight >> 1);
        drawFrame(116, mapX + 2, mapY, 6, 0);
        drawFrame(117, mapX + (1 + cells[selection] % 3 * 3) + 2, mapY + (1 + cells[selection] / 3 * 3) - 5, 20, 0);
        graphics.setColor(16777215);
        graphics.setColor(0);
        drawScrollingText(0, strings[names[selection]], 64, top + rowHeight - (fontHeight(0) >> 3), 17, 4, 124, true, true);
        graphics.setColor(11260893);
        graphics.fillRect(3, gridTop, 122, 1);
        graphics.fillRect(3, footerTop, 122, 1);
        setClipRect(3, gridTop, 122, footerTop - gridTop);
        for (int tileY = gridTop; tileY < footerTop; tileY += 15) {
            for (int tileX = 2; tileX < 126; tileX += 15) {
                drawFrame(7, tileX, tileY, 20, 0);
            }

        }

        drawFrame(frames[selection], 64, gridTop + (footerTop - gridTop >> 1), 3, 0);
        setClipRect(0, 0, 128, 160);
        graphics.setColor(1987238);
        graphics.fillRect(2, gridTop, 124, 1);
    }


    private static int getRowHeight() {
        int i;
        if ((i = fontHeight(0)) < 7) {
            i = 7;
        }
        return i;
    }

    private static int measureMaxWidth() {
        int i = 6;
        for (int j = 2; j < 6; j++) {
            int k;
            if ((k = textWidth(0, "" + j)) > i) {
                i = k;
            }
        }

        return i + 4 < 8 ? 8 : i + 4;
    }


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
    	graphics.fillRect(128 - edgeWidth, y, edgeWidth, edgeHeight);
    	graphics.fillRect(x + 19, y + 1, width - 19, rowHeight - 1);
    	if((animTime / 500 & 1) == 0) {
    		if(page > 0)
    			drawFrame(18, x + (edgeWidth >> 1), y + (edgeHeight >> 1), 3, 4);
    		if(page < pageCount - 1)
    			drawFrame(18, (x + width) - (edgeWidth >> 1), y + (edgeHeight >> 1), 3, 0);
    	}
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
    	nextParticle = 0;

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
    		int slot = nextParticle;
    		nextParticle = (nextParticle + 1) % 60;
    		particleX[slot] = x << 10;
    		particleY[slot] = y << 10;
    		particleVelX[slot] = randomPositive() % 500 - 250;
    		particleVelY[slot] = randomPositive() % 500 - 250;
    		particleLife[slot] = randomPositive() % 1000 + 500;
    	}
    }


    private static void updateParticles() {
    	for(int i = 0; i < 60; i++) {
    		particleLife[i] -= 30;
    		if(particleLife[i] < 0) {
    			particleLife[i] = 0;
    		} else {
    			particleX[i] += particleVelX[i] * 10 << 3 >> 3;
    			particleY[i] += particleVelY[i] * 10 << 3 >> 3;
    			particleVelY[i] = (particleVelY[i] << 10) + 24000 >> 10;
    			if(particleVelY[i] > 1500)
    				particleVelY[i] = 1500;
    		}
    	}
    }


    private static void drawParticles() {
    	for(int i = 0; i < 60; i++) {
    		if(particleLife[i] > 0)
    			drawFrame((particleLife[i] << 1) / 1500 + 4, (particleX[i] >> 10) + viewLeft(), (particleY[i] >> 10) + viewTop(), 3, 0);
    	}
    }


    private static void handleScreenEvent(int screen) {
    	if(!scoresReady)
    		return;
    	if(introDrops != null) {
    		introDrops = null;
    		clearParticles();
    	}
    	if(screen == 0)
    		unloadSection(0);
    	if(!menuMusicStarted && !levelBuilt) {
    		stopMusic();
    		playSound(1, 128, 1);
    		menuMusicStarted = true;
    	}
    	animTimer = 0;
    	if(!levelBuilt)
    		loadChunk(2, 75);
    	int progress = ratedLevelCount();
    	if(screen == 7) {
    		currentWorld = settings[5];
    		int level = settings[6];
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
    	if(screen == 9) {
    		for(int world = 0; world < 5; world++) {
    			tableShorts[658 + ((world + 24 << 2) + 2)] = (short) ((progress / 5 >= world + 1) ? 0 : 1);
    		}

    	}
    	if(screen == 5 && newRank != -1) {
    		int table = levelIndex;
    		if(table == 5)
    			table = 3;
    		if(table == 10)
    			table = 4;
    		int score = -roundTime;
    		int rank = getRankPosition(table, score);
    		if(rank != -1) {
    			playerName = runDialog(strings[44], playerName, 46, 8, 3);
    			String name = playerName;
    			if(cachedIndex != table || scoreTable == null)
    				loadRankings(table);
    			int inserted = -1;
    			// Insert before the first lower score and move the following rows down by one.
    			for(int pos = 0; pos < 10; pos++) {
    				if(score <= scoreTable[pos])
    					continue;
    				for(int row = 8; row >= pos; row--) {
    					for(int column = 0; column < 5; column++)
    						scoreTable[row + 1 + column * 10] = scoreTable[row + column * 10];

    					for(int column = 0; column < 2; column++)
    						names[row + 1 + column * 10] = names[row + column * 10];

    				}

    				scoreTable[pos] = score;
    				scoreTable[pos + 10] = pos;
    				scoreTable[pos + 20] = 0;
    				scoreTable[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
    				scoreTable[pos + 40] = 0;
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
    				for(int pos = 0; pos < 10; pos++)
    					if(scoreTable[pos] == previousScore && scoreTable[pos + 40] != 0) {
    						scoreTable[pos + 10] = shownRank;
    					} else {
    						scoreTable[pos + 10] = pos + 1;
    						shownRank = pos + 1;
    						previousScore = scoreTable[pos];
    					}

    				saveScores();
    				rank = inserted;
    			}
    			saveScores();
    			saveProgress();
    		}
    		resetScores();
    		lastRank = rank;
    		showHighScores(currentLevel);
    		newRank = -1;
    	}
    }


    // Maps a level index and a value to a rating tier from 0 to 3.
    private static int getRatingTier(int level, int finds) {
    	// The threshold is the level index plus 5, or 10 from index 5 on. For level = 2: below 7 gives
    	// 0, 7..9 gives 1, 10..11 gives 2, and 12 or more gives 3.
    	int threshold = level < 5 ? level + 5 : 10;
    	if(finds < threshold)
    		return 0;
    	if(finds < threshold + 3)
    		return 1;
    	if(finds < threshold + 5)
    		return 2;
    	return 3;
    }


    private static int getRatingFrame(int level, int finds) {
    	int tier = getRatingTier(level, finds);
    	return 12 + tier;
    }


    // Locks levels in the current world based on completion flags.
    private static void updateLevelLocks() {
    	for(int i = 0; i < 5; i++)
    		if(levelRatings[currentWorld * 5 + i] == 0 && ratedLevelCount() < currentWorld * 5 + i)
    			tableShorts[658 + ((18 + i << 2) + 2)] = 1;
    		else
    			tableShorts[658 + ((18 + i << 2) + 2)] = 0;

    }


    private static void drawMenuBackground() {
    	graphics.setColor(0xffffff);
    	graphics.fillRect(0, 0, 128, 160);

    	for(int i = 0; i < 160; i += 7)
    		drawFrame(17, 0, i, 20, 0);

    	if(drawingSplash) {
    		graphics.setColor(0xabd3dd);
    		for(int lineY = mode != 5 ? 34 : 23; lineY < 160; lineY += fontHeight(0))
    			graphics.fillRect(9, lineY, 128, 1);

    		graphics.setColor(0x3b3e43);
    		int textY = 80 - ((80 - (mode != 5 ? 34 : 23)) % fontHeight(0));
    		drawShadowedText(0, strings[20], 64, textY, 17);
    		int textW = textWidth(0, strings[20]);
    		for(int dot = 1; dot < animFrame % 3 + 1; dot++)
    			drawShadowedText(0, ".", 64 + (textW >> 1) + dot * textWidth(0, "."), textY, 17);

    		return;
    	}
    	if(screenStack[screenDepth] == 0 && !showingDialog)
    		drawFrame(0, 66, (mode != 5 ? 34 : 23) >> 1, 3, 0);
    	if(screenStack[screenDepth] == 9) {
    		drawFrame(115, 66, (mode != 5 ? 34 : 23) >> 1, 3, 0);
    		graphics.setColor(0xffae00);
    		keyState = 0;
    		drawShadowedText(0, strings[63], 66, ((mode != 5 ? 34 : 23) >> 1) + (fontHeight(0) >> 1), 33);
    	}
    }


    private static void drawMenu() {
    	// The intro covers the whole screen itself, and the corner scenes that renderMenu draws
    	// are loaded only with the first menu screen.
    	if(!autoKeyEnabled)
    		renderMenu();
    	paintMenuScreen();
    }


    private static void renderMenu() {
    	animTimer += frameDelta;
    	drawMenuBackground();
    	int rowSpacing = fontHeight(0);
    	if(mode == 5)
    		rowSpacing = getRowSpacing();
    	if(screenStack[screenDepth] != 7 && screenStack[screenDepth] != 5) {
    		int iconY = 10 + (hashSeed(314 + screenStack[screenDepth] * 57) >> 1) % ((mode != 5 ? 34 : 23) - 20);
    		drawFrame(20 - (screenStack[screenDepth] & 1), 112, iconY, 3, 0);
    	}
    	if((mode == 0 || mode == 5 || screenStack[screenDepth] == 5) && !showingDialog) {
    		graphics.setColor(0xabd3dd);
    		int firstLine = (screenStack[screenDepth] != 5 ? mode == 5 ? 23 : 34 : drawY + fontHeight(0));

    		for(int lineY = firstLine; lineY < 160; lineY += rowSpacing)
    			graphics.fillRect(9, lineY, 128, 1);

    		if(screenStack[screenDepth] != 5) {
    			graphics.setColor(0xdcedf1);
    			graphics.fillRect(14, rowTop + 1, 114, rowSpacing - 1);
    		}
    	}
    	if(screenStack[screenDepth] == 7) {
    		drawPageSelector(0, 0, 128, strings[43], currentWorld, 5, false);
    	}
    	if(screenStack[screenDepth] == 0 && !drawingSplash && !showingDialog) {
    		drawCommands(0x4000, 0, 0, 160, 0x400, 0);
    		drawCommands(0x4001, 0, 128, 160, 0x400, 0);
    	}

		if (screenStack[screenDepth] != 0 && !showingDialog && mode != 2 && mode != 5) {
			graphics.setColor(0);
			drawShadowedText(0, strings[screenTitle], 64, ((mode != 5 ? 34 : 23) + smallFont.getHeight()) >> 1, 33);
		}
    }


    private static void drawLevelLabel() {
    	if(screenStack[screenDepth] == 1)
    		return;
    	if(mode == 0 || mode == 5)
    		if(!showingDialog) {
    			boolean locked = false;
    			if(mode == 5) {
    				int level = findItemIndex(screenStack[screenDepth], menuItems[cursor]);
    				locked = levelRatings[currentWorld * 5 + level] == 0;
    				if(locked && currentWorld * 5 + level == ratedLevelCount())
    					locked = false;
    				if(menuItems[cursor] >= 24 && menuItems[cursor] <= 28) {
    					locked = false;
    					if(ratedLevelCount() / 5 < (menuItems[cursor] - 24 + 1))
    						locked = true;
    				}
    			}
    			String s = strings[tableShorts[658 + ((menuItems[cursor] << 2) + 3)]];
    			if(locked && menuItems[cursor] >= 24 && menuItems[cursor] <= 28)
    				s = strings[71];
    			int labelWidth = textWidth(0, s);
    			int markerX = 63 + (labelWidth >> 1) + 1;
    			if(menuItems[cursor] >= 24 && menuItems[cursor] <= 28)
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
    	return minutes + ":" + (seconds >= 10 ? "" : "0") + seconds;
    }


    private static int getImageWorld(int world, int level) {
    	// 15 ints per world, 3 per level: field 2 is the image set, whose numbers start at 4.
    	return levelTable[world * 15 + level * 3 + 2] - 4;
    }


    private static int getRowSpacing() {
    	if(screenStack[screenDepth] == 7)
    		return fontHeight(0) + 9 + 1;
    	int gap = fontHeight(0);
    	if(10 > gap)
    		gap = 10;
    	return fontHeight(0) + gap;
    }


    private static void drawSparkles(int x, int y) {
    	int count;
    	if((count = (boxW + boxH) >> 3) < 3)
    		count = 3;
    	int width = boxW;
    	int height = boxH;
    	if(width == 0)
    		width = 1;
    	if(height == 0)
    		height = 1;
    	graphics.setColor(0xffffff);
    	for(int n = 0; n < count; n++) {
    		int seed = n + animTime / 128;
    		int sparkX = x + hashSeed(seed + 2349) % width;
    		int sparkY = y + hashSeed(seed + 5384) % height;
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
    	// Runs once and tests targets[0] first. A hit here stores a positive findTime and the
    	// fallback below a negative one, which tells the two apart.
    	for(int i = 0; i < 1; i++) {
    		int j;
    		if((j = findSpriteAt(targets[0], (400 - (pointerX >> 10)), 300 - (pointerY >> 10))) != -1) {
    			beginTransition(j, 0);
    			markSprite(j);
    			spawnParticles((pointerScreenX() - viewLeft()), (pointerScreenY() - viewTop()) +
                                (fontHeight(0) < 8 ? 8 : fontHeight(0)));
    			findTime = accumulatedTime;
    			pendingDirY = 0;
    			hintSpent = false;
    			return true;
    		}
    	}

    	int j;
		if((j = findSpriteAt(0, 400 - (pointerX >> 10), 300 - (pointerY >> 10))) != -1) {
			beginTransition(j, -1);
			markSprite(j);
			spawnParticles((pointerScreenX() - viewLeft()), (pointerScreenY() - viewTop()) +
                            (fontHeight(0) < 8 ? 8 : fontHeight(0)));
			findTime = -accumulatedTime;
			return true;
		}
    	return false;
    }

    /**
     * When the sound now playing has played to its end (its loops included), nothing plays any
     * more: the same state as after stopMusic, so that playingIndex is -1 and the priority is clear.
     */
    private static final class PlayerEventListener implements PlayerListener {
        public void playerUpdate(Player p, String event, Object data) {
            if (PlayerListener.END_OF_MEDIA.equals(event) && p == player) {
                soundStartTime = 0;
                soundPriority = 0;
                soundLength = 0;
                player = null;
                playingIndex = -1;
            }
        }
    }
}
