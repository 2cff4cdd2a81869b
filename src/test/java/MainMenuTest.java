/*
 * Checks that the started game loads its resources from a jar and that its main menu, reached with
 * sound off, lists the eight labels of its data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void theGameFromItsJarReachesTheMainMenuWithTheLabelsOfTheData() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        assertTrue(phone.loader.getResource("i").toString().startsWith("jar:"));
        assertArrayEquals(new String[] {"Play", "Time Attack", "High Scores", "Options", "Help", "More Games",
            "About", "Exit"}, phone.rows());
    }
}
