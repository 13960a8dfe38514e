import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuExitTest {
    @Test
    public void keysReachTheMainMenuAndExitDestroysTheMidlet() throws InterruptedException {
        // The MIDlet starts only if no earlier test class has already started it.
        Host.start();
        Host.waitForMode(1, 10000);
        Host.answerStartPrompt();
        // three logos of 3 s, then the menu loading
        Host.waitForMode(4, 20000);
        // up from Season wraps round to Exit
        Host.press(-1);
        Host.press(-5);
        long end = System.currentTimeMillis() + 5000;
        // The current MIDlet stops being a ProjectMain once it is destroyed. The wait is capped at
        // 5 s.
        while(MIDletBridge.getCurrentMIDlet() instanceof ProjectMain && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue("MIDlet not destroyed", !(MIDletBridge.getCurrentMIDlet() instanceof ProjectMain));
    }
}
