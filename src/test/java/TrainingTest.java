import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class TrainingTest {
    private static GameScreen screen;

    /** Waits for the game loop to play one more frame. */
    private static void frame() throws InterruptedException {
        // Any change of the counter from this snapshot means the loop finished at least one frame.
        int f = RaceController.frameCounter;
        while(RaceController.frameCounter == f)
            Thread.sleep(2);
    }

    /** Holds key for one frame, then leaves it up for one frame. */
    private static void tap(int key) throws InterruptedException {
        screen.keyPressed(key);
        frame();
        screen.keyReleased(key);
        // The frame after the release keeps two taps in a row from merging into one held key.
        frame();
    }

    /** Waits for the hint band to show text; fire kicks off while play has not started. */
    private static void waitForBand(int text) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while(!(CarTable.screenId == 7 && CarTable.sideValues[0] == text) && System.currentTimeMillis() < end) {
            if(RaceController.eventMask != 2)
                tap(-5);
            Thread.sleep(20);
        }
        // Fails here when the band did not show the text within forty seconds.
        assertEquals(text, CarTable.sideValues[0]);
    }

    @Test
    public void sprintHintIsMarkedDoneWhenTheSprintIsUsed() throws InterruptedException {
        Host.start();
        Host.waitForMode(1, 10000);
        screen = (GameScreen)Display.getDisplay(GameScreen.midlet).getCurrent();
        CarTable.startMatch(2, 0);
        // hint 1 (text 251 + 1): sprint with a double tap in the running direction
        waitForBand(252);
        // a hint is marked done only once its band has closed
        while(ActionTable.phase != 5)
            Thread.sleep(20);
        // run right, toward the goal the side attacks, then tap right twice
        screen.keyPressed(-4);
        // Half a second of holding right gets the side running before the double tap.
        Thread.sleep(500);
        screen.keyReleased(-4);
        // Two frames with no key down keep the long press from counting as the first tap.
        frame();
        frame();
        tap(-4);
        tap(-4);
        // done: text 251 + 15 + 8, the sprint's key
        waitForBand(274);
    }
}
