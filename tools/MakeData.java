import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the game's resource files (i, l, p, g0..g8, s, k0..k2, b0) in the layouts that
 * GameScreen reads (see shared DATA.md). The strings come from strings.txt; the menus, levels,
 * scenes, images and sounds are the lists below. Run by the build:
 * java tools/MakeData.java src/main/data target/classes
 */
public class MakeData {
    // ---- key table: each entry is a MIDP key code + 20 (see GameScreen.keyPressed)
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    /**
     * These are copied to cs[0..32]. An entry past 33 would be overwritten by the string group
     * starts at cs[33]. The + 20 keeps every value positive: RSK -7 becomes 13.
     */
    static final int[] KEYS = {
        UP, '2', DOWN, '8', LEFT, '4', RIGHT, '6',      // 0..7 steering (131072..131078)
        '1', '3', '7', '9',                             // 8..11 the diagonals (single ids 69..77)
        FIRE, '5',                                      // 12, 13 find (131084)
        UP, '2', DOWN, '8',                             // 14..17 up and down in lists
        FIRE, '5', LSK, '#',                            // 18..21 confirm (262162)
        RSK, '*',                                       // 22, 23 in-game menu (131094)
        FIRE, '5', LSK, RSK, '0',                       // 24..28 leave the intro (327704)
        RIGHT, '6', LEFT, '4',                          // 29..32 right and left on option rows
    };

    // ---- screens: {mode, title, then item ids (modes 0, 5), or kind and value (mode 1)}
    static final Map<Integer, int[]> SCREENS = new LinkedHashMap<>();
    static {
        // Each record goes to cs[573 + off] and its start to cs[645 + screen]. A screen number
        // above 12 would run into the items at cs[658], and all records together may take at most
        // 72 shorts.
        SCREENS.put(0, new int[] {0, 105, 0, 1, 2, 3, 4, -1, 6, 5, -1}); // main menu; 17 goes in
        SCREENS.put(1, new int[] {0, 13, 8, 10, 11, 7});                // options
        SCREENS.put(2, new int[] {0, 22, 12, 3, 4, 13});                // in-game menu
        SCREENS.put(3, new int[] {1, 14, 1, 23});                       // help page (+ strings[60])
        SCREENS.put(4, new int[] {1, 103, 1, 106});                     // about page
        SCREENS.put(5, new int[] {2, 102});                             // high scores
        SCREENS.put(7, new int[] {5, 101, 18, 19, 20, 21, 22});         // levels of a world
        SCREENS.put(8, new int[] {2, 43});                              // world complete
        SCREENS.put(9, new int[] {5, 63, 24, 25, 26, 27, 28});          // time attack courses
    }

    // ---- items 0..31: {type, value, state, label}
    static final int[][] ITEMS = new int[32][];
    static {
        // Stored at cs[658 + 4k]; 32 items of 4 shorts fill cs up to its last index, 785.
        ITEMS[0] = new int[] {1, 7, 0, 101};   // play: the levels of a world
        ITEMS[1] = new int[] {1, 9, 0, 63};    // time attack
        ITEMS[2] = new int[] {1, 5, 0, 102};   // high scores
        ITEMS[3] = new int[] {1, 1, 0, 13};    // options
        ITEMS[4] = new int[] {1, 3, 0, 14};    // help
        ITEMS[5] = new int[] {2, 1, 0, 9};     // exit, asks first
        ITEMS[6] = new int[] {1, 4, 0, 103};   // about
        ITEMS[7] = new int[] {2, 1, 0, 21};    // reset high scores, asks first
        ITEMS[8] = new int[] {5, 0, 0, 15};    // sound with its volume bar
        ITEMS[9] = new int[] {2, 1, 2, 100};   // turn sound on, asked at the start
        ITEMS[10] = new int[] {4, 1, 0, 16};   // vibration
        ITEMS[11] = new int[] {4, 2, 0, 17};   // lights
        ITEMS[12] = new int[] {3, 0, 0, 18};   // resume the level
        ITEMS[13] = new int[] {3, 1, 0, 19};   // leave the level, asks first
        ITEMS[14] = new int[] {2, 0, 2, 7};    // back
        ITEMS[15] = new int[] {2, 0, 2, 3};    // yes
        ITEMS[16] = new int[] {2, 0, 2, 4};    // no
        ITEMS[17] = new int[] {2, 0, 0, 104};  // more games
        for (int k = 0; k < 5; k++) {
            ITEMS[18 + k] = new int[] {3, 0, 0, 32 + k};  // the levels of the shown world
            ITEMS[24 + k] = new int[] {3, 0, 0, 107 + k}; // time attack courses
        }
        // Unused items still get a record, so every item slot in cs is written.
        for (int k = 0; k < 32; k++)
            if (ITEMS[k] == null)
                ITEMS[k] = new int[] {0, 0, 2, 0};
    }

