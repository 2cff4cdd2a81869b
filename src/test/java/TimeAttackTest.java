/*
 * These tests drive the game through the Phone harness: they seed record stores, reach the main
 * menu, press keys, then read game fields back by name. toCourses opens the time-attack course
 * list, and playCourseOne plays the selected course until the result screen. Each test leaves a
 * running phone behind, which quit closes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

/** Time attack, its high-score tables and the name entry. */
public class TimeAttackTest {
    static final int TIME_ATTACK = 1;
    static final int[] ONE_WORLD = {1, 1, 1, 1, 1};

    Phone phone;

    @After
    public void quit() throws Exception {
        // phone is still null when Phone.toMainMenu throws before assigning it.
        if (phone != null)
            phone.quit();
    }

    /**
     * Builds ten rows with one name, where row r takes seconds + r, so the first row is the
     * fastest: ("Ace", 1) gives times 1 to 10.
     */
    static byte[] fastest(String name, int seconds) throws Exception {
        String[] names = new String[10];
        int[] times = new int[10];
        for (int r = 0; r < 10; r++) {
            names[r] = name;
            times[r] = seconds + r;
        }
        return Phone.table(names, times);
    }

    /**
     * Each record goes with the store name at the same position. DOWN moves to the second
     * main-menu item, which MakeData makes time attack, and FIRE opens screen 9, the courses.
     */
    void toCourses(String[] names, byte[]... records) throws Exception {
        phone = Phone.toMainMenu(names, records);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor("the courses", () -> phone.menu() == 9);
    }

    /** Starts course 1 and finds every object; returns the time of the round. */
    int playCourseOne() throws Exception {
        phone.press(Phone.FIRE);
        // gameState 1 is the screen before the round. FIRE is repeated until state 2, when objects
        // can be found, and findTarget loops until the state leaves 2.
        phone.waitFor("the course", () -> phone.flag("inGame") && phone.num("gameState") == 1);
        phone.pressUntil(Phone.FIRE, () -> phone.num("gameState") == 2);
        while (phone.num("gameState") == 2)
            phone.findTarget();
        phone.waitFor("the result", () -> phone.num("gameState") == 3);
        return phone.num("roundTime");
    }

    void type(int... keys) throws Exception {
        for (int key : keys)
            phone.press(key);
    }

