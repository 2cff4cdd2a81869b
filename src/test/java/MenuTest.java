/*
 * Drives the game's menus, options and text pages through Phone, which starts the MIDlet in
 * MicroEmulator, presses keys and reads the game's static fields by reflection. Each test starts a
 * fresh phone, mostly already past the sound question and the intro, and the @After method ends
 * the MIDlet. Pixel checks sample the screen several times because the game repaints all the time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Menus, options and pages, driven with the keys of the game's key table. */
public class MenuTest {
    /**
     * Main-menu row indices; Play is row 0 and the menu has eight rows, 0 to 7.
     */
    static final int TIME_ATTACK = 1, HIGH_SCORES = 2, OPTIONS = 3, HELP = 4, MORE_GAMES = 5;

    Phone phone;

    @After
    public void quit() throws Exception {
        if (phone != null)
            phone.quit();
    }

    /**
     * Down wraps from the last row to the first, so a row above the cursor is reached by passing
     * the end; the row must exist in the menu on screen.
     */
    void open(int row) throws Exception {
        while (phone.num("cursor") != row)
            phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
    }

    /**
     * Settings bytes read here: 0 is the sound flag, 1 vibration, 2 lights and 3 the volume, in
     * steps of 8 from 0 to 64.
     */
    byte option(int index) {
        return (Byte) phone.get("settings", index);
    }

    @Test
    public void yesTurnsSoundOnAtVolume32AndTheIntroEndsByItselfAfter14Seconds() throws Exception {
        phone = Phone.start();
        phone.waitFor("the sound question", () -> phone.flag("showingDialog"));
        assertEquals("Turn sound on?", phone.get("message"));
        // Fire answers yes, and it is repeated because a press made while the dialog is being set
        // up can be dropped.
        phone.pressUntil(Phone.FIRE, () -> !phone.flag("showingDialog"));
        assertEquals(1, option(0));
        assertEquals(32, option(3));
        // No key is pressed after the answer, so reaching the menu shows that the intro ended by
        // itself, after at least 14000 ms.
        phone.waitFor("the intro music", () -> phone.flag("splashReady") && phone.num("playingIndex") == 0);
        phone.waitFor("the main menu", () -> !phone.flag("autoKeyEnabled") && phone.menu() == 0);
        assertTrue(phone.num("introTimer") >= 14000);
    }

    @Test
    public void noLeavesSoundOffAndAnIntroKeyLeavesTheIntro() throws Exception {
        // Answering no with the right soft key leaves both the sound flag and the volume at 0.
        phone = Phone.toMainMenu(false);
        assertEquals(0, option(0));
        assertEquals(0, option(3));
    }