    // ---- palette 0 (RGB888, stored as RGB565); entry 0 is transparent
    static final int[] COLOURS = {
        0x000000, 0x000000, 0xFFFFFF, 0xD02020, 0x20A040, 0x2050D0, 0xF0E020, 0x20D0D0, 0xD020D0,
        0xF08020, 0x8030C0, 0x108080, 0xF080B0, 0x805020, 0x90E020, 0x203080, 0x808020, 0x909090,
        0xF0C000, 0xC0C0C0, 0xB06020, 0xABD3DD, 0xDCEDF1, 0x3B3E43, 0x1E52A6, 0x80C0FF,
        0x40A0E0,
    };
    static final int BLACK = 1, WHITE = 2, RED = 3, GREEN = 4, BLUE = 5, YELLOW = 6, CYAN = 7,
            MAGENTA = 8, ORANGE = 9, PURPLE = 10, TEAL = 11, PINK = 12, BROWN = 13, LIME = 14,
            NAVY = 15, OLIVE = 16, GREY = 17, GOLD = 18, SILVER = 19, BRONZE = 20,
            PALE = 21, PALER = 22, INK = 23, ROYAL = 24, SKY = 25, SEA = 26;
    static final int[][] WORLD_COLOURS = {
        {RED, GREEN, BLUE}, {YELLOW, CYAN, MAGENTA}, {ORANGE, PURPLE, TEAL}, {PINK, BROWN, LIME},
        {NAVY, OLIVE, GREY},
    };

    /** One frame: its image group, size, shape, colour and transform variants. */
    static class Frame {
        int group, w, h, colour, frame;
        String shape;
        int[] variants = {};
        int glyph = -1;
    }

    /**
     * Insertion order fixes the slot order within a group. A later frame() with the same number
     * replaces the value but keeps the first position.
     */
    static final Map<Integer, Frame> FRAMES = new LinkedHashMap<>();

    static Frame frame(int frame, int group, int w, int h, String shape, int colour, int... variants) {
        Frame f = new Frame();
        f.frame = frame;
        f.group = group;
        f.w = w;
        f.h = h;
        f.shape = shape;
        f.colour = colour;
        f.variants = variants;
        FRAMES.put(frame, f);
        return f;
    }

