/*
 * Plays story mode through Phone: each test saves level ratings in record ts, answers no to sound,
 * opens the world select (menu 7) from Play and starts a level. A level goes from its title box,
 * gameState 1, to the search, state 2, with hint (5), message (6) and result (3) states along the
 * way. Tests steer by writing the pointer, find objects through the object table, and end a round
 * early by moving roundTime close to its limit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** Story mode, from world select to world complete. */
public class StoryTest {
    Phone phone;

    @After
    public void quit() throws Exception {
        if (phone != null)
            phone.quit();
    }

    /** Starts the game with these level ratings saved, and opens the world select. */
    void toWorldSelect(int... ratings) throws Exception {
        // The ratings are saved while the sound question still shows, so they are in place before
        // the menus come up; Fire then selects Play, row 0.
        phone = Phone.toMainMenu(new String[] {"ts"}, Phone.ratings("Tester", ratings));
        phone.press(Phone.FIRE);
        phone.waitFor("the world select", () -> phone.menu() == 7);
    }

    int state(int row) {
        // Menu items take 4 shorts each from index 658; the world-select rows are items 18 to 22,
        // and short 2 is 0 for an open row and 1 for a grey one. Row 0 reads index 732.
        return phone.num("tableShorts", 658 + (18 + row) * 4 + 2);
    }

    /** Starts the level under the cursor and waits for its title box. */
    void startLevel() throws Exception {
        phone.press(Phone.FIRE);
        phone.waitFor("the level", () -> phone.flag("inGame") && phone.num("gameState") == 1);
    }

    void search() throws Exception {
        // Fire is repeated until the search state, since a level can show more than one box and a
        // press can be dropped.
        phone.pressUntil(Phone.FIRE, () -> phone.num("gameState") == 2);
    }

    int timeLimit() {
        // Thirty seconds less per world: level 7 is in world 1 and gets 270000 ms, 4:30, while
        // levels 0 to 4 get 5:00.
        return 300000 - phone.num("levelIndex") / 5 * 30000;
    }

