import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One season match played through the pause screens: the tests run in order on the same match.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchScreensTest {
    /**
     * Kept static because the tests run in name order on one match and share this screen.
     */
    static GameScreen screen;

    @BeforeClass
    public static void start() throws InterruptedException {
        Host.start();
        Host.waitFor("start prompt", 1, 1, 10000);
        screen = (GameScreen)Display.getDisplay(GameScreen.midlet).getCurrent();
        Host.answerStartPrompt();
        Host.waitFor("main menu", 4, -1, 20000);
    }

    /** Presses fire until play reaches the event mask and subtype (-2: any). */
    static void kickOff(int mask, int subtype) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Fire is pressed until the mask, and the subtype unless it is -2, are reached, for up to
        // 30 s. Only the mask is asserted afterwards.
        while(!(RaceController.eventMask == mask && (subtype == -2 || RaceController.eventSubtype == subtype)) && System.currentTimeMillis() < end)
            Host.press(-5);
        assertEquals(mask, RaceController.eventMask);
    }

    static int clock() {
        // The clock in seconds: 12 minutes 30 gives 12 * 60 + 30 = 750.
        return RaceController.clockMinutes * 60 + RaceController.clockSeconds;
    }

    @Test
    public void a_substitutionCompletesAndTheIncomingPlayerIsInTheTeam() throws InterruptedException {
        // Season, Play next match; the human side waits at the kick-off for its key
        Host.press(-5);
        Host.press(-5);
        Host.waitFor("match", 6, -2, 20000);
        kickOff(1, 8);
        // -6 opens the pause screen, mode 7 screen 0.
        Host.press(-6);
        Host.waitFor("pause", 7, 0, 3000);
        // Substitution; RED 2 off, RED 12 (the first on the bench) on
        Host.press(-2);
        Host.press(-5);
        Host.press(-2);
        Host.press(-5);
        Host.press(-5);
        // The change counts as applied once it is confirmed; changeCount, checked below, rises
        // only when the player is on.
        assertEquals(1, CarTable.appliedChangeCount);
        // Resume shows the substitution at once: the kick-off can be interrupted
        Host.press(-5);
        long end = System.currentTimeMillis() + 30000;
        // he walks on; once he is in, the outgoing player is marked off (0x40)
        while((CarTable.markers[0][1 * 3 + 2][0] & 0x40) == 0 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(1, CarTable.changeCount);
        boolean in = false;
        for(int slot = 0; slot < 11; slot++)
            in |= ActorScript.actorSlots[0][slot][45] == 11;
        assertTrue("player 12 on the pitch", in);
        // Masking with 0x70 requires 0x40 to be set and 0x20 and 0x10 to be clear.
        assertEquals(0x40, CarTable.markers[0][1 * 3 + 2][0] & 0x70);
        // Play is left running for the next test, which starts from mask 2.
        kickOff(2, -2);
    }

    @Test
    public void b_hiddenPausesAndResumeKeepsScoreAndClock() throws InterruptedException {
        kickOff(2, -2);
        // hidden and shown again, the match waits at the pause screen
        screen.hideNotify();
        screen.showNotify();
        Host.waitFor("pause", 7, 0, 3000);
        int[] before = { ActorScript.unitFlags[0][6], ActorScript.unitFlags[1][6] };
        int clock = clock();
        // two real seconds are 45 seconds of the match clock
        Thread.sleep(2000);
        Host.press(-5);
        Host.waitFor("resumed", 6, -1, 3000);
        // Fewer than 20 clock seconds may pass, far below the 45 that the two-second sleep would
        // add had the clock kept running.
        assertTrue("clock " + clock + " -> " + clock(), clock() - clock < 20);
        assertEquals(before[0], ActorScript.unitFlags[0][6]);
        assertEquals(before[1], ActorScript.unitFlags[1][6]);
    }

    @Test
    public void c_quitAndContinueKeepTheScore() throws InterruptedException {
        kickOff(2, -2);
        Host.press(-6);
        Host.waitFor("pause", 7, 0, 3000);
        // The score is set to 2-1 while paused, so Continue must bring back exactly these values.
        ActorScript.unitFlags[0][6] = 2;
        ActorScript.unitFlags[1][6] = 1;
        // Quit, the third entry while substitutions are left
        Host.press(-2);
        Host.press(-2);
        Host.press(-5);
        Host.waitFor("main menu", 4, -1, 20000);
        // Continue match, the seventh entry
        for(int i = 0; i < 6; i++)
            Host.press(-2);
        Host.press(-5);
        Host.waitFor("continued", 6, -2, 20000);
        assertEquals(2, ActorScript.unitFlags[0][6]);
        assertEquals(1, ActorScript.unitFlags[1][6]);
    }

    @Test
    public void d_fpsCheatTogglesTheCounter() throws InterruptedException {
        // The state is compared with its earlier value, so the test holds whichever way the
        // counter starts.
        boolean shown = GameScreen.showFps;
        int[] keys = { '*', '9', '9', '0', '1' };
        for(int i = 0; i < keys.length; i++)
            Host.press(keys[i]);
        assertEquals(!shown, GameScreen.showFps);
    }
}
