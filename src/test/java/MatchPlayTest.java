import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

// A match started from the front end, then stepped frame by frame as GameScreen's mode 6 does, each
// frame counting 84 ms on the match clock. Side 0 is the human side and attacks toward y = 32015 in
// the first half.
public class MatchPlayTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Host.start();
        Host.waitForMode(1, 20000);
        CarTable.startMatch(1, 0);
        Host.waitForMode(6, 20000);
        ((GameScreen)Display.getDisplay(GameScreen.midlet).getCurrent()).stopLoop();
        // With the loop stopped, frames advance only through step, so each test sets the pace of
        // the match itself.
        Thread.sleep(300);
    }

    private static void step(int keys) {
        SoundManager.keyFlags = keys;
        // Moving the start time back by 84 ms makes one frame's worth of match time pass for the
        // update below.
        RaceController.startTime -= 84;
        RaceController.updateFrame(false);
        ActionTable.updateFrame();
        // the interval screen's Continue
        if(GameScreen.mode == 7) {
            RaceController.setStage(RaceController.stage + 1);
            CarTable.hintFlags[1] = 0;
            RaceController.skipPending = false;
            GameScreen.setMode(6);
        }
    }

    /** A new match up to the kick-off; fire skips the walk-on and kicks off. */
    private static void kickOff() {
        RaceController.clearMarkers();
        // Indices 6 to 15 of each side's flags are zeroed, including the goal count at 6, so each
        // test starts from 0-0.
        for(int side = 0; side < 2; side++)
            for(int i = 6; i < 16; i++)
                ActorScript.unitFlags[side][i] = 0;
        RaceController.setStage(0);
        // Fire (key 16) is sent on one frame in ten, for up to 500 frames.
        for(int i = 0; i < 500 && RaceController.eventMask != 2; i++)
            step(i % 10 == 0 ? 16 : 0);
        assertEquals(2, RaceController.eventMask);
    }

    /** The human's player gains the ball lying still at (x, y), the other side kept away. */
    private static int[] humanTakes(int x, int y) {
        int[] b = ActorScript.actorVars;
        for(int slot = 0; slot < 11; slot++) {
            // The other side lines up on y = 16007, from x = 1500 (slot 0) to 1500 + 10 * 1300 =
            // 14500 (slot 10).
            ActorScript.actorSlots[1][slot][0] = 1500 + slot * 1300;
            ActorScript.actorSlots[1][slot][1] = 16007;
        }
        int[] u = ActorScript.activeUnit2;
        b[0] = x;
        b[1] = y;
        // These are zeroed so that the ball lies still where it is placed.
        b[2] = b[3] = b[4] = b[5] = b[10] = 0;
        // The human's active player stands 150 along x from the ball, close enough to reach it
        // within the three frames allowed below.
        u[0] = x + 150;
        u[1] = y;
        for(int i = 0; i < 3 && ActorScript.ballHolder != u; i++)
            step(0);
        assertTrue("the human's player did not take the ball", ActorScript.ballHolder == u);
        return u;
    }

    @Test
    public void humanShotAtAnOpenGoalScores() {
        kickOff();
        // a shot needs the clock to have started
        while(RaceController.clockMinutes == 0)
            step(0);
        humanTakes(8471, 25000);
        // One frame with key 128 shoots. Up to 60 frames then follow for the goal count at index 6
        // to change.
        step(128);
        for(int i = 0; i < 60 && ActorScript.unitFlags[0][6] == 0; i++)
            step(0);
        assertEquals(1, ActorScript.unitFlags[0][6]);
        // The other side's count must still be 0, so the goal went to side 0 only.
        assertEquals(0, ActorScript.unitFlags[1][6]);
    }

    /** The human, holding the ball at x = 900, dribbles over the touchline; the other side's throw-in is taken. */
    private static int[] throwIn() {
        // up is toward x = 0
        int[] thrower = null;
        for(int i = 0; i < 100 && thrower == null; i++) {
            step(4);
            // Mask 16777216 is the throw-in, and the taker is read on that frame.
            if(RaceController.eventMask == 16777216)
                thrower = RaceController.taker;
        }
        assertTrue("no throw-in", thrower != null);
        // Index 13 of an actor array is its slot, so the taker must be the other side's array in
        // that slot.
        assertTrue("the throw-in is not the other side's", ActorScript.actorSlots[1][thrower[13]] == thrower);
        for(int i = 0; i < 200 && RaceController.eventMask != 2; i++)
            step(0);
        assertEquals(2, RaceController.eventMask);
        // Once play restarts, the ball must be back inside the x range from 0 to 16942.
        assertTrue(ActorScript.actorVars[0] > 0 && ActorScript.actorVars[0] < 16942);
        // the thrower touched it last
        assertEquals(thrower[13] << 1 | 1, ActorScript.actorVars[14]);
        return thrower;
    }

    @Test
    public void ballOverTheTouchlineGivesTheOtherSideAThrowIn() {
        kickOff();
        humanTakes(900, 20000);
        throwIn();
    }

    @Test
    public void throwInIsTakenWithSlot10SentOffAndNoTeammateOnThatHalf() {
        kickOff();
        humanTakes(900, 20000);
        int[][] other = ActorScript.actorSlots[1];
        // Slots 1 to 9 go to x = 16000, across the pitch from the ball at x = 900. Slot 10 is
        // marked sent off (index 43 = 2), so the taker must be a player who is not.
        for(int slot = 1; slot < 10; slot++)
            other[slot][0] = 16000;
        other[10][43] = 2;
        try {
            assertTrue(throwIn()[43] != 2);
        } finally {
            // Restored even on failure, because the class's later tests reuse these same arrays.
            other[10][43] = 0;
        }
    }

    @Test
    public void foulGivesAFreeKickThatIsTaken() {
        kickOff();
        humanTakes(8471, 16007);
        // as ActorScript.callStop does for a foul by the other side's slot 5 on the human's player
        RaceController.whistleReason = 2;
        RaceController.whistleTimer = 1;
        RaceController.freeKickX = 8471;
        RaceController.freeKickY = 16007;
        RaceController.activeSide = 0;
        RaceController.offender = RaceController.bookedPlayer = ActorScript.actorSlots[1][5];
        // 268435456 is the mask the free kick must reach; the second loop then waits for it to
        // give way to 8192.
        for(int i = 0; i < 100 && RaceController.eventMask != 268435456; i++)
            step(0);
        assertEquals("no free kick", 268435456, RaceController.eventMask);
        for(int i = 0; i < 100 && RaceController.eventMask == 268435456; i++)
            step(0);
        assertEquals("the free kick waits for its taker", 8192, RaceController.eventMask);
    }

    @Test
    public void matchWithAnIdleHumanReachesFullTimeOnThePitch() {
        kickOff();
        int frames = 0;
        // the human only taps fire, which kicks off and takes his set pieces
        while(RaceController.eventMask != 1073741824 && RaceController.eventMask != 128 && frames < 20000) {
            step(frames++ % 25 == 0 ? 16 : 0);
            for(int side = 0; side < 2; side++)
                for(int slot = 0; slot < 11; slot++) {
                    int[] p = ActorScript.actorSlots[side][slot];
                    // a sent-off player walks off; set-piece takers stand up to 1024 outside
                    assertTrue("player " + side + "/" + slot + " at " + p[0] + "," + p[1], p[43] == 2
                        || p[0] > -1300 && p[0] < 18242 && p[1] > -1300 && p[1] < 33315);
                }
        }
        // Stage 1 is the second half, reached when step's interval handling moves on from stage 0.
        assertEquals("full time", 1, RaceController.stage);
        assertTrue("no full time in " + frames + " frames", RaceController.eventMask == 1073741824
            || RaceController.eventMask == 128);
    }
}