    static {
        // group 0: drawn in every phase
        frame(4, 0, 2, 2, "rect", YELLOW);
        frame(5, 0, 3, 3, "rect", ORANGE);
        frame(6, 0, 5, 5, "diamond", WHITE);
        frame(12, 0, 9, 9, "circle", GREY);
        frame(13, 0, 9, 9, "circle", BRONZE);
        frame(14, 0, 9, 9, "circle", SILVER);
        frame(15, 0, 9, 9, "circle", GOLD);
        frame(17, 0, 7, 7, "margin", PALE);
        frame(19, 0, 16, 16, "circle", SKY);
        frame(20, 0, 16, 16, "diamond", SEA);
        frame(21, 0, 6, 6, "left", ROYAL);
        // group 1: the intro
        for (int k = 40; k <= 88; k++)
            frame(k, 1, 4, 4, k % 3 == 0 ? "circle" : "rect", 3 + k % 16);
        // Replaces frame 75 from the loop above, keeping that frame's place in the slot order.
        frame(75, 1, 12, 12, "star", GOLD);
        frame(90, 1, 60, 30, "frame", ROYAL);
        frame(91, 1, 60, 30, "rect", SKY);
        frame(92, 1, 16, 16, "star", RED);
        // group 2: the menus
        frame(0, 2, 64, 24, "frame", ROYAL);
        frame(2, 2, 3, 12, "rect", ROYAL, 4);
        frame(3, 2, 3, 12, "rect", WHITE);
        frame(11, 2, 9, 9, "cross", GREY);
        frame(18, 2, 5, 7, "right", WHITE, 4);
        for (int k = 0; k < 5; k++) {
            frame(104 + k, 2, 16, 16, "circle", WORLD_COLOURS[k][0]);
            frame(109 + k, 2, 16, 16, "circle", GREY);
        }
        frame(114, 2, 3, 3, "rect", PALE, 1, 2, 3);
        frame(115, 2, 40, 16, "frame", ORANGE);
        // group 3: a level
        frame(7, 3, 15, 15, "rect", PALER);
        frame(8, 3, 3, 3, "rect", PALE, 4);
        frame(9, 3, 3, 3, "rect", ROYAL, 4);
        frame(10, 3, 7, 7, "ring", GREY);
        frame(16, 3, 9, 9, "cross", RED);
        frame(116, 3, 11, 11, "grid", INK);
        frame(117, 3, 3, 3, "rect", RED);
        frame(118, 3, 20, 16, "rect", SEA);
        for (int k = 0; k < 10; k++)
            frame(119 + k, 3, 10, 10, k % 2 == 0 ? "diamond" : "circle", 3 + k);
        // Frames 129..138 are the digits 0..9, 139 is ':' and 140 is '/'.
        for (int k = 0; k < 10; k++)
            frame(129 + k, 3, 5, 7, "glyph", WHITE).glyph = k;
        frame(139, 3, 2, 7, "glyph", WHITE).glyph = 10;
        frame(140, 3, 4, 7, "glyph", WHITE).glyph = 11;
        frame(141, 3, 5, 7, "diamond", GOLD);
        frame(142, 3, 15, 15, "crosshair", WHITE);
        frame(143, 3, 15, 15, "crosshair", YELLOW);
        frame(144, 3, 15, 15, "crosshair", RED);
        // groups 4..8: the objects of world 0..4; object j of world w is frame 160 + 16w + j
        String[] shapes = {"rect", "circle", "triangle", "diamond", "bar"};
        // Each of world w's 15 objects is 14..22 pixels (bars are 8 high), with one colour for
        // every five objects. Frame 160 + 16w + 15 is the gold star, kind 0 in b0.
        for (int w = 0; w < 5; w++) {
            for (int j = 0; j < 15; j++) {
                int size = 14 + (j % 5) * 2;
                frame(160 + 16 * w + j, 4 + w, size, shapes[j % 5].equals("bar") ? 8 : size,
                        shapes[j % 5], WORLD_COLOURS[w][j / 5]);
            }
            frame(160 + 16 * w + 15, 4 + w, 15, 15, "star", GOLD);
        }
    }

