import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the MIDlet S in MicroEmulator as a phone does, and presses keys on its canvas. */
final class Phone {
    /**
     * Key codes as the canvas receives them. They must match the codes in the game's key table.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final ClassLoader loader;
    final Class<?> game;

    private Phone(ClassLoader loader) throws Exception {
        this.loader = loader;
        // The MIDlet's loader returns its own GameScreen class, whose statics the game uses. false
        // runs no initializer here.
        this.game = Class.forName("GameScreen", false, loader);
    }

    /** Starts the MIDlet with empty record stores. */
    static Phone start() throws Exception {
        // MicroEmulator keeps the file record stores under this folder, so deleting it gives the
        // game a first start.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return restart();
    }

    /** Starts the MIDlet again, with the record stores that the last run left. */
    static Phone restart() throws Exception {
        // Every run loads the MIDlet in a new class loader. Waiting for one that differs from the
        // last keeps a test from reading a previous run's statics.
        ClassLoader before = MIDletResourceLoader.classLoader;
        // A 128 x 160 screen with file record stores, so records outlast a restart. The properties
        // come from game.jad, and S is the MIDlet class.
        Thread t = new Thread(() -> Headless.main(new String[] {
            "--resizableDevice", "128", "160", "--rms", "file", "--propertiesjad", "game.jad", "S"}));
        // Daemon, so a game that never ends does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 20000;
        while (MIDletResourceLoader.classLoader == null || MIDletResourceLoader.classLoader == before) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("MicroEmulator did not start the MIDlet");
            Thread.sleep(50);
        }
        Phone phone = new Phone(MIDletResourceLoader.classLoader);
        // get reads the game's statics, which are only in use once the game thread exists.
        phone.waitFor("the game thread", () -> phone.get("gameThread") != null);
        return phone;
    }

    /** Starts the game and answers the sound question, then leaves the intro for the main menu. */
    static Phone toMainMenu(boolean sound) throws Exception {
        return toMainMenu(start(), sound);
    }

    /** Starts the game with these record stores saved, answers no to sound, and leaves the intro. */
    static Phone toMainMenu(String[] names, byte[]... records) throws Exception {
        Phone phone = start();
        // start deletes the stores, so these records are saved after it, while the game holds at
        // the sound question.
        phone.waitFor("the sound question", () -> phone.flag("showingDialog"));
        for (int r = 0; r < names.length; r++)
            saveRecord(names[r], records[r]);
        return toMainMenu(phone, false);
    }

    /** The record "ts": the level ratings and the player name. */
    static byte[] ratings(String player, int... ratings) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // One byte per level for 25 levels, with 0 for levels not given. ratings("Tester", 2, 1)
        // gives 2, 1 and then 23 zeros, followed by the name from writeUTF with its 2-byte length.
        for (int k = 0; k < 25; k++)
            d.writeByte(k < ratings.length ? ratings[k] : 0);
        d.writeUTF(player);
        return b.toByteArray();
    }

    /** A high-score record: 50 ints (times negated, ranks, zeros, dates, zeros), then 20 names. */
    static byte[] table(String[] names, int[] seconds) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Ints 0..9 are -seconds * 1000 (100 s becomes -100000), ints 10..19 are ranks 1..10 (c -
        // 9), and ints 20..49 are 0, dates included.
        for (int c = 0; c < 50; c++)
            d.writeInt(c < 10 ? -seconds[c] * 1000 : c < 20 ? c - 9 : 0);
        // The 10 given names, then 10 empty strings.
        for (int c = 0; c < 20; c++)
            d.writeUTF(c < 10 ? names[c] : "");
        return b.toByteArray();
    }

    static Phone toMainMenu(Phone phone, boolean sound) throws Exception {
        phone.waitFor("the sound question", () -> phone.flag("showingDialog"));
        // FIRE answers yes and RIGHT_SOFT answers no. The press is repeated while the dialog drops
        // it.
        phone.pressUntil(sound ? FIRE : RIGHT_SOFT, () -> !phone.flag("showingDialog"));
        phone.waitFor("the intro", () -> phone.flag("splashReady"));
        phone.pressUntil(FIRE, () -> !phone.flag("autoKeyEnabled"));
        // The menu state can be set before its texts, so the wait also needs strings[101] to be
        // filled.
        phone.waitFor("the main menu", () -> phone.menu() == 0 && phone.get("strings", 101) != null);
        return phone;
    }

    private static void delete(File f) {
        // listFiles is null for a plain file or a missing path, which ends the recursion. A
        // folder's contents go first because File.delete only removes an empty folder.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }

    /** What the phone's screen shows now. */
    BufferedImage screen() throws Exception {
        // MicroEmulator keeps its context in private fields of Common, so reflection is the way to
        // reach the display image.
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        EmulatorContext c = (EmulatorContext) context.get(common.get(null));
        return (BufferedImage) ((J2SEMutableImage) c.getDisplayComponent().getDisplayImage()).getImage();
    }

    int pixel(int x, int y) throws Exception {
        // The mask drops alpha, so pixels compare as 0xRRGGBB.
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    /** Ends the MIDlet as the phone does when the user closes it. */
    void quit() throws Exception {
        Object midlet = get("midlet");
        // Only a game that is still running is ended. After "Exit?" or More Games, gameThread is
        // already null.
        if (midlet != null && get("gameThread") != null)
            midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
    }

    /** Record 1 of a record store of the game, or null. */
    static byte[] record(String name) throws Exception {
        try {
            // false: a store that does not exist throws and gives null, instead of being created.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
    }

    static void saveRecord(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // The first record added to a new store gets id 1, so later saves overwrite record 1, the
        // one that record reads.
        if (rs.getNumRecords() == 0)
            rs.addRecord(data, 0, data.length);
        else
            rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    /** The field of a class that the MIDlet loaded, such as a stand-in's. */
    Object get(String className, String field) throws Exception {
        // true initializes the class in the MIDlet's loader, so the value read is the one the game
        // itself uses.
        Field f = Class.forName(className, true, loader).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String field, Object value) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The kind of an object frame in the object table of b0, or -1. */
    int kind(int frame) {
        // Each entry has 3 shorts: frame, name string index (see StoryTest.nameOf) and kind.
        short[] table = (short[]) get("entryTable");
        for (int t = 0; t < table.length; t += 3)
            if (table[t] == frame)
                return table[t + 2];
        return -1;
    }

    /** The scene position (x, y) of the first object of that kind still in the scene, or null. */
    int[] objectOf(int kind) {
        int[] bounds = (int[]) get("bounds");
        // Each entry has 5 ints: left, top, right, bottom and frame. A frame of -1 marks an object
        // that has left the scene. The centre plus (200, 150) is the position that aim takes.
        for (int b = 0; b < bounds.length; b += 5)
            if (bounds[b + 4] != -1 && kind(bounds[b + 4]) == kind)
                return new int[] {(bounds[b] + bounds[b + 2]) / 2 + 200, (bounds[b + 1] + bounds[b + 3]) / 2 + 150};
        return null;
    }

    /** Puts the cursor on the scene position (x, y), as steering there would. */
    void aim(int x, int y) throws Exception {
        set("pointerX", (400 - x) << 10);
        set("pointerY", (300 - y) << 10);
    }

    /** Steers onto an object of the wanted kind, presses the find key and waits for the count. */
    void findTarget() throws Exception {
        // found is read before the press. The wait ends on a higher count, or when gameState
        // leaves 2 because the level has ended.
        int found = num("foundCount");
        int[] at = objectOf(num("targets", 0));
        // aim sets the pointer to (400 - x) << 10. For x = 200 that is 200 * 1024 = 204800.
        aim(at[0], at[1]);
        press(FIRE);
        waitFor("the find to count", () -> num("foundCount") > found || num("gameState") != 2);
    }

    /** Whether the pixel shows the colour within half a second; the game repaints all the time,
     * so one look can fall in the middle of a paint. */
    boolean shows(int x, int y, int rgb) throws Exception {
        for (int look = 0; look < 20; look++) {
            if (pixel(x, y) == rgb)
                return true;
            Thread.sleep(25);
        }
        return false;
    }

    Object get(String field) {
        try {
            Field f = game.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Object get(String field, int index) {
        return java.lang.reflect.Array.get(get(field), index);
    }

    int num(String field) {
        return ((Number) get(field)).intValue();
    }

    int num(String field, int index) {
        return ((Number) get(field, index)).intValue();
    }

    boolean flag(String field) {
        return (Boolean) get(field);
    }

    /** The id of the menu screen on top. */
    int menu() {
        int tab = num("screenDepth");
        // A negative depth means that no menu is on the stack.
        return tab < 0 ? -1 : num("screenStack", tab);
    }

    /** The labels of the rows that the menu on screen lists. */
    String[] rows() {
        String[] rows = new String[num("menuItemCount")];
        for (int r = 0; r < rows.length; r++)
            rows[r] = (String) get("strings", num("tableShorts", 658 + num("menuItems", r) * 4 + 3));
        return rows;
    }

    /** Presses and releases a key, then waits until the game has handled it and painted. */
    void press(int keyCode) throws Exception {
        send("keyPressed", keyCode);
        Thread.sleep(60);
        send("keyReleased", keyCode);
        // An empty queue means the game has taken the key. A null thread means the key ended the
        // game.
        waitFor("the key to be handled", () -> num("keyQueueSize") == 0 || get("gameThread") == null);
        // This leaves time for the paint that follows the key.
        Thread.sleep(150);
    }

    /** Hands a key event to the game while busy holds its thread asleep at the top of a pass, as
     * a phone's event thread could at any time: processKeys empties the queue in one go after its
     * last look at it, and an event that came in between would be lost. */
    private void send(String event, int keyCode) throws Exception {
        Method m = game.getMethod(event, int.class);
        Thread thread = (Thread) get("gameThread");
        if (thread == null) {
            // With no game thread there is no pass to hold, so the event goes straight to the
            // canvas.
            m.invoke(get("instance"), keyCode);
            return;
        }
        set("busy", true);
        long end = System.currentTimeMillis() + 30000;
        // TIMED_WAITING is the sleep at the top of a pass that busy holds the thread in.
        while (thread.isAlive() && thread.getState() != Thread.State.TIMED_WAITING) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the game thread did not stop for a key");
            Thread.sleep(1);
        }
        m.invoke(get("instance"), keyCode);
        set("busy", false);
        thread.interrupt(); // the game's sleep and waits take this as a wake-up
        // The condition is already true, so this only waits for the next pass, which handles the
        // key.
        waitFor("the game thread to take the key", () -> true);
    }

    /** Presses a key again until the condition holds: a press made while the game sets up a
     * screen can be dropped with the keys that it clears. */
    void pressUntil(int keyCode, BooleanSupplier condition) throws Exception {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 20)
                throw new AssertionError("the key " + keyCode + " had no effect");
            press(keyCode);
        }
    }

    /** Waits for the condition, then for the game thread's next pass: the pass that made it true
     * may still be setting up the rest (a state is set before its texts). No pass comes while the
     * game is hidden or after it has ended. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
        int pass = num("frameCount");
        // No pass comes while busy holds the thread or after the game has ended, so those also end
        // the wait.
        while (num("frameCount") == pass && get("gameThread") != null && !flag("busy")) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the game thread after " + what);
            Thread.sleep(5);
        }
    }
}
