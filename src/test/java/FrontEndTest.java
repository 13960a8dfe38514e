import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrontEndTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Host.start();
        long end = System.currentTimeMillis() + 10000;
        // Mode 1 follows the start-up sequence, which reads the text, fonts and records.
        while(GameScreen.mode == 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue("start-up did not end", GameScreen.mode != 0);
    }

    @Test
    public void textIdsReadThroughHeaderAndPages() {
        assertEquals("Season", CarTable.text(110).toString());
        // page 2 of /t_en is found by skipping page 1
        assertEquals("GOAL!", CarTable.text(334 + 16).toString());
    }

    @Test
    public void savedRecordsAreLoadedAtStartUp() {
        CarTable.stats[60] = 7;
        CarTable.energy[3] = 1234;
        CarTable.saveRecord(CarTable.stats, 31, true);
        CarTable.saveRecord(CarTable.energy, 32, true);
        CarTable.stats[60] = 0;
        CarTable.energy[3] = 0;
        // the start-up step that loads records 31 and 32
        CarTable.update(2, 2, -1, 0);
        assertEquals(7, CarTable.stats[60]);
        assertEquals(1234, CarTable.energy[3]);
    }
}
