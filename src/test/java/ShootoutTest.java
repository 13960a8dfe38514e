import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class ShootoutTest {
    @Test
    public void shootoutEndsWithAWinnerAndReturnsToTheMenu() throws InterruptedException {
        Host.start();
        Host.waitForMode(1, 10000);
        GameScreen screen = (GameScreen)Display.getDisplay(GameScreen.midlet).getCurrent();
        CarTable.startMatch(3, 0);
        Host.waitForMode(6, 30000);
        // the player's fifth kick, leading 4-2: whatever it gives, the CPU cannot draw level
        RaceController.cycle = 8;
        ActorScript.unitFlags[0][15] = 4;
        ActorScript.unitFlags[1][15] = 2;
        long end = System.currentTimeMillis() + 60000;
        while(RaceController.cycle == 8 && System.currentTimeMillis() < end) {
            int[] taker = RaceController.taker;
            if(RaceController.eventMask == 1024 && taker != null && taker[22] == 12) {
                // FIRE starts the aim, holding 0 starts the bar and letting it go shoots
                int key = RaceController.eventSubtype == 32768 ? '0' : -5;
                screen.keyPressed(key);
                // The 400 ms hold is longer than the 50 ms poll, so the press is seen.
                Thread.sleep(400);
                screen.keyReleased(key);
            }
            Thread.sleep(50);
        }
        assertEquals(9, RaceController.cycle);
        // Index 4 is the fifth kick: if it scored, side 0 has 4 + 1 = 5.
        assertEquals(RaceController.playerSlotDone2[0][4] ? 5 : 4, ActorScript.unitFlags[0][15]);
        // the winner is called, then the main menu opens
        Host.waitFor("main menu", 4, -1, 20000);
        // The winner must end with more at index 6 than the loser.
        assertTrue(ActorScript.unitFlags[0][6] > ActorScript.unitFlags[1][6]);
    }
}
