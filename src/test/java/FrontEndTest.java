import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrontEndTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Host.start();
        // The wait is capped at 10 s, so a start-up that hangs fails the assertion below instead
        // of blocking the run.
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
        // Clearing the values in memory after saving means only a read of records 31 and 32 can
        // bring 7 and 1234 back.
        CarTable.stats[60] = 0;
        CarTable.energy[3] = 0;
        // the start-up step that loads records 31 and 32
        CarTable.update(2, 2, -1, 0);
        assertEquals(7, CarTable.stats[60]);
        assertEquals(1234, CarTable.energy[3]);
    }

    @Test
    public void fontsStringsAndShortsFromTheirFiles() throws Exception {
        // the loop stops, so no frame draws with the fonts installed here
        ((GameScreen)Display.getDisplay(GameScreen.midlet).getCurrent()).stopLoop();
        // The 300 ms lets a frame already being drawn finish before the font state is replaced.
        Thread.sleep(300);
        byte[] rff = ResourceLoader.loadBytes("/smallfont.rff");
        // a font from decodeFont draws with the sheet it was given
        ByteStream.restoreState(ByteStream.decodeFont(Image.createImage("/smallfont.png"), rff));
        ByteStream.setGraphics(Image.createImage(120, 20).getGraphics());
        // Nothing is asserted here: the draw passes as long as it throws nothing.
        ByteStream.drawText(CarTable.text(110), 0, 0, 20);
        // a font written upward (direction 0x80) keeps that direction, 8
        rff[1] = (byte)0x80;
        ByteStream.restoreState(ByteStream.decodeFont(null, rff));
        ByteStream.mirrorAlignment(3);
        assertEquals(8, ((byte[])((Object[])ByteStream.getState())[1])[8]);
        // Offset 1 and length 2 of "abcd" give "bc".
        assertEquals("bc", new ByteString("abcd".toCharArray(), 1, 2).toString());
        // a file in the jar that /flen.txt does not list has no size to read
        assertNull(ResourceLoader.loadShorts("/META-INF/services/javax.sound.sampled.spi.MixerProvider"));
    }
}
