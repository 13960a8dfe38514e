import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class CatalogueTest {
    /** Presses and releases key, slower than the menus poll their keys. */
    static void press(int key) throws InterruptedException {
        GameScreen screen = (GameScreen)Display.getDisplay(GameScreen.midlet).getCurrent();
        screen.keyPressed(key);
        Thread.sleep(150);
        screen.keyReleased(key);
        Thread.sleep(150);
    }

    static void waitForMode(int mode) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while(GameScreen.mode != mode && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(mode, GameScreen.mode);
    }

    /** Starts the game with jad's properties and chooses the main menu's entry above Exit. */
    static void chooseEntryAboveExit(String jad) throws InterruptedException {
        Host.start(jad);
        waitForMode(1);
        // start prompt: Sound, Vibration, Start; then the logos and the main menu
        press(-2);
        press(-2);
        press(-5);
        waitForMode(4);
        // up from the first entry wraps round to Exit; "more games", when offered, is above it
        press(-1);
        press(-1);
        press(-5);
    }

    @Test
    public void confirmingABrowsedProductHandsItsUriToPlatformRequest() throws InterruptedException {
        chooseEntryAboveExit("Program.jad");
        waitForMode(8);
        String uri = GameScreen.midlet.getAppProperty("MG_CATURI_GAME2");
        // right to the second product, fire on its button, the left soft key confirms the link
        press(-4);
        press(-5);
        press(-6);
        assertEquals(uri, GameScreen.platformUrl);
    }
}