    @Test
    public void upAndDownWrapSelectOpensAndBackRestoresTheCursor() throws Exception {
        phone = Phone.toMainMenu(false);
        phone.press(Phone.UP);
        assertEquals(7, phone.num("cursor"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.num("cursor"));
        open(OPTIONS);
        assertEquals(1, phone.menu());
        assertEquals("Sound", phone.rows()[0]);
        // Back from Options (menu 1) returns to the main menu (menu 0) with the cursor on the
        // Options row again.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.menu());
        assertEquals(OPTIONS, phone.num("cursor"));
    }

    @Test
    public void aListLongerThanTheScreenShowsScrollArrows() throws Exception {
        phone = Phone.toMainMenu(false);
        open(TIME_ATTACK);
        assertTrue(phone.num("visibleCount") < phone.num("menuItemCount"));
        assertTrue(arrow(2));
        assertFalse(arrow(-2));
        // Up from row 0 wraps to the last row, 4, which scrolls the list so that only the up arrow
        // shows.
        phone.press(Phone.UP);
        assertEquals(4, phone.num("cursor"));
        assertTrue(arrow(-2));
        assertFalse(arrow(2));
    }

    /** Dark pixels of the volume bar on the first option row: 3 per eighth of the volume. */
    int barPixels() throws Exception {
        // Counts dark pixels across row 36 in 25 shots 40 ms apart and keeps the largest count;
        // volume 48 is six eighths of 64, so 6 × 3 = 18.
        int most = 0;
        for (int shot = 0; shot < 25; shot++) { // the screen is repainted all the time: take the fullest
            int dark = 0;
            for (int x = 0; x < 128; x++)
                if (phone.pixel(x, 36) == 0x444444)
                    dark++;
            most = Math.max(most, dark);
            Thread.sleep(40);
        }
        return most;
    }

    @Test
    public void optionsChangeSoundVibrationAndLightsAndAreReadBackAtTheNextStart() throws Exception {
        phone = Phone.toMainMenu(false);
        open(OPTIONS);
        // Fire on Sound with sound off turns it on at volume 64; each Left takes 8 off, so two
        // give 48.
        phone.press(Phone.FIRE);
        assertEquals(64, option(3));
        assertEquals(1, option(0));
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals(48, option(3));
        assertEquals(18, barPixels());
        // Vibration and lights start on, so each Fire here turns one off; lights off sets
        // DeviceControl's light level to 0.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(0, option(1));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(0, option(2));
        assertEquals(0, phone.get("com.nokia.mid.ui.DeviceControl", "lightLevel"));
        // Each change is written to record ropt at once, while the menu is still open.
        assertArrayEquals((byte[]) phone.get("settings"), Phone.record("ropt"));

        phone.quit();
        // restart keeps the record stores, and answering yes this time keeps the saved 48 rather
        // than a first start's 32.
        phone = Phone.toMainMenu(Phone.restart(), true);
        assertEquals(48, option(3));
        assertEquals(0, option(1));
        assertEquals(0, option(2));
    }

    @Test
    public void volumeStepsWrapAndVolumeZeroIsSoundOff() throws Exception {
        phone = Phone.toMainMenu(false);
        open(OPTIONS);
        // Right from 0 gives 8 and turns sound on; Left back to 0 turns it off; Left at 0 wraps to
        // 64, and Right at 64 wraps to 0 with sound off again.
        phone.press(Phone.RIGHT);
        assertEquals(8, option(3));
        assertEquals(1, option(0));
        phone.press(Phone.LEFT);
        assertEquals(0, option(3));
        assertEquals(0, option(0));
        phone.press(Phone.LEFT);
        assertEquals(64, option(3));
        phone.press(Phone.RIGHT);
        assertEquals(0, option(3));
        assertEquals(0, option(0));
        assertEquals(0, barPixels());
    }

    @Test
    public void turningVibrationOnVibratesOnce() throws Exception {
        phone = Phone.toMainMenu(false);
        open(OPTIONS);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The first Fire turns vibration off without vibrating; only turning it back on sets
        // vibraUntil.
        assertEquals(0L, phone.get("com.nokia.mid.ui.DeviceControl", "vibraUntil"));
        phone.press(Phone.FIRE);
        assertEquals(1, option(1));
        assertTrue((Long) phone.get("com.nokia.mid.ui.DeviceControl", "vibraUntil") > 0);
    }

    /**
     * size is half the small font's height rounded up, since + binds before >>; dy 2 looks just
     * below y = 160 - size - 1 for the down arrow and dy -2 just above it for the up arrow. An
     * 11-pixel font gives size 6 and looks at y 155 or 151.
     */
    boolean arrow(int dy) throws Exception {
        int size = 1 + ((Font) phone.get("smallFont")).getHeight() >> 1;
        return phone.shows(65, 160 - size - 1 + dy, 0x3B3E43);
    }

    @Test
    public void aTextPageScrollsWithUpAndDownAndShowsArrowsWhileThereIsMore() throws Exception {
        phone = Phone.toMainMenu(false);
        open(HELP);
        // Help opens as a text page, mode 1, with only the down arrow at its top.
        assertEquals(1, phone.num("mode"));
        assertTrue(((String) phone.get("currentText")).startsWith("Each level hides objects"));
        assertTrue(arrow(2));
        assertFalse(arrow(-2));
        phone.press(Phone.DOWN);
        assertTrue(phone.num("listIndex") > 0);
        assertTrue(arrow(-2));
        // At most 40 Downs, stopping once listIndex reaches listSize at the end of the text, where
        // the down arrow goes.
        for (int k = 0; k < 40 && phone.num("listIndex") < phone.num("listSize"); k++)
            phone.press(Phone.DOWN);
        assertFalse(arrow(2));
        phone.press(Phone.UP);
        assertTrue(arrow(2));
    }

    @Test
    public void moreGamesHandsTheJadAddressToThePlatformAndEndsTheGame() throws Exception {
        // MicroEmulator reports the platform request as a message, so the test collects the
        // message texts and waits for the more-games address that game.jad gives.
        List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        Message.addListener((level, title, text, e) -> messages.add(text));
        phone = Phone.toMainMenu(false);
        assertEquals("More Games", phone.rows()[MORE_GAMES]);
        open(MORE_GAMES);
        phone.waitFor("the platform request", () -> messages.toString().contains("http://localhost:8080/more-games.html"));
        phone.waitFor("the end of the game", () -> phone.get("gameThread") == null);
    }

    @Test
    public void highScoresShowTheDefaultRowsOfEachCourse() throws Exception {
        phone = Phone.toMainMenu(false);
        open(HIGH_SCORES);
        // The table text joins each name and time with the character 0x15; course 0's default rows
        // run from 6:00 at rank 1 to 15:00 at rank 10.
        assertEquals(5, phone.menu());
        String table = (String) phone.get("currentText");
        assertTrue(table, table.contains("1. Nobody\u00156:00"));
        assertTrue(table, table.contains("10. Nobody\u001515:00"));
        // Right stops at course 4 instead of wrapping, so six presses from course 0 end on 4.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("currentLevel"));
        for (int k = 0; k < 5; k++)
            phone.press(Phone.RIGHT);
        assertEquals(4, phone.num("currentLevel"));
        phone.press(Phone.LEFT);
        assertEquals(3, phone.num("currentLevel"));
        phone.press(Phone.LEFT);
        assertTrue(((String) phone.get("currentText")).contains("1. Nobody\u00156:00"));
    }

    /**
     * Each row r after the first gets 360 + r × 60 seconds, so rank 2 has 7:00 and rank 10 has
     * 15:00, the same as the default rows.
     */
    static byte[] table(String firstName, int firstSeconds) throws Exception {
        String[] names = new String[10];
        int[] seconds = new int[10];
        for (int r = 0; r < 10; r++) {
            names[r] = r == 0 ? firstName : "Nobody";
            seconds[r] = r == 0 ? firstSeconds : 360 + r * 60;
        }
        return Phone.table(names, seconds);
    }

    @Test
    public void resetHighScoresAsksFirstAndYesRestoresTheDefaultRows() throws Exception {
        phone = Phone.toMainMenu(false);
        // Record 4201 holds course 1's table; Ace at 100 seconds shows as 1:40.
        Phone.saveRecord("4201", table("Ace", 100));
        open(HIGH_SCORES);
        phone.press(Phone.RIGHT);
        assertTrue(((String) phone.get("currentText")).contains("1. Ace\u00151:40"));
        phone.press(Phone.RIGHT_SOFT);
        open(OPTIONS);
        // Options row 3 resets the high scores after a dialog: the right soft key says no and
        // keeps record 4201, then Fire reopens the dialog from the same row and Fire says yes.
        open(3);
        assertTrue(phone.flag("showingDialog"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(phone.flag("showingDialog"));
        assertArrayEquals(table("Ace", 100), Phone.record("4201"));
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        for (int c = 0; c < 5; c++)
            assertArrayEquals(table("Nobody", 360), withZeroDates(Phone.record("420" + c)));
    }

    /** A table with its date column (ints 30..39) set to 0. */
    static byte[] withZeroDates(byte[] record) {
        byte[] r = record.clone();
        // Ints 30 to 39 take 4 bytes each, bytes 120 to 159, and table() leaves them 0.
        for (int k = 30 * 4; k < 40 * 4; k++)
            r[k] = 0;
        return r;
    }

    @Test
    public void backOnTheMainMenuAsksNoStaysAndYesEndsTheGameWithTheOptionsSaved() throws Exception {
        phone = Phone.toMainMenu(false);
        // The first right soft asks Exit?, the second answers no, the third asks again and Fire
        // answers yes.
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.flag("showingDialog"));
        assertEquals("Exit?", phone.get("message"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(phone.flag("showingDialog"));
        assertNotEquals(null, phone.get("gameThread"));
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        phone.waitFor("the end of the game", () -> phone.get("gameThread") == null);
        // Ending the game leaves the settings saved in ropt.
        assertArrayEquals((byte[]) phone.get("settings"), Phone.record("ropt"));
        assertNull(phone.get("S", "game"));
    }
}
