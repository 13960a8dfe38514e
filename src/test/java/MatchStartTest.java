import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The resources are loaded while the game waits at the start prompt, before the match is started.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchStartTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Host.start();
        Host.waitForMode(1, 10000);
    }

    @Test
    public void a_matchResourcesLoad() {
        for(int stage = 0; stage <= 6; stage++) {
            // Reset before each stage, so each load must leave changed at 0 on its own.
            GameScreen.changed = 0;
            ActionTable.loadStage(stage);
            assertEquals("stage " + stage, 0, GameScreen.changed);
        }
        // an animation for every id ActorScript sets, /tmp/team/anim-ids.md
        assertTrue(ActionTable.playerAnimMeta.length >= 17);
        // 7 frames: an index past the last has no size
        Sprite cards = Sprite.load("/mcards.spr");
        assertEquals(-1, cards.getFrameWidth(7));
        assertEquals(-1, cards.getFrameHeight(7));
    }

    @Test
    public void b_matchFromTheMenuLinesUpForTheKickoff() throws InterruptedException {
        Host.answerStartPrompt();
        Host.waitForMode(4, 20000);
        // Season, then Play next match on the season screen
        Host.press(-5);
        Host.press(-5);
        Host.waitForMode(6, 60000);
        for(int side = 0; side < 2; side++) {
            // direction bit 0: the side defends y = 0
            boolean low = (ActorScript.unitFlags[side][0] & 1) == 0;
            for(int slot = 0; slot < 11; slot++) {
                int[] p = ActorScript.actorSlots[side][slot];
                // 16007 is halfway along y, so each side must stand wholly in its own half.
                assertTrue("side " + side + " slot " + slot + " y " + p[1], low ? p[1] < 16007 : p[1] > 16007);
                assertTrue("x " + p[0], p[0] > 0 && p[0] < 16942);
            }
            int[] keeper = ActorScript.actorSlots[side][0];
            // The keeper must be within 512 of his own goal line, y = 0 or y = 32015.
            assertTrue("keeper y " + keeper[1], Math.abs(keeper[1] - (low ? 0 : 32015)) <= 512);
            // 7447 and 9495 are 8471 - 1024 and 8471 + 1024 around the centre of x.
            assertTrue("keeper x " + keeper[0], keeper[0] > 7447 && keeper[0] < 9495);
        }
        // The ball waits on the centre spot, (8471, 16007).
        assertEquals(8471, ActorScript.actorVars[0]);
        assertEquals(16007, ActorScript.actorVars[1]);
    }
}
