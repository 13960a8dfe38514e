import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CatalogueTest {
    /** Starts the game with jad's properties and chooses the main menu's entry above Exit. */
    static void chooseEntryAboveExit(String jad) throws InterruptedException {
        Host.start(jad);
        // The start prompt (mode 1) must be answered before the main menu (mode 4) appears.
        Host.waitForMode(1, 20000);
        Host.answerStartPrompt();
        Host.waitForMode(4, 20000);
        // up from the first entry wraps round to Exit; "more games", when offered, is above it
        Host.press(-1);
        Host.press(-1);
        Host.press(-5);
    }

    @Test
    public void confirmingABrowsedProductHandsItsUriToPlatformRequest() throws InterruptedException {
        // This JAD has to offer products, so that the entry above Exit opens the catalogue (mode
        // 8).
        chooseEntryAboveExit("Program.jad");
        Host.waitForMode(8, 20000);
        // The expected link is read from the same JAD properties the catalogue uses.
        String uri = GameScreen.midlet.getAppProperty("MG_CATURI_GAME2");
        // right to the second product, fire on its button, the left soft key confirms the link
        Host.press(-4);
        Host.press(-5);
        Host.press(-6);
        assertEquals(uri, GameScreen.platformUrl);
    }
}
