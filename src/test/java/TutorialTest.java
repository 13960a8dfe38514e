import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class TutorialTest {
    private static GameScreen screen;

    @BeforeClass
    public static void start() throws InterruptedException {
        Host.start();
        // the start prompt follows the loading of text and fonts
        await(1, -1, -1, -1);
        screen = (GameScreen)Display.getDisplay(GameScreen.midlet).getCurrent();
    }

    /** Waits for GameScreen mode and ScriptRunner level, state and opcode (-1: any). */
    private static void await(int mode, int level, int state, int opcode) throws InterruptedException {
        // Each wait gives up after fifteen seconds, and the asserts below show which field missed.
        long end = System.currentTimeMillis() + 15000;
        while(!(GameScreen.mode == mode && (level < 0 || ScriptRunner.level == level)
                && (state < 0 || ScriptRunner.state == state) && (opcode < 0 || ScriptRunner.opcode == opcode))
                && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals("mode", mode, GameScreen.mode);
        // A -1 argument compares the field with itself, so only the requested fields can fail.
        assertEquals("lesson", level < 0 ? ScriptRunner.level : level, ScriptRunner.level);
        assertEquals("state", state < 0 ? ScriptRunner.state : state, ScriptRunner.state);
        assertEquals("opcode", opcode < 0 ? ScriptRunner.opcode : opcode, ScriptRunner.opcode);
    }

    /** Starts lesson level as the main menu's Tutorial entry starts lesson 0; it pauses on its wait. */
    private static void startLesson(int level, int waitOpcode) throws InterruptedException {
        // Level and state are set before the match starts, so the script begins at this lesson.
        ScriptRunner.level = level;
        ScriptRunner.state = 0;
        CarTable.startMatch(5, 0);
        await(6, level, 2, waitOpcode);
    }

    /** The lesson ends with the lesson-end screen (ScriptRunner state 6, mode 7, screen 11). */
    private static void awaitLessonEnd(int level) throws InterruptedException {
        await(7, level, 6, 21);
        assertEquals(11, CarTable.screenId);
    }

    private static void press(int key, int key2) throws InterruptedException {
        screen.keyPressed(key);
        screen.keyPressed(key2);
        // The keys stay down 120 ms, and the 600 ms after the release gives the script time to
        // react.
        Thread.sleep(120);
        screen.keyReleased(key);
        screen.keyReleased(key2);
        Thread.sleep(600);
    }

    @Test
    public void passLessonEndsOnFireAndNotOnOtherKeys() throws InterruptedException {
        // lesson 1 waits for the pass (opcode 7, fireRequested)
        startLesson(1, 7);
        // Neither key is fire, so the lesson must stay paused on its wait in state 2.
        press('0', -1);
        press(-3, -3);
        assertEquals("the lesson went on without its key", 2, ScriptRunner.state);
        assertEquals(6, GameScreen.mode);
        press(-5, -5);
        awaitLessonEnd(1);
    }

    @Test
    public void nextAfterALessonStartsTheFollowingOne() throws InterruptedException {
        // lesson 10 waits for LEFT and RIGHT held together (opcode 4, keyFlags 3)
        startLesson(10, 4);
        press(-3, -4);
        awaitLessonEnd(10);
        // Next is the first entry of the lesson-end screen
        press(-5, -5);
        // The following lesson, 11, pauses in state 2 on opcode 4 like lesson 10.
        await(6, 11, 2, 4);
        assertEquals(5, CarTable.screenId);
    }
}