    /**
     * A table record starts with the first row's time, then 49 more ints, then the first name. The
     * time is negated so that it compares directly with roundTime.
     */
    static String[] firstRow(byte[] record) throws Exception {
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(record));
        int time = d.readInt();
        for (int c = 1; c < 50; c++)
            d.readInt();
        return new String[] {d.readUTF(), String.valueOf(-time)};
    }

    @Test
    public void theCourseListOpensACourseForEachWorldCompleteAndShowsItsBestTime() throws Exception {
        toCourses(new String[] {"ts", "4200"}, Phone.ratings("Tester", ONE_WORLD), fastest("Ace", 100));
        assertArrayEquals(new String[] {"Course 1", "Course 2", "Course 3", "Course 4", "Course 5"}, phone.rows());
        for (int course = 0; course < 5; course++)
            assertEquals(course == 0 ? 0 : 1, phone.num("tableShorts", 658 + (24 + course) * 4 + 2));
        assertEquals("Ace", phone.get("bestNames", 0));
        // The 100 seconds given to fastest is read back as -100000.
        assertEquals(-100000, phone.num("bestTimes", 0));
        assertEquals("Nobody", phone.get("bestNames", 1));
    }

    @Test
    public void aRoundHasNoTimeLimitAndEndsWhenEveryObjectIsFound() throws Exception {
        toCourses(new String[] {"ts", "4200"}, Phone.ratings("Tester", ONE_WORLD), fastest("Ace", 1));
        phone.press(Phone.FIRE);
        phone.waitFor("the course", () -> phone.flag("inGame") && phone.num("gameState") == 1);
        assertEquals(2, phone.num("playMode"));
        assertEquals("Best: 0:01", phone.get("bodyText"));
        phone.pressUntil(Phone.FIRE, () -> phone.num("gameState") == 2);
        assertEquals(15, phone.num("maxPieces"));
        // Even after 400 seconds the next find leaves the round running in state 2, so no time
        // limit ends it.
        phone.set("roundTime", 400000);
        phone.findTarget();
        assertEquals(2, phone.num("gameState"));
        while (phone.num("gameState") == 2)
            phone.findTarget();
        phone.waitFor("the result", () -> phone.num("gameState") == 3);
        assertEquals(15, phone.num("foundCount"));
        assertEquals("Finished!", phone.get("titleText"));
        assertTrue(((String) phone.get("currentText")).endsWith("No new best time."));
        phone.press(Phone.FIRE);
        phone.waitFor("the high scores", () -> phone.menu() == 5 && !phone.flag("inGame"));
        assertFalse(phone.flag("textInputActive"));
        assertArrayEquals(fastest("Ace", 1), Phone.record("4200"));
    }

    @Test
    public void aNewBestTimeAsksForANameByMultiTapAndInsertsItsRow() throws Exception {
        toCourses(new String[] {"ts"}, Phone.ratings("Tester", ONE_WORLD));
        int time = playCourseOne();
        assertTrue(((String) phone.get("currentText")).endsWith("A new best time!"));
        phone.press(Phone.FIRE);
        phone.waitFor("the name entry", () -> phone.flag("textInputActive"));
        assertEquals("Your name:", phone.get("inputPrompt"));
        assertEquals("Tester", phone.get("inputStr"));
        // Six deletions clear the six letters of "Tester".
        for (int k = 0; k < 6; k++)
            phone.press(Phone.RIGHT_SOFT);
        assertEquals("", phone.get("inputStr"));
        type('2', '2');
        assertEquals("B", phone.get("inputStr"));
        type('6', '6', '6');
        assertEquals("Bo", phone.get("inputStr"));
        // Waiting more than a second ends the pending tap, so the next '6' starts a new letter.
        // Then 6 gives m, five 9s step w, x, y, z, 9, then 2 gives a, 8 8 gives u, 3 gives d and 4
        // gives g.
        Thread.sleep(1100);
        type('6', '9', '9', '9', '9', '9', '2', '8', '8', '3', '4');
        assertEquals("Bom9audg", phone.get("inputStr"));
        type('5');
        assertEquals("Bom9audj", phone.get("inputStr"));
        // This deletes the trailing j, which leaves "Bom9aud" to be saved.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        phone.waitFor("the high scores", () -> phone.menu() == 5 && !phone.flag("textInputActive"));
        assertArrayEquals(new String[] {"Bom9aud", String.valueOf(time)}, firstRow(Phone.record("4200")));
        assertEquals(0, phone.num("lastRank"));
        assertTrue(((String) phone.get("currentText")).contains("1. Bom9aud\u0015"));
        assertTrue(((String) phone.get("currentText")).contains("2. Nobody\u00156:00"));
    }

    @Test
    public void theNameEnteredIsSavedWithTheRatingsAndOfferedAfterARestart() throws Exception {
        toCourses(new String[] {"ts"}, Phone.ratings("Tester", ONE_WORLD));
        playCourseOne();
        phone.press(Phone.FIRE);
        phone.waitFor("the name entry", () -> phone.flag("textInputActive"));
        // One deletion turns "Tester" into "Teste", and the name is then written into the "ts"
        // ratings record.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        phone.waitFor("the high scores", () -> phone.menu() == 5 && !phone.flag("textInputActive"));
        assertArrayEquals(Phone.ratings("Teste", ONE_WORLD), Phone.record("ts"));
        phone.quit();
        // After the restart, playerName comes from the stored ratings.
        phone = Phone.toMainMenu(Phone.restart(), false);
        assertEquals("Teste", phone.get("playerName"));
    }

    @Test
    public void courseFourRanksAgainstItsOwnTable() throws Exception {
        toCourses(new String[] {"ts", "4203"}, Phone.ratings("Tester", 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1), fastest("Ace", 2));
        // Three DOWN presses reach Course 4. It plays level index 5 and takes its best time from
        // the "4203" table.
        for (int row = 0; row < 3; row++)
            phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor("the course", () -> phone.flag("inGame") && phone.num("gameState") == 1);
        assertEquals(5, phone.num("levelIndex"));
        assertEquals("Best: 0:02", phone.get("bodyText"));
    }
}
