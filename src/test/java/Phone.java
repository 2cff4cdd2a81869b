import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/** Starts the MIDlet S in MicroEmulator as a phone does, and presses keys on its canvas. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final ClassLoader loader;
    final Class<?> game;

    private Phone(ClassLoader loader) throws Exception {
        this.loader = loader;
        this.game = Class.forName("GameScreen", false, loader);
    }

    static Phone start() throws Exception {
        ClassLoader before = MIDletResourceLoader.classLoader;
        Thread t = new Thread(() -> Headless.main(new String[] {
            "--resizableDevice", "128", "160", "--propertiesjad", "game.jad", "S"}));
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 20000;
        while (MIDletResourceLoader.classLoader == null || MIDletResourceLoader.classLoader == before) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("MicroEmulator did not start the MIDlet");
            Thread.sleep(50);
        }
        Phone phone = new Phone(MIDletResourceLoader.classLoader);
        phone.waitFor("the game thread", () -> phone.get("gameThread") != null);
        return phone;
    }

    /** Starts the game and answers the sound question, then leaves the intro for the main menu. */
    static Phone toMainMenu(boolean sound) throws Exception {
        Phone phone = start();
        phone.waitFor("the sound question", () -> phone.flag("showingDialog"));
        phone.press(sound ? FIRE : RIGHT_SOFT);
        phone.waitFor("the intro", () -> phone.flag("flagW2"));
        phone.press(FIRE);
        phone.waitFor("the main menu", () -> !phone.flag("autoKeyEnabled") && phone.screen() == 0
                && phone.get("strings", 101) != null);
        return phone;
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
    int screen() {
        return num("focusStack", num("currentTab"));
    }

    /** The labels of the rows that the menu on screen lists. */
    String[] rows() {
        String[] rows = new String[num("itemCount2")];
        for (int r = 0; r < rows.length; r++)
            rows[r] = (String) get("strings", num("codeShorts", 658 + num("itemIds2", r) * 4 + 3));
        return rows;
    }

    /** Presses and releases a key, then waits until the game has handled it and painted. */
    void press(int keyCode) throws Exception {
        Object canvas = get("instance");
        Method down = game.getMethod("keyPressed", int.class), up = game.getMethod("keyReleased", int.class);
        down.invoke(canvas, keyCode);
        Thread.sleep(60);
        up.invoke(canvas, keyCode);
        waitFor("the key to be handled", () -> num("itemNumCol") == 0);
        Thread.sleep(150);
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