    // ---- 3 x 5 digit glyphs, then ':' and '/'
    static final String[] GLYPHS = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111",
        "101101111001001", "111100111001111", "111100111101111", "111001001001001",
        "111101111101111", "111101111001111",
    };

    /**
     * True where pixel (x, y) takes the frame's colour. cx and cy are the centre in pixel
     * coordinates, so shapes stay symmetric at odd and even sizes.
     */
    static boolean inShape(Frame f, int x, int y) {
        int w = f.w, h = f.h;
        double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0;
        switch (f.shape) {
        case "rect": case "bar": return true;
        case "circle": return sq((x - cx) / (w / 2.0)) + sq((y - cy) / (h / 2.0)) <= 1.0;
        case "ring": { double d = sq((x - cx) / (w / 2.0)) + sq((y - cy) / (h / 2.0)); return d <= 1.0 && d >= 0.35; }
        case "diamond": return Math.abs(x - cx) / (w / 2.0) + Math.abs(y - cy) / (h / 2.0) <= 1.0;
        // Widens by w / 2h per row, from a point at the top to the full width on the last row.
        case "triangle": return Math.abs(x - cx) <= (y + 1) * w / (2.0 * h);
        case "right": return x <= (h / 2 - Math.abs(y - h / 2)) * w * 2 / h;
        // Mirror of "right" across the frame's width.
        case "left": return w - 1 - x <= (h / 2 - Math.abs(y - h / 2)) * w * 2 / h;
        case "cross": return Math.abs(x - y) <= 1 || Math.abs(x + y - (w - 1)) <= 1;
        // A plus through the centre, left empty where |dx| + |dy| <= 2.
        case "crosshair": return (Math.abs(x - cx) < 1 || Math.abs(y - cy) < 1) && Math.abs(x - cx) + Math.abs(y - cy) > 2;
        // A two-pixel border with diagonal hatching, two of every six diagonals.
        case "frame": return x < 2 || y < 2 || x >= w - 2 || y >= h - 2 || (x + y) % 6 < 2;
        case "margin": return x == 0 || y == 0;
        // Leaves the columns and rows where x or y % 4 == 1 transparent.
        case "grid": return x % 4 == 1 || y % 4 == 1 ? false : true;
        case "star": {
            double a = Math.atan2(y - cy, x - cx), r = Math.hypot((x - cx) / (w / 2.0), (y - cy) / (h / 2.0));
            // |cos(2.5a)| peaks five times around the circle, so the outline has five points
            // between radius 0.55 and 1.
            return r <= 0.55 + 0.45 * Math.abs(Math.cos(2.5 * a));
        }
        case "glyph": {
            // The digit patterns sit one pixel in from the top left of the 5 x 7 plate.
            if (f.glyph == 10) return y == 2 || y == 5;
            if (f.glyph == 11) return x == 3 - (y * 4 / 7);
            int gx = x - 1, gy = y - 1;
            if (gx < 0 || gy < 0 || gx > 2 || gy > 4) return false;
            return GLYPHS[f.glyph].charAt(gy * 3 + gx) == '1';
        }
        default: throw new IllegalArgumentException(f.shape);
        }
    }

    static double sq(double v) {
        return v * v;
    }

    /**
     * One palette index per pixel, row by row; index 0 is transparent.
     */
    static byte[] pixels(Frame f) {
        byte[] p = new byte[f.w * f.h];
        for (int y = 0; y < f.h; y++)
            for (int x = 0; x < f.w; x++) {
                int c = 0;
                if (inShape(f, x, y))
                    c = f.colour;
                else if (f.shape.equals("glyph"))
                    c = BLACK; // digits are white on a dark plate, so they read on any background
                p[y * f.w + x] = (byte) c;
            }
        return p;
    }

    /**
     * Keeps the top 5, 6 and 5 bits of red, green and blue: 0xD02020 gives 0xD104.
     */
    static int rgb565(int rgb) {
        return (rgb >> 8 & 0xF800) | (rgb >> 5 & 0x7E0) | (rgb >> 3 & 0x1F);
    }

    // ---- levels: 25 scenes of 400 x 300; the objects of world w are frames 160 + 16w + 0..15
    static final int[][] WORLD_SCENERY = {
        {0x80C8F0, 0x50A040, 0x308030, 0xC08040}, // garden: sky, lawn, hedge, path
        {0xF0E8D0, 0xB08050, 0x806040, 0xE0E0E0}, // kitchen
        {0x90D8F8, 0xF0D890, 0x3080C0, 0xE0C070}, // beach
        {0x907050, 0x604030, 0x403020, 0xA08060}, // attic
        {0x101030, 0x202050, 0x303070, 0x606090}, // space
    };

    static byte[] intsToBytes(int[] v) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int x : v)
            d.writeInt(x);
        return b.toByteArray();
    }

    /** Appends one level's scene to k1 and returns the position of the command just before its
     * first object command (the last stripe): the game walks the objects from the command after it. */
    static int level(List<Integer> k, int level) {
        // rect() writes 0x0105 then x, y, colour, w and h, six words in all. An object is 0x0003
        // then x, y and frame << 3, and 0 ends the level.
        int world = level / 5, n = level % 5;
        int[] c = WORLD_SCENERY[world];
        k.add(1); k.add(200); k.add(150); k.add(400); k.add(300);
        rect(k, 0, 0, 400, 150, c[0]);
        rect(k, 0, 150, 400, 150, c[1]);
        for (int s = 0; s < 6; s++) // larger patches that the objects lie on
            rect(k, 10 + s * 60, 40 + (s * 37 + n * 23) % 180, 40 + (s * 13 + n * 7) % 30, 50, c[2 + s % 2]);
        for (int s = 0; s < 8; s++) // stripes across the scene
            rect(k, (s * 53 + n * 11) % 380, 0, 4, 300, c[3]);
        // An absolute index into k1, counting the 26-word directory in front of it.
        int levelStart = k.size() - 6; // the last stripe, a rect of 6 words
        // 16 objects on a 4 x 4 grid of 100 x 75 cells, shuffled and moved a little per level
        for (int j = 0; j < 16; j++) {
            // 7 and 16 share no factor, so cellNo runs through every cell once as j goes from 0 to
            // 15.
            int cellNo = (j * 7 + n * 5) % 16;
            // The cell centre shifted by -20..20 in x and -15..15 in y. For n = 0, j = 0 this is
            // cell 0 at (30, 23).
            int x = 50 + (cellNo % 4) * 100 + ((j * 17 + n * 29) % 41) - 20;
            int y = 38 + (cellNo / 4) * 75 + ((j * 23 + n * 13) % 31) - 15;
            k.add(0x0003); k.add(x); k.add(y); k.add((160 + 16 * world + j) << 3);
        }
        k.add(0);
        return levelStart;
    }

    static void rect(List<Integer> k, int x, int y, int w, int h, int rgb) {
        k.add(0x0105); k.add(x); k.add(y); k.add(rgb565(rgb)); k.add(w); k.add(h);
    }

    /**
     * Pads with zeros to the fixed length; data that is too long throws rather than being cut.
     */
    static byte[] shorts(List<Integer> v, int length) throws IOException {
        if (v.size() > length)
            throw new IllegalStateException("scene data too long: " + v.size() + " > " + length);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int i = 0; i < length; i++)
            d.writeShort(i < v.size() ? v.get(i) : 0);
        return b.toByteArray();
    }

    // ---- sounds: seven short MIDI files (0 intro, 1 menus, 2..6 the music of object sets 4..8)
    static final int[][] TUNES = {
        {60, 64, 67, 72, 67, 64, 60, 67}, {67, 65, 64, 62, 60, 62, 64, 60}, {72, 76, 79, 84},
        {60, 62, 64, 65, 67, 69, 71, 72}, {55, 59, 62, 67, 62, 59}, {64, 64, 65, 67, 67, 65, 64, 62},
        {48, 55, 52, 60, 55, 64},
    };

    /**
     * Format 0, one track, 96 ticks per quarter note. The tempo of 500000 µs per quarter is 120
     * bpm, so each note lasts 500 ms, as hit[11 + k] assumes.
     */
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // 120 bpm
        t.write(new byte[] {0, (byte) 0xC0, 11});
        for (int note : notes) {
            t.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
            // 0x60 fits in one variable-length byte; a delta of 128 ticks or more needs more
            // bytes.
            t.write(new byte[] {0x60, (byte) 0x80, (byte) note, 0}); // a quarter of 96 ticks
        }
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(t.size());
        d.write(t.toByteArray());
        return b.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        File in = new File(args[0]), out = new File(args[1]);
        out.mkdirs();
        // cs layout: 0..32 keys, 33..37 string group starts, 38..46 first slot of each image
        // group, 47 slot count, 48 + frame each frame's slot, 560..572 sounds, 573..644 screen
        // records, 645..657 their offsets, 658..785 items.
        short[] cs = new short[786];
        // hit: 0..3 byte offset of each string group in l; for each sound in s, 4..10 its offset,
        // 11..17 its length in ms and 18..24 its size.
        int[] hit = new int[25];

        for (int k = 0; k < KEYS.length; k++)
            cs[k] = (short) (KEYS[k] + 20);

        // strings
        String[] strings = new String[405];
        int[] groups = null;
        // A line is either "groups" followed by tab-separated boundaries, or an index, a tab and
        // the text. A literal \n becomes a newline, and indices must be below 405.
        for (String line : Files.readAllLines(new File(in, "strings.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\t", 2);
            if (f[0].equals("groups")) {
                String[] g = f[1].split("\t");
                groups = new int[g.length];
                for (int k = 0; k < g.length; k++)
                    groups[k] = Integer.parseInt(g[k]);
            } else {
                strings[Integer.parseInt(f[0])] = f[1].replace("\\n", "\n");
            }
        }
        ByteArrayOutputStream l = new ByteArrayOutputStream();
        DataOutputStream ld = new DataOutputStream(l);
        // Group g covers strings groups[g] up to groups[g + 1], so the groups line needs at least
        // five numbers. An index with no text is written as "".
        for (int g = 0; g < 4; g++) {
            cs[33 + g] = (short) groups[g];
            hit[g] = l.size();
            for (int k = groups[g]; k < groups[g + 1]; k++)
                ld.writeUTF(strings[k] == null ? "" : strings[k]);
        }
        cs[37] = (short) groups[4];
        write(out, "l", l.toByteArray());

        // images: slots group by group, each frame followed by its transform variants
        int slot = 0;
        for (int g = 0; g < 9; g++) {
            cs[38 + g] = (short) slot;
            ByteArrayOutputStream gb = new ByteArrayOutputStream();
            DataOutputStream gd = new DataOutputStream(gb);
            for (Frame f : FRAMES.values()) {
                if (f.group != g)
                    continue;
                cs[48 + f.frame] = (short) slot;
                // A frame takes one slot plus one per transform variant, so frames 2 and 18 take
                // two slots.
                slot += 1 + f.variants.length;
                gd.writeShort(f.w);
                gd.writeShort(f.h);
                gd.writeByte(0); // palette 0
                gd.write(pixels(f));
                gd.writeByte(f.variants.length);
                for (int v : f.variants)
                    gd.writeByte(v);
            }
            write(out, "g" + g, gb.toByteArray());
        }
        cs[47] = (short) slot;
        if (slot > 521)
            throw new IllegalStateException("too many image slots: " + slot);
        ByteArrayOutputStream pb = new ByteArrayOutputStream();
        DataOutputStream pd = new DataOutputStream(pb);
        pd.writeByte(1);
        // The count is 27 but only entries 1..26 follow, because entry 0 is transparent.
        pd.writeByte(COLOURS.length);
        for (int k = 1; k < COLOURS.length; k++)
            pd.writeShort(rgb565(COLOURS[k]));
        write(out, "p", pb.toByteArray());

        // sounds: section 0 the intro (sound 0), 1 the menus (sound 1), 2 a level (sounds 2..6)
        byte[] types = new byte[7];
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        for (int k = 0; k < 7; k++) {
            byte[] m = midi(TUNES[k]);
            types[k] = 1;
            hit[4 + k] = sb.size();
            // For example, eight notes at 500 ms give 4000.
            hit[11 + k] = TUNES[k].length * 500;
            hit[18 + k] = m.length;
            cs[566 + k] = (short) k;
            sb.write(m);
        }
        write(out, "s", sb.toByteArray());
        // 1, 1, 5 and 0, 1, 2 match one intro sound, one menu sound and five level sounds starting
        // at index 2.
        cs[560] = 1; cs[561] = 1; cs[562] = 5;
        cs[563] = 0; cs[564] = 1; cs[565] = 2;

        // screens and items
        int off = 0;
        for (Map.Entry<Integer, int[]> e : SCREENS.entrySet()) {
            int[] r = e.getValue();
            cs[645 + e.getKey()] = (short) off;
            cs[573 + off++] = (short) r[0];
            cs[573 + off++] = (short) r[1];
            // Only modes 0 and 5 store an item count before the ids.
            if (r[0] == 0 || r[0] == 5)
                cs[573 + off++] = (short) (r.length - 2);
            for (int k = 2; k < r.length; k++)
                cs[573 + off++] = (short) r[k];
        }
        if (off > 72)
            throw new IllegalStateException("screen records too long: " + off);
        for (int k = 0; k < 32; k++)
            for (int f = 0; f < 4; f++)
                cs[658 + k * 4 + f] = (short) ITEMS[k][f];

        ByteArrayOutputStream ib = new ByteArrayOutputStream();
        DataOutputStream id = new DataOutputStream(ib);
        id.write(types);
        for (short v : cs)
            id.writeShort(v);
        for (int v : hit)
            id.writeInt(v);
        write(out, "i", ib.toByteArray());

        // k1: the 25 level scenes
        List<Integer> k1 = new ArrayList<>();
        k1.add(25);
        for (int k = 0; k < 25; k++)
            k1.add(0);
        int[] levelStart = new int[25];
        for (int k = 0; k < 25; k++) {
            // Word 1 + k holds level k's start; k1[0] is the level count.
            k1.set(1 + k, k1.size());
            levelStart[k] = level(k1, k);
        }
        // A level takes 166 words: a 5-word header, 16 rects of 6, 16 objects of 4 and the end 0.
        // The 25 levels plus the directory use 4176 of 6264.
        write(out, "k1", shorts(k1, 6264));

        // k0: the world-complete scene; each operand with a mask bit holds 7 values, one per
        // step, and step s shows 5 - s worlds complete
        List<Integer> k0 = new ArrayList<>();
        k0.add(1); k0.add(2);
        k0.add(7); k0.add(64); k0.add(80); k0.add(128); k0.add(80);
        for (int w = 0; w < 5; w++) {
            // Mask bit 2 marks the colour operand (of x, y, colour, w, h) as seven values.
            k0.add(0x0105); k0.add(1 << 2);
            k0.add(6 + w * 24); k0.add(44);
            // World w is coloured while s <= 4 - w: all five at step 0, only world 0 at step 4 and
            // none at steps 5 and 6.
            for (int s = 0; s < 7; s++)
                k0.add(rgb565(s <= 4 - w ? COLOURS[WORLD_COLOURS[w][0]] : 0x505050));
            k0.add(20); k0.add(20);
        }
        k0.add(0);
        write(out, "k0", shorts(k0, 2401));

        // k2: the main menu's corner scenes, drawn at (0, 160) and (128, 160)
        List<Integer> k2 = new ArrayList<>();
        k2.add(2); k2.add(0); k2.add(0);
        // Each offset is filled in once its scene's start is known.
        k2.set(1, k2.size());
        k2.add(1); k2.add(0); k2.add(22); k2.add(22); k2.add(22);
        rect(k2, 0, 12, 22, 10, 0x50A040);
        rect(k2, 4, 2, 6, 10, 0x308030);
        rect(k2, 14, 6, 5, 6, 0xD02020);
        k2.add(0);
        k2.set(2, k2.size());
        k2.add(1); k2.add(22); k2.add(22); k2.add(22); k2.add(22);
        rect(k2, 0, 12, 22, 10, 0x50A040);
        rect(k2, 10, 0, 8, 12, 0x2050D0);
        rect(k2, 2, 6, 5, 6, 0xF0E020);
        k2.add(0);
        write(out, "k2", shorts(k2, 75));

        // b0: multi-tap table, object table, level table, sky colours
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        DataOutputStream bd = new DataOutputStream(bb);
        // Key k's characters run from starts[k] to starts[k + 1]. The 43 characters are padded to
        // 51 bytes; for example, key 2 starts at 9.
        String[] taps = {" 0", ".,'-!?1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
        StringBuilder chars = new StringBuilder();
        byte[] starts = new byte[11];
        for (int k = 0; k < 10; k++) {
            starts[k] = (byte) chars.length();
            chars.append(taps[k]);
        }
        starts[10] = (byte) chars.length();
        byte[] tapBytes = new byte[51];
        System.arraycopy(chars.toString().getBytes(StandardCharsets.US_ASCII), 0, tapBytes, 0, chars.length());
        bd.write(tapBytes);
        bd.write(starts);
        // 356 triples (object frame, name string, kind); kind 0 is the bonus object
        int entries = 0;
        for (int w = 0; w < 5; w++)
            for (int j = 0; j < 16; j++, entries++) {
                bd.writeShort(160 + 16 * w + j);
                bd.writeShort(groups[3] + 16 * w + j);
                // Kinds 1..75 are unique per ordinary object; the star gets 0.
                bd.writeShort(j == 15 ? 0 : 1 + 15 * w + j);
            }
        // 80 real entries, then fillers up to entry 355; the 356th entry holds the pool size.
        for (; entries < 355; entries++) {
            bd.writeShort(-1); bd.writeShort(-1); bd.writeShort(-1);
        }
        bd.writeShort(-1); bd.writeShort(-1); bd.writeShort(16); // the size of the pool
        for (int k = 0; k < 25; k++) {
            bd.writeInt(1 << 13 | k);
            bd.writeInt(levelStart[k]);
            // Image group 4 + k / 5 holds the objects of world k / 5.
            bd.writeInt(4 + k / 5);
        }
        int[] sky = new int[48];
        int[][] pairs = {{0xFFE080, 0xF09030}, {0xC0E0FF, 0x6090D0}, {0x90C8F0, 0x4070B0},
                {0x6090D0, 0x304880}, {0x405090, 0x202850}, {0x202040, 0x080818}};
        // Only the first 12 of the 48 sky ints are set; the rest stay 0.
        for (int s = 0; s < 6; s++) {
            sky[2 * s] = pairs[s][0];
            sky[2 * s + 1] = pairs[s][1];
        }
        bd.write(intsToBytes(sky));
        // 51 + 11 bytes of taps, 356 × 6 of objects, 25 × 12 of levels and 48 × 4 of sky make
        // 2690.
        if (bb.size() != 2690)
            throw new IllegalStateException("b0 has " + bb.size() + " bytes");
        write(out, "b0", bb.toByteArray());
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream o = new FileOutputStream(new File(dir, name))) {
            o.write(data);
        }
    }
}
