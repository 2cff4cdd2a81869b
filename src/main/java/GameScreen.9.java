import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so only one GameScreen's data exists at a time and every helper reads and
 * writes the same fields.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] intBuffer;
    private static int mainState;
    private static int subState;
    private static byte[] readBuffer = new byte[4096];
    private static boolean running;
    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    private static int keysHeld;

    private static Sound[] sounds;
    private static int volume;
    private static boolean musicEnabled = false;

    private static Font smallFont = Font.getFont(
      Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font fontBold = Font.getFont(
      Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(
      Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    private static int keyState;

    private static int cachedFontIndex = -1;
    private static int cachedFontVersion = -1;
    private static Graphics activeGraphics = null;

    private static int accumulatedTime;
    private static int blinkTime;
    private static int animTime;
    private static int frameTime;
    private static int frameDelta;
    private static boolean paused;
    private static int menuCursor;
    private static int menuTop;
    private static int menuCount;
    private static int[] softKeyCodes = new int[4];
    private static byte[] recordData;
    private static short[] levelData;
    private static int[] scratch;

    // ---------- Data ----------
    private static String[] strings = new String[405];
    private static boolean[] unlocked = new boolean[80];
    private static boolean[] eventFlags = new boolean[20];
    private static Graphics graphics;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOutput;
    private static DataInputStream dataInput;
    private static boolean dirty;
    private static int[] slotValues = new int[5];
    private static int screenMode;
    private static int pending;
    private static int[] rankTimes;
    private static String[] names;
    private static short[] itemIds = new short[100];

    private static int lastLine;
    private static int drawY;
    private static int cursorY2;
    private static int cursorWidth;
    private static int cursorLeft;
    private static int currentLine;
    private static short[][] tiles;
    private static byte[] levelRatings;
    private static String playerName;

    // ---------- Particle pool ----------
    private static int particleTimer;
    private static int dragDistance;
    // six ints per particle: x, y, x speed, y speed, birth time, lifetime
    private static int[] particles;
    private static int particleHead;
    private static int[] curve;
    private static int stageIndex;
    private static boolean bonusReady;

    // ---------- Collision bounds ----------
    // five ints per object: left, top, right, bottom, shape id (-1 when taken)
    private static int[] bounds;
    private static int dragLimit;
    private static int backgroundId;
    private static int collectedCount;
    private static int hitX;
    private static int hitY;

    private static String[] labels;
    private static int[] topTimes;
    private static int choice;
    private static int lastRank;
    private static int[] pool;
    private static int pendingAction;
    // triples: shape id, string offset, value
    private static short[] entryTable;
    private static int objectCount;
    private static int[] hitTargets;

    // ---------- Gameplay ----------
    private static int gameState2;           // current screen
    private static int nextMode;             // previous screen
    private static int actionMode;
    private static int attempt;
    private static int cameraY;
    private static int animProgress;
    private static int cols;
    private static String pendingText;
    private static String titleText;
    private static String bodyText;
    private static int viewY;
    private static int lastCell;
    private static short[] sineTable;
    private static int levelIndex;

    /**
     * The record is one byte per entry of levelRatings followed by the player name as UTF, and any
     * reader must use the same order. Any exception is swallowed, so a failed save is silently
     * dropped.
     */
    private static void saveRecords(){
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
     * The particle array and the colour curve are loaded only on the first call. Later calls just
     * clear the pool.
     */
    private static void startStage(int num){
        if (particles == null){
            loadChunk(0, 2401);
            particles = new int[3000];
            // This reads 48 ints. placeBall reads them as pairs of top and bottom sky colours, one
            // pair per whole step of its col argument.
            curve = readIntBlock(0, 2498, 6 << 3, (int[])null);
        }

        // Every slot is set to -1. Only the birth time at offset 4 is tested, and -1 there marks a
        // particle that was never spawned.
        for (int i = 0; i < 3000; i++){
            particles[i] = -1;
        }

        stageIndex = num;
        showMessage(strings[48 + num]);

        particleTimer = dragDistance = particleHead = 0;
    }

    private static void showMessage(String msg){
        // The horizon is 80 plus the remainder of 160 over the line height. Several methods repeat
        // this expression, so they must stay in step.
        int top = 80 + 160 % lineHeight(0);
        layoutBox(0, msg, 0, top + lineHeight(0), 128, 160 - top - lineHeight(0) - lineHeight(0), 9, 0, 8, true);
    }
    
    /**
     * col is fixed point with 10 fractional bits. col >> 10 picks the curve step and col & 1023 is
     * the progress toward the next step.
     */
    private static void placeBall(int col){
        if ((col >> 10) + 1 < 7){
            int remaining = 1024 - col;
            particleTimer += frameDelta;
            dragDistance += frameDelta;
            // Particles advance in fixed 30-unit ticks of frameDelta, so their motion does not
            // depend on frame rate. Leftover time carries over to the next frame.
            while (particleTimer >= 30){
                // Particles spawn only while a transition is under way, that is, when col is not a
                // whole step.
                if ((remaining & 1023) != 0){
                    for (int j = 0; j < 10; j++){
                        // Positions keep 10 fractional bits. For example, a fraction of 512 gives
                        // 512 << 7 = 65536, which is pixel 64, the middle of the 128-wide screen.
                        int px = (remaining & 1023) << 7;
                        int py = 80 + 160 % lineHeight(0) - randomPositive() % 66 << 10;
                        int vx = 400 + randomPositive() % 800;
                        int vy = - 15 + randomPositive() % 1280;
                        particles[particleHead * 6] = px;
                        particles[particleHead * 6 + 1] = py;
                        particles[particleHead * 6 + 2] = vx;
                        particles[particleHead * 6 + 3] = vy;
                        particles[particleHead * 6 + 4] = animTime;
                        particles[particleHead * 6 + 5] = 125 + randomPositive() % 500;
                        // The pool holds 500 particles of six ints each. When it is full, the
                        // oldest slot is overwritten.
                        particleHead = (particleHead + 1) % 500;
                    }
                }

                for (int k = 0; k < 3000; k += 6){
                    // This adds a constant 32 to the y speed on every tick.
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
        // to is capped at 5, so the colour blend never reads past the sixth pair of curve entries.
        if (to > 5){
            to = 5;
        }
        int topColor = blendColor(curve[from << 1], curve[to << 1], (col & 1023) >> 2);
        int bottomColor = blendColor(curve[(from << 1) + 1], curve[(to << 1) + 1], (col & 1023) >> 2);

        fillGradient(0, 0, 128, 80 + 160 % lineHeight(0), topColor, bottomColor, 32);

        if ((col & 1023) == 0){
            drawCommands(0, col >> 10, 64, 80 + 160 % lineHeight(0), 1024, 0);
        } else{
            int current = (col >> 10) > 6 ? 6 : (col >> 10);
            int next = ((col >> 10) + 1 > 6) ? 6 : ((col >> 10) + 1);
            // The split point is the pixel column where the current scene ends and the next
            // begins. For example, col = 1280 gives (1024 - 1280) & 1023 = 768, and 768 << 7 >> 10
            // = 96, so columns 0 to 95 show step 1 and the rest show step 2.
            setClipRect(0, 0, (1024 - col & 1023) << 7 >> 10, 160);
            drawCommands(0, current, 64, 80 + 160 % lineHeight(0), 1024, 0);
            setClipRect((1024 - col & 1023) << 7 >> 10, 0, 128, 160);
            drawCommands(0, next, 64, 80 + 160 % lineHeight(0), 1024, 0);
        }
        
        setClipRect(0, 0, 128, 160);

        for (int p = 0; p < 3000; p += 6){
            if (particles[p + 4] != - 1){
                int age = animTime - particles[p + 4];
                if (age < particles[p + 5]){
                    // An age of 0 is raised to 1 before the frame is picked.
                    if (age == 0){
                        age = 1;
                    }

                    // Age is scaled onto animation frames 0 to 2 over the particle's lifetime.
                    int frame = age * 3 / particles[p + 5];
                    if (frame >= 3){
                        frame = 2;
                    }

                    drawFrame(frame + 4, particles[p] >> 10, particles[p + 1] >> 10, 3, 0);
                }
            }
        }

        if (col < 512){
            // For col between 0 and 511, spread falls linearly from 1024 to 0.
            int spread = 1024 - (col << 1) << 10 >> 10;
            // At col 0, spread stays 0 until dragDistance reaches 512. It then ramps up to 1024
            // over the next 512.
            if (col == 0 && dragDistance < 512){
                spread = 0;
            } else if (col == 0 && dragDistance >= 512 && dragDistance < 1024){
                spread = dragDistance - 512 << 1 << 10 >> 10;
            }

            for (int i = 0; i < 150; i++){
                // The triangle coordinates use 8 fractional bits. The fixed hash seeds give each
                // of the 150 shapes the same base position on every frame.
                int baseX = (hashSeed(i + 238) >> 1) % 128 << 8;
                // The modulo 40960 wraps y over 160 pixels, and the -10240 offset starts the wrap
                // 40 pixels above the screen.
                int baseY = -10240 + (((hashSeed(i + 54389) >> 1) + (dragDistance >> 5) << 8)
                        + (sineTable[(dragDistance >> 4) + (hashSeed(i + 487) >> 1) & 0x1FF] << 2)) % 40960;
                int x1 = baseX + (sineTable[(animTime >> 3) + i & 0x1FF] * (spread * 320 >> 8) >> 10);
                int y1 = baseY + (sineTable[(animTime >> 2) + i * 3 & 0x1FF] * (spread * 320 >> 8) >> 10);
                int x2 = baseX + (sineTable[(animTime >> 2) + i * 7 + 35 & 0x1FF] * (spread * 320 >> 8) >> 10);
                int y2 = baseY - (sineTable[(animTime >> 2) + i * 6 + 197 & 0x1FF] * (spread * 320 >> 8) >> 10);
                int x3 = baseX + (sineTable[(animTime >> 3) + i * 31 + 124 & 0x1FF] * (spread * 320 >> 8) >> 10);
                int y3 = baseY + (sineTable[(animTime >> 3) + i * 69 + 230 & 0x1FF] * (spread * 320 >> 8) >> 10);
                // The colour is at least 0x7FFFFF, so it always falls in the upper half of the
                // 24-bit range.
                graphics.setColor((hashSeed(i + 342) >> 1) % 8388607 + 8388607);
                // fillTriangle takes ARGB, so the alpha byte is forced to opaque.
                DirectUtils.getDirectGraphics(graphics).fillTriangle(x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8, x3 >> 8, y3 >> 8,
                        graphics.getColor() & 0xFFFFFF | 0xFF000000);
            }
        }

        int groundY = 80 + 160 % lineHeight(0);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, groundY, 128, 160 - groundY);
        for (int rowY = groundY; rowY < 160; rowY += 7){
            drawFrame(17, 0, rowY, 20, 0);
        }
        graphics.setColor(0xABD3DD);
        for (int lineY = drawY; lineY < 160; lineY += lineHeight(0)){
            graphics.fillRect(9, lineY, 128, 1);
        }
        graphics.setColor(0x1E52A6);
        drawShadowedText(0, new StringBuffer().append(strings[43]).append(" ").append(stageIndex + 1).toString(), 64, drawY - lineHeight(0), 17);
        graphics.setColor(0x3B3E43);
        drawLines(cursorLeft, cursorY2, cursorWidth, currentLine);
        graphics.setColor(0xFFFFFF);
        drawScrollArrows(currentLine > 0, currentLine < lastLine - 1);
        dirty = false;

        drawSoftKeys(47, bonusReady ? - 1 : 7);
    }

    private static void collectSprites(){
        int cell = dragLimit;
        int objectIndex = 0;
        collectedCount = 0;
        int next;
        // each step reads the cell found by the previous step
        for (; (next = skipRun(backgroundId, cell)) != -1; cell = next){
            int ref = advanceIndex(backgroundId, 0, cell, 2);
            int shapeId;
            int slot;
            // Only shapes listed in entryTable get a bounds slot. That slot is the entry's
            // position in the table.
            if ((slot = indexOf(shapeId = tiles[ref >> 24][ref & 0xFFFFFF] >> 3)) != -1){
                short posX = tiles[advanceIndex(backgroundId, 0, cell, 0) >> 24][advanceIndex(backgroundId, 0, cell, 0) & 0xFFFFFF];
                short posY = tiles[advanceIndex(backgroundId, 0, cell, 1) >> 24][advanceIndex(backgroundId, 0, cell, 1) & 0xFFFFFF];
                int width = spriteWidth(shapeId);
                int height = spriteHeight(shapeId);
                // Bounds are centred on the stored position and expressed relative to the cell
                // origin. findSpriteAt subtracts the same origin from screen coordinates before
                // comparing.
                bounds[slot * 5] = -getCellWidth(backgroundId) + posX - width / 2;
                bounds[slot * 5 + 1] = -getCellHeight(backgroundId) + posY - height / 2;
                bounds[slot * 5 + 2] = -getCellWidth(backgroundId) + posX + width / 2;
                bounds[slot * 5 + 3] = -getCellHeight(backgroundId) + posY + height / 2;
                bounds[slot * 5 + 4] = shapeId;
                // Non-zero values are appended to pool for pickPoolItem to draw from later.
                if (lookupValue(shapeId) != 0){
                    int value = lookupValue(shapeId);
                    pool[pendingAction++] = value;
                    collectedCount++;
                }
            }
        }
    }

    private static int findSpriteAt(int itemType, int screenX, int screenY){
        int cursorX = screenX - getCellWidth(backgroundId);
        int cursorY = screenY - getCellHeight(backgroundId);
        // Only the first objectCount slots are scanned, and the first matching box wins.
        for (int i0 = 0; i0 < 5 * objectCount; i0 += 5){
            if (bounds[i0 + 4] != - 1 && cursorX >= bounds[i0] && cursorX <= bounds[i0 + 2]
                    && cursorY >= bounds[i0 + 1] && cursorY <= bounds[i0 + 3]
                    && lookupValue(bounds[i0 + 4]) == itemType){
                hitX = bounds[i0];
                hitY = bounds[i0 + 1];
                int shapeIndex = bounds[i0 + 4];
                // The slot is marked taken so the same object cannot be hit twice before
                // refreshSprites rebuilds the bounds.
                bounds[i0 + 4] = -1;
                return shapeIndex;
            }
        }
        
        return -1;
    }

    private static void markSprite(int shapeIndex){
        int cell = dragLimit;
        while ((cell = skipRun(backgroundId, cell)) != -1){
            int ref = advanceIndex(backgroundId, 0, cell, 2);
            if (tiles[ref >> 24][ref & 0xFFFFFF] >> 3 == shapeIndex){
                // Bit 0x4000 flags the cell. refreshSprites clears it on every cell before
                // rebuilding the bounds.
                tiles[backgroundId >>> 13][cell] |= 0x4000;
                return;
            }
        }
    }

    private static void refreshSprites(){
        int cell = dragLimit;
        while ((cell = skipRun(backgroundId, cell)) != - 1){
            tiles[backgroundId >>> 13][cell] &= 0xBFFF;
        }
        collectSprites();
    }

    private static void resetScores(){
        for (int i = 0; i < 5; i++){
            loadRankings(i);
            // Each of the five tables contributes only its top entry.
            labels[i] = names[0];
            topTimes[i] = rankTimes[0];
        }
    }

    private static void showHighScores(int diff){
        loadRankings(diff);
        StringBuffer buffer = new StringBuffer();

        for (int rank = 0; rank < 10; rank++){
            buffer.append('\u0018');
            buffer.append(new StringBuffer().append("\u0014").append(rank + 1).append(". ").toString());
            buffer.append(names[rank]);
            buffer.append('\u0015');
            // Rank times are stored negated, so they are negated back for display. The same
            // applies in setScreen.
            buffer.append(formatTime(- rankTimes[rank]));
            buffer.append('\u0018');
            buffer.append("\n");
        }

        layoutBox(0, buffer.toString(), 9, (screenMode == 5 ? 23 : 34) + lineHeight(0), 115,
                159 - lineHeight(0) - (screenMode == 5 ? 23 : 34) - lineHeight(0), 0, 0, 8, true);
    }

    /**
     * This removes a random entry and shifts the rest down to keep the list packed. It returns -1
     * when the pool is empty.
     */
    private static int pickPoolItem(){
        if (pendingAction == 0){
            return -1;
        } else{
            int rnd = randomPositive() % pendingAction;
            int picked = pool[rnd];
            for (int i = rnd; i < pendingAction - 1; i++){
                pool[i] = pool[i + 1];
            }

            pendingAction--;
            return picked;
        }
    }

    /**
     * entryTable is scanned in triples and the first matching shape id wins. The result is -1 when
     * the shape is absent.
     */
    private static int lookupValue(int shapeIndex){
        
        for (int i0 = 0; i0 < entryTable.length; i0 += 3){
            if (entryTable[i0] == shapeIndex){
                int j = entryTable[i0 + 2];
                return j;
                }
        }

        return -1;
    }

    private static int indexOf(int shapeIndex){
        
        for (int i0 = 0; i0 < entryTable.length; i0 += 3){
            if (entryTable[i0] == shapeIndex){
                int j = i0 / 3;
                return j;
                }
        }

        return -1;
    }

    private static void pickSlot(){
        
        for (int i = 0; i < 1; i++){
            hitTargets[i] = pickPoolItem();
        }
       }

    /**
     * This matches on the value column rather than the shape id, and returns the string offset of
     * the first entry with that value.
     */
    private static int reverseLookup(int slot){
        int target = hitTargets[slot];
        for (int i = 0; i < entryTable.length; i += 3){
            if (entryTable[i + 2] == target){
                int offset = entryTable[i + 1];
                return offset;
            }
        }
        
        return -1;
    }

    private static int countActiveSlots(){
        int count = 0;
        for (int i = 0; i < 1; i++){
            if (hitTargets[i] != - 1){
                count++;
            }
        }

        return count;
    }
    
    private static void resetState(){
        gameState2 = 0;
        nextMode = -1;
        actionMode = 1;
        attempt = 0;
        cameraY = 0;
        animProgress = 0;
        cols = 3;
        bodyText = null;
    }

    /**
     * nextMode keeps the screen being left. The check against 0 below therefore means arriving
     * straight from the screen set by resetState.
     */
    private static void setScreen(int screen){
        nextMode = gameState2;
        gameState2 = screen;
        animProgress = 0;
        bodyText = null;
        // For example, a line height of 12 gives textTop = (16 << 1) + 12 = 44 and textHeight =
        // 160 - 64 - 12 + 8 = 92.
        int textTop = ((lineHeight(0) < 8 ? 8 : lineHeight(0)) + 4 << 1) + lineHeight(0);
        int textHeight = 160 - ((lineHeight(0) < 8 ? 8 : lineHeight(0)) + 4 << 2) - lineHeight(0) + 8;
        String message = "";
        if (screen == 1){
            if (actionMode == 1){
                if (levelIndex == 0 && nextMode == 0){
                    message = strings[75];
                    titleText = strings[74];
                } else{
                    // The limit shrinks by 30000 for every five levels, so level 7 allows 270000.
                    // The attempt allowance is 5 plus the level below level 5, and 10 from level 5
                    // on.
                    message = replaceArg(replaceArg(strings[77], formatTime(300000 - levelIndex / 5 * 30000), 1),
                            new StringBuffer().append("").append(levelIndex < 5 ? 5 + levelIndex : 10).toString(), 2);
                    titleText = replaceArg(replaceArg(strings[76], strings[32 + levelIndex % 5], 1),
                            new StringBuffer().append("").append(levelIndex / 5 + 1).toString(), 2);
                    bodyText = strings[37 + stageNameIndex(levelIndex / 5, levelIndex % 5)];
                }
            } else{
                message = strings[78];
                loadRankings(levelIndex);
                titleText = strings[37 + recordData[7]];
                bodyText = replaceArg(strings[79], new StringBuffer().append("").append(formatTime(- rankTimes[0])).toString(), 1);
                releaseScores();
            }
        }

        if (actionMode == 1 && screen == 3){
            stopMusic();
            // This branch is taken when cameraY is under the level limit or the attempt allowance
            // is used up. Otherwise the alternate message is shown.
            if (cameraY < 300000 - levelIndex / 5 * 30000 || attempt >= (levelIndex < 5 ? 5 + levelIndex : 10)){
                String attemptText = replaceArg(strings[80], new StringBuffer().append("").append(attempt).toString(), 1);
                // The rating tier starts at 1 and indexes three parallel ranges: messages, titles
                // and sounds.
                message = replaceArg(attemptText, strings[81 + getRatingTier(levelIndex, attempt) - 1], 2);
                titleText = strings[92 + getRatingTier(levelIndex, attempt) - 1];
                if (levelIndex < 24){
                    pending = 7;
                }
                // The rating is saved only when it improves, so replaying a level never lowers it.
                if (levelRatings[levelIndex] < getRatingTier(levelIndex, attempt)){
                    levelRatings[levelIndex] = (byte) getRatingTier(levelIndex, attempt);
                    saveRecords();
                }
                if (levelIndex == headerLength() - 1 && headerLength() % 5 == 0 && headerLength() > 1){
                    pending = 8;
                    bonusReady = true;
                }
                playSound(2 + getRatingTier(levelIndex, attempt) - 1, 128, 1);
            } else{
                message = strings[84];
                titleText = strings[95];
            }
        }

        if (actionMode == 2 && screen == 3){
            titleText = strings[85];
            String timeText = replaceArg(strings[86], formatTime(cameraY), 1);
            // The time is negated to match the stored ranking order. A negative result means no
            // place was earned.
            lastRank = choice = getRankPosition(levelIndex, - cameraY);
            if (choice > - 1){
                message = replaceArg(timeText, strings[87], 2);
                stopMusic();
            } else{
                message = replaceArg(timeText, strings[88], 2);
                stopMusic();
            }

            pending = 5;
        }

        // Screens 2 and 5 do not use the message box. Screen 6 shows the text passed to
        // showPrompt.
        if (screen == 5 || screen == 2){
            lastCell = 0;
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
        setScreen(6);
    }
    
    private static int clampScroll(){
        int offset;
        // viewY has 10 fractional bits. The result is clamped to the range -72 to 200.
        if ((offset = (viewY >> 10) - 136) > 200){
            offset = 200;
        }
        if (offset < -72){
            offset = -72;
        }
        return offset;
    }
}
