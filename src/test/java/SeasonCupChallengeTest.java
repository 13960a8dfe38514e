import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A season match, a cup tie and a challenge, in order from the main menu. The periods are ended
// by RaceController's cheats (*9902 and *9904); the score is set while the clock has stopped.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonCupChallengeTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        // Reused so that this class also starts past the start prompt, at the main menu.
        MatchScreensTest.start();
    }

    /** Kicks off, ends the period by the cheat *990last and sets the score once time is up. */
    static void playPeriod(int last, int goals0, int goals1) throws InterruptedException {
        Host.waitFor("match", 6, -2, 20000);
        MatchScreensTest.kickOff(2, -2);
        // last is the character '2' or '4', giving *9902 or *9904.
        int[] keys = { '*', '9', '9', '0', last };
        for(int i = 0; i < keys.length; i++)
            Host.press(keys[i]);
        long end = System.currentTimeMillis() + 40000;
        // Mask 8 is time up, after which the clock has stopped and the score can be set.
        while(RaceController.eventMask != 8 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals("time up", 8, RaceController.eventMask);
        // The cast is needed because the flags are shorts and goals0 is an int.
        ActorScript.unitFlags[0][6] = (short)goals0;
        ActorScript.unitFlags[1][6] = (short)goals1;
        // the whistle's pause, shortened
        RaceController.eventTimer = 2;
    }

    /** Full time of a match with the 9, 2 -> 10 sequence: fire on each screen. */
    static void leaveResults(int screenId) throws InterruptedException {
        // Full time passes through screens 9 and 10 in mode 6, then opens screenId in mode 4.
        Host.waitFor("statistics", 6, 9, 20000);
        Host.press(-5);
        Host.waitFor("continue", 6, 10, 3000);
        Host.press(-5);
        Host.waitFor("result", 4, screenId, 20000);
    }

    @Test
    public void a_seasonMatchChangesStatsThatSurviveARestart() throws InterruptedException {
        // Season, Play next match
        Host.press(-5);
        Host.waitFor("season", 4, 36, 3000);
        Host.press(-5);
        playPeriod('2', 3, 1);
        leaveResults(36);
        assertEquals(1, CarTable.stats[60]);
        assertEquals(3, CarTable.stats[63]);
        assertEquals(1, CarTable.stats[61]);
        assertEquals(2, CarTable.stats[69]);
        assertEquals(1, CarTable.stats[72]);
        // a restart reads records 31 and 32 back at start-up
        java.util.Arrays.fill(CarTable.stats, 0);
        CarTable.update(2, 2, -1, 0);
        assertEquals(1, CarTable.stats[60]);
        assertEquals(3, CarTable.stats[63]);
        assertEquals(2, CarTable.stats[69]);
    }

    @Test
    public void b_drawnCupTieReachesADecidedResult() throws InterruptedException {
        // Back to the main menu, Cup, Extra time
        Host.press(-2);
        Host.press(-5);
        Host.press(-2);
        Host.press(-5);
        Host.waitFor("cup", 4, 14, 3000);
        Host.press(-5);
        // The tie stays level at 1-1 after 90 minutes and after the first period of extra time,
        // and is won 2-1 at the end.
        playPeriod('4', 1, 1);
        Host.waitFor("interval after 90 minutes", 7, 2, 20000);
        Host.press(-5);
        playPeriod('4', 1, 1);
        Host.waitFor("interval in extra time", 7, 2, 20000);
        Host.press(-5);
        playPeriod('4', 2, 1);
        leaveResults(2);
        // Counted from 0, stage 3 is the second period of extra time.
        assertEquals(3, RaceController.stage);
        assertEquals(2, ActorScript.unitFlags[0][6]);
    }

    @Test
    public void c_challengeMetSetsTheBonus() throws InterruptedException {
        // This holds only if no earlier test in the JVM has met a challenge.
        assertFalse(CarTable.bonusUnlocked);
        // OK, Challenge, the first: second half from 0-1, win it
        Host.press(-5);
        Host.press(-2);
        Host.press(-2);
        Host.press(-5);
        Host.waitFor("challenges", 4, 15, 3000);
        Host.press(-5);
        Host.waitFor("match", 6, -2, 20000);
        assertEquals(1, RaceController.stage);
        assertEquals(1, ActorScript.unitFlags[1][6]);
        // Winning the half 2-1 after starting it 0-1 is what meets the challenge.
        playPeriod('2', 2, 1);
        Host.waitFor("challenge result", 4, 22, 30000);
        assertTrue(CarTable.bonusUnlocked);
    }
}
