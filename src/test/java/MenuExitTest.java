import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuExitTest {
    private static GameScreen screen;

    private static void press(int key) throws InterruptedException {
        screen.keyPressed(key);
        Thread.sleep(150);
        screen.keyReleased(key);
        Thread.sleep(150);
    }

    private static void waitForMode(int mode, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while(GameScreen.mode != mode && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(mode, GameScreen.mode);
    }

    @Test
    public void keysReachTheMainMenuAndExitDestroysTheMidlet() throws InterruptedException {
        Host.start();
        waitForMode(1, 10000);
        screen = (GameScreen)Display.getDisplay(GameScreen.midlet).getCurrent();
        // start prompt: Sound, Vibration, Start
        press(-2);
        press(-2);
        press(-5);
        // three logos of 3 s, then the menu loading
        waitForMode(4, 20000);
        // up from Season wraps round to Exit
        press(-1);
        press(-5);
        long end = System.currentTimeMillis() + 5000;
        while(MIDletBridge.getCurrentMIDlet() instanceof ProjectMain && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue("MIDlet not destroyed", !(MIDletBridge.getCurrentMIDlet() instanceof ProjectMain));
    }
}