    @Test
    public void worldSelectSwitchesWorldsAndGreysTheLevelsNotYetOpen() throws Exception {
        // Ratings for levels 0 and 1 open rows 0 to 2, the rated levels and the next one; rows 3
        // and 4 stay grey, as does every row of world 1.
        toWorldSelect(2, 1);
        assertArrayEquals(new String[] {"Sunrise", "Morning", "Noon", "Dusk", "Night"}, phone.rows());
        assertEquals(0, phone.num("currentWorld"));
        assertEquals(0, phone.num("cursor"));
        int[] open = {0, 0, 0, 1, 1};
        for (int row = 0; row < 5; row++)
            assertEquals(open[row], state(row));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("currentWorld"));
        for (int row = 0; row < 5; row++)
            assertEquals(1, state(row));
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals(0, phone.num("currentWorld"));
        assertEquals(0, state(2));
    }

    @Test
    public void aLevelOpensWithItsTitleAndRuleAndConfirmStartsTheClock() throws Exception {
        toWorldSelect();
        startLevel();
        // A Welcome box comes before the level's own title and rule, and the clock stays at 0
        // until the rule is confirmed.
        assertEquals("Welcome", phone.get("titleText"));
        phone.press(Phone.FIRE);
        assertEquals("Sunrise, World 1", phone.get("titleText"));
        assertEquals("Garden", phone.get("bodyText"));
        assertEquals("Time: 5:00\nFind at least 5 objects.", phone.get("currentText"));
        assertEquals(0, phone.num("roundTime"));
        phone.press(Phone.FIRE);
        assertEquals(2, phone.num("gameState"));
        phone.waitFor("the clock", () -> phone.num("roundTime") > 0);
    }

    @Test
    public void theRuleShortensTheTimeAndCapsTheTargetFromTheSixthLevelOn() throws Exception {
        // Levels 0 to 6 rated opens level 7, reached as world 1, row 2.
        toWorldSelect(1, 1, 1, 1, 1, 1, 1);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        startLevel();
        assertEquals(7, phone.num("levelIndex"));
        assertEquals("Noon, World 2", phone.get("titleText"));
        assertEquals("Kitchen", phone.get("bodyText"));
        // Level 7 asks for 10 objects in 4:30, against 5 objects in 5:00 for the first level.
        assertEquals("Time: 4:30\nFind at least 10 objects.", phone.get("currentText"));
    }

    @Test
    public void theCursorSteersTheViewAndTheFindKeyTakesTheNamedObject() throws Exception {
        toWorldSelect();
        startLevel();
        search();
        int view = phone.num("pointerX");
        phone.press(Phone.RIGHT);
        // pointerX falls as the view steers right; aim stores (400 - x) << 10, so the pointer runs
        // opposite to the scene position.
        assertTrue(phone.num("pointerX") < view);
        int target = phone.num("targets", 0);
        assertNotEquals(null, phone.get("strings", nameOf(target)));
        int[] at = phone.objectOf(target);
        phone.aim(at[0], at[1]);
        phone.press(Phone.FIRE);
        // A find removes the object from the bounds and starts the slide; the next target is named
        // once foundCount reaches 1.
        assertNull(phone.objectOf(target));
        assertTrue(phone.num("slideTimer") > 0);
        phone.waitFor("the next name", () -> phone.num("foundCount") == 1);
        assertNotEquals(target, phone.num("targets", 0));
    }

    /**
     * entryTable holds triples of frame, name string index and kind; this returns the name of the
     * first entry of that kind, or -1.
     */
    int nameOf(int kind) {
        short[] table = (short[]) phone.get("entryTable");
        for (int t = 0; t < table.length; t += 3)
            if (table[t + 2] == kind)
                return table[t + 1];
        return -1;
    }

    @Test
    public void quickMissesLockTheFindKeyAndVibrate() throws Exception {
        toWorldSelect();
        startLevel();
        search();
        // The test takes scene position (3, 3) to hold no object, so three quick presses are
        // misses that set a cooldown and vibrate; a press on the target then counts nothing.
        phone.aim(3, 3);
        for (int press = 0; press < 3; press++)
            phone.press(Phone.FIRE);
        assertTrue(phone.num("cooldown") > 0);
        assertTrue((Long) phone.get("com.nokia.mid.ui.DeviceControl", "vibraUntil") > 0);
        int target = phone.num("targets", 0);
        int[] at = phone.objectOf(target);
        phone.aim(at[0], at[1]);
        phone.press(Phone.FIRE);
        assertNotEquals(null, phone.objectOf(target));
        assertEquals(0, phone.num("foundCount"));
    }

    @Test
    public void theBonusObjectGivesAHintWithAMessageTheFirstTime() throws Exception {
        toWorldSelect();
        startLevel();
        search();
        // Kind 0 is the bonus object: finding it shows message state 6, adds a fourth hint and
        // sets settings byte 8, which is saved in ropt.
        int[] at = phone.objectOf(0);
        phone.aim(at[0], at[1]);
        phone.press(Phone.FIRE);
        phone.waitFor("the bonus", () -> phone.num("gameState") == 6);
        assertEquals(4, phone.num("hintsLeft"));
        assertEquals("You found a bonus object: one more hint!", phone.get("pendingText"));
        assertEquals(1, (byte) (Byte) phone.get("settings", 8));
        assertEquals(1, Phone.record("ropt")[8]);
    }

    @Test
    public void aHintShowsTheObjectOnTheMapAndCostsOneOfThree() throws Exception {
        toWorldSelect();
        startLevel();
        search();
        // the level's first object (kind 1) becomes the target, as the pool may pick it
        int[] pool = (int[]) phone.get("objectPool"), targets = (int[]) phone.get("targets");
        // If kind 1 waits in the pool it trades places with the current target; if it is already
        // the target, nothing changes.
        for (int k = 0; k < phone.num("poolSize"); k++)
            if (pool[k] == 1) {
                pool[k] = targets[0];
                targets[0] = 1;
            }
        // Each hint opens state 5, and Fire closes it at the cost of one of the three; the wait
        // lets the panel close before the find moves on to the next target.
        for (int hints = 3; hints > 0; hints--) {
            phone.press(Phone.LEFT_SOFT);
            assertEquals(5, phone.num("gameState"));
            phone.press(Phone.FIRE);
            assertEquals(2, phone.num("gameState"));
            assertEquals(hints - 1, phone.num("hintsLeft"));
            phone.waitFor("the panel to close", () -> phone.num("stateTime") >= 500);
            phone.findTarget();
        }
        // skipRun, given the scene and the level's start, gives the index in scenes[1] of the
        // level's first object, the one hinted and found first.
        Method next = phone.game.getDeclaredMethod("skipRun", int.class, int.class);
        next.setAccessible(true);
        int first = (Integer) next.invoke(null, phone.num("sceneId"), phone.num("levelStart"));
        assertTrue((((short[][]) phone.get("scenes"))[1][first] & 0x4000) != 0);
        // With no hints left the key shows message state 6 instead of the hint panel.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(6, phone.num("gameState"));
        assertEquals("You have no hints left.", phone.get("pendingText"));
        phone.press(Phone.FIRE);
        assertEquals(2, phone.num("gameState"));
    }

    @Test
    public void tenFindsEndTheFirstLevelWithItsRatingSavedAndTheNextLevelOpen() throws Exception {
        toWorldSelect();
        startLevel();
        search();
        // Ten finds are a perfect search: result state 3, and rating 3 in byte 0 of ts.
        for (int find = 0; find < 10; find++)
            phone.findTarget();
        phone.waitFor("the result", () -> phone.num("gameState") == 3);
        assertEquals("Perfect", phone.get("titleText"));
        assertEquals("You found 10 objects.\nA perfect search!", phone.get("currentText"));
        assertEquals(3, Phone.record("ts")[0]);
        phone.press(Phone.FIRE);
        // Back at the world select the cursor sits on the next level, row 1, now open, while row 2
        // stays grey.
        phone.waitFor("the world select", () -> phone.menu() == 7 && !phone.flag("inGame"));
        assertEquals(1, phone.num("cursor"));
        assertEquals(0, state(1));
        assertEquals(1, state(2));
        assertEquals(0, phone.num("selectedRating"));
    }

    @Test
    public void timeUpBelowTheTargetOffersARetryThatPutsEveryObjectBack() throws Exception {
        toWorldSelect();
        startLevel();
        search();
        phone.findTarget();
        // One hint is spent first, so the retry's reset to 3 hints can be seen.
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.FIRE);
        // roundTime counts up toward timeLimit, so setting it 60 ms short ends the round almost at
        // once; one find is under the target of 5, so the rating stays 0.
        phone.set("roundTime", timeLimit() - 60);
        phone.waitFor("the time to run out", () -> phone.num("gameState") == 3);
        assertEquals("Time up", phone.get("titleText"));
        assertEquals(0, Phone.record("ts")[0]);
        // Fire accepts the retry: back to the title box with the count, the clock and the hints
        // reset.
        phone.press(Phone.FIRE);
        assertEquals(1, phone.num("gameState"));
        assertEquals(0, phone.num("foundCount"));
        assertEquals(0, phone.num("roundTime"));
        assertEquals(3, phone.num("hintsLeft"));
        int[] pool = (int[]) phone.get("objectPool");
        int target = phone.num("targets", 0);
        assertNotEquals(null, phone.objectOf(target));
        // The current target is in the scene and not in the pool; the pool and the target make 15
        // objects.
        for (int k = 0; k < phone.num("poolSize"); k++)
            assertNotEquals(target, pool[k]);
        assertEquals(15, phone.num("poolSize") + 1);
    }

    @Test
    public void noToTheRetryGoesBackToTheMenus() throws Exception {
        toWorldSelect();
        startLevel();
        search();
        phone.set("roundTime", timeLimit() - 60);
        phone.waitFor("the time to run out", () -> phone.num("gameState") == 3);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the world select", () -> phone.menu() == 7 && !phone.flag("inGame"));
    }

    @Test
    public void theFifthLevelOfAWorldShowsWorldCompleteTakesItsBonusOnceAndOpensTheNextWorld() throws Exception {
        // Levels 0 to 3 are rated, so four Downs reach the open fifth level, row 4.
        toWorldSelect(1, 1, 1, 1);
        for (int row = 0; row < 4; row++)
            phone.press(Phone.DOWN);
        startLevel();
        search();
        for (int find = 0; find < 9; find++)
            phone.findTarget();
        // Nine finds meet the target of 5 but fall short of ten, so time up gives Good.
        phone.set("roundTime", timeLimit() - 60);
        phone.waitFor("the result", () -> phone.num("gameState") == 3);
        assertEquals("Good", phone.get("titleText"));
        phone.press(Phone.FIRE);
        // Finishing the fifth level shows world complete (menu 8); the next Fire saves settings
        // byte 9 as 1 in ropt with the bonus page, and the one after opens world 1 at row 0, now
        // open.
        phone.waitFor("world complete", () -> phone.menu() == 8 && !phone.flag("inGame"));
        assertEquals("World 1 complete! Well done, the next world is open.", phone.get("currentText"));
        phone.press(Phone.FIRE);
        assertEquals(1, Phone.record("ropt")[9]);
        assertEquals("The bonus of Garden is yours!", phone.get("currentText"));
        phone.press(Phone.FIRE);
        assertEquals(7, phone.menu());
        assertEquals(1, phone.num("currentWorld"));
        assertEquals(0, phone.num("cursor"));
        assertEquals(0, state(0));
    }

    @Test
    public void theMenuKeyPausesTheLevelAndResumeReturnsToTheSameMoment() throws Exception {
        toWorldSelect();
        startLevel();
        search();
        phone.findTarget();
        // The right soft key pauses into the in-game menu (menu 2), and the clock stands still
        // while it shows.
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(phone.flag("inGame"));
        assertEquals(2, phone.menu());
        assertArrayEquals(new String[] {"Continue", "Options", "Help", "Leave level"}, phone.rows());
        int clock = phone.num("roundTime");
        Thread.sleep(300);
        assertEquals(clock, phone.num("roundTime"));
        phone.press(Phone.FIRE);
        phone.waitFor("the level", () -> phone.flag("inGame"));
        assertEquals(1, phone.num("foundCount"));
        // Continue returns to the search with the find kept and the clock no earlier than where it
        // stopped.
        assertTrue(phone.num("roundTime") >= clock);
        assertEquals(2, phone.num("gameState"));
    }

    @Test
    public void hidingTheGamePausesItIntoTheMenuAndLeavingTheLevelReturnsToTheMainMenu() throws Exception {
        toWorldSelect();
        startLevel();
        search();
        Object canvas = phone.get("instance");
        // hideNotify pauses into the in-game menu and sets busy, which Phone.waitFor takes as no
        // pass to wait for; showNotify clears it.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        phone.waitFor("the in-game menu", () -> phone.menu() == 2 && !phone.flag("inGame"));
        assertTrue(phone.flag("busy"));
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        assertFalse(phone.flag("busy"));
        // Row 3 is Leave level, and its dialog's yes returns to the main menu with the level no
        // longer built.
        while (phone.num("cursor") != 3)
            phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("Leave level?", phone.get("message"));
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.menu() == 0 && !phone.flag("levelBuilt"));
    }
}
