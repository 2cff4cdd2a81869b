/*
 * Starts the MIDlet with empty record stores and checks that its game thread runs and has read the
 * master table i into tableShorts, 786 shorts long, and tableInts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void microEmulatorStartsTheMidletAndItsThreadReadsTheMasterTable() throws Exception {
        Phone phone = Phone.start();
        phone.waitFor("the master table i", () -> phone.get("tableShorts") != null && phone.get("tableInts") != null);
        assertTrue(((Thread) phone.get("gameThread")).isAlive());
        assertEquals(786, ((short[]) phone.get("tableShorts")).length);
    }
}
