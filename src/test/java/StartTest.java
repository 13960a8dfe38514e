import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() {
        Host.start();
    }

    @Test
    public void midletConstructsAndLoopRuns() throws InterruptedException {
        // The loop gets ten seconds to leave its starting state before the test fails.
        long end = System.currentTimeMillis() + 10000;
        // The constructor leaves mode 0 at frame -2; only the run loop moves it on.
        while(GameScreen.mode == 0 && GameScreen.frame <= 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue("game loop did not advance", GameScreen.mode != 0 || GameScreen.frame > 0);
    }

    @Test
    public void anglesPointTheWayOfTheSineTable() {
        int[][] dirs = {{0, 1}, {1, 1}, {1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}};
        // Only signs are compared, so each of the eight directions, diagonals included, checks
        // both parts of the table.
        for(int i = 0; i < dirs.length; i++) {
            int dx = dirs[i][0], dy = dirs[i][1];
            int a = MathUtil.angle(dx * 700, dy * 700);
            // sinTable[a] is the x part and sinTable[a + 64] the y part of heading a.
            assertEquals("x of " + dx + "," + dy, dx, Integer.signum(MathUtil.sinTable[a]));
            // The mask wraps a + 64 back into 0..255 for headings near the top of the table.
            assertEquals("y of " + dx + "," + dy, dy, Integer.signum(MathUtil.sinTable[(a + 64) & 255]));
        }
    }
}
