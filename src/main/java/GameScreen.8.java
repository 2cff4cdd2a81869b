import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

/**
 * All state is static and shared by every instance; runDialog reaches the canvas through instance.
 */
public final class GameScreen extends GameCanvas
        implements Runnable
{
        private static int[] colorBuffer;
        private static int bodyHeight;
        private static int index;
        private static byte[] IDATChunkType = "IDAT".getBytes();
        private static byte[] buffer = new byte[4096];
        private static byte[] tileData = new byte[28041];
        private static int frameHeight;
        private static byte[] decodeBuffer = new byte[28041];
        private static int bufferPos = 0;
        private static int bufferMark = 0;
        private static VolumeControl volumeControl;
        private static Sound[] sounds;
        private static Font smallFont = Font.getFont(64, 1, 8);
        private static Font fontBold = Font.getFont(64, 1, 0);
        private static Graphics activeGraphics = null;
        private static int clipX;
        private static int clipY;
        private static int clipW;
        private static int clipH;
        private static int delayTicks;
        private static int animTime;
        private static boolean needsRedraw;
        private static int itemCount;
        private static int[] colorBuf = new int[4];
        private static boolean loaded;
        private static DataInputStream dataStream;
        private static long idleTime = 0L;
        private static String[] strings = new String[405];
        private static int[] counters = new int[20];
        private static boolean[] unlocked = new boolean[80];
        private static boolean paintBusy;
        private static Graphics graphics;
        private static boolean painted;
        private static ByteArrayInputStream byteIn;
        private static DataInputStream dataIn;
        private static boolean inGame;
        public static boolean busy;
        private static boolean firstFrame;
        public static Thread gameThread;
        private static GameScreen instance;
        private static int cursor;
        private static short[] lineStarts = new short[100];
        private static int count;
        private static int lineWidthLimit;
        private static int currentLine;
        private static String inputText;
        private static String inputPrompt;
        private static boolean inputActive;
        private static int maxInputLength;
        private static int lastKeyIndex;
        private static int lastTapTime;
        private static int flag;
        private static byte[] charOffsets;
        private static byte[] charTable;
        private static boolean done;
        private static int inputKind;
        private static short[][] tiles;
        private static int[] coords = new int[12];
        private static int activeLayer;
        private static short[] cellIndex;
        private static short[] cellItems;
        private static Random random;
        private static int animFrame;
        private static boolean drawingSplash;
        private static byte[] headerBytes;
        private static String playerName;

        /**
         * Moves the first visible line so that the lines from currentLine onward span at most
         * lineWidthLimit in lineStarts. Mode 1 pages forward and mode 3 pages back, returning true
         * when currentLine changed. Other modes, or a forward page when the rest already fits,
         * return false.
         */
        private static boolean shiftWindow(int mode)
        {
                if(mode == 1)
                {
                        for(int j = currentLine + 1; j < count; j++)
                        {
                                if(lineStarts[j] - lineStarts[currentLine] > lineWidthLimit)
                                {
                                        // Back to the last line that still fits; if that is the
                                        // current one, advance one line anyway so a single
                                        // over-long line cannot stall paging.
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
                                        if(lineStarts[startLine] - lineStarts[currentLine] > lineWidthLimit)
                                        {
                                                // Forward to the first line that fits, but still
                                                // move back at least one line.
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
         * Runs a modal text-input loop on the calling thread until done is set or gameThread
         * becomes null, then returns inputText. fallback is the starting text, or "" when null.
         * inGame is cleared for the duration and restored at the end, and charTable and
         * charOffsets are held only while the dialog runs.
         */
        private static String runDialog(String text, String fallback, int x, int y, int style)
        {
                inputPrompt = text;
                charTable = loadBlock(0, 0, 51, (byte[])null);
                charOffsets = loadBlock(0, 51, 11, (byte[])null);
                maxInputLength = 8;
                if(fallback == null)
                        inputText = "";
                else
                        inputText = fallback;
                flag = 0;
                inputActive = true;
                done = false;
                lastKeyIndex = -1;
                lastTapTime = animTime;
                boolean savedInGame = inGame;
                inGame = false;
                clearKeys();
                firstFrame = true;
                inputKind = 3;
                while(!done && gameThread != null)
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
                        // updateLights keeps running every 3000 units of itemCount while the
                        // dialog blocks the normal loop.
                        if((long)itemCount - idleTime >= 3000L)
                        {
                                updateLights();
                                idleTime = itemCount;
                        }
                        updateTiming();
                        processKeys();
                        if(gameThread == null)
                                break;
                        instance.requestRepaint();
                        // Yields until painted is true and paintBusy stayed false through a whole
                        // pass. Clearing paintBusy first means only a set during the yield keeps
                        // the loop going.
                        do
                        {
                                paintBusy = false;
                                try
                                {
                                        Thread.yield();
                                }
                                catch(Exception exception1) { }
                        } while(!painted || paintBusy);
                        // firstFrame is true only for the first pass of the dialog loop.
                        firstFrame = false;
                }
                charTable = null;
                charOffsets = null;
                inputActive = false;
                inGame = savedInGame;
                return inputText;
        }

        /**
         * Loads chunk first (0 to 2) from resource "k" plus the number, reading length big-endian
         * shorts.
         */
        private static void loadChunk(int first, int length)
        {
                try
                {
                        if(tiles == null)
                                tiles = new short[3][];
                        // Each chunk loads once. If a read fails, the chunk stays allocated and
                        // partly filled, and later calls return here without retrying.
                        if(tiles[first] != null)
                                return;
                        // The extra last slot is never filled and stays 0, the value skipRun and
                        // drawCommands treat as the end of a list.
                        tiles[first] = new short[length + 1];
                        openResourceAt(new StringBuffer().append("k").append(first).toString(), 0L);
                        for(int k = 0; k < length; k++)
                                tiles[first][k] = dataStream.readShort();

                        closeResource();
                }
                catch(Exception exception) { }
        }

        /**
         * An id holds the layer from bit 13 up and an entry number in its low 13 bits, and
         * tiles[layer][entry + 1] is where that cell's header starts. For id 0x2005, layer 1 is
         * used and the header offset comes from tiles[1][6]. This returns header word 3.
         */
        private static short getCellFlags(int id)
        {
                int layer = id >>> 13;
                return tiles[layer][tiles[layer][(id & 0x1fff) + 1] + 3];
        }

        /**
         * Same lookup, header word 1.
         */
        private static short getCellWidth(int id)
        {
                int layer = id >>> 13;
                return tiles[layer][tiles[layer][(id & 0x1fff) + 1] + 1];
        }

        /**
         * Same lookup, header word 2.
         */
        private static short getCellHeight(int id)
        {
                int layer = id >>> 13;
                return tiles[layer][tiles[layer][(id & 0x1fff) + 1] + 2];
        }

        /**
         * Advances past the op word, past its bit mask when kind > 1, and past steps operands;
         * each operand takes kind shorts if its mask bit is set, else one. The result carries the
         * layer from bit 24 up, not from bit 13 as ids do. For example, kind 3, mask 0b101 and
         * steps 3 from pos 10 gives 12 + 3 + 1 + 3 = 19.
         */
        private static int advanceIndex(int id, int base, int pos, int steps)
        {
                short kind = tiles[id >>> 13][tiles[id >>> 13][1 + (id & 0x1fff)]];
                int bits;
                if(kind <= 1)
                {
                        pos++;
                        bits = 0;
                } else
                {
                        bits = tiles[id >>> 13][++pos];
                        pos++;
                }
                for(int i = 0; i < steps; i++)
                {
                        pos += (bits & 1) != 0 ? kind : 1;
                        bits >>= 1;
                }

                return id >>> 13 << 24 | pos;
        }

        /**
         * Returns the position after one command, or -1 on the zero op that ends a cell's list.
         * The low 8 bits of the op give the operand count.
         */
        private static int skipRun(int id, int pos)
        {
                short kind = tiles[id >>> 13][tiles[id >>> 13][1 + (id & 0x1fff)]];
                int count;
                if((count = tiles[id >>> 13][pos++] & 0xff) == 0)
                        return -1;
                int bits = kind > 1 ? (int)tiles[id >>> 13][pos++] : 0;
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
                int y0 = baseY;
                int x0 = baseX;
                int shift = 65536;
                int startPos = frameOffset;
                int zero = 0;
                int cellId = id;
                int zero2 = 0;
                int pos2 = startPos;
                short cell[] = tiles[cellId >>> 13];
                int p = cell[(cellId & 0x1fff) + 1];
                short kind = cell[p++];
                int dx;
                int dy;
                if(scale != 1024)
                {
                        dx = x0 - flipOffsetX(scale, getCellFlags(cellId));
                        int sameId = cellId;
                        int layer = cellId >>> 13;
                        dy = y0 - flipOffsetY(scale, tiles[layer][4 + tiles[layer][(sameId & 0x1fff) + 1]]);
                } else
                {
                        // After the kind word, the header holds the anchor offsets in cell[p] and
                        // cell[p + 1], then width and height in cell[p + 2] and cell[p + 3].
                        dx = x0 - (mode != 4 ? cell[p] : cell[p + 2] - cell[p]);
                        dy = y0 - cell[p + 1];
                }
                // The whole cell is skipped unless its box overlaps the 128 by 160 screen.
                if(dx < 128 && dy < 160 && dx + cell[p + 2] > 0 && dy + cell[p + 3] > 0)
                {
                        short cellIdx[] = null;
                        int itemPos = 0;
                        if(cellId + 1 == activeLayer)
                        {
                                cellIdx = cellIndex;
                                // The active layer is split into 64 by 80 pixel blocks. Only the 3
                                // by 3 blocks starting at the one under the screen's top-left
                                // corner are visited, which covers the 128 by 160 screen.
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
                                                        // cellIdx[cellPos] up to cellIdx[cellPos + 1] bounds
                                                        // the list of command positions for that block, so
                                                        // the index needs one more start entry than there
                                                        // are blocks.
                                                        for(int q = cellIdx[cellPos]; q < cellIdx[cellPos + 1]; q++)
                                                        {
                                                                int heapPos = itemPos++;
                                                                short item = cellIdx[q];
                                                                // Sift-up insert into a min-heap of command
                                                                // positions, so commands replay in ascending
                                                                // position order, the order they are stored in the
                                                                // cell.
                                                                for(int parent; heapPos > 0 && cellItems[parent = heapPos - 1 >> 1] > item; heapPos = parent)
                                                                        cellItems[heapPos] = cellItems[parent];

                                                                cellItems[heapPos] = item;
                                                        }

                                                }

                                }

                                // The 32767 sentinel after the last item lets the sift-down read
                                // cellItems[child + 1] when child is the last real item, and it
                                // shows the heap is empty once every item has been popped.
                                cellItems[itemPos] = 32767;
                        }
                        for(p += 4; ; )
                        {
                                if(cellIdx != null)
                                {
                                        // The heap is popped until its top differs from p, because
                                        // one command can be listed in several of the visited
                                        // blocks and must be replayed only once.
                                        if((p = cellItems[0]) == 32767)
                                                break;
                                        do
                                        {
                                                int h;
                                                int child;
                                                // Pop: the smaller child moves up along one path
                                                // down to a leaf, and that leaf takes the sentinel.
                                                // The heap keeps itemPos slots, and emptied slots
                                                // read as 32767.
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
                                // Each operand takes one mask bit. When the bit is clear, one
                                // stored value fills both halves of coords. When it is set, a
                                // group of kind values is stored: the value frameOffset slots in
                                // becomes coords[n], and the first value goes to coords[n + 6].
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
                                int c8 = coords[8];
                                int c8hi = c8 & 0xf800;
                                int c8mid = c8 & 0x7e0;
                                int c8lo = c8 & 0x1f;
                                // coords[2] is an RGB565 colour widened to 24-bit RGB, with each
                                // channel scaled so its maximum maps to 255; 0xF800 gives 0xFF0000
                                // and 0xFFFF gives 0xFFFFFF. The red product overflows into the
                                // sign bit, and the unsigned shift still yields the right value.
                                setPackedColor(((c24 & 0xf800) * 65536 + 0 >>> 13) * 33 & 0xff0000 | ((c24 & 0x7e0) * 65536 + 0 >>> 17) * 65 & 0xff00 | ((c24 & 0x1f) * 65536 + 0) * 33 >>> 18 & 0xff);
                                // Commands with bit 0x4000 set only change the colour and draw
                                // nothing.
                                if((op & 0x4000) == 16384)
                                        continue;
                                int sub = op & 0x3fff;
                                for(int q = 0; q < 6; q++)
                                {
                                        int diff = coords[q + 6] - coords[q];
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
                                                        int c1 = 0;
                                                        c1 = getImageWidth(coords[8] >> 3);
                                                        // Same transform mask: the transformed frame's other
                                                        // dimension is used for the mirror offset.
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
                                        ox += getCellFlags(cellId);
                                }
                                int drawX = ox + dx;
                                int drawY = oy + dy;
                                // sub >> 8 selects the shape: 0 is an image frame from coords[8],
                                // 1 is a filled rectangle, and 2 is an image tiled over a
                                // rectangle.
                                switch(sub >> 8)
                                {
                                case 0:
                                        // coords[8] packs a frame index above three transform
                                        // bits; -1 means no image.
                                        if(coords[8] != -1)
                                                drawFrame(coords[8] >> 3, drawX, drawY, 3, coords[8] & 7);
                                        break;

                                case 1:
                                        graphics.fillRect(drawX, drawY, coords[3], coords[4]);
                                        break;

                                case 2:
                                        int tileW = getImageHeight(coords[2] >> 3);
                                        int tileH = getImageWidth(coords[2] >> 3);
                                        // Transforms whose bit is set in 0xca (1, 3, 6, 7) swap
                                        // the frame's two dimensions before tiling.
                                        if((1 << (coords[2] & 7) & 0xca) != 0)
                                        {
                                                int swap = tileH;
                                                tileH = tileW;
                                                tileW = swap;
                                        }
                                        int clipLeft = drawX;
                                        int clipTop = drawY;
                                        int clipRight = drawX + coords[3];
                                        int clipBottom = drawY + coords[4];
                                        // The tiling clip is the rectangle intersected with the
                                        // saved clip, and applyClip afterwards puts the saved clip
                                        // back.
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
                                        // A start left of or above the screen moves forward by
                                        // whole tiles to within one tile of the edge, so tiles
                                        // stay aligned and none wholly off screen are drawn. With
                                        // drawX -130 and a step of 50, the start becomes -30.
                                        if(drawX < 0)
                                                drawX -= (drawX / tileH) * tileH;
                                        if(drawY < 0)
                                                drawY -= (drawY / tileW) * tileW;
                                        if(endX > 128)
                                                endX = 128;
                                        if(endY > 160)
                                                endY = 160;
                                        for(int yy = drawY; yy < endY; yy += tileW)
                                                for(int xx = drawX; xx < endX; xx += tileH)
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
                // The products may wrap on overflow, and the mask then clears the sign bit.
                // hashSeed(0) is 1376312589.
                return ((seed << 13 ^ seed) * ((seed << 13 ^ seed) * (seed << 13 ^ seed) * 15731 + 789221) + 1376312589) & 0x7fffffff;
        }

        private static int randomPositive()
        {
                // The generator is created on first use.
                if(random == null)
                    random = new Random();
                int value;
                if((value = random.nextInt()) < 0)
                    return -value;
                else
                    return value;
        }

        /**
         * Fills a rectangle with steps bands running from colorFrom to colorTo, with band position
         * and colour in 8.8 fixed point. steps must be positive and no more than h * 256, or the
         * division fails or stepSize is 0.
         */
        private static void fillGradient(int x, int y, int w, int h, int colorFrom, int colorTo, int steps)
        {
                if(x >= 128 || x + w < 0 || y >= 160 || y + h < 0 || w < 0 || h < 0)
                        return;

                    int stepSize;
                    // Bands are one pixel taller than the whole step so rounding leaves no gaps.
                    // With h 10 and steps 4, stepSize is 640 (2.5 pixels) and 3-pixel bands start
                    // at offsets 0, 2, 5 and 7.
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
                        // Stops at the first band starting below the 160-pixel screen.
                        if((yy) >> 8 >= 160)
                            return;
                        // The upper byte of each 8.8 accumulator is that channel's value.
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

        /**
         * Draws digits, ':', '/' and spaces from the image-font frames 129 to 140. The first pass
         * measures the width: frame width for digits, 2 for ':', 4 for '/', 3 for a space, plus
         * one pixel after each non-space character but the last. For "1:2" that is w1 + 2 + w2 +
         * 2. style uses the Graphics anchor bits: 8 right, 1 horizontal centre, 32 bottom and 2
         * vertical centre; otherwise x and y are the top-left.
         */
        private static void drawText(String text, int x, int y, int style)
        {
                // Glyphs are drawn bottom-anchored, so y moves to the bottom of the 8-pixel line;
                // style bits 32 and 2 take back all or half of that.
                y += 8;
                String s = text;
                int total = 0;
                for(int k = 0; k < s.length(); k++)
                {
                        char ch;
                        int space = (ch = s.charAt(k)) == ' ' ? 1 : 0;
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
                        if(space == 0 && k < s.length() - 1)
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

        /**
         * Once loaded, the menu background is drawn with drawingSplash set only for that call.
         * Before that, a white screen shows strings[20] centred at (64, 80), followed by 0, 1 or 2
         * dots cycling with animFrame.
         */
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

        /**
         * Counts the bytes before the first zero, or returns 25 when none is zero.
         */
        private static int headerLength()
        {
                int k;
                for(k = 0; k < headerBytes.length && headerBytes[k] != 0; k++);
                return k;
        }

        /**
         * Record "ts" holds 25 header bytes followed by the player name in modified UTF-8. When
         * the record is missing, saveRecords is called instead. A read that fails partway keeps
         * the bytes read so far.
         */
        private static void loadHeader()
        {
                headerBytes = new byte[25];
                byte[] record;
                if((record = readRecord("ts")) != null)
                        try
                        {
                                byteIn = new ByteArrayInputStream(record);
                                dataIn = new DataInputStream(byteIn);
                                for(int k = 0; k < headerBytes.length; k++)
                                        headerBytes[k] = dataIn.readByte();

                                playerName = dataIn.readUTF();
                                byteIn = null;
                                dataIn = null;
                        }
                        catch(Exception exception) { }
                else
                        saveRecords();
        }

}
